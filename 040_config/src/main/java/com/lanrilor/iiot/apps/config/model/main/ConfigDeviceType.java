/*
 * Defines the device type business model: required name and device type code, an optional
 * description, a link to a parent type, and three integer sort orders for industry, factory and
 * device listings.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_config_device_type", displayName = "设备类型", displayFormat = "{name}", type = SDK.Model.ModelType.Buss)
public class ConfigDeviceType extends Model {

    static Property name =  Property.String().displayName("名称").isRequired();
    static Property device_type =  Property.String().displayName("设备类型").isRequired();
    static Property description = Property.String().displayName("描述");
    /**
     * Points at the same model, so device types nest under a parent device type.
     */
    static Property parent_id = Property.ManyToOne("iiot_config_device_type").displayName("父级类型");
    static Property industry_index = Property.Integer().displayName("行业排序");
    static Property factory_index = Property.Integer().displayName("工厂排序");
    static Property device_index = Property.Integer().displayName("设备排序");

}
