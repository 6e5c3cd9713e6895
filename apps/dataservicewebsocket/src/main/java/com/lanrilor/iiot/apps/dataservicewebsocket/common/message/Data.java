package com.lanrilor.iiot.apps.dataservicewebsocket.common.message;

import java.util.ArrayList;

/**
 * Payload of a Message: requests carry models, responses carry models or a value.
 */
public class Data {
    public String dataType;
    public String value;
    public ArrayList<Entity> models;
}
