/*
 * Works out how stored edge-sync records must change to match an IoT service's configuration. Each
 * method compares the service's PropertyUpdataModel entries, and where needed an IoLink or TagInfo
 * source, with existing rows passed in as maps. It returns maps to create, maps to update that
 * carry the existing id, or ids to delete. IO tags are matched by device_name, IO tag details by
 * iotag_name from link tags starting with "IO", and engine tags by tag_name from link tags
 * starting with "Tag". Creating details reads the ids of parent rows, so the parent rows must be
 * stored first.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.iiot.apps.edgeproject.common.iolink.Device;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoLink;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoTag;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.IotService;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.Property;
import com.lanrilor.iiot.apps.edgeproject.common.iotservice.PropertyUpdataModel;
import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class IotServiceUtils {
    /**
     * Returns one new IO tag row for each model that has a non-blank Id and a non-blank Name
     * starting with "IO", where that Name matches no existing device_name. Each row holds the
     * device name, the edge id and the model Id as thing_entity. A name repeated across models
     * yields one row per model.
     */
    public static List<Map<String, Object>> getIoTagMapListToBeCreated(IotService iotService, String edgeSyncId, List<Map<String, Object>> ioTagMapList) {
        List<Map<String, Object>> batchCreateIoTagMapList = new ArrayList<>();
        Set<String> deviceNameSet = ioTagMapList.stream().map(m -> MapUtils.getString(m, "device_name")).collect(Collectors.toSet());
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            String entityId = propertyUpdataModel.Id;
            if (StringUtils.isBlank(entityId)) {
                continue;
            }
            String deviceName = propertyUpdataModel.Name;
            // The prefix test is case-sensitive: "IO_Line1" qualifies, but "io_Line1" and "Tag1"
            // do not. Models that fail it are ignored by all three IO tag methods.
            if (StringUtils.isNotBlank(deviceName) && deviceName.startsWith("IO")) {
                if (!deviceNameSet.contains(deviceName)) {
                    batchCreateIoTagMapList.add(new HashMap<String, Object>(){{
                        put("device_name", deviceName);
                        put("edge_id", edgeSyncId);
                        put("thing_entity", entityId);
                    }});
                }
            }
        }
        return batchCreateIoTagMapList;
    }

    /**
     * Returns an update row for each qualifying model whose name already exists. The row pairs the
     * existing row's id with the model's current Id as thing_entity. It uses the same blank-Id and
     * "IO"-prefix filters as creation, so the create and update lists never share a device name.
     */
    public static List<Map<String, Object>> getIoTagMapListToBeUpdated(IotService iotService, String edgeSyncId, List<Map<String, Object>> ioTagMapList) {
        List<Map<String, Object>> batchUpdateIoTagMapList = new ArrayList<>();
        // Maps each device name to its existing id. When two existing rows share a device name,
        // the later row's id wins, and every update for that name uses it.
        Map<String, String> deviceName2IoTagIdMap = new HashMap<>();
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            deviceName2IoTagIdMap.put(MapUtils.getString(ioTagMap, "device_name"), MapUtils.getString(ioTagMap, "id"));
        }

        Set<String> deviceNameSet = ioTagMapList.stream().map(m -> MapUtils.getString(m, "device_name")).collect(Collectors.toSet());
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            String entityId = propertyUpdataModel.Id;
            if (StringUtils.isBlank(entityId)) {
                continue;
            }
            String deviceName = propertyUpdataModel.Name;
            if (StringUtils.isNotBlank(deviceName) && deviceName.startsWith("IO")) {
                if (deviceNameSet.contains(deviceName)) {
                    batchUpdateIoTagMapList.add(new HashMap<String, Object>(){{
                        put("id", MapUtils.getString(deviceName2IoTagIdMap, deviceName));
                        put("device_name", deviceName);
                        put("edge_id", edgeSyncId);
                        put("thing_entity", entityId);
                    }});
                }
            }
        }
        return batchUpdateIoTagMapList;
    }

    /**
     * Returns the ids of existing rows whose device_name is not named by any model that passes the
     * blank-Id and "IO"-prefix checks. A row with a missing device_name is always returned,
     * because only non-blank names enter the set. The set is built from the service alone, so the
     * result does not depend on the create or update lists.
     */
    public static List<String> getIoTagMapListToBeDeleted(IotService iotService, List<Map<String, Object>> ioTagMapList) {
        List<String> batchDeleteIoTagMapList = new ArrayList<>();
        Set<String> deviceNameSet = new HashSet<>();
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            String entityId = propertyUpdataModel.Id;
            if (StringUtils.isBlank(entityId)) {
                continue;
            }
            String deviceName = propertyUpdataModel.Name;
            if (StringUtils.isNotBlank(deviceName) && deviceName.startsWith("IO")) {
                deviceNameSet.add(deviceName);
            }
        }
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            String deviceName = MapUtils.getString(ioTagMap, "device_name");
            if (!deviceNameSet.contains(deviceName)) {
                String ioTagId = MapUtils.getString(ioTagMap, "id");
                batchDeleteIoTagMapList.add(ioTagId);
            }
        }
        return batchDeleteIoTagMapList;
    }

    /**
     * Returns a new detail row for each "IO" link tag that matches no existing iotag_name, on
     * models with a non-blank Id and Name. The description and class type come from the same-named
     * tag in the IoLink. The iotag_id comes from the existing IO tag row whose device_name equals
     * the model name; a missing tag or IO tag row leaves those fields null. A link tag seen on
     * several properties yields several rows. Unlike the IO tag methods, the model name need not
     * start with "IO" here.
     */
    public static List<Map<String, Object>> getIoTagDetailMapListToBeCreated(IotService iotService, IoLink ioLink, String edgeSyncId, List<Map<String, Object>> ioTagMapList, List<Map<String, Object>> ioTagDetailMapList) {
        List<Map<String, Object>> batchCreateIoTagDetailMapList = new ArrayList<>();
        Set<String> ioTagNameSet = ioTagDetailMapList.stream().map(m -> MapUtils.getString(m, "iotag_name")).collect(Collectors.toSet());
        Map<String, Map<String, Object>> deviceName2IoTagMapMap = new HashMap<>();
        for (Map<String, Object> ioTagMap : ioTagMapList) {
            String deviceName = MapUtils.getString(ioTagMap, "device_name");
            deviceName2IoTagMapMap.put(deviceName, ioTagMap);
        }
        Map<String, Map<String, Object>> ioTagName2IoTagDetailMapMap = new HashMap<>();
        for (Device device : ioLink.Devices) {
            // Reverses each device's tag list in place, so the caller's IoLink is changed. Because
            // later puts overwrite earlier ones, a name that appears twice within one device keeps
            // its first entry in the original order, while across devices the later device wins.
            // The update method reverses the same lists again, so calling both on one IoLink
            // restores the original order.
            Collections.reverse(device.IoTags);
            for (IoTag ioTag : device.IoTags) {
                Map<String, Object> ioTagDetailMap = new HashMap<String, Object>(){{
                    put("iotag_name", ioTag.Name);
                    put("desc", ioTag.Description);
                    put("class_type", CommonUtils.convertClassType(ioTag.ClassType));
                }};
                ioTagName2IoTagDetailMapMap.put(ioTag.Name, ioTagDetailMap);
            }
        }

        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            String entityId = propertyUpdataModel.Id;
            if (StringUtils.isBlank(entityId)) {
                continue;
            }
            String deviceName = propertyUpdataModel.Name;
            if (StringUtils.isBlank(deviceName)) {
                continue;
            }
            for (Property property : propertyUpdataModel.Properties) {
                String propertyLinkTag = property.LinkTag;
                if (propertyLinkTag.startsWith("IO")) {
                    if (!ioTagNameSet.contains(propertyLinkTag)) {
                        Map<String, Object> ioTagMapDetail = ioTagName2IoTagDetailMapMap.get(propertyLinkTag);
                        Map<String, Object> ioTagMap = deviceName2IoTagMapMap.get(deviceName);
                        batchCreateIoTagDetailMapList.add(new HashMap<String, Object>(){{
                            put("iotag_name", propertyLinkTag);
                            put("desc", MapUtils.getString(ioTagMapDetail, "desc"));
                            put("class_type", MapUtils.getString(ioTagMapDetail, "class_type"));
                            put("iotag_id", MapUtils.getString(ioTagMap, "id"));
                            put("edge_id", edgeSyncId);
                        }});
                    }
                }
            }
        }
        return batchCreateIoTagDetailMapList;
    }

    /**
     * Returns update rows for "IO" link tags that already have a detail row, on models with a
     * non-blank Id and Name. Each row is a copy of the first matching existing row, keeping its id
     * and other fields, with desc and class_type replaced by the IoLink tag's values. If the tag
     * is absent from the IoLink, both fields become null.
     */
    public static List<Map<String, Object>> getIoTagDetailMapListToBeUpdated(IotService iotService, IoLink ioLink, String edgeSyncId, List<Map<String, Object>> propertyMapList, List<Map<String, Object>> ioTagDetailMapList) {
        List<Map<String, Object>> batchUpdateIoTagDetailMapList = new ArrayList<>();
        Set<String> ioTagNameSet = ioTagDetailMapList.stream().map(m -> MapUtils.getString(m, "iotag_name")).collect(Collectors.toSet());
        Map<String,Map<String,Object>> ioTagName2IoTagDetailMapMap = new HashMap<>();
        for (Device device : ioLink.Devices) {
            // Same in-place reversal as in creation, so a name repeated within one device keeps
            // its first entry in the original order.
            Collections.reverse(device.IoTags);
            for (IoTag ioTag : device.IoTags) {
                Map<String, Object> ioTagDetailMap = new HashMap<String, Object>(){{
                    put("iotag_name", ioTag.Name);
                    put("desc", ioTag.Description);
                    put("class_type", CommonUtils.convertClassType(ioTag.ClassType));
                }};
                ioTagName2IoTagDetailMapMap.put(ioTag.Name, ioTagDetailMap);
            }
        }
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            String entityId = propertyUpdataModel.Id;
            if (StringUtils.isBlank(entityId)) {
                continue;
            }
            String deviceName = propertyUpdataModel.Name;
            if (StringUtils.isBlank(deviceName)) {
                continue;
            }
            for (Property property : propertyUpdataModel.Properties) {
                String propertyLinkTag = property.LinkTag;
                if (propertyLinkTag.startsWith("IO")) {
                    if (ioTagNameSet.contains(propertyLinkTag)) {
                        Map<String, Object> updatedIoTagDetailMap = ioTagName2IoTagDetailMapMap.get(propertyLinkTag);
                        Map<String, Object> curIoTagDetailMap = new HashMap<>();
                        // Scans for the first existing row with this name and copies it, which
                        // leaves the caller's list unchanged. The scan repeats for each property,
                        // so the cost grows with the number of properties times the number of
                        // existing rows.
                        for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                            String ioTagName = MapUtils.getString(ioTagDetailMap, "iotag_name");
                            if (ioTagName.equals(propertyLinkTag)) {
                                curIoTagDetailMap = new HashMap<>(ioTagDetailMap);
                                break;
                            }
                        }
                        // Adds no update when no row was copied, so an empty map never enters the
                        // result.
                        if (MapUtils.isNotEmpty(curIoTagDetailMap)) {
                            curIoTagDetailMap.put("desc", MapUtils.getString(updatedIoTagDetailMap, "desc"));
                            curIoTagDetailMap.put("class_type", MapUtils.getString(updatedIoTagDetailMap, "class_type"));
                            batchUpdateIoTagDetailMapList.add(curIoTagDetailMap);
                        }
                    }
                }
            }
        }
        return batchUpdateIoTagDetailMapList;
    }

    /**
     * Returns the ids of existing detail rows whose iotag_name is not among the "IO" link tags of
     * any model. Unlike creation and update, models with a blank Id or Name still contribute their
     * link tags here, so a tag used only by such a model is kept, not deleted.
     */
    public static List<String> getIoTagDetailMapListToBeDeleted(IotService iotService, List<Map<String, Object>> ioTagDetailMapList) {
        List<String> batchDeleteIoTagDetailMapList = new ArrayList<>();
        Set<String> ioTagNameSet = new HashSet<>();
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            for (Property property : propertyUpdataModel.Properties) {
                if (property.LinkTag.startsWith("IO")) {
                    ioTagNameSet.add(property.LinkTag);
                }
            }
        }
        for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
            String ioTagName = MapUtils.getString(ioTagDetailMap, "iotag_name");
            if (!ioTagNameSet.contains(ioTagName)) {
                String id = MapUtils.getString(ioTagDetailMap, "id");
                batchDeleteIoTagDetailMapList.add(id);
            }
        }
        return batchDeleteIoTagDetailMapList;
    }

    /**
     * Returns a new engine tag row for each link tag starting with "Tag" that matches no existing
     * tag_name, on models with a non-blank Id and Name. The description and class type come from
     * the row parsed from tagInfo with the same tag_name, or stay null when there is none. The
     * rows carry no link to the model or device.
     */
    public static List<Map<String, Object>> getEnginTagMapListToBeCreated(IotService iotService, TagInfo tagInfo, String edgeSyncId, List<Map<String, Object>> enginTagMapList) {
        List<Map<String, Object>> batchCreateEnginTagMapList = new ArrayList<>();
        Set<String> enginTagNameSet = enginTagMapList.stream().map(m -> MapUtils.getString(m, "tag_name")).collect(Collectors.toSet());
        List<Map<String,Object>> tagInfoMapList = TagInfoUtils.parseTagInfo(tagInfo);
        Map<String,Map<String,Object>> tagInfoName2tagInfoMapMap = new HashMap<>();
        for (Map<String,Object> tagInfoMap : tagInfoMapList) {
            String tagInfoName = MapUtils.getString(tagInfoMap, "tag_name");
            // If the parsed rows repeat a tag_name, the last row wins.
            tagInfoName2tagInfoMapMap.put(tagInfoName, tagInfoMap);
        }
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            String entityId = propertyUpdataModel.Id;
            if (StringUtils.isBlank(entityId)) {
                continue;
            }
            String deviceName = propertyUpdataModel.Name;
            if (StringUtils.isBlank(deviceName)) {
                continue;
            }
            for (Property property : propertyUpdataModel.Properties) {
                if (property.LinkTag.startsWith("Tag")) {
                    String propertyLinkTag = property.LinkTag;
                    if (!enginTagNameSet.contains(propertyLinkTag)) {
                        batchCreateEnginTagMapList.add(new HashMap<String, Object>(){{
                            put("tag_name", propertyLinkTag);
                            put("desc", MapUtils.getString(tagInfoName2tagInfoMapMap.get(propertyLinkTag), "desc"));
                            put("class_type", MapUtils.getString(tagInfoName2tagInfoMapMap.get(propertyLinkTag), "class_type"));
                            put("edge_id", edgeSyncId);
                        }});
                    }
                }
            }
        }
        return batchCreateEnginTagMapList;
    }

    /**
     * Returns an update row for each such link tag that already exists, carrying the existing id
     * plus desc and class_type refreshed from tagInfo. Unlike the IO tag detail update, other
     * fields of the existing row are not copied.
     */
    public static List<Map<String, Object>> getEnginTagMapListToBeUpdated(IotService iotService, TagInfo tagInfo, String edgeSyncId, List<Map<String, Object>> enginTagMapList) {
        List<Map<String, Object>> batchUpdateEnginTagMapList = new ArrayList<>();
        Map<String,Map<String,Object>> enginTagName2enginTagMapMap = new HashMap<>();
        // Maps each tag name to its existing row; a repeated tag_name keeps the last row's id.
        for (Map<String,Object> enginTagMap : enginTagMapList) {
            String enginTagName = MapUtils.getString(enginTagMap, "tag_name");
            enginTagName2enginTagMapMap.put(enginTagName, enginTagMap);
        }
        Set<String> enginTagNameSet = enginTagMapList.stream().map(m -> MapUtils.getString(m, "tag_name")).collect(Collectors.toSet());
        List<Map<String,Object>> tagInfoMapList = TagInfoUtils.parseTagInfo(tagInfo);
        Map<String,Map<String,Object>> tagInfoName2tagInfoMapMap = new HashMap<>();
        for (Map<String,Object> tagInfoMap : tagInfoMapList) {
            String tagInfoName = MapUtils.getString(tagInfoMap, "tag_name");
            tagInfoName2tagInfoMapMap.put(tagInfoName, tagInfoMap);
        }

        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            String entityId = propertyUpdataModel.Id;
            if (StringUtils.isBlank(entityId)) {
                continue;
            }
            String deviceName = propertyUpdataModel.Name;
            if (StringUtils.isBlank(deviceName)) {
                continue;
            }
            for (Property property : propertyUpdataModel.Properties) {
                if (property.LinkTag.startsWith("Tag")) {
                    String propertyLinkTag = property.LinkTag;
                    if (enginTagNameSet.contains(propertyLinkTag)) {
                        batchUpdateEnginTagMapList.add(new HashMap<String, Object>(){{
                            put("id", MapUtils.getString(enginTagName2enginTagMapMap.get(propertyLinkTag), "id"));
                            put("tag_name", propertyLinkTag);
                            put("desc", MapUtils.getString(tagInfoName2tagInfoMapMap.get(propertyLinkTag), "desc"));
                            put("class_type", MapUtils.getString(tagInfoName2tagInfoMapMap.get(propertyLinkTag), "class_type"));
                            put("edge_id", edgeSyncId);
                        }});
                    }
                }
            }
        }
        return batchUpdateEnginTagMapList;
    }

    /**
     * Returns the ids of existing engine tag rows whose tag_name no model references through a
     * "Tag" link tag. Like the IO tag detail deletion, it reads link tags from every model,
     * whether or not its Id or Name is blank.
     */
    public static List<String> getEnginTagMapListToBeDeleted(IotService iotService, List<Map<String, Object>> enginTagMapList) {
        List<String> batchDeleteEnginTagMapList = new ArrayList<>();
        Set<String> enginTagNameSet = new HashSet<>();
        for (PropertyUpdataModel propertyUpdataModel : iotService.PropertyUpdataModel) {
            for (Property property : propertyUpdataModel.Properties) {
                if (property.LinkTag.startsWith("Tag")) {
                    enginTagNameSet.add(property.LinkTag);
                }
            }
        }
        for (Map<String, Object> enginTagMap : enginTagMapList) {
            String enginTagName = MapUtils.getString(enginTagMap, "tag_name");
            if (!enginTagNameSet.contains(enginTagName)) {
                String enginTagId = MapUtils.getString(enginTagMap, "id");
                batchDeleteEnginTagMapList.add(enginTagId);
            }
        }
        return batchDeleteEnginTagMapList;
    }

    /**
     * Builds one detail row for each engine tag id found in the store for this edge whose tag_name
     * is among the names in the given create list. Because the ids are read back from
     * iiot_edgesync_engintag, the tags in that list must already be stored; names not yet stored
     * produce no row. Each distinct id yields exactly one row, holding only engintag_id and
     * edge_id.
     */
    public static List<Map<String, Object>> getEnginTagDetailMapListToBeCreated(RecordSet rs, String edgeSyncId, List<Map<String, Object>> batchCreateEnginTagMapList) {
        List<Map<String, Object>> batchCreateEnginTagDetailMapList = new ArrayList<>();
        Set<String> enginTagNameSet = batchCreateEnginTagMapList.stream().map(m -> MapUtils.getString(m, "tag_name")).collect(Collectors.toSet());
        RecordSet edgeSyncEnginTagRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_engintag");
        List<Map<String, Object>> enginTagMapList = edgeSyncEnginTagRs.search(Filter.AND(Filter.equal("edge_id", edgeSyncId), Filter.in("tag_name", enginTagNameSet)), Collections.singletonList("id"), 0,0,"");
        Set<String> enginTagIdSet = enginTagMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());
        for (String enginTagId : enginTagIdSet) {
            batchCreateEnginTagDetailMapList.add(new HashMap<String, Object>(){{
                put("engintag_id", enginTagId);
                put("edge_id", edgeSyncId);
            }});
        }
        return batchCreateEnginTagDetailMapList;
    }

    /**
     * Returns the ids of every row in iiot_edgesync_engintag_detail whose engintag_id is among the
     * given engine tag ids. There is no filter by edge, so the result covers all detail rows tied
     * to those tags.
     */
    public static List<String> getEnginTagDetailMapListToBeDeleted(RecordSet rs, List<String> batchDeleteEnginTagMapList) {
        List<String> batchDeleteEnginTagDetailMapList = new ArrayList<>();
        RecordSet edgeSyncEnginTagDetailRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_engintag_detail");
        List<Map<String, Object>> enginTagDetailMapList = edgeSyncEnginTagDetailRs.search(Filter.in("engintag_id", batchDeleteEnginTagMapList), Collections.singletonList("id"), 0,0,"");
        for (Map<String, Object> enginTagDetailMap : enginTagDetailMapList) {
            String enginTagDetailId = MapUtils.getString(enginTagDetailMap, "id");
            batchDeleteEnginTagDetailMapList.add(enginTagDetailId);
        }
        return batchDeleteEnginTagDetailMapList;
    }
}
