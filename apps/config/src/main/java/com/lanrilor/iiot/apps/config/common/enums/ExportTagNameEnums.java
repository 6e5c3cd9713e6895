/*
 * Maps each import/export column between a model property key and its Chinese header label, in
 * both directions. getNameByProperty and getPropertyByName each scan values() in declaration order
 * and return on the first exact, case-sensitive match. They differ on a miss: the first hands back
 * its input, the second returns null.
 */
package com.lanrilor.iiot.apps.config.common.enums;

/**
 * 该类为导入导出的枚举类 用于格式化表头的属性名称与模型名称之间的联系
 * 注：该类为导入导出特化，请根据需要决定是否进行信息转换
 */
public enum ExportTagNameEnums {
    PropertyName("PropertyName", "属性名称"),
    CustomPropertyId("CustomPropertyId", "属性ID"),
    Name("Name", "变量名"),
    AddressDataType("AddressDataType", "数据类型"),
    AddressRegister("AddressRegister", "寄存器"),
    AddressExAddress("AddressExAddress", "寄存器号"),
    AddressRegNo("AddressRegNo", "地址"),
    AddressBitNo("AddressBitNo", "位"),
    AddressLength("AddressLength", "长度"),
    ReadWriteMode("ReadWriteMode", "读写类型"),
    AddressCycle("AddressCycle", "扫描周期"),
    IsSaveInitValue("IsSaveInitValue", "是否保存初值"),
    HistoryStore("HistoryStore", "历史归档"),
    Digits("Digits", "小数位"),
    MinValue("MinValue", "最小值"),
    MaxValue("MaxValue", "最大值"),
    /**
     * The constant name differs from its property key, so lookups must use "ReportModeDeadband";
     * getNameByProperty("Deadband") just returns "Deadband" unchanged.
     */
    Deadband("ReportModeDeadband", "死区"),
    LinkTagFullName("LinkTagFullName", "关联变量"),
    ExtendedDomain("ExtendedDomain", "拓展域"),
    ConverterMode("ConverterMode", "数据转换"),
    ConvertType("ConvertType", "转换类型"),
    MinEngineerValue("MinEngineerValue", "最小工程值"),
    MaxEngineerValue("MaxEngineerValue", "最大工程值"),
    EngineerToIOTagExpression("EngineerToIOTagExpression", "工程值转变量值表达式"),
    IOTagToEngineerExpression("IOTagToEngineerExpression", "变量值转工程值表达式"),
    ValueTable("ValueTable", "值表"),
    Description("Description", "描述"),
    AddressFilterString("AddressFilterString", "过滤条件"),
    AddressTimeStampColumn("AddressTimeStampColumn", "时间戳列"),
    AddressUnit("AddressUnit", "单位"),
    AddressRefreshModel("AddressRefreshModel", "更新模式");

    private String property;
    private String name;

    ExportTagNameEnums(String property, String name) {
        this.property = property;
        this.name = name;
    }

    /**
     * An unknown key comes back unchanged rather than null, so a header built from an unmapped
     * property still shows the raw key; a null argument matches nothing and is returned as null.
     */
    public static String getNameByProperty(String property) {
        for (ExportTagNameEnums tagNameEnum: ExportTagNameEnums.values()) {
            if (tagNameEnum.property.equals(property)) {
                return tagNameEnum.name;
            }
        }
        return property;
    }

    /**
     * Returns null when no label matches, so a header cell with extra whitespace or unknown text
     * yields no property.
     */
    public static String getPropertyByName(String name) {
        for (ExportTagNameEnums tagNameEnum: ExportTagNameEnums.values()) {
            if (tagNameEnum.name.equals(name)) {
                return tagNameEnum.property;
            }
        }
        return null;
    }

    public String getProperty() {
        return property;
    }

    public String getName() {
        return name;
    }
}
