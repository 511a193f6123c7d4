package model;

import java.util.UUID;

/**
 * A region of beacons that a scan session watches. A null UUID, major or minor matches any beacon.
 */
public class BeaconRegion {

  public final String identifier;
  public final UUID proximityUUID;
  public final Integer major;
  public final Integer minor;

  public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
    this.identifier = identifier;
    this.proximityUUID = proximityUUID;
    this.major = major;
    this.minor = minor;
  }
}
