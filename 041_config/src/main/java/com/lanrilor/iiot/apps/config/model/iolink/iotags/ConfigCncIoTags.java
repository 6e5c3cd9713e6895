/*
 * Extends the model registered as iiot_config_base_iotags, whose name matches its parent, with
 * address and register field definitions for several CNC controller families. Each field is a
 * static Property built by chaining setters on Property.Enum() or Property.String(), and each ends
 * with isStore(Bool.False). The enum fields offer fixed option lists, while the Siemens field
 * takes free text. The class declares no methods, so it contributes only these field definitions.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.LinkedHashMap;

/**
 * 类说明：CNC测点扩展模型
 */
@SDK.Model(name = "iiot_config_base_iotags", parent = "iiot_config_base_iotags",
        isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss, displayName = "集中式配置Cnc测点模型")
public class ConfigCncIoTags extends Model {
    /**
     * Fanuc address choices, 16 entries. Each entry's key and label are the same string, so the
     * label shown is the address itself. LinkedHashMap keeps insertion order, so the options stay
     * in the order they are put. The double-brace block is an anonymous LinkedHashMap subclass
     * whose initializer fills the map.
     */
    static Property CncFanucAddressRegister=Property.Enum().displayName("地址").tooltips("请输入地址")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                // The first entry matches defaultValue, so an untouched Fanuc field starts at
                // Information.Axes.
                put("Information.Axes", "Information.Axes");
                put("Information.CncType", "Information.CncType");
                put("Information.MaxAxes", "Information.MaxAxes");
                put("Information.Series", "Information.Series");
                put("Information.NC_Ver", "Information.NC_Ver");
                put("Information.CurrentProg", "Information.CurrentProg");
                put("Information.Mode", "Information.Mode");
                put("Information.Status", "Information.Status");
                put("Information.Alarm", "Information.Alarm");
                put("Information.EMG", "Information.EMG");
                put("Information.ActFeed", "Information.ActFeed");
                put("Information.ActSpindle", "Information.ActSpindle");
                put("Information.PartCount", "Information.PartCount");
                put("Information.RequirePartCount", "Information.RequirePartCount");
                put("Information.ToolNumber", "Information.ToolNumber");
                put("Information.Macro", "Information.Macro");
            }}).defaultValue("Information.Axes").isStore(Bool.False);

    /**
     * Haas choices, 8 entries, including Information.CuttingTimePerCycle and
     * Information.PowerOnTime, which the Fanuc list does not have.
     */
    static Property CncHaasAddressRegister=Property.Enum().displayName("地址").tooltips("请输入地址")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("Information.NC_Ver", "Information.NC_Ver");
                put("Information.CuttingTimePerCycle", "Information.CuttingTimePerCycle");
                put("Information.Mode", "Information.Mode");
                put("Information.Status", "Information.Status");
                put("Information.ActFeed", "Information.ActFeed");
                put("Information.ActSpindle", "Information.ActSpindle");
                put("Information.PartCount", "Information.PartCount");
                put("Information.PowerOnTime","Information.PowerOnTime");
            }}).defaultValue("Information.Axes").isStore(Bool.False);

    /**
     * The only field here that picks a register type rather than an address. Its two keys differ
     * from their labels, which add a Chinese description after the colon. For example, key Bit
     * carries the label "Bit:开关量".
     */
    static Property CncCncHeidenhainAddressRegister=Property.Enum().displayName("寄存器").tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                // Bit is both the first entry and the defaultValue.
                put("Bit", "Bit:开关量");
                put("Word", "Word:数字量");
            }}).defaultValue("Bit").isStore(Bool.False);

    /**
     * Syntec choices, 23 entries and the longest list. It covers every Fanuc address except
     * Information.ToolNumber and Information.Macro. It adds program and sequence, feed and spindle
     * override, time counters, and total part count.
     */
    static Property CncSyntecAddressRegister=Property.Enum().displayName("地址").tooltips("请输入地址")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("Information.Axes", "Information.Axes");
                put("Information.CncType", "Information.CncType");
                put("Information.MaxAxes", "Information.MaxAxes");
                put("Information.Series", "Information.Series");
                put("Information.NC_Ver", "Information.NC_Ver");
                put("Information.MainProg", "Information.MainProg");
                put("Information.CurrentProg", "Information.CurrentProg");
                put("Information.CurrentSeq", "Information.CurrentSeq");
                put("Information.Mode", "Information.Mode");
                put("Information.Status", "Information.Status");
                put("Information.Alarm", "Information.Alarm");
                put("Information.EMG", "Information.EMG");
                put("Information.OvFeed", "Information.OvFeed");
                put("Information.OvSpindle", "Information.OvSpindle");
                put("Information.ActFeed", "Information.ActFeed");
                put("Information.ActSpindle", "Information.ActSpindle");
                put("Information.PowerOnTime", "Information.PowerOnTime");
                put("Information.AccumulateCuttingTime", "Information.AccumulateCuttingTime");
                put("Information.CuttingTimePerCycle", "Information.CuttingTimePerCycle");
                put("Information.WorkTime", "Information.WorkTime");
                put("Information.PartCount", "Information.PartCount");
                put("Information.RequirePartCount", "Information.RequirePartCount");
                put("Information.TotalPartCount", "Information.TotalPartCount");
            }}).defaultValue("Information.Axes").isStore(Bool.False);

    /**
     * Free-text address with no option list, no length and no default, so the value is whatever
     * the user types.
     */
    static Property CncSiemens840DslDaAddressRegister=Property.String().displayName("地址").tooltips("请输入地址")
            .isStore(Bool.False);

}
