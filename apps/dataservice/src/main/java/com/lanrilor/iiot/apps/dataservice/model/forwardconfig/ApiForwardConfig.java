package com.lanrilor.iiot.apps.dataservice.model.forwardconfig;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.CacheMapUtils;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.common.OkHttpUtil;
import com.lanrilor.iiot.apps.dataservice.common.PropertyUtil;
import com.lanrilor.iiot.apps.dataservice.common.RandomHelper;
import com.lanrilor.iiot.apps.dataservice.common.TempObj;
import com.lanrilor.iiot.apps.dataservice.common.TransferHelper;
import com.lanrilor.iiot.apps.dataservice.common.message.Data;
import com.lanrilor.iiot.apps.dataservice.common.message.Entity;
import com.lanrilor.iiot.apps.dataservice.common.message.Message;
import com.lanrilor.iiot.apps.dataservice.common.message.SendMsg;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 转发配置
 **/
@SDK.Model(name = "iiot_forwardconfig_api",
        parent = {"iiot_forwardconfig", "iiot_factory_scope"},
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "API转发配置")
public class ApiForwardConfig extends Model {
    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("api");
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("API");

    static Property forward_id = Property.ManyToOne("iiot_forward_api")
            .displayName("关联协议配置").isRequired().isDbIndex();

    static Property dispatcher_config = Property.Enum()
            .displayName("发送方式设置").isRequired()
            .values(new HashMap<String, String>() {
                {
                    put("direct", "上报即转发");
                    put("time", "定时");
                    put("valuechange", "值变化");
                }
            }).defaultValue("direct");

    static Property time_mode = Property.Enum()
            .displayName("定时发送方式").isRequired()
            .values(new HashMap<String, String>() {
                {
                    put("start", "工程启动时间");
                    put("absolute_time", "绝对时间");
                }
            }).defaultValue("start");

    static Property absolute_time = Property.DateTime().displayName("定时发送绝对时间");

    static Property time_period = Property.Integer().displayName("定时周期").defaultValue(1000);

    static Property thing_model_id = Property.String().displayName("关联物模型");

    static Property use_all_entity = Property.Boolean().displayName("应用全实体").defaultValue(false);

    static Property thing_entity_ids = Property.List(TempObj.class).length(10000).displayName("需要监听的设备实体ID集合");

    static Property event_mode = Property.Enum()
            .displayName("转发事件类型").isRequired()
            .values(new HashMap<String, String>() {
                {
                    put("working_data", "工况数据");
                    put("alarm", "报警事件");
                }
            }).defaultValue("working_data");
    static Property message_format = Property.Text().displayName("消息格式");

    static Property message_format_type = Property.Enum()
            .displayName("消息格式类型")
            .values(new LinkedHashMap<String, String>() {{
                put("json", "json");
                put("custom", "custom");
            }}).defaultValue("json");

    static Property terminator = Property.String().displayName("终止符").defaultValue("%");

    static Property variable_flag = Property.String().displayName("变量标识符").defaultValue("$");

    static Property kv_separator = Property.String().displayName("键值对分隔符").defaultValue(":");

    static Property data_binding = Property.Map().displayName("数据关联").defaultValue(new HashMap<>());

    static Property expression = Property.String().displayName("表达式");

    static Property consumer_dead_band = Property.String().displayName("死区");


    private static final Logger logger = LoggerFactory.getLogger(ApiForwardConfig.class);

    @SDK.MethodService(description = "新增")
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        Map<String, Object> params = valuesList.get(0);
        Object messageFormat = params.get("message_format");
        if (ObjectUtils.isNotEmpty(messageFormat)) {
            String msgFormat = messageFormat.toString();
            // Create rejects a non-blank format only when it has neither a colon nor a double
            // quote; a format with either one passes.
            if (StringUtils.isNotBlank(msgFormat) && !msgFormat.contains(":") && !msgFormat.contains("\"")) {
                throw new ArgumentNullException("新增失败，消息体Json格式或参数错误");
            }
        }
        // The super create must run and be committed before publishing, so that listeners reacting
        // to the queue message can already read the new rows.
        RecordSet createResult = (RecordSet) rs.callSuper(ApiForwardConfig.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("api|add|%s", idStr);
        // Listeners on this channel receive "api|add|" followed by the comma-joined new ids, for
        // example "api|add|a1,b2".
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return createResult;
    }

