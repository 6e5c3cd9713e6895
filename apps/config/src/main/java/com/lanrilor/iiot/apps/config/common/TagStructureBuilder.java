/*
 * Builds one JSON tree of tag groups and tags from two lists of row maps, under a root node named
 * "Tag". Group rows are handled first, and tag rows second, each tag being attached to the group
 * named by its dotted name minus the last segment. A map from the full dotted path, such as
 * "Tag.A.B", to its node is shared by both passes and by the recursive createGroupPath, so each
 * path gets one node and missing ancestors are created on demand. The finished tree is serialized
 * as pretty-printed JSON.
 */
package com.lanrilor.iiot.apps.config.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 构建网关标签结构的JSON
 * 从查询结果集构建完整的标签树结构
 */
public class TagStructureBuilder {

    /**
     * 从标签信息和标签组信息构建完整的标签结构JSON
     *
     * @param tagInfoList  标签信息列表（包含tag_name, Description, ClassType, Unit, InitValue, MinValue, MaxValue）
     * @param tagGroupList 标签组信息列表（包含parent_name, full_name, name）
     * @return 完整的标签结构JSON字符串
     */
    public static String buildTagStructure(List<Map<String, Object>> tagInfoList,
                                           List<Map<String, Object>> tagGroupList) {
        // 构建根节点
        JSONObject rootGroup = new JSONObject(true);
        // The ordered flag on the JSONObject above keeps these keys in insertion order when the
        // tree is serialized.
        rootGroup.put("Name", "Tag");
        rootGroup.put("Description", "");
        rootGroup.put("Tags", new JSONArray());
        rootGroup.put("TagGroups", new JSONArray());

        // 路径映射表：key为完整路径，value为对应的JSONObject节点
        Map<String, JSONObject> groupMap = new HashMap<>();
        // Registering the root under "Tag" lets any parent path of "Tag" and the "Tag" fallback
        // lookups resolve to the root node.
        groupMap.put("Tag", rootGroup);

        // 1. 首先创建所有组
        for (Map<String, Object> groupInfo : tagGroupList) {
            // Group rows without a full_name are skipped.
            Object fullNameObj = groupInfo.get("full_name");
            if (fullNameObj == null) {
                continue;
            }
            String fullName = fullNameObj.toString();

            // 确保路径以Tag开头
            if (!fullName.startsWith("Tag.") && !fullName.equals("Tag")) {
                // Normalizes paths so "A.B" becomes "Tag.A.B", while "Tag" and anything already
                // starting with "Tag." are kept as they are.
                fullName = "Tag." + fullName;
            }

            // 检查是否已存在
            if (groupMap.containsKey(fullName)) {
                // The first row for a path wins. A group already built as an implicit parent is
                // also kept, so its name stays the path segment even if this row carries a
                // different name.
                continue;
            }

            // 获取父路径
            Object parentNameObj = groupInfo.get("parent_name");
            String parentName = parentNameObj != null ? parentNameObj.toString() : "";
            // The parent comes from the normalized path itself, e.g. "Tag.A.B" gives "Tag.A".
            String parentPath = getParentPath(fullName);

            // 确保父组已创建
            if (parentPath != null && !groupMap.containsKey(parentPath)) {
                // A child row listed before its parent row gets its whole ancestor chain built
                // here, and the later parent row is then skipped as a duplicate.
                createGroupPath(parentPath, groupMap);
            }

            // 创建当前组
            JSONObject parentGroup = groupMap.get(parentPath != null ? parentPath : "Tag");
            // This is null when the chain could not be built, for example for "Tag..A", whose
            // parent "Tag." splits into a single segment; such rows are dropped.
            if (parentGroup == null) {
                continue;
            }

            Object nameObj = groupInfo.get("name");
            // The name column is preferred for the display name, but the map key stays the full
            // path.
            String name = nameObj != null ? nameObj.toString() : getLastSegment(fullName);
            JSONObject newGroup = createNewGroup(name);
            // Children are appended in row order, which fixes their order in the output.
            parentGroup.getJSONArray("TagGroups").add(newGroup);
            groupMap.put(fullName, newGroup);
        }

        // 2. 处理标签，缺失的组按路径补建
        for (Map<String, Object> tagInfo : tagInfoList) {
            Object tagNameObj = tagInfo.get("tag_name");
            if (tagNameObj == null) {
                continue;
            }
            String fullTagName = tagNameObj.toString();

            // 从标签名解析父组路径（如：Tag.组名.标签名 -> Tag.组名）
            String groupPath = resolveGroupPath(fullTagName);
            if (groupPath == null || groupPath.isEmpty()) {
                // 没有父组，放到根Tag节点
                JSONObject tagObj = createTagObject(tagInfo);
                String tagName = getTagName(fullTagName);
                tagObj.put("Name", tagName);
                rootGroup.getJSONArray("Tags").add(tagObj);
                continue;
            }

            // 确保路径以Tag开头
            if (!groupPath.startsWith("Tag.") && !groupPath.equals("Tag")) {
                // A tag "G1.T1" resolves to "Tag.G1", the same key a group row with full_name "G1"
                // was stored under.
                groupPath = "Tag." + groupPath;
            }

            // 查找或创建目标组
            JSONObject targetGroup = groupMap.get(groupPath);
            if (targetGroup == null) {
                // 组不存在，创建完整的路径链
                createGroupPath(groupPath, groupMap);
                targetGroup = groupMap.get(groupPath);
                // Tags whose path cannot be built are dropped.
                if (targetGroup == null) {
                    continue;
                }
            }

            // 创建标签并添加到目标组
            JSONObject tagObj = createTagObject(tagInfo);
            String tagName = getTagName(fullTagName);
            tagObj.put("Name", tagName);
            // Tag names are not checked for duplicates, so two rows with the same name produce two
            // entries.
            targetGroup.getJSONArray("Tags").add(tagObj);
        }

        // WriteMapNullValue writes map entries that hold null as null rather than omitting them.
        return JSON.toJSONString(rootGroup, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    /**
     * 从标签名解析父组路径
     * 如：Tag.组名.标签名 -> Tag.组名
     *      Tag.标签名 -> null（放到根目录）
     */
    private static String resolveGroupPath(String fullTagName) {
        // 移除最后一个点及之后的内容（即标签名）
        int lastDot = fullTagName.lastIndexOf('.');
        // A name without a dot has no group.
        if (lastDot < 0) {
            return null;
        }
        String path = fullTagName.substring(0, lastDot);

        // 如果路径是Tag本身，返回null（放到根目录）
        if (path.equals("Tag")) {
            return null;
        }

        // A name with a leading dot, such as ".T", returns an empty string here, and the caller
        // places it at the root.
        return path;
    }

    /**
     * 创建完整的组路径链
     * 如：Tag.组A.组B -> 确保Tag.组A和Tag.组A.组B存在
     */
    private static void createGroupPath(String path, Map<String, JSONObject> groupMap) {
        // Recursion stops at the first ancestor that already exists, at the latest "Tag".
        if (groupMap.containsKey(path)) {
            return;
        }

        // 解析路径
        String[] segments = path.split("\\.");
        // Paths with fewer than two segments, such as "Tag" or "Tag.", are never created.
        if (segments.length < 2) {
            return;
        }

        // 确保父组存在
        String parentPath = getParentPath(path);
        if (parentPath != null && !groupMap.containsKey(parentPath)) {
            // For "Tag.A.B" with neither node present, this call builds "Tag.A" under the root
            // first, and "Tag.A.B" is then attached beneath it.
            createGroupPath(parentPath, groupMap);
        }

        // 创建当前组
        JSONObject parentGroup = groupMap.get(parentPath != null ? parentPath : "Tag");
        if (parentGroup == null) {
            return;
        }

        // The group takes the last split segment as its name.
        String currentSegment = segments[segments.length - 1];
        JSONObject newGroup = createNewGroup(currentSegment);
        parentGroup.getJSONArray("TagGroups").add(newGroup);
        groupMap.put(path, newGroup);
    }

    /**
     * 获取父路径
     */
    private static String getParentPath(String path) {
        int lastDot = path.lastIndexOf('.');
        // Returns null for paths without a dot or with the only dot at index 0, such as "Tag" or
        // ".X"; "Tag.A.B" gives "Tag.A".
        if (lastDot <= 0) {
            return null;
        }
        return path.substring(0, lastDot);
    }

    /**
     * 获取路径最后一段
     */
    private static String getLastSegment(String path) {
        int lastDot = path.lastIndexOf('.');
        // "Tag.A" gives "A", while a path without a dot, or one whose only dot is at index 0, is
        // returned whole.
        return lastDot > 0 ? path.substring(lastDot + 1) : path;
    }

    /**
     * 获取标签名
     */
    private static String getTagName(String fullTagName) {
        int lastDot = fullTagName.lastIndexOf('.');
        // Same rule as getLastSegment: "Tag.G1.T1" gives "T1", and ".T" stays ".T".
        return lastDot > 0 ? fullTagName.substring(lastDot + 1) : fullTagName;
    }

    /**
     * 创建新的Group节点
     */
    private static JSONObject createNewGroup(String name) {
        // Every group has the same four keys in this fixed order, with an empty Description and
        // empty child arrays.
        JSONObject group = new JSONObject(true);
        group.put("Name", name);
        group.put("Description", "");
        group.put("Tags", new JSONArray());
        group.put("TagGroups", new JSONArray());
        return group;
    }

    /**
     * 创建Tag节点
     * 注意：Name字段来自tag_name，需要单独设置
     */
    private static JSONObject createTagObject(Map<String, Object> tagInfo) {
        // Name is set by the caller after these fields, so in the ordered output it comes last,
        // after MaxValue.
        JSONObject tagObj = new JSONObject(true);

        // 按顺序添加字段
        addField(tagObj, "Description", tagInfo);
        addField(tagObj, "ClassType", tagInfo);
        addField(tagObj, "Unit", tagInfo);
        addField(tagObj, "InitValue", tagInfo);
        addField(tagObj, "MinValue", tagInfo);
        addField(tagObj, "MaxValue", tagInfo);

        return tagObj;
    }

    /**
     * 添加字段到JSON对象
     */
    private static void addField(JSONObject obj, String field, Map<String, Object> source) {
        // Absent or null values are left out, so a tag object holds only the columns present with
        // values; the key match is case-sensitive.
        if (source.containsKey(field)) {
            Object val = source.get(field);
            if (val != null) {
                obj.put(field, val);
            }
        }
    }

    /**
     * 添加TagGroup数据
     */
    private static void addTagGroup(List<Map<String, Object>> groups,
                                    String parentName, String fullName, String name) {
        Map<String, Object> group = new HashMap<>();
        group.put("parent_name", parentName);
        group.put("full_name", fullName);
        group.put("name", name);
        groups.add(group);
    }

    /**
     * 添加Tag数据
     */
    private static void addTag(List<Map<String, Object>> tags, String fullName,
                               String name, String type, Object min, Object max) {
        Map<String, Object> tag = new HashMap<>();
        tag.put("tag_name", fullName);
        tag.put("Name", name);
        tag.put("ClassType", type);
        tag.put("Description", "");
        if (min != null) tag.put("MinValue", min);
        if (max != null) tag.put("MaxValue", max);
        tags.add(tag);
    }
}
