/*
 * Imports an edge project package into database records and sends an edited copy back to the
 * device. importEngin downloads and unzips the package through getUnzipPath and reads IOLink.scfg,
 * TagInfo.scfg and IOTService.scfg from its Modules folder. It then replaces any earlier project
 * of the same SMDC entity, creates IO tag, IO tag detail and engine tag rows, and writes the
 * bindings from IOTService back through write_back. enginIssued goes the other way: it rebuilds
 * IOTService.scfg from the stored bindings, zips the folder, uploads it and publishes a download
 * order through the redis_utils model, so it needs a project created by importEngin. The stored
 * unzip_path and file_id are the state these calls share, and either can be used to recover the
 * local files when the folder has gone.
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
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoTag;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.IotService;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.PropertyUpdataModel;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.ReportMode;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo;
import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo.Tag;
import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo.TagGroup;
import com.lanrilor.iiot.apps.edgeproject.utils.SysConfigUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregate root of a project: each record belongs to one SMDC entity and owns IO tags, engine
 * tags and their detail rows, all linked back through an edge_id field.
 */
@SDK.Model(name = "iiot_edgesync", displayName = "工程协同聚合根模型")
public class EdgeSync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeSync.class);

    /**
     * Required and indexed, since importEngin, write_back and fixEdgeConfig all look projects up
     * by this field.
     */
    static Property belong_smdc = Property
            .ManyToOne("iiot_thing_entity")
            .displayName("所属SMDC实体").isRequired().isDbIndex();

    /**
     * The IO tag detail rows live in a separate model; they carry both edge_id and iotag_id, so
     * they can be removed by project or read by tag.
     */
    static Property io_tags = Property.OneToMany("iiot_edgesync_iotag", "edge_id").displayName("ioTag");

    static Property engin_tags = Property.OneToMany("iiot_edgesync_engintag", "edge_id").displayName("engin_tags");

    /**
     * Holds the map built in importEngin with keys IO and Tag, each a flat list of tree nodes from
     * getGroupByIoLink and getGroupByTagInfo.
     */
    static Property group = Property.Object(Object.class).length(20000).displayName("分组信息");

    /**
     * Local folder the package was extracted to; enginIssued and fixEdgeConfig download again from
     * file_id when this folder can no longer be listed.
     */
    static Property unzip_path = Property.String().displayName("文件解压路径");

    /**
     * Key of the uploaded package in object storage, passed to getUnzipPath for every download.
     */
    static Property file_id = Property.String().displayName("文件id");

    /**
     * Imports a package for one SMDC entity and returns the new project record. The package must
     * extract to a single top-level folder that holds a Modules folder, and an optional .sproj
     * file in that top folder gives the project name shown in the log. Any project already stored
     * for smdc_id is deleted with all its child rows before the new rows are created.
     */
    @SDK.MethodService(description = "上传工程")
    public RecordSet importEngin(RecordSet rs, String fileId, String smdc_id) throws Exception {
        //解压数据
        final String unzipPath = this.getUnzipPath(rs, fileId);
        File folder = new File(unzipPath);
        logger.info("folder.listFiles()数量为" + folder.listFiles().length);
        // Only the first entry of the extraction folder is used, and File.listFiles gives no
        // order, so the package is expected to hold exactly one top-level folder.
        File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();
        // Fallback name for the log remark when no .sproj file exists; smdc_id 42 gives
        // "smdc_id-42工程".
        String projectName = String.format("smdc_id-%s工程", smdc_id);
        // Matches any file whose name ends in sproj, with or without a dot before it; the first
        // match wins.
        Optional<File> projFileOptional = Arrays.stream(folderFile.listFiles()).filter(u -> u.getName().endsWith("sproj")).findFirst();
        if (projFileOptional.isPresent()) {
            File projFile = projFileOptional.get();
            String projFileString = FileUtils.readFileToString(projFile);
            try {
                // Removes the byte order mark character so the text handed to Jackson starts with
                // the JSON itself.
                projFileString = projFileString.replaceAll("\uFEFF", "");
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(projFileString);
                // A .sproj file that cannot be parsed or has no Name field aborts the whole import
                // before any record is changed.
                projectName = jsonNode.get("Name").asText();
            } catch (Exception e) {
                throw new AppException("解析工程文件失败，无法获取文件名：" + e.getMessage());
            }
        }
        //获取当前登录ip
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        String ip = "";
        if (httpServletRequest != null) {
            ip = IPUtil.getIpAddr(httpServletRequest);
        }
        // Path layout is unzipPath, then the top-level folder, then Modules.
        String modulesPath = unzipPath + File.separator + folderFile.getName() + File.separator + "Modules";
        logger.info("modulesPath:" + modulesPath);
        File[] files = new File(modulesPath).listFiles();
        logger.info("files数量为" + files.length);
        // An empty Modules folder stops the import before the old project is deleted.
        if (files.length == 0) {
            throw new AppException("Modules文件夹没有文件");
        }
        //找到这三个配置文件，并读取同时转换为map
        Map<String, String> fileContentMap = Arrays.stream(files)
                .filter(File::isFile)
                .filter(file -> file.getName().equals("IOLink.scfg")
                        || file.getName().equals("TagInfo.scfg")
                        || file.getName().equals("IOTService.scfg"))
                .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
        //分别取得三个文件的内容
        String ioLinkString = fileContentMap.get("IOLink.scfg");
        String tagInfoString = fileContentMap.get("TagInfo.scfg");
        String iotServiceString = fileContentMap.get("IOTService.scfg");
        //转成对象
        IoLink ioLink = JSON.parseObject(ioLinkString, IoLink.class);
        TagInfo tagInfo = JSON.parseObject(tagInfoString, TagInfo.class);
        IotService iotService = JSON.parseObject(iotServiceString, IotService.class);
        //设置分组
        Map<String, List<Map<String, String>>> groupMap = new LinkedHashMap<String, List<Map<String, String>>>() {
            {
                put("IO", getGroupByIoLink(ioLink));
                put("Tag", getGroupByTagInfo(tagInfo));
            }
        };
        // Record sets of the child models, taken from the same meta registry so they share this
        // call's context.
        RecordSet iiot_edgesync_iotag_rs = rs.getMeta().get("iiot_edgesync_iotag");
        RecordSet iiot_edgesync_iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
        RecordSet iiot_edgesync_engintag_rs = rs.getMeta().get("iiot_edgesync_engintag");
        RecordSet iiot_edgesync_engintag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");
        //检查smdc_id下是否已经存在工程
        RecordSet checkExists = rs.find(Filter.equal("belong_smdc", smdc_id), 100, 0, "");
        //删除已存在的工程数据
        if (!Objects.isNull(checkExists) && checkExists.any()) {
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
            checkExists.delete();
        }
        // The new record keeps the group tree, extraction path and file key; its id becomes the
        // edge_id of every child row created below.
        RecordSet edge_create_result = rs.create(new HashMap<String, Object>() {
            {
                put("belong_smdc", smdc_id);
                put("unzip_path", unzipPath);
                put("group", groupMap);
                put("file_id",fileId);
            }
        });
        //逆序保存子模型
        Collections.reverse(ioLink.Devices);
        for (Device device : ioLink.Devices) {
            // One IO tag row per device, named by DefaultDevice; its thing_entity stays empty here
            // and is filled in by write_back.
            RecordSet iotag_create_result = iiot_edgesync_iotag_rs.create(new HashMap<String, Object>() {
                {
                    put("edge_id", edge_create_result.getId());
                    put("device_name", device.DefaultDevice);
                }
            });
            Collections.reverse(device.IoTags);
            for (IoTag ioTag : device.IoTags) {
                iiot_edgesync_iotag_detail_rs.create(new HashMap<String, Object>() {
                    {
                        put("edge_id", edge_create_result.getId());
                        put("iotag_id", iotag_create_result.getId());
                        // Full tag name is device and tag joined by a dot, e.g. device "PLC1" and
                        // tag "Temp" give "PLC1.Temp"; write_back and enginIssued match LinkTag
                        // against this exact string.
                        put("iotag_name", String.join(".", device.DefaultDevice, ioTag.Name));
                        put("desc", ioTag.Description);
                        // Stores the platform type name from convertClassType, or an empty string
                        // for blank or unknown types.
                        put("class_type", convertClassType(ioTag.ClassType));
                    }
                });
            }
        }
        // Collects all engine tag rows first so they are created in a single batch call.
        List<Map<String, Object>> tagMap = new LinkedList<>();
        get_tagMap(tagMap, tagInfo, edge_create_result.getId());
        if (tagMap.size() > 0) {
            iiot_edgesync_engintag_rs.create(tagMap);
        }
        //写回绑定信息
        write_back(rs, smdc_id, iotService);
        //写入操作日志
        String finalIp = ip;
        String finalProjectName = projectName;
        rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {
            {
                put("belong_smdc", smdc_id);
                put("operation_time", new Date());
                put("operation", "上传工程");
                put("result", "成功");
                put("ip", finalIp);
                put("remark", String.format("上传工程【%s】", finalProjectName));
            }
        });

        // Returns the record created above, not the log entry.
        return edge_create_result;


    }

    /**
     * 下载minio文件到本地并且解压
     *
     * @param rs      当前记录集
     * @param fileKey minio中的文件key
     * @return 解压路径
     */
    private String getUnzipPath(RecordSet rs, String fileKey) throws Exception {
        String minioEndpoint = SysConfigUtils.getByKey(rs, "minio.endpoint");
        String minioAccessKey = SysConfigUtils.getByKey(rs, "minio.accessKey");
        String minioSecretKey = SysConfigUtils.getByKey(rs, "minio.secretKey");
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");
        OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        // Creates the bucket when it is missing, so a first download against an empty server
        // reaches the object lookup instead of failing on the bucket.
        if (!minioTemplate.bucketExists(minioBucketName)) {
            minioTemplate.makeBucket(minioBucketName);
        }
        InputStream inputStream = minioTemplate.getObject(minioBucketName, fileKey);
        // A null stream is taken to mean no object exists for this key, and the import stops with
        // that key in the message.
        if (Objects.isNull(inputStream)) {
            throw new AppException(String.format("工程协同下载文件失败，minio未找到文件key为%s的文件信息", fileKey));
        }
        //临时目录
        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "uploads";
        logger.info("rootPath:" + rootPath);
        File checkFolder = new File(rootPath);
        logger.info("checkFolder绝对路径为：" + checkFolder.getAbsolutePath());
        // 判断文件是否存在
        logger.info("checkFolder.isDirectory()结果为" + checkFolder.isDirectory());
        logger.info("checkFolder exists()结果为" + checkFolder.exists());
        logger.info("checkFolder canRead()结果为" + checkFolder.canRead());
        // The result of mkdirs is only printed; a folder that could not be created shows up when
        // the file is copied below.
        if (!checkFolder.isDirectory()) {
            // 创建目录
            boolean success = checkFolder.mkdirs();
            if (success) {
                System.out.println("目录创建成功");
            } else {
                System.out.println("目录创建失败");
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        String fileName = currentTimeMillis + ".sppkg";
        File outputFile = new File(rootPath, fileName);
        FileUtils.copyInputStreamToFile(inputStream, outputFile);
        //文件已经存放到本地路径，开始进行解压，后续返回解压路径即可
        String absolutePath = outputFile.getAbsolutePath();
        //这里需要对absolutePath做解压操作
        String unzipPath = rootPath + File.separator + "unzip" + currentTimeMillis;
        logger.info("ZipUtil.unzipAll absolutePath:" + absolutePath);
        logger.info("ZipUtil.unzipAll unzipPath :" + unzipPath);
        // Uses the fixed package password from EdgeProjectConstant; ZipUtil.packageZip in
        // enginIssued uses the same one, so packages can be read again after they are sent.
        com.lanrilor.iiot.apps.edgeproject.common.ZipUtil.unzipAll(absolutePath, unzipPath, EdgeProjectConstant.UNZIP_PASSWARD);
        return unzipPath;
    }

    /**
     * 将IOTService中的属性绑定信息写回标签明细
     *
     * @param iotService
     */
    private void write_back(RecordSet rs, String smdc_id, IotService iotService) {
        logger.info("write_back：iotService：" + JSON.toJSONString(iotService));
        //PropertyUpdataModel为空，直接跳过写回
        if (Objects.isNull(iotService.PropertyUpdataModel) || iotService.PropertyUpdataModel.size() == 0) {
            logger.info("write_back：iotService 1");
            return;
        }
        //先找到belong_smdc的edge id信息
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
        // All IO tag rows of the project, used only for their ids.
        List<Map<String, Object>> iotags = iotag_rs.search(Filter.equal("edge_id", edgeId), Arrays.asList("thing_entity"), 1000000, 0, "");
        logger.info("iotags count:" + iotags.size());
        logger.info("rs.getId():" + rs.getId());
        List<String> iotag_ids = iotags.stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
        logger.info("iotag_ids count:" + iotag_ids.size());
        logger.info("iotag_ids info:" + JSON.toJSONString(iotag_ids));
        // These maps are changed by writeBackForIO and then sent back as the update payload, so
        // they must carry their own id and iotag_id fields.
        List<Map<String, Object>> iotag_details = rs.getMeta().get("iiot_edgesync_iotag_detail").
                search(Filter.in("iotag_id", iotag_ids),
                        Arrays.asList("iotag_name", "thing_property", "thing_property_id", "report_mode", "iotag_id", "consumer_dead_band", "time_period"),
                        10000000,
                        0,
                        "");
        logger.info("iotag_details count:" + iotag_details.size());
        //物模型属性
        RecordSet thing_property_rs = rs.getMeta().get("iiot_thing_property");
        //工程标签
        List<Map<String, Object>> engintags = rs.getMeta().get("iiot_edgesync_engintag")
                .search(Filter.AND(Filter.equal("edge_id", edgeId)), Arrays.asList("edge_id", "tag_name"), 10000000, 0, "");


        // Keyed by record id, so several bindings that hit the same row merge into one update and
        // the last one processed wins.
        Map<String, Map<String, Object>> ioTag_update = new HashMap<>();
        Map<String, Map<String, Object>> ioTagDetail_update = new HashMap<>();
        List<Map<String, Object>> enginTagDetail_addList = new LinkedList<>();
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            if (Objects.isNull(propertyUpdataModel.Properties) || propertyUpdataModel.Properties.size() == 0) {
                continue;
            }
            String entity_id = propertyUpdataModel.Id;
            // Property ids that are not blank; an entity whose properties all lack an id is
            // skipped.
            Set<String> propertyIds = propertyUpdataModel.Properties.stream().filter(property1 -> StringUtils.isNotBlank(property1.getId())).map(property -> property.getId()).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(propertyIds)) {
                continue;
            }
            logger.info("propertyUpdataModel.Id 实体ID：{}", entity_id);
            // Turns the file's custom_property_id values into thing property rows of this entity;
            // both helpers take the row id of the thing property from this list.
            List<Map<String, Object>> properties = thing_property_rs.search(Filter.AND(Filter.equal("entity_id", entity_id), Filter.in("custom_property_id", propertyIds)),
                    Collections.singletonList("custom_property_id"), 10000000, 0, "");
            //按关联标签类型写回
            for (com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property : propertyUpdataModel.Properties) {
                // A LinkTag with any other prefix is ignored.
                if (property.LinkTag.startsWith("IO")) {
                    writeBackForIO(property, iotag_details, properties, ioTagDetail_update, ioTag_update, entity_id);

                } else if (property.LinkTag.startsWith("Tag")) {
                    writeBackForTag(property, engintags, properties, edgeId, entity_id, enginTagDetail_addList);

                }
            }
        }
        //IO标签更新数据
        if (ioTag_update.size() > 0) {
            for (Map.Entry<String, Map<String, Object>> iotag_map : ioTag_update.entrySet()) {
                iotag_rs.browse(iotag_map.getKey()).update(iotag_map.getValue());
            }
        }
        //IO标签明细更新数据
        if (ioTagDetail_update.size() > 0) {
            for (Map.Entry<String, Map<String, Object>> iotag_detail_map : ioTagDetail_update.entrySet()) {
                iotag_detail_rs.browse(iotag_detail_map.getKey()).update(iotag_detail_map.getValue());
            }
        }
        //引擎标签明细新增数据
        if (enginTagDetail_addList.size() > 0) {
            // All new engine tag details are created in one batch call.
            engintag_detail_rs.create(enginTagDetail_addList);
        }
    }

    //引擎标签明细写回
    private static void writeBackForTag(com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property, List<Map<String, Object>> engintags, List<Map<String, Object>> properties,
                                        String edgeId, String entity_id, List<Map<String, Object>> enginTagDetail_addList) {
        // tag_name holds the full path built by get_tagMap, e.g. "Tag.Set.Speed", so LinkTag must
        // give the same full path.
        Optional<Map<String, Object>> enginTagDetailOptional = engintags.stream().filter(m -> {
            return property.LinkTag.equals(m.get("tag_name"));
        }).findFirst();
        if (!enginTagDetailOptional.isPresent()) {
            return;
        }
        Map<String,Object> enginTag = enginTagDetailOptional.get();
        Optional<Map<String, Object>> propertyOptional = properties.stream().filter(u -> {
            return property.Id.equals(u.get("custom_property_id"));
        }).findFirst();
        if (!propertyOptional.isPresent()) {
            logger.info("工程协同：!propertyOptional.isPresent()");
            return;
        }
        Map<String, Object> thing_property = propertyOptional.get();
        Map<String, Object> enginTagDetail = new HashMap<>();
        enginTagDetail.put("edge_id", edgeId);
        enginTagDetail.put("engintag_id", enginTag.get("id"));
        enginTagDetail.put("thing_entity", entity_id);
        enginTagDetail.put("thing_property", thing_property.get("id"));
        if ("All".equals(property.ReportMode.Type)) {
            enginTagDetail.put("IsValueChanged", true);
            enginTagDetail.put("IsTimer", true);
        } else if ("ValueChanged".equals(property.ReportMode.Type)) {
            enginTagDetail.put("IsValueChanged", true);
            enginTagDetail.put("IsTimer", false);
        } else if ("Timer".equals(property.ReportMode.Type)) {
            enginTagDetail.put("IsValueChanged", false);
            enginTagDetail.put("IsTimer", true);
        }
        // Cron is kept only when it is not blank; Deadband and Interval below are copied as they
        // are, even when null.
        if (StringUtils.isNotBlank(property.ReportMode.Cron)) {
            enginTagDetail.put("cron", property.ReportMode.Cron);
        }
        if (property.ReportCondition != null) {
            enginTagDetail.put("IsCustome", true);
            String type = property.ReportCondition.get("Type");
            if (StringUtils.isBlank(type)) {
                type = "IsTrue";
            }
            enginTagDetail.put("condition_type", type);
            enginTagDetail.put("script", property.ReportCondition.get("Script"));
        }
        enginTagDetail.put("consumer_dead_band", property.ReportMode.Deadband);
        enginTagDetail.put("time_period", property.ReportMode.Interval);
        // Only added to the list; the caller creates all rows in one batch.
        enginTagDetail_addList.add(enginTagDetail);

    }

    //标签明细写回
    private static void writeBackForIO(com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property, List<Map<String, Object>> iotag_details, List<Map<String, Object>> properties,
                                       Map<String, Map<String, Object>> ioTagDetail_update, Map<String, Map<String, Object>> ioTag_update,
                                       String entity_id) {
        logger.info("工程协同：property.LinkTag：" + property.LinkTag);
        if (StringUtils.isBlank(property.Id)) {
            logger.info("工程协同：property.Id为空");
            return;
        }
        // iotag_name has the form "device.tag" as built in importEngin, so LinkTag must give both
        // parts.
        Optional<Map<String, Object>> ioTagDetailOptional = iotag_details.stream().filter(m -> {
            return property.LinkTag.equals(m.get("iotag_name"));
        }).findFirst();
        if (!ioTagDetailOptional.isPresent()) {
            logger.info("工程协同：!ioTagDetailOptional.isPresent()");
            return;
        }
        Optional<Map<String, Object>> propertyOptional = properties.stream().filter(u -> {
            return property.Id.equals(u.get("custom_property_id"));
        }).findFirst();
        if (!propertyOptional.isPresent()) {
            return;
        }
        Map<String, Object> thing_property = propertyOptional.get();
        Map<String, Object> io_tag_detail = ioTagDetailOptional.get();
        // Stores the row id of the thing property, not its custom_property_id.
        io_tag_detail.put("thing_property", thing_property.get("id"));
        if (property.IsReport != null) {
            io_tag_detail.put("is_report", property.IsReport);
        }
        if ("All".equals(property.ReportMode.Type)) {
            io_tag_detail.put("IsValueChanged", true);
            io_tag_detail.put("IsTimer", true);
        } else if ("ValueChanged".equals(property.ReportMode.Type)) {
            io_tag_detail.put("IsValueChanged", true);
            io_tag_detail.put("IsTimer", false);
        } else if ("Timer".equals(property.ReportMode.Type)) {
            io_tag_detail.put("IsValueChanged", false);
            io_tag_detail.put("IsTimer", true);
        }
        if (StringUtils.isNotBlank(property.ReportMode.Cron)) {
            io_tag_detail.put("cron", property.ReportMode.Cron);
        }
        if (property.ReportCondition != null) {
            io_tag_detail.put("IsCustome", true);
            String type = property.ReportCondition.get("Type");
            if (StringUtils.isBlank(type)) {
                type = "IsTrue";
            }
            io_tag_detail.put("condition_type", type);
            io_tag_detail.put("script", property.ReportCondition.get("Script"));
        }
        io_tag_detail.put("consumer_dead_band", property.ReportMode.Deadband);
        io_tag_detail.put("time_period", property.ReportMode.Interval);
        // Keyed by the detail row id, so the map sent to update is the whole searched row with the
        // new fields added.
        ioTagDetail_update.put((String) io_tag_detail.get("id"), io_tag_detail);
        String iotag_id = (String) io_tag_detail.get("iotag_id");
        // The parent IO tag is tied to this entity; if properties of different entities link to
        // tags of one device, the entity processed last is kept.
        ioTag_update.put(iotag_id, new HashMap<String, Object>() {{
            put("thing_entity", entity_id);
        }});
    }

    /**
     * Flattens TagInfo into engine tag rows: nested groups through init_tagMap, then the tags at
     * the root. Names are dot-joined paths starting with TagInfo.Name, e.g. TagInfo "Tag", group
     * "Set" and tag "Speed" give "Tag.Set.Speed".
     */
    private void get_tagMap(List<Map<String, Object>> tagMap, TagInfo tagInfo, String edge_id) {
        for (TagGroup tagGroup : tagInfo.TagGroups) {
            String groupName = String.join(".", tagInfo.Name, tagGroup.Name);
            init_tagMap(tagMap, tagGroup, edge_id, groupName);
        }
        for (Tag tag : tagInfo.Tags) {
            tagMap.add(new HashMap<String, Object>() {{
                put("edge_id", edge_id);
                put("tag_name", String.join(".", tagInfo.Name, tag.Name));
                put("desc", tag.Description);
                put("class_type", convertClassType(tag.ClassType));
            }});
        }
    }

    /**
     * Walks the child groups of tagGroup: a child with no subgroups has its tags added directly
     * under its path, while a child with subgroups is handled by recursion, which also adds that
     * child's own tags at its end. The group's own tags are added last, so every group's tags
     * appear once and deeper groups come first.
     */
    private void init_tagMap(List<Map<String, Object>> tagMap, TagGroup tagGroup, String edge_id, String groupName) {
        // Copy captured by the anonymous maps below.
        String finalGroupName = groupName;
        for (TagGroup tagGroup1 : tagGroup.TagGroups) {
            // Path of the child group, e.g. groupName "Tag.Set" and child "Motor" give
            // "Tag.Set.Motor".
            String groupNameTemp = String.join(".", groupName, tagGroup1.Name);
            if (Objects.isNull(tagGroup1.TagGroups) || tagGroup1.TagGroups.size() == 0) {
                for (Tag tag : tagGroup1.Tags) {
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
        for (Tag tag : tagGroup.Tags) {
            tagMap.add(new HashMap<String, Object>() {{
                put("edge_id", edge_id);
                put("tag_name", String.join(".", finalGroupName, tag.Name));
                put("desc", tag.Description);
                put("class_type", convertClassType(tag.ClassType));
            }});
        }
    }

    /**
     * Builds the Tag part of the group tree, starting from TagInfo.Name; parent links are blanked
     * only for groups whose parent path equals "Tag".
     */
    private List<Map<String, String>> getGroupByTagInfo(TagInfo tagInfo) {
        String topGroup = "Tag";
        String currentGroupName = tagInfo.Name;
        List<Map<String, String>> treeMap = new ArrayList<>();
        GetTreeMap(treeMap, tagInfo.TagGroups, currentGroupName, topGroup);
        return treeMap;
    }

    /**
     * Adds one node per group, then recurses into subgroups with the longer path. The parent id is
     * the full name without its last segment, and the parent name is that id's last segment. With
     * TagInfo "Tag", group "A" and child "B": A gets id "Tag.A" and parent_id "Tag", blanked to
     * ""; B gets id "Tag.A.B", parent_id "Tag.A" and parent_name "A".
     */
    private void GetTreeMap(List<Map<String, String>> treeMap, List<TagGroup> tagGroups, String currentGroupName, String topGroup) {
        for (TagGroup tagGroup : tagGroups) {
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
     * Removes every "IOTag" and then every "Tag" from the type name and looks the rest up in a
     * fixed table. "IOTagInt16" becomes "Int16" and then "Integer", "TagFloat" becomes "Double",
     * and a blank or unknown name gives "".
     */
    private String convertClassType(String type) {
        if (StringUtils.isBlank(type)) {
            return "";
        }
        type = type.replace("IOTag", "").replace("Tag", "");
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
        return typeMap.getOrDefault(type, "");
    }

    /**
     * Sends the stored project to its SMDC, which must be online (sie_online "1"); otherwise a
     * failure log is written and an exception thrown. It rebuilds IOTService bindings from the tag
     * rows, fills blank server settings from the SMDC entity, rewrites IOTService.scfg, zips and
     * uploads the folder, commits, and publishes a FileIssued order. The config sync afterwards
     * runs asynchronously and its failure does not change the result.
     */
    @SDK.MethodService(description = "工程下发")
    public Boolean enginIssued(RecordSet rs) throws Exception {
        // The folder may have been removed since the import; it is checked below.
        String filePath = rs.getStr("unzip_path");
        RecordSet smdc_entity = (RecordSet) rs.get("belong_smdc");
        final String smdc_client_id = smdc_entity.getId();
        //获取当前登录ip
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        // Unlike importEngin, this needs an HTTP request, since the IP goes into the order
        // message.
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);
        // Returns the entity only when its id matches and sie_online is "1".
        List<Map<String, Object>> entityValues = rs.getMeta().get("iiot_thing_entity").search(Filter
                .equal("id", smdc_client_id).and(Filter.equal("sie_online", "1")), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityValues)) {
            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {
                {
                    put("belong_smdc", smdc_client_id);
                    put("operation_time", new Date());
                    put("operation", "下发工程");
                    put("result", "失败");
                    put("remark", "下发失败：SMDC当前不在线，请确认在线后重新尝试");
                    put("ip", requestIp);
                }
            });
            throw new AppException("下发失败：SMDC当前不在线，请确认在线后重新尝试");
        }
        File folder = new File(filePath);
        // listFiles gives null when the folder is missing or not a directory; then the package is
        // fetched again by file_id and the new path is stored on the record.
        if (Objects.isNull(folder.listFiles())) {
            String fileId = rs.getStr("file_id");
            if (!StringUtils.isNotBlank(fileId)) {
                throw new AppException("没有找到文件" + filePath);
            }
            logger.info("未找到文件，重新下载");
            final String unzipPath = this.getUnzipPath(rs, fileId);
            rs.update(new HashMap<String, Object>() {{
                put("unzip_path", unzipPath);
            }});
            filePath = unzipPath;
            folder = new File(unzipPath);
        }
        // Same layout rule as in importEngin: the first entry is taken as the project folder.
        File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();
        String path = filePath + File.separator + folderFile.getName() + File.separator + "Modules";
        logger.info("工程协同-->path地址：{}", path);
        File[] files = new File(path).listFiles();
        if (Objects.isNull(files) || files.length == 0) {
            throw new AppException(String.format("工程协同->地址%s未找到文件", path));
        }
        //找到这三个配置文件，并读取同时转换为map
        Map<String, String> fileContentMap = Arrays.stream(files)
                .filter(File::isFile)
                .filter(file -> file.getName().equals("IOLink.scfg")
                        || file.getName().equals("TagInfo.scfg")
                        || file.getName().equals("IOTService.scfg"))
                .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
        //IOTService.scfg修改
        String iotServiceString = fileContentMap.get("IOTService.scfg");
        IotService iotService = JSON.parseObject(iotServiceString, IotService.class);

        //修改IOTService
        String tagInfoString = fileContentMap.get("TagInfo.scfg");
        String ioLinkString = fileContentMap.get("IOLink.scfg");

        // The bindings from the file are dropped and rebuilt only from database rows, so a binding
        // that is only in the file is not sent.
        iotService.PropertyUpdataModel = new LinkedList<>();
        // find gives record sets for following relations, search gives plain maps of chosen
        // fields; the loop below pairs the two by id.
        RecordSet ioTags = rs.getMeta().get("iiot_edgesync_iotag").find(Filter.equal("edge_id", rs.getId()), 1000000, 0, "");
        List<String> ioTagProperties = Arrays.asList("device_name");
        List<Map<String, Object>> ioTagList = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.equal("edge_id", rs.getId()), ioTagProperties, 10000000, 0, "");
        // Handed to iiot_config_file_processor at the end: device name to entity id, IO tag name
        // to report settings, and engine tag path to entity and property ids.
        Map<String, String> deviceName2EntityId = new HashMap<>();
        Map<String, Object> ioTagName2PropertySetting = new HashMap<>();
        Map<String, String> TagName2EntityAndProperty = new HashMap<>();
        List<String> ioTagIds = Arrays.asList(ioTags.getIds());
        List<String> tagProperties = Arrays.asList("thing_property", "iotag_name",
                "is_report", "IsValueChanged", "IsTimer", "IsCustome", "script",
                "condition_type", "cron", "consumer_dead_band", "time_period");
        List<Map<String, Object>> ioTagDetailList = rs.getMeta().get("iiot_edgesync_iotag_detail").search(Filter.in("iotag_id", ioTagIds), tagProperties, 10000000, 0, "");
        if (ioTagDetailList == null) {
            ioTagDetailList = new ArrayList<>();
        }
        List<String> propertyIds = new ArrayList<>();
        // thing_property arrives either as a plain id string or as a map holding the id under
        // "value"; both shapes are read so every bound property id is collected.
        for (Map<String, Object> ioTagDetail : ioTagDetailList) {
            if (ioTagDetail.get("thing_property") == null) {
                continue;
            }
            if (ioTagDetail.get("thing_property") instanceof String) {
                propertyIds.add(ioTagDetail.get("thing_property").toString());
            } else if (ioTagDetail.get("thing_property") instanceof Map) {
                Map<String, Object> thingPropertyMap = (Map<String, Object>) ioTagDetail.get("thing_property");
                if (thingPropertyMap.get("value") == null) {
                    continue;
                } else {
                    propertyIds.add(thingPropertyMap.get("value").toString());
                }
            }

        }
        // Fetches name and custom_property_id for all bound properties in one call, instead of one
        // lookup per detail.
        List<Map<String, Object>> propertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original",
                Filter.in("id", propertyIds),
                Arrays.asList("name", "custom_property_id"), 10000000, 0, ""
        );
        //各个实体对应IO_TAG
        for (RecordSet ioTagRs : ioTags) {
            // IO tags with no entity were never bound by write_back and add nothing to the file.
            RecordSet thing_entity = (RecordSet) ioTagRs.get("thing_entity");
            if (!thing_entity.any()) {
                continue;
            }
            RecordSet io_tag_details = rs.getMeta().get("iiot_edgesync_iotag_detail")
                    .find(Filter.equal("iotag_id", ioTagRs.getId()), 10000000, 0, "");
            rs.getMeta().addArgument("useDisplayForModel", false);
            List<com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property> properties = new LinkedList<>();
            PropertyUpdataModel model = new PropertyUpdataModel();
            model.Id = thing_entity.getId();
            model.Name = thing_entity.getStr("name");
            Map<String, Object> ioTagMap = ioTagList.stream().filter(bean -> ioTagRs.getId().equals(bean.get("id"))).findFirst().orElse(null);
            if (ioTagMap == null) {
                continue;
            }
            // Records the device for this entity before any property is checked, so a device with
            // no valid binding is still listed.
            deviceName2EntityId.put((String) ioTagMap.get("device_name"), model.Id);
            //各个IO的属性
            for (RecordSet ioTagDetailRs : io_tag_details) {
                com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property property = new com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property();
                final String id = ioTagDetailRs.getId();
                // Details are matched by id against the pre-fetched list; rows with no property
                // are skipped.
                Map<String, Object> tagDetailMap = ioTagDetailList.stream().filter(bean -> id.equals(bean.get("id"))).findFirst().orElse(null);
                if (tagDetailMap == null || propertyList == null || tagDetailMap.get("thing_property") == null || StringUtils.isBlank(tagDetailMap.get("thing_property").toString())) {
                    continue;
                }
                String thingPropertyId;
                if (tagDetailMap.get("thing_property") instanceof String) {
                    thingPropertyId = tagDetailMap.get("thing_property").toString();
                } else if (tagDetailMap.get("thing_property") instanceof Map) {
                    thingPropertyId = (String) ((Map<String, Object>) tagDetailMap.get("thing_property")).get("value");
                } else {
                    thingPropertyId = "";
                }
                if (StringUtils.isBlank(thingPropertyId)) {
                    continue;
                }
                Map<String, Object> propertyMap = propertyList.stream().filter(bean ->
                        thingPropertyId.equals(bean.get("id"))
                ).findFirst().orElse(null);
                if (propertyMap == null) {
                    continue;
                }
                Map<String, Object> configMap = new HashMap<>();
                property.Id = propertyMap.get("custom_property_id").toString();
                property.Name = propertyMap.get("name").toString();
                property.LinkTag = (String) tagDetailMap.get("iotag_name");
                // With reporting on, the flags map back to a Type: both give All, only
                // IsValueChanged gives ValueChanged, only IsTimer gives Timer, and neither leaves
                // Type unset; this reverses the mapping in writeBackForIO.
                Boolean is_report = (Boolean) tagDetailMap.get("is_report");
                property.ReportMode = new ReportMode();
                if (is_report) {
                    boolean isValueChanged = (boolean) tagDetailMap.get("IsValueChanged");
                    boolean isTimer = (boolean) tagDetailMap.get("IsTimer");
                    boolean isCustome = (boolean) tagDetailMap.get("IsCustome");
                    configMap.put("IsValueChanged", isValueChanged);
                    configMap.put("IsTimer", isTimer);
                    configMap.put("IsCustome", isCustome);
                    if (isValueChanged && isTimer) {
                        property.ReportMode.Type = "All";
                    } else if (isValueChanged) {
                        property.ReportMode.Type = "ValueChanged";
                    } else if (isTimer) {
                        property.ReportMode.Type = "Timer";
                    }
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
                    // Cron is sent only for timer reporting.
                    if (isTimer) {
                        String cron = (String) tagDetailMap.get("cron");
                        property.ReportMode.Cron = cron;
                        configMap.put("cron", cron);
                    }
                    property.ReportMode.Deadband = (Integer) tagDetailMap.get("consumer_dead_band");
                    property.ReportMode.Interval = (Integer) tagDetailMap.get("time_period");
                } else {
                    property.ReportMode.Type = "Custom";
                    property.ReportMode.Deadband = 0;
                    property.ReportMode.Interval = 1000;
                }
                // configMap mirrors the same settings for the config processor.
                configMap.put("ReportModeType", property.ReportMode.Type);
                configMap.put("ReportModeDeadband", property.ReportMode.Deadband);
                configMap.put("ReportModeInterval", property.ReportMode.Interval);
                // When a model for this entity is already in the list, from an earlier IO tag, the
                // property joins it and no setting is recorded; otherwise it goes into this tag's
                // list and its setting is keyed by the last segment of LinkTag, e.g. "PLC1.Temp"
                // gives "Temp".
                PropertyUpdataModel existsModel = iotService.PropertyUpdataModel.stream().filter(u -> u.Id.equals(model.Id)).findFirst().orElse(null);
                if (!Objects.isNull(existsModel)) {
                    existsModel.Properties.add(property);
                } else {
                    properties.add(property);
                    String[] split = property.LinkTag.split("\\.");
                    String ioName = split[split.length - 1];
                    configMap.put("CustomPropertyId", property.Id);
                    ioTagName2PropertySetting.put(ioName, configMap);
                }
            }
            model.Properties = properties;
            // A model is added only when no model for this entity exists yet.
            if (iotService.PropertyUpdataModel.stream().noneMatch(u -> u.Id.equals(model.Id))) {
                iotService.PropertyUpdataModel.add(model);
            }
        }
        //各个实体对应ENGIN_TAG
        RecordSet enginTags = rs.getMeta().get("iiot_edgesync_engintag")
                .find(Filter.equal("edge_id", rs.getId()), 10000000, 0, "");
        List<String> enginProperties = Arrays.asList("tag_name");
        // Plain maps with tag_name, paired with the records below by id.
        List<Map<String, Object>> enginTagList = rs.getMeta().get("iiot_edgesync_engintag").search(Filter.equal("edge_id", rs.getId()), enginProperties, 10000000, 0, "");
        for (RecordSet enginTagRs : enginTags) {
            final String engineTagId = enginTagRs.getId();
            Map<String, Object> enginTagMap = enginTagList.stream().filter(bean -> engineTagId.equals(bean.get("id"))).findFirst().orElse(null);
            if (enginTagMap == null) {
                continue;
            }
            RecordSet engintag_details = rs.getMeta().get("iiot_edgesync_engintag_detail")
                    .find(Filter.equal("engintag_id", engineTagId), 10000000, 0, "");
            String tagName = (String) enginTagMap.get("tag_name");//Tag.设定.数字变量.定时器填充类型
            // replace removes every occurrence of "Tag.", not only the leading one.
            tagName = tagName.replace("Tag.", "");//设定.数字变量.定时器填充类型
            for (RecordSet engintag_detail : engintag_details) {
                RecordSet thing_entity = (RecordSet) engintag_detail.get("thing_entity");
                if (!thing_entity.any()) {
                    continue;
                }
                // Skips details that have no entity or no property, so only complete bindings are
                // sent.
                if (StringUtils.isBlank(engintag_detail.getStr("thing_property"))) {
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
                property.LinkTag = (String) enginTagMap.get("tag_name");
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
                    // getInt reads the stored deadband and period values for the report mode.
                    property.ReportMode.Deadband = engintag_detail.getInt("consumer_dead_band");
                    property.ReportMode.Interval = engintag_detail.getInt("time_period");
                } else {
                    property.ReportMode.Type = "Custom";
                    property.ReportMode.Deadband = 0;
                    property.ReportMode.Interval = 1000;
                }
                // Merges into an existing model of the same entity; only a new model records the
                // tag path, e.g. entity "e1" and property "p1" give "e1_p1".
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
        //修改ServerConfig
        if (StringUtils.isBlank(iotService.ServerConfig.GatewaySN)) {
            iotService.ServerConfig.GatewaySN = smdc_entity.getStr("mark");
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttAccount)) {
            iotService.ServerConfig.MqttAccount = smdc_entity.getStr("conn_account");
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttID)) {
            iotService.ServerConfig.MqttID = smdc_entity.getId();
        }
        if (StringUtils.isBlank(iotService.ServerConfig.MqttPassword)) {
            iotService.ServerConfig.MqttPassword = smdc_entity.getStr("conn_password");
        }
        //iiot_thing_entity模型获取对应的服务地址
        String fullUrl = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", smdc_entity.getId(), "api");
        URL url = new URL(fullUrl);
        if (StringUtils.isBlank(iotService.ServerConfig.MqttServer) || iotService.ServerConfig.MqttPort <= 0) {
            iotService.ServerConfig.MqttServer = url.getHost();
            iotService.ServerConfig.MqttPort = url.getPort();
        }
        // Enable is set to true on every issue, whatever the file held.
        iotService.ServerConfig.Enable = true;
        File iotServiceFile = Arrays.stream(files).filter(u -> u.getName().equals("IOTService.scfg")).findFirst().get();
        //修改属性完毕后写回覆盖原有文件
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(iotServiceFile), StandardCharsets.UTF_8)) {
            fw.write(JSON.toJSONString(iotService, SerializerFeature.WriteMapNullValue));
        } catch (IOException e) {
            e.printStackTrace();
        }

        String rootPath = File.separator + "tempFile" + File.separator + "apps" + File.separator + "uploads";
        String zipPath = rootPath + File.separator + "zip" + System.currentTimeMillis() + ".sppkg";
        // Zips the project folder into a new timestamped .sppkg under the same temp root, with the
        // same password used for extraction.
        ZipUtil.packageZip(folderFile, zipPath, EdgeProjectConstant.UNZIP_PASSWARD);
        String fileId = "";
        try {
            // Uploads through meta_attachment.putObject under the name org.sppkg in bucket "apps";
            // fileId stays empty if the zip file cannot be opened.
            FileInputStream fileInputStream = new FileInputStream(zipPath);
            Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment")
                    .call("putObject", fileInputStream, "org.sppkg", "apps");
            fileId = (String) upload.get("id");
        } catch (
                FileNotFoundException e) {
            e.printStackTrace();
        }

        // Commits the records, including any new unzip_path, before the order is published.
        rs.getMeta().commit();
        //文件工程数据下发
        final String topic = String.format("SIIOT/Edge/%s", smdc_entity.getStr("mark"));
        final long ts = System.currentTimeMillis();
        Message msg = new Message();
        msg.ts = ts;
        msg.reporter = "iiot";
        // The timestamp serves as both message time and request id.
        msg.requestId = String.valueOf(ts);
        msg.type = "FileIssued";
        Data data = new Data();
        data.dataType = "IOTService/DownLoadProject";
        data.params = new LinkedHashMap<>();
        data.params.put("url", String.format("/api/file/download?id=%s", fileId));
        msg.data = data;
        String sendStr = JSON.toJSONString(msg);
        // Queue entry fields separated by "|": entity id, requester IP, topic, message JSON and a
        // label.
        String message = smdc_client_id + "|" + requestIp + "|" + topic + "|" + sendStr + "|工程下发";
        rs.getMeta().get("redis_utils").call("publish", "iiot:queue:data:order:project", message);

        /**
         * 工程下发后，同步写入工程数据中的配置信息
         */
        Map<String, Object> fileMap = new HashMap<>();
        fileMap.put("iolink", ioLinkString);
        fileMap.put("taginfo", tagInfoString);
        fileMap.put("deviceName2EntityId", deviceName2EntityId);
        fileMap.put("TagName2EntityAndProperty", TagName2EntityAndProperty);
        fileMap.put("ioTagName2PropertySetting", ioTagName2PropertySetting);
        try {
            // Runs asynchronously; an exception thrown while starting it is logged and the method
            // still returns true.
            rs.getMeta().get("iiot_config_file_processor").callAsync("syncByEdgeProject", fileMap);
        } catch (Exception e) {
            logger.error("工程协同-->数据同步至工程配置失败：" + e);
        }
        return true;
    }

    /**
     * Turns IOLink device group names into tree nodes, skipping the root "IO". The name is the
     * last segment and the parent is the path before it, blanked when that path is "IO".
     * "IO.Line1.Press" gives name "Press", parent_id "IO.Line1" and parent_name "Line1";
     * "IO.Line1" gives empty parent fields. Each name other than "IO" must contain a dot, since
     * substring(0, -1) throws otherwise.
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
     * Pages the thing properties of one entity for the binding table and attaches to each one its
     * first IO tag detail and first engine tag detail in this project, or an empty map. Exactly
     * one project record with a bound SMDC entity must be selected. The caller's filter is
     * narrowed to the entity and passed through matchFilter, so it matches binding_property_count.
     */
    @SDK.MethodService(description = "属性绑定表格服务")
    public List<Map<String, Object>> get_binding_property(RecordSet rs, Filter filter, String entity_id, Integer limit, Integer offset, String order) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择工程协同信息");
        }
        if (rs.size() != 1) {
            throw new AppException("仅可操作单一工程协同记录");
        }
        RecordSet smdc_entity = (RecordSet) rs.get("belong_smdc");
        if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
            throw new AppException("当前工程信息异常，找不到绑定的smdc实体信息");
        }
        filter.and(Filter.equal("entity_id", entity_id));
        matchFilter(filter);
        List<Map<String, Object>> properties = rs.getMeta().get("iiot_thing_property").
                search(filter, Arrays.asList("name", "custom_property_id", "data_type"), limit, offset, order);
        if (Objects.isNull(properties) || properties.size() == 0) {
            // An empty page is returned as is, skipping the tag searches.
            return properties;
        }
        List<String> property_ids = properties.stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
        // IO tags of this project that write_back tied to the entity.
        List<Map<String, Object>> iotags = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.AND(Filter.equal("thing_entity", entity_id), Filter.equal("edge_id", rs.getId()))
                , Arrays.asList("entity_id"), 0, 0, "");
        List<String> iotag_ids = iotags.stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
        List<Map<String, Object>> iotag_details = rs.getMeta().get("iiot_edgesync_iotag_detail").
                search(Filter.AND(
                        Filter.in("iotag_id", iotag_ids),
                        Filter.in("thing_property", property_ids))
                , Arrays.asList("iotag_name", "thing_property", "thing_property_id", "report_mode",
                        "data_type", "is_report", "iotag_id", "consumer_dead_band", "time_period"), 0, 0, "");
        List<Map<String, Object>> engintags = rs.getMeta().get("iiot_edgesync_engintag").search(
                Filter.AND(Filter.equal("edge_id", rs.getId())),
                Arrays.asList("edge_id"),
                0,
                0,
                "");
        List<Map<String, Object>> engintag_details = new LinkedList<>();
        // Engine tag details are searched only when the project has engine tags; otherwise the
        // list stays empty.
        if (!Objects.isNull(engintags) && engintags.size() > 0) {
            List<String> engintag_ids = engintags.stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
            engintag_details = rs.getMeta().get("iiot_edgesync_engintag_detail").search(Filter.AND(
                    Filter.equal("thing_entity", entity_id),
                    Filter.in("engintag_id", engintag_ids),
                    Filter.in("thing_property", property_ids)
            ), Arrays.asList("edge_id", "engintag_id", "thing_entity", "thing_property", "report_mode", "data_type",
                    "is_report", "consumer_dead_band", "time_period", "tag_name"), 0, 0, "");
        }


        for (Map<String, Object> property : properties) {
            String property_id = (String) property.get("id");
            if (StringUtils.isBlank(property_id)) {
                continue;
            }
            // Only the first matching detail is attached when several bind the same property.
            Optional<Map<String, Object>> mapOptional = iotag_details.stream().filter(m -> property_id.equals(m.get("thing_property"))).findFirst();
            property.put("iotag_detail", mapOptional.isPresent() ? mapOptional.get() : new HashMap<>());
            Optional<Map<String, Object>> mapOptional1 = engintag_details.stream().filter(m -> property_id.equals(m.get("thing_property"))).findFirst();
            property.put("engintag_detail", mapOptional1.isPresent() ? mapOptional1.get() : new HashMap<>());
        }
        return properties;

    }

    /**
     * Changes each top-level data_type equals "String" condition of the filter into data_type in
     * ("String", "JSON"), so a String filter in the table also lists JSON properties; other
     * conditions are left as they are.
     */
    private void matchFilter(Filter filter) {
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            if (!"data_type".equals(field) || !"String".equals(child.getValue())) {
                continue;
            }
            //对物模型String返回过滤处理
            child.setOp("in");
            child.setValue(Arrays.asList("String", "JSON"));

        }
    }

    /**
     * Counts the rows get_binding_property pages through, using the same checks and the same
     * filter changes so the total agrees with the table.
     */
    @SDK.MethodService(description = "属性绑定表格总条数")
    public long binding_property_count(RecordSet rs, Filter filter, String entity_id) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择工程协同信息");
        }
        if (rs.size() != 1) {
            throw new AppException("仅可操作单一工程协同记录");
        }
        RecordSet smdc_entity = (RecordSet) rs.get("belong_smdc");
        if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
            throw new AppException("当前工程信息异常，找不到绑定的smdc实体信息");
        }
        filter.and(Filter.equal("entity_id", entity_id));
        matchFilter(filter);
        return rs.getMeta().get("iiot_thing_property").count(filter);

    }

    /**
     * Asks an online SMDC to upload its current project by publishing a PullProject order with the
     * upload path. When sie_online is not "1", a failure log is written and committed, and then an
     * exception is thrown.
     */
    @SDK.MethodService(description = "在线获取SMDC工程")
    public boolean pullSmdcProject(RecordSet rs, String smdc_entity_id) {
        // Set before the entity search, and kept on the meta for the rest of this call.
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                call("search_origin", Filter.equal("id", smdc_entity_id), Collections.singletonList("*"), 1, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            throw new AppException("没有相关实体信息：" + smdc_entity_id);
        }
        Map<String, Object> smdcEntityMap = entityMapList.get(0);
        //获取当前登录ip
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);
        String sieOnline = (String) smdcEntityMap.get("sie_online");
        if (!"1".equals(sieOnline)) {
            String msg = "获取SMDC工程失败：SMDC当前不在线，请确认在线后重新尝试";
            rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {
                {
                    put("belong_smdc", smdc_entity_id);
                    put("operation_time", new Date());
                    put("operation", "获取SMDC工程");
                    put("result", "失败");
                    put("remark", msg);
                    put("ip", requestIp);
                }
            });
            // Commits the log entry before the exception is raised.
            rs.getMeta().commit();
            throw new AppException(msg);
        }

        //下发获取工程指令
        final String topic = String.format("SIIOT/Edge/%s", smdcEntityMap.get("mark"));
        final long ts = System.currentTimeMillis();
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
        String sendStr = JSON.toJSONString(msg);
        // Same queue and field layout as enginIssued, with a different label.
        String message = smdc_entity_id + "|" + requestIp + "|" + topic + "|" + sendStr + "|获取工程";
        rs.getMeta().get("redis_utils").call("publish", "iiot:queue:data:order:project", message);
        return true;
    }

    /**
     * Reads the progress value stored under iiot:data:sync_pull_project plus the entity id, and
     * deletes the key once a non-blank value has been read, so each status is returned once; later
     * calls get nothing until a new value is written.
     */
    @SDK.MethodService(description = "获取在线获取SMDC工程执行进度状态")
    public String getPullSmdcStatus(RecordSet rs, String smdc_entity_id) {
        if (StringUtils.isBlank(smdc_entity_id)) {
            throw new AppException("smdc_entity_id不能为空");
        }
        String key = String.format("iiot:data:sync_pull_project:%s", smdc_entity_id);
        String result = (String) rs.getMeta().get("redis_utils").call("getString", key);
        if (StringUtils.isNotBlank(result)) {
            rs.getMeta().get("redis_utils").call("del", Arrays.asList(key));
        }
        return result;
    }

    /**
     * Reloads IOLink and TagInfo from each project's extracted files and passes them synchronously
     * to iiot_config_file_processor.syncByEdgeProject. With a blank smdcId every stored project is
     * processed, otherwise only the given one. A failing project is logged and skipped, and the
     * method returns false if any project failed.
     */
    @SDK.MethodService(description = "以工程协同的配置数据为准，修复对应的工程配置里面的数据")
    public boolean fixEdgeConfig(RecordSet rs, String smdcId) {
        Set<String> smdcIds = new HashSet<>();
        if (StringUtils.isBlank(smdcId)) {
            //全量数据修复
            List<Map<String, Object>> mapList = rs.search(null, Collections.singletonList("belong_smdc"), 1000000, 0, "");
            if (CollectionUtils.isEmpty(mapList)) {
                logger.warn("工程协同数据为空");
                return false;
            }
            List<String> belongSmdcs = mapList.stream().map(u -> (String) u.get("belong_smdc")).collect(Collectors.toList());
            smdcIds.addAll(belongSmdcs);
        } else {
            smdcIds.add(smdcId);
        }
        List<Map<String, Object>> edgeMapList = rs.search(Filter.in("belong_smdc", smdcIds),
                Arrays.asList("belong_smdc", "file_id", "unzip_path"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(edgeMapList)) {
            logger.warn("工程协同edgeMapList数据为空");
            return false;
        }
        //记录是否全部成功
        boolean result = true;

        for (Map<String, Object> edgeMap : edgeMapList) {
            final String id = (String) edgeMap.get("id");
            String filePath = (String) edgeMap.get("unzip_path");
            String fileId = (String) edgeMap.get("file_id");
            try {
                File folder = new File(filePath);
                // A missing folder is restored from file_id and the new path saved on that record,
                // as in enginIssued.
                if (Objects.isNull(folder.listFiles())) {
                    if (!StringUtils.isNotBlank(fileId)) {
                        throw new AppException("没有找到文件" + filePath);
                    }
                    logger.info("未找到文件，重新下载");
                    final String unzipPath = this.getUnzipPath(rs, fileId);
                    rs.browse(id).update(new HashMap<String, Object>() {{
                        put("unzip_path", unzipPath);
                    }});
                    filePath = unzipPath;
                    folder = new File(unzipPath);
                }
                File folderFile = Arrays.stream(folder.listFiles()).findFirst().get();
                String path = filePath + File.separator + folderFile.getName() + File.separator + "Modules";
                logger.info("工程协同-->path地址：{}", path);
                File[] files = new File(path).listFiles();
                if (Objects.isNull(files) || files.length == 0) {
                    throw new AppException(String.format("工程协同->地址%s未找到文件", path));
                }
                //找到这三个配置文件，并读取同时转换为map
                Map<String, String> fileContentMap = Arrays.stream(files)
                        .filter(File::isFile)
                        .filter(file -> file.getName().equals("IOLink.scfg")
                                || file.getName().equals("TagInfo.scfg")
                                || file.getName().equals("IOTService.scfg"))
                        .collect(Collectors.toMap(File::getName, FileUtils::readFileToString));
                // Only the two file contents are sent here, without the binding maps built by
                // enginIssued.
                Map<String, String> fileMap = new HashMap<>();
                fileMap.put("iolink", fileContentMap.get("IOLink.scfg"));
                fileMap.put("taginfo", fileContentMap.get("TagInfo.scfg"));
                rs.getMeta().get("iiot_config_file_processor").call("syncByEdgeProject", fileMap);

            } catch (Exception e) {
                logger.error("工程协同数据同步到工程配置失败：SMDC ID:" + edgeMap.get("belong_smdc"));
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

}
