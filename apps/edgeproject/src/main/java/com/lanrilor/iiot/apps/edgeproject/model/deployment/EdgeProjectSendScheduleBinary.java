/*
 * Decodes one framed binary message, publishes its payload to every network session found for an
 * edge entity, and records the attempt in the edge sync log. The frame is one unsigned length
 * byte, then that many UTF-8 bytes of a pipe-separated business string (entity id, request ip,
 * topic, operation), then the raw payload. Sessions come from the net_manager model. A publish
 * failure is caught and only turns the logged result into failure. Once the try block is entered,
 * the finally block closes the business data access for the record set's meta on every path,
 * including the early returns.
 */
package com.lanrilor.iiot.apps.edgeproject.model.deployment;

import com.lanrilor.iiot.apps.edgeproject.utils.BinaryUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Classname EdgeProjectSendScheduleBinary.java
 * @Description 边缘工程下发调度
 */
@SDK.Model(name = "iiot_edge_project_send_schedule_binary", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "边缘工程下发调度模型")
public class EdgeProjectSendScheduleBinary extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeProjectSendScheduleBinary.class);

    public void send(RecordSet rs, byte[] buffer) {
        //数据格式  业务串长度1位 + 业务串(entityId|ip|topic|operation) + 二进制发送内容
        int bufferLength = buffer.length;
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);
        //读取业务标识
        int businessStringLength = buf.readUnsignedByte();
        String bussnessString = buf.readCharSequence(businessStringLength, StandardCharsets.UTF_8).toString();

        // Everything after the business string is the payload; it is copied out of the buffer into
        // a plain byte array for publishing and logging.
        ByteBuf sendMsg = buf.readBytes(buf.readableBytes());
        byte[] payload = new byte[sendMsg.readableBytes()];
        sendMsg.readBytes(payload);

        // The pipe is escaped because split takes a regular expression; a string like
        // "e1|ip|topic|op" yields the four fields read below in that order.
        String[] arrays = bussnessString.split("\\|");
        String entityId = arrays[0];
        String requestIp = arrays[1];
        String topic = arrays[2];
        String operation = arrays[3];

        try {
            if (StringUtils.isBlank(entityId)) {
                return;
            }

            // Returns silently when the entity has no open session, so nothing is logged or
            // committed in that case.
            RecordSet session = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", entityId);
            if (session == null || !session.any()) {
                return;
            }

            //发送消息
            boolean isSuccess = true;
            try {
                //发送数据
                for (RecordSet sessionItem : session) {
                    // The same payload and topic go to each session; an exception from any session
                    // stops the loop, so later sessions are skipped and the attempt is logged as
                    // failed.
                    sessionItem.call("publish", payload, topic, 0, false);
                }
            } catch (Exception ex) {
                isSuccess = false;
                logger.error("边缘工程下发调度-->" + sendMsg, ex);
            }

            String remark = String.format("%s 二进制内容:%s", operation, BinaryUtils.byteArrayToString(payload));
            // The anonymous map below needs an effectively final variable, and isSuccess is
            // reassigned in the catch, hence this copy.
            Boolean finalIsSuccess = isSuccess;
            //记录日志
            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
                //边缘网关id
                put("belong_smdc", entityId);
                put("operation_time", new Date());
                put("operation", operation);
                put("result", finalIsSuccess ? "成功" : "失败");
                put("remark", remark);
                put("ip", requestIp);
            }});
            // The commit is needed for the log row to persist before the finally block closes the
            // data access.
            rs.getMeta().commit();
        } finally {
            //关闭连接
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }
}
