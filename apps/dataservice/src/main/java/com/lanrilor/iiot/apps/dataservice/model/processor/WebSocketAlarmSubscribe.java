/*
 * Builds an alarm-subscription message for a websocket client and writes it to each session the
 * network manager reports for that client. The scheduler calls subscribe1 with an argument map,
 * which it unpacks into subscribe. That method turns the entity IDs into Entity entries that share
 * one group and mode, and the private overload finds the client's sessions, retrying, then queues
 * one channel write per session through the task scheduler. The static map holds, per client ID,
 * the groups and entities whose alarm subscriptions WebsocketProcessor replays after a client
 * connects.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_websocket_alarm_subscribe", displayName = "websocket报警数据处理", type = SDK.Model.ModelType.Data)
public class WebSocketAlarmSubscribe extends Model {

    /**
     * Keyed by client ID, then group ID, then entity ID. Only the entity keys matter for alarms:
     * the processor passes each group's key set to subscribe1 and never reads the property sets.
     */
    public static final Map<String, Map<String, Map<String, Set<String>>>> clientId2ConfigEntityIds = new HashMap<>();

    private final static Logger logger = LoggerFactory.getLogger(WebSocketAlarmSubscribe.class);

    /**
     * Task-scheduler entry point. It returns quietly on a null or empty map, and copies the entity
     * ID set into a list because subscribe takes a List.
     */
    public void subscribe1(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        String wsClientId = (String) args.get("wsClientId");
        String group = (String) args.get("group");
        Set<String> entityIds = (Set<String>) args.get("entityIds");
        subscribe(rs, wsClientId, group, new ArrayList(entityIds));
    }

    public void subscribe(RecordSet rs, String wsClientId, String group, List<String> entityIds) {

        // A single entry of exactly "all" switches to mode "all". For example, ["all"] gives one
        // entity with id "all" and mode "all", while ["all", "e1"] keeps mode "entity" for both
        // entries.
        String mode = "entity";
        if (entityIds.size() == 1 && "all".equals(entityIds.get(0))) {
            mode = "all";
        }

        Message msg = new Message();
        msg.ts = System.currentTimeMillis();
        msg.reporter = DataServiceConstant.CURRENT_APP_NAME;
        msg.type = "AlarmSubscribe";
        msg.group = group;
        msg.data = new Data();
        msg.data.models = new ArrayList<>();
        for (String entityId : entityIds) {
            Entity entity = new Entity();
            entity.id = entityId;
            entity.business_id = group;
            entity.mode = mode;
            entity.subps = new HashMap<>();


            msg.data.models.add(entity);
        }

        subscribe(rs, wsClientId, msg);
    }

    private void subscribe(RecordSet rs, String wsClientId, Message msg) {
        try {
            RecordSet netManager = rs.getMeta().get("net_manager");

            RecordSet sessions = null;

            int time = 0;
            String appName = DataServiceConstant.CURRENT_APP_NAME;
            // Looks up the client's sessions at most 10 times, sleeping 1 s after each miss, so a
            // client that has not registered yet is waited for about 10 s at most; an interrupt
            // abandons the send.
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

            // Only a null result stops the send here; an empty session set left after the retries
            // passes through, and the loop below writes nothing.
            if (Objects.isNull(sessions)) {
                logger.warn("未找到ws连接" + wsClientId);
                return;
            }

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            final String message = JSON.toJSONString(msg);



            // Each session gets its own scheduled write of the same UTF-8 JSON bytes, addressed by
            // that session's IDs. Any exception is caught below and only logged, so the caller
            // sees no failure.
            for (RecordSet session : sessions) {
                task.call("realTimeTaskWithArgs",
                        "netty_channel",
                        "write",
                        new HashMap<String, Object>() {{
                            put("browseIds", session.getIds());
                        }},
                        message.getBytes(StandardCharsets.UTF_8));
                logger.info("【转发服务发送报警订阅消息】客户端session【" + session.getId() + "】【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
        } catch (Exception ex) {
            logger.error("WsClient发送订阅消息失败：", ex);
        }
    }
}
