package com.lanrilor.iiot.apps.datasource.common.message;

import com.alibaba.fastjson.JSON;

public class JSONHelper {

    public static String toJSONString(Object object, boolean pretty) {
        // pretty true gives indented output; false gives compact JSON.
        return JSON.toJSONString(object, pretty);
    }
}
