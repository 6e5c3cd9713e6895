/*
 * Base model for message send policies, where each concrete policy type is a sub-model listing
 * this model among its parents and giving type_key and type_value as property defaults.
 * get_policy_types finds those sub-models from the metadata container. search queries each
 * sub-model in turn, merges the rows, adds type, model and channel or template names to them, and
 * then pages the merged list in memory. count reuses search, while create and update pick the
 * sub-model whose type_key matches the input and forward the call to it. When search, create or
 * update run on a record set of another model, they pass the call to the parent implementation,
 * and two computed properties turn stored ids into comma-joined names.
 */
package com.lanrilor.iiot.apps.messagepolicy.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The model is abstract, and type_key, type_value and trigger_condition are not stored; search
 * fills type_key and type_value on each row from the defaults found by get_policy_types.
 */
@SDK.Model(name = "iiot_message_sendpolicy", displayName = "消息发送策略模型", isAutoLog = Bool.True, isAbstract = Bool.True)
public class MessageSendPolicy extends Model {

    // 策略类型key
    static Property type_key = Property.String().isStore(Bool.False).displayName("策略类型key").isRequired();

    // 策略类型名称
    static Property type_value = Property.String().isStore(Bool.False).displayName("策略类型名称");

    // 触发条件
    static Property trigger_condition = Property.String().isStore(Bool.False).displayName("触发条件");

    // 策略名称
    static Property name = Property.String().displayName("策略名称").length(128).validationType("^[\u4e00-\u9fa5a-zA-Z0-9_]+$").isRequired();

    // 描述
    static Property desc = Property.String().displayName("描述").length(500);

