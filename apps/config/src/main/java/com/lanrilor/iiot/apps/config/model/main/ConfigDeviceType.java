/*
 * Defines the device type business model. Each record has a required name, a required unique
 * device_type code, an optional description and three integer sort orders. It can point to a
 * parent type through parent_id.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

/**
 * 设备类型
 */
@SDK.Model(name = "iiot_config_device_type",
        displayName = "设备类型",
        displayFormat = "{name}",
        type = SDK.Model.ModelType.Buss
)

public class ConfigDeviceType extends Model {
    static Property name = Property.String().displayName("名称").isRequired();
    /**
     * Being both unique and required, device_type works as the lookup code for each type.
     */
    static Property device_type = Property.String().displayName("设备类型").isUnique().isRequired();
    static Property description = Property.String().displayName("描述");
    /**
     * Points back to this same model, so types form a parent and child hierarchy.
     */
    static Property parent_id = Property.ManyToOne("iiot_config_device_type").displayName("父级类型");
    static Property industry_index = Property.Integer().displayName("行业排序");
    static Property factory_index = Property.Integer().displayName("工厂排序");
    static Property device_index = Property.Integer().displayName("设备排序");
}
