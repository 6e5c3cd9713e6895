/*
 * Converts entity ids between the bare form and the form prefixed with "iiot_thing.", and builds a
 * ModelMeta from an entity map after prefixing its id.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.Map;

public class DataUtil2 {
    private static final String thing_app_name = "iiot_thing";

    /**
     * 实体map转modelMeta，转换前id会加上物模型应用前缀
     *
     * @param map
     * @return modelMeta
     */
    public static ModelMeta transMap2ModelMeta(Map<String, Object> map) {
        // An id is required because the prefixing step below has nothing to work on without it.
        if (!map.containsKey(DataServiceOpcuaConstant.ID)) {
            throw new AppException("必须显式设置id");
        }
        // The caller's map is changed in place. For example, id "pump1" becomes
        // "iiot_thing.pump1".
        map.put(DataServiceOpcuaConstant.ID, transOriginalId2FinalId(map.get(DataServiceOpcuaConstant.ID)));
        return DataUtil.transMap2ModelMeta(map);
    }


    public static String transFinalId2OriginalId(String final_id) {
        // Drops everything up to and including the first dot, so "iiot_thing.pump1" becomes
        // "pump1". A string without a dot is returned whole, because indexOf gives -1 and adding 1
        // gives 0.
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    public static String transOriginalId2FinalId(Object original_id) {
        // String concatenation turns a null id into "iiot_thing.null".
        return DataUtil2.thing_app_name + "." + original_id;
    }

}
