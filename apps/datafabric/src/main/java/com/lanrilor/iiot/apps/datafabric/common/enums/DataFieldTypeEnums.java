/*
 * Maps field type codes, stored as strings, to fixed constants that each carry a display label;
 * fromType turns a stored code back into its constant.
 */
package com.lanrilor.iiot.apps.datafabric.common.enums;

public enum DataFieldTypeEnums {
    TYPE_INTEGER("Integer", "整形"),
    TYPE_STRING("String", "字符串"),
    TYPE_DOUBLE("Double", "浮点型"),
    TYPE_BIGDECIMAL("BigDecimal", "高精度"),
    TYPE_DATE("Date", "日期"),
    TYPE_TEXT("Text", "长文本"),
    TYPE_MODELPROPERTY("ModelProperty", "模型属性"),
    TYPE_DIMENSION("Dimension", "维度"),
    TYPE_THINGSTATUS("ThingStatus", "物联状态"),
    TYPE_WORKSTATUS("WorkStatus", "工作状态"),
    TYPE_LINKTHINGDEVICE("LinkThingDevice", "关联物联设备"),
    TYPE_LINKBUSINESS("LinkBusiness", "关联业务数据"),
    TYPE_LINKDICTIONARY("LinkDictionary", "关联数据字典");

    /**
     * The code here is the string that field definitions store, and DataModelForCommon compares a
     * field's "type" against it.
     */
    private final String type;
    private final String name;

    DataFieldTypeEnums(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * 获取 DataFieldType 实例的方法。
     *
     * @param type 字段类型的字符串表示。
     * @return 返回相应的 DataFieldType 枚举实例。
     * @throws IllegalArgumentException 如果提供的类型字符串无效。
     */
    public static DataFieldTypeEnums fromType(String type) {
        // Scans every constant and compares codes case-sensitively, so "integer" matches nothing;
        // a null argument also matches nothing and ends in the exception.
        for (DataFieldTypeEnums dataFieldType : DataFieldTypeEnums.values()) {
            if (dataFieldType.getType().equals(type)) {
                return dataFieldType;
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
