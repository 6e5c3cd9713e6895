/*
 * Turns real-time property data into messages for stream-in nodes. The data is keyed entity id →
 * property id → value map. Each entity is checked against every registered stream-in node,
 * matching first by entity id and otherwise by the entity's model id. For each matching node, the
 * node's property mappings rename properties to output fields, and values sharing a ts are grouped
 * into one message that carries ts, entity_id and qs "good". All messages from one call are
 * gathered per node id and queued with a single addMessageToQueue call, and model ids are cached
 * in a static map shared across instances.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.dto.OutputMapping;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineStreamInNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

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

/**
 * 规则引擎实时工况消息处理器
 */
@SDK.Model(name = "iiot_ruleengine_stream_in_processor", displayName = "规则引擎实时工况消息处理器", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class RuleEngineStreamInProcessor extends Model {

    private final static Logger logger = LoggerFactory.getLogger(com.lanrilor.iiot.apps.ruleengine.model.processor.RuleEngineStreamInProcessor.class);

    /**
     * Static cache from entity id to model id, filled only by getModelId with non-blank values and
     * never cleared here, so an entity's model id stays fixed after its first successful lookup.
     */
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();

    /**
     * 处理实时工况消息
     *
     * @param rs
     * @param data 数据
     * @return
     */
    public Boolean process(RecordSet rs, Map<String, Map<String, Map<String, Object>>> data) {
        dealData(rs, data);
        return true;
    }

    private void dealData(RecordSet rs, Map<String, Map<String, Map<String, Object>>> data) {
        Collection<RuleEngineStreamInNode> streamInNodeList = RuleEngineStreamInNode.getStreamInNodeList();
        // With no registered nodes the data is dropped, and no model ids are looked up.
        if (streamInNodeList.isEmpty()) {
            return;
        }
        // Created lazily on the first mapped property, so it stays null when nothing maps and the
        // final isNotEmpty check then skips queueing.
        Map<String, List<Map<String, Object>>> node2MessageMap = null;
        for (String entityId : data.keySet()) {
            for (RuleEngineStreamInNode node : streamInNodeList) {
                List<String> nodeEntityIds = node.getEntityIds();
                List<String> nodeModelIds = node.getModelIds();
                boolean match = false;
                boolean hasEntityIds = CollectionUtils.isNotEmpty(nodeEntityIds);
                boolean hasModelIds = CollectionUtils.isNotEmpty(nodeModelIds);
                if (hasEntityIds && nodeEntityIds.contains(entityId)) {
                    match = true;
                }
                // The model id is fetched only when the entity id did not match and the node lists
                // model ids, which keeps calls to the entity model to those cases.
                if (!match && hasModelIds) {
                    String modelId = this.getModelId(rs, entityId);
                    if (StringUtils.isNotBlank(modelId) && nodeModelIds.contains(modelId)) {
                        match = true;
                    }
                }
                if (!match) {
                    // entityId无匹配
                    continue;
                }
                //允许一个实体对应多个节点，每个节点需要单独生成消息实例
                Map<Long, Map<String, Object>> tsMap = new HashMap<>();
                Map<String, Map<String, Object>> propertyMap = data.get(entityId);
                Map<String, OutputMapping> mappingMap = new HashMap<>();
                for (Object mappingObj : node.getCommonProperties()) {
                    OutputMapping mapping = convertToOutputMapping(mappingObj);
                    if (mapping != null) {
                        // Common and uncommon mappings share one map keyed by inputField; an
                        // uncommon mapping with the same inputField replaces the common one, and
                        // entries that are not OutputMapping are skipped.
                        mappingMap.put(mapping.inputField, mapping);
                    }
                }
                for (Object mappingObj : node.getUnCommonProperties()) {
                    OutputMapping mapping = convertToOutputMapping(mappingObj);
                    if (mapping != null) {
                        mappingMap.put(mapping.inputField, mapping);
                    }
                }
                // Properties with no mapping for this node are dropped.
                for (Map.Entry<String, Map<String, Object>> propertyEntry : propertyMap.entrySet()) {
                    String propertyId = propertyEntry.getKey();
                    Map<String, Object> propertyValueMap = propertyEntry.getValue();
                    OutputMapping mapping = mappingMap.get(propertyId);
                    if (mapping != null) {
                        if (node2MessageMap == null) {
                            // 节点消息映射为空，则创建
                            node2MessageMap = new HashMap<>();
                        }
                        Long ts = MapUtils.getLong(propertyValueMap, "ts");
                        // Values with equal ts share one message. For example, p1 {ts:1000,
                        // value:5} mapped to a and p2 {ts:1000, value:7} mapped to b give
                        // {ts:1000, entity_id:E, qs:good, a:5, b:7}. A property without ts is
                        // grouped under a null key.
                        Map<String, Object> dataMap = tsMap.computeIfAbsent(ts, k -> {
                            Map<String, Object> map = new HashMap<>();
                            map.put("ts", ts);
                            map.put("entity_id", entityId);
                            map.put("qs", "good");
                            return map;
                        });
                        Object value = propertyValueMap.get("value");
                        dataMap.put(mapping.outputField, value);
                    }
                }
                // node2MessageMap cannot be null here, because tsMap only gains entries after it
                // has been created.
                if (MapUtils.isNotEmpty(tsMap)) {
                    // Messages from several entities for the same node id are appended to one
                    // list.
                    List<Map<String, Object>> messageList = node2MessageMap.computeIfAbsent(node.getId(), k -> new ArrayList<>());
                    messageList.addAll(tsMap.values());
                }
            }
        }
        if (MapUtils.isNotEmpty(node2MessageMap)) {
            RuleEngineStreamInNode.addMessageToQueue(node2MessageMap);
        }
    }

    /**
     * Returns the cached model id, or else asks iiot_thing_entity's getModelId. A blank answer is
     * logged and returns null without being cached, so the next call for that entity tries again.
     */
    public String getModelId(RecordSet rs, String entityId) {
        if (entity2Model.containsKey(entityId)) {
            return entity2Model.get(entityId);
        }
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        if (StringUtils.isBlank(modelId)) {
            logger.error("RuleEngineStreamInProcessor-->根据实体ID【{}】未获取到模型ID", entityId);
            return null;
        }
        entity2Model.put(entityId, modelId);
        return modelId;
    }

    /**
     * Converts through the value's string form to the named type, matching the type name
     * case-insensitively. An unknown type returns the value unchanged, and a non-numeric string
     * for Integer, Long or Double throws NumberFormatException.
     */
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

    private OutputMapping convertToOutputMapping(Object mappingObj) {
        if (mappingObj instanceof OutputMapping) {
            return (OutputMapping) mappingObj;
        }
        return null;
    }
}
