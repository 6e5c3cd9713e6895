/*
 * Links a factory entity to the entities deployed on it and mirrors those links in the static
 * deployMap, keyed by factory entity id with the set of deployed entity ids. create and delete
 * change the stored rows, the map and the factory's online status. Outside SINGLE deployment they
 * also publish an add or del message on the iiot:queue:data:model Redis channel. initMapCache
 * loads every stored link into the map, and getEntityIds reads from it. The name and type fields
 * are computed from the deployed entity record and are not stored.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工厂实体部署物实体信息
 **/
@SDK.Model(name = "iiot_factory_entity_deploy", type = SDK.Model.ModelType.Buss, displayName = "工厂实体部署物实体信息")
public class FactoryEntityDeploy extends Model {

    private static final Logger logger = LoggerFactory.getLogger(FactoryEntityDeploy.class);

    static Property factory_entity_id = Property.ManyToOne("iiot_thing_entity").displayName("工厂实体ID");
    static Property deploy_entity_id = Property.ManyToOne("iiot_thing_entity").displayName("部署实体ID");
    static Property deploy_entity_name = Property.String().displayName("部署实体名称").isStore(Bool.False).computeMethod("get_deploy_entity_name");
    static Property deploy_entity_type = Property.String().displayName("部署实体类型").isStore(Bool.False).computeMethod("get_deploy_entity_type");
    /**
     * Static, so it is shared by every caller; the outer map is concurrent, while each per-factory
     * set is a HashSet created in initDeployMap.
     */
    public static final Map<String, Set<String>> deployMap = new ConcurrentHashMap<>();
    public static final Set<String> onlineFactoryIds = new HashSet<>();

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 为每条记录生成主键ID
        for (Map<String, Object> map : valuesList) {
            map.put("id", IdGenerator.nextId());
        }
        // The cache is filled only after the parent create returns, so a create that throws leaves
        // the map unchanged.
        RecordSet result = rs.callSuper(FactoryEntityDeploy.class, "create", valuesList);
        initDeployMap(rs, valuesList);
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        for (Map<String, Object> valueMap : valuesList) {
            String factoryEntityId = (String) valueMap.get("factory_entity_id");
            // Rechecks online status once per value map, so a factory that appears twice in the
            // batch is checked twice.
            entityRs.call("checkFactoryFactoryEntityOnlineStatus", factoryEntityId);
        }
        if (!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            /**
             * 发布队列消息通知新增数据
             * */
            RecordSet redis = rs.getMeta().get("redis_utils");
            // The message carries the created record ids joined by commas, for example
            // factoryEntityDeploy|add|11,12.
            String idStr = StringUtils.join(result.getIds(), ",");
            String message = String.format("factoryEntityDeploy|add|%s", idStr);
            redis.call("publish", "iiot:queue:data:model", message);
        }
        return result;
    }

    public boolean delete(RecordSet rs) {
        List<String> joinIds = new ArrayList<>();
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        for (RecordSet r : rs) {
            // Sets useDisplayForModel to false on the shared arguments before the search, whose
            // two link ids are then cast to strings.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", false);
            rs.getMeta().setArguments(arguments);
            List<Map<String, Object>> list = rs.search(Filter.equal("id", r.getId()),
                    Arrays.asList(
                            "factory_entity_id",
                            "deploy_entity_id"
                    ), 1, 0, "");
            // A row missing from storage, a factory absent from deployMap, or a factory without a
            // resolvable model is logged and skipped. It stays out of joinIds, so its cache entry
            // and the del message are untouched, yet the parent delete below still covers every
            // selected record.
            if (Objects.isNull(list) || list.isEmpty()) {
                logger.warn("设备服务-->工厂实体移除部署物实体异常，未找到部署物实体ID为【{}】的信息", r.getId());
                continue;
            }
            Map<String, Object> map = list.get(0);
            String factoryEntityId = (String) map.get("factory_entity_id");
            String deployEntityId = (String) map.get("deploy_entity_id");
            if (!deployMap.containsKey(factoryEntityId)) {
                logger.warn("设备服务-->工厂实体移除部署物实体异常，未找到工厂实体ID为【{}】的deployMap缓存信息", factoryEntityId);
                continue;
            }
            String modelId = (String) entityRs.call("getModelId", factoryEntityId);
            if (StringUtils.isBlank(modelId)) {
                logger.error("设备服务-->工厂实体移除部署物实体异常，找不到实体{}的模型ID", factoryEntityId);
                continue;
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                logger.error("设备服务-->工厂实体移除部署物实体异常，找不到模型信息：{}, 当前entityId: {}", modelId, factoryEntityId);
                continue;
            }
            Collection<PropertyMeta> properties = modelMeta.getProperties();
            // Refuses the whole delete when any property of the factory's model has a
            // passthrough_entity_id equal to the deployed entity. This runs before any cache
            // change, so a refusal leaves the map as it was.
            for (PropertyMeta property : properties) {
                String passthrough_entity_id = property.getAttrAsStr("passthrough_entity_id");
                if (deployEntityId.equals(passthrough_entity_id)) {
                    throw new UserException("该物实体属性已被关联透传属性，请先移除透传属性，属性名称：" + property.getName());
                }
            }
            // Encodes the pair as factory-deploy, for example "F1-D1", and splits it on '-' again
            // below.
            joinIds.add(String.format("%s-%s", factoryEntityId, deployEntityId));
        }

        for (String joinId : joinIds) {
            String[] split = joinId.split("-");
            String factoryEntityId = split[0];
            String deployEntityId = split[1];
            // Removes the deployed id and drops the factory's entry once its set is empty, so a
            // factory with no links has no key.
            deployMap.get(factoryEntityId).remove(deployEntityId);
            if (deployMap.get(factoryEntityId).isEmpty()) {
                deployMap.remove(factoryEntityId);
            }
            entityRs.call("checkFactoryFactoryEntityOnlineStatus", factoryEntityId);
        }

        boolean result = rs.callSuper(FactoryEntityDeploy.class, "delete");
        if (!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            /**
             * 发布队列消息通知删除数据
             * */
            RecordSet redis = rs.getMeta().get("redis_utils");
            // The del message lists factory-deploy pairs rather than record ids, for example
            // factoryEntityDeploy|del|F1-D1,F1-D2.
            String idStr = StringUtils.join(joinIds, ",");
            String message = String.format("factoryEntityDeploy|del|%s", idStr);
            redis.call("publish", "iiot:queue:data:model", message);
        }
        return result;
    }

    public void initMapCache(RecordSet rs) {
        // Loads up to 100000000 links. The map is added to without being cleared first, and
        // re-adding ids that are already present has no effect.
        List<Map<String, Object>> mapList = rs.search(null, Arrays.asList("factory_entity_id", "deploy_entity_id"), 100000000, 0, "");
        initDeployMap(rs, mapList);
    }

    public void initDeployMap(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (Objects.isNull(valuesList) || valuesList.isEmpty()) {
            return;
        }
        // Creates a set the first time a factory is seen, then adds each deployed id, with
        // duplicates collapsing in the set. A null factory_entity_id makes ConcurrentHashMap throw
        // NullPointerException.
        for (Map<String, Object> valueMap : valuesList) {
            String factoryEntityId = (String) valueMap.get("factory_entity_id");
            String deployEntityId = (String) valueMap.get("deploy_entity_id");
            if (!deployMap.containsKey(factoryEntityId)) {
                deployMap.put(factoryEntityId, new HashSet<>());
            }
            deployMap.get(factoryEntityId).add(deployEntityId);
        }
    }

    /**
     * A blank id yields a new empty set, and an id with no links yields null. Otherwise the live
     * cached set itself is returned.
     */
    public Set<String> getEntityIds(RecordSet rs, String id) {
        if (StringUtils.isBlank(id)) {
            return new HashSet<>();
        } else {
            return deployMap.get(id);
        }
    }

    /**
     * Computed per record by looking up the deployed entity by id; gives an empty string when find
     * returns null.
     */
    public String get_deploy_entity_name(RecordSet rs, String propertyName) {
        String deployEntityId = rs.getStr("deploy_entity_id");
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", deployEntityId), 1, 0, "");
        return Objects.isNull(entityRs) ? "" : entityRs.getStr("name");
    }

    /**
     * Same lookup as the name field, returning the deployed entity's entity_type instead.
     */
    public String get_deploy_entity_type(RecordSet rs, String propertyName) {
        String deployEntityId = rs.getStr("deploy_entity_id");
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", deployEntityId), 1, 0, "");
        return Objects.isNull(entityRs) ? "" : entityRs.getStr("entity_type");
    }

}
