package beacon.scan;

public interface ScanBackend {

  void updateSettings(ScanPeriods scanPeriods, boolean wantsLowPowerScanning);

  void setFilters(filtering.BeaconFilter filter);

  void destroy();

  /**
   * Returns false when no scan was started, including when one is already running.
   */
  boolean start();

  void stop();
}
