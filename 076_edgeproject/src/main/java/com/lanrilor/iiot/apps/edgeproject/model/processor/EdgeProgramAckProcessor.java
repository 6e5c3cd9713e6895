/*
 * Records an edge gateway's answer to a program publish request. execute parses the JSON message,
 * opens a fresh Meta bound to the current context, and runs edgeProgramUpdateAck. That method
 * stamps the matching publish log entry with the ack time, the raw message and a status. When the
 * answer is a successful EdgeProgramUpdateAck, it also marks the program that the log entry points
 * to as published.
 */
package com.lanrilor.iiot.apps.edgeproject.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_program_ack_processor", displayName = "边缘编程下发应答", type = SDK.Model.ModelType.Data)
public class EdgeProgramAckProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EdgeProgramAckProcessor.class);

    /**
     * Changes are flushed only when edgeProgramUpdateAck returns normally. Any exception is logged
     * and swallowed, so the caller never sees a failure. The finally block always closes the Meta
     * and clears the context so the next message starts clean.
     */
    public void execute(RecordSet rs, String msg) {
        logger.info("工程协同-边缘编程接收到消息：" + msg);
        Message message = JSON.parseObject(msg, Message.class);
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            edgeProgramUpdateAck(meta, message, msg);
            meta.flush();
        } catch (Exception ex) {
            logger.error("边缘编程-->ACK响应{}异常,错误信息", ex);
            return;
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * The publish log row is addressed by the message's requestId, so the request id sent out at
     * publish time must be the log record id.
     */
    private void edgeProgramUpdateAck(Meta meta, Message message, String msgStr) {
        String smdcId = message.reporter;
        String logId = message.requestId;
        Map<String, Object> updateValues = new HashMap<>();
        Data data = message.data;
        Map<String, Object> params = data.params;
        updateValues.put("ack_time", new Date());
        updateValues.put("ack_content", msgStr);
        String code = MapUtils.getString(params, "code");
        // Only the exact string "200" counts as success; a missing code or any other value, e.g.
        // "500", yields status "error" with params.msg as remark.
        if ("200".equals(code)) {
            updateValues.put("status", "success");
        } else {
            updateValues.put("status", "error");
            updateValues.put("remark", MapUtils.getString(params, "msg"));
        }
        //更新下发记录信息
        meta.get("iiot_edge_program_publish_log").browse(logId).update(updateValues);
        // Both conditions are needed: other message types still update the log row above but never
        // change the program's publish status.
        if ("EdgeProgramUpdateAck".equals(message.type) && "200".equals(code)) {
            //更新程序状态为  已发布
            List<Map<String, Object>> publishLog = meta.get("iiot_edge_program_publish_log").search(Filter.equal("id", logId), Arrays.asList("*"), 1, 0, null);
            // program_id is read back from the stored log row because the ack message itself
            // carries no program id.
            if (publishLog != null && publishLog.size() > 0) {
                String programId = MapUtils.getString(publishLog.get(0), "program_id");

                Map<String, Object> updateProgramValues = new HashMap<>();
                updateProgramValues.put("PublishStatus", "published");
                //更新边缘程序的发布状态
                meta.get("iiot_edge_program").browse(programId).update(updateProgramValues);
            }
        }
    }

}
