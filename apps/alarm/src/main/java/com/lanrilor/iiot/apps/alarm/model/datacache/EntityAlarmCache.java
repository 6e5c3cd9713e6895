/*
 * Shares a static concurrent map from entity id to a flag string; an entity counts as
 * alarm-disabled only when its value is "0", and an unknown id counts as enabled.
 */
package com.lanrilor.iiot.apps.alarm.model.datacache;

import java.util.concurrent.ConcurrentHashMap;

public class EntityAlarmCache {

    public static final ConcurrentHashMap<String, String> entityDisableAlarmMap = new ConcurrentHashMap<>();

    public static Boolean isDisableAlarm(String entityId) {
        if (!entityDisableAlarmMap.containsKey(entityId)) {
            return false;
        }
        if ("0".equals(entityDisableAlarmMap.get(entityId))) {
            return true;
        }
        return false;
    }

}
