/*
 * Declares the robot webhook message template model, a child of the abstract template and factory
 * scope models, with fixed type defaults and a required content format.
 */
package com.lanrilor.iiot.apps.messagepush.model.template;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;

@SDK.Model(name = "iiot_messagepush_webhook_template", isAutoLog = Bool.True, parent = {"iiot_messagepush_template", "iiot_factory_scope"}, displayName = "机器人消息模板模型")
public class WebhookTemplate extends Model {
    // Both type fields are marked isStore False and default to this template kind's key and
    // display name.
    static Property type_key = Property.String().isStore(Bool.False).displayName("模板类型").defaultValue("webhook");
    static Property type_value = Property.String().isStore(Bool.False).displayName("模板类型名称").defaultValue("机器人Webhook");
    // content_type is a required enum holding text or markdown, defaulting to text.
    static Property content_type = Property.Enum().displayName("格式类型").isRequired().values(
            new HashMap<String, String>() {
                {
                    put("text", "文本格式");
                    put("markdown", "Markdown格式");
                }
            }
    ).defaultValue("text");

}
