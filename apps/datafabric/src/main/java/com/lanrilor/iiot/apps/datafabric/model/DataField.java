/*
 * Manages the field definitions of data models and keeps each model's physical table in step with
 * them. create, batchCreateAndUpdate, update, updateForBatch and delete check their input against
 * the owning data model. They then write the field records through the base model with callSuper,
 * flush and commit, and add, resize or drop columns in the relational table service or in the
 * time-series store named by the model's dest_source. For TDengine targets, calculateOverLength
 * and getLength keep the summed field widths inside a fixed row budget. After most changes the
 * model's custom menu is refreshed and a removeModelCache message is published on Redis. The Excel
 * methods build a per-type template with notes and validations, and turn imported sheet rows into
 * field maps.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.datafabric.common.DataModelUtil;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.iiot.apps.datafabric.common.enums.DataFieldTypeEnums;
import com.lanrilor.iiot.apps.datafabric.common.exception.FabricException;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.JoinColumn;
import com.lanrilor.snest.sdk.annotation.orm.ManyToOne;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the iiot_data_field model under iiot_factory_scope. Each record describes one
 * column of a data model's generated table: the identify is the column name, and type together
 * with string_length or decimal decides the column definition.
 */
@Model(name = "iiot_data_field", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "数据字段模型")
public class DataField extends BaseModel<DataField> {

    private static final Logger log = LoggerFactory.getLogger(DataField.class);

    /**
     * The data model that owns this field. Every method here reads it as the "data_model_id" key.
     * delete also accepts it as a map that holds the id under "value".
     */
    @ManyToOne(displayName = "数据模型ID")
    @JoinColumn
    private DataModel data_model_id;

    /**
     * The display name. It must be non-blank and made only of CJK ideographs, ASCII letters,
     * digits and underscores. create and update reject a name that another field of the same model
     * already uses.
     */
    @Property(displayName = "字段名称", dataType = DataType.STRING, length = 128, toolTips = "请输入字段名称", displayForModel = true)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    @Validate.NotBlank
    private String name;

    /**
     * Used as the physical column name, for example in updateTable's column map and in the
     * modifyColumnLength and dropColumns calls. Only lowercase letters, digits and underscores are
     * allowed. create and batchCreateAndUpdate reject the value "id".
     */
    @Property(displayName = "字段标识", dataType = DataType.STRING, length = 128, toolTips = "请输入字段标识", displayForModel = true)
    @Validate.Pattern(regexp = "^[a-z0-9_]+$")
    @Validate.NotBlank
    private String identify;

    /**
     * The field kind. getLength, updateTable, search and the Excel methods all branch on these
     * strings. ThingStatus and WorkStatus may appear at most once per model. The three Link types
     * keep their references in init_value.
     */
    @Property(displayName = "字段类型", defaultValue = "Integer")
    @Validate.NotBlank
    @Selection(values = {
            @Option(label = "整形", value = "Integer"),
            @Option(label = "字符串", value = "String"),
            @Option(label = "浮点型", value = "Double"),
            @Option(label = "高精度", value = "BigDecimal"),
            @Option(label = "日期", value = "Date"),
            @Option(label = "长文本", value = "Text"),
            @Option(label = "模型属性", value = "ModelProperty"),
            @Option(label = "维度", value = "Dimension"),
            @Option(label = "物联状态", value = "ThingStatus"),
            @Option(label = "工作状态", value = "WorkStatus"),
            @Option(label = "关联物联设备", value = "LinkThingDevice"),
            @Option(label = "关联业务数据", value = "LinkBusiness"),
            @Option(label = "关联数据字典", value = "LinkDictionary")
    })
    private String type;

    @Property(displayName = "是否必填", defaultValue = "false")
    private Boolean not_blank;

    @Property(displayName = "是否显示", defaultValue = "false")
    private Boolean visible;

    @Property(displayName = "查询条件", defaultValue = "false")
    private Boolean queryable;

    /**
     * Used for ModelProperty fields. addDataSubscribeByField collects it into the subscription
     * sets. excelImport fills it with a label/value map built from the thing property's name and
     * id.
     */
    @Property(displayName = "物模型属性id")
    private String custom_property_id;

    /**
     * Filled by excelImport from the 实体ID column. It holds the entity that owns the referenced
     * property when the property is entity-specific rather than model-level.
     */
    @Property(displayName = "属性所属实体id")
    private String property_entity_id;

    /**
     * These three constants are the stored values of fill_strategy. excelImport maps the template
     * labels 无, 补0 and 补前值 onto the same strings.
     */
    public static final String FILL_STRATEGY_NONE = "None";
    public static final String FILL_STRATEGY_ZERO = "Zero";
    public static final String FILL_STRATEGY_PRE_VALUE = "PreviousValue";

    @Property(displayName = "补数策略", defaultValue = FILL_STRATEGY_NONE)
    @Selection(values = {
            @Option(label = "无", value = FILL_STRATEGY_NONE),
            @Option(label = "补0", value = FILL_STRATEGY_ZERO),
            @Option(label = "补前值", value = FILL_STRATEGY_PRE_VALUE)
    })
    private String fill_strategy;

    /**
     * For the Link types this may hold several ids joined by commas. search and searchDetail
     * expand such a value into label/value maps or into a String array. A list sent on create or
     * update is collapsed by DataModelUtil.getUniqueIdentify.
     */
    @Property(displayName = "初始值")
    private String init_value;

    @Property(displayName = "最小值")
    private Double min_value;

    @Property(displayName = "最大值")
    private Double max_value;

    /**
     * The column width for String-like columns. It defaults to 50 and is capped at 60000.
     * getLength counts it against the TDengine budget. For time-series models update only lets it
     * grow, and any change is pushed to the table through modifyColumnLength.
     */
    @Property(displayName = "字符长度", defaultValue = "50")
    @Validate.Range(max = 60000)
    private Integer string_length;

    /**
     * The validator allows up to 18. create, batchCreateAndUpdate and update further cap Double
     * fields at 10, and excelImport rejects negative values.
     */
    @Property(displayName = "小数位数")
    @Validate.Range(max = 18)
    private Integer decimal;

    /**
     * delete refuses the whole batch when any selected field has this flag set.
     */
    @Property(displayName = "是否为唯一字段", defaultValue = "false")
    private Boolean unique_field;

    @Property(displayName = "排序号", defaultValue = "0")
    private Integer sequence;

    /**
     * Read by getLength: a system Date field weighs 8 in the TDengine budget, while a user Date
     * field weighs its string_length.
     */
    @Property(displayName = "系统自带属性，不可编辑修改", defaultValue = "false")
    private Boolean is_system;

    /**
     * getLength and updateTable read the property_data_type key from this map to decide how a
     * ModelProperty field is weighed and which column type it gets.
     */
    @Property(displayName = "数据类型扩展", dataType = DataType.MAP, length = 50000)
    private Map<String, Object> data_type_extend;

    /**
     * Every row is checked before anything is written, so one bad row rejects the whole batch. The
     * data model is read from the first row only, so all rows are expected to belong to that
     * model. After the records are created and committed, the table is altered, the menu is
     * refreshed and the cache message is published. The created records are returned.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet record = null;
        // An empty list never reaches the database. It goes straight to the exception in the else
        // branch.
        if (!valuesList.isEmpty()) {
            Map<String, Object> firstField = valuesList.get(0);
            // The first row must carry data_model_id. Without it, toString() on the missing value
            // throws before any lookup happens.
            String dataModelId = firstField.get("data_model_id").toString();
            List<Map<String, Object>> dataModels = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId), Arrays.asList("*"), 1, 0, null);
            if (CollectionUtils.isEmpty(dataModels)) {
                throw new AppException("数据模型【" + dataModelId + "】不存在");
            }
            Map<String, Object> dataModel = dataModels.get(0);
            // When the model has no enable value it counts as enabled. The flag only decides
            // whether a time-series table is altered further down.
            Boolean enable = MapUtils.getBoolean(dataModel, "enable", true);

            // Loads all existing fields of the model once, up to 100000 rows. The duplicate name
            // and identify checks and the long-text count below both work against this snapshot.
            List<Map<String, Object>> fieldList = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", Filter.equal("data_model_id", dataModelId), Arrays.asList("*"), 100000, 0, null);
            // 过滤出所有长文本类型的字段
            Long longTextCount = fieldList.stream()
                    .filter(field -> DataFieldTypeEnums.TYPE_TEXT.getType().equals(field.get("type")))
                    .count();
            for (Map<String, Object> valueMap : valuesList) {
                //校验名称或标识是否重复
                checkNameOrIdentifyValid(rs, valueMap,fieldList);

                // Each row must carry type. The ThingStatus and WorkStatus check compares it with
                // stored records only.
                String type = valueMap.get("type").toString();
                // ThingStatus and WorkStatus are singletons per data model. A second field of
                // either type is rejected if one is already stored.
                if("ThingStatus".equals(type) || "WorkStatus".equals(type)) {
                    // The lookup uses callSuper rather than this class's search override and asks
                    // for id only with a limit of 1, which is enough to know whether such a field
                    // exists.
                    List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", Filter.equal("data_model_id", dataModelId).and(Filter.equal("type", type)), Collections.singletonList("id"), 1, 0, null);
                    if (!result.isEmpty()) {
                        throw new AppException("新增类型已经存在");
                    }
                }
                // A list-valued init_value, as sent for multi-select reference fields, is
                // collapsed by DataModelUtil.getUniqueIdentify before saving.
                if(valueMap.containsKey("init_value") && (valueMap.get("init_value") instanceof ArrayList<?>)) {
                    valueMap.put("init_value", DataModelUtil.getUniqueIdentify((List<String>) valueMap.get("init_value")));
                }
                // "id" is the primary key column of the generated table, so no field may use it as
                // its identify.
                if(MapUtils.getString(valueMap,"identify").equals("id")){
                    throw new AppException("ID是系统默认主键字段，请使用其它字段标识符");
                }

                // When dest_source is absent it becomes an empty string, so the TDengine checks
                // are skipped for models that have no destination.
                String destSource = MapUtils.getString(dataModel, "dest_source", "");
                // 时序存储+TsDB场景，需要判断字段总长度及长文本字段数量
                if (StringUtils.isNotBlank(destSource) && "TDengine".equals(destSource)) {
                    // 用65000减去已有字段总长度
                    int overLength = calculateOverLength(rs, dataModelId, valueMap);
                    if (overLength < 0){
                        throw new AppException("超过建模表字段总长度65000，请检查字段长度");
                    }
                    log.info("{}-> create [{},{}] 剩余长度：{}", "iiot_data_field", dataModelId, valueMap.get("identify"), overLength);
                    // TDengine只允许一个长文本字段
                    if (DataFieldTypeEnums.TYPE_TEXT.getType().equals(valueMap.get("type"))){
                        // Example: if the model already stores one Text field, the count is 1 and
                        // every Text row is rejected. If it stores none, the first Text row is
                        // accepted and the count moves to 1.
                        if (longTextCount>0){
                            throw new AppException("TDengine数据库只允许有一个长文本字段");
                        }else {
                            longTextCount++;
                        }
                    }
                }
                // decimal is capped at 10 for Double fields and 18 for BigDecimal fields. Other
                // types are not checked here.
                if(valueMap.get("decimal") != null) {
                    // The value is parsed from its string form, so both "6" and 6 are accepted. A
                    // non-numeric value makes parseInt throw before any record is written.
                    int decimal = Integer.parseInt(valueMap.get("decimal").toString());
                    if ("Double".equals(valueMap.get("type"))){
                        if (decimal>10){
                            throw new AppException("浮点型字段【" + valueMap.get("identify") + "】精度不能超过10位");
                        }
                    } else if ("BigDecimal".equals(valueMap.get("type"))) {
                        if (decimal>18){
                            throw new AppException("高精度字段【" + valueMap.get("identify") + "】精度不能超过18位");
                        }
                    }
                }
            }
            // Records are created and committed before the table structure is changed. A failure
            // while altering the table therefore leaves the field records in place.
            record = (RecordSet) rs.callSuper(DataField.class, "create", valuesList);

            // 底层RecordSet更新
            record.getMeta().flush();
            // The flush and commit come before any table change, so the new field records are
            // stored even if the column operation that follows fails.
            record.getMeta().commit();

            // 更新底软数据表结构
            String modelIdentify = dataModel.get("identify").toString();
            // The physical table name comes from the model identify through DataModelUtil, and the
            // same call is used by update and delete, so all three address the same table.
            String tableName = DataModelUtil.getTableName(modelIdentify);
            Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
            String destSource = MapUtils.getString(dataModel, "dest_source");
            // A relational table receives only the new columns. A time-series table receives the
            // whole field set, and only while the model is enabled; a disabled time-series model
            // gets no table change here.
            if (!isTimeSeriesStore) {
                updateTable(rs, tableName, valuesList);
            } else if(enable) {
                // The stored fields are read again here because the time-series store receives the
                // model's full column set. A new field may be listed twice in existFields.
                // updateTable keys columns by identify, so that produces a single column.
                List<Map<String, Object>> existFields = rs.getMeta().get("iiot_data_field").search(Filter.equal("data_model_id", dataModelId), Arrays.asList("*"), 100000, 0, null);
                if (existFields == null){
                    existFields = new ArrayList<>();
                }
                existFields.addAll(valuesList);
                updateTable(record, tableName, existFields, isTimeSeriesStore, destSource);
            }

            // The model map loaded at the start is reused for the menu refresh.
            // updateCustomMenuByDataModel acts only when the model has a custom menu.
            updateCustomMenuByDataModel(rs, dataModel);

            // Tells realtime subscribers over Redis to drop the cached definition of this model.
            // The message is "removeModelCache|" followed by the model identify.
            String message = String.format("removeModelCache|" + modelIdentify);
            FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub" ,message);

        } else {
            // Reached only when valuesList is empty.
            throw new AppException("无数据创建，请检查数据");
        }
        return record;
    }

    /**
     * Upserts fields by identify. A row whose identify already exists in the model is sent to
     * updateForBatch; any other row is created with callSuper. Unlike create, no name or identify
     * duplicate check and no TDengine long-text count is run. The ThingStatus/WorkStatus check,
     * the "id" identify ban and the decimal caps are the same. The model comes from the first row.
     */
    @MethodService(description = "批量创建和更新")
    public RecordSet batchCreateAndUpdate(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet record = null;
        if (!valuesList.isEmpty()) {
            Map<String, Object> firstField = valuesList.get(0);
            String dataModelId = firstField.get("data_model_id").toString();
            List<Map<String, Object>> dataModels = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId), Arrays.asList("*"), 1, 0, null);
            if (CollectionUtils.isEmpty(dataModels)) {
                throw new AppException("数据模型【" + dataModelId + "】不存在");
            }
            Map<String, Object> dataModel = dataModels.get(0);
            Boolean enable = MapUtils.getBoolean(dataModel, "enable", true);

