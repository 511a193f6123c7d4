/*
 * Static helpers for device identity. getDeviceID returns the MD5 hash, as lowercase hex, of the
 * local device id stored by the application's data manager, while getLcDeviceID returns that
 * stored id unchanged. Private helpers fetch the connectivity, fingerprint and telephony system
 * services from a Context.
 */
package kh.ipay.mobile.util.security;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kh.ipay.mobile.IPayApplication;

public class MyDevice {

    /**
     * The private constructor leaves only the static methods to be called.
     */
    private MyDevice() {
    }

    private static String computeMD5Hash(String input) {
        String hashString = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of a non-ASCII id depends on
            // that charset.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, which gives "ff"
                // rather than "ffffffff". The loop then pads single digits, so 10 becomes "0a",
                // and each byte yields exactly two characters.
                String hex = Integer.toHexString(0xFF & digest[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            hashString = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashString;
    }

    private static ConnectivityManager getConnectivityManagerService(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static String getDeviceID(IPayApplication app) {
        return computeMD5Hash(getLcDeviceID(app));
    }

    private static FingerprintManager getFingerprintManagerService(Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static String getLcDeviceID(IPayApplication app) {
        return app.getDataManager().getLocalDeviceId();
    }

    private static TelephonyManager getTelephonyManagerService(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
