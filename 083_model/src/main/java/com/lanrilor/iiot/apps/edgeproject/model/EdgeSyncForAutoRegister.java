/*
 * Rebuilds the edge-sync data for one thing entity from an uploaded, already unzipped project
 * archive, and reports progress through a status key in redis so that repeated calls poll instead
 * of starting again. The method switches the record set's tenant and user to the entity's tenant
 * admin. It reads the IOLink, TagInfo and IOTService config files and writes the group map into
 * the single iiot_edgesync row for the entity. It then refreshes IO and TAG rows and thing
 * properties, creates device and detail rows for properties without an Id, deletes devices absent
 * from the auto-register list, and finally auto-binds and issues the project. Every batch step
 * flushes and commits on its own, so steps finished before a failure stay persisted. The caller's
 * tenant and user are restored in finally.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.KeyLogUtils;
import com.lanrilor.iiot.apps.edgeproject.common.MinIOConfig;
import com.lanrilor.iiot.apps.edgeproject.common.UpdateBindRelStatusCodeEnum;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.Device;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoLink;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoTag;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.AutoRegisterModel;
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
 * 自动注册适配SMDC工程协同
 *
 */
@SDK.Model(name = "iiot_edgesync", parent = "iiot_edgesync")
public class EdgeSyncForAutoRegister extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(EdgeSyncForAutoRegister.class);

    /**
     * 更新绑定关系
     *
     * @param fileId 文件ID
     * @param smdcEntityId 物实体(SMDC)ID
     */
    @SDK.MethodService(description="更新设备及点位绑定关系")
    public Map<String, Object> updateBindingRelationship(RecordSet rs, String fileId, String smdcEntityId) throws Exception {
        // 使用redis记录更新设备及点位绑定关系(update_binding_relationship)状态
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
        // The key combines the entity id and the file id, so only calls for the same entity and
        // the same file share a status; a call for another file of the same entity starts its own
        // run.
        String statusKey = String.format("iiot:edge_project:update_binding_relationship_status:%s:%s", smdcEntityId, fileId);
        String status = (String) redisRs.call("getString", statusKey);
        // A non-blank status means a run for this pair already exists, and that status is returned
        // instead of starting over, which lets callers poll. SUCCESS and FAILURE are deleted once
        // they have been returned, so the call after a final result starts a new run; RUNNING is
        // not deleted, so each poll during a run keeps seeing it.
        if(StringUtils.isNotBlank(status)) {
            if(UpdateBindRelStatusCodeEnum.SUCCESS.getCode().equals(status) || UpdateBindRelStatusCodeEnum.FAILURE.getCode().equals(status)) {
                redisRs.call("del", Collections.singleton(statusKey));
            }
            // Same single-entry shape as the success return at the end, so callers read only the
            // "code" entry.
            return new HashMap<String, Object>(){{
                put("code", status);
            }};
        }
        // RUNNING is written before any work, so a second call arriving during this run takes the
        // early return above. 600 is passed as the third argument here and in every later status
        // write.
        redisRs.call("setString", statusKey, UpdateBindRelStatusCodeEnum.RUNNING.getCode(), 600);
        LOGGER.info("工程协同-->更新设备及点位绑定关系开始，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
        LOGGER.info("工程协同-->更新设备及点位绑定关系-->设置模拟用户信息，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
        // The caller's tenant and user are captured before they are overwritten, so the finally
        // block can put them back on the shared meta.
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        // 1、获取物实体租户信息
        RecordSet thingEntityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        // Only tenant_id is requested, and only the first row is read, since the lookup is by
        // primary id.
        List<Map<String,Object>> entityList = thingEntityRs.search(Filter.equal("id", smdcEntityId)
                , Collections.singletonList("tenant_id")
                , 1, 0, "");
        // Thrown before the tenant is switched and before the try, so there is no identity to
        // restore at this point.
        if(CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("工程协同-->更新设备及点位绑定关系，未找到物实体【%s】", smdcEntityId));
        }
        // The entity's own tenant, not the caller's, decides whose admin user the rest of the run
        // acts as.
        String tenantId = MapUtils.getString(entityList.get(0), "tenant_id");
        // 2、查找租户管理员信息
        String tenantAdminUserId = CommonUtils.findTenantAdminUserId(rs, tenantId);
        // From here on, every record set derived from rs reads and writes under the entity's
        // tenant and its admin user.
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);
        // The try starts right after the switch, so the finally block restores identity on every
        // exit path, including exceptions.
        try {
            // 3、获取解压路径下的ioLink & tagInfo & iotService字符串
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->解析SMDC工程文件，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
            // The MinIO config is used only to work out the local unzip path for this fileId.
            MinIOConfig minIOConfig = CommonUtils.getMinIOConfig();
            // 获取解压路径
            String unzipPath = CommonUtils.getUnzipPath(fileId, minIOConfig);
            // 获取解压对象文件夹
            File folder = new File(unzipPath);
            // 获取解压对象文件夹下的所有文件或目录
            File[] filesUnderFolder = folder.listFiles();
            // File.listFiles returns null when the path is not a directory or cannot be read, so
            // both null and an empty array mean the unpacked archive is absent.
            if(Objects.isNull(filesUnderFolder) || filesUnderFolder.length == 0){
                throw new AppException(String.format("工程文件【%s】解压目录【%s】下未找到文件", fileId, unzipPath));
            }
            // 寻找第一个文件
            File folderFile = Arrays.stream(filesUnderFolder).findFirst().get();
            // ioLink & tagInfo & iotService的字符串内容，默认取解压目录下第一个文件
            String modulesPath = unzipPath + File.separator + folderFile.getName() + File.separator + "Modules";
            // The modules path is unzipPath, then the first entry under it, then "Modules"; for
            // example, unzipPath /data/x holding folder proj gives /data/x/proj/Modules. listFiles
            // gives no fixed order, so the code relies on the archive holding a single top-level
            // folder.
            LOGGER.info("工程协同-->更新设备及点位绑定关系，modulesPath: {}", modulesPath);
            File[] filesUnderModulesPath = new File(modulesPath).listFiles();
            if(Objects.isNull(filesUnderModulesPath) || filesUnderModulesPath.length == 0){
                throw new AppException(String.format("工程文件【%s】解压目录【%s】下未找到文件", fileId, modulesPath));
            }
            // Only regular files with one of the three exact names are read, keyed by file name;
            // names within one directory are unique, so toMap never meets a duplicate key.
            Map<String, String> fileContentMap = Arrays.stream(filesUnderModulesPath)
                    .filter(File::isFile)
                    .filter(file -> {
                        return file.getName().equals("IOLink.scfg") || file.getName().equals("TagInfo.scfg") || file.getName().equals("IOTService.scfg");
                    })
                    .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
            // Each of these strings is null when its file is not in Modules; the parsing and field
            // access below rely on all three files being present.
            String ioLinkString = fileContentMap.get("IOLink.scfg");
            String tagInfoString = fileContentMap.get("TagInfo.scfg");
            String iotServiceString = fileContentMap.get("IOTService.scfg");

            // 4、构造group_map并写入/更新iiot_edgesync表
            IoLink ioLink = JSON.parseObject(ioLinkString, IoLink.class);
            TagInfo tagInfo = JSON.parseObject(tagInfoString, TagInfo.class);
            // IOTService supplies both the PropertyUpdataModel list used for binding and
            // ServerConfig.AutoRegisterModels used for device deletion.
            IotService iotService = JSON.parseObject(iotServiceString, IotService.class);

            // LinkedHashMap keeps "IO" before "Tag" in the stored group value; each list is built
            // by the utils from the parsed config and the entity id.
            Map<String, List<Map<String, String>>> groupMap = new LinkedHashMap<String, List<Map<String, String>>>() {{
                put("IO", IOLinkUtils.getGroupByIoLink(ioLink, smdcEntityId));
                put("Tag", TagInfoUtils.getGroupByTagInfo(tagInfo, smdcEntityId));
            }};

            // iiot_edgesync is looked up by belong_smdc, not by file, so there is one row per
            // entity, and a newer upload overwrites its file_id and unzip_path instead of adding a
            // row.
            String edgeSyncId = null;
            List<Map<String,Object>> edgsSyncMapList = rs.search(Filter.equal("belong_smdc", smdcEntityId)
                    , Collections.singletonList("*")
                    , 1, 0, "");
            if(CollectionUtils.isNotEmpty(edgsSyncMapList)) {
                // 设备(SMDC)已有对应工程文件(fileId)的相关信息，更新数据
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->更新工程信息，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
                // Both branches write the same four fields, so the row looks the same whether it
                // was created or updated.
                edgeSyncId = MapUtils.getString(edgsSyncMapList.get(0), "id");
                rs.browse(edgeSyncId).update(new HashMap<String, Object>() {{
                    put("group", groupMap);
                    put("unzip_path", unzipPath);
                    put("file_id", fileId);
                    put("belong_smdc", smdcEntityId);
                }});
                // Flushing and committing here persists the row before any detail rows refer to
                // its id, and it stays even if a later step throws.
                rs.getMeta().flush();
                rs.getMeta().commit();
            } else {
                // 设备(SMDC)第一次上传工程文件，创建数据
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->创建工程信息，smdcEntityId: {}, fileId: {}", smdcEntityId, fileId);
                // The created RecordSet supplies the new row id, which becomes the edge_id of
                // every detail row written below.
                RecordSet edgeSyncResult = rs.create(new HashMap<String, Object>(){{
                    put("group", groupMap);
                    put("unzip_path", unzipPath);
                    put("file_id", fileId);
                    put("belong_smdc", smdcEntityId);
                }});
                rs.getMeta().flush();
                rs.getMeta().commit();

                // 更新edgeSyncId
                edgeSyncId = edgeSyncResult.getId();
            }
            // Anonymous map initializers and lambdas below can capture only effectively final
            // locals, and edgeSyncId is assigned in two branches, hence this copy.
            String finalEdgeSyncId = edgeSyncId;

            // 5、构造工程IO点位map: key:设备组名.设备名.点位名，value:device_name, name, class_type, desc
            Map<String, Map<String, Object>> ioTagName2ioTagMap = new HashMap<>();
            // Keys are DeviceGroupName.Name.IoTag name; for example, group "IO", device "D1" and
            // tag "T1" give key "IO.D1.T1" with device_name "IO.D1". Property link tags are
            // matched against these keys, and a duplicate key keeps the last tag.
            for(Device device : ioLink.Devices) {
                for(IoTag ioTag : device.IoTags) {
                    String key = String.join(".", device.DeviceGroupName, device.Name, ioTag.Name);
                    ioTagName2ioTagMap.put(key, new HashMap<String, Object>(){{
                        put("device_name", String.join(".", device.DeviceGroupName, device.Name));
                        put("name", ioTag.Name);
                        // convertClassType maps the IoLink type to the stored class_type used for
                        // every IO detail and property below.
                        put("class_type", CommonUtils.convertClassType(ioTag.ClassType));
                        put("desc", ioTag.Description);
                    }});
                }
            }
            // 6、构造工程TAG点位map: key:tag_name, value:点位信息
            Map<String, Map<String, Object>> enginTagName2enginTagMap = new HashMap<>();
            // parseTagInfo flattens TagInfo into maps that each carry tag_name; indexing by that
            // name lets link tags be matched directly, and a repeated name keeps the last map.
            List<Map<String, Object>> tagInfoMapList = TagInfoUtils.parseTagInfo(tagInfo);
            for(Map<String, Object> tagInfoMap : tagInfoMapList) {
                String enginTagName = MapUtils.getString(tagInfoMap, "tag_name");
                enginTagName2enginTagMap.put(enginTagName, tagInfoMap);
            }
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->创建/更新工程设备、点位信息，smdcEntityId: {}, fileId: {}, edgeSyncId: {}", smdcEntityId, fileId, finalEdgeSyncId);
            // 7、遍历工程设备、工程点位，判断与模具设备、模具点位绑定关系
            // 7.1.1、获取物实体属性
            List<Map<String, Object>> notExistedPropertyMapList = new ArrayList<>();
            List<Map<String, Object>> existedPropertyMapList = new ArrayList<>();
            for(PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
                String entityId = propertyUpdataModel.Id;
                // An update model with a blank Id or Mark is skipped as a whole, so none of its
                // properties are refreshed, created or bound.
                if(StringUtils.isBlank(entityId)) {
                    continue;
                }

                String entityMark = propertyUpdataModel.Mark;
                if(StringUtils.isBlank(entityMark)) {
                    continue;
                }

                for(Property property : propertyUpdataModel.Properties) {
                    String pCustomId = property.Id;
                    // 如果找不到属性id，记录在notExistedPropertyMapList中
                    if(StringUtils.isBlank(pCustomId)) {
                        // Only the entity, mark, link tag and report mode are kept, since there is
                        // no property name, custom id or extended flag to match yet.
                        notExistedPropertyMapList.add(new HashMap<String, Object>(){{
                            put("entity_id", entityId);
                            put("entity_mark", entityMark);
                            put("property_link_tag", property.LinkTag);
                            put("report_mode", property.ReportMode);
                        }});
                        continue;
                    }
                    // Keeps everything later steps need: the link tag chooses IO or TAG, and
                    // is_extended_property decides whether iiot_thing_property is touched.
                    existedPropertyMapList.add(new HashMap<String, Object>(){{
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
            // 7.1.2、物实体属性中IO点位更新(iiot_edgesync_iotag_detail)
            RecordSet ioTagRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_iotag");
            RecordSet ioTagDetailRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_iotag_detail");

            // A link tag starting with "IO" is treated as an IO point and looked up in
            // ioTagName2ioTagMap; every other tag is treated as a TAG point in the branch below.
            List<String> existedIoTagNameList = existedPropertyMapList.stream()
                    .map(m -> MapUtils.getString(m, "property_link_tag"))
                    .filter(e -> e.startsWith("IO"))
                    .collect(Collectors.toList());
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->批量处理已存在IO属性，smdcEntityId: {}, edgeSyncId: {}, existedIoTagNameList: {}", smdcEntityId, finalEdgeSyncId, existedIoTagNameList);
            // Only detail rows under this edge whose iotag_name is a linked tag are refreshed. A
            // row whose name is absent from the new IoLink gets a null map, so MapUtils gives
            // class_type null and desc "".
            List<Map<String,Object>> existedIoTagDetailMapList = ioTagDetailRs.search(Filter.AND(Filter.in("iotag_name", existedIoTagNameList)
                            , Filter.equal("edge_id", finalEdgeSyncId))
                    , Arrays.asList("id", "iotag_name")
                    , 1000000, 0, "");
            List<Map<String,Object>> batchUpdateExistedIoTagDetailMapList = new ArrayList<>();
            for(Map<String,Object> existedIoTagDetailMap : existedIoTagDetailMapList) {
                String ioTagDetailId = MapUtils.getString(existedIoTagDetailMap, "id");
                String ioTagName = MapUtils.getString(existedIoTagDetailMap, "iotag_name");
                batchUpdateExistedIoTagDetailMapList.add(new HashMap<String, Object>(){{
                    put("id", ioTagDetailId);
                    put("class_type", MapUtils.getString(ioTagName2ioTagMap.get(ioTagName), "class_type"));
                    put("desc", MapUtils.getString(ioTagName2ioTagMap.get(ioTagName), "desc", ""));
                }});
            }
            // The empty check skips the batch call and its commit when no stored row matched.
            if(CollectionUtils.isNotEmpty(batchUpdateExistedIoTagDetailMapList)) {
                ioTagDetailRs.batchUpdate(batchUpdateExistedIoTagDetailMapList);
                ioTagDetailRs.getMeta().flush();
                ioTagDetailRs.getMeta().commit();
            }

            // 7.2.2、物实体属性中TAG点位更新(iiot_edgesync_engintag_detail)
            RecordSet enginTagRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_engintag");
            RecordSet enginTagDetailRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync_engintag_detail");

            List<String> existedEnginTagNameList = existedPropertyMapList.stream()
                    .map(m -> MapUtils.getString(m, "property_link_tag"))
                    .filter(e -> !e.startsWith("IO"))
                    .collect(Collectors.toList());
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->批量处理已存在TAG属性，smdcEntityId: {}, fileId: {}, edgeSyncId: {}, existedEnginTagNameList: {}", smdcEntityId, fileId, finalEdgeSyncId, existedEnginTagNameList);
            // Same refresh for TAG points, but on the iiot_edgesync_engintag rows; the text comes
            // from the parsed map's "description" key and the type from "class_type".
            List<Map<String,Object>> existedEnginTagMapList = enginTagRs.search(Filter.AND(Filter.in("tag_name", existedEnginTagNameList)
                            , Filter.equal("edge_id", finalEdgeSyncId))
                    , Arrays.asList("id", "tag_name")
                    , 1000000, 0, "");
            List<Map<String,Object>> batchUpdateExistedEnginTagMapList = new ArrayList<>();
            for(Map<String,Object> existedEnginTagMap : existedEnginTagMapList) {
                String enginTagId = MapUtils.getString(existedEnginTagMap, "id");
                String enginTagName = MapUtils.getString(existedEnginTagMap, "tag_name");
                batchUpdateExistedEnginTagMapList.add(new HashMap<String, Object>(){{
                    put("id", enginTagId);
                    put("class_type", MapUtils.getString(enginTagName2enginTagMap.get(enginTagName), "class_type"));
                    put("desc", MapUtils.getString(enginTagName2enginTagMap.get(enginTagName), "description", ""));
                }});
            }
            if(CollectionUtils.isNotEmpty(batchUpdateExistedEnginTagMapList)) {
                enginTagRs.batchUpdate(batchUpdateExistedEnginTagMapList);
                enginTagRs.getMeta().flush();
                enginTagRs.getMeta().commit();
            }

            /* iiot_thing_property */
            RecordSet propertyRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_property");
            // Only extended properties are written back to iiot_thing_property. The second map is
            // keyed by entityId.customId, so entity "e1" with custom id "p7" maps "e1.p7" to its
            // link tag.
            Map<String, List<Map<String, Object>>> entityId2propertyListMap = new HashMap<>();
            Map<String, String> entityCustomId2PropertyLinkTagMap = new HashMap<>();
            for(Map<String, Object> existedPropertyMap : existedPropertyMapList) {
                boolean isExtendedProperty = MapUtils.getBooleanValue(existedPropertyMap, "is_extended_property");
                if(isExtendedProperty) {
                    String entityId = MapUtils.getString(existedPropertyMap, "entity_id");
                    // Grouping by entity allows a single search per entity instead of one per
                    // property.
                    if(!entityId2propertyListMap.containsKey(entityId)) {
                        entityId2propertyListMap.put(entityId, new ArrayList<>());
                    }
                    List<Map<String, Object>> propertyList = entityId2propertyListMap.get(entityId);
                    propertyList.add(existedPropertyMap);
                    entityId2propertyListMap.put(entityId, propertyList);
                    // 维护entityCustomId2PropertyLinkTagMap
                    String pCustomId = MapUtils.getString(existedPropertyMap, "custom_property_id");
                    String propertyLinkTag = MapUtils.getString(existedPropertyMap, "property_link_tag");
                    entityCustomId2PropertyLinkTagMap.put(String.join(".", entityId, pCustomId), propertyLinkTag);
                }
            }
            List<Map<String, Object>> batchUpdateEntityPropertyMapList = new ArrayList<>();
            for(Map.Entry<String, List<Map<String, Object>>> entry : entityId2propertyListMap.entrySet()) {
                String entityId = entry.getKey();
                List<String> pCustomIdList = entry.getValue().stream().map(m -> MapUtils.getString(m, "custom_property_id")).collect(Collectors.toList());
                // Rows are matched by entity and custom id; a custom id with no stored row simply
                // produces no update.
                List<Map<String,Object>> propertyMapList = propertyRs.search(Filter.AND(Filter.equal("entity_id", entityId)
                                , Filter.in("custom_property_id", pCustomIdList))
                        , Arrays.asList("id", "name", "custom_property_id")
                        , 1000000, 0, "");
                for(Map<String,Object> propertyMap : propertyMapList) {
                    String pId = MapUtils.getString(propertyMap, "id");
                    String pName = MapUtils.getString(propertyMap, "name");
                    String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");
                    String dataType = null;
                    String description = null;
                    // The link tag is recovered through the composite key and routed by its "IO"
                    // prefix: IO points read "desc" from the IoLink map, TAG points read
                    // "description" from the TagInfo map.
                    String propertyLinkTag = entityCustomId2PropertyLinkTagMap.get(String.join(".", entityId, pCustomId));
                    if(propertyLinkTag.startsWith("IO")) {
                        // IO点位
                        dataType = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "class_type");
                        description = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "desc", "");
                    } else {
                        // TAG点位
                        dataType = MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "class_type");
                        description = MapUtils.getString(enginTagName2enginTagMap.get(propertyLinkTag), "description", "");
                    }
                    String finalDataType = dataType;
                    String finalDescription = description;
                    // id, entity_id, name and custom_property_id are passed through from the
                    // stored row; only data_type and description take new values.
                    batchUpdateEntityPropertyMapList.add(new HashMap<String, Object>(){{
                        put("id", pId);
                        put("entity_id", entityId);
                        put("name", pName);
                        put("custom_property_id", pCustomId);
                        put("data_type", finalDataType);
                        put("description", finalDescription);
                    }});
                }
            }
            if(CollectionUtils.isNotEmpty(batchUpdateEntityPropertyMapList)) {
                propertyRs.batchUpdate(batchUpdateEntityPropertyMapList);
                propertyRs.getMeta().flush();
                propertyRs.getMeta().commit();
            }

            // 7.2.2、物实体属性未找到对应属性id，维护绑定关系
            // 维护未创建点位信息
            // device_name -> entity_id
            Map<String, String> ioTagName2deviceNameMap = new HashMap<>();
            Map<String, String> deviceName2EntityIdMap = new HashMap<>();
            Map<String, String> deviceName2IoTagIdMap = new HashMap<>();

            for(Map<String, Object> notExistedPropertyMap : notExistedPropertyMapList) {
                // 区分IO点位、TAG点位
                String propertyLinkTag = MapUtils.getString(notExistedPropertyMap, "property_link_tag");
                if(propertyLinkTag.startsWith("IO")) {
                    // IO点位
                    String deviceName = MapUtils.getString(ioTagName2ioTagMap.get(propertyLinkTag), "device_name");
                    String entityId = MapUtils.getString(notExistedPropertyMap, "entity_id");
                    ioTagName2deviceNameMap.put(propertyLinkTag, deviceName);
                    deviceName2EntityIdMap.put(deviceName, entityId);
                    // A null value is a placeholder that puts the device into the key set searched
                    // below; a stored row or a newly created one replaces it with a real id.
                    deviceName2IoTagIdMap.put(deviceName, null);
                }
            }

            // Key-set views of the maps feed the searches; the later puts only change values for
            // existing keys, so the sets stay the same.
            Set<String> ioTagNameSet = ioTagName2deviceNameMap.keySet();
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->批量处理未存在IO点位，smdcEntityId: {}, edgeSyncId: {}, ioTagNameSet: {}", smdcEntityId, finalEdgeSyncId, ioTagNameSet);
            // 1、处理工程IO设备
            // 1.1、查找iiot_edgesync_iotag
            Set<String> deviceNameSet = deviceName2IoTagIdMap.keySet();
            // Finds iotag rows already stored for these devices under this edge, so devices are
            // updated rather than duplicated.
            List<Map<String,Object>> ioTagMapList = ioTagRs.search(Filter.AND(
                    Filter.in("device_name", deviceNameSet)
                    , Filter.equal("edge_id", finalEdgeSyncId))
                    , Arrays.asList("id", "device_name")
                    , 1000000, 0, "");
            // 1.2、根据查找结果维护deviceName2IoTagIdMap
            for(Map<String,Object> ioTagMap : ioTagMapList) {
                String deviceName = MapUtils.getString(ioTagMap, "device_name");
                String ioTagId = MapUtils.getString(ioTagMap, "id");
                // A found row replaces the null placeholder, which moves that device from the
                // create list to the update list below.
                deviceName2IoTagIdMap.put(deviceName, ioTagId);
            }
            List<Map<String,Object>> batchCreateIoTagMapList = new ArrayList<>();
            List<Map<String,Object>> batchUpdateIoTagMapList = new ArrayList<>();
            for(Map.Entry<String, String> entry : deviceName2IoTagIdMap.entrySet()) {
                String deviceName = entry.getKey();
                String entityId = deviceName2EntityIdMap.get(deviceName);
                String ioTagId = entry.getValue();
                // A device with no stored row gets a new row linking it to the edge and the
                // entity; an existing row only has its thing_entity replaced.
                if(StringUtils.isBlank(ioTagId)) {
                    batchCreateIoTagMapList.add(new HashMap<String, Object>(){{
                        put("device_name", deviceName);
                        put("edge_id", finalEdgeSyncId);
                        put("thing_entity", entityId);
                    }});
                    continue;
                }
                batchUpdateIoTagMapList.add(new HashMap<String, Object>(){{
                    put("id", ioTagId);
                    put("thing_entity", entityId);
                }});
            }
            if(CollectionUtils.isNotEmpty(batchCreateIoTagMapList)) {
                // The new ids are written back by device_name so the detail rows created below can
                // reference their iotag row, which is why devices are handled before points.
                RecordSet ioTagResults = ioTagRs.create(batchCreateIoTagMapList);
                ioTagRs.getMeta().flush();
                ioTagRs.getMeta().commit();
                for(RecordSet ioTagResult : ioTagResults ) {
                    if(ioTagResult.any()) {
                        deviceName2IoTagIdMap.put(ioTagResult.getStr("device_name"), ioTagResult.getId());
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(batchUpdateIoTagMapList)) {
                ioTagRs.batchUpdate(batchUpdateIoTagMapList);
                ioTagRs.getMeta().flush();
                ioTagRs.getMeta().commit();
            }

            // 2、处理工程IO点位，先更新后插入
            Map<String, String> ioTagName2IoTagDetailIdMap = new HashMap<>();
            // Every unbound IO tag starts without a detail id; the search below fills in those
            // that already exist.
            for(Map.Entry<String, String> entry : ioTagName2deviceNameMap.entrySet()) {
                ioTagName2IoTagDetailIdMap.put(entry.getKey(), null);
            }
            // 2.1、查找iiot_edgesync_iotag_detail
            List<Map<String,Object>> ioTagDetailMapList = ioTagDetailRs.search(Filter.AND(
                    Filter.in("iotag_name", ioTagNameSet)
                    , Filter.equal("edge_id", finalEdgeSyncId))
                    , Arrays.asList("id", "iotag_name")
                    , 1000000, 0, "");
            // 2.2、根据查找结果更新iiot_edgesync_iotag_detail
            List<Map<String,Object>> batchUpdateIoTagDetailMapList = new ArrayList<>();
            // Existing detail rows are refreshed and their ids recorded; only tags still without
            // an id are created in the next loop.
            for(Map<String,Object> ioTagDetailMap : ioTagDetailMapList) {
                String ioTagDetailId = MapUtils.getString(ioTagDetailMap, "id");
                String ioTagName = MapUtils.getString(ioTagDetailMap, "iotag_name");
                batchUpdateIoTagDetailMapList.add(new HashMap<String, Object>(){{
                    put("id", ioTagDetailId);
                    put("class_type", MapUtils.getString(ioTagName2ioTagMap.get(ioTagName), "class_type"));
                    put("desc", MapUtils.getString(ioTagName2ioTagMap.get(ioTagName), "desc", ""));
                }});
                // 记录存在iiot_edgesync_iotag_detail的点位
                ioTagName2IoTagDetailIdMap.put(ioTagName, ioTagDetailId);
            }
            if(CollectionUtils.isNotEmpty(batchUpdateIoTagDetailMapList)) {
                ioTagDetailRs.batchUpdate(batchUpdateIoTagDetailMapList);
                ioTagDetailRs.getMeta().flush();
                ioTagDetailRs.getMeta().commit();
            }

            List<Map<String,Object>> batchCreateIoTagDetailMapList = new ArrayList<>();
            for(Map.Entry<String, String> entry : ioTagName2IoTagDetailIdMap.entrySet()) {
                // 如果IoTagDetailId为空
                if(StringUtils.isBlank(entry.getValue())) {
                    // The parent id is reached through tag to device to iotag id; for example,
                    // "IO.D1.T1" gives "IO.D1", then the id found by search or created above.
                    String ioTagName = entry.getKey();
                    String deviceName = MapUtils.getString(ioTagName2deviceNameMap, ioTagName);
                    String ioTagId = MapUtils.getString(deviceName2IoTagIdMap, deviceName);
                    batchCreateIoTagDetailMapList.add(new HashMap<String, Object>(){{
                        put("edge_id", finalEdgeSyncId);
                        put("iotag_id", ioTagId);
                        put("iotag_name", ioTagName);
                        put("desc", MapUtils.getString(ioTagName2ioTagMap.get(ioTagName), "desc", ""));
                        put("class_type", MapUtils.getString(ioTagName2ioTagMap.get(ioTagName), "class_type"));
                    }});
                }
            }
            if(CollectionUtils.isNotEmpty(batchCreateIoTagDetailMapList)) {
                ioTagDetailRs.create(batchCreateIoTagDetailMapList);
                ioTagDetailRs.getMeta().flush();
                ioTagDetailRs.getMeta().commit();
            }

            // 3、处理工程TAG设备
            Map<String, String> enginTagName2EnginTagIdMap = new HashMap<>();
            Map<String, String> enginTagName2EntityIdMap = new HashMap<>();
            // TAG points are handled per tag name rather than per device, each tag keeping the
            // entity of the property that links to it.
            for(Map<String, Object> notExistedPropertyMap : notExistedPropertyMapList) {
                // 区分IO点位、TAG点位
                String propertyLinkTag = MapUtils.getString(notExistedPropertyMap, "property_link_tag");
                if(!propertyLinkTag.startsWith("IO")) {
                    // TAG点位
                    enginTagName2EnginTagIdMap.put(propertyLinkTag, null);
                    enginTagName2EntityIdMap.put(propertyLinkTag, MapUtils.getString(notExistedPropertyMap, "entity_id"));
                }
            }

            // 先查找再更新再插入
            Set<String> enginTagNameSet = enginTagName2EnginTagIdMap.keySet();
            LOGGER.info("工程协同-->更新设备及点位绑定关系-->批量处理未存在TAG点位，smdcEntityId: {}, fileId: {}, edgeSyncId: {}, enginTagNameSet: {}", smdcEntityId, fileId, finalEdgeSyncId, enginTagNameSet);
            // 3.1、查找iiot_edgesync_engintag
            List<Map<String,Object>> enginTagMapList = enginTagRs.search(Filter.AND(Filter.in("tag_name", enginTagNameSet)
                            , Filter.equal("edge_id", finalEdgeSyncId))
                    , Arrays.asList("id", "tag_name")
                    , 1000000, 0, "");
            // 3.2、维护enginTagName2EnginTagIdMap
            for(Map<String,Object> enginTagMap : enginTagMapList) {
                String enginTagId = MapUtils.getString(enginTagMap, "id");
                String enginTagName = MapUtils.getString(enginTagMap, "tag_name");
                enginTagName2EnginTagIdMap.put(enginTagName, enginTagId);
            }
            // New engintag rows take class_type and desc from the parsed tag map; existing rows
            // get both replaced.
            List<Map<String,Object>> batchUpdateEnginTagMapList2 = new ArrayList<>();
            List<Map<String,Object>> batchCreateEnginTagMapList2 = new ArrayList<>();
            for(Map.Entry<String, String> entry : enginTagName2EnginTagIdMap.entrySet()) {
                if(StringUtils.isBlank(entry.getValue())) {
                    String enginTagName = entry.getKey();
                    batchCreateEnginTagMapList2.add(new HashMap<String, Object>(){{
                        put("tag_name", enginTagName);
                        put("edge_id", finalEdgeSyncId);
                        put("class_type", MapUtils.getString(enginTagName2enginTagMap.get(enginTagName), "class_type"));
                        put("desc", MapUtils.getString(enginTagName2enginTagMap.get(enginTagName), "desc"));
                    }});
                    continue;
                }
                String enginTagId = entry.getValue();
                batchUpdateEnginTagMapList2.add(new HashMap<String, Object>(){{
                    put("id", enginTagId);
                    put("class_type", MapUtils.getString(enginTagName2enginTagMap.get(entry.getKey()), "class_type"));
                    put("desc", MapUtils.getString(enginTagName2enginTagMap.get(entry.getKey()), "desc"));
                }});
            }
            if(CollectionUtils.isNotEmpty(batchCreateEnginTagMapList2)) {
                // Ids of the new rows are put back by tag_name, so the detail check below covers
                // both stored and new engintag rows.
                RecordSet enginTagResults = enginTagRs.create(batchCreateEnginTagMapList2);
                enginTagRs.getMeta().flush();
                enginTagRs.getMeta().commit();
                for(RecordSet enginTagResult : enginTagResults) {
                    if(enginTagResult.any()) {
                        enginTagName2EnginTagIdMap.put(enginTagResult.getStr("tag_name"), enginTagResult.getId());
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(batchUpdateEnginTagMapList2)) {
                enginTagRs.batchUpdate(batchUpdateEnginTagMapList2);
                enginTagRs.getMeta().flush();
                enginTagRs.getMeta().commit();
            }

            // 4、处理工程TAG点位，先更新后插入
            Set<String> enginTagIdSet = new HashSet<>(enginTagName2EnginTagIdMap.values());
            // 4.1、查找iiot_edgesync_engintag_detail
            List<Map<String,Object>> enginTagDetailMapList = enginTagDetailRs.search(Filter.AND(
                    Filter.in("engintag_id", enginTagIdSet)
                    , Filter.equal("edge_id", finalEdgeSyncId))
                    , Arrays.asList("id", "engintag_id")
                    , 1000000, 0, "");
            // 4.2、维护已存在的enginTagIdSet
            Set<String> existedEnginTagIdSet = enginTagDetailMapList.stream().map(m -> MapUtils.getString(m, "engintag_id")).collect(Collectors.toSet());
            // A detail row is created only for an engintag id that has none under this edge;
            // existing detail rows are left as they are.
            List<Map<String,Object>> batchCreateEnginTagDetailMapList2 = new ArrayList<>();
            for(Map.Entry<String, String> entry : enginTagName2EnginTagIdMap.entrySet()) {
                String enginTagName = entry.getKey();
                String enginTagId = entry.getValue();
                // 如果当前循环的enginTagId未存在，则插入
                if(!existedEnginTagIdSet.contains(enginTagId)) {
                    batchCreateEnginTagDetailMapList2.add(new HashMap<String, Object>(){{
                        put("engintag_id", enginTagId);
                        put("edge_id", finalEdgeSyncId);
                        put("thing_entity", MapUtils.getString(enginTagName2EntityIdMap, enginTagName));
                    }});
                }
            }
            if(CollectionUtils.isNotEmpty(batchCreateEnginTagDetailMapList2)) {
                enginTagDetailRs.create(batchCreateEnginTagDetailMapList2);
                enginTagDetailRs.getMeta().flush();
                enginTagDetailRs.getMeta().commit();
            }

            // 5、处理新增/删除设备
            // 5.1、获取工程设备
            // IO设备
            Set<String> ioTagDeviceNodeSet = new HashSet<>();
            // TAG设备
            Set<String> enginTagDeviceNameSet = new HashSet<>();
            // DeviceType containing "IO" anywhere marks an IO device; null entries and blank
            // device nodes are ignored, so they cannot save a device from deletion.
            for(AutoRegisterModel autoRegisterModel : iotService.ServerConfig.AutoRegisterModels) {
                if(Objects.nonNull(autoRegisterModel) && StringUtils.isNotBlank(autoRegisterModel.DeviceNode)) {
                    if(autoRegisterModel.DeviceType.contains("IO")) {
                        // IO设备
                        ioTagDeviceNodeSet.add(autoRegisterModel.DeviceNode);
                    } else {
                        // TAG设备
                        enginTagDeviceNameSet.add(autoRegisterModel.DeviceNode);
                    }
                }
            }

            // 5.2、处理工程设备删除
            // 5.2.1、IO设备处理
            // 5.2.1.1、工程IO设备先删除iiot_edgesync_iotag_detail，然后删除iiot_edgesync_iotag
            if(CollectionUtils.isNotEmpty(ioTagDeviceNodeSet)) {
                // IO rows under this edge whose device_name is not an auto-registered node are
                // removed: first their details by iotag_id, then the rows themselves, so no detail
                // row points to a deleted iotag row. With no IO node listed, nothing is deleted.
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->处理IO设备删除，smdcEntityId: {}, edgeSyncId: {}", smdcEntityId, finalEdgeSyncId);
                List<Map<String, Object>> tIoTagMapList = ioTagRs.search(Filter.AND(
                        Filter.notIn("device_name", ioTagDeviceNodeSet)
                        , Filter.equal("edge_id", finalEdgeSyncId))
                        , Collections.singletonList("id")
                        , 1000000, 0, "");
                if(CollectionUtils.isNotEmpty(tIoTagMapList)) {
                    Set<String> tIoTagIdSet = tIoTagMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());
                    ioTagDetailRs.deleteByFilter(Filter.in("iotag_id", tIoTagIdSet));
                    ioTagDetailRs.getMeta().flush();
                    ioTagRs.getMeta().commit();
                    ioTagRs.deleteByFilter(Filter.in("id", tIoTagIdSet));
                    ioTagRs.getMeta().flush();
                    ioTagRs.getMeta().commit();
                }
            }
            // 5.2.2、TAG设备处理
            // 5.2.2.1、工程TAG设备先删除iiot_edgesync_engintag_detail，然后删除iiot_edgesync_engintag
            if(CollectionUtils.isNotEmpty(enginTagDeviceNameSet)) {
                // TAG rows are kept when their tag_name matches Filter.rlike against any
                // configured device node; all other TAG rows of this edge are deleted together
                // with their details.
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->处理TAG设备删除，smdcEntityId: {}, edgeSyncId: {}", smdcEntityId, finalEdgeSyncId);
                Filter filterByEdgeId = Filter.equal("edge_id", finalEdgeSyncId);
                // An empty Filter is grown with one or() per node, so it matches when any one node
                // matches.
                Filter filterByTagName = new Filter();
                for (String enginTagDeviceName : enginTagDeviceNameSet) {
                    filterByTagName.or(Filter.rlike("tag_name", enginTagDeviceName));
                }
                List<Map<String, Object>> keptEnginTagMapList = enginTagRs.search(Filter.AND(filterByEdgeId, filterByTagName)
                        , Collections.singletonList("id")
                        , 1000000, 0, "");
                Set<String> keptEnginTagIdSet = keptEnginTagMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());
                // With no kept rows, the filter falls back to the edge id alone, deleting every
                // TAG row of this edge and avoiding notIn on an empty set. For example, with two
                // rows and one matched, only the unmatched id is selected for deletion.
                Filter filterByRemoved = keptEnginTagIdSet.isEmpty() ? filterByEdgeId : Filter.AND(filterByEdgeId, Filter.notIn("id", keptEnginTagIdSet));
                List<Map<String, Object>> tEnginTagMapList = enginTagRs.search(filterByRemoved
                        , Collections.singletonList("id")
                        , 1000000, 0, "");
                if(CollectionUtils.isNotEmpty(tEnginTagMapList)) {
                    Set<String> tEnginTagIdSet = tEnginTagMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());
                    enginTagDetailRs.deleteByFilter(Filter.in("engintag_id", tEnginTagIdSet));
                    enginTagDetailRs.getMeta().flush();
                    enginTagRs.getMeta().commit();
                    enginTagRs.deleteByFilter(Filter.in("id", tEnginTagIdSet));
                    enginTagRs.getMeta().flush();
                    enginTagRs.getMeta().commit();
                }
            }

            // 6、自动绑定未找到点位
            // 6.1、不存在的工程点位自动维护
            if(CollectionUtils.isNotEmpty(notExistedPropertyMapList)) {
                // Auto-binding and issuing run only when some property lacked an Id; when every
                // property had an Id, the project is not issued.
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->自动绑点，smdcEntityId: {}, edgeSyncId: {}", smdcEntityId, finalEdgeSyncId);
                // Both binders receive the target tenant and admin user, so they act under the
                // same identity as this run.
                CommonUtils.bindIOTagInfo(rs, smdcEntityId, edgeSyncId, tenantId, tenantAdminUserId);
                CommonUtils.bindEnginTagInfo(rs, smdcEntityId, edgeSyncId, tenantId, tenantAdminUserId);

                // 6.2、下发工程
                RecordSet edgeSyncRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync");
                // The row is read back through a fresh record set so the issued record reflects
                // what is stored, including the group written earlier in this run.
                RecordSet eSyncResult = edgeSyncRs.find(Filter.equal("belong_smdc", smdcEntityId), 1, 0, "");
                // This map is built only for the log line below.
                Map<String, Object> edgeSyncResultMap = new HashMap<String, Object>(){{
                    put("id", eSyncResult.getId());
                    put("group", eSyncResult.getStr("group"));
                    put("unzip_path", eSyncResult.getStr("unzip_path"));
                    put("file_id", eSyncResult.getStr("file_id"));
                    put("belong_smdc", eSyncResult.getStr("belong_smdc"));
                }};
                LOGGER.info("工程协同-->更新设备及点位绑定关系-->下发工程，smdcEntityId: {}, edgeSyncId: {}，下发工程信息: {}", smdcEntityId, finalEdgeSyncId, edgeSyncResultMap);
                CommonUtils.enginIssued1(eSyncResult, true);
            }

            LOGGER.info("工程协同-->更新设备及点位绑定关系成功，smdcEntityId: {}, edgeSyncId: {}, fileId: {}", smdcEntityId, finalEdgeSyncId, fileId);
            // SUCCESS is stored for the next poll, which returns it once and deletes it.
            redisRs.call("setString", statusKey, UpdateBindRelStatusCodeEnum.SUCCESS.getCode(), 600);
            return new HashMap<String, Object>(){{
                put("code", UpdateBindRelStatusCodeEnum.SUCCESS.getCode());
            }};
        } catch (Exception e) {
            // On any failure the error is logged, a warning goes through the iiot_log_loki model,
            // FAILURE is stored for pollers, and the exception is rethrown; steps already
            // committed are not rolled back here.
            String message = String.format("工程协同-->更新设备及点位绑定关系失败，fileId: %s, smdcEntityId: %s", fileId, smdcEntityId);
            LOGGER.error(message, e);
            RecordSet logLokiRs = CommonUtils.getRecordSetByModelName(rs, "iiot_log_loki");
            KeyLogUtils.warnReduction(logLokiRs, message);
            redisRs.call("setString", statusKey, UpdateBindRelStatusCodeEnum.FAILURE.getCode(), 600);
            throw e;
        } finally {
            // rs is the caller's record set, so its original tenant and user are restored whether
            // the run succeeded or threw.
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
        }
    }
}
