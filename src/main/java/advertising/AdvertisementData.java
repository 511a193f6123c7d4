package advertising;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A BLE advertisement record split into its AD structures (length byte, type byte, data), keyed by
 * type.
 */
public class AdvertisementData {

  private final Map<Integer, byte[]> structures;

  private AdvertisementData(Map<Integer, byte[]> structures) {
    this.structures = structures;
  }

  /**
   * Stops at the first zero length (the padding after the last structure) or at a structure that
   * runs past the end. A null record gives no structures.
   */
  public static AdvertisementData parse(byte[] record) {
    Map<Integer, byte[]> structures = new LinkedHashMap<>();
    int pos = 0;
    while (record != null && pos < record.length) {
      int length = record[pos] & 0xff;
      if (length == 0 || pos + 1 + length > record.length) {
        break;
      }
      int type = record[pos + 1] & 0xff;
      structures.put(type, Arrays.copyOfRange(record, pos + 2, pos + 1 + length));
      pos += 1 + length;
    }
    return new AdvertisementData(structures);
  }
}
