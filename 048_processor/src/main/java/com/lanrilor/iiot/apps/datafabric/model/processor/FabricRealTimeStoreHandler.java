/*
 * Turns a batch of real-time entity property readings into time-series rows for the data models
 * that reference those properties, and hands the rows to a batch store. process first loads the
 * models' field definitions through getBelongDataModel, then matches each property reading to
 * fields by property id (and optional entity id) and groups the values by model, entity and
 * timestamp in addValueMap. getInsertData then fills in missing fields per row according to each
 * field's fill strategy and groups the rows into per-entity sub-tables, and addBatchStoreData
 * dispatches them by the model's destination source. The instance field dataModelValueCache
 * persists across calls and holds the last value seen per field and entity, which the
 * "PreviousValue" fill strategy reads before falling back to a searchRealData lookup. processOld
 * is an older, deprecated path with the same inputs that fills missing values per timestamp
 * instead of per sorted timeline.
 */
package com.lanrilor.iiot.apps.datafabric.model.processor;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.DataModelUtil;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the handler as a Data-type model named iiot_fabric_realtime_store_handler with
 * automatic logging enabled; it extends BaseModel typed on itself.
 */
@Model(
        name = "iiot_fabric_realtime_store_handler", displayName = "数据编织实时存储处理器", displayFormat = "{name}",
        type = Model.ModelType.Data, isAutoLog = Bool.True
)
public class FabricRealTimeStoreHandler extends BaseModel<FabricRealTimeStoreHandler> {
    private static final Logger logger = LoggerFactory.getLogger(FabricRealTimeStoreHandler.class);
    /**
     * Last-seen values for fields that use the "PreviousValue" fill strategy, keyed first by data
     * model identify and then by "fieldIdentify:entityId". It lives on the instance, so it carries
     * values from one call to the next. Only the outer map is concurrent; the inner maps are plain
     * HashMaps created in cacheValue.
     */
    private ConcurrentHashMap<String, Map<String, Object>> dataModelValueCache = new ConcurrentHashMap<>();

    /**
     * entityMap is shaped entityId -> property id -> reading map, where a reading carries "value"
     * and a timestamp under "basic_ts" or "ts". dataModelIdentifySet names the data models to look
     * up. Empty input in either argument only logs and returns without storing anything.
     */
    public void process(RecordSet rs, Set<String> dataModelIdentifySet, Map<String, Map<String, Map<String, Object>>> entityMap) {
        if (MapUtils.isEmpty(entityMap)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 实体数据为空");
            return;
        }

        if (CollectionUtils.isEmpty(dataModelIdentifySet)) {
            logger.error("iiot_fabric_realtime_store_handler-> process dataModelMarks数据为空");
            return;
        }

        // 获取当前标识关联的数据建模数据
        Map<String, String> dataModelDestSource = new HashMap<>();
        // Returns data model identify -> field identify -> {pId, fillStrategy, type, entityId} for
        // the models that have a fields list. As a side effect it fills dataModelDestSource, which
        // is read again when each model's rows are stored.
        Map<String, Map<String, Map<String, Object>>> belongDataModel = getBelongDataModel(rs, dataModelIdentifySet, dataModelDestSource);
        if (MapUtils.isEmpty(belongDataModel)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 当前数据没有关联的数据建模数据[{}]", JSONObject.toJSONString(entityMap));
            return;
        }

        // Grouping built by addValueMap: data model identify -> entityId -> timestamp -> row of
        // field values. The TreeMap keeps each entity's timeline in ascending timestamp order,
        // which the "PreviousValue" fill in getInsertData relies on.
        Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap = new HashMap<>();
        // 解析实体数据对应的字段值，先找到对应的建模数据，再找到对应的字段存入
        for (Map.Entry<String, Map<String, Map<String, Object>>> entityMapEntry : entityMap.entrySet()) {
            String entityId = entityMapEntry.getKey();
            Map<String, Map<String, Object>> propertiesMap = entityMapEntry.getValue();
            if (MapUtils.isEmpty(propertiesMap)) {
                logger.error("iiot_fabric_realtime_store_handler-> process 实体[{}]的属性为空", entityId);
                continue;
            }
            // Each property of the entity is compared against every field of every related model,
            // so one reading can feed several fields and several models.
            for (Map.Entry<String, Map<String, Object>> propertiesMapEntry : propertiesMap.entrySet()) {
                String customPropertyId = propertiesMapEntry.getKey();
                Map<String, Object> propertyValues = propertiesMapEntry.getValue();
                // Only the "value" entry of the reading is stored; the remaining entries are used
                // here only for the timestamp.
                Object value = propertyValues.get("value");
                for (Map.Entry<String, Map<String, Map<String, Object>>> belongDataModelEntry : belongDataModel.entrySet()) {
                    String dataModelIdentify = belongDataModelEntry.getKey();
                    Map<String, Map<String, Object>> fieldMap = belongDataModelEntry.getValue();
                    if (MapUtils.isNotEmpty(fieldMap)) {
                        for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                            String fieldIdentify = fieldMapEntry.getKey();
                            Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                            String pId = (String) fieldValueMap.get("pId");
                            String fillStrategy = (String) fieldValueMap.get("fillStrategy");
                            String fieldEntityId = (String) fieldValueMap.get("entityId");
                            // 如果实体id不相等，则跳过
                            if (customPropertyId.equals(pId) && (StringUtils.isEmpty(fieldEntityId) || fieldEntityId.equals(entityId))) {
                                // "basic_ts" takes precedence; "ts" is used only when "basic_ts"
                                // is absent.
                                Long basicTs = (Long) propertyValues.get("basic_ts");
                                if (basicTs == null) {
                                    basicTs = (Long) propertyValues.get("ts");
                                }
                                addValueMap(valueMap, dataModelIdentify, entityId, basicTs, fieldIdentify, value);

                                // 如果填充策略是前值，则在getInsertData中按时间顺序记录当前值到内存
                            }
                        }
                    }
                }

            }
        }

