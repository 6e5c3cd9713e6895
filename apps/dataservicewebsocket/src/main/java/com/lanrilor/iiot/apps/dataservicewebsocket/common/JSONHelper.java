package com.lanrilor.iiot.apps.dataservicewebsocket.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON序列化工具
 */
public class JSONHelper {

    /**
     * With disableCircularReferenceDetect, an object that occurs more than once is written out in
     * full each time instead of as a "$ref" pointer, so clients get plain JSON.
     */
    public static String toJSONString(Object object, boolean disableCircularReferenceDetect) {
        if (disableCircularReferenceDetect) {
            return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
        }
        // Without the flag fastjson's default applies, so an object met twice may come out as a
        // "$ref" pointer.
        return JSON.toJSONString(object);
    }
}
