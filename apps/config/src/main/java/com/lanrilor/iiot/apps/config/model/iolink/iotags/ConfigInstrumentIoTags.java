/*
 * Adds measurement-point fields and lookups for centrally configured instruments to the model
 * registered as iiot_config_base_iotags, which the annotation names as both this model and its
 * parent. Six enum properties, one per instrument family, each offer a fixed pick-list of
 * registers or types. All six are marked isStore(Bool.False), so a selection is not written as a
 * stored column. The two public methods share one pattern: they ask InstrumentIoTagViewEnums for a
 * value by device type and call the parent model only when that lookup comes back blank.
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
 * 集中式配置仪器的iotags（实例测点）
 */

@SDK.Model(name = "iiot_config_base_iotags", parent = "iiot_config_base_iotags", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "集中式配置仪器的测点模型拓展")
public class ConfigInstrumentIoTags extends Model {

    /***
     * 配置不参与存储的属性
     */
    static Property InstrumentDltAddressRegister = Property.Enum()
            .displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
        {
            // Each key in these maps equals its display value, so the value picked is exactly the
            // label shown. LinkedHashMap keeps insertion order, so options are listed in the order
            // of these put calls. The double-brace form builds an anonymous LinkedHashMap subclass
            // whose initializer runs these puts once, when the static field is set up. The default
            // given below, 当前组合有功总电能, is the first entry here.
            put("当前组合有功总电能", "当前组合有功总电能");
            put("当前组合有功费率1电能", "当前组合有功费率1电能");
            put("当前组合有功费率2电能", "当前组合有功费率2电能");
            put("当前组合有功费率3电能", "当前组合有功费率3电能");
            put("当前组合有功费率4电能", "当前组合有功费率4电能");
            put("当前组合有功费率5电能", "当前组合有功费率5电能");
            put("当前组合有功费率6电能", "当前组合有功费率6电能");
            put("当前组合有功费率7电能", "当前组合有功费率7电能");
            put("当前组合有功费率8电能", "当前组合有功费率8电能");
            put("上1结算日组合有功总电能", "上1结算日组合有功总电能");
            put("上1结算日组合有功费率1电能", "上1结算日组合有功费率1电能");
            put("上1结算日组合有功费率2电能", "上1结算日组合有功费率2电能");
            put("上1结算日组合有功费率3电能", "上1结算日组合有功费率3电能");
            put("上1结算日组合有功费率4电能", "上1结算日组合有功费率4电能");
            put("上1结算日组合有功费率5电能", "上1结算日组合有功费率5电能");
            put("上1结算日组合有功费率6电能", "上1结算日组合有功费率6电能");
            put("上1结算日组合有功费率7电能", "上1结算日组合有功费率7电能");
            put("上1结算日组合有功费率8电能", "上1结算日组合有功费率8电能");
            put("上1结算日正向有功总电能", "上1结算日正向有功总电能");
            put("上1结算日正向有功费率1能", "上1结算日正向有功费率1能");
            put("上1结算日正向有功费率2能", "上1结算日正向有功费率2能");
            put("上1结算日正向有功费率3能", "上1结算日正向有功费率3能");
            put("上1结算日正向有功费率4能", "上1结算日正向有功费率4能");
            put("上1结算日正向有功费率5能", "上1结算日正向有功费率5能");
            put("上1结算日正向有功费率6能", "上1结算日正向有功费率6能");
            put("上1结算日正向有功费率7能", "上1结算日正向有功费率7能");
            put("上1结算日正向有功费率8能", "上1结算日正向有功费率8能");
            put("A相电压", "A相电压");
            put("B相电压", "B相电压");
            put("C相电压", "C相电压");
            put("A相电流", "A相电流");
            put("B相电流", "B相电流");
            put("C相电流", "C相电流");
            put("瞬时总有功功率", "瞬时总有功功率");
            put("瞬时A相有功功率", "瞬时A相有功功率");
            put("瞬时B相有功功率", "瞬时B相有功功率");
            put("瞬时C相有功功率", "瞬时C相有功功率");
            put("瞬时总视在功率", "瞬时总视在功率");
            put("A相视在功率", "A相视在功率");
            put("B相视在功率", "B相视在功率");
            put("C相视在功率", "C相视在功率");
            put("总功率因数", "总功率因数");
            put("A相功率因素", "A相功率因素");
            put("B相功率因素", "B相功率因素");
            put("C相功率因素", "C相功率因素");
            put("正向有功总电量", "正向有功总电量");
            put("反向有功总电量", "反向有功总电量");
            put("A相相角", "A相相角");
            put("B相相角", "B相相角");
            put("C相相角", "C相相角");
            put("瞬时总无功功率", "瞬时总无功功率");
            put("A相无功功率", "A相无功功率");
            put("B相无功功率", "B相无功功率");
            put("C相无功功率", "C相无功功率");
            put("频率", "频率");
            put("组合无功1总电能", "组合无功1总电能");
            put("CA线电压", "CA线电压");
            put("AB线电压", "AB线电压");
            put("BC线电压", "BC线电压");
        }
    }).defaultValue("当前组合有功总电能").length(128).isStore(Bool.False);

    /**
     * Pw3332 and Pw3335 carry the same eight entries and the same default, Voltag(V), but as two
     * separate maps. Editing one list leaves the other as it was.
     */
    static Property InstrumentPw3332AddressRegister = Property.Enum()
            .displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
        {
            put("Voltag(V)", "Voltag(V)");
            put("Current(A)", "Current(A)");
            put("Frequency(FREQ)", "Frequency(FREQ)");
            put("Power(W)", "Power(W)");
            put("PowerFactor(PF)", "PowerFactor(PF)");
            put("ElectricEnergy(WH)", "ElectricEnergy(WH)");
            put("TIME", "TIME");
            put("VoltAmpere(VA)", "VoltAmpere(VA)");
        }
    }).defaultValue("Voltag(V)").length(128).isStore(Bool.False);

    /**
     * Same entries and default as the Pw3332 list above, kept as its own copy.
     */
    static Property InstrumentPw3335AddressRegister = Property.Enum()
            .displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
        {
            put("Voltag(V)", "Voltag(V)");
            put("Current(A)", "Current(A)");
            put("Frequency(FREQ)", "Frequency(FREQ)");
            put("Power(W)", "Power(W)");
            put("PowerFactor(PF)", "PowerFactor(PF)");
            put("ElectricEnergy(WH)", "ElectricEnergy(WH)");
            put("TIME", "TIME");
            put("VoltAmpere(VA)", "VoltAmpere(VA)");
        }
    }).defaultValue("Voltag(V)").length(128).isStore(Bool.False);

    /**
     * Pw3337 lists four totals first: Usum, Isum, PFSum and PSum. Then come channels 1, 2 and 3,
     * each with the same seven readings carrying that channel's digit. A single TIME entry ends
     * the list, and the default is the first total, Usum.
     */
    static Property InstrumentPw3337AddressRegister = Property.Enum()
            .displayName("寄存器").tooltips("请输入寄存器")
            .values(new LinkedHashMap<String, String>() {
        {
            put("Usum", "Usum");
            put("Isum", "Isum");
            put("PFSum", "PFSum");
            put("PSum", "PSum");
            put("Voltag1(V)", "Voltag1(V)");
            put("Current1(A)", "Current1(A)");
            put("Frequency1(FREQ)", "Frequency1(FREQ)");
            put("Power1(W)", "Power1(W)");
            put("PowerFactor1(PF)", "PowerFactor1(PF)");
            put("ElectricEnergy1(WH)", "ElectricEnergy1(WH)");
            put("VoltAmpere1(VA)", "VoltAmpere1(VA)");
            put("Voltag2(V)", "Voltag2(V)");
            put("Current2(A)", "Current2(A)");
            put("Frequency2(FREQ)", "Frequency2(FREQ)");
            put("Power2(W)", "Power2(W)");
            put("PowerFactor2(PF)", "PowerFactor2(PF)");
            put("ElectricEnergy2(WH)", "ElectricEnergy2(WH)");
            put("VoltAmpere2(VA)", "VoltAmpere2(VA)");
            put("Voltag3(V)", "Voltag3(V)");
            put("Current3(A)", "Current3(A)");
            put("Frequency3(FREQ)", "Frequency3(FREQ)");
            put("Power3(W)", "Power3(W)");
            put("PowerFactor3(PF)", "PowerFactor3(PF)");
            put("ElectricEnergy3(WH)", "ElectricEnergy3(WH)");
            put("VoltAmpere3(VA)", "VoltAmpere3(VA)");
            put("TIME", "TIME");
        }
    }).defaultValue("Usum").length(128).isStore(Bool.False);

    /**
     * This property and the next are labelled 类型 rather than 寄存器. Here there are only two options,
     * and the default is the second entry, 遥脉, not the first.
     */
    static Property InstrumentIEC_60870_104AddressRegister = Property.Enum()
            .displayName("类型").tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>() {
        {
            put("遥测", "遥测");
            put("遥脉", "遥脉");
        }
    }).defaultValue("遥脉").length(128).isStore(Bool.False);

    /**
     * Despite the 类型 label, this list has 43 reading names, from 瞬时总有功功率 through 反向有功尖峰. The
     * default is the first entry.
     */
    static Property InstrumentIEC_60870_102AddressRegister = Property.Enum()
            .displayName("类型").tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>() {
        {
            put("瞬时总有功功率", "瞬时总有功功率");
            put("瞬时A相有功功率", "瞬时A相有功功率");
            put("瞬时B相有功功率", "瞬时B相有功功率");
            put("瞬时C相有功功率", "瞬时C相有功功率");
            put("瞬时无功功率", "瞬时无功功率");
            put("瞬时A相无功功率", "瞬时A相无功功率");
            put("瞬时B相无功功率", "瞬时B相无功功率");
            put("瞬时C相无功功率", "瞬时C相无功功率");
            put("瞬时总功率因数", "瞬时总功率因数");
            put("瞬时A相功率因素", "瞬时A相功率因素");
            put("瞬时B相功率因素", "瞬时B相功率因素");
            put("瞬时C相功率因素", "瞬时C相功率因素");
            put("A相电压", "A相电压");
            put("B相电压", "B相电压");
            put("C相电压", "C相电压");
            put("A相电流", "A相电流");
            put("B相电流", "B相电流");
            put("C相电流", "C相电流");
            put("总负荷", "总负荷");
            put("总无功功率", "总无功功率");
            put("总功率因数", "总功率因数");
            put("正向有功总电量", "正向有功总电量");
            put("感性无功总电量", "感性无功总电量");
            put("容性无功总电量", "容性无功总电量");
            put("反向有功总电量", "反向有功总电量");
            put("正向有功峰", "正向有功峰");
            put("正向有功平", "正向有功平");
            put("正向有功谷", "正向有功谷");
            put("正向有功尖峰", "正向有功尖峰");
            put("感性无功总", "感性无功总");
            put("感性无功峰", "感性无功峰");
            put("感性无功平", "感性无功平");
            put("感性无功谷", "感性无功谷");
            put("容性无功总", "容性无功总");
            put("容性无功峰", "容性无功峰");
            put("容性无功平", "容性无功平");
            put("容性无功谷", "容性无功谷");
            put("容性无功尖峰", "容性无功尖峰");
            put("反向有功总", "反向有功总");
            put("反向有功峰", "反向有功峰");
            put("反向有功平", "反向有功平");
            put("反向有功谷", "反向有功谷");
            put("反向有功尖峰", "反向有功尖峰");
        }
    }).defaultValue("瞬时总有功功率").length(128).isStore(Bool.False);

    /**
     *  按设备类型取列表视图键，未匹配时交由父模型处理
     */
    public String getGridViewKey(RecordSet rs, String deviceType) {
        // The enum helper maps a device type to a list view key. Its result decides whether the
        // parent model is consulted at all.
        String gridViewKey = InstrumentIoTagViewEnums.getGridViewKey(deviceType);
        // isNotBlank counts null, empty and whitespace-only results as no match. Any of these
        // falls through to the parent, so a device type unknown to the enum still gets a view key
        // from the parent.
        if (StringUtils.isNotBlank(gridViewKey)) {
            return gridViewKey;
        } else {
            // callSuper is given this class as the starting point, so it runs the parent model's
            // getGridViewKey with the same deviceType. The result is cast to String: a null passes
            // the cast, but a non-String return would throw ClassCastException here.
            return (String) rs.callSuper(ConfigInstrumentIoTags.class, "getGridViewKey",
                    deviceType);
        }

    }
    /**
     *  按设备类型取处理模型名称，未匹配时交由父模型处理
     */
    public String getProcessModelName(RecordSet rs, String deviceType) {
        // Uses the same enum-first order as getGridViewKey, but asks the helper for a processing
        // model name instead of a view key.
        String processModelName = InstrumentIoTagViewEnums.getProcessModelName(deviceType);
        if (StringUtils.isNotBlank(processModelName)) {
            return processModelName;
        } else {
            // Falls back to the parent's getProcessModelName on a blank lookup, with the same
            // String cast as the view-key fallback above.
            return (String) rs.callSuper(ConfigInstrumentIoTags.class, "getProcessModelName",
                    deviceType);
        }

    }
}
