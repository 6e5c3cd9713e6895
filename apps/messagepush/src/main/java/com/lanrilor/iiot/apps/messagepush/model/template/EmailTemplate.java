/*
 * Declares the email message template model, which takes the shared template fields from its
 * abstract template and factory scope parents and adds a required email subject.
 */
package com.lanrilor.iiot.apps.messagepush.model.template;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_messagepush_email_template", isAutoLog = Bool.True, parent = {"iiot_messagepush_template", "iiot_factory_scope"}, displayName = "邮件消息模板模型")
public class EmailTemplate extends Model {
    // Both type fields are marked isStore False and carry fixed defaults that identify this
    // template kind.
    static Property type_key = Property.String().isStore(Bool.False).displayName("模板类型key").defaultValue("email");
    static Property type_value = Property.String().isStore(Bool.False).displayName("模板类型名称").defaultValue("邮箱");
    static Property subject = Property.String().displayName("邮件主题").isRequired();
}
