/*
 * Mirrors alarm send policies into a data model used as a cache. The policy model
 * "iiot_message_sendpolicy_alarm" is read in pages, and each page is written into this model. The
 * overridden create and update turn list-valued alarm_type, thing_entity_ids and channel_configs
 * into JSON strings before the framework's own create or update runs. initAllAlarmPolicyCache
 * drives the refresh: for each page it deletes the cached records that have the page's ids, then
 * recreates them. type_key, type_value and trigger_condition are not stored; trigger_condition is
 * computed by get_trigger_condition.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_message_sendpolicy_alarm_cache", type = SDK.Model.ModelType.Data, displayName = "报警发送策略缓存模型")
public class AlarmSendPolicyCache extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmSendPolicyCache.class);

    /** 策略类型key */
    static Property type_key =
        Property.String().isStore(Bool.False).displayName("策略类型key").defaultValue("alarm");
    /** 名称 */
    static Property type_value =
        Property.String().isStore(Bool.False).displayName("策略类型名称").defaultValue("报警");
    /** 触发条件描述 */
    static Property trigger_condition =
        Property.String().isStore(Bool.False).displayName("触发条件").computeMethod("get_trigger_condition");

    /** 策略名称 */
    static Property name = Property.String().displayName("策略名称").length(128).isRequired();
    /** 报警级别 */
    static Property alarm_type = Property.String().displayName("报警级别").isRequired();
    /** 报警类型 */
    static Property alarm_class = Property.Enum().displayName("报警类型").values(new HashMap<String,String>(){{put("1","物实体触发报警");put("2","物实体解除报警");put("3","物实体触发报警+解除报警");}}).defaultValue("3");
    /** 应用全实体 */
    static Property use_all_entity = Property.Boolean().displayName("应用全实体").defaultValue(false);
    /** 需要监听的设备实体ID集合 */
    static Property thing_entity_ids = Property.String().length(1000000).displayName("需要监听的设备实体ID集合");
    /** 描述： */
    static Property desc = Property.String().displayName("描述").length(500);
    /** 启用状态：1启用，0停用 */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String,String>(){{put("1","启用");put("0","停用");}}).defaultValue("1");
    /** 消息接收组 */
    static Property receive_group_ids = Property.List(String.class).displayName("消息接收组").isRequired();
    /** 渠道配置 */
    static Property channel_configs = Property.String().length(5000).displayName("渠道配置").isRequired();

    /**
     * The cache stores alarm_type, thing_entity_ids and channel_configs as String columns, while
     * the policy model holds lists. Non-string values are turned into JSON, e.g. ["1","2"] becomes
     * "[\"1\",\"2\"]". Values that are already strings are kept as they are, so they are not
     * encoded twice.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList){
        // Each map in valuesList is changed in place, so after the call the caller's maps hold the
        // JSON strings. Absent or null keys are left alone.
        for(Map<String, Object> valueItem : valuesList){
            if(valueItem.get("alarm_type") != null && !(valueItem.get("alarm_type") instanceof String)){
                valueItem.put("alarm_type", JSONObject.toJSONString(valueItem.get("alarm_type")));
            }
            if(valueItem.get("thing_entity_ids") != null && !(valueItem.get("thing_entity_ids") instanceof String)){
                valueItem.put("thing_entity_ids", JSONObject.toJSONString(valueItem.get("thing_entity_ids")));
            }
            if(valueItem.get("channel_configs") != null && !(valueItem.get("channel_configs") instanceof String)){
                valueItem.put("channel_configs", JSONObject.toJSONString(valueItem.get("channel_configs")));
            }
        }

        // callSuper runs the parent model's create with the converted list, and its RecordSet is
        // returned as is.
        return (RecordSet) rs.callSuper(AlarmSendPolicyCache.class, "create", valuesList);
    }

    /**
     * Applies the same JSON conversion as create, because update receives the same list-typed
     * values.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values){
        // The values map is changed in place in the same way. Keys that are absent or null reach
        // the parent update untouched.
        if(values.get("alarm_type") != null && !(values.get("alarm_type") instanceof String)) {
            values.put("alarm_type", JSONObject.toJSONString(values.get("alarm_type")));
        }
        if(values.get("thing_entity_ids") != null && !(values.get("thing_entity_ids") instanceof String)){
            values.put("thing_entity_ids", JSONObject.toJSONString(values.get("thing_entity_ids")));
        }
        if(values.get("channel_configs") != null && !(values.get("channel_configs") instanceof String)){
            values.put("channel_configs", JSONObject.toJSONString(values.get("channel_configs")));
        }

        return (RecordSet) rs.callSuper(AlarmSendPolicyCache.class, "update", values);
    }

    /**
     * Same rule as the policy model: an empty string unless exactly one record is given.
     */
    public Object get_trigger_condition(RecordSet rs, String propertyName) {
        String triggerCondition = "";
        if (Objects.isNull(rs) || rs.size() != 1) {
            return triggerCondition;
        }
        // A true use_all_entity selects the all-entities text, and anything else selects the
        // partial-entities text. The property defaults to false, so a record saved without it gets
        // the partial text.
        Boolean useAllEntity = rs.getBoolean("use_all_entity");
        if (useAllEntity) {
            triggerCondition = "报警（全部实体）";
        } else {
            triggerCondition = "报警（部分实体）";
        }
        return triggerCondition;
    }

    /**
     * Rebuilds the whole cache from the policy model one page at a time. Any exception is logged
     * and swallowed, so the caller never sees a failure, and pages written before the failure stay
     * in the cache.
     */
    @SDK.MethodService(description="初始化报警发送策略数据进缓存")
    public void initAllAlarmPolicyCache(RecordSet rs){
        logger.info("报警发送策略服务，初始化策略数据--start");
        try {
            boolean hasNext = true;
            // receive_group_ids is left as a list because the cache field is a list too.
            List<String> properties = new ArrayList<>(Arrays.asList("id","name","alarm_type","alarm_class","use_all_entity",
                    "thing_entity_ids","desc","is_enable","receive_group_ids","channel_configs"));
            // Example with 2500 policies: offsets 0, 1000 and 2000 are read. The third page has
            // 500 rows, which is fewer than limit, so the loop stops after it. With exactly 2000
            // policies, a third query at offset 2000 returns nothing and the else branch ends the
            // loop.
            int limit = 1000;
            int offset = 0;
            while (hasNext) {
                //分页查询报警发送策略。
                List<Map<String, Object>> alarmPolicyList = rs.getMeta().get("iiot_message_sendpolicy_alarm")
                        .search(new Filter(), properties, limit, offset, null);

                // The search uses an empty Filter, so every policy is read. It passes null as its
                // last argument.
                if(alarmPolicyList != null && alarmPolicyList.size() > 0){
                    List<String> ids = new ArrayList<>();
                    for (Map<String, Object> alarmItem : alarmPolicyList) {
                        // The ids are collected so that cached copies of this page's policies can
                        // be deleted first. The maps still carry "id" when they are passed to
                        // create, so the same ids are written again without being duplicated.
                        String alarmId = (String) alarmItem.get("id");
                        ids.add(alarmId);
                    }
                    // 删除旧的缓存数据。
                    rs.browse(ids).delete();
                    // This goes through this class's create, so list fields are converted to JSON
                    // strings here.
                    rs.create(alarmPolicyList);

                    // offset moves forward only after a non-empty page has been written.
                    offset += limit;
                    if (alarmPolicyList.size() < limit) {
                        hasNext = false;
                    }
                } else {
                    hasNext = false;
                }
            }
            logger.info("报警发送策略服务，初始化策略数据结束--end");
        } catch (Exception e) {
            // A failure on one page stops the loop here, and later pages are not copied until the
            // service is run again.
            logger.error("报警发送策略服务，初始化策略数据失败，报警推送功能异常",e);
        }
    }

}
