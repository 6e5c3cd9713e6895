/*
 * Links factory entities to the thing entities deployed on them and mirrors those links in a
 * static in-memory map keyed by factory entity id. Creating links stores the rows, adds them to
 * the map, rechecks each factory entity's online status and, unless the deployment constant is
 * SINGLE, publishes an add message on a Redis channel. Deleting first checks every selected row
 * and refuses when a deployed entity is still referenced by a passthrough property of the factory
 * entity's model. It then drops the pairs from the map, rechecks status, deletes the rows and
 * publishes a del message. initMapCache rebuilds the map from all stored rows.
 */
package com.lanrilor.iiot.apps.factory.model;

import com.lanrilor.iiot.apps.factory.common.FactoryConstant;
import com.lanrilor.iiot.apps.factory.common.ModelUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.JoinColumn;
import com.lanrilor.snest.sdk.annotation.orm.ManyToOne;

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
 * Each row pairs one factory entity with one deployed entity; the deployed entity's name and type
 * are computed on read rather than stored.
 */
@Model(name = "iiot_factory_entity_deploy", parent = "iiot_factory_scope", type = Model.ModelType.Buss, displayName = "工厂实体部署物实体信息")
public class FactoryEntityDeploy extends BaseModel<FactoryEntityDeploy> {

    private static final Logger logger = LoggerFactory.getLogger(FactoryEntityDeploy.class);

    @ManyToOne(displayName = "工厂实体ID")
    @JoinColumn
    private ThingEntityExt factory_entity_id;

    @ManyToOne(displayName = "部署实体ID")
    @JoinColumn
    private ThingEntityExt deploy_entity_id;

    /**
     * Read from the iiot_thing_entity record whose id is deploy_entity_id, or an empty string when
     * none is found; deploy_entity_type is computed the same way from entity_type.
     */
    @Property(displayName = "部署实体名称", store = false, computeMethod = "get_deploy_entity_name")
    private String deploy_entity_name;

    @Property(displayName = "部署实体类型", store = false, computeMethod = "get_deploy_entity_type")
    private String deploy_entity_type;

    // factory entity id -> ids of the entities deployed on it
    public static final Map<String, Set<String>> deployMap = new ConcurrentHashMap<>();

    public static final Set<String> onlineFactoryIds = new HashSet<>();

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        for (Map<String, Object> map : valuesList) {
            // Ids are assigned here so each value map already carries its id before the superclass
            // create stores it.
            map.put("id", IdGenerator.nextId());
        }

        RecordSet result = rs.callSuper(FactoryEntityDeploy.class, "create", valuesList);

        // The cache is filled from the input maps, not the stored records, so each map needs both
        // link ids; because it runs after the store, a failing create leaves the cache unchanged.
        initDeployMap(rs, valuesList);

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");

        for (Map<String, Object> valueMap : valuesList) {

            String factoryEntityId = (String) valueMap.get("factory_entity_id");

            // Runs once per value map, so a factory entity given several new links in one call is
            // checked several times.
            entityRs.call("checkFactoryFactoryEntityOnlineStatus", factoryEntityId);

        }

        // notify the other nodes so they update their caches
        if (!"SINGLE".equals(FactoryConstant.DEPLOYMENT)) {
            RecordSet redis = rs.getMeta().get("redis_utils");

            String idStr = StringUtils.join(result.getIds(), ",");

            // Two new rows with ids 11 and 12 give factoryEntityDeploy|add|11,12.
            String message = String.format("factoryEntityDeploy|add|%s", idStr);

            redis.call("publish", "iiot:queue:data:model", message);
        }