            List<Map<String, Object>> createValues = new ArrayList<>();
            List<Map<String, Object>> updateValues = new ArrayList<>();

            for (Map<String, Object> valueMap : valuesList) {
                // Every row must carry identify and type, because both are read with toString()
                // and a missing one throws.
                String filedIdentify = valueMap.get("identify").toString();
                String type = valueMap.get("type").toString();
                if("ThingStatus".equals(type) || "WorkStatus".equals(type)) {
                    List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", Filter.equal("data_model_id", dataModelId).and(Filter.equal("type", type)), Collections.singletonList("id"), 1, 0, null);
                    if (!result.isEmpty()) {
                        throw new AppException(String.format("新增类型已经存在，标识：%s" , filedIdentify));
                    }
                }
                if(valueMap.containsKey("init_value") && (valueMap.get("init_value") instanceof ArrayList<?>)) {
                    valueMap.put("init_value", DataModelUtil.getUniqueIdentify((List<String>) valueMap.get("init_value")));
                }
                if(MapUtils.getString(valueMap,"identify").equals("id")){
                    throw new AppException("ID是系统默认主键字段，请使用其它字段标识符");
                }
                String destSource = MapUtils.getString(dataModel, "dest_source", "");
                // 时序存储+TsDB场景，需要判断字段总长度及长文本字段数量
                if (StringUtils.isNotBlank(destSource) && "TDengine".equals(destSource)) {
                    // 用65000减去已有字段总长度
                    int overLength = calculateOverLength(rs, dataModelId, valueMap);
                    if (overLength < 0){
                        throw new AppException("超过建模表字段总长度65000，请检查字段长度");
                    }
                    log.info("{}-> batchCreateAndUpdate [{},{}] 剩余长度：{}", "iiot_data_field", dataModelId, valueMap.get("identify"), overLength);
                }
                // The result is true when no field with this identify exists yet in the model, so
                // true means "create" and false means "update".
                boolean isValid = isIdentifyValid(rs, valueMap);

                if(valueMap.get("decimal") != null) {
                    int decimal = Integer.parseInt(valueMap.get("decimal").toString());
                    if ("Double".equals(valueMap.get("type"))){
                        if (decimal>10){
                            throw new AppException("浮点型字段【" + valueMap.get("identify") + "】精度不能超过10位");
                        }
                    } else if ("BigDecimal".equals(valueMap.get("type"))) {
                        if (decimal>18){
                            throw new AppException("高精度字段【" + valueMap.get("identify") + "】精度不能超过18位");
                        }
                    }
                }
                // Rows are sorted only after every check of this row has passed. An exception in
                // any row stops the call before any update or create runs.
                if (!isValid){
                    updateValues.add(valueMap);
                }else {
                    createValues.add(valueMap);
                }
            }

            String modelIdentify = dataModel.get("identify").toString();
            // Updates run one record at a time. Each updateForBatch call commits on its own,
            // before any of the creates happen.
            if (!updateValues.isEmpty()){
                for (Map<String, Object> valueMap : updateValues) {
                    String filedIdentify = valueMap.get("identify").toString();
                    // The record id is looked up again by model and identify. If no record matches
                    // at this point, the row is skipped without an error.
                    List<Map<String, Object>> search = rs.getMeta().get("iiot_data_field").search(Filter.equal("data_model_id", dataModelId).and(Filter.equal("identify", filedIdentify)), Collections.singletonList("id"), 1, 0, null);
                    if (CollectionUtils.isNotEmpty(search)){
                        // browse binds a RecordSet to that one record. updateForBatch relies on
                        // rs.getId() to read the stored values and to decide whether the follow-up
                        // steps run.
                        RecordSet updateRs = rs.getMeta().get("iiot_data_field").browse((String) search.get(0).get("id"));
                        updateForBatch(updateRs,valueMap);
                    }
                }
            }
            // When every row is an update, nothing is created and the method returns null.
            if (!createValues.isEmpty()){
                // Only the rows classified as new are created. The table update below also
                // receives only these rows, or these rows plus the stored fields for time-series
                // storage.
                record = (RecordSet) rs.callSuper(DataField.class, "create", createValues);

                // 底层RecordSet更新
                record.getMeta().flush();
                record.getMeta().commit();

                // 更新底软数据表结构
                String tableName = DataModelUtil.getTableName(modelIdentify);
                Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
                String destSource = MapUtils.getString(dataModel, "dest_source");
                if (!isTimeSeriesStore) {
                    updateTable(rs, tableName, createValues);
                } else if(enable) {
                    // Same full-set rebuild as in create: stored fields plus the new rows, keyed
                    // by identify inside updateTable.
                    List<Map<String, Object>> existFields = rs.getMeta().get("iiot_data_field").search(Filter.equal("data_model_id", dataModelId), Arrays.asList("*"), 100000, 0, null);
                    if (existFields == null){
                        existFields = new ArrayList<>();
                    }
                    existFields.addAll(createValues);

                    updateTable(record, tableName, existFields, isTimeSeriesStore, destSource);
                }
            }

            // Runs whether or not anything was created, so a call made only of updates still
            // refreshes the menu once more after the per-record refreshes in updateForBatch.
            updateCustomMenuByDataModel(rs, dataModel);

