/*
 * Finds property metadata of thing models held in a record set's metadata, and orders computed
 * properties by dependency. Each lookup turns the original model id into its final id via
 * DataUtil2, fetches that model, and fetches it again by its name. It then searches the model's
 * properties by name, by the custom_property_id attribute, or by final property id.
 * getCustomPropertyIdByModel returns the given property name unchanged whenever no model or
 * property can be found.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 属性相关工具类
 */
public class PropertyUtil {
    private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    /**
     * 通过属性名称找到属性对象
     * @param rs
     * @param model_id
     * @param property_name
     * @return
     */
    public static PropertyMeta getProperty(RecordSet rs, String model_id, String property_name){
        // Returns null, after logging both ids, when the final id has no model. Otherwise the
        // property is looked up by name on the model fetched by its name.
        String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model =  rs.getMeta().get(modelIdFinal).getModel();
        if(model ==null){
            logger.error("找不到ModelMeta数据，模型id:{}, 转换后：{}",model_id,modelIdFinal);
            return null;
        }
        String name = model.getName();
        model =  rs.getMeta().get(name).getModel();
        return model.getProperty(property_name);
    }
    /**
     * Returns the first property whose custom_property_id attribute equals property_id, or null
     * when none does. property_id must be non-null, because equals is called on it.
     */
    public static PropertyMeta getPropertyById(RecordSet rs, String model_id, String property_id){
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model =  rs.getMeta().get(model_id).getModel();
        if(model ==null) return null;
        String name = model.getName();
        model =  rs.getMeta().get(name).getModel();
        PropertyMeta result = null;

        Collection<PropertyMeta> properties = model.getProperties();

        for(PropertyMeta property :properties){
            String id = property.getAttrAsStr(AggregationConstant.CUSTOM_PROPERTY_ID);
            if(property_id.equals(id)){
                result = property;
                break;
            }
        }
        return result;
    }
    /**
     * Unlike getPropertyById, this prefixes property_id as well and compares it with each
     * property's own id, so 'p1' matches a property whose id is 'iiot_thing.p1'.
     */
    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, String model_id, String property_id){
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model =  rs.getMeta().get(model_id).getModel();
        if(model ==null) return null;
        String name = model.getName();
        model =  rs.getMeta().get(name).getModel();
        property_id = DataUtil2.transOriginalId2FinalId(property_id);
        PropertyMeta result = null;

        Collection<PropertyMeta> properties = model.getProperties();

        for(PropertyMeta property :properties){
            String id = property.getId();
            if(property_id.equals(id)){
                result = property;
                break;
            }
        }
        return result;
    }
    /**
     * Same custom_property_id search as the other getPropertyById, run on a model the caller
     * already holds.
     */
    public static PropertyMeta getPropertyById(RecordSet rs, ModelMeta model, String property_id){
        PropertyMeta result = null;

        Collection<PropertyMeta> properties = model.getProperties();

        for(PropertyMeta property :properties){
            String id = property.getAttrAsStr(AggregationConstant.CUSTOM_PROPERTY_ID);
            if(property_id.equals(id)){
                result = property;
                break;
            }
        }
        return result;
    }
    /**
     * Same final-id search as the other getPropertyByOriginalId, run on a model the caller already
     * holds.
     */
    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, ModelMeta model, String property_id){
        property_id = DataUtil2.transOriginalId2FinalId(property_id);
        PropertyMeta result = null;

        Collection<PropertyMeta> properties = model.getProperties();

        for(PropertyMeta property :properties){
            String id = property.getId();
            if(property_id.equals(id)){
                result = property;
                break;
            }
        }
        return result;
    }
    /**
     * 将属性按照依赖关系排序
     * @param properties
     * @param propertyId
     * @param propertyName
     * @return
     */
    public static List<String> getOrderedProperties(List<Map<String, Object>> properties, String propertyId, String propertyName) {
        // A null or empty list gives null rather than an empty list. Otherwise the result lists
        // the custom_property_id of every property that depends on the target directly or
        // transitively, in depth-first order.
        if(CollectionUtils.isEmpty(properties)){
            return null;
        }
        List<String> orderedProperties = new ArrayList<>();
        findOrderedProperties(properties, propertyId, propertyName, orderedProperties);
        return orderedProperties;
    }

    /**
     * Only properties with is_linear_relationship 'nonlinear' and trigger_mode '2' count. Such a
     * property depends on the target when its linear_relationship_exp contains the target's id or
     * name between dots.
     */
    private static void findOrderedProperties(List<Map<String, Object>> properties, String targetPropertyId, String targetPropertyName, List<String> orderedProperties) {
        for (Map<String, Object> property : properties) {
            String is_linear_relationship = MapUtils.getString(property, "is_linear_relationship");
            if(!"nonlinear".equals(is_linear_relationship)){
                continue;
            }
            String trigger_mode = MapUtils.getString(property, "trigger_mode");
            if(!"2".equals(trigger_mode)){
                continue;
            }
            String linear_relationship_exp = MapUtils.getString(property, "linear_relationship_exp","");
            // Example: the target is p1 and B's expression holds '.p1.', so B's id p2 is added and
            // the search restarts for p2. That search finds C, whose expression holds '.p2.', and
            // adds p3, giving [p2, p3].
            if (linear_relationship_exp.contains("."+targetPropertyId+".") || linear_relationship_exp.contains("."+targetPropertyName+".")) {
                String propertyId = MapUtils.getString(property, "custom_property_id");
                String propertyName = MapUtils.getString(property, "name");
                // Skipping ids already listed keeps each id in the list once. It also stops the
                // recursion when expressions refer to each other in a cycle.
                if(orderedProperties.contains(propertyId)){
                    continue;
                }
                orderedProperties.add(propertyId);
                findOrderedProperties(properties, propertyId, propertyName, orderedProperties);
            }
        }
    }

    /**
     * Asks the iiot_thing_entity record set for the entity's model id through its getModelId
     * method, then resolves the property name on that model.
     */
    public static String getCustomPropertyId(RecordSet rs, String entity_id, String property_name) {
        String model_id = (String)rs.getMeta().get(AggregationConstant.IIOT_THING_ENTITY).call("getModelId",new Object[]{entity_id});
        return getCustomPropertyIdByModel(rs,model_id,property_name);
    }

    /**
     * Falls back to returning property_name when the model id is blank, when no model is found, or
     * when the model lacks the property.
     */
    public static String getCustomPropertyIdByModel(RecordSet rs, String model_id, String property_name) {
        if(StringUtils.isBlank(model_id)){
            return property_name;
        }
        String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model =  rs.getMeta().get(modelIdFinal).getModel();
        if(model ==null){
            logger.error("找不到ModelMeta数据，模型id:{}, 转换后：{}",model_id,modelIdFinal);
            return property_name;
        }

        String name = model.getName();
        model =  rs.getMeta().get(name).getModel();
        if(model.existsProperty(property_name)){
            PropertyMeta propertyMeta = model.getProperty(property_name);
            if(propertyMeta==null){
                return property_name;
            }
            return propertyMeta.getAttrAsStr(AggregationConstant.CUSTOM_PROPERTY_ID);
        }else{
            return property_name;
        }

    }

}
