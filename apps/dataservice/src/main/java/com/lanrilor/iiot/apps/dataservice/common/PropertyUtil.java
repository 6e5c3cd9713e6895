package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {
    private final static Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    /**
     * Resolves the model the same way as ModelUtil.getModelById. Returns null when the model is
     * not found.
     */
    public static PropertyMeta getPropertyById(RecordSet rs, String model_id, String property_id) {

        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(model_id).getModel();
        if (model == null)
            return null;
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        return getPropertyById(model, property_id);
    }

    public static PropertyMeta getPropertyById(ModelMeta model, String property_id) {
        PropertyMeta result = model.getProperty(property_id);
        if (result == null) {
            // 物模型的属性以名称注册，按属性ID（custom_property_id）查找
            for (PropertyMeta property : model.getProperties()) {
                if (property_id.equals(property.getAttrAsStr("custom_property_id"))) {
                    return property;
                }
            }
        }
        return result;
    }
}
