/*
 * Maps each TDengine column type name to a coarser second name (avroTypeName) and turns raw type
 * strings back into constants. Unsigned integers keep their signed name plus " UNSIGNED", and
 * TIMESTAMP maps to LONG just like BIGINT. ofTaosTypeName trims its input, compares it
 * case-insensitively with each constant's TDengine name, and returns NULL for empty or unknown
 * input.
 */
package com.lanrilor.iiot.apps.archive.common;

import com.taosdata.jdbc.utils.StringUtils;

public enum TDengineDataType {

    /**
     * NULL is both a real type and the fallback for unmatched input.
     */
    NULL("NULL", "NULL"),

    BOOL("BOOL", "BOOLEAN"),

    TINYINT("TINYINT", "INT"),

    UTINYINT("TINYINT UNSIGNED", "INT"),

    USMALLINT("SMALLINT UNSIGNED", "INT"),

    SMALLINT("SMALLINT", "INT"),

    UINT("INT UNSIGNED", "INT"),

    INT("INT", "INT"),

    UBIGINT("BIGINT UNSIGNED", "LONG"),

    BIGINT("BIGINT", "LONG"),

    FLOAT("FLOAT", "FLOAT"),

    DOUBLE("DOUBLE", "DOUBLE"),

    DECIMAL("DECIMAL", "DECIMAL"),

    BINARY("BINARY", "STRING"),

    VARCHAR("VARCHAR", "STRING"),

    BLOB("BLOB", "STRING"),

    TIMESTAMP("TIMESTAMP", "LONG"),

    NCHAR("NCHAR", "STRING"),

    JSON("JSON", "MAP"),

    VARBINARY("VARBINARY", "STRING"),

    GEOMETRY("GEOMETRY", "STRING"),;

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

    public static TDengineDataType ofTaosTypeName(String taosTypeName) {
        if (StringUtils.isEmpty(taosTypeName)) {
            return NULL;
        }

        taosTypeName = taosTypeName.trim().toUpperCase();

        TDengineDataType[] types = TDengineDataType.values();

        // Whole-string comparison, so "VARCHAR(64)" or "DECIMAL(10, 2)" matches no constant and
        // yields NULL.
        for (TDengineDataType type : types) {
            if (taosTypeName.equalsIgnoreCase(type.getTaosTypeName())) {
                return type;
            }
        }
        return NULL;
    }
}
