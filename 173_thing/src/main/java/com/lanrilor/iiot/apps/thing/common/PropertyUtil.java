/*
 * Resolves property metadata and custom property ids from the metadata registry reached through a
 * RecordSet's getMeta(), and pulls variable names out of calculation scripts. Lookups that start
 * from a model or entity id first convert it with DataUtil2.transOriginalId2FinalId and fetch the
 * RecordSet stored under that key. They then fetch the model again under its own name before
 * scanning its properties. Name lookups match each property's "name" attribute and return the
 * property's own name as the custom id. getOrderedProperties walks a list of property maps
 * recursively, collecting the properties whose nonlinear expressions reference a target, in the
 * order they are found.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:  属性名字查询属性id
 */
public class PropertyUtil {
    private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    /**
     * 属性名字查询属性元数据
     *
     * @param rs
     * @param model_id
     * @param property_name
     * @return PropertyMeta
     */
    public static PropertyMeta getPropertyByName(RecordSet rs, String model_id, String property_name) {
        // If the name is not found, this yields the name itself, so the next lookup tries the name
        // as a property key.
        String customPropertyId = getCustomPropertyIdByModel(rs, model_id, property_name);
        // Returns null when no model meta is found for the id.
        return getModelPropertyById(rs, model_id, customPropertyId);
    }

