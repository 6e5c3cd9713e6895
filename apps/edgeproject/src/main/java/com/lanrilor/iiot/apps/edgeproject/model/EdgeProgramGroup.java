/*
 * Stores a per-gateway tree of program groups. Each group keeps its parent id and a parent_path
 * made of its ancestors' names joined by dots, so its full path is parent_path + "." + name, or
 * just name at the root. create and update reject a name already used by a sibling under the same
 * gateway, and create fills in a missing parent_path from the parent record. A rename is written
 * first; then updateChildGroupName walks the stored tree in memory to rewrite the descendants'
 * parent_path and the GroupName full path on the edge program records of the renamed group and
 * every descendant. delete refuses ids that still have child groups or programs.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_edge_program_group",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "边缘编程分组"
)
public class EdgeProgramGroup extends Model {

    private final static Logger logger= LoggerFactory.getLogger(EdgeProgramGroup.class);

    static Property belong_smdc=Property.String().displayName("所属smdc的物实体id").isDbIndex();
    /**
     * The pattern needs at least one character and forbids a leading digit.
     */
    static Property name=Property.String().displayName("分组名称").validationType("^[^0-9].*$");
    /**
     * For example, a group C under B under root A has parent_path "A.B", while a root group has a
     * blank value.
     */
    static Property parent_path=Property.String().displayName("父路径");
    static Property parent_id=Property.String().displayName("父目录id");

    /**
     * Every item is validated before anything is written, so one duplicate or blank field rejects
     * the whole batch.
     */
    public RecordSet create(RecordSet rs,List<Map<String,Object>> valuesList){
        for (Map<String, Object> item : valuesList) {
            // A missing parent_id counts as empty, meaning a root group.
            String parentId=MapUtils.getString(item,"parent_id",StringUtils.EMPTY);
            String name=MapUtils.getString(item,"name");
            String belong_smdc=MapUtils.getString(item,"belong_smdc");
            if (StringUtils.isBlank(name)){
                throw new AppException("分组名称不能为空");
            }
            if (StringUtils.isBlank(belong_smdc)){
                throw new AppException("分组的所属SMDC不能为空");
            }
            Filter filter=Filter.equal("name",name);
            filter.and(Filter.equal("belong_smdc",belong_smdc));
            // Root siblings may be stored with either an empty or a null parent_id, so both forms
            // are matched.
            if (StringUtils.isBlank(parentId)){
                filter.and(Filter.equal("parent_id", StringUtils.EMPTY).or(Filter.equalNull("parent_id")));
            }else {
                filter.and(Filter.equal("parent_id", parentId));
            }
            // Only existence matters here; the limit of 10 just caps the read.
            List<Map<String, Object>> groupList = rs.search(filter, Arrays.asList("*"), 10, 0, "");
            if (CollectionUtils.isNotEmpty(groupList)){
                throw new AppException("分组名称【"+name+"】已存在");
            }
        }
        // Only items that name a parent but bring no parent_path are filled; a parent_path
        // supplied by the caller is kept as given.
        List<Map<String, Object>> noParentPathList = valuesList.stream().filter(item -> StringUtils.isNotBlank((String) item.get("parent_id")) && StringUtils.isBlank((String) item.get("parent_path"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(noParentPathList)){
            List<String> parentIds = noParentPathList.stream().map(item -> (String) item.get("parent_id")).collect(Collectors.toList());
            List<Map<String, Object>> parentGroupList = rs.search(Filter.in("id", parentIds), Arrays.asList("*"), parentIds.size(), 0, "");
            if (CollectionUtils.isNotEmpty(parentGroupList)){
                Map<String,String> id2Path=new HashMap<>();
                for (Map<String, Object> parentGroup : parentGroupList) {
                    String parentId=parentGroup.get("id").toString();
                    String parentPath = "";
                    // The parent's own full path becomes the child's parent_path, e.g. parent B
                    // with parent_path "A" gives "A.B".
                    if (StringUtils.isNotBlank((String)parentGroup.get("parent_path"))){
                        parentPath=parentGroup.get("parent_path")+"."+parentGroup.get("name");
                    }else{
                        parentPath = parentGroup.get("name").toString();
                    }
                    id2Path.put(parentId, parentPath);
                }
                for (Map<String, Object> item : noParentPathList) {
                    String parentId = item.get("parent_id").toString();
                    String parentPath = id2Path.get(parentId);
                    // When the parent id is not found, the item's parent_path is left blank.
                    if (StringUtils.isNotBlank(parentPath)){
                        item.put("parent_path", parentPath);
                    }
                }
            }
        }
        return (RecordSet) rs.callSuper(EdgeProgramGroup.class,"create", valuesList);
    }

    /**
     * Works on the single record rs.getId(); the stored row is read before the update so the old
     * name is still available afterwards.
     */
    public RecordSet update(RecordSet rs, Map<String,Object> values) {
        List<Map<String, Object>> oldGroupList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, "");
        Map<String,Object> oldGroup=oldGroupList.get(0);
        // The sibling check runs only on a real rename and uses the stored parent_id and
        // belong_smdc, not any sent in values.
        if (values.containsKey("name")&&!oldGroup.get("name").equals(values.get("name"))){
            String parentId=MapUtils.getString(oldGroup,"parent_id",StringUtils.EMPTY);
            String name=MapUtils.getString(values,"name");
            String belong_smdc=MapUtils.getString(oldGroup,"belong_smdc");
            Filter filter=Filter.equal("name",name);
            filter.and(Filter.equal("belong_smdc",belong_smdc));
            // Excludes the record itself so it does not count as its own duplicate.
            filter.and(Filter.notEqual("id",rs.getId()));
            if (StringUtils.isBlank(parentId)){
                filter.and(Filter.equal("parent_id", StringUtils.EMPTY).or(Filter.equalNull("parent_id")));
            }else {
                filter.and(Filter.equal("parent_id", parentId));
            }
            List<Map<String, Object>> groupList = rs.search(filter, Arrays.asList("*"), 10, 0, "");
            if (CollectionUtils.isNotEmpty(groupList)){
                throw new AppException("分组名称【"+name+"】已存在");
            }
        }
        // The base update runs first so that updateChildGroupName reads the new name when it
        // rebuilds paths.
        rs.callSuper(EdgeProgramGroup.class,"update", values);
        if (values!=null&&values.containsKey("name")){
            String oldName=MapUtils.getString(oldGroup,"name");
            if (!oldName.equals(values.get("name"))){
                updateChildGroupName(rs,rs.getId());
            }
        }
        return rs;
    }

    /**
     * Both checks cover all selected ids and throw before anything is deleted.
     */
    public boolean delete(RecordSet rs){
        String[] ids = rs.getIds();
        Long count = rs.count(Filter.in("parent_id", Arrays.asList(ids)));
        if (count>0){
            throw new AppException("分组下有子分组，请先删除子分组");
        }
        // The message names only the first program found.
        List<Map<String, Object>> programList = rs.getMeta().get("iiot_edge_program").search(Filter.in("GroupId", Arrays.asList(ids)), Arrays.asList("*"), 100000, 0, "");
        if (CollectionUtils.isNotEmpty(programList)){
            throw new AppException("分组下有边缘编程【"+programList.get(0).get("Name")+"】等等，请先删除边缘编程");
        }
        rs.callSuper(EdgeProgramGroup.class,"delete");
        return true;
    }

    public void delete_origin(RecordSet rs){
        rs.callSuper(null,"delete");
    }

    //更新所有子分组名称和编程名称
    @SDK.MethodService
    public void updateChildGroupName(RecordSet rs,String groupId) {
        // The group must exist, since its first search row is read directly. Its full path is
        // rebuilt from the stored parent_path and the current name.
        List<Map<String, Object>> groupList = rs.search(Filter.equal("id", groupId), Arrays.asList("*"), 1000, 0, "");
        Map<String, Object> groupItem = groupList.get(0);
        String belong_smdc=MapUtils.getString(groupItem,"belong_smdc");
        // Every group of the gateway is loaded once (up to 100000), and the tree is then walked in
        // memory with no further queries.
        List<Map<String, Object>> allGroupList = rs.search(Filter.equal("belong_smdc", belong_smdc), Arrays.asList("*"), 100000, 0, "");
        List<Map<String,Object>> updateGroupList=new ArrayList<>();
        Map<String,String> groupId2Path=new HashMap<>();
        String currentGroup="";
        if (StringUtils.isNotBlank((String)groupItem.get("parent_path"))){
            currentGroup=groupItem.get("parent_path")+"."+groupItem.get("name");
        }else {
            currentGroup=groupItem.get("name").toString();
        }
        groupId2Path.put(groupId,currentGroup);

        if (CollectionUtils.isNotEmpty(allGroupList)) {
            Map<String, String> id2Name = allGroupList.stream().collect(Collectors.toMap(item -> item.get("id").toString(), item -> item.get("name").toString()));
            // Returns the new parent_path of each descendant; the group's own parent_path is
            // unchanged by a rename.
            Map<String, String> id2ParentPath = updateChildGroupName(rs, allGroupList, currentGroup, groupId);
            for (Map.Entry<String, String> entry : id2ParentPath.entrySet()) {
                String groupIdByCurrent = entry.getKey();
                String parentPathByCurrent = entry.getValue();
                Map<String, Object> updateItem = new HashMap<>();
                updateItem.put("id", groupIdByCurrent);
                updateItem.put("parent_path", parentPathByCurrent);
                updateGroupList.add(updateItem);
                // Example: renaming B to X under A gives B the full path "A.X"; its child C gets
                // parent_path "A.X" and full path "A.X.C".
                groupId2Path.put(groupIdByCurrent, parentPathByCurrent + "." + id2Name.get(groupIdByCurrent));
            }
            // Each update row carries only id and parent_path.
            rs.batchUpdate(updateGroupList);
        }
        // The key set covers the group itself plus all its descendants, so programs anywhere in
        // the subtree are rewritten.
        Filter programFilter=Filter.in("GroupId",groupId2Path.keySet());
        RecordSet programRs = rs.getMeta().get("iiot_edge_program");
        List<Map<String, Object>> programList = programRs.search(programFilter, Arrays.asList("GroupId","GroupName"), 100000, 0, "");
        if (CollectionUtils.isNotEmpty(programList)){
            List<Map<String,Object>> updateProgramList=new ArrayList<>();
            for (Map<String, Object> programItem : programList) {
                // GroupName holds the group's full dot path.
                String newGroupName=groupId2Path.get(programItem.get("GroupId"));
                if (newGroupName!=null){
                    Map<String,Object> updateItem=new HashMap<>();
                    updateItem.put("GroupName", groupId2Path.get(programItem.get("GroupId")));
                    updateItem.put("id", programItem.get("id"));
                    updateItem.put("GroupId", programItem.get("GroupId"));
                    updateProgramList.add(updateItem);
                }
            }
            if (updateProgramList.size()>0){
                programRs.batchUpdate(updateProgramList);
            }
        }
    }

    /**
     * Walks depth first: each direct child of parentGroupId maps to parentGroup, and the recursion
     * extends that path with the child's name for the next level. A group with no children yields
     * an empty map, which ends the recursion.
     */
    private Map<String, String> updateChildGroupName(RecordSet rs, List<Map<String, Object>> allGroupList, String parentGroup, String parentGroupId) {
        List<Map<String, Object>> childGroupList = allGroupList.stream().filter(item -> parentGroupId.equals(item.get("parent_id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(childGroupList)) {
            return new HashMap<>();
        }
        Map<String, String> id2ParentPath = new HashMap<>();
        for (Map<String, Object> childGroup : childGroupList) {
            id2ParentPath.put(childGroup.get("id").toString(), parentGroup);
            Map<String, String> childId2ParentPath = updateChildGroupName(rs, allGroupList, parentGroup + "." + childGroup.get("name"), childGroup.get("id").toString());
            if (childId2ParentPath != null && childId2ParentPath.size() > 0) {
                id2ParentPath.putAll(childId2ParentPath);
            }
        }
        return id2ParentPath;
    }

}
