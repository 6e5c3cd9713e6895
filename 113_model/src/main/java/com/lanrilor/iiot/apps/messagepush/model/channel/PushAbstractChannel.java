/*
 * Abstract channel model that lets iiot_messagepush_channel act as a combined view over the
 * concrete channel sub-models. get_channel_types reads channel type rows from
 * iiot_messagepush_type and builds a type list, splitting "parent-child" display names into a
 * parent entry and a child entry. search, count, create and update first check whether the call
 * targets the abstract model itself. If not, they defer to the inherited behaviour through
 * callSuper; otherwise they route by type_key to the sub-model named in the type list. search
 * merges all sub-model rows and pages them in memory, and update calls stop_use before updating
 * when a channel is being disabled.
 */
package com.lanrilor.iiot.apps.messagepush.model.channel;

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

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_messagepush_channel", displayName = "消息渠道抽象模型", isAutoLog = Bool.True, isAbstract = Bool.True)
public class PushAbstractChannel extends Model {
    /**
     * At most 128 characters: CJK ideographs, Latin letters, digits and underscores only.
     */
    static Property name = Property.String().displayName("渠道名称").length(128).validationType("^[\u4e00-\u9fa5a-zA-Z0-9_]+$").isRequired();
    /**
     * "1" means enabled and "0" disabled; update treats the value "0" as a request to stop the
     * channel.
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {{
        put("1", "启用");
        put("0", "停用");
    }}).defaultValue("1");
    static Property type_key = Property.String().isStore(Bool.False).displayName("渠道类型key").isRequired();
    static Property type_value = Property.String().isStore(Bool.False).displayName("渠道类型名称");


    @SDK.MethodService(description = "获取所有子模型的类型信息")
    public List<Map<String, Object>> get_channel_types(RecordSet rs) {
        List<Map<String, Object>> mapList = rs.getMeta().get("iiot_messagepush_type").search(Filter.equal("type", "channel"), Collections.singletonList("*"), 1000, 0, "");
        List<Map<String, Object>> resultMap = new ArrayList<>(mapList);
        for (Map<String, Object> map : mapList) {
            String typeKey = (String) map.get("type_key");
            String typeValue = (String) map.get("type_value");
            String modelName = (String) map.get("model_name");
            installTypeList(resultMap, modelName, typeKey, typeValue);
        }
        return resultMap;
    }

    /**
     * Blank values are skipped. A value without '-' adds an entry only if its type_key is not
     * already listed. A value that splits into anything other than exactly two parts is ignored.
     * Example "邮件-SMTP" with key "email": no entry has type_value "邮件", so a placeholder {type_key
     * "邮件", type_value "邮件", model_name ""} is added. The recursive call then finds it, removes
     * the copied "email" row and adds {model_name, "email", "SMTP", parent_key "邮件"}.
     */
    private void installTypeList(List<Map<String, Object>> resultMap, String model_name, String typeKey, String typeValue) {
        if (StringUtils.isBlank(typeValue)) return;
        // 存在-分割
        if (typeValue.contains("-")) {
            String[] split = typeValue.split("-");
            if (split.length != 2) return;
            String firstTypeName = split[0];
            // 根据type_value查找对应的父类型Map
            Optional<Map<String, Object>> firstTypeMap = resultMap.stream()
                    .filter(map -> map.containsKey("type_value") && map.get("type_value").equals(firstTypeName))
                    .findFirst();
            if (firstTypeMap.isPresent()) {
                Map<String, Object> map = firstTypeMap.get();
                String parentTypeKey = (String) map.get("type_key");
                Optional<Map<String, Object>> optionalMap = resultMap.stream().filter(u -> typeKey.equals(u.get("type_key"))).findFirst();
                if (optionalMap.isPresent()) {
                    resultMap.remove(optionalMap.get());
                }
                resultMap.add(new HashMap<String, Object>() {{
                    put("model_name", model_name);
                    put("type_key", typeKey);
                    put("type_value", split[1]);
                    put("parent_key", parentTypeKey);
                }});
            } else {
                resultMap.add(new HashMap<String, Object>() {{
                    // The empty model_name makes search skip this placeholder parent.
                    put("model_name", "");
                    put("type_key", firstTypeName);
                    put("type_value", firstTypeName);
                    put("parent_key", "");
                }});
                installTypeList(resultMap, model_name, typeKey, typeValue);
            }
        } else {
            if (!resultMap.stream().anyMatch(u -> typeKey.equals(u.get("type_key")))) {
                resultMap.add(new HashMap<String, Object>() {{
                    put("model_name", model_name);
                    put("type_key", typeKey);
                    put("type_value", typeValue);
                    put("parent_key", "");
                }});
            }
        }
    }

