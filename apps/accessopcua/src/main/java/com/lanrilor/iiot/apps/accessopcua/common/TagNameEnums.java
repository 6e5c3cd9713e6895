/*
 * Pairs each tag attribute key with its Chinese display label and converts between the two by a
 * linear search over all constants. A lookup by key falls back to the key itself, while a lookup
 * by label gives null when nothing matches.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

public enum TagNameEnums {
    PropertyName("PropertyName","属性名称"),
    CustomPropertyId("CustomPropertyId","属性id"),
    Name("Name","变量名"),
    AddressDataType("AddressDataType","数据类型"),
    AddressRegister("AddressRegister","寄存器"),
    AddressExAddress("AddressExAddress","寄存器号"),
    AddressRegNo("AddressRegNo","地址"),
    AddressBitNo("AddressBitNo","位"),
    AddressLength("AddressLength","长度"),
    ReadWriteMode("ReadWriteMode","读写类型"),
    AddressCycle("AddressCycle","扫描周期"),
    IsSaveInitValue("IsSaveInitValue","是否保存初值"),
    HistoryStore("HistoryStore","历史归档"),
    Digits("Digits","小数位"),
    MinValue("MinValue","最小值"),
    MaxValue("MaxValue","最大值"),
    /**
     * The key here is ReportModeDeadband, not the constant's own name, so lookups must use that
     * string.
     */
    Deadband("ReportModeDeadband","死区"),
    LinkTagFullName("LinkTagFullName","关联变量"),
    ExtendedDomain("ExtendedDomain","拓展域"),
    ConverterMode("ConverterMode","数据转换"),
    ConvertType("ConvertType","转换类型"),
    MinEngineerValue("MinEngineerValue","最小工程值"),
    MaxEngineerValue("MaxEngineerValue","最大工程值"),
    EngineerToIOTagExpression("EngineerToIOTagExpression","工程值转变量值表达式"),
    IOTagToEngineerExpression("IOTagToEngineerExpression","变量值转工程值表达式"),
    ValueTable("ValueTable","值表"),
    Description("Description","描述")
    ;

    private String property;
    private String name;

    TagNameEnums(String property, String name){
        this.property = property;
        this.name = name;
    }

    /**
     * An unknown key is returned unchanged, e.g. "Foo" gives "Foo". A null key matches nothing and
     * so returns null.
     */
    public static String getNameByProperty(String property){
        for(TagNameEnums tagNameEnum : TagNameEnums.values()){
            if(tagNameEnum.property.equals(property)){
                return tagNameEnum.name;
            }
        }
        return property;
    }

    public static String getPropertyByName(String name){
        for(TagNameEnums tagNameEnum : TagNameEnums.values()){
            if(tagNameEnum.name.equals(name)){
                return tagNameEnum.property;
            }
        }
        return null;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Returns the label, e.g. 死区 for Deadband, unlike Enum.name(), which would return "Deadband".
     */
    public String getName() {
        return name;
    }
}
