package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.iiot.apps.ruleengine.common.AggDataUtil;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggModelUtil {
    private static final Logger logger = LoggerFactory.getLogger(AggModelUtil.class);

    public static ModelMeta getModelById(RecordSet rs, String id) {
        // The App argument is set on the shared meta before each lookup.
        rs.getMeta().addArgument("App", RuleEngineConstant.THING_APP_NAME);
        id = AggDataUtil.transOriginalId2FinalId(id);
        // The first lookup uses the qualified id, then the model is fetched again by its name.
        ModelMeta result = rs.getMeta().get(id).getModel();
        if (result == null) return null;

        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
    }

    public static ModelMeta getModelByOriginId(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", RuleEngineConstant.THING_APP_NAME);
        id = AggDataUtil.transOriginalId2FinalId(id);
        return (ModelMeta) rs.getMeta().getBaseMeta(id);
    }

    /**
     * A blank entityId drops the last segment, e.g. "m_agg" versus "m_agg_e1".
     */
    public static String getAggModelName(String modelName, String aggName, String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return modelName + "_" + aggName;
        } else {
            return modelName + "_" + aggName + "_" + entityId;
        }
    }

    public static String getAggModelId(String modelId, String aggRuleId, String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return modelId + "_" + aggRuleId;
        } else {
            return modelId + "_" + aggRuleId + "_" + entityId;
        }
    }

}
