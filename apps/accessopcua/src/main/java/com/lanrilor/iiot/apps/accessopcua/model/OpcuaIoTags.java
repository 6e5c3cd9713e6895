/*
 * Keeps one tag configuration record per entity property and serves listing, counting, paging,
 * spreadsheet import and export, and saving over a RecordSet. Reads go through getAllTagList. It
 * joins the entity's active rows from iiot_thing_property with the saved tag rows and the two
 * system tags System_WorkState and System_IsOnLine, and it fills in default values for properties
 * that have no saved tag. Writes from save, batchSave and excelImportData all end in
 * batchSaveWithExistTags. That method checks cron strings, strips unknown fields and system
 * properties, updates rows that match an existing tag by entity and property id, and creates the
 * rest. searchByDevice and addTagDefaultList build per-entity tag lists padded with defaults from
 * getDefaultTagValue, and IoTagViewEnums maps a device type to the process model and grid view
 * that export, import and the grid use.
 */
package com.lanrilor.iiot.apps.accessopcua.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.accessopcua.common.AccessOpcuaConstant;
import com.lanrilor.iiot.apps.accessopcua.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.accessopcua.common.FilterUtils;
import com.lanrilor.iiot.apps.accessopcua.common.ModelFieldUtils;
import com.lanrilor.iiot.apps.accessopcua.common.ModelUtil;
import com.lanrilor.iiot.apps.accessopcua.common.PropertyUtil;
import com.lanrilor.iiot.apps.accessopcua.common.SmdcSysTagUtils;
import com.lanrilor.iiot.apps.accessopcua.common.TagNameEnums;
import com.lanrilor.iiot.apps.accessopcua.common.enums.IoTagDataTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.IoTagViewEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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

/**
* @ClassName: OpcuaIoTags
* @Description: 集中式配置测点模型
*/
@Model(name = "iiot_access_opcua_iotags", type = Model.ModelType.Buss, parent = "iiot_factory_scope", isAutoLog = Bool.True, displayName = "集中式配置测点模型")
public class OpcuaIoTags extends BaseModel<OpcuaIoTags> {

    /**
     * Used only in batchSave, to log the tag list after unknown fields are stripped.
     */
    private final static Logger logger = LoggerFactory.getLogger(OpcuaIoTags.class);

    /**
     * Picks the process model and grid view through IoTagViewEnums. searchByDevice keeps only tags
     * whose stored value equals the DeviceType passed in for their entity.
     */
    @Property(displayName = "设备类型")
    private String DeviceType;
    @Property(displayName = "物实体id")
    private String EntityId;
    /**
     * Not persisted: getAllTagList fills it from the property row's name for display.
     * excelImportData removes the matching spreadsheet column before conversion.
     */
    @Property(displayName = "属性名称", store = false)
    private String PropertyName;
    /**
     * Together with EntityId, this is the key batchSaveWithExistTags uses to decide between
     * updating an existing tag and creating a new one.
     */
    @Property(displayName = "属性ID")
    private String CustomPropertyId;
    /**
     * Not persisted: copied from the property's data_type. getDefaultTagValue reads it to choose
     * AddressDataType and the Min/Max range.
     */
    @Property(displayName = "数据类型", store = false)
    private String DataType;
    /**
     * getDefaultTagValue defaults it to the property id. The names System_WorkState and
     * System_IsOnLine mark the system tags that the queries and matching treat specially.
     */
    @Property(displayName = "变量名")
    private String Name;
    /**
     * Stored as the option value string. getAllTagList also gives "0" to properties that have no
     * saved tag.
     */
    @Property(displayName = "读写模式", defaultValue = "0")
    @Selection(values = {@Option(label = "ReadWrite", value = "0"), @Option(label = "ReadOnly", value = "1"), @Option(label = "WriteOnly", value = "2")})
    private String ReadWriteMode;
    @Property(displayName = "寄存器")
    private String AddressRegister;
    /**
     * The default of 1000 that getAllTagList gives unsaved rows meets this minimum of 500.
     */
    @Property(displayName = "扫描周期", defaultValue = "500")
    @Validate.Min(500L)
    private Integer AddressCycle;

