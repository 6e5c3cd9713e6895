/*
 * Payload of a Message; MessageHelper sets dataType to Request and params to the addressed Entity.
 */
package com.lanrilor.iiot.apps.program.common.message;

public class Data {
    public String dataType;
    public Entity params;
    public String value;
}
