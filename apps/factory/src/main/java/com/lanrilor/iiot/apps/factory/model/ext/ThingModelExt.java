/*
 * Extends the iiot_thing_model model with two services that build a tree of programming elements
 * for a factory entity. getProgramConfig fetches the parent model's config through callSuper and
 * copies it into a ProgramConfig via a JSON round trip. When an entity id is given, it appends the
 * tree from getFactoryChild and puts the entity id into each factory method's parameter text.
 * getFactoryChild gathers child and deployed entity ids, loads those entities, and nests each
 * entity's model properties under it, with tag children from ProgramConfig.
 */
package com.lanrilor.iiot.apps.factory.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.factory.common.program.ProgramConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Model(name = "iiot_thing_model", parent = "iiot_thing_model", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayFormat = "{name}")
public class ThingModelExt extends BaseModel<ThingModelExt> {

    @MethodService(description = "获取工厂实体子工厂")
    public List<Map<String, Object>> getFactoryChild(RecordSet rs, String factoryEntityId) {
        // A blank factory entity id returns an empty list before any query runs.
        if(StringUtils.isBlank(factoryEntityId)){
            return new ArrayList<>();
        }
        List<Map<String, Object>> childList = new ArrayList<>();
        // Child ids come from the iiot_thing_entity service and are copied into a list so that the
        // deployed ids can be appended to it.
        Set<String> childEntityIdSet = (Set<String>) rs.getMeta().get("iiot_thing_entity").call("getChildFactoryEntityIds", factoryEntityId);
        List<String> childEntityIds = new ArrayList<>(childEntityIdSet);

        //查出来部署的实体，也加入到子列表
        List<Map<String, Object>> deployMapList = rs.getMeta().get("iiot_factory_entity_deploy").search(Filter.equal("factory_entity_id", factoryEntityId), Collections.singletonList("*"), 10000000, 0, "");
        // Entities deployed to this factory entity are added by their deploy_entity_id, so they
        // appear in the tree beside the true children.
        if (deployMapList != null && deployMapList.size() > 0) {
            List<String> deployEntityIds = deployMapList.stream().map(bean -> (String) bean.get("deploy_entity_id")).collect(Collectors.toList());
            childEntityIds.addAll(deployEntityIds);
        }
        // If neither source yields an id, an empty list is returned instead of running an "in"
        // query with no values.
        if(childEntityIds == null || childEntityIds.size() == 0){
            return new ArrayList<>();
        }
        List<Map<String, Object>> childEntityList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", childEntityIds), Arrays.asList("name","model_id"), 10000000, 0, "");

        Map<String,List<Map<String, Object>>> modelPropertyListMap = new HashMap<>();
        for (Map<String, Object> entityItem : childEntityList) {
            Map<String,Object> childItem = new HashMap<>();
            // Node ids are prefixed with the factory entity id to keep them distinct per factory,
            // e.g. factory "F1" and entity "E7" give "F1_E7", and the path becomes
            // iiot.entity.getTagValue("E7","") with a trailing space.
            childItem.put("id",factoryEntityId + "_"+entityItem.get("id"));
            childItem.put("currPath","iiot.entity.getTagValue");
            childItem.put("label", entityItem.get("name"));
            childItem.put("path","iiot.entity.getTagValue(\""+entityItem.get("id")+"\",\"\") ");

            String modelIdByEntity = (String) entityItem.get("model_id");
            String childEntityId = entityItem.get("id").toString();

            // Entities without a model id are still added, but with no children.
            if(StringUtils.isNotBlank(modelIdByEntity)){
                List<Map<String, Object>> propertyList = null;
                if(modelPropertyListMap.containsKey(modelIdByEntity)){
                    propertyList = modelPropertyListMap.get(modelIdByEntity);
                }else{
                    propertyList = rs.getMeta().get("iiot_thing_property").search(Filter.equal("model_id", modelIdByEntity), Arrays.asList("name"), 100000, 0, null);
                }
                if(propertyList != null){
                    List<Map<String, Object>> entityPropertyResult = new ArrayList<>();
                    for (Map<String, Object> propertyItem : propertyList) {
                        Map<String,Object> propertyResultItem = new HashMap<>();
                        // Property ids extend the entity node id, so property "P3" gives
                        // "F1_E7_P3".
                        propertyResultItem.put("id",factoryEntityId + "_" + childEntityId+"_"+propertyItem.get("id"));
                        propertyResultItem.put("currPath","iiot.entity.");
                        propertyResultItem.put("label", propertyItem.get("name"));
                        propertyResultItem.put("path","iiot.entity.");
                        // Leaf children come from ProgramConfig.getFactoryTagProperty, keyed by
                        // the child entity id and the property name; a property with a null name
                        // throws here.
                        propertyResultItem.put("children", ProgramConfig.getFactoryTagProperty(childEntityId, propertyItem.get("name").toString()));
                        entityPropertyResult.add(propertyResultItem);
                    }
                    childItem.put("children",entityPropertyResult);
                }
            }
            childList.add(childItem);
        }
        return childList;

    }

    @MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfig(RecordSet rs, String modelId, String entityId, Filter property_filter){
        // The parent implementation's result has no fixed type, so it is serialized to JSON and
        // parsed back into ProgramConfig; a null result leaves config null.
        Object getProgramConfig = rs.callSuper(com.lanrilor.iiot.apps.factory.model.ext.ThingModelExt.class, "getProgramConfig", modelId,entityId,property_filter);
        ProgramConfig config = null;
        if(!Objects.isNull(getProgramConfig)){
            String jsonString = JSON.toJSONString(getProgramConfig);
            config = JSON.parseObject(jsonString, ProgramConfig.class);
        }
        if(StringUtils.isNotBlank(entityId)){
            // getFactoryChild is called through the model registry; when config is null its result
            // is dropped.
            List<Map<String, Object>> childList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_model").call("getFactoryChild", entityId);
            if(!Objects.isNull(config)){
                config.factoryChild.addAll(childList);
            }
            if(!Objects.isNull(config) && CollectionUtils.isNotEmpty(config.factoryMethods)){
                for (Map<String, String> factoryMethod : config.factoryMethods) {
                    String parameter = factoryMethod.get("parameter");
                    // The placeholder text "工厂实体id" in each parameter is replaced in place with
                    // the entity id, e.g. "getTag(工厂实体id)" becomes "getTag(F1)"; a method map
                    // without a "parameter" key throws here.
                    parameter = parameter.replace("工厂实体id",entityId);
                    factoryMethod.put("parameter",parameter);
                }
            }
        }
        return config;
    }

}
