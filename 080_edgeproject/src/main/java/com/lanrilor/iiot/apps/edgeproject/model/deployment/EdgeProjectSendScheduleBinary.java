/*
 * Parses a binary deployment packet and pushes its payload to the edge device's sessions. The
 * first byte gives the byte length of a UTF-8 header whose pipe-separated fields are entity id,
 * request IP, topic and operation; every remaining byte is the payload. Sessions for the entity
 * are looked up through net_manager's findSessions, and the payload is published to each on the
 * topic. A success or failure row is then written to iiot_edgesync_log, and the meta is committed
 * and closed.
 */
package com.lanrilor.iiot.apps.edgeproject.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 边缘工程下发调度模型,二进制
 * **/
@SDK.Model(name = "iiot_edge_project_send_schedule_binary", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "边缘工程下发调度模型")
public class EdgeProjectSendScheduleBinary extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EdgeProjectSendScheduleBinary.class);

    public void send(RecordSet rs, byte[] buffer) {

        int bufferLength = buffer.length;
        // Wrapping shares the caller's array rather than copying it.
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);

        // 业务报文消息 首字节为长度
        byte businessStringLength = buf.readByte();
        // The length prefix counts bytes, not characters.
        String bussnessString = buf.readCharSequence(businessStringLength, StandardCharsets.UTF_8).toString();
        // 剩余全部推送到设备
        ByteBuf sendMsg = buf.readBytes(buf.readableBytes());
        byte[] payload = new byte[sendMsg.readableBytes()];
        sendMsg.readBytes(payload);

        String[] arrays = bussnessString.split("\\|");
        final String entityId = arrays[0];
        String requestIp = arrays[1];
        String topic = arrays[2];
        String operation = arrays[3];
        // A blank entity id returns before any publish or log entry.
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        RecordSet session = (RecordSet) rs.getMeta()
                .get("net_manager", new String[]{})
                .call("findSessions", new Object[]{
                        "netty_channel",
                        "iiot_access",
                        "1",
                        entityId
                });
        // With no open session the method returns without writing a log row.
        if (session == null || !session.any()) {
            return;
        }
        boolean isSuccess = true;
        try {
            for (RecordSet sessionItem : session) {
                sessionItem.call("publish", new Object[]{payload, topic, 0, false});

                List<Integer> result = new ArrayList<>();
                for (byte b : payload) {
                    result.add(Integer.parseInt(String.valueOf(b)));
                }
                System.out.println("工程下发全部内容：" + result);
            }
        } catch (Exception ex) {
            // The first failing publish skips any remaining sessions, but the log row is still
            // written as failed.
            isSuccess = false;
            logger.error("边缘工程下发调度-->" + sendMsg, ex);
        }
        // Copied into an effectively final local so the anonymous map initializer can read it.
        Boolean finalIsSuccess = isSuccess;
        rs.getMeta().get("iiot_edgesync_log", new String[]{}).create(new HashMap<String, Object>() {{
            put("belong_smdc", entityId);
            put("operation_time", new Date());
            put("operation", operation);
            put("result", finalIsSuccess ? "成功" : "失败");
            put("remark", "");
            put("ip", requestIp);
        }});
        // Commits the log row before the data access is closed.
        rs.getMeta().commit();
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
