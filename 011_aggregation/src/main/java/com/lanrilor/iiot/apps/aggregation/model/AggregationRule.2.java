package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Model(name = "iiot_aggregation_rule", displayName = "\u805a\u5408\u89c4\u5219", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Buss)
public class AggregationRule extends BaseModel<AggregationRule> {

    @Property(displayName = "\u89c4\u5219\u540d\u79f0", dataType = DataType.STRING, length = 128, toolTips = "\u8bf7\u8f93\u5165\u89c4\u5219\u540d\u79f0", displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    @Property(displayName = "\u805a\u5408\u7b56\u7565\u7684\u5c5e\u6027-\u65f6\u5e8f\u5b58\u50a8", dataType = DataType.LIST, length = 50000)
    private List agg_strategy_sequence;

    @Property(displayName = "\u805a\u5408\u7b56\u7565\u7684\u5c5e\u6027-\u7ed3\u6784\u5316\u5b58\u50a8", dataType = DataType.LIST, length = 50000)
    private List agg_strategy_struct;



    /**
     * Counts rules as seen from one entity: its own rows, plus model-level rules it has not
     * overridden.
     */
    public Long count(RecordSet rs, Filter filter) {
        String entityId = (String) filter.getParameter("entity_id");
        String modelId = (String) filter.getParameter("model_id");
        Boolean isExtendedType = (Boolean) filter.getParameter("is_extended_type");

        if(StringUtils.isNotBlank(modelId)){
            transferFilterModelId(rs, filter);
        }

        List<Map<String, Object>> aggRuleList = null;
        //因为聚合-设备-是否扩展存在冗余字段。当查询为设备级的拓展时，选择只列出模板下所有设备拓展的记录；其他时候，选择全部
        if (StringUtils.isBlank(entityId) || (isExtendedType != null && isExtendedType)) {
            return (Long) rs.callSuper(AggregationRule.class, "count", new Object[]{filter});
        }

        //获取设备下的aggRuleIds
        List<Map<String, Object>> aggDataByEntityId = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", new Object[]{filter, Arrays.asList("aggregation_rule_id"), 100000, 0, null});
        List<String> aggRuleIdsByEntity = aggDataByEntityId.stream().map(bean -> (String) bean.get("aggregation_rule_id")).collect(Collectors.toList());
        Filter filterModel = Filter.copyTo(filter);
        // The copy drops the entity condition so the same filter can count the model-level rows.
        filterModel = transferFilterEntityId(filterModel);
        //这里modelId和entityId可能只会带一个,所以这边做个替换。
        if (StringUtils.isBlank(modelId)) {
            //通过设备查询模板
            RecordSet entityModels = rs.getMeta().get("iiot_thing_entity");
            // When only entity_id was given, the model is looked up from the entity. If it has no
            // model, the count is not narrowed by model.
            String modelIdByEntity = (String) entityModels.call("getModelId", entityId);
            if (StringUtils.isNotBlank(modelIdByEntity)) {
                filterModel.and(Filter.equal("model_id", modelIdByEntity));
            }
        }
        // Filter.notIn runs only with a non-empty id list, since an empty list is skipped.
        if(aggRuleIdsByEntity.size() >0 ){
            filterModel.and(Filter.notIn("aggregation_rule_id", aggRuleIdsByEntity));
        }
        Long countByModel = (Long) rs.callSuper(AggregationRule.class, "count", new Object[]{filterModel});
        // Total is the entity's own rows plus the model-level rows not overridden by them.
        // Example: 3 entity rows, and 10 model rows of which 2 share those rule ids, gives 8 + 3 =
        // 11.
        return countByModel + aggDataByEntityId.size();
    }



    /**
     * Updates a rule and carries the change to its entity copies, program expression and rule
     * engine, then commits and publishes an update message. The order matters: the
     * copy-on-customize branch returns early, before the rule engine sync, the super update and
     * the publish.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // An explicit null for history_database_exec is stored as false, so later comparisons see
        // a boolean.
        if (values.containsKey("history_database_exec") && values.get("history_database_exec") == null) {
            values.put("history_database_exec", false);
        }
        List<Map<String, Object>> oldAggList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", new Object[]{Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null});

        // Assumes the record exists. An empty result throws here, before any change is made.
        Map<String, Object> oldAggRule = oldAggList.get(0);
        String modelId = oldAggRule.get("model_id").toString();
        String oldEntityId = (String) oldAggRule.get("entity_id");
        String entityId = (String) values.get("entity_id");

        String aggregationRuleId = (String) oldAggRule.get("aggregation_rule_id");
        //校验规则名称是否存在
        if (values.containsKey("aggregation_rule_id")) {
            Boolean isExtendedType = (Boolean) oldAggRule.get("is_extended_type");
            isExtendedType = isExtendedType == null ? false : isExtendedType;
            checkNameAndRuleId(rs, rs.getId(), modelId, (String) values.get("name"), aggregationRuleId, oldEntityId, isExtendedType);
        }

        //更新时校验目标数据源表名是否已存在. 模式切换需要校验
        if (values.containsKey("agg_mode") && !values.get("agg_mode").equals(oldAggRule.get("agg_mode")) && values.get("agg_dest_table").equals(oldAggRule.get("agg_dest_table"))) {
            throw new AppException("\u5207\u6362\u805a\u5408\u6a21\u5f0f\uff0c\u5f53\u524d\u76ee\u6807\u6570\u636e\u6e90\u5df2\u5b58\u5728\u76f8\u540c\u7684\u8868\u540d\uff0c\u8bf7\u4fee\u6539\u8868\u540d\u540e\u91cd\u8bd5");
        }

        // This compares references, not values, so two equal Boolean objects that are different
        // instances still enter the branch. A null auto_exec would fail when it is unboxed below.
        if (values.containsKey("auto_exec") && values.get("auto_exec") != oldAggRule.get("auto_exec") && StringUtils.isNotBlank(aggregationRuleId)) {
            Boolean autoExec = (Boolean) values.get("auto_exec");
            String ruleEngineId = oldAggRule.get("rule_engine_id").toString();

            // Enabling adds the enabled entities to the rule engine context. Disabling removes
            // every entity currently in that context.
            if (autoExec) {
                List<String> entityIds = getEnableEntityId(rs, modelId, entityId, aggregationRuleId);
                if (entityIds.size() > 0) {
                    rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", new Object[]{ruleEngineId, entityIds});
                }
            } else {
                //查询规则引擎上下文中是否有设备
                Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleEngineId});
                if (ruleContext.containsKey("entityIds")) {
                    List<String> entityIds = (List<String>) ruleContext.get("entityIds");
                    if (entityIds != null && entityIds.size() > 0) {
                        rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", new Object[]{ruleEngineId, entityIds});
                    }
                }
            }

        }
        //修改聚合模式和过滤条件，对应的表达式也必须更新 update program
        if (values.containsKey("agg_mode") && values.containsKey("condition_easy")) {
            String programId = (String) oldAggList.get(0).get("program_id");
                String programContent = null;
                //这里只兼容表单模式。已处理过的condition_easy直接用
                String condition = null;
                if (values.get("condition_easy") != null) {
                    if (values.get("condition_easy") instanceof String) {
                        condition = values.get("condition_easy").toString();
                    } else {
                        condition = JSONObject.toJSONString(values.get("condition_easy"));
                    }
                }
                //已配置表达式时更新表达式内容，否则新建表达式
                if (StringUtils.isNotBlank(programId)) {
                    String aggMode = values.get("agg_mode").toString();
                    if ("sequence".equals(aggMode)) {
                        List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>) values.get("agg_strategy_sequence");
                        programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, (String) values.get("entity_id"));
                    } else {
                        List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>) values.get("agg_strategy_struct");
                        programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, (String) values.get("entity_id"));
                    }
                    Map<String, Object> programData = new HashMap<>();
                    // An empty generated expression is stored as "1".
                    if (StringUtils.isBlank(programContent)) {
                        programContent = "1";
                    }
                    programData.put("content", programContent);
                    List<Map<String, Object>> programList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program").search(Filter.equal("id", programId), Arrays.asList("*"), 1, 0, null);
                    // If program_id points to a program that no longer exists, a new program is
                    // built and its id is written back into values.
                    if (programList != null && programList.size() > 0) {
                        rs.getMeta().get("iiot_program_user_program").browse(programId).update(programData);
                    } else {
                        Map<String, Object> programMap = getAddProgram(rs, values, modelId, entityId);
                        values.put("program_id", programMap.get("id"));
                        rs.getMeta().get("iiot_program_user_program").create(programMap);
                    }

                } else {
                    String programIdByNew = addProgram(rs, values, modelId, (String) values.get("entity_id"));
                    values.put("program_id", programIdByNew);
                }
        }

        //当维度值传空或者没有当前维度时，表示需要更新该聚合规则的所有相同aggre_rule_id
        if (!values.containsKey("entity_id") && !values.containsKey("is_enable")) {
            Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
            aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
            // The filter keeps rows whose entity_id is non-null or empty. An empty-string
            // entity_id still matches.
            aggEntityIdFilter.and(Filter.notEqualNull("entity_id").or(Filter.equal("entity_id", "")));

            List<Map<String, Object>> aggEntityList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", new Object[]{aggEntityIdFilter, Arrays.asList("model_id", "program_id", "entity_id"), 100000, 0, null});
            if (aggEntityList != null && aggEntityList.size() > 0) {
                for (Map<String, Object> aggEntity : aggEntityList) {
                    Map<String, Object> aggUpdateMap = new HashMap<>(values);
                    aggUpdateMap.remove("id");
                    aggUpdateMap.remove("exec_strategy");
                    aggUpdateMap.remove("dest_store");
                    aggUpdateMap.put("entity_id", aggEntity.get("entity_id"));
                    rs.browse(aggEntity.get("id").toString()).update(aggUpdateMap);
                }
            }
        }

        //判断当前entity_id是否已有自定义值，防止重复自定义
        if (values.containsKey("entity_id") && StringUtils.isNotBlank((String)values.get("entity_id"))
                && StringUtils.isBlank((String)oldAggRule.get("entity_id"))) {
            Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
            aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
            aggEntityIdFilter.and(Filter.equal("entity_id", values.get("entity_id")));

            List<Map<String, Object>> ruleByEntity = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", new Object[]{aggEntityIdFilter, Arrays.asList("id"), 1, 0, null});
            //不存在时，需要进行数据拷贝
            if (ruleByEntity == null || ruleByEntity.size() == 0) {
                String ruleEngineId = (String)oldAggRule.get("rule_engine_id");
                // The copy takes the old fields overlaid with the new ones, and drops id so create
                // assigns a fresh one.
                oldAggRule.putAll(values);
                oldAggRule.remove("id");
                rs.create(Arrays.asList(oldAggRule));
                //此时复制出新的聚合规则，需要删除原有的规则引擎上下文
                if (StringUtils.isNotBlank(ruleEngineId)) {
                    // The new per-entity copy takes over, so that entity is removed from the
                    // original rule engine's context.
                    rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId",
                            new Object[]{ruleEngineId, Arrays.asList(values.get("entity_id").toString())});
                }
                return rs;
            } else {
                Map<String, Object> updateEntityValue = new HashMap<>();
                if (values.containsKey("dest_store")) {
                    updateEntityValue.put("dest_store", values.get("dest_store"));
                }
                if (values.containsKey("exec_strategy")) {
                    updateEntityValue.put("exec_strategy", values.get("exec_strategy"));
                }
                updateEntityValue.put("entity_id", values.get("entity_id"));
                updateEntityValue.put("model_id", modelId);
                // The map always holds entity_id and model_id, so a size over 2 means dest_store
                // or exec_strategy changed. Anything else in values is ignored for an existing
                // entity copy.
                if (updateEntityValue.size() > 2) {
                    rs.browse(ruleByEntity.get(0).get("id").toString()).update(updateEntityValue);
                }
                return rs;
            }
        }

        //判断历史库执行设置是否变化
        updateHistoryDatabaseExec(rs, values, oldAggRule);
        // Merged values are used below to read the effective rule_engine_id, exec_strategy and
        // dest_store.
        oldAggRule.putAll(values);
        // A rule engine is created only when none is linked and the update does not set is_enable
        // to "0".
        if (StringUtils.isBlank((String) oldAggRule.get("rule_engine_id")) && !"0".equals(values.get("is_enable"))) {
            String ruleEngineIdNew = createAggRuleEngine(rs, values);
            oldAggRule.put("rule_engine_id", ruleEngineIdNew);
        } else {
            //修改规则引擎的调度配置或存储
            Map<String, Object> ruleEngineValues = new HashMap<>();
            if (values.containsKey("exec_strategy")) {
                // The merged exec_strategy is taken from oldAggRule. Its cron and exec_time_rule
                // are read from values, which must then be a map. A cron rule sets execution_mode
                // "4".
                ruleEngineValues.put("exec_strategy", oldAggRule.get("exec_strategy"));
                Map<String, Object> execStrategyMap = (Map<String, Object>) values.get("exec_strategy");
                ruleEngineValues.put("cron", execStrategyMap.get("cron"));
                String execTimeRule = (String)execStrategyMap.get("exec_time_rule");
                if ("cron".equals(execTimeRule)) {
                    ruleEngineValues.put("execution_mode", "4");
                }
            }
            if (values.containsKey("dest_store")) {
                ruleEngineValues.put("dest_store", oldAggRule.get("dest_store"));
            }
            if (ruleEngineValues.size() > 0) {
                String ruleEngineId = oldAggRule.get("rule_engine_id").toString();
                List<Map<String, Object>> ruleEngineList = (List<Map<String, Object>>) rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", ruleEngineId), Arrays.asList("id"), 1, 0, null);
                // A linked engine id with no engine record behind it is recreated rather than
                // updated.
                if (CollectionUtils.isNotEmpty(ruleEngineList)){
                    rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).update(ruleEngineValues);
                } else {
                    Map<String, Object> ruleEngineMap = getCreateAggRuleEngineMap(rs, values);
                    rs.getMeta().get("iiot_ruleengine").create(ruleEngineMap);
                }
            }
        }

        RecordSet updateResult = (RecordSet) rs.callSuper(AggregationRule.class, "update", new Object[]{values});

        // The commit and flush come before publishing, so subscribers reading the rule after the
        // message see the new data.
        updateResult.getMeta().commit();
        updateResult.getMeta().flush();

        // 发布Redis消息
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(updateResult.getIds(), ",");
        // The message format is "update|" followed by comma-joined ids, for example
        // "update|a1,b2".
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:agg_rule", message);

        return updateResult;
    }



}
