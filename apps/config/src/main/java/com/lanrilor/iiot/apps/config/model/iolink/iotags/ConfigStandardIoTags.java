/*
 * Declares a business model, with automatic logging switched on in its annotation, that holds one
 * enum property for choosing an address. The property offers a fixed, ordered menu of address
 * keys.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;

@SDK.Model(
        name = "iiot_config_base_iotags",
        parent = "iiot_config_base_iotags",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "集中式配置Standard测点模型")
public class ConfigStandardIoTags extends Model {
    /**
     * Each key maps to an identical label. The LinkedHashMap keeps insertion order: sixteen X
     * keys, then eight Y keys, then nine named keys. The default, X0, is the first key. The
     * property also sets a length of 128 and sets isStore to false.
     */
    static Property MengNaDownloaderAddressRegister = Property.Enum()
            .displayName("地址").tooltips("请输入地址")
            .values(new LinkedHashMap<String, String>() {{
                // X0 through X15 are numbered without gaps and come first.
                put("X0", "X0");
                put("X1", "X1");
                put("X2", "X2");
                put("X3", "X3");
                put("X4", "X4");
                put("X5", "X5");
                put("X6", "X6");
                put("X7", "X7");
                put("X8", "X8");
                put("X9", "X9");
                put("X10", "X10");
                put("X11", "X11");
                put("X12", "X12");
                put("X13", "X13");
                put("X14", "X14");
                put("X15", "X15");

                // Y0 through Y7 follow directly after the X block.
                put("Y0", "Y0");
                put("Y1", "Y1");
                put("Y2", "Y2");
                put("Y3", "Y3");
                put("Y4", "Y4");
                put("Y5", "Y5");
                put("Y6", "Y6");
                put("Y7", "Y7");

                // The named keys come after the numbered ones. Keys and labels are spelled
                // identically, including the mixed-case GateWay, so a value read back matches its
                // key exactly.
                put("WorkModel", "WorkModel");
                put("IP", "IP");
                put("Port", "Port");
                put("Mask", "Mask");
                put("GateWay", "GateWay");
                put("Version", "Version");
                put("Progress", "Progress");
                put("WorkState", "WorkState");
                put("ProgramPort", "ProgramPort");


            }})
            .defaultValue("X0")
            .length(128)
            .isStore(Bool.False);
}
