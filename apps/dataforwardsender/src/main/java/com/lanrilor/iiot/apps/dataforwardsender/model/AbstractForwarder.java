/*
 * Routes real-time property data, alarms and websocket text to forward targets. The route runs
 * through a rule-engine model that returns matching forward configuration ids, then builds one
 * Message per forward key ("forward_" + id or "websocket_" + id). It then reaches the hooks
 * doFilterMatchRule, doBuildForwardPayload and doForward by name through rs.call rather than by
 * direct calls. Each forward method obtains a trace id first and clears it before returning,
 * whether or not processing threw. The hook bodies here do nothing and return false, null or an
 * empty value.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.bo.ForwardPayload;
import com.lanrilor.iiot.apps.common.forward.bo.message.Entity;
import com.lanrilor.iiot.apps.common.forward.bo.message.Message;
import com.lanrilor.iiot.apps.common.forward.bo.message.MessageHelper;
import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.dataforwardsender.utils.TraceUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model named "iiot_dataforward_forwarder"; the trace start and stop log
 * lines print the same name.
 */
@Model(name = "iiot_dataforward_forwarder", type = Model.ModelType.Data, displayName = "转发发送器基类")
public class AbstractForwarder extends BaseModel<AbstractForwarder> implements Forwarder {
    private static final Logger log = LoggerFactory.getLogger(AbstractForwarder.class);

    /**
     * Only toggles TraceUtil state and logs it; the record set argument is not used.
     */
    @MethodService(description = "开启追踪日志")
    public void startTrace(RecordSet rs) {
        TraceUtil.startTrace();
        log.info("{}-> startTrace", "iiot_dataforward_forwarder");
    }

    @MethodService(description = "停止追踪日志")
    public void stopTrace(RecordSet rs) {
        TraceUtil.stopTrace();
        log.info("{}-> stopTrace", "iiot_dataforward_forwarder");
    }

    /**
     * Empty lifecycle hook; start reaches it by name through rs.call.
     */
    public void doStart(RecordSet rs) {
    }

    public void doStop(RecordSet rs) {
    }

    /**
     * Default result false, so forward and the other send paths report failure whenever a match
     * reaches this body.
     */
    public boolean doForward(RecordSet rs, Map<String, ForwardPayload> forwardPayloads) {
        return false;
    }

    /**
     * Default null; installSubMap and getAlarmSubs test the result with MapUtils.isEmpty, so with
     * this body nothing past rule matching is forwarded.
     */
    public Map<String, Set<String>> doFilterMatchRule(RecordSet rs, Map<String, Set<String>> matchRules) {
        return null;
    }

    /**
     * Default null, which is handed unchanged to doForward as the payload map.
     */
    public Map<String, ForwardPayload> doBuildForwardPayload(RecordSet rs, String dataType, Map<String, Object> forwardData) {
        return null;
    }

    /**
     * Any failure from doStart is logged with the record's protocol_type field and rethrown
     * wrapped, so callers see start failures as a RuntimeException.
     */
    public void start(RecordSet rs) {
        try {
            rs.call("doStart");
            log.info("AbstractForwarder--> Forwarder started");
        } catch (Exception e) {
            log.error("AbstractForwarder--> Failed to start Forwarder for {}: {}", rs.get("protocol_type"), e.getMessage(), e);
            throw new RuntimeException("Forwarder start failed", e);
        }
    }

    /**
     * Serializes the offending data with fastjson so the log shows its full structure.
     */
    public void dataHandleError(Object data, Exception e) {
        log.error("AbstractForwarder--> Failed to process payload from device {}: {}", JSONObject.toJSONString(data), e.getMessage(), e);
    }

