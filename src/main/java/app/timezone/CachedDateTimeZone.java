/*
 * Wraps a DateTimeZone and caches name-key, offset and standard-offset lookups in a fixed array
 * indexed by the high 32 bits of the instant. Each slot holds a chain of Info nodes for one
 * period, starting at the period start with one more node per transition inside the period. Each
 * node fetches its values from the wrapped zone at its start the first time they are asked for.
 * Transition searches and isFixed go straight to the wrapped zone, and equality and hashing use
 * only the wrapped zone.
 */
package app.timezone;

import org.joda.time.DateTimeZone;

/**
 * Wraps a zone and caches its name key and offsets per period.
 */
public class CachedDateTimeZone extends DateTimeZone {

    /**
     * Index mask for the cache. The cache size comes from a system property rounded up to a power
     * of two, and is 512 when the property is unset.
     */
    private static final int CACHE_MASK;
    static {
        Integer ref = null;
        try {
            // If reading the property is denied, the SecurityException is ignored and the default
            // size applies.
            ref = Integer.getInteger("org.joda.time.tz.CachedDateTimeZone.size");
        } catch (SecurityException ignored) {}
        int cacheSize;
        if (ref == null) {
            cacheSize = 512;
        } else {
            // Counts the bits of size-1 to round up. For example, 1000 gives 999, which needs 10
            // bits, so the size is 1024 and the mask 1023. A value of 512 stays 512, and 1 gives a
            // mask of 0 (a single slot).
            int size = ref.intValue() - 1;
            int shift = 0;
            while (size > 0) {
                shift++;
                size >>= 1;
            }
            cacheSize = 1 << shift;
        }
        CACHE_MASK = cacheSize - 1;
    }

    /**
     * Returns a cached zone wrapping the specified zone.
     */
    public static CachedDateTimeZone of(DateTimeZone zone) {
        // Returns an already-cached zone as is, so zones are never wrapped twice.
        if (zone instanceof CachedDateTimeZone) {
            return (CachedDateTimeZone)zone;
        }
        return new CachedDateTimeZone(zone);
    }

    /** The wrapped zone */
    private final DateTimeZone zone;
    
    /** The array of cached zone offset info. */     
    private transient final Info[] cache;
    
    private CachedDateTimeZone(DateTimeZone zone) {
        super(zone.getID());
        this.cache = new Info[CACHE_MASK + 1];
        this.zone = zone;
    }

    @Override
    public String getNameKey(long instant) {
        return getInfo(instant).nameKeyAt(instant);
    }

    @Override
    public int getOffset(long instant) {
        return getInfo(instant).offsetAt(instant);
    }

    @Override
    public int getStandardOffset(long instant) {
        return getInfo(instant).standardOffsetAt(instant);
    }

    private Info getInfo(long millis) {
        // Each period spans 2^32 ms (about 49.7 days). Negative instants give negative periods,
        // and masking still yields a valid index.
        int period = (int)(millis >> 32);
        Info[] cache = this.cache;
        int index = period & CACHE_MASK;
        Info info = cache[index];
        // A slot can hold a chain for another period whose low bits are the same; comparing the
        // high bits of the head's start detects this and rebuilds the slot.
        if (info == null || (int)(info.start >> 32) != period) {
            info = createInfo(millis);
            cache[index] = info;
        }
        return info;
    }

    private Info createInfo(long millis) {
        // Example: millis 0x1_2345_6789 gives a period start of 0x1_0000_0000 and an end of
        // 0x1_FFFF_FFFF. The head node starts here whether or not a transition does.
        long period = (millis & ~0xffffffffL);
        Info info = new Info(zone, period);
        long end = period | 0xffffffffL;
        Info chain = info;
        while (true) {
            long next = zone.nextTransition(period);
            // Stops when the zone reports no later transition (it returns the same instant) or
            // when the next one falls past the period end.
            if (next == period || next > end) {
                break;
            }
            period = next;
            chain = chain.next = new Info(zone, period);
        }
        return info;
    }

    @Override
    public boolean isFixed() {
        return zone.isFixed();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof CachedDateTimeZone) {
            return zone.equals(((CachedDateTimeZone) object).zone);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return zone.hashCode();
    }

    @Override
    public long previousTransition(long uncachedZoneMillis) {
        return zone.previousTransition(uncachedZoneMillis);
    }
    
    @Override
    public long nextTransition(long uncachedZoneMillis) {
        return zone.nextTransition(uncachedZoneMillis);
    }
    
    private static final class Info {
        public final DateTimeZone zone;
        public final long start;
        Info next;
        private String cachedNameKey;
        private int cachedOffset;
        private int cachedStandardOffset;
        
        Info(DateTimeZone zone, long start) {
            super();
            // Integer.MIN_VALUE marks an offset not yet looked up, so each offset is fetched at
            // most once per node.
            cachedOffset = Integer.MIN_VALUE;
            cachedStandardOffset = Integer.MIN_VALUE;
            this.start = start;
            this.zone = zone;
        }

        public String nameKeyAt(long millis) {
            Info next = this.next;
            // Nodes are chained in ascending start order, so this recursion lands on the last node
            // starting at or before millis. No transition lies within that node, so values taken
            // at its start hold for the whole instant.
            if (next != null && millis >= next.start) {
                return next.nameKeyAt(millis);
            }
            if (cachedNameKey == null) {
                cachedNameKey = zone.getNameKey(start);
            }
            return cachedNameKey;
        }

        public int offsetAt(long millis) {
            Info next = this.next;
            if (next != null && millis >= next.start) {
                return next.offsetAt(millis);
            }
            if (cachedOffset == Integer.MIN_VALUE) {
                cachedOffset = zone.getOffset(start);
            }
            return cachedOffset;
        }

        public int standardOffsetAt(long millis) {
            Info next = this.next;
            if (next != null && millis >= next.start) {
                return next.standardOffsetAt(millis);
            }
            if (cachedStandardOffset == Integer.MIN_VALUE) {
                cachedStandardOffset = zone.getStandardOffset(start);
            }
            return cachedStandardOffset;
        }
    }
}
