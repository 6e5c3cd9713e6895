/*
 * Finds property metadata in a model addressed by its original id. The model-id variants prefix
 * the id with the thing application name through DataUtil2 and look the model up by that id. They
 * then look it up again by the model's own name and search its properties by name, by the
 * custom_property_id attribute, or by prefixed property id. The overload that takes a ModelMeta
 * skips the lookup and searches only by custom_property_id.
 */
package com.lanrilor.iiot.apps.config.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {
    private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    public static PropertyMeta getProperty(RecordSet rs, String model_id, String property_name){

        String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);

        //先根据id获取modelMeta
        ModelMeta model = rs.getMeta().get(modelIdFinal).getModel();

        if (model == null) {
            logger.error("找不到ModelMeta数据，模型id:{}, 转换后：{}",model_id, modelIdFinal);
            return null;
        }
        //根据modelMeta中的name重新获取一次
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        return model.getProperty(property_name);
    }

    /**
     * @param rs
     * @param model_id
     * @param property_id
     * @return com.lanrilor.snest.engine.model.PropertyMeta
     * @throws
     * @title 根据自定义id获取Property字段
     * @description
     */
    public static PropertyMeta getPropertyById(RecordSet rs, String model_id, String property_id) {

        model_id = DataUtil2.transOriginalId2FinalId(model_id);

        //先根据id获取modelMeta
        ModelMeta model = rs.getMeta().get(model_id).getModel();

        if (model == null) {
            return null;
        }
        //根据modelMeta中的name重新获取一次
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();

        PropertyMeta result = null;

        //循环查找.
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            // Matches on the custom_property_id attribute, not the property id. A property without
            // the attribute gives a null id that never matches, and property_id must not be null,
            // since equals is called on it.
            String id = property.getAttrAsStr("custom_property_id");
            if (property_id.equals(id)) {
                result = property;
                // Stops at the first match, so when custom ids repeat, the earliest property in
                // iteration order wins.
                break;
            }
        }

        return result;
    }

    /**
     * @param rs
     * @param model_id
     * @param property_id
     * @return com.lanrilor.snest.engine.model.PropertyMeta
     * @throws
     * @title 根据original_id获取Property字段
     * @description
     */
    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, String model_id, String property_id) {

        model_id = DataUtil2.transOriginalId2FinalId(model_id);

        //先根据id获取modelMeta
        ModelMeta model = rs.getMeta().get(model_id).getModel();

        if (model == null) {
            return null;
        }
        //根据modelMeta中的name重新获取一次
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();

        // The property id is prefixed the same way as the model id, e.g. original "speed" is
        // compared as THING_APP_NAME + ".speed".
        property_id = DataUtil2.transOriginalId2FinalId(property_id);

        PropertyMeta result = null;

        //循环查找.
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
     * @param rs
     * @param model
     * @param property_id
     * @return com.lanrilor.snest.engine.model.PropertyMeta
     * @throws
     * @title 根据字段内自定义属性（custom_property_id）获取PropertyMeta对象
     * @description
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static PropertyMeta getPropertyById(RecordSet rs, ModelMeta model, String property_id) {

        PropertyMeta result = null;

        //循环查找.
        Collection<PropertyMeta> properties = model.getProperties();
        // Runs the same first-match search by custom_property_id as the model-id overload, with no
        // model lookup or id prefixing; returns null when nothing matches.
        for (PropertyMeta property : properties) {
            @SuppressWarnings("SpellCheckingInspection")
            String id = property.getAttrAsStr("custom_property_id");
            if (property_id.equals(id)) {
                result = property;
                break;
            }
        }

        return result;
    }
}
