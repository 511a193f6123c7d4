package beacon.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import util.preconditions.Preconditions;
import util.ScanFeature;

/**
 * {@link ScanBackend} implementation for API 21+.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBleScanner implements ScanBackend {

  private final List<ScanFilter> filters = new ArrayList<>();
  private final Context context;
  private final ScanSettings.Builder settingsBuilder;
  private final ScanCallback scanCallback;
  private final BeaconScanner.ScanListener callback;
  private final BluetoothAdapter adapter;
  private BluetoothLeScanner scanner;
  private boolean batchingSupported;
  private boolean scanning;

  public LollipopBleScanner(Context context, ScanPeriods scanPeriods, BeaconScanner.ScanListener scanListener) {
    this.context = context;

    Preconditions.checkNotNull(context, "context == null");
    this.callback = Preconditions.checkNotNull(scanListener, "callback == null");

    // Without the LE feature, adapter is null, so start always returns false.
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      adapter = null;
      scanner = null;
      scanCallback = null;
      settingsBuilder = null;
      return;
    }
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = manager.getAdapter();
    if (adapter != null) {
      try {
        // Batching needs hardware support, no DISABLE_BATCH_SCANNING flag, and a device not
        // matched by DeviceQuirks. A NullPointerException from the check counts as unsupported.
        batchingSupported = adapter.isOffloadedScanBatchingSupported()
            && !ScanFeature.DISABLE_BATCH_SCANNING.isEnabled(context)
            && DeviceQuirks.isNotSamsungGalaxy();
      } catch (NullPointerException e) {
        // batching support could not be determined, so treat it as unsupported
        batchingSupported = false;
      }
      scanner = adapter.getBluetoothLeScanner();
    } else {
      batchingSupported = false;
    }

    // batchingSupported must already be set here, because updateSettings reads it. scanning is
    // still false, so this call does not restart anything.
    settingsBuilder = new ScanSettings.Builder();
    updateSettings(scanPeriods, true);

    scanCallback = new ScanCallback() {

      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
          return;
        }
        callback.onDeviceFound(
            result.getDevice(),
            result.getRssi(),
            parseRecord(scanRecord),
            TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
      }

      @Override
      public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
          ScanRecord scanRecord = result.getScanRecord();
          if (scanRecord == null) {
            continue;
          }

          callback.onDeviceFound(
              result.getDevice(),
              result.getRssi(),
              parseRecord(scanRecord),
              TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
        }

        // onStart fires once per batch, after all of its results, even when the batch is empty.
        callback.onStart();
      }

      @Override
      public void onScanFailed(int errorCode) {
        Logger.error(String.format("Unable to start BLE scanning. Error code %d", errorCode));

        // -99 is only logged. Every other code reaches the listener as -1, so the original code is
        // not passed on.
        if (errorCode == -99) {
          // ignore
          return;
        }

        callback.onScanFailed(-1);
      }
    };
  }

  private advertising.AdvertisementData parseRecord(ScanRecord scanRecord) {
    return advertising.AdvertisementData.parse(scanRecord.getBytes());
  }

  @Override
  public void updateSettings(ScanPeriods scanPeriods, boolean wantsLowPowerScanning) {
    if (batchingSupported) {
      // With batching, results are held for up to scanPeriodMillis and arrive through
      // onBatchScanResults.
      settingsBuilder.setReportDelay(scanPeriods.scanPeriodMillis);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The callback type is only set on API 23 and above.
      settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }

    settingsBuilder.setScanMode(
        wantsLowPowerScanning
            ? ScanSettings.SCAN_MODE_LOW_POWER
            : ScanSettings.SCAN_MODE_LOW_LATENCY);

    // restart the scanning to apply new settings
    if (scanning) {
      // Settings only take effect in startScan, so a running scan is restarted. stop clears
      // scanning, so start passes its guard.
      stop();
      start();
    }
  }

  @Override
  public void setFilters(filtering.BeaconFilter filter) {
    // When any check fails, the previous filter list stays in place.
    if (adapter == null || !adapter.isEnabled() || adapter.getState() != BluetoothAdapter.STATE_ON || !adapter.isOffloadedFilteringSupported()) {
      return;
    }

    if (ScanFeature.DISABLE_HARDWARE_FILTERING.isEnabled(context)) {
      return;
    }

    // The previous filters are replaced, not merged.
    filters.clear();
    filters.addAll(BeaconScanFilters.toScanFilters(filter));

    // restart scan if filters have changed
    if (scanning) {
      stop();
      start();
    }
  }

  /**
   * Reflects only the decision made in the constructor.
   */
  public boolean isBatchingEnabled() {
    return batchingSupported;
  }

  @Override
  public void destroy() {
    stop();
  }

  @Override
  public boolean start() {
    if (scanning) {
      return false;
    }

    if (adapter == null) {
      Logger.debug("No bluetooth adapter on this device, not starting scanning.");
      return false;
    }

    if (adapter.getState() != BluetoothAdapter.STATE_ON) {
      Logger.debug("Bluetooth is off, not starting scanning");
      return false;
    }

    if (!adapter.isEnabled()) {
      Logger.debug("Bluetooth is disabled, not starting scanning");
      return false;
    }

    // getBluetoothLeScanner() may return null, so fetch it once more before giving up
    if (scanner == null) {
      // Once non-null, the scanner is kept and reused by later starts and stops.
      scanner = adapter.getBluetoothLeScanner();
    }
    if (scanner == null) {
      Logger.debug("Bluetooth is disabled, not starting scanning");
      return false;
    }

    scanner.startScan(filters, settingsBuilder.build(), scanCallback);
    scanning = true;
    return true;
  }

  @Override
  public void stop() {
    try {
      // scanning is cleared before the checks, so it ends false even when Bluetooth is off and
      // stopScan is skipped.
      scanning = false;
      if (scanner == null || adapter == null || !adapter.isEnabled() || adapter.getState() != BluetoothAdapter.STATE_ON) {
        return;
      }
      // Flushing before stopping delivers batched results still held by the controller to the
      // callback.
      scanner.flushPendingScanResults(scanCallback);
      scanner.stopScan(scanCallback);
    } catch (Exception ex) {
      Logger.logException("BluetoothAdapter throws unexpected exception", ex);
    }
  }
}
