/*
 * Turns per-entity property readings into time-series rows for the data models those properties
 * feed, and either stores them at once or hands them to the iiot_time_window model for delayed
 * storage. getBelongDataModel loads each model's field definitions. Readings are matched to fields
 * by property id and bound entity, and addValueMap builds them into timelines keyed by timestamp.
 * getInsertData fills each missing field according to its fill strategy and groups the rows by
 * sub-table, and batchInsert writes them. For delayed models, valueDelayHandle registers a window
 * whose callbacks (checkWindowData, storeCallback, delayStoreCallback) later rebuild the same
 * timelines from the window's columns. dataModelValueCache keeps the latest value per model, field
 * and entity across calls.
 */
package com.lanrilor.iiot.apps.datafabric.model.processor;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.DataModelUtil;
import com.lanrilor.iiot.apps.datafabric.model.store.TimeSeriesStoreModel;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.orm.Ignore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * valueDelayHandle passes this same model name, together with the names of this class's
 * checkWindowData, storeCallback and delayStoreCallback methods, to the time-window model.
 * Renaming the model or those methods therefore breaks the registration made there.
 */
@Model(
        name = "iiot_fabric_realtime_store_handler",
        displayName = "数据编织实时存储处理器",
        displayFormat = "{name}",
        isAutoLog = Bool.True,
        type = Model.ModelType.Data
)
public class FabricRealTimeStoreHandler extends BaseModel<FabricRealTimeStoreHandler> {

    private static final Logger logger = LoggerFactory.getLogger(FabricRealTimeStoreHandler.class);

    /**
     * 缓存每个数据模型字段前值数据
     */
    @Ignore
    private ConcurrentHashMap<String /*DataModelIdentify*/, Map<String /*fieldIdentify:entityId*/, Object>> dataModelValueCache = new ConcurrentHashMap<>();

    @MethodService(description = "获取字段补植缓存")
    public Object getDataModelFieldValueCache(RecordSet rs, String dataModelIdentify, String entityId, String fieldIdentify) {
        Map<String /*fieldIdentify:entityId*/, Object> valueMap = dataModelValueCache.get(dataModelIdentify);
        if (valueMap == null) {
            return null;
        } else {
            return valueMap.get(fieldIdentify + ":" + entityId);
        }
    }

    @MethodService(description = "更新补值缓存")
    public void setDataModelFieldValueCache(RecordSet rs, String dataModelIdentify, String entityId, String fieldIdentify, Object value) {
        cacheValue(dataModelIdentify, fieldIdentify, entityId, value);
    }

    /**
     * Set by startTrace and cleared by stopTrace; none of the other methods here read it.
     */
    private String traceEntityId = null;

    @MethodService(description = "开启实体追踪")
    public void startTrace(RecordSet rs, String entityId) {
        traceEntityId = entityId;
        rs.getMeta().get("iiot_time_window").call("startTrace", traceEntityId);
        logger.info("{}-> startTrace entityId[{}]", "iiot_fabric_realtime_store_handler", entityId);
    }

    @MethodService(description = "停止实体追踪")
    public void stopTrace(RecordSet rs, String entityId) {
        traceEntityId = null;
        rs.getMeta().get("iiot_time_window").call("stopTrace", traceEntityId);
        logger.info("{}-> stopTrace entityId[{}]", "iiot_fabric_realtime_store_handler", entityId);
    }

