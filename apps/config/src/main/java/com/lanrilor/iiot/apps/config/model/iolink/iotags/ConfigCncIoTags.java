/*
 * Declares the address choices a CNC tag offers for each controller family on the
 * iiot_config_base_iotags model: four enum properties with fixed option lists and one free-text
 * property. The class has no methods. Each field is a static Property built by one fluent chain of
 * display name, tooltip, length, options, default and isStore. Every enum here fills a
 * LinkedHashMap, so its options keep the order of the put calls, and each default is the first key
 * of its own list.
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
        isAutoLog = Bool.True, displayName = "集中式配置Cnc测点模型")
public class ConfigCncIoTags extends Model {
    /**
     * Option list for Fanuc controllers, with sixteen Information.* entries. Key and label are the
     * same string, so the stored value is exactly the text the user sees. The double-brace
     * initializer is an anonymous LinkedHashMap subclass filled in its instance initializer.
     */
    static Property CncFanucAddressRegister =
            Property
                    .Enum()
                    .displayName("地址")
                    .tooltips("请输入地址")
                    .length(128)
                    .values(new LinkedHashMap<String, String>() {
                        {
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
                        }
                    })
                    .defaultValue("Information.Axes")
                    .isStore(Bool.False);
    /**
     * Haas offers a shorter set of eight keys. It includes CuttingTimePerCycle and PowerOnTime,
     * which the Fanuc list lacks, and has no Information.Axes. Its default is therefore
     * Information.NC_Ver, the first key it does have.
     */
    static Property CncHaasAddressRegister =
            Property
                    .Enum()
                    .displayName("地址")
                    .tooltips("请输入地址")
                    .length(128)
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("Information.NC_Ver", "Information.NC_Ver");
                            put("Information.CuttingTimePerCycle", "Information.CuttingTimePerCycle");
                            put("Information.Mode", "Information.Mode");
                            put("Information.Status", "Information.Status");
                            put("Information.ActFeed", "Information.ActFeed");
                            put("Information.ActSpindle", "Information.ActSpindle");
                            put("Information.PartCount", "Information.PartCount");
                            put("Information.PowerOnTime", "Information.PowerOnTime");
                        }
                    })
                    .defaultValue("Information.NC_Ver")
                    .isStore(Bool.False);
    /**
     * Unlike the other enums, this one picks a register kind rather than an Information.* address.
     * The key Bit or Word is what gets selected, while the label adds a description after the
     * colon. The display name and tooltip also differ from the address fields.
     */
    static Property CncCncHeidenhainAddressRegister =
            Property
                    .Enum()
                    .displayName("寄存器")
                    .tooltips("请输入寄存器")
                    .length(128)
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("Bit", "Bit:开关量");
                            put("Word", "Word:数字量");
                        }
                    })
                    .defaultValue("Bit")
                    .isStore(Bool.False);
    /**
     * Syntec has the largest list, 23 entries. It shares most Fanuc keys but has no ToolNumber or
     * Macro. It adds program, sequence, override, timing and count fields such as MainProg,
     * CurrentSeq, OvFeed, WorkTime and TotalPartCount.
     */
    static Property CncSyntecAddressRegister =
            Property
                    .Enum()
                    .displayName("地址")
                    .tooltips("请输入地址")
                    .length(128)
                    .values(new LinkedHashMap<String, String>() {
                        {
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
                        }
                    })
                    .defaultValue("Information.Axes")
                    .isStore(Bool.False);
    /**
     * Built with String rather than Enum, so no option list, length or default is set and the
     * address is typed in freely. Like the enum fields, it has isStore set to False.
     */
    static Property CncSiemens840DslDaAddressRegister =
            Property
                    .String()
                    .displayName("地址")
                    .tooltips("请输入地址")
                    .isStore(Bool.False);
}
