/*
 * Declares the enterprise WeChat message template model, a child of the abstract template and
 * factory scope models that adds only its type defaults.
 */
package com.lanrilor.iiot.apps.messagepush.model.template;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_messagepush_enterprisewechat_template", isAutoLog = Bool.True, parent = {"iiot_messagepush_template", "iiot_factory_scope"}, displayName = "企业微信消息模板模型")
public class EnterpriseWeChatTemplate extends Model {
    // Both type fields are marked isStore False; their defaults give this model's type key and
    // display name.
    static Property type_key = Property.String().isStore(Bool.False).displayName("渠道类型key").defaultValue("enterprise_wechat");
    static Property type_value = Property.String().isStore(Bool.False).displayName("渠道类型名称").defaultValue("企业微信");

}
