/*
 * Rebuilds an edge project's device and tag bindings from an unpacked SMDC project archive, then
 * records the outcome in Redis under a key tied to the entity and file. updateBindingRelationship
 * reads the IOLink, TagInfo, IOTService and Program configs. It upserts one edge-sync record per
 * SMDC entity, then calls the two private init methods to bring the IO and calculation tag tables
 * in line with the file. It then sets data types on extended properties and binds tags of
 * not-yet-defined properties to their thing entities. The whole run happens as the entity's tenant
 * admin, and the caller's tenant and user are restored at the end.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.lanrilor.iiot.apps.edgeproject.common.KeyLogUtils;
import com.lanrilor.iiot.apps.edgeproject.common.MinIOConfig;
import com.lanrilor.iiot.apps.edgeproject.common.UpdateBindRelStatusCodeEnum;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.Device;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoLink;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoTag;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.IotService;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.PropertyUpdataModel;
import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 工程协同-自动化注册
 */
@SDK.Model(name = "iiot_edgesync", parent = "iiot_edgesync")
public class EdgeSyncForAutoRegister extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(EdgeSyncForAutoRegister.class);

    /**
     * 更新设备及点位绑定关系
     */
    @SDK.MethodService(description = "更新设备及点位绑定关系")
    public Map<String, Object> updateBindingRelationship(final RecordSet rs, final String fileId, final String smdcEntityId) throws Exception {
        // 记录状态
        final RecordSet redisRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "redis_utils");
        // The status key is scoped to both the SMDC entity and the uploaded file. For example,
        // entity "e1" with file "f9" gives "...:update_binding_relationship_status:e1:f9", so
        // different files for the same entity track separate runs.
        final String statusKey = String.format("iiot:edge_project:update_binding_relationship_status:%s:%s", smdcEntityId, fileId);
        // A status already stored here means a run was started earlier. The method then reports
        // that status instead of doing any work.
        final String status = (String) redisRs.call("getString", statusKey);
        if (StringUtils.isNotBlank(status)) {
            // SUCCESS and FAILURE are handed back once and then deleted, so the next call with the
            // same key starts a fresh run. Any other stored code, such as RUNNING, stays in place,
            // so repeated polls during a run return that code without starting a second run.
            if (UpdateBindRelStatusCodeEnum.SUCCESS.getCode().equals(status) || UpdateBindRelStatusCodeEnum.FAILURE.getCode().equals(status)) {
                redisRs.call("del", Collections.singleton(statusKey));
            }
            return new HashMap<String, Object>() {{
                put("code", status);
            }};
        }
        // RUNNING is written with a TTL before any work starts. The entity and tenant-admin
        // lookups below sit outside the try block, so if they throw, the key keeps RUNNING until
        // the TTL expires.
        redisRs.call("setString", statusKey, UpdateBindRelStatusCodeEnum.RUNNING.getCode(), EdgeProjectConstant.UPDATE_BINDING_RELATIONSHIP_TTL);
        LOGGER.info("工程协同-->更新设备及点位绑定关系开始，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);

        // 设置模拟用户信息
        LOGGER.info("工程协同-->更新设备及点位绑定关系-->设置模拟用户信息，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
        // The caller's tenant and user are kept here so the finally block can put them back after
        // the run has used the entity's own tenant admin.
        final String oTenantId = rs.getMeta().getTenantId();
        final String oTenantAdminUserId = rs.getMeta().getUserId();
        final RecordSet thingEntityRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        // Only tenant_id of the first match is fetched (limit 1, offset 0). A missing entity ends
        // the call with an AppException.
        List<Map<String, Object>> entityList = thingEntityRs.search(Filter.equal("id", smdcEntityId), Collections.singletonList("tenant_id"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("工程协同-->更新设备及点位绑定关系，未找到物实体【%s】", smdcEntityId));
        }
        // Every later read and write through rs runs under this tenant. The admin of that tenant
        // becomes the acting user.
        final String tenantId = MapUtils.getString(entityList.get(0), "tenant_id");
        final String tenantAdminUserId = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.findTenantAdminUserId(rs, tenantId);
        // The meta is switched before the try, so the matching restore in finally runs on both the
        // success path and the failure path.
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);

        // Everything from parsing to the final result runs inside this try. Any exception marks
        // the Redis status FAILURE and is then rethrown to the caller.
        try {
            // 解析SMDC工程文件
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->解析SMDC工程文件，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
            final MinIOConfig minIOConfig = CommonUtils.getMinIOConfig();
            // The unzip directory comes from the file id and the MinIO settings. The archive is
            // expected to be already extracted there.
            final String unzipPath = CommonUtils.getUnzipPath(fileId, minIOConfig);
            File folder = new File(unzipPath);
            // File.listFiles returns null when the path is not a readable directory. Null and
            // empty are both treated as a missing archive.
            File[] filesUnderFolder = folder.listFiles();
            if (Objects.isNull(filesUnderFolder) ||  filesUnderFolder.length == 0) {
                throw new AppException(String.format("工程文件【%s】解压目录【%s】下未找到文件", fileId, unzipPath));
            }
            // The first entry returned is taken as the project root. The module configs are then
            // read from its "Modules" subfolder, for example
            // <unzipPath>/<root>/Modules/IOLink.scfg.
            File folderFile = Arrays.stream(filesUnderFolder).findFirst().get();
            // The path is built by hand with File.separator, so the root folder name must not
            // contain separators itself.
            String modulesPath = unzipPath + File.separator + folderFile.getName() + File.separator + "Modules";
            LOGGER.info("工程协同-->更新设备及点位绑定关系，modulesPath: {}", modulesPath);
            // This is the same null-or-empty check as above, applied to the Modules folder. No
            // module files means there is nothing to bind.
            File[] filesUnderModulesPath = new File(modulesPath).listFiles();
            if (Objects.isNull(filesUnderModulesPath) || filesUnderModulesPath.length == 0) {
                throw new AppException(String.format("工程文件【%s】解压目录【%s】下未找到文件", fileId, modulesPath));
            }

            // 解析工程文件中的各配置项
            final Map<String, String> fileContentMap = Arrays.stream(filesUnderModulesPath).filter(File::isFile)
                    .filter(file -> file.getName().equals("IOLink.scfg") || file.getName().equals("TagInfo.scfg") || file.getName().equals("IOTService.scfg") || file.getName().equals("Program.scfg"))
                    .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
            // 1、IO配置项
            String ioLinkString = fileContentMap.get("IOLink.scfg");
            // 2、计算配置项
            String tagInfoString = fileContentMap.get("TagInfo.scfg");
            // 3、物联服务
            String iotServiceString = fileContentMap.get("IOTService.scfg");
            // 4、边缘编程
            String programString = fileContentMap.get("Program.scfg");

            // Feature.IgnoreNotMatch lets fastjson skip JSON fields that have no matching Java
            // field. Each config is read into its typed model by name from the map built above,
            // and Program.scfg is kept as raw text.
            IoLink ioLink = JSON.parseObject(ioLinkString, IoLink.class, Feature.IgnoreNotMatch);
            TagInfo tagInfo = JSON.parseObject(tagInfoString, TagInfo.class, Feature.IgnoreNotMatch);
            IotService iotService = JSON.parseObject(iotServiceString, IotService.class, Feature.IgnoreNotMatch);

            // 根据IO配置项与计算配置项生成工程的分组信息
            final Map<String, List<Map<String, String>>> groupMap = new LinkedHashMap<String, List<Map<String, String>>>(){
                {
                    // A LinkedHashMap keeps "IO" ahead of "Tag" in the stored group value. Both
                    // group lists are tagged with the SMDC entity id.
                    put("IO", IOLinkUtils.getGroupByIoLink(ioLink, smdcEntityId));
                    put("Tag", TagInfoUtils.getGroupByTagInfo(tagInfo, smdcEntityId));
                }
            };

            // The id is set in exactly one of the two branches below. Every later child record is
            // keyed to it through edge_id.
            String edgeSyncId = null;

            // 查询是否已为该设备初始化过工程信息
            List<Map<String, Object>> edgsSyncMapList = rs.search(Filter.equal("belong_smdc", smdcEntityId), Collections.singletonList("id"), 1, 0, "");
            // rs is the edge-sync model itself. At most one record per SMDC entity is looked for,
            // and it is reused so that repeat uploads overwrite it rather than add new ones.
            if (CollectionUtils.isNotEmpty(edgsSyncMapList)) {
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->更新工程信息，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
                edgeSyncId = MapUtils.getString(edgsSyncMapList.get(0), "id");

                // An existing record gets its group, unzip path and file id replaced by the values
                // from this upload.
                rs.browse(edgeSyncId).update(new HashMap<String, Object>(){
                    {
                        put("group", groupMap);
                        put("unzip_path", unzipPath);
                        put("file_id", fileId);
                        put("belong_smdc", smdcEntityId);
                    }
                });
            } else {
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->创建工程信息，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
                // With no record for this entity yet, one is created and its generated id becomes
                // the parent id for all tag records below.
                RecordSet edgeSyncResult = rs.create(new HashMap<String, Object>(){
                    {
                        put("group", groupMap);
                        put("unzip_path", unzipPath);
                        put("file_id", fileId);
                        put("belong_smdc", smdcEntityId);
                    }
                });
                edgeSyncId = edgeSyncResult.getId();
            }
            // The edge-sync record is flushed and committed before the init methods run, since
            // they search and create rows by this edge_id.
            rs.getMeta().flush();
            rs.getMeta().commit();

            // 创建/更新工程设备、点位信息
            final String finalEdgeSyncId = edgeSyncId;
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->创建/更新工程设备、点位信息，smdcEntityId: {}, fileId: {}, edgeSyncId: {}", smdcEntityId, fileId,
                    finalEdgeSyncId);

            // 初始化IO设备、IO点位及IO描述信息
            initIoTagAndIoTagDetailInfo(rs, finalEdgeSyncId, ioLink);

            // 初始化计算点位及计算描述信息
            initEnginTagAndEnginTagDetailInfo(rs, finalEdgeSyncId, tagInfo);

            final Map<String, Map<String, Object>> ioTagName2ioTagMap = new HashMap<>();
            // This builds a lookup from the full IO tag name to its device and type data. The
            // property handling below uses it to resolve link tags that begin with "IO".
            for (Device device : ioLink.Devices) {
                for (IoTag ioTag : device.IoTags) {
                    // The key joins group, device and tag with dots. For example, group "G1",
                    // device "D1" and tag "T1" give "G1.D1.T1", while device_name stores "G1.D1".
                    String key = String.join(".", device.DeviceGroupName, device.Name, ioTag.Name);
                    ioTagName2ioTagMap.put(key, new HashMap<String, Object>(){
                        {
                            put("device_name", String.join(".", device.DeviceGroupName, device.Name));
                            put("name", ioTag.Name);
                            put("class_type", CommonUtils.convertClassType(ioTag.ClassType));
                            put("desc", ioTag.Description);
                        }
                    });
                }
            }
            final Map<String, Map<String, Object>> enginTagName2enginTagMap = new HashMap<>();
            // TagInfo is parsed again here, independently of initEnginTagAndEnginTagDetailInfo.
            // The resulting maps are keyed by tag_name, so for a repeated name the last one parsed
            // wins.
            List<Map<String, Object>> tagInfoMapList = TagInfoUtils.parseTagInfo(tagInfo);
            for (Map<String, Object> tagInfoMap : tagInfoMapList) {
                String enginTagName = MapUtils.getString(tagInfoMap, "tag_name");
                enginTagName2enginTagMap.put(enginTagName, tagInfoMap);
            }

            // 处理所有属性的绑定关系
            final List<Map<String, Object>> notExistedPropertyMapList = new ArrayList<>();
            final List<Map<String, Object>> existedPropertyMapList = new ArrayList<>();
            // 遍历各物实体，筛选未定义的功能点及已定义的功能点
            for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
                // Each PropertyUpdataModel describes one thing entity together with the properties
                // linked to project tags.
                String entityId = propertyUpdataModel.Id;
                // Entities with no id or no mark cannot be matched to a stored thing entity, so
                // their properties are ignored entirely.
                if (StringUtils.isBlank(entityId)) { // 跳过未绑定物实体信息的物实体
                    continue;
                }
                final String entityMark = propertyUpdataModel.Mark;
                if (StringUtils.isBlank(entityMark)) {
                    continue;
                }
                // 遍历各物实体的功能点，判断功能点是否已定义
                for (Property property : propertyUpdataModel.Properties) {
                    String pCustomId = property.Id;
                    // A property with no custom id is not yet defined on the platform. It is
                    // collected for tag binding and for the later automatic binding step.
                    if (StringUtils.isBlank(pCustomId)) { // 未定义功能点
                        notExistedPropertyMapList.add(new HashMap<String, Object>(){
                            {
                                put("entity_id", entityId);
                                put("entity_mark", entityMark);
                                put("property_link_tag", property.LinkTag);
                                put("report_mode", property.ReportMode);
                            }
                        });
                    } else { // 已定义功能点
                        // A defined property carries its custom id and an extended flag. Only
                        // extended ones are updated further down.
                        existedPropertyMapList.add(new HashMap<String, Object>(){
                            {
                                put("entity_id", entityId);
                                put("entity_name", propertyUpdataModel.Name);
                                put("entity_mark", entityMark);
                                put("custom_property_id", pCustomId);
                                put("property_name", property.Name);
                                put("property_link_tag", property.LinkTag);
                                put("is_extended_property", property.isExtendedProperty);
                                put("report_mode", property.ReportMode);
                            }
                        });
                    }
                }
            }
            // This record set holds the thing properties whose data_type and description are
            // refreshed from the linked tags.
            final RecordSet propertyRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_thing_property");
            // 对已定义的功能点，依据物实体分组，更新功能点信息
            final Map<String, List<Map<String, Object>>> entityId2propertyListMap = new HashMap<>();
            final Map<String, String> entityCustomId2PropertyLinkTagMap = new HashMap<>();
            for (Map<String, Object> existedPropertyMap : existedPropertyMapList) {
                // getBooleanValue treats a missing or null flag as false, so properties without
                // the flag are left untouched.
                boolean isExtendedProperty = MapUtils.getBooleanValue(existedPropertyMap, "is_extended_property");
                // 仅扩展功能点需要依据所绑定点位进行更新
                if (isExtendedProperty) {
                    String entityId = MapUtils.getString(existedPropertyMap, "entity_id");
                    if (!entityId2propertyListMap.containsKey(entityId)) {
                        entityId2propertyListMap.put(entityId, new ArrayList<>());
                    }
                    List<Map<String, Object>> propertyList = entityId2propertyListMap.get(entityId);
                    propertyList.add(existedPropertyMap);
                    entityId2propertyListMap.put(entityId, propertyList);
                    String pCustomId = MapUtils.getString(existedPropertyMap, "custom_property_id");
                    String propertyLinkTag = MapUtils.getString(existedPropertyMap, "property_link_tag");
                    // The key "entityId.customId" lets the search results below find their link
                    // tag. For example, entity "e1" with custom id "temp" gives "e1.temp".
                    entityCustomId2PropertyLinkTagMap.put(String.join(".", entityId, pCustomId), propertyLinkTag);
                }
            }
            List<Map<String, Object>> batchUpdateEntityPropertyMapList = new ArrayList<>();
            // 更新扩展功能点数据
            for (Map.Entry<String, List<Map<String, Object>>> entry : entityId2propertyListMap.entrySet()) {
                String entityId = entry.getKey();
                List<String> pCustomIdList = entry.getValue().stream().map(m -> MapUtils.getString(m, "custom_property_id"))
                        .collect(Collectors.toList());
                // One search per entity fetches the stored properties whose custom ids appear in
                // the file. The limit of 1000000 acts as "all rows".
                List<Map<String, Object>> propertyMapList = propertyRs.search(Filter.AND(Filter.equal("entity_id", entityId),
                                Filter.in("custom_property_id", pCustomIdList)), Arrays.asList("id", "name", "custom_property_id"), 1000000, 0, "");
                for (Map<String, Object> propertyMap : propertyMapList) {
                    String pId = MapUtils.getString(propertyMap, "id");
                    String pName = MapUtils.getString(propertyMap, "name");
                    String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");
                    String dataType = null;
                    String description = null;
                    // Link tags starting with "IO" are resolved against the "group.device.tag"
                    // keys built above. Anything else is looked up by calculation tag_name. The
                    // description defaults to an empty string when the tag or its field is absent.
                    String propertyLinkTag = entityCustomId2PropertyLinkTagMap.get(String.join(".", entityId, pCustomId));
                    if (propertyLinkTag.startsWith("IO")) {
                        dataType = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "class_type");
                        description = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "desc", "");
                    } else {
                        dataType = MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "class_type");
                        description = MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "description", "");
                    }
                    String finalDataType = dataType;
                    String finalDescription = description;
                    // Each update row repeats the id, entity, name and custom id beside the
                    // refreshed data type and description.
                    batchUpdateEntityPropertyMapList.add(new HashMap<String, Object>(){
                        {
                            put("id", pId);
                            put("entity_id", entityId);
                            put("name", pName);
                            put("custom_property_id", pCustomId);
                            put("data_type", finalDataType);
                            put("description", finalDescription);
                        }
                    });
                }
            }
            // Nothing is written when no extended property matched a stored record.
            if (CollectionUtils.isNotEmpty(batchUpdateEntityPropertyMapList)) {
                propertyRs.batchUpdate(batchUpdateEntityPropertyMapList);
                propertyRs.getMeta().flush();
                propertyRs.getMeta().commit();
            }

            // 未定义功能点所关联的IO设备绑定对应的物实体
            Set<String> ioTagNameSet = new HashSet<>();
            // Each IO device maps to the entity of a property that links to it. If several
            // properties on different entities link tags of the same device, the one processed
            // last sets the entity.
            final Map<String, String> deviceName2EntityIdMap = new HashMap<>();
            for (Map<String, Object> notExistedPropertyMap : notExistedPropertyMapList) {
                String propertyLinkTag = MapUtils.getString(notExistedPropertyMap, "property_link_tag");
                // Only IO-linked undefined properties are handled here. Calculation tags are bound
                // in the next block.
                if (propertyLinkTag.startsWith("IO")) {
                    String deviceName = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "device_name");
                    String entityId = MapUtils.getString(notExistedPropertyMap, "entity_id");
                    ioTagNameSet.add(propertyLinkTag);
                    deviceName2EntityIdMap.put(deviceName, entityId);
                }
            }
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->批量处理未存在IO点位，smdcEntityId: {}, edgeSyncId: {}, ioTagNameSet: {}", smdcEntityId,
                    finalEdgeSyncId, ioTagNameSet);
            // The device names have the form "group.device". They are matched against the
            // device_name stored on IO tag parent records of this edge.
            Set<String> deviceNameSet = deviceName2EntityIdMap.keySet();
            RecordSet ioTagRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_iotag");
            // An empty device set makes this an IN query with no values. The update list then
            // stays empty and nothing is written.
            List<Map<String, Object>> ioTagMapList = ioTagRs.search(Filter.AND(Filter.in("device_name", deviceNameSet),
                    Filter.equal("edge_id", finalEdgeSyncId)), Arrays.asList("id", "device_name"), 1000000, 0, "");
            List<Map<String, Object>> batchUpdateIoTagMapList = new ArrayList<>();
            for (Map<String, Object> ioTagMap : ioTagMapList) {
                String ioTagId = MapUtils.getString(ioTagMap, "id");
                String deviceName = MapUtils.getString(ioTagMap, "device_name");
                String entityId = deviceName2EntityIdMap.get(deviceName);
                // Only thing_entity is changed on each matched IO tag parent record. This binds
                // the whole device to the entity.
                batchUpdateIoTagMapList.add(new HashMap<String, Object>(){
                    {
                        put("id", ioTagId);
                        put("thing_entity", entityId);
                    }
                });
            }
            if (CollectionUtils.isNotEmpty(batchUpdateIoTagMapList)) {
                ioTagRs.batchUpdate(batchUpdateIoTagMapList);
                ioTagRs.getMeta().flush();
                ioTagRs.getMeta().commit();
            }

            // 未定义功能点所关联的计算点位绑定对应的物实体
            Set<String> enginTagNameSet = new HashSet<>();
            // For calculation tags the binding goes per tag name rather than per device. When a
            // name repeats, the last entity id wins.
            Map<String, String> enginTagName2EntityIdMap = new HashMap<>();
            for (Map<String, Object> notExistedPropertyMap : notExistedPropertyMapList) {
                String propertyLinkTag = MapUtils.getString(notExistedPropertyMap, "property_link_tag");
                if (!propertyLinkTag.startsWith("IO")) {
                    enginTagNameSet.add(propertyLinkTag);
                    enginTagName2EntityIdMap.put(propertyLinkTag, MapUtils.getString(notExistedPropertyMap, "entity_id"));
                }
            }
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->批量处理未存在TAG点位，smdcEntityId: {}, fileId: {}, edgeSyncId: {}, enginTagNameSet: {}", smdcEntityId, fileId,
                    finalEdgeSyncId, enginTagNameSet);
            RecordSet enginTagRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_engintag");
            // Calculation tag ids are looked up by name within this edge. This lets their detail
            // records be found by engintag_id.
            List<Map<String, Object>> enginTagMapList = enginTagRs.search(Filter.AND(Filter.in("tag_name", enginTagNameSet),
                    Filter.equal("edge_id", finalEdgeSyncId)), Arrays.asList("id", "tag_name"), 1000000, 0, "");
            Map<String, String> enginTagId2EnginTagNameMap = new HashMap<>();
            for (Map<String, Object> enginTagMap : enginTagMapList) {
                String enginTagId = MapUtils.getString(enginTagMap, "id");
                String enginTagName = MapUtils.getString(enginTagMap, "tag_name");
                // The map is inverted to id → name so that each detail row, which only carries
                // engintag_id, can be traced back to a tag name and then to an entity.
                enginTagId2EnginTagNameMap.put(enginTagId, enginTagName);
            }
            // 更新tag点位
            Set<String> enginTagIdSet = enginTagId2EnginTagNameMap.keySet();
            RecordSet enginTagDetailRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_engintag_detail");
            // For calculation tags the entity binding is stored on the detail record, not on the
            // tag record itself. initEnginTagAndEnginTagDetailInfo creates one detail per tag.
            List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(Filter.AND(Filter.in("engintag_id", enginTagIdSet),
                    Filter.equal("edge_id", finalEdgeSyncId)), Arrays.asList("id", "engintag_id"), 1000000, 0, "");
            List<Map<String, Object>> batchUpdateEnginTagDetailMapList = new ArrayList<>();
            for (Map<String, Object> enginTagDetailMap : enginTagDetailMapList) {
                String enginTagDetailId = MapUtils.getString(enginTagDetailMap, "id");
                String enginTagId = MapUtils.getString(enginTagDetailMap, "engintag_id");
                String enginTagName = enginTagId2EnginTagNameMap.get(enginTagId);
                batchUpdateEnginTagDetailMapList.add(new HashMap<String, Object>(){
                    {
                        put("id", enginTagDetailId);
                        // A detail whose tag name has no entry in the name-to-entity map gets a
                        // null thing_entity.
                        put("thing_entity", enginTagName2EntityIdMap.get(enginTagName));
                    }
                });
            }
            if (CollectionUtils.isNotEmpty(batchUpdateEnginTagDetailMapList)) {
                enginTagDetailRs.batchUpdate(batchUpdateEnginTagDetailMapList);
                enginTagDetailRs.getMeta().flush();
                enginTagDetailRs.getMeta().commit();
            }

            // The follow-up chain runs only when the file has at least one undefined property. A
            // file whose properties are all defined stops after the updates above.
            if (CollectionUtils.isNotEmpty(notExistedPropertyMapList)) {
                // 自动绑定点位
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->自动绑点，smdcEntityId: {}, edgeSyncId: {}", smdcEntityId, finalEdgeSyncId);
                // IO tags are bound before calculation tags, and both run with the target tenant
                // and its admin user, passed explicitly.
                com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.bindIOTagInfo(rs, smdcEntityId, edgeSyncId, tenantId, tenantAdminUserId);
                com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.bindEnginTagInfo(rs, smdcEntityId, edgeSyncId, tenantId, tenantAdminUserId);

                // 工程下发
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->工程下发，smdcEntityId: {}, edgeSyncId: {}", smdcEntityId, finalEdgeSyncId);
                // The project is issued to the entity only after both binding steps have finished.
                com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.enginIssued1(rs, smdcEntityId, true);

                // 同步工程配置、通讯配置数据
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->同步工程配置&通讯配置数据，smdcEntityId: {}, edgeSyncId: {}", smdcEntityId, finalEdgeSyncId);
                // Project and communication configuration are synced last, after the issue step.
                com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.syncEdgeProjectToEdgeConfig(rs, smdcEntityId);
            }

            LOGGER.info("工程协同-->更新设备及点位绑定关系成功，smdcEntityId: {}, edgeSyncId: {}, fileId: {}", smdcEntityId, finalEdgeSyncId, fileId);
            // SUCCESS is stored before the edge program is parsed. If that parsing throws, the
            // catch block overwrites the status with FAILURE.
            redisRs.call("setString", statusKey, UpdateBindRelStatusCodeEnum.SUCCESS.getCode(), EdgeProjectConstant.UPDATE_BINDING_RELATIONSHIP_TTL);

            // 解析边缘编程的scfg文件数据
            if (StringUtils.isNotBlank(programString)) {
                LOGGER.info("工程协同-->自动化注册，开始解析边缘编程数据，smdcEntityId: {}, edgeSyncId: {}, fileId: {}", smdcEntityId, finalEdgeSyncId, fileId);
                // The raw Program.scfg text is handed to the edge-program model together with the
                // SMDC entity id.
                rs.getMeta().get("iiot_edge_program").call("parseEdgeProgramJson", smdcEntityId, programString);
                LOGGER.info("工程协同-->自动化注册，完成解析边缘编程数据，smdcEntityId: {}, edgeSyncId: {}, fileId: {}", smdcEntityId, finalEdgeSyncId, fileId);
            } else {
                LOGGER.info("工程协同-->自动化注册，Program.scfg文件内容为空，无需解析边缘编程数据，smdcEntityId: {}, edgeSyncId: {}, fileId: {}", smdcEntityId, finalEdgeSyncId, fileId);
            }

            // The returned code matches the value just stored in Redis. A later poll therefore
            // sees SUCCESS once before the key is deleted.
            return new HashMap<String, Object>(){{
                put("code", UpdateBindRelStatusCodeEnum.SUCCESS.getCode());
            }};
        } catch (Exception e) {
            // The failure message names the file and the entity. It goes to both the application
            // log and the log record set.
            String message = String.format("工程协同-->更新设备及点位绑定关系失败，fileId: %s, smdcEntityId: %s", fileId,
                    smdcEntityId);
            LOGGER.error(message, e);
            RecordSet logLokiRs = CommonUtils.getRecordSetByModelName(rs, "iiot_log_loki");
            KeyLogUtils.warnReduction(logLokiRs, message);
            // FAILURE is stored with the same TTL, so the next call reports it once, deletes the
            // key, and allows a retry.
            redisRs.call("setString", statusKey, UpdateBindRelStatusCodeEnum.FAILURE.getCode(), EdgeProjectConstant.UPDATE_BINDING_RELATIONSHIP_TTL);
            throw e;
        } finally {
            // 恢复用户信息
            rs.getMeta().setTenantId(oTenantId);
            // The tenant and user captured before impersonation are put back whether the run
            // succeeded or threw.
            rs.getMeta().setUserId(oTenantAdminUserId);
        }
    }

    /**
     * Brings the IO device parent records and IO tag detail records of one edge in line with the
     * IOLink config. Missing parents are created and parents of devices no longer in the file are
     * deleted together with their details. Details are created or updated by full tag name. The
     * method reverses ioLink.Devices in place, which also changes the order the caller sees
     * afterwards.
     */
    private void initIoTagAndIoTagDetailInfo(final RecordSet rs, final String edgeSyncId, final IoLink ioLink) {
        // 给IO点位创建父节点
        final Map<String, Map<String, Object>> deviceName2IoTagMap = new HashMap<>();
        final Map<String, Map<String, Object>> ioTagName2IoTagDetailMap = new HashMap<>();
        // After the reverse, the earliest device in the file is put last. So when two devices
        // share a DefaultDevice, or two tags share a full name, the entry from the earliest device
        // in the file is the one kept.
        Collections.reverse(ioLink.Devices);
        for (Device device : ioLink.Devices) {
            // Parent records are keyed by DefaultDevice, while the detail keys below use
            // DeviceGroupName and Name.
            String deviceName = device.DefaultDevice;
            deviceName2IoTagMap.put(deviceName, new HashMap<String, Object>(){{
                put("device_name", deviceName);
                put("edge_id", edgeSyncId);
            }});

            // 给IO描述创建父节点
            for (IoTag ioTag : device.IoTags) {
                // The full dotted name is the detail's identity. It is matched against iotag_name
                // on existing rows to choose between create and update.
                String ioTagName = String.join(".", device.DeviceGroupName, device.Name, ioTag.Name);
                ioTagName2IoTagDetailMap.put(ioTagName, new HashMap<String, Object>(){{
                    put("iotag_name", ioTagName);
                    put("desc", ioTag.Description);
                    put("class_type", CommonUtils.convertClassType(ioTag.ClassType));
                    put("edge_id", edgeSyncId);
                }});
            }
        }

        RecordSet ioTagRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_iotag");
        RecordSet ioTagDetailRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_iotag_detail");
        // All existing parent rows of this edge are loaded once, then used both to skip existing
        // devices when creating and to find stale devices to delete.
        List<Map<String, Object>> ioTagMapList = ioTagRs.search(Filter.equal("edge_id", edgeSyncId), Arrays.asList("id", "device_name"), 1000000, 0, "");
        Set<String> deviceNameSet = new HashSet<>();
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            deviceNameSet.add(MapUtils.getString(ioTagMap, "device_name"));
        }
        List<Map<String, Object>> batchCreateIoTagList = new ArrayList<>();
        // Only devices missing from the store are created. Existing parents keep their ids and are
        // not rewritten.
        for (String deviceName : deviceName2IoTagMap.keySet()) {
            if (!deviceNameSet.contains(deviceName)) {
                batchCreateIoTagList.add(deviceName2IoTagMap.get(deviceName));
            }
        }
        if (CollectionUtils.isNotEmpty(batchCreateIoTagList)) {
            ioTagRs.create(batchCreateIoTagList);
            ioTagRs.getMeta().flush();
            ioTagRs.getMeta().commit();
        }

        // 删除历史IO设备
        Set<String> batchDeleteIoTagIdSet = new HashSet<>();
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            String deviceName = MapUtils.getString(ioTagMap, "device_name");
            // A stored device that no longer appears in the file is scheduled for deletion
            // together with its details.
            if (!deviceName2IoTagMap.containsKey(deviceName)) {
                batchDeleteIoTagIdSet.add(MapUtils.getString(ioTagMap, "id"));
            }
        }
        if (CollectionUtils.isNotEmpty(batchDeleteIoTagIdSet)) {
            // Details are deleted and committed before their parents, so no detail row is left
            // pointing at a removed parent.
            ioTagDetailRs.deleteByFilter(Filter.in("iotag_id", batchDeleteIoTagIdSet));
            ioTagDetailRs.getMeta().flush();
            ioTagDetailRs.getMeta().commit();
            ioTagRs.deleteByFilter(Filter.in("id", batchDeleteIoTagIdSet));
            ioTagRs.getMeta().flush();
            ioTagRs.getMeta().commit();
        }

        // 给IO描述创建子节点
        ioTagMapList = ioTagRs.search(Filter.equal("edge_id", edgeSyncId), Arrays.asList("id", "device_name"), 1000000, 0, "");
        // Parents are loaded again after the creates and deletes, so the map also holds ids of
        // newly created devices that new details must point to.
        Map<String, String> deviceName2IoTagIdMap = new HashMap<>();
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            String ioTagId = MapUtils.getString(ioTagMap, "id");
            String deviceName = MapUtils.getString(ioTagMap, "device_name");
            deviceName2IoTagIdMap.put(deviceName, ioTagId);
        }
        // Existing details of this edge are read once. Both the name-to-id map and the name set
        // come from this one list.
        List<Map<String, Object>> ioTagDetailMapList = ioTagDetailRs.search(Filter.equal("edge_id", edgeSyncId), Arrays.asList("id", "iotag_name", "iotag_id"), 1000000, 0, "");
        Map<String, String> ioTagName2IoTagDetailIdMap = new HashMap<>();
        for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
            String ioTagDetailId = MapUtils.getString(ioTagDetailMap, "id");
            String ioTagName = MapUtils.getString(ioTagDetailMap, "iotag_name");
            ioTagName2IoTagDetailIdMap.put(ioTagName, ioTagDetailId);
        }
        Set<String> ioTagNameSet = new HashSet<>();
        for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
            ioTagNameSet.add(MapUtils.getString(ioTagDetailMap, "iotag_name"));
        }
        List<Map<String, Object>> batchCreateIoTagDetailList = new ArrayList<>();
        List<Map<String, Object>> batchUpdateIoTagDetailList = new ArrayList<>();
        // Each tag in the file becomes either a create, when its name is unknown, or an update by
        // the stored id, which rewrites desc, class_type and edge_id. Stored detail rows whose tag
        // names are gone but whose device remains are left as they are.
        for (String ioTagName : ioTagName2IoTagDetailMap.keySet()) {
            Map<String, Object> ioTagDetailMap = ioTagName2IoTagDetailMap.get(ioTagName);
            if (!ioTagNameSet.contains(ioTagName)) {
                // The parent device is the name up to the last dot. For example, "G1.D1.T1" gives
                // "G1.D1", and iotag_id is found only when a parent's device_name equals that
                // prefix.
                String deviceName = ioTagName.substring(0, ioTagName.lastIndexOf("."));
                String ioTagId = MapUtils.getString(deviceName2IoTagIdMap, deviceName);
                ioTagDetailMap.put("iotag_id", ioTagId);
                batchCreateIoTagDetailList.add(ioTagDetailMap);
            } else {
                // Putting the stored id into the same map turns the create-shaped row into an
                // update row for batchUpdate.
                String ioTagDetailId = ioTagName2IoTagDetailIdMap.get(ioTagName);
                ioTagDetailMap.put("id", ioTagDetailId);
                batchUpdateIoTagDetailList.add(ioTagDetailMap);
            }
        }
        // Creates are committed before updates. The two lists never share a tag name, so the order
        // between them does not change the result.
        if (CollectionUtils.isNotEmpty(batchCreateIoTagDetailList)) {
            ioTagDetailRs.create(batchCreateIoTagDetailList);
            ioTagDetailRs.getMeta().flush();
            ioTagDetailRs.getMeta().commit();
        }
        if (CollectionUtils.isNotEmpty(batchUpdateIoTagDetailList)) {
            ioTagDetailRs.batchUpdate(batchUpdateIoTagDetailList);
            ioTagDetailRs.getMeta().flush();
            ioTagDetailRs.getMeta().commit();
        }
    }

    /**
     * Brings the calculation tag records of one edge in line with TagInfo, keyed by tag_name. Tags
     * are created or updated, tags no longer in the file are deleted with their details, and each
     * remaining tag is given one detail record. The main method later writes thing_entity onto
     * those details.
     */
    private void initEnginTagAndEnginTagDetailInfo(final RecordSet rs, final String edgeSyncId, final TagInfo tagInfo) {
        // 给计算点位创建父节点
        final Map<String, Map<String, Object>> enginTagName2EnginTagMap = new HashMap<>();
        // The parsed maps supply both the tag_name key and the field values copied into create and
        // update rows.
        List<Map<String, Object>> tagInfoMapList = TagInfoUtils.parseTagInfo(tagInfo);
        for (Map<String, Object> tagInfoMap : tagInfoMapList) {
            String enginTagName = MapUtils.getString(tagInfoMap, "tag_name");
            enginTagName2EnginTagMap.put(enginTagName, tagInfoMap);
        }

        final RecordSet enginTagRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_engintag");
        final RecordSet enginTagDetailRs = com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_engintag_detail");
        // The existing tags of this edge are loaded once. They decide create versus update now,
        // and they are reused below to find the tags to delete.
        List<Map<String, Object>> enginTagMapList = enginTagRs.search(Filter.equal("edge_id", edgeSyncId), Arrays.asList("id", "tag_name"), 1000000, 0, "");
        Set<String> enginTagNameSet = new HashSet<>();
        Map<String, String> enginTagName2EnginTagIdMap = new HashMap<>();
        for (Map<String, Object> enginTagMap : enginTagMapList) {
            String enginTagId = MapUtils.getString(enginTagMap, "id");
            String enginTagName = MapUtils.getString(enginTagMap, "tag_name");
            enginTagNameSet.add(enginTagName);
            enginTagName2EnginTagIdMap.put(enginTagName, enginTagId);
        }
        List<Map<String, Object>> batchCreateEnginTagList = new ArrayList<>();
        List<Map<String, Object>> batchUpdateEnginTagList = new ArrayList<>();
        // The create and update rows carry the same field set. Updates add the stored id, so every
        // field is rewritten from the file on each upload.
        for (Map<String, Object> tagInfoMap : tagInfoMapList) {
            String enginTagName = MapUtils.getString(tagInfoMap, "tag_name");
            if (!enginTagNameSet.contains(enginTagName)) {
                batchCreateEnginTagList.add(new HashMap<String, Object>(){{
                    put("tag_name", enginTagName);
                    put("desc", MapUtils.getString(tagInfoMap, "desc"));
                    put("class_type", MapUtils.getString(tagInfoMap, "class_type"));
                    put("edge_id", edgeSyncId);
                    put("Description", MapUtils.getString(tagInfoMap, "Description"));
                    put("ClassType", MapUtils.getString(tagInfoMap, "ClassType"));
                    put("InitValue", MapUtils.getString(tagInfoMap, "InitValue"));
                    put("MinValue", MapUtils.getString(tagInfoMap, "MinValue"));
                    put("MaxValue", MapUtils.getString(tagInfoMap, "MaxValue"));
                    put("Unit", MapUtils.getString(tagInfoMap, "Unit"));
                    put("Name", MapUtils.getString(tagInfoMap, "Name"));
                }});
            } else {
                // The id comes from the stored tag with the same name. For a name stored more than
                // once, the last row read wins.
                String enginTagId = MapUtils.getString(enginTagName2EnginTagIdMap, enginTagName);
                batchUpdateEnginTagList.add(new HashMap<String, Object>(){{
                    put("id", enginTagId);
                    put("tag_name", enginTagName);
                    put("desc", MapUtils.getString(tagInfoMap, "desc"));
                    put("class_type", MapUtils.getString(tagInfoMap, "class_type"));
                    put("edge_id", edgeSyncId);
                    put("Description", MapUtils.getString(tagInfoMap, "Description"));
                    put("ClassType", MapUtils.getString(tagInfoMap, "ClassType"));
                    put("InitValue", MapUtils.getString(tagInfoMap, "InitValue"));
                    put("MinValue", MapUtils.getString(tagInfoMap, "MinValue"));
                    put("MaxValue", MapUtils.getString(tagInfoMap, "MaxValue"));
                    put("Unit", MapUtils.getString(tagInfoMap, "Unit"));
                    put("Name", MapUtils.getString(tagInfoMap, "Name"));
                }});
            }
        }
        // Creates are committed before updates. Both come before the deletions, which are computed
        // from the list loaded earlier.
        if (CollectionUtils.isNotEmpty(batchCreateEnginTagList)) {
            enginTagRs.create(batchCreateEnginTagList);
            enginTagRs.getMeta().flush();
            enginTagRs.getMeta().commit();
        }
        if (CollectionUtils.isNotEmpty(batchUpdateEnginTagList)) {
            enginTagRs.batchUpdate(batchUpdateEnginTagList);
            enginTagRs.getMeta().flush();
            enginTagRs.getMeta().commit();
        }
        // A stored tag is deleted when its name no longer appears among the parsed tag names.
        Set<String> batchDeleteEnginTagIdSet = new HashSet<>();
        for (Map<String, Object> enginTagMap : enginTagMapList) {
            String enginTagName = MapUtils.getString(enginTagMap, "tag_name");
            if (!enginTagName2EnginTagMap.containsKey(enginTagName)) {
                batchDeleteEnginTagIdSet.add(MapUtils.getString(enginTagMap, "id"));
            }
        }
        if (CollectionUtils.isNotEmpty(batchDeleteEnginTagIdSet)) {
            // Details go first, by engintag_id, and then the tags themselves, each with its own
            // flush and commit.
            enginTagDetailRs.deleteByFilter(Filter.in("engintag_id", batchDeleteEnginTagIdSet));
            enginTagDetailRs.getMeta().flush();
            enginTagDetailRs.getMeta().commit();
            enginTagRs.deleteByFilter(Filter.in("id", batchDeleteEnginTagIdSet));
            enginTagRs.getMeta().flush();
            enginTagRs.getMeta().commit();
        }

        // 给计算点位创建子节点
        enginTagMapList = enginTagRs.search(Filter.equal("edge_id", edgeSyncId), Arrays.asList("id", "tag_name"), 1000000, 0, "");
        // The map is rebuilt from a fresh search so that tags created above also have their ids
        // available for linking new details.
        enginTagName2EnginTagIdMap = new HashMap<>();
        for (Map<String, Object> enginTagMap : enginTagMapList) {
            String enginTagId = MapUtils.getString(enginTagMap, "id");
            String enginTagName = MapUtils.getString(enginTagMap, "tag_name");
            enginTagName2EnginTagIdMap.put(enginTagName, enginTagId);
        }
        // Existing details are read only for their engintag_id. A tag counts as covered when at
        // least one detail points to it.
        List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(Filter.equal("edge_id", edgeSyncId), Arrays.asList("id", "engintag_id"), 1000000, 0, "");
        Set<String> enginTagIdSet = new HashSet<>();
        for (Map<String, Object> enginTagDetailMap : enginTagDetailMapList) {
            enginTagIdSet.add(MapUtils.getString(enginTagDetailMap, "engintag_id"));
        }
        List<Map<String, Object>> batchCreateEnginTagDetailList = new ArrayList<>();
        for (String enginTagName : enginTagName2EnginTagMap.keySet()) {
            String enginTagId = enginTagName2EnginTagIdMap.get(enginTagName);
            // A tag with no detail yet gets a new one holding only the link and the edge id. The
            // main method fills in thing_entity later.
            if (!enginTagIdSet.contains(enginTagId)) {
                batchCreateEnginTagDetailList.add(new HashMap<String, Object>(){{
                    put("engintag_id", enginTagId);
                    put("edge_id", edgeSyncId);
                }});
            }
        }
        // Nothing is written when every tag in the file already has a detail.
        if (CollectionUtils.isNotEmpty(batchCreateEnginTagDetailList)) {
            enginTagDetailRs.create(batchCreateEnginTagDetailList);
            enginTagDetailRs.getMeta().flush();
            enginTagDetailRs.getMeta().commit();
        }
    }

}
