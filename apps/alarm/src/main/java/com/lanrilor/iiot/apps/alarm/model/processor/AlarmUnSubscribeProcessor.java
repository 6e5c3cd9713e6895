/*
 * Handles alarm unsubscribe requests arriving as JSON for a session and sends a success or fail
 * reply back over that session's channel. Each model entry with mode "entity" or "all" is passed
 * by its id to unSubscribeForEntity, which edits the session's rows in the iiot_alarm_subscribe
 * model. An id of "all" removes every row for the session. A single id either deletes its own row
 * or, if the session holds an "all" row, expands that row into one row per remaining entity.
 */
package com.lanrilor.iiot.apps.alarm.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.JSONHelper;
import com.lanrilor.iiot.apps.alarm.common.message.Entity;
import com.lanrilor.iiot.apps.alarm.common.message.Message;
import com.lanrilor.iiot.apps.alarm.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_alarm_unsubscribe_processor", displayName = "取消订阅请求处理", type = SDK.Model.ModelType.Data)
public class AlarmUnSubscribeProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmUnSubscribeProcessor.class);

    public Object execute(RecordSet rs, String msg, String sessionId) {

        Message message = JSON.parseObject(msg, Message.class);
        if (message.data == null || CollectionUtils.isEmpty(message.data.models)) {
            logger.debug("OPCUA报警服务-->接收到的取消订阅请求数据【{}】为空，处理结束", msg);
            // Requests with no models get no reply; false is returned instead.
            return false;
        }

        // Messages typed "Response" are ignored without a reply.
        if ("Response".equals(message.data.dataType)) {
            return false;
        }

        // One unsupported mode makes the whole reply "fail", yet the other models are still
        // processed.
        String isSuccess = "success";

        for (Entity model : message.data.models) {

            String mode = model.mode;
            if (!"entity".equals(mode) && !"all".equals(model.mode)) {
                logger.error("不支持的模式");
                isSuccess = "fail";
                continue;
            }

            unSubscribeForEntity(rs, sessionId, model.id);
        }

        Message result = MessageHelper.getUnSubResponse(isSuccess);
        String responseStr = JSONHelper.toJSONString(result, true);
        // The reply is sent as UTF-8 bytes by browsing the netty_channel model with the session id
        // and calling its write method.
        rs.getMeta().get("netty_channel").browse(sessionId).call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【OPCUA报警服务-->发送消息】【{}】{}", sessionId, responseStr);
        return true;

    }

    /**
     * The deletes and inserts here are scoped to session_id, so other sessions' subscriptions are
     * left alone.
     */
    private void unSubscribeForEntity(RecordSet rs, String session_id, String entityId) {

        RecordSet subscribe_model = rs.getMeta().get("iiot_alarm_subscribe");
        if ("all".equals(entityId)) {
            Filter filter = Filter.equal("session_id", session_id);
            RecordSet subRs = subscribe_model.find(filter, null, null, null);
            if (subRs != null && subRs.any()) {
                subRs.delete();
            }
        } else {
            Filter filter = Filter.equal("session_id", session_id).and(Filter.equal("entity_id", "all"));
            RecordSet subAllRs = subscribe_model.find(filter, null, null, null);

            if (subAllRs != null && subAllRs.any()) {
                // Replace the "all" subscription with one per entity in its group, except the one being unsubscribed
                String group = subAllRs.getStr("group");
                // The "all" row is deleted before the entity list is read, so an empty list at the
                // next step leaves the session with no rows.
                subAllRs.delete();

                // Each result item is read as a map, and only its id key is used below.
                List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin",
                        null,
                        Arrays.asList("id"),
                        1000000,
                        0,
                        null);
                if (entityList == null || entityList.size() == 0) {
                    return;
                }

                List<Map<String, Object>> subList = new ArrayList<>();
                for (Map<String, Object> entityItem : entityList) {
                    // With entities A, B and C and an unsubscribe of B, this loop builds rows for
                    // A and C that carry the old group.
                    String entityIdByItem = entityItem.get("id").toString();
                    if (entityId.equals(entityIdByItem)) {
                        continue;
                    }
                    Map<String, Object> subItem = new HashMap<String, Object>() {
                        {
                            put("session_id", session_id);
                            put(AlarmConstant.ENTITY_ID, entityIdByItem);
                            put("group", group);
                        }
                    };

                    subList.add(subItem);
                }

                // No insert is made when the unsubscribed entity was the only one listed.
                if (subList.size() > 0) {
                    subscribe_model.create(subList);
                }
            } else {
                // Without an "all" row, only the row for this entity is deleted, and nothing
                // happens if there is none.
                Filter filterEntityId = Filter.equal("session_id", session_id).and(Filter.equal(AlarmConstant.ENTITY_ID, entityId));
                RecordSet subRs = subscribe_model.find(filterEntityId, null, null, null);
                if (subRs != null && subRs.any()) {
                    subRs.delete();
                }
            }
        }
    }
}
