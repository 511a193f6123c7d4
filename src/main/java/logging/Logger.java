/*
 * Static wrappers over android.util.Log that fix one tag, so all of these messages can be filtered
 * together.
 */
package logging;

import android.util.Log;

/**
 * Log output of the beacon scanner, under one tag.
 */
public final class Logger {

  private static final String TAG = "BeaconScan";

  private Logger() {
  }

  public static void debug(String message) {
    Log.d(TAG, message);
  }

  public static void warn(String message) {
    Log.w(TAG, message);
  }

  public static void error(String message) {
    Log.e(TAG, message);
  }

  public static void logException(String message, Throwable throwable) {
    Log.e(TAG, message, throwable);
  }
}
