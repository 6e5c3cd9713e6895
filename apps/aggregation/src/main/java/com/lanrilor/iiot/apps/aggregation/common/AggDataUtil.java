/*
 * Does the same map-to-metadata conversion and id mapping as DataUtil2, but for aggregation
 * metadata. Here final ids are CURRENT_APP_NAME followed by '.agg.' and then the original id.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

/**
 * 采集项/属性数据 转化类相关工具类
 */
public class AggDataUtil {
    /**
     * Throws AppException unless the map has an id key. The id is replaced in the caller's own map
     * before the conversion runs.
     */
    public static  ModelMeta transMap2ModelMeta(Map<String,Object> map){
        if(!map.containsKey("id")){
            throw new AppException("必须显式设置id");
        }
        map.put("id",transOriginalId2FinalId(map.get("id")));
        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(map);
        modelMeta.setAppName(AggregationConstant.CURRENT_APP_NAME);
        return modelMeta;
    }
    public static  PropertyMeta transMap2PropertyMeta(Map<String,Object> map){
        if(!map.containsKey("id")){
            throw new AppException("必须显式设置id");
        }
        map.put("id",transOriginalId2FinalId(map.get("id")));
        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(map);
        propertyMeta.setAppName(AggregationConstant.CURRENT_APP_NAME);
        return propertyMeta;
    }

    /**
     * Cuts at the last dot, so 'iiot_thing.agg.m1' gives 'm1' with both prefix segments removed.
     * An original id that itself contains dots comes back as only its last segment.
     */
    public static String transFinalId2OriginalId(String final_id){
        return final_id.substring(final_id.lastIndexOf(".")+1);
    }
    /**
     * With the default app name, 5 becomes 'iiot_thing.agg.5'.
     */
    public static String transOriginalId2FinalId(Object original_id){
        return AggregationConstant.CURRENT_APP_NAME + ".agg."+original_id;
    }
}
