/*
 * Converts metadata maps into engine model and property metadata, prefixing each id with the thing
 * application name. Both converters require an id key, rewrite it in the caller's map, pass the
 * map to the engine's DataUtil, and then set the app name on the result. Two helpers convert ids
 * between the original and prefixed forms.
 */
package com.lanrilor.iiot.apps.config.common;

import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

public class DataUtil2 {

    /**
     * @param map
     * @return com.lanrilor.snest.engine.model.ModelMeta
     * @throws
     * @title 将map转换为ModelMeta对象
     * @description 如果map中没有id字段，选抛异常，id=app_name+'.'+original_id
     */
    public static ModelMeta transMap2ModelMeta(Map<String, Object> map) {

        //map中必须显式设置id
        if (!map.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }

        //设置app_name，id=app_name+'.'+original_id
        map.put("id", transOriginalId2FinalId(map.get("id")));

        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(map);
        modelMeta.setAppName(EdgeConfigConstants.THING_APP_NAME);

        return modelMeta;
    }

    /**
     * @param map
     * @return com.lanrilor.snest.engine.model.PropertyMeta
     * @throws
     * @title 将map转换为PropertyMeta对象
     * @description 如果map中没有id字段，选抛异常，id=app_name+'.'+original_id
     */
    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> map) {

        //map中必须显式设置id
        if (!map.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }

        //设置app_name，id=app_name+'.'+original_id
        map.put("id", transOriginalId2FinalId(map.get("id")));

        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(map);
        propertyMeta.setAppName(EdgeConfigConstants.THING_APP_NAME);

        return propertyMeta;
    }

    /**
     * @param final_id
     * @return java.lang.String
     * @throws
     * @title 根据final_id获取original_id
     * @description
     */
    public static String transFinalId2OriginalId(String final_id) {
        // Keeps everything after the first dot, so "a.b.c" gives "b.c"; with no dot, indexOf
        // returns -1 and the whole string comes back.
        return final_id.substring(final_id.indexOf(".")+1);
    }

    /**
     * @param original_id
     * @return java.lang.String
     * @throws
     * @title 根据original_id获取final_id
     * @description
     */
    public static String transOriginalId2FinalId(Object original_id) {
        // A null original id yields the prefix followed by ".null", because string concatenation
        // renders null that way.
        return EdgeConfigConstants.THING_APP_NAME + '.' + original_id;
    }
}
