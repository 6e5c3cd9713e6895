/*
 * Finds aggregate models by their original ids, which are first scoped through AggDataUtil, and
 * builds aggregate model names and ids by joining parts with underscores. Both lookups first set
 * the "App" argument on the record set's meta to the current app.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聚合转发模型相关工具类
 */
public class AggModelUtil {
    private static final Logger logger = LoggerFactory.getLogger(AggModelUtil.class);


    /**
     * 通过ID获取模型定义
     */
    public static ModelMeta getModelById(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);

        id = AggDataUtil.transOriginalId2FinalId(id);

        // The first lookup resolves the scoped id only to learn the model's name. The model is
        // then fetched again by that name, and the second result is what gets returned.
        ModelMeta result = rs.getMeta().get(id).getModel();
        if (result == null) {
            return null;
        }

        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
    }

    /**
     * 通过ID获取模型定义
     */
    public static ModelMeta getModelByOriginId(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);

        id = AggDataUtil.transOriginalId2FinalId(id);

        return (ModelMeta) rs.getMeta().getBaseMeta(id);
    }

    /**
     * 拼装聚合模型名称
     */
    public static String getAggModelName(String modelName, String aggregateName, String entityId) {
        // Blank covers null, empty and whitespace-only values. For example, ("m", "avg", null)
        // gives "m_avg", while ("m", "avg", "e1") gives "m_avg_e1"; getAggModelId below follows
        // the same pattern.
        if (StringUtils.isBlank(entityId)) {
            return modelName + "_" + aggregateName;
        } else {
            return modelName + "_" + aggregateName + "_" + entityId;
        }
    }

    /**
     * 拼装聚合模型id
     */
    public static String getAggModelId(String modelId, String aggRuleId, String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return modelId + "_" + aggRuleId;
        } else {
            return modelId + "_" + aggRuleId + "_" + entityId;
        }
    }

}
