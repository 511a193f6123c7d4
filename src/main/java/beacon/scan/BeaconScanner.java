package beacon.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Interface that wraps the actual Bluetooth scanning.
 */
public interface BeaconScanner {

  void setScanPeriods(ScanPeriods scanPeriods);

  void restart();

  void destroy();

  boolean start();

  void stop();

  interface ScanListener {

    /**
     * timestamp is in milliseconds, as converted by each backend.
     */
    void onDeviceFound(final BluetoothDevice device, final int rssi, final advertising.AdvertisementData advertisementData,
        long timestamp);

    void onStart();

    void onScanFailed(int errorCode);
  }

}
