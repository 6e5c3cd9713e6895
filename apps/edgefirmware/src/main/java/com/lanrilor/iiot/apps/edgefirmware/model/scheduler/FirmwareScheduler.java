/*
 * Pushes firmware upgrades to edge entities and fails overdue ones, run as scheduler methods.
 * handle_firmware_job takes details in "to_be_pushed" and looks up each entity's data format and
 * live sessions. It builds either a binary frame through getBinaryMessage or a JSON Message,
 * publishes it on the topic from getTopic through every session from getSessionsByEntity, and
 * marks the detail "pushed". getTopic and getSessionsByEntity both resolve a direct-connected
 * entity to itself and any other entity to its gateway. The JSON message carries the detail id as
 * requestId, and EdgeFirmwareAckProcessor uses it to find the detail when the device replies.
 * handle_timeout fails details still "upgrading" past their deadline and asks the job model to
 * re-check completion.
 */
package com.lanrilor.iiot.apps.edgefirmware.model.scheduler;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgefirmware.common.CRC16;
import com.lanrilor.iiot.apps.edgefirmware.common.message.Data;
import com.lanrilor.iiot.apps.edgefirmware.common.message.Message;
import com.lanrilor.iiot.apps.edgefirmware.model.utils.BinaryUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 固件推送
 */

@SDK.Model(
        name = "iiot_edge_firmware_scheduler",
        displayName = "固件升级调度器",
        type = SDK.Model.ModelType.Data
)
public class FirmwareScheduler extends Model {

    private static final Logger logger = LoggerFactory.getLogger(FirmwareScheduler.class);


