package types;

/**
 * Kinds of beacon packet that beacon.scan caches separately.
 */
public enum BeaconType {
  ESTIMOTE_DEFAULT,
  EDDYSTONE_UID,
  EDDYSTONE_TELEMETRY,
  NEARABLE
}