    /**
    * @Title: batchSave
    * @Description: 批量保存测点
    * @param rs 所属记录集
    * @param iotagList
    * @return void
    */
    public void batchSave(RecordSet rs, List<Map<String, Object>> iotagList) {
        // Every cron value is checked before anything is written: a blank one is skipped, and any
        // non-blank value that iiot_cron_utils rejects aborts the whole batch with an
        // AppException.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        for (Map<String, Object> value : iotagList) {
            if (value.containsKey("cron") && !Objects.isNull(value.get("cron"))) {
                String cronString = (String) value.get("cron");
                if (StringUtils.isBlank(cronString)) {
                    continue;
                }

                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        if (iotagList == null) {
            return;
        }
        // Keys that are not fields of this model are removed from each caller map in place, so the
        // caller sees the pruned maps afterwards.
        Map<String, Object> fields = ModelFieldUtils.getFields(rs, "iiot_access_opcua_iotags");
        for (Map<String, Object> ioTagItem : iotagList) {
            ModelFieldUtils.removeNotExistField(ioTagItem, fields);
        }
        // Drops rows whose CustomPropertyId is one of the configured system properties, or whose
        // Name SmdcSysTagUtils classes as a system tag. Such rows are never saved through this
        // path.
        List<String> sysProperties = AccessOpcuaConstant.getSysProperty();
        logger.info("------------------1:" + JSON.toJSONString(iotagList));
        iotagList = iotagList.stream().filter(bean ->
                sysProperties.indexOf((String) bean.get("CustomPropertyId")) < 0 && !SmdcSysTagUtils.isSmdcSystemTag((String) bean.get("Name"))
        ).collect(Collectors.toList());
        if (iotagList.size() == 0) {//没有可以导入的测点，直接返回
            return;
        }
        // Distinct entity ids let all existing tags for these entities be fetched in one query,
        // capped at 100000 rows, instead of one query per row.
        List<String> entityIds = iotagList.stream().map(bean -> (String) bean.get("EntityId")).distinct().collect(Collectors.toList());
        List<Map<String, Object>> existIoTagList = null;
        // 避免重复创建相同的名称
        if (entityIds != null && entityIds.size() > 0) {
            Filter filter = Filter.in("EntityId", entityIds);
            existIoTagList = rs.search(filter, Collections.singletonList("*"), 100000, 0, null);
        }
        // Hands over the prefetched tags so matching happens in memory. The list is null only when
        // no entity ids were collected.
        batchSaveWithExistTags(rs, iotagList, existIoTagList);
    }

    /**
    * @Description: 使用已经存在的测点集合批量创建测点
     * @params rs  所属记录集
     * @params iotagList  测点集合
     * @params existIoTagList  已经存在的测点集合
    * @return void
    */
    public void batchSaveWithExistTags(RecordSet rs, List<Map<String, Object>> iotagList, List<Map<String, Object>> existIoTagList) {
        // Repeats batchSave's cron check because excelImportData calls this method directly with
        // its own prefetched list.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        for (Map<String, Object> value : iotagList) {
            if (value.containsKey("cron") && !Objects.isNull(value.get("cron"))) {
                String cronString = (String) value.get("cron");
                if (StringUtils.isBlank(cronString)) {
                    continue;
                }

                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        if (iotagList == null) {
            return;
        }
        // Same field pruning as in batchSave; the caller's maps are modified in place.
        Map<String, Object> fields = ModelFieldUtils.getFields(rs, "iiot_access_opcua_iotags");
        for (Map<String, Object> ioTagItem : iotagList) {
            ModelFieldUtils.removeNotExistField(ioTagItem, fields);
        }
        // Same system-property and system-tag filter as batchSave, so rows reaching this method
        // from the spreadsheet import are screened too.
        List<String> sysProperties = AccessOpcuaConstant.getSysProperty();
        iotagList = iotagList.stream().filter(bean ->
                sysProperties.indexOf((String) bean.get("CustomPropertyId")) < 0 && !SmdcSysTagUtils.isSmdcSystemTag((String) bean.get("Name"))
        ).collect(Collectors.toList());
        if (iotagList.size() == 0) {//没有可以导入的测点，直接返回
            return;
        }
        // Rows are split here and written in two passes after the loop, so every row is classified
        // before any write happens.
        List<Map<String, Object>> newIoTagList = new ArrayList<Map<String,Object>>();// 保存到数据库时引用
        List<Map<String, Object>> updateIoTagList = new ArrayList<Map<String,Object>>();// 更新到数据库时引用
        for (Map<String, Object> valueItem : iotagList) {
            // Any incoming id is discarded, so update versus create depends only on matching
            // against existIoTagList. A caller cannot target a record by id, and the random ids
            // getAllTagList gives unsaved rows never reach the database.
            valueItem.remove("id");
            // 避免重复创建相同的名称
            String entityId = (String) valueItem.get("EntityId");// 设备key
            String customPropertyId = (String) valueItem.get("CustomPropertyId");// 设备属性key
            String tagName = (String) valueItem.get("Name");// 测点名称
            // IsReport defaults to true only when the key is absent; an explicit false or null is
            // kept.
            if(!valueItem.containsKey("IsReport")) {
                valueItem.put("IsReport", true);
            }
            // 判断设备Key和设备属性key重复，是就将测点id放入valueItem容器中，执行批量更新操作，否则执行批量创建操作
            if (existIoTagList != null && existIoTagList.size() > 0) {
                // A row matches an existing tag when the EntityId is the same and a non-null
                // CustomPropertyId is equal, or when both are the same system tag name. Example:
                // incoming {EntityId:"e1", CustomPropertyId:"p1"} and existing {id:"x",
                // EntityId:"e1", CustomPropertyId:"p1"} give the row id "x", so it is updated. The
                // first match in list order wins.
                Map<String, Object> existIoTag = existIoTagList.stream().filter(bean -> {
                    // CustomPropertyId，设备属性key,Name测点名称
                    if (entityId.equals(bean.get("EntityId"))
                        && customPropertyId != null && customPropertyId.equals(bean.get("CustomPropertyId"))) {
                        return true;
                    }
                    if (("System_WorkState".equals(tagName)
                        || "System_IsOnLine".equals(tagName))
                        && tagName.equals(bean.get("Name"))) {
                        return true;
                    }
                    return false;
                }).findFirst().orElse(null);
                if (existIoTag != null) {
                    valueItem.put("id", existIoTag.get("id"));
                }
            }
            // A blank ReportModeInterval, such as an empty spreadsheet cell, is removed so the
            // field is left out of the create or update instead of being written as an empty
            // value.
            if (valueItem.containsKey("ReportModeInterval")
                && valueItem.get("ReportModeInterval") != null 
                && StringUtils.isBlank(valueItem.get("ReportModeInterval").toString())) {
                valueItem.remove("ReportModeInterval");
            }
            // A row counts as new when no match supplied an id.
            if (StringUtils.isBlank((String) valueItem.get("id"))) {
                newIoTagList.add(valueItem);
            } else {
                updateIoTagList.add(valueItem);
            }
        }
        
        // New rows go to a single create call. Updates run one record at a time through
        // browse(id).update, so a failure part-way leaves earlier updates applied.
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
    * @Title: searchByDevice
    * @Description: 根据设备匹配测点
    * @param rs 所属记录集
    * @param deviceList 待匹配设备列表
    * @return Map<String,List<Map<String,Object>>> entityId-list<tag>
    */
    public Map<String, List<Map<String, Object>>> searchByDevice(RecordSet rs, List<Map<String, Object>> deviceList) {
        // Maps EntityId to DeviceType. If deviceList repeats an entity, the last DeviceType wins;
        // deviceIds keeps the duplicates, which only repeat the same value in the IN filter.
        Map<String, String> entityIdDeviceType = new HashMap<>();
        List<String> deviceIds = new ArrayList<>();
        for (Map<String, Object> deviceItem : deviceList) {
            entityIdDeviceType.put(deviceItem.get("EntityId").toString(), deviceItem.get("DeviceType").toString());
            deviceIds.add(deviceItem.get("EntityId").toString());
        }
        // Fetches every saved tag for these entities, up to 1000000 rows, before filtering in
        // memory.
        List<Map<String, Object>> ioTagList = rs.search(Filter.in("EntityId", deviceIds), Arrays.asList("*"), 1000000,
                0, null);
        // With no saved tags at all, the method returns an empty map right here, and the default
        // padding below does not run.
        if (ioTagList == null || ioTagList.size() == 0) {
            return new HashMap<>();
        }
        //滤掉deviceType与前面没有匹配上的
        ioTagList = ioTagList.stream()
        	.filter(bean -> entityIdDeviceType.get(bean.get("EntityId").toString()) != null
        						&& entityIdDeviceType.get(bean.get("EntityId").toString()).equals(bean.get("DeviceType")))
        	.collect(Collectors.toList());

        //过滤掉对应属性不存在或停用的测点
        ioTagList = ioTagList.stream().filter(bean -> {
            // For each tag this makes one iiot_thing_entity.getModelId call plus one property
            // lookup. It keeps the tag only when the property exists with status "1" and
            // property_source "1", which is the same rule getAllTagList and addTagDefaultList
            // apply in their queries.
            if (StringUtils.isBlank((String) bean.get("EntityId")) || bean.get("CustomPropertyId") == null) {
                return false;
            }
            String modelId = (String) rs.getMeta().get("iiot_thing_entity")
                    .call("getModelId", bean.get("EntityId"));
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, bean.get("CustomPropertyId").toString());
            if (propertyMeta == null || !"1".equals(propertyMeta.getAttr("status")) || !"1".equals(propertyMeta.getAttrAsStr("property_source"))) {
                return false;
            } else {
                return true;
            }
        }).collect(Collectors.toList());
        // Groups the surviving tags by EntityId so each device's list can be padded separately.
        Map<String, List<Map<String, Object>>> existDeviceIoTags = ioTagList.stream().collect(
        		Collectors.groupingBy(m -> (String) m.get("EntityId"),
        		Collectors.mapping(e -> e, Collectors.toList())));

        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        //为每个物实体补充尚未配置测点的属性的默认测点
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
    * @Title: searchTagsList
    * @Description: 查询测点列表
    * @param rs 所属记录集
    * @return List<Map<String,Object>>
    */
    @MethodService(description = "查询测点列表")
    public List<Map<String, Object>> searchTagsList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Pages in memory over the full list, ordered as getAllTagList builds it. The end index is
        // clamped to the list size. Example: 25 rows, offset 20, limit 10 gives toIndex 30,
        // clamped to 25, so rows 20 to 24 are returned. An offset beyond the size makes subList
        // throw.
        List<Map<String, Object>> propertyList = getAllTagList(rs, filter);
        int toIndex = offset + limit;
        if (toIndex > propertyList.size()) {
            toIndex = propertyList.size();
        }
        return propertyList.subList(offset, toIndex);
    }

    @MethodService(description = "查询测点动态表格")
    public Map<String, Object> searchTags(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // DeviceType from the filter selects the grid view. When getLoadView finds no view, the
        // result holds only "data"; otherwise "fields" and "views" are added beside it.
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

    @MethodService(description = "查询测点")
    public List<Map<String, Object>> searchTagsOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Returns the bare paged list, without the view data that searchTags adds.
        return searchTagsList(rs, filter, properties, limit, offset, order);
    }

    @MethodService(description = "查询测点数量")
    public Integer countTags(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Counts the same unpaged list that searchTagsList pages, so totals and pages agree for
        // the same filter.
        List<Map<String, Object>> propertyList = getAllTagList(rs, filter);
        return propertyList.size();
    }

    private List<Map<String, Object>> getAllTagList(RecordSet rs, Filter filter) {
        // EntityId in the filter is required; every query below is scoped to it.
        Object entityId = FilterUtils.getFilterValue(filter, "EntityId");
        if (entityId == null) {
            throw new AppException("实体id不能为空");
        }
        //获取属性配置
        Filter filterByProperty = Filter.equal("entity_id", entityId);
        Object dataType = FilterUtils.getFilterValue(filter, "DataType");
        if (dataType != null) {
            // The DataType filter value is passed to like as given, so any wildcard characters in
            // it take effect.
            filterByProperty.and(Filter.like("data_type", dataType));
        }
        filterByProperty.and(Filter.notIn("custom_property_id", AccessOpcuaConstant.getSysProperty()));
        filterByProperty.and(Filter.equal("property_source", "1"));
        filterByProperty.and(Filter.equal("status", "1"));
        List<String> propertiesByEntity = Arrays.asList("name", "custom_property_id", "data_type", "labels");
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(filterByProperty, propertiesByEntity, 100000, 0, "id");
        if (propertyList == null) {
            propertyList = new ArrayList<>();
        }
        // 获取测点信息
        List<String> customPropertyIds = propertyList.stream().map(bean -> (String) bean.get("custom_property_id")).collect(Collectors.toList());
        Filter filterTag = Filter.equal("EntityId", entityId);
        Filter filterProperty = Filter.in("Name", Arrays.asList("System_WorkState", "System_IsOnLine"));
        if (customPropertyIds.size() > 0) {
            filterProperty.or(Filter.in("CustomPropertyId", customPropertyIds));
        }
        filterTag.and(filterProperty);
        List<Map<String, Object>> searchTagResult = rs.search(filterTag, Arrays.asList("*"), 100000, 0, null);
        if (searchTagResult == null) {
            searchTagResult = new ArrayList<>();
        }
        // Picks out the system tag rows among the saved tags so they can be placed at the head of
        // the list.
        List<Map<String, Object>> sysTagExist = searchTagResult.stream().filter(bean -> {
            return "System_WorkState".equals(bean.get("Name"))
                    || "System_IsOnLine".equals(bean.get("Name"));
        }).collect(Collectors.toList());
        if (sysTagExist.size() < 2) {
            List<String> notExistSysTag = new ArrayList<>();
            if (sysTagExist.indexOf("System_WorkState") < 0) {
                notExistSysTag.add("System_WorkState");
            }
            if (sysTagExist.indexOf("System_IsOnLine") < 0) {
                notExistSysTag.add("System_IsOnLine");
            }
            List<Map<String, Object>> sysTagList = rs.search(Filter.in("id", notExistSysTag), Arrays.asList("*"), 100000, 0, null);
            if (sysTagList != null && sysTagList.size() > 0) {
                sysTagExist.addAll(sysTagList);
            }
        }
        // IsOnLine is inserted at index 0 and then WorkState at index 0, so the final order is
        // System_WorkState, System_IsOnLine, then the properties in id order.
        Map<String, Object> systemIsOnLineTag = sysTagExist.stream().filter(bean -> "System_IsOnLine".equals(bean.get("Name")))
                .findFirst().orElse(null);
        if (systemIsOnLineTag != null) {
            propertyList.add(0, systemIsOnLineTag);
        }
        Map<String, Object> systemWorkStateTag = sysTagExist.stream().filter(bean -> "System_WorkState".equals(bean.get("Name")))
                .findFirst().orElse(null);
        if (systemWorkStateTag != null) {
            propertyList.add(0, systemWorkStateTag);
        }

        // System tag rows carry CustomPropertyId, not custom_property_id, so the loop skips them.
        // Each property row is renamed to this model's field names, then either merged with its
        // saved tag or given defaults.
        int i = 1;
        for (Map<String, Object> propertyItem : propertyList) {
            if (!propertyItem.containsKey("custom_property_id")) {
                continue;
            }
            // Any id returned with the property row is dropped, so the only id left is the saved
            // tag's id or the random one added below.
            propertyItem.remove("id");
            propertyItem.put("PropertyName", propertyItem.remove("name"));
            propertyItem.put("CustomPropertyId", propertyItem.remove("custom_property_id"));
            propertyItem.put("DataType", propertyItem.remove("data_type"));
            String customPropertyId = (String) propertyItem.get("CustomPropertyId");
            // 判断测点信息是否存在
            Map<String, Object> tagItem = searchTagResult.stream().filter(bean ->
                    customPropertyId.equals(bean.get("CustomPropertyId"))
            ).findFirst().orElse(null);
            if (tagItem == null) {
                //没有测点，给一些初始化默认值
                Map<String, Object> defaultTagValue = new HashMap<String, Object>();
                // Defaults for a property with no saved tag: an interval of 1000, read-write "0",
                // and a scan cycle of 1000, which meets the field's minimum of 500.
                defaultTagValue.put("ReportModeInterval", 1000);
                defaultTagValue.put("ReadWriteMode", "0");
                defaultTagValue.put("AddressCycle", 1000);
                if (defaultTagValue != null) {
                    propertyItem.putAll(defaultTagValue);
                }
                if (propertyItem.get("id") == null) {
                    // Gives the grid row a key: a random UUID with the dashes removed, cut to 13
                    // characters. It is not a stored record id, and batchSaveWithExistTags
                    // discards it on save.
                    String randomId = UUID.randomUUID().toString().replace("-", "").substring(0, 13);
                    propertyItem.put("id", randomId);
                }
                // Non-blank property labels are shown as ExtendedDomain on the unsaved row.
                if (propertyItem.get("labels") != null && StringUtils.isNotBlank(propertyItem.get("labels").toString())) {
                    propertyItem.put("ExtendedDomain", propertyItem.get("labels"));
                }
                if (propertyItem.get("ReportModeDeadband") == null) {
                    propertyItem.put("ReportModeDeadband", 0);
                }
                if ("System_WorkState".equals(propertyItem.get("Name")) || "System_IsOnLine".equals(propertyItem.get("Name"))) {
                    propertyItem.put("AddressRegNo", "");
                }
            } else {
                // The saved tag's values overwrite the renamed property fields, including its real
                // id and Name.
                propertyItem.putAll(tagItem);
            }
            i++;
        }

        // These maps are the same objects already held in propertyList, so these fixed display
        // values appear in the returned rows. They also override anything the saved system tag
        // stored under these keys.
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
        // 测点名称查询
        Object tagName = FilterUtils.getFilterValue(filter, "Name");
        if (tagName != null) {
            String tagNameStr = tagName.toString().replace("%", "");
            propertyList = propertyList.stream().filter(bean -> bean.get("Name") != null && ((String)bean.get("Name")).contains(tagNameStr)).collect(Collectors.toList());
        }
        // AddressDataType is matched exactly after % is removed, and rows without a value are
        // dropped.
        Object addressDataType = FilterUtils.getFilterValue(filter, "AddressDataType");
        if (addressDataType != null && StringUtils.isNotBlank(addressDataType.toString())) {
            String addressDataTypeStr = addressDataType.toString().replace("%", "");
            propertyList = propertyList.stream().filter(bean -> bean.get("AddressDataType") != null && ((String) bean.get("AddressDataType")).equals(addressDataTypeStr)).collect(Collectors.toList());
        }
        return propertyList;
    }

    @MethodService(description = "获取视图数据")
    public Map<String, Object> getLoadView(RecordSet rs, String deviceType) {
        // The view key comes from getGridViewKey through rs.call. The search asks for grid views
        // of this model with that key, and only the first match is used.
        String gridViewKey = (String) rs.call("getGridViewKey", deviceType);
        RecordSet uiView = rs.getMeta().get("ui_view_seed");
        Filter filter = Filter.equal("model", "iiot_access_opcua_iotags");
        filter.and(Filter.equal("type", "grid"));
        filter.and(Filter.equal("key", gridViewKey));
        List<Map<String, Object>> viewList = uiView.search(filter, Arrays.asList("name", "model", "key", "type", "body"), null, null, null);
        if (viewList == null || viewList.size() == 0) {
            return null;
        }
        Map<String, Object> viewItem = viewList.get(0);
        String bodyStr = viewItem.get("body").toString();
        // The stored view body is a JSON string; it is parsed into a Map so it is returned as an
        // object, not as text.
        Map body = JSONObject.parseObject(bodyStr, Map.class);

        // Field metadata comes from the process model for this device type, which is the same
        // model excelExport and excelImportData use.
        String processModelName = (String) rs.call("getProcessModelName", deviceType);
        Map<String, Object> fields = (Map<String, Object>)rs.getMeta().get(processModelName).call("getModelFields");
        Map<String, Object> result = new HashMap<>();
        result.put("fields", fields);

        // The result shape is {fields, views: {<view type>: {view_id: <view key>, body}}}. Given
        // the filter, the view type is "grid".
        Map<String, Object> grid = new HashMap<>();
        grid.put("view_id", viewItem.get("key"));
        grid.put("body", body);
        Map<String, Object> views = new HashMap<>();
        views.put(viewItem.get("type").toString(), grid);
        result.put("views", views);
        return result;
    }

    public List<String> getExportProperty() {
        throw new AppException("没实现导出功能");
    }

    /**
    * @Title: getDefaultTagValue
    * @Description: 根据字段默认值和属性数据类型生成测点默认值
    * @param rs 所属记录集
    * @return Map
    */
    public Map<String, Object> getDefaultTagValue(RecordSet rs, Map<String, Object> propertyItem, Map<String, Object> fields) {
        // Starts from the process model's field metadata. A field with a non-null defaultValue
        // gets it. Boolean defaults go through parseBoolean, so any text other than "true" in any
        // case becomes false. A non-blank List default is parsed as a JSON string array.
        Map<String, Object> result = new HashMap<>();
        List<String> readOnlyProperty = Arrays.asList("DeviceType", "EntityId", "PropertyName", "CustomPropertyId", "DataType");
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String propertyId = entry.getKey();
            Map propertyMap = (Map)entry.getValue();
            if (propertyMap.containsKey("defaultValue") && propertyMap.get("defaultValue") != null) {
                if ("Boolean".equals(propertyMap.get("dataType"))) {
                    result.put(propertyId, Boolean.parseBoolean(propertyMap.get("defaultValue").toString()));
                } else if("List".equals(propertyMap.get("dataType")) && StringUtils.isNotBlank(propertyMap.get("defaultValue").toString())) {
                    result.put(propertyId, JSONObject.parseArray(propertyMap.get("defaultValue").toString(), String.class));
                } else {
                    result.put(propertyId, propertyMap.get("defaultValue"));
                }
            } else {
                // Fields without a default are written as explicit null, except the five identity
                // and display fields. Leaving those out means addTagDefaultList's putAll does not
                // wipe the CustomPropertyId, EntityId and DataType already set on its new tag.
                if (!readOnlyProperty.contains(propertyId)) {
                    result.put(propertyId, null);
                }
            }
        }
        
        // 根据物实体属性获取数据类型和属性名
        //属性名
        String CustomPropertyId = propertyItem.get("CustomPropertyId").toString();
        Boolean startWithNumber = Character.isDigit(CustomPropertyId.charAt(0));
        if (startWithNumber) {
            CustomPropertyId = "property" + CustomPropertyId;
        }
        result.put("Name", CustomPropertyId);
        //地址数据类型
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
    * @Title: excelExport
    * @Description: 文件导出
    * @param rs 所属记录集
    * @return void
    */
    @MethodService(description = "文件导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // DeviceType and EntityId are both required in the filter: the first selects the process
        // model, and the second is required again inside getAllTagList.
        String deviceType = (String) FilterParamsUtils.getParamsFromFilter(filter, "DeviceType");
        if (StringUtils.isBlank(deviceType)) {
            throw new AppException("请先选择设备类型");
        }
        String entityId = (String) FilterParamsUtils.getParamsFromFilter(filter, "EntityId");
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数有误，请先选择实体");
        }
        // Goes through rs.call to the model's own searchTagsList, with up to 100000 rows from
        // offset 0, so the export holds the same rows the grid shows.
        List<Map<String, Object>> tags = (List<Map<String, Object>>)rs.call("searchTagsList", filter, Arrays.asList("*"), 100000, 0, null);
        if (tags == null || tags.size() == 0) {
            throw new AppException("该设备没有测点属性，无法导出");
        } else {
            // Rows without a CustomPropertyId are dropped. The system tag rows carry "sie_online"
            // or "sie_workStatus", so they stay.
            tags = tags.stream().filter(bean -> {
                    return StringUtils.isNotBlank((String) bean.get("CustomPropertyId"));
                }).collect(Collectors.toList());
            // An optional CustomPropertyId list in the filter narrows the export to those
            // properties. If that leaves nothing, the export fails rather than writing an empty
            // sheet.
            List<String> customPropertyIds = (List<String>) FilterParamsUtils.getParamsFromFilter(filter,
                    "CustomPropertyId");
            if (customPropertyIds != null && customPropertyIds.size() > 0) { // 需要登记物实体属性存在的测点
                tags = tags.stream()
                        .filter(bean -> bean.get("CustomPropertyId") != null
                                && customPropertyIds.indexOf((String) bean.get("CustomPropertyId")) >= 0)
                        .collect(Collectors.toList());
                if (tags.size() == 0) {
                    throw new AppException("需选择已存在的属性导出，无法导出");
                }
            }

            // The process model supplies the export columns, the header text for each column and
            // the enum tables that turn stored values into labels.
            String processModel = (String)rs.call("getProcessModelName", deviceType);
            List<String> exportProperties = (List<String>)rs.getMeta().get(processModel).call("getExportProperty");
            Map<String, Object> fieldData = (Map<String, Object>)rs.getMeta().get(processModel).call("getModelFields");
            Map<String, List<Map<String, Object>>> fieldEnums = ModelFieldUtils.getFieldEnums(fieldData);
            List<Map<String, Object>> tagResult = new ArrayList<>();
            for (Map<String, Object> tagItem : tags) {
                // Replaces inapplicable cells with "N/A" or blanks according to the row's
                // AddressDataType before the columns are read.
                tagItem = getJsonBeforeExport(rs, tagItem);
                // A LinkedHashMap keeps the columns in exportProperties order, so every row lines
                // up with the header.
                Map<String, Object> resultItem = new LinkedHashMap<>();
                for (String property : exportProperties) {
                    String tagName = (String)rs.getMeta().get(processModel).call("getExcelHeadDisplayName", property);
                    if(tagItem.containsKey(property)) {
                        // ValueTable is written as JSON text, and "{}" when it is null or blank.
                        if("ValueTable".equals(property)) {
                            if (tagItem.get("ValueTable") != null && StringUtils.isNotBlank(tagItem.get("ValueTable").toString())) {
                                resultItem.put(tagName, JSONObject.toJSONString(tagItem.get("ValueTable")));
                            } else {
                                resultItem.put(tagName, JSONObject.toJSONString(new HashMap<>()));
                            }
                        } else if ("IsSaveInitValue".equals(property)) {
                            // IsSaveInitValue is written as its string form instead of going
                            // through an enum label.
                            resultItem.put(tagName, tagItem.get(property).toString());
                        } else {
                            Object labelValue = ModelFieldUtils.getLabel(property, tagItem.get(property), fieldEnums);
                            resultItem.put(tagName, labelValue);
                        }
                        
                    } else {
                        // A property the row lacks still gets a null cell, so every row has the
                        // same set of columns.
                        resultItem.put(tagName, null);
                    }
                }
                tagResult.add(resultItem);
            }
            Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
            exportDatas.put("Sheet1", tagResult);
            // Writes a single sheet named "Sheet1", using the current time in milliseconds as the
            // file name. Its validation rules come from getValidationMap under the same sheet
            // name.
            rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, null, getValidationMap(rs));
        }
    }

