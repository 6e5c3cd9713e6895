/*
 * Implements the "iiot_business" data model, which stores and queries business records whose
 * columns are defined by a row in iiot_data_model and its rows in iiot_data_field. Each operation
 * loads that model, builds the table name "iiot_data_fabric_" plus the model's identify, and then
 * takes one of two paths based on the time_series_store flag. When the flag is false, work goes to
 * iiot_base_data_model. When it is true, work goes to iiot_data_fabric_timeseries_store, using
 * dest_source. In time-series mode a record's id is its time in epoch milliseconds as a string:
 * searches rebuild id from time, and update and delete turn ids back into time strings. search,
 * searchWithName and searchWithObject all go through searchOrigin.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.datafabric.common.DateUtil;
import com.lanrilor.iiot.apps.datafabric.common.HexStringUtils;
import com.lanrilor.iiot.apps.datafabric.common.SystemFieldUtils;
import com.lanrilor.iiot.apps.datafabric.common.ValueUtils;
import com.lanrilor.iiot.apps.datafabric.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.nio.charset.StandardCharsets;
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
 * Registered as a data model under this name; every sibling model used below is fetched by name
 * through rs.getMeta().get(...).
 */
@Model(name = "iiot_business", type = Model.ModelType.Data, displayName = "业务数据模型")
public class DataBusiness extends BaseModel<DataBusiness> {

    private static final Logger logger = LoggerFactory.getLogger(DataBusiness.class);

    @Property(displayName = "业务数据模型ID", length = 64)
    private String data_model_id;

    @Property(displayName = "业务数据模型字段信息", length = 1280)
    private Map<String, Object> data_field_values;

    @Property(displayName = "标签", length = 1280)
    private List<String> tags;

