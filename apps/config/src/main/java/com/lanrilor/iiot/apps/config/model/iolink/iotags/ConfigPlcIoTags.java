/*
 * Defines PLC-specific extensions to the IO tag model: a set of static enum properties, one for
 * each PLC family or protocol, and two methods that resolve keys by device type. Each register
 * property maps the area codes a tag may address to the labels shown for them. A separate enum
 * gives the read/write mode. `getGridViewKey` and `getProcessModelName` both ask
 * `PlcDeviceTypeEnums` for a value for the given device type. When that lookup gives a blank
 * result, they fall back to the parent model's implementation through `rs.callSuper`, so PLC types
 * override the base behaviour and all other types keep it.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.plc.PlcDeviceTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers this class as a business model with automatic logging turned on; `name` and `parent`
 * both give the same model string, `iiot_config_base_iotags`, and the properties declared below
 * are attached under it.
 */
@SDK.Model(name = "iiot_config_base_iotags",
        parent = "iiot_config_base_iotags",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "集中式配置PLC 测点模型拓展"
)
public class ConfigPlcIoTags extends Model {

    /**
     * Register list for the Fx0n family, with 10 codes. Every register property in this class
     * follows the same pattern: an `Enum` property of length 128, flagged with
     * `isStore(Bool.False)`, whose default must be one of its own keys. Here the default "X" is
     * the first key.
     */
    static Property PlcFx0nAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                // The map key (here "X") is the code a tag holds. The value is only the display
                // label, so changing a label leaves saved codes intact, but renaming a key orphans
                // any tag that already uses it.
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:状态继电器");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                // "D_Bit" is its own key, separate from "D", so bit access and word access to the
                // data register count as two distinct codes rather than one code with a flag.
                put("D_Bit", "D:数据寄存器(Bit)");
                put("TC", "TC:定时器当前值");
                put("CC", "CC:计数器当前值");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The Fx2n list is the Fx0n list plus bit variants of the timer and counter current values,
     * "TC_Bit" and "CC_Bit", for 12 codes in all. Its default is still "X".
     */
    static Property PlcFx2nAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:状态继电器");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器(Bit)");
                put("TC", "TC:定时器当前值");
                put("TC_Bit", "TC:定时器当前值(Bit)");
                put("CC", "CC:计数器当前值");
                put("CC_Bit", "CC:计数器当前值(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The Fx3g list has the 12 Fx2n codes plus "CCL", for 13 in all.
     */
    static Property PlcFx3gAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:状态继电器");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器(Bit)");
                put("TC", "TC:定时器当前值");
                put("TC_Bit", "TC:定时器当前值(Bit)");
                put("CC", "CC:计数器当前值(C0~199");
                put("CC_Bit", "CC:计数器当前值(Bit)");
                // "CCL" is a separate key from "CC". Going by their labels, "CC" covers counters
                // C0~199 and "CCL" covers C200~255, so the counter number decides which code a tag
                // needs.
                put("CCL", "CC:计数器当前值(C200~255)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The SLMP register list is the largest here, with 32 codes, and its default is "X". Because
     * the map is a `LinkedHashMap`, iterating it returns the keys in exactly the order they are
     * put.
     */
    static Property PlcSlmpAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("L", "L:锁存继电器");
                put("SM", "SM:特殊继电器");
                put("SD", "SD:特殊寄存器");
                // The "_Bit" suffix marks the bit-addressed variant of a word area. Here that
                // applies to SD, and further down to D, W, R and ZR; each variant sits straight
                // after its word key.
                put("SD_Bit", "SD:特殊寄存器(SD_Bit)");
                put("F", "F:报警器");
                put("V", "V:边沿继电器");
                put("B", "B:链接继电器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器取位(D_Bit)");
                put("W", "W:链接寄存器");
                put("W_Bit", "W:链接寄存器(W_Bit)");
                put("TS", "TS:定时器触点");
                put("TC", "TC:定时器线圈");
                put("SS", "SS:累计定时器触点");
                put("SC", "SC:累计定时器线圈");
                put("SN", "SN:累计定时器当前值");
                put("CS", "CS:计数器点");
                put("CC", "CC:计数器线圈");
                put("CN", "CN:定时器当前值");
                put("SB", "SB:链接特殊寄存器");
                put("SW", "SW:链接特殊寄存器");
                put("S", "SB:步进继电器");
                put("DX", "DX:直接输入");
                put("DY", "DY:直接输出");
                put("Z", "Z:步进继电器");
                put("R", "R:文件寄存器");
                put("R_Bit", "R:文件寄存器(R_Bit)");
                put("ZR", "ZR:文件寄存器(链接号访问)");
                put("ZR_Bit", "ZR:文件寄存器(链接号访问)(ZR_Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The S7-200 PPI list has 22 codes and defaults to "I" rather than "X". Each area letter (I,
     * Q, V, M, SM) appears bare and with a B, W or D suffix, so one area gives four codes; for
     * example, V gives V, VB, VW and VD.
     */
    static Property PlcS7200ppiAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("I", "I:输入寄存器点");
                put("IB", "IB:输入寄存器字");
                put("IW", "IW:输入寄存器字节");
                put("ID", "ID:输入寄存器双字");
                put("Q", "Q:输出寄存器点");
                put("QB", "QB:输出寄存器字节");
                put("QW", "QW:输出寄存器字");
                put("QD", "QD:输出寄存器双字");
                put("V", "V:数据寄存器点");
                put("VB", "VB:数据寄存器字节");
                put("VW", "VW:数据寄存器字");
                put("VD", "VD:数据寄存器双字");
                put("M", "M:辅助继电器点");
                put("MB", "MB:辅助继电器字节");
                put("MW", "MW:辅助继电器字");
                put("MD", "MD:辅助继电器双字");
                put("SM", "SM:特殊寄存器点");
                put("SMB", "SMB:特殊寄存器字节");
                put("SMW", "SMW:特殊寄存器字");
                put("SMD", "SMD:特殊寄存器双字");
                put("C", "C:计数器");
                put("T", "T:定时器");
            }})
            .defaultValue("I")
            .isStore(Bool.False);

    /**
     * The S7-200 Smart list has the same 22 keys, in the same order and with the same default, as
     * the S7-200 PPI list, so an edit to one will not reach the other.
     */
    static Property PlcS7200smartAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("I", "I:输入寄存器点");
                put("IB", "IB:输入寄存器字");
                put("IW", "IW:输入寄存器字节");
                put("ID", "ID:输入寄存器双字");
                put("Q", "Q:输出寄存器点");
                put("QB", "QB:输出寄存器字节");
                put("QW", "QW:输出寄存器字");
                put("QD", "QD:输出寄存器双字");
                put("V", "V:数据寄存器点");
                put("VB", "VB:数据寄存器字节");
                put("VW", "VW:数据寄存器字");
                put("VD", "VD:数据寄存器双字");
                put("M", "M:辅助继电器点");
                put("MB", "MB:辅助继电器字节");
                put("MW", "MW:辅助继电器字");
                put("MD", "MD:辅助继电器双字");
                put("SM", "SM:特殊寄存器点");
                put("SMB", "SMB:特殊寄存器字节");
                put("SMW", "SMW:特殊寄存器字");
                put("SMD", "SMD:特殊寄存器双字");
                put("C", "C:计数器");
                put("T", "T:定时器");
            }})
            .defaultValue("I")
            .isStore(Bool.False);

    static Property PlcS7300AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("I", "I:输入寄存器点");
                put("IB", "IB:输入寄存器字");
                put("IW", "IW:输入寄存器字节");
                put("ID", "ID:输入寄存器双字");
                put("Q", "Q:输出寄存器点");
                put("QB", "QB:输出寄存器字节");
                put("QW", "QW:输出寄存器字");
                put("QD", "QD:输出寄存器双字");
                put("DB", "DB:数据寄存器字节");
                put("M", "M:辅助继电器点");
                put("MB", "MB:辅助继电器字节");
                put("MW", "MW:辅助继电器字");
                put("MD", "MD:辅助继电器双字");
            }})
            .defaultValue("I")
            .isStore(Bool.False);

    /**
     * The S7-400 list has exactly the same keys, order and default "I" as the S7-300 list.
     */
    static Property PlcS7400AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("I", "I:输入寄存器点");
                put("IB", "IB:输入寄存器字");
                put("IW", "IW:输入寄存器字节");
                put("ID", "ID:输入寄存器双字");
                put("Q", "Q:输出寄存器点");
                put("QB", "QB:输出寄存器字节");
                put("QW", "QW:输出寄存器字");
                put("QD", "QD:输出寄存器双字");
                put("DB", "DB:数据寄存器字节");
                put("M", "M:辅助继电器点");
                put("MB", "MB:辅助继电器字节");
                put("MW", "MW:辅助继电器字");
                put("MD", "MD:辅助继电器双字");
            }})
            .defaultValue("I")
            .isStore(Bool.False);

    /**
     * The S7-1200 list also matches the S7-300 list key for key.
     */
    static Property PlcS71200AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("I", "I:输入寄存器点");
                put("IB", "IB:输入寄存器字");
                put("IW", "IW:输入寄存器字节");
                put("ID", "ID:输入寄存器双字");
                put("Q", "Q:输出寄存器点");
                put("QB", "QB:输出寄存器字节");
                put("QW", "QW:输出寄存器字");
                put("QD", "QD:输出寄存器双字");
                put("DB", "DB:数据寄存器字节");
                put("M", "M:辅助继电器点");
                put("MB", "MB:辅助继电器字节");
                put("MW", "MW:辅助继电器字");
                put("MD", "MD:辅助继电器双字");
            }})
            .defaultValue("I")
            .isStore(Bool.False);

    /**
     * The S7-1500 list matches the S7-300 list too, so the four S7 lists from 300 to 1500 stay
     * consistent only if all of them are edited together.
     */
    static Property PlcS71500AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("I", "I:输入寄存器点");
                put("IB", "IB:输入寄存器字");
                put("IW", "IW:输入寄存器字节");
                put("ID", "ID:输入寄存器双字");
                put("Q", "Q:输出寄存器点");
                put("QB", "QB:输出寄存器字节");
                put("QW", "QW:输出寄存器字");
                put("QD", "QD:输出寄存器双字");
                put("DB", "DB:数据寄存器字节");
                put("M", "M:辅助继电器点");
                put("MB", "MB:辅助继电器字节");
                put("MW", "MW:辅助继电器字");
                put("MD", "MD:辅助继电器双字");
            }})
            .defaultValue("I")
            .isStore(Bool.False);

    /**
     * This enum is a mode choice rather than a register list. Its three keys are numeric strings,
     * and the default "1" selects the entry labelled ReadOnly.
     */
    static Property PlcReadWriteMode = Property
            .Enum()
            .displayName("读写模式")
            .tooltips("请输入读写模式")
            .values(new LinkedHashMap<String, String>() {{
                // The stored value is the string "0", "1" or "2", not the English label and not an
                // int. Code comparing against it must therefore use those strings.
                put("0", "ReadWrite");
                put("1", "ReadOnly");
                put("2", "WriteOnly");
            }})
            .defaultValue("1")
            .length(128)
            .isStore(Bool.False);

    /**
     * The KV5000 list has 15 codes and defaults to "R". Its only bit variant is "DM_Bit", which
     * sits next to "DM".
     */
    static Property PlcKv5000AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("R", "R:继电器");
                put("B", "B:链接继电器");
                put("MR", "MR:内部辅助继电器");
                put("LR", "LR:锁存继电器");
                put("CR", "CR:输控制继电器");
                put("TC", "TC:定时器当前值");
                put("CC", "CC:计数器当前值");
                put("DM", "DM:数据存储器");
                put("DM_Bit", "DM:数据存储器(Bit)");
                put("EM", "EM:扩展数据存储器");
                put("FM", "FM:文件寄存器");
                put("ZF", "ZF:文件寄存器");
                put("W", "W:链路寄存器");
                put("TM", "TM:临时存储器");
                put("CM", "CM:控制存储器");
            }})
            .defaultValue("R")
            .isStore(Bool.False);

    /**
     * The FINS/TCP list has 34 codes and defaults to "CIO". Unlike the FINS serial and Omron
     * Ethernet lists below, it also has "D_Bit" and the E-prefixed areas. Here "D_Bit" comes
     * before "D", the reverse of the order used in the other lists.
     */
    static Property PlcFinsTcpAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("CIO", "CIO:I/O区");
                put("W", "W:工作区域");
                put("D_Bit", "D:数据存储区(位)");
                put("D", "D:数据存储区(字)");
                put("H", "H:保持区");
                put("HW", "HW:保持区(字)");
                put("T", "T:定时区");
                put("C", "C:计数区");
                put("A", "A:辅助区");
                // The E-prefixed keys are plain strings. Keys "E0"–"E9", then "EA"–"EF", then
                // "E10"–"E18" are all distinct entries, and `LinkedHashMap` keeps them in this
                // written order.
                put("E0", "E0:数据存储区");
                put("E1", "E1:数据存储区");
                put("E2", "E2:数据存储区");
                put("E3", "E3:数据存储区");
                put("E4", "E4:数据存储区");
                put("E5", "E5:数据存储区");
                put("E6", "E6:数据存储区");
                put("E7", "E7:数据存储区");
                put("E8", "E8:数据存储区");
                put("E9", "E9:数据存储区");
                put("EA", "EA:数据存储区");
                put("EB", "EB:数据存储区");
                put("EC", "EC:数据存储区");
                put("ED", "ED:数据存储区");
                put("EE", "EE:数据存储区");
                put("EF", "EF:数据存储区");
                put("E10", "E10:数据存储区");
                put("E11", "E11:数据存储区");
                put("E12", "E12:数据存储区");
                put("E13", "E13:数据存储区");
                put("E14", "E14:数据存储区");
                put("E15", "E15:数据存储区");
                put("E16", "E16:数据存储区");
                put("E17", "E17:数据存储区");
                put("E18", "E18:数据存储区");
            }})
            .defaultValue("CIO")
            .isStore(Bool.False);

    /**
     * The FINS serial list has 8 codes: the FINS/TCP list without "D_Bit" and without the
     * E-prefixed areas. Its default is "CIO".
     */
    static Property PlcFinsSerialAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("CIO", "CIO:I/O区");
                put("W", "W:工作区域");
                put("D", "D:数据存储区(字)");
                put("H", "H:保持区");
                put("HW", "HW:保持区(字)");
                put("T", "T:定时区");
                put("C", "C:计数区");
                put("A", "A:辅助区");
            }})
            .defaultValue("CIO")
            .isStore(Bool.False);

    /**
     * The Omron Ethernet list has the same 8 keys, order and default as the FINS serial list.
     */
    static Property PlcOmronEthernetAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("CIO", "CIO:I/O区");
                put("W", "W:工作区域");
                put("D", "D:数据存储区(字)");
                put("H", "H:保持区");
                put("HW", "HW:保持区(字)");
                put("T", "T:定时区");
                put("C", "C:计数区");
                put("A", "A:辅助区");
            }})
            .defaultValue("CIO")
            .isStore(Bool.False);

    /**
     * The MEWTOCOL list has 10 codes and defaults to "X". Bit variants exist for "DT" and "LD",
     * and "SV" and "EV" are separate keys for set values and elapsed values.
     */
    static Property PlcMewtocolAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:外部输入继电器");
                put("Y", "Y:外部输出继电器");
                put("R", "R:内部继电器");
                put("L", "L:链接继电器");
                put("DT", "DT:数据寄存器");
                put("DT_Bit", "DT:数据寄存器(Bit)");
                put("LD", "LD:链接寄存器");
                put("LD_Bit", "LD:链接寄存器(Bit)");
                put("SV", "SV:定时器计数器设定值");
                put("EV", "EV:定时器计数器经过值");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The Micro500 list has 9 codes and defaults to "I".
     */
    static Property PlcMicro500AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("I", "I:输入位寄存器");
                put("O", "O:输出位寄存器");
                put("B", "B:内部寄存器");
                put("N", "N:整型寄存器");
                // The stored key and the label prefix differ here. A tag stores "T_ACC" while the
                // label shows "TA", so matching must go by the key and never by the label text.
                put("T_ACC", "TA:定时器累加寄存器");
                put("T_PRE", "TP:定时器预置寄存器");
                put("C_ACC", "CA:计数器累加寄存器");
                put("C_PRE", "CP:计数器预置寄存器");
                put("F", "F:浮点型寄存器");
            }})
            .defaultValue("I")
            .isStore(Bool.False);

    /**
     * The Memobus extension list has 15 codes, made from five area letters (I, O, G, S, M), each
     * followed by B, W or L. Its labels carry no code prefix, and its default is "IB".
     */
    static Property PlcMemobusExtensionAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("IB", "输入寄存器(I) Bit");
                put("IW", "输入寄存器(I) 字");
                put("IL", "输入寄存器(I) 双字");
                put("OB", "输出寄存器(O) Bit");
                put("OW", "输出寄存器(O) 字");
                put("OL", "输出寄存器(O) 双字");
                put("GB", "数据寄存器(G) Bit");
                put("GW", "数据寄存器(G) 字");
                put("GL", "数据寄存器(G) 双字");
                put("SB", "系统寄存器(S) Bit");
                put("SW", "系统寄存器(S) 字");
                put("SL", "系统寄存器(S) 双字");
                put("MB", "保持寄存器(M) Bit");
                put("MW", "保持寄存器(M) 字");
                put("ML", "保持寄存器(M) 双字");
            }})
            .defaultValue("IB")
            .isStore(Bool.False);

    /**
     * The AH500 list has 8 codes: X, Y, M, S, T, C, D and D_Bit. Its default is "X".
     */
    static Property PlcAh500AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-EH list has the same 8 keys, labels and default as the AH500 list.
     */
    static Property PlcDvpehAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-EH2 list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpeh2AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-EH2L list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpeh2LAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-EH3 list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpeh3AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-EH3L list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpeh3lAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-ES2 list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpes2AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-ES2E list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpes2eAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-ESEC list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpesecAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-EX2 list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpex2AddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The DVP-EX list has the same 8 keys as the AH500 list.
     */
    static Property PlcDvpexAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The generic Delta list has the same 8 keys as the AH500 list, which makes 12 identical lists
     * counting AH500 itself. Each one is a separate map instance, so adding a code to Delta
     * devices means editing every one of them.
     */
    static Property PlcDeltaAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:步进点");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The MC 1E list has the same 10 keys and default "X" as the Fx0n list. Only the wording of
     * the "D_Bit" label differs.
     */
    static Property PlcMc1eAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:状态继电器");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器位(Bit)");
                put("TC", "TC:定时器当前值");
                put("CC", "CC:计数器当前值");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * The MC list has 15 codes: the 13 Fx3g codes plus "R" and "R_Bit", inserted after "D_Bit".
     */
    static Property PlcMcAddressRegister = Property
            .Enum()
            .displayName("寄存器")
            .tooltips("请输入寄存器")
            .length(128)
            .values(new LinkedHashMap<String, String>() {{
                put("X", "X:输入继电器");
                put("Y", "Y:输出继电器");
                put("M", "M:内部继电器");
                put("S", "S:状态继电器");
                put("T", "T:定时器");
                put("C", "C:计数器");
                put("D", "D:数据寄存器");
                put("D_Bit", "D:数据寄存器(Bit)");
                put("R", "R:数据寄存器");
                put("R_Bit", "R:数据寄存器(Bit)");
                put("TC", "TC:定时器当前值");
                put("TC_Bit", "TC:定时器当前值(Bit)");
                put("CC", "CC:计数器当前值(C0~199");
                put("CC_Bit", "CC:计数器当前值(Bit)");
                put("CCL", "CC:计数器当前值(C200~255)");
            }})
            .defaultValue("X")
            .isStore(Bool.False);

    /**
     * Returns the grid view key to use for `deviceType`. A non-blank value from
     * `PlcDeviceTypeEnums` wins; otherwise the parent model's `getGridViewKey` decides.
     */
    public String getGridViewKey(RecordSet rs, String deviceType) {
        // The lookup is keyed only by the device type string. The `RecordSet` plays no part in it
        // and is needed only for the fallback call.
        String orerty_key = PlcDeviceTypeEnums.getGridViewKey(deviceType);
        // `isNotBlank` rejects null, "" and whitespace-only values. For example, a lookup result
        // of "  " is treated as having no PLC-specific key, and control moves on to the parent.
        if (StringUtils.isNotBlank(orerty_key)) {
            return orerty_key;
        }
        // `callSuper` runs the parent model's method of the same name with the same `deviceType`.
        // Its result is cast to `String`, so that method must return a `String` or null, or the
        // cast throws `ClassCastException`.
        return (String) rs.callSuper(ConfigPlcIoTags.class, "getGridViewKey", deviceType);
    }

    /**
     * Returns the name of the model that processes tags for `deviceType`. It uses the same
     * override-then-fallback order as `getGridViewKey`, but reads
     * `PlcDeviceTypeEnums.getTagProcessModel`.
     */
    public String getProcessModelName(RecordSet rs, String deviceType) {
        String process_model = PlcDeviceTypeEnums.getTagProcessModel(deviceType);
        // As in `getGridViewKey`, a null, empty or whitespace-only process model name counts as
        // absent, so a device type unknown to the PLC lookup keeps the base behaviour.
        if (StringUtils.isNotBlank(process_model)) {
            return process_model;
        }
        // The fallback passes the original `deviceType` to the parent's `getProcessModelName` and
        // casts the result to `String`; any value the parent returns, including null, is passed
        // through unchanged.
        return (String) rs.callSuper(ConfigPlcIoTags.class, "getProcessModelName", deviceType);
    }

}
