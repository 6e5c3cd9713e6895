/*
 * Keeps process-wide routing tables in memory that link data paths to forward configuration ids
 * and to websocket session ids, so that working data or an alarm for an entity can be matched to
 * the targets that should receive it. Rules come in bulk from forward-configuration models and
 * from the websocket subscription model, or one configuration or session at a time; they are
 * refreshed and removed per configuration id or per session, and the match methods only read the
 * tables. Every table is a static ConcurrentHashMap shared by all instances, and its value sets
 * are plain HashSets changed in place. Working-data keys are modelId/entityId/propertyId, where
 * "*" in a segment is a wildcard; alarm keys are modelId/entityId; websocket keys are
 * entityId/propertyId. The group tables record which property ids belong to each configuration or
 * session that lists its properties one by one.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.bo.message.Entity;
import com.lanrilor.iiot.apps.common.forward.bo.message.Message;
import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.dataforwardsender.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model; every public method takes the calling RecordSet, which is used only
 * to reach other models through getMeta().
 */
@Model(name = "iiot_forward_rule_engine", displayName = "转发规则引擎", type = Model.ModelType.Data)
public class ForwardRuleEngine extends BaseModel<ForwardRuleEngine> {

    private static final Logger logger = LoggerFactory.getLogger(ForwardRuleEngine.class);

    /**
     * key: path -> modelId + "/" + entityId + "/" + propertyId
     * value: forwardConfigId
     */
    private static final ConcurrentHashMap<Object, Set<String>> forwardConfigIdMap = new ConcurrentHashMap<>();

    /**
     * key: path -> modelId + "/" + entityId
     * value: forwardConfigId
     */
    private static final ConcurrentHashMap<Object, Set<String>> alarmForwardConfigIdMap = new ConcurrentHashMap<>();

    /**
     * websocket订阅数据map
     * key: path -> entityId + "/" + propertyId
     * value: sessionIds
     */
    private static final ConcurrentHashMap<Object, Set<String>> websocketConfigMap = new ConcurrentHashMap<>();

    /**
     * websocket订阅报警数据map
     * key: entityId
     * value: sessionIds
     */
    private static final ConcurrentHashMap<String, Set<String>> websocketAlarmConfigMap = new ConcurrentHashMap<>();


    /**
     * key:forwardConfigId
     * value:Set<group>
     */
    private static final ConcurrentHashMap<String, Set<String>> forwardIdGroupMap = new ConcurrentHashMap<>();

    /**
     * key:group
     * value:Set<propertyId>  单独定义测点id的数据
     */
    private static final ConcurrentHashMap<Object, Set<String>> group2CustomPropertyIdMap = new ConcurrentHashMap<>();

    /**
     * key:forward_id
     * value:type
     */
    private static final ConcurrentHashMap<String, String> forwardConfigId2TypeMap = new ConcurrentHashMap<>();


    /**
     * 添加websocket订阅缓存
     *
     * @param rs
     * @param valuesList 要缓存的id和property数据
     */
    public void websocketConfigMapAdd(RecordSet rs, List<Map> valuesList) {
        // Each row supplies session_id, entity_id and property_id. The session id is added to the
        // set under entityId/propertyId, so one path can hold many sessions, and adding the same
        // session twice leaves the set unchanged.
        for (Map<String, Object> values : valuesList) {
            String sessionId = MapUtils.getString(values, "session_id");
            String entityId = (String) values.get("entity_id");
            String propertyId = (String) values.get("property_id");
            String path = this.buildPathIndex(entityId, propertyId);
            websocketConfigMap.computeIfAbsent(path, k -> new HashSet<>()).add(sessionId);
            // With a group, the session id becomes a key of forwardIdGroupMap, the same table that
            // forward config ids use. That is why getForwardConfigId2GroupMap can return sessions
            // as well as configurations.
            String group = MapUtils.getString(values, "group");
            if (StringUtils.isNotBlank(group)) {
                forwardIdGroupMap.computeIfAbsent(sessionId, k -> new HashSet<>()).add(group);
                group2CustomPropertyIdMap.computeIfAbsent(group, k -> new HashSet<>()).add(propertyId);
            }
        }
    }

    public void websocketAlarmConfigMapAdd(RecordSet rs, String msg, String sessionId) {
        // The message is parsed into Message, and each entry of data.models gives an entity id and
        // a subscription mode.
        Message message = JSON.parseObject(msg, Message.class);
        for (Entity model : message.data.models) {
            String entityId = model.id;
            String mode = model.mode;
            // Only the modes "entity" and "all" are stored. Any other mode is logged and skipped,
            // and the remaining models in the same message are still handled.
            if (!"entity".equals(mode) && !"all".equals(mode)) {
                logger.error("iiot_forward_rule_engine--> websocketAlarmConfigMapAdd不支持的模式,msg:{}", msg);
                continue;
            }
            // Alarm subscriptions are keyed by entity id alone, with no model id or property
            // segment, which matches the lookup in matchAlarmForWebsocket.
            websocketAlarmConfigMap.computeIfAbsent(entityId, k -> new HashSet<>()).add(sessionId);
        }
    }

    public void websocketAlarmConfigMapDelete(RecordSet rs, String msg, String sessionId) {
        Message message = JSON.parseObject(msg, Message.class);
        for (Entity model : message.data.models) {
            String entityId = model.id;
            // Unlike the add method, this does not check the mode. A set left empty is removed, so
            // matchAlarmForWebsocket returns null for that entity instead of an empty set.
            if (websocketAlarmConfigMap.containsKey(entityId)) {
                Set<String> sessionIds = websocketAlarmConfigMap.get(entityId);
                sessionIds.remove(sessionId);
                if (sessionIds.isEmpty()) {
                    websocketAlarmConfigMap.remove(entityId);
                }
            }
        }
    }


