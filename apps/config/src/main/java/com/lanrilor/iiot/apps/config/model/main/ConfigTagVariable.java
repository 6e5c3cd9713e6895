/*
 * Stores variable-dictionary records, each keyed by an entity id and a custom property id, and
 * merges them with that entity's thing properties for display, saving, Excel export and import,
 * and tag-info JSON. Reads go through getAllVariablesList. It loads the entity's properties whose
 * property_source is "1", overlays the stored record with the same CustomPropertyId or fills
 * defaults from getDefaultVariableValue, then filters the rows in memory. searchVariablesList
 * pages that list. save drops system properties and sorts rows into creates and updates by
 * matching stored records. Import sends each Excel row through save on its own, and export reuses
 * searchVariablesList.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.config.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.common.enums.IoTagDataTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.SysVariableDefaultEnums;
import com.lanrilor.iiot.apps.config.common.enums.VariableDataTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.VariableExportFieldEnums;
import com.lanrilor.iiot.apps.config.model.utils.FilterUtils;
import com.lanrilor.iiot.apps.config.model.utils.ModelFieldUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_tag_variable",
        parent = "iiot_importexportexcel",
        displayName = "变量词典",
        isAutoLog = Bool.True,
        type = SDK.Model.ModelType.Buss
)
public class ConfigTagVariable extends Model {


    /**
     * Required and indexed. Every query in this class is scoped by it, and save pairs it with
     * CustomPropertyId to find an existing record.
     */
    static Property EntityId = Property.String().
            displayName("物实体id").tooltips("请输入物实体id").
            length(128).
            isDbIndex().
            isRequired();

    /**
     * Not stored. getAllVariablesList fills it at read time from the thing property's name.
     */
    static Property PropertyName = Property.String().
            displayName("属性名称").tooltips("请输入属性id").
            length(128).isStore(Bool.False);


    /**
     * Links a record to a thing property's custom_property_id. Together with EntityId it decides
     * in save whether a row is created or updated.
     */
    static Property CustomPropertyId = Property.String().
            displayName("属性ID").tooltips("请输入属性id").
            isDbIndex().
            isRequired().
            length(128);


    /**
     * Not stored. It is copied from the thing property's data_type, and getDefaultVariableValue
     * turns it into an AddressDataType key.
     */
    static Property DataType = Property.String().
            displayName("数据类型").tooltips("请输入数据类型").
            length(128).isStore(Bool.False);

    /**
     * The validation pattern rejects names that start with a digit, which is why
     * getDefaultVariableValue prefixes default names built from numeric ids.
     */
    static Property Name = Property.String().
            validationType("^[^0-9].*").
            displayName("变量名").
            tooltips("变量名").
            length(128).
            isRequired();


    /**
     * Values are the string keys, not the labels. Code throughout compares against keys such as
     * "4" for String or "10" for Int32. No key "5" is defined.
     */
    static Property AddressDataType = Property.Enum().
            displayName("工程数据类型").
            tooltips("请输入数据类型").
            values(new LinkedHashMap<String, String>() {
                {
                    put("0", "Boolean");
                    put("1", "Long");
                    put("2", "ULong");
                    put("3", "Double");
                    put("4", "String");
                    put("6", "SByte");
                    put("7", "Byte");
                    put("8", "Int16");
                    put("9", "Uint16");
                    put("10", "Int32");
                    put("11", "Uint32");
                    put("12", "Float");
                    put("13", "Datetime");
                    put("14", "Dynamic");
                }
            }).
            isRequired();


    /**
     * Kept as a string. getTagInfoItemJson converts it by AddressDataType and leaves it out of the
     * output when the conversion yields null.
     */
    static Property InitValue = Property.String().
            displayName("初始值").tooltips("请输入初始值").
            length(50);


    /**
     * Passed through unchanged into the tag-info item JSON.
     */
    static Property IsSaveInitValue = Property.Boolean().
            displayName("保存初始值").
            tooltips("请输入是否保存初始值").
            defaultValue(false);


    /**
     * validData requires MinValue and MaxValue for every numeric and Datetime key.
     * getJsonBeforeExport writes "N/A" for both on Bool, String and Dynamic types.
     */
    static Property MinValue = Property.String().
            displayName("最小值").tooltips("请输入最小值").
            length(50);


    static Property MaxValue = Property.String().
            displayName("最大值").tooltips("请输入最大值").
            length(50);


    /**
     * validData requires this for keys "3" and "12" (Double and Float). save turns a blank string
     * into null rather than storing it.
     */
    static Property Digits = Property.Integer().
            displayName("小数位").tooltips("请输入小数位");


    /**
     * For a property that has no stored record, getAllVariablesList fills this from the thing
     * property's labels when they are not blank.
     */
    static Property ExtendedDomain = Property.String().
            displayName("拓展域").tooltips("请输入拓展域");


    static Property Unit = Property.String().
            displayName("单位").tooltips("请输入单位");


    /**
     * Not stored and not read anywhere in this class.
     */
    static Property HistoryStore = Property.String().
            displayName("历史归档").
            tooltips("请输入历史归档").
            isStore(Bool.False);


    static Property Description = Property.String().
            displayName("描述").
            tooltips("请输入描述").
            length(2000);


    /**
     * save also sets this to true when an incoming row has no IsReport key at all.
     */
    static Property IsReport = Property.Boolean().
            displayName("是否上报").tooltips("请输入是否上报").
            defaultValue(true);

    /**
     * dealData1 derives IsValueChanged and IsTimer from the "ValueChanged" and "Timer" entries of
     * this list.
     */
    static Property ReportModeType = Property.List().
            displayName("上报类型").tooltips("请输入上报类型").
            defaultValue(Arrays.asList("ValueChanged"));

    /**
     * These three flags are rewritten by dealData1 from ReportModeType. IsCustome is always reset
     * to false there.
     */
    static Property IsValueChanged = Property.Boolean().displayName("是否值变化上报").defaultValue(Boolean.TRUE);
    static Property IsTimer = Property.Boolean().displayName("是否定时上报").defaultValue(Boolean.FALSE);
    static Property IsCustome = Property.Boolean().displayName("是否自定义上报").defaultValue(Boolean.FALSE);

    /**
     * save removes a blank-string interval from the row, so a blank cell is not written to this
     * Integer field.
     */
    static Property ReportModeInterval = Property.Integer().
            displayName("上报间隔").tooltips("请输入上报间隔").
            defaultValue(1000);

    static Property ReportModeDeadband = Property.Integer().
            displayName("死区").
            defaultValue(0).
            tooltips("请输入死区");

    static Property condition_type = Property.String().displayName("条件上报类型");

    static Property script = Property.Text().displayName("脚本");

    /**
     * Not stored. getAllVariablesList computes it per row: false for system properties, true
     * otherwise.
     */
    static Property Editable = Property.Boolean().displayName("是否可编辑").
            isStore(Bool.False).
            defaultValue(true);


    /**
     * Takes the first grid view seed registered under this model and key. It returns {fields,
     * views: {<type>: {view_id, body}}}. It returns null when no seed exists, and searchVariables
     * then returns only the data.
     */
    @SDK.MethodService(description = "获取视图数据")
    public Map<String, Object> getLoadView(RecordSet rs) {
        RecordSet uiView = rs.getMeta().get("ui_view_seed");
        Filter filter = Filter.equal("model", "iiot_config_tag_variable");
        filter.and(Filter.equal("type", "grid"));
        filter.and(Filter.equal("key", "iiot_config_tag_variable_grid"));
        List<Map<String, Object>> viewList = uiView.search(filter, Arrays.asList("name", "model", "key", "type", "body"), null, null, null);
        if (viewList == null || viewList.size() == 0) {
            return null;
        } else {
            //SD生成视图的body字段是字符串
            Map<String, Object> viewItem = viewList.get(0);
            // The seed keeps body as a JSON string, so it is parsed into a map before it goes back
            // to the client.
            String bodyStr = viewItem.get("body").toString();
            Map body = JSONObject.parseObject(bodyStr, Map.class);

            //获取字段基本信息
            Map<String, Object> fields = ModelFieldUtils.getFieldsMap(rs, "iiot_config_tag_variable");
            Map<String, Object> result = new HashMap<>();
            result.put("fields", fields);

            Map<String, Object> grid = new HashMap<>();
            grid.put("view_id", viewItem.get("key"));
            grid.put("body", body);

            Map<String, Object> views = new HashMap<>();
            // The key under views is the seed's type, which the filter fixed to "grid".
            views.put(viewItem.get("type").toString(), grid);
            result.put("views", views);
            return result;
        }
    }


    /**
     * Wraps one page from searchVariablesList under "data" and merges in the fields and views from
     * getLoadView when a view seed exists.
     */
    @SDK.MethodService(description = "查询测点动态表格")
    public Map<String, Object> searchVariables(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> propertyList = searchVariablesList(rs, filter, properties, limit, offset, order);
        Map<String, Object> result = new HashMap<>();
        result.put("data", propertyList);
        Map<String, Object> loadViewData = getLoadView(rs);
        if (loadViewData != null) {
            result.putAll(loadViewData);
        }
        return result;
    }

    /**
     * Counts the whole filtered list from getAllVariablesList. limit and offset do not change the
     * count, so it gives the total that searchVariablesList pages through.
     */
    @SDK.MethodService(description = "查询测点数量")
    public Integer countVariables(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> propertyList = getAllVariablesList(rs, filter);
        return propertyList.size();
    }

    /**
     * Builds the full merged list in memory, then slices one page. offset and limit are unboxed,
     * so both must be non-null.
     */
    @SDK.MethodService(description = "查询测点列表")
    public List<Map<String, Object>> searchVariablesList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> propertyList = getAllVariablesList(rs, filter);
        // The end index is clamped to the list size, so a page past the end returns only what is
        // left. For example, offset 20 and limit 10 on 25 rows gives rows 20 to 24, which is 5
        // rows. An offset larger than the size gives an empty page.
        int toIndex = offset + limit;
        if (toIndex > propertyList.size()) {
            toIndex = propertyList.size();
        }
        // subList returns a view backed by the merged list, not a separate copy.
        return propertyList.subList(Math.min(offset, toIndex), toIndex);
    }

    /**
     * Rows come from the entity's thing properties, not from stored variables. A property with no
     * stored record still appears, with defaults and a generated id, so the grid shows every
     * property whether or not it was saved.
     */
    private List<Map<String, Object>> getAllVariablesList(RecordSet rs, Filter filter) {
        //过滤参数处理
        Object entityId = FilterUtils.getFilterValue(filter, "EntityId");
        // A filter without EntityId is rejected, because both queries below are scoped by it.
        if (entityId == null) {
            throw new UserException("实体id不能为空");
        }

        //读取字段信息，用于后续判断默认值
        Map<String, Object> fields = ModelFieldUtils.getFields(rs, "iiot_config_tag_variable");
        //查询实体属性
        Filter filterByProperty = Filter.equal("entity_id", entityId);
        filterByProperty.and(Filter.equal("property_source", "1"));
        List<String> propertiesByEntity = Arrays.asList("name", "custom_property_id", "data_type", "labels");
        // Only properties whose property_source is "1" are included, up to 100000, ordered by id.
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(filterByProperty, propertiesByEntity, 100000, 0, "id");
        if (propertyList == null) {
            propertyList = new ArrayList<>();
        }

        //查询已经存在的测点信息
        Filter filterTag = Filter.equal("EntityId", entityId);
        // All columns of the stored variables for this entity, which are matched to properties by
        // CustomPropertyId below.
        List<Map<String, Object>> searchTagResult = rs.search(filterTag, Arrays.asList("*"), 100000, 0, null);
        if (searchTagResult == null) {
            searchTagResult = new ArrayList<>();
        }

        // Each property map is renamed and filled in place, so propertyList itself becomes the
        // result.
        for (Map<String, Object> propertyItem : propertyList) {
            // A row without a custom_property_id key stays in the list but keeps its raw keys and
            // gets no defaults, Editable flag or id.
            if (!propertyItem.containsKey("custom_property_id")) {
                continue;
            }
            // The thing property's own id is dropped so that only a stored variable's id or a
            // generated one can take its place.
            propertyItem.remove("id");
            propertyItem.put("PropertyName", propertyItem.remove("name"));
            propertyItem.put("CustomPropertyId", propertyItem.remove("custom_property_id"));
            propertyItem.put("DataType", propertyItem.remove("data_type"));

            String customPropertyId = (String) propertyItem.get("CustomPropertyId");
            //判断变量值是否已经存在
            Map<String, Object> tagItem = searchTagResult.stream()
                    .filter(bean -> customPropertyId.equals(bean.get("CustomPropertyId")))
                    .findFirst().orElse(null);
            if (tagItem == null) {
                //变量值不存在，需要给自定义值赋默认值
                Map<String, Object> defaultTagValue = (Map<String, Object>) rs.call("getDefaultVariableValue", propertyItem, fields);
                if (defaultTagValue != null) {
                    propertyItem.putAll(defaultTagValue);
                }
                // Runs after the defaults are merged, so non-blank labels replace any default
                // ExtendedDomain.
                if (propertyItem.get("labels") != null && StringUtils.isNotBlank(propertyItem.get("labels").toString())) {
                    propertyItem.put("ExtendedDomain", propertyItem.get("labels"));
                }

                //变量词典不存在，id字段给定一个默认值
                if (propertyItem.get("id") == null) {
                    // A 13-character hex id taken from a random UUID with its dashes removed. save
                    // discards incoming ids and looks records up again, so this id never decides
                    // an update.
                    String randomId = UUID.randomUUID().toString().replace("-", "").substring(0, 13);
                    propertyItem.put("id", randomId);
                }
            } else {
                //变量值存在，则用自定义值覆盖默认值
                propertyItem.putAll(tagItem);
            }
            // Runs after the merge, so the enum defaults for system properties override both
            // stored and default values, and such rows are read-only.
            if (EdgeConfigConstants.isSysProperty(customPropertyId)) {
                propertyItem.put("Editable", false);
                Map<String, Object> sysVariableDefault = SysVariableDefaultEnums.getDefaultValue(customPropertyId);
                if (sysVariableDefault != null && sysVariableDefault.size() > 0) {
                    propertyItem.putAll(sysVariableDefault);
                }
            } else {
                propertyItem.put("Editable", true);
            }
        }


        //变量名查询过滤
        Object tagName = FilterUtils.getFilterValue(filter, "Name");
        if (tagName != null) {
            String tagNameStr = tagName.toString().replace("%", "");
            propertyList = propertyList.stream().filter(bean -> bean.get("Name") != null && ((String) bean.get("Name")).contains(tagNameStr)).collect(Collectors.toList());
        }

        //数据类型查询过滤
        Object addressDataType = FilterUtils.getFilterValue(filter, "AddressDataType");
        if (addressDataType != null && StringUtils.isNotBlank(addressDataType.toString())) {
            String addressDataTypeStr = addressDataType.toString().replace("%", "");
            propertyList = propertyList.stream().filter(bean -> bean.get("AddressDataType") != null && ((String) bean.get("AddressDataType")).equals(addressDataTypeStr)).collect(Collectors.toList());
        }
        return propertyList;
    }


    /**
     * The EntityId argument overwrites any EntityId in the rows. Rows are created or updated one
     * entity at a time, and system properties are never written.
     */
    @SDK.MethodService(name = "save", description = "保存变量词典", auth = "save")
    public void save(RecordSet rs, String EntityId, List<Map<String, Object>> variables) {
        if (variables == null) {
            return;
        }
        //填充实体id
        for (Map<String, Object> map : variables) {
            map.put("EntityId", EntityId);
        }
        //过滤掉系统变量
        variables = variables.stream().filter(bean -> !EdgeConfigConstants.isSysProperty((String) bean.get("CustomPropertyId"))).collect(Collectors.toList());
        if (variables.size() == 0) {
            return;
        }

        List<Map<String, Object>> newIoTagList = new ArrayList<>();
        List<Map<String, Object>> updateIoTagList = new ArrayList<>();

        //取出所有选择的entity的实例id
        List<String> entityIds = variables.stream().map(bean -> (String) bean.get("EntityId")).distinct().collect(Collectors.toList());
        List<Map<String, Object>> existVariableList = null;
        if (entityIds != null && entityIds.size() > 0) {
            //查询这些实例的已经有的变量
            Filter filter = Filter.in("EntityId", entityIds);
            // Only the id and the matching keys are fetched, since they are used only to find the
            // record to update.
            existVariableList = rs.search(filter, Arrays.asList("id", "EntityId", "CustomPropertyId", "Name"), 100000, 0, null);
        }
        for (Map<String, Object> valueItem : variables) {
            // Any client-supplied id, including one generated in getAllVariablesList, is
            // discarded. Update versus create is decided only by the lookup below.
            valueItem.remove("id");
            String customPropertyId = (String) valueItem.get("CustomPropertyId");
            if (!valueItem.containsKey("IsReport")) {
                valueItem.put("IsReport", true);
            }
            if (existVariableList != null && existVariableList.size() > 0) {
                //判断当前实体下的customPropertyId是否已经存在
                Map<String, Object> existIoTag = existVariableList.stream().filter(bean -> {
                    // A row with a null CustomPropertyId never matches, so it is always created as
                    // a new record.
                    if (EntityId.equals(bean.get("EntityId")) && customPropertyId != null && customPropertyId.equals(bean.get("CustomPropertyId"))) {
                        return true;
                    }
                    return false;
                }).findFirst().orElse(null);
                //如果是已经存在的变量，需要取出id更新
                if (existIoTag != null) {
                    valueItem.put("id", existIoTag.get("id"));
                }
            }
            if (valueItem.containsKey("ReportModeInterval") && valueItem.get("ReportModeInterval") != null && StringUtils.isBlank(valueItem.get("ReportModeInterval").toString())) {
                valueItem.remove("ReportModeInterval");
            }
            //小数位为空字符串时置为null
            if (valueItem.get("Digits") != null && StringUtils.isBlank(valueItem.get("Digits").toString())) {
                valueItem.put("Digits", null);
            }
            // A row that got no id from the lookup is new. Creates go in one batch and updates run
            // one record at a time through browse(id).
            if (StringUtils.isBlank((String) valueItem.get("id"))) {
                newIoTagList.add(valueItem);
            } else {
                updateIoTagList.add(valueItem);
            }
        }
        if (newIoTagList.size() > 0) {
            rs.create(newIoTagList);
        }
        if (updateIoTagList.size() > 0) {
            for (Map<String, Object> ioTagItem : updateIoTagList) {
                String id = (String) ioTagItem.get("id");
                rs.browse(id).update(ioTagItem);
            }
        }
    }

    /**
     * 获取默认的变量值
     *
     * @param rs 测点库
     * @param propertyItem 属性信息
     * @param fields 字段信息
     * @return 返回默认的变量值
     */
    public Map<String, Object> getDefaultVariableValue(RecordSet rs, Map<String, Object> propertyItem, Map<String, Object> fields) {
        // Starts from every field's model default. Non-blank List defaults are parsed as a JSON
        // array of strings, and any other default, null included, is copied as is, so each field
        // key is present.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String propertyId = entry.getKey();
            PropertyMeta propertyMeta = (PropertyMeta) entry.getValue();
            if (propertyMeta.getDefaultValue() != null) {
                if ("List".equals(propertyMeta.getDataType()) && propertyMeta.getDefaultValue() != null && StringUtils.isNotBlank(propertyMeta.getDefaultValue().toString())) {
                    result.put(propertyId, JSONObject.parseArray(propertyMeta.getDefaultValue().toString(), String.class));
                } else {
                    result.put(propertyId, propertyMeta.getDefaultValue());
                }
            } else {
                result.put(propertyId, propertyMeta.getDefaultValue());
            }
        }

        // The default Name is the CustomPropertyId, prefixed with "property" when it starts with a
        // digit to satisfy Name's pattern. For example, "1temp" becomes "property1temp". An empty
        // id throws at charAt(0).
        String CustomPropertyId = propertyItem.get("CustomPropertyId").toString();
        Boolean startWithNumber = Character.isDigit(CustomPropertyId.charAt(0));
        if (startWithNumber) {
            CustomPropertyId = "property" + CustomPropertyId;
        }
        result.put("Name", CustomPropertyId);

        // Removed so the caller's putAll does not overwrite the PropertyName, CustomPropertyId and
        // DataType it already copied from the thing property.
        result.remove("PropertyName");
        result.remove("CustomPropertyId");
        result.remove("DataType");

        //根据实体属性的数据类型给变量词典的数据类型赋值
        if ("String".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "4");
        } else if ("Integer".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "10");
            result.put("MinValue", "-100000");
            result.put("MaxValue", "100000");
        } else if ("Long".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "1");
            result.put("MinValue", "-100000");
            result.put("MaxValue", "100000");
        } else if ("Double".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "3");
            result.put("MinValue", "-100000");
            result.put("MaxValue", "100000");
            result.put("Digits", 3);
        } else if ("Boolean".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "0");
        } else if ("DateTime".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "13");
            result.put("MinValue", "0001/1/1 0:00:00");
            result.put("MaxValue", "9999/12/31 23:59:59");
        } else if ("JSON".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "4");
        }
        return result;

    }


    /**
     * gatewayId is used as the entity id. Only stored variables whose CustomPropertyId matches a
     * current thing property are included, up to 10000 of them.
     */
    @SDK.MethodService(description = "tagInfo文件内容")
    public Map<String, Object> getTagInfoJsonById(RecordSet rs, String gatewayId) {


        //查询实体属性
        Filter filterByProperty = Filter.equal("entity_id", gatewayId);
        filterByProperty.and(Filter.equal("property_source", "1"));
        List<String> propertiesByEntity = Arrays.asList("name", "custom_property_id", "data_type");
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(filterByProperty, propertiesByEntity, 100000, 0, "id");
        List<String> customPropertyIds = propertyList.stream().map(bean -> (String) bean.get("custom_property_id")).collect(Collectors.toList());

        List<Map<String, Object>> smdcVariableList;
        // The query is skipped when there are no property ids, so the "in" filter is never built
        // from an empty list.
        if (customPropertyIds.size() > 0) {
            Filter filter1 = Filter.equal("EntityId", gatewayId);
            filter1.and(Filter.in("CustomPropertyId", customPropertyIds));
            smdcVariableList = rs.search(filter1, Arrays.asList("*"), 10000, 0, null);
        } else {
            smdcVariableList = new ArrayList<>();
        }
        return (Map<String, Object>) rs.call("getTagInfoJson", smdcVariableList);
    }

    /**
     * Wraps items in an envelope with Name "Tag", an empty Description and an empty TagGroups
     * list. System properties are excluded, and one item whose validData check fails makes the
     * whole call throw.
     */
    public Map<String, Object> getTagInfoJson(RecordSet rs, List<Map<String, Object>> variables) {
        Map<String, Object> result = new HashMap<>();
        result.put("Name", "Tag");
        result.put("Description", "");
        result.put("TagGroups", new ArrayList<>());

        variables = variables.stream().filter(bean -> !EdgeConfigConstants.isSysProperty((String) bean.get("CustomPropertyId"))).collect(Collectors.toList());
        if (variables != null && variables.size() > 0) {
            List<Map<String, Object>> tagInfoList = new ArrayList<>();
            for (Map<String, Object> variableItem : variables) {
                Map<String, Object> tagInfoItem = (Map<String, Object>) rs.call("getTagInfoItemJson", variableItem);
                tagInfoList.add(tagInfoItem);
            }
            result.put("Tags", tagInfoList);

        } else {
            result.put("Tags", new ArrayList<>());
        }
        return result;
    }

    /**
     * Runs validData first, so a variable without the bounds or digits its type requires throws
     * instead of producing an item.
     */
    public Map<String, Object> getTagInfoItemJson(RecordSet rs, Map<String, Object> variable) {
        validData(rs, variable);
        Map<String, Object> result = new HashMap<>();
        String classType = VariableDataTypeEnums.getClassType((String) variable.get("AddressDataType"));
        result.put("Name", variable.get("Name"));
        // MinValue and MaxValue are always put, even when they convert to null. InitValue below is
        // added only when its conversion is non-null.
        Object finalMaxValue = VariableDataTypeEnums.getFinalValueByType((String) variable.get("MaxValue"), (String) variable.get("AddressDataType"));
        result.put("MaxValue", finalMaxValue);
        Object finalMinValue = VariableDataTypeEnums.getFinalValueByType((String) variable.get("MinValue"), (String) variable.get("AddressDataType"));
        result.put("MinValue", finalMinValue);
        Object finalInitValue = VariableDataTypeEnums.getFinalValueByType((String) variable.get("InitValue"), (String) variable.get("AddressDataType"));
        if (finalInitValue != null) {
            result.put("InitValue", finalInitValue);
        }
        result.put("IsSaveInitValue", variable.get("IsSaveInitValue"));
        result.put("Digits", variable.get("Digits"));
        result.put("Unit", variable.get("Unit"));
        result.put("Description", variable.get("Description"));
        result.put("ClassType", classType);
        result.put("ExtendedDomain", variable.get("ExtendedDomain"));
        return result;
    }


    /**
     * Exports the same merged rows the grid shows, including defaults for unsaved properties.
     * System properties are removed, and an empty result throws. Columns follow the
     * VariableExportFieldEnums order, with titles as headers and enum values as labels.
     */
    @SDK.MethodService(description = "文件导出")
    public void excelExport(RecordSet rs, Filter filter) {
        String entityId = (String) FilterParamsUtils.getParamsFromFilter(filter, "EntityId");
        if (StringUtils.isBlank(entityId)) {
            throw new UserException("参数有误，请先选择实体");
        }
        // Offset 0 and limit 100000 take the whole list in a single page.
        List<Map<String, Object>> tags = (List<Map<String, Object>>) rs.call("searchVariablesList", filter, Arrays.asList("*"), 100000, 0, null);
        if (tags == null || tags.size() == 0) {
            throw new UserException("该设备没有属性，无法导出");
        }
        List<String> smdcSysPropertyList = EdgeConfigConstants.getSysProperty();
        tags = tags.stream().filter(bean -> !smdcSysPropertyList.contains(bean.get("CustomPropertyId"))).collect(Collectors.toList());
        if (tags.size() == 0) {
            throw new UserException("该设备没有属性，无法导出");
        }
        Map<String, List<Map<String, Object>>> fieldEnums = ModelFieldUtils.getFieldEnums(rs, "iiot_config_tag_variable");

        List<Map<String, Object>> tagResult = new ArrayList<>();
        List<String> exportProperties = VariableExportFieldEnums.getExportField();
        for (Map<String, Object> tagItem : tags) {
            // Fills in the "N/A" placeholders that excelImportData turns back into null.
            tagItem = getJsonBeforeExport(rs, tagItem);
            Map<String, Object> resultItem = new LinkedHashMap<>();
            for (String property : exportProperties) {
                String title = VariableExportFieldEnums.getTitle(property);
                // A missing key still gets a null cell, so every row has the same columns in the
                // same order.
                if (tagItem.containsKey(property)) {
                    Object labelValue = ModelFieldUtils.getLabel(property, tagItem.get(property), fieldEnums);
                    resultItem.put(title, labelValue);
                } else {
                    resultItem.put(title, null);
                }
            }
            tagResult.add(resultItem);
        }

        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("Sheet1", tagResult);
        // The file is named after the current epoch milliseconds and holds a single sheet,
        // "Sheet1".
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, null, null);
    }


    /**
     * Returns an empty string when every row succeeds. Otherwise it stores one error record and
     * returns a summary. Each row is mapped from column titles to fields and saved on its own, so
     * a failed row does not stop the others.
     */
    @SDK.MethodService(description = "变量词典Excel导入")
    public String excelImportData(RecordSet rs, String FileId, String EntityId) {
        if (StringUtils.isBlank(FileId)) {
            throw new ArgumentNullException("FileId不能为空");
        }
        if (StringUtils.isBlank(EntityId)) {
            throw new ArgumentNullException("EntityId不能为空");
        }
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs
                .getMeta()
                .get("iiot_importexportexcel")
                .call("fileImport", FileId);
        Set<String> sheetKeys = fileMap.keySet();
        // Only one sheet is accepted, so the loop below picks that sheet's name.
        if (sheetKeys.size() > 1) {
            throw new UserException("excel暂只支持一个sheet");
        }
        // The attachment's name is needed only for the error record written later.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", FileId), Arrays.asList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new UserException("未找到文件，ID：" + FileId);
        }
        String fileName = (String) fileResult.get(0).get("name");
        List<Map<String, Object>> errorData = new LinkedList<>();
        String result = "";
        Integer successCount = 0;
        String sheetName = "";
        for (String sheetNameItem : sheetKeys) {
            sheetName = sheetNameItem;
        }
        List<Map<String, Object>> excelList = fileMap.get(sheetName);
        Map<String, List<Map<String, Object>>> fieldEnums = ModelFieldUtils.getFieldEnums(rs, "iiot_config_tag_variable");
        for (Map<String, Object> excelDataItem : excelList) {
            try {
                List<Map<String, Object>> variableList = new ArrayList<>();
                Map<String, Object> variableItem = new LinkedHashMap<>();
                variableItem.put("EntityId", EntityId);
                // The PropertyName column is removed before mapping, so it is neither saved nor
                // treated as an unsupported column. The removal also drops it from that row's
                // error entry.
                excelDataItem.remove(VariableExportFieldEnums.PropertyName.getTitle());
                for (Map.Entry<String, Object> entry : excelDataItem.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    String property = VariableExportFieldEnums.getField(key);
                    if (StringUtils.isBlank(property)) {
                        // Any other header that has no field mapping fails the whole row.
                        throw new UserException("暂不支持属性列 \"" + key + "的数据导入\"");
                    }
                    // "N/A" is the placeholder export writes for values that do not apply to a
                    // type, so a round trip turns it back into null.
                    if ("N/A".equals(value)) {
                        value = null;
                    }
                    value = ModelFieldUtils.getValue(property, value, fieldEnums);
                    variableItem.put(property, value);
                }
                variableList.add(variableItem);
                // A row without CustomPropertyId is not saved but is still counted as a success.
                if (StringUtils.isNotBlank((String) variableItem.get("CustomPropertyId"))) {
                    rs.call("save", EntityId, variableList);
                }
                successCount++;
            } catch (Exception e) {
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                errorMap.put("异常信息", message);
                errorMap.putAll(excelDataItem);
                errorData.add(errorMap);
            }
        }
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> configTagVariableErrorMap = new LinkedHashMap<>();
            configTagVariableErrorMap.put("Sheet1", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {
                {
                    put("source", "iiot_config_tag_variable");
                    put("import_file_name", fileName);
                    put("import_ts", new Date());
                    // WriteMapNullValue keeps null cells as keys, so every error row keeps its
                    // full set of columns.
                    put("error_data", JSON.toJSONString(configTagVariableErrorMap, SerializerFeature.WriteMapNullValue));
                }
            });
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }


    /**
     * AddressDataType must be non-null, since its toString is called first. Keys "0", "4" and
     * "14", and any unlisted key, need no bounds.
     */
    public void validData(RecordSet rs, Map<String, Object> valueItem) {
        //判断当最大最小值是否满足校验要求
        List<String> notNullTypeList = Arrays.asList("1", "2", "3", "6", "7", "8", "9", "10", "11", "12", "13");
        if (notNullTypeList.indexOf(valueItem.get("AddressDataType").toString()) > -1) {
            if (valueItem.get("MinValue") == null || StringUtils.isBlank(valueItem.get("MinValue").toString())) {
                throw new UserException("变量词典，属性id为'" + valueItem.get("CustomPropertyId") + "'的最小值不能为空");
            }
            if (valueItem.get("MaxValue") == null || StringUtils.isBlank(valueItem.get("MaxValue").toString())) {
                throw new UserException("变量词典，属性id为'" + valueItem.get("CustomPropertyId") + "'的最大值不能为空");
            }
        }

        // Digits is required only for keys "3" and "12" (Double and Float). A blank string counts
        // as missing.
        List<String> digitsList = Arrays.asList("3", "12");
        if (valueItem.get("AddressDataType") != null && digitsList.indexOf(valueItem.get("AddressDataType").toString()) > -1 && (valueItem.get("Digits") == null || StringUtils.isBlank(valueItem.get("Digits").toString()))) {
            throw new UserException("变量词典，属性id为'" + valueItem.get("CustomPropertyId") + "'的小数位不能为空");
        }
    }





    //获取描述信息
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        return null;
    }

    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        return null;
    }
    /**
     * Rewrites the three report flags from the report-mode list for each record in this model,
     * iiot_config_base_iotags (ReportModeType), and the two edgesync detail models (report_mode).
     * It writes one record at a time and can be rerun with the same result, because the flags
     * depend only on the list.
     */
    @SDK.MethodService(description = "修数据")
    public boolean dealData1(RecordSet rs) {
        List<Map<String, Object>> mapList = rs.search(null, Arrays.asList("ReportModeType"), 10000000, 0, "");
        if (!Objects.isNull(mapList) && !mapList.isEmpty()) {
            for (Map<String, Object> map : mapList) {
                List<String> reportModeType = (List<String>) map.get("ReportModeType");
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("IsValueChanged", false);
                dataMap.put("IsTimer", false);
                dataMap.put("IsCustome", false);
                // A null or empty list leaves all three flags false. Only "ValueChanged" and
                // "Timer" turn a flag on.
                if (!Objects.isNull(reportModeType) && !reportModeType.isEmpty()) {
                    if (reportModeType.contains("ValueChanged")) {
                        dataMap.put("IsValueChanged", true);
                    }
                    if (reportModeType.contains("Timer")) {
                        dataMap.put("IsTimer", true);
                    }
                }
                String id = (String) map.get("id");
                rs.browse(id).update(dataMap);
            }

        }
        RecordSet ioTagsRs = rs.getMeta().get("iiot_config_base_iotags");
        List<Map<String, Object>> mapList1 = ioTagsRs.search(null, Arrays.asList("ReportModeType"), 10000000, 0, "");
        if (!Objects.isNull(mapList1) && !mapList1.isEmpty()) {
            for (Map<String, Object> map : mapList1) {
                List<String> reportModeType = (List<String>) map.get("ReportModeType");
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("IsValueChanged", false);
                dataMap.put("IsTimer", false);
                dataMap.put("IsCustome", false);
                if (!Objects.isNull(reportModeType) && !reportModeType.isEmpty()) {
                    if (reportModeType.contains("ValueChanged")) {
                        dataMap.put("IsValueChanged", true);
                    }
                    if (reportModeType.contains("Timer")) {
                        dataMap.put("IsTimer", true);
                    }
                }
                String id = (String) map.get("id");
                ioTagsRs.browse(id).update(dataMap);
            }

        }
        RecordSet ioTagsRs1 = rs.getMeta().get("iiot_edgesync_iotag_detail");
        List<Map<String, Object>> mapList2 = ioTagsRs1.search(null, Arrays.asList("report_mode"), 10000000, 0, "");
        if (!Objects.isNull(mapList2) && !mapList2.isEmpty()) {
            for (Map<String, Object> map : mapList2) {
                List<String> reportModeType = (List<String>) map.get("report_mode");
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("IsValueChanged", false);
                dataMap.put("IsTimer", false);
                dataMap.put("IsCustome", false);
                if (!Objects.isNull(reportModeType) && !reportModeType.isEmpty()) {
                    if (reportModeType.contains("ValueChanged")) {
                        dataMap.put("IsValueChanged", true);
                    }
                    if (reportModeType.contains("Timer")) {
                        dataMap.put("IsTimer", true);
                    }
                }
                String id = (String) map.get("id");
                ioTagsRs1.browse(id).update(dataMap);
            }

        }
        RecordSet ioTagsRs2 = rs.getMeta().get("iiot_edgesync_engintag_detail");
        List<Map<String, Object>> mapList3 = ioTagsRs2.search(null, Arrays.asList("report_mode"), 10000000, 0, "");
        if (!Objects.isNull(mapList3) && !mapList3.isEmpty()) {
            for (Map<String, Object> map : mapList3) {
                List<String> reportModeType = (List<String>) map.get("report_mode");
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("IsValueChanged", false);
                dataMap.put("IsTimer", false);
                dataMap.put("IsCustome", false);
                if (!Objects.isNull(reportModeType) && !reportModeType.isEmpty()) {
                    if (reportModeType.contains("ValueChanged")) {
                        dataMap.put("IsValueChanged", true);
                    }
                    if (reportModeType.contains("Timer")) {
                        dataMap.put("IsTimer", true);
                    }
                }
                String id = (String) map.get("id");
                ioTagsRs2.browse(id).update(dataMap);
            }

        }

        return true;
    }

    /**
     * Mutates the row in place. Digits becomes "N/A" unless the type is Double or Float, and both
     * bounds become "N/A" for Bool, String and Dynamic types.
     */
    private Map<String, Object> getJsonBeforeExport(RecordSet rs, Map<String, Object> rowData) {
        List<String> hasDigitsAddressDataType = Arrays.asList(IoTagDataTypeEnums.DoubleIOTag.getDataType(), IoTagDataTypeEnums.FloatIOTag.getDataType());
        if (!hasDigitsAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("Digits", "N/A");
        }
        List<String> noMaxValueAddressDataType = Arrays.asList(IoTagDataTypeEnums.BoolIOTag.getDataType(), IoTagDataTypeEnums.StringIOTag.getDataType(), IoTagDataTypeEnums.DynamicIOTag.getDataType());
        if (noMaxValueAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("MinValue", "N/A");
            rowData.put("MaxValue", "N/A");
        }
        return rowData;
    }
}
