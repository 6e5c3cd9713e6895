/*
 * Defines the persisted node category model and a search service that returns categories with
 * their node types attached. searchWithType first runs the inherited search and collects the
 * returned category ids. It then loads every iiot_ruleengine_node_type record whose category_id is
 * among those ids, in a single query. The type records are grouped by category_id and written into
 * each category map under the key "types", which matches the types property declared with store =
 * false.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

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

@Model(name = "iiot_ruleengine_node_category", type = Model.ModelType.Buss, displayName = "规则引擎流程节点类别", displayFormat = "{name}")
public class RuleEngineNodeCategory extends BaseModel<RuleEngineNodeCategory> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeCategory.class);

    @Property(displayName = "节点类别排序号", dataType = DataType.INTEGER)
    private Integer sequence;

    @Property(displayName = "节点类别名称", dataType = DataType.STRING, length = 128)
    @Validate.NotBlank
    private String name;

    @Property(displayName = "节点类别描述", dataType = DataType.STRING, length = 500)
    private String description;

    @Property(displayName = "节点类别是否启用", defaultValue = "1")
    private Boolean is_active;

    @Property(displayName = "节点类别图标", dataType = DataType.STRING, length = 1024)
    private String icon;

    @Property(displayName = "节点类别图标位置", dataType = DataType.SELECTION, length = 16, defaultValue = "LEFT")
    @Selection(values = {
            @Option(label = "左侧", value = "LEFT"),
            @Option(label = "右侧", value = "RIGHT")
    })
    private String icon_position;

    @Property(displayName = "节点类别背景颜色", dataType = DataType.STRING, length = 16)
    private String bg_color;

    /**
     * Not stored in the table; searchWithType fills this key in each result map at query time.
     */
    @Property(displayName = "节点类别子类型", dataType = DataType.LIST, store = false)
    private List<String> types;

    @MethodService(name = "searchWithType", description = "查询节点类别列表（带类型）")
    public List<Map<String, Object>> searchWithType(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        // A null filter is replaced with an empty Filter so the inherited search is never passed
        // null.
        if (Objects.isNull(filter)){
            filter = new Filter();
        }
        // callSuper runs the base search declared for this model rather than this service, and the
        // result is cast to a list of record maps so each map can be extended in place below.
        List<Map<String, Object>> nodeCategoryMapList = (List<Map<String, Object>>) rs.callSuper(RuleEngineNodeCategory.class, "search", filter, properties, limit, offset, order);
        // A null or empty result skips the type lookup and is returned unchanged.
        if (CollectionUtils.isNotEmpty(nodeCategoryMapList)) {
            // Collected as a set, so duplicate ids collapse before they go into the in filter.
            Set<String> nodeCategoryIds = nodeCategoryMapList.stream().map(nodeCategoryMap -> MapUtils.getString(nodeCategoryMap, "id")).collect(Collectors.toSet());
            RecordSet nodeTypeRs = rs.getMeta().get("iiot_ruleengine_node_type");
            Map<String, List<Map<String, Object>>> nodeCategoryId2TypeMap = new HashMap<>();
            // One query covers all categories; ordering by category_id then sequence keeps each
            // grouped list below in sequence order.
            List<Map<String, Object>> nodeTypeMapList = nodeTypeRs.search(Filter.in("category_id", nodeCategoryIds), Collections.singletonList("*"), 0, 0, "category_id, sequence");
            for (Map<String, Object> nodeTypeMap : nodeTypeMapList) {
                String categoryId = MapUtils.getString(nodeTypeMap, "category_id");
                // Groups types by category: types A and B with category c1 and C with c2 yield c1
                // -> [A, B] and c2 -> [C].
                if (!nodeCategoryId2TypeMap.containsKey(categoryId)) {
                    nodeCategoryId2TypeMap.put(categoryId, new ArrayList<>());
                }
                nodeCategoryId2TypeMap.get(categoryId).add(nodeTypeMap);
            }
            for (Map<String, Object> nodeCategoryMap : nodeCategoryMapList) {
                String categoryId = MapUtils.getString(nodeCategoryMap, "id");
                // A category with no matching types gets null under "types", not an empty list.
                nodeCategoryMap.put("types", nodeCategoryId2TypeMap.get(categoryId));
            }
        }
        return nodeCategoryMapList;
    }
}