    /**
     * 删除websocket订阅缓存
     *
     * @param rs
     * @param entityId
     * @param propertyId
     * @param sessionId
     */
    public void idPathSessionIdMapDelete(RecordSet rs, String entityId, String propertyId, String sessionId) {
        // The path is built the same way as in websocketConfigMapAdd, so entity "e1" with property
        // "p1" gives "e1/p1". Removing the last session drops the key, so matchForWebsocket treats
        // the path as unsubscribed. Only websocketConfigMap changes here; group entries stay until
        // clearSessionCache.
        String path = this.buildPathIndex(entityId, propertyId);
        if (websocketConfigMap.containsKey(path)) {
            Set<String> sessionIds = websocketConfigMap.get(path);
            sessionIds.remove(sessionId);
            if (sessionIds.isEmpty()) {
                websocketConfigMap.remove(path);
            }
        }
    }

    /**
     * 删除会话的缓存
     *
     * @param rs
     * @param sessionId
     */
    public void clearSessionCache(RecordSet rs, String sessionId) {
        // The session is removed from every path set. Paths left empty are collected during the
        // scan and removed after it, so the removal does not depend on changing the map
        // mid-iteration.
        List<String> emptyPathKeys = new ArrayList<>();
        for (Map.Entry<Object, Set<String>> entry : websocketConfigMap.entrySet()) {
            Set<String> sessionIds = entry.getValue();
            if (sessionIds.contains(sessionId)) {
                sessionIds.remove(sessionId);
                if (sessionIds.isEmpty()) {
                    emptyPathKeys.add(entry.getKey().toString());
                }
            }
        }
        for (String key : emptyPathKeys) {
            websocketConfigMap.remove(key);
        }
        // For websocket sessions, forwardIdGroupMap is keyed by session id. Removing that key
        // returns the session's groups, and the property set of each of those groups is dropped as
        // well.
        Set<String> groups = forwardIdGroupMap.remove(sessionId);
        if (CollectionUtils.isNotEmpty(groups)) {
            for (String group : groups) {
                group2CustomPropertyIdMap.remove(group);
            }
        }
    }

    /**
     * 查询所有websocket配置
     *
     * @param rs
     * @return
     */
    @MethodService(description = "获取所有websocket转发规则")
    public List<Map<String, Object>> searchWebsocketConfigMap(RecordSet rs) {
        // Builds one row per non-empty set, holding the path, the ids joined with commas, and
        // event_mode. For example, {"e1/p1": {s1, s2}} gives path "e1/p1" and sessionIds "s1,s2",
        // in HashSet order. Alarm rows put the bare entity id in path.
        List<Map<String, Object>> resultList = new ArrayList<>();
        if (MapUtils.isNotEmpty(this.websocketConfigMap)) {
            for (Map.Entry<Object, Set<String>> entry : this.websocketConfigMap.entrySet()) {
                String path = entry.getKey().toString();
                Set<String> sessionIds = entry.getValue();
                if (CollectionUtils.isNotEmpty(sessionIds)) {
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("path", path);
                    resultMap.put("sessionIds", String.join(",", sessionIds));
                    resultMap.put("event_mode", "working_data");
                    resultList.add(resultMap);
                }
            }
        }
        if (MapUtils.isNotEmpty(this.websocketAlarmConfigMap)) {
            for (Map.Entry<String, Set<String>> entry : this.websocketAlarmConfigMap.entrySet()) {
                String path = entry.getKey();
                Set<String> sessionIds = entry.getValue();
                if (CollectionUtils.isNotEmpty(sessionIds)) {
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("path", path);
                    resultMap.put("sessionIds", String.join(",", sessionIds));
                    resultMap.put("event_mode", "alarm");
                    resultList.add(resultMap);
                }
            }
        }
        return resultList;
    }

    /**
     * 查询到的转发规则
     * path = "thing_model_id/thing_entity_id/property_id"
     *
     * @param entityId
     * @param propertyId
     * @return forwardConfigIds
     */
    @MethodService(description = "匹配是否有工况转发配置ID")
    public Set<String> match(RecordSet rs, String entityId, String propertyId) {
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        String path = this.buildModelIdPathIndex(modelId, entityId, propertyId);
        String pathPropertyAll = this.buildModelIdPathIndex(modelId, entityId, "*");
        String pathEntityAll = this.buildModelIdPathIndex(modelId, "*", propertyId);
        String pathAll = this.buildModelIdPathIndex(modelId, "*", "*");
        // Returns null, not an empty set, when none of the four keys exists, so callers must check
        // for null.
        if (!forwardConfigIdMap.containsKey(path) && !forwardConfigIdMap.containsKey(pathPropertyAll) && !forwardConfigIdMap.containsKey(pathEntityAll) && !forwardConfigIdMap.containsKey(pathAll)) {
            return null;
        }
        Set<String> forwardConfigIds = new HashSet<>();
        if (forwardConfigIdMap.containsKey(path)) {
            forwardConfigIds.addAll(forwardConfigIdMap.get(path));
        }
        if (forwardConfigIdMap.containsKey(pathPropertyAll)) {
            forwardConfigIds.addAll(forwardConfigIdMap.get(pathPropertyAll));
        }
        if (forwardConfigIdMap.containsKey(pathEntityAll)) {
            forwardConfigIds.addAll(forwardConfigIdMap.get(pathEntityAll));
        }
        if (forwardConfigIdMap.containsKey(pathAll)) {
            forwardConfigIds.addAll(forwardConfigIdMap.get(pathAll));
        }
        return forwardConfigIds;
    }


