/*
 * Resolves a model from an original id through two metadata lookups on the record set.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

public class ModelUtil {

    /**
     * The id is first turned into its prefixed final form; when that entry has no model, null is
     * returned, otherwise the model is looked up again by its name and that entry's model is
     * returned.
     */
    public static ModelMeta getModelById(RecordSet rs, String id) {
        id = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result = rs.getMeta().get(id).getModel();
        if (result == null)
            return null;
        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
    }


}
