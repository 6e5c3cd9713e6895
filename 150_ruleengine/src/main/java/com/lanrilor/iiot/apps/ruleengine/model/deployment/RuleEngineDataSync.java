/*
 * Keeps the iiot_ruleengine_cache model in step with rule records in iiot_ruleengine, driven by
 * messages of the form "flag|id1,id2,...". The add, delete and update methods each parse the
 * message, return silently on blank or malformed input, pass the ids to a private helper, and then
 * close the Buss data access for the record set's meta. initRule copies in only the rules the
 * cache lacks, updateRule overwrites one cached rule from its source row, and delRule removes
 * cached rows. analysisMessageFlag returns the part before the first bar.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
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

@SDK.Model(name = "iiot_ruleengine_datasync", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "报警规则的调度模型")
public class RuleEngineDataSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineDataSync.class);

    public RuleEngineDataSync() {
    }

    // Messages have the form "flag|id1,id2,...".
    public String analysisMessageFlag(RecordSet rs, String message) {
        // The bar is escaped because split takes a regex, and trailing empty parts are dropped, so
        // "add|" yields one part and returns null while "add|1,2" returns "add".
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }

        return arrays[0];
    }

    public void add(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        // Exactly two parts are required, so a message such as "add|1|2" is ignored rather than
        // half-read.
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];

        // StringUtils.split drops empty tokens, so "add|1,,2" gives [1, 2] and "add|," gives an
        // empty array that ends the call.
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        // initRule reads both models through rs.getMeta(), so the Buss data access is closed only
        // after the helper returns.
        this.initRule(rs, Arrays.asList(ids));
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

    public void delete(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }

        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        this.delRule(rs, Arrays.asList(ids));
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

    public void update(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Only the first id is used, so "upd|7,8" refreshes rule 7 and leaves 8 untouched.
        this.updateRule(rs, ids[0]);
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }


    private void initRule(RecordSet rs, List<String> ruleIds) {
        // A set, so an id repeated in the message is looked up in the source and created in the
        // cache only once.
        Set<String> notExistRuleIds = new HashSet<String>();
        RecordSet ruleCacheRs = rs.getMeta().get("iiot_ruleengine_cache");
        for (String ruleId : ruleIds
        ) {
            // Each id is checked with limit 1 and offset 0; ids already cached are skipped, so a
            // repeated add message does not create duplicate cache rows.
            RecordSet recordSet = ruleCacheRs.find(Filter.equal("id", ruleId), 1, 0, null);

            if (recordSet != null && recordSet.any()) {
                continue;
            }
            notExistRuleIds.add(ruleId);

        }

        logger.info("规则引擎服务-->规则引擎数据同步：准备注入的规则id：{}", notExistRuleIds);
        if (CollectionUtils.isEmpty(notExistRuleIds)) {
            return;
        }

        // The field list must stay equal to the one in updateRule so created and updated cache
        // rows carry the same columns; the very large limit lets every missing id come back in one
        // search.
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_ruleengine").search(
                Filter.in("id", notExistRuleIds),
                Arrays.asList("id", "name", "condition", "condition_expression", "condition_script", "condition_judge", "condition_pre_result",
                        "main_program", "main_program_expression", "main_program_script", "execution_mode", "execution_times", "execution_duration",
                        "execution_end", "execution_end_judge", "execution_end_expression", "execution_end_pre_result", "labels", "describe",
                        "executed_times", "is_enable", "execution_status", "next_time", "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time", "end_execute_time", "exec_strategy", "dest_store", "cron"),
                100000000, null, "id desc");
        // This fires only when none of the ids exist in the source; if some do, just those are
        // created and the rest are not reported.
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("规则引擎服务-->规则引擎数据同步：规则引擎注入失败，找不到规则信息，规则id:{}", notExistRuleIds);
            return;
        }
        // All missing rules are created in a single create call on the cache model.
        rs.getMeta().get("iiot_ruleengine_cache").call("create", valuesList);
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎注入已完成");
    }

    private void updateRule(RecordSet rs, String ruleId) {
        List<String> propertyList = Arrays.asList("id", "name", "condition", "condition_expression", "condition_script", "condition_judge", "condition_pre_result",
                "main_program", "main_program_expression", "main_program_script", "execution_mode", "execution_times", "execution_duration",
                "execution_end", "execution_end_judge", "execution_end_expression", "execution_end_pre_result", "labels", "describe",
                "executed_times", "is_enable", "execution_status", "next_time", "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time", "end_execute_time", "exec_strategy", "dest_store", "cron");
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_ruleengine").search(
                Filter.equal("id", ruleId), propertyList, 1, null, "id desc");

        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据同步：找不到规则引擎数据 {}", ruleId);
            return;
        }

        // The cache row is located by the same id and overwritten with the first, and with limit 1
        // only, source row.
        rs.getMeta().get("iiot_ruleengine_cache").browse(ruleId).update(valuesList.get(0));

        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);
    }

    private void delRule(RecordSet rs, List<String> ruleIds) {

        // All ids are deleted from the cache in one delete call on the browsed set.
        rs.getMeta().get("iiot_ruleengine_cache").browse(ruleIds).call("delete");

        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎删除已完成：{}", ruleIds);
    }
}
