package eddystone;

import model.BeaconId;

/**
 * One Eddystone beacon as scanned: its identifier and, when the beacon also sent one, its
 * telemetry frame (null otherwise).
 */
public class BeaconPacket {

  public final BeaconId identifier;
  public final TelemetryFrame telemetry;

  public BeaconPacket(BeaconId identifier, TelemetryFrame telemetry) {
    this.identifier = identifier;
    this.telemetry = telemetry;
  }
}
