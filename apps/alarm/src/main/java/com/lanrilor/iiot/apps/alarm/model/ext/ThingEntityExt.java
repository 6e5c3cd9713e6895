package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.model.datacache.EntityAlarmCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_thing_entity",
        parent = "iiot_thing_entity",
        type = SDK.Model.ModelType.Buss,
        displayName = "物实体",
        displayFormat = "{name}",
        isAutoLog = Bool.True
)
public class ThingEntityExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

    /**
     * Both one-to-many relations point at the same iiot_alarm_history.entity_id and are only told
     * apart by their display names.
     */
    static Property iiot_alarm_history_ids = Property.OneToMany("iiot_alarm_history", "entity_id").onDelete("cascade").displayName("待处理报警");
    static Property iiot_alarm_history_idss = Property.OneToMany("iiot_alarm_history", "entity_id").onDelete("cascade").displayName("报警历史");
    static Property iiot_alarm_rules_ids = Property.OneToMany("iiot_alarm_rules", "entity_id").onDelete("cascade").displayName("报警规则");

    // 报警禁用字段
    static Property is_alarm_enable = Property.Enum().displayName("报警禁用启用").values(new HashMap<String, String>() {{
        put("1", "启用");
        put("0", "停用");
    }}).defaultValue("1");

    // 报警禁用时间
    static Property alarm_disable_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("报警禁用的时间");

    @SDK.MethodService(description = "启用报警")
    public boolean startAlarm(RecordSet rs) {

        rs.update(new HashMap<String, Object>() {{
            put("is_alarm_enable", "1");
            put("alarm_disable_time", null);
        }});

        // The cache is updated after the database row, so a failed update leaves the cache
        // unchanged.
        if (EntityAlarmCache.entityDisableAlarmMap.containsKey(rs.getId())) {
            EntityAlarmCache.entityDisableAlarmMap.remove(rs.getId());
        }

        // 如果是分布式部署的时候，启用该实体的报警，则需要通知其他消费者(规则消费者)也能实时的同步该实体下的禁用信息
        if (AlarmConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String message = String.format("rule|startEntityAlarm|%s", rs.getId());
            redis.call("publish", "iiot:queue:data:alarm_rule", message);
        }
        return true;
    }

    @SDK.MethodService(description = "禁用报警")
    public boolean stopAlarm(RecordSet rs) {

        rs.update(new HashMap<String, Object>() {{
            put("is_alarm_enable", "0");
            put("alarm_disable_time", new Date());
        }});

        // 缓存起来
        EntityAlarmCache.entityDisableAlarmMap.put(rs.getId(), "0");
        // 如果是分布式部署的时候，禁用该实体的报警，则需要通知其他消费者（规则消费者）也能实时的同步该实体下的禁用信息
        if (AlarmConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String message = String.format("rule|stopEntityAlarm|%s", rs.getId());
            redis.call("publish", "iiot:queue:data:alarm_rule", message);
        }
        return true;
    }

    @SDK.MethodService(description = "初始化所有的禁用的报警的实体进缓存数据")
    public void initDisableAlarmMapCache(RecordSet rs) {
        Filter filter = Filter.equal("is_alarm_enable", "0");
        // Limit 0 is passed here so that every disabled entity is loaded; the same arguments are
        // used in delete.
        List<Map<String, Object>> entityList = rs.search(filter, Arrays.asList("id", "is_alarm_enable"), 0, 0, null);
        if (entityList == null || entityList.size() == 0) {
            return;
        }
        entityList.forEach(item -> {
            EntityAlarmCache.entityDisableAlarmMap.put(String.valueOf(item.get("id")), String.valueOf(item.get("is_alarm_enable")));
        });
    }

    @SDK.MethodService(description = "获取报警禁用的缓存数据")
    public Map<String, String> getDisableAlarmMap(RecordSet rs) {
        // The live shared map is returned, so callers see later changes and can modify the cache
        // directly.
        return EntityAlarmCache.entityDisableAlarmMap;
    }

    public boolean delete(RecordSet rs) {
        // The parent delete runs first; its result is returned even if the rule lookup below
        // fails.
        boolean result = (Boolean) rs.callSuper(ThingEntityExt.class, "delete");
        try {
            Filter filter = Filter.in("entity_id",Arrays.asList(rs.getIds()));
            // This only searches the rules for the deleted entities and discards the result; the
            // entities' rules are removed by the cascade on iiot_alarm_rules_ids.
            rs.getMeta().get("iiot_alarm_rules").search(filter,Arrays.asList("id","is_alarm_enable"), 0, 0, null);
        } catch (Exception e) {
            logger.error("删除物实体时，删除拓展报警规则异常, 实体id:{}",rs.getIds(), e);
        }
        return result;
    }
}
