/*
 * Sends an alarm subscription message for a WebSocket client over its netty channel. subscribe1
 * unpacks an argument map and hands off to subscribe, which builds one AlarmSubscribe message with
 * one entity per requested id. The private overload then polls net_manager, up to ten times a
 * second apart, for the client's sessions, serialises the message with fastjson and queues a write
 * on each session through iiot_task_scheduler. Errors are logged, not thrown.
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

@Model(name = "iiot_forward_opcua_websocket_alarm_subscribe", isAutoLog = Bool.True, type = Model.ModelType.Data, displayName = "OPCUA服务端报警订阅")
public class WebSocketAlarmSubscribe extends BaseModel {
    /**
     * Static, so one map is shared by every instance of this model: keys are client ids, values
     * are sets of entity ids, held in a plain HashMap with no locking of its own.
     */
    public final static Map<String, Set<String>> clientId2EntityIds = new HashMap<>();
    private final static Logger logger = LoggerFactory.getLogger(WebSocketAlarmSubscribe.class);

    /**
     * ws客户端订阅报警消息
     */
    public void subscribe1(Map<String, Object> args) {
        // A null or empty argument map sends nothing.
        if (MapUtils.isEmpty(args)) {
            return;
        }
        // wsClientId must be a String or this cast throws; entityIds is an unchecked cast and is
        // read as a list of ids.
        String wsClientId = (String) args.get("wsClientId");
        //订阅报警的设备id，仅含 "all" 时订阅所有设备
        List<String> entityIds = (List<String>) args.get("entityIds");

        subscribe(wsClientId, entityIds);
    }

    /**
     * ws客户端订阅报警消息
     */
    public void subscribe(String wsClientId, List<String> entityIds) {
        BaseContextHandler.getMeta().get(this.getMeta().getModelName());

        //订阅模式
        String mode = "entity";
        //列表仅为 "all" 时订阅所有设备
        if (entityIds.size() == 1 && "all".equals(entityIds.get(0))) {
            // Example: ["all"] gives mode all, while ["all","e1"] keeps mode entity and sends
            // "all" as an ordinary id.
            mode = "all";
        }

        //组包
        Message msg = new Message();
        // The header is stamped with the send time and this app's name as reporter.
        msg.ts = System.currentTimeMillis();
        msg.reporter = DataServiceOpcuaConstant.CURRENT_APP_NAME;
        msg.type = "AlarmSubscribe";
        msg.data = new Data();
        msg.data.models = new ArrayList<>();

        // One Entity per id, all sharing the same mode and an empty subps map; an empty list
        // yields a message with no models.
        for (String entityId : entityIds) {
            //Entity表示一个设备
            Entity entity = new Entity();
            entity.id = entityId;
            entity.mode = mode;
            entity.subps = new HashMap<>();
            msg.data.models.add(entity);
        }

        this.subscribe(wsClientId, msg);
    }

    private void subscribe(String wsClientId, Message msg) {
        try {
            RecordSet rs = BaseContextHandler.getMeta().get(this.getMeta().getModelName());

            // time counts failed lookups, so there are at most 10 lookups and about ten seconds of
            // sleeping before giving up.
            int time = 0;
            RecordSet netManager = rs.getMeta().get("net_manager");
            RecordSet sessions = null;
            String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            //10s自旋,退出条件：获取到客户端连接信息 or 等待超时
            while (time < 10) {
                // Asks for sessions of this app's netty_channel tied to the client id; a non-empty
                // result ends the wait early.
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
                    // On interrupt the method returns without sending anything.
                    return;
                }
            }

            //未找到ws连接
            if (Objects.isNull(sessions)) {
                // Reached only when the last lookup returned null; an empty but non-null result
                // goes on to the loop below, which then writes nothing.
                logger.warn("未找到ws连接" + wsClientId);
                return;
            }

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            // Serialised once, so every session gets the same bytes.
            String message = JSON.toJSONString(msg);
            for (RecordSet session : sessions) {
                // Queues a real-time write on netty_channel aimed at the session records in
                // browseIds, with the UTF-8 bytes of the JSON as payload.
                task.call("realTimeTaskWithArgs", "netty_channel", "write", new HashMap<String, Object>() {{
                    put("browseIds", session.getIds());
                }}, message.getBytes(StandardCharsets.UTF_8));
                logger.info("【OPCUA转发服务发送报警订阅消息】" + "【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } catch (Exception e) {
            // Any exception from lookup, serialisation or scheduling is logged and swallowed, so
            // the caller sees no error.
            logger.error("WsClient发送订阅消息失败：", e);
        }
    }

}
