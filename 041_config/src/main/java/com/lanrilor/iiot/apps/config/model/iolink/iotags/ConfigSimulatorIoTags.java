/*
 * Adds one enum property to the iiot_config_base_iotags model: a read/write mode choice for
 * simulator tags, built with isStore(Bool.False).
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;

/**
 * @Desc : 集中式配置Simulator的iotags模型拓展
 */
@SDK.Model(name = "iiot_config_base_iotags", parent = "iiot_config_base_iotags", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss, displayName = "集中式配置Simulator测点模型")
public class ConfigSimulatorIoTags extends Model {

    /**
     * Keys are numeric strings and labels are the mode names. The default is the string "1", which
     * displays as ReadOnly, while "0" shows ReadWrite and "2" shows WriteOnly.
     */
    static Property SimulatorReadWriteMode = Property
            .Enum().displayName("读写模式").tooltips("请输入读写模式")
            .values(new LinkedHashMap<String, String>() {
                {
                    put("0","ReadWrite");
                    put("1","ReadOnly");
                    put("2","WriteOnly");
                }
            }) // 添加值的枚举
            .defaultValue("1")
            .length(128) // 字符串长度
            .isStore(Bool.False); // 是否存储到系统

}
