/*
 * Static, process-wide concurrent maps shared by every caller. dataMap nests three string-keyed
 * levels down to values. indexMap nests two string levels, then any index key, down to a
 * string-keyed map. EMPTY_OBJECT is one shared Object instance, usable as a placeholder where
 * ConcurrentHashMap rejects null values.
 */
package com.lanrilor.iiot.apps.base.common.datacache;

import java.util.concurrent.ConcurrentHashMap;

public class Cache {
    public static final Object EMPTY_OBJECT = new Object();
    public static final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> dataMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>>>> indexMap = new ConcurrentHashMap<>();
}
