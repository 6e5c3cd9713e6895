/*
 * Replaces null values in a map with empty strings, editing the caller's map in place and
 * returning that same map.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheMapUtils {

    private static ConcurrentHashMap<String, Object> oldValueMap = new ConcurrentHashMap<>();

    /**
     * 将值为null的项替换为空字符串
     */
    public static Map<String, Object> putNotNull(Map<String, Object> cacheMap){
        for (Map.Entry<String, Object> entry : cacheMap.entrySet()) {
            if (entry.getValue() == null) {
                // The key is already present, so this put only replaces its value and adds no
                // entry.
                cacheMap.put(entry.getKey(), "");
            }
        }
        return cacheMap;
    }
}
