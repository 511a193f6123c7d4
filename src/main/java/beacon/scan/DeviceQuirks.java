package beacon.scan;

import android.os.Build;

/**
 * Detects issues with particular Android devices based on make and model.
 */
public class DeviceQuirks {

  /**
   * True unless the manufacturer matches case-insensitively and the lower-cased model starts with
   * "sm-g".
   */
  public static boolean isNotSamsungGalaxy() {
    return "samsung".compareToIgnoreCase(Build.MANUFACTURER) != 0 || !Build.MODEL.toLowerCase().startsWith("sm-g");
  }
}
