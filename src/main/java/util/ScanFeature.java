package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Scanner workarounds that an app switches on with a boolean meta-data entry of the same name in
 * its manifest, e.g. {@code <meta-data android:name="DISABLE_BATCH_SCANNING" android:value="true"/>}.
 */
public enum ScanFeature {
  DISABLE_BATCH_SCANNING,
  DISABLE_HARDWARE_FILTERING;

  public boolean isEnabled(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      return info.metaData != null && info.metaData.getBoolean(name(), false);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
