/*
 * Stores the per-IoTag detail rows of an edge project: each row links a tag to a project, an
 * optional thing property and a thing entity, and carries how its value is reported (value change,
 * timer or cron, dead band, script). Several fields are computed on read from linked records
 * rather than stored. Writes go through overrides that copy the IoTag's thing entity onto the row
 * before delegating to the base model. The batch service checks every cron string before writing
 * anything and then records an operation log entry for the owning project. Binding to a thing
 * property is undone by setting the link to null.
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
import java.util.stream.Collectors;

import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_edgesync_iotag_detail", displayName = "IoTag详情", type = SDK.Model.ModelType.Buss)
public class IoTagDetail extends Model {

    /**
     * Every detail must belong to a project; the IoTag link is indexed because rows are looked up
     * by it in clear_properties and the write overrides.
     */
    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();
    static Property iotag_id = Property.ManyToOne("iiot_edgesync_iotag").displayName("IoTag").isDbIndex();
    static Property iotag_name = Property.String().displayName("IOTag名称");
    static Property desc = Property.String().length(500).displayName("描述");
    static Property thing_property = Property.ManyToOne("iiot_thing_property").displayName("属性点");
    /**
     * Not stored: filled on each read by get_property_id from the linked thing property's
     * custom_property_id.
     */
    static Property thing_property_id = Property.String().displayName("属性点ID").isStore(Bool.False).computeMethod("get_property_id");
    static Property is_report = Property.Boolean().displayName("是否上报").defaultValue(true);

    /**
     * The default is a JSON array text holding a single entry, so a new row starts with
     * value-change reporting only.
     */
    static Property report_mode = Property.List(String.class).displayName("上报设置").tooltips("请选择上报设置").defaultValue("[\"ValueChanged\"]");
    static Property IsValueChanged = Property.Boolean().displayName("是否值变化上报").defaultValue(Boolean.TRUE);
    static Property IsTimer = Property.Boolean().displayName("是否定时上报").defaultValue(Boolean.FALSE);
    static Property IsCustome = Property.Boolean().displayName("是否自定义上报").defaultValue(Boolean.FALSE);
    static Property consumer_dead_band = Property.Integer().displayName("死区").minValue(0).defaultValue(0);
    static Property condition_type = Property.String().displayName("条件上报类型");
    static Property script = Property.Text().displayName("脚本");
    static Property cron = Property.String().displayName("Cron表达式");
    /**
     * Derived on read by getTimerMode from whether cron is set, so it cannot be written directly.
     */
    static Property timer_mode = Property.String().isStore(Bool.False).displayName("定时模式").computeMethod("getTimerMode");
    static Property time_period = Property.Integer().displayName("定时间隔时间（ms）").defaultValue(1000);

    /**
     * Read-only mirror of the linked thing property's data_type, recomputed on every read.
     */
    static Property data_type = Property.String().isStore(Bool.False).computeMethod("get_property_data_type").displayName("数据类型");
    static Property class_type = Property.String().displayName("tag数据类型");

    static Property thing_entity = Property.ManyToOne("iiot_thing_entity").displayName("物实体").tooltips("请选择物实体");

    /**
     * Taken from the linked IoTag rather than from this row's own thing_entity link.
     */
    static Property thing_entity_id = Property.String().displayName("属性ID").isStore(Bool.False).computeMethod("get_thing_entity_id");

    /**
     * A blank or null cron gives "cycle" and any other text gives "cron"; for example cron "0 0/5
     * * * * ?" yields "cron", while a row with only time_period 1000 yields "cycle".
     */
    public Object getTimerMode(RecordSet rs, String propertyName) {
        String cronStr = rs.getStr("cron");
        return StringUtils.isBlank(cronStr) ? "cycle" : "cron";
    }

    public String get_thing_entity_id(RecordSet rs, String propertyName) {
        // Null when the row has no linked IoTag, otherwise that IoTag's thing_entity_id.
        RecordSet iotag = rs.get("iotag_id");
        return iotag.any() ? iotag.getStr("thing_entity_id") : null;
    }

    public String get_property_id(RecordSet rs, String propertyName) {
        RecordSet property = rs.get("thing_property");
        return property.any() ? property.getStr("custom_property_id") : null;
    }

    public String get_property_data_type(RecordSet rs, String propertyName) {
        RecordSet property = rs.get("thing_property");
        return property.any() ? property.getStr("data_type") : null;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The base search does the real query; this override only patches the returned maps.
        List<Map<String, Object>> list = rs.callSuper(IoTagDetail.class, "search", filter, properties, limit, offset, order);
        if (list == null) {
            return list;
        }
        // 匹配成功，给thing_property_id  和 thing_property附属性值
        for (Map<String, Object> value:list) {
            if (value.containsKey("iotag_name") && value.get("iotag_name") != null) {
                String name = value.get("iotag_name").toString();
                // Rows named like "X.System_WorkState" with no property bound are shown as bound
                // to the fixed property id sie_workStatus, with a label map shaped like a relation
                // value.
                if (name.endsWith(".System_WorkState")) {
                    if (value.get("thing_property_id") == null) {
                        value.put("thing_property_id", "sie_workStatus");
                        Map<String, Object> label = new HashMap<>();
                        label.put("label", "System_WorkState");
                        label.put("value", "sie_workStatus");
                        value.put("thing_property", label);
                    }
                    // Returns as soon as the first such row is met, so only that row is patched;
                    // with rows A.System_WorkState and B.System_WorkState, only A gets the
                    // default.
                    return list;
                }
            }
        }
        return list;
    }

    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values) {
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        // All cron strings are validated in a first pass, so one bad expression aborts the call
        // before any row is created or updated.
        for (Map<String, Object> value:values) {
            if (value.containsKey("cron") && !Objects.isNull(value.get("cron"))) {
                String cronString = (String) value.get("cron");
                // A blank cron is allowed and skips validation, meaning the row has no cron
                // schedule.
                if (StringUtils.isBlank(cronString)) {
                    continue;
                }
                Boolean validateResult = cronUtils.call("validate", new Object[] {cronString});
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        String iotag_id = "";
        for (Map<String, Object> value:values) {
            // Keeps the first non-blank iotag_id seen; a row whose iotag_id is null leaves it
            // blank, so the next row is tried.
            if (StringUtils.isBlank(iotag_id)) {
                iotag_id = (String) value.get("iotag_id");
            }
            // Rows with a non-blank id are updated in place; all others are created as new rows.
            if (value.containsKey("id") && !StringUtils.isBlank(((String) value.get("id")))) {
                rs.browse(new String[] {(String) value.get("id")}).callSuper(IoTagDetail.class, "update", value);
            } else {
                // Removes an empty id key so the create does not receive a blank id.
                value.remove("id");
                rs.callSuper(IoTagDetail.class, "create", Arrays.asList(value));
            }
        }
        // The project is found through the IoTag of the first row, so all rows are expected to
        // share one project.
        RecordSet iiot_edgesync_iotag = rs.getMeta().get("iiot_edgesync_iotag").browse(new String[] {iotag_id});
        String edge_id = iiot_edgesync_iotag.getStr("edge_id");
        RecordSet iiot_edgesync = rs
                .getMeta()
                .get("iiot_edgesync")
                .browse(new String[] {edge_id});
        // 新加一条日志
        HttpServletRequest httpServletRequest = BaseContextHandler.get("request");
        // The log entry needs the caller's IP; without a current request the call fails after the
        // rows have already been written.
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

    @SDK.MethodService(description = "grovvy脚本进行引用替换关联属性ID")
    public String idMatcher(RecordSet rs, Filter filter, String entity_id) {
        // example
        List<String> tagNames = Arrays.asList("tag1", "tag2", "tag3");

        // Runs the same Groovy text twice: once through the script manager, which is always
        // stopped in the finally block, and once through a plain GroovyShell whose result is
        // returned.
        rs.search(filter, Arrays.asList("iotag_name"), 1000, 0, "");

        List<Map<String, Object>> properties = new LinkedList<>();
        properties.add(new LinkedHashMap<String, Object>() {{
            put("name", "tag1");
        }});
        properties.add(new LinkedHashMap<String, Object>() {{
            put("name", "tag2");
        }});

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
            // The binding sets tagNames and properties, which the script reads.
            // Any exception from evaluation is wrapped as an AppException.
            Binding binding = new Binding();
            binding.setVariable("tagName", "IOTag1");
            binding.setVariable("tagNames", tagNames);
            binding.setVariable("properties", properties);
            GroovyShell shell = new GroovyShell(binding);
            Object result = shell.evaluate(scriptCode);
            // The result map's toString is returned, keyed by tag name; with the lists above it
            // holds tag1 and tag2, and tag3 has no matching property.
            return result.toString();
        }  catch (Exception e) {
            throw new AppException(e);
        }
    }

    public void clear_properties(RecordSet rs, String iotag_id) {
        // A blank IoTag id does nothing, so no detail is unbound by mistake.
        if (StringUtils.isBlank(iotag_id)) { return; }
        // Reads at most 10000 details for the tag; each one found has its property link cleared
        // with its own update.
        RecordSet ioTagDetails = rs.find(Filter.equal("iotag_id", iotag_id), 10000, 0, "");
        if (Objects.isNull(ioTagDetails) || !ioTagDetails.any()) { return; }
        for (RecordSet ioTagDetail:ioTagDetails) {
            ioTagDetail.update(new HashMap<String, Object>() {{
                put("thing_property", null);
            }});
        }
    }

    public void batchUpdate(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 获取iotag_id, 然后去查询thing_entity_id
        // 第二步，根据thing_entity_id更新到当前的数据上
        List<String> ioTagIds = valuesList.stream().map(values -> MapUtils.getString(values, "iotag_id"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(ioTagIds)) {
            List<Map<String, Object>> ioTags =
                    rs.getMeta().get("iiot_edgesync_iotag").search(
                            Filter.in("id", ioTagIds),
                            Collections.singletonList("thing_entity_id"),
                            ioTagIds.size(), 0, "");
            if (CollectionUtils.isNotEmpty(ioTags)) {
                for (Map<String, Object> valueItem : valuesList) {
                    String ioTagId = MapUtils.getString(valueItem, "iotag_id");
                    if (StringUtils.isBlank(ioTagId)) {
                        continue;
                    }
                    // Matches each row to its IoTag by id; for example a row with iotag_id "a" and
                    // an IoTag {id: a, thing_entity_id: e1} is given thing_entity e1.
                    Map<String, Object> ioTagItem = ioTags.stream().filter(ioTag -> ioTagId.equals(MapUtils.getString(ioTag, "id")))
                            .findFirst().orElse(null);
                    // Rows whose IoTag is not found keep whatever thing_entity they already had.
                    if (ioTagItem != null) {
                        String entityId = MapUtils.getString(ioTagItem, "thing_entity_id");
                        valueItem.put("thing_entity", entityId);
                    }
                }
            }
        }
        // The caller's maps are changed in place before the base batch update sees them.
        rs.callSuper(IoTagDetail.class, "batchUpdate", valuesList);
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Only when the update carries an iotag_id is the thing entity refreshed; an update
        // without it leaves thing_entity untouched.
        String ioTagId = MapUtils.getString(values, "iotag_id");
        if (StringUtils.isNotBlank(ioTagId)) {
            List<Map<String, Object>> ioTags =
                    rs.getMeta().get("iiot_edgesync_iotag").search(
                            Filter.equal("id", ioTagId),
                            Collections.singletonList("thing_entity_id"),
                            1, 0, "");
            if (CollectionUtils.isNotEmpty(ioTags)) {
                String entityId = MapUtils.getString(ioTags.get(0), "thing_entity_id");
                values.put("thing_entity", entityId);
            }
        }
        return rs.callSuper(IoTagDetail.class, "update", values);
    }

    @SDK.MethodService(description = "批量移除IO设备详情绑定关系")
    public Boolean removeBinding(RecordSet rs) {
        // Acts on the records the service was called on, so at least one id must be selected.
        String[] ids = rs.getIds();
        if (ids == null || ids.length == 0) {
            throw new AppException("请输入要移除点位的ID信息");
        }
        // Each detail is updated on its own, clearing only its thing property link; the rows
        // themselves are kept.
        for (String detailId : ids) {
            rs.browse(new String[] { detailId })
                    .update(new HashMap<String, Object>() {{
                        put("thing_property", null);
                    }});
        }
        return true;
    }
}
