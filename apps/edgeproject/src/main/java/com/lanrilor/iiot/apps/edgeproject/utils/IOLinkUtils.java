/*
 * Turns the dotted group names of an IoLink into flat group rows holding id, name, parent id,
 * parent name and full name, and leaves out the root group "IO". A first pass splits each name at
 * its last dot. A second pass prefixes each id and each non-blank parent id with smdc_id, while
 * full_name keeps the unprefixed name. A null or empty group list gives an empty result.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.iiot.apps.edgeproject.common.iolink.DeviceGroup;
import com.lanrilor.iiot.apps.edgeproject.common.iolink.IoLink;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class IOLinkUtils {

    public static List<Map<String, String>> getGroupByIoLink(IoLink ioLink, String smdc_id) {
        String topGroup = "IO";
        List<Map<String, String>> result = new LinkedList<>();
        if (Objects.isNull(ioLink.DeviceGroupNames) || ioLink.DeviceGroupNames.size() == 0) {
            return result;
        }
        for (DeviceGroup deviceGroupName : ioLink.DeviceGroupNames) {
            if (deviceGroupName.Name.equals(topGroup)) {
                continue;
            }
            // For "IO.Pump.Valve", lastIndex is 7, so the name is "Valve", parentId is "IO.Pump"
            // and parentName is "Pump". For "IO.Pump" the parent is the root, so parent_id and
            // parent_name are stored empty.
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

        // 处理group相关id
        for (Map<String, String> map : result) {
            String id = map.get("id");
            if (StringUtils.isNotBlank(id)) {
                map.put("id", smdc_id + "." + id);
            }
            String parentId = map.get("parent_id");
            if (StringUtils.isNotBlank(parentId)) {
                map.put("parent_id", smdc_id + "." + parentId);
            }
        }
        return result;
    }
}
