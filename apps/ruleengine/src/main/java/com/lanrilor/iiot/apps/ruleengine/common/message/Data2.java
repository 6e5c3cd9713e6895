/*
 * Same payload as Data, but with Entity2 models and no value field.
 */
package com.lanrilor.iiot.apps.ruleengine.common.message;

import java.util.ArrayList;

public class Data2 {
    public String dataType;
    public ArrayList<Entity2> models;
}
