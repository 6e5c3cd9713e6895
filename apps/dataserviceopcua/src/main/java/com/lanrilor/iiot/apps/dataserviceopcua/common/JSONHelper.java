package com.lanrilor.iiot.apps.dataserviceopcua.common;

import com.alibaba.fastjson.JSON;

/**
 * JSON序列化工具
 */
public class JSONHelper {

    /**
     * Delegates to fastjson's JSON.toJSONString with its default settings; nothing is configured
     * here.
     */
    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
