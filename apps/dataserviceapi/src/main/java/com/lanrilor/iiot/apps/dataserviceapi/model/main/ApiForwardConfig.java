package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lanrilor.iiot.apps.dataserviceapi.common.CacheMapUtils;
import com.lanrilor.iiot.apps.dataserviceapi.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.iiot.apps.dataserviceapi.common.IpHelper;
import com.lanrilor.iiot.apps.dataserviceapi.common.JSONHelper;
import com.lanrilor.iiot.apps.dataserviceapi.common.Sm4Util;
import com.lanrilor.iiot.apps.dataserviceapi.common.TransferHelper;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.SendMsg;
import com.lanrilor.iiot.apps.dataserviceapi.common.program.Algorithm;
import com.lanrilor.iiot.apps.dataserviceapi.common.program.AlgorithmInfo;
import com.lanrilor.iiot.apps.dataserviceapi.common.program.EntityInfo;
import com.lanrilor.iiot.apps.dataserviceapi.common.program.EntityProperty;
import com.lanrilor.iiot.apps.dataserviceapi.common.program.ModelInfo;
import com.lanrilor.iiot.apps.dataserviceapi.common.program.ModelProperty;
import com.lanrilor.iiot.apps.dataserviceapi.common.program.ProgramConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This model holds API forward configs. Each enabled config is mirrored into one row of
 * iiot_forwardconfig_api_cache, and the matching and sending code works only from that row.
 */
@Model(name = "iiot_dataservice_forwardconfig_api",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "API转发配置")
public class ApiForwardConfig extends BaseModel<ApiForwardConfig> {

    @Property(displayName = "转发配置名称", dataType = DataType.STRING, length = 128)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.Unique
    @Validate.NotBlank
    private String name;

    @Property(displayName = "标签", dataType = DataType.STRING, length = 200)
    private String label;

    @Property(displayName = "描述", dataType = DataType.STRING, length = 500)
    private String desc;

    /**
     * Stored as the strings "1" (enabled) and "0" (stopped), and compared as strings throughout
     * this class.
     */
    @Property(displayName = "启用状态", defaultValue = "1")
    @Selection(
            values = {
                    @Option(label = "启用", value = "1"),
                    @Option(label = "停用", value = "0")
            }
    )
    private String is_enable;

    /**
     * Not stored. search fills this and the next two counters from Redis.
     */
    @Property(displayName = "订阅消息总数", dataType = DataType.LONG, store = false)
    private Long msg_total;

    @Property(displayName = "转发消息总数", dataType = DataType.LONG, store = false)
    private Long msg_success;

    @Property(displayName = "缓存消息总数", dataType = DataType.LONG, store = false)
    private Long msg_cache;

    @Property(displayName = "协议类型key", dataType = DataType.STRING, store = false, defaultValue = "api")
    private String type_key;

    @Property(displayName = "协议类型名称", dataType = DataType.STRING, store = false, defaultValue = "API")
    private String type_value;

    @Property(displayName = "服务编码ID", dataType = DataType.STRING, length = 64)
    private String api_id;

    @Property(displayName = "服务编码", dataType = DataType.STRING)
    private String api_code;

    @Property(displayName = "请求字段", dataType = DataType.TEXT)
    private String request_fields;

    /**
     * "direct" and "valuechange" are pushed through websocket subscriptions, while "time" configs
     * are matched only on cycle forwarding.
     */
    @Property(displayName = "发送方式设置", defaultValue = "direct")
    @Selection(
            values = {
                    @Option(label = "上报即转发", value = "direct"),
                    @Option(label = "定时", value = "time"),
                    @Option(label = "值变化", value = "valuechange")
            }
    )
    private String dispatcher_config;

    @Property(displayName = "定时发送方式", defaultValue = "start")
    @Selection(
            values = {
                    @Option(label = "工程启动时间", value = "start"),
                    @Option(label = "绝对时间", value = "absolute_time")
            }
    )
    private String time_mode;

    @Property(displayName = "定时发送绝对时间", dataType = DataType.DATE_TIME)
    private DateTime absolute_time;

    @Property(displayName = "定时周期", dataType = DataType.INTEGER, defaultValue = "1000")
    private Integer time_period;

    @Property(displayName = "关联物模型", length = 64)
    @Validate.NotBlank
    private String thing_model_id;

    @Validate.NotBlank
    @Property(displayName = "应用全实体", defaultValue = "false")
    private Boolean use_all_entity;

    @Property(displayName = "需要监听的设备实体ID集合", dataType = DataType.LIST, length = 1000000)
    private List<String> thing_entity_ids;

    @Property(displayName = "转发事件类型", defaultValue = "working_data", length = 20)
    @Selection(
            values = {
                    @Option(label = "工况数据", value = "working_data"),
                    @Option(label = "报警事件", value = "alarm")
            }
    )
    private String event_mode;

    @Property(displayName = "消息格式", dataType = DataType.TEXT)
    private String message_format;

    @Property(displayName = "消息格式类型", defaultValue = "json", length = 20)
    @Selection(
            values = {
                    @Option(label = "json", value = "json"),
                    @Option(label = "custom", value = "custom")
            }
    )
    private String message_format_type;

    @Property(displayName = "终止符", defaultValue = "%", length = 10)
    private String terminator;

    @Property(displayName = "变量标识符", defaultValue = "$", dataType = DataType.STRING, length = 10)
    private String variable_flag;

    @Property(displayName = "键值对分隔符", defaultValue = ":", dataType = DataType.STRING, length = 10)
    private String kv_separator;

    @Property(displayName = "数据关联", dataType = DataType.MAP, length = 128)
    private String data_binding;

    @Property(displayName = "表达式", dataType = DataType.MAP, length = 128)
    private String expression;

    @Property(displayName = "死区", dataType = DataType.STRING)
    private String consumer_dead_band;

    /**
     * A non-blank "type" in this map turns encryption on in the cache row.
     */
    @Property(displayName = "加密算法配置", dataType = DataType.MAP)
    private String encryption_algorithm_config;

    private static final Logger logger = LoggerFactory.getLogger(ApiForwardConfig.class);

    /**
     * 新增
     *
     * @param rs
     * @return
     */
    @MethodService(description = "新增")
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        //字段名称 fieldName 校验
        for (Map<String, Object> valueItem : valuesList) {
            //重新计算消息格式
            String messageFormat = (String) rs.call("getMessageFormatByFields", valueItem.get("request_fields"));
            valueItem.put("message_format", messageFormat);
            //处理fieldName字段
            Object requestFields = valueItem.get("request_fields");
            if (requestFields instanceof List) {
                for (Map<String, Object> requestFieldItem : (List<Map<String, Object>>) requestFields) {
                    // Ids starting with "row_" are replaced with generated ids before saving.
                    // Other ids are kept.
                    if (requestFieldItem.get("id") != null && requestFieldItem.get("id").toString().startsWith("row_")) {
                        requestFieldItem.put("id", IdGenerator.nextId());
                    }
                }
                Set<String> fieldNames = new HashSet<>();
                for (Map<String, Object> requestFieldItem : (List<Map<String, Object>>) requestFields) {
                    if (requestFieldItem.get("fieldName") == null || StringUtils.isBlank(requestFieldItem.get("fieldName").toString())) {
                        //字段名称不能为空，请检查
                        throw new AppException("[消息格式]字段名称不能为空，请检查");
                    } else {
                        // Field names must be non-blank and unique within one config. The first
                        // duplicate aborts the whole create.
                        if (fieldNames.contains(requestFieldItem.get("fieldName"))) {
                            //字段名称不能重复，请检查
                            throw new AppException("[消息格式]字段名称不能重复，重复字段：" + requestFieldItem.get("fieldName"));
                        }
                        fieldNames.add(requestFieldItem.get("fieldName").toString());
                    }
                }
                // Field lists are stored as a JSON string, and search turns that string back into
                // a list.
                valueItem.put("request_fields", JSON.toJSONString(requestFields));
            }
        }
        //创建
        RecordSet createResult = (RecordSet) rs.callSuper(ApiForwardConfig.class, "create", valuesList);
        // Flushed and committed before initForwardConfig so its search sees the new rows.
        createResult.getMeta().flush();
        createResult.getMeta().commit();

        Filter forwardFilter = Filter.equal("is_enable", "1");
        Filter forwardConfigFilter = Filter.AND(
                Filter.equal("is_enable", "1"),
                Filter.in("id", createResult.getIds())
        );

        // Only the first item's event_mode picks the subscription mode for the whole batch.
        String eventMode = (String) valuesList.get(0).get("event_mode");

        // The cache is rebuilt only for the new rows that are enabled. The subscription runs
        // asynchronously after that.
        rs.getMeta().get("iiot_dataservice_forwardconfig_api").call("initForwardConfig", forwardConfigFilter);
        rs.callAsync("initWsSubscribe", forwardFilter, forwardConfigFilter, eventMode);

