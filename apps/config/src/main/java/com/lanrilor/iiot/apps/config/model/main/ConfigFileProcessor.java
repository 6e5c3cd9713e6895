/*
 * Builds, packs and delivers project configuration for an SMDC gateway and its devices, and also
 * imports configuration parsed from edge projects back into the config models. configSendSmdc only
 * validates the entity and its gateway, then publishes a redis message. executeConfigSendSmdc does
 * the delivery in order: getAllJson gathers IOLink, IOTService, TagInfo and RDDC data from other
 * meta models; writeFileByJsonData writes them as .scfg files under a per-gateway temp directory;
 * zipAndUploadFiles packs, uploads and deletes that directory; sendOrderToSmdc publishes a
 * download order and logs it. fixEdgeProject repeats the build and upload in a project folder
 * layout for iiot_edgesync, and syncByEdgeProject saves device, IoTag and tag variable data from
 * parsed files.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.config.common.ZipUtil;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.common.enums.ChannelEnums;
import com.lanrilor.iiot.apps.config.common.message.Data;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.Tuple;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_file_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置的设备配置")
public class ConfigFileProcessor extends  Model{

    private static final Logger logger = LoggerFactory.getLogger(ConfigFileProcessor.class);

    @SDK.MethodService(description = "工程配置下发")
    public Boolean configSendSmdc(RecordSet rs, String EntityId, String optEntityIdRequestId) {
        List<String> properties = Arrays.asList("is_enable","gateway","networkmode","sie_online");
        // A single row is read by id; only the four listed properties are loaded.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", EntityId), properties, 1, 0, null);
        if (entityList.size() == 0) {
            throw new MetaException("找不到当前实体，请检查参数");
        }
        Map<String, Object> entityItem = entityList.get(0);
        String gatewayId;
        // Resolves which gateway serves the entity. With networkmode "directConn" the entity is
        // its own gateway. Otherwise the gateway field may be a map such as {"value":"G1"}, giving
        // "G1", or a plain value whose string form is used. A null gateway field leaves gatewayId
        // null.
        if ("directConn".equals(entityItem.get("networkmode"))) {
            gatewayId = EntityId;
        } else {
            Object gatewayData = entityItem.get("gateway");
            if (gatewayData == null) {
                gatewayId = null;
            } else {
                if (gatewayData instanceof Map<?, ?>) {
                    gatewayId = ((Map<?,?>) gatewayData).get("value").toString();
                } else {
                    gatewayId = gatewayData.toString();
                }
            }
        }
        // When the entity is its own gateway, its own online flag must be "1" before the gateway
        // row is looked up.
        if (EntityId.equals(gatewayId) && !"1".equals(entityItem.get("sie_online"))) {
            throw new UserException("该smdc未连接，无法下发工程文件");
        }
        List<String> gatewayProperties = Arrays.asList("is_enable","sie_online");
        // The gateway is read again with its enable and online flags; both must be "1" for the
        // order to be queued.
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
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The payload is the gateway id and the operation string joined by "|", for example
        // "G1|stop_E1_R9". The method returns true as soon as the publish call returns.
        redis.call("publish", "iiot:queue:data:order:project_config", gatewayId + "|" + optEntityIdRequestId);
        return true;
    }


    /**
     * Delivers the project to a gateway that has at least one open session, otherwise throws. The
     * steps run in a fixed order: build JSON, write files, zip and upload (which deletes the temp
     * folder), look up the gateway mark, publish the order, clear the offline flag, then resync
     * the edge project. fixEdgeProject reuses the same temp root for this gateway, so it must run
     * after zipAndUploadFiles has removed it.
     */
    public Boolean executeConfigSendSmdc(RecordSet rs, String gatewayId, String optEntityIdRequestId) {
        // 查找设备关联的smdc连接方式
        RecordSet sessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", gatewayId);
        // Sessions are looked up on the "netty_channel" / "iiot_access" channel for this gateway
        // id; the same RecordSet is later iterated to publish to every session.
        if ((sessions != null) && (sessions.any())) {
            Map<String, Object> jsonData = getAllJson(rs, gatewayId, optEntityIdRequestId);
            // Per-gateway temp folder; every file directly inside it is zipped, so it must contain
            // only the generated .scfg files.
            String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "edgeConfig" + File.separator + "uploads" + File.separator + gatewayId;
            writeFileByJsonData(rs, gatewayId, rootPath, jsonData, optEntityIdRequestId);
            // With no catalog path the zip is built from the folder's files. The tuple holds the
            // attachment id first and its key second; only the id goes into the download URL.
            Tuple fileTuple = zipAndUploadFiles(rs, rootPath, null);
            String fileId = (String) fileTuple.getItem1();
            List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", gatewayId), Arrays.asList("mark"), 1, 0, null);
            if ((gatewayList == null) || (gatewayList.size() == 0)) {
                throw new UserException("该设备关联的网关" + gatewayId + "已不存在");
            }
            String entityMark = (String) gatewayList.get(0).get("mark");
            // The operation string is expected as operation_entityId_requestId. For "stop_E1_R9"
            // the request id is "R9", and it becomes the message requestId. When the string is
            // blank, sendOrderToSmdc falls back to a timestamp.
            String requestId = null;
            if (StringUtils.isNotBlank(optEntityIdRequestId)) {
                String[] optList = optEntityIdRequestId.split("_");
                requestId = optList[2];
            }
            sendOrderToSmdc(rs, gatewayId, entityMark, fileId, sessions, requestId);

            //发送消息恢复edge离线标签
            RecordSet redis = rs.getMeta().get("redis_utils");
            // Removes this gateway's field from the iiot:data:edgeConfig:offline hash once the
            // order has been published.
            redis.call("hdel", "iiot:data:edgeConfig:offline", Arrays.asList(gatewayId));
            //将工程配置数据同步至工程协同
            try {
                // Failures here are only logged, so a successful delivery still returns true even
                // when the edge project resync fails.
                fixEdgeProject(rs, gatewayId);
            } catch (Exception e) {
                logger.error("工程配置下发,同步数据至工程协同失败:" + e);
                e.printStackTrace();
            }
            return true;
        }
        throw new UserException("设备关联的smdc未连接，无法下发工程文件");
    }

    // 根据json数据生成文件
    private void writeFileByJsonData(RecordSet rs, String gatewayId, String rootPath, Map<String, Object> jsonData, String optEntityId) {
        // Writes the four sections of jsonData as IOLink.scfg, IOTService.scfg, TagInfo.scfg and
        // RDDC.scfg under rootPath, creating the directory if needed and replacing existing files.
        // Only a two-part "operation_entityId" string changes the data here; null, blank or
        // three-part strings leave it untouched.
        Map<String, Object> iolinkJson = (Map<String, Object>) jsonData.get("iolink");
        Map<String, Object> iotServiceJson = (Map<String, Object>) jsonData.get("iotService");
        String rddcJson = MapUtils.getString(jsonData, "rddcJson");
        //处理停用/启用 下发工程时  smdc和其下设备修改是否上报
        if (StringUtils.isNotBlank(optEntityId)) {
            String[] optList = optEntityId.split("_");
            if (optList.length == 2) {
                String operation = optList[0];
                String operationEntityId = optList[1];
                // When the operation targets the gateway itself, its ServerConfig.EnableReport is
                // false for "stop" and true for any other operation. For a device, only "stop"
                // applies: that device's entry is dropped from PropertyUpdataModel by matching its
                // Id.
                if (operationEntityId.equals(gatewayId)) {
                    Map<String, Object> serverConfig = (Map<String, Object>) iotServiceJson.get("ServerConfig");
                    if ("stop".equals(operation)) {
                        serverConfig.put("EnableReport", false);
                    } else {
                        serverConfig.put("EnableReport", true);
                    }
                } else {
                    if ("stop".equals(operation)) {
                        List<Map<String, Object>> propertyUpdataModel = (List<Map<String, Object>>) iotServiceJson.get("PropertyUpdataModel");
                        // The filtered list replaces the original under the same key, so the
                        // IOTService file no longer reports that device.
                        propertyUpdataModel = propertyUpdataModel.stream().filter(bean -> !operationEntityId.equals(bean.get("Id"))).collect(Collectors.toList());
                        iotServiceJson.put("PropertyUpdataModel", propertyUpdataModel);
                    }
                }
            }
        }
        Map<String, Object> tagInfoJson = (Map<String, Object>) jsonData.get("tagInfo");
        File rootPathFile = new File(rootPath);
        if (!rootPathFile.exists()) {
            rootPathFile.mkdirs();
        }
        String iolinkFilePath = rootPath + File.separator + "IOLink.scfg";
        String iotServiceFilePath = rootPath + File.separator + "IOTService.scfg";
        String tagInfoFilePath = rootPath + File.separator + "TagInfo.scfg";
        String rddcFilePath = rootPath + File.separator + "RDDC.scfg";
        // 生成 IOLink.scfg 内容
        File iolinkFile = new File(iolinkFilePath);
        if (iolinkFile.exists()) {
            iolinkFile.delete();
        }
        // IOLink and TagInfo are serialized without null-valued keys.
        try(FileWriter fw = new FileWriter(iolinkFile);){
            fw.write(JSON.toJSONString(iolinkJson));
        } catch (IOException e) {
            logger.error("工程配置，IOLink.scfg文件生成异常，实体id:{}", gatewayId, e);
            throw new UserException("工程配置，IOLink.scfg文件生成异常，实体id" + gatewayId);
        }
        // 生成 IOTService.scfg 内容
        File iotServiceFile = new File(iotServiceFilePath);
        if (iotServiceFile.exists()) {
            iotServiceFile.delete();
        }
        try(FileWriter fw = new FileWriter(iotServiceFilePath);) {
            // IOTService is written with WriteMapNullValue so null fields stay in the file as
            // explicit nulls, unlike the other sections.
            fw.write(JSON.toJSONString(iotServiceJson, SerializerFeature.WriteMapNullValue));
        } catch (IOException e) {
            logger.error("工程配置，iotService.scfg文件生成异常，实体id:{}", gatewayId, e);
            throw new UserException("工程配置，iotService.scfg文件生成异常，实体id" + gatewayId);
        }
        // 生成 TagInfo.scfg 内容
        File tagInfoFile = new File(tagInfoFilePath);
        if (tagInfoFile.exists()) {
            tagInfoFile.delete();
        }
        try (FileWriter fw = new FileWriter(tagInfoFilePath);){
            fw.write(JSON.toJSONString(tagInfoJson));
        } catch (IOException e) {
            logger.error("工程配置，TagInfo.scfg文件生成异常，实体id:{}", gatewayId, e);
            throw new UserException("工程配置，TagInfo.scfg文件生成异常，实体id" + gatewayId);
        }
        // 生成 RDDC.scfg 内容
        File rddcFile = new File(rddcFilePath);
        if (rddcFile.exists()) {
            rddcFile.delete();
        }
        try (FileWriter fw = new FileWriter(rddcFilePath);){
            // RDDC data is already a JSON string from getRddcJson and is written as-is.
            fw.write(rddcJson);
        } catch (IOException e) {
            logger.error("工程配置，RDDC.scfg文件生成异常，实体id:{}", gatewayId, e);
            throw new AppException("工程配置，RDDC.scfg文件生成异常，实体id" + gatewayId);
        }
    }

    // 通过指令下发文件给SMDC
    private void sendOrderToSmdc(RecordSet rs , String entityId, String entityMark,
                                 String fileId, RecordSet sessions, String requestId) {
        // Topic for an example mark "M01" is "SIIOT/Edge/M01".
        String topic = String.format("SIIOT/Edge/%s", entityMark);
        long ts = System.currentTimeMillis();
        // Without a request id, the message timestamp is used so every message still carries one.
        if (StringUtils.isBlank(requestId)) {
            requestId = String.valueOf(ts);
        }
        Message msg = new Message();
        msg.ts = ts;
        msg.reporter = "iiot";
        msg.requestId = requestId;
        msg.type = "FileIssued";
        Data data = new Data();
        data.dataType = "IOTService/DownloadProjectConfig";
        data.params = new LinkedHashMap<>();
        // 拼接消息推送的文件地址
        String fullUrl = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", entityId, "api");
        URL url = null;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new UserException("找不到ip和端口配置，请检查系统配置");
        }

        // Only host and port of the configured api address are kept, and the download path is
        // fixed. If the address has no explicit port, the default port of its protocol is used.
        data.params.put("url", String.format("http://%s:%s/api/file/download?id=%s", url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), fileId));
        msg.data = data;
        String sendStr = JSON.toJSONString(msg);

        // 向SMDC发布配置
        boolean isSuccess = true;
        String sendMsg = String.format("配置下发：topic:【%s】,消息内容：【%s】", topic, sendStr);
        try {
            // The same UTF-8 bytes go to every session. An exception on any session ends the loop
            // and is caught below, so later sessions receive nothing. A publish failure is
            // recorded in the log row and is not thrown.
            for (RecordSet session: sessions) {
                session.call("publish", sendStr.getBytes(StandardCharsets.UTF_8), topic, 0, false);
            }
            logger.debug(sendMsg);
        } catch (Exception ex) {
            isSuccess = false;
            sendMsg = sendMsg + ex.toString();
            logger.error("配置下发");
        }

        // Effectively-final copies so the anonymous HashMap initializer below can read them.
        String finalSendMsg = sendMsg;
        Boolean finalIsSuccess = isSuccess;
        // The caller's IP is taken from the request stored in the context; outside a web request
        // it is null and the log row gets a null ip.
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        String requestIp;
        if (httpServletRequest != null) {
            requestIp = IPUtil.getIpAddr(httpServletRequest);
        } else {
            requestIp = null;
        }
        // One iiot_config_log row is written per send attempt. Its remark holds the topic and full
        // message, plus the exception text on failure.
        rs.getMeta().get("iiot_config_log").create(
                new HashMap<String, Object>() {
            {
                put("belong_smdc", entityId);
                put("operation_time", new Date());
                put("operation", "工程配置下发");
                put("result", finalIsSuccess ? "成功" : "失败");
                put("remark", finalSendMsg);
                put("ip", requestIp);
            }
        });
    }


    /**
     * Zips a directory and uploads the package, then deletes rootPath with everything in it,
     * including the zip. The zip is written inside rootPath as zip<millis>.sppkg. Without
     * catalogPath the entries are the files found in rootPath; with it, the catalog directory is
     * packed instead. Both paths use EdgeConfigConstants.ZIP_PASSWORD. Returns (attachment id,
     * key). If the zip cannot be opened for upload, both are empty strings.
     */
    private Tuple zipAndUploadFiles( RecordSet rs, String rootPath, String catalogPath) {
        File folder = new File(rootPath);
        String zipPath = rootPath + File.separator + "zip" + System.currentTimeMillis() + ".sppkg";
        File[] listFiles = folder.listFiles();
        // An empty or missing folder fails fast before any zip is attempted.
        if (ArrayUtils.isEmpty(listFiles)) {
            throw new AppException("路径" + rootPath + "下没有文件");
        }
        // 压缩文件
        try {
            if (StringUtils.isNotBlank(catalogPath)) {
                ZipUtil.packageZip(catalogPath, zipPath, EdgeConfigConstants.ZIP_PASSWORD);
            } else {
                ZipUtil.packageZip(Arrays.asList(folder.listFiles()), zipPath, EdgeConfigConstants.ZIP_PASSWORD);
            }
        } catch (Exception e) {
            logger.error("工程配置，下发配置时压缩文件异常", e);
            throw new UserException("下发配置时压缩文件异常，请联系管理员");
        }
        // 将压缩包文件保存到minio中
        String fileId = "";
        String fileKey = "";
        try {
            FileInputStream fileInputStream = new FileInputStream(zipPath);
            // The stream is passed to meta_attachment.putObject with the name "org.sppkg" and the
            // bucket "apps"; the returned map must carry "id" and "key".
            Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment").call("putObject", fileInputStream, "org.sppkg", "apps");
            fileId = (String) upload.get("id");
            fileKey = (String) upload.get("key");
        } catch (FileNotFoundException e) {
            logger.error("工程配置，上传文件到minio失败，文件找不到");
        }
        // 删除临时文件
        try {
            // Runs whether or not the upload succeeded, so no temp files remain for this path.
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            logger.error("工程配置，删除文件夹失败，路径：{}", rootPath);
        }
        return new Tuple(fileId, fileKey);
    }

    /**
     * 根据smdc下的设备及变量配置生成工程配置的json数据
     * @param rs
     * @param gatewayId smdc的id
     * @param optEntityIdRequestId 操作_实体id_请求id
     * @return iolink、iotService、tagInfo、rddcJson 的数据
     */
    @SDK.MethodService(description = "工程配置json文件内容")
    public Map<String, Object> getAllJson(RecordSet rs, String gatewayId, String optEntityIdRequestId) {
        // Loads up to 100000 child entities of the gateway. Every child id is used to fetch device
        // JSON, and the ones not enabled start the disabled list.
        Filter filter = Filter.equal("gateway", gatewayId);
        List<Map<String, Object>> childEntitys = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("id", "is_enable"), 100000, 0, null);
        List<String> deviceIds = childEntitys.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
        List<String> disableDeviceIds = childEntitys.stream().filter(bean -> !"1".equals(bean.get("is_enable"))).map(bean -> (String) bean.get("id")).collect(Collectors.toList());
        String opt = "";
        String optEntityId = null;
        // Only a three-part string sets opt and optEntityId, so "stop_E1_R9" gives opt "stop" and
        // target "E1". Any other shape leaves opt empty, and the disabled list is then used
        // unchanged.
        if (StringUtils.isNotBlank(optEntityIdRequestId)) {
            String[] optList = optEntityIdRequestId.split("_");
            if (optList.length == 3) {
                opt = optList[0];
                optEntityId = optList[1];
            }
        }
        // Applies the pending operation before the entity's stored flag changes. "stop" adds the
        // target to the disabled list, and "start" removes it, so E1 in "start_E1_R9" reports even
        // while still stored as disabled.
        if ("stop".equals(opt) && !disableDeviceIds.contains(optEntityId)) {
            disableDeviceIds.add(optEntityId);
        } else if ("start".equals(opt) && disableDeviceIds.contains(optEntityId)) {
            disableDeviceIds.remove(optEntityId);
        }
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta().get("iiot_config_iolink_device").call("getJsonByEntityIds", deviceIds);
        // A gateway whose devices have no IOLink device JSON cannot be built and is rejected.
        if ((deviceList==null)||(deviceList.isEmpty())){
            throw new UserException("工程配置，smdc下的设备的通讯配置数据还没配置，smdc的id:" + gatewayId);
        }

        // smdc下的设备iotServiceProperty属性集合
        List<Map<String, Object>> iotServiceDeviceProperty = new ArrayList<>();
        Iterator<Map<String, Object>> devices = deviceList.iterator();
        while (devices.hasNext()) {
            Map<String, Object> deviceItem = devices.next();
            if (deviceItem.get("iotServiceProperty") == null) {
                continue;
            }
            // iotServiceProperty is removed from every device that has one, even if the entry is
            // then skipped, so the IOLink Devices list never carries it. It is collected for
            // IOTService only when it has an Id not in the disabled list.
            Map<String, Object> iotServiceProperty = (Map<String, Object>) deviceItem.remove("iotServiceProperty");
            if (!iotServiceProperty.containsKey("Id")) {
                continue;
            }
            String entityId = iotServiceProperty.get("Id").toString();
            if (!disableDeviceIds.contains(entityId)) {
                iotServiceDeviceProperty.add(iotServiceProperty);
            }
        }
        // The IOLink section always has a single device group named "IO".
        Map<String, Object> deviceGroupNamesItem = new HashMap<>();
        deviceGroupNamesItem.put("Name", "IO");
        List<Map<String, Object>> deviceGroupNames = new ArrayList<>();
        deviceGroupNames.add(deviceGroupNamesItem);

        // IOLink json数据
        Map<String, Object> iolinkData = new HashMap<>();
        iolinkData.put("ClassType", "SIE.SCADA.IOCore.DAQManager,SIE.SCADA.IOCore.dll");
        iolinkData.put("Devices", deviceList);
        iolinkData.put("DeviceGroupNames", deviceGroupNames);
        iolinkData.put("Name", "IO");
        iolinkData.put("Description", "");

        // IOTServer json数据
        List<Map<String, Object>> smdcVariableList = (List<Map<String, Object>>) rs.getMeta().get("iiot_config_tag_variable").call("searchVariablesList",
                Filter.equal("EntityId", gatewayId),
                Arrays.asList("*"),
                30000,
                0,
                null);
        Map<String, Object> iotServiceData = (Map<String, Object>) rs.getMeta().get("iiot_config_iot_service_property").call("getIotServiceSmdcJson", gatewayId, smdcVariableList);
        List<Map<String, Object>> propertyUpdataModel = (List<Map<String, Object>>) iotServiceData.get("PropertyUpdataModel");
        //处理停用/启用 下发工程时  smdc和其下设备修改是否上报
        if (StringUtils.isNotBlank(optEntityIdRequestId) && gatewayId.equals(optEntityId)) {

            Map<String, Object> serverConfig = (Map<String, Object>) iotServiceData.get("ServerConfig");
            if ("stop".equals(opt)) {
                serverConfig.put("EnableReport", false);
            } else {
                serverConfig.put("EnableReport", true);
            }
        }
        // The enabled devices' properties are appended after the gateway's own entries. If the
        // service JSON has no PropertyUpdataModel, the device properties are dropped.
        if (propertyUpdataModel != null) {
            propertyUpdataModel.addAll(iotServiceDeviceProperty);
            iotServiceData.put("PropertyUpdataModel", propertyUpdataModel);
        }

        // TagInfo json 数据
        Map<String, Object> tagInfoData = (Map<String, Object>) rs.getMeta().get(EdgeConfigConstants.IIOT_CONFIG_TAG_VARIABLE).call("getTagInfoJson", smdcVariableList);

        // RDDCJson数据
        String rddcJson = (String) rs.getMeta().get(EdgeConfigConstants.IIOT_SMDC_RDDC).call("getRddcJson", gatewayId);
        // The four keys here are the ones writeFileByJsonData reads.
        Map<String, Object> result = new HashMap<>();
        result.put("iolink", iolinkData);
        result.put("iotService", iotServiceData);
        result.put("tagInfo", tagInfoData);
        result.put("rddcJson", rddcJson);
        return result;
    }

    /**
     * 通过边缘协同解析的数据，同步数据至配置模块
     * @param rs
     * @param fileMap key为文件类型 iolink、taginfo，value 为该文件的 json 内容
     *                方法外部处理文件同步的异常
     * @return
     */
    public Boolean syncByEdgeProject(RecordSet rs, Map<String, Object> fileMap) {
        // Imports parsed edge project data into the config models. fileMap may hold "iolink" with
        // "deviceName2EntityId" and "entityId2PropertySetting", and/or "taginfo" with
        // "tagName2EntityAndProperty". Each part runs only when its key is present; exceptions
        // propagate to the caller.
        if (MapUtils.isEmpty(fileMap)) {
            throw new AppException("fileMap不能为空");
        }


        if (fileMap.containsKey("iolink")) {
            String iolink = (String) fileMap.get("iolink");
            JSONObject responseJson = JSONObject.parseObject(iolink);
            JSONArray devices = responseJson.getJSONArray("Devices");
            Map<String, String> deviceName2EntityId = (Map<String, String>) fileMap.get("deviceName2EntityId");
            Map<String, Map<String, Object>> entityId2PropertySetting = (Map<String, Map<String, Object>>) fileMap.get("entityId2PropertySetting");

            for (Object device : devices) {
                Map<String, Object> edgeConfig = ((JSONObject) device).toJavaObject(Map.class);
                String defaultDevice = (String) edgeConfig.get("DefaultDevice");
                // Without a device-name map no device can be matched, so every device is skipped.
                if (MapUtils.isEmpty(deviceName2EntityId)) {
                    continue;
                }

                if (deviceName2EntityId.containsKey(defaultDevice)) {
                    String entityId = deviceName2EntityId.get(defaultDevice);
                    Map ioTagName2PropertySetting = MapUtils.getMap(entityId2PropertySetting, entityId);

                    // If another device name maps to the same entity, this device is skipped.
                    // Example: {"D1":"E1","D2":"E1"} skips both D1 and D2.
                    boolean existsOtherIoTag = false;
                    for (Map.Entry<String, String> entry : deviceName2EntityId.entrySet()) {
                        if (defaultDevice.equals(entry.getKey())) {
                            continue;
                        }
                        String entityIdEntry = entry.getValue();
                        if (entityId.equals(entityIdEntry)) {
                            existsOtherIoTag = true;
                            break;
                        }
                    }

                    if (existsOtherIoTag) {
                        // 该实体存在多个IoTag，暂不同步其数据
                        continue;
                    }

                    String deviceType = (String)edgeConfig.get("DeviceType");
                    Map<String,Object> entityMap = new HashMap<>();
                    entityMap.put("DeviceType",deviceType);
                    // DeviceType is stored on the entity first, and it is always written, even
                    // when null, before the device config is saved.
                    rs.getMeta().get("iiot_thing_entity").browse(entityId).callSuper(ConfigFileProcessor.class,"update",entityMap);

                    // The device config is saved only for a non-blank DeviceType. It gets
                    // EntityId, a ChannelType derived from the first channel's ClassType via
                    // ChannelEnums, and that first channel without its ChannelConfig as Channel.
                    // The Channels array must have at least one element.
                    if(edgeConfig!=null && deviceType != null && StringUtils.isNotBlank(deviceType.toString())){
                        List<Map<String,Object>> edgeConfigList = new ArrayList<>();
                        edgeConfig.put("EntityId",entityId);
                        JSONArray channels = (JSONArray) edgeConfig.get("Channels");
                        JSONObject channelObj = (JSONObject) channels.get(0);
                        String classType = (String) channelObj.get("ClassType");
                        String type = ChannelEnums.getType(classType);
                        edgeConfig.put("ChannelType",type);
                        channelObj.remove("ChannelConfig");
                        edgeConfig.put("Channel",channelObj.toJavaObject(Map.class));
                        JSONObject protocolConfig = (JSONObject)edgeConfig.get("ProtocolConfig");
                        Map<String,Object> protocolConfigMap = new HashMap<>();
                        Set<Map.Entry<String, Object>> protocolSet = protocolConfig.entrySet();
                        for(Map.Entry<String, Object> entry : protocolSet){
                            String key = entry.getKey();
                            Object entryValue = entry.getValue();
                            if(entryValue instanceof  Map){
                                Set<?> entryValue1 =  ((Map<?, ?>) entryValue).entrySet();
                                for(Map.Entry<?, ?> entry1 : (Set<Map.Entry<?, ?>>)entryValue1){
                                 Object key1 = entry1.getKey();
                                 Object value = entry1.getValue();
                                    protocolConfigMap.put((String) key1,value);
                                }
                            }else{
                                protocolConfigMap.put(key,entryValue);
                            }
                        }
                        // EnableRDDCPort defaults to false when the file omits it.
                        if(!edgeConfig.containsKey("EnableRDDCPort")){
                            edgeConfig.put("EnableRDDCPort",false);
                        }
                        edgeConfigList.add(edgeConfig);
                        rs.getMeta().get("iiot_config_iolink_device").call("saveConfig",edgeConfigList);
                    }


                    List<Map<String, Object>> ioTags = (List<Map<String, Object>>) edgeConfig.get("IoTags");
                    if (ioTags != null && ioTags.size() > 0) {
                        // Every IoTag gets the device type, the entity id and a string
                        // ReadWriteMode ("0" when absent), whether or not a property setting
                        // exists. Tags with a setting are merged with it, and their Address object
                        // is flattened into Address* fields; DataType defaults to "1" and Cycle
                        // must be present.
                        for (Map<String, Object> map : ioTags) {
                            map.put("DeviceType",deviceType);
                            map.put("EntityId", entityId);
                            if(map.containsKey("ReadWriteMode")){
                                map.put("ReadWriteMode",map.get("ReadWriteMode").toString());
                            }else{
                                map.put("ReadWriteMode","0");
                            }

                            String name = (String) map.get("Name");

                            if (MapUtils.isEmpty(ioTagName2PropertySetting)) {
                                continue;
                            }
                            if (ioTagName2PropertySetting.containsKey(name)) {
                                Map propertyMap = (Map) ioTagName2PropertySetting.get(name);
                                map.putAll(propertyMap);
                                Map<String, Object> addressMap = (Map<String, Object>) map.remove("Address");
                                map.put("AddressRegister", addressMap.get("Register"));
                                map.put("AddressRegNo", addressMap.get("RegNo"));
                                map.put("AddressBitNo", addressMap.get("BitNo"));
                                map.put("AddressLength", addressMap.get("Length"));
                                map.put("AddressDataType", Objects.isNull(addressMap.get("DataType")) ? "1" : addressMap.get("DataType").toString());
                                map.put("AddressCycle", addressMap.get("Cycle").toString());
                            }

                        }
                        // Only tags that gained a CustomPropertyId, normally from a merged
                        // property setting, are batch-saved.
                        List<Map<String, Object>> saveList = ioTags.stream().filter(u -> u.containsKey("CustomPropertyId")).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(saveList)) {
                            rs.getMeta().get("iiot_config_base_iotags").call("batchSave", saveList);
                        }
                    }
                }
           }
        }

        if (fileMap.containsKey("taginfo")) {
            String taginfo = (String) fileMap.get("taginfo");
            JSONObject tagInfoJson = JSONObject.parseObject(taginfo);
            JSONArray tags =  tagInfoJson.getJSONArray("Tags");
            Map TagName2EntityAndProperty = (Map) fileMap.get("tagName2EntityAndProperty");
            List<Map<String,Object>> tagMapList = new ArrayList<>();
            for(Object tag : tags){
                Map<String, Object> tagMap = ((JSONObject) tag).toJavaObject(Map.class);
                String name = (String) tagMap.get("Name");
                if (MapUtils.isEmpty(TagName2EntityAndProperty)) {
                    continue;
                }
                // The mapped value is "entityId_customPropertyId" split at the first underscore
                // only. For example "E1_P_2" gives EntityId "E1" and CustomPropertyId "P_2". Tags
                // with no mapping are ignored.
                if(TagName2EntityAndProperty.containsKey(name)){
                    String tempId = (String) TagName2EntityAndProperty.get(name);
                    String[] partStr = tempId.split("_", 2);
                    tagMap.put("EntityId", partStr[0]);
                    tagMap.put("CustomPropertyId", partStr[1]);
                    tagMapList.add(tagMap);
                }
            }


            // Tags are grouped per entity so that iiot_config_tag_variable.save runs once per
            // entity, with that entity's whole list.
            Map<String, List<Map<String, Object>>> groupedTemps = tagMapList.stream()
                    .collect(Collectors.groupingBy(map -> (String) map.get("EntityId")));

            RecordSet configTagVariableRs = rs.getMeta().get("iiot_config_tag_variable");
            for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
                String entityId = entry.getKey();
                List<Map<String, Object>> tempList = entry.getValue();
                for (Map<String, Object> map : tempList) {
                    String classType = (String) map.get("ClassType");
                    // AddressDataType comes from the tag's ClassType before saving.
                    String dataType = getDataType(classType);
                    map.put("AddressDataType", dataType);
                }
                configTagVariableRs.call("save",entityId,tempList);
            }
        }

        return true;

    }

    /**
     * Maps a tag ClassType name to the stored AddressDataType code. For example "Int32Tag" gives
     * "10". An unknown name gives "0", the same code as BoolTag.
     */
    private String getDataType(String classType){
        switch (classType) {
            case "BoolTag":
                return "0";
            case "LongTag":
                return "1";
            case "DoubleTag":
                return "3";
            case "StringTag":
                return "4";
            case "SByteTag":
                return "6";
            case "ByteTag":
                return "7";
            case "Int16Tag":
                return "8";
            case "Uint16Tag":
                return "9";
            case "Int32Tag":
                return "10";
            case "Uint32Tag":
                return "11";
            case "FloatTag":
                return "12";
            case "DatetimeTag":
                return "13";
            case "DynamicTag":
                return "14";
            default:
                return "0";
        }
    }

    /**
     * 修复工程配置同步数据至工程协同失败的数据
     * @param rs 记录集
     * @param smdcId String smdc的id，为空时修复全部smdc
     */
    public Boolean fixEdgeProject(RecordSet rs, String smdcId) {
        // Rebuilds and reimports the edge project from the stored configuration, for one SMDC or
        // for every entity with entity_type "3" (up to 10000) when smdcId is blank. Returns false
        // only when that search finds none. For each id it builds the JSON with no operation,
        // writes the files to path/<id>工程/Modules, and zips path/<id>工程 into path. It then uploads
        // the zip, which deletes path, and passes the key to iiot_edgesync.importEngin.
        Set<String> smdcIds = new HashSet<>();
        if (StringUtils.isBlank(smdcId)) {
            List<Map<String, Object>> smdcMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("entity_type", "3"), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isEmpty(smdcMapList)) {
                logger.warn("修复工程协同数据失败，未找到SMDC实体信息");
                return false;
            }
            List<String> idList = smdcMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            smdcIds.addAll(idList);
        } else {
            smdcIds.add(smdcId);
        }

        //通过边缘协同同步边缘工程
        RecordSet edgeProjectRs = rs.getMeta().get("iiot_edgesync");
        for (String id : smdcIds) {
            logger.info("已工程配置数据为准，修复工程协同数据，当前SMDCID为{}", id);
            Map<String, Object> jsonResult;
            try {
                // Invoked through rs.call, not directly. With a specific smdcId the failure is
                // rethrown, so callers such as executeConfigSendSmdc see it.
                jsonResult = (Map<String, Object>) rs.call("getAllJson", id, null);
            } catch (Exception e) {
                // Across all SMDCs, one that cannot be built is skipped so the rest are repaired.
                if (StringUtils.isNotBlank(smdcId)) {
                    throw e;
                }
                logger.warn("已工程配置数据为准，修复工程协同数据失败，获取json数据异常，当前SMDCID为{}", id, e);
                continue;
            }
            if (MapUtils.isEmpty(jsonResult)) {
                logger.warn("已工程配置数据为准，修复工程协同数据失败，json数据为空");
                continue;
            }
            Map<String, Object> iolinkMap = (Map<String, Object>) jsonResult.get("iolink");
            // An SMDC whose IOLink section has no Devices key is skipped with a warning.
            if (!iolinkMap.containsKey("Devices")) {
                logger.warn("已工程配置数据为准，修复工程协同数据失败，iolink数据为空");
                continue;
            }
            // 生成临时文件路径
            String path = File.separator + "tempFile" + File.separator + "apps" + File.separator + "edgeConfig" + File.separator + "uploads" + File.separator + id;
            String writePath = path + File.separator + id + "工程" + File.separator + "Modules";
            String zipPath = path + File.separator + id + "工程";
            writeFileByJsonData(rs, id, writePath, jsonResult, null);
            Tuple fileTuple = zipAndUploadFiles(rs, path, zipPath);
            String fileKey = (String) fileTuple.getItem2();
            // A blank key means the upload did not complete, so there is nothing to import for
            // this SMDC.
            if (StringUtils.isBlank(fileKey)) {
                logger.warn("已工程配置数据为准，修复工程协同数据失败，fileKey数据为空");
                continue;
            }

            logger.info("工程配置数据同步至工程协同开始，文件Key:{},smdcId:{}", fileKey, id);
            edgeProjectRs.call("importEngin", fileKey, id);
            logger.info("工程配置数据同步至工程协同结束，文件Key:{},smdcId:{}", fileKey, id);
        }
        return true;
    }

}
