/*
 * Same payload shape as Data, except its models are Entity2 entries with order-keeping property
 * maps.
 */
package com.lanrilor.iiot.apps.msg.common.message;

import java.util.ArrayList;

public class Data2 {
    public String dataType;
    public ArrayList<Entity2> models;
    public String value;
}
