/*
 * Flattens a TagInfo tree into lists of string or object maps for storage. getGroupByTagInfo walks
 * the groups depth-first through GetTreeMap, builds one row per group with dotted id, full_name,
 * parent_id and parent_name, and then prefixes ids and parent ids with smdc_id. parseTagInfo walks
 * the same tree through parseGroupTagInfo and emits one map per tag, whose tag_name is the dotted
 * path of its groups plus the tag name.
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
  public static List<Map<String,String>> getGroupByTagInfo(TagInfo tagInfo, String smdc_id){
    // A group whose parent path is exactly "Tag" is treated as top level, and this happens only
    // when tagInfo.Name is "Tag".
    String topGroup =  "Tag";
    String currentGroupName =  tagInfo.Name;
    List<Map<String,String>> treeMap = new ArrayList<>();
    // For Name "Tag" with group A containing B and smdc_id S, the rows are S.Tag.A with empty
    // parent and S.Tag.A.B with parent S.Tag.A and parent_name A.
    GetTreeMap(treeMap, tagInfo.TagGroups,currentGroupName,topGroup);
    for (Map<String, String> map : treeMap) {
      String id = map.get("id");
      // Only non-blank values get the prefix, so a top-level group's empty parent_id stays empty.
      if (StringUtils.isNotBlank(id)) {
        map.put("id", smdc_id+"."+id);
      }
      String parentId = map.get("parent_id");
      if (StringUtils.isNotBlank(parentId)) {
        map.put("parent_id", smdc_id+"."+parentId);
      }
    }
    return treeMap;
  }

  /**
   * The tagGroups list passed in must be non-null, since it is iterated directly; nested null
   * lists are skipped at the recursion check below.
   */
  public static void GetTreeMap(List<Map<String,String>> treeMap, List<TagInfo.TagGroup> tagGroups , String currentGroupName , String topGroup ){
    for (TagInfo.TagGroup tagGroup : tagGroups) {
      //付组名 + 现组名 = 当前全局名
      String fullName = currentGroupName + "." + tagGroup.Name;

      // parentId is fullName without its last segment; for example, "Tag.A.B" gives parentId
      // "Tag.A" and parentName "A", while "Tag.A" gives "Tag" and "Tag", which become empty below.
      int lastIndex = fullName.lastIndexOf(".");
      String parentId = fullName.substring(0, lastIndex);
      int parentLastIndex = parentId.lastIndexOf(".");
      String parentName = parentId.substring(parentLastIndex + 1);

      Map<String,String> map = new HashMap<>();
      map.put("id",fullName);
      map.put("name",tagGroup.Name);
      map.put("full_name",fullName);
      map.put("parent_id", parentId.equals(topGroup) ? "" : parentId);
      map.put("parent_name", parentName.equals(topGroup) ? "" : parentName);
      // Each parent row is added before its children, so the list is in pre-order.
      treeMap.add(map);
      if (!Objects.isNull(tagGroup.TagGroups) && tagGroup.TagGroups.size() > 0){
        GetTreeMap(treeMap,tagGroup.TagGroups, fullName ,topGroup);
      }

    }
  }

  public static List<Map<String, Object>> parseTagInfo(TagInfo tagInfo) {
    final List<Map<String, Object>> tagInfoMapList = new ArrayList<>();

    // Tags inside groups are appended first and root-level tags last, and root tag names are
    // prefixed with tagInfo.Name alone.
    for (TagInfo.TagGroup tagGroup : tagInfo.TagGroups) {
      String groupName = String.join(".", tagInfo.Name, tagGroup.Name);
      parseGroupTagInfo(tagInfoMapList, tagGroup, groupName);
    }
    for (TagInfo.Tag tag : tagInfo.Tags) {
      // Each map carries both derived keys (tag_name, desc, class_type) and raw copies of the tag
      // fields, with desc and Description holding the same value.
      tagInfoMapList.add(new HashMap<String, Object>() {{
        put("tag_name", String.join(".", tagInfo.Name, tag.Name));
        put("desc", tag.Description);
        put("class_type",CommonUtils.convertClassType(tag.ClassType));
        put("Description", tag.Description);
        put("ClassType", tag.ClassType);
        put("InitValue", tag.InitValue);
        put("MinValue", tag.MinValue);
        put("MaxValue", tag.MaxValue);
        put("Unit", tag.Unit);
        put("Name", tag.Name);
      }});
    }

    return tagInfoMapList;
  }

  public static void parseGroupTagInfo(final List<Map<String, Object>> tagInfoMapList,
                                       TagInfo.TagGroup tagGroup, String groupName) {
    // A null subgroup list is treated as empty, so a group without subgroups emits only its own
    // tags.
    for (TagInfo.TagGroup subTagGroup : Objects.isNull(tagGroup.TagGroups) ? new ArrayList<TagInfo.TagGroup>() : tagGroup.TagGroups) {
      final String subGroupName = String.join(".", groupName, subTagGroup.Name);
      // Group Tag.A with a leaf subgroup B holding tag t yields tag_name Tag.A.B.t, which is
      // written inline in the else branch.
      if (!Objects.isNull(subTagGroup.TagGroups) && subTagGroup.TagGroups.size() > 0) {
        // the recursive call also adds this subgroup's own tags
        parseGroupTagInfo(tagInfoMapList, subTagGroup, subGroupName);
      } else {
        for (TagInfo.Tag tag : subTagGroup.Tags) {
          tagInfoMapList.add(new HashMap<String, Object>() {{
            put("tag_name", String.join(".", subGroupName, tag.Name));
            put("desc", tag.Description);
            put("class_type",CommonUtils.convertClassType(tag.ClassType));
            put("Description", tag.Description);
            put("ClassType", tag.ClassType);
            put("InitValue", tag.InitValue);
            put("MinValue", tag.MinValue);
            put("MaxValue", tag.MaxValue);
            put("Unit", tag.Unit);
            put("Name", tag.Name);
          }});
        }
      }
    }
    // The group's own tags come after all of its subgroups' tags, so the output for each branch
    // runs deepest-first.
    for (TagInfo.Tag tag : tagGroup.Tags) {
      tagInfoMapList.add(new HashMap<String, Object>() {{
        put("tag_name", String.join(".", groupName, tag.Name));
        put("desc", tag.Description);
        put("class_type",CommonUtils.convertClassType(tag.ClassType));
        put("Description", tag.Description);
        put("ClassType", tag.ClassType);
        put("InitValue", tag.InitValue);
        put("MinValue", tag.MinValue);
        put("MaxValue", tag.MaxValue);
        put("Unit", tag.Unit);
        put("Name", tag.Name);
      }});
    }
  }
}
