/*
 * Keeps one engineering-sync record per SMDC entity, built from an uploaded and unzipped project
 * package, together with its IO tag, IO tag detail, engineering tag and engineering tag detail
 * rows, all linked by edge_id. importEnginProcess and parseEdgeProject read the package's .sproj
 * file and the IOLink.scfg, TagInfo.scfg and IOTService.scfg files under Modules. They delete any
 * earlier project of the same SMDC, create the new rows, then call writeBack, which applies the
 * IOTService property bindings through writeBackForIO and writeBackForTag and saves them in
 * batches. autoBindEntityAndDeviceProperty chains parsing, binding and issuing, and the
 * binding-table services read the saved rows back. pullSmdcProject and getPullSmdcStatus request a
 * project from a device and poll for it through the redis_utils model, and fixEdgeConfig pushes
 * saved project data into the config file processor.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.edgeproject.common.MinIOConfig;
import com.lanrilor.iiot.apps.edgeproject.common.RegisterType;
import com.lanrilor.iiot.apps.edgeproject.common.enums.PropertyTypeEnums;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.Device;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoLink;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.AutoRegisterModel;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.IotService;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.PropertyUpdataModel;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo;
import com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils;
import com.lanrilor.iiot.apps.edgeproject.utils.IOLinkUtils;
import com.lanrilor.iiot.apps.edgeproject.utils.TagInfoUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工程协同聚合根模型
 */
