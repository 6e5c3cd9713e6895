package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.config.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.config.common.FilterUtils;
import com.lanrilor.iiot.apps.config.common.ModelFieldUtils;
import com.lanrilor.iiot.apps.config.common.ModelUtil;
import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.iiot.apps.config.common.PropertyUtil;
import com.lanrilor.iiot.apps.config.common.SmdcSysTagUtils;
import com.lanrilor.iiot.apps.config.common.TagNameEnums;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.common.enums.IoTagDataTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.PlcAddressLengthEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.IoTagViewEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ListProperty;
import com.lanrilor.snest.sdk.properties.MapProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_base_iotags", parent = {"iiot_importexportexcel", "iiot_factory_scope"}, type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "集中式配置测点模型")
public class ConfigBaseIoTags extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ConfigBaseIoTags.class);
    /**
     * 1.核心属性类
     */

    static Property DeviceType = Property.String().displayName("设备类型").tooltips("请输入设备类型").length(128).isDbIndex().isRequired();
    // Together with DeviceType above, identifies the device a tag row belongs to; batchSave,
    // getAllTagList, searchByDevice and excelImportData all filter stored rows on this pair.
    static Property EntityId = Property.String().displayName("物实体id").tooltips("请输入物实体id").length(128).isDbIndex().isRequired();
    // Not stored: getAllTagList fills it from the thing property's name, so it exists only in
    // query results, and excelImportData drops the matching Excel column before mapping a row.
    static Property PropertyName = Property.String().displayName("属性名称").tooltips("请输入属性id").length(128).isStore(Bool.False);
    // Links the tag to a thing property and is the key batchSaveWithExistTags and getAllTagList
    // use to match an incoming or listed property to a stored tag row.
    static Property CustomPropertyId = Property.String().displayName("属性ID").tooltips("请输入属性id").length(128);
    // Not stored: copied from the thing property's data_type, and getDefaultTagValue reads it to
    // choose the AddressDataType code and the default min and max values.
    static Property DataType = Property.String().displayName("数据类型").tooltips("请输入数据类型").length(128).isStore(Bool.False);
    // The pattern rejects names whose first character is a digit; getDefaultTagValue prefixes
    // "property" to such ids when it builds default names, so "2temp" becomes "property2temp".
    static Property Name = Property.String().validationType("^[^0-9].*").displayName("变量名").tooltips("不能数字开头").length(128).isRequired();
    // Keys "0" to "2" are what is stored; for PLC device types getJsonBeforeImport checks this
    // mode against the register through PlcAddressLengthEnums.checkRwMode.
    static Property ReadWriteMode = Property.Enum().displayName("读写模式").tooltips("请输入读写模式").values(new LinkedHashMap<String, String>() {{
        put("0", "ReadWrite");
        put("1", "ReadOnly");
        put("2", "WriteOnly");
    }}).defaultValue("0").length(128).isRequired();

    static Property IsSaveInitValue = Property.Boolean().displayName("是否保存初值").tooltips("请输入是否保存初值").defaultValue(false);
    static Property HistoryStore = Property.String().displayName("历史归档").tooltips("请输入历史归档");
    static Property Description = Property.String().displayName("描述").tooltips("请输入描述").length(2000);
    static Property MinValue = Property.String().displayName("最小值").tooltips("请输入最小值").length(500);
    static Property MaxValue = Property.String().displayName("最大值").tooltips("请输入最大值").length(500);
    static Property Digits = Property.Integer().displayName("小数位").tooltips("请输入小数位");
    static Property LinkTagFullName = Property.String().displayName("关联变量").tooltips("请输入关联变量");
    static Property ExtendedDomain = Property.String().displayName("拓展域").tooltips("请输入拓展域");


    // Stored values are these string codes. getDefaultTagValue maps property data types onto them:
    // String and JSON to "4", Integer to "10", Long to "1", Double to "3", Boolean to "0" and
    // DateTime to "13". The key "5" is not defined.
    static Property AddressDataType = Property.Enum().displayName("工程数据类型").tooltips("请输入工程数据类型").values(new LinkedHashMap<String, String>() {{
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

    }}).defaultValue("1").isRequired();
    static Property AddressRegNo = Property.String().displayName("地址").tooltips("请输入地址").length(128);
    static Property AddressRegister = Property.String().displayName("寄存器").tooltips("请输入寄存器").length(128);
    // For PLC device types getJsonBeforeImport replaces an imported length with the value returned
    // by PlcAddressLengthEnums.getMaxLength for the register and data type.
    static Property AddressLength = Property.Integer().displayName("长度").tooltips("请输入长度").defaultValue(1);
    // Declared as a String with a numeric default; for PLC device types the import path may store
    // an Integer here, or 0 when the cell cannot be parsed.
    static Property AddressBitNo = Property.String().displayName("位").tooltips("请输入位").defaultValue(0);
    static Property AddressCycle = Property.Integer().displayName("扫描周期").tooltips("请输入扫描周期").defaultValue(500);
    static Property AddressExAddress = Property.String().displayName("寄存器号").tooltips("请输入寄存器号");
    static Property AddressExType = Property.String().displayName("扩展类型").tooltips("请输入扩展类型");

    // The LinkedHashMap keeps insertion order, so "5" (expression) is offered before "4" (BCD8421)
    // rather than in numeric key order.
    static Property ConverterMode = Property.Enum().displayName("转换方式").tooltips("请输入转换方式").values(new LinkedHashMap<String, String>() {{
        put("0", "无转换");
        put("1", "线性转换");
        put("2", "开方转换");
        put("3", "值表转换");
        put("5", "表达式");
        put("4", "BCD8421");
    }}).defaultValue("0");

    // Keys name the conversion direction, engineering value to tag value or tag value to linked
    // tag.
    static Property ConvertType = Property.Enum().displayName("转换类型").tooltips("请输入转换类型").values(new LinkedHashMap<String, String>() {{
        put("EngineerConvertToTagValue", "工程值->变量值");
        put("TagValueConvertToLinkTag", "变量值->关联变量");
    }}).defaultValue("EngineerConvertToTagValue");

    static Property MaxEngineerValue = Property.String().displayName("最大工程值").tooltips("请输入最大工程值");
    static Property MinEngineerValue = Property.String().displayName("最小工程值").tooltips("请输入最小工程值");

    // excelExport writes this map as JSON text, and writes "{}" when it is null or blank.
    static Property ValueTable = Property.Map().displayName("值表").tooltips("请输入值表");
    static Property EngineerToIOTagExpression = Property.String().displayName("工程值转IO变量表达式").tooltips("请输入工程值转IO变量表达式");
    static Property IOTagToEngineerExpression = Property.String().displayName("IO变量转工程值表达式").tooltips("请输入IO变量转工程值表达式");

    // batchSaveWithExistTags also puts true into any incoming row that has no IsReport key at all.
    static Property IsReport = Property.Boolean().displayName("是否上报").tooltips("请输入是否上报").defaultValue(Bool.True);
    // getDefaultTagValue reads a List default as JSON array text and turns it into a List of
    // strings for new tags.
    static Property ReportModeType = Property.List().displayName("上报类型").tooltips("请输入上报类型").defaultValue(Arrays.asList("ValueChanged"));

    static Property IsValueChanged = Property.Boolean().displayName("是否值变化上报").defaultValue(true);
    static Property IsTimer = Property.Boolean().displayName("是否定时上报").defaultValue(false);
    static Property IsCustome = Property.Boolean().displayName("是否自定义上报").defaultValue(false);
    // A blank ReportModeInterval in an incoming row is removed by batchSaveWithExistTags before
    // saving.
    static Property ReportModeInterval = Property.Integer().displayName("上报间隔").tooltips("请输入上报间隔").defaultValue(1000);
    // getAllTagList fills 0 for unsaved tags that have no value; export writes "N/A" for data
    // types without a deadband and 0 when empty for the others.
    static Property ReportModeDeadband = Property.Integer().displayName("死区").tooltips("请输入死区").defaultValue(0);
    static Property condition_type = Property.String().displayName("条件上报类型");
    static Property script = Property.Text().displayName("脚本");
    // A non-blank value must pass the validate call of iiot_cron_utils in batchSave or
    // batchSaveWithExistTags, or the whole batch fails.
    static Property cron = Property.String().displayName("Cron表达式");
    static Property TagType = Property.Integer().displayName("测点类型").defaultValue(0).tooltips("请输入测点类型");
    // Not stored: the keys name simulator waveforms and are offered only for editing.
    static Property SimulatorAddressRegister = Property.Enum().displayName("simulator寄存器").tooltips("请输入simulator寄存器").values(new LinkedHashMap<String, String>() {
        {
            put("Increase", "递增");
            put("Decrease", "递减");
            put("Random", "随机");
            put("Sine", "正弦");
            put("SquareWave", "方波");
            put("Triangle", "三角波");
            put("Static", "内存");
        }
    }).length(128).defaultValue("Increase").isStore(Bool.False);
    static Property AddressFilterString = Property.String().displayName("过滤条件");
    static Property AddressRefreshModel = Property.String().displayName("更新模式");
    static Property AddressTimeStampColumn = Property.String().displayName("时间戳列");
    static Property AddressUnit = Property.String().displayName("单位");


    /**
     * @param iotagList
     * @description 批量保存测点
     */
    public void batchSave(RecordSet rs, List<Map<String, Object>> iotagList) {
        /**
         * cron判断
         */
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        // The whole batch is checked before anything is written, so one bad expression throws an
        // AppException and no row is saved. Rows whose cron key is missing, null or blank are
        // skipped.
        for (Map<String, Object> value : iotagList) {
            if (!value.containsKey("cron") || Objects.isNull(value.get("cron"))) {
                continue;
            }
            String cronString = (String) value.get("cron");
            // 若判断为空，则不判断
            if (StringUtils.isBlank(cronString)) {
                continue;
            }
            // 解析cron表达式
            Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
            if (!validateResult) {
                throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
            }
        }
        if (iotagList == null) {
            return;
        }
        // Each row is pruned in place by ModelFieldUtils.removeNotExistField against this model's
        // field map, so the caller's maps change as well.
        Map<String, Object> fields = ModelFieldUtils.getFields(rs, "iiot_config_base_iotags");
        for (Map<String, Object> ioTagItem : iotagList) {
            ModelFieldUtils.removeNotExistField(ioTagItem, fields);
        }
        // A row is kept only if its CustomPropertyId is not in the system property list,
        // SmdcSysTagUtils does not report its Name as a system tag, and its DeviceType is not
        // blank. If no row is left, nothing is searched or saved.
        List<String> SysProperty = EdgeConfigConstants.getSysProperty();
        iotagList = iotagList.stream().filter(bean ->
                SysProperty.indexOf(bean.get("CustomPropertyId")) < 0 &&
                        !SmdcSysTagUtils.isSmdcSystemTag((String) bean.get("Name")) &&
                        StringUtils.isNotBlank((String) bean.get("DeviceType"))
        ).collect(Collectors.toList());
        if (iotagList.size() == 0) {
            return;
        }
        // 获取EntityId
        List<String> entityIds = iotagList.stream().map(bean -> (String) bean.get("EntityId")).distinct().collect(Collectors.toList());
        String deviceType = (String) iotagList.get(0).get("DeviceType");
        List<Map<String, Object>> existIoTagList = null;
        if (entityIds != null && entityIds.size() > 0) {
            Filter filter = Filter.in("EntityId", entityIds);
            filter.and(Filter.equal("DeviceType", deviceType));
            existIoTagList = rs.search(filter, Arrays.asList("id", "EntityId", "CustomPropertyId", "Name"), 100000, 0, null);
        }
        // batchSaveWithExistTags repeats the cron check and the pruning, which is what lets
        // excelImportData call it directly with its own preloaded list of stored tags.
        batchSaveWithExistTags(rs, iotagList, existIoTagList);
    }

    /**
     * @param iotagList
     * @param existIoTagList
     * @return void
     * @description 根据已有测点批量新增或更新测点
     */
    public void batchSaveWithExistTags(RecordSet rs, List<Map<String, Object>> iotagList, List<Map<String, Object>> existIoTagList) {
        /**
         * cron判断
         */
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        // Callers that skip batchSave, such as excelImportData, get the same cron validation here;
        // an invalid expression aborts before any write.
        for (Map<String, Object> value : iotagList) {
            if (!value.containsKey("cron") || Objects.isNull(value.get("cron"))) {
                continue;
            }
            String cronString = (String) value.get("cron");
            // 若判断为空，则不判断
            if (StringUtils.isBlank(cronString)) {
                continue;
            }
            // 解析cron表达式
            Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
            if (!validateResult) {
                throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
            }
        }
        if (iotagList == null) {
            return;
        }
        Map<String, Object> fields = ModelFieldUtils.getFields(rs, "iiot_config_base_iotags");
        for (Map<String, Object> ioTagItem : iotagList) {
            ModelFieldUtils.removeNotExistField(ioTagItem, fields);
        }
        List<String> SysProperty = EdgeConfigConstants.getSysProperty();
        iotagList = iotagList.stream().filter(bean ->
                SysProperty.indexOf(bean.get("CustomPropertyId")) < 0 &&
                        !SmdcSysTagUtils.isSmdcSystemTag((String) bean.get("Name")) &&
                        StringUtils.isNotBlank((String) bean.get("DeviceType"))
        ).collect(Collectors.toList());
        if (iotagList.size() == 0) {
            return;
        }
        // Rows with a matched stored id go to the update list and every other row goes to the
        // create list.
        List<Map<String, Object>> newIoTagList = new ArrayList<>();
        List<Map<String, Object>> updateIoTagList = new ArrayList<>();


        for (Map<String, Object> valueItem : iotagList) {
            // 移除id
            valueItem.remove("id");
            // 获取EntityId
            String entityId = (String) valueItem.get("EntityId");
            // The incoming id was removed just above, so a row only ever gets an id from a
            // matching stored tag; random ids that getAllTagList generates for unsaved tags never
            // turn a row into an update.
            String customPropertyId = (String) valueItem.get("CustomPropertyId");
            String tagName = (String) valueItem.get("Name");
            // Rows with no IsReport key get true, the same as the field default.
            if (!valueItem.containsKey("IsReport")) {
                valueItem.put("IsReport", true);
            }
            // Non-blank min and max values are turned into text by concatenation, so a number 100
            // read from a spreadsheet is stored as "100" in these String properties.
            if (valueItem.containsKey("MinValue") && valueItem.get("MinValue") != null && StringUtils.isNotBlank(valueItem.get("MinValue").toString())) {
                valueItem.put("MinValue", valueItem.get("MinValue") + "");
            }
            if (valueItem.containsKey("MaxValue") && valueItem.get("MaxValue") != null && StringUtils.isNotBlank(valueItem.get("MaxValue").toString())) {
                valueItem.put("MaxValue", valueItem.get("MaxValue") + "");
            }
            // A stored row matches when it has the same EntityId and a non-null equal
            // CustomPropertyId. For the names System_WorkState and System_IsOnLine it also matches
            // on Name alone, without comparing EntityId. The first match in list order supplies
            // the id.
            if (existIoTagList != null && existIoTagList.size() > 0) {
                Map<String, Object> existIoTag = existIoTagList.stream().filter(bean -> {
                    if (entityId.equals(bean.get("EntityId")) && customPropertyId != null && customPropertyId.equals(bean.get("CustomPropertyId"))) {
                        return true;
                    } else if (("System_WorkState".equals(tagName) || "System_IsOnLine".equals(tagName)) && tagName.equals(bean.get("Name"))) {
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst().orElse(null);
                if (existIoTag != null) {
                    valueItem.put("id", existIoTag.get("id"));
                }
            }

            // A blank ReportModeInterval is removed from the row, while a blank Digits is set to
            // null; both are Integer properties and would otherwise receive blank text.
            if (valueItem.containsKey("ReportModeInterval") && valueItem.get("ReportModeInterval") != null && StringUtils.isBlank(valueItem.get("ReportModeInterval").toString())) {
                valueItem.remove("ReportModeInterval");
            }
            if (valueItem.get("Digits") != null && StringUtils.isBlank(valueItem.get("Digits").toString())) {
                valueItem.put("Digits", null);
            }
            // All creates run in one call before all updates run in one batchUpdate call; an empty
            // list skips its call.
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
            rs.batchUpdate(updateIoTagList);
        }
    }

    /**
     * @param rs
     * @param deviceList 物实体id和设备类型
     * @return java.util.Map<java.lang.String, java.util.List < java.util.Map < java.lang.String, java.lang.Object>>>
     * @description 根据设备id获取设备的测点列表
     */

    public Map<String, List<Map<String, Object>>> searchByDevice(RecordSet rs, List<Map<String, Object>> deviceList) {
        // Builds EntityId to DeviceType; if an entity appears twice in deviceList, the later
        // DeviceType wins. A null EntityId or DeviceType throws a NullPointerException from
        // toString.
        Map<String, String> entityIdDeviceType = new HashMap<>();
        List<String> deviceIds = new ArrayList<>();
        for (Map<String, Object> deviceItem : deviceList) {
            entityIdDeviceType.put(deviceItem.get("EntityId").toString(), deviceItem.get("DeviceType").toString());
            deviceIds.add(deviceItem.get("EntityId").toString());
        }
        // Fetches every tag of the requested entities, at most 1000000, then keeps only rows whose
        // DeviceType equals the type given for their own entity.
        List<Map<String, Object>> ioTagList = rs.search(Filter.in("EntityId", deviceIds), Arrays.asList("*"), 1000000, 0, null);
        if (ioTagList == null) {
            ioTagList = new ArrayList<>();
        }
        ioTagList = ioTagList.stream().filter(bean -> entityIdDeviceType.get(bean.get("EntityId").toString()) != null && entityIdDeviceType.get(bean.get("EntityId").toString()).equals(bean.get("DeviceType"))).collect(Collectors.toList());
        // Drops rows with a blank EntityId or null CustomPropertyId. A row is kept only if its
        // property has status "1" and property_source "1", looked up first on the entity's model
        // (through iiot_thing_entity.getModelId) and, if that fails, on the entity id itself.
        ioTagList = ioTagList.stream().filter(bean -> {
            if (StringUtils.isBlank((String) bean.get("EntityId")) || bean.get("CustomPropertyId") == null) {
                return false;
            }
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", bean.get("EntityId"));
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, bean.get("CustomPropertyId").toString());
            if (propertyMeta == null ||
                    !("1".equals(propertyMeta.getAttr("status")) &&
                            "1".equals(propertyMeta.getAttrAsStr("property_source")))
            ) {
                PropertyMeta propertyMetaByEntity = PropertyUtil.getPropertyById(rs, (String) bean.get("EntityId"), bean.get("CustomPropertyId").toString());
                if (propertyMetaByEntity == null ||
                        !("1".equals(propertyMetaByEntity.getAttr("status")) &&
                                "1".equals(propertyMetaByEntity.getAttrAsStr("property_source")))
                ) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        // Groups the kept tags by EntityId so each requested device can look up its own list.
        Map<String, List<Map<String, Object>>> existDeviceIoTags = ioTagList.stream().collect(Collectors.groupingBy(m -> (String) m.get("EntityId"), Collectors.mapping(e -> e, Collectors.toList())));
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        // Each device's list is topped up by addTagDefaultList with default tags for properties
        // that have no stored row. A device whose list is still empty gets no entry in the result.
        for (Map<String, Object> deviceItem : deviceList) {
            String entityId = (String) deviceItem.get("EntityId");
            String deviceType = (String) deviceItem.get("DeviceType");
            List<Map<String, Object>> tagList = null;
            if (existDeviceIoTags.containsKey(entityId)) {
                tagList = existDeviceIoTags.get(entityId);
            } else {
                tagList = new ArrayList<>();
            }
            tagList = addTagDefaultList(rs, entityId, deviceType, tagList);
            if (tagList.size() > 0) {
                result.put(entityId, tagList);
            }
        }
        return result;
    }

    /**
     * @param rs
     * @param filter     设备类型
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     * @description 查询测点列表
     */
    @SDK.MethodService(description = "查询测点列表")
    public List<Map<String, Object>> searchTagsList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Without a DeviceType in the filter the result is an empty list, and getAllTagList is
        // never called.
        String deviceType = (String) FilterUtils.getFilterValue(filter, "DeviceType");
        if (StringUtils.isBlank(deviceType)) {
            return new ArrayList<>();
        }
        // The whole list for the entity is built first, so each page costs as much as the full
        // list. limit and offset must be non-null, since unboxing them for the sum throws a
        // NullPointerException.
        List<Map<String, Object>> propertyList = getAllTagList(rs, filter);
        // This is in-memory paging over the full list. An offset past the list size gives an
        // empty page.
        // Example: offset 20, limit 10, size 25 returns items 20–24.
        int toIndex = offset + limit;
        if (toIndex > propertyList.size()) {
            toIndex = propertyList.size();
        }
        return propertyList.subList(Math.min(offset, toIndex), toIndex);
    }


    /**
     * @param rs
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @description 用于前端调用 获取测点信息包含视图信息
     */
    @SDK.MethodService(description = "查询测点动态表格")
    public Map<String, Object> searchTags(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The result always holds the page under "data"; the "fields" and "views" entries from
        // getLoadView are merged in only when a grid view exists for the device type.
        String deviceType = (String) FilterUtils.getFilterValue(filter, "DeviceType");
        List<Map<String, Object>> propertyList = searchTagsList(rs, filter, properties, limit, offset, order);
        Map<String, Object> result = new HashMap<>();
        result.put("data", propertyList);
        Map<String, Object> loadViewData = getLoadView(rs, deviceType);
        if (loadViewData != null) {
            result.putAll(loadViewData);
        }
        return result;
    }

    /**
     * @param rs
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     * @description 查询测点信息
     */
    @SDK.MethodService(description = "查询测点")
    public List<Map<String, Object>> searchTagsOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String deviceType = (String) FilterUtils.getFilterValue(filter, "DeviceType");
        // Returns the same page as searchTagsList, without the view data that searchTags adds.
        return searchTagsList(rs, filter, properties, limit, offset, order);
    }

    /**
     * @param rs
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return java.lang.Integer
     * @description 获取点数数量
     */
    @SDK.MethodService(description = "查询测点数量")
    public Integer countTags(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Counts the full filtered list before any paging and ignores limit and offset, so it
        // gives the total for the pages searchTagsList returns with the same filter. A missing
        // DeviceType gives 0.
        List<Map<String, Object>> propertyList = getAllTagList(rs, filter);
        return propertyList.size();
    }


    /**
     * @param rs
     * @param filter
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     * @description 获取所有测点
     */
    private List<Map<String, Object>> getAllTagList(RecordSet rs, Filter filter) {
        // 获取过滤参数
        Object deviceType = FilterUtils.getFilterValue(filter, "DeviceType");
        // Without a non-blank DeviceType the result is an empty list. With one, EntityId is
        // required and a missing value throws an AppException.
        if (deviceType != null && !StringUtils.isBlank(deviceType.toString())) {
            Object entityId = FilterUtils.getFilterValue(filter, "EntityId");
            if (entityId == null) {
                throw new AppException("实体id不能为空");
            }
            // The process model's field map is fetched once here and passed to getDefaultTagValue
            // for every property that has no stored tag.
            String processModelName = (String) rs.call("getProcessModelName", deviceType);
            Map<String, Object> fields = (Map) rs.getMeta().get(processModelName).call("getModelFields");

            // Selects the entity's active properties (entity_id equal, property_source "1", status
            // "1", property_type "0", not a system property), optionally narrowed by a like match
            // on data_type, at most 100000 rows sorted by id. The result order sets the list order
            // and the default addresses.
            Filter filterByProperty = Filter.equal("entity_id", entityId);
            Object dataType = FilterUtils.getFilterValue(filter, "DataType");
            if (dataType != null) {
                filterByProperty.and(Filter.like("data_type", dataType));
            }
            filterByProperty.and(Filter.notIn("custom_property_id", EdgeConfigConstants.getSysProperty()));
            filterByProperty.and(Filter.equal("property_source", "1"));
            filterByProperty.and(Filter.equal("status", "1"));
            filterByProperty.and(Filter.equal("property_type", "0"));

            List<String> propertiesByEntity = Arrays.asList("name", "custom_property_id", "data_type", "labels");
            // 查询所有属性
            List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(filterByProperty, propertiesByEntity, 100000, 0, "id");

            if (propertyList == null) {
                propertyList = new ArrayList<>();
            }
            List<String> customPropertyIds = propertyList.stream().map(bean -> (String) bean.get("custom_property_id")).collect(Collectors.toList());
            // 查询点表数据
            Filter filterTag = Filter.equal("EntityId", entityId);
            filterTag.and(Filter.equal("DeviceType", deviceType));
            // Stored tags are loaded for this entity and device type when their Name is one of the
            // two system tag names or their CustomPropertyId belongs to a listed property; with no
            // properties only the system names are searched.
            Filter filterProperty = Filter.in("Name", Arrays.asList("System_WorkState", "System_IsOnLine"));
            if (customPropertyIds.size() > 0) {
                filterProperty.or(Filter.in("CustomPropertyId", customPropertyIds));
            }
            filterTag.and(filterProperty);

            List<Map<String, Object>> searchTagResult = rs.search(filterTag, Arrays.asList("*"), 100000, 0, null);
            if (searchTagResult == null) {
                searchTagResult = new ArrayList<>();
            }

            // The two system tags are taken from the stored rows so they can be placed at the top
            // of the list.
            List<Map<String, Object>> sysTagExist = searchTagResult.stream().filter(bean -> "System_WorkState".equals(bean.get("Name")) || "System_IsOnLine".equals(bean.get("Name"))).collect(Collectors.toList());

            // If one or both system tags are missing, a second search looks for the missing names
            // by EntityId alone, without DeviceType. For example, with only System_WorkState
            // found, only System_IsOnLine is searched.
            if (sysTagExist.size() < 2) {
                List<String> notExistSysTag = new ArrayList<>();
                if (sysTagExist.stream().noneMatch(bean -> "System_WorkState".equals(bean.get("Name")))) {
                    notExistSysTag.add("System_WorkState");
                }
                if (sysTagExist.stream().noneMatch(bean -> "System_IsOnLine".equals(bean.get("Name")))) {
                    notExistSysTag.add("System_IsOnLine");
                }
                Filter sysTagFilter = Filter.in("Name", notExistSysTag);
                sysTagFilter.and(Filter.equal("EntityId", entityId));
                List<Map<String, Object>> sysTagList = rs.search(sysTagFilter, Arrays.asList("*"), 100000, 0, null);
                if (sysTagList != null && sysTagList.size() > 0) {
                    sysTagExist.addAll(sysTagList);
                }
            }
            // IsOnLine is inserted at index 0 first and WorkState at index 0 after it, so the list
            // starts with System_WorkState, then System_IsOnLine, then the properties.
            Map<String, Object> systemIsOnLineTag = sysTagExist.stream().filter(bean -> ("System_IsOnLine").equals(bean.get("Name"))).findFirst().orElse(null);
            if (systemIsOnLineTag != null) {
                propertyList.add(0, systemIsOnLineTag);
            }
            Map<String, Object> systemWorkStateTag = sysTagExist.stream().filter(bean -> ("System_WorkState").equals(bean.get("Name"))).findFirst().orElse(null);
            if (systemWorkStateTag != null) {
                propertyList.add(0, systemWorkStateTag);
            }

            // The system tag rows have no custom_property_id key, so the continue below skips them
            // before i is incremented. i is therefore the 1-based position among property rows
            // only, and the third property gets "3" even when the first two have stored tags.
            int i = 1;
            for (Map<String, Object> propertyItem : propertyList) {
                if (!propertyItem.containsKey("custom_property_id")) {
                    continue;
                }
                // Property columns are renamed to tag field names in place, so the row can then be
                // overlaid with stored tag values or defaults under the same keys.
                propertyItem.remove("id");
                propertyItem.put("PropertyName", propertyItem.remove("name"));
                propertyItem.put("CustomPropertyId", propertyItem.remove("custom_property_id"));
                propertyItem.put("DataType", propertyItem.remove("data_type"));
                String customPropertyId = (String) propertyItem.get("CustomPropertyId");
                // When a stored tag matches, all its fields overwrite the property row, including
                // id, Name and address. Otherwise the row is built from defaults and gets a random
                // 13-hex-character id, which batchSaveWithExistTags removes before it matches
                // rows.
                Map<String, Object> tagItem = searchTagResult.stream().filter(bean -> customPropertyId.equals(bean.get("CustomPropertyId"))).findFirst().orElse(null);
                if (tagItem == null) {
                    // 获取默认值
                    Map<String, Object> defaultTagValue = (Map) rs.call("getDefaultTagValue", propertyItem, fields);
                    if (defaultTagValue != null) {
                        propertyItem.putAll(defaultTagValue);
                    }
                    if (propertyItem.get("id") == null) {
                        String randomId = UUID.randomUUID().toString().replace("-", "").substring(0,13);
                        propertyItem.put("id", randomId);
                    }
                    // Non-blank property labels become the tag's ExtendedDomain.
                    if (propertyItem.get("labels") != null && StringUtils.isNotBlank(propertyItem.get("labels").toString())) {
                        propertyItem.put("ExtendedDomain", propertyItem.get("labels"));
                    }
                    if (propertyItem.get("ReportModeDeadband") == null) {
                        propertyItem.put("ReportModeDeadband", 0);
                    }
                    // Name here comes from getDefaultTagValue, which derives it from
                    // CustomPropertyId; the two system names and device types listed in
                    // NO_REGNO_DEVICETYPE get an empty address, and all others get the position
                    // counter.
                    if ("System_WorkState".equals(propertyItem.get("Name")) || "System_IsOnLine".equals(propertyItem.get("Name"))) {
                        propertyItem.put("AddressRegNo", "");
                    } else {
                        if (!EdgeConfigConstants.NO_REGNO_DEVICETYPE.contains(deviceType)) {
                            propertyItem.put("AddressRegNo", i + "");
                        } else {
                            propertyItem.put("AddressRegNo", "");
                        }
                    }
                } else {
                    propertyItem.putAll(tagItem);
                }
                i++;
            }
            // The system tag rows were skipped by the loop, so their display columns are set here
            // to fixed values, Boolean for IsOnLine and Integer for WorkState.
            if (systemIsOnLineTag != null) {
                systemIsOnLineTag.put("PropertyName", "System_IsOnLine");
                systemIsOnLineTag.put("CustomPropertyId", "sie_online");
                systemIsOnLineTag.put("DataType", "Boolean");
            }
            if (systemWorkStateTag != null) {
                systemWorkStateTag.put("PropertyName", "System_WorkState");
                systemWorkStateTag.put("CustomPropertyId", "sie_workStatus");
                systemWorkStateTag.put("DataType", "Integer");
            }

            // The Name filter strips the % wildcards and matches by substring in memory; "%temp%"
            // becomes "temp" and matches "room_temp". Rows with a null Name are dropped.
            Object tagName = FilterUtils.getFilterValue(filter, "Name");
            if (tagName != null) {
                String tagNameStr = tagName.toString().replace("%", "");
                propertyList = propertyList.stream().filter(bean -> bean.get("Name") != null && ((String) bean.get("Name")).contains(tagNameStr)).collect(Collectors.toList());

            }

            // AddressDataType is matched exactly after stripping %, so "%4%" keeps only rows with
            // code "4".
            Object addressDataType = FilterUtils.getFilterValue(filter, "AddressDataType");
            if (addressDataType != null && StringUtils.isNotBlank(addressDataType.toString())) {
                String addressDataTypeStr = addressDataType.toString().replace("%", "");
                propertyList = propertyList.stream().filter(bean -> bean.get("AddressDataType") != null && ((String) bean.get("AddressDataType")).equals(addressDataTypeStr)).collect(Collectors.toList());
            }

            return propertyList;
        }
        return new ArrayList<>();
    }


    /**
     * @param rs
     * @param deviceType 设备类型
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @description 获取视图信息
     */
    @SDK.MethodService(description = "获取视图数据")
    public Map<String, Object> getLoadView(RecordSet rs, String deviceType) {
        // The process model supplies the grid view key; the first ui_view_seed grid view of this
        // model with that key is used, and null is returned when none exists.
        String gridViewKey = (String) rs.call("getGridViewKey", deviceType);
        RecordSet uiView = rs.getMeta().get("ui_view_seed");
        Filter filter = Filter.equal("model", "iiot_config_base_iotags");
        filter.and(Filter.equal("type", "grid"));
        filter.and(Filter.equal("key", gridViewKey));
        List<Map<String, Object>> viewList = uiView.search(filter, Arrays.asList("name", "model", "key", "type", "body"), null, null, null);
        if (viewList == null || viewList.size() == 0) {
            return null;
        }
        Map<String, Object> viewItem = viewList.get(0);
        String bodyStr = viewItem.get("body").toString();
        // The stored body text is parsed as JSON so the caller receives it as a map and not as a
        // string.
        Map body = JSONObject.parseObject(bodyStr, Map.class);
        String processModelName = (String) rs.call("getProcessModelName", deviceType);
        Map<String, Object> fields = (Map) rs.getMeta().get(processModelName).call("getModelFields");

        // The result has the shape {"fields": field map, "views": {view type: {"view_id": key,
        // "body": parsed body}}}, which searchTags merges beside "data".
        Map<String, Object> result = new HashMap<>();
        result.put("fields", fields);

        Map<String, Object> grid = new HashMap<>();
        grid.put("view_id", viewItem.get("key"));
        grid.put("body", body);

        Map<String, Object> views = new HashMap<>();
        views.put(viewItem.get("type").toString(), grid);

        result.put("views", views);

        return result;
    }

    /**
     * @return java.util.List<java.lang.String>
     * @description 获取导出属性
     */
    public List<String> getExportProperty() {
        throw new AppException("没实现导出功能");
    }


    /**
     * @param tagData
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @description 校验获取到的json是否合法
     */
    public Map<String, Object> getJsonBeforeImport(RecordSet rs, Map<String, Object> tagData) {
        // A null row passes through as null. A missing or blank CustomPropertyId throws, and
        // excelImportData reports that as an error row.
        if (tagData == null) {
            return null;
        }
        if (!tagData.containsKey("CustomPropertyId") ||
                tagData.get("CustomPropertyId") == null ||
                StringUtils.isBlank(tagData.get("CustomPropertyId").toString())
        ) {
            throw new AppException("【属性ID】列不能为空");
        }

        // Cells holding exactly "N/A", the marker getJsonBeforeExport writes for fields a data
        // type does not use, become null so an exported file can be imported again.
        for (Map.Entry<String, Object> entry : tagData.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null || !"N/A".equals(value.toString())) {
                continue;
            }
            tagData.put(key, null);
        }


        // AddressDataType must be non-blank and contained in IoTagDataTypeEnums.getAllDataType();
        // contains compares the raw object, so only an equal String passes.
        Object AddressDataTypeValue = tagData.get("AddressDataType");
        if (AddressDataTypeValue == null || StringUtils.isBlank(AddressDataTypeValue.toString())) {
            throw new AppException("【数据类型】 不能为空，请选择正确的类型");
        }
        List<String> dataTypeList = IoTagDataTypeEnums.getAllDataType();
        if (!dataTypeList.contains(AddressDataTypeValue)) {
            throw new AppException("【数据类型】[" + AddressDataTypeValue + "] 不存在，请选择正确的类型");
        }
        // Boolean, String and Dynamic tags may not carry a non-blank MaxValue or MinValue; the
        // error names the type by its display name.
        List<String> noMaxValueDataType = Arrays.asList(IoTagDataTypeEnums.BoolIOTag.getDataType(),
                IoTagDataTypeEnums.StringIOTag.getDataType(),
                IoTagDataTypeEnums.DynamicIOTag.getDataType()
        );
        if (noMaxValueDataType.contains(AddressDataTypeValue)) {
            String dataTypeName = IoTagDataTypeEnums.getDataTypeName(AddressDataTypeValue.toString());
            if (tagData.get("MaxValue") != null && StringUtils.isNotBlank(tagData.get("MaxValue").toString())) {
                throw new AppException("该【数据类型】[" + dataTypeName + "]不存在[最大值]，请删除最大值数据");
            }
            if (tagData.get("MinValue") != null && StringUtils.isNotBlank(tagData.get("MinValue").toString())) {
                throw new AppException("该【数据类型】[" + dataTypeName + "]不存在[最小值]，请删除最小值数据");
            }

        }


        // DeviceType must be present or toString throws; excelImportData always sets it before
        // calling this method.
        String deviceType = tagData.get("DeviceType").toString();
        // For PLC device types each step runs only when AddressRegister and its partner field are
        // both non-null. checkRwMode may reject the mode, the length is replaced by getMaxLength,
        // and the register and bit numbers become 0 when unparseable or are otherwise normalised
        // by getRegNo and getBitNo.
        if (PlcAddressLengthEnums.isPlc(deviceType)) {
            if (tagData.get("AddressRegister") != null
                    && tagData.get("ReadWriteMode") != null
            ) {
                PlcAddressLengthEnums.checkRwMode(deviceType, tagData.get("AddressRegister").toString(), tagData.get("ReadWriteMode").toString());
            }
            if (tagData.get("AddressRegister") != null
                    && tagData.get("AddressLength") != null
            ) {
                Integer addressLength = NumberUtils.parseInteger(tagData.get("AddressLength"));
                Integer lengthResult = PlcAddressLengthEnums.getMaxLength(deviceType, tagData.get("AddressRegister").toString(), tagData.get("AddressDataType").toString(), addressLength);
                tagData.put("AddressLength", lengthResult);
            }
            if (tagData.get("AddressRegister") != null
                    && tagData.get("AddressRegNo") != null
            ) {
                Integer AddressRegNo = NumberUtils.parseInteger(tagData.get("AddressRegNo"));
                if (AddressRegNo == null) {
                    tagData.put("AddressRegNo", 0);
                } else {
                    Integer AddressRegNoResult = PlcAddressLengthEnums.getRegNo(deviceType, tagData.get("AddressRegister").toString(), AddressRegNo);
                    tagData.put("AddressRegNo", AddressRegNoResult);
                }

            }
            if (tagData.get("AddressRegister") != null
                    && tagData.get("AddressBitNo") != null
            ) {
                Integer AddressBitNo = NumberUtils.parseInteger(tagData.get("AddressBitNo"));
                if (AddressBitNo == null) {
                    tagData.put("AddressBitNo", 0);
                } else {
                    Integer AddressBitNoResult = PlcAddressLengthEnums.getBitNo(deviceType, tagData.get("AddressRegister").toString(), AddressBitNo);
                    tagData.put("AddressBitNo", AddressBitNoResult);
                }

            }
        }
        return tagData;
    }

    /**
     * @param propertyItem
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @description 获取默认设置
     */
    public Map<String, Object> getDefaultTagValue(RecordSet rs, Map<String, Object> propertyItem, Map<String, Object> fields) {
        // Builds a full default row from the process model's field map: Boolean defaults are
        // parsed, non-blank List defaults are read as JSON string arrays, and other defaults are
        // copied as they are. Fields without a default become null, except the five identity
        // fields, which are left out so that callers merging the result with putAll keep their own
        // values for them.
        Map<String, Object> result = new HashMap<>();
        List<String> readOnlyProperty = Arrays.asList("DeviceType", "EntityId", "PropertyName", "CustomPropertyId", "DataType");
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String propertyId = entry.getKey();
            Map propertyMap = (Map) entry.getValue();
            if (propertyMap.containsKey("defaultValue") && propertyMap.get("defaultValue") != null) {
                if ("Boolean".equals(propertyMap.get("dataType"))) {
                    result.put(propertyId, Boolean.parseBoolean(propertyMap.get("defaultValue").toString()));
                } else if ("List".equals(propertyMap.get("dataType")) && StringUtils.isNotBlank(propertyMap.get("defaultValue").toString())) {
                    result.put(propertyId, JSONObject.parseArray(propertyMap.get("defaultValue").toString(), String.class));
                } else {
                    result.put(propertyId, propertyMap.get("defaultValue"));
                }
            } else if (!readOnlyProperty.contains(propertyId)) {
                result.put(propertyId, null);
            }

        }
        // CustomPropertyId must be non-null and non-empty, since charAt(0) throws on an empty
        // string. A leading digit gets the "property" prefix so the name passes the Name pattern.
        String CustomPropertyId = propertyItem.get("CustomPropertyId").toString();
        Boolean startWithNumber = Character.isDigit(CustomPropertyId.charAt(0));
        if (startWithNumber) {
            CustomPropertyId = "property" + CustomPropertyId;
        }
        result.put("Name", CustomPropertyId);
        // Sets the data type code and, for numeric and date types, the widest range of that type,
        // for example "-2147483648" to "2147483647" for Integer. Other types keep whatever
        // AddressDataType the field loop produced.
        if ("String".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "4");
        } else if ("Integer".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "10");
            result.put("MinValue", "-2147483648");
            result.put("MaxValue", "2147483647");
        } else if ("Long".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "1");
            result.put("MinValue", "-9223372036854775808");
            result.put("MaxValue", "9223372036854775807");
        } else if ("Double".equals(propertyItem.get("DataType"))) {
            result.put("AddressDataType", "3");
            result.put("MinValue", "-1.79769313486230E+308");
            result.put("MaxValue", "1.79769313486230E+308");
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
     * @param filter
     * @return void
     * @description 文件导出
     */
    @SDK.MethodService(description = "文件导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // Both DeviceType and EntityId must be in the filter, since the full list below needs
        // them.
        String deviceType = (String) FilterParamsUtils.getParamsFromFilter(filter, "DeviceType");
        if (StringUtils.isBlank(deviceType)) {
            throw new AppException("请先选择设备类型");
        }
        String entityId = (String) FilterParamsUtils.getParamsFromFilter(filter, "EntityId");
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数有误，请先选择实体");
        }
        // Goes through searchTagsList with limit 100000 and offset 0, so the export holds the same
        // merged list the grid shows, unsaved default tags included.
        List<Map<String, Object>> tags = (List<Map<String, Object>>) rs.call("searchTagsList", filter, Arrays.asList("*"), 100000, 0, null);
        if (tags == null || tags.size() == 0) {
            throw new AppException("该设备没有测点属性，无法导出");
        }
        // Rows with a blank CustomPropertyId are dropped. When the filter names CustomPropertyIds,
        // only those rows are kept, and an empty result throws.
        tags = tags.stream().filter(bean -> StringUtils.isNotBlank((String) bean.get("CustomPropertyId"))).collect(Collectors.toList());
        List<String> customPropertyIds = (List<String>) FilterParamsUtils.getParamsFromFilter(filter, "CustomPropertyId");
        if (customPropertyIds != null && customPropertyIds.size() > 0) {
            tags = tags.stream().filter(bean -> bean.get("CustomPropertyId") != null && customPropertyIds.indexOf((String) bean.get("CustomPropertyId")) >= 0).collect(Collectors.toList());
            if (tags.size() == 0) {
                throw new AppException("需选择已存在的属性导出，无法导出");
            }
        }
        //字段
        String processModel = (String) rs.call("getProcessModelName", deviceType);
        // Column order and header text come from the process model: getExportProperty gives the
        // columns and getExcelHeadDisplayName gives each header.
        List<String> exportProperties = (List<String>) rs.getMeta().get(processModel).call("getExportProperty");

        Map<String, Object> fieldData = (Map) rs.getMeta().get(processModel).call("getModelFields");
        Map<String, List<Map<String, Object>>> fieldEnums = ModelFieldUtils.getFieldEnums(fieldData);
        List<Map<String, Object>> tagResult = new ArrayList<>();
        for (Map<String, Object> tagItem : tags) {
            // Marks fields the data type does not use as "N/A" or blank before the cells are
            // built.
            tagItem = getJsonBeforeExport(rs, tagItem);
            Map<String, Object> resultItem = new LinkedHashMap<>();
            for (String property : exportProperties) {
                String tagName = (String) rs.getMeta().get(processModel).call("getExcelHeadDisplayName", property);
                if (tagItem.containsKey(property)) {
                    // ValueTable is written as JSON text, IsSaveInitValue as its string form, and
                    // other values through ModelFieldUtils.getLabel with the field enums. Missing
                    // keys still get a null cell so every row has the same columns in the same
                    // order.
                    if ("ValueTable".equals(property)) {
                        if (tagItem.get("ValueTable") == null || StringUtils.isBlank(tagItem.get("ValueTable").toString())) {
                            resultItem.put(tagName, JSONObject.toJSONString(new HashMap<>()));
                        } else {
                            resultItem.put(tagName, JSONObject.toJSONString(tagItem.get("ValueTable")));
                        }
                    } else if ("IsSaveInitValue".equals(property)) {
                        resultItem.put(tagName, tagItem.get(property).toString());
                    } else {
                        Object labelValue = ModelFieldUtils.getLabel(property, tagItem.get(property), fieldEnums);
                        resultItem.put(tagName, labelValue);
                    }
                } else {
                    resultItem.put(tagName, null);
                }
            }
            tagResult.add(resultItem);
        }

        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("Sheet1", tagResult);
        // Writes one sheet named Sheet1 to a file named from the current millisecond time plus
        // ".xlsx", with the validation map from getValidationMap.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, null, getValidationMap(rs));
    }


    /**
     * @return java.util.Map
     * @description 获取验证信息
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        // Gives Sheet1 the column validation rules in EdgeConfigConstants.MODEL_VALIDATION_MAP.
        return new HashMap<String, Map<String, List<Object>>>() {{
            put("Sheet1", EdgeConfigConstants.MODEL_VALIDATION_MAP);
        }};
    }


    /**
     * @param rs
     * @param FileId
     * @return
     * @description 工程配置Excel导入
     */
    @SDK.MethodService(description = "工程配置Excel导入")
    public String excelImportData(RecordSet rs, String FileId, String DeviceType, String EntityId) {
        // FileId, DeviceType and EntityId are all required, and a blank value throws an
        // ArgumentNullException.
        if (StringUtils.isBlank(FileId)) {
            throw new ArgumentNullException("FileId不能为空");
        }
        if (StringUtils.isBlank(DeviceType)) {
            throw new ArgumentNullException("设备类型不能为空");
        }
        if (StringUtils.isBlank(EntityId)) {
            throw new ArgumentNullException("EntityId不能为空");
        }
        // fileImport returns sheet name to row maps; a workbook with more than one sheet is
        // rejected.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", FileId);
        Set<String> sheetKeys = fileMap.keySet();
        if (sheetKeys.size() > 1) {
            throw new AppException("excel暂只支持一个sheet");
        }

        // The attachment's name is read only to label the error record; a missing attachment
        // throws before any row is processed.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", FileId), Arrays.asList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + FileId);
        }
        String fileName = (String) fileResult.get(0).get("name");

        List<Map<String, Object>> errorData = new LinkedList<>();
        List<Map<String, Object>> successData = new LinkedList<>();
        String result = "";

        Integer successCount = 0;

        String sheetName = "";
        for (String sheetNameItem : sheetKeys) {
            sheetName = sheetNameItem;
        }
        List<Map<String, Object>> excelList = fileMap.get(sheetName);
        // The process model's fields give the enums ModelFieldUtils.getValue uses to turn labels
        // in cells back into stored values.
        String processModel = (String) rs.call("getProcessModelName", DeviceType);
        Map<String, Object> fields = (Map) rs.getMeta().get(processModel).call("getModelFields");
        Map<String, List<Map<String, Object>>> fieldEnums = ModelFieldUtils.getFieldEnums(fields);
        int i = 1;
        List<Map<String, Object>> existIoTagList = null;
        Filter filter = Filter.equal("EntityId", EntityId);
        filter.and(Filter.equal("DeviceType", DeviceType));
        // Stored tags of this entity and device type are loaded once and reused for matching in
        // batchSaveWithExistTags.
        existIoTagList = rs.search(filter, Arrays.asList("id", "EntityId", "CustomPropertyId", "Name"), 100000, 0, null);
        List<Map<String, Object>> iotagList = new ArrayList<>();
        // Each row is handled on its own: the PropertyName column is dropped, headers are mapped
        // to properties through getExcelHeadValue (unknown headers are skipped), values are
        // converted, DeviceType is set and getJsonBeforeImport validates. Any exception turns the
        // row into an error entry with the message first and the row's cells after it.
        for (Map<String, Object> excelDataItem : excelList) {
            try {
                Map<String, Object> iotagItem = new LinkedHashMap<>();
                iotagItem.put("EntityId", EntityId);
                excelDataItem.remove(TagNameEnums.PropertyName.getName());
                for (Map.Entry<String, Object> entry : excelDataItem.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    String property = (String) rs.getMeta().get(processModel).call("getExcelHeadValue", key);
                    if (StringUtils.isBlank(property)) {
                        continue;
                    }
                    value = ModelFieldUtils.getValue(property, value, fieldEnums);
                    iotagItem.put(property, value);
                }
                iotagItem.put("DeviceType", DeviceType);
                iotagItem = (Map) rs.call("getJsonBeforeImport", iotagItem);
                // Device types in NO_REGNO_DEVICETYPE take no address from Excel, so a non-blank
                // AddressRegNo fails that row.
                if (EdgeConfigConstants.NO_REGNO_DEVICETYPE.contains(DeviceType) && StringUtils.isNotBlank((String) iotagItem.get("AddressRegNo"))) {
                    throw new AppException("协议[" + DeviceType + "]的地址不允许编辑设置值，请改为空");
                }
                iotagList.add(iotagItem);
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
            i++;
        }
        // All valid rows are saved in one batch after the loop, so a row error never stops the
        // others, but an exception here aborts the whole import.
        rs.call("batchSaveWithExistTags", iotagList, existIoTagList);
        // Failed rows are stored as one iiot_import_error record with the file name, time and the
        // error rows as JSON under Sheet1, nulls included. The summary text is returned only when
        // errors exist; otherwise the result is an empty string.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("Sheet1", errorData);
            rs.getMeta().get("iiot_import_error").create(
                    new HashMap<String, Object>() {{
                        put("source", "iiot_config_base_iotags");
                        put("import_file_name", fileName);
                        put("import_ts", new Date());
                        put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
                    }}
            );
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }

        return result;
    }

    public String getGridViewKey(RecordSet rs, String deviceType) {
        // Other methods reach this through rs.call with the device type, to find the grid view key
        // used by getLoadView.
        return IoTagViewEnums.getGridViewKey(deviceType);
    }

    public String getProcessModelName(RecordSet rs, String deviceType) {
        // Other methods reach this through rs.call to find the model that supplies field maps,
        // export columns and Excel header mappings for a device type.
        return IoTagViewEnums.getProcessModelName(deviceType);
    }

    /**
     * @param rs
     * @return java.util.Map
     * @description 描述信息
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        return null;
    }

    /**
     * @param rs
     * @param values
     * @return boolean
     * @description 保存工程配置
     */
    @SDK.MethodService(name = "save", description = "保存工程配置", auth = "save")
    public Boolean save(RecordSet rs, Map<String, Object> values) {
        // EntityId is required. A non-empty edgeConfig map is stamped with the EntityId and passed
        // as a one-item list to saveConfig of iiot_config_iolink_device.
        String entityId = (String) values.get("EntityId");
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("物实体id不能为空");
        }
        if (values.containsKey("edgeConfig") && values.get("edgeConfig") != null) {
            Map<String, Object> edgeConfig = (Map<String, Object>) values.get("edgeConfig");
            if (!edgeConfig.isEmpty()) {
                edgeConfig.put("EntityId", entityId);
                List<Map<String, Object>> edgeConfigList = new ArrayList<>();
                edgeConfigList.add(edgeConfig);
                rs.getMeta().get("iiot_config_iolink_device").call("saveConfig", edgeConfigList);
            }

        }
        // Each tag is stamped with the request's DeviceType and EntityId, overwriting any values
        // it carried, before batchSave runs. Errors surface as exceptions; a normal return is
        // always true.
        if (values.containsKey("io_tags") && values.get("io_tags") != null) {
            List<Map<String, Object>> ioTags = (List<Map<String, Object>>) values.get("io_tags");
            if (ioTags.size() > 0) {
                for (Map<String, Object> map : ioTags) {
                    map.put("DeviceType", values.get("DeviceType"));
                    map.put("EntityId", entityId);
                }
                rs.getMeta().get("iiot_config_base_iotags").call("batchSave", ioTags);
            }
        }
        return true;
    }


    /**
     * @param rs
     * @param entityId
     * @param deviceType
     * @param existTagList
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     * @description 新增测点默认属性
     */
    private List<Map<String, Object>> addTagDefaultList(RecordSet rs, String entityId, String deviceType, List<Map<String, Object>> existTagList) {
        // A null list becomes empty. When the entity's model or its property list cannot be found,
        // the input list is returned unchanged.
        if (existTagList == null) {
            existTagList = new ArrayList<>();
        }
        String processModelName = (String) rs.call("getProcessModelName", deviceType);
        Map<String, Object> fields = (Map) rs.getMeta().get(processModelName).call("getModelFields");
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return existTagList;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (CollectionUtils.isEmpty(propertyMetas)) {
            return existTagList;
        }

        // Same property query as getAllTagList without the DataType filter, so the default tags
        // here follow the same rules and id order.
        Filter filterByProperty = Filter.equal("entity_id", entityId);
        filterByProperty.and(Filter.equal("property_type", "0"));
        filterByProperty.and(Filter.notIn("custom_property_id", EdgeConfigConstants.getSysProperty()));
        filterByProperty.and(Filter.equal("property_source", "1"));
        filterByProperty.and(Filter.equal("status", "1"));

        List<String> propertiesByEntity = Arrays.asList("name", "custom_property_id", "data_type", "labels");
        // 查询所有属性
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(filterByProperty, propertiesByEntity, 100000, 0, "id");

        if (propertyList == null) {
            propertyList = new ArrayList<>();
        }
        // i advances for every property row except device system properties, whose continue skips
        // the increment, so a default AddressRegNo is the property's 1-based position whether or
        // not earlier properties already have tags.
        int i = 1;
        for (Map<String, Object> propertyData : propertyList) {
            String customPropertyId = propertyData.get("custom_property_id").toString();
            if (EdgeConfigConstants.isDeviceSysProperty(customPropertyId)) {
                continue;
            }
            String dataType = propertyData.get("data_type").toString();

            // A property counts as having a tag when any row in the list has the same
            // CustomPropertyId.
            Boolean existProperty = false;
            for (Map<String, Object> existTag : existTagList) {
                String existCustomPropertyId = (String) existTag.get("CustomPropertyId");
                if (customPropertyId.equals(existCustomPropertyId)) {
                    existProperty = true;
                }
            }
            if (!existProperty) {
                // The new tag gets identity fields and labels first, then getDefaultTagValue's
                // result is merged over it. Addresses are set from i except for device types in
                // NO_REGNO_DEVICETYPE.
                Map<String, Object> newTag = new HashMap<>();
                newTag.put("CustomPropertyId", customPropertyId);
                newTag.put("EntityId", entityId);
                newTag.put("DataType", dataType);
                String labels = (String) propertyData.get("labels");
                if (StringUtils.isNotBlank(labels)) {
                    newTag.put("ExtendedDomain", labels);
                }
                Map<String, Object> defaultTagValue = (Map) rs.call("getDefaultTagValue", newTag, fields);
                if (defaultTagValue != null) {
                    if (!EdgeConfigConstants.NO_REGNO_DEVICETYPE.contains(deviceType)) {
                        defaultTagValue.put("AddressRegNo", i + "");
                    }

                    newTag.putAll(defaultTagValue);
                    existTagList.add(newTag);
                }
            }
            i++;
        }
        return existTagList;
    }


    /**
     * @param rowData
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @description 获取导出的数据 对值相关的数据进行处理
     */
    private Map<String, Object> getJsonBeforeExport(RecordSet rs, Map<String, Object> rowData) {
        // Changes the row in place. Digits is "N/A" for every type except Double and Float;
        // getJsonBeforeImport turns "N/A" back into null on import.
        List<String> hasDigitsAddressDataType = Arrays.asList(IoTagDataTypeEnums.DoubleIOTag.getDataType(),
                IoTagDataTypeEnums.FloatIOTag.getDataType()
        );
        if (!hasDigitsAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("Digits", "N/A");
        }

        // Bool, String, DateTime and Dynamic tags have no deadband and export "N/A"; other types
        // export 0 when the value is missing or blank.
        List<String> noDeadbandAddressDataType = Arrays.asList(IoTagDataTypeEnums.BoolIOTag.getDataType(),
                IoTagDataTypeEnums.StringIOTag.getDataType(),
                IoTagDataTypeEnums.DateTimeIOTag.getDataType(),
                IoTagDataTypeEnums.DynamicIOTag.getDataType()
        );
        if (noDeadbandAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("ReportModeDeadband", "N/A");
        } else {
            if (rowData.get("ReportModeDeadband") == null || StringUtils.isBlank(rowData.get("ReportModeDeadband").toString())) {
                rowData.put("ReportModeDeadband", 0);
            }
        }
        // Bool, String and Dynamic tags export "N/A" for both limits, which getJsonBeforeImport
        // accepts because it nulls the marker before checking for limits.
        List<String> noMaxValueAddressDataType = Arrays.asList(IoTagDataTypeEnums.BoolIOTag.getDataType(),
                IoTagDataTypeEnums.StringIOTag.getDataType(),
                IoTagDataTypeEnums.DynamicIOTag.getDataType()
        );
        if (noMaxValueAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("MinValue", "N/A");
            rowData.put("MaxValue", "N/A");
        }

        // The engineering range is blanked for Bool, String, Dynamic and DateTime tags.
        List<String> noEngineAddressDataType = Arrays.asList(IoTagDataTypeEnums.BoolIOTag.getDataType(),
                IoTagDataTypeEnums.StringIOTag.getDataType(),
                IoTagDataTypeEnums.DynamicIOTag.getDataType(),
                IoTagDataTypeEnums.DateTimeIOTag.getDataType()
        );
        if (noEngineAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("MaxEngineerValue", "");
            rowData.put("MinEngineerValue", "");
        }
        return rowData;
    }
}
