/*
 * Keeps the iiot_ruleengine_cache model in step with the iiot_ruleengine records, driven by
 * messages of the form op|id,id,... analysisMessageFlag returns the op prefix, which matches the
 * handler names add, delete and update. Each handler checks the message shape, splits the ids, and
 * hands them to initRule, delRule or updateRule. It then closes the Buss data access for the
 * record set's meta. initRule copies only rules that are not yet cached, updateRule overwrites one
 * cached record from its source, and delRule removes cached records by id.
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

/**
 * 将规则引擎信息同步到规则引擎缓存模型
 */
@SDK.Model(name = "iiot_ruleengine_datasync", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "报警规则的调度模型")
public class RuleEngineDataSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineDataSync.class);

    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // A message with no '|' yields null rather than an op name.
        if (arrays.length < 2) return null;
        return arrays[0];
    }

    // 规则的增删改同步

    /**
     * 规则的增加同步
     *
     * @param revRs
     * @param message 格式例：add|id,id,id,id
     */
    public void add(RecordSet revRs, String message) {
        // Blank messages, or messages that are not exactly op|ids, are ignored. For example,
        // "add|" splits to a single element because String.split drops trailing empty strings.
        if (StringUtils.isBlank(message)) return;
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) return;
        String params = arrays[1];
        // StringUtils.split skips empty tokens, so "a,,b" gives [a, b], while ",," gives an empty
        // array and the next line returns.
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) return;
        initRule(revRs, Arrays.asList(ids));
        // The data access is closed only after processing; every early return above skips this
        // close.
        com.lanrilor.snest.engine.data.access.ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(revRs.getMeta());
    }

    /**
     * 规则的删除同步
     *
     * @param revRs
     * @param message 格式例：delete|id,id,id,id
     */
    public void delete(RecordSet revRs, String message) {
        if (StringUtils.isBlank(message)) return;
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) return;
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) return;
        delRule(revRs, Arrays.asList(ids));
        com.lanrilor.snest.engine.data.access.ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(revRs.getMeta());
    }

    /**
     * 规则的修改同步，只处理第一个规则id
     *
     * @param revRs
     * @param message 格式例：update|id
     */
    public void update(RecordSet revRs, String message) {
        if (StringUtils.isBlank(message)) return;
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) return;
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) return;
        // Only the first id is synced; "update|7,8" refreshes rule 7 and ignores 8.
        updateRule(revRs, ids[0]);
        com.lanrilor.snest.engine.data.access.ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(revRs.getMeta());
    }

    private void initRule(RecordSet revRs, List<String> ruleIds) {
        // A set, so duplicate ids in one message are checked and injected only once.
        Set<String> notExistRuleIds = new HashSet<>();
        RecordSet ruleCacheRs = revRs.getMeta().get("iiot_ruleengine_cache");
        for (String ruleId : ruleIds) {
            // Each id is looked up in the cache on its own; only ids with no cached match are
            // collected for injection.
            RecordSet recordSet = ruleCacheRs.find(
                    Filter.equal("id", ruleId), 1, 0, null);
            if (!(recordSet != null && recordSet.any())) notExistRuleIds.add(ruleId);
        }
        logger.info("规则引擎服务-->规则引擎数据同步：准备注入的规则id：{}", notExistRuleIds);
        // If every id is already cached, nothing is read or created.
        if (CollectionUtils.isEmpty(notExistRuleIds)) return;
        // The field list must stay identical to the one in updateRule so that created and updated
        // cache records share one shape. The large limit fetches all matching rules.
        List<Map<String, Object>> valuesList = revRs.getMeta().get("iiot_ruleengine").search(
                Filter.in("id", notExistRuleIds),
                Arrays.asList(
                        "id", "name", "condition", "condition_expression", "condition_script", "condition_judge",
                        "condition_pre_result", "main_program", "main_program_expression", "main_program_script",
                        "execution_mode", "execution_times", "execution_duration", "execution_end", "execution_end_judge",
                        "execution_end_expression", "execution_end_pre_result", "labels", "describe",
                        "executed_times", "is_enable", "execution_status", "next_time", "trigger_type",
                        "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time",
                        "end_execute_time", "exec_strategy", "dest_store", "cron","subscribe_property","subscribe_trigger_type",
                        "store_delay","store_delay_duration"),
                100000000, null, "id desc");

        // This return only happens when no requested id exists in the source model. If some ids
        // are found, only those are injected.
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("规则引擎服务-->规则引擎数据同步：规则引擎注入失败，找不到规则信息，规则id:{}", notExistRuleIds);
            return;
        }
        // All missing rules are created in the cache with one bulk create call.
        revRs.getMeta().get("iiot_ruleengine_cache").call("create", valuesList);
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎注入已完成");
    }

    private void updateRule(RecordSet revRs, String ruleId) {

        // Keep this list in step with the list in initRule.
        List<String> propertyList = Arrays.asList(
                "id", "name", "condition", "condition_expression", "condition_script", "condition_judge",
                "condition_pre_result", "main_program", "main_program_expression", "main_program_script",
                "execution_mode", "execution_times", "execution_duration", "execution_end", "execution_end_judge",
                "execution_end_expression", "execution_end_pre_result", "labels", "describe",
                "executed_times", "is_enable", "execution_status", "next_time", "trigger_type",
                "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time",
                "end_execute_time", "exec_strategy", "dest_store", "cron","subscribe_property","subscribe_trigger_type",
                "store_delay","store_delay_duration");
        List<Map<String, Object>> valuesList = revRs.getMeta().get("iiot_ruleengine").search(
                Filter.equal("id", ruleId),
                propertyList,
                1, null, "id desc");
        // With a limit of 1, at most one source record comes back; a missing source rule only logs
        // an error and leaves the cache as it was.
        if (valuesList == null || valuesList.size() == 0)
            logger.error("规则引擎服务-->规则引擎数据同步：找不到规则引擎数据 {}", ruleId);
        else {
            // The cached record is addressed by the same id and overwritten with every listed
            // field.
            revRs.getMeta().get("iiot_ruleengine_cache").browse(ruleId).update(valuesList.get(0));
            logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);
        }
    }

    private void delRule(RecordSet revRs, List<String> ruleIds) {
        // Deletes by id straight from the cache, with no existence check and no lookup in the
        // source model.
        revRs.getMeta().get("iiot_ruleengine_cache").browse(ruleIds).call("delete");
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎删除已完成：{}", ruleIds);
    }

}