    public static PropertyMeta getModelPropertyById(RecordSet rs, String modelId, String pCustomId) {
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta == null) {
            return null;
        }
        // Delegates the key lookup to the ModelMeta overload.
        return getModelPropertyById(modelMeta, pCustomId);
    }

    public static PropertyMeta getEntityPropertyById(RecordSet rs, String entityId, String pCustomId) {
        ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, entityId);
        if (entityMeta == null) {
            return null;
        }
        // A metadata entry must exist under the entity's name, because the property lookup runs on
        // the model registered under that name rather than on the meta returned above.
        String name = entityMeta.getName();
        entityMeta = rs.getMeta().get(name).getModel();
        return getModelPropertyById(entityMeta, pCustomId);
    }

    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, String model_id, String property_id) {
        // The id is converted before the lookup, and null is returned when either the entry or its
        // model is missing.
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        RecordSet modelRs = rs.getMeta().get(model_id);
        if (modelRs == null) {
            return null;
        }
        ModelMeta model = modelRs.getModel();
        if (model == null) {
            return null;
        }
        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        // Matches on the property's id, unlike the name lookups, which match the "name" attribute.
        return getPropertyByOriginalId(rs, model, property_id);
    }

    public static PropertyMeta getModelPropertyById(ModelMeta model, String propertyId) {
        // Direct keyed lookup in the model, with no id conversion.
        return model.getProperty(propertyId);
    }

    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, ModelMeta model, String property_id) {
        // Linear scan comparing the converted id with each getId(); the first match wins, and the
        // result stays null when nothing matches.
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
     * @param properties 属性集合
     * @param propertyId 本身的属性id
     * @param propertyName 本身的属性名称
     * @return 计算顺序
     */
    public static List<String> getOrderedProperties(List<Map<String, Object>> properties, String propertyId, String propertyName) {
        // A null or empty input gives null rather than an empty list, so callers must handle both
        // null and empty results.
        if (CollectionUtils.isEmpty(properties)) {
            return null;
        }

        List<String> orderedProperties = new ArrayList<>();
        // The result list also serves as the visited set for the recursive search.
        findOrderedProperties(properties, propertyId, propertyName, orderedProperties);
        return orderedProperties;
    }

    /**
     * Depth-first search. A property qualifies only if it is "nonlinear", its trigger_mode is "2",
     * and its linear_relationship_exp contains ".targetId." or ".targetName.". Each qualifying
     * property is appended and then becomes the new target. For example, if B's expression
     * contains ".A." and C's contains ".B.", starting from A yields [B, C].
     */
    private static void findOrderedProperties(List<Map<String, Object>> properties, String targetPropertyId, String targetPropertyName, List<String> orderedProperties) {
        for (Map<String, Object> property : properties) {
            String is_linear_relationship = MapUtils.getString(property, "is_linear_relationship");
            if (!"nonlinear".equals(is_linear_relationship)) {
                continue;
            }
            String trigger_mode = MapUtils.getString(property, "trigger_mode");
            if (!"2".equals(trigger_mode)) {
                continue;
            }
            // Defaulting to an empty string lets the contains checks below run when the expression
            // is missing.
            String linear_relationship_exp = MapUtils.getString(property, "linear_relationship_exp", "");
            // The dots on both sides stop partial matches: a target "temp" does not match
            // ".temp2.".
            if (!linear_relationship_exp.contains("." + targetPropertyId + ".") && !linear_relationship_exp.contains("." + targetPropertyName + ".")) {
                continue;
            }

            String propertyId = MapUtils.getString(property, "custom_property_id");
            String propertyName = MapUtils.getString(property, "name");
            // Skipping ids already listed keeps each id once and makes the recursion end even when
            // properties reference each other in a cycle.
            if (orderedProperties.contains(propertyId)) {
                continue;
            }
            orderedProperties.add(propertyId);
            // 递归地寻找引用当前属性的属性
            findOrderedProperties(properties, propertyId, propertyName, orderedProperties);
        }
    }

    /**
     * entityId查询属性id
     * @param rs
     * @param entity_id
     * @param property_name
     * @return customPropertyId
     */
    public static String getCustomPropertyIdByName(RecordSet rs, String entity_id, String property_name) {
        // Asks the iiot_thing_entity metadata entry, through call("getModelId"), for the entity's
        // model id, then reuses the model-based lookup.
        String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", new Object[]{entity_id});
        return getCustomPropertyIdByModel(rs, model_id, property_name);
    }

    /**
     * modelId查询属性id
     * @param rs
     * @param model_id
     * @param property_name
     * @return customPropertyId
     */
    public static String getCustomPropertyIdByModel(RecordSet rs, String model_id, String property_name) {
        // A blank model id, a missing entry or model, and a failed match all return property_name
        // unchanged. A caller therefore cannot tell "not found" apart from a name that equals its
        // custom id.
        if (StringUtils.isBlank(model_id)) {
            return property_name;
        }
        String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);
        RecordSet modelRs = rs.getMeta().get(modelIdFinal);
        if (modelRs == null) {
            logger.debug("建模服务-->找不到ModelMeta数据，模型id:{}, 转换后：{}", model_id, modelIdFinal);
            return property_name;
        }
        ModelMeta model = rs.getMeta().get(modelIdFinal).getModel();
        if (model == null) {
            logger.debug("建模服务-->找不到ModelMeta数据，模型id:{}, 转换后：{}", model_id, modelIdFinal);
            return property_name;
        }
        String modelName = model.getName();
        // The scan below runs on the model registered under the model's name, so an entry must
        // exist under that name.
        model = rs.getMeta().get(modelName).getModel();
        String customPropertyId = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String name = property.getAttrAsStr("name");
            // property_name must be non-null once the scan is reached.
            if (property_name.equals(name)) {
                // The custom id is the property's own name, not its "name" attribute.
                customPropertyId = property.getName();
                break;
            }
        }
        if (StringUtils.isBlank(customPropertyId)) {
            return property_name;
        }
        return customPropertyId;
    }

    /**
     * model  内查询属性id
     * @param rs
     * @param model
     * @param property_name
     * @return customPropertyId
     */
    public static String getCustomPropertyIdByModel(RecordSet rs, ModelMeta model, String property_name) {
        // The same scan as the string-id variant, but on the given model directly, with no id
        // conversion and no second fetch.
        String customPropertyId = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String name = property.getAttrAsStr("name");
            if (property_name.equals(name)) {
                customPropertyId = property.getName();
                break;
            }
        }
        if (StringUtils.isNotBlank(customPropertyId)) {
            return customPropertyId;
        }
        return property_name;
    }

    /**
     * 计算脚本中提取变量字段
     * @param script
     * @return
     */
    public static Set<String> getVariables(String script) {
        // Blank scripts yield a new, mutable, empty set.
        if (StringUtils.isBlank(script)) {
            return new HashSet<>();
        }
        // Fast exit: without any '$' the regex cannot match.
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

            // References to the _entityId field are skipped.
            if(mStr.contains("._entityId")) {
                continue;
            }

            // Takes the segment between the last two dots. For "$model.pump.temp.value$", group 1
            // is "model.pump.temp.value", so "temp" is added. Matches with fewer than two dots add
            // nothing.
            int lastDotIndex =  mStr.lastIndexOf(".");
            int secondLastDotIndex = mStr.lastIndexOf(".", lastDotIndex - 1);
            if (lastDotIndex != -1 && secondLastDotIndex != -1) {
                String temp = mStr.substring(secondLastDotIndex + 1, lastDotIndex);
                result.add(temp);
            }
        }
        // 过滤属性 _entityId
        result.remove("._entityId");
        return result;
    }
    /**
     * modelId 和 entityId 查询属性id
     * @param rs
     * @param model_id
     * @param entityId
     * @param property_name
     * @return customPropertyId
     */
    public static String getCustomPropertyIdByModel(RecordSet rs, String model_id, String entityId, String property_name) {
        // The entity lookup takes priority, and any non-blank result is returned, including
        // property_name when the entity's model is missing.
        String customPropertyIdByEntityId = getCustomPropertyIdByEntity(rs, entityId, property_name);
        if (StringUtils.isNotBlank(customPropertyIdByEntityId)) {
            return customPropertyIdByEntityId;
        }
        // Otherwise it falls back to the same path as the three-argument model overload.
        if (StringUtils.isBlank(model_id)) {
            return property_name;
        }
        String modelIdFinal = DataUtil2.transOriginalId2FinalId(model_id);
        RecordSet modelRs = rs.getMeta().get(modelIdFinal);
        if (modelRs == null) {
            logger.debug("建模服务-->找不到ModelMeta数据，模型id:{}, 转换后：{}", model_id, modelIdFinal);
            return property_name;
        }
        ModelMeta model = rs.getMeta().get(modelIdFinal).getModel();
        if (model == null) {
            logger.debug("建模服务-->找不到ModelMeta数据，模型id:{}, 转换后：{}", model_id, modelIdFinal);
            return property_name;
        }
        String modelName = model.getName();
        model = rs.getMeta().get(modelName).getModel();
        String customPropertyId = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String name = property.getAttrAsStr("name");
            if (property_name.equals(name)) {
                customPropertyId = property.getName();
                break;
            }
        }
        if (StringUtils.isBlank(customPropertyId)) {
            return property_name;
        }
        return customPropertyId;
    }
    /**
     * entityId查询属性id
     * @param rs
     * @param entityId
     * @param property_name
     * @return customPropertyId
     */
    public static String getCustomPropertyIdByEntity(RecordSet rs, String entityId, String property_name) {
        // Returns null for a blank id, a missing entry or no match, which lets callers fall back
        // to the model lookup. When the entry exists but has no model, it returns property_name
        // instead.
        if (StringUtils.isBlank(entityId)) {
            return null;
        }
        String modelIdFinal = DataUtil2.transOriginalId2FinalId(entityId);
        RecordSet entityRs = rs.getMeta().get(modelIdFinal);
        if (entityRs == null) {
            return null;
        }
        ModelMeta model = rs.getMeta().get(modelIdFinal).getModel();
        if (model == null) {
            logger.debug("建模服务-->找不到ModelMeta数据，模型id:{}, 转换后：{}", entityRs, modelIdFinal);
            return property_name;
        }
        String modelName = model.getName();
        // The scan uses the model registered under the model's name, which must exist.
        model = rs.getMeta().get(modelName).getModel();
        String customPropertyId = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String name = property.getAttrAsStr("name");
            if (property_name.equals(name)) {
                customPropertyId = property.getName();
                break;
            }
        }
        if (StringUtils.isBlank(customPropertyId)) {
            return null;
        }
        return customPropertyId;
    }

}
