package com.lanrilor.iiot.apps.datafabric.model;

import com.lanrilor.iiot.apps.datafabric.common.DataModelUtil;
import com.lanrilor.iiot.apps.datafabric.common.HexStringUtils;
import com.lanrilor.iiot.apps.datafabric.common.enums.DataFieldTypeEnums;
import com.lanrilor.iiot.apps.datafabric.common.enums.DataModelTypeEnums;
import com.lanrilor.iiot.apps.datafabric.model.store.TimeSeriesStoreModel;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>模型名称</b>：数据建模模型<br>
 * <b>模型描述</b>：本模型主要列出了数据编织服务相关数据:<br>
 * 1、查询数据；<br>
 * 2、查询总数；<br>
 * 3、插入数据；<br>
 * 4、异步插入数据；<br>
 */
@Model(name = "iiot_data_model", parent = "iiot_data_model",
        type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "数据建模模型")
public class DataModelForThird extends BaseModel<DataModelForThird> {

    private static final Logger logger = LoggerFactory.getLogger(DataModelForThird.class);

    private static Map<String, Map<String, Object>> identify2Map = Collections.synchronizedMap(new HashMap<>());
    private static Map<String, List<String>> identify2UniqueFieldMap = Collections.synchronizedMap(new HashMap<>());
    private static Map<String, Map<String, String>> identify2CustomPropertyIdFieldMap = Collections.synchronizedMap(new HashMap<>());
    private static Map<String, Set<String>> identify2FieldsMap = Collections.synchronizedMap(new HashMap<>());
    private static Map<String, List<Map<String, Object>>> identify2FieldListMap = Collections.synchronizedMap(new HashMap<>());
    private static Boolean tsStoreInit = false;

    @MethodService(description = "查询identify2Map缓存")
    public Object getIdentify2Map(RecordSet rs, String identify) {
        checkFieldCache(rs, identify);
        if (StringUtils.isBlank(identify)) {
            return identify2Map;
        } else {
            return identify2Map.get(identify);
        }
    }

    @MethodService(description = "查询identify2UniqueFieldMap缓存")
    public Object getIdentify2UniqueFieldMap(RecordSet rs, String identify) {
        if (StringUtils.isBlank(identify)) {
            return identify2UniqueFieldMap;
        } else {
            checkIdentifyCache(rs, identify);
            return new ArrayList<>(identify2UniqueFieldMap.getOrDefault(identify, new ArrayList<>()));
        }
    }

    @MethodService(description = "查询identify2CustomPropertyIdFieldMapMap缓存")
    public Object getIdentify2CustomPropertyIdFieldMap(RecordSet rs, String identify) {
        if (StringUtils.isBlank(identify)) {
            return identify2CustomPropertyIdFieldMap;
        } else {
            return identify2CustomPropertyIdFieldMap.get(identify);
        }
    }

    @MethodService(description = "查询identify2FieldsMap缓存")
    public Object getIdentify2FieldsMap(RecordSet rs, String identify) {
        checkFieldCache(rs, identify);
        if (StringUtils.isBlank(identify)) {
            return identify2FieldsMap;
        } else {
            return identify2FieldsMap.get(identify);
        }
    }

    @MethodService(description = "查询identify2FieldsMap缓存")
    public List<Map<String, Object>> getIdentify2FieldList(RecordSet rs, String identify) {
        checkFieldCache(rs, identify);
        if (StringUtils.isBlank(identify)) {
            return new ArrayList<>();
        } else {
            return identify2FieldListMap.get(identify);
        }
    }

    /**
     * 由整个表里面找，
     * 数据来源：1、设备数据(data_model => thingDevice)
     * 2、关系数据(data_model => relationShip)
     * 3、实体数据(data_model => entity)
     * 从某一个数据表里面找
     *
     * @param rs
     * @param type       默认thingDevice
     * @param identify
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return
     */
    @MethodService(description = "查询数据")
    public List<Map<String, Object>> searchData(
            RecordSet rs, String type, String identify, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (StringUtils.isBlank(type)) {
            type = "thingDevice";
        }
        String modelName = DataModelTypeEnums.getModelNameByType(type);
        if (StringUtils.isBlank(identify)) {
            throw new AppException("模型标识不能为空");
        }
        Filter filterData = modelFilter(rs, identify);
        if (filter != null && filter.size() > 0) {
            filterData = filterData.and(filter);
        }
        return rs.getMeta().get(modelName)
                .search(filterData, properties, limit, offset, order);
    }