    /**
     * entityMap maps entityId to propertyId to a data map holding "value" and either "basic_ts" or
     * "ts". The method returns early, with only a log line, when there are no entities, no model
     * ids, or no model definitions. Each property is offered to every model. Delayed models go to
     * the time window, while the rest accumulate per entity and are written in one batchInsert at
     * the end.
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
        // Both maps are filled as side outputs of the getBelongDataModel call below. Only models
        // that have a fields list get entries.
        Map<String/*dataModel*/, String /*destSource*/> dataModelDestSource = new HashMap<>();
        Map<String/* dataModel */, Integer /* delayTime*/> dataDelayTime = new HashMap<>();// 数据库模型 - 延期落库
        Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> belongDataModel = getBelongDataModel(rs, dataModelIdentifySet, dataModelDestSource, dataDelayTime);
        // getBelongDataModel returns null when the model lookup comes back empty, and isEmpty
        // covers both null and an empty map.
        if (MapUtils.isEmpty(belongDataModel)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 当前数据没有关联的数据建模数据[{}]", JSONObject.toJSONString(entityMap));
            return;
        }
        Map<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> insertMap = new HashMap<>();
        // 数据按照实体分类
        for (Map.Entry<String /*entityId*/, Map<String/*propertyId*/, Map<String /*data*/, Object>>> entityMapEntry : entityMap.entrySet()) {
            String entityId = entityMapEntry.getKey();
            Map<String, Map<String, Object>> propertiesMap = entityMapEntry.getValue();
            if (MapUtils.isEmpty(propertiesMap)) {
                logger.error("iiot_fabric_realtime_store_handler-> process 实体[{}]的属性为空", entityId);
                continue;
            }
            // 实体下数据，每个属性下都有多条数据
            Map<String/*dataModelIdentify*/, Map<String /*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>>> valueMap = new HashMap<>();// 每个属性下都有多条数据
            // 按照属性分类
            for (Map.Entry<String/*propertyId*/, Map<String /*data*/, Object>> propertiesMapEntry : propertiesMap.entrySet()) {
                String customPropertyId = propertiesMapEntry.getKey();
                Map<String, Object> propertyValues = propertiesMapEntry.getValue();
                // May be null when the data map has no "value" key. A null value is stored as is
                // and is not passed to fill handling, because the field key is then present.
                Object value = propertyValues.get("value");
                // 按照数据模型分类
                for (Map.Entry<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> belongDataModelEntry : belongDataModel.entrySet()) {
                    String dataModelIdentify = belongDataModelEntry.getKey();
                    Map<String, Map<String, Object>> fieldMap = belongDataModelEntry.getValue();
                    // A model is delayed only when getBelongDataModel stored a positive duration
                    // for it. With store_delay true and a duration of 30 it takes the window path.
                    // Models missing from the map default to 0 and are handled immediately.
                    if (MapUtils.isNotEmpty(dataDelayTime) && dataDelayTime.getOrDefault(dataModelIdentify, 0) > 0) { // 当前数据模型需要延期落地处理
                        // 处理延期落库
                        Integer delayTime = dataDelayTime.get(dataModelIdentify);
                        valueDelayHandle(rs, dataModelIdentify, fieldMap, entityId, value, propertyValues, customPropertyId, delayTime);
                    } else {
                        valueHandle(valueMap, dataModelIdentify, fieldMap, entityId, value, propertyValues, customPropertyId);
                    }
                }
            }
            // Results are merged per entity into each data model's sub-table map.
            if (MapUtils.isNotEmpty(valueMap)) {
                // getInsertData runs on this one entity's timelines. Its sub-table maps are merged
                // under their model, so every entity's rows reach the single batchInsert below.
                getInsertData(rs, valueMap, belongDataModel).forEach((dataModel, subTables) -> insertMap.computeIfAbsent(dataModel, k -> new HashMap<>()).putAll(subTables));
            }
        }
        // Skipped when every matching model was delayed. Those rows are written later by
        // storeCallback or delayStoreCallback instead.
        if (MapUtils.isNotEmpty(insertMap)) {
            batchInsert(insertMap, dataModelDestSource);
        }
    }

    /**
     * Returns true when columns hold every field that has to arrive. Fields with a non-null
     * strategy other than "None" are skipped because getInsertData fills them, and so are fields
     * bound to a different entity. For fields a(None), b(PreviousValue) and c(None, bound to e2),
     * entity e1 passes with {a} and fails with {b}. An empty fieldMap returns true.
     */
    private Boolean checkIsAllColumns(String entityId, Map<String, Object> columns, Map<String, Map<String, Object>> fieldMap) {
        boolean result = true;
        // 按照字段分类
        for (Map.Entry<String, Map<String, Object>> fieldEntry : fieldMap.entrySet()) {
            String fieldIdentify = fieldEntry.getKey();
            Map<String, Object> value = fieldEntry.getValue();
            // 补植策略处理
            String fillStrategy = MapUtils.getString(value, "fillStrategy");
            // A null strategy counts the same as "None", so such a field must be present.
            if (null != fillStrategy && !"None".equals(fillStrategy)) {
                continue;
            }
            String fieldEntityId = MapUtils.getString(value, "entityId");

            if (StringUtils.isNotEmpty(fieldEntityId) && !fieldEntityId.equals(entityId)) {
                continue;
            }
            if (!columns.containsKey(fieldIdentify)) {
                return false;
            }
        }
        return result;
    }

    /**
     * Works like valueHandle, except that each matching field goes to the time window as a
     * one-column entry instead of into a local timeline. PreviousValue fields update the cache
     * here, when the reading arrives, rather than in getInsertData.
     */
    private void valueDelayHandle(RecordSet rs, String dataModelIdentify, Map<String, Map<String, Object>> fieldMap, String entityId, Object value, Map<String, Object> propertyValues, String customPropertyId, int delay) {
        if (MapUtils.isNotEmpty(fieldMap)) {
            // 按照字段分类
            String delayKey = dataModelIdentify;
            // Runs once for every property passed in for this model, before any field is matched.
            // The window key is the model identify alone, while entity and time travel with each
            // addWindowData call.
            rs.getMeta().get("iiot_time_window").call("initWindowWithDelay", delayKey, "iiot_fabric_realtime_store_handler", "checkWindowData", "storeCallback", "delayStoreCallback");
            for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                String fieldIdentify = fieldMapEntry.getKey();
                Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                String pId = (String) fieldValueMap.get("pId");
                String fillStrategy = (String) fieldValueMap.get("fillStrategy");
                String fieldEntityId = (String) fieldValueMap.get("entityId");
                // 属性相等
                if (customPropertyId.equals(pId)) {
                    if (StringUtils.isEmpty(fieldEntityId)/* 数据建模中字段没有设置关联实体*/ || fieldEntityId.equals(entityId)) {
                        // "basic_ts" is preferred and "ts" is the fallback. Either must hold a
                        // Long, or the cast fails.
                        Long basicTs = (Long) propertyValues.get("basic_ts");
                        if (basicTs == null) {
                            basicTs = (Long) propertyValues.get("ts");
                        }
                        // 添加落库数据列
                        Map<String /*column*/, Object /*value*/> columns = new HashMap<>();
                        columns.put(fieldIdentify, value);
                        // The callbacks later read the window's contents back under the keys
                        // delayKey, dataIdentify, dataTime, groupTime and data.
                        rs.getMeta().get("iiot_time_window").call("addWindowData", delayKey, entityId, basicTs, columns, delay);
                        if ("PreviousValue".equals(fillStrategy)) {
                            cacheValue(dataModelIdentify, fieldIdentify, entityId, value);
                        }
                    }
                }
            }
        }

    }

    /**
     * Takes a Supplier rather than a finished string, so building the message, including any JSON
     * serialization, is left to the time-window model's traceLogForBuz.
     */
    private void windowTraceLog(RecordSet rs, String entityId, String groupTime, Supplier<String> msgSupplier) {
        rs.getMeta().get("iiot_time_window").call("traceLogForBuz", entityId, groupTime, msgSupplier);
    }

    /**
     * Named as the store callback in initWindowWithDelay. It turns the window's columns into a
     * single row for one model and entity, reloads that model's definitions, fills missing fields
     * and writes the row. Any exception is logged and traced, not rethrown, so the caller never
     * sees it. Apart from its trace labels it matches delayStoreCallback.
     */
    public void storeCallback(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            logger.error("{}-> storeCallback args 参数为空", "iiot_fabric_realtime_store_handler");
        }
        // The "NONE" defaults keep trace and log arguments non-null when args lack these keys.
        String dataModelIdentify = MapUtils.getString(args, "delayKey", "NONE");
        String entityId = MapUtils.getString(args, "dataIdentify", "NONE");
        String groupTime = MapUtils.getString(args, "groupTime");
        Long dataTime = MapUtils.getLong(args, "dataTime");
        Map<String, Object> columns = MapUtils.getMap(args, "data");
        windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->开始[%s,%s]", dataModelIdentify, entityId));
        try {
            if (MapUtils.isEmpty(columns)) {
                windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->不存在列数据[%s,%s]", dataModelIdentify, entityId));
                return;
            }
            Map<String/*dataModelIdentify*/, Map<String /*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>>> valueMap = new HashMap<>();
            Long time = dataTime;
            // Without a dataTime the row is stamped with the current wall-clock time in
            // milliseconds, and the chosen value is traced.
            if (null == time) {
                time = System.currentTimeMillis();
                Long finalTime = time;
                windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->补充列时间[%s,%s,%s]", dataModelIdentify, entityId, finalTime));
            }
            // Every column goes in at the same time, so addValueMap collects them all into one
            // row.
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                String fieldIdentify = column.getKey();
                Object value = column.getValue();
                addValueMap(valueMap, dataModelIdentify, entityId, time, fieldIdentify, value);
            }
            if (MapUtils.isEmpty(valueMap)) {
                windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->valueMap为空[%s,%s]", dataModelIdentify, entityId));
                return;
            }
            Map<String, String> dataModelDestSource = new HashMap<>();
            // dataDelayTime is not requested here, so only the field definitions and the
            // destination source are loaded.
            Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> belongDataModel = getBelongDataModel(rs, Stream.of(dataModelIdentify).collect(Collectors.toSet()), dataModelDestSource);

            // PreviousValue gaps are filled from dataModelValueCache, or failing that from the
            // property's current value, as in process.
            Map<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> insertMap = getInsertData(rs, valueMap, belongDataModel);
            if (MapUtils.isEmpty(insertMap)) {
                windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->构建插入数据空[%s,%s,%s,%s]", dataModelIdentify, entityId, JSONObject.toJSONString(valueMap), JSONObject.toJSONString(belongDataModel)));
                return;
            }
            batchInsert(insertMap, dataModelDestSource);

            windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->完成落库[%s,%s,%s]", dataModelIdentify, entityId, JSONObject.toJSONString(insertMap)));
        } catch (Exception e) {
            logger.error("{}-> storeCallback->异常[{},{}]", "iiot_fabric_realtime_store_handler", dataModelIdentify, entityId, e);
            windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->异常[%s,%s,%s]", dataModelIdentify, entityId, e.getMessage()));
        }
    }

    /**
     * Named as the check callback in initWindowWithDelay. It returns false for empty args.
     * Otherwise it reloads the model's field definitions and lets checkIsAllColumns decide whether
     * the window's columns cover every required field for this entity.
     */
    public boolean checkWindowData(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return false;
        }
        String dataModelIdentify = MapUtils.getString(args, "delayKey");
        String entityId = MapUtils.getString(args, "dataIdentify");
        Long dataTime = MapUtils.getLong(args, "dataTime");
        Map<String, Object> columns = MapUtils.getMap(args, "data");
        Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> belongDataModel = getBelongDataModel(rs, Stream.of(dataModelIdentify).collect(Collectors.toSet()));
        Map<String, Map<String, Object>> fieldMap = belongDataModel.get(dataModelIdentify);
        return checkIsAllColumns(entityId, columns, fieldMap);
    }

    /**
     * Named as the delay callback in initWindowWithDelay. It follows the same steps as
     * storeCallback, so changes to row building should be made in both.
     */
    public void delayStoreCallback(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            logger.error("{}-> delayStore delayStoreCallback 参数为空", "iiot_fabric_realtime_store_handler");
        }
        String dataModelIdentify = MapUtils.getString(args, "delayKey", "NONE");
        String entityId = MapUtils.getString(args, "dataIdentify", "NONE");
        String groupTime = MapUtils.getString(args, "groupTime");
        Long dataTime = MapUtils.getLong(args, "dataTime");
        Map<String, Object> columns = MapUtils.getMap(args, "data");
        windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->开始[%s,%s]", dataModelIdentify, entityId));
        try {
            if (MapUtils.isEmpty(columns)) {
                windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->不存在列数据[%s,%s]", dataModelIdentify, entityId));
                return;
            }
            Map<String/*dataModelIdentify*/, Map<String /*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>>> valueMap = new HashMap<>();
            Long time = dataTime;
            if (null == time) {
                time = System.currentTimeMillis();
                Long finalTime = time;
                windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->补充列时间[%s,%s,%s]", dataModelIdentify, entityId, finalTime));
            }
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                String fieldIdentify = column.getKey();
                Object value = column.getValue();
                addValueMap(valueMap, dataModelIdentify, entityId, time, fieldIdentify, value);
            }
            if (MapUtils.isEmpty(valueMap)) {
                windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->valueMap为空[%s,%s]", dataModelIdentify, entityId));
                return;
            }
            Map<String, String> dataModelDestSource = new HashMap<>();
            Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> belongDataModel = getBelongDataModel(rs, Stream.of(dataModelIdentify).collect(Collectors.toSet()), dataModelDestSource);

            Map<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> insertMap = getInsertData(rs, valueMap, belongDataModel);
            if (MapUtils.isEmpty(insertMap)) {
                windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->构建插入数据空[%s,%s,%s,%s]", dataModelIdentify, entityId, JSONObject.toJSONString(valueMap), JSONObject.toJSONString(belongDataModel)));
                return;
            }
            batchInsert(insertMap, dataModelDestSource);

            windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->完成落库[%s,%s,%s]", dataModelIdentify, entityId, JSONObject.toJSONString(insertMap)));
        } catch (Exception e) {
            logger.error("{}-> delayStoreCallback->异常[{},{}]", "iiot_fabric_realtime_store_handler", dataModelIdentify, entityId, e);
            windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->异常[%s,%s,%s]", dataModelIdentify, entityId, e.getMessage()));
        }

    }

    /**
     * Immediate path. Every field whose pId equals the incoming property id, and whose bound
     * entity is empty or equal to this entity, receives the value at its timestamp. PreviousValue
     * fields refresh the cache in getInsertData, in time order.
     */
    private void valueHandle(Map<String/*dataModelIdentify*/, Map<String /*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>>> valueMap, String dataModelIdentify, Map<String, Map<String, Object>> fieldMap, String entityId, Object value, Map<String, Object> propertyValues, String customPropertyId) {
        if (MapUtils.isNotEmpty(fieldMap)) {
            // 按照字段分类
            for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                String fieldIdentify = fieldMapEntry.getKey();
                Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                String pId = (String) fieldValueMap.get("pId");
                String fieldEntityId = (String) fieldValueMap.get("entityId");
                // 属性相等
                if (customPropertyId.equals(pId)) {
                    if (StringUtils.isEmpty(fieldEntityId)/* 数据建模中字段没有设置关联实体*/ || fieldEntityId.equals(entityId)) {
                        Long basicTs = (Long) propertyValues.get("basic_ts");
                        if (basicTs == null) {
                            basicTs = (Long) propertyValues.get("ts");
                        }
                        // addValueMap merges columns with equal timestamps, so several properties
                        // read at the same time for one entity end up in one row.
                        addValueMap(valueMap, dataModelIdentify, entityId, basicTs, fieldIdentify, value);
                    }
                }
            }
        }

    }

    /**
     * Makes one addBatchStoreData call per model. The table name comes from DataModelUtil, and the
     * value passed is that model's map from sub-table name to rows. A model missing from
     * dataModelDestSource is passed a null destination.
     */
    private void batchInsert(Map<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> insertMap, Map<String, String> dataModelDestSource) {
        for (Map.Entry<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> insertDatasEntry : insertMap.entrySet()) {
            String dataModelIdentify = insertDatasEntry.getKey();
            String tableName = DataModelUtil.getTableName(dataModelIdentify);
            String destSource = dataModelDestSource.get(dataModelIdentify);
            TimeSeriesStoreModel.addBatchStoreData(destSource, tableName, insertDatasEntry.getValue());
        }
    }

    /**
     * Single-pass variant with no delay handling: every model is treated as immediate. One
     * valueMap spans all entities, getInsertData runs once, and the rows are written inline
     * instead of through batchInsert.
     */
    public void processV1(RecordSet rs, Set<String> dataModelIdentifySet, Map<String, Map<String, Map<String, Object>>> entityMap) {
        if (MapUtils.isEmpty(entityMap)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 实体数据为空");
            return;
        }
        if (CollectionUtils.isEmpty(dataModelIdentifySet)) {
            logger.error("iiot_fabric_realtime_store_handler-> process dataModelMarks数据为空");
            return;
        }
        Map<String/*dataModel*/, String /*destSource*/> dataModelDestSource = new HashMap<>();
        Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> belongDataModel = getBelongDataModel(rs, dataModelIdentifySet, dataModelDestSource);
        if (MapUtils.isEmpty(belongDataModel)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 当前数据没有关联的数据建模数据[{}]", JSONObject.toJSONString(entityMap));
            return;
        }
        Map<String/*dataModelIdentify*/, Map<String /*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>>> valueMap = new HashMap<>();
        // 数据按照实体分类
        for (Map.Entry<String /*entityId*/, Map<String/*propertyId*/, Map<String /*data*/, Object>>> entityMapEntry : entityMap.entrySet()) {
            String entityId = entityMapEntry.getKey();
            Map<String, Map<String, Object>> propertiesMap = entityMapEntry.getValue();
            if (MapUtils.isEmpty(propertiesMap)) {
                logger.error("iiot_fabric_realtime_store_handler-> process 实体[{}]的属性为空", entityId);
                continue;
            }
            // 按照属性分类
            for (Map.Entry<String/*propertyId*/, Map<String /*data*/, Object>> propertiesMapEntry : propertiesMap.entrySet()) {
                String customPropertyId = propertiesMapEntry.getKey();
                Map<String, Object> propertyValues = propertiesMapEntry.getValue();
                Object value = propertyValues.get("value");
                // 按照数据模型分类
                for (Map.Entry<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> belongDataModelEntry : belongDataModel.entrySet()) {
                    String dataModelIdentify = belongDataModelEntry.getKey();
                    Map<String, Map<String, Object>> fieldMap = belongDataModelEntry.getValue();
                    if (MapUtils.isNotEmpty(fieldMap)) {
                        // 按照字段分类
                        for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                            String fieldIdentify = fieldMapEntry.getKey();
                            Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                            String pId = (String) fieldValueMap.get("pId");
                            String fieldEntityId = (String) fieldValueMap.get("entityId");
                            // 属性相等
                            if (customPropertyId.equals(pId)) {
                                if (StringUtils.isEmpty(fieldEntityId)/* 数据建模中字段没有设置关联实体*/ || fieldEntityId.equals(entityId)) {
                                    Long basicTs = (Long) propertyValues.get("basic_ts");
                                    if (basicTs == null) {
                                        basicTs = (Long) propertyValues.get("ts");
                                    }
                                    addValueMap(valueMap, dataModelIdentify, entityId, basicTs, fieldIdentify, value);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when no property matched any field's property id and entity binding. In that
        // case nothing is written.
        if (MapUtils.isEmpty(valueMap)) {
            logger.error("iiot_fabric_realtime_store_handler-> process 当前数据[{}]没有匹配到数据建模数据[{}]", JSONObject.toJSONString(entityMap), JSONObject.toJSONString(belongDataModel));
            return;
        }
        Map<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> insertMap = getInsertData(rs, valueMap, belongDataModel);
        for (Map.Entry<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> insertDatasEntry : insertMap.entrySet()) {
            String dataModelIdentify = insertDatasEntry.getKey();
            String tableName = DataModelUtil.getTableName(dataModelIdentify);
            String destSource = dataModelDestSource.get(dataModelIdentify);
            TimeSeriesStoreModel.addBatchStoreData(destSource, tableName, insertDatasEntry.getValue());
        }
    }

    /**
     * For each model and entity, walks every field across every row in ascending time. Rows are
     * completed in place, so valueMap's maps are the ones returned. Because time is the inner
     * loop, a PreviousValue field carries forward within the batch. With a at 100 = 1 and row 200
     * lacking a, row 100 caches 1 and row 200 gets 1.
     */
    private Map<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> getInsertData(RecordSet rs, Map<String/*dataModelIdentify*/, Map<String /*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>>> valueMap, Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> belongDataModel) {
        Map<String/*dataModel*/, Map<String /*subTableName*/, List<Map<String /*field*/, Object>>>> resultMap = new HashMap<>();
        for (Map.Entry<String/*dataModelIdentify*/, Map<String /*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>>> valueMapEntry : valueMap.entrySet()) {
            String dataModelIdentify = valueMapEntry.getKey();
            // Assumes every model in valueMap also appears in belongDataModel. Each caller builds
            // both from the same definitions.
            Map<String, Map<String, Object>> fieldMap = belongDataModel.get(dataModelIdentify);
            Map<String/*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>> entityMap = valueMapEntry.getValue();
            Map<String /*subTableName*/, List<Map<String /*field*/, Object>>> subTableMap = new HashMap<>();// 实体-表名
            for (Map.Entry<String/*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>> entityMapEntry : entityMap.entrySet()) {
                String entityId = entityMapEntry.getKey();
                TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>> timeLines = entityMapEntry.getValue();
                for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                    String fieldIdentify = fieldMapEntry.getKey();
                    Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                    // 字段补植处理
                    for (Map.Entry<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>> timeLinesEntry : timeLines.entrySet()) {
                        Long timestamp = timeLinesEntry.getKey();
                        Map<String /*fieldIdentify*/, Object /*fieldValue*/> timeFieldMap = timeLinesEntry.getValue();
                        // The time and entity_id columns are added to a row once. On later field
                        // passes these checks are no-ops, and values already present are kept.
                        if (!timeFieldMap.containsKey("time")) {
                            timeFieldMap.put("time", timestamp);
                        }
                        if (!timeFieldMap.containsKey("entity_id")) {
                            timeFieldMap.put("entity_id", entityId);
                        }
                        if (!timeFieldMap.containsKey(fieldIdentify)) {// 当前字段不存在
                            // getFileStrategy never returns null, so the switch cannot fail on a
                            // null string.
                            String fillStrategy = getFileStrategy(fieldMap, fieldIdentify);// 处理补值策略
                            switch (fillStrategy) {
                                case "PreviousValue":// 填充前值
                                    String fieldEntityId = (String) fieldValueMap.get("entityId");
                                    // A PreviousValue field bound to another entity is left out of
                                    // the row rather than set to null.
                                    if (StringUtils.isEmpty(fieldEntityId)/* 数据建模中字段没有设置关联实体*/ || fieldEntityId.equals(entityId)) {
                                        boolean isFill = false;
                                        Map<String/*fieldIdentify:entityId*/, Object /*value*/> fileAndEntityPreMap = dataModelValueCache.get(dataModelIdentify);
                                        if (fileAndEntityPreMap != null) {
                                            String key = fieldIdentify + ":" + entityId;
                                            if (fileAndEntityPreMap.containsKey(key)) {// 能够匹配
                                                timeFieldMap.put(fieldIdentify, fileAndEntityPreMap.get(key));
                                                isFill = true;
                                            } else {
                                                logger.info("iiot_fabric_realtime_store_handler-> getInsertData 内存没有查询到前值[key:{}]", key);
                                            }
                                        }
                                        if (!isFill) {// 内存没有命中
                                            String pId = (String) fieldValueMap.get("pId");
                                            // Used only when the cache has no entry. It asks the
                                            // iiot_thing_property model for this entity's current
                                            // value of the field's property. When that lookup also
                                            // returns null, the field stays absent from the row.
                                            Object redisPreValue = getPropertyValueByRedis(rs, entityId, pId);
                                            if (redisPreValue != null) {
                                                timeFieldMap.put(fieldIdentify, redisPreValue);
                                            } else {
                                                logger.info("iiot_fabric_realtime_store_handler-> getInsertData redis没有查询到前值[entity:{},pId:{}]", entityId, pId);
                                            }
                                        }
                                    }
                                    break;
                                case "Zero":
                                    String type = (String) fieldValueMap.get("type");
                                    // String, DateTime and JSON fields get the string "0", and
                                    // Boolean fields get false. Any other type, including a field
                                    // with no type, gets the integer 0.
                                    if ("String".equals(type) || "DateTime".equals(type) || "JSON".equals(type)) {
                                        timeFieldMap.put(fieldIdentify, "0");
                                    } else if ("Boolean".equals(type)) {
                                        timeFieldMap.put(fieldIdentify, false);
                                    } else {
                                        timeFieldMap.put(fieldIdentify, 0);
                                    }
                                    break;
                                case "None":
                                default:
                                    // Stores an explicit null, so the row still carries a key for
                                    // this field.
                                    timeFieldMap.put(fieldIdentify, null);
                                    break;
                            }
                        } else if ("PreviousValue".equals(fieldValueMap.get("fillStrategy"))) {
                            // 如果填充策略是前值，则按时间顺序记录当前值到内存
                            cacheValue(dataModelIdentify, fieldIdentify, entityId, timeFieldMap.get(fieldIdentify));
                        }
                    }
                }
                // The TreeMap yields rows in ascending timestamp order, so each sub-table list is
                // sorted by time.
                List<Map<String, Object>> subTableLines = new ArrayList<>();
                for (Map.Entry<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>> timeLinesEntry : timeLines.entrySet()) {
                    subTableLines.add(timeLinesEntry.getValue());
                }
                // Each entity gets its own sub-table entry within the model, holding all of that
                // entity's rows.
                subTableMap.put(DataModelUtil.getSubTableName(dataModelIdentify, entityId), subTableLines);
            }
            resultMap.put(dataModelIdentify, subTableMap);
        }
        return resultMap;
    }

    /**
     * Creates the model, entity and timeline levels on demand. Values with the same model, entity
     * and timestamp share one column map, and a repeated field at that time overwrites the earlier
     * value. basicTs is a primitive long, so callers' Long timestamps are unboxed here.
     */
    private void addValueMap(Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap, String dataModelIdentify, String entityId, long basicTs, String fieldIdentify, Object value) {
        if (valueMap.containsKey(dataModelIdentify)) {
            Map<String/*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>> entityMap = valueMap.get(dataModelIdentify);
            if (entityMap.containsKey(entityId)) {
                TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>> timeLines = entityMap.get(entityId);
                if (timeLines.containsKey(basicTs)) {// 时间相同
                    Map<String /*fieldIdentify*/, Object /*fieldValue*/> columns = timeLines.get(basicTs);
                    columns.put(fieldIdentify, value);
                } else {
                    Map<String/*column*/, Object/*value*/> columns = new HashMap<>();
                    columns.put(fieldIdentify, value);
                    timeLines.put(basicTs, columns);
                }
            } else {
                TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>> timeLines = new TreeMap<>();
                Map<String/*column*/, Object/*value*/> columns = new HashMap<>();
                columns.put(fieldIdentify, value);
                timeLines.put(basicTs, columns);
                entityMap.put(entityId, timeLines);
            }
        } else {
            Map<String/*entityId*/, TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>>> entityMap = new HashMap<>();
            TreeMap<Long /*time*/, Map<String /*fieldIdentify*/, Object /*fieldValue*/>> timeLines = new TreeMap<>();
            Map<String/*column*/, Object/*value*/> columns = new HashMap<>();
            columns.put(fieldIdentify, value);
            timeLines.put(basicTs, columns);
            entityMap.put(entityId, timeLines);
            valueMap.put(dataModelIdentify, entityMap);
        }
    }

    /**
     * Returns "None" when the field is unknown or its strategy value is null.
     */
    private String getFileStrategy(Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>> fieldMap, String fieldIdentify) {
        if (fieldMap.containsKey(fieldIdentify)) {
            Map<String /*数据类型*/, Object> value = fieldMap.get(fieldIdentify);
            return MapUtils.getString(value, "fillStrategy", "None");
        } else {
            return "None";
        }
    }

    /**
     * The model's inner map is created on its first write. The key format must stay the same as
     * the one getInsertData and getDataModelFieldValueCache read.
     */
    private void cacheValue(String dataModelIdentify, String fieldIdentify, String entityId, Object value) {
        String fieldIdentifyAndEntityId = fieldIdentify + ":" + entityId;
        Map<String /*fieldIdentify:entityId*/, Object /*fieldValue*/> fieldCacheMap = dataModelValueCache.getOrDefault(dataModelIdentify, new HashMap<>());
        fieldCacheMap.put(fieldIdentifyAndEntityId, value);
        dataModelValueCache.put(dataModelIdentify, fieldCacheMap);
    }

    /**
     * Passes null for both side outputs, so neither destination sources nor delay settings are
     * collected.
     */
    private Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> getBelongDataModel(RecordSet rs, Set<String> dataModelIdentifySet) {
        return getBelongDataModel(rs, dataModelIdentifySet, null, null);
    }

    /**
     * Collects destination sources but skips delay settings.
     */
    private Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> getBelongDataModel(RecordSet rs, Set<String> dataModelIdentifySet, Map<String/*dataModel*/, String /*destSource*/> dataModelDestSource) {
        return getBelongDataModel(rs, dataModelIdentifySet, dataModelDestSource, null);
    }

    /**
     * Loads the models through the iiot_data_model model's getDataModelAndFieldByCache. It returns
     * null if nothing comes back. Each definition becomes a field map keyed by identify, holding
     * fillStrategy, pId, and optionally type and entityId. Models whose "fields" entry is null are
     * omitted entirely, including from both side maps.
     */
    private Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> getBelongDataModel(RecordSet rs, Set<String> dataModelIdentifySet, Map<String/*dataModel*/, String /*destSource*/> dataModelDestSource, Map<String/* dataModel */, Integer /* delayTime*/> dataDelayTime) {
        Map<String/*dataModelIdentify*/, Map<String /*fields*/, Object>> dataModelMap = (Map<String/*dataModelIdentify*/, Map<String /*fields*/, Object>>) rs.getMeta().get("iiot_data_model").call("getDataModelAndFieldByCache", dataModelIdentifySet);
        if (MapUtils.isEmpty(dataModelMap)) {
            logger.error("iiot_fabric_realtime_store_handler-> getBelongDataModel 数据建模数据为空[{}]", dataModelIdentifySet);
            return null;
        }
        Map<String/*dataModelIdentify*/, Map<String /*fieldIdentify*/, Map<String /*数据类型*/, Object>>> result = new HashMap<>();
        dataModelMap.forEach((dataModelIdentify, dataModelInfo) -> {
            Object fields = dataModelInfo.get("fields");
            if (null != fields) {
                List<Map<String, Object>> fieldMap = (List<Map<String, Object>>) fields;
                Map<String/*fieldIdentify*/, Map<String /*数据类型*/, Object>> fieldMapResult = new HashMap<>();
                for (Map<String, Object> field : fieldMap) {
                    Object pId = field.get("custom_property_id");
                    // A field with no custom_property_id can never match an incoming property, so
                    // it is left out of the field map.
                    if (ObjectUtils.isEmpty(pId)) {
                        continue;
                    }
                    Map<String /*数据类型*/, Object> values = new HashMap<>();
                    values.put("fillStrategy", field.get("fill_strategy"));
                    values.put("pId", pId);
                    Object dataTypeExtend = field.get("data_type_extend");
                    // Only a non-empty property_data_type is copied. Without one, getInsertData's
                    // Zero strategy falls back to the integer 0.
                    if (null != dataTypeExtend && dataTypeExtend instanceof Map) {
                        Map<String, Object> dataTypeMap = (Map<String, Object>) dataTypeExtend;
                        String propertyDataType = (String) dataTypeMap.getOrDefault("property_data_type", StringUtils.EMPTY);
                        if (StringUtils.isNotEmpty(propertyDataType)) {
                            values.put("type", propertyDataType);
                        }
                    }
                    // A key present with a null value still stores a null entityId, which callers
                    // treat as unbound because they test it with StringUtils.isEmpty.
                    if (field.containsKey("property_entity_id")) {
                        values.put("entityId", field.get("property_entity_id"));
                    }
                    fieldMapResult.put((String) field.get("identify"), values);
                }
                result.put(dataModelIdentify, fieldMapResult);
                if (null != dataModelDestSource) {
                    dataModelDestSource.put(dataModelIdentify, (String) dataModelInfo.get("dest_source"));
                }
                if (null != dataDelayTime) {
                    Integer delayStoreTime = MapUtils.getInteger(dataModelInfo, "store_delay_duration");
                    Boolean storeDelay = MapUtils.getBoolean(dataModelInfo, "store_delay");
                    // Delay applies only when store_delay is TRUE and the duration is positive. A
                    // null or false flag leaves the model immediate, whatever its duration.
                    if (Boolean.TRUE.equals(storeDelay) && delayStoreTime != null && delayStoreTime > 0) {
                        dataDelayTime.put(dataModelIdentify, delayStoreTime);// 设置延期落库
                    }
                }
            }
        });
        return result;
    }

    /**
     * Asks the iiot_thing_property model's searchRealData about a single entity and property and
     * reads "value" from the first result. It returns null for an empty result, for a null value,
     * and for any exception, which is logged, so a failed lookup just leaves the gap unfilled.
     */
    private Object getPropertyValueByRedis(RecordSet rs, String entityId, String propertyId) {
        try {
            List<Map<String /*entityId*/, Object>> result = (List<Map<String /*entityId*/, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entityId), Arrays.asList(propertyId));
            if (!CollectionUtils.isNotEmpty(result)) {
                return null;
            }
            Map<String /*entityId*/, Object> entityMap = result.get(0);
            Object value = entityMap.get("value");
            if (!Objects.nonNull(value)) {
                return null;
            }
            return value;
        } catch (Exception e) {
            logger.error("iiot_fabric_realtime_store_handler-> getPropertyValueByRedis 异常", e);
            return null;
        }
    }

}
