/*
 * Converts maps into model and property metadata for aggregation, rewriting their ids into the
 * thing app's aggregation namespace. It also translates between original, final and rule engine
 * ids.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.snest.engine.data.util.DataUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Map;

public class AggDataUtil {
    public static ModelMeta transMap2ModelMeta(Map<String, Object> map) {
        if (!map.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }

        // Overwrites the id in the caller's map in place. With the default THING_APP_NAME, id m1
        // becomes iiot_thing.agg.m1.
        map.put("id", transOriginalId2FinalId(map.get("id")));
        ModelMeta modelMeta = DataUtil.transMap2ModelMeta(map);
        // Set after conversion, so it replaces any app name the conversion produced with
        // THING_APP_NAME.
        modelMeta.setAppName(RuleEngineConstant.THING_APP_NAME);
        return modelMeta;
    }

    public static PropertyMeta transMap2PropertyMeta(Map<String, Object> map) {
        if (!map.containsKey("id")) {
            throw new AppException("必须显式设置id");
        }

        map.put("id", transOriginalId2FinalId(map.get("id")));
        PropertyMeta propertyMeta = DataUtil.transMap2PropertyMeta(map);
        propertyMeta.setAppName(RuleEngineConstant.THING_APP_NAME);
        return propertyMeta;
    }

    public static String transFinalId2OriginalId(String final_id) {
        // Keeps the text after the last dot. iiot_thing.agg.m1 gives m1, a string with no dot
        // comes back whole, and an original id that contains a dot loses its leading segments.
        return final_id.substring(final_id.lastIndexOf(".") + 1);
    }

    public static String transOriginalId2FinalId(Object original_id) {
        // String concatenation accepts any object, so a null id becomes the text null.
        return RuleEngineConstant.THING_APP_NAME + ".agg." + original_id;
    }

    public static String getAggModelIdByRuleEngineId(String ruleEngineId) {
        // The pattern has no regex metacharacters. Only the first occurrence is removed, wherever
        // it appears: aggregation_m1 gives m1, the inverse of getRuleEngineId.
        return ruleEngineId.replaceFirst("aggregation_", "");
    }

    public static String getRuleEngineId(String aggModelId) {
        return "aggregation_" + aggModelId;
    }
}
