/*
 * Same payload shape as Data, with models holding Entity2 items instead.
 */
package com.lanrilor.iiot.apps.alarm.common.message;

import java.util.ArrayList;

/**
 * @Description DataReport消息
 */
public class Data2 {
    public String dataType;
    public ArrayList<Entity2> models;
    public String value;
}
