/*
 * Defines the RabbitMQ forward-configuration model and the path from stored configurations to
 * messages handed to a RabbitMQ client. initForwardConfig turns each enabled configuration of an
 * enabled protocol into an entry of the shared iiot_forwardconfig_cache model, and syncs a
 * message-transfer record for working-data configurations. The two matching methods read only
 * those cache entries to turn reported data or an alarm into a set of matching configuration
 * records. The two handler methods then look up the same entry to build the topic and message
 * list, stamp ForwardCache.last_reportdata_time and call send. Create, update, delete, enable and
 * disable commit first and then publish a notice on a Redis channel. Queue subscriptions keep a
 * static rule-id-to-callback map that addSubscribeByForwardConfigId fills and onSubscribeMessage
 * reads.
 */
package com.lanrilor.iiot.apps.dataservice.model.forwardconfig;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.CacheMapUtils;
import com.lanrilor.iiot.apps.dataservice.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.common.JSONHelper;
import com.lanrilor.iiot.apps.dataservice.common.PropertyUtil;
import com.lanrilor.iiot.apps.dataservice.common.RandomHelper;
import com.lanrilor.iiot.apps.dataservice.common.TempObj;
import com.lanrilor.iiot.apps.dataservice.common.TransferHelper;
import com.lanrilor.iiot.apps.dataservice.common.message.Data;
import com.lanrilor.iiot.apps.dataservice.common.message.Entity;
import com.lanrilor.iiot.apps.dataservice.common.message.Message;
import com.lanrilor.iiot.apps.dataservice.common.message.RabbitMQSendMsg;
import com.lanrilor.iiot.apps.dataservice.common.message.SendMsg;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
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
 * 数据转发 -- > 转发配置 for RabbitMQ
 */
@SDK.Model(name = "iiot_forwardconfig_rabbitmq", parent = {"iiot_forwardconfig", "iiot_factory_scope"}, type = SDK.Model.ModelType.Buss, displayName = "RabbitMQ转发配置")
public class RabbitMQForwardConfig extends Model {

    // Both protocol-type fields are not stored (isStore False) and only carry fixed defaults; the
    // matching code and initConfigCache use their own literal "rabbitmq" for the cache entry's
    // type.
    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("rabbitmq");
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("RabbitMQ");
    // Indexed link to the RabbitMQ protocol record; initForwardConfig reads that record's enable
    // flag and topic prefixes, and subscription calls use this id as the channel id.
    static Property forward_id = (Property.ManyToOne("iiot_forward_rabbitmq").displayName("关联协议配置").isRequired()).isDbIndex();

    // Chooses which protocol prefix goes in front of custom_topic: send_topic_prefix for publish,
    // receive_topic_prefix for subscribe. For subscribe configurations, initForwardConfig also
    // starts the consumer for the protocol.
    static Property rw_model = Property.Enum().displayName("读写模式").isRequired().values(new HashMap<String, String>() {
        {
            put("publish", "发布");
            put("subscribe", "订阅");
        }
    }).defaultValue("publish");

    // The matchers skip "time" configurations unless isCycleForward is true, so immediate and
    // timed forwarding pick up different configurations.
    static Property dispatcher_config = Property.Enum().displayName("发送方式设置").isRequired().values(new HashMap<String, String>() {
        {
            put("direct", "上报即转发");
            put("time", "定时");
            put("valuechange", "值变化");
        }
    }).defaultValue("valuechange");

    // time_period, time_mode and absolute_time are copied into the cache entry unchanged; no
    // method in this class reads them.
    static Property time_period = Property.Integer().displayName("定时周期").defaultValue(1000);

    static Property time_mode = Property.Enum().displayName("定时发送方式").isRequired().values(new HashMap<String, String>() {
        {
            put("start", "工程启动时间");
            put("absolute_time", "绝对时间");
        }
    }).defaultValue("start");

    static Property absolute_time = Property.DateTime().displayName("定时发送绝对时间");

    // These three flags are only stored; the queue arguments used for subscriptions below are
    // fixed in code and do not read them.
    static Property is_persistence = Property.Boolean().displayName("持久化设置");
    static Property is_monopoly = Property.Boolean().displayName("独占设置");
    static Property is_auto_delete = Property.Boolean().displayName("自动删除设置");

    // Becomes model_id in the cache entry. Report matching filters on it, and alarm matching
    // treats a blank value as "any model, any entity".
    static Property thing_model_id = Property.String().displayName("关联物模型");
    // When true, every entity of the linked model matches; when false, only the ids taken from
    // thing_entity_ids match.
    static Property use_all_entity = Property.Boolean().displayName("应用全实体").defaultValue(false);

    // Each element is a TempObj; initConfigCache keeps only the ids, capped at length 10000 by the
    // field definition.
    static Property thing_entity_ids = Property.List(TempObj.class).length(10000).displayName("需要监听的设备实体ID集合");

