/*
 * Payload of a Message: a type tag, a value and entity models.
 */
package com.lanrilor.iiot.apps.datasource.common.message;

import java.util.ArrayList;

public class Data {
    public String dataType;

    public String value;
    public ArrayList<Entity> models;

}
