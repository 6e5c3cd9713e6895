/*
 * Defines the IoTag detail business model. It binds an IoTag point to a thing property and a thing
 * entity, and it holds the reporting settings: value change, timer or cron, custom script and dead
 * band. search widens the requested fields and calls the base search. It then fills the unstored
 * fields thing_entity_id, thing_property_id, data_type and timer_mode using batched lookups on the
 * IoTag and thing property models. updateBatch checks each non-blank cron before saving any row,
 * then writes one operation log entry. update and batchUpdate copy the IoTag's thing_entity_id
 * into thing_entity before delegating, while clear_properties and removeBinding unbind the thing
 * property.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.script.engine.ScriptManager;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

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
import java.util.stream.Collectors;

import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * IO设备_IO点详情表
 * 描述：建立点位与工控机（或/和IO）的绑定关系（与产品属性点创建关系）
 */
@SDK.Model(name = "iiot_edgesync_iotag_detail", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "IoTag详情")
public class IoTagDetail extends Model {

    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();
    static Property iotag_id = Property.ManyToOne("iiot_edgesync_iotag").displayName("IoTag").isDbIndex();
    static Property iotag_name = Property.String().displayName("IOTag名称");
    static Property desc = Property.String().length(500).displayName("描述");
    static Property thing_property = Property.ManyToOne("iiot_thing_property").displayName("属性点");
    /**
     * Not stored; search fills it on each row from the thing_property reference when it is
     * requested.
     */
    static Property thing_property_id = Property.String().displayName("属性点ID").isStore(Bool.False);// 冗余
    static Property is_report = Property.Boolean().displayName("是否上报").defaultValue(true);
    /**
     * The default is a JSON list text, so a new row starts with the single mode ValueChanged.
     */
    static Property report_mode = Property.List(String.class).displayName("上报设置").tooltips("请选择上报设置").defaultValue("[\"ValueChanged\"]");
    static Property IsValueChanged = Property.Boolean().displayName("是否值变化上报").defaultValue(true);
    static Property IsTimer = Property.Boolean().displayName("是否定时上报").defaultValue(false);
    static Property IsCustome = Property.Boolean().displayName("是否自定义上报").defaultValue(false);

    /**
     * The dead band may not be negative, and 0 is the default.
     */
    static Property consumer_dead_band = Property.Integer().displayName("死区").minValue(0).defaultValue(0);
    static Property condition_type = Property.String().displayName("条件上报类型");// 自定义上报规则类型
    static Property script = Property.Text().displayName("脚本"); // 自定义上报
    static Property cron = Property.String().displayName("Cron表达式");
    /**
     * Not stored; getTimerMode and search both derive it from cron.
     */
    static Property timer_mode = Property.String().isStore(Bool.False).displayName("定时模式");
    static Property time_period = Property.Integer().displayName("定时间隔时间（ms）").defaultValue(1000);

    /**
     * Not stored; search looks it up from the data_type of the bound thing property.
     */
    static Property data_type = Property.String().displayName("数据类型").isStore(Bool.False);// 数据类型
    static Property class_type = Property.String().displayName("tag数据类型");

    static Property thing_entity = Property.ManyToOne("iiot_thing_entity").displayName("物实体").tooltips("请选择物实体"); // 物实体
    /**
     * Not stored; search takes it from the referenced IoTag's thing_entity, not from this row's
     * thing_entity field.
     */
    static Property thing_entity_id = Property.String().displayName("属性ID").isStore(Bool.False);// 冗余

    /**
     * A null, empty or whitespace-only cron gives "cycle", and any other cron text gives "cron".
     */
    public Object getTimerMode(RecordSet rs, String field) {
        String cron = rs.getStr("cron");
        return StringUtils.isBlank(cron) ? "cycle" : "cron";
    }

    /**
     * Reads thing_entity_id through the IoTag reference and returns null when that reference set
     * is empty.
     */
    public String get_thing_entity_id(RecordSet rs, String field) {
        RecordSet iotag = (RecordSet) rs.get("iotag_id");
        return iotag.any() ? iotag.getStr("thing_entity_id") : null;
    }

