package beacon.scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NearableTracker {

  /**
   * Sorts by descending rssi, so -50 comes before -70.
   */
  private static final Comparator<model.Nearable> BY_RSSI = new Comparator<model.Nearable>() {
    @Override
    public int compare(model.Nearable a, model.Nearable b) {
      return b.rssi < a.rssi ? -1 : b.rssi == a.rssi ? 0 : 1;
    }
  };

  /**
   * ids is changed only by track and untrack. Merging and getNearables never read it.
   */
  private final Set<String> ids = new HashSet<>();

  private final Map<String, model.Nearable> nearables = new HashMap<>();

  public boolean hasTrackedIds() {
    return !ids.isEmpty();
  }

  public boolean hasNearables() {
    return !nearables.isEmpty();
  }

  /**
   * The result holds only ids in newNearables, so ids missing from the list are dropped. For
   * duplicate ids the last one wins, and each is merged against the previous map, not against the
   * others.
   */
  public void mergeNearables(List<model.Nearable> newNearables) {
    Map<String, model.Nearable> map = new HashMap<>();

    for (model.Nearable newNearable : newNearables) {
      String id = newNearable.identifier;
      if (nearables.containsKey(newNearable.identifier)) {
        model.Nearable oldNearable = nearables.get(newNearable.identifier);

        // A firmwareVersion of "Unknown" or a state of UNKNOWN keeps the previous value. Every
        // other field comes from the new reading.
        newNearable = new model.Nearable(
            newNearable.identifier,
            newNearable.region,
            newNearable.type,
            newNearable.color,
            "Unknown".equals(newNearable.firmwareVersion) ? oldNearable.firmwareVersion : newNearable.firmwareVersion,
            newNearable.bootloaderVersion,
            newNearable.power,
            newNearable.rssi,
            newNearable.temperature,
            newNearable.isMoving,
            newNearable.xAcceleration,
            newNearable.yAcceleration,
            newNearable.zAcceleration,
            newNearable.currentMotionDuration,
            newNearable.state == model.Nearable.NearableState.UNKNOWN
                ? oldNearable.state : newNearable.state,
            newNearable.lastMotionDuration);
      }

      map.put(id, newNearable);
    }

    nearables.clear();
    nearables.putAll(map);
  }

  public List<model.Nearable> getNearables(BeaconCache.CacheSnapshot snapshot) {
    mergeNearables(snapshot.<model.Nearable>entriesFor(types.BeaconType.NEARABLE));
    // poor man's sorted set
    ArrayList<model.Nearable> list = new ArrayList<>(nearables.values());
    Collections.sort(list, BY_RSSI);
    return list;
  }

  public void track(String id) {
    ids.add(id);
  }

  public void untrack(String id) {
    ids.remove(id);
  }
}
