/*
 * Maps each broad data model type key to its model name. Lookup scans the constants in declaration
 * order and returns null for a null or unmatched key.
 */
package com.lanrilor.iiot.apps.datafabric.common.enums;

import java.util.Objects;

/*
* 数据模型大类型枚举
*/
public enum DataModelTypeEnums {
    //业务数据大类型
    model_Business("businessData","iiot_business"),
    //物联设备数据大类型
    model_device("thingDevice","iiot_thing_device"),
    //数据字典大类型
    model_Dictionary("dataDictionary","iiot_data_dictionary"),
    ;

    //数据模型大类型
    private final String type;
    //对应的模型名称
    private final String model_name;

    public static String getModelNameByType(String type){
        if (Objects.isNull(type)){
            return null;
        }
        DataModelTypeEnums[] values = DataModelTypeEnums.values();
        for (DataModelTypeEnums item : values) {
            // The match is exact and case-sensitive, so "BusinessData" finds nothing while
            // "businessData" gives "iiot_business".
            if (item.type.equals(type)){
                return item.model_name;
            }
        }
        return null;
    }

    DataModelTypeEnums(String type,String name) {
        this.type = type;
        this.model_name=name;

    }
}
