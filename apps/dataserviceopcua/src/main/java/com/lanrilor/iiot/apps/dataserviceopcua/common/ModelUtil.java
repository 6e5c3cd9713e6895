/*
 * Resolves a bare entity id to a model in two lookups: first the prefixed id, then the name of the
 * model found there.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

public class ModelUtil {
    /**
     * 根据模型id获取模型
     * @param rs
     * @param id
     * @return
     */
    public static ModelMeta getModelById(RecordSet rs, String id) {
        id=DataUtil2.transOriginalId2FinalId(id);
        // This lookup gives the entity's own model, which is used only for its name.
        ModelMeta result=rs.getMeta().get(id).getModel();
        if (result==null){
            return null;
        }
        String name = result.getName();
        // A second lookup by that name returns the model registered under it.
        result=rs.getMeta().get(name).getModel();
        return result;
    }
}
