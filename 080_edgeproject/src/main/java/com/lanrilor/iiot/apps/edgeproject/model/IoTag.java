/*
 * Stores IoTag records, each linking a project (edge_id) and a device name to an optional thing
 * entity and owning a set of detail rows. Two flags, is_binding_entity and is_binding_property,
 * are not stored. search rewrites conditions on them before querying: the entity flag becomes a
 * null check on thing_entity, and the property flag is dropped from the store query and then
 * applied in memory to the computed value, with paging redone afterwards. Rows come back with the
 * entity's id and name attached as a value/label pair, and count reuses search. updateBatch
 * creates or updates rows in order, clears detail properties when a tag's entity changes, and then
 * writes one log record.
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

@SDK.Model(name = "iiot_edgesync_iotag", displayName = "IoTag")
public class IoTag extends Model {

    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();

    static Property device_name = Property.String().displayName("设备名称");

    static Property thing_entity = Property.ManyToOne("iiot_thing_entity").displayName("物实体").tooltips("请选择物实体");

    static Property thing_entity_id = Property.String().displayName("物实体ID").isStore(Bool.False).computeMethod("get_entity_id");

    static Property io_tag_details = Property.OneToMany("iiot_edgesync_iotag_detail", "iotag_id").displayName("ioTag详情");

    /**
     * Has no compute method; it exists so filters can name it, and convertFilter turns a Boolean
     * condition on it into a null or not-null check on thing_entity.
     */
    static Property is_binding_entity = Property.Boolean().displayName("是否绑定实体").isStore(Bool.False);

    /**
     * Read by search and getResultByFilter when a filter names it, since the store query cannot
     * test a computed value.
     */
    static Property is_binding_property = Property.Boolean().displayName("是否绑定属性").isStore(Bool.False).computeMethod("get_is_binding_property");

    /**
     * True when at least one detail row of this tag has thing_property set; only one id is fetched
     * because only existence matters, and a null search result counts as false.
     */
    public boolean get_is_binding_property(RecordSet rs, String propertyName) {
        List<Map<String, Object>> result = rs.getMeta().get("iiot_edgesync_iotag_detail").search(
                Filter.AND(Filter.equal("iotag_id", rs.getId()), Filter.notEqualNull("thing_property")),
                Arrays.asList("id"), 1, 0, "");
        return !Objects.isNull(result) && !result.isEmpty();
    }

    public String get_entity_id(RecordSet rs, String propertyName) {
        RecordSet entity = (RecordSet) rs.get("thing_entity");
        return entity.getId();
    }

    /**
     * Each map is an update when it carries a non-blank id and a create otherwise, handled in list
     * order; the create path removes the id key from the caller's map.
     */
    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values) {

        // Local variable that shadows the static property; it ends up holding the first non-blank
        // edge_id among the values, used only to find the project for the log record.
        String edge_id = "";
        for (Map<String, Object> value : values) {
            if (StringUtils.isBlank(edge_id)) {
                edge_id = (String) value.get("edge_id");
            }

            if (value.containsKey("id") && !StringUtils.isBlank((String) value.get("id"))) {
                String id = (String) value.get("id");
                String param_entity_id = (String) value.get("thing_entity");
                // A null or blank entity becomes "" so that it compares equal to the "" used below
                // for a tag with no entity.
                param_entity_id = StringUtils.isBlank(param_entity_id) ? "" : param_entity_id;

                RecordSet thing_entity = (RecordSet) rs.browse(id).get("thing_entity");
                // Read before this value is applied, so it is the old entity; example: stored E1
                // and incoming E2 clears the details, stored none and incoming blank clears
                // nothing.
                String entityId = !Objects.isNull(thing_entity) && thing_entity.any() ? thing_entity.getId() : "";

                // Changing or clearing the entity wipes the thing_property of every detail row of
                // this tag, because those properties belong to the old entity. Blank counts as "",
                // so leaving an empty entity empty clears nothing; a missing key changes nothing.
                if (value.containsKey("thing_entity") && !param_entity_id.equals(entityId)) {
                    rs.getMeta().get("iiot_edgesync_iotag_detail").call("clear_properties", id);
                }

                rs.browse(id).callSuper(IoTag.class, "update", value);
            } else {
                value.remove("id");
                // create takes a list, so the single map is wrapped.
                rs.callSuper(IoTag.class, "create", Arrays.asList(value));
            }
        }

        // With an empty values list the loop never runs and edge_id is still "" here.
        RecordSet iiot_edgesync = rs.getMeta().get("iiot_edgesync").browse(edge_id);
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");

        // The request is only required for the log entry, and this check runs after every row has
        // already been written.
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }

        String requestIp = IPUtil.getIpAddr(httpServletRequest);
        // One log entry per batch, however many rows were created or updated.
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
     * Runs in three steps: convertFilter rewrites conditions on the two unstored flags, the base
     * search runs, and getResultByFilter applies any is_binding_property condition to the computed
     * values.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Copied into a new LinkedList because is_binding_property may be appended below, and a
        // caller may pass an immutable list, as count does with singletonList.
        if (Objects.isNull(properties)) {
            properties = new LinkedList<>();
        }else{
            properties = new LinkedList<>(properties);
        }
        Filter filterByConvert = convertFilter(rs, filter, properties);
        boolean byBindingProperty = false;
        // Only top-level conditions are checked; nested groups are not FilterOp instances and are
        // skipped.
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) continue;
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if (field.equals("is_binding_property")) {
                    // The computed flag must be among the read properties so that
                    // getResultByFilter can test it on each row.
                    properties.add("is_binding_property");
                    byBindingProperty = true;
                }
            }
        }
        rs.getMeta().addArgument("useDisplayForModel",false);
        // Paging cannot be done by the store when the flag is filtered in memory, so up to
        // 1,000,000 rows are read from offset 0 and paged afterwards.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) rs.callSuper(IoTag.class, "search", filterByConvert, properties,
                byBindingProperty ? 1000000 : limit, byBindingProperty ? 0 : offset, order);
        List<Map<String, Object>> result = getResultByFilter(resultList, filter);
        if (byBindingProperty && result != null) {
            // Example: offset 20 and limit 10 keep rows 21 to 30 of the filtered list; a null or
            // non-positive limit keeps every row after the offset.
            result = result.stream().skip(offset == null ? 0 : offset).limit(limit == null || limit <= 0 ? Long.MAX_VALUE : limit).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(result)) {
            // Collects the entity ids of the returned rows so that all their names come from one
            // query, capped at 10,000 entities.
            List<String> entityIds = result.stream().filter(u -> StringUtils.isNotBlank((String) u.get("thing_entity_id"))).map(u -> (String) u.get("thing_entity_id")).collect(Collectors.toList());
            List<Map<String, Object>> mapList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Collections.singletonList("name"), 10000, 0, "");
            for (Map<String, Object> map : result) {
                String entityId = (String) map.get("thing_entity_id");
                if (StringUtils.isBlank(entityId))
                    continue;
                Optional<Map<String, Object>> optionalMap = mapList.stream().filter(u -> entityId.equals(u.get("id"))).findFirst();
                if (optionalMap.isPresent()) {
                    Map<String, Object> entityMap = optionalMap.get();
                    // The fetched map gains value/label keys and replaces thing_entity on the row;
                    // rows that share an entity share this same map object.
                    entityMap.put("value", entityMap.get("id"));
                    entityMap.put("label", entityMap.get("name"));
                    map.put("thing_entity", entityMap);
                }
            }
        }
        return result;
    }

    /**
     * Keeps only rows whose computed is_binding_property equals the Boolean of a top-level "="
     * condition; other operators or non-Boolean values filter nothing, and each matching condition
     * narrows the list again.
     */
    private List<Map<String, Object>> getResultByFilter(List<Map<String, Object>> resultList, Filter filter) {
        if (Objects.isNull(resultList) || resultList.isEmpty()) return resultList;
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) continue;
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();

                if (field.equals("is_binding_property") && "=".equals(op) && value instanceof Boolean) {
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

    @Override
    public long count(RecordSet rs, Filter filter) {
        // Counts by running search with a 1,000,000-row limit and taking the size, so the flag
        // conditions count exactly as search applies them.
        List<Map<String, Object>> list = search(rs, filter, Collections.singletonList("id"), 1000000, 0, "");
        return list.size();
    }

    /**
     * Works on the flattened filter. A Boolean is_binding_entity condition becomes thing_entity
     * not null for true or null for false, whatever its operator. Example: is_binding_entity =
     * false gives thing_entity is null.
     */
    private Filter convertFilter(RecordSet rs, Filter filter, List<String> properties) {
        Filter newFilter = new Filter();
        if (filter != null) {
            for (Object filterOp : flatPolish(filter)) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    newFilter.add(filterOp); // 运算符原样保留
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // Every other field is passed through unchanged in its place; the operators and
                // nested groups of the original filter are kept (see flatPolish).
                if (!field.equals("is_binding_entity") && !field.equals("is_binding_property")) {
                    newFilter.add(Filter.where(field, op, value));
                }
                if (field.equals("is_binding_entity") && value instanceof Boolean) {

                    if ((boolean) value) {
                        newFilter.add(Filter.notEqualNull("thing_entity"));
                    } else {
                        newFilter.add(Filter.equalNull("thing_entity"));
                    }
                } else if (field.equals("is_binding_entity") || field.equals("is_binding_property")) {
                    newFilter.add(new Filter()); // 空Filter占位（不再限制），运算符的操作数保持完整
                }
            }
        }
        // Flattened again so that the empty placeholders are resolved by flatPolish's rules.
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
        // The filter is scanned from right to left: each operand pushes one expression, and each
        // operator pops two, the first popped being its left operand.
        Deque<Filter> stack = new ArrayDeque<>();
        for (int i = filter.size() - 1; i >= 0; i--) {
            Object item = filter.get(i);
            if ("&".equals(item) || "|".equals(item)) {
                Filter left = stack.poll(), right = stack.poll();
                boolean free = left == null || left.isEmpty() || right == null || right.isEmpty();
                stack.push("&".equals(item) ? Filter.AND(left, right) : free ? new Filter() : Filter.OR(left, right));
            } else if ("!".equals(item)) {
                // The "!" is prefixed to the expression it applies to; an empty expression stays
                // empty, so negating a removed condition still restricts nothing.
                if (stack.peek() != null && !stack.peek().isEmpty()) stack.peek().add(0, "!");
            } else {
                // Nested groups are flattened recursively; a single condition becomes a one-item
                // Filter.
                stack.push(item instanceof Filter ? flatPolish((Filter) item) : new Filter(Collections.singletonList(item)));
            }
        }
        Filter flat = new Filter();
        // Whatever remains on the stack are the top-level expressions, ANDed together in stack
        // order.
        for (Filter expression : stack) {
            flat.and(expression);
        }
        return flat;
    }
}
