/*
 * Subscribes a websocket client to value changes of entity properties. The public subscribe first
 * turns the requested property ids of each entity into custom_property_id values by searching the
 * iiot_thing_property model. It then sends one "Subscribe" message per entity through the private
 * subscribe. That method uses the same session lookup with retries as the alarm subscription and
 * hands the JSON bytes to the task scheduler's netty_channel write.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Data;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Entity;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Message;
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

@Model(name = "iiot_forward_api_websocket_subscribe", isAutoLog = Bool.True, type = Model.ModelType.Data, displayName = "API转发服务websocket订阅模型")
public class WebSocketSubscribe extends BaseModel {

    public static final Map<String, Map<String, Set<String>>> clientId2EntityIds = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(WebSocketSubscribe.class);


    /**
     * Null or empty args return silently. "entityPropertyIds" must map each entity id to a Set of
     * property ids.
     */
    public void subscribe1(Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) return;
        String wsClientId = (String) args.get("wsClientId");
        Map<String, Set<String>> entityPropertyIds = (Map<String, Set<String>>) args.get("entityPropertyIds");
        subscribe(wsClientId, entityPropertyIds);
    }

    /**
     * entityPropertyIds and each of its value sets must be non-null, because the code calls
     * keySet() and contains() on them without a check.
     */
    public void subscribe(String wsClientId, Map<String, Set<String>> entityPropertyIds) {

        RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");

        Map<String, List<String>> entity2PropertyIds = new HashMap<>();
        for (String entityId : entityPropertyIds.keySet()) {
            Filter entityIdFilter = Filter.equal("entity_id", entityId);
            Set<String> propertyIds = entityPropertyIds.get(entityId);
            // "*" subscribes to all properties of the entity
            if (!propertyIds.contains("*")) {
                // For example, {"e1": {"p1","p2"}} searches for entity_id = e1 and id in [p1, p2],
                // while {"e1": {"*"}} drops the id condition. A set such as {"*","p1"} also counts
                // as all properties.
                entityIdFilter.and(Filter.in("id", entityPropertyIds.get(entityId)));
            }
            // The search asks only for the custom_property_id field, so each returned map is read
            // for that one key.
            List<Map<String, Object>> properties = (List<Map<String, Object>>) propertyRs.call("search", entityIdFilter, Collections.singleton("custom_property_id"), 10000, 0, "");
            // An entity whose search finds no properties gets no entry in entity2PropertyIds.
            if (CollectionUtils.isEmpty(properties)) continue;
            List<String> customPropertyIds = (List) properties.stream().map(u -> u.get("custom_property_id")).collect(Collectors.toList());
            entity2PropertyIds.put(entityId, customPropertyIds);
        }
        // This loop goes over the requested entities again, including those skipped above. For a
        // skipped entity, the get on entity2PropertyIds returns null, so its "0" entry holds null.
        for (String entityId : entityPropertyIds.keySet()) {
            // Each entity gets its own message and its own call to the private subscribe. Three
            // entities therefore mean three session lookups, each of which can wait up to 10
            // seconds, and three separate writes.
            Message msg = new Message();
            msg.ts = System.currentTimeMillis();
            msg.reporter = DataServiceAPIConstant.CURRENT_APP_NAME;
            msg.type = "Subscribe";

            msg.data = new Data();
            msg.data.models = new ArrayList<>();
            Entity entity = new Entity();
            entity.id = entityId;
            entity.mode = "entity";

            entity.subps = new HashMap<>();
            Map<String, ArrayList<String>> Properties = new HashMap<>();
            // The resulting subps shape is {"valueChanged": {"0": [customPropertyIds...]}}.
            Properties.put("0", (ArrayList<String>) entity2PropertyIds.get(entityId));
            entity.subps.put("valueChanged", Properties);
            msg.data.models.add(entity);
            subscribe(wsClientId, msg);
        }
    }


    /**
     * Every exception is caught and logged here, so one failed entity does not stop the messages
     * for the remaining entities.
     */
    private void subscribe(String wsClientId, Message msg) {
        try {
            RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());
            RecordSet netManager = rs.getMeta().get("net_manager");
            RecordSet sessions = null;

            // Retry for up to 10 seconds until the client session is available
            int time = 0;
            String appName = DataServiceAPIConstant.CURRENT_APP_NAME;
            // At most 10 lookups are made, with a one-second sleep after each miss, so an absent
            // client delays this entity by about 10 seconds.
            while (time < 10) {
                sessions = (RecordSet) netManager.call("findClientSession", "netty_channel", appName, wsClientId);
                if (null != sessions && sessions.any()) {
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

            // An empty but non-null session set passes this check and results in no write.
            if (Objects.isNull(sessions)) {
                logger.warn("未找到ws连接" + wsClientId);
                return;
            }

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            String message = JSON.toJSONString(msg);
            for (RecordSet session : sessions) {
                // Unlike the alarm subscription, this passes the session's single id,
                // session.getId(), as "browseIds".
                task.call("realTimeTaskWithArgs", "netty_channel", "write", new HashMap<String, Object>() {{
                    put("browseIds", session.getId());
                }}, message.getBytes(StandardCharsets.UTF_8));
                logger.info("【API转发服务发送订阅消息】【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } catch (Exception ex) {
            logger.error("WsClient发送订阅消息失败：", ex);
        }
    }
}
