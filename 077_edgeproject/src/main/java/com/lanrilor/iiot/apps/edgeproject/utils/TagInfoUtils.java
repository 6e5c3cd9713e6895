/*
 * Turns a tree of nested tag groups into flat lists of maps whose names are dot-joined paths.
 * getGroupByTagInfo uses GetTreeMap to record each group with its parent and then adds smdc_id in
 * front of the ids. parseTagInfo uses parseGroupTagInfo to emit one map per tag with its path,
 * description and converted class type. Both walks append to one list passed down through the
 * recursion, so output order is traversal order.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.iiot.apps.edgeproject.common.taginfo.TagInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class TagInfoUtils {

    public static List<Map<String, String>> getGroupByTagInfo(TagInfo tagInfo, String smdc_id) {
        // The literal "Tag" marks the root: GetTreeMap stores blank parent fields when a group's
        // parent path or parent name equals it.
        String topGroup = "Tag";

        // 最顶层分组

        String currentGroupName = tagInfo.Name;
        List<Map<String, String>> treeMap = new ArrayList<>();
        GetTreeMap(treeMap, tagInfo.TagGroups, currentGroupName, topGroup);
        // Prefixing runs only after the whole tree is built, and blank parent ids stay blank so
        // roots remain recognizable; e.g. with smdc_id "S", id "Tag.A" becomes "S.Tag.A" while its
        // "" parent_id stays "".
        for (Map<String, String> map : treeMap) {
            String id = map.get("id");
            if (StringUtils.isNotBlank(id)) {
                map.put("id", smdc_id + "." + id);
            }

            String parentId = map.get("parent_id");
            if (StringUtils.isNotBlank(parentId)) {
                map.put("parent_id", smdc_id + "." + parentId);
            }
        }

        return treeMap;
    }

    /**
     * Each group's map is appended before its children are visited, so a parent always precedes
     * its descendants in treeMap; the passed list must be non-null, while child lists are visited
     * only when non-null and non-empty.
     */
    public static void GetTreeMap(List<Map<String, String>> treeMap, List<TagInfo.TagGroup> tagGroups, String currentGroupName, String topGroup) {
        for (TagInfo.TagGroup tagGroup : tagGroups) {
            String fullName = currentGroupName + "." + tagGroup.Name;

            // 树形图结构
            int lastIndex = fullName.lastIndexOf(".");
            // The parent path is fullName cut at its last dot, and the parent name is that path's
            // last segment; e.g. "Tag.A.B" gives parent_id "Tag.A" and parent_name "A", while
            // "Tag.A" gives "Tag", which matches topGroup and is stored as "".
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
     * Tags inside groups are added first, then the root's direct tags, each prefixed with
     * tagInfo.Name.
     */
    public static List<Map<String, Object>> parseTagInfo(TagInfo tagInfo) {

        List<Map<String, Object>> tagInfoMapList = new ArrayList<>();

        for (TagInfo.TagGroup tagGroup : tagInfo.TagGroups) {
            String groupName = String.join(".", tagInfo.Name, tagGroup.Name);

            parseGroupTagInfo(tagInfoMapList, tagGroup, groupName);
        }

        for (TagInfo.Tag tag : tagInfo.Tags) {
            tagInfoMapList.add(new HashMap<String, Object>() {{
                put("tag_name", String.join(".", tagInfo.Name, tag.Name));
                put("desc", tag.Description);
                put("class_type", CommonUtils.convertClassType(tag.ClassType));
            }});
        }

        return tagInfoMapList;
    }

    /**
     * A group's own tags are added last, after those of its subgroups, and a null child list
     * counts as empty; e.g. path "Tag.A" with leaf subgroup "B" holding tag "t" adds "Tag.A.B.t"
     * before A's own tags.
     */
    public static void parseGroupTagInfo(List<Map<String, Object>> tagInfoMapList, TagInfo.TagGroup tagGroup, String groupName) {
        for (TagInfo.TagGroup subTagGroup : Objects.isNull(tagGroup.TagGroups) ? new ArrayList<TagInfo.TagGroup>() : tagGroup.TagGroups) {
            String subGroupName = String.join(".", groupName, subTagGroup.Name);

            if (!Objects.isNull(subTagGroup.TagGroups) && subTagGroup.TagGroups.size() > 0) {
                // the recursive call also adds the subgroup's own tags
                parseGroupTagInfo(tagInfoMapList, subTagGroup, subGroupName);
            } else {
                for (TagInfo.Tag tag : subTagGroup.Tags) {

                    tagInfoMapList.add(new HashMap<String, Object>() {{
                        put("tag_name", String.join(".", subGroupName, tag.Name));
                        put("desc", tag.Description);
                        put("class_type", CommonUtils.convertClassType(tag.ClassType));
                    }});

                }
            }
        }

        for (TagInfo.Tag tag : tagGroup.Tags) {

            tagInfoMapList.add(new HashMap<String, Object>() {{
                put("tag_name", String.join(".", groupName, tag.Name));
                put("desc", tag.Description);
                put("class_type", CommonUtils.convertClassType(tag.ClassType));
            }});

        }


    }
}
