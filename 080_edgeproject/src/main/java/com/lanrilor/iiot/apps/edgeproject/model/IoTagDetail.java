/*
 * Holds the detail rows of an IoTag: one row per tag point, with its reporting settings (on value
 * change, on a timer by period or cron, or custom by script) and optional links to a thing
 * property and entity. Several read-only fields are computed from the linked property or the
 * parent tag. search gives a fixed property binding to the first row whose tag name ends in
 * .System_WorkState, and update copies the tag's entity onto the row. updateBatch checks every
 * cron string before any write, then creates or updates rows and logs one record; clear_properties
 * is called by IoTag when a tag's entity changes.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_edgesync_iotag_detail", displayName = "IoTag详情")
public class IoTagDetail extends Model {

    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();

    static Property iotag_id = Property.ManyToOne("iiot_edgesync_iotag").displayName("IoTag");

    static Property iotag_name = Property.String().displayName("IOTag名称");

    static Property desc = Property.String().length(500).displayName("描述");

    static Property thing_property = Property.ManyToOne("iiot_thing_property").displayName("属性点");

    static Property thing_property_id = Property.String().displayName("属性点ID").isStore(Bool.False).computeMethod("get_property_id");

    static Property is_report = Property.Boolean().displayName("是否上报").defaultValue(true);

    /**
     * The default is a JSON array text holding a single mode.
     */
    static Property report_mode = Property.List(String.class).displayName("上报设置").tooltips("请选择上报设置").defaultValue("[\"ValueChanged\"]");

    static Property IsValueChanged = Property.Boolean().displayName("是否值变化上报").defaultValue(true);

    static Property IsTimer = Property.Boolean().displayName("是否定时上报").defaultValue(false);

    static Property IsCustome = Property.Boolean().displayName("是否自定义上报").defaultValue(false);

    static Property consumer_dead_band = Property.Integer().displayName("死区").minValue(0).defaultValue(0);

    static Property condition_type = Property.String().displayName("条件上报类型");

    static Property script = Property.Text().displayName("脚本");

    static Property cron = Property.String().displayName("Cron表达式");
    /**
     * Derived by getTimerMode from cron alone; it is not stored.
     */
    static Property timer_mode = Property.String().isStore(Bool.False).displayName("定时模式").computeMethod("getTimerMode");
    /**
     * Period in milliseconds, default 1000.
     */
    static Property time_period = Property.Integer().displayName("定时间隔时间（ms）").defaultValue(1000);

    static Property data_type = Property.String().isStore(Bool.False).computeMethod("get_property_data_type").displayName("数据类型");
    static Property class_type = Property.String().displayName("tag数据类型");


    static Property thing_entity = Property.ManyToOne("iiot_thing_entity").displayName("物实体").tooltips("请选择物实体");

    /**
     * Taken from the parent tag's computed thing_entity_id, not from this row's own thing_entity.
     */
    static Property thing_entity_id = Property.String().displayName("属性ID").isStore(Bool.False).computeMethod("get_thing_entity_id");

    /**
     * Gives "cron" whenever a non-blank cron string is stored and "cycle" otherwise, so a stored
     * time_period is ignored once cron is set.
     */
    public Object getTimerMode(RecordSet rs, String propertyName) {
        String cronStr = rs.getStr("cron");
        return StringUtils.isBlank(cronStr) ? "cycle" : "cron";
    }

    /**
     * null when the row has no parent tag.
     */
    public String get_thing_entity_id(RecordSet rs, String propertyName) {

        RecordSet iotag = (RecordSet) rs.get("iotag_id");
        return iotag.any() ? iotag.getStr("thing_entity_id") : null;
    }

    /**
     * Returns the linked property's custom_property_id rather than its record id; null when no
     * property is linked.
     */
    public String get_property_id(RecordSet rs, String propertyName) {

        RecordSet property = (RecordSet) rs.get("thing_property");
        return property.any() ? property.getStr("custom_property_id") : null;
    }

    public String get_property_data_type(RecordSet rs, String propertyName) {
        RecordSet property = (RecordSet) rs.get("thing_property");
        return property.any() ? property.getStr("data_type") : null;
    }

    //兼容处理 WorkingState必须有
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // For the first row whose iotag_name ends with .System_WorkState, a missing
        // thing_property_id is filled with a fixed id, and thing_property gets a matching
        // label/value pair, so the row reads as bound.
        List<Map<String, Object>> list = (List<Map<String, Object>>) rs.callSuper(null, "search", filter, properties, limit, offset, order);
        if (list != null) {
            for (Map<String, Object> value : list) {
                if (value.containsKey("iotag_name") && value.get("iotag_name") != null) {
                    String name = value.get("iotag_name").toString();
                    if (name.endsWith(".System_WorkState")) {
                        if (value.get("thing_property_id") == null) {
                            value.put("thing_property_id", "sie_workStatus");
                            Map<String, Object> label = new HashMap<>();
                            label.put("label", "System_WorkState");
                            label.put("value", "sie_workStatus");
                            value.put("thing_property", label);
                        }
                        // Stops at the first matching row, even if that row was already bound.
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * All cron strings are validated before any row is written, so one invalid cron rejects the
     * whole batch with nothing changed; a null or blank cron is not checked.
     */
    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values) {
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        for (Map<String, Object> value : values) {
            if (value.containsKey("cron") && !Objects.isNull(value.get("cron"))) {
                String cronString = (String) value.get("cron");
                if (StringUtils.isBlank(cronString)) {
                    continue;
                }
                // Validity is decided by the validate method of the iiot_cron_utils model.
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }

        // Holds the first non-blank iotag_id among the values, used to reach the tag and, through
        // it, the project for the log.
        String iotag_id = "";
        for (Map<String, Object> value : values) {
            if (StringUtils.isBlank(iotag_id)) {
                iotag_id = (String) value.get("iotag_id");
            }

            if (value.containsKey("id") && !StringUtils.isBlank((String) value.get("id"))) {
                rs.browse((String) value.get("id")).callSuper(IoTagDetail.class, "update", value);
            } else {
                // Removes the id key, which may be blank, from the caller's map before create.
                value.remove("id");
                rs.callSuper(IoTagDetail.class, "create", Arrays.asList(value));
            }
        }

        // The project is found through the tag's edge_id, not through any edge_id in the values.
        RecordSet iiot_edgesync_iotag = rs.getMeta().get("iiot_edgesync_iotag").browse(iotag_id);
        String edge_id = iiot_edgesync_iotag.getStr("edge_id");

        RecordSet iiot_edgesync = rs.getMeta().get("iiot_edgesync").browse(edge_id);
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");

        // Checked only after all rows are written, so a missing request raises the error with the
        // changes already made.
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }

        String requestIp = IPUtil.getIpAddr(httpServletRequest);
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

    /**
     * The script maps each tag name to the property map with the same name; with these lists tag1
     * and tag2 match and tag3 does not, so the returned text holds two entries.
     */
    @SDK.MethodService(description = "grovvy脚本进行引用替换关联属性ID")
    public String idMatcher(RecordSet rs, Filter filter, String entity_id) {

        rs.search(filter, Arrays.asList("iotag_name"), 1000, 0, "");

        List<String> tagNames = Arrays.asList("tag1", "tag2", "tag3");
        List<Map<String, Object>> properties = new LinkedList<>();
        properties.add(new LinkedHashMap<String, Object>(){{put("name", "tag1");}});
        properties.add(new LinkedHashMap<String, Object>(){{put("name", "tag2");}});

        String scriptCode = "def resultMap = [:]\n" +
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

        ScriptManager scriptManager = new ScriptManager();
        // The manager is stopped in finally, so it stops whether the script succeeds or throws; a
        // ScriptException is rethrown as an AppException.
        scriptManager.start();

        try {
            scriptManager.execute(scriptCode, new HashMap<String, Object>() {{
                put("tagNames", tagNames);
                put("properties", properties);
            }});
            int i = 0;
        } catch (ScriptException e) {
            throw new AppException(e);
        } finally {
            scriptManager.stop();
        }

        try {
            // Evaluated with tagName, tagNames and properties bound, so the script's references to
            // tagNames and properties are resolved from this binding alone.
            Binding binding = new Binding();
            binding.setVariable("tagName", "IOTag1");
            binding.setVariable("tagNames", tagNames);
            binding.setVariable("properties", properties);

            GroovyShell shell = new GroovyShell(binding);

            Object result = shell.evaluate(scriptCode);
            return result.toString();
        } catch (Exception e) {
            throw new AppException(e);
        }
    }

    /**
     * Sets thing_property to null on each detail row of the given tag, up to 10,000 rows, with one
     * update per row; a blank id or a tag with no rows changes nothing.
     */
    public void clear_properties(RecordSet rs, String iotag_id) {
        if (StringUtils.isBlank(iotag_id)) {
            return;
        }

        RecordSet ioTagDetails = rs.find(Filter.equal("iotag_id", iotag_id), 10000, 0, "");
        if (!Objects.isNull(ioTagDetails) && ioTagDetails.any()) {
            for (RecordSet ioTagDetail : ioTagDetails) {
                ioTagDetail.update(new HashMap<String, Object>() {{
                    put("thing_property", null);
                }});
            }
        } else {
            return;
        }
    }

    //编辑时，设置thing_entity值为关联的ioTag的thing_entity_id
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The entity is copied only when the values carry a non-blank iotag_id. The tag's computed
        // thing_entity_id is read through search, and an unknown tag leaves the values as they
        // are; the caller's map is modified in place.
        String ioTagId = MapUtils.getString(values, "iotag_id");
        if (StringUtils.isNotBlank(ioTagId)) {
            List<Map<String, Object>> ioTags = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.equal("id", ioTagId), Collections.singletonList("thing_entity_id"), 1, 0, "");
            if (CollectionUtils.isNotEmpty(ioTags)) {
                String entityId = MapUtils.getString(ioTags.get(0), "thing_entity_id");
                values.put("thing_entity", entityId);
            }
        }
        return (RecordSet) rs.callSuper(IoTagDetail.class, "update", values);
    }
}