        return result;

    }

    public boolean delete(RecordSet rs) {

        // Holds factoryId-deployId pairs for rows that pass every check; the cache is changed only
        // after this loop, so an exception from any row leaves both cache and rows untouched.
        List<String> joinIds = new ArrayList<>();

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");

        for (RecordSet r : rs) {

            // The display flag is switched off before the search, and the result's link columns
            // are then read with plain String casts.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", false);
            rs.getMeta().setArguments(arguments);

            List<Map<String, Object>> list = rs.search(Filter.equal("id", r.getId()), Arrays.asList("factory_entity_id", "deploy_entity_id"), 1, 0, "");

            // Skipped rows are still deleted by the superclass call below, but their cache entries
            // and online status are left as they are.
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

            String modelId = entityRs.call("getModelId", factoryEntityId);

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

            // Any property of the factory entity's model whose passthrough_entity_id attribute
            // equals the deployed entity id aborts the whole delete with an AppException.
            for (PropertyMeta property : properties) {

                String passthrough_entity_id = property.getAttrAsStr("passthrough_entity_id");

                if (deployEntityId.equals(passthrough_entity_id)) {

                    throw new AppException("该物实体属性已被关联透传属性，请先移除透传属性，属性名称：" + property.getName());

                }

            }

            // Factory f1 and deployed entity d1 give f1-d1, which the second loop splits back at
            // the hyphen.
            joinIds.add(String.format("%s-%s", factoryEntityId, deployEntityId));

        }

        for (String joinId : joinIds) {

            String[] split = joinId.split("-");

            String factoryEntityId = split[0];
            String deployEntityId = split[1];

            deployMap.get(factoryEntityId).remove(deployEntityId);

            // An emptied set is removed, so getEntityIds returns null for that factory entity
            // afterwards.
            if (deployMap.get(factoryEntityId).isEmpty()) {
                deployMap.remove(factoryEntityId);
            }

            entityRs.call("checkFactoryFactoryEntityOnlineStatus", factoryEntityId);

        }

        // Rows are deleted only after the cache has been updated and the online checks have run.
        boolean result = rs.callSuper(FactoryEntityDeploy.class, "delete");

        // notify the other nodes so they update their caches
        if (!"SINGLE".equals(FactoryConstant.DEPLOYMENT)) {
            RecordSet redis = rs.getMeta().get("redis_utils");

            String idStr = StringUtils.join(joinIds, ",");

            // The message lists factory-deployed pairs, not row ids, for example
            // factoryEntityDeploy|del|f1-d1,f2-d2.
            String message = String.format("factoryEntityDeploy|del|%s", idStr);

            redis.call("publish", "iiot:queue:data:model", message);
        }

        return result;

    }

    public void initMapCache(RecordSet rs) {

        // No filter and a very large limit from offset 0 load all stored pairs in one call.
        List<Map<String, Object>> mapList = rs.search(null, Arrays.asList("factory_entity_id", "deploy_entity_id"), 100000000, 0, "");

        initDeployMap(rs, mapList);

    }

    /**
     * Only adds entries and never clears the map, so repeated calls merge; a duplicate pair
     * collapses in its set.
     */
    public void initDeployMap(RecordSet rs, List<Map<String, Object>> valuesList) {

        if (Objects.isNull(valuesList) || valuesList.isEmpty()) {
            return;
        }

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
     * Returns a new empty set for a blank id, otherwise the live cached set, or null when the
     * factory entity has no deployments.
     */
    public Set<String> getEntityIds(RecordSet rs, String id) {

        if (StringUtils.isBlank(id)) {
            return new HashSet<>();
        }

        return deployMap.get(id);

    }

    public String get_deploy_entity_name(RecordSet rs, String propertyName) {

        String deployEntityId = rs.getStr("deploy_entity_id");

        // find yields null when no entity matches, and the return turns that into an empty string.
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", deployEntityId), 1, 0, "");

        return Objects.isNull(entityRs) ? "" : entityRs.getStr("name");
    }

    public String get_deploy_entity_type(RecordSet rs, String propertyName) {

        String deployEntityId = rs.getStr("deploy_entity_id");

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", deployEntityId), 1, 0, "");

        return Objects.isNull(entityRs) ? "" : entityRs.getStr("entity_type");

    }

}
