package beacon.scan;

/**
 * The thread a {@link PeriodicBeaconScanner} runs its scan cycle on.
 */
public interface ScanExecutor {

  void post(Runnable task);
}