    /**
     * The rows' models (iiot_business, iiot_data_dictionary, iiot_thing_device) select the data model
     * by data_model_id in search and count.
     */
    private Filter modelFilter(RecordSet rs, String identify) {
        List<Map<String, Object>> models = rs.getMeta().get("iiot_data_model").search(Filter.equal("identify", identify), Collections.singletonList("id"), 1, 0, "");
        return Filter.equal("data_model_id", models.isEmpty() ? null : models.get(0).get("id"));
    }

    /**
     * 数据查询
     *
     * @param rs
     * @param identify
     * @param sql
     * @return
     */
    @MethodService
    public List<Map<String, Object>> searchDataBySql(RecordSet rs, String identify, String sql) {
        // 对sql安全性进行拦截。判断SQL语句，只能允许SELECT操作
        String trimmedSql = sql.trim().toUpperCase(); // 去除SQL语句首尾空格，并将其转换为大写
        // 只允许单条语句：末尾的分号之外不能再有分号
        if (!trimmedSql.startsWith("SELECT") || StringUtils.removeEnd(trimmedSql, ";").contains(";")) {
            throw new AppException("数据编织查询 方法只能执行 SELECT 语句，当前 SQL: " + sql);
        }

        List<Map<String, Object>> dataModelList = rs.search(Filter.equal("identify", identify), Arrays.asList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(dataModelList)) {
            throw new AppException("数据模型不存在");
        }
        Map<String, Object> dataModel = dataModelList.get(0);
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        List<Map<String, Object>> result = null;
        if (!isTimeSeriesStore) {
            result = (List<Map<String, Object>>) baseModelRs.call("searchDataBySql", sql);
        } else {
            String destSource = MapUtils.getString(dataModel, "dest_source");
            result = (List<Map<String, Object>>) rs.getMeta()
                    .get("iiot_data_fabric_timeseries_store")
                    .call("searchDataBySql", destSource, sql);
        }

        return result;
    }

    /**
     * 由整个表里面找，
     * 数据来源：1、设备数据(data_model => thingDevice)
     * 2、关系数据(data_model => relationShip)
     * 3、实体数据(data_model => entity)
     * 从某一个数据表里面找
     *
     * @param rs
     * @param type       默认thingDevice
     * @param identify
     * @param filter
     * @return
     */
    @MethodService(description = "查询总数")
    public Long countData(RecordSet rs, String type, String identify, Filter filter) {
        if (StringUtils.isBlank(type)) {
            type = "thingDevice";
        }
        String modelName = DataModelTypeEnums.getModelNameByType(type);
        if (StringUtils.isBlank(identify)) {
            throw new AppException("模型标识不能为空");
        }
        Filter filterData = modelFilter(rs, identify);
        if (filter != null && filter.size() > 0) {
            filterData = filterData.and(filter);
        }
        return rs.getMeta().get(modelName)
                .count(filterData);
    }

    /**
     * 数据查询
     *
     * @param rs
     * @param type       默认thingDevice
     * @param identify
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return
     */
    @MethodService(description = "查询数据")
    public List<Map<String, Object>> searchDataWithName(RecordSet rs, String type, String identify, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (StringUtils.isBlank(type)) {
            type = "thingDevice";
        }
        String modelName = DataModelTypeEnums.getModelNameByType(type);
        if (StringUtils.isBlank(identify)) {
            throw new AppException("模型标识不能为空");
        }
        Filter filterData = modelFilter(rs, identify);
        if (filter != null && filter.size() > 0) {
            filterData = filterData.and(filter);
        }
        return (List<Map<String, Object>>) rs.getMeta().get(modelName).call("searchWithName", filterData, properties, limit, offset, order);
    }

    /**
     * 插入数据
     *
     * @param rs
     * @param identify
     * @param valuesList 模型中不存在的字段不进行插入
     * @param isAsync    是否异步插入
     * @param isHistory
     */
    /**
     * 插入数据 (the form the program app's script functions call: live data)
     */
    @MethodService(description = "插入数据")
    public void createData(RecordSet rs, String identify, List<Map<String, Object>> valuesList, Boolean isAsync) {
        createData(rs, identify, valuesList, isAsync, false);
    }

