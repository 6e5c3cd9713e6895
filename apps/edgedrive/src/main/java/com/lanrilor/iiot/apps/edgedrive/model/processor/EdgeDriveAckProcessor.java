/*
 * Handles drive-upgrade acknowledgements from edge entities, either as JSON text (execute) or as a
 * little-endian binary frame (executeBuffer), and both feed the same job state updates. Each path
 * resolves a drive id and a job-detail id, loads that job-detail record and its parent job, then
 * sets the detail status from the reported code: pushed, upgrading, success or failed. On success
 * it also records the drive's running DLL version in the upgrade history for that entity. After
 * every status change except pushed, it asks the job model to run checkAllEntitiesUpgraded. Both
 * paths release the business data-access connection for rs.getMeta() in a finally block.
 */
package com.lanrilor.iiot.apps.edgedrive.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgedrive.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 驱动升级响应（数据上报） 处理类
 **/
@Model(name = "iiot_edgedriveack_processor", displayName = "数据上报处理",
        type = Model.ModelType.Data)
public class EdgeDriveAckProcessor extends BaseModel {

    /**
     * Shared by both entry points; a logger is the only state the class keeps, so calls do not
     * affect each other through fields.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(EdgeDriveAckProcessor.class);

    /**
     * 文本数据解析处理
     *
     * @param rs
     * @param msg
     */
    public void execute(RecordSet rs, String msg) {
        logger.info("驱动升级-->驱动升级APP接收到消息：" + msg);
        // The Message fields read below are type, requestId, reporter and data.params.
        Message message = JSON.parseObject(msg, Message.class);

        // The type is compared case-insensitively, so "DriveUpgradeAck" is accepted; any other
        // type is logged and dropped without touching the database.
        if (!"driveupgradeack".equalsIgnoreCase(message.type)) {
            logger.error("message.type不正确，请检查ACK消息");
            return;
        }
        if (StringUtils.isBlank(message.requestId)) {
            logger.warn("驱动升级-->应答消息异常，message.requestId不能为空");
            return;
        }

        String requestId = message.requestId;

        if (StringUtils.isBlank(requestId)) {
            logger.error("驱动升级ACK应答requestId为空");
            return;
        }

        // A requestId needs at least two dashes, with the first one not at index 0; the middle
        // part becomes the drive id and the tail becomes the detail id.
        int firstDash = requestId.indexOf('-');
        int lastDash = requestId.lastIndexOf('-');
        if (!(firstDash > 0 && lastDash > firstDash)) {
            logger.error("驱动升级ACK应答requestId格式错误：" + requestId);
            return;
        }
        // Example: "job-d7-42" gives driveId "d7" and detailId "42". With "a-b-c-d", driveId is
        // "b-c" and detailId is "d", because only the first and last dash are used.
        String driveId = requestId.substring(firstDash + 1,
                lastDash);
        String detailId = requestId.substring(lastDash + 1);

        // The finally below closes the connection only for exits from this try; the returns above
        // happen before any record is loaded.
        try {
        // The lookup is limited to one record, matched by primary id.
        RecordSet job_detail = rs.getMeta().get("iiot_edge_drive_job_detail")
                .find(Filter.equal("id", detailId), 1, 0, "");

        if (Objects.isNull(job_detail) || !job_detail.any()) {
            logger.error(String.format("驱动升级-->未找到id为%s的驱动升级实体任务明细", detailId));
            return;
        }
        // The code comes from data.params and is switched on as a String. A missing code therefore
        // throws inside the try, and the connection is still closed.
        String messageCode = (String) message.data.params.get("code");
        // job_id is a relation field, so get returns the parent job RecordSet. That record
        // supplies upgrade_timeout and status and is passed to checkAllEntitiesUpgraded.
        RecordSet job = (RecordSet) job_detail.get("job_id");
        switch (messageCode) {
            case "100":
                // Code 100 means the package was pushed. The deadline is now plus upgrade_timeout
                // minutes, e.g. 30 at 10:00:00 stores "... 10:30:00" in the local-time "yyyy-MM-dd
                // HH:mm:ss" form.
                Integer upgrade_timeout = job.getInt("upgrade_timeout");
                LocalDateTime plusTime = LocalDateTime.now().plusMinutes(upgrade_timeout);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                job_detail.update(new HashMap<String, Object>() {
                    {
                        put("status", "pushed");
                        put("timeout", plusTime.format(formatter));
                        put("detail", msg);
                    }
                });
                // The job status is a numeric string that is only raised, never lowered: "1" or
                // "2" become "3", while "3" or higher stays as it is. A blank status is left
                // untouched.
                String status = job.getStr("status");
                if (StringUtils.isNotBlank(status)) {
                    Integer statusNum = Integer.parseInt(status);
                    if (statusNum < 3) {
                        job.update(new HashMap<String, Object>() {
                            {
                                put("status", "3");
                            }
                        });
                    }
                }
                break;
            case "200":
                job_detail.update(new HashMap<String, Object>() {
                    {
                        put("status", "upgrading");
                        put("detail", msg);
                    }
                });
                rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                break;
            case "201":
                job_detail.update(new HashMap<String, Object>() {
                    {
                        put("status", "success");
                        put("detail", msg);
                    }
                });
                // checkAllEntitiesUpgraded runs once right after the success status is written,
                // then again after the history write below.
                rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());

                // 通道升级成功后，驱动版本需要更新到升级历史中
                List<Map<String, Object>> driveMapList = rs.getMeta().get("iiot_edge_drive").search(Filter.equal("id", driveId), Collections.singletonList("running_dll_version"), 1, 0, "");
                // If the drive record is missing, break skips both the history write and the
                // second checkAllEntitiesUpgraded call.
                if (CollectionUtils.isEmpty(driveMapList)) {
                    logger.error("驱动升级ACK 201应答未找到驱动ID【{}】信息", driveId);
                    break;
                }
                String runDllVersion = (String) driveMapList.get(0).get("running_dll_version");
                // 升级历史表
                RecordSet jobHistoryRs = rs.getMeta().get("iiot_edge_drive_job_history");
                // History holds at most one row per (entity_id, drive_id) pair, where entity_id is
                // the message reporter. The first success creates the row and later successes only
                // overwrite its version.
                List<Map<String, Object>> historyMapList = jobHistoryRs.search(Filter.AND(Filter.equal("entity_id", message.reporter), Filter.equal("drive_id", driveId)), Collections.singletonList("id"), 1, 0, "");
                if (CollectionUtils.isEmpty(historyMapList)) {
                    jobHistoryRs.create(new HashMap<String, Object>() {{
                        put("entity_id", message.reporter);
                        put("version", runDllVersion);
                        put("drive_id", driveId);
                    }});
                } else {
                    jobHistoryRs.browse((String) historyMapList.get(0).get("id")).update(new HashMap<String, Object>() {{
                        put("version", runDllVersion);
                    }});
                }
                // 再次检查所有实体是否升级完成
                rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());

                break;
            case "400":
                job_detail.update(new HashMap<String, Object>() {
                    {
                        put("status", "failed");
                        put("detail", msg);
                    }
                });
                rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                break;

            default:
                // An unknown code throws AppException after the detail was loaded. No status is
                // changed, and the finally still releases the connection.
                throw new AppException(String.format("驱动升级-->未识别的应答状态码：%s", messageCode));
        }
        } finally {
        //回收当前连接
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }

    /**
     * 驱动升级二进制ACK应答处理
     *
     * @param rs        RecordSet对象
     * @param sessionId
     * @param topic
     * @param clientId
     * @param buffer
     */
    public void executeBuffer(RecordSet rs, String sessionId, String topic, String clientId, byte[] buffer) {
        // Frame layout, all little-endian: 2-byte start mark, 4-byte total length, 3 bytes of
        // version and type, 8-byte timestamp, 2-byte ackSeq, 1-byte result, 1 reserved byte,
        // 2-byte message length, then the UTF-8 message. The fixed header before the message is 23
        // bytes.
        int bufferLength = buffer.length;
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);
        buf.skipBytes(2);  // 跳过消息起始标识
        int messageLength = buf.readIntLE(); // 消息长度
        // The declared length must equal the whole array length including the header. For example,
        // a 40-byte array must carry 40 in bytes 2 to 5.
        if (messageLength != bufferLength) { // 判断消息长度
            throw new AppException("驱动升级-->消息长度解析异常");
        }
        buf.skipBytes(3); // 跳过版本号和消息类型
        buf.readLongLE(); // 跳过时间戳
        short ackSeq = buf.readShortLE(); // ackSeq
        byte ackResult = buf.readByte(); // 状态码
        buf.readByte(); // 跳过保留字段（1字节）
        short ackMsgLength = buf.readShortLE(); // ack消息长度
        // ackMsgLength counts bytes, not characters, and is read from the current reader index
        // just past the 23-byte header.
        String ackMsg = buf.readCharSequence(ackMsgLength, StandardCharsets.UTF_8).toString(); // ack消息

        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        // ackSeq is a signed short, so sequence numbers above 32767 appear as negative numbers in
        // the key.
        String redisKey = String.format("iiot:queue:data:binary_mapping:drive:%s", ackSeq);
        String redisValue = (String) redisUtils.call("getString", redisKey);
        // The mapped value must split into exactly three dash-separated parts. Unlike the text
        // path, a drive id containing a dash is rejected here.
        if (redisValue == null || redisValue.split("-").length != 3) {
            logger.error("驱动升级二进制ACK应答redisValue错误,key为" + redisKey);
            return;
        }
        String[] split = redisValue.split("-");
        // Example: the value "x-12-34" gives driveId "12" and detailId "34"; the first part is
        // ignored.
        String driveId = split[1];
        String detailId = split[2];
        try {
        RecordSet job_detail = rs.getMeta().get("iiot_edge_drive_job_detail")
                .find(Filter.equal("id", detailId), 1, 0, "");

        if (Objects.isNull(job_detail) || !job_detail.any()) {
            logger.error(String.format("驱动升级-->未找到id为%s的驱动升级实体任务明细", detailId));
            return;
        }

        RecordSet job = (RecordSet) job_detail.get("job_id");
        // Result bytes 0, 1, 2 and 3 drive the same transitions as text codes 100, 200, 201 and
        // 400.
        switch (ackResult) {
            case 0:
                Integer upgrade_timeout = job.getInt("upgrade_timeout");
                LocalDateTime plusTime = LocalDateTime.now().plusMinutes(upgrade_timeout);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                job_detail.update(new HashMap<String, Object>() {
                    {
                        put("status", "pushed");
                        put("timeout", plusTime.format(formatter));
                        put("detail", ackMsg);
                    }
                });
                String status = job.getStr("status");
                if (StringUtils.isNotBlank(status)) {
                    Integer statusNum = Integer.parseInt(status);
                    if (statusNum < 3) {
                        job.update(new HashMap<String, Object>() {
                            {
                                put("status", "3");
                            }
                        });
                    }
                }
                break;
            case 1:
                job_detail.update(new HashMap<String, Object>() {
                    {
                        put("status", "upgrading");
                        put("detail", ackMsg);
                    }
                });
                rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                break;
            case 2:
                job_detail.update(new HashMap<String, Object>() {
                    {
                        put("status", "success");
                        put("detail", ackMsg);
                    }
                });
                rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                // 通道升级成功后，驱动版本需要更新到升级历史中
                List<Map<String, Object>> driveMapList = rs.getMeta().get("iiot_edge_drive").search(Filter.equal("id", driveId), Collections.singletonList("running_dll_version"), 1, 0, "");
                if (CollectionUtils.isEmpty(driveMapList)) {
                    logger.error("驱动升级ACK 201应答未找到驱动ID【{}】信息", driveId);
                    break;
                }
                String runDllVersion = (String) driveMapList.get(0).get("running_dll_version");
                // 升级历史表
                RecordSet jobHistoryRs = rs.getMeta().get("iiot_edge_drive_job_history");
                // In this path the history entity is the connecting clientId instead of a reporter
                // field.
                List<Map<String, Object>> historyMapList = jobHistoryRs.search(Filter.AND(Filter.equal("entity_id", clientId), Filter.equal("drive_id", driveId)), Collections.singletonList("id"), 1, 0, "");
                if (CollectionUtils.isEmpty(historyMapList)) {
                    jobHistoryRs.create(new HashMap<String, Object>() {{
                        put("entity_id", clientId);
                        put("version", runDllVersion);
                        put("drive_id", driveId);
                    }});
                } else {
                    jobHistoryRs.browse((String) historyMapList.get(0).get("id")).update(new HashMap<String, Object>() {{
                        put("version", runDllVersion);
                    }});
                }
                // 再次检查所有实体是否升级完成
                rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                // The sequence mapping is deleted only on the terminal results 2 and 3, so pushed
                // and upgrading acks can reuse the same ackSeq. When the drive lookup fails, the
                // break above skips this delete.
                redisUtils.call("del", Collections.singleton(redisKey));
                break;
            case 3:
                job_detail.update(new HashMap<String, Object>() {
                    {
                        put("status", "failed");
                        put("detail", ackMsg);
                    }
                });
                rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job.getId(), job_detail.getId());
                redisUtils.call("del", Collections.singleton(redisKey));
                break;
            default:
                // An unrecognised result byte throws before any update, and the Redis mapping is
                // kept.
                throw new AppException(String.format("驱动升级-->未识别的应答状态码：%s", ackResult));
        }
        } finally {
        //回收当前连接
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }
}
