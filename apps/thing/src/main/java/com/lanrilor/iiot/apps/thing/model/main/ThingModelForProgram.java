/*
 * Builds the programming configuration for a thing model: its name and description, its
 * properties, its services with parameter details, and, when the user program model exists, its
 * common functions. getProgramConfig calls getProgramProperties and getProgramServices. Each of
 * these first looks up the model's metadata through ModelUtil.getModelById and falls back in its
 * own way when none is found. Properties fall back to stored iiot_thing_property records collected
 * over the model's parent chain. Services fall back to an empty list. Property filters are read as
 * field, operator and value at indexes 0, 1 and 2.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.ModelUtil;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
public class ThingModelForProgram extends Model {

    @SDK.MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfig(RecordSet rs, String modelId, String factoryEntityId, Filter property_filter) {
        // The config is created before the blank check, so a blank id still returns a config that
        // carries the id but has no models.
        ProgramConfig config = new ProgramConfig(modelId);
        // The double negation is equivalent to isBlank, so null, empty and whitespace-only ids
        // return early.
        if (!StringUtils.isNotBlank(modelId)) {
            return config;
        }
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        String modelName, description;
        if (modelMeta != null) {
            modelName = modelMeta.getName();
            description = modelMeta.getDescription();
        } else {
            // With no metadata, the stored model record supplies name and description; if no
            // record matches, an AppException is thrown.
            List<Map<String, Object>> searchResult = rs.getMeta().get("iiot_thing_model").search(Filter.equal("id",modelId), Arrays.asList("description","name"), 1 ,0,"");
            if (CollectionUtils.isEmpty(searchResult)) {
                throw new AppException("找不到模型");
            }
            Map<String, Object> result = searchResult.get(0);
            modelName = (String)result.get("name");
            description = (String)result.get("description");
        }
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = modelName;
        // The model name also serves as its display name.
        modelInfo.display_name = modelName;
        modelInfo.description = description;
        modelInfo.properties = getProgramProperties(rs, modelId, property_filter);
        modelInfo.services = getProgramServices(rs, modelId);
        config.models.add(modelInfo);
        // 通用函数
        if (rs.getMeta().get("iiot_program_user_program") != null && rs.getMeta().get("iiot_program_user_program") .getModel() != null) {
            List<Map<String, Object>> commonFunctionList = (List<Map<String, Object>> ) rs.getMeta().get("iiot_program_user_program").call("getCommonFuncConfig");
            config.methods.addAll(commonFunctionList);
        }
        return config;
    }

    @SDK.MethodService(description = "获取模型的属性")
    public List<ModelProperty> getProgramProperties(RecordSet rs, String modelId, Filter property_filter) {
        if (!StringUtils.isNotBlank(modelId)) {
            // A blank id yields null rather than an empty list, so callers such as
            // getProgramConfig may store null in the model info.
            return null;
        }
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            // This query only confirms that the model record exists; the properties themselves
            // come from getPropertiesInDb.
            List<Map<String, Object>> searchResult = rs.getMeta().get("iiot_thing_model").search(Filter.equal("id", modelId), Collections.singletonList("id"), 1, 0, "");
            if (searchResult.isEmpty()) {
                throw new AppException("找不到模型");
            }
            return getPropertiesInDb(rs, modelId, property_filter);
        }
        List<ModelProperty> result = new ArrayList<>();
        Collection<PropertyMeta> properties = modelMeta.getProperties();
        // On the metadata path only the "!=" operator is applied; any other operator leaves the
        // properties unfiltered. For example, ["type", "!=", "x"] keeps properties that have no
        // type attribute or whose type differs from "x".
        if (!CollectionUtils.isEmpty(property_filter)) {
            String field = (String) property_filter.get(0);
            String op = (String) property_filter.get(1);
            String value = (String) property_filter.get(2);
            if ("!=".equals(op)) {
                properties = properties.stream().filter(u -> u.getAttrAsStr(field) == null || !u.getAttrAsStr(field).equals(value)).collect(Collectors.toList());
            }
        }
        for (PropertyMeta propertyMeta : properties) {
            String property_name = propertyMeta.getName();
            String property_id = propertyMeta.getAttrAsStr("custom_property_id");
            String desc = propertyMeta.getDescription();
            // A blank description falls back to the property name.
            if (StringUtils.isBlank(desc)) {
                desc = propertyMeta.getName();
            }
            final String finalDesc = desc;
            ModelProperty modelProperty = new ModelProperty();
            modelProperty.name = property_name;
            // Here the id is the property name, whereas the stored-record path uses
            // custom_property_id for both id and display name.
            modelProperty.id = property_name;
            modelProperty.display_name = property_name;
            modelProperty.description = finalDesc;
            // Every property gets the tag sub-properties supplied by ProgramConfig.
            modelProperty.properties = ProgramConfig.getTagProperty();
            result.add(modelProperty);
        }
        return result;
    }

    public List<ModelProperty> getPropertiesInDb(RecordSet rs, String modelId, Filter property_filter) {
        if (StringUtils.isBlank(modelId)) {
            // Unlike the public methods, a blank id throws here instead of returning null.
            throw new AppException("模型ID不能为空");
        }
        // collect the model and its ancestors up to the root thing model
        Set<String> model_ids = new HashSet<>();
        // Follows the parents field upward until it is blank or equals "thing_model", which is
        // itself excluded. For example, if A has parent B and B has parent thing_model, the set
        // becomes {A, B}. The set drops repeated ids.
        while (StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)) {
            model_ids.add(modelId);
            RecordSet model_rs = rs.browse(modelId);
            modelId = model_rs.getStr("parents");
        }
        Filter filter = Filter.in("model_id", model_ids);
        if (!CollectionUtils.isEmpty(property_filter)) {
            String field = (String) property_filter.get(0);
            String op = (String) property_filter.get(1);
            String value = (String) property_filter.get(2);
            // The stored-record path passes the caller's filter through with any operator, not
            // only "!=".
            Filter filterByProperty = Filter.where(field, op, value);
            filter.and(filterByProperty);
        }
        RecordSet property_rs = rs.getMeta().get("iiot_thing_property").find(filter, 0, 0, "");
        List<ModelProperty> result = new ArrayList<>();
        for (RecordSet property : property_rs) {
            String property_name = property.getStr("name");
            String property_id = property.getStr("custom_property_id");
            String desc = property.getStr("description");
            ModelProperty modelProperty = new ModelProperty();
            modelProperty.name = property_name;
            // Description is taken as stored, without the name fallback used on the metadata path.
            modelProperty.id = property_id;
            modelProperty.display_name = property_id;
            modelProperty.description = desc;
            modelProperty.properties = ProgramConfig.getTagProperty();
            result.add(modelProperty);
        }
        return result;
    }

    @SDK.MethodService(description = "获取模型的服务")
    public List<ModelService> getProgramServices(RecordSet rs, String modelId) {
        if (!StringUtils.isNotBlank(modelId)) {
            return null;
        }
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            // Services have no stored-record fallback; an unknown model simply yields no services.
            return new ArrayList<>();
        }
        String modelName = modelMeta.getName();
        List<ModelService> result = new ArrayList<>();
        Collection<ServiceMeta> services = modelMeta.getServices();
        for (ServiceMeta service : services) {
            // An anonymous subclass with an instance initializer fills the fields, capturing the
            // loop's service and the model metadata.
            result.add(new ModelService() {
                {
                    this.name = service.getName();
                    this.display_name = service.getName();
                    this.description = service.getDescription();
                    this.paramters = getParamterDescs(service, modelMeta);
                }
            });
        }
        return result;
    }

    private List<MethodParamter> getParamterDescs(ServiceMeta service, ModelMeta modelMeta) {
        // Argument specs are resolved against the model. Each key becomes both the parameter name
        // and its display name, and type and description come from the spec, in the map's
        // iteration order.
        Map<String, ApiSpec> params = service.getArgsSpec(modelMeta);
        List<MethodParamter> result = new ArrayList<>();
        for (Map.Entry<String, ApiSpec> param : params.entrySet()) {
            result.add(new MethodParamter() {
                {
                    this.name = param.getKey();
                    this.display_name = param.getKey();
                    this.dataType = param.getValue().getType();
                    this.description = param.getValue().getDescription();
                }
            });
        }
        return result;
    }

}
