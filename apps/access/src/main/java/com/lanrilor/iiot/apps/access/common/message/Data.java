/*
 * Message payload: data type, parameter map and extra data.
 */
package com.lanrilor.iiot.apps.access.common.message;

import java.util.Map;

public class Data {
    public String dataType;
    public Map<String, Object> params;
    public Object extData;
}
