/*
 * Validates a device and its gateway (smdc), then builds and pushes that gateway's project
 * configuration to it. configSendSmdc only checks that both are enabled and online and publishes
 * "gatewayId|optEntityId" on a Redis channel. executeConfigSendSmdc takes those same two values
 * and does the delivery. It builds three JSON documents with getAllJson, applies the optional
 * stop/start operation, and writes them as .scfg files into a per-gateway temp directory. It then
 * zips and uploads that directory, publishes a FileIssued message carrying the download URL to
 * every live session, and records the attempt in iiot_config_log. The temp directory is shared by
 * the write, zip and upload steps, and is deleted once the upload is done.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.common.message.Data;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.iiot.apps.config.model.utils.ZipUtil;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 设备配置
 */
@SDK.Model(name = "iiot_config_file_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置的设备配置")
public class ConfigFileProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ConfigFileProcessor.class);

    /**
     * Resolves the gateway first: a directConn entity is its own gateway; otherwise the gateway
     * field is either a map whose "value" holds the id or the id itself. Returns true once the
     * order is queued, not when it is delivered; every failed check throws.
     */
    @SDK.MethodService(description = "工程配置下发")
    public Boolean configSendSmdc(RecordSet rs, String EntityId, String optEntityId) {
        List<String> properties = Arrays.asList(
                new String[]{"is_enable", "gateway", "networkmode", "sie_online"});
        // Limit 1 and offset 0, so only the first match is used.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", EntityId), properties, 1, 0, null);
        if (entityList.size() == 0) {
            throw new MetaException("找不到当前实体，请检查参数");
        }
        Map<String, Object> entityItem = entityList.get(0);
        String gatewayId = null;
        if ("directConn".equals(entityItem.get("networkmode"))) {
            gatewayId = EntityId;
        } else {
            Object gatewayData = entityItem.get("gateway");
            if (gatewayData == null) {
                gatewayId = null;
            } else if (gatewayData instanceof Map) {
                // For example, a gateway field of {"value":"g1"} yields "g1".
                gatewayId = ((Map) gatewayData).get("value").toString();
            } else {
                gatewayId = gatewayData.toString();
            }
        }
        // 实体本身就是smdc时，验证其在线状态
        if (EntityId.equals(gatewayId) && !"1".equals(entityItem.get("sie_online"))) {
            throw new UserException("该smdc未连接，无法下发工程文件");
        }
        // 验证网关状态
        List<String> gatewayProperties = Arrays.asList(new String[]{"is_enable", "sie_online"});
        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", gatewayId), gatewayProperties, 1, 0, null);
        if (gatewayList.size() == 0) {
            throw new MetaException("找不到当前实体，请检查参数");
        }
        Map<String, Object> gatewayItem = gatewayList.get(0);
        if (!"1".equals(gatewayItem.get("is_enable"))) {
            throw new MetaException("该设备关联的SMDC已停用，请先启用实体，再下发工程");
        }
        if (!"1".equals(gatewayItem.get("sie_online"))) {
            throw new MetaException("该设备关联的SMDC未连接，无法下发工程文件");
        }
        RecordSet redis = rs.getMeta().get("redis_utils", new String[]{});
        // The payload joins the gateway id and the operation, e.g. "g1|stop_d7".
        redis.call("publish", new Object[]{"iiot:queue:data:order:project_config", gatewayId + "|" + optEntityId});
        return true;
    }

    /**
     * Needs at least one live netty_channel session for the gateway, otherwise it throws before
     * anything is built. getAllJson throws too if the gateway's devices have no communication
     * config.
     */
    public Boolean executeConfigSendSmdc(RecordSet rs, String gatewayId, String optEntityId) {
        RecordSet sessions = (RecordSet) rs.getMeta().get("net_manager",
                new String[0]).call("findSessions", new Object[]{"netty_channel", "iiot_access", "1", gatewayId});
        if (sessions == null || !sessions.any()) {
            throw new UserException("设备关联的smdc未连接，无法下发工程文件");
        }
        Map<String, Object> jsonData = getAllJson(rs, gatewayId); //  获取组装好的配置数据json
        Map<String, Object> iolinkJson = (Map<String, Object>) jsonData.get("iolink");
        Map<String, Object> iotServiceJson = (Map<String, Object>) jsonData.get("iotService");
        // The operation string has the form operation_entityId and is ignored unless split on "_"
        // gives exactly two parts. "stop_g1" on the gateway itself turns EnableReport off, and any
        // other operation on it turns it on. For a device id, only "stop" has an effect: it drops
        // that device's entries from PropertyUpdataModel.
        if (StringUtils.isNotBlank(optEntityId)) {
            String[] optList = optEntityId.split("_");
            if (optList.length == 2) {
                String operation = optList[0];
                String operationEntityId = optList[1];
                if (operationEntityId.equals(gatewayId)) {
                    // 操作对象是smdc，控制整个smdc是否上报数据
                    Map<String, Object> serverConfig = (Map<String, Object>) iotServiceJson.get("ServerConfig");
                    if ("stop".equals(operation)) {
                        serverConfig.put("EnableReport", false);
                    } else {
                        serverConfig.put("EnableReport", true);
                    }
                } else {
                    // 指定某个设备不上报数据
                    if ("stop".equals(operation)) {
                        List<Map<String, Object>> propertyUpdataModel =
                                (List<Map<String, Object>>) iotServiceJson.get("PropertyUpdataModel");
                        // 去掉被停用的设备的 PropertyUpdataModel 数据项
                        propertyUpdataModel = propertyUpdataModel.stream()
                                .filter((bean) -> !operationEntityId.equals(bean.get("Id")))
                                .collect(Collectors.toList());
                        iotServiceJson.put("PropertyUpdataModel", propertyUpdataModel);
                    }
                }
            }
        }
        Map<String, Object> tagInfoJson = (Map<String, Object>) jsonData.get("tagInfo");
        // Absolute path per gateway, e.g. /tempFile/apps/edgeConfig/uploads/g1 on a Unix-style
        // separator.
        String rootPath =
                File.separator + "tempFile" + File.separator + "apps" + File.separator + "edgeConfig" + File.separator + "uploads" + File.separator + gatewayId;

        File rootPathFile = new File(rootPath);
        if (!rootPathFile.exists()) {
            rootPathFile.mkdirs();
        }
        String iolinkFilePath = rootPath + File.separator + "IOLink.scfg";
        String iotServiceFilePath = rootPath + File.separator + "IOTService.scfg";
        String tagInfoFilePath = rootPath + File.separator + "TagInfo.scfg";

        // Each .scfg file is deleted before it is written, so files from an earlier run for this
        // gateway do not linger.
        File iolinkFile = new File(iolinkFilePath);
        if (iolinkFile.exists()) {
            iolinkFile.delete();
        }
        try (FileWriter fw = new FileWriter(iolinkFile)) {
            fw.write(JSON.toJSONString(iolinkJson));
        } catch (IOException e) {
            logger.error("工程配置，IOLink.scfg文件生成异常，实体id:{}", gatewayId, e);
        }
        File iotServiceFile = new File(iotServiceFilePath);
        if (iotServiceFile.exists()) {
            iotServiceFile.delete();
        }
        try (FileWriter fw = new FileWriter(iotServiceFilePath)) {
            // WriteMapNullValue keeps null-valued keys in IOTService.scfg; the other two files are
            // serialised without it.
            fw.write(JSON.toJSONString(iotServiceJson,
                    SerializerFeature.WriteMapNullValue));
        } catch (IOException e) {
            logger.error("工程配置，iotService.scfg文件生成异常，实体id:{}", gatewayId, e);
            throw new UserException("工程配置，iotService.scfg文件生成异常，实体id" + gatewayId);
        }
        File tagInfoFile = new File(tagInfoFilePath);
        if (tagInfoFile.exists()) {
            tagInfoFile.delete();
        }
        try (FileWriter fw = new FileWriter(tagInfoFilePath)) {
            fw.write(JSON.toJSONString(tagInfoJson));
        } catch (IOException e) {
            logger.error("工程配置，TagInfo.scfg文件生成异常，实体id:{}", gatewayId, e);
            throw new UserException("工程配置，TagInfo.scfg文件生成异常，实体id" + gatewayId);
        }

        // 压缩目录下的配置文件并上传
        String fileId = zipAndUploadFiles(rs, rootPath);
        // The gateway's mark is read here because it forms the topic in sendOrderToSmdc.
        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("id", gatewayId),
                        Arrays.asList(new String[]{"mark"}), 1, 0, null);
        if (gatewayList == null || gatewayList.size() == 0) {
            throw new UserException("该设备关联的网关" + gatewayId + "已不存在");
        }
        String entityMark = (String) gatewayList.get(0).get("mark");

        sendOrderToSmdc(rs, gatewayId, entityMark, fileId, sessions);
        RecordSet redis = rs.getMeta().get("redis_utils", new String[]{});
        // Removes the gateway from the offline hash only after the order has been sent.
        redis.call("hdel", new Object[]{"iiot:data:edgeConfig:offline", Arrays.asList(gatewayId)});
        return true;
    }

    /**
     * Builds one FileIssued message (requestId is the same millisecond timestamp as ts) and
     * publishes it to each session. It writes a log row whether or not publishing succeeded.
     */
    private void sendOrderToSmdc(RecordSet rs, String entityId, String entityMark,
                                 String fileId, RecordSet sessions) {
        String topic = String.format("SIIOT/Edge/%s", entityMark);
        long ts = System.currentTimeMillis();
        Message msg = new Message();
        msg.ts = ts;
        msg.reporter = "iiot";
        msg.requestId = String.valueOf(ts);
        msg.type = "FileIssued";
        Data data = new Data();
        data.dataType = "IOTService/DownloadProjectConfig";
        data.params = new LinkedHashMap<>();

        String fullUrl = (String) rs.getMeta().get("iiot_thing_entity")
                .call("getIpAddressById", new Object[]{entityId, "api"});
        URL url = null;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new UserException("找不到ip和端口配置，请检查系统配置");
        }
        data.params.put("url", String.format("http://%s:%s/api/file/download?id=%s",
                url.getHost(), url.getPort(), fileId));
        msg.data = data;
        String sendStr = JSON.toJSONString(msg);
        Boolean isSuccess = true;
        String sendMsg = String.format("配置下发：topic:【%s】,消息内容：【%s】", topic, sendStr);
        try {
            // An exception from any session ends the loop, so later sessions are skipped, and the
            // log row records failure plus the exception text.
            for (RecordSet session : sessions) {
                session.call("publish", new Object[]{sendStr.getBytes(StandardCharsets.UTF_8), topic, 0, false});
            }
            logger.debug(sendMsg);
        } catch (Exception ex) {
            isSuccess = false;
            sendMsg += ex.toString();
            logger.error("配置下发");
        }
        // Final copies are needed because the anonymous map's initializer can only capture
        // effectively final locals.
        String finalSendMsg = sendMsg;
        Boolean finalIsSuccess = isSuccess;
        // There may be no request in the context, for example when called off an HTTP thread; the
        // ip field is then logged as null.
        HttpServletRequest httpServletRequest =
                (HttpServletRequest) BaseContextHandler.get("request");
        String requestIp = null;
        if (httpServletRequest != null) {
            requestIp = IPUtil.getIpAddr(httpServletRequest);
        }
        String finalRequestIp = requestIp;
        rs.getMeta().get("iiot_config_log")
                .create(new HashMap<String, Object>() {
                    {
                        put("belong_smdc", entityId);
                        put("operation_time", new Date());
                        put("operation", "工程配置下发");
                        put("result", finalIsSuccess ? "成功" : "失败");
                        put("remark", finalSendMsg);
                        put("ip", finalRequestIp);
                    }
                });
    }

    /**
     * Zips the directory's files into zip<millis>.sppkg in that same directory, uploads the
     * archive through meta_attachment.putObject, and returns the "id" from the upload result.
     */
    private String zipAndUploadFiles(RecordSet rs, String rootPath) {
        File folder = new File(rootPath);
        String zipPath = rootPath + File.separator + "zip" + System.currentTimeMillis() +
                ".sppkg";
        File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();

        String fileId;
        try {
            // listFiles is evaluated as an argument before packageZip runs, so the archive being
            // created is not in the list and is not packed into itself.
            ZipUtil.packageZip(Arrays.asList(folder.listFiles()), zipPath,
                    EdgeConfigConstants.ZIP_PASSWORD);
            fileId = "";
        } catch (Exception e) {
            logger.error("工程配置，下发配置时压缩文件异常", e);
            throw new UserException("下发配置时压缩文件异常，请联系管理员");
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(zipPath));
            Map<String, Object> upload =
                    (Map<String, Object>) rs.getMeta().get("meta_attachment")
                            .call("putObject",
                                    new Object[]{fileInputStream, "org.sppkg", "apps"});
            fileId = (String) upload.get("id");
        } catch (FileNotFoundException e) {
            logger.error("工程配置，上传文件到minio失败，文件找不到");
        }
        File rootFile = new File(rootPath);
        try {
            // Removes the whole directory, including the .scfg files and the archive, after the
            // upload.
            FileUtils.deleteDirectory(rootFile);
        } catch (IOException e) {
            logger.error("工程配置，删除文件夹失败，路径：{}", rootPath);
        }
        return fileId;
    }

    /**
     * Collects the gateway's child entities (up to 100000) and loads their communication configs.
     * It separates each device's iotServiceProperty from that device's IOLink entry. It returns a
     * map with the keys iolink, iotService and tagInfo.
     */
    @SDK.MethodService(description = "工程配置json文件内容")
    public Map<String, Object> getAllJson(RecordSet rs, String gatewayId) {
        Filter filter = Filter.equal("gateway", gatewayId);
        List<Map<String, Object>> childEntitys = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList(new String[]{"id", "is_enable"}), 100000, 0, null);

        List<String> deviceIds =
                childEntitys.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
        // Any is_enable other than "1", including a missing value, counts as disabled.
        List<String> disableDeviceIds =
                childEntitys.stream().filter(bean -> !"1".equals(bean.get("is_enable"))).map(bean -> (String) bean.get("id")).collect(Collectors.toList());
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta().get("iiot_config_iolink_device").call("getJsonByEntityIds", new Object[]{deviceIds});
        if (deviceList == null || deviceList.isEmpty()) {
            throw new UserException("工程配置，smdc下的设备的通讯配置数据还没配置，smdc的id:" + gatewayId);
        }
        List<Map<String, Object>> iotServiceDeviceProperty = new ArrayList<>();
        for (Map<String, Object> deviceItem : deviceList) {
            if (deviceItem.get("iotServiceProperty") == null) {
                continue;
            }
            // Removing the key from the device map keeps iotServiceProperty out of the IOLink
            // Devices list. Disabled devices stay in Devices but are left out of
            // PropertyUpdataModel.
            Map<String, Object> iotServiceProperty = (Map<String, Object>) deviceItem.remove(
                    "iotServiceProperty");
            if (!iotServiceProperty.containsKey("Id")) {
                continue;
            }
            String entityId = iotServiceProperty.get("Id").toString();
            // 过滤掉已停用的设备实体
            if (!disableDeviceIds.contains(entityId)) {
                iotServiceDeviceProperty.add(iotServiceProperty);
            }
        }
        Map<String, Object> deviceGroupNamesItem = new HashMap<>();
        deviceGroupNamesItem.put("Name", "IO");
        List<Map<String, Object>> deviceGroupNames = new ArrayList<>();
        deviceGroupNames.add(deviceGroupNamesItem);
        Map<String, Object> iolinkData = new HashMap<>();
        iolinkData.put("ClassType", "SIE.SCADA.IOCore.DAQManager,SIE.SCADA.IOCore.dll");
        iolinkData.put("Devices", deviceList);
        iolinkData.put("DeviceGroupNames", deviceGroupNames);
        iolinkData.put("Name", "IO");
        iolinkData.put("Description", "");

        // Loads up to 30000 of the gateway's tag variables with all fields; the same list feeds
        // both the IOTService and TagInfo builders.
        List<Map<String, Object>> smdcVariableList = (List<Map<String, Object>>) rs.getMeta().get("iiot_config_tag_variable").call("searchVariablesList", new Object[]{Filter.equal("EntityId", gatewayId), Arrays.asList(new String[]{"*"}), 30000, 0, null});

        Map<String, Object> iotServiceData = (Map<String, Object>) rs.getMeta().get("iiot_config_iot_service_property").call("getIotServiceSmdcJson", new Object[]{gatewayId, smdcVariableList});
        // 将下层的设备的PropertyUpdataModel拼接到smdc顶层的PropertyUpdataModel中
        List<Map<String, Object>> propertyUpdataModel =
                (List<Map<String, Object>>) iotServiceData.get("PropertyUpdataModel");
        // If the gateway's IOTService JSON has no PropertyUpdataModel, the collected device
        // entries are not added anywhere.
        if (propertyUpdataModel != null) {
            if (iotServiceDeviceProperty != null) {
                propertyUpdataModel.addAll(iotServiceDeviceProperty);
            }
            iotServiceData.put("PropertyUpdataModel", propertyUpdataModel);
        }

        Map<String, Object> tagInfoData =
                (Map<String, Object>) rs.getMeta().get(EdgeConfigConstants.IIOT_CONFIG_TAG_VARIABLE).call("getTagInfoJson", new Object[]{smdcVariableList});

        Map<String, Object> result = new HashMap<>();
        result.put("iolink", iolinkData);
        result.put("iotService", iotServiceData);
        result.put("tagInfo", tagInfoData);
        return result;
    }
}
