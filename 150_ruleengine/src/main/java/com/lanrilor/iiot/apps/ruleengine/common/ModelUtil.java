/*
 * Resolves model metadata from a RecordSet after converting the given id with
 * DataUtil2.transOriginalId2FinalId.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

/**
 * 设备模型工具类
 */
public class ModelUtil {

    public static ModelMeta getModelById(RecordSet rs, String id) {

        id = DataUtil2.transOriginalId2FinalId(id);
        // The model found under the id is used only for its name. The model returned is the one
        // registered under that name, a second lookup that getOriginalModelById skips.
        ModelMeta result = rs.getMeta().get(id).getModel();
        // Without a model under the id there is no name to look up.
        if (result == null) return null;

        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {

        id = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result = rs.getMeta().get(id).getModel();
        return result;
    }
}
