/*
 * Manages a platform record that links one uploaded edge project package to an SMDC entity, and
 * moves tag bindings in both directions between the database and the package. importEngin
 * downloads the archive and unpacks it. It parses the project file and three Modules configs, then
 * replaces any earlier record for the same entity. It stores IO and engineering tag rows and
 * copies the bindings already present in IOTService.scfg through write_back. enginIssued works the
 * other way: it rebuilds that config from the stored rows, repacks and uploads the folder, and
 * publishes a download order on a Redis channel. The unzip_path and file_id fields connect the two
 * flows, and the pull methods send a request and later read back its status key.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.edgeproject.common.ZipUtil;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.Device;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.DeviceGroup;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoLink;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.IotService;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.PropertyUpdataModel;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.ReportMode;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.ObjectProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model "iiot_edgesync". Each record holds one imported project for one SMDC entity, and its IO
 * and engineering tag rows hang off it through their edge_id column.
 */
@SDK.Model(name = "iiot_edgesync", displayName = "工程协同聚合根模型")
public class EdgeSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EdgeSync.class);
    /**
     * Required, indexed link to the thing entity. importEngin treats it as the key of a project,
     * so it deletes any existing record with the same value before it creates a new one.
     */
    static Property belong_smdc = ((ManyToOneProperty) ((ManyToOneProperty) Property.ManyToOne("iiot_thing_entity").displayName("所属SMDC实体")).isRequired()).isDbIndex();
    /**
     * IO tag rows, one per device of IOLink.scfg. Their detail rows sit in
     * iiot_edgesync_iotag_detail.
     */
    static Property io_tags = Property.OneToMany("iiot_edgesync_iotag", "edge_id").displayName("ioTag");
    /**
     * Engineering tag rows, one per flattened tag of TagInfo.scfg. Their binding rows sit in
     * iiot_edgesync_engintag_detail.
     */
    static Property engin_tags = Property.OneToMany("iiot_edgesync_engintag", "edge_id").displayName("engin_tags");

    /**
     * Holds the map built in importEngin, with key "IO" for device groups and key "Tag" for tag
     * groups. The length limit works out to 2 * 10 * 1000 = 20000.
     */
    static Property group = ((ObjectProperty) Property.Object(Object.class).length(2 * 10 * 1000)).displayName("分组信息");
    /**
     * Folder produced by getUnzipPath. enginIssued reads from it and replaces it with a fresh
     * download when the folder no longer lists.
     */
    static Property unzip_path = Property.String().displayName("文件解压路径");
    /**
     * Object key of the uploaded archive in object storage. enginIssued uses it to fetch the
     * archive again when unzip_path is gone.
     */
    static Property file_id = Property.String().displayName("文件id");

    /**
     * Imports a project archive for an entity and returns the newly created record. The steps are:
     * download and unpack, read the project name, parse the Modules configs, delete the old
     * project for the entity, create the record and its tag rows, copy the bindings, and write a
     * success log entry.
     */
    @SDK.MethodService(description = "上传工程")
    public RecordSet importEngin(RecordSet rs, String fileId, String smdc_id) throws Exception {
        // Each call gives a new timestamped folder, so repeated imports never share an extraction
        // directory.
        String unzipPath = getUnzipPath(fileId);
        File folder = new File(unzipPath);
        logger.info("folder.listFiles()数量为" + folder.listFiles().length);
        // Takes the first entry of the extraction folder as the project directory. The archive is
        // therefore expected to hold a single top-level folder, because listFiles gives no order
        // guarantee.
        File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();
        // Needs a file ending in "sproj" inside the project directory; the Optional get throws
        // NoSuchElementException when there is none.
        File projFile = Arrays.stream(folderFile.listFiles()).filter(u -> u.getName().endsWith("sproj")).findFirst().get();
        String projFileString = FileUtils.readFileToString(projFile);
        // The request comes from the context and can be absent, for example on a non-HTTP call.
        // The IP then stays empty, and only the log entry carries it.
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        String ip = "";
        if (httpServletRequest != null) {
            ip = IPUtil.getIpAddr(httpServletRequest);
        }
        ObjectMapper mapper = new ObjectMapper();
        String projectName;
        try {
            // Removes the U+FEFF byte order mark, which would otherwise sit before the opening
            // brace and break the Jackson parse.
            projFileString = projFileString.replaceAll("\uFEFF", "");
            JsonNode jsonNode = mapper.readTree(projFileString);
            // If there is no "Name" field, get returns null and asText throws. The catch below
            // turns that failure, like any parse error, into a UserException.
            projectName = jsonNode.get("Name").asText();
        }  catch (Exception e) {
            throw new UserException("解析工程文件失败，无法获取文件名：" + e.getMessage());
        }
        String modulesPath = unzipPath + File.separator + folderFile.getName() + File.separator + "Modules";
        logger.info("modulesPath:" + modulesPath);
        File[] files = new File(modulesPath).listFiles();
        logger.info("files数量为" + files.length);
        // An empty Modules folder is rejected before any deletion happens, so the old project data
        // survives this failure.
        if (files.length == 0) {
            throw new UserException("Modules文件夹没有文件");
        }
        // Only the three named config files are read, keyed by file name. File names are unique
        // within a folder, so toMap never sees a duplicate key. A config that is absent simply has
        // no entry, and its get below returns null.
        Map<String, String> fileContentMap = Arrays.stream(files).filter(File::isFile)
            .filter(file -> file.getName().equals("IOLink.scfg") || file.getName().equals("TagInfo.scfg") || file.getName().equals("IOTService.scfg"))
            .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));

        String ioLinkString = fileContentMap.get("IOLink.scfg");
        String tagInfoString = fileContentMap.get("TagInfo.scfg");
        String iotServiceString = fileContentMap.get("IOTService.scfg");

        // fastjson maps each config's JSON onto the typed classes whose public fields are read
        // below.
        IoLink ioLink = JSON.parseObject(ioLinkString, IoLink.class);
        TagInfo tagInfo = JSON.parseObject(tagInfoString, TagInfo.class);
        IotService iotService = JSON.parseObject(iotServiceString, IotService.class);
        // A LinkedHashMap keeps "IO" ahead of "Tag" in the stored group field. Both lists are
        // built before any database change.
        Map<String, List<Map<String, String>>> groupMap = new LinkedHashMap<String, List<Map<String, String>>>() {{
            put("IO", getGroupByIoLink(ioLink));
            put("Tag", getGroupByTagInfo(tagInfo));
        }};
        RecordSet iiot_edgesync_iotag_rs = rs.getMeta().get("iiot_edgesync_iotag");
        RecordSet iiot_edgesync_iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
        RecordSet iiot_edgesync_engintag_rs = rs.getMeta().get("iiot_edgesync_engintag");
        // Finds up to 100 existing records of this entity. If there are any, they and all rows
        // hanging off them are deleted.
        RecordSet checkExists = rs.find(Filter.equal("belong_smdc", smdc_id), 100, 0, "");
        if (!Objects.isNull(checkExists) && checkExists.any()) {
            logger.info("当前工程已存在工程，将删除历史工程数据");
            // The delete order is detail rows first, then their parent tag rows, and the project
            // records last, so no detail row is left pointing at a removed tag. Each tag's details
            // are loaded and deleted one tag at a time.
            RecordSet ioTags = iiot_edgesync_iotag_rs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");
            if (ioTags.any()) {
                for (RecordSet ioTag : ioTags) {
                    RecordSet io_tag_details = iiot_edgesync_iotag_detail_rs.find(Filter.equal("iotag_id", ioTag.getId()), 10000000, 0, "");
                    if (io_tag_details.any()) {
                        io_tag_details.delete();
                    }
                }
                ioTags.delete();
            }
            RecordSet enginTags = iiot_edgesync_engintag_rs.find(Filter.in("edge_id", checkExists.getIds()), 1000000, 0, "");

            if (enginTags.any()) {
                for (RecordSet enginTag : enginTags) {
                    // Same child-first deletion for the engineering tag binding rows, looked up
                    // per engineering tag through engintag_id.
                    RecordSet engintag_details = rs.getMeta().get("iiot_edgesync_engintag_detail").find(Filter.equal("engintag_id", enginTag.getId()), 10000000, 0, "");
                    if (engintag_details.any()) {
                        engintag_details.delete();
                    }
                }
                enginTags.delete();
            }
            checkExists.delete();
        }

        // The new record stores the unzip path and file id, so enginIssued can later find or
        // download the package again.
        RecordSet edge_create_result = rs.create(new HashMap<String, Object>() {{
            put("belong_smdc", smdc_id);
            put("unzip_path", unzipPath);
            put("group", groupMap);
            put("file_id", fileId);
        }});

        // Reverses the parsed device list in place, so device rows are created from the last
        // device in the file to the first. The same is done for each device's tags below.
        Collections.reverse(ioLink.Devices);
        for (Device device : ioLink.Devices) {
            // One IO tag row per device, named by its DefaultDevice value.
            RecordSet iotag_create_result = iiot_edgesync_iotag_rs.create(new HashMap<String, Object>() {{
                put("edge_id", edge_create_result.getId());
                put("device_name", device.DefaultDevice);
            }});
            Collections.reverse(device.IoTags);
            for (com.lanrilor.iiot.apps.edgeproject.common.iolink.IoTag ioTag : device.IoTags) {
                iiot_edgesync_iotag_detail_rs.create(new HashMap<String, Object>() {{
                    put("edge_id", edge_create_result.getId());
                    put("iotag_id", iotag_create_result.getId());
                    // The detail name is device and tag joined by a dot, for example "Dev1" and
                    // "Temp" give "Dev1.Temp". write_back matches LinkTag against this exact
                    // string.
                    put("iotag_name", String.join(".", device.DefaultDevice, ioTag.Name));
                    put("desc", ioTag.Description);
                    put("class_type", convertClassType(ioTag.ClassType));
                }});
            }
        }
        // Flattens all tag groups into row maps. A single batch create runs only when at least one
        // tag exists.
        List<Map<String, Object>> tagMap = new LinkedList<>();
        get_tagMap(tagMap, tagInfo, edge_create_result.getId());
        if (tagMap.size() > 0) {
            iiot_edgesync_engintag_rs.create(tagMap);
        }
        // Must run after the rows above exist, because write_back looks up the edge record and its
        // detail rows by searching.
        write_back(rs, smdc_id, iotService);

        // Copied into a variable that is never reassigned, so the anonymous HashMap below can
        // capture it.
        String finalIp = ip;
        rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>(){{
            put("belong_smdc",smdc_id);
            put("operation_time",new Date());
            put("operation","上传工程");
            put("result","成功");
            put("ip", finalIp);
            put("remark", String.format("上传工程【%s】", projectName));
        }});
        return edge_create_result;
    }

    /**
     * Reads the object storage settings from config and fetches the archive named fileId. It saves
     * the archive as rootPath/<millis>.sppkg and extracts it to rootPath/unzip<millis>. For millis
     * 123 on Unix the paths are "/tempFile/apps/uploads/123.sppkg" and
     * "/tempFile/apps/uploads/unzip123".
     */
    private String getUnzipPath(String fileId) throws Exception {
        String minioEndpoint = ConfigUtils.get("minio.endpoint");
        String minioAccessKey = ConfigUtils.get("minio.accessKey");
        String minioSecretKey = ConfigUtils.get("minio.secretKey");
        String minioBucketName = ConfigUtils.get("minio.bucketName");

        OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        InputStream inputStream = minioTemplate.getObject(minioBucketName, fileId);

        // Starts with a separator, so the path is resolved from the filesystem root and not from
        // the working directory.
        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "uploads";
        logger.info("rootPath:" + rootPath);
        File checkFolder = new File(rootPath);
        logger.info("checkFolder绝对路径为：" + checkFolder.getAbsolutePath());
        logger.info("checkFolder.isDirectory()结果为" + checkFolder.isDirectory());
        logger.info("checkFolder exists()结果为" + checkFolder.exists());
        logger.info("checkFolder canRead()结果为" + checkFolder.canRead());

        // Creates the root folder when it is missing. The mkdirs result is only printed, so a
        // failure shows up in the copy that follows.
        if (!checkFolder.isDirectory()) {
            boolean success = checkFolder.mkdirs();
            if (success) {
                System.out.println("目录创建成功");
            } else {
                System.out.println("目录创建失败");
            }
        }
        // The same millisecond value names both the saved archive and its extraction folder, which
        // ties the pair together.
        long currentTimeMillis = System.currentTimeMillis();
        String fileName = currentTimeMillis + ".sppkg";
        File outputFile = new File(rootPath, fileName);
        FileUtils.copyInputStreamToFile(inputStream, outputFile);
        String absolutePath = outputFile.getAbsolutePath();
        String unzipPath = rootPath + File.separator + "unzip" + currentTimeMillis;
        logger.info("ZipUtil.unzipAll absolutePath:" + absolutePath);
        logger.info("ZipUtil.unzipAll unzipPath :" + unzipPath);
        // Extracts with the project's fixed archive password constant. enginIssued repacks with
        // the same constant.
        ZipUtil.unzipAll(absolutePath, unzipPath, EdgeProjectConstant.UNZIP_PASSWARD);
        return unzipPath;
    }


    /**
     * Copies the property bindings declared in IOTService.scfg onto the stored rows. IO bindings
     * update existing IO detail and IO tag rows. Engineering bindings create new engineering
     * detail rows. It returns without changes when the config has no bindings or no project record
     * exists for the entity.
     */
    private void write_back(RecordSet rs, String smdc_id, IotService iotService) {
        logger.info("write_back：iotService：" + JSON.toJSONString(iotService));
        if (Objects.isNull(iotService.PropertyUpdataModel) || iotService.PropertyUpdataModel.size() == 0) {
            logger.info("write_back：iotService 1");
            return;
        }
        // Finds the project record just created in importEngin, which is the only one left for
        // this entity after the deletion there.
        List<Map<String, Object>> edgeList = rs.search(Filter.equal("belong_smdc", smdc_id), Arrays.asList("belong_smdc"), 1, 0, "");
        if (Objects.isNull(edgeList) || edgeList.size() == 0) {
            logger.info("write_back：iotService 2,smdc_id:" + smdc_id);
            return;
        }
        Map<String, Object> edge_info = edgeList.get(0);
        String edgeId = (String) edge_info.get("id");
        RecordSet iotag_rs = rs.getMeta().get("iiot_edgesync_iotag");
        RecordSet iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
        RecordSet engintag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");
        // Loads the project's IO tag rows. Only their ids are used, to fetch all detail rows in
        // one query so matching can happen in memory.
        List<Map<String, Object>> iotags = iotag_rs.search(Filter.equal("edge_id", edgeId), Arrays.asList("thing_entity"), 1000000, 0, "");
        logger.info("iotags count:" + iotags.size());
        logger.info("rs.getId():" + rs.getId());
        List<String> iotag_ids = iotags.stream().map(m -> (String) m.get("id")).collect(Collectors.toList());

        logger.info("iotag_ids count:" + iotag_ids.size());
        logger.info("iotag_ids info:" + JSON.toJSONString(iotag_ids));
        List<Map<String, Object>> iotag_details = rs.getMeta().get("iiot_edgesync_iotag_detail").search(Filter.in("iotag_id", iotag_ids), Arrays.asList("iotag_name", "thing_property", "thing_property_id", "report_mode", "iotag_id", "consumer_dead_band", "time_period"), 10000000, 0, "");
        logger.info("iotag_details count:" + iotag_details.size());
        RecordSet thing_property_rs = rs.getMeta().get("iiot_thing_property");
        // Engineering tags are matched in memory by tag_name, which get_tagMap built as the
        // dot-joined group path plus the tag name.
        List<Map<String, Object>> engintags = rs.getMeta().get("iiot_edgesync_engintag").search(Filter.AND(Filter.equal("edge_id", edgeId)), Arrays.asList("edge_id", "tag_name"), 10000000, 0, "");
        // Keyed by row id, so when several bindings hit the same row the last payload wins and
        // each row is updated only once.
        Map<String, Map<String, Object>> ioTag_update = new HashMap<>();
        Map<String, Map<String, Object>> ioTagDetail_update = new HashMap<>();
        List<Map<String, Object>> enginTagDetail_addList = new LinkedList<>();
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            if (Objects.isNull(propertyUpdataModel.Properties) || propertyUpdataModel.Properties.size() == 0) {
                continue;
            }

            String entity_id = propertyUpdataModel.Id;
            // Properties of the bound entity. A config property matches when its Id equals
            // custom_property_id, and the stored link is the property row's own id.
            List<Map<String, Object>> properties = thing_property_rs.search(Filter.equal("entity_id", entity_id), Arrays.asList("custom_property_id"), 10000000, 0, "");
            for (com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property : propertyUpdataModel.Properties) {
                // The LinkTag prefix picks the target: "IO" goes to IO detail rows and "Tag" goes
                // to engineering tags. LinkTags with any other prefix are ignored.
                if (property.LinkTag.startsWith("IO")) {
                    logger.info("工程协同：property.LinkTag：" + property.LinkTag);
                    // A LinkTag with no matching detail row, or a property Id with no matching
                    // entity property, is skipped without error.
                    Optional<Map<String, Object>> ioTagDetailOptional = iotag_details.stream().filter(m -> property.LinkTag.equals(m.get("iotag_name"))).findFirst();
                    if (!ioTagDetailOptional.isPresent()) {
                        logger.info("工程协同：!ioTagDetailOptional.isPresent()");
                        continue;
                    }
                    Optional<Map<String, Object>> propertyOptional = properties.stream().filter(u -> property.Id.equals(u.get("custom_property_id"))).findFirst();
                    if (!propertyOptional.isPresent()) {
                        continue;
                    }
                    Map<String, Object> thing_property = propertyOptional.get();
                    Map<String, Object> io_tag_detail = ioTagDetailOptional.get();
                    io_tag_detail.put("thing_property", thing_property.get("id"));
                    // "All" sets both flags, "ValueChanged" and "Timer" each set one, and any
                    // other type sets neither. Flags here are only ever set to true.
                    if ("All".equals(property.ReportMode.Type)) {
                        io_tag_detail.put("IsValueChanged", true);
                        io_tag_detail.put("IsTimer", true);
                    }

                    if (property.ReportMode.Type.equals("ValueChanged")) {
                        io_tag_detail.put("IsValueChanged", true);
                    }
                    if (property.ReportMode.Type.equals("Timer")) {
                        io_tag_detail.put("IsTimer", true);
                    }

                    // A report condition marks the row as custom and copies its Type and Script
                    // entries.
                    if (property.ReportCondition != null) {
                        io_tag_detail.put("IsCustome", true);
                        io_tag_detail.put("condition_type", property.ReportCondition.get("Type"));
                        io_tag_detail.put("script", property.ReportCondition.get("Script"));
                    }
                    io_tag_detail.put("consumer_dead_band", property.ReportMode.Deadband);
                    io_tag_detail.put("time_period", property.ReportMode.Interval);
                    // The fetched map, including its id and the other searched fields, becomes the
                    // update payload for that detail row.
                    ioTagDetail_update.put((String) io_tag_detail.get("id"), io_tag_detail);

                    String iotag_id = (String) io_tag_detail.get("iotag_id");
                    // The parent IO tag row is bound to the entity. If bindings from two entities
                    // reach tags of the same device, the entity processed last is kept.
                    ioTag_update.put(iotag_id, new HashMap<String, Object>() {{
                        put("thing_entity", entity_id);
                    }});
                } else if (property.LinkTag.startsWith("Tag")) {
                    Optional<Map<String, Object>> enginTagDetailOptional = engintags.stream().filter(m -> property.LinkTag.equals(m.get("tag_name"))).findFirst();
                    if (!enginTagDetailOptional.isPresent()) {
                        continue;
                    }
                    Map<String, Object> enginTag = enginTagDetailOptional.get();
                    Optional<Map<String, Object>> propertyOptional = properties.stream().filter(u -> property.Id.equals(u.get("custom_property_id"))).findFirst();
                    if (!propertyOptional.isPresent()) {
                        logger.info("工程协同：!propertyOptional.isPresent()");
                        continue;
                    }
                    Map<String, Object> thing_property = propertyOptional.get();
                    // Engineering detail rows do not exist after import, so a new row is built for
                    // each match. It carries the same flag, condition, deadband and interval
                    // mapping as the IO branch.
                    Map<String, Object> enginTagDetail = new HashMap<>();
                    enginTagDetail.put("edge_id", edgeId);
                    enginTagDetail.put("engintag_id", enginTag.get("id"));
                    enginTagDetail.put("thing_entity", entity_id);
                    enginTagDetail.put("thing_property", thing_property.get("id"));
                    if ("All".equals(property.ReportMode.Type)) {
                        enginTagDetail.put("IsValueChanged", true);
                        enginTagDetail.put("IsTimer", true);
                    }

                    if (property.ReportMode.Type.equals("ValueChanged")) {
                        enginTagDetail.put("IsValueChanged", true);
                    }
                    if (property.ReportMode.Type.equals("Timer")) {
                        enginTagDetail.put("IsTimer", true);
                    }

                    if (property.ReportCondition != null) {
                        enginTagDetail.put("IsCustome", true);
                        enginTagDetail.put("condition_type", property.ReportCondition.get("Type"));
                        enginTagDetail.put("script", property.ReportCondition.get("Script"));
                    }
                    enginTagDetail.put("consumer_dead_band", property.ReportMode.Deadband);
                    enginTagDetail.put("time_period", property.ReportMode.Interval);

                    enginTagDetail_addList.add(enginTagDetail);
                }
            }
        }
        if (ioTag_update.size() > 0) {
            for (Map.Entry<String, Map<String, Object>> iotag_map : ioTag_update.entrySet()) {
                // Updates are applied one record at a time, each through browse by id.
                iotag_rs.browse(new String[]{iotag_map.getKey()}).update(iotag_map.getValue());
            }
        }
        if (ioTagDetail_update.size() > 0) {
            for (Map.Entry<String, Map<String, Object>> iotag_detail_map : ioTagDetail_update.entrySet()) {
                iotag_detail_rs.browse(new String[]{iotag_detail_map.getKey()}).update(iotag_detail_map.getValue());
            }
        }
        if (enginTagDetail_addList.size() > 0) {
            // All engineering bindings are created in one batch call.
            engintag_detail_rs.create(enginTagDetail_addList);
        }
    }

    /**
     * Builds one row map per tag. Groups are walked first and root-level tags are added last. With
     * tagInfo.Name "Tag", group "G1" holding tag "T", and root tag "X", the names are "Tag.G1.T"
     * and "Tag.X".
     */
    private void get_tagMap(List<Map<String, Object>> tagMap, TagInfo tagInfo, String edge_id) {
        for (TagInfo.TagGroup tagGroup : tagInfo.TagGroups) {
            String groupName = String.join(".", tagInfo.Name, tagGroup.Name);
            init_tagMap(tagMap, tagGroup, edge_id, groupName);
        }
        for (TagInfo.Tag tag : tagInfo.Tags) {
            tagMap.add(new HashMap<String, Object>() {{
                put("edge_id", edge_id);
                put("tag_name", String.join(".", tagInfo.Name, tag.Name));
                put("desc", tag.Description);
                put("class_type", convertClassType(tag.ClassType));
            }});
        }
    }

    /**
     * For each child group, a leaf child's tags are added right here, while a child with subgroups
     * is handled by recursion, whose last loop adds that child's own tags. The current group's
     * tags come last. Each tag is added exactly once: with groupName "Tag.A", leaf child "B" and
     * tag "t" give "Tag.A.B.t".
     */
    private void init_tagMap(List<Map<String, Object>> tagMap, TagInfo.TagGroup tagGroup, String edge_id, String groupName) {
        String finalGroupName = groupName;
        for (TagInfo.TagGroup tagGroup1 : tagGroup.TagGroups) {
            String groupNameTemp = String.join(".", groupName, tagGroup1.Name);
            if (Objects.isNull(tagGroup1.TagGroups) || tagGroup1.TagGroups.size() == 0) {
                for (TagInfo.Tag tag : tagGroup1.Tags) {
                    tagMap.add(new HashMap<String, Object>() {{
                        put("edge_id", edge_id);
                        put("tag_name", String.join(".", groupNameTemp, tag.Name));
                        put("desc", tag.Description);
                        put("class_type", convertClassType(tag.ClassType));
                    }});
                }
            }
            if (!Objects.isNull(tagGroup1.TagGroups) && tagGroup1.TagGroups.size() > 0) {
                init_tagMap(tagMap, tagGroup1, edge_id, groupNameTemp);
            }
        }
        for (TagInfo.Tag tag : tagGroup.Tags) {
            tagMap.add(new HashMap<String, Object>() {{
                put("edge_id", edge_id);
                put("tag_name", String.join(".", finalGroupName, tag.Name));
                put("desc", tag.Description);
                put("class_type", convertClassType(tag.ClassType));
            }});
        }
    }

    /**
     * Maps a project class type name to a platform data type. It strips every "IOTag" and then
     * every "Tag" substring and looks the rest up. "IOTagInt16" gives "Int16" and then "Integer",
     * and "TagFloat" gives "Double". Blank or unknown names give "".
     */
    private String convertClassType(String type) {
        if (org.apache.commons.lang3.StringUtils.isBlank(type)) {
            return "";
        }
        type = type.replace("IOTag", "").replace("Tag", "");
        Map<String, String> typeMap = new HashMap<String, String>() {{
            put("Bool", "Boolean");
            put("Long", "Long");
            put("ULong", "Long");
            put("Double", "Double");
            put("String", "String");
            put("SByte", "Integer");
            put("Byte", "Integer");
            put("Int16", "Integer");
            put("UInt16", "Integer");
            put("Int32", "Integer");
            put("UInt32", "Integer");
            put("Float", "Double");
            put("DateTime", "DateTime");
            put("Dynamic", "String");
        }};
        return (String) typeMap.getOrDefault(type, "");
    }

    /**
     * Builds a package from the stored bindings and sends it to the online SMDC. It rewrites
     * IOTService.scfg, zips the project folder, uploads it as an attachment, and publishes a
     * "FileIssued" order with the download URL. It returns true once the order is published.
     */
    @SDK.MethodService(description = "工程下发")
    public Boolean enginIssued(RecordSet rs) throws Exception {
        String filePath = rs.getStr("unzip_path");
        RecordSet smdc_entity = (RecordSet) rs.get("belong_smdc");
        String smdc_client_id = smdc_entity.getId();
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        // Unlike importEngin, this method refuses to run without an HTTP request, because the
        // requester IP is part of the published message.
        if (httpServletRequest == null) {
            throw new UserException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);
        // The entity counts as online only when its sie_online equals "1". Otherwise a failure log
        // entry is written and a UserException stops the issue.
        List<Map<String, Object>> entityValues = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", smdc_client_id).and(Filter.equal("sie_online", "1")), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityValues)) {
            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>(){{
                put("belong_smdc",smdc_client_id);
                put("operation_time",new Date());
                put("operation","下发工程");
                put("result","失败");
                put("remark","下发失败：SMDC当前不在线，请确认在线后重新尝试");
                put("ip", requestIp);
            }});
            throw new UserException("下发失败：SMDC当前不在线，请确认在线后重新尝试");
        }
        File folder = new File(filePath);
        // listFiles returns null when the path is not an existing directory. The archive is then
        // fetched again from file_id, and the record's unzip_path is updated to the new folder.
        if (Objects.isNull(folder.listFiles())) {
            String fileId = rs.getStr("file_id");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(fileId)) {
                logger.info("未找到文件，重新下载");
                String unzipPath = getUnzipPath(fileId);
                rs.update(new HashMap<String, Object>() {{
                    put("unzip_path", unzipPath);
                }});
                filePath = unzipPath;
                folder = new File(unzipPath);
            } else {
                throw new UserException("没有找到文件" + filePath);
            }
        }
        // Uses the same first-entry rule as importEngin to find the project directory.
        File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();
        String path = filePath + File.separator + folderFile.getName() + File.separator + "Modules";
        logger.info("工程协同-->path地址：{}", path);
        File[] files = new File(path).listFiles();
        if (Objects.isNull(files) || files.length == 0) {
            throw new UserException(String.format("工程协同->地址%s未找到文件", path));
        }

        /*
         * 1.读取IOTService.scfg配置文件内容
         * 2.对map集合的映射属性添加新的数据
         * 3.将整个map集合保存到配置文件中
         * */
        Map<String, String> fileContentMap = Arrays.stream(files).filter(File::isFile)
                .filter(file -> file.getName().equals("IOTService.scfg"))
                .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
        // Only IOTService.scfg is read. Its ServerConfig and other sections are kept, while the
        // binding list is replaced below.
        String iotServiceString = fileContentMap.get("IOTService.scfg");
        IotService iotService = JSON.parseObject(iotServiceString, IotService.class);
        // Clears the bindings from the file, so the rows below become the only source of bindings.
        iotService.PropertyUpdataModel = new LinkedList<>();

        // IO tags without a bound entity are skipped. Each remaining tag yields one entity entry
        // whose Id is the entity id.
        RecordSet ioTags = rs.getMeta().get("iiot_edgesync_iotag").find(Filter.equal("edge_id", rs.getId()), 1000000, 0, "");
        for (RecordSet ioTag : ioTags) {
            RecordSet thing_entity = (RecordSet) ioTag.get("thing_entity");
            if (!thing_entity.any()) {
                continue;
            }
            RecordSet io_tag_details = rs.getMeta().get("iiot_edgesync_iotag_detail")
                    .find(Filter.equal("iotag_id", ioTag.getId()), 10000000, 0, "");
            List<com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property> properties = new LinkedList<>();
            PropertyUpdataModel model = new PropertyUpdataModel();
            model.Id = thing_entity.getId();
            model.Name = thing_entity.getStr("name");
            for (RecordSet io_tag_detail : io_tag_details) {
                com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property = new com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property();
                // Detail rows without a bound property, or whose property record no longer
                // resolves, are left out.
                if (StringUtils.isBlank(io_tag_detail.getStr("thing_property"))) {
                    continue;
                }
                RecordSet thing_property = (RecordSet) io_tag_detail.get("thing_property");
                if (!thing_property.any()) {
                    continue;
                }
                property.Id = thing_property.getStr("custom_property_id");
                property.Name = thing_property.getStr("name");
                property.LinkTag = io_tag_detail.getStr("iotag_name");

                // When is_report is true, the type comes from the flags: both flags give "All",
                // and one flag gives "ValueChanged" or "Timer". For example IsValueChanged true
                // and IsTimer false give "ValueChanged". When it is false, the type is "Custom"
                // with deadband 0 and interval 1000.
                Boolean is_report = io_tag_detail.getBoolean("is_report");
                property.ReportMode = new ReportMode();
                if (is_report) {

                    boolean isValueChanged = (boolean) io_tag_detail.get("IsValueChanged");
                    boolean isTimer = (boolean) io_tag_detail.get("IsTimer");
                    boolean isCustome = (boolean) io_tag_detail.get("IsCustome");

                    if (isValueChanged && isTimer) {
                        property.ReportMode.Type = "All";
                    } else if (isValueChanged) {
                        property.ReportMode.Type = "ValueChanged";
                    } else if (isTimer) {
                        property.ReportMode.Type = "Timer";
                    }
                    if (isCustome) {
                        property.ReportCondition = new HashMap<>();
                        property.ReportCondition.put("Type", (String) io_tag_detail.get("condition_type"));
                        property.ReportCondition.put("Script", (String) io_tag_detail.get("script"));
                    }
                    property.ReportMode.Deadband = io_tag_detail.getInt("consumer_dead_band");
                    property.ReportMode.Interval = io_tag_detail.getInt("time_period");

                } else {
                    property.ReportMode.Type = "Custom";
                    property.ReportMode.Deadband = 0;
                    property.ReportMode.Interval = 1000;
                }

                // When the entity already has an entry in the list, the property is appended to
                // that entry and not to this tag's own list.
                PropertyUpdataModel existsModel = iotService.PropertyUpdataModel.stream().filter(u -> u.Id.equals(model.Id)).findFirst().orElse(null);
                if (!Objects.isNull(existsModel)) {
                    existsModel.Properties.add(property);
                    continue;
                }
                properties.add(property);
            }
            model.Properties = properties;
            iotService.PropertyUpdataModel.add(model);
        }

        RecordSet enginTags = rs.getMeta().get("iiot_edgesync_engintag").find(Filter.equal("edge_id", rs.getId()), 10000000, 0, "");

        // Engineering bindings are built with the same report mapping. Each one either joins the
        // existing entry for its entity or adds a new entry with one property.
        for (RecordSet enginTag : enginTags) {
            RecordSet engintag_details = rs.getMeta().get("iiot_edgesync_engintag_detail").find(Filter.equal("engintag_id", enginTag.getId()), 10000000, 0, "");
            for (RecordSet engintag_detail : engintag_details) {
                RecordSet thing_entity = (RecordSet) engintag_detail.get("thing_entity");
                if (!thing_entity.any() || org.apache.commons.lang3.StringUtils.isBlank(engintag_detail.getStr("thing_property"))) {
                    continue;
                }
                RecordSet thing_property = (RecordSet) engintag_detail.get("thing_property");
                if (!thing_property.any()) {
                    continue;
                }
                PropertyUpdataModel model = new PropertyUpdataModel();
                model.Id = thing_entity.getId();
                model.Name = thing_entity.getStr("name");
                List<com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property> properties = new LinkedList<>();
                com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property = new com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property();
                property.Id = thing_property.getStr("custom_property_id");
                property.Name = thing_property.getStr("name");
                // The LinkTag is the engineering tag's tag_name, which is the same string
                // write_back matched on import.
                property.LinkTag = enginTag.getStr("tag_name");

                Boolean is_report = engintag_detail.getBoolean("is_report");
                property.ReportMode = new ReportMode();
                if (is_report) {
                    boolean isValueChanged = (boolean) engintag_detail.get("IsValueChanged");
                    boolean isTimer = (boolean) engintag_detail.get("IsTimer");
                    boolean isCustome = (boolean) engintag_detail.get("IsCustome");

                    if (isValueChanged && isTimer) {
                        property.ReportMode.Type = "All";
                    } else if (isValueChanged) {
                        property.ReportMode.Type = "ValueChanged";
                    } else if (isTimer) {
                        property.ReportMode.Type = "Timer";
                    }

                    if (isCustome) {
                        property.ReportCondition = new HashMap<>();
                        property.ReportCondition.put("Type", (String) engintag_detail.get("condition_type"));
                        property.ReportCondition.put("Script", (String) engintag_detail.get("script"));
                    }
                    property.ReportMode.Deadband = engintag_detail.getInt("consumer_dead_band");
                    property.ReportMode.Interval = engintag_detail.getInt("time_period");
                } else {
                    property.ReportMode.Type = "Custom";
                    property.ReportMode.Deadband = 0;
                    property.ReportMode.Interval = 1000;
                }

                PropertyUpdataModel existsModel = iotService.PropertyUpdataModel.stream().filter(u -> u.Id.equals(model.Id)).findFirst().orElse(null);

                if (!Objects.isNull(existsModel)) {
                    existsModel.Properties.add(property);
                    continue;
                }

                properties.add(property);
                model.Properties = properties;
                iotService.PropertyUpdataModel.add(model);
            }
        }
        // Only blank server settings are filled, from the entity's mark, conn_account, id and
        // conn_password. Values already in the file are kept.
        if (org.apache.commons.lang3.StringUtils.isBlank(iotService.ServerConfig.GatewaySN)) {
            iotService.ServerConfig.GatewaySN = smdc_entity.getStr("mark");
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(iotService.ServerConfig.MqttAccount)) {
            iotService.ServerConfig.MqttAccount = smdc_entity.getStr("conn_account");
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(iotService.ServerConfig.MqttID)) {
            iotService.ServerConfig.MqttID = smdc_entity.getId();
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(iotService.ServerConfig.MqttPassword)) {
            iotService.ServerConfig.MqttPassword = smdc_entity.getStr("conn_password");
        }

        // The entity address is fetched through "getIpAddressById" with "api" and parsed as a URL.
        // A malformed address throws MalformedURLException out of this method.
        String fullUrl = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", new Object[]{smdc_entity.getId(), "api"});
        URL url = new URL(fullUrl);

        // Host and port replace the configured server only when it is blank or the port is not
        // positive. URL.getPort returns -1 when the address has no explicit port.
        if (org.apache.commons.lang3.StringUtils.isBlank(iotService.ServerConfig.MqttServer) || iotService.ServerConfig.MqttPort <= 0) {
            iotService.ServerConfig.MqttServer = url.getHost();
            iotService.ServerConfig.MqttPort = url.getPort();
        }
        iotService.ServerConfig.Enable = true;
        File iotServiceFile = Arrays.stream(files).filter(u -> u.getName().equals("IOTService.scfg")).findFirst().get();
        try (FileWriter fw = new FileWriter(iotServiceFile)) {
            // WriteMapNullValue writes null fields as explicit nulls and does not drop them from
            // the rewritten file.
            fw.write(JSON.toJSONString(iotService, SerializerFeature.WriteMapNullValue));
        } catch (IOException e) {
            e.printStackTrace();
        }
        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "uploads";
        String zipPath = rootPath + File.separator + "zip" + System.currentTimeMillis() + ".sppkg";
        // Zips the project directory, with the config just rewritten, into a new archive protected
        // by the same password constant used for extraction.
        ZipUtil.packageZip(folderFile, zipPath, EdgeProjectConstant.UNZIP_PASSWARD);
        String fileId = "";
        try {
            FileInputStream fileInputStream = new FileInputStream(zipPath);
            // Uploads the archive as an attachment and keeps the returned id. If the zip file
            // cannot be opened, the id stays "" and the order is still published.
            Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment").call("putObject", new Object[]{fileInputStream, "org.sppkg", "apps"});
            fileId = (String) upload.get("id");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The MQTT-style topic ends with the entity's mark, for example "SIIOT/Edge/M1" for mark
        // "M1".
        String topic = String.format("SIIOT/Edge/%s", smdc_entity.getStr("mark"));
        long ts = System.currentTimeMillis();
        Message msg = new Message();
        msg.ts = ts;
        msg.reporter = "iiot";
        // The send timestamp doubles as the request id, in text form.
        msg.requestId = String.valueOf(ts);
        msg.type = "FileIssued";

        Data data = new Data();
        data.dataType = "IOTService/DownLoadProject";
        data.params = new LinkedHashMap<>();
        data.params.put("url", String.format("/api/file/download?id=%s", fileId));
        msg.data = data;
        String sendStr = JSON.toJSONString(msg);

        // Five fields joined by "|": entity id, requester IP, topic, JSON message, and an
        // operation label. The same layout is used in pullSmdcProject.
        String message = smdc_client_id + "|" + requestIp + "|" + topic + "|" + sendStr + "|工程下发";
        // The order is only queued on the Redis channel. A result of true means it was published,
        // not that the device installed the package.
        rs.getMeta().get("redis_utils").call("publish", new Object[]{"iiot:queue:data:order:project", message});
        return true;
    }

    /**
     * Turns dotted device group names into flat group records and skips the root "IO". "IO.A.B"
     * gives id "IO.A.B", name "B", parent_id "IO.A" and parent_name "A". "IO.A" gets blank parent
     * fields. Any name other than "IO" must contain a dot, or substring with index -1 throws.
     */
    private List<Map<String, String>> getGroupByIoLink(IoLink ioLink) {
        String topGroup = "IO";
        List<Map<String, String>> result = new LinkedList<>();
        if (Objects.isNull(ioLink.DeviceGroupNames) || ioLink.DeviceGroupNames.size() == 0) {
            return result;
        }
        for (DeviceGroup deviceGroupName : ioLink.DeviceGroupNames) {
            if (deviceGroupName.Name.equals(topGroup)) {
                continue;
            }
            int lastIndex = deviceGroupName.Name.lastIndexOf(".");
            Map<String, String> group = new LinkedHashMap<>();
            String id = deviceGroupName.Name.substring(lastIndex + 1);

            group.put("id", deviceGroupName.Name);
            group.put("name", id);

            String parentId = deviceGroupName.Name.substring(0, lastIndex);
            int parentLastIndex = parentId.lastIndexOf(".");
            String parentName = parentId.substring(parentLastIndex + 1);
            group.put("parent_id", parentId.equals(topGroup) ? "" : parentId);
            group.put("parent_name", parentName.equals(topGroup) ? "" : parentName);
            group.put("full_name", deviceGroupName.Name);
            result.add(group);
        }
        return result;
    }

    /**
     * Builds group records for tag groups rooted at the TagInfo name. Parent fields are blanked
     * only when that parent equals "Tag", so a root named otherwise keeps it as the parent of
     * top-level groups.
     */
    private List<Map<String, String>> getGroupByTagInfo(TagInfo tagInfo) {
        String topGroup = "Tag";
        String currentGroupName = tagInfo.Name;
        List<Map<String, String>> treeMap = new ArrayList<>();
        GetTreeMap(treeMap, tagInfo.TagGroups, currentGroupName, topGroup);
        return treeMap;
    }

    /**
     * 生成树形结构的分组信息
     *
     * @param treeMap          树形数据对象
     * @param tagGroups        组名集合
     * @param currentGroupName 当前组名
     * @param topGroup         顶级组名
     */
    private void GetTreeMap(List<Map<String, String>> treeMap, List<TagInfo.TagGroup> tagGroups, String currentGroupName, String topGroup) {
        // Pre-order walk: each group is added before its subgroups, so parents always come before
        // their children. With root "Tag", group "G" gives parent_id "", and its subgroup "H"
        // gives id "Tag.G.H" with parent "Tag.G" and parent name "G".
        for (TagInfo.TagGroup tagGroup : tagGroups) {
            String fullName = currentGroupName + "." + tagGroup.Name;
            int lastIndex = fullName.lastIndexOf(".");
            String parentId = fullName.substring(0, lastIndex);
            int parentLastIndex = parentId.lastIndexOf(".");
            String parentName = parentId.substring(parentLastIndex + 1);

            Map<String, String> map = new HashMap<>();
            map.put("id", fullName);
            map.put("name", tagGroup.Name);
            map.put("full_name", fullName);
            map.put("parent_id", parentId.equals(topGroup) ? "" : parentId);
            map.put("parent_name", parentName.equals(topGroup) ? "" : parentName);
            treeMap.add(map);
            if (!Objects.isNull(tagGroup.TagGroups) && tagGroup.TagGroups.size() > 0) {
                GetTreeMap(treeMap, tagGroup.TagGroups, fullName, topGroup);
            }
        }
    }

    /**
     * Serves one page of the entity's properties for the binding table. It requires exactly one
     * project record with a resolvable SMDC entity. Each returned property gains "iotag_detail"
     * and "engintag_detail" entries, using the first matching binding row or an empty map.
     */
    @SDK.MethodService(description = "属性绑定表格服务")
    public List<Map<String, Object>> get_binding_property(RecordSet rs, Filter filter, String entity_id, Integer limit, Integer offset, String order) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new UserException("请选择工程协同信息");
        }
        if (rs.size() != 1) {
            throw new UserException("仅可操作单一工程协同记录");
        }
        RecordSet smdc_entity = (RecordSet) rs.get("belong_smdc");
        if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
            throw new UserException("当前工程信息异常，找不到绑定的smdc实体信息");
        }
        // Narrows the caller's filter to the chosen entity in the same way as
        // binding_property_count, so the page and the count agree.
        filter.and(Filter.equal("entity_id", entity_id));
        List<Map<String, Object>> properties = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").search(filter, Arrays.asList("name", "custom_property_id", "data_type"), limit, offset, order);
        // An empty page is returned as-is, with no binding lookup.
        if (Objects.isNull(properties) || properties.size() == 0) {
            return properties;
        }
        List<String> property_ids = properties.stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
        // Only IO tags of this project that are bound to this entity are used. Their details are
        // then limited to the properties on the current page.
        List<Map<String, Object>> iotags = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.AND(Filter.equal("thing_entity", entity_id), Filter.equal("edge_id", rs.getId())), Arrays.asList("entity_id"), 0, 0, "");
        List<String> iotag_ids = iotags.stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
        List<Map<String, Object>> iotag_details = (List<Map<String, Object>>) rs.getMeta().get("iiot_edgesync_iotag_detail").search(Filter.AND(Filter.in("iotag_id", iotag_ids), Filter.in("thing_property", property_ids)), Arrays.asList("iotag_name", "thing_property", "thing_property_id", "report_mode", "data_type", "is_report", "iotag_id","consumer_dead_band", "time_period"), 0, 0, "");

        List<Map<String, Object>> engintags = rs.getMeta().get("iiot_edgesync_engintag").search(Filter.AND(Filter.equal("edge_id", rs.getId())), Arrays.asList("edge_id"), 0, 0, "");
        List<Map<String,Object>> engintag_details = new LinkedList<>();
        // Engineering binding rows are queried only when the project has engineering tags,
        // otherwise the list stays empty.
        if(!Objects.isNull(engintags) && engintags.size() > 0){
            List<String> engintag_ids = engintags.stream().map(m -> (String)m.get("id")).collect(Collectors.toList());
          engintag_details  = (List<Map<String,Object>>)rs.getMeta().get("iiot_edgesync_engintag_detail").search(Filter.AND(Filter.equal("thing_entity", entity_id),Filter.in("engintag_id",engintag_ids),Filter.in("thing_property", property_ids)),Arrays.asList("edge_id","engintag_id","thing_entity","thing_property","report_mode","data_type","is_report","consumer_dead_band","time_period","tag_name"),0,0,"");
        }

        for (Map<String, Object> property : properties) {
            String property_id = (String) property.get("id");
            if (org.apache.commons.lang3.StringUtils.isBlank(property_id)) {
                continue;
            }
            // Every property always gets both keys, so the client can read them without null
            // checks.
            Optional<Map<String, Object>> mapOptional = iotag_details.stream().filter(m -> property_id.equals(m.get("thing_property"))).findFirst();
            property.put("iotag_detail", mapOptional.isPresent() ? mapOptional.get() : new HashMap<>());
            Optional<Map<String,Object>> mapOptional1 = engintag_details.stream().filter(m -> property_id.equals(m.get("thing_property"))).findFirst();
            property.put("engintag_detail",mapOptional1.isPresent() ? mapOptional1.get() : new HashMap<>());
        }
        return properties;
    }

    /**
     * Applies the same single-record and SMDC checks as get_binding_property and counts the
     * entity's properties under the same narrowed filter.
     */
    @SDK.MethodService(description = "属性绑定表格总条数")
    public long binding_property_count(RecordSet rs, Filter filter, String entity_id) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new UserException("请选择工程协同信息");
        }
        if (rs.size() != 1) {
            throw new UserException("仅可操作单一工程协同记录");
        }
        RecordSet smdc_entity = (RecordSet) rs.get("belong_smdc");
        if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
            throw new UserException("当前工程信息异常，找不到绑定的smdc实体信息");
        }
        filter.and(Filter.equal("entity_id", entity_id));
        return rs.getMeta().get("iiot_thing_property").count(filter);
    }

    @SDK.MethodService(description = "在线获取SMDC工程")
    public boolean pullSmdcProject(RecordSet rs, String smdc_entity_id) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        // The raw entity search requests every field ("*") for one id. No result raises a
        // MetaException.
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call(
            "search_origin", new Object[]{
                Filter.equal("id", smdc_entity_id), Collections.singletonList("*"), 1, 0, ""});

        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            throw new MetaException("没有相关实体信息：" + smdc_entity_id);
        }
        Map<String, Object> smdcEntityMap = entityMapList.get(0);

        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        if (httpServletRequest == null) {
            throw new UserException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);

        // 判断smdc是否在线
        String sieOnline = (String) smdcEntityMap.get("sie_online");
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
            // Commits before throwing, so the failure log entry is committed even though the
            // exception ends the call.
            rs.getMeta().commit();
            throw new UserException(msg);
        }

        String topic = String.format("SIIOT/Edge/%s", smdcEntityMap.get("mark"));
        long ts = System.currentTimeMillis();
        Message msg = new Message();
        msg.ts = ts;
        msg.reporter = "iiot";
        msg.requestId = String.valueOf(ts);
        msg.type = "PullProject";

        Data data = new Data();
        data.dataType = "IOTService/PullProject";
        data.params = new LinkedHashMap<>();
        // The device receives the platform upload endpoint, not a file id, because the file moves
        // from device to platform here.
        data.params.put("uploadUrl", "/api/file/upload");
        msg.data = data;
        String sendStr = JSON.toJSONString(msg);

        String message = smdc_entity_id + "|" + requestIp + "|" + topic + "|" + sendStr + "|获取工程";
        rs.getMeta().get("redis_utils").call("publish", new Object[]{"iiot:queue:data:order:project", message});
        return true;
    }

    @SDK.MethodService(description = "获取在线获取SMDC工程执行进度状态")
    public String getPullSmdcStatus(RecordSet rs, String smdc_entity_id){
        if(StringUtils.isBlank(smdc_entity_id)){ throw new UserException("smdc_entity_id不能为空"); }
        String key = String.format("iiot:data:sync_pull_project:%s", smdc_entity_id);
        String result = (String) rs.getMeta().get("redis_utils").call("getString", new Object[]{key});
        if(StringUtils.isNotBlank(result)){
            rs.getMeta().get("redis_utils").call("del", new Object[]{Arrays.asList(key)});
        }
        return result;
    }
}
