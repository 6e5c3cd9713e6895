/*
 * Handles websocket client lifecycle events and incoming data for the data service. Received
 * frames are decoded and handed to DataReportProcessor. On connect, a delaySubscribe task is
 * scheduled for 20 s later. That task reads the client's entries from the two static subscription
 * maps and queues one subscribe1 job per group on the regular and alarm subscribe models. On
 * disconnect, the regular subscription map drives one unSubscribe call per entity. Every handler
 * except onReceive catches and logs its own exceptions.
 */
package com.lanrilor.iiot.apps.dataservice.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_dataservice_websocket_processor", displayName = "websocket数据接收处理", type = SDK.Model.ModelType.Data)
public class WebsocketProcessor extends Model {

    private final static Logger logger = LoggerFactory.getLogger(WebsocketProcessor.class);

    public void onReceive(RecordSet rs,
                          String clientId,
                          String topic,
                          byte[] buffer) throws InterruptedException {
        // Decodes the frame as UTF-8 and queues it for DataReportProcessor. The declared
        // InterruptedException can only come from putMessages, since decoding cannot raise it.
        String message = new String(buffer, StandardCharsets.UTF_8);

        DataReportProcessor.putMessages(message);
    }

    public void onClientConnected(RecordSet rs, String clientId) {
        logger.info("转发服务-->WebSocket客户端【{}】已建立连接", clientId);
        try {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");

            logger.info("转发服务-->WebSocket客户端【{}】20秒后将执行订阅流程", clientId);
            // Schedules delaySubscribe on this model with the client ID as its argument and a
            // delay of 20000 ms. The first string is the name given to the scheduled job.
            task.call("delay_with_args",
                    "iiot_dataservice_websocket_processor.delaySubscribe",
                    "iiot_dataservice_websocket_processor",
                    "delaySubscribe",
                    clientId,
                    20000,
                    null);
        } catch (Exception e) {
            logger.error("转发服务-->websocket客户端连接建立成功，发送订阅失败：", e);
            e.printStackTrace();
        }
    }

    public void delaySubscribe(RecordSet rs, String clientId) {
        try {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");

            // Reads the client's regular subscriptions by group. A missing client ID or an empty
            // map skips this part. Each group becomes a separate subscribe1 job, so one group
            // failing does not stop the others from being queued.
            final Map<String, Map<String, Set<String>>> config2EntityProperties = WebSocketSubscribe.clientId2ConfigEntityIds.get(clientId);
            if (MapUtils.isNotEmpty(config2EntityProperties)) {
                for (Map.Entry<String, Map<String, Set<String>>> config2EntityMap : config2EntityProperties.entrySet()) {
                    logger.info("转发服务-->WebSocket客户端【{}】即将发送工况订阅信息，实体属性信息列表：{}", clientId, JSON.toJSONString(config2EntityMap));

                    Map<String, Object> args = new HashMap<>();
                    args.put("wsClientId", clientId);
                    args.put("group", config2EntityMap.getKey());
                    args.put("entityPropertyIds", config2EntityMap.getValue());
                    // Rank and retry options go to the scheduler as given; the args map becomes
                    // subscribe1's second parameter, keyed exactly as subscribe1 reads it.
                    task.call("realTimeTaskWithArgs",
                            "iiot_forward_websocket_subscribe",
                            "subscribe1",
                            new HashMap<String, Object>() {{
                                put("jobRank", 1);
                                put("failedRetry", true);
                                put("failedRetryCount", -1);
                            }},
                            args);
                }
            }

            final Map<String, Map<String, Set<String>>> alarmConfig2Entity = WebSocketAlarmSubscribe.clientId2ConfigEntityIds.get(clientId);
            if (MapUtils.isNotEmpty(alarmConfig2Entity)) {
                for (Map.Entry<String, Map<String, Set<String>>> config2EntityMap : alarmConfig2Entity.entrySet()) {
                    logger.info("转发服务-->WebSocket客户端【{}】即将发送报警订阅信息，实体属性信息列表：{}", clientId, JSON.toJSONString(config2EntityMap));

                    Map<String, Object> args = new HashMap<>();
                    args.put("wsClientId", clientId);
                    args.put("group", config2EntityMap.getKey());
                    // The alarm subscriber needs only entity IDs, so the group's key set is passed
                    // and the property sets are dropped.
                    args.put("entityIds", config2EntityMap.getValue().keySet());
                    task.call("realTimeTaskWithArgs",
                            "iiot_forward_websocket_alarm_subscribe",
                            "subscribe1",
                            new HashMap<String, Object>() {{
                                put("jobRank", 1);
                                put("failedRetry", true);
                                put("failedRetryCount", -1);
                            }},
                            args);
                }
            }
        } catch (Exception e) {
            logger.error("转发服务-->websocket客户端delaySubscribe失败：", e);
        }
    }

    /**
     * 断开客户端连接，取消订阅
     */
    public void onClientDisconnected(RecordSet rs, String clientId) {
        try {
            logger.info("转发服务-->WebSocket客户端【{}】已断开连接", clientId);

            // 获取subscribe的RecordSet，取消订阅
            RecordSet subscribeRs = rs.getMeta().get("iiot_forward_websocket_subscribe");

            // Scans every client entry but acts only on the one whose key equals clientId. It
            // reads only the regular subscription map.
            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> clientId2ConfigEntityIdMap : WebSocketSubscribe.clientId2ConfigEntityIds.entrySet()) {
                String clientId_temp = clientId2ConfigEntityIdMap.getKey();
                if (!clientId.equals(clientId_temp)) {
                    continue;
                }

                Map<String, Map<String, Set<String>>> subValues = clientId2ConfigEntityIdMap.getValue();

                // 一个session可能存在多个订阅配置，针对每个配置都需要进行取消订阅操作
                for (Map.Entry<String, Map<String, Set<String>>> subMap : subValues.entrySet()) {
                    String configId = subMap.getKey();

                    // 一个配置下可能存在多个物实体，针对每个取消订阅
                    for (Map.Entry<String, Set<String>> subEntityMap : subMap.getValue().entrySet()) {
                        String entityId = subEntityMap.getKey();
                        logger.info("转发服务-->onClientDisconnected 即将执行取消订阅逻辑，客户端ID:{},配置ID:{},物实体ID:{}", clientId_temp, configId, entityId);
                        // Sends one unSubscribe call per entity, each a singleton list, so every
                        // entity triggers its own session lookup and message.
                        subscribeRs.call("unSubscribe", clientId_temp, configId, Collections.singletonList(entityId));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("转发服务-->onClientDisconnected逻辑处理失败：", e);
        }
    }
}
