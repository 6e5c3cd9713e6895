/*
 * Routes time-series storage operations to a backend model chosen by a store-type string, and
 * forwards each call to it by method name through the record set's metadata. Every instance method
 * first resolves the backend name with getStoreModel; when that gives null it returns a fixed
 * fallback (false, -1, null, an empty list or a message string) instead of calling anything. Only
 * the TDengine type resolves to a backend model name. The two search methods also rewrite each
 * returned row's "time" value into a local-zone string. A static helper sends batches to a shared
 * batch-store record set, initialising it before each add.
 */
package com.lanrilor.iiot.apps.datafabric.model.store;

import com.lanrilor.iiot.apps.datafabric.common.DateUtil;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model; it holds no stored fields of its own and acts only as a dispatcher,
 * so all storage behaviour lives in the backend model it resolves.
 */
@Model(name = "iiot_data_fabric_timeseries_store", displayName = "时序数据存储的模型", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class TimeSeriesStoreModel extends BaseModel<TimeSeriesStoreModel> {
    private static final Logger logger = LoggerFactory.getLogger(TimeSeriesStoreModel.class);

    public static final String DATA_TYPE_STRING = "String";
    public static final String DATA_TYPE_INTEGER = "Integer";
    public static final String DATA_TYPE_LONG = "Long";
    public static final String DATA_TYPE_FLOAT = "Float";
    public static final String DATA_TYPE_DOUBLE = "Double";
    public static final String DATA_TYPE_DECIMAL = "Decimal";
    public static final String DATA_TYPE_BOOLEAN = "Boolean";
    public static final String DATA_TYPE_JSON = "JSON";
    public static final String DATA_TYPE_DATETIME = "DateTime";
    public static final String DATA_TYPE_DATE = "Date";
    public static final String DATA_TYPE_TEXT = "Text";

    /**
     * Store-type keys matched exactly and case-sensitively by the String switches in getStoreModel
     * and addBatchStoreData, so "tdengine" would not match.
     */
    public static final String STORE_TYPE_TDENGINE = "TDengine";
    public static final String STORE_TYPE_INFLUXDB = "InfluxDB";

    @MethodService(description = "ping")
    public Boolean ping(RecordSet rs, String storeType) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        // The backend's result is cast straight to Boolean, so the backend's "ping" must return a
        // Boolean or null.
        return (Boolean)rs.getMeta().get(model).call("ping");
    }

    @MethodService(description = "createTable")
    public Boolean createTable(RecordSet rs, String storeType, String tableName, Map<String, Map<String, Object>> tableFields, Map<String, Map<String, Object>> tableTags) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        Boolean result;
        // A non-null, non-empty tag map sends fields and tags to the backend's "createTable". A
        // null or empty map goes to "createNormalTable" with the fields alone.
        if(MapUtils.isNotEmpty(tableTags)){
            result = (Boolean)rs.getMeta().get(model).call("createTable", tableName, tableFields, tableTags);
        }else{
            result = (Boolean)rs.getMeta().get(model).call("createNormalTable", tableName, tableFields);
        }
        return result;
    }

    @MethodService(description = "addColumns")
    public Boolean addColumns(RecordSet rs, String storeType, String tableName, Map<String, Map<String, Object>> columns) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        // The backend's return value is ignored here, so true only means a backend was found and
        // the call returned. The same holds for addTags, modifyColumnLength, dropColumns, dropTags
        // and createData.
        rs.getMeta().get(model).call("addColumns", tableName, columns);
        return true;
    }

    @MethodService(description = "addTags")
    public Boolean addTags(RecordSet rs, String storeType, String tableName, Map<String, Map<String, Object>> tags) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        rs.getMeta().get(model).call("addTags", tableName, tags);
        return true;
    }

    @MethodService(description = "modifyColumnLength")
    public Boolean modifyColumnLength(RecordSet rs, String storeType, String tableName, String columnName, Integer length) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        rs.getMeta().get(model).call("modifyColumnLength", tableName, columnName, length);
        return true;
    }

    @MethodService(description = "dropTable")
    public Boolean dropTable(RecordSet rs, String storeType, String tableName) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        return (Boolean)rs.getMeta().get(model).call("dropTable", tableName);
    }

    @MethodService(description = "dropSubTable")
    public Boolean dropSubTable(RecordSet rs, String storeType, String tableName) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        return (Boolean)rs.getMeta().get(model).call("dropSubTable", tableName);
    }

    @MethodService(description = "existsTable")
    public Boolean existsTable(RecordSet rs, String storeType, String tableName) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        return (Boolean)rs.getMeta().get(model).call("existsTable", tableName);
    }

    @MethodService(description = "existsNormalTable")
    public Boolean existsNormalTable(RecordSet rs, String storeType, String tableName) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        return (Boolean)rs.getMeta().get(model).call("existsNormalTable", tableName);
    }

    @MethodService(description = "dropColumns")
    public Boolean dropColumns(RecordSet rs, String storeType, String tableName, List<String> columns) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        rs.getMeta().get(model).call("dropColumns", tableName, columns);
        return true;
    }

    @MethodService(description = "dropTags")
    public Boolean dropTags(RecordSet rs, String storeType, String tableName, List<String> tags) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        rs.getMeta().get(model).call("dropTags", tableName, tags);
        return true;
    }

    @MethodService(description = "createData")
    public Boolean createData(RecordSet rs, String storeType, String tableName, Map<String, List<Map<String, Object>>> valueList) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        rs.getMeta().get(model).call("createData", tableName, valueList);
        return true;
    }

    @MethodService(description = "createDataAndReturn")
    public String createDataAndReturn(RecordSet rs, String storeType, String tableName, Map<String, List<Map<String, Object>>> valueList) {
        String model = getStoreModel(storeType);
        if(model == null){
            // The message is returned in the same String slot as the backend's result, so a caller
            // can tell it apart only by its text.
            return "storeType not found";
        }
        return (String)rs.getMeta().get(model).call("createDataAndReturn", tableName, valueList);
    }

    @MethodService(description = "getRetentionPolicyDayForDatabase")
    public Integer getRetentionPolicyDayForDatabase(RecordSet rs, String storeType) {
        String model = getStoreModel(storeType);
        if(model == null){
            // -1 marks "no backend", so callers cannot read it as a real retention length.
            return -1;
        }
        return (Integer)rs.getMeta().get(model).call("getRetentionPolicyDayForDatabase");
    }

    @MethodService(description = "createDataFromSubTable")
    public Boolean createDataFromSubTable(RecordSet rs, String storeType, String tableName, String subTableName, List<Map<String, Object>> valueList) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        // Wraps the single row list in a map keyed by sub-table name, for example {"d1": rows}.
        // This is the same shape createData takes, so one sub-table's insert reuses the backend's
        // multi-sub-table entry point.
        HashMap<String, List<Map<String, Object>>> valueListMap = new HashMap<>();
        valueListMap.put(subTableName, valueList);
        rs.getMeta().get(model).call("createData", tableName, valueListMap);
        return true;
    }

    @MethodService(description = "createDataFromSubTableWithResult")
    public String createDataFromSubTableWithResult(RecordSet rs, String storeType, String tableName, String subTableName, List<Map<String, Object>> valueList) {
        String model = getStoreModel(storeType);
        if(model == null){
            return "存储类型为空";
        }
        HashMap<String, List<Map<String, Object>>> valueListMap = new HashMap<>();
        valueListMap.put(subTableName, valueList);
        // This calls the backend's "createDataWithResult", not the "createDataAndReturn" used by
        // createDataAndReturn.
        return (String)rs.getMeta().get(model).call("createDataWithResult", tableName, valueListMap);
    }

    @MethodService(description = "createDataToNormalTable")
    public Boolean createDataToNormalTable(RecordSet rs, String storeType, String tableName, List<Map<String, Object>> valueList) {
        String model = getStoreModel(storeType);
        if(model == null){
            return false;
        }
        // One timestamp is taken before the loop, so every row that lacks "time" gets the same
        // epoch-millisecond value. Rows that already carry a time keep it. The caller's row maps
        // are changed in place, and valueList must be non-null for the loop.
        Long time = System.currentTimeMillis();
        for (Map<String, Object> value:valueList
        ) {
            if(value.get("time") == null){
                value.put("time", time);
            }
        }
        rs.getMeta().get(model).call("createDataToNormalTable", tableName,  valueList);
        return true;
    }

    public List<Map<String, Object>>  searchData(RecordSet rs, String storeType, String tableName, Filter filter, List<String> properties, Integer limit, Integer offset, String order, Map<String, List<String>> type2PropertyList) {
        String model = getStoreModel(storeType);
        if(model == null){
            return null;
        }
        // limit is unboxed here, so it must be non-null. Values above the cap are reduced with a
        // warning; for example, 250000 becomes 100000 before the backend sees it.
        if(limit > 100000){
            logger.warn("iiot_data_fabric_timeseries_store -> searchData 查询数据过大[{}]，限制为100000", limit);
            limit = 100000;
        }
        // A null, empty or whitespace-only order falls back to newest-first by time.
        if(StringUtils.isBlank(order)){
            order = "time desc";
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) rs.getMeta().get(model).call("searchData", tableName, filter, properties, limit, offset, order, type2PropertyList);
        // A null or empty result is passed back as is, and the time rewrite below is skipped.
        if(CollectionUtils.isEmpty(dataList)){
            return dataList;
        }
        ZoneId zoneId = ZoneId.systemDefault();
        for (Map<String, Object> dataItem : dataList) {
            // Each row needs a non-null "time" value, because contains is called on it directly.
            // MapUtils.getString turns a non-string value into its string form.
            String timeStr = MapUtils.getString(dataItem, "time");
            // A value containing 'T' is treated as an ISO-8601 instant with a zone suffix such as
            // a trailing Z. It is parsed as UTC, shifted to the JVM default zone, and given a
            // space in place of the 'T' before DateUtil formats it.
            if(timeStr.contains("T")){
                Instant instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(timeStr));
                String basic_time = instant.atZone(zoneId).toLocalDateTime().toString().replace("T", " ");
                dataItem.put("time", DateUtil.formatTimeStrMilliSecond(basic_time));
            }else{
                // Values without 'T' are taken to be local date-time text already and go straight
                // to the formatter, with no zone shift.
                dataItem.put("time", DateUtil.formatTimeStrMilliSecond(timeStr));
            }
        }
        return dataList;
    }

    public List<Map<String, Object>> searchDataBySql(RecordSet rs, String storeType, String sql) {
        String model = getStoreModel(storeType);
        if(model == null){
            return null;
        }
        // The SQL text is handed to the backend unchanged. Rows then get the same time rewrite as
        // searchData, so they too need a non-null "time".
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) rs.getMeta().get(model).call("searchDataBySql", sql);
        if(CollectionUtils.isEmpty(dataList)){
            return dataList;
        }
        ZoneId zoneId = ZoneId.systemDefault();
        for (Map<String, Object> dataItem : dataList) {
            String timeStr = MapUtils.getString(dataItem, "time");
            if(timeStr.contains("T")){
                Instant instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(timeStr));
                String basic_time = instant.atZone(zoneId).toLocalDateTime().toString().replace("T", " ");
                dataItem.put("time", DateUtil.formatTimeStrMilliSecond(basic_time));
            }else{
                dataItem.put("time", DateUtil.formatTimeStrMilliSecond(timeStr));
            }
        }
        return dataList;
    }

    public void deleteData(RecordSet rs, String storeType, String tableName, Filter filter) {
        String model = getStoreModel(storeType);
        if(model == null){
            return;
        }
        // Nothing is returned, so neither an unknown store type nor the backend's result reaches
        // the caller.
        rs.getMeta().get(model).call("deleteData", tableName, filter);
    }

    @MethodService(description = "countData")
    public long countData(RecordSet rs, String storeType, String tableName, Filter filter){
        String model = getStoreModel(storeType);
        if(model == null){
            // -1 means no backend, which keeps it apart from a real count of 0. The backend's
            // result is unboxed from Long, so it must not be null.
            return -1;
        }
        return (Long)rs.getMeta().get(model).call("countData", tableName, filter);
    }

    @MethodService(description = "tableCount")
    public long tableCount(RecordSet rs, String storeType, String tableName){
        String model = getStoreModel(storeType);
        if(model == null){
            return -1;
        }
        // As in countData, the backend must return a non-null Long for this unboxing to succeed.
        return (Long)rs.getMeta().get(model).call("tableCount", tableName);
    }

    @MethodService(description = "获取子表列表")
    public List<String> subTableList(RecordSet rs, String storeType, String tableName, Integer limit, Integer offset) {
        String model = getStoreModel(storeType);
        if (model == null) {
            // With no backend this returns an empty, modifiable list rather than null, unlike the
            // search methods.
            return new ArrayList<>();
        }
        return (List<String>)rs.getMeta().get(model).call("subTableList", tableName, limit, offset);
    }

    /**
     * Maps a store type to the name of the backend model looked up in rs.getMeta(). A null
     * storeType throws NullPointerException in the switch, so callers must pass non-null. Unknown
     * types are logged at error level; the InfluxDB case returns null without logging.
     */
    private String getStoreModel(String storeType){
        String model = null;
        switch (storeType) {
            case STORE_TYPE_TDENGINE:
                model = "iiot_data_fabric_tdengine_store";
                break;
            case STORE_TYPE_INFLUXDB:
                break;
            default:
                logger.error("未支持的存储类型：{}",storeType);
        }

        return model;
    }

    public Boolean isTimeSeriesStore(RecordSet rs, String storeType) {
        // The blank check comes first so that a null never reaches the switch in getStoreModel.
        if(StringUtils.isBlank(storeType)){
            return false;
        }
        String storeMode = getStoreModel(storeType);
        if(StringUtils.isNotBlank(storeMode)){
            return true;
        }
        return false;
    }

    /**
     * A static method with no record-set parameter: it acts on the shared RS_TD_BATCH_STORE from
     * FabricConstant. For TDengine it calls "init" before every "addStoreValue", so each batch
     * follows its own init call. destSource must be non-null for the switch, and other types do
     * nothing.
     */
    public static void addBatchStoreData(String destSource, String tableName, Map<String, List<Map<String, Object>>> valueList){
        switch (destSource) {
            case TimeSeriesStoreModel.STORE_TYPE_TDENGINE:
                FabricConstant.Rs.RS_TD_BATCH_STORE.call("init");
                FabricConstant.Rs.RS_TD_BATCH_STORE.call("addStoreValue", tableName, valueList);
                break;
            case TimeSeriesStoreModel.STORE_TYPE_INFLUXDB:
                break;
            default:
                break;
        }
    }
}