    // working_data configurations get a message-transfer record during init. Only alarm
    // configurations are found by matchingConfigByAlarmData, and debugConfig refuses alarm mode.
    static Property event_mode = Property.Enum().displayName("转发事件类型").isRequired().values(new HashMap<String, String>() {
        {
            put("working_data", "工况数据");
            put("alarm", "报警事件");
        }
    }).defaultValue("working_data");

    // Appended to the protocol's topic prefix when sending, and used without any prefix as the
    // queue name for rule subscriptions.
    static Property custom_topic = Property.String().displayName("主题格式").isRequired();
    // A blank format makes the cache entry accept all properties, and debugConfig then sends the
    // raw report JSON. A non-blank format is parsed by the message-transfer record into variables.
    static Property message_format = Property.Text().displayName("消息格式");
    static Property message_format_type = Property.Enum().displayName("消息格式类型").values(new LinkedHashMap<String, String>() {
        {
            put("json", "json");
            put("xml", "xml");
            put("custom", "custom");
        }
    }).defaultValue("json");
    // terminator, variable_flag, kv_separator, data_binding and expression are passed to the
    // message-transfer record unchanged, both at init and when debugging.
    static Property terminator = Property.String().displayName("终止符").defaultValue("%");
    static Property variable_flag = Property.String().displayName("变量标识符").defaultValue("$");
    static Property kv_separator = Property.String().displayName("键值对分隔符").defaultValue(":");
    static Property data_binding = Property.Map().displayName("数据关联 ").defaultValue(new HashMap<>());
    static Property expression = Property.String().displayName("表达式");

    // Copied into the cache entry, with 0 stored when it is null.
    static Property consumer_dead_band = Property.String().displayName("死区");

    private final static Logger logger = LoggerFactory.getLogger(RabbitMQForwardConfig.class);

