package com.lanrilor.iiot.apps.accessopcua.common.enums;

/**
 * IO 点位数据类型（与组态应用的点位数据类型编码一致）
 */
public enum IoTagDataTypeEnums {
    /**
     * The codes are strings; match on getDataType(), not on ordinal(), since the codes do not
     * follow declaration order.
     */
    BoolIOTag("0"),
    LongIOTag("1"),
    ULongIOTag("2"),
    DoubleIOTag("3"),
    StringIOTag("4"),
    SByteIOTag("6"),
    ByteIOTag("7"),
    Int16IOTag("8"),
    UInt16IOTag("9"),
    Int32IOTag("10"),
    UInt32IOTag("11"),
    FloatIOTag("12"),
    DateTimeIOTag("13"),
    DynamicIOTag("14");

    private final String dataType;

    IoTagDataTypeEnums(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }
}
