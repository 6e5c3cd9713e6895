package com.lanrilor.iiot.apps.edgeproject.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.edgeproject.common.BindMatchRule;
import com.lanrilor.iiot.apps.edgeproject.common.CRC16;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectResult;
import com.lanrilor.iiot.apps.edgeproject.common.MinIOConfig;
import com.lanrilor.iiot.apps.edgeproject.common.RegisterType;
import com.lanrilor.iiot.apps.edgeproject.common.TagStructureBuilder;
import com.lanrilor.iiot.apps.edgeproject.common.ZipUtil;
import com.lanrilor.iiot.apps.edgeproject.common.enums.PropertyTypeEnums;
import com.lanrilor.iiot.apps.edgeproject.common.exception.EdgeProjectException;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.AutoRegisterModel;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.IotService;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.PropertyUpdataModel;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.ReportMode;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);
    
    /**
     * 根据模型名获取 RecordSet
     * @param rs 数据操作对象
     * @param mName 模型名
     * @return 包含多个 Model 的数据行
     * @throws EdgeProjectException 模型获取失败
     */
    public static RecordSet getRecordSetByModelName (RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }
    
    /**
     * 根据模型名获取 RecordSet
     * @param meta 数据容器
     * @param mName 模型名
     * @return 包含多个 Model 的数据行
     * @throws EdgeProjectException 模型获取失败
     */
    public static RecordSet getRecordSetByModelName (Meta meta, String mName) {
        try {
            // Any failure to get the model is logged and rethrown as EdgeProjectException with the
            // model name in the message.
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new EdgeProjectException(message, e);
        }
    }
    
    /**
     * 从本地配置文件中获取MinIO配置信息
     * @return MinIOConfig
     */
    public static MinIOConfig getMinIOConfig() {
        String endpoint = SysConfigUtils.getKeyFromConfigFile("minio.endpoint");
        String accessKey = SysConfigUtils.getKeyFromConfigFile("minio.accessKey");
        String secretKey = SysConfigUtils.getKeyFromConfigFile("minio.secretKey");
        // The bucket defaults to "apps" when not configured. The other three keys have no default.
        String bucket = SysConfigUtils.getKeyFromConfigFileOrDefault("minio.bucketName", "apps");
        return new MinIOConfig(endpoint, accessKey, secretKey, bucket);
    }
    
    /**
     * 获取租户的管理员用户 id
     * @return 管理员用户 id
     */
    public static String findTenantAdminUserId(RecordSet rs, String tenantId) {
        RecordSet rbacUserRs = getRecordSetByModelName(rs, "rbac_user");
        // The user with the earliest create_date in the tenant is treated as its admin.
        List<Map<String, Object>> userList = rbacUserRs.search(Filter.equal("tenant_id", tenantId),
                Collections.singletonList("id"),
                1, 0, "create_date");
        if (CollectionUtils.isEmpty(userList)) {
            throw new AppException("未找到租户【" + tenantId + "】管理员用户");
        }
        return MapUtils.getString(userList.get(0), "id");
    }
    
    /**
     * 获取到解压的 sppkg 路径
     *
     * @param fileKey  文件名
     * @param minIOConfig MinIO 的连接信息
     * @return 存放 sppkg 解压到文件夹路径
     * @throws Exception 执行失败
     */
    public static String getUnzipPath(String fileKey, MinIOConfig minIOConfig) throws Exception {
        // OSS服务器配置
        OssProperties ossProperties = new OssProperties(minIOConfig.getEndpoint(), minIOConfig.getAccessKey(),
                minIOConfig.getSecretKey(), minIOConfig.getBucket());
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        // The bucket is created on first use so the getObject call below has a bucket to read
        // from.
        if (!minioTemplate.bucketExists(minIOConfig.getBucket())) {
            minioTemplate.makeBucket(minIOConfig.getBucket());
        }
        InputStream inputStream = minioTemplate.getObject(minIOConfig.getBucket(), fileKey);
        if (Objects.isNull(inputStream)) {
            throw new AppException(String.format("工程协同-->下载工程文件，minio未找到文件:【%s】", fileKey));
        }
        String rootPath = File.separator + "tempFile" +  File.separator + "apps" + File.separator + "uploads";
        File checkFolder = new File(rootPath);

        LOGGER.info("工程协同-->下载工程文件，checkFolder绝对路径为：" + checkFolder.getAbsolutePath());
        LOGGER.info("工程协同-->下载工程文件，checkFolder.isDirectory()结果为" + checkFolder.isDirectory());
        LOGGER.info("工程协同-->下载工程文件，checkFolder exists()结果为" + checkFolder.exists());
        LOGGER.info("工程协同-->下载工程文件，checkFolder canRead()结果为" + checkFolder.canRead());

        // A failed mkdirs is only logged. The copy that follows then fails if the folder still
        // does not exist.
        if (!checkFolder.isDirectory()) {
            boolean success = checkFolder.mkdirs();
            if (success) {
                LOGGER.info("工程协同-->下载工程文件，目录创建成功");
            } else {
                LOGGER.info("工程协同-->下载工程文件，目录创建失败");
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The same timestamp names both the downloaded file and its unzip folder, for example
        // 1700000000000.sppkg and unzip1700000000000.
        String fileName = currentTimeMillis + ".sppkg";

        File outputFile = new File(rootPath, fileName);
        FileUtils.copyInputStreamToFile(inputStream, outputFile);
        String absolutePath = outputFile.getAbsolutePath();

        // 准备解压工程文件
        String unzipPath = rootPath + File.separator + "unzip" + currentTimeMillis;
        LOGGER.info("工程协同-->解压工程文件，absolutePath: " + absolutePath);
        LOGGER.info("工程协同-->解压工程文件，unzipPath: " + unzipPath);
        ZipUtil.unzipAll(absolutePath, unzipPath, EdgeProjectConstant.UNZIP_PASSWARD);
        return unzipPath;
    }
    
    /**
     * ClassType 转平台数据类型
     */
    public static String convertClassType (String type) {
        if (StringUtils.isBlank(type)) {
            return "";
        }
        // "IOTag" is removed before "Tag". For example, "IOTagBool" becomes "Bool". Removing "Tag"
        // first would leave "IOBool", which has no mapping.
        type = type
                .replace("IOTag", "")
                .replace("Tag", "");
        Map<String, String> typeMap = new HashMap<>();
        // 布尔型
        typeMap.put("Bool", "Boolean");
        // 整型
        typeMap.put("Long", "Long");
        typeMap.put("ULong", "Long");
        // 浮点型
        typeMap.put("Double", "Double");
        // 字符串类型
        typeMap.put("String", "String");
        // 整型
        typeMap.put("SByte", "Integer");
        typeMap.put("Byte", "Integer");
        typeMap.put("Int16", "Integer");
        typeMap.put("UInt16", "Integer");
        typeMap.put("Int32", "Integer");
        typeMap.put("UInt32", "Integer");
        // 浮点型
        typeMap.put("Float", "Double");
        // 时间类型
        typeMap.put("DateTime", "DateTime");
        // 动态型
        typeMap.put("Dynamic", "String");
        // Unknown or blank types map to "". Unsigned and small integer types all map to "Integer",
        // and "ULong" maps to "Long".
        return typeMap.getOrDefault(type, "");
    }
    
    /**
     * 从 IO 点位绑定物实体属性
     * @param rs 数据操作对象
     * @param smdcEntityId SMDC 实体 ID
     * @param edgeId 工程 ID
     * @param tenantId 租户 ID
     * @param tenantAdminUserId 租户管理员用户 ID
     */
    public static void bindIOTagInfo (RecordSet rs, String smdcEntityId, String edgeId, String tenantId, String tenantAdminUserId) {
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        // 设置为指定租户信息
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);
        try {
        // 获取 iiot_edgesync_iotag 表的所有 IO 设备
        RecordSet ioTagRs = getRecordSetByModelName(rs, "iiot_edgesync_iotag");
        List<Map<String, Object>> ioTagMapList = ioTagRs.search(Filter.equal("edge_id", edgeId),
                Arrays.asList("id", "device_name", "thing_entity"),
                1000000, 0, "");
        if (CollectionUtils.isEmpty(ioTagMapList)) {
            LOGGER.warn("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】没有找到设备信息", smdcEntityId, edgeId);
            return;
        }
        Set<String> ioTagEntityIdSet = new HashSet<>();
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            Object thingEntity = ioTagMap.get("thing_entity");
            // thing_entity may come back as a reference map holding "value" or as a plain id
            // string. Anything else is treated as unbound ("").
            if (thingEntity instanceof Map) {
                ioTagMap.put("thing_entity", MapUtils.getString((Map) thingEntity, "value"));
            } else if (thingEntity instanceof String) {
                ioTagMap.put("thing_entity", thingEntity.toString());
            } else {
                ioTagMap.put("thing_entity", "");
            }
            String entityId = MapUtils.getString(ioTagMap, "thing_entity");
            if (StringUtils.isNotBlank(entityId)) {
                ioTagEntityIdSet.add(entityId);
            }
        }
        // 找到 IO 设备绑定的物实体
        RecordSet entityRs = getRecordSetByModelName(rs, "iiot_thing_entity");
        List<Map<String, Object>> entityMapList = entityRs.search(Filter.in("id", ioTagEntityIdSet),
                Arrays.asList("id", "model_id", "bind_match_rule"),
                1000000, 0, "");
        Map<String, Map<String, Object>> entityId2EntityMap = new HashMap<>();
        for (Map<String, Object> entityMap : entityMapList) {
            String entityId = MapUtils.getString(entityMap, "id");
            entityId2EntityMap.put(entityId, entityMap);
        }
        // 查找出对应的实体属性（排除公共属性、系统属性、内置属性），key：实体 id，value：属性信息
        RecordSet propertyRs = getRecordSetByModelName(rs, "iiot_thing_property");
        Map<String, List<Map<String, Object>>> entityId2PropertyMapListMap = new HashMap<>();
        for (String ioTagEntityId : ioTagEntityIdSet) {
            List<Map<String, Object>> propertyMapList = propertyRs.search(Filter.AND(
                            Filter.equal("entity_id", ioTagEntityId),
                            Filter.notIn("custom_property_id", EdgeProjectConstant.DEVICE_DEFAULT_PROPERTIES),
                            Filter.equal("property_type", PropertyTypeEnums.ALL_PROPERTY.getV().toString())
                    ),
                    Arrays.asList("id", "name", "custom_property_id", "data_type", "entity_id", "register_type"),1000000, 0, "");
            entityId2PropertyMapListMap.put(ioTagEntityId, propertyMapList);
        }
        // 查询出 iiot_edgesync_iotag_detail 表的所有 IO 点位
        RecordSet ioTagDetailRs = getRecordSetByModelName(rs, "iiot_edgesync_iotag_detail");
        List<Map<String, Object>> tIoTagDetailMapList = ioTagDetailRs.search(Filter.equal("edge_id", edgeId),
                Arrays.asList("id", "iotag_id", "iotag_name", "class_type"),
                1000000, 0, "");
        // key：IO 设备 id，value：IO 点位信息
        Map<String, List<Map<String, Object>>> ioTagId2DetailMapListMap = new HashMap<>();
        for (Map<String, Object> tIoTagDetailMap : tIoTagDetailMapList) {
            String iotagId = MapUtils.getString(tIoTagDetailMap, "iotag_id");
            if (StringUtils.isBlank(iotagId)) continue;
            ioTagId2DetailMapListMap.computeIfAbsent(iotagId, k -> new ArrayList<>())
                    .add(tIoTagDetailMap);
        }
        // 遍历 IO 设备信息，对 IO 点字段名称进行比较
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            String ioTagDeviceName = MapUtils.getString(ioTagMap, "device_name");
            LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】捆绑IO设备【{}】点位", smdcEntityId, edgeId, ioTagDeviceName);
            // IO 设备 id
            String ioTagId = MapUtils.getString(ioTagMap, "id");
            String entityId = MapUtils.getString(ioTagMap, "thing_entity");
            if (StringUtils.isBlank(entityId)) {
                LOGGER.warn("工程协同-->自动注册物实体，IO设备【{}】没有捆绑物实体", ioTagDeviceName);
                continue;
            }
            Map<String, Object> entityMap = entityId2EntityMap.get(entityId);
            if (MapUtils.isEmpty(entityMap)) {
                LOGGER.error("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】没有找到相应物实体【{}】的信息", smdcEntityId, edgeId, ioTagDeviceName, entityId);
                continue;
            }
            String modelId = MapUtils.getString(entityMap, "model_id");
            // An unknown rule value falls to the default branch, which binds nothing and creates
            // nothing.
            BindMatchRule bindMatchRule = BindMatchRule.of(MapUtils.getIntValue(entityMap, "bind_match_rule"));
            List<Map<String, Object>> propertyMapList = entityId2PropertyMapListMap.get(entityId);
            if (CollectionUtils.isEmpty(propertyMapList)) {
                LOGGER.error("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】没有找到相应物实体【{}】的属性信息", smdcEntityId, edgeId, ioTagDeviceName, entityId);
                continue;
            }
            Set<String> propertyNameSet = propertyMapList.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toSet());
            LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】相应物实体【{}】的属性列表: {}", smdcEntityId, edgeId, ioTagDeviceName, entityId, propertyNameSet);
            List<Map<String, Object>> ioTagDetailMapList = ioTagId2DetailMapListMap.get(ioTagId);
            if (CollectionUtils.isEmpty(ioTagDetailMapList)) {
                LOGGER.error("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】没有找到点位详情信息", smdcEntityId, edgeId, ioTagDeviceName);
                continue;
            }
            // Online-state and work-state system points are never bound. A detail row with a null
            // iotag_name would throw here.
            ioTagDetailMapList = ioTagDetailMapList.stream().filter(p -> !MapUtils.getString(p, "iotag_name").endsWith("System_IsOnLine")
                    && !MapUtils.getString(p, "iotag_name").endsWith("System_WorkState")).collect(Collectors.toList());
            // 绑点点位更新映射信息
            Map<String, String> ioTagDetailId2EntityIdMap = new HashMap<>();
            // This map is keyed by detail id for new properties, but here it is seeded with the
            // device id. Detail rows bound to existing properties fall back to the device's entity
            // id.
            ioTagDetailId2EntityIdMap.put(ioTagId, entityId);
            Map<String, String> ioTagDetailId2PropertyIdMap = new HashMap<>();
            // IO 点位名称未匹配到属性，批量创建物实体属性
            Map<String, List<Map<String, Object>>> batchCreateEntityPropertyMap = new HashMap<>();
            switch (bindMatchRule) {
                case PREFIX_MATCH:
                    for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                        String ioTagDetailId = MapUtils.getString(ioTagDetailMap, "id");
                        String iotagName = MapUtils.getString(ioTagDetailMap, "iotag_name");
                        LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】前缀匹配-捆绑IO点: {}", smdcEntityId, edgeId, ioTagDeviceName, iotagName);
                        // 去除前缀（设备名前缀）
                        if (StringUtils.isNotBlank(iotagName)) {
                            // Only the text after the last dot is compared. For example,
                            // "Dev1.Line.Temp_PV" becomes "Temp_PV".
                            iotagName = iotagName.substring(iotagName.lastIndexOf(".") + 1);
                        }
                        // 前缀字符串
                        String iotagNamePrefix;
                        if (iotagName.contains("_")) {
                            // The prefix runs up to the first underscore, so "Temp_PV" gives
                            // "Temp". A name without an underscore gives an empty prefix, which
                            // never matches in this mode; such a point can only get a newly
                            // created property.
                            iotagNamePrefix = iotagName.substring(0, iotagName.indexOf("_"));
                        } else {
                            iotagNamePrefix = "";
                        }
                        String iotagClassType = MapUtils.getString(ioTagDetailMap, "class_type");
                        List<Map<String, Object>> matchedPropertyList = propertyMapList.stream().filter(property -> {
                            String propertyName = MapUtils.getString(property, "name");
                            String propertyNamePrefix;
                            if (propertyName.contains("_")) {
                                propertyNamePrefix = propertyName.substring(0, propertyName.indexOf("_"));
                            } else {
                                propertyNamePrefix = "";
                            }
                            String propertyDataType = MapUtils.getString(property, "data_type");
                            // 前缀匹配，数据类型必须一致
                            boolean isMatch = StringUtils.isNotBlank(iotagNamePrefix) && iotagNamePrefix.equals(propertyNamePrefix)
                                    && iotagClassType.equals(propertyDataType);
                            if (!isMatch) {
                                String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                String propertyCustomIdPrefix;
                                if (propertyCustomId.contains("_")) {
                                    propertyCustomIdPrefix = propertyCustomId.substring(0, propertyCustomId.indexOf("_"));
                                } else {
                                    propertyCustomIdPrefix = "";
                                }
                                isMatch = StringUtils.isNotBlank(iotagNamePrefix) && iotagNamePrefix.equals(propertyCustomIdPrefix)
                                        && iotagClassType.equals(propertyDataType);
                            }
                            return isMatch;
                        }).collect(Collectors.toList());
                        for (Map<String, Object> matchedProperty : matchedPropertyList) {
                            String pId = MapUtils.getString(matchedProperty, "id");
                            // Bindings are stored as "entityId.propertyId". Only the part after
                            // the last dot is written to thing_property later.
                            String epId = entityId + "." + pId;
                            // Each property binds to at most one point. A point takes the first
                            // matched property that no earlier point in this device has claimed.
                            // For example, with two points "Temp_1" and "Temp_2" and one property
                            // "Temp_PV", only the first point is bound.
                            if (!ioTagDetailId2PropertyIdMap.containsValue(epId)) {
                                ioTagDetailId2PropertyIdMap.put(ioTagDetailId, epId);
                                break;
                            }
                        }
                        // A new property is created only when the point stayed unbound and its
                        // short name is not already a property name. This avoids creating a
                        // duplicate name when a property exists but its data type differs.
                        if (!ioTagDetailId2PropertyIdMap.containsKey(ioTagDetailId) && !propertyNameSet.contains(iotagName)) {
                            String finalIotagName = iotagName;
                            List<Map<String, Object>> batchCreateEntityPropertyList = batchCreateEntityPropertyMap.getOrDefault(entityId, new ArrayList<>());
                            batchCreateEntityPropertyList.add(new HashMap<String, Object>(){{
                                put("iotag_detail_id", ioTagDetailId);
                                put("name", finalIotagName);
                                put("custom_property_id", finalIotagName);
                                put("data_type", iotagClassType);
                                put("model_id", modelId);
                                put("entity_id", entityId);
                                put("register_type", RegisterType.AUTO_REGISTER.getV().toString());
                            }});
                            batchCreateEntityPropertyMap.put(entityId, batchCreateEntityPropertyList);
                        }
                    }
                    break;
                case POSTFIX_MATCH:
                    for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                        String ioTagDetailId = MapUtils.getString(ioTagDetailMap, "id");
                        String iotagName = MapUtils.getString(ioTagDetailMap, "iotag_name");
                        LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】后缀匹配-捆绑IO点: {}", smdcEntityId, edgeId, ioTagDeviceName, iotagName);
                        // 去除前缀（设备名前缀）
                        if (StringUtils.isNotBlank(iotagName)) {
                            iotagName = iotagName.substring(iotagName.lastIndexOf(".") + 1);
                        }
                        // 后缀字符串
                        String iotagNamePostfix;
                        if (iotagName.contains("_")) {
                            // The postfix starts at the last underscore and keeps it, so
                            // "Line_Temp_PV" gives "_PV". Property names are cut the same way, so
                            // the two sides compare consistently.
                            iotagNamePostfix = iotagName.substring(iotagName.lastIndexOf("_"));
                        } else {
                            iotagNamePostfix = "";
                        }
                        String iotagClassType = MapUtils.getString(ioTagDetailMap, "class_type");
                        List<Map<String, Object>> matchedPropertyList = propertyMapList.stream().filter(property -> {
                            String propertyName = MapUtils.getString(property, "name");
                            String propertyNamePostfix;
                            if (propertyName.contains("_")) {
                                propertyNamePostfix = propertyName.substring(propertyName.lastIndexOf("_"));
                            } else {
                                propertyNamePostfix = "";
                            }
                            String propertyDataType = MapUtils.getString(property, "data_type");
                            // 后缀匹配，数据类型必须一致
                            boolean isMatch = StringUtils.isNotBlank(iotagNamePostfix) && iotagNamePostfix.equals(propertyNamePostfix)
                                    && iotagClassType.equals(propertyDataType);
                            if (!isMatch) {
                                String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                String propertyCustomIdPostfix;
                                if (propertyCustomId.contains("_")) {
                                    propertyCustomIdPostfix = propertyCustomId.substring(propertyCustomId.lastIndexOf("_"));
                                } else {
                                    propertyCustomIdPostfix = "";
                                }
                                isMatch = StringUtils.isNotBlank(iotagNamePostfix) && iotagNamePostfix.equals(propertyCustomIdPostfix)
                                        && iotagClassType.equals(propertyDataType);
                            }
                            return isMatch;
                        }).collect(Collectors.toList());
                        for (Map<String, Object> matchedProperty : matchedPropertyList) {
                            String pId = MapUtils.getString(matchedProperty, "id");
                            String epId = entityId + "." + pId;
                            if (!ioTagDetailId2PropertyIdMap.containsValue(epId)) {
                                ioTagDetailId2PropertyIdMap.put(ioTagDetailId, epId);
                                break;
                            }
                        }
                        if (!ioTagDetailId2PropertyIdMap.containsKey(ioTagDetailId) && !propertyNameSet.contains(iotagName)) {
                            String finalIotagName = iotagName;
                            List<Map<String, Object>> batchCreateEntityPropertyList = batchCreateEntityPropertyMap.getOrDefault(entityId, new ArrayList<>());
                            batchCreateEntityPropertyList.add(new HashMap<String, Object>(){{
                                put("iotag_detail_id", ioTagDetailId);
                                put("name", finalIotagName);
                                put("custom_property_id", finalIotagName);
                                put("data_type", iotagClassType);
                                put("model_id", modelId);
                                put("entity_id", entityId);
                                put("register_type", RegisterType.AUTO_REGISTER.getV().toString());
                            }});
                            batchCreateEntityPropertyMap.put(entityId, batchCreateEntityPropertyList);
                        }
                    }
                    break;
                case ALL_MATCH:
                    for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                        String ioTagDetailId = MapUtils.getString(ioTagDetailMap, "id");
                        String iotagName = MapUtils.getString(ioTagDetailMap, "iotag_name");
                        LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】全匹配-捆绑IO点: {}", smdcEntityId, edgeId, ioTagDeviceName, iotagName);
                        // 去除前缀（设备名前缀）
                        if (StringUtils.isNotBlank(iotagName)) {
                            iotagName = iotagName.substring(iotagName.lastIndexOf(".") + 1);
                        }
                        String iotagClassType = MapUtils.getString(ioTagDetailMap, "class_type");
                        String finalIotagName = iotagName;
                        List<Map<String, Object>> matchedPropertyList = propertyMapList.stream().filter(property -> {
                            String propertyName = MapUtils.getString(property, "name");
                            String propertyDataType = MapUtils.getString(property, "data_type");
                            // 全匹配，数据类型必须一致
                            boolean isMatch = finalIotagName.equals(propertyName) && iotagClassType.equals(propertyDataType);
                            if (!isMatch) {
                                String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                isMatch = finalIotagName.equals(propertyCustomId) && iotagClassType.equals(propertyDataType);
                            }
                            return isMatch;
                        }).collect(Collectors.toList());
                        for (Map<String, Object> matchedProperty : matchedPropertyList) {
                            String pId = MapUtils.getString(matchedProperty, "id");
                            String epId = entityId + "." + pId;
                            if (!ioTagDetailId2PropertyIdMap.containsValue(epId)) {
                                ioTagDetailId2PropertyIdMap.put(ioTagDetailId, epId);
                                break;
                            }
                        }
                        if (!ioTagDetailId2PropertyIdMap.containsKey(ioTagDetailId) && !propertyNameSet.contains(iotagName)) {
                            List<Map<String, Object>> batchCreateEntityPropertyList = batchCreateEntityPropertyMap.getOrDefault(entityId, new ArrayList<>());
                            batchCreateEntityPropertyList.add(new HashMap<String, Object>(){{
                                put("iotag_detail_id", ioTagDetailId);
                                put("name", finalIotagName);
                                put("custom_property_id", finalIotagName);
                                put("data_type", iotagClassType);
                                put("model_id", modelId);
                                put("entity_id", entityId);
                                put("register_type", RegisterType.AUTO_REGISTER.getV().toString());
                            }});
                            batchCreateEntityPropertyMap.put(entityId, batchCreateEntityPropertyList);
                        }
                    }
                break;
                default:
                    break;
            }
            if (MapUtils.isNotEmpty(batchCreateEntityPropertyMap)) {
                LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备-创建实体属性: {}", smdcEntityId, edgeId, JSON.toJSONString(batchCreateEntityPropertyMap));
                for (Map.Entry<String, List<Map<String, Object>>> entry : batchCreateEntityPropertyMap.entrySet()) {
                    String pEntityId = entry.getKey();
                    List<Map<String, Object>> batchCreateEntityPropertyMapList = entry.getValue();
                    if (CollectionUtils.isEmpty(batchCreateEntityPropertyMapList)) continue;
                    RecordSet pRecordSet = propertyRs.create(batchCreateEntityPropertyMapList);
                    // Created ids are mapped back to points by position. This relies on create
                    // returning one record per input row, in input order. If the counts differ,
                    // none of the new properties are bound.
                    if (pRecordSet != null && pRecordSet.size() == batchCreateEntityPropertyMapList.size()) {
                        int index = 0;
                        for (RecordSet pRecordSetItem : pRecordSet) {
                            String ioTagDetailId = MapUtils.getString(batchCreateEntityPropertyMapList.get(index),
                                    "iotag_detail_id");
                            String epId = pEntityId + "." + pRecordSetItem.getId();
                            // 绑点点位更新映射信息
                            ioTagDetailId2PropertyIdMap.put(ioTagDetailId, epId);
                            ioTagDetailId2EntityIdMap.put(ioTagDetailId, pEntityId);
                            index++;
                        }
                    }
                    // 通过 Redis 发布消息，刷新物模型属性
                    String message = String.format("update|%s", pEntityId);
                    RecordSet redisRs = getRecordSetByModelName(rs, "redis_utils");
                    // Subscribers reload the entity's properties on "update|<entityId>". It is
                    // published even when the create count did not match.
                    redisRs.call("publish", "iiot:queue:data:entity_with_ep", message);
                }
            }
            LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】捆绑成功的点位信息: {}", smdcEntityId, edgeId, ioTagDeviceName, ioTagDetailId2PropertyIdMap);
            // 将相应信息绑定到 iiot_edgesync_iotag_detail 表
            List<Map<String, Object>> batchUpdateIoTagDetailMapList = new ArrayList<>();
            for (Map.Entry<String, String> entry : ioTagDetailId2PropertyIdMap.entrySet()) {
                String ioTagDetailId = entry.getKey();
                String propertyId = entry.getValue().substring(entry.getValue().lastIndexOf(".") + 1);
                batchUpdateIoTagDetailMapList.add(new HashMap<String, Object>(){{
                    put("id", ioTagDetailId);
                    put("thing_property", propertyId);
                    put("thing_entity", ioTagDetailId2EntityIdMap.getOrDefault(ioTagDetailId, entityId));
                }});
            }
            // Each device's bindings are flushed and committed on their own. A failure on a later
            // device leaves earlier devices already saved.
            ioTagDetailRs.batchUpdate(batchUpdateIoTagDetailMapList);
            ioTagDetailRs.getMeta().flush();
            ioTagDetailRs.getMeta().commit();
        }
        } finally {
            // 设置为原始租户信息
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
        }
    }
    
    /**
     * 从 TAG 点位绑定物实体属性
     * @param rs 数据操作对象
     * @param smdcEntityId SMDC 实体 ID
     * @param edgeId 工程 ID
     * @param tenantId 租户 ID
     * @param tenantAdminUserId 租户管理员用户 ID
     */
    public static void bindEnginTagInfo (RecordSet rs, String smdcEntityId, String edgeId, String tenantId, String tenantAdminUserId) {
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        // 设置为指定租户信息
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);
        // 获取 iiot_edgesync_engintag_detail 表的所有 TAG 点位
        RecordSet enginTagDetailRs = getRecordSetByModelName(rs, "iiot_edgesync_engintag_detail");
        List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(Filter.equal("edge_id", edgeId),
                Arrays.asList("id", "engintag_id", "thing_entity"),
                1000000, 0, "");
        if (enginTagDetailMapList.isEmpty()) {
            LOGGER.warn("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】没有找到点位详情信息", smdcEntityId, edgeId);
            // 设置为原始租户信息
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
            return;
        }
        RecordSet enginTagRs = getRecordSetByModelName(rs, "iiot_edgesync_engintag");
        // Tags named in DEVICE_SIE_PROPERTIES are excluded here. Their detail rows then find no
        // tag and are skipped.
        List<Map<String, Object>> tEnginTagMapList = enginTagRs.search(Filter.AND(
                Filter.equal("edge_id", edgeId),
                Filter.notIn("tag_name", EdgeProjectConstant.DEVICE_SIE_PROPERTIES)
        ),
                Arrays.asList("id", "tag_name", "class_type"),
                1000000, 0, "");
        // key：TAG 点位 id，value：TAG 点位信息
        Map<String, Map<String, Object>> enginTagId2enginTagMap = new HashMap<>();
        for (Map<String, Object> tEnginTagMap : tEnginTagMapList) {
            String enginTagId = MapUtils.getString(tEnginTagMap, "id");
            enginTagId2enginTagMap.put(enginTagId, tEnginTagMap);
        }
        // 点位绑定的物实体
        Set<String> enginTagEntityIdSet = new HashSet<>();
        for (Map<String, Object> enginTagDetailMap : enginTagDetailMapList) {
            Object thingEntity = enginTagDetailMap.get("thing_entity");
            if (thingEntity instanceof Map) {
                enginTagDetailMap.put("thing_entity", MapUtils.getString((Map) thingEntity, "value"));
            } else if (thingEntity instanceof String) {
                enginTagDetailMap.put("thing_entity", thingEntity.toString());
            } else {
                enginTagDetailMap.put("thing_entity", "");
            }
            String entityId = MapUtils.getString(enginTagDetailMap, "thing_entity");
            if (StringUtils.isNotBlank(entityId)) {
                enginTagEntityIdSet.add(entityId);
            }
        }
        // 查出相应物实体信息
        RecordSet entityRs = getRecordSetByModelName(rs, "iiot_thing_entity");
        List<Map<String, Object>> entityMapList = entityRs.search(Filter.in("id", enginTagEntityIdSet),
                Arrays.asList("id", "model_id", "bind_match_rule"),
                1000000, 0, "");
        Map<String, Map<String, Object>> entityId2EntityMap = new HashMap<>();
        for (Map<String, Object> entityMap : entityMapList) {
            String entityId = MapUtils.getString(entityMap, "id");
            entityId2EntityMap.put(entityId, entityMap);
        }
        // 查找出对应的实体属性（排除公共属性、系统属性、内置属性），key：实体 id，value：属性信息
        RecordSet propertyRs = getRecordSetByModelName(rs, "iiot_thing_property");
        Map<String, List<Map<String, Object>>> entityId2PropertyMapListMap = new HashMap<>();
        for (String enginTagEntityId : enginTagEntityIdSet) {
            List<Map<String, Object>> propertyMapList = propertyRs.search(Filter.AND(
                            Filter.equal("entity_id", enginTagEntityId),
                            Filter.notIn("custom_property_id", EdgeProjectConstant.DEVICE_DEFAULT_PROPERTIES),
                            Filter.equal("property_type", PropertyTypeEnums.ALL_PROPERTY.getV().toString())
                    ),
                    Arrays.asList("id", "name", "custom_property_id", "data_type", "entity_id", "register_type"),1000000, 0, "");
            entityId2PropertyMapListMap.put(enginTagEntityId, propertyMapList);
        }
        // 绑点点位更新映射信息
        // key：物实体 id，value：属性 id 有序集合
        Map<String, List<String>> entityId2propertyIdMap = new HashMap<>();
        // key：点位 id，value：属性 id
        Map<String, String> enginTagId2propertyIdMap = new HashMap<>();
        // TAG 点位名称未匹配到属性，批量创建物实体属性
        Map<String, List<Map<String, Object>>> batchCreateEntityPropertyMap = new HashMap<>();
        // 遍历 TAG 点位信息，对 TAG 点位名称进行比较
        for (Map<String, Object> enginTagDetailMap : enginTagDetailMapList) {
            String enginTagId = MapUtils.getString(enginTagDetailMap, "engintag_id");
            Map<String, Object> enginTagMap = enginTagId2enginTagMap.get(enginTagId);
            if (MapUtils.isEmpty(enginTagMap)) {
                LOGGER.error("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】没有找到点位信息", smdcEntityId, edgeId);
                continue;
            }
            String enginTagName = MapUtils.getString(enginTagMap, "tag_name");
            // tag_name must contain a dot. Without one, lastIndexOf returns -1 and substring
            // throws.
            String enginTagDeviceName = enginTagName.substring(0, enginTagName.lastIndexOf("."));
            LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】捆绑TAG设备【{}】点位", smdcEntityId, edgeId, enginTagDeviceName);
            // TAG 点位详情 id
            String enginTagDetailId = MapUtils.getString(enginTagDetailMap, "id");
            String entityId = MapUtils.getString(enginTagDetailMap, "thing_entity");
            // A list is registered for each entity before the entity check, so the later
            // get(pEntityId) after a create always finds a list.
            if (!entityId2propertyIdMap.containsKey(entityId)) {
                entityId2propertyIdMap.put(entityId, new ArrayList<>());
            }
            Map<String, Object> entityMap = entityId2EntityMap.get(entityId);
            if (MapUtils.isEmpty(entityMap)) {
                LOGGER.error("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里TAG设备【{}】没有找到相应物实体【{}】的信息", smdcEntityId, edgeId, enginTagDeviceName, entityId);
                continue;
            }
            String modelId = MapUtils.getString(entityMap, "model_id");
            BindMatchRule bindMatchRule = BindMatchRule.of(MapUtils.getIntValue(entityMap, "bind_match_rule"));
            List<Map<String, Object>> propertyMapList = entityId2PropertyMapListMap.get(entityId);
            if (CollectionUtils.isEmpty(propertyMapList)) {
                LOGGER.error("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里IO设备【{}】没有找到相应物实体【{}】的属性信息", smdcEntityId, edgeId, enginTagDeviceName, entityId);
                continue;
            }
            Set<String> propertyNameSet = propertyMapList.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toSet());
            LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里TAG设备【{}】相应物实体【{}】的属性列表: {}", smdcEntityId, edgeId, enginTagDeviceName, entityId, propertyNameSet);
            switch (bindMatchRule) {
                case PREFIX_MATCH:
                    String engintagName1 = MapUtils.getString(enginTagMap, "tag_name");
                    LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里TAG设备【{}】前缀匹配-捆绑TAG点: {}", smdcEntityId, edgeId, enginTagDeviceName, engintagName1);
                    // 去除前缀（设备名前缀）
                    if (StringUtils.isNotBlank(engintagName1)) {
                        engintagName1 = engintagName1.substring(engintagName1.lastIndexOf(".") + 1);
                    }
                    // 前缀字符串
                    String engintagName1Prefix;
                    if (engintagName1.contains("_")) {
                        engintagName1Prefix = engintagName1.substring(0, engintagName1.indexOf("_"));
                    } else {
                        engintagName1Prefix = "";
                    }
                    String engintagClassType1 = MapUtils.getString(enginTagMap, "class_type");
                    List<Map<String, Object>> matchedPropertyList1 = propertyMapList.stream().filter(property -> {
                        String propertyName = MapUtils.getString(property, "name");
                        String propertyNamePrefix;
                        if (propertyName.contains("_")) {
                            propertyNamePrefix = propertyName.substring(0, propertyName.indexOf("_"));
                        } else {
                            propertyNamePrefix = "";
                        }
                        String propertyDataType = MapUtils.getString(property, "data_type");
                        // 前缀匹配，数据类型必须一致
                        boolean isMatch = StringUtils.isNotBlank(engintagName1Prefix) && engintagName1Prefix.equals(propertyNamePrefix)
                                && engintagClassType1.equals(propertyDataType);
                        if (!isMatch) {
                            String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                            String propertyCustomIdPrefix;
                            if (propertyCustomId.contains("_")) {
                                propertyCustomIdPrefix = propertyCustomId.substring(0, propertyCustomId.indexOf("_"));
                            } else {
                                propertyCustomIdPrefix = "";
                            }
                            isMatch = StringUtils.isNotBlank(engintagName1Prefix) && engintagName1Prefix.equals(propertyCustomIdPrefix)
                                    && engintagClassType1.equals(propertyDataType);
                        }
                        return isMatch;
                    }).collect(Collectors.toList());
                    for (Map<String, Object> matchedProperty : matchedPropertyList1) {
                        String pId = MapUtils.getString(matchedProperty, "id");
                        String epId = entityId + "." + pId;
                        // The claimed-property check spans every tag in the project, not one
                        // device, because the map is shared across the whole loop.
                        if (!enginTagId2propertyIdMap.containsValue(epId)) {
                            enginTagId2propertyIdMap.put(enginTagDetailId, epId);
                            break;
                        }
                    }
                    if (!enginTagId2propertyIdMap.containsKey(enginTagDetailId) && !propertyNameSet.contains(engintagName1)) {
                        String finalEnginTagName = engintagName1;
                        List<Map<String, Object>> batchCreateEntityPropertyList = batchCreateEntityPropertyMap.getOrDefault(entityId, new ArrayList<>());
                        batchCreateEntityPropertyList.add(new HashMap<String, Object>(){{
                            put("engintag_detail_id", enginTagDetailId);
                            put("name", finalEnginTagName);
                            put("custom_property_id", finalEnginTagName);
                            put("data_type", engintagClassType1);
                            put("model_id", modelId);
                            put("entity_id", entityId);
                            put("register_type", RegisterType.AUTO_REGISTER.getV().toString());
                        }});
                        batchCreateEntityPropertyMap.put(entityId, batchCreateEntityPropertyList);
                    }
                    break;
                case POSTFIX_MATCH:
                    String engintagName2 = MapUtils.getString(enginTagMap, "tag_name");
                    LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里TAG设备【{}】后缀匹配-捆绑TAG点: {}", smdcEntityId, edgeId, enginTagDeviceName, engintagName2);
                    // 去除前缀（设备名前缀）
                    if (StringUtils.isNotBlank(engintagName2)) {
                        engintagName2 = engintagName2.substring(engintagName2.lastIndexOf(".") + 1);
                    }
                    // 后缀字符串
                    String engintagName2Postfix;
                    if (engintagName2.contains("_")) {
                        engintagName2Postfix = engintagName2.substring(engintagName2.lastIndexOf("_"));
                    } else {
                        engintagName2Postfix = "";
                    }
                    String engintagClassType2 = MapUtils.getString(enginTagMap, "class_type");
                    List<Map<String, Object>> matchedPropertyList2 = propertyMapList.stream().filter(property -> {
                        String propertyName = MapUtils.getString(property, "name");
                        String propertyNamePostfix;
                        if (propertyName.contains("_")) {
                            propertyNamePostfix = propertyName.substring(propertyName.lastIndexOf("_"));
                        } else {
                            propertyNamePostfix = "";
                        }
                        String propertyDataType = MapUtils.getString(property, "data_type");
                        // 后缀匹配，数据类型必须一致
                        boolean isMatch = StringUtils.isNotBlank(engintagName2Postfix) && engintagName2Postfix.equals(propertyNamePostfix)
                                && engintagClassType2.equals(propertyDataType);
                        if (!isMatch) {
                            String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                            String propertyCustomIdPostfix;
                            if (propertyCustomId.contains("_")) {
                                propertyCustomIdPostfix = propertyCustomId.substring(propertyCustomId.lastIndexOf("_"));
                            } else {
                                propertyCustomIdPostfix = "";
                            }
                            isMatch = StringUtils.isNotBlank(engintagName2Postfix) && engintagName2Postfix.equals(propertyCustomIdPostfix)
                                    && engintagClassType2.equals(propertyDataType);
                        }
                        return isMatch;
                    }).collect(Collectors.toList());
                    for (Map<String, Object> matchedProperty : matchedPropertyList2) {
                        String pId = MapUtils.getString(matchedProperty, "id");
                        String epId = entityId + "." + pId;
                        if (!enginTagId2propertyIdMap.containsValue(epId)) {
                            enginTagId2propertyIdMap.put(enginTagDetailId, epId);
                            break;
                        }
                    }
                    if (!enginTagId2propertyIdMap.containsKey(enginTagDetailId) && !propertyNameSet.contains(engintagName2)) {
                        String finalEnginTagName = engintagName2;
                        List<Map<String, Object>> batchCreateEntityPropertyList = batchCreateEntityPropertyMap.getOrDefault(entityId, new ArrayList<>());
                        batchCreateEntityPropertyList.add(new HashMap<String, Object>(){{
                            put("engintag_detail_id", enginTagDetailId);
                            put("name", finalEnginTagName);
                            put("custom_property_id", finalEnginTagName);
                            put("data_type", engintagClassType2);
                            put("model_id", modelId);
                            put("entity_id", entityId);
                            put("register_type", RegisterType.AUTO_REGISTER.getV().toString());
                        }});
                        batchCreateEntityPropertyMap.put(entityId, batchCreateEntityPropertyList);
                    }
                    break;
                case ALL_MATCH:
                    String engintagName3 = MapUtils.getString(enginTagMap, "tag_name");
                    LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里TAG设备【{}】全匹配-捆绑TAG点: {}", smdcEntityId, edgeId, enginTagDeviceName, engintagName3);
                    // 去除前缀（设备名前缀）
                    if (StringUtils.isNotBlank(engintagName3)) {
                        engintagName3 = engintagName3.substring(engintagName3.lastIndexOf(".") + 1);
                    }
                    String engintagClassType3 = MapUtils.getString(enginTagMap, "class_type");
                    String finalEngintagName3 = engintagName3;
                    List<Map<String, Object>> matchedPropertyList3 = propertyMapList.stream().filter(property -> {
                        String propertyName = MapUtils.getString(property, "name");
                        String propertyDataType = MapUtils.getString(property, "data_type");
                        // 全匹配，数据类型必须一致
                        boolean isMatch = finalEngintagName3.equals(propertyName) && engintagClassType3.equals(propertyDataType);
                        if (!isMatch) {
                            String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                            isMatch = finalEngintagName3.equals(propertyCustomId) && engintagClassType3.equals(propertyDataType);
                        }
                        return isMatch;
                    }).collect(Collectors.toList());
                    for (Map<String, Object> matchedProperty : matchedPropertyList3) {
                        String pId = MapUtils.getString(matchedProperty, "id");
                        String epId = entityId + "." + pId;
                        if (!enginTagId2propertyIdMap.containsValue(epId)) {
                            enginTagId2propertyIdMap.put(enginTagDetailId, epId);
                            break;
                        }
                    }
                    if (!enginTagId2propertyIdMap.containsKey(enginTagDetailId) && !propertyNameSet.contains(engintagName3)) {
                        String finalEnginTagName = engintagName3;
                        List<Map<String, Object>> batchCreateEntityPropertyList = batchCreateEntityPropertyMap.getOrDefault(entityId, new ArrayList<>());
                        batchCreateEntityPropertyList.add(new HashMap<String, Object>(){{
                            put("engintag_detail_id", enginTagDetailId);
                            put("name", finalEnginTagName);
                            put("custom_property_id", finalEnginTagName);
                            put("data_type", engintagClassType3);
                            put("model_id", modelId);
                            put("entity_id", entityId);
                            put("register_type", RegisterType.AUTO_REGISTER.getV().toString());
                        }});
                        batchCreateEntityPropertyMap.put(entityId, batchCreateEntityPropertyList);
                    }
                    break;
                default:
                    break;
            }
        }
        if (MapUtils.isNotEmpty(batchCreateEntityPropertyMap)) {
            LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里TAG设备-创建实体属性: {}", smdcEntityId, edgeId, JSON.toJSONString(batchCreateEntityPropertyMap));
            for (Map.Entry<String, List<Map<String, Object>>> entry : batchCreateEntityPropertyMap.entrySet()) {
                String pEntityId = entry.getKey();
                List<Map<String, Object>> batchCreateEntityPropertyMapList = entry.getValue();
                if (CollectionUtils.isEmpty(batchCreateEntityPropertyMapList)) continue;
                // New properties are created once per entity after all tags are matched. Ids are
                // paired with detail rows by position, as in the IO binding.
                RecordSet pRecordSet = propertyRs.create(batchCreateEntityPropertyMapList);
                if (pRecordSet != null && pRecordSet.size() == batchCreateEntityPropertyMapList.size()) {
                    int index = 0;
                    for (RecordSet pRecordSetItem : pRecordSet) {
                        String enginTagDetailId = MapUtils.getString(batchCreateEntityPropertyMapList.get(index),
                                "engintag_detail_id");
                        String epId = pEntityId + "." + pRecordSetItem.getId();
                        // 绑点点位更新映射信息
                        enginTagId2propertyIdMap.put(enginTagDetailId, epId);
                        List<String> propertyIdList = entityId2propertyIdMap.get(pEntityId);
                        propertyIdList.add(pRecordSetItem.getId());
                        entityId2propertyIdMap.put(pEntityId, propertyIdList);
                        index++;
                    }
                }
                // 通过 Redis 发布消息，刷新物模型属性
                String message = String.format("update|%s", pEntityId);
                RecordSet redisRs = getRecordSetByModelName(rs, "redis_utils");
                redisRs.call("publish", "iiot:queue:data:entity_with_ep", message);
            }
        }
        LOGGER.info("工程协同-->自动注册物实体，SMDC实体【{}】相应工程【{}】里TAG设备捆绑成功的点位信息: {}", smdcEntityId, edgeId, enginTagId2propertyIdMap);
        // 将相应信息绑定到 iiot_edgesync_engintag_detail 表
        List<Map<String, Object>> batchUpdateEnginTagDetailMapList = new ArrayList<>();
        for (Map.Entry<String, String> entry : enginTagId2propertyIdMap.entrySet()) {
            String enginTagDetailId = entry.getKey();
            // Only thing_property is updated for tags. The tag detail already carries
            // thing_entity.
            String propertyId = entry.getValue().substring(entry.getValue().lastIndexOf(".") + 1);
            batchUpdateEnginTagDetailMapList.add(new HashMap<String, Object>(){{
                put("id", enginTagDetailId);
                put("thing_property", propertyId);
            }});
        }
        enginTagDetailRs.batchUpdate(batchUpdateEnginTagDetailMapList);
        enginTagDetailRs.getMeta().flush();
        enginTagDetailRs.getMeta().commit();
        // 设置为原始租户信息
        rs.getMeta().setTenantId(oTenantId);
        rs.getMeta().setUserId(oTenantAdminUserId);
    }
    
    public static Boolean enginIssued1(RecordSet rs, String smdcEntityId, boolean isAutoRegisterEntity) throws Exception {
        LOGGER.info("工程协同-->工程下发，当前工程的SMDC实体:【{}】", smdcEntityId);
        RecordSet edgeSyncRs = getRecordSetByModelName(rs, "iiot_edgesync");
        List<Map<String, Object>> edgeSyncMapList = edgeSyncRs.search(Filter.equal("belong_smdc", smdcEntityId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeSyncMapList)) {
            throw new EdgeProjectException(String.format("工程协同-->数据同步, 未找到SMDC实体【%s】所属的工程配置", smdcEntityId));
        }
        Map<String, Object> edgeSyncMap = edgeSyncMapList.get(0);
        RecordSet entityRs = getRecordSetByModelName(rs, "iiot_thing_entity");
        List<Map<String, Object>> smdcEntityMapList =(List<Map<String, Object>>) entityRs.call(
                "search_origin",
                Filter.equal("id", smdcEntityId),
                Arrays.asList("id", "mark", "conn_account", "conn_password"),
                1,
                0,
                ""
                );
        if (CollectionUtils.isEmpty(smdcEntityMapList)) {
            throw new EdgeProjectException(String.format("工程协同-->数据同步, 未找到SMDC实体【%s】信息", smdcEntityId));
        }
        Map<String, Object> smdcEntityMap = smdcEntityMapList.get(0);
        // 获取请求 IP
        String requestIp = null;
        HttpServletRequest httpServletRequest=(HttpServletRequest)BaseContextHandler.get("request");
        if (!Objects.isNull(httpServletRequest) ) {
            requestIp = IPUtil.getIpAddr(httpServletRequest);
        }else{
            // Calls made outside an HTTP request, such as background jobs, are logged with the
            // loopback address.
            requestIp = "127.0.0.1";
        }
        String finalRequestIp = requestIp;
        // 根据smdc实体id，获取smdc的在线状态
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) entityRs.call(
                "search_origin",
                Filter.AND(
                        Filter.equal("id",smdcEntityId),
                        Filter.equal("sie_online","1")
                ),
                Arrays.asList("id", "data_format", "mark"),
                1,
                0,
                ""
        );
        if (CollectionUtils.isEmpty(entityMapList)) {
            if (!isAutoRegisterEntity) {
                rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
                    put("belong_smdc", smdcEntityId);
                    put("operation_time", new Date());
                    put("operation", "下发工程");
                    put("result", "失败");
                    put("remark", "下发工程失败：SMDC当前不在线，请确认在线后重新尝试");
                    put("ip", finalRequestIp);
                }});
            } else {
                rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
                    put("belong_smdc", smdcEntityId);
                    put("operation_time", new Date());
                    put("operation", "自动注册物实体下发工程");
                    put("result", "失败");
                    put("remark", "自动注册物实体下发工程失败：SMDC当前不在线，请确认在线后重新尝试");
                    put("ip", finalRequestIp);
                }});
            }
            throw new AppException("下发工程失败：SMDC当前不在线，请确认在线后重新尝试");
        }
        String smdcDataFormat = (String) entityMapList.get(0).get("data_format");
        String smdcMark = (String) entityMapList.get(0).get("mark");

        // 下发工程
        EdgeProjectResult result = getEdgeProjectResult(rs, edgeSyncMap, smdcEntityMap);
        // The result, including the new unzip path and the uploaded file, is committed before the
        // device is told to download it by id.
        rs.getMeta().commit();
        // 发布订阅
        String topic = String.format("SIIOT/Edge/%s", smdcMark);
        // result.fileId is the id of the repackaged file uploaded in getEdgeProjectResult. If that
        // upload failed, it is the file_id stored on the sync record.
        String downloadUrl = String.format("/api/file/download?id=%s", result.fileId);

        // 下装文件
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        String sendStr = "";
        if ("Binary".equals(smdcDataFormat)) {
            // The Binary format sends a frame of type 0x35, with sequence numbers taken from 10001
            // to 10100.
            byte[] byteArray = getBinaryMessage(downloadUrl, (byte) 0x35,"0x35", 10001, 10100);
            // 工程日志，格式为 ${entityid}|$ip|$topic|$logMsg
            String strMsg = smdcEntityId+"|"+requestIp+"|"+ topic +"|";
            if (!isAutoRegisterEntity) {
                strMsg += "工程下发";
            } else {
                strMsg += "自动注册物实体工程下发";
            }
            byte[] strMsgBytes = strMsg.getBytes(StandardCharsets.UTF_8);
            ArrayList<Byte> redisPublishBytes = new ArrayList<>();

            // 日志长度 + 日志内容
            redisPublishBytes.add((byte) strMsgBytes.length);
            // The byte order set on the buffer does not affect put(byte[]), so the log bytes are
            // copied unchanged.
            byte[] tempBytes = ByteBuffer.allocate(strMsgBytes.length).order(ByteOrder.LITTLE_ENDIAN).put(strMsgBytes).array();
            for (byte b : tempBytes) {
                redisPublishBytes.add(b);
            }

            // 设备消息
            for (byte b : byteArray) {
                redisPublishBytes.add(b);
            }

            redisUtils.call("publish_binary",
                    "iiot:queue:data:order:project_binary".getBytes(),
                    redisPublishBytes);
        } else {
            long ts = System.currentTimeMillis();
            Message msg = new Message();
            msg.ts = ts;
            msg.reporter = "iiot";
            msg.requestId = String.valueOf(ts);
            msg.type = "FileIssued";

            Data data = new Data();
            data.dataType = "IOTService/DownLoadProject";
            data.params = new LinkedHashMap<>();
            data.params.put("url", downloadUrl);
            msg.data = data;
            sendStr = JSON.toJSONString(msg);
            // 工程日志，格式为 ${entityid}|$ip|$topic|$msg|$logMsg，其中msg是要发给设备的内容
            String message = smdcEntityId+"|"+requestIp+"|"+ topic +"|"+sendStr+"|";
            if (!isAutoRegisterEntity) {
                message += "工程下发";
            } else {
                message += "自动注册物实体工程下发";
            }
            redisUtils.call("publish", "iiot:queue:data:order:project", message);
        }

        // 同步 IO 点位、TAG 点位到工程配置
        syncEdgeProjectToEdgeConfig(rs, smdcEntityId);
        return true;
    }
    
    /**
     * 获取工程下发结果
     * @param rs 数据操作接口
     * @param edgeSyncMap 工程同步配置信息
     * @param entityMap 设备信息
     * @return 工程下发结果
     * @throws Exception 执行失败
     */
    public static EdgeProjectResult getEdgeProjectResult(RecordSet rs, Map<String, Object> edgeSyncMap,
                                                         Map<String, Object> entityMap) throws Exception {
        String edgeSyncId = MapUtils.getString(edgeSyncMap, "id");
        String filePath = MapUtils.getString(edgeSyncMap, "unzip_path");
        String fileId = MapUtils.getString(edgeSyncMap, "file_id");
        File folder = new File(filePath);
        // listFiles returns null when the unzip folder is missing or is not a directory. The
        // package is then downloaded and unzipped again, and the new path is saved on the sync
        // record.
        if (Objects.isNull(folder.listFiles())) {
            if (StringUtils.isNotBlank(fileId)) {
                LOGGER.info("未找到文件，重新下载");
                MinIOConfig minIOConfig = getMinIOConfig();
                String unzipPath = getUnzipPath(fileId, minIOConfig);
                RecordSet edgeSyncRs = getRecordSetByModelName(rs, "iiot_edgesync");
                edgeSyncRs.browse(edgeSyncId).update(new HashMap<String, Object>(){{
                    put("unzip_path", unzipPath);
                }});
                filePath = unzipPath;
                folder = new File(unzipPath);
            } else {
                throw new AppException("没有找到文件" + filePath);
            }
        }
        // The first entry in the unzip folder is taken as the project root, and its Modules folder
        // must hold the .scfg files. An empty folder makes get() throw.
        File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();
        String path = filePath + File.separator + folderFile.getName()
                + File.separator + "Modules";
        LOGGER.info("工程协同-->工程下发，Modules路径: {}", path);
        File[] files = new File(path).listFiles();
        if (Objects.isNull(files) || files.length == 0) {
            throw new AppException(String.format("工程协同-->路径【%s】下未找到文件", path));
        }
        Map<String, String> fileContentMap = Arrays.stream(files)
                .filter(File::isFile)
                .filter(file -> {
                    return file.getName().equals("IOLink.scfg")
                            || file.getName().equals("TagInfo.scfg")
                            || file.getName().equals("IOTService.scfg")
                            || file.getName().equals("Program.scfg");
                }).collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
        String iotServiceString = fileContentMap.get("IOTService.scfg");
        IotService iotService = JSON.parseObject(iotServiceString, IotService.class);
        String tagInfoString = fileContentMap.get("TagInfo.scfg");
        String ioLinkString = fileContentMap.get("IOLink.scfg");

        // The model list is rebuilt from scratch from current bindings. Whatever the file held
        // before is discarded.
        iotService.PropertyUpdataModel = new LinkedList<>();
        // key：设备名，value：物实体 id
        Map<String, String> deviceName2EntityIdMap = new HashMap<>();
        // key：物实体 id，value：属性配置
        Map<String, Map<String, Object>> entityId2PropertySetting = new HashMap<>();
        // 同步 IO 点位到工程配置
        LOGGER.info("工程协同-->工程下发，创建IOTService文件里IO点位信息");
        RecordSet ioTagRs = getRecordSetByModelName(rs, "iiot_edgesync_iotag");
        List<Map<String, Object>> ioTagMapList = ioTagRs.search(Filter.AND(Filter.equal("edge_id", edgeSyncId),
                        Filter.notEqualNull("thing_entity")),
                Arrays.asList("id", "device_name", "thing_entity"),
                1000000, 0, "");
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            Object thingEntity = ioTagMap.get("thing_entity");
            if (thingEntity instanceof Map) {
                ioTagMap.put("thing_entity", MapUtils.getString((Map) thingEntity, "value"));
            } else if (thingEntity instanceof String) {
                ioTagMap.put("thing_entity", thingEntity);
            } else {
                ioTagMap.put("thing_entity", "");
            }
        }
        RecordSet ioTagDetailRs = getRecordSetByModelName(rs, "iiot_edgesync_iotag_detail");
        List<Map<String, Object>> ioTagDetailMapList = ioTagDetailRs.search(Filter.AND(Filter.equal("edge_id", edgeSyncId),
                        Filter.notEqualNull("thing_property")),
                Arrays.asList(
                        "id", "thing_property", "iotag_name", "iotag_id",
                               "is_report", "IsValueChanged", "IsTimer", "IsCustome",
                               "script", "condition_type", "cron",
                               "consumer_dead_band", "time_period"
                        ),
                1000000, 0, "");
        for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
            Object thingProperty = ioTagDetailMap.get("thing_property");
            if (thingProperty instanceof Map) {
                ioTagDetailMap.put("thing_property", MapUtils.getString((Map) thingProperty, "value"));
            } else if (thingProperty instanceof String) {
                ioTagDetailMap.put("thing_property", thingProperty);
            } else {
                ioTagDetailMap.put("thing_property", "");
            }
        }
        Set<String> ioTagEntityIdSet = ioTagMapList.stream().map(m -> MapUtils.getString(m, "thing_entity")).collect(Collectors.toSet());
        RecordSet ioTagEntityRs = getRecordSetByModelName(rs, "iiot_thing_entity");
        List<Map<String, Object>> ioTagEntityMapList = (List<Map<String, Object>>) ioTagEntityRs.call("search_origin",
                Filter.in("id", ioTagEntityIdSet),
                Arrays.asList("id", "name", "mark"),
                1000000, 0, "");
        Map<String, Map<String, Object>> ioTagEntityId2EntityMap = new HashMap<>();
        for (Map<String, Object> ioTagEntityMap : ioTagEntityMapList) {
            String ioTagEntityId = MapUtils.getString(ioTagEntityMap, "id");
            ioTagEntityId2EntityMap.put(ioTagEntityId, ioTagEntityMap);
        }
        Set<String> ioTagPropertyIdSet = ioTagDetailMapList.stream().map(m -> MapUtils.getString(m, "thing_property")).collect(Collectors.toSet());
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
        List<Map<String, Object>> ioTagPropertyMapList = (List<Map<String, Object>>) propertyRs.call("search_original",
                Filter.in("id", ioTagPropertyIdSet),
                Arrays.asList("id", "name", "custom_property_id", "serial_number", "entity_id"),
                1000000, 0, "");
        Map<String, Map<String, Object>> ioTagPropertyId2PropertyMap = new HashMap<>();
        for (Map<String, Object> ioTagPropertyMap : ioTagPropertyMapList) {
            String ioTagPropertyId = MapUtils.getString(ioTagPropertyMap, "id");
            ioTagPropertyId2PropertyMap.put(ioTagPropertyId, ioTagPropertyMap);
        }
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            String ioTagId = MapUtils.getString(ioTagMap, "id");
            String ioTagEntityId = MapUtils.getString(ioTagMap, "thing_entity");
            if (StringUtils.isBlank(ioTagEntityId)) continue;
            Map<String, Object> ioTagEntityMap = ioTagEntityId2EntityMap.get(ioTagEntityId);
            if (MapUtils.isEmpty(ioTagEntityMap)) continue;
            PropertyUpdataModel model = new PropertyUpdataModel();
            model.Id = ioTagEntityId;
            model.Name = MapUtils.getString(ioTagEntityMap, "name");
            model.Mark = MapUtils.getString(ioTagEntityMap, "mark");
            List<Property> properties = new LinkedList<>();
            deviceName2EntityIdMap.put(MapUtils.getString(ioTagMap, "device_name"), model.Id);
            for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                if (!ioTagId.equals(MapUtils.getString(ioTagDetailMap, "iotag_id"))) continue;
                String thingPropertyId = MapUtils.getString(ioTagDetailMap, "thing_property");
                if (StringUtils.isBlank(thingPropertyId)) continue;
                Map<String, Object> ioTagPropertyMap = ioTagPropertyId2PropertyMap.get(thingPropertyId);
                if (MapUtils.isEmpty(ioTagPropertyMap)) continue;

                // 配置 entityId2PropertySetting
                Map<String, Object> configMap = new HashMap<>();
                String ioTagName = MapUtils.getString(ioTagDetailMap, "iotag_name");
                Property property = new Property();
                property.Id = MapUtils.getString(ioTagPropertyMap, "custom_property_id");
                property.Name = MapUtils.getString(ioTagPropertyMap, "name");
                property.SerialNumber = MapUtils.getInteger(ioTagPropertyMap, "serial_number");
                property.LinkTag = ioTagName;
                boolean isReport = MapUtils.getBooleanValue(ioTagDetailMap, "is_report");
                property.IsReport = isReport;
                configMap.put("IsReport", isReport);
                property.ReportMode = new ReportMode();
                // 增加扩展属性标志
                property.isExtendedProperty = StringUtils.isNotBlank(MapUtils.getString(ioTagPropertyMap, "entity_id"));
                if (isReport) {
                    boolean isValueChanged = MapUtils.getBooleanValue(ioTagDetailMap, "IsValueChanged");
                    boolean isTimer = MapUtils.getBooleanValue(ioTagDetailMap, "IsTimer");
                    boolean isCustome = MapUtils.getBooleanValue(ioTagDetailMap, "IsCustome");
                    configMap.put("IsValueChanged", isValueChanged);
                    configMap.put("IsTimer", isTimer);
                    configMap.put("IsCustome", isCustome);
                    // Report mode is "All" when both value-change and timer are set, otherwise
                    // "ValueChanged" or "Timer". If neither is set, Type is left as ReportMode's
                    // default.
                    if (isValueChanged && isTimer) {
                        property.ReportMode.Type = "All";
                    } else if (isValueChanged) {
                        property.ReportMode.Type = "ValueChanged";
                    } else if (isTimer) {
                        property.ReportMode.Type = "Timer";
                    }
                    if (isCustome) {
                        property.ReportCondition = new HashMap<>();
                        String type = MapUtils.getString(ioTagDetailMap, "condition_type");
                        if (StringUtils.isBlank(type)) {
                            // A custom report condition with no type defaults to "IsTrue".
                            type = "IsTrue";
                        }
                        property.ReportCondition.put("Type", type);
                        String script = MapUtils.getString(ioTagDetailMap, "script");
                        property.ReportCondition.put("Script", script);
                        configMap.put("script", script);
                    }
                    if (isTimer) {
                        String cron = MapUtils.getString(ioTagDetailMap, "cron");
                        property.ReportMode.Cron = cron;
                        configMap.put("cron", cron);
                    }
                    property.ReportMode.Deadband = MapUtils.getIntValue(ioTagDetailMap, "consumer_dead_band");
                    property.ReportMode.Interval = MapUtils.getIntValue(ioTagDetailMap, "time_period");
                } else {
                    // Points that are not reported still get a mode: "Custom" with deadband 0 and
                    // a 1000 interval.
                    property.ReportMode.Type = "Custom";
                    property.ReportMode.Deadband = 0;
                    property.ReportMode.Interval = 1000;
                }
                properties.add(property);
                configMap.put("ReportModeType", property.ReportMode.Type);
                configMap.put("ReportModeDeadband", property.ReportMode.Deadband);
                configMap.put("ReportModeInterval", property.ReportMode.Interval);
                configMap.put("CustomPropertyId", property.Id);
                if (!entityId2PropertySetting.containsKey(ioTagEntityId)) {
                    entityId2PropertySetting.put(ioTagEntityId, new HashMap<>());
                }
                // Settings are keyed by the last dot segment of the tag name. For example,
                // "Dev1.Temp_PV" is stored under "Temp_PV", so two points with the same tail under
                // one entity overwrite each other.
                String[] split = property.LinkTag.split("\\.");
                String pCustomId = split[split.length - 1];
                entityId2PropertySetting.get(ioTagEntityId).put(pCustomId, configMap);
            }
            model.Properties = properties;
            iotService.PropertyUpdataModel.add(model);
        }
        Set<String> deviceIdSet = iotService.PropertyUpdataModel.stream().map(m -> m.Id).collect(Collectors.toSet());

        // 同步 TAG 点位到工程配置
        LOGGER.info("工程协同-->工程下发，创建IOTService文件里TAG点位信息");
        Map<String, String> tagName2EntityAndProperty = new HashMap<>();
        RecordSet enginTagRs = getRecordSetByModelName(rs, "iiot_edgesync_engintag");
        List<Map<String, Object>> enginTagMapList = enginTagRs.search(Filter.equal("edge_id", edgeSyncId),
                Collections.singletonList("*"), 1000000, 0, "tag_name");
        // key：TAG 点位 id，value：TAG 点位信息
        Map<String, Map<String, Object>> enginTagId2EnginTagMap = new HashMap<>();
        for (Map<String, Object> enginTagMap : enginTagMapList) {
            String enginTagId = MapUtils.getString(enginTagMap, "id");
            enginTagId2EnginTagMap.put(enginTagId, enginTagMap);
        }
        RecordSet enginTagDetailRs = getRecordSetByModelName(rs, "iiot_edgesync_engintag_detail");
        List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(Filter.AND(
                Filter.equal("edge_id", edgeSyncId),
                Filter.notEqualNull("thing_entity"),
                Filter.notEqualNull("thing_property")
                ),
                Arrays.asList("id", "engintag_id", "thing_entity", "thing_property", "is_report",
                        "IsValueChanged", "IsTimer", "IsCustome", "condition_type", "script", "cron",
                        "consumer_dead_band", "time_period"),
                1000000, 0, "");
        // A LinkedHashMap keeps entities in first-seen order, so models are appended to the file
        // in a stable order.
        Map<String, List<Map<String, Object>>> enginTagEntityId2enginTagDetailMapListMap = new LinkedHashMap<>();
        for (Map<String, Object> enginTagDetailMap : enginTagDetailMapList) {
            Object thingEntity = enginTagDetailMap.get("thing_entity");
            if (thingEntity instanceof Map) {
                enginTagDetailMap.put("thing_entity", MapUtils.getString((Map) thingEntity, "value"));
            } else if (thingEntity instanceof String) {
                enginTagDetailMap.put("thing_entity", thingEntity);
            } else {
                enginTagDetailMap.put("thing_entity", "");
            }
            Object thingProperty = enginTagDetailMap.get("thing_property");
            if (thingProperty instanceof Map) {
                enginTagDetailMap.put("thing_property", MapUtils.getString((Map) thingProperty, "value"));
            } else if (thingProperty instanceof String) {
                enginTagDetailMap.put("thing_property", thingProperty);
            } else {
                enginTagDetailMap.put("thing_property", "");
            }
            String enginTagEntityId = MapUtils.getString(enginTagDetailMap, "thing_entity");
            String enginTagPropertyId = MapUtils.getString(enginTagDetailMap, "thing_property");
            if (StringUtils.isBlank(enginTagEntityId) || StringUtils.isBlank(enginTagPropertyId)) continue;
            if (!enginTagEntityId2enginTagDetailMapListMap.containsKey(enginTagEntityId)) {
                enginTagEntityId2enginTagDetailMapListMap.put(enginTagEntityId, new ArrayList<>());
            }
            enginTagEntityId2enginTagDetailMapListMap.get(enginTagEntityId).add(enginTagDetailMap);
        }
        Set<String> enginTagEntityIdSet = enginTagDetailMapList.stream().map(m -> MapUtils.getString(m, "thing_entity")).collect(Collectors.toSet());
        RecordSet entityRs = getRecordSetByModelName(rs, "iiot_thing_entity");
        List<Map<String, Object>> enginTagEntityMapList = (List<Map<String, Object>>) entityRs.call("search_origin",
                Filter.in("id", enginTagEntityIdSet),
                Arrays.asList("id", "name", "mark"),
                1000000, 0, "");
        Map<String, Map<String, Object>> enginTagEntityId2EntityMap = new HashMap<>();
        for (Map<String, Object> enginTagEntityMap : enginTagEntityMapList) {
            String enginTagEntityId = MapUtils.getString(enginTagEntityMap, "id");
            enginTagEntityId2EntityMap.put(enginTagEntityId, enginTagEntityMap);
        }
        Set<String> enginTagPropertyIdSet = enginTagDetailMapList.stream().map(m -> MapUtils.getString(m, "thing_property")).collect(Collectors.toSet());
        List<Map<String, Object>> enginTagPropertyMapList = (List<Map<String, Object>>) propertyRs.call("search_original",
                Filter.in("id", enginTagPropertyIdSet),
                Arrays.asList("id", "name", "custom_property_id", "serial_number", "entity_id"),
                1000000, 0, "");
        Map<String, Map<String, Object>> enginTagPropertyId2PropertyMap = new HashMap<>();
        for (Map<String, Object> enginTagPropertyMap : enginTagPropertyMapList) {
            String enginTagPropertyId = MapUtils.getString(enginTagPropertyMap, "id");
            enginTagPropertyId2PropertyMap.put(enginTagPropertyId, enginTagPropertyMap);
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : enginTagEntityId2enginTagDetailMapListMap.entrySet()) {
            PropertyUpdataModel model = new PropertyUpdataModel();
            String enginTagEntityId = entry.getKey();
            if (StringUtils.isBlank(enginTagEntityId)) continue;
            Map<String, Object> enginTagEntityMap = enginTagEntityId2EntityMap.get(enginTagEntityId);
            if (MapUtils.isEmpty(enginTagEntityMap)) continue;
            model.Id = enginTagEntityId;
            model.Name = MapUtils.getString(enginTagEntityMap, "name");
            model.Mark = MapUtils.getString(enginTagEntityMap, "mark");
            List<Property> properties = new LinkedList<>();
            List<Map<String, Object>> tEnginTagDetailMapList = entry.getValue();
            for (Map<String, Object> tEnginTagDetailMap : tEnginTagDetailMapList) {
                String enginTagId = MapUtils.getString(tEnginTagDetailMap, "engintag_id");
                Map<String, Object> tEnginTagMap = enginTagId2EnginTagMap.get(enginTagId);
                if (MapUtils.isEmpty(tEnginTagMap)) continue;
                String enginTagPropertyId = MapUtils.getString(tEnginTagDetailMap, "thing_property");
                if (StringUtils.isBlank(enginTagPropertyId)) continue;
                Map<String, Object> enginTagPropertyMap = enginTagPropertyId2PropertyMap.get(enginTagPropertyId);
                if (MapUtils.isEmpty(enginTagPropertyMap)) continue;
                Property property = new Property();
                property.Id = MapUtils.getString(enginTagPropertyMap, "custom_property_id");
                property.Name = MapUtils.getString(enginTagPropertyMap, "name");
                property.SerialNumber = MapUtils.getInteger(enginTagPropertyMap, "serial_number");
                property.LinkTag = MapUtils.getString(tEnginTagMap, "tag_name");
                boolean isReport = MapUtils.getBooleanValue(tEnginTagDetailMap, "is_report");
                property.ReportMode = new ReportMode();
                // 增加扩展属性标志
                property.isExtendedProperty = StringUtils.isNotBlank(MapUtils.getString(enginTagPropertyMap, "entity_id"));
                if (isReport) {
                    boolean isValueChanged = MapUtils.getBooleanValue(tEnginTagDetailMap, "IsValueChanged");
                    boolean isTimer = MapUtils.getBooleanValue(tEnginTagDetailMap, "IsTimer");
                    boolean isCustome = MapUtils.getBooleanValue(tEnginTagDetailMap, "IsCustome");
                    if (isValueChanged && isTimer) {
                        property.ReportMode.Type = "All";
                    } else if (isValueChanged) {
                        property.ReportMode.Type = "ValueChanged";
                    } else if (isTimer) {
                        property.ReportMode.Type = "Timer";
                    }
                    if (isCustome) {
                        property.ReportCondition = new HashMap<>();
                        String type = MapUtils.getString(tEnginTagDetailMap, "condition_type");
                        if (StringUtils.isBlank(type)) {
                            type = "IsTrue";
                        }
                        property.ReportCondition.put("Type", type);
                        property.ReportCondition.put("Script", MapUtils.getString(tEnginTagDetailMap, "script"));
                    }
                    if (isTimer) {
                        property.ReportMode.Cron = MapUtils.getString(tEnginTagDetailMap, "cron");
                    }
                    property.ReportMode.Deadband = MapUtils.getIntValue(tEnginTagDetailMap, "consumer_dead_band");
                    property.ReportMode.Interval = MapUtils.getIntValue(tEnginTagDetailMap, "time_period");
                } else {
                    property.ReportMode.Type = "Custom";
                    property.ReportMode.Deadband = 0;
                    property.ReportMode.Interval = 1000;
                }
                properties.add(property);
                String tagName = MapUtils.getString(tEnginTagMap, "tag_name");
                // Keys drop "Tag." wherever it appears in the name. Values are
                // "<entityId>_<customPropertyId>".
                tagName = tagName.replace("Tag.", "");
                tagName2EntityAndProperty.put(tagName, String.format("%s_%s", model.Id, property.Id));
            }
            model.Properties = properties;
            // When an entity is already bound through IO points, its tag properties are appended
            // to that model instead of adding a second model with the same Id.
            if (deviceIdSet.contains(model.Id)) {
                for (PropertyUpdataModel m : iotService.PropertyUpdataModel) {
                    if (m.Id.equals(model.Id)) {
                        m.Properties.addAll(properties);
                        break;
                    }
                }
            } else {
                iotService.PropertyUpdataModel.add(model);
            }
        }

        // 同步 SMDC 设备缓存配置、默认值
        String smdcEntityId = MapUtils.getString(entityMap, "id");
        List<Map<String, Object>> smdcCacheMapList = rs.getMeta().get("iiot_config_smdc_cache").search(
                Filter.equal("EntityId", smdcEntityId),
                Arrays.asList( "ValidDays", "CacheSize", "MaxCacheDiskRate", "AutoRegisterModels"),
                1,
                0,
                null
        );
        if (CollectionUtils.isNotEmpty(smdcCacheMapList)) {
            Map<String, Object> smdcCacheMap = smdcCacheMapList.get(0);
            // Cache settings override the file values only when a cache row exists. A missing or
            // non-array AutoRegisterModels is logged, and the earlier fields stay applied.
            iotService.ServerConfig.ValidDays = MapUtils.getIntValue(smdcCacheMap, "ValidDays");
            iotService.ServerConfig.CacheSize = MapUtils.getIntValue(smdcCacheMap, "CacheSize");
            iotService.ServerConfig.MaxCacheDiskRate = MapUtils.getIntValue(smdcCacheMap, "MaxCacheDiskRate");
            String strAutoRegisterModels = MapUtils.getString(smdcCacheMap, "AutoRegisterModels");
            try {
                JSONArray jsonAutoRegisterModels = JSON.parseArray(strAutoRegisterModels);
                List<AutoRegisterModel> autoRegisterModels = new ArrayList<>();
                for (Object jsonAutoRegisterModel : jsonAutoRegisterModels) {
                    AutoRegisterModel autoRegisterModel = ((JSONObject) jsonAutoRegisterModel).toJavaObject(AutoRegisterModel.class);
                    autoRegisterModels.add(autoRegisterModel);
                }
                iotService.ServerConfig.AutoRegisterModels = autoRegisterModels;
            } catch (Exception e) {
                LOGGER.error("工程协同-->工程下发，解析SMDC实体【{}】缓存配置【{}】发生异常", smdcEntityId, JSON.toJSONString(smdcCacheMapList), e);
            }
        }
        // Connection fields already present in the file are kept. Only blank ones are filled from
        // the SMDC entity.
        if (StringUtils.isBlank(iotService.ServerConfig.GatewaySN)) {
            iotService.ServerConfig.GatewaySN = MapUtils.getString(entityMap, "mark");
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttAccount)) {
            iotService.ServerConfig.MqttAccount = MapUtils.getString(entityMap, "conn_account");
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttID)) {
            iotService.ServerConfig.MqttID = smdcEntityId;
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttPassword)) {
            iotService.ServerConfig.MqttPassword = MapUtils.getString(entityMap, "conn_password");
        }
        // 默认值
        String fullUrl = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", smdcEntityId, "api");
        URL url = new URL(fullUrl);
        // The MQTT host and port are filled together when either is unset. They come from the
        // entity's api address, and a URL without an explicit port gives port 80.
        if (StringUtils.isBlank(iotService.ServerConfig.MqttServer) || iotService.ServerConfig.MqttPort <= 0) {
            iotService.ServerConfig.MqttServer = url.getHost();
            iotService.ServerConfig.MqttPort = (url.getPort() == -1) ? 80 : url.getPort();
        }
        // The server config is always enabled. Null version and login fields default to 0, 1 and
        // 0.
        iotService.ServerConfig.Enable = true;
        if (iotService.ServerConfig.LoginMode == null) {
            iotService.ServerConfig.LoginMode = 0;
        }
        if (iotService.ServerConfig.IOTVersion == null) {
            iotService.ServerConfig.IOTVersion = 1;
        }
        if (iotService.ServerConfig.MqttVersion == null) {
            iotService.ServerConfig.MqttVersion = 0;
        }
        File iotServiceFile = Arrays.stream(files).filter(u -> u.getName().equals("IOTService.scfg")).findFirst().get();
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(iotServiceFile), StandardCharsets.UTF_8)) {
            // WriteMapNullValue keeps null fields in the JSON, so every key is present for the
            // reader.
            fw.write(JSON.toJSONString(iotService, SerializerFeature.WriteMapNullValue));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 规则配置
        Map<String, Object> programJson = (Map<String, Object>) rs.getMeta().get("iiot_edge_program").call("getEdgeProgramJson", smdcEntityId);
        // Program.scfg is written only when getEdgeProgramJson returns a non-empty map.
        if (programJson != null && programJson.size() > 0) {
            File programFile = Arrays.stream(files).filter(u -> u.getName().equals("Program.scfg")).findFirst().orElse(null);
            if (programFile == null) {
                String parentPath = iotServiceFile.getAbsolutePath().replace("IOTService.scfg", "Program.scfg");
                programFile = new File(parentPath);
            }
            try (Writer fw = new OutputStreamWriter(new FileOutputStream(programFile), StandardCharsets.UTF_8)) {
                fw.write(JSON.toJSONString(programJson, SerializerFeature.WriteMapNullValue));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 同步 IO、TAG 点位改名到分组信息、工程配置文件
        RecordSet edgeSyncRs = getRecordSetByModelName(rs, "iiot_edgesync");
        List<Map<String, Object>> edgeSyncMapList = edgeSyncRs.search(Filter.equal("belong_smdc", smdcEntityId),
                Collections.singletonList("group"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeSyncMapList)) {
            throw new AppException("工程协同-->自动绑点，未查询到SMDC实体【{}】所属的边缘同步信息，id: {}", smdcEntityId);
        }
        String groupStr = MapUtils.getString(edgeSyncMapList.get(0), "group");
        // The group JSON is expected to hold "IO" and "Tag" lists. removeEndDot trims them first,
        // so names such as "Line1." become "Line1".
        Map<String, List<Map<String, Object>>> groupMapList = JSON.parseObject(groupStr, Map.class);
        if (groupMapList == null) {
            groupMapList = new HashMap<>();
        }
        removeEndDot(groupMapList);
        Map ioLinkMap = JSON.parseObject(ioLinkString, Map.class);
        JSONArray groupJsonArray = (JSONArray) ioLinkMap.get("DeviceGroupNames");
        // DeviceGroupNames is rebuilt as "IO" followed by each IO group full name. Groups no
        // longer configured are dropped from the file.
        groupJsonArray.clear();
        groupJsonArray.add(new HashMap<String, Object>(){{
            put("Name", "IO");
        }});
        List<Map<String, Object>> ioMapList = groupMapList.get("IO");
        if (ioMapList == null) {
            ioMapList = new ArrayList<>();
        }
        for (Map<String, Object> ioMap : ioMapList) {
            String fullName = (String) ioMap.get("full_name");
            groupJsonArray.add(new HashMap<String, Object>(){{
                put("Name", fullName);
            }});
        }
        // 设备名更新
        List<Map<String, Object>> ioTags = ioTagRs.search(Filter.AND(Filter.equal("edge_id", edgeSyncId), Filter.notEqualNull("old_device_name")),
                Arrays.asList("id", "device_name", "old_device_name"), 1000000, 0, "");
        if (CollectionUtils.isNotEmpty(ioTags)) {
            JSONArray devices = (JSONArray) ioLinkMap.get("Devices");
            for (Map<String, Object> ioTag : ioTags) {
                String deviceName = (String) ioTag.get("device_name");
                String oldDeviceName = (String) ioTag.get("old_device_name");
                // Renamed devices are matched on their old name. The group is everything before
                // the last dot of the new name, for example "Line1.Dev1" gives "Line1".
                for (Object device : devices) {
                    String defaultDevice = (String) (((Map) device).get("DefaultDevice"));
                    if (defaultDevice.equals(oldDeviceName)) {
                        ((Map) device).put("DefaultDevice", deviceName);
                        String groupName = deviceName.substring(0, deviceName.lastIndexOf("."));
                        ((Map) device).put("DeviceGroupName", groupName);
                    }
                }
            }
        }

        File ioLinkFile = Arrays.stream(files).filter(u -> u.getName().equals("IOLink.scfg")).findFirst().get();
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(ioLinkFile), StandardCharsets.UTF_8)) {
            fw.write(JSON.toJSONString(ioLinkMap, SerializerFeature.WriteMapNullValue));
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<Map<String, Object>> tagGroupList = groupMapList.getOrDefault("Tag", new ArrayList<>());
        // TagInfo.scfg is regenerated entirely from the tag rows and the Tag groups.
        String tagJson = TagStructureBuilder.buildTagStructure(enginTagMapList, tagGroupList);
        File tagFile = Arrays.stream(files).filter(u -> u.getName().equals("TagInfo.scfg")).findFirst().get();
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(tagFile), StandardCharsets.UTF_8)) {
            fw.write(tagJson);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 重新打包并上传至minio
        String rootPath = File.separator + "tempFile" +  File.separator + "apps" + File.separator + "uploads";
        String zipPath = rootPath + File.separator + "zip" + System.currentTimeMillis() + ".sppkg";

        // All rewritten files are zipped from the project root with the package password. The
        // millisecond timestamp keeps zip names apart between runs.
        ZipUtil.packageZip(folderFile, zipPath, EdgeProjectConstant.UNZIP_PASSWARD);
        try {
            FileInputStream fileInputStream = new FileInputStream(zipPath);
            Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment").call("putObject",
                    fileInputStream,
                    "org.sppkg",
                    "apps"
                    );
            // On success, the returned fileId points to the new upload. If the zip file cannot be
            // opened, the previous fileId is returned.
            fileId = (String) upload.get("id");
        } catch (FileNotFoundException e) {
            LOGGER.error("工程协同-->工程下发，工程文件上传minio异常", e);
        }
        return new EdgeProjectResult(iotServiceString, tagInfoString, ioLinkString,
                deviceName2EntityIdMap, entityId2PropertySetting,
                tagName2EntityAndProperty, fileId);
    }

    /**
     * 去除分组全名末尾的 "."
     */
    private static void removeEndDot (Map<String, List<Map<String, Object>>> groupMapList) {
        // Null or empty input is left alone. Only IO and Tag entries are trimmed, and each
        // full_name must be non-null.
        if (MapUtils.isEmpty(groupMapList)) {
            return;
        }
        List<Map<String, Object>> ioList = groupMapList.get("IO");
        List<Map<String, Object>> tagList = groupMapList.get("Tag");
        if (CollectionUtils.isNotEmpty(ioList)) {
            for (Map<String, Object> ioMap : ioList) {
                String fullName = (String) ioMap.get("full_name");
                if (fullName.endsWith(".")) {
                    ioMap.put("full_name", fullName.substring(0, fullName.length() - 1));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(tagList)) {
            for (Map<String, Object> tagMap : tagList) {
                String fullName = (String) tagMap.get("full_name");
                if (fullName.endsWith(".")) {
                    tagMap.put("full_name", fullName.substring(0, fullName.length() - 1));
                }
            }
        }
    }

    /**
     * 构造下发工程文件下载链接的二进制报文
     */
    public static byte[] getBinaryMessage(String downloadUrl, byte messageType, String messageTypeName, int min, int max) {
        // Builds one download frame: "GS" flag, 4-byte little-endian length, message type,
        // sequence bytes from BinaryUtils, payload, then a 2-byte CRC16. The payload is an 8-byte
        // timestamp, a 1-byte URL length and the UTF-8 URL bytes.
        ArrayList<Byte> playload = new ArrayList<>();

        // Int64：ts 当前时间戳（毫秒），小端模式
        byte[] tempBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()).array();
        for (byte b : tempBytes) {
            playload.add(b);
        }

        // 1Byte：URL 长度
        playload.add((byte) downloadUrl.getBytes(StandardCharsets.UTF_8).length);

        // 字节数组：URL 文件下载链接，UTF-8编码
        byte[] urlBytes = downloadUrl.getBytes(StandardCharsets.UTF_8);
        for (byte b : urlBytes) {
            playload.add(b);
        }

        // 2Byte：Flag 帧头，“GS”
        ArrayList<Byte> data = new ArrayList<>();
        data.add((byte) 0x47);
        data.add((byte) 0x53);

        // 4Byte：Length 帧长度，小端模式
        tempBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(playload.size() + 2 + 4 + 1 + 2 + 2).array();
        for (byte b : tempBytes) {
            data.add(b);
        }

        // 1Byte：MessageType
        data.add(messageType);

        // 按消息类型在 [min, max] 范围内取下一个序号
        tempBytes = BinaryUtils.getNextHexMessage(messageTypeName, min, max);
        for (byte b : tempBytes) {
            data.add(b);
        }

        // byte[]：Payload
        data.addAll(playload);

        // 2Byte：CRC16 校验，大端模式
        short crc16 = (short) CRC16.getCRC16(data.toArray(new Byte[0]));
        // The CRC is written big-endian, unlike the little-endian timestamp and length fields
        // earlier in the frame.
        tempBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(crc16).array();
        for (byte b : tempBytes) {
            data.add(b);
        }
        byte[] byteArray = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            byteArray[i] = data.get(i);
        }
        return byteArray;
    }
    
    /**
     * 同步工程信息到工程配置
     * @param rs 数据操作接口
     * @param smdcEntityId SMDC 实体 ID
     */
    public static void syncEdgeProjectToEdgeConfig(RecordSet rs, String smdcEntityId) throws Exception {
        RecordSet edgeSyncRs = getRecordSetByModelName(rs, "iiot_edgesync");
        List<Map<String, Object>> edgeSyncMapList = edgeSyncRs.search(Filter.equal("belong_smdc", smdcEntityId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeSyncMapList)) {
            throw new EdgeProjectException(String.format("工程协同-->数据同步, 未找到SMDC实体【%s】所属的工程配置", smdcEntityId));
        }
        Map<String, Object> edgeSyncMap = edgeSyncMapList.get(0);
        RecordSet entityRs = getRecordSetByModelName(rs, "iiot_thing_entity");
        List<Map<String, Object>> smdcEntityMapList =(List<Map<String, Object>>) entityRs.call(
                "search_origin",
                Filter.equal("id", smdcEntityId),
                Arrays.asList("id", "mark", "conn_account", "conn_password"),
                1,
                0,
                ""
        );
        if (CollectionUtils.isEmpty(smdcEntityMapList)) {
            throw new EdgeProjectException(String.format("工程协同-->数据同步, 未找到SMDC实体【%s】信息", smdcEntityId));
        }
        Map<String, Object> smdcEntityMap = smdcEntityMapList.get(0);
        // 下发工程并解析相应信息
        EdgeProjectResult result = getEdgeProjectResult(rs, edgeSyncMap, smdcEntityMap);
        Map<String, Object> fileMap = new HashMap<>();
        fileMap.put("smdcEntityId", smdcEntityId);
        fileMap.put("iotService", result.iotServiceString);
        fileMap.put("iolink", result.ioLinkString);
        fileMap.put("taginfo", result.tagInfoString);
        fileMap.put("deviceName2EntityId", result.deviceName2EntityIdMap);
        fileMap.put("tagName2EntityAndProperty", result.tagName2EntityAndProperty);
        fileMap.put("entityId2PropertySetting", result.entityId2PropertySetting);
        try {
            LOGGER.info("工程协同-->数据同步-->数据同步至工程配置, fileMap: {}", JSON.toJSONString(fileMap));
            // callAsync means failures inside the processor are not seen here. The catch only
            // covers errors raised while dispatching the call.
            rs.getMeta().get("iiot_config_file_processor").callAsync("syncByEdgeProject", fileMap);
        } catch (Exception e) {
            LOGGER.error("工程协同-->数据同步，数据同步至工程配置失败", e);
        }
    }

    /**
     * 创建单独meta
     */
    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // Binds the meta to the current thread. It stays bound until destroyMeta removes it, so
        // every create needs a matching destroy.
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    /**
     * Returns null when no superuser token row exists, and the null is then stored in the context
     * as is.
     */
    public static String getRbacTokenSuperuser() {
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token")
                .search(Filter.equal("id", "rbac_token_superuser"),
                        Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            return tokenList.get(0).get("token").toString();
        }
        return null;
    }


    //释放实体对象meta
    public static void destroyMeta(Meta meta) {
        // A null meta is ignored, so this can run from finally blocks where creation failed. The
        // thread binding is removed before the meta is flushed and closed.
        if (!Objects.isNull(meta)) {
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }
}
