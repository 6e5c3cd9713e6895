/*
 * Looks up thing models in the record set's metadata by their original ids, prefixed as in
 * DataUtil2, and walks a model's parent chain. getParentIds uses the metadata when the model is
 * known there, and otherwise reads the iiot_thing_model records.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模型相关工具类
 */
public class ModelUtil {
    private static final Logger logger = LoggerFactory.getLogger(ModelUtil.class);
    /**
     * Sets the App argument, resolves the prefixed id, then fetches the model again by its name.
     * Returns null when the id has no model.
     */
    public static ModelMeta getModelById(RecordSet rs, String id){
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        id = DataUtil2.transOriginalId2FinalId(id); // 原始的ID是没有添加App前缀的，必须添加后才能找到
        ModelMeta result =  rs.getMeta().get(id).getModel();
        if(result ==null) return null;
        String name = result.getName();
        result =  rs.getMeta().get(name).getModel(); // 再通过名称重新获取模型
        return result;
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id){
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        id = DataUtil2.transOriginalId2FinalId(id); // 原始的ID是没有添加App前缀的，必须添加后才能找到
        return (ModelMeta)rs.getMeta().getBaseMeta(id);
    }
    /**
     * For a chain m3 -> m2 -> m1, the metadata path gives [m2, m1] and leaves out the starting id.
     * The record path gives [m3, m2, m1], starting with it.
     */
    public static List<String> getParentIds(RecordSet rs, String id){
        ModelMeta model = getModelById(rs,id);
        if(model!=null){
            List<String> result = new ArrayList<>();
            // Follows the parents attribute until it is blank, or until no base metadata exists
            // for the next id.
            while(StringUtils.isNotBlank(id)){
                ModelMeta modelMeta = getOriginalModelById(rs,id);
                if(modelMeta==null){
                    return result;
                }
                String parents = modelMeta.getAttrAsStr("parents");
                if(StringUtils.isNotBlank(parents)){
                    result.add(parents);
                }
                id = parents;
            }
            return result;
        }else{ // 数据库作为后备机制
            RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
            List<String> modelIds = new ArrayList<>();
            while(StringUtils.isNotBlank(id)){
                modelIds.add(id);
                String modelId = modelRs.browse(id).getStr("parents");
                // Stops once a parent id that has already been seen comes back, so a parent cycle
                // ends the walk instead of looping forever.
                if(modelIds.contains(modelId)){
                    return modelIds;
                }
                id = modelId;
            }
            return modelIds;
        }
    }

}
