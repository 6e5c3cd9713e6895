/*
 * Extends alarm history notification so that each alarm value map is also sent to the data-report
 * processor via processAlarmMessage (flag false) before the parent notice runs.
 */
package com.lanrilor.iiot.apps.dataservice.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_alarm_history", parent = "iiot_alarm_history")
public class AlarmHistoryExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmHistoryExt.class);

    public void notice(RecordSet rs, List<Map<String, Object>> valuesList) {
        try {
            // A null or empty list returns before callSuper, so the parent notice is skipped too.
            if (Objects.isNull(valuesList) || valuesList.isEmpty()) {
                return;
            }
            RecordSet processor = rs.getMeta().get("iiot_dataservice_datareport_processor");
            for (Map<String, Object> valuesMap : valuesList) {
                processor.call("processAlarmMessage", valuesMap, false);
            }
        } catch (Exception ex) {
            // Any failure stops the remaining maps and only the exception message is logged. The
            // parent notice still runs afterwards.
            logger.error("转发服务（报警）处理异常：{}", ex.getMessage());
        }
        rs.callSuper(AlarmHistoryExt.class, "notice", valuesList);
    }
}
