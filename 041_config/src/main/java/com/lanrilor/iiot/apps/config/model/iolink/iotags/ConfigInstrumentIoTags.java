/*
 * Extends the iiot_config_base_iotags model, which is declared as its own parent, with register
 * choices and view lookups. Four enum properties each offer a fixed list of register options, and
 * every one of them is built with isStore(Bool.False). The two methods take a device type and look
 * up a grid view key or a process model name in InstrumentIoTagViewEnums. When that lookup gives
 * nothing usable, they hand the call to the parent model's method through the record set. The
 * methods keep no shared state, so each result depends only on the device type and the enum.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.instrument.InstrumentIoTagViewEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * @Desc : 集中式配置仪器的iotags模型拓展
 */
@SDK.Model(name = "iiot_config_base_iotags", parent = "iiot_config_base_iotags", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss, displayName = "集中式配置仪器的测点模型拓展")
public class ConfigInstrumentIoTags extends Model {

    /**
     * Each key equals its label, so the selected value is the same text the user sees.
     * LinkedHashMap keeps insertion order, so the options iterate in the order they are written
     * here. The default must stay equal to one of the keys, and here it is the first entry.
     */
    static Property InstrumentDltAddressRegister = Property
            .Enum().displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
                {
                    // The double-brace block creates an anonymous LinkedHashMap subclass. Its
                    // initializer runs these puts once, when the static field is initialized.
                    put("当前组合有功总电能","当前组合有功总电能");
                    put("当前组合有功费率2电能","当前组合有功费率2电能");
                    put("当前组合有功费率3电能","当前组合有功费率3电能");
                    put("当前组合有功费率4电能","当前组合有功费率4电能");
                    put("当前组合有功费率5电能","当前组合有功费率5电能");
                    put("当前组合有功费率6电能","当前组合有功费率6电能");
                    put("当前组合有功费率7电能","当前组合有功费率7电能");
                    put("当前组合有功费率8电能","当前组合有功费率8电能");

                    // Keys must stay unique. Putting a key that already exists replaces its label
                    // but keeps its first position, so a duplicated line would merge silently into
                    // the earlier entry instead of adding an option.
                    put("上1结算日组合有功总电能","上1结算日组合有功总电能");
                    put("上1结算日组合有功费率1电能","上1结算日组合有功费率1电能");
                    put("上1结算日组合有功费率2电能","上1结算日组合有功费率2电能");
                    put("上1结算日组合有功费率3电能","上1结算日组合有功费率3电能");
                    put("上1结算日组合有功费率4电能","上1结算日组合有功费率4电能");
                    put("上1结算日组合有功费率5电能","上1结算日组合有功费率5电能");
                    put("上1结算日组合有功费率6电能","上1结算日组合有功费率6电能");
                    put("上1结算日组合有功费率7电能","上1结算日组合有功费率7电能");
                    put("上1结算日组合有功费率8电能","上1结算日组合有功费率8电能");
                    put("上1结算日正向有功总电能","上1结算日正向有功总电能");
                    put("上1结算日正向有功费率1能","上1结算日正向有功费率1能");
                    put("上1结算日正向有功费率2能","上1结算日正向有功费率2能");
                    put("上1结算日正向有功费率3能","上1结算日正向有功费率3能");
                    put("上1结算日正向有功费率4能","上1结算日正向有功费率4能");
                    put("上1结算日正向有功费率5能","上1结算日正向有功费率5能");
                    put("上1结算日正向有功费率6能","上1结算日正向有功费率6能");
                    put("上1结算日正向有功费率7能","上1结算日正向有功费率7能");
                    put("上1结算日正向有功费率8能","上1结算日正向有功费率8能");
                    // An option inserted anywhere in this block appears at exactly that position,
                    // because iteration follows insertion order.
                    put("A相电压","A相电压");
                    put("B相电压","B相电压");
                    put("C相电压","C相电压");
                    put("A相电流","A相电流");
                    put("B相电流","B相电流");
                    put("C相电流","C相电流");
                    put("瞬时总有功功率","瞬时总有功功率");
                    put("瞬时A相有功功率","瞬时A相有功功率");
                    put("瞬时B相有功功率","瞬时B相有功功率");
                    put("瞬时C相有功功率","瞬时C相有功功率");
                    put("瞬时总视在功率","瞬时总视在功率");
                    put("A相视在功率","A相视在功率");
                    put("B相视在功率","B相视在功率");
                    put("C相视在功率","C相视在功率");
                    put("总功率因数","总功率因数");
                    put("A相功率因素","A相功率因素");
                    put("B相功率因素","B相功率因素");
                    put("C相功率因素","C相功率因素");
                    put("正向有功总电量","正向有功总电量");
                    put("反向有功总电量","反向有功总电量");
                    put("A相相角","A相相角");
                    put("B相相角","B相相角");
                    put("C相相角","C相相角");
                    put("瞬时总无功功率","瞬时总无功功率");
                    put("A相无功功率","A相无功功率");
                    put("B相无功功率","B相无功功率");
                    put("C相无功功率","C相无功功率");
                    put("频率","频率");
                    put("组合无功1总电能","组合无功1总电能");
                    put("CA线电压","CA线电压");
                    put("AB线电压","AB线电压");
                    put("BC线电压","BC线电压");
                }
            }) // 添加值的枚举
            .defaultValue("当前组合有功总电能")
            .length(128) // 字符串长度
            .isStore(Bool.False); // 是否存储到系统
    /**
     * Each key equals its label, and the default Voltag(V) is the first key. This map is a
     * separate instance from the identical list below, so editing one list leaves the other
     * unchanged.
     */
    static Property InstrumentPw3332AddressRegister = Property
            .Enum().displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
                {
                    put("Voltag(V)","Voltag(V)");
                    put("Current(A)","Current(A)");
                    put("Frequency(FREQ)","Frequency(FREQ)");
                    put("Power(W)","Power(W)");
                    put("PowerFactor(PF)","PowerFactor(PF)");
                    put("ElectricEnergy(WH)","ElectricEnergy(WH)");
                    put("TIME","TIME");
                    put("VoltAmpere(VA)","VoltAmpere(VA)");
                }
            }) // 添加值的枚举
            .defaultValue("Voltag(V)")
            .length(128) // 字符串长度
            .isStore(Bool.False); // 是否存储到系统
    /**
     * Holds the same eight entries and the same default as the list above, but in its own map so
     * the two lists can change independently.
     */
    static Property InstrumentPw3335AddressRegister = Property
            .Enum().displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
                {
                    put("Voltag(V)","Voltag(V)");
                    put("Current(A)","Current(A)");
                    put("Frequency(FREQ)","Frequency(FREQ)");
                    put("Power(W)","Power(W)");
                    put("PowerFactor(PF)","PowerFactor(PF)");
                    put("ElectricEnergy(WH)","ElectricEnergy(WH)");
                    put("TIME","TIME");
                    put("VoltAmpere(VA)","VoltAmpere(VA)");
                }
            }) // 添加值的枚举
            .defaultValue("Voltag(V)")
            .length(128) // 字符串长度
            .isStore(Bool.False); // 是否存储到系统
    /**
     * Holds twenty-six options: four sum entries, three numbered groups of seven readings for
     * indexes 1, 2 and 3, and then TIME. The default Usum is the first key.
     */
    static Property InstrumentPw3337AddressRegister = Property
            .Enum().displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
                {
                    put("Usum","Usum");
                    put("Isum","Isum");
                    put("PFSum","PFSum");
                    put("PSum","PSum");
                    put("Voltag1(V)","Voltag1(V)");
                    put("Current1(A)","Current1(A)");
                    put("Frequency1(FREQ)","Frequency1(FREQ)");
                    put("Power1(W)","Power1(W)");
                    put("PowerFactor1(PF)","PowerFactor1(PF)");
                    put("ElectricEnergy1(WH)","ElectricEnergy1(WH)");
                    put("VoltAmpere1(VA)","VoltAmpere1(VA)");
                    put("Voltag2(V)","Voltag2(V)");
                    put("Current2(A)","Current2(A)");
                    put("Frequency2(FREQ)","Frequency2(FREQ)");
                    put("Power2(W)","Power2(W)");
                    put("PowerFactor2(PF)","PowerFactor2(PF)");
                    put("ElectricEnergy2(WH)","ElectricEnergy2(WH)");
                    put("VoltAmpere2(VA)","VoltAmpere2(VA)");
                    put("Voltag3(V)","Voltag3(V)");
                    put("Current3(A)","Current3(A)");
                    put("Frequency3(FREQ)","Frequency3(FREQ)");
                    put("Power3(W)","Power3(W)");
                    put("PowerFactor3(PF)","PowerFactor3(PF)");
                    put("ElectricEnergy3(WH)","ElectricEnergy3(WH)");
                    put("VoltAmpere3(VA)","VoltAmpere3(VA)");
                    put("TIME","TIME");
                }
            }) // 添加值的枚举
            .defaultValue("Usum")
            .length(128) // 字符串长度
            .isStore(Bool.False); // 是否存储到系统


    /**
     * Asks InstrumentIoTagViewEnums for the grid view key of deviceType and returns it if it is
     * non-blank. Otherwise it returns the parent model's getGridViewKey for the same device type.
     * For example, a type the enum answers for returns the enum's key directly, while a type for
     * which the enum returns null resolves through the parent.
     */
    public String getGridViewKey(RecordSet rs, String deviceType) {
        String gridViewKey = InstrumentIoTagViewEnums.getGridViewKey(deviceType);
        // isNotBlank treats null, empty and whitespace-only strings as missing, so any of these
        // triggers the fallback. The parent's Object result is cast to String, which lets null
        // pass but throws ClassCastException for any other type.
        return StringUtils.isNotBlank(gridViewKey)? gridViewKey : (String)rs.callSuper(ConfigInstrumentIoTags.class,"getGridViewKey",new Object[]{deviceType});
    }

    /**
     * Resolves the process model name with the same two steps: InstrumentIoTagViewEnums first,
     * then the parent model's getProcessModelName if the enum result is blank.
     */
    public String getProcessModelName(RecordSet rs, String deviceType) {
        String processModelName = InstrumentIoTagViewEnums.getProcessModelName(deviceType);
        return StringUtils.isNotBlank(processModelName)? processModelName : (String)rs.callSuper(ConfigInstrumentIoTags.class,"getProcessModelName",new Object[]{deviceType});
    }

}
