package kh.ipay.mobile.util.security;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * The device's RSA key pair. The public key is registered with the server together with the
 * device id; the server encrypts what it sends to this device (e.g. OTPs) with it.
 */
public class KeyManager {

    private static final int KEY_SIZE = 2048;

    private KeyPair keyPair;

    /** Makes a new 2048-bit RSA key pair for the given alias (the device id). */
    public synchronized void generateKeys(String alias) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            keyPair = null;
        }
    }

    /** The X.509-encoded public key in Base64, or null before generateKeys succeeded. */
    public synchronized String getPublicKey() {
        if (keyPair == null) {
            return null;
        }
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }
}
