package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.AggDataUtil;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.AggregationConstant;
import com.lanrilor.iiot.apps.aggregation.common.KeyLogUtils;
import com.lanrilor.iiot.apps.aggregation.common.ModelUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_aggregation_rule", displayName = "聚合规则", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Buss)
public class AggregationRule extends BaseModel<AggregationRule> {
	private static final Logger logger = LoggerFactory.getLogger(AggregationRule.class);

    @Property(displayName = "规则名称", dataType = DataType.STRING, length = 128, toolTips = "请输入规则名称", displayForModel = true )
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    @Property(displayName = "描述", toolTips = "请输入描述", length = 500)
    private String description;

    @Property(displayName = "聚合策略的属性-时序存储", dataType = DataType.LIST, length = 50000)
    private List agg_strategy_sequence;

    @Property(displayName = "聚合策略的属性-结构化存储", dataType = DataType.LIST, length = 50000)
    private List agg_strategy_struct;

    /**
     * Disables the rule in its own record set, then stops its rule engine and its user program. An
     * extended-type rule only affects itself. Otherwise every rule sharing its model_id and
     * aggregation_rule_id is disabled together, including the model-level rule and its per-entity
     * copies.
     */
    @MethodService(description="停用")
    public boolean stopUsing(RecordSet rs) {
        String aggRuleId = rs.getId();

        List<Map<String, Object>> aggRules = rs.search(Filter.equal("id", aggRuleId),
            Arrays.asList("model_id", "aggregation_rule_id", "is_extended_type", "rule_engine_id", "program_id", "model_id"), 1,
            0, null);

        if(aggRules.size() == 0) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }

        Map<String, Object> aggItem = aggRules.get(0);
        // A missing is_extended_type is treated as false, so the rule is handled as part of a
        // model-level group.
        Boolean isExtendedType = (Boolean)aggItem.get("is_extended_type");
        if (isExtendedType == null) {
            isExtendedType = false;
        }

