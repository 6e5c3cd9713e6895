/*
 * Adds one enum property to the iiot_config_base_iotags model that lists register types for Modbus
 * tags. Each type is kept under a short key and shown with a numbered label.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;

/**
 * @Desc : 集中式配置Modbus的iotags模型拓展
 */
@SDK.Model(name = "iiot_config_base_iotags", parent = "iiot_config_base_iotags", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss, displayName = "集中式配置Modbus测点模型")
public class ConfigModbusIoTags extends Model {

    /**
     * Key and label differ here. Choosing Holding_Bit gives the value Holding_Bit while the label
     * shows 3:保持寄存器(bit). Each _Bit key shares the number of its base type. There is no isStore
     * call, so the builder's default applies.
     */
    static Property ModbusAddressRegister = Property
            .Enum().displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
                {
                    put("Coil","1:线圈输出寄存器");
                    put("InputStatus","2:输入状态寄存器");
                    put("Holding","3:保持寄存器");
                    put("Holding_Bit","3:保持寄存器(bit)");
                    put("InputRegister","4:输入寄存器");
                    put("InputRegister_Bit","4:输入寄存器(bit)");
                }
            }) // 添加值的枚举
            .defaultValue("Coil")
            .length(128); // 字符串长度
}
