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

@Model(name = "iiot_hmi_view_group", type = Model.ModelType.Buss,
    isAutoLog = Bool.True, displayName = "hmi视图分组模型")
public class ViewGroup extends BaseModel<ViewGroup> {
    private static final Logger logger = LoggerFactory.getLogger(HmiFileFree.class);

    @Property(displayName = "分组名称", dataType = DataType.STRING, length = 32, toolTips = "请输入分组名称", displayForModel = true)
    @Validate.Pattern(regexp="[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    @Validate.NotBlank
    private String name;

    @Property(displayName = "排序", defaultValue = "0")
    private Integer sort;

    @Property(displayName = "父级", displayForModel = true)
    private String parent_id;

    @Property(displayName = "分组描述", dataType = DataType.STRING, length = 200, toolTips = "请输入描述", displayForModel = true)
    private String description;

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if(!Objects.isNull(valuesList) && !valuesList.isEmpty()) {
            for(Map<String, Object> valueMap : valuesList) {
                if(valueMap.get("parent_id") != null) {
                    String parentId = (String) valueMap.get("parent_id");
                    int level = 1;
                    while(true) {
                        List<Map<String, Object>> treeList = rs.search(Filter.equal("id", parentId), Collections.singletonList("parent_id"), 1, 0, null);
                        if(!treeList.isEmpty()){
                            Map<String,Object> treeMap = treeList.get(0);
                            if(treeMap.get("parent_id") == null) {
                                break;
                            }
                            parentId = (String) treeMap.get("parent_id");
                            level ++;
                            if(level >= 6){
                                throw new UserException("父组层级超过6层，创建失败");
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        } else {
            throw new AppException("参数不能为空");
        }
        RecordSet result = (RecordSet) rs.callSuper(ViewGroup.class, "create", valuesList);
        result.getMeta().flush();
        result.getMeta().commit();
        return result;
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        List<String> selfIds = Arrays.asList(rs.getIds());
        Object ancestorId = values.get("parent_id");
        int level = 0;
        while(ancestorId != null && !ancestorId.toString().isEmpty()) {
            if(selfIds.contains(ancestorId.toString())) {
                throw new UserException("父级不能为自身或其子组：" + values.get("parent_id"));
            }
            if(++level >= 6) {
                throw new UserException("父组层级超过6层，修改失败");
            }
            List<Map<String, Object>> ancestors = rs.search(Filter.equal("id", ancestorId.toString()), Collections.singletonList("parent_id"), 1, 0, null);
            ancestorId = ancestors.isEmpty() ? null : ancestors.get(0).get("parent_id");
        }
        rs.callSuper(ViewGroup.class, "update", values);
        return rs;
    }

    public boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();
        List<String> allCheck = new ArrayList<>(Arrays.asList(ids));
        List<String> curCheck = new ArrayList<>(Arrays.asList(ids));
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
        List<Map<String, Object>> values = rs.getMeta().get("iiot_hmi_file").search(Filter.in("parent_id", allCheck), Collections.singletonList("id"), 1, 0, null);
        if(!values.isEmpty()) {
            throw new UserException("当前删除组及其子组下有挂载视图文件，删除失败");
        } else {
            rs.callSuper(ViewGroup.class, "delete");
            return true;
        }
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(HmiFileFree.class, "search", filter, properties, limit, offset, order);
        if(!valuesList.isEmpty()){
            try {
                valuesList.sort((o1, o2) -> {
                    Integer sort1 = (Integer) o1.get("sort");
                    Integer sort2 = (Integer) o2.get("sort");
                    return sort1.compareTo(sort2);
                });
            } catch (Exception e) {
                logger.error("hmi资源分组排序失败：", e);
            }
        }
        return valuesList;
    }

}
