/*
 * Defines the IoTag model, a point of an edge project that may be bound to a thing entity and
 * whose detail rows may be bound to thing properties. Two flags, is_binding_entity and
 * is_binding_property, are not stored. search rewrites the first into a null test on thing_entity,
 * applies the second to the rows after the query and pages them itself, and count reuses search.
 * updateBatch creates or updates rows, clears detail bindings when the entity changes, then logs
 * the batch with the caller's IP. removeBinding unbinds the entity of each given tag and the
 * property of each of their bound details.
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
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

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

/**
 * @description: IoTag
 */
@SDK.Model(name = "iiot_edgesync_iotag",
        displayName = "IoTag")
public class IoTag extends Model {

    /**
     * Required link to the edge project; updateBatch reads this key from the submitted values to
     * find the project whose belong_smdc goes into the operation log.
     */
    static Property edge_id = Property.ManyToOne("iiot_edgesync")
            .displayName("工程")
            .isRequired();

    static Property device_name = Property.String()
            .displayName("设备名称");

    static Property thing_entity = Property.ManyToOne("iiot_thing_entity")
            .displayName("物实体")
            .tooltips("请选择物实体");

    /**
     * Not stored; get_entity_id fills it from the linked thing entity, and search uses it to look
     * up entity names for the returned rows.
     */
    static Property thing_entity_id = Property.String()
            .displayName("物实体ID")
            .isStore(Bool.False)
            .computeMethod("get_entity_id");

    /**
     * Detail rows point back through iotag_id; their thing_property decides is_binding_property,
     * and updateBatch and removeBinding clear it.
     */
    static Property io_tag_details = Property.OneToMany("iiot_edgesync_iotag_detail", "iotag_id")
            .displayName("ioTag详情");

    /**
     * Not stored and has no compute method; it exists to be filtered on, and convertFilter turns a
     * Boolean condition on it into a null or not-null test on thing_entity.
     */
    static Property is_binding_entity = Property.Boolean()
            .displayName("是否绑定实体")
            .isStore(Bool.False);

    static Property is_binding_property = Property.Boolean()
            .displayName("是否绑定属性")
            .isStore(Bool.False)
            .computeMethod("get_is_binding_property");

    /**
     * Asks the detail model for at most one row of this tag whose thing_property is set, fetching
     * only its id, so one bound detail is enough to make the flag true; a null or empty answer
     * gives false.
     */
    public boolean get_is_binding_property(final RecordSet rs, final String propertyName) {
        final List<Map<String, Object>> result = rs.getMeta().get("iiot_edgesync_iotag_detail").search(Filter.AND(Filter.equal("iotag_id", rs.getId()), Filter.notEqualNull("thing_property")), Arrays.asList("id"), 1, 0, "");
        return !Objects.isNull(result) && !result.isEmpty();
    }

