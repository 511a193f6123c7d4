package kh.ipay.mobile.util.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kh.ipay.mobile.util.AppSettings;

/**
 * Encrypts request payloads (secure payments) for the server. The key is the first 16 bytes of
 * SHA-256 over the current access token, which the server also holds for this session; the
 * result is Base64(IV || AES/CBC/PKCS5Padding ciphertext) with a random 16-byte IV.
 */
public class PayloadCipher {

    private final AppSettings settings;
    private final SecureRandom random = new SecureRandom();

    public PayloadCipher(AppSettings settings) {
        this.settings = settings;
    }

    /** The encrypted text, or null when it can't be made (no token, no cipher). */
    public String encrypt(String plain) {
        String token = settings.getAccessToken();
        if (plain == null || token == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec key = new SecretKeySpec(hash, 0, 16, "AES");
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
