/*
 * Turns maps into model and property metadata after prefixing their "id" with the current app name
 * and a dot, and strips such a prefix off again. Both map converters reject a map without an "id"
 * key and write the prefixed id back into the caller's map before converting, so the map is
 * changed in place and the metadata gets the prefixed form.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

public class DataUtil2 {

    public static ModelMeta transMap2ModelMeta(Map<String, Object> map) {
        if (!map.containsKey("id")) {
            throw new UserException("必须显式设置id");
        }
        // Running this twice on the same map prefixes twice; a null id becomes the text "null"
        // after the prefix.
        map.put("id", transOriginalId2FinalId(map.get("id")));
        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(map);
        modelMeta.setAppName(FabricConstant.CURRENT_APP_NAME);
        return modelMeta;
    }

    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> map) {
        if (!map.containsKey("id")) {
            throw new UserException("必须显式设置id");
        }
        map.put("id", transOriginalId2FinalId(map.get("id")));
        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(map);
        propertyMeta.setAppName(FabricConstant.CURRENT_APP_NAME);
        return propertyMeta;
    }


    /**
     * Drops everything up to and including the first dot, so "app.a.b" gives "a.b"; with no dot
     * indexOf is -1 and the whole string comes back.
     */
    public static String transFinalId2OriginalId(String final_id) {
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    /**
     * Any object is turned into text by string concatenation, so numbers and null are accepted.
     */
    public static String transOriginalId2FinalId(Object original_id) {
        return FabricConstant.CURRENT_APP_NAME + "." + original_id;
    }


}
