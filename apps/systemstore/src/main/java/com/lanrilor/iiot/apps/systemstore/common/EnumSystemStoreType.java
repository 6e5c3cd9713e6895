/*
 * Describes each supported system database with a numeric code, a display name, the type key
 * stored in database configs and the name of its data model. Every lookup falls back to NULL
 * instead of returning null; NULL has code 999 and UNKNOWN for all three strings. Startup builds
 * the config id and the type-record key from name, searches configs by type and writes store into
 * data_model.
 */
package com.lanrilor.iiot.apps.systemstore.common;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum EnumSystemStoreType {
    MYSQL(101,"Mysql","iiot_mysql","iiot_mysql_data_model"),
    POSTGRESQL(102,"PostgreSQL","iiot_postgresql","iiot_postgresql_data_model"),
    ORACLE(103,"Oracle","iiot_oracle","iiot_oracle_data_model"),
    GAUSSDB(104,"GaussDB","iiot_gaussdb","iiot_gaussdb_data_model"),
    OCEANBASE(105,"OceanBase","iiot_oceanbase","iiot_oceanbase_data_model"),
    NULL(999,"UNKNOWN","UNKNOWN","UNKNOWN"),
    ;

    /**
     * Compares boxed Integers with equals, so a code of 102 finds POSTGRESQL whether or not the
     * Integer is the same instance.
     */
    public static EnumSystemStoreType ofCode(Integer code) {
        if (Objects.isNull(code)) {
            return EnumSystemStoreType.NULL;
        }
        EnumSystemStoreType[] values = EnumSystemStoreType.values();
        for (EnumSystemStoreType t : values) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return EnumSystemStoreType.NULL;
    }

    /**
     * Ignores case, so mysql and MYSQL both find MYSQL, and blank or whitespace-only input gives
     * NULL.
     */
    public static EnumSystemStoreType ofName(String name) {
        if (StringUtils.isBlank(name)) {
            return EnumSystemStoreType.NULL;
        }
        EnumSystemStoreType[] values = EnumSystemStoreType.values();
        for (EnumSystemStoreType t : values) {
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return EnumSystemStoreType.NULL;
    }

    /**
     * Unlike ofName this match is case-sensitive, so iiot_mysql matches but IIOT_MYSQL gives NULL.
     */
    public static EnumSystemStoreType ofType(String type) {
        if (StringUtils.isBlank(type)) {
            return EnumSystemStoreType.NULL;
        }
        EnumSystemStoreType[] values = EnumSystemStoreType.values();
        for (EnumSystemStoreType t : values) {
            if (t.type.equals(type)) {
                return t;
            }
        }
        return EnumSystemStoreType.NULL;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStore() {
        return store;
    }

    /**
     * 编码
     */
    private final Integer code;

    /**
     * 名称
     */
    private final String name;

    /**
     * 类型
     */
    private final String type;

    /**
     * 系统数据模型
     */
    private final String store;

    EnumSystemStoreType(Integer code, String name, String type, String store) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.store = store;
    }
}