        List<Map<String, Object>> aggRulesAll = null;
        if (isExtendedType) {
            aggRulesAll = aggRules;
        } else {
            String modelId = (String)aggItem.get("model_id");
            String aggregationRuleId = (String)aggItem.get("aggregation_rule_id");

            Filter filter = Filter.equal("model_id", modelId);
            filter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));

            //下发数的需要全部停用，是否需要批量更新？
            aggRulesAll = rs.callSuper(AggregationRule.class, "search", filter, Arrays.asList("rule_engine_id", "program_id", "model_id",
                "aggregation_rule_id"), 1000000, 0, null);
        }

        for (Map<String, Object> item: aggRulesAll) {
            rs.browse(new String[]{item.get("id").toString()}).update(new HashMap<String, Object>() {{
                this.put("is_enable", "0");
            }});

            String ruleEngineId = (String)item.get("rule_engine_id");
            String programId = (String)item.get("program_id");
            if (StringUtils.isNotBlank(ruleEngineId)) {
                // The engine is stopped first and its rule context is removed afterwards.
                rs.getMeta().get("iiot_ruleengine").browse(new String[]{ruleEngineId}).call("stopUsing", false);

                rs.getMeta().get("iiot_ruleengine").call("removeRuleContext", Arrays.asList(ruleEngineId));
            }

            if (StringUtils.isNotBlank(programId)) {
                rs.getMeta().get("iiot_program_user_program").browse(new String[]{programId}).call("stopUsing");
            }

        }
        return true;
    }

    /**
     * Enables the rule or its group, using the same grouping as stopUsing. For each rule that has
     * an engine, the entity context is loaded before the engine is started.
     */
    @MethodService(description="启用")
    public boolean startUsing(RecordSet rs) {
        String aggRuleId = rs.getId();

        List<Map<String, Object>> aggRules = rs.search(Filter.equal("id", aggRuleId),
            Arrays.asList("rule_engine_id", "program_id", "model_id", "entity_id", "aggregation_rule_id", "is_extended_type"), 1,
            0, null);

        if(aggRules.size() == 0) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }

        Map<String, Object> currAgg = aggRules.get(0);
        Boolean isExtendedType = (Boolean)currAgg.get("is_extended_type");
        if (isExtendedType == null) {
            isExtendedType = false;
        }

        List<Map<String, Object>> aggRulesAll = null;
        if (isExtendedType) {
            aggRulesAll = aggRules;
        } else {
            String modelId = (String)currAgg.get("model_id");
            String aggregationRuleId = (String)currAgg.get("aggregation_rule_id");

            Filter filter = Filter.equal("model_id", modelId);
            filter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));

            aggRulesAll = rs.callSuper(AggregationRule.class, "search", filter, Arrays.asList("rule_engine_id", "program_id", "model_id",
                "entity_id", "aggregation_rule_id"), 1000000, 0, null);
        }

        for (Map<String, Object> item: aggRulesAll) {
            rs.browse(new String[]{item.get("id").toString()}).update(new HashMap<String, Object>() {{
                this.put("is_enable", "1");
            }});

            String ruleEngineId = (String)item.get("rule_engine_id");
            String programId = (String)item.get("program_id");
            if (StringUtils.isNotBlank(ruleEngineId)) {

                // Only enabled entities of the rule's model are added. A rule bound to one
                // entity_id narrows the list to that single entity. If nothing matches, no context
                // is added, but the engine is still started.
                Filter filterEntity = Filter.equal("model_id", item.get("model_id"));
                String entityId = (String)item.get("entity_id");
                if (StringUtils.isNotBlank(entityId)) {
                    filterEntity.and(Filter.equal("id", entityId));
                }
                filterEntity.and(Filter.equal("is_enable","1"));
                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filterEntity, Arrays.asList("id"), 1000000, 0, null);

                if (entityList.size() > 0) {
                    List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());

                    rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, entityIds);
                }

                rs.getMeta().get("iiot_ruleengine").browse(new String[]{ruleEngineId}).call("startUsing");

                // The aggregation context is initialised only after the engine has been started.
                rs.getMeta().get("iiot_ruleengine")
                    .call("initAggContextById", ruleEngineId);
            }

            if (StringUtils.isNotBlank(programId)) {

                rs.getMeta().get("iiot_program_user_program").browse(new String[]{programId}).call("startUsing");
            }

        }

        return true;
    }

    /**
     * Returns the attributes of a registered aggregation model by name. It throws if the meta has
     * no model for that name.
     */
    @MethodService(description="查询聚合规则模型缓存")
    public Map<String, Object> getModelAttrs(RecordSet rs, String aggName) {
        ModelMeta modelMeta = rs.getMeta().get(aggName).getModel();
        if (modelMeta == null) {
            throw new AppException("该聚合模型不存在");
        }
        return modelMeta.getAttrs();
    }

    /**
     * Manually runs a rule for one entity by adding that entity to the rule engine's context. The
     * rule is looked up on the entity's thing model, not on the entity itself.
     */
    @MethodService(description="手动执行聚合规则")
    public Boolean execute(RecordSet rs, String entityId, String aggRuleName) {
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("物实体id不能为空");
        }

        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("name", aggRuleName));
        // Matches either the model-level rule (entity_id null or empty) or an extended-type rule.
        // Entity-specific copies of a model-level rule are excluded here, so the enable check
        // below is made against the model-level rule.
        filterAgg.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")).or(Filter.equal("is_extended_type", true)));

        List<Map<String, Object>> aggModelList = rs.search(filterAgg, Arrays.asList("is_enable", "rule_engine_id", "is_extended_type"), 1, 0, null);
        if(aggModelList.size() == 0) {
            throw new AppException("所属物模型或实体找不到该聚合规则：" + aggRuleName);
        }

        String isEnable = (String)aggModelList.get(0).get("is_enable");
        Boolean isExtendedType = (Boolean)aggModelList.get(0).get("is_extended_type");
        if (isExtendedType == null) {
            isExtendedType = false;
        }

        // is_enable is stored as the string "1" or "0", so a null or any other value counts as
        // disabled. The message differs because a model-level rule has to be enabled on the thing
        // model, while an extended rule is enabled on itself.
        if(!"1".equals(isEnable)) {
            if (!isExtendedType) {
                throw new AppException("该实体所属模型的聚合规则已被禁用，如需执行请先前往所属物模型启用当前聚合规则");
            } else {
                throw new AppException("该实体的聚合规则已被禁用，如需执行请启用当前聚合规则");
            }
        }


        // If an entity-specific rule with the same name exists, its rule engine is used. Otherwise
        // the rule found above is used, so the result list is never empty at this point.
        Filter filterEntityAgg = Filter.equal("model_id", modelId);
        filterEntityAgg.and(Filter.equal("name", aggRuleName));
        filterEntityAgg.and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> aggEntityModelList = rs.search(filterEntityAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if(aggEntityModelList.size() == 0) {
            aggEntityModelList = aggModelList;
        }

        String ruleEngineId = aggEntityModelList.get(0).get("rule_engine_id").toString();
        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, entityIds);

        return true;
    }

    /**
     * Reverses execute for one entity. It resolves the rule engine the same way but does not check
     * is_enable, so a disabled rule can still be stopped.
     */
    @MethodService(description="中止执行聚合规则")
    public Boolean stopExecute(RecordSet rs, String entityId, String aggRuleName) {
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("物实体id不能为空");
        }

        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("name", aggRuleName));
        filterAgg.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")).or(Filter.equal("is_extended_type", true)));

        List<Map<String, Object>> aggModelList = rs.search(filterAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if(aggModelList.size() == 0) {
            throw new AppException("所属物模型或实体找不到该聚合规则：" + aggRuleName);
        }

        Filter filterEntityAgg = Filter.equal("model_id", modelId);
        filterEntityAgg.and(Filter.equal("name", aggRuleName));
        filterEntityAgg.and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> aggEntityModelList = rs.search(filterEntityAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if(aggEntityModelList.size() == 0) {
            aggEntityModelList = aggModelList;
        }

        String ruleEngineId = aggEntityModelList.get(0).get("rule_engine_id").toString();
        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", ruleEngineId, entityIds);

        return true;
    }

    /**
     * Returns the rule's easy condition as a JSON string. It returns null when no rule references
     * the given engine id.
     */
    public String getEasyConditionByRuleEngineId(RecordSet rs, String ruleEngineId) {
        List<Map<String, Object>> ruleList = rs.callSuper(AggregationRule.class, "search", Filter.equal("rule_engine_id", ruleEngineId),
            Arrays.asList("condition_easy"), 1, 0, null);

        if (ruleList == null || ruleList.size() == 0) {
            return null;
        }

        return JSONObject.toJSONString(ruleList.get(0).get("condition_easy"));
    }

    /**
     * Regenerates the content of each rule's user program from its stored strategy and condition.
     * Blank arguments are not added to the filter, so with both blank every rule is processed.
     * Rules without a program_id are skipped.
     */
    @MethodService(description="修复数据", name = "fixAggRuleAll", auth = "fixAggRuleAll")
    public String fixAggRuleAll(RecordSet rs, String model_id, String aggregation_rule_id) {
        Filter filter = new Filter();
        if (StringUtils.isNotBlank(model_id)) {
            filter.and(Filter.equal("model_id", model_id));
        }

        if (StringUtils.isNotBlank(aggregation_rule_id)) {
            filter.and(Filter.equal("aggregation_rule_id", aggregation_rule_id));
        }

        List<String> properties = Arrays.asList("model_id", "program_id", "agg_mode", "agg_strategy_sequence", "agg_strategy_struct", "entity_id", "condition_easy");

        List<Map<String, Object>> ruleList = this.searchOrigin(rs, filter, properties, 10000000, 0, null);

        if (ruleList == null || ruleList.size() == 0) {
            return "无聚合规则，修复完成";
        }

        for (Map<String, Object> ruleItem : ruleList) {
            String modelId = ruleItem.get("model_id").toString();
            String programId = (String)ruleItem.get("program_id");
            if (StringUtils.isNotBlank(programId)) {
                String programContent = null;

                String aggMode = ruleItem.get("agg_mode").toString();
                String condition = null;
                // The condition may come back either as a raw string or as a parsed structure. A
                // string is passed through as it is, and a structure is serialised to JSON, so the
                // generators always receive JSON text or null.
                if (ruleItem.get("condition_easy") != null) {
                    if( ruleItem.get("condition_easy") instanceof String) {
                        condition = ruleItem.get("condition_easy").toString();
                    } else {
                        condition = JSONObject.toJSONString(ruleItem.get("condition_easy"));
                    }
                }

                // Any agg_mode other than "sequence" is treated as structured storage.
                if ("sequence".equals(aggMode) ) {
                    List<Map<String, Object>> agg_strategy_sequence = (List)ruleItem.get("agg_strategy_sequence");
                    programContent = this.getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, (String)ruleItem.get("entity_id"));
                } else {
                    List<Map<String, Object>> agg_strategy_struct = (List)ruleItem.get("agg_strategy_struct");
                    programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, (String)ruleItem.get("entity_id"));
                }

                Map<String, Object> programData = new HashMap<>();
                programData.put("content", programContent);

                rs.getMeta().get("iiot_program_user_program").browse(new String[]{programId}).update(programData);
            }
        }

        return "修复完成";
    }

    @MethodService(description="测试条件过滤", name = "testSelectTimeList", auth = "testSelectTimeList")
    public List<Map<String, Object>> testSelectTimeList(RecordSet rs, List<String> entityIds, String aggRuleId, Long startTime, Long endTime) {
        List<Map<String, Object>> ruleList = rs.callSuper(AggregationRule.class, "search", Filter.equal("id", aggRuleId),
            Arrays.asList("condition_easy"), 1, 0, null);

        String condition = JSONObject.toJSONString(ruleList.get(0).get("condition_easy"));
        return (List<Map<String, Object>>)rs.getMeta().get("iiot_tdengine").call("searchTimeList", entityIds, condition, startTime, endTime);
    }

    /**
     * Registers every enabled rule as an in-memory model and returns how many rules were read. Any
     * failure is logged locally and to the key log, and 0 is returned. A failure partway through
     * still returns 0, even if some models were already registered.
     */
    public Integer initAggModels(RecordSet rs) {
        try {
            final List<Map<String, Object>> aggModels = rs.search(Filter.equal("is_enable", "1"),
                Arrays.asList("name","aggregation_rule_id", "condition_complex_flag", "condition_easy", "condition_express", "exec_strategy",
                    "auto_exec", "history_status", "history_database_exec", "is_enable", "program_id", "rule_engine_id", "model_id", "entity_id",
                    "description", "agg_mode", "agg_status", "agg_data_type", "agg_dest_table", "agg_strategy_sequence", "agg_strategy_struct",
                    "dest_store", "is_extended_type"), 100000000, null, "id");

            if (aggModels == null || aggModels.size() == 0) {
                return 0;
            }
            registerAggModelToEngine(rs, aggModels);

            return aggModels.size();
        } catch (Exception e) {
            logger.error("初始化注册聚合模型失败", e);
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.info(logRs, "初始化注册聚合模型失败" + e.getMessage());
        }
        return 0;
    }

    // 注册聚合模型到引擎
    public void registerAggModelToEngine(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values: valuesList) {
            Map<String, Object> temp = new HashMap<>(values);

            String modelId = (String) temp.get("model_id");

            // The parent model is derived from dest_store, so the registered model inherits from
            // the chosen storage model.
            String parent_name = this.getDataModelName(rs, values.get("dest_store"));

            ModelMeta modelMetaByModelId = ModelUtil.getModelById(rs, modelId);
            if (modelMetaByModelId == null) {
                continue;
            }
            String modelNameByModelId = modelMetaByModelId.getName();

            String entityId = (String) temp.get("entity_id");

            String aggregationRuleId = (String) temp.get("aggregation_rule_id");
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);

            // The record id is kept in origin_id, because id is replaced with the aggregation
            // model id built from the model, the aggregation_rule_id and the entity. The name is
            // likewise rebuilt from the thing model name and the entity.
            temp.put("origin_id", values.get("id"));
            temp.put("name", AggModelUtil.getAggModelName(modelNameByModelId, (String) temp.get("name"), (String) temp.get("entity_id")));
            temp.put("id", aggModelId);

            ModelMeta modelMeta = AggDataUtil.transMap2ModelMeta(temp);

            // The model is registered as abstract and memory-only, so it has no table of its own.
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);
            modelMeta.setParents(Collections.singletonList(parent_name));
            modelMeta.setAttrs(temp);
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);

            rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);

            rs.getMeta().registerBaseMeta(modelMeta);

            // The destination store is initialised only when dest_store is a non-empty map. The id
            // passed is the aggregation model id, not the rule record id.
            Map<String, Object> destStore = MapUtils.getMap(values, "dest_store");
            if(MapUtils.isNotEmpty(destStore)){
                this.initDestStore(rs,values,destStore,aggModelId);
            }
        }
    }


}
