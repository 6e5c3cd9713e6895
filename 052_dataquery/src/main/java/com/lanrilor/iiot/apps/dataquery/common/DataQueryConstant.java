/*
 * Holds one shared string constant for the data query module's code.
 */
package com.lanrilor.iiot.apps.dataquery.common;

public class DataQueryConstant {
    /**
    * 华为云数据库模型名
    * */
    public static final String IIOT_GAUSSDB_DATA_MODEL = "iiot_gaussdb_data_model";
}