    /**
     * Returns the id of the linked thing entity as the computed thing_entity_id.
     */
    public String get_entity_id(final RecordSet rs, final String propertyName) {
        RecordSet entity = rs.get("thing_entity");
        return entity.getId();
    }

    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(final RecordSet rs, final List<Map<String, Object>> values) {
        // Project id for the log: taken from the first value whose edge_id is non-blank, and not
        // read again once it is set.
        String edge_id = "";
        for (Map<String, Object> value : values) {
            if (StringUtils.isBlank(edge_id)) {
                edge_id = (String) value.get("edge_id");
            }
            // A value with no id or a blank id is a new row; the blank id key is dropped before
            // the row is created through the parent model.
            if (!value.containsKey("id") || StringUtils.isBlank((String) value.get("id"))) {
                value.remove("id");
                rs.callSuper(IoTag.class, "create", Arrays.asList(value));
                continue;
            }
            final String id = (String) value.get("id");
            String param_entity_id = (String) value.get("thing_entity");
            // A missing thing_entity counts as "". Example: the stored entity is E1 and the value
            // has no thing_entity, so "" is compared with "E1" and the details are cleared.
            param_entity_id = StringUtils.isBlank(param_entity_id) ? "" : param_entity_id;
            final RecordSet thing_entity = (RecordSet) rs.browse(new String[]{id}).get("thing_entity");
            final String entityId = (!Objects.isNull(thing_entity) && thing_entity.any()) ? thing_entity.getId() : "";
            // Details are cleared before the update, while the row still holds its old entity,
            // whenever the requested entity differs from the stored one: binding, unbinding or
            // switching.
            if (!param_entity_id.equals(entityId)) {
                rs.getMeta().get("iiot_edgesync_iotag_detail")
                        .<Boolean>call("clear_properties", new Object[]{id});
            }
            rs.browse(id).callSuper(IoTag.class, "update", value);
        }
        final RecordSet iiot_edgesync = rs.getMeta().get("iiot_edgesync").browse(edge_id);
        // The log needs the client IP, so a call without a request in the context fails here,
        // after the rows of the batch have already been written.
        final HttpServletRequest httpServletRequest = BaseContextHandler.get("request");
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }
        final String requestIp = IPUtil.getIpAddr(httpServletRequest);
        // One log row is written for the whole batch and marked successful.
        rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
            put("belong_smdc", iiot_edgesync.<String>getStr("belong_smdc"));
            put("operation_time", new Date());
            put("operation", "更新IOTag点");
            put("result", "成功");
            put("remark", "");
            put("ip", requestIp);
        }});
        return true;
    }

    @Override
    public List<Map<String, Object>> search(final RecordSet rs, final Filter filter, List<String> properties, final Integer limit, final Integer offset, final String order) {
        // The caller's list is copied into a mutable one because is_binding_property may be added
        // to it; count passes an immutable singleton list.
        if (Objects.isNull(properties)) {
            properties = new LinkedList<>();
        } else {
            properties = new LinkedList<>(properties);
        }
        final Filter filterByConvert = convertFilter(rs, filter, properties);
        boolean byBindingProperty = false;
        if (filter != null) {
            // Only top-level conditions are checked. A match adds the computed flag to the fetched
            // properties, because getResultByFilter reads it from each row.
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;

                    String field = child.getField().toString();
                    if (field.equals("is_binding_property")) {
                        properties.add("is_binding_property");
                        byBindingProperty = true;
                    }
                }
            }
        }
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> resultList = rs.callSuper(IoTag.class, "search", filterByConvert, properties,
                byBindingProperty ? 1000000 : limit, byBindingProperty ? 0 : offset, order);

        // is_binding_property is computed, not stored, so its filter can only be applied to rows
        // after the query returns; such a search reads every matching row and pages them after it.
        List<Map<String, Object>> result = getResultByFilter(resultList, filter);
        if (byBindingProperty && result != null) {
            // Pages in memory: a null offset means 0, and a null or non-positive limit means no
            // limit. Example: offset 20 and limit 10 keep rows 21 to 30 of those the flag filter
            // left.
            result = result.stream().skip(offset == null ? 0 : offset).limit(limit == null || limit <= 0 ? Long.MAX_VALUE : limit).collect(Collectors.toList());
        }

        if (CollectionUtils.isNotEmpty(result)) {
            // Entity names are fetched in one query for all entity ids in the result, up to 10000;
            // rows with a blank thing_entity_id are left as they are.
            final List<String> entityIds = result.stream().filter(u -> StringUtils.isNotBlank((String) u.get("thing_entity_id"))).map(u -> (String) u.get("thing_entity_id")).collect(Collectors.toList());
            final List<Map<String, Object>> mapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Collections.singletonList("name"), 10000, 0, "");
            for (Map<String, Object> map : result) {
                final String entityId = (String) map.get("thing_entity_id");
                if (StringUtils.isBlank(entityId)) {
                    continue;
                }
                // The matched entity map gets value and label keys and replaces the row's
                // thing_entity; rows with the same entity share that one map object.
                Optional<Map<String, Object>> optionalMap = mapList.stream().filter(u -> entityId.equals(u.get("id"))).findFirst();
                if (optionalMap.isPresent()) {
                    Map<String, Object> entityMap = optionalMap.get();
                    entityMap.put("value", entityMap.get("id"));
                    entityMap.put("label", entityMap.get("name"));
                    map.put("thing_entity", entityMap);
                }
            }
        }
        return result;
    }

    private List<Map<String, Object>> getResultByFilter(List<Map<String, Object>> resultList, Filter filter) {
        // A null or empty result is returned as it is.
        if (Objects.isNull(resultList) || resultList.isEmpty()) {
            return resultList;
        }
        if (filter != null) {
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;

                    String field = child.getField().toString();
                    Object value = child.getValue();
                    String op = child.getOp();
                    // Only a top-level "=" condition with a Boolean value filters here, and each
                    // such condition narrows the list again. The row value is cast to boolean, so
                    // the rows must carry is_binding_property, which search adds to the
                    // properties.
                    if (field.equals("is_binding_property") && "=".equals(op)) {
                        if (value instanceof Boolean) {
                            boolean boolValue = (boolean) value;
                            if (boolValue) {
                                resultList = resultList.stream().filter(u -> (boolean) u.get("is_binding_property")).collect(Collectors.toList());
                            } else {
                                resultList = resultList.stream().filter(u -> !((boolean) u.get("is_binding_property"))).collect(Collectors.toList());
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    @Override
    public long count(final RecordSet rs, final Filter filter) {
        // Counting runs the same search with only id fetched, so the flag conversion and the
        // in-memory flag filter also apply to the count; the 1000000 limit bounds how many rows
        // are counted.
        List<Map<String, Object>> list = this.search(rs, filter, Collections.singletonList("id"), 1000000, 0, "");
        return list.size();
    }

    /**
     * Builds the store filter from the caller's. It walks the flattened form, copies ordinary
     * conditions and operators, and swaps each computed-flag condition for a replacement. It then
     * flattens again so that the empty placeholders are resolved.
     */
    private Filter convertFilter(RecordSet rs, final Filter filter, List<String> properties) {
        final Filter newFilter = new Filter();
        if (filter != null) {
            for (Object filterOp : flatPolish(filter)) {
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;

                    final String field = child.getField().toString();
                    final Object value = child.getValue();
                    final String op = child.getOp();
                    // Every condition except the two computed flags is passed through unchanged
                    // in its place, the operators and nested groups kept (see flatPolish).
                    if (!field.equals("is_binding_entity") && !field.equals("is_binding_property")) {
                        newFilter.add(Filter.where(field, op, value));
                    }

                    // Example: is_binding_entity = true becomes thing_entity not null, false
                    // becomes thing_entity is null, and any other value restricts nothing.
                    if (field.equals("is_binding_entity")) {
                        if (value instanceof Boolean) {
                            if ((boolean) value) {
                                newFilter.add(Filter.notEqualNull("thing_entity"));
                            } else {
                                newFilter.add(Filter.equalNull("thing_entity"));
                            }
                        } else {
                            newFilter.add(new Filter()); // 空Filter占位（不再限制），运算符的操作数保持完整
                        }
                    } else if (field.equals("is_binding_property")) {
                        // The store cannot test is_binding_property, so the empty Filter keeps the
                        // operator's operand count and getResultByFilter does the real test.
                        // Example: ["&", ["is_binding_property","=",true], ["name","=","x"]]
                        // leaves only name = x for the store.
                        newFilter.add(new Filter());
                    }
                } else {
                    newFilter.add(filterOp); // 运算符原样保留
                }
            }
        }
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
        // Reads the items right to left, the way a prefix expression is evaluated. Each condition
        // or nested Filter is pushed, and an operator takes its operands from the top, where the
        // operand written first lies.
        Deque<Filter> stack = new ArrayDeque<>();
        for (int i = filter.size() - 1; i >= 0; i--) {
            Object item = filter.get(i);
            if ("&".equals(item) || "|".equals(item)) {
                Filter left = stack.poll(), right = stack.poll();
                // An "|" with a missing or empty side can match anything, so the whole is replaced
                // by an empty Filter; "&" is left to Filter.AND.
                boolean free = left == null || left.isEmpty() || right == null || right.isEmpty();
                stack.push("&".equals(item) ? Filter.AND(left, right) : free ? new Filter() : Filter.OR(left, right));
            } else if ("!".equals(item)) {
                // Negation is prefixed in place to the expression on top; an empty expression
                // stays empty, so a negated placeholder still restricts nothing.
                if (stack.peek() != null && !stack.peek().isEmpty()) stack.peek().add(0, "!");
            } else {
                stack.push(item instanceof Filter ? flatPolish((Filter) item) : new Filter(Collections.singletonList(item)));
            }
        }
        Filter flat = new Filter();
        // Expressions left on the stack are the top-level ones; iterating from the top keeps them
        // in their written order as they are joined.
        for (Filter expression : stack) {
            flat.and(expression);
        }
        return flat;
    }

    @SDK.MethodService(description = "批量移除IO设备绑定关系")
    public Boolean removeBinding(final RecordSet rs) {
        // Works on the ids of the record set it is called on; having none is an error.
        String[] ids = rs.getIds();
        if (ids == null || ids.length == 0) {
            throw new AppException("请输入要移除点位的ID信息");
        }
        for (String id : ids) {
            // Each tag is unbound from its entity separately through update.
            rs.browse(id).update(new HashMap<String, Object>() {{
                put("thing_entity", null);
            }});
        }
        RecordSet detailRs = rs.getMeta().get("iiot_edgesync_iotag_detail");
        // Only details of these tags that still have a thing_property are fetched, up to 1000000,
        // and each one's property is then set to null separately.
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