    // reportDataMap maps each reporting entity id to the property ids it reported. An empty or
    // null map returns null; otherwise the result is rs.browse over the matched forward_config_id
    // values, or null when none match. Example: map {e1:{p1}} and an entry with use_all_entity
    // false, entity_ids [e1,e2] and property_ids [p1,p3] adds that entry's forward_config_id.
    public RecordSet matchingConfigByReportData(RecordSet rs, Map<String, Set<String>> reportDataMap, Boolean isCycleForward) {
        if (Objects.isNull(reportDataMap) || reportDataMap.size() == 0) {
            return null;
        }

        Set<String> entityIds = reportDataMap.keySet();
        Set<String> config_ids = new HashSet<>();

        // Only configurations already written by initConfigCache (enabled, with an enabled
        // protocol) can match here.
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");

        for (String entityId : entityIds) {

            // The cache model resolves the entity's model id, and entries are then filtered on
            // that model id and on type.
            String modelId = (String) configCacheRs.call("getModelId", entityId);
            Filter filter = Filter.AND(Filter.equal("model_id", modelId), Filter.equal("type", "rabbitmq"));
            // In cyclic mode only timed configurations are wanted; the loop below covers the other
            // direction by dropping timed entries when not cyclic.
            if (isCycleForward) {
                filter.and(Filter.equal("dispatcher_config", "time"));
            }
            RecordSet configRs = configCacheRs.find(filter, null, null, "");
            if (Objects.isNull(configRs) || !configRs.any()) {
                continue;
            }

            for (RecordSet config : configRs) {
                if (!isCycleForward && "time".equals(config.getStr("dispatcher_config"))) {
                    continue;
                }

                // use_all_entity skips the entity check, but the property check in
                // getMatchConfigId still applies.
                Boolean use_all = config.getBoolean("use_all_entity");
                if (use_all) {
                    String matchForwardConfigId = getMatchConfigId(config, reportDataMap, entityId);
                    if (StringUtils.isNotBlank(matchForwardConfigId)) {
                        config_ids.add(matchForwardConfigId);
                    }
                } else {
                    List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                    // An entity-restricted entry with no entity ids can never match a report.
                    if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                        continue;
                    }

                    // The config goes through only when the current entityId is one of the listed
                    // entities, and the property check then runs against that entityId.
                    // Duplicates are harmless because config_ids is a set.
                    for (String choose_entity_id : choose_entity_ids) {
                        if (!Objects.equals(choose_entity_id, entityId)) {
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

    // Returns the entry's forward_config_id when use_all_property is set, or when any property the
    // entity reported is in property_ids. Otherwise it returns null, which includes the case where
    // property_ids is missing or empty. Example: reported {p2,p5} against property_ids [p5]
    // matches, while reported {p2} does not.
    private String getMatchConfigId(RecordSet config, Map<String, Set<String>> reportDataMap, String entityId) {
        Boolean useAllProperty = config.getBoolean("use_all_property");
        // use_all_property is set by initConfigCache when the message format is blank or uses a
        // "#" wildcard variable.
        if (useAllProperty) {
            return config.getStr("forward_config_id");

        }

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

    // Unlike report matching, this scans up to 10000 alarm-mode entries of every model and filters
    // in the loop. An entry with a blank model_id accepts any alarm. Otherwise the alarm's entity
    // must belong to the entry's model, and must either be covered by use_all_entity or be listed
    // in entity_ids. Null alarmMap or no match returns null.
    public RecordSet matchingConfigByAlarmData(RecordSet rs, Map<String, Object> alarmMap, Boolean isCycleForward) {
        if (Objects.isNull(alarmMap)) {
            return null;
        }

        Set<String> config_ids = new HashSet<>();
        String entityId = (String) alarmMap.get("entity_id");
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");

        // The resolved model id is used only for entries that name a model.
        String modelId = (String) configCacheRs.call("getModelId", entityId);
        Filter filter = Filter.AND(Filter.equal("type", "rabbitmq"), Filter.equal("event_mode", "alarm"));
        if (isCycleForward) {
            filter.and(Filter.equal("dispatcher_config", "time"));
        }
        // The limit of 10000 caps how many cached alarm entries are considered.
        RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
        if (Objects.isNull(configRs) || !configRs.any()) {
            return null;
        }

        for (RecordSet config : configRs) {
            if (!isCycleForward && "time".equals(config.getStr("dispatcher_config"))) {
                continue;
            }
            String configModelId = config.getStr("model_id");
            String forwardConfigId = config.getStr("forward_config_id");
            // A blank model_id means the entry forwards alarms from every entity.
            if (StringUtils.isBlank(configModelId)) {
                config_ids.add(forwardConfigId);
            } else {
                if (!modelId.equals(configModelId)) {
                    continue;
                }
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

    // rs must hold exactly one forward-configuration record, and its id locates the cache entry
    // that supplies topic, forward_id and rw_model. The message list comes from the model's
    // getAlarmSendMsg. The method returns false when any step yields nothing, otherwise the
    // boolean returned by the RabbitMQ client's send.
    public boolean handlerMatchAlarmMessage(RecordSet rs, Map<String, Map<String, Map<String, Object>>> message) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("转发服务-->rabbitmq转发配置处理上报数据失败，rs参数异常");
            return false;
        }

        if (Objects.isNull(message) || message.isEmpty()) {
            return false;
        }

        String forwardConfigId = rs.getId();

        // A cache entry exists only after initForwardConfig handled this configuration, so an
        // uninitialized configuration is reported as missing here.
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
        if (Objects.isNull(configCacheRs) || !configCacheRs.any()) {
            logger.warn("转发服务-->rabbitmq转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", forwardConfigId);
            return false;
        }

        List<String> sendMsgs = (List<String>) rs.call("getAlarmSendMsg", message);
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return false;
        }

        String custom_topic = configCacheRs.getStr("custom_topic");

        String forward_id = configCacheRs.getStr("forward_id");
        SendMsg sendMsg = new RabbitMQSendMsg();

        //读写模式相关
        if ("publish".equals(configCacheRs.getStr("rw_model"))) {
            // Prefixes are stored as "" when blank, so with an empty prefix and custom_topic "q1"
            // the topic is "q1", not "nullq1".
            sendMsg.Topic = configCacheRs.getStr("send_topic_prefix") + custom_topic;
        } else if ("subscribe".equals(configCacheRs.getStr("rw_model"))) {
            sendMsg.Topic = configCacheRs.getStr("receive_topic_prefix") + custom_topic;
        }

        sendMsg.ForwardId = forward_id;

        // channel_id carries the same forward_id as ForwardId.
        sendMsg.ForwardConfigId = forwardConfigId;
        ((RabbitMQSendMsg) sendMsg).channel_id = forward_id;

        sendMsg.SendMessage = sendMsgs;

        // The time is recorded per protocol before sending, so it is updated even when send
        // returns false.
        ForwardCache.last_reportdata_time.put(forward_id, System.currentTimeMillis());

        return (boolean) rs.getMeta().get("iiot_forward_client_rabbitmq").call("send", sendMsg);
    }

    // Same steps as handlerMatchAlarmMessage, except that any non-null message object is accepted
    // and the message list comes from getReportSendMsg.
    public boolean handlerMatchReportMessage(RecordSet rs, Object message) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，rs参数异常");
            return false;
        }

        if (Objects.isNull(message)) {
            return false;
        }

        String forwardConfigId = rs.getId();

        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
        if (Objects.isNull(configCacheRs) || !configCacheRs.any()) {
            logger.warn("转发服务-->mqtt转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", forwardConfigId);
            return false;
        }

        List<String> sendMsgs = (List<String>) rs.call("getReportSendMsg", message);
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return false;
        }

        String custom_topic = configCacheRs.getStr("custom_topic");

        String forward_id = configCacheRs.getStr("forward_id");
        SendMsg sendMsg = new RabbitMQSendMsg();

        //读写模式相关
        if ("publish".equals(configCacheRs.getStr("rw_model"))) {
            sendMsg.Topic = configCacheRs.getStr("send_topic_prefix") + custom_topic;
        } else if ("subscribe".equals(configCacheRs.getStr("rw_model"))) {
            sendMsg.Topic = configCacheRs.getStr("receive_topic_prefix") + custom_topic;
        }

        sendMsg.ForwardId = forward_id;

        sendMsg.ForwardConfigId = forwardConfigId;
        ((RabbitMQSendMsg) sendMsg).channel_id = forward_id;

        sendMsg.SendMessage = sendMsgs;

        // The per-protocol time is recorded before send, whatever send returns.
        ForwardCache.last_reportdata_time.put(forward_id, System.currentTimeMillis());

        return (boolean) rs.getMeta().get("iiot_forward_client_rabbitmq").call("send", sendMsg);
    }

    // <规则id, <回调model名称,方法名>>：高码规则引擎按订阅配置注册的回调
    private static final Map<String, List<String>> subscribeCallbacks = new ConcurrentHashMap<>();

    /**
     * 在转发协议的连接上消费转发配置的队列（业务标识为规则id），收到消息时回调
     * callBackModel.callBackService(forwardId, topic, msg, subTopic)
     */
    public void addSubscribeByForwardConfigId(RecordSet rs, String forwardConfigId, String ruleId, String callBackModel, String callBackService) {
        // The callback is stored before subscribing, so messages that arrive as soon as the
        // consumer starts already find it. The key is String.valueOf(ruleId), and a second
        // registration for the same rule replaces the first.
        Map<String, Object> config = getSubscribeConfig(rs, forwardConfigId);
        subscribeCallbacks.put(String.valueOf(ruleId), Arrays.asList(callBackModel, callBackService));
        // 与发布时声明的队列一致：持久化、非排它、不自动删除
        Map<String, Object> args = new HashMap<>();
        // The queue name is custom_topic itself, without the receive prefix used when sending.
        args.put("exchangeType", "work");
        args.put("declareQueue", true);
        args.put("queueName", config.get("custom_topic"));
        args.put("durable", true);
        // The consumer always calls back into this model's onSubscribeMessage with the rule id as
        // bussFlag; the static map then routes the message to the rule's own model and method.
        rs.getMeta().get("iiot_rabbitmq_consumer").call("subscribeExtend", config.get("forward_id"), String.valueOf(ruleId),
                "iiot_forwardconfig_rabbitmq", "onSubscribeMessage", args, true);
    }

    /**
     * 取消规则在转发配置队列上的消费
     */
    public void removeSubscribeByForwardConfigId(RecordSet rs, String forwardConfigId, String ruleId, String callBackModel, String callBackService) {
        // The map entry goes first, so messages that arrive during unsubscribe are dropped by
        // onSubscribeMessage. If no rabbitmq_utils record exists for the protocol channel, only
        // the map entry is removed.
        Map<String, Object> config = getSubscribeConfig(rs, forwardConfigId);
        subscribeCallbacks.remove(String.valueOf(ruleId));
        RecordSet utilsRs = rs.getMeta().get("rabbitmq_utils").call("getRecordSetByChannelId", config.get("forward_id"));
        if (utilsRs != null && utilsRs.any()) {
            utilsRs.call("unsubscribe", String.valueOf(ruleId), config.get("custom_topic"), "iiot_forwardconfig_rabbitmq", "onSubscribeMessage");
        }
    }

    /**
     * rabbitmq_utils 收到队列消息（业务标识为规则id），交给该规则注册的回调
     */
    public void onSubscribeMessage(RecordSet rs, String forwardId, String bussFlag, String routingKey, String queueName, String msg) {
        // Messages whose bussFlag has no registered callback are ignored. queueName fills both the
        // topic and the subTopic arguments of the callback.
        List<String> callback = subscribeCallbacks.get(bussFlag);
        if (callback != null) {
            rs.getMeta().get(callback.get(0)).call(callback.get(1), forwardId, queueName, msg, queueName);
        }
    }

    // 转发配置的协议id和队列
    private Map<String, Object> getSubscribeConfig(RecordSet rs, String forwardConfigId) {
        // Reads only forward_id and custom_topic of the first matching row, with the same
        // useDisplayForModel argument that initForwardConfig sets before its searches.
        rs.getMeta().addArgument("useDisplayForModel", false);
        return rs.search(Filter.equal("id", forwardConfigId), Arrays.asList("forward_id", "custom_topic"), 1, 0, "").get(0);
    }

    // Loads up to 100000 configuration rows matching the filter. It skips disabled configurations
    // and those whose protocol is missing or disabled, then writes each remaining one into the
    // cache. A failure on one row is logged with the row as JSON, and the loop goes on with the
    // next row.
    public void initForwardConfig(RecordSet rs, Filter filter) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> forwardConfigList = rs.search(filter, Collections.singletonList("*"), 100000, 0, "");
        logger.info(String.format("转发服务--> rabbitmq配置初始化数量为%s",
                Objects.isNull(forwardConfigList) ? 0 : forwardConfigList.size()));
        //局部变量
        Set<String> startedForwardSet = new HashSet<>();
        for (Map<String, Object> forwardConfigMap : forwardConfigList) {
            try {
                String forwardId = (String) forwardConfigMap.get("forward_id");
                String eventMode = (String) forwardConfigMap.get("event_mode");
                String configIsEnable = (String) forwardConfigMap.get("is_enable");
                // Enablement is the string "1" written by startUsing; any other value, including
                // "0" or null, skips the row.
                if (!"1".equals(configIsEnable)) {
                    continue;
                }

                List<Map<String, Object>> forwardMapList = rs.getMeta().get("iiot_forward_rabbitmq")
                        .search(Filter.equal("id", forwardId), Arrays.asList("*"),
                                1, 0, "");
                if (Objects.isNull(forwardMapList) || forwardMapList.isEmpty()) {
                    logger.warn("转发服务-->rabbitmq转发配置初始化异常，未找到ID为【{}】的转发协议信息", forwardId);
                    continue;
                }
                Map<String, Object> forwardMap = forwardMapList.get(0);
                // Only a protocol whose is_enable is exactly "0" is skipped here.
                if (forwardMap.get("is_enable").equals("0")) {
                    continue;
                }

                RecordSet transfer = null;
                // Alarm configurations get no transfer record, so initConfigCache never sets
                // property_ids for them.
                if ("working_data".equals(eventMode)) {
                    transfer = getTransferRs(rs, forwardConfigMap);
                }

                initConfigCache(rs, forwardConfigMap, forwardMap, transfer);
                String rwModel = (String) forwardConfigMap.get("rw_model");
                if ("subscribe".equals(rwModel) && !startedForwardSet.contains(forwardId)) {
                    startedForwardSet.add(forwardId);
                    String forwardConfigId = (String) forwardConfigMap.get("id");
                    rs.getMeta().get("iiot_rabbitmq_consumer").call("init", forwardId,forwardConfigId);
                }
            } catch (Exception ex) {
                logger.error("rabbitmq转发配置初始化失败，forwardConfigMap信息：" + JSON.toJSONString(forwardConfigMap));
            }
        }
    }

    // Finds or creates the message-transfer record whose bus_id is the configuration id, with type
    // forward. On every init it copies the current formatting fields, so edits to a configuration
    // reach the record. The found or created record is returned.
    private RecordSet getTransferRs(RecordSet rs, Map<String, Object> forwardConfig) {
        String forwardConfigId = (String) forwardConfig.get("id");
        RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_model");
        RecordSet transfer = transfer_model.find(Filter.equal("bus_id", forwardConfigId), 1, 0, null);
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

    // Flattens configuration and protocol fields into one iiot_forwardconfig_cache entry keyed by
    // forward_config_id, creating or updating it. use_all_property is true for a blank format or a
    // "#" variable. Otherwise property_ids is the set of property ids in the variables minus
    // "._entityId". Example: ids {"._entityId","temp"} give property_ids ["temp"]; ids
    // {"._entityId"} alone leave property_ids unset, so getMatchConfigId never matches that entry.
    private void initConfigCache(RecordSet rs, Map<String, Object> forwardConfigMap, Map<String, Object> forwardMap, RecordSet transfer) {
        Set<String> property_ids = new HashSet<>();

        String messageFormat = (String) forwardConfigMap.get("message_format");
        String forwardConfigId = (String) forwardConfigMap.get("id");

        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("type", "rabbitmq");
        cacheMap.put("model_id", forwardConfigMap.get("thing_model_id"));
        cacheMap.put("message_format", StringUtils.isNotBlank(messageFormat) ? messageFormat : "");
        cacheMap.put("use_all_entity", forwardConfigMap.get("use_all_entity"));
        // This starts false and is raised below once the format has been checked.
        cacheMap.put("use_all_property", false);
        cacheMap.put("name", forwardConfigMap.get("name"));
        // Null dead band becomes 0.
        cacheMap.put("consumer_dead_band", Objects.isNull(forwardConfigMap.get("consumer_dead_band"))? 0 : forwardConfigMap.get("consumer_dead_band"));

        List<String> thing_entity_ids = null;
        // The stored list may arrive as a JSON string or as an already parsed structure; both
        // become a list of ids through fastjson. A null or blank value gives an empty list, so an
        // entity-restricted configuration then matches no report.
        if (forwardConfigMap.get("thing_entity_ids") != null && !StringUtils.isBlank(forwardConfigMap.get("thing_entity_ids").toString())) {
            if (forwardConfigMap.get("thing_entity_ids") instanceof java.lang.String) {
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
        cacheMap.put("event_mode", forwardConfigMap.get("event_mode"));
        cacheMap.put("time_period", forwardConfigMap.get("time_period"));
        cacheMap.put("time_mode", forwardConfigMap.get("time_mode"));
        cacheMap.put("absolute_time", forwardConfigMap.get("absolute_time"));

        // Blank prefixes and client_id become "", so concatenating a prefix with custom_topic
        // never produces the text "null".
        cacheMap.put("send_topic_prefix", StringUtils.isNotBlank((String) forwardMap.get("send_topic_prefix")) ?
                forwardMap.get("send_topic_prefix") : "");
        cacheMap.put("receive_topic_prefix", StringUtils.isNotBlank((String) forwardMap.get("receive_topic_prefix")) ?
                forwardMap.get("receive_topic_prefix") : "");
        cacheMap.put("client_id", StringUtils.isNotBlank((String) forwardMap.get("client_id")) ?
                forwardMap.get("client_id") : "");
        // Without protocol values, caching is off (false) and cache_time is 0.
        cacheMap.put("is_cache", forwardMap.get("is_cache") != null ? forwardMap.get("is_cache") : false);
        cacheMap.put("cache_time", forwardMap.get("cache_time") != null ? forwardMap.get("cache_time") : 0);

        if (StringUtils.isBlank(messageFormat)) {
            cacheMap.put("use_all_property", true);
        } else {
            if (!Objects.isNull(transfer) && transfer.any()) {
                Set<String> variables = (Set<String>) transfer.call("getVariables");
                if (variables.stream().anyMatch(u -> u.contains("#"))) {
                    cacheMap.put("use_all_property", true);
                    cacheMap.put("use_wildcard", true);
                } else {
                    Set<String> pids = TransferHelper.getPidsByVariables(variables);
                    pids.remove("._entityId");
                    if (pids.size() > 0) {
                        property_ids.addAll(pids);
                        cacheMap.put("property_ids", new ArrayList<>(property_ids));
                    }
                }
            }
        }

        RecordSet cache_manager = rs.getMeta().get("iiot_forwardconfig_cache");
        RecordSet cache_info_rs = cache_manager.find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");

        CacheMapUtils.putNotNull(cacheMap);

        // Updating an existing entry means a repeated initialization replaces the entry instead of
        // adding a second one for the same configuration.
        if (cache_info_rs != null && cache_info_rs.any()) {
            cache_info_rs.update(cacheMap);
        } else {
            cache_manager.create(cacheMap);
        }
    }

    // Creates through the parent model, then flushes and commits before announcing, so listeners
    // that read the new rows see them. Example: new ids a and b publish "rabbitmq|add|a,b" on
    // iiot:queue:data:forward_config.
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet createResult = (RecordSet) rs.callSuper(RabbitMQForwardConfig.class, "create", valuesList);

        rs.getMeta().flush();
        rs.getMeta().commit();
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("rabbitmq|add|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);

        return createResult;
    }

    // Empty or null input throws AppException. Otherwise the rows are deleted and committed, and
    // then a "rabbitmq|delete|<ids>" notice is published.
    public boolean delete(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.any()) {
            rs.callSuper(RabbitMQForwardConfig.class, "delete");

            rs.getMeta().flush();
            rs.getMeta().commit();
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(rs.getIds(), ",");
            String message = String.format("rabbitmq|delete|%s", idStr);
            redis.call("publish", "iiot:queue:data:forward_config", message);

        } else {
            throw new AppException("请选择要删除的数据");
        }
        return true;
    }

    // Updates through the parent, commits, then publishes "rabbitmq|update|<ids>" for the records
    // in rs.
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        RecordSet updateResult = (RecordSet) rs.callSuper(RabbitMQForwardConfig.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("rabbitmq|update|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);

        return updateResult;
    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            rs.callSuper(RabbitMQForwardConfig.class, "update", new HashMap<String, Object>() {
                {
                    put("is_enable", "1");
                }
            });
            rs.getMeta().flush();
            rs.getMeta().commit();
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(rs.getIds(), ",");
            String message = String.format("rabbitmq|add|%s", idStr);
            redis.call("publish", "iiot:queue:data:forward_config", message);
        } else {
            throw new IllegalArgumentException("参数异常，请选择要启用的转发配置");
        }

        return true;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            rs.callSuper(RabbitMQForwardConfig.class, "update", new HashMap<String, Object>() {
                {
                    put("is_enable", "0");
                }
            });
            rs.getMeta().flush();
            rs.getMeta().commit();
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(rs.getIds(), ",");
            String message = String.format("rabbitmq|delete|%s", idStr);
            redis.call("publish", "iiot:queue:data:forward_config", message);
        } else {
            throw new IllegalArgumentException("参数异常，请选择要停用的转发配置");
        }

        return true;
    }

    @SDK.MethodService(description = "转发配置复制")
    public RecordSet forwardConfigCopy(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数异常，请检查");
        }

        List<Map<String, Object>> searchMapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, "");
        if (Objects.isNull(searchMapList) || searchMapList.isEmpty()) {
            throw new AppException(String.format("未找到id为【%s】的rabbitmq转发配置信息", rs.getId()));
        }
        Map<String, Object> map = searchMapList.get(0);
        String newName = (String) rs.getMeta().get("iiot_forwardconfig")
                .call("copyedByName", "iiot_forwardconfig_rabbitmq", map.get("name"));

        map.put("name", newName);
        map.remove("id");
        return rs.create(map);
    }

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
        // bus_id of the temporary transfer record, which is deleted before a normal return.
        String debug_id = "debug_" + System.currentTimeMillis();
        String custom_topic = (String) values.get("custom_topic");

        RecordSet forwardRs = rs.getMeta().get("iiot_forward_rabbitmq");
        Optional<Map<String, Object>> forwardOptional = forwardRs.search(Filter.equal("id", forwardId),
                Arrays.asList("ip", "port", "client_id", "account", "password", "request_overtime"), 1, 0, "").stream().findFirst();

        if (!forwardOptional.isPresent()) {
            throw new AppException("没有相关转发协议信息");
        }


        // A failed connection test returns just the failure line, before any temporary record is
        // created.
        Boolean tryConnectResult = (Boolean) forwardRs.call("tryConnect", forwardOptional.get());
        if (!tryConnectResult) {
            result.add(getDebugLog("测试连接失败"));
            return result;
        }

        RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_model");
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

        // With a "#" wildcard neither value is set. With no property variables the format is
        // static and is sent as is. Otherwise the first non-entity property id is filled; example:
        // ids {"._entityId","temp"} choose "temp".
        if (!StringUtils.isBlank(message_format)) {
            Set<String> variables = (Set<String>) transferRs.call("getVariables");
            if (!variables.stream().anyMatch(u -> u.contains("#"))) {
                Set<String> pids = TransferHelper.getPidsByVariables(variables);
                if (pids.size() == 0) {
                    sendContent = message_format;
                } else {
                    pids.remove("._entityId");
                    if (pids.size() > 0) {
                        readyCustomPropertyId = pids.iterator().next();
                    }
                }
            }
        }

        long ts = System.currentTimeMillis();

        // use_all_entity takes the model's first entity. Otherwise the first element of
        // thing_entity_ids is used, and each element is a map carrying "id".
        if ((boolean) values.get("use_all_entity")) {
            RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(
                    Filter.AND(Filter.equal("model_id", modelId)), 1, 0, ""
            );
            if (entities == null || !entities.any()) {
                result.add(getDebugLog("关联物模型没有任何实体信息，模型id:【" + modelId + "】，调试结束"));
                return result;
            }
            readyEntityId = entities.getId();
        } else {
            if (values.get("thing_entity_ids") == null) {
                result.add(getDebugLog("关联物模型没有任何已选实体信息，模型id:【" + modelId + "】，调试结束"));
                return result;
            }
            readyEntityId = (String)((Map)(((List)values.get("thing_entity_ids")).get(0))).get("id");
        }

        // Without a property from the format, the entity's first property in iiot_thing_property
        // is used, and an entity without properties ends the debug run.
        if (StringUtils.isBlank(readyCustomPropertyId)) {
            List<Map<String, Object>> propertyResult = rs.getMeta().get("iiot_thing_property").search(Filter.equal("entity_id", readyEntityId), Arrays.asList("name", "custom_property_id"), 1, 0, "");
            if (propertyResult.size() == 0) {
                result.add(getDebugLog("物实体属性列表为空，请检查，实体id:【" + readyEntityId + "】，调试结束"));
                return result;
            } else {
                readyCustomPropertyId = (String) propertyResult.get(0).get("custom_property_id");
            }
        }

        // Sample report in DataReport shape. The entity's ps maps the timestamp string to
        // {property id: random value}, and this object is serialized when the format is blank.
        Message oriMsg = new Message();
        oriMsg.reporter = "iiot_dataservice";
        oriMsg.ts = ts;
        oriMsg.type = "DataReport";
        oriMsg.data = new Data();
        oriMsg.data.dataType = "ReportData";
        oriMsg.data.models = new ArrayList<Entity>();

        Entity entity = new Entity();
        entity.id = readyEntityId;
        entity.ps = new HashMap<String, Map<String, Object>>();


        Map<String, Object> ps = new HashMap<>();
        Object randomValue = RandomHelper.getRandomValue(rs, readyEntityId, readyCustomPropertyId);
        ps.put(readyCustomPropertyId, randomValue);
        entity.ps.put(String.valueOf(ts), ps);
        oriMsg.data.models.add(entity);

        // Nested map entity → property → {value, _propertyName, ts, qs} that getReadyDataInfo
        // works from.
        Map<String, HashMap<String, Map<String, Object>>> originalMsg = new HashMap<>();

        final String finalReadyCustomPropertyId = readyCustomPropertyId;

        // The property's name is needed for _propertyName; a missing property throws AppException.
        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, readyCustomPropertyId);
        if (propertyMeta == null) {
            throw new AppException("找不到属性信息");
        }

