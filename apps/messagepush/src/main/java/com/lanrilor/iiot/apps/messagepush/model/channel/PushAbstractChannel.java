/*
 * Combines several concrete message-channel models under one abstract model and makes them look
 * like a single list. get_channel_types reads the channel entries of iiot_messagepush_type and
 * turns hyphenated names into parent/child entries. On the abstract model, search asks each
 * sub-model in turn, then sorts and pages the merged rows in memory. create and update use the
 * type_key to send the write to the matching sub-model. On a concrete model, all three pass
 * straight through to callSuper.
 */
package com.lanrilor.iiot.apps.messagepush.model.channel;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_messagepush_channel", displayName = "消息渠道抽象模型", isAutoLog = Bool.True, isAbstract = Bool.True)
public class PushAbstractChannel extends Model {
    /**
     * The validation pattern accepts only CJK ideographs, ASCII letters, digits and underscores,
     * with at least one character.
     */
    static Property name = Property.String().displayName("渠道名称").length(128).validationType("^[\u4e00-\u9fa5a-zA-Z0-9_]+$").isRequired();

    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {
        {
            put("1", "启用");
            put("0", "停用");
        }
    }).defaultValue("1");

    /**
     * type_key and type_value are not stored; on the abstract model, search fills them into each
     * row from the channel type list.
     */
    static Property type_key = Property.String().isStore(Bool.False).displayName("渠道类型key").isRequired();

    static Property type_value = Property.String().isStore(Bool.False).displayName("渠道类型名称");

    private static final Logger logger = LoggerFactory.getLogger(PushAbstractChannel.class);

    @SDK.MethodService(description = "获取所有子模型的类型信息")
    public List<Map<String,Object>> get_channel_types(RecordSet rs) {
        List<Map<String, Object>> mapList = rs.getMeta().get("iiot_messagepush_type").search(Filter.equal("type", "channel"), Collections.singletonList("*"), 1000, 0, "");
        List<Map<String,Object>> resultMap = new ArrayList<>(mapList);
        for (Map<String, Object> map : mapList) {
            String typeKey = (String) map.get("type_key");
            String typeValue = (String)map.get("type_value");
            String modelName = (String) map.get("model_name");
            installTypeList(resultMap, modelName, typeKey, typeValue);
        }
        return resultMap;
    }
    /**
     * Entries without a hyphen are already in resultMap from the copy, so the no-hyphen branch
     * adds nothing for them. For "A-B" with key k1 and no entry named "A", a placeholder {type_key
     * "A", type_value "A", model_name ""} is added first. The recursive call then finds it, drops
     * the original k1 entry and adds {k1, "B", parent_key "A"}.
     */
    private void installTypeList(List<Map<String,Object>> resultMap, String model_name, String typeKey, String typeValue ) {
        if (StringUtils.isBlank(typeValue)) {
            return;
        }
        if (typeValue.contains("-")) {
            String[] split = typeValue.split("-");
            // Names with more than one hyphen, such as "A-B-C", are left exactly as the query
            // returned them.
            if (split.length != 2) {
                return;
            }
            String firstTypeName = split[0];
            Optional<Map<String, Object>> firstTypeMap = resultMap.stream().filter(map -> map.containsKey("type_value") && map.get("type_value").equals(firstTypeName)).findFirst();
            if (firstTypeMap.isPresent()) {
                Map<String, Object> map = firstTypeMap.get();
                String parentTypeKey = (String) map.get("type_key");
                Optional<Map<String, Object>> optionalMap = resultMap.stream().filter(u -> typeKey.equals(u.get("type_key"))).findFirst();
                if (optionalMap.isPresent()) {
                    // Removing the entry with the same key keeps the child from being listed
                    // twice, once with its raw "A-B" name and once with its split name.
                    resultMap.remove(optionalMap.get());
                }
                resultMap.add(new HashMap<String, Object> (){
                    {
                        put("model_name", model_name);
                        put("type_key", typeKey);
                        put("type_value", split[1]);
                        put("parent_key", parentTypeKey);
                    }
                });
            } else {
                resultMap.add(new HashMap<String, Object> (){
                    {
                        put("model_name", "");
                        put("type_key", firstTypeName);
                        put("type_value", firstTypeName);
                        put("parent_key", "");
                    }
                });
                // The recursion ends after one extra level, because the placeholder just added now
                // matches firstTypeName.
                installTypeList(resultMap, model_name, typeKey, typeValue);
            }
        } else {
            boolean exists = resultMap.stream().anyMatch(u -> typeKey.equals(u.get("type_key")));
            if (!exists) {
                resultMap.add(new HashMap<String, Object> (){
                    {
                        put("model_name", model_name);
                        put("type_key", typeKey);
                        put("type_value", typeValue);
                        put("parent_key", "");
                    }
                });
            }
        }
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order){
        // An empty property list is rejected before any sub-model is queried.
        if (CollectionUtils.isEmpty(properties)) {
            throw new AppException("属性列表不能为空");
        }
        List<String> final_properties = new ArrayList<>();
        final_properties.addAll(properties);
        // update_date is always requested because the merged rows are sorted on it later.
        if (!final_properties.contains("update_date")) {
            final_properties.add("update_date");
        }

        if (!rs.getModel().getName().equals("iiot_messagepush_channel")) {
            // On concrete models the caller's paging and order are passed on, with the added
            // update_date column.
            return (List) rs.callSuper(PushAbstractChannel.class, "search", filter, final_properties, limit, offset, order);
        }

        int startIndex = offset;
        int endIndex = offset+limit;
        // A limit and offset of 0 give a window of rows 0 to 1000. count depends on this.
        endIndex = endIndex == 0 ? 1000 : endIndex;

        List<Map<String,Object>> channel_types = get_channel_types(rs);
        List<String> in_types = new ArrayList<>();
        Filter channel_filter = new Filter();
        if (filter != null) {
            // Conditions on type_key are taken out of the filter, because that field is not stored
            // on the sub-models. They only choose which sub-models to query. All other conditions
            // are joined with AND and passed on to each sub-model.
            for (Object filterOp:  filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if (field.equals("type_key") && "in".equals(op)) {
                    in_types.addAll((List)value);
                    continue;
                } else if (field.equals("type_key") && "=".equals(op)) {
                    in_types.add((String)value);
                    continue;
                }
                channel_filter.and(Filter.where(field, op, value));
            }
        }
        List<Map<String,Object>> searchResult = new ArrayList<>();
        for (Map<String,Object> channel_type : channel_types) {
            // The useDisplayForModel argument is set on the shared meta before each sub-model
            // search.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", true);
            rs.getMeta().setArguments(arguments);

            String typeKey = (String) channel_type.get("type_key");
            String model_name = (String) channel_type.get("model_name");
            // A type is skipped if it is not among the requested type_keys, has no model (such as
            // a hyphen placeholder), or names a model the meta cannot resolve.
            if ((in_types.size() > 0 && !in_types.stream().anyMatch(u -> u.equals(typeKey)))
                    || StringUtils.isBlank(model_name)
                    || rs.getMeta().get(model_name).getModel() == null) {
                continue;
            }
            // Each sub-model is asked with limit 0 and offset 0. Paging is applied only after all
            // sub-models have been merged.
            List<Map<String,Object>> search = rs.getMeta().get(model_name).search(channel_filter, final_properties, 0, 0, "");
            if (Objects.isNull(search) || search.isEmpty()) {
                continue;
            }
            // Rows get type_key and type_value only when those fields, or "*", were requested.
            if (final_properties.stream().anyMatch(u -> "type_key".equals(u) || "*".equals(u))) {
                search.forEach(u -> {
                    u.put("type_key", typeKey);
                });
            }
            if (final_properties.stream().anyMatch(u -> "type_value".equals(u) || "*".equals(u))) {
                search.forEach(u -> {
                    u.put("type_value", channel_type.get("type_value"));
                });
            }
            //记录每条数据所属的子模型名称
            search.forEach(u -> u.put("model_name", model_name));
            searchResult.addAll(search);
        }

        // For example, with offset 10 and limit 5 over 12 merged rows, the result is sorted rows
        // 10 to 11. An offset at or past the row count gives an empty list.
        if (startIndex < searchResult.size()) {
            List<Map<String, Object>> sortedResult = searchResult.stream()
                    .sorted((map1, map2) -> {
                        String date1 = (String) map1.get("update_date");
                        String date2 = (String) map2.get("update_date");
                        // The update_date values are compared as strings, newest first. The order
                        // is only right if their text format sorts the same way as time.
                        return date2.compareTo(date1); // 降序排序
                    })
                    .collect(Collectors.toList());
            return sortedResult.subList(startIndex, Math.min(endIndex, searchResult.size()));
        } else {
            return new ArrayList<>();
        }
    }

    public long count(RecordSet rs, Filter filter){
        // Only update_date is fetched. Limit and offset of 0 make search use its 0 to 1000 window,
        // and the size of that window is returned.
        List<Map<String,Object>> list = search(rs, filter, Arrays.asList("update_date"), 0, 0, "");
        return list.stream().count();
    }

    /**
     * On the abstract model, only the first map in valuesList is used.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (!rs.getModel().getName().equals("iiot_messagepush_channel")) {
            return (RecordSet) rs.callSuper(PushAbstractChannel.class, "create", valuesList);
        }
        Map<String, Object> createMap = valuesList.get(0);
        String typeKey = (String)createMap.get("type_key");
        String channelName = (String)createMap.get("name");
        if (StringUtils.isBlank(typeKey)) {
            throw new AppException("type_key不能为空");
        }
        // On the abstract model, this rs.search runs the merged search above. The name condition
        // is passed to every sub-model, so duplicate names are checked across all channel types.
        List<Map<String, Object>> checkExistsList = rs.search(Filter.equal("name", channelName), Arrays.asList("id"), 1, 0, "");
        if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty()) {
            throw new AppException(String.format("渠道名称【%s】已存在，请更换名称后重试", channelName));
        }
        List<Map<String,Object>> channel_types = get_channel_types(rs);
        Optional<Map<String,Object>> result = channel_types.stream().filter(map -> map.containsKey("type_key") && map.get("type_key").equals(typeKey)).findFirst();
        if (result.isPresent()) {
            Map<String,Object> map = result.get();
            String model_name = (String) map.get("model_name");
            // The record is created in the sub-model named by the matching type, and that
            // sub-model's RecordSet is returned.
            return rs.getMeta().get(model_name).create(createMap);
        } else {
            throw new AppException("未找到type_key所匹配的渠道模型");
        }
    }

    public Boolean update(RecordSet rs, Map<String, Object> values) {
        if (!rs.getModel().getName().equals("iiot_messagepush_channel")) {
            // On concrete models, the result of callSuper is not used and true is always returned.
            rs.callSuper(PushAbstractChannel.class, "update", values);
            return true;
        }
        if (Objects.isNull(values)) {
            throw new AppException("参数values不能为空");
        }
        String id = (String)values.get("id");
        String typeKey = (String)values.get("type_key");
        String channelName = (String)values.get("name");
        String isEnable = (String)values.get("is_enable");
        // Both type_key and id are required so the write can be sent to the right sub-model
        // record.
        if (StringUtils.isBlank(typeKey)) {
            throw new AppException("type_key不能为空");
        }
        if (StringUtils.isBlank(id)) {
            throw new AppException("id不能为空");
        }
        if (StringUtils.isNotBlank(channelName)){
            // The duplicate-name check leaves out the record being updated, so saving it under its
            // own name passes.
            List<Map<String, Object>> checkExistsList = rs.search(Filter.AND(Filter.equal("name", channelName), Filter.notEqual("id", id)), Arrays.asList("id"), 1, 0, "");
            if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty()) {
                throw new AppException(String.format("渠道名称【%s】已存在，请更换名称后重试", channelName));
            }
        }
        // Disabling first calls the stop_use hook by name. Any exception from it is logged and
        // swallowed, so the update below still runs.
        if (StringUtils.isNotBlank(isEnable) && "0".equals(isEnable)) {
            try {
                rs.call("stop_use", id, typeKey);
            } catch (Exception e) {
                logger.error("渠道停用异常：{}", e.getMessage());
            }
        }
        List<Map<String,Object>> channel_types = get_channel_types(rs);
        Optional<Map<String,Object>> result = channel_types.stream().filter(map -> map.containsKey("type_key") && map.get("type_key").equals(typeKey)).findFirst();
        if (result.isPresent()) {
            Map<String,Object> map = result.get();
            String model_name = (String) map.get("model_name");
            // The record is looked up by id in the sub-model that matches the type_key, and values
            // is written to it unchanged, type_key included.
            rs.getMeta().get(model_name).browse(id).update(values);
            return true;
        } else {
            throw new AppException("未找到type_key所匹配的渠道模型");
        }
    }

    /**
     * The body here is empty. It is reached through rs.call from update whenever a channel is set
     * to "0".
     */
    public void stop_use(RecordSet rs, String channel_id, String channel_type_key) {
        //渠道停用时执行
    }
}
