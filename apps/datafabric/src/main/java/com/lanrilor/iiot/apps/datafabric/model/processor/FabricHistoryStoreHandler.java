/*
 * Turns queued entity property readings into time-series rows for the data models they map to, and
 * writes them through TimeSeriesStoreModel. process loads each model's fields from iiot_data_model
 * and matches every reading to fields by custom property id. A matched reading is either collected
 * into a model → entity → timestamp → columns tree or, when the model has a positive store delay,
 * handed to the iiot_time_window model under the key "<model>:history". Window data comes back
 * through checkWindowData, storeCallback and delayStoreCallback, which rebuild the same tree;
 * getInsertData then fills absent fields by strategy (None, PreviousValue, Zero) before
 * batchInsert. Last-seen PreviousValue values live in dataModelValueCache, which every path and
 * both cache service methods share.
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
 * 当前模型用户处理放入缓存的待入库数据队列消息
 */
@Model(name = "iiot_fabric_history_store_handler", displayName = "数据编织历史存储处理器", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class FabricHistoryStoreHandler extends BaseModel<FabricHistoryStoreHandler> {
    private static final Logger logger = LoggerFactory.getLogger(FabricHistoryStoreHandler.class);

    // 数据模型标识 -> 字段标识:实体标识 -> 值
    @Ignore
    private ConcurrentHashMap<String, Map<String, Object>> dataModelValueCache = new ConcurrentHashMap<>();

    /**
     * 获取字段补充缓存
     */
    @MethodService(description = "获取字段补植缓存")
    public Object getDataModelFieldValueCache(RecordSet rs, String dataModelIdentify, String entityId, String fieldIdentify) {
        // Reads the PreviousValue cache with the same "field:entity" key that cacheValue writes:
        // model m, entity E1 and field temp give key "temp:E1". It returns null both when the
        // model has no entries yet and when that key is absent. rs is not used.
        Map<String, Object> valueMap = dataModelValueCache.get(dataModelIdentify);
        if (valueMap == null) {
            return null;
        }
        return valueMap.get(fieldIdentify + ":" + entityId);
    }

    /**
     * 更新补值缓存
     */
    @MethodService(description = "更新补值缓存")
    public void setDataModelFieldValueCache(RecordSet rs, String dataModelIdentify, String entityId, String fieldIdentify, Object value) {
        // cacheValue takes the field before the entity, so the swapped argument order here still
        // yields the key "field:entity". An earlier value for the same key is overwritten.
        this.cacheValue(dataModelIdentify, fieldIdentify, entityId, value);
    }

    /**
     * Holds the entity id last passed to startTrace and is set back to null by stopTrace.
     */
    private String traceEntityId = null;

    /**
     * 开启实体追踪
     */
    @MethodService(name = "startTrace", description = "开启实体追踪")
    public void startTrace(RecordSet rs, String entityId) {
        traceEntityId = entityId;
        // Forwards the entity id to the iiot_time_window model. windowTraceLog below sends
        // per-entity trace messages to that same model.
        rs.getMeta().get("iiot_time_window").call("startTrace", traceEntityId);
        logger.info("{}-> startTrace entityId[{}]", "iiot_fabric_history_store_handler", entityId);
    }

    /**
     * 停止实体追踪
     */
    @MethodService(name = "stopTrace", description = "停止实体追踪")
    public void stopTrace(RecordSet rs, String entityId) {
        traceEntityId = null;
        rs.getMeta().get("iiot_time_window").call("stopTrace", traceEntityId);
        logger.info("{}-> stopTrace entityId[{}]", "iiot_fabric_history_store_handler", entityId);
    }

    /**
     * 处理实体队列数据
     */
    public void process(RecordSet rs, Set<String> dataModelIdentifySet, Map<String, Map<String, Map<String, Object>>> entityMap) {
        // entityMap is entity id → custom property id → reading map. A reading has "value" and a
        // timestamp under "basic_ts" or "ts". An empty map or an empty model set stops here with
        // an error log, and nothing is written.
        if (MapUtils.isEmpty(entityMap)) {
            logger.error("{}-> process 实体数据为空", "iiot_fabric_history_store_handler");
            return;
        }
        if (CollectionUtils.isEmpty(dataModelIdentifySet)) {
            logger.error("{}-> process dataModelMarks数据为空", "iiot_fabric_history_store_handler");
            return;
        }
        // 关联的数据建模数据
        Map<String, String> dataModelDestSource = new HashMap<>();
        // getBelongDataModel fills this only for models with store_delay true and
        // store_delay_duration above 0. Readings for such a model go to the time window and are
        // not written in this call.
        Map<String, Integer> dataDelayTime = new HashMap<>();
        // This call also fills dataModelDestSource with each model's dest_source, which
        // batchInsert uses. Models without a fields list are left out of all three maps.
        Map<String, Map<String, Map<String, Object>>> belongDataModel = this.getBelongDataModel(rs, dataModelIdentifySet, dataModelDestSource, dataDelayTime);//数据建模及标识集合
        if (MapUtils.isEmpty(belongDataModel)) {
            logger.error("{}-> process 当前数据没有关联的数据建模数据[{}]", "iiot_fabric_history_store_handler", JSONObject.toJSONString(entityMap));
            return;
        }
        //格式：数据建模标识 -> 子表 -> 批量写入数据
        Map<String, Map<String, List<Map<String, Object>>>> insertMap = new HashMap<>();
        // Each entity gets its own valueMap, so rows and fills are built per entity and then
        // merged into insertMap. Everything is written once, after the loop.
        for (Map.Entry<String, Map<String, Map<String, Object>>> entityMapEntry : entityMap.entrySet()) {
            String entityId = entityMapEntry.getKey();
            Map<String, Map<String, Object>> propertiesMap = entityMapEntry.getValue();
            if (MapUtils.isEmpty(propertiesMap)) {
                logger.error("{}-> process 实体[{}]的属性为空", "iiot_fabric_history_store_handler", entityId);
                continue;
            }
            //数据建模标识 -> 实体标识 -> 时间 -> 属性标识 -> 属性值
            Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap = new HashMap<>();
            // Each reading is checked against every related model, so a property mapped in two
            // models produces a column in both.
            for (Map.Entry<String, Map<String, Object>> propertiesMapEntry : propertiesMap.entrySet()) {
                String customPropertyId = propertiesMapEntry.getKey();
                Map<String, Object> propertyValues = propertiesMapEntry.getValue();
                Object value = propertyValues.get("value");
                for (Map.Entry<String, Map<String, Map<String, Object>>> belongDataModelEntry : belongDataModel.entrySet()) {
                    String dataModelIdentify = belongDataModelEntry.getKey();
                    Map<String, Map<String, Object>> fieldMap = belongDataModelEntry.getValue();

                    // getOrDefault with 0 keeps models without delay settings on the immediate
                    // path. With store_delay_duration 30, every matching reading of that model
                    // goes to valueDelayHandle, and none of it reaches valueMap.
                    if (MapUtils.isNotEmpty(dataDelayTime) && dataDelayTime.getOrDefault(dataModelIdentify, 0) > 0) {
                        // 延迟入库
                        Integer delayTime = dataDelayTime.get(dataModelIdentify);
                        this.valueDelayHandle(rs, dataModelIdentify, fieldMap, entityId, value, propertyValues, customPropertyId, delayTime);
                        continue;
                    }
                    this.valueHandle(valueMap, dataModelIdentify, fieldMap, entityId, value, propertyValues, customPropertyId);
                }
            }
            // 将数据放入
            if (MapUtils.isNotEmpty(valueMap)) {
                // Each entity's sub-tables are merged into the model's entry, so every entity per
                // model reaches batchInsert.
                Map<String, Map<String, List<Map<String, Object>>>> entityInsertData = this.getInsertData(rs, valueMap, belongDataModel);
                for (Map.Entry<String, Map<String, List<Map<String, Object>>>> insertEntry : entityInsertData.entrySet()) {
                    for (Map.Entry<String, List<Map<String, Object>>> subTableEntry : insertEntry.getValue().entrySet()) {
                        this.addInsertData(insertMap, insertEntry.getKey(), subTableEntry.getKey(), subTableEntry.getValue());
                    }
                }
            }
        }

        // insertMap stays empty when no reading matched a field of a non-delayed model, and then
        // nothing is written.
        if (MapUtils.isNotEmpty(insertMap)) {
            this.batchInsert(insertMap, dataModelDestSource);
        }
    }

    /**
     * 检查是否完整字段
     */
    private Boolean checkIsAllColumns(String entityId, Map<String, Object> columns, Map<String, Map<String, Object>> fieldMap) {
        // Returns true when every field that would otherwise be written as null for this entity
        // already has a column. Fields whose strategy is not None are skipped because
        // getInsertData fills them, and fields bound to another entity are skipped too; a null
        // fillStrategy counts as None. With fields a(None), b(PreviousValue) and c(None, entity
        // E2), entity E1 with columns {a} gives true, while {b} gives false.
        boolean result = true;
        for (Map.Entry<String, Map<String, Object>> fieldEntry : fieldMap.entrySet()) {
            String fieldIdentify = fieldEntry.getKey();
            Map<String, Object> value = fieldEntry.getValue();
            String fillStrategy = MapUtils.getString(value, "fillStrategy");
            if (null != fillStrategy && ! "None".equals(fillStrategy)) {
                continue;
            }

            String fieldEntityId = MapUtils.getString(value, "entityId");
            if (StringUtils.isNotEmpty(fieldEntityId) && ! fieldEntityId.equals(entityId)) {
                continue;
            }
            if (! columns.containsKey(fieldIdentify)) {
                // 无补充 且 列数据不全
                return false;
            }
        }
        return result;
    }

    /**
     * 获取延迟缓存key
     */
    private String getDelayKey(String dataModelIdentify) {
        // Model "m1" gives "m1:history"; getDataModelIdentifyByDelayKey reverses this.
        return dataModelIdentify + ":history";
    }

    /**
     * 通过延迟缓存key获取数据模型标识
     */
    private String getDataModelIdentifyByDelayKey(String delayKey) {
        // lastIndexOf keeps identifiers that contain ":" intact: "a:b:history" gives back "a:b".
        int lastIndex = delayKey.lastIndexOf(":");
        return delayKey.substring(0, lastIndex);
    }

    /**
     * 对字段值进行延迟处理
     */
    private void valueDelayHandle(RecordSet rs, String dataModelIdentify, Map<String, Map<String, Object>> fieldMap, String entityId, Object value, Map<String, Object> propertyValues, String customPropertyId, int delay) {
        if (MapUtils.isNotEmpty(fieldMap)) {
            // All delayed data of one model shares this key, and entities are told apart by the
            // entityId passed to addWindowData. The window is initialized on every call, before
            // any addWindowData. Initialization names this model and its methods checkWindowData,
            // storeCallback and delayStoreCallback, all defined below.
            String delayKey = getDelayKey(dataModelIdentify);
            // 初始化延迟窗口
            rs.getMeta().get("iiot_time_window").call("initWindowWithDelay", delayKey, "iiot_fabric_history_store_handler", "checkWindowData", "storeCallback", "delayStoreCallback");

            for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                String fieldIdentify = fieldMapEntry.getKey();
                Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                String pId = (String) fieldValueMap.get("pId");
                String fillStrategy = (String) fieldValueMap.get("fillStrategy");
                String fieldEntityId = (String) fieldValueMap.get("entityId");

                // Matching works as in valueHandle: the field's pId must equal the reading's
                // custom property id, and a field bound to another entity is skipped.
                if (customPropertyId.equals(pId)) { //映射匹配
                    if (StringUtils.isEmpty(fieldEntityId) || fieldEntityId.equals(entityId)) { // 对于实体级字段或属于当前实体的字段进行存储
                        // basic_ts is preferred over ts. The window model receives one field per
                        // call, as a single-column map together with the timestamp and the delay.
                        Long basicTs = (Long) propertyValues.get("basic_ts");
                        if (basicTs == null) {
                            basicTs = (Long) propertyValues.get("ts");
                        }
                        Map<String, Object> columns = new HashMap<>();
                        columns.put(fieldIdentify, value);
                        rs.getMeta().get("iiot_time_window").call("addWindowData", delayKey, entityId, basicTs, columns, delay);
                        // The PreviousValue cache is updated when the reading arrives, not when
                        // the window flushes, so later fills use the newest value seen.
                        if ("PreviousValue".equals(fillStrategy)) {
                            //缓存数据，更新补值缓存
                            this.cacheValue(dataModelIdentify, fieldIdentify, entityId, value);
                        }
                    }
                }
            }
        }
    }

    private void windowTraceLog(RecordSet rs, String entityId, String groupTime, Supplier<String> msgSupplier) {
        // The message goes over as an unformatted Supplier, so building the string is left to the
        // window model.
        rs.getMeta().get("iiot_time_window").call("traceLogForBuz", entityId, groupTime, msgSupplier);
    }

    /**
     * 立即落库回调
     */
    public void storeCallback(RecordSet rs, Map<String, Object> args) {
        // Reads the window arguments delayKey, dataIdentify (the entity id), groupTime, dataTime
        // and data (field → value). An empty args map is only logged, and processing continues
        // with the defaults.
        if (MapUtils.isEmpty(args)) {
            logger.error("{}-> storeCallback args 参数为空", "iiot_fabric_history_store_handler");
        }
        String delayKey = MapUtils.getString(args, "delayKey", "NONE");
        String dataModelIdentify = this.getDataModelIdentifyByDelayKey(delayKey);
        String entityId = MapUtils.getString(args, "dataIdentify", "NONE");
        String groupTime = MapUtils.getString(args, "groupTime");
        Long dataTime = MapUtils.getLong(args, "dataTime");
        Map<String, Object> columns = MapUtils.getMap(args, "data");
        this.windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->开始[%s,%s]", dataModelIdentify, entityId));

        try {
            if (MapUtils.isEmpty(columns)) {
                this.windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->不存在列数据[%s,%s]", dataModelIdentify, entityId));
                return;
            }

            Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap = new HashMap<>();

            // A missing dataTime falls back to the current clock time. All columns go under that
            // one timestamp, so each call yields at most one row.
            Long time = dataTime;
            if (null == time) {
                time = System.currentTimeMillis();
                Long finalTime = time;
                this.windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->补充列时间[%s,%s,%s]", dataModelIdentify, entityId, finalTime));
            }

            // The keys of data are already field identifiers, so no pId matching happens here,
            // unlike in process.
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                String fieldIdentify = column.getKey();
                Object value = column.getValue();
                this.addValueMap(valueMap, dataModelIdentify, entityId, time, fieldIdentify, value);
            }
            // 将数据放入
            if (MapUtils.isEmpty(valueMap)) {
                this.windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->valueMap为空[%s,%s]", dataModelIdentify, entityId));
                return;
            }

            Map<String, String> dataModelDestSource = new HashMap<>();
            // The model's fields are reloaded so that getInsertData can fill fields absent from
            // the window data and batchInsert knows the dest_source.
            Map<String, Map<String, Map<String, Object>>> belongDataModel = this.getBelongDataModel(rs, Stream.of(dataModelIdentify).collect(Collectors.toSet()), dataModelDestSource);

            Map<String, Map<String, List<Map<String, Object>>>> insertMap = this.getInsertData(rs, valueMap, belongDataModel);
            if (MapUtils.isEmpty(insertMap)) {
                this.windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->构建插入数据空[%s,%s,%s,%s]", dataModelIdentify, entityId, JSONObject.toJSONString(valueMap), JSONObject.toJSONString(belongDataModel)));
                return;
            }
            this.batchInsert(insertMap, dataModelDestSource);
            this.windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->完成落库[%s,%s,%s]", dataModelIdentify, entityId, JSONObject.toJSONString(insertMap)));
        } catch (Exception e) {
            // A failure while building or writing is logged and traced but not rethrown to the
            // caller.
            logger.error("{}-> storeCallback->异常[{},{}]", "iiot_fabric_history_store_handler", dataModelIdentify, entityId, e);
            this.windowTraceLog(rs, entityId, groupTime, () -> String.format("立即落库->异常[%s,%s,%s]", dataModelIdentify, entityId, e.getMessage()));
        }
    }

    /**
     * 检查窗口数据
     */
    public boolean checkWindowData(RecordSet rs, Map<String, Object> args) {
        // Returns false for empty args. Otherwise it resolves the model from delayKey and returns
        // checkIsAllColumns for the entity and its collected columns. dataTime is read but does
        // not affect the result.
        if (MapUtils.isEmpty(args)) {
            return false;
        }
        //获取延迟key
        String delayKey = MapUtils.getString(args, "delayKey");
        String dataModelIdentify = this.getDataModelIdentifyByDelayKey(delayKey);
        String entityId = MapUtils.getString(args, "dataIdentify");
        Long dataTime = MapUtils.getLong(args, "dataTime");
        Map<String, Object> columns = MapUtils.getMap(args, "data");
        Map<String, Map<String, Map<String, Object>>> belongDataModel = this.getBelongDataModel(rs, Stream.of(dataModelIdentify).collect(Collectors.toSet()));
        Map<String, Map<String, Object>> fieldMap = belongDataModel.get(dataModelIdentify);
        return this.checkIsAllColumns(entityId, columns, fieldMap);
    }

    /**
     * 延迟存储消息回调
     */
    public void delayStoreCallback(RecordSet rs, Map<String, Object> args) {
        // Mirrors storeCallback step by step and differs only in its log and trace text, so a
        // change to one usually belongs in both.
        if (MapUtils.isEmpty(args)) {
            logger.error("{}-> delayStore delayStoreCallback 参数为空", "iiot_fabric_history_store_handler");
        }
        String delayKey = MapUtils.getString(args, "delayKey", "NONE");
        String dataModelIdentify = this.getDataModelIdentifyByDelayKey(delayKey);
        String entityId = MapUtils.getString(args, "dataIdentify", "NONE");
        String groupTime = MapUtils.getString(args, "groupTime");
        Long dataTime = MapUtils.getLong(args, "dataTime");
        Map<String, Object> columns = MapUtils.getMap(args, "data");
        this.windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->开始[%s,%s]", dataModelIdentify, entityId));

        try {
            if (MapUtils.isEmpty(columns)) {
                this.windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->不存在列数据[%s,%s]", dataModelIdentify, entityId));
                return;
            }

            Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap = new HashMap<>();

            Long time = dataTime;
            if (null == time) {
                time = System.currentTimeMillis();
                Long finalTime = time;
                this.windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->补充列时间[%s,%s,%s]", dataModelIdentify, entityId, finalTime));
            }

            for (Map.Entry<String, Object> column : columns.entrySet()) {
                String fieldIdentify = column.getKey();
                Object value = column.getValue();
                this.addValueMap(valueMap, dataModelIdentify, entityId, time, fieldIdentify, value);
            }
            // 将数据放入
            if (MapUtils.isEmpty(valueMap)) {
                this.windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->valueMap为空[%s,%s]", dataModelIdentify, entityId));
                return;
            }

            Map<String, String> dataModelDestSource = new HashMap<>();
            Map<String, Map<String, Map<String, Object>>> belongDataModel = this.getBelongDataModel(rs, Stream.of(dataModelIdentify).collect(Collectors.toSet()), dataModelDestSource);

            Map<String, Map<String, List<Map<String, Object>>>> insertMap = this.getInsertData(rs, valueMap, belongDataModel);
            if (MapUtils.isEmpty(insertMap)) {
                this.windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->构建插入数据空[%s,%s,%s,%s]", dataModelIdentify, entityId, JSONObject.toJSONString(valueMap), JSONObject.toJSONString(belongDataModel)));
                return;
            }
            this.batchInsert(insertMap, dataModelDestSource);
            this.windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->完成落库[%s,%s,%s]", dataModelIdentify, entityId, JSONObject.toJSONString(insertMap)));
        } catch (Exception e) {
            logger.error("{}-> delayStoreCallback->异常[{},{}]", "iiot_fabric_history_store_handler", dataModelIdentify, entityId, e);
            this.windowTraceLog(rs, entityId, groupTime, () -> String.format("定时器落库->异常[%s,%s,%s]", dataModelIdentify, entityId, e.getMessage()));
        }
    }

    /**
     * 对字段值进行一般处理
     */
    private void valueHandle(Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap, String dataModelIdentify, Map<String, Map<String, Object>> fieldMap, String entityId, Object value, Map<String, Object> propertyValues, String customPropertyId) {
        // Matches a reading to every field of the model whose pId equals the custom property id. A
        // field with an entityId takes readings only from that entity; a field without one takes
        // them from every entity.
        if (MapUtils.isNotEmpty(fieldMap)) {
            for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                String fieldIdentify = fieldMapEntry.getKey();
                Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                String pId = (String) fieldValueMap.get("pId");
                String fillStrategy = (String) fieldValueMap.get("fillStrategy");
                String fieldEntityId = (String) fieldValueMap.get("entityId");

                if (customPropertyId.equals(pId)) { //映射匹配
                    if (StringUtils.isEmpty(fieldEntityId) || fieldEntityId.equals(entityId)) { // 对于实体级字段或属于当前实体的字段进行存储
                        Long basicTs = (Long) propertyValues.get("basic_ts");
                        if (basicTs == null) {
                            basicTs = (Long) propertyValues.get("ts");
                        }
                        // Readings that share a timestamp land in the same row: two properties at
                        // ts 1000 give one row {a, b}.
                        this.addValueMap(valueMap, dataModelIdentify, entityId, basicTs, fieldIdentify, value);
                        // Only PreviousValue fields are cached, because only they are read back
                        // during filling.
                        if ("PreviousValue".equals(fillStrategy)) {
                            //缓存数据，更新补值缓存
                            this.cacheValue(dataModelIdentify, fieldIdentify, entityId, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one batch per model, using its table from DataModelUtil.getTableName, its dest_source
     * (null if the model was not loaded) and its sub-table → rows map.
     */
    private void batchInsert(Map<String, Map<String, List<Map<String, Object>>>> insertMap, Map<String, String> dataModelDestSource) {
        for (Map.Entry<String, Map<String, List<Map<String, Object>>>> insertDatasEntry : insertMap.entrySet()) {
            String dataModelIdentify = insertDatasEntry.getKey();
            String tableName = DataModelUtil.getTableName(dataModelIdentify);
            String destSource = dataModelDestSource.get(dataModelIdentify);
            TimeSeriesStoreModel.addBatchStoreData(destSource, tableName, insertDatasEntry.getValue());
        }
    }

    /**
     * Turns the model → entity → time tree into model → sub-table → rows. The rows are the column
     * maps from valueMap, changed in place, and they come out in ascending time because timeLines
     * is a TreeMap.
     */
    private Map<String, Map<String, List<Map<String, Object>>>> getInsertData(RecordSet rs, Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap, Map<String, Map<String, Map<String, Object>>> belongDataModel) {
        // 最外层是数据建模标识
        Map<String, Map<String, List<Map<String, Object>>>> resultMap = new HashMap<>();
        for (Map.Entry<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMapEntry : valueMap.entrySet()) {
            String dataModelIdentify = valueMapEntry.getKey();
            // fieldMap holds every field of the model, so each row gets every field, either as the
            // collected value or as a fill.
            Map<String, Map<String, Object>> fieldMap = belongDataModel.get(dataModelIdentify);
            Map<String, TreeMap<Long, Map<String, Object>>> entityMap = valueMapEntry.getValue();
            // 子表名称 -> 行数据
            Map<String, List<Map<String, Object>>> subTableMap = new HashMap<>();
            for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> entityMapEntry : entityMap.entrySet()) {
                // entityId -> 时间 -> 列数据
                String entityId = entityMapEntry.getKey();
                TreeMap<Long, Map<String, Object>> timeLines = entityMapEntry.getValue();
                for (Map.Entry<String, Map<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
                    String fieldIdentify = fieldMapEntry.getKey();
                    Map<String, Object> fieldValueMap = fieldMapEntry.getValue();
                    for (Map.Entry<Long, Map<String, Object>> timeLinesEntry : timeLines.entrySet()) {
                        Long timestamp = timeLinesEntry.getKey();
                        Map<String, Object> timeFieldMap = timeLinesEntry.getValue();
                        // time and entity_id are added only when absent, so a field with one of
                        // those identifiers keeps its collected value.
                        if (!timeFieldMap.containsKey("time")) { // 补充时间
                            timeFieldMap.put("time", timestamp);
                        }
                        if (!timeFieldMap.containsKey("entity_id")) { // 补充实体标识
                            timeFieldMap.put("entity_id", entityId);
                        }

                        // A row at 1000 holding {a:5}, with fields a, b(Zero, type Boolean) and
                        // c(None), becomes {a:5, b:false, c:null, time:1000, entity_id:E1}.
                        if (!timeFieldMap.containsKey(fieldIdentify)) {
                            // A strategy that is unset or not one of the named cases gives a null
                            // column.
                            String fillStrategy = this.getFileStrategy(fieldMap, fieldIdentify);
                            switch (fillStrategy) {
                                case "None":
                                default:
                                    timeFieldMap.put(fieldIdentify, null);
                                    break;
                                case "PreviousValue":
                                    String fieldEntityId = (String) fieldValueMap.get("entityId");
                                    // This continue moves to the next timestamp of the same field,
                                    // so the column is left absent from the row instead of being
                                    // set to null.
                                    if (!StringUtils.isEmpty(fieldEntityId) && !fieldEntityId.equals(entityId)) {
                                        continue;// 跳出当前，不做任何处理 此字段用于其他实体的字段补充
                                    }
                                    boolean isFill = false;
                                    // A cache hit copies the last cached value into the row. A
                                    // miss leaves the column absent and only logs the key.
                                    Map<String, Object> fileAndEntityPreMap = dataModelValueCache.get(dataModelIdentify);
                                    if (fileAndEntityPreMap != null) {
                                        String key = fieldIdentify + ":" + entityId;
                                        if (fileAndEntityPreMap.containsKey(key)) {
                                            timeFieldMap.put(fieldIdentify, fileAndEntityPreMap.get(key));
                                            isFill = true;
                                        } else {
                                            logger.info("{}-> getInsertData 内存没有查询到前值[key:{}]", "iiot_fabric_history_store_handler", key);
                                        }
                                    }
                                    break;
                                case "Zero":
                                    String type = (String) fieldValueMap.get("type");
                                    // String, DateTime and JSON types get the string "0", Boolean
                                    // gets false, and every other type, including an unset one,
                                    // gets the integer 0.
                                    if ("String".equals(type) || "DateTime".equals(type) || "JSON".equals(type)) {
                                        timeFieldMap.put(fieldIdentify, "0");
                                    } else if ("Boolean".equals(type)) {
                                        timeFieldMap.put(fieldIdentify, false);
                                    } else {
                                        timeFieldMap.put(fieldIdentify, 0);
                                    }
                                    break;
                            }
                        }
                    }
                }
                List<Map<String, Object>> subTableLines = new ArrayList<>();
                for (Map.Entry<Long, Map<String, Object>> timeLinesEntry : timeLines.entrySet()) {
                    subTableLines.add(timeLinesEntry.getValue());
                }
                // Sub-table names come from DataModelUtil.getSubTableName per model and entity, so
                // each entity's rows form one list.
                subTableMap.put(DataModelUtil.getSubTableName(dataModelIdentify, entityId), subTableLines);
            }
            resultMap.put(dataModelIdentify, subTableMap);
        }
        return resultMap;
    }

    /**
     * Creates any missing level of the tree and puts the value under model, entity, timestamp and
     * field. A second value for the same field and timestamp overwrites the first. basicTs is a
     * primitive long, so callers must supply a non-null timestamp.
     */
    private void addValueMap(Map<String, Map<String, TreeMap<Long, Map<String, Object>>>> valueMap, String dataModelIdentify, String entityId, long basicTs, String fieldIdentify, Object value) {
        if (valueMap.containsKey(dataModelIdentify)) {
            Map<String, TreeMap<Long, Map<String, Object>>> entityMap = valueMap.get(dataModelIdentify);
            if (entityMap.containsKey(entityId)) {
                TreeMap<Long, Map<String, Object>> timeLines = entityMap.get(entityId);
                if (timeLines.containsKey(basicTs)) {
                    Map<String, Object> columns = timeLines.get(basicTs);
                    columns.put(fieldIdentify, value);
                } else {
                    Map<String, Object> columns = new HashMap<>();
                    columns.put(fieldIdentify, value);
                    timeLines.put(basicTs, columns);
                }
            } else {
                TreeMap<Long, Map<String, Object>> timeLines = new TreeMap<>();
                Map<String, Object> columns = new HashMap<>();
                columns.put(fieldIdentify, value);
                timeLines.put(basicTs, columns);
                entityMap.put(entityId, timeLines);
            }
        } else {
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
     * Appends the rows when the model and sub-table already exist. Otherwise it stores a fresh
     * ArrayList copy, so the lists built by getInsertData are not the ones later appended to.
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

    /**
     * Builds model → timestamp → "field:entity" → value with HashMaps, creating levels as needed
     * and overwriting a repeated key.
     */
    private void updateInsertData(Map<String, Map<Long, Map<String, Object>>> insertDatas, String dataModelIdentify, String fieldIdentify, Long basicTs, String entityId, Object value) {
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
     * A field absent from fieldMap and a field with a null fillStrategy both give "None".
     */
    private String getFileStrategy(Map<String, Map<String, Object>> fieldMap, String fieldIdentify) {
        if (fieldMap.containsKey(fieldIdentify)) {
            Map<String, Object> value = fieldMap.get(fieldIdentify);
            // 未配置补值策略时按 None 处理
            return MapUtils.getString(value, "fillStrategy", "None");
        }
        return "None";
    }

    private void cacheValue(String dataModelIdentify, String fieldIdentify, String entityId, Object value) {
        // The key is "field:entity", the same key getDataModelFieldValueCache and getInsertData
        // read. The per-model inner map is a plain HashMap, created on first write and put back
        // into the concurrent map.
        String fieldIdentifyAndEntityId = fieldIdentify + ":" + entityId;
        Map<String, Object> fieldCacheMap = dataModelValueCache.getOrDefault(dataModelIdentify, new HashMap<>());
        fieldCacheMap.put(fieldIdentifyAndEntityId, value);
        dataModelValueCache.put(dataModelIdentify, fieldCacheMap);
    }

    private Map<String, Map<String, Map<String, Object>>> getBelongDataModel(RecordSet rs, Set<String> dataModelIdentifySet) {
        // The shorter overloads pass null for the maps they do not need, and getBelongDataModel
        // leaves null maps unfilled.
        return this.getBelongDataModel(rs, dataModelIdentifySet, null, null);
    }

    private Map<String, Map<String, Map<String, Object>>> getBelongDataModel(RecordSet rs, Set<String> dataModelIdentifySet, Map<String, String> dataModelDestSource) {
        return this.getBelongDataModel(rs, dataModelIdentifySet, dataModelDestSource, null);
    }

    private Map<String, Map<String, Map<String, Object>>> getBelongDataModel(RecordSet rs, Set<String> dataModelIdentifySet, Map<String, String> dataModelDestSource, Map<String, Integer> dataDelayTime) {
        // Model info is model → info with "fields", "dest_source", "store_delay" and
        // "store_delay_duration". An empty answer returns null, which callers that check with
        // MapUtils.isEmpty treat as no models.
        Map<String, Map<String, Object>> dataModelMap = (Map<String, Map<String, Object>>) rs.getMeta().get("iiot_data_model").call("getDataModelAndFieldByCache", dataModelIdentifySet);
        if (MapUtils.isEmpty(dataModelMap)) {
            logger.error("{}-> getBelongDataModel 数据建模数据为空[{}]", "iiot_fabric_history_store_handler", dataModelIdentifySet);
            return null;
        }

        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        dataModelMap.forEach((String dataModelIdentify, Map<String, Object> dataModelInfo) -> {
            Object fields = dataModelInfo.get("fields");
            if (null != fields) {
                List<Map<String, Object>> fieldMap = (List<Map<String, Object>>) fields;
                Map<String, Map<String, Object>> fieldMapResult = new HashMap<>();
                for (Map<String, Object> field : fieldMap) {
                    Object pId = field.get("custom_property_id");
                    // Fields without a custom property id are dropped, so they are neither matched
                    // to readings nor filled.
                    if (ObjectUtils.isEmpty(pId)) {
                        continue;
                    }
                    // Each kept field becomes identify → {fillStrategy, pId, optional type from
                    // data_type_extend.property_data_type, optional entityId from
                    // property_entity_id}. This is the shape that valueHandle, valueDelayHandle,
                    // checkIsAllColumns and getInsertData read.
                    Map<String, Object> values = new HashMap<>();
                    values.put("fillStrategy", field.get("fill_strategy"));
                    values.put("pId", pId);
                    Object dataTypeExtend = field.get("data_type_extend");
                    if (null != dataTypeExtend && dataTypeExtend instanceof Map) {
                        Map<String, Object> dataTypeMap = (Map<String, Object>) dataTypeExtend;
                        String propertyDataType = (String) dataTypeMap.getOrDefault("property_data_type", "");
                        if (StringUtils.isNotEmpty(propertyDataType)) {
                            values.put("type", propertyDataType);
                        }
                    }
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
                    // A delay needs both store_delay true and a positive duration, so store_delay
                    // true with duration 0 keeps the model on the immediate path.
                    if (Boolean.TRUE.equals(storeDelay) && delayStoreTime != null && delayStoreTime > 0) {
                        dataDelayTime.put(dataModelIdentify, delayStoreTime);
                    }
                }
            }
        });
        return result;
    }

    private Object getPropertyValueByRedis(RecordSet rs, String entityId, String propertyId) {
        try {
            // Asks iiot_thing_property searchRealData for one entity and one property and returns
            // the value from the first row. An empty result, a null value or an exception gives
            // null, and the exception is logged.
            List<Map<String, Object>> result = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entityId), Arrays.asList(propertyId));
            if (!CollectionUtils.isNotEmpty(result)) {
                return null;
            }
            Map<String, Object> entityMap = result.get(0);
            Object value = entityMap.get("value");
            if (! Objects.nonNull(value)) {
                return null;
            }
            return value;
        } catch (Exception e) {
            logger.error("{}-> getPropertyValueByRedis 异常", "iiot_fabric_history_store_handler", e);
        }
        return null;
    }
}
