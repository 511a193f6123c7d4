package beacon.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import logging.Logger;
import util.preconditions.Preconditions;

/**
 * {@link ScanBackend} implementation using the API 18 LE scan callback.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LegacyBleScanner implements ScanBackend {

  private final Context context;
  private final BeaconScanner.ScanListener callback;
  private final BluetoothAdapter adapter;
  private final BluetoothAdapter.LeScanCallback leCallback;
  private boolean scanning;

  public LegacyBleScanner(Context context, BeaconScanner.ScanListener scanListener) {
    this.context = context;

    Preconditions.checkNotNull(context, "context == null");
    this.callback = Preconditions.checkNotNull(scanListener, "callback == null");

    // Without the LE feature or a BluetoothManager, adapter and leCallback stay null, and start
    // always returns false.
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

      if (manager != null) {
        this.adapter = manager.getAdapter();
        this.leCallback = new LegacyScanCallback();
      } else {
        this.adapter = null;
        this.leCallback = null;
      }
    } else {
      adapter = null;
      leCallback = null;
    }
  }

  /**
   * Scan periods, power mode and filters have no effect on this backend.
   */
  public void updateSettings(ScanPeriods scanPeriods, boolean wantsLowPowerScanning) {
    // no-op
  }

  @Override
  public void setFilters(filtering.BeaconFilter filter) {
    // no-op
  }

  @Override
  public void destroy() {
    stop();
  }

  @Override
  public boolean start() {

    // A second start while scanning returns false, not true.
    if (scanning) {
      return false;
    }

    if (adapter == null) {
      Logger.debug("No bluetooth adapter on this device, not starting scanning.");
      return false;
    }

    // Bluetooth being off or disabled returns false without calling onScanFailed. Only a refused
    // startLeScan is reported, always with -1.
    if (adapter.getState() != BluetoothAdapter.STATE_ON) {
      Logger.debug("Bluetooth is off, not starting scanning");
      return false;
    }

    if (!adapter.isEnabled()) {
      Logger.debug("Bluetooth is disabled, not starting scanning");
      return false;
    }

    if (!adapter.startLeScan(leCallback)) {
      Logger.warn("Bluetooth adapter did not start le scan");
      callback.onScanFailed(-1);
      return false;
    }

    this.scanning = true;
    return true;
  }

  @Override
  public void stop() {
    try {
      // scanning is cleared first, so a later start can proceed even if stopLeScan throws. Any
      // exception is logged and swallowed.
      scanning = false;
      if (adapter != null) {
        adapter.stopLeScan(leCallback);
      }
    } catch (Exception ex) {
      Logger.logException("BluetoothAdapter throws unexpected exception", ex);
    }
  }

  private class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      // The timestamp is taken when the callback runs, and the raw record is parsed on the
      // callback thread.
      callback.onDeviceFound(
          device, rssi, advertising.AdvertisementData.parse(scanRecord), SystemClock.elapsedRealtime());
    }
  }
}