    @MethodService(description = "插入数据")
    public void createData(RecordSet rs, String identify, List<Map<String, Object>> valuesList, Boolean isAsync, Boolean isHistory) {
        try {
            if (null == isAsync) {
                isAsync = false;
            }
            if (null == isHistory) {
                isHistory = false;
            }

            if (CollectionUtils.isEmpty(valuesList)) {
                return;
            }
            checkIdentifyCache(rs, identify);    // 检查一下identify2Map缓存
            checkFieldCache(rs, identify);       // 检查一下属性是否存在
            valuesList = filterNoFields(valuesList, identify);
            Map<String, Object> model = identify2Map.get(identify);
            String type = MapUtils.getString(model, "type");
            Boolean time_series_store = MapUtils.getBoolean(model, "time_series_store", false);
            String tableName = DataModelUtil.getTableName(identify);
            if (!time_series_store) {
                RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
                List<String> uniqueFields = identify2UniqueFieldMap.get(identify);
                //处理唯一键
                if (CollectionUtils.isNotEmpty(uniqueFields)) {
                    List<Map<String, Object>> newList = new ArrayList<>();
                    for (Map<String, Object> value : valuesList) {
                        Filter filterData = new Filter();
                        for (String uniqueField : uniqueFields) {
                            filterData = filterData.and(Filter.equal(uniqueField, value.get(uniqueField)));
                        }
                        List<Map<String, Object>> queryData = searchData(rs, type, identify, filterData, Arrays.asList("*"), 1, 0, null);
                        if (CollectionUtils.isNotEmpty(queryData)) {
                            String id = queryData.get(0).get("id").toString();
                            baseModelRs.browse(id).call("updateData", tableName, value);
                        } else {
                            newList.add(value);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(newList)) {
                        baseModelRs.call("createData", tableName, newList);
                    }
                } else {
                    baseModelRs.call("createData", tableName, valuesList);
                }
            } else {
                List<Map<String, Object>> fieldList = identify2FieldListMap.get(identify);
                List<String> textFieldList = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(fieldList)) {
                    for (Map<String, Object> field : fieldList) {
                        if (DataFieldTypeEnums.TYPE_TEXT.getType().equals(field.get("type"))) {
                            textFieldList.add(field.get("identify").toString());
                        }
                    }
                }
                for (Map<String, Object> value : valuesList) {
                    Map<String, Object> tapValueMap = new HashMap<>();
                    for (String textFieldItem : textFieldList) {
                        if (value.get(textFieldItem) != null) {
                            tapValueMap.put(textFieldItem, HexStringUtils.stringToHex(value.get(textFieldItem).toString()));
                        }
                    }
                }
                if ("thingDevice".equals(type)) {
                    List<String> uniqueIdentifyList = identify2UniqueFieldMap.get(identify);
                    Map<String, List<Map<String, Object>>> subTableDataMap = new HashMap<>();
                    Map<String, List<Map<String, Object>>> errorSubTableDataMap = new HashMap<>();
                    Long currentTs = System.currentTimeMillis();
                    List<String> errorMsgList = new ArrayList<>();
                    Boolean store_delay = MapUtils.getBoolean(model, "store_delay", false);
                    Integer store_delay_duration = MapUtils.getInteger(model, "store_delay_duration", 0);
                    for (Map<String, Object> value : valuesList) {
                        Map<String, Object> tapValueMap = new HashMap<>();
                        for (String uniqueIdentifyItem : uniqueIdentifyList) {
                            if (value.get(uniqueIdentifyItem) != null) {
                                tapValueMap.put(uniqueIdentifyItem, value.get(uniqueIdentifyItem));
                            }
                        }
                        String entityId = MapUtils.getString(value, "entity_id");
                        String subTableName = DataModelUtil.getSubTableName(identify, entityId, tapValueMap);
                        if (ObjectUtils.isEmpty(MapUtils.getObject(value, "time"))) {
                            value.put("time", currentTs);
                        }
                        try {
                            rs.call("checkValidate", fieldList, value);
                            if (!subTableDataMap.containsKey(subTableName)) {
                                subTableDataMap.put(subTableName, new ArrayList<>());
                            }
                            if (!store_delay || store_delay_duration <= 0) {
                                value = (Map<String, Object>) rs.call("fillValue", identify, entityId, value, isHistory);
                            }
                            subTableDataMap.get(subTableName).add(value);
                        } catch (Exception e) {
                            logger.info("数据编织》createData方法，数据校验不通过，标识:{}, 抛弃数据:【{}】", identify, value, e);
                            if (!errorSubTableDataMap.containsKey(subTableName)) {
                                errorSubTableDataMap.put(subTableName, new ArrayList<>());
                            }
                            errorSubTableDataMap.get(subTableName).add(value);
                            errorMsgList.add(e.getMessage());
                        }
                    }

                    String destSource = MapUtils.getString(model, "dest_source");
                    if (subTableDataMap.size() > 0) {
                        if (isAsync) {
                            if (store_delay && store_delay_duration > 0) {
                                delayWindowHandler(rs, identify, subTableDataMap, store_delay_duration, isHistory);
                            } else {
                                TimeSeriesStoreModel.addBatchStoreData(destSource, tableName, subTableDataMap);
                            }
                        } else {
                            for (String subTableName : subTableDataMap.keySet()) {
                                rs.getMeta().get("iiot_data_fabric_timeseries_store")
                                        .call("createDataFromSubTable", destSource, tableName, subTableName, subTableDataMap.get(subTableName));
                            }
                        }
                    }

                    if (errorSubTableDataMap.size() > 0) {
                        String errorMsg = String.join(",", errorMsgList);
                        rs.getMeta().get("iiot_data_fabric_tdengine_batch_store")
                                .call("saveToErrorFile", errorSubTableDataMap, errorMsg, tableName);
                    }
                } else {
                    String destSource = MapUtils.getString(model, "dest_source");
                    Boolean store_delay = MapUtils.getBoolean(model, "store_delay", false);
                    Integer store_delay_duration = MapUtils.getInteger(model, "store_delay_duration", 0);

                    if (!store_delay || store_delay_duration <= 0) {
                        rs.getMeta().get("iiot_data_fabric_timeseries_store")
                                .call("createDataToNormalTable", destSource, tableName, valuesList);
                    } else {
                        for (Map<String, Object> values : valuesList) {
                            rs.getMeta().get("iiot_fabric_window_data_process")
                                    .call("addWindowData", identify, values, store_delay_duration, isHistory);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("数据编织，createData存储异常， 模型标识:{}, 数据:{}, 是否同步:{}", identify, valuesList, isAsync);
            throw e;
        }
    }

    /**
     * 插入数据 (customPropertyId)
     *
     * @param rs
     * @param identify
     * @param valuesList
     * @param isAsync
     */
    @MethodService(description = "插入数据")
    public void createDataByTag(RecordSet rs, String identify, List<Map<String, Object>> valuesList, Boolean isAsync) {
        checkIdentifyCache(rs, identify);
        checkFieldCache(rs, identify);
        Map<String, String> fieldMap = identify2CustomPropertyIdFieldMap.get(identify);
        if (fieldMap != null && fieldMap.size() > 0) {
            for (Map<String, Object> value : valuesList) {
                for (String customPropertyId : fieldMap.keySet()) {
                    if (value.containsKey(customPropertyId)) {
                        value.put(fieldMap.get(customPropertyId), value.remove(customPropertyId));
                    }
                }
            }
        }
        createData(rs, identify, valuesList, isAsync, false);
    }

    /**
     * 插入数据
     *
     * @param rs
     * @param identify
     * @param valuesList
     */
    @MethodService(description = "异步插入数据")
    public void createDataAsync(RecordSet rs, String identify, List<Map<String, Object>> valuesList) {
        createData(rs, identify, valuesList, true, false);
    }


    public void checkIdentifyCache(RecordSet rs, String identify) {
        if (!identify2Map.containsKey(identify)) {
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", false);
            rs.getMeta().setArguments(arguments);

            List<Map<String, Object>> modelList = rs.search(Filter.equal("identify", identify), Arrays.asList("*"), 1, 0, null);
            if (CollectionUtils.isEmpty(modelList)) {
                return;
            }
            String unique_identify = MapUtils.getString(modelList.get(0), "unique_identify");
            String[] unique_identify_array = StringUtils.isBlank(unique_identify) ? new String[0] : unique_identify.split(",");
            Filter filterField = Filter.equal("data_model_id", modelList.get(0).get("id"));
            filterField.and(Filter.in("id", Arrays.asList(unique_identify_array)));
            List<Map<String, Object>> uniqueFieldList = rs.getMeta().get("iiot_data_field")
                    .search(filterField, Arrays.asList("*"), 10000, 0, null);
            if (CollectionUtils.isEmpty(uniqueFieldList)) {
                identify2UniqueFieldMap.put(identify, new ArrayList<>());
            } else {
                identify2UniqueFieldMap.put(identify, uniqueFieldList.stream().map(uniqueField ->
                        MapUtils.getString(uniqueField, "identify")).collect(Collectors.toList()));
            }
            identify2Map.put(identify, modelList.get(0));
        }
    }

    /**
     * 检查属性缓存
     *
     * @param rs
     * @param identify
     */
    public void checkFieldCache(RecordSet rs, String identify) {
        if (StringUtils.isBlank(identify)) {
            return;
        }
        if (identify2CustomPropertyIdFieldMap.containsKey(identify)) {
            return;
        }
        Map<String, Object> dataModel = identify2Map.get(identify);
        if (dataModel == null) {
            checkIdentifyCache(rs, identify);
            dataModel = identify2Map.get(identify);
        }
        if (dataModel == null) {
            return;
        }

        Filter filterField = Filter.equal("data_model_id", dataModel.get("id"));
        List<Map<String, Object>> fieldList = rs.getMeta().get("iiot_data_field").search(filterField, Arrays.asList("*"), 1000000, 0, null);
        if (CollectionUtils.isEmpty(fieldList)) {
            identify2CustomPropertyIdFieldMap.put(identify, new HashMap<>());
        } else {
            filterField.and(Filter.equal("type", "ModelProperty"));
            Map<String, String> customPropertyIdFieldMap = new HashMap<>();
            Set<String> fields = new HashSet<>();
            for (Map<String, Object> field : fieldList) {
                if ("ModelProperty".equals(field.get("type"))) {
                    String custom_property_id = MapUtils.getString(field, "custom_property_id");
                    customPropertyIdFieldMap.put(custom_property_id, MapUtils.getString(field, "identify"));

                }
                fields.add(MapUtils.getString(field, "identify"));
            }
            identify2FieldsMap.put(identify, fields);
            identify2FieldListMap.put(identify, fieldList);
            identify2CustomPropertyIdFieldMap.put(identify, customPropertyIdFieldMap);
        }
    }

    public static void removeIdentifyCacheByIdentify(Set<String> dataModelIdentify) {
        Meta meta = BaseContextHandler.getMeta();
        for (String identify : dataModelIdentify) {
            identify2Map.remove(identify);
            identify2UniqueFieldMap.remove(identify);
            identify2CustomPropertyIdFieldMap.remove(identify);
            identify2FieldsMap.remove(identify);
            identify2FieldListMap.remove(identify);
            meta.get("iiot_data_model").call("checkIdentifyCache", identify);
            meta.get("iiot_data_model").call("checkFieldCache", identify);
        }
    }

    public List<String> getUniqueFieldList(RecordSet rs, String identify) {
        checkIdentifyCache(rs, identify);
        List<String> unqueFieldList = identify2UniqueFieldMap.get(identify);
        if (CollectionUtils.isNotEmpty(unqueFieldList)) {
            return unqueFieldList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 过滤不存在的字段
     *
     * @param valuesList
     * @param identify
     * @return
     */
    private List<Map<String, Object>> filterNoFields(List<Map<String, Object>> valuesList, String identify) {
        Set<String> fieldList = identify2FieldsMap.get(identify);
        if (fieldList == null) {
            return new ArrayList<>();
        }
        Map<String, Object> dataModel = identify2Map.get(identify);
        String type = MapUtils.getString(dataModel, "type");

        Boolean time_series_store = MapUtils.getBoolean(dataModel, "time_series_store");
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            Set<String> fieldNamesByValue = new HashSet<>(values.keySet());
            if (time_series_store) {
                fieldNamesByValue.remove("time");
            }
            if ("thingDevice".equals(type)) {
                fieldNamesByValue.remove("entity_id");
            }
            Boolean exist = false;
            for (String fieldName : fieldNamesByValue) {
                if (fieldList.contains(fieldName)) {
                    exist = true;
                } else {
                    values.remove(fieldName);
                }
            }
            if (exist) {
                resultList.add(values);
            }
        }
        return resultList;
    }

    private void delayWindowHandler(RecordSet rs, String identify, Map<String, List<Map<String, Object>>> valuesMap, Integer store_delay_duration, Boolean isHistory) {
        for (String subTableName : valuesMap.keySet()) {
            List<Map<String, Object>> valuesList = valuesMap.get(subTableName);
            for (Map<String, Object> values : valuesList) {
                rs.getMeta().get("iiot_fabric_window_data_process")
                        .call("addWindowData", identify, values, store_delay_duration, isHistory);
            }

        }
    }
}