    @MethodService(description = "匹配是否有报警转发配置ID")
    public Set<String> matchAlarm(RecordSet rs, String entityId) {
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        String path = this.buildAlarmModelIdPathIndex(modelId, entityId);
        String pathEntityAll = this.buildAlarmModelIdPathIndex(modelId, "*");
        Set<String> forwardConfigIds = new HashSet<>();
        if (alarmForwardConfigIdMap.containsKey(path)) {
            forwardConfigIds.addAll(alarmForwardConfigIdMap.get(path));
        }
        if (alarmForwardConfigIdMap.containsKey(pathEntityAll)) {
            forwardConfigIds.addAll(alarmForwardConfigIdMap.get(pathEntityAll));
        }
        if (CollectionUtils.isNotEmpty(forwardConfigIds)) {
            return forwardConfigIds;
        } else {
            return null;
        }
    }

    @MethodService(description = "匹配是否有websocket协议的转发配置ID")
    public Set<String> matchForWebsocket(RecordSet rs, String entityId, String propertyId) {
        // No model id and no entity wildcard are used; only the property can be "*". The returned
        // set holds the session ids stored in websocketConfigMap, and it is null when neither key
        // exists.
        String path = this.buildPathIndex(entityId, propertyId);
        String pathAll = this.buildPathIndex(entityId, "*");
        if (!websocketConfigMap.containsKey(path) && !websocketConfigMap.containsKey(pathAll)) {
            return null;
        }
        Set<String> forwardConfigIds = new HashSet<>();
        if (websocketConfigMap.containsKey(path)) {
            forwardConfigIds.addAll(websocketConfigMap.get(path));
        }
        if (websocketConfigMap.containsKey(pathAll)) {
            forwardConfigIds.addAll(websocketConfigMap.get(pathAll));
        }
        return forwardConfigIds;
    }

    @MethodService(description = "匹配是否有报警websocket协议的转发配置ID")
    public Set<String> matchAlarmForWebsocket(RecordSet rs, String entityId) {
        // Returns the stored HashSet itself, the same object that the alarm add and delete methods
        // change. It is null when no session subscribes to the entity.
        return websocketAlarmConfigMap.get(entityId);
    }

