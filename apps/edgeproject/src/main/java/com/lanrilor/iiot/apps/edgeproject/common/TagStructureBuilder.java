/*
 * Turns flat tag-group rows and tag rows into one nested JSON tree rooted at a group named Tag,
 * and returns it as pretty-printed text. buildTagStructure first walks the group rows and
 * registers each created group in groupMap under its dotted full path, so later rows and tags can
 * find their parent. createGroupPath fills in any missing ancestors recursively. It then walks the
 * tag rows, derives each tag's group path from its dotted tag_name, and adds a trimmed tag object
 * to that group or to the root. Paths are normalized to start with "Tag." before any lookup.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagStructureBuilder {

    /**
     * 将标签组数据和标签数据转换为 JSON 格式的字符串
     * @param tagInfoList 标签数据列表
     * @param tagGroupList 标签组结构列表
     * @return JSON 格式的字符串
     */
    public static String buildTagStructure(
            List<Map<String, Object>> tagInfoList,
            List<Map<String, Object>> tagGroupList) {

        // 1. 构建树形组结构（按 full_name 分层）
        JSONObject rootGroup = new JSONObject(true);
        rootGroup.put("Name", "Tag");
        rootGroup.put("Description", "");
        rootGroup.put("Tags", new JSONArray());
        rootGroup.put("TagGroups", new JSONArray());

        // Maps each normalized full path to its group object. It is the only lookup used to attach
        // children, so every created group must be registered here.
        Map<String, JSONObject> groupMap = new HashMap<>();
        groupMap.put("Tag", rootGroup);

        // 2. 遍历标签组，缺失的父组会先被创建
        for (Map<String, Object> tagGroup : tagGroupList) {
            String fullName = tagGroup.get("full_name") == null ? null : tagGroup.get("full_name").toString();
            if (fullName == null) continue;

            // 确保 full_name 以 Tag 开头（如果不开头则加上）
            if (!fullName.startsWith("Tag.") && !fullName.equals("Tag")) {
                fullName = "Tag." + fullName;
            }

            // The first row for a path wins. If a child row came earlier, createGroupPath has
            // already made this group, named from its last path segment, so this row's name field
            // is ignored.
            if (groupMap.containsKey(fullName)) continue;  // 跳过已创建的组

            // 获取 parent_name（可能是 null 或空）
            String parentName = tagGroup.get("parent_name") == null ? "" : tagGroup.get("parent_name").toString();

            // 根据 full_name 确定父组路径
            String computedParentPath = getParentPath(fullName);

            // full_name 推不出父组路径时，使用 parent_name
            if (computedParentPath.isEmpty() && !parentName.isEmpty() && !parentName.equals("Tag")) {
                computedParentPath = "Tag." + parentName;
            }

            // Ancestors that no earlier row created are built first. Tag.Line1.Test with no Line1
            // row still nests under a new group Line1 under the root.
            if (computedParentPath != null && !groupMap.containsKey(computedParentPath)) {
                // 父组不存在，先创建父组
                createGroupPath(computedParentPath, groupMap);
            }

            // 创建当前组
            JSONObject parentGroup = groupMap.get(computedParentPath != null ? computedParentPath : "Tag");
            // If the parent still cannot be found, the row is dropped rather than attached
            // elsewhere.
            if (parentGroup == null) continue;

            // The row's name field sets the display name. Without it the last path segment is
            // used, e.g. Test for Tag.Line1.Test.
            String groupName = tagGroup.get("name") == null ? getLastSegment(fullName) : tagGroup.get("name").toString();
            JSONObject group = createNewGroup(groupName);
            parentGroup.getJSONArray("TagGroups").add(group);
            groupMap.put(fullName, group);
        }

        // 3. 添加标签到对应的组
        for (Map<String, Object> tagInfo : tagInfoList) {
            String fullTagName = tagInfo.get("tag_name") == null ? null : tagInfo.get("tag_name").toString();
            if (fullTagName == null) continue;

            // 标签的组路径就是标签完整名去掉最后一部分（标签名）
            String tagGroupPath = resolveGroupPath(fullTagName);

            if (tagGroupPath == null || tagGroupPath.isEmpty()) {
                // 根组下的标签
                JSONObject tag = createTagObject(tagInfo);
                String fullTagNameStr = fullTagName;
                // Only the last dotted segment is stored as Name. It is added after the copied
                // fields, so Name is the last key of the tag object.
                String tagNameOnly = getTagName(fullTagNameStr);
                tag.put("Name", tagNameOnly);
                rootGroup.getJSONArray("Tags").add(tag);
                continue;
            }

            // tagGroupPath 应该是完整路径，需要确保有 Tag. 前缀
            if (!tagGroupPath.startsWith("Tag.") && !tagGroupPath.equals("Tag")) {
                tagGroupPath = "Tag." + tagGroupPath;
            }

            JSONObject targetGroup = groupMap.get(tagGroupPath);
            // Tags may name groups that no row declared. The whole path is created on demand, each
            // level named by its segment, and the tag is dropped only if the group is still
            // missing.
            if (targetGroup == null) {
                // 组不存在，动态创建
                createGroupPath(tagGroupPath, groupMap);
                targetGroup = groupMap.get(tagGroupPath);
                if (targetGroup == null) continue;
            }

            JSONObject tag = createTagObject(tagInfo);
            // 只提取最后一部分作为标签名（如 Line1.Test.Tag1 -> Tag1）
            String tagNameOnly = getTagName(fullTagName);
            tag.put("Name", tagNameOnly);
            targetGroup.getJSONArray("Tags").add(tag);
        }

        // 序列化输出
        return JSON.toJSONString(rootGroup,
            SerializerFeature.PrettyFormat,
            SerializerFeature.WriteMapNullValue);
    }

    /**
     * 根据标签完整名称解析组路径
     * 例如：Tag.Line1.Test.Tag1 -> Tag.Line1.Test
     * 例如：Tag.Line1.Test1.Tag2 -> Tag.Line1.Test1
     * 例如：Tag1 -> null（根组）
     */
    private static String resolveGroupPath(String tagFullName) {
        // 去掉最后一部分（标签名），保留组路径
        int lastDot = tagFullName.lastIndexOf('.');
        // With no dot there is no group part, so the tag belongs to the root.
        if (lastDot < 0) {
            // 无点号，属于根组
            return null;
        }
        String groupPath = tagFullName.substring(0, lastDot);
        // 如果组路径是 "Tag"，说明标签直接属于根组
        if (groupPath.equals("Tag")) {
            return null;
        }
        return groupPath;
    }

    /**
     * 创建组路径（递归创建父组）
     */
    private static void createGroupPath(String fullPath, Map<String, JSONObject> groupMap) {
        // Returning early on a known path ends the recursion and keeps a group from being added
        // twice.
        if (groupMap.containsKey(fullPath)) return;

        String[] parts = fullPath.split("\\.");
        // Single-segment paths such as Tag are not created here. Callers then find no group and
        // skip the row or tag, except for the already registered root.
        if (parts.length < 2) return; // "Tag" 本身

        // 确定父路径
        String parentPath = getParentPath(fullPath);
        // Recursing on the parent first builds ancestors top-down, e.g. Tag.A.B.C creates A, then
        // B, then C.
        if (parentPath != null && !groupMap.containsKey(parentPath)) {
            createGroupPath(parentPath, groupMap);
        }

        JSONObject parent = groupMap.get(parentPath != null ? parentPath : "Tag");
        if (parent == null) return;

        String groupName = parts[parts.length - 1];
        JSONObject newGroup = createNewGroup(groupName);
        parent.getJSONArray("TagGroups").add(newGroup);
        groupMap.put(fullPath, newGroup);
    }

    /**
     * 获取父路径
     */
    private static String getParentPath(String fullPath) {
        int lastDot = fullPath.lastIndexOf('.');
        // A lastDot of 0 (leading dot) or -1 (no dot) means there is no parent, and null is
        // returned.
        if (lastDot <= 0) return null;
        return fullPath.substring(0, lastDot);
    }

    /**
     * 获取最后一部分（组名或标签名）
     */
    private static String getLastSegment(String fullPath) {
        int lastDot = fullPath.lastIndexOf('.');
        // Same rule as getTagName: the text after the last dot, or the whole string when the dot
        // is absent or leading.
        return lastDot > 0 ? fullPath.substring(lastDot + 1) : fullPath;
    }

    /**
     * 获取标签名（只提取最后一部分，不包含任何路径）
     * 例如：Tag.Line1.Test.Tag1 -> Tag1
     * 例如：Line1.Test1.Tag2 -> Tag2
     * 例如：Tag1 -> Tag1
     */
    private static String getTagName(String fullTagName) {
        int lastDot = fullTagName.lastIndexOf('.');
        return lastDot > 0 ? fullTagName.substring(lastDot + 1) : fullTagName;
    }

    /**
     * 创建新组对象
     */
    private static JSONObject createNewGroup(String name) {
        JSONObject group = new JSONObject(true);
        group.put("Name", name);
        group.put("Description", "");
        group.put("Tags", new JSONArray());
        group.put("TagGroups", new JSONArray());
        return group;
    }

    /**
     * 创建标签对象
     */
    private static JSONObject createTagObject(Map<String, Object> tagInfo) {
        // Only these six keys are copied, each only when present and non-null. Other row keys such
        // as tag_name are left out.
        JSONObject tag = new JSONObject(true);
        addField(tag, "Description", tagInfo);
        addField(tag, "ClassType", tagInfo);
        addField(tag, "Unit", tagInfo);
        addField(tag, "InitValue", tagInfo);
        addField(tag, "MinValue", tagInfo);
        addField(tag, "MaxValue", tagInfo);
        return tag;
    }

    private static void addField(JSONObject obj, String key, Map<String, Object> data) {
        if (data.containsKey(key) && data.get(key) != null) {
            obj.put(key, data.get(key));
        }
    }

    // ==================== 工具方法 ====================

    private static void addTagGroup(List<Map<String, Object>> list,
                                    String parentName, String fullName, String name) {
        Map<String, Object> map = new HashMap<>();
        map.put("parent_name", parentName);
        map.put("full_name", fullName);
        map.put("name", name);
        list.add(map);
    }

    private static void addTag(List<Map<String, Object>> list,
                               String fullName, String tagName, String classType,
                               Object minValue, Object maxValue) {
        Map<String, Object> map = new HashMap<>();
        map.put("tag_name", fullName);
        map.put("Name", tagName);
        map.put("ClassType", classType);
        map.put("Description", "");
        if (minValue != null) map.put("MinValue", minValue);
        if (maxValue != null) map.put("MaxValue", maxValue);
        list.add(map);
    }
}
