/*
 * A plain payload holder: a data type, a list of Entity models and a string value.
 */
package com.lanrilor.iiot.apps.dataservice.common.message;

import java.util.ArrayList;

public class Data {
    public String dataType;
    public ArrayList<Entity> models;
    public String value;
}
