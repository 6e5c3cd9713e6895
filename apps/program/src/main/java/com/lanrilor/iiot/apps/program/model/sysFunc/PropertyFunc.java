/*
 * Looks up current property values for an entity and all entities returned for it by the factory
 * deploy model's getEntityIds call, and publishes these lookups as built-in expression functions.
 * Each public lookup first resolves the entity id set through the iiot_factory_entity_deploy
 * model. It then settles which property ids to read: the given id, ids found through property
 * labels in entity model metadata, or the given id on only the entities carrying a label.
 * Everything funnels into getPropertyValue, which calls searchRealData on iiot_thing_property and
 * keeps only each row's value. getFinalFunc maps public function names to these methods.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.iiot.apps.program.common.ModelUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 提供实体及实体标签查询实体及子实体属性值相关函数
 */
@SDK.Model(name = "iiot_program_property_func", parent = "iiot_program_base_func", displayName = "内置系统property函数",
        type = SDK.Model.ModelType.Data)
public class PropertyFunc extends Model {

    private static final Logger logger = LoggerFactory.getLogger(PropertyFunc.class);

    /**
     * 根据实体id 和 属性id 查询实体及其子实体的此属性值
     * @param rs
     * @param entityId
     * @param propertyId
     * @return
     */
    public List<Object> getPropertyValuesByFactoryEntity(RecordSet rs, String entityId, String propertyId){
        // Blank covers null, empty and whitespace-only strings, so both ids must carry text before
        // any model is called.
        if(StringUtils.isBlank(entityId) || StringUtils.isBlank(propertyId)){
            throw new AppException("实体id和属性id参数不能为空");
        }
        // 根据实体id 查询 此实体及子实体的实体id列表
        Set<String> entityIds = (Set) rs.getMeta().get("iiot_factory_entity_deploy")
                .call("getEntityIds", entityId);

        // 请数据实体的属性id列表
        List<String> propertyIds = new ArrayList<>();
        // A one-element list lets this lookup reuse the shared getPropertyValue path, which takes
        // any number of property ids.
        propertyIds.add(propertyId);

        // The Set overload returns an empty list when getEntityIds gave null or no ids.
        return getPropertyValue(rs, entityIds, propertyIds);
    }

    /**
     *
     * @param rs
     * @param entityId              实体ID
     * @param propertyLabel         实体属性标签
     * @return
     */
    public List<Object> getPropertyValuesByPropertyLabel(RecordSet rs, String entityId, String propertyLabel){

        // 根据实体id 查询 此实体及子实体的实体id列表
        Set<String> entityIds = (Set) rs.getMeta().get("iiot_factory_entity_deploy")
                .call("getEntityIds", entityId);

        // 请数据实体的属性id列表
        List<String> propertyIds = new ArrayList<>();
        // Property ids are gathered from the models of every resolved entity, so a label can match
        // different properties on different entities.
        for(String entityIdItem: entityIds){
            // 查询实体所属模型ID
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityIdItem);
            // An entity whose model id resolves to no model contributes no property ids.
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if(modelMeta == null){
                continue;
            }

            Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
            if(CollectionUtils.isEmpty(propertyMetas)){
                continue;
            }

            // 循环模型的属性
            for(PropertyMeta propertyMetaItem: propertyMetas){
                // 获取属性的标签
                String labels = propertyMetaItem.getAttrAsStr("labels");

                if(StringUtils.isBlank(labels)){
                    continue;
                }
                // 判断是否与请求的标签数据一致，若一致，add到待查询的属性列表中
                String[] labelArray = labels.split(",");
                // Tokens are compared exactly and untrimmed. With labels "temp,pressure", the
                // label "pressure" matches, but with "temp, pressure" it does not. Entities
                // sharing a model add the same property id again, so propertyIds may hold
                // duplicates.
                for(String labelItem: labelArray){
                    if(labelItem.equals(propertyLabel)){
                        propertyIds.add(propertyMetaItem.getAttrAsStr("custom_property_id"));
                    }
                }
            }
        }

        // No matching labelled property means there is nothing to query, so searchRealData is not
        // called.
        if(propertyIds.size() == 0){
            return new ArrayList<>();
        }

