package eddystone;

/**
 * Eddystone telemetry (TLM) frame that came with a {@link BeaconPacket}. beacon.scan only checks
 * whether a packet has one.
 */
public class TelemetryFrame {
}
