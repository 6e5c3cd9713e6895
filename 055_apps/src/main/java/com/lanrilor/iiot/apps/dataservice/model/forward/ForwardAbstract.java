/*
 * Defines the abstract forwarding-protocol model "iiot_forward", with the properties that protocol
 * models share, and answers searches on it by combining results from the concrete protocol models.
 * get_forward_types reads the registered forward types and the model name of each. search splits
 * the incoming filter into a type_key selection and the other conditions. It then queries each
 * selected model and tags the rows with their type. Finally it sorts the merged rows newest first
 * and pages them in memory. count runs the same search, so both apply filters and type_key in the
 * same way.
 */
package com.lanrilor.iiot.apps.dataservice.model.forward;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_forward", displayName = "转发协议抽象模型", isAutoLog = Bool.True, isAbstract = Bool.True, displayFormat = "{name}")
public class ForwardAbstract extends Model {
    /**
     * Accepts only CJK characters and word characters, up to 128 long; the name is unique and is
     * the record's display text.
     */
    static Property name = Property.String().displayName("协议名称")
            .length(128).validationType("^[\\u4e00-\\u9fa5\\w]+$")
            .isRequired()
            .isDisplayForModel()
            .isUnique();
    static Property label = Property.String().length(2560).displayName("标签");
    static Property desc = Property.String().length(500).displayName("描述");
    static Property is_cache = Property.Boolean().displayName("是否缓存");
    /**
     * Minutes, bounded to 1..60, default 10.
     */
    static Property cache_time = Property.Long().displayName("缓存时间（分钟）")
            .minValue(1)
            .maxValue(60)
            .isRequired().defaultValue(10);

    static Property reconnect_interval = Property.Integer().displayName("重连间隔（毫秒）")
            .isRequired()
            .maxValue(100000)
            .defaultValue(5000);

    static Property is_enable = Property.Enum().displayName("启用状态")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("1", "启用");
                put("0", "停用");
            }})
            .defaultValue("1");

    /**
     * type_key and type_value are not stored; search fills them in from the forward type table.
     */
    static Property type_key = Property.String().isStore(Bool.False).displayName("转发协议类型key").isRequired();
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型");

    static Property is_connected = Property.Boolean().isStore(Bool.False).displayName("是否已建立连接").defaultValue(false);

    @SDK.MethodService(description = "获取所有转发协议类型信息")
    public List<Map<String, Object>> get_forward_types(RecordSet rs) {
        // Selects only type rows of the "forward" kind that are not marked deleted.
        Filter filter = Filter.AND(Filter.equal("model_type", "forward"), Filter.equal("is_delete", false));

        // Returns at most 1000 types ordered by "sort"; each row's model_name is the model search
        // queries for that type.
        List<Map<String, Object>> resultMap = rs.getMeta()
                .get("iiot_dataservice_type")
                .search(filter, Arrays.asList("model_name", "type_key", "type_value"), 1000, 0, "sort");
        return resultMap;
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Only a search on the abstract model itself is combined; models that inherit this class
        // use the parent search.
        if (!rs.getModel().getName().equals("iiot_forward")) {
            return (List<Map<String, Object>>) rs.callSuper(ForwardAbstract.class, "search", filter, properties, limit, offset, order);
        }

        // Example: offset 20, limit 10 gives rows 20..29 of the merged list; offset 0 and limit 0
        // gives endIndex 1000, so the first 1000 rows.
        int startIndex = offset, endIndex = (offset + limit);
        endIndex = endIndex == 0 ? 1000 : endIndex;

        List<Map<String, Object>> forward_types = get_forward_types(rs);
        List<String> in_types = new ArrayList<>();
        Filter channel_filter = new Filter();
        // Conditions on type_key using "in" or "=" are collected to choose which models to query,
        // because type_key is not stored. Every other simple condition is ANDed into
        // channel_filter, and elements that are not FilterOp are skipped.
        if (filter != null) {
            // 拼接除type_key之外的其他条件
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) continue;
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                //这里的value也可能是list
                Object value = child.getValue();
                String op = child.getOp();
                if (field.equals("type_key") && "in".equals(op)) {
                    in_types.addAll((List<String>) value);
                } else if (field.equals("type_key") && "=".equals(op)) {
                    in_types.add((String) value);
                } else {
                    channel_filter.and(Filter.where(field, op, value));
                }
            }
        }

        List<Map<String, Object>> searchResult = new ArrayList<>();
        for (Map<String, Object> channel_type : forward_types) {
            // Sets useDisplayForModel on the shared meta arguments before each model is queried.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", true);
            rs.getMeta().setArguments(arguments);

            String typeKey = (String) channel_type.get("type_key");
            String model_name = (String) channel_type.get("model_name");

            // 查询filter参数存在type_key筛选，需先进行处理。
            if ((in_types.size() > 0 && !in_types.stream().anyMatch(u -> u.equals(typeKey))) || StringUtils.isBlank(model_name))
                continue;

            // Reached only for a type with a model name, and only when no type_key was given or
            // this key was among those given. All matching rows are fetched, with limit 0 and no
            // order, because paging happens after merging.
            List<Map<String, Object>> search = rs.getMeta().get(model_name).search(channel_filter, properties, 0, 0, "");
            if (Objects.isNull(search) || search.isEmpty()) continue;
            // type_key and type_value are added only when they were requested by name or through
            // "*".
            if (properties.stream().anyMatch(u -> "type_key".equals(u) || "*".equals(u)))
                search.forEach(u -> u.put("type_key", typeKey));

            if (properties.stream().anyMatch(u -> "type_value".equals(u) || "*".equals(u)))
                search.forEach(u -> u.put("type_value", channel_type.get("type_value")));

            // model_name is added to every row, so a caller can tell which concrete model the row
            // came from.
            search.forEach(u -> u.put("model_name", model_name));
            searchResult.addAll(search);
        }

        // An offset past the end of the merged rows gives an empty list.
        if (startIndex >= searchResult.size()) {
            return new ArrayList<>();
        }

        // Sorts newest first by update_date. If either date is missing or fails to parse, the
        // comparison returns 0 and the two rows count as equal.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        searchResult = searchResult.stream()
                .sorted((m1, m2) -> {
                    try {
                        Date date1 = sdf.parse(m1.get("update_date").toString());
                        Date date2 = sdf.parse(m2.get("update_date").toString());
                        return date2.compareTo(date1);
                    } catch (Exception e) {
                        return 0;
                    }
                }).collect(Collectors.toList());

        // Returns a subList view of the sorted list, clipped to its size.
        List<Map<String, Object>> resultList = searchResult.subList(startIndex, Math.min(endIndex, searchResult.size()));
        return resultList;
    }

    @Override
    public long count(RecordSet rs, Filter filter) {
        // Counts by running the full search for ids only, with a limit of 1000000, so the same
        // type_key handling applies.
        List<Map<String, Object>> list = this.search(rs, filter
                , Arrays.asList("id")
                , 1000000, 0, "");

        return list.stream().count();
    }

    @SDK.MethodService(description = "批量连通性测试")
    public Map<String, Boolean> getConnectedStatus(RecordSet rs) {
        return null;
    }

    @SDK.MethodService(description = "连接测试")
    public boolean tryConnect(RecordSet rs, Map<String, Object> valuesList) {
        return false;
    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        return false;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        return false;
    }

    public RecordSet matchingConfigByReportData(RecordSet rs, Map<String, Set<String>> reportData) {
        return null;
    }

    public boolean handlerMatchMessage(RecordSet rs, Map<String, Map<String, Map<String, Object>>> forwardMessages) {
        return false;
    }
}
