/*
 * Extends the iiot_thing_model model with two service methods that attach a tree of a factory's
 * child entities to its programming-element configuration. getFactoryChild merges child factory
 * entity ids with deployment entity ids, loads each entity's name and model, and turns each entity
 * into a node whose children are its model's properties, each with tag nodes from
 * ProgramConfig.getFactoryTagProperty. getProgramConfig runs the parent implementation, converts
 * the result to ProgramConfig, and appends the getFactoryChild nodes to its factoryChild list when
 * a factory entity id is given.
 */
package com.lanrilor.iiot.apps.factory.model;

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

import org.apache.commons.lang3.StringUtils;

@Model(parent = "iiot_thing_model", name = "iiot_thing_model", type = Model.ModelType.Buss, isAutoLog = Bool.True , displayFormat = "{name}")
public class ThingModelExt extends BaseModel<ThingModelExt>
    {
        @MethodService(description = "获取工厂实体子工厂")
        public List<Map<String,Object>> getFactoryChild(RecordSet rs, String factoryEntityId){

            // A blank id returns an empty list before any lookup runs.
            if(StringUtils.isBlank(factoryEntityId)){return new ArrayList<>();}
            List<Map<String,Object>> childList = new ArrayList<>();
            Set<String> childEntityIdSet = (Set<String>) rs.getMeta().get("iiot_thing_entity").call("getChildFactoryEntityIds", factoryEntityId);

            // The set is copied into a list so that deployment ids can be appended; an id found by
            // both sources appears twice in the list passed to Filter.in.
            List<String> childEntityIds = new ArrayList<>(childEntityIdSet);
            // 添加生产部署实体
            List<Map<String, Object>> deployMapList = rs.getMeta().get("iiot_factory_entity_deploy").search(Filter.equal("factory_entity_id", factoryEntityId), Collections.singletonList("*"), 10000000, 0, "");
            if (deployMapList != null && deployMapList.size() > 0) {
                List<String> deployEntityIds = deployMapList.stream().map(bean -> (String) bean.get("deploy_entity_id")).collect(Collectors.toList());
                childEntityIds.addAll(deployEntityIds);
            }

            // When neither source yields an id, the method returns an empty list without querying
            // entities.
            if(childEntityIds== null || childEntityIds.size() ==0){return new ArrayList<>();}
            List<Map<String, Object>> childEntityList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id",childEntityIds), Arrays.asList("name","model_id"), 10000000, 0, "");

            Map<String, List<Map<String, Object>>> modelPropertyListMap = new HashMap<>();
            for(Map<String,Object> entityItem : childEntityList)
            {
                Map<String,Object> childItem = new HashMap<>();
                // Ids are prefixed with the factory id: factory "F1" and entity "E7" give "F1_E7".
                childItem.put("id",factoryEntityId+"_"+entityItem.get("id"));
                childItem.put("currPath","iiot.entity.getTagValue");
                childItem.put("label",entityItem.get("name"));
                // For entity "E7" the path reads iiot.entity.getTagValue("E7","") followed by a
                // space.
                childItem.put("path","iiot.entity.getTagValue(\""+entityItem.get("id")+"\",\"\") ");

                String modelIdByEntity = (String)entityItem.get("model_id");
                String childEntityId = entityItem.get("id").toString();

                // An entity without a model_id is still added, but it gets no "children" key.
                if(StringUtils.isNotBlank(modelIdByEntity))
                {
                    List<Map<String, Object>> propertyList = null;
                    if(modelPropertyListMap.containsKey(modelIdByEntity)){
                        propertyList = modelPropertyListMap.get(modelIdByEntity);
                    }else{
                        // The property rows of the entity's model are looked up here, and only
                        // their names are requested.
                        propertyList = rs.getMeta().get("iiot_thing_property").search(Filter.equal("model_id", modelIdByEntity), Arrays.asList("name"), 100000, 0, null);
                    }

                    if(propertyList != null){
                        List<Map<String, Object>> entityPropertyResult = new ArrayList<>();
                        for(Map<String, Object> propertyItem : propertyList){
                            Map<String, Object> propertyResultItem = new HashMap<>();
                            // Property ids extend the entity node id, so property "P3" gives
                            // "F1_E7_P3".
                            propertyResultItem.put("id", factoryEntityId + "_" + childEntityId + "_" + propertyItem.get("id"));
                            propertyResultItem.put("currPath", "iiot.entity.");
                            propertyResultItem.put("label", propertyItem.get("name"));
                            propertyResultItem.put("path", "iiot.entity.");
                            // Tag nodes are built from the child entity id and the property name.
                            propertyResultItem.put("children",ProgramConfig.getFactoryTagProperty(childEntityId,propertyItem.get("name").toString()));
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
        public ProgramConfig getProgramConfig(RecordSet rs, String modelId, String factoryEntityId, Filter property_filter) 
        {
            // Runs the parent model's getProgramConfig with the same arguments.
            Object getProgramConfig = rs.callSuper(ThingModelExt.class, "getProgramConfig", modelId, factoryEntityId, property_filter);
            ProgramConfig config = null;
            if (!Objects.isNull(getProgramConfig)) {
                // A JSON round trip converts whatever type the parent returns into ProgramConfig.
                String jsonString = JSON.toJSONString(getProgramConfig);
                config = JSON.parseObject(jsonString, ProgramConfig.class);
            }

            if(StringUtils.isNotBlank(factoryEntityId)){
                // The child tree is fetched through the model's registered call rather than by a
                // direct method call.
                List<Map<String, Object>> childList = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_model").call("getFactoryChild",rs, factoryEntityId);
                // When the parent returned null, the child list is dropped and the method returns
                // null.
                if (!Objects.isNull(config)) {
                    config.factoryChild.addAll(childList);
                }
            }
            return config;
        }
 

    }
