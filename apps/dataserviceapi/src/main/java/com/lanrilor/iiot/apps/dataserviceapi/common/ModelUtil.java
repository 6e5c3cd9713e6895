/*
 * Finds a model's ModelMeta from a plain id by prefixing it, then looks the model up again under
 * the name the first lookup reports.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

public class ModelUtil {
    public static ModelMeta getModelById(RecordSet rs, String id) {
        id = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result = rs.getMeta().get(id).getModel();
        if(result==null){
            return null;
        }
        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
    }
}
