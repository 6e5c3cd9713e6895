/*
 * Carries one alarm's data map with its alarm and entity ids, and optionally the ids of
 * alarm-history cache entries to delete.
 */
package com.lanrilor.iiot.apps.alarm.common.message;

import java.util.List;
import java.util.Map;

public class AlarmMsg {

    public Map<String, Object> alarmData;
    public String alarmId;
    public String entityId;
    public List<String> delAlarmHistoryCacheIds;

    public AlarmMsg(Map<String, Object> alarmData, String alarmId, String entityId) {
        this.alarmData = alarmData;
        this.alarmId = alarmId;
        this.entityId = entityId;
    }

    public AlarmMsg(Map<String, Object> alarmData, String alarmId, String entityId, List<String> delAlarmHistoryCacheIds) {
        this.alarmData = alarmData;
        this.alarmId = alarmId;
        this.entityId = entityId;
        this.delAlarmHistoryCacheIds = delAlarmHistoryCacheIds;
    }

    /**
     * True when the deletion list is null or empty, as with the three-argument constructor; any
     * listed id makes it false.
     */
    public Boolean isTrueAlarm() {
        if (delAlarmHistoryCacheIds == null || delAlarmHistoryCacheIds.size() == 0) {
            return true;
        } else {
            return false;
        }
    }
}
