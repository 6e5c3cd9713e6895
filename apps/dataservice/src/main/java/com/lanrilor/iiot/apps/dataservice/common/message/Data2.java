/*
 * Message payload with a dataType tag, a list of Entity2 models and a value string.
 */
package com.lanrilor.iiot.apps.dataservice.common.message;

import java.util.ArrayList;

public class Data2 {
    public String dataType;
    public ArrayList<Entity2> models;
    public String value;
}
