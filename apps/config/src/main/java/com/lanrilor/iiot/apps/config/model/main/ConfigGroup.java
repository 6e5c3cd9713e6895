/*
 * Serves group trees, device lists and group edits for one SMDC gateway, identified by smdc_id.
 * The group hierarchy lives as a JSON string in the "group" field of the iiot_edgesync record
 * whose belong_smdc equals smdc_id. It parses into a map whose "IO" and "Tag" lists hold group
 * maps with id, full_name, parent_id and name keys. Read methods strip a trailing dot from each
 * full_name and append devices from iiot_edgesync_iotag and tags from iiot_edgesync_engintag. When
 * no such record exists, they use iolink devices and tag variables of the entities whose gateway
 * is smdc_id. Write methods parse the same JSON, change a list, rename dependent rows by dotted
 * prefix and write the whole group map back.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.config.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_group", displayName = "工程分组模型", type = SDK.Model.ModelType.Data)
public class ConfigGroup extends Model {

    /**
     * Model fields declared through the platform Property builder; the methods below never touch
     * these statics and work on plain maps with the same key names instead.
     */
    static Property parent_id = Property.String().displayName("父级ID");
    static Property parent_name = Property.String().displayName("父级名称");
    static Property name = Property.String().displayName("分组名称");
    static Property full_name = Property.String().displayName("分组全名称");
    static Property type = Property.String().displayName("数据类型，包含device、group、tag");

    /**
     * Used only by repairEnginTagData, which logs and swallows its own failures.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigGroup.class);

    /**
     * Returns a map with "IO" and "Tag" lists: stored groups first, then devices or tags, then the
     * built-in default tags at the end of "Tag". keyWord narrows devices and tags but not the
     * stored groups. getAll chooses between a 20-row and a 100000-row fetch in both installers.
     */
    @SDK.MethodService(description = "获取工程分组信息")
    public Map<String, List<Map<String, String>>> getGroupTree(RecordSet rs, String smdc_id, String keyWord, Boolean getAll) {
        if (StringUtils.isBlank(smdc_id)) {
            throw new AppException("smdc_id不能为空");
        }
        // A null getAll means the short 20-row fetch, so the UI gets only a first page of devices
        // and tags unless it asks for all.
        if (getAll == null) {
            getAll = false;
        }
        // Only the first matching edgesync row is used (limit 1), so a gateway is treated as
        // owning at most one synced project.
        List<Map<String, Object>> edgeMapList = rs.getMeta().get("iiot_edgesync")
                .search(Filter.equal("belong_smdc", smdc_id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(edgeMapList)) {
            Map<String, Object> edgeMap = edgeMapList.get(0);
            String edgeId = (String) edgeMap.get("id");
            String groupStr = (String) edgeMap.get("group");
            // The parsed lists hold mutable maps; the loops below edit them in place, and the same
            // objects are returned, so nothing is written back to the database here.
            Map<String, List<Map<String, String>>> groupMapList = JSON.parseObject(groupStr, Map.class);
            List<Map<String, String>> IOList = groupMapList.get("IO");
            List<Map<String, String>> tagList = groupMapList.get("Tag");
            // Removes a single trailing dot, e.g. "IO.Line1." becomes "IO.Line1". Whatever type
            // was stored, each stored entry is relabelled "group" so the UI can tell groups from
            // devices.
            IOList.forEach(u -> {
                String fullName = u.get("full_name");
                if (fullName.endsWith(".")) {
                    u.put("full_name", fullName.substring(0, fullName.length() - 1));
                }
                u.put("type", "group");
            });
            tagList.forEach(u -> {
                String fullName = u.get("full_name");
                if (fullName.endsWith(".")) {
                    u.put("full_name", fullName.substring(0, fullName.length() - 1));
                }
                u.put("type","group");
            });
            // Devices are appended after the groups. installTagInfo also appends the default tags,
            // so that call must stay exactly once per request or defaults would repeat.
            installIoLink(rs, smdc_id, edgeId, IOList, keyWord,getAll);
            installTagInfo(rs, smdc_id, edgeId, tagList, keyWord,getAll);
            return groupMapList;
        }

        //iiot_edgesync表中没有对应记录的处理
        Map<String, List<Map<String, String>>> groupMapList = new HashMap<>();
        groupMapList.put("IO", new LinkedList<>());
        groupMapList.put("Tag", new LinkedList<>());

        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("gateway", smdc_id), Collections.singletonList("id"), 100000, 0, "");
        // Without any entity on this gateway, the Tag list holds only the default tags and IO
        // stays empty.
        if (CollectionUtils.isEmpty(entityMapList)) {
            installTagDefault(smdc_id, groupMapList.get("Tag"));
            return groupMapList;
        }
        List<String> entityIds = entityMapList.stream().map(u -> (String) u.get("id"))
                .collect(Collectors.toList());
        // IO first, then Tag; installConfigTagInfo also adds the defaults.
        installConfigIoLink(rs, groupMapList, smdc_id, entityIds);
        installConfigTagInfo(rs, groupMapList, smdc_id, entityIds);

        return groupMapList;
    }

    /**
     * Returns only the IO groups as a nested tree, with no devices attached, built from parent_id
     * links. An empty list is returned when the gateway has no synced project.
     */
    @SDK.MethodService(description = "获取工程IO分组信息")
    public List<Map<String, Object>> getIoGroupTree(RecordSet rs, String smdc_id) {
        if (StringUtils.isBlank(smdc_id)) {
            throw new AppException("smdc_id不能为空");
        }
        List<Map<String, Object>> edgeMapList = rs.getMeta().get("iiot_edgesync")
                .search(Filter.equal("belong_smdc", smdc_id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(edgeMapList)) {
            Map<String, Object> edgeMap = edgeMapList.get(0);
            String groupStr = (String) edgeMap.get("group");
            Map<String, List<Map<String, String>>> groupMapList = JSON.parseObject(groupStr, Map.class);
            List<Map<String, String>> IOList = groupMapList.get("IO");
            // Same trailing-dot trim and "group" relabelling as in getGroupTree, so ids and
            // parent_id values compare on the trimmed form.
            IOList.forEach(u -> {
                String fullName = u.get("full_name");
                if (fullName.endsWith(".")) {
                    u.put("full_name", fullName.substring(0, fullName.length() - 1));
                }
                u.put("type", "group");
            });
            return ioToProgramEasyList(rs,IOList);
        }

        //iiot_edgesync表中没有对应记录的处理
        return new ArrayList<>();
    }

    /**
     * Lists devices sitting directly under one IO group, paged by offset and limit. Without a
     * synced project it falls back to every iolink device of the gateway's entities, with no group
     * filter and no paging.
     */
    @SDK.MethodService(description = "根据分组获取设备列表")
    public List<Map<String, String>> getDeviceByGroup(RecordSet rs, String smdc_id, String group, Integer limit, Integer offset) {
        if (StringUtils.isBlank(smdc_id)) {
            throw new AppException("smdc_id不能为空");
        }
        List<Map<String, String>> result = new LinkedList<>();
        List<Map<String, Object>> edgeMapList = rs.getMeta().get("iiot_edgesync")
                .search(Filter.equal("belong_smdc", smdc_id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(edgeMapList)) {
            Map<String, Object> edgeMap = edgeMapList.get(0);
            String edgeId = (String) edgeMap.get("id");
            Filter filter = Filter.equal("edge_id", edgeId);
            // Selects candidate rows by matching device_name against the group name plus a dot;
            // the stream below then discards deeper descendants.
            filter.and(Filter.rlike("device_name", group + "."));
            List<Map<String, Object>> iotagMapList = rs.getMeta().get("iiot_edgesync_iotag")
                    .search(filter, Arrays.asList("device_name", "old_device_name"),
                            10000000, 0, "");
            if (CollectionUtils.isNotEmpty(iotagMapList)) {
                // Keeps only direct children. With group "IO.A", device "IO.A.Pump1" leaves
                // "Pump1" and is kept, while "IO.A.B.Pump2" leaves "B.Pump2", which still has a
                // dot, and is dropped.
                iotagMapList = iotagMapList.stream().filter(u -> {
                    String deviceName = (String) u.get("device_name");
                    String deviceNameTemp = deviceName.replace(group + ".", "");
                    if (deviceNameTemp.contains(".")) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());

                // The page end is offset plus limit, and 0 is read as a default page of 100. For
                // example, offset 0 and limit 0 give rows 0–99, and offset 20 and limit 10 give
                // rows 20–29. Math.min clamps both bounds, so an offset past the end yields an
                // empty page.
                int endIndex = offset + limit;
                endIndex = endIndex == 0 ? 100 : endIndex;
                iotagMapList = iotagMapList.subList(Math.min(offset, iotagMapList.size()), Math.min(endIndex, iotagMapList.size()));
                List<String> deviceNames = iotagMapList.stream().map(u -> (String) u.get("device_name"))
                        .collect(Collectors.toList());

                for (String deviceName : deviceNames) {
                    // Both branches produce the same fields: name, displayName and tooltip take
                    // the last dotted segment. For example, "IO.A.Pump1" gives "Pump1" with id
                    // smdc_id + ".IO.A.Pump1".
                    String[] splitDeviceName = deviceName.split("\\.");
                    Map<String, String> deviceMap = new HashMap<>();
                    deviceMap.put("type", "device");
                    if (splitDeviceName.length == 2) {
                        deviceMap.put("id", String.format("%s.%s", smdc_id, deviceName));
                        deviceMap.put("displayName", splitDeviceName[1]);
                        deviceMap.put("name", splitDeviceName[1]);
                        deviceMap.put("tooltip", splitDeviceName[1]);
                        deviceMap.put("full_name", deviceName);
                    } else {
                        deviceMap.put("id", String.format("%s.%s", smdc_id, deviceName));
                        deviceMap.put("name", splitDeviceName[splitDeviceName.length - 1]);
                        deviceMap.put("displayName", splitDeviceName[splitDeviceName.length - 1]);
                        deviceMap.put("tooltip", splitDeviceName[splitDeviceName.length - 1]);
                        deviceMap.put("full_name", deviceName);
                    }
                    result.add(deviceMap);
                }
            }
            return result;
        }
        //iiot_edgesync表中没有对应记录的处理
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("gateway", smdc_id), Collections.singletonList("id"), 100000, 0, "");
        if (CollectionUtils.isEmpty(entityMapList)) {
            return result;
        }
        List<String> entityIds = entityMapList.stream().map(u -> (String) u.get("id"))
                .collect(Collectors.toList());

        // Up to 100000 device rows are read by the entity ids gathered above.
        List<Map<String, Object>> deviceMapList = rs.getMeta().get("iiot_config_iolink_device")
                .search(Filter.in("EntityId", entityIds), Collections.singletonList("Name"), 100000, 0, "");
        if (CollectionUtils.isNotEmpty(deviceMapList)) {
            List<String> deviceNames = deviceMapList.stream().map(u -> (String) u.get("Name")).collect(Collectors.toList());
            for (String deviceName : deviceNames) {
                Map<String, String> deviceMap = new HashMap<>();
                deviceMap.put("type", "device");
                deviceMap.put("id", String.format("%s.%s", smdc_id, deviceName));
                deviceMap.put("name", deviceName);
                deviceMap.put("displayName", deviceName);
                deviceMap.put("tooltip", deviceName);
                deviceMap.put("full_name", String.format("%s.%s", "IO", deviceName));
                result.add(deviceMap);
            }
        }

        return result;
    }

    /**
     * Appends device entries to IOList, deriving each parent from the dotted device_name. With
     * smdc_id "S1", "IO.A.Pump1" gives id "S1.IO.A.Pump1", parent_name "A", parent_id "S1.IO.A"
     * and name "Pump1". A two-segment name such as "IO.Pump1" gets empty parent fields and so sits
     * at the root.
     */
    private void installIoLink(RecordSet rs, String smdc_id, String edgeId, List<Map<String, String>> IOList, String keyWord,Boolean getAll) {
        Filter filter = Filter.equal("edge_id", edgeId);
        if (StringUtils.isNotBlank(keyWord)) {
            filter = filter.and(Filter.like("device_name", keyWord));
        }
        // 20 rows when only a preview is wanted, otherwise up to 100000; no offset is applied.
        Integer limit = getAll ? 100000 : 20;
        List<Map<String, Object>> iotagMapList = rs.getMeta().get("iiot_edgesync_iotag")
                .search(filter, Arrays.asList("device_name", "old_device_name"),
                        limit, 0, "");
        if (CollectionUtils.isNotEmpty(iotagMapList)) {
            List<String> deviceNames = iotagMapList.stream().map(u -> (String) u.get("device_name"))
                    .collect(Collectors.toList());
            for (String deviceName : deviceNames) {
                String[] splitDeviceName = deviceName.split("\\.");
                Map<String, String> deviceMap = new HashMap<>();
                deviceMap.put("type", "device");
                if (splitDeviceName.length == 2) {
                    deviceMap.put("id", String.format("%s.%s", smdc_id, deviceName));
                    deviceMap.put("parent_name", "");
                    deviceMap.put("parent_id", "");
                    deviceMap.put("name", splitDeviceName[1]);
                    deviceMap.put("full_name", deviceName);
                } else {
                    deviceMap.put("id", String.format("%s.%s", smdc_id, deviceName));
                    deviceMap.put("parent_name", splitDeviceName[splitDeviceName.length - 2]);
                    // parent_id is everything before the last dot, prefixed with smdc_id, so it
                    // equals the id a device one level up would get. deleteGroup relies on this
                    // form to detect children.
                    int lastDotIndex = deviceName.lastIndexOf('.');
                    String temp = deviceName.substring(0, lastDotIndex);
                    deviceMap.put("parent_id", String.format("%s.%s", smdc_id, temp));
                    deviceMap.put("name", splitDeviceName[splitDeviceName.length - 1]);
                    deviceMap.put("full_name", deviceName);
                }
                IOList.add(deviceMap);
            }
        }
    }

    /**
     * Appends tag entries to tagList using the same parent derivation as installIoLink, then adds
     * the default tags. If any fetched row lacks a Name, it first triggers a repair that re-reads
     * the project; the entries built here still come from the rows already fetched.
     */
    private void installTagInfo(RecordSet rs, String smdc_id, String edgeId, List<Map<String, String>> tagList, String keyWord,Boolean getAll) {
        Filter filter = Filter.equal("edge_id", edgeId);
        if (StringUtils.isNotBlank(keyWord)) {
            filter = filter.and(Filter.like("tag_name", keyWord));
        }
        Integer limit = getAll ? 100000 : 20;
        List<Map<String, Object>> engintagMapList = rs.getMeta().get("iiot_edgesync_engintag")
                .search(filter, Arrays.asList("tag_name", "Name"),
                        limit, 0, "");
        if (CollectionUtils.isNotEmpty(engintagMapList)) {
            List<String> tagNames = engintagMapList.stream().map(u -> (String) u.get("tag_name"))
                    .collect(Collectors.toList());
            // A null Name marks rows synced without tag details. The repair runs synchronously
            // before the loop but swallows its own errors, so this method continues either way.
            if (engintagMapList.stream().anyMatch(u -> u.get("Name") == null)) {
                repairEnginTagData(rs, edgeId);
            }
            for (String tagName : tagNames) {
                // A trailing dot is stripped before splitting, so "Tag.A.Temp." is handled as
                // "Tag.A.Temp" and its id carries no trailing dot.
                if(tagName.endsWith(".")){
                    tagName = tagName.substring(0, tagName.length() - 1);
                }
                String[] splitTagName = tagName.split("\\.");
                Map<String, String> tagMap = new HashMap<>();
                tagMap.put("type", "tag");
                if (splitTagName.length == 2) {
                    tagMap.put("id", String.format("%s.%s", smdc_id, tagName));
                    tagMap.put("parent_name", "");
                    tagMap.put("parent_id", "");
                    tagMap.put("name", splitTagName[1]);
                    tagMap.put("full_name", tagName);
                } else {
                    tagMap.put("id", String.format("%s.%s", smdc_id, tagName));

                    tagMap.put("parent_name", splitTagName[splitTagName.length - 2]);
                    int lastDotIndex = tagName.lastIndexOf('.');
                    String temp = tagName.substring(0, lastDotIndex);
                    tagMap.put("parent_id", String.format("%s.%s", smdc_id, temp));

                    tagMap.put("name", splitTagName[splitTagName.length - 1]);

                    tagMap.put("full_name", tagName);
                }
                tagList.add(tagMap);
            }
        }
        // Runs even when no rows matched, so the Tag list always ends with the defaults on this
        // path.
        installTagDefault(smdc_id, tagList);
    }

    /**
     * Adds every iolink device of the given entities as a root IO entry (empty parent fields),
     * with full_name "IO.<Name>" and id smdc_id + "." + Name.
     */
    private void installConfigIoLink(RecordSet rs, Map<String, List<Map<String, String>>> groupMapList, String smdc_id, List<String> entityIds) {
        List<Map<String, Object>> deviceMapList = rs.getMeta().get("iiot_config_iolink_device")
                .search(Filter.in("EntityId", entityIds), Collections.singletonList("Name"), 100000, 0, "");
        if (CollectionUtils.isNotEmpty(deviceMapList)) {
            List<String> deviceNames = deviceMapList.stream().map(u -> (String) u.get("Name")).collect(Collectors.toList());
            for (String deviceName : deviceNames) {
                Map<String, String> deviceMap = new HashMap<>();
                deviceMap.put("type", "device");
                deviceMap.put("id", String.format("%s.%s", smdc_id, deviceName));

                deviceMap.put("parent_name", "");
                deviceMap.put("parent_id", "");

                deviceMap.put("name", deviceName);

                deviceMap.put("full_name", String.format("%s.%s", "IO", deviceName));
                groupMapList.get("IO").add(deviceMap);
            }
        }
    }

    /**
     * Adds every tag variable of the given entities as a root Tag entry with full_name
     * "Tag.<Name>", then the default tags.
     */
    private void installConfigTagInfo(RecordSet rs, Map<String, List<Map<String, String>>> groupMapList, String smdc_id, List<String> entityIds) {
        List<Map<String, Object>> tagMapList = rs.getMeta().get("iiot_config_tag_variable")
                .search(Filter.in("EntityId", entityIds), Collections.singletonList("Name"), 100000, 0, "");
        if (CollectionUtils.isNotEmpty(tagMapList)) {
            List<String> tagNames = tagMapList.stream().map(u -> (String) u.get("Name")).collect(Collectors.toList());
            for (String tagName : tagNames) {
                Map<String, String> tagMap = new HashMap<>();
                tagMap.put("type", "tag");
                tagMap.put("id", String.format("%s.%s", smdc_id, tagName));

                tagMap.put("parent_name", "");
                tagMap.put("parent_id", "");

                tagMap.put("name", tagName);

                tagMap.put("full_name", String.format("%s.%s", "Tag", tagName));
                groupMapList.get("Tag").add(tagMap);
            }
        }
        installTagDefault(smdc_id, groupMapList.get("Tag"));
    }

    /**
     * Appends a fixed list of 45 built-in tag names, each as a root entry typed "default". With
     * smdc_id "S1", "Now" gets id "S1.Now" and full_name "Tag.Now"; the id has no "Tag." segment.
     * Nothing checks for duplicates, so each caller path invokes this exactly once.
     */
    private void installTagDefault(String smdc_id, List<Map<String, String>> tagList) {
        List<String> defaultTagNames = new LinkedList<>();
        defaultTagNames.add("Now");
        defaultTagNames.add("Year");
        defaultTagNames.add("Month");
        defaultTagNames.add("Day");
        defaultTagNames.add("Hour");
        defaultTagNames.add("Minute");
        defaultTagNames.add("Second");
        defaultTagNames.add("Date");
        defaultTagNames.add("Time");
        defaultTagNames.add("DayOfWeek");
        defaultTagNames.add("IsAM");
        defaultTagNames.add("RunningTime");
        defaultTagNames.add("WorkState");
        defaultTagNames.add("StartTime");
        defaultTagNames.add("GatewayStartTime");
        defaultTagNames.add("ProjectName");
        defaultTagNames.add("Version");
        defaultTagNames.add("AuthorizationStatus");
        defaultTagNames.add("MachineName");
        defaultTagNames.add("SN");
        defaultTagNames.add("OSVersion");
        defaultTagNames.add("IOCount");
        defaultTagNames.add("TagCount");
        defaultTagNames.add("AlarmCount");
        defaultTagNames.add("MaxDeviceCount");
        defaultTagNames.add("MaxTagCount");
        defaultTagNames.add("MaxUserCount");
        defaultTagNames.add("Interval");
        defaultTagNames.add("ExpiryTime");
        defaultTagNames.add("IsRddcConnected");
        defaultTagNames.add("DatabaseStatus");
        defaultTagNames.add("MachineType");
        defaultTagNames.add("ServiceMemory");
        defaultTagNames.add("GatewayMemory");
        defaultTagNames.add("GatewayAvailMemory");
        defaultTagNames.add("ServiceMemoryRate");
        defaultTagNames.add("GatewayDiskInfo");
        defaultTagNames.add("DeviceCount");
        defaultTagNames.add("DeviceRunCount");
        defaultTagNames.add("DeviceStandbyCount");
        defaultTagNames.add("CPULoad");
        defaultTagNames.add("ProductType");
        defaultTagNames.add("ProductName");
        defaultTagNames.add("IOTReportMode");
        defaultTagNames.add("Pid");

        for (String defaultTagName : defaultTagNames) {
            // Each iteration builds a new anonymous HashMap subclass whose initializer captures
            // smdc_id and the current name.
            tagList.add(new HashMap<String, String>() {{
                put("id", String.format("%s.%s", smdc_id, defaultTagName));

                put("parent_name", "");
                put("parent_id", "");

                put("name", defaultTagName);

                put("full_name", "Tag." + defaultTagName);
                put("type", "default");
            }
            });
        }
    }

    /**
     * Rebuilds tag details for one edge project. It reloads the edgesync row and the gateway
     * entity with its connection fields, and asks the edgesync model to re-read the project at
     * unzip_path. The tag details from that read are copied onto matching engintag rows, and a
     * file sync is queued asynchronously. Any exception, including the not-found one below, is
     * caught and only logged.
     */
    private void repairEnginTagData(RecordSet rs, String edgeId) {

        try {
            RecordSet edgeSyncRs = rs.getMeta().get("iiot_edgesync");
            List<Map<String, Object>> edgeMapList = edgeSyncRs.search(Filter.equal("id", edgeId), Collections.singletonList("*"),
                    1, 0, "");
            if (CollectionUtils.isEmpty(edgeMapList)) {
                return;
            }
            Map<String, Object> edgeMap = edgeMapList.get(0);

            // unzip_path and belong_smdc come from the freshly read row rather than the caller, so
            // only edgeId is needed as input.
            String unzipPath = (String) edgeMap.get("unzip_path");
            String smdcEntityId = (String) edgeMap.get("belong_smdc");
            RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
            // search_origin is invoked through call, and its untyped result is cast to a list of
            // row maps; the four listed fields are what getEdgeProjectResult receives as the
            // entity map.
            List<Map<String, Object>> smdcEntityMapList = (List<Map<String, Object>>) entityRs.call("search_origin", Filter.equal("id", smdcEntityId),
                    Arrays.asList("id", "mark", "conn_account", "conn_password"), 1, 0, "");
            if (CollectionUtils.isEmpty(smdcEntityMapList)) {
                throw new AppException("未找到SMDC实体【{}】信息", smdcEntityId);
            }
            Map<String, Object> smdcEntityMap = smdcEntityMapList.get(0);
            // The result map is read by key below: tagInfoString feeds tag parsing, and the other
            // strings and maps are forwarded unchanged in the sync message.
            Map<String, Object> getEdgeProjectResult = (Map<String, Object>) edgeSyncRs.call("getEdgeProjectResult", edgeSyncRs.browse(edgeId), unzipPath, smdcEntityMap);
            String tagInfoString = (String) getEdgeProjectResult.get("tagInfoString");
            List<Map<String, Object>> tagMap = new LinkedList<>();
            // tagMap starts empty and is read only after this call; if it is still empty, no row
            // is updated and no sync is queued.
            edgeSyncRs.call("get_tagMap1", tagMap, tagInfoString, edgeId);
            if (CollectionUtils.isEmpty(tagMap)) {
                return;
            }
            RecordSet tagRs = rs.getMeta().get("iiot_edgesync_engintag");
            List<Map<String, Object>> engintagMapList = tagRs.search(Filter.equal("edge_id", edgeId),
                    Arrays.asList("tag_name", "Description", "MinValue", "MaxValue", "ClassType", "InitValue", "Unit", "Name"),
                    100000, 0, "");
            if (CollectionUtils.isEmpty(engintagMapList)) {
                return;
            }
            for (Map<String, Object> engintagMap : engintagMapList) {
                String tagName = (String) engintagMap.get("tag_name");
                // Matches by exact tag_name with a linear scan per row, so the cost grows with
                // rows times parsed tags; only the first parsed match is used.
                Optional<Map<String, Object>> optionalMap = tagMap.stream().filter(u -> tagName.equals(u.get("tag_name"))).findFirst();
                if (optionalMap.isPresent()) {
                    Map<String, Object> tag = optionalMap.get();
                    engintagMap.put("Description", tag.get("Description"));
                    engintagMap.put("MinValue", tag.get("MinValue"));
                    engintagMap.put("MaxValue", tag.get("MaxValue"));
                    engintagMap.put("ClassType", tag.get("ClassType"));
                    engintagMap.put("InitValue", tag.get("InitValue"));
                    engintagMap.put("Unit", tag.get("Unit"));
                    engintagMap.put("Name", tag.get("Name"));
                    // Relies on each search result carrying the row "id" besides the listed
                    // fields; only rows with a parsed match are updated, and the others keep their
                    // null Name.
                    String id = (String) engintagMap.get("id");
                    tagRs.browse(id).update(engintagMap);
                }
            }
            //消息体信息
            Map<String, Object> fileMap = new HashMap<>();
            // The message bundles the gateway entity id with every project artifact from
            // getEdgeProjectResult.
            fileMap.put("smdcEntityId", smdcEntityId);
            fileMap.put("iotService", getEdgeProjectResult.get("iotServiceString"));
            fileMap.put("iolink", getEdgeProjectResult.get("ioLinkString"));
            fileMap.put("taginfo", getEdgeProjectResult.get("tagInfoString"));
            fileMap.put("deviceName2EntityId", getEdgeProjectResult.get("deviceName2EntityIdMap"));
            fileMap.put("tagName2EntityAndProperty", getEdgeProjectResult.get("tagName2EntityAndProperty"));
            fileMap.put("entityId2PropertySetting", getEdgeProjectResult.get("entityId2PropertySetting"));

            // Queued with callAsync, so this method returns without waiting for the file
            // processor.
            rs.getMeta().get("iiot_config_file_processor").callAsync("syncByEdgeProject", fileMap);

        } catch (Exception e) {
            logger.error("repairEnginTagData异常：", e);
        }

    }

    /**
     * Turns the flat IO list into a nested tree of displayName/name/tooltip/children maps. Roots
     * are entries with a blank parent_id, and children are found by matching parent_id to an
     * entry's id. Entries whose parent_id matches no id never appear.
     */
    private List<Map<String, Object>> ioToProgramEasyList(RecordSet rs, List<Map<String, String>> IOList) {
        if (CollectionUtils.isEmpty(IOList)) {
            return new LinkedList<>();
        }
        List<Map<String, String>> firstList = IOList.stream().filter(bean -> StringUtils.isBlank(bean.get("parent_id"))).collect(Collectors.toList());
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, String> firstItem : firstList) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("displayName", firstItem.get("name"));
            resultItem.put("name", firstItem.get("name"));
            resultItem.put("tooltip", firstItem.get("name"));
            List<Map<String, Object>> childrenByCurrent = getGroupChildren(rs,IOList, firstItem.get("id").toString());
            resultItem.put("children", childrenByCurrent);
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Each call rescans the whole list for children of currentId and then recurses into each
     * child, so the work grows roughly with the square of the list size.
     */
    private List<Map<String, Object>> getGroupChildren(RecordSet rs, List<Map<String, String>> IOList, String currentId) {
        List<Map<String, String>> childrenList = IOList.stream().filter(bean -> currentId.equals(bean.get("parent_id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(childrenList)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, String> childrenItem : childrenList) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("displayName", childrenItem.get("name"));
            resultItem.put("name", childrenItem.get("name"));
            resultItem.put("tooltip", childrenItem.get("name"));
            List<Map<String, Object>> childrenByCurrent = getGroupChildren(rs,IOList, childrenItem.get("id").toString());
            resultItem.put("children", childrenByCurrent);
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Adds one group map to the IO or Tag list chosen by the prefix of its full_name, after a
     * duplicate check. The whole group map is then saved, creating the edgesync row with
     * belong_smdc when none exists. valueMap is stored as given.
     */
    @SDK.MethodService(description = "新增分组信息")
    public boolean createGroup(RecordSet rs, String smdc_id, Map<String, Object> valueMap) {
        if (StringUtils.isBlank(smdc_id)) {
            throw new AppException("smdc_id参数不能为空");
        }
        if (MapUtils.isEmpty(valueMap)) {
            throw new AppException("valueMap参数不能为空");
        }
        RecordSet edgeSyncRs = rs.getMeta().get("iiot_edgesync");
        List<Map<String, Object>> edgeMapList = edgeSyncRs
                .search(Filter.equal("belong_smdc", smdc_id), Collections.singletonList("*"), 1, 0, "");
        Map<String, List<Map<String, Object>>> groupMapList;

        if (CollectionUtils.isNotEmpty(edgeMapList)) {
            Map<String, Object> edgeMap = edgeMapList.get(0);
            String groupStr = (String) edgeMap.get("group");
            groupMapList = JSON.parseObject(groupStr, Map.class);
        } else {
            groupMapList = new HashMap<>();
            groupMapList.put("IO", new ArrayList<>());
            groupMapList.put("Tag", new ArrayList<>());
        }

        String full_name = (String) valueMap.get("full_name");
        List<Map<String, Object>> IOList = groupMapList.get("IO");
        List<Map<String, Object>> tagList = groupMapList.get("Tag");
        //判断full_name是否以"."结尾，修改为去掉"."结尾
        for(Map<String, Object> ioMap : IOList){
            String fullName = (String) ioMap.get("full_name");
            if(fullName.endsWith(".")){
                String name = fullName.substring(0, fullName.length() - 1);
                ioMap.put("full_name", name);
            }
        }
        for(Map<String, Object> tagMap : tagList){
            String fullName = (String) tagMap.get("full_name");
            if(fullName.endsWith(".")){
                String name = fullName.substring(0, fullName.length() - 1);
                tagMap.put("full_name", name);
            }
        }
        // A full_name starting with neither prefix adds nothing, yet the trimmed group map is
        // still saved below.
        if(full_name.startsWith("IO")){
            if(CollectionUtils.isNotEmpty(IOList)){
                boolean exists = IOList.stream().anyMatch(u -> full_name.equals(u.get("full_name")));
                if(exists){
                    throw new AppException("已存在相同的分组名称，请修改后再保存");
                }
            }
            IOList.add(valueMap);
        }else if(full_name.startsWith("Tag")){
            if(CollectionUtils.isNotEmpty(tagList)){
                boolean exists = tagList.stream().anyMatch(u -> full_name.equals(u.get("full_name")));
                if(exists){
                    throw new AppException("已存在相同的分组名称，请修改后再保存");
                }
            }
            tagList.add(valueMap);
        }

        // With no existing row, a new edgesync record is created holding only belong_smdc and the
        // group map.
        if (CollectionUtils.isEmpty(edgeMapList)) {
            edgeSyncRs.create(new HashMap<String, Object>() {{
                put("belong_smdc", smdc_id);
                put("group", groupMapList);
            }});
        } else {
            Map<String, Object> edgeMap = edgeMapList.get(0);
            String edgeId = (String) edgeMap.get("id");
            edgeSyncRs.browse(edgeId).update(new HashMap<String, Object>() {{
                put("group", groupMapList);
            }});
        }
        return true;
    }

    /**
     * Replaces a stored group and cascades a full_name change to dependent rows. The old entry is
     * found by id in the list chosen by the old name's prefix. newGroupMap is appended at the end,
     * so the list order changes. Requires an existing edgesync row.
     */
    @SDK.MethodService(description = "修改分组信息")
    public boolean updateGroup(RecordSet rs, String smdc_id, Map<String, Object> oldGroupMap, Map<String, Object> newGroupMap) {
        if (StringUtils.isBlank(smdc_id)) {
            throw new AppException("smdc_id参数不能为空");
        }
        if (MapUtils.isEmpty(oldGroupMap)) {
            throw new AppException("oldGroupMap参数不能为空");
        }
        if (MapUtils.isEmpty(newGroupMap)) {
            throw new AppException("newGroupMap参数不能为空");
        }

        RecordSet edgeSyncRs = rs.getMeta().get("iiot_edgesync");
        List<Map<String, Object>> edgeMapList = edgeSyncRs
                .search(Filter.equal("belong_smdc", smdc_id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeMapList)) {
            throw new AppException("未找到对应的工程协同工程信息,smdc_id:" + smdc_id);
        }
        Map<String, Object> edgeMap = edgeMapList.get(0);
        String edgeId = (String) edgeMap.get("id");

        String groupStr = (String) edgeMap.get("group");
        Map<String, List<Map<String, Object>>> groupMapList = JSON.parseObject(groupStr, Map.class);
        //判断full_name是否以"."结尾，修改为去掉"."结尾
        removeEndDot(groupMapList);

        String oldFullName = (String) oldGroupMap.get("full_name");
        String newFullName = (String) newGroupMap.get("full_name");
        String oldId = (String) oldGroupMap.get("id");
        //替换分组对象
        if(oldFullName.startsWith("IO")){
            Map<String,String> old2NewMap = new HashMap<>();
            List<Map<String, Object>> IOList = groupMapList.get("IO");
            // Removes only the first entry whose id equals oldId; if none matches, nothing is
            // removed and newGroupMap is still added.
            for (int i = 0; i < IOList.size(); i++) {
                Map<String, Object> map = IOList.get(i);
                String id = (String) map.get("id");
                if(id.equals(oldId)){
                    IOList.remove(i);
                    break;
                }
            }
            IOList.add(newGroupMap);
            //更新设备全名称
            if(!newFullName.equals(oldFullName)){
                // Appending the dot limits the rename to names under this group. With old "IO.A"
                // and new "IO.B", "IO.A.Pump1" becomes "IO.B.Pump1", while "IO.AB.Pump2" does not
                // contain "IO.A." and keeps its name.
                String dotOldDeviceName = oldFullName+".";
                String dotNewDeviceName = newFullName+".";
                Filter filter = Filter.equal("edge_id", edgeId);
                filter.and(Filter.rlike("device_name", dotOldDeviceName));
                RecordSet ioTagRs = rs.getMeta().get("iiot_edgesync_iotag");
                List<Map<String, Object>> ioTagMapList = ioTagRs.search(filter, Arrays.asList("device_name", "old_device_name"), 100000, 0, "");
                if(CollectionUtils.isNotEmpty(ioTagMapList)){
                    for (Map<String, Object> ioTagMap : ioTagMapList){
                        String deviceName = (String) ioTagMap.get("device_name");
                        String oldDeviceName = (String) ioTagMap.get("old_device_name");
                        // old_device_name is filled only once, so repeated renames keep the name
                        // the device had before its first rename.
                        if(StringUtils.isBlank(oldDeviceName)){
                            ioTagMap.put("old_device_name",deviceName);
                        }
                        String replaceDeviceName = deviceName.replace(dotOldDeviceName,dotNewDeviceName);
                        ioTagMap.put("device_name",replaceDeviceName);
                        // Only names that actually changed go into the map that drives the iolink
                        // device update.
                        if(!replaceDeviceName.equals(deviceName)){
                            old2NewMap.put(deviceName,replaceDeviceName);
                        }
                        String id = (String) ioTagMap.get("id");
                        ioTagRs.browse(id).update(ioTagMap);
                    }
                }
                //同步IOLink设备信息
                rs.callAsync("syncIoLinkDevice",smdc_id,old2NewMap);
            }
        }else if(oldFullName.startsWith("Tag")){
            List<Map<String, Object>> tagList = groupMapList.get("Tag");
            for (int i = 0; i < tagList.size(); i++) {
                Map<String, Object> map = tagList.get(i);
                String id = (String) map.get("id");
                if(id.equals(oldId)){
                    tagList.remove(i);
                    break;
                }
            }
            // Tag rows get the same dotted-prefix rename but keep no old name, and are written in
            // one batchUpdate.
            if(!newFullName.equals(oldFullName)){
                String dotOldTagName = oldFullName+".";
                String dotNewTagName = newFullName+".";
                Filter filter = Filter.equal("edge_id", edgeId);
                filter.and(Filter.rlike("tag_name", dotOldTagName));
                RecordSet engintagRs = rs.getMeta().get("iiot_edgesync_engintag");
                List<Map<String, Object>> engintagMapList = engintagRs.search(filter, Collections.singletonList("tag_name"), 100000, 0, "");
                if(CollectionUtils.isNotEmpty(engintagMapList)){
                    for (Map<String, Object> tagMap : engintagMapList){
                        String tagName = (String) tagMap.get("tag_name");
                        tagName = tagName.replace(dotOldTagName,dotNewTagName);
                        tagMap.put("tag_name",tagName);
                    }
                    engintagRs.batchUpdate(engintagMapList);
                }
            }
            tagList.add(newGroupMap);
        }

        // The whole group map is written back, including entries only trimmed of a trailing dot.
        edgeSyncRs.browse(edgeId).update(new HashMap<String, Object>() {{
            put("group", groupMapList);
        }});
        return true;
    }

    /**
     * Renames iolink device references after devices move. For each device of this gateway's
     * entities whose DefaultDevice is a key of old2NewMap, it sets the new name and a
     * DeviceGroupName made of everything before the last dot. For example, "IO.B.Pump1" gives
     * group "IO.B". Called asynchronously by updateGroup and directly by moveDeviceOrTag.
     */
    public void syncIoLinkDevice(RecordSet rs, String smdc_id, Map<String, String> old2NewMap) {
        if(MapUtils.isEmpty(old2NewMap)){
            return;
        }
        Set<String> deviceNames = old2NewMap.keySet();

        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("gateway", smdc_id), Collections.singletonList("id"), 100000, 0, "");
        if (CollectionUtils.isNotEmpty(entityMapList)) {
            List<String> entityIds = entityMapList.stream().map(u -> (String) u.get("id"))
                    .collect(Collectors.toList());
            Filter deviceFilter = Filter.in("EntityId", entityIds);
            // Both conditions narrow the same filter: devices of this gateway's entities whose
            // DefaultDevice is one of the old names.
            deviceFilter.and(Filter.in("DefaultDevice", deviceNames));
            RecordSet deviceRs = rs.getMeta().get("iiot_config_iolink_device");
            List<Map<String, Object>> deviceMapList = deviceRs.search(deviceFilter, Collections.singletonList("DefaultDevice"), 100000, 0, "");
            if(CollectionUtils.isNotEmpty(deviceMapList)){
                for (Map<String, Object> deviceMap : deviceMapList) {
                    String deviceId = (String) deviceMap.get("id");
                    String defaultDevice = (String) deviceMap.get("DefaultDevice");
                    String newDefaultDevice = old2NewMap.get(defaultDevice);
                    String newDeviceGroupName = newDefaultDevice.substring(0, newDefaultDevice.lastIndexOf("."));
                    deviceRs.browse(deviceId).update(new HashMap<String, Object>() {{
                        put("DefaultDevice", newDefaultDevice);
                        put("DeviceGroupName", newDeviceGroupName);
                    }});
                }
            }
        }
    }

    /**
     * Null-tolerant version of the trailing-dot trim, changing the parsed lists in place; an
     * absent or empty list is skipped.
     */
    private void removeEndDot(Map<String, List<Map<String, Object>>> groupMapList) {
        if(MapUtils.isEmpty(groupMapList)){
            return;
        }
        List<Map<String, Object>> ioList = groupMapList.get("IO");
        List<Map<String, Object>> tagList = groupMapList.get("Tag");
        if(CollectionUtils.isNotEmpty(ioList)) {
            for (Map<String, Object> ioMap : ioList) {
                String fullName = (String) ioMap.get("full_name");
                if (fullName.endsWith(".")) {
                    ioMap.put("full_name", fullName.substring(0, fullName.length() - 1));
                }
            }
        }
        if(CollectionUtils.isNotEmpty(tagList)) {
            for (Map<String, Object> tagMap : tagList) {
                String fullName = (String) tagMap.get("full_name");
                if (fullName.endsWith(".")) {
                    tagMap.put("full_name", fullName.substring(0, fullName.length() - 1));
                }
            }
        }
    }

    /**
     * Renames a single device or tag to a new full name, which moves it to another group; both
     * names must share the IO or Tag prefix. The group JSON is not changed, and identical names
     * return true with no lookup. For a device, the original name is kept in old_device_name on
     * first move, and iolink references are updated synchronously.
     */
    @SDK.MethodService(description = "修改IO或Tag所属分组信息")
    public boolean moveDeviceOrTag(RecordSet rs, String smdc_id, String old_full_name, String new_full_name) {
        boolean isIO = false;
        boolean isTag = false;
        if (StringUtils.isBlank(old_full_name)) {
            throw new AppException("old_full_name参数不能为空");
        }
        if (StringUtils.isBlank(new_full_name)) {
            throw new AppException("new_full_name参数不能为空");
        }
        if (old_full_name.equals(new_full_name)) {
            return true;
        }
        // Mixed prefixes, such as moving "IO.A.Pump1" to "Tag.X", leave both flags false and are
        // rejected below.
        if (old_full_name.startsWith("IO") && new_full_name.startsWith("IO")) {
            isIO = true;
        } else if (old_full_name.startsWith("Tag") && new_full_name.startsWith("Tag")) {
            isTag = true;
        }
        if (!isIO && !isTag) {
            throw new AppException("old_full_name或new_full_name参数格式错误");
        }

        RecordSet edgeSyncRs = rs.getMeta().get("iiot_edgesync");
        List<Map<String, Object>> edgeMapList = edgeSyncRs
                .search(Filter.equal("belong_smdc", smdc_id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeMapList)) {
            throw new AppException("未找到对应的工程协同工程信息,smdc_id:" + smdc_id);
        }
        Map<String, Object> edgeMap = edgeMapList.get(0);
        String edgeId = (String) edgeMap.get("id");

        if (isIO) {
            Filter filter = Filter.equal("edge_id", edgeId);
            filter.and(Filter.equal("device_name", old_full_name));
            RecordSet ioTagRs = rs.getMeta().get("iiot_edgesync_iotag");
            // Exact name match with limit 1, so at most one row is renamed even if several share
            // the name.
            List<Map<String, Object>> oldDeviceMapList = ioTagRs
                    .search(filter, Arrays.asList("device_name", "old_device_name"), 1, 0, "");
            if (CollectionUtils.isEmpty(oldDeviceMapList)) {
                throw new AppException("未找到对应的设备信息,old_full_name:" + old_full_name);
            }
            for (Map<String, Object> deviceMap : oldDeviceMapList) {
                String id = (String) deviceMap.get("id");
                String oldDeviceName = (String) deviceMap.get("old_device_name");
                HashMap<String, Object> updateMap = new HashMap<String, Object>() {{
                    put("device_name", new_full_name);
                }};
                if(StringUtils.isBlank(oldDeviceName)){
                    updateMap.put("old_device_name",old_full_name);
                }
                ioTagRs.browse(id).update(updateMap);
            }

            Map<String,String> old2NewMap = new HashMap<>();
            old2NewMap.put(old_full_name, new_full_name);
            // Runs in this request, unlike the async call in updateGroup, so an iolink update
            // failure propagates to the caller.
            syncIoLinkDevice(rs, smdc_id, old2NewMap);
        }

        if (isTag) {
            Filter filter = Filter.equal("edge_id", edgeId);
            filter.and(Filter.equal("tag_name", old_full_name));
            RecordSet engintagRs = rs.getMeta().get("iiot_edgesync_engintag");
            // Tag rows keep no previous name; only tag_name is overwritten.
            List<Map<String, Object>> oldTagMapList = engintagRs
                    .search(filter, Collections.singletonList("tag_name"), 1, 0, "");
            if (CollectionUtils.isEmpty(oldTagMapList)) {
                throw new AppException("未找到对应的tag信息,old_full_name:" + old_full_name);
            }
            for (Map<String, Object> tagMap : oldTagMapList) {
                String id = (String) tagMap.get("id");
                engintagRs.browse(id).update(new HashMap<String, Object>() {{
                    put("tag_name", new_full_name);
                }});
            }
        }
        return true;
    }

    /**
     * Removes a group from the stored JSON once nothing points at it. Children are detected
     * through getGroupTree, which re-reads the project. Any group, device or tag whose parent_id
     * equals smdc_id + "." + full_name blocks the deletion. Only the first entry with that
     * full_name is removed.
     */
    @SDK.MethodService(description = "删除分组")
    public boolean deleteGroup(RecordSet rs, String smdc_id, String full_name) {
        if (StringUtils.isBlank(smdc_id)) {
            throw new AppException("smdc_id参数不能为空");
        }
        if (StringUtils.isBlank(full_name)) {
            throw new AppException("full_name参数不能为空");
        }

        RecordSet edgeSyncRs = rs.getMeta().get("iiot_edgesync");
        List<Map<String, Object>> edgeMapList = edgeSyncRs
                .search(Filter.equal("belong_smdc", smdc_id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeMapList)) {
            throw new AppException("未找到对应的工程协同工程信息,smdc_id:" + smdc_id);
        }
        Map<String, Object> edgeMap = edgeMapList.get(0);
        String edgeId = (String) edgeMap.get("id");

        String groupStr = (String) edgeMap.get("group");
        Map<String, List<Map<String, Object>>> groupMapList = JSON.parseObject(groupStr, Map.class);

        //判断full_name是否以"."结尾，修改为去掉"."结尾
        removeEndDot(groupMapList);

        //判断是否存在子分组
        Map<String, List<Map<String, String>>> groupTreeMapList = getGroupTree(rs, smdc_id, null,false);
        //删除分组
        if (full_name.startsWith("IO")) {
            List<Map<String, String>> ioMapList = groupTreeMapList.get("IO");
            // With smdc_id "S1" and full_name "IO.A", this is "S1.IO.A", the parent_id
            // installIoLink gives a device such as "IO.A.Pump1".
            String checkParentId = smdc_id+"."+full_name;
            if (ioMapList.stream().anyMatch(u -> u.get("parent_id") != null && u.get("parent_id").equals(checkParentId))) {
                throw new AppException("IO分组下存在子分组或设备，请检查");
            }

            List<Map<String, Object>> IOList = groupMapList.get("IO");

            for (int i = 0; i < IOList.size(); i++) {
                Map<String, Object> map = IOList.get(i);
                String fullName = (String) map.get("full_name");
                if (fullName.equals(full_name)) {
                    IOList.remove(i);
                    break;
                }
            }

        } else if (full_name.startsWith("Tag")) {
            List<Map<String, String>> tagMapList = groupTreeMapList.get("Tag");
            String checkParentId = smdc_id+"."+full_name;
            if (tagMapList.stream().anyMatch(u -> u.get("parent_id") != null && u.get("parent_id").equals(checkParentId))) {
                throw new AppException("Tag分组下存在子分组或设备，请检查");
            }

            List<Map<String, Object>> tagList = groupMapList.get("Tag");
            for (int i = 0; i < tagList.size(); i++) {
                Map<String, Object> map = tagList.get(i);
                String fullName = (String) map.get("full_name");
                if (fullName.equals(full_name)) {
                    tagList.remove(i);
                    break;
                }
            }
        }
        // Saved even when no entry matched, which leaves the list unchanged apart from the
        // trailing-dot trim.
        edgeSyncRs.browse(edgeId).update(new HashMap<String, Object>() {{
            put("group", groupMapList);
        }});
        return true;
    }
}
