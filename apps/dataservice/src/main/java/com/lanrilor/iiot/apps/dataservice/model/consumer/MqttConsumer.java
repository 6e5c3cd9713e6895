/*
 * Delivers incoming MQTT messages to model callbacks registered per forward id, client id and
 * topic filter, and decides which pod subscribes each topic on the broker. Two static maps are
 * shared by every instance: one maps forward id to client id to topic filter to (model, service)
 * callbacks, and one lists (topic, qos, retain) per forward id. Registering a callback fills both
 * maps and asynchronously starts the client and subscribes under a Redis lock. Removing the last
 * callback for a topic unsubscribes it. The check methods replay the cached topics through the
 * same lock, for example after a reconnect.
 */
package com.lanrilor.iiot.apps.dataservice.model.consumer;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.MqttTopicUtils;
import com.lanrilor.iiot.apps.dataservice.model.Startup;
import com.lanrilor.iiot.apps.dataservice.model.ext.MqttClientHandler;
import com.lanrilor.snest.engine.data.RecordSet;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mqtt消费消息模型
 */
@SDK.Model(name = "iiot_mqtt_consumer", type = SDK.Model.ModelType.Data, displayName = "Mqtt 消费者")
public class MqttConsumer extends Model {

    private static final Logger logger = LoggerFactory.getLogger(MqttConsumer.class); // 全局日志记录器

    /**
     * Both fields are filled together by the first onReceive call, keyed on this one being null,
     * and are then kept for all instances.
     */
    private static RecordSet RULE_ENGINE_RS = null;
    private static RecordSet IIOT_FORWARDCONFIG_CACHE_RS = null;
    //<转发协议id, <实例化后的客户端Id, <订阅topic, <回调model名称,方法名>>>>
    private static Map<String, Map<String, Map<String, Set<Tuple<String, String>>>>> subTopicCallbackCache = new ConcurrentHashMap<>();
    //<转发协议id, <topic, <qos, isRetain>>>
    private static Map<String, List<Tuple3<String, Integer, Boolean>>> forwardIdSubTopicCache = new ConcurrentHashMap<>();

    /**
     * 检查转发客户端及其通道，客户端不存在时启动监听
     *
     * @param rs
     */
    public void init(RecordSet rs, String forwardId, String forwardConfigId) {
        // Limit 1, offset 0: only whether any client record exists for this forward id matters
        // here.
        RecordSet forwardClientRs = rs.getMeta().get("iiot_forward_client_mqtt").find(Filter.equal("forward_id", forwardId), 1, 0, "");
        //如果转发客户端不存在，则调用异步任务启动监听，否则检查通道是否已经建立
        if (!Objects.isNull(forwardClientRs) && forwardClientRs.any()) {
            // The session lookup needs the id in the same form used elsewhere: a debug prefix
            // first, then the replica suffix in distributed mode. For example "c1" in debug and
            // distributed mode becomes "debug_c1_<replica>".
            RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
            RecordSet netManager = rs.getMeta().get("net_manager");
            String client_id = configCacheRs.getStr("client_id");
            if ("true".equals(ConfigUtils.get("isdebug"))) {
                client_id = "debug_" + client_id;
            }
            if(DataServiceConstant.DEPLOYMENT.toLowerCase().contains("distributed")){
                client_id = client_id + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
            }
            // When sessions are found nothing more is done; when none are found the method only
            // logs and returns, without restarting the client.
            RecordSet sessions = (RecordSet) netManager.call("findClientSession", "netty_channel", DataServiceConstant.CURRENT_APP_NAME,client_id);
            if(sessions == null || !sessions.any()){
                logger.error("转发服务，mqtt找不到channel通道，转发协议:{}",forwardId);
                return;
            }
        } else {
            //转发协议不存在，则启动相关转发监听
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_forward_client_mqtt", "startMqttClient", null, forwardId);
        }
    }

