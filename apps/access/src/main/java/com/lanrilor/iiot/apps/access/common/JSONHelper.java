package com.lanrilor.iiot.apps.access.common;

import com.alibaba.fastjson.JSON;

public class JSONHelper {

    /**
     * Delegates to fastjson's JSON.toJSONString with its default features, so output follows
     * fastjson's defaults.
     */
    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
