/*
 * Blocks deleting thing-model properties that an alarm rule still uses, and otherwise lets the
 * normal delete go ahead. The records being deleted must all belong to one model. For each alarm
 * rule of that model, AlarmRuleUtils supplies the property ids the rule links to, and any overlap
 * with the properties being deleted stops the whole delete with an error.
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

@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "物模型属性拓展", displayFormat = "{name}")
public class ThingPropertyExt extends Model {

    @Override
    public boolean delete(RecordSet rs) {
        List<Map<String, Object>> valuesList = rs.read(Arrays.asList("custom_property_id", "model_id", "name"));
        String model_id;
        // Requires exactly one distinct model_id. Properties from two models throw, and so does an
        // empty record set, since its count is 0.
        if(valuesList.stream().map((p)-> MapUtils.getString(p,"model_id")).distinct().count()!=1){
            throw new AppException("只能删除同一个物模型的属性");
        }
        Object modelIdObj = valuesList.get(0).get("model_id");
        // model_id can be read as a related RecordSet or as a plain value; both cases are reduced
        // to the id string.
        if(modelIdObj instanceof RecordSet ) {
             model_id=((RecordSet)modelIdObj).getId();
        }else{
             model_id=modelIdObj.toString();
        }
        List<String> propertyIds=valuesList.stream().map(bean-> bean.get("custom_property_id").toString()).collect(Collectors.toList());
        Filter filter = Filter.equal("model_id", model_id);
        List<String> properties =new ArrayList<>();
        properties.add("alarm_conditions");
        properties.add("alarm_custom_rules");
        properties.add("alarm_easy_rules");
        properties.add("alarm_release_value");
        properties.add("name");
        // Loads the conditions, rule texts, release value and name of each alarm rule on the
        // model; AlarmRuleUtils uses these to find the linked properties.
        List<Map<String, Object>> alarmRules = rs.getMeta().get("iiot_alarm_rules").search(filter, properties, 10000, 0, null);
        if(alarmRules!=null&&alarmRules.size()>0){
            for (Map<String,Object> ruleItem:alarmRules) {
                List<String> linkPropertyIdsByRule = AlarmRuleUtils.getLinkPropertyIdsByRule(rs, model_id, ruleItem);
                if(linkPropertyIdsByRule==null||linkPropertyIdsByRule.size()==0){
                    continue;
                }
                for (Map<String,Object> propertyItem:valuesList) {
                    String propertyId= (String) propertyItem.get("custom_property_id");
                    // Properties are matched by custom_property_id. The first conflict throws and
                    // names both the property and the rule.
                    if(linkPropertyIdsByRule.contains(propertyId)){
                        String propertyName=(String)propertyItem.get("name");
                        throw new AppException("属性'%s'已被报警'%s'使用，不能删除",propertyName,ruleItem.get("name"));
                    }
                }
            }
        }
        // Reached only when no rule uses any of the properties; the superclass then performs the
        // actual delete.
        return (Boolean)rs.callSuper(ThingPropertyExt.class,"delete");
    }
}