    /**
     * 接收到消息时，如果有匹配订阅topic的回调方法，则调用回调方法
     * @param rs
     * @param forwardId
     * @param clientId
     * @param topic
     * @param buffer
     * @param extInfo
     */
    public void onReceive(RecordSet rs, String forwardId, String clientId, String topic, byte[] buffer, Map<String, Object> extInfo) {
        // The bytes are decoded with the platform default charset.
        String msg = new String(buffer);
        logger.debug("iiot_mqtt_consumer接收到消息,clientId:{}, topic:{}, 消息:{}", clientId, topic, msg);
        if (RULE_ENGINE_RS == null) {
            RULE_ENGINE_RS = rs.getMeta().get("iiot_ruleengine");
            IIOT_FORWARDCONFIG_CACHE_RS = rs.getMeta().get("iiot_forwardconfig_cache");
        }
        //遍历订阅的topic存在匹配的话，则调用回调方法
        List<Tuple3<String, String, String>> subTopicModelList = getMatchTopicModelCallback(forwardId, clientId, topic);
        // A null or empty match list means no callback is registered for this topic, and the
        // message is dropped without a log at error level.
        if (CollectionUtils.isNotEmpty(subTopicModelList)) {
            for (Tuple3<String, String, String> subTopicModel : subTopicModelList) {
                String subTopic = subTopicModel.getItem1();
                String modelName = subTopicModel.getItem2();
                String serviceName = subTopicModel.getItem3();

                // Each callback gets its own try, so one failing model does not stop the later
                // callbacks from running.
                try {
                    // Callbacks receive, in order, the forward id, the client id, the concrete
                    // topic, the decoded text, the filter that matched and extInfo.
                    rs.getMeta().get(modelName).call(serviceName, forwardId, clientId, topic, msg, subTopic, extInfo);
                } catch (Exception e) {
                    logger.error("mqtt消息接收，模型:{}, 服务:{}, 转发协议id:{}, 客户端id:{}, topic:{}, 消息:{}, 订阅topic:{}, 异常", modelName, serviceName, forwardId, clientId, topic, msg, subTopic, e);
                }
            }
        }
    }

    /**
     * mqtt订阅消息时，会将回调方法和转发协议id、订阅的topic放入缓存中
     * @param forwardId
     * @param topic
     * @param callBackModel
     * @param callBackService
     */
    public void addSubscribeCallbackCache(RecordSet rs,String forwardId, String clientId, String topic,Integer qos,Boolean isRetain, String callBackModel, String callBackService) {
        // Without both a model and a service nothing is cached and no subscribe is triggered.
        if (StringUtils.isBlank(callBackModel) || StringUtils.isBlank(callBackService))
            return;

        // A blank DEPLOYMENT means the startup constants are not loaded yet, so initData is called
        // first.
        if(StringUtils.isBlank(DataServiceConstant.DEPLOYMENT)){
            rs.getMeta().get("iiot_dataservice_startup").call("initData");
        }


        if(qos == null){
            qos = 0;
        }

        // Null and true both become false, and false stays false, so every cached entry and every
        // async subscribe call carries false.
        if(isRetain == null || isRetain){
            isRetain = false;
        }

        // putIfAbsent keeps whichever map was inserted first, so callers that race past
        // containsKey still share one nested map before the get.
        if (!subTopicCallbackCache.containsKey(forwardId)) {
            subTopicCallbackCache.putIfAbsent(forwardId, new ConcurrentHashMap<>());
        }
        Map<String, Map<String, Set<Tuple<String, String>>>> forwardId2Map = subTopicCallbackCache.get(forwardId);
        if (!forwardId2Map.containsKey(clientId)) {
            forwardId2Map.putIfAbsent(clientId, new ConcurrentHashMap<>());
        }
        Map<String, Set<Tuple<String, String>>> clientId2Map = forwardId2Map.get(clientId);
        if (!clientId2Map.containsKey(topic)) {
            clientId2Map.putIfAbsent(topic, ConcurrentHashMap.newKeySet());
        }
        Set<Tuple<String, String>> callModelServices = clientId2Map.get(topic);

        Boolean existCallBack = false;
        // Callbacks are compared by model and service strings. A repeated registration of the same
        // pair leaves the set unchanged.
        for(Tuple<String, String> callModelService : callModelServices){
            String model = callModelService.getItem1();
            String service = callModelService.getItem2();
            if(model.equals(callBackModel) && service.equals(callBackService)){
                existCallBack = true;
            }
        }

        if(!existCallBack){
            callModelServices.add(new Tuple(callBackModel, callBackService));
        }

        // A topic is stored once per forward id, whatever client id registered it. The first
        // registration's qos is kept, and later qos values for the same topic are ignored.
        if (!forwardIdSubTopicCache.containsKey(forwardId)) {
            forwardIdSubTopicCache.put(forwardId, new ArrayList<>());
        }

        Boolean existTopic = false;
        List<Tuple3<String, Integer, Boolean>> forwardIdSubTopicCacheByForwardId = forwardIdSubTopicCache.get(forwardId);
        for(Tuple3<String, Integer, Boolean> subTopicItem : forwardIdSubTopicCacheByForwardId){
            String subTopic = subTopicItem.getItem1();
            if(subTopic.equals(topic)){
                existTopic = true;
            }
        }

        if(!existTopic){
            forwardIdSubTopicCache.get(forwardId).add(new Tuple3<>(topic, qos, isRetain));
        }

        // The async subscribe runs on every registration, even when the topic was already cached,
        // so a duplicate registration still triggers a client start check and the locked
        // subscribe.
        rs.callAsync("addSubscribeAndCheckClient", forwardId, qos, isRetain, topic);
    }