    /**
     * Expects data shaped entityId -> propertyId -> field map (value, ts, optionally old_value); a
     * differently shaped object fails the cast and ends in the catch below. Returns true when no
     * forward key matched.
     */
    @Override //data:{entityId:{propertyId:{"value":value,"ts":ts},propertyId:{"value":value,"ts":ts}}
    public boolean forward(RecordSet rs, Object data) {
        boolean allSuccess = true;
        try {
            // The returned id is discarded; the call is paired with clearTraceId after the try
            // block.
            TraceUtil.getTraceId();
            Map<String, Map<String, Map<String, Object>>> entityMap = (Map<String, Map<String, Map<String, Object>>>) data;
            // Result is keyed by forward key, then entity, then property, so each key gets only
            // the data its rules matched.
            Map<String, Map<String, Map<String, Map<String, Object>>>> subMap = getSubs(rs, entityMap);
            if (MapUtils.isNotEmpty(subMap)) {
                Map<String, Message> messageMap = new HashMap<>();
                for (Map.Entry<String, Map<String, Map<String, Map<String, Object>>>> subEntry : subMap.entrySet()) {
                    String forwardKeyString = subEntry.getKey();
                    Map<String, Map<String, Map<String, Object>>> subEntityMap = subEntry.getValue();
                    ArrayList<Entity> entities = getMessageEntities(subEntityMap);
                    // One report message per forward key, holding every entity routed to that key.
                    Message message = MessageHelper.getReportDataMessage(entities);
                    messageMap.put(forwardKeyString, message);
                }
                // All keys go to the payload hook in one call, tagged with the DATAREPORT type
                // key.
                Map<String, ForwardPayload> forwardPayloads = (Map<String, ForwardPayload>) rs.call("doBuildForwardPayload", ForwardEnums.PayloadDataType.DATAREPORT.getKey(), messageMap);
                // Unboxing a null hook result throws, which the catch below logs as a processing
                // failure.
                allSuccess = ((Boolean) rs.call("doForward", forwardPayloads)).booleanValue();
            }
        } catch (Exception e) {
            log.error("AbstractForwarder--> forward处理数据失败 data: {}", data, e);
            dataHandleError(data, e);
        }
        // Runs after the catch, so the trace id is cleared on both the normal and the exception
        // path.
        TraceUtil.clearTraceId();
        return allSuccess;

    }

    /**
     * Expects a flat alarm map carrying an "entity_id" entry; matching uses only that entity, not
     * individual properties.
     */
    @Override
    public boolean forwardAlarm(RecordSet rs, Object data) {
        boolean allSuccess = true;
        try {
            TraceUtil.getTraceId();
            Map<String, Object> alarmData = (Map<String, Object>) data;
            Map<String, Map<String, Object>> subMap = getAlarmSubs(rs, alarmData);
            if (MapUtils.isNotEmpty(subMap)) {
                Map<String, Message> messageMap = new HashMap<>();
                for (Map.Entry<String, Map<String, Object>> subEntry : subMap.entrySet()) {
                    String forwardKeyString = subEntry.getKey();
                    Map<String, Object> subAlarmDataMap = subEntry.getValue();
                    // Each forward key gets its own alarm-trigger message, built from the same
                    // alarm map.
                    Message message = MessageHelper.getAlarmTriggerMessage(subAlarmDataMap);
                    messageMap.put(forwardKeyString, message);
                }
                Map<String, ForwardPayload> forwardPayloads = (Map<String, ForwardPayload>) rs.call("doBuildForwardPayload", ForwardEnums.PayloadDataType.REPORTALARM.getKey(), messageMap);
                allSuccess = ((Boolean) rs.call("doForward", forwardPayloads)).booleanValue();
            }
        } catch (Exception e) {
            log.error("AbstractForwarder--> forwardAlarm 处理数据失败 data: {}", data, e);
            dataHandleError(data, e);
        }
        TraceUtil.clearTraceId();
        return allSuccess;
    }

