package com.lanrilor.iiot.apps.thing.common.datacache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

    /**
     * factory_uuid , latest_update_status_time
     */
    public static final Map<String, Long> factoryEntityStatusUpdateQueue = new ConcurrentHashMap<>();

    /**
     * false = off_line, true = online
     * entity_uuid, online_status
     */
    public static final Map<String, Boolean> entityStatusMap = new ConcurrentHashMap<>();

    /**
     * Plain HashMap, unlike the two maps above, so concurrent writers need outside
     * synchronization.
     */
    public static final Map<String, Map<String, Object>> directEntityOffLineReason = new HashMap<>();

}
