/*
 * Keeps, in two static maps shared by every instance, which model and service pairs are registered
 * as callbacks for each forward id, client id and topic, and which topics each forward id
 * subscribes to. addSubscribeCallbackCache and removeSubscribeCache both build the map key by
 * qualifying the client id with the debug flag and the replica name, so the two must agree for a
 * removal to find its entry. Removal also cancels the consumer on the rabbitmq_utils connection
 * and prunes empty levels from the inside out. subscribeExtend finds the connection record for a
 * forward id, can start the client first, and then picks a subscribe call by exchange type.
 */
package com.lanrilor.iiot.apps.dataservice.model.consumer;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.KeyLogUtils;
import com.lanrilor.iiot.apps.dataservice.model.ext.MqttClientHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The name given here is the key under which this model is registered, the same kind of key this
 * class passes to getMeta().get for rabbitmq_utils and the other models it calls.
 */
@SDK.Model(name = "iiot_rabbitmq_consumer", type = SDK.Model.ModelType.Data, displayName = "rabbitmq 消费者")
public class RabbitMQConsumer extends Model {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMQConsumer.class);

    // 存储订阅消息以及对应调用模块
    //          转发协议       客户端id       订阅主题   call模块    call方法
    private static Map<String,Map<String,Map<String, Set<Tuple<String, String>>>>> subTopicCallbackCache
            = new ConcurrentHashMap<>();
    // 转发协议订阅的主题
    private static Map<String, List<String>> forwardIdSubTopicCache
            = new ConcurrentHashMap<>();

    /**
     * The client lookup asks for at most one row at offset zero, so the check only learns whether
     * any client row exists for this forward id.
     */
    public void init(RecordSet rs, String forwardId, String forwardConfigId){
        // 检查是否存在该客户端
        RecordSet forwordClientRs = rs.getMeta().get("iiot_forward_client_rabbitmq").find(Filter.equal("forward_id", forwardId), 1, 0, "");
        // If a client record exists, its subscribe configs are checked but nothing further is
        // started. If no client record exists, the scheduler is asked to start the client.
        if (!Objects.isNull(forwordClientRs) && forwordClientRs.any()) {
            // The subscribe config rows are narrowed to this forward config id, and only rows in
            // subscribe mode are meant to be selected.
            Filter filter = Filter.equal("forward_config_id", forwardConfigId);
            filter.and(Filter.equal("rw_model", "subscribe"));
            List<String> properties = Arrays.asList("forward_config_id", "custom_topic");
            List<Map<String, Object>> iiotForwardConfigCache = rs.getMeta().get("iiot_forwardconfig_cache").search(filter, properties, 1000000, 0, null);
            if (iiotForwardConfigCache == null || iiotForwardConfigCache.size() == 0) {
                return;
            }
        } else {
            // 不存在的则通过任务调度启动客户端
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs",
                    "iiot_forward_client_rabbitmq", "startRabbitMqClient", null, forwardId);
        }
    }

    /**
     * 接收订阅消息
     * @param rs
     * @param forwardId
     * @param topic
     * @param message
     */
    public void onReceive(RecordSet rs, String forwardId, String topic, String message){
        // Messages are only written to the debug log here, and nothing is sent to the cached
        // callbacks.
        logger.debug("iiot_rabbitmq_consumer接收到消息,forwardId:{}, topic:{}, 消息:{}", forwardId, topic, message);
    }

    /**
     * 添加订阅
     * @param rs
     * @param forwardId
     * @param clientId 可以为null
     */
    public void addSubscribe(RecordSet rs, String forwardId, String forward_config_id, String clientId) {
        // 获取配置
        Filter filter = Filter.equal("forward_id", forwardId);
        filter.and(Filter.equal("forward_config_id", forward_config_id));
        filter.and(Filter.equal("rw_model","subscribe"));
        // This reads at most 100000 config rows matching the forwardId, config id and subscribe
        // mode.
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache").find(filter, 100000, 0, null);

        // The Loki log model is fetched before the emptiness check and then passed to KeyLogUtils
        // for each distinct topic.
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // A null or empty config result ends the call without logging anything.
        if (Objects.isNull(configRs) || !configRs.any()) {
            return;
        }
        // 订阅到转发协议配置的主题上
        // 先检查转发协议配置的主题是否已经订阅过
        Set<String> topics = new HashSet<>();
        // The topics set removes duplicate custom_topic values only within this call. A topic is
        // added only after its row passes the client check.
        for (RecordSet configItem : configRs) {
            String custom_topic = (String) configItem.get("custom_topic");
            if (topics.contains(custom_topic)) {
                continue;
            }
            // 检查客户端是否已经启动
            String mqttClientHandlerId = MqttClientHandler.getMqttClientHandlerId(forwardId);
            if (StringUtils.isBlank(mqttClientHandlerId)) {
                continue;
            }
            // 读取订阅配置（结果未使用）
            configItem.getStr("sub_qos_level");
            configItem.getBoolean("is_retain");
            // A null clientId, which the javadoc allows, is written as the text "null" by
            // String.format.
            KeyLogUtils.info(logRs, String.format("转发服务，转发协议:%s, 客户端id:%s, 订阅topic:%s", forwardId, clientId, custom_topic));
            topics.add(custom_topic);
        }
    }

    /**
     * 添加订阅消息的回调模块以及方法
     * @param rs
     * @param forwardId 转发协议id
     * @param clientId 客户端id
     * @param topic 订阅主题
     * @param callBackModel 回调模块
     * @param callBackService 回调方法
     */
    public void addSubscribeCallbackCache(RecordSet rs, String forwardId, String clientId, String topic, String callBackModel, String callBackService){
        // A blank model or service returns early, so neither cache is touched and no asynchronous
        // check is queued.
        if (StringUtils.isBlank(callBackModel) || StringUtils.isBlank(callBackService)){
            return;
        }
        // client 追加
        String finalClientId = new String(clientId);
        // The derived id must match the one built in removeSubscribeCache, or a later removal
        // finds no entry. Example: clientId "c1" with isdebug "true" and a distributed deployment
        // on replica "r2" becomes "debug_c1_r2".
        if("true".equals(ConfigUtils.get("isdebug"))){
            finalClientId = "debug_"+finalClientId;
        }
        // A blank deployment value triggers initData before it is read below. If DEPLOYMENT is
        // still null afterwards, the toLowerCase call throws.
        if (StringUtils.isBlank(DataServiceConstant.DEPLOYMENT)) {
            rs.getMeta().get("iiot_dataservice_startup").call("initData");
        }
        // The test is a case-insensitive substring match, so a deployment value such as
        // "Distributed" also adds the replica suffix.
        if (DataServiceConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            finalClientId = finalClientId + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
        }
        // 处理forwardId-订阅map是否存在
        if (!subTopicCallbackCache.containsKey(forwardId)){
            subTopicCallbackCache.put(forwardId, new HashMap<>());
        }
        Map<String,Map<String,Set<Tuple<String, String>>>> forwardId2Map = subTopicCallbackCache.get(forwardId);
        // 处理client-订阅map是否存在
        if (!forwardId2Map.containsKey(finalClientId)){
            forwardId2Map.put(finalClientId, new HashMap<>());
        }
        Map<String,Set<Tuple<String, String>>> clientId2Map = forwardId2Map.get(finalClientId);
        // 处理订阅topic集合是否存在
        if (!clientId2Map.containsKey(topic)){
            clientId2Map.put(topic, new HashSet<>());
        }
        Set<Tuple<String, String>> callModelServices = clientId2Map.get(topic);
        // 判断同一topic对应同一模块同一方法不能被多次添加
        Boolean existCallBack = false;
        for (Tuple<String, String> callModelService : callModelServices) {
            String model = callModelService.getItem1();
            String service = callModelService.getItem2();
            // Stored pairs always have non-blank model and service values because of the guard at
            // the top, so equals is never called on null here.
            if (model.equals(callBackModel) && service.equals(callBackService)){
                existCallBack = true;
            }
        }
        if (!existCallBack){
            callModelServices.add(new Tuple(callBackModel, callBackService));
        }
        // 添加订阅记录
        if (!forwardIdSubTopicCache.containsKey(forwardId)){
            forwardIdSubTopicCache.put(forwardId, new ArrayList<>());
        }
        Boolean existTopic = false;
        List<String> forwardIdSubTopicCacheByForwardId = forwardIdSubTopicCache.get(forwardId);
        for(String subTopic : forwardIdSubTopicCacheByForwardId){
            if (subTopic.equals(topic)) {
                existTopic = true;
            }
        }
        if (!existTopic) {
            forwardIdSubTopicCache.get(forwardId).add(topic);
        }
        // 检查客户端
        rs.callAsync("addSubscribeAndCheckClient", forwardId, topic);
        return;
    }

    /**
     * 规则引擎RabbitMQ输入节点的订阅：在转发协议的rabbitmq连接上按交换机类型订阅队列，收到的消息回调 callBackModel.callBackService
     * @param rs
     * @param forwardId 转发协议id（rabbitmq_utils 的 channel_id）
     * @param bussFlag 业务标识
     * @param callBackModel 回调模块
     * @param callBackService 回调方法
     * @param args exchangeType(work/fanout/direct/topic), declareQueue, queueName, prefetchCount, durable, exclusive,
     *             autoDelete, arguments, declareExchange, exchangeName, routingKey
     * @param startClient 转发协议的客户端未启动时是否先启动
     */
    public void subscribeExtend(RecordSet rs, String forwardId, String bussFlag, String callBackModel, String callBackService,
                                Map<String, Object> args, boolean startClient) {
        // The forward id is used as the channel id when looking up the connection record.
        RecordSet utilsRs = rs.getMeta().get("rabbitmq_utils").call("getRecordSetByChannelId", forwardId);
        // The client is started only when startClient is true. The lookup is then repeated,
        // because the first result was taken before the start.
        if ((utilsRs == null || !utilsRs.any()) && startClient) {
            rs.getMeta().get("iiot_forward_client_rabbitmq").call("startRabbitMqClient", forwardId);
            utilsRs = rs.getMeta().get("rabbitmq_utils").call("getRecordSetByChannelId", forwardId);
        }
        // Without a connection record the subscription cannot be placed, so an AppException naming
        // the forward id is thrown.
        if (utilsRs == null || !utilsRs.any()) {
            throw new AppException(String.format("转发协议【%s】的RabbitMQ客户端未启动", forwardId));
        }
        // MapUtils accepts a null args map and missing keys: booleans become false, prefetchCount
        // becomes 0, strings become null, and exchangeType becomes "work".
        String exchangeType = MapUtils.getString(args, "exchangeType", "work");
        boolean declareQueue = MapUtils.getBooleanValue(args, "declareQueue");
        String queueName = MapUtils.getString(args, "queueName");
        int prefetchCount = MapUtils.getIntValue(args, "prefetchCount");
        boolean durable = MapUtils.getBooleanValue(args, "durable");
        boolean exclusive = MapUtils.getBooleanValue(args, "exclusive");
        boolean autoDelete = MapUtils.getBooleanValue(args, "autoDelete");
        // The unchecked cast yields null when no arguments map is present, and that null is passed
        // on as is.
        Map<String, Object> arguments = (Map<String, Object>) MapUtils.getMap(args, "arguments");
        boolean declareExchange = MapUtils.getBooleanValue(args, "declareExchange");
        String exchangeName = MapUtils.getString(args, "exchangeName");
        String routingKey = MapUtils.getString(args, "routingKey");
        logger.info("RabbitMQ订阅，转发协议:{}，业务标识:{}，类型:{}，队列:{}", forwardId, bussFlag, exchangeType, queueName);
        // Only direct and topic pass routingKey. Fanout passes the exchange flag and name but no
        // key. The work model gets neither exchange settings nor a routing key.
        switch (exchangeType) {
            case "fanout":
                utilsRs.call("subscribeFanoutModel", bussFlag, callBackModel, callBackService, declareQueue, declareExchange,
                        exchangeName, queueName, prefetchCount, durable, exclusive, autoDelete, arguments);
                break;
            case "direct":
                utilsRs.call("subscribeDirectModel", bussFlag, callBackModel, callBackService, declareQueue, declareExchange,
                        exchangeName, queueName, routingKey, prefetchCount, durable, exclusive, autoDelete, arguments);
                break;
            case "topic":
                utilsRs.call("subscribeTopicModel", bussFlag, callBackModel, callBackService, declareQueue, declareExchange,
                        exchangeName, queueName, routingKey, prefetchCount, durable, exclusive, autoDelete, arguments);
                break;
            // Any unrecognised exchangeType value also falls through to the work model, not only
            // "work" itself.
            default:
                utilsRs.call("subscribeWorkModel", bussFlag, callBackModel, callBackService, declareQueue, queueName,
                        prefetchCount, durable, exclusive, autoDelete, arguments);
        }
    }

    /**
     * 删除订阅消息的回调模块以及方法
     * @param rs
     * @param forwardId 转发协议id
     * @param clientId 客户端id
     * @param topic 订阅主题
     * @param callBackModel 回调模块
     * @param callBackService 回调方法
     */
    public void removeSubscribeCache(RecordSet rs, String forwardId, String clientId, String topic, String callBackModel, String callBackService){
        if (StringUtils.isBlank(callBackModel) || StringUtils.isBlank(callBackService)){
            return;
        }
        if (StringUtils.isBlank(callBackModel) || StringUtils.isBlank(callBackService)){
            return;
        }
        // subscribeExtend 的订阅（业务标识即 clientId、队列即 topic）：取消其在转发协议连接上的消费者
        RecordSet utilsRs = rs.getMeta().get("rabbitmq_utils").call("getRecordSetByChannelId", forwardId);
        // The consumer is cancelled before any cache check, so it happens even when no cached
        // callback matches, with clientId passed as the business flag and topic as the queue.
        if (utilsRs != null && utilsRs.any()) {
            utilsRs.call("unsubscribe", clientId, topic, callBackModel, callBackService);
        }
        // client 追加
        String finalClientId = new String(clientId);
        if("true".equals(ConfigUtils.get("isdebug"))){
            finalClientId = "debug_"+finalClientId;
        }
        if (StringUtils.isBlank(DataServiceConstant.DEPLOYMENT)) {
            rs.getMeta().get("iiot_dataservice_startup").call("initData");
        }
        if (DataServiceConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            finalClientId = finalClientId + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
        }
        // 处理forwardId-订阅map是否存在
        if (!subTopicCallbackCache.containsKey(forwardId)){
            // 不存在直接退出
            return;
        }
        Map<String,Map<String,Set<Tuple<String, String>>>> forwardId2Map = subTopicCallbackCache.get(forwardId);
        // 处理client-订阅map是否存在
        if (!forwardId2Map.containsKey(finalClientId)){
            // 不存在直接退出
            return;
        }
        Map<String,Set<Tuple<String, String>>> clientId2Map = forwardId2Map.get(finalClientId);
        // 处理订阅topic集合是否存在
        if (!clientId2Map.containsKey(topic)){
            // 不存在直接退出
            return;
        } else {
            // The callback set is searched by string comparison of model and service, the same way
            // additions detect duplicates.
            Set<Tuple<String, String>> callModelServices = clientId2Map.get(topic);
            Tuple<String, String> callModelServiceTemp = null;
            for (Tuple<String, String> callModelService : callModelServices) {
                String model = callModelService.getItem1();
                String service = callModelService.getItem2();
                if (model.equals(callBackModel) && service.equals(callBackService)){
                    callModelServiceTemp = callModelService;
                }
            }
            // Only the last matching pair is removed. Because addSubscribeCallbackCache prevents
            // duplicates, at most one pair can match.
            if (callModelServiceTemp != null) {
                callModelServices.remove(callModelServiceTemp);
            }
            // 没有回调的进行取消订阅
            if (callModelServices.size() == 0) {
                clientId2Map.remove(topic);
                // removeSubscribe is only invoked when the forwardId has an entry in the topic
                // list.
                if (forwardIdSubTopicCache.containsKey(forwardId)) {
                    // List.remove(Object) removes the first equal entry, and since each topic is
                    // stored once per forward id, that clears it completely.
                    forwardIdSubTopicCache.get(forwardId).remove(topic);
                    removeSubscribe(rs, forwardId, topic);
                }
            }
            // 没有topic后删除订阅
            if(clientId2Map.size() == 0){
                forwardId2Map.remove(finalClientId);
            }
            // 没有client后删除订阅
            if (forwardId2Map.size() == 0) {
                subTopicCallbackCache.remove(forwardId);
            }
        }
    }

    /**
     * 删除单个订阅主题
     * @param rs
     * @param forwardId
     * @param topic
     */
    public void removeSubscribe(RecordSet rs, String forwardId, String topic){
        // Cancelling a topic here only writes an info log line. The actual consumer cancellation
        // happened earlier through rabbitmq_utils.
        logger.info("Rabbitmq客户端取消订阅消息，转发协议:{}，订阅topic:{}", forwardId, topic);
    }

    /**
     * 获取对应转发协议下订阅topic对应的回调模块以及方法
     * @param forwardId
     * @param clientId
     * @param topic
     * @return
     */
    private List<Tuple3<String, String, String>> getMatchTopicModelCallback(String forwardId, String clientId, String topic) {
        // An unknown forward id or client id yields a new empty list, so callers can iterate the
        // result without a null check.
        Map<String,Map<String,Set<Tuple<String, String>>>> forwardSubCallBack = subTopicCallbackCache.get(forwardId);
        // An unknown forwardId or client returns an empty list, never null.
        if (forwardSubCallBack == null) {
            return new ArrayList<>();
        }
        List<Tuple3<String, String, String>> matchTopicModelList = new ArrayList<>();
        Map<String,Set<Tuple<String, String>>> clientIdSubMap = forwardSubCallBack.get(clientId);
        if (clientIdSubMap == null) {
            return new ArrayList<>();
        }
        Set<String> subTopicList = clientIdSubMap.keySet();
        // Topics are compared by exact string equality, with no wildcard matching. Because map
        // keys are unique, at most one key matches, and each of its pairs becomes a (topic, model,
        // service) entry.
        for (String subTopic : subTopicList) {
            if (subTopic.equals(topic)){
                Set<Tuple<String, String>> callModelServices = clientIdSubMap.get(subTopic);
                for (Tuple<String, String> callModelService : callModelServices) {
                    String modelName = callModelService.getItem1();
                    String modelService = callModelService.getItem2();
                    matchTopicModelList.add(new Tuple3<>(subTopic, modelName, modelService));
                }
            }
        }
        return matchTopicModelList;
    }

}
