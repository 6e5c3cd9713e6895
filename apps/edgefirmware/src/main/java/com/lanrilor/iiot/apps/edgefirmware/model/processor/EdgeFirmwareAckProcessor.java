/*
 * Handles replies from edge devices about firmware upgrades. The execute method parses a JSON
 * message and drops it unless its type is "edgefirmwareack". It then finds the job detail whose id
 * equals the message's requestId and moves that detail to a status chosen by the reply code,
 * sometimes also advancing the parent job or marking its firmware as checked. For codes 200, 201
 * and 400 it asks the job model to re-check completion. The executeBuffer method instead reads a
 * little-endian binary reply and stores it as a sync log row. Once their lookups start, both
 * methods close the business data access for the meta in a finally block.
 */
package com.lanrilor.iiot.apps.edgefirmware.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgefirmware.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_edgefirmwareack_processor",
        displayName = "数据上报处理",
        type = SDK.Model.ModelType.Data
)
public class EdgeFirmwareAckProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeFirmwareAckProcessor.class);

    /**
     * The type and requestId checks run before the try block, so those early returns leave the
     * data access open.
     */
    public void execute(RecordSet rs, String msg) {

        logger.info("固件升级-->固件升级APP接收到消息：" + msg);

        Message message = JSON.parseObject(msg, Message.class);
        // equalsIgnoreCase also accepts forms such as "EdgeFirmwareAck". Messages of other types
        // come in through this same entry point and are dropped without a log line.
        if (!"edgefirmwareack".equalsIgnoreCase(message.type)) return;

        if (StringUtils.isBlank(message.requestId)) {
            logger.warn("固件升级-->应答消息异常，message.requestId不能为空");
            return;
        }

        try {
        // The requestId is a job detail id. FirmwareScheduler sets it as Message.requestId when it
        // pushes a JSON upgrade message, so a limit of 1 is enough here.
        RecordSet job_detail = rs.getMeta().get("iiot_edge_firmware_job_detail").find(Filter.equal("id", message.requestId), 1, 0, "");

        if (!Objects.isNull(job_detail) && job_detail.any()) {

            // This one code drives both the verification check below and the switch.
            String messageCode = (String) message.data.params.get("code");
            RecordSet job = (RecordSet) job_detail.get("job_id");
            String type = job.getStr("type");

            // 固件升级任务校验成功
            if (type.equals("verification") && "201".equals(messageCode)) {
                // For a verification job, a 201 marks the firmware as having passed its check. The
                // switch then also marks the detail as success.
                RecordSet firmware = (RecordSet) job.get("firmware_id");
                firmware.update(new HashMap<String, Object>() {{
                    put("is_checking_pass", true);
                }});
            }

            switch (messageCode) {
                case "100":  // 开始执行升级
                    Integer upgrade_timeout = job.getInt("upgrade_timeout");
                    // The deadline is now plus upgrade_timeout minutes, so at 10:00:00 with a
                    // value of 30 it stores "... 10:30:00". It is written as text in the same
                    // pattern that handle_timeout compares against once the detail reaches
                    // "upgrading".
                    LocalDateTime plusTime = LocalDateTime.now().plusMinutes(upgrade_timeout);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

                    job_detail.update(new HashMap<String, Object>() {{
                        put("status", "pushed");
                        put("timeout", plusTime.format(formatter));
                        put("detail",msg);
                    }});

                    // 任务状态小于 3 时推进到 3
                    String status = job.getStr("status"); // 任务状态
                    if (StringUtils.isNotBlank(status)) {
                        Integer statusNum = Integer.parseInt(status);
                        if (statusNum < 3) {
                            job.update(new HashMap<String, Object>() {{
                                put("status", "3");
                            }});
                        }
                    }
                    break;

                case "200": // 升级成功-待重启
                    job_detail.update(new HashMap<String, Object>() {{
                        put("status", "upgrading");
                        put("detail",msg);
                    }});
                    // After the detail is updated, the job model gets the job id and this detail
                    // id so it can decide whether every entity is done. Codes 201 and 400 make the
                    // same call.
                    rs.getMeta().get("iiot_edge_firmware_job")
                            .call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                    break;

                case "201": // 升级成功-操作成功
                    job_detail.update(new HashMap<String, Object>() {{
                        put("status", "success");
                        put("detail",msg);
                    }});
                    rs.getMeta().get("iiot_edge_firmware_job")
                            .call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                    break;

                case "400": // 升级失败
                    job_detail.update(new HashMap<String, Object>() {{
                        put("status", "failed");
                        put("detail",msg);
                    }});
                    rs.getMeta().get("iiot_edge_firmware_job")
                            .call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                    break;
                default:
                    // An unknown code throws; the data access is closed in the finally block below.
                    throw new AppException(String.format("固件升级-->未识别的应答状态码：%s", messageCode));
            }
        } else {
            // An unknown requestId is only logged; the finally block still closes the data access.
            logger.error(String.format("固件升级-->未找到id为%s的固件升级实体任务明细", message.requestId));
        }
        } finally {
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }

    }

    public void executeBuffer(RecordSet rs, String sessionId, String topic, String clientId, byte[] buffer) {
        try {
        // The clientId must be the id of an existing thing entity; otherwise the reply is only
        // logged as a warning.
        RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", clientId), 1, 0, "");
        if(!Objects.isNull(smdc_entity) && smdc_entity.any()){
            // The session found for this client supplies the remote_ip stored with the log row.
            RecordSet session = (RecordSet)rs.getMeta().get("net_manager").call("findSessions","netty_channel",null,"1",clientId);
            String remote_ip = session.getStr("remote_ip");
            int bufferLength = buffer.length;
            // The reads below advance the reader index through this layout: 2 skipped bytes, a
            // 4-byte length, 3 skipped bytes, an 8-byte timestamp, a 2-byte year, a result byte,
            // one more byte, a 2-byte description length, then the description. That is 23 bytes
            // before the text.
            ByteBuf buf = Unpooled.wrappedBuffer(buffer);

            buf.skipBytes(2);
            int messageLength = buf.readIntLE(); // 消息长度 4 字节
            // The declared length must equal the whole array, header included, so a 40-byte frame
            // must declare 40.
            if (messageLength != bufferLength) {
                throw new AppException("工程协同-->消息长度解析异常");
            }

            buf.skipBytes(3);
            buf.readLongLE(); // 消息时间戳 8 字节
            buf.readShortLE(); // 当前年 2 字节

            byte ackResult = buf.readByte(); // 应答结果 1 字节 1成功0失败
            buf.readByte();  // 应答消息长度 1 字节

            int ackMsgLength = (int)buf.readShortLE(); // 应答描述信息长度 2 字节
            // The description is decoded as UTF-8 using the byte count read just before it; a
            // count of 0 gives an empty remark.
            String ackMsg = buf.readCharSequence(ackMsgLength, StandardCharsets.UTF_8).toString(); // 应答描述信息

            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String,Object>(){
                {
                    put("belong_smdc",clientId);
                    put("operation_time",new Date());
                    put("operation","下发应答");
                    // Only a result byte of exactly 1 is logged as success; 0 or any other value
                    // is logged as failure.
                    put("result",1 ==  ackResult?"成功":"失败");
                    put("remark",ackMsg);
                    put("ip",remote_ip);
                }
            });

        }else{
            logger.warn("应答消息异常，未找到Id为【{}】的实体信息",clientId);
        }
        } finally {
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }
}
