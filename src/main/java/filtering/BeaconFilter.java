package filtering;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import types.BeaconType;

/**
 * The beacon types a scan looks for; a scan backend may turn them into hardware scan filters.
 */
public class BeaconFilter {

  public final Set<BeaconType> types;

  public BeaconFilter(Set<BeaconType> types) {
    this.types = Collections.unmodifiableSet(types.isEmpty() ? EnumSet.noneOf(BeaconType.class) : EnumSet.copyOf(types));
  }
}
