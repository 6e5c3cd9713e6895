/*
 * Rebuilds the device and tag bindings of one SMDC thing entity from an unzipped project package.
 * The one service method first switches the record set's tenant and user to the admin of the
 * entity's tenant. It then reads IOLink.scfg, TagInfo.scfg and IOTService.scfg from the package's
 * Modules folder and creates or updates the iiot_edgesync record that belongs to that entity.
 * IOTService properties are split by whether they carry an Id. Those with an Id refresh tag and
 * extended-property data and prune stale entity properties; those without one get IO or
 * engineering tag link records and then trigger auto-binding and issuing. The original tenant and
 * user are restored in a finally block, and any failure is logged and rethrown.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.KeyLogUtils;
import com.lanrilor.iiot.apps.edgeproject.common.MinIOConfig;
import com.lanrilor.iiot.apps.edgeproject.common.enums.PropertyTypeEnums;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.Device;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoLink;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoTag;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.IotService;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.PropertyUpdataModel;
import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo;
import com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils;
import com.lanrilor.iiot.apps.edgeproject.utils.IOLinkUtils;
import com.lanrilor.iiot.apps.edgeproject.utils.TagInfoUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgesync", parent = "iiot_edgesync")
public class EdgeSyncForAutoRegister extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(EdgeSyncForAutoRegister.class);

    // 更新设备及点位绑定关系
    @SDK.MethodService(description = "更新设备及点位绑定关系")
    public void updateBindingRelationship(RecordSet rs, String fileId, String smdcEntityId) throws Exception {
        LOGGER.info("工程协同-->更新设备及点位绑定关系开始，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
        LOGGER.info("工程协同-->更新设备及点位绑定关系-->设置模拟用户信息，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
        // The caller's tenant and user are kept here so the finally block can put them back after
        // the identity switch below.
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        // 根据entityId获取tenantId，设置用户信息用
        RecordSet thingEntityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        // Reads at most one row and only the tenant_id column, which is all that is needed to pick
        // the identity.
        List<Map<String, Object>> entityList = thingEntityRs.search(Filter.equal("id", smdcEntityId), Collections.singletonList("tenant_id"), 1, 0, "");
        // This check runs before the try block and before the identity switch, so throwing here
        // leaves rs's meta unchanged.
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("工程协同-->更新设备及点位绑定关系，未找到物实体【%s】", smdcEntityId));
        }
        String tenantId = MapUtils.getString(entityList.get(0), "tenant_id");
        String tenantAdminUserId = CommonUtils.findTenantAdminUserId(rs, tenantId);
        // Every later search, create, update and commit through rs or record sets derived from it
        // runs as the tenant admin of the entity's tenant, not as the caller.
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);

        try {
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->解析SMDC工程文件，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
            // 接收通知，从minio拿工程文件
            MinIOConfig minIOConfig = CommonUtils.getMinIOConfig();
            // 解压到特定目录
            String unzipPath = CommonUtils.getUnzipPath(fileId, minIOConfig);
            File folder = new File(unzipPath);
            // listFiles returns null when the path is not a directory or cannot be read, so the
            // null check and the empty check both lead to the same error.
            File[] filesUnderFolder = folder.listFiles();
            if (Objects.isNull(filesUnderFolder) || filesUnderFolder.length == 0) {
                throw new AppException(String.format("工程文件【%s】解压目录【%s】下未找到文件", fileId, unzipPath));
            }
            // Only the first entry is used as the package root. File.listFiles gives no ordering
            // guarantee, so with several entries which one is taken is not fixed.
            File folderFile = Arrays.stream(filesUnderFolder).findFirst().get();

            // For an unzip path /u/abc and a first entry Proj, this gives /u/abc/Proj/Modules.
            String modulesPath = unzipPath + File.separator + folderFile.getName() + File.separator + "Modules";
            LOGGER.info("工程协同-->更新设备及点位绑定关系，modulesPath: {}", modulesPath);
            File[] filesUnderModulesPath = new File(modulesPath).listFiles();
            if (Objects.isNull(filesUnderModulesPath) || filesUnderModulesPath.length == 0) {
                throw new AppException(String.format("工程文件【%s】解压目录【%s】下未找到文件", fileId, modulesPath));
            }
            // Only plain files with one of the three exact names are kept. A name that is absent
            // simply has no key, so the get calls below return null for it.
            Map<String, String> fileContentMap = Arrays.stream(filesUnderModulesPath)
                    .filter(File::isFile)
                    .filter(file -> file.getName().equals("IOLink.scfg") || file.getName().equals("TagInfo.scfg") || file.getName().equals("IOTService.scfg"))
                    .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));

            // 读取文件内容
            String ioLinkString = fileContentMap.get("IOLink.scfg");
            String tagInfoString = fileContentMap.get("TagInfo.scfg");
            String iotServiceString = fileContentMap.get("IOTService.scfg");
            // parse
            IoLink ioLink = JSON.parseObject(ioLinkString, IoLink.class);
            TagInfo tagInfo = JSON.parseObject(tagInfoString, TagInfo.class);
            IotService iotService = JSON.parseObject(iotServiceString, IotService.class);

            // LinkedHashMap keeps IO before Tag in insertion order. The whole map is stored as the
            // group field of the sync record.
            Map<String, List<Map<String, String>>> groupMap = new LinkedHashMap<String, List<Map<String, String>>>() {{
                put("IO", IOLinkUtils.getGroupByIoLink(ioLink, smdcEntityId));
                put("Tag", TagInfoUtils.getGroupByTagInfo(tagInfo, smdcEntityId));
            }};
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->创建/更新工程信息，smdcEntityId: {}", smdcEntityId);
            // 根据groupMap创建/更新工程信息
            String edgeSyncId = null;
            // Finds the sync record by belong_smdc with all fields and no row limit, and only the
            // first row is used. One record per entity is updated in place rather than duplicated.
            List<Map<String, Object>> edgsSyncMapList = rs.search(Filter.equal("belong_smdc", smdcEntityId), Collections.singletonList("*"), 0, 0, "");
            if (CollectionUtils.isNotEmpty(edgsSyncMapList)) {
                edgeSyncId = MapUtils.getString(edgsSyncMapList.get(0), "id");
                rs.browse(edgeSyncId).update(new HashMap<String, Object>() {{
                    put("group", groupMap);
                    put("unzip_path", unzipPath);
                    put("file_id", fileId);
                    put("belong_smdc", smdcEntityId);
                }});
                // Flush and commit persist the record at once, so later lookups that filter on
                // edge_id or belong_smdc see it.
                rs.getMeta().flush();
                rs.getMeta().commit();
                LOGGER.info("工程协同-->更新设备及点位绑定关系，更新工程信息成功");
            } else {
                RecordSet edgeSyncResult = rs.create(new HashMap<String, Object>() {{
                    put("group", groupMap);
                    put("unzip_path", unzipPath);
                    put("file_id", fileId);
                    put("belong_smdc", smdcEntityId);
                }});
                edgeSyncResult.getMeta().flush();
                edgeSyncResult.getMeta().commit();
                // In the create branch the id comes from the new record set, so both branches
                // leave edgeSyncId set before tag records reference it.
                edgeSyncId = edgeSyncResult.getId();
                LOGGER.info("工程协同-->更新设备及点位绑定关系，创建工程信息成功");
            }
            // A final copy is needed because the double-brace HashMaps below are anonymous inner
            // classes that can capture only effectively final locals.
            final String finalEdgeSyncId = edgeSyncId;

            // 创建/更新iiot_edgesync_iotag/iiot_edgesync_iotag_detail
            Map<String, Map<String, Object>> ioTagName2ioTagMap = new HashMap<>();
            // Each IO tag is keyed by group, device and tag name joined with dots. For group G1,
            // device D1 and tag T1 the key is G1.D1.T1 and device_name is G1.D1. IOTService link
            // tags are looked up by this exact key.
            for (Device device : ioLink.Devices) {
                for (IoTag ioTag : device.IoTags) {
                    String key = String.join(".", device.DeviceGroupName, device.Name, ioTag.Name);
                    ioTagName2ioTagMap.put(key, new HashMap<String, Object>() {
                        {
                            put("device_name", String.join(".", device.DeviceGroupName, device.Name));
                            put("name", ioTag.Name);
                            put("class_type", CommonUtils.convertClassType(ioTag.ClassType));
                            put("desc", ioTag.Description);
                        }
                    });
                }
            }

            // 创建/更新创建iiot_edgesync_engintag/iiot_edgesync_engintag_detail
            Map<String, Map<String, Object>> enginTagName2enginTagMap = new HashMap<>();
            // Engineering tags are keyed by their tag_name. If two rows share a name, the later
            // one wins in the map.
            List<Map<String, Object>> tagInfoMapList = TagInfoUtils.parseTagInfo(tagInfo);
            for (Map<String, Object> tagInfoMap : tagInfoMapList) {
                String enginTagName = MapUtils.getString(tagInfoMap, "tag_name");
                enginTagName2enginTagMap.put(enginTagName, tagInfoMap);
            }

            // 创建/更新iiot_thing_property，根据IOTService.scfg
            // 走到这一步：edge_id，group都落库
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->创建/更新工程设备、点位信息，smdcEntityId: {}, edgeSyncId: {}", smdcEntityId, finalEdgeSyncId);
            List<Map<String, Object>> notExistedPropertyMapList = new ArrayList<>(); // 保存工程中，Property的Id为空的映射关系
            List<Map<String, Object>> existedPropertyMapList = new ArrayList<>(); // 保存工程中，Property的Id为非空的映射关系
            // An entity entry with a blank Id or a blank Mark is skipped entirely, together with
            // all of its properties.
            for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
                String entityId = propertyUpdataModel.Id;
                if (StringUtils.isBlank(entityId)) {
                    continue;
                }
                String entityMark = propertyUpdataModel.Mark;
                if (StringUtils.isBlank(entityMark)) {
                    continue;
                }
                for (Property property : propertyUpdataModel.Properties) {
                    String pCustomId = property.Id; // 这里的Id其实存的是实体属性的customProperty
                    if (StringUtils.isBlank(pCustomId)) {
                        // 这种情况下，其实是还没创建具体的抽象实体属性过。所以这里应该把点位自动绑定给设备实体下的扩展实体属性
                        notExistedPropertyMapList.add(new HashMap<String, Object>() {{
                            put("entity_id", entityId);
                            put("entity_mark", entityMark);
                            put("property_link_tag", property.LinkTag);
                            put("report_mode", property.ReportMode);
                        }});
                    } else {
                        // 这种情况下，需要看属性到底是扩展实体属性，还是抽象实体属性，两个逻辑区别对待
                        existedPropertyMapList.add(new HashMap<String, Object>() {{
                            put("entity_id", entityId);
                            put("entity_name", propertyUpdataModel.Name);
                            put("entity_mark", entityMark);
                            put("custom_property_id", pCustomId);
                            put("property_name", property.Name);
                            put("property_link_tag", property.LinkTag);
                            put("is_extended_property", property.isExtendedProperty);
                            put("report_mode", property.ReportMode);
                        }});
                    }
                }
            }

            // 获取rs
            RecordSet ioTagRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_iotag");
            RecordSet ioTagDetailRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_iotag_detail");
            RecordSet enginTagRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_engintag");
            RecordSet enginTagDetailRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_engintag_detail");
            RecordSet propertyRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_property");

            // 处理existedPropertyMapList
            // 此步骤仅用于更新扩展属性，包括更新点位信息，更新实例属性名称、数据类型等
            for (Map<String, Object> existedPropertyMap : existedPropertyMapList) {
                // 工程中已存在的点位和关联properties，进行更新处理
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->处理已存在属性，smdcEntityId: {}, edgeSyncId: {}, existedPropertyMap: {}", smdcEntityId, finalEdgeSyncId, JSON.toJSONString(existedPropertyMap));
                // A missing is_extended_property value reads as false through getBooleanValue, so
                // such a property only gets its tag refreshed.
                String pCustomId = MapUtils.getString(existedPropertyMap, "custom_property_id");
                String propertyLinkTag = MapUtils.getString(existedPropertyMap, "property_link_tag");
                boolean isExtendedProperty = MapUtils.getBooleanValue(existedPropertyMap, "is_extended_property");

                // 保存数据到对应表中
                if (propertyLinkTag.startsWith("IO")) {
                    // 处理ioTagDetail
                    RecordSet ioTagDetailResult = ioTagDetailRs.find(Filter.equal("iotag_name", propertyLinkTag), 1, 0, "");
                    if (ioTagDetailResult != null && ioTagDetailResult.any()) {
                        // 更新ioTagDetail
                        String ioTagDetailId = ioTagDetailResult.getId();
                        // If the link tag is not a key in the IOLink map, getString on a null map
                        // yields null for class_type and the default empty string for desc.
                        String dataType = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "class_type");
                        String description = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "desc", "");
                        ioTagDetailRs.browse(ioTagDetailId).update(new HashMap<String, Object>() {{
                            put("class_type", dataType);
                            put("desc", description);
                        }});
                        ioTagDetailRs.getMeta().flush();
                        ioTagDetailRs.getMeta().commit();
                    }
                } else {
                    // 处理enginTagRs
                    RecordSet ioTagResult = enginTagRs.find(Filter.equal("tag_name", propertyLinkTag), 1, 0, "");
                    if (ioTagResult != null && ioTagResult.any()) {
                        // 更新
                        String ioTagDetailId = ioTagResult.getId();
                        String dataType = MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "class_type");
                        String description = MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "description", "");
                        enginTagRs.browse(ioTagDetailId).update(new HashMap<String, Object>() {{
                            put("class_type", dataType);
                            put("desc", description);
                        }});
                        enginTagRs.getMeta().flush();
                        enginTagRs.getMeta().commit();
                    }
                }

                // 如果是扩展属性的话，需要更新一下iiot_thing_property
                if (isExtendedProperty) {
                    // 先根据customPropertyId和entity_id找遍表
                    String entityId = MapUtils.getString(existedPropertyMap, "entity_id");
                    // The property row must match both the custom property id and the owning
                    // entity, so the same custom id under another entity is not touched.
                    RecordSet propertyResult = propertyRs.find(Filter.AND(Filter.equal("custom_property_id", pCustomId), Filter.equal("entity_id", entityId)), 1, 0, "");
                    if (propertyResult != null && propertyResult.any()) {
                        // 直接更新propertyRs中的字段
                        String pId = propertyResult.getId();
                        // The stored name is read and written back unchanged. The update therefore
                        // changes only data_type and description, taken from the linked tag.
                        String pName = propertyResult.getStr("name");
                        String dataType = null;
                        String description = null;
                        if (propertyLinkTag.startsWith("IO")) {
                            dataType = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "class_type");
                            description = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "desc", "");
                        } else {
                            dataType = MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "class_type");
                            description = MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "description", "");
                        }
                        LOGGER.info("工程协同-->更新设备及点位绑定关系-->更新实体属性，smdcEntityId: {}, edgeSyncId: {}, pId: {}, pName: {}, pCustomId: {}, dataType: {}", smdcEntityId, finalEdgeSyncId, pId, pName, pCustomId, dataType);
                        final String finalDataType = dataType;
                        final String finalDescription = description;
                        propertyRs.browse(pId).update(new HashMap<String, Object>() {{
                            put("entity_id", entityId);
                            put("name", pName);
                            put("custom_property_id", pCustomId);
                            put("data_type", finalDataType);
                            put("description", finalDescription);
                        }});
                        propertyRs.getMeta().flush();
                        propertyRs.getMeta().commit();
                    }
                }
            }

            // 做差，删除多的属性的和点位绑定关系
            Map<String, List<String>> entityId2pCustomIdListMap = new HashMap<>();
            for (Map<String, Object> existedPropertyMap : existedPropertyMapList) {
                String entityId = MapUtils.getString(existedPropertyMap, "entity_id");
                String pCustomId = MapUtils.getString(existedPropertyMap, "custom_property_id");
                if (!entityId2pCustomIdListMap.containsKey(entityId)) {
                    entityId2pCustomIdListMap.put(entityId, new ArrayList<>());
                }
                List<String> pCustomIdList = entityId2pCustomIdListMap.get(entityId);
                pCustomIdList.add(pCustomId);
                entityId2pCustomIdListMap.put(entityId, pCustomIdList);
            }
            // Only entities that own at least one property with an Id appear in this map. An
            // entity whose project properties all lack an Id is not pruned here.
            for (Map.Entry<String, List<String>> entityId2pCustomIdListEntry : entityId2pCustomIdListMap.entrySet()) {
                String entityId = entityId2pCustomIdListEntry.getKey();
                List<String> pCustomIdList = entityId2pCustomIdListEntry.getValue();
                // Selects the entity's rows of the thing-entity-property type with their ids and
                // custom ids. For example, if the database holds custom ids a, b and c for entity
                // E and the project lists a and b, the row for c is deleted.
                List<Map<String, Object>> propertyMapList = propertyRs.search(Filter.AND(Filter.equal("entity_id", entityId), Filter.equal("property_type", PropertyTypeEnums.THING_ENTITY_PROPERTY.getV().toString())), Arrays.asList("id", "custom_property_id"), 0, 0, "");
                for (Map<String, Object> propertyMap : propertyMapList) {
                    String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");
                    if (!pCustomIdList.contains(pCustomId)) {
                        // 删除工程中已不存在的属性
                        String pId = MapUtils.getString(propertyMap, "id");
                        // Each deletion is flushed and committed on its own, so deletions already
                        // made persist even if a later step throws.
                        propertyRs.deleteByFilter(Filter.equal("id", pId));
                        propertyRs.getMeta().flush();
                        propertyRs.getMeta().commit();
                    }
                }

                // 发布实体扩展属性更新消息
                String message = String.format("update|%s", entityId);
                RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
                redisRs.call("publish", "iiot:queue:data:entity_with_ep", message);
            }

            // 处理notExistedPropertyMapList
            // 此步骤进行更新edgeSync和点位之间的关联关系
            for (Map<String, Object> notExistedPropertyMap : notExistedPropertyMapList) {
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->处理不存在属性，smdcEntityId: {}, edgeSyncId: {}, notExistedPropertyMap: {}", smdcEntityId, finalEdgeSyncId, JSON.toJSONString(notExistedPropertyMap));
                String entityId = MapUtils.getString(notExistedPropertyMap, "entity_id");
                String propertyLinkTag = MapUtils.getString(notExistedPropertyMap, "property_link_tag");
                // 保存数据到对应表中
                // 此时需要注意一下，需要根据设备维度，将所有IO点都聚集到一处，填写到iiot_edgesync_iotag里
                if (propertyLinkTag.startsWith("IO")) {
                    // 此时找ioTag表里，有没有这个IOLink中的设备
                    String ioTagId = null;
                    // The device name comes from the IOLink map, so all IO tags of one device
                    // share a single iiot_edgesync_iotag row per sync record. Its thing_entity is
                    // overwritten by whichever entity is processed last for that device.
                    String deviceName = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "device_name");
                    List<Map<String, Object>> ioTagMapList = ioTagRs.search(Filter.AND(Filter.equal("device_name", deviceName), Filter.equal("edge_id", finalEdgeSyncId)), Collections.singletonList("id"), 1, 0, "");
                    if (CollectionUtils.isNotEmpty(ioTagMapList)) {
                        Map<String, Object> ioTagMap = ioTagMapList.get(0);
                        ioTagId = MapUtils.getString(ioTagMap, "id");
                        ioTagRs.browse(ioTagId).update(new HashMap<String, Object>() {{
                            put("thing_entity", entityId);
                        }});
                        ioTagRs.getMeta().flush();
                        ioTagRs.getMeta().commit();
                    } else {
                        RecordSet ioTagResult = ioTagRs.create(new HashMap<String, Object>() {{
                            put("device_name", deviceName);
                            put("edge_id", finalEdgeSyncId);
                            put("thing_entity", entityId);
                        }});
                        ioTagResult.getMeta().flush();
                        ioTagResult.getMeta().commit();
                        // ioTagId is set only when the create returns a record. Otherwise it stays
                        // null, and the detail step below takes its create branch.
                        if (ioTagResult.any()) {
                            ioTagId = ioTagResult.getId();
                        }
                    }

                    // 处理ioTagDetailRs
                    List<Map<String, Object>> ioTagDetailMapList = ioTagDetailRs.search(Filter.AND(Filter.equal("iotag_name", propertyLinkTag), Filter.equal("iotag_id", ioTagId), Filter.equal("edge_id", finalEdgeSyncId)), Collections.singletonList("id"), 1, 0, "");
                    // A blank ioTagId sends the flow to the create branch even when a matching row
                    // was found.
                    if (CollectionUtils.isNotEmpty(ioTagDetailMapList) && StringUtils.isNotBlank(ioTagId)) {
                        String ioTagDetailId = MapUtils.getString(ioTagDetailMapList.get(0), "id");
                        ioTagDetailRs.browse(ioTagDetailId).update(new HashMap<String, Object>() {{
                            put("desc", MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "desc", ""));
                            put("class_type", MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "class_type"));
                        }});
                        ioTagDetailRs.getMeta().flush();
                        ioTagDetailRs.getMeta().commit();
                    } else {
                        String finalIoTagId = ioTagId;
                        RecordSet ioTagDetailResult = ioTagDetailRs.create(new HashMap<String, Object>() {{
                            put("edge_id", finalEdgeSyncId);
                            put("iotag_id", finalIoTagId);
                            put("iotag_name", propertyLinkTag);
                            put("desc", MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "desc", ""));
                            put("class_type", MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "class_type"));
                        }});
                        ioTagDetailResult.getMeta().flush();
                        ioTagDetailResult.getMeta().commit();
                    }
                } else {
                    // 处理enginTagRs
                    String enginTagId = null;
                    // Engineering tags are stored one row per tag name and sync record, not
                    // grouped by device as IO tags are.
                    List<Map<String, Object>> enginTagMapList = enginTagRs.search(Filter.AND(Filter.equal("edge_id", finalEdgeSyncId), Filter.equal("tag_name", propertyLinkTag)), Collections.singletonList("id"), 1, 0, "");
                    if (CollectionUtils.isNotEmpty(enginTagMapList)) {
                        enginTagId = MapUtils.getString(enginTagMapList.get(0), "id");
                        enginTagRs.browse(enginTagId).update(new HashMap<String, Object>() {{
                            put("desc", MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "desc"));
                            put("class_type", MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "class_type"));
                        }});
                        enginTagRs.getMeta().flush();
                        enginTagRs.getMeta().commit();
                    } else {
                        // 走创建
                        RecordSet enginTagResult = enginTagRs.create(new HashMap<String, Object>() {{
                            put("tag_name", propertyLinkTag);
                            put("edge_id", finalEdgeSyncId);
                            put("desc", MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "desc"));
                            put("class_type", MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "class_type"));
                        }});
                        enginTagResult.getMeta().flush();
                        enginTagResult.getMeta().commit();
                        if (enginTagResult.any()) {
                            enginTagId = enginTagResult.getId();
                        }
                    }

                    // 处理enginTagDetailRs
                    List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(Filter.AND(Filter.equal("engintag_id", enginTagId), Filter.equal("edge_id", finalEdgeSyncId)), Collections.singletonList("id"), 1, 0, "");
                    if (CollectionUtils.isNotEmpty(enginTagDetailMapList) && StringUtils.isNotBlank(enginTagId)) {
                        String enginTagDetailId = MapUtils.getString(enginTagDetailMapList.get(0), "id");
                        enginTagDetailRs.browse(enginTagDetailId).update(new HashMap<String, Object>() {{
                            put("thing_entity", entityId);
                        }});
                    } else {
                        // 走创建
                        String finalEnginTagId = enginTagId;
                        RecordSet enginTagDetailResult = enginTagDetailRs.create(new HashMap<String, Object>() {{
                            put("engintag_id", finalEnginTagId);
                            put("edge_id", finalEdgeSyncId);
                            put("thing_entity", entityId);
                        }});
                        enginTagDetailResult.getMeta().flush();
                        enginTagDetailResult.getMeta().commit();
                    }
                }
            }

            // 保存完上面这些东西后，通过IotService和自动绑点逻辑，实现自动绑点
            // 当且仅当有不存在的Property时才重新绑点
            if (CollectionUtils.isNotEmpty(notExistedPropertyMapList)) {
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->自动绑点，smdcEntityId: {}, edgeSyncId: {}", smdcEntityId, finalEdgeSyncId);
                // IO tags are bound first and engineering tags second, both under the switched
                // tenant id and admin user passed in explicitly.
                CommonUtils.bindIOTagInfo(rs, smdcEntityId, edgeSyncId, tenantId, tenantAdminUserId);
                CommonUtils.bindEnginTagInfo(rs, smdcEntityId, edgeSyncId, tenantId, tenantAdminUserId);

                // 本次解析生成的工程信息
                RecordSet edgeSyncRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync");
                // The sync record is read back by belong_smdc so that what is issued reflects the
                // values committed above.
                RecordSet eSyncResult = edgeSyncRs.find(Filter.equal("belong_smdc", smdcEntityId), 1, 0, "");

                // The map is built only for the log line that follows; the record set itself is
                // what gets issued.
                Map<String, Object> edgeSyncResultMap = new HashMap<String, Object>() {{
                    put("id", eSyncResult.getId());
                    put("group", eSyncResult.getStr("group"));
                    put("unzip_path", eSyncResult.getStr("unzip_path"));
                    put("file_id", eSyncResult.getStr("file_id"));
                    put("belong_smdc", eSyncResult.getStr("belong_smdc"));
                }};
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->下发工程，smdcEntityId: {}, edgeSyncId: {}，下发工程信息: {}", smdcEntityId, finalEdgeSyncId, edgeSyncResultMap);
                // The re-read record set is passed on together with the flag true.
                CommonUtils.enginIssued1(eSyncResult, true);
            }

            LOGGER.info("工程协同-->更新设备及点位绑定关系成功，smdcEntityId: {}, edgeSyncId: {}, fileId: {}", smdcEntityId, finalEdgeSyncId, fileId);
        } catch (Exception e) {
            // The message carries both the file id and the entity id. It goes to the application
            // log with the stack trace and to the iiot_log_loki model through KeyLogUtils.
            String message = String.format("工程协同-->更新设备及点位绑定关系失败，fileId: %s, smdcEntityId: %s", fileId, smdcEntityId);
            LOGGER.error(message, e);
            RecordSet logLokiRs = CommonUtils.getRecordSetByModelName(rs, "iiot_log_loki");
            KeyLogUtils.warnReduction(logLokiRs, message);
            // The original exception is rethrown, so the caller still sees the failure. Records
            // committed before the failure stay committed.
            throw e;
        } finally {
            // Runs on success and on failure alike, so rs leaves this method with the caller's
            // tenant and user again.
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
        }
    }

}
