/*
 * Finds property metadata by id, resolving the model through a record set's metadata registry.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {

    private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);
    /**
     * Looks the model up by the translated id, then looks it up again by that model's name, and
     * asks the second model for the property. Returns null when the first lookup yields no model.
     */
    public static PropertyMeta getPropertyById(RecordSet rs,String model_id,String property_id){
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta modal= rs.getMeta().get(model_id).getModel();
        if (modal == null) {
            return null;
        }
        String name = modal.getName();
        modal = rs.getMeta().get(name).getModel();
        return modal.getProperty(property_id);
    }
    public static PropertyMeta getPropertyById(ModelMeta modal,String property_id){
        return modal.getProperty(property_id);
    }
}
