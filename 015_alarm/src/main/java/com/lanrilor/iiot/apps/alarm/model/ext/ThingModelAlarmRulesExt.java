/*
 * Extends the thing-model record so alarm rules follow the model they belong to. After a model is
 * created through create, a model whose model_type is the SMDC constant gets a copy of every alarm
 * rule owned by the built-in system SMDC model, with the model_id reassigned and the #SMDC#
 * placeholder filled in. After a model is copied through afterCopy, the source model's rules are
 * recreated under the copy. alarmFixAll pages through existing enabled SMDC-type models and adds
 * only the built-in rules each one is missing by name. getSmdcAlarmRule loads the built-in rules
 * and getCurrModelRule rewrites them; all three paths share these two helpers.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.ModelTypeConstant;
import com.lanrilor.iiot.apps.alarm.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
/**
 * <p>
 * describe: 物模型的报警规则拓展，SMDC模型创建时复制系统内置报警规则，模型复制时复制报警规则
 */
public class ThingModelAlarmRulesExt extends Model {
    /**
     * One-to-many link from a model to its alarm rules through their model_id; with cascade,
     * deleting a model also deletes its rules.
     */
    static Property iiot_alarm_rules_ids = Property.OneToMany("iiot_alarm_rules", "model_id").onDelete("cascade").displayName("报警规则");

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // The superclass create runs first so the model records are stored before any rules point
        // at them.
        RecordSet result = (RecordSet) rs.callSuper(ThingModelAlarmRulesExt.class, "create", new Object[]{valuesList});
        for (Map<String, Object> modelItem : valuesList) {
            String modelType = (String) modelItem.get("model_type");
            // Only SMDC-type entries get the built-in rules; other model types are created with no
            // rules.
            if (!StringUtils.isBlank(modelType) && ModelTypeConstant.MODEL_TYPE_SMDC.equals(modelType)) {
                String modelName = (String) modelItem.get("name");
                // id and name come from the input map; if either is blank, getCurrModelRule
                // returns an empty list and create is called with no rules.
                String modelId = (String) modelItem.get("id");
                List<Map<String, Object>> smdcAlarmRules = this.getSmdcAlarmRule(rs);
                if (smdcAlarmRules == null || smdcAlarmRules.size() == 0) {
                    continue;
                }
                //处理要添加的报警规则，
                //1、复制系统内置SMDC模型的全部报警规则到本次SMDC模型
                //2、将自定义规则中的#SMDC#替换为本次模型名称
                List<Map<String, Object>> ruleNew = this.getCurrModelRule(smdcAlarmRules, modelId, modelName);
                // All rules for this model are inserted in one create call on the alarm rule
                // model.
                rs.getMeta().get("iiot_alarm_rules").call("create", new Object[]{ruleNew});
            }
        }
        return result;
    }


    @SDK.MethodService(isRecordSet = true, description = "修复smdc的内置报警的相关数据")
    public String alarmFixAll(RecordSet rs) {
        // Only enabled models whose model_type is "3" are repaired.
        Filter filter = Filter.equal("model_type", "3").and(Filter.equal("is_enable", 1));
        Boolean hasNext = true;
        //获取原有的系统内置的规则
        List<Map<String, Object>> smdcAlarmRules = this.getSmdcAlarmRule(rs);

        Integer limit = 100;
        Integer offset = 0;
        while (hasNext) {
            // Pages of 100 models. New records go into the alarm rule model, so the model pages
            // don't shift while the loop runs.
            RecordSet smdcModels = rs.find(filter, limit, offset, null);
            List<Map<String, Object>> alarmRulePart = new ArrayList<>();
            if (smdcModels != null && smdcModels.any()) {
                for (RecordSet modelItemRs : smdcModels) {
                    String modelId = modelItemRs.getId();
                    String modelName = modelItemRs.getStr("name");

                    List<Map<String, Object>> ruleNew = this.getSmdcNotExistRules(rs, modelId, modelName, smdcAlarmRules);
                    alarmRulePart.addAll(ruleNew);
                }

                if (alarmRulePart.size() > 0) {
                    // Rules for the whole page are inserted with one create call.
                    rs.getMeta().get("iiot_alarm_rules").call("create", new Object[]{alarmRulePart});
                }
                offset += limit;
                // A short page ends the loop. Example: 250 models are read at offsets 0, 100 and
                // 200, and the third page of 50 stops it. With exactly 200 models, a third query
                // comes back empty and the else branch stops the loop.
                if (smdcModels.size() < limit) {
                    hasNext = false;
                }
            } else {
                hasNext = false;
            }
        }

        return "脚本修复完成";
    }

    /**
     * 处理当前模型的报警规则,即在系统预设置规则的基础上替换模型ID及自定义规则中的#SMDC#
     *
     * @param smdcAlarmRules 系统预设置的报警规则
     * @param modelId 当前模型ID
     * @param modelName 当前模型名称
     * @return 当前模型的报警规则
     */
    public List<Map<String, Object>> getCurrModelRule(List<Map<String, Object>> smdcAlarmRules, String modelId, String modelName) {
        // If there are no rules, or the id or name is blank, the result is an empty list and the
        // caller inserts nothing.
        if (smdcAlarmRules == null || smdcAlarmRules.size() == 0 || StringUtils.isBlank(modelId) || StringUtils.isBlank(modelName)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> ruleItem : smdcAlarmRules) {
            Map<String, Object> ruleNew = new HashMap<>();
            // Shallow copy, so the source rule maps are left unchanged.
            ruleNew.putAll(ruleItem);
            // Removing the id makes create insert a new record rather than reuse the system rule's
            // id.
            ruleNew.remove("id");
            ruleNew.put("model_id", modelId);
            String alarmCustomRules = (String) ruleItem.get("alarm_custom_rules");
            if (StringUtils.isNotBlank(alarmCustomRules)) {
                // Every #SMDC# placeholder is replaced. Example: "#SMDC#.temp > 50" on a model
                // named Pump1 becomes "Pump1.temp > 50". Blank or null rule text is passed through
                // unchanged.
                alarmCustomRules = alarmCustomRules.replace("#SMDC#", modelName);
            }
            ruleNew.put("alarm_custom_rules", alarmCustomRules);
            result.add(ruleNew);
        }
        return result;
    }


    private List<Map<String, Object>> getSmdcAlarmRule(RecordSet rs) {
        // The source of the copies is the rules owned by the built-in system SMDC model.
        Filter filter = Filter.equal("model_id", SysModelEnums.SYS_SMDC_MODEL.getId());
        List<String> properties = Arrays.asList("name", "is_reference", "model_id", "alarm_type",
                "complex_rules", "alarm_custom_rules", "alarm_custom_rules", "is_alarm_release_confirm",
                "alarm_mode", "attribute_value", "alarm_reason");

        List<Map<String, Object>> smdcAlarmRules = rs.getMeta().get("iiot_alarm_rules").search(filter, properties, 0, 0, null);
        return smdcAlarmRules;
    }

    /**
     * 获取当前模型还不存在的系统内置规则
     *
     * @param rs
     * @param modelId 当前模型ID
     * @param modelName 当前模型名称
     * @param sysSmdcAlarmRules 系统内置的报警规则
     * @return 当前模型需要新增的报警规则
     */
    private List<Map<String, Object>> getSmdcNotExistRules(RecordSet rs, String modelId, String modelName, List<Map<String, Object>> sysSmdcAlarmRules) {
        // With no built-in rules there is nothing to add.
        if (sysSmdcAlarmRules == null || sysSmdcAlarmRules.size() == 0) {
            return new ArrayList<>();
        }

        List<String> sysSmdcRuleNames = sysSmdcAlarmRules.stream().map(map -> (String) map.get("name")).collect(Collectors.toList());
        // Finds which built-in rule names this model already has. The match is on name only, so an
        // existing rule with the same name counts as present even if its content differs.
        Filter filter = Filter.equal("model_id", modelId).and(Filter.in("name",sysSmdcRuleNames));
        List<String> properties = Arrays.asList("name");
        List<Map<String, Object>> rulesByModelId = rs.getMeta().get("iiot_alarm_rules").search(filter, properties, 0, 0, null);
        if (rulesByModelId == null) {
            rulesByModelId = new ArrayList<>();
        }
        List<String> ruleNameExists = rulesByModelId.stream().map(map -> (String) map.get("name")).collect(Collectors.toList());

        // Keeps only the built-in rules whose names are absent, then rewrites them for this model.
        List<Map<String, Object>> sysSmdcRulesAfterFilter = sysSmdcAlarmRules.stream().filter(ruleItem -> !ruleNameExists.contains(ruleItem.get("name"))).collect(Collectors.toList());
        return this.getCurrModelRule(sysSmdcRulesAfterFilter, modelId, modelName);
    }


    @Override
    public void afterCopy(RecordSet rs, String old_model_id, String new_model_id) {
        // The superclass runs first, then rules are copied only when both ids are non-blank.
        rs.callSuper(ThingModelAlarmRulesExt.class, "afterCopy", new Object[]{old_model_id, new_model_id});
        if (StringUtils.isBlank(old_model_id) || StringUtils.isBlank(new_model_id)) {
            return;
        }
        RecordSet alarmRuleRs = rs.getMeta().get("iiot_alarm_rules");
        List<Map<String, Object>> ruleMapList = alarmRuleRs.search(
                Filter.equal("model_id", old_model_id),
                Arrays.asList("*")
                , 10000, 0, "");
        if (Objects.isNull(ruleMapList) || ruleMapList.isEmpty()) {
            return;
        }
        // The maps read from the old model are edited in place: each is pointed at the new model
        // and loses its id, so create inserts copies and the originals stay as they are.
        for (Map<String, Object> mapList : ruleMapList) {
            mapList.put("model_id", new_model_id);
            mapList.remove("id");
        }
        alarmRuleRs.call("create", new Object[]{ruleMapList});
    }
}
