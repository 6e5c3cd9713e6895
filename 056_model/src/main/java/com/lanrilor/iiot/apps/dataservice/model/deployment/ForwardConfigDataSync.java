/*
 * Keeps forwarding configurations in step with change messages of the form
 * typeKey|flag|id1,id2,... . The add, delete and update methods parse the message and pass the ids
 * to initConfig, delConfig or updateConfig. Those methods resolve the configuration model for
 * typeKey through ForwardCache, call that model's initForwardConfig, start or stop WebSocket
 * clients through the iiot_forwardconfig model, and remove rows from iiot_forwardconfig_cache.
 * subscribe reads the static client-to-config maps of WebSocketSubscribe and
 * WebSocketAlarmSubscribe and queues one scheduler task per matching client and config id.
 * subscribe ignores ids with no cache row, so both of its callers run it after initForwardConfig.
 */
package com.lanrilor.iiot.apps.dataservice.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.model.processor.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataservice.model.processor.WebSocketSubscribe;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a Data model under iiot_base_deployment. Each public method takes the current
 * RecordSet and uses its meta to reach the other models by name.
 */
@SDK.Model(
        name = "iiot_forwardconfig_datasync",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "转发配置的调度模型"
)
public class ForwardConfigDataSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ForwardConfigDataSync.class);

    /**
     * 解析消息中的flag字段
     * @param rs rs
     * @param message 消息
     * @return flag字段
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        // String.split drops trailing empty strings, so "T|F|" yields only two fields and the
        // result is null.
        String[] arrays = message.split("\\|");
        if(arrays.length < 3){
            return null;
        }
        return arrays[1];
    }

    /**
     * 添加转发配置数据同步
     * @param rs 数据集
     * @param message 消息
     */
    public void add(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        // Requires exactly three fields. A message with an empty id list such as "T|F|" splits
        // into two fields, and a message with extra pipes splits into more; both are ignored.
        if(arrays.length != 3){
            return;
        }
        String typeKey = arrays[0];
        String params = arrays[2];
        // StringUtils.split drops empty tokens, so "c1,,c2" gives [c1, c2], while ",," gives an
        // empty array, which ends the call.
        String[] ids = StringUtils.split(params, ",");
        if(ArrayUtils.isEmpty(ids)) {
            return;
        }
        initConfig(rs, typeKey, Arrays.asList(ids));
    }

    /**
     * 删除转发配置数据同步
     * @param rs 数据集
     * @param message 消息
     */
    public void delete(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays.length != 3){
            return;
        }
        String typeKey = arrays[0];
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if(ArrayUtils.isEmpty(ids)) {
            return;
        }
        // All ids are passed together, so unsubscription and cache deletion each run as a single
        // in-filter call.
        delConfig(rs, typeKey, Arrays.asList(ids));
    }

    /**
     * 更新转发配置数据同步
     * @param rs 数据集
     * @param message 消息
     */
    public void update(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays.length != 3){
            return;
        }
        String typeKey = arrays[0];
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if(ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Each id is handled in its own call. An unknown typeKey therefore throws on the first id,
        // and the remaining ids are not processed.
        for(String id: ids){
            updateConfig(rs, typeKey, id);
        }
    }

    /**
     * 转发配置数据更新
     * @param rs 数据集
     * @param typeKey 转发类型
     * @param configId 转发配置Id
     */
    public void updateConfig(RecordSet rs, String typeKey, String configId){
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        // An empty map means the type cache was never filled. Throwing here stops the update
        // before any model is called.
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        String configModelName = configTypeMap.get(typeKey);
        if (StringUtils.isBlank(configModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的模型信息", typeKey));
        }

        //更新转发配置
        rs.getMeta().get(configModelName).call("initForwardConfig", new Object[]{Filter.equal("id", configId)});

        // From here on, failures are only logged, so the configuration reinitialized above stays
        // in place even if subscription fails.
        try{
            //根据调度配置判断是否需要订阅数据流程
            RecordSet configRs = rs.getMeta().get("iiot_forwardconfig");
            Filter filter = Filter.equal("forward_config_id", configId);
            // The config is always unsubscribed first. A time-based dispatcher config then ends
            // with no WebSocket subscription, while any other value re-creates the client and
            // subscribes again.
            configRs.call("unSubscribe", new Object[]{filter});
            List<Map<String, Object>> configCacheMapList = rs.getMeta().get("iiot_forwardconfig_cache")
                    .search(filter, Collections.singletonList("dispatcher_config"), 1, 0, "");
            // If the id has no cache row, the config stays unsubscribed after the call above.
            if(CollectionUtils.isNotEmpty(configCacheMapList)){
                Map<String, Object> configCacheMap = configCacheMapList.get(0);
                String dispatcherConfig = (String) configCacheMap.get("dispatcher_config");
                // A null dispatcher_config also passes this test, so only the exact value "time"
                // skips the WebSocket path.
                if (!"time".equals(dispatcherConfig)) {
                    // 初始化需要长期运行的转发服务模型客户端
                    configRs.call("initWebsocketClientByFilter", new Object[]{filter});
                    // 更新websocket订阅信息
                    subscribe(rs, Collections.singleton(configId));
                }
            }
        } catch (Exception e){
            logger.error("转发服务-->订阅流程失败，错误信息：{}", e.getMessage());
        }

        logger.info("转发服务-->转发配置数据同步：转发配置更新已完成：{}", configId);
    }

    /**
     * 删除转发配置信息
     * @param rs 数据集
     * @param typeKey 转发配置类型
     * @param configIds 要删除的转发配置ID
     */
    public void delConfig(RecordSet rs, String typeKey, List<String> configIds) {
        // Both type maps must resolve typeKey. Any failure throws before anything is unsubscribed
        // or deleted.
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        String configModelName = configTypeMap.get(typeKey);
        if (StringUtils.isBlank(configModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的模型信息", typeKey));
        }
        Map<String, String> clientTypeMap = ForwardCache.getForwardConfigType2ClientModel(rs);
        if (clientTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:getForwardConfigType2ClientModel缓存未正常初始化");
        }
        String clientModelName = clientTypeMap.get(typeKey);
        if (StringUtils.isBlank(clientModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的客户端模型信息", typeKey));
        }

        //取消订阅数据流程
        try{
            // 长期运行的转发服务模型客户端取消订阅
            rs.getMeta().get("iiot_forwardconfig").call("unSubscribe", new Object[]{Filter.in("forward_config_id", configIds)});
        } catch (Exception e){
            // A failed unsubscribe is only logged, and the cache rows are still deleted below.
            logger.error("转发服务-->取消订阅失败，错误信息：{}", e.getMessage());
        }

        // 转发配置缓存数据删除
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        RecordSet cacheRs = configCacheRs.find(Filter.in("forward_config_id", configIds), 0, 0, "");
        // A null or empty result skips deletion, so deleting unknown ids does nothing apart from
        // the log line.
        if (!Objects.isNull(cacheRs) && cacheRs.any()) {
            cacheRs.delete();
        }

        logger.info("转发服务-->转发配置数据同步：转发配置删除已完成：{}", configIds);
    }

    /**
     * 初始化转发配置
     * @param rs 数据集
     * @param typeKey 转发类型
     * @param configIds 转发配置Id
     */
    private void initConfig(RecordSet rs, String typeKey, List<String> configIds){
        //根据配置id过滤出cache记录中不存在的配置
        Set<String> notExistConfigIds = new HashSet<>();
        // Ids that already have a cache row count as initialized and are skipped. For ids [c1, c2]
        // with only c1 cached, only c2 is initialized. The HashSet also collapses repeated ids.
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        for (String configId : configIds) {
            RecordSet recordSet = configCacheRs.find(Filter.equal("forward_config_id", configId), 1, 0, null);
            if (recordSet != null && recordSet.any()) {
                continue;
            }
            notExistConfigIds.add(configId);
        }

        logger.info("转发服务-->转发配置数据同步：准备注入的配置id：{}", notExistConfigIds);
        // When every id is already cached, the method returns before typeKey is checked, so an
        // unknown typeKey raises no error in that case.
        if(CollectionUtils.isEmpty(notExistConfigIds)){
            return;
        }
        //根据typeKey获取相应的转发配置模型名，准备调用转发配置初始化
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        if (configTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:forwardConfigType2Model缓存未正常初始化");
        }
        String configModelName = configTypeMap.get(typeKey);
        if (StringUtils.isBlank(configModelName)) {
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的模型信息", typeKey));
        }
        //初始化转发配置
        rs.getMeta().get(configModelName).call("initForwardConfig", new Object[]{Filter.in("id", notExistConfigIds)});
        // 初始化转发客户端
        rs.getMeta().get("iiot_forwardconfig").call("initWebsocketClientByFilter", new Object[]{Filter.in("forward_config_id", notExistConfigIds)});


        // Model and client initialization above may throw out to the caller; only subscription
        // failures are caught here.
        try{
            //转发配置初始化完成后，订阅数据
            subscribe(rs, notExistConfigIds);
        }catch (Exception e){
            logger.error("转发服务-->initConfig失败：", e);
            e.printStackTrace();
        }
        logger.info("转发服务-->转发配置数据同步：转发配置注入已完成");
    }


    /**
     * 转发websocket订阅
     * @param rs 数据集
     * @param configIds 转发配置Id
     * @return 缓存中没有对应配置时返回true，否则返回false
     */
    private static boolean subscribe(RecordSet rs, Set<String> configIds) {
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");

        //获取缓存中存在的configId
        List<String> configIdList = new ArrayList<>();
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        // Narrows the requested ids to those with a cache row. Ids not yet initialized are dropped
        // without notice.
        List<Map<String, Object>> cacheMapList = configCacheRs.search(Filter.in("forward_config_id", configIds), Collections.singletonList("forward_config_id"), 0, 0, "");
        for (Map<String, Object> cacheMap : cacheMapList) {
            String configId = (String) cacheMap.get("forward_config_id");
            configIdList.add(configId);
        }

        if (CollectionUtils.isEmpty(configIdList)) {
            logger.warn("configNameList为空");
            // true means none of the ids were cached. Otherwise false is returned, even when no
            // client map entry matches.
            return true;
        }

        // 工况订阅：通过实时任务发送WebSocket订阅信息
        for (Map.Entry<String, Map<String, Map<String, Set<String>>>> clientEntry : WebSocketSubscribe.clientId2ConfigEntityIds.entrySet()) {
            String clientId = clientEntry.getKey();
            Map<String, Map<String, Set<String>>> configMap = clientEntry.getValue();
            for (Map.Entry<String, Map<String, Set<String>>> entityEntry : configMap.entrySet()) {
                String configId = entityEntry.getKey();
                if (configIdList.contains(configId)) {
                    Map<String, Set<String>> EntityPropertyEntry = entityEntry.getValue();
                    logger.info("转发服务-->WebSocket客户端【{}】即将发送工况订阅信息，实体属性信息列表：{}", clientId, JSON.toJSONString(EntityPropertyEntry));

                    // 任务模型和方法
                    Map<String, Object> args = new HashMap<>();
                    args.put("wsClientId", clientId);
                    // The config id is passed to the task as its group.
                    args.put("group", configId);
                    args.put("entityPropertyIds", EntityPropertyEntry);
                    // Queues a real-time task that calls subscribe1 on
                    // iiot_forward_websocket_subscribe with these args. One task is queued per
                    // client and matching config, so a config held by two clients yields two
                    // tasks.
                    task.call("realTimeTaskWithArgs", new Object[]{"iiot_forward_websocket_subscribe",
                            "subscribe1",
                            new HashMap<String,Object>() {{
                                // Scheduler options passed as given: jobRank 1, failedRetry true
                                // and failedRetryCount -1.
                                put("jobRank",1);
                                put("failedRetry",true);
                                put("failedRetryCount",-1);
                            }},args});
                }
            }
        }
        // 报警订阅：通过实时任务发送WebSocket订阅信息
        for (Map.Entry<String, Map<String, Map<String, Set<String>>>> clientEntry : WebSocketAlarmSubscribe.clientId2ConfigEntityIds.entrySet()) {
            String clientId = clientEntry.getKey();
            Map<String, Map<String, Set<String>>> configMap = clientEntry.getValue();
            for (Map.Entry<String, Map<String, Set<String>>> entityEntry : configMap.entrySet()) {
                String configId = entityEntry.getKey();
                if (configIdList.contains(configId)) {
                    Map<String, Set<String>> EntityPropertyEntry = entityEntry.getValue();
                    logger.info("转发服务-->WebSocket客户端【{}】即将发送报警订阅信息，实体属性信息列表：{}", clientId, JSON.toJSONString(EntityPropertyEntry));

                    // 任务模型和方法
                    Map<String, Object> args = new HashMap<>();
                    args.put("wsClientId", clientId);
                    args.put("group", configId);
                    args.put("entityIds", EntityPropertyEntry.keySet());
                    task.call("realTimeTaskWithArgs", new Object[]{"iiot_forward_websocket_alarm_subscribe",
                            "subscribe1",
                            new HashMap<String,Object>() {{
                                put("jobRank",1);
                                put("failedRetry",true);
                                put("failedRetryCount",-1);
                            }}, args});
                }
            }
        }
        return false;
    }

    /**
     * 数据转发-->添加订阅回调函数
     * @param rs dataRS
     * @param message message
     * 消息格式：类型|标志|id号|回调函数model名|回调函数service名
     */
    public void addForwardConfigSubscribeCallback(RecordSet rs, String message) {
        // Fields are read by position: 2 is the config id, 3 the callback model and 4 the callback
        // service. A message with fewer than five fields throws ArrayIndexOutOfBoundsException
        // here.
        String[] msgArray = message.split("\\|");
        String forwardConfigId = msgArray[2];
        String callbackModel = msgArray[3];
        String callbackService = msgArray[4];

        // 查询转为配置信息 是否有效
        Filter forwardConfigFilter = Filter.equal("forward_config_id", forwardConfigId);
        List<Map<String, Object>> configMapList = rs.getMeta().get("iiot_forwardconfig_cache")
                .search(forwardConfigFilter, Arrays.asList("forward_id", "client_id", "custom_topic", "type", "sub_qos_level", "is_retain"), 1, 0, "");
        if (CollectionUtils.isEmpty(configMapList)) { // 转发配置不存在, 输出错误日志，并返回
            logger.error("数据转发-->添加订阅回调函数失败，未获取到转发配置ID【{}】的配置信息, 回调函数:{}, 回调服务:{}", forwardConfigId, callbackModel, callbackService);
            return;
        }

        Map<String, Object> configMap = configMapList.get(0);
        // Only a cache row whose type is mqtt registers a callback; for any other type the method
        // returns without action.
        if ("mqtt".equals(configMap.get("type"))) {
            String forwardId = (String) configMap.get("forward_id");
            String clientId = (String) configMap.get("client_id");
            String customTopic = (String) configMap.get("custom_topic");
            String subQosLevel = (String) configMap.get("sub_qos_level");
            // These casts need sub_qos_level stored as a String and is_retain as a Boolean; any
            // other stored type throws ClassCastException.
            Boolean is_retain = (Boolean) configMap.get("is_retain");

            // 调用转发模型中提供的方法, 来获取最终客户端;
            String finalClientId = (String) rs.getMeta().get("iiot_forward_client_mqtt")
                    .call("getFinalClientId", new Object[]{clientId});

            // The callback is keyed by the forward id and the resolved final client id, not the
            // stored client_id. The argument order must match what addSubscribeCallbackCache
            // expects.
            rs.getMeta().get("iiot_mqtt_consumer").call("addSubscribeCallbackCache",
                    new Object[]{forwardId, finalClientId, customTopic, subQosLevel, is_retain, callbackModel, callbackService});

        } else if ("rabbitmq".equals(configMap.get("type"))) {

        }
    }
}
