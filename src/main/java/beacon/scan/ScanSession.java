package beacon.scan;

import android.os.Messenger;

/**
 * A scan session for one region: the region watched and the messenger its results go to.
 */
public class ScanSession {

  protected final model.BeaconRegion region;
  protected final Messenger messenger;

  public ScanSession(model.BeaconRegion region, Messenger messenger) {
    this.region = region;
    this.messenger = messenger;
  }
}
