/*
 * Keeps a tree of named groups for each resource model and keeps the group paths stored on
 * resource records in step with that tree. Create and update reject a name already used under the
 * same parent for the same resource model. Moving a group to a new parent rewrites the group_id
 * JSON of each resource record that mentions the group, replacing the part of each path above the
 * group with the new chain from the root. Deleting groups also deletes all their descendant
 * groups, but first checks that no resource record still refers to a selected group.
 */
package com.lanrilor.iiot.apps.base.model.group;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.JoinColumn;
import com.lanrilor.snest.sdk.annotation.orm.ManyToOne;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Model(name = "iiot_base_group", displayName = "分组", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Buss)
public class Group extends BaseModel<Group> {

    @Property(displayName = "分类", dataType = DataType.STRING, length = 128, toolTips = "请输入分类名称", displayForModel = true)
    @Validate.NotBlank
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    /**
     * Names the model whose records carry group_id paths into this tree. Create, update and delete
     * all fail when it is blank.
     */
    @Property(displayName = "资源模型名称", dataType = DataType.STRING, toolTips = "请输入资源模型名称")
    @Validate.NotBlank
    private String resource_model_name;

    @Property(displayName = "描述", dataType = DataType.STRING, toolTips = "请输入描述信息")
    private String description;

    /**
     * Self reference that builds the tree. A null or blank value marks a top-level group, which
     * the root search in update relies on.
     */
    @ManyToOne(displayName = "父级分组", targetModel = "iiot_base_group")
    @JoinColumn(name = "parent_id", referencedProperty = "id")
    private String parent_id;

    @Property(displayName = "是否种子数据", defaultValue = "false", toolTips = "是否种子数据")
    private Boolean is_seed;

