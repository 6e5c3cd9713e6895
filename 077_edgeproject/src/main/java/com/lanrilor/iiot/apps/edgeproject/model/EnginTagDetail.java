/*
 * Defines detail rows linking an engineering tag to a thing entity and property, together with
 * their report settings. Computed properties read values from the linked tag and property, and
 * derive the timer mode from whether a cron expression is set. Batch update validates every
 * non-blank cron through iiot_cron_utils before writing any row, then updates or creates rows, and
 * finally logs the operation for the project of the first tag ID found, with the client IP.
 * removeBinding deletes the selected detail rows.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_edgesync_engintag_detail", displayName = "工程Tag")
public class EnginTagDetail extends Model {

    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();
    static Property engintag_id = Property.ManyToOne("iiot_edgesync_engintag").displayName("EnginTag");
    static Property thing_entity = Property.ManyToOne("iiot_thing_entity").displayName("物实体").tooltips("请选择物实体");
    static Property thing_property = Property.ManyToOne("iiot_thing_property").displayName("属性点");
    static Property is_report = Property.Boolean().displayName("是否上报").defaultValue(true);
    /**
     * Default is a JSON list holding the single mode ValueChanged.
     */
    static Property report_mode = Property.List(String.class).displayName("上报设置").tooltips("请选择上报设置").defaultValue("[\"ValueChanged\"]");
    static Property IsValueChanged = Property.Boolean().displayName("是否值变化上报").defaultValue(Boolean.TRUE);
    static Property IsTimer = Property.Boolean().displayName("是否定时上报").defaultValue(Boolean.FALSE);
    static Property IsCustome = Property.Boolean().displayName("是否自定义上报").defaultValue(Boolean.FALSE);
    /**
     * Dead band must be at least 0 and defaults to 0.
     */
    static Property consumer_dead_band = Property.Integer().displayName("死区").minValue(0).defaultValue(0);
    static Property condition_type = Property.String().displayName("条件上报类型");
    static Property script = Property.Text().displayName("脚本");
    static Property cron = Property.String().displayName("Cron表达式");
    /* 定时上报模式：cycle-表示间隔时长上报，cron-表示根据cron表达式上报  */
    static Property timer_mode = Property.String().isStore(Bool.False).displayName("定时模式").computeMethod("getTimerMode");
    static Property time_period = Property.Integer().displayName("定时间隔时间（ms）").defaultValue(1000);
    static Property thing_property_id = Property.String().displayName("属性ID").isStore(Bool.False).computeMethod("get_thing_property_id");
    static Property tag_name = Property.String().displayName("Tag名称").isStore(Bool.False).computeMethod("get_tag_name");
    static Property data_type = Property.String().isStore(Bool.False).computeMethod("get_property_data_type").displayName("数据类型");


    /**
     * A null, empty or whitespace-only cron gives "cycle", anything else "cron"; the expression
     * itself is not checked here.
     */
    public Object getTimerMode(RecordSet rs, String propertyName) {
        String cronStr = rs.getStr("cron");
        return StringUtils.isBlank(cronStr) ? "cycle" : "cron";
    }

    /**
     * Null when no property is linked, otherwise the linked property's data_type.
     */
    public String get_property_data_type(RecordSet rs, String propertyName) {
        RecordSet property = (RecordSet) rs.get("thing_property");
        return property.any() ? property.getStr("data_type") : null;
    }

    public String get_tag_name(RecordSet rs, String propertyName) {
        RecordSet engintag = (RecordSet) rs.get("engintag_id");
        return engintag.any() ? engintag.getStr("tag_name") : null;
    }

    /**
     * Returns the linked property's custom_property_id, or null when no property is linked.
     */
    public String get_thing_property_id(RecordSet rs, String propertyName) {
        RecordSet property = (RecordSet) rs.get("thing_property");
        return property.any() ? property.getStr("custom_property_id") : null;
    }

    /**
     * 批量更新
     */
    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values){
        // Validation runs as a separate pass so that one bad expression throws before any row is
        // written; null or blank cron values are skipped.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        for (Map<String, Object> value : values) {
            if (value.containsKey("cron") && ! Objects.isNull(value.get("cron"))) {
                String cronString = (String) value.get("cron");
                if (StringUtils.isBlank(cronString)) {
                    continue;
                }
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (! validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }

        // Takes engintag_id from the first map that has a non-blank one; the log entry uses only
        // that tag's project even if the maps name different tags.
        String engintag_id = "";
        for (Map<String, Object> value : values) {
            if (StringUtils.isBlank(engintag_id)) {
                engintag_id = (String) value.get("engintag_id");
            }

            // Same update-or-create rule as EnginTag.updateBatch: a non-blank id updates,
            // otherwise the id key is dropped and a row is created.
            if (value.containsKey("id") && !StringUtils.isBlank((String) value.get("id"))) {
                rs.browse((String) value.get("id")).callSuper(EnginTagDetail.class,"update",value);
            } else {
                value.remove("id");
                rs.callSuper(EnginTagDetail.class,"create",Arrays.asList(value));
            }
        }

        RecordSet iiot_edgesync_engintag = rs.getMeta().get("iiot_edgesync_engintag").browse(engintag_id);
        RecordSet iiot_edgesync = rs.getMeta().get("iiot_edgesync").browse(iiot_edgesync_engintag.getStr("edge_id"));
        // The request comes from the current context; this check runs after the row writes above.
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);
        // Records the project's belong_smdc, the current time, a fixed operation name and a
        // success result, with the IP taken from the request.
        rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
            put("belong_smdc", iiot_edgesync.getStr("belong_smdc"));
            put("operation_time", new Date());
            put("operation", "更新Tag点");
            put("result", "成功");
            put("remark", "");
            put("ip", requestIp);
        }});

        return true;
    }

    /**
     * 批量移除Tag详情绑定关系
     */
    @SDK.MethodService(description = "批量移除Tag详情绑定关系")
    public Boolean removeBinding(RecordSet rs) {
        // Unlike EnginTag.removeBinding, every selected detail row is deleted whether or not it
        // has an entity or property bound.
        String[] ids = rs.getIds();
        if (ids == null || ids.length == 0) {
            throw new AppException("请输入要移除点位的ID信息");
        }

        for (String id : ids) {
            rs.browse(id).delete();
        }
        return true;
    }

}
