/*
 * Finds property metadata on thing models and entities, and analyses property expressions and
 * scripts. Most lookups turn a plain id into its iiot_thing. final id through DataUtil2, fetch the
 * ModelMeta from the record set's Meta, and re-read it by name to get the nested model. They then
 * match properties either by id, or by the name attribute, returning the property's own name,
 * which is its custom property id. getOrderedProperties walks dependencies among nonlinear,
 * variable-triggered properties, and getVariables extracts segment names from $model...$
 * references in a script.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.common;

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

public class PropertyUtil {
    private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    /**
     * Turns a display name into a custom property id through the model, then fetches the property
     * through ModelUtil's caching lookup. When no name matches, the name itself is used as the id.
     */
    public static PropertyMeta getPropertyByName(RecordSet rs, String model_id, String property_name) {
        String customPropertyId = getCustomPropertyIdByModel(rs, model_id, property_name);
        return getModelPropertyById(rs, model_id, customPropertyId);
    }

    /***
     *
     * @param rs module_model
     * @param modelId
     * @param pCustomId 属性唯一id
     * @return
     */
    public static PropertyMeta getModelPropertyById(RecordSet rs, String modelId, String pCustomId) {
        // Uses ModelUtil.getModelMetaById, so a model that is not yet known may be injected.
        // Returns null when the model still cannot be resolved.
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta == null) {
            return null;
        }
        return getModelPropertyById(modelMeta, pCustomId);
    }

    /***
     *
     * @param rs
     * @param entityId
     * @param pCustomId 属性唯一id
     * @return
     */
    public static PropertyMeta getEntityPropertyById(RecordSet rs, String entityId, String pCustomId) {
        // Resolves only entities already in ModelUtil's cache, so an uncached entity returns null
        // without any load. The cached meta is re-read by name from the record set's Meta before
        // the property is fetched.
        ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, entityId);
        if (entityMeta == null) {
            return null;
        }

        String name = entityMeta.getName();
        entityMeta = rs.getMeta().get(name).getModel();
        return getModelPropertyById(entityMeta, pCustomId);
    }

    /***
     *
     * @param rs
     * @param model_id 模型/实体id
     * @param propertyDbId 属性id
     * @return
     */
    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, String model_id, String propertyDbId) {
        // Skips ModelUtil's cache. It reads the model under the prefixed id straight from the Meta
        // and re-reads it by name, returning null when the first read finds nothing.
        model_id = DataUtil2.transOriginalId2FinalId(model_id);
        ModelMeta model = rs.getMeta().get(model_id).getModel();
        if (model == null) {
            return null;
        }

        String name = model.getName();
        model = rs.getMeta().get(name).getModel();
        return getPropertyByOriginalId(rs, model, propertyDbId);
    }

    /**
     * The model must not be null. The id passed here is the property's name, that is, its custom
     * property id.
     */
    public static PropertyMeta getModelPropertyById(ModelMeta model, String customPropertyId) {
        return model.getProperty(customPropertyId);
    }

    /***
     *
     * @param rs
     * @param model
     * @param propertyDbId
     * @return
     */
    public static PropertyMeta getPropertyByOriginalId(RecordSet rs, ModelMeta model, String propertyDbId) {
        // Matches by substring, not equality, and returns the first hit in getProperties order.
        // Returns null when no id contains propertyDbId. The RecordSet argument is not used.
        PropertyMeta result = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String id = property.getId();
            if (id.contains(propertyDbId)) {
                result = property;
                break;
            }
        }
        return result;
    }


    /***
     * 按依赖顺序收集依赖当前属性的变量触发非线性属性；已排序的属性跳过，避免循环依赖
     * @param properties
     * @param propertyId
     * @param propertyName
     * @return
     */
    public static List<String> getOrderedProperties(List<Map<String, Object>> properties, String propertyId, String propertyName) {
        // Returns null, not an empty list, for a null or empty property list. Otherwise the result
        // holds custom property ids in depth-first order: each direct dependant is followed at
        // once by its own dependants.
        if (CollectionUtils.isEmpty(properties)) {
            return null;
        }

        List<String> orderedProperties = new ArrayList<>();
        findOrderedProperties(properties, propertyId, propertyName, orderedProperties);
        return orderedProperties;
    }

    /**
     * A property depends on the target when is_linear_relationship is "nonlinear", trigger_mode is
     * "2", and linear_relationship_exp contains the target's id or name with a dot on each side.
     * For example, B has "parents.A.t" and C has "parents.B.t"; starting from A, B is added, then
     * the search recurses from B and adds C, giving [B, C]. An id already in the list is not
     * revisited, so a cycle ends once each member has been added.
     */
    private static void findOrderedProperties(List<Map<String, Object>> properties, String targetPropertyId, String targetPropertyName, List<String> orderedProperties) {
        for (Map<String, Object> property : properties) {
            String is_linear_relationship = MapUtils.getString(property, "is_linear_relationship");
            if (!"nonlinear".equals(is_linear_relationship)) {
                // 跳过非非线性关系的属性
                continue;
            }

            String trigger_mode = MapUtils.getString(property, "trigger_mode");
            if (!"2".equals(trigger_mode)) {
                // 跳过非变量触发的属性
                continue;
            }

            String linear_relationship_exp = MapUtils.getString(property, "linear_relationship_exp", "");
            // Requiring a dot on both sides means target A does not match an expression that
            // mentions only AB. A missing expression defaults to an empty string and is skipped.
            if (!linear_relationship_exp.contains("." + targetPropertyId + ".")
                    && !linear_relationship_exp.contains("." + targetPropertyName + ".")) {
                // 跳过未关联当前属性的分组依赖 "parents.param1.currentTemperature"
                continue;
            }

            String propertyId = MapUtils.getString(property, "custom_property_id");
            String propertyName = MapUtils.getString(property, "name");
            if (orderedProperties.contains(propertyId)) {
                // 跳过已排序属性 避免循环依赖
                continue;
            }
            orderedProperties.add(propertyId);

            findOrderedProperties(properties, propertyId, propertyName, orderedProperties);
        }
    }

    /**
     * Asks the iiot_thing_entity record set's getModelId method for the entity's model id, then
     * resolves the name on that model.
     */
    public static String getCustomPropertyIdByName(RecordSet rs, String entity_id, String property_name) {
        String model_id = (String) rs.getMeta().get(DataServiceWebsocketConstant.IIOT_THING_ENTITY).call("getModelId", entity_id);
        return getCustomPropertyIdByModel(rs, model_id, property_name);
    }

    /***
     *
     * @param rs
     * @param model_id
     * @param property_name
     * @return
     */
    public static String getCustomPropertyIdByModel(RecordSet rs, String model_id, String property_name) {
        // Returns property_name unchanged on every miss: a blank model id, no record set or model
        // for the prefixed id, or no property whose name attribute equals property_name.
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

        //将可能嵌套的modelMeta获取到  缓存出来
        String modelName = model.getName();
        // Properties are matched against the model re-read under its own name, not the one found
        // by id.
        model = rs.getMeta().get(modelName).getModel();

        String customPropertyId = null;
        Collection<PropertyMeta> properties = model.getProperties();
        for (PropertyMeta property : properties) {
            String name = property.getAttrAsStr("name");
            if (property_name.equals(name)) {
                // The matching property's name is returned, not its name attribute; that name is
                // the custom property id.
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
     * Runs the same name search on a model already in hand, with the same fallback to
     * property_name. The RecordSet argument is not used.
     */
    public static String getCustomPropertyIdByModel(RecordSet rs, ModelMeta model, String property_name) {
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

    /***
     * 提取脚本中 $model...$ 变量的倒数第二段
     * "$model_demo_p4_pid_v_07.param1.e0c124e4$" 得到 param1
     *
     * @param script
     * @return
     */
    public static Set<String> getVariables(String script) {
        // Collects the second-to-last dot segment of each $model...$ reference into a set, so
        // repeats collapse. For example, "$model_a.grp.k1$ + $model_b.grp.k2$" yields {grp}.
        // References containing ._entityId, or with fewer than two dots, are skipped. A blank
        // script, or one with no $, returns an empty set before the regex runs.
        if (StringUtils.isBlank(script)) {
            return new HashSet<>();
        }
        long count = script.chars().filter(ch -> ch == '$').count();
        if (count == 0) {
            return new HashSet<>();
        }

        Set<String> result = new HashSet<>();
        // The capture starts at "model" and stops at the next $, so one reference cannot run into
        // another.
        String pStr = "\\$(model[^\\$]*)\\$";
        Pattern pattern = Pattern.compile(pStr);
        Matcher matcher = pattern.matcher(script);
        while (matcher.find()) {
            String mStr = matcher.group(1);
            if (mStr.contains("._entityId")) {
                continue;
            }
            int lastDotIndex = mStr.lastIndexOf(".");
            // With no dot at all, lastDotIndex - 1 is -2, so the second search also returns -1.
            // Both cases then reach the skip.
            int secondLastDotIndex = mStr.lastIndexOf(".", lastDotIndex - 1);
            if (lastDotIndex == -1 || secondLastDotIndex == -1) {
                continue;
            }
            String temp = mStr.substring(secondLastDotIndex + 1, lastDotIndex);
            result.add(temp);
        }
        result.remove("._entityId");
        return result;
    }

    /***
     *
     * @param rs
     * @param model_id
     * @param entityId
     * @param property_name
     * @return
     */
    public static String getCustomPropertyIdByModel(RecordSet rs, String model_id, String entityId, String property_name) {
        // Tries the entity first, and a non-blank result from getCustomPropertyIdByEntity wins.
        // Otherwise it repeats the three-argument model lookup, again returning property_name on
        // any miss. An entity whose record set exists but has no model already yields
        // property_name, which is non-blank, so that value is returned here.
        String customPropertyIdByEntityId = getCustomPropertyIdByEntity(rs, entityId, property_name);
        if (StringUtils.isNotBlank(customPropertyIdByEntityId)) {
            return customPropertyIdByEntityId;
        }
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

        //将可能嵌套的modelMeta获取到  缓存出来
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
     * Returns null on its misses: a blank entity id, no record set for the prefixed id, or no
     * property with that name attribute. A caller can therefore tell a miss from a match. The
     * exception is a record set whose model is null, which returns property_name.
     */
    public static String getCustomPropertyIdByEntity(RecordSet rs, String entityId, String property_name) {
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
            logger.debug("建模服务-->找不到ModelMeta数据，模型id:{}, 转换后：{}", entityId, modelIdFinal);
            return property_name;
        }

        //将可能嵌套的modelMeta获取到  缓存出来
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
            return null;
        }
        return customPropertyId;
    }

}