    /**
    * @Title: getValidationMap
    * @Description: 获取验证信息
    * @param rs 所属记录集
    * @return Map
    */
    @MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        // Puts the constant validation map under "Sheet1", matching the sheet name excelExport
        // writes.
        return new HashMap<String, Map<String, List<Object>>>() {
            {
                put("Sheet1", AccessOpcuaConstant.MODEL_VALIDATION_MAP);
            }
        };
    }

    /**
    * @Title: excelImportData
    * @Description: 工程配置Excel导入
    * @param rs 所属记录集
    * @param FileId
    * @param DeviceType
    * @param EntityId
    * @return String
    */
    @MethodService(description = "工程配置Excel导入")
    public String excelImportData(RecordSet rs, String FileId, String DeviceType, String EntityId) {
        // All three arguments are required; a blank one raises ArgumentNullException before the
        // file is read.
        if (StringUtils.isBlank(FileId)) {
            throw new ArgumentNullException("FileId不能为空");
        }
        if (StringUtils.isBlank(DeviceType)) {
            throw new ArgumentNullException("设备类型不能为空");
        }
        if (StringUtils.isBlank(EntityId)) {
            throw new ArgumentNullException("EntityId不能为空");
        }
        // fileImport returns sheet name to rows. A workbook with more than one sheet is rejected
        // before any row is processed.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>)rs.getMeta()
                .get("iiot_importexportexcel").call("fileImport", FileId);
        Set<String> sheetKeys = fileMap.keySet();
        if (sheetKeys.size() > 1) {
            throw new AppException("excel暂只支持一个sheet");
        }
        // The attachment's display name is read only so it can be stored with any import error
        // record.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", FileId),
                Arrays.asList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + FileId);
        }
        String fileName = (String) fileResult.get(0).get("name");
        List<Map<String, Object>> errorData = new LinkedList<>();
        List<Map<String, Object>> successData = new LinkedList<>();
        String result = "";
        Integer successCount = 0;
        String sheetName = "";
        // With at most one sheet, this loop just takes that sheet's name.
        for (String sheetNameItem : sheetKeys) {
            sheetName = sheetNameItem;
        }
        List<Map<String, Object>> excelList = fileMap.get(sheetName);
        //读取字段的值的其他信息（转义值，默认值等等）
        String processModel = (String)rs.call("getProcessModelName", DeviceType);
        Map<String, Object> fields = (Map<String, Object>)rs.getMeta().get(processModel).call("getModelFields");
        Map<String, List<Map<String, Object>>> fieldEnums = ModelFieldUtils.getFieldEnums(fields);
        int i = 1;
        List<Map<String, Object>> existIoTagList = null;
        // 避免重复创建相同的名称
        Filter filter = Filter.equal("EntityId", EntityId);
        filter.and(Filter.equal("DeviceType", DeviceType));
        existIoTagList = rs.search(filter, Arrays.asList("id", "EntityId", "CustomPropertyId", "Name"), 100000, 0, null);
        // Each row is saved on its own. A failure is recorded and the loop continues, so rows
        // saved earlier stay saved.
        for (Map<String, Object> excelDataItem : excelList) {
            try {
                List<Map<String, Object>> iotagList = new ArrayList<>();
                //单条记录转换成工程配置
                Map<String, Object> iotagItem = new LinkedHashMap<>();
                iotagItem.put("EntityId", EntityId);
                // The PropertyName column is display-only and not stored, so it is removed before
                // the headers are mapped.
                excelDataItem.remove(TagNameEnums.PropertyName.getName());
                for (Map.Entry<String, Object> entry : excelDataItem.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // The process model maps each header to a field name; a header with no mapping
                    // is ignored.
                    String property = (String)rs.getMeta().get(processModel).call("getExcelHeadValue", key);
                    if (StringUtils.isBlank(property)) {
                        continue;
                    }
                    value = ModelFieldUtils.getValue(property, value, fieldEnums);
                    iotagItem.put(property, value);
                }
                iotagItem.put("DeviceType", DeviceType);
                iotagList.add(iotagItem);
                // Goes through rs.call with a one-row list and the shared prefetched tags, so each
                // row gets the full cron check, filtering and update-or-create matching.
                rs.call("batchSaveWithExistTags", iotagList, existIoTagList);
                successCount = successCount + 1;
            } catch (Exception e) {
                // The error row puts the message column first and then the original cells, so the
                // error file mirrors the input with one extra leading column.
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
        // Errors are stored as one iiot_import_error record holding a "Sheet1" entry.
        // WriteMapNullValue keeps keys for empty cells in the JSON.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("Sheet1", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {
                {
                    put("source", "iiot_access_opcua_iotags");
                    put("import_file_name", fileName);
                    put("import_ts", new Date());
                    put("error_data", JSON.toJSONString(entityErrorMap, new SerializerFeature[] {SerializerFeature.WriteMapNullValue}));
                }
            });
            // Reports counts only when some rows failed. Example: 10 rows with 2 failures give
            // success 8 and failure 2. A fully successful import returns "".
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }

    /**
    * @Title: getCommentMap
    * @Description: 获取描述信息
    * @param rs 所属记录集
    * @return Map
    */
    @MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        return null;
    }

    /**
    * @Title: save
    * @Description: 保存工程配置
    * @param rs 所属记录集
    * @param values 工程配置
    * @return Boolean
    */
    @MethodService(name = "save", description = "保存工程配置", auth = "save")
    public Boolean save(RecordSet rs, Map<String, Object> values) {
        // EntityId is required; it is stamped onto both the edge config and every tag below.
        String entityId = (String) values.get("EntityId");
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("物实体id不能为空");
        }
        // 1. 保存配置 2.保存批量测点
        if (values.containsKey("edgeConfig") && values.get("edgeConfig") != null) {
            Map<String, Object> edgeConfig = (Map<String, Object>) values.get("edgeConfig");
            if (!edgeConfig.isEmpty()) {
                edgeConfig.put("EntityId", entityId);
                List<Map<String, Object>> edgeConfigList = new ArrayList<>();
                edgeConfigList.add(edgeConfig);
                rs.getMeta().get("iiot_config_iolink_device").call("saveConfig", edgeConfigList);
            }
        }
        // Each tag gets the top-level DeviceType and EntityId, overwriting whatever the tag held.
        // The list then goes through batchSave, which runs cron checks, filtering and matching.
        // The method returns true whenever no exception is thrown.
        if (values.containsKey("io_tags") && values.get("io_tags") != null) {
            List<Map<String, Object>> ioTags = (List<Map<String, Object>>) values.get("io_tags");
            if (ioTags.size() > 0) {
                for (Map<String, Object> map : ioTags) {
                    map.put("DeviceType", values.get("DeviceType"));
                    map.put("EntityId", entityId);
                }
                rs.getMeta().get("iiot_access_opcua_iotags").call("batchSave", ioTags);
            }
        }
        return true;
    }

    // 根据设备类型获取处理模型名称
    public String getProcessModelName(RecordSet rs, String deviceType) {
        // Delegates to IoTagViewEnums. Other methods here reach it through rs.call, passing only
        // the device type.
        return IoTagViewEnums.getProcessModelName(deviceType);
    }

    // 根据设备类型获取列表视图键
    public String getGridViewKey(RecordSet rs, String deviceType) {
        // Delegates to IoTagViewEnums; getLoadView uses the returned key to find the grid view in
        // ui_view_seed.
        return IoTagViewEnums.getGridViewKey(deviceType);
    }

    /**
    * @Title: addTagDefaultList
    * @Description: 为尚未配置测点的物实体属性补充默认测点
    * @param rs 所属记录集
    * @param entityId
    * @param deviceType
    * @param existTagList
    * @return List<Map<String,Object>>
    */
    private List<Map<String, Object>> addTagDefaultList(RecordSet rs, String entityId, String deviceType, List<Map<String,Object>> existTagList) {
        // A null list is treated as empty. Default tags are appended to the list passed in, so the
        // caller's list is changed.
        if (existTagList == null) {
            existTagList = new ArrayList<>();
        }
        String processModelName = (String) rs.call("getProcessModelName", deviceType);
        Map<String, Object> fields = (Map<String, Object>)rs.getMeta().get(processModelName).call("getModelFields");
        //获取当前实体对应模型的属性列表
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) { //物模型不存在
            return existTagList;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (CollectionUtils.isEmpty(propertyMetas)) { // 无物模型属性
            return existTagList;
        }
        // Uses the same active, non-system property filter as getAllTagList, minus the data type
        // condition.
        Filter filterByProperty = Filter.equal("entity_id", entityId);
        filterByProperty.and(Filter.notIn("custom_property_id", AccessOpcuaConstant.getSysProperty()));
        filterByProperty.and(Filter.equal("property_source", "1"));
        filterByProperty.and(Filter.equal("status", "1"));
        List<String> propertiesByEntity = Arrays.asList("name", "custom_property_id", "data_type", "labels");
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(filterByProperty, propertiesByEntity, 100000, 0, "id");
        if (propertyList == null) {
            propertyList = new ArrayList<>();
        }
        // i advances for every property row except those skipped as device system properties. A
        // new tag's AddressRegNo is therefore its 1-based position among the remaining rows.
        // Example: p1 already has a tag and p2 does not, so p2 gets "2".
        int i = 1;
        for (Map<String, Object> propertyData : propertyList) {
            String customPropertyId = propertyData.get("custom_property_id").toString();
            if (AccessOpcuaConstant.isDeviceSysProperty(customPropertyId)) {
                continue;
            }
            String dataType = propertyData.get("data_type").toString();
            Boolean existProperty = false;
            //过滤出一些集中式配置中已经存在的测点，如果已经存在了，就忽略，否则创建新的测点
            for (Map<String, Object> existTag : existTagList) {
                String existCustomPropertyId = (String) existTag.get("CustomPropertyId");
                if (customPropertyId.equals(existCustomPropertyId)) {
                    existProperty = true;
                }
            }
            if (!existProperty) {
                Map<String, Object> newTag = new HashMap<String, Object>();
                newTag.put("CustomPropertyId", customPropertyId);
                newTag.put("EntityId", entityId);
                newTag.put("DataType", dataType);
                String labels = (String) propertyData.get("labels");
                if (StringUtils.isNotBlank(labels)) {
                    newTag.put("ExtendedDomain", labels);
                }
                // Defaults come through rs.call to getDefaultTagValue and are merged over newTag.
                // The identity fields survive because getDefaultTagValue leaves them out.
                Map<String, Object> defaultTagValue = (Map<String, Object>)rs.call("getDefaultTagValue", newTag, fields);
                if (defaultTagValue != null) {
                    // Device types listed in NO_REGNO_DEVICETYPE get no AddressRegNo.
                    if (!AccessOpcuaConstant.NO_REGNO_DEVICETYPE.contains(deviceType)) {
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
    * @Title: getJsonBeforeExport
    * @Description: 导出前处理不需要展示的属性
    * @param rs 所属记录集
    * @param rowData excel行数据
    * @return Map
    */
    private Map<String, Object> getJsonBeforeExport(RecordSet rs, Map<String, Object> rowData) {
        // Changes the row in place according to its AddressDataType. Digits apply only to the
        // Double and Float tag types and are "N/A" for every other type.
        List<String> hasDigitsAddressDataType = Arrays.asList(IoTagDataTypeEnums.DoubleIOTag.getDataType(), IoTagDataTypeEnums.FloatIOTag.getDataType());
        if (!hasDigitsAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("Digits", "N/A");
        }

        // Bool, String, DateTime and Dynamic tags show "N/A" for deadband. Other types get 0 when
        // the deadband is null or blank.
        List<String> noDeadbandAddressDataType = Arrays.asList(IoTagDataTypeEnums.BoolIOTag.getDataType(), IoTagDataTypeEnums.StringIOTag.getDataType(),
                IoTagDataTypeEnums.DateTimeIOTag.getDataType(), IoTagDataTypeEnums.DynamicIOTag.getDataType());
        if (noDeadbandAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("ReportModeDeadband", "N/A");
        } else {
            if(rowData.get("ReportModeDeadband") == null || StringUtils.isBlank(rowData.get("ReportModeDeadband").toString())) {
                rowData.put("ReportModeDeadband", 0);
            }
        }

        // Bool, String and Dynamic tags have no numeric range, so both Min and Max show "N/A".
        List<String> noMaxValueAddressDataType = Arrays.asList(IoTagDataTypeEnums.BoolIOTag.getDataType(), IoTagDataTypeEnums.StringIOTag.getDataType(),
                IoTagDataTypeEnums.DynamicIOTag.getDataType());
        if (noMaxValueAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("MinValue", "N/A");
            rowData.put("MaxValue", "N/A");
        }

        // Engineering limits are blanked for the same types plus DateTime.
        List<String> noEngineAddressDataType = Arrays.asList(IoTagDataTypeEnums.BoolIOTag.getDataType(), IoTagDataTypeEnums.StringIOTag.getDataType(),
                IoTagDataTypeEnums.DynamicIOTag.getDataType(), IoTagDataTypeEnums.DateTimeIOTag.getDataType());
        if (noEngineAddressDataType.contains(rowData.get("AddressDataType"))) {
            rowData.put("MaxEngineerValue", "");
            rowData.put("MinEngineerValue", "");
        }
        return rowData;
    }

}
