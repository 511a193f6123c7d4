/*
 * Holds one nearable reading as sixteen public final fields, filled one for one by the single
 * constructor, so a reading cannot change once built. The constructor does no checks: nulls and
 * any numbers are stored as given.
 */
package model;

/**
 * An Estimote nearable (sticker) reading. Immutable: NearableTracker builds a new one to merge two
 * readings.
 */
public class Nearable {

  public final String identifier;
  public final BeaconRegion region;
  public final String type;
  public final String color;
  public final String firmwareVersion;
  public final String bootloaderVersion;
  public final int power;
  public final int rssi;
  public final double temperature;
  public final boolean isMoving;
  public final double xAcceleration;
  public final double yAcceleration;
  public final double zAcceleration;
  public final long currentMotionDuration;
  public final NearableState state;
  public final long lastMotionDuration;

  /**
   * Arguments come in the same order as the fields. Several neighbours share a type (four Strings
   * in a row, three accelerations, two durations), so swapped arguments still compile and land in
   * the wrong fields.
   */
  public Nearable(String identifier, BeaconRegion region, String type, String color, String firmwareVersion,
      String bootloaderVersion, int power, int rssi, double temperature, boolean isMoving,
      double xAcceleration, double yAcceleration, double zAcceleration, long currentMotionDuration,
      NearableState state, long lastMotionDuration) {
    this.identifier = identifier;
    this.region = region;
    this.type = type;
    this.color = color;
    this.firmwareVersion = firmwareVersion;
    this.bootloaderVersion = bootloaderVersion;
    this.power = power;
    this.rssi = rssi;
    this.temperature = temperature;
    this.isMoving = isMoving;
    this.xAcceleration = xAcceleration;
    this.yAcceleration = yAcceleration;
    this.zAcceleration = zAcceleration;
    this.currentMotionDuration = currentMotionDuration;
    this.state = state;
    this.lastMotionDuration = lastMotionDuration;
  }

  /**
   * UNKNOWN marks a reading that did not carry the state.
   */
  public enum NearableState {
    /**
     * This is the only constant, so a stored state is either UNKNOWN or null.
     */
    UNKNOWN
  }
}
