/*
 * Extends the thing-model model so that copying a model also copies its aggregation rules,
 * together with each rule's user program and rule-engine record, and deleting a model deletes its
 * rules. afterCopy runs the parent copy first and reads up to 10000 rules of the old model. For
 * each rule it clones the linked program and rule engine under ids made by replacing the old model
 * id inside them with the new one. It then re-points the rule at those ids and the new model and
 * creates it. delete runs the parent delete and then removes every rule whose model_id is among
 * the deleted ids.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 继承物模型的模型，
 * 在物模型复制和删除时同步处理聚合规则
 */
@Model(
        name = "iiot_thing_model",
        type = Model.ModelType.Buss,
        parent = "iiot_thing_model",
        isAutoLog = Bool.True,
        displayFormat = "{name}"
)
public class ThingModelExt extends BaseModel<ThingModelExt> {

    private static final Logger logger = LoggerFactory.getLogger(ThingModelExt.class);

    /**
     * Not stored; this lists the aggregation rules whose model_id equals this model's id.
     */
    @Property(displayName = "聚合规则", store = false)
    @OneToMany(targetModel = "iiot_aggregation_rule", targetProperty = "model_id")
    private List<AggregationRule> aggregation_rule;

    /**
     * 聚合规则app，在物模型复制的时候需要复制聚合规则和对应的用户程序、规则引擎
     */
    public void afterCopy(RecordSet rs, String old_model_id, String new_model_id) {
        rs.callSuper(ThingModelExt.class, "afterCopy", old_model_id, new_model_id);
        // If either id is blank, only the parent copy runs and no rules are copied.
        if (StringUtils.isBlank(old_model_id) || StringUtils.isBlank(new_model_id)) {
            return;
        }

        try {
            RecordSet aggRuleRs = rs.getMeta().get("iiot_aggregation_rule");
            RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");
            RecordSet ruleengineRs = rs.getMeta().get("iiot_ruleengine");

            //查询到原模型所对应的所有聚合规则
            List<Map<String, Object>> aggMapList = (List<Map<String, Object>>) aggRuleRs.callSuper(ThingModelExt.class
                    , "search", Filter.equal("model_id", old_model_id), Arrays.asList("*"), 10000, 0, "");
            // If the old model has no rules, there is nothing to copy.
            if (CollectionUtils.isEmpty(aggMapList)) {
                return;
            }

            for (Map<String, Object> aggMap : aggMapList) {
                // Each rule has its own try, so a failure on one rule is logged and the loop
                // continues with the next.
                try {
                    String programId = (String) aggMap.get("program_id");
                    String ruleEngineId = (String) aggMap.get("rule_engine_id");
                    // These stay empty when the rule has no link or the linked record is missing;
                    // in that case the rule keeps its original program_id or rule_engine_id.
                    String newProgramId = "";
                    String newRuleEngineId = "";

                    if (StringUtils.isNotBlank(programId)) {
                        List<Map<String, Object>> programMapList = userProgramRs.search(Filter.equal("id", programId),
                                Collections.singletonList("*"), 1, 0, "");

                        if (CollectionUtils.isNotEmpty(programMapList)) {
                            // String.replace changes every occurrence, e.g. program id "P_m1_x"
                            // with old "m1" and new "m2" gives "P_m2_x"; if the old model id does
                            // not occur, the new id equals the old one.
                            newProgramId = programId.replace(old_model_id, new_model_id);
                            aggMap.put("program_id", newProgramId);
                            Map<String, Object> programMap = programMapList.get(0);
                            // The fetched record is reused as the create values with only its id
                            // changed, so all of its other fields are copied as they are.
                            programMap.put("id", newProgramId);
                            userProgramRs.create(programMap);
                        }
                    }
                    if (StringUtils.isNotBlank(ruleEngineId)) {
                        List<Map<String, Object>> ruleengineMapList = ruleengineRs.search(Filter.equal("id", ruleEngineId),
                                Collections.singletonList("*"), 1, 0, "");

                        if (CollectionUtils.isNotEmpty(ruleengineMapList)) {
                            newRuleEngineId = ruleEngineId.replace(old_model_id, new_model_id);
                            aggMap.put("rule_engine_id", newRuleEngineId);
                            Map<String, Object> ruleengineMap = ruleengineMapList.get(0);
                            ruleengineMap.put("id", newRuleEngineId);
                            // A null next_time is dropped from the values, so the create does not
                            // receive that key at all.
                            if(ruleengineMap.get("next_time") == null) {
                                ruleengineMap.remove("next_time");
                            }
                            ruleengineRs.create(ruleengineMap);
                        }
                    }

                    //去掉原id，在新模型下创建聚合规则
                    aggMap.put("model_id", new_model_id);
                    // The original id is removed so the copied rule is not created under the
                    // source rule's id.
                    aggMap.remove("id");
                    try {
                        aggRuleRs.create(aggMap);
                    }catch (Exception em){
                        logger.error("物模型复制，聚合规则复制失败，参数：{}", aggMap, em);
                    }
                } catch (Exception e) {
                    logger.error("物模型复制，聚合规则复制失败，参数:{}", aggMap, e);
                }
            }
        } catch (Exception e) {
            logger.error("聚合规则复制失败：", e);
        }


    }

    @Override
    public boolean delete(RecordSet rs) {
        // The parent result is ignored; rules are removed after the model delete, and the method
        // returns true even when rule removal fails.
        rs.callSuper(ThingModelExt.class, "delete");
        //对应的聚合规则也需要删除
        try {
            RecordSet aggRs = rs.getMeta().get("iiot_aggregation_rule")
                    .find(Filter.in("model_id", Arrays.asList(rs.getIds())), 1000000, 0, null);
            // The rule delete is only called when the find matched at least one rule.
            if(aggRs != null && aggRs.any())
                aggRs.delete();
        } catch (Exception e) {
            logger.error("聚合规则app, 物模型删除时，删除聚合规则异常， 模型id:{}", rs.getIds(), e);
        }
        return true;
    }
}
