/*
 * Converts map descriptions of aggregation models and properties into engine metadata, giving each
 * id the iiot_thing.agg. prefix and the Thing app name, and converts ids between the prefixed and
 * plain forms. The map's id is rewritten in place before the engine's DataUtil builds the meta, so
 * the caller's map holds the prefixed id afterwards.
 */
package com.lanrilor.iiot.apps.base.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

/**
 * 聚合模型的转换
 */
public class AggDataUtil {


    public static ModelMeta transMap2ModelMeta(Map<String, Object> data2Model){
        if (!data2Model.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        // id 加上 iiot_thing.agg. 前缀，区分聚合模型
        data2Model.put("id", transOriginalId2FinalId(data2Model.get("id")));
        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(data2Model);
        modelMeta.setAppName(BaseConstants.THING_APP_NAME);

        return modelMeta;
    }

    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> data2Model){
        if (!data2Model.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }
        // id 加上 iiot_thing.agg. 前缀，区分聚合模型
        data2Model.put("id", transOriginalId2FinalId(data2Model.get("id")));
        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(data2Model);
        // 设置 App
        propertyMeta.setAppName(BaseConstants.THING_APP_NAME);
        return propertyMeta;
    }

    /**
     * Keeps the text after the last dot, e.g. "iiot_thing.agg.m1_r1" gives "m1_r1"; an id with no
     * dot comes back whole.
     */
    public static String transFinalId2OriginalId(String finalId){
        // 截取后面这部分
        return finalId.substring(finalId.lastIndexOf(".")+1);
    }

    public static String transOriginalId2FinalId(Object originalId){
        return "iiot_thing.agg."+originalId;
    }
}