            // One more removeModelCache message is published for the whole batch, in addition to
            // the one that each updateForBatch call publishes.
            String message = String.format("removeModelCache|" + modelIdentify);
            FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub" ,message);
        }else {
            throw new AppException("无数据创建，请检查数据");
        }
        return record;
    }

    /**
     * Returns how much of the TDengine row budget is left once valueMap is counted. The budget is
     * 65000 minus 128 reserved for tags, so 64872. A negative result means the field does not fit.
     * Example: existing fields Integer (8) and String of length 50 give 58; a new String of length
     * 100 leaves 64872 - 58 - 100 = 64714.
     */
    private int calculateOverLength(RecordSet rs, String dataModelId, Map<String, Object> valueMap) {
        int defaultTags = 128;
        int maxLength = 65000 - defaultTags;
        // Up to 100000 fields of the model are read. Only type, identify, string_length, is_system
        // and data_type_extend are used by getLength; the other requested properties are not read
        // here.
        List<Map<String, Object>> fieldList = rs.getMeta().get("iiot_data_field")
                .search(Filter.equal("data_model_id", dataModelId), Arrays.asList("name", "type", "identify", "string_length", "unique_identify", "is_system", "data_type_extend", "fill_strategy", "custom_property_id", "property_entity_id"), 100000, 0, null);
        // 没有字段信息，则直接返回剩余字段-当前字段
        if (CollectionUtils.isEmpty(fieldList)){
            String type = MapUtils.getString(valueMap, "type");
            int length = getLength(type, valueMap);
            return maxLength - length;
        }

        // valueMap must carry identify, because it is compared with every stored field. A record
        // with the same identify is treated as the old version of this field.
        String identify = MapUtils.getString(valueMap, "identify");
        int sumLength = 0;
        for (Map<String, Object> field : fieldList) {
            String type = MapUtils.getString(field, "type");
            String tmpIdentify = MapUtils.getString(field, "identify");
            // The existing record with the same identify is skipped and counted once with its new
            // values further down. Without this, an update that lengthens a field would count it
            // twice.
            if (identify.equals(tmpIdentify)){
                continue;
            }
            int length = getLength(type, field);
            sumLength += length;
        }
        String type = MapUtils.getString(valueMap, "type");
        int length = getLength(type, valueMap);
        // Example for an update: stored Strings a(50) and b(50). Resizing b to 200 skips the
        // stored b and gives 64872 - 50 - 200 = 64622.
        sumLength += length;
        // 剩余长度
        return maxLength - sumLength;
    }

    /**
     * Byte weight of one field in the TDengine row budget. Every fixed-width type counts as 8.
     * String, JSON and non-system Date fields count their string_length. The reference types count
     * a flat 50. Any other type is logged and counted as 8.
     */
    private int getLength(String type, Map<String, Object> field) {
        // type must not be null, because a switch on a null String throws. Example: a field map
        // with type "Double" returns 8 whatever its string_length is.
        switch (type) {
            case "Boolean":
                // Boolean counts 1, the smallest weight here.
                return 1;
            case "Integer":
            case "Long":
                return 8;
            case "String":
            case "JSON":
                // A missing string_length falls back to FabricConstant.DEFAULT_FIELD_LENGTH, which
                // is also the length updateTable gives a column that has none.
                return MapUtils.getInteger(field, "string_length", FabricConstant.DEFAULT_FIELD_LENGTH);
            case "Double":
            case "BigDecimal":
            case "DateTime":
                return 8;
            // A system Date field is stored as a fixed-width timestamp, so it weighs 8. A user
            // Date field is weighed by its string_length, defaulting to 50.
            case "Date":
                Boolean isSystem = MapUtils.getBoolean(field, "is_system", false);
                if (isSystem){
                    return 8;
                }else {
                    return MapUtils.getInteger(field, "string_length", 50);
                }
            // A model property is weighed by its property_data_type from data_type_extend. When
            // that is absent or blank, it falls back to String, which is the same fallback
            // updateTable uses when it builds the column.
            case "ModelProperty":
                Map<String, Object> dataTypeExtend = ((Map<String, Object>) field.get("data_type_extend"));
                String fieldTypeTemp = "";
                if (dataTypeExtend!=null){
                    fieldTypeTemp = (String) dataTypeExtend.get("property_data_type");
                }
                if(StringUtils.isBlank(fieldTypeTemp)){
                    fieldTypeTemp = "String";
                }
                // The weight is computed again with the property's own data type but the same
                // field map. Example: property_data_type "Double" gives 8, and "String" gives that
                // field's string_length.
                return getLength(fieldTypeTemp, field);
            case "Dimension":
            case "ThingStatus":
            case "WorkStatus":
            case "LinkThingDevice":
            case "LinkBusiness":
            case "LinkDictionary":
                return 50;
            // Text is not among the cases, so a Text field lands here and counts 8, with an error
            // logged on each call.
            default:
                log.error("{}-> getLength 未支持的类型：{}", "iiot_data_field", type);
                return 8;
        }
    }

    /**
     * Updates one field that is already bound to rs. The name check needs data_model_id and name
     * in values. The stored record supplies the model, the old length and the identify. A changed
     * string_length is checked against shrinking and the TDengine budget, then applied to the
     * table after the record is committed.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        checkNameValid(rs, values);
        // A list value, as sent for multi-select references, is collapsed the same way as in
        // create before it is saved.
        if(values.containsKey("init_value") && (values.get("init_value") instanceof ArrayList<?>)) {
            values.put("init_value", DataModelUtil.getUniqueIdentify((List<String>) values.get("init_value")));
        }
        // The stored record is read before the update, because its string_length and data_model_id
        // are needed to compare with and to locate the model.
        List<Map<String, Object>> oldFieldList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null);
        if (CollectionUtils.isEmpty(oldFieldList)){
            throw new AppException("该字段不存在，无法更新，请刷新后重试");
        }
        Map<String, Object> oldField = oldFieldList.get(0);
        // The model is taken from the stored record, not from values, so an update never needs to
        // send data_model_id for this part to work.
        String dataModelId = (String) oldField.get("data_model_id");

        List<Map<String, Object>> dataModels = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId), Arrays.asList("*"), 1, 0, null);
        // The model must exist. An empty result makes get(0) throw before anything is saved.
        Map<String, Object> dataModel = dataModels.get(0);
        Boolean timeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        String modelIdentify = dataModel.get("identify").toString();

        if (timeSeriesStore){
            Integer oldLength = MapUtils.getInteger(oldField, "string_length");
            Integer length = MapUtils.getInteger(values, "string_length");
            // An absent string_length leaves the length untouched. Equal to the old value is also
            // a no-op.
            if (ObjectUtils.isNotEmpty(length) && !length.equals(oldLength)){
                // Length may only grow for time-series models. Example: stored 100 with a new
                // value of 80 is rejected, and 120 passes.
                if (length < oldLength){
                    throw new AppException(String.format("字段标识[%s]长度不能小于原来的长度", oldField.get("identify")));
                }

                String destSource = MapUtils.getString(dataModel, "dest_source", "");
                // 时序存储+TsDB场景，需要判断字段总长度及长文本字段数量
                if (StringUtils.isNotBlank(destSource) && "TDengine".equals(destSource)) {
                    // 用65000减去已有字段总长度
                    Map<String, Object> fieldValues = new HashMap<>(oldField);
                    fieldValues.putAll(values);
                    int overLength = calculateOverLength(rs, dataModelId, fieldValues);
                    if (overLength < 0){
                        throw new AppException("超过建模表字段总长度65000，请检查字段长度");
                    }
                    log.info("{}-> create [{},{}] 剩余长度：{}", "iiot_data_field", dataModelId, values.get("identify"), overLength);
                }
            }
        }

        // The cap looks at type in values only. An update that sends decimal without type is not
        // capped here.
        if(values.get("decimal") != null) {
            int decimal = Integer.parseInt(values.get("decimal").toString());
            if ("Double".equals(values.get("type"))){
                if (decimal>10){
                    throw new AppException("浮点型字段【" + values.get("identify") + "】精度不能超过10位");
                }
            } else if ("BigDecimal".equals(values.get("type"))) {
                if (decimal>18){
                    throw new AppException("高精度字段【" + values.get("identify") + "】精度不能超过18位");
                }
            }
        }

        //更新字段
        rs.callSuper(DataField.class, "update", values);
        // 底层RecordSet更新
        rs.getMeta().flush();
        rs.getMeta().commit();

        // Turns off display-for-model for the later calls made through this RecordSet meta.
        Map<String, Object> arguments = rs.getMeta().getArguments();
        arguments.put("useDisplayForModel", false);
        rs.getMeta().setArguments(arguments);

        // Without an id on rs, the menu refresh, the column resize and the cache message are all
        // skipped.
        if (rs.getId() != null) {
            // 更新数据模型菜单
            updateCustomMenuByDataModelId(rs, dataModelId);

            // 更新底软数据表结构
            if (timeSeriesStore){
                Integer oldLength = MapUtils.getInteger(oldField, "string_length");
                Integer length = MapUtils.getInteger(values, "string_length");
                if (ObjectUtils.isNotEmpty(length) && !length.equals(oldLength)) {
                    String destSource = MapUtils.getString(dataModel, "dest_source", "");
                    // The identify in values wins when present, otherwise the stored one is used.
                    // This is the column name handed to the store.
                    String identify = MapUtils.getString(values, "identify", (String) oldField.get("identify"));
                    String tableName = DataModelUtil.getTableName(modelIdentify);
                    // The store is called only when string_length actually changed. The same
                    // comparison as before the save is repeated here, after the commit.
                    updateFieldLength(rs, destSource, tableName, identify, length);
                }

            }else {
                Integer oldLength = MapUtils.getInteger(oldField, "string_length");
                Integer length = MapUtils.getInteger(values, "string_length");
                if (ObjectUtils.isNotEmpty(length) && !length.equals(oldLength)) {
                    String tableName = DataModelUtil.getTableName(modelIdentify);
                    String identify = MapUtils.getString(values, "identify", (String) oldField.get("identify"));
                    // Relational models get the new length with no shrink check. Only time-series
                    // models reject a smaller length above.
                    updateFieldLengthForRDB(rs, tableName, identify, length);
                }

            }

            // The cache message is published only for time-series models here, while
            // updateForBatch publishes it for every model.
            if (timeSeriesStore){
                //更新缓存
                String message = String.format("removeModelCache|" + modelIdentify);
                FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub" ,message);
            }

        }
        return rs;
    }

    /**
     * Batch version of update. It also forbids changing the field type, skips the name-duplicate
     * check and the decimal cap, and always publishes the cache removal.
     */
    public RecordSet updateForBatch(RecordSet rs, Map<String, Object> values) {
        if(values.containsKey("init_value") && (values.get("init_value") instanceof ArrayList<?>)) {
            values.put("init_value", DataModelUtil.getUniqueIdentify((List<String>) values.get("init_value")));
        }
        List<Map<String, Object>> oldFieldList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null);
        if (CollectionUtils.isEmpty(oldFieldList)){
            throw new AppException("该字段不存在，无法更新，请刷新后重试");
        }
        Map<String, Object> oldField = oldFieldList.get(0);
        String dataModelId = (String) oldField.get("data_model_id");

        List<Map<String, Object>> dataModels = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId), Arrays.asList("*"), 1, 0, null);
        Map<String, Object> dataModel = dataModels.get(0);
        Boolean timeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        String modelIdentify = dataModel.get("identify").toString();

        String oldType = (String) oldField.get("type");
        // Example: stored type Integer with values type String is rejected; values type Integer or
        // no type at all passes.
        String type = MapUtils.getString(values, "type");
        // A missing or empty type in values leaves the stored type as it is. A different type is
        // rejected.
        if (StringUtils.isNotEmpty(type)){
            if (!oldType.equals(type)){
                throw new AppException(String.format("字段标识[%s]字段类型不允许修改", oldField.get("identify")));
            }
        }

        if (timeSeriesStore){
            Integer oldLength = MapUtils.getInteger(oldField, "string_length");
            Integer length = MapUtils.getInteger(values, "string_length");
            if (ObjectUtils.isNotEmpty(length) && !length.equals(oldLength)){
                if (length < oldLength){
                    throw new AppException(String.format("字段标识[%s]长度不能小于原来的长度", oldField.get("identify")));
                }

                String destSource = MapUtils.getString(dataModel, "dest_source", "");
                // 时序存储+TsDB场景，需要判断字段总长度及长文本字段数量
                if (StringUtils.isNotBlank(destSource) && "TDengine".equals(destSource)) {
                    // 用65000减去已有字段总长度
                    int overLength = calculateOverLength(rs, dataModelId, values);
                    if (overLength < 0){
                        throw new AppException("超过建模表字段总长度65000，请检查字段长度");
                    }
                    log.info("{}-> create [{},{}] 剩余长度：{}", "iiot_data_field", dataModelId, values.get("identify"), overLength);
                }
            }
        }

        //更新字段
        rs.callSuper(DataField.class, "update", values);
        // 底层RecordSet更新
        rs.getMeta().flush();
        rs.getMeta().commit();

        Map<String, Object> arguments = rs.getMeta().getArguments();
        arguments.put("useDisplayForModel", false);
        rs.getMeta().setArguments(arguments);

        if (rs.getId() != null) {
            // 更新数据模型菜单
            updateCustomMenuByDataModelId(rs, dataModelId);

            // 更新底软数据表结构
            if (timeSeriesStore){
                Integer oldLength = MapUtils.getInteger(oldField, "string_length");
                Integer length = MapUtils.getInteger(values, "string_length");
                if (ObjectUtils.isNotEmpty(length) && !length.equals(oldLength)) {
                    String destSource = MapUtils.getString(dataModel, "dest_source", "");
                    // Here the identify comes only from values, with no fallback to the stored
                    // record.
                    String identify = MapUtils.getString(values, "identify");
                    String tableName = DataModelUtil.getTableName(modelIdentify);
                    updateFieldLength(rs, destSource, tableName, identify, length);
                }

            }else {
                Integer oldLength = MapUtils.getInteger(oldField, "string_length");
                Integer length = MapUtils.getInteger(values, "string_length");
                if (ObjectUtils.isNotEmpty(length) && !length.equals(oldLength)) {
                    String tableName = DataModelUtil.getTableName(modelIdentify);
                    String identify = MapUtils.getString(values, "identify");
                    updateFieldLengthForRDB(rs, tableName, identify, length);
                }

            }

            //更新缓存
            String message = String.format("removeModelCache|" + modelIdentify);
            // Published for every model with an id, time-series or not.
            FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub" ,message);

        }
        return rs;
    }

    /**
     * Alters the column length in the time-series store named by destSource.
     */
    private void updateFieldLength(RecordSet rs,String destSource, String tableName, String fieldIdentify, Integer stringLength) {
        // The store service receives the destination, the table, the column identify and the new
        // length. How the column is altered is up to the iiot_data_fabric_timeseries_store model.
        rs.getMeta().get("iiot_data_fabric_timeseries_store").call("modifyColumnLength", destSource, tableName, fieldIdentify, stringLength);
        log.info("{}-> updateFieldLength [{},{},{}]]", "iiot_data_field", tableName, fieldIdentify, stringLength);
    }

    /**
     * Alters the column length in the relational table.
     */
    private void updateFieldLengthForRDB(RecordSet rs,String tableName, String fieldIdentify, Integer stringLength) {
        // Same request for a relational table, made through iiot_base_data_model without any
        // destination.
        rs.getMeta().get("iiot_base_data_model").call("modifyColumnLength", tableName, fieldIdentify, stringLength);
        log.info("{}-> updateFieldLengthForRDB [{},{},{}]]", "iiot_data_field", tableName, fieldIdentify, stringLength);
    }

    /**
     * For the Link types, a comma-separated init_value is replaced by a list of {label: name,
     * value: id} maps. The ids are looked up among records of this same model. A single id with no
     * comma stays a plain string. The conversion only runs when both init_value and type are
     * requested.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order){
        // The base search runs first. Everything after it only rewrites init_value in the rows it
        // returned.
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", filter, properties, limit, offset, order);

        if (properties.contains("init_value") && properties.contains("type")){
            for (Map<String, Object> map: result){
                // Every returned row must carry type, since toString() is called on it for each
                // row when both properties are requested.
                String type =  map.get("type").toString();
                if ((Objects.equals(type, "LinkThingDevice") || Objects.equals(type, "LinkBusiness") || Objects.equals(type, "LinkDictionary")) && map.get("init_value") != null){
                    String init_value = map.get("init_value").toString();
                    if (init_value.contains(",")){
                        String[] array = init_value.split(",");
                        // Example: init_value "a,b" looks up DataField records a and b and turns
                        // the value into [{label: name of a, value: a}, {label: name of b, value:
                        // b}], in the order the search returns them. Ids that are not found are
                        // left out. When none is found, the value stays the original string.
                        List<Map<String, Object>> initList = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", Filter.in("id", array), Arrays.asList("id", "name"), 100000, 0, null);
                        if (!initList.isEmpty()){
                            List<Map<String, String>> list = new ArrayList<>();
                            for (Map<String, Object> initMap: initList ){
                                String id = initMap.get("id").toString();
                                String name = initMap.get("name").toString();
                                Map<String, String> lableMap = new HashMap<>();
                                lableMap.put("label", name);
                                lableMap.put("value", id);
                                list.add(lableMap);
                            }
                            map.put("init_value", list);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the search result with a comma-separated init_value for Link types split into a
     * String array. The split is applied when "*" or init_value is requested.
     */
    @MethodService
    public List<Map<String, Object>> searchDetail(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order){
        // this.search has already turned a comma-separated Link value into a list of maps when
        // init_value and type were both requested. The instanceof String test below then skips
        // such values, so the split only applies to values search left as strings, such as results
        // of a "*" request.
        List<Map<String, Object>> result = this.search(rs, filter, properties, limit, offset, order);
        // A null or empty result is returned as it is.
        if (CollectionUtils.isEmpty(result)) {
            return result;
        }

        if (properties.contains("*") || properties.contains("init_value")) {
            List<String> fieldTypes = Arrays.asList("LinkThingDevice", "LinkBusiness", "LinkDictionary");
            for (Map<String, Object> item : result) {
                if(fieldTypes.contains(item.get("type")) && item.get("init_value") instanceof String && StringUtils.isNotBlank((String) item.get("init_value"))) {
                    String init_value = item.get("init_value").toString();
                    if (init_value.contains(",")) {
                        // Example: "a,b,c" becomes the array ["a","b","c"]. A single id without a
                        // comma stays a plain string.
                        String[] initValueList = init_value.split(",");
                        item.put("init_value", initValueList);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks name uniqueness within the model. A match is ignored when it is the record being
     * updated, which is compared through values' id or the id of rs. Without both data_model_id and name in
     * values, no check is made.
     */
    private void checkNameValid(RecordSet rs, Map<String, Object> valueMap) {
        if (valueMap.containsKey("data_model_id") && valueMap.containsKey("name")) {
            String modelId = valueMap.get("data_model_id").toString();
            String filedName = valueMap.get("name").toString();
            List<Map<String, Object>> checkResult = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", Filter.equal("data_model_id", modelId).and(Filter.equal("name", filedName)), Collections.singletonList("id"), 1, 0, null);
            if (!checkResult.isEmpty()) {
                String resultId = checkResult.get(0).get("id").toString();
                // Example: updating record 42 with its own unchanged name finds record 42 itself,
                // matches the id of rs, and passes. A match on any other record throws.
                if (!Objects.equals(resultId, valueMap.get("id")) && !Objects.equals(resultId, rs.getId())){
                    throw new AppException(String.format("名称[%s]重复，新增失败", filedName));
                }
            }
        }
    }

    /**
     * Checks name and identify against the snapshot loaded in create. Rows of the same batch are
     * not compared with each other. A row missing data_model_id, identify or name skips the check.
     */
    private void checkNameOrIdentifyValid(RecordSet rs, Map<String, Object> valueMap,List<Map<String, Object>> fieldList) {
        if (valueMap.containsKey("data_model_id") && valueMap.containsKey("identify") && valueMap.containsKey("name")) {
            String filedIdentify = valueMap.get("identify").toString();
            String filedName = valueMap.get("name").toString();
            for (Map<String, Object> item : fieldList){
                // The name is compared before the identify, so a row that clashes on both reports
                // the name. Each stored field must carry name and identify, because equals is
                // called on them.
                if (item.get("name").equals(filedName)){
                    throw new AppException("名称【" + filedName + "】重复，新增失败");
                }
                if (item.get("identify").equals(filedIdentify)){
                    throw new AppException("标识【" + filedIdentify + "】重复，新增失败");
                }
            }
        }
    }

    /**
     * Returns true when the identify is not yet used in the model, or when valueMap lacks
     * data_model_id or identify.
     */
    private boolean isIdentifyValid(RecordSet rs, Map<String, Object> valueMap) {
        if (valueMap.containsKey("data_model_id") && valueMap.containsKey("identify")) {
            String modelId = valueMap.get("data_model_id").toString();
            String filedIdentify = valueMap.get("identify").toString();
            // Only the id and a single row are fetched. The outcome only records whether any field
            // of the model already uses this identify.
            List<Map<String, Object>> checkResult = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", Filter.equal("data_model_id", modelId).and(Filter.equal("identify", filedIdentify)), Collections.singletonList("id"), 1, 0, null);
            if (!checkResult.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void updateTable(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {
        // Relational path: no time-series flag and no destination, so updateTable sends its
        // columns to iiot_base_data_model.
        updateTable(rs, tableName, valueList, false, null);
    }

    /**
     * Builds column definitions for every field in valueList and sends them to the relational
     * table service or, for time-series storage, to the time-series store given by dest_source.
     * With time-series storage the callers pass every field of the model, existing ones plus new
     * ones, not only the new ones. The tags map is never filled here, so addTags is never reached
     * from this method.
     */
    private void updateTable(RecordSet rs, String tableName, List<Map<String, Object>> valueList, Boolean isTimeSeriesStore, String dest_source) {
        Map<String, Map<String, Object>> columns = new HashMap<>();
        Map<String, Map<String, Object>> tags = new HashMap<>();
        for (Map<String, Object> fieldMap : valueList) {
            // Every map must carry type. For ModelProperty the column type is then replaced by the
            // property's data type below.
            String fieldType = fieldMap.get("type").toString();

            // 模型属性按属性的数据类型建列，未指定时按字符串处理
            if("ModelProperty".equals(fieldType)){
                Map<String, Object> dataTypeExtend = ((Map<String, Object>) fieldMap.get("data_type_extend"));
                String fieldTypeTemp = "";
                if (dataTypeExtend!=null){
                    fieldTypeTemp = (String) dataTypeExtend.get("property_data_type");
                }
                if (StringUtils.isBlank(fieldTypeTemp)){
                    fieldTypeTemp = "String";
                }
                fieldType = fieldTypeTemp;
            }
            Integer length = null;
            if (fieldMap.containsKey("string_length") && fieldMap.get("string_length")!=null){
                // string_length is parsed from its string form, so an Integer and a numeric string
                // are treated alike.
                length = Integer.parseInt(fieldMap.get("string_length").toString());
            }

            // A field with no string_length gets FabricConstant.DEFAULT_FIELD_LENGTH for its
            // column, and that same length is written back to that field's record in rs, so the
            // stored field matches the column that is created.
            if (length == null) {
                length = FabricConstant.DEFAULT_FIELD_LENGTH;
                // 更新字段长度，设置为默认长度
                saveDefaultLength(rs, fieldMap);
            }

            if (!isTimeSeriesStore) {
                // Both storage kinds take the column definition from
                // DataModelUtil.getDefaultColumnInfo, keyed by identify. A second map with the
                // same identify replaces the earlier entry.
                columns.put(fieldMap.get("identify").toString(), DataModelUtil.getDefaultColumnInfo(fieldType, length));
            }else {
                columns.put(fieldMap.get("identify").toString(), DataModelUtil.getDefaultColumnInfo(fieldType, length));
            }
        }
        if (isTimeSeriesStore) {
            // No addColumns call is made when there are no fields, while the relational branch is
            // called even with an empty map.
            if(columns.size() > 0) {
                rs.getMeta().get("iiot_data_fabric_timeseries_store").call("addColumns", dest_source, tableName, columns);
            }
            if(tags.size() > 0) {
                rs.getMeta().get("iiot_data_fabric_timeseries_store").call("addTags", dest_source, tableName, tags);
            }
        } else {
            rs.getMeta().get("iiot_base_data_model").call("updateTable", tableName, columns);
        }

    }

    /**
     * Writes FabricConstant.DEFAULT_FIELD_LENGTH back to the record, among those bound to rs,
     * whose identify matches fieldMap. The write uses callSuper, not this class's update, so no
     * name check, column resize or cache message runs.
     */
    private void saveDefaultLength(RecordSet rs, Map<String, Object> fieldMap) {
        String[] ids = rs.getIds();
        // A RecordSet with no bound ids has nothing to look up, so the default length is used for
        // the column but not written to any record.
        if (ids == null || ids.length == 0) {
            return;
        }
        List<Map<String, Object>> found = rs.search(Filter.in("id", ids).and(Filter.equal("identify", fieldMap.get("identify").toString())), Collections.singletonList("id"), 1, 0, null);
        if (CollectionUtils.isNotEmpty(found)) {
            rs.getMeta().get("iiot_data_field").browse(found.get(0).get("id").toString()).callSuper(DataField.class, "update", new HashMap<String, Object>() {{
                put("string_length", FabricConstant.DEFAULT_FIELD_LENGTH);
            }});
        }
    }

    @Override
    public boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();
        List<Map<String, Object>> fieldList = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", Filter.in("id", ids), Arrays.asList("id", "unique_field", "data_model_id", "identify", "type"), 100000, 0, null);
        // Returns false when none of the ids exist, and nothing is dropped.
        if (fieldList.isEmpty()) {
            return false;
        }

        List<String> deleteColumns = new ArrayList<>();
        for (Map<String, Object> fieldMap : fieldList) {
            boolean unique_field = (boolean) fieldMap.get("unique_field");
            // One unique field stops the delete before any column is dropped, so the other
            // selected fields stay untouched.
            if (unique_field){
                throw new AppException("字段已被设置为唯一标识，无法删除");
            }
            deleteColumns.add(fieldMap.get("identify").toString());
        }

        String modelId = "";
        // data_model_id may come back either as a plain id or as a map that holds the id under
        // "value".
        if (fieldList.get(0).get("data_model_id") instanceof HashMap) {
            modelId=((HashMap<?, ?>) fieldList.get(0).get("data_model_id")).get("value").toString();
        }
        else{
            modelId=fieldList.get(0).get("data_model_id").toString();
        }
        // The model is read with callSuper on DataModel. The model must exist, because get(0) on
        // an empty list throws.
        List<Map<String, Object>> modelList = (List<Map<String, Object>>) rs.getMeta().get("iiot_data_model").callSuper(DataModel.class, "search", Filter.equal("id", modelId), Collections.singletonList("*"), 1, 0, null);
        Map<String, Object> dataModel = modelList.get(0);
        String modelIdentify = dataModel.get("identify").toString();
        String tableName = DataModelUtil.getTableName(modelIdentify);
        Boolean isTimeSeries = MapUtils.getBoolean(dataModel, "time_series_store", false);
        String destSource = MapUtils.getString(dataModel, "dest_source");
        if(!isTimeSeries){
            rs.getMeta().get("iiot_base_data_model").call("dropColumns", tableName, deleteColumns);
        } else {
            // A time-series table gets both a column drop and a tag drop with the same identify
            // list.
            rs.getMeta().get("iiot_data_fabric_timeseries_store").call("dropColumns", destSource, tableName, deleteColumns);
            rs.getMeta().get("iiot_data_fabric_timeseries_store").call("dropTags", destSource, tableName, deleteColumns);
        }
        // Columns are dropped before the records are deleted. A failed record delete therefore
        // leaves the records with no matching columns.
        Boolean result = (Boolean) rs.callSuper(DataField.class, "delete", rs);
        // 底层RecordSet更新
        rs.getMeta().flush();
        rs.getMeta().commit();
        // The model id found above is reused, so the menu is refreshed from the model as it is
        // stored after the delete.
        updateCustomMenuByDataModelId(rs, modelId);

        //更新缓存
        String message = String.format("removeModelCache|" + modelIdentify);
        FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub" ,message);

        return result;

    }

    @MethodService(description = "删除模型时删除下面所有字段")
    public Boolean deleteField(RecordSet rs, String[] ids) {
        // Deletes through the base model only. None of the unique-field check, column drop, menu
        // refresh or cache message of delete above runs.
        return (Boolean) rs.browse(ids).callSuper(DataField.class, "delete");
    }

    private void updateCustomMenuByDataModelId(RecordSet rs, String dataModelId) {
        // The model is loaded again by id. When it does not exist, nothing is refreshed and no
        // error is raised.
        List<Map<String, Object>> result = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId), Collections.singletonList("*"), 1, 0, null);
        if (CollectionUtils.isNotEmpty(result)){
            Map<String, Object> dataModel = result.get(0);
            updateCustomMenuByDataModel(rs, dataModel);
        }
    }

    private void updateCustomMenuByDataModel(RecordSet rs, Map<String, Object> dataModel) {
        // The menu is refreshed only when custom_menu is true and menu_id is not blank.
        if (dataModel.get("custom_menu") != null && (boolean) dataModel.get("custom_menu") && StringUtils.isNotBlank((String) dataModel.get("menu_id"))) {
            // 更新数据模型菜单
            rs.getMeta().get("iiot_data_model_menu").call("addOrUpdateFabricMenu", dataModel);
        }
    }

    // 批量更新实时存储订阅数据
    public void addDataSubscribeByField(RecordSet rs, String modelIdentify, String modelId, List<Map<String, Object>> fieldList, Set<String> entityIds) {
        if(StringUtils.isBlank(modelId) || CollectionUtils.isEmpty(fieldList)) {
            return;
        }
        Map<String, Map<String, Set<String>>> modelSub = new HashMap<>();
        Map<String, Set<String>> entitySub = new HashMap<>();
        for (Map<String, Object> fieldMap : fieldList ) {
            //通过字段实现，只有模型属性才有订阅数据需求
            if(!"ModelProperty".equals(fieldMap.get("type"))) {
                continue;
            }
            // The entity is read from the "entity_id" key of each field map, so callers must put
            // it there.
            String entityId = (String) fieldMap.get("entity_id");
            String custom_property_id = (String) fieldMap.get("custom_property_id");
            // 属性实体id不为空
            if(StringUtils.isNotBlank(entityId)) {
                Set<String> entitySubSet = entitySub.get(entityId);
                if(entitySubSet == null) {
                    entitySubSet = new HashSet<>();
                }
                entitySubSet.add(custom_property_id);
                entitySub.put(entityId, entitySubSet);
            }
            //模型属性
            else {
                Map<String, Set<String>> modelSubItem = modelSub.get(modelId);
                if(modelSubItem == null) {
                    modelSubItem = new HashMap<>();
                }
                Set<String> modelSubPropertyIdsSet = modelSubItem.get("propertyIds");
                if(modelSubPropertyIdsSet == null) {
                    modelSubPropertyIdsSet = new HashSet<>();
                }
                modelSubPropertyIdsSet.add(custom_property_id);
                modelSubItem.put("propertyIds", modelSubPropertyIdsSet);
                modelSub.put(modelId, modelSubItem);
            }
        }
        // No ModelProperty fields means there is nothing to subscribe, so the processor is not
        // called.
        if(modelSub.size() == 0 && entitySub.size() == 0) {
            return;
        }
        // When only entity subscriptions were found, the model entry is created here and holds
        // just entityIds.
        Map<String, Set<String>> modelSubItem = modelSub.get(modelId);
        if(modelSubItem == null) {
            modelSubItem = new HashMap<>();
        }
        modelSubItem.put("entityIds", entityIds);
        modelSub.put(modelId, modelSubItem);
        //有变更时，自动更新实时存储订阅的订阅关系
        if(modelSub.size() > 0 || entitySub.size() > 0) {
            // The processor receives the model identify and both maps as built here.
            rs.getMeta().get("iiot_fabric_realtime_store_after_processor").call("addDataSubscribe", modelIdentify, modelSub, entitySub);
        }
    }

    @MethodService(description = "数据编织字段Excel导入")
    public List<Map<String, Object>> excelImport(RecordSet rs,String fileId,String thingModelId,String dataModelId) {
        if(StringUtils.isBlank(fileId)){
            throw new FabricException("fileId不能为空");
        }
        // The attachment is looked up by key only to get its file name for the error record. The
        // workbook content is read by fileImport below.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("key", fileId),Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult)||fileResult.isEmpty()){
            throw new AppException("未找到文件，ID："+fileId);
        }

        // 检验数据模型是否存在
        List<Map<String, Object>> dataModels = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId), Arrays.asList("*"), 1, 0, null);
        if (CollectionUtils.isEmpty(dataModels)) {
            throw new AppException("数据模型【" + dataModelId + "】不存在");
        }
        Map<String, Object> dataModel = dataModels.get(0);

        // 对于 TDengine 的场景，只能允许添加一个文本字段
        Filter modelFilter = Filter.equal("data_model_id", dataModelId);
        modelFilter = modelFilter.and(Filter.equal("type", DataFieldTypeEnums.TYPE_TEXT.getType()));
        // The model's stored Text fields are loaded once, before any sheet is read, for the
        // TDengine check on Text rows.
        List<Map<String, Object>> textFieldList = (List<Map<String, Object>>) rs.callSuper(DataField.class, "search", modelFilter, Arrays.asList("*"), 100000, 0, null);

        Integer successCount = 0;
        int errorCount = 0;

        String fileName = (String) fileResult.get(0).get("name");
        // The result maps each sheet name to its rows, and each row maps column header to cell
        // value.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport",fileId);

        List<Map<String, Object>> result = new ArrayList<>();

        // Each failed row becomes an ordered map that starts with 异常信息 and is followed by the
        // row's own cells.
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();

        //遍历每个sheet的数据
        for (Map.Entry<String, List<Map<String, Object>>> fileMapEntry : fileMap.entrySet()) {
            String sheet = fileMapEntry.getKey();
            List<Map<String, Object>> excelDataList = fileMapEntry.getValue();
            //获取sheet名称对应导入的字段类型
            DataFieldTypeEnums dataFieldTypeEnums = null;
            // The sheet type is found by substring match on the enum display name, tested in this
            // order. The first match wins, so a sheet name containing two type names gets the
            // earlier one.
            if(sheet.contains(DataFieldTypeEnums.TYPE_INTEGER.getName())){
                dataFieldTypeEnums = DataFieldTypeEnums.TYPE_INTEGER;
            } else if (sheet.contains(DataFieldTypeEnums.TYPE_STRING.getName())) {
                dataFieldTypeEnums = DataFieldTypeEnums.TYPE_STRING;
            } else if (sheet.contains(DataFieldTypeEnums.TYPE_TEXT.getName())) {
                dataFieldTypeEnums = DataFieldTypeEnums.TYPE_TEXT;
            } else if (sheet.contains(DataFieldTypeEnums.TYPE_DOUBLE.getName())) {
                dataFieldTypeEnums = DataFieldTypeEnums.TYPE_DOUBLE;
            } else if (sheet.contains(DataFieldTypeEnums.TYPE_BIGDECIMAL.getName())) {
                dataFieldTypeEnums = DataFieldTypeEnums.TYPE_BIGDECIMAL;
            } else if (sheet.contains(DataFieldTypeEnums.TYPE_DATE.getName())) {
                dataFieldTypeEnums = DataFieldTypeEnums.TYPE_DATE;
            } else if (sheet.contains(DataFieldTypeEnums.TYPE_MODELPROPERTY.getName())) {
                dataFieldTypeEnums = DataFieldTypeEnums.TYPE_MODELPROPERTY;
            } else if (sheet.contains(DataFieldTypeEnums.TYPE_DIMENSION.getName())) {
                dataFieldTypeEnums = DataFieldTypeEnums.TYPE_DIMENSION;
            }
            if (null == dataFieldTypeEnums){
                log.error("{}-> excelImport 不支持的sheet类型：[{},{}]", "iiot_data_field", fileId, sheet);
                // An unknown sheet name stops the whole import, unlike a bad row, which is only
                // recorded.
                throw new AppException("导入模板格式不正确，导入格式sheet错误，请修改后再重试");
            }

            // An empty sheet fails the whole import and is not recorded as a row error.
            if (CollectionUtils.isEmpty(excelDataList)){
                throw new AppException("导入的字段信息不能为空，请检查导入文件");
            }

            //校验导入格式是否正确
            validateExcelFormat(dataFieldTypeEnums,excelDataList.get(0));

            // Counted per sheet, so the TDengine limit of one Text field is enforced within each
            // sheet separately.
            int textFieldCount = 0;
            //遍历数据，转换为db字段
            for (Map<String, Object> excelData:excelDataList) {
                // Any exception in a row, including the format checks that throw AppException, is
                // caught here. The row then goes to the error list instead of ending the import.
                try{
                    // A fresh map per row, so values never carry over from one row to the next.
                    Map<String, Object> rowData = new HashMap<>();

                    // Only the keys present in the row are read, and headers outside the cases are
                    // ignored. A column absent from a row leaves that property unset.
                    for (String key: excelData.keySet()){
                        switch (key) {
                            case "字段名称":
                                Object name = excelData.get(key);
                                // ObjectUtils.isEmpty treats null and an empty string alike, so a
                                // blank name fails the row.
                                if (ObjectUtils.isEmpty(name)){
                                    throw new FabricException("字段名称为空");
                                }
                                rowData.put("name",name);
                                break;
                            case "字段标识":
                                Object identify = excelData.get(key);
                                if (ObjectUtils.isEmpty(identify)){
                                    throw new FabricException("字段标识为空");
                                }
                                rowData.put("identify",identify);
                                break;
                            case "属性ID":
                                // The property id is required. It is resolved against
                                // iiot_thing_property, and its data type and name are copied into
                                // the row.
                                String customPropertyId = MapUtils.getString(excelData, key);
                                if (StringUtils.isBlank(customPropertyId)) {
                                    throw new FabricException("属性ID不能为空，请检查");
                                }
                                // With an entity ID the property is looked up on that entity;
                                // otherwise on the thing model passed in. Without either, the row
                                // fails.
                                String entityId = MapUtils.getString(excelData, "实体ID");
                                Filter filter = Filter.equal("custom_property_id", customPropertyId);
                                if(StringUtils.isNotEmpty(entityId)){
                                    filter = filter.and(Filter.equal("entity_id", entityId));
                                }
                                else{
                                    if(StringUtils.isNotEmpty(thingModelId)){
                                        filter = filter.and(Filter.equal("model_id", thingModelId));
                                    }
                                    else{
                                        throw new FabricException("关联物模型为空，请先选择关联物模型");
                                    }
                                }
                                List<Map<String, Object>> propertyIds = rs.getMeta().get("iiot_thing_property")
                                        .search(filter, Arrays.asList("data_type", "name"), 1, 0, "");
                                if (CollectionUtils.isEmpty(propertyIds)){
                                    throw new FabricException("属性ID不存在，请检查");
                                }

                                Map<String, Object> propertyIdMap = propertyIds.get(0);
                                String propertyDataType = (String) propertyIdMap.get("data_type");
                                // The property's data type goes into the row as a top-level
                                // property_data_type entry.
                                rowData.put("property_data_type", propertyDataType);
                                // Reference values are stored as {label, value} maps for display;
                                // buildShowMap produces them.
                                rowData.put("custom_property_id", buildShowMap(MapUtils.getString(propertyIdMap, "name"), customPropertyId));

                                break;
                            case "实体ID":
                                rowData.put("property_entity_id", MapUtils.getString(excelData, key));
                                break;
                            case "初始值":
                                //判断字段类型，如果为维度，初始值对应为节点id
                                if(dataFieldTypeEnums == DataFieldTypeEnums.TYPE_DIMENSION){
                                    String nodeId = MapUtils.getString(excelData, key);
                                    if (StringUtils.isNotEmpty(nodeId)) {
                                        String dimensionIdentify = MapUtils.getString(excelData, "维度");
                                        //判断导入的维度标识不能为空
                                        if(StringUtils.isBlank(dimensionIdentify)) {
                                            throw new FabricException("维度不能为空，请检查");
                                        }
                                        //先查询出维度id
                                        List<Map<String, Object>> dimensionIds = rs.getMeta().get("iiot_dimension")
                                                .search(Filter.equal("identify", dimensionIdentify), Arrays.asList("id"), 1, 0, "");

                                        if (CollectionUtils.isNotEmpty(dimensionIds)){
                                            Map<String, Object> dimensionIdMap = dimensionIds.get(0);
                                            String dimensionId = (String) dimensionIdMap.get("id");
                                            List<Map<String, Object>> detailIds = rs.getMeta().get("iiot_dimension_detail")
                                                    .search(Filter.equal("dimension_id", dimensionId).and(Filter.equal("node_id", nodeId)), Arrays.asList("id", "node_name"), 1, 0, "");

                                            if (CollectionUtils.isNotEmpty(detailIds)){
                                                Map<String, Object> detailIdMap = detailIds.get(0);
                                                // The stored value is the id of the
                                                // iiot_dimension_detail record, not the node id
                                                // typed in the sheet.
                                                rowData.put("init_value", buildShowMap(MapUtils.getString(detailIdMap, "node_name"), detailIdMap.get("id")));
                                            }else {
                                                throw new FabricException("维度详情不存在，请检查");
                                            }
                                        }else {
                                            throw new FabricException("维度不存在，请检查");
                                        }
                                    }
                                }else if (dataFieldTypeEnums == DataFieldTypeEnums.TYPE_DATE){// 日期类型对于初始值进行校验
                                    // An absent 初始值选择 cell counts as the system date, so no
                                    // initial value is checked or stored.
                                    String dataInitType = MapUtils.getString(excelData, "初始值选择", "读取系统日期");
                                    // With the system date as the initial value, no init_value is
                                    // stored. The break leaves only the switch, so the remaining
                                    // columns of the row are still read.
                                    if("读取系统日期".equals(dataInitType)){
                                        log.info("{}-> excelImport 读取系统日期-跳过初始值设置", "iiot_data_field");
                                        break;
                                    }
                                    // 校验初始值
                                    String initValue = MapUtils.getString(excelData, key);
                                    // The same date-type labels as the 日期类型 column; an unknown
                                    // label fails the row.
                                    String date = MapUtils.getString(excelData, "日期类型", "单日期yy-mm-dd");
                                    // Example: with 单日期yy-mm-dd the value must parse as
                                    // yyyy-MM-dd, and a value holding a time part fails the row. A
                                    // value that parses is stored unchanged as a string.
                                    if ("单日期yy-mm-dd".equals(date)){
                                        // 校验 初始值 是否符合 yyyy-MM-dd
                                        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                                        try {
                                            LocalDate.parse(initValue, dateFormat);
                                        } catch (DateTimeParseException e) {
                                            throw new AppException("日期格式错误，请输入单日期yyyy-mm-dd");
                                        }
                                    } else if ("日期+时间yy-mm-dd 00:00:00".equals(date)) {
                                        // 校验 初始值 是否符合 yyyy-MM-dd HH:mm:ss
                                        DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                                        try {
                                            LocalDateTime.parse(initValue, dateTimeFormat);
                                        } catch (DateTimeParseException e) {
                                            throw new AppException("日期格式错误，请输入日期+时间yyyy-mm-dd 00:00:00");
                                        }
                                    } else if ("仅时间00:00:00".equals(date)) {
                                        // 校验 初始值 是否符合 HH:mm:ss
                                        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
                                        try {
                                            LocalTime.parse(initValue, timeFormat);
                                        } catch (DateTimeParseException e) {
                                            throw new AppException("日期格式错误，请输入仅时间00:00:00");
                                        }
                                    } else if ("时间戳".equals(date)) {
                                        // 检查输入字符串是否全部由数字组成
                                        Pattern timestampPattern = Pattern.compile("\\d+");
                                        boolean matches = timestampPattern.matcher(initValue).matches();
                                        if(!matches){
                                            throw new AppException("日期格式错误，请输入时间戳");
                                        }
                                    }else{
                                        // A date-type label outside the four listed values fails
                                        // the row here, as it does in the 日期类型 case.
                                        throw new FabricException("日期类型选择不合法，请检查");
                                    }
                                    rowData.put("init_value", initValue);
                                }
                                else{
                                    // Other sheet types keep the cell text as the initial value
                                    // without any check.
                                    rowData.put("init_value", MapUtils.getString(excelData, key));
                                }
                                break;
                            case "取值范围(最小)":
                                // The minimum is taken as a Double from the cell. No comparison
                                // with the maximum is made here.
                                rowData.put("min_value", MapUtils.getDouble(excelData, key));
                                break;
                            case "取值范围(最大)":
                                rowData.put("max_value", MapUtils.getDouble(excelData, key));
                                break;
                            case "字符长度"://字符串类型
                            case "数据长度"://模型属性类型
                                // Missing or empty length defaults to 50. 数据长度 is the
                                // model-property spelling of the same column.
                                rowData.put("string_length", MapUtils.getInteger(excelData, key,50));
                                break;
                            case "小数位数":
                                Integer decimal = MapUtils.getInteger(excelData, key);
                                // 0 to 18 is the widest range accepted here. The stricter cap of
                                // 10 for Double is applied only when the fields are created.
                                if(null != decimal && (decimal > 18 || decimal < 0)) {
                                    // Example: 19 and -1 are rejected, 0 to 18 pass, and an empty
                                    // cell stores null.
                                    throw new FabricException("小数位数不合法，请检查");
                                }
                                rowData.put("decimal", decimal);
                                break;
                            case "日期类型":
                                String date = MapUtils.getString(excelData, key, "单日期yy-mm-dd");
                                if ("单日期yy-mm-dd".equals(date)) {
                                    // The four sheet labels map onto the stored date_type values
                                    // Date, Datetime, Time and Ts. An empty cell counts as the
                                    // single-date label.
                                    rowData.put("date_type", "Date");
                                } else if ("日期+时间yy-mm-dd 00:00:00".equals(date)) {
                                    rowData.put("date_type", "Datetime");
                                } else if ("仅时间00:00:00".equals(date)) {
                                    rowData.put("date_type", "Time");
                                } else if ("时间戳".equals(date)) {
                                    rowData.put("date_type", "Ts");
                                }else{
                                    throw new FabricException("日期类型选择不合法，请检查");
                                }
                                break;
                            case "必填":
                                // A missing or unreadable flag becomes false, as for 显示字段 and 查询条件
                                // below.
                                rowData.put("not_blank",MapUtils.getBoolean(excelData, key,false));
                                break;
                            case "显示字段":
                                rowData.put("visible",MapUtils.getBoolean(excelData, key,false));
                                break;
                            case "查询条件":
                                rowData.put("queryable",MapUtils.getBoolean(excelData, key,false));
                                break;
                            case "排序号":
                                // A missing sequence becomes 0.
                                rowData.put("sequence",MapUtils.getIntValue(excelData, key,0));
                                break;
                            case "初始值选择":
                                String dataInitType = MapUtils.getString(excelData, key, "读取系统日期");
                                if("读取系统日期".equals(dataInitType)){
                                    rowData.put("date_init_type", "SystemDate");
                                } else if ("自定义日期".equals(dataInitType)) {
                                    rowData.put("date_init_type", "CustomDate");
                                }else{
                                    throw new FabricException("初始值选择不合法，请检查");
                                }
                                break;
                            case "维度":
                                // Dimension sheets resolve this column on their own: dimension_id
                                // becomes a label/value map of the dimension name and id. The 初始值
                                // case reads the same column again to find the node.
                                String dimensionIdentify = MapUtils.getString(excelData, key);
                                //判断导入的维度标识不能为空
                                if(StringUtils.isBlank(dimensionIdentify)) {
                                    throw new FabricException("维度不能为空，请检查");
                                }
                                //先查询出维度id
                                List<Map<String, Object>> dimensionIds = rs.getMeta().get("iiot_dimension")
                                        .search(Filter.equal("identify", dimensionIdentify), Arrays.asList("id", "name"), 1, 0, "");

                                if (CollectionUtils.isNotEmpty(dimensionIds)){
                                    Map<String, Object> dimensionIdMap = dimensionIds.get(0);
                                    rowData.put("dimension_id", buildShowMap(MapUtils.getString(dimensionIdMap, "name"),dimensionIdMap.get("id")));
                                }else {
                                    throw new FabricException("维度不存在，请检查");
                                }
                                break;
                            case "补数策略":
                                // An empty cell counts as 无. The labels map onto the stored
                                // strings None, Zero and PreviousValue, and any other label fails
                                // the row.
                                String fillStrategy = MapUtils.getString(excelData, key, "无");
                                if("无".equals(fillStrategy)){
                                    rowData.put("fill_strategy", "None");
                                } else if ("补0".equals(fillStrategy)) {
                                    rowData.put("fill_strategy", "Zero");
                                } else if ("补前值".equals(fillStrategy)) {
                                    rowData.put("fill_strategy", "PreviousValue");
                                }else{
                                    throw new FabricException("补数策略选择不合法，请检查");
                                }
                                break;
                        }
                    }
                    // The sheet's type string is stored under the file_type key of each row.
                    rowData.put("file_type", dataFieldTypeEnums.getType());

                    // 对于长文本字段进行数量限制
                    if (dataFieldTypeEnums.equals(DataFieldTypeEnums.TYPE_TEXT)){
                        String destSource = MapUtils.getString(dataModel, "dest_source", "");
                        // 时序存储+TsDB场景，需要判断字段总长度及长文本字段数量
                        if (StringUtils.isNotBlank(destSource) && "TDengine".equals(destSource)) {
                            if (textFieldCount > 0){
                                throw new FabricException("TDengine的编织建模只允许一个字段是长文本，请检查");
                            }

                            // Every stored Text field must share this row's identify. Example: one
                            // stored Text field named remark lets only a Text row identified
                            // remark through.
                            for (Map<String, Object> existTextField : textFieldList) {
                                if (!existTextField.get("identify").equals(rowData.get("identify"))){
                                    throw new FabricException("TDengine的编织建模只允许一个字段是长文本，请检查");
                                }
                            }

                            textFieldCount ++;
                        }
                    }

                    // 将解析后的行数据加入结果
                    result.add(rowData);
                    successCount++;

                }
                catch (Exception e){
                    // The full row and the exception are logged before the row is recorded as an
                    // error.
                    log.error("{}-> excelImport 导入数据异常，excelData:{}", "iiot_data_field", excelData, e);
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if(StringUtils.isBlank(message)){
                        message = "未知错误";
                    }
                    // Messages are cut to 1000 characters before they are stored in the error
                    // record.
                    if (message.length() > 1000){
                        message = message.substring(0, 1000);
                    }
                    errorMap.put("异常信息", message);
                    // The original cells follow the message, so the error record shows what was
                    // sent in.
                    errorMap.putAll(excelData);
                    errorData.add(errorMap);
                    errorCount ++;
                }
            }
        }

        // The errors of all sheets are gathered under the single key "sheet".
        LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
        if (!errorData.isEmpty()){
            errorMap.put("sheet", errorData);
        }
        if (errorCount > 0){
            // The record stores the source model, the file name, the import time and the errors as
            // JSON. WriteMapNullValue keeps empty cells in that JSON.
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>(){{
                put("source", "iiot_data_field");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(errorMap, SerializerFeature.WriteMapNullValue));
            }});
            // The error record is written out before the exception below ends the call.
            rs.getMeta().commit();
            rs.getMeta().flush();

            // Example: 3 good rows and 2 bad rows give "共导入成功3条，失败2条…", and none of the converted
            // rows is returned.
            throw new FabricException(String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorCount));
        }
        return result;
    }

    /**
     * The first row must contain every template column of the type. Extra columns are allowed.
     */
    private void validateExcelFormat(DataFieldTypeEnums dataFieldTypeEnums,Map<String, Object> excelData) {
        // Only the first row's headers are checked, and the check uses key sets, so extra columns
        // and column order do not matter.
        Set<String> excelColumnNames = excelData.keySet();
        LinkedHashMap<String, Object> columnMap = getColumnMap(dataFieldTypeEnums);
        Set<String> columnNames = columnMap.keySet();
        if (!excelColumnNames.containsAll(columnNames)){
            log.error("{}-> excelImport 导入数据模版格式错误，type: {}, excelData:{}", "iiot_data_field", dataFieldTypeEnums.getType(), excelData);
            throw new FabricException(String.format("excel模版格式错误，不是%s模版，请检查", dataFieldTypeEnums.getName()));
        }
    }

    /**
     * The label/value shape used by excelImport for references such as the property id, the
     * dimension and the dimension node.
     */
    private Map<String, Object> buildShowMap(String label,Object value){
        return new HashMap<String, Object>(){
            {
                put("label", label);
                put("value", value);
            }
        };
    }


    /**
     * Puts value under childKey inside the nested map at key, creating the nested map when the key
     * is absent. An existing value at key must already be a Map.
     */
    private void putMapValueMap(Map<String, Object> map, String key, String childKey, Object value) {
        if (map.containsKey(key)) {
            Map<String,Object> dataTypeExtend = (Map<String, Object>) map.get(key);
            dataTypeExtend.put(childKey, value);
        }
        else{
            map.put(key, new HashMap<String, Object>(){
                {
                    put(childKey, value);
                }
            });
        }
    }


    @MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs, String type) {
        // fromType returns null for an unknown type string. That case is rejected before any
        // workbook is built.
        DataFieldTypeEnums dataFieldTypeEnums = DataFieldTypeEnums.fromType(type);
        if (dataFieldTypeEnums == null) {
            log.error("{}-> downLoadTemplate 不支持的类型：{}", "iiot_data_field", type);
            throw new FabricException("不支持的类型");
        }
        Map<String, List<Map<String, Object>>> exportDatas = null;
        switch (dataFieldTypeEnums) {
            case TYPE_INTEGER: {
                exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
                    {
                        put("字段信息(整形)", new ArrayList<Map<String, Object>>() {
                            {
                                add(getColumnMap(dataFieldTypeEnums));
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_STRING: {
                exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
                    {
                        put("字段信息(字符串)", new ArrayList<Map<String, Object>>() {
                            {
                                add(getColumnMap(dataFieldTypeEnums));
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_TEXT: {
                exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
                    {
                        put("字段信息(长文本)", new ArrayList<Map<String, Object>>() {
                            {
                                add(getColumnMap(dataFieldTypeEnums));
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_DOUBLE: {
                exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
                    {
                        put("字段信息(浮点型)", new ArrayList<Map<String, Object>>() {
                            {
                                add(getColumnMap(dataFieldTypeEnums));
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_BIGDECIMAL: {
                exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
                    {
                        put("字段信息(高精度)", new ArrayList<Map<String, Object>>() {
                            {
                                add(getColumnMap(dataFieldTypeEnums));
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_DATE: {
                exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
                    {
                        put("字段信息(日期)", new ArrayList<Map<String, Object>>() {
                            {
                                add(getColumnMap(dataFieldTypeEnums));
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_MODELPROPERTY: {
                exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
                    {
                        put("字段信息(模型属性)", new ArrayList<Map<String, Object>>() {
                            {
                                add(getColumnMap(dataFieldTypeEnums));
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_DIMENSION: {
                exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
                    {
                        put("字段信息(维度)", new ArrayList<Map<String, Object>>() {
                            {
                                add(getColumnMap(dataFieldTypeEnums));
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_LINKTHINGDEVICE:
            case TYPE_LINKBUSINESS:
            case TYPE_LINKDICTIONARY:
            case TYPE_THINGSTATUS:
            case TYPE_WORKSTATUS:{
                log.error("{}-> downLoadTemplate 不支持的模版类型：{}", "iiot_data_field", type);
                throw new FabricException("不支持的模版类型");
            }
        }

        // 获取批注
        Map<String, Map<String, String>> commentMaps = (Map<String, Map<String, String>>) rs.call("getCommentMap", type);

        // 获取验证信息
        Map<String, Map<String, List<Object>>> validationMaps = (Map<String, Map<String, List<Object>>>) rs.call("getValidationMap", type);

        // The file is named after the current time in milliseconds. The sheet data, notes and
        // validations are handed to the export service as they are.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",System.currentTimeMillis()+ ".xlsx", exportDatas,commentMaps,validationMaps);
    }

    /**
     * Template columns per type, in sheet order. The keys here are the headers that
     * validateExcelFormat requires and that excelImport reads.
     */
    private LinkedHashMap<String, Object> getColumnMap(DataFieldTypeEnums dataFieldTypeEnums) {
        switch (dataFieldTypeEnums) {
            // Each map has one empty value per header, so the exported sheet holds a header row
            // and a blank row. The key order is the column order of the template.
            case TYPE_INTEGER: {
                return (LinkedHashMap<String, Object>) new LinkedHashMap<String, Object>() {
                    {
                        put("字段名称","");
                        put("字段标识","");
                        put("初始值","");
                        put("取值范围(最小)","");
                        put("取值范围(最大)","");
                        put("必填","");
                        put("显示字段","");
                        put("查询条件","");
                        put("排序号", "");
                    }
                };
            }
            case TYPE_STRING: {
                return (LinkedHashMap<String, Object>) new LinkedHashMap<String, Object>() {
                    {
                        put("字段名称","");
                        put("字段标识","");
                        put("初始值","");
                        put("字符长度","");
                        put("必填","");
                        put("显示字段","");
                        put("查询条件","");
                        put("排序号", "");
                    }
                };
            }
            case TYPE_TEXT: {
                return (LinkedHashMap<String, Object>) new LinkedHashMap<String, Object>() {
                    {
                        put("字段名称","");
                        put("字段标识","");
                        put("初始值","");
                        put("必填","");
                        put("显示字段","");
                        put("查询条件","");
                        put("排序号", "");
                    }
                };
            }
            case TYPE_DOUBLE: {
                return (LinkedHashMap<String, Object>) new LinkedHashMap<String, Object>() {
                    {
                        put("字段名称","");
                        put("字段标识","");
                        put("初始值","");
                        put("取值范围(最小)","");
                        put("取值范围(最大)","");
                        put("小数位数","");
                        put("必填","");
                        put("显示字段","");
                        put("查询条件","");
                        put("排序号", "");
                    }
                };
            }
            case TYPE_BIGDECIMAL: {
                return (LinkedHashMap<String, Object>) new LinkedHashMap<String, Object>() {
                    {
                        put("字段名称","");
                        put("字段标识","");
                        put("初始值","");
                        put("取值范围(最小)","");
                        put("取值范围(最大)","");
                        put("小数位数","");
                        put("必填","");
                        put("显示字段","");
                        put("查询条件","");
                        put("排序号", "");
                    }
                };
            }
            case TYPE_DATE: {
                return (LinkedHashMap<String, Object>) new LinkedHashMap<String, Object>() {
                    {
                        put("字段名称","");
                        put("字段标识","");
                        put("日期类型","");
                        put("初始值选择","");
                        put("初始值","");
                        put("必填","");
                        put("显示字段","");
                        put("查询条件","");
                        put("排序号", "");
                    }
                };
            }
            case TYPE_MODELPROPERTY: {
                return (LinkedHashMap<String, Object>) new LinkedHashMap<String, Object>() {
                    {
                        put("字段名称","");
                        put("字段标识","");
                        put("属性ID","");
                        put("实体ID","");
                        put("数据长度","");
                        put("补数策略","");
                        put("初始值","");
                        put("必填","");
                        put("显示字段","");
                        put("查询条件","");
                        put("排序号", "");
                    }
                };
            }
            case TYPE_DIMENSION: {
                return (LinkedHashMap<String, Object>) new LinkedHashMap<String, Object>() {
                    {
                        put("字段名称","");
                        put("字段标识","");
                        put("维度","");
                        put("初始值","");
                        put("必填","");
                        put("显示字段","");
                        put("查询条件","");
                        put("排序号", "");
                    }
                };
            }
            case TYPE_LINKTHINGDEVICE:
            case TYPE_LINKBUSINESS:
            case TYPE_LINKDICTIONARY:
            case TYPE_THINGSTATUS:
            case TYPE_WORKSTATUS:{
                log.error("{}-> getColumnMap 不支持的模版类型：{}", "iiot_data_field", type);
                throw new FabricException("不支持的模版类型");
            }
        }
        return null;
    }

    @MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs, String type) {
        DataFieldTypeEnums dataFieldTypeEnums = DataFieldTypeEnums.fromType(type);
        if (dataFieldTypeEnums == null) {
            log.error("{}-> getCommentMap 不支持的类型：{}", "iiot_data_field", type);
            throw new FabricException("不支持的类型");
        }
        Map<String, Map<String, String>> commentMaps = null;
        switch (dataFieldTypeEnums) {
            case TYPE_INTEGER: {
                commentMaps = new HashMap<String, Map<String, String>>() {
                    {
                        put("字段信息(整形)", new HashMap<String, String>() {
                            {
                                put("字段名称", "必填");
                                // The same identify note is repeated for every sheet type. It
                                // restates the lowercase pattern of the identify property and the
                                // ban on "id".
                                put("字段标识", "1.最大长度为128，支持小写字母、数字或者“_”组成\n2.ID是系统默认主键字段，请使用其它字段标识符\n3.必填");
                                put("初始值", "选填");
                                put("取值范围(最小)", "选填");
                                put("取值范围(最大)", "选填");
                                put("必填", "1.字段是否必填，默认false\n2.选填");
                                put("显示字段", "1.字段是否显示，默认false\n2.选填");
                                put("查询条件", "1.字段是否作为查询条件，默认false\n2.选填");
                                put("排序号", "1.请输入排序号，整数类型，默认0\n2.选填");
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_STRING: {
                commentMaps = new HashMap<String, Map<String, String>>() {
                    {
                        put("字段信息(字符串)", new HashMap<String, String>() {
                            {
                                put("字段名称", "必填");
                                put("字段标识", "1.最大长度为128，支持小写字母、数字或者“_”组成\n2.ID是系统默认主键字段，请使用其它字段标识符\n3.必填");
                                put("初始值", "选填");
                                put("字符长度", "1.不能大于最大值60000\n2.选填");
                                put("必填", "1.字段是否必填，默认false\n2.选填");
                                put("显示字段", "1.字段是否显示，默认false\n2.选填");
                                put("查询条件", "1.字段是否作为查询条件，默认false\n2.选填");
                                put("排序号", "1.请输入排序号，整数类型，默认0\n2.选填");
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_DOUBLE: {
                commentMaps = new HashMap<String, Map<String, String>>() {
                    {
                        put("字段信息(浮点型)", new HashMap<String, String>() {
                            {
                                put("字段名称", "必填");
                                put("字段标识", "1.最大长度为128，支持小写字母、数字或者“_”组成\n2.ID是系统默认主键字段，请使用其它字段标识符\n3.必填");
                                put("初始值", "选填");
                                put("取值范围(最小)", "选填");
                                put("取值范围(最大)", "选填");
                                put("小数位数", "1.不能大于最大值18\n2.选填");
                                put("必填", "1.字段是否必填，默认false\n2.选填");
                                put("显示字段", "1.字段是否显示，默认false\n2.选填");
                                put("查询条件", "1.字段是否作为查询条件，默认false\n2.选填");
                                put("排序号", "1.请输入排序号，整数类型，默认0\n2.选填");
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_BIGDECIMAL: {
                commentMaps = new HashMap<String, Map<String, String>>() {
                    {
                        put("字段信息(高精度)", new HashMap<String, String>() {
                            {
                                put("字段名称", "必填");
                                put("字段标识", "1.最大长度为128，支持小写字母、数字或者“_”组成\n2.ID是系统默认主键字段，请使用其它字段标识符\n3.必填");
                                put("初始值", "选填");
                                put("取值范围(最小)", "选填");
                                put("取值范围(最大)", "选填");
                                put("小数位数", "1.不能大于最大值18\n2.选填");
                                put("必填", "1.字段是否必填，默认false\n2.选填");
                                put("显示字段", "1.字段是否显示，默认false\n2.选填");
                                put("查询条件", "1.字段是否作为查询条件，默认false\n2.选填");
                                put("排序号", "1.请输入排序号，整数类型，默认0\n2.选填");
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_DATE: {
                commentMaps = new HashMap<String, Map<String, String>>() {
                    {
                        put("字段信息(日期)", new HashMap<String, String>() {
                            {
                                put("字段名称", "必填");
                                put("字段标识", "1.最大长度为128，支持小写字母、数字或者“_”组成\n2.ID是系统默认主键字段，请使用其它字段标识符\n3.必填");
                                put("日期类型", "1.请选择日期类型\n2.必填");
                                put("初始值选择", "1.请选择初始值,默认读取系统日期\n2.选择自定义日期时，请根据字段类型的日期格式填写初始值日期\n3.必填");
                                put("初始值", "选填");
                                put("必填", "1.字段是否必填，默认false\n2.选填");
                                put("显示字段", "1.字段是否显示，默认false\n2.选填");
                                put("查询条件", "1.字段是否作为查询条件，默认false\n2.选填");
                                put("排序号", "1.请输入排序号，整数类型，默认0\n2.选填");
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_MODELPROPERTY: {
                commentMaps = new HashMap<String, Map<String, String>>() {
                    {
                        put("字段信息(模型属性)", new HashMap<String, String>() {
                            {
                                put("字段名称", "必填");
                                put("字段标识", "1.最大长度为128，支持小写字母、数字或者“_”组成\n2.ID是系统默认主键字段，请使用其它字段标识符\n3.必填");
                                put("属性ID", "1.请填写对应物模型/物实体的属性ID\n2.如果填写的属性ID是物实体的属性，需要填写实体ID列\n3.必填");
                                put("实体ID", "1.请填写属性ID所属的实体ID\n2.选填");
                                // The 60000 limit matches the @Validate.Range on string_length and
                                // the range given in getValidationMap.
                                put("数据长度", "1.属性数据类型为String或JSON时，请填写字符串长度，默认50\n2.不能大于最大值60000\n3.选填");
                                put("补数策略", "1.请选择补数策略，默认无\n2.必填");
                                put("初始值", "选填");
                                put("必填", "1.字段是否必填，默认false\n2.选填");
                                put("显示字段", "1.字段是否显示，默认false\n2.选填");
                                put("查询条件", "1.字段是否作为查询条件，默认false\n2.选填");
                                put("排序号", "1.请输入排序号，整数类型，默认0\n2.选填");
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_DIMENSION: {
                commentMaps = new HashMap<String, Map<String, String>>() {
                    {
                        put("字段信息(维度)", new HashMap<String, String>() {
                            {
                                put("字段名称", "必填");
                                put("字段标识", "1.最大长度为128，支持小写字母、数字或者“_”组成\n2.ID是系统默认主键字段，请使用其它字段标识符\n3.必填");
                                put("维度", "1.请填写维度标识\n2.必填");
                                put("初始值", "1.请填写选择维度下对应的节点id\n2.选填");
                                put("必填", "1.字段是否必填，默认false\n2.选填");
                                put("显示字段", "1.字段是否显示，默认false\n2.选填");
                                put("查询条件", "1.字段是否作为查询条件，默认false\n2.选填");
                                put("排序号", "1.请输入排序号，整数类型，默认0\n2.选填");
                            }
                        });
                    }
                };
                break;
            }
            case TYPE_LINKTHINGDEVICE:
            case TYPE_LINKBUSINESS:
            case TYPE_LINKDICTIONARY:
            case TYPE_THINGSTATUS:
            case TYPE_WORKSTATUS:{
                log.error("{}-> downLoadTemplate 不支持的模版类型：{}", "iiot_data_field", type);
                throw new FabricException("不支持的模版类型");
            }
        }
        return commentMaps;
    }

    @MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs, String type) {
        DataFieldTypeEnums dataFieldTypeEnums = DataFieldTypeEnums.fromType(type);
        if (dataFieldTypeEnums == null) {
            log.error("{}-> getCommentMap 不支持的类型：{}", "iiot_data_field", type);
            throw new FabricException("不支持的类型");
        }
        Map<String, Map<String, List<Object>>> commentMaps = new HashMap<>();
        HashMap<String, List<Object>> info = new HashMap<>();

        // 通用字段
        info.put("字段名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        info.put("字段标识", Arrays.asList(6, 7, 128, null, "请输入英文字母、数字或_"));

        // The three flag columns offer only "true" and "false", which MapUtils.getBoolean in
        // excelImport reads back.
        info.put("必填", Arrays.asList(3, new String[]{"true", "false"}));
        info.put("显示字段", Arrays.asList(3, new String[]{"true", "false"}));
        info.put("查询条件", Arrays.asList(3, new String[]{"true", "false"}));
        info.put("排序号", Arrays.asList(1, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, "请输入数字"));

        String sheet = "";
        switch (dataFieldTypeEnums) {
            case TYPE_INTEGER: {
                info.put("初始值", Arrays.asList(1, 0, Long.MIN_VALUE, Long.MAX_VALUE, "请输入整形数字"));
                info.put("取值范围(最小)", Arrays.asList(1, 0, Long.MIN_VALUE, Long.MAX_VALUE, "请输入整形数字"));
                info.put("取值范围(最大)", Arrays.asList(1, 0, Long.MIN_VALUE, Long.MAX_VALUE, "请输入整形数字"));
                sheet = "字段信息(整形)";
                break;
            }
            case TYPE_STRING: {
                info.put("初始值", Arrays.asList(6, 0, 0, 60000, "请输入初始值"));
                info.put("字符长度", Arrays.asList(1, 0, 1, 60000, "输入范围为1到60000"));
                sheet = "字段信息(字符串)";
                break;
            }
            case TYPE_TEXT: {
                break;
            }
            case TYPE_DOUBLE: {
                info.put("初始值", Arrays.asList(2, 0, -Double.MAX_VALUE, Double.MAX_VALUE, "请输入浮点数"));
                info.put("取值范围(最小)", Arrays.asList(2, 0, -Double.MAX_VALUE, Double.MAX_VALUE, "请输入浮点数"));
                info.put("取值范围(最大)", Arrays.asList(2, 0, -Double.MAX_VALUE, Double.MAX_VALUE, "请输入浮点数"));
                // The template allows up to 18 decimal places for both Double and BigDecimal
                // sheets, the same range excelImport accepts.
                info.put("小数位数", Arrays.asList(6, 0, 0, 18, "输入范围为0到18"));
                sheet = "字段信息(浮点型)";
                break;
            }
            case TYPE_BIGDECIMAL: {
                info.put("初始值", Arrays.asList(2, 0, -Double.MAX_VALUE, Double.MAX_VALUE, "请输入浮点数"));
                info.put("取值范围(最小)", Arrays.asList(2, 0, -Double.MAX_VALUE, Double.MAX_VALUE, "请输入浮点数"));
                info.put("取值范围(最大)", Arrays.asList(2, 0, -Double.MAX_VALUE, Double.MAX_VALUE, "请输入浮点数"));
                info.put("小数位数", Arrays.asList(6, 0, 0, 18, "输入范围为0到18"));
                sheet = "字段信息(高精度)";
                break;
            }
            case TYPE_DATE: {
                // The four labels are exactly the ones excelImport recognises in the 日期类型 and 初始值
                // checks.
                info.put("日期类型", Arrays.asList(3, new String[]{"单日期yy-mm-dd", "日期+时间yy-mm-dd 00:00:00", "仅时间00:00:00","时间戳"}));
                info.put("初始值选择", Arrays.asList(3, new String[]{"读取系统日期", "自定义日期"}));
                info.put("初始值", Arrays.asList(6, 7, 128, null, "长度不能大于128"));

                sheet = "字段信息(日期)";
                break;
            }
            case TYPE_MODELPROPERTY: {
                info.put("属性ID", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
                info.put("实体ID", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
                info.put("数据长度", Arrays.asList(1, 0, 1, 60000, "输入范围为1到60000"));
                info.put("补数策略", Arrays.asList(3, new String[]{"无", "补0", "补前值"}));
                sheet = "字段信息(模型属性)";
                break;
            }
            case TYPE_DIMENSION: {
                info.put("维度", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
                info.put("初始值", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
                sheet = "字段信息(维度)";
                break;
            }
            case TYPE_LINKTHINGDEVICE:
            case TYPE_LINKBUSINESS:
            case TYPE_LINKDICTIONARY:
            case TYPE_THINGSTATUS:
            case TYPE_WORKSTATUS:{
                log.error("{}-> downLoadTemplate 不支持的模版类型：{}", "iiot_data_field", type);
                throw new FabricException("不支持的模版类型");
            }
        }

        // A single sheet entry is returned, named by the case that matched.
        commentMaps.put(sheet, info);

        return commentMaps;

    }
}
