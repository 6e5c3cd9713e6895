/*
 * Plain data holder pairing a type string with an untyped extData object and a params map.
 */
package com.lanrilor.iiot.apps.edgeproject.common.message;

import java.util.Map;

public class Data {
    public Object extData;

    public String dataType;

    public Map<String, Object> params;

}
