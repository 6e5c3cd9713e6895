/*
 * Builds the programming configuration for a thing model: its name and description, its properties
 * merged with one entity's properties, its services with their parameters, and common functions
 * from the user program model. Each lookup first tries model metadata through
 * ModelUtil.getModelMetaById. When that returns null, it checks that the record exists in the
 * iiot_thing_model or iiot_thing_entity table and reads properties from iiot_thing_property
 * instead. getProgramConfig calls getProgramProperties, getProgramPropertiesByEntityId and
 * getProgramServices in that order. Property filters are read as a field, operator and value
 * triple.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.program.EntityProperty;
import com.lanrilor.iiot.apps.thing.common.program.MethodParamter;
import com.lanrilor.iiot.apps.thing.common.program.ModelInfo;
import com.lanrilor.iiot.apps.thing.common.program.ModelProperty;
import com.lanrilor.iiot.apps.thing.common.program.ModelService;
import com.lanrilor.iiot.apps.thing.common.program.ProgramConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.service.ApiSpec;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.model.ServiceMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 物模型服务
 */
@SDK.Model(
        name = "iiot_thing_model",
        parent = "iiot_thing_model"
)
public class ThingModelForProgram extends Model {


    /**
     * 根据模型id获取模型下的属性、服务、实体属性
     *
     * @param rs              RecordSet
     * @param modelId         模型id
     * @param entityId        实体id
     * @param property_filter 属性过滤：[id,=,xxx]
     * @return ProgramConfig
     */
    @SDK.MethodService(
            description = "获取编程元素"
    )
    public ProgramConfig getProgramConfig(RecordSet rs, String modelId, String entityId, Filter property_filter) {
        // The config is returned even when modelId is blank; it then holds only the common
        // functions, when they can be fetched.
        ProgramConfig config = new ProgramConfig();

        if (StringUtils.isNotBlank(modelId)) {
            String mName;
            String mDescription;
            // 物模型信息
            ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
            // 如果物模型存在
            if (modelMeta != null) {
                mName = modelMeta.getName();
                mDescription = modelMeta.getDescription();
            }
            // 如果物模型不存在，从数据库中查找
            else {
                // The fallback query returns at most one row (limit 1, offset 0) with only name
                // and description. An empty result means the model is unknown, and the request is
                // aborted with an AppException.
                List<Map<String, Object>> modelList = rs.getMeta().get("iiot_thing_model").search(
                        Filter.equal("id", modelId), Arrays.asList("name", "description"), 1, 0, ""
                );
                if (CollectionUtils.isEmpty(modelList)) {
                    throw new AppException(String.format("找不到模型【%s】", modelId));
                }
                Map<String, Object> model = modelList.get(0);
                mName = MapUtils.getString(model, "name");
                mDescription = MapUtils.getString(model, "description");
            }
            // 物模型
            ModelInfo modelInfo = new ModelInfo();
            modelInfo.name = mName;
            modelInfo.display_name = mName;
            modelInfo.description = mDescription;
            // 模型属性
            List<ModelProperty> modelPropertyList = this.getProgramProperties(rs, modelId, property_filter);
            // 筛选实体属性用的map，如果模型属性中已经有id相同的属性就不再添加实体属性了
            Map<String, Integer> modelPropertyMap = new HashMap<>();
            // Maps each custom property id to its position, though only whether a key is present
            // is used later. A model property with a null id puts a null key, so entity properties
            // with a null id are then skipped too.
            for (int i = 0; i < modelPropertyList.size(); i++) {
                modelPropertyMap.put(modelPropertyList.get(i).id, i);
            }
            // 实体属性
            List<EntityProperty> entityPropertyList = this.getProgramPropertiesByEntityId(rs, entityId, property_filter);
            // Entity properties go after the model properties and only when their custom id is
            // new. For example, model ids [a, b] and entity ids [b, c] give [a, b, c], where b
            // keeps the model's version. A blank entityId contributes nothing.
            for (EntityProperty entityProperty : entityPropertyList) {
                if (!modelPropertyMap.containsKey(entityProperty.id)) {
                    modelPropertyList.add(entityProperty.toModelProperty());
                }
            }
            // 设置属性
            modelInfo.properties = modelPropertyList;

            // 获取模型的服务
            modelInfo.services = this.getProgramServices(rs, modelId);

            config.models.add(modelInfo);
        }

        // 获取用户编程的公共函数(尝试获取用户编程表下的公共函数，如果获取不到则不加入)
        RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");
        if (userProgramRs != null && userProgramRs.getModel() != null) {
            List<Map<String, Object>> functionList = (List<Map<String, Object>>) userProgramRs.call("getCommonFuncConfig");
            config.methods.addAll(functionList);
        }

        return config;
    }


