/*
 * Routes alarm reports to the API forward configs that match the alarm's entity. process handles a
 * live Message2 whose value holds the alarm as JSON, and processAlarmCycle takes alarm data that
 * is already parsed, for cycle forwarding. Both ask iiot_dataservice_forwardconfig_api for configs
 * in "alarm" event mode, passing a cycle flag of false or true. Each matching config then handles
 * the alarm, and its total is increased through the iiot_forwardconfig_api_cache model.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Message2;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_api_alarm_datareport_processor", displayName = "报警数据处理", type = Model.ModelType.Data)
public class ApiAlarmDataReportProcessor extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(ApiAlarmDataReportProcessor.class);

    public void process(RecordSet rs, Message2 message) {

        // The timestamp is overwritten with the receive time before the blank check, so the
        // warning below logs that time.
        message.ts = System.currentTimeMillis();
        if (message.data.value == null || StringUtils.isBlank(message.data.value)) {
            logger.warn("api 报警转发服务-->接收到的上报数据【{}】为空，处理结束", JSON.toJSONString(message));
            return;
        }
        // Data types other than "ReportAlarm" are dropped without a log entry.
        if ("ReportAlarm".equals(message.data.dataType)) {

            String alarmMsg = message.data.value;
            Map<String, Object> alarmData = JSONObject.parseObject(alarmMsg);
            // The alarm JSON must contain entity_id, otherwise toString() throws a
            // NullPointerException that this method does not catch.
            String entityId = alarmData.get("entity_id").toString();

            List<String> entityIds = Arrays.asList(entityId);
            // FALSE selects non-cycle matching, which is the counterpart of processAlarmCycle.
            RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get("iiot_dataservice_forwardconfig_api").call("matchingConfigByEventMode", entityIds, "alarm", Boolean.FALSE);
            if (!Objects.isNull(matchingConfigRs) && matchingConfigRs.any()) {
                for (RecordSet configRs : matchingConfigRs) {
                    configRs.call("handlerMatchAlarmMessage", alarmData);
                    // A config's counter is raised only after its handler returns, so a handler
                    // that throws leaves the remaining configs unprocessed.
                    rs.getMeta().get("iiot_forwardconfig_api_cache").call("incrStatTotal", configRs.getId());
                }
            }
        }
    }

    /**
     * There is no blank or type check here. alarmData must be non-null and contain entity_id.
     */
    public void processAlarmCycle(RecordSet rs, Map<String, Object> alarmData) {

        String entityId = alarmData.get("entity_id").toString();
        List<String> entityIds = Arrays.asList(entityId);
        Boolean isCycle = true;
        RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get("iiot_dataservice_forwardconfig_api").call("matchingConfigByEventMode", entityIds, "alarm", isCycle);
        if (!Objects.isNull(matchingConfigRs) && matchingConfigRs.any()) {
            for (RecordSet configRs : matchingConfigRs) {
                configRs.call("handlerMatchAlarmMessage", alarmData);
                rs.getMeta().get("iiot_forwardconfig_api_cache").call("incrStatTotal", configRs.getId());
            }
        }
    }
}
