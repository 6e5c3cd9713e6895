/*
 * Payload of a Message: a dataType tag with either entity models or a string value.
 */
package com.lanrilor.iiot.apps.thing.common.message;

import java.util.ArrayList;

public class Data {

    public String dataType;
    public ArrayList<Entity> models;
    public String value;
}