    /**
     * mqtt取消订阅消息时，会将回调方法和转发协议id、订阅的topic从缓存移除
     * @param forwardId
     * @param topic
     * @param callBackModel
     * @param callBackService
     */
    public void removeSubscribeCache(RecordSet rs,String forwardId, String clientId, String topic, String callBackModel, String callBackService) {
        if (StringUtils.isBlank(callBackModel) || StringUtils.isBlank(callBackService))
            return;

        if (StringUtils.isBlank(callBackModel) || StringUtils.isBlank(callBackService))
            return;

        // The client id is transformed as in init: a debug prefix, then the replica suffix when
        // distributed. For example "c1" becomes "debug_c1_r2", and that is the key looked up
        // below.
        String finalClientId = new String(clientId);
        if ("true".equals(ConfigUtils.get("isdebug"))) {
            finalClientId = "debug_" + finalClientId;
        }

        // DEPLOYMENT is read with toLowerCase just below, so initData runs first when DEPLOYMENT
        // is blank.
        if(StringUtils.isBlank(DataServiceConstant.DEPLOYMENT)){
            rs.getMeta().get("iiot_dataservice_startup").call("initData");
        }

        if(DataServiceConstant.DEPLOYMENT.toLowerCase().contains("distributed")){
            finalClientId = finalClientId + "_" + DataServiceConstant.CURRENT_REPLICA_NAME;
        }

        if (subTopicCallbackCache.containsKey(forwardId)) {
            Map<String, Map<String, Set<Tuple<String, String>>>> forwardId2Map = subTopicCallbackCache.get(forwardId);
            if (forwardId2Map.containsKey(finalClientId)) {
                Map<String, Set<Tuple<String, String>>> clientId2Map = forwardId2Map.get(finalClientId);
                if (clientId2Map.containsKey(topic)) {
                    Set<Tuple<String, String>> callModelServices = clientId2Map.get(topic);
                    // Matching is by value. If several tuples match, the last one seen is removed.
                    Tuple<String, String> callModelServiceTemp = null;
                    for(Tuple<String, String> callModelService : callModelServices){
                        String model = callModelService.getItem1();
                        String service = callModelService.getItem2();
                        if(model.equals(callBackModel) && service.equals(callBackService)){
                            callModelServiceTemp = callModelService;
                        }
                    }
                    if(callModelServiceTemp != null){
                        callModelServices.remove(callModelServiceTemp);
                    }

                    // When this client holds no callback for the topic, the topic leaves the
                    // forward id's list and an async unsubscribe is sent. The unsubscribe only
                    // goes out if the forward id still has a list.
                    if(callModelServices.size() == 0){
                        clientId2Map.remove(topic);
                        if(forwardIdSubTopicCache.containsKey(forwardId)){
                            forwardIdSubTopicCache.get(forwardId).removeIf(item -> item.getItem1().equals(topic));
                            rs.callAsync("removeSubscribe", forwardId, topic);
                        }
                    }
                    // Empty maps are pruned bottom-up, from topic to client to forward id, so a
                    // fully emptied forward id disappears from the cache.
                    if(clientId2Map.size() == 0){
                        forwardId2Map.remove(finalClientId);
                    }
                    if(forwardId2Map.size() == 0){
                        subTopicCallbackCache.remove(forwardId);
                    }
                }
            }
        }
    }

