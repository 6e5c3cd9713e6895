/*
 * Abstract parent model for message send policies that keeps no rows itself and routes every
 * operation to a concrete child model, found by matching type_key in the
 * iiot_message_sendpolicy_type records. search splits the filter, using type_key conditions to
 * choose child models and the remaining conditions to query each one. It then merges the rows,
 * adds type and channel/template names, sorts by update_date and pages the result in memory; count
 * reuses search. create and update pick the child model the same way. When the record set's model
 * is a child, these overrides pass through to the parent implementation via callSuper.
 */
package com.lanrilor.iiot.apps.messagepolicy.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.messagepolicy.common.ChannelConfig;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

// 发送消息策略模型
@SDK.Model(name = "iiot_message_sendpolicy", displayName = "消息发送策略模型", isAutoLog = Bool.True, isAbstract = Bool.True)
public class MessageSendPolicy extends Model {
    /**
     * Not stored; search fills it from the matching type record when "type_key" or "*" is
     * requested.
     */
    static Property type_key = Property.String().isStore(Bool.False).displayName("策略类型key").isRequired();
    static Property type_value = Property.String().isStore(Bool.False).displayName("策略类型名称");
    static Property trigger_condition = Property.String().isStore(Bool.False).displayName("触发条件");
    /**
     * The pattern admits CJK ideographs, ASCII letters, digits and underscore, so names with
     * spaces or punctuation are rejected.
     */
    static Property name = Property.String().displayName("策略名称").length(128).validationType("^[\u4e00-\u9fa5a-zA-Z0-9_]+$").isRequired();
    static Property desc = Property.String().displayName("描述").length(500);

    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {
        {
            put("1", "启用");
            put("0", "停用");
        }
    }).defaultValue("1");

    static Property receive_group_ids = Property.List(String.class).displayName("消息接收组").isRequired();
    /**
     * Filled by get_receive_group_names on read.
     */
    static Property receive_group_names = Property.String().isStore(Bool.False).displayName("消息接收组名称").computeMethod("get_receive_group_names");
    static Property channel_configs = Property.List(ChannelConfig.class).length(5000).displayName("渠道配置").isRequired();
    /**
     * Filled by get_channel_type_values on read.
     */
    static Property channel_type_values = Property.String().isStore(Bool.False).displayName("渠道类型").computeMethod("get_channel_type_values");

    /**
     * Returns "" unless exactly one record is read. Otherwise it looks up the stored group ids in
     * the receive-group model (at most 1000 hits) and joins the found names with commas, in the
     * order the search returns them.
     */
    public Object get_receive_group_names(RecordSet rs, String propertyName) {
        String group_names = "";
        if (Objects.isNull(rs) || rs.size() != 1) return group_names;
        List<String> groupIds = (List<String>) (rs.get("receive_group_ids"));
        List<Map<String, Object>> groupList = rs.getMeta().get("iiot_messagepush_receive_group").search(Filter.in("id", groupIds), Arrays.asList("name"), 1000, 0, "");
        if (Objects.isNull(groupList) || groupList.isEmpty()) return group_names;
        List<String> groupNames = groupList.stream().map(map -> (String) map.get("name")).collect(Collectors.toList());
        group_names = String.join(",", groupNames);
        return group_names;
    }

    /**
     * channel_configs is read as a JSON array string and parsed into ChannelConfig objects. Their
     * channel_id values are resolved to channel names, which are comma-joined; a null, empty or
     * unmatched list yields "".
     */
    public Object get_channel_type_values(RecordSet rs, String propertyName) {
        String type_names = "";
        if (Objects.isNull(rs) || rs.size() != 1) return type_names;
        List<ChannelConfig> channelConfigs = JSON.parseArray(rs.getStr("channel_configs"), ChannelConfig.class);
        if (Objects.isNull(channelConfigs) || channelConfigs.isEmpty()) return type_names;
        List<String> channel_ids = channelConfigs.stream().map(map -> map.getChannel_id()).collect(Collectors.toList());

        List<Map<String, Object>> channelList = rs.getMeta().get("iiot_messagepush_channel").search(Filter.in("id", channel_ids), Arrays.asList("name"), 1000, 0, "");
        if (Objects.isNull(channelList) || channelList.isEmpty()) return type_names;
        List<String> nameList = channelList.stream().map(map -> (String) map.get("name")).collect(Collectors.toList());
        type_names = String.join(",", nameList);

        return type_names;
    }


    // 获取所有模型的type_key类型
    @SDK.MethodService(description = "获取所有子模型的类型信息")
    public List<Map<String, Object>> get_policy_types(RecordSet rs) {
        // A null filter with "*" returns every field of up to 1000 type records, each mapping a
        // type_key to a model_name.
        return rs.getMeta().get("iiot_message_sendpolicy_type").search(null, Collections.singletonList("*"), 1000, 0, "");
    }


    // 重写父模型的search方法，查询所有子模型的实例
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // An empty property list is refused before any child is queried.
        if (CollectionUtils.isEmpty(properties)) throw new AppException("属性列表不能为空");
        // 添加update_date属性，用于排序
        List<String> final_properties = new ArrayList<>();
        final_properties.addAll(properties);
        // The descending sort below reads update_date from every merged row, so it is always
        // fetched.
        if (!final_properties.contains("update_date")) {
            final_properties.add("update_date");
        }

        // 如果是子模型调用该方法，则调用父模型的search方法
        if (!rs.getModel().getName().equals("iiot_message_sendpolicy")) {
            // Child models delegate with the caller's limit, offset and order.
            return (List<Map<String, Object>>) rs.callSuper(MessageSendPolicy.class, "search", filter, final_properties, limit, offset, order);
        }
        // 设置分页
        int startIndex = offset;
        // Paging is done here after merging all children. For example, offset 20 and limit 10 keep
        // rows 20 to 29, while offset 0 and limit 0 give endIndex 0, which becomes 1000 (the first
        // 1000 rows).
        int endIndex = offset + limit;
        endIndex = (endIndex == 0) ? 1000 : endIndex;
        List<Map<String, Object>> policy_types = get_policy_types(rs);
        // 提取出filter中的type_key
        List<String> in_types = new ArrayList<>();
        // type_key条件用于选择子模型，其余条件用于查询子模型
        Filter policy_filter = new Filter();
        // 遍历过滤条件,保留非type_key的过滤条件
        if (filter != null) {
            // Only FilterOp entries are examined; all other entries are dropped. The kept
            // non-type_key conditions are re-joined with "and" into policy_filter.
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) continue;
                Filter.FilterOp child = ((Filter.FilterOp) filterOp);
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // An "in" on type_key adds all listed keys and "=" adds one key. Together they
                // form the whitelist of child types to query, and an empty whitelist means all
                // types.
                if (field.equals("type_key") && "in".equals(op)) {
                    in_types.addAll((List) value);
                } else if (field.equals("type_key") && "=".equals(op)) {
                    in_types.add((String) value);
                } else policy_filter.and(Filter.where(field, op, value));
            }
        }
        // 最终返回的结果
        List<Map<String, Object>> searchResult = new ArrayList<>();
        for (Map<String, Object> channel_type : policy_types) {
            // Sets useDisplayForModel on the shared meta arguments before each child search, so
            // the child reads see that flag.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", true);
            rs.getMeta().setArguments(arguments);
            String typeKey = (String) (channel_type.get("type_key"));
            String model_name = (String) (channel_type.get("model_name"));
            // 根据模型名称获取子模型实例,如果不存在则跳过
            // 同时判断过滤条件里面的type_key值包含该模型
            if ((in_types.size() > 0 && !in_types.stream().anyMatch(u -> u.equals(typeKey)))
                    || StringUtils.isBlank(model_name)
                    || rs.getMeta().get(model_name).getModel() == null)
                continue;
            // Each child is read without paging (limit and offset 0), because the slice is taken
            // only after every child's rows are merged and sorted.
            List<Map<String, Object>> search = rs.getMeta().get(model_name).search(policy_filter, final_properties, 0, 0, "");
            // 判断当前是否存在typekey数据
            if (Objects.isNull(search) || search.isEmpty()) continue;
            // 如果属性列表中包含type_key或者*则添加type_key字段
            if (final_properties.stream().anyMatch(u -> "type_key".equals(u) || "*".equals(u))) {
                search.forEach(u -> u.put("type_key", typeKey));
            }
            // 如果属性列表中包含type_value或者*则添加type_value字段
            if (final_properties.stream().anyMatch(u -> "type_value".equals(u) || "*".equals(u))) {
                search.forEach(u -> u.put("type_value", channel_type.get("type_value")));
            }
            // When channel_configs is requested, each row's JSON array is parsed and every entry
            // is given channel_name and template_name by looking up its ids. The row's string is
            // rewritten with the whole list once any name is found; with no hits the original
            // string is kept.
            if (final_properties.stream().anyMatch(u -> "channel_configs".equals(u) || "*".equals(u))) {
                RecordSet channelRs = rs.getMeta().get("iiot_messagepush_channel");
                RecordSet templateRs = rs.getMeta().get("iiot_messagepush_template");
                for (Map<String, Object> searchMap : search) {
                    List<Map> configMapList = JSON.parseArray((String) (searchMap.get("channel_configs")), Map.class);
                    for (Map configMap : configMapList) {
                        String channelId = (String) configMap.get("channel_id");
                        String templateId = (String) configMap.get("template_id");
                        Boolean convertMap = false;
                        if (StringUtils.isNotBlank(channelId)) {
                            List<Map<String, Object>> mapList = channelRs.search(Filter.equal("id", channelId), Arrays.asList("name"), 1, 0, "");
                            if (!Objects.isNull(mapList) && !mapList.isEmpty()) {
                                configMap.put("channel_name", mapList.get(0).get("name"));
                                convertMap = true;
                            }
                        }
                        if (StringUtils.isNotBlank(templateId)) {
                            List<Map<String, Object>> mapList = templateRs.search(Filter.equal("id", templateId), Arrays.asList("name"), 1, 0, "");
                            if (!Objects.isNull(mapList) && !mapList.isEmpty()) {
                                configMap.put("template_name", mapList.get(0).get("name"));
                                convertMap = true;
                            }
                        }
                        //如果查到渠道或模板名称,则转换
                        if (convertMap) {
                            // 将配置信息转换成字符串
                            searchMap.put("channel_configs", JSON.toJSONString(configMapList));
                        }
                    }
                }
            }

            // 添加model_name字段
            search.forEach(u -> u.put("model_name", model_name));
            // 将本次子模型的数据添加到结果中
            searchResult.addAll(search);
        }
        // 按照update_date降序排序
        if (startIndex < searchResult.size()) {
            // Sorted newest first by plain string comparison of update_date. If startIndex is past
            // the merged size, an empty list is returned instead of calling subList.
            List<Map<String, Object>> sortedResult = searchResult.stream()
                    .sorted((map1, map2) -> {
                        String date1 = (String) map1.get("update_date");
                        String date2 = (String) map2.get("update_date");
                        return date2.compareTo(date1);
                    })
                    .collect(Collectors.toList());
            // The returned list is a subList view of sortedResult.
            return sortedResult.subList(startIndex, Math.min(endIndex, searchResult.size()));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Runs search with only update_date and limit/offset 0, so endIndex becomes 1000 and the count
     * is the size of that page, never above 1000.
     */
    public long count(RecordSet rs, Filter filter) {
        List<Map<String, Object>> list = this.search(rs, filter, Arrays.asList("update_date"), 0, 0, "");
        return list.stream().count();
    }

    /**
     * On the parent model, only the first map in valuesList is used. Its type_key must match a
     * type record, and the map (type_key included) is passed unchanged to that child model's
     * create.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 如果是子类调用create，则调用父类create
        if (!rs.getModel().getName().equals("iiot_message_sendpolicy")) {
            return (RecordSet) rs.callSuper(MessageSendPolicy.class, "create", valuesList);
        }
        Map<String, Object> createMap = valuesList.get(0);
        // 取出valuesList中的type_key
        String typeKey = (String) createMap.get("type_key");
        if (StringUtils.isBlank(typeKey)) throw new AppException("type_key不能为空");
        // 根据type_key获取模型名称，调用模型create接口去创建记录
        List<Map<String, Object>> policy_types = get_policy_types(rs);
        // If several type records share a key, the first one returned wins.
        Optional<Map<String, Object>> result = policy_types.stream()
                .filter(map -> map.containsKey("type_key") && map.get("type_key").equals(typeKey))
                .findFirst();
        if (result.isPresent()) {
            Map<String, Object> map = result.get();
            String model_name = (String) map.get("model_name");
            return rs.getMeta().get(model_name).create(createMap);
        } else {
            throw new AppException("未找到type_key所匹配的发送策略模型");
        }
    }

    /**
     * On the parent model, both id and type_key are required. The record is browsed by id in the
     * matching child model and updated with the full values map.
     */
    public Boolean update(RecordSet rs, Map<String, Object> values) {
        // 如果是子类调用，则直接调用父类的方法
        if (!rs.getModel().getName().equals("iiot_message_sendpolicy")) {
            // On a child model, the parent implementation's result is discarded and true is
            // returned.
            rs.callSuper(MessageSendPolicy.class, "update", values);
            return true;
        }
        // This null check runs only on the parent path, after the child branch has returned.
        if (Objects.isNull(values)) throw new AppException("参数values不能为空");
        String id = (String) values.get("id");
        String typeKey = (String) values.get("type_key");
        if (StringUtils.isBlank(typeKey)) throw new AppException("type_key不能为空");
        if (StringUtils.isBlank(id)) throw new AppException("id不能为空");
        // 根据type_key获取模型名称，调用模型update接口去更新记录
        List<Map<String, Object>> policy_types = get_policy_types(rs);
        Optional<Map<String, Object>> result = policy_types.stream()
                .filter(map -> map.containsKey("type_key") && map.get("type_key").equals(typeKey))
                .findFirst();
        if (result.isPresent()) {
            Map<String, Object> map = result.get();
            String model_name = (String) map.get("model_name");
            // Returns true once this update call completes; no match for the type_key raises an
            // AppException instead.
            rs.getMeta().get(model_name).browse(id).update(values);
            return true;
        } else {
            throw new AppException("未找到type_key所匹配的发送策略模型");
        }
    }
}
