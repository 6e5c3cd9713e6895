/*
 * Carries property definition changes over to the tag value records of every entity of a model and
 * its child models, delegating the tag work to ThingConstant.Rs.RS_TAG. initTagValue creates tag
 * values for each enabled entity. In a distributed deployment it is limited to the entity ids that
 * ApiProxy returns for the current service. removeTagValue deletes the tags of given property ids,
 * and updateTagValue rewrites name and custom id on existing tags, keeps the cycle-save-mode tag
 * list in step and runs the afterUpdateTagValue hook per tag.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.TagValueCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name="iiot_thing_property", parent = "iiot_thing_property")
public class ThingPropertyForTag extends Model {

    private final static Logger logger = LoggerFactory.getLogger(ThingPropertyForTag.class);

    /**
     * With no child models there are no entities to initialise, so the method returns at once.
     */
    public void initTagValue(RecordSet rs, String model_name, List<Map<String, Object>> valuesList) {
        Set<String> childrenModelIds = (Set<String>) rs.getMeta().get("iiot_thing_model").call("getAllChildrenModelIds", model_name);
        if (CollectionUtils.isEmpty(childrenModelIds)) {
            return;
        }

        List<String> distributedEntityIds = new ArrayList<>();
        // The deployment check is a case-insensitive substring match on "distributed".
        if(ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            distributedEntityIds = (List<String>) sideCar.call("searchResourceByService", ThingConstant.CURRENT_SERVICE_NAME);
            // An empty id list in distributed mode ends the method, rather than dropping the id
            // filter and loading every entity.
            if(CollectionUtils.isEmpty(distributedEntityIds)) {
                logger.info("建模服务-->ThingProperty initTagValue结束，当前服务{}没有需要加载的实体信息", ThingConstant.CURRENT_SERVICE_NAME);
                return ;
            }
        }

        for (String childrenModelId : childrenModelIds) {
            Filter filter = Filter.equal("model_id", childrenModelId);
            filter.and(Filter.equal("is_enable", "1"));
            if(CollectionUtils.isNotEmpty(distributedEntityIds)) {
                filter.and(Filter.in("id", distributedEntityIds));
            }
            // The large limit fetches all matching entities in one query.
            RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(filter, 100000000, null, null);
            if (entities != null && entities.any()) {
                for (RecordSet entity : entities) {
                    long ts = entity.getDate("create_date").getTime();
                    //只有直连设备属性才有时间戳，其他属性是没有的
                    for (Map<String, Object> values : valuesList) {
                        String property_source = MapUtils.getString(values, "property_source");
                        // Only property_source "3" gets timestamps, set to the entity's create
                        // date. The same maps are reused for every entity, so each entity
                        // overwrites the previous values before its call.
                        if("3".equals(property_source)) {
                            values.put("ts", ts);
                            values.put("cloud_ts", ts);
                        }
                     }
                    String entity_id = entity.getId();
                    String entity_name = entity.getStr("name");
                    ThingConstant.Rs.RS_TAG.call("initTagValue", entity_id, entity_name, valuesList, null);
                }
            }
        }
    }

    /**
     * If the model is not loaded in the engine, a missing record raises AppException, while an
     * existing record returns with no tags touched.
     */
    public void removeTagValue(RecordSet rs, String model_id, List<String> propertyIds) {
        ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
        if(modelMeta == null) {
            RecordSet browse = rs.getMeta().get("iiot_thing_model").browse(model_id);
            if(!browse.any()) {
                throw new AppException(String.format("找不到模型【%s】", model_id));
            }
            return;
        }
        String model_name = modelMeta.getName();
        Set<String> childrenModelIds = (Set<String>) rs.getMeta().get("iiot_thing_model").call("getAllChildrenModelIds", model_name);
        for (String modelId : childrenModelIds) {
            RecordSet tags = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValuesByModelId", modelId, propertyIds);
            if (tags != null && tags.any()) {
                // Deletion goes through the tags' own deleteAndCacheToRedis rather than a plain
                // delete.
                tags.call("deleteAndCacheToRedis");
            }
        }
    }

    public void updateTagValue(RecordSet rs, String model_name, String propertyId, String oldDataSaveMode, Map<String, Object> values) {
           Set<String> childrenModelIds = (Set<String>) rs.getMeta().get("iiot_thing_model").call("getAllChildrenModelIds", model_name);
           // Only custom_property_id and name are copied onto the existing tags.
           Map<String, Object> tag_update_map = new HashMap<>();
           tag_update_map.put("custom_property_id", values.get("custom_property_id"));
           tag_update_map.put("name", values.get("name"));
           String data_save_mode = MapUtils.getString(values, "data_save_mode");
           values.get("sampling_scheme");
           for (String modelId : childrenModelIds) {
               RecordSet tags = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValuesByModelId", modelId, Collections.singletonList(propertyId));
               if (tags == null || !tags.any()) {
                   continue;
               }
               for (RecordSet tag : tags) {
                   tag.update(tag_update_map);
                   //更新缓存
                   if("2".equals(oldDataSaveMode)) TagValueCache.cycleSaveModeTagValueList.remove(tag.getId());
                   if("2".equals(data_save_mode)) TagValueCache.cycleSaveModeTagValueList.add(tag.getId());
                   // Called through rs, so the afterUpdateTagValue that the model resolves runs,
                   // once for each updated tag.
                   rs.call("afterUpdateTagValue", tag.getId(), values);
                }
            }
    }

    //修改属性后后置方法
    public void afterUpdateTagValue(RecordSet rs, String tagValueId, Map<String, Object> values) {

    }


}
