/*
 * Finds a property in a thing-app model by name, by its custom_property_id attribute or by its
 * prefixed id. The model-id overloads prefix the id with iiot_thing, look up the model, then
 * re-resolve it by its name before searching, and return null when the first lookup yields no
 * model. Unlike ModelUtil, they do not set the App argument on the meta.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {
    private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    public static PropertyMeta getProperty(RecordSet rs, String model_id, String property_name) {
        String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(modelIdFinal).getModel();
        if (model == null) {
            // Only this lookup logs the missing model, with both the original and prefixed ids.
            logger.error("找不到ModelMeta数据，模型id:{}, 转换后：{}", model_id, modelIdFinal);
            return null;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        return model.getProperty(property_name);
    }

    public static PropertyMeta getPropertyById(RecordSet rs, String model_id, String property_id) {
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(model_id).getModel();
        if (model == null) {
            return null;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        PropertyMeta result = null;
        Collection<PropertyMeta> properties = model.getProperties();
        // Linear scan on the custom_property_id attribute; the first match wins and null means
        // none matched.
        for (PropertyMeta property : properties) {
            String id = property.getAttrAsStr(AccessOpcuaConstant.CUSTOM_PROPERTY_ID);
            if (property_id.equals(id)) {
                result = property;
                break;
            }
        }
        return result;
    }

    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, String model_id, String property_id) {
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(model_id).getModel();
        if (model == null) {
            return null;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        // The property id is prefixed like the model id, so temp is compared against property ids
        // such as iiot_thing.temp.
        property_id = DataUtil2.transOriginalId2FinalId(property_id);
        PropertyMeta result = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String id = property.getId();
            if (property_id.equals(id)) {
                result = property;
                break;
            }
        }
        return result;
    }

    /**
     * Searches the given model directly, with no id prefixing, lookup or re-resolution by name.
     */
    public static PropertyMeta getPropertyById(RecordSet rs, ModelMeta model, String property_id) {
        PropertyMeta result = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String id = property.getAttrAsStr(AccessOpcuaConstant.CUSTOM_PROPERTY_ID);
            if (property_id.equals(id)) {
                result = property;
                break;
            }
        }
        return result;
    }
}
