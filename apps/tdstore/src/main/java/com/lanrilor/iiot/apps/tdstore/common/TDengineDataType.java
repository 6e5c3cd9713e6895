/*
 * Lists TDengine column types with their SQL spelling and turns a type name string back into the
 * matching constant.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import com.taosdata.jdbc.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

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
    BINARY("BINARY"),
    VARBINARY("VARBINARY"),
    VARCHAR("VARCHAR"),
    NCHAR("NCHAR"),
    TIMESTAMP("TIMESTAMP"),
    JSON("JSON"),
    GEOMETRY("GEOMETRY");
    /**
     * 数据类型
     */
    private final String type;

    private TDengineDataType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Trims and upper-cases before comparing, so " int unsigned " yields UINT; internal spacing
     * must still match exactly, and empty or unmatched input yields NULL.
     */
    public static TDengineDataType of(String typeName){
        if (StringUtils.isEmpty(typeName)){
            return NULL;
        }
        typeName = typeName.trim().toUpperCase();
        TDengineDataType[] types = TDengineDataType.values();
        for (TDengineDataType type : types) {
            if (typeName.equals(type.getType())) {
                return type;
            }
        }
        return NULL;
    }

    /**
     * Builds a new fixed-size list of five type names on each call; add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<String> getTypeWithLength(){
        return Arrays.asList(BINARY.getType(), VARBINARY.getType(), NCHAR.getType(), VARCHAR.getType(), GEOMETRY.getType());
    }
}
