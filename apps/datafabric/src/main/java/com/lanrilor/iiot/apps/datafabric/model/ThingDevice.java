/*
 * Stores and queries device records whose columns are defined per data model, so every public
 * service first loads the model and its field definitions and then works only with plain maps. The
 * model's time_series_store flag picks the backend: a relational table reached through
 * iiot_base_data_model, or sub tables in iiot_data_fabric_timeseries_store. Time-series rows have
 * no stored id, so getIdByUniqueData builds a composite "timestamp##entityId##..." id and
 * getUniqueDataById splits it again; create, search, update and delete all depend on that layout.
 * Searches split the filter into a model selector and data conditions, and turn entity names,
 * ThingStatus values, system dimensions and ids into entity_id or time conditions before querying.
 * The two statistics services page through every device and count statuses, which they read from
 * entity records and real-time properties.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.DataModelUtil;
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
import com.lanrilor.snest.engine.utils.Tuple;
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
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物联设备管理模型
 */
@Model(name = "iiot_thing_device", displayName = "设备管理模型", type = Model.ModelType.Data)
public class ThingDevice extends BaseModel<ThingDevice> {
    private static final Logger logger = LoggerFactory.getLogger(ThingDevice.class);
    private static final String MODEL_NAME = "iiot_thing_device";

    /**
     * Declared properties of the model. The service methods below never read these fields; they
     * work on maps passed in by callers and on records fetched through rs.getMeta().
     */
    @Property(displayName = "数据模型ID", length = 64)
    private String data_model_id;
    /**
     * create and update read this key from their input map as a map from field identify to value,
     * and only keys the model knows or system fields survive.
     */
    @Property(displayName = "数据模型字段信息", length = 1280)
    private Map<String, Object> data_field_values;
    @Property(displayName = "关联物实体", length = 64)
    private String entity_id;
    @Property(displayName = "标签", length = 1280)
    private List<String> tags;

