/*
 * Declares the iiot_dataservice_type business model through the SDK annotation, under the
 * iiot_factory_scope parent with automatic logging enabled. Each static Property field defines one
 * column with its label, required flag, uniqueness and length. The name, type key, type value and
 * model name must each be unique and are limited to 128 characters.
 */
package com.lanrilor.iiot.apps.dataservice.model;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.HashMap;

@SDK.Model(
        name = "iiot_dataservice_type",
        parent = "iiot_factory_scope",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据服务协议配置信息"
)
public class DataServiceType extends Model {
    static Property name = Property.String().displayName("协议名称").isRequired().isUnique().length(128);
    static Property type_key = Property.String().displayName("协议类型key").isRequired().isUnique().length(128);
    static Property type_value = Property.String().displayName("协议类型名称").isRequired().isUnique().length(128);
    static Property is_receive_data_report = Property.Boolean().description("是否需要接收实时流数据").isRequired();
    static Property model_name = Property.String().displayName("模型名称").isRequired().isUnique().length(128);
    /**
     * model_type accepts only the keys forward and forwardconfig, with forward as the default; the
     * map values are their display labels.
     */
    static Property model_type = Property.Enum().displayName("模型类型").isRequired().values(new HashMap<String, String>() {{
        put("forward", "协议配置");
        put("forwardconfig", "转发配置");
    }}).defaultValue("forward");
    static Property sort = Property.Integer().displayName("排序").isRequired();
    /**
     * A required boolean with no display name set here.
     */
    static Property is_delete = Property.Boolean().isRequired();
}
