/*
 * Defines the IO-device tag record under an edge project. It can be bound to a thing entity and
 * owns detail rows through iotag_id. The overridden search turns the virtual filter fields
 * is_binding_entity and is_binding_property into real conditions, runs the base search, applies
 * is_binding_property in memory with paging afterwards, and then replaces each row's entity id
 * with an {id, name, value, label} map. count is built on that search, so both always agree.
 * updateBatch clears the detail rows' property bindings whenever a tag's entity changes, then
 * writes one log entry. removeBinding clears the entity link and the details' properties.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_edgesync_iotag", isAutoLog = Bool.True, displayName = "IoTag", type = SDK.Model.ModelType.Buss)
public class IoTag extends Model {

    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();

    static Property device_name = Property.String().displayName("设备名称");

    static Property old_device_name = Property.String().displayName("历史设备名称");

    static Property thing_entity = Property.ManyToOne("iiot_thing_entity").displayName("物实体").tooltips("请选择物实体");

    /**
     * Computed from the thing_entity relation by get_entity_id.
     */
    static Property thing_entity_id = Property.String().displayName("物实体ID").isStore(Bool.False).computeMethod("get_entity_id");

    static Property io_tag_details = Property.OneToMany("iiot_edgesync_iotag_detail", "iotag_id").displayName("ioTag详情");

    /**
     * Has neither storage nor a compute method. Its only role is as a search condition, which
     * convertFilter turns into a null test on thing_entity.
     */
    static Property is_binding_entity = Property.Boolean().displayName("是否绑定实体").isStore(Bool.False);

    static Property is_binding_property = Property.Boolean().displayName("是否绑定属性").isStore(Bool.False).computeMethod("get_is_binding_property");


    public boolean get_is_binding_property(RecordSet rs, String propertyName) {
        // Fetches at most one detail id (limit 1, offset 0) whose iotag_id is this tag and whose
        // thing_property is set. The result is true as soon as one row exists.
        List<Map<String, Object>> result = rs.getMeta().get("iiot_edgesync_iotag_detail").search(Filter.AND(Filter.equal("iotag_id", rs.getId()), Filter.notEqualNull("thing_property")), Arrays.asList("id"), 1, 0, "");
        return !Objects.isNull(result) && !result.isEmpty();
    }

    public String get_entity_id(RecordSet rs, String propertyName) {
        RecordSet entity = (RecordSet) rs.get("thing_entity");
        return entity.getId();
    }

    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values) {
        // The project for the log entry comes from the first row that carries a non-blank edge_id.
        String edge_id = "";
        for (Map<String, Object> value : values) {
            if (StringUtils.isBlank(edge_id)) {
                edge_id = (String) value.get("edge_id");
            }
            // Only on update: when a submitted thing_entity differs from the stored one, where
            // blank counts as "", the detail rows' property bindings are cleared first. This stops
            // details from pointing at properties of the old entity. Unchanged or both-empty
            // entities, or a row without the thing_entity key, leave the details alone.
            if (value.containsKey("id") && !StringUtils.isBlank((String) value.get("id"))) {
                String id = (String) value.get("id");
                String param_entity_id = (String) value.get("thing_entity");
                param_entity_id = StringUtils.isBlank(param_entity_id) ? "" : param_entity_id;

                RecordSet thing_entity = (RecordSet) rs.browse(id).get("thing_entity");
                // Example: stored entity E1, submitted thing_entity null gives "" against "E1", so
                // clear_properties runs. Stored none, submitted "" gives "" against "", so nothing
                // is cleared.
                String entityId = !Objects.isNull(thing_entity) && thing_entity.any() ? thing_entity.getId() : "";

                if (value.containsKey("thing_entity") && !param_entity_id.equals(entityId)) {
                    // Called with the tag id before the update below, so the details are already
                    // cleared when the new entity is written.
                    rs.getMeta().get("iiot_edgesync_iotag_detail").call("clear_properties", id);
                }

                rs.browse(id).callSuper(IoTag.class, "update", value);
            } else {
                value.remove("id");
                rs.callSuper(IoTag.class, "create", Arrays.asList(value));
            }
        }

        final RecordSet iiot_edgesync = rs.getMeta().get("iiot_edgesync").browse(edge_id);

        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        // As with the detail model, this check comes after every row is saved, so a missing
        // request fails with the changes already written.
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);

        rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
            put("belong_smdc", iiot_edgesync.getStr("belong_smdc"));
            put("operation_time", new Date());
            put("operation", "更新IOTag点");
            put("result", "成功");
            put("remark", "");
            put("ip", requestIp);
        }});

        return true;
    }

    /**
     * Overrides the base search. Filtering, paging and entity decoration here decide what every
     * caller, count included, sees.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        // Copies properties into a new mutable list so the caller's list, which may be immutable
        // like count's singletonList, is never changed by the add below.
        if (Objects.isNull(properties)) {
            properties = new LinkedList<>();
        } else {
            properties = new LinkedList<>(properties);
        }

        Filter filterByConvert = convertFilter(rs, filter, properties);
        boolean byBindingProperty = false;

        if (filter != null) {
            // Only direct conditions of the filter are checked here. Operators and any item that
            // is not a FilterOp are skipped.
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if (field.equals("is_binding_property")) {
                    // Requests the computed column so that every returned row carries the value
                    // getResultByFilter tests.
                    properties.add("is_binding_property");
                    byBindingProperty = true;
                }
            }
        }

        rs.getMeta().addArgument("useDisplayForModel", false);

        // A filter on is_binding_property is applied in memory, so such a search reads every
        // matching row and limit and offset are applied after that filtering.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) rs.callSuper(IoTag.class, "search", filterByConvert, properties,
                byBindingProperty ? 1000000 : limit, byBindingProperty ? 0 : offset, order);

        // Drops rows whose computed is_binding_property does not match an "=" condition with a
        // Boolean value.
        List<Map<String, Object>> result = getResultByFilter(resultList, filter);

        if (byBindingProperty && result != null) {
            // Paging applied after in-memory filtering. Example: offset 20 and limit 10 give
            // filtered rows 21 to 30. A null or non-positive limit means no cap.
            result = result.stream().skip(offset == null ? 0 : offset).limit(limit == null || limit <= 0 ? Long.MAX_VALUE : limit).collect(Collectors.toList());
        }

        if (CollectionUtils.isNotEmpty(result)) {
            List<String> entityIds = result.stream().filter(u -> StringUtils.isNotBlank((String) u.get("thing_entity_id"))).map(u -> (String) u.get("thing_entity_id")).collect(Collectors.toList());
            // One batched lookup of id and name for all entity ids on this page, capped at 10000
            // rows.
            List<Map<String, Object>> mapList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Arrays.asList("id", "name"), 10000, 0, "");
            for (Map<String, Object> map : result) {
                String entityId = (String) map.get("thing_entity_id");
                if (StringUtils.isBlank(entityId)) {
                    continue;
                }
                // A linear scan of the lookup result for each row, matched by id.
                Optional<Map<String, Object>> optionalMap = mapList.stream().filter(u -> entityId.equals(u.get("id"))).findFirst();
                if (optionalMap.isPresent()) {
                    Map<String, Object> entityMap = optionalMap.get();
                    // value and label are added so that each entity can be shown as an option.
                    entityMap.put("value", entityMap.get("id"));
                    entityMap.put("label", entityMap.get("name"));
                    map.put("thing_entity", entityMap);
                } else {
                    // An entity id that no longer resolves is cleared in both fields rather than
                    // left dangling.
                    map.put("thing_entity", null);
                    map.put("thing_entity_id", null);
                }
            }
        }

        return result;
    }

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
                // Only "=" with a Boolean value filters here. Any other operator or value type on
                // this field leaves the list as it is.
                if (field.equals("is_binding_property") && "=".equals(op) && value instanceof Boolean) {
                    boolean boolValue = (Boolean) value;
                    if (boolValue) {
                        resultList = resultList.stream().filter(u -> (Boolean) u.get("is_binding_property")).collect(Collectors.toList());
                    } else {
                        resultList = resultList.stream().filter(u -> !(Boolean) u.get("is_binding_property")).collect(Collectors.toList());
                    }
                }
            }
        }
        return resultList;
    }

    public long count(RecordSet rs, Filter filter) {
        // Runs the full search with a limit of 1000000 and counts the rows, so counts reflect the
        // in-memory filter and never exceed that limit.
        List<Map<String, Object>> list = search(rs, filter, Collections.singletonList("id"), 1000000, 0, "");
        return list.size();
    }

    /**
     * Rebuilds the filter with its operators and nested groups kept, as one flat prefix
     * expression (see flatPolish); each condition is rebuilt in its place.
     * is_binding_entity=true/false becomes thing_entity not-null/null; is_binding_property and a
     * non-Boolean is_binding_entity restrict nothing here. A null filter gives an empty Filter.
     */
    private Filter convertFilter(RecordSet rs, Filter filter, List<String> properties) {
        final Filter newFilter = new Filter();

        if (filter != null) {
            // Iterating the flattened form means nested groups are already unpacked, so each
            // condition and operator keeps its position.
            for (Object filterOp : flatPolish(filter)) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    newFilter.add(filterOp); // 运算符原样保留
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();

                if (!field.equals("is_binding_entity") && !field.equals("is_binding_property")) {
                    // Every other field passes through with the same field, operator and value.
                    newFilter.add(Filter.where(field, op, value));
                }

                if (field.equals("is_binding_entity") && value instanceof Boolean) {
                    if ((Boolean) value) {
                        newFilter.add(Filter.notEqualNull("thing_entity"));
                    } else {
                        newFilter.add(Filter.equalNull("thing_entity"));
                    }
                } else if (field.equals("is_binding_entity") || field.equals("is_binding_property")) {
                    newFilter.add(new Filter()); // 空Filter占位（不再限制），运算符的操作数保持完整
                }
            }
        }

        // The second flattening removes the empty placeholders. Example: "&", A, empty reduces to
        // A.
        return flatPolish(newFilter);
    }

    /**
     * The filter as one flat prefix (Polish) expression, the form the stores' SQL translators read
     * (only "&", "|" and conditions, one expression): top-level expressions are joined by "&" and
     * a nested Filter becomes one expression in place. An empty Filter (a condition taken out)
     * restricts nothing: under "&" the other side is kept, under "|" or "!" the whole expression
     * restricts nothing. Example: [["a","=",1], "|", [], ["b","=",2]] gives [["a","=",1]].
     */
    static Filter flatPolish(Filter filter) {
        // Prefix evaluation from the right-hand end. Example: "&", A, B pushes B, then A, and "&"
        // pops A as left and B as right, giving AND(A, B).
        Deque<Filter> stack = new ArrayDeque<>();
        for (int i = filter.size() - 1; i >= 0; i--) {
            Object item = filter.get(i);
            if ("&".equals(item) || "|".equals(item)) {
                Filter left = stack.poll(), right = stack.poll();
                // An operand that is missing or empty makes the pair restrict nothing under "|".
                // Under "&", Filter.AND is still given both sides.
                boolean free = left == null || left.isEmpty() || right == null || right.isEmpty();
                stack.push("&".equals(item) ? Filter.AND(left, right) : free ? new Filter() : Filter.OR(left, right));
            } else if ("!".equals(item)) {
                // "!" is prepended to the expression on top of the stack. On an empty or missing
                // expression it is dropped, so that expression still restricts nothing.
                if (stack.peek() != null && !stack.peek().isEmpty()) stack.peek().add(0, "!");
            } else {
                // A nested Filter is flattened recursively. Any other item is wrapped as a
                // one-item Filter so that the stack only holds Filters.
                stack.push(item instanceof Filter ? flatPolish((Filter) item) : new Filter(Collections.singletonList(item)));
            }
        }
        Filter flat = new Filter();
        // The deque iterates from the top, which is the leftmost leftover expression, so the
        // remaining top-level expressions are joined with "and" in their original order.
        for (Filter expression : stack) {
            flat.and(expression);
        }
        return flat;
    }

    @SDK.MethodService(description = "批量移除IO设备绑定关系")
    public Boolean removeBinding(RecordSet rs) {
        String[] ids = rs.getIds();
        if (ids == null || ids.length == 0) {
            throw new AppException("请输入要移除点位的ID信息");
        }
        for (String id : ids) {
            // Each tag's thing_entity is cleared separately through update.
            rs.browse(id).update(new HashMap<String, Object>() {{
                put("thing_entity", null);
            }});
        }

        RecordSet detailRs = rs.getMeta().get("iiot_edgesync_iotag_detail");

        // Details of the released tags that still have a property, up to 1000000 rows, have
        // thing_property cleared one by one. The detail rows themselves are kept.
        List<Map<String, Object>> detailMapList = detailRs.search(Filter.AND(Filter.in("iotag_id", ids), Filter.notEqualNull("thing_property")), Collections.singletonList("id"), 1000000, 0, "");

        if (CollectionUtils.isNotEmpty(detailMapList)) {
            List<String> detailIds = detailMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            for (String detailId : detailIds) {
                detailRs.browse(detailId).update(new HashMap<String, Object>() {{
                    put("thing_property", null);
                }});
            }
        }
        return true;
    }
}
