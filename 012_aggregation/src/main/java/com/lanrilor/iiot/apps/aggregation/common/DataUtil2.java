/*
 * Converts between the original ids used in plain maps and the final ids the metadata layer uses,
 * which are CURRENT_APP_NAME plus a dot plus the original id. It also builds model and property
 * metadata from maps after rewriting their id this way, and sets the app name on the result.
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
public class DataUtil2 {
    /**
     * Throws AppException unless the map has an id key. The id is rewritten in the caller's own
     * map, so passing the same map twice would add the prefix twice.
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
     * Cuts at the first dot, so 'iiot_thing.m1' gives 'm1'. An id with no dot comes back whole,
     * because indexOf gives -1 and adding 1 makes it 0.
     */
    public static String transFinalId2OriginalId(String final_id){
        return final_id.substring(final_id.indexOf(".")+1);
    }
    public static String transOriginalId2FinalId(Object original_id){
        return AggregationConstant.CURRENT_APP_NAME + "."+original_id;
    }
}
