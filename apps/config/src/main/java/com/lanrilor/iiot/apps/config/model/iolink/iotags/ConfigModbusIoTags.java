/*
 * Adds a single enum property to the iiot_config_base_iotags model for choosing which Modbus
 * register table a tag addresses. The class has no methods or constructor of its own.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;

@SDK.Model(name = "iiot_config_base_iotags",
        parent = "iiot_config_base_iotags",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "集中式配置Modbus测点模型")
public class ConfigModbusIoTags extends Model {
    /**
     * The selected key is the word form, and each label starts with a number and a colon. Holding
     * and Holding_Bit share the 3 prefix, and InputRegister and InputRegister_Bit share 4. The
     * _Bit keys are marked (bit) in their labels. The default, Coil, is the first key.
     */
    static Property ModbusAddressRegister =
            Property
                    .Enum()
                    .displayName("寄存器")
                    .tooltips("请输入寄存器")
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("Coil", "1:线圈输出寄存器");
                            put("InputStatus", "2:输入状态寄存器");
                            put("Holding", "3:保持寄存器");
                            put("Holding_Bit", "3:保持寄存器(bit)");
                            put("InputRegister", "4:输入寄存器");
                            put("InputRegister_Bit", "4:输入寄存器(bit)");
                        }
                    })
                    .defaultValue("Coil")
                    .length(128);
}