    /**
     * The client id must equal the stored key exactly. Each stored filter is tested against the
     * topic, and every callback of every matching filter yields one tuple. So a topic "a/b"
     * matching both "a/+" and "a/#" calls the callbacks of both.
     */
    private List<Tuple3<String, String, String>> getMatchTopicModelCallback(String forwardId, String clientId, String topic) {
        Map<String, Map<String, Set<Tuple<String, String>>>> forwardSubCallBack = subTopicCallbackCache.get(forwardId);
        if (forwardSubCallBack == null) {
            return new ArrayList<>();
        }
        List<Tuple3<String, String, String>> matchTopicModelList = new ArrayList<>();
        Map<String, Set<Tuple<String, String>>> clientIdSubMap = forwardSubCallBack.get(clientId);
        if (clientIdSubMap == null){
            return new ArrayList<>();
        }
        Set<String> subTopicList = clientIdSubMap.keySet();
        for (String subTopic : subTopicList) {
            boolean isMatchTopic = MqttTopicUtils.isMatched(subTopic, topic);
            if (isMatchTopic) {
                Set<Tuple<String, String>> callModelServices = clientIdSubMap.get(subTopic);
                for(Tuple<String, String> callModelService : callModelServices){
                    String modelName = callModelService.getItem1();
                    String modelService = callModelService.getItem2();
                    matchTopicModelList.add(new Tuple3<String, String, String>(subTopic, modelName, modelService));
                }
            }
        }
        return matchTopicModelList;
    }

    /**
     * Returns true only when both values are non-null and inside 0..2. For example (1, 2) gives
     * true, while (3, 0) or (null, 1) give false.
     */
    private Boolean match(Integer qosBySub, Integer qosByMsg) {
        if (qosBySub == null || qosByMsg == null)
            return false;
        if (qosBySub < 0 || qosBySub > 2)
            return false;
        if (qosByMsg < 0 || qosByMsg > 2)
            return false;
        return true;
    }


    /**
     * 根据forwardId检查需要订阅的消息，订阅缓存中相关的topic
     */
    public void checkSubscribeByForwardId(RecordSet rs, String forwardId, Boolean isConnectEvent) {
        // A null flag counts as false. The flag is passed on as needSeedSubscribe, so the pod that
        // already owns the subscription resends it only on a connect event.
        if (isConnectEvent == null) {
            isConnectEvent = false;
        }
        if (StringUtils.isBlank(forwardId)) {
            return;
        }

        if (!forwardIdSubTopicCache.containsKey(forwardId)) {
            return;
        }

        // Without a connected handler for this forward id there is nothing to subscribe through,
        // so the cached topics are left for a later check.
        String mqttClientHandlerId = MqttClientHandler.getMqttClientHandlerId(forwardId);
        if(StringUtils.isBlank(mqttClientHandlerId)){
            return;
        }

        List<Tuple3<String, Integer, Boolean>> forwardIdSubTopicCacheByForwardId = forwardIdSubTopicCache.get(forwardId);
        // Each cached topic goes through the Redis lock on its own, so ownership is rechecked per
        // topic.
        for (Tuple3<String, Integer, Boolean> subTopicItem : forwardIdSubTopicCacheByForwardId) {
            String topic = subTopicItem.getItem1();
            Integer qos = subTopicItem.getItem2();
            Boolean isRetain = subTopicItem.getItem3();
            addSubscribeByLock(rs, forwardId, qos, isRetain, topic, isConnectEvent);
        }
    }

    /**
     * 检查多个转发协议需要订阅的消息
     */
    public void checkSubscribe(RecordSet rs, List<String> forwardIds) {
        // Passes false, so only topics whose Redis owner key is empty are subscribed, and topics
        // already owned are not resent.
        if (CollectionUtils.isEmpty(forwardIds)) {
            return;
        }
        for(String forwardId : forwardIds){
            checkSubscribeByForwardId(rs, forwardId, false);
        }
    }

