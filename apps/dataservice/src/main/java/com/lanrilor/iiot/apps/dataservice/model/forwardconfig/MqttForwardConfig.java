/*
 * Defines the MQTT forwarding-configuration business model and the services that turn reported or
 * alarm data into published MQTT messages. initForwardConfig flattens each enabled configuration
 * and its protocol record into a row of iiot_forwardconfig_cache, creating a message-transfer
 * record for working-data configurations. The matching methods query that cache and return the
 * matching configuration records, and the two handler methods then render messages and send them
 * through iiot_forward_client_mqtt. Create, update, delete, enable and disable commit first and
 * then publish an "mqtt|action|ids" notice on a Redis channel. Subscriptions share a static map
 * keyed by "forwardId|topic" that holds callback model/method pairs.
 */
package com.lanrilor.iiot.apps.dataservice.model.forwardconfig;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.CacheMapUtils;
import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.common.JSONHelper;
import com.lanrilor.iiot.apps.dataservice.common.PropertyUtil;
import com.lanrilor.iiot.apps.dataservice.common.RandomHelper;
import com.lanrilor.iiot.apps.dataservice.common.TempObj;
import com.lanrilor.iiot.apps.dataservice.common.TransferHelper;
import com.lanrilor.iiot.apps.dataservice.common.message.Data;
import com.lanrilor.iiot.apps.dataservice.common.message.Entity;
import com.lanrilor.iiot.apps.dataservice.common.message.MQTTSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.Message;
import com.lanrilor.iiot.apps.dataservice.common.message.SendMsg;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ListProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.MapProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: Mqtt转发配置 函数
 */
@SDK.Model(name = "iiot_forwardconfig_mqtt", parent = {"iiot_forwardconfig", "iiot_factory_scope"}, type = SDK.Model.ModelType.Buss, displayName = "Mqtt转发配置")
public class MqttForwardConfig extends Model {

    // Not stored. It only carries the protocol key "mqtt", which is the same value written as the
    // cache row's type and used as a filter on it.
    static Property type_key = Property.String()
            .isStore(Bool.False)
            .displayName("协议类型key")
            .defaultValue("mqtt");

    // Not stored. It only gives the display name of the protocol type.
    static Property type_value = Property.String()
            .isStore(Bool.False)
            .displayName("协议类型名称")
            .defaultValue("MQTT");

    // Required, indexed reference to the MQTT protocol record. Its id becomes forward_id in the
    // cache and the send message, the key of ForwardCache.last_reportdata_time, and the first half
    // of every subscription key.
    static Property forward_id = Property.ManyToOne("iiot_forward_mqtt")
            .displayName("关联协议配置")
            .isRequired()
            .isDbIndex();

