package model;

/**
 * Identifier bytes of a scanned beacon; asString gives them as lower-case hex, the form used in
 * cache keys.
 */
public class BeaconId {

  private final byte[] bytes;

  public BeaconId(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public String asString() {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }
}
