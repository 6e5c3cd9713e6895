/*
 * Declares the store-alarm send policy model, which takes its stored fields from its two parent
 * models and adds only non-stored properties. Two of them carry default values that tag the policy
 * type key and name. The other two are computed by methods that return the same fixed label for
 * any record.
 */
package com.lanrilor.iiot.apps.messagepolicystoremanagement.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

/**
 * 存储告警规则发送策略模型（抽象模型iiot_message_sendpolicy的继承模型）
 */
@SDK.Model(name = "iiot_message_sendpolicy_storemanagement",parent={"iiot_message_sendpolicy","iiot_factory_scope"},type= SDK.Model.ModelType.Buss, isAutoLog= Bool.True,isAbstract=Bool.False,displayName="存储告警规则发送策略模型")
public  class  StoreManagementSendPolicy extends Model {

    static Property type_key = Property.String().isStore(Bool.False).displayName("策略类型key").defaultValue("storemanagement");
    static Property type_value = Property.String().isStore(Bool.False).displayName("策略类型名称").defaultValue("存储告警");

    // Both computed properties ignore the record set and the property name, so every policy shows
    // the same trigger condition and rule name.
    static Property trigger_condition = Property.String().isStore(Bool.False).displayName("触发条件").computeMethod("get_trigger_condition");
    static Property rule_name = Property.String().isStore(Bool.False).displayName("告警规则名称").computeMethod("get_rule_name");

    public Object get_trigger_condition(RecordSet rs, String property_name) {
        return "存储告警";
    }

    /**
     * 获取规则名称
     */
    public Object get_rule_name(RecordSet rs, String property_name){
        return "存储告警";
    }

}
