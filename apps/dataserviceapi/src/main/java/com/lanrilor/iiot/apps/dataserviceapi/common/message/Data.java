/*
 * Message body made of a type, a list of Entity records and a value.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

import java.util.ArrayList;

public class Data {
    public String type;     // 消息类型
    public ArrayList<Entity> models;    // 实体属性的集合
    public String value;
}
