/*
 * Receives WebSocket payloads, decodes them as UTF-8 JSON into Message2, and turns each
 * "DataReport" message into per-entity messages on the forward queue through its "addMessage"
 * call. Alarm reports, with dataType "ReportAlarm", are queued whole and keyed by the entity_id
 * inside their JSON value. Other data types are reshaped into entity → property → {value, ts, qs,
 * old_value} and queued once per entity. The RecordSet handles are looked up from rs's meta on the
 * first DataReport and kept in instance fields. When a client connects, any data and alarm
 * subscriptions stored for its client id are replayed as real-time tasks on the task scheduler.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Data2;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Entity2;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Message2;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.WebSocketSubscribe;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_api_dataservice_websocket_processor",
        displayName = "websocket数据接收处理",
        type = Model.ModelType.Data
)
public class WebsocketProcessor extends BaseModel {

    /**
     * All three handles are assigned together on the first DataReport, guarded only by dataReport
     * being null, and are reused for later messages.
     */
    private RecordSet dataReport;
    private RecordSet alarmDataReport;
    private RecordSet apiQueue;

    /**
     * Each construction replaces the shared static mapper. Unknown JSON properties are ignored, so
     * extra fields in a message do not fail parsing.
     */
    public WebsocketProcessor() {
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static ObjectMapper objectMapper = null;


    private final static Logger logger = LoggerFactory.getLogger(WebsocketProcessor.class);

    /**
     * 数据接收入口
     */
    public void onReceive(RecordSet rs, String clientId,String topic,byte[] buffer) {
        String message = new String(buffer, StandardCharsets.UTF_8);
        Message2 msg ;
        try {
             // A payload that is not valid JSON for Message2 is logged with the raw text and
             // dropped.
             msg = objectMapper.readValue(message, Message2.class);
        } catch (JsonProcessingException e) {
            logger.warn("api转发服务-->接收到的上报数据【{}】json解析异常，处理结束",message, e);
            return;
        }
        // A blank type ends processing. A non-blank type other than "DataReport" falls through
        // with no effect.
        String type = msg.type;
        if(StringUtils.isBlank(type)) {
            logger.info("【api转发服务-->协议格式错误】{}", message);
            return;
        }
        Data2 data = msg.data;
        if("DataReport".equals(type)) {
            if (dataReport == null){
                dataReport = rs.getMeta().get("iiot_api_datareport_processor");
                alarmDataReport = rs.getMeta().get("iiot_api_alarm_datareport_processor");
                apiQueue = rs.getMeta().get("iiot_api_forward_queue");
            }
            // For alarms, data.value holds a JSON string, and only its entity_id is read from it.
            // The whole original Message2 is what goes on the queue, not the parsed value.
            if ("ReportAlarm".equals(data.dataType)) {
                String alarmMsg = msg.data.value;
                Map<String, Object> alarmData =  JSONObject.parseObject(alarmMsg);
                String entityId = alarmData.get("entity_id").toString();
                apiQueue.call("addMessage", entityId, data.dataType, msg);
            }
            else {
                RecordSet processor = dataReport;
                // Each Entity2 becomes its own queue message holding only that entity. For
                // example, model id "e1" with ps {"1000": {"temp": 20}} yields {"e1": {"temp":
                // {value: 20, ts: "1000", qs: "good", old_value: ...}}}.
                for (Entity2 model : data.models) {
                    Map<String, Map<String, Map<String, Object>>> entityResult = new HashMap<>(msg.data.models.size());
                    String entityId = model.id;
                    Map<String, Map<String, Object>> entity = entityResult.computeIfAbsent(entityId, k -> new HashMap<>());
                    // ps maps a timestamp string to a property map. If a property appears under
                    // several timestamps, computeIfAbsent returns the same map, so the entry
                    // iterated last overwrites the earlier values.
                    for (Map.Entry<String, LinkedHashMap<String, Object>> propertyEntry : model.ps.entrySet()) {
                        String ts = propertyEntry.getKey();
                        Map<String, Object> property = propertyEntry.getValue();
                        for (Map.Entry<String, Object> propertyValueEntry : property.entrySet()) {
                            String propertyId = propertyValueEntry.getKey();
                            // A "qs" key inside a timestamp's map is not a property. Quality is
                            // written as "good" for every property instead.
                            if ("qs".equals(propertyId)) {
                                continue;
                            }
                            Object value = propertyValueEntry.getValue();
                            if("设备状态".equals(propertyId)) {
                                logger.info("onReceive 实体ID：【{}】设备状态值为：{}", entityId, value);
                            }
                            Map<String, Object> propertyValue = entity.computeIfAbsent(propertyId, k -> new HashMap<>());
                            propertyValue.put("value", value);
                            propertyValue.put("ts", ts);
                            propertyValue.put("qs", "good");
                            // old_value is looked up by property id and is null when the model has
                            // no old_value map or no entry for that id.
                            Object oldValue = model.old_value != null ? model.old_value.getOrDefault(propertyId, null) : null;
                            if("设备状态".equals(propertyId)) {
                                logger.info("onReceive 实体ID：【{}】设备状态oldValue值为：{}", entityId, oldValue);
                            }
                            propertyValue.put("old_value", oldValue);
                            entity.put(propertyId, propertyValue);
                        }
                    }
                    entityResult.put(entityId, entity);
                    // The queue message type is the incoming data.dataType.
                    apiQueue.call("addMessage", entityId, data.dataType, entityResult);
                }
            }
        }
    }

    /**
     * Replays stored subscriptions for the connecting client. Data subscriptions go first and
     * alarm subscriptions second, inside one try, so an exception from the first skips the second.
     * Exceptions are logged and never propagate.
     */
    public void onClientConnected(RecordSet rs, String clientId) {
        logger.info("WebSocket客户端【{}】已建立连接", clientId);
        try {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            //设备数据订阅
            Map<String,Set<String>> entityPropertyIds = WebSocketSubscribe.clientId2EntityIds.get(clientId);
            if(MapUtils.isNotEmpty(entityPropertyIds)) {
                logger.info("API转发服务-->WebSocket客户端【{}】即将发送订阅信息，实体属性列表：{}",clientId, JSON.toJSONString(entityPropertyIds));
                Map<String, Object> args = new HashMap<>();
                args.put("wsClientId", clientId);
                args.put("entityPropertyIds", entityPropertyIds);
                // Both tasks use jobRank 1, failedRetry true and failedRetryCount -1, and pass the
                // client id along so the task can address this connection.
                task.call("realTimeTaskWithArgs", "iiot_forward_api_websocket_subscribe", "subscribe1",
                        new HashMap<String, Object>(){
                            {
                                put("jobRank", 1);
                                put("failedRetry", true);
                                put("failedRetryCount", -1);
                            }
                        },args);
            }
            //报警订阅
            Set<String> entityIdsByAlarm = WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId);
            if(CollectionUtils.isNotEmpty(entityIdsByAlarm)) {
                logger.info("API转发服务-->WebSocket客户端【{}】即将发送报警订阅信息，实体列表：{}",clientId, JSON.toJSONString(entityIdsByAlarm));
                Map<String, Object> args = new HashMap<>();
                args.put("wsClientId", clientId);
                // The alarm entity set is copied into an ArrayList for the task arguments.
                args.put("entityIds", new ArrayList<>(entityIdsByAlarm));
                task.call("realTimeTaskWithArgs", "iiot_forward_api_websocket_alarm_subscribe", "subscribe1",
                        new HashMap<String, Object>(){
                            {
                                put("jobRank", 1);
                                put("failedRetry", true);
                                put("failedRetryCount", -1);
                            }
                        },args);
            }
        } catch (Exception e) {
            logger.error("api转发服务-->websocket客户端连接建立成功，发送订阅失败：", e);
            e.printStackTrace();
        }
    }

    /**
     * Only logs; the stored subscription maps are left untouched, so they are replayed on the next
     * connect.
     */
    public void onClientDisconnected(RecordSet rs, String clientId) {
        logger.info("API转发服务-->WebSocket客户端【{}】已断开连接",clientId);
    }
}
