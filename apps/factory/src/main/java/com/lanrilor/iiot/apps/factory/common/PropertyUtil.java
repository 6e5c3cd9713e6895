/*
 * Finds a property of a model in one of two ways: by its custom_property_id attribute, or by its
 * engine id, which carries the app prefix. The overloads taking a record set first qualify the
 * model id and look the model up. They return null when that lookup has no model; otherwise they
 * look the model up again under its name and search that model's properties. The ModelMeta
 * overloads do only the search and return the first match or null.
 */
package com.lanrilor.iiot.apps.factory.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {

    private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    /**
     * Resolves the model by prefixed id, then again by its name; null when the model id is
     * unknown. The property id is the property's custom_property_id.
     */
    public static PropertyMeta getPropertyById(RecordSet rs, String model_id, String property_id) {
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(model_id).getModel();
        if (model == null) {
            return null;
        }
        String name = model.getName();
        // The search runs over the model registered under the name, not the one found by id.
        model = rs.getMeta().get(name).getModel();
        return getPropertyById(model, property_id);
    }

    public static PropertyMeta getPropertyById(ModelMeta model, String property_id) {
        // Compares the custom attribute, not getId, and the first match in property order wins;
        // property_id "T1" finds a property whose custom_property_id is "T1", whatever its id.
        return model.getProperties().stream().filter(p -> property_id.equals(p.getAttrAsStr("custom_property_id"))).findFirst().orElse(null);
    }

    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, String model_id, String property_id) {
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(model_id).getModel();
        if (model == null) {
            return null;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        return getPropertyByOriginalId(rs, model, property_id);
    }

    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, ModelMeta model, String property_id) {
        // The engine id carries the app prefix, so "temp" is compared as "iiot_thing.temp" against
        // each property's getId.
        property_id = DataUtil2.transOriginalId2FinalId(property_id);
        PropertyMeta result = null;
        Collection<PropertyMeta> properties = model.getProperties();
        Iterator<PropertyMeta> iterator = properties.iterator();
        while (iterator.hasNext()) {
            PropertyMeta property = iterator.next();
            String id = property.getId();
            if (property_id.equals(id)) {
                result = property;
                break;
            }
        }
        return result;
    }

}