        return createResult;
    }

    /**
     * 更新
     *
     * @param rs
     * @param values
     * @return
     */
    @MethodService(description = "更新")
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values.containsKey("request_fields")) {
            //重新计算消息格式
            String messageFormat = (String) rs.call("getMessageFormatByFields", values.get("request_fields"));
            values.put("message_format", messageFormat);
        }

        List<Map<String, Object>> apiConfigList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("api_code", "api_id", "event_mode"), 1, 0, null);

        if (CollectionUtils.isEmpty(apiConfigList)) {
            throw new AppException("转发配置不存在, 请刷新后重试");
        }

        Map<String, Object> oldApiConfig = apiConfigList.get(0);

        Filter forwardFilter = Filter.equal("is_enable", "1");
        Filter forwardConfigFilter = Filter.AND(
                Filter.equal("is_enable", "1"),
                Filter.equal("id", rs.getId())
        );

        Object requestFields = values.get("request_fields");
        if (requestFields != null && requestFields instanceof List) {
            //合并查询接口中的数据
            if (values.containsKey("api_id")) {
                // When api_id is part of the update, the sent fields are merged with the API's
                // fields before validation.
                requestFields = rs.call("mergeRequestFieldsByApi", values.get("api_id"), requestFields);
            }
            for (Map<String, Object> valueItem : (List<Map<String, Object>>) requestFields) {
                if (valueItem.get("fieldName") == null || StringUtils.isBlank(valueItem.get("fieldName").toString())) {
                    //字段名称不能为空，请检查
                    throw new AppException("[消息格式]字段名称不能为空，请检查");
                } else {
                    if (valueItem.get("id") != null && valueItem.get("id").toString().startsWith("row_")) {
                        valueItem.put("id", IdGenerator.nextId());
                    }
                }
            }
            values.put("request_fields", JSON.toJSONString(requestFields));
        }

        //更新
        RecordSet updateResult = (RecordSet) rs.callSuper(ApiForwardConfig.class, "update", values);
        updateResult.getMeta().flush();
        updateResult.getMeta().commit();
        // This re-initializes the cache for every enabled config, not only this one.
        rs.getMeta().get("iiot_dataservice_forwardconfig_api").call("initForwardConfig", forwardFilter);

        String eventMode = (String) values.get("event_mode");
        // If the update does not change event_mode, the stored mode is used for resubscribing.
        if (StringUtils.isBlank(eventMode)) {
            eventMode = (String) oldApiConfig.get("event_mode");
        }
        rs.callAsync("initWsSubscribe", forwardFilter, forwardConfigFilter, eventMode);

        return updateResult;
    }

    /**
     * 查询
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
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(ApiForwardConfig.class, "search", filter, properties, limit, offset, order);
        //消息总数、转发成功总数、待重发数 三个字段从redis中取
        if (result != null && (properties.contains("msg_total") || properties.contains("msg_success") || properties.contains("msg_cache"))) {
            for (Map<String, Object> resultItem : result) {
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
        //格式转换
        for (Map<String, Object> resultItem : result) {
            if (resultItem.containsKey("request_fields") && resultItem.get("request_fields") != null && StringUtils.isNotBlank(resultItem.get("request_fields").toString())) {
                // Stored request_fields strings are parsed back into lists of maps. Non-string
                // values are left as they are.
                if (resultItem.get("request_fields") instanceof String) {
                    resultItem.put("request_fields", JSONArray.parseArray(resultItem.get("request_fields").toString(), Map.class));
                }
            }
        }
        return result;
    }

    /**
     * 删除
     *
     * @param rs
     * @return
     */
    public boolean delete(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.any()) {
            rs.callSuper(ApiForwardConfig.class, "delete");
            // Cache rows are looked up by the ids of the deleted configs, so all of them are
            // cleared at once.
            RecordSet cache_rs = rs.getMeta().get("iiot_forwardconfig_api_cache").find(Filter.in("forward_config_id", rs.getIds()), 0, 0, "");
            //删除缓存
            if (!Objects.isNull(cache_rs) && cache_rs.any()) {
                cache_rs.delete();
            }
            return true;
        } else {
            // An empty or null selection is rejected rather than treated as a no-op.
            throw new AppException("请选择要删除的数据");
        }
    }

    @MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            // This goes through rs.update rather than callSuper, unlike stopUsing. Enabling only
            // flips is_enable; the cache row is rebuilt by whatever update path rs.update reaches.
            rs.update(new HashMap<String, Object>() {{
                put("is_enable", "1");
            }});
        } else {
            throw new IllegalArgumentException("参数异常，请选择要启用的转发配置");
        }
        return true;
    }

    @MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            // This calls the parent update directly, so the update override in this class (message
            // format, cache rebuild, resubscribe) is skipped. Matching needs a cache row, so
            // deleting that row below is what stops this config from forwarding.
            rs.callSuper(ApiForwardConfig.class, "update", new HashMap<String, Object>() {{
                put("is_enable", "0");
            }});
            RecordSet cache_rs = rs.getMeta().get("iiot_forwardconfig_api_cache").find(Filter.equal("forward_config_id", rs.getId()), 0, 0, "");
            //删除缓存
            if (!Objects.isNull(cache_rs) && cache_rs.any()) {
                cache_rs.delete();
            }
        } else {
            throw new IllegalArgumentException("参数异常，请选择要停用的转发配置");
        }
        return true;
    }

    @MethodService(description = "修复转发配置的字段")
    public boolean fixRequestFields(RecordSet rs) {
        String[] ids = rs.getIds();

        for (String id : ids) {
            List<Map<String, Object>> apiConfigList = rs.search(Filter.equal("id", id),
                    Arrays.asList("api_id", "request_fields"),
                    1, 0, "");

            if (CollectionUtils.isEmpty(apiConfigList)) {
                continue;
            }

            Map<String, Object> apiConfigMap = apiConfigList.get(0);

            // Configs without an api_id are skipped and left unchanged.
            if (apiConfigMap.get("api_id") == null || StringUtils.isBlank(apiConfigMap.get("api_id").toString())) {
                continue;
            }

            //合并查询接口中的数据
            List<Map<String, Object>> apiRequestFieldsList = (List<Map<String, Object>>) rs.call("mergeRequestFieldsByApi", apiConfigMap.get("api_id"), apiConfigMap.get("request_fields"));

            Map<String, Object> updateValue = new HashMap<>();
            updateValue.put("request_fields", apiRequestFieldsList);
            // Each id is updated on its own, so any update override runs once per config.
            rs.browse(id).update(updateValue);
        }

        return true;
    }

    /**
     * 初始化转发配置缓存表
     *
     * @param rs
     * @param filter
     */
    public void initForwardConfig(RecordSet rs, Filter filter) {
        // Turned off before the search so the rows carry stored values, which the "1" and
        // event_mode comparisons below rely on.
        rs.getMeta().addArgument("useDisplayForModel", false);
        // At most 100000 configs are initialized in one call.
        List<Map<String, Object>> forwardConfigList = rs.search(filter, Collections.singletonList("*"), 100000, 0, "");
        logger.info(String.format("转发服务--> api转发配置初始化转发配置数量为%s", Objects.isNull(forwardConfigList) ? 0 : forwardConfigList.size()));
        if (CollectionUtils.isEmpty(forwardConfigList)) {
            return;
        }
        for (Map<String, Object> forwardConfigMap : forwardConfigList) {
            try {
                String eventMode = (String) forwardConfigMap.get("event_mode");
                String configIsEnable = (String) forwardConfigMap.get("is_enable");
                //如果转发配置不是启动状态，则不处理
                if (!"1".equals(configIsEnable)) {
                    continue;
                }
                RecordSet transfer = null;
                // Only working-data configs get a transfer record. Alarm configs pass null.
                if ("working_data".equals(eventMode)) {
                    transfer = getTransferRs(rs, forwardConfigMap);
                }
                //初始化api转发缓存
                initConfigCache(rs, forwardConfigMap, transfer);
            } catch (Exception ex) {
                logger.error("api转发配置初始化失败，forwardConfigMap信息：{},错误信息：{}", forwardConfigMap, ex);
            }
        }
    }

    private void initConfigCache(RecordSet rs, Map<String, Object> forwardConfigMap, RecordSet transfer) {
        Set<String> property_ids = new HashSet<>();
        String messageFormat = (String) forwardConfigMap.get("message_format");
        String forwardConfigId = (String) forwardConfigMap.get("id");

        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("api_id", forwardConfigMap.get("api_id"));
        cacheMap.put("api_code", forwardConfigMap.get("api_code"));
        cacheMap.put("type", "api");
        cacheMap.put("model_id", forwardConfigMap.get("thing_model_id"));
        cacheMap.put("message_format", StringUtils.isNotBlank(messageFormat) ? messageFormat : "");
        cacheMap.put("use_all_entity", forwardConfigMap.get("use_all_entity"));
        cacheMap.put("use_all_property", false);
        cacheMap.put("name", forwardConfigMap.get("name"));
        // A missing dead band is stored as 0.
        cacheMap.put("consumer_dead_band", Objects.isNull(forwardConfigMap.get("consumer_dead_band")) ? 0 : forwardConfigMap.get("consumer_dead_band"));
        // entity_ids is set only when thing_entity_ids arrives as a JSON string of objects that
        // each carry an "id". Otherwise the cache keeps whatever entity_ids it had before.
        if (forwardConfigMap.get("thing_entity_ids") instanceof String) {
            JSONArray idJsonArray = JSON.parseArray((String) forwardConfigMap.get("thing_entity_ids"));
            List<Map<String, Object>> entityIdMap = idJsonArray.toJavaObject(List.class);
            thing_entity_ids = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            cacheMap.put("entity_ids", thing_entity_ids);
        }
        cacheMap.put("forward_config_id", forwardConfigId);
        cacheMap.put("dispatcher_config", forwardConfigMap.get("dispatcher_config"));
        cacheMap.put("custom_topic", forwardConfigMap.get("custom_topic"));
        cacheMap.put("event_mode", forwardConfigMap.get("event_mode"));
        cacheMap.put("time_period", forwardConfigMap.get("time_period"));
        cacheMap.put("time_mode", forwardConfigMap.get("time_mode"));
        cacheMap.put("absolute_time", forwardConfigMap.get("absolute_time"));
        // A blank message format means the whole data map is sent, so every property counts as
        // matching.
        if (StringUtils.isBlank(messageFormat)) {
            cacheMap.put("use_all_property", true);
        } else {
            // Alarm configs get no transfer record, so for them property_ids is never set and
            // use_all_property stays false unless the format is blank.
            if (!Objects.isNull(transfer) && transfer.any()) {
                Set<String> variables = (Set<String>) transfer.call("getVariables");
                Boolean use_wildcard = false;
                for (String variable : variables) {
                    // A variable with three dot-separated parts whose last part is not "entityId$"
                    // marks the template as wildcard. For example, "m.e.value$" makes the config
                    // match every property, while "m.e.entityId$" is skipped.
                    String[] split = variable.split("\\.");
                    if (split.length != 3) {
                        continue;
                    }
                    //不处理 实体ID 变量
                    if ("entityId$".equals(split[2])) {
                        continue;
                    }
                    use_wildcard = true;
                    break;
                }
                if (use_wildcard) {
                    cacheMap.put("use_all_property", true);
                    cacheMap.put("use_wildcard", true);
                } else {
                    // Only when no wildcard variable is found are the concrete property ids taken
                    // from the variables. "entityId" is removed because it is not a real property.
                    Set<String> pids = TransferHelper.getPidsByVariables(variables);
                    pids.remove("entityId");
                    if (pids.size() > 0) {
                        property_ids.addAll(pids);
                        cacheMap.put("property_ids", new ArrayList<>(property_ids));
                    }
                }
            }
        }

        Map<String, Object> config = (HashMap<String, Object>) MapUtils.getMap(forwardConfigMap, "encryption_algorithm_config");
        cacheMap.put("encryption_algorithm_config", config);
        // Encryption counts as enabled only when the config map is non-empty and has a non-blank
        // "type". Mode, padding, key and salt are not checked here.
        if (MapUtils.isNotEmpty(config) && StringUtils.isNotBlank(MapUtils.getString(config, "type"))) {
            cacheMap.put("is_encryption_enable", true);
        } else {
            cacheMap.put("is_encryption_enable", false);
        }

        //计算缓存表记录的属性的缓存
        RecordSet cache_manager = rs.getMeta().get("iiot_forwardconfig_api_cache");
        RecordSet cache_info_rs = cache_manager.find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
        // Defaults are filled in before the upsert, so both update and create receive the same
        // completed map.
        CacheMapUtils.putNotNull(cacheMap);//填充默认值
        // There is one cache row per forward_config_id. It is updated if it exists and created
        // otherwise, so running init again does not add duplicates.
        if (cache_info_rs != null && cache_info_rs.any()) {
            cache_info_rs.update(cacheMap);
        } else {
            cache_manager.create(cacheMap);
        }
    }

    public void initWsSubscribe(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter, String eventMode) {
        Map<String, Map<String, Set<String>>> forward2EntityProperties = new HashMap<>();
        Set<String> allEntityIds = new HashSet<>();
        if ("working_data".equals(eventMode)) {
            forwardConfigFilter = forwardConfigFilter.and(Filter.equal("event_mode", "working_data"));
            forwardConfigFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
            forward2EntityProperties = getForwardId2EntityProperty(rs, forwardFilter, forwardConfigFilter);
            if (MapUtils.isNotEmpty(forward2EntityProperties)) {
                forward2EntityProperties.values().stream().
                        flatMap(innerMap -> innerMap.keySet().stream()).
                        forEach(allEntityIds::add);
            }
        } else {
            //获取需要监听的实体ID
            forwardConfigFilter = forwardConfigFilter.and(Filter.equal("event_mode", "alarm"));
            forwardConfigFilter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
            Map<String, Set<String>> forward2AlarmEntityIds = getForwardId2EntityIds(rs, forwardFilter, forwardConfigFilter);
            if (MapUtils.isNotEmpty(forward2AlarmEntityIds)) {
                allEntityIds = forward2AlarmEntityIds.values().stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            }
        }
        //查询对应实例ID 的ip
        Map<String, Set<String>> ip2EntityIds = null;
        if ("working_data".equals(eventMode)) {
            ip2EntityIds = (Map<String, Set<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", allEntityIds, "websocket");
        } else {
            //如果监听的实例为"all",需要监听全部服务,否则只需要监听指定ID实体的websocket服务
            Boolean isSubAll = isSubscribeAll(allEntityIds);
            if (isSubAll) {
                Map<String, String> allServices = (Map<String, String>) rs.getMeta().get("iiot_thing_entity").call("getAllIpAddress", "websocket");
                ip2EntityIds = new HashMap<>();
                if (allServices != null && allServices.size() > 0) {
                    for (String key : allServices.keySet()) {
                        String ip = allServices.get(key);
                        ip2EntityIds.put(ip, allEntityIds);
                    }
                }
            } else {
                ip2EntityIds = (Map<String, Set<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", allEntityIds, "websocket");
            }
        }
        //解析 ip 地址以及实例ID
        if (MapUtils.isNotEmpty(ip2EntityIds)) {
            String appName = DataServiceAPIConstant.CURRENT_APP_NAME;
            RecordSet netManager = rs.getMeta().get("net_manager");
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (Map.Entry<String, Set<String>> ipEntrySet : ip2EntityIds.entrySet()) {
                String ip = ipEntrySet.getKey();
                List<String> entityIds = null;
                if (ipEntrySet.getValue() instanceof List) {
                    entityIds = (List<String>) ipEntrySet.getValue();
                } else {
                    entityIds = new ArrayList(ipEntrySet.getValue());
                }
                RecordSet channel = (RecordSet) netManager.call("findClientChannel", appName, ip);
                //将ip与实例及对应属性的关系更新到订阅变量中
                if ("working_data".equals(eventMode)) {
                    // Subscriptions per websocket client are only ever added to here, never
                    // removed, so entities and properties from earlier configs stay subscribed.
                    Map<String, Set<String>> entity2Properties = WebSocketSubscribe.clientId2EntityIds.get(ip);
                    if (entity2Properties == null) {
                        entity2Properties = new HashMap<>();
                    }
                    for (String entityId : entityIds) {
                        Set<String> properties = getUnionPropertyByEntityId(forward2EntityProperties, entityId);
                        if (entity2Properties.get(entityId) == null) {
                            entity2Properties.put(entityId, properties);
                        } else {
                            // A "*" on either side absorbs the other. For example, existing {p1}
                            // plus new {p2} gives {p1, p2}, but existing {*} plus new {p2} stays
                            // {*}.
                            if (entity2Properties.get(entityId).contains("*") || properties.contains("*")) {
                                Set<String> allProperties = new HashSet<>();
                                allProperties.add("*");
                                entity2Properties.put(entityId, allProperties);
                            } else {
                                // The existing set stored in WebSocketSubscribe.clientId2EntityIds
                                // is changed in place. The put below only re-stores the same
                                // object.
                                Set<String> allProperties = entity2Properties.get(entityId);
                                allProperties.addAll(properties);
                                entity2Properties.put(entityId, allProperties);
                            }
                        }
                    }
                    WebSocketSubscribe.clientId2EntityIds.put(ip, entity2Properties);
                } else {
                    if (!WebSocketAlarmSubscribe.clientId2EntityIds.containsKey(ip)) {
                        WebSocketAlarmSubscribe.clientId2EntityIds.put(ip, new HashSet<>());
                    }
                    Set<String> existEntityIds = WebSocketAlarmSubscribe.clientId2EntityIds.get(ip);
                    // A client whose set is exactly {"all"} already hears every entity, so
                    // specific ids are not added to it.
                    Boolean isSubAll = isSubscribeAll(existEntityIds);
                    //如果监听的实例为"all",说明需要监听全部服务
                    if (!isSubAll) {
                        WebSocketAlarmSubscribe.clientId2EntityIds.get(ip).addAll(entityIds);
                    }
                }
                //如果通道不为空,并且存在,就提交订阅任务
                if (!Objects.isNull(channel) && channel.any()) {
                    if ("working_data".equals(eventMode)) {
                        // The subscribe task always asks for "*" on every entity. The narrower
                        // per-property sets live only in WebSocketSubscribe.clientId2EntityIds.
                        Map<String, Set<String>> entityPropertyIdsSub = new HashMap<>();
                        for (String entityId : entityIds) {
                            entityPropertyIdsSub.put(entityId, Collections.singleton("*"));
                        }
                        Map<String, Object> args = new HashMap<>();
                        args.put("wsClientId", ip);
                        args.put("entityPropertyIds", entityPropertyIdsSub);
                        task.call("realTimeTaskWithArgs", "iiot_forward_api_websocket_subscribe", "subscribe1", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }}, args);
                    } else {
                        Map<String, Object> args = new HashMap<>();
                        args.put("wsClientId", ip);
                        args.put("entityIds", new ArrayList(entityIds));
                        task.call("realTimeTaskWithArgs", "iiot_forward_api_websocket_alarm_subscribe", "subscribe1", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }}, args);
                    }
                } else {//如果ip对应的客户端没有开启,开启ip对应的服务端
                    Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                    // When the address cannot be resolved, nothing is started for this client and
                    // no error is raised.
                    if (resolevIpResult.getItem1()) {
                        String ipAddress = resolevIpResult.getItem2();
                        Integer portNumber = resolevIpResult.getItem3();
                        Map<String, Object> args = new HashMap<>();
                        args.put("flag", appName);
                        args.put("ip", ipAddress);
                        args.put("port", portNumber);
                        args.put("protocol_type", "ws");
                        args.put("route", "/ws");
                        args.put("clientId", ip);
                        // The reconnect interval is 5000 ms and the client uses 5 threads.
                        // clientId is the same address string used as the subscription map key.
                        args.put("reconnectTime", 5000L);
                        args.put("thread_num", 5);
                        Map<String, String> callMap = getCallMap();
                        args.put("callBackMap", callMap);
                        logger.info("提交初始化ws客户端任务，ip：{},port:{}", ip, portNumber);
                        task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }}, args);
                        logger.info("API转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, ip);
                    }
                }
            }
        }
    }

    /**
     * All three callbacks go to onReceive, onClientConnected and onClientDisconnected of the same
     * processor model.
     */
    private Map<String, String> getCallMap() {
        String receiverModelName = "iiot_api_dataservice_websocket_processor";
        String receiverServiceName = "onReceive";
        String connectedReceiverModelName = "iiot_api_dataservice_websocket_processor";
        String connectedReceiverServiceName = "onClientConnected";
        String disconnectedReceiverModelName = "iiot_api_dataservice_websocket_processor";
        String disconnectedReceiverServiceName = "onClientDisconnected";
        //设置给自己的回调函数
        Map<String, String> callMap = new HashMap<>();
        callMap.put("receive_callback_model", receiverModelName);
        callMap.put("receive_callback_service", receiverServiceName);
        callMap.put("connected_callback_model", connectedReceiverModelName);
        callMap.put("connected_callback_service", connectedReceiverServiceName);
        callMap.put("disconnected_callback_model", disconnectedReceiverModelName);
        callMap.put("disconnected_callback_service", disconnectedReceiverServiceName);
        return callMap;
    }

    public Map<String, String> getApiWsCallMap(RecordSet rs) {
        return getCallMap();
    }

    /**
     * 判断该实例ID是否为全部实例
     *
     * @return
     */
    private Boolean isSubscribeAll(Set<String> entityIds) {
        // Only a set that is exactly {"all"} counts as subscribing to everything. A null set does
        // not.
        if (entityIds == null) {
            return false;
        } else {
            if (entityIds.size() == 1 && entityIds.contains("all")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * This is the union of property ids for one entity across all forward configs.
     */
    private Set<String> getUnionPropertyByEntityId(Map<String, Map<String, Set<String>>> forward2EntityProperties, String tEntityId) {
        Set<String> properties = new HashSet<>();
        for (Map<String, Set<String>> item : forward2EntityProperties.values()) {
            for (Map.Entry<String, Set<String>> entry : item.entrySet()) {
                String entityId = entry.getKey();
                Set<String> propertyIds = entry.getValue();
                if (entityId.equals(tEntityId)) {
                    properties.addAll(propertyIds);
                }
            }
        }
        return properties;
    }

    /**
     * 按实例ID查询对应的配置
     *
     * @param rs
     * @param entityIds
     * @return
     */
    public RecordSet matchingConfigByEventMode(RecordSet rs, List<String> entityIds, String eventMode, Boolean isCycle) {
        if (CollectionUtils.isEmpty(entityIds)) {
            return null;
        }
        // A null isCycle is treated as false, meaning direct and valuechange configs.
        if (isCycle == null) {
            isCycle = false;
        }
        Set<String> config_ids = new HashSet<>();
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_api_cache");
        //先根据实体ID查询实体的模型ID
        for (String entityId : entityIds) {
            String modelId = (String) configCacheRs.call("getModelId", entityId);
            Filter filter = Filter.equal("model_id", modelId)
                    .and(Filter.equal("event_mode", eventMode));
            if (isCycle) {
                filter.and(Filter.equal("dispatcher_config", "time"));
            } else {
                filter.and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange")));
            }
            //根据模型ID查询相关转发配置的缓存
            RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
            if (!Objects.isNull(configRs) && configRs.any()) {
                for (RecordSet config : configRs) {
                    //如果转发配置应用全实体，直接计算配置ID，不需要进行实体判断
                    Boolean use_all = config.getBoolean("use_all_entity");
                    // Configs using all entities match any entity of the model. Others match only
                    // when their entity_ids share an id with the requested entities.
                    if (use_all) {
                        config_ids.add(config.getStr("forward_config_id"));
                        continue;
                    }
                    //如果配置为非全实体，则要判断实体是不是 配置选择的 实体
                    List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                    if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                        continue;
                    }
                    //判断变更实体与转发配置选择的实体是不是有相交，有交集就记录
                    for (String choose_entity_id : choose_entity_ids) {
                        if (!entityIds.contains(choose_entity_id)) {
                            continue;
                        }
                        config_ids.add(config.getStr("forward_config_id"));
                    }
                }
            }
        }
        //判断配置ID集合是否为空，为空返回null,否则通过id查询配置RecordSet
        if (config_ids.size() == 0) {
            return null;
        }
        // The result is a set of distinct config ids. An empty match returns null rather than an
        // empty RecordSet.
        return rs.browse(config_ids);
    }

    private RecordSet getTransferRs(RecordSet rs, Map<String, Object> forwardConfig) {
        String forwardConfigId = (String) forwardConfig.get("id");
        RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_api");
        // There is one transfer record per config, keyed by bus_id. Its template fields are
        // overwritten from the config every time this runs.
        RecordSet transfer = transfer_model.find(Filter.equal("bus_id", forwardConfigId), 1, 0, null);
        if (!Objects.isNull(transfer) && transfer.any()) {
            transfer.update(new HashMap<String, Object>() {{
                put("message_format", forwardConfig.get("message_format"));
                put("terminator", forwardConfig.get("terminator"));
                put("variable_flag", forwardConfig.get("variable_flag"));
                put("kv_separator", forwardConfig.get("kv_separator"));
                put("data_binding", forwardConfig.get("data_binding"));
                put("expression", forwardConfig.get("expression"));
            }});
        } else {
            transfer = transfer_model.create(new HashMap<String, Object>() {{
                put("bus_id", forwardConfigId);
                put("type", "forward");
                put("message_format", forwardConfig.get("message_format"));
                put("terminator", forwardConfig.get("terminator"));
                put("variable_flag", forwardConfig.get("variable_flag"));
                put("kv_separator", forwardConfig.get("kv_separator"));
                put("data_binding", forwardConfig.get("data_binding"));
                put("expression", forwardConfig.get("expression"));
            }});
        }
        return transfer;
    }

    /**
     * 上报数据到来时，读取配置并匹配符合的配置
     *
     * @param rs
     * @return
     */
    public RecordSet matchingConfigByReportData(RecordSet rs, Map<String, Set<String>> reportDataMap, Boolean isCycleForward) {
        if (Objects.isNull(reportDataMap) || reportDataMap.size() == 0) {
            return null;
        }
        Set<String> entityIds = reportDataMap.keySet();
        Set<String> config_ids = new HashSet<>();
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_api_cache");
        //先根据实体ID查询实体的模型ID
        for (String entityId : entityIds) {
            String modelId = (String) configCacheRs.call("getModelId", entityId);
            Filter filter = Filter.AND(Filter.equal("model_id", modelId),
                    Filter.equal("event_mode", "working_data"));
            // Cycle forwarding narrows the search to "time" configs. Otherwise every dispatcher
            // mode is fetched and timed configs are filtered out below.
            if (isCycleForward) {
                filter.and(Filter.equal("dispatcher_config", "time"));
            }
            //根据模型ID查询相关转发配置的缓存
            RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
            if (!Objects.isNull(configRs) && configRs.any()) {
                for (RecordSet config : configRs) {
                    //区分循环上报和上报即转发的在这里过滤
                    if (!isCycleForward && "time".equals(config.getStr("dispatcher_config"))) {
                        continue;
                    }
                    //如果转发配置应用全实体，直接计算配置ID，不需要进行实体判断
                    Boolean use_all = config.getBoolean("use_all_entity");
                    if (use_all) {
                        // Configs using all entities still have to pass the property check before
                        // they count.
                        String matchForwardConfigId = getMatchConfigId(config, reportDataMap, entityId);
                        if (StringUtils.isNotBlank(matchForwardConfigId)) {
                            config_ids.add(matchForwardConfigId);
                        }
                        continue;
                    }
                    //如果配置为非全实体，则要判断实体是不是 配置选择的 实体
                    List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                    if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                        continue;
                    }
                    //判断变更实体与转发配置选择的实体是不是有相交，有交集就记录
                    for (String choose_entity_id : choose_entity_ids) {
                        if (!entityIds.contains(choose_entity_id)) {
                            continue;
                        }
                        String matchForwardConfigId = getMatchConfigId(config, reportDataMap, choose_entity_id);
                        if (StringUtils.isNotBlank(matchForwardConfigId)) {
                            config_ids.add(matchForwardConfigId);
                        }
                    }
                }
            }
        }
        //判断配置ID集合是否为空，为空返回null,否则通过id查询配置RecordSet
        if (config_ids.size() == 0) {
            return null;
        }
        return rs.browse(config_ids);
    }

    private String getMatchConfigId(RecordSet config, Map<String, Set<String>> reportDataMap, String entityId) {
        //如果转发配置应用全属性，则不要匹配属性ID，直接计算配置ID
        Boolean useAllProperty = config.getBoolean("use_all_property");
        // With all properties any report matches. Otherwise the config matches only if the
        // reported property ids for this entity share at least one id with the cached
        // property_ids. An empty list matches nothing.
        if (useAllProperty) {
            return config.getStr("forward_config_id");
        }
        //如果配置是非全属性，则要判断实体的属性中是否与上报过来的实体是否有交集，有交集就记录
        List<String> propertyList = (List<String>) config.get("property_ids");
        if (Objects.isNull(propertyList) || propertyList.isEmpty()) {
            return null;
        }
        Set<String> propertyIds = reportDataMap.get(entityId);
        boolean hasMatchingProperty = propertyIds.stream().anyMatch(propertyList::contains);
        if (hasMatchingProperty) {
            return config.getStr("forward_config_id");
        }
        return null;
    }

    /**
     * 处理 api 工况数据 转发
     *
     * @param rs
     * @param message
     * @return
     */
    public boolean handlerMatchReportMessage(RecordSet rs, Object message) {
        // Exactly one config record is required. Without its cache row nothing is sent, so stopped
        // configs do not forward.
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("转发服务-->api转发配置处理上报数据失败，rs参数异常");
            return false;
        }
        if (Objects.isNull(message)) {
            return false;
        }
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_api_cache");
        RecordSet configCacheRecord = configCacheRs.find(Filter.equal("forward_config_id", rs.getId()), 1, 0, "");
        if (Objects.isNull(configCacheRecord) || !configCacheRecord.any()) {
            logger.warn("转发服务-->api转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", rs.getId());
            return false;
        }
        //获取所有需要发送的消息，一个合并包为一个消息
        List<String> sendMsgs = (List<String>) rs.call("getReportSendMsg", message);
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return false;
        }
        SendMsg sendMsg = new SendMsg();
        String api_code = configCacheRecord.getStr("api_code");
        sendMsg.ApiCode = api_code;
        sendMsg.ForwardConfigId = rs.getId();
        sendMsg.SendMessage = sendMsgs;
        // 调用接口发送消息
        return (boolean) rs.getMeta().get("iiot_forward_api_client").call("send", sendMsg);
    }


    /**
     * 处理 api 报警事件 转发
     *
     * @param rs
     * @param message
     * @return
     */
    public boolean handlerMatchAlarmMessage(RecordSet rs, Map<String, Object> message) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，rs参数异常");
            return false;
        }
        if (Objects.isNull(message)) {
            return false;
        }
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_api_cache");
        RecordSet configCacheRecord = configCacheRs.find(Filter.equal("forward_config_id", rs.getId()), 1, 0, "");
        if (Objects.isNull(configCacheRecord) || !configCacheRecord.any()) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", rs.getId());
            return false;
        }
        //获取所有需要发送的消息，报警一条为一条
        List<String> sendMsgs = (List<String>) rs.call("getAlarmSendMsg", message);
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return false;
        }
        SendMsg sendMsg = new SendMsg();
        String apiCode = configCacheRecord.getStr("api_code");
        sendMsg.ApiCode = apiCode;
        sendMsg.ForwardConfigId = rs.getId();
        sendMsg.SendMessage = sendMsgs;
        // 调用接口发送消息
        return (boolean) rs.getMeta().get("iiot_forward_api_client").call("send", sendMsg);
    }

    /**
     * 获取需要发送的上报数据
     *
     * @param rs
     * @param message
     * @return
     */
    public List<String> getReportSendMsg(RecordSet rs, Object message) {
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_api_cache");
        //1. 查询转发配置缓存
        List<Map<String, Object>> forwardConfigCacheList = forwardConfigCacheRs.search(Filter.equal("forward_config_id", rs.getId()),
                Arrays.asList("dispatcher_config", "use_all_entity", "entity_ids", "model_id",
                        "encryption_algorithm_config", "is_encryption_enable"),
                1, 0, "");
        if (forwardConfigCacheList.isEmpty()) {
            logger.warn("数据服务-->工况转发配置ID：{}, 配置不存在", rs.getId());
            return null;
        }

        //2. 检测值是否变化.
        Map<String, Object> forwardConfigCache = forwardConfigCacheList.get(0);
        String dispatcherConfig = MapUtils.getString(forwardConfigCache, "dispatcher_config");

        //3. 筛选出实体集合，这里不筛选属性
        Map<String, Map<String, Map<String, Object>>> allEntities = (Map<String, Map<String, Map<String, Object>>>) message;
        Map<String, Map<String, Map<String, Object>>> entities = new HashMap<>();

        Boolean useAllEntity = MapUtils.getBoolean(forwardConfigCache, "use_all_entity");
        // When not using all entities, only entities listed in the cache's entity_ids are kept.
        // With all entities, each entity's model is looked up and compared with the configured
        // model.
        if (!useAllEntity) {
            List<String> entityIds = (List<String>) MapUtils.getObject(forwardConfigCache, "entity_ids");
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : allEntities.entrySet()) {
                String entityId = entry.getKey();
                if (entityIds.contains(entityId)) {
                    entities.put(entityId, entry.getValue());
                }
            }
        } else {
            String modelId = MapUtils.getString(forwardConfigCache, "model_id");
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : allEntities.entrySet()) {
                String entityId = entry.getKey();
                String curModelId = (String) forwardConfigCacheRs.call("getModelId", entityId);
                if (modelId.equals(curModelId)) {
                    entities.put(entityId, entry.getValue());
                }
            }
        }
        // For "valuechange", nothing is sent unless at least one watched property of the chosen
        // entities has a value different from its old_value.
        if ("valuechange".equals(dispatcherConfig) && !checkWorkingDataValueChanged(rs, entities)) {
            return null;
        }
        //4. 将消息数据 合并到 模板中并返回.
        RecordSet transfer = rs.getMeta().get("iiot_messagetransfer_api").find(Filter.equal("bus_id", rs.getId()), 1, 0, null);
        if (transfer != null && transfer.any()) {
            String message_format = transfer.getStr("message_format");
            if (StringUtils.isBlank(message_format)) {
                // With a blank template, the filtered entity map is returned as JSON directly and
                // does not go through encryptSendMessage.
                return Collections.singletonList(JSONHelper.toJSONString(entities));
            }
            Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) transfer.call("getReadyDataInfo", entities);
            if (MapUtils.isNotEmpty(dataMap)) {
                for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
                    String entity_id = data.getKey();
                    for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
                        // Only null slots in the prepared data are filled. "propertyId" takes the
                        // map key, and any other null slot triggers one real-data lookup per
                        // property, loaded on first need.
                        String property_id = property.getKey();
                        List<Map<String, Object>> valueList = null;
                        for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            if (!Objects.isNull(value)) {
                                continue;
                            }
                            if ("propertyId".equals(key)) {
                                value = property_id;
                            } else {
                                if (Objects.isNull(valueList)) {
                                    valueList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entity_id), Arrays.asList(property_id));
                                }
                                if (!Objects.isNull(valueList) && !valueList.isEmpty()) {
                                    // Of the looked-up real data, only "value" is copied, from the
                                    // first row. Other null slots stay null and are not written
                                    // back.
                                    if ("value".equals(key)) {
                                        value = valueList.get(0).get("value");
                                    }
                                }
                            }
                            if (value != null) {
                                entry.setValue(value);
                            }
                        }

                    }
                }
            }
            List<String> sendMessages = (List<String>) transfer.call("transfer", dataMap);
            //加密逻辑
            return encryptSendMessage(forwardConfigCache, sendMessages);
        } else {
            throw new AppException("找不到转发配置的消息协转模型");
        }
    }

    /**
     * 获取需要发送的报警事件数据
     *
     * @param rs
     * @param message
     * @return
     */
    public List<String> getAlarmSendMsg(RecordSet rs, Map<String, Object> message) {
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_api_cache");
        //1. 转发配置缓存,[消息格式,转发类型]
        List<Map<String, Object>> forwardConfigCacheList = forwardConfigCacheRs.search(Filter.equal("forward_config_id", rs.getId()),
                Arrays.asList("message_format", "dispatcher_config", "encryption_algorithm_config", "is_encryption_enable"), 1, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigCacheList)) {
            logger.warn("数据服务-->报警转发配置ID：{}, 配置不存在", rs.getId());
            return null;
        }

        //2. 获取格式化后的消息
        Map<String, Object> forwardConfigCache = forwardConfigCacheList.get(0);
        String messageFormat = MapUtils.getString(forwardConfigCache, "message_format");
        // Alarms are only forwarded through a template. A blank message_format drops the alarm and
        // logs a warning.
        if (StringUtils.isBlank(messageFormat)) {
            logger.warn("数据服务-->报警转发配置ID：{}, 配置的消息格式空", rs.getId());
            return null;
        }

        //4. 检测转发方式,值变化就要判断是否变化
        String dispatcherConfig = MapUtils.getString(forwardConfigCache, "dispatcher_config");
        //根据 JSON 字符串创建 JSONObject
        Map<String, Object> alarmMessage  = JSON.parseObject(JSON.toJSONString(message));

        if ("valuechange".equals(dispatcherConfig)) {
            if (MapUtils.isEmpty(alarmMessage)) {
                logger.warn("数据服务-->报警转发配置ID：{}, 消息字典空", rs.getId());
                return null;
            }
            Map<String, Object> oldValue=castToMap(alarmMessage.get("old_value"));
            String oldValueMessage =formatMessage(messageFormat,oldValue);
            String currentValueMessage =formatMessage(messageFormat,alarmMessage);

            // For "valuechange", alarms are compared by their rendered text. If the old and new
            // values fill the template the same way, nothing is sent. A missing old_value renders
            // as null, so it always differs from a non-empty current message.
            if (Objects.equals(oldValueMessage,currentValueMessage)){
                return null;
            }
            return encryptSendMessage(forwardConfigCache, Collections.singletonList(currentValueMessage));
        }

        String formattedMessage =formatMessage(messageFormat,alarmMessage);

        //3. 解析模板中在数据中的变量并将值填入模板
        return encryptSendMessage(forwardConfigCache, Collections.singletonList(formattedMessage));
    }
    /**
     * 判断工况数据信息中的属性是否有值改变
     */
    public boolean checkWorkingDataValueChanged(RecordSet rs, Object message) {
        Map<String, Map<String, Map<String, Object>>> entities = castToMap(message);
        if (entities == null) {
            return false;
        }
        // 从缓存中查询属性IDs
        Map<String, Object> cacheMap = getCacheMap(rs);
        if (cacheMap == null) {
            return false;
        }
        // A cache row without use_all_property would fail when unboxed here.
        boolean useAllProperty = (boolean) cacheMap.get("use_all_property");
        List<String> propertyIds = useAllProperty ? null : castToList(cacheMap.get("property_ids"));
        // 遍历所有的实体数据，判断是否有值改变的
        for (Map.Entry<String, Map<String, Map<String, Object>>> entityEntry : entities.entrySet()) {
            String entityId = entityEntry.getKey();
            Map<String, Map<String, Object>> valueMap = entityEntry.getValue();
            // 遍历属性IDs中的属性，判断是否有值改变的
            for (Map.Entry<String, Map<String, Object>> entry : valueMap.entrySet()) {
                String propertyId = entry.getKey();
                Map<String, Object> propertyValues = entry.getValue();
                if ("设备状态".equals(propertyId)){
                    logger.info("实体ID：【{}】：{}",entityId,JSON.toJSONString(propertyValues));
                }
                // A null property list means every property is watched. The first changed property
                // ends the scan.
                if (propertyIds == null || propertyIds.contains(propertyId)) {
                    if (hasValueChanged(propertyValues)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 从数据库中查询缓存中的信息
     *
     *
     * @param rs
     * @return
     */
    private Map<String, Object> getCacheMap(RecordSet rs) {
        List<Map<String, Object>> cacheMapList = rs.getMeta().get("iiot_forwardconfig_api_cache").search(
                Filter.equal("forward_config_id", rs.getId()),
                Arrays.asList("property_ids", "use_all_property"),
                1, 0, ""
        );

        return cacheMapList.isEmpty() ? null : cacheMapList.get(0);
    }

    private <T> T castToMap(Object obj) {
        return (T) obj;
    }

    private <T> T castToList(Object obj) {
        return (T) obj;
    }

    /**
     * 判断是否有值改变
     */
    private boolean hasValueChanged(Map<String, Object> propertyValues) {
        return propertyValues.containsKey("value")
                && propertyValues.containsKey("old_value")
                && !Objects.equals(propertyValues.get("value"), propertyValues.get("old_value"));
    }


    /**
     * 处理加密发送的消息
     */
    private List<String> encryptSendMessage(Map<String, Object> forwardConfigCache, List<String> sendMessages) {
        // Null or empty input gives a new empty list.
        if (CollectionUtils.isEmpty(sendMessages)) {
            return new ArrayList<>();
        }
        //3. 判断是否需要加密逻辑
        Map<String, Object> encryptionAlgorithmConfig = MapUtils.getMap(forwardConfigCache, "encryption_algorithm_config");
        boolean isEncryptionEnable = MapUtils.getBooleanValue(forwardConfigCache, "is_encryption_enable");
        if (isEncryptionEnable) {
            List<String> encryptedMessages = new ArrayList<>();
            for (String sendMessage : sendMessages) {
                // Escaped braces written as a backslash followed by a brace are turned into %7B
                // and %7D so the SM4 pattern does not treat them as marker delimiters. They are
                // turned back into real braces only inside the matched plaintext, just before it
                // is encrypted.
                sendMessage = sendMessage.replace("\\{", "%7B").replace("\\}", "%7D");
                Matcher matcher = DataServiceAPIConstant.PAT_FOR_SM4.matcher(sendMessage);
                while (matcher.find()) {
                    // Only type "SM4" (case ignored) is acted on. With any other non-blank type,
                    // encryption counts as enabled but the markers pass through unchanged.
                    String type = MapUtils.getString(encryptionAlgorithmConfig, "type");
                    if (StringUtils.equalsIgnoreCase(type, "SM4")) {
                        try {
                            String mode = MapUtils.getString(encryptionAlgorithmConfig, "mode");
                            String padding = MapUtils.getString(encryptionAlgorithmConfig, "padding");
                            String key = MapUtils.getString(encryptionAlgorithmConfig, "key");
                            String salt = MapUtils.getString(encryptionAlgorithmConfig, "salt");
                            String matchString = matcher.group(1);
                            matchString = matchString.replace("%7B", "{").replace("%7D", "}");
                            String encryptedData = Sm4Util.encrypt(mode, padding, key, salt, matchString);
                            // String.replace swaps every occurrence of the matched marker, not
                            // just this match, so identical markers in one message share one
                            // ciphertext. If encryption throws, the message is dropped and not
                            // sent.
                            sendMessage = sendMessage.replace(matcher.group(0), encryptedData);
                        } catch (Exception e) {
                            logger.error("消息执行SM4加密失败，该消息不发送", e);
                            sendMessage = null;
                            break;
                        }
                    }
                }
                if (sendMessage != null) {
                    encryptedMessages.add(sendMessage);
                }
            }
            return encryptedMessages;
        } else {
            List<String> noEncryptedMessages = new ArrayList<>();
            for (String sendMessage : sendMessages) {
                Matcher matcher = DataServiceAPIConstant.PAT_FOR_SM4.matcher(sendMessage);
                while (matcher.find()) {
                    // With encryption off, each marker is still stripped down to its inner text
                    // (group 1), so the receiver never sees the marker syntax.
                    sendMessage = sendMessage.replace(matcher.group(0), matcher.group(1));
                }
                noEncryptedMessages.add(sendMessage);
            }
            return noEncryptedMessages;
        }
    }

    /**
     * 获取API转发ID、实体ID、属性ID集合的对应关系
     *
     * @param rs
     * @param forwardFilter
     * @param forwardConfigFilter
     * @return
     */
    public Map<String, Map<String, Set<String>>> getForwardId2EntityProperty(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>();

        //查询API转发
        RecordSet forwardRs = rs.getMeta().get(DataServiceAPIConstant.API_INFO_THIRD);
        List<Map<String, Object>> forwardList = forwardRs.search(Filter.equal("requestType", "HTTP"), Collections.singletonList("apiCode"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardList)) {
            logger.warn("转发配置: 未找到符合条件的转发协议信息.");
            return result;
        }

        //查询转发配置
        List<Map<String, Object>> forwardConfigList = rs.search(forwardConfigFilter, Collections.singletonList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigList)) {
            logger.warn("转发配置: 未找到符合条件的转发配置信息.");
            return result;
        }

        RecordSet thingEntityRs = rs.getMeta().get("iiot_thing_entity");
        RecordSet thingPropertyRs = rs.getMeta().get("iiot_thing_property");

        CommonUtils.setToken(thingEntityRs);
        CommonUtils.setToken(thingPropertyRs);

        for (Map<String, Object> forward : forwardList) {
            String forwardId = MapUtils.getString(forward, "id");

            for (Map<String, Object> forwardConfig : forwardConfigList) {
                String apiId = MapUtils.getString(forwardConfig, "api_id");
                // A config belongs to an API only when its api_id equals that API row's id.
                if (apiId == null || !apiId.equals(forwardId)) {
                    continue;
                }

                boolean isUseAllEntity = MapUtils.getBooleanValue(forwardConfig, "use_all_entity");
                // A missing use_all_properties counts as true, so every property of each entity is
                // watched.
                boolean isUseAllProperty = MapUtils.getBooleanValue(forwardConfig, "use_all_properties", true);
                //声明一个属性ID集合
                List<String> thingPropertyIds = new ArrayList<>();
                Object oThingPropertyIds = forwardConfig.get("thing_property_ids");
                if (!Objects.isNull(oThingPropertyIds) && oThingPropertyIds instanceof String) {
                    JSONArray idJsonArray = JSON.parseArray((String) oThingPropertyIds);
                    List<Map<String, Object>> propertyIdMap = idJsonArray.toJavaObject(List.class);
                    thingPropertyIds = propertyIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                }
                if (isUseAllEntity) {
                    String thingModelId = MapUtils.getString(forwardConfig, "thing_model_id");
                    List<Map<String, Object>> entityList = thingEntityRs.search(Filter.equal("model_id", thingModelId), Arrays.asList("id", "name"), 10000, 0, "");
                    if (CollectionUtils.isEmpty(entityList)) {
                        logger.warn(String.format("数据转发：转发协议ID【%s】相应实体列表空", forwardId));
                        continue;
                    }
                    if (isUseAllProperty) {
                        Map<String, Set<String>> entity2Properties = new HashMap<>();
                        for (Map<String, Object> entity : entityList) {
                            String entityId = MapUtils.getString(entity, "id");
                            List<Map<String, Object>> propertyList = thingPropertyRs.search(Filter.equal("entity_id", entityId), Arrays.asList("id", "name"), 10000, 0, "");
                            if (CollectionUtils.isNotEmpty(propertyList)) {
                                Set<String> propertySet = propertyList.stream().map(propertyMap -> MapUtils.getString(propertyMap, "id")).collect(Collectors.toSet());
                                // The result maps forward (API) id to entity id to property ids. A
                                // later config for the same API and entity overwrites the earlier
                                // property set instead of merging with it.
                                if (result.containsKey(forwardId)) {
                                    result.get(forwardId).put(entityId, propertySet);
                                } else {
                                    result.put(forwardId, new HashMap<String, Set<String>>() {{
                                        put(entityId, propertySet);
                                    }});
                                }
                            }
                        }
                    } else {
                        if (CollectionUtils.isEmpty(thingPropertyIds)) {
                            logger.warn(String.format("数据转发：转发协议ID【%s】相应实体属性列表空", forwardId));
                            continue;
                        }
                        Map<String, Set<String>> entity2Properties = new HashMap<>();
                        for (Map<String, Object> entity : entityList) {
                            String entityId = MapUtils.getString(entity, "id");
                            if (result.containsKey(forwardId)) {
                                result.get(forwardId).put(entityId, new HashSet<>(thingPropertyIds));
                            } else {
                                List<String> finalThingPropertyIds = thingPropertyIds;
                                result.put(forwardId, new HashMap<String, Set<String>>() {{
                                    put(entityId, new HashSet<>(finalThingPropertyIds));
                                }});
                            }
                        }
                    }
                } else {
                    List<String> entityIds = new ArrayList<>();
                    Object oThingEntityIds = forwardConfig.get("thing_entity_ids");
                    if (!Objects.isNull(oThingEntityIds) && oThingEntityIds instanceof String) {
                        JSONArray idJsonArray = JSON.parseArray((String) oThingEntityIds);
                        List<Map<String, Object>> entityIdMap = idJsonArray.toJavaObject(List.class);
                        entityIds = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                    }
                    if (CollectionUtils.isEmpty(entityIds)) {
                        logger.warn(String.format("api数据转发：转发协议ID【%s】相应实体列表空", forwardId));
                        continue;
                    }
                    if (isUseAllProperty) {
                        for (String entityId : entityIds) {
                            List<Map<String, Object>> propertyList = thingPropertyRs.search(Filter.equal("entity_id", entityId), Arrays.asList("id", "name"), 10000, 0, "");
                            if (CollectionUtils.isNotEmpty(propertyList)) {
                                Set<String> propertySet = propertyList.stream().map(propertyMap -> MapUtils.getString(propertyMap, "id")).collect(Collectors.toSet());
                                if (result.containsKey(forwardId)) {
                                    result.get(forwardId).put(entityId, propertySet);
                                } else {
                                    result.put(forwardId, new HashMap<String, Set<String>>() {{
                                        put(entityId, propertySet);
                                    }});
                                }
                            }
                        }
                    } else {
                        if (CollectionUtils.isEmpty(thingPropertyIds)) {
                            logger.warn(String.format("api数据转发：转发协议ID【%s】相应实体属性列表空", forwardId));
                            continue;
                        }
                        for (String entityId : entityIds) {
                            if (result.containsKey(forwardId)) {
                                result.get(forwardId).put(entityId, new HashSet<>(thingPropertyIds));
                            } else {
                                List<String> finalThingPropertyIds = thingPropertyIds;
                                result.put(forwardId, new HashMap<String, Set<String>>() {{
                                    put(entityId, new HashSet<>(finalThingPropertyIds));
                                }});
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 查询api_forward的thing_entity_ids字段
     *
     * @param rs
     * @return
     */
    public Map<String, Set<String>> getForwardId2EntityIds(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter) {
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        Map<String, Set<String>> forward2EntityIds = new HashMap<>();

        List<Map<String, Object>> forwardMapList = rs.getMeta().get(DataServiceAPIConstant.API_INFO_THIRD)
                .search(Filter.equal("requestType", "HTTP"), Collections.singletonList("apiCode"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardMapList)) {
            return forward2EntityIds;
        }
        List<String> forwardIds = forwardMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());

        List<Map<String, Object>> configMapList = rs.search(forwardConfigFilter, Collections.singletonList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(configMapList)) {
            return forward2EntityIds;
        }
        //初始化 forward2EntityIds
        for (Map<String, Object> configMap : configMapList) {
            String apiId = (String) configMap.get("api_id");
            if (!forwardIds.contains(apiId)) {
                continue;
            }
            //如果转发配置使用全实例，就根据配置model找所有实例
            Boolean useAllEntity = (Boolean) configMap.get("use_all_entity");
            List<String> thingEntityIds = null;
            // With all entities, the entity ids come from the model, up to 10000. Otherwise they
            // are read from the thing_entity_ids JSON string of objects with "id".
            if (useAllEntity) {
                String thingModelId = (String) configMap.get("thing_model_id");
                List<Map<String, Object>> entityMapList = entityRs.search(Filter.equal("model_id", thingModelId), Collections.singletonList("id"), 10000, 0, "");
                if (CollectionUtils.isNotEmpty(entityMapList)) {
                    thingEntityIds = entityMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                }
            } else {
                if (configMap.get("thing_entity_ids") instanceof String) {
                    JSONArray idJsonArray = JSON.parseArray((String) configMap.get("thing_entity_ids"));
                    List<Map<String, Object>> entityIdMap = idJsonArray.toJavaObject(List.class);
                    thingEntityIds = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                }
            }
            // Every config that matches an API gets an entry, even an empty one, so an API with no
            // resolvable entities still appears as a key.
            if (!forward2EntityIds.containsKey(apiId)) {
                forward2EntityIds.put(apiId, new HashSet<>());
            }
            if (CollectionUtils.isNotEmpty(thingEntityIds)) {
                forward2EntityIds.get(apiId).addAll(thingEntityIds);
            }
        }
        return forward2EntityIds;
    }

    /**
     * 获取消息统计结果
     *
     * @param rs
     * @param configId
     * @return
     */
    @MethodService(description = "获取统计消息")
    public Map<String, Long> getAllStatMsg(RecordSet rs, String configId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String statRedisKey = String.format("iiot-dataservice:msg:stat:%s", configId);
        Map<String, String> values = (Map<String, String>) redis.call("hgetAll", statRedisKey);
        Long total = 0L;
        Long success = 0L;
        Long cache = 0L;
        if (values != null) {
            if (values.containsKey("msg_total")) {
                // The Redis hash values must be numeric strings, otherwise Long.valueOf throws.
                total = Long.valueOf(values.get("msg_total"));
            }
            if (values.containsKey("msg_success")) {
                success = Long.valueOf(values.get("msg_success"));
            }
        }
        // Success is capped at total. For example, total 5 and success 7 report success 5.
        // msg_cache is always reported as 0.
        if (success > total) {
            success = total;
        }
        Map<String, Long> result = new HashMap<>();
        result.put("msg_total", total);
        result.put("msg_success", success);
        result.put("msg_cache", cache);
        return result;
    }

    /**
     * 获取编程元素
     *
     * @param rs
     * @param modelId         模型ID 必填
     * @param property_filter 属性过滤
     * @return
     */
    @MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfigForAdd(RecordSet rs, String modelId, Filter property_filter, List<String> entityIds) {
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("【模型ID】不能为空");
        }
        // 查询模型
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        List<Map<String, Object>> modelMapList = modelRs.search(Filter.equal("id", modelId), Arrays.asList("name", "description"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelMapList)) {
            return null;
        }

        Map<String, Object> modelMap = modelMapList.get(0);
        String mName = MapUtils.getString(modelMap, "name");
        String mDescription = MapUtils.getString(modelMap, "description");

        String entityIdDbName = null;
        Set<String> propertyDbNames = null;
        Map<String, String> propertyId2DbName = new HashMap<>();
        if (rs != null && rs.any()) {
            // data_binding maps each dimension name to a list whose first entry's "local" is a
            // property id. The entry bound to "entityId$" provides the entity's dimension name.
            HashMap<String, List<LinkedHashMap<String, String>>> dataBinding = (HashMap<String, List<LinkedHashMap<String, String>>>) rs.getObject("data_binding");
            if (dataBinding != null) {
                propertyDbNames = new HashSet<>(dataBinding.keySet());
                Map.Entry<String, List<LinkedHashMap<String, String>>> entityIdKV = dataBinding.entrySet().stream()
                        .filter(p -> "entityId$".equals(p.getValue().get(0).get("local")))
                        .findFirst()
                        .orElse(null);
                if (entityIdKV != null) {
                    entityIdDbName = entityIdKV.getKey();
                    propertyDbNames.remove(entityIdDbName);
                }
                for (Map.Entry<String, List<LinkedHashMap<String, String>>> dataBindingEntry : dataBinding.entrySet()) {
                    String dbName = dataBindingEntry.getKey();
                    List<LinkedHashMap<String, String>> value = dataBindingEntry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        String localPropertyId = value.get(0).get("local");
                        propertyId2DbName.put(localPropertyId, dbName);
                    }
                }
            }
        }

        // 查询属性
        List<ModelProperty> properties = getProgramProperties(rs, modelId, property_filter);
        if (MapUtils.isNotEmpty(propertyId2DbName)) {
            for (Map.Entry<String, String> entry : propertyId2DbName.entrySet()) {
                String propertyId = entry.getKey();
                String dbName = entry.getValue();
                for (ModelProperty property : properties) {
                    if (propertyId.equals(property.id)) {
                        Map<String, String> proMap = new HashMap<>();
                        proMap.putAll(property.properties);
                        // A bound property gets an extra "<dimension>.value$" element. For
                        // example, binding "dimA" to property temp adds "dimA.value$" to temp.
                        proMap.put(String.format("%s.value$", dbName), "属性维表值");
                        property.properties = proMap;
                    }
                }
            }
        }

        // 添加实体ID
        ModelProperty entity = new ModelProperty() {{
            name = "实体ID";
            id = "entityId$";
            display_name = "实体ID";
            description = "实体ID";
            this.properties = new HashMap<String, String>() {{
            }};
        }};
        if (StringUtils.isNotBlank(entityIdDbName)) {
            entity.properties.put(String.format("%s.value$", entityIdDbName), "实体ID维表值");
        }
        properties.add(entity);

        // 添加基础属性
        addWildCardProperties(properties);

        // 返回模型编程元素
        ProgramConfig config = new ProgramConfig();
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = mName;
        modelInfo.display_name = mName;
        modelInfo.description = mDescription;
        modelInfo.properties = properties;
        modelInfo.entities = getEntityProgram();
        modelInfo.alarms = getAlarmProgram();
        config.models.add(modelInfo);

        // 查询实例
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        List<Map<String, Object>> entityMapList = null;

        // 如果有实例，按实例过滤，如果没有实例则取所有
        if (CollectionUtils.isEmpty(entityIds)) {
            // Without requested entities, every entity of the model is listed.
            entityMapList = entityRs.search(Filter.equal("model_id", modelId), Arrays.asList("id", "name", "description"), 0, 0, "");
        } else {
            entityMapList = entityRs.search(Filter.in("id", entityIds), Arrays.asList("id", "name", "description"), 0, 0, "");
        }

        if (CollectionUtils.isNotEmpty(entityMapList)) {
            entityIds = entityMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
            // 关闭物模型的字典转换
            Map<String, Object> arguments = rs.getMeta().getArguments();
            // Turned off so the property search below returns stored values.
            arguments.put("useDisplayForModel", false);
            rs.getMeta().setArguments(arguments);
            // 查询实例属性
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) propertyRs.call("search_original",
                    Filter.in("entity_id", entityIds)
                            .and(Filter.equal("status", "1")),
                    Arrays.asList("entity_id", "custom_property_id", "name", "description"),
                    0, 0, "");
            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                Map<String, Map<String, Object>> entityId2EntityMap = entityMapList.stream()
                        .collect(Collectors.toMap(m -> MapUtils.getString(m, "id"), m -> m));
                Map<String, List<Map<String, Object>>> entityId2PropertyMap = propertyMapList.stream()
                        .collect(Collectors.groupingBy(m -> MapUtils.getString(m, "entity_id")));
                for (Map.Entry<String, Map<String, Object>> entry : entityId2EntityMap.entrySet()) {
                    String entityId = entry.getKey();
                    EntityInfo entityInfo = new EntityInfo();
                    entityInfo.name = MapUtils.getString(entry.getValue(), "name");
                    entityInfo.display_name = MapUtils.getString(entry.getValue(), "name");
                    entityInfo.description = MapUtils.getString(entry.getValue(), "description");
                    List<EntityProperty> entityProperties = new ArrayList<>();
                    if (entityId2PropertyMap.get(entityId) != null) {
                        for (Map<String, Object> propertyMap : entityId2PropertyMap.get(entityId)) {
                            EntityProperty entityProperty = new EntityProperty();
                            entityProperty.id = MapUtils.getString(propertyMap, "custom_property_id");
                            entityProperty.name = MapUtils.getString(propertyMap, "name");
                            entityProperty.display_name = MapUtils.getString(propertyMap, "name");
                            entityProperty.description = MapUtils.getString(propertyMap, "description");
                            entityProperty.properties.add(getTagValuePropertyMap());
                            entityProperties.add(entityProperty);
                        }
                    }
                    entityInfo.properties = entityProperties;
                    config.entities.add(entityInfo);
                }
            }
        }

        // 添加算法库
        Algorithm algorithm = new Algorithm();
        algorithm.name = "EncryptionAlgorithm";
        algorithm.display_name = "加密算法";
        algorithm.description = "加密算法";
        List<AlgorithmInfo> categories = new ArrayList<>();
        AlgorithmInfo algorithmInfo = new AlgorithmInfo();
        // This is the only algorithm offered, SM4.
        algorithmInfo.name = "_encryption.SM4(){}";
        algorithmInfo.display_name = "SM4";
        algorithmInfo.description = "SM4";
        categories.add(algorithmInfo);
        algorithm.categories = categories;
        config.algorithms.add(algorithm);

        return config;
    }

    @MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfig(RecordSet rs, String modelId, Filter property_filter) {
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("【模型ID】不能为空");
        }
        // 查询模型
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        List<Map<String, Object>> modelMapList = modelRs.search(Filter.equal("id", modelId), Arrays.asList("name", "description"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelMapList)) {
            return null;
        }

        Map<String, Object> modelMap = modelMapList.get(0);
        String mName = MapUtils.getString(modelMap, "name");
        String mDescription = MapUtils.getString(modelMap, "description");

        String entityIdDbName = null;
        Set<String> propertyDbNames = null;
        Map<String, String> propertyId2DbName = new HashMap<>();
        if (rs != null && rs.any()) {
            HashMap<String, List<LinkedHashMap<String, String>>> dataBinding = (HashMap<String, List<LinkedHashMap<String, String>>>) rs.getObject("data_binding");
            if (dataBinding != null) {
                propertyDbNames = new HashSet<>(dataBinding.keySet());
                Map.Entry<String, List<LinkedHashMap<String, String>>> entityIdKV = dataBinding.entrySet().stream()
                        .filter(p -> "entityId$".equals(p.getValue().get(0).get("local")))
                        .findFirst()
                        .orElse(null);
                if (entityIdKV != null) {
                    entityIdDbName = entityIdKV.getKey();
                    propertyDbNames.remove(entityIdDbName);
                }
                for (Map.Entry<String, List<LinkedHashMap<String, String>>> dataBindingEntry : dataBinding.entrySet()) {
                    String dbName = dataBindingEntry.getKey();
                    List<LinkedHashMap<String, String>> value = dataBindingEntry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        String localPropertyId = value.get(0).get("local");
                        propertyId2DbName.put(localPropertyId, dbName);
                    }
                }
            }
        }

        // 查询属性
        List<ModelProperty> properties = getProgramProperties(rs, modelId, property_filter);
        if (MapUtils.isNotEmpty(propertyId2DbName)) {
            for (Map.Entry<String, String> entry : propertyId2DbName.entrySet()) {
                String propertyId = entry.getKey();
                String dbName = entry.getValue();
                for (ModelProperty property : properties) {
                    if (propertyId.equals(property.id)) {
                        Map<String, String> proMap = new HashMap<>();
                        proMap.putAll(property.properties);
                        proMap.put(String.format("%s.value$", dbName), "属性维表值");
                        property.properties = proMap;
                    }
                }
            }
        }

        // 添加实体ID
        ModelProperty entity = new ModelProperty() {{
            name = "实体ID";
            id = "entityId$";
            display_name = "实体ID";
            description = "实体ID";
            this.properties = new HashMap<String, String>() {{
            }};
        }};
        if (StringUtils.isNotBlank(entityIdDbName)) {
            entity.properties.put(String.format("%s.value$", entityIdDbName), "实体ID维表值");
        }
        properties.add(entity);

        // 添加基础属性
        addWildCardProperties(properties);

        // 返回模型编程元素
        ProgramConfig config = new ProgramConfig();
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = mName;
        modelInfo.display_name = mName;
        modelInfo.description = mDescription;
        modelInfo.properties = properties;
        modelInfo.entities = getEntityProgram();
        modelInfo.alarms = getAlarmProgram();
        config.models.add(modelInfo);

        // 查询配置的实例
        List<String> forwardConfigIds = Arrays.asList(rs.getIds());
        if (CollectionUtils.isEmpty(forwardConfigIds)) {
            throw new AppException("转发配置ID不能为空");
        }
        String forwardConfigId = forwardConfigIds.get(0);

        // 查询配置
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_api_cache");
        List<Map<String, Object>> forwardConfigCacheList = forwardConfigCacheRs.search(Filter.equal("forward_config_id", forwardConfigId),
                Arrays.asList("type", "use_all_entity", "entity_ids"),
                1, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigCacheList)) {
            throw new AppException(String.format("未查找到转发配置【%s】信息", forwardConfigId));
        }
        Map<String, Object> forwardConfigCache = forwardConfigCacheList.get(0);

        // 查询实例
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        List<Map<String, Object>> entityMapList = null;

        boolean isUseAllEntity = MapUtils.getBooleanValue(forwardConfigCache, "use_all_entity");
        if (isUseAllEntity) {
            entityMapList = entityRs.search(Filter.equal("model_id", modelId), Arrays.asList("id", "name", "description"), 0, 0, "");
        } else {
            // With no cached entity_ids list, this copy fails.
            List<String> entityIds = new ArrayList<>((List<String>) MapUtils.getObject(forwardConfigCache, "entity_ids"));
            entityMapList = entityRs.search(Filter.in("id", entityIds), Arrays.asList("id", "name", "description"), 0, 0, "");
        }

        if (CollectionUtils.isNotEmpty(entityMapList)) {
            List<String> entityIds = entityMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
            // 查询实例属性
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) propertyRs.call("search_original",
                    Filter.in("entity_id", entityIds),
                    Arrays.asList("entity_id", "custom_property_id", "name", "description"),
                    0, 0, "");
            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                Map<String, Map<String, Object>> entityId2EntityMap = entityMapList.stream()
                        .collect(Collectors.toMap(m -> MapUtils.getString(m, "id"), m -> m));
                Map<String, List<Map<String, Object>>> entityId2PropertyMap = propertyMapList.stream()
                        .collect(Collectors.groupingBy(m -> MapUtils.getString(m, "entity_id")));
                for (Map.Entry<String, Map<String, Object>> entry : entityId2EntityMap.entrySet()) {
                    String entityId = entry.getKey();
                    EntityInfo entityInfo = new EntityInfo();
                    entityInfo.name = MapUtils.getString(entry.getValue(), "name");
                    entityInfo.display_name = MapUtils.getString(entry.getValue(), "name");
                    entityInfo.description = MapUtils.getString(entry.getValue(), "description");
                    List<EntityProperty> entityProperties = new ArrayList<>();
                    if (entityId2PropertyMap.get(entityId) != null) {
                        for (Map<String, Object> propertyMap : entityId2PropertyMap.get(entityId)) {
                            EntityProperty entityProperty = new EntityProperty();
                            entityProperty.id = MapUtils.getString(propertyMap, "custom_property_id");
                            entityProperty.name = MapUtils.getString(propertyMap, "name");
                            entityProperty.display_name = MapUtils.getString(propertyMap, "name");
                            entityProperty.description = MapUtils.getString(propertyMap, "description");
                            entityProperty.properties.add(getTagValuePropertyMap());
                            entityProperties.add(entityProperty);
                        }
                    }
                    entityInfo.properties = entityProperties;
                    config.entities.add(entityInfo);
                }
            }
        }

        // 添加算法库
        Algorithm algorithm = new Algorithm();
        algorithm.name = "EncryptionAlgorithm";
        algorithm.display_name = "加密算法";
        algorithm.description = "加密算法";
        List<AlgorithmInfo> categories = new ArrayList<>();
        AlgorithmInfo algorithmInfo = new AlgorithmInfo();
        algorithmInfo.name = "_encryption.SM4(){}";
        algorithmInfo.display_name = "SM4";
        algorithmInfo.description = "SM4";
        categories.add(algorithmInfo);
        algorithm.categories = categories;
        config.algorithms.add(algorithm);

        return config;
    }

    private Map<String, Object> getEntityProgram() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("物标识", "$mark$");
        result.put("标签", "$label$");
        result.put("型号", "$model_number$");
        result.put("厂家", "$manufacturer$");
        result.put("分组", "$group$");
        result.put("所属项目", "$project$");
        result.put("描述", "$description$");
        result.put("认证标识", "$conn_account$");

        return result;
    }

    private Map<String, String> getTagValuePropertyMap() {
        return new HashMap<String, String>() {{
            put("value$", "当前值");
            put("ts$", "时间戳");
            put("qs$", "质量戳");
            put("propertyId$", "属性ID");
        }};
    }

    private Map<String, Object> getAlarmProgram() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("触发时间", "$trigger_time$");
        result.put("解除时间", "$relieve_time$");
        result.put("报警名称", "$alarm_name$");
        result.put("报警ID", "$alarm_id$");
        result.put("报警级别", "$alarm_type$");
        result.put("同时上报的属性", "$attribute_value$");
        result.put("同时上报的属性初始值", "$initial_attribute_value$");
        result.put("报警原因", "$alarm_reason$");
        result.put("解决方案", "$solution$");
        result.put("标签", "$label$");
        result.put("初次触发时间", "$initial_trigger_time$");
        result.put("确认时间", "$confirmation_time$");
        result.put("报警状态", "$state$");
        result.put("实体ID", "$entity_id$");

        return result;
    }

    /**
     * 添加基础属性
     *
     * @param properties
     */
    private void addWildCardProperties(List<ModelProperty> properties) {
        // 添加属性ID
        ModelProperty entity1 = new ModelProperty() {{
            name = "属性ID";
            id = "propertyId$";
            display_name = "属性ID";
            description = "属性ID";
            this.properties = new HashMap<String, String>() {{
            }};
        }};
        properties.add(entity1);
        // 添加实时值
        ModelProperty entity3 = new ModelProperty() {{
            name = "实时值";
            id = "value$";
            display_name = "实时值";
            description = "实时值";
            this.properties = new HashMap<String, String>() {{
            }};
        }};
        properties.add(entity3);
        // 添加时间戳
        ModelProperty entity4 = new ModelProperty() {{
            name = "时间戳";
            id = "ts$";
            display_name = "时间戳";
            description = "时间戳";
            this.properties = new HashMap<String, String>() {{
            }};
        }};
        properties.add(entity4);
    }

    @MethodService(description = "获取模型的属性")
    public List<ModelProperty> getProgramProperties(RecordSet rs, String modelId, Filter property_filter) {
        if (StringUtils.isBlank(modelId)) {
            // A blank model id gives null, not an empty list.
            return null;
        }

        List<ModelProperty> result = new ArrayList<>();

        // Every returned property must have non-null name, id, display_name and description,
        // because toString is called on each.
        List<Map<String, Object>> propertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("getDataServiceProgramProperties", modelId, property_filter);
        for (Map<String, Object> propertyItem : propertyList) {
            result.add(new ModelProperty() {{
                name = propertyItem.get("name").toString();
                id = propertyItem.get("id").toString();
                display_name = propertyItem.get("display_name").toString();
                description = propertyItem.get("description").toString();
                properties = (Map<String, String>) propertyItem.get("properties");
            }});
        }

        return result;
    }

    @MethodService(description = "转发配置复制")
    public RecordSet forwardConfigCopy(RecordSet rs) {
        // Only a single selected config can be copied.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            List<String> searchProperties = Arrays.asList(
                    "name",
                    "label",
                    "desc",
                    "is_enable",
                    "name",
                    "dispatcher_config",
                    "thing_model_id",
                    "use_all_entity",
                    "thing_entity_ids",
                    "event_mode",
                    "forward_info",
                    "message_format",
                    "message_format_type",
                    "terminator",
                    "variable_flag",
                    "kv_separator",
                    "data_binding",
                    "expression",
                    "use_all_properties",
                    "thing_property_ids",
                    "api_id",
                    "api_code",
                    "request_fields",
                    "time_mode",
                    "absolute_time",
                    "time_period",
                    "consumer_dead_band",
                    "encryption_algorithm_config"
            );
            rs.getMeta().addArgument("useDisplayForModel", false);
            List<Map<String, Object>> searchMapList = rs.search(Filter.equal("id", rs.getId()),
                    searchProperties,
                    1, 0, "");

            if (CollectionUtils.isEmpty(searchMapList)) {
                throw new AppException(String.format("未找到id为【%s】的mqtt转发配置信息", rs.getId()));
            }
            Map<String, Object> map = searchMapList.get(0);
            //修改name名称规则
            String newName = copyedByName(rs, (String) map.get("name"));
            map.put("name", newName);
            // The id is removed so create makes a new record. All other listed fields, including
            // is_enable, are copied unchanged.
            map.remove("id");
            return rs.create(map);
        } else {
            throw new AppException("RecordSet参数异常，请检查");
        }
    }

    public String copyedByName(RecordSet recordSet, String baseName) {
        //根据配置类型查出当前的配置列表
        List<Map<String, Object>> recordList = recordSet.search(null, Arrays.asList("name"), 1000000, 0, "");
        List<String> existingNames = recordList.stream()
                .map(record -> (String) record.get("name"))
                .collect(Collectors.toList());

        int index = 0;
        String[] nameParts;
        if (baseName.contains("_")) {
            nameParts = baseName.split("_");
            String lastPart = nameParts[nameParts.length - 1];
            try {
                //校验最后一个字符串是否是数字，如果不是则直接加一个_0
                index = Integer.parseInt(lastPart);
            } catch (NumberFormatException ex) {
                //直接加一个_0，然后去+1得到_1
                baseName = baseName + "_" + "0";
                nameParts = baseName.split("_");
            }
        } else {
            //直接加一个_0，然后去+1得到_1
            baseName = baseName + "_" + "0";
            nameParts = baseName.split("_");
        }

        //递增index，直到找到一个不存在于列表中的名称为止
        boolean shouldContinue = true;
        // The counter increases until the name is not among the loaded names. Only up to 1000000
        // names are loaded for this check.
        do {
            index++;
            //计算新的 name
            StringBuilder checkNameBuilder = new StringBuilder();
            // All parts except the last are joined back with "_", and the last is replaced by the
            // counter. For example, "line_3" tries "line_4" first, "abc" becomes "abc_0" and then
            // "abc_1", and "a_b" becomes "a_b_0" and then "a_b_1".
            for (int i = 0; i < nameParts.length - 1; i++) {
                if (i > 0) {
                    checkNameBuilder.append("_");
                }
                checkNameBuilder.append(nameParts[i]);
            }
            String checkName = checkNameBuilder + "_" + index;
            String finalCheckName = checkName;
            if (!existingNames.stream().anyMatch(name -> name.equals(finalCheckName))) {
                shouldContinue = false;
                baseName = finalCheckName;
            }
        } while (shouldContinue);

        return baseName;
    }


    /**
     * This replaces every $key$ in the template with the map value, using an empty string for
     * null. For example, "$alarm_name$ at $trigger_time$" with alarm_name=Overheat and
     * trigger_time=10:00 gives "Overheat at 10:00". An empty map returns null.
     */
    private static String formatMessage(String messageFormat, Map<String, Object> alarmMessage) {
        if (MapUtils.isEmpty(alarmMessage)) {
            return null;
        }
        for (Map.Entry<String, Object> entry : alarmMessage.entrySet()) {
            // The key is put into the regex and the value into the replacement without quoting, so
            // a '$' or '\' in a value can make replaceAll throw. The catch only logs, and that
            // placeholder stays in the message.
            String pattern = "\\$" + entry.getKey() + "\\$";
            String checkPattern = String.format("$%s$", entry.getKey());

            if (messageFormat.contains(checkPattern)) {
                try {
                    // 如果包含整个字符串，则正常替换
                    messageFormat = messageFormat.replaceAll(pattern, entry.getValue() != null ?
                            entry.getValue().toString() : "");
                } catch (Exception e) {
                    // 如果出现异常，则进行相应的错误处理
                    logger.error("iiot_forwardconfig formatMessage异常：", e);
                    logger.info("entry.getValue():" + entry.getValue());
                    e.printStackTrace();
                }

            }
        }
        return messageFormat;
    }
}
