package beacon.scan;

/**
 * How long a scan cycle scans and then waits before the next scan, in milliseconds.
 */
public class ScanPeriods {

  public final long scanPeriodMillis;
  public final long waitTimeMillis;

  public ScanPeriods(long scanPeriodMillis, long waitTimeMillis) {
    this.scanPeriodMillis = scanPeriodMillis;
    this.waitTimeMillis = waitTimeMillis;
  }
}
