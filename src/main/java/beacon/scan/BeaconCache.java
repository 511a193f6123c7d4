package beacon.scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import util.preconditions.Preconditions;

/**
 * Holds a cache of scanned beacon packets, keyed by beacon type and identifier.
 */
public class BeaconCache {

  /**
   * Entries expire after 10 000 ms without an update; EDDYSTONE_TELEMETRY entries get 100 000 ms.
   * The choice is made in evictExpired.
   */
  private static final long EXPIRY_MS = TimeUnit.SECONDS.toMillis(10);
  private static final long LONG_EXPIRY_MS = TimeUnit.SECONDS.toMillis(100);

  /**
   * Every add method writes to primary except addSecondaryEstimote, which writes to secondary.
   * Keys in both maps are the type name, a dash, then the identifier.
   */
  private final ConcurrentHashMap<String, CacheEntry> primary;
  private final ConcurrentHashMap<String, CacheEntry> secondary;

  public BeaconCache() {
    primary = new ConcurrentHashMap<>();
    secondary = new ConcurrentHashMap<>();
  }

  /**
   * A key that is already present has its data, type and timestamp overwritten in place, so each
   * key keeps at most one entry.
   */
  private CacheEntry putEntry(Map<String, CacheEntry> map, String key, Object object, types.BeaconType type, long timestampMs) {
    CacheEntry entry = map.get(key);
    if (entry == null) {
      entry = new CacheEntry(type, object, timestampMs);
      map.put(key, entry);
    } else {
      entry.update(object, type, timestampMs);
    }

    return entry;
  }

  private boolean isExpired(long timeMs, CacheEntry estimoteBeaconCacheEntry) {
    // The age must be strictly greater than the limit. An entry exactly 10 000 ms old is kept, and
    // a timeMs earlier than the timestamp gives a negative age, which never expires.
    return timeMs - estimoteBeaconCacheEntry.getTimestamp() > EXPIRY_MS;
  }

  private boolean isExpiredLong(long timeMs, CacheEntry estimoteBeaconCacheEntry) {
    return timeMs - estimoteBeaconCacheEntry.getTimestamp() > LONG_EXPIRY_MS;
  }

  /**
   * Packets with and without telemetry get different prefixes, so one identifier can hold two
   * entries: one under EDDYSTONE_UID and one under EDDYSTONE_TELEMETRY.
   */
  private String keyForPacket(eddystone.BeaconPacket packet) {
    return (packet.telemetry == null
        ? types.BeaconType.EDDYSTONE_UID.name()
        : types.BeaconType.EDDYSTONE_TELEMETRY.name()) + "-" + packet.identifier.asString();
  }

  private String keyForEstimote(model.Beacon beacon) {
    return types.BeaconType.ESTIMOTE_DEFAULT.name() + "-" + beacon.getIdentifier().asString();
  }

  private String keyForNearable(model.Nearable nearable) {
    return types.BeaconType.NEARABLE.name() + "-" + nearable.identifier;
  }

  private void evictExpired(Map<String, CacheEntry> cache, long timeMs) {
    // Removal goes through the iterator. ConcurrentHashMap iterators remove from the backing map
    // and never throw ConcurrentModificationException.
    for (Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator(); iterator.hasNext(); ) {
      CacheEntry cacheEntry = iterator.next().getValue();

      if ((cacheEntry.isTelemetry() && isExpiredLong(timeMs, cacheEntry)) || (!cacheEntry.isTelemetry() && isExpired(timeMs, cacheEntry))) {
        iterator.remove();
      }
    }
  }

  public void clear() {
    primary.clear();
    secondary.clear();
  }

  public void addPacket(eddystone.BeaconPacket packet, long timeMs) {
    eddystone.TelemetryFrame telemetry = packet.telemetry;
    putEntry(primary, keyForPacket(packet),
        packet,
        telemetry == null
            ? types.BeaconType.EDDYSTONE_UID
            : types.BeaconType.EDDYSTONE_TELEMETRY,
        timeMs);
  }

  public void addEstimote(model.Beacon beacon, long timeMs) {
    putEntry(primary, keyForEstimote(beacon), beacon, types.BeaconType.ESTIMOTE_DEFAULT, timeMs);
  }

  public void addNearable(model.Nearable beacon, long timeMs) {
    putEntry(primary, keyForNearable(beacon), beacon, types.BeaconType.NEARABLE, timeMs);
  }

  public void addSecondaryEstimote(model.Beacon beacon, long timeMs) {
    putEntry(secondary, keyForEstimote(beacon), beacon, types.BeaconType.ESTIMOTE_DEFAULT, timeMs);
  }

  /**
   * Eviction only happens here, so expired entries stay in both maps until the next snapshot.
   */
  public CacheSnapshot snapshot(long timeMs) {
    evictExpired(primary, timeMs);
    evictExpired(secondary, timeMs);

    // The snapshot holds its own lists, built once. Later adds or evictions do not change it, but
    // the data objects are shared with the cache.
    return new CacheSnapshot(primary, secondary);
  }

  public static class CacheSnapshot {

    public final Map<types.BeaconType, List> primary = new HashMap<>();
    public final Map<types.BeaconType, List> secondary = new HashMap<>();

    public CacheSnapshot(ConcurrentHashMap<String, CacheEntry> primary, ConcurrentHashMap<String, CacheEntry> secondary) {

      // Every type gets a list up front, so a type with no entries yields an empty list rather
      // than null.
      for (types.BeaconType type : types.BeaconType.values()) {
        this.primary.put(type, new ArrayList());
        this.secondary.put(type, new ArrayList());
      }

      for (CacheEntry entry : primary.values()) {
        this.primary.get(entry.getType()).add(entry.getData());
      }

      for (CacheEntry entry : secondary.values()) {
        this.secondary.get(entry.getType()).add(entry.getData());
      }
    }

    /**
     * The caller chooses T without any check, so a wrong T only fails with ClassCastException when
     * an element is read. The list returned is the snapshot's own mutable list.
     */
    public <T> List<T> entriesFor(types.BeaconType type) {
      List<T> list = primary.get(type);
      return list != null ? list : Collections.<T>emptyList();
    }

    public <T> List<T> secondaryEntriesFor(types.BeaconType type) {
      List<T> list = secondary.get(type);
      return list != null ? list : Collections.<T>emptyList();
    }
  }

  /**
   * type and data are never null. Both the constructor and update enforce this. The timestamp is
   * unboxed whenever expiry is checked.
   */
  private static class CacheEntry {

    private types.BeaconType type;
    private Object data;
    private Long timestamp;

    public CacheEntry(types.BeaconType type, Object data, Long timestamp) {
      Preconditions.ensureNotNull(data);
      Preconditions.ensureNotNull(type);

      this.type = type;
      this.data = data;
      this.timestamp = timestamp;
    }

    public Long getTimestamp() {
      return timestamp;
    }

    public Object getData() {
      return data;
    }

    public types.BeaconType getType() {
      return type;
    }

    public boolean isTelemetry() {
      return getType() == types.BeaconType.EDDYSTONE_TELEMETRY;
    }

    void update(Object data, types.BeaconType type, long timeMs) {
      Preconditions.ensureNotNull(data);
      Preconditions.ensureNotNull(type);

      this.data = data;
      this.type = type;
      this.timestamp = timeMs;
    }
  }
}
