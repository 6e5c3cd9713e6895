/*
 * Builds and delivers edge configuration packages for an SMDC gateway, and imports edge-side
 * configuration back into the platform tables. configSendSmdc checks the entity and its gateway
 * and publishes a request on a Redis channel. executeConfigSendSmdc takes a gateway id and an
 * operation string and gathers JSON from getAllJson. It writes that JSON as .scfg files in a
 * per-gateway temporary folder, zips and uploads them, publishes the download URL to each open
 * session of the gateway, logs the attempt and schedules fixEdgeProject. fixEdgeProject reuses
 * getAllJson, writeFileByJsonData and zipAndUploadFiles to rebuild a project package for the edge
 * sync model, while syncByEdgeProject parses IOLink, IOTService and TagInfo JSON strings and saves
 * devices, tags and variables.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.config.common.CRC16;
import com.lanrilor.iiot.apps.config.common.ZipUtil;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.common.enums.ChannelEnums;
import com.lanrilor.iiot.apps.config.common.message.Data;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.iiot.apps.config.utils.BinaryUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 集中式配置的设备配置
 */
@SDK.Model(name = "iiot_config_file_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置的设备配置")
public class ConfigFileProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ConfigFileProcessor.class);


    /**
     * 工程配置，集中式配置，通过redis发布配置下发消息
     *
     * @param rs       数据源
     * @param EntityId 实体Id(iiot_thing_entity.id)
     */
    @SDK.MethodService(description = "工程配置下发")
    public Boolean configSendSmdc(RecordSet rs, String EntityId, String optEntityIdRequestId) {
        //判断当前设备是否是有效数据
        List<String> properties = Arrays.asList("is_enable", "gateway", "networkmode", "sie_online");
        // Only the first match is read; an id with no row stops the send before any gateway
        // lookup.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", EntityId), properties, 1, 0, null);
        if (entityList.size() == 0) {
            throw new AppException("找不到当前实体，请检查参数");
        }
        Map<String, Object> entityItem = entityList.get(0);
        // 取出gateway(SMDC实体),如果网络模式为直连设备，则实体为自身，否则取出网关为SMDC实体
        String gatewayId;
        // A direct-connect device is its own SMDC, so its id doubles as the gateway id; otherwise
        // the gateway field may arrive as a map whose value entry holds the id, or as the id
        // itself, and both shapes are reduced to a string.
        if ("directConn".equals(entityItem.get("networkmode"))) {
            gatewayId = EntityId;
        } else {
            Object gatewayData = entityItem.get("gateway");
            if (gatewayData == null) {
                gatewayId = null;
            } else if (gatewayData instanceof Map) {
                gatewayId = ((Map) gatewayData).get("value").toString();
            } else {
                gatewayId = gatewayData.toString();
            }
        }
        // 离线时 无法更新
        if (EntityId.equals(gatewayId) && !"1".equals(entityItem.get("sie_online"))) {
            throw new AppException("该smdc未连接，无法下发工程文件");
        }
        // 取出SMDC实体，是否启用
        List<String> gatewayProperties = Arrays.asList("is_enable", "sie_online");
        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", gatewayId), gatewayProperties, 1, 0, null);
        if (gatewayList.size() == 0) {
            throw new AppException("找不到当前实体，请检查参数");
        }
        Map<String, Object> gatewayItem = gatewayList.get(0);
        // Both flags are compared with the string "1", so any other value, null included, counts
        // as disabled or offline.
        if (!"1".equals(gatewayItem.get("is_enable"))) {
            throw new AppException("该设备关联的SMDC已停用，请先启用实体，再下发工程");
        }
        if (!"1".equals(gatewayItem.get("sie_online"))) {
            throw new AppException("该设备关联的SMDC未连接，无法下发工程文件");
        }
        // 取出gateway(SMDC实体),查询相同gateway下的所有实体
        Filter filter = Filter.equal("gateway", gatewayId);
        // Every child of the gateway is collected, enabled or not, up to 100000 rows; disabled
        // children are filtered later in getAllJson, not here.
        List<Map<String, Object>> childEntitys = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("id", "is_enable"), 100000, 0, null);
        // 全部下发
        List<String> deviceIds = childEntitys.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
        // Only the count of children is checked; is_enable is not consulted, so a gateway whose
        // children are all disabled still passes.
        if (deviceIds.size() == 0) {
            throw new AppException("工程配置，smdc下的没有启用的子设备，smdc的id:" + gatewayId);
        }
        // 根据deviceIds查询配置信息
        Filter filterDevice = Filter.in("EntityId", deviceIds);
        // Only the existence of at least one communication configuration row matters; the rows are
        // not used further in this method.
        List<Map<String, Object>> deviceList = rs.getMeta().get("iiot_config_iolink_device").search(filterDevice, Arrays.asList("*"), 1000000, 0, null);
        if (deviceList == null || deviceList.isEmpty()) {
            throw new AppException("工程配置，smdc下的设备的通讯配置数据还没配置，smdc的id:" + gatewayId);
        }
        String optUser = rs.getMeta().getUserId();
        // 通过redis发布下发消息
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The message joins four fields with |: operated entity, gateway id, operation string and
        // user id, for example E1|G1|stop_E1_R9|U1. A null operation string is concatenated as the
        // text null, and the operation field itself contains underscores.
        redis.call("publish", "iiot:queue:data:order:project_config", EntityId + "|" + gatewayId + "|" + optEntityIdRequestId +  "|" + optUser);
        return true;
    }

    // 执行工程配置下发
    public Boolean executeConfigSendSmdc(RecordSet rs, String optEntityId, String gatewayId, String optEntityIdRequestId,String optUserId) {
        // 获取SMDC连接信息，如果smdc未连接，无法生成配置文件
        RecordSet Sessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", gatewayId);
        // The same session set is the publish target in sendOrderToSmdc, so a gateway with no open
        // session fails before any file work is done.
        if (Sessions == null || !Sessions.any()) {
            throw new AppException("设备关联的smdc未连接，无法下发工程文件");
        }
        // 查询配置信息
        Map<String, Object> jsonData = getAllJson(rs, gatewayId, optEntityIdRequestId);
        // 按层级分割配置数据，写入到对应的文件
        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "edgeConfig" + File.separator + "uploads" + File.separator + gatewayId;
        // Files go to /tempFile/apps/edgeConfig/uploads/<gatewayId>, a folder per gateway that
        // zipAndUploadFiles deletes after upload. writeFileByJsonData applies its run-mode edits
        // only when the operation string splits into exactly two parts; the three-part form is
        // handled inside getAllJson.
        writeFileByJsonData(rs, gatewayId, rootPath, jsonData, optEntityIdRequestId);
        // 压缩文件并保存至MINIO
        Tuple fileTuple = zipAndUploadFiles(rs, rootPath, null);
        // With no catalog path the zip holds the loose files of rootPath; the first tuple item is
        // the attachment id used in the download URL, and it is an empty string if the zip could
        // not be opened for upload.
        String fileId = (String) fileTuple.getItem1();
        //查询网关的mark
        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", gatewayId), Arrays.asList("mark"), 1, 0, null);
        if (gatewayList == null || gatewayList.size() == 0) {
            throw new AppException("该设备关联的网关" + gatewayId + "已不存在");
        }
        // The gateway mark becomes the last segment of the topic SIIOT/Edge/<mark>.
        String entityMark = (String) gatewayList.get(0).get("mark");
        String requestId = null;
        if (StringUtils.isNotBlank(optEntityIdRequestId)) {
            //操作实体Id对应的请求Id
            String[] optList = optEntityIdRequestId.split("_");
            // A non-blank operation string must have at least three underscore-separated parts or
            // this index throws; for stop_E1_R9 the request id is R9. A blank string leaves
            // requestId null, so sendOrderToSmdc substitutes a timestamp or sequence number.
            requestId = optList[2];
        }
        // 向SMDC下发配置
        sendOrderToSmdc(rs, optEntityId, gatewayId, entityMark, fileId, Sessions, requestId,optUserId);
        // 同步数据至工程协同
        try {
            // fixEdgeProject is queued through the task scheduler for this gateway; a failure here
            // is only logged, so the delivery already published still returns true.
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_config_file_processor", "fixEdgeProject", null, gatewayId);
        } catch (Exception e) {
            logger.error("工程配置下发,同步数据至工程协同失败:", e);
        }
        return true;
    }

    /**
     * @param jsonData  文件配置数据
     * @param gatewayId 网关实体id
     * @param rootPath  文件写入目录
     * @description: //按层级分割配置数据，写入到对应的文件
     */
    private void writeFileByJsonData(RecordSet rs, String gatewayId, String rootPath, Map<String, Object> jsonData, String optEntityId) {
        // The maps come straight from getAllJson and are edited in place, so the run-mode changes
        // below also alter the caller's jsonData.
        Map<String, Object> iolinkJson = (Map) jsonData.get("iolink");
        Map<String, Object> iotServiceJson = (Map) jsonData.get("iotService");
        String rddcJson = MapUtils.getString(jsonData, "rddcJson");
        //特殊处理SMDC EntityId对应的运行模式
        if (StringUtils.isNotBlank(optEntityId)) {
            // Only a two-part operation_entityId string triggers these edits; null, blank or any
            // other part count leaves the JSON untouched. For start_G1 with G1 the gateway,
            // EnableReport becomes true; for stop_E1, entries of PropertyUpdataModel whose Id is
            // E1 are removed.
            String[] optList = optEntityId.split("_");
            if (optList.length == 2) {
                //操作
                String operation = optList[0];
                //操作实体Id
                String operationEntityId = optList[1];
                //操作实体为SMDC时，设置上报开关
                if (operationEntityId.equals(gatewayId)) {
                    Map<String, Object> serverConfig = (Map<String, Object>) iotServiceJson.get("ServerConfig");
                    // Any operation other than stop, start included, turns reporting on at gateway
                    // level.
                    if ("stop".equals(operation)) {
                        serverConfig.put("EnableReport", false);
                    } else {
                        serverConfig.put("EnableReport", true);
                    }
                } else {
                    if ("stop".equals(operation)) {
                        // Only stop changes device-level data; start for a non-gateway entity
                        // leaves PropertyUpdataModel as built.
                        List<Map<String, Object>> propertyUpdataModel = (List<Map<String, Object>>) iotServiceJson.get("PropertyUpdataModel");
                        propertyUpdataModel = propertyUpdataModel.stream().filter(bean -> !operationEntityId.equals(bean.get("Id"))).collect(Collectors.toList());
                        iotServiceJson.put("PropertyUpdataModel", propertyUpdataModel);
                    }
                }
            }
        }
        Map<String, Object> tagInfoJson = (Map) jsonData.get("tagInfo");
        // 写配置文件
        // 按照路径创建文件夹
        File rootPathFile = new File(rootPath);
        // mkdirs creates the whole chain, including the project and Modules levels when called
        // from fixEdgeProject.
        if (!rootPathFile.exists()) {
            rootPathFile.mkdirs();
        }
        String iolinkFilePath = rootPath + File.separator + "IOLink.scfg";
        String iotServiceFilePath = rootPath + File.separator + "IOTService.scfg";
        String tagInfoFilePath = rootPath + File.separator + "TagInfo.scfg";
        String rddcFilePath = rootPath + File.separator + "RDDC.scfg";

        File iolinkFile = new File(iolinkFilePath);
        // Each .scfg file is replaced rather than appended to, and every file is written as UTF-8
        // JSON text.
        if (iolinkFile.exists()) {
            iolinkFile.delete();
        }
        try {
            // fastjson's default serialization omits keys whose value is null, unlike
            // IOTService.scfg below.
            try (Writer fw = new OutputStreamWriter(new FileOutputStream(iolinkFile), StandardCharsets.UTF_8)) {
                fw.write(JSON.toJSONString(iolinkJson));
            }
        } catch (IOException e) {
            logger.error("工程配置，IOLink.scfg文件生成异常，实体id:{}", gatewayId, e);
            // A write failure throws before zipping, so no package is uploaded or announced to the
            // gateway.
            throw new AppException("工程配置，IOLink.scfg文件生成异常，实体id" + gatewayId);
        }

        File iotServiceFile = new File(iotServiceFilePath);
        if (iotServiceFile.exists()) {
            iotServiceFile.delete();
        }
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(iotServiceFilePath), StandardCharsets.UTF_8)) {
            // WriteMapNullValue keeps keys whose value is null, so IOTService.scfg lists every
            // field even when unset.
            fw.write(JSON.toJSONString(iotServiceJson, SerializerFeature.WriteMapNullValue));
        } catch (IOException e) {
            logger.error("工程配置，iotService.scfg文件生成异常，实体id:{}", gatewayId, e);
            throw new AppException("工程配置，iotService.scfg文件生成异常，实体id" + gatewayId);
        }

        File tagInfoFile = new File(tagInfoFilePath);
        if (tagInfoFile.exists()) {
            tagInfoFile.delete();
        }
        try {
            try (Writer fw = new OutputStreamWriter(new FileOutputStream(tagInfoFilePath), StandardCharsets.UTF_8)) {
                fw.write(JSON.toJSONString(tagInfoJson));
            }
        } catch (IOException e) {
            logger.error("工程配置，TagInfo.scfg文件生成异常，实体id:{}", gatewayId, e);
            throw new AppException("工程配置，TagInfo.scfg文件生成异常，实体id" + gatewayId);
        }

        // RDDC.scfg is optional: a blank RDDC string means no file, and a non-blank one is written
        // as-is without re-serialization.
        if (StringUtils.isNotBlank(rddcJson)) {
            File rddcFile = new File(rddcFilePath);
            if (rddcFile.exists()) {
                rddcFile.delete();
            }
            try (Writer fw = new OutputStreamWriter(new FileOutputStream(rddcFilePath), StandardCharsets.UTF_8)) {
                fw.write(rddcJson);
            } catch (IOException e) {
                logger.error("工程配置，RDDC.scfg文件生成异常，实体id:{}", gatewayId, e);
                throw new AppException("工程配置，RDDC.scfg文件生成异常，实体id" + gatewayId);
            }
        }
    }

    private void sendOrderToSmdc(RecordSet rs, String optEntityId, String gatewayId, String entityMark, String fileId, RecordSet Sessions, String requestId,String optUserId) {
        // 查询SMDC的数据格式
        String dataFormat;
        // The format defaults to Json when no iiot_entity_info row exists; a row whose data_format
        // is null or anything other than Binary also takes the JSON branch.
        List<Map<String, Object>> gatawayMapList = rs.getMeta().get("iiot_entity_info").search(Filter.equal("id", gatewayId), Collections.singletonList("data_format"), 1, 0, "");
        dataFormat = "Json";
        if (CollectionUtils.isNotEmpty(gatawayMapList)) {
            dataFormat = (String) gatawayMapList.get(0).get("data_format");
        }
        //设置文件下载路径
        String downloadUrl = String.format("/api/file/download?id=%s", fileId);
        // 配置下发，向网关下发 配置文件zip包的下载路径
        // 构造主题
        String topic = String.format("SIIOT/Edge/%s", entityMark);
        byte[] byteArray = null;
        String sendStr = "";
        // 二进制数据发送命令
        if ("Binary".equals(dataFormat)) {
            // In binary mode the sequence number from BinaryUtils, requested with bounds 10201 and
            // 10300, replaces any incoming requestId, so the log's request_id holds that sequence
            // instead.
            short seq = BinaryUtils.getNextSequence("0x39", 10201, 10300);
            byteArray = getBinaryMessage(downloadUrl, seq);
            sendStr += String.format("文件下载路径:%s", downloadUrl);
            // The log text records both the URL and a readable rendering of the exact bytes sent.
            sendStr += String.format(" 二进制内容:%s", BinaryUtils.byteArrayToString(byteArray));
            requestId = String.valueOf(seq);
        } else {
            // 构造消息
            long ts = System.currentTimeMillis();
            // Without an id from the operation string, the message timestamp doubles as the
            // request id, so ts and requestId are equal.
            if (StringUtils.isBlank(requestId)) {
                // 消息 Id
                requestId = String.valueOf(ts);
            }
            Message msg = new Message();
            // 时间戳
            msg.ts = ts;
            // 消息发送源
            msg.reporter = "iiot";
            // 消息 Id
            msg.requestId = requestId;
            // 消息类型
            msg.type = "FileIssued";
            // 构造消息 Data
            Data data = new Data();
            data.dataType = "IOTService/DownloadProjectConfig";
            // 消息 Params
            data.params = new LinkedHashMap<>();
            data.params.put("url", String.format("/api/file/download?id=%s", fileId));
            msg.data = data;

            // The serialized text is both logged and sent, as UTF-8 bytes.
            sendStr = JSON.toJSONString(msg);
            byteArray = sendStr.getBytes(StandardCharsets.UTF_8);
        }
        Boolean isSuccess = true;
        String sendMsg = String.format("配置下发：topic:【%s】,消息内容：【%s】", topic, sendStr);
        try {
            // The same payload goes to each session with the trailing arguments 0 and false; the
            // first exception ends the loop, so later sessions are skipped and the log row is
            // marked failed with the exception text appended.
            for (RecordSet session : Sessions) {
                session.call("publish", byteArray, topic, 0, false);
            }
        } catch (Exception ex) {
            isSuccess = false;
            sendMsg += ex.toString();
            logger.error("配置下发");
        }

        // The anonymous HashMap initializer below can only capture effectively final locals, hence
        // these copies; requestId is reassigned above, so it is added after construction instead.
        String finalSendMsg = sendMsg;
        Boolean finalIsSuccess = isSuccess;
        // The IP is read only when a servlet request is bound to the current context; without one,
        // ip is stored as null.
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        String requestIp = null;
        if (httpServletRequest != null) {
            requestIp = IPUtil.getIpAddr(httpServletRequest);
        }
        String finalRequestIp = requestIp;
        Map<String, Object> configLog = new HashMap<String, Object>() {{
            put("entity_id", optEntityId);
            put("belong_smdc", gatewayId);
            put("operation_time", new Date(System.currentTimeMillis()));
            put("operation", "工程配置下发");
            put("result", finalIsSuccess ? "成功" : "失败");
            put("remark", finalSendMsg);
            put("ip", finalRequestIp);
            put("operation_type", "edgeConfig");
            put("operation_user", optUserId);
        }};
        configLog.put("request_id", requestId);
        // Committing here makes the log row durable independently of what the caller does next.
        rs.getMeta().get("iiot_config_log").create(configLog);
        rs.getMeta().commit();
    }

    /**
     * Builds a frame of the 'G''S' header, a 4-byte little-endian total length, the command byte,
     * a 2-byte little-endian sequence, the payload and a 2-byte CRC. The payload is an 8-byte
     * little-endian millisecond timestamp, a 1-byte URL length and the UTF-8 URL bytes.
     */
    private byte[] getBinaryMessage(String downloadUrl, short seq) {
        ArrayList<Byte> playload = new ArrayList<>();
        byte[] tempBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()).array();
        for (byte b : tempBytes) {
            playload.add(b);
        }
        //URL长度1byte
        tempBytes = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) downloadUrl.getBytes(StandardCharsets.UTF_8).length).array();
        for (byte b : tempBytes) {
            playload.add(b);
        }
        tempBytes = downloadUrl.getBytes(StandardCharsets.UTF_8);
        for (byte b : tempBytes) {
            playload.add(b);
        }
        ArrayList<Byte> data = new ArrayList<>();
        data.add((byte) 0x47); //'G' 二进制标识前缀
        data.add((byte) 0x53); //'S' 二进制标识前缀
        //数据长度
        tempBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(playload.size() + 2 + 4 + 1 + 2 + 2).array();
        for (byte b : tempBytes) {
            data.add(b);
        }
        data.add((byte) 0x39); //配置文件通知 指令
        //命令顺序号
        tempBytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(seq).array();
        for (byte b : tempBytes) {
            data.add(b);
        }
        data.addAll(playload);
        //CRC校验码
        short crc16 = (short) CRC16.getCRC16(data.toArray(new Byte[0]));
        tempBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(crc16).array();
        for (byte b : tempBytes) {
            data.add(b);
        }
        // The boxed list is copied into the primitive array that the publish call receives.
        byte[] byteArray = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            byteArray[i] = data.get(i);
        }
        return byteArray;
    }

    /**
     * Zips either the catalogPath directory or the loose files of rootPath into a timestamp-named
     * .sppkg inside rootPath, uploads it as an attachment, then deletes rootPath, zip included.
     * Returns (fileId, fileKey), both empty strings when the zip file could not be opened.
     */
    private Tuple zipAndUploadFiles(RecordSet rs, String rootPath, String catalogPath) {
        // 指定要压缩的文件夹路径和目标压缩文件路径
        File folder = new File(rootPath);
        // 压缩文件名带当前时间
        String zipPath = rootPath + File.separator + "zip" + System.currentTimeMillis() + ".sppkg";

        // 获取当前目录（rootPath）下的所有文件和文件夹
        File[] listFiles = folder.listFiles();
        // A folder that lists as null or empty fails here before any archive is created.
        if (ArrayUtils.isEmpty(listFiles)) {
            throw new AppException("路径" + rootPath + "下没有文件");
        }
        try {
            if (StringUtils.isNotBlank(catalogPath)) {
                // The same password constant protects the archive in both branches.
                ZipUtil.packageZip(catalogPath, zipPath, EdgeConfigConstants.ZIP_PASSWORD);
            } else {
                ZipUtil.packageZip( Arrays.asList(folder.listFiles()), zipPath, EdgeConfigConstants.ZIP_PASSWORD);
            }
        } catch (Exception e) {
            logger.error("工程配置，下发配置时压缩文件异常", e);
            throw new AppException("下发配置时压缩文件异常，请联系管理员");
        }
        // 上传至MINIO,获取文件id和key
        String fileId = "";
        String fileKey = "";
        try {
            FileInputStream fileInputStream = new FileInputStream(zipPath);
            // putObject receives the stream with the arguments org.sppkg and apps; the returned
            // map supplies the id and key placed in the tuple.
            Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment").call("putObject", fileInputStream, "org.sppkg", "apps");
            fileId = (String) upload.get("id");
            fileKey = (String) upload.get("key");
        } catch (FileNotFoundException e) {
            logger.error("工程配置，上传文件到minio失败，文件找不到");
        }
        // The commit runs whether or not the upload succeeded, persisting the attachment record
        // before the local folder is removed.
        rs.getMeta().commit();
        try {
            // Deleting rootPath removes the generated .scfg files and the zip, so the next run for
            // this gateway starts from an empty folder unless this deletion fails.
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            logger.error("工程配置，删除文件夹失败，路径：{}", rootPath);
        }
        return new Tuple(fileId, fileKey);
    }


    /**
     * @param rs        数据源
     * @param gatewayId smdc id
     * @description: //获取json拼接
     */
    @SDK.MethodService(description = "工程配置json文件内容")
    public Map<String, Object> getAllJson(RecordSet rs, String gatewayId, String optEntityIdRequestId) {
        // 取出gateway(SMDC实体),查询相同gateway下的所有实体,判断是否都已启用
        Filter filter = Filter.equal("gateway", gatewayId);
        // All children of the gateway are loaded, up to 100000; deviceIds drives the configuration
        // lookup and disableDeviceIds holds those whose is_enable is not "1".
        List<Map<String, Object>> childEntitys = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("id", "is_enable"), 100000, 0, null);
        // 全部下发
        List<String> deviceIds = childEntitys.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
        List<String> disableDeviceIds = childEntitys.stream().filter(bean -> !"1".equals(bean.get("is_enable"))).map(bean -> (String) bean.get("id")).collect(Collectors.toList());
        //操作配置
        String opt = "";
        //操作对应的实体Id
        String optEntityId = null;
        // The operation string must split into exactly three parts for opt and optEntityId to be
        // set; stop_E1_R9 gives opt stop and optEntityId E1. Any other shape leaves opt empty, so
        // no start or stop override applies.
        if (StringUtils.isNotBlank(optEntityIdRequestId)) {
            //操作实体Id对应的请求Id
            String[] optList = optEntityIdRequestId.split("_");
            if (optList.length == 3) {
                opt = optList[0];
                optEntityId = optList[1];
            }
        }
        //处理禁用实体
        if ("stop".equals(opt) && !disableDeviceIds.contains(optEntityId)) {
            //不包含需要加入到disableDeviceIds集合中，证明启停有效
            disableDeviceIds.add(optEntityId);
        } else if ("start".equals(opt) && disableDeviceIds.contains(optEntityId)) {
            //包含则从disableDeviceIds集合中移除
            disableDeviceIds.remove(optEntityId);
        }
        // After the override, a stop target counts as disabled and a start target as enabled for
        // this build only; is_enable itself is not changed. Configuration is fetched for every
        // child, so disabled devices still appear in IOLink Devices and are only left out of
        // PropertyUpdataModel.
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta().get("iiot_config_iolink_device").call("getJsonByEntityIds", deviceIds);
        if (deviceList == null || deviceList.isEmpty()) {
            throw new AppException("工程配置，smdc下的设备的通讯配置数据还没配置，smdc的id:" + gatewayId);
        }
        List<Map<String, Object>> iotServiceDeviceProperty = new ArrayList<>();
        for (Map<String, Object> deviceItem : deviceList) {
            // Entries without iotServiceProperty or without an Id contribute nothing to IOTService
            // but stay in the IOLink device list.
            if (deviceItem.get("iotServiceProperty") == null) {
                continue;
            }
            // remove both takes the property block and strips it from the device map, so it is not
            // serialized into IOLink.scfg.
            Map<String, Object> iotServiceProperty = (Map<String, Object>) deviceItem.remove("iotServiceProperty");
            if (!iotServiceProperty.containsKey("Id")) {
                continue;
            }
            String entityId = iotServiceProperty.get("Id").toString();
            if (disableDeviceIds.contains(entityId)) {
                continue;
            }
            // 获取iotServiceProperty的属性名， 与ioTag进行匹配，同步IsReport
            List<Map<String, Object>> ioTags = (List<Map<String, Object>>) deviceItem.get("IoTags");
            List<Map<String, Object>> properties = (List<Map<String, Object>>) iotServiceProperty.get("Properties");
            for (Map<String, Object> property : properties) {
                String id = (String) property.get("Id");
                // Each service property is matched to the first IoTag whose Name equals its Id;
                // that tag's IsReport, when present, overwrites the property's, so both files
                // agree. Unmatched properties keep their own IsReport.
                Optional<Map<String, Object>> optionalMap = ioTags.stream().filter(ioTag -> ioTag.get("Name").equals(id)).findFirst();
                if (optionalMap.isPresent()) {
                    Map<String, Object> tagMap = optionalMap.get();
                    if (tagMap.containsKey("IsReport")) {
                        property.put("IsReport", tagMap.get("IsReport"));
                    }
                }
            }
            iotServiceDeviceProperty.add(iotServiceProperty);
        }
        //拼IOLink.scfg的json
        Map<String, Object> deviceGroupNamesItem = new HashMap<>();
        deviceGroupNamesItem.put("Name", "IO");
        List<Map<String, Object>> deviceGroupNames = new ArrayList<>();
        deviceGroupNames.add(deviceGroupNamesItem);
        Map<String, Object> iolinkData = new HashMap<>();
        // The fixed ClassType string and the single group named IO form the envelope around the
        // device list.
        iolinkData.put("ClassType", "SIE.SCADA.IOCore.DAQManager,SIE.SCADA.IOCore.dll");
        iolinkData.put("Devices", deviceList);
        iolinkData.put("DeviceGroupNames", deviceGroupNames);
        iolinkData.put("Name", "IO");
        iolinkData.put("Description", "");

        //查询SMDC下的变量列表
        List<Map<String, Object>> smdcVariableList = (List<Map<String, Object>>) rs.getMeta().get("iiot_config_tag_variable")
                .call("searchVariablesList", Filter.equal("EntityId", gatewayId), Arrays.asList("*"), 30000, 0, null);
        //拼装IOTService.scfg的json
        Map<String, Object> iotServiceData = (Map<String, Object>) rs.getMeta().get("iiot_config_iot_service_property")
                .call("getIotServiceSmdcJson", gatewayId, smdcVariableList);

        // The gateway-level PropertyUpdataModel is extended with the per-device blocks collected
        // above; if the builder returns none, the device blocks are not added at all.
        List<Map<String, Object>> propertyUpdataModel = (List<Map<String, Object>>) iotServiceData.get("PropertyUpdataModel");
        // Reporting is switched only when the three-part operation targets the gateway itself:
        // stop sets EnableReport false, any other operation sets it true.
        if (StringUtils.isNotBlank(optEntityIdRequestId) && gatewayId.equals(optEntityId)) {
            Map<String, Object> serverConfig = (Map<String, Object>) iotServiceData.get("ServerConfig");
            if ("stop".equals(opt)) {
                serverConfig.put("EnableReport", false);
            } else {
                serverConfig.put("EnableReport", true);
            }
        }
        if (propertyUpdataModel != null) {
            propertyUpdataModel.addAll(iotServiceDeviceProperty);
            iotServiceData.put("PropertyUpdataModel", propertyUpdataModel);
        }

        //拼装TagInfo.scfg的json
        Map<String, Object> tagInfoData = (Map<String, Object>) rs.getMeta().get(EdgeConfigConstants.IIOT_CONFIG_TAG_VARIABLE)
                .call("getTagInfoJson", smdcVariableList);
        // RDDC configuration comes back as a raw string and may be blank, in which case
        // writeFileByJsonData writes no RDDC.scfg.
        String rddcJson = (String) rs.getMeta().get(EdgeConfigConstants.IIOT_SMDC_RDDC).call("getRddcJson", gatewayId);
        // 汇总IO Link， IO Service， Tag Info， RDDC的JSON
        Map<String, Object> result = new HashMap<>();
        // The keys iolink, iotService, tagInfo and rddcJson are the ones read by
        // writeFileByJsonData and fixEdgeProject.
        result.put("iolink", iolinkData);
        result.put("iotService", iotServiceData);
        result.put("tagInfo", tagInfoData);
        result.put("rddcJson", rddcJson);
        return result;
    }



    /**
     * Each of the iotService, iolink and taginfo sections is optional and processed independently;
     * the lookup maps in fileMap link edge names to entity ids.
     */
    public Boolean syncByEdgeProject(RecordSet rs, Map<String, Object> fileMap) {
        if(MapUtils.isEmpty(fileMap)) {
            throw new AppException("fileMap不能为空");
        }
        // smdcEntityId is required even though only the iotService section uses it.
        if( StringUtils.isBlank(MapUtils.getString(fileMap, "smdcEntityId"))) {
            throw new AppException("fileMap.smdcEntityId不能为空");
        }
        String smdcEntityId = MapUtils.getString(fileMap, "smdcEntityId");
        if(fileMap.containsKey("iotService")) {
            String iotService = MapUtils.getString(fileMap, "iotService");
            JSONObject responseJson = JSONObject.parseObject(iotService);
            JSONObject jsonServerConfig = responseJson.getJSONObject("ServerConfig");
            JSONArray jsonAutoRegisterModels = jsonServerConfig.getJSONArray("AutoRegisterModels");
            //处理关联上云数据
            rs.getMeta().get("iiot_config_smdc_cache").call("saveOrUpdate", new HashMap<String, Object>() {{
                put("EntityId", smdcEntityId);
                put("AutoRegisterModels", jsonAutoRegisterModels.toJSONString());
            }});
        }

        if(fileMap.containsKey("iolink")) {
            String iolink = MapUtils.getString(fileMap, "iolink");
            JSONObject responseJson = JSONObject.parseObject(iolink);
            JSONArray devices = responseJson.getJSONArray("Devices");
            // key: default_device
            Map<String, String> deviceName2EntityId = (Map<String, String>) fileMap.get("deviceName2EntityId");
            Map<String, Map<String, Object>> ioTagName2PropertySetting = (Map<String, Map<String, Object>>) fileMap.get("ioTagName2PropertySetting");

            for (Object device : devices) {
                // Nested values stay fastjson JSONObject and JSONArray, which implement Map and
                // List, so the Channels, ProtocolConfig and IoTags casts below hold.
                Map<String, Object> edgeConfig = ((JSONObject) device).toJavaObject(Map.class);
                String defaultDevice = (String) edgeConfig.get("DefaultDevice");
                if (!MapUtils.isEmpty(deviceName2EntityId) && deviceName2EntityId.containsKey(defaultDevice)) {
                    String entityId = deviceName2EntityId.get(defaultDevice);
                    // 判断如果defaultDevice与deviceName2EntityId中的key不相等，同时value相等，则跳过
                    boolean existsOtherIoTag = false;
                    // A device is skipped when another device name maps to the same entity. With
                    // {A: E1, B: E1, C: E2}, A and B are both skipped and only C is imported, so
                    // no entity is written from two edge devices.
                    for (Map.Entry<String, String> entry : deviceName2EntityId.entrySet()) {
                        if(defaultDevice.equals(entry.getKey())) {
                            continue;
                        }
                        String entityIdEntry = entry.getValue();
                        if(entityId.equals(entityIdEntry)) {
                            existsOtherIoTag = true;
                            break;
                        }
                    }
                    if(existsOtherIoTag) {
                        continue;
                    }

                    // This may be null when no settings exist for the entity, which simply
                    // disables the merge below.
                    Map<String, Object> entityIoTagName2PropertySetting = ioTagName2PropertySetting.get(entityId);
                    // 通过编排将DeviceType填充到iiot_thing_entity
                    String deviceType = (String) edgeConfig.get("DeviceType");
                    Map<String, Object> entityMap = new HashMap<>();

                    entityMap.put("DeviceType", deviceType);
                    // DeviceType is written with whatever value the edge file holds, null
                    // included, before the blank check that guards the configuration save.
                    rs.getMeta().get("iiot_thing_entity").browse(entityId).callSuper(ConfigFileProcessor.class, "update", entityMap);
                    //入库iiot_config_iolink_device
                    if (edgeConfig != null && deviceType!=null && StringUtils.isNotBlank(deviceType.toString())) {
                        List<Map<String, Object>> edgeConfigList = new ArrayList<>();
                        edgeConfig.put("EntityId", entityId);
                        // Only the first channel is used; its ClassType selects ChannelType
                        // through ChannelEnums, and its ChannelConfig is removed before the
                        // channel is stored as a plain map.
                        JSONArray channels = (JSONArray) edgeConfig.get("Channels");
                        JSONObject channelObj = (JSONObject) channels.get(0);
                        String classType = (String) channelObj.get("ClassType");
                        String type = ChannelEnums.getType(classType);
                        edgeConfig.put("ChannelType", type);
                        channelObj.remove("ChannelConfig");
                        edgeConfig.put("Channel", channelObj.toJavaObject(Map.class));
                        JSONObject protocolConfig = (JSONObject) edgeConfig.get("ProtocolConfig");
                        Map<String, Object> protocolConfigMap = new HashMap<>();
                        // ProtocolConfig is flattened one level into protocolConfigMap: {a:{x:1},
                        // b:2} becomes {x:1, b:2}, with later keys overwriting earlier ones on
                        // collision.
                        for (Map.Entry<String, Object> entry : protocolConfig.entrySet()) {
                            String key = entry.getKey();
                            Object entryValue = entry.getValue();
                            if (entryValue instanceof Map) {
                                for (Map.Entry<?, ?> entry1 : ((Map<?, ?>) entryValue).entrySet()) {
                                    Object key1 = entry1.getKey();
                                    Object value = entry1.getValue();
                                    protocolConfigMap.put((String) key1, value);
                                }
                            } else {
                                protocolConfigMap.put(key, entryValue);
                            }
                        }
                        // A missing EnableRDDCPort defaults to false.
                        if (!edgeConfig.containsKey("EnableRDDCPort")) {
                            edgeConfig.put("EnableRDDCPort", false);
                        }
                        edgeConfigList.add(edgeConfig);
                        // saveConfig is called once per device with a one-element list.
                        rs.getMeta().get("iiot_config_iolink_device").call("saveConfig", edgeConfigList);
                    }

                    List<Map<String, Object>> ioTags = (List<Map<String, Object>>) edgeConfig.get("IoTags");
                    if (ioTags != null && ioTags.size() > 0) {
                        for (Map<String, Object> map : ioTags) {
                            map.put("DeviceType", deviceType);
                            map.put("EntityId", entityId);
                            // ReadWriteMode is normalized to a string, "0" when absent.
                            if (map.containsKey("ReadWriteMode")) {
                                map.put("ReadWriteMode", map.get("ReadWriteMode").toString());
                            } else {
                                map.put("ReadWriteMode", "0");
                            }

                            String name = (String) map.get("Name");
                            if (!MapUtils.isEmpty(entityIoTagName2PropertySetting)) {
                                if (entityIoTagName2PropertySetting.containsKey(name)) {
                                    Map propertyMap = (Map) entityIoTagName2PropertySetting.get(name);
                                    // Settings for a tag whose Name matches are merged over the
                                    // tag, then the nested Address map is flattened into Address*
                                    // fields with DataType defaulting to "1". Once a setting
                                    // matches, Address and its Cycle must be present.
                                    map.putAll(propertyMap);
                                    Map<String, Object> addressMap = (Map) map.remove("Address");
                                    map.put("AddressRegister", addressMap.get("Register"));
                                    map.put("AddressRegNo", addressMap.get("RegNo"));
                                    map.put("AddressBitNo", addressMap.get("BitNo"));
                                    map.put("AddressLength", addressMap.get("Length"));
                                    map.put("AddressDataType", Objects.isNull(addressMap.get("DataType")) ? "1" : addressMap.get("DataType").toString());
                                    map.put("AddressCycle", addressMap.get("Cycle").toString());
                                }
                            }
                        }
                        //入库iiot_config_base_iotags 仅存CustomPropertyId非空的数据到库
                        List<Map<String, Object>> saveList = ioTags.stream().filter(u -> u.containsKey("CustomPropertyId")).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(saveList)) {
                            rs.getMeta().get("iiot_config_base_iotags").call("batchSave", saveList);
                        }
                    }
                }
            }
        }

        if(fileMap.containsKey("taginfo")) {
            String taginfo = MapUtils.getString(fileMap, "taginfo");
            JSONObject tagInfoJson = JSONObject.parseObject(taginfo);
            JSONArray tags = tagInfoJson.getJSONArray("Tags");
            // The map takes a TagInfo tag Name to an entityId_propertyId string; tags with no
            // entry are discarded.
            Map TagName2EntityAndProperty = (Map) fileMap.get("TagName2EntityAndProperty");
            List<Map<String, Object>> tagMapList = new ArrayList<>();
            for (Object tag : tags) {
                Map<String, Object> tagMap = ((JSONObject) tag).toJavaObject(Map.class);
                String name = (String) tagMap.get("Name");
                if (!MapUtils.isEmpty(TagName2EntityAndProperty)){
                    if (TagName2EntityAndProperty.containsKey(name)) {
                        String tempId = (String) TagName2EntityAndProperty.get(name);
                        // The limit of 2 keeps later underscores in the property id: E1_temp_max
                        // gives EntityId E1 and CustomPropertyId temp_max.
                        String[] partStr = tempId.split("_", 2);
                        tagMap.put("EntityId", partStr[0]);
                        tagMap.put("CustomPropertyId", partStr[1]);
                        tagMapList.add(tagMap);
                    }
                }
            }
            //保存入库iiot_config_tag_variable，按照EntityId进行分组，然后批量保存
            Map<String, List<Map<String, Object>>> groupedTemps = tagMapList.stream()
                    .collect(Collectors.groupingBy(map -> (String) map.get("EntityId")));
            // 对分组后的结果进行操作
            RecordSet configTagVariableRs = rs.getMeta().get("iiot_config_tag_variable");
            // save runs once per entity with all of its tags, after each tag's ClassType has been
            // translated by getDataType into AddressDataType.
            for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
                String entityId = entry.getKey();
                List<Map<String, Object>> tempList = entry.getValue();
                for (Map<String, Object> map : tempList) {
                    String classType = (String) map.get("ClassType");
                    String dataType = getDataType(classType);
                    map.put("AddressDataType", dataType);
                }
                configTagVariableRs.call("save", entityId, tempList);
            }
        }

        return true;
    }

    /**
     * Maps a TagInfo ClassType name to its AddressDataType code string; unknown names fall back to
     * "0", the same code as BoolTag, and a null classType throws NullPointerException from the
     * string switch.
     */
    private String getDataType(String classType) {
        String dataType;
        switch (classType) {
            case "BoolTag":
                dataType = "0";
                break;
            case "LongTag":
                dataType = "1";
                break;
            case "DoubleTag":
                dataType = "3";
                break;
            case "StringTag":
                dataType = "4";
                break;
            case "SByteTag":
                dataType = "6";
                break;
            case "ByteTag":
                dataType = "7";
                break;
            case "Int16Tag":
                dataType = "8";
                break;
            case "Uint16Tag":
                dataType = "9";
                break;
            case "Int32Tag":
                dataType = "10";
                break;
            case "Uint32Tag":
                dataType = "11";
                break;
            case "FloatTag":
                dataType = "12";
                break;
            case "DatetimeTag":
                dataType = "13";
                break;
            case "DynamicTag":
                dataType = "14";
                break;
            default:
                dataType = "0";
                break;
        }
        return dataType;
    }



    /**
     * 以工程配置数据为准，修复工程协同数据
     */
    public Boolean fixEdgeProject(RecordSet rs, String smdcId) {
        Set<String> smdcIds = new HashSet<>();
        // A blank id means every entity with entity_type "3", up to 10000; otherwise only the
        // given SMDC is processed.
        if (StringUtils.isBlank(smdcId)) {
            List<Map<String, Object>> smdcMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("entity_type", "3"), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isEmpty(smdcMapList)) {
                logger.warn("修复工程协同数据失败，未找到SMDC实体信息");
                // false is returned only when bulk mode finds no candidate.
                return false;
            }
            List<String> idList = smdcMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            smdcIds.addAll(idList);
        } else {
            smdcIds.add(smdcId);
        }
        RecordSet edgeProjectRs = rs.getMeta().get("iiot_edgesync");
        for (String id : smdcIds) {
            logger.info("已工程配置数据为准，修复工程协同数据，当前SMDCID为{}", id);
            // 查询所有json
            Map<String, Object> jsonResult;
            try {
                // getAllJson is invoked through rs.call with no operation string, so no start or
                // stop override applies and the build reflects stored is_enable values only.
                jsonResult = (Map<String, Object>) rs.call("getAllJson", id, null);
            } catch (Exception e) {
                // A single requested SMDC passes the error to the caller; in bulk mode the SMDC is
                // logged and skipped so the others still run.
                if (StringUtils.isNotBlank(smdcId)) {
                    throw e;
                }
                logger.warn("已工程配置数据为准，修复工程协同数据失败，获取json数据异常，smdcId:{}", id, e);
                continue;
            }
            if (MapUtils.isEmpty(jsonResult)) {
                logger.warn("已工程配置数据为准，修复工程协同数据失败，json数据为空");
                continue;
            }
            Map<String, Object> iolinkMap = (Map<String, Object>) jsonResult.get("iolink");
            if (!iolinkMap.containsKey("Devices")) {
                logger.warn("已工程配置数据为准，修复工程协同数据失败，iolink数据为空");
                continue;
            }
            String path = File.separator + "tempFile" + File.separator + "apps" + File.separator + "edgeConfig" + File.separator + "uploads" + File.separator + id;

            //指定文件写入路径
            String writePath = path + File.separator + id + "工程" + File.separator + "Modules";
            String zipPath = path + File.separator + id + "工程";
            //按照路径创建文件夹写
            writeFileByJsonData(rs, id, writePath, jsonResult, null);
            // 压缩文件并保存至MINIO
            Tuple fileTuple = zipAndUploadFiles(rs, path, zipPath);
            // The file key, not the id, is what importEnginProcess consumes; an empty key from a
            // failed upload skips this SMDC.
            String fileKey = (String) fileTuple.getItem2();
            if (StringUtils.isBlank(fileKey)) {
                logger.warn("已工程配置数据为准，修复工程协同数据失败，fileKey数据为空");
                continue;
            }
            logger.info("工程配置数据同步至工程协同开始，文件Key:{},smdcId:{}", fileKey, id);
            //是否从网关端同步
            Boolean fromEdgeConfig = true;
            edgeProjectRs.call("importEnginProcess", fileKey, id, fromEdgeConfig);
            logger.info("工程配置数据同步至工程协同结束，文件Key:{},smdcId:{}", fileKey, id);
        }
        // true is returned once every SMDC has been attempted, even when some were skipped.
        return true;
    }
}
