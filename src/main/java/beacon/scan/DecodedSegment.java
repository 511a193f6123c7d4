package beacon.scan;

import android.os.Messenger;

/**
 * A scan session for one region: the region watched and the messenger its results go to.
 */
public class DecodedSegment {

  protected final model.BeaconRegion region;
  protected final Messenger messenger;

  public DecodedSegment(model.BeaconRegion region, Messenger messenger) {
    this.region = region;
    this.messenger = messenger;
  }
}
