package model;

/**
 * An Estimote beacon as scanned by beacon.scan.
 */
public class Beacon {

  private final BeaconId identifier;

  public Beacon(BeaconId identifier) {
    this.identifier = identifier;
  }

  public BeaconId getIdentifier() {
    return identifier;
  }
}
