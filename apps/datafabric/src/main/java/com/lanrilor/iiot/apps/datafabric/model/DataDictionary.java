/*
 * Stores and queries data-dictionary records whose columns are defined at runtime by a data model
 * row in iiot_data_model and its field rows in iiot_data_field. Each service looks up that model
 * and its fields, then validates and normalises the values. Writes, reads and counts go to
 * iiot_base_data_model when the model's time_series_store flag is false, and to
 * iiot_data_fabric_timeseries_store when it is true, always against the table "iiot_data_fabric_"
 * plus the model's identify. In time-series mode the record ID is the millisecond timestamp of the
 * "time" column: create returns it, searchOrigin writes it back into "id", and update, deleteData
 * and convertFilterId turn an ID back into a time. The three search services all run through
 * searchOrigin.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.datafabric.common.DateUtil;
import com.lanrilor.iiot.apps.datafabric.common.HexStringUtils;
import com.lanrilor.iiot.apps.datafabric.common.SystemFieldUtils;
import com.lanrilor.iiot.apps.datafabric.common.ValueUtils;
import com.lanrilor.iiot.apps.datafabric.common.enums.DataFieldTypeEnums;
import com.lanrilor.iiot.apps.datafabric.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the class with the engine as the data model iiot_data_dictionary; its services take
 * the current RecordSet and reach the other models through rs.getMeta().
 */
@Model(
        name = "iiot_data_dictionary",
        displayName = "数据字典模型",
        type = Model.ModelType.Data
)
public class DataDictionary extends BaseModel<DataDictionary> {

    /**
     * Used only by handlerAllGroupAndUngroupFilter, to log which dimension fields it found and
     * removed.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataDictionary.class);


    // 数据模型ID
    @Property(
            displayName = "数据模型ID",
            length = 64
    )
    private String data_model_id;
    /**
     * Maps each field identify of the linked data model to its value; create and update read this
     * map out of the incoming values and check it key by key.
     */
    @Property(
            displayName = "数据模型字段信息",
            length = 1280
    )
    private Map<String, Object> data_field_values;

    // 标签
    @Property(
            displayName = "标签",
            length = 1280
    )
    private List<String> tags;


