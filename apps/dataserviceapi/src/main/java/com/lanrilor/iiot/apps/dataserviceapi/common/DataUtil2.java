/*
 * Converts between plain ids and ids prefixed with "iiot_thing.", and builds a ModelMeta from a
 * map after prefixing its id.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.Map;

public class DataUtil2 {
    private static final String app_name = "iiot_thing";
    public static ModelMeta transMap2ModelMeta(Map<String,Object> map){
        // The map's id is rewritten in place, so after this call the caller's map holds the
        // prefixed id.
        if(!map.containsKey("id")){
            throw new AppException("必须显式设置id");
        }
        map.put("id",transOriginalId2FinalId(map.get("id")));
        return DataUtil.transMap2ModelMeta(map);
    }
    public static String transFinalId2OriginalId(String final_id){
        // Drops everything up to the first dot, so "iiot_thing.pump" gives "pump"; with no dot,
        // indexOf returns -1 and the whole string comes back.
        return final_id.substring(final_id.indexOf(".")+1);
    }
    public static String transOriginalId2FinalId(Object original_id){
        return app_name+"."+original_id;
    }
}
