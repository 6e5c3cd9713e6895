/*
 * Handles aggregation-rule sync messages of the form "flag|id,id,...", adding, updating or
 * deleting the matching aggregated models in the engine. analysisMessageFlag returns the flag
 * part. add and update read rule rows from iiot_aggregation_rule and derive each aggregated model
 * id from model_id, aggregation_rule_id and entity_id. AggModelUtil then shows whether the engine
 * already holds that model: add registers only the missing ones and update pushes only the
 * existing ones. Both set useDisplayForModel to false on the shared meta and then close the Buss
 * data access on it. Problems are logged to slf4j and to the iiot_log_loki record set.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.AggModelUtil;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the class as a Data model named iiot_agg_rule_async under the parent
 * iiot_base_deployment.
 */
@SDK.Model(name = "iiot_agg_rule_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "聚合规则同步模型")
public class AggRuleAsync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AggRuleAsync.class);

    /**
     * Splits on a literal "|" and returns the first segment, so "A|1,2" gives "A". String.split
     * drops trailing empty segments, so both "A" and "A|" give one segment, log an error and
     * return null.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "设备服务-->聚合规则同步消息格式错误：" + message);
            return null;
        }
        return arrays[0];
    }

    /**
     * Reads arrays[1] without a length check, so the message must have at least two segments, the
     * same condition analysisMessageFlag enforces.
     */
    public void add(RecordSet rs, String message) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // 消息格式：标志|id,id,...
        String[] arrays = message.split("\\|");
        String aggModelIdStr = arrays[1];
        // StringUtils.split skips empty tokens, so "A|1,,2" gives [1, 2], while "A|," gives an
        // empty array and returns before the meta is touched or closed.
        String[] ids = StringUtils.split(aggModelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        logger.info("设备服务-->聚合规则同步：准备注入的规则：{}", ids);
        rs.getMeta().addArgument("useDisplayForModel", false);
        try {
        // Sorts the fetched rows by id in descending order; the very large limit lets every
        // requested id come back in one search.
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_aggregation_rule")
                .search(Filter.in("id", ids), Arrays.asList(
                                "name",
                                "aggregation_rule_id",
                                "condition_complex_flag",
                                "condition_easy",
                                "condition_express",
                                "exec_strategy",
                                "auto_exec",
                                "exec_history",
                                "history_status",
                                "is_enable",
                                "program_id",
                                "rule_engine_id",
                                "model_id",
                                "entity_id",
                                "description",
                                "agg_mode",
                                "agg_status",
                                "agg_data_type",
                                "agg_dest_table",
                                "agg_strategy_sequence",
                                "agg_strategy_struct",
                                "dest_store"),
                        100000000, null, "id desc");
        // Returning here still runs the finally block, so the data access is closed even when no
        // rows match.
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("设备服务-->聚合规则同步：聚合规则注入失败，找不到聚合规则信息");
            KeyLogUtils.error(logRs, "设备服务-->聚合规则同步同步：聚合规则注入失败，找不到信息：" + Arrays.toString(ids));
            return;
        }
        // 过滤引擎已有的聚合模型
        Set<String> notExistAggModelIds = new HashSet<>();
        List<Map<String, Object>> newList = new ArrayList<>();
        for (Map<String, Object> aggItem : valuesList) {
            String modelId = (String) aggItem.get("model_id");
            String entityId = (String) aggItem.get("entity_id");
            String aggregationRuleId = (String) aggItem.get("aggregation_rule_id");
            // The engine-side model id comes from these three fields; the casts expect String
            // values and throw ClassCastException otherwise.
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
            ModelMeta modelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);
            if (modelMeta != null) {
                logger.info("设备服务-->聚合规则同步：引擎已存在该聚合规则，不需要重复注入");
                KeyLogUtils.warn(logRs, "设备服务-->聚合规则同步：引擎已存在该聚合规则，不需要重复注入：" + aggItem.get("id"));
                // A rule whose model the engine already holds is skipped, so sending the same add
                // message twice registers nothing the second time.
                continue;
            }
            // This set only feeds the log line below; the rows passed to the engine come from
            // newList.
            notExistAggModelIds.add(aggItem.get("id").toString());
            newList.add(aggItem);
        }
        if (newList.size() > 0) {
            logger.info("设备服务-->聚合规则同步：" + notExistAggModelIds);
            KeyLogUtils.warn(logRs, "设备服务-->聚合规则同步: 开始同步聚合规则：" + Arrays.toString(ids));
            // All missing rules go to the engine in one batch call, and only when at least one was
            // found.
            rs.getMeta().get("iiot_aggregation_rule").call("registerAggModelToEngine", newList);
        }
        } finally {
            // Runs on every path past the id check, including when nothing was registered, the
            // search is empty or an exception is thrown.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
        // Follows the finally block, so it is not logged if the search or the registration throws.
        logger.info("设备服务-->聚合规则同步：聚合规则注入已完成");
    }

    /**
     * Sends the ids straight to removal with no lookup or existence check; the HashSet drops
     * duplicates, so "D|5,5,7" removes {5, 7}. This method does not set useDisplayForModel or
     * close the data access.
     */
    public void delete(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        rs.getMeta().get("iiot_aggregation_rule").call("removeAggModelFromEngine", new HashSet<>(Arrays.asList(ids)));
        logger.info("设备服务-->聚合规则同步：聚合规则删除已完成：{}", (Object) ids);
    }

    /**
     * Unlike add, pushes each row on its own call and only when the engine already holds its
     * model. The close at the end is not in a finally block, so an exception from the search or an
     * update call skips it.
     */
    public void update(RecordSet rs, String message) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // 消息格式：标志|id,id,...
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Used only in the "model not found" logs, so those messages always name the first
        // requested id, even when a later row is the one missing.
        String id = ids[0];
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_aggregation_rule")
                .search(Filter.in("id", ids), Arrays.asList(
                                "name",
                                "aggregation_rule_id",
                                "condition_complex_flag",
                                "condition_easy",
                                "condition_express",
                                "exec_strategy",
                                "auto_exec",
                                "exec_history",
                                "history_status",
                                "is_enable",
                                "program_id",
                                "rule_engine_id",
                                "model_id",
                                "entity_id",
                                "description",
                                "agg_mode",
                                "agg_status",
                                "agg_data_type",
                                "agg_dest_table",
                                "agg_strategy_sequence",
                                "agg_strategy_struct",
                                "dest_store"),
                        100000000, null, "id desc");
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("设备服务-->聚合规则同步：找不到该聚合数据：{}", ids);
            KeyLogUtils.error(logRs, "设备服务-->聚合规则同步：找不到该聚合数据：" + Arrays.toString(ids));
        } else {
            for (Map<String, Object> aggItem : valuesList) {
                String modelId = (String) aggItem.get("model_id");
                String entityId = (String) aggItem.get("entity_id");
                String aggregationRuleId = (String) aggItem.get("aggregation_rule_id");
                String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
                ModelMeta modelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);
                // Rules with no engine model are logged and skipped rather than registered;
                // registering them is left to add.
                if (modelMeta == null) {
                    logger.error("设备服务-->聚合规则同步：找不到模型：{}", id);
                    KeyLogUtils.error(logRs, "设备服务-->聚合规则同步：找不到模型：" + id);
                    continue;
                }
                rs.getMeta().get("iiot_aggregation_rule").call("updateAggModelToEngine", aggItem);
            }
        }
        // Reached whether or not any rows were found, as in add.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