    /**
     * 查询状态为 to_be_pushed 的固件升级任务明细，并推送固件升级消息给对应实体的Topic
     * @param rs
     */
    public void handle_firmware_job(RecordSet rs) {
        /**
         * 查询出需要推送的任务明细
         */
        List<Map<String, Object>> job_details = rs.getMeta().get("iiot_edge_firmware_job_detail").search(

                Filter.equal("status", "to_be_pushed"),
                Arrays.asList("firmware_id", "job_id", "thing_entity", "version"), 10000, 0, ""
        );
        // With nothing to push, this returns before the close at the end of the method.
        if (Objects.isNull(job_details) || job_details.size() == 0) {

            return;
        }

        /**
         * 逐条推送升级包
         * 按实体数据格式构建消息
         */
        RecordSet entityInfoRs = rs.getMeta().get("iiot_entity_info");
        RecordSet ent, sessions;
        for (Map<String, Object> job_detail_map : job_details) {
            String dataFormat;
            /**
             * 获取升级包包含的实体id
             * 查询实体是否存在，不存在 则 继续循环
             * 存在  则 获取物模型的数据格式
             *      获取物模型连接的session，如果存在 则 推送升级包
             *      不存在则 将等待中的升级任务更新为执行中
             */
            String thing_entity_id = (String) job_detail_map.get("thing_entity");
            // The data format comes from iiot_entity_info. If no row exists, the detail is skipped
            // with no log and stays pending.
            ent = entityInfoRs.find(Filter.equal("id", thing_entity_id), 1, 0, "");
            if (!Objects.isNull(ent) && ent.any()) {
                dataFormat = ent.getStr("data_format");
                sessions = getSessionsByEntity(rs, thing_entity_id);
                if (!Objects.isNull(sessions) && sessions.any()) {

                    String firmwareId = (String) job_detail_map.get("firmware_id");
                    String job_detail_id = (String) job_detail_map.get("id");
                    // If the firmware row is missing, this logs and continues, leaving the detail
                    // "to_be_pushed". It will be retried on every run.
                    Optional<Map<String, Object>> firmwareOptional = rs.getMeta()
                            .get("iiot_edge_firmware").search(Filter.equal("id", firmwareId),
                                    Arrays.asList("firmware_file_id", "type", "sign", "disk_size", "version"), 1, 0, ""
                            ).stream().findFirst();
                    if (!firmwareOptional.isPresent()) {
                        logger.warn(String.format("未找到ID为 %s 的固件升级信息", firmwareId));
                        continue;
                    }

                    Map<String, Object> firmwareMap = firmwareOptional.get();
                    String topic = getTopic(rs, thing_entity_id);
                    String downloadUrl = String.format("/api/file/download?id=%s", firmwareMap.get("firmware_file_id")); // 固件下载地址
                    String version = (String) firmwareMap.get("version"); // 固件的版本，明细的version是实体升级前的版本
                    String sign = (String) firmwareMap.get("sign");
                    byte[] byteArray;
                    String sendStr;
                    // byteArray 为真正下发数据
                    if ("Binary".equals(dataFormat)) {
                        // Binary数据格式
                        byteArray = getBinaryMessage(firmwareMap, downloadUrl, thing_entity_id,version, sign);
                        // The hex string is used only for the log line; the raw bytes are what
                        // gets published.
                        sendStr = BinaryUtils.byteArrayToHexString(byteArray);
                    } else {
                        // Json数据格式
                        long ts = System.currentTimeMillis();
                        Message msg = new Message();
                        msg.ts = ts;
                        msg.reporter = "iiot";
                        // The detail id goes in as requestId so that the reply processor's find by
                        // id resolves back to this detail.
                        msg.requestId = job_detail_id;
                        msg.type = "FirmwareUpgrade";

                        Data data = new Data();
                        data.dataType = "IOTService/AppUpgrade";
                        data.params = new LinkedHashMap<>();
                        data.params.put("url", downloadUrl);
                        data.params.put("entity_id", thing_entity_id);
                        data.params.put("version", version);
                        data.params.put("sign", sign);
                        data.params.put("firmware_type", firmwareMap.get("type"));
                        data.params.put("disk_size", firmwareMap.get("disk_size"));
                        msg.data = data;
                        sendStr = JSON.toJSONString(msg);
                        byteArray =sendStr.getBytes(StandardCharsets.UTF_8);
                    }

                    // 真正地发送下发数据
                    for (RecordSet session : sessions) {
                        // Every session gets the same bytes on the same topic.
                        session.call("publish", byteArray, topic, 0, false);
                    }

                    logger.info(String.format("固件升级-->固件升级消息推送：topic:【%s】,消息内容：【%s】", topic, sendStr));
                    // The detail becomes "pushed" only after the publish loop finishes, so if a
                    // publish throws, the status stays pending.
                    rs.getMeta().get("iiot_edge_firmware_job_detail").browse(job_detail_id).update(new HashMap<String, Object>() {{
                        put("status", "pushed");
                    }});
                } else {
                    /**
                     * 没有查询到实体有绑定session 则 判断 该任务明细所属任务 状态是否 是等待 状态
                     */

                    String jobId = (String)job_detail_map.get("job_id");
                    RecordSet job_rs = rs.getMeta().get("iiot_edge_firmware_job").browse(jobId);
                    String status_str = job_rs.getStr("status");
                    if("1".equals(status_str)){
                        job_rs.update(new HashMap<String, Object>() {{
                            put("status", "2");
                        }});
                    }
                }
            }
        }
        // This close is reached only after the loop; the early return above skips it.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
    /**
     * 构建二进制的固件升级消息
     *
     * @param firmwareMap  固件升级信息
     * @param downloadUrl  固件下载地址
     * @param thing_entity 实体id
     * @param sign         签名
     * @return
     */
    private byte[] getBinaryMessage(Map<String, Object> firmwareMap, String downloadUrl, String thing_entity, String version,String sign) {
        // The payload holds, in order: an 8-byte little-endian millisecond timestamp, a type byte,
        // a 2-byte little-endian disk size, then the URL, entity id, version and sign as UTF-8,
        // each prefixed by a one-byte length.
        ArrayList<Byte> playload = new ArrayList();
        byte[] tempBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()).array();
        for (byte tempData : tempBytes) playload.add(tempData);
        String type = (String) firmwareMap.get("type");
        // A type other than these two adds no byte, so every later field moves one position
        // earlier.
        if ("wholepackage".equals(type)) {
            playload.add((byte) 0x00);
        } else if ("servicepack".equals(type)) {
            playload.add((byte) 0x01);
        }
        // The cast needs disk_size to be an Integer. putShort keeps only the low 16 bits, so 70000
        // is sent as 4464.
        int diskSize = (int) firmwareMap.get("disk_size");

        tempBytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) diskSize).array();
        for (byte tempData : tempBytes) playload.add(tempData);

        // A length prefix is one byte, so a 300-byte string gets the prefix 44 (300 − 256).
        playload.add((byte) downloadUrl.getBytes(StandardCharsets.UTF_8).length);
        tempBytes = downloadUrl.getBytes(StandardCharsets.UTF_8);
        for (byte tempData : tempBytes) playload.add(tempData);

        playload.add((byte) thing_entity.getBytes(StandardCharsets.UTF_8).length);
        tempBytes = thing_entity.getBytes(StandardCharsets.UTF_8);
        for (byte tempData : tempBytes) playload.add(tempData);

        playload.add((byte) version.getBytes(StandardCharsets.UTF_8).length);
        tempBytes = version.getBytes(StandardCharsets.UTF_8);
        for (byte tempData : tempBytes) playload.add(tempData);

        playload.add((byte) sign.getBytes(StandardCharsets.UTF_8).length);
        tempBytes = sign.getBytes(StandardCharsets.UTF_8);
        for (byte tempData : tempBytes) playload.add(tempData);

        // The frame is laid out as the magic bytes, a 4-byte little-endian total length, the
        // command byte, the extra bytes from BinaryUtils, the payload, and a 2-byte CRC.
        ArrayList<Byte> data = new ArrayList();
        data.add((byte) 0x47); // 魔数 2 个字节GS
        data.add((byte) 0x53);
        // With a 60-byte payload this gives 71. The frame is 69 bytes plus the BinaryUtils bytes,
        // so the declared length equals the real length only when BinaryUtils returns 2 bytes.
        tempBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(
                playload.size() + 2 + 4 + 1 + 2 + 2
        ).array(); // 消息长度，包含头部及CRC16
        for (byte tempData : tempBytes) data.add(tempData);
        data.add((byte) 0x41); // 命令标识 1 字节
        // 由 BinaryUtils 生成 0x41 命令的附加头部字节
        tempBytes = BinaryUtils.getNextHexMessage("0x41", 10501, 10600);
        for (byte tempData : tempBytes) data.add(tempData);
        data.addAll(playload);

        // The CRC covers the header and payload built so far and is appended big-endian, unlike
        // the little-endian fields before it.
        short crc16 = (short) CRC16.getCRC16(data.toArray(new Byte[0]));
        tempBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(crc16).array();
        for (byte tempData : tempBytes) data.add(tempData);

        byte[] byteArray = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            byteArray[i] = data.get(i);
        }
        return byteArray;
    }

    /**
     * 处理 超时的固件升级任务明细
     *
     * @param rs
     */
    public void handle_timeout(RecordSet rs) {
        // Deadlines are stored as fixed-width "yyyy-MM-dd HH:mm:ss" strings, so comparing them as
        // text orders them the same way as comparing them in time.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        RecordSet job_detail_rs = rs.getMeta().get("iiot_edge_firmware_job_detail");
        // Only details in "upgrading" are selected; a detail still "pushed" past its deadline is
        // not failed here.
        List<Map<String, Object>> job_details = job_detail_rs.search(

                Filter.AND(
                        new Filter[]{

                                Filter.equal("status", "upgrading"),
                                Filter.less("timeout", LocalDateTime.now().format(formatter))
                        }
                ),
                Arrays.asList("firmware_id", "job_id"), 10000, 0, ""
        );
        if (Objects.isNull(job_details) || job_details.size() == 0) {
            return;
        }

        for (Map<String, Object> job_detail_map : job_details) {
            String job_detail_id = (String) job_detail_map.get("id");
            // Each overdue detail is failed first, and then the job model gets the same completion
            // check that the reply processor makes for codes 200, 201 and 400.
            job_detail_rs.browse(job_detail_id).update(new HashMap<String, Object>() {{
                put("status", "failed");
                put("detail","升级超时，更新失败");
            }});
            rs.getMeta().get("iiot_edge_firmware_job")
                    .call("checkAllEntitiesUpgraded", job_detail_map.get("job_id"), job_detail_id);
        }

    }

    /**
     * 获取主题
     *
     * @param rs
     * @param entity_id
     * @return
     */
    private String getTopic(RecordSet rs, String entity_id) {

        RecordSet thing_entity_rs = rs.getMeta().get("iiot_thing_entity");
        RecordSet entity = thing_entity_rs.browse(entity_id);

        String mark = "";
        // A direct-connected entity uses its own mark; any other entity uses its gateway's mark. A
        // mark of "M1" gives "SIIOT/Edge/M1".
        if ("directConn".equals(entity.getStr("networkmode"))) {
            mark = entity.getStr("mark");

        } else {
            RecordSet gateway = (RecordSet) entity.get("gateway");
            mark = gateway.getStr("mark");
        }
        return String.format("SIIOT/Edge/%s", mark);
    }

    /**
     * 根据实体ID获取关联客户端信息
     *
     * @param rs        会话参数
     * @param entity_id 实体ID
     * @return
     */
    private RecordSet getSessionsByEntity(RecordSet rs, String entity_id) {
        RecordSet thing_entity_rs = rs.getMeta().get("iiot_thing_entity");
        RecordSet entity = thing_entity_rs.browse(entity_id);

        String client_id = "";
        // The client id follows the same rule: the entity's own id when directly connected,
        // otherwise its gateway's id. The sessions returned here are the ones that
        // handle_firmware_job publishes through.
        if ("directConn".equals(entity.getStr("networkmode"))) {

            client_id = entity_id;
        } else {
            RecordSet gateway = (RecordSet) entity.get("gateway");
            client_id = gateway.getId();
        }

        return (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", client_id);
    }

}
