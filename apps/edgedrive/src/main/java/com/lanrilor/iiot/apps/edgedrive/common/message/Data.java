/*
 * Public mutable payload: a type tag, named parameters and untyped extra data.
 */
package com.lanrilor.iiot.apps.edgedrive.common.message;

import java.util.Map;

public class Data {

    public String dataType;

    public Map<String, Object> params;

    public Object extData;
}
