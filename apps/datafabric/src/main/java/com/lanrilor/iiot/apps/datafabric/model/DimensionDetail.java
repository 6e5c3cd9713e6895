/*
 * Stores the nodes of a dimension tree and keeps them consistent. Each node belongs to a dimension
 * and may point to a parent node by id. Before create and update it checks that names or ids are
 * unique within the dimension. search fills in parent node names and, for the built-in project and
 * organization dimensions, appends rows taken from those models. delete gathers a node and all of
 * its descendants, refuses if a data field refers to any of them, and otherwise deletes the whole
 * set.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.lanrilor.iiot.apps.datafabric.common.DimensionUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.UserException;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dimension_detail",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "维度详情模型")
public class DimensionDetail extends BaseModel<DimensionDetail> {

    private static final Logger logger = LoggerFactory.getLogger(DataModel.class);

    public static final String DEFAULT_DIMENSION_ID = "defaultDimensionId";
    public static final String ALL_GROUP_ID = "DEFAULT_ALL";
    public static final String UNGROUP_ID = "DEFAULT_NONE";

    @ManyToOne(displayName = "维度ID")
    @JoinColumn
    private Dimension dimension_id;

    /**
     * Node names may contain CJK characters, ASCII letters, digits and underscores.
     */
    @Property(displayName = "维度节点名称", dataType = DataType.STRING, length = 128, toolTips = "请输入模型名称", displayForModel = true)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    @Validate.NotBlank
    private String node_name;

    /**
     * Node ids are limited to lowercase letters, digits and underscores.
     */
    @Property(displayName = "维度节点id", dataType = DataType.STRING, length = 128, toolTips = "请输入模型标识", displayForModel = true)
    @Validate.Pattern(regexp = "^[a-z0-9_]+$")
    @Validate.NotBlank
    private String node_id;

    /**
     * Holds the id of another detail record; search resolves it to that record's node_name.
     */
    @Property(displayName = "上级节点")
    private String parent_node;

    @Property(displayName = "描述", length = 500)
    private String description;

    /**
     * Every map is checked before the super create runs, so a single duplicate aborts the whole
     * batch and nothing is inserted.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 此处校验节点名称和节点id是否重复
        for (Map<String, Object> valueMap : valuesList) {
            checkNameOrNodeIdValid(rs, valueMap);
        }
        return (RecordSet) rs.callSuper(DimensionDetail.class, "create", valuesList);
    }

    /**
     * An update checks only the name, not node_id.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        checkNameIdValid(rs, values);
        return (RecordSet) rs.callSuper(DimensionDetail.class, "update", values);
    }
    // 校验名称是否重复
    private void checkNameIdValid(RecordSet rs, Map<String, Object> valueMap) {
        // The check runs only when the update carries both dimension_id and node_name; a partial
        // update that changes just one of them is not checked.
        if (!valueMap.containsKey("dimension_id") || !valueMap.containsKey("node_name")) {
            return;
        }
        String modelId = valueMap.get("dimension_id").toString();
        String filedName = valueMap.get("node_name").toString();
        // Fetching one id is enough, because any match means the name is already taken in that
        // dimension.
        List<Map<String, Object>> checkResult = (List<Map<String, Object>>) rs.callSuper(DimensionDetail.class, "search",
                Filter.equal("dimension_id", modelId).and(Filter.equal("node_name", filedName)),
                        Collections.singletonList("id"), 1, 0, null);
        if (!checkResult.isEmpty()) {
            String resultId = checkResult.get(0).get("id").toString();
            // A match is allowed only when it is the record being updated, which is identified by
            // an "id" entry in the values.
            if (!Objects.equals(resultId, valueMap.get("id"))) {
                throw new AppException("名称重复，新增失败");
            }
        }
    }
    // 校验名称或id是否重复
    private void checkNameOrNodeIdValid(RecordSet rs, Map<String, Object> valueMap) {
        // The check is skipped unless dimension_id, node_id and node_name are all present.
        if (!valueMap.containsKey("dimension_id") || !valueMap.containsKey("node_id") || !valueMap.containsKey("node_name")) {
            return;
        }
        String modelId = valueMap.get("dimension_id").toString();
        String filedIdentify = valueMap.get("node_id").toString();
        String filedName = valueMap.get("node_name").toString();
        // The filter is dimension_id = X AND (node_name = N OR node_id = I), so a clash on either
        // the name or the id within the same dimension is rejected.
        List<Map<String, Object>> checkResult = (List<Map<String, Object>>) rs.callSuper(DimensionDetail.class, "search",
                Filter.equal("dimension_id", modelId)
                        .and(Filter.equal("node_name", filedName).or(Filter.equal("node_id", filedIdentify))),
                        Collections.singletonList("id"), 1, 0, null);
        if (!checkResult.isEmpty()) {
            throw new AppException("名称或标识重复，新增失败");
        }
    }

    /**
     * Parent names are resolved in batch: parent ids are collected, looked up in one query, and
     * written back as parent_node_name.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit,
            Integer offset, String order) {
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) rs.callSuper(DimensionDetail.class, "search",
                filter, properties, limit, offset, order);
        // 处理上级节点ID-->上级节点name
        Map<String, String> idName = new HashMap<>();
        for (Map<String, Object> resMap : resultList) {
            if (resMap.containsKey("parent_node") && resMap.get("parent_node") != null) {
                String parentId = resMap.get("parent_node").toString();
                if (!parentId.isEmpty()) {
                    idName.put(parentId, "");
                }
            }
        }
        if (!idName.isEmpty()) {
            // The limit equals the number of distinct ids, which is enough to return each parent
            // once.
            List<Map<String, Object>> parentList = (List<Map<String, Object>>) rs.callSuper(DimensionDetail.class, "search",
                    Filter.in("id", idName.keySet()), Arrays.asList("id", "node_name"), idName.size(), 0,
                            order);
            if (!parentList.isEmpty()) {
                for (Map<String, Object> parentMap : parentList) {
                    String id = parentMap.get("id").toString();
                    String name = parentMap.get("node_name").toString();
                    idName.put(id, name);
                }
            }
            for (Map<String, Object> resMap : resultList) {
                if (resMap.containsKey("parent_node") && resMap.get("parent_node") != null) {
                    String parentId = resMap.get("parent_node").toString();
                    if (!parentId.isEmpty()) {
                        resMap.put("parent_node_name", idName.get(parentId));
                    }
                }
            }
        }
        // 处理内置维度，如项目、组织
        try {
            // Built-in rows are added only for the dimension_id values named in the filter, given
            // either as a single value or as a list.
            Object filterIdObj = filter.getParameter("dimension_id");
            // 主动查询内置维度时，补充一部分数据放到结果中
            List<String> dimensionIds = new ArrayList<>();
            if (filterIdObj instanceof String) {
                dimensionIds.add(filterIdObj.toString());
            } else if (filterIdObj instanceof List) {
                dimensionIds.addAll((List) filterIdObj);
            } else {
                // Any other parameter type is converted with toString; an exception here is
                // swallowed by the outer catch, and the plain results are returned.
                dimensionIds.add(filterIdObj.toString());
            }
            for (String dimensionId: dimensionIds ) {
                // 系统内置维度：项目、组织
                if (DimensionUtil.isSystemDimension(dimensionId)) {
                    try {
                        if (Objects.equals(dimensionId, "iiot_dimension_project")) {
                            // Project records are mapped onto the node shape, using name as
                            // node_name and project_code as node_id, and are limited to 10000
                            // rows.
                            List<Map<String, Object>> projectList = rs.getMeta().get("iiot_project").search(new Filter(),
                                    Arrays.asList("id", "name", "project_code", "desc"), 10000, 0, null);
                            for (Map<String, Object> projectMap : projectList) {
                                Map<String, Object> newMap = new HashMap<>();
                                newMap.put("id", projectMap.get("id"));
                                newMap.put("node_name", projectMap.get("name"));
                                newMap.put("node_id", projectMap.get("project_code"));
                                newMap.put("description", projectMap.get("desc"));
                                newMap.put("dimension_id", dimensionId);
                                resultList.add(newMap);
                            }
                            // The project case is complete, so the organization check below is
                            // skipped.
                            continue;
                        }

                        if (Objects.equals(dimensionId, "iiot_dimension_organization")) {
                            RecordSet orgRs = rs.getMeta().get("rbac_organization");
                            Map<String, Object> arguments = orgRs.getMeta().getArguments();
                            // This flag is set on the organization model's arguments so that
                            // parent_id can come back as a map holding value and name, which the
                            // branch below reads.
                            arguments.put("useDisplayForModel", true);
                            orgRs.getMeta().setArguments(arguments);
                            List<Map<String, Object>> organizationList = orgRs.search(new Filter(),
                                    Arrays.asList("id", "name", "parent_id", "description"), 10000, 0, null);
                            for (Map<String, Object> organizationMap : organizationList) {
                                String orgName = organizationMap.get("name").toString();
                                // 过滤SYSTEM组织
                                if (orgName.equals("SYSTEM")) {
                                    continue;
                                }
                                Map<String, Object> newMap = new HashMap<>();
                                newMap.put("id", organizationMap.get("id"));
                                newMap.put("node_name", orgName);
                                // Organizations have no separate code, so the id also serves as
                                // node_id.
                                newMap.put("node_id", organizationMap.get("id"));
                                if (organizationMap.get("parent_id") != null
                                        && organizationMap.get("parent_id") instanceof Map) {
                                    Map<String, Object> parentMap = (Map<String, Object>) organizationMap.get("parent_id");
                                    newMap.put("parent_node", parentMap.get("value"));
                                    newMap.put("parent_node_name", parentMap.get("name"));
                                } else {
                                    // When parent_id is not a map, the raw value is copied and no
                                    // parent_node_name is set.
                                    newMap.put("parent_node", organizationMap.get("parent_id"));
                                }
                                newMap.put("description", organizationMap.get("description"));
                                newMap.put("dimension_id", dimensionId);
                                resultList.add(newMap);
                            }
                        }
                    } catch (Exception e) {
                        // A failure in one system dimension is logged and the loop continues with
                        // the next id.
                        logger.error("查找系统维度错误："+dimensionId+"  ", e);
                    }
                }


            }
        } catch (Exception e) {
            // ignore 不影响主流程
        }
        return resultList;
    }
    // 维度节点删除，被数据字段引用则不允许删除
    public boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();
        List<String> idList = getIdsAndChildIds(rs, ids);
        // 查询引用了这些节点的数据字段
        List<Map<String, Object>> dataFields = rs.getMeta().get("iiot_data_field").search(
                Filter.in("init_value", idList),
                Arrays.asList("id", "name"), 100000, 0, null);
        if (!dataFields.isEmpty()) {
            throw new UserException("维度节点或子节点被数据模型引用，无法删除");
        }
        // The super delete runs on a record set browsed over the full id list, so descendants are
        // deleted along with the selected nodes.
        rs.getMeta().get("iiot_dimension_detail").browse(idList)
            .callSuper(DimensionDetail.class, "delete");
        return true;
    }
    // 获取删除的id和子级所有id
    private List<String> getIdsAndChildIds(RecordSet rs, String[] ids) {
        // The list is copied into an ArrayList so that child ids can be appended to it.
        List<String> idList = new ArrayList<String>(Arrays.asList(ids));
        for (String id : ids) {
            iteration(rs, id, idList);
        }
        return idList;
    }
    // 递归获取子节点
    private void iteration(RecordSet rs, String id, List<String> idList) {
        List<Map<String, Object>> childIds = rs.getMeta().get("iiot_dimension_detail").search(Filter.equal("parent_node", id),
                Collections.singletonList("id"), 100000, 0, null);
        if (!childIds.isEmpty()) {
            for (Map<String, Object> map : childIds) {
                String childId = map.get("id").toString();
                if (!idList.contains(childId)) {
                    idList.add(childId);
                }
                iteration(rs, childId, idList);
            }
        }
    }

}
