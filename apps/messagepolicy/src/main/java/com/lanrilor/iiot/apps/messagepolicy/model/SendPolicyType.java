/*
 * Lookup table mapping each policy type_key and its display name to the child model that stores
 * that type; MessageSendPolicy reads it to route searches, creates and updates.
 */
package com.lanrilor.iiot.apps.messagepolicy.model;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_message_sendpolicy_type", displayName = "消息发送策略类型模型", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss)
public class SendPolicyType extends Model {
    static Property type_key = Property.String().displayName("策略类型key").isRequired();
    static Property type_value = Property.String().displayName("策略类型名称");
    static Property model_name = Property.String().displayName("模型名称");
}
