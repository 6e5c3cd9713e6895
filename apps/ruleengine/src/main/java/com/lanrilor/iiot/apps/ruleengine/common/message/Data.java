/*
 * Payload section of a Message: a type tag, Entity models and a value string.
 */
package com.lanrilor.iiot.apps.ruleengine.common.message;

import java.util.ArrayList;

public class Data {
    public String dataType;
    public ArrayList<Entity> models;
    public String value;
}