    public Map<String, Set<String>> getForwardConfigId2GroupMap(RecordSet rs, Set<String> forwardConfigIds) {
        // Keeps the forwardIdGroupMap entries whose key is in forwardConfigIds; those keys may be
        // forward config ids or websocket session ids. The result's values are the live sets from
        // the table, and forwardConfigIds must not be null.
        return forwardIdGroupMap.entrySet().stream().filter(entry -> forwardConfigIds.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public Set<String> getGroup2CustomPropertyIdMap(RecordSet rs, String groupNames) {
        // For configurations loaded from forward models the group name equals the forward config
        // id. Returns null when the group has no entry.
        return group2CustomPropertyIdMap.get(groupNames);
    }

    public static String getTypeByForwardConfigId(String forwardConfigId) {
        // Static, so it can be called without an instance. The value is set by addRuleByForward or
        // refreshRuleByForward from the forward model name, and it is null for ids loaded any
        // other way.
        return forwardConfigId2TypeMap.get(forwardConfigId);
    }

    public void addRules(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Each row must have an id. A blank id throws AppException, and rows already processed
        // stay in the tables. The model id is looked up separately for every row.
        for (Map<String, Object> values : valuesList) {
            String forwardConfigId = MapUtils.getString(values, "id");
            if (StringUtils.isEmpty(forwardConfigId)) {
                logger.error("iiot_forward_rule_engine--> 转发配置ID为空, 数据无效{}", JSONObject.toJSONString(values));
                throw new AppException("转发配置ID为空, 数据无效");
            }
            String entityId = MapUtils.getString(values, "entity_id");
            String propertyId = MapUtils.getString(values, "property_id");
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            String path = this.buildModelIdPathIndex(modelId, entityId, propertyId);
            forwardConfigIdMap.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
            String group = MapUtils.getString(values, "group");
            if (StringUtils.isNotBlank(group)) {
                // Same group bookkeeping as the forward loaders: the property goes into its
                // group's set, and the group is recorded under the config id.
                group2CustomPropertyIdMap.computeIfAbsent(group, k -> new HashSet<>()).add(propertyId);
                forwardIdGroupMap.computeIfAbsent(forwardConfigId, k -> new HashSet<>()).add(group);
            }
        }
    }


    public void addRuleByForward(RecordSet rs, String forwardModel, List<String> forwardConfigIds) {
        // searchPropertyFromForwardModel returns only configs dispatched as direct or valuechange.
        // Any requested id not returned is treated as a timer config, and its rules are deleted.
        // For example, asking for [a, b, c] and getting back a and c deletes the rules of b.
        List<Map<String, Object>> forwardConfigs = this.searchPropertyFromForwardModel(rs, forwardModel, forwardConfigIds);
        if (forwardConfigs == null) {
            forwardConfigs = new ArrayList<>();
        }
        // The raw id values of the returned configs are collected as-is, and removeAll compares
        // them with the requested ids using equals.
        List<String> notTimerForwardConfigIds = (List) forwardConfigs.stream().map(forwardConfig -> forwardConfig.get("id")).collect(Collectors.toList());
        List<String> timerForwardConfigIds = new ArrayList<>(forwardConfigIds);
        timerForwardConfigIds.removeAll(notTimerForwardConfigIds);
        if (CollectionUtils.isNotEmpty(timerForwardConfigIds)) {
            //删除定时转发配置id的规则数据
            this.deleteRuleByForward(rs, forwardModel, timerForwardConfigIds);
        }

        for (Map<String, Object> forwardConfig : forwardConfigs) {
            logger.info("iiot_forward_rule_engine--> addRuleByForward, forwardConfig:{}", JSONObject.toJSONString(forwardConfig));
            // A missing flag counts as false, so only an explicit true switches on the wildcard.
            Boolean useAllEntity = MapUtils.getBoolean(forwardConfig, "use_all_entity", false);
            Boolean useAllProperty = MapUtils.getBoolean(forwardConfig, "use_all_property", false);
            String modelId = MapUtils.getString(forwardConfig, "thing_model_id");
            String forwardConfigId = MapUtils.getString(forwardConfig, "id");
            // thing_entity_ids may arrive as a JSON array string of objects or as a ready list.
            // For example, '[{"id":"e1"},{"id":"e2"}]' gives [e1, e2].
            Object entityIdsObject = MapUtils.getObject(forwardConfig, "thing_entity_ids");
            List<String> entityIds = null;
            if (entityIdsObject != null) {
                if (entityIdsObject instanceof String) {
                    entityIds = JSON.parseArray((String) entityIdsObject, Map.class).stream().map(item -> MapUtils.getString(item, "id")).collect(Collectors.toList());
                } else {
                    try {
                        entityIds = (List<String>) entityIdsObject;
                    } catch (Exception e) {
                        logger.error("iiot_forward_rule_engine--> addRuleByForward, 转发配置ID:{} 解析thing_entity_ids失败，数据格式不正确，entityIdsObject:{}", forwardConfigId, entityIdsObject, e);
                        logger.info("entityIdsObject class:{}", entityIdsObject.getClass());
                        logger.info("entityIdsObject toString:{}", entityIdsObject.toString());
                    }
                }
            }
            List<String> propertyIds = (List<String>) MapUtils.getObject(forwardConfig, "property_ids");
            Map<String, List<String>> entityPropertyIdMap = MapUtils.getMap(forwardConfig, "entity_property_ids");
            String eventMode = MapUtils.getString(forwardConfig, "event_mode");
            // Only "working_data" takes this branch. Every other event_mode, including a missing
            // one, is registered as an alarm rule.
            if ("working_data".equals(eventMode)) {
                String group = null;
                // A config that lists its properties gets a group named after its own id; a
                // use_all_property config gets no group.
                if (isNeedGroup(forwardConfig)) {
                    group = forwardConfigId;
                }
                if (useAllEntity) {
                    entityIds = Collections.singletonList("*");
                }
                if (useAllProperty) {
                    propertyIds = Collections.singletonList("*");
                }
                // A config with no entities is skipped entirely: its entity_property_ids and its
                // protocol type entry are not recorded either.
                if (CollectionUtils.isEmpty(entityIds)) {
                    logger.error("iiot_forward_rule_engine--> addRuleByForward, 转发配置ID:{} thing_entity_ids为空", forwardConfigId);
                    continue;
                }

                // Registers the full cross product of entities and properties. For example,
                // entities [e1, e2] and properties [p1] under model m give "m/e1/p1" and
                // "m/e2/p1".
                for (String entityId : entityIds) {
                    for (String propertyId : propertyIds) {
                        String path = this.buildModelIdPathIndex(modelId, entityId, propertyId);
                        forwardConfigIdMap.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                        if (StringUtils.isNotBlank(group)) {
                            group2CustomPropertyIdMap.computeIfAbsent(group, k -> new HashSet<>()).add(propertyId);
                            forwardIdGroupMap.computeIfAbsent(forwardConfigId, k -> new HashSet<>()).add(group);
                        }
                    }
                }

                // entity_property_ids adds per-entity property lists on top of the cross product,
                // using the same group bookkeeping.
                if (MapUtils.isNotEmpty(entityPropertyIdMap)) {
                    for (Map.Entry<String, List<String>> entry : entityPropertyIdMap.entrySet()) {
                        String entityId = entry.getKey();
                        List<String> entityPropertyIds = entry.getValue();
                        for (String propertyId : entityPropertyIds) {
                            String path = this.buildModelIdPathIndex(modelId, entityId, propertyId);
                            forwardConfigIdMap.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                            if (StringUtils.isNotBlank(group)) {
                                group2CustomPropertyIdMap.computeIfAbsent(group, k -> new HashSet<>()).add(propertyId);
                                forwardIdGroupMap.computeIfAbsent(forwardConfigId, k -> new HashSet<>()).add(group);
                            }
                        }
                    }
                }
            } else {
                // Alarm rules ignore properties; each entity, or "*" for all entities, becomes one
                // modelId/entityId key.
                if (useAllEntity) {
                    entityIds = Collections.singletonList("*");
                }
                for (String entityId : entityIds) {
                    String path = this.buildAlarmModelIdPathIndex(modelId, entityId);
                    alarmForwardConfigIdMap.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                }
            }
            // The protocol type comes from which forward model the config was loaded from. Configs
            // from any other model get no type entry.
            if ("iiot_forwardconfig_mqtt".equals(forwardModel)) {
                forwardConfigId2TypeMap.put(forwardConfigId, ForwardEnums.ProtocolType.MQTT.getKey());
            } else if ("iiot_forwardconfig_rabbitmq".equals(forwardModel)) {
                forwardConfigId2TypeMap.put(forwardConfigId, ForwardEnums.ProtocolType.RABBITMQ.getKey());
            } else if ("iiot_forwardconfig_opcua".equals(forwardModel)) {
                forwardConfigId2TypeMap.put(forwardConfigId, ForwardEnums.ProtocolType.OPC_UA.getKey());
            } else if ("iiot_dataservice_forwardconfig_api".equals(forwardModel)) {
                forwardConfigId2TypeMap.put(forwardConfigId, ForwardEnums.ProtocolType.HTTP.getKey());
            }
        }
    }

    public void LoadAllRuleFromForward(RecordSet rs, String forwardModel) {
        // A forward model that is missing or has no model definition is logged as a warning, and
        // nothing is loaded.
        RecordSet forwardRs = rs.getMeta().get(forwardModel);
        if (null == forwardRs || null == forwardRs.getModel()) {
            logger.warn("iiot_forward_rule_engine--> 转发配置缓存模型[{}]不存在", forwardModel);
            return;
        }
        // The token is set on the forward record set before it is queried, as every lookup in this
        // class does.
        CommonUtils.setToken(forwardRs);
        // Only enabled configs are loaded. For the MQTT and RabbitMQ models a publish condition on
        // rw_model is added as well.
        Filter filter = Filter.equal("is_enable", "1");
        if ("iiot_forwardconfig_mqtt".equals(forwardModel) || "iiot_forwardconfig_rabbitmq".equals(forwardModel)) {
            filter.and(Filter.equal("rw_model", "publish"));
        }
        // Fetches only the id column with a very large limit and offset 0. addRuleByForward then
        // queries the full fields for those ids.
        List<Map<String, Object>> forwardConfigs = forwardRs.search(filter, Collections.singletonList("id"), 999999999, 0, "");
        if (CollectionUtils.isNotEmpty(forwardConfigs)) {
            List<String> forwardConfigIdList = forwardConfigs.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
            this.addRuleByForward(rs, forwardModel, forwardConfigIdList);
        }
    }

    public void LoadAllRuleFromWebsocket(RecordSet rs) {
        // The whole load runs inside one try. Any failure is logged and swallowed, and whatever
        // was loaded before it stays in the tables.
        try {
            RecordSet websocketSubscribeRs = rs.getMeta().get("iiot_dataservice_websocket_subscribe");
            CommonUtils.setToken(websocketSubscribeRs);
            Map<String, Map<String, Object>> getIdPathSessionIdMap = (Map) websocketSubscribeRs.call("getIdPathSessionIdMap");
            if (MapUtils.isNotEmpty(getIdPathSessionIdMap)) {
                logger.info("iiot_forward_rule_engine--> LoadAllRuleFromWebsocket getIdPathSessionIdMap:{}", JSONObject.toJSONString(getIdPathSessionIdMap));
                for (Map.Entry<String, Map<String, Object>> entry : getIdPathSessionIdMap.entrySet()) {
                    String entityId_propertyId = entry.getKey();
                    // The key has the form entityId_propertyId and is split on "_". For example,
                    // "e1_p1" becomes the path "e1/p1".
                    String[] split = entityId_propertyId.split("_");
                    String path = this.buildPathIndex(split[0], split[1]);
                    Map<String, Object> sessionIdMap = entry.getValue();
                    // Only the keys of the inner map are used as session ids; its values are
                    // ignored.
                    for (Map.Entry<String, Object> sessionEntry : sessionIdMap.entrySet()) {
                        String sessionId = sessionEntry.getKey();
                        websocketConfigMap.computeIfAbsent(path, k -> new HashSet<>()).add(sessionId);
                    }
                }
            }
            Map<Object, Set<String>> getSession2GroupMap = (Map) websocketSubscribeRs.call("getSession2GroupMap");
            if (MapUtils.isNotEmpty(getSession2GroupMap)) {
                logger.info("iiot_forward_rule_engine--> LoadAllRuleFromWebsocket getSession2GroupMap:{}", JSONObject.toJSONString(getSession2GroupMap));
                for (Map.Entry<Object, Set<String>> entry : getSession2GroupMap.entrySet()) {
                    String sessionId = (String) entry.getKey();
                    Set<String> groups = entry.getValue();
                    // put replaces any existing group set for the session instead of merging with
                    // it, and it stores the returned set object itself.
                    forwardIdGroupMap.put(sessionId, groups);
                }
            }
            Map<Object, Set<String>> getGroup2CustomPropertyIdMap = (Map) websocketSubscribeRs.call("getGroup2CustomPropertyIdMap");
            if (MapUtils.isNotEmpty(getGroup2CustomPropertyIdMap)) {
                logger.info("iiot_forward_rule_engine--> LoadAllRuleFromWebsocket getGroup2CustomPropertyIdMap:{}", JSONObject.toJSONString(getGroup2CustomPropertyIdMap));
                for (Map.Entry<Object, Set<String>> entry : getGroup2CustomPropertyIdMap.entrySet()) {
                    String groupName = (String) entry.getKey();
                    Set<String> customPropertyIds = entry.getValue();
                    // Same replace-not-merge behaviour for each group's property ids.
                    group2CustomPropertyIdMap.put(groupName, customPropertyIds);
                }
            }
        } catch (Exception ex) {
            logger.error("iiot_forward_rule_engine--> LoadAllRuleFromWebsocket 初始化失败", ex);
        }

    }

    public void deleteRuleByForward(RecordSet rs, String forwardModel, List<String> forwardConfigIds) {
        // Clears the ids from the working-data and alarm tables and from the type map; the forward
        // model name is not used here.
        this.deleteWorkingRuleByForwardConfigId(forwardConfigIds);
        this.deleteAlarmRuleByForwardConfigId(forwardConfigIds);
        for (String forwardConfigId : forwardConfigIds) {
            forwardConfigId2TypeMap.remove(forwardConfigId);
        }
    }


    /**
     * 查询所有转发规则数据
     *
     * @param rs
     * @return
     */
    @MethodService(description = "查询所有转发规则数据")
    public List<Map<String, Object>> searchForwardRules(RecordSet rs) {

        // Builds one row per non-empty path, with the ids joined by commas and event_mode set to
        // working_data or alarm according to the table the row came from.
        List<Map<String, Object>> resultList = new ArrayList<>();
        // 查询工况转发规则
        if (MapUtils.isNotEmpty(this.forwardConfigIdMap)) {
            for (Map.Entry<Object, Set<String>> entry : this.forwardConfigIdMap.entrySet()) {
                String path = entry.getKey().toString();
                Set<String> forwardConfigIds = entry.getValue();
                if (CollectionUtils.isNotEmpty(forwardConfigIds)) {
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("path", path);
                    resultMap.put("forward_config_ids", String.join(",", forwardConfigIds));
                    resultMap.put("event_mode", "working_data");
                    resultList.add(resultMap);
                }
            }
        }

        // 查询报警转发规则
        if (MapUtils.isNotEmpty(this.alarmForwardConfigIdMap)) {
            for (Map.Entry<Object, Set<String>> entry : this.alarmForwardConfigIdMap.entrySet()) {
                String path = entry.getKey().toString();
                Set<String> forwardConfigIds = entry.getValue();
                if (CollectionUtils.isNotEmpty(forwardConfigIds)) {
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("path", path);
                    resultMap.put("forward_config_ids", String.join(",", forwardConfigIds));
                    resultMap.put("event_mode", "alarm");
                    resultList.add(resultMap);
                }
            }
        }
        return resultList;
    }

    /**
     * 根据转发配置ID查询转发规则
     *
     * @param rs
     * @param forwardConfigIds 转发配置ID列表
     * @return 包含path、forward_config_ids、event_mode的规则列表
     */
    @MethodService(description = "根据转发配置ID查询转发规则")
    public List<Map<String, Object>> searchRuleByForward(RecordSet rs, List<String> forwardConfigIds) {
        // An empty or null id list returns an empty list right away.
        List<Map<String, Object>> resultList = new ArrayList<>();

        if (CollectionUtils.isEmpty(forwardConfigIds)) {
            return resultList;
        }

        // 查询工况转发规则
        if (MapUtils.isNotEmpty(this.forwardConfigIdMap)) {
            // Each row lists only the requested ids found under that path. For example, path
            // "m/e1/p1" holding {a, b} with [a] requested gives forward_config_ids "a"; paths with
            // no requested id give no row.
            for (Map.Entry<Object, Set<String>> entry : this.forwardConfigIdMap.entrySet()) {
                String path = entry.getKey().toString();
                Set<String> configIds = entry.getValue();
                // 过滤出匹配的forwardConfigId
                Set<String> matchedConfigIds = new HashSet<>();
                for (String configId : configIds) {
                    if (forwardConfigIds.contains(configId)) {
                        matchedConfigIds.add(configId);
                    }
                }
                if (CollectionUtils.isNotEmpty(matchedConfigIds)) {
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("path", path);
                    resultMap.put("forward_config_ids", String.join(",", matchedConfigIds));
                    resultMap.put("event_mode", "working_data");
                    resultList.add(resultMap);
                }
            }
        }

        // 查询报警转发规则
        if (MapUtils.isNotEmpty(this.alarmForwardConfigIdMap)) {
            for (Map.Entry<Object, Set<String>> entry : this.alarmForwardConfigIdMap.entrySet()) {
                String path = entry.getKey().toString();
                Set<String> configIds = entry.getValue();
                // 过滤出匹配的forwardConfigId
                Set<String> matchedConfigIds = new HashSet<>();
                for (String configId : configIds) {
                    if (forwardConfigIds.contains(configId)) {
                        matchedConfigIds.add(configId);
                    }
                }
                if (CollectionUtils.isNotEmpty(matchedConfigIds)) {
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("path", path);
                    resultMap.put("forward_config_ids", String.join(",", matchedConfigIds));
                    resultMap.put("event_mode", "alarm");
                    resultList.add(resultMap);
                }
            }
        }

        return resultList;
    }


    public void refreshRuleByForward(RecordSet rs, String forwardModel, List<String> forwardConfigIds) {
        // Timer configs are handled as in addRuleByForward: ids that the search does not return
        // have all their rules deleted.
        List<Map<String, Object>> forwardConfigs = this.searchPropertyFromForwardModel(rs, forwardModel, forwardConfigIds);
        if (forwardConfigs == null) {
            forwardConfigs = new ArrayList<>();
        }
        List<String> notTimerForwardConfigIds = (List) forwardConfigs.stream().map(forwardConfig -> forwardConfig.get("id")).collect(Collectors.toList());
        List<String> timerForwardConfigIds = new ArrayList<>(forwardConfigIds);
        timerForwardConfigIds.removeAll(notTimerForwardConfigIds);
        if (CollectionUtils.isNotEmpty(timerForwardConfigIds)) {
            //删除定时转发配置id的规则数据
            this.deleteRuleByForward(rs, forwardModel, timerForwardConfigIds);
        }

        for (Map<String, Object> forwardConfig : forwardConfigs) {
            Boolean useAllEntity = MapUtils.getBoolean(forwardConfig, "use_all_entity", false);
            Boolean useAllProperty = MapUtils.getBoolean(forwardConfig, "use_all_property", false);
            String modelId = MapUtils.getString(forwardConfig, "thing_model_id");
            String forwardConfigId = MapUtils.getString(forwardConfig, "id");
            MapUtils.getString(forwardConfig, "type");
            Object entityIdsObject = MapUtils.getObject(forwardConfig, "thing_entity_ids");
            List<String> entityIds = null;
            if (entityIdsObject != null) {
                if (entityIdsObject instanceof String) {
                    entityIds = JSON.parseArray((String) entityIdsObject, Map.class).stream().map(item -> MapUtils.getString(item, "id")).collect(Collectors.toList());
                } else {
                    entityIds = (List<String>) entityIdsObject;
                }
            }
            List<String> propertyIds = (List<String>) MapUtils.getObject(forwardConfig, "property_ids");
            Map<String, List<String>> entityPropertyIdMap = MapUtils.getMap(forwardConfig, "entity_property_ids");
            String eventMode = MapUtils.getString(forwardConfig, "event_mode");
            // A config sits in only one kind of table: the working-data branch first clears this
            // id from the alarm table, and the other branch clears it from the working-data
            // tables.
            if ("working_data".equals(eventMode)) {
                //删除报警规则缓存
                this.deleteAlarmRuleByForwardConfigId(forwardConfigId);
                //刷新工况数据
                String group = null;
                if (isNeedGroup(forwardConfig)) {
                    group = forwardConfigId;
                }
                if (useAllEntity) {
                    entityIds = Collections.singletonList("*");
                }
                if (useAllProperty) {
                    propertyIds = Collections.singletonList("*");
                }
                // The temporary map records every path this refresh registers, so the sweep below
                // can take the id off paths the config no longer covers.
                Map<String, Set<String>> forwardConfigIdMapTemp = new HashMap<>();
                // Group data is gathered into new sets and then stored whole, so properties
                // removed from the config disappear instead of lingering as they would with a
                // merge.
                Set<String> customPropertyIdMapTemp = new HashSet<>();
                Set<String> groupTemp = new HashSet<>();
                for (String entityId : entityIds) {
                    for (String propertyId : propertyIds) {
                        String path = this.buildModelIdPathIndex(modelId, entityId, propertyId);
                        forwardConfigIdMap.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                        //记录本次更新的path
                        forwardConfigIdMapTemp.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                        if (StringUtils.isNotBlank(group)) {
                            customPropertyIdMapTemp.add(propertyId);
                            //记录工况数据到自定义group的属性id
                            groupTemp.add(group);
                        }
                    }
                }

                if (MapUtils.isNotEmpty(entityPropertyIdMap)) {
                    for (Map.Entry<String, List<String>> entry : entityPropertyIdMap.entrySet()) {
                        String entityId = entry.getKey();
                        List<String> entityPropertyIds = entry.getValue();
                        for (String propertyId : entityPropertyIds) {
                            String path = this.buildModelIdPathIndex(modelId, entityId, propertyId);
                            forwardConfigIdMap.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                            //记录本次更新的path
                            forwardConfigIdMapTemp.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                            if (StringUtils.isNotBlank(group)) {
                                customPropertyIdMapTemp.add(propertyId);

                                //记录工况数据到自定义group的属性id
                                groupTemp.add(group);
                            }
                        }
                    }
                }

                // The group equals the config id, so both group tables are overwritten under the
                // same key that addRuleByForward uses.
                if (StringUtils.isNotEmpty(group)) {
                    group2CustomPropertyIdMap.put(group, customPropertyIdMapTemp);
                    forwardIdGroupMap.put(group, groupTemp);
                } else {
                    //更新为全量数据要删除group缓存
                    Set<String> oldGroups = forwardIdGroupMap.get(forwardConfigId);
                    // When the config now uses all properties, its old groups are removed from
                    // both tables. Since the old group is the config id itself, this also removes
                    // the config's own forwardIdGroupMap entry.
                    if (CollectionUtils.isNotEmpty(oldGroups)) {
                        oldGroups.forEach(oldGroup -> {
                            group2CustomPropertyIdMap.remove(oldGroup);
                            forwardIdGroupMap.remove(oldGroup);
                        });
                    }
                }

                //清除本次更新未使用的path对应的forwardConfigId数据
                List<String> deleteForwardConfigIdPath = new ArrayList<>();
                // Takes this id off every working-data path not registered in this refresh and
                // drops paths left empty. For example, if the old rules covered "m/e1/p1" and
                // "m/e2/p1" and the refresh covers only e1, the id leaves "m/e2/p1", and that path
                // goes if no other id remains.
                for (Map.Entry<Object, Set<String>> entry : forwardConfigIdMap.entrySet()) {
                    String path = entry.getKey().toString();
                    Set<String> forwardConfigIdSet = entry.getValue();
                    if (!forwardConfigIdMapTemp.containsKey(path)) {
                        forwardConfigIdSet.remove(forwardConfigId);
                        if (forwardConfigIdSet.isEmpty()) {
                            deleteForwardConfigIdPath.add(path);
                        }
                    }
                }
                deleteForwardConfigIdPath.forEach(forwardConfigIdMap::remove);

            } else {
                //删除工况规则缓存
                this.deleteWorkingRuleByForwardConfigId(forwardConfigId);
                // Alarm refresh follows the same pattern: register the current entity keys, record
                // them, then sweep the rest.
                if (useAllEntity) {
                    entityIds = Collections.singletonList("*");
                }
                Map<String, Set<String>> alarmForwardConfigIdMapTemp = new HashMap<>();
                for (String entityId : entityIds) {
                    String path = this.buildAlarmModelIdPathIndex(modelId, entityId);
                    alarmForwardConfigIdMap.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                    //记录本次更新的path
                    alarmForwardConfigIdMapTemp.computeIfAbsent(path, k -> new HashSet<>()).add(forwardConfigId);
                }

                //清除本次更新未使用的path对应的forwardConfigId数据
                List<String> deletePaths = new ArrayList<>();
                // Removes this id from alarm paths not registered in this refresh; paths left with
                // no ids are dropped after the loop.
                for (Map.Entry<Object, Set<String>> entry : alarmForwardConfigIdMap.entrySet()) {
                    String path = entry.getKey().toString();
                    Set<String> forwardConfigIdSet = entry.getValue();
                    if (!alarmForwardConfigIdMapTemp.containsKey(path)) {
                        forwardConfigIdSet.remove(forwardConfigId);
                        if (forwardConfigIdSet.isEmpty()) {
                            deletePaths.add(path);

                        }

                    }
                }
                deletePaths.forEach(alarmForwardConfigIdMap::remove);
            }

            // The type entry is written again on each refresh, using the same model-to-protocol
            // mapping as addRuleByForward.
            if ("iiot_forwardconfig_mqtt".equals(forwardModel)) {
                forwardConfigId2TypeMap.put(forwardConfigId, ForwardEnums.ProtocolType.MQTT.getKey());
            } else if ("iiot_forwardconfig_rabbitmq".equals(forwardModel)) {
                forwardConfigId2TypeMap.put(forwardConfigId, ForwardEnums.ProtocolType.RABBITMQ.getKey());
            } else if ("iiot_forwardconfig_opcua".equals(forwardModel)) {
                forwardConfigId2TypeMap.put(forwardConfigId, ForwardEnums.ProtocolType.OPC_UA.getKey());
            } else if ("iiot_dataservice_forwardconfig_api".equals(forwardModel)) {
                forwardConfigId2TypeMap.put(forwardConfigId, ForwardEnums.ProtocolType.HTTP.getKey());
            }
        }
    }

    private List<Map<String, Object>> searchPropertyFromForwardModel(RecordSet rs, String forwardModel, List<String> forwardConfigIds) {
        // These are the only fields that addRuleByForward and refreshRuleByForward read from a
        // config.
        List<String> properties = Arrays.asList("id", "thing_model_id", "thing_entity_ids", "property_ids", "use_all_entity", "use_all_property", "event_mode", "entity_property_ids");
        RecordSet forwardRs = rs.getMeta().get(forwardModel);
        CommonUtils.setToken(forwardRs);
        // Restricts results to the requested ids and to direct or valuechange dispatch; the other
        // requested ids are the ones the callers treat as timer configs. A null result becomes an
        // empty list.
        List<Map<String, Object>> forwardConfigs = (List<Map<String, Object>>) forwardRs.call("searchWithPropertyIds", Filter.in("id", forwardConfigIds).and(Filter.in("dispatcher_config", Arrays.asList("direct", "valuechange"))), properties, 999999999, 0, "");
        return null == forwardConfigs ? new ArrayList<>() : forwardConfigs;
    }

    /**
     * Key for the websocket table. With plain concatenation a null id becomes the text "null" in
     * the key.
     */
    private String buildPathIndex(String entityId, String property_id) {
        return entityId + "/" + property_id;
    }

    //path: modelId/entityId/propertyId
    private String buildModelIdPathIndex(String modelId, String entityId, String property_id) {
        return modelId + "/" + entityId + "/" + property_id;
    }

    private String buildAlarmModelIdPathIndex(String modelId, String entityId) {
        return modelId + "/" + entityId;
    }

    /**
     * 自定义属性是否有group判断
     *
     * @param forwardConfig
     * @return
     */
    private boolean isNeedGroup(Map<String, Object> forwardConfig) {
        // Returns true unless use_all_property is explicitly true, so a config with the flag
        // missing is grouped.
        Boolean useAllProperty = MapUtils.getBoolean(forwardConfig, "use_all_property", false);
        if (useAllProperty) {
            //是全量数据不需要group特殊处理
            return false;
        }
        return true;
    }

    private void deleteWorkingRuleByForwardConfigId(String forwardConfigId) {
        // Single-id form used by refreshRuleByForward when an event mode switches.
        this.deleteWorkingRuleByForwardConfigId(Arrays.asList(forwardConfigId));
    }

    private void deleteWorkingRuleByForwardConfigId(List<String> forwardConfigIds) {
        List<String> deleteForwardConfigIdPath = new ArrayList<>();
        for (Map.Entry<Object, Set<String>> entry : forwardConfigIdMap.entrySet()) {
            String path = entry.getKey().toString();
            Set<String> forwardConfigIdSet = entry.getValue();
            // Removes every given id from every path set; paths left empty are collected and
            // removed after the scan. Group entries keyed by the ids are then dropped, but the
            // type map is left to deleteRuleByForward.
            forwardConfigIdSet.removeAll(forwardConfigIds);
            if (forwardConfigIdSet.isEmpty()) {
                deleteForwardConfigIdPath.add(path);
            }
        }
        deleteForwardConfigIdPath.forEach(forwardConfigIdMap::remove);
        for (String forwardConfigId : forwardConfigIds) {
            group2CustomPropertyIdMap.remove(forwardConfigId);
            forwardIdGroupMap.remove(forwardConfigId);
        }
    }

    private void deleteAlarmRuleByForwardConfigId(String forwardConfigId) {
        this.deleteAlarmRuleByForwardConfigId(Arrays.asList(forwardConfigId));
    }

    private void deleteAlarmRuleByForwardConfigId(List<String> forwardConfigIds) {
        List<String> deleteAlarmForwardConfigIdPath = new ArrayList<>();
        for (Map.Entry<Object, Set<String>> entry : alarmForwardConfigIdMap.entrySet()) {
            String path = entry.getKey().toString();
            Set<String> forwardConfigIdSet = entry.getValue();
            // Alarm counterpart of the working-data delete, with no group tables involved.
            forwardConfigIdSet.removeAll(forwardConfigIds);
            if (forwardConfigIdSet.isEmpty()) {
                deleteAlarmForwardConfigIdPath.add(path);
            }
        }
        deleteAlarmForwardConfigIdPath.forEach(alarmForwardConfigIdMap::remove);
    }

}