    @SDK.MethodService(
            description = "获取模型的属性"
    )
    public List<ModelProperty> getProgramProperties(RecordSet rs, String modelId, Filter propertyFilter) {
        // A blank modelId yields null, not an empty list. getProgramConfig never passes a blank
        // id, but other callers must check for null.
        if (StringUtils.isBlank(modelId)) {
            return null;
        }

        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);

        if (modelMeta == null) {
            // 如果物模型不存在
            // 从数据库中查找
            List<Map<String, Object>> modelList = rs.getMeta().get("iiot_thing_model").search(
                    Filter.equal("id", modelId), Collections.singletonList("id"), 1, 0, ""
            );
            // This is only an existence check, so it fetches just the id with a limit of one row.
            if (modelList.isEmpty()) {
                throw new AppException(String.format("找不到模型【%s】", modelId));
            }
            // 从数据库中获取属性
            return getPropertiesInDbByModelId(rs, modelId, propertyFilter);
        }

        List<ModelProperty> result = new ArrayList<>();
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        // 如果需要过滤属性
        if (!CollectionUtils.isEmpty(propertyFilter)) {
            String field = (String) propertyFilter.get(0);
            String op = (String) propertyFilter.get(1);
            String value = (String) propertyFilter.get(2);

            // 如果运算符是不等于，需要进行过滤
            if ("!=".equals(op)) {
                propertyMetas = propertyMetas.stream().filter(u -> {
                    return !(u.getAttrAsStr(field) != null && u.getAttrAsStr(field).equals(value));
                }).collect(Collectors.toList());
            }
        }
        for (PropertyMeta propertyMeta : propertyMetas) {
            String pName = propertyMeta.getName();
            // 获取自定义id
            String pCustomId = propertyMeta.getAttrAsStr("custom_property_id");
            String pDescription = propertyMeta.getDescription();
            // A blank description falls back to the property name, so the display always has some
            // text.
            if (StringUtils.isBlank(pDescription)) {
                pDescription = propertyMeta.getName();
            }
            ModelProperty modelProperty = new ModelProperty();
            modelProperty.id = pCustomId;
            modelProperty.name = pName;
            modelProperty.display_name = pName;
            modelProperty.description = pDescription;
            // Every property gets the same tag sub-properties from ProgramConfig.getTagProperty.
            modelProperty.properties = ProgramConfig.getTagProperty();
            result.add(modelProperty);
        }
        return result;
    }


    /**
     * 从数据库中获取物模型的属性
     *
     * @param rs              RecordSet
     * @param modelId         模型ID
     * @param propertyFilter  属性过滤
     */
    public List<ModelProperty> getPropertiesInDbByModelId(RecordSet rs, String modelId, Filter propertyFilter) {

        // Unlike getProgramProperties, a blank id here throws instead of returning null.
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("模型ID不能为空");
        }
        Set<String> modelIds = new HashSet<>();
        // 沿父模型向上收集模型ID
        while (StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)) {
            modelIds.add(modelId);
            RecordSet modelRs = rs.browse(modelId);
            modelId = modelRs.getStr("parents");
        }
        List<ModelProperty> result = new ArrayList<>();
        // Only model-level properties are wanted, which are those with no entity_id.
        Filter filter = Filter.in("model_id",modelIds).and(Filter.equalNull("entity_id"));;
        // 如果需要过滤属性
        if (!CollectionUtils.isEmpty(propertyFilter)) {
            String field = (String) propertyFilter.get(0);
            String op = (String) propertyFilter.get(1);
            String value = (String) propertyFilter.get(2);
            // Unlike the metadata path, this path passes any operator to the query, not only "!=".
            Filter filterByProperty = Filter.where(field, op, value);
            filter.and(filterByProperty);
        }

        RecordSet propertyList = rs.getMeta().get("iiot_thing_property").find(filter, 0, 0, "");

        for (RecordSet property : propertyList) {
            ModelProperty modelProperty = new ModelProperty();
            modelProperty.id = property.getStr("custom_property_id");
            modelProperty.name = property.getStr("name");
            modelProperty.display_name = property.getStr("name");
            // The description is copied as stored, with no fallback to the name.
            modelProperty.description = property.getStr("description");
            modelProperty.properties = ProgramConfig.getTagProperty();
            result.add(modelProperty);
        }
        return result;
    }

    @SDK.MethodService(
            description = "获取模型的服务"
    )
    public List<ModelService> getProgramServices(RecordSet rs, String modelId) {
        // A blank modelId yields null, as in getProgramProperties.
        if (StringUtils.isBlank(modelId)) {
            return null;
        }

        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        // Services come only from metadata. When a model has no metadata, the result is an empty
        // list, with no database fallback.
        if (modelMeta != null) {
            String mName = modelMeta.getName();
            List<ModelService> result = new ArrayList<>();
            Collection<ServiceMeta> services = modelMeta.getServices();
            for (ServiceMeta service : services) {
                result.add(new ModelService() {{
                    this.name = service.getName();
                    this.display_name = service.getName();
                    this.description = service.getDescription();
                    // Parameters are resolved from the service's argument spec against this
                    // model's metadata.
                    this.paramters = getParameterDescs(service, modelMeta);
                }});
            }
            return result;
        } else {
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(
            description = "获取实体的属性"
    )
    public List<EntityProperty> getProgramPropertiesByEntityId(RecordSet rs, String entityId, Filter propertyFilter) {
        // A blank entityId gives an immutable empty list, which getProgramConfig only iterates.
        if (StringUtils.isBlank(entityId)) {
            return Collections.emptyList();
        }

        // Entity metadata is looked up through the same helper as model metadata.
        ModelMeta entityMeta = ModelUtil.getModelMetaById(rs, entityId);
        if (entityMeta == null) {
            // 如果实体不存在
            // 从数据库中查找
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(
                    Filter.equal("id", entityId), Collections.singletonList("id"), 1, 0, ""
            );
            // The existence check is against iiot_thing_entity; an unknown entity aborts the whole
            // request.
            if (entityList.isEmpty()) {
                throw new AppException(String.format("找不到实体【%s】", entityId));
            }
            // 从数据库中获取属性
            return getPropertiesInDbByEntityId(rs, entityId, propertyFilter);
        }

        List<EntityProperty> result = new ArrayList<>();
        Collection<PropertyMeta> propertyMetas = entityMeta.getProperties();
        // 如果需要过滤属性
        if (!CollectionUtils.isEmpty(propertyFilter)) {
            String field = (String) propertyFilter.get(0);
            String op = (String) propertyFilter.get(1);
            String value = (String) propertyFilter.get(2);

            // 如果运算符是不等于，需要进行过滤
            if ("!=".equals(op)) {
                propertyMetas = propertyMetas.stream().filter(u -> {
                    return !(u.getAttrAsStr(field) != null && u.getAttrAsStr(field).equals(value));
                }).collect(Collectors.toList());
            }
        }
        for (PropertyMeta propertyMeta : propertyMetas) {
            String pName = propertyMeta.getName();
            // 获取自定义id
            String pCustomId = propertyMeta.getAttrAsStr("custom_property_id");
            String pDescription = propertyMeta.getDescription();
            if (StringUtils.isBlank(pDescription)) {
                pDescription = propertyMeta.getName();
            }
            EntityProperty entityProperty = new EntityProperty();
            entityProperty.id = pCustomId;
            entityProperty.name = pName;
            entityProperty.display_name = pName;
            entityProperty.description = pDescription;
            entityProperty.properties = ProgramConfig.getTagProperty();
            result.add(entityProperty);
        }
        return result;
    }


    /**
     * 从数据库中获取实体的属性
     *
     * @param rs              RecordSet
     * @param entityId        实体ID
     * @param propertyFilter  属性过滤
     */
    public List<EntityProperty> getPropertiesInDbByEntityId(RecordSet rs, String entityId, Filter propertyFilter) {

        if (StringUtils.isBlank(entityId)) {
            throw new AppException("实体ID不能为空");
        }
        List<EntityProperty> entityProperties = new ArrayList<>();
        // Only properties attached directly to this entity are selected; no parent chain is
        // walked.
        Filter filter = Filter.equal("entity_id", entityId);
        // 如果需要过滤属性
        if (!Objects.isNull(propertyFilter)) {
            String field = (String) propertyFilter.get(0);
            String op = (String) propertyFilter.get(1);
            String value = (String) propertyFilter.get(2);
            Filter filterByProperty = Filter.where(field, op, value);
            filter.and(filterByProperty);
        }

        RecordSet propertyList = rs.getMeta().get("iiot_thing_property").find(filter, 0, 0, "");

        for (RecordSet property : propertyList) {
            EntityProperty entityProperty = new EntityProperty();
            entityProperty.id = property.getStr("custom_property_id");
            entityProperty.name = property.getStr("name");
            entityProperty.display_name = property.getStr("name");
            // A blank stored description falls back to the name, which matches the metadata path.
            entityProperty.description = StringUtils.isBlank(property.getStr("description")) ? property.getStr("name") : property.getStr("description");
            entityProperty.properties = ProgramConfig.getTagProperty();
            entityProperties.add(entityProperty);
        }
        return entityProperties;
    }

    /**
     * Creates one parameter per entry in the service's argument spec. The argument name is used
     * for both name and display name, and the type and description come from the ApiSpec.
     */
    private List<MethodParamter> getParameterDescs(ServiceMeta service, ModelMeta modelMeta) {
        Map<String, ApiSpec> params = service.getArgsSpec(modelMeta);
        List<MethodParamter> result = new ArrayList<>();
        for (Map.Entry<String, ApiSpec> param : params.entrySet()) {
            result.add(
                    new MethodParamter() {{
                        this.name = param.getKey();
                        this.display_name = param.getKey();
                        this.dataType = param.getValue().getType();
                        this.description = param.getValue().getDescription();
                    }}
            );
        }
        return result;
    }
}
