/*
 * Maps TDengine type names to enum constants: of() trims and upper-cases its input, then compares
 * it with each constant's text, so " int unsigned " resolves to UINT. Blank or unknown names
 * return NULL instead of throwing, so callers must check for NULL. getTypeWithLength returns the
 * text of BINARY, VARBINARY, NCHAR, VARCHAR and GEOMETRY as a fixed-size list.
 */
package com.lanrilor.iiot.apps.backup.common;

import com.taosdata.jdbc.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * TDengine数据类型
 */
public enum TDengineDataType {

    NULL("NULL"),
    BOOL("BOOL"),
    TINYINT("TINYINT"),
    UTINYINT("TINYINT UNSIGNED"),
    SMALLINT("SMALLINT"),
    USMALLINT("SMALLINT UNSIGNED"),
    INT("INT"),
    UINT("INT UNSIGNED"),
    BIGINT("BIGINT"),
    UBIGINT("BIGINT UNSIGNED"),
    FLOAT("FLOAT"),
    DOUBLE("DOUBLE"),
    DECIMAL("DECIMAL"),
    BINARY("BINARY"),
    VARCHAR("VARCHAR"),
    BLOB("BLOB"),
    TIMESTAMP("TIMESTAMP"),
    NCHAR("NCHAR"),
    JSON("JSON"),
    VARBINARY("VARBINARY"),
    GEOMETRY("GEOMETRY");

    private final String type;

    TDengineDataType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public static TDengineDataType of(String typeName) {
        if (StringUtils.isEmpty(typeName)) {
            return NULL;
        }
        typeName = typeName.trim().toUpperCase();
        TDengineDataType[] types = TDengineDataType.values();
        for (TDengineDataType type : types) {
            // Equality is exact after normalisation, so a parameterised name such as DECIMAL(10,
            // 2), or INT with two spaces before UNSIGNED, matches no constant and falls through to
            // NULL.
            if (typeName.equals(type.getType())) {
                return type;
            }
        }
        return NULL;
    }

    public static List<String> getTypeWithLength() {
        return Arrays.asList(
                BINARY.getType(),
                VARBINARY.getType(),
                NCHAR.getType(),
                VARCHAR.getType(),
                GEOMETRY.getType());
    }
}