    /**
     * 创建数据字典
     */
    @MethodService(
            name = "create",
            description = "新增数据字典"
    )
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // A null or empty list is rejected. Only the first map is processed, and any further
        // entries are ignored.
        if (CollectionUtils.isEmpty(valuesList))
            throw new AppException("参数【valuesList】需非空");
        Map<String, Object> values = valuesList.get(0);
        // 校验数据模型ID
        String dataModelId = MapUtils.getString(values, "data_model_id");
        // rs.getMeta().get(name) returns the RecordSet of another registered model, here the data
        // model table used to check the ID.
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // Looks up the model by ID with up to 10000 rows and no ordering; only the first row
        // returned is used below.
        List<Map<String, Object>> dataModelList = dataModelRs.search(
                Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"),
                10000,
                0,
                ""
        );
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty())
            throw new AppException(String.format("数据字典关联的数据模型【%s】不存在", dataModelId));
        Map<String, Object> dataModel = dataModelList.get(0);
        // Only models whose type is "dataDictionary" may own dictionary records. The same check is
        // repeated in update and deleteData.
        if (!MapUtils.getString(dataModel, "type").equals("dataDictionary"))
            throw new AppException(String.format("数据字典关联的数据模型【%s】非【数据字典】类型", dataModelId));
        // 数据模型字段
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(
                Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"),
                10000,
                0,
                ""
        );
        if (Objects.isNull(dataFieldList) || dataFieldList.isEmpty())
            throw new AppException(String.format("数据字典关联的数据模型【%s】没有配置字段", dataModelId));
        // Indexes field definitions by identify so each submitted key can be matched in one
        // lookup. Two field rows with the same identify make Collectors.toMap throw
        // IllegalStateException.
        Map<String, Map<String, Object>> dataFieldMap = dataFieldList.stream().collect(Collectors.toMap(item -> MapUtils.getString(item, "identify"), item -> item));
        // 校验业务数据
        Map<String, Object> dataFieldValues = MapUtils.getMap(values, "data_field_values");

        // Every put in this loop replaces the value of a key that is already present, so no
        // entries are added or removed while the map is being iterated.
        for (Map.Entry<String, Object> entry : dataFieldValues.entrySet()) {
            String dataFieldName = entry.getKey();
            Object dataFieldValue = entry.getValue();

            // 数据字段值格式化
            Map<String, Object> fieldMap = dataFieldMap.get(dataFieldName);
            if (fieldMap != null) {
                // Converts the raw value according to the field's type string. Keys with no field
                // definition skip this and are handled by the unknown-field check at the end of
                // the loop. dataFieldValue still holds the unconverted value for the link check
                // below.
                Object value = ValueUtils.changeValue(dataFieldValue, fieldMap.get("type").toString());
                dataFieldValues.put(dataFieldName, value);
            }
            // 链接字段值校验
            if (!SystemFieldUtils.isDataDictionarySysField(dataFieldName)) {
                Map<String, Object> dataField = MapUtils.getMap(dataFieldMap, dataFieldName);
                String dataFieldType = MapUtils.getString(dataField, "type");
                // Only the three link types can hold several IDs; every other type is left as
                // converted above.
                if (dataFieldType != null && (dataFieldType.equals("LinkThingDevice") || dataFieldType.equals("LinkBusiness") || dataFieldType.equals("LinkDictionary"))) {
                    // 校验一对多关系长度限制
                    Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
                    String er = MapUtils.getString(dataTypeExtend, "er");
                    // A OneToMany value must be a List of strings. It is joined with commas and
                    // its length is checked against string_length, which defaults to 50. For
                    // example, ["a1","b22"] becomes "a1,b22" with length 6, which passes. The
                    // joined string then replaces the list.
                    if (er.equals("OneToMany") && !Objects.isNull(dataFieldValue)) {
                        List<String> dataFieldValueList = (List<String>) dataFieldValue;
                        String finalFieldValue = String.join(",", dataFieldValueList);
                        Integer stringLength = MapUtils.getInteger(dataField, "string_length", 50);
                        if (finalFieldValue.length() > stringLength) {
                            throw new AppException(String.format("业务数据字段【%s】长度超过【%s】限制", dataFieldName, stringLength));
                        }
                        dataFieldValues.put(dataFieldName, finalFieldValue);
                    }
                }
            }
            // Any key that is neither a model field nor a system field aborts the create. Nothing
            // has been written yet at this point.
            if (!dataFieldMap.containsKey(dataFieldName) && !SystemFieldUtils.isDataDictionarySysField(dataFieldName))
                throw new AppException(String.format("数据字典关联的数据模型【%s】不存在字段【%s】", dataModelId, dataFieldName));
        }
        values.put("id", IdGenerator.nextId());
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        // Each data model has its own physical table, named from its identify, so identify values
        // decide which table is written.
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        List<Map<String, Object>> dataFieldValuesList = new ArrayList<>();
        dataFieldValuesList.add(dataFieldValues);
        String destSource = MapUtils.getString(dataModel, "dest_source");
        // A missing flag counts as false, so such models use the ordinary table path.
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // In the ordinary path the result of createData is returned as is, and the time and
            // hex handling below does not run.
            return (RecordSet) baseModelRs.call("createData", tableName, dataFieldValuesList);
        }

        // Time-series rows always need a time. A missing or null value is filled with the current
        // milliseconds, and that value becomes the record ID returned below.
        if (!dataFieldValues.containsKey("time") || dataFieldValues.get("time") == null) {
            dataFieldValues.put("time", System.currentTimeMillis());
        }
        // 文本字段16进制串存储
        List<Map<String, Object>> textFieldList = dataFieldList.stream().filter(bean -> {
            return "Text".equals(bean.get("type"));
        }).collect(Collectors.toList());
        if (textFieldList != null && !textFieldList.isEmpty()) {
            for (Map<String, Object> textField : textFieldList) {
                String textFieldName = MapUtils.getString(textField, "identify");
                if (dataFieldValues.containsKey(textFieldName) && dataFieldValues.get(textFieldName) != null) {
                    dataFieldValues.put(textFieldName, HexStringUtils.stringToHex(dataFieldValues.get(textFieldName).toString()));
                }
            }
        }
        // The row is written with the model's dest_source. The returned record is browsed by the
        // time value, so the caller gets the timestamp as its ID.
        rs.getMeta().get("iiot_data_fabric_timeseries_store").call("createDataToNormalTable", destSource, tableName, dataFieldValuesList);
        // 时序存储以时间戳作为记录ID
        return rs.browse(dataFieldValues.get("time") + "");
    }

    /**
     * 获取指定范围的数据
     */
    @MethodService(
            name = "search",
            description = "搜索数据字典"
    )
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Public entry point; all filtering and backend choice happens in searchOrigin.
        return searchOrigin(rs, filter, properties, limit, offset, order);
    }

    /**
     * Takes the data model ID out of the filter, checks that the model and its fields exist, and
     * then queries the matching backend with the remaining conditions.
     */
    private List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A null filter becomes an empty Filter, so CommonUtils always receives an object to read
        // the model ID from.
        if (Objects.isNull(filter))
            filter = new Filter();
        // 校验数据模型ID
        String dataModelId = CommonUtils.getDataModelIdByFilter(filter);
        filter = CommonUtils.removeDataModelIdByFilter(filter);
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(
                Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "dest_source", "time_series_store"),
                10000,
                0,
                ""
        );
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty())
            throw new AppException(String.format("数据字典关联的数据模型【%s】不存在", dataModelId));
        // 数据模型字段
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(
                Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"),
                10000,
                0,
                ""
        );
        // The message says it concerns a device model, but the check guards the dictionary's own
        // field list, which is needed to classify Decimal and Text columns below.
        if (CollectionUtils.isEmpty(dataFieldList)) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】没有配置字段", dataModelId));
        }
        // A null field list is passed here, so handlerAllGroupAndUngroupFilter only removes the
        // defaultDimensionId parameter and returns before any dimension handling.
        filter = handlerAllGroupAndUngroupFilter(filter, null);
        Map<String, Object> dataModel = dataModelList.get(0);
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        Filter filterData = CommonUtils.removeDataModelIdByFilter(filter);
        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        List<Map<String, Object>> dataList = null;
        // Copies properties so removing "id" for the time-series store leaves the caller's list
        // unchanged. A null properties list fails here.
        List<String> propertiesBySearch = new ArrayList<>(properties);
        if (!isTimeSeriesStore) {
            dataList = (List<Map<String, Object>>) baseModelRs.call("searchData", tableName, filterData, propertiesBySearch, limit, offset, order);
        } else {
            // The time-series store is queried without "id", because the ID is rebuilt from "time"
            // after the query.
            propertiesBySearch.remove("id");
            // The ID is read from the filter before the copy. Only when it is non-empty are id
            // conditions rewritten into time conditions on the copy.
            String id = (String) filter.getParameter("id");
            Filter filterDataTemp = Filter.copyTo(filterData);
            if (StringUtils.isNotEmpty(id)) {
                filterDataTemp = convertFilterId(filterDataTemp);
            }
            // The time range of the filter is checked by the data model service before the store
            // is queried.
            dataModelRs.call("checkTimeFilterRange", filterDataTemp);//检查时间范围
            List<String> decimalPropertyList = new ArrayList<>();
            List<String> textPropertyList = new ArrayList<>();
            // Collects field identifies of the BigDecimal and Text types so the store can apply
            // its per-type handling, such as reading back the hex-encoded text.
            for (Map<String, Object> dataField : dataFieldList) {//区分浮点型和文本(特殊处理)
                if (DataFieldTypeEnums.TYPE_BIGDECIMAL.getType().equals(MapUtils.getString(dataField, "type"))) {
                    decimalPropertyList.add(MapUtils.getString(dataField, "identify"));
                }
                if (DataFieldTypeEnums.TYPE_TEXT.getType().equals(MapUtils.getString(dataField, "type"))) {
                    textPropertyList.add(MapUtils.getString(dataField, "identify"));
                }
            }
            // A type key is added only when at least one field of that type exists, so a model
            // with neither sends an empty map.
            Map<String, List<String>> type2PropertyList = new HashMap<>();
            if (decimalPropertyList.size() > 0) {
                type2PropertyList.put("Decimal", decimalPropertyList);
            }
            if (textPropertyList.size() > 0) {
                type2PropertyList.put("Text", textPropertyList);
            }
            dataList = (List<Map<String, Object>>) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("searchData", destSource, tableName, filterDataTemp, propertiesBySearch, limit, offset, order, type2PropertyList);
            // A null result becomes an empty list, so callers never receive null from the
            // time-series path.
            if (dataList == null) {
                dataList = new ArrayList<>();
            }
            for (Map<String, Object> dataItem : dataList) {
                // Each row's time string is turned into milliseconds and stored as its string ID.
                // For example, a row whose time converts to 1000 gets id "1000", the same form
                // create returns and update and deleteData parse.
                Long timestamp = DateUtil.toTimeMillis((String) dataItem.get("time"));
                dataItem.put("id", timestamp + "");
            }
        }
        return dataList;
    }


    /**
     * 获取指定范围的数据，链接字段转为名称
     */
    @MethodService(
            name = "searchWithName",
            description = "搜索业务数据, 名称转换"
    )
    public List<Map<String, Object>> searchWithName(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Makes sure every row carries its ID by adding "id" to the caller's own list unless "*"
        // is requested. An unmodifiable list makes add throw UnsupportedOperationException.
        if (!properties.contains("id") && !properties.contains("*")) {//添加主键查询
            properties.add("id");
        }
        List<Map<String, Object>> dataList = searchOrigin(rs, filter, properties, limit, offset, order);
        // 转换如果是连接字段转为名称展示
        String dataModelId = (String) filter.getParameter("data_model_id");
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        // The field definitions are loaded again here, because changeLinkIdToName needs them to
        // know which columns are links.
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(
                Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"),
                10000,
                0,
                ""
        );
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // The data model service replaces link IDs in the rows with display names and returns the
        // list that is handed back.
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeLinkIdToName", dataFieldList, dataList);
        return dataList;
    }

    /**
     * 获取指定范围的数据，链接字段ID转为对象
     */
    @MethodService(
            name = "searchWithObject",
            description = "搜索业务数据, ID转对象"
    )
    public List<Map<String, Object>> searchWithObject(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Same steps as searchWithName, but "id" is not added to the requested properties.
        List<Map<String, Object>> dataList = searchOrigin(rs, filter, properties, limit, offset, order);
        // 如果是连接字段则转为对象展示
        String dataModelId = (String) filter.getParameter("data_model_id");
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(
                Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"),
                10000,
                0,
                ""
        );
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // Link IDs are expanded into objects by the data model service rather than into names.
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeLinkIdToObject", dataFieldList, dataList);

        return dataList;
    }


    /**
     * 统计
     */
    @MethodService(
            name = "count",
            description = "统计业务数据"
    )
    public long count(RecordSet rs, Filter filter) {
        // Resolves the model the same way searchOrigin does but skips the field lookup, because
        // counting needs no per-type handling.
        if (Objects.isNull(filter))
            filter = new Filter();
        // 校验数据模型ID
        String dataModelId = CommonUtils.getDataModelIdByFilter(filter);
        filter = CommonUtils.removeDataModelIdByFilter(filter);
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(
                Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "time_series_store", "dest_source"),
                10000,
                0,
                ""
        );
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty())
            throw new AppException(String.format("业务数据关联的数据模型【%s】不存在", dataModelId));
        // With a null field list this only strips defaultDimensionId from the filter.
        filter = handlerAllGroupAndUngroupFilter(filter, null);
        Map<String, Object> dataModel = dataModelList.get(0);
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // The backend result is cast to Long and unboxed into the long return value.
            return (Long) baseModelRs.call("countData", tableName, filter);
        }
        return (Long) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("countData", destSource, tableName, filter);
    }


    /**
     * Applies the defaultDimensionId switch. Absent or empty, the filter is returned unchanged.
     * Otherwise the switch is removed and each field whose data_type_extend has a dimension_id is
     * handled: DEFAULT_ALL drops any condition on that field, and DEFAULT_NONE replaces it with an
     * is-null condition. Every caller in this class passes a null field list, so only the removal
     * step runs.
     */
    private Filter handlerAllGroupAndUngroupFilter(Filter filterData, List<Map<String, Object>> dataFieldList) {
        String defaultDimensionId = (String) filterData.getParameter("defaultDimensionId");
        if (StringUtils.isEmpty(defaultDimensionId)) {
            return filterData;
        }
        filterData = CommonUtils.removeFieldByFilter(filterData, "defaultDimensionId");//移除该参数defaultDimensionId
        // Without field definitions no dimension fields can be found, so only the removal of the
        // switch takes effect.
        if (CollectionUtils.isEmpty(dataFieldList)) return filterData;
        Set<String> dimensionDataFieldIdentify = new HashSet<>();
        for (Map<String, Object> dataField : dataFieldList) {
            Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
            String dimensionId = MapUtils.getString(dataTypeExtend, "dimension_id");
            if (StringUtils.isNotEmpty(dimensionId)) {
                dimensionDataFieldIdentify.add(MapUtils.getString(dataField, "identify"));
            }
        }
        if (CollectionUtils.isNotEmpty(dimensionDataFieldIdentify)) {
            logger.info("{} -> handlerAllGroupAndUngroupFilter 找到维度字段[{}]", "iiot_thing_device", JSON.toJSONString(dimensionDataFieldIdentify));
            for (String dimensionIdentity : dimensionDataFieldIdentify) {
                // For example, with DEFAULT_ALL a condition on dimension field "line" is removed,
                // so rows from every group match. With DEFAULT_NONE it becomes "line is null", so
                // only ungrouped rows match.
                if ("DEFAULT_ALL".equals(defaultDimensionId)) {
                    Object parameter = filterData.getParameter(dimensionIdentity);
                    if (!Objects.isNull(parameter)) {
                        filterData = CommonUtils.removeFieldByFilter(filterData, dimensionIdentity);
                        logger.info("{} -> handlerAllGroupAndUngroupFilter 查询全部分组，移除filter中的维度字段[{}]", "iiot_thing_device", dimensionIdentity);
                    }
                } else if ("DEFAULT_NONE".equals(defaultDimensionId)) {
                    filterData = CommonUtils.removeFieldByFilter(filterData, dimensionIdentity);
                    filterData = filterData.and(Filter.equalNull(dimensionIdentity));
                }
            }
        }
        return filterData;
    }


    /**
     * 更新数据字典
     */
    @MethodService(
            name = "update",
            description = "更新数据字典"
    )
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Exactly one record must be selected, because its ID identifies the row to update.
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1)
            throw new AppException("请选择数据字典");
        // 校验数据模型ID
        String dataModelId = MapUtils.getString(values, "data_model_id");
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(
                Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"),
                10000,
                0,
                ""
        );
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty())
            throw new AppException(String.format("数据字典关联的数据模型【%s】不存在", dataModelId));
        Map<String, Object> dataModel = dataModelList.get(0);
        if (!MapUtils.getString(dataModel, "type").equals("dataDictionary"))
            throw new AppException(String.format("数据字典关联的数据模型【%s】非【数据字典】类型", dataModelId));
        // 数据模型字段
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(
                Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"),
                10000,
                0,
                ""
        );
        if (Objects.isNull(dataFieldList) || dataFieldList.isEmpty())
            throw new AppException(String.format("数据字典关联的数据模型【%s】不存在字段", dataModelId));
        Map<String, Map<String, Object>> dataFieldMap = dataFieldList.stream().collect(Collectors.toMap(item -> MapUtils.getString(item, "identify"), item -> item));
        // 校验业务数据
        Boolean timeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        Map<String, Object> dataFieldValues = MapUtils.getMap(values, "data_field_values");

        // Unlike create, values are not passed through ValueUtils.changeValue here. Only link
        // fields are joined and checked.
        for (Map.Entry<String, Object> entry : dataFieldValues.entrySet()) {
            String dataFieldName = entry.getKey();
            Object dataFieldValue = entry.getValue();

            if (timeSeriesStore && "time".equals(dataFieldName)) {
                continue;
            }
            // 链接字段值校验
            if (!SystemFieldUtils.isDataDictionarySysField(dataFieldName)) {
                Map<String, Object> dataField = MapUtils.getMap(dataFieldMap, dataFieldName);
                String dataFieldType = MapUtils.getString(dataField, "type");
                if (dataFieldType != null && (dataFieldType.equals("LinkThingDevice") || dataFieldType.equals("LinkBusiness") || dataFieldType.equals("LinkDictionary"))) {
                    // 校验一对多关系长度限制
                    Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
                    String er = MapUtils.getString(dataTypeExtend, "er");
                    if (er.equals("OneToMany") && !Objects.isNull(dataFieldValue)) {
                        List<String> dataFieldValueList = (List<String>) dataFieldValue;
                        String finalFieldValue = String.join(",", dataFieldValueList);
                        Integer stringLength = MapUtils.getInteger(dataField, "string_length", 50);
                        if (finalFieldValue.length() > stringLength) {
                            throw new AppException(String.format("业务数据字段【%s】长度超过【%s】限制", dataFieldName, stringLength));
                        }
                        dataFieldValues.put(dataFieldName, finalFieldValue);
                    }
                }
            }
            if (!dataFieldMap.containsKey(dataFieldName) && !SystemFieldUtils.isDataDictionarySysField(dataFieldName))
                throw new AppException(String.format("数据字典关联的数据模型【%s】不存在字段【%s】", dataModelId, dataFieldName));
        }
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // Ordinary storage updates the row whose ID is the selected record's ID.
            baseModelRs.browse(rs.getId()).call("updateData", tableName, dataFieldValues);
        } else {
            // 转换时间类型
            if (dataFieldValues.containsKey("time") && dataFieldValues.get("time") != null) {
                // A submitted time is reformatted to a millisecond time string. Otherwise the time
                // is rebuilt from the record ID, which in this mode is the timestamp.
                dataFieldValues.put("time", DateUtil.formatTimeStrMilliSecond(dataFieldValues.get("time").toString()));
            } else {
                // 时序存储的记录ID为时间戳
                dataFieldValues.put("time", DateUtil.formatDateMilliSecond(Long.parseLong(rs.getId())));
            }
            // 文本字段16进制串存储
            List<Map<String, Object>> textFieldList = dataFieldList.stream().filter(bean -> {
                return "Text".equals(bean.get("type"));
            }).collect(Collectors.toList());
            if (textFieldList != null && !textFieldList.isEmpty()) {
                for (Map<String, Object> textField : textFieldList) {
                    String textFieldName = MapUtils.getString(textField, "identify");
                    if (dataFieldValues.containsKey(textFieldName) && dataFieldValues.get(textFieldName) != null) {
                        dataFieldValues.put(textFieldName, HexStringUtils.stringToHex(dataFieldValues.get(textFieldName).toString()));
                    }
                }
            }
            List<Map<String, Object>> dataFieldValuesList = new ArrayList<>();
            dataFieldValuesList.add(dataFieldValues);
            // The update is written through the same call create uses, with the row keyed by its
            // time value.
            rs.getMeta().get("iiot_data_fabric_timeseries_store").call("createDataToNormalTable", destSource, tableName, dataFieldValuesList);
        }

        return rs;
    }

    /**
     * 删除数据字典
     */
    @MethodService(
            name = "deleteData",
            description = "删除数据字典"
    )
    public RecordSet deleteData(RecordSet rs, String dataModelId) {
        // At least one record must be selected; each selected ID is deleted.
        if (Objects.isNull(rs) || !rs.any())
            throw new AppException("请选择数据字典");
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(
                Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"),
                10000,
                0,
                ""
        );
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty())
            throw new AppException(String.format("数据字典关联的数据模型【%s】不存在", dataModelId));
        Map<String, Object> dataModel = dataModelList.get(0);
        if (!MapUtils.getString(dataModel, "type").equals("dataDictionary"))
            throw new AppException(String.format("数据字典关联的数据模型【%s】非【数据字典】类型", dataModelId));
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // Delete permission is checked by the data model service only in the ordinary path,
            // before any row is removed.
            dataModelRs.call("checkDeleteDataPermission", dataModelId, Arrays.asList(rs.getIds()));
            baseModelRs.browse(rs.getIds()).call("deleteData", tableName);
        } else {
            // 时序存储的记录ID为时间戳
            String[] times = rs.getIds();
            for (String time : times) {
                Long timestamp = Long.parseLong(time);
                String timeStr = DateUtil.formatDateMilliSecond(timestamp);
                Filter filter = Filter.equal("time", timeStr);
                rs.getMeta().get("iiot_data_fabric_timeseries_store").call("deleteData", destSource, tableName, filter);
            }
        }

        return rs;

    }

    /**
     * 获取模型视图
     */
    @MethodService(
            name = "getModelView",
            description = "获取数据字典模型视图"
    )
    public Map<String, Object> getModelView(RecordSet rs, String dataModelId) {
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // Passes this model's own name so the data model service builds the view for dictionary
        // records.
        return (Map<String, Object>) dataModelRs.call("getModelView", dataModelId, rs.getModel().getName());
    }

    /**
     * 获取数据字典列表
     */
    @MethodService(
            name = "getModelList",
            description = "获取数据字典模型列表（含维度）"
    )
    public List<Map<String, Object>> getModelList(RecordSet rs, Filter filter) {
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // The filter is forwarded unchanged; listing models is done entirely by the data model
        // service.
        return (List<Map<String, Object>>) dataModelRs.call("getModelList", filter);
    }

    // 将 id 等值条件转换为对应时间戳的 time 条件
    private Filter convertFilterId(Filter filter) {
        // Changes only top-level FilterOp entries in place; any other kind of entry is left as it
        // is. For example, the condition id = "1000" becomes time equal to the millisecond time
        // string formatted from 1000.
        if (filter == null || filter.isEmpty()) {
            return filter;
        }
        for (int i = 0; i < filter.size(); i++) {
            Object filterOp = filter.get(i);
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                String op = child.getOp();
                Object value = child.getValue();
                if ("id".equals(field) && "=".equals(op)) {
                    String id = value.toString();
                    Long timestamp = Long.parseLong(id);
                    String timeStr = DateUtil.formatDateMilliSecond(timestamp);
                    child.setField("time");
                    child.setValue(timeStr);
                }
            }
        }
        return filter;
    }

}
