/*
 * Handles sync messages of the form "flag|id1,id2,..." that inject, remove or refresh engine
 * entities together with their properties. analysisMessageFlag reads the flag, while add, delete
 * and update each re-split the message and take the comma-separated ids from the second segment.
 * add and update read rows from the iiot_thing_entity and iiot_thing_property record sets on the
 * shared meta, register the entity model first and its properties second, then initialize tag
 * values through RS_TAG. update compares the engine's current property metas with the stored rows
 * to build added, deleted and modified sets. Several paths close the Buss data access on
 * rs.getMeta() before returning.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 携带实体属性的实体同步模型：根据消息将实体及其属性注入、更新或移出引擎
 */
@SDK.Model(name = "iiot_entity_with_wp_async", parent = "iiot_base_deployment", displayName = "携带实体属性的实体同步模型", type = SDK.Model.ModelType.Data)
public class EntityWithEntityPropertyAsync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EntityWithEntityPropertyAsync.class);

    /**
     * Returns the text before the first '|', or logs and returns null when there are fewer than
     * two segments; "add|e1,e2" gives "add", while "add|" also gives null because String.split
     * drops trailing empty strings.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");//flag|entityId1,entityId2,entityId3
        if (arrays.length < 2) {
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步消息格式错误：" + message);
            return null;
        }
        return arrays[0];
    }

    /**
     * Injects only the listed entities the engine does not yet hold; StringUtils.split skips empty
     * tokens, so "add|,e1,,e2" yields just e1 and e2.
     */
    public void add(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");//flag|entityId1,entityId2,entityId3
        // Needs at least two '|' segments, the same condition analysisMessageFlag checks; a
        // message without '|' fails here with an index error.
        String entityIdStr = arrays[1];
        String[] ids = StringUtils.split(entityIdStr, ",");
        // A message such as "add|," passes the segment check but yields no ids, so nothing happens
        // and no data access is closed.
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        //根据id列表获取引擎实体，获取不到的算需要新增的实体
        Set<String> notExistEntityIds = new HashSet<>();
        for (String id : ids) {
            // A null meta from the engine lookup is what marks an id as needing injection.
            ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, id);
            if (entityMeta == null) {
                notExistEntityIds.add(id);
            }
        }
        logger.info("建模服务-->携带实体属性的实体同步：准备注入的实体：{}", notExistEntityIds);
        // When every id is already known, this returns before any query and without closing the
        // data access, and the logged set is empty.
        if (CollectionUtils.isEmpty(notExistEntityIds)) {
            logger.info("建模服务-->携带实体属性的实体同步：引擎已存在该实体，不需要重复注入");
            KeyLogUtils.warn(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：引擎已存在该实体，不需要重复注入：" + notExistEntityIds);
            return;
        }
        // Set on the shared meta before the entity and property searches; update sets the same
        // argument before its searches too.
        rs.getMeta().addArgument("useDisplayForModel", false);
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        // Reads all stored rows for the unknown ids in one search, limit 100000000, offset 0,
        // newest id first.
        List<Map<String, Object>> entityList = entityRs.search(Filter.in("id", notExistEntityIds),
                Collections.singletonList("*"), 100000000, 0, "id desc");
        // The ids exist neither in the engine nor in the store, so the data access is closed and
        // nothing is registered.
        if (CollectionUtils.isEmpty(entityList)) {
            logger.error("建模服务-->携带实体属性的实体同步：实体注入失败，找不到实体信息");
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：实体注入失败，找不到实体信息：" + notExistEntityIds);
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            return;
        }
        //关闭分离数据源和引擎数据连接
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        //注册实体上的属性
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
        // An entity whose property search returns no rows is skipped entirely, so its model is not
        // registered either.
        for (Map<String, Object> entityItem : entityList) {
            String entityId = MapUtils.getString(entityItem, "id");
            //查询实体属性
            List<Map<String, Object>> propertyList = (List<Map<String, Object>>) propertyRs.call("search_original", Filter.equal("entity_id", entityId),
                    Collections.singletonList("*"), 100000000, 0, "");
            if (CollectionUtils.isNotEmpty(propertyList)) {
                // The entity model is registered first; the meta fetched right after it is what
                // registerPropertyToEngine receives, so the two calls must keep this order.
                rs.getMeta().get("iiot_thing_entity").call("registerMetaModelToEngine", entityItem, propertyList);
                List<String> addPropertyIds = propertyList.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList());
                logger.info("建模服务-->携带实体属性的实体同步：准备注入的属性：{}", addPropertyIds);
                ModelMeta entityMeta = ModelUtil.getOriginalModelById(rs, entityId);
                // If the model still cannot be found, only this entity's properties and tags are
                // skipped and the loop goes on to the next entity.
                if(entityMeta == null){
                    logger.error("建模服务-->携带实体属性的实体同步：找不到实体：{}", entityId);
                    KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：找不到实体：" + entityId);
                    continue;
                }
                propertyRs.call("registerPropertyToEngine", entityMeta, propertyList);
                String entityName = MapUtils.getString(entityItem, "name");
                // Tag values are initialized from the full stored property list, with the entity's
                // id and name and a null last argument.
                ThingConstant.Rs.RS_TAG.call("initTagValue", entityId, entityName, propertyList, null);
                KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：注入的属性：" + addPropertyIds);
            }
        }
        logger.info("建模服务-->携带实体属性的实体同步：实体注入已完成");
    }

    /**
     * Removes all listed entities in one call; the ids go in as a set, so "del|e1,e1,e2" passes
     * {e1, e2}, with no existence check and no data access close.
     */
    public void delete(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");//flag|entityId1,entityId2,entityId3
        String entityIdStr = arrays[1];
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        rs.getMeta().get("iiot_thing_entity").call("removeMetaModelFromEngine", new HashSet<>(Arrays.asList(ids)));
        logger.info("建模服务-->携带实体属性的实体同步：实体删除已完成：{}", Arrays.asList(ids));
    }

    /**
     * Only the first id in the list is handled, so "upd|e1,e2" refreshes e1 and ignores e2.
     */
    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        //获取MetaModel
        String id = ids[0];
        ModelMeta entityMeta = ModelUtil.getModelMetaById(rs, id);
        // An entity missing from the engine is injected like in add, but for this single id;
        // without stored property rows nothing is registered and only the data access is closed.
        if(entityMeta == null) {
            rs.getMeta().addArgument("useDisplayForModel", false);
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            List<Map<String, Object>> propertyList = (List<Map<String, Object>>) propertyRs.call("search_original", Filter.equal("entity_id", id),
                    Collections.singletonList("*"), 100000000, 0, "");
            if(CollectionUtils.isNotEmpty(propertyList)) {
                logger.info("建模服务-->携带实体属性的实体同步, PropertyList: {}", JSON.toJSONString(propertyList));
                RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
                List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isEmpty(entityList)) {
                    logger.error("建模服务-->携带实体属性的实体同步：找不到实体：{}", id);
                    KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：找不到实体：" + id);
                    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
                    return;
                }
                Map<String, Object> entityItem = entityList.get(0);
                logger.info("建模服务-->携带实体属性的实体同步, EntityItem: {}", JSON.toJSONString(entityItem));
                String entityId = MapUtils.getString(entityItem, "id");
                // The fastjson serialize-and-parse builds new row maps, so
                // registerMetaModelToEngine and later registerPropertyToEngine each get their own
                // copy, while the original propertyList goes to initTagValue.
                List<Map<String, Object>> propertyListTemp = JSONObject.parseObject(JSONObject.toJSONString(propertyList), List.class);
                rs.getMeta().get("iiot_thing_entity").call("registerMetaModelToEngine", entityItem, propertyListTemp);
                List<String> addPropertyIds = propertyList.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList());
                logger.info("建模服务-->携带实体属性的实体同步：准备注入的属性：{}", addPropertyIds);
                entityMeta = ModelUtil.getOriginalModelById(rs, id);
                if (entityMeta == null) {
                    logger.error("建模服务-->携带实体属性的实体同步：找不到实体：{}", id);
                    KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：找不到实体：" + id);
                    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
                    return;
                }
                propertyListTemp = JSONObject.parseObject(JSONObject.toJSONString(propertyList), List.class);
                propertyRs.call("registerPropertyToEngine", entityMeta, propertyListTemp);
                String entityName = MapUtils.getString(entityItem, "name");
                ThingConstant.Rs.RS_TAG.call("initTagValue", entityId, entityName, propertyList, null);
                KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：注入的属性：" + addPropertyIds);
            }
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            return;
        }
        // The entity exists in the engine, so its current property metas become the baseline for
        // the diff below.
        List<PropertyMeta> propertyMetas = new ArrayList<>(entityMeta.getProperties());
        logger.info("建模服务-->携带实体属性的实体同步, PropertyMetas: {}", propertyMetas);
        rs.getMeta().addArgument("useDisplayForModel", false);
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
        List<Map<String, Object>> propertyList = (List<Map<String, Object>>) propertyRs.call("search_original", Filter.equal("entity_id", id),
                Collections.singletonList("*"), 100000000, 0, "");
        //找出新增的属性
        List<Map<String, Object>> addProperties = propertyList.stream().filter(p -> !propertyMetas.stream().map(q -> q.getAttrAsStr("id")).collect(Collectors.toList())
                .contains(DataUtil2.transOriginalId2FinalId(MapUtils.getString(p, "id")))).collect(Collectors.toList());
        List<String> addPropertyIds = addProperties.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList());
        logger.info("建模服务-->携带实体属性的实体同步：新增的属性：{}", addPropertyIds);
        // The engine-side lists pair each engine id with its custom_property_id, by position, for
        // logging.
        List<String> oldPropertyIds = propertyMetas.stream().map(p -> p.getAttrAsStr("id")).collect(Collectors.toList());
        List<String> oldPropertyIds1 = propertyMetas.stream().map(p -> p.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
        logger.info("建模服务-->携带实体属性的实体同步：更新前的属性：{}-{}", oldPropertyIds, oldPropertyIds1);
        List<String> newPropertyIds = propertyList.stream().map(p -> DataUtil2.transOriginalId2FinalId(MapUtils.getString(p, "id"))).collect(Collectors.toList());
        List<String> newPropertyIds1 = propertyList.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList());
        logger.info("建模服务-->携带实体属性的实体同步：更新后的属性：{}-{}", newPropertyIds, newPropertyIds1);
        // Deleted properties are engine ids with no matching converted stored id; delPropertyIds1
        // maps the same metas to their custom_property_id for tag removal.
        List<String> delPropertyIds = oldPropertyIds.stream().filter(p -> !newPropertyIds.contains(p)).collect(Collectors.toList());
        List<String> delPropertyIds1 = propertyMetas.stream().filter(p -> delPropertyIds.contains(p.getAttrAsStr("id")))
                .map(p -> p.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
        logger.info("建模服务-->携带实体属性的实体同步：删除的属性：{}", delPropertyIds1);
        List<Map<String, Object>> updateProperties = new ArrayList<>();
        for (Map<String, Object> propertyValues : propertyList) {
            String cid = MapUtils.getString(propertyValues, "custom_property_id");
            String pid = DataUtil2.transOriginalId2FinalId(MapUtils.getString(propertyValues, "id"));
            // Added rows are recognised by custom_property_id and are handled by registration, not
            // by the attribute comparison below.
            if (addPropertyIds.contains(cid) || delPropertyIds.contains(pid)) {
                continue;
            }
            // Matches the engine meta by final id; a stored row with no such meta is logged and
            // left out of every set.
            PropertyMeta propertyMeta = propertyMetas.stream().filter(p -> p.getAttrAsStr("id").equals(pid)).findFirst().orElse(null);
            if (propertyMeta == null) {
                logger.warn("建模服务-->携带实体属性的实体同步：找不到实体{}的属性{}-{}", id, pid, cid);
                KeyLogUtils.warn(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：找不到实体" + id + "的属性" + pid + "-" + cid);
                continue;
            }
            // Each attribute on the engine meta is compared with the row value under the same key,
            // and the first difference marks the row as modified; row keys the meta lacks are
            // never compared.
            for (Map.Entry<String, Object> attr : propertyMeta.getAttrs().entrySet()) {
                String key = attr.getKey();
                Object value = attr.getValue();
                if ("id".equals(key)) {
                    // The engine id is cut to the text after its last '.', for example "a.b.p1"
                    // becomes "p1"; with no dot, lastIndexOf gives -1 and the whole string is
                    // kept.
                    int index = value.toString().lastIndexOf(".");
                    value = value.toString().substring(index + 1);
                }
                // Objects.equals also treats values of different types as changed, for example
                // Integer 1 against Long 1.
                if (!Objects.equals(value, propertyValues.get(key))) {
                    // The old values travel inside the row map itself and are taken out again just
                    // before updatePropertyToEngine.
                    propertyValues.put("oldCustomPropertyId", propertyMeta.getAttr("custom_property_id"));//赋原custom_property_id
                    propertyValues.put("oldDataSaveMode", propertyMeta.getAttr("data_save_mode"));//赋原data_save_mode
                    updateProperties.add(propertyValues);
                    break;
                }
            }
        }
        logger.info("建模服务-->携带实体属性的实体同步：修改的属性：{}", updateProperties);
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        // Re-reads the stored entity row, limit 1, to get the id and name used for the model
        // update and for tag initialization.
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(entityList)) {
            String entityId = MapUtils.getString(entityList.get(0), "id");
            // The entity model is refreshed before any property is added, removed or updated.
            entityRs.call("updateMetaModelToEngine", entityId);
            logger.info("建模服务-->携带实体属性的实体同步：实体注入已完成");
        } else {
            logger.error("建模服务-->携带实体属性的实体同步：找不到实体信息: {}", id);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：找不到实体信息：" + id);
        }
        //注册新增属性
        logger.info("建模服务-->携带实体属性的实体同步：准备注入的属性：{}", addPropertyIds);
        if (CollectionUtils.isNotEmpty(addProperties)) {
            // Takes the id and name from the entity row read above.
            String entityId = MapUtils.getString(entityList.get(0), "id");
            String entityName = MapUtils.getString(entityList.get(0), "name");
            List<Map<String, Object>> addPropertiesTemp = JSONObject.parseObject(JSONObject.toJSONString(addProperties), List.class);
            // Registers only the added rows, passed as a JSON copy, against the entity meta found
            // in the engine.
            propertyRs.call("registerPropertyToEngine", entityMeta, addPropertiesTemp);
            ThingConstant.Rs.RS_TAG.call("initTagValue", entityId, entityName, addProperties, null);
            KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：注入的属性：" + addPropertyIds);
        }
        //删除属性
        logger.info("建模服务-->携带实体属性的实体同步：准备删除的属性：{}", delPropertyIds1);
        if (CollectionUtils.isNotEmpty(delPropertyIds)) {
            // Engine properties are removed by final id, and their tags by custom_property_id,
            // both for the entity id from the message.
            propertyRs.call("removePropertyFromEngine", id, delPropertyIds.toArray(new String[0]));
            propertyRs.call("removeTagValue", id, true, delPropertyIds1);
            KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：删除的属性：" + delPropertyIds1);
        }
        //修改的属性
        logger.info("建模服务-->携带实体属性的实体同步：准备更新的属性：{}", updateProperties.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList()));
        if (CollectionUtils.isNotEmpty(updateProperties)) {
            for (Map<String, Object> updateProperty : updateProperties) {
                // The stashed keys are read first and then removed, so updatePropertyToEngine
                // receives only stored columns, while updateTagValue gets the old
                // custom_property_id and data_save_mode as separate arguments.
                Object oldCustomPropertyId = updateProperty.get("oldCustomPropertyId");
                Object oldDataSaveMode = updateProperty.get("oldDataSaveMode");
                updateProperty.remove("oldCustomPropertyId");
                updateProperty.remove("oldDataSaveMode");
                propertyRs.call("updatePropertyToEngine", entityMeta, updateProperty);
                propertyRs.call("updateTagValue", entityMeta.getName(), true, oldCustomPropertyId, oldDataSaveMode, updateProperty);
                // Inside the loop, so the whole list of updated ids is logged once for each
                // updated property.
                KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->携带实体属性的实体同步：更新的属性：" + updateProperties.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList()));
            }
        }

        //关闭分离数据源和引擎数据连接
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
