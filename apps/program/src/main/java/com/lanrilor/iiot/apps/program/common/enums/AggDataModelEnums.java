/*
 * Maps a destination source name to the name of its data model, and getDataModel resolves one by
 * scanning the constants.
 */
package com.lanrilor.iiot.apps.program.common.enums;

public enum AggDataModelEnums {
    TDENGINE("tdengine","iiot_tdengine_data_model"),
    influxdb("influxdb","iiot_influxdb_data_model"),
    mysql("mysql","iiot_mysql_data_model"),
    oracle("oracle","iiot_oracle_data_model"),
;

    private String dest_source;
    private String data_model_name;

    private AggDataModelEnums(String dest_source, String data_model_name) {
        this.dest_source = dest_source;
        this.data_model_name = data_model_name;
    }

    /**
     * The match is exact and case-sensitive, so "mysql" gives iiot_mysql_data_model, while an
     * unknown or null argument falls through to null.
     */
    public static String getDataModel(String dest_source) {
        for (AggDataModelEnums aggDataModelEnums : AggDataModelEnums.values()) {
            if (aggDataModelEnums.dest_source.equals(dest_source)) {
                return aggDataModelEnums.data_model_name;
            }
        }
        return null;
    }
}