    /**
     * 新增
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // A null or empty batch is refused outright instead of creating nothing.
        if (Objects.isNull(valuesList) || valuesList.isEmpty()) {
            throw new AppException("参数不能为空");
        }
        for (Map<String, Object> valueMap : valuesList) {
            String model_name = (String) valueMap.get("resource_model_name");
            if (StringUtils.isBlank(model_name)) {
                throw new AppException("资源模型名称不能为空");
            }
            String parentId = (String) valueMap.get("parent_id");
            String name = (String) valueMap.get("name");
            long count = rs.count(Filter.AND(Filter.equal("parent_id", parentId),
                    Filter.equal("resource_model_name", model_name),
                    Filter.equal("name", name)));
            // Every map is checked against stored groups before anything is created, so one clash
            // rejects the whole batch.
            if (count > 0) {
                throw new AppException("相同父级中存在同名分组，请更换后重试");
            }
        }
        RecordSet result = (RecordSet) rs.callSuper(Group.class, "create", valuesList);
        // The new groups are flushed and committed before create returns.
        result.getMeta().flush();
        result.getMeta().commit();
        return result;
    }

    /**
     * 分组修改，当修改父级分组时，也需要修改资源模型表中group_id中相关数据
     * 比如：当前修改分组id为5，parent_id=1，此时需要将分组id为5和其下所有分组id也包含1
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String currentGroupId = rs.getId();
        String model_name = rs.getStr("resource_model_name");
        if (StringUtils.isBlank(model_name)) {
            throw new AppException("分组名称：【%s】所属资源模型名称为空，数据异常", rs.getStr("name"));
        }
        String old_parentId = rs.getStr("parent_id");
        String current_parentId = values.containsKey("parent_id") ? (String) values.get("parent_id") : old_parentId;
        String name = values.containsKey("name") ? (String) values.get("name") : rs.getStr("name");
        // If values has no parent_id or name, these filters use the stored values.
        Filter filter = Filter.AND(Filter.equal("parent_id", current_parentId),
                Filter.equal("resource_model_name", model_name),
                Filter.equal("name", name));
        // Excluding the group's own id lets an update that keeps the same name and parent pass the
        // check.
        filter.and(Filter.notEqual("id", currentGroupId));
        long count = rs.count(filter);
        if (count > 0) {
            throw new AppException("相同父级中存在同名分组，请更换后重试");
        }
        RecordSet result = (RecordSet) rs.callSuper(Group.class, "update", values);
        // Paths are rewritten only when parent_id is supplied and differs from the stored value.
        // For example, values {parent_id: "1"} on a group already under 1 returns at the next
        // check.
        if (!values.containsKey("parent_id")) {
            //未修改父级分组
            return result;
        }
        if (Objects.equals(current_parentId, old_parentId)) {
            //父级未修改
            return result;
        }

        // Finds resource records whose group_id text contains this id, up to 100000 rows. If none
        // are found, there is nothing to rewrite.
        List<Map<String, Object>> mapList = rs.getMeta().get(model_name).search(Filter.like("group_id", currentGroupId),
                Arrays.asList("group_id"), 100000, 0, "");
        if (Objects.isNull(mapList) || mapList.isEmpty()) {
            return result;
        }

        List<Map<String, Object>> parentList = new ArrayList<>();
        // The walks below compare parent_id values with id strings, so display formatting is
        // switched off for the group search.
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> allGroupMapList = rs.search(null, Arrays.asList("id", "parent_id", "name"),
                100000, 0, "");
        // Walks parent_id links from this group up to a root, using the parent already saved by
        // the update above. A cycle in parent links is rejected.
        String tempGroupId = currentGroupId;
        while (true) {
            String finalTempGroupId = tempGroupId;
            Optional<Map<String, Object>> groupOptional = allGroupMapList.stream().filter(u -> u.get("id").equals(finalTempGroupId)).findFirst();
            // The upward walk stops when an id is not found among the loaded groups, which
            // includes the null or blank parent_id of a root.
            if (!groupOptional.isPresent()) {
                break;
            }
            Map<String, Object> groupMap = groupOptional.get();
            // For example, moving 5 under its own child 7 gives the chain 5, 7, 5, and meeting 5 a
            // second time throws here.
            if (parentList.contains(groupMap)) {
                throw new AppException("分组信息异常：父级分组不能为自身或其子分组，请检查");
            }
            parentList.add(groupMap);
            tempGroupId = (String) groupMap.get("parent_id");
        }
        // Rebuilds the chain in root-to-leaf order. It starts from the entry with a blank
        // parent_id, then repeatedly takes the entry whose parent is the current id. For example,
        // if 5 is moved under 1 and 1 has a blank parent, parentList is [5, 1] and parentIds
        // becomes [1, 5].
        Set<String> parentIds = new LinkedHashSet();
        String currentId = "";
        Boolean finish = false;
        while (!finish) {
            if (StringUtils.isBlank(currentId)) {
                String top_id = (String) parentList.stream().filter(map1 -> map1.get("parent_id") == null || map1.get("parent_id").equals(""))
                        .map(map1 -> map1.get("id"))
                        .findFirst()
                        .orElse(null);
                if (StringUtils.isNotBlank(top_id)) {
                    currentId = top_id;
                    parentIds.add(currentId);
                } else {
                    // Reached when the upward walk ended at a parent id that no loaded group has,
                    // so no entry in the chain has a blank parent.
                    throw new AppException("分组信息异常：未找到顶级分组信息，请检查");
                }
            } else {
                String finalCurrentId = currentId;
                String children_id = (String) parentList.stream().filter(map1 -> finalCurrentId.equals(map1.get("parent_id")))
                        .map(map1 -> map1.get("id"))
                        .findFirst()
                        .orElse(null);
                if (StringUtils.isNotBlank(children_id)) {
                    currentId = children_id;
                    parentIds.add(currentId);
                } else {
                    finish = true;
                }
            }
        }

        for (Map<String, Object> map : mapList) {
            // group_id holds a JSON array of paths, each a list of group ids. Only the paths that
            // contain this group are rewritten.
            List<List> group_idList = JSON.parseArray((String) map.get("group_id"), List.class);
            for (int i = 0; i < group_idList.size(); i++) {
                List<String> group_ids = group_idList.get(i);
                if (group_ids.contains(currentGroupId)) {
                    List<String> tempList = new ArrayList<>(parentIds);
                    boolean begin = false;
                    //只保留当前分组及以下的分组信息，当前以上的分组信息为新父级分组信息
                    for (String group_id : group_ids) {
                        if (!begin) {
                            begin = currentGroupId.equals(group_id);
                        }
                        if (begin) {
                            if (!tempList.contains(group_id)) {
                                tempList.add(group_id);
                            }
                        }
                    }
                    group_idList.set(i, tempList);
                }
            }
            //修改group_id值
            rs.getMeta().get(model_name).browse((String) map.get("id")).update(new HashMap<String, Object>() {{
                put("group_id", JSON.toJSON(group_idList));
            }});
        }
        return result;
    }

    /**
     * 删除，级联删除子分组
     */
    @Override
    public boolean delete(RecordSet rs) {
        // A null or empty selection returns false without checking or deleting anything.
        if (Objects.isNull(rs) || !rs.any()) {
            return false;
        }
        //先校验分组下是否挂载有资源数据
        checkResource(rs);

        // Kept as a set, so a group reached from several selected groups is deleted only once.
        Set<String> deleteIds = new HashSet<>();
        for (RecordSet r : rs) {
            String currentGroupId = r.getId();
            List<Map<String, Object>> childrenList = new ArrayList<>();

            rs.getMeta().addArgument("useDisplayForModel", false);
            // All groups, up to 100000 rows, are loaded again for each selected group.
            List<Map<String, Object>> allGroupMapList = rs.search(new Filter(), Arrays.asList("id", "parent_id", "name"),
                    100000, 0, "");
            Optional<Map<String, Object>> currentGroupOptional = allGroupMapList.stream().filter(u -> u.get("id").equals(currentGroupId)).findFirst();
            if (!currentGroupOptional.isPresent()) {
                // A selected group missing from that result is skipped and is not deleted.
                continue;
            }
            //级联查询所有子分组
            childrenList.add(currentGroupOptional.get());
            List<String> ids = new ArrayList<>();
            ids.add(currentGroupId);
            // Breadth-first walk: each pass collects the children of the previous level, until a
            // level is empty. All collected ids, this group included, are added to deleteIds. A
            // group already collected is not taken again, so a parent cycle ends the walk.
            while (true) {
                List<String> finalIds = ids;
                // For example, deleting 5, with children 7 and 8 and a grandchild 9 under 7: the
                // first pass finds [7, 8], the second finds [9], and the third finds nothing, so
                // deleteIds gets 5, 7, 8 and 9.
                List<Map<String, Object>> mapList = allGroupMapList.stream().filter(u -> finalIds.contains(u.get("parent_id")) && !childrenList.contains(u)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(mapList)) {
                    if (!CollectionUtils.isEmpty(childrenList)) {
                        for (Map<String, Object> children : childrenList) {
                            deleteIds.add(MapUtils.getString(children, "id"));
                        }
                    }
                    break;
                }
                childrenList.addAll(mapList);
                ids = mapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            }
        }
        // The collected set is deleted in one call through the parent model's delete, and that
        // call's result is returned.
        return (Boolean) rs.browse(deleteIds).callSuper(Group.class, "delete");
    }

    /**
     * Runs before any deletion. Any selected group referenced by a record of its resource model
     * aborts the whole delete with an error that names that group.
     */
    private void checkResource(RecordSet rs) {
        for (RecordSet r : rs) {
            String resourceModelName = r.getStr("resource_model_name");
            if (StringUtils.isBlank(resourceModelName)) {
                throw new AppException("删除失败，分组名称【%s】所属资源模型名称为空，数据异常", r.getStr("name"));
            }
            // Matches the quoted id in the group_id JSON, so only whole ids count as in use.
            long count = rs.getMeta().get(resourceModelName).count(Filter.like("group_id", "\"" + r.getId() + "\""));
            // For example, id 5 is searched for as "5" with its quotes, so a path that holds "15"
            // does not count.
            if (count > 0) {
                throw new AppException("删除失败，因该分组【%s】下挂载有分组数据", r.getStr("name"));
            }
        }
    }


}
