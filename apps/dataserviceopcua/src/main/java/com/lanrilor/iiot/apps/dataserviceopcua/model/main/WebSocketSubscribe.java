/*
 * Subscribes a websocket client to value changes of chosen properties per entity. For each entity
 * it turns the requested property ids into custom property ids through an iiot_thing_property
 * search, keeping "*" as a wildcard. It then sends one "Subscribe" message per entity. Each
 * message follows the same path: poll net_manager for the client's sessions, then schedule a UTF-8
 * write to each through iiot_task_scheduler.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceopcua.common.DataServiceOpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Data;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Entity;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Message;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_forward_opcua_websocket_subscribe", isAutoLog = Bool.True, displayName = "OPCUA服务端", type = Model.ModelType.Data)
public class WebSocketSubscribe extends BaseModel {
    // wsClientId  entityId  needPropertyIds
    public static final Map<String, Map<String, Set<String>>> clientId2EntityIds = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(WebSocketSubscribe.class);

    /**
     * Reads wsClientId and entityPropertyIds (entity id to requested property ids) from args. Null
     * or empty args do nothing.
     */
    public void subscribe1(RecordSet rs, Map<String, Object> args) {
        if(MapUtils.isEmpty(args)){
            return;
        }
        String wsClientId = (String) args.get("wsClientId");
        Map<String, Set<String>> entityPropertyIds = (Map<String, Set<String>>) args.get("entityPropertyIds");
        subscribe(wsClientId, entityPropertyIds);
    }

    public void subscribe(String wsClientId, Map<String, Set<String>> entityPropertyIds) {
        RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");

        // Entity id mapped to custom property ids, or to ["*"] for a wildcard subscription.
        Map<String, List<String>> entity2PropertyIds = new HashMap<>();
        for (String entityId : entityPropertyIds.keySet()) {
            Set<String> propertyIds = entityPropertyIds.get(entityId);
            // A "*" anywhere in the set subscribes to every property and skips the lookup; {"e1":
            // {"*","p2"}} becomes {"e1": ["*"]}.
            if (propertyIds.contains("*")) {
                entity2PropertyIds.put(entityId, new ArrayList<>(Collections.singleton("*")));
                continue;
            }
            // Searches only rows of this entity whose id is in the requested set, fetching just
            // the custom_property_id field of each.
            List<Map<String, Object>> properties = (List<Map<String, Object>>) propertyRs.call("search",
                    Filter.AND(
                            Filter.equal("entity_id", entityId),
                            Filter.in("id", propertyIds)
                    ),
                    Collections.singleton("custom_property_id"),
                    100000, 0, "");

            // An entity with no matching rows gets no entry here. The loop below still sends a
            // message for it, with null stored under "0".
            if (CollectionUtils.isEmpty(properties)) {
                continue;
            }
            List<String> customPropertyIds = properties.stream().map(u -> (String) u.get("custom_property_id")).collect(Collectors.toList());
            entity2PropertyIds.put(entityId, customPropertyIds);
        }

        // Walks the original keys, sending one message per entity. Each send may wait up to about
        // ten seconds for sessions.
        for (String entityId : entityPropertyIds.keySet()) {
            Message msg = new Message();
            msg.ts = System.currentTimeMillis();
            msg.reporter = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            msg.type = "Subscribe";
            msg.data = new Data();
            msg.data.models = new ArrayList<>();
            Entity entity = new Entity();
            entity.id = entityId;
            entity.mode = "entity";
            entity.subps = new HashMap<>();
            // Message shape: subps.valueChanged."0" holds the list of custom property ids, or
            // ["*"].
            Map<String, ArrayList<String>> Properties = new HashMap<>();
            Properties.put("0", (ArrayList<String>) entity2PropertyIds.get(entityId));
            entity.subps.put("valueChanged", Properties);
            msg.data.models.add(entity);
            subscribe(wsClientId, msg);
        }
    }

    private void subscribe(String wsClientId, Message msg) {
        try {
            RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());
            RecordSet netManager = rs.getMeta().get("net_manager");
            int time = 0;
            RecordSet sessions = null;
            String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            // Up to 10 lookups with a one-second sleep after each miss, so a missing client blocks
            // the caller about ten seconds.
            while (time < 10) {
                sessions = (RecordSet) netManager.call("findClientSession", "netty_channel", appName, wsClientId);
                if (sessions != null && sessions.any()) {
                    break;
                }
                time++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    logger.info("interrupt task ForwordSubServer.Subscribe");
                    return;
                }
            }
            // Only null aborts. An empty result after the retries reaches a loop with nothing to
            // send.
            if(Objects.isNull(sessions)) {
                logger.warn("未找到ws连接" + wsClientId);
                return;
            }
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            String message = JSON.toJSONString(msg);
            for (RecordSet session : sessions) {
                // browseIds carries this session's id, and the message goes as UTF-8 bytes in a
                // scheduled netty_channel write.
                task.call("realTimeTaskWithArgs", "netty_channel", "write", new HashMap<String, Object>() {{
                    put("browseIds", session.getId());
                }}, message.getBytes(StandardCharsets.UTF_8));
                logger.info("【OPCUA转发服务发送订阅消息】【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } catch (Exception ex) {
            // Any failure, including in the lookups or the scheduler call, is only logged.
            logger.error("WsClient发送订阅消息失败：", ex);
        }
    }




}
