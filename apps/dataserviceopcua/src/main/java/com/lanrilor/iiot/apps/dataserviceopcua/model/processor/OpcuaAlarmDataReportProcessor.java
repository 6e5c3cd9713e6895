/*
 * Handles a reported data message for alarm forwarding. process parses the raw JSON into Message2
 * with Jackson, stamps it with the current time, and drops it if its value is blank or its
 * dataType is not ReportAlarm. The value is itself JSON, parsed with fastjson to read entity_id;
 * each forwarding config matched for that entity in alarm mode handles the message, and that
 * config's forward count is incremented in the cache model.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.processor;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Message2;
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

@Model(name = "iiot_opcua_alarm_datareport_processor", displayName = "数据上报处理", type = Model.ModelType.Data)
public class OpcuaAlarmDataReportProcessor extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(OpcuaAlarmDataReportProcessor.class);
    /**
     * rs serves only to reach the config and cache models through its meta.
     */
    public void process(RecordSet rs, String msg) {
        //解析消息
        Message2 message = null;
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            message = objectMapper.readValue(msg, Message2.class);
        } catch (JsonProcessingException e) {
            // Unparseable input is logged with the raw text and the exception, then processing
            // ends.
            logger.warn("OPCUA转发服务-->接收到的上报数据【{}】json解析异常，处理结束,{}", msg, e);
            return;
        }
        // Overwrites any parsed timestamp with the receipt time before configs see the message.
        message.ts = System.currentTimeMillis();

        //检测消息
        if (message.data.value == null || StringUtils.isBlank(message.data.value)) {
            logger.warn("OPCUA 报警转发服务-->接收到的上报数据【{}】为空，处理结束", msg);
            return;
        }

        //仅关注ReportAlarm报警数据
        if (!"ReportAlarm".equals(message.data.dataType)) {
            // Other data types are ignored without a log line.
            return;
        }

        //利用消息中的entityId转发给匹配的转发订阅
        String alarmMsg = message.data.value;
        Map<String, Object> alarmData = JSONObject.parseObject(alarmMsg);
        // The value must be a JSON object with an entity_id key; toString turns a numeric id into
        // its decimal text.
        String entityId = alarmData.get("entity_id").toString();

        // Wrapped in a one-element list because the matching call takes a list of entity ids.
        List<String> entityIds = Arrays.asList(entityId);

        RecordSet matchingConfigRs = (RecordSet) rs.getMeta().get("iiot_forwardconfig_opcua").call("matchingConfigByEventMode", entityIds, "alarm");
        // No matching config means nothing is forwarded or counted.
        if (Objects.isNull(matchingConfigRs) || !matchingConfigRs.any()) {
            return;
        }

        for (RecordSet configRs : matchingConfigRs) {
            // Every matched config receives the same message object, and its forward counter is
            // incremented right after, keyed by the config id.
            configRs.call("handlerMatchMessage", "alarm", message);
            //记录转发数据量
            rs.getMeta().get("iiot_forwardconfig_opcua_cache").call("incrStatTotal", configRs.getId());
        }

    }

}
