/*
 * Sends property-value subscription and unsubscription messages to a websocket client. The
 * scheduler calls subscribe1 with an argument map, which it unpacks into subscribe. subscribe
 * turns each entity's property set into a list, with "*" absorbing all others, and sends one
 * "Subscribe" message per entity. unSubscribe sends one "unSubscribe" message per entity in the
 * same way. Every message goes through SendMsg, which finds the client's sessions with retries and
 * queues a channel write per session on the task scheduler. The static map holds per-client
 * subscriptions that WebsocketProcessor replays on connect and cancels on disconnect.
 */
package com.lanrilor.iiot.apps.dataservice.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.message.Data;
import com.lanrilor.iiot.apps.dataservice.common.message.Entity;
import com.lanrilor.iiot.apps.dataservice.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_websocket_subscribe", displayName = "websocket数据处理", type = SDK.Model.ModelType.Data)
public class WebSocketSubscribe extends Model {

    /**
     * Keyed by client ID, then group or config ID, then entity ID, mapped to the subscribed
     * property IDs. WebsocketProcessor reads it on connect to subscribe and on disconnect to
     * unsubscribe.
     */
    public static final Map<String, Map<String, Map<String, Set<String>>>> clientId2ConfigEntityIds = new HashMap<>();
    private final static Logger logger = LoggerFactory.getLogger(WebSocketSubscribe.class);

    /**
     * Task-scheduler entry point. It returns quietly on a null or empty map; otherwise it passes
     * the entity-to-properties map through unchanged.
     */
    public void subscribe1(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        String wsClientId = (String) args.get("wsClientId");
        String group = (String) args.get("group");
        Map<String, Set<String>> entityPropertyIds = (Map<String, Set<String>>) args.get("entityPropertyIds");
        subscribe(rs, wsClientId, group, entityPropertyIds);
    }

    /**
     * 发起一次指定实体+属性的订阅
     */
    public void subscribe(RecordSet rs,
                          String wsClientId,
                          String group,
                          Map<String, Set<String>> entityPropertyIds) {

        rs.getMeta().get("iiot_thing_property");

        Map<String, List<String>> entity2PropertyIds = new HashMap<>();

        // Normalises each entity's property set into a list. For example, {e1: {temp, *}, e2:
        // {temp, hum}} becomes e1 → ["*"] and e2 → [temp, hum], the latter in the set's iteration
        // order.
        for (String entityId : entityPropertyIds.keySet()) {
            Set<String> propertyIds = entityPropertyIds.get(entityId);
            if (propertyIds.contains("*")) {
                entity2PropertyIds.put(entityId, Collections.singletonList("*"));
                continue;
            }
            entity2PropertyIds.put(entityId, new ArrayList<>(propertyIds));
        }

        for (String entityId : entityPropertyIds.keySet()) {

            //准备属性列表
            List<String> propertyIds = entity2PropertyIds.get(entityId);
            // A wildcard subscription goes out with an empty entity group, while business_id still
            // carries the caller's group. A property list keeps group as both values.
            String tempGroup = group;
            if (propertyIds.contains("*")) {
                tempGroup = "";
            }
            Message msg1 = new Message();
            msg1.ts = System.currentTimeMillis();
            msg1.reporter = DataServiceConstant.CURRENT_APP_NAME;
            msg1.type = "Subscribe";
            msg1.data = new Data();
            msg1.data.models = new ArrayList<Entity>();
            final Entity entity = new Entity();
            entity.id = entityId;
            entity.mode = "entity";
            entity.group = tempGroup;
            entity.business_id = group;

            // Properties go under subps["valueChanged"] as a map with the single key "0" pointing
            // at the list, one entity per message.
            entity.subps = new HashMap<>();
            Map<String, List<String>> Properties = new HashMap<>();
            Properties.put("0", propertyIds);
            entity.subps.put("valueChanged", Properties);

            msg1.data.models.add(entity);
            SendMsg(rs, wsClientId, msg1);
        }

    }


    /**
     * Looks up the client's sessions at most 10 times, 1 s apart, and an interrupt abandons the
     * send. Because each message is sent separately, subscribing or unsubscribing n entities for
     * an absent client can wait up to about 10 s per entity. Exceptions are only logged.
     */
    private void SendMsg(RecordSet rs, String wsClientId, Message msg) {
        try {
            RecordSet netManager = rs.getMeta().get("net_manager");

            RecordSet sessions = null;

            int time = 0;
            String appName = DataServiceConstant.CURRENT_APP_NAME;
            while (time < 10) {
                sessions = (RecordSet) netManager.call("findClientSession",
                        "netty_channel",
                        appName,
                        wsClientId);
                if (sessions != null && sessions.any()) {
                    break;
                }
                time ++;
                try {
                    // 每1秒尝试一次，共尝试10次
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    logger.info("interrupt task ForwordSubServer.Subscribe");
                    return;
                }
            }

            // Only a null lookup result stops here; an empty session set passes and the loop below
            // writes nothing.
            if (Objects.isNull(sessions)) {
                logger.warn("未找到ws连接" + wsClientId);
                return;
            }

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            final String message = JSON.toJSONString(msg);

            // Queues one write of the same UTF-8 JSON bytes per session. The target session goes
            // into "browseIds" as the single ID from getId().
            for (RecordSet session : sessions) {
                task.call("realTimeTaskWithArgs",
                        "netty_channel",
                        "write",
                        new HashMap<String, Object>() {{
                            put("browseIds", session.getId());
                        }},
                        message.getBytes(StandardCharsets.UTF_8));
                logger.info("【转发服务-->发送订阅消息】" + "【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } catch (Exception ex) {
            logger.error("转发服务-->WsClient发送订阅消息失败：", ex);
        }
    }


    /**
     * 取消订阅
     */
    public void unSubscribe(RecordSet rs, String wsClientId, String group, List<String> entityIds) {

        // Each entity ID gets its own message with an empty unsubps list, with group used for both
        // group and business_id. An empty list sends nothing.
        for (String entityId : entityIds) {
            Message msg1 = new Message();
            msg1.ts = System.currentTimeMillis();
            msg1.reporter = DataServiceConstant.CURRENT_APP_NAME;
            msg1.type = "unSubscribe";
            msg1.data = new Data();
            msg1.data.models = new ArrayList<Entity>();
            final Entity entity = new Entity();
            entity.id = entityId;
            entity.mode = "entity";
            entity.group = group;
            entity.business_id = group;
            entity.unsubps = new ArrayList<String>();
            msg1.data.models.add(entity);
            SendMsg(rs, wsClientId, msg1);
        }

    }
}
