/*
 * Defines the stored detail record that ties an edge project and an engine tag to a thing entity
 * and one of its properties, together with its reporting settings: value-change, timer and custom
 * flags, dead band, condition script and a cron expression or timer period. The non-stored fields
 * timer_mode, data_type, thing_property_id and tag_name are computed on read, either from cron or
 * from the linked property and tag records. updateBatch validates each cron in the batch and then
 * saves the rows, which can be a mix of updates and creates, before writing one log entry for the
 * tag's project. removeBinding deletes the selected detail records outright.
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

/**
 * 工程Tag
 */
@SDK.Model(
        name = "iiot_edgesync_engintag_detail",
        isAutoLog = Bool.True,
        displayName = "工程Tag",
        type = SDK.Model.ModelType.Buss
)
public class EnginTagDetail extends Model {

    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();

    static Property engintag_id = Property.ManyToOne("iiot_edgesync_engintag").displayName("EnginTag");

    static Property thing_entity = Property.ManyToOne("iiot_thing_entity").displayName("物实体").tooltips("请选择物实体");

    static Property thing_property = Property.ManyToOne("iiot_thing_property").displayName("属性点");

    static Property is_report = Property.Boolean().displayName("是否上报").defaultValue(true);

    static Property report_mode = Property.List(String.class).displayName("上报设置").tooltips("请选择上报设置").defaultValue("[\"ValueChanged\"]");

    static Property IsValueChanged = Property.Boolean().displayName("是否值变化上报").defaultValue(Boolean.TRUE);

    static Property IsTimer = Property.Boolean().displayName("是否定时上报").defaultValue(Boolean.FALSE);

    static Property IsCustome = Property.Boolean().displayName("是否自定义上报").defaultValue(Boolean.FALSE);

    static Property consumer_dead_band = Property.Integer().displayName("死区").minValue(0).defaultValue(0);

    static Property condition_type = Property.String().displayName("条件上报类型");

    static Property script = Property.Text().displayName("脚本");

    static Property cron = Property.String().displayName("Cron表达式");

    static Property timer_mode = Property.String().isStore(Bool.False).displayName("定时模式").computeMethod("getTimerMode");

    static Property time_period = Property.Integer().displayName("定时间隔时间（ms）").defaultValue(1000);

    static Property thing_property_id = Property.String().displayName("属性ID").isStore(Bool.False).computeMethod("get_thing_property_id");

    static Property tag_name = Property.String().displayName("Tag名称").isStore(Bool.False).computeMethod("get_tag_name");

    static Property data_type = Property.String().isStore(Bool.False).computeMethod("get_property_data_type").displayName("数据类型");


    /**
     * Example: cron "0 0 * * * ?" gives "cron", while a null, empty or whitespace-only cron gives
     * "cycle".
     */
    public Object getTimerMode(RecordSet rs, String propertyName) {
        String cronStr = rs.getStr("cron");
        return StringUtils.isBlank(cronStr) ? "cycle" : "cron";
    }

    public String get_property_data_type(RecordSet rs, String propertyName) {
        // Expects the relation to come back as a RecordSet that is empty when nothing is linked,
        // so that any() returns false and null is returned.
        RecordSet property = (RecordSet) rs.get("thing_property");
        return property.any() ? property.getStr("data_type") : null;
    }

    public String get_tag_name(RecordSet rs, String propertyName) {
        RecordSet engintag = (RecordSet) rs.get("engintag_id");
        return engintag.any() ? engintag.getStr("tag_name") : null;
    }

    public String get_thing_property_id(RecordSet rs, String propertyName) {
        RecordSet property = (RecordSet) rs.get("thing_property");
        return property.any() ? property.getStr("custom_property_id") : null;
    }

    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values) {
        // The cron helper model is looked up once and reused for every row in the loop below.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        // All crons are checked before anything is written, so a single invalid expression aborts
        // the whole batch before any row is saved.
        for (Map<String, Object> value : values) {
            if (value.containsKey("cron") && !Objects.isNull(value.get("cron"))) {
                String cronString = (String) value.get("cron");
                // A null or blank cron is never validated, which lets a row clear its cron.
                if (StringUtils.isBlank(cronString)) {
                    continue;
                }
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        String engintag_id = "";
        // Only the first non-blank engintag_id in the batch is kept, and it is used only to find
        // the project for the log entry.
        for (Map<String, Object> value : values) {
            if (StringUtils.isBlank(engintag_id)) {
                engintag_id = (String) value.get("engintag_id");
            }
            if (value.containsKey("id") && !StringUtils.isBlank((String) value.get("id"))) {
                // A row with a non-blank id updates that record through the base update. A row
                // without one, or with a blank id, has its id key removed and is created on its
                // own.
                rs.browse((String) value.get("id")).callSuper(EnginTagDetail.class, "update", value);
            } else {
                value.remove("id");
                rs.callSuper(EnginTagDetail.class, "create", Arrays.asList(value));
            }
        }

        final RecordSet iiot_edgesync_engintag = rs.getMeta().get("iiot_edgesync_engintag").browse(engintag_id);
        // The project is reached through the tag's edge_id, and belong_smdc on the log entry comes
        // from that project.
        final RecordSet iiot_edgesync = rs.getMeta().get("iiot_edgesync").browse(iiot_edgesync_engintag.getStr("edge_id"));

        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        // This check runs after all rows have been written, so a missing request raises an error
        // with the changes already made.
        if (httpServletRequest == null) {
            throw new AppException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);

        // The log always records the same fixed operation and result text along with the caller's
        // IP.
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

    @SDK.MethodService(description = "批量移除Tag详情绑定关系")
    public Boolean removeBinding(RecordSet rs) {
        String[] ids = rs.getIds();
        if (ids == null || ids.length == 0) {
            throw new AppException("请输入要移除点位的ID信息");
        }
        for (String id : ids) {
            // The records are deleted one by one. IoTag.removeBinding, by contrast, only clears
            // link fields.
            rs.browse(id).delete();
        }
        return true;
    }


}
