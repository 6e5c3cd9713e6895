/*
 * Declares the automatically logged business model iiot_messagepush_type, whose records pair a
 * type category and a required key with a display name and the model that declared them.
 */
package com.lanrilor.iiot.apps.messagepush.model;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_messagepush_type",
        displayName = "消息发送策略类型模型",
        isAutoLog = Bool.True,
        type = SDK.Model.ModelType.Buss)
public class MessagePushType extends Model {
    static Property type = Property.String().displayName("类型").isRequired();//template,channel...
    static Property type_key = Property.String().displayName("类型key").isRequired();
    static Property type_value = Property.String().displayName("类型名称");
    static Property model_name = Property.String().displayName("模型名称");
}
