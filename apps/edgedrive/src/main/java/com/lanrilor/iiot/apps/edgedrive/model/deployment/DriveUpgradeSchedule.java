/*
 * Pushes drive upgrade jobs to edge entities that have an open session, and marks each pushed job.
 * A message of the form flag|driveId|JSON id array is split by analysisMessageFlag and upgrade,
 * and upgrade hands the drive id and entity ids to executeUpgrade. executeUpgrade loads the drive
 * once. Then, for each entity with a session, it loads that entity's to_be_pushed job details and
 * encodes each one as a binary frame through getBinaryMessage or as a JSON Message. It publishes
 * the result to every session on the topic from getTopic and sets the job status to pushed. The
 * binary path also writes a Redis entry, keyed by the frame's sequence number, that links the
 * frame back to its drive and job detail.
 */
package com.lanrilor.iiot.apps.edgedrive.model.deployment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.edgedrive.common.CRC16;
import com.lanrilor.iiot.apps.edgedrive.common.message.Data;
import com.lanrilor.iiot.apps.edgedrive.common.message.Message;
import com.lanrilor.iiot.apps.edgedrive.utils.BinaryUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model under iiot_base_deployment; every method reaches the other models it
 * needs through rs.getMeta() of the RecordSet passed in.
 */
@Model(
        name = "iiot_drive_upgrade_schedule",
        parent = "iiot_base_deployment",
        type = Model.ModelType.Data,
        displayName = "驱动升级任务调度模型"
)
public class DriveUpgradeSchedule extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(DriveUpgradeSchedule.class);

    /**
     * Returns the first |-separated field, or null when there are fewer than three fields. For
     * example, up|d1|["e1"] gives up, while up|d1 gives null, and so does up|d1| because split
     * drops trailing empty strings.
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays.length < 3){
            return null;
        }
        return arrays[0];
    }

    /**
     * Reads the drive id from the second field and a JSON string array of entity ids from the
     * third. With fewer than three fields, arrays[2] throws ArrayIndexOutOfBoundsException; those
     * are exactly the messages for which analysisMessageFlag returns null.
     */
    public void upgrade(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        String driveId = arrays[1];
        String entityIds_str = arrays[2];
        List<String> entityIds = JSON.parseArray(entityIds_str, String.class);

        executeUpgrade(rs, driveId, entityIds);
    }

    /**
     * Any exception stops the remaining entities and jobs and is only logged. The finally block
     * closes the business data access for rs.getMeta() on every exit, including the early return
     * when the drive is not found.
     */
    public void executeUpgrade(RecordSet rs, String driveId, List<String> entityIds){
        try{
            logger.info("驱动管理-->executeUpgrade开始");

            //查驱动
            List<Map<String, Object>> driveMapList = rs.getMeta().get("iiot_edge_drive").search(Filter.equal("id", driveId), Collections.singletonList("*"), 1, 0,"");
            // Without the drive row there are no file ids, version or name to send, so the whole
            // run ends here.
            if(CollectionUtils.isEmpty(driveMapList)){
                logger.warn("驱动升级-->未找到ID为【{}】的驱动信息", driveId);
                return;
            }
            Map<String, Object> driveMap = driveMapList.get(0);

            RecordSet netManagerRs = rs.getMeta().get("net_manager");
            RecordSet entityInfoRs = rs.getMeta().get("iiot_entity_info");
            RecordSet jobDetailRs = rs.getMeta().get("iiot_edge_drive_job_detail");
            //查会话，推送升级消息
            for(String entityId : entityIds) {
                // Entities without an open session are skipped, and their job details stay at
                // to_be_pushed.
                RecordSet sessions = (RecordSet) netManagerRs.call("findSessions", "netty_channel", "iiot_access", "1", entityId);
                if (!Objects.isNull(sessions) && sessions.any()) {
                    //查升级子任务
                    List<Map<String, Object>> jobDetailMapList = jobDetailRs.search(Filter.AND(
                            Filter.equal("drive_id", driveId),
                            Filter.equal("thing_entity", entityId),
                            Filter.equal("status", "to_be_pushed")
                    ), Collections.singletonList("*"), 1000, 0,"");
                    // At most 1000 pending job details per drive and entity are read in one run.
                    if(CollectionUtils.isEmpty(jobDetailMapList)){
                        continue;
                    }
                    for(Map<String, Object> jobDetailMap : jobDetailMapList) {
                        //topic
                        String thing_entity_id = (String)jobDetailMap.get("thing_entity");
                        String job_detail_id = (String)jobDetailMap.get("id");
                        // getTopic returns null when the thing entity is not found, and that null
                        // is passed on to publish.
                        String topic = getTopic(rs, thing_entity_id);

                        //配置文件 下载
                        String configDownloadUrl = String.format("/api/file/download?id=%s", driveMap.get("config_file_id"));
                        //当前安装的 驱动包  下载
                        String runningDllDownloadUrl = String.format("/api/file/download?id=%s", driveMap.get("running_dll_file_id"));
                        //即将安装的 驱动包  下载
                        String devDllDownloadUrl = Objects.isNull(driveMap.get("dev_dll_file_id")) ? null : String.format("/api/file/download?id=%s", driveMap.get("dev_dll_file_id"));

                        byte[] byteArray = null;
                        String upgradeMode = (String) jobDetailMap.get("upgrade_mode");
                        String dataFormat = "";
                        // Only a data_format of exactly Binary selects the binary frame. A missing
                        // entity row or any other value falls through to JSON.
                        List<Map<String, Object>> entityMapList = entityInfoRs.search(Filter.equal("id", thing_entity_id), Collections.singletonList("data_format"), 1, 0,"");
                        if(CollectionUtils.isNotEmpty(entityMapList)){
                            dataFormat = (String) entityMapList.get(0).get("data_format");
                        }

                        if("Binary".equals(dataFormat)){
                            byteArray = getBinaryMessage(rs, thing_entity_id, driveMap, configDownloadUrl, runningDllDownloadUrl, devDllDownloadUrl, upgradeMode, job_detail_id);
                        }else{
                            long ts = System.currentTimeMillis();
                            // Joins the send time, drive id and job detail id with dashes, e.g.
                            // 1234-d1-j7.
                            String requestId = String.format("%s-%s-%s", ts, driveId, job_detail_id);

                            Message msg = new Message();
                            msg.ts = ts;
                            msg.reporter = "iiot";
                            msg.requestId = requestId;
                            msg.type = "DriveUpgrade";
                            Data data = new Data();
                            data.dataType = "IOTService/DriveUpgrade";
                            data.params = new LinkedHashMap<>();
                            data.params.put("dependence_dll_name", driveMap.get("dependence_dll_name"));//依赖的组件名称
                            data.params.put("config_url", configDownloadUrl);
                            data.params.put("running_dll_url", runningDllDownloadUrl);
                            // The key is first put as null so it keeps its slot between
                            // running_dll_url and entity_id when overwritten, since LinkedHashMap
                            // keeps first-insertion order. WriteMapNullValue keeps it in the JSON
                            // as null when the drive has no dev package.
                            data.params.put("dev_dll_url", null);
                            if (!Objects.isNull(driveMap.get("dev_dll_file_id"))) {
                                data.params.put("dev_dll_url", devDllDownloadUrl);
                            }
                            data.params.put("entity_id", thing_entity_id);
                            data.params.put("version", driveMap.get("running_dll_version"));
                            data.params.put("sign", driveMap.get("running_dll_file_sign"));
                            data.params.put("allow_uninstall", driveMap.get("allow_uninstall"));
                            data.params.put("name", driveMap.get("name"));
                            data.params.put("upgrade_mode", upgradeMode);

                            msg.data = data;

                            String sendStr = JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue);
                            byteArray = sendStr.getBytes(StandardCharsets.UTF_8);
                            logger.info("驱动升级-->驱动升级JSON消息推送：topic:【{}】,消息内容：【{}】", topic, sendStr);
                        }

                        //推送消息
                        for (RecordSet session : sessions) {
                            session.call("publish", byteArray, topic, 0, false);
                        }

                        //更新升级子任务的升级状态
                        rs.getMeta().get("iiot_edge_drive_job_detail").browse(job_detail_id).update(new HashMap<String, Object>() {
                            {
                                put("status", "pushed");
                            }
                        });
                    }
                }
            }
        }catch(Exception e){
            logger.error("驱动管理-->执行驱动升级任务失败：", e);
        }
        finally{
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }


    /**
     * Builds the frame as marker, length, type, sequence, payload and CRC. The payload is an
     * 8-byte timestamp, a mode byte, an uninstall byte, then eight length-prefixed UTF-8 strings
     * in a fixed order. The order and byte widths must match what the receiving entity parses.
     */
    public byte[] getBinaryMessage(RecordSet rs, String thing_entity_id, Map<String, Object> driveMap, String configDownloadUrl,
                                   String runningDllDownloadUrl, String devDllDownloadUrl,
                                   String upgradeMode, String job_detail_id){
        byte[] byteArray = null;
        List<Byte> playload = new ArrayList<>();
        //时间戳
        byte[] tempBytes = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()).array();
        for(byte b: tempBytes){
            playload.add(b);
        }
        //升级模式
        if("silent_upgrade".equals(upgradeMode)){
            playload.add((byte)0);
        }
        else if("manual_confirmation".equals(upgradeMode)){
            playload.add((byte)1);
        }
        else{
            playload.add((byte)2);
        }
        //是否允许卸载
        Boolean allowUninstall = (Boolean) driveMap.get("allow_uninstall");
        // A null allow_uninstall is sent as 0, the same as false.
        if(Boolean.TRUE.equals(allowUninstall)){
            playload.add((byte)1);
        }else{
            playload.add((byte)0);
        }
        //实体id
        playload.add((byte) thing_entity_id.getBytes(StandardCharsets.UTF_8).length);
        for(byte b : thing_entity_id.getBytes(StandardCharsets.UTF_8)){
            playload.add(b);
        }
        //驱动名称
        playload.add((byte) driveMap.get("name").toString().getBytes(StandardCharsets.UTF_8).length);
        for(byte b : driveMap.get("name").toString().getBytes(StandardCharsets.UTF_8)){
            playload.add(b);
        }
        //当前安装的驱动的版本号
        String runningDllVersion = (String) driveMap.get("running_dll_version");
        // From here on, a blank or null string is sent as a single 0 length byte with no content
        // bytes.
        if(StringUtils.isBlank(runningDllVersion)){
            playload.add((byte)0);
        }else{
            playload.add((byte) runningDllVersion.getBytes(StandardCharsets.UTF_8).length);
            for(byte b : runningDllVersion.getBytes(StandardCharsets.UTF_8)){
                playload.add(b);
            }
        }
        //当前安装的驱动的文件签名
        String runningDllFileSign = (String) driveMap.get("running_dll_file_sign");
        if(StringUtils.isBlank(runningDllFileSign)){
            playload.add((byte)0);
        }else{
            playload.add((byte) runningDllFileSign.getBytes(StandardCharsets.UTF_8).length);
            for(byte b : runningDllFileSign.getBytes(StandardCharsets.UTF_8)){
                playload.add(b);
            }
        }
        //依赖的组件名称
        String dependenceDllName = (String) driveMap.get("dependence_dll_name");
        if(StringUtils.isBlank(dependenceDllName)){
            playload.add((byte)0);
        }else{
            playload.add((byte) dependenceDllName.getBytes(StandardCharsets.UTF_8).length);
            for(byte b : dependenceDllName.getBytes(StandardCharsets.UTF_8)){
                playload.add(b);
            }
        }
        //升级文件 config URL
        if(StringUtils.isBlank(configDownloadUrl)){
            playload.add((byte)0);
        }else{
            playload.add((byte) configDownloadUrl.getBytes(StandardCharsets.UTF_8).length);
            for(byte b : configDownloadUrl.getBytes(StandardCharsets.UTF_8)){
                playload.add(b);
            }
        }
        //升级文件 当前安装驱动包 URL
        if(StringUtils.isBlank(runningDllDownloadUrl)){
            playload.add((byte)0);
        }else{
            playload.add((byte) runningDllDownloadUrl.getBytes(StandardCharsets.UTF_8).length);
            for(byte b : runningDllDownloadUrl.getBytes(StandardCharsets.UTF_8)){
                playload.add(b);
            }
        }
        //升级文件 即将安装驱动包 URL
        if(StringUtils.isBlank(devDllDownloadUrl)){
            playload.add((byte)0);
        }else{
            playload.add((byte) devDllDownloadUrl.getBytes(StandardCharsets.UTF_8).length);
            for(byte b : devDllDownloadUrl.getBytes(StandardCharsets.UTF_8)){
                playload.add(b);
            }
        }

        List<Byte> data = new ArrayList<>();
        //标志位
        data.add((byte)0x47);
        data.add((byte)0x53);
        //长度
        tempBytes = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt((playload.size() + 2 + 4 + 1 + 2 + 2)).array();
        for(byte b: tempBytes){
            data.add(b);
        }
        //消息类型
        data.add((byte)0x43);
        //消息序号
        short seq = BinaryUtils.getNextSequence("0x43", 10601, 10700);
        tempBytes = ByteBuffer.allocate(Short.BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort(seq).array();
        for(byte b: tempBytes){
            data.add(b);
        }
        //data
        for(byte b : playload){
            data.add(b);
        }

        //2字节 校验
        short crc16 = (short) CRC16.getCRC16(data.toArray(new Byte[0]));
        tempBytes = ByteBuffer.allocate(Short.BYTES).order(ByteOrder.BIG_ENDIAN).putShort(crc16).array();
        for(byte b: tempBytes){
            data.add(b);
        }

        byteArray = new byte[data.size()];
        for(int i = 0; i < data.size(); i++){
            byteArray[i] = data.get(i);
        }

        //维护一下队列映射表
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        String redisKey = String.format("iiot:queue:data:binary_mapping:drive:%s", seq);
        String redisValue = String.format("%s-%s-%s", System.currentTimeMillis(), driveMap.get("id"), job_detail_id);
        redisUtils.call("setString", redisKey, redisValue, 0);

        return byteArray;
    }

    /**
     * Builds the same Redis key format as getBinaryMessage for sequence 12, then prints only the
     * sequence.
     */
    public static void main(String[] args) {
        short seq = 12;
        String redisKey = String.format("iiot:queue:data:binary_mapping:drive:%s", seq);
        System.out.println(seq);
    }
    /**
     * Reads the entity's mark from iiot_thing_entity and returns SIIOT/Edge/ followed by the mark,
     * e.g. SIIOT/Edge/m1. It returns null when no row matches the id.
     */
    private String getTopic(RecordSet rs, String entity_id){
        RecordSet thing_entity_rs = rs.getMeta().get("iiot_thing_entity");
        List<Map<String, Object>> entityMapList = thing_entity_rs.search(Filter.equal("id", entity_id), Collections.singletonList("mark"), 1, 0, "");
        if(CollectionUtils.isEmpty(entityMapList)){
            logger.error("驱动管理-->获取实体Topic失败，未找到实体{}信息", entity_id);
            return null;
        }

        Map<String, Object> entityMap = entityMapList.get(0);
        String mark = (String) entityMap.get("mark");

        return String.format("SIIOT/Edge/%s", mark);
    }
}
