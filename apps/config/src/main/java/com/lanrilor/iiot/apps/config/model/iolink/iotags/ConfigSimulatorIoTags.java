/*
 * Adds one enum property to the iiot_config_base_iotags model that sets whether a simulator tag is
 * read-write, read-only or write-only.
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
        isAutoLog = Bool.True, displayName = "集中式配置Simulator测点模型")
public class ConfigSimulatorIoTags extends Model {
    /**
     * Keys are the digit strings 0 to 2 and labels are the mode names, so the selected value is
     * the digit. For example, the default "1" selects ReadOnly. isStore is False.
     */
    static Property SimulatorReadWriteMode =
            Property
                    .Enum()
                    .displayName("读写模式")
                    .tooltips("请输入读写模式")
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("0", "ReadWrite");
                            put("1", "ReadOnly");
                            put("2", "WriteOnly");
                        }
                    })
                    .defaultValue("1")
                    .length(128)
                    .isStore(Bool.False);
}