    @MethodService(name = "create", description = "新增业务数据")
    public RecordSet create(RecordSet rs, final List<Map<String, Object>> valuesList) {
        // Fails before any lookup, so an empty or null list never reaches valuesList.get(0).
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("参数【valuesList】需非空");
        }
        // Any maps after the first one in valuesList are ignored.
        final Map<String, Object> values = valuesList.get(0);
        String dataModelId = MapUtils.getString(values, "data_model_id");

        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId), Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】不存在", dataModelId));
        }

        Map<String, Object> dataModel = dataModelList.get(0);
        // Only models whose type is exactly "businessData" may hold business records; other model
        // types are refused here.
        if (!MapUtils.getString(dataModel, "type").equals("businessData")) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】非【业务数据】类型", dataModelId));
        }

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId), Collections.singletonList("*"), 10000, 0, "");
        if (Objects.isNull(dataFieldList) || dataFieldList.isEmpty()) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】没有配置字段", dataModelId));
        }

        // Indexes field definitions by identify for lookups inside the loop; if two fields share
        // an identify, Collectors.toMap throws IllegalStateException.
        Map<String, Map<String, Object>> dataFieldMap = dataFieldList.stream().collect(Collectors.toMap(item -> MapUtils.getString(item, "identify"), item -> item));
        Map<String, Object> dataFieldValues = MapUtils.getMap(values, "data_field_values");
        // Each put inside this loop replaces the value of the key currently being visited, so the
        // key set stays the same during iteration.
        for (Map.Entry<String, Object> entry : dataFieldValues.entrySet()) {
            String dataFieldName = entry.getKey();
            Object dataFieldValue = entry.getValue();

            Map<String, Object> fieldMap = dataFieldMap.get(dataFieldName);
            if (fieldMap != null) {
                // The value is converted according to the field's declared type through
                // ValueUtils.changeValue; keys with no field definition keep their raw value.
                Object value = ValueUtils.changeValue(dataFieldValue, fieldMap.get("type").toString());
                // dataFieldValue still holds the pre-conversion value, and that value is what the
                // link check below casts and joins.
                dataFieldValues.put(dataFieldName, value);
            }

            // System fields recognised by SystemFieldUtils skip both the link flattening and the
            // unknown-field check.
            if (!SystemFieldUtils.isBusinessDataSysField(dataFieldName)) {
                // 从数据字段中获取，如果直接从表中获取，没有该字段的类型也验证不了
                Map<String, Object> dataField = MapUtils.getMap(dataFieldMap, dataFieldName);
                // For a key with no definition, dataField is null, so the type is null and the
                // link branch is skipped; the check at the end of the loop then rejects the key.
                String dataFieldType = MapUtils.getString(dataField, "type");
                if ("LinkThingDevice".equals(dataFieldType)
                        || "LinkBusiness".equals(dataFieldType)
                        || "LinkDictionary".equals(dataFieldType)) {
                    Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
                    String er = MapUtils.getString(dataTypeExtend, "er");
                    // A OneToMany link arrives as a list of ids and is stored as one comma-joined
                    // string, e.g. ["a1","b2"] becomes "a1,b2", which is 5 characters long.
                    if (er.equals("OneToMany") && !Objects.isNull(dataFieldValue)) {
                        List<String> dataFieldValueList = (List<String>) dataFieldValue;
                        String finalFieldValue = String.join(",", dataFieldValueList);
                        // When the field defines no string_length, the limit is 50 characters; the
                        // joined string is measured against it, including the commas.
                        Integer stringLength = MapUtils.getInteger(dataField, "string_length", 50);
                        if (finalFieldValue.length() > stringLength) {
                            throw new AppException(String.format("业务数据字段【%s】长度超过【%s】限制", dataFieldName, stringLength));
                        }
                        dataFieldValues.put(dataFieldName, finalFieldValue);
                    }
                }
            }

            // Runs after the conversion and link steps, so a key that matches no field and is not
            // a system field fails the whole create.
            if (!dataFieldMap.containsKey(dataFieldName) && !SystemFieldUtils.isBusinessDataSysField(dataFieldName)) {
                throw new AppException(String.format("业务数据关联的数据模型【%s】不存在字段【%s】", dataModelId, dataFieldName));
            }
        }

        values.put("id", IdGenerator.nextId());

        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        // The physical table name comes from the model's identify, e.g. identify "pump" gives
        // "iiot_data_fabric_pump".
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        List<Map<String, Object>> dataFieldValuesList = new ArrayList<>();
        dataFieldValuesList.add(dataFieldValues);

        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        // Relational path: only the field values are passed to createData, as a single-element
        // list.
        if (!isTimeSeriesStore) {
            return (RecordSet) baseModelRs.call("createData", tableName, dataFieldValuesList);
        } else {
            String subTable = tableName + "_sub";
            // Time-series rows are keyed by time, so a missing or null time is filled with the
            // current epoch milliseconds.
            if (!dataFieldValues.containsKey("time") || dataFieldValues.get("time") == null) {
                dataFieldValues.put("time", System.currentTimeMillis());
            }
            // Text fields are turned into hex strings with HexStringUtils.stringToHex before the
            // time-series write; null values are left as they are.
            List<Map<String, Object>> textFieldList = dataFieldList.stream().filter(bean -> "Text".equals(bean.get("type"))).collect(Collectors.toList());
            if (textFieldList != null && !textFieldList.isEmpty()) {
                for (Map<String, Object> textField : textFieldList) {
                    String textFieldName = MapUtils.getString(textField, "identify");
                    if (dataFieldValues.containsKey(textFieldName) && dataFieldValues.get(textFieldName) != null) {
                        dataFieldValues.put(textFieldName, HexStringUtils.stringToHex(dataFieldValues.get(textFieldName).toString()));
                    }
                }
            }
            // The time-series write is routed to the model's dest_source.
            rs.getMeta().get("iiot_data_fabric_timeseries_store")
                    .call("createDataToNormalTable", destSource, tableName, dataFieldValuesList);

            // The returned record set is browsed by the row's time rendered as a string, which
            // serves as its id in time-series mode, e.g. time 1500 becomes id "1500".
            return rs.browse(dataFieldValues.get("time") + "");
        }
    }

    @MethodService(name = "search", description = "搜索业务数据")
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        return searchOrigin(rs, filter, properties, limit, offset, order, false);
    }

    /**
     * Shared search core. It chooses the data model from the filter, strips the model-selection
     * conditions, applies dimension rules, queries the right store, and finally runs
     * changeDecimalScala over the rows.
     */
    private List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties,
                                                   Integer limit, Integer offset, String order, Boolean decimalToString) {
        // A null filter becomes an empty Filter, so the parameter lookups below can always run.
        filter = Objects.isNull(filter) ? new Filter() : filter;
        // A null flag defaults to true here, while the public search passes false explicitly.
        decimalToString = decimalToString == null ? true : decimalToString;

        Filter filterModel = null;
        // A data_model_id condition takes priority and is removed from the filter. Without one, an
        // identify parameter selects the model, and identify is removed in either case so it never
        // reaches the data table.
        String dataModelId = CommonUtils.getDataModelIdByFilter(filter);
        if (StringUtils.isNotBlank(dataModelId)) {
            filterModel = Filter.equal("id", dataModelId);
            filter = CommonUtils.removeDataModelIdByFilter(filter);
        } else {
            String identify = (String) filter.getParameter("identify");
            if (StringUtils.isNotBlank(identify)) {
                filterModel = Filter.equal("identify", identify);
            }
            filter = CommonUtils.removeFieldByFilter(filter, "identify");
        }
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // If neither id nor identify was given, filterModel stays null and the first model
        // returned is used.
        List<Map<String, Object>> dataModelList = dataModelRs.search(filterModel, Arrays.asList("*"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            return new ArrayList<>();
        }
        // When the model was found by identify or by no condition, its id is taken from the first
        // match and used for the field lookup.
        if (StringUtils.isBlank(dataModelId)) {
            dataModelId = MapUtils.getString(dataModelList.get(0), "id");
        }

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId), Collections.singletonList("*"), 10000, 0, "");
        // A model with no fields yields no rows instead of an error.
        if (CollectionUtils.isEmpty(dataFieldList)) {
            return new ArrayList<>();
        }
        filter = handlerAllGroupAndUngroupFilter(filter, dataFieldList);

        Map<String, Object> dataModel = dataModelList.get(0);
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        // Applied again because the identify branch did not remove a data_model_id condition.
        Filter filterData = CommonUtils.removeDataModelIdByFilter(filter);
        List<Map<String, Object>> dataList = null;

        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        // A new list is built, so removing "id" below does not change the caller's properties
        // list.
        List<String> propertiesBySearch = new ArrayList<>(properties);
        if (!isTimeSeriesStore) {
            dataList = (List) baseModelRs.call("searchData", tableName, filterData, propertiesBySearch, limit, offset, order);
        } else {
            // Time-series rows are requested without "id"; the id is rebuilt from time at the end
            // of this branch.
            propertiesBySearch.remove("id");
            // The id is read from the filter before the copy is made, and it only decides whether
            // the id-to-time conversion runs.
            String id = (String) filter.getParameter("id");
            Filter filterDataTemp = Filter.copyTo(filterData);
            if (StringUtils.isNotEmpty(id)) {
                // An id equality condition is rewritten into a time condition, since time is the
                // key in the time-series store.
                filterDataTemp = convertFilterId(filterDataTemp);
            }
            // checkTimeFilterRange receives the already converted filter, so an id condition is
            // seen as a time condition.
            dataModelRs.call("checkTimeFilterRange", filterDataTemp);
            List<String> decimalPropertyList = new ArrayList<>();
            List<String> textPropertyList = new ArrayList<>();
            // Collects the identifies of BigDecimal and Text fields so the store can treat those
            // columns by type.
            for (Map<String, Object> dataField : dataFieldList) {
                if ("BigDecimal".equals(MapUtils.getString(dataField, "type"))) {
                    decimalPropertyList.add(MapUtils.getString(dataField, "identify"));
                }
                if ("Text".equals(MapUtils.getString(dataField, "type"))) {
                    textPropertyList.add(MapUtils.getString(dataField, "identify"));
                }
            }

            // Only non-empty lists are added, under the keys "Decimal" and "Text"; a model with
            // neither type sends an empty map.
            Map<String, List<String>> type2PropertyList = new HashMap<>();
            if (decimalPropertyList.size() > 0) {
                type2PropertyList.put("Decimal", decimalPropertyList);
            }
            if (textPropertyList.size() > 0) {
                type2PropertyList.put("Text", textPropertyList);
            }
            dataList = (List) rs.getMeta().get("iiot_data_fabric_timeseries_store")
                    .call("searchData", destSource, tableName, filterDataTemp, propertiesBySearch, limit, offset, order, type2PropertyList);
            // A null result from the store becomes an empty list, so the id loop and
            // changeDecimalScala always get a list.
            if (dataList == null) {
                dataList = new ArrayList<>();
            }
            // Each row's id is set to its time as epoch milliseconds in text, matching the ids
            // that create returns and that update and delete parse. The time value must be a
            // String because of the cast.
            for (Map<String, Object> dataItem : dataList) {
                Long timestamp = DateUtil.toTimeMillis((String) dataItem.get("time"));
                dataItem.put("id", timestamp + "");
            }
        }

        // Runs for both store paths, passing the field definitions and the decimalToString flag.
        dataList = (List) dataModelRs.call("changeDecimalScala", dataFieldList, dataList, decimalToString);
        return dataList;
    }

    @MethodService(name = "searchWithName", description = "搜索业务数据, 名称转换")
    public List<Map<String, Object>> searchWithName(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Adds "id" to the caller's list unless "id" or "*" is already requested, so properties
        // must be a mutable list.
        if (!properties.contains("id") && !properties.contains("*")) {
            properties.add("id");
        }
        // Field definitions are looked up by the model the filter selects, resolved the same way
        // as in search.
        String dataModelId = resolveDataModelId(rs, filter);
        List<Map<String, Object>> dataList = searchOrigin(rs, filter, properties, limit, offset, order, true);
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        // Field definitions are fetched again here because searchOrigin does not return them.
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId), Collections.singletonList("*"), 10000, 0, "");
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeLinkIdToName", dataFieldList, dataList);

        return dataList;
    }

    @MethodService(name = "searchWithObject", description = "搜索业务数据, ID转对象")
    public List<Map<String, Object>> searchWithObject(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String dataModelId = resolveDataModelId(rs, filter);
        List<Map<String, Object>> dataList = searchOrigin(rs, filter, properties, limit, offset, order, true);
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId), Collections.singletonList("*"), 10000, 0, "");
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeLinkIdToObject", dataFieldList, dataList);

        return dataList;
    }

    /**
     * Chooses a model the same way searchOrigin does, first by data_model_id and then by identify,
     * but it never modifies the filter. It returns null when no model matches.
     */
    private String resolveDataModelId(RecordSet rs, Filter filter) {
        Filter f = Objects.isNull(filter) ? new Filter() : filter;
        String dataModelId = CommonUtils.getDataModelIdByFilter(f);
        if (StringUtils.isNotBlank(dataModelId)) {
            return dataModelId;
        }
        String identify = (String) f.getParameter("identify");
        Filter filterModel = StringUtils.isNotBlank(identify) ? Filter.equal("identify", identify) : null;
        List<Map<String, Object>> dataModelList = rs.getMeta().get("iiot_data_model").search(filterModel, Arrays.asList("*"), 10000, 0, "");
        return CollectionUtils.isEmpty(dataModelList) ? null : MapUtils.getString(dataModelList.get(0), "id");
    }

    @MethodService(name = "count", description = "统计业务数据")
    public long count(RecordSet rs, Filter filter) {
        filter = Objects.isNull(filter) ? new Filter() : filter;
        String dataModelId = CommonUtils.getDataModelIdByFilter(filter);
        filter = CommonUtils.removeDataModelIdByFilter(filter);
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId), Arrays.asList("id", "name", "identify", "time_series_store", "dest_source"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】不存在", dataModelId));
        }
        // The model's fields are passed so dimension conditions are handled the same way as in
        // search.
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId), Collections.singletonList("*"), 10000, 0, "");
        // If the model has no fields, this call only removes defaultDimensionId and leaves the
        // other conditions as they are.
        filter = handlerAllGroupAndUngroupFilter(filter, dataFieldList);
        Map<String, Object> dataModel = dataModelList.get(0);
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);

        if (!isTimeSeriesStore) {
            // The relational and time-series countData results are both cast to Long and then
            // unboxed to long.
            return (Long) baseModelRs.call("countData", tableName, filter);
        } else {
            return (Long) rs.getMeta().get("iiot_data_fabric_timeseries_store")
                    .call("countData", destSource, tableName, filter);
        }
    }

    /**
     * Applies a defaultDimensionId parameter to every field whose data_type_extend has a non-empty
     * dimension_id. DEFAULT_ALL removes each such field's condition if one exists, and
     * DEFAULT_NONE replaces it with an is-null test. Example: field "line" with filter line = A
     * and DEFAULT_NONE ends up as line IS NULL. Any other value only removes defaultDimensionId,
     * and a filter without that parameter is returned unchanged.
     */
    private Filter handlerAllGroupAndUngroupFilter(Filter filterData, List<Map<String, Object>> dataFieldList) {
        String defaultDimensionId = (String) filterData.getParameter("defaultDimensionId");
        if (StringUtils.isNotEmpty(defaultDimensionId)) {
            // The marker parameter is removed first, so it never reaches the data store whatever
            // value it had.
            filterData = CommonUtils.removeFieldByFilter(filterData, "defaultDimensionId");
            if (CollectionUtils.isEmpty(dataFieldList)) {
                return filterData;
            }

            // A set holds each dimension identify once, even if several fields share it.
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
                    // DEFAULT_ALL widens the query to every group by dropping the dimension
                    // condition.
                    if ("DEFAULT_ALL".equals(defaultDimensionId)) {
                        Object parameter = filterData.getParameter(dimensionIdentity);
                        if (!Objects.isNull(parameter)) {
                            filterData = CommonUtils.removeFieldByFilter(filterData, dimensionIdentity);
                            logger.info("{} -> handlerAllGroupAndUngroupFilter 查询全部分组，移除filter中的维度字段[{}]", "iiot_thing_device", dimensionIdentity);
                        }
                        continue;
                    }

                    if ("DEFAULT_NONE".equals(defaultDimensionId)) {
                        // The existing condition on the dimension field is removed before the
                        // is-null test is added, so the two cannot combine into an empty result.
                        filterData = CommonUtils.removeFieldByFilter(filterData, dimensionIdentity);
                        filterData = filterData.and(Filter.equalNull(dimensionIdentity));
                    }
                }
            }
        }
        return filterData;
    }

    @MethodService(name = "update", description = "更新业务数据")
    public RecordSet update(RecordSet rs, final Map<String, Object> values) {
        // Rejects a null record set, an empty one, or one with more than one record.
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择业务数据");
        }
        String dataModelId = MapUtils.getString(values, "data_model_id");

        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId), Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】不存在", dataModelId));
        }

        Map<String, Object> dataModel = dataModelList.get(0);
        if (!MapUtils.getString(dataModel, "type").equals("businessData")) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】非【业务数据】类型", dataModelId));
        }

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId), Collections.singletonList("*"), 10000, 0, "");
        if (Objects.isNull(dataFieldList) || dataFieldList.isEmpty()) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】不存在字段", dataModelId));
        }

        Map<String, Map<String, Object>> dataFieldMap = dataFieldList.stream().collect(Collectors.toMap(item -> MapUtils.getString(item, "identify"), item -> item));
        Boolean timeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        Map<String, Object> dataFieldValues = MapUtils.getMap(values, "data_field_values");
        for (Map.Entry<String, Object> entry : dataFieldValues.entrySet()) {
            String dataFieldName = entry.getKey();
            Object dataFieldValue = entry.getValue();

            // For time-series models, time skips the field checks here because it is normalised
            // separately below.
            if (timeSeriesStore && "time".equals(dataFieldName)) {
                continue;
            }
            if (!SystemFieldUtils.isBusinessDataSysField(dataFieldName)) {
                // 从数据字段中获取，如果直接从表中获取，没有该字段的类型也验证不了
                Map<String, Object> dataField = MapUtils.getMap(dataFieldMap, dataFieldName);
                String dataFieldType = MapUtils.getString(dataField, "type");
                if ("LinkThingDevice".equals(dataFieldType)
                        || "LinkBusiness".equals(dataFieldType)
                        || "LinkDictionary".equals(dataFieldType)) {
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

            if (!dataFieldMap.containsKey(dataFieldName) && !SystemFieldUtils.isBusinessDataSysField(dataFieldName)) {
                throw new AppException(String.format("业务数据关联的数据模型【%s】不存在字段【%s】", dataModelId, dataFieldName));
            }
        }

        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");

        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // Relational update of the record with the same id in the model's table.
            baseModelRs.browse(rs.getId()).call("updateData", tableName, dataFieldValues);
        } else {
            // Text fields are hex-encoded here too, so updated rows use the same encoding as
            // created ones.
            List<Map<String, Object>> textFieldList = dataFieldList.stream().filter(bean -> "Text".equals(bean.get("type"))).collect(Collectors.toList());
            // The time is normalised to the millisecond time string before writing. If it is
            // missing, the selected record's time is used.
            if (dataFieldValues.containsKey("time") && dataFieldValues.get("time") != null) {
                dataFieldValues.put("time", DateUtil.formatTimeStrMilliSecond(dataFieldValues.get("time").toString()));
            } else {
                // The selected record's id is parsed as epoch milliseconds, so a non-numeric id
                // throws NumberFormatException.
                dataFieldValues.put("time", DateUtil.formatDateMilliSecond(Long.parseLong(rs.getId())));
            }

            List<Map<String, Object>> dataFieldValuesList = new ArrayList<>();
            if (textFieldList != null && !textFieldList.isEmpty()) {
                for (Map<String, Object> textField : textFieldList) {
                    String textFieldName = MapUtils.getString(textField, "identify");
                    if (dataFieldValues.containsKey(textFieldName) && dataFieldValues.get(textFieldName) != null) {
                        dataFieldValues.put(textFieldName, HexStringUtils.stringToHex(dataFieldValues.get(textFieldName).toString()));
                    }
                }
            }

            dataFieldValuesList.add(dataFieldValues);
            // The time-series update uses the same createDataToNormalTable call as create, with
            // the row keyed by its normalised time.
            rs.getMeta().get("iiot_data_fabric_timeseries_store")
                    .call("createDataToNormalTable", destSource, tableName, dataFieldValuesList);
        }

        // Returns the input record set; it is not reloaded after the write.
        return rs;
    }

    @MethodService(name = "deleteData", description = "删除业务数据")
    public RecordSet deleteData(final RecordSet rs, String dataModelId) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择业务数据");
        }

        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId), Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】不存在", dataModelId));
        }

        Map<String, Object> dataModel = dataModelList.get(0);
        if (!MapUtils.getString(dataModel, "type").equals("businessData")) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】非【业务数据】类型", dataModelId));
        }

        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");

        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // The permission check runs before anything is removed, so an exception here leaves
            // every record in place.
            dataModelRs.call("checkDeleteDataPermission", dataModelId, Arrays.asList(rs.getIds()));
            baseModelRs.browse(rs.getIds()).call("deleteData", tableName);
        } else {
            String[] times = rs.getIds();
            // Each id is epoch milliseconds, e.g. ids "1000" and "2000" lead to two deleteData
            // calls, one for each formatted time.
            for (String time : times) {
                Long timestamp = Long.parseLong(time);
                String timeStr = DateUtil.formatDateMilliSecond(timestamp);
                Filter filter = Filter.equal("time", timeStr);
                rs.getMeta().get("iiot_data_fabric_timeseries_store")
                        .call("deleteData", destSource, tableName, filter);
            }
        }

        return rs;
    }

    @MethodService(name = "getModelView", description = "获取业务数据模型视图")
    public Map<String, Object> getModelView(RecordSet rs, String dataModelId) {
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // Delegates to the data model, passing this model's registered name so the view is built
        // for business data.
        return (Map<String, Object>) dataModelRs.call("getModelView", dataModelId, rs.getModel().getName());
    }

    @MethodService(name = "getModelList", description = "获取业务数据模型列表（含维度）")
    public List<Map<String, Object>> getModelList(final RecordSet rs, final Filter filter) {
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // Delegates model listing, dimensions included, to iiot_data_model with the filter
        // unchanged.
        return (List<Map<String, Object>>) dataModelRs.call("getModelList", filter);
    }

    /**
     * Walks only the filter's top-level entries and rewrites each "id =" condition in place into a
     * "time =" condition. For example, id "1500" becomes time equal to
     * DateUtil.formatDateMilliSecond(1500). Entries that are not FilterOp, and id conditions using
     * other operators, are left unchanged.
     */
    private Filter convertFilterId(Filter filter) {
        // A null or empty filter is returned as given.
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
                    // The id value must be a numeric string; anything else throws
                    // NumberFormatException.
                    Long timestamp = Long.parseLong(id);
                    String timeStr = DateUtil.formatDateMilliSecond(timestamp);
                    child.setField("time");
                    child.setValue(timeStr);
                }
            }
        }
        return filter;
    }

    /**
     * Returns "0x" followed by two lowercase hex digits for each UTF-8 byte, e.g. "A" gives
     * "0x41", "é" gives "0xc3a9", and an empty string gives just "0x".
     */
    private String strToBinary(String str){
        //把字符串转为字节数组
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }

        return hex.toString();
    }

}
