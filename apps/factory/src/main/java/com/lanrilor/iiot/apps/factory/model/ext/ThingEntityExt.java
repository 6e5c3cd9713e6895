package com.lanrilor.iiot.apps.factory.model.ext;

import com.lanrilor.iiot.apps.factory.common.ModelUtil;
import com.lanrilor.iiot.apps.factory.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.factory.model.FactoryEntityDeploy;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_thing_entity", parent = "iiot_thing_entity", type = Model.ModelType.Buss, isAutoLog = Bool.True,
        displayFormat = "{name}")
public class ThingEntityExt extends BaseModel<ThingEntityExt> {
    private final static Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

    @Property(displayName = "部署物实体")
    @OneToMany
    private List<FactoryEntityDeploy> entity_deploys;
    @Property(displayName = "父节点（工厂实体）")
    private String parent_factory_id;
    @Property(displayName = "父节点（工厂实体）", store = false, computeMethod = "getParentFactoryEntity")
    private String parent_id;

    @MethodService(description = "修复工厂实体数据，将模型继承更换为实体继承")
    public boolean repairData(RecordSet rs) {
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id", "parent_factory_id"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            return true;
        }
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");

        List<Map<String, Object>> entityUpdataList = new ArrayList<>();
        for (Map<String, Object> entityMap : entityMapList) {
            String entityId = (String) entityMap.get("id");
            String modelId = (String) entityMap.get("model_id");
            String parentEntityId = (String) entityMap.get("parent_factory_id");
            // Entities that already have a parent_factory_id are left as they are, so running the
            // repair again does not change them.
            if (StringUtils.isNotBlank(parentEntityId)) {
                continue;
            }
            RecordSet modelInfo = modelRs.browse(modelId);
            String modelParentId = modelInfo.getStr("parents");
            if ("factory_model".equals(modelParentId)) {
                continue;
            } else {
                Optional<Map<String, Object>> parentOptional =
                        entityMapList.stream().filter(u -> u.get("model_id").equals(modelParentId)).findFirst();
                if (parentOptional.isPresent()) {
                    String eid = parentOptional.get().get("id").toString();
                    entityUpdataList.add(new HashMap<String, Object>() {{
                        put("id", entityId);
                        put("parent_factory_id", eid);
                    }});
                }
            }
        }
        // Parent links are written before the model parents are reset below, because the loop
        // above read the old model parents to find each entity's parent entity.
        if (CollectionUtils.isNotEmpty(entityUpdataList)) {
            for (Map<String, Object> entityMap : entityUpdataList) {
                String entityId = (String) entityMap.get("id");
                rs.browse(entityId).update(entityMap);
            }
        }
        List<String> modelIds = entityMapList.stream().map(u -> (String) u.get("model_id")).collect(Collectors.toList());
        for (String modelId : modelIds) {
            // Goes through callSuper rather than a plain update so this class's own handling is
            // bypassed; every factory entity's model, including those just re-parented above, ends
            // with parents set to "factory_model".
            modelRs.browse(modelId).callSuper(ThingEntityExt.class, "update", new HashMap<String, Object>() {{
                put("id", modelId);
                put("parents", "factory_model");
            }});
        }
        return true;
    }

    /**
     * Refuses to delete any entity that is still deployed under a factory entity; the check runs
     * over the whole set before anything is deleted, so one deployed record blocks the entire
     * batch.
     */
    public boolean delete(RecordSet rs) {
        for (RecordSet recordSet : rs) {
            RecordSet deployCheck = rs.getMeta().get("iiot_factory_entity_deploy")
                    .find(Filter.equal("deploy_entity_id", recordSet.getId()), 1, 0, "");
            if (deployCheck != null && deployCheck.any()) {
                String factoryEntityName = rs.browse(deployCheck.getStr("factory_entity_id")).getStr("name");
                throw new AppException(String.format("实体【%s】已被工厂实体【%s】部署，请移除后再删除", recordSet.getStr("name"), factoryEntityName));
            }
        }
        return (boolean) rs.callSuper(ThingEntityExt.class, "delete");
    }


    public Object getParentFactoryEntity(RecordSet rs, String propertyName) {
        // When the useDisplayForModel argument is true the value is a label/value map for display;
        // otherwise it is the raw parent_factory_id string. A blank parent maps to the
        // "factory_model" root with label "无".
        if (rs.getMeta().getArguments().get("useDisplayForModel") != null && (boolean) rs.getMeta().getArguments().get("useDisplayForModel")) {
            Map<String, Object> result = new HashMap<>();
            String parentFactoryId = rs.getStr("parent_factory_id");
            if (StringUtils.isBlank(parentFactoryId) || "factory_model".equals(parentFactoryId)) {
                result.put("label", "无");
                result.put("value", "factory_model");
            } else {
                RecordSet parentEntity = rs.browse(parentFactoryId);
                result.put("label", parentEntity.getStr("name"));
                result.put("value", parentEntity.getId());
            }
            return result;
        } else {
            return rs.getStr("parent_factory_id");
        }
    }

    @MethodService(description = "删除工厂实体")
    public boolean deleteFactoryEntity(RecordSet rs) {
        // Exactly one record is required, because the entity id and its model id are read from a
        // single row.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数异常，需传递参数个数为1");
        }
        String factoryEntityId = rs.getId();
        List<Map<String, Object>> entityList = rs.search(Filter.equal("id", factoryEntityId), Collections.singletonList("model_id"), 1, 0, "");
        String modelId = (String) entityList.get(0).get("model_id");

        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");

        // An entity that some other factory entity names as its parent_factory_id, or whose model
        // some other model names as its parent, cannot be deleted, so it is refused before
        // anything is removed.
        RecordSet existsChildren = rs.getMeta().get("iiot_thing_entity")
                .find(Filter.equal("parent_factory_id", factoryEntityId), 1, 0, "");
        if (Objects.isNull(existsChildren) || !existsChildren.any()) {
            existsChildren = modelRs.find(Filter.equal("parents", modelId), 1, 0, "");
        }
        if (!Objects.isNull(existsChildren) && existsChildren.any()) {
            throw new AppException("当前实体已被继承，无法删除");
        }
        // Order: the entity, then its own model, then its deploy links; the model was created
        // one-to-one for this entity by createFactoryEntity.
        rs.getMeta().get("iiot_thing_entity").call("delete", rs);
        modelRs.call("delete", modelRs.browse(modelId));


        RecordSet deploys = rs.getMeta().get("iiot_factory_entity_deploy")
                .find(Filter.equal("factory_entity_id", factoryEntityId), 1000000, 0, "");
        if (!Objects.isNull(deploys) && deploys.any()) {
            deploys.delete();
        }
        return true;
    }

    @MethodService(description = "获取工厂实体树")
    public List<Map<String, Object>> getFactoryEntityTree(RecordSet rs) {
        List<Map<String, Object>> resultTree = new ArrayList<>();
        //获取所有工厂实体
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id", "parent_id", "parent_factory_id"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(entityMapList)) {
            return resultTree;
        }
        //获取所有工厂实体对应的模型
        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        List<String> modelIds = entityMapList.stream().map(m -> (String) m.get("model_id")).distinct().collect(Collectors.toList());
        for (String modelId : modelIds) {
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
            modelMetaMap.put(modelId, modelMeta);
        }
        RecordSet entityDeployRs = rs.getMeta().get("iiot_factory_entity_deploy");
        //补充工厂实体
        for (Map<String, Object> entityMap : entityMapList) {
            String parentFactoryId = MapUtils.getString(entityMap, "parent_factory_id");
            String modelId = MapUtils.getString(entityMap, "model_id");
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            if (StringUtils.isBlank(parentFactoryId)) {
                Map<String, String> map = new HashMap<String, String>() {{
                    put("font", "iconfont icon-jituan");
                }};
                entityMap.put("icon", map);
            } else {
                Map<String, String> map = new HashMap<String, String>() {{
                    put("font", "iconfont icon-gongchang");
                }};
                entityMap.put("icon", map);
            }
            String parentId = MapUtils.getString(entityMap, "parent_id");
            // "factory_model" is the root marker, so it becomes a null parent_id and the node
            // shows as a top-level tree node.
            if ("factory_model".equals(parentId)) {
                entityMap.put("parent_id", null);
            }
            entityMap.put("model_name", modelMeta.getAttr("name"));
            entityMap.put("model_type", modelMeta.getAttr("model_type"));
            entityMap.put("type", "factoryEntity");

            String factoryEntityId = (String) entityMap.get("id");
            long deployEntityCount = entityDeployRs.count(Filter.equal("factory_entity_id", factoryEntityId));
            entityMap.put("is_deploy_entities", deployEntityCount > 0);
        }
        resultTree.addAll(entityMapList);

        //部署物实体
        List<Map<String, Object>> deployMapList = entityDeployRs.search(null, Collections.singletonList("*"), 10000000, 0, "");
        if (CollectionUtils.isNotEmpty(deployMapList)) {
            for (Map<String, Object> deployMap : deployMapList) {
                //跳过未设置部署物类型的记录
                if (Objects.isNull(deployMap.get("deploy_entity_type"))) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("id", deployMap.get("deploy_entity_id"));
                map.put("name", deployMap.get("deploy_entity_name"));
                map.put("parent_id", deployMap.get("factory_entity_id"));
                map.put("type", "deployEntity");
                Map<String, String> iconMap = new HashMap<>();
                if ("1".equals(deployMap.get("deploy_entity_type"))) {
                    iconMap.put("font", "iconfont icon-shebei1");
                } else {
                    iconMap.put("font", "iconfont icon-wangguan");
                }
                map.put("icon", iconMap);
                resultTree.add(map);
            }
        }
        return resultTree;
    }

    @MethodService(description = "获取当前工厂实体可选择透传的节点列表")
    public List<Map<String, Object>> getPassThroughEntities(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数异常，需传递参数个数为1");
        }
        List<Map<String, Object>> result = new ArrayList<>();

        String factoryEntityId = rs.getId();
        //获取所有工厂实体
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id", "parent_factory_id"), 1000000, 0, "");
        if (!Objects.isNull(entityMapList) && !entityMapList.isEmpty()) {
            List<String> modelIds = entityMapList.stream().map(m -> (String) m.get("model_id")).distinct().collect(Collectors.toList());
            //获取所有工厂实体对应模型
            Map<String, ModelMeta> modelMetaMap = new HashMap<>();
            for (String modelId : modelIds) {
                ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
                modelMetaMap.put(modelId, modelMeta);
            }

            //补充工厂实体的父节点
            for (Map<String, Object> entityMap : entityMapList) {
                String modelId = (String) entityMap.get("model_id");
                ModelMeta modelMeta = modelMetaMap.get(modelId);
                String parentModelId = modelMeta.getAttrAsStr("parents");
                Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
                String parentId = parentOptional.isPresent() ? (String) parentOptional.get().get("id") : null;
                entityMap.put("parent_id", parentId);
            }
            List<Map<String, Object>> childEntities = getChildEntities(entityMapList, factoryEntityId);
            if (!Objects.isNull(childEntities) && !childEntities.isEmpty()) {
                result.addAll(childEntities);
            }
        }

        List<Map<String, Object>> deployList = rs.getMeta().get("iiot_factory_entity_deploy")
                .search(Filter.equal("factory_entity_id", factoryEntityId), Arrays.asList("deploy_entity_id", "deploy_entity_name"), 10000, 0, "");
        if (!Objects.isNull(deployList) && !deployList.isEmpty()) {
            List<String> deployEntityIds = deployList.stream().map(u -> (String) u.get("deploy_entity_id")).distinct().collect(Collectors.toList());
            //获取部署物实体
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity")
                    .search(Filter.in("id", deployEntityIds), Collections.singletonList("model_id"), 100000, 0, "");
            List<Map<String, Object>> convertedList = new ArrayList<>();
            for (Map<String, Object> deploy : deployList) {
                Map<String, Object> convertedDeploy = new HashMap<>();
                String entityId = (String) deploy.get("deploy_entity_id");
                convertedDeploy.put("id", entityId);
                if (deploy.containsKey("deploy_entity_name")) {
                    convertedDeploy.put("name", deploy.get("deploy_entity_name"));
                }
                // A deploy whose entity was not found gets a null model_id instead of being
                // dropped.
                Optional<Object> modelOptional = entityList.stream().filter(u -> u.get("id").equals(entityId)).map(u -> u.get("model_id")).findFirst();
                convertedDeploy.put("model_id", modelOptional.isPresent() ? modelOptional.get() : null);
                convertedList.add(convertedDeploy);
            }
            result.addAll(convertedList);
        }
        return result;
    }

    /**
     * Depth-first collection of all descendants through parent_factory_id. A cycle in the links
     * would recurse without end.
     */
    private List<Map<String, Object>> getChildEntities(List<Map<String, Object>> entityMapList, String entityId) {
        List<Map<String, Object>> childEntities = new ArrayList<>();

        for (Map<String, Object> entity : entityMapList) {
            String id = (String) entity.get("id");
            String parentId = (String) entity.get("parent_factory_id");
            if (entityId.equals(parentId)) {
                childEntities.add(entity);
                List<Map<String, Object>> grandchildren = getChildEntities(entityMapList, id);
                if (!grandchildren.isEmpty()) {
                    childEntities.addAll(grandchildren);
                }
            }
        }

        return childEntities;
    }

    @MethodService(description = "创建工厂实体")
    public RecordSet createFactoryEntity(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> entityMap : valuesList) {
            String parentId = (String) entityMap.get("parent_id");
            Map<String, Object> modelMap = new HashMap<String, Object>() {{
                put("name", IdGenerator.nextId());
                put("model_type", "4");
                put("parents", "factory_model");
                put("category", Collections.singletonList(Collections.singletonList("iiot_category_all")));
                put("is_enable", "1");
                put("offline_monitor", 300);
                put("report_time_unit", "millisecond");
                put("report_time_config", "2");
                put("is_auto_register", false);
            }};
            RecordSet createResult = rs.getMeta().get("iiot_thing_model").create(modelMap);
            // The incoming parent_id is stored as parent_factory_id, the persisted parent link.
            entityMap.put("parent_factory_id", parentId);
            entityMap.put("conn_account", "");
            entityMap.put("conn_password", "");
            entityMap.put("model_id", createResult.getId());
            entityMap.put("group_id", new ArrayList<>());
            entityMap.put("mark", IdGenerator.nextId());
        }
        return rs.create(valuesList);
    }

    @MethodService(description = "根据工厂实体ID，获取所有父级工厂实体ID列表")
    public Set<String> getParentFactoryEntityIds(RecordSet rs, List<String> factoryEntityIds) {
        Set<String> result = new HashSet<>();
        //获取所有工厂实体
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id", "parent_factory_id"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            return result;
        }
        List<String> modelIds = entityMapList.stream().map(m -> (String) m.get("model_id")).distinct().collect(Collectors.toList());
        //获取所有工厂实体对应模型
        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        for (String modelId : modelIds) {
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
            modelMetaMap.put(modelId, modelMeta);
        }

        //补充工厂实体的父节点
        for (Map<String, Object> entityMap : entityMapList) {
            String modelId = (String) entityMap.get("model_id");
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            String parentModelId = modelMeta.getAttrAsStr("parents");
            Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
            String parentId = parentOptional.isPresent() ? (String) parentOptional.get().get("id") : null;
            entityMap.put("parent_id", parentId);
        }
        return getParentEntities(entityMapList, factoryEntityIds);
    }

    /**
     * Walks each id up through parent_factory_id until a blank parent; the start ids themselves are not
     * added. A cycle in parent_factory_id would loop forever.
     */
    private Set<String> getParentEntities(List<Map<String, Object>> entityMapList, List<String> entityIds) {
        Set<String> parentIds = new HashSet<>();

        entityIds.forEach(entityId -> {
            String parentId = findParentId(entityMapList, entityId);
            while (StringUtils.isNotBlank(parentId)) {
                parentIds.add(parentId);
                parentId = findParentId(entityMapList, parentId);
            }
        });

        return parentIds;
    }

    private String findParentId(List<Map<String, Object>> entityMapList, String entityId) {
        return entityMapList.stream()
                .filter(map -> entityId.equals(map.get("id")))
                .map(map -> (String) map.get("parent_factory_id"))
                .filter(parentId -> StringUtils.isNotBlank(parentId))
                .findFirst()
                .orElse("");
    }

    public Set<String> getChildFactoryEntityIds(RecordSet rs, String factoryEntityId) {
        Set<String> result = new HashSet<>();
        Map<String, Object> arguments = rs.getMeta().getArguments();
        // Forces parent_id to compute as a plain string instead of a label map during this search;
        // the argument map is changed on the shared Meta and is not restored afterwards.
        arguments.put("useDisplayForModel", false);
        rs.getMeta().setArguments(arguments);
        //获取所有工厂实体
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id", "parent_factory_id"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            return result;
        }
        List<String> modelIds = entityMapList.stream().map(m -> (String) m.get("model_id")).distinct().collect(Collectors.toList());
        //获取所有工厂实体对应模型
        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        for (String modelId : modelIds) {
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
            modelMetaMap.put(modelId, modelMeta);
        }

        //补充工厂实体的父节点
        for (Map<String, Object> entityMap : entityMapList) {
            String modelId = (String) entityMap.get("model_id");
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            String parentModelId = modelMeta.getAttrAsStr("parents");
            Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
            String parentId = parentOptional.isPresent() ? (String) parentOptional.get().get("id") : null;
            entityMap.put("parent_id", parentId);
        }
        List<Map<String, Object>> childEntities = getChildEntities(entityMapList, factoryEntityId);
        if (!Objects.isNull(childEntities) && !childEntities.isEmpty()) {
            List<String> ids = childEntities.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            result.addAll(ids);
        }
        return result;
    }

    /**
     * 延时调度工厂实体在线状态更新，已在队列中则跳过
     */
    public void checkFactoryFactoryEntityOnlineStatus(RecordSet rs, String factoryEntityId) {
        // Debounce: while a check for this entity is pending, further calls are dropped, so a
        // burst of deploy status changes yields one delayed check 5000 ms later rather than one
        // per change.
        if (CacheManager.factoryEntityStatusUpdateQueue.containsKey(factoryEntityId)) {
            return;
        }
        // The marker goes in before the job is scheduled, so a concurrent call arriving meanwhile
        // sees it and returns; containsKey and put are two separate steps, so two calls can still
        // both pass in a narrow window.
        CacheManager.factoryEntityStatusUpdateQueue.put(factoryEntityId, System.currentTimeMillis());
        String jobName = "thingEntity.checkFactoryFactoryEntityOnlineStatus." + factoryEntityId;
        rs.getMeta().get("iiot_task_scheduler")
                .call("delay_with_args", jobName, "iiot_thing_entity",
                        "updateFactoryEntityOnlineStatus", factoryEntityId, 5000L, null);
    }

    /**
     * 延时执行，更新工厂实体的在线状态
     */
    public void updateFactoryEntityOnlineStatus(RecordSet rs, String factoryEntityId) {
        // Runs on a scheduler thread, so it builds its own Meta and binds it to the thread
        // context; the finally block must close it and clear the context, or the next job on this
        // thread sees a stale Meta.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            boolean haveOnline = false;
            Set<String> deploys = FactoryEntityDeploy.deployMap.get(factoryEntityId);
            if (!Objects.isNull(deploys) && !deploys.isEmpty()) {
                List<Map<String, Object>> onlineDeployEntityMapList = meta.get("iiot_thing_entity")
                        .search(Filter.AND(Filter.in("id", deploys), Filter.equal("sie_online", "1")),
                                Collections.singletonList("id"), 1, 0, "");
                if (!Objects.isNull(onlineDeployEntityMapList) && !onlineDeployEntityMapList.isEmpty()) {
                    haveOnline = true;
                }
            }
            // Child factory entities are consulted only when no direct deploy entity is online; a
            // child counts as online only if its id is already in onlineFactoryIds, so the result
            // depends on children having been updated first.
            if (!haveOnline) {
                Set<String> childFactoryEntityIds = (Set<String>) meta.get("iiot_thing_entity")
                        .call("getChildFactoryEntityIds", factoryEntityId);
                if (childFactoryEntityIds != null && !childFactoryEntityIds.isEmpty()) {
                    for (String childFactoryEntityId : childFactoryEntityIds) {
                        if (FactoryEntityDeploy.onlineFactoryIds.contains(childFactoryEntityId)) {
                            haveOnline = true;
                            break;
                        }
                    }
                }
            }
            // The write and the set change happen only on a transition, so repeated checks with an
            // unchanged state write nothing.
            if (haveOnline) {
                if (!FactoryEntityDeploy.onlineFactoryIds.contains(factoryEntityId)) {
                    logger.info("工厂实体{}已上线", factoryEntityId);
                    updateEntityOnlineStatus(meta, factoryEntityId, "1");
                    FactoryEntityDeploy.onlineFactoryIds.add(factoryEntityId);
                }
            } else {
                if (FactoryEntityDeploy.onlineFactoryIds.contains(factoryEntityId)) {
                    logger.info("工厂实体{}已下线", factoryEntityId);
                    updateEntityOnlineStatus(meta, factoryEntityId, "2");
                    FactoryEntityDeploy.onlineFactoryIds.remove(factoryEntityId);
                } else {
                    // Reached when nothing is online and the in-memory set does not hold this id,
                    // e.g. after a restart emptied the set; the stored property is read so an
                    // entity persisted as "在线" still gets taken offline.
                    Filter filter = Filter.equal("custom_property_id", "sie_online");
                    filter.and(Filter.equal("entity_id", factoryEntityId));
                    List<Map<String, Object>> searchResult = (List<Map<String, Object>>) meta.get("iiot_thing_property")
                            .call("searchNodeData", filter, new ArrayList<String>(
                                    Arrays.asList("custom_property_id", "value")), 1, 0, "");
                    //未查到在线状态记录时不处理
                    if (!CollectionUtils.isNotEmpty(searchResult)) {
                        return;
                    }
                    Map<String, Object> map = searchResult.get(0);
                    String value = (String) map.get("value");
                    if ("在线".equals(value)) {
                        logger.info("工厂实体{}执行下线", factoryEntityId);
                        updateEntityOnlineStatus(meta, factoryEntityId, "2");
                        FactoryEntityDeploy.onlineFactoryIds.remove(factoryEntityId);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("工厂实体{}更新在线状态异常", factoryEntityId, e);
        } finally {
            // Removing the id here, even after an exception or the early return, is what lets the
            // next status change schedule a new check; if this removal were skipped, the entity
            // would never be checked again.
            CacheManager.factoryEntityStatusUpdateQueue.remove(factoryEntityId);
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * 上下线属性写入
     */
    private void updateEntityOnlineStatus(Meta meta, String entityId, String onlineStatus) {
        // One timestamp serves as both the value time and the write time passed to writeValue2.
        long ts = System.currentTimeMillis();
        String modelId = (String) meta.get("iiot_thing_entity").call("getModelId", entityId);
        RecordSet sie_online = (RecordSet) meta.get("iiot_thing_entity_tagvalue")
                .call("getTagValue", entityId, "sie_online");
        //未创建在线状态属性时不写入
        if (sie_online == null || !sie_online.any()) {
            return;
        }
        ModelMeta modelMeta = ModelUtil.getModelById(meta, modelId);
        meta.get("iiot_thing_entity_tagvalue").call("writeValue2", modelMeta, entityId, "sie_online", onlineStatus, ts, ts);
    }
}