        originalMsg.put(readyEntityId, new HashMap<String, Map<String, Object>>() {{
            put(finalReadyCustomPropertyId, new HashMap<String, Object>() {{
                put("value", randomValue);
                put("_propertyName", propertyMeta.getAttr("name"));
                put("ts", null);
                put("qs", null);
            }});
        }});

        RecordSet forward_client_rs = rs.getMeta().get("iiot_forward_client_rabbitmq");

        // For any other debug value nothing is sent, and the temporary record is removed before an
        // empty list is returned.
        if ("0".equals(values.get("debug"))) {

            SendMsg sendMsg = new RabbitMQSendMsg();

            // Topic prefixes are read directly from the protocol record here, not from the cache.
            List<Map<String, Object>> forwardMapList = rs.getMeta().get("iiot_forward_rabbitmq")
                    .search(Filter.equal("id", forwardId), Arrays.asList("send_topic_prefix", "receive_topic_prefix"), 1, 0, "");
            if ("publish".equals(values.get("rw_model"))) {
                sendMsg.Topic = forwardMapList.get(0).get("send_topic_prefix") + custom_topic;
            } else if ("subscribe".equals(values.get("rw_model"))) {
                sendMsg.Topic = forwardMapList.get(0).get("receive_topic_prefix") + custom_topic;
            }

            sendMsg.ForwardId = forwardId;

            List<String> sendmsg = null;
            if (!StringUtils.isBlank(sendContent)) {
                sendmsg = new LinkedList<>();
                sendmsg.add(sendContent);
            } else {
                if (StringUtils.isBlank(message_format)) {
                    sendmsg = Arrays.asList(JSONHelper.toJSONString(oriMsg));
                } else {
                    Map<String, Map<String, Map<String, Object>>> dataMap =
                            (Map<String, Map<String, Map<String, Object>>>) transferRs.call("getReadyDataInfo", originalMsg);

                    if (MapUtils.isNotEmpty(dataMap)) {
                        // Fills only null placeholders in the prepared map. _propertyId gets the
                        // property id, and _propertyName gets the name from originalMsg. value
                        // gets the current real value from searchRealData, or "" when there is
                        // none, not the random sample. Any other key is looked up in the entity's
                        // map in originalMsg. Non-null entries are kept.
                        for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
                            String entity_id = data.getKey();
                            for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
                                String property_id = property.getKey();
                                List<Map<String, Object>> valueList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property")
                                        .call("searchRealData", Arrays.asList(entity_id), Arrays.asList(property_id));
                                for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
                                    String key = entry.getKey();
                                    Object value = entry.getValue();
                                    if (!Objects.isNull(value)) {
                                        continue;
                                    }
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
                                        value = (Object) originalMsg.get(readyEntityId).get(key);
                                    }
                                    if (value != null) {
                                        entry.setValue(value);
                                    }
                                }
                            }
                        }
                    }

                    // The transfer record renders the filled map into the strings to send.
                    sendmsg = (List<String>) transferRs.call("transfer", dataMap);
                }

            }
            sendMsg.SendMessage = sendmsg;

            forward_client_rs.call("send", sendMsg);
            // Only the first rendered message is echoed in the debug log.
            result.add(getDebugLog(sendmsg.get(0)));
        }

        // Removes the temporary transfer record after a normal run.
        transferRs.delete();

        return result;
    }

    // msg_total, msg_success and msg_cache are not stored columns. When any of them is requested,
    // each row gets them from getAllStatMsg using the row's id, which costs Redis calls per row.
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(RabbitMQForwardConfig.class, "search", filter, properties, limit, offset, order);
        if (result == null) {
            return result;
        }
        if (properties.contains("msg_total") || properties.contains("msg_success") || properties.contains("msg_cache")) {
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
        return result;
    }

    // Prefixes the message with the local time formatted as yyyy-MM-dd HH:mm:ss, followed by a
    // colon.
    private String getDebugLog(String msg) {
        LocalDateTime now = LocalDateTime.now();

        // 定义格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 格式化为秒级时间字符串
        String secondString = now.format(formatter);

        return secondString + ":" + msg;
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }

    @SDK.MethodService(description = "测试通道消息")
    public String testChannel(RecordSet rs) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = "1";
        String message = String.format("rabbitmq|add|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config", message);
        return "执行正常";
    }

    @SDK.MethodService(description = "获取统计消息")
    public Map<String, Long> getAllStatMsg(RecordSet rs, String configId) {
        RecordSet redis = rs.getMeta().get("redis_utils");

        String statRedisKey = String.format("iiot-dataservice:msg:stat:%s", configId);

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
        // Capping keeps the reported successes and cached items from exceeding the total.
        if (success > total) {
            success = total;
        }

        String cacheRedisKey = String.format("iiot:data:dataservice:cache:%s", configId);

        Long currCacheCount = (Long) redis.call("llen", cacheRedisKey);
        if (currCacheCount != null) {
            cache = currCacheCount;
        }
        if (cache > total) {
            cache = total;
        }

        Map<String, Long> result = new HashMap<>();
        result.put("msg_total", total);
        result.put("msg_success", success);
        result.put("msg_cache", cache);

        return result;
    }

}