    /**
     * The string is passed on unchanged under the single key "websocket_" + sessionId, wrapped
     * with a type field so the payload hook can tell websocket writes apart.
     */
    @Override //data:String 直接转发不做处理
    public boolean forwardByWebsocket(RecordSet rs, String sessionId, String data) {
        boolean allSuccess = true;
        try {
            TraceUtil.getTraceId();
            TraceUtil.traceLog(() -> String.format("forwardByWebsocket->转发websocket数据，[%s,%s]", sessionId, data));
            // Null data is only logged; allSuccess stays true, so the caller sees success.
            if (data != null) {
                ForwardEnums.PayloadDataType payloadDataType = ForwardEnums.PayloadDataType.WEBSOCKET_WRITE;
                String forwardKey = "websocket_" + sessionId;
                // Inner map has exactly the "data" and "type" entries, hence capacity 2.
                Map<String, Object> msgData = new HashMap<>(2);
                msgData.put("data", data);
                msgData.put("type", payloadDataType.getKey());
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put(forwardKey, msgData);
                Map<String, ForwardPayload> forwardPayloads = (Map<String, ForwardPayload>) rs.call("doBuildForwardPayload", payloadDataType.getKey(), dataMap);
                allSuccess = ((Boolean) rs.call("doForward", forwardPayloads)).booleanValue();
            } else {
                log.error("AbstractForwarder--> forwardByWebsocket 处理数据失败 data为空");
            }
        } catch (Exception e) {
            log.error("AbstractForwarder--> forwardByWebsocket 处理数据失败 data: {}", data, e);
            dataHandleError(data, e);
        }
        TraceUtil.clearTraceId();
        return allSuccess;
    }

    /**
     * Default null mode and an empty protocol set below; neither is read elsewhere in this class.
     */
    @Override
    public ForwardEnums.ForwardMode getForwardMode() {
        return null;
    }

    @Override
    public Set<ForwardEnums.ProtocolType> getSupportedProtocols() {
        return Collections.emptySet();
    }


    /**
     * Queries the rule engine twice, once for ordinary forward rules and once for websocket rules.
     * It keeps a set only when it is non-empty, so the result is an empty map when neither query
     * matched. The two keys are the ones installSubMap reads back.
     */
    private Map<String, Set<String>> matchRules(RecordSet rs, String entityId, String propertyId) {
        Map<String, Set<String>> result = new HashMap<>();
        Set<String> matchIds = (Set<String>) rs.getMeta().get("iiot_forward_rule_engine").call("match", entityId, propertyId);
        Set<String> websocketMatchIds = (Set<String>) rs.getMeta().get("iiot_forward_rule_engine").call("matchForWebsocket", entityId, propertyId);
        if (matchIds != null && !matchIds.isEmpty()) {
            result.put("matchIds", matchIds);
        }
        if (websocketMatchIds != null && !websocketMatchIds.isEmpty()) {
            result.put("websocketMatchIds", websocketMatchIds);
        }
        return result;
    }

    /**
     * Alarm counterpart of matchRules, matching on the entity alone; getAlarmSubs reads the same
     * two keys.
     */
    private Map<String, Set<String>> matchAlarmRules(RecordSet rs, String entityId) {
        Map<String, Set<String>> result = new HashMap<>();
        Set<String> matchIds = (Set<String>) rs.getMeta().get("iiot_forward_rule_engine").call("matchAlarm", entityId);
        Set<String> websocketMatchIds = (Set<String>) rs.getMeta().get("iiot_forward_rule_engine").call("matchAlarmForWebsocket", entityId);
        if (matchIds != null && !matchIds.isEmpty()) {
            result.put("matchIds", matchIds);
        }
        if (websocketMatchIds != null && !websocketMatchIds.isEmpty()) {
            result.put("websocketMatchIds", websocketMatchIds);
        }
        return result;
    }


