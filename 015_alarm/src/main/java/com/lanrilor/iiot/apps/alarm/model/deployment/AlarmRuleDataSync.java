/*
 * Keeps cached alarm rules in line with the rule store, driven by pipe-separated messages whose
 * second part names the action and whose third part lists comma-separated rule ids.
 * analysisMessageFlag extracts the action. add, update and delete each check the message shape and
 * then pass the ids to a private helper. Adding copies only rules missing from
 * iiot_alarm_rules_cache out of iiot_alarm_rules, updating refreshes cached rules one id at a
 * time, and deleting removes cached rows by id.
 */
package com.lanrilor.iiot.apps.alarm.model.deployment;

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

@SDK.Model(name = "iiot_alarm_rule_datasync", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "报警规则的调度模型")
public class AlarmRuleDataSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmRuleDataSync.class);

    /**
     * Returns the second pipe-separated part, or null if there is none: "r1|add|5,6" gives "add",
     * while "r1" gives null.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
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
        // Only the three-part form is accepted. String.split drops trailing empty parts, so
        // "r1|add|" has just two parts and is ignored.
        if (arrays.length != 3) {
            return;
        }

        String params = arrays[2];
        // StringUtils.split drops empty tokens, so "5,,6" becomes ["5","6"] and ",," becomes an
        // empty array, which the next check rejects.
        String[] ids = StringUtils.split(params, ",");

        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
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
        // Each id is refreshed on its own, so a rule that cannot be found only logs an error and
        // does not stop the others.
        for (String id : ids) {
            updateRule(rs, id);
        }

    }


    /**
     * Does a one-row find for each id and keeps only ids with no cached row, so a cached rule is
     * not created again. With ids 5 and 6, where only 5 is cached, only 6 is fetched and created.
     */
    private void initRule(RecordSet rs, List<String> ruleIds) {

        // 判断是否存在缓存数据中
        Set<String> notExistRuleIds = new HashSet<>();

        RecordSet ruleCache = rs.getMeta().get("iiot_alarm_rules_cache");
        for (String ruleId : ruleIds) {
            RecordSet recordSet = ruleCache.find(Filter.equal("id", ruleId), 1, 0, null);
            if (recordSet != null && recordSet.any()) {
                continue;
            }
            notExistRuleIds.add(ruleId);
        }

        logger.info("报警服务-->报警规则数据同步：准备注入的规则id：{}", notExistRuleIds);
        if (CollectionUtils.isEmpty(notExistRuleIds)) {
            return;
        }

        // updateRule uses this same field list, so injected and updated cache rows carry the same
        // columns.
        List<String> propertyList = Arrays.asList(
                "id",
                "name",
                "is_reference",
                "alarm_template",
                "model_id",
                "alarm_type",
                "alarm_conditions",
                "alarm_custom_rules",
                "complex_rules",
                "alarm_easy_rules",
                "alarm_linkage",
                "alarm_release",
                "alarm_release_value",
                "is_alarm_release_confirm",
                "alarm_mode",
                "set_alarm",
                "date_type",
                "delay_alarm",
                "attribute_value",
                "alarm_reason",
                "solution",
                "label",
                "is_enable");



        // All missing ids are fetched in one query with a very large limit so none are cut off.
        // Ids absent from the store simply return no row.
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_alarm_rules")
                .search(Filter.in("id", notExistRuleIds), propertyList, 100000000, null, "id desc");

        // This branch is taken only when none of the ids exist. If some are found, those are
        // created and the rest are skipped without an error log.
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("报警服务-->报警规则数据同步：报警规则注入失败，找不到规则信息，规则id:{}", notExistRuleIds);
            return;
        }

        rs.getMeta().get("iiot_alarm_rules_cache").call("create", valuesList);
        logger.info("报警服务-->报警规则数据同步：报警规则注入已完成");
    }

    private void updateRule(RecordSet rs, String ruleId) {
        List<String> propertyList = Arrays.asList(
                "id",
                "name",
                "is_reference",
                "alarm_template",
                "model_id",
                "alarm_type",
                "alarm_conditions",
                "alarm_custom_rules",
                "complex_rules",
                "alarm_easy_rules",
                "alarm_linkage",
                "alarm_release",
                "alarm_release_value",
                "is_alarm_release_confirm",
                "alarm_mode",
                "set_alarm",
                "date_type",
                "delay_alarm",
                "attribute_value",
                "alarm_reason",
                "solution",
                "label",
                "is_enable");


        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_alarm_rules")
                .search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");

        if (valuesList == null || valuesList.size() == 0) {
            logger.error("报警服务-->报警规则数据同步：找不到报警规则 {}", ruleId);
        } else {
            // The cached row with the same id is updated from the store's current values.
            rs.getMeta().get("iiot_alarm_rules_cache").browse(ruleId).update(valuesList.get(0));
            logger.info("报警服务-->报警规则数据同步：报警规则更新已完成：{}", ruleId);
        }

    }

    private void delRule(RecordSet rs, List<String> ruleIds) {
        // All listed ids are deleted from the cache in one call. The rule store is not touched.
        rs.getMeta().get("iiot_alarm_rules_cache").browse(ruleIds).call("delete");
        logger.info("报警服务-->报警规则数据同步：报警规则删除已完成：{}", ruleIds);
    }

}