    /**
     * Returns the bound property's custom_property_id, or null when no thing property is bound.
     */
    public String get_property_id(RecordSet rs, String field) {
        RecordSet thing_property = (RecordSet) rs.get("thing_property");
        return thing_property.any() ? thing_property.getStr("custom_property_id") : null;
    }

    /**
     * Returns the bound property's data_type, or null when no thing property is bound.
     */
    public String get_property_data_type(RecordSet rs, String field) {
        RecordSet thing_property = (RecordSet) rs.get("thing_property");
        return thing_property.any() ? thing_property.getStr("data_type") : null;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Extra fields go into a copy so that the caller's list stays as it was passed, and the
        // later checks test only what was actually requested.
        List<String> propertiesCopy = new ArrayList<String>(properties);

        //thing_entity_id字段特殊处理
        if (properties.contains("*") || properties.contains("thing_entity_id")) {
            propertiesCopy.add("thing_entity");
        }

        //thing_property_id字段特殊处理
        if (properties.contains("*") || properties.contains("thing_property_id") || properties.contains("data_type")) {
            // thing_property is the source for both thing_property_id and data_type, so it is
            // fetched when either of them, or "*", is requested.
            propertiesCopy.add("thing_property");
        }

        // The base search returns row maps, which the steps below edit in place before returning
        // the same list.
        List<Map<String, Object>> ioTagDetailMapList = (List<Map<String, Object>>) rs.callSuper(IoTagDetail.class, "search", filter, propertiesCopy, limit, offset, order);

        // A null or empty result skips all enrichment and is returned unchanged.
        if (CollectionUtils.isNotEmpty(ioTagDetailMapList)) {
            //thing_entity_id字段特殊处理
            if (properties.contains("*") || properties.contains("thing_entity_id")) {
                // Distinct non-blank IoTag ids are collected so that all IoTags are read in one
                // query instead of one query per row.
                Set<String> ioTagIdSet = ioTagDetailMapList.stream().map(m -> MapUtils.getString(m, "iotag_id")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                RecordSet ioTagRs = rs.getMeta().get("iiot_edgesync_iotag");
                // The very large limit lets this single query return every IoTag in the id set.
                List<Map<String, Object>> ioTagMapList = ioTagRs.search(Filter.in("id", ioTagIdSet), Arrays.asList("id", "thing_entity"), 1000000, 0, "");
                Map<String, String> ioTagId2EntityIdMap = new HashMap<>();
                for (Map<String, Object> ioTagMap : ioTagMapList) {
                    String ioTagId = MapUtils.getString(ioTagMap, "id");
                    Object thingEntity = ioTagMap.get("thing_entity");
                    // The reference can arrive either as a map whose value key holds the id, or as
                    // a plain string. For example, {value:"E1"} maps to "E1", and any other form
                    // maps to "".
                    if (thingEntity instanceof Map) {
                        ioTagId2EntityIdMap.put(ioTagId, MapUtils.getString((Map<String, Object>) thingEntity, "value"));
                    } else if (thingEntity instanceof String) {
                        ioTagId2EntityIdMap.put(ioTagId, thingEntity.toString());
                    } else {
                        ioTagId2EntityIdMap.put(ioTagId, "");
                    }
                }
                for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                    // A row whose IoTag is missing from the lookup gets null here, because
                    // MapUtils.getString returns null for an absent key.
                    ioTagDetailMap.put("thing_entity_id", MapUtils.getString(ioTagId2EntityIdMap, MapUtils.getString(ioTagDetailMap, "iotag_id")));
                }
            }

            //thing_property_id字段特殊处理
            if (properties.contains("*") || properties.contains("thing_property_id")) {
                for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                    Object thingProperty = ioTagDetailMap.get("thing_property");
                    if (thingProperty instanceof Map) {
                        // For a map reference the label text is copied, and a plain string is
                        // copied as is. Any other form becomes "", which the WorkState step below
                        // treats as unbound.
                        ioTagDetailMap.put("thing_property_id", MapUtils.getString((Map<String, Object>) thingProperty, "label"));
                    } else if (thingProperty instanceof String) {
                        ioTagDetailMap.put("thing_property_id", thingProperty);
                    } else {
                        ioTagDetailMap.put("thing_property_id", "");
                    }
                }
            }

            //data_type字段特殊处理
            if (properties.contains("*") || properties.contains("data_type")) {
                // First pass: gather the ids of all bound properties so that their data types can
                // be fetched in one query.
                Set<String> propertyIdSet = new HashSet<>();
                for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                    Object thingProperty = ioTagDetailMap.get("thing_property");
                    if (thingProperty instanceof Map) {
                        propertyIdSet.add(MapUtils.getString((Map<String, Object>) thingProperty, "value"));
                    } else if (thingProperty instanceof String) {
                        propertyIdSet.add(thingProperty.toString());
                    }
                }
                RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
                List<Map<String, Object>> propertyMapList = propertyRs.search(Filter.in("id", propertyIdSet), Arrays.asList("id", "data_type"), 1000000, 0, "");
                Map<String, String> propertyId2DataTypeMap = new HashMap<>();
                for (Map<String, Object> propertyMap : propertyMapList) {
                    propertyId2DataTypeMap.put(MapUtils.getString(propertyMap, "id"), MapUtils.getString(propertyMap, "data_type"));
                }
                // Second pass: set data_type from the lookup. A bound id that was not found gives
                // null, and an unbound row gives "". For example, a row whose thing_property is
                // {value:"P7"}, where P7 has data_type "Float", gets "Float".
                for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                    Object thingProperty = ioTagDetailMap.get("thing_property");
                    if (thingProperty instanceof Map) {
                        String propertyId = MapUtils.getString((Map<String, Object>) thingProperty, "value");
                        ioTagDetailMap.put("data_type", MapUtils.getString(propertyId2DataTypeMap, propertyId));
                    } else if (thingProperty instanceof String) {
                        String propertyId = thingProperty.toString();
                        ioTagDetailMap.put("data_type", MapUtils.getString(propertyId2DataTypeMap, propertyId));
                    } else {
                        ioTagDetailMap.put("data_type", "");
                    }
                }
            }

            //timer_mode字段特殊处理
            if (properties.contains("*") || properties.contains("timer_mode")) {
                // Applies the same rule as getTimerMode to every row of a list result.
                for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                    String cron = MapUtils.getString(ioTagDetailMap, "cron");
                    if (StringUtils.isNotBlank(cron)) {
                        ioTagDetailMap.put("timer_mode", "cron");
                    } else {
                        ioTagDetailMap.put("timer_mode", "cycle");
                    }
                }
            }

            //首个System_WorkState点位未绑定属性点时赋默认值
            for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                if (ioTagDetailMap.containsKey("iotag_name") && ioTagDetailMap.get("iotag_name") != null) {
                    String ioTagName = ioTagDetailMap.get("iotag_name").toString();
                    if (ioTagName.endsWith(".System_WorkState")) {
                        // The default applies when thing_property_id is null or empty. The "*" or
                        // thing_property_id branch above stores "" rather than null for an unbound
                        // row, so both cases count as unbound.
                        if (StringUtils.isEmpty(MapUtils.getString(ioTagDetailMap, "thing_property_id"))) {
                            ioTagDetailMap.put("thing_property_id", "sie_workStatus");
                            Map<String, Object> label = new HashMap<>();
                            label.put("label", "System_WorkState");
                            label.put("value", "sie_workStatus");
                            // thing_property is also replaced with a label/value map, so callers
                            // reading either field see the same default binding.
                            ioTagDetailMap.put("thing_property", label);
                        }
                        break;
                    }
                }
            }
        }

        return ioTagDetailMapList;
    }

    /**
     * 批量新增/更新iotag详情
     */
    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> ioTagDetailList) {
        // The cron utility model validates each cron expression before anything is saved.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        for (Map<String, Object> ioTagDetail : ioTagDetailList) {
            String cronField = "cron";
            // A row with no cron key, a null cron or a blank cron skips validation. One invalid
            // cron aborts the whole batch before any row is written, because saving only starts
            // after this loop.
            if (ioTagDetail.containsKey(cronField) && !Objects.isNull(ioTagDetail.get(cronField))) {
                String cron = (String) ioTagDetail.get(cronField);
                if (StringUtils.isBlank(cron)) {
                    continue;
                }
                Boolean validateCron = (Boolean) cronUtils.call("validate", cron);
                if (!validateCron) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cron));
                }
            }
        }
        // iotag_id comes from the first row that has a non-blank value. The single log entry is
        // tied to that IoTag's edge project, and rows for other IoTags add no further log.
        String iotag_id = "";
        for (Map<String, Object> ioTagDetail : ioTagDetailList) {
            if (StringUtils.isBlank(iotag_id)) {
                iotag_id = (String) ioTagDetail.get("iotag_id");
            }
            if (ioTagDetail.containsKey("id") && !StringUtils.isBlank((String) ioTagDetail.get("id"))) {
                // Calls the base update directly, so the update override below, which fills
                // thing_entity from the IoTag, does not run for these rows.
                rs.browse((String) ioTagDetail.get("id")).callSuper(IoTagDetail.class, "update", ioTagDetail);
            } else {
                // 新增时移除空的id字段
                ioTagDetail.remove("id");
                // create takes a list, so the single row is wrapped in a one-element list.
                rs.callSuper(IoTagDetail.class, "create", Arrays.asList(ioTagDetail));
            }
        }

        // Follows the chain from the IoTag to its edge project to get the belong_smdc value that
        // the log entry needs.
        RecordSet iiot_edgesync_iotag = rs.getMeta().get("iiot_edgesync_iotag").browse(iotag_id);
        String edge_id = iiot_edgesync_iotag.getStr("edge_id");
        RecordSet iiot_edgesync = rs.getMeta().get("iiot_edgesync").browse(edge_id);
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        // When no request is in the context, this throws after the rows above have already been
        // saved in this call.
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }
        // The client address taken from the request is stored as the log entry's ip.
        String requestIp = IPUtil.getIpAddr(httpServletRequest);
        // One log entry is written per call, with the fixed operation and result texts, however
        // many rows were saved.
        rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
            put("belong_smdc", iiot_edgesync.getStr("belong_smdc"));
            put("operation_time", new Date());
            put("operation", "更新IOTag点");
            put("result", "成功");
            put("remark", "");
            put("ip", requestIp);
        }});

        return true;
    }

    @SDK.MethodService(description = "grovvy脚本进行引用替换关联属性ID")
    public String idMatcher(RecordSet rs, Filter filter, String entity_id) {
        rs.search(filter, Arrays.asList("iotag_name"), 1000, 0, "");
        List<String> tagNames = Arrays.asList("tag1", "tag2", "tag3");
        List<Map<String, Object>> properties = new LinkedList<>();

        properties.add(new LinkedHashMap<String, Object>(){{
            put("name","tag1");
        }});
        properties.add(new LinkedHashMap<String, Object>(){{
            put("name","tag2");
        }});

        // The script builds a map from each tag name to the property with the same name. With
        // tagNames tag1, tag2, tag3 and properties tag1, tag2, the map has keys tag1 and tag2;
        // tag3 has no match and does not appear.
        String scriptCode = "def resultMap = [:]\n\n" +
                "tagNames.each { tagName ->\n" +
                "    properties.each { property ->\n" +
                "        def propertyName = property.get(\"name\")\n" +
                "        if (propertyName == tagName) {\n" +
                "            resultMap[tagName] = property\n" +
                "        }\n" +
                "    }\n" +
                "}\n\n" +
                "return resultMap";
        String scriptCode1 = "def resultMap = [:]\n" +
                "\n" +
                "tagNames.each { tagName ->\n" +
                "    properties.each { property ->\n" +
                "        def propertyName = property.get(\"name\")\n" +
                "        if (propertyName == tagName) {\n" +
                "            resultMap[tagName] = property\n" +
                "        }\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                "return resultMap";

        // The manager is started before execute and stopped in finally, so it is stopped even when
        // the script fails. ScriptException is wrapped in AppException.
        ScriptManager scriptManager = new ScriptManager();
        scriptManager.start();

        try {
            scriptManager.execute(scriptCode, new HashMap<String, Object>(){{
                put("tagNames", tagNames);
                put("properties", properties);
            }});

            int i = 0;
        } catch (ScriptException e) {
            throw new AppException(e);
        } finally {
            scriptManager.stop();
        }

        // The same script runs again in a plain GroovyShell, and this run supplies the return
        // value.
        try {
            // 创建变量绑定
            Binding binding = new Binding();
            // tagNames and properties, which the script reads, are bound with tagName. A failure
            // is rethrown as AppException.
            binding.setVariable("tagName", "IOTag1");
            binding.setVariable("tagNames", tagNames);
            binding.setVariable("properties", properties);
            // 创建GroovyShell实例
            GroovyShell shell = new GroovyShell(binding);
            // 执行脚本
            Object result = shell.evaluate(scriptCode);

            // Groovy prints a map in the form [tag1:[name:tag1], tag2:[name:tag2]], which is the
            // text returned for the sample data above.
            return result.toString();
        } catch (Exception e) {
            throw new AppException(e);
        }
    }

    /**
     * A blank IoTag id returns without touching any record.
     */
    public void clear_properties(RecordSet rs, String iotag_id) {
        if (StringUtils.isBlank(iotag_id)) {
            return;
        }
        // Finds at most 10000 details of the IoTag and clears thing_property on each, with one
        // update per record.
        RecordSet ioTagDetails = rs.find(Filter.equal("iotag_id", iotag_id), 10000, 0, "");
        if (!Objects.isNull(ioTagDetails) && ioTagDetails.any()) {
            for (RecordSet ioTagDetail : ioTagDetails) {
                ioTagDetail.update(new HashMap<String, Object>() {{
                    put("thing_property", null);
                }});
            }
        }
    }

    public void batchUpdate(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Collects the non-blank iotag_id values so that their IoTags can be fetched in one
        // search. A duplicate id only makes the limit larger than needed.
        List<String> ioTagIds = valuesList.stream().map(values -> MapUtils.getString(values, "iotag_id")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(ioTagIds)) {
            List<Map<String, Object>> ioTags = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.in("id", ioTagIds), Collections.singletonList("thing_entity_id"), ioTagIds.size(), 0, "");
            if (CollectionUtils.isNotEmpty(ioTags)) {
                // Each row that has an IoTag found in the lookup gets thing_entity set to that
                // IoTag's thing_entity_id. A row with no iotag_id, or whose IoTag is missing,
                // passes through unchanged.
                for (Map<String, Object> valueItem : valuesList) {
                    String ioTagId = MapUtils.getString(valueItem, "iotag_id");
                    if (StringUtils.isBlank(ioTagId)) {
                        continue;
                    }
                    // Searches the fetched IoTags linearly for each row, so the work grows with
                    // rows times IoTags.
                    Map<String, Object> ioTagItem = ioTags.stream().filter(ioTag -> (ioTagId).equals(MapUtils.getString(ioTag, "id"))).findFirst().orElse(null);
                    if (ioTagItem != null) {
                        String entityId = MapUtils.getString(ioTagItem, "thing_entity_id");
                        valueItem.put("thing_entity", entityId);
                    }
                }
            }
        }
        // The rows, now carrying the filled thing_entity values, go on to the base batchUpdate.
        rs.callSuper(IoTagDetail.class, "batchUpdate", valuesList);
    }

    /**
     * Keeps thing_entity in step with the IoTag whenever values include a non-blank iotag_id. The
     * caller's values map is changed in place.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String ioTagId = MapUtils.getString(values, "iotag_id");
        if (StringUtils.isNotBlank(ioTagId)) {
            List<Map<String, Object>> ioTags = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.equal("id", ioTagId), Collections.singletonList("thing_entity_id"), 1, 0, "");
            // When the IoTag is not found, thing_entity is left as given in values.
            if (CollectionUtils.isNotEmpty(ioTags)) {
                String entityId = MapUtils.getString(ioTags.get(0), "thing_entity_id");
                values.put("thing_entity", entityId);
            }
        }
        return (RecordSet) rs.callSuper(IoTagDetail.class, "update", values);
    }

    @SDK.MethodService(description = "批量移除IO设备详情绑定关系")
    public Boolean removeBinding(RecordSet rs) {
        // The ids come from the records the method was called on, and an empty set is rejected
        // with an error.
        String[] ids = rs.getIds();
        if (ids == null || ids.length == 0) {
            throw new AppException("请输入要移除点位的ID信息");
        }
        for (String detailId : ids) {
            // Each record is updated on its own, and only thing_property is cleared; thing_entity
            // and the report settings are kept.
            rs.browse(detailId).update(new HashMap<String, Object>(){
                {
                    put("thing_property", null);
                }
            });
        }
        return true;
    }
}
