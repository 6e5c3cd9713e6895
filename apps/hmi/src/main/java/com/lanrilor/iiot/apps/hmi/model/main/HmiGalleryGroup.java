/*
 * Keeps a tree of gallery groups no more than three levels deep, storing each group's depth in
 * level so that a new or moved group can be checked against its parent's depth alone. update also
 * walks the ancestor chain so that a group cannot be placed under itself or under one of its
 * descendants. delete refuses seed groups and any subtree that still has gallery records attached,
 * and it collects the subtree breadth-first before that check.
 */
package com.lanrilor.iiot.apps.hmi.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_hmi_gallery_group", type = Model.ModelType.Buss,
    isAutoLog = Bool.True, displayName = "hmi图库组")
public class HmiGalleryGroup extends BaseModel<HmiGalleryGroup> {
    private static final Logger logger = LoggerFactory.getLogger(HmiFileFree.class);

    /**
     * The pattern accepts only CJK ideographs, ASCII letters, digits and underscores, with at
     * least one character.
     */
    @Property(displayName = "分组名称", dataType = DataType.STRING, length = 32, toolTips = "请输入分组名称", displayForModel = true)
    @Validate.Pattern(regexp="[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    @Validate.NotBlank
    private String name;

    @Property(displayName = "父级", displayForModel = true)
    private String parent_id;

    @Property(displayName = "种子数据", defaultValue = "false")
    private boolean is_seed;

    /**
     * Root groups are at 1; create and update set a child to its parent's level plus one.
     */
    @Property(displayName = "层级", defaultValue = "1")
    private Integer level;

    @Property(displayName = "分组描述", dataType = DataType.STRING, length = 200, toolTips = "请输入描述", displayForModel = true)
    private String description;

    /**
     * A null or empty list throws. When a parent_id is given and found, the child's level becomes
     * the parent's plus one, and anything above 3 is rejected. If the parent is not found, the
     * supplied or default level stays unchanged.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if(!Objects.isNull(valuesList) && !valuesList.isEmpty()) {
            for(Map<String, Object> valueMap : valuesList) {
                if(valueMap.get("parent_id") != null) {
                    String parentId = (String) valueMap.get("parent_id");
                    List<Map<String, Object>> treeList = rs.search(Filter.equal("id", parentId), Collections.singletonList("level"), 1, 0, null);
                    if(!treeList.isEmpty()){
                        Map<String,Object> treeMap = treeList.get(0);
                        // For example, a parent at level 2 gives 3, which is accepted, while a
                        // parent at level 3 gives 4, which throws.
                        int level = (Integer)treeMap.get("level");
                        level ++;
                        if(level > 3){
                            throw new UserException("组层级超过3层，创建失败");
                        }else {
                            valueMap.put("level",level);
                        }
                    }
                }
            }
        } else {
            throw new AppException("参数不能为空");
        }
        // Commits right after the insert, as HmiFileFree.create does, and returns the new records.
        RecordSet result = (RecordSet) rs.callSuper(HmiGalleryGroup.class, "create", valuesList);
        result.getMeta().flush();
        result.getMeta().commit();
        return result;
    }

    /**
     * Only a change of parent_id affects level. A null or empty parent makes the group a root at
     * level 1.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if(values.containsKey("parent_id")) {
            if(values.get("parent_id") == null || values.get("parent_id").toString().isEmpty()) {
                values.put("level", 1);
            } else {
                String parentId = values.get("parent_id").toString();
                List<Map<String, Object>> valueList = rs.search(Filter.equal("id", parentId), Arrays.asList("id", "level"), 1, 0, null);
                if(valueList.isEmpty()) {
                    throw new UserException("parentId未找到：" + parentId);
                }
                Map<String, Object> valueMap = valueList.get(0);
                // Walks from the proposed parent up through each parent_id until the chain ends.
                // If any id on that chain is one of the groups being updated, the move would form
                // a cycle and is rejected.
                List<String> selfIds = Arrays.asList(rs.getIds());
                Object ancestorId = parentId;
                while(ancestorId != null && !ancestorId.toString().isEmpty()) {
                    if(selfIds.contains(ancestorId.toString())) {
                        throw new UserException("父级不能为自身或其子组：" + parentId);
                    }
                    List<Map<String, Object>> ancestors = rs.search(Filter.equal("id", ancestorId.toString()), Collections.singletonList("parent_id"), 1, 0, null);
                    ancestorId = ancestors.isEmpty() ? null : ancestors.get(0).get("parent_id");
                }
                // The check is made against the new parent's level only, and the levels of
                // existing descendants are not recomputed.
                int level = (Integer)valueMap.get("level") + 1;
                if(level > 3) {
                    throw new UserException("组层级超过3层，修改失败");
                }
                values.put("level", level);
            }
        }
        rs.callSuper(HmiGalleryGroup.class,"update", values);
        return rs;
    }

    /**
     * Seed groups are refused first. The ids of the whole subtree are then gathered level by
     * level, and the delete goes ahead only if no iiot_hmi_gallery record has any of them as
     * parent_id.
     */
    public boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();
        List<String> allCheck = new ArrayList<>(Arrays.asList(ids));
        for(String id : allCheck) {
            if(isSeedId(id)) {
                throw new UserException("不能删除种子数据");
            }
        }
        List<String> curCheck = new ArrayList<>(Arrays.asList(ids));
        // Each round queries the children of the previous round's ids; the loop ends when a round
        // finds no children, so allCheck ends up holding the selected groups and all of their
        // descendants.
        while(true) {
            List<Map<String, Object>> children = rs.search(Filter.in("parent_id", curCheck), Collections.singletonList("id"), 100000, 0, null);
            if(children.isEmpty()) {
                break;
            }
            curCheck.clear();
            for (Map<String, Object> child : children) {
                curCheck.add(child.get("id").toString());
            }
            allCheck.addAll(curCheck);
        }
        // A limit of 1 is enough, since finding one attached record is sufficient to refuse the
        // delete.
        List<Map<String, Object>> values = rs.getMeta().get("iiot_hmi_gallery").search(Filter.in("parent_id", allCheck), Collections.singletonList("id"), 1, 0, null);
        if(!values.isEmpty()) {
            throw new UserException("当前删除组及其子组下有挂载图库文件，删除失败");
        } else {
            rs.callSuper(HmiGalleryGroup.class, "delete");
            return true;
        }
    }

    /**
     * Fixed ids of the built-in groups, which delete must not remove.
     */
    private boolean isSeedId(String id) {
        return id.equals("default_gallery_group") || id.equals("hmi_gallery_group_2d") || id.equals("hmi_gallery_group_3d");
    }
}
