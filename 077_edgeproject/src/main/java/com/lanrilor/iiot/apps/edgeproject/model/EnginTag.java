/*
 * Defines the engineering tag model, whose binding state is derived from its detail rows. Computed
 * properties ask the detail model whether any row for this tag references an entity or a property,
 * and join the linked entities' names and IDs into comma-separated strings. Because the store
 * cannot filter on those computed values, search removes such conditions, runs a wide base search
 * that requests the computed fields, then filters and pages the rows in memory; count reuses
 * search. Service methods update or create tags from maps and delete the detail rows that still
 * carry a binding.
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgesync_engintag", displayName = "工程Tag")
public class EnginTag extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EnginTag.class);

    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();
    static Property tag_name = Property.String().displayName("Tag名称");
    static Property desc = Property.String().length(500).displayName("描述");
    static Property entity_names = (Property.String().displayName("物实体名称").isStore(Bool.False)).computeMethod("get_entity_name");
    /**
     * Detail rows whose engintag_id points to this tag; get_entity_name and get_entity_ids both
     * walk this set.
     */
    static Property engintag_details = Property.OneToMany("iiot_edgesync_engintag_detail", "engintag_id").displayName("enginTag详情");
    static Property entity_ids = (Property.String().displayName("物实体ID列表").isStore(Bool.False)).computeMethod("get_entity_ids");
    static Property class_type = Property.String().displayName("tag数据类型");
    // 是否绑定物实体，绑定一个及以上
    static Property is_binding_entity = (Property.Boolean().displayName("是否绑定实体").isStore(Bool.False)).computeMethod("get_is_binding_entity");
    // 是否绑定属性，只要绑定一个即可
    static Property is_binding_property = (Property.Boolean().displayName("是否绑定属性").isStore(Bool.False)).computeMethod("get_is_binding_property");

    /**
     * True when at least one detail row of this tag has thing_entity set; the search asks for the
     * id of at most one row (limit 1, offset 0), and a null or empty result gives false.
     */
    public boolean get_is_binding_entity(RecordSet rs, String propertyName) {
        List<Map<String, Object>> result = rs.getMeta().get("iiot_edgesync_engintag_detail").search(
                Filter.AND(
                        Filter.equal("engintag_id", rs.getId()),
                        Filter.notEqualNull("thing_entity")
                ),
                Arrays.asList("id"), 1, 0, "");
        return !(Objects.isNull(result) || result.isEmpty());
    }

    /**
     * Same check as get_is_binding_entity but on thing_property, so one bound property is enough
     * for true.
     */
    public boolean get_is_binding_property(RecordSet rs, String propertyName) {
        List<Map<String, Object>> result = rs.getMeta().get("iiot_edgesync_engintag_detail").search(
                Filter.AND(
                        Filter.equal("engintag_id", rs.getId()),
                        Filter.notEqualNull("thing_property")
                ),
                Arrays.asList("id"), 1, 0, "");
        return !(Objects.isNull(result) || result.isEmpty());
    }

    /**
     * Joins linked entity names in detail order, skipping details without an entity. The separator
     * is added only once names is non-blank, so entities named A, blank, B give "A,,B", while
     * blank then A gives "A". No details gives "".
     */
    public String get_entity_name(RecordSet rs, String propertyName) {
        RecordSet engintagDetails = (RecordSet) rs.get("engintag_details");
        String names = "";
        if (! engintagDetails.any()) {
            return names;
        }
        for(RecordSet engintagDetail : engintagDetails){
            RecordSet thing_entity = (RecordSet) engintagDetail.get("thing_entity");
            if (! thing_entity.any()) {
                continue;
            }

            String entityName = thing_entity.getStr("name");
            if (StringUtils.isBlank(names)) {
                names += StringUtils.isNotBlank(entityName) ? entityName : "";
            } else {
                names += ",";
                names += StringUtils.isNotBlank(entityName) ? entityName : "";
            }
        }
        return names;
    }

    /**
     * Builds the comma-separated IDs of linked entities, e.g. e1 and e2 give "e1,e2"; search
     * matches its entity_ids filter against this string.
     */
    public String get_entity_ids(RecordSet rs, String propertyName) {
        RecordSet engintagDetails = (RecordSet) rs.get("engintag_details");
        String ids = "";
        if (!engintagDetails.any()) {
            return ids;
        }
        for(RecordSet engintagDetail : engintagDetails){
            RecordSet thing_entity = (RecordSet) engintagDetail.get("thing_entity");
            if (! thing_entity.any()) {
                continue;
            }
            if(StringUtils.isBlank(ids)){
                ids += thing_entity.getId();
            }else{
                ids += ",";
                ids += thing_entity.getId();
            }
        }
        return ids;
    }

    /**
     * 批量更新
     */
    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values){
        // Each map is handled in list order. A non-blank id updates that record through callSuper;
        // otherwise any id key, such as an empty string, is removed and one record is created from
        // the map.
        for (Map<String, Object> value : values) {
            if (value.containsKey("id") && !StringUtils.isBlank((String) value.get("id"))) {
                rs.browse((String) value.get("id")).callSuper(EnginTag.class,"update",value);
            } else {
                value.remove("id");
                rs.callSuper(EnginTag.class,"create",Arrays.asList(value));
            }
        }
        return true;
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // With null properties the set stays empty, so the base search receives an empty property
        // list plus any computed fields added below.
        HashSet<String> searchProperty = new HashSet<>();
        if (!Objects.isNull(properties)) {
            searchProperty = new HashSet<>(properties);
        }
        /* 因为是否绑定物实体、是否绑定属性是自定义函数，无法在查询物实体时，将这两个属性值进行查询，所以当过滤条件中有这两个字段时，把这两个字段查询出来 */
        if (filter != null && filter.getParameter("is_binding_entity") != null) {
            searchProperty.add("is_binding_entity");
        }
        if (filter != null && filter.getParameter("is_binding_property") != null) {
            searchProperty.add("is_binding_property");
        }
        // entity_ids must be in the result rows, because the in-memory substring filter further
        // down reads it from each row.
        if (filter != null && filter.getParameter("entity_ids") != null) {
            searchProperty.add("entity_ids");
        }

        /* 因为是否绑定物实体、是否绑定属性是自定义函数，所以当过滤条件中有这两个字段时，去除过滤条件，使用默认的过滤方式，获取所有相关信息，在应用层进行过滤 */
        Filter newFilter = new Filter();
        // Holds the value of the entity_ids condition; if several appear, the last one wins and
        // its operator is ignored.
        String entity_id_filter = "";
        if (filter != null) {
            // Walks the filter as a flat sequence of operators and conditions. Conditions on other
            // fields are rebuilt with the same field, operator and value, while those on computed
            // fields become empty Filters so each operator keeps its operand count.
            for (Object filterOp : IoTag.flatPolish(filter)) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    newFilter.add(filterOp); // 运算符原样保留
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if (field.equals("entity_ids")) {
                    entity_id_filter = (String) value;
                    newFilter.add(new Filter()); // 空Filter占位（不再限制），运算符的操作数保持完整
                } else if (!(field.equals("is_binding_entity") || field.equals("is_binding_property"))) {
                    newFilter.add(Filter.where(field, op, value));
                } else {
                    newFilter.add(new Filter());
                }
            }
        }

        List<Map<String, Object>> resultList;
        // Without an entity-ID filter the base search returns up to 100000 rows from offset 0; the
        // caller's limit and offset are applied only after the in-memory filters.
        if (StringUtils.isBlank(entity_id_filter)) {
            resultList = (List<Map<String, Object>>) rs.callSuper(EnginTag.class,"search",IoTag.flatPolish(newFilter),new ArrayList<>(searchProperty),100000,0,order);
        } else {
            String finalEntity_name_filter = entity_id_filter;
            // Here the base search gets limit 0, and rows are kept when their entity_ids string
            // contains the value as a substring, so "e1" matches both "e1,e2" and "e10".
            resultList = (List<Map<String, Object>>) rs.callSuper(EnginTag.class,"search",IoTag.flatPolish(newFilter),new ArrayList<>(searchProperty),0,0,order);
            resultList = resultList.stream().filter(u -> ((String) u.get("entity_ids")).contains(finalEntity_name_filter)).collect(Collectors.toList());
        }

        // Applies the is_binding_entity and is_binding_property conditions that were removed from
        // the store query.
        List<Map<String, Object>> result = getResultByFilter(resultList, filter);
        // The base search is unpaged, so paging is done here. An offset past the filtered size
        // gives an empty page, and no limit keeps all remaining rows. With 5 rows, offset 0 and limit 10, this keeps rows 0 to 4.
        result = result.subList(Math.min(offset, result.size()), (limit == null || limit <= 0) ? result.size() : Math.min(limit + offset, result.size()));
        return result;
    }

    @Override
    public long count(RecordSet rs, Filter filter) {
        // Counts by running the full search with only id requested and a limit of 1000000, so the
        // in-memory filters apply to the count too.
        List<Map<String, Object>> list = search(rs, filter, Collections.singletonList("id"), 1000000, 0, "");
        return list.size();
    }


    /**
     * Reads only the top-level elements of the original filter; just "=" conditions with a Boolean
     * value on the two binding flags narrow the list, each applied in turn, and other operators or
     * value types leave rows unchanged. A null or empty list is returned as is.
     */
    private List<Map<String, Object>> getResultByFilter(List<Map<String, Object>> resultList, Filter filter) {
        if (Objects.isNull(resultList) || resultList.isEmpty()) {
            return resultList;
        }

        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if ("is_binding_entity".equals(field) && "=".equals(op) && value instanceof Boolean) {
                    boolean boolValue = (boolean) value;
                    if (boolValue) {
                        // Reads the flag from the row; search added it to the requested properties
                        // whenever the filter mentions it.
                        resultList = resultList.stream().filter(u -> (boolean) u.get("is_binding_entity")).collect(Collectors.toList());
                    } else {
                        resultList = resultList.stream().filter(u -> !(boolean) u.get("is_binding_entity")).collect(Collectors.toList());
                    }
                }
                if ("is_binding_property".equals(field) && "=".equals(op) && value instanceof Boolean) {
                    boolean boolValue = (boolean) value;
                    if (boolValue) {
                        resultList = resultList.stream().filter(u -> (boolean) u.get("is_binding_property")).collect(Collectors.toList());
                    } else {
                        resultList = resultList.stream().filter(u -> !(boolean) u.get("is_binding_property")).collect(Collectors.toList());
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 批量移除Tag绑定关系
     */
    @SDK.MethodService(description = "批量移除Tag绑定关系")
    public Boolean removeBinding(RecordSet rs) {
        // IDs of the tags the service was called on; an empty selection is rejected before any
        // delete.
        String[] ids = rs.getIds();
        if (ids == null || ids.length == 0) {
            throw new AppException("请输入要移除点位的ID信息");
        }

        RecordSet tagDetailRs = rs.getMeta().get("iiot_edgesync_engintag_detail");
        // Finds detail rows of the selected tags that have an entity or a property bound, up to
        // 100000 rows, asking only for their ids.
        List<Map<String, Object>> mapList = tagDetailRs.search(
                Filter.AND(
                        Filter.in("engintag_id", ids),
                        Filter.notEqualNull("thing_entity")
                                .or(Filter.notEqualNull("thing_property"))
                ),
                Collections.singletonList("id"), 100000, 0 , "");
        if (CollectionUtils.isNotEmpty(mapList)) {
            List<String> detailIds = mapList.stream().map(map -> (String) map.get("id"))
                    .collect(Collectors.toList());
            // Each matching detail is deleted one by one; details with neither binding remain, and
            // true is returned even when nothing matched.
            for (String detailId : detailIds) {
                tagDetailRs.browse(detailId).delete();
            }
        }

        return true;
    }

}
