/*
 * Finds property metadata on models and works out links between properties. Lookups from a model
 * id first translate the id with DataUtil2.transOriginalId2FinalId and then look the model up
 * again by its name. Properties are matched by name, by their custom_property_id attribute, or by
 * their own translated id. getOrderedProperties collects, depth first, the properties whose
 * expressions depend on a given property. getVariables extracts property names from $model...$
 * tokens in a script. getCustomPropertyIdByModel returns the given name unchanged whenever it
 * cannot resolve the property.
 */
package com.lanrilor.iiot.apps.thing.common;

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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyUtil {

    private final static Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    public static PropertyMeta getProperty(RecordSet rs, String model_id, String property_name){
        //进来id是上一版本数据，要转换为新版本的数据
        String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(modelIdFinal).getModel();
        if (model == null) {
            logger.error("找不到ModelMeta数据，模型id:{}, 转换后：{}", model_id, modelIdFinal);
            return null;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        // The property is looked up by name on the model found by name. It is null if the model
        // has no property with that name.
        return model.getProperty(property_name);
    }

    public static PropertyMeta getPropertyById(RecordSet rs, String model_id, String property_id){
        //进来id是上一版本数据，要转换为新版本的数据
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(model_id).getModel();
        if (model == null){
            return null;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();

        PropertyMeta result = null;
        Collection<PropertyMeta> properties = model.getProperties();
        // This is a linear scan in which the first match wins, and the result is null when nothing
        // matches. property_id must not be null, because equals is called on it.
        for (PropertyMeta property : properties) {
            String id = property.getAttrAsStr("custom_property_id");
            if (property_id.equals(id)) {
                result = property;
                break;
            }
        }

        return result;
    }

    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, String model_id, String property_id){
        //进来id是上一版本数据，要转换为新版本的数据
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        RecordSet modelRs = rs.getMeta().get(model_id);
        // Unlike getPropertyById, this also checks that the record set for the translated model id
        // exists before asking it for a model.
        if (modelRs == null) {
            return null;
        }
        ModelMeta model = modelRs.getModel();
        if (model == null){
            return null;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();

        // The property id is translated as well, and it is compared with the property's own id,
        // not with custom_property_id.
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
     * These ModelMeta overloads skip model resolution and scan the given model directly.
     */
    public static PropertyMeta getPropertyById(RecordSet rs, ModelMeta model, String property_id){

        PropertyMeta result = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String id = property.getAttrAsStr("custom_property_id");
            if (property_id.equals(id)) {
                result = property;
                break;
            }
        }

        return result;
    }

    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, ModelMeta model, String property_id){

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

    public static List<String> getOrderedProperties(List<Map<String, Object>> properties, String propertyId, String propertyName){
        // A null or empty input returns null. Input that has no dependent properties returns an
        // empty list.
        if (CollectionUtils.isEmpty(properties)) {
            return null;
        }
        List<String> orderedProperties = new ArrayList<>();
        findOrderedProperties(properties, propertyId, propertyName, orderedProperties);

        return orderedProperties;
    }

    private static void findOrderedProperties(List<Map<String, Object>> properties, String targetPropertyId, String targetPropertyName, List<String> orderedProperties) {
        // This adds each property that is "nonlinear" with trigger_mode "2" and whose expression
        // names the target, then recurses with that property as the new target. For example, if
        // X's expression contains ".T." and Y's contains ".X.", target T yields [X, Y].
        for (Map<String, Object> property : properties) {
            String is_linear_relationship = MapUtils.getString(property, "is_linear_relationship");
            if (!"nonlinear".equals(is_linear_relationship)) {
                continue;
            }
            String trigger_mode = MapUtils.getString(property, "trigger_mode");
            if (!"2".equals(trigger_mode)) {
                continue;
            }
            String linear_relationship_exp = MapUtils.getString(property, "linear_relationship_exp", "");
            //属性id或属性名称前后为.号时才算精确匹配
            if (!linear_relationship_exp.contains("."+targetPropertyId+".") && !linear_relationship_exp.contains("."+targetPropertyName+".")) {
                continue;
            }
            String propertyId = MapUtils.getString(property, "custom_property_id");
            String propertyName = MapUtils.getString(property, "name");
            // An id is added before its recursion. A property that refers back to one already
            // collected is therefore skipped, so cycles end and each id appears once.
            if (orderedProperties.contains(propertyId)) {
                continue;
            }
            orderedProperties.add(propertyId);
            findOrderedProperties(properties, propertyId, propertyName, orderedProperties);
        }
    }

    public static String getCustomPropertyId(RecordSet rs, String entity_id, String property_name){
        // Finds the entity's model id through the iiot_thing_entity record set, then resolves the
        // property on that model.
        String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
        return getCustomPropertyIdByModel(rs, model_id, property_name);
    }

    public static String getCustomPropertyIdByModel(RecordSet rs, String model_id, String property_name){
        // Without a model, the property name itself is returned as the id. The same fallback
        // applies to a missing model or property below.
        if (StringUtils.isBlank(model_id)) {
            return property_name;
        }
        //进来id是上一版本数据，要转换为新版本的数据
        String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(modelIdFinal).getModel();
        if (model == null) {
            logger.error("找不到ModelMeta数据，模型id:{}, 转换后：{}", model_id, modelIdFinal);
            return property_name;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();

        boolean existsProperty = model.existsProperty(property_name);
        if (existsProperty) {
            PropertyMeta propertyMeta = model.getProperty(property_name);
            if (propertyMeta == null) {
                return property_name;
            }
            return propertyMeta.getAttrAsStr("custom_property_id");
        } else {
            return property_name;
        }
    }

    /**
     * 计算脚本中提取变量字段
     * @param script
     * @return
     */
    public static Set<String> getVariables(String script) {
        if (StringUtils.isBlank(script)) {
            return new HashSet<>();
        }
        // Scripts with no '$' cannot contain tokens, so the regex work is skipped.
        long count = script.chars().filter(ch -> ch == '$').count();
        if (count == 0) {
            return new HashSet<>();
        }

        Set<String> result = new HashSet<>();
        // 匹配被 $...$ 包围、以 model 开头的内容
        String pStr = "\\$(model[^\\$]*)\\$";
        Pattern pattern = Pattern.compile(pStr);
        Matcher matcher = pattern.matcher(script);

        while (matcher.find()) {
            String mStr = matcher.group(1);

            // Tokens that refer to ._entityId are left out of the result.
            if(mStr.contains("._entityId")) {
                continue;
            }

            // The segment between the last two dots is taken. In "model.m1.temp.value" that is
            // "temp".
            int lastDotIndex =  mStr.lastIndexOf(".");
            int secondLastDotIndex = mStr.lastIndexOf(".", lastDotIndex - 1);
            // A token needs at least two dots. "$model.temp$" has only one, so it adds nothing.
            if (lastDotIndex != -1 && secondLastDotIndex != -1) {
                String temp = mStr.substring(secondLastDotIndex + 1, lastDotIndex);
                result.add(temp);
            }
        }
        // 过滤属性 _entityId
        result.remove("._entityId");
        return result;
    }
}
