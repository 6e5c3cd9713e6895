/*
 * Pairs each TDengine column type name with an Avro type name, and resolves a type name given as
 * text back to its constant. Empty or unknown names resolve to NULL.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import com.taosdata.jdbc.utils.StringUtils;

// TDengine 类型名与 Avro 类型名的对应关系
public enum TDengineDataType {
    /**
     * NULL is also the fallback returned by ofTaosTypeName.
     */
    NULL("NULL", "NULL"),
    BOOL("BOOL", "BOOLEAN"),
    TINYINT("TINYINT", "BYTES"),
    /**
     * The unsigned names contain a single space, so the lookup must match the full two-word text.
     */
    UTINYINT("TINYINT UNSIGNED", "BYTES"),
    USMALLINT("SMALLINT UNSIGNED", "INT"),
    SMALLINT("SMALLINT", "INT"),
    UINT("INT UNSIGNED", "INT"),
    INT("INT", "INT"),
    UBIGINT("BIGINT UNSIGNED", "LONG"),
    BIGINT("BIGINT", "LONG"),
    FLOAT("FLOAT", "FLOAT"),
    DOUBLE("DOUBLE", "DOUBLE"),
    BINARY("BINARY", "STRING"),
    VARCHAR("VARCHAR", "STRING"),
    TIMESTAMP("TIMESTAMP", "LONG"),
    NCHAR("NCHAR", "STRING"),
    JSON("JSON", "MAP"),
    VARBINARY("VARBINARY", "STRING"),
    GEOMETRY("GEOMETRY", "STRING"),
    ;

    private final String taosTypeName;
    private final String avroTypeName;

    TDengineDataType(String taosTypeName, String avroTypeName) {
        this.taosTypeName = taosTypeName;
        this.avroTypeName = avroTypeName;
    }


    public String getTaosTypeName() {
        return taosTypeName;
    }


    public String getAvroTypeName() {
        return avroTypeName;
    }


    /**
     * The input is trimmed and upper-cased before an exact comparison, so " bigint unsigned "
     * gives UBIGINT. Double spaces inside the name, or a length suffix such as "BINARY(64)" as
     * used in StoreConstant's schemas, match nothing and give NULL.
     */
    public static TDengineDataType ofTaosTypeName(String taosTypeName) {
        if (StringUtils.isEmpty(taosTypeName)) return NULL;
        taosTypeName = taosTypeName.trim().toUpperCase();
        TDengineDataType[] types = TDengineDataType.values();
        for (TDengineDataType type : types) {
            if (taosTypeName.equals(type.getTaosTypeName())) {
                return type;
            }
        }
        return NULL;
    }



}
