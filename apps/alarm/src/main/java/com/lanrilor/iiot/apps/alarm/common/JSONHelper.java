package com.lanrilor.iiot.apps.alarm.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON text of the alarm messages and events.
 */
public class JSONHelper {

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * With disableCircularReferenceDetect, an object that occurs more than once is written out in
     * full each time instead of as a "$ref" pointer.
     */
    public static String toJSONString(Object object, boolean disableCircularReferenceDetect) {
        if (disableCircularReferenceDetect) {
            return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
        }
        return JSON.toJSONString(object);
    }
}
