/*
 * Sends real-time data subscriptions for a WebSocket client. subscribe1 unpacks an argument map;
 * subscribe maps each entity's requested property ids to their custom_property_id values through
 * iiot_thing_property, passing "*" through for all properties, then builds and sends one Subscribe
 * message per entity. The private overload polls net_manager up to ten times, a second apart, for
 * the client's netty session, serialises the message with fastjson and queues a write through
 * iiot_task_scheduler on each session, logging rather than throwing on failure.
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

@Model(name = "iiot_forward_opcua_websocket_subscribe", isAutoLog = Bool.True, type = Model.ModelType.Data, displayName = "OPCUA服务端")
public class WebSocketSubscribe extends BaseModel {

    //key0:wsclient_id;key1:设备id;value:属性id集合
    public final static Map<String, Map<String, Set<String>>> clientId2EntityIds = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(WebSocketSubscribe.class);

    /**
     * ws客户端订阅设备实时数据
     */
    public void subscribe1(Map<String, Object> args) {
        // A null or empty argument map sends nothing.
        if (MapUtils.isEmpty(args)) {
            return;
        }
        // wsClientId must be a String; entityPropertyIds is an unchecked cast read as entity id to
        // a set of property ids.
        String wsClientId = (String) args.get("wsClientId");
        //订阅数据的设备id、属性id map列表
        Map<String, Set<String>> entityPropertyIds = (Map<String, Set<String>>) args.get("entityPropertyIds");

        subscribe(wsClientId, entityPropertyIds);
    }

    /**
     * ws客户端订阅设备实时数据
     */
    public void subscribe(String wsClientId, Map<String, Set<String>> entityPropertyIds) {
        // The model's own record set is only used to reach other models through its meta.
        RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");

        //用于记录最终订阅属性
        Map<String, List<String>> entity2PropertyIds = new HashMap<>();
        // Each entity's set must be non-null, since contains is called on it.
        for (String entityId : entityPropertyIds.keySet()) {
            //设备对应属性id列表
            Set<String> propertyIds = entityPropertyIds.get(entityId);

            //判断，* 表示订阅该设备下所有属性，直接put
            if (propertyIds.contains("*")) {
                // Example: {e1: {"*","p2"}} yields e1 -> ["*"]; any other ids in that set are
                // dropped.
                entity2PropertyIds.put(entityId, new ArrayList<>(Collections.singleton("*")));
                continue;
            }

            //提取customPropertyId列表
            List<Map<String, Object>> properties = (List<Map<String, Object>>) propertyRs.call("search", Filter.AND(Filter.equal("entity_id", entityId), Filter.in("id", propertyIds)), Collections.singleton("custom_property_id"), 100000, 0, "");
            if (CollectionUtils.isEmpty(properties)) {
                // An entity with no matching property gets no entry in entity2PropertyIds.
                continue;
            }
            //id转换
            List<String> customPropertyIds = (List) properties.stream().map(property -> property.get("custom_property_id")).collect(Collectors.toList());
            entity2PropertyIds.put(entityId, customPropertyIds);
        }

        //设备模式
        String mode = "entity";
        //按设备逐个发送订阅消息
        for (String entityId : entityPropertyIds.keySet()) {
            //订阅消息
            Message msg = new Message();
            // Each entity gets its own message and its own session wait, so n entities can block
            // for up to n times ten seconds.
            msg.ts = System.currentTimeMillis();
            msg.reporter = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            msg.type = "Subscribe";
            msg.data = new Data();
            msg.data.models = new ArrayList<>();

            Entity entity = new Entity();
            entity.id = entityId;
            entity.mode = mode;
            // Example: e1 -> ["c1","c2"] gives subps {valueChanged: {"0": ["c1","c2"]}}.
            entity.subps = new HashMap<>();

            // 值变化订阅，属性列表放在键 "0" 下
            Map<String, ArrayList<String>> Properties = new HashMap<String, ArrayList<String>>();
            // Entities skipped above have no entry, so null is stored under "0" for them.
            Properties.put("0", (ArrayList<String>) entity2PropertyIds.get(entityId));

            entity.subps.put("valueChanged", Properties);
            msg.data.models.add(entity);

            // Sent at once inside the loop, before the next entity's message is built.
            this.subscribe(wsClientId, msg);
        }
    }

    /**
     * 订阅
     */
    private void subscribe(String wsClientId, Message msg) {
        try {
            RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());
            RecordSet netManager = rs.getMeta().get("net_manager");

            // time counts failed lookups: at most 10 lookups, with a one-second sleep after each
            // miss.
            int time = 0;
            RecordSet sessions = null;
            String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            //10s自旋,退出条件：获取到客户端连接信息 or 等待超时
            while (time < 10) {
                // Looks up sessions of this app's netty_channel for the client id; a non-empty
                // result stops the wait.
                sessions = (RecordSet) netManager.call("findClientSession", "netty_channel", appName, wsClientId);
                if (sessions != null && sessions.any()) {
                    break;
                }
                time++;
                //逐秒轮询
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    //任务被中断
                    logger.info("interrupt task ForwordSubServer.Subscribe");
                    // On interrupt nothing is sent and the method returns.
                    return;
                }
            }

            //未找到ws连接
            if (Objects.isNull(sessions)) {
                // Reached only when the last lookup returned null; an empty non-null result passes
                // on and the loop below writes nothing.
                logger.warn("未找到ws连接" + wsClientId);
                return;
            }

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            // Serialised once; every session receives the same bytes.
            String message = JSON.toJSONString(msg);
            for (RecordSet session : sessions) {
                // Queues a real-time write on netty_channel with the session's single id as
                // browseIds and the UTF-8 JSON as payload.
                task.call("realTimeTaskWithArgs", "netty_channel", "write", new HashMap<String, Object>() {{
                    put("browseIds", session.getId());
                }}, message.getBytes(StandardCharsets.UTF_8));
                logger.info("【OPCUA转发服务发送订阅消息】" + "【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } catch (Exception e) {
            // Failures from lookup, serialisation or scheduling are logged and swallowed, so
            // callers get no error.
            logger.error("WsClient发送订阅消息失败：", e);
        }
    }

}
