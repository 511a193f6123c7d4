package beacon.scan;

import android.content.Context;

import com.estimote.sdk.service.BeaconService;

import logging.Logger;
import util.preconditions.Preconditions;

/**
 * Runs the {@link ScanBackend} in cycles: it scans for the scan period, then waits for the wait
 * period, and schedules each switch through the scan alarm of the {@link BeaconService}.
 */
public class PeriodicBeaconScanner implements BeaconScanner {

  private final ScanExecutor handler;
  private final Context context;
  private final ScanListener callback;
  private final ScanBackend backend;
  private ScanPeriods scanPeriods;
  private ScanState state;

  public PeriodicBeaconScanner(Context context, ScanExecutor handler, ScanPeriods scanPeriods,
      ScanBackend backend, ScanListener scanListener) {
    this.handler = Preconditions.checkNotNull(handler, "handler == null");
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.scanPeriods = Preconditions.checkNotNull(scanPeriods, "scanPeriods == null");
    this.callback = Preconditions.checkNotNull(scanListener, "callback != null");
    this.backend = backend;
    this.state = ScanState.INITIALIZED;
  }

  @Override
  public void setScanPeriods(ScanPeriods scanPeriods) {
    this.scanPeriods = scanPeriods;
  }

  /**
   * Advances the cycle on the handler. SCANNING stops and moves to WAITING, and WAITING starts
   * scanning. INITIALIZED does nothing, so a stopped scanner stays stopped.
   */
  @Override
  public void restart() {
    if (this.state == ScanState.INITIALIZED) {
      return;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        if (state == ScanState.SCANNING) {
          // stop() sets INITIALIZED, so WAITING must be assigned after it. Otherwise the next
          // restart would return early.
          stop();
          callback.onStart();

          state = ScanState.WAITING;
          // A zero wait time skips waiting: restart posts again and that run starts scanning
          // immediately.
          if (scanPeriods.waitTimeMillis == 0) {
            restart();
          } else {
            BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.waitTimeMillis);
          }
        } else if (state == ScanState.WAITING) {
          start();
        }
      }
    });
  }

  @Override
  public void destroy() {
    BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
    this.state = ScanState.INITIALIZED;
    backend.destroy();
  }

  @Override
  public boolean start() {

    if (this.state == ScanState.SCANNING) {
      // we are already scanning, ignore the sheduling and return
      return true;
    }

    BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
    if (!backend.start()) {
      Logger.debug("Could not start Bluetooth scanning");
      return false;
    }

    // The state becomes SCANNING only after the backend succeeds. A failed start leaves the
    // previous state unchanged.
    this.state = ScanState.SCANNING;
    return true;
  }

  @Override
  public void stop() {
    // Stopping from WAITING also ends at INITIALIZED.
    if (this.state == ScanState.INITIALIZED) {
      return;
    }

    BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
    this.state = ScanState.INITIALIZED;
    backend.stop();
  }

  private enum ScanState {
    INITIALIZED, SCANNING, WAITING
  }
}