        return getPropertyValue(rs, entityIds, propertyIds);
    }

    /**
     * 根据实体id 和 实体标签 查询实体及其子实体的此属性值
     * @param rs                  Record集
     * @param entityId            实体id
     * @param childEntityLabel    子实体标签
     * @param propertyId          属性id
     * @return
     */
    public List<Object> getPropertyValuesByEntityLabel(RecordSet rs, String entityId, String childEntityLabel, String propertyId){
        if(StringUtils.isBlank(entityId) || StringUtils.isBlank(propertyId)){
            throw new AppException("实体id和属性id参数不能为空");
        }
        // 根据实体id 查询 此实体及子实体的实体id列表
        Set<String> entityIds = (Set) rs.getMeta().get("iiot_factory_entity_deploy")
                .call("getEntityIds", entityId);
        // An empty list is returned before the label search, which would otherwise get a zero page
        // size.
        if (entityIds == null || entityIds.size() == 0) {
            return new ArrayList<>();
        }
        // Filter.in and the search limit both need a list, and its size caps the page so that
        // every candidate entity fits in one result.
        List<String> entityIdList = entityIds.stream().collect(Collectors.toList());

        List<String> propertyIds = new ArrayList<>();
        propertyIds.add(propertyId);

        // 过滤子实体标签等于 childEntityLabel的实体
        if(StringUtils.isNotBlank(childEntityLabel)){
            // Only the labels field is requested, at offset 0, for all candidate entity ids.
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity")
                    .search(Filter.in("id", entityIdList), Arrays.asList("labels"), entityIdList.size(), 0, null);
            List<String> finalEntityIds = new ArrayList<>();
            for(Map<String, Object> entityItem: entityList){
                String currEntityId = (String) entityItem.get("id");
                String label = (String)entityItem.get("labels");
                if(StringUtils.isBlank(label)){
                    continue;
                }
                // Labels are matched by the same exact, untrimmed token comparison used for
                // property labels.
                String[] labels = label.split(",");
                for(String labelItem: labels){
                    if(labelItem.equals(childEntityLabel)){
                        finalEntityIds.add(currEntityId);
                    }
                }
            }
            if(finalEntityIds.size() == 0){
                return new ArrayList<>();
            }else{
                // Labels such as "line,line" with childEntityLabel "line" add the same id twice,
                // and distinct keeps a single copy.
                finalEntityIds = finalEntityIds.stream().distinct().collect(Collectors.toList());
                return getPropertyValue(rs, finalEntityIds, propertyIds);
            }
        }

        // A blank childEntityLabel skips filtering, so the property is read on every resolved
        // entity.
        return getPropertyValue(rs, entityIds, propertyIds);
    }

    public Map<String, String> getFinalFunc(RecordSet rs) {
        // The parent model's map is extended so its functions stay registered, and a null parent
        // result is replaced by an empty map.
        Map<String, String> result = (Map<String, String>)rs.callSuper(PropertyFunc.class, "getFinalFunc");
        if (result == null) {
            result = new HashMap<>();
        }

        // Each method's function string is stored under an iiot.factory and a $this key. The
        // public names differ from the method names: getPropertyValuesById maps to
        // getPropertyValuesByFactoryEntity.
        String finalFunc = (String)rs.call("getFinalFunctionStr", "getPropertyValuesByFactoryEntity");
        result.put("iiot.factory.getPropertyValuesById", finalFunc);
        result.put("$this.getPropertyValuesById", finalFunc);

        String finalLabelFunc = (String)rs.call("getFinalFunctionStr", "getPropertyValuesByPropertyLabel");
        result.put("iiot.factory.getPropertyValuesByLabel", finalLabelFunc);
        result.put("$this.getPropertyValuesByLabel", finalLabelFunc);

        String finalEntityLabelFunc = (String)rs.call("getFinalFunctionStr", "getPropertyValuesByEntityLabel");
        result.put("iiot.factory.getPropertyValuesByEntityLabel", finalEntityLabelFunc);
        result.put("$this.getPropertyValuesByEntityLabel", finalEntityLabelFunc);
        return result;
    }

    /**
     * 根据实体id列表 和 属性id列表 查询属性值
     * @param rs          recordSet
     * @param entityIdList      实体ID列表
     * @param propertyIds  属性ID列表
     * @return
     */
    private List<Object> getPropertyValue(RecordSet rs, Set<String> entityIdList, List<String> propertyIds) {
        // Null or empty entity or property ids return an empty list without querying real data.
        if (entityIdList == null || entityIdList.size() == 0 || propertyIds == null || propertyIds.size() == 0) {
            return new ArrayList<>();
        }

        // Set格式转换为List格式
        List<String> finalIds = entityIdList.stream().collect(Collectors.toList());

        // 调用数据实体的realdata函数查询属性值
        return getPropertyValue(rs, finalIds, propertyIds);
    }

    /**
     * 根据实体id列表 和 属性id列表 查询属性值
     * @param rs          recordSet
     * @param entityIdList      实体ID列表
     * @param propertyIds  属性ID列表
     * @return
     */
    private List<Object> getPropertyValue(RecordSet rs, List<String> entityIdList, List<String> propertyIds){
        // 调用数据实体的realdata函数查询属性值
        List<Map<String, Object>> realData = (List)rs.getMeta().get("iiot_thing_property").call("searchRealData", entityIdList, propertyIds);
        // A null result from searchRealData is treated the same as no rows.
        if(realData == null || realData.size() == 0){
            return new ArrayList<>();
        }

        // 将realData转换为属性值列表
        return realData.stream().map((Map<String, Object> bean) -> {
            // Only the value entry of each row is kept, in searchRealData's order. A row without
            // that key yields null in the list.
            return bean.get("value");
        }).collect(Collectors.toList());
    }
}
