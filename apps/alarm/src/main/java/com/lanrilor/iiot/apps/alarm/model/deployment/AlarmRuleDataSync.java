/*
 * Keeps this alarm node's local caches in step with sync messages. Each handler expects a message
 * whose third pipe-separated segment is a comma-separated id list, and returns quietly on a blank
 * message or any segment count other than three. analysisMessageFlag instead returns the second
 * segment. The rule handlers copy rows from iiot_alarm_rules into iiot_alarm_rules_cache, refresh
 * them or delete them. delEventCache removes rows from iiot_alarm_event_cache. startEntityAlarm
 * and stopEntityAlarm edit the static EntityAlarmCache.entityDisableAlarmMap, which other code can
 * read.
 */
package com.lanrilor.iiot.apps.alarm.model.deployment;

import com.lanrilor.iiot.apps.alarm.model.datacache.EntityAlarmCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步报警服务节点规则数据的Model
 */
@SDK.Model(name = "iiot_alarm_rule_datasync", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "报警规则的调度模型")
public class AlarmRuleDataSync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmRuleDataSync.class);

    public String analysisMessageFlag(RecordSet rs, String message) {
        // split takes a regex, so the pipe is escaped; "a|b|c" returns "b", while a message with
        // no pipe gives one part and so null.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[1];
    }

    public void add(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        // String.split drops trailing empty parts, so "x|y|" yields two parts and is ignored like
        // any malformed message.
        if (arrays.length != 3) {
            return;
        }
        String params = arrays[2];
        // StringUtils.split skips empty tokens, so "a,,b" gives [a, b] and an empty third segment
        // gives an empty array.
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        // initRule creates only the rules not already cached, so a repeated add for a cached id
        // does not create a duplicate row.
        initRule(rs, Arrays.asList(ids));
    }

    public void delete(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        delRule(rs, Arrays.asList(ids));
    }

    public void update(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Each id is re-read from the source table and written to the cache separately, one search
        // per id.
        for (String id : ids) {
            updateRule(rs, id);
        }
    }

    /**
     * 将规则信息注入缓存数据中
     *
     * @param rs
     * @param ruleIds
     */
    private void initRule(RecordSet rs, List<String> ruleIds) {
        // Collects the ids with no cached row; a set, so an id repeated in the message is fetched
        // and created once.
        Set<String> notExistRuleIds = new HashSet<>();
        List<Map<String, Object>> valuesList;
        RecordSet ruleCacheRs = rs.getMeta().get("iiot_alarm_rules_cache");
        for (String ruleId : ruleIds) {
            // A limit of 1 is enough because the lookup only tests whether a cached row exists.
            RecordSet recordSet = ruleCacheRs.find(Filter.equal("id", ruleId), 1, 0, null);
            if (recordSet != null && recordSet.any()) {
                continue;
            }
            notExistRuleIds.add(ruleId);
        }

        logger.info("报警服务-->报警规则数据同步：准备注入的规则id：{}", notExistRuleIds);
        if (CollectionUtils.isEmpty(notExistRuleIds)) {
            return;
        }

        // Keep this column list identical to the one in updateRule so that injected and refreshed
        // cache rows carry the same fields.
        List<String> propertyList = Arrays.asList("id", "name", "is_reference", "alarm_template", "model_id", "alarm_type", "alarm_conditions",
                "alarm_custom_rules", "complex_rules", "alarm_easy_rules", "alarm_linkage", "alarm_release", "alarm_release_value",
                "is_alarm_release_confirm", "alarm_mode", "set_alarm", "date_type", "delay_alarm", "attribute_value",
                "alarm_reason", "solution", "label", "is_enable", "entity_id");
        // All missing ids are fetched in one query with a very large limit. Ids absent from the
        // source table simply drop out, and the error below is logged only when none is found.
        valuesList = rs.getMeta().get("iiot_alarm_rules").search(Filter.in("id", notExistRuleIds), propertyList, 100000000, null, "id desc");
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("报警服务-->报警规则数据同步：报警规则注入失败，找不到规则信息，规则id:{}", notExistRuleIds);
            return;
        }
        // The whole list goes to the cache model's create in one call, and each cached row keeps
        // the source row's id column.
        rs.getMeta().get("iiot_alarm_rules_cache").call("create", valuesList);

        logger.info("报警服务-->报警规则数据同步：报警规则注入已完成");
    }

    private void updateRule(RecordSet rs, String ruleId) {
        List<String> propertyList = Arrays.asList("id", "name", "is_reference", "alarm_template", "model_id", "alarm_type", "alarm_conditions",
                "alarm_custom_rules", "complex_rules", "alarm_easy_rules", "alarm_linkage", "alarm_release", "alarm_release_value",
                "is_alarm_release_confirm", "alarm_mode", "set_alarm", "date_type", "delay_alarm", "attribute_value",
                "alarm_reason", "solution", "label", "is_enable", "entity_id");
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_alarm_rules")
                .search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("报警服务-->报警规则数据同步：找不到报警规则 {}", ruleId);
            return;
        }

        // Browsing the cache by the source rule id works because initRule copies the id column
        // unchanged into the cache.
        rs.getMeta().get("iiot_alarm_rules_cache").browse(ruleId).update(valuesList.get(0));
        logger.info("报警服务-->报警规则数据同步：报警规则更新已完成：{}", ruleId);
    }

    private void delRule(RecordSet rs, List<String> ruleIds) {
        // All ids are browsed together and deleted in one call.
        rs.getMeta().get("iiot_alarm_rules_cache").browse(ruleIds).call("delete");
        logger.info("报警服务-->报警规则数据同步：报警规则删除已完成：{}", ruleIds);
    }

    public void delEventCache(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        List<String> eventIds = Arrays.asList(ids);
        RecordSet eventRs = rs.getMeta().get("iiot_alarm_event_cache")
                .find(Filter.in("id", eventIds), 100000000, null, "");
        if (eventRs == null || !eventRs.any()) {
            // nothing to do
        } else {
            eventRs.call("delete");
        }
        // This is logged whether or not any row was deleted.
        logger.info("报警服务-->报警待处理缓存数据同步：报警待处理缓存删除已完成：{}", eventIds);
    }

    public void startEntityAlarm(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");

        // An empty third segment gives an empty array here, so the loop just does nothing.
        for (String id : ids) {
            EntityAlarmCache.entityDisableAlarmMap.remove(id);
        }
    }

    public void stopEntityAlarm(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 3) {
            return;
        }
        String params = arrays[2];
        String[] ids = StringUtils.split(params, ",");

        for (String id : ids) {
            // Stopping puts each id into the shared map with the value "0"; startEntityAlarm
            // reverses this by removing the key.
            EntityAlarmCache.entityDisableAlarmMap.put(id, "0");
        }
    }
}
