/*
 * Handles alarm subscription requests that arrive as JSON on a session and stores one subscription
 * record per session and entity in the "iiot_alarm_subscribe" model. execute parses the message,
 * clears earlier records of the same group, checks each requested model's mode and hands its id to
 * addAlarmSubscribeForEntity. It then writes a success or fail reply back through the
 * "netty_channel" record for the same session.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_alarm_subscribe_processor", displayName = "订阅请求处理", type = SDK.Model.ModelType.Data)
public class AlarmSubscribeProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmSubscribeProcessor.class);

    /**
     * Returns false when nothing is processed and true once a reply has been queued, so the return
     * value does not show whether the reply says success or fail.
     */
    public Object execute(RecordSet rs, String msg, String sessionId) {

        Message message = JSON.parseObject(msg, Message.class);

        // A missing data block or an empty model list ends processing before any record is touched
        // or any reply is sent.
        if (message.data == null || CollectionUtils.isEmpty(message.data.models)) {
            logger.debug("OPCUA报警订阅服务-->接收到的订阅请求数据【{}】为空，处理结束", msg);
            return false;
        }

        // Messages whose data type is "Response" are dropped the same way, without a reply.
        if ("Response".equals(message.data.dataType)) {
            return false;
        }

        String successResult = "success";

        String group = message.group;
        if (StringUtils.isNotBlank(group)) {
            // The filter matches only the group, so records from every session in that group are
            // deleted before the new ones are added.
            RecordSet groupRs = rs.getMeta().get("iiot_alarm_subscribe").find(Filter.equal("group", group), null, null, "");
            if (groupRs != null && groupRs.any()) {
                groupRs.delete();
            }
        }

        for (Entity model : message.data.models) {
            String id = model.id;
            String mode = model.mode;

            // An unsupported mode marks the whole reply as "fail" but the loop goes on. For
            // example, modes "entity" and "x" store one record and the reply is "fail".
            if (!"entity".equals(mode) && !"all".equals(mode)) {
                logger.error("不支持的模式");
                successResult = "fail";
                continue;
            }

            // The stored entity id comes from model.id, not the mode, so only an id of "all" takes
            // the catch-all path below.
            addAlarmSubscribeForEntity(rs, sessionId, model.id, group);
        }

        Message result = MessageHelper.getAlarmSubResponse(successResult);
        String responseStr = JSONHelper.toJSONString(result, true);
        // The reply is queued asynchronously as UTF-8 bytes, so a failed write does not change the
        // returned true.
        rs.getMeta().get("netty_channel").browse(sessionId).callAsync("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【报警订阅服务-->发送消息】【{}】{}", sessionId, responseStr);
        return true;
    }

    /**
     * Synchronized on this instance, so the find-then-create steps do not interleave for calls on
     * the same processor.
     */
    private synchronized Boolean addAlarmSubscribeForEntity(RecordSet rs, String session_id, String entityId, String group) {

        RecordSet subscribe_model = rs.getMeta().get("iiot_alarm_subscribe");
        Filter filterAll = Filter.equal("session_id", session_id).and(Filter.equal(AlarmConstant.ENTITY_ID, "all"));
        RecordSet subAllRs = subscribe_model.find(filterAll, null, null, "");
        // An existing "all" record already covers every entity for this session, so nothing more
        // is stored.
        if (subAllRs != null && subAllRs.any()) {
            return true;
        }

        if ("all".equals(entityId)) {
            Filter filterOld = Filter.equal("session_id", session_id);
            RecordSet subOldRs = subscribe_model.find(filterOld, null, null, "");
            if (subOldRs != null && subOldRs.any()) {
                // Switching to "all" removes every record for the session first, leaving a single
                // catch-all record.
                subOldRs.delete();
            }
            Map<String, Object> temp = new HashMap<String, Object>() {
                {
                    put("session_id", session_id);
                    put(AlarmConstant.ENTITY_ID, entityId);
                    put("group", group);
                }
            };
            subscribe_model.create(temp);
        } else {
            Filter filter = Filter.equal("session_id", session_id).and(Filter.equal(AlarmConstant.ENTITY_ID, entityId));
            RecordSet subRs = subscribe_model.find(filter, null, null, "");
            // A record is created only when none exists for this session and entity, so repeated
            // requests do not add duplicates.
            if (null == subRs || !subRs.any()) {
                Map<String, Object> temp = new HashMap<String, Object>() {
                    {
                        put("session_id", session_id);
                        put(AlarmConstant.ENTITY_ID, entityId);
                        put("group", group);
                    }
                };
                subscribe_model.create(temp);
            }
        }
        return true;
    }

}
