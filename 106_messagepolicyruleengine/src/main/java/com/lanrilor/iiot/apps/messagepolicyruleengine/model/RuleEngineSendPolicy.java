/*
 * Declares the rule-engine kind of send policy as a child of iiot_message_sendpolicy. It adds type
 * labels and a trigger description that are not stored, plus a required link to one rule engine.
 */
package com.lanrilor.iiot.apps.messagepolicyruleengine.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

@SDK.Model(name = "iiot_message_sendpolicy_ruleengine", parent = "iiot_message_sendpolicy", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True,
        isAbstract = Bool.False, displayName = "规则引擎发送策略模型")
public class RuleEngineSendPolicy extends Model {
    /**
     * Neither type field is stored, so each record shows these fixed default values.
     */
    static Property type_key = ((StringProperty) (Object) ((StringProperty) (Object) Property.String()
            .isStore(Bool.False)).displayName("策略类型key")).defaultValue("ruleengine");
    static Property type_value = ((StringProperty) (Object) ((StringProperty) (Object) Property.String()
            .isStore(Bool.False)).displayName("策略类型名称")).defaultValue("规则引擎");

    /**
     * The value is not stored; it comes from get_trigger_condition, which is named here by its
     * method name.
     */
    static Property trigger_condition = ((StringProperty) (Object) ((StringProperty) (Object) Property.String()
            .isStore(Bool.False)).displayName("触发条件")).computeMethod("get_trigger_condition");
    /**
     * Required and indexed because RuleEngineExt.notice looks policies up by this id on each call
     * that passes its throttle.
     */
    static Property ruleengine_id = ((ManyToOneProperty) (Object) ((ManyToOneProperty) (Object) Property.ManyToOne("iiot_ruleengine")
            .displayName("关联规则引擎")).isRequired()).isDbIndex();

    /**
     * Returns the same label for every record and ignores rs and propertyName.
     */
    public Object get_trigger_condition(final RecordSet rs, String propertyName){
        return "规则引擎";
    }
}
