/*
 * Serves query and insert methods for user-defined data models, each found by its identify, on top
 * of the iiot_data_model records. Static maps shared by every instance cache, per identify, the
 * model row, its unique-field identifies, its custom-property-to-field mapping and its set of
 * field identifies. checkIdentifyCache loads the first two and checkFieldCache the other two, and
 * inserts run both before touching data. createDataByTag renames keys and hands over to
 * createData, which drops rows with no known field. It then upserts through iiot_base_data_model
 * or writes to the time-series store, either directly or through the TDengine batch store.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.lanrilor.iiot.apps.datafabric.common.DataModelUtil;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.iiot.apps.datafabric.common.enums.DataModelTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
    name = "iiot_data_model",
    parent = "iiot_data_model",
    type = Model.ModelType.Buss,
    isAutoLog = Bool.True,
    displayName = "数据建模模型"
)
public class DataModelForThird extends BaseModel<DataModelForThird> {

    private static final Logger logger = LoggerFactory.getLogger(DataModelForThird.class);
    /**
     * These caches are synchronized HashMaps; they fill lazily and are cleared only
     * through removeIdentifyCacheByIdentify.
     */
    private static Map<String, Map<String, Object>> identify2Map = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps identify to the identify values of the model's unique fields; the list is empty when
     * the model declares none.
     */
    private static Map<String, List<String>> identify2UniqueFieldMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps identify to a map from custom_property_id to field identify, built only from
     * ModelProperty fields.
     */
    private static Map<String, Map<String, String>> identify2CustomPropertyIdFieldMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds every field identify of a model; it is filled only when the model has at least one
     * field row, so filterNoFields drops every row otherwise.
     */
    private static Map<String, Set<String>> identify2FieldsMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Read and set only under the class lock in addBatchStoreData, and never reset here, so the
     * batch store's init call runs before its first addStoreValue.
     */
    private static Boolean tsStoreInit = false;

    @MethodService(description = "查询identify2Map缓存")
    public Object getIdentify2Map(RecordSet rs, String identify){

        // A blank identify returns the live synchronized map itself, not a copy; this getter does
        // not load the cache, so an identify not yet loaded gives null.
        if (StringUtils.isBlank(identify)){
            return identify2Map;
        }
        return identify2Map.get(identify);
    }

    @MethodService(description = "查询identify2UniqueFieldMap缓存")
    public Object getIdentify2UniqueFieldMap(RecordSet rs, String identify){

        if (StringUtils.isBlank(identify)){
            return identify2UniqueFieldMap;
        }
        // Unlike the other getters, this one loads the cache first and returns a copy, so callers
        // cannot change the cached list.
        checkIdentifyCache(rs, identify);
        return new ArrayList<>(identify2UniqueFieldMap.get(identify));
    }

    @MethodService(description = "查询identify2CustomPropertyIdFieldMapMap缓存")
    public Object getIdentify2CustomPropertyIdFieldMap(RecordSet rs, String identify){

        // Not loaded on demand: the value stays null until an insert has run checkFieldCache for
        // this identify.
        if (StringUtils.isBlank(identify)){
            return identify2CustomPropertyIdFieldMap;
        }
        return identify2CustomPropertyIdFieldMap.get(identify);
    }

    @MethodService(description = "查询identify2FieldsMap缓存")
    public Object getIdentify2FieldsMap(RecordSet rs, String identify){

        if (StringUtils.isBlank(identify)){
            return identify2FieldsMap;
        }
        return identify2FieldsMap.get(identify);
    }


    /**
     * A blank type falls back to thingDevice and is mapped to a model name; the filter always
     * starts with identify equality, and a non-empty caller filter is ANDed on, e.g. identify pump
     * plus status=1 becomes identify='pump' AND status=1.
     */
    @MethodService(description = "查询数据")
    public List<Map<String,Object>> searchData(RecordSet rs , String type, String identify, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        if (StringUtils.isBlank(type)){
            type = FabricConstant.THING_DEVICE;
        }
        String modelName = DataModelTypeEnums.getModelNameByType(type);

        if (StringUtils.isBlank(identify)){
            throw new AppException("模型标识不能为空");
        }
        Filter filterData = Filter.equal(FabricConstant.IDENTIFY, identify);
        if (filter != null && filter.size() > 0){
            filterData = filterData.and(filter);
        }
        return rs.getMeta().get(modelName).search(filterData, properties, limit, offset, order);
    }

    /**
     * Builds the same filter as searchData and returns the number of matching rows instead of the
     * rows.
     */
    @MethodService(description = "查询总数")
    public Long countData(RecordSet rs , String type, String identify, Filter filter) {

        if (StringUtils.isBlank(type)){
            type = FabricConstant.THING_DEVICE;
        }

        String modelName = DataModelTypeEnums.getModelNameByType(type);
        if (StringUtils.isBlank(identify)){
            throw new AppException("模型标识不能为空");
        }
        Filter filterData = Filter.equal(FabricConstant.IDENTIFY, identify);
        if (filter != null && filter.size() > 0){
            filterData = filterData.and(filter);
        }
        return rs.getMeta().get(modelName).count(filterData);
    }

    /**
     * Same defaults and filter as searchData, but delegates to the target model's searchWithName
     * method and casts its result.
     */
    @MethodService(description = "查询数据")
    public List<Map<String,Object>> searchDataWithName(RecordSet rs , String type, String identify, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        if (StringUtils.isBlank(type)){
            type = FabricConstant.THING_DEVICE;
        }
        String modelName = DataModelTypeEnums.getModelNameByType(type);

        if (StringUtils.isBlank(identify)){
            throw new AppException("模型标识不能为空");
        }
        Filter filterData = Filter.equal(FabricConstant.IDENTIFY, identify);
        if (filter != null && filter.size() > 0){
            filterData = filterData.and(filter);
        }
        return (List<Map<String, Object>>) rs.getMeta().get(modelName).call("searchWithName", filterData, properties, limit, offset, order);
    }

    @MethodService(description = "插入数据")
    public void createData(RecordSet rs, String identify, List<Map<String,Object>> valuesList, Boolean isAsync) {

        // On any exception the identify, the rows as filtered so far and the async flag are
        // logged, then the exception is rethrown unchanged.
        try {
        if (isAsync == null){
            isAsync = Boolean.FALSE;
        }
        // Both caches must be loaded first, because filterNoFields and the code below read
        // identify2Map, identify2FieldsMap and identify2UniqueFieldMap.
        checkIdentifyCache(rs, identify);
        checkFieldCache(rs, identify);
        // Rows whose keys match no field of the model are dropped; when none remain the call
        // returns without writing anything.
        valuesList = filterNoFields(valuesList, identify);
        if (CollectionUtils.isEmpty(valuesList)){
            return;
        }
        Map<String, Object> model = identify2Map.get(identify);
        String type = MapUtils.getString(model, "type");
        // A missing time_series_store flag counts as false, so such models take the relational
        // path.
        Boolean time_series_store = MapUtils.getBoolean(model, "time_series_store", Boolean.FALSE);
        String tableName = DataModelUtil.getTableName(identify);
        if (!time_series_store){
            RecordSet baseModelRs = rs.getMeta().get(FabricConstant.IIOT_BASE_DATA_MODEL);
            List<String> uniqueFields = identify2UniqueFieldMap.get(identify);
            if (CollectionUtils.isNotEmpty(uniqueFields)){
                List<Map<String,Object>> newList = new ArrayList<>();
                for (Map<String,Object> value : valuesList){
                    // Each row is upserted: the filter ANDs one equality per unique field, e.g.
                    // unique fields code and line with row {code: A1, line: 2} give code='A1' AND
                    // line=2; the first match is updated by id, otherwise the row waits for one
                    // batch insert.
                    Filter filterData = new Filter();
                    for (String uniqueField : uniqueFields){
                        filterData = filterData.and(Filter.equal(uniqueField, value.get(uniqueField)));
                    }
                    // One lookup per row with limit 1; rows in the same call that share a key both
                    // reach newList, since the search sees only stored rows.
                    List<Map<String, Object>> queryData = searchData(rs, type, identify, filterData, Arrays.asList("*"), 1, 0, null);
                    if (CollectionUtils.isNotEmpty(queryData)){
                        String id = queryData.get(0).get("id").toString();
                        baseModelRs.browse(id).call("updateData", tableName, value);
                    }else{
                        newList.add(value);
                    }
                }
                if (CollectionUtils.isNotEmpty(newList)){
                    baseModelRs.call("createData", tableName, newList);
                }
            }else{
                // Without unique fields every row is inserted in a single createData call, with no
                // duplicate check.
                baseModelRs.call("createData", tableName, valuesList);
            }
        }else{
            if (FabricConstant.THING_DEVICE.equals(type)){

                List<String> uniqueIdentifyList = identify2UniqueFieldMap.get(identify);
                Map<String,List<Map<String, Object>>> subTableDataMap = new HashMap<>();
                // One timestamp is taken for the whole call, so every row lacking time gets the
                // same value; the caller's row maps are changed in place.
                Long currentTs = System.currentTimeMillis();
                for (Map<String, Object> value : valuesList) {
                    Map<String, Object> tapValueMap = new HashMap<>();
                    // Only unique-field values present and non-null in the row feed the sub-table
                    // name, together with identify and entity_id, so rows with equal values land
                    // in the same group.
                    for (String uniqueIdentifyItem : uniqueIdentifyList) {
                        if (value.get(uniqueIdentifyItem) != null) {
                            tapValueMap.put(uniqueIdentifyItem, value.get(uniqueIdentifyItem));
                        }
                    }
                    String entityId = (String) MapUtils.getString(value, FabricConstant.ENTITY_ID);
                    String subTableName = DataModelUtil.getSubTableName(identify, entityId, tapValueMap);
                    if (!subTableDataMap.containsKey(subTableName)) {
                        subTableDataMap.put(subTableName, new ArrayList<>());
                    }
                    if (!value.containsKey(FabricConstant.TIME)) {
                        value.put(FabricConstant.TIME, currentTs);
                    }
                    subTableDataMap.get(subTableName).add(value);
                }
                String destSource = MapUtils.getString(model, "dest_source");
                // Async calls hand all groups to the batch store at once; sync calls write each
                // sub-table's rows with one createDataFromSubTable call.
                if (isAsync){
                    addBatchStoreData(destSource, tableName, subTableDataMap);
                }else{
                    for (String subTableName : subTableDataMap.keySet()) {
                        String s = (String) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("createDataFromSubTable",
                                destSource, tableName, subTableName, subTableDataMap.get(subTableName));
                    }
                }
            }else{
                // Time-series models of other types skip grouping and write every row to one
                // normal table in a single call.
                String destSource = MapUtils.getString(model, "dest_source");
                rs.getMeta().get("iiot_data_fabric_timeseries_store").call("createDataToNormalTable", destSource, tableName, valuesList);
            }
        }
        return;
        } catch (Exception e) {
            logger.error("数据编织，createData存储异常， 模型标识:{}, 数据:{}, 是否同步:{}", identify, valuesList, isAsync);
            throw e;
        }
    }

    /**
     * Renames keys in place on the caller's maps, e.g. mapping {cp7: code} turns row {cp7: 5} into
     * {code: 5}, then inserts through createData with the same async flag.
     */
    @MethodService(description = "插入数据")
    public void createDataByTag(RecordSet rs, String identify, List<Map<String,Object>> valuesList, Boolean isAsync) {


        checkIdentifyCache(rs, identify);
        checkFieldCache(rs, identify);
        Map<String, String> fieldMap = identify2CustomPropertyIdFieldMap.get(identify);
        if (fieldMap != null && fieldMap.size() > 0){
            for (Map<String,Object> value : valuesList){
                for (String customPropertyId : fieldMap.keySet()){
                    if (value.containsKey(customPropertyId)){
                        value.put(fieldMap.get(customPropertyId), value.remove(customPropertyId));
                    }
                }
            }
        }
        createData(rs, identify, valuesList, isAsync);
    }

    @MethodService(description = "异步插入数据")
    public void createDataAsync(RecordSet rs, String identify, List<Map<String,Object>> valuesList) {
        // Same as createData with isAsync forced to true.
        createData(rs, identify, valuesList, true);
    }

    @SuppressWarnings("unchecked")
    private void addBatchStoreData(String destSource, String tableName, Map<String,List<Map<String, Object>>> valueList) {
        // Only a TDengine destination hands rows to RS_TD_BATCH_STORE; other destination values
        // store nothing.
        switch (destSource){
            case "TDengine":
                // The class lock makes concurrent first callers wait, so init completes once
                // before any addStoreValue runs.
                synchronized (DataModelForThird.class) {
                    if (!tsStoreInit){
                        FabricConstant.Rs.RS_TD_BATCH_STORE.call("init");
                        tsStoreInit = true;
                    }
                }
                FabricConstant.Rs.RS_TD_BATCH_STORE.call("addStoreValue", tableName, valueList);
                break;
            case "InfluxDB":
                break;
            default:
                break;
        }
    }

    /**
     * On a cache miss, loads the model row by identify with useDisplayForModel set to false in the
     * meta arguments, then caches the row and its unique-field identifies.
     */
    private void checkIdentifyCache(RecordSet rs, String identify) {

        if (!identify2Map.containsKey(identify)){
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", false);
            rs.getMeta().setArguments(arguments);
            List<Map<String, Object>> modelList = rs.search(Filter.equal(FabricConstant.IDENTIFY, identify), Arrays.asList("*"), 1, 0, null);

            // When no model matches, nothing is cached, so later lookups return null and each call
            // repeats this search.
            if (CollectionUtils.isEmpty(modelList)) return;

            String unique_identify = MapUtils.getString(modelList.get(0), "unique_identify");
            if (unique_identify == null){
                identify2UniqueFieldMap.put(identify, new ArrayList<>());
                identify2Map.put(identify, modelList.get(0));
                return;
            }
            // unique_identify holds a comma-separated list of field ids.
            String[] unique_identify_array = unique_identify.split(",");

            Filter filterField = Filter.equal(FabricConstant.DATA_MODEL_ID, modelList.get(0).get("id"));
            filterField.and(Filter.in("id", Arrays.asList(unique_identify_array)));

            // Reads up to 10000 field rows; an empty result caches an empty unique list.
            List<Map<String, Object>> uniqueFieldList = rs.getMeta().get(FabricConstant.IIOT_DATA_FIELD).search(filterField, Arrays.asList("*"), 10000, 0, null);
            if (CollectionUtils.isEmpty(uniqueFieldList)){
                identify2UniqueFieldMap.put(identify, new ArrayList<>());
            }else{
                identify2UniqueFieldMap.put(identify, uniqueFieldList.stream().map(uniqueField -> {
                    return MapUtils.getString(uniqueField, "identify");
                }).collect(Collectors.toList()));
            }
            // The model row is stored after the unique list in both branches, so a hit in
            // identify2Map means the unique list is present too.
            identify2Map.put(identify, modelList.get(0));
        }
    }

    /**
     * Uses presence in identify2CustomPropertyIdFieldMap as the loaded marker, and loads the model
     * first when identify2Map has no entry.
     */
    private void checkFieldCache(RecordSet rs, String identify) {

        if (identify2CustomPropertyIdFieldMap.containsKey(identify)){
            return;
        }
        Map<String, Object> dataModel = identify2Map.get(identify);
        if (dataModel == null){
            checkIdentifyCache(rs, identify);
            dataModel = identify2Map.get(identify);
        }
        Filter filterField = Filter.equal(FabricConstant.DATA_MODEL_ID, dataModel.get("id"));
        // Fetches up to 1000000 field rows of the model; with none, only an empty mapping is
        // cached and identify2FieldsMap gets no entry.
        List<Map<String, Object>> fieldList = rs.getMeta().get(FabricConstant.IIOT_DATA_FIELD).search(filterField, Arrays.asList("*"), 1000000, 0, null);
        if (CollectionUtils.isEmpty(fieldList)){
            identify2CustomPropertyIdFieldMap.put(identify, new HashMap<>());
        }else{
            filterField.and(Filter.equal("type", FabricConstant.MODEL_PROPERTY));
            Map<String,String> customPropertyIdFieldMap = new HashMap<>();
            Set<String> fields = new HashSet<>();
            for (Map<String, Object> field : fieldList){
                // Every field adds its identify to the field set, but only ModelProperty fields
                // add a custom_property_id entry; a repeated custom_property_id keeps the last
                // field.
                if (FabricConstant.MODEL_PROPERTY.equals(field.get("type"))){
                    String custom_property_id = MapUtils.getString(field, "custom_property_id");
                    customPropertyIdFieldMap.put(custom_property_id, MapUtils.getString(field, "identify"));
                }
                fields.add(MapUtils.getString(field, "identify"));
            }
            identify2FieldsMap.put(identify, fields);
            identify2CustomPropertyIdFieldMap.put(identify, customPropertyIdFieldMap);
        }
    }

    /**
     * Evicts the identify from all four caches, so the next call on it reloads model and field
     * data; being static, it needs no instance.
     */
    public static void removeIdentifyCacheByIdentify(Set<String> dataModelIdentify) {
        for (String identify : dataModelIdentify) {
            identify2Map.remove(identify);
            identify2UniqueFieldMap.remove(identify);
            identify2CustomPropertyIdFieldMap.remove(identify);
            identify2FieldsMap.remove(identify);
        }
        return;
    }

    /**
     * Returns the cached list itself rather than a copy, or a fresh empty list when the model was
     * not found.
     */
    public List<String> getUniqueFieldList(RecordSet rs, String identify) {
        checkIdentifyCache(rs, identify);
        List<String> unqueFieldList = identify2UniqueFieldMap.get(identify);
        if (unqueFieldList != null){
            return unqueFieldList;
        }
        return  new ArrayList<>();
    }

    /**
     * Keeps a row if at least one key is a known field, ignoring time for time-series models and
     * entity_id for thingDevice models; e.g. with fields {temp}, row {entity_id, time} is dropped
     * and {entity_id, temp} kept.
     */
    private List<Map<String,Object>> filterNoFields(List<Map<String, Object>> valuesList, String identify){
        Set<String> fieldList = identify2FieldsMap.get(identify);
        if (fieldList == null){
            return new ArrayList<>();
        }
        Map<String, Object> dataModel = identify2Map.get(identify);
        String type = MapUtils.getString(dataModel, "type");
        Boolean time_series_store = MapUtils.getBoolean(dataModel, "time_series_store");
        List<Map<String,Object>> resultList = new ArrayList<>();

        for (Map<String,Object> values : valuesList){
            Set<String> fieldNamesByValue = new HashSet<>(values.keySet());
            if (time_series_store){
                fieldNamesByValue.remove(FabricConstant.TIME);
            }
            if (FabricConstant.THING_DEVICE.equals(type)){
                fieldNamesByValue.remove(FabricConstant.ENTITY_ID);
            }
            Boolean exist = false;
            for (String fieldName : fieldNamesByValue){
                if (fieldList.contains(fieldName)){
                    exist = true;
                    break;
                }
            }
            if (exist){
                resultList.add(values);
            }
        }
        return resultList;
    }
}