    /**
     * 新增物联设备
     *
     * @param rs         记录集
     * @param valuesList 待添加设备
     * @return 新增成功的物联设备
     */
    @MethodService(name = "create", description = "新增物联设备")
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Only the first map is used; any further entries in valuesList are ignored.
        if (CollectionUtils.isEmpty(valuesList)) {
            // An empty or null list is rejected before any lookup is made, so no model, field or
            // entity search runs for it.
            throw new AppException("参数【valuesList】需非空");
        }
        Map<String, Object> values = valuesList.get(0);
        String dataModelId = MapUtils.getString(values, "data_model_id");
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // The search allows up to 10000 rows with no sort order, but ids are expected to be
        // unique, so only the first row is used below.
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "type", "unique_identify", "auto_link_thing_entity", "dest_source", "time_series_store", "string_length"),
                10000, 0, "");
        if (CollectionUtils.isEmpty(dataModelList)) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】不存在", dataModelId));
        }
        // The fields read from this map later are type, unique_identify, auto_link_thing_entity,
        // identify, dest_source and time_series_store; anything not in the requested property list
        // would come back missing.
        Map<String, Object> dataModel = dataModelList.get(0);
        // A model without a type fails here with NullPointerException rather than with the error
        // message.
        if (!MapUtils.getString(dataModel, "type").equals("thingDevice")) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】非【物联设备】类型", dataModelId));
        }

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        // All columns are requested because the loop needs type, identify, data_type_extend and
        // string_length, and the auto-link step needs each field's id.
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(dataFieldList)) {
            // A model with no fields cannot accept any model value, so creation stops here instead
            // of storing a row made only of system fields.
            throw new AppException(String.format("物联设备关联的数据模型【%s】没有配置字段", dataModelId));
        }
        // toMap throws IllegalStateException if two fields of the model share an identify.
        Map<String, Map<String, Object>> dataFieldMap = dataFieldList.stream().collect(
                Collectors.toMap(item -> MapUtils.getString(item, "identify"), item -> item));

        // A missing data_field_values makes the loop below throw NullPointerException.
        Map<String, Object> dataFieldValuesTemp = MapUtils.getMap(values, "data_field_values");
        // A fresh map collects the accepted values, so the caller's data_field_values map is left
        // as it was; only the generated id is written back into values.
        Map<String, Object> dataFieldValues = new HashMap<>();
        for (Map.Entry<String, Object> entry : dataFieldValuesTemp.entrySet()) {
            String dataFieldName = entry.getKey();
            Object dataFieldValue = entry.getValue();
            // Fields are looked up by identify, the same key the caller uses in data_field_values,
            // not by field id.
            Map<String, Object> fieldMap = dataFieldMap.get(dataFieldName);
            // Keys that are neither model fields nor thing-device system fields are dropped
            // silently, so the unknown-field check further down never throws for them.
            if (fieldMap == null && !SystemFieldUtils.isThingDeviceSysField(dataFieldName)) {
                continue;
            }
            // The raw value goes in first so system fields, which have no definition, keep it as
            // given; for model fields it is replaced on the next lines.
            dataFieldValues.put(dataFieldName, dataFieldValue);
            if (fieldMap != null) {
                // Model fields are converted to their declared type; system fields are kept as
                // given.
                Object value = ValueUtils.changeValue(dataFieldValue, fieldMap.get("type").toString());
                dataFieldValues.put(dataFieldName, value);
            }
            if (!SystemFieldUtils.isThingDeviceSysField(dataFieldName) && fieldMap != null) {
                // This reads the same definition as fieldMap, since both come from dataFieldMap
                // under the same key.
                Map<String, Object> dataField = MapUtils.getMap(dataFieldMap, dataFieldName);
                String dataFieldType = MapUtils.getString(dataField, "type");
                // Only the three link types may hold several ids; other types keep the converted
                // value from above.
                if (dataFieldType.equals("LinkThingDevice") || dataFieldType.equals("LinkBusiness") || dataFieldType.equals("LinkDictionary")) {
                    Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
                    String er = MapUtils.getString(dataTypeExtend, "er");
                    // Multi-valued links arrive as a list of ids and are stored joined by commas.
                    // Example: ["a","b"] becomes "a,b", checked against string_length, which
                    // defaults to 50.
                    if (er.equals("OneToMany") && !Objects.isNull(dataFieldValue)) {
                        // OneToMany values must arrive as a list of strings; the joined string
                        // replaces the converted value put a few lines earlier.
                        List<String> dataFieldValueList = (List<String>) dataFieldValue;
                        String finalFieldValue = String.join(",", dataFieldValueList);
                        Integer stringLength = MapUtils.getInteger(dataField, "string_length", 50);
                        if (finalFieldValue.length() > stringLength) {
                            throw new AppException(String.format("业务数据字段【%s】长度超过【%s】限制", dataFieldName, stringLength));
                        }
                        // The joined string overwrites whatever ValueUtils.changeValue produced
                        // for this field.
                        dataFieldValues.put(dataFieldName, finalFieldValue);
                    }
                }
            }
            if (!dataFieldMap.containsKey(dataFieldName) && !SystemFieldUtils.isThingDeviceSysField(dataFieldName)) {
                throw new AppException(String.format("物联设备关联的数据模型【%s】不存在字段【%s】", dataModelId, dataFieldName));
            }
        }

        // The generated id is written into the caller's map, not into dataFieldValues.
        values.put("id", IdGenerator.nextId());


        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        // A model without the flag counts as not auto-linking, so the else branch below then uses
        // the entity_id given by the caller.
        Boolean isAutoLinkEntity = MapUtils.getBoolean(dataModel, "auto_link_thing_entity", false);
        List<String> uniqueIdentifyFieldList = new ArrayList<>();

        // unique_identify can be a comma-separated string of field ids or a list of {value:
        // fieldId} maps. Both forms give the same list of field ids.
        Object uniqueIdentifyField = MapUtils.getObject(dataModel, "unique_identify");
        if (uniqueIdentifyField instanceof String) {
            String[] uniqueIdentifyFieldArray = ((String) uniqueIdentifyField).split(",");
            // Example: "f1,f2" becomes ["f1","f2"]; no trimming is done, so "f1, f2" keeps the
            // leading space in the second id.
            uniqueIdentifyFieldList.addAll(Arrays.asList(uniqueIdentifyFieldArray));
        } else if (uniqueIdentifyField instanceof List) {
            List<Map<String, Object>> uniqueIdentifyList = (List<Map<String, Object>>) uniqueIdentifyField;
            for (Map<String, Object> uniqueIdentifyMap : uniqueIdentifyList) {
                uniqueIdentifyFieldList.add(MapUtils.getString(uniqueIdentifyMap, "value"));
            }
        }
        // Auto-link only happens when exactly one unique field is configured. The device's value
        // for that field becomes entity_mark, and the entity whose mark equals it supplies
        // entity_id and model_id.
        if (CollectionUtils.isNotEmpty(uniqueIdentifyFieldList) && uniqueIdentifyFieldList.size() == 1 && isAutoLinkEntity) {
            String dataFieldId = uniqueIdentifyFieldList.get(0);
            // The configured unique entry is a field id, so it is resolved to a field definition
            // before the device value can be read under that field's identify.
            Map<String, Object> dataField = CommonUtils.getDataFieldById(dataFieldList, dataFieldId);
            if (MapUtils.isNotEmpty(dataField)) {
                String identify = MapUtils.getString(dataField, "identify");
                // When the device gave no value for the unique field, entity_mark is stored as
                // null and the mark search below runs with a null value.
                String dataFieldValue = MapUtils.getString(dataFieldValues, identify);
                dataFieldValues.put("entity_mark", dataFieldValue);
                // Only one entity is fetched; if several entities share the mark, which one is
                // used depends on the order the store returns.
                List<Map<String, Object>> entityList = entityRs.search(Filter.equal("mark", dataFieldValue), Arrays.asList("id", "name", "mark", "model_id"), 1, 0, "");
                // When no entity has the mark, entity_id stays as the caller gave it, if at all,
                // and model_id is not set.
                if (CollectionUtils.isNotEmpty(entityList)) {
                    Map<String, Object> entity = entityList.get(0);
                    dataFieldValues.put("entity_id", MapUtils.getString(entity, "id"));
                    dataFieldValues.put("model_id", MapUtils.getString(entity, "model_id"));
                }
            }
        } else {
            // Otherwise entity_id must come from the input; the matching entity fills in
            // entity_mark and model_id.
            String entityId = MapUtils.getString(dataFieldValues, "entity_id");
            // With no entity_id in the input the search runs with a null id; finding nothing
            // leaves entity_mark and model_id unset.
            List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId), Arrays.asList("id", "name", "mark", "model_id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(entityList)) {
                Map<String, Object> entity = entityList.get(0);
                dataFieldValues.put("entity_mark", MapUtils.getString(entity, "mark"));
                dataFieldValues.put("model_id", MapUtils.getString(entity, "model_id"));
            }
        }

        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        // The physical table name is the fixed prefix plus the model identify; for identify "pump"
        // it is "iiot_data_fabric_pump".
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        List<Map<String, Object>> dataFieldValuesList = new ArrayList<>();
        // The list holds the same map as dataFieldValues, so the time and hex changes made below
        // are what gets stored.
        dataFieldValuesList.add(dataFieldValues);

        String destSource = MapUtils.getString(dataModel, "dest_source");
        // Models without the flag use the relational branch, which stores the values as converted,
        // with no default time and no hex encoding of Text fields.
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // The relational branch returns createData's result directly.
            return (RecordSet) baseModelRs.call("createData", tableName, dataFieldValuesList);
        } else {
            String modelIdentify = MapUtils.getString(dataModel, "identify");
            Map<String, Object> tagValueMap = new HashMap<>();

            // The returned list has entries removed from it below, so the call must hand back a
            // modifiable list.
            List<String> uniqueIdentifyKeyList = (List<String>) rs.getMeta().get("iiot_data_model").call("getUniqueFieldList", modelIdentify);
            // time and entity_id are removed because entity_id is passed separately and time is
            // not part of the sub table key. Only the other unique fields with non-null values
            // choose the sub table.
            uniqueIdentifyKeyList.remove("time");

            uniqueIdentifyKeyList.remove("entity_id");
            if (CollectionUtils.isNotEmpty(uniqueIdentifyKeyList)) {
                for (String uniqueIdentifyKey : uniqueIdentifyKeyList) {
                    // Null-valued unique fields are left out of tagValueMap, so a device missing
                    // such a value gets a sub table name built from fewer tags.
                    if (dataFieldValues.get(uniqueIdentifyKey) != null) {
                        tagValueMap.put(uniqueIdentifyKey, dataFieldValues.get(uniqueIdentifyKey));
                    }
                }
            }

            // The sub table name is fixed here, before time is defaulted and before Text values
            // are hex-encoded, so its tags use the converted values as they stand at this point.
            String subTable = DataModelUtil.getSubTableName(MapUtils.getString(dataModel, "identify"), (String) dataFieldValues.get("entity_id"), tagValueMap);
            // The current time is used when none is given. The id below is built from this same
            // value, so the two stay consistent.
            if (!dataFieldValues.containsKey("time") || dataFieldValues.get("time") == null) {
                dataFieldValues.put("time", System.currentTimeMillis());
            }
            // Only fields whose type is exactly "Text" are encoded; values that are null or absent
            // are not touched.
            List<Map<String, Object>> textFieldList = dataFieldList.stream().filter(bean -> "Text".equals(bean.get("type"))).collect(Collectors.toList());
            if (textFieldList != null && !textFieldList.isEmpty()) {
                for (Map<String, Object> textField : textFieldList) {
                    String textFieldName = MapUtils.getString(textField, "identify");
                    if (dataFieldValues.containsKey(textFieldName) && dataFieldValues.get(textFieldName) != null) {
                        // Text values are stored hex-encoded. searchOrigin passes the Text fields
                        // to the store, which is where the reverse conversion can be applied.
                        dataFieldValues.put(textFieldName, HexStringUtils.stringToHex(dataFieldValues.get(textFieldName).toString()));
                    }
                }
            }
            // The id is computed before the insert, from the final time and unique-field values.
            String id = getIdByUniqueData(rs, modelIdentify, dataFieldValues);
            // The store answers with a string rather than an exception; "success" marks a stored
            // row and anything else is treated as an error message.
            String result = (String) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("createDataFromSubTableWithResult", destSource, tableName, subTable, dataFieldValuesList);
            if (!"success".equals(result)) {
                // For a "Value too long" error the column after the last ':' is matched to a
                // field, so the message can show the field name and its length limit. Any other
                // failure is passed on as-is.
                if (result.contains("Value too long")) {
                    // Example: a result ending in ": sn" gives column "sn" after trimming, which
                    // is then compared with each field identify.
                    String column = result.substring(result.lastIndexOf(":") + 1, result.length());
                    if (StringUtils.isNotEmpty(column)) {
                        column = column.trim();
                        for (Map<String, Object> dataField : dataFieldList) {
                            String identify = MapUtils.getString(dataField, "identify");
                            // If no field identify equals the column, the loop ends without
                            // throwing and the raw message is thrown below.
                            if (identify.equals(column)) {
                                Integer length = MapUtils.getInteger(dataField, "string_length");
                                String name = MapUtils.getString(dataField, "name");
                                throw new AppException(String.format("列 %s 的值超过最大长度 %s，请检查", name, length));
                            }
                        }
                    }
                }
                throw new AppException(result);
            }
            // rs.browse(id) returns the composite time-series id, not the generated one in values.
            return rs.browse(id);
        }
    }

    /**
     * 查询物联设备
     *
     * @param rs         记录集
     * @param filter     筛选条件
     * @param properties 返回字段
     * @param limit      分页大小
     * @param offset     偏移量
     * @param order      排序
     * @return 查询结果
     */
    @MethodService(description = "查询物联设备")
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Plain search keeps decimals as numbers by passing false for decimalToString.
        return searchOrigin(rs, filter, properties, limit, offset, order, false);
    }

    /**
     * 查询物联设备
     */
    public List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order, Boolean decimalToString) {
        // The filter holds both the model selector (data_model_id or identify) and the data
        // conditions; they are split below.
        if (Objects.isNull(filter)) {
            // An empty filter has neither model key, so a null filter ends in the missing-model
            // error below rather than in a NullPointerException.
            filter = new Filter();
        }
        if (decimalToString == null) {
            decimalToString = false;
        }

        // filter 分为数据模型和数据两部分
        // 数据模型部分
        Filter filterModel = null;
        // 数据部分
        Filter filterData = null;
        // 数据模型 ID
        String dataModelId = (String) filter.getParameter("data_model_id");
        if (StringUtils.isNotBlank(dataModelId)) {
            filterModel = Filter.equal("id", dataModelId);
            // When both are present data_model_id wins, and identify is left in the data filter.
            filterData = CommonUtils.removeDataModelIdByFilter(filter);
        } else {
            // 数据模型的标识
            String identify = (String) filter.getParameter("identify");
            if (StringUtils.isNotBlank(identify)) {
                filterModel = Filter.equal("identify", identify);
            }
            // The identify condition is removed even when it is blank, so the data filter never
            // carries it.
            filterData = CommonUtils.removeFieldByFilter(filter, "identify");
        }
        if (filterModel == null) {
            throw new AppException("参数【filter】需配置字段【data_model_id】或【identify】");
        }

        // 数据模型列表
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // use_all_entity and thing_entity_ids are not in this property list, which matters for
        // matchEntityIds.
        List<Map<String, Object>> dataModelList = dataModelRs.search(filterModel,
                Arrays.asList("id", "name", "identify", "dest_source", "unique_identify",
                        "time_series_store", "auto_link_thing_entity", "type", "thing_model_id"),
                10000, 0, "");
        // An unknown model gives an empty list, not an error.
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            // An unknown model yields an empty list here, while count throws for the same case.
            return new ArrayList<>();
        }
        if (StringUtils.isBlank(dataModelId)) {
            // When the model was found by identify, its id is needed to load the field
            // definitions.
            dataModelId = MapUtils.getString(dataModelList.get(0), "id");
        }
        // 字段信息
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "");
        // 假如无字段信息查询为空
        if (CollectionUtils.isEmpty(dataFieldList)) {
            // Without field definitions there is nothing to convert or return, so an empty list is
            // the answer.
            return new ArrayList<>();
        }
        Map<String, Object> dataModel = dataModelList.get(0);
        Boolean isAutoLinkEntity = MapUtils.getBoolean(dataModel, "auto_link_thing_entity", false);

        // Only thingDevice models that auto-link entities get system-dimension handling; other
        // models go straight to the group filter step.
        String type = MapUtils.getString(dataModel, "type");
        Map<String, String> systemDimensionMap = null;
        // System dimension fields (project or organization) are not stored values. They are
        // matched through the entity's project, so extra entity ids are merged into the data
        // filter.
        if ("thingDevice".equals(type) && isAutoLinkEntity) {

            RecordSet dimensionRs = rs.getMeta().get("iiot_dimension");
            // Every dimension, up to 10000, is loaded with its is_sys_dimension flag so
            // systemDimension can check each Dimension field against it.
            List<Map<String, Object>> dimensionList = dimensionRs.search(null, Stream.of("id", "is_sys_dimension").collect(Collectors.toList()), 10000, 0, "");

            systemDimensionMap = systemDimension(dataFieldList, dimensionList);
            if (MapUtils.isNotEmpty(systemDimensionMap)) {

                // matchEntityIds reads dimension values from the original filter, because
                // filterData is what gets rewritten here.
                List<String> entityIds = matchEntityIds(rs, systemDimensionMap, filter, dataModel);
                if (CollectionUtils.isNotEmpty(entityIds)) {
                    logger.info("{} -> searchOrigin 数据建模[{}]存在系统维度关联的物实体[{}]", MODEL_NAME, dataModelId, JSONObject.toJSONString(entityIds));

                    String defaultDimensionId = (String) filter.getParameter("defaultDimensionId");
                    // DEFAULT_NONE excludes entities that do have a project or organization; every
                    // other case ORs the matched entities into the filter.
                    if (StringUtils.isNotEmpty(defaultDimensionId) && "DEFAULT_NONE".equals(defaultDimensionId)) {
                        // The entity condition is combined with the whole data filter, so with
                        // "or" a row matches either the other conditions or one of these entities.
                        filterData = filterData.and(Filter.notIn("entity_id", entityIds));
                    } else {
                        filterData = filterData.or(Filter.in("entity_id", entityIds));
                    }
                }

            }
        }

        // This has to run after the dimension matching, because matchEntityIds still reads
        // defaultDimensionId and the dimension values from the original filter.
        filterData = handlerAllGroupAndUngroupFilter(filterData, dataFieldList);

        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String modelIdentify = MapUtils.getString(dataModel, "identify");
        String tableName = "iiot_data_fabric_" + modelIdentify;
        List<Map<String, Object>> dataList = null;
        String destSource = MapUtils.getString(dataModel, "dest_source");
        // A missing flag means the relational branch.
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);

        // A copy is made so that adding unique fields and removing id does not change the caller's
        // properties list, which is checked again below.
        List<String> propertiesBySearch = new ArrayList<>(properties);
        if (!isTimeSeriesStore) {
            // The relational store gets the copied properties unchanged, id included, because
            // those rows carry a stored id.
            dataList = (List<Map<String, Object>>) baseModelRs.call("searchData", tableName, filterData, propertiesBySearch, limit, offset, order);
        } else {

            propertiesBySearch = addUniqueIdentifyProperties(dataModel, dataFieldList, propertiesBySearch);
            // Time-series rows have no stored id; it is rebuilt below from time, entity and unique
            // fields, which is why those are added to the query.
            propertiesBySearch.remove("id");

            // The id is read from the caller's filter; when present, the same condition in the
            // copy is rewritten into time and unique-field conditions.
            String id = (String) filter.getParameter("id");
            // The filter is copied because convertFilterId rewrites the id condition in place.
            Filter filterDataTemp = Filter.copyTo(filterData);
            if (StringUtils.isNotEmpty(id)) {
                // Only a filter with an id condition is rewritten; otherwise the copy is passed on
                // unchanged.
                filterDataTemp = convertFilterId(rs, modelIdentify, filterDataTemp);
            }

            // The check is called with the rewritten copy, so a time condition produced from an id
            // is part of what it sees.
            dataModelRs.call("checkTimeFilterRange", filterDataTemp);

            List<String> decimalPropertyList = new ArrayList<>();
            List<String> textPropertyList = new ArrayList<>();
            // One pass over the fields sorts identifies into the Decimal and Text lists that the
            // store needs.
            for (Map<String, Object> dataField : dataFieldList) {
                if (DataFieldTypeEnums.TYPE_BIGDECIMAL.getType().equals(MapUtils.getString(dataField, "type"))) {
                    decimalPropertyList.add(MapUtils.getString(dataField, "identify"));
                }
                if (DataFieldTypeEnums.TYPE_TEXT.getType().equals(MapUtils.getString(dataField, "type"))) {
                    textPropertyList.add(MapUtils.getString(dataField, "identify"));
                }
            }

            Map<String, List<String>> type2PropertyList = new HashMap<>();
            // Empty lists are left out, so the map holds only the types this model has.
            if (decimalPropertyList.size() > 0) {
                type2PropertyList.put("Decimal", decimalPropertyList);
            }
            if (textPropertyList.size() > 0) {
                type2PropertyList.put("Text", textPropertyList);
            }

            // The time-series store gets the widened properties and the per-type field lists.
            dataList = (List<Map<String, Object>>) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("searchData", destSource, tableName, filterDataTemp, propertiesBySearch, limit, offset, order, type2PropertyList);
            if (dataList == null) {
                // A null answer is turned into an empty list so the later steps can iterate
                // without checks.
                dataList = new ArrayList<>();
            }

            // 补充 id
            if (properties.contains("id")) {
                for (Map<String, Object> dataItem : dataList) {
                    // Each row's id is rebuilt from its time, entity_id and unique fields, which
                    // is why those columns were added to the query.
                    String idByData = getIdByUniqueData(rs, modelIdentify, dataItem);
                    dataItem.put("id", idByData);
                }
            }
        }

        // Empty system dimension values are filled from the entity's project (project dimension)
        // or from that project's org (organization dimension). This only happens when the caller
        // asked for one of those fields.
        if (CollectionUtils.isNotEmpty(dataList) && MapUtils.isNotEmpty(systemDimensionMap)) {
            // A set gives quick lookups while testing whether any system dimension field was
            // requested.
            Set<String> propertiesSet = new HashSet<>(properties);
            boolean match = systemDimensionMap.keySet().stream().anyMatch(propertiesSet::contains);
            if (match) {
                // Rows without an entity are skipped, since they cannot be mapped to a project.
                List<String> entityIds = dataList.stream().map(item -> MapUtils.getString(item, "entity_id")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                // One lookup fetches project and org for all entities of the page of results.
                Map<String, Pair<String, String>> entityProjectOrg = getEntityProjectOrg(rs, entityIds);
                if (MapUtils.isNotEmpty(entityProjectOrg)) {
                    for (Map<String, Object> data : dataList) {
                        String entityId = MapUtils.getString(data, "entity_id");
                        if (StringUtils.isEmpty(entityId)) {
                            continue;
                        }
                        for (Map.Entry<String, String> entry : systemDimensionMap.entrySet()) {
                            String fieldIdentify = entry.getKey();
                            String dimensionValue = MapUtils.getString(data, fieldIdentify);
                            // Only empty dimension values are filled; a value already stored in
                            // the row is kept.
                            if (StringUtils.isEmpty(dimensionValue)) {
                                String dimensionId = entry.getValue();

                                Pair<String, String> projectOrg = entityProjectOrg.get(entityId);
                                if (null == projectOrg) {
                                    // Entities without a project were left out of the lookup, so
                                    // their rows keep the empty value.
                                    continue;
                                }
                                if ("iiot_dimension_project".equals(dimensionId)) {
                                    // The left side of the pair is the project id and the right
                                    // side is that project's org id.
                                    data.put(fieldIdentify, projectOrg.getLeft());
                                } else if ("iiot_dimension_organization".equals(dimensionId)) {
                                    data.put(fieldIdentify, projectOrg.getRight());
                                }
                            }
                        }
                    }
                } else {
                    logger.info("{} -> searchOrigin 数据建模[{}]物实体未找到项目或组织[{}]", MODEL_NAME, dataModelId, JSONObject.toJSONString(entityIds));
                }
            }
        }

        // decimalToString is false for plain search and true for the name and object variants.
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeDecimalScala", dataFieldList, dataList, decimalToString);
        return dataList;
    }

    /**
     * Adds the identify of each field that is listed in unique_identify to the query properties
     * and removes duplicates. A model with no unique_identify leaves the list unchanged.
     */
    private List<String> addUniqueIdentifyProperties(Map<String, Object> dataModel, List<Map<String, Object>> dataFieldList, List<String> propertiesBySearch) {

        // The model id is read only for the warning message.
        String id = MapUtils.getString(dataModel, "id");
        Object uniqueIdentifyField = MapUtils.getObject(dataModel, "unique_identify");

        if (Objects.isNull(uniqueIdentifyField)) {
            logger.warn("{} -> 唯一标识字段[{}]为空", MODEL_NAME, id);
            return propertiesBySearch;
        }

        // A set is used because only membership matters; duplicate entries in unique_identify
        // collapse.
        HashSet<String> uniqueIdentifyFieldSet = new HashSet<>();
        if (uniqueIdentifyField instanceof String) {
            String[] uniqueIdentifyFieldArray = ((String) uniqueIdentifyField).split(",");
            uniqueIdentifyFieldSet.addAll(Arrays.asList(uniqueIdentifyFieldArray));
        } else if (uniqueIdentifyField instanceof List) {
            List<Map<String, Object>> uniqueIdentifyList = (List<Map<String, Object>>) uniqueIdentifyField;
            for (Map<String, Object> uniqueIdentifyMap : uniqueIdentifyList) {
                uniqueIdentifyFieldSet.add(MapUtils.getString(uniqueIdentifyMap, "value"));
            }
        }

        // unique_identify holds field ids, so each field's id is matched and its identify is what
        // gets added to the query.
        for (Map<String, Object> dataField : dataFieldList) {
            String fieldId = MapUtils.getString(dataField, "id");
            if (uniqueIdentifyFieldSet.contains(fieldId)) {
                // The identify is appended to the list passed in, so the caller's list is changed
                // as well as returned.
                propertiesBySearch.add(MapUtils.getString(dataField, "identify"));
            }
        }
        // distinct keeps the first occurrence of each name; for ["name","sn"] plus "sn" the result
        // is ["name","sn"].
        propertiesBySearch = propertiesBySearch.stream().distinct().collect(Collectors.toList());
        return propertiesBySearch;
    }

    /**
     * Maps each entity to (project_id, org_id). Entities without a project are left out. An org_id
     * missing from the project gives "", and a project that is not found gives null.
     */
    private Map<String, Pair<String, String>> getEntityProjectOrg(RecordSet rs, List<String> entityIds) {
        Map<String, Pair<String, String>> result = new HashMap<>();

        // One query with a very large limit fetches every listed entity that has a project.
        List<Map<String, Object>> entityList = (List<Map<String, Object>>)
                rs.getMeta().get("iiot_thing_entity").call("search_origin",
                        Filter.AND(Filter.in("id", entityIds), Filter.notEqualNull("project_id")), Arrays.asList("id", "project_id"), 10000000, null, null);
        if (CollectionUtils.isNotEmpty(entityList)) {
            // Several entities can share a project, so projectIds may hold repeats; the
            // in-condition handles them as one.
            List<String> projectIds = entityList.stream().map(entity -> MapUtils.getString(entity, "project_id")).collect(Collectors.toList());

            List<Map<String, Object>> projectList = (List<Map<String, Object>>) rs.getMeta().get("iiot_project").call("search", Filter.in("id", projectIds),
                    Arrays.asList("id", "org_id"), 10000000, null, null);

            if (CollectionUtils.isNotEmpty(projectList)) {
                // toMap throws if the project search returns the same id twice.
                Map<String, String> projectId2OrgIdMap = projectList.stream().collect(Collectors.toMap(item -> MapUtils.getString(item, "id"), item -> MapUtils.getString(item, "org_id", "")));

                for (Map<String, Object> entityMap : entityList) {
                    String entityId = MapUtils.getString(entityMap, "id");
                    String projectId = MapUtils.getString(entityMap, "project_id");
                    // An entity whose project has no org still gets a pair, with "" as its right
                    // side.
                    String orgId = projectId2OrgIdMap.get(projectId);
                    Pair<String, String> pair = Pair.of(projectId, orgId);
                    result.put(entityId, pair);
                }
            }
        }

        return result;
    }

    /**
     * Handles the defaultDimensionId marker and always removes it. DEFAULT_ALL drops the
     * conditions on dimension fields; DEFAULT_NONE replaces them with "field is null". With no
     * dimension fields only the marker is removed.
     */
    private Filter handlerAllGroupAndUngroupFilter(Filter filterData, List<Map<String, Object>> dataFieldList) {
        // The marker is read from the data filter, after the model selector has been removed.
        String defaultDimensionId = (String) filterData.getParameter("defaultDimensionId");
        if (StringUtils.isNotEmpty(defaultDimensionId)) {

            // The marker is removed first, so it never reaches the store as a column condition.
            filterData = CommonUtils.removeFieldByFilter(filterData, "defaultDimensionId");
            if (CollectionUtils.isEmpty(dataFieldList)) {
                return filterData;
            }
            Set<String> dimensionDataFieldIdentify = new HashSet<>();

            // Any field with a dimension_id in data_type_extend counts here, whatever its type and
            // whether or not the dimension is a system one.
            for (Map<String, Object> dataField : dataFieldList) {
                Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
                String dimensionId = MapUtils.getString(dataTypeExtend, "dimension_id");
                if (StringUtils.isNotEmpty(dimensionId)) {
                    dimensionDataFieldIdentify.add(MapUtils.getString(dataField, "identify"));
                }
            }

            if (CollectionUtils.isNotEmpty(dimensionDataFieldIdentify)) {
                logger.info("{} -> handlerAllGroupAndUngroupFilter 找到维度字段[{}]", MODEL_NAME, JSON.toJSONString(dimensionDataFieldIdentify));
                for (String dimensionIdentity : dimensionDataFieldIdentify) {
                    // DEFAULT_ALL removes a condition only when one exists, so fields without a
                    // condition are untouched.
                    if ("DEFAULT_ALL".equals(defaultDimensionId)) {
                        Object parameter = filterData.getParameter(dimensionIdentity);
                        if (!Objects.isNull(parameter)) {
                            filterData = CommonUtils.removeFieldByFilter(filterData, dimensionIdentity);
                            logger.info("{} -> handlerAllGroupAndUngroupFilter 查询全部分组，移除filter中的维度字段[{}]", MODEL_NAME, dimensionIdentity);
                        }
                    } else if ("DEFAULT_NONE".equals(defaultDimensionId)) {

                        filterData = CommonUtils.removeFieldByFilter(filterData, dimensionIdentity);

                        // Example: a filter "region = R1" with DEFAULT_NONE becomes "region is
                        // null"; a field with no condition also gets "is null" added.
                        filterData = filterData.and(Filter.equalNull(dimensionIdentity));
                    }
                }
            }

        }
        return filterData;
    }


    /**
     * 搜索业务数据, 名称转换
     */
    @MethodService(description = "搜索业务数据, 名称转换")
    public List<Map<String, Object>> searchWithName(RecordSet rs, Filter filter, List<String> properties,
                                                    Integer limit, Integer offset, String order) {
        // id is always requested; properties must be mutable, or add throws.
        if (!(properties.contains("id") || properties.contains("*"))) {
            properties.add("id");
        }
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        // The model id comes from data_model_id or, failing that, from the identify lookup.
        String dataModelId = getDataModelIdByFilter(rs, filter);
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "");
        // filter was already dereferenced above, so this null check never takes effect for a null
        // filter.
        if (filter == null) {
            filter = new Filter();
        }
        // The filter rewrites below change the condition objects in place, so searchOrigin later
        // receives entity_id conditions instead of entity_name or status ones.
        String entityName = (String) filter.getParameter("entity_name");
        if (StringUtils.isNotBlank(entityName)) {
            // entity_name is not a stored column, so it is turned into an entity_id condition; no
            // matching entity means no rows.
            Boolean existEntity = convertFilterByEntityName(rs, filter);
            if (!existEntity) {
                return new ArrayList<>();
            }
        }
        // A field without a type throws NullPointerException here.
        List<Map<String, Object>> thingStatusList = dataFieldList.stream().filter(dataField1 -> MapUtils.getString(dataField1, "type").equals("ThingStatus")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(thingStatusList)) {
            for (Map<String, Object> dataField : thingStatusList) {
                // 检测是否存在该字段
                String thingStatusIdentify = MapUtils.getString(dataField, "identify");
                // Each ThingStatus field is rewritten in turn, and the first one with no matching
                // entities ends the search with an empty list.
                Boolean existEntity = convertFilterIdByThingStatus(rs, filter, thingStatusIdentify);
                if (!existEntity) {
                    return new ArrayList<>();
                }
            }
        }

        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // decimalToString is true here, so decimal values come back as strings.
        List<Map<String, Object>> dataList = searchOrigin(rs, filter, properties, limit, offset, order, true);
        // Link ids are replaced by names first, then status values by their names, both using the
        // same field definitions.
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeLinkIdToName", dataFieldList, dataList);
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeStatusValueToName", dataFieldList, dataList);

        // Each entity is fetched once however many rows refer to it.
        List<String> entityIds = dataList.stream().map(data -> MapUtils.getString(data, "entity_id")).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(entityIds)) {
            // The limit equals the number of distinct ids, enough for one row per entity.
            List<Map<String, String>> entityList = (List<Map<String, String>>) rs.getMeta().get("iiot_thing_entity").call("search_origin",
                    Filter.in("id", entityIds), Arrays.asList("name", "model_id"),
                    entityIds.size(), 0, null);
            // Entities are asked only for name and model_id; this relies on id being returned as
            // well. Duplicate ids make toMap throw.
            Map<String, String> id2NameMap = entityList.stream().collect(Collectors.toMap(data -> data.get("id"), data -> data.get("name")));
            Map<String, String> id2ModelIdMap = entityList.stream().collect(Collectors.toMap(data -> data.get("id"), data -> data.get("model_id")));
            for (Map<String, Object> data : dataList) {
                data.put("entity_name", id2NameMap.get(data.get("entity_id")));
                // model_id is overwritten from the entity; rows whose entity was not found get
                // null for both keys.
                data.put("model_id", id2ModelIdMap.get(data.get("entity_id")));
            }
        }
        return dataList;
    }

    /**
     * 匹配系统维度
     */
    private List<String> matchEntityIds(RecordSet rs, Map<String, String> systemDimensionMap, Filter filter, Map<String, Object> dataModel) {
        // The model id is used only in log messages.
        String dataModelId = MapUtils.getString(dataModel, "id");
        List<String> matchEntityId = new ArrayList<>();
        // Results from all system dimension fields are appended to one list, so an entity matched
        // by two fields appears twice.
        for (Map.Entry<String, String> dimensionEntry : systemDimensionMap.entrySet()) {
            String identity = dimensionEntry.getKey();
            String dimensionId = dimensionEntry.getValue();
            String dimensionValue = (String) filter.getParameter(identity);

            String defaultDimensionId = (String) filter.getParameter("defaultDimensionId");
            // A field is matched when the filter gives it a value, or when DEFAULT_NONE asks for
            // entities without that dimension; otherwise it adds nothing.
            if (StringUtils.isNotBlank(dimensionValue) || (StringUtils.isNotEmpty(defaultDimensionId) && "DEFAULT_NONE".equals(defaultDimensionId))) {
                Filter entityFilter = new Filter();
                String thingModelId = MapUtils.getString(dataModel, "thing_model_id");
                if (StringUtils.isNotEmpty(thingModelId)) {
                    // thing_model_id narrows the entities to one thing model; without it the
                    // filter starts empty.
                    entityFilter = Filter.equal("model_id", thingModelId);
                }

                // use_all_entity and thing_entity_ids are not in the field list of the search in
                // searchOrigin, so there use_all_entity defaults to false and thing_entity_ids is
                // null.
                Boolean useAllEntity = MapUtils.getBoolean(dataModel, "use_all_entity", false);
                if (!useAllEntity) {
                    Object thingEntityIds = dataModel.get("thing_entity_ids");
                    if (null != thingEntityIds) {
                        List<Map<String, Object>> thingEntityIdList = (List<Map<String, Object>>) thingEntityIds;
                        List<String> entityIds = thingEntityIdList.stream().map(item -> MapUtils.getString(item, "id")).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(entityIds)) {
                            entityFilter = entityFilter.and(Filter.in("id", entityIds));
                        }
                    }
                }

                List<Map<String, Object>> entityList = null;
                if ("iiot_dimension_project".equals(dimensionId)) {
                    if (StringUtils.isNotBlank(dimensionValue)) {
                        // A value selects entities of that project; DEFAULT_NONE with no value
                        // selects entities with no project.
                        entityFilter = entityFilter.and(Filter.equal("project_id", dimensionValue));
                    } else {
                        entityFilter = entityFilter.and(Filter.equalNull("project_id"));
                    }

                    logger.info("{} -> matchEntityIds 数据建模[{}]项目维度[{}]查询关联的物实体[{}]", MODEL_NAME, dataModelId, dimensionValue, entityFilter.toJSONString());
                    entityList = (List<Map<String, Object>>)
                            rs.getMeta().get("iiot_thing_entity").call("search_origin", entityFilter, Arrays.asList("id"), 10000000, null, null);
                } else if ("iiot_dimension_organization".equals(dimensionId)) {
                    Filter projectFilter = new Filter();
                    if (StringUtils.isNotBlank(dimensionValue)) {
                        // With no value the project filter stays empty, so every project, and
                        // every entity with any project, is matched.
                        projectFilter = Filter.equal("org_id", dimensionValue);
                    }

                    List<Map<String, Object>> projectList = (List<Map<String, Object>>) rs.getMeta().get("iiot_project").call("search", projectFilter, Arrays.asList("id", "org_id"), 10000000, null, null);
                    // When no project is found, entityList stays null and the field is skipped
                    // below.
                    if (CollectionUtils.isNotEmpty(projectList)) {
                        List<String> projectIds = projectList.stream().map(item -> MapUtils.getString(item, "id")).collect(Collectors.toList());

                        entityFilter = entityFilter.and(Filter.in("project_id", projectIds));

                        logger.info("{} -> matchEntityIds 数据建模[{}组织架构维度[{}]查询关联的物实体[{}]", MODEL_NAME, dataModelId, dimensionValue, entityFilter.toJSONString());
                        entityList = (List<Map<String, Object>>)
                                rs.getMeta().get("iiot_thing_entity").call("search_origin", entityFilter, Arrays.asList("id"), 10000000, null, null);
                    }
                }

                if (CollectionUtils.isEmpty(entityList)) {
                    logger.info("{} -> matchEntityIds 数据建模[{}]项目维度[{}]关联的物实体未找到[{}]", MODEL_NAME, dataModelId, dimensionValue, entityFilter.toJSONString());
                    continue;
                }

                // Only ids are collected; the entities were fetched with the id column only.
                matchEntityId.addAll(entityList.stream().map(entity -> MapUtils.getString(entity, "id")).collect(Collectors.toList()));
            }
        }

        return matchEntityId;
    }

    /**
     * Maps the identify of each Dimension field whose dimension is flagged is_sys_dimension to
     * that dimension id.
     */
    private Map<String, String> systemDimension(List<Map<String, Object>> dataFieldList, List<Map<String, Object>> dimensionList) {
        // Example: a Dimension field "proj" whose dimension_id names a dimension flagged
        // is_sys_dimension gives the entry proj to that dimension id; fields of other types are
        // never included.
        Map<String, String> result = new HashMap<>();
        for (Map<String, Object> field : dataFieldList) {
            String type = MapUtils.getString(field, "type");
            String identify = MapUtils.getString(field, "identify");
            if ("Dimension".equals(type) && CollectionUtils.isNotEmpty(dimensionList)) {
                Map<String, Object> dataTypeExtend = MapUtils.getMap(field, "data_type_extend");
                if (dataTypeExtend != null && dataTypeExtend.get("dimension_id") != null) {
                    String dimensionId = dataTypeExtend.get("dimension_id").toString();
                    // is_sys_dimension defaults to false, so a dimension without the flag is not a
                    // system one.
                    boolean match = dimensionList.stream().anyMatch(item -> dimensionId.equals(item.get("id")) && MapUtils.getBooleanValue(item, "is_sys_dimension", false));
                    if (match) {
                        logger.info("{} -> isSystemDimension 字段[{}]是系统维度[{}]", MODEL_NAME, field.get("name"), dimensionId);
                        result.put(identify, dimensionId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 搜索业务数据, ID转对象
     */
    @MethodService(name = "searchWithObject", description = "搜索业务数据, ID转对象")
    public List<Map<String, Object>> searchWithObject(RecordSet rs, Filter filter, List<String> properties,
                                                      Integer limit, Integer offset, String order) {
        // Unlike searchWithName, no entity_name or ThingStatus rewrite is done before searching.
        List<Map<String, Object>> dataList = searchOrigin(rs, filter, properties, limit, offset, order, true);
        // The model is taken from data_model_id, or else from identify, as in searchOrigin.
        String dataModelId = getDataModelIdByFilter(rs, filter);
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "");
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // Link ids are replaced by objects here, where searchWithName uses names.
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeLinkIdToObject", dataFieldList, dataList);
        dataList = (List<Map<String, Object>>) dataModelRs.call("changeStatusValueToName", dataFieldList, dataList);

        List<String> entityIds = dataList.stream().map(data -> MapUtils.getString(data, "entity_id")).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(entityIds)) {
            // mark is requested as well, because this variant also fills entity_mark.
            List<Map<String, String>> entityList = (List<Map<String, String>>) rs.getMeta().get("iiot_thing_entity").call("search_origin",
                    Filter.in("id", entityIds), Arrays.asList("name", "model_id", "mark"),
                    entityIds.size(), 0, null);
            Map<String, String> id2NameMap = entityList.stream().collect(Collectors.toMap(data -> data.get("id"), data -> data.get("name")));
            Map<String, String> id2MarkMap = entityList.stream().collect(Collectors.toMap(data -> data.get("id"), data -> data.get("mark")));
            Map<String, String> id2ModelIdMap = entityList.stream().collect(Collectors.toMap(data -> data.get("id"), data -> data.get("model_id")));
            // Distinct model ids let each thing model be fetched once.
            List<String> modelIds = entityList.stream().map(data -> data.get("model_id")).distinct().collect(Collectors.toList());
            List<Map<String, String>> modelList = (List<Map<String, String>>) rs.getMeta().get("iiot_thing_model").call("search_origin",
                    Filter.in("id", modelIds), Arrays.asList("name"),
                    modelIds.size(), 0, null);
            // Like the entity maps, this expects id in each returned row even though only name was
            // requested.
            Map<String, String> id2ModelNameMap = modelList.stream().collect(Collectors.toMap(data -> data.get("id"), data -> data.get("name")));
            for (Map<String, Object> data : dataList) {
                data.put("entity_name", id2NameMap.get(data.get("entity_id")));
                data.put("entity_mark", id2MarkMap.get(data.get("entity_id")));
                data.put("model_id", id2ModelIdMap.get(data.get("entity_id")));
                // model_name is looked up from the model_id set on the line above, so the order of
                // these lines matters.
                data.put("model_name", id2ModelNameMap.get(data.get("model_id")));
            }
        }
        return dataList;
    }

    /**
     * Returns data_model_id from the filter or, when that is blank, the id of the first model
     * whose identify matches; null when neither gives one.
     */
    private String getDataModelIdByFilter(RecordSet rs, Filter filter) {
        String dataModelId = (String) filter.getParameter("data_model_id");
        String identify = (String) filter.getParameter("identify");
        if (StringUtils.isBlank(dataModelId) && StringUtils.isNotBlank(identify)) {
            List<Map<String, Object>> dataModelList = rs.getMeta().get("iiot_data_model").search(Filter.equal("identify", identify), Collections.singletonList("id"), 1, 0, "");
            dataModelId = CollectionUtils.isEmpty(dataModelList) ? null : MapUtils.getString(dataModelList.get(0), "id");
        }
        return dataModelId;
    }

    /**
     * 统计
     *
     * @param rs     记录集
     * @param filter 筛选条件
     * @return 统计数
     */
    @MethodService(name = "count", description = "统计业务数据")
    public long count(RecordSet rs, Filter filter) {
        // A null filter becomes empty and reaches the model check below.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        // A missing model is an error here, whereas searchOrigin returns empty.
        String dataModelId = CommonUtils.getDataModelIdByFilter(filter);
        // The model id condition is removed so it is not applied to the data table.
        filter = CommonUtils.removeDataModelIdByFilter(filter);
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // The field list matches what the dimension handling below needs: type,
        // auto_link_thing_entity and thing_model_id.
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "time_series_store", "dest_source", "type", "auto_link_thing_entity", "thing_model_id"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            throw new AppException(String.format("业务数据关联的数据模型【%s】不存在", dataModelId));
        }
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "");

        String entityName = (String) filter.getParameter("entity_name");
        if (StringUtils.isNotBlank(entityName)) {
            Boolean existEntity = convertFilterByEntityName(rs, filter);
            if (!existEntity) {
                // No entity with that name means nothing can match, so the count is zero without
                // querying.
                return 0L;
            }
        }
        List<Map<String, Object>> thingStatusList = dataFieldList.stream().filter(dataField1 -> MapUtils.getString(dataField1, "type").equals("ThingStatus")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(thingStatusList)) {
            for (Map<String, Object> dataField : thingStatusList) {
                // 检测是否存在该字段
                String thingStatusIdentify = MapUtils.getString(dataField, "identify");
                Boolean existEntity = convertFilterIdByThingStatus(rs, filter, thingStatusIdentify);
                if (!existEntity) {
                    return 0L;
                }
            }
        }

        Map<String, Object> dataModel = dataModelList.get(0);
        Boolean isAutoLinkEntity = MapUtils.getBoolean(dataModel, "auto_link_thing_entity", false);

        String type = MapUtils.getString(dataModel, "type");
        Map<String, String> systemDimensionMap = null;
        // Same dimension handling as searchOrigin, but combined directly into the filter, since
        // the model id was already removed from it.
        if ("thingDevice".equals(type) && isAutoLinkEntity) {

            RecordSet dimensionRs = rs.getMeta().get("iiot_dimension");
            List<Map<String, Object>> dimensionList = dimensionRs.search(null, Stream.of("id", "is_sys_dimension").collect(Collectors.toList()), 10000, 0, "");

            systemDimensionMap = systemDimension(dataFieldList, dimensionList);
            if (MapUtils.isNotEmpty(systemDimensionMap)) {

                List<String> entityIds = matchEntityIds(rs, systemDimensionMap, filter, dataModel);
                if (CollectionUtils.isNotEmpty(entityIds)) {
                    logger.info("{} -> count 数据建模[{}]存在系统维度关联的物实体[{}]", MODEL_NAME, dataModelId, JSONObject.toJSONString(entityIds));

                    String defaultDimensionId = (String) filter.getParameter("defaultDimensionId");
                    if (StringUtils.isNotEmpty(defaultDimensionId) && "DEFAULT_NONE".equals(defaultDimensionId)) {
                        filter = filter.and(Filter.notIn("entity_id", entityIds));
                    } else {
                        filter = filter.or(Filter.in("entity_id", entityIds));
                    }
                }

            }
        }

        // The group marker is handled last, after matchEntityIds has read it from the filter.
        filter = handlerAllGroupAndUngroupFilter(filter, dataFieldList);

        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // The store's count is cast to Long; a null answer would fail when unboxed to long.
            return (Long) baseModelRs.call("countData", tableName, filter);
        } else {
            return (Long) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("countData", destSource, tableName, filter);
        }
    }

    /**
     * 更新物联设备
     *
     * @param rs     待更新物联设备
     * @param values 更新字段
     * @return 更新后的物联设备
     */
    @MethodService(name = "update", description = "更新物联设备")
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Exactly one record is required; its id names the row that is updated.
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择物联设备");
        }
        // The model id comes from values, not from the selected record.
        String dataModelId = MapUtils.getString(values, "data_model_id");
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "type", "unique_identify", "auto_link_thing_entity", "dest_source", "time_series_store"),
                10000, 0, "");
        if (CollectionUtils.isEmpty(dataModelList)) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】不存在", dataModelId));
        }
        Map<String, Object> dataModel = dataModelList.get(0);
        if (!MapUtils.getString(dataModel, "type").equals("thingDevice")) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】非【物联设备】类型", dataModelId));
        }

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "");
        if (Objects.isNull(dataFieldList) || dataFieldList.isEmpty()) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】没有配置字段", dataModelId));
        }
        // Field definitions are keyed by identify, as in create.
        Map<String, Map<String, Object>> dataFieldMap = dataFieldList.stream().collect(
                Collectors.toMap(item -> MapUtils.getString(item, "identify"), item -> item));
        Map<String, Object> dataFieldValuesTemp = MapUtils.getMap(values, "data_field_values");
        Map<String, Object> dataFieldValues = new HashMap<>();
        for (Map.Entry<String, Object> entry : dataFieldValuesTemp.entrySet()) {
            String dataFieldName = entry.getKey();
            Object dataFieldValue = entry.getValue();
            Map<String, Object> dataFieldTemp = MapUtils.getMap(dataFieldMap, dataFieldName);
            // Update keeps an "id" key as well as model fields and system fields; other unknown
            // keys are dropped.
            if (dataFieldTemp == null && !"id".equals(dataFieldName) && !SystemFieldUtils.isThingDeviceSysField(dataFieldName)) {
                continue;
            }
            dataFieldValues.put(dataFieldName, dataFieldValue);
            // Unlike create, values are not converted through ValueUtils.changeValue; only
            // multi-valued links are joined.
            if (!SystemFieldUtils.isThingDeviceSysField(dataFieldName)) {
                Map<String, Object> dataField = MapUtils.getMap(dataFieldMap, dataFieldName);
                if (dataField == null) {
                    // Keys without a definition, such as id, keep their raw value and are not
                    // checked further.
                    continue;
                }
                String dataFieldType = MapUtils.getString(dataField, "type");
                if (dataFieldType.equals("LinkThingDevice") || dataFieldType.equals("LinkBusiness") || dataFieldType.equals("LinkDictionary")) {
                    Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
                    String er = MapUtils.getString(dataTypeExtend, "er");
                    // As in create, a OneToMany list becomes a comma-joined string checked against
                    // string_length, which defaults to 50.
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

            if (!dataFieldMap.containsKey(dataFieldName) && !SystemFieldUtils.isThingDeviceSysField(dataFieldName)) {
                throw new AppException(String.format("物联设备关联的数据模型【%s】不存在字段【%s】", dataModelId, dataFieldName));
            }
        }

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        Boolean isAutoLinkEntity = MapUtils.getBoolean(dataModel, "auto_link_thing_entity", false);
        // Unlike create, this assumes unique_identify is a list; a comma string makes the cast
        // throw.
        List<Map<String, Object>> uniqueIdentify = (List<Map<String, Object>>) MapUtils.getObject(dataModel, "unique_identify", new ArrayList<>());
        // Auto-linking follows the same rule as create: exactly one unique field and the flag set.
        if (CollectionUtils.isNotEmpty(uniqueIdentify) && uniqueIdentify.size() == 1 && isAutoLinkEntity) {
            Map<String, Object> uniqueIdentifyMap = uniqueIdentify.get(0);
            String dataFieldId = MapUtils.getString(uniqueIdentifyMap, "value");
            Map<String, Object> dataField = CommonUtils.getDataFieldById(dataFieldList, dataFieldId);
            if (MapUtils.isNotEmpty(dataField)) {
                String identify = MapUtils.getString(dataField, "identify");
                String dataFieldValue = MapUtils.getString(dataFieldValues, identify);
                dataFieldValues.put("entity_mark", dataFieldValue);
                // The entity is found by the mark, and its id and model_id are copied into the
                // update.
                List<Map<String, Object>> entityList = entityRs.search(Filter.equal("mark", dataFieldValue), Arrays.asList("id", "name", "mark", "model_id"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(entityList)) {
                    Map<String, Object> entity = entityList.get(0);
                    dataFieldValues.put("entity_id", MapUtils.getString(entity, "id"));
                    dataFieldValues.put("model_id", MapUtils.getString(entity, "model_id"));
                }
            }
        } else {
            String entityId = MapUtils.getString(dataFieldValues, "entity_id");
            // Without auto-link, entity_mark and model_id are refreshed from the entity named by
            // entity_id, when one exists.
            List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId), Arrays.asList("id", "name", "mark", "model_id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(entityList)) {
                Map<String, Object> entity = entityList.get(0);
                dataFieldValues.put("entity_mark", MapUtils.getString(entity, "mark"));
                dataFieldValues.put("model_id", MapUtils.getString(entity, "model_id"));
            }
        }

        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");
        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // The relational path updates the row in place.
            baseModelRs.browse(rs.getId()).call("updateData", tableName, dataFieldValues);
        } else {
            // The time-series path writes a row again into "table_entityId" rather than using the
            // unique-field sub table name that create uses. Time is reformatted before the write.
            String subTable = tableName + "_" + dataFieldValues.get("entity_id");
            if (dataFieldValues.containsKey("time") && dataFieldValues.get("time") != null) {
                // A given time is reformatted by DateUtil.formatTimeStrMilliSecond before it is
                // written.
                dataFieldValues.put("time", DateUtil.formatTimeStrMilliSecond(dataFieldValues.get("time").toString()));
            } else {
                // With no time, the timestamp is taken from the record id; for "1700000000000##E1"
                // it is 1700000000000, formatted as a date string.
                dataFieldValues.put("time", DateUtil.formatDateMilliSecond(Long.parseLong(rs.getId().split("##")[0])));
            }
            List<Map<String, Object>> textFieldList = dataFieldList.stream().filter(bean -> "Text".equals(bean.get("type"))).collect(Collectors.toList());
            if (textFieldList != null && !textFieldList.isEmpty()) {
                for (Map<String, Object> textField : textFieldList) {
                    String textFieldName = MapUtils.getString(textField, "identify");
                    if (dataFieldValues.containsKey(textFieldName) && dataFieldValues.get(textFieldName) != null) {
                        // Text values are hex-encoded as in create, so a later search reads them
                        // back the same way.
                        dataFieldValues.put(textFieldName, HexStringUtils.stringToHex(dataFieldValues.get(textFieldName).toString()));
                    }
                }
            }
            List<Map<String, Object>> dataFieldValuesList = new ArrayList<>();
            dataFieldValuesList.add(dataFieldValues);
            // No result string is inspected on this path, unlike create.
            rs.getMeta().get("iiot_data_fabric_timeseries_store").call("createDataFromSubTable", destSource, tableName, subTable, dataFieldValuesList);
        }
        // The same record set is returned; its ids are not recomputed from the written values.
        return rs;
    }

    /**
     * Deletes the selected records from the model's table, or for time-series models deletes each
     * row named by a composite id and drops sub tables left empty.
     */
    @MethodService(description = "删除物联设备")
    public RecordSet deleteData(RecordSet rs, String dataModelId) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择物联设备");
        }
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】不存在", dataModelId));
        }
        Map<String, Object> dataModel = dataModelList.get(0);
        if (!MapUtils.getString(dataModel, "type").equals("thingDevice")) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】非【物联设备】类型", dataModelId));
        }
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String modelIdentify = MapUtils.getString(dataModel, "identify");
        String tableName = "iiot_data_fabric_" + modelIdentify;
        String destSource = MapUtils.getString(dataModel, "dest_source");
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        if (!isTimeSeriesStore) {
            // The permission check runs only in the relational branch, with every selected id.
            dataModelRs.call("checkDeleteDataPermission", dataModelId, Arrays.asList(rs.getIds()));
            baseModelRs.browse(rs.getIds()).call("deleteData", tableName);
        } else {
            // Each id is split into timestamp, entity and unique values, and a delete is sent for
            // the matching time and non-null unique values.
            String[] ids = rs.getIds();
            for (String id : ids) {
                String[] idParts = id.split("##");
                // The first part of the id is epoch milliseconds and the second is the entity id.
                Long timestamp = Long.parseLong(idParts[0]);
                String timeStr = DateUtil.formatDateMilliSecond(timestamp);
                String entityId = idParts[1];

                // Values are matched to the sorted unique fields by position, as written by
                // getIdByUniqueData.
                Map<String, Object> uniqueDataById = getUniqueDataById(rs, modelIdentify, idParts);
                // delete data
                Filter delFilter = Filter.equal("time", timeStr);
                for (String key : uniqueDataById.keySet()) {
                    Object value = uniqueDataById.get(key);
                    // Unique values recorded as the literal "null" add no condition, so those
                    // fields are not restricted.
                    if (value != null && !"null".equals(value)) {
                        // Filter.and is called without using its return value, so this relies on
                        // it changing delFilter in place.
                        delFilter.and(Filter.equal(key, value));
                    }
                }
                rs.getMeta().get("iiot_data_fabric_timeseries_store").call("deleteData", destSource, tableName, delFilter);

                // The sub table name is rebuilt from the same id parts, so deleting the last row
                // of a device can drop its sub table.
                String subTable = DataModelUtil.getSubTableName(modelIdentify, entityId, uniqueDataById);
                // A sub table left with no rows is dropped. Errors are only logged, so a failure
                // here does not undo the delete.
                try {
                    // A null filter counts every row of the sub table.
                    long subTableCount = (Long) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("countData", destSource, subTable, null);
                    if (subTableCount == 0) {
                        rs.getMeta().get("iiot_data_fabric_timeseries_store").call("dropSubTable", destSource, subTable);
                    }
                } catch (Exception e) {
                    logger.error("判断子表删除异常", e);
                }
            }
        }
        return rs;
    }


    /**
     * 获取数据建模的统计信息
     */
    @MethodService(name = "getStatistics", description = "获取物联设备统计信息")
    public Map<String, Object> getStatistics(RecordSet rs, String dataModelId) {
        // The result starts with a zero total and empty thing_status and work_status maps, so a
        // model with no devices still returns all three keys.
        Map<String, Object> statistics = new HashMap<String, Object>() {{
            put("tot_device_cnt", 0);
            put("thing_status", new HashMap<String, Map<String, Object>>());
            put("work_status", new HashMap<String, Map<String, Object>>());
        }};

        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】不存在", dataModelId));
        }
        Map<String, Object> dataModel = dataModelList.get(0);
        if (!MapUtils.getString(dataModel, "type").equals("thingDevice")) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】非【物联设备】类型", dataModelId));
        }

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "");
        if (Objects.isNull(dataFieldList) || dataFieldList.isEmpty()) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】不存在字段", dataModelId));
        }


        // The first ThingStatus field decides. Its value_map is indexed by each entry's value so
        // that names and icons can be looked up per status; if that value_map is empty the loop
        // still stops and thing_status stays empty.
        Tuple<String, Map<String, Map<String, String>>> thingStatusTuple = null;
        // 如果存在 thing_status 字段, 则取出 value_map
        for (Map<String, Object> dataField : dataFieldList) {
            if (!MapUtils.getString(dataField, "type").equals("ThingStatus")) {
                continue;
            }
            String identify = MapUtils.getString(dataField, "identify");
            Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
            List<Map<String, String>> valueMap = (List<Map<String, String>>) MapUtils.getObject(dataTypeExtend, "value_map");
            if (CollectionUtils.isNotEmpty(valueMap)) {
                Map<String, Map<String, String>> tansValueMap = new HashMap<>();
                for (Map<String, String> value : valueMap) {
                    // Entries sharing a value keep the last one.
                    tansValueMap.put(value.get("value"), value);
                }
                thingStatusTuple = new Tuple<>(identify, tansValueMap);
            }
            break;
        }


        Tuple<String, Map<String, Map<String, String>>> workStatusTuple = null;
        // Same for WorkStatus: only the first field counts, and an empty value_map turns the
        // work_status statistics off.
        for (Map<String, Object> dataField : dataFieldList) {
            if (!MapUtils.getString(dataField, "type").equals("WorkStatus")) {
                continue;
            }
            String identify = MapUtils.getString(dataField, "identify");
            Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
            List<Map<String, String>> valueMap = (List<Map<String, String>>) MapUtils.getObject(dataTypeExtend, "value_map");
            if (CollectionUtils.isNotEmpty(valueMap)) {
                Map<String, Map<String, String>> tansValueMap = new HashMap<>();
                for (Map<String, String> value : valueMap) {
                    tansValueMap.put(value.get("value"), value);
                }
                workStatusTuple = new Tuple<>(identify, tansValueMap);
            }
            break;
        }

        // 查询数据
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");

        List<Map<String, Object>> deviceList = null;
        // The page size is fixed at 2000; offset and page index start at zero.
        int limit = 2000;
        int i = 0;
        int offset = 0;
        Set<String> entityIdsAll = new HashSet<>();
        // Pages through all rows in steps of 2000 until a page comes back empty. The counters only
        // move forward after a non-empty page, and a null or empty page ends the loop.
        do {
            deviceList = null;
            String destSource = MapUtils.getString(dataModel, "dest_source");
            Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
            if (!isTimeSeriesStore) {
                // All rows and columns are read in id order, which keeps paging stable across
                // calls.
                deviceList = (List<Map<String, Object>>) baseModelRs.call(
                        "searchData",
                        tableName,
                        new Filter(),
                        Collections.singletonList("*"),
                        limit,
                        offset,
                        "id ASC");
            } else {
                // The time-series branch returns one row per sub table with only entity_id set.
                deviceList = getDeviceListByTimeSeries(rs, destSource, tableName, limit, offset);
            }

            if (CollectionUtils.isNotEmpty(deviceList)) {
                // The running total is read back from the map so each page adds to it.
                long totDeviceCnt = MapUtils.getLongValue(statistics, "tot_device_cnt");
                int newDeviceCount = 0;
                for (Map<String, Object> device : deviceList) {
                    String entityId = MapUtils.getString(device, "entity_id");
                    // tot_device_cnt counts distinct entity ids across all pages. Rows without an
                    // entity share the null key, so together they add at most one.
                    if (entityIdsAll.contains(entityId)) {
                        continue;
                    }
                    entityIdsAll.add(entityId);
                    newDeviceCount++;
                }
                // 重新设置 totDeviceCnt
                statistics.put("tot_device_cnt", totDeviceCnt + newDeviceCount);

                // This list may hold repeats when several rows share an entity; the lookups below
                // key by id, so repeats only add work.
                List<String> entityIds = new ArrayList<>();
                for (Map<String, Object> device : deviceList) {
                    if (device.get("entity_id") == null) {
                        continue;
                    }
                    entityIds.add(MapUtils.getString(device, "entity_id"));
                }
                Map<String, Map<String, Object>> entityMap = new HashMap<>();
                Map<String, Map<String, Object>> workStateMap = new HashMap<>();
                if (!entityIds.isEmpty()) {
                    // thing_status 统计
                    List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(
                            Filter.in("id", entityIds),
                            Collections.singletonList("*"),
                            100000,
                            0,
                            null
                    );
                    for (Map<String, Object> entity : entities) {
                        entityMap.put(MapUtils.getString(entity, "id"), entity);
                    }
                    // work_status 统计
                    List<Map<String, Object>> works = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call(
                            "searchRealData",
                            entityIds,
                            Collections.singletonList("sie_workStatus")
                    );
                    for (Map<String, Object> property : works) {
                        // Keyed by entity id; if several properties share an entity, the last one
                        // wins.
                        workStateMap.put(MapUtils.getString(property, "entity_id"), property);
                    }

                }

                // Status counts are per row on the page, not per distinct entity, so they can add
                // up to more than tot_device_cnt.
                Map<String, Object> thingStatusMap = MapUtils.getMap(statistics, "thing_status");
                if (!Objects.isNull(thingStatusTuple)) {
                    for (Map<String, Object> device : deviceList) {
                        // A device with no entity, or whose entity was not found, is counted under
                        // status "3".
                        String thingStatusValue = "3";
                        if (device.get("entity_id") != null) {
                            String entityId = MapUtils.getString(device, "entity_id");
                            if (entityMap.containsKey(entityId)) {
                                // A found entity without sie_online yields null, which then
                                // becomes its own status key.
                                thingStatusValue = MapUtils.getString(entityMap.get(entityId), "sie_online");
                            }
                        }
                        if (!thingStatusMap.containsKey(thingStatusValue)) {
                            // Each status gets its own map holding "cnt"; the display name and
                            // icon are added after the loop from the field's value_map.
                            thingStatusMap.put(thingStatusValue, new HashMap<String, Object>() {{
                                put("cnt", 1);
                            }});
                        } else {
                            Map<String, Object> thingStatusCntMap = MapUtils.getMap(thingStatusMap, thingStatusValue);
                            long thingStatusCnt = MapUtils.getLongValue(thingStatusCntMap, "cnt");
                            thingStatusCntMap.put("cnt", thingStatusCnt + 1);
                            thingStatusMap.put(thingStatusValue, thingStatusCntMap);
                        }
                    }
                }

                Map<String, Object> workStatusMap = MapUtils.getMap(statistics, "work_status");
                if (!Objects.isNull(workStatusTuple)) {
                    for (Map<String, Object> device : deviceList) {
                        // Devices with no entity, or with no real-time sie_workStatus value, are
                        // counted under "UKnown".
                        String workStatusValue = "UKnown";
                        // The raw real-time value is passed through DataModelUtil.getWorkStatus,
                        // and its result is the key that is counted.
                        if (device.get("entity_id") != null && workStateMap.containsKey(device.get("entity_id").toString())) {
                            workStatusValue = DataModelUtil.getWorkStatus(MapUtils.getString(workStateMap.get(device.get("entity_id").toString()), "value"));
                        }
                        if (!workStatusMap.containsKey(workStatusValue)) {
                            workStatusMap.put(workStatusValue, new HashMap<String, Object>() {{
                                put("cnt", 1);
                            }});
                        } else {
                            // The count map is changed in place; putting it back under the same
                            // key has no further effect.
                            Map<String, Object> workStatusCntMap = MapUtils.getMap(workStatusMap, workStatusValue);
                            long thingStatusCnt = MapUtils.getLongValue(workStatusCntMap, "cnt");
                            workStatusCntMap.put("cnt", thingStatusCnt + 1);
                            workStatusMap.put(workStatusValue, workStatusCntMap);
                        }
                    }
                }


                // The offset is recomputed from the page index, so page i starts at i * 2000.
                i++;
                offset = i * limit;
            }

        } while (CollectionUtils.isNotEmpty(deviceList));

        if (!Objects.isNull(thingStatusTuple)) {
            Map<String, Object> thingStatusMap = MapUtils.getMap(statistics, "thing_status");
            for (Map.Entry<String, Object> entry : thingStatusMap.entrySet()) {
                Map<String, Object> thingStatusCntMap = (Map<String, Object>) entry.getValue();
                // A status that is missing from value_map still gets name and icon keys, set to
                // null.
                Map<String, Object> t1 = MapUtils.getMap(thingStatusTuple.getItem2(), entry.getKey());
                // The names come from the value_map entry's "define" and "icon" keys.
                thingStatusCntMap.put("name", MapUtils.getString(t1, "define"));
                thingStatusCntMap.put("icon", MapUtils.getString(t1, "icon"));
            }
        }

        if (!Objects.isNull(workStatusTuple)) {
            Map<String, Object> workStatusMap = MapUtils.getMap(statistics, "work_status");
            for (Map.Entry<String, Object> entry : workStatusMap.entrySet()) {
                Map<String, Object> workStatusCntMap = (Map<String, Object>) entry.getValue();
                // Work status keys not present in value_map, such as "UKnown" unless configured,
                // get null name and icon.
                Map<String, Object> t1 = MapUtils.getMap(workStatusTuple.getItem2(), entry.getKey());
                workStatusCntMap.put("name", MapUtils.getString(t1, "define"));
                workStatusCntMap.put("icon", MapUtils.getString(t1, "icon"));
            }
        }
        return statistics;
    }

    /**
     * 获取数据建模的统计信息
     */
    @MethodService(name = "getStatisticsWithFilter", description = "获取物联设备统计信息（带过滤条件）")
    public Map<String, Object> getStatisticsWithFilter(RecordSet rs, Filter filter) {
        // The filter must carry data_model_id. It is removed before the filter is applied to the
        // data table.
        String dataModelId = (String) filter.getParameter("data_model_id");
        if (StringUtils.isEmpty(dataModelId)) {
            logger.error("{} -> getStatisticsWithFilter 参数dataModelId为空", MODEL_NAME);
            throw new AppException("数据建模id为空");
        }
        // The model id condition is removed so the rest of the filter applies to the data table
        // only.
        filter = CommonUtils.removeDataModelIdByFilter(filter);

        Map<String, Object> statistics = new HashMap<String, Object>() {{
            put("tot_device_cnt", 0);
            put("thing_status", new HashMap<String, Map<String, Object>>());
            put("work_status", new HashMap<String, Map<String, Object>>());
        }};

        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", dataModelId),
                Arrays.asList("id", "name", "identify", "type", "dest_source", "time_series_store"), 10000, 0, "");
        if (Objects.isNull(dataModelList) || dataModelList.isEmpty()) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】不存在", dataModelId));
        }
        Map<String, Object> dataModel = dataModelList.get(0);
        if (!MapUtils.getString(dataModel, "type").equals("thingDevice")) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】非【物联设备】类型", dataModelId));
        }

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "");
        if (Objects.isNull(dataFieldList) || dataFieldList.isEmpty()) {
            throw new AppException(String.format("物联设备关联的数据模型【%s】不存在字段", dataModelId));
        }

        // The group marker is handled here, but no system-dimension entity matching is done,
        // unlike count and searchOrigin.
        filter = handlerAllGroupAndUngroupFilter(filter, dataFieldList);

        // Status value maps are built as in getStatistics: first matching field only, indexed by
        // each entry's value.
        Tuple<String, Map<String, Map<String, String>>> thingStatusTuple = null;
        // 如果存在 thing_status 字段, 则取出 value_map
        for (Map<String, Object> dataField : dataFieldList) {
            if (!MapUtils.getString(dataField, "type").equals("ThingStatus")) {
                continue;
            }
            String identify = MapUtils.getString(dataField, "identify");
            Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
            List<Map<String, String>> valueMap = (List<Map<String, String>>) MapUtils.getObject(dataTypeExtend, "value_map");
            if (CollectionUtils.isNotEmpty(valueMap)) {
                Map<String, Map<String, String>> tansValueMap = new HashMap<>();
                for (Map<String, String> value : valueMap) {
                    tansValueMap.put(value.get("value"), value);
                }
                thingStatusTuple = new Tuple<>(identify, tansValueMap);
            }
            break;
        }


        Tuple<String, Map<String, Map<String, String>>> workStatusTuple = null;
        for (Map<String, Object> dataField : dataFieldList) {
            if (!MapUtils.getString(dataField, "type").equals("WorkStatus")) {
                continue;
            }
            String identify = MapUtils.getString(dataField, "identify");
            Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
            List<Map<String, String>> valueMap = (List<Map<String, String>>) MapUtils.getObject(dataTypeExtend, "value_map");
            if (CollectionUtils.isNotEmpty(valueMap)) {
                Map<String, Map<String, String>> tansValueMap = new HashMap<>();
                for (Map<String, String> value : valueMap) {
                    tansValueMap.put(value.get("value"), value);
                }
                workStatusTuple = new Tuple<>(identify, tansValueMap);
            }
            break;
        }

        // 查询数据
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModel, "identify");

        List<Map<String, Object>> deviceList = null;
        // Unlike getStatistics, the total here adds the raw row count of each page and does not
        // remove duplicate entities.
        int limit = 1_000;
        int i = 0;
        int offset = 0;
        do {
            deviceList = null;
            String destSource = MapUtils.getString(dataModel, "dest_source");
            Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
            if (!isTimeSeriesStore) {
                // This runs inside the loop, so the not-null entity_id condition is ANDed onto the
                // filter again on every page. The result stays the same, but the filter grows with
                // each pass.
                filter = filter.and(Filter.notEqualNull("entity_id"));
                deviceList = (List<Map<String, Object>>) baseModelRs.call(
                        "searchData",
                        tableName,
                        filter,
                        Collections.singletonList("*"),
                        limit,
                        offset,
                        "id ASC");
            } else {
                // The time-series branch ignores the filter and lists every sub table.
                deviceList = getDeviceListByTimeSeries(rs, destSource, tableName, limit, offset);
            }

            if (CollectionUtils.isNotEmpty(deviceList)) {
                long totDeviceCnt = MapUtils.getLongValue(statistics, "tot_device_cnt");
                // 重新设置 totDeviceCnt
                statistics.put("tot_device_cnt", totDeviceCnt + deviceList.size());

                List<String> entityIds = new ArrayList<>();
                for (Map<String, Object> device : deviceList) {
                    if (device.get("entity_id") == null) {
                        continue;
                    }
                    entityIds.add(MapUtils.getString(device, "entity_id"));
                }
                Map<String, Map<String, Object>> entityMap = new HashMap<>();
                Map<String, Map<String, Object>> workStateMap = new HashMap<>();
                if (!entityIds.isEmpty()) {
                    // thing_status 统计
                    List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(
                            Filter.in("id", entityIds),
                            Collections.singletonList("*"),
                            100000,
                            0,
                            null
                    );
                    for (Map<String, Object> entity : entities) {
                        entityMap.put(MapUtils.getString(entity, "id"), entity);
                    }
                    // work_status 统计
                    List<Map<String, Object>> works = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call(
                            "searchRealData",
                            entityIds,
                            Collections.singletonList("sie_workStatus")
                    );
                    for (Map<String, Object> property : works) {
                        workStateMap.put(MapUtils.getString(property, "entity_id"), property);
                    }

                }

                Map<String, Object> thingStatusMap = MapUtils.getMap(statistics, "thing_status");
                if (!Objects.isNull(thingStatusTuple)) {
                    for (Map<String, Object> device : deviceList) {
                        // Devices with no entity or an unknown entity are counted under "3", as in
                        // getStatistics.
                        String thingStatusValue = "3";
                        if (device.get("entity_id") != null) {
                            String entityId = MapUtils.getString(device, "entity_id");
                            if (entityMap.containsKey(entityId)) {
                                thingStatusValue = MapUtils.getString(entityMap.get(entityId), "sie_online");
                            }
                        }
                        if (!thingStatusMap.containsKey(thingStatusValue)) {
                            thingStatusMap.put(thingStatusValue, new HashMap<String, Object>() {{
                                put("cnt", 1);
                            }});
                        } else {
                            Map<String, Object> thingStatusCntMap = MapUtils.getMap(thingStatusMap, thingStatusValue);
                            long thingStatusCnt = MapUtils.getLongValue(thingStatusCntMap, "cnt");
                            thingStatusCntMap.put("cnt", thingStatusCnt + 1);
                            thingStatusMap.put(thingStatusValue, thingStatusCntMap);
                        }
                    }
                }

                Map<String, Object> workStatusMap = MapUtils.getMap(statistics, "work_status");
                if (!Objects.isNull(workStatusTuple)) {
                    for (Map<String, Object> device : deviceList) {
                        // Devices without a real-time work status are counted under "UKnown".
                        String workStatusValue = "UKnown";
                        if (device.get("entity_id") != null && workStateMap.containsKey(device.get("entity_id").toString())) {
                            workStatusValue = DataModelUtil.getWorkStatus(MapUtils.getString(workStateMap.get(device.get("entity_id").toString()), "value"));
                        }
                        if (!workStatusMap.containsKey(workStatusValue)) {
                            workStatusMap.put(workStatusValue, new HashMap<String, Object>() {{
                                put("cnt", 1);
                            }});
                        } else {
                            Map<String, Object> workStatusCntMap = MapUtils.getMap(workStatusMap, workStatusValue);
                            long thingStatusCnt = MapUtils.getLongValue(workStatusCntMap, "cnt");
                            workStatusCntMap.put("cnt", thingStatusCnt + 1);
                            workStatusMap.put(workStatusValue, workStatusCntMap);
                        }
                    }
                }


                i++;
                // Page i starts at i * 1000, so the third page starts at offset 2000.
                offset = i * limit;
            }

        } while (CollectionUtils.isNotEmpty(deviceList));

        if (!Objects.isNull(thingStatusTuple)) {
            Map<String, Object> thingStatusMap = MapUtils.getMap(statistics, "thing_status");
            for (Map.Entry<String, Object> entry : thingStatusMap.entrySet()) {
                Map<String, Object> thingStatusCntMap = (Map<String, Object>) entry.getValue();
                // Each status key gets name and icon from the value_map, or nulls when the key is
                // not listed there.
                Map<String, Object> t1 = MapUtils.getMap(thingStatusTuple.getItem2(), entry.getKey());
                thingStatusCntMap.put("name", MapUtils.getString(t1, "define"));
                thingStatusCntMap.put("icon", MapUtils.getString(t1, "icon"));
            }
        }

        if (!Objects.isNull(workStatusTuple)) {
            Map<String, Object> workStatusMap = MapUtils.getMap(statistics, "work_status");
            for (Map.Entry<String, Object> entry : workStatusMap.entrySet()) {
                Map<String, Object> workStatusCntMap = (Map<String, Object>) entry.getValue();
                Map<String, Object> t1 = MapUtils.getMap(workStatusTuple.getItem2(), entry.getKey());
                workStatusCntMap.put("name", MapUtils.getString(t1, "define"));
                workStatusCntMap.put("icon", MapUtils.getString(t1, "icon"));
            }
        }
        return statistics;
    }

    /**
     * Passes the model id together with this record set's model name to the data model service and
     * returns its view map as given.
     */
    @MethodService(name = "getModelView", description = "获取物联设备模型视图")
    public Map<String, Object> getModelView(RecordSet rs, String dataModelId) {
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");

        return (Map<String, Object>) dataModelRs.call("getModelView", dataModelId, rs.getModel().getName());
    }

    /**
     * Hands the filter to the data model service and returns its list unchanged.
     */
    @MethodService(name = "getModelList", description = "获取物联设备模型列表（含维度）")
    public List<Map<String, Object>> getModelList(RecordSet rs, Filter filter) {
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        return (List<Map<String, Object>>) dataModelRs.call("getModelList", filter);
    }

    /**
     * For time-series models each sub table stands for one device: the entity id is taken from the
     * sub table name and repeated entity ids are dropped. Paging is applied to the sub table list,
     * not to data rows.
     */
    private List<Map<String, Object>> getDeviceListByTimeSeries(RecordSet rs, String destSource, String tableName, Integer limit, Integer offset) {
        // Paging is over sub table names, so limit and offset count sub tables, not devices.
        List<String> subTableList = (List<String>) rs.getMeta().get("iiot_data_fabric_timeseries_store")
                .call("subTableList", destSource, tableName, limit, offset);
        if (CollectionUtils.isEmpty(subTableList)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> deviceList = new ArrayList<>();
        Set<String> entityIds = new HashSet<>();
        for (String subTable : subTableList) {
            // Repeats are removed only within one page; an entity seen on an earlier page can
            // appear again.
            String entityId = DataModelUtil.getEntityIdBySubTableName(subTable);
            if (entityIds.contains(entityId)) {
                continue;
            }
            entityIds.add(entityId);
            Map<String, Object> device = new HashMap<>();
            device.put("entity_id", entityId);
            deviceList.add(device);
        }
        return deviceList;
    }

    /**
     * Rewrites an "id = ..." condition into the time-series key: the field becomes time, holding
     * the formatted timestamp, and one equality per unique field is ANDed on. The filter is
     * changed in place, so callers pass in a copy.
     */
    private Filter convertFilterId(RecordSet rs, String modelIdentify, Filter filter) {
        if (filter == null || filter.isEmpty()) {
            return filter;
        }
        Map<String, Object> uniqueFieldValueMap = new HashMap<>();
        String entityId = null;

        // Only top-level conditions are inspected; nested groups are not entered.
        for (int i = 0; i < filter.size(); i++) {
            Object filterOp = filter.get(i);
            if (filterOp instanceof Filter.FilterOp) {
                // 取出对象
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                // 获取元素的字段名
                String field = child.getField().toString();
                // 获取元素的操作符
                String op = child.getOp();
                // 获取元素的值
                Object value = child.getValue();
                // Only an equality on id is rewritten; other operators on id are left as they are.
                if ("id".equals(field) && "=".equals(op)) {
                    String id = value.toString();
                    // The id must hold at least "timestamp##entityId", otherwise the parse or the
                    // index below throws.
                    String[] ids = id.split("##");
                    Long timestamp = Long.parseLong(ids[0]);
                    entityId = ids[1];
                    // The epoch-milliseconds prefix is formatted into the same time string that
                    // stored rows carry.
                    String timeStr = DateUtil.formatDateMilliSecond(timestamp);
                    child.setField("time");
                    child.setValue(timeStr);
                    // If several id conditions exist, the unique values of the last one are used.
                    uniqueFieldValueMap = getUniqueDataById(rs, modelIdentify, ids);
                }
            }
        }


        // getUniqueDataById also returns entity_id, so an entity_id condition is added along with
        // the unique fields.
        if (uniqueFieldValueMap.size() > 0) {
            for (String key : uniqueFieldValueMap.keySet()) {
                // Values that were written as "null" in the id are not turned into conditions.
                String value = uniqueFieldValueMap.get(key).toString();
                if (!"null".equals(value)) {
                    // The return value of and is not kept, so the condition has effect only
                    // because the filter is changed in place, as with the delete filter.
                    filter.and(Filter.equal(key, value));
                }
            }
        }

        return filter;
    }

    /**
     * Replaces a condition on the ThingStatus field with "entity_id in [...]", using entities
     * whose sie_online equals the given value. Returns false when no entity matches, so callers
     * can return an empty result without querying. The operator of the original condition is
     * ignored and treated as equality.
     */
    private Boolean convertFilterIdByThingStatus(RecordSet rs, Filter filter, String thingStatusIdentify) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        for (int i = 0; i < filter.size(); i++) {
            Object filterOp = filter.get(i);
            if (filterOp instanceof Filter.FilterOp) {
                // 取出对象
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                // 获取元素的字段名
                String field = child.getField().toString();
                // 获取元素的操作符
                String op = child.getOp();
                // 获取元素的值
                Object value = child.getValue();
                // The field is matched by name only, and the status value is compared with
                // sie_online as a string.
                if (thingStatusIdentify.equals(field)) {
                    String sieOnlineStatus = value.toString();
                    List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity")
                            .call("search_origin", Filter.equal("sie_online", sieOnlineStatus), Arrays.asList("name"), 100000000, null, null);
                    if (CollectionUtils.isEmpty(entityList)) {
                        return false;
                    }
                    List<String> entityIdList = entityList.stream().map(entityId -> entityId.get("id").toString()).collect(Collectors.toList());
                    child.setField("entity_id");
                    child.setOp("in");
                    // The condition object is changed in place, so the caller's filter now holds
                    // the entity_id list.
                    child.setValue(entityIdList);
                }
            }
        }
        return true;
    }

    /**
     * Replaces an entity_name condition with "entity_id in [...]" of entities whose name is like
     * the value. Returns false when nothing matches, so the caller can short-circuit.
     */
    private Boolean convertFilterByEntityName(RecordSet rs, Filter filter) {
        // No null check is made here; both callers reach this only after reading entity_name from
        // the filter.
        for (int i = 0; i < filter.size(); i++) {
            Object filterOp = filter.get(i);
            if (filterOp instanceof Filter.FilterOp) {
                // 取出对象
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                // 获取元素的字段名
                String field = child.getField().toString();
                // 获取元素的操作符
                String op = child.getOp();
                // 获取元素的值
                Object value = child.getValue();
                if ("entity_name".equals(field)) {
                    List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity")
                            .call("search_origin", Filter.like("name", value), Arrays.asList("name"), 100000000, null, null);
                    if (CollectionUtils.isEmpty(entityList)) {
                        return false;
                    }
                    List<String> entityIdList = entityList.stream().map(entityId -> entityId.get("id").toString()).collect(Collectors.toList());
                    child.setField("entity_id");
                    child.setOp("in");
                    // The entity_name condition becomes an in-condition on entity_id, in place in
                    // the caller's filter.
                    child.setValue(entityIdList);
                }
            }
        }
        return true;
    }

    /**
     * Builds the composite id of a time-series row: "timestamp##entityId" plus, when the model has
     * other unique fields, "##" and their values in sorted field-name order, with a null value
     * written as the literal "null". Example: time 1700000000000, entity E1, unique fields [sn,
     * line] gives "1700000000000##E1##<line>##<sn>". getUniqueDataById reads ids in the same
     * layout, so the order and separator must stay in step.
     */
    private String getIdByUniqueData(RecordSet rs, String modelIdentify, Map<String, Object> data) {
        Long timestamp = null;
        if (data.get("time") != null) {
            String timeStr = data.get("time").toString();
            // A value starting with "1" is taken as epoch milliseconds; any other string is parsed
            // as a formatted date-time.
            if (timeStr.startsWith("1")) {
                // Example: "1700000000000" is parsed directly, while "2023-11-14 22:13:20" is
                // handed to DateUtil.toTimeMillis.
                timestamp = Long.parseLong(timeStr);
            } else {
                timestamp = DateUtil.toTimeMillis((String) data.get("time"));
            }
        } else {
            // With no time the id gets the current clock, so it will not match a row stored under
            // a different time.
            timestamp = System.currentTimeMillis();
        }
        String entityId = (String) data.get("entity_id");
        // The returned list has items removed from it below, so it must be a modifiable list.
        List<String> uniqueData = (List<String>) rs.getMeta().get("iiot_data_model").call("getIdentify2UniqueFieldMap", modelIdentify);
        String id = null;
        if (CollectionUtils.isEmpty(uniqueData)) {
            // With no unique fields the id is just "timestamp##entityId".
            id = timestamp + "##" + entityId;
        } else {
            // entity_id and time already lead the id, so they are taken out of the list before the
            // remaining fields are appended.
            uniqueData.remove("entity_id");
            uniqueData.remove("time");
            if (CollectionUtils.isEmpty(uniqueData)) {
                id = timestamp + "##" + entityId;
            } else {
                // Sorting by field name fixes the position of each value, which makes the id the
                // same whatever order the unique-field lookup returns.
                uniqueData = uniqueData.stream().sorted().collect(Collectors.toList());
                List<String> valueList = new ArrayList<>();
                for (String field : uniqueData) {
                    if (data.get(field) == null) {
                        // The literal "null" keeps each value in its position, so
                        // getUniqueDataById can still split the id by index.
                        valueList.add("null");
                    } else {
                        valueList.add(data.get(field).toString());
                    }
                }
                String otherPart = String.join("##", valueList);
                id = timestamp + "##" + entityId + "##" + otherPart;
            }
        }
        return id;
    }

    /**
     * Reverses getIdByUniqueData: index 1 of the split id is the entity id, and indexes from 2 on
     * line up with the sorted unique fields. A short id leaves the missing trailing fields out of
     * the result instead of failing. Stored "null" strings come back unchanged, and callers skip
     * them.
     */
    private Map<String, Object> getUniqueDataById(RecordSet rs, String modelIdentify, String[] ids) {
        // The id must have at least two parts; index 1 is read without a length check.
        String entityId = ids[1];
        Map<String, Object> result = new HashMap<>();
        result.put("entity_id", entityId);
        // The same unique-field list as in getIdByUniqueData is loaded, cleaned and sorted, so
        // positions line up.
        List<String> uniqueData = (List<String>) rs.getMeta().get("iiot_data_model").call("getIdentify2UniqueFieldMap", modelIdentify);
        if (!CollectionUtils.isEmpty(uniqueData)) {
            uniqueData.remove("entity_id");
            uniqueData.remove("time");
            if (!CollectionUtils.isEmpty(uniqueData)) {
                uniqueData = uniqueData.stream().sorted().collect(Collectors.toList());
                // 按排序后的唯一字段依次取 id 中对应位置的值
                for (int i = 2; i < uniqueData.size() + 2; i++) {
                    if (ids.length > i) {
                        result.put(uniqueData.get(i - 2), ids[i]);
                    }
                }
            }
        }
        return result;
    }
}
