/*
 * Handles aggregation rule sync messages of the form flag + '|' + comma-separated rule record ids,
 * for example "X|12,15". analysisMessageFlag checks the shape and returns the flag. add, delete
 * and update each parse the id list and call the iiot_aggregation_rule model to register, remove
 * or update engine models. add and update first load the rule rows and ask AggModelUtil whether
 * the engine already holds a model for each rule. add and update then close business data access
 * on the meta.
 */
package com.lanrilor.iiot.apps.aggregation.model.deployment;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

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

@Model(name = "iiot_agg_rule_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "聚合规则同步模型")
public class AggRuleAsync extends BaseModel<AggRuleAsync> {
    private static final Logger logger = LoggerFactory.getLogger(AggRuleAsync.class);

    /**
     * 消息格式为 标识 + '|' + 规则数据id。
     * 取出'|'前的标识，格式错误时返回null
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // The '|' is escaped because split takes a regex, so "X|12,15" gives ["X", "12,15"];
        // trailing empty strings are dropped, so "X|" gives ["X"] and is rejected below.
        String[] arrays = message.split("\\|");

        if(arrays.length < 2) {
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),"设备服务-->聚合规则同步消息格式错误："+message);
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // Reads arrays[1] without a length check, so the message must contain a non-empty part
        // after '|', which analysisMessageFlag confirms by returning non-null.
        String[] arrays = message.split("\\|");
        String aggModelIdStr = arrays[1];
        // StringUtils.split drops empty tokens ("12,,15" gives ["12", "15"]) and returns null for
        // null input; ArrayUtils.isEmpty covers both null and zero length.
        String[] ids = StringUtils.split(aggModelIdStr, ",");
        if(ArrayUtils.isEmpty(ids)) {
            return;
        }
        logger.info("设备服务-->聚合规则同步：准备注入的规则：{}", ids);

        rs.getMeta().addArgument("useDisplayForModel", false);
        try {
        // Loads the listed columns of every rule row whose id is in ids, ordered by id descending;
        // model_id, entity_id and aggregation_rule_id feed the engine lookup below.
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.in("id", ids),
                Arrays.asList(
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
                        "dest_store"), 100000000, null, "id desc");

        if(CollectionUtils.isEmpty(valuesList)){
            logger.error("设备服务-->聚合规则同步：聚合规则注入失败，找不到聚合规则信息");
            KeyLogUtils.error(logRs,"设备服务-->聚合规则同步同步：聚合规则注入失败，找不到信息："+ids);
            return;
        }

        //这里为了防止已业务数据重复注入到引擎。这里做个过滤
        Set<String> notExistAggModelIds = new HashSet<>();
        List<Map<String, Object>> newList = new ArrayList<>();
        for (Map<String, Object> aggItem : valuesList) {
            String modelId = (String) aggItem.get("model_id");
            String entityId = (String) aggItem.get("entity_id");
            String aggregationRuleId = (String) aggItem.get("aggregation_rule_id");
            // The engine model id is built from the model, rule and entity ids, so a non-null
            // ModelMeta means this rule is already registered and registering it again would
            // duplicate it.
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
            ModelMeta modelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);
            //已存在的模型，不需要重复注入
            if (modelMeta != null) {
                logger.info("设备服务-->聚合规则同步：引擎已存在该聚合规则，不需要重复注入");
                KeyLogUtils.warn(logRs,"设备服务-->聚合规则同步：引擎已存在该聚合规则，不需要重复注入："+aggItem.get("id"));
                continue;
            }
            // This set is only used in the log line below; newList is what gets registered.
            notExistAggModelIds.add(aggItem.get("id").toString());
            newList.add(aggItem);
        }

        // Registration runs only when at least one row was not yet in the engine, passing all such
        // rows in one call.
        if (newList.size() > 0) {
            logger.info("设备服务-->聚合规则同步："+notExistAggModelIds);
            KeyLogUtils.warn(logRs,"设备服务-->聚合规则同步: 开始同步聚合规则："+ JSONObject.toJSONString(ids));
            //注入引擎
            rs.getMeta().get("iiot_aggregation_rule").call("registerAggModelToEngine",
                    newList);
        }

        } finally {
            // Closes business data access on this meta on every path past the id check: when rules
            // were injected or all skipped, when the search is empty, or when an exception is thrown.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
        // Reached only when the try block and the close both finish without throwing.
        logger.info("设备服务-->聚合规则同步：聚合规则注入已完成");
    }

    public void delete(RecordSet rs, String message) {
        // Deletion does no lookup; the ids go straight to the engine call as a set, so a repeated
        // id such as "3,3" is removed once.
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if(ArrayUtils.isEmpty(ids)) {
            return;
        }
        //清除聚合模型
        rs.getMeta().get("iiot_aggregation_rule").call("removeAggModelFromEngine",
                new HashSet<String>(Arrays.asList(ids)));

        // The cast passes the array as one placeholder argument instead of spreading it as
        // varargs.
        logger.info("设备服务-->聚合规则同步：聚合规则删除已完成：{}", (Object) ids);
    }

    public void update(RecordSet rs, String message) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if(ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Only the first id is kept, and it is what the missing-model log lines report for every
        // row.
        String id = ids[0];
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.in("id", ids),
                Arrays.asList(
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
                        "dest_store"), 100000000, null, "id desc");
        if(CollectionUtils.isEmpty(valuesList)){
            logger.error("设备服务-->聚合规则同步：找不到该聚合数据：{}", ids);
            KeyLogUtils.error(logRs,"设备服务-->聚合规则同步：找不到该聚合数据："+ids.toString());
        } else {
            for (Map<String, Object> aggItem : valuesList) {
                String modelId = (String) aggItem.get("model_id");
                String entityId = (String) aggItem.get("entity_id");
                String aggregationRuleId = (String) aggItem.get("aggregation_rule_id");
                String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
                ModelMeta modelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);
                // A rule with no engine model is registered as a one-element list instead, and
                // continue keeps it from also being sent to update.
                if(modelMeta==null){
                    logger.error("设备服务-->聚合规则同步：找不到模型：{}, 重新注册", id);
                    KeyLogUtils.error(logRs,"设备服务-->聚合规则同步：找不到模型："+id+",重新注册");
                    rs.getMeta().get("iiot_aggregation_rule").call("registerAggModelToEngine",
                            Arrays.asList(aggItem));
                    continue;
                }
                //聚合规则更新
                rs.getMeta().get("iiot_aggregation_rule").call("updateAggModelToEngine",
                        aggItem);
            }
        }
        // Not in a finally block, so the close is skipped if the search or an engine call throws.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
