/*
 * Takes a pipe-delimited dispatch message, publishes its payload to every session that net_manager
 * finds for the entity, and records the outcome as a row in iiot_edgesync_log. The lookup, the
 * publishing and the log write all go through the meta of the incoming record set. That meta is
 * committed and then closed through the business data access, so the log row is persisted only at
 * the very end of send.
 */
package com.lanrilor.iiot.apps.edgeproject.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @business: 边缘工程调度指令下发
 */
@SDK.Model(name = "iiot_edge_project_send_schedule",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "边缘工程下发调度模型")
public class EdgeProjectSendSchedule extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeProjectSendSchedule.class);

    public void send(RecordSet rs, String message) {
        // Splits on a literal '|' (escaped because split takes a regex) into entity id, request
        // IP, topic, payload and operation, in that order; e.g. "e1|ip|t|hello|deploy" gives
        // entityId "e1", topic "t" and msg "hello".
        String[] arrays = message.split("\\|");
        String entityId = arrays[0];
        String requestIp = arrays[1];
        String topic = arrays[2];
        String msg = arrays[3];
        String operation = arrays[4];
        // A blank entity id or payload returns silently, before any session lookup, and writes no
        // log row.
        if (StringUtils.isBlank(entityId) || StringUtils.isBlank(msg)) {
            return;
        }
        // Finds the netty_channel sessions under iiot_access for this entity; if none are found
        // the method also returns without logging.
        RecordSet session = (RecordSet) rs.getMeta()
                .get("net_manager")
                .call("findSessions", "netty_channel", "iiot_access", "1", entityId);
        if (session == null || !session.any()) {
            return;
        }
        Boolean isSuccess = true;
        String sendMsg = String.format("工程下发：topic:【%s】,消息内容：【%s】", topic, msg);
        logger.info("边缘工程下发调度-->" + sendMsg);
        try {
            // Every session gets the payload as UTF-8 bytes on the topic; the first exception
            // leaves the loop, so later sessions are skipped.
            for (RecordSet sessionItem : session) {
                sessionItem.call("publish", msg.getBytes(StandardCharsets.UTF_8), topic, 0, false);
            }
        } catch (Exception ex) {
            // A failed publish still writes a log row, marked 失败, with the exception text added to
            // the remark.
            isSuccess = false;
            sendMsg = sendMsg + ex.toString();
            logger.error("边缘工程下发调度-->" + sendMsg, ex);
        }
        // Copied into final locals so the anonymous map initializer below can capture them.
        String finalSendMsg = sendMsg;
        Boolean finalIsSuccess = isSuccess;
        rs.getMeta()
                .get("iiot_edgesync_log")
                .create(new HashMap<String, Object>() {
                    {
                        put("belong_smdc", entityId);
                        put("operation_time", new Date());
                        put("operation", operation);
                        put("result", finalIsSuccess ? "成功" : "失败");
                        put("remark", finalSendMsg);
                        put("ip", requestIp);
                    }
                });

        // The log row created above is persisted by this commit, which must come before the close.
        rs.getMeta().commit();
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

}
