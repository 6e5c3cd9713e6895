/*
 * Resolves property metadata from a model id and a property id. The id is first passed through
 * DataUtil2.transOriginalId2FinalId and looked up in the record set's meta; the ModelMeta overload
 * then reads the property straight from the model.
 */
package com.lanrilor.iiot.apps.config.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

public class PropertyUtil {
    //通过modelid，propertyid获取属性实体
    public static PropertyMeta getPropertyById(RecordSet rs,String model_id,String property_id){
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta groupModelMeta = rs.getMeta().get(model_id, new String[0]).getModel();
        if(groupModelMeta == null){
            return null;
        }
        String name = groupModelMeta.getName();
        // Looks the model up a second time by its name, so the property is read from the meta
        // registered under that name rather than the one found by id.
        groupModelMeta = rs.getMeta().get(name, new String[0]).getModel();
        return getPropertyById(groupModelMeta,property_id);
    }
    //通过modelMeta查找，propertyid获取属性实体
    public static PropertyMeta getPropertyById(ModelMeta groupModelMeta,String property_id){
        PropertyMeta propertyMeta = groupModelMeta.getProperty(property_id);
        return propertyMeta;
    }



}
