/*
 * Sends an "AlarmSubscribe" message to one websocket client over every session that client has
 * open. subscribe1 unpacks a map of arguments and passes them to the public subscribe, which
 * builds one entity entry for each requested id. The private subscribe then polls the net_manager
 * model until it finds the client's sessions. It serializes the message to JSON once and asks the
 * iiot_task_scheduler model to write those UTF-8 bytes to each session on the netty_channel.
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
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_forward_api_websocket_alarm_subscribe", isAutoLog = Bool.True, type = Model.ModelType.Data, displayName = "API转发服务报警订阅")
public class WebSocketAlarmSubscribe extends BaseModel {

    public static final Map<String, Set<String>> clientId2EntityIds = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(WebSocketAlarmSubscribe.class);


    /**
     * Null or empty args return at once. Otherwise the map must hold "wsClientId" as a String and
     * "entityIds" as a List, and a value of another type fails the cast with a ClassCastException.
     */
    public void subscribe1(Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) return;
        String wsClientId = (String) args.get("wsClientId");
        List<String> entityIds = (List<String>) args.get("entityIds");
        subscribe(wsClientId, entityIds);
    }


    /**
     * entityIds must not be null. An empty list produces a message whose models list is empty, and
     * that message is still sent.
     */
    public void subscribe(String wsClientId, List<String> entityIds) {
        BaseContextHandler.getMeta().get(this.getMeta().getModelName());
        String mode = "entity";
        // Only a list that is exactly ["all"] switches the mode. For example, ["all"] gives one
        // entity with id "all" and mode "all", while ["e1","all"] gives two entities that both use
        // mode "entity".
        if (entityIds.size() == 1 && "all".equals(entityIds.get(0))) {
            mode = "all";
        }
        Message msg = new Message();
        msg.ts = System.currentTimeMillis();
        msg.reporter = DataServiceAPIConstant.CURRENT_APP_NAME;
        msg.type = "AlarmSubscribe";

        msg.data = new Data();
        msg.data.models = new ArrayList<>();
        for (String entityId : entityIds) {
            Entity entity = new Entity();
            entity.id = entityId;
            entity.mode = mode;

            // An alarm subscription sends an empty subps map, so each entity carries no property
            // selection.
            entity.subps = new HashMap<>();
            msg.data.models.add(entity);
        }
        subscribe(wsClientId, msg);
    }


    /**
     * Every failure, including a missing model or an error from the scheduler call, is caught and
     * logged here, so callers never see an exception.
     */
    private void subscribe(String wsClientId, Message msg) {
        try {
            RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());
            RecordSet netManager = rs.getMeta().get("net_manager");
            RecordSet sessions = null;

            // Retry for up to 10 seconds until the client session is available
            int time = 0;
            String appName = DataServiceAPIConstant.CURRENT_APP_NAME;
            // The loop makes at most 10 lookups and sleeps one second after each miss, including
            // the last one. A client that is never found therefore costs about 10 seconds.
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

            // Only a null result stops here. An empty session set passes this check, and the loop
            // below then sends nothing.
            if (Objects.isNull(sessions)) {
                logger.warn("未找到ws连接" + wsClientId);
                return;
            }

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            String message = JSON.toJSONString(msg);
            for (RecordSet session : sessions) {
                // Each session's id list goes in as "browseIds", so the write is aimed at that
                // session only, and the same payload bytes go to every session.
                task.call("realTimeTaskWithArgs", "netty_channel", "write", new HashMap<String, Object>() {{
                    put("browseIds", session.getIds());
                }}, message.getBytes(StandardCharsets.UTF_8));
                logger.info("【API转发服务发送报警订阅消息】客户端session【" + session.getIds().toString() + "】【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } catch (Exception ex) {
            logger.error("WsClient发送订阅消息失败：", ex);
        }
    }
}
