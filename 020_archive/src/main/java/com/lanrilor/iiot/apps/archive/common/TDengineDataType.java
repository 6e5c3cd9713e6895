/*
 * Maps TDengine column type names to a second type name per constant, kept in avroTypeName;
 * ofTaosTypeName normalises a type string and looks up the matching constant, falling back to
 * NULL.
 */
package com.lanrilor.iiot.apps.archive.common;

import com.taosdata.jdbc.utils.StringUtils;

public enum TDengineDataType {

    NULL("NULL", "NULL"),BOOL("BOOL", "BOOLEAN"),TINYINT("TINYINT", "BYTES"),UTINYINT("TINYINT UNSIGNED", "BYTES"),
    USMALLINT("SMALLINT UNSIGNED", "INT"),SMALLINT("SMALLINT", "INT"),UINT("INT UNSIGNED", "INT"),INT("INT", "INT"),
    UBIGINT("BIGINT UNSIGNED", "LONG"),BIGINT("BIGINT", "LONG"),FLOAT("FLOAT", "FLOAT"),DOUBLE("DOUBLE", "DOUBLE"),
    BINARY("BINARY", "STRING"),VARCHAR("VARCHAR", "STRING"),
    TIMESTAMP("TIMESTAMP", "LONG"),
    NCHAR("NCHAR", "STRING"),JSON("JSON", "MAP"),VARBINARY("VARBINARY", "STRING"),GEOMETRY("GEOMETRY", "STRING");


    private final String taosTypeName;
    private final String avroTypeName;

    private TDengineDataType(String taosTypeName, String avroTypeName){
        this.taosTypeName = taosTypeName;
        this.avroTypeName = avroTypeName;
    }

    public String getTaosTypeName() {
        return taosTypeName;
    }

    public String getAvroTypeName(){
        return avroTypeName;
    }

    public static TDengineDataType ofTaosTypeName(String taosTypeName){

        // Input that StringUtils.isEmpty reports empty returns NULL before trim is reached.
        if(StringUtils.isEmpty(taosTypeName)){
            return NULL;
        }

        // Trimming and upper-casing lets " int unsigned " match UINT; the match is on the whole
        // string, so a sized form such as "BINARY(64)" matches nothing and yields NULL, as does a
        // whitespace-only name.
        taosTypeName = taosTypeName.trim().toUpperCase();

        TDengineDataType[] types = TDengineDataType.values();

        for(TDengineDataType type : types){
            if(taosTypeName.equals(type.getTaosTypeName())){
                return type;
            }
        }

        return NULL;
    }
}
