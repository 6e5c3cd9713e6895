/*
 * Runs after a batch of reported property values has been handled. For each entity it computes the
 * calculated properties whose trigger fires, merges their results into the same entity map, and
 * flushes the entity's tags to the time series store. It then pushes the reported and derived
 * values to every live subscribing session. process drives the whole flow. getTriggerPropertyMap
 * selects and evaluates calculated properties, using getVariables to parse expression references
 * for trigger mode 3. getSubs groups the data by session, and getMessageEntities with
 * GetCurrentValues shapes each session's payload. The caller's entity map is mutated in place, and
 * that mutation is what carries derived values into the subscription step.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_after_report_processor", displayName = "处理完上报数据后的处理器", type = SDK.Model.ModelType.Data)
public class AfterReportProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AfterReportProcessor.class);


    /**
     * entityMap maps entity id to property id to that property's data map (value, ts, qs and so
     * on). Derived properties are added to it in place, so the caller sees them after the call.
     * The whole map, not only the new values, is offered to subscribers.
     */
    public void process(RecordSet rs, Map<String, Map<String, Map<String, Object>>> entityMap) {
        for (Map.Entry<String, Map<String, Map<String, Object>>> entityEntry : entityMap.entrySet()) {
            String entity_id = entityEntry.getKey();
            Map<String, Map<String, Object>> propertyMap = entityEntry.getValue();
            // pids is a live key view of propertyMap, so the ids merged in by modes 3 and 1 below
            // are already in it when mode 2 walks dependency paths.
            Set<String> pids = propertyMap.keySet();
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            // Only this entity is skipped here; later entities are still processed and
            // subscription messages are still pushed.
            if (modelMeta == null) {
                continue;
            }
            Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
            if (CollectionUtils.isEmpty(propertyMetas)) {
                continue;
            }
            // The modes run in the fixed order 3, 1, 2, each with its own current time. A later
            // mode overwrites an earlier mode's entry under the same property id.
            Map<String, Map<String, Object>> ppMap3 = getTriggerPropertyMap(rs, "3", modelId, propertyMetas, entity_id, pids, System.currentTimeMillis());
            if (MapUtils.isNotEmpty(ppMap3)) {
                // A null result means the mode selected nothing, and isNotEmpty skips it;
                // entityMap.get(entity_id) is the same map as propertyMap.
                entityMap.get(entity_id).putAll(ppMap3);
            }
            Map<String, Map<String, Object>> ppMap1 = getTriggerPropertyMap(rs, "1", modelId, propertyMetas, entity_id, pids, System.currentTimeMillis());
            if (MapUtils.isNotEmpty(ppMap1)) {
                entityMap.get(entity_id).putAll(ppMap1);
            }
            Map<String, Map<String, Object>> ppMap2 = getTriggerPropertyMap(rs, "2", modelId, propertyMetas, entity_id, pids, System.currentTimeMillis());
            if (MapUtils.isNotEmpty(ppMap2)) {
                entityMap.get(entity_id).putAll(ppMap2);
            }
            //将计算的结果写入实时库
            rs.getMeta().get("time_series_store").call("storeAllTags", entity_id);
        }
        // Subscriptions are resolved from the full entityMap after the loop, so an entity skipped
        // for missing meta is still offered to subscribers with its reported values.
        RecordSet sub_model = rs.getMeta().get("iiot_thing_subscribe");
        Map<String, Map<String, Map<String, Map<String, Object>>>> subMap = getSubs(sub_model, entityMap);
        //推送订阅消息，会话已不存在时删除其订阅
        if (MapUtils.isNotEmpty(subMap)) {
            for (Map.Entry<String, Map<String, Map<String, Map<String, Object>>>> subEntry : subMap.entrySet()) {
                String subSessionId = subEntry.getKey();
                // A session counts as alive only if at least one netty_channel record has its id;
                // otherwise every subscription of that session is deleted and nothing is sent to
                // it.
                RecordSet subSession = rs.getMeta().get("netty_channel").find(Filter.equal("id", subSessionId), 1, 0, null);
                if (null == subSession || !subSession.any()) {
                    sub_model.call("deleteBySessionId", subSessionId);
                } else {
                    Map<String, Map<String, Map<String, Object>>> subEntityMap = subEntry.getValue();
                    ArrayList<Entity> entities = getMessageEntities(rs, subEntityMap);
                    Message result = MessageHelper.getReportDataMessage(entities);
                    String responseStr = JSONHelper.toJSONString(result, true);
                    subSession.callAsync("write", responseStr.getBytes(StandardCharsets.UTF_8));
                    logger.debug("【设备服务-->发送消息给订阅者】【{}】{}", subSessionId, responseStr);
                }
            }
        }

    }

    /**
     * Builds session id -> entity id -> property id -> data map, querying subscriptions once per
     * reported property. A row matches its exact property or '*', and the innermost map is keyed
     * by property id, so a session holding both kinds still gets each property once. Example:
     * entity E with p1 and p2, and session S subscribed to E/'*', gives {S: {E: {p1: ..., p2:
     * ...}}}.
     */
    private Map<String, Map<String, Map<String, Map<String, Object>>>> getSubs(RecordSet sub_model, Map<String, Map<String, Map<String, Object>>> entityMap) {
        Map<String, Map<String, Map<String, Map<String, Object>>>> subMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> entityEntry : entityMap.entrySet()) {
            String entity_id = entityEntry.getKey();
            Map<String, Map<String, Object>> propertyMap = entityEntry.getValue();
            if (MapUtils.isEmpty(propertyMap)) {
                continue;
            }
            for (Map.Entry<String, Map<String, Object>> propertyEntry : propertyMap.entrySet()) {
                String property_id = propertyEntry.getKey();
                // a subscription to "*" takes every property of the entity
                Filter filter = Filter.equal("entity_id", entity_id).and(Filter.in("property_id", Arrays.asList(property_id, "*")));
                RecordSet subs = sub_model.find(filter, null, null, null);
                if (null == subs || !subs.any()) {
                    continue;
                }
                for (RecordSet sub : subs) {
                    // Rows of the same session merge into one entry. The data map objects are the
                    // same references held in entityMap, not copies.
                    String session_id = sub.getStr("session_id");
                    if (subMap.containsKey(session_id)) {
                        Map<String, Map<String, Map<String, Object>>> entities = subMap.get(session_id);
                        if (entities.containsKey(entity_id)) {
                            entities.get(entity_id).put(propertyEntry.getKey(), propertyEntry.getValue());

                        } else {
                            Map<String, Map<String, Object>> pMap = new HashMap<String, Map<String, Object>>() {{
                                put(propertyEntry.getKey(), propertyEntry.getValue());
                            }};
                            entities.put(entity_id, pMap);
                        }
                    } else {
                        Map<String, Map<String, Object>> pMap = new HashMap<String, Map<String, Object>>() {{
                            put(propertyEntry.getKey(), propertyEntry.getValue());
                        }};
                        Map<String, Map<String, Map<String, Object>>> eMap = new HashMap<String, Map<String, Map<String, Object>>>() {{
                            put(entity_id, pMap);
                        }};
                        subMap.put(session_id, eMap);
                    }
                }
            }
        }
        return subMap;
    }


    /**
     * Turns one session's entity map into message entities. An entity is dropped when its grouped
     * values are empty, which happens only when its property map is empty.
     */
    private ArrayList<Entity> getMessageEntities(RecordSet tag_model, Map<String, Map<String, Map<String, Object>>> subEntityMap) {
        ArrayList<Entity> entities = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> subEntityEntry : subEntityMap.entrySet()) {
            Entity entity = new Entity();
            entity.id = subEntityEntry.getKey();
            entity.ps = GetCurrentValues(tag_model, entity.id, subEntityEntry.getValue());
            if (entity.ps.size() > 0) {
                entities.add(entity);
            }
        }
        return entities;
    }

    //按时间戳分组属性值，非good质量的属性记入qs.bad
    private Map<String, Map<String, Object>> GetCurrentValues(RecordSet rs, String entity_id, Map<String, Map<String, Object>> propertyMap) {
        Map<String, Map<String, Object>> ps = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> propertyEntry : propertyMap.entrySet()) {
            Map<String, Object> ppMap = propertyEntry.getValue();
            // ts is read as a string, so Long and string timestamps group by their text. A missing
            // ts groups under a null key.
            String ts = MapUtils.getString(ppMap, "ts");
            if (!ps.containsKey(ts)) {
                ps.put(ts, new HashMap<>());
            }
            String property_id = propertyEntry.getKey();
            Object value = ppMap.get("value");
            ps.get(ts).put(property_id, value);
            String qs = MapUtils.getString(ppMap, "qs");
            // Every ts bucket gets a qs map, left empty when all its properties are good.
            if (!ps.get(ts).containsKey("qs")) {
                ps.get(ts).put("qs", new HashMap<String, List<String>>());
            }
            if (!"good".equals(qs)) {
                HashMap<String, ArrayList<String>> qsMap = (HashMap<String, ArrayList<String>>) ps.get(ts).get("qs");
                if (!qsMap.containsKey("bad")) {
                    qsMap.put("bad", new ArrayList<String>() {{
                        add(property_id);
                    }});
                } else {
                    qsMap.get("bad").add(property_id);
                }
            }
        }
        return ps;
    }

    /**
     * Selects calculated properties for one trigger mode and evaluates each through
     * calcuAndWriteForNonlinear at time ts. Each result is queued in redis, optionally stored, and
     * returned as property id -> data map in the same shape as reported data. Returns null when
     * the mode selects nothing, which includes unknown modes. Every mode excludes properties with
     * status '2' or property_source '3'.
     */
    private Map<String, Map<String, Object>> getTriggerPropertyMap(RecordSet rs, String triggerType, String modelId, Collection<PropertyMeta> propertyMetas, String entityId, Set<String> pids, long ts) {
        List<PropertyMeta> calcProperties = new ArrayList<>();
        switch (triggerType) {
            // Mode 1 ignores pids, so each matching property is recomputed whenever process
            // handles this entity.
            case "1":
                //触发模式为1的非线性表达式属性
                calcProperties = propertyMetas.stream().filter(p -> "nonlinear".equals(p.getAttr("is_linear_relationship")) && "1".equals(p.getAttr("trigger_mode")) && !"3".equals(p.getAttrAsStr("property_source")) && !"2".equals(p.getAttr("status"))).collect(Collectors.toList());
                break;
            case "2":
                //查找上报属性的依赖路径中的非线性计算属性
                List<PropertyMeta> finalCalcProperties = calcProperties;
                for (String pid : pids) {
                    propertyMetas
                            .stream()
                            .filter(p -> pid.equals(p.getAttr("custom_property_id")))
                            .findFirst()
                            .ifPresent(p -> {
                                // exp_paths is compared against custom property ids. pid is
                                // removed from it so the reported property itself is not selected.
                                List<String> pids1 = (List) p.getAttr("exp_paths");
                                if (CollectionUtils.isNotEmpty(pids1)) {
                                    pids1.remove(pid);
                                    List<PropertyMeta> calcProperties1 = propertyMetas.stream().filter(p1 -> "nonlinear".equals(p1.getAttr("is_linear_relationship")) && pids1.contains(p1.getAttrAsStr("custom_property_id")) && !"2".equals(p1.getAttr("status")) && !"3".equals(p1.getAttrAsStr("property_source"))).collect(Collectors.toList());
                                    for (PropertyMeta propertyMeta : calcProperties1) {
                                        // contains keeps a property from being added twice when
                                        // several reported properties share it. Example: paths
                                        // [p1, c1] and [p2, c1] select c1 once.
                                        if (!finalCalcProperties.contains(propertyMeta))
                                            finalCalcProperties.add(propertyMeta);
                                    }
                                }
                            });
                }
                break;
            case "3":
                //触发模式为3的表达式属性,需判断依赖的属性是否都已上报
                calcProperties = propertyMetas.stream().filter(p -> {
                    String triggerMode = p.getAttrAsStr("trigger_mode");
                    String status = p.getAttrAsStr("status");
                    String propertySource = p.getAttrAsStr("property_source");
                    if ("3".equals(triggerMode) && !"2".equals(status) && !"3".equals(propertySource)) {
                        // getVariables returns null for a blank expression; such a property
                        // references nothing and never fires.
                        Set<String> tempPnames = this.getVariables(p.getAttrAsStr("linear_relationship_exp"));
                        if (tempPnames == null) {
                            return false;
                        }
                        // Variable names are matched against property names and turned into custom
                        // property ids. Example: references temp and press with ids p_t and p_p;
                        // pids {p_t} does not fire, while {p_t, p_p, x} does. An expression with
                        // no recognised references yields no ids and never fires.
                        List<String> tempPids = propertyMetas.stream().filter(u -> tempPnames.contains(u.getAttrAsStr("name"))).map(u -> u.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
                        return CollectionUtils.isNotEmpty(tempPids) && pids.containsAll(tempPids);
                    }
                    return false;
                }).collect(Collectors.toList());
                break;
            default:
                break;
        }
        if (CollectionUtils.isEmpty(calcProperties)) {
            return null;
        }

        RecordSet redis = rs.getMeta().get("redis_utils");
        RecordSet store = rs.getMeta().get("time_series_store");
        RecordSet tags = rs.getMeta().get("iiot_thing_entity_tagvalue");
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (PropertyMeta calcProperty : calcProperties) {
            String currentPropertyId = calcProperty.getAttrAsStr("custom_property_id");
            // ts is passed as both timestamps and quality is fixed to 'good'. A null or empty tag
            // means nothing was written, and the property is left out of the result.
            RecordSet tag = (RecordSet) tags.call("calcuAndWriteForNonlinear", calcProperty, entityId, currentPropertyId, ts, ts, "good");
            if (tag != null && tag.any()) {
                Object oldValue = tag.get("old_value");
                Object oldBasicTs = tag.get("old_basic_ts");
                Object newValue = tag.get("value");
                // The result key comes from the returned tag record, not from currentPropertyId.
                String propertyId = tag.getStr("custom_property_id");
                // Every computed value is queued in redis, whatever its data_save_mode, with the
                // result's fields plus cloud_ts.
                redis.call("putToHashQueue", entityId, propertyId, new HashMap<String, Object>() {
                    {
                        put("old_value", oldValue);
                        put("value", newValue);
                        put("ts", ts);
                        put("old_basic_ts", oldBasicTs);
                        put("cloud_ts", ts);
                        put("qs", "good");
                    }
                });
                String data_save_mode = calcProperty.getAttrAsStr("data_save_mode");
                Long basic_ts = tag.getLong("basic_ts");
                // Mode '1' stores every computation and mode '3' only when the new value differs
                // from the old one by equals. Any other mode stores nothing here.
                if ("1".equals(data_save_mode)) {
                    store.call("storeTagValue", ts, ts, entityId, propertyId, basic_ts, "good", newValue);
                }
                if ("3".equals(data_save_mode)) {
                    if (!newValue.equals(oldValue)) {
                        store.call("storeTagValue", ts, ts, entityId, propertyId, basic_ts, "good", newValue);
                    }
                }
                // process merges this map into the entity's reported data, so the derived value
                // reaches subscribers with qs good and a Long ts.
                result.put(propertyId, new HashMap<String, Object>() {
                    {
                        put("value", newValue);
                        put("old_value", oldValue);
                        put("ts", ts);
                        put("old_basic_ts", oldBasicTs);
                        put("qs", "good");
                    }
                });
            }
        }
        return result;
    }

    /**
     * Returns null for a blank script and an empty set when the script has no '$'. Otherwise it
     * returns the names found in $model...$ references.
     */
    private Set<String> getVariables(String script) {
        if (StringUtils.isBlank(script)) {
            return null;
        }
        long count = script.chars().filter(ch -> ch == '$').count();
        if (count == 0) {
            return new HashSet<>();
        } else {

            Set<String> result = new HashSet<>();
            // Each match starts at a '$' followed by 'model' and ends at the next '$'. That
            // closing '$' is consumed, so adjacent references match one by one.
            String pStr = "\\$(model[^\\$]*)\\$";
            Pattern pattern = Pattern.compile(pStr);
            Matcher matcher = pattern.matcher(script);
            while (matcher.find()) {
                String mStr = matcher.group(1);
                // References containing ._entityId contribute no name.
                if (mStr.contains("._entityId")) {
                    continue;
                }
                //从这里提取出最后两个点之间的变量
                int lastDotIndex = mStr.lastIndexOf(".");
                int secondLastDotIndex = mStr.lastIndexOf(".", lastDotIndex - 1);
                if (lastDotIndex != -1 && secondLastDotIndex != -1) {
                    String temp = mStr.substring(secondLastDotIndex + 1, lastDotIndex);
                    result.add(temp);
                }
            }
            result.remove("._entityId");
            return result;
        }
    }
}