    // 是否启用
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {{
        // Status codes are the strings "1" (enabled) and "0" (disabled), and new records default
        // to "1".
        put("1", "启用");
        put("0", "停用");
    }}).defaultValue("1");

    // 消息接收组
    static Property receive_group_ids = Property.List(String.class).displayName("消息接收组").isRequired();

    // 消息接收组名
    static Property receive_group_names = Property.String().isStore(Bool.False).displayName("消息接收组名称").computeMethod("get_receive_group_names");

    //发送渠道配置
    static Property channel_configs = Property.List(ChannelConfig.class).length(5000).displayName("渠道配置").isRequired();

    // 渠道名称
    static Property channel_type_values = Property.String().isStore(Bool.False).displayName("渠道类型").computeMethod("get_channel_type_values");

    /**
     * 获取消息接收组名称
     *
     * @param rs
     * @param propertyName
     * @return
     */
    public Object get_receive_group_names(RecordSet rs, String propertyName) {
        // The result stays the empty string when the record set is null, holds more than one
        // record, or no groups match, so the computed value is only filled when one policy is
        // read.
        String group_names = "";
        if (!Objects.isNull(rs) && rs.size() == 1) {
            //群组id list
            List<String> groupIds = (List<String>) rs.get("receive_group_ids");
            /**
             * 根据groupIds,去查询消息组名称
             */
            List<Map<String, Object>> groupList = rs.getMeta().get("iiot_messagepush_receive_group").search(Filter.in("id", groupIds), Arrays.asList("name"), 1000, 0, "");
            // Names come back in the group search's result order, not the order of
            // receive_group_ids, and at most 1000 groups are requested.
            if (!Objects.isNull(groupList) && !groupList.isEmpty()) {
                List<String> groupNames = groupList.stream().map(map -> {
                    return (String) map.get("name");
                }).collect(Collectors.toList());
                // For example, two matching groups named A and B give "A,B".
                group_names = String.join(",", groupNames);
                return group_names;
            } else {
                return group_names;
            }
        } else {
            return group_names;
        }
    }


    /**
     * 获取所有渠道类型
     *
     * @param rs
     * @param propertyName
     * @return
     */
    public Object get_channel_type_values(RecordSet rs, String propertyName) {
        // channel_configs is read as a JSON string and parsed with fastjson into ChannelConfig
        // objects before the channel ids are collected.
        String type_names = "";
        //一次只能查一条发送策略
        if (!Objects.isNull(rs) && rs.size() == 1) {
            //定义发送渠道配置
            List<ChannelConfig> channelConfigs = null;
            //解析渠道配置
            channelConfigs = JSON.parseArray(rs.getStr("channel_configs"), ChannelConfig.class);
            // A null or empty parsed list leaves the result as the empty string, with no channel
            // query.
            if (!Objects.isNull(channelConfigs) && !channelConfigs.isEmpty()) {
                // channleIds
                List<String> channel_ids = channelConfigs.stream().map(map -> {
                    return (String) map.getChannel_id();
                }).collect(Collectors.toList());

                //查询渠道类型名称
                List<Map<String, Object>> channelList = rs.getMeta().get("iiot_messagepush_channel").search(Filter.in("id", channel_ids), Arrays.asList("name"), 1000, 0, "");
                // Channel ids that find no channel record just add no name, and an empty result
                // gives the empty string.
                if (!Objects.isNull(channelList) && !channelList.isEmpty()) {
                    List<String> nameList = channelList.stream().map(map -> {
                        return (String) map.get("name");
                    }).collect(Collectors.toList());

                    // For example, two channels named X and Y give "X,Y".
                    type_names = String.join(",", nameList);
                    return type_names;
                } else {
                    return type_names;
                }
            } else {
                return type_names;
            }
        } else {
            return type_names;
        }
    }


    /**
     * 获取所有子模型的类型信息
     *
     * @param rs
     * @return
     */
    @SDK.MethodService(description = "获取所有子模型的类型信息")
    public List<Map<String, String>> get_policy_types(RecordSet rs) {
        //获取当前模型名称
        String currentModelName = rs.getModel().getName();
        //模型名称list
        List<String> model_names = new ArrayList<>();
        // Every final model in the current metadata container is checked, and a model is kept when
        // its parents list contains the calling model's name, which under the guards in search,
        // create and update is iiot_message_sendpolicy.
        for (Map.Entry<String, ModelMeta> entry : rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet()) {
            //获取模型元数据
            ModelMeta modelMeta = entry.getValue();
            //获取当前元数据中存储的父模型list
            List<String> parents = modelMeta.getParents();
            //判断当前模型是否包含父模型currentModelName子模型
            if (parents.contains(currentModelName)) {
                // The map key is used as the sub-model name for later lookups through
                // rs.getMeta().get.
                model_names.add(entry.getKey());
            }
        }
        //返回类型
        List<Map<String, String>> resultMap = new ArrayList<>();
        //遍历所有子模型,获取所有类型key和类型名称
        // 根据子模型，去找到子模型中的key和value属性，key是type_key，value是type_value
        for (String model_name : model_names) {
            // 获取该模型的所有属性
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();

            // 寻找key为 "type_key" 的属性
            Optional<PropertyMeta> typeKeyOptional = properties.stream()
                    .filter(property -> property.getName().equals("type_key"))
                    .findFirst();

            // 寻找key为 "type_value" 的属性
            Optional<PropertyMeta> typeValueOptional = properties.stream()
                    .filter(property -> property.getName().equals("type_value"))
                    .findFirst();
            // 确保两个属性都存在
            if (typeKeyOptional.isPresent() && typeValueOptional.isPresent()) {
                // 获取默认值
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                // Sub-models that lack either type_key or type_value are left out of the result,
                // and both defaults are cast to String.
                String typeValue = (String) typeValueOptional.get().getDefaultValue();
                // Each entry carries model_name, type_key and type_value, which search, create and
                // update read back by these exact keys.
                resultMap.add(new HashMap<String, String>() {{
                    put("model_name", model_name);
                    put("type_key", typeKey);
                    put("type_value", typeValue);
                }});
            }

        }
        // The list order follows the model map's iteration order, and search uses that same order
        // when it merges sub-model rows.
        return resultMap;
    }

    /**
     * 搜索发送策略
     *
     * @param rs
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // 如果不是当前模型中的查询，则交给父类查询
        if (!rs.getModel().getName().equals("iiot_message_sendpolicy")) {
            // Calls made through a sub-model skip the fan-out below and go to the parent search,
            // passing on the caller's limit, offset and order.
            return (List<Map<String, Object>>) rs.callSuper(MessageSendPolicy.class, "search", filter, properties, limit, offset, order);
        }

        // 1.分页下标
        int startIndex = offset;
        // endIndex is exclusive; for example, offset 20 with limit 10 returns merged rows 20 to
        // 29.
        int endIndex = offset + limit;
        // With offset and limit both 0, the window becomes rows 0 to 999, which is how count calls
        // this method.
        endIndex = endIndex == 0 ? 1000 : endIndex;
        //2.获取所有发送策略类型
        List<Map<String, String>> policy_types = get_policy_types(rs);
        //要查询的类型key list
        List<String> in_types = new ArrayList<>();

        // 发送策略子模型的过滤条件
        Filter policy_filter = new Filter();
        // 解析筛选条件
        if (filter != null) {
            // Only FilterOp elements of the incoming filter are read, and each is rebuilt as a
            // condition joined with and.
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();

                //字段为:type_key,操作为: in 时,取值
                if (field.equals("type_key") && "in".equals(op)) {
                    // type_key is not a stored column, so its conditions choose which sub-models
                    // to query rather than filtering rows; an "in" value must be a List of
                    // strings.
                    in_types.addAll((List<String>) value);
                    continue;
                }
                //字段为:type_key,操作为: = 时,取值
                if (field.equals("type_key") && "=".equals(op)) {
                    // An "=" on type_key adds a single key, so for example type_key = "a" limits
                    // the query to the sub-model whose default type_key is "a".
                    in_types.add((String) value);
                    continue;
                }
                // Every other condition goes into policy_filter, which is applied unchanged to
                // every sub-model queried.
                policy_filter.and(Filter.where(field, op, value));
            }
        }
        List<Map<String, Object>> searchResult = new ArrayList<>();

        // One query runs per discovered policy type, and rows are appended in the order of
        // policy_types.
        for (Map<String, String> channel_type : policy_types) {
            // The shared meta arguments get useDisplayForModel set to true before each sub-model
            // is searched.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", true);
            rs.getMeta().setArguments(arguments);
            //获取type_key
            String typeKey = channel_type.get("type_key");
            //获取模型名称
            String model_name = channel_type.get("model_name");
            //指定了类型且不匹配,或模型名称为空,则跳过
            if (in_types.size() > 0 && !in_types.stream().anyMatch(u -> u.equals(typeKey)) || StringUtils.isBlank(model_name)) {
                // Because && binds tighter than ||, a blank model name always skips, while a type
                // mismatch skips only when some type_key was requested; for example, in_types
                // ["a"] with typeKey "b" skips.
                continue;
            }
            //模型查找
            List<Map<String, Object>> search = rs.getMeta().get(model_name).search(policy_filter, properties, 0, 0, "");
            // Each sub-model is searched with limit 0 and offset 0, and the caller's paging is
            // applied only after all rows are merged.
            if (!Objects.isNull(search) && !search.isEmpty()) {
                //请求参数中包含type_key 则添加至search中
                if (properties.stream().anyMatch(u -> "type_key".equals(u) || "*".equals(u))) {
                    //补充类型
                    search.forEach(u -> u.put("type_key", typeKey));
                }
                //请求参数中包含type_value 则添加至search中
                if (properties.stream().anyMatch(u -> "type_value".equals(u) || "*".equals(u))) {
                    //补充类型
                    search.forEach(u -> u.put("type_value", channel_type.get("type_value")));
                }
                //查询条件包含渠道配置,则查询对应的渠道、模板
                if(properties.stream().anyMatch(u->"channel_configs".equals(u)|| "*".equals(u))){
                    //渠道模型查询record
                    RecordSet channelRs = rs.getMeta().get("iiot_messagepush_channel");
                    //模板模型查询record
                    RecordSet templateRs = rs.getMeta().get("iiot_messagepush_template");
                    //遍历搜索到的消息发送策略列表,解析每个消息发送策略的渠道配置
                    for (Map<String, Object> searchMap:search) {
                        //解析渠道配置
                        List<Map> configMapList = JSON.parseArray((String) searchMap.get("channel_configs"), Map.class);
                        //遍历并转换json
                        for (Map configMap:configMapList) {
                            //渠道id
                            String channelId = (String) configMap.get("channel_id");
                            //模板id
                            String templateId = (String) configMap.get("template_id");
                            // convertMap records whether a channel or template name was found, so
                            // channel_configs is rewritten only when something was added.
                            Boolean convertMap = false;
                            //渠道id不为空,处理
                            if(StringUtils.isNotBlank(channelId)){
                                //查询渠道名字
                                List<Map<String, Object>> mapList = channelRs.search(Filter.equal("id", channelId), Arrays.asList("name"), 1, 0, "");
                                if(!Objects.isNull(mapList) && !mapList.isEmpty()){
                                    // The name is written into the parsed config map in place, so
                                    // the JSON written back later carries it.
                                    configMap.put("channel_name",mapList.get(0).get("name"));
                                    convertMap = true;
                                }
                            }
                            //模板id不为空
                            if(StringUtils.isNotBlank(templateId)){
                               //查询模板
                                List<Map<String, Object>> mapList = templateRs.search(Filter.equal("id", templateId), Arrays.asList("name"), 1,0 , "");
                                if(!Objects.isNull(mapList) && !mapList.isEmpty()){
                                    // The template name is added the same way, beside channel_name
                                    // in the same config entry.
                                    configMap.put("template_name",mapList.get(0).get("name"));
                                    convertMap = true;
                                }
                            }
                            //查到渠道或模板名称时回写渠道配置
                            if (convertMap){
                                //转回JSON字符串
                                searchMap.put("channel_configs",JSON.toJSONString(configMapList));
                            }

                        }
                    }
                }
                // 添加model_name
                search.forEach(u -> u.put("model_name", model_name));
                // Each row carries model_name, which gives the sub-model it came from, before it
                // joins the merged list.
                searchResult.addAll(search);
            }
        }
        // An offset at or past the merged size gives an empty list instead of a subList error.
        if (startIndex < searchResult.size()) {
            // subList returns a view backed by searchResult, not a copy.
            List<Map<String, Object>> resultList = searchResult.subList(startIndex, Math.min(endIndex, searchResult.size()));
            return resultList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 计数发送策略
     *
     * @param rs
     * @param filter
     * @return
     */
    public long count(RecordSet rs, Filter filter) {
        // Only ids are fetched, and the rows go through the same type_key routing and in-memory
        // paging as search; with offset and limit 0, at most 1000 rows are counted.
        List<Map<String, Object>> list = search(rs, filter, Arrays.asList("id"), 0, 0, "");
        return list.stream().count();
    }


    /**
     * 创建发送策略
     *
     * @param rs
     * @param valuesList
     * @return
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Calls made on a sub-model's record set go to the parent create, which avoids routing by
        // type again.
        if (!rs.getModel().getName().equals("iiot_message_sendpolicy")) {
            return (RecordSet) rs.callSuper(MessageSendPolicy.class, "create", valuesList);
        }
        // Only the first values map is used and any others are ignored, while an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        Map<String, Object> createMap = valuesList.get(0);
        String typeKey = (String) createMap.get("type_key");
        // A blank type_key is rejected because it is the only way to choose a sub-model.
        if (StringUtils.isBlank(typeKey)) {
            throw new AppException("type_key不能为空");
        }
        //针对不同的type_key进行区分不同的Model，重新创建
        List<Map<String, String>> policy_types = get_policy_types(rs);
        // 如果要创建的策略类型类型在系统已经存在，那么创建属于该类型的策略模型
        Optional<Map<String, String>> result = policy_types.stream().filter(map -> map.containsKey("type_key") && map.get("type_key").equals(typeKey)).findFirst();
        // The first policy type whose type_key equals the input wins.
        if (result.isPresent()) {
            Map<String, String> map = result.get();
            String model_name = map.get("model_name");
            // The record is created in the matched sub-model, and that sub-model's record set is
            // returned.
            return rs.getMeta().get(model_name).create(createMap);
        } else {
            // A type_key that no discovered sub-model declares as a default ends in this error.
            throw new AppException("未找到type_key所匹配的发送策略模型");
        }
    }

    /**
     * 修改发送策略
     *
     * @param rs
     * @param values
     * @return
     */
    public Boolean update(RecordSet rs, Map<String, Object> values) {
        if (!rs.getModel().getName().equals("iiot_message_sendpolicy")) {
            // On a sub-model's record set, the parent update runs and true is returned whatever
            // the parent call returns.
            rs.callSuper(MessageSendPolicy.class, "update", values);
            return true;
        }
        // values is checked first, because the id and type_key lookups below would fail on null.
        if (Objects.isNull(values)) {
            throw new AppException("参数values不能为空");
        }
        String id = (String) values.get("id");
        String typeKey = (String) values.get("type_key");
        // type_key is checked before id, so input missing both reports the type_key error.
        if (StringUtils.isBlank(typeKey)) {
            throw new AppException("type_key不能为空");
        }
        if (StringUtils.isBlank(id)) {
            throw new AppException("id不能为空");
        }
        //针对不同的type_key进行区分不同的Model，重新更新
        List<Map<String, String>> policy_types = get_policy_types(rs);
        // 如果要更新的策略类型在系统已经存在，那么更新属于该类型的策略模型
        Optional<Map<String, String>> result = policy_types.stream().filter(map -> map.containsKey("type_key") && map.get("type_key").equals(typeKey)).findFirst();
        // The same first-match rule as create picks the sub-model from type_key.
        if (result.isPresent()) {
            Map<String, String> map = result.get();
            String model_name = map.get("model_name");
            // The record is looked up by id only within the sub-model matched by type_key, and the
            // whole values map, including type_key and id, is passed to its update.
            rs.getMeta().get(model_name).browse(id).update(values);
            return true;
        } else {
            // The same error as create is raised when no sub-model declares the given type_key.
            throw new AppException("未找到type_key所匹配的发送策略模型");
        }
    }


}
