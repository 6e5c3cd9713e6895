package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.Map;

public class DataUtil2 {
    public static ModelMeta transMap2ModelMeta(Map<String, Object> map) {
        if (!map.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }

        // Unlike AggDataUtil, the prefix here has no ".agg" part, and the map is modified in
        // place.
        map.put("id", transOriginalId2FinalId(map.get("id")));
        return DataUtil.transMap2ModelMeta(map);
    }


    /**
     * Cuts at the first dot, so "iiot_thing.a.b" gives "a.b".
     */
    public static String transFinalId2OriginalId(String final_id) {
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    public static String transOriginalId2FinalId(Object original_id) {
        return "iiot_thing" + "." + original_id;
    }
}
