package com.lanrilor.iiot.apps.base.common.loki;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A Loki label set. Equal names and values make equal label sets, so it can key a stream cache.
 */
public class Labels {

    /**
     * A TreeMap keeps names sorted, so equal sets print and serialize in one order whatever order
     * they were added in.
     */
    private final Map<String, String> map = new TreeMap<>();

    /**
     * Adds every entry of the map (entries with a null name or value are skipped).
     */
    public Labels l(Map<String, String> labels) {
        if (labels != null) {
            labels.forEach((k, v) -> {
                // A naturally ordered TreeMap throws on a null key, so nulls are skipped instead.
                if (k != null && v != null) {
                    map.put(k, v);
                }
            });
        }
        return this;
    }

    public Map<String, String> getMap() {
        // A read-only view; later l() calls show through it.
        return Collections.unmodifiableMap(map);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Labels && map.equals(((Labels) o).map);
    }

    @Override
    public int hashCode() {
        return Objects.hash(map);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