@SDK.Model(name = "iiot_edgesync", displayName = "工程协同聚合根模型")
public class EdgeSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EdgeSync.class);

    /**
     * Required, indexed link to the SMDC entity; both import paths look records up and delete old
     * ones by this field, which keeps one project per SMDC.
     */
    static Property belong_smdc = Property.ManyToOne("iiot_thing_entity").displayName("所属SMDC实体").isRequired().isDbIndex(); // SMDC实体

    /**
     * Child IO tag rows point back through their edge_id column; the import creates one per device
     * listed in IOLink.scfg.
     */
    static Property io_tags = Property.OneToMany("iiot_edgesync_iotag","edge_id").displayName("ioTag");

    /**
     * Child engineering tag rows, also keyed by edge_id, built from TagInfo.scfg by get_tagMap.
     */
    static Property engin_tags = Property.OneToMany("iiot_edgesync_engintag","edge_id").displayName("engin_tags");

    /**
     * Holds the IO and Tag group lists, written as a map at import and returned by search as JSON
     * text with a dot appended to each full_name; declared with length 20000.
     */
    static Property group = Property.Object(Object.class).length(20000).displayName("分组信息");

    /**
     * Directory the uploaded package was unzipped to; fixEdgeConfig writes a new path here when
     * the directory is gone and the package is fetched again.
     */
    static Property unzip_path = Property.String().displayName("文件解压路径");

    /**
     * File id used to fetch and unzip the package again through CommonUtils.getUnzipPath.
     */
    static Property file_id = Property.String().displayName("文件id");

    /**
     * Runs the framework search, then, only when all fields or group were requested, reparses each
     * non-blank group value and appends a dot to every non-blank full_name in its IO and Tag
     * lists, e.g. Line1 becomes "Line1."; empty results and rows without group pass through
     * unchanged.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs,
                                            Filter filter, List<String> properties,
                                            Integer limit, Integer offset, String order) {

        // The framework's own search runs first; everything after it only reshapes the returned
        // rows.
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(EdgeSync.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(result)) {  //返回结果为空时直接返回
            return result;
        }
        // 查询分组信息时，给分组全名追加“.”
        if (properties.contains("*") || properties.contains("group")) {
            for (Map<String, Object> map : result) {
                String group = MapUtils.getString(map, "group");
                if (StringUtils.isNotBlank(group)) {
                    // fastjson yields a map whose IO and Tag entries are lists of maps, so the
                    // edits to groupIo and groupTag below change groupObj directly before it is
                    // serialized back.
                    Map<String, Object> groupObj = JSONObject.parseObject(group, Map.class);
                    List<Map<String, Object>> groupIoList = (List<Map<String, Object>>) groupObj.get("IO");
                    if (CollectionUtils.isNotEmpty(groupIoList)) {
                        for (Map<String, Object> groupIo : groupIoList) {
                            String fullName = (String) groupIo.get("full_name");
                            if (StringUtils.isNotBlank(fullName)) {
                                groupIo.put("full_name", fullName + ".");
                            }
                        }
                    }
                    List<Map<String, Object>> groupTagList = (List<Map<String, Object>>) groupObj.get("Tag");
                    if (CollectionUtils.isNotEmpty(groupTagList)) {
                        for (Map<String, Object> groupTag : groupTagList) {
                            String fullName = (String) groupTag.get("full_name");
                            if (StringUtils.isNotBlank(fullName)) {
                                groupTag.put("full_name", fullName + ".");
                            }
                        }
                    }

                    // callers parse the group as JSON text, with or without groups in it
                    map.put("group", JSONObject.toJSONString(groupObj));

                }
            }
        }

        for (Map map : result) {
        }

        return result;
    }

    /**
     * 上传工程
     * @param rs
     * @param fileId
     * @return
     * @throws Exception
     */
    @SDK.MethodService(description = "上传工程")
    public RecordSet importEngin(RecordSet rs, String fileId,String smdc_id) throws Exception {
        // Delegates with fromEdgeConfig false, so an upload through this service always writes a
        // success entry to iiot_edgesync_log.
        return importEnginProcess(rs, fileId, smdc_id,false);
    }

    /**
     * 上传工程处理
     *
     * @param rs           数据集
     * @param fileId       文件id
     * @param fromEdgeConfig 是否来自工程配置，为true时不记录操作日志
     * @return 记录集
     * @throws Exception 异常
     */
    @SDK.MethodService(description = "上传工程处理")
    public RecordSet importEnginProcess(RecordSet rs, String fileId,String smdc_id,Boolean fromEdgeConfig) throws Exception {
        // A null flag from the caller counts as false, so the operation log is written unless true
        // is passed explicitly.
        if (fromEdgeConfig == null) {
            fromEdgeConfig = false;
        }
        MinIOConfig minIOConfig = CommonUtils.getMinIOConfig();
        // Locates or fetches the unzipped package for fileId using the MinIO settings; the package
        // is expected to hold the project folder at its top level.
        String unzipPath = CommonUtils.getUnzipPath(fileId,minIOConfig);
        File folder = new File(unzipPath);
        logger.info("folder.listFiles()数量为" + folder.listFiles().length);
        // Whichever entry listFiles returns first is taken as the project folder; a package with
        // several top-level entries uses only that one.
        File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();

        // Fallback name used in the log remark when no .sproj file is present, e.g. smdc_id-42工程
        // for SMDC id 42.
        String projectName = String.format("smdc_id-%s工程",smdc_id);
        Optional<File> projFileOptional = Arrays.stream(folderFile.listFiles()).filter(u -> u.getName().endsWith("sproj")).findFirst();
        if (projFileOptional.isPresent()) {
            File projFile = projFileOptional.get();
            String projFileString = FileUtils.readFileToString(projFile);
            try{
                // Removes any byte-order mark so Jackson parses the text from its first brace; the
                // Name field then replaces the fallback name, and a parse failure aborts the
                // import before any old project data is deleted.
                projFileString = projFileString.replaceAll("\uFEFF", "");
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(projFileString);
                projectName = jsonNode.get("Name").asText();
            } catch (Exception e) {
                throw new AppException("解析工程文件失败，无法获取文件名：" + e.getMessage());
            }

        }

        // The client IP goes only into the operation log; a call without a request in context logs
        // an empty IP.
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        String ip = "";
        if (httpServletRequest != null) {
            ip = IPUtil.getIpAddr(httpServletRequest);
        }

        // Module configs sit at <unzipPath>/<project folder>/Modules.
        String modulesPath = unzipPath + File.separator + folderFile.getName() + File.separator + "Modules";
        logger.info("modulesPath:" + modulesPath);
        File[] files = new File(modulesPath).listFiles();
        logger.info("files数量为" + files.length);
        // An empty Modules folder stops the import before any old project data is touched.
        if (files.length == 0) {
            throw new AppException("Modules文件夹没有文件");
        }

        // Keeps only the three known config files, keyed by file name; other files in Modules are
        // ignored, and a missing file leaves its key absent so the lookup below gives null.
        Map<String, String> fileContentMap = Arrays.stream(files).filter(File::isFile)
                .filter(file -> file.getName().equals("IOLink.scfg") || file.getName().equals("TagInfo.scfg") || file.getName().equals("IOTService.scfg"))
                .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
        String ioLinkString = fileContentMap.get("IOLink.scfg");
        String tagInfoString = fileContentMap.get("TagInfo.scfg");
        String iotServiceString = fileContentMap.get("IOTService.scfg");
        // Each config is parsed by fastjson into its model class; the IoLink device lists are
        // later reversed in place on these parsed objects.
        IoLink ioLink = JSON.parseObject(ioLinkString, IoLink.class);
        TagInfo tagInfo = JSON.parseObject(tagInfoString, TagInfo.class);
        IotService iotService = JSON.parseObject(iotServiceString, IotService.class);

            // A LinkedHashMap keeps IO before Tag in the stored group JSON; both helpers receive
            // the SMDC id along with the parsed config.
            Map<String, List<Map<String, String>>> groupMap = new LinkedHashMap<String, List<Map<String, String>>>() {{  //通过IOLink.scfg与TagInfo.scfg解析分组信息
            put("IO", IOLinkUtils.getGroupByIoLink(ioLink,smdc_id));
            put("Tag", TagInfoUtils.getGroupByTagInfo(tagInfo,smdc_id));
        }};

        // 获取模型
        RecordSet iiot_edgesync_iotag_rs = rs.getMeta().get("iiot_edgesync_iotag");
        RecordSet iiot_edgesync_iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
        RecordSet iiot_edgesync_engintag_rs = rs.getMeta().get("iiot_edgesync_engintag");
        RecordSet iiot_edgesync_engintag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");

        // 检查相应SMDC实体已有工程，如有则删除相关工程数据
        RecordSet checkExists = rs.find(Filter.equal("belong_smdc", smdc_id), 100, 0, "");
        if (!(Objects.isNull(checkExists)) && checkExists.any()) {
            logger.info("当前工程已存在工程，将删除历史工程数据");
            RecordSet ioTags = iiot_edgesync_iotag_rs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
            if (ioTags.any()) {
                ioTags.delete();
            }
            RecordSet ioTagDetails = iiot_edgesync_iotag_detail_rs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
            if (ioTagDetails.any()) {
                ioTagDetails.delete();
            }
            RecordSet enginTags = iiot_edgesync_engintag_rs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
            if (enginTags.any()) {
                enginTags.delete();
            }
            RecordSet enginTagDetails = iiot_edgesync_engintag_detail_rs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
            if (enginTagDetails.any()) {
                enginTagDetails.delete();
            }
            // The parent records are deleted last, after every child set that refers to them by
            // edge_id.
            checkExists.delete();
        }

        // The group map goes into the Object-typed group field; search later hands it back as JSON
        // text.
        RecordSet edge_create_result = rs.create(new HashMap<String, Object>() {{
            put("belong_smdc", smdc_id);
            put("unzip_path", unzipPath);
            put("group", groupMap);
            put("file_id", fileId);
        }});

        // Reverses the parsed device list in place, so device rows are created from the last
        // device in IOLink.scfg to the first; each device's tag list is reversed the same way
        // below.
        Collections.reverse(ioLink.Devices);
        List<Map<String, Object>> iotagDetailList = new ArrayList<>();
        for (Device device : ioLink.Devices) {
            // Each device row is created at once because its id is needed as iotag_id by the
            // detail rows gathered for that device.
            RecordSet iotag_create_result = iiot_edgesync_iotag_rs.create(new HashMap<String, Object>() {
                {
                    put("edge_id", edge_create_result.getId());
                    put("device_name", device.DefaultDevice);

                }
            });

            Collections.reverse(device.IoTags);
            for (com.lanrilor.iiot.apps.edgeproject.common.iolink.IoTag ioTag : device.IoTags) {
                iotagDetailList.add(new HashMap<String, Object>(){{
                    put("edge_id", edge_create_result.getId());
                    put("iotag_id", iotag_create_result.getId());
                    // Detail names join device and tag with a dot, e.g. device PLC1 and tag Temp
                    // give PLC1.Temp; writeBackForIO matches LinkTag against this exact string.
                    put("iotag_name", String.join(".", device.DefaultDevice, ioTag.Name));
                    put("desc", ioTag.Description);
                    put("class_type", CommonUtils.convertClassType(ioTag.ClassType));
                }});
            }
        }

        // All detail rows of every device are created in one batch after the loop.
        iiot_edgesync_iotag_detail_rs.create(iotagDetailList);

        List<Map<String, Object>> tagMap = new LinkedList<>();
        // get_tagMap fills tagMap in place; the create is skipped when TagInfo yields no tags at
        // all.
        get_tagMap(tagMap, tagInfo, edge_create_result.getId());
        if (tagMap.size() > 0){
            iiot_edgesync_engintag_rs.create(tagMap);
        }

        // Must run after the rows above exist, because writeBack reads them back by belong_smdc
        // and edge_id before attaching the IOTService bindings.
        writeBack(rs, smdc_id, iotService);

        // Copied into final locals so the anonymous map initializer below can capture them.
        String finalIp = ip;
        String finalProjectName = projectName;
        if (!fromEdgeConfig) {
            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
                put("belong_smdc", smdc_id);
                put("operation_time", new Date());
                put("operation", "上传工程");
                put("result", "成功");
                put("ip", finalIp);
                put("remark", String.format("上传工程【%s】", finalProjectName));
            }});
        }

        // Returns the newly created engineering-sync record, not the child rows.
        return edge_create_result;
    }

    /**
     * 回写工程
     * @param rs
     * @param smdcEntityId
     * @param iotService
     */
    private void writeBack(RecordSet rs, String smdcEntityId, IotService iotService) {
        // Applies the PropertyUpdataModel bindings from IOTService.scfg to the rows of the SMDC's
        // current project, returning quietly with no change when the SMDC id is blank, iotService
        // is null or has no PropertyUpdataModel, or no project exists. IO bindings update existing
        // detail rows and their parent tag rows, Tag bindings create new engineering tag detail
        // rows, and every write happens in three batches at the end.
        logger.info("工程协同-->绑定已存在的实体和属性, smdcEntityId: {}, iotService：{}", smdcEntityId, JSON.toJSONString(iotService));
        if (StringUtils.isBlank(smdcEntityId)) {
            logger.info("工程协同-->绑定已存在的实体和属性, 参数【smdcEntityId】是空值");
            return;
        }
        if (Objects.isNull(iotService)) {
            logger.info("工程协同-->绑定已存在的实体和属性, 参数【iotService】是空值");
            return;
        }

        if (CollectionUtils.isEmpty(iotService.PropertyUpdataModel)) {
            logger.info("工程协同-->绑定已存在的实体和属性, 参数【iotService.PropertyUpdataModel】是空值或空集合");
            return;
        }

        // Limit 1 is enough because the caller has just replaced any earlier project of this SMDC.
        List<Map<String, Object>> edgeSyncList = rs.search(Filter.equal("belong_smdc", smdcEntityId), Collections.singletonList("*"), 1,
                0, "");
        if (CollectionUtils.isEmpty(edgeSyncList)) {
            logger.info("工程协同-->绑定已存在的实体和属性, 未查询到SMDC实体【{}】相应工程信息", smdcEntityId);
            return;
        }

        Map<String, Object> edgeSync = edgeSyncList.get(0);

        RecordSet ioTagRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_iotag");
        RecordSet ioTagDetailRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_iotag_detail");

        String edgeSyncId = MapUtils.getString(edgeSync, "id");

        // Only this project's IO tag rows are read; their ids restrict the detail query below.
        List<Map<String, Object>> ioTagList = ioTagRs.search(Filter.equal("edge_id", edgeSyncId), Collections.singletonList("*"), 1000000,
                0, "");
        logger.info("工程协同-->绑定已存在的实体和属性, 查询到工程【{}】的IoTag信息: {}", edgeSyncId, JSON.toJSONString(ioTagList));

        List<String> ioTagIds = ioTagList.stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
        logger.info("工程协同-->绑定已存在的实体和属性, 获取IoTagId集合: {}", JSON.toJSONString(ioTagIds));
        List<Map<String, Object>> ioTagDetailList = ioTagDetailRs.search(Filter.in("iotag_id",
                ioTagIds), Arrays.asList("iotag_name", "thing_property", "report_mode", "iotag_id", "consumer_dead_band", "time_period"), 10000000, 0, "");
        logger.info("工程协同-->绑定已存在的实体和属性, 查询到工程【{}】的IoTagDetail信息: {}", smdcEntityId, JSON.toJSONString(ioTagDetailList));

        List<String> propertyIdsByIoTag = new ArrayList<>();
        String propertyId = null;
        // thing_property may come back as a bare id string or as a map carrying the id under
        // value; both forms are collected, and details with neither are skipped.
        for (Map<String, Object> ioTagDetail : ioTagDetailList) {
            Object property = ioTagDetail.get("thing_property");
            if (property == null){
                continue;
            }

            if (property instanceof String){
                propertyIdsByIoTag.add(property.toString());
                continue;
            }

            if (property instanceof Map){
                Map<String, Object> thingPropertyMap = (Map) property;
                if (thingPropertyMap.get("value") != null){
                    propertyIdsByIoTag.add(thingPropertyMap.get("value").toString());
                }
            }
        }
        // Resolves each bound property's custom_property_id and stores it as thing_property_id on
        // the in-memory detail maps; these maps reach the database only if writeBackForIO later
        // queues them in ioTagDetail_update.
        if (propertyIdsByIoTag.size() > 0){
            RecordSet thingPropertyRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_property");
            // The limit equals the number of ids, enough for one row per id.
            List<Map<String, Object>> propertyList = thingPropertyRs.search(Filter.in("id", propertyIdsByIoTag), Collections.singletonList("*"), propertyIdsByIoTag.size(), 0, "");
            if (CollectionUtils.isNotEmpty(propertyList)) {
                //把查询出来的属性赋值给iiot_edgesync_iotag_detail
                for (Map<String, Object> ioTagDetail : ioTagDetailList) {
                    Object property = ioTagDetail.get("thing_property");
                    if (property == null){
                        continue;
                    }

                    if (property instanceof String){
                        propertyId = property.toString();
                    }else if (property instanceof Map){
                        Map<String, Object> thingPropertyMap = (Map) property;
                        if (thingPropertyMap.get("value") != null){
                            propertyId = thingPropertyMap.get("value").toString();
                        }else {
                            propertyId = null;
                        }
                    } else {
                        propertyId = null;
                    }

                    if (propertyId != null){
                        String finalPropertyId = propertyId;
                        // A linear scan of the fetched properties for each detail; a detail whose
                        // property was not found gets no thing_property_id.
                        Map<String, Object> propertyItem = propertyList.stream().filter(m -> finalPropertyId.equals(m.get("id"))).findFirst().orElse(null);
                        if (propertyItem != null) {
                            ioTagDetail.put("thing_property_id", propertyItem.get("custom_property_id"));
                        }
                    }
                }
            }
        }

        RecordSet enginTagRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_engintag");
        RecordSet enginTagDetailRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_engintag_detail");

        // Fetches the project's engineering tags with tag_name, which writeBackForTag compares
        // with each LinkTag.
        List<Map<String, Object>> enginTagList = enginTagRs.search(Filter.AND(Filter.equal("edge_id", edgeSyncId)),
                Arrays.asList("edge_id", "tag_name"), 10000000, 0, "");

        // Both maps are keyed by row id, so a later binding to the same IO tag or detail replaces
        // an earlier one; the last entity listed wins for an IO tag's thing_entity.
        Map<String, Map<String, Object>> ioTag_update = new HashMap<>();
        Map<String, Map<String, Object>> ioTagDetail_update = new HashMap<>();

        RecordSet thingPropertyRs = CommonUtils.getRecordSetByModelName(rs,"iiot_thing_property");

        List<Map<String, Object>> enginTagDetail_addList = new LinkedList<>();

        // Models without properties or without an entity Id are skipped, as are models whose
        // properties all have blank ids.
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            if (Objects.isNull(propertyUpdataModel.Properties) || propertyUpdataModel.Properties.size() == 0){
                continue;
            }

            String entityId = propertyUpdataModel.Id;

            if (StringUtils.isBlank(entityId)){
                continue;
            }

            // The set drops blanks and duplicates, e.g. property ids a, a and blank give {a}, so
            // each custom property id is queried once.
            Set<String> propertyIds = propertyUpdataModel.Properties.stream()
                    .filter(property1 -> StringUtils.isNotBlank(property1.getId()))
                    .map(property1 -> property1.getId())
                    .collect(Collectors.toSet());

            if (CollectionUtils.isEmpty(propertyIds)){
                continue;
            }

            logger.info("propertyUpdataModel.Id 实体ID：{}", entityId);
            // Looks up only properties of this entity, matching IOTService property ids against
            // custom_property_id; the Tag and IO paths find the record id from these rows.
            List<Map<String, Object>> properties = thingPropertyRs.search(Filter.AND(Filter.equal("entity_id", entityId), Filter.in("custom_property_id", propertyIds)),
                    Collections.singletonList("custom_property_id"), 10000000, 0, "");

            for (com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property : propertyUpdataModel.Properties) {
                // Routing is by LinkTag prefix: names starting with IO take the IO path, names
                // starting with Tag the Tag path, any other property is ignored, and IO is tested
                // first.
                if (property.LinkTag.startsWith("IO")) {
                    writeBackForIO(property, ioTagDetailList,properties,ioTagDetail_update,ioTag_update,entityId);
                } else if (property.LinkTag.startsWith("Tag")) {
                    writeBackForTag(property, enginTagList, properties,edgeSyncId,entityId,enginTagDetail_addList);
                }

            }

        }

        //修改ioTag的thing_entity字段
        if (MapUtils.isNotEmpty(ioTag_update)) {
            // Each value gets its key added as id so batchUpdate can locate the row; the update
            // carries only thing_entity.
            List<Map<String, Object>> iotagUpdateList = new LinkedList<>();
            for (Map.Entry<String, Map<String, Object>> iotag_map : ioTag_update.entrySet()){
                Map<String, Object> iotagUpdateItem = iotag_map.getValue();
                iotagUpdateItem.put("id", iotag_map.getKey());
                iotagUpdateList.add(iotagUpdateItem);
            }
            ioTagRs.batchUpdate(iotagUpdateList);
        }

        //修改ioTagDetail的各字段
        if (MapUtils.isNotEmpty(ioTagDetail_update)) {
            // The queued detail maps already hold their own id, since writeBackForIO keys them by
            // it, and they are passed whole, including thing_property_id and the fields
            // writeBackForIO set.
            List<Map<String, Object>> iotagDetailUpdateList = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> iotag_detail_map : ioTagDetail_update.entrySet()){
                Map<String, Object> iotagDetailItem = iotag_detail_map.getValue();
                iotagDetailItem.put("id", iotag_detail_map.getKey());
                iotagDetailUpdateList.add(iotagDetailItem);
            }

            ioTagDetailRs.batchUpdate(iotagDetailUpdateList);
        }

        if (CollectionUtils.isNotEmpty(enginTagDetail_addList)) {
            // New engineering tag detail rows built by writeBackForTag are created in one batch.
            enginTagDetailRs.create(enginTagDetail_addList);
        }

    }

    /**
     * 回写工程到Tag标签
     * @param property
     * @param engintags
     * @param properties
     * @param edgeId
     * @param entity_id
     * @param enginTagDetail_addList
     */
    private static void writeBackForTag(com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property, List<Map<String, Object>> engintags, List<Map<String, Object>> properties, String edgeId, String entity_id, List<Map<String, Object>> enginTagDetail_addList) {
        // Builds one engineering tag detail row for a Tag-linked property and appends it to
        // enginTagDetail_addList without saving anything. It returns silently when the property or
        // its Id is missing, when no tag has a tag_name equal to LinkTag, or when the entity has
        // no property with that custom_property_id.
        if (property == null) {
            return;
        }
        if (StringUtils.isBlank(property.Id)) {
            logger.info("工程协同：iotService文件》PropertyUpdataModel》Properties》下的属性：{}的Id为空，不绑定",property.LinkTag);
            return;
        }

        // Takes the first tag whose tag_name equals LinkTag exactly, e.g. a LinkTag of Tag.Speed
        // needs a tag row named Tag.Speed.
        Optional<Map<String, Object>> enginTagDetailOptional = engintags.stream().filter(m -> property.LinkTag.equals(m.get("tag_name"))).findFirst();
        if (!enginTagDetailOptional.isPresent()) {
            return;
        }
        Map<String, Object> enginTag = enginTagDetailOptional.get();

        Optional<Map<String, Object>> propertyOptional = properties.stream().filter(u -> property.Id.equals(u.get("custom_property_id"))).findFirst();
        if (!propertyOptional.isPresent()) {
            logger.info("工程协同：!propertyOptional.isPresent()");
            return;
        }
        Map<String,Object> thing_property = propertyOptional.get();

        Map<String,Object> enginTagDetail = new HashMap<>();
        enginTagDetail.put("edge_id", edgeId);
        enginTagDetail.put("engintag_id", enginTag.get("id"));
        enginTagDetail.put("thing_entity", entity_id);
        // Stores the property's record id, not its custom_property_id.
        enginTagDetail.put("thing_property", thing_property.get("id"));

        // The report type sets two flags: All sets both, ValueChanged only IsValueChanged, Timer
        // only IsTimer, and any other type leaves both unset.
        if ("All".equals(property.ReportMode.Type)) {
            enginTagDetail.put("IsValueChanged", true);
            enginTagDetail.put("IsTimer", true);
        }else if ("ValueChanged".equals(property.ReportMode.Type)) {
            enginTagDetail.put("IsValueChanged", true);
            enginTagDetail.put("IsTimer", false);
        }else if ("Timer".equals(property.ReportMode.Type)) {
            enginTagDetail.put("IsValueChanged", false);
            enginTagDetail.put("IsTimer", true);
        }

        if (StringUtils.isNotBlank(property.ReportMode.Cron)){
            enginTagDetail.put("cron", property.ReportMode.Cron);
        }

        // A present ReportCondition marks the row custom; a blank Type falls back to IsTrue, and
        // Script is copied as given.
        if (property.ReportCondition != null){
            enginTagDetail.put("IsCustome", true);
            String type = property.ReportCondition.get("Type");
            if (StringUtils.isBlank(type)){
                type = "IsTrue";
            }
            enginTagDetail.put("condition_type", type);
            enginTagDetail.put("script", property.ReportCondition.get("Script"));
        }

        // Deadband and interval are copied even when null, unlike cron, which is set only when
        // non-blank.
        enginTagDetail.put("consumer_dead_band", property.ReportMode.Deadband);
        enginTagDetail.put("time_period", property.ReportMode.Interval);

        enginTagDetail_addList.add(enginTagDetail);

    }

    /**
     * 绑定已存在的工程到IO标签
     * @param property
     * @param iotag_details
     * @param properties
     * @param ioTagDetail_update
     * @param ioTag_update
     * @param entity_id
     */
    private static void writeBackForIO(com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property, List<Map<String, Object>> iotag_details, List<Map<String, Object>> properties, Map<String, Map<String, Object>> ioTagDetail_update, Map<String, Map<String, Object>> ioTag_update, String entity_id) {
        //找到iiot_edgesync_iotag_detail
        //找到iiot_edgesync_iotag

        logger.info("工程协同：property.LinkTag：" + property.LinkTag);

        // Applies an IO-linked property to the detail row whose iotag_name equals LinkTag, editing
        // that map in place; it is the same object held in writeBack's ioTagDetailList, so the
        // thing_property_id set there travels with it. Returns with no change when the Id is
        // blank, no detail matches, or the entity lacks the property.
        if (StringUtils.isBlank(property.Id)){
            logger.info("工程协同：property.Id为空");
            return;
        }

        Optional<Map<String, Object>> ioTagDetailOptional = iotag_details.stream().filter(m -> property.LinkTag.equals(m.get("iotag_name"))).findFirst();
        if (!ioTagDetailOptional.isPresent()){
            logger.info("工程协同：!ioTagDetailOptional.isPresent()");
            return;
        }

        Optional<Map<String, Object>> propertyOptional = properties.stream().filter(u -> property.Id.equals(u.get("custom_property_id"))).findFirst();
        if (!propertyOptional.isPresent()){
            return;
        }
        Map<String,Object> thing_property = propertyOptional.get();

        Map<String, Object> io_tag_detail = ioTagDetailOptional.get();
        // thing_property becomes the property record id found through custom_property_id.
        io_tag_detail.put("thing_property",thing_property.get("id"));

        // is_report is overwritten only when IOTService supplies a value, so the earlier value
        // otherwise stays.
        if (property.IsReport != null) {
            io_tag_detail.put("is_report", property.IsReport);
        }

        // Same flag rule as writeBackForTag: All sets both, ValueChanged and Timer one each, other
        // types none.
        if ("All".equals(property.ReportMode.Type)) {
            io_tag_detail.put("IsValueChanged", true);
            io_tag_detail.put("IsTimer", true);
        }else if ("ValueChanged".equals(property.ReportMode.Type)) {
            io_tag_detail.put("IsValueChanged", true);
            io_tag_detail.put("IsTimer", false);
        }else if ("Timer".equals(property.ReportMode.Type)) {
            io_tag_detail.put("IsValueChanged", false);
            io_tag_detail.put("IsTimer", true);
        }

        if (StringUtils.isNotBlank(property.ReportMode.Cron)){
            io_tag_detail.put("cron", property.ReportMode.Cron);
        }

        if (property.ReportCondition != null){
            io_tag_detail.put("IsCustome", true);
            String type = property.ReportCondition.get("Type");
            if (StringUtils.isBlank(type)){
                type = "IsTrue";
            }
            io_tag_detail.put("condition_type", type);
            io_tag_detail.put("script", property.ReportCondition.get("Script"));
        }

        io_tag_detail.put("consumer_dead_band", property.ReportMode.Deadband);
        io_tag_detail.put("time_period", property.ReportMode.Interval);

        // Queues the detail under its own id, and the parent IO tag under iotag_id with only
        // thing_entity, which ties the tag to the entity owning the property.
        ioTagDetail_update.put((String) io_tag_detail.get("id"), io_tag_detail);

        String iotag_id = (String) io_tag_detail.get("iotag_id");
        ioTag_update.put(iotag_id, new HashMap<String, Object>() {{
            put("thing_entity", entity_id);
        }});

    }

    /**
     * 从TagInfo获取所有tag做成新数据集
     *
     * @param tagMap  标签映射
     * @param tagInfo 标签信息
     * @param edge_id 工程协同id*/
    private void get_tagMap(List<Map<String,Object>> tagMap,TagInfo tagInfo, String edge_id) {
        // Grouped tags are added first, each subgroup's tags before its parent's own, then the
        // root tags. Names join the TagInfo name, group path and tag with dots, e.g. root Tag,
        // group G1 and tag T give Tag.G1.T, while a root tag S gives Tag.S.
        for (TagInfo.TagGroup tagGroup : tagInfo.TagGroups) {
            String groupName = String.join(".", tagInfo.Name, tagGroup.Name);
            init_tagMap(tagMap, tagGroup, edge_id, groupName);
        }
        for (TagInfo.Tag tag : tagInfo.Tags) {
            tagMap.add(new HashMap<String,Object>(){{
                put("edge_id", edge_id);
                put("tag_name",String.join(".", tagInfo.Name, tag.Name));
                put("desc",tag.Description);
                put("class_type", CommonUtils.convertClassType(tag.ClassType));
            }});
        }
        // 导入的tag同时带上其TagInfo字段(测点名、数据类型、量程等)，工程按这些行重新生成TagInfo
        List<Map<String, Object>> tagInfoMap = new LinkedList<>();
        add_tagInfo(tagInfoMap, tagInfo.Name, tagInfo.Tags, tagInfo.TagGroups, edge_id);
        // Indexes the detailed rows by tag_name, keeping the first when two share a name, then
        // merges Description, MinValue, MaxValue, ClassType, InitValue, Unit and Name into each
        // matching tag row; edge_id and tag_name are overwritten with equal values, and rows with
        // no match keep only their base fields.
        Map<Object, Map<String, Object>> tagInfoByName = tagInfoMap.stream().collect(Collectors.toMap(m -> m.get("tag_name"), m -> m, (a, b) -> a));
        tagMap.forEach(m -> m.putAll(tagInfoByName.getOrDefault(m.get("tag_name"), Collections.emptyMap())));
    }

    /**
     * 工程下发结果(配置服务修复工程Tag时调用)：工程同步记录的下发结果，字段名为键
     *
     * @param edgeSync  工程同步记录
     * @param unzipPath 工程解压路径
     * @param entityMap SMDC设备信息
     */
    public Map<String, Object> getEdgeProjectResult(RecordSet rs, RecordSet edgeSync, String unzipPath, Map<String, Object> entityMap) throws Exception {
        // Passes the record id and file_id with the given unzipPath, which can differ from the
        // stored one right after a refetch; fastjson's toJSON turns the helper's result into the
        // map whose keys fixEdgeConfig reads.
        Map<String, Object> edgeSyncMap = new HashMap<>();
        edgeSyncMap.put("id", edgeSync.getId());
        edgeSyncMap.put("file_id", edgeSync.getStr("file_id"));
        edgeSyncMap.put("unzip_path", unzipPath);
        return (Map<String, Object>) JSON.toJSON(CommonUtils.getEdgeProjectResult(rs, edgeSyncMap, entityMap));
    }

    /**
     * 从TagInfo文本获取所有tag及其TagInfo字段(描述、量程、数据类型、初始值、单位、测点名)
     *
     * @param tagMap        标签映射
     * @param tagInfoString TagInfo文本
     * @param edge_id       工程协同id
     */
    public void get_tagMap1(RecordSet rs, List<Map<String, Object>> tagMap, String tagInfoString, String edge_id) {
        // Appends one row per tag in the text, nested groups included, carrying its TagInfo
        // fields; rows go into the caller's list and nothing is saved.
        TagInfo tagInfo = JSON.parseObject(tagInfoString, TagInfo.class);
        add_tagInfo(tagMap, tagInfo.Name, tagInfo.Tags, tagInfo.TagGroups, edge_id);
    }

    /**
     * Walks the tag tree depth first, listing a level's tags before descending into its groups and
     * appending each group name to the dotted prefix; null tag or group lists count as empty.
     * Example: prefix Tag and group G1 holding tag T with InitValue 5 give tag_name Tag.G1.T and
     * InitValue "5".
     */
    private void add_tagInfo(List<Map<String, Object>> tagMap, String groupName, List<TagInfo.Tag> tags, List<TagInfo.TagGroup> tagGroups, String edge_id) {
        for (TagInfo.Tag tag : tags == null ? Collections.<TagInfo.Tag>emptyList() : tags) {
            Map<String, Object> map = new HashMap<>();
            map.put("edge_id", edge_id);
            map.put("tag_name", String.join(".", groupName, tag.Name));
            map.put("Description", tag.Description);
            map.put("MinValue", tag.MinValue);
            map.put("MaxValue", tag.MaxValue);
            map.put("ClassType", tag.ClassType);
            // InitValue is stored as text, and null stays null instead of becoming the string
            // "null".
            map.put("InitValue", tag.InitValue == null ? null : String.valueOf(tag.InitValue));
            map.put("Unit", tag.Unit);
            map.put("Name", tag.Name);
            tagMap.add(map);
        }
        for (TagInfo.TagGroup tagGroup : tagGroups == null ? Collections.<TagInfo.TagGroup>emptyList() : tagGroups) {
            add_tagInfo(tagMap, String.join(".", groupName, tagGroup.Name), tagGroup.Tags, tagGroup.TagGroups, edge_id);
        }
    }

    /**
     * 初始化标签映射表
     *
     * @param tagMap   标签映射
     * @param tagGroup 标签组
     * @param edge_id  工程协同id
     * @param groupName
     */
    private void init_tagMap(List<Map<String,Object>> tagMap,TagInfo.TagGroup tagGroup,String edge_id,String groupName){
        String finalGroupName = groupName;
        // A null subgroup list counts as empty, and each subgroup path extends groupName by one
        // dotted segment, e.g. Tag.G1 and subgroup G2 give Tag.G1.G2.
        for (TagInfo.TagGroup tagGroup1 : Objects.isNull(tagGroup.TagGroups) ? new ArrayList<TagInfo.TagGroup>() : tagGroup.TagGroups) {
            // the recursive call adds the subgroup's own tags after those of its subgroups
            init_tagMap(tagMap, tagGroup1, edge_id, String.join(".", groupName, tagGroup1.Name));
        }
        for (TagInfo.Tag tag : tagGroup.Tags) {
            tagMap.add(new HashMap<String, Object>() {{
                put("edge_id", edge_id);
                // Uses the desc and class_type keys, with the class type passed through
                // CommonUtils.convertClassType; get_tagMap later adds the raw TagInfo fields under
                // their own keys.
                put("tag_name", String.join(".", finalGroupName, tag.Name));
                put("desc", tag.Description);
                put("class_type", CommonUtils.convertClassType(tag.ClassType));
            }});
        }
    }

    /**
     * 工程下发(调用通用方法)
     *
     * @param rs
     * @return {@link Boolean}
     * @throws Exception 异常
     */
    @SDK.MethodService(description = "工程下发")
    public Boolean enginIssued(RecordSet rs) throws Exception {
        // Issues the project of this record's SMDC through the shared helper with false as its
        // third argument, whereas autoBindEntityAndDeviceProperty passes true.
        return CommonUtils.enginIssued1(rs, ((RecordSet) rs.get("belong_smdc")).getId(), false);
    }

    /**
     * 设备自动绑点
     */
    @SDK.MethodService(description = "设备自动绑点")
    public void autoBindEntityAndDeviceProperty(RecordSet rs, String fileId, String smdcEntityId) throws Exception {
        // 1、解析工程
        try {
            // Parsing comes first, and any failure, including the RuntimeException
            // parseEdgeProject wraps its errors in, stops the chain before binding or issuing.
            logger.info("工程协同-->自动绑点，解析上传工程，fileId: {}, smdcEntityId: {}", fileId, smdcEntityId);
            parseEdgeProject(rs, smdcEntityId, fileId);
        } catch (Exception e) {
            logger.error("工程协同-->自动绑点，解析上传工程失败", e);
            throw new AppException("工程协同-->自动绑点，解析上传工程失败", e);
        }

        // 2、绑定点位 修改IO表中的物实体，修改TAG表中的物实体和属性
        logger.info("工程协同-->自动绑点，捆绑实体及测点，smdcEntityId: {}", smdcEntityId);
        // Binding reads the rows parseEdgeProject just created, finding the project through
        // belong_smdc.
        bindEntityAndDeviceProperty(rs, smdcEntityId);

        // 3、工程下发
        logger.info("工程协同-->自动绑点，下发工程，smdcEntityId: {}", smdcEntityId);

        RecordSet edgeSyncRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync");
        // Reloads the record created by parsing; the map built below is only written to the log.
        RecordSet eSyncResult = edgeSyncRs.find(Filter.equal("belong_smdc", smdcEntityId), 1, 0, "");

        Map<String, Object> edgeSyncResultMap = new HashMap<String, Object>() {{
            put("id", eSyncResult.getId());
            put("group", eSyncResult.getStr("group"));
            put("unzip_path", eSyncResult.getStr("unzip_path"));
            put("file_id", eSyncResult.getStr("file_id"));
            put("belong_smdc", eSyncResult.getStr("belong_smdc"));
        }};

        logger.info("工程协同-->下发工程，查询到工程信息: {}", edgeSyncResultMap);
        // Issues using the reloaded record with true as the third argument.
        CommonUtils.enginIssued1(eSyncResult, smdcEntityId, true);
    }

    /**
     * 解析上传工程
     *
     * @param rs
     * @param smdcEntityId SMDC实体ID
     * @param fileId MinIO附件ID
     */
    private void parseEdgeProject(RecordSet rs, String smdcEntityId, String fileId) {
        // 取得当前用户信息，用于函数执行完成后回置
        String oTenantId = rs.getMeta().getTenantId();
        // The original tenant and user are saved so the finally block can restore them after the
        // work runs as the admin of the SMDC's tenant.
        String oTenantAdminUserId = rs.getMeta().getUserId();

        RecordSet thingEntityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        // The entity's tenant decides whose admin identity creates the project rows; a missing
        // entity fails before the identity is switched.
        List<Map<String, Object>> entityList = thingEntityRs.search(Filter.equal("id", smdcEntityId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException(String.format("工程协同-->自动绑点失败，未找到物实体【%s】", smdcEntityId));
        }
        String tenantId = MapUtils.getString(entityList.get(0), "tenant_id");
        String tenantAdminUserId = CommonUtils.findTenantAdminUserId(rs, tenantId);

        // 将会话用户切换为当前租户管理员
        rs.getMeta().setTenantId(tenantId);
        // The session identity is switched before any project file or record is touched; the
        // finally block restores it on success and failure alike.
        rs.getMeta().setUserId(tenantAdminUserId);

        try {
            MinIOConfig minIOConfig = CommonUtils.getMinIOConfig();
            String unzipPath = CommonUtils.getUnzipPath(fileId, minIOConfig);
            File folder = new File(unzipPath);
            File[] filesUnderFolder = folder.listFiles();
            // A missing or empty unzip directory raises an error that names the file id and path.
            if (Objects.isNull(filesUnderFolder) || filesUnderFolder.length == 0) {
                throw new AppException(String.format("压缩工程文件【%s】解压目录【%s】下未找到文件", fileId, unzipPath));
            }
            logger.info("工程协同-->自动绑点，根目录下文件数量: {}", filesUnderFolder.length);

            String projectName = String.format("smdc_id-%s工程",smdcEntityId);
            // 工程包中包含多个工程时，取第一个
            File folderFile = Arrays.stream(filesUnderFolder).findFirst().get();
            Optional<File> projFileOptional = Arrays.stream(folderFile.listFiles()).filter(u -> u.getName().endsWith("sproj")).findFirst();
            if (projFileOptional.isPresent()) {
                File projFile = projFileOptional.get();
                String projFileString = FileUtils.readFileToString(projFile);
                try{
                    projFileString = projFileString.replaceAll("\uFEFF", "");
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readTree(projFileString);
                    projectName = jsonNode.get("Name").asText();
                } catch (Exception e) {
                    throw new AppException(String.format("解析工程文件【%s】失败，无法获取文件名", projFile.getName()), e);
                }
            }

            HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
            String ip = "";
            if (!Objects.isNull(httpServletRequest)) {
                ip = IPUtil.getIpAddr(httpServletRequest);
            }

            String modulesPath = unzipPath + File.separator + folderFile.getName() + File.separator + "Modules";
            logger.info("工程协同-->自动绑点，modulesPath: {}", modulesPath);
            File[] filesUnderModulesPath = new File(modulesPath).listFiles();
            if (Objects.isNull(filesUnderModulesPath) || filesUnderModulesPath.length == 0) {
                throw new AppException(String.format("压缩工程文件【%s】解压目录【%s】下未找到文件", fileId, modulesPath));
            }
            logger.info("工程协同-->自动绑点，Modules目录下文件数量: {}", filesUnderModulesPath.length);

            Map<String, String> fileContentMap = Arrays.stream(filesUnderModulesPath).filter(File::isFile)
                    .filter(file -> file.getName().equals("IOLink.scfg") || file.getName().equals("TagInfo.scfg") || file.getName().equals("IOTService.scfg"))
                    .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
            String ioLinkString = fileContentMap.get("IOLink.scfg");
            String tagInfoString = fileContentMap.get("TagInfo.scfg");
            String iotServiceString = fileContentMap.get("IOTService.scfg");
            IoLink ioLink = JSON.parseObject(ioLinkString, IoLink.class);
            TagInfo tagInfo = JSON.parseObject(tagInfoString, TagInfo.class);
            IotService iotService = JSON.parseObject(iotServiceString, IotService.class);

            // Builds a device-node to entity-id map: each auto-register model is matched by its
            // LinkMark when set, else by its own Mark, against PropertyUpdataModel marks, the
            // first match winning. Example: DeviceNode D1 with blank LinkMark and Mark M, plus a
            // property model with Mark M and Id E7, gives D1 mapped to E7.
            List<AutoRegisterModel> autoRegisterModels = iotService.ServerConfig.AutoRegisterModels;
            List<PropertyUpdataModel> propertyUpdataModels = iotService.PropertyUpdataModel;
            Map<String, String> deviceName2EntityIdMap = new HashMap<>();

            for (AutoRegisterModel autoRegisterModel : autoRegisterModels) {
                if (StringUtils.isBlank(autoRegisterModel.LinkMark)) {
                    for (PropertyUpdataModel propertyUpdataModel : propertyUpdataModels) {
                        if (autoRegisterModel.Mark.equals(propertyUpdataModel.Mark)) {
                            deviceName2EntityIdMap.put(autoRegisterModel.DeviceNode, propertyUpdataModel.Id);
                            break;
                        }
                    }
                } else {
                    for (PropertyUpdataModel propertyUpdataModel : propertyUpdataModels) {
                        if (autoRegisterModel.LinkMark.equals(propertyUpdataModel.Mark)) {
                            deviceName2EntityIdMap.put(autoRegisterModel.DeviceNode, propertyUpdataModel.Id);
                            break;
                        }
                    }
                }
            }

            logger.info("工程协同-->自动绑点，解析设备名称、实体ID映射: {}", JSON.toJSONString(deviceName2EntityIdMap));

            Map<String, List<Map<String, String>>> groupMap = new LinkedHashMap<String, List<Map<String, String>>>() {{  //通过IOLink.scfg与TagInfo.scfg解析分组信息
                put("IO", IOLinkUtils.getGroupByIoLink(ioLink,smdcEntityId));
                put("Tag", TagInfoUtils.getGroupByTagInfo(tagInfo,smdcEntityId));
            }};

            // 获取模型
            RecordSet edgeSyncIoTagRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_iotag");
            RecordSet edgeSyncIoTagDetailRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_iotag_detail");
            RecordSet edgeSyncEnginTagRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_engintag");
            RecordSet edgeSyncEnginTagDetailRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_engintag_detail");
            RecordSet edgeSyncRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync");

            // 检查相应SMDC实体已有工程，如有则删除相关工程数据
            RecordSet checkExists = edgeSyncRs.find(Filter.equal("belong_smdc", smdcEntityId), 100, 0, "");
            if (!(Objects.isNull(checkExists)) && checkExists.any()) {
                logger.info("当前工程已存在工程，将删除历史工程数据");
                RecordSet ioTags = edgeSyncIoTagRs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
                if (ioTags.any()) {
                    ioTags.delete();
                }
                RecordSet ioTagDetails = edgeSyncIoTagDetailRs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
                if (ioTagDetails.any()) {
                    ioTagDetails.delete();
                }
                RecordSet enginTags = edgeSyncEnginTagRs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
                if (enginTags.any()) {
                    enginTags.delete();
                }
                RecordSet enginTagDetails = edgeSyncEnginTagDetailRs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
                if (enginTagDetails.any()) {
                    enginTagDetails.delete();
                }
                checkExists.delete();
            }

            RecordSet edgeSyncResult = edgeSyncRs.create(new HashMap<String, Object>() {{
                put("belong_smdc", smdcEntityId);
                put("unzip_path", unzipPath);
                put("group", groupMap);
                put("file_id", fileId);
            }});

            // Reversal order and row layout match importEnginProcess; the difference is the
            // thing_entity set on each device row.
            Collections.reverse(ioLink.Devices);
            List<Map<String, Object>> iotagDetailList = new ArrayList<>();
            for (Device device : ioLink.Devices) {
                RecordSet ioTagResult = edgeSyncIoTagRs.create(new HashMap<String, Object>() {{
                    put("edge_id", edgeSyncResult.getId());
                    put("device_name", device.DefaultDevice);
                    // Devices absent from deviceName2EntityIdMap get a null thing_entity.
                    put("thing_entity", MapUtils.getString(deviceName2EntityIdMap, device.DefaultDevice)); // 新增物实体关联关系
                }});

                Collections.reverse(device.IoTags);
                for (com.lanrilor.iiot.apps.edgeproject.common.iolink.IoTag ioTag : device.IoTags) {
                    iotagDetailList.add(new HashMap<String, Object>(){{
                        put("edge_id", edgeSyncResult.getId());
                        put("iotag_id", ioTagResult.getId());
                        put("iotag_name", String.join(".", device.DefaultDevice, ioTag.Name));
                        put("desc", ioTag.Description);
                        put("class_type", CommonUtils.convertClassType(ioTag.ClassType));
                    }});
                }
            }
            edgeSyncIoTagDetailRs.create(iotagDetailList);

            List<Map<String, Object>> tagMap = new LinkedList<>();
            get_tagMap(tagMap, tagInfo, edgeSyncResult.getId());
            if (tagMap.size() > 0){
                edgeSyncEnginTagRs.create(tagMap);
            }

            // 绑定已存在的实体和属性
            writeBack(edgeSyncRs, smdcEntityId, iotService);
            // 查询Tag标签，并将TAG标签关联对应物实体
            List<Map<String, Object>> enginTagList = edgeSyncEnginTagRs.search(Filter.equal("edge_id", edgeSyncResult.getId()), Collections.singletonList("*"), 100000, 0, "");
            // Every engineering tag of the new project is re-linked: all detail rows for the tag
            // are deleted, including any writeBack created a moment earlier, and one row holding
            // only edge, tag and entity is added in their place.
            if (CollectionUtils.isNotEmpty(enginTagList)) {
                List<Map<String, Object>> enginTagDetailList = new ArrayList<>();
                for (Map<String, Object> enginTag : enginTagList) {
                    String enginTagId = MapUtils.getString(enginTag, "id");
                    String enginTagName = MapUtils.getString(enginTag, "tag_name");
                    // The entity comes from the tag path minus its last segment, e.g. Line1.Speed
                    // gives Line1, looked up in the device map; a remaining path of exactly Tag
                    // binds to the SMDC entity itself. Names always contain a dot because
                    // get_tagMap builds them with String.join.
                    String deviceNode = enginTagName.substring(0, enginTagName.lastIndexOf("."));
                    edgeSyncEnginTagDetailRs.deleteByFilter(Filter.equal("engintag_id", enginTagId));
                    String thingEntityId = smdcEntityId;
                    if (!deviceNode.equals("Tag")) {
                        thingEntityId = MapUtils.getString(deviceName2EntityIdMap, deviceNode);
                    }
                    String finalThingEntityId = thingEntityId;
                    enginTagDetailList.add(new HashMap<String, Object>(){{
                        put("edge_id", edgeSyncResult.getId());
                        put("engintag_id", enginTagId);
                        put("thing_entity", finalThingEntityId);
                    }});
                }
                // Created in one batch after every older detail row of these tags has been
                // deleted.
                edgeSyncEnginTagDetailRs.create(enginTagDetailList);
            }

            String finalIp = ip;
            String finalProjectName = projectName;
            RecordSet edgeSyncLogRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_log");
            edgeSyncLogRs.create(new HashMap<String, Object>() {{
                put("belong_smdc", smdcEntityId);
                put("operation_time", new Date());
                put("operation", "自动注册物实体上传工程");
                put("result", "成功");
                put("ip", finalIp);
                put("remark", String.format("自动注册物实体上传工程【%s】", finalProjectName));
            }});
        } catch (Exception e) {
            // Any failure, AppException included, is rethrown wrapped in a RuntimeException; this
            // method does not remove rows it had already written.
            throw new RuntimeException(e);
        }finally {
            // 将当前会话切换回当前用户
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
        }
    }

    /**
     * 设备属性绑定
     *
     * @param rs 数据集
     * @param smdcEntityId smdc机器id
     */
    private void bindEntityAndDeviceProperty(RecordSet rs, String smdcEntityId) {
        // Resolves the SMDC's tenant, that tenant's admin and the project id, failing with
        // AppException if the entity or project is missing, then binds IO tags before engineering
        // tags through the shared helpers.
        RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", smdcEntityId), Collections.singletonList("tenant_id"), 1, 0, "");
        if (entityList.isEmpty()) {
            throw new AppException(String.format("未找到SMDC实体【%s】信息", smdcEntityId));
        }
        String tenantId = MapUtils.getString(entityList.get(0), "tenant_id");
        String tenantAdminUserId = CommonUtils.findTenantAdminUserId(rs, tenantId);

        RecordSet edgeSyncRs = CommonUtils.getRecordSetByModelName(rs, "iiot_edgesync");
        List<Map<String, Object>> edgeSyncList = edgeSyncRs.search(Filter.equal("belong_smdc", smdcEntityId), Collections.singletonList("id"), 1, 0, "");
        if (edgeSyncList.isEmpty()) {
            throw new AppException(String.format("未找到SMDC实体【%s】相应的工程信息", smdcEntityId));
        }
        String edgeSyncId = MapUtils.getString(edgeSyncList.get(0), "id");
        CommonUtils.bindIOTagInfo(rs, smdcEntityId, edgeSyncId, tenantId, tenantAdminUserId);
        CommonUtils.bindEnginTagInfo(rs, smdcEntityId, edgeSyncId, tenantId, tenantAdminUserId);
    }

    /**
     * 属性绑定表格服务
     *
     * @param rs        数据集
     * @param filter    过滤
     * @param entity_id 实体id
     * @param limit     限制
     * @param offset    偏移量
     * @param order     排序
     * @return {@link List}<{@link Map}<{@link String}, {@link Object}>>
     */
    @SDK.MethodService(description = "属性绑定表格服务")
    public List<Map<String, Object>> get_binding_property(RecordSet rs, Filter filter, String entity_id, Integer limit, Integer offset, String order) {
        // Works on exactly one engineering-sync record and needs entity_id; the query below only
        // confirms the record exists.
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择工程协同信息");
        }
        if (rs.size() != 1) {
            throw new AppException("仅可操作单一工程协同记录");
        }
        if (StringUtils.isBlank(entity_id)) {
            throw new AppException("参数【entity_id】不能为空");
        }

        List<Map<String, Object>> edgeSyncMapList = rs.getMeta().get("iiot_edgesync").search(Filter.equal("id", rs.getId()), Collections.singletonList("belong_smdc"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeSyncMapList)) {
            throw new AppException(String.format("找不到工程【%s】信息", rs.getId()));
        }

        // matchFilter edits the caller's filter in place so a String data type also matches JSON
        // properties.
        matchFilter(filter);
        // 1、查询所有属性
        List<Map<String, Object>> properties = rs.getMeta().get("iiot_thing_property").search(
                Filter.AND(filter, Filter.equal("entity_id", entity_id), Filter.equal("property_type", PropertyTypeEnums.ALL_PROPERTY.getV().toString())),
                Arrays.asList("name", "custom_property_id", "data_type"), limit, offset, order);

        // Paging applies to properties only; tag details are fetched just for the ids on this
        // page.
        if (CollectionUtils.isEmpty(properties)) {
            return Collections.emptyList();
        }

        // Record ids of the page's properties restrict both detail queries below.
        List<String> propertyIds = properties.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());

        // 2、查询IO标签
        // 获取当前工程所有实体的IO标签id
        List<Map<String, Object>> iotags = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.AND(Filter.equal("thing_entity", entity_id), Filter.equal("edge_id", rs.getId())), Collections.singletonList("id"), 100000, 0, "");
        // IO tags are the ones of this project bound to entity_id, and their details are then
        // limited to the page's properties.
        List<String> iotagIds = iotags.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
        // 根据标签获取IO标签绑定的详情
        List<Map<String, Object>> iotagDetails = rs.getMeta().get("iiot_edgesync_iotag_detail").search(Filter.AND(Filter.in("iotag_id", iotagIds), Filter.in("thing_property", propertyIds)),
                Arrays.asList("iotag_name", "thing_property", "thing_property_id", "report_mode", "data_type", "is_report",
                        "iotag_id", "consumer_dead_band", "time_period"), 0, 0, "");

        // 3、查询Tag标签
        List<Map<String, Object>> engintags = rs.getMeta().get("iiot_edgesync_engintag").search(Filter.equal("edge_id", rs.getId()), Collections.singletonList("id"), 100000, 0, "");
        // Engineering tags come from the whole project; the entity restriction sits on the detail
        // rows instead.
        List<String> engintagIds = engintags.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
        List<Map<String, Object>> engintagDetails = rs.getMeta().get("iiot_edgesync_engintag_detail").search(Filter.AND(Filter.equal("thing_entity", entity_id), Filter.in("engintag_id", engintagIds), Filter.in("thing_property", propertyIds)),
                Arrays.asList("edge_id", "engintag_id", "thing_entity", "thing_property", "report_mode", "data_type", "is_report","consumer_dead_band", "time_period", "tag_name"), 0, 0, "");

        // 4、格式化属性数据
        for (Map<String, Object> property : properties) {
            String propertyId = (String) property.get("id");
            if (StringUtils.isBlank(propertyId)) {
                continue;
            }

            // Each property gets the first matching IO detail and engineering detail, or an empty
            // map when there is none, so both keys are always present.
            Optional<Map<String, Object>> mapOptional = iotagDetails.stream().filter(m -> propertyId.equals(m.get("thing_property"))).findFirst();
            property.put("iotag_detail", mapOptional.isPresent() ? mapOptional.get() : new HashMap<>());

            Optional<Map<String, Object>> mapOptional1 = engintagDetails.stream().filter(m -> propertyId.equals(MapUtils.getString(m, "thing_property"))).findFirst();
            property.put("engintag_detail", mapOptional1.isPresent() ? mapOptional1.get() : new HashMap<>());
        }

        return properties;
    }


    /**
     * 属性绑定表格总条数
     *
     * @param rs        数据集
     * @param filter    过滤
     * @param entity_id 实体id
     * @return long
     */
    @SDK.MethodService(description = "属性绑定表格总条数")
    public long binding_property_count(RecordSet rs, Filter filter, String entity_id) {
        // Checks mirror get_binding_property plus a required SMDC link; the count uses the same
        // filter rewrite and conditions as the property query, without paging, so the table's
        // total agrees with its pages.
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择工程协同信息");
        }
        if (rs.size() != 1) {
            throw new AppException("仅可操作单一工程协同记录");
        }

        RecordSet smdcEntityId = (RecordSet) rs.get("belong_smdc");
        if (Objects.isNull(smdcEntityId) || !smdcEntityId.any()) {
            throw new AppException("当前工程信息异常，找不到绑定的smdc实体信息");
        }

        matchFilter(filter);

        return rs.getMeta().get("iiot_thing_property").count(Filter.AND(filter, Filter.equal("entity_id", entity_id),
                Filter.equal("property_type", PropertyTypeEnums.ALL_PROPERTY.getV().toString())));
    }

    private void matchFilter(Filter filter) {
        // Scans the filter's items; a condition whose field is data_type and value String becomes
        // an in condition, e.g. data_type = String turns into data_type in [String, JSON]. Other
        // conditions and items that are not FilterOp stay as they are.
        for(Object filterOp : filter){
            if (!(filterOp instanceof Filter.FilterOp)){
                continue;
            }

            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String fieldKey = child.getField().toString();
            Object fieldValue = child.getValue();
            if ("data_type".equals(fieldKey) && "String".equals(fieldValue)) {
                child.setOp("in");
                child.setValue(Arrays.asList("String","JSON"));
            }
        }
    }

    @SDK.MethodService(description = "在线获取SMDC工程")
    public boolean pullSmdcProject(RecordSet rs, String smdc_entity_id) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_entity").call("search_origin",
                Filter.equal("id", smdc_entity_id), Collections.singletonList("*"), 1, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            throw new AppException("没有相关实体信息：" + smdc_entity_id);
        }
        Map<String, Object> smdcEntityMap = entityMapList.get(0);
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        // A request is required here, unlike the import paths, because the caller's IP is part of
        // the published message.
        if (httpServletRequest == null){
            throw new AppException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);

        String sieOnline = (String) smdcEntityMap.get("sie_online");
        String dataFormat = (String) smdcEntityMap.get("data_format");
        // Only sie_online equal to 1 counts as online; otherwise a failure log is written and
        // committed before the exception is thrown, so the entry is kept.
        if (!"1".equals(sieOnline)) {
            String msg = "获取SMDC工程失败：SMDC当前不在线，请确认在线后重新尝试";
            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
                put("belong_smdc", smdc_entity_id);
                put("operation_time", new Date());
                put("operation", "获取SMDC工程");
                put("result", "失败");
                put("remark", msg);
                put("ip", requestIp);
            }});
            rs.getMeta().commit();
            throw new AppException(msg);
        }
        String uploadUrl = "/api/file/upload";
        // The topic is SIIOT/Edge/ followed by the entity's mark.
        String topic = String.format("SIIOT/Edge/%s", smdcEntityMap.get("mark"));
        String sendStr = "";
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        // Binary-format devices get a byte payload: one byte holding the text's length, the UTF-8
        // text id|ip|topic|获取工程, then the binary message from CommonUtils, published on the
        // project_binary queue.
        if ("Binary".equals(dataFormat)) {
            byte[] byteArray = CommonUtils.getBinaryMessage(uploadUrl, (byte)55, "0x37", 10101, 10200);
            String strMsg = smdc_entity_id + "|" + requestIp + "|" + topic + "|获取工程";
            byte[] strMsgBytes = strMsg.getBytes(StandardCharsets.UTF_8);
            ArrayList<Byte> redisPublishBytes = new ArrayList<>();
            redisPublishBytes.add((byte)strMsgBytes.length);
            byte[] tempBytes = ByteBuffer.allocate(strMsgBytes.length).order(ByteOrder.LITTLE_ENDIAN).put(strMsgBytes).array();
            for (byte b : tempBytes) {
                redisPublishBytes.add(b);
            }
            for (byte b : byteArray) {
                redisPublishBytes.add(b);
            }
            redisUtils.call("publish_binary",  "iiot:queue:data:order:project_binary".getBytes(), redisPublishBytes);
        } else {
            // Other formats get a JSON PullProject message whose requestId is the millisecond
            // timestamp, published as id|ip|topic|json|获取工程 on the project queue.
            long ts = System.currentTimeMillis();
            Message msg = new Message();
            msg.ts = ts;
            msg.reporter = "iiot";
            msg.requestId = String.valueOf(ts);
            msg.type = "PullProject";
            Data data = new Data();
            data.dataType = "IOTService/PullProject";
            data.params = new LinkedHashMap<>();
            data.params.put("uploadUrl", "/api/file/upload");
            msg.data = data;
            sendStr = JSON.toJSONString(msg);
            String message = smdc_entity_id + "|" + requestIp + "|" + topic + "|" + sendStr + "|获取工程";
            rs.getMeta().get("redis_utils").call("publish", "iiot:queue:data:order:project", message);
        }

        // Returns true once the request is published; progress is read later through
        // getPullSmdcStatus.
        return true;
    }

    @SDK.MethodService(description = "获取在线获取SMDC工程执行进度状态")
    public String getPullSmdcStatus(RecordSet rs, String smdc_entity_id) {
        if (StringUtils.isBlank(smdc_entity_id)) {
            throw new AppException("smdc_entity_id不能为空");
        }
        // Reads the status stored under the SMDC's key and deletes it when non-blank, so each
        // status is handed out once and later calls get nothing until a new one is stored.
        String key = String.format("iiot:data:sync_pull_project:%s", smdc_entity_id);
        String result = (String) rs.getMeta().get("redis_utils").call("getString", key);
        if (StringUtils.isNotBlank(result)) {
            // 清理
            rs.getMeta().get("redis_utils").call("del", Arrays.asList(key));
        }
        return result;
    }

    @SDK.MethodService(description = "以工程协同的配置数据为准，修复对应的工程配置里面的数据")
    public boolean fixEdgeConfig(RecordSet rs, String smdcId){
        Set<String> smdcIds = new HashSet<>();
        // A blank smdcId means every SMDC with an engineering-sync record; the set removes
        // duplicates before the records are read again with their file fields.
        if (StringUtils.isBlank(smdcId)){
            List<Map<String, Object>> mapList = rs.search(null, Collections.singletonList("belong_smdc"), 1000000, 0, "");

            if (CollectionUtils.isEmpty(mapList)){
                logger.warn("工程协同数据为空");
                return false;
            }

            List<String> belongSmdcs = mapList.stream().map(u -> (String)u.get("belong_smdc")).collect(Collectors.toList());
            smdcIds.addAll(belongSmdcs);
        }else{
            smdcIds.add(smdcId);
        }
        List<Map<String, Object>> edgeMapList = rs.search(Filter.in("belong_smdc", smdcIds), Arrays.asList("belong_smdc", "file_id", "unzip_path"), 1000000, 0, "");

        if (CollectionUtils.isEmpty(edgeMapList)){
            logger.warn("工程协同edgeMapList数据为空");
            return false;
        }

        boolean result = true;
        // Each record is handled on its own: a failure is logged, sets the result to false and the
        // loop moves on, so true means every record synced.
        for (Map<String, Object> edgeMap : edgeMapList) {

            String id = (String) edgeMap.get("id");
            String filePath = (String) edgeMap.get("unzip_path");
            String fileId = (String) edgeMap.get("file_id");
            try{

                File folder = new File(filePath);
                // A null listing means the unzip directory is gone; with a file_id the package is
                // fetched again and the new path saved on the record, and without one this record
                // fails.
                if (Objects.isNull(folder.listFiles())){
                    if (StringUtils.isNotBlank(fileId)) {
                        logger.info("未找到文件，重新下载");
                        MinIOConfig minIOConfig = CommonUtils.getMinIOConfig();
                        String unzipPath = CommonUtils.getUnzipPath(fileId, minIOConfig);
                        //更新iiot_edgesync的unzip_path字段，把CommonUtils.getUnzipPath(fileId)返回的文件路径保存到unzip_path字段。
                        rs.browse(id).update(new HashMap<String, Object>() {{
                            put("unzip_path", unzipPath);
                        }});
                        filePath = unzipPath;
                        folder = new File(unzipPath);
                    }else {
                        throw new AppException("没有找到文件" + filePath);
                    }
                }

                // As in the import paths, the first entry of the unzip directory is taken as the
                // project folder.
                File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();

                String path = filePath + File.separator + folderFile.getName() + File.separator + "Modules";
                logger.info("工程协同-->path地址：{}", path);
                File[] files = new File(path).listFiles();
                if (Objects.isNull(files) || files.length == 0) {
                    throw new AppException(String.format("工程协同->地址{}未找到文件", path));
                }

                // 工程文件先按工程协同的数据重新生成，并取得设备名 -> 物实体ID、物实体的IO点位属性设置、TAG点位 -> 物实体及属性：
                // 工程配置只修复绑定了物实体的设备和点位
                List<Map<String, Object>> smdcEntityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.equal("id", edgeMap.get("belong_smdc")),
                        Arrays.asList("id", "mark", "conn_account", "conn_password"), 1, 0, "");
                // Entity fields from search_origin feed getEdgeProjectResult; an entity that is
                // not found throws here and fails only this record.
                Map<String, Object> edgeProjectResult = getEdgeProjectResult(rs, rs.browse(id), filePath, smdcEntityMapList.get(0));
                Map<String, String> fileContentMap = Arrays.stream(files).filter(File::isFile).filter(file -> file.getName().equals("IOLink.scfg") || file.getName().equals("TagInfo.scfg") || file.getName().equals("IOTService.scfg"))
                        .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));

                Map<String,Object> fileMap = new HashMap<>();
                fileMap.put("iolink",fileContentMap.get("IOLink.scfg"));
                fileMap.put("taginfo",fileContentMap.get("TagInfo.scfg"));
                fileMap.put("iotService",fileContentMap.get("IOTService.scfg"));
                fileMap.put("deviceName2EntityId", edgeProjectResult.get("deviceName2EntityIdMap"));
                fileMap.put("entityId2PropertySetting", edgeProjectResult.get("entityId2PropertySetting"));
                fileMap.put("tagName2EntityAndProperty", edgeProjectResult.get("tagName2EntityAndProperty"));

                // syncByEdgeProject receives the raw file texts under iolink, taginfo and
                // iotService, plus the device, property-setting and tag mappings from the project
                // result.
                rs.getMeta().get("iiot_config_file_processor").call("syncByEdgeProject",fileMap);
            }catch (Exception e){
                logger.error("工程协同数据同步到工程配置失败：SMDC ID:"+edgeMap.get("belong_smdc"));
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * 删除目标entityId下多余的属性
     * @param rs
     * @param eId2pIds
     */
    private void deleteEntityProperty(RecordSet rs, Map<String, List<String>> eId2pIds) {
        // Collects the auto-registered properties of the given entities, keeps those referenced by
        // an IO tag detail's thing_entity and thing_property pair or listed in eId2pIds, and
        // deletes the rest entity by entity. Example: entity E with auto properties P1, P2 and P3,
        // where an IO detail points at P1 and eId2pIds lists P2, loses only P3.
        List<String> entityIds = new ArrayList<>(eId2pIds.keySet());
        RecordSet propertyRs = CommonUtils.getRecordSetByModelName(rs,"iiot_thing_property");
        List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>)propertyRs.call("search_original",
                Filter.AND(Filter.in("entity_id", entityIds), Filter.equal("register_type", RegisterType.AUTO_REGISTER.getV().toString())), Arrays.asList("id", "entity_id"), 0, 0, "");

        // 查询并排除掉编辑出来的属性
        RecordSet edgeSyncIoTagDetailRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_iotag_detail");
        List<Map<String, Object>> edgeSyncIoTagDetailMapList = edgeSyncIoTagDetailRs.search(Filter.in("thing_entity", entityIds), Arrays.asList("thing_entity", "thing_property"), 0, 0, "");
        // Removal goes through the iterator so the list can shrink during the scan.
        Iterator<Map<String, Object>>  iter = propertyMapList.iterator();
        while (iter.hasNext()) {
            Map<String, Object> propertyMap = iter.next();
            String eId1 = MapUtils.getString(propertyMap, "entity_id");
            String pId1 = MapUtils.getString(propertyMap, "id");
            for (Map<String, Object> edgeSyncIoTagDetailMap : edgeSyncIoTagDetailMapList) {
                String eId = MapUtils.getString(edgeSyncIoTagDetailMap, "thing_entity");
                String pId = MapUtils.getString(edgeSyncIoTagDetailMap, "thing_property");
                if (eId.equals(eId1) && pId.equals(pId1)) {
                    iter.remove();
                }
            }
        }

        // 这里要处理的如果该点是手动修改过的就不删除,如果是非手动修改过的,则需要删除
        List<String> boundPropertyIds = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : eId2pIds.entrySet()) {
            boundPropertyIds.addAll(entry.getValue());
        }
        Map<String, List<String>> eId2pIdMap = new HashMap<>();
        for (Map<String, Object> propertyMap : propertyMapList) {
            String pId = MapUtils.getString(propertyMap, "id");
            String eId = MapUtils.getString(propertyMap, "entity_id");
            // boundPropertyIds is a list, so each check scans every bound id.
            if (!boundPropertyIds.contains(pId)) {
                // 按实体分组
                if (!eId2pIdMap.containsKey(eId)) {
                    List<String> pIds = new ArrayList<>();
                    pIds.add(pId);
                    eId2pIdMap.put(eId, pIds);
                } else {
                    List<String> pIds = eId2pIdMap.get(eId);
                    pIds.add(pId);
                    eId2pIdMap.put(eId, pIds);
                }
            }
        }
        logger.info("工程协同-->自动注册物实体，TAG点绑定自动清理多余的物实体属性：" + eId2pIdMap);
        // 按实体分组，批量删除属性
        for (Map.Entry<String, List<String>> entry : eId2pIdMap.entrySet()) {
            // deleteNotCheckRegisterType runs once per entity, on the record set of that entity's
            // property ids.
            propertyRs.browse(entry.getValue()).call("deleteNotCheckRegisterType");
        }
    }

    /**
     * 删除目标entityId下多余的属性
     * @param rs
     * @param boundPropertyIds
     * @param propertyList
     */
    private void deleteEntityPropertyByIds(RecordSet rs, List<String> boundPropertyIds, List<Map<String, Object>> propertyList) {
        // Deletes in one call every listed property that is not in boundPropertyIds, has an entity
        // and is auto-registered; the bound ids go into a set for constant-time lookup. Example:
        // auto-registered P1 and P2 of entity E with P1 bound leaves only P2 to delete, and
        // nothing runs when no property qualifies.
        Set<String> needDeletePropertyIdSet = new HashSet<>();
        Set<String> matchedPropertyIdSet = new HashSet<>(boundPropertyIds);
        for (Map<String, Object> property : propertyList) {
            String pId = MapUtils.getString(property, "id");
            String eId = MapUtils.getString(property, "entity_id");
            String registerType = MapUtils.getString(property, "register_type");
            if (!matchedPropertyIdSet.contains(pId) && StringUtils.isNotBlank(eId) && registerType.equals(RegisterType.AUTO_REGISTER.getV().toString())) {
                needDeletePropertyIdSet.add(pId);
            }
        }
        // 这里要处理的如果该点是手动修改过的就不删除,如果是非手动修改过的,则需要删除
        logger.info("工程协同-->自动注册物实体，IO点绑定自动清理多余的物实体属性：" + needDeletePropertyIdSet);
        if (CollectionUtils.isNotEmpty(needDeletePropertyIdSet)) {
            RecordSet propertyRs = CommonUtils.getRecordSetByModelName(rs,"iiot_thing_property");
            propertyRs.browse(needDeletePropertyIdSet).call("deleteNotCheckRegisterType");
        }
    }

}
