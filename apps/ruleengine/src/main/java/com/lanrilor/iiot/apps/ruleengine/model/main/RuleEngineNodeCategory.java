/*
 * Declares the business model iiot_ruleengine_node_category, which groups node types, and adds a
 * search service that returns categories with their types attached. searchWithType runs the parent
 * search and collects the returned category ids. It then loads the matching
 * iiot_ruleengine_node_type rows in one query ordered by category_id and sequence, groups them by
 * category id, and writes each group into the category map under "types". That key matches the
 * types property, which is declared with isStore(Bool.False).
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumIconPosition;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_node_category",
        type = SDK.Model.ModelType.Buss,
        displayName = "规则引擎流程节点类别",
        displayFormat = "{name}")
public class RuleEngineNodeCategory extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeCategory.class);

    static Property sequence = Property.Integer()
            .displayName("节点类别排序号");
    static Property name = Property.String()
            .length(128)
            .isRequired()
            .displayName("节点类别名称");
    static Property description = Property.String()
            .length(500)
            .displayName("节点类别描述");
    static Property is_active = Property.Boolean()
            .displayName("节点类别是否启用")
            .defaultValue(true);
    static Property icon = Property.String()
            .length(1024)
            .displayName("节点类别图标");
    static Property icon_position = Property.Enum()
            .length(16)
            .displayName("节点类别图标位置")
            .values(EnumIconPosition.toMap())
            .defaultValue(EnumIconPosition.LEFT.getCode());
    static Property bg_color = Property.String()
            .length(16)
            .displayName("节点类别背景颜色");
    static Property types = Property.List()
            .displayName("节点类别子类型")
            .isStore(Bool.False);

    /**
     * Exposed as the service searchWithType. Arguments are passed through to search unchanged,
     * except that a null filter becomes a new Filter. The list that search returns is modified in
     * place and returned. If that list is null or empty it is returned as is, and no type query
     * runs.
     */
    @SDK.MethodService(name = "searchWithType", description = "查询节点类别列表（带类型）")
    public List<Map<String, Object>> searchWithType(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Replaces a null filter so that search is never handed null.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }

        // callSuper invokes the parent model's search on this record set. The cast assumes each
        // row comes back as a Map.
        List<Map<String, Object>> nodeCategoryMapList = (List<Map<String, Object>>) rs.callSuper(RuleEngineNodeCategory.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isNotEmpty(nodeCategoryMapList)) {
            // 只查询带出此次返回的节点类别map列表引用的少量类型即可
            Set<String> nodeCategoryIds = nodeCategoryMapList.stream().map(nodeCategoryMap -> MapUtils.getString(nodeCategoryMap, "id")).collect(Collectors.toSet());
            // The node type record set is looked up by model name through rs.getMeta().
            RecordSet nodeTypeRs = rs.getMeta().get("iiot_ruleengine_node_type");
            // 查询关联节点类型
            Map<String, List<Map<String, Object>>> nodeCategoryId2TypeMap = new HashMap<>();
            // A single query replaces one query per category: category_id IN the collected ids,
            // all properties via "*", limit and offset both 0. Ordering by category_id, sequence
            // makes each grouped list keep sequence order.
            List<Map<String, Object>> nodeTypeMapList = nodeTypeRs.search(
                    Filter.in("category_id", nodeCategoryIds),
                    Collections.singletonList("*"),
                    0,
                    0,
                    "category_id, sequence");
            for (Map<String, Object> nodeTypeMap : nodeTypeMapList) {
                String categoryId = MapUtils.getString(nodeTypeMap, "category_id");
                // Creates the list on a category's first type. For example, types A (c1, seq 1), B
                // (c2), C (c1, seq 2) give {c1: [A, C], c2: [B]}.
                if (!nodeCategoryId2TypeMap.containsKey(categoryId)) {
                    nodeCategoryId2TypeMap.put(categoryId, new ArrayList<>());
                }
                nodeCategoryId2TypeMap.get(categoryId).add(nodeTypeMap);
            }
            // 回写关联节点类型到节点类别
            for (Map<String, Object> nodeCategoryMap : nodeCategoryMapList) {
                String categoryId = MapUtils.getString(nodeCategoryMap, "id");
                // A category with no matching types gets null under "types", not an empty list,
                // because get finds no entry.
                nodeCategoryMap.put("types", nodeCategoryId2TypeMap.get(categoryId));
            }
        }

        // Returns the same list object that search produced, now carrying the types entries.
        return nodeCategoryMapList;
    }

}
