/*
 * Handles ack messages from an smdc for a published edge program. execute parses the JSON into a
 * Message and, inside a fresh Meta bound to the current context, edgeProgramUpdateAck writes the
 * ack time, the raw message and the resulting status onto the publish log record whose id is the
 * message's requestId.
 */
package com.lanrilor.iiot.apps.edgeproject.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 边缘编程下发响应ack
 */
@SDK.Model(name = "iiot_edge_program_ack_processor", displayName = "边缘编程下发应答",
        type = SDK.Model.ModelType.Data)
public class EdgeProgramAckProcessor extends Model {

    private final static Logger logger = LoggerFactory.getLogger(EdgeProgramAckProcessor.class);

    /**
     * 接收消息处理
     * @param rs
     * @param msg
     */
    public void execute(RecordSet rs, String msg) {
        logger.info("工程协同-边缘编程接收到消息：" + msg);

        Message message = JSON.parseObject(msg, Message.class);

        // A separate Meta is created per message, and both it and the context binding are released
        // in finally, so neither outlasts this call.
        Meta meta = rs.getMeta().createNewMeta();

        try {
            BaseContextHandler.setMeta(meta);
            edgeProgramUpdateAck(meta, message, msg);
            // flush runs only when the update finished without an exception.
            meta.flush();
        } catch (Exception ex) {
            logger.error("边缘编程-->ACK响应{}异常,错误信息", ex);
        } finally {
            if (meta != null) {
                meta.close();
            }

            BaseContextHandler.remove();
        }
    }

    /**
     *  更新iiot_edge_program_publish_log
     * @param meta
     * @param message
     * @param msgStr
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
        // MapUtils.getString uses toString, so a numeric 200 matches as well as the string "200".
        // A missing or different code marks the log as error and copies params.msg into remark.
        if ("200".equals(code)) {
            // 成功
            updateValues.put("status", "success");
        } else {
            // 失败
            updateValues.put("status", "error");
            updateValues.put("remark", MapUtils.getString(params, "msg"));
        }

        // requestId is used as the id of the publish log record being acknowledged.
        meta.get("iiot_edge_program_publish_log").browse(logId).update(updateValues);
    }
}