    /**
     * Only a call on the abstract model itself is handled here; sub-model calls go to the
     * inherited search. The paging window is [offset, offset + limit), and a window end of 0
     * becomes 1000, so offset 0 and limit 0 return at most 1000 rows.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (!rs.getModel().getName().equals("iiot_messagepush_channel")) {
            return (List<Map<String, Object>>) rs.callSuper(PushAbstractChannel.class, "search", filter, properties, limit, offset, order);
        }
        int startIndex = offset;
        int endIndex = offset + limit;
        endIndex = endIndex == 0 ? 1000 : endIndex;
        // 获取所有渠道类型信息(属性和类型)
        List<Map<String, Object>> channel_types = get_channel_types(rs);
        // 存在过滤条件筛选出目标类型的时候，把目标类型的值存入此集合
        List<String> in_types = new ArrayList<>();
        // 保存筛选条件，剔除对type_key的过滤条件
        Filter channel_filter = new Filter();
        // 遍历筛选条件下钻子模型查询
        if (filter != null) {
            // Only top-level FilterOp elements are examined. A type_key condition using "in" or
            // "=" selects which channel types to query; every other condition is and-ed into
            // channel_filter, which is passed to each sub-model.
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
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
        for (Map<String, Object> channel_type : channel_types) {
            // Sets useDisplayForModel on the shared meta arguments before each sub-model query.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", true);
            rs.getMeta().setArguments(arguments);
            String typeKey = (String) channel_type.get("type_key");
            String model_name = (String) channel_type.get("model_name");
            // 存在in过滤条件
            if (in_types.size() > 0 && !in_types.stream().anyMatch(u -> u.equals(typeKey))) continue;
            if (StringUtils.isBlank(model_name)) continue;
            // Each sub-model is queried with limit 0, offset 0 and no ordering; paging is applied
            // only after all results are merged.
            List<Map<String, Object>> search = rs.getMeta().get(model_name).search(channel_filter, properties, 0, 0, "");
            if (Objects.isNull(search) || search.isEmpty()) continue;
            // 特殊字段，增加渠道类型字段值
            if (properties.stream().anyMatch(u -> "type_key".equals(u) || "*".equals(u))) {
                search.forEach(u -> u.put("type_key", typeKey));
            }
            // 特殊字段，增加类型名称字段值
            if (properties.stream().anyMatch(u -> "type_value".equals(u) || "*".equals(u))) {
                search.forEach(u -> u.put("type_value", channel_type.get("type_value")));
            }
            search.forEach(u -> u.put("model_name", model_name));
            searchResult.addAll(search);
        }
        // Example: offset 10, limit 5 and 12 merged rows give subList(10, 12), two rows. An offset
        // at or beyond the merged size returns an empty list.
        if (startIndex < searchResult.size()) {
            List<Map<String, Object>> resultList = searchResult.subList(startIndex, Math.min(endIndex, searchResult.size()));
            return resultList;
        } else {
            return new ArrayList<>();
        }
    }


    public long count(RecordSet rs, Filter filter) {
        // Counts the rows that search returns, requesting only id; for the abstract model this is
        // capped by search's 1000-row window.
        List<Map<String, Object>> list = search(rs, filter, Arrays.asList("id"), 0, 0, "");
        return list.stream().count();
    }

    /**
     * Abstract-model creation uses only the first values map. It rejects a blank type_key or a
     * name that already exists, then creates the record in the sub-model whose type_key matches.
     * It fails if no type matches.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (!rs.getModel().getName().equals("iiot_messagepush_channel")) {
            return (RecordSet) rs.callSuper(PushAbstractChannel.class, "create", valuesList);
        }
        Map<String, Object> createMap = valuesList.get(0);
        String typeKey = (String) createMap.get("type_key");
        String channelName = (String) createMap.get("name");
        if (StringUtils.isBlank(typeKey)) throw new AppException("type_key不能为空");
        // 渠道名称去重
        List<Map<String, Object>> checkExistsList = rs.search(Filter.equal("name", channelName), Arrays.asList("id"), 1, 0, "");
        if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty())
            throw new AppException(String.format("渠道名称【%s】已存在，请更换名称后重试", channelName));

        List<Map<String, Object>> channel_types = get_channel_types(rs);
        Optional<Map<String, Object>> result = channel_types.stream()
                .filter(map -> map.containsKey("type_key") && map.get("type_key").equals(typeKey))
                .findFirst();
        if (result.isPresent()) {
            Map<String, Object> map = result.get();
            String model_name = (String) map.get("model_name");
            RecordSet create = rs.getMeta().get(model_name).create(createMap);
            return create;
        } else {
            throw new AppException("未找到type_key所匹配的渠道模型");
        }
    }

    /**
     * A sub-model call is delegated and always returns true. Otherwise values must contain id and
     * type_key. The name check excludes the record's own id, so keeping the same name is allowed.
     * When is_enable is "0", stop_use runs before the update, and then the sub-model record with
     * that id receives the full values map.
     */
    public Boolean update(RecordSet rs, Map<String, Object> values) {
        if (!rs.getModel().getName().equals("iiot_messagepush_channel")) {
            rs.callSuper(PushAbstractChannel.class, "update", values);
            return true;
        }
        if (Objects.isNull(values)) throw new AppException("参数values不能为空");
        String id = (String) values.get("id");
        String typeKey = (String) values.get("type_key");
        String channelName = (String) values.get("name");
        String isEnable = (String) values.get("is_enable");
        if (StringUtils.isBlank(typeKey)) throw new AppException("type_key不能为空");
        if (StringUtils.isBlank(id)) throw new AppException("id不能为空");
        if (StringUtils.isNotBlank(channelName)) {
            // 渠道名称去重
            List<Map<String, Object>> checkExistsList = rs.search(Filter.AND(Filter.equal("name", channelName), Filter.notEqual("id", id)), Arrays.asList("id"), 1, 0, "");
            if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty())
                throw new AppException(String.format("渠道名称【%s】已存在，请更换名称后重试", channelName));
        }
        // 处理停用逻辑
        if (StringUtils.isNotBlank(isEnable) && "0".equals(isEnable)) {
            rs.call("stop_use", id, typeKey);
        }

        List<Map<String, Object>> channel_types = get_channel_types(rs);
        Optional<Map<String, Object>> result = channel_types.stream()
                .filter(map -> map.containsKey("type_key") && map.get("type_key").equals(typeKey))
                .findFirst();
        if (result.isPresent()) {
            Map<String, Object> map = result.get();
            String model_name = (String) map.get("model_name");
            rs.getMeta().get(model_name).browse(id).update(values);
        } else {
            throw new AppException("未找到type_key所匹配的渠道模型");
        }
        return true;
    }

    /**
     * Called by update through rs.call with the channel id and type key when is_enable is set to
     * "0"; the body here performs no action.
     */
    public void stop_use(RecordSet rs, String channel_id, String channel_type_key) {

    }


}
