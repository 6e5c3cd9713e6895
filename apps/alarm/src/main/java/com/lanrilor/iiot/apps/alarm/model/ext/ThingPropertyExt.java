/*
 * Blocks deleting thing-model properties that alarm rules still use. The delete override reads the
 * selected records, requires them to share one model_id, and loads that model's iiot_alarm_rules.
 * It asks AlarmRuleUtils for each rule's linked property ids. A match throws an AppException
 * naming the property and the rule; otherwise the inherited delete runs.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.AlarmRuleUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

@SDK.Model(
        name = "iiot_thing_property",
        parent = "iiot_thing_property",
        type = SDK.Model.ModelType.Buss,
        displayName = "物模型属性拓展",
        displayFormat = "{name}",
        isAutoLog = Bool.True
)
public class ThingPropertyExt extends Model {

    public boolean delete(RecordSet $this) {

        List<Map<String,Object>> valuesList = $this.read(Arrays.asList("custom_property_id","model_id","name"));
        //删除属性前先判断该属性是否已被规则使用，如使用规则则不允许删除
        if (valuesList.stream().map(p -> MapUtils.getString(p,"model_id")).distinct().count() != 1){

            throw new AppException("只能删除同一个物模型的属性");
        }
        String model_id;
        // model_id can arrive either as a related RecordSet or as a plain value, so both forms are
        // reduced to an id string before filtering.
        if(valuesList.get(0).get("model_id") instanceof RecordSet) {
            model_id = ((RecordSet) valuesList.get(0).get("model_id")).getId();
        } else {
            model_id = valuesList.get(0).get("model_id").toString();
        }
        List<String> propertyIds = valuesList.stream().map(bean -> bean.get("custom_property_id").toString()).collect(Collectors.toList());
        Filter filter = Filter.equal("model_id",model_id);
        List<String> properties = new ArrayList<>();
        properties.add("alarm_conditions");
        properties.add("alarm_custom_rules");
        properties.add("alarm_easy_rules");
        properties.add("alarm_release_value");
        properties.add("name");
        // Only the first 10000 rules of this model are fetched, from offset 0; name is loaded for
        // the error message.
        List<Map<String,Object>> alarmRules = $this.getMeta().get("iiot_alarm_rules").search(filter,properties,10000, 0, null);
        if (alarmRules != null && alarmRules.size() > 0){

            for (Map<String, Object> ruleItem : alarmRules) {
                //找到规则的所有物模型属性
                List<String> linkPropertyIdsByRule = AlarmRuleUtils.getLinkPropertyIdsByRule($this, model_id, ruleItem);
                // A rule that links no properties cannot block the deletion, so it is skipped.
                if (linkPropertyIdsByRule != null && linkPropertyIdsByRule.size() != 0) {
                    for (Map<String, Object> propertyItem : valuesList) {
                        String propertyId = (String) propertyItem.get("custom_property_id");
                        // Matching is by custom_property_id, and the first conflict aborts the
                        // whole call, so no selected property is removed while any one of them is
                        // in use.
                        if (linkPropertyIdsByRule.contains(propertyId)){
                            String propertyName = (String) propertyItem.get("name");
                            throw new AppException("属性'%s'已被报警'%s'使用，不能删除",propertyName,ruleItem.get("name"));
                        }
                    }
                }
            }
        }

        // Reached only when no fetched rule references a selected property; the parent model's
        // delete does the removal.
        return (Boolean) $this.callSuper(ThingPropertyExt.class,"delete");
    }
}