    @SDK.MethodService(description = "更新")
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (ObjectUtils.isNotEmpty(values.get("message_format"))) {
            String messageFormat = values.get("message_format").toString();
            // Update is stricter than create: a non-empty format must contain both a double quote
            // and a colon.
            if (!messageFormat.contains("\"") || !messageFormat.contains(":")) {
                throw new IllegalArgumentException("更新失败，消息体格式不正确");
            }
        }
        RecordSet updateResult = (RecordSet) rs.callSuper(ApiForwardConfig.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        // Only the single id of the record set goes into the update message, so listeners refresh
        // one config per update call.
        String message = String.format("api|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return updateResult;
    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        // Enabling works on exactly one record; an empty or multi-record selection is refused
        // before anything is written.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new IllegalArgumentException("参数异常，请选择要启用的转发配置");
        }

        rs.callSuper(ApiForwardConfig.class, "update", new HashMap<String, Object>() {
            {
                // is_enable is stored as the string "1" or "0"; initForwardConfig compares against
                // these strings, not booleans.
                put("is_enable", "1");
            }
        });
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        // Enabling publishes an "add" message, so listeners treat a re-enabled config the same as
        // a newly created one.
        String message = String.format("api|add|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return true;
    }

    @Override
    public boolean delete(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择要删除的数据");
        }
        rs.callSuper(ApiForwardConfig.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        // 通过redis发布配置变更消息，转发缓存随之删除
        String message = String.format("api|delete|%s", StringUtils.join(rs.getIds(), ","));
        rs.getMeta().get("redis_utils").call("publish", "iiot:queue:data:forward_config", message);
        return true;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new IllegalArgumentException("参数异常，请选择要停用的转发配置");
        }

        rs.callSuper(ApiForwardConfig.class, "update", new HashMap<String, Object>() {
            {
                put("is_enable", "0");
            }
        });
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        // Disabling publishes a "delete" message, so listeners drop the config while the database
        // row is kept.
        String message = String.format("api|delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return true;
    }

    @SuppressWarnings({"unused", "unchecked"})
    @SDK.MethodService(description = "转发配置调试")
    public List<String> debugConfig(RecordSet rs, Map<String, Object> values) {
        if (!values.containsKey("debug")) {
            throw new IllegalArgumentException("缺少debug字段传递");
        }
        if (!values.containsKey("use_all_entity")) {
            throw new IllegalArgumentException("缺少use_all_entity字段传递");
        }
        if (!values.containsKey("thing_model_id") || Objects.isNull(values.get("thing_model_id"))) {
            throw new IllegalArgumentException("关联物模型不能为空");
        }
        if (!values.containsKey("forward_id") || Objects.isNull(values.get("forward_id"))) {
            throw new IllegalArgumentException("关联转发协议不能为空");
        }

        //转发事件类型
        String eventMode = (String) values.get("event_mode");

        // Only working-data configs can be debugged; the alarm mode is refused before any record
        // is created.
        if ("alarm".equals(eventMode)) {
            throw new AppException("报警事件暂不支持调试");
        }
        List<String> result = new ArrayList<>();
        String modelId = (String) values.get("thing_model_id");
        String forwardId = (String) values.get("forward_id");
        String message_format = (String) values.get("message_format");
        String terminator = (String) values.get("terminator");
        String variable_flag = (String) values.get("variable_flag");
        String kv_separator = (String) values.get("kv_separator");
        Map<String, Object> data_binding = (Map<String, Object>) values.get("data_binding");
        String expression = (String) values.get("expression");
        //构造transfer
        String debug_id = "debug_" + System.currentTimeMillis();

        RecordSet forwardRs = rs.getMeta().get("iiot_forward_api");
        List<Map<String, Object>> forwardRsList = forwardRs.search(Filter.equal("id", forwardId), Collections.singletonList("*"), 1, 0, "");
        Optional<Map<String, Object>> forwardOptional = forwardRsList.stream().findFirst();
        Map<String, Object> apiForwardInfo;
        if (forwardOptional.isPresent()) {
            apiForwardInfo = forwardOptional.get();
        } else {
            throw new AppException("没有相关转发协议信息");
        }
        //API协议相关配置
        String successCode = apiForwardInfo.get("success_code").toString();
        String successField = apiForwardInfo.get("success_field").toString();
        // time_out must parse as an int; a non-numeric value fails the debug with
        // NumberFormatException before any request is sent.
        int timeOut = Integer.parseInt(apiForwardInfo.get("time_out").toString());
        String requestAgreement = apiForwardInfo.get("request_agreement").toString();
        String ip = apiForwardInfo.get("ip").toString();
        String route = apiForwardInfo.get("route").toString();
        String port = apiForwardInfo.get("port").toString();
        String apiUrl = requestAgreement + "://" + ip + ":" + port + route;

        RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_model");
        //构造消息转换配置
        RecordSet transferRs = transfer_model.create(new HashMap<String, Object>() {
            {
                put("bus_id", debug_id);
                put("type", "forward");
                put("message_format", message_format);
                put("terminator", terminator);
                put("variable_flag", variable_flag);
                put("kv_separator", kv_separator);
                put("data_binding", data_binding);
                put("expression", expression);
            }
        });

        String sendContent = null;
        String readyEntityId = null;
        String readyCustomPropertyId = null;
        String readyCustomPropertyIdType = null;
        //根据mesage format 生成转换类型，再执行对应的transfer

        //判断json_transfer,否则走custom的调试逻辑
        if (!StringUtils.isBlank(message_format)) {
            //验证是否为通配符并校验属性,抽出属性和设备id,进行transfer
            Set<String> variables = (Set<String>) transferRs.call("getVariables");

            //判断是否为通配符
            if (!variables.stream().anyMatch(u -> u.contains("#"))) {
                //没有通配符，有实体类别属性就取出验证，没有属性就直接根据实体取值
                Set<String> pids = TransferHelper.getPidsByVariables(variables);
                // A format with no property references is sent unchanged as the message body.
                if (pids.size() == 0) {
                    sendContent = message_format;
                } else {
                    // The entity id placeholder is not a property, so it is dropped before the
                    // first remaining property id is chosen.
                    pids.remove("._entityId");
                    if (pids.size() > 0) {
                        readyCustomPropertyId = pids.iterator().next();
                    }
                }
            }
        }
        long ts = System.currentTimeMillis();
        // Casting to a primitive boolean means a null use_all_entity throws here, even though its
        // presence as a key was checked above.
        if ((boolean) values.get("use_all_entity")) {
            // Only the first entity of the thing model is used for the debug run.
            RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(Filter.AND(Filter.equal("model_id", modelId)), 1, 0, "");
            if (entities == null || !entities.any()) {
                result.add(getDebugLog(String.format("关联物模型没有任何实体信息，模型id:【%s】，调试结束", modelId)));
                return result;
            }
            readyEntityId = entities.getId();
        } else {
            if (values.get("thing_entity_ids") == null) {
                result.add(getDebugLog(String.format("关联物模型没有任何已选实体信息，模型id:【%s】，调试结束", modelId)));
                return result;
            }
            // With explicit entities selected, only the first one in the list is used; its "id"
            // entry must be a String.
            readyEntityId = (String) ((Map<String, Object>) ((List<Object>) values.get("thing_entity_ids")).get(0)).get("id");
        }

        //没有实体类别属性id，则查询实体属性列表，取第一个属性id
        if (StringUtils.isBlank(readyCustomPropertyId)) {
            List<Map<String, Object>> propertyResult = rs.getMeta().get("iiot_thing_property").search(Filter.equal("entity_id", readyEntityId),
                    Arrays.asList("name", "custom_property_id", "data_type"), 1, 0, "");
            if (propertyResult.size() == 0) {
                result.add(getDebugLog(String.format("物实体属性列表为空，请检查，实体id:【%s】，调试结束", readyEntityId)));
                return result;
            }
            readyCustomPropertyId = (String) propertyResult.get(0).get("custom_property_id");
            // readyCustomPropertyIdType is set only on this path; when the format named a property
            // it stays null.
            readyCustomPropertyIdType = (String) propertyResult.get(0).get("data_type");
        }

        //构造原始消息ori_msg
        Message oriMsg = new Message();
        oriMsg.reporter = "iiot_dataservice";
        oriMsg.ts = ts;
        oriMsg.type = "DataReport";
        oriMsg.data = new Data();
        oriMsg.data.dataType = "ReportData";
        oriMsg.data.models = new ArrayList<>();

        Entity entity = new Entity();
        entity.id = readyEntityId;

        entity.ps = new HashMap<>();
        Map<String, Object> ps = new HashMap<>();
        // This random value is the one fed into originalMsg, so the transfer sees the same value
        // recorded in the entity's ps map.
        final Object randomValue = RandomHelper.getRandomValue(rs, readyEntityId, readyCustomPropertyId);
        ps.put(readyCustomPropertyId, randomValue);
        // ps is keyed by the timestamp as a string, then by property id, mirroring the DataReport
        // message layout.
        entity.ps.put(String.valueOf(ts), ps);

        oriMsg.data.models.add(entity);

        //构造相关原始数据源
        Map<String, HashMap<String, Map<String, Object>>> originalMsg = new HashMap<>();
        // A final copy is needed because the anonymous map initializer below can only capture
        // effectively final variables.
        String finalReadyCustomPropertyId = readyCustomPropertyId;

        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, readyCustomPropertyId);

        // The chosen property must be defined on the thing model; otherwise the debug stops here.
        if (propertyMeta == null) {
            throw new AppException("找不到属性信息");
        }
        originalMsg.put(readyEntityId, new HashMap<String, Map<String, Object>>() {
            {
                put(finalReadyCustomPropertyId, new HashMap<String, Object>() {
                    {
                        put("value", randomValue);
                        put("_propertyName", propertyMeta.getAttr("name"));
                        // ts and qs are left null on purpose so the fill-in loop below treats them
                        // as gaps to complete.
                        put("ts", null);
                        put("qs", null);
                    }
                });
            }
        });

        //校验格式,根据格式调用transfer或者custom逻辑
        if (StringUtils.isBlank(message_format)) {
            //默认消息 body
            String config_message = "{\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"%s\",\"ps\":{\"%s\":{\"%s\":\"%s\"}}}]},\"reporter\":\"iiot_dataservice\",\"ts\":%s,\"type\":\"DataReport\"}";
            long timestamp = System.currentTimeMillis();
            // The arguments fill the template in order: entity id, timestamp as the ps key,
            // property id, random value, and timestamp again as the message ts; for example id e1,
            // ts 1700 and property p gives ps {"1700":{"p":"<value>"}}.
            sendContent = String.format(config_message, readyEntityId, timestamp, readyCustomPropertyId, getVal(readyCustomPropertyIdType), timestamp);
        } else {
            //调用两个transfer实现获取接口数据
            Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) transferRs.call("getReadyDataInfo", originalMsg);
            //查无数据，则调用Transfer失败
            if (ObjectUtils.isEmpty(dataMap)) {
                throw new IllegalArgumentException("获取实体工况实时信息数据失败,本次调试失败");
            }
            for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
                String entity_id = data.getKey();
                for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
                    String property_id = property.getKey();
                    // The real-time data lookup runs once per entity-property pair and only fills
                    // values that are still null.
                    List<Map<String, Object>> valueList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property")
                            .call("searchRealData", Arrays.asList(entity_id), Arrays.asList(property_id));

                    for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        //值为空时进行如下补齐填充
                        if (!Objects.isNull(value)) {
                            continue;
                        }
                        if ("_propertyId".equals(key)) {
                            value = property_id;
                        } else if ("_propertyName".equals(key)) {
                            value = originalMsg.get(readyEntityId).get("_propertyName");
                        } else if ("value".equals(key)) {
                            if (CollectionUtils.isEmpty(valueList)) {
                                // With no live reading, the value becomes an empty string, so the
                                // key is still present in the sent message.
                                value = "";
                            } else {
                                value = valueList.get(0).get("value");
                            }
                        } else {
                            value = originalMsg.get(readyEntityId).get(key);
                        }
                        // A fill-in that is still null leaves the entry unchanged.
                        if (value != null) {
                            entry.setValue(value);
                        }
                    }
                }
            }
            logger.info("api调试准备的实体数据结果【{}】", dataMap);
            List<String> resultSendMsg = (List<String>) transferRs.call("transfer", dataMap);
            // Only the first message produced by the transfer is sent during debugging.
            sendContent = resultSendMsg.get(0);
        }
        Map<String, String> respMap = OkHttpUtil.post(apiUrl, sendContent, timeOut, successField, successCode);
        // A non-empty "error" entry takes precedence; otherwise the "success" entry is returned to
        // the caller.
        String respBody = ObjectUtils.isNotEmpty(respMap.get("error")) ? respMap.get("error") : respMap.get("success");
        result.add(respBody);
        transferRs.delete();
        return result;
    }

    private Object getVal(String type) {
        // Switching on a null type throws NullPointerException, which the default body hits when
        // the data type was never set.
        switch (type) {
            case "String":
                // Strings are six random characters taken from upper- and lower-case letters and
                // digits.
                String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                int length = 6;
                Random random = new Random();
                StringBuilder sb = new StringBuilder(length);
                for (int i = 0; i < length; i++) {
                    int index = random.nextInt(characters.length());
                    char randomChar = characters.charAt(index);
                    sb.append(randomChar);
                }
                return sb.toString();

            case "DateTime":
                return System.currentTimeMillis();

            case "Integer":
                return new Random().nextInt();

            case "Long":
                return new Random().nextLong();

            case "Double":
                return new Random().nextDouble();

            case "Boolean":
                return new Random().nextBoolean();

            // Unknown types are logged and yield null, which the default body renders as the text
            // "null".
            default:
                logger.error("未支持的类型：{}", type);
                return null;
        }
    }

    private String getDebugLog(String msg) {
        // 创建 DateTimeFormatter 对象，并指定日期时间格式
        LocalDateTime now = LocalDateTime.now();
        // Timestamps use second precision in local time, for example "2024-01-01 08:00:00:msg"
        // once the separator is added.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String secondString = now.format(formatter);
        return secondString + ":" + msg;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(ApiForwardConfig.class, "search",
                filter, properties, limit, offset, order);
        // The statistics are looked up in Redis only when the caller asked for at least one of the
        // three virtual columns, which avoids one Redis round trip per row on ordinary searches.
        if (result != null && (properties.contains("msg_total") || properties.contains("msg_success") || properties.contains("msg_cache"))) {
            for (Map<String, Object> resultItem : result) {
                // Each row costs one hgetAll and one hlen call, so the cost grows linearly with
                // the page size.
                Map<String, Long> statResult = getAllStatMsg(rs, resultItem.get("id").toString());
                if (properties.contains("msg_total")) {
                    resultItem.put("msg_total", statResult.get("msg_total"));
                }
                if (properties.contains("msg_success")) {
                    resultItem.put("msg_success", statResult.get("msg_success"));
                }
                if (properties.contains("msg_cache")) {
                    resultItem.put("msg_cache", statResult.get("msg_cache"));
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @SDK.MethodService(description = "获取统计消息")
    public Map<String, Long> getAllStatMsg(RecordSet rs, String configId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String statRedisKey = String.format("iiot-dataservice:msg:stat:%s", configId);
        Map<String, String> values = (Map<String, String>) redis.call("hgetAll", statRedisKey);
        // Each counter defaults to 0 when the stats hash or its field is absent, so a config with
        // no traffic yet reports all zeros.
        Long total = 0L;
        Long success = 0L;
        Long cache = 0L;
        if (values != null) {
            if (values.containsKey("msg_total")) {
                total = Long.valueOf(values.get("msg_total"));
            }
            if (values.containsKey("msg_success")) {
                success = Long.valueOf(values.get("msg_success"));
            }
        }
        // Clamps the success count so it never exceeds the total; for example, a stored total of
        // 10 and success of 12 is reported as 10 and 10.
        if (success > total) {
            success = total;
        }
        // The cache count is the number of fields in this per-config hash; a missing key gives no
        // count and the value stays 0.
        String cacheRedisKey = String.format("iiot:data:dataservice:hashCache:%s", configId);
        Long currCacheCount = (Long) redis.call("hlen", cacheRedisKey);
        if (currCacheCount != null) {
            cache = currCacheCount;
        }
        // Clamps the cache count the same way, so the three figures always satisfy success <=
        // total and cache <= total.
        if (cache > total) {
            cache = total;
        }
        Map<String, Long> result = new HashMap<>();
        result.put("msg_total", total);
        result.put("msg_success", success);
        result.put("msg_cache", cache);
        return result;
    }

    public boolean handlerMatchAlarmMessage(RecordSet rs, Object message) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，rs参数异常");
            return false;
        }
        if (Objects.isNull(message)) {
            return false;
        }

        // Alarm messages are dispatched only when a cache entry exists for this config;
        // initForwardConfig builds that entry.
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        RecordSet cacheRs = configCacheRs.find(Filter.equal("forward_config_id", rs.getId()), 1, 0, "");
        if (Objects.isNull(cacheRs) || !cacheRs.any()) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", rs.getId());
            return false;
        }

        List<String> sendMsgs = (List<String>) rs.call("getAlarmSendMsg", message);
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return false;
        }
        SendMsg sendMsg = new SendMsg();
        String forward_id = cacheRs.getStr("forward_id");
        sendMsg.ForwardId = forward_id;
        sendMsg.ForwardConfigId = rs.getId();
        sendMsg.SendMessage = sendMsgs;
        // The last-report time is recorded per forward protocol id before sending, whether or not
        // the send later succeeds.
        ForwardCache.last_reportdata_time.put(forward_id, System.currentTimeMillis());
        // The send result comes from the API forward client and is returned to the caller.
        return (boolean) rs.getMeta().get("iiot_forward_client_api").call("send", sendMsg);
    }

    public boolean handlerMatchReportMessage(RecordSet rs, Object message) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("转发服务-->api转发配置处理上报数据失败，rs参数异常");
            return false;
        }
        if (Objects.isNull(message)) {
            return false;
        }

        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        RecordSet cacheRs = configCacheRs.find(Filter.equal("forward_config_id", rs.getId()), 1, 0, "");
        if (Objects.isNull(cacheRs) || !cacheRs.any()) {
            logger.warn("转发服务-->api转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", rs.getId());
            return false;
        }

        List<String> sendMsgs = (List<String>) rs.call("getReportSendMsg", message);
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return false;
        }
        SendMsg sendMsg = new SendMsg();
        String forward_id = cacheRs.getStr("forward_id");
        sendMsg.ForwardId = forward_id;
        sendMsg.ForwardConfigId = rs.getId();
        sendMsg.SendMessage = sendMsgs;
        ForwardCache.last_reportdata_time.put(forward_id, System.currentTimeMillis());
        return (boolean) rs.getMeta().get("iiot_forward_client_api").call("send", sendMsg);
    }

    public RecordSet matchingConfigByReportData(RecordSet rs, Map<String, Set<String>> reportDataMap, Boolean isCycleForward) {
        // A null or empty report map yields null rather than an empty record set, and callers must
        // handle that.
        if (Objects.isNull(reportDataMap) || reportDataMap.size() == 0) {
            return null;
        }
        Set<String> entityIds = reportDataMap.keySet();
        //1、Filter选出所有的API转发配置信息
        //2、选出use_all_entity为true的数据 或者 entity_ids中包含entityId的
        //3、对2的结果再进行循环筛选，获取ForwardConfigId,加入到config_ids
        //4、返回browse(config_ids)，
        Set<String> config_ids = new HashSet<>();
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        for (String entityId : entityIds) {
            // The model id is resolved for each reported entity, so each entity looks up only the
            // configs of its own model.
            String modelId = (String) configCacheRs.call("getModelId", entityId);
            Filter filter = Filter.AND(Filter.equal("model_id", modelId), Filter.equal("type", "api"), Filter.equal("event_mode", "working_data"));
            // In cycle mode only timed configs are queried; in report mode timed configs are
            // skipped in the loop below, so each config is handled by exactly one path.
            if (isCycleForward) {
                filter.and(Filter.equal("dispatcher_config", "time"));
            }
            // The lookup is capped at 10000 cache rows for each entity.
            RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
            if (Objects.isNull(configRs) || !configRs.any()) {
                continue;
            }
            for (RecordSet config : configRs) {
                if (!isCycleForward) {
                    if ("time".equals(config.getStr("dispatcher_config"))) {
                        continue;
                    }
                }
                Boolean use_all = config.getBoolean("use_all_entity");
                if (use_all) {
                    String matchForwardConfigId = getMatchConfigId(config, reportDataMap, entityId);
                    if (StringUtils.isNotBlank(matchForwardConfigId)) {
                        // config_ids is a set, so a config matched by several entities or
                        // properties appears only once.
                        config_ids.add(matchForwardConfigId);
                    }
                } else {
                    List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                    if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                        continue;
                    }
                    // A selected-entity config matches when the current entity is one of its
                    // chosen entities.
                    for (String choose_entity_id : choose_entity_ids) {
                        if (!choose_entity_id.equals(entityId)) {
                            continue;
                        }
                        String matchForwardConfigId = getMatchConfigId(config, reportDataMap, entityId);
                        if (StringUtils.isNotBlank(matchForwardConfigId)) {
                            config_ids.add(matchForwardConfigId);
                        }
                    }
                }
            }
        }
        if (config_ids.size() == 0) {
            return null;
        }
        return rs.browse(config_ids);
    }


    private String getMatchConfigId(RecordSet config, Map<String, Set<String>> reportDataMap, String entityId) {
        Boolean useAllProperty = config.getBoolean("use_all_property");
        // Configs marked use_all_property match any reported property; initConfigCache sets this
        // for blank or wildcard formats.
        if (useAllProperty) {
            return config.getStr("forward_config_id");
        } else {
            List<String> propertyList = (List<String>) config.get("property_ids");
            if (Objects.isNull(propertyList) || propertyList.isEmpty()) {
                return null;
            } else {
                // The reported property set for the entity must be present; a missing key would
                // throw NullPointerException here.
                Set<String> propertyIds = reportDataMap.get(entityId);
                boolean hasMatchingProperty = propertyIds.stream().anyMatch(propertyList::contains);
                if (hasMatchingProperty) {
                    return config.getStr("forward_config_id");
                }
            }
        }
        return null;
    }


    public void initForwardConfig(RecordSet rs, Filter filter) {
        // Display values are turned off so raw field values such as ids are returned to the code
        // below.
        rs.getMeta().addArgument("useDisplayForModel", false);
        // At most 100000 configs are loaded in one initialisation run.
        List<Map<String, Object>> forwardConfigList = rs.search(filter, Collections.singletonList("*"), 100000, 0, "");
        logger.info("转发服务--> api转发配置初始化转发配置数量为{}", Objects.isNull(forwardConfigList) ? 0 : forwardConfigList.size());
        for (Map<String, Object> forwardConfigMap : forwardConfigList) {
            try {
                String forwardId = (String) forwardConfigMap.get("forward_id");
                String eventMode = (String) forwardConfigMap.get("event_mode");
                String configIsEnable = (String) forwardConfigMap.get("is_enable");
                // Disabled configs are skipped and their cache entries are not refreshed.
                if (!"1".equals(configIsEnable)) {
                    continue;
                }
                //查询协议信息
                List<Map<String, Object>> forwardMapList = rs.getMeta().get("iiot_forward_api").search(Filter.equal("id", forwardId), Arrays.asList("*"), 1, 0, "");
                if (Objects.isNull(forwardMapList) || forwardMapList.isEmpty()) {
                    logger.warn("转发服务-->api转发配置初始化异常，未找到ID为【{}】的转发协议信息", forwardId);
                    continue;
                }
                Map<String, Object> forwardMap = forwardMapList.get(0);
                // A disabled protocol also excludes its configs; this check assumes is_enable is
                // present on the protocol row.
                if (forwardMap.get("is_enable").equals("0")) {
                    continue;
                }
                RecordSet transfer = null;
                // A transfer record is only kept for working-data configs; alarm configs are
                // cached with no transfer.
                if ("working_data".equals(eventMode)) {
                    transfer = getTransferRs(rs, forwardConfigMap);
                }
                initConfigCache(rs, forwardConfigMap, forwardMap, transfer);
            } catch (Exception ex) {
                logger.error("api转发配置初始化失败，forwardConfigMap信息：" + JSON.toJSONString(forwardConfigMap));
            }
        }
    }

    private RecordSet getTransferRs(RecordSet rs, Map<String, Object> forwardConfig) {
        RecordSet transfer;
        String forwardConfigId = (String) forwardConfig.get("id");
        RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_model");
        // The transfer record is keyed by the config id as bus_id, so each config has at most one
        // transfer that is created or refreshed in place.
        transfer = transfer_model.find(Filter.equal("bus_id", forwardConfigId), 1, 0, null);
        if (Objects.isNull(transfer) || !transfer.any()) {
            transfer = transfer_model.create(new HashMap<String, Object>() {
                {
                    put("bus_id", forwardConfigId);
                    put("type", "forward");
                    put("message_format", forwardConfig.get("message_format"));
                    put("terminator", forwardConfig.get("terminator"));
                    put("variable_flag", forwardConfig.get("variable_flag"));
                    put("kv_separator", forwardConfig.get("kv_separator"));
                    put("data_binding", forwardConfig.get("data_binding"));
                    put("expression", forwardConfig.get("expression"));
                }
            });
        } else {
            transfer.update(new HashMap<String, Object>() {
                {
                    put("message_format", forwardConfig.get("message_format"));
                    put("terminator", forwardConfig.get("terminator"));
                    put("variable_flag", forwardConfig.get("variable_flag"));
                    put("kv_separator", forwardConfig.get("kv_separator"));
                    put("data_binding", forwardConfig.get("data_binding"));
                    put("expression", forwardConfig.get("expression"));
                }
            });
        }
        return transfer;
    }

    private void initConfigCache(RecordSet rs, Map<String, Object> forwardConfigMap, Map<String, Object> forwardMap, RecordSet transfer) {
        //构造缓存rs
        Set<String> property_ids = new HashSet<>();
        String messageFormat = (String) forwardConfigMap.get("message_format");
        String forwardConfigId = (String) forwardConfigMap.get("id");
        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("type", "api");
        cacheMap.put("model_id", forwardConfigMap.get("thing_model_id"));
        // A blank format is stored as an empty string, and use_all_property is switched on below.
        cacheMap.put("message_format", StringUtils.isNotBlank(messageFormat) ? messageFormat : "");
        cacheMap.put("use_all_entity", forwardConfigMap.get("use_all_entity"));
        cacheMap.put("use_all_property", false);
        cacheMap.put("name", forwardConfigMap.get("name"));
        // A missing dead band defaults to 0.
        cacheMap.put("consumer_dead_band", Objects.isNull(forwardConfigMap.get("consumer_dead_band")) ? 0 : forwardConfigMap.get("consumer_dead_band"));
        List<String> thing_entity_ids;
        // thing_entity_ids may arrive as a JSON string or as a list of TempObj; both forms are
        // reduced to a plain list of ids, and a blank value becomes an empty list.
        if (forwardConfigMap.get("thing_entity_ids") == null || StringUtils.isBlank(forwardConfigMap.get("thing_entity_ids").toString())) {
            thing_entity_ids = new ArrayList<>();
        } else if (forwardConfigMap.get("thing_entity_ids") instanceof String) {
            thing_entity_ids = JSON.parseArray((String) forwardConfigMap.get("thing_entity_ids"), TempObj.class)
                    .stream()
                    .map(TempObj::getId)
                    .collect(Collectors.toList());
        } else {
            thing_entity_ids = JSON.parseArray(JSON.toJSONString(forwardConfigMap.get("thing_entity_ids")), TempObj.class)
                    .stream()
                    .map(TempObj::getId)
                    .collect(Collectors.toList());
        }
        cacheMap.put("entity_ids", thing_entity_ids);
        cacheMap.put("forward_config_id", forwardConfigId);
        cacheMap.put("dispatcher_config", forwardConfigMap.get("dispatcher_config"));
        cacheMap.put("custom_topic", forwardConfigMap.get("custom_topic"));
        cacheMap.put("forward_id", forwardConfigMap.get("forward_id"));
        cacheMap.put("forward_name", forwardConfigMap.get("name"));
        cacheMap.put("is_retain", forwardConfigMap.get("is_retain"));
        cacheMap.put("event_mode", forwardConfigMap.get("event_mode"));
        cacheMap.put("time_period", forwardConfigMap.get("time_period"));
        cacheMap.put("time_mode", forwardConfigMap.get("time_mode"));
        cacheMap.put("absolute_time", forwardConfigMap.get("absolute_time"));
        cacheMap.put("is_retry", forwardMap.get("is_retry"));
        cacheMap.put("retry_times", forwardMap.get("retry_times"));
        cacheMap.put("delay", forwardMap.get("delay"));
        cacheMap.put("success_field", forwardMap.get("success_field"));
        cacheMap.put("time_out", forwardMap.get("time_out"));
        cacheMap.put("success_code", forwardMap.get("success_code"));
        // Missing cache settings default to false and 0, so downstream readers always find a
        // value.
        cacheMap.put("is_cache", forwardMap.get("is_cache") != null ? forwardMap.get("is_cache") : false);
        cacheMap.put("cache_time", forwardMap.get("cache_time") != null ? forwardMap.get("cache_time") : 0);
        String requestAgreement = forwardMap.get("request_agreement").toString();
        String ip = forwardMap.get("ip").toString();
        String port = forwardMap.get("port").toString();
        String route = forwardMap.get("route").toString();
        String mode = forwardMap.get("mode").toString();
        cacheMap.put("url", requestAgreement + "://" + ip + ":" + port + route);
        cacheMap.put("mode", mode);

        if (StringUtils.isBlank(messageFormat)) {
            //默认格式
            cacheMap.put("use_all_property", true);
        } else {
            if (!Objects.isNull(transfer) && transfer.any()) {
                //验证是否为通配符并校验属性,抽出属性和设备id
                Set<String> variables = (Set<String>) transfer.call("getVariables");
                // A wildcard format forwards every property, so no property_ids list is stored.
                if (variables.stream().anyMatch(u -> u.contains("#"))) {
                    cacheMap.put("use_all_property", true);
                    cacheMap.put("use_wildcard", true);
                } else {
                    //解析属性
                    Set<String> pids = TransferHelper.getPidsByVariables(variables);
                    pids.remove("._entityId");
                    if (pids.size() > 0) {
                        property_ids.addAll(pids);
                        // Only named properties are stored; if none remain, property_ids is left
                        // out and getMatchConfigId returns null for this config.
                        cacheMap.put("property_ids", new ArrayList<>(property_ids));
                    }
                }
            }
        }

        RecordSet cache_manager = rs.getMeta().get("iiot_forwardconfig_cache");
        RecordSet cache_info_rs = cache_manager.find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
        // Null entries are cleared from the map before it is written to the cache.
        CacheMapUtils.putNotNull(cacheMap);
        // Existing cache rows are updated rather than duplicated, keyed by forward_config_id.
        if (cache_info_rs == null || !cache_info_rs.any()) {
            cache_manager.create(cacheMap);
        } else {
            cache_info_rs.update(cacheMap);
        }
    }

    public RecordSet matchingConfigByAlarmData(RecordSet rs, Map<String, Object> alarmMap, Boolean isCycleForward) {
        if (Objects.isNull(alarmMap)) {
            return null;
        }
        Set<String> config_ids = new HashSet<>();
        String entityId = (String) alarmMap.get("entity_id");
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        String modelId = (String) configCacheRs.call("getModelId", entityId);
        // Unlike the report path, this query is not filtered by model, so configs with no model
        // match every alarm.
        Filter filter = Filter.AND(Filter.equal("type", "api"), Filter.equal("event_mode", "alarm"));
        if (isCycleForward){
            filter.and(Filter.equal("dispatcher_config","time"));
        }
        RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
        if (Objects.isNull(configRs) || !configRs.any()) {
            return null;
        }
        for (RecordSet config : configRs) {
            if (!isCycleForward) {
                if ("time".equals(config.getStr("dispatcher_config"))) {
                    continue;
                }
            }

            String configModelId = config.getStr("model_id");

            String forwardConfigId = config.getStr("forward_config_id");
            if (StringUtils.isBlank(configModelId)) {
                config_ids.add(forwardConfigId);
            } else if (modelId.equals(configModelId)) {
                Boolean use_all = config.getBoolean("use_all_entity");
                if (use_all) {
                    config_ids.add(forwardConfigId);
                } else {
                    List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                    if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                        continue;
                    }
                    if (choose_entity_ids.contains(entityId)) {
                        config_ids.add(forwardConfigId);
                    }
                }
            }
        }
        if (config_ids.size() == 0) {
            return null;
        }
        return rs.browse(config_ids);
    }

    @SDK.MethodService(description = "转发配置复制")
    public RecordSet forwardConfigCopy(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数异常，请检查");
        }
        List<Map<String, Object>> searchMapList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("*"), 1, 0, "");
        if (Objects.isNull(searchMapList) || searchMapList.isEmpty()) {
            throw new AppException(String.format("未找到id为【%s】的api转发配置信息", rs.getId()));
        }
        Map<String, Object> map = searchMapList.get(0);
        RecordSet forwardConfig = rs.getMeta().get("iiot_forwardconfig");
        String newName = (String) forwardConfig.call("copyedByName", "iiot_forwardconfig_api", map.get("name"));
        map.put("name", newName);
        // Removing the id makes create insert a new record; the name comes from copyedByName so
        // the copy differs from the source.
        map.remove("id");
        return rs.create(map);
    }

}