    /**
     * Entities with a null or empty property map are skipped. All entities write into one shared
     * subMap, so the "result" trace line shows everything accumulated so far, not just this
     * entity.
     */
    private Map<String, Map<String, Map<String, Map<String, Object>>>> getSubs(RecordSet rs, Map<String, Map<String, Map<String, Object>>> entityMap) {
        Map<String, Map<String, Map<String, Map<String, Object>>>> subMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> entityEntry : entityMap.entrySet()) {
            String entityId = entityEntry.getKey();
            Map<String, Map<String, Object>> propertyMap = entityEntry.getValue();
            TraceUtil.traceLog(() -> String.format("getSubs->判断设备[%s]数据是否需要转发，开始[%s]", entityId, JSONObject.toJSONString(propertyMap)));
            if (MapUtils.isEmpty(propertyMap)) {
                continue;
            }
            installSubMap(rs, propertyMap, entityId, subMap);
            TraceUtil.traceLog(() -> String.format("getSubs->判断设备[%s]数据是否需要转发，结果[%s]", entityId, MapUtils.isEmpty(subMap) ? "无" : JSONObject.toJSONString(subMap)));
        }
        return subMap;
    }

    /**
     * Walks each property of one entity through match, filter, union of match ids and group
     * expansion, writing into subMap[forwardKey][entityId][propertyId].
     */
    private void installSubMap(RecordSet rs, Map<String, Map<String, Object>> propertyMap, String entityId, Map<String, Map<String, Map<String, Map<String, Object>>>> subMap) {
        // Holds forwardKey + "|" + group entries for groups already expanded in this call.
        Set<String> dealGroups = new LinkedHashSet<>();//已处理的分组
        for (Map.Entry<String, Map<String, Object>> propertyEntry : propertyMap.entrySet()) {
            String propertyId = propertyEntry.getKey();
            Map<String, Object> property = propertyEntry.getValue();
            TraceUtil.traceLog(() -> String.format("installSubMap->检查实体属性是否有匹配转发规则，开始[%s,%s]", entityId, propertyId));
            Map<String, Set<String>> matchRules = matchRules(rs, entityId, propertyId);
            // Copies into effectively final locals so the trace lambdas can capture the value
            // before and after filtering.
            Map<String, Set<String>> finalMatchRules0 = matchRules;
            TraceUtil.traceLog(() -> String.format("installSubMap->检查实体属性是否有匹配转发规则，结果[%s]", MapUtils.isEmpty(finalMatchRules0) ? "无" : JSONObject.toJSONString(finalMatchRules0)));

            // The filter hook may drop or replace match sets; an empty or null result skips this
            // property entirely.
            matchRules = (Map<String, Set<String>>) rs.call("doFilterMatchRule", matchRules);
            Map<String, Set<String>> finalMatchRules = matchRules;
            TraceUtil.traceLog(() -> String.format("installSubMap->doFilterMatchRule，结果[%s]", MapUtils.isEmpty(finalMatchRules) ? "无" : JSONObject.toJSONString(finalMatchRules)));
            if (MapUtils.isEmpty(matchRules)) {
                continue;
            }
            Set<String> matchIds = matchRules.get("matchIds");
            Set<String> websocketMatchIds = matchRules.get("websocketMatchIds");
            // Insertion order puts ordinary ids before websocket-only ids. An id in both sets gets
            // only the "forward_" key, since that branch is tested first. Example: matchIds {a},
            // websocketMatchIds {a, b} gives forward_a and websocket_b.
            Set<String> allMatchIds = new LinkedHashSet<>();
            if (CollectionUtils.isNotEmpty(matchIds)) {
                allMatchIds.addAll(matchIds);
            }
            if (CollectionUtils.isNotEmpty(websocketMatchIds)) {
                allMatchIds.addAll(websocketMatchIds);
            }
            if (CollectionUtils.isEmpty(allMatchIds)) {
                continue;
            }
            // Maps each match id to its groups; a null answer becomes an empty map, so every id
            // then takes the no-group path.
            Map<String, Set<String>> forward2GroupMap = (Map<String, Set<String>>) rs.getMeta().get("iiot_forward_rule_engine").call("getForwardConfigId2GroupMap", allMatchIds);
            if (forward2GroupMap == null) {
                forward2GroupMap = Collections.emptyMap();
            }
            Map<String, Set<String>> finalForward2GroupMap = forward2GroupMap;
            TraceUtil.traceLog(() -> String.format("installSubMap->获取分组信息列表，结果[%s]", MapUtils.isEmpty(finalForward2GroupMap) ? "无" : JSONObject.toJSONString(finalForward2GroupMap)));
            for (String matchId : allMatchIds) {
                String forwardKey;
                if (CollectionUtils.isNotEmpty(matchIds) && matchIds.contains(matchId)) {
                    forwardKey = "forward_" + matchId;
                } else {
                    forwardKey = "websocket_" + matchId;
                }
                Set<String> groups = forward2GroupMap.get(matchId);
                // Without groups only the incoming property itself is routed to this key.
                if (CollectionUtils.isEmpty(groups)) {
                    subMap.computeIfAbsent(forwardKey, k -> new HashMap<>()).computeIfAbsent(entityId, k -> new HashMap<>()).put(propertyId, property);
                    TraceUtil.traceLog(() -> String.format("installSubMap->无分组,[%s，%s]", entityId, matchId));
                    continue;
                } else {
                    for (String group : groups) {
                        // A blank group name is treated like no group: the property goes through
                        // as is.
                        if (StringUtils.isEmpty(group)) {
                            subMap.computeIfAbsent(forwardKey, k -> new HashMap<>()).computeIfAbsent(entityId, k -> new HashMap<>()).put(propertyId, property);
                            continue;
                        }

                        // A group is expanded at most once per forward key and entity call, even
                        // when several properties point to it; a later property of the group still
                        // puts its incoming value. The set lives only for one installSubMap call,
                        // so another entity expands the same group again.
                        if (dealGroups.contains(forwardKey + "|" + group)) {//去重
                            subMap.computeIfAbsent(forwardKey, k -> new HashMap<>()).computeIfAbsent(entityId, k -> new HashMap<>()).put(propertyId, property);
                            continue;
                        }
                        // Asks the rule engine which custom property ids belong to this group.
                        Set<String> propertyIds = (Set<String>) rs.getMeta().get("iiot_forward_rule_engine").call("getGroup2CustomPropertyIdMap", group);
                        TraceUtil.traceLog(() -> String.format("installSubMap->分组处理[%s],获取分组属性，结果[%s]", group, CollectionUtils.isEmpty(propertyIds) ? "无" : JSONObject.toJSONString(propertyIds)));
                        if (CollectionUtils.isNotEmpty(propertyIds)) {
                            // The "*" entry is removed so only concrete property ids are passed to
                            // the tag-value lookup.
                            propertyIds.remove("*");
                        }
                        TraceUtil.traceLog(() -> String.format("installSubMap->分组处理,实体[%s]获取实时测点值，属性[%s]", entityId, JSONObject.toJSONString(propertyIds)));
                        RecordSet tagValueRs = rs.getMeta().get("iiot_thing_entity_tagvalue");
                        // Fetches stored current tag values for the group's properties of this
                        // entity, so sibling properties not in this update are forwarded too.
                        RecordSet tags = (RecordSet) tagValueRs.call("getTagValuesByEntityId", entityId, propertyIds);
                        if (tags == null || !tags.any()) {
                            TraceUtil.traceLog(() -> String.format("installSubMap->分组处理,实体[%s]未找到实时测点值", entityId));
                        } else {
                            for (RecordSet tag : tags) {
                                // Only the first row read from each tag is used.
                                List<Map<String, Object>> propertyMapList = tag.read(Arrays.asList("custom_property_id", "qs", "old_basic_ts", "basic_ts", "cloud_ts", "old_value", "value", "ts"));
                                if (CollectionUtils.isEmpty(propertyMapList)) {
                                    continue;
                                }
                                Map<String, Object> tagProperty = propertyMapList.get(0);
                                // Removing custom_property_id leaves the row holding only value
                                // fields, so it can be stored directly as the property's map.
                                String customPropertyId = (String) tagProperty.remove("custom_property_id");
                                // For the property being processed, the incoming value wins over
                                // the stored one. Example: p1 arrives and group g holds p1 and p2;
                                // p1 keeps the incoming map and p2 gets its stored row.
                                if (customPropertyId.equals(propertyId)) {
                                    TraceUtil.traceLog(() -> String.format("installSubMap->分组处理,[%s，%s]实时测点值，[%s]", entityId, customPropertyId, JSONObject.toJSONString(property)));
                                    subMap.computeIfAbsent(forwardKey, k -> new HashMap<>()).computeIfAbsent(entityId, k -> new HashMap<>()).put(propertyId, property);
                                } else {
                                    // Drops any id field from the row before it is forwarded as a
                                    // property value.
                                    tagProperty.remove("id");
                                    subMap.computeIfAbsent(forwardKey, k -> new HashMap<>()).computeIfAbsent(entityId, k -> new HashMap<>()).put(customPropertyId, tagProperty);
                                    TraceUtil.traceLog(() -> String.format("installSubMap->分组处理,[%s，%s]实时测点值，[%s]", entityId, customPropertyId, JSONObject.toJSONString(property)));
                                }
                            }

                        }
                        // Marked after expansion even when no tag values were found, so the lookup
                        // is not repeated for this key and group.
                        dealGroups.add(forwardKey + "|" + group);
                    }
                }
            }
        }
    }


    /**
     * Builds one Entity per entity id, with values bucketed by timestamp plus non-null old values.
     * An entity is left out when none of its properties had a timestamp.
     */
    private ArrayList<Entity> getMessageEntities(Map<String, Map<String, Map<String, Object>>> subEntityMap) {
        ArrayList<Entity> entities = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> subEntityEntry : subEntityMap.entrySet()) {
            Entity entity = new Entity();
            entity.id = subEntityEntry.getKey();
            Map<String, Map<String, Object>> valurMap = subEntityEntry.getValue();
            entity.ps = getCurrentValues(valurMap);
            entity.old_value = getOldValues(valurMap);
            if (entity.ps.size() > 0) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * 将属性值按时间戳分组，缺少时间戳的属性跳过
     *
     * @param propertyMap {"p1" : {"value" : 40,"ts" : 1751611200000,"qs" : 64}, "p2" : {"value" : 5,"ts" : 1751611200000,"qs" : 64}}
     * @return Map<时间戳, {属性ID: 值, "qs": {}}>  {"1751611200000" : {"p1" : 40, "p2" : 5, "qs" : {}}}
     */
    private Map<String, Map<String, Object>> getCurrentValues(
            Map<String, Map<String, Object>> propertyMap
    ) {
        Map<String, Map<String, Object>> ps = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> propertyEntry : propertyMap.entrySet()) {
            Map<String, Object> ppMap = propertyEntry.getValue();
            // MapUtils.getString turns a numeric ts into its string form, so properties with equal
            // timestamps land in the same bucket.
            String ts = MapUtils.getString(ppMap, "ts");
            String property_id = propertyEntry.getKey();
            if (StringUtils.isBlank(ts)) {
                log.warn("实时数据缺少时间戳，已跳过，propertyId:{},ppMap:{}", property_id, ppMap);
                continue;
            }
            if (!ps.containsKey(ts)) {
                ps.put(ts, new HashMap<>());
            }
            Object value = ppMap.get("value");
            ps.get(ts).put(property_id, value);
            // Each bucket gets one empty "qs" map; the qs value from the source property is not
            // copied.
            if (!ps.get(ts).containsKey("qs")) {
                ps.get(ts).put("qs", new HashMap<>(0));
            }
        }

        return ps;
    }

    /**
     * {"p1" : {"value" : 40,"ts" : 1751611200000,"qs" : 64}, "p2" : {"value" : 5,"ts" : 1751611200000,"qs" : 64}}
     */
    private Map<String, Object> getOldValues(Map<String, Map<String, Object>> valurMap) {
        // Keeps only properties whose old_value is non-null; getOrDefault with a null default
        // behaves like get here.
        Map<String, Object> oldValueMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> propertyEntry : valurMap.entrySet()) {
            Map<String, Object> ppMap = propertyEntry.getValue();
            Object old_value = ppMap.getOrDefault("old_value", null);
            if (old_value != null) {
                oldValueMap.put(propertyEntry.getKey(), old_value);
            }
        }
        return oldValueMap;
    }


    /**
     * Produces forwardKey -> alarm map using the same key naming as installSubMap, with no group
     * expansion.
     */
    private Map<String, Map<String, Object>> getAlarmSubs(RecordSet rs, Map<String, Object> alarmData) {
        Map<String, Map<String, Object>> alarmSubMap = new HashMap<>();
        String entityId = MapUtils.getString(alarmData, "entity_id");
        TraceUtil.traceLog(() -> String.format("getAlarmSubs->判断设备[%s]数据是否需要转发，开始[%s]", entityId, JSONObject.toJSONString(alarmData)));
        Map<String, Set<String>> matchAlarmRules = matchAlarmRules(rs, entityId);
        Map<String, Set<String>> finalMatchRules = matchAlarmRules;
        TraceUtil.traceLog(() -> String.format("getAlarmSubs->检查实体属性是否有匹配转发规则，结果[%s]", MapUtils.isEmpty(finalMatchRules) ? "无" : JSONObject.toJSONString(finalMatchRules)));
        // As with property data, an empty or null filter result returns an empty map, and
        // forwardAlarm then sends nothing.
        matchAlarmRules = (Map<String, Set<String>>) rs.call("doFilterMatchRule", matchAlarmRules);
        Map<String, Set<String>> finalMatchRules1 = matchAlarmRules;
        TraceUtil.traceLog(() -> String.format("installSubMap->doFilterMatchRule，结果[%s]", MapUtils.isEmpty(finalMatchRules1) ? "无" : JSONObject.toJSONString(finalMatchRules1)));

        if (MapUtils.isEmpty(matchAlarmRules)) {
            return alarmSubMap;
        }
        Set<String> matchIds = matchAlarmRules.get("matchIds");
        Set<String> websocketMatchIds = matchAlarmRules.get("websocketMatchIds");
        Set<String> allMatchIds = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(matchIds)) {
            allMatchIds.addAll(matchIds);
        }
        if (CollectionUtils.isNotEmpty(websocketMatchIds)) {
            allMatchIds.addAll(websocketMatchIds);
        }
        if (CollectionUtils.isEmpty(allMatchIds)) {
            return alarmSubMap;
        }

        for (String matchId : allMatchIds) {
            String forwardKey;
            // The "forward_" prefix wins when an id appears in both sets, as in installSubMap.
            if (CollectionUtils.isNotEmpty(matchIds) && matchIds.contains(matchId)) {
                forwardKey = "forward_" + matchId;
            } else {
                forwardKey = "websocket_" + matchId;
            }
            // Every key maps to the same alarmData instance.
            alarmSubMap.put(forwardKey, alarmData);
        }
        TraceUtil.traceLog(() -> String.format("getAlarmSubs->判断设备[%s]数据是否需要转发，结果[%s]", entityId, MapUtils.isEmpty(alarmSubMap) ? "无" : JSONObject.toJSONString(alarmSubMap)));
        return alarmSubMap;
    }

}
