/*
 * Keeps tag-value records in step with property changes on a model and all of its child models.
 * Each method first expands a model name through iiot_thing_model.getAllChildrenModelIds and then
 * works per child model id, reaching tag records through ThingConstant.Rs.RS_TAG. initTagValue
 * creates tags for every enabled entity, removeTagValue deletes matching tags, and updateTagValue
 * rewrites name and custom_property_id. updateTagValue also edits the shared static
 * TagValueCache.cycleSaveModeTagValueList and then calls afterUpdateTagValue through rs.call for
 * each tag; here that method is empty.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property")
public class ThingPropertyForTag extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyForTag.class);

    // 为标签值表tag_value初始化属性
    public void initTagValue(RecordSet rs, String model_name, List<Map<String, Object>> valuesList) {
        // A null or empty set ends the method with nothing initialised.
        Set<String> childrenModelIds = (Set<String>) rs.getMeta().get("iiot_thing_model").call("getAllChildrenModelIds", model_name);
        if (CollectionUtils.isEmpty(childrenModelIds)) {
            return;
        }
        for (String childrenModelId : childrenModelIds) {
            // Entity ids come from iiot_entity_info and are then looked up in iiot_thing_entity
            // with is_enable "1", so an entity is initialised only when it appears in both and is
            // enabled.
            List<Map<String, Object>> entityInfoList = rs.getMeta().get("iiot_entity_info").search(
                    Filter.equal("model_id", childrenModelId),
                    Arrays.asList("id", "model_id"),
                    100000000,
                    null, null);
            if (CollectionUtils.isEmpty(entityInfoList)) {
                continue;
            }
            List<String> entityIdsByModelId = entityInfoList.stream()
                    .map(entityInfo -> entityInfo.get("id").toString())
                    .collect(Collectors.toList());
            Filter filter = Filter.equal("model_id", childrenModelId);
            filter.and(Filter.equal("is_enable", "1"));
            filter.and(Filter.in("id", entityIdsByModelId));
            RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(
                    filter,
                    100000000,
                    null, null);
            if (entities == null || !entities.any()) {
                continue;
            }
            for (RecordSet entity : entities) {
                // create_date must be non-null, since getTime is called on it directly.
                long ts = entity.getDate("create_date").getTime();
                // 属性来源为3时，使用实体创建时间作为时间戳
                for (Map<String, Object> values : valuesList) {
                    String property_source = MapUtils.getString(values, "property_source");
                    if ("3".equals(property_source)) {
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

    // 从标签值表tag_value中移除对应的属性数据
    public void removeTagValue(RecordSet rs, String model_id, Boolean isEntityProperty, List<String> propertyIds) {
        // When the model is not in engine metadata, a missing database row throws, while an
        // existing row returns without deleting anything.
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, model_id);
        if (modelMeta == null) {
            RecordSet browse = rs.getMeta().get("iiot_thing_model").browse(model_id);
            if (!browse.any()) {
                throw new AppException(String.format("找不到模型【%s】", model_id));
            }
            return;
        }
        String model_name = modelMeta.getName();
        // The set is iterated without a null check, so getAllChildrenModelIds must return a
        // non-null set here.
        Set<String> childrenModelIds = (Set<String>) rs.getMeta().get("iiot_thing_model").call("getAllChildrenModelIds", model_name);
        for (String modelId : childrenModelIds) {
            RecordSet tags = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValuesByModelId", modelId, isEntityProperty, propertyIds);
            if (tags == null || !tags.any()) {
                continue;
            }
            // Deletion and the Redis caching happen on the whole matched set in a single call per
            // child model.
            tags.call("deleteAndCacheToRedis");
        }
    }

    // 更新标签值表tag_value中对应的属性数据
    public void updateTagValue(RecordSet rs, String modelOrEntityName, Boolean isEntityProperty, String propertyId, String oldDataSaveMode, Map<String, Object> values) {
        // 所有子模型ID
        Set<String> childrenModelIds = (Set<String>) rs.getMeta().get("iiot_thing_model").call("getAllChildrenModelIds", modelOrEntityName);
        // 需要更新的字段
        Map<String, Object> tag_update_map = new HashMap<>();
        // Only these two fields are written, and a key absent from values writes null.
        tag_update_map.put("custom_property_id", values.get("custom_property_id"));
        tag_update_map.put("name", values.get("name"));
        // The new mode comes from values, while the previous mode comes from the oldDataSaveMode
        // argument.
        String data_save_mode = MapUtils.getString(values, "data_save_mode");
        for (String modelOrEntityId : childrenModelIds) {
            RecordSet tags = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValuesByModelId", modelOrEntityId, isEntityProperty, Collections.singletonList(propertyId));
            if (tags == null || !tags.any()) {
                continue;
            }
            for (RecordSet tag : tags) {
                tag.update(tag_update_map);
                // 如果数据采集模式发生了改变，则需要修改周期存储列表
                if ("2".equals(oldDataSaveMode)) {
                    // Remove runs before add, so old "2" and new "2" keeps the tag listed, old "2"
                    // and new other drops it, and old other and new "2" adds it.
                    TagValueCache.cycleSaveModeTagValueList.remove(tag.getId());
                }
                if ("2".equals(data_save_mode)) {
                    TagValueCache.cycleSaveModeTagValueList.add(tag.getId());
                }
                // 其它操作
                rs.call("afterUpdateTagValue", tag.getId(), values);
            }
        }
    }

    /**
     * Invoked once per updated tag by updateTagValue, with the tag id and the same values map.
     */
    public void afterUpdateTagValue(RecordSet rs, String tagValueId, Map<String, Object> values) {
        // nothing to do
    }

}