        // 如果当前数据缓存为空，则跳过
        if (MapUtils.isEmpty(valueMap)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 当前数据[{}]没有匹配到数据建模数据[{}]", JSONObject.toJSONString(entityMap), JSONObject.toJSONString(belongDataModel));
            return;
        }

        // Result shape is data model identify -> sub-table name -> rows in timestamp order, with
        // every row carrying "time" and "entity_id".
        Map<String, Map<String, List<Map<String, Object>>>> insertMap = getInsertData(rs, valueMap, belongDataModel);

        for (Map.Entry<String, Map<String, List<Map<String, Object>>>> insertDatasEntry : insertMap.entrySet()) {
            String dataModelIdentify = insertDatasEntry.getKey();
            // Each model maps to one table name, and the sub-table keys inside the value map
            // select the per-entity rows.
            String tableName = DataModelUtil.getTableName(dataModelIdentify);
            // A destination source is recorded by getBelongDataModel for each model it returns, so
            // each model in insertMap has an entry here.
            String destSource = dataModelDestSource.get(dataModelIdentify);
            // 存储数据
            addBatchStoreData(destSource, tableName, insertDatasEntry.getValue());
        }

    }

    // 获取存表数据
    private Map<String, Map<String, List<Map<String, Object>>>> getInsertData(RecordSet rs, Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap, Map<String, Map<String, Map<String, Object>>> belongDataModel) {
        // Every key in valueMap came from belongDataModel, so the fieldMap lookup below finds the
        // model's fields.
        Map<String, Map<String, List<Map<String, Object>>>> resultMap = new HashMap<>();
        // 获取存表所需的数据
        for (Map.Entry<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMapEntry : valueMap.entrySet()) {
            // 当前数据建模的标识
            String dataModelIdentify = valueMapEntry.getKey();
            // 当前数据建模的字段信息
            Map<String, Map<String, Object>> fieldMap = belongDataModel.get(dataModelIdentify);
            Map<String, TreeMap<Long, Map<String, Object>>> entityMap = valueMapEntry.getValue();

            Map<String, List<Map<String, Object>>> subTableMap = new HashMap<>();
            for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> entityMapEntry : entityMap.entrySet()) {
                String entityId = entityMapEntry.getKey();
                TreeMap<Long, Map<String, Object>> timeLines = entityMapEntry.getValue();
                // Fields are the outer loop and timestamps the inner one, so for a given field the
                // rows are visited oldest first. That lets a cached value from an earlier row fill
                // a later row within the same batch.
                for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                    String fieldIdentify = fieldMapEntry.getKey();
                    Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                    for (Map.Entry<Long, Map<String, Object>> timeLinesEntry : timeLines.entrySet()) {
                        Long timestamp = timeLinesEntry.getKey();
                        // The row map is updated in place; the same map objects are later
                        // collected into subTableLines, so every change made here ends up in the
                        // stored data.
                        Map<String, Object> timeFieldMap = timeLinesEntry.getValue();
                        // "time" and "entity_id" are written only once per row and are never
                        // overwritten by a field that happens to use the same key.
                        if (!timeFieldMap.containsKey("time")) {
                            timeFieldMap.put("time", timestamp);
                        }
                        if (!timeFieldMap.containsKey("entity_id")) {
                            timeFieldMap.put("entity_id", entityId);
                        }
                        // Only fields missing from this row are filled; a field already present is
                        // left as is and, under "PreviousValue", recorded in the cache by the else
                        // branch below.
                        if (!timeFieldMap.containsKey(fieldIdentify)) {
                            // getFileStrategy reads the same fillStrategy entry as fieldValueMap;
                            // it returns null when the entry is unset, and defaultString turns
                            // that null into "None".
                            String fillStrategy = StringUtils.defaultString(getFileStrategy(fieldMap, fieldIdentify), "None");
                            // A field whose fillStrategy is unset is treated as "None".
                            switch (fillStrategy) {
                                case "PreviousValue":
                                    // 获取前值
                                    // 先从内存中获取
                                    // 如果实体id不相等，则跳过
                                    String fieldEntityId = (String) fieldValueMap.get("entityId");
                                    // For a field bound to a different entity, continue moves on
                                    // to the next timestamp and leaves the field absent from the
                                    // row rather than null.
                                    if (!StringUtils.isEmpty(fieldEntityId) && !fieldEntityId.equals(entityId)) {
                                        continue;
                                    }
                                    boolean isFill = false;
                                    // The cache is checked by "fieldIdentify:entityId". A key that
                                    // is present wins even when its stored value is null.
                                    Map<String, Object> fileAndEntityPreMap = dataModelValueCache.get(dataModelIdentify);
                                    if (fileAndEntityPreMap != null) {
                                        // Example: field "temp" of entity E1 uses the key
                                        // "temp:E1"; cacheValue writes it under the same format.
                                        String key = fieldIdentify + ":" + entityId;
                                        if (fileAndEntityPreMap.containsKey(key)) {
                                            timeFieldMap.put(fieldIdentify, fileAndEntityPreMap.get(key));
                                            isFill = true;
                                        } else {
                                            logger.info("iiot_fabric_realtime_store_handler-> getInsertData 内存没有查询到前值[key:{}]", key);
                                        }
                                    }
                                    // 如果内存没有获取到，则从redis中获取
                                    if (!isFill) {
                                        // The searchRealData fallback looks up the field's
                                        // property id for this row's entity. When it returns null
                                        // the field stays absent from the row.
                                        String pId = (String) fieldValueMap.get("pId");
                                        Object redisPreValue = getPropertyValueByRedis(rs, entityId, pId);
                                        if (redisPreValue != null) {
                                            timeFieldMap.put(fieldIdentify, redisPreValue);
                                        } else {
                                            logger.info("iiot_fabric_realtime_store_handler-> getInsertData redis没有查询到前值[entity:{},pId:{}]", entityId, pId);
                                        }
                                    }
                                    break;
                                // "None" writes an explicit null, so the row has the column with
                                // no value.
                                case "None":
                                    // 不填充，置为空值
                                    timeFieldMap.put(fieldIdentify, null);
                                    break;
                                case "Zero":
                                    // 如果是0值填充，则填充0
                                    String type = (String) fieldValueMap.get("type");
                                    // Only a field whose property_data_type is exactly "String"
                                    // gets the string "0"; every other type, including an unset
                                    // one, gets the integer 0.
                                    if ("String".equals(type)) {
                                        timeFieldMap.put(fieldIdentify, "0");
                                    } else {
                                        timeFieldMap.put(fieldIdentify, 0);
                                    }
                                    break;
                                default:
                                    // Any strategy name other than the three handled cases is
                                    // filled the same way as "None".
                                    timeFieldMap.put(fieldIdentify, null);
                                    break;
                            }
                        } else if ("PreviousValue".equals(fieldValueMap.get("fillStrategy"))) {
                            // 如果填充策略是前值，则按时间顺序记录当前值到内存
                            cacheValue(dataModelIdentify, fieldIdentify, entityId, timeFieldMap.get(fieldIdentify));
                        }
                    }

                }

                // Rows are collected after all fields have been processed, in the TreeMap's
                // ascending timestamp order.
                List<Map<String, Object>> subTableLines = new ArrayList<>();
                for (Map.Entry<Long, Map<String, Object>> timeLinesEntry : timeLines.entrySet()) {
                    subTableLines.add(timeLinesEntry.getValue());
                }
                // 添加数据
                subTableMap.put(DataModelUtil.getSubTableName(dataModelIdentify, entityId), subTableLines);

            }

            // Each model is replaced as a whole here, so all of its entities' sub-tables are built
            // within this one pass.
            resultMap.put(dataModelIdentify, subTableMap);

        }

        return resultMap;
    }

    // 添加数据到valueMap
    private void addValueMap(Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap, String dataModelIdentify, String entityId, long basicTs, String fieldIdentify, Object value) {
        if (valueMap.containsKey(dataModelIdentify)) {
            Map<String, TreeMap<Long, Map<String, Object>>> entityMap = valueMap.get(dataModelIdentify);
            if (entityMap.containsKey(entityId)) {
                TreeMap<Long, Map<String, Object>> timeLines = entityMap.get(entityId);
                if (timeLines.containsKey(basicTs)) {
                    Map<String, Object> columns = timeLines.get(basicTs);
                    columns.put(fieldIdentify, value);
                } else {
                    // 如果没有时间线，则创建一个新的时间线
                    Map<String, Object> columns = new HashMap<>();
                    columns.put(fieldIdentify, value);
                    timeLines.put(basicTs, columns);
                }
            } else {
                // 如果没有缓冲数据，则创建一个新的缓冲数据
                TreeMap<Long, Map<String, Object>> timeLines = new TreeMap<>();
                Map<String, Object> columns = new HashMap<>();
                columns.put(fieldIdentify, value);
                timeLines.put(basicTs, columns);
                entityMap.put(entityId, timeLines);
            }
        } else {
            // 如果没有缓存数据，则创建一个新的缓存数据
            Map<String, TreeMap<Long, Map<String, Object>>> entityMap = new HashMap<>();
            TreeMap<Long, Map<String, Object>> timeLines = new TreeMap<>();
            Map<String, Object> columns = new HashMap<>();
            columns.put(fieldIdentify, value);
            timeLines.put(basicTs, columns);
            entityMap.put(entityId, timeLines);
            valueMap.put(dataModelIdentify, entityMap);
        }
    }

    /**
     * Older path with the same inputs and output store. It fills missing fields per timestamp
     * using values computed once per model for the whole batch, and its timestamps are held in a
     * HashMap, so rows are not ordered by time.
     */
    @Deprecated
    public void processOld(RecordSet rs, Set<String> dataModelIdentifySet, Map<String, Map<String, Map<String, Object>>> entityMap) {
        if (MapUtils.isEmpty(entityMap)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 实体数据为空");
            return;
        }

        if (CollectionUtils.isEmpty(dataModelIdentifySet)) {
            logger.error("iiot_fabric_realtime_store_handler-> process dataModelMarks数据为空");
            return;
        }

        // 获取当前标识关联的数据建模数据
        Map<String, String> dataModelDestSource = new HashMap<>();
        Map<String, Map<String, Map<String, Object>>> belongDataModel = getBelongDataModel(rs, dataModelIdentifySet, dataModelDestSource);
        if (MapUtils.isEmpty(belongDataModel)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 当前数据没有关联的数据建模数据[{}]", JSONObject.toJSONString(entityMap));
            return;
        }

        // 将实体数据转换为属性数据，方便快速查询
        // 属性id -- pId -- 不同实体id的数据
        Map<String, Map<String, Object>> propertyMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> entityMapEntry : entityMap.entrySet()) {
            String entityId = entityMapEntry.getKey();
            Map<String, Map<String, Object>> properties = entityMapEntry.getValue();
            for (Map.Entry<String, Map<String, Object>> proValueMapEntry : properties.entrySet()) {
                Map<String, Object> values = proValueMapEntry.getValue();
                // Writes the owning entity id into the caller's reading map, so the input maps are
                // modified by this call.
                values.put("entityId", entityId);
                propertyMap.put(proValueMapEntry.getKey(), values);
            }
        }

        // 创建表数据1:2
        // 2. 解析融合数据，生成简单平铺存表数据(time、entity_id、pId...)
        Map<String, Map<Long, Map<String, Object>>> insertDatas = new HashMap<>();
        // 创建填充数据3:4
        Map<String, Map<String, Object>> fillValue = new HashMap<>();

        // 解析数据，根据pId获取对应的数据
        // 先找到对应的建模，再找到对应的字段存入
        for (Map.Entry<String, Map<String, Map<String, Object>>> dataModelEntry : belongDataModel.entrySet()) {
            // 当前数据建模的标识
            String dataModelIdentify = dataModelEntry.getKey();
            // 当前数据建模的字段信息
            Map<String, Map<String, Object>> fieldMap = dataModelEntry.getValue();
            for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                String fieldIdentify = fieldMapEntry.getKey();
                Map<String, Object> fieldInfoMap = fieldMapEntry.getValue();
                String pId = (String) fieldInfoMap.get("pId");
                // 填充策略
                String fillStrategy = (String) fieldInfoMap.get("fillStrategy");
                // 数据类型
                String type = (String) fieldInfoMap.get("type");
                // A non-empty entityId binds the field to one entity; the readings must come from
                // that entity to count as a current value.
                String entityId = (String) fieldInfoMap.get("entityId");
                // 如果当前为空，则判断是否需要填充
                boolean hasCurrentValue = false;
                // 如果当前有数据，则直接使用
                if (propertyMap.containsKey(pId)) {
                    Map<String, Object> propertyValues = propertyMap.get(pId);
                    // 判断实体id是否一致，如果不一致则跳过
                    String pEntityId = (String) propertyValues.get("entityId");
                    // Same matching rule as in process: unbound fields accept any entity, while
                    // bound fields need an equal entity id.
                    if (StringUtils.isEmpty(entityId) || entityId.equals(pEntityId)) {
                        Object value = propertyValues.get("value");
                        Long basicTs = (Long) propertyValues.get("basic_ts");
                        if (basicTs == null) {
                            basicTs = (Long) propertyValues.get("ts");
                        }
                        // 如果填充策略是前值，则记录当前值
                        if ("PreviousValue".equals(fillStrategy)) {
                            // The cache is updated with the current value before the row is
                            // recorded, so a later batch can use it as the previous value.
                            cacheValue(dataModelIdentify, fieldIdentify, pEntityId, value);
                        }
                        updateInsertData(insertDatas, dataModelIdentify, fieldIdentify, basicTs, pEntityId, value);
                        hasCurrentValue = true;
                    }
                }
                // 1. 如果匹配到数据，则使用数据
                // 2. 如果未匹配到，需要[3]填入填充策略[[前值]、默认值[4]、0值[4]]
                // 3. 记录当前时间、实体ID、建模标识、字段标识
                // 4. 只记录当前时间、实体ID，建模标识从外层获取、字段标识从当前字段获取
                if (!hasCurrentValue) {
                    // "time" and "entity_id" are generated for every row during assembly, so they
                    // are never filled.
                    if ("time".equals(fieldIdentify) || "entity_id".equals(fieldIdentify)) {
                        continue;
                    }
                    switch (fillStrategy) {
                        case "None":
                            // The fill is keyed for every entity in the batch, not only the
                            // entities the field would match.
                            for (String fillEntityId : entityMap.keySet()) {
                                String key = fieldIdentify + ":" + fillEntityId;
                                if (fillValue.containsKey(dataModelIdentify)) {
                                    fillValue.get(dataModelIdentify).put(key, null);
                                } else {
                                    Map<String, Object> fieldAndEntityValue = new HashMap<>();
                                    fieldAndEntityValue.put(key, null);
                                    fillValue.put(dataModelIdentify, fieldAndEntityValue);
                                }
                            }
                            break;
                        case "Zero":
                            for (String fillEntityId : entityMap.keySet()) {
                                String key = fieldIdentify + ":" + fillEntityId;
                                if (fillValue.containsKey(dataModelIdentify)) {
                                    Map<String, Object> fieldAndEntityValue = fillValue.get(dataModelIdentify);
                                    if ("String".equals(type)) {
                                        fieldAndEntityValue.put(key, "0");
                                    } else {
                                        fieldAndEntityValue.put(key, 0);
                                    }
                                } else {
                                    Map<String, Object> fieldAndEntityValue = new HashMap<>();
                                    if ("String".equals(type)) {
                                        fieldAndEntityValue.put(key, "0");
                                    } else {
                                        fieldAndEntityValue.put(key, 0);
                                    }
                                    fillValue.put(dataModelIdentify, fieldAndEntityValue);
                                }
                            }
                            break;
                        case "PreviousValue":
                            // 获取前值
                            // 先从内存中获取
                            boolean isFill = false;
                            // A cache hit for any one entity sets isFill, so the searchRealData
                            // fallback below runs only when no entity in the batch had a cached
                            // value for this field.
                            Map<String, Object> fileAndEntityPreMap = dataModelValueCache.get(dataModelIdentify);
                            if (fileAndEntityPreMap != null) {
                                for (String fillEntityId : entityMap.keySet()) {
                                    String key = fieldIdentify + ":" + fillEntityId;
                                    if (fileAndEntityPreMap.containsKey(key)) {
                                        // 将当前字段存入缓存对象中
                                        if (fillValue.containsKey(dataModelIdentify)) {
                                            fillValue.get(dataModelIdentify).put(key, fileAndEntityPreMap.get(key));
                                        } else {
                                            Map<String, Object> fieldAndEntityValue = new HashMap<>();
                                            fieldAndEntityValue.put(key, fileAndEntityPreMap.get(key));
                                            fillValue.put(dataModelIdentify, fieldAndEntityValue);
                                        }
                                        isFill = true;
                                    }
                                }
                            }
                            // 如果内存没有获取到，则从redis中获取
                            if (!isFill) {
                                // 从redis中获取
                                // 如果当前数据是实体ID归并的
                                if (StringUtils.isNotEmpty(entityId)) {
                                    Object redisPreValue = getPropertyValueByRedis(rs, entityId, pId);
                                    if (redisPreValue != null) {
                                        // 将当前字段存入缓存对象中
                                        String key = fieldIdentify + ":" + entityId;
                                        fillValue.computeIfAbsent(dataModelIdentify, k -> new HashMap<>()).put(key, redisPreValue);
                                    }
                                } else {
                                    for (String fillEntityId : entityMap.keySet()) {
                                        Object redisPreValue = getPropertyValueByRedis(rs, fillEntityId, pId);
                                        if (redisPreValue != null) {
                                            // 将当前字段存入缓存对象中
                                            String key = fieldIdentify + ":" + fillEntityId;
                                            fillValue.computeIfAbsent(dataModelIdentify, k -> new HashMap<>()).put(key, redisPreValue);
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            for (String fillEntityId : entityMap.keySet()) {
                                String key = fieldIdentify + ":" + fillEntityId;
                                if (fillValue.containsKey(dataModelIdentify)) {
                                    fillValue.get(dataModelIdentify).put(key, null);
                                } else {
                                    Map<String, Object> fieldAndEntityValue = new HashMap<>();
                                    fieldAndEntityValue.put(key, null);
                                    fillValue.put(dataModelIdentify, fieldAndEntityValue);
                                }
                            }
                            break;
                    }
                }
            }
        }
        Map<String, Map<String, List<Map<String, Object>>>> valueList = new HashMap<>();
        // 构建存入TDengine的数据
        for (Map.Entry<String, Map<Long, Map<String, Object>>> insertEntry : insertDatas.entrySet()) {
            String dataModelIdentify = insertEntry.getKey();
            Map<Long, Map<String, Object>> timeMap = insertEntry.getValue();
            // Each timestamp is assembled separately, so an entity gets at most one row per
            // timestamp per model.
            for (Map.Entry<Long, Map<String, Object>> timeEntry : timeMap.entrySet()) {
                Long timestamp = timeEntry.getKey();
                Map<String, Object> fieldAndEntityMap = timeEntry.getValue();
                // 缓存数据为实体聚合数据[entityId - tuple]，在组装前请填入默认的ID【时间和实体id】
                Map<String, List<Map<String, Object>>> entityValues = new HashMap<>();

                for (Map.Entry<String, Object> fieldAndEntityEntry : fieldAndEntityMap.entrySet()) {
                    String fieldAndEntity = fieldAndEntityEntry.getKey();
                    Object value = fieldAndEntityEntry.getValue();
                    // 将拼接标识进行拆分Identify:EntityId
                    String[] fieldAndEntityArr = fieldAndEntity.split(":");
                    final String fieldIdentify = fieldAndEntityArr[0];
                    final String entityId = fieldAndEntityArr[1];
                    // 如果已经存在，则修改数据
                    if (entityValues.containsKey(entityId)) {
                        // 如果已经存在数据，则拼接数据
                        List<Map<String, Object>> maps = entityValues.get(entityId);
                        for (Map<String, Object> map : maps) {
                            map.put(fieldIdentify, value);
                        }
                    } else {
                        // 实体创建
                        List<Map<String, Object>> maps = new ArrayList<>();
                        // The first field seen for an entity at this timestamp starts a one-row
                        // list that also carries "time" and "entity_id".
                        maps.addAll(Stream.of(new HashMap<String, Object>() {{
                            put(fieldIdentify, value);
                            put("time", timestamp);
                            put("entity_id", entityId);
                        }}).collect(Collectors.toList()));
                        entityValues.put(entityId, maps);
                    }

                }
                // 进行数据组装
                Map<String, Object> fieldAndEntityMapFill = fillValue.get(dataModelIdentify);
                if (MapUtils.isNotEmpty(fieldAndEntityMapFill)) {
                    for (Map.Entry<String, Object> fieldAndEntityFillEntry : fieldAndEntityMapFill.entrySet()) {
                        String fieldAndEntity = fieldAndEntityFillEntry.getKey();
                        String[] fieldAndEntityArr = fieldAndEntity.split(":");
                        String fieldIdentify = fieldAndEntityArr[0];
                        String entityId = fieldAndEntityArr[1];
                        Object value = fieldAndEntityFillEntry.getValue();
                        // 将对应的字段填充回去
                        if (entityValues.containsKey(entityId)) {
                            List<Map<String, Object>> maps = entityValues.get(entityId);
                            for (Map<String, Object> map : maps) {
                                // Fill values are added only to entities that already have a row
                                // at this timestamp, and never overwrite a current value.
                                if (!map.containsKey(fieldIdentify)) {
                                    map.put(fieldIdentify, value);
                                }
                            }
                        }
                    }
                }
                // Logs the raw values, fill values and assembled rows for each timestamp.
                logger.info("dana_tmp_test -> fieldAndEntityMap:[{}], fieldAndEntityMapFill[{}], entityValues[{}]", MapUtils.isNotEmpty(fieldAndEntityMap) ? JSONObject.toJSONString(fieldAndEntityMap) : "", MapUtils.isNotEmpty(fieldAndEntityMapFill) ? JSONObject.toJSONString(fieldAndEntityMapFill) : "", JSONObject.toJSONString(entityValues));
                // 存入数据
                for (Map.Entry<String, List<Map<String, Object>>> entityEntry : entityValues.entrySet()) {
                    String entityId = entityEntry.getKey();
                    List<Map<String, Object>> values = entityEntry.getValue();
                    // 获取子表
                    addInsertData(valueList, dataModelIdentify, DataModelUtil.getSubTableName(dataModelIdentify, entityId), values);
                }

            }
        }
        // Storage happens once per model after all timestamps have been assembled, in the same way
        // as in process.
        for (Map.Entry<String, Map<String, List<Map<String, Object>>>> insertDatasEntry : valueList.entrySet()) {
            String dataModelIdentify = insertDatasEntry.getKey();
            String tableName = DataModelUtil.getTableName(dataModelIdentify);
            String destSource = dataModelDestSource.get(dataModelIdentify);
            // 存储数据
            addBatchStoreData(destSource, tableName, insertDatasEntry.getValue());
        }

    }


    /**
     * Appends rows to the model's sub-table list. A new sub-table receives a fresh ArrayList copy
     * of values, so later appends do not add to the caller's list.
     */
    private void addInsertData(Map<String, Map<String, List<Map<String, Object>>>> valueList, String dataModelIdentify, String subTableName, List<Map<String, Object>> values) {
        if (valueList.containsKey(dataModelIdentify)) {
            Map<String, List<Map<String, Object>>> subTableMap = valueList.get(dataModelIdentify);
            if (subTableMap.containsKey(subTableName)) {
                subTableMap.get(subTableName).addAll(values);
            } else {
                subTableMap.put(subTableName, new ArrayList<>(values));
            }
        } else {
            Map<String, List<Map<String, Object>>> subTableMap = new HashMap<>();
            subTableMap.put(subTableName, new ArrayList<>(values));
            valueList.put(dataModelIdentify, subTableMap);
        }
    }

    // 按时间戳记录[字段标识:实体ID]对应的值
    private void updateInsertData(Map<String, Map<Long, Map<String, Object>>> insertDatas, String dataModelIdentify, String fieldIdentify, Long basicTs, String entityId, Object value) {
        // The composite key lets one map per timestamp hold values for several entities;
        // processOld splits it back on ":".
        String fieldIdentifyAndEntityId = fieldIdentify + ":" + entityId;
        if (insertDatas.containsKey(dataModelIdentify)) {
            Map<Long, Map<String, Object>> timeData = insertDatas.get(dataModelIdentify);
            if (timeData.containsKey(basicTs)) {
                timeData.get(basicTs).put(fieldIdentifyAndEntityId, value);
            } else {
                Map<String, Object> fieldValues = new HashMap<>();
                fieldValues.put(fieldIdentifyAndEntityId, value);
                timeData.put(basicTs, fieldValues);
            }
        } else {
            Map<Long, Map<String, Object>> timeData = new HashMap<>();
            Map<String, Object> fieldValues = new HashMap<>();
            fieldValues.put(fieldIdentifyAndEntityId, value);
            timeData.put(basicTs, fieldValues);
            insertDatas.put(dataModelIdentify, timeData);
        }
    }

    /**
     * Returns the field's fillStrategy entry, which may be null when it is unset. Returns "None"
     * when the field is not in the map.
     */
    private String getFileStrategy(Map<String, Map<String, Object>> fieldMap, String fieldIdentify) {
        if (fieldMap.containsKey(fieldIdentify)) {
            return (String) fieldMap.get(fieldIdentify).get("fillStrategy");
        }
        return "None";
    }

    /**
     * Only "TDengine" leads to a store call; "InfluxDB" and any other source leave the rows
     * unstored. valueList is sub-table name -> rows.
     */
    private void addBatchStoreData(String destSource, String tableName, Map<String, List<Map<String, Object>>> valueList) {
        switch (destSource) {
            case "InfluxDB":
                break;
            case "TDengine":
                // 存入TDengine
                FabricConstant.Rs.RS_TD_BATCH_STORE.call("init");
                FabricConstant.Rs.RS_TD_BATCH_STORE.call("addStoreValue", tableName, valueList);
                break;
            default:
                break;
        }
    }

    // 将数据添加至缓存[标识:实体ID、值]、将实体数据以属性的方式缓存
    private void cacheValue(String dataModelIdentify, String fieldIdentify, String entityId, Object value) {
        // Example: model M, field "temp", entity E1, value 5 gives
        // dataModelValueCache[M]["temp:E1"] = 5.
        String fieldIdentifyAndEntityId = fieldIdentify + ":" + entityId;
        // When the model has no entry yet, getOrDefault hands back a new map, and the put below
        // registers it. An existing inner map is updated in place and put back unchanged.
        Map<String, Object> fieldCacheMap = dataModelValueCache.getOrDefault(dataModelIdentify, new HashMap<>());
        fieldCacheMap.put(fieldIdentifyAndEntityId, value);
        dataModelValueCache.put(dataModelIdentify, fieldCacheMap);
    }

    // 获取数据建模相关数据
    // 1. 获取此标识存在于那些数据建模当中，以及数据建模的数据
    // 2. 获取数据建模已经配置的pid、填补策略
    private Map<String, Map<String, Map<String, Object>>> getBelongDataModel(RecordSet rs,
                                                                             Set<String> dataModelIdentifySet, Map<String, String> dataModelDestSource) {
        // Model metadata is read through iiot_data_model's getDataModelAndFieldByCache for the
        // requested identifies. Each entry is expected to carry a "fields" list and a
        // "dest_source".
        Map<String, Map<String, Object>> dataModelMap = (Map<String, Map<String, Object>>) rs.getMeta().get("iiot_data_model").call("getDataModelAndFieldByCache", dataModelIdentifySet);
        if (MapUtils.isEmpty(dataModelMap)) {
            logger.error("iiot_fabric_realtime_store_handler-> getBelongDataModel 数据建模数据为空[{}]", dataModelIdentifySet);
            // A null return is caught by process and processOld through MapUtils.isEmpty, which
            // then log and stop.
            return null;
        }
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        dataModelMap.forEach((dataModelIdentify, dataModelInfo) -> {
            Object fields = dataModelInfo.get("fields");
            // A model without a fields list is left out of both the result and
            // dataModelDestSource.
            if (null != fields) {
                List<Map<String, Object>> fieldMap = (List<Map<String, Object>>) fields;
                Map<String, Map<String, Object>> fieldMapResult = new HashMap<>();
                for (Map<String, Object> field : fieldMap) {
                    // 只关注需要原始数据的字段
                    Object pId = field.get("custom_property_id");
                    // A field without custom_property_id cannot match any reading, so it is left
                    // out of the field map and is never filled.
                    if (ObjectUtils.isEmpty(pId)) {
                        continue;
                    }
                    // 存储填充策略、pId
                    Map<String, Object> values = new HashMap<>();
                    values.put("fillStrategy", field.get("fill_strategy"));
                    values.put("pId", pId);
                    Object dataTypeExtend = field.get("data_type_extend");
                    // "type" is set only when data_type_extend is a map with a non-empty
                    // property_data_type; otherwise the "Zero" fill treats the field as
                    // non-string.
                    if (null != dataTypeExtend && dataTypeExtend instanceof Map) {
                        Map<String, Object> dataTypeMap = (Map<String, Object>) dataTypeExtend;
                        String propertyDataType = (String) dataTypeMap.getOrDefault("property_data_type", "");
                        if (StringUtils.isNotEmpty(propertyDataType)) {
                            values.put("type", propertyDataType);
                        }
                    }
                    // The entityId entry is added whenever the key exists, even with a null value;
                    // callers treat null and empty as an unbound field.
                    if (field.containsKey("property_entity_id")) {
                        values.put("entityId", field.get("property_entity_id"));
                    }
                    // Fields are keyed by "identify", so two fields with the same identify in one
                    // model keep only the later one.
                    fieldMapResult.put((String) field.get("identify"), values);
                }
                // A model whose fields all lack a property id still appears, with an empty field
                // map, and its destination source is recorded.
                result.put(dataModelIdentify, fieldMapResult);

                dataModelDestSource.put(dataModelIdentify, (String) dataModelInfo.get("dest_source"));
            }
        });
        return result;
    }

    private Object getPropertyValueByRedis(RecordSet rs, String entityId, String propertyId) {
        try {
            // Asks iiot_thing_property's searchRealData for one entity and one property, and uses
            // only the first row returned.
            List<Map<String, Object>> result = (List) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entityId), Arrays.asList(propertyId));
            if (!CollectionUtils.isNotEmpty(result)) {
                return null;
            }
            Map<String, Object> entityMap = result.get(0);
            Object value = entityMap.get("value");
            // A missing value and an empty result both return null, which callers treat as no
            // previous value found.
            if (!Objects.nonNull(value)) {
                return null;
            }
            return value;
        } catch (Exception e) {
            // Any exception during the lookup is logged and turned into null, so a failed lookup
            // leaves the field unfilled instead of stopping the batch.
            logger.error("iiot_fabric_realtime_store_handler-> getPropertyValueByRedis 异常", e);
            return null;
        }
    }
}
