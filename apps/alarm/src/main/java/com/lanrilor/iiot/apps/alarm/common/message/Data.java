/*
 * Message payload: a data type, an entity list and a text value.
 */
package com.lanrilor.iiot.apps.alarm.common.message;

import java.util.ArrayList;

/**
 * @Description DataReport消息
 */
public class Data {
    public String dataType;
    public ArrayList<Entity> models;
    public String value;
}
