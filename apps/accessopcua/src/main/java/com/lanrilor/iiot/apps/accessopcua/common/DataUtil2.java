/*
 * Converts maps into thing-app model and property metadata, and maps ids between their original
 * form and the iiot_thing-prefixed final form.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

/**
 * 数据工具类(扩展)
 */
public class DataUtil2 {
    /**
     * 将map转换为ModelMeta，id加上物模型应用前缀
     */
    public static ModelMeta transMap2ModelMeta(Map<String, Object> map) {
        // Only key presence is checked, so an id mapped to null becomes iiot_thing.null.
        if (!map.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        //id加上物模型应用前缀
        map.put("id", transOriginalId2FinalId(map.get("id")));
        // The caller's map was changed in place; converting the same map twice prefixes twice,
        // e.g. pump becomes iiot_thing.iiot_thing.pump.
        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(map);
        modelMeta.setAppName(AccessOpcuaConstant.THING_APP_NAME);
        return modelMeta;
    }

    /**
     * 将map转换为PropertyMeta，id加上物模型应用前缀
     */
    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> map) {
        if (!map.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        map.put("id", transOriginalId2FinalId(map.get("id")));
        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(map);
        propertyMeta.setAppName(AccessOpcuaConstant.THING_APP_NAME);
        return propertyMeta;
    }
    /**
     * 将id转换为original id (去掉.前的部分)
     */
    public static String transFinalId2OriginalId(String final_id) {
        // Drops everything up to and including the first dot: iiot_thing.a.b gives a.b; with no
        // dot indexOf is -1 and the whole string comes back.
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    public static String transOriginalId2FinalId(Object original_id) {
        return AccessOpcuaConstant.THING_APP_NAME + "." + original_id;
    }

}
