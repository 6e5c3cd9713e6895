/*
 * Replaces null values with empty strings in the given map, in place, and returns that same map.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import java.util.Map;

public class CacheMapUtils {

    public static Map<String, Object> putNotNull(Map<String, Object> cacheMap) {
        for (Map.Entry<String, Object> entry : cacheMap.entrySet()) {
            if (entry.getValue() == null) {
                // Overwriting a key already present is not a structural change for the standard
                // maps, so the iteration continues.
                cacheMap.put(entry.getKey(), "");
            }
        }
        return cacheMap;
    }
}
