/*
 * Static helpers for an edge project sync flow. They resolve models through a Meta, read MinIO
 * settings, download and unpack a project package, and map project type names. They bind IO points
 * and Tag points to thing-entity properties, creating properties when nothing matches. They also
 * issue a project to an SMDC device. getUnzipPath supplies the unpacked folder, and the two bind
 * methods fill the thing_property links that enginIssued1 then reads to rebuild IOTService.scfg,
 * repackage, upload and publish a download order. The bind methods and enginIssued1 all act
 * through the Meta held by the RecordSet they are given.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.edgeproject.common.BindMatchRule;
import com.lanrilor.iiot.apps.edgeproject.common.CRC16;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.edgeproject.common.MinIOConfig;
import com.lanrilor.iiot.apps.edgeproject.common.ZipUtil;
import com.lanrilor.iiot.apps.edgeproject.common.enums.PropertyTypeEnums;
import com.lanrilor.iiot.apps.edgeproject.common.exception.EdgeProjectException;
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

/**
 * Holds only static members; the single logger is the sole field and every helper takes its model
 * access from the RecordSet or Meta it is passed.
 */
public class CommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 获取snest数据模型处理器
     *
     * @param rs
     * @param mName
     * @return
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        // Delegates through rs.getMeta(), so the lookup runs under whatever tenant and user that
        // Meta currently carries; the bind methods rely on this after switching the Meta to the
        // tenant admin.
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 获取snest数据模型处理器
     *
     * @param mName
     * @return
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any exception from meta.get, whether the model is unknown or the lookup fails for
        // another reason, is logged and rethrown as EdgeProjectException with the model name in
        // the message and the original as cause.
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new EdgeProjectException(message, e);
        }
    }

    /**
     * 获取minIO配置
     *
     * @return
     */
    public static MinIOConfig getMinIOConfig() {
        // Endpoint, access key and secret key are read with no fallback, so an absent key flows
        // into MinIOConfig as whatever the config reader returns; only the bucket lookup is given
        // "apps" as its fallback.
        String endpoint = SysConfigUtils.getKeyFromConfigFile("minio.endpoint");
        String accessKey = SysConfigUtils.getKeyFromConfigFile("minio.accessKey");
        String secretKey = SysConfigUtils.getKeyFromConfigFile("minio.secretKey");
        String bucket = SysConfigUtils.getKeyFromConfigFileOrDefault("minio.bucketName", "apps");
        return new MinIOConfig(endpoint, accessKey, secretKey, bucket);
    }

    /**
     * 根据租户id 获取对应租户管理员用户id
     *
     * @param tenantId
     * @return
     */
    public static String findTenantAdminUserId(RecordSet rs, String tenantId) {
        // Looks in rbac_user for rows of the tenant, fetching only id, asking for a single row
        // with create_date as the order argument; the first row returned is taken as the tenant
        // admin.
        RecordSet rbacUserRs = getRecordSetByModelName(rs, "rbac_user");
        List<Map<String, Object>> userList = rbacUserRs.search(
                Filter.equal("tenant_id", tenantId),
                Collections.singletonList("id"), 1, 0, "create_date"
        );
        // An empty result is an error rather than a null return, so callers always receive an id
        // value or an AppException naming the tenant.
        if (CollectionUtils.isEmpty(userList)) {
            throw new AppException("未找到租户【" + tenantId + "】管理员用户");
        }
        return MapUtils.getString(userList.get(0), "id");
    }

    /**
     * 根据 文件标识 fileKey 从minio获取文件 并解压至本地
     *
     * @param fileKey
     * @return
     * @throws Exception
     */
    public static String getUnzipPath(String fileKey, MinIOConfig minIOConfig) throws Exception {
        // The four MinIOConfig values are copied into OssProperties in the same order: endpoint,
        // access key, secret key, bucket.
        OssProperties ossProperties =
                new OssProperties(minIOConfig.getEndpoint(),
                        minIOConfig.getAccessKey(),
                        minIOConfig.getSecretKey(),
                        minIOConfig.getBucket());
        // 获取minio文件
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        // A missing bucket is created before the read, so on a fresh store the request reaches
        // getObject instead of failing on the bucket itself.
        if (!minioTemplate.bucketExists(minIOConfig.getBucket())) {
            minioTemplate.makeBucket(minIOConfig.getBucket());
        }
        InputStream inputStream = minioTemplate.getObject(minIOConfig.getBucket(), fileKey);
        // A null stream means the object was not found; the AppException carries the fileKey so
        // the failing download can be traced.
        if (Objects.isNull(inputStream)) {
            throw new AppException(String.format("工程协同-->下载工程文件，minio未找到文件:【%s】", fileKey));
        }

        // 根路径：/tempFile/apps/uploads
        // 临时文件路径：/tempFile/apps/uploads/时间戳.sppkg
        // 解压路径：/tempFile/apps/uploads/unzip时间戳
        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "uploads";

        // The four log lines record the folder's absolute path and its directory, exists and
        // readable state before any creation is attempted, which helps when the later copy fails
        // on permissions.
        File checkFolder = new File(rootPath);
        LOGGER.info("工程协同-->下载工程文件，checkFolder绝对路径为：" + checkFolder.getAbsolutePath());
        LOGGER.info("工程协同-->下载工程文件，checkFolder.isDirectory()结果为" + checkFolder.isDirectory());
        LOGGER.info("工程协同-->下载工程文件，checkFolder exists()结果为" + checkFolder.exists());
        LOGGER.info("工程协同-->下载工程文件，checkFolder canRead()结果为" + checkFolder.canRead());

        // Creation is tried only when the path is not already a directory; a failed mkdirs is only
        // logged, so any resulting problem surfaces later from the copy.
        if (!checkFolder.isDirectory()) {
            boolean success = checkFolder.mkdirs();
            if (success) {
                LOGGER.info("工程协同-->下载工程文件，目录创建成功");
            } else {
                LOGGER.info("工程协同-->下载工程文件，目录创建失败");
            }
        }

        // One timestamp names both the copied package and its unzip folder, pairing them: a value
        // of 123 gives 123.sppkg and unzip123 under the root path.
        long currentTimeMillis = System.currentTimeMillis();
        String fileName = currentTimeMillis + ".sppkg";
        File outputFile = new File(rootPath, fileName);
        // The whole MinIO stream is written to the local .sppkg file before unzipping, because
        // unzipAll works from a file path, not a stream.
        FileUtils.copyInputStreamToFile(inputStream, outputFile);
        String absolutePath = outputFile.getAbsolutePath();

        // 解压文件
        String unzipPath = rootPath + File.separator + "unzip" + currentTimeMillis;
        LOGGER.info("工程协同-->解压工程文件，absolutePath: " + absolutePath);
        LOGGER.info("工程协同-->解压工程文件，unzipPath: " + unzipPath);
        // Extracts every entry using the shared UNZIP_PASSWARD constant; the .sppkg copy is left
        // on disk and only the unzip folder path is returned for callers to store.
        ZipUtil.unzipAll(absolutePath, unzipPath, EdgeProjectConstant.UNZIP_PASSWARD);
        return unzipPath;
    }

    /**
     * 将工程中的Type 转成 自定义属性中的类型
     *
     * @param type
     * @return
     */
    public static String convertClassType(String type) {
        // Blank or null input maps to the empty string, the same value returned for any unknown
        // type.
        if (StringUtils.isBlank(type)) {
            return StringUtils.EMPTY;
        }
        // "IOTag" is removed before "Tag" on purpose: "Int16IOTag" becomes "Int16", whereas
        // stripping "Tag" first would leave "Int16IO", which is not a key. replace removes every
        // occurrence anywhere in the string, not only a suffix.
        type = type.replace("IOTag", StringUtils.EMPTY);
        type = type.replace("Tag", StringUtils.EMPTY);
        // The map is rebuilt on each call. Signed and unsigned 8, 16 and 32 bit integers all
        // become Integer, Float becomes Double, ULong becomes Long and Dynamic becomes String; for
        // example "UInt32Tag" becomes "UInt32" and then "Integer", while an unlisted name yields
        // "".
        Map<String, String> typeMap = new HashMap<>();
        typeMap.put("Bool", "Boolean");
        typeMap.put("Long", "Long");
        typeMap.put("ULong", "Long");
        typeMap.put("Double", "Double");
        typeMap.put("String", "String");
        typeMap.put("SByte", "Integer");
        typeMap.put("Byte", "Integer");
        typeMap.put("Int16", "Integer");
        typeMap.put("UInt16", "Integer");
        typeMap.put("Int32", "Integer");
        typeMap.put("UInt32", "Integer");
        typeMap.put("Float", "Double");
        typeMap.put("DateTime", "DateTime");
        typeMap.put("Dynamic", "String");
        return typeMap.getOrDefault(type, StringUtils.EMPTY);
    }

    /**
     * 绑定IO点位
     *
     * @param rs                  RS
     * @param smdcEntityId        SMDC设备ID
     * @param edgeSyncId          工程协同ID
     * @param tenantId            租户ID
     * @param tenantAdminUserId   租户管理员用户ID
     */
    public static void bindIOTagInfo(RecordSet rs, String smdcEntityId, String edgeSyncId, String tenantId, String tenantAdminUserId) {
        // The Meta's current tenant and user are saved and replaced with the given tenant and
        // admin so that every search and property creation below runs in that tenant; both values
        // are put back on the early return and at the end of the method.
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);

        // Loads every IO channel row of this edge sync, keeping only id and the thing_entity it
        // was assigned to; each row is handled independently below.
        RecordSet edgeSyncIoTagRs = getRecordSetByModelName(rs, "iiot_edgesync_iotag");
        List<Map<String, Object>> edgeSyncIoTagList = edgeSyncIoTagRs.search(
                Filter.equal("edge_id", edgeSyncId),
                Arrays.asList("id", "thing_entity"), 0, 0, "");
        // With no IO rows there is nothing to bind, so the saved tenant and user are restored
        // before returning; skipping that would leave the Meta in the admin context.
        if (edgeSyncIoTagList.isEmpty()) {
            LOGGER.warn("未查询到工程协同【{}】相关信息", edgeSyncId);
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
            return;
        }
        // Problems with one IO row only skip that row through continue, so other rows are still
        // bound and updated.
        for (Map<String, Object> edgeSyncIoTag : edgeSyncIoTagList) {
            LOGGER.info("工程协同-->自动注册物实体，捆绑IO设备: {}", JSON.toJSONString(edgeSyncIoTag));
            String ioTagId = MapUtils.getString(edgeSyncIoTag, "id");
            String entityId = MapUtils.getString(edgeSyncIoTag, "thing_entity");
            // Rows without an assigned thing entity cannot be bound, since matching needs that
            // entity's properties.
            if (StringUtils.isBlank(entityId)) {
                LOGGER.warn("未找到IO点位【{}】对应的物实体", ioTagId);
                continue;
            }

            // The entity supplies model_id, used when a property must be created, and
            // bind_match_rule, which picks the matching strategy; MapUtils.getIntValue gives 0
            // when the column is null or not numeric.
            RecordSet entityRs = getRecordSetByModelName(rs, "iiot_thing_entity");
            List<Map<String, Object>> entityList = entityRs.search(
                    Filter.equal("id", entityId), Arrays.asList("id", "model_id", "bind_match_rule"), 1, 0, "");
            if (CollectionUtils.isEmpty(entityList)) {
                LOGGER.error("未找到物实体【{}】的信息", entityId);
                continue;
            }
            String modelId = MapUtils.getString(entityList.get(0), "model_id");
            BindMatchRule bindMatchRule = BindMatchRule.of(MapUtils.getIntValue(entityList.get(0), "bind_match_rule"));

            RecordSet propertyRs =
                    getRecordSetByModelName(rs, "iiot_thing_property");
            // Candidate properties are the entity's own ones of the ALL_PROPERTY type, minus the
            // ids in DEVICE_DEFAULT_PROPERTIES; register_type is fetched but not used below.
            List<Map<String, Object>> propertyList = propertyRs.search(
                    Filter.AND(
                            Filter.equal("entity_id", entityId),
                            Filter.notIn("custom_property_id", EdgeProjectConstant.DEVICE_DEFAULT_PROPERTIES),
                            Filter.equal("property_type", PropertyTypeEnums.ALL_PROPERTY.getV().toString())
                    ), Arrays.asList("id", "name", "custom_property_id", "data_type", "entity_id", "register_type"), 1000000, 0, "");
            if (CollectionUtils.isEmpty(propertyList)) {
                LOGGER.error("未找到物实体【{}】的属性信息", entityId);
                continue;
            }
            // The name set is consulted before auto-creation: a property whose name equals the
            // point name blocks creation even if it failed to match, for instance because its
            // data_type differs.
            Set<String> propertyNameSet = propertyList.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toSet());
            LOGGER.info("工程协同-->自动注册物实体，获取IO设备绑点属性列表: {}", propertyNameSet);

            // Loads every point of this IO channel within the edge sync, with its id, full point
            // name and class type, as input to the matching below.
            RecordSet edgeSyncIoTagDetailRs = getRecordSetByModelName(rs, "iiot_edgesync_iotag_detail");
            List<Map<String, Object>> edgeSyncIoTagDetailList = edgeSyncIoTagDetailRs.search(
                    Filter.AND(
                            Filter.equal("edge_id", edgeSyncId),
                            Filter.equal("iotag_id", ioTagId)
                    ), Arrays.asList("id", "iotag_name", "class_type"), 1000000, 0, "");
            if (CollectionUtils.isEmpty(edgeSyncIoTagDetailList)) {
                LOGGER.error("未找到SMDC实体【{}】相应工程【{}】的IO设备点位信息", smdcEntityId, edgeSyncId);
                continue;
            }
            // Points whose names end in System_IsOnLine or System_WorkState are dropped, so they
            // are neither bound nor auto-created.
            edgeSyncIoTagDetailList = edgeSyncIoTagDetailList.stream().filter(p -> !MapUtils.getString(p, "iotag_name").endsWith("System_IsOnLine") && !MapUtils.getString(p, "iotag_name").endsWith("System_WorkState")).collect(Collectors.toList());

            // Both maps are rebuilt for each IO channel. iotag2propertyMap maps a point detail id
            // to its property id; iotag2EntityMap only gains an entry when a property is created,
            // and is read when the links are written back.
            Map<String, String> iotag2EntityMap = new HashMap<>();
            Map<String, String> iotag2propertyMap = new HashMap<>();
            // Any rule other than the three listed leaves both maps empty, so no point of this
            // channel is updated.
            switch (bindMatchRule) {
                case PREFIX_MATCH:  // 前缀匹配
                    for (Map<String, Object> edgeSyncIoTagDetail : edgeSyncIoTagDetailList) {
                        LOGGER.info("工程协同-->自动注册物实体，前缀匹配-捆绑IO点: {}", JSON.toJSONString(edgeSyncIoTagDetail));
                        // Only the text after the last dot is compared; "Ch1.Dev1.Temp_A" becomes
                        // "Temp_A", and a name without a dot is kept whole because lastIndexOf
                        // returns -1.
                        String iotagId = MapUtils.getString(edgeSyncIoTagDetail, "id");
                        String iotagName = MapUtils.getString(edgeSyncIoTagDetail, "iotag_name");
                        if (StringUtils.isNotBlank(iotagName)) {
                            iotagName = iotagName.substring(iotagName.lastIndexOf(".") + 1);
                        }
                        // The prefix is the text before the first underscore, so "Temp_A" gives
                        // "Temp"; with no underscore it is "", which the isNotBlank guard below
                        // makes unmatchable.
                        String iotagNamePrefix = iotagName.contains("_") ? iotagName.substring(0, iotagName.indexOf("_")) : "";
                        String iotagClassType = MapUtils.getString(edgeSyncIoTagDetail, "class_type");
                        List<Map<String, Object>> matchedPropertyList = propertyList.stream()
                                .filter(property -> {
                                    String propertyName = MapUtils.getString(property, "name");
                                    String propertyNamePrefix = propertyName.contains("_") ? propertyName.substring(0, propertyName.indexOf("_")) : "";
                                    String propertyDataType = MapUtils.getString(property, "data_type");
                                    // A match needs the same prefix and a class_type equal to the
                                    // property's data_type as raw strings, without
                                    // convertClassType; when the name prefix differs, the prefix
                                    // of custom_property_id is tried with the same type rule.
                                    boolean isMatch = StringUtils.isNotBlank(iotagNamePrefix) && iotagNamePrefix.equals(propertyNamePrefix) && iotagClassType.equals(propertyDataType);
                                    if (!isMatch) {
                                        String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                        String propertyCustomIdPrefix = propertyCustomId.contains("_") ? propertyCustomId.substring(0, propertyCustomId.indexOf("_")) : "";
                                        isMatch = StringUtils.isNotBlank(iotagNamePrefix) && iotagNamePrefix.equals(propertyCustomIdPrefix) && iotagClassType.equals(propertyDataType);
                                    }
                                    return isMatch;
                                }).collect(Collectors.toList());
                        // The first matched property not already bound to another point of this
                        // channel wins, and break keeps one property per point. With points Temp_A
                        // and Temp_B and properties Temp_x and Temp_y of the same type, Temp_A
                        // takes Temp_x and Temp_B takes Temp_y; a third Temp point gets none.
                        for (Map<String, Object> matchedProperty : matchedPropertyList) {
                            String propertyId = MapUtils.getString(matchedProperty, "id");
                            if (!iotag2propertyMap.containsValue(propertyId)) {
                                // 建立IO点位与实体属性的映射关系
                                iotag2propertyMap.put(iotagId, propertyId);
                                break;
                            }
                        }

                        // 如果工程没有，SMDC 物实体中也没有，则自动注册到 SMDC物实体中
                        if (!iotag2propertyMap.containsKey(iotagId) && !propertyNameSet.contains(iotagName)) {
                            LOGGER.info("工程协同-->自动注册物实体，前缀匹配-IO点自动创建实体属性: {}", iotagName);
                            RecordSet pRecordSet = PropertyUtils.createEntityProperty(rs, iotagName, iotagClassType, modelId, entityId);
                            // The link and the entity entry are recorded only when the created
                            // record set is non-empty; the update message is published either way,
                            // once for each point that reaches creation.
                            if (pRecordSet.any()) {
                                iotag2propertyMap.put(iotagId, pRecordSet.getId());
                                iotag2EntityMap.put(iotagId, entityId);
                            }
                            // 发布实体更新消息
                            String message = String.format("update|%s", entityId);
                            RecordSet redisRs = getRecordSetByModelName(rs, "redis_utils");
                            redisRs.call("publish", new Object[]{"iiot:queue:data:entity_with_ep", message});
                        }
                    }
                    break;
                case POSTFIX_MATCH:  // 后缀匹配
                    for (Map<String, Object> edgeSyncIoTagDetail : edgeSyncIoTagDetailList) {
                        LOGGER.info("工程协同-->自动注册物实体，后缀匹配-捆绑IO点: {}", JSON.toJSONString(edgeSyncIoTagDetail));
                        String iotagId = MapUtils.getString(edgeSyncIoTagDetail, "id");
                        String iotagName = MapUtils.getString(edgeSyncIoTagDetail, "iotag_name");
                        if (StringUtils.isNotBlank(iotagName)) {
                            iotagName = iotagName.substring(iotagName.lastIndexOf(".") + 1);
                        }
                        // The postfix keeps the underscore, taking text from the last one:
                        // "Temp_A" gives "_A", which matches a property named "Pres_A" of the same
                        // data type.
                        String iotagNamePostfix = iotagName.contains("_") ? iotagName.substring(iotagName.lastIndexOf("_")) : "";
                        String iotagClassType = MapUtils.getString(edgeSyncIoTagDetail, "class_type");
                        List<Map<String, Object>> matchedPropertyList = propertyList.stream()
                                .filter(property -> {
                                    String propertyName = MapUtils.getString(property, "name");
                                    // Property names and custom ids are cut the same way; without
                                    // an underscore they yield "", which cannot match because a
                                    // blank point postfix is rejected first.
                                    String propertyNamePostfix = propertyName.contains("_") ? propertyName.substring(propertyName.lastIndexOf("_")) : "";
                                    String propertyDataType = MapUtils.getString(property, "data_type");
                                    boolean isMatch = StringUtils.isNotBlank(iotagNamePostfix) && iotagNamePostfix.equals(propertyNamePostfix) && iotagClassType.equals(propertyDataType);
                                    if (!isMatch) {
                                        String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                        String propertyCustomIdPostfix = propertyCustomId.contains("_") ? propertyCustomId.substring(propertyCustomId.lastIndexOf("_")) : "";
                                        isMatch = StringUtils.isNotBlank(iotagNamePostfix) && iotagNamePostfix.equals(propertyCustomIdPostfix) && iotagClassType.equals(propertyDataType);
                                    }
                                    return isMatch;
                                }).collect(Collectors.toList());
                        // The same first-free rule as prefix matching applies, so each property is
                        // linked to at most one point of this channel.
                        for (Map<String, Object> matchedProperty : matchedPropertyList) {
                            String propertyId = MapUtils.getString(matchedProperty, "id");
                            if (!iotag2propertyMap.containsValue(propertyId)) {
                                // 建立IO点位与实体属性的映射关系
                                iotag2propertyMap.put(iotagId, propertyId);
                                break;
                            }
                        }

                        // 如果工程没有，SMDC 物实体中也没有，则自动注册到 SMDC物实体中
                        if (!iotag2propertyMap.containsKey(iotagId) && !propertyNameSet.contains(iotagName)) {
                            LOGGER.info("工程协同-->自动注册物实体，后缀匹配-IO点自动创建实体属性: {}", iotagName);
                            RecordSet pRecordSet = PropertyUtils.createEntityProperty(rs, iotagName, iotagClassType, modelId, entityId);
                            if (pRecordSet.any()) {
                                iotag2propertyMap.put(iotagId, pRecordSet.getId());
                                iotag2EntityMap.put(iotagId, entityId);
                            }
                            // 发布实体更新消息
                            String message = String.format("update|%s", entityId);
                            RecordSet redisRs = getRecordSetByModelName(rs, "redis_utils");
                            redisRs.call("publish", new Object[]{"iiot:queue:data:entity_with_ep", message});
                        }
                    }
                    break;
                case ALL_MATCH:  // 全匹配
                    for (Map<String, Object> edgeSyncIoTagDetail : edgeSyncIoTagDetailList) {
                        LOGGER.info("工程协同-->自动注册物实体，全匹配-捆绑IO点: {}", JSON.toJSONString(edgeSyncIoTagDetail));
                        String iotagId = MapUtils.getString(edgeSyncIoTagDetail, "id");
                        String iotagName = MapUtils.getString(edgeSyncIoTagDetail, "iotag_name");
                        if (StringUtils.isNotBlank(iotagName)) {
                            iotagName = iotagName.substring(iotagName.lastIndexOf(".") + 1);
                        }
                        String iotagClassType = MapUtils.getString(edgeSyncIoTagDetail, "class_type");
                        // A final copy is needed because iotagName was reassigned above and the
                        // lambda can only capture an effectively final variable.
                        String finalIotagName = iotagName;
                        List<Map<String, Object>> matchedPropertyList = propertyList.stream()
                                .filter(property -> {
                                    String propertyName = MapUtils.getString(property, "name");
                                    String propertyDataType = MapUtils.getString(property, "data_type");
                                    // Full matching compares the whole short name to the property
                                    // name, then to custom_property_id, always together with equal
                                    // data_type.
                                    boolean isMatch = finalIotagName.equals(propertyName) && iotagClassType.equals(propertyDataType);
                                    if (!isMatch) {
                                        String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                        isMatch = finalIotagName.equals(propertyCustomId) && iotagClassType.equals(propertyDataType);
                                    }
                                    return isMatch;
                                }).collect(Collectors.toList());
                        for (Map<String, Object> matchedProperty : matchedPropertyList) {
                            String propertyId = MapUtils.getString(matchedProperty, "id");
                            if (!iotag2propertyMap.containsValue(propertyId)) {
                                // 建立IO点位与实体属性的映射关系
                                iotag2propertyMap.put(iotagId, propertyId);
                                break;
                            }
                        }

                        // 如果工程没有，SMDC 物实体中也没有，则自动注册到 SMDC物实体中
                        if (!iotag2propertyMap.containsKey(iotagId) && !propertyNameSet.contains(iotagName)) {
                            LOGGER.info("工程协同-->自动注册物实体，全匹配-IO点自动创建实体属性: {}", iotagName);
                            RecordSet pRecordSet = PropertyUtils.createEntityProperty(rs, iotagName, iotagClassType, modelId, entityId);
                            if (pRecordSet.any()) {
                                iotag2propertyMap.put(iotagId, pRecordSet.getId());
                                iotag2EntityMap.put(iotagId, entityId);
                            }
                            // 发布实体更新消息
                            String message = String.format("update|%s", entityId);
                            RecordSet redisRs = getRecordSetByModelName(rs, "redis_utils");
                            redisRs.call("publish", new Object[]{"iiot:queue:data:entity_with_ep", message});
                        }
                    }
                    break;
                default:
                    break;
            }
            LOGGER.info("工程协同-->自动注册物实体，捆绑成功IO点位信息: {}", JSON.toJSONString(iotag2propertyMap));

            // 更新工程协同IO点位相关信息
            for (Map.Entry<String, String> entry : iotag2propertyMap.entrySet()) {
                final String tPoTagId = entry.getKey();
                edgeSyncIoTagDetailRs.browse(tPoTagId).update(new HashMap<String, Object>(){{
                    put("thing_property", entry.getValue());
                    put("thing_entity", iotag2EntityMap.get(tPoTagId));
                }});
            }
        }

        // Restores the tenant and user saved at entry so the caller's Meta is back in its own
        // context.
        rs.getMeta().setTenantId(oTenantId);
        rs.getMeta().setUserId(oTenantAdminUserId);
    }

    /**
     * 绑定Tag点位
     *
     * @param rs                  RS
     * @param smdcEntityId        SMDC设备ID
     * @param edgeSyncId          工程协同ID
     * @param tenantId            租户ID
     * @param tenantAdminUserId   租户管理员用户ID
     */
    public static void bindEnginTagInfo(RecordSet rs, String smdcEntityId, String edgeSyncId, String tenantId, String tenantAdminUserId) {
        // Same tenant and admin switch as bindIOTagInfo, restored on the early return and at the
        // end.
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);

        // Tag details are the driving rows here: each one already names its engine tag and the
        // thing entity it should bind to.
        RecordSet edgeSyncEnginTagDetailRs = getRecordSetByModelName(rs, "iiot_edgesync_engintag_detail");
        List<Map<String, Object>> edgeSyncEnginTagDetailList = edgeSyncEnginTagDetailRs.search(
                Filter.equal("edge_id", edgeSyncId),
                Arrays.asList("id", "engintag_id", "thing_entity"), 1000000, 0, "");
        if (edgeSyncEnginTagDetailList.isEmpty()) {
            LOGGER.warn("未查询到工程【{}】Tag详情相关信息", edgeSyncId);
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
            return;
        }

        // Unlike the IO variant, both maps live for the whole call, so the one-property-per-link
        // check below spans every Tag detail of the edge, across entities. entityId2propertyIdMap
        // collects ids of created properties per entity.
        Map<String, List<String>> entityId2propertyIdMap = new HashMap<>();
        Map<String, String> engintag2propertyMap = new HashMap<>();
        for (Map<String, Object> edgeSyncEnginTagDetail : edgeSyncEnginTagDetailList) {
            LOGGER.info("工程协同-->自动注册物实体，捆绑TAG设备: {}", JSON.toJSONString(edgeSyncEnginTagDetail));
            String enginetagDetailId = MapUtils.getString(edgeSyncEnginTagDetail, "id");
            String engintagId = MapUtils.getString(edgeSyncEnginTagDetail, "engintag_id");
            String entityId = MapUtils.getString(edgeSyncEnginTagDetail, "thing_entity");

            // SMDC实体与属性一对多
            if (!entityId2propertyIdMap.containsKey(entityId)) {
                entityId2propertyIdMap.put(entityId, new ArrayList<>());
            }
            // The entity is fetched once for each detail row, even when several rows share it.
            RecordSet entityRs = getRecordSetByModelName(rs, "iiot_thing_entity");
            List<Map<String, Object>> entityList = entityRs.search(
                    Filter.equal("id", entityId), Arrays.asList("id", "model_id", "bind_match_rule"), 1, 0, "");
            if (CollectionUtils.isEmpty(entityList)) {
                LOGGER.error("未找到物实体【{}】的信息", entityId);
                continue;
            }
            String modelId = MapUtils.getString(entityList.get(0), "model_id");
            BindMatchRule bindMatchRule = BindMatchRule.of(MapUtils.getIntValue(entityList.get(0), "bind_match_rule"));

            RecordSet propertyRs = getRecordSetByModelName(rs, "iiot_thing_property");
            List<Map<String, Object>> propertyList = propertyRs.search(
                    Filter.AND(
                            Filter.equal("entity_id", entityId),
                            Filter.notIn("custom_property_id", EdgeProjectConstant.DEVICE_DEFAULT_PROPERTIES),
                            Filter.equal("property_type", PropertyTypeEnums.ALL_PROPERTY.getV().toString())
                    ), Arrays.asList("id", "name", "custom_property_id", "data_type", "entity_id"), 1000000, 0, "");
            if (CollectionUtils.isEmpty(propertyList)) {
                LOGGER.error("未找到物实体【{}】的属性信息", entityId);
                continue;
            }
            Set<String> propertyNameSet = propertyList.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toSet());
            LOGGER.info("工程协同-->自动注册物实体，获取TAG设备绑点属性列表: {}", propertyNameSet);

            // Fetches the single engine tag row for this detail within the edge, skipping tag
            // names in DEVICE_SIE_PROPERTIES; if none comes back the detail is skipped.
            RecordSet edgeSyncEnginTagRs = getRecordSetByModelName(rs, "iiot_edgesync_engintag");
            List<Map<String, Object>> edgeSyncEnginTagList = edgeSyncEnginTagRs.search(
                    Filter.AND(
                            Filter.equal("edge_id", edgeSyncId),
                            Filter.equal("id", engintagId),
                            Filter.notIn("tag_name", EdgeProjectConstant.DEVICE_SIE_PROPERTIES)
                    ), Arrays.asList("tag_name", "class_type"), 1, 0, "");
            if (CollectionUtils.isEmpty(edgeSyncEnginTagList)) {
                LOGGER.error("未找到SMDC实体【{}】相应工程【{}】的Tag设备点位信息", smdcEntityId, edgeSyncId);
                continue;
            }
            Map<String, Object> edgeSyncEnginTag = edgeSyncEnginTagList.get(0);
            LOGGER.info("工程协同-->自动注册物实体，捆绑TAG点位: {}", JSON.toJSONString(edgeSyncEnginTag));

            // Each detail carries one engine tag, so each case binds or creates at most one
            // property for that detail.
            switch (bindMatchRule) {
                case PREFIX_MATCH:  // 前缀匹配
                    // Only the segment after the last dot is used, as for IO points:
                    // "Tag.Line1.Speed_M" becomes "Speed_M".
                    String engintagName = MapUtils.getString(edgeSyncEnginTag, "tag_name");
                    if (StringUtils.isNotBlank(engintagName)) {
                        engintagName = engintagName.substring(engintagName.lastIndexOf(".") + 1);
                    }
                    // Prefix is the text before the first underscore, "Speed" in the example
                    // above; without an underscore it is "" and cannot match.
                    String engintagNamePrefix = engintagName.contains("_") ? engintagName.substring(0, engintagName.indexOf("_")) : "";
                    String engintagClassType = MapUtils.getString(edgeSyncEnginTag, "class_type");
                    List<Map<String, Object>> matchedPropertyList = propertyList.stream()
                            .filter(property -> {
                                String propertyName = MapUtils.getString(property, "name");
                                String propertyNamePrefix = propertyName.contains("_") ? propertyName.substring(0, propertyName.indexOf("_")) : "";
                                String propertyDataType = MapUtils.getString(property, "data_type");
                                boolean isMatch = StringUtils.isNotBlank(engintagNamePrefix) && engintagNamePrefix.equals(propertyNamePrefix) && engintagClassType.equals(propertyDataType);
                                if (!isMatch) {
                                    String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                    String propertyCustomIdPrefix = propertyCustomId.contains("_") ? propertyCustomId.substring(0, propertyCustomId.indexOf("_")) : "";
                                    isMatch = StringUtils.isNotBlank(engintagNamePrefix) && engintagNamePrefix.equals(propertyCustomIdPrefix) && engintagClassType.equals(propertyDataType);
                                }
                                return isMatch;
                            }).collect(Collectors.toList());
                    for (Map<String, Object> matchedProperty : matchedPropertyList) {
                        String propertyId = MapUtils.getString(matchedProperty, "id");
                        // containsValue scans links from every earlier detail, so a property
                        // already taken by any Tag detail of this edge is passed over.
                        if (!engintag2propertyMap.containsValue(propertyId)) {
                            // 建立TAG点位与实体属性的映射关系
                            engintag2propertyMap.put(enginetagDetailId, propertyId);
                            break;
                        }
                    }

                    // 如果工程没有，SMDC 物实体中也没有，则自动注册到 SMDC物实体中
                    if (!engintag2propertyMap.containsKey(enginetagDetailId) && !propertyNameSet.contains(engintagName)) {
                        LOGGER.info("工程协同-->自动注册物实体，前缀匹配-TAG点自动创建实体属性: {}", engintagName);
                        RecordSet pRecordSet = PropertyUtils.createEntityProperty(rs, engintagName, engintagClassType, modelId, entityId);
                        if (pRecordSet.any()) {
                            engintag2propertyMap.put(enginetagDetailId, pRecordSet.getId());

                            // The created property id is appended to the entity's list; the map is
                            // only filled, it is not read again inside this method.
                            List<String> propertyIdList = entityId2propertyIdMap.get(entityId);
                            propertyIdList.add(pRecordSet.getId());
                            entityId2propertyIdMap.put(entityId, propertyIdList);
                        }
                        // 发布实体更新消息
                        String message = String.format("update|%s", entityId);
                        RecordSet redisRs = getRecordSetByModelName(rs, "redis_utils");
                        redisRs.call("publish", new Object[]{"iiot:queue:data:entity_with_ep", message});
                    }
                    break;
                case POSTFIX_MATCH:  // 后缀匹配
                    String engintagName2 = MapUtils.getString(edgeSyncEnginTag, "tag_name");
                    if (StringUtils.isNotBlank(engintagName2)) {
                        engintagName2 = engintagName2.substring(engintagName2.lastIndexOf(".") + 1);
                    }
                    // Postfix includes the last underscore, so "Speed_M" gives "_M" and is
                    // compared with the same cut of each property name and custom id.
                    String engintagNamePostfix = engintagName2.contains("_") ? engintagName2.substring(engintagName2.lastIndexOf("_")) : "";
                    String engintagClassType2 = MapUtils.getString(edgeSyncEnginTag, "class_type");
                    List<Map<String, Object>> matchedPropertyList2 = propertyList.stream()
                            .filter(property -> {
                                String propertyName = MapUtils.getString(property, "name");
                                String propertyNamePostfix = propertyName.contains("_") ? propertyName.substring(propertyName.lastIndexOf("_")) : "";
                                String propertyDataType = MapUtils.getString(property, "data_type");
                                boolean isMatch = StringUtils.isNotBlank(engintagNamePostfix) && engintagNamePostfix.equals(propertyNamePostfix) && engintagClassType2.equals(propertyDataType);
                                if (!isMatch) {
                                    String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                    String propertyCustomIdPostfix = propertyCustomId.contains("_") ? propertyCustomId.substring(propertyCustomId.lastIndexOf("_")) : "";
                                    isMatch = StringUtils.isNotBlank(engintagNamePostfix) && engintagNamePostfix.equals(propertyCustomIdPostfix) && engintagClassType2.equals(propertyDataType);
                                }
                                return isMatch;
                            }).collect(Collectors.toList());
                    for (Map<String, Object> matchedProperty : matchedPropertyList2) {
                        String propertyId = MapUtils.getString(matchedProperty, "id");
                        if (!engintag2propertyMap.containsValue(propertyId)) {
                            // 建立TAG点位与实体属性的映射关系
                            engintag2propertyMap.put(enginetagDetailId, propertyId);
                            break;
                        }
                    }

                    // 如果工程没有，SMDC 物实体中也没有，则自动注册到 SMDC物实体中
                    if (!engintag2propertyMap.containsKey(enginetagDetailId) && !propertyNameSet.contains(engintagName2)) {
                        LOGGER.info("工程协同-->自动注册物实体，后缀匹配-TAG点自动创建实体属性: {}", engintagName2);
                        RecordSet pRecordSet = PropertyUtils.createEntityProperty(rs, engintagName2, engintagClassType2, modelId, entityId);
                        if (pRecordSet.any()) {
                            engintag2propertyMap.put(enginetagDetailId, pRecordSet.getId());

                            List<String> propertyIdList = entityId2propertyIdMap.get(entityId);
                            propertyIdList.add(pRecordSet.getId());
                            entityId2propertyIdMap.put(entityId, propertyIdList);
                        }
                        // 发布实体更新消息
                        String message = String.format("update|%s", entityId);
                        RecordSet redisRs = getRecordSetByModelName(rs, "redis_utils");
                        redisRs.call("publish", new Object[]{"iiot:queue:data:entity_with_ep", message});
                    }
                    break;
                case ALL_MATCH:  // 全匹配
                    String engintagName3 = MapUtils.getString(edgeSyncEnginTag, "tag_name");
                    if (StringUtils.isNotBlank(engintagName3)) {
                        engintagName3 = engintagName3.substring(engintagName3.lastIndexOf(".") + 1);
                    }
                    String engintagClassType3 = MapUtils.getString(edgeSyncEnginTag, "class_type");
                    // Effectively final copy for the lambda, because engintagName3 was reassigned
                    // when the dotted prefix was stripped.
                    String finalEngintagName = engintagName3;
                    List<Map<String, Object>> matchedPropertyList3 = propertyList.stream()
                            .filter(property -> {
                                String propertyName = MapUtils.getString(property, "name");
                                String propertyDataType = MapUtils.getString(property, "data_type");
                                // Requires the whole short tag name to equal the property name or
                                // custom_property_id, plus identical data_type.
                                boolean isMatch = finalEngintagName.equals(propertyName) && engintagClassType3.equals(propertyDataType);
                                if (!isMatch) {
                                    String propertyCustomId = MapUtils.getString(property, "custom_property_id");
                                    isMatch = finalEngintagName.equals(propertyCustomId) && engintagClassType3.equals(propertyDataType);
                                }
                                return isMatch;
                            }).collect(Collectors.toList());
                    for (Map<String, Object> matchedProperty : matchedPropertyList3) {
                        String propertyId = MapUtils.getString(matchedProperty, "id");
                        if (!engintag2propertyMap.containsValue(propertyId)) {
                            // 建立TAG点位与实体属性的映射关系
                            engintag2propertyMap.put(enginetagDetailId, propertyId);
                            break;
                        }
                    }

                    // 如果工程没有，SMDC 物实体中也没有，则自动注册到 SMDC物实体中
                    if (!engintag2propertyMap.containsKey(enginetagDetailId) && !propertyNameSet.contains(engintagName3)) {
                        LOGGER.info("工程协同-->自动注册物实体，全匹配-TAG点自动创建实体属性: {}", engintagName3);
                        RecordSet pRecordSet = PropertyUtils.createEntityProperty(rs, engintagName3, engintagClassType3, modelId, entityId);
                        if (pRecordSet.any()) {
                            engintag2propertyMap.put(enginetagDetailId, pRecordSet.getId());

                            List<String> propertyIdList = entityId2propertyIdMap.get(entityId);
                            propertyIdList.add(pRecordSet.getId());
                            entityId2propertyIdMap.put(entityId, propertyIdList);
                        }
                        // 发布实体更新消息
                        String message = String.format("update|%s", entityId);
                        RecordSet redisRs = getRecordSetByModelName(rs, "redis_utils");
                        redisRs.call("publish", new Object[]{"iiot:queue:data:entity_with_ep", message});
                    }
                    break;
                default:
                    break;
            }
        }
        LOGGER.info("工程协同-->自动注册物实体，捆绑成功TAG点位信息: {}", JSON.toJSONString(engintag2propertyMap));

        // 更新工程协同Tag相关信息
        for (Map.Entry<String, String> entry : engintag2propertyMap.entrySet()) {
            edgeSyncEnginTagDetailRs.browse(entry.getKey()).update(new HashMap<String, Object>(){{
                put("thing_property", entry.getValue());
            }});
        }

        // Puts the caller's tenant and user back on the shared Meta.
        rs.getMeta().setTenantId(oTenantId);
        rs.getMeta().setUserId(oTenantAdminUserId);
    }

    /**
     * 下发工程1
     *
     * @param rs          RS
     * @param isAutoRegisterEntity 是否自动注册物实体
     * @return Boolean
     * @throws Exception Exception
     */
    public static Boolean enginIssued1(RecordSet rs, boolean isAutoRegisterEntity) throws Exception {
        // rs is an edge sync record: unzip_path locates the unpacked project, belong_smdc is the
        // target SMDC entity and file_id allows a fresh download.
        String filePath = rs.getStr("unzip_path");
        RecordSet smdcEntity = (RecordSet) rs.get("belong_smdc");
        String smdcClientId = smdcEntity.getId();
        LOGGER.info("工程协同-->工程下发，当前工程的SMDC实体:【{}】", smdcClientId);
        String requestIp = null;
        // The client IP comes from the request stored in the context; without a request, as in
        // background calls, the loopback address is used. It goes into failure log rows and into
        // the published messages.
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        if (!Objects.isNull(httpServletRequest)) {
            requestIp = IPUtil.getIpAddr(httpServletRequest);
        } else {
            requestIp = "127.0.0.1";
        }
        final String finalRequestIp = requestIp;

        // Proceeds only if the SMDC entity has sie_online equal to "1". The same query returns
        // data_format and mark, used later for the message format and topic.
        List<Map<String, Object>> entityValues = rs.getMeta().get("iiot_thing_entity").search(
                Filter.AND(Filter.equal("id", smdcClientId), Filter.equal("sie_online", "1")),
                Arrays.asList("id", "data_format", "mark"), 1, 0, ""
        );
        if (CollectionUtils.isEmpty(entityValues)) {
            // A failed attempt is logged in iiot_edgesync_log under an operation name that shows
            // whether it was a manual issue or an auto-registration issue, then the AppException
            // stops the method.
            if (!isAutoRegisterEntity) {
                rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
                    put("belong_smdc", smdcClientId);
                    put("operation_time", new Date());
                    put("operation", "下发工程");
                    put("result", "失败");
                    put("remark", "下发工程失败：SMDC当前不在线，请确认在线后重新尝试");
                    put("ip", finalRequestIp);
                }});
            } else {
                rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
                    put("belong_smdc", smdcClientId);
                    put("operation_time", new Date());
                    put("operation", "自动注册物实体下发工程");
                    put("result", "失败");
                    put("remark", "自动注册物实体下发工程失败：SMDC当前不在线，请确认在线后重新尝试");
                    put("ip", finalRequestIp);
                }});
            }
            throw new AppException("下发工程失败：SMDC当前不在线，请确认在线后重新尝试");
        }

        // SMDC数据格式
        String smdcDataFormat = (String) entityValues.get(0).get("data_format");
        String smdcMark = (String) entityValues.get(0).get("mark");

        File folder = new File(filePath);

        // 判断解压文件是否存在，不存在需要重新下载文件再解压
        if (Objects.isNull(folder.listFiles())) {
            String fileId = rs.getStr("file_id");
            // Without a file_id the package cannot be re-downloaded, so the missing path is
            // reported.
            if (!StringUtils.isNotBlank(fileId)) {
                throw new AppException("没有找到文件" + filePath);
            }
            LOGGER.info("未找到文件，重新下载");
            MinIOConfig minIOConfig = CommonUtils.getMinIOConfig();
            String unzipPath = CommonUtils.getUnzipPath(fileId, minIOConfig);
            // 更新解压完成路径到数据库
            rs.update(new HashMap<String, Object>() {{
                put("unzip_path", unzipPath);
            }});
            filePath = unzipPath;
            folder = new File(unzipPath);
        }

        // The first entry of the unzip folder is taken as the project root; it is used both to
        // reach its Modules folder and, later, as the folder that is zipped again.
        File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();
        String path = filePath + File.separator + folderFile.getName() + File.separator + "Modules";
        LOGGER.info("工程协同-->Modules路径: {}", path);

        File[] files = new File(path).listFiles();
        // A missing or empty Modules folder stops the issue before any file is read or rewritten.
        if (Objects.isNull(files) || files.length == 0) {
            throw new AppException(String.format("工程协同-->路径【%s】下未找到文件", path));
        }
        // Only IOLink.scfg, TagInfo.scfg and IOTService.scfg are read, keyed by file name; a file
        // that is absent simply has no key, so its get returns null.
        Map<String, String> fileContentMap = Arrays.stream(files)
                .filter(File::isFile)
                .filter(file -> file.getName().equals("IOLink.scfg") || file.getName().equals("TagInfo.scfg") || file.getName().equals("IOTService.scfg"))
                .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
        String iotServiceString = fileContentMap.get("IOTService.scfg");
        // After parsing, PropertyUpdataModel is replaced by an empty list, so the models written
        // back come only from the bindings stored in the database, not from the file.
        IotService iotService = JSON.parseObject(iotServiceString, IotService.class);
        String tagInfoString = fileContentMap.get("TagInfo.scfg");
        String ioLinkString = fileContentMap.get("IOLink.scfg");
        iotService.PropertyUpdataModel = new LinkedList<>();

        // The same IO channels are loaded twice: as a record set for walking relations, and as
        // plain maps carrying device_name, matched by id in the loop below.
        RecordSet ioTags = rs.getMeta().get("iiot_edgesync_iotag").find(Filter.equal("edge_id", rs.getId()), 1000000, 0, "");
        List<Map<String, Object>> ioTagList = rs.getMeta().get("iiot_edgesync_iotag").search(
                Filter.equal("edge_id", rs.getId()), Collections.singletonList("device_name"), 10000000, 0, "");

        // deviceName2EntityId, ioTagName2PropertySetting and TagName2EntityAndProperty are filled
        // during the loops and sent to the config processor at the end.
        Map<String, String> deviceName2EntityId = new HashMap<>();
        Map<String, Map<String, Object>> ioTagName2PropertySetting = new HashMap<>();
        Map<String, String> TagName2EntityAndProperty = new HashMap<>();

        List<String> ioTagIds = Arrays.asList(ioTags.getIds());
        // All point details of all channels are fetched in one search with their reporting
        // settings; a null or empty result becomes an empty list so the lookups below stay safe.
        List<Map<String, Object>> ioTagDetailList = rs.getMeta().get("iiot_edgesync_iotag_detail").search(
                Filter.in("iotag_id", ioTagIds),
                Arrays.asList("thing_property", "iotag_name", "is_report", "IsValueChanged", "IsTimer", "IsCustome", "script", "condition_type", "cron", "consumer_dead_band", "time_period"),
                10000000, 0, "");
        if (CollectionUtils.isEmpty(ioTagDetailList)) {
            ioTagDetailList = new ArrayList<>();
        }

        List<String> propertyIds = new ArrayList<>();
        // thing_property may come back as a plain id string or as a map holding the id under
        // "value"; both shapes are reduced to ids for one batch property lookup.
        for (Map<String, Object> ioTagDetail : ioTagDetailList) {
            if (ioTagDetail.get("thing_property") == null) {
                continue;
            }
            if (ioTagDetail.get("thing_property") instanceof String) {
                propertyIds.add(ioTagDetail.get("thing_property").toString());
            } else if (ioTagDetail.get("thing_property") instanceof Map) {
                Map<String, Object> thingPropertyMap = (Map<String, Object>) ioTagDetail.get("thing_property");
                if (thingPropertyMap.get("value") != null) {
                    propertyIds.add(thingPropertyMap.get("value").toString());
                }
            }
        }
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
        // One batched property search supplies custom_property_id, name, serial_number and
        // entity_id for every linked point, avoiding a query per point.
        List<Map<String, Object>> propertyList = (List<Map<String, Object>>) propertyRs.call("search_original", new Object[]{
                Filter.in("id", propertyIds), Arrays.asList("name", "custom_property_id", "serial_number", "entity_id"), 10000000, 0, ""
        });

        // Entity ids of all channels are collected and de-duplicated for one batched entity search
        // giving name and mark.
        List<String> entityIds = new ArrayList<>();
        for (RecordSet ioTagRs : ioTags) {
            RecordSet thing_entity = (RecordSet) ioTagRs.get("thing_entity");
            if (thing_entity == null || !thing_entity.any()) {
                continue;
            }
            entityIds.add(thing_entity.getId());
        }
        entityIds = entityIds.stream().distinct().collect(Collectors.toList());
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", new Object[]{
                Filter.in("id", entityIds), Arrays.asList("name", "mark"), 10000000, 0, ""
        });

        // 循环IO点
        for (RecordSet ioTagRs : ioTags) {
            RecordSet thing_entity = (RecordSet) ioTagRs.get("thing_entity");
            if (thing_entity == null || !thing_entity.any()) {
                continue;
            }
            String thingEntityId = thing_entity.getId();
            Map<String, Object> entityItem = entityList.stream().filter(bean -> thingEntityId.equals(bean.get("id"))).findFirst().orElse(null);
            if (MapUtils.isEmpty(entityItem)) {
                continue;
            }

            // The channel's detail records are walked as a record set, while their field values
            // are read from the matching map in ioTagDetailList by id.
            RecordSet io_tag_details = rs.getMeta().get("iiot_edgesync_iotag_detail").find(Filter.equal("iotag_id", ioTagRs.getId()), 10000000, 0, "");
            rs.getMeta().addArgument("useDisplayForModel", false);
            List<Property> properties = new LinkedList();
            PropertyUpdataModel model = new PropertyUpdataModel();
            model.Id = thingEntityId;
            model.Name = MapUtils.getString(entityItem, "name");
            model.Mark = MapUtils.getString(entityItem, "mark");

            Map<String, Object> ioTagMap = ioTagList.stream().filter(bean -> ioTagRs.getId().equals(bean.get("id"))).findFirst().orElse(null);
            if (MapUtils.isEmpty(ioTagMap)) {
                continue;
            }
            // 存放关联的实体
            deviceName2EntityId.put((String) ioTagMap.get("device_name"), model.Id);

            // 通道下所有点位
            for (RecordSet ioTagDetailRs : io_tag_details) {
                Property property = new Property();
                Map<String, Object> configMap = new HashMap<>();
                // 获取属性
                String id = ioTagDetailRs.getId();
                Map<String, Object> tagDetailMap = ioTagDetailList.stream().filter(bean -> id.equals(bean.get("id"))).findFirst().orElse(null);
                // A point is skipped when its detail map or the batch property list is missing,
                // when it has no property link, or when the linked property was not found.
                if (!MapUtils.isEmpty(tagDetailMap) && !CollectionUtils.isEmpty(propertyList)) {
                    if (tagDetailMap.get("thing_property") == null || StringUtils.isBlank(tagDetailMap.get("thing_property").toString())) {
                        continue;
                    }
                    String thingPropertyId;
                    // Same two shapes as in the id collection above; any other type gives a blank
                    // id and the point is skipped.
                    if (tagDetailMap.get("thing_property") instanceof String) {
                        thingPropertyId = tagDetailMap.get("thing_property").toString();
                    } else if (tagDetailMap.get("thing_property") instanceof Map) {
                        thingPropertyId = MapUtils.getString((Map) tagDetailMap.get("thing_property"), "value");
                    } else {
                        thingPropertyId = "";
                    }
                    if (StringUtils.isBlank(thingPropertyId)) {
                        continue;
                    }
                    Map<String, Object> propertyMap = propertyList.stream().filter(bean -> thingPropertyId.equals(bean.get("id"))).findFirst().orElse(null);
                    if (MapUtils.isEmpty(propertyMap)) {
                        continue;
                    }

                    // The property's custom_property_id becomes the Id sent to the device, and
                    // LinkTag keeps the full point name, dots included.
                    property.Id = propertyMap.get("custom_property_id").toString();
                    property.Name = propertyMap.get("name").toString();
                    property.SerialNumber = (Integer) propertyMap.get("serial_number");
                    property.LinkTag = (String) tagDetailMap.get("iotag_name");
                    Boolean isReport = (Boolean) tagDetailMap.get("is_report");
                    property.IsReport = isReport;
                    configMap.put("IsReport", isReport);
                    property.ReportMode = new ReportMode();
                    // isExtendedProperty is true whenever the property row carries a non-blank
                    // entity_id.
                    property.isExtendedProperty = StringUtils.isNotBlank(MapUtils.getString(propertyMap, "entity_id"));

                    if (isReport) {
                        boolean isValueChanged = (boolean) tagDetailMap.get("IsValueChanged");
                        boolean isTimer = (boolean) tagDetailMap.get("IsTimer");
                        boolean isCustome = (boolean) tagDetailMap.get("IsCustome");
                        configMap.put("IsValueChanged", isValueChanged);
                        configMap.put("IsTimer", isTimer);
                        configMap.put("IsCustome", isCustome);
                        // Report mode from the two flags: both true gives "All", only
                        // IsValueChanged gives "ValueChanged", only IsTimer gives "Timer", and
                        // neither leaves Type as the fresh ReportMode set it.
                        if (isValueChanged && isTimer) {
                            property.ReportMode.Type = "All";
                        } else if (isValueChanged) {
                            property.ReportMode.Type = "ValueChanged";
                        } else if (isTimer) {
                            property.ReportMode.Type = "Timer";
                        }
                        // A custom report condition carries the script and a condition type, which
                        // defaults to "IsTrue" when the column is blank.
                        if (isCustome) {
                            String script = (String) tagDetailMap.get("script");
                            property.ReportCondition = new HashMap<>();
                            String type = (String) tagDetailMap.get("condition_type");
                            if (StringUtils.isBlank(type)) {
                                type = "IsTrue";
                            }
                            property.ReportCondition.put("Type", type);
                            property.ReportCondition.put("Script", script);
                            configMap.put("script", script);
                        }
                        if (isTimer) {
                            String cron = (String) tagDetailMap.get("cron");
                            property.ReportMode.Cron = cron;
                            configMap.put("cron", cron);
                        }
                        // Deadband and interval are taken from consumer_dead_band and time_period
                        // whenever reporting is on, whatever mode was chosen.
                        property.ReportMode.Deadband = (Integer) tagDetailMap.get("consumer_dead_band");
                        property.ReportMode.Interval = (Integer) tagDetailMap.get("time_period");
                    } else {
                        property.ReportMode.Type = "Custom";
                        property.ReportMode.Deadband = 0;
                        property.ReportMode.Interval = 1000;
                    }
                    // configMap mirrors the effective settings so the config processor receives
                    // the same values written into IOTService.scfg.
                    configMap.put("ReportModeType", property.ReportMode.Type);
                    configMap.put("ReportModeDeadband", property.ReportMode.Deadband);
                    configMap.put("ReportModeInterval", property.ReportMode.Interval);
                } else {
                    continue;
                }
                // If a model for this entity is already in the list, the point is added to it;
                // otherwise it joins this channel's list and its settings are recorded under the
                // entity id and the point's short name.
                PropertyUpdataModel existsModel = iotService.PropertyUpdataModel.stream().filter(u -> u.Id.equals(model.Id)).findFirst().orElse(null);
                if (!Objects.isNull(existsModel)) {
                    existsModel.Properties.add(property);
                } else {
                    properties.add(property);
                    // The short name is the last dot-separated segment of LinkTag: "Ch1.Dev1.Temp"
                    // gives "Temp".
                    String[] split = property.LinkTag.split("\\.");
                    String ioName = split[split.length - 1];
                    configMap.put("CustomPropertyId", property.Id);
                    if (!ioTagName2PropertySetting.containsKey(thingEntityId)) {
                        ioTagName2PropertySetting.put(thingEntityId, new HashMap<>());
                    }
                    ioTagName2PropertySetting.get(thingEntityId).put(ioName, configMap);
                }
            }
            model.Properties = properties;
            iotService.PropertyUpdataModel.add(model);
        }

        // Engine tags of the edge are loaded as a record set and as plain maps carrying tag_name,
        // matched by id below.
        RecordSet enginTags = rs.getMeta().get("iiot_edgesync_engintag").find(Filter.equal("edge_id", rs.getId()), 10000000, 0, "");
        List<Map<String, Object>> enginTagList = rs.getMeta().get("iiot_edgesync_engintag").search(
                Filter.equal("edge_id", rs.getId()), Collections.singletonList("tag_name"), 10000000, 0, "");

        // 循环Tag点
        for (RecordSet enginTagRs : enginTags) {
            String engineTagId = enginTagRs.getId();
            Map<String, Object> enginTagMap = enginTagList.stream().filter(bean -> engineTagId.equals(bean.get("id"))).findFirst().orElse(null);
            if (MapUtils.isEmpty(enginTagMap)) {
                continue;
            }
            RecordSet engintag_details = rs.getMeta().get("iiot_edgesync_engintag_detail").find(Filter.equal("engintag_id", engineTagId), 10000000, 0, "");

            // "Tag." is removed from the name, wherever it appears, to form the key used in
            // TagName2EntityAndProperty.
            String tagName = (String) enginTagMap.get("tag_name");
            tagName = tagName.replace("Tag.", "");
            List<String> tagEntityIds = new ArrayList<>();
            List<String> tagPropertyIds = new ArrayList<>();
            // First pass over the details collects distinct entity and property ids so each tag
            // needs one batched search per model; a tag with no linked entity or property is
            // skipped.
            for (RecordSet engintag_detail : engintag_details) {
                RecordSet thing_entity = (RecordSet) engintag_detail.get("thing_entity");
                if (thing_entity == null || !thing_entity.any()) {
                    continue;
                }
                tagEntityIds.add(thing_entity.getId());
                if (StringUtils.isBlank(engintag_detail.getStr("thing_property"))) {
                    continue;
                }
                RecordSet thing_property = (RecordSet) engintag_detail.get("thing_property");
                if (thing_property != null && thing_property.any()) {
                    tagPropertyIds.add(thing_property.getId());
                }
            }
            tagEntityIds = tagEntityIds.stream().distinct().collect(Collectors.toList());
            tagPropertyIds = tagPropertyIds.stream().distinct().collect(Collectors.toList());
            if (tagEntityIds.isEmpty() || tagPropertyIds.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> tagEntityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", new Object[]{
                    Filter.in("id", tagEntityIds), Arrays.asList("name", "mark"), 10000000, 0, ""
            });
            List<Map<String, Object>> tagPropertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original", new Object[]{
                    Filter.in("id", tagPropertyIds), Arrays.asList("name", "custom_property_id", "serial_number", "entity_id"), 10000000, 0, ""
            });
            // Second pass builds one model per usable detail, skipping any whose entity or
            // property is missing from the batch results.
            for (RecordSet engintag_detail : engintag_details) {
                RecordSet thing_entity = (RecordSet) engintag_detail.get("thing_entity");
                if (thing_entity == null || !thing_entity.any()) {
                    continue;
                }
                Map<String, Object> tagEntityItem = tagEntityList.stream().filter(bean -> thing_entity.getId().equals(bean.get("id"))).findFirst().orElse(null);
                if (tagEntityItem == null) {
                    continue;
                }
                if (StringUtils.isBlank(engintag_detail.getStr("thing_property"))) {
                    continue;
                }
                RecordSet thing_property = (RecordSet) engintag_detail.get("thing_property");
                if (thing_property == null || !thing_property.any()) {
                    continue;
                }
                Map<String, Object> tagPropertyItem = tagPropertyList.stream().filter(bean -> thing_property.getId().equals(bean.get("id"))).findFirst().orElse(null);
                if (tagPropertyItem == null) {
                    continue;
                }

                PropertyUpdataModel model = new PropertyUpdataModel();
                model.Id = thing_entity.getId();
                model.Name = MapUtils.getString(tagEntityItem, "name");
                model.Mark = MapUtils.getString(tagEntityItem, "mark");

                List<Property> properties = new LinkedList();
                Property property = new Property();
                property.Id = MapUtils.getString(tagPropertyItem, "custom_property_id");
                property.Name = MapUtils.getString(tagPropertyItem, "name");
                property.SerialNumber = MapUtils.getInteger(tagPropertyItem, "serial_number");
                property.LinkTag = (String) enginTagMap.get("tag_name");
                // Boolean and integer report settings are read from the detail record itself here,
                // rather than from a prefetched map as in the IO loop.
                Boolean isReport = engintag_detail.getBoolean("is_report");
                property.ReportMode = new ReportMode();
                property.isExtendedProperty = StringUtils.isNotBlank(MapUtils.getString(tagPropertyItem, "entity_id"));
                if (isReport) {
                    boolean isValueChanged = engintag_detail.getBoolean("IsValueChanged");
                    boolean isTimer = engintag_detail.getBoolean("IsTimer");
                    boolean isCustome = engintag_detail.getBoolean("IsCustome");
                    // Same report-mode rules as for IO points: both flags give "All", one flag
                    // gives its own mode.
                    if (isValueChanged && isTimer) {
                        property.ReportMode.Type = "All";
                    } else if (isValueChanged) {
                        property.ReportMode.Type = "ValueChanged";
                    } else if (isTimer) {
                        property.ReportMode.Type = "Timer";
                    }
                    if (isCustome) {
                        property.ReportCondition = new HashMap<>();
                        String type = (String) engintag_detail.get("condition_type");
                        if (StringUtils.isBlank(type)) {
                            type = "IsTrue";
                        }
                        property.ReportCondition.put("Type", type);
                        property.ReportCondition.put("Script", (String) engintag_detail.get("script"));
                    }
                    if (isTimer) {
                        property.ReportMode.Cron = (String) engintag_detail.get("cron");
                    }
                    property.ReportMode.Deadband = engintag_detail.getInt("consumer_dead_band");
                    property.ReportMode.Interval = engintag_detail.getInt("time_period");
                } else {
                    // Non-reported Tag properties get the same fixed Custom settings: deadband 0,
                    // interval 1000.
                    property.ReportMode.Type = "Custom";
                    property.ReportMode.Deadband = 0;
                    property.ReportMode.Interval = 1000;
                }
                // A model already present for the entity, from an IO channel or an earlier tag,
                // receives the property; otherwise a new model is added and the tag key maps to
                // entity id and custom id joined by "_", for example "E1_temp".
                PropertyUpdataModel existsModel = iotService.PropertyUpdataModel.stream().filter(u -> u.Id.equals(model.Id)).findFirst().orElse(null);
                if (!Objects.isNull(existsModel)) {
                    existsModel.Properties.add(property);
                } else {
                    properties.add(property);
                    model.Properties = properties;
                    iotService.PropertyUpdataModel.add(model);
                    TagName2EntityAndProperty.put(tagName, String.format("%s_%s", model.Id, property.Id));
                }
            }
        }

        // Server settings left blank in the file are filled from the SMDC entity: gateway serial
        // from mark, MQTT account and password from the connection fields, MQTT id from the entity
        // id.
        if (StringUtils.isBlank(iotService.ServerConfig.GatewaySN)) {
            iotService.ServerConfig.GatewaySN = (String) smdcEntity.getStr("mark");
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttAccount)) {
            iotService.ServerConfig.MqttAccount = (String) smdcEntity.getStr("conn_account");
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttID)) {
            iotService.ServerConfig.MqttID = smdcEntity.getId();
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttPassword)) {
            iotService.ServerConfig.MqttPassword = (String) smdcEntity.getStr("conn_password");
        }

        // The SMDC's api address is resolved by the entity model; its host and port replace the
        // MQTT server when the server is blank or the port is not positive. URL.getPort returns -1
        // when the address has no explicit port.
        String fullUrl = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", new Object[]{
                smdcEntity.getId(), "api"
        });
        URL url = new URL(fullUrl);
        if (StringUtils.isBlank(iotService.ServerConfig.MqttServer) || iotService.ServerConfig.MqttPort <= 0) {
            iotService.ServerConfig.MqttServer = url.getHost();
            iotService.ServerConfig.MqttPort = url.getPort();
        }
        // The service is always enabled, and login mode, IoT version and MQTT version fall back to
        // 0, 1 and 0 when the file left them null.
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
        // 写文件
        File iotServiceFile = Arrays.stream(files).filter(u -> u.getName().equals("IOTService.scfg")).findFirst().get();
        try {
            // WriteMapNullValue keeps null fields in the output. The manual close adds a close
            // failure as suppressed when the write already failed, and an IOException is only
            // printed, so packaging continues with whatever is on disk.
            Writer fw = new OutputStreamWriter(new FileOutputStream(iotServiceFile), StandardCharsets.UTF_8);
            Throwable primaryException = null;
            try {
                fw.write(JSON.toJSONString(iotService, new SerializerFeature[]{SerializerFeature.WriteMapNullValue}));
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (fw != null) {
                    if (primaryException != null) {
                        try {
                            fw.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        fw.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 压缩打包并上传minio形成下载地址
        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "uploads";

        // A fresh timestamp names the zip; the whole project root, including the rewritten Modules
        // file, is packed with the same password used for unzipping.
        String zipPath = rootPath + File.separator + "zip" + System.currentTimeMillis() + ".sppkg";
        ZipUtil.packageZip(folderFile, zipPath, EdgeProjectConstant.UNZIP_PASSWARD);
        String fileId = "";
        try {
            // The package is uploaded through meta_attachment.putObject as "org.sppkg" with
            // "apps"; the returned id builds the download URL. If the zip is missing, fileId stays
            // "" and the URL ends in an empty id.
            FileInputStream fileInputStream = new FileInputStream(zipPath);
            Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment")
                    .call("putObject", new Object[]{fileInputStream, "org.sppkg", "apps"});
            fileId = (String) upload.get("id");
        } catch (FileNotFoundException e) {
            LOGGER.error("工程协同-->工程文件上传minio异常", e);
        }
        // Changes are committed before the device is told to download, so the saved unzip_path and
        // other writes are persisted ahead of the message.
        rs.getMeta().commit();

        // The topic ends with the SMDC mark, for example "SIIOT/Edge/GW01" for mark GW01; the
        // download URL is relative, with the uploaded file id as its query.
        String topic = String.format("SIIOT/Edge/%s", smdcMark);
        String downloadUrl = String.format("/api/file/download?id=%s", fileId);

        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        String sendStr = "";
        if ("Binary".equals(smdcDataFormat)) {
            // 二进制协议发送到Redis
            byte messageType = 0x35;
            String messageTypeName = "0x35";
            // The message type byte and its name are passed on together with 10001 and 10100 as
            // the min and max for generating the message id.
            byte[] byteArray = getBinaryMessage(downloadUrl, messageType, messageTypeName, 10001, 10100);

            // 构建发送消息
            String strMsg = smdcClientId + "|" + requestIp + "|" + topic + "|";
            if (!isAutoRegisterEntity) {
                strMsg += "工程下发";
            } else {
                strMsg += "自动注册物实体工程下发";
            }
            byte[] strMsgBytes = strMsg.getBytes(StandardCharsets.UTF_8);
            ArrayList<Byte> redisPublishBytes = new ArrayList<>();
            // The header length is stored in one byte through a narrowing cast, so only its low
            // eight bits are kept. The ByteBuffer byte order has no effect on put(byte[]), so the
            // header bytes are copied unchanged, followed by the frame.
            redisPublishBytes.add((byte) strMsgBytes.length);
            // 扩充字节数组
            byte[] tempBytes = ByteBuffer.allocate(strMsgBytes.length).order(ByteOrder.LITTLE_ENDIAN).put(strMsgBytes).array();
            for (byte b : tempBytes) {
                redisPublishBytes.add(b);
            }
            for (byte b : byteArray) {
                redisPublishBytes.add(b);
            }
            // The key is passed as bytes and the body as a list of Byte values to publish_binary
            // on the project_binary channel.
            redisUtils.call("publish_binary", new Object[]{"iiot:queue:data:order:project_binary".getBytes(), redisPublishBytes});
        } else {
            // JSON出来的协议发送到redis
            long ts = System.currentTimeMillis();
            Message msg = new Message();
            msg.ts = ts;
            msg.reporter = "iiot";
            msg.requestId = String.valueOf(ts);
            msg.type = "FileIssued";
            Data data = new Data();
            data.dataType = "IOTService/DownLoadProject";
            data.params = new LinkedHashMap();
            data.params.put("url", downloadUrl);
            msg.data = data;
            sendStr = JSON.toJSONString(msg);

            // 构建目标消息
            String message = smdcClientId + "|" + requestIp + "|" + topic + "|" + sendStr + "|";
            if (!isAutoRegisterEntity) {
                message += "工程下发";
            } else {
                message += "自动注册物实体工程下发";
            }
            redisUtils.call("publish", new Object[]{"iiot:queue:data:order:project", message});
        }

        // The config processor gets the file texts as read before the rewrite, plus the three maps
        // built from the bindings.
        Map<String, Object> fileMap = new HashMap<>();
        fileMap.put("smdcEntityId", smdcClientId);
        fileMap.put("iotService", iotServiceString);
        fileMap.put("iolink", ioLinkString);
        fileMap.put("taginfo", tagInfoString);
        fileMap.put("deviceName2EntityId", deviceName2EntityId);
        fileMap.put("TagName2EntityAndProperty", TagName2EntityAndProperty);
        fileMap.put("ioTagName2PropertySetting", ioTagName2PropertySetting);
        try {
            // The sync runs asynchronously; a failure to start it is only logged, so the issue
            // still returns true once the message has been published.
            rs.getMeta().get("iiot_config_file_processor").callAsync("syncByEdgeProject", new Object[]{fileMap});
        } catch (Exception e) {
            LOGGER.error("工程协同-->数据同步至工程配置失败：" + e);
        }
        return true;
    }

    /**
     * 根据下载地址、消息类型、消息类型名称获取二进制消息
     *
     * @param downloadUrl       下载地址
     * @param messageType       消息类型
     * @param messageTypeName   消息类型名称
     * @return                  字节数组消息
     */
    public static byte[] getBinaryMessage(String downloadUrl, byte messageType, String messageTypeName, int min, int max) {
        // The payload holds an 8-byte little-endian timestamp, a 1-byte URL length, then the URL
        // bytes.
        ArrayList<Byte> playload = new ArrayList<>();
        // 时间戳(8字节)
        byte[] tempBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()).array();
        for (byte b : tempBytes) {
            playload.add(b);
        }
        // url长度（1字节）
        playload.add((byte) downloadUrl.getBytes(StandardCharsets.UTF_8).length);
        byte[] urlBytes = downloadUrl.getBytes(StandardCharsets.UTF_8);
        // url字节
        for (byte b : urlBytes) {
            playload.add(b);
        }

        // The frame consists of the two header bytes, a 4-byte little-endian length, the type
        // byte, the message id bytes, the payload, then a 2-byte CRC.
        ArrayList<Byte> data = new ArrayList<>();
        // GS(2字节头部GS)
        data.add((byte) 0x47);
        data.add((byte) 0x53);
        // 长度
        tempBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(playload.size() + 2 + 4 + 1 + 2 + 2).array();
        for (byte b : tempBytes) {
            data.add(b);
        }
        // 消息类型
        data.add(messageType);
        // 消息ID
        tempBytes = BinaryUtils.getNextHexMessage(messageTypeName, min, max);
        for (byte b : tempBytes) {
            data.add(b);
        }
        // 载荷
        data.addAll(playload);
        // 校验码
        short crc16 = (short) CRC16.getCRC16(data.toArray(new Byte[0]));
        tempBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(crc16).array();
        for (byte b : tempBytes) {
            data.add(b);
        }
        // Unboxes the Byte list into the primitive array that callers append after the header.
        byte[] byteArray = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            byteArray[i] = data.get(i);
        }
        return byteArray;
    }

}
