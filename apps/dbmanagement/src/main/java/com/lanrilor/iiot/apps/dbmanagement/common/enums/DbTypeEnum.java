/*
 * Identifies supported database kinds by their "iiot_"-prefixed names, with NULL as the fallback
 * for a null or unrecognized name.
 */
package com.lanrilor.iiot.apps.dbmanagement.common.enums;

import java.util.Objects;

/**
 * 数据库类型枚举
 *
 */
public enum DbTypeEnum {

    /**
     * MYSQL
     */
    MYSQL("iiot_mysql"),

    /**
     * OCEANBASE
     */
    OCEANBASE("iiot_oceanbase"),

    /**
     * ORACLE
     */
    ORACLE("iiot_oracle"),

    /**
     * POSTGRESQL
     */
    POSTGRESQL("iiot_postgresql"),

    /**
     * GAUSSDB
     */
    GAUSSDB("iiot_gaussdb"),

    /**
     * TDENGINE
     */
    TDENGINE("iiot_tdengine"),

    /**
     * INFLUXDB
     */
    INFLUXDB("iiot_influxdb"),

    /**
     * 未知状态
     */
    NULL("未知");

    private final String name;

    /**
     * A case-sensitive linear scan: "iiot_mysql" gives MYSQL, while "mysql" or "MYSQL" gives NULL;
     * passing NULL's own name "未知" also yields NULL.
     */
    public static DbTypeEnum of(String name) {
        if (Objects.isNull(name)) {
            return NULL;
        }
        DbTypeEnum[] values = DbTypeEnum.values();
        for (DbTypeEnum st : values) {
            if (st.name.equals(name)) {
                return st;
            }
        }
        return NULL;
    }

    public String getName() {
        return name;
    }

    DbTypeEnum(String name) {
        this.name = name;
    }
}
