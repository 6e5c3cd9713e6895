/*
 * Message body made of a data type, a list of Entity2 records and a value.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

import java.util.ArrayList;

/*
实体属性数据
 */
public class Data2 {
    // 数据类型
    public String dataType;

    // 实体、属性结构数据
    public ArrayList<Entity2> models;

    public String value;
}
