/*
 * Handles one raw report message. process parses the JSON into Message2, stamps it with the
 * receive time, and drops it if it is unparsable or carries no models. For ReportData messages it
 * first stores the original text when any listed entity asks for it, then hands the message to
 * iiot_thing_data_report_queue. speedMonitorCounter is static, so all instances share it;
 * speedMonitorGetAndSetZero reads and resets it.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.message.Data2;
import com.lanrilor.iiot.apps.thing.common.message.Entity2;
import com.lanrilor.iiot.apps.thing.common.message.Message2;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_datareport_processor", parent = "iiot_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class DataReportProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);

    /**
     * Looked up on the first process call and reused after that; it only receives reduced warning
     * logs.
     */
    private RecordSet logRs;

    /**
     * 处理的测点数（由上报数据队列计数），speedMonitorGetAndSetZero 读取后清零
     */
    public static final AtomicLong speedMonitorCounter = new AtomicLong(0L);

    /**
     * Always returns null, so outcomes show only as logs, stored records and queued messages.
     */
    public Object process(RecordSet rs, String msg) {
        if (logRs == null) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }

        logger.debug("实时流问题排查, 进入process,:{}", msg);

        ObjectMapper objectMapper = new ObjectMapper();

        Message2 message;
        try {
            message = objectMapper.readValue(msg, Message2.class);
        } catch (JsonProcessingException e) {
            logger.warn("设备服务-->接收到的上报数据【{}】json解析异常，处理结束,{}", msg, e);
            KeyLogUtils.warnReduction(logRs, "设备服务-->接收到的上报数据【%s】json解析异常，处理结束,%s", msg, e);
            return null;
        }

        logger.debug("实时流问题排查, 反序列化:{}", msg);
        //设置当前时间戳，作为设备上报到平台的时间
        message.ts = System.currentTimeMillis();

        //上报数据为空
        if (message.data == null || CollectionUtils.isEmpty(message.data.models)) {
            logger.warn("设备服务-->接收到的上报数据【{}】为空，处理结束", msg);
            KeyLogUtils.warnReduction(logRs, "设备服务-->接收到的上报数据【%s】为空，处理结束", msg);
            return null;
        }

        // Other dataType values pass every check but are neither stored nor queued.
        if ("ReportData".equals(message.data.dataType)) {
            //原始报文存储
            saveOriginalMessage(rs, message, msg);

            //交给上报数据队列去处理
            rs.getMeta().get("iiot_thing_data_report_queue").call("addMessage", message);
            logger.debug("实时流问题排查, 完成addMessage:{}", msg);
        }

        return null;
    }

    /**
     * 获取上报属性计数并清零
     */
    public Long speedMonitorGetAndSetZero(RecordSet rs) {
        // getAndSet reads and resets in one atomic step. Increments made atomically by other
        // threads therefore land either in this result or in the next one, never lost.
        return speedMonitorCounter.getAndSet(0L);
    }

    /**
     * Any failure is caught and logged here, so process still queues the message when storage
     * fails.
     */
    private void saveOriginalMessage(RecordSet rs, Message2 message, String originalMessage) {
        try {
            Data2 data = message.data;
            List<Entity2> entityList = data.models;
            List<String> entityIds = entityList.stream().map(bean -> bean.id).collect(Collectors.toList());
            boolean keepOriginalMessage = false;
            // One search fetches both fields for all reported entities. When none of the ids is
            // found, nothing is stored.
            List<Map<String, Object>> entityInfos = rs.getMeta().get("iiot_entity_info").search(Filter.in("id", entityIds), Arrays.asList("keep_original_message", "first_original_message_time"), 10000000, 0, null);
            if (entityInfos == null || entityInfos.size() == 0) {
                return;
            }
            // Storage is per message, not per entity: one entity with keep_original_message true
            // (Boolean) or "1" (string) stores the whole message. The loop stops at the first such
            // entity.
            for (Map<String, Object> entityInfo : entityInfos) {
                Object keepOriginalMessageObj = entityInfo.get("keep_original_message");
                if (keepOriginalMessageObj == null) {
                    continue;
                }
                if (keepOriginalMessageObj instanceof Boolean) {
                    if ((Boolean) entityInfo.get("keep_original_message")) {
                        keepOriginalMessage = true;
                        break;
                    }
                    continue;
                }
                if ("1".equals(keepOriginalMessageObj)) {
                    keepOriginalMessage = true;
                    break;
                }
            }
            if (!keepOriginalMessage) {
                return;
            }
            // Each found entity with a null or empty first_original_message_time gets the receive
            // time, whether or not that entity keeps messages itself.
            List<String> firstReportEntityList =
                    entityInfos.stream().filter(bean -> bean.get("first_original_message_time") == null || "".equals(bean.get("first_original_message_time"))).map(bean -> bean.get("id").toString()).collect(Collectors.toList());

            //修改iiot_thing_entity实体上的字段first_original_message_time的值
            if (firstReportEntityList.size() > 0) {
                for (String entityId : firstReportEntityList) {
                    rs.getMeta().get("iiot_thing_entity").browse(entityId).update(new HashMap<String, Object>() {{
                        put("first_original_message_time", new Date(message.ts));
                    }});
                }
            }
            //把设备上报原始报文数据写入记录集 iiot_original_message
            Map<String, Object> messageData = new HashMap<>();
            messageData.put("cloud_ts", message.ts);
            messageData.put("gateway_id", message.reporter);
            messageData.put("message_type", "original_message");
            messageData.put("message", originalMessage);
            // size is derived from the byte length of the text in the platform default charset.
            messageData.put("size", DataSizeUtil.getSizeStr(originalMessage.getBytes().length));
            List<Map<String, Object>> valuesList = new ArrayList<>();
            valuesList.add(messageData);
            rs.getMeta().get("iiot_original_message").create(valuesList);
        } catch (Exception e) {
            logger.error("原始报文存储异常：报文:{}", originalMessage, e);
        }

    }
}
