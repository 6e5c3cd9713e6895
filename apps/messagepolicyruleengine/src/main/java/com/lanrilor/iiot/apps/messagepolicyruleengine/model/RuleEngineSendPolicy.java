/*
 * Declares the business model for send policies bound to a rule engine, inheriting the generic
 * send policy and factory scope models. It adds unstored type key and name defaults, a trigger
 * condition computed by a method, and a required, indexed link to one rule engine record, which
 * notice in RuleEngineExt searches on.
 */
package com.lanrilor.iiot.apps.messagepolicyruleengine.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_message_sendpolicy_ruleengine", parent = {"iiot_message_sendpolicy", "iiot_factory_scope"}, type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True,
        isAbstract = Bool.False, displayName = "规则引擎发送策略模型")
public class RuleEngineSendPolicy extends Model {
    static Property type_key = Property.String().isStore(Bool.False).displayName("策略类型key").defaultValue("ruleengine");

    static Property type_value = Property.String().isStore(Bool.False).displayName("策略类型名称").defaultValue("规则引擎");

    static Property trigger_condition = Property.String().isStore(Bool.False).displayName("触发条件").computeMethod("get_trigger_condition");

    // Required so every policy names its engine; indexed because policies are looked up by this id
    // each time an engine notice fires.
    static Property ruleengine_id = Property.ManyToOne("iiot_ruleengine").displayName("关联规则引擎").isRequired().isDbIndex();


    // Compute method wired to trigger_condition; it ignores rs and propertyName and returns the
    // same fixed text for every record.
    public Object get_trigger_condition(RecordSet rs, String propertyName) {
        return "规则引擎";
    }
}