    /**
     * One Redis lock per forward id guards an owner key that holds the id of the pod holding the
     * subscription. The pod subscribes when the key is empty. When the key names this pod, it
     * refreshes the key and resubscribes only if asked. When another pod owns it, nothing happens.
     */
    private void addSubscribeByLock(RecordSet rs, String forwardId, Integer qos, Boolean isRetain, String topic, Boolean needSeedSubscribe) {
        if (needSeedSubscribe == null) {
            needSeedSubscribe = false;
        }
        String mqttClientHandlerId = MqttClientHandler.getMqttClientHandlerId(forwardId);
        if(StringUtils.isBlank(mqttClientHandlerId)){
            return;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisKey = String.format("iiot:dataservice:subscribe:%s", forwardId);
        String lockRedisKey = String.format("iiot:dataservice:subscribe:lock:%s", forwardId);
        // The lock is requested with 60 * 1000 = 60000. If it is not obtained the method returns
        // without subscribing and without retrying.
        Boolean getLock = (Boolean) redis.call("tryGetLockV2", lockRedisKey, 60 * 1000);
        if (getLock) { //获取锁后判断是否由当前Pod订阅
            String dataServicePodId = (String) redis.call("getString", redisKey);
            if (StringUtils.isBlank(dataServicePodId)) {
                // The owner key is claimed with expiry argument 180 before subscribing, so other
                // pods that take the lock later see it as owned.
                redis.call("setString", redisKey, Startup.dataServicePodId, 180);
                //记录被哪个Pod订阅
                if (qos == null || qos == 2) {//qos为空或为2时设置为1
                    qos = 1;
                }
                rs.getMeta().get("mqtt_client_handler").browse(mqttClientHandlerId).call("subscribe", qos, isRetain, new String[]{topic});

                logger.info("MQTT客户端订阅消息，转发协议:{}，订阅topic:{}", forwardId, topic);
            } else if (Startup.dataServicePodId.equals(dataServicePodId)) {
                // Rewriting the key with this pod's id renews its expiry, which keeps ownership on
                // this pod while it keeps checking.
                redis.call("setString", redisKey, Startup.dataServicePodId, 180);
                //记录被哪个Pod订阅
                if (needSeedSubscribe) {
                    if (qos == null || qos == 2) {//qos为空或为2时设置为1
                        qos = 1;
                    }
                    rs.getMeta().get("mqtt_client_handler").browse(mqttClientHandlerId).call("subscribe", qos, isRetain, new String[]{topic});
                    logger.info("MQTT客户端建立连接后，订阅消息，转发协议:{}，订阅topic:{}", forwardId, topic);
                }
            }
            // Reached only after the lock was obtained. An exception in the calls above would skip
            // this release.
            redis.call("releaseLock", lockRedisKey);
        }
    }

    /**
     * 订阅转发配置的主题（订阅检查认领该配置后调用）：通过转发协议已连接的mqtt客户端处理器订阅，客户端未连接时跳过
     */
    public void addSubscribe(RecordSet rs, String forwardId, String forwardConfigId, String clientId) {
        // Only config rows with rw_model "subscribe" qualify, and at most one row is read.
        Filter filter = Filter.equal("forward_config_id", forwardConfigId);
        filter.and(Filter.equal("rw_model", "subscribe"));
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache").find(filter, 1, 0, null);
        String mqttClientHandlerId = MqttClientHandler.getMqttClientHandlerId(forwardId);
        // No matching config or no connected handler ends the call with no subscribe.
        if (configRs == null || !configRs.any() || StringUtils.isBlank(mqttClientHandlerId)) {
            return;
        }
        String topic = configRs.getStr("custom_topic");
        String qosLevel = configRs.getStr("sub_qos_level");
        //qos为空或为2时设置为1；SUBSCRIBE报文不带保留标识
        int qos = StringUtils.isBlank(qosLevel) || "2".equals(qosLevel) ? 1 : Integer.parseInt(qosLevel);
        // Subscribes directly through the handler, bypassing the Redis owner lock and both caches.
        // clientId is used only in the log.
        rs.getMeta().get("mqtt_client_handler").browse(mqttClientHandlerId).call("subscribe", qos, false, new String[]{topic});
        logger.info("MQTT客户端订阅转发配置的主题，转发协议:{}，客户端id:{}，订阅topic:{}", forwardId, clientId, topic);
    }

    /**
     * 添加订阅以及检查连接
     */
    public void addSubscribeAndCheckClient(RecordSet rs, String forwardId, Integer qos, Boolean isRetain, String topic){
        // The client is started first when needed, and needSeedSubscribe is true, so the owning
        // pod resends the subscribe after startup.
        rs.getMeta().get("iiot_forward_client_mqtt").call("startMqttClientIfNotStart", forwardId);

        addSubscribeByLock(rs, forwardId, qos, isRetain, topic, true);
    }

    /**
     * 移除订阅
     */
    public void removeSubscribe(RecordSet rs, String forwardId, String topic){
        // With no connected handler the unsubscribe is skipped and the topic stays on the broker
        // side.
        String mqttClientHandlerId = MqttClientHandler.getMqttClientHandlerId(forwardId);
        if(StringUtils.isBlank(mqttClientHandlerId)){
            return;
        }
        rs.getMeta().get("mqtt_client_handler").browse(mqttClientHandlerId).call("unsubscribe", Arrays.asList(topic));
        logger.info("MQTT客户端取消订阅消息，转发协议:{}，订阅topic:{}", forwardId, topic);
    }
}
