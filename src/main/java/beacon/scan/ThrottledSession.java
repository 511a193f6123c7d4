package beacon.scan;

import android.os.Messenger;

import java.util.concurrent.TimeUnit;

/**
 * Tracks whether a session is active and releases it after a period without updates.
 */
public class ThrottledSession extends ScanSession {

  static final long THROTTLE_MS = TimeUnit.SECONDS.toMillis(10);
  private long lastSeen = -1;
  private boolean active = false;

  public ThrottledSession(model.BeaconRegion region, Messenger messenger) {
    super(region, messenger);
  }

  /**
   * Returns true once per expiry. After THROTTLE_MS without tryAcquire, the session is cleared and
   * made inactive. An inactive session always returns false.
   */
  public boolean releaseIfExpired(long nowMillis) {
    if (active && !isRecent(nowMillis)) {
      lastSeen = -1;
      active = false;
      return true;
    }

    return false;
  }

  public boolean isRecent(long nowMillis) {
    // -1 means never seen. The window is strict: a session seen at 1 000 is recent until 10 999.
    return lastSeen != -1 && (nowMillis - lastSeen) < THROTTLE_MS;
  }

  /**
   * Always refreshes lastSeen. Returns true only on the change from inactive to active.
   */
  public boolean tryAcquire(long nowMillis) {
    lastSeen = nowMillis;

    if (!active) {
      active = true;
      return true;
    }

    return false;
  }

}
