/*
 * Converts between original ids and final ids, which carry the prefix iiot_thing and a dot, and
 * builds a ModelMeta from a map after prefixing its id.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.Map;

public class DataUtil2 {

    private static final String app_name = "iiot_thing";

    /**
     * Requires an id key, else throws AppException; the caller's map is changed in place, its id
     * replaced by the prefixed form, before the engine converts it.
     */
    public static ModelMeta transMap2ModelMeta(Map<String, Object> map) {
        if (!map.containsKey("id"))
            throw new AppException("必须显式设置id");

        map.put("id", transOriginalId2FinalId(map.get("id")));
        return DataUtil.transMap2ModelMeta(map);
    }

    /**
     * Drops everything up to the first dot: iiot_thing.pump gives pump and iiot_thing.a.b gives
     * a.b; with no dot, indexOf returns -1 and the whole string is kept.
     */
    public static String transFinalId2OriginalId(String final_id) {
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    public static String transOriginalId2FinalId(Object original_id) {
        // String concatenation turns a null id into iiot_thing.null.
        return app_name + "." + original_id;
    }
}