    // Only "subscribe" makes initForwardConfig start a consumer for the referenced protocol.
    // "publish" configurations are only cached.
    static Property rw_model = Property.Enum()
            .displayName("读写模式")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("publish", "发布");
                put("subscribe", "订阅");
            }})
            .defaultValue("publish");

    // Configurations set to "time" are matched only on cycle runs (isCycleForward true). "direct"
    // and "valuechange" are matched only on ordinary report or alarm runs.
    static Property dispatcher_config = Property.Enum()
            .displayName("发送方式设置")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("direct", "上报即转发");
                put("time", "定时");
                put("valuechange", "值变化");
            }})
            .defaultValue("valuechange");

    // Copied into the cache row as time_period. This model does not interpret it further.
    static Property time_period = Property.Integer()
            .displayName("定时周期")
            .defaultValue(1000);
    // Chooses whether the timed schedule is based on project start or on absolute_time. The value
    // is only copied into the cache here.
    static Property time_mode = Property.Enum()
            .displayName("定时发送方式")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("start", "工程启动时间");
                put("absolute_time", "绝对时间");
            }})
            .defaultValue("start");
    // Copied into the cache row as absolute_time for the "absolute_time" timing mode.
    static Property absolute_time = Property.DateTime()
            .displayName("定时发送绝对时间");
    // Option keys are the strings "0" to "2". The handlers read the cached value with getInt to
    // fill MQTTSendMsg.PublishQosLevel, and debugConfig parses it with Integer.valueOf.
    static Property publish_qos_level = Property.Enum()
            .displayName("发布服务等级")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("0", "QoS0");
                put("1", "QoS1");
                put("2", "QoS2");
            }})
            .defaultValue("0");
    // Read by addSubscribeByForwardConfigId, which parses it through toString and falls back to
    // QoS 0 when it is null.
    static Property sub_qos_level = Property.Enum()
            .displayName("订阅服务等级")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("0", "QoS0");
                put("1", "QoS1");
                put("2", "QoS2");
            }})
            .defaultValue("0");
    // Copied into the cache row and into MQTTSendMsg.Retain. It is also passed to the consumer
    // when a subscription is registered.
    static Property is_retain = Property.Boolean()
            .displayName("是否保留");

    // Cached as model_id. For alarm configurations a blank value matches alarms from any entity.
    static Property thing_model_id = Property.String()
            .displayName("关联物模型");
    // When true, every entity of the linked thing model matches. When false, only the ids in
    // thing_entity_ids match.
    static Property use_all_entity = Property.Boolean()
            .displayName("应用全实体")
            .defaultValue(false);

    // Stored as a list of TempObj entries. initConfigCache keeps only each entry's id for the
    // cache's entity_ids list.
    static Property thing_entity_ids = Property.List(TempObj.class)
            .length(10000)
            .displayName("需要监听的设备实体ID集合");

    // Splits the two matching paths. "working_data" rows are searched per reported entity's model,
    // and "alarm" rows are searched for each alarm.
    static Property event_mode = Property.Enum()
            .displayName("转发事件类型")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("working_data", "工况数据");
                put("alarm", "报警事件");
            }})
            .defaultValue("working_data");

    // Used unchanged as the publish topic, and as the second half of the subscription key
    // "forwardId|topic".
    static Property custom_topic = Property.String()
            .displayName("主题格式")
            .isRequired();
    // Blank means no transfer step. The cache then marks use_all_property, so any reported
    // property matches.
    static Property message_format = Property.Text()
            .displayName("消息格式");
    // A LinkedHashMap keeps the options in the order json, xml, custom, while the other enums here
    // use HashMap.
    static Property message_format_type = Property.Enum()
            .displayName("消息格式类型")
            .values(new LinkedHashMap<String, String>() {{
                put("json", "json");
                put("xml", "xml");
                put("custom", "custom");
            }})
            .defaultValue("json");
    // Copied with variable_flag and kv_separator into the message-transfer record that renders the
    // message format.
    static Property terminator = Property.String()
            .displayName("终止符")
            .defaultValue("%");
    static Property variable_flag = Property.String()
            .displayName("变量标识符")
            .defaultValue("$");
    static Property kv_separator = Property.String()
            .displayName("键值对分隔符")
            .defaultValue(":");
    // Defaults to an empty map. It is copied into the transfer record together with the other
    // formatting fields.
    static Property data_binding = Property.Map()
            .displayName("数据关联 ")
            .defaultValue(new HashMap<>());


    // Copied into the transfer record alongside the message format.
    static Property expression = Property.String()
            .displayName("表达式");

    // Stored as a string. The cache gets 0 when it is null.
    static Property consumer_dead_band = Property.String()
            .displayName("死区");

    // reportDataMap maps each reported entity id to the set of property ids it reported. For each
    // entity, the method resolves the entity's model through the cache's getModelId and searches
    // working-data MQTT cache rows for that model. It then applies the dispatcher and entity rules
    // and asks getMatchConfigId for the configuration id. It returns null for null or empty input
    // or when nothing matches, otherwise the matching configuration records browsed from rs.
    public RecordSet matchingConfigByReportData(RecordSet rs, Map<String, Set<String>> reportDataMap, Boolean isCycleForward) {
        if (Objects.isNull(reportDataMap) || reportDataMap.size() == 0) {
            return null;
        }
        //所有数据实体id集合
        Set<String> entityIds = reportDataMap.keySet();
        // A set, so a configuration hit by several entities in one report is returned only once.
        // For example, E1 and E2 both matching configuration A still yield just {A}.
        Set<String> config_ids = new HashSet<>();
        //获取转发配置缓存模型
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        for (String entityId : entityIds) {
            // The model is resolved per entity, so entities of different models in one report are
            // matched against different configuration rows.
            String modelId = configCacheRs.call("getModelId", entityId);
            //按物模型获取工况数据类型的mqtt转发配置
            Filter filter = Filter.AND(
                    Filter.equal("model_id", modelId),
                    Filter.equal("type", "mqtt"),
                    Filter.equal("event_mode", "working_data")
            );
            if (isCycleForward) {
                //循环上报只匹配定时转发配置
                filter.and(Filter.equal("dispatcher_config", "time"));
            }
            // Up to 10000 cache rows, from offset 0, with no ordering.
            RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
            if (Objects.isNull(configRs) || !configRs.any()) {
                continue;
            }
            for (RecordSet config : configRs) {
                // Timed configurations are sent only from cycle runs, so an ordinary report drops
                // them here even if the query returned them.
                if (!isCycleForward && "time".equals(config.getStr("dispatcher_config"))) {
                    //本次不是循环转发，忽略定时转发配置
                    continue;
                }
                Boolean use_all = config.getBoolean("use_all_entity");
                if (use_all) {
                    //应用全实体
                    String matchForwardConfigId = getMatchConfigId(config, reportDataMap, entityId);
                    if (StringUtils.isNotBlank(matchForwardConfigId)) {
                        config_ids.add(matchForwardConfigId);
                    }
                } else {
                    //指定实体
                    List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                    if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                        continue;
                    }
                    // Scanning the chosen ids only decides membership: at most one real match per
                    // entity, and the set absorbs any repeat.
                    for (String choose_entity_id : choose_entity_ids) {
                        // Only the listed entity that is the current reported entity is considered.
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
        // An empty set gives null rather than an empty record set, so callers must null-check.
        if (config_ids.size() == 0) {
            return null;
        } else {
            return rs.browse(config_ids);
        }
    }

    // When use_all_property is set (blank message format or a wildcard variable), the
    // configuration id is returned whatever was reported. Otherwise the cached property_ids must
    // share at least one id with the entity's reported set. Example: property_ids [temp, hum] with
    // reported {hum} returns the id, while reported {pressure} returns null.
    private String getMatchConfigId(RecordSet config, Map<String, Set<String>> reportDataMap, String entityId) {
        Boolean useAllProperty = config.getBoolean("use_all_property");
        if (useAllProperty) {
            return config.getStr("forward_config_id");
        }
        // initConfigCache writes property_ids only when the transfer variables name at least one
        // property, so a configuration without them never matches here.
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


    // alarmMap must carry the alarm's "entity_id". Unlike the report path, the query is not
    // narrowed by model, so each row is checked in turn. A row with a blank model matches every
    // alarm. Otherwise the row's model must equal the entity's model, and then the all-entity flag
    // or the chosen entity list decides. It returns null when nothing matches.
    public RecordSet matchingConfigByAlarmData(RecordSet rs, Map<String, Object> alarmMap, Boolean isCycleForward) {
        if (Objects.isNull(alarmMap)) {
            return null;
        }
        Set<String> config_ids = new HashSet<>();
        String entityId = (String) alarmMap.get("entity_id");
        //获取转发配置缓存模型
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        //获取物模型id
        String modelId = configCacheRs.call("getModelId", entityId);
        // Only type and event mode are filtered in the query, because rows without a model must
        // also be considered.
        Filter filter = Filter.AND(
                Filter.equal("type", "mqtt"),
                Filter.equal("event_mode", "alarm")
        );
        if (isCycleForward) {
            filter.and(Filter.equal("dispatcher_config", "time"));
        }
        // No row at all ends the method early with null.
        RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
        if (Objects.isNull(configRs) || !configRs.any()) {
            return null;
        }
        for (RecordSet config : configRs) {
            // As on the report path, timed alarm configurations are skipped outside cycle runs.
            if (!isCycleForward && "time".equals(config.getStr("dispatcher_config"))) {
                //本次不是循环转发，忽略定时转发配置
                continue;
            }
            String configModelId = config.getStr("model_id");
            String forwardConfigId = config.getStr("forward_config_id");
            // This runs after the dispatcher check, so a model-less timed configuration is still
            // excluded from non-cycle runs.
            if (StringUtils.isBlank(configModelId)) {
                //无物模型配置
                config_ids.add(forwardConfigId);
                continue;
            }
            // A null resolved model never equals a non-blank configured model, so such rows are
            // skipped.
            if (!configModelId.equals(modelId)) {
                continue;
            }
            Boolean use_all = config.getBoolean("use_all_entity");
            if (use_all) {
                //应用全实体
                config_ids.add(forwardConfigId);
            } else {
                //指定实体
                List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                    continue;
                }
                // An exact id match against the chosen entities, for example alarm entity E3
                // against [E1, E3] matches.
                if (choose_entity_ids.contains(entityId)) {
                    config_ids.add(forwardConfigId);
                }
            }
        }
        if (config_ids.size() == 0) {
            return null;
        } else {
            return rs.browse(config_ids);
        }

    }


    /**
     * 处理 alarm 类型消息并发送
     *
     * @param rs      记录集，包含转发配置信息
     * @param message 消息对象
     * @return 发送是否成功
     */
    public boolean handlerMatchAlarmMessage(RecordSet rs, Object message) {
        // 校验输入参数
        if (Objects.isNull(rs) || rs.size() != 1) {
            // Messages are built and sent per configuration, so rs must hold exactly one record.
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，rs参数异常");
            return false;
        }
        // A null message returns false without logging.
        if (Objects.isNull(message)) {
            return false;
        }

        // 从缓存模型中获取转发配置信息
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", rs.getId()), 1, 0, "");
        // The configuration must already have a cache row from initForwardConfig. Topic, QoS,
        // retain and client id are all read from that row, not from the stored record.
        if (Objects.isNull(configCacheRs) || !configCacheRs.any()) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", rs.getId());
            return false;
        }

        // 生成待发送的报警消息
        List<String> sendMsgs = (List<String>) rs.call("getAlarmSendMsg", message);

        // A null or empty message list returns false before anything is sent or the last-report
        // timestamp is touched.
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return false;
        }
        // 提取配置信息中的自定义主题和转发ID
        String custom_topic = configCacheRs.getStr("custom_topic");
        // The protocol id is used both for routing in the client model and as the key of the
        // last-report timestamp.
        String forward_id = configCacheRs.getStr("forward_id");

        // 构建 MQTT 消息发送对象
        SendMsg sendMsg = new MQTTSendMsg();
        sendMsg.Topic = custom_topic;
        sendMsg.ForwardId = forward_id;
        // Carries the configuration id so the client model can tell which configuration the send
        // belongs to.
        sendMsg.ForwardConfigId = rs.getId();
        ((MQTTSendMsg) sendMsg).Retain = configCacheRs.getBoolean("is_retain");
        ((MQTTSendMsg) sendMsg).PublishQosLevel = configCacheRs.getInt("publish_qos_level");

        //调试模式下客户端id加前缀
        String clientId = configCacheRs.getStr("client_id");
        // Only the exact config value "true" counts. For example, a cached client id "gw01"
        // becomes "debug_gw01".
        String isDebug = ConfigUtils.get("isdebug");
        if ("true".equals(isDebug)) {
            clientId = "debug_" + clientId;
        }
        ((MQTTSendMsg) sendMsg).ClientId = clientId;
        // The whole list produced by getAlarmSendMsg goes out in one send call on the same topic.
        sendMsg.SendMessage = sendMsgs;

        // 更新缓存中的最后数据时间
        ForwardCache.last_reportdata_time.put(forward_id, System.currentTimeMillis());

        // 通过mqtt客户端模型发送
        return (Boolean) rs.getMeta().get("iiot_forward_client_mqtt").call("send", sendMsg);
    }

    /**
     * 处理上报数据类型消息并发送
     *
     * @param rs      记录集，包含转发配置信息
     * @param message 消息对象
     * @return 发送是否成功
     */
    public boolean handlerMatchReportMessage(RecordSet rs, Object message) {

        // Same steps as the alarm handler. The only difference is that messages come from
        // getReportSendMsg.
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，rs参数异常");
            return false;
        }

        // 校验输入参数
        if (Objects.isNull(message)) {
            return false;
        }

        // 从缓存模型中获取转发配置信息
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", rs.getId()), 1, 0, "");
        // Without a cache row for this configuration id nothing can be sent, so the method logs a
        // warning and returns false.
        if (Objects.isNull(configCacheRs) || !configCacheRs.any()) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", rs.getId());
            return false;
        }

        // 生成待发送的上报消息
        List<String> sendMsgs = (List<String>) rs.call("getReportSendMsg", message);

        // An empty render result means nothing to publish for this report, so the send and the
        // timestamp update are skipped.
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return false;
        }
        // 提取配置信息中的自定义主题和转发ID
        String custom_topic = configCacheRs.getStr("custom_topic");
        // Like the alarm path, the protocol id keys ForwardCache.last_reportdata_time and routes
        // the send.
        String forward_id = configCacheRs.getStr("forward_id");

        // 构建 MQTT 消息发送对象
        SendMsg sendMsg = new MQTTSendMsg();
        sendMsg.Topic = custom_topic;
        sendMsg.ForwardId = forward_id;
        // rs.getId() is the configuration id, the same key used to find the cache row above.
        sendMsg.ForwardConfigId = rs.getId();
        ((MQTTSendMsg) sendMsg).Retain = configCacheRs.getBoolean("is_retain");
        ((MQTTSendMsg) sendMsg).PublishQosLevel = configCacheRs.getInt("publish_qos_level");

        //调试模式下客户端id加前缀
        String clientId = configCacheRs.getStr("client_id");
        // Debug mode prefixes "debug_" to the cached client id, which may already carry a replica
        // suffix from initConfigCache.
        String isDebug = ConfigUtils.get("isdebug");
        if ("true".equals(isDebug)) {
            clientId = "debug_" + clientId;
        }
        ((MQTTSendMsg) sendMsg).ClientId = clientId;
        // Each rendered string becomes one entry of the outgoing MQTTSendMsg.
        sendMsg.SendMessage = sendMsgs;

        // 更新缓存中的最后数据时间
        ForwardCache.last_reportdata_time.put(forward_id, System.currentTimeMillis());

        // 通过mqtt客户端模型发送
        return (Boolean) rs.getMeta().get("iiot_forward_client_mqtt").call("send", sendMsg);
    }


    // <转发协议id|订阅topic, <回调model名称,方法名>>：高码规则引擎按订阅配置注册的回调
    private static final Map<String, Set<List<String>>> subscribeCallbacks = new ConcurrentHashMap<>();

    /**
     * 订阅转发配置的主题，收到消息时回调 callBackModel.callBackService(forwardId, clientId, topic, msg, subTopic)
     */
    public void addSubscribeByForwardConfigId(RecordSet rs, String forwardConfigId, String callBackModel, String callBackService) {
        // Reads the configuration's protocol, topic, subscribe QoS and retain flag, plus the
        // protocol's client id. It adds the callback pair under "forwardId|topic" and then
        // registers this model's onSubscribeMessage with the MQTT consumer, so one consumer
        // subscription serves all callbacks on that key.
        Map<String, Object> config = getSubscribeConfig(rs, forwardConfigId);
        String forwardId = (String) config.get("forward_id");
        String topic = (String) config.get("custom_topic");
        // Example key: "f1|plant/+/data". A concurrent key set is created on first use. The
        // model/method pair is compared as a list by value, so registering the same pair twice
        // keeps a single entry.
        subscribeCallbacks.computeIfAbsent(forwardId + "|" + topic, k -> ConcurrentHashMap.newKeySet()).add(Arrays.asList(callBackModel, callBackService));
        // The client id is first passed through the client model's getFinalClientId before
        // reaching the consumer.
        String clientId = (String) rs.getMeta().get("iiot_forward_client_mqtt").call("getFinalClientId", config.get("client_id"));
        // A null level gives QoS 0. Otherwise the value's string form is parsed, for example "1"
        // becomes 1.
        Integer qos = config.get("sub_qos_level") == null ? 0 : Integer.valueOf(config.get("sub_qos_level").toString());
        // Every message for this subscription is delivered to onSubscribeMessage of
        // iiot_forwardconfig_mqtt, which fans it out to the registered pairs.
        rs.getMeta().get("iiot_mqtt_consumer").call("addSubscribeCallbackCache", forwardId, clientId, topic, qos,
                (Boolean) config.get("is_retain"), "iiot_forwardconfig_mqtt", "onSubscribeMessage");
    }

    /**
     * 取消转发配置主题上的回调，没有回调后取消订阅
     */
    public void removeSubscribeByForwardConfigId(RecordSet rs, String forwardConfigId, String callBackModel, String callBackService) {
        // Looks up the same key as addSubscribeByForwardConfigId. The consumer subscription is
        // dropped only when no callback remains on it.
        Map<String, Object> config = getSubscribeConfig(rs, forwardConfigId);
        String forwardId = (String) config.get("forward_id");
        String topic = (String) config.get("custom_topic");
        // With no entry registered, a throwaway empty set is returned, so the isEmpty branch below
        // still runs and asks the consumer to remove the subscription.
        Set<List<String>> callbacks = subscribeCallbacks.getOrDefault(forwardId + "|" + topic, new HashSet<>());
        callbacks.remove(Arrays.asList(callBackModel, callBackService));
        // Removing the map entry before the consumer call means new registrations on this key
        // start a fresh set.
        if (callbacks.isEmpty()) {
            subscribeCallbacks.remove(forwardId + "|" + topic);
            rs.getMeta().get("iiot_mqtt_consumer").call("removeSubscribeCache", forwardId, config.get("client_id"), topic,
                    "iiot_forwardconfig_mqtt", "onSubscribeMessage");
        }
    }

    /**
     * iiot_mqtt_consumer 收到订阅主题的消息，交给该主题上注册的回调
     */
    public void onSubscribeMessage(RecordSet rs, String forwardId, String clientId, String topic, String msg, String subTopic, Map<String, Object> extInfo) {
        // Lookup uses subTopic, the topic as registered, not the concrete topic the message
        // arrived on. A wildcard subscription therefore still finds its callbacks. Each callback
        // is invoked in turn with the same five arguments, and extInfo is not forwarded.
        for (List<String> callback : subscribeCallbacks.getOrDefault(forwardId + "|" + subTopic, new HashSet<>())) {
            rs.getMeta().get(callback.get(0)).call(callback.get(1), forwardId, clientId, topic, msg, subTopic);
        }
    }

    // 转发配置的协议id、主题、订阅等级、保留标识以及转发协议的客户端id
    private Map<String, Object> getSubscribeConfig(RecordSet rs, String forwardConfigId) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        // The search result row is copied into a HashMap so client_id can be added. get(0) means
        // the configuration id must exist.
        Map<String, Object> config = new HashMap<>(rs.search(Filter.equal("id", forwardConfigId), Arrays.asList("forward_id", "custom_topic", "sub_qos_level", "is_retain"), 1, 0, "").get(0));
        // A second lookup, on the protocol record, supplies the client id that the configuration
        // row itself lacks.
        config.put("client_id", rs.getMeta().get("iiot_forward_mqtt").search(Filter.equal("id", config.get("forward_id")),
                Collections.singletonList("client_id"), 1, 0, "").get(0).get("client_id"));
        return config;
    }

    /**
     * 初始化启用的mqtt转发配置缓存，订阅模式下启动消费者
     *
     * @param rs
     */
    public void initForwardConfig(RecordSet rs, Filter filter) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Loads up to 100000 configuration rows with all fields. Each row is checked for
        // enablement individually below.
        List<Map<String, Object>> forwardConfigList = rs.search(filter, Collections.singletonList("*"), 100000, 0, "");
        logger.info(String.format("转发服务--> mqtt转发配置初始化转发配置数量为%s", Objects.isNull(forwardConfigList) ? 0 : forwardConfigList.size()));
        // Local to this call, so each protocol's consumer is started at most once per
        // initialization, by its first subscribe configuration encountered.
        Set<String> startedForwardSet = new HashSet<>();
        for (Map<String, Object> forwardConfigMap : forwardConfigList) {
            // Errors are caught per configuration, so one broken record is logged with its full
            // content and the rest still load.
            try {
                String rwModel = (String) forwardConfigMap.get("rw_model");
                String forwardId = (String) forwardConfigMap.get("forward_id");
                String eventMode = (String) forwardConfigMap.get("event_mode");
                String configIsEnable = (String) forwardConfigMap.get("is_enable");
                // Only the string "1" counts as enabled. Null or any other value skips the
                // configuration.
                if (!"1".equals(configIsEnable)) {
                    continue;
                }
                // The protocol record supplies prefixes, cache settings and client id for the
                // cache row.
                List<Map<String, Object>> forwardMapList = rs.getMeta().get("iiot_forward_mqtt").search(Filter.equal("id", forwardId), Arrays.asList("*"), 1, 0, "");
                if (Objects.isNull(forwardMapList) || forwardMapList.isEmpty()) {
                    logger.warn("转发服务-->mqtt转发配置初始化异常，未找到ID为【{}】的转发协议信息", forwardId);
                    continue;
                }
                Map<String, Object> forwardMap = forwardMapList.get(0);
                //mqtt转发协议不可用时，后续配置也不可用
                if (forwardMap.get("is_enable").equals("0")) {
                    continue;
                }

                //工况数据需要关联数据转换模型
                RecordSet transfer = null;
                // Only working-data configurations get a transfer record. Alarm configurations
                // reach initConfigCache with a null transfer.
                if ("working_data".equals(eventMode)) {
                    transfer = getTransferRs(rs, forwardConfigMap);
                }
                //初始化缓存信息
                initConfigCache(rs, forwardConfigMap, forwardMap, transfer);
                //订阅模式下每个转发协议只启动一次消费者
                if ("subscribe".equals(rwModel) && !startedForwardSet.contains(forwardId)) {
                    startedForwardSet.add(forwardId);
                    String forwardConfigId = (String) forwardConfigMap.get("id");
                    logger.info("转发服务，mqtt客户端准备启动，转发协议id:{}, 配置id:{}", forwardId, forwardConfigId);
                    rs.getMeta().get("iiot_mqtt_consumer").call("init", forwardId, forwardConfigId);
                }
            } catch (Exception ex) {
                logger.error("mqtt转发配置初始化失败，forwardConfigMap信息：" + JSON.toJSONString(forwardConfigMap), ex);
            }
        }
    }

    // A configuration's transfer record is identified by bus_id equal to the configuration id. An
    // existing record has its six formatting fields refreshed, otherwise a new record of type
    // "forward" is created with them. initConfigCache then reads the record's variables.
    private RecordSet getTransferRs(RecordSet rs, Map<String, Object> forwardConfig) {
        String forwardConfigId = (String) forwardConfig.get("id");
        RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_model");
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

    // Builds one flat cache row from the configuration and its protocol and works out which
    // properties trigger it. The row is then upserted by forward_config_id. The matching methods
    // and handlers read only this row, so any field they need must be put here.
    private void initConfigCache(RecordSet rs, Map<String, Object> forwardConfigMap, Map<String, Object> forwardMap, RecordSet transfer) {
        Set<String> property_ids = new HashSet<>();
        String messageFormat = (String) forwardConfigMap.get("message_format");
        String forwardConfigId = (String) forwardConfigMap.get("id");
        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("type", "mqtt");
        cacheMap.put("model_id", forwardConfigMap.get("thing_model_id"));
        // A blank format is stored as "", and the same blank check later sets use_all_property.
        cacheMap.put("message_format", StringUtils.isNotBlank(messageFormat) ? messageFormat : "");
        cacheMap.put("use_all_entity", forwardConfigMap.get("use_all_entity"));
        // Starts false and is switched on below only for a blank format or a wildcard variable.
        cacheMap.put("use_all_property", false);
        cacheMap.put("name", forwardConfigMap.get("name"));
        // A missing dead band is cached as 0.
        cacheMap.put("consumer_dead_band", Objects.isNull(forwardConfigMap.get("consumer_dead_band")) ? 0 : forwardConfigMap.get("consumer_dead_band"));
        List<String> thing_entity_ids;
        // The entity list may arrive as a JSON string or as an already-parsed structure. The
        // second case is serialized with fastjson and parsed again, so both end as TempObj lists.
        // Example: [{"id":"e1"},{"id":"e2"}] gives ["e1","e2"].
        if (forwardConfigMap.get("thing_entity_ids") != null && !StringUtils.isBlank(forwardConfigMap.get("thing_entity_ids").toString())) {
            if (forwardConfigMap.get("thing_entity_ids") instanceof String) {
                thing_entity_ids = JSON.parseArray((String) forwardConfigMap.get("thing_entity_ids"), TempObj.class).stream().map(TempObj::getId).collect(Collectors.toList());
            } else {
                thing_entity_ids = JSON.parseArray(JSON.toJSONString(forwardConfigMap.get("thing_entity_ids")), TempObj.class).stream().map(TempObj::getId).collect(Collectors.toList());
            }
        } else {
            thing_entity_ids = new ArrayList<>();
        }
        cacheMap.put("entity_ids", thing_entity_ids);
        cacheMap.put("forward_config_id", forwardConfigId);
        cacheMap.put("rw_model", forwardConfigMap.get("rw_model"));
        cacheMap.put("dispatcher_config", forwardConfigMap.get("dispatcher_config"));
        cacheMap.put("custom_topic", forwardConfigMap.get("custom_topic"));
        cacheMap.put("forward_id", forwardConfigMap.get("forward_id"));
        cacheMap.put("forward_name", forwardConfigMap.get("name"));
        cacheMap.put("is_retain", forwardConfigMap.get("is_retain"));
        cacheMap.put("publish_qos_level", forwardConfigMap.get("publish_qos_level"));
        cacheMap.put("sub_qos_level", forwardConfigMap.get("sub_qos_level"));
        cacheMap.put("event_mode", forwardConfigMap.get("event_mode"));
        cacheMap.put("time_period", forwardConfigMap.get("time_period"));
        cacheMap.put("time_mode", forwardConfigMap.get("time_mode"));
        cacheMap.put("absolute_time", forwardConfigMap.get("absolute_time"));
        // Missing or blank topic prefixes are stored as "" so readers never get null.
        cacheMap.put("send_topic_prefix", StringUtils.isNotBlank((String) forwardMap.get("send_topic_prefix")) ? forwardMap.get("send_topic_prefix") : "");
        cacheMap.put("receive_topic_prefix", StringUtils.isNotBlank((String) forwardMap.get("receive_topic_prefix")) ? forwardMap.get("receive_topic_prefix") : "");
        // Protocol-level cache settings fall back to false and 0 when absent.
        cacheMap.put("is_cache", forwardMap.get("is_cache") != null ? forwardMap.get("is_cache") : false);
        cacheMap.put("cache_time", forwardMap.get("cache_time") != null ? forwardMap.get("cache_time") : 0);
        String clientId = (String) forwardMap.get("client_id");
        // In the two distributed deployment modes each replica gets its own client id. For example
        // "gw01" on replica "r2" becomes "gw01_r2".
        if ("distributed".equals(DataServiceConstant.DEPLOYMENT) || "docker-distributed".equals(DataServiceConstant.DEPLOYMENT)) {
            clientId = clientId + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
        }
        cacheMap.put("client_id", clientId);
        // No message format means the whole report is forwarded, so any reported property should
        // trigger this configuration.
        if (StringUtils.isBlank(messageFormat)) {
            cacheMap.put("use_all_property", true);
        } else {
            // Alarm configurations have no transfer record and keep use_all_property false without
            // property_ids.
            if (Objects.isNull(transfer) || !transfer.any()) {
                //没有数据转换模型，不需要特别处理
            } else {
                Set<String> variables = (Set<String>) transfer.call("getVariables");
                // A variable containing "#" is treated as a wildcard, which again means every
                // property triggers the configuration.
                if (variables.stream().anyMatch(u -> u.contains("#"))) {
                    cacheMap.put("use_all_property", true);
                    cacheMap.put("use_wildcard", true);
                } else {
                    // Otherwise the variables are reduced to property ids. "._entityId" is dropped
                    // because it is removed from the property ids and never used for matching.
                    Set<String> pids = TransferHelper.getPidsByVariables(variables);
                    pids.remove("._entityId");
                    // If nothing remains, property_ids is not written and getMatchConfigId returns
                    // null for this configuration.
                    if (pids.size() > 0) {
                        property_ids.addAll(pids);
                        cacheMap.put("property_ids", new ArrayList<>(property_ids));
                    }
                }
            }
        }
        //写入转发配置缓存
        RecordSet cache_manager = rs.getMeta().get("iiot_forwardconfig_cache");
        // Upsert keyed by configuration id. Re-running initialization updates the existing row
        // instead of adding a duplicate.
        RecordSet cache_info_rs = cache_manager.find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
        //处理空值
        CacheMapUtils.putNotNull(cacheMap);
        if (cache_info_rs != null && cache_info_rs.any()) {
            cache_info_rs.update(cacheMap);
        } else {
            cache_manager.create(cacheMap);
        }

    }


    //region 数据探索增删改查
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 创建数据
        RecordSet createResult = rs.callSuper(MqttForwardConfig.class, "create", valuesList);
        // 刷入数据库
        rs.getMeta().flush();
        // Commits before publishing, so the ids in the Redis notice already refer to committed
        // records.
        rs.getMeta().commit();
        // 通过redis发布配置变更消息
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Created ids are joined with commas, for example "mqtt|add|a1,a2".
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("mqtt|add|%s", idStr);
        // All change notices for MQTT configurations go to the iiot:queue:data:forward_config
        // channel, prefixed with "mqtt".
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return createResult;
    }

    // Rejects a null or empty selection with an AppException. Otherwise it deletes, commits and
    // publishes "mqtt|delete|ids".
    @Override
    public boolean delete(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择要删除的数据");
        }
        rs.callSuper(MqttForwardConfig.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        // 通过redis发布配置变更消息
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The ids are read from rs after the delete call and are used only to build the notice.
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("mqtt|delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return true;
    }

    // Delegates to the parent update, commits, and publishes "mqtt|update|ids" for the updated
    // records.
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        RecordSet updateResult = rs.callSuper(MqttForwardConfig.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        // 通过redis发布配置变更消息
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("mqtt|update|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return updateResult;
    }

    //endregion

    //region 启用和停用
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        // Sets is_enable to "1" through the parent update, so this class's update override and its
        // "update" notice are skipped. An "add" notice is published instead.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new IllegalArgumentException("参数异常，请选择要启用的转发配置");
        }
        Map<String, Object> valueKeyMap = new HashMap<String, Object>() {{
            put("is_enable", "1");
        }};
        rs.callSuper(MqttForwardConfig.class, "update", valueKeyMap);
        // 刷入数据库
        rs.getMeta().flush();
        rs.getMeta().commit();
        // 通过redis发布配置变更消息
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        // Enabling is announced as "add", the same action used for new configurations.
        String message = String.format("mqtt|add|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return true;
    }

    // Exactly one record is required. is_enable becomes "0" and the change is announced as
    // "delete" even though the record remains.
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new IllegalArgumentException("参数异常，请选择要停用的转发配置");
        }
        Map<String, Object> valueKeyMap = new HashMap<String, Object>() {{
            put("is_enable", "0");
        }};
        rs.callSuper(MqttForwardConfig.class, "update", valueKeyMap);
        // 刷入数据库
        rs.getMeta().flush();
        rs.getMeta().commit();
        // 通过redis发布配置变更消息
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("mqtt|delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return true;
    }
    //endregion

    //region 复制转发配置
    @SDK.MethodService(description = "转发配置复制")
    public RecordSet forwardConfigCopy(RecordSet rs) {
        // Copies one configuration into a new record with a generated name. It fails if the
        // selection is not exactly one record or the record cannot be read.
        if (Objects.isNull(rs) || rs.size() != 1) {
            //每次仅允许复制一个转发配置
            throw new AppException("RecordSet参数异常，请检查");
        }
        // Reads every field so the copy carries over the full configuration.
        List<Map<String, Object>> searchMapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, "");
        if (!Objects.isNull(searchMapList) && !searchMapList.isEmpty()) {
            Map<String, Object> map = searchMapList.get(0);
            // The parent configuration model derives the new name from the original name and this
            // model's name.
            String newName = rs.getMeta().get("iiot_forwardconfig").call("copyedByName", "iiot_forwardconfig_mqtt", map.get("name"));
            map.put("name", newName);
            //置空当前id
            map.remove("id");
            return rs.create(map);
        } else {
            throw new AppException(String.format("未找到id为【%s】的mqtt转发配置信息", rs.getId()));
        }
    }
    //endregion

    //region 配置测试
    @SDK.MethodService(description = "转发配置调试")
    public List<String> debugConfig(RecordSet rs, Map<String, Object> values) {
        // debug: 0 直接发送
        if (!values.containsKey("debug")) {
            // The debug, use_all_entity, thing model, protocol and topic values must be present
            // before any lookup runs. Alarm configurations are rejected.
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
        if (!values.containsKey("custom_topic") || Objects.isNull(values.get("custom_topic"))) {
            throw new IllegalArgumentException("主题格式不能为空");
        }
        String eventMode = (String) values.get("event_mode");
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
        Map data_binding = (Map) values.get("data_binding");
        String expression = (String) values.get("expression");

        // A millisecond timestamp gives a unique bus_id for the temporary transfer record, which
        // is deleted before each later return.
        String debug_id = "debug_" + System.currentTimeMillis();
        RecordSet forwardRs = rs.getMeta().get("iiot_forward_mqtt");
        // Only connection fields are read, since they are all tryConnect needs.
        Optional<Map<String, Object>> forwardOptional = forwardRs.search(Filter.equal("id", forwardId), Arrays.asList("ip", "port", "client_id", "account", "password", "mqtt_version"), 1, 0, "").stream().findFirst();
        if (!forwardOptional.isPresent()) {
            throw new AppException("没有相关转发协议信息");
        }

//        判断能否连接到目标服务器
        Boolean tryConnectResult = (Boolean) forwardRs.call("tryConnect", forwardOptional.get());
        if (!tryConnectResult) {
            result.add(getDebugLog("测试连接失败"));
            return result;
        }


//        构建数据转换对象
        RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_model");
        RecordSet transferRs = transfer_model.create(new HashMap<String, Object>() {{
            put("bus_id", debug_id);
            put("type", "forward");
            put("message_format", message_format);
            put("terminator", terminator);
            put("variable_flag", variable_flag);
            put("kv_separator", kv_separator);
            put("data_binding", data_binding);
            put("expression", expression);
        }});
//        构建物实体和属性id
        String sendContent = null;
        String readyEntityId = null;
        String readyCustomPropertyId = null;
        // Three outcomes. A format with no variables is sent verbatim. A format naming properties
        // picks its first property id. A wildcard format leaves the property to be picked from the
        // entity below.
        if (!StringUtils.isBlank(message_format)) {
            Set<String> variables = (Set<String>) transferRs.call("getVariables");
            if (!variables.stream().anyMatch(u -> u.contains("#"))) {
                Set<String> pids = TransferHelper.getPidsByVariables(variables);
                if (pids.size() == 0) {
                    // 没有变量时直接发送消息格式内容
                    sendContent = message_format;
                } else {
                    // The entity-id placeholder is not a property, so it is removed before
                    // choosing one.
                    pids.remove("._entityId");
                    if (pids.size() > 0) {
                        readyCustomPropertyId = pids.iterator().next();
                    }
                }
            }

        }

        // One timestamp is shared by the Message and the entity's value map key.
        long ts = System.currentTimeMillis();

        // use_all_entity must be a Boolean here. The first entity of the model is used as the
        // sample.
        if ((Boolean) values.get("use_all_entity")) {
            RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(Filter.AND(Filter.equal("model_id", modelId)), 1, 0, "");
            if (entities == null || !entities.any()) {
                result.add(getDebugLog("关联物模型没有任何实体信息，模型id:【" + modelId + "】，调试结束"));
                transferRs.delete();
                return result;
            }
            readyEntityId = entities.getId();
        } else {
            if (values.get("thing_entity_ids") == null) {
                result.add(getDebugLog("关联物模型没有任何已选实体信息，模型id:【" + modelId + "】，调试结束"));
                transferRs.delete();
                return result;
            }
            // Otherwise the first selected entity is used. thing_entity_ids is expected as a list
            // of maps with an "id".
            readyEntityId = (String) ((Map) ((List) values.get("thing_entity_ids")).get(0)).get("id");
        }
        // With no property chosen from the format, the entity's first property is used instead.
        if (StringUtils.isBlank(readyCustomPropertyId)) {
            List<Map<String, Object>> propertyResult = rs.getMeta().get("iiot_thing_property").search(Filter.equal("entity_id", readyEntityId), Arrays.asList("name", "custom_property_id"), 1, 0, "");
            if (propertyResult.size() == 0) {
                result.add(getDebugLog("物实体属性列表为空，请检查，实体id:【" + readyEntityId + "】，调试结束"));
                transferRs.delete();
                return result;
            }
            readyCustomPropertyId = (String) propertyResult.get(0).get("custom_property_id");
        }

//        构建消息体
        // 物模型数据实体的原始数据
        Message oriMsg = new Message();
        // The sample report is shaped like a normal DataReport, which is what gets serialized when
        // there is no message format.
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
        // The sample value comes from RandomHelper for this entity and property.
        Object randomValue = RandomHelper.getRandomValue(rs, readyEntityId, readyCustomPropertyId);
        ps.put(readyCustomPropertyId, randomValue);
        // Values are keyed by the timestamp string, then by property id.
        entity.ps.put(String.valueOf(ts), ps);
        oriMsg.data.models.add(entity);
//        转化去掉list
        Map<String, HashMap<String, Map<String, Object>>> originalMsg = new HashMap<>();
        // Copied to an effectively final variable so the anonymous HashMap initializers below can
        // use it.
        String finalReadyCustomPropertyId = readyCustomPropertyId;
        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, readyCustomPropertyId);
        if (propertyMeta == null) {
            throw new AppException("找不到属性信息");
        }
        // Layout is entity id to property id to {value, _propertyName, ts, qs}. ts and qs are left
        // null.
        originalMsg.put(readyEntityId, new HashMap<String, Map<String, Object>>() {{
            put(finalReadyCustomPropertyId, new HashMap<String, Object>() {{
                put("value", randomValue);
                put("_propertyName", propertyMeta.getAttr("name"));
                put("ts", null);
                put("qs", null);
            }});
        }});
        RecordSet forward_client_rs = rs.getMeta().get("iiot_forward_client_mqtt");
        // Only debug "0" sends. Any other value sends nothing and returns an empty list after
        // deleting the transfer record.
        if ("0".equals(values.get("debug"))) {
            //消息结构体
            SendMsg sendMsg = new MQTTSendMsg();
            sendMsg.Topic = (String) values.get("custom_topic");
            ((MQTTSendMsg) sendMsg).Retain = (Boolean) values.get("is_retain");
            ((MQTTSendMsg) sendMsg).PublishQosLevel = Integer.valueOf((String) values.get("publish_qos_level"));

            // The client id is read from the protocol record, without the replica suffix used by
            // the cache.
            List<Map<String, Object>> forwardMapList = rs.getMeta().get("iiot_forward_mqtt").search(Filter.equal("id", forwardId), Arrays.asList("client_id"), 1, 0, "");
            String clientId = (String) forwardMapList.get(0).get("client_id");
            String isDebug = ConfigUtils.get("isdebug");
            if ("true".equals(isDebug)) {
                clientId = "debug_" + clientId;
            }
            ((MQTTSendMsg) sendMsg).ClientId = clientId;
            // 转发协议id
            sendMsg.ForwardId = forwardId;
            List<String> sendmsg;
            // Priority order: literal content, then the whole Message as JSON for a blank format,
            // then the transfer output.
            if (!StringUtils.isBlank(sendContent)) {
                sendmsg = new LinkedList<>();
                sendmsg.add(sendContent);
            } else {
                if (StringUtils.isBlank(message_format)) {
                    sendmsg = Arrays.asList(JSONHelper.toJSONString(oriMsg));
                } else {
                    // getReadyDataInfo returns entity, property and field slots. Only slots still
                    // null are filled from the data below.
                    Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) transferRs.call("getReadyDataInfo", originalMsg);
                    if (MapUtils.isNotEmpty(dataMap)) {
                        for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
                            String entity_id = data.getKey();
                            for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
                                String property_id = property.getKey();
                                List<Map<String, Object>> valueList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entity_id), Arrays.asList(property_id));
                                for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
                                    String key = entry.getKey();
                                    Object value = entry.getValue();
                                    // Slots the transfer already filled keep their values.
                                    if (!Objects.isNull(value)) {
                                        continue;
                                    }
                                    // _propertyId takes the property id and _propertyName comes
                                    // from the sample. value takes the first stored real value, or
                                    // "" when none exists. Other keys are copied from the sample
                                    // entry.
                                    if ("_propertyId".equals(key)) {
                                        value = property_id;
                                    } else if ("_propertyName".equals(key)) {
                                        value = originalMsg.get(readyEntityId).get(finalReadyCustomPropertyId).get("_propertyName");
                                    } else if ("value".equals(key)) {
                                        if (CollectionUtils.isEmpty(valueList)) {
                                            value = "";
                                        } else {
                                            value = valueList.get(0).get("value");
                                        }
                                    } else {
                                        value = originalMsg.get(readyEntityId).get(finalReadyCustomPropertyId).get(key);
                                    }
                                    // A lookup that still yields null leaves the slot null.
                                    if (value != null) {
                                        entry.setValue(value);
                                    }
                                }
                            }
                        }
                    }

                    // 转换数据
                    sendmsg = (List<String>) transferRs.call("transfer", dataMap);
                }
            }
            // The rendered list is sent as one message set on the configured topic.
            sendMsg.SendMessage = sendmsg;
            // 执行发送
            forward_client_rs.call("send", sendMsg);
            // Only the first rendered message is logged into the result.
            result.add(getDebugLog(sendmsg.get(0)));
        }
        // Removes the temporary transfer record created for this debug run.
        transferRs.delete();
        return result;
    }

    // Adds the computed columns msg_total, msg_success and msg_cache to each row, but only when
    // the caller asked for at least one of them. That costs Redis lookups per row.
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // 父类操作
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(MqttForwardConfig.class, "search", filter, properties, limit, offset, order);

        if (result != null && (properties.contains("msg_total") || properties.contains("msg_success") || properties.contains("msg_cache"))) {
            for (Map<String, Object> resultItem : result) {
                // Each row's statistics are fetched by its configuration id.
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

    // Prefixes the message with the current local time in the pattern yyyy-MM-dd HH:mm:ss and a
    // colon.
    private String getDebugLog(String msg) {
        // 获取当前时间和日期
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String secondString = now.format(formatter);
        return secondString + ":" + msg;
    }
    //endregion

    //region 获取默认值
    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        // Delegates to DefaultValueUtils with the requested field names.
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }

    // Reads totals from the Redis hash for this configuration and the cache count from the length
    // of the configuration's Redis list. It clamps both so neither exceeds the total.
    @SDK.MethodService(description = "获取统计消息")
    public Map<String, Long> getAllStatMsg(RecordSet rs, String configId) {

        RecordSet redis = rs.getMeta().get("redis_utils");

        // 消息统计
        String statRedisKey = String.format("iiot-dataservice:msg:stat:%s", configId);
        // A missing hash or missing field leaves the count at 0.
        Map<String, String> values = (Map<String, String>) redis.call("hgetAll", statRedisKey);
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
        // Example: total 5 with success 7 reports success as 5.
        if (success > total) {
            success = total;
        }

        // 当前缓存数量
        String cacheRedisKey = String.format("iiot:data:dataservice:cache:%s", configId);
        // The number of entries currently in the Redis list for this configuration. Null leaves 0.
        Long currCacheCount = (Long) redis.call("llen", cacheRedisKey);
        if (currCacheCount != null) {
            cache = currCacheCount;
        }
        // When the stats hash is absent, total is 0, so any cached count is reported as 0.
        if (cache > total) {
            cache = total;
        }

        Map<String, Long> result = new HashMap<>();
        result.put("msg_total", total);
        result.put("msg_success", success);
        result.put("msg_cache", cache);

        return result;
    }

    // Shared by the handlers and initialization for warnings and errors.
    private static final Logger logger = LoggerFactory.getLogger(MqttForwardConfig.class);

}
