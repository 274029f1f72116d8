package io.moderne.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most ten entries, evicting the eldest inserted one.
 */
final class LruCache extends LinkedHashMap<ChangesetFilter, PagedChangeset> {
    /**
     * Called after each insertion. The eleventh entry evicts the first one inserted, leaving ten.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > 10;
    }
}
