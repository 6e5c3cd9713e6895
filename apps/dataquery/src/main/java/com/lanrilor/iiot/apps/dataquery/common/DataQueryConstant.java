/*
 * Names the two database models whose delegates take an extra schema-name argument.
 */
package com.lanrilor.iiot.apps.dataquery.common;

public class DataQueryConstant {

    public static final String IIOT_GAUSSDB_DATA_MODEL = "iiot_gaussdb_data_model";
    public static final String IIOT_PGSQL_DATA_MODEL = "iiot_postgresql_data_model";
}
