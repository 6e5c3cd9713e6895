/*
 * Looks up aggregation models in the record set's metadata by their original ids, and builds the
 * names and ids of per-rule aggregation models.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模型相关工具类
 */
public class AggModelUtil {
    private static final Logger logger = LoggerFactory.getLogger(AggModelUtil.class);
    /**
     * Sets the App argument on the metadata first, then resolves the prefixed id to a model and
     * fetches that model again by its name. Returns null when the id has no model.
     */
    public static ModelMeta getModelById(RecordSet rs, String id){
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        id = AggDataUtil.transOriginalId2FinalId(id); // 原始的ID是没有添加App和agg前缀的，必须添加后才能找到
        ModelMeta result =  rs.getMeta().get(id).getModel();
        if(result ==null) return null;
        String name = result.getName();
        result =  rs.getMeta().get(name).getModel(); // 再通过名称重新获取模型
        return result;
    }

    /**
     * Returns the base metadata registered under the prefixed id, without the second lookup by
     * name.
     */
    public static ModelMeta getModelByOriginId(RecordSet rs, String id){
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        id = AggDataUtil.transOriginalId2FinalId(id); // 原始的ID是没有添加App和agg前缀的，必须添加后才能找到
        return (ModelMeta)rs.getMeta().getBaseMeta(id);
    }
    /**
     * A blank entity id (null, empty or whitespace) is left out: ('m','avg',null) gives 'm_avg',
     * while ('m','avg','e1') gives 'm_avg_e1'.
     */
    public static String getAggModelName(String modelName,String aggName,String entityId){
        if(StringUtils.isBlank(entityId)){
            return modelName +"_"+aggName;
        }
        return modelName +"_"+aggName+"_"+entityId;
    }
    /**
     * Same joining rule as getAggModelName, applied to ids instead of names.
     */
    public static String getAggModelId(String modelId,String aggRuleId,String entityId){
        if(StringUtils.isBlank(entityId)){
            return modelId +"_"+aggRuleId;
        }
        return modelId +"_"+aggRuleId+"_"+entityId;
    }

}
