/*
 * Defines the tag detail model, which ties an engineering tag to a thing entity and property and
 * holds its reporting settings: value-change, timer or custom reporting, dead band, and a cron
 * expression or fixed period. Computed, unstored fields read through the links: the timer mode
 * comes from the cron text, and the tag name, property data type and custom property id come from
 * the linked tag and property. updateBatch first checks every non-blank cron string, then upserts
 * the rows, then writes one success entry with the client IP of the current request to the sync
 * log.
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
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ListProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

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
     * The default is JSON array text with a single entry, matching the true default of
     * IsValueChanged.
     */
    static Property report_mode = Property.List(String.class).displayName("上报设置").tooltips("请选择上报设置").defaultValue("[\"ValueChanged\"]");
    static Property IsValueChanged = Property.Boolean().displayName("是否值变化上报").defaultValue(Boolean.TRUE);
    static Property IsTimer = Property.Boolean().displayName("是否定时上报").defaultValue(Boolean.FALSE);
    static Property IsCustome = Property.Boolean().displayName("是否自定义上报").defaultValue(Boolean.FALSE);

    /**
     * The dead band cannot be negative and starts at 0.
     */
    static Property consumer_dead_band = Property.Integer().displayName("死区").minValue(0).defaultValue(0);

    static  Property condition_type = Property.String().displayName("条件上报类型");

    static Property script = Property.Text().displayName("脚本");

    static Property cron = Property.String().displayName("Cron表达式");

    static Property timer_mode = Property.String().isStore(Bool.False).displayName("定时模式").computeMethod("getTimerMode");

    static Property time_period = Property.Integer().displayName("定时间隔时间（ms）").defaultValue(1000);

    static Property thing_property_id = Property.String().displayName("属性ID").isStore(Bool.False).computeMethod("get_thing_property_id");

    static Property tag_name = Property.String().displayName("Tag名称").isStore(Bool.False).computeMethod("get_tag_name");

    static Property data_type = Property.String().isStore(Bool.False).computeMethod("get_property_data_type").displayName("数据类型");

    /**
     * Returns "cycle" when cron is null, empty or whitespace, and "cron" otherwise, so clearing
     * the cron text switches the mode without any stored flag.
     */
    public Object getTimerMode(RecordSet rs,String propertyName){
        String cronStr = rs.getStr("cron");
        if(StringUtils.isBlank(cronStr)){
            return "cycle";
        }
        return "cron";
    }


    /**
     * This lookup and the two below return null, not an empty string, when the link is empty.
     */
    public String get_property_data_type(RecordSet rs,String propertyName){
        RecordSet property = (RecordSet) rs.get("thing_property");
        if(property.any()){
            return property.getStr("data_type");
        }
        return null;
    }

    public String get_tag_name(RecordSet rs,String propertyName){
        RecordSet engintag = (RecordSet) rs.get("engintag_id");
        if(engintag.any()){
            return engintag.getStr("tag_name");
        }
        return null;
    }


    /**
     * Returns the linked property's custom_property_id field, not its record id.
     */
    public String get_thing_property_id(RecordSet rs,String propertyName){
        RecordSet property = (RecordSet) rs.get("thing_property");
        if(property.any()){
            return property.getStr("custom_property_id");
        }
        return null;
    }

    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values){
        // Every cron value is checked before any row is written, so a single invalid expression
        // throws before this method saves anything. Rows without a cron key, or with a null or
        // blank cron, skip validation.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        for (Map<String,Object> value:values) {
            if(!value.containsKey("cron") || Objects.isNull(value.get("cron"))){
                continue;
            }
            else{
                String cronString = (String) value.get("cron");
                //如果前端传递过来的就是空 那么直接跳过
                if(StringUtils.isBlank(cronString)){
                    continue;
                }
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if(!validateResult){
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改",cronString));
                }
            }
        }
        String engintag_id = "";
        // The first non-blank engintag_id in the batch names the tag, and through it the project,
        // used for the log entry. Rows for other tags later in the batch do not change it.
        for (Map<String,Object> value:values) {
            if(StringUtils.isBlank(engintag_id)){
                engintag_id = (String) value.get("engintag_id");
            }
            // Same upsert as in EnginTag: a non-blank id updates that row, and otherwise the id
            // key is removed and a new row is created.
            if(value.containsKey("id") && !StringUtils.isBlank((String)value.get("id"))){
                rs.browse((String)value.get("id")).callSuper(EnginTagDetail.class,"update",value);
            }
            else{
                value.remove("id");
                rs.callSuper(EnginTagDetail.class,"create", Arrays.asList(value));
            }
        }
        RecordSet iiot_edgesync_engintag = rs.getMeta().get("iiot_edgesync_engintag").browse(engintag_id);
        RecordSet iiot_edgesync = rs.getMeta().get("iiot_edgesync").browse(iiot_edgesync_engintag.getStr("edge_id"));
        //请求为空 抛出异常
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        if(httpServletRequest ==null){
            throw new AppException("httpServletRequest为空");
        }
        String requestIp = IPUtil.getIpAddr(httpServletRequest);
        // The log entry records the owning unit copied from the project's belong_smdc, the current
        // time, a fixed operation label and a fixed success result.
        rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String,Object>(){{
            put("belong_smdc",iiot_edgesync.getStr("belong_smdc"));
            put("operation_time",new Date());
            put("operation","更新Tag点");
            put("result","成功");
            put("remark","");
            put("ip",requestIp);
        }});

        return true;
    }





}
