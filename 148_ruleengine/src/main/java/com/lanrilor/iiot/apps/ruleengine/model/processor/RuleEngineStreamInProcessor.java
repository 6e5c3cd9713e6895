/*
 * Turns batches of real-time property values into messages for stream-in rule nodes. process hands
 * a batch keyed entity id → property id → {ts, value} to dealData. dealData matches each entity
 * against every registered RuleEngineStreamInNode by entity id or model id, and renames mapped
 * properties through the node's output mappings. It groups them into one message per timestamp and
 * queues them per node id in a single addMessageToQueue call. Model ids come from
 * iiot_thing_entity and are kept in a static map.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.dto.OutputMapping;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineStreamInNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_stream_in_processor", type = Model.ModelType.Data, displayName = "规则引擎实时工况消息处理器", displayFormat = "{name}")
public class RuleEngineStreamInProcessor extends BaseModel<RuleEngineStreamInProcessor> {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngineStreamInProcessor.class);

    /**
     * Maps entity id → model id. Entries are added and never removed, and blank lookups are not
     * stored, so those are retried on the next call.
     */
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();

    /**
     * Always returns true, whether or not any node matched.
     */
    public Boolean process(RecordSet rs, Map<String, Map<String, Map<String, Object>>> data) {
        dealData(rs, data);

        return true;
    }

    /**
     *  @desc    处理实时数据，按流入节点匹配后加入节点消息队列
     */
    private void dealData(RecordSet rs, Map<String, Map<String, Map<String, Object>>> data) {
        Collection<RuleEngineStreamInNode> streamInNodeList = RuleEngineStreamInNode.getStreamInNodeList();
        // With no stream-in nodes nothing can match, so the batch is dropped before any model
        // lookup.
        if(streamInNodeList.isEmpty()) {
            return;
        }

        // Stays null until some property maps, so a batch with no matches skips the queue call.
        Map<String, List<Map<String, Object>>> node2MessageMap = null;
        for(String entityId : data.keySet()) {

            // 实例+规则引擎 -> 数据
            for(RuleEngineStreamInNode node : streamInNodeList) {
                List<String> nodeEntityIds = node.getEntityIds();
                List<String> nodeModelIds = node.getModelIds();

                boolean match = false;
                boolean hasEntityIds = CollectionUtils.isNotEmpty(nodeEntityIds);
                boolean hasModelIds = CollectionUtils.isNotEmpty(nodeModelIds);
                // An entity id match needs no lookup. The model id is fetched only when the entity
                // list misses and the node has model ids, so a node with neither list never
                // matches.
                if(hasEntityIds && nodeEntityIds.contains(entityId)) {
                    match = true;
                }
                if(!match && hasModelIds) {
                    String modelId = getModelId(rs, entityId);
                    if(StringUtils.isNotBlank(modelId) && nodeModelIds.contains(modelId)) {
                        match = true;
                    }
                }

                if(!match) {
                    continue;
                }

                Map<Long, Map<String, Object>> tsMap = new HashMap<>();
                Map<String, Map<String, Object>> propertyMap = data.get(entityId);

                // Uncommon properties are read after common ones, so when both map the same input
                // field the uncommon mapping wins.
                Map<String, OutputMapping> mappingMap = new HashMap<>();
                for (Object mappingObj : node.getCommonProperties()) {
                    OutputMapping mapping = convertToOutputMapping(mappingObj);
                    if (mapping != null) {
                        mappingMap.put(mapping.inputField, mapping);
                    }
                }
                for (Object mappingObj : node.getUnCommonProperties()) {
                    OutputMapping mapping = convertToOutputMapping(mappingObj);
                    if (mapping != null) {
                        mappingMap.put(mapping.inputField, mapping);
                    }
                }

                // Unmapped properties are dropped. For example, temp {ts:1000, value:20} and hum
                // {ts:1000, value:50} with mappings temp→t and hum→h give one message {ts:1000,
                // entity_id:E, qs:good, t:20, h:50}. A different ts would start a second message.
                for(Map.Entry<String, Map<String, Object>> propertyEntry : propertyMap.entrySet()) {
                    String propertyId = propertyEntry.getKey();
                    Map<String, Object> propertyValueMap = propertyEntry.getValue();
                    OutputMapping mapping = mappingMap.get(propertyId);
                    if (mapping != null) {
                        if (node2MessageMap == null) {
                            node2MessageMap = new HashMap<>();
                        }

                        // A missing or unparseable ts yields null, and all such values share the
                        // HashMap's null key.
                        Long ts = MapUtils.getLong(propertyValueMap, "ts");
                        Map<String, Object> dataMap = tsMap.computeIfAbsent(ts, (k)->{
                            Map<String, Object> map = new HashMap<>();
                            map.put("ts", ts);
                            map.put("entity_id", entityId);
                            map.put("qs", "good");
                            return map;
                        });
                        // The raw value is stored as it is and is not converted to a type.
                        Object value = propertyValueMap.get("value");
                        dataMap.put(mapping.outputField, value);
                    }
                }
                // node2MessageMap is non-null whenever tsMap has entries, because it is created
                // before the first entry is added.
                if (MapUtils.isNotEmpty(tsMap)) {
                    List<Map<String, Object>> messageList = node2MessageMap.computeIfAbsent(node.getId(), (k)->new ArrayList<Map<String, Object>>());
                    messageList.addAll(tsMap.values());
                }
            }
        }

        if (MapUtils.isNotEmpty(node2MessageMap)) {
            RuleEngineStreamInNode.addMessageToQueue(node2MessageMap);
        }

    }

    /**
     * Checks the cache first, then calls getModelId on iiot_thing_entity. A blank answer is logged
     * and returns null, which dealData treats as no model match.
     */
    public String getModelId(RecordSet rs, String entityId) {
        if(entity2Model.containsKey(entityId)) {
            return entity2Model.get(entityId);
        } else {
            String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
            if(StringUtils.isBlank(modelId)) {
                logger.error("RuleEngineStreamInProcessor-->根据实体ID【{}】未获取到模型ID", entityId);
                return null;
            }
            entity2Model.put(entityId, modelId);
            return modelId;
        }

    }

    private Object convertValue(Object value, String outputFieldType) {
        if ("String".equalsIgnoreCase(outputFieldType)) {
            return String.valueOf(value);
        } else if ("Integer".equalsIgnoreCase(outputFieldType)) {
            return Integer.valueOf(String.valueOf(value));
        } else if ("Long".equalsIgnoreCase(outputFieldType)) {
            return Long.valueOf(String.valueOf(value));
        } else if ("Double".equalsIgnoreCase(outputFieldType)) {
            return Double.valueOf(String.valueOf(value));
        } else if ("Boolean".equalsIgnoreCase(outputFieldType)) {
            return Boolean.valueOf(String.valueOf(value));
        }
        return value;
    }

    /**
     * Returns the object only when it is already an OutputMapping, otherwise null, so that entry
     * is skipped.
     */
    private OutputMapping convertToOutputMapping(Object mappingObj) {
        if (mappingObj instanceof OutputMapping) {
            return (OutputMapping) mappingObj;
        }
        return null;
    }
}
