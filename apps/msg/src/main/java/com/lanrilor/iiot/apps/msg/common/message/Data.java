/*
 * Payload of a Message: a data type, a value and a list of Entity models.
 */
package com.lanrilor.iiot.apps.msg.common.message;

import java.util.ArrayList;

public class Data {
    public String dataType;
    public ArrayList<Entity> models;
    public String value;
}
