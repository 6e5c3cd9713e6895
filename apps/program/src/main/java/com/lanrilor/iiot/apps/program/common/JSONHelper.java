package com.lanrilor.iiot.apps.program.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON序列化工具
 */
public class JSONHelper {

    /**
     * With disableCircularReferenceDetect, a repeated object is written in full instead of as "$ref".
     */
    public static String toJSONString(Object object, boolean disableCircularReferenceDetect) {
        // A true object cycle with detection disabled recurses until StackOverflowError.
        return disableCircularReferenceDetect
                ? JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect)
                : JSON.toJSONString(object);
    }
}
