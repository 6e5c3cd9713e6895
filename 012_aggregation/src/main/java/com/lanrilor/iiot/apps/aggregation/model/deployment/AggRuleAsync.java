/*
 * Applies aggregation-rule sync messages to the engine. A message has the form "flag|id1,id2":
 * analysisMessageFlag returns the part before the first '|', and add, delete and update read the
 * comma-separated rule ids from the second part. add loads the rules, skips those whose
 * aggregation model the engine already has, and registers the rest in one call. delete passes the
 * ids to removeAggModelFromEngine. update re-pushes each rule whose model exists. After its
 * search, add and update each close the business data access for the current meta.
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

@Model(
        name = "iiot_agg_rule_async",
        parent = "iiot_base_deployment",
        type = Model.ModelType.Data,
        displayName = "聚合规则同步模型"
)
public class AggRuleAsync extends BaseModel<AggRuleAsync> {

    private static final Logger logger = LoggerFactory.getLogger(AggRuleAsync.class);

    /**
     * 解析消息标志，消息格式错误时返回null
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        // split takes a regex, so the pipe is escaped; e.g. "add|a,b" gives ["add","a,b"] and the
        // flag "add".
        String[] arrays = message.split("\\|");
        // Trailing empty parts are dropped by split, so "add|" yields one element and is rejected
        // as malformed, returning null.
        if(arrays.length < 2){
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),
                    "设备服务-->聚合规则同步消息格式错误：" + message);
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message){
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        String[] arrays = message.split("\\|");
        String aggModelIdStr = arrays[1];
        // StringUtils.split drops empty tokens, e.g. "a,,b" gives ["a","b"]; "," gives an empty
        // array, which ends the method here.
        String[] ids = StringUtils.split(aggModelIdStr, ",");
        if(ArrayUtils.isEmpty(ids))
            return;

        logger.info("设备服务-->聚合规则同步：准备注入的规则：{}", ids);
        rs.getMeta().addArgument("useDisplayForModel", false);

        RecordSet aggRuleRs = rs.getMeta().get("iiot_aggregation_rule");
        // The search fetches a fixed field list for all requested ids, with an effectively
        // unbounded limit and ordered by id descending.
        List<Map<String, Object>> valuesList = aggRuleRs
                .search(Filter.in("id", ids), Arrays.asList("name",
                            "aggregation_rule_id","condition_complex_flag", "condition_easy",
                            "condition_express", "exec_strategy", "auto_exec", "exec_history",
                            "history_status","is_enable", "program_id",
                            "rule_engine_id","model_id", "entity_id", "description", "agg_mode",
                            "agg_status", "agg_data_type", "agg_dest_table", "agg_strategy_sequence",
                            "agg_strategy_struct", "dest_store"), 100000000, null,"id desc");

        if(CollectionUtils.isEmpty(valuesList)){
            logger.error("设备服务-->聚合规则同步：聚合规则注入失败，找不到聚合规则信息");
            KeyLogUtils.error(logRs, "设备服务-->聚合规则同步同步：聚合规则注入失败，找不到信息：" + Arrays.toString(ids));
            return;
        }
        Set<String> notExistAggModelIds = new HashSet<>();
        List<Map<String, Object>> newList = new ArrayList<>();
        for(Map<String, Object> aggItem : valuesList){
            String modelId = (String)aggItem.get("model_id");
            String entityId = (String) aggItem.get("entity_id");
            String aggregationRuleId = (String)aggItem.get("aggregation_rule_id");
            // The engine model id is derived from the model, rule and entity ids; finding it
            // already present means the rule is skipped, so a repeated message does not register
            // the same rule twice.
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
            ModelMeta modelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);
            if(modelMeta != null){
                logger.info("设备服务-->聚合规则同步：引擎已存在该聚合规则，不需要重复注入");
                KeyLogUtils.warn(logRs, "设备服务-->聚合规则同步：引擎已存在该聚合规则，不需要重复注入："+aggItem.get("id"));
                continue;
            }

            // This set is only used for the log line below, while newList carries the values to
            // register.
            notExistAggModelIds.add(aggItem.get("id").toString());
            newList.add(aggItem);
        }
        // All missing rules are registered in a single call; when every rule already exists,
        // nothing is called.
        if(newList.size() > 0){

            logger.info("设备服务-->聚合规则同步："+notExistAggModelIds);
            KeyLogUtils.warn(logRs, "设备服务-->聚合规则同步: 开始同步聚合规则："+ JSONObject.toJSONString(ids));
            aggRuleRs.call("registerAggModelToEngine", newList);
        }

        // This close is reached only when the ids were non-empty and the search found rules; the
        // early returns above skip it.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        logger.info("设备服务-->聚合规则同步：聚合规则注入已完成");


    }

    public void delete(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if(ArrayUtils.isEmpty(ids))
            return;

        RecordSet aggRuleRs = rs.getMeta().get("iiot_aggregation_rule");
        // Wrapping the ids in a HashSet collapses duplicates, e.g. "a,a,b" becomes {a,b}.
        aggRuleRs.call("removeAggModelFromEngine", new HashSet<>(Arrays.asList(ids)));
        logger.info("设备服务-->聚合规则同步：聚合规则删除已完成：{}", (Object) ids);
    }

    public void update(RecordSet rs, String message){
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if(ArrayUtils.isEmpty(ids))
            return;

        // Only the first id is kept, and it appears solely in the missing-model log messages, even
        // when several rules are processed.
        String id = ids[0];
        RecordSet aggRuleRs = rs.getMeta().get("iiot_aggregation_rule");
        List<Map<String, Object>> valuesList = aggRuleRs
                .search(Filter.in("id", ids), Arrays.asList("name",
                        "aggregation_rule_id","condition_complex_flag", "condition_easy",
                        "condition_express", "exec_strategy", "auto_exec", "exec_history",
                        "history_status","is_enable", "program_id",
                        "rule_engine_id","model_id", "entity_id", "description", "agg_mode",
                        "agg_status", "agg_data_type", "agg_dest_table", "agg_strategy_sequence",
                        "agg_strategy_struct", "dest_store"), 100000000, null,"id desc");
        if(CollectionUtils.isEmpty(valuesList)){
            logger.error("设备服务-->聚合规则同步：找不到该聚合数据：{}", ids);
            KeyLogUtils.error(logRs, "设备服务-->聚合规则同步：找不到该聚合数据："+Arrays.toString(ids));
        }else {
            for(Map<String, Object> aggItem : valuesList){
                String modelId = (String)aggItem.get("model_id");
                String entityId = (String) aggItem.get("entity_id");
                String aggregationRuleId = (String)aggItem.get("aggregation_rule_id");
                String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
                ModelMeta modelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);

                // A rule whose engine model does not exist is not registered here; it is only
                // logged and skipped.
                if(modelMeta == null){
                    logger.error("设备服务-->聚合规则同步：找不到模型：{}", id);
                    KeyLogUtils.error(logRs, "设备服务-->聚合规则同步：找不到模型："+id);
                    continue;
                }
                // Each rule is pushed to the engine in its own call, using the values just read.
                aggRuleRs.call("updateAggModelToEngine", aggItem);

            }
        }

        // Unlike in add, this close runs whether or not the search found any rules.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());


    }
}
