/*
 * Converts plain maps into model and property metadata for the current app, first rewriting the id
 * into the scoped form "<app>.agg.<id>". It also maps a scoped id back to its last segment. Both
 * converters check for the id, rewrite it, stamp the app name and then delegate to the engine's
 * DataUtil.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

public class AggDataUtil {
    /**
     * 将map拼装成ModelMeta类对象，id转换为最终id
     */
    public static ModelMeta transMap2ModelMeta(Map<String, Object> data){
        // Only a missing key fails here; a key that is present with a null value passes and
        // becomes "<app>.agg.null".
        if (!data.containsKey("id")) {
            throw new UserException("必须显式设置id");
        }
        // This overwrites the id in the caller's own map, so the map still holds the scoped id
        // after the call returns.
        data.put("id", transOriginalId2FinalId(data.get("id")));

        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(data);
        modelMeta.setAppName(ThingConstant.CURRENT_APP_NAME);
        return modelMeta;
    }

    /**
     * 将map拼装成PropertyMeta类对象，id转换为最终id
     */
    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> data){
        if (!data.containsKey("id")) {
            throw new UserException("必须显式设置id");
        }
        data.put("id", transOriginalId2FinalId(data.get("id")));

        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(data);
        propertyMeta.setAppName(ThingConstant.CURRENT_APP_NAME);
        return propertyMeta;
    }

    /**
     * 转换id：
     *
     * 最终id -> 原始id（取最后一个"."之后的部分）
     */
    public static String transFinalId2OriginalId(final String finalId) {
        // Only the text after the last dot is kept, so "<app>.agg.a.b" yields "b", not "a.b". An
        // id with no dot is returned whole.
        return finalId.substring(finalId.lastIndexOf(".") + 1);
    }

    /**
     * 转换id
     *
     * 原始id -> 最终id：${应用名}.agg.${原有id}
     */
    public static String transOriginalId2FinalId(final Object originalId) {
        return ThingConstant.CURRENT_APP_NAME + ".agg." + originalId;
    }

}
