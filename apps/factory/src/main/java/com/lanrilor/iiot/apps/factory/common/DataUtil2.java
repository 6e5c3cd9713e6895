/*
 * Converts attribute maps into engine model and property metadata, and maps between plain ids and
 * app-qualified ids. Both converters demand an explicit id, rewrite it in the caller's map to the
 * qualified form, and stamp the current app name on the result.
 */
package com.lanrilor.iiot.apps.factory.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

public class DataUtil2 {

    public static ModelMeta transMap2ModelMeta(Map<String, Object> map)
    {
        if (!map.containsKey("id"))
        {
            throw new AppException("必须显式设置id");
        }
        // Overwrites the caller's map, so passing the same map twice prefixes twice: "pump"
        // becomes "iiot_thing.pump", then "iiot_thing.iiot_thing.pump".
        map.put("id", transOriginalId2FinalId(map.get("id")));
        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(map);
        modelMeta.setAppName(FactoryConstant.CURRENT_APP_NAME);
        return modelMeta;
    }

    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> map)
    {
        if (!map.containsKey("id"))
        {
            throw new AppException("必须显式设置id");
        }
        map.put("id", transOriginalId2FinalId(map.get("id")));
        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(map);
        propertyMeta.setAppName(FactoryConstant.CURRENT_APP_NAME);
        return propertyMeta;
    }

    /*
    * 转换id 将 app_name.id的格式 转换成id
    * */
    public static  String transFinalId2OriginalId(String final_id)
    {
        // Cuts at the first dot, so "iiot_thing.a.b" gives "a.b"; with no dot, indexOf is -1 and
        // the whole string comes back.
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    /*
    * 转换id 将 id的格式 转换成 app_name.id
    * */
    public static String transOriginalId2FinalId(Object original_id)
    {
        // With the default app name, "pump" becomes "iiot_thing.pump"; a null id becomes
        // "iiot_thing.null".
        return FactoryConstant.CURRENT_APP_NAME + "." + original_id;
    }
}
