/*
 * Asks the client behind a websocket id to send alarms for a list of entity ids. It builds an
 * "AlarmSubscribe" message with one entity per id and serializes it with fastjson. It then polls
 * net_manager for the client's netty_channel sessions, up to 10 times one second apart. Each
 * session found gets a scheduled write of the UTF-8 message bytes through iiot_task_scheduler.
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

@Model(name = "iiot_forward_opcua_websocket_alarm_subscribe", isAutoLog = Bool.True, displayName = "OPCUA服务端报警订阅", type = Model.ModelType.Data)
public class WebSocketAlarmSubscribe extends BaseModel {

    public static final Map<String, Set<String>> clientId2EntityIds = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(WebSocketAlarmSubscribe.class);

    /**
     * Entry point taking a map: it reads wsClientId and entityIds from args and delegates. Null or
     * empty args are ignored, and a missing key is passed on as null.
     */
    public void subscribe1(Map<String, Object> args) {
        if(MapUtils.isEmpty(args)){
            return;
        }
        String wsClientId = (String) args.get("wsClientId");
        List<String> entityIds = (List<String>) args.get("entityIds");
        subscribe(wsClientId, entityIds);
    }

    public void subscribe(String wsClientId, List<String> entityIds) {
        BaseContextHandler.getMeta().get(this.getMeta().getModelName());
        String mode = "entity";
        // A list holding only "all" switches the mode to "all". For example, ["all"] yields one
        // entity with id "all" and mode "all", while ["a","all"] keeps mode "entity" for both.
        if(entityIds.size()==1 && "all".equals(entityIds.get(0))) {
            mode = "all";
        }
        Message msg = new Message();
        msg.ts = System.currentTimeMillis();
        msg.reporter = DataServiceOpcuaConstant.CURRENT_APP_NAME;
        msg.type = "AlarmSubscribe";
        msg.data = new Data();
        msg.data.models = new ArrayList<>();
        for (String entityId : entityIds) {
            Entity entity = new Entity();
            entity.id = entityId;
            entity.mode = mode;
            // Alarm subscriptions carry an empty subps map, with no property filter.
            entity.subps = new HashMap<>();
            msg.data.models.add(entity);
        }
        subscribe(wsClientId, msg);
    }

    private void subscribe(String wsClientId, Message msg) {
        try {
            RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());
            RecordSet netManager = rs.getMeta().get("net_manager");
            int time = 0;
            RecordSet sessions = null;
            String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            // Each miss is followed by a one-second sleep, so a client that never appears keeps
            // the caller waiting about ten seconds.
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
            // Only a null result stops here. An empty result after all retries falls through to a
            // loop that sends nothing.
            if(Objects.isNull(sessions)) {
                logger.warn("未找到ws连接" + wsClientId);
                return;
            }
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            String message = JSON.toJSONString(msg);
            for (RecordSet session : sessions) {
                // Each session gets its own scheduled netty_channel write, with the session's ids
                // as browseIds and the message as UTF-8 bytes.
                task.call("realTimeTaskWithArgs", "netty_channel", "write", new HashMap<String, Object>() {{
                    put("browseIds", session.getIds());
                }}, message.getBytes(StandardCharsets.UTF_8));
                logger.info("【OPCUA转发服务发送报警订阅消息】【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } catch (Exception ex) {
            // Failures are only logged; the caller gets no signal.
            logger.error("WsClient发送订阅消息失败：", ex);
        }
    }
}
