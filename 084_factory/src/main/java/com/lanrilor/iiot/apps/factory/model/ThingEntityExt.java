/*
 * Extends the thing-entity model with factory entities, which are thing entities whose entity_type
 * is 4. Each one is paired with its own thing model, and that model's "parents" attribute records
 * where the entity sits in the factory hierarchy. Creation, deletion, the tree and the
 * ancestor/descendant queries all rebuild the hierarchy the same way: each entity's model's parent
 * model is mapped back to the entity that uses it. Deployed entities are linked through
 * iiot_factory_entity_deploy rows, and the static maps on FactoryEntityDeploy are read as a shared
 * cache of deployments and online factories. Online status is recomputed after a 5-second delay
 * and written through tag-value, Redis-queue and time-series calls.
 */
package com.lanrilor.iiot.apps.factory.model;

import com.lanrilor.iiot.apps.factory.common.ModelUtil;
import com.lanrilor.iiot.apps.factory.common.PropertyUtil;
import com.lanrilor.iiot.apps.factory.common.datacache.CacheManager;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Registered under the same name as its parent model, so these members join the existing
 * iiot_thing_entity model. entity_deploys holds the deployment rows, and parent_id is not stored
 * but computed by getParentFactoryEntity on read.
 */
@Model(name = "iiot_thing_entity",
       parent = "iiot_thing_entity",
       type = Model.ModelType.Buss,
       isAutoLog = Bool.True,
       displayFormat = "{name}")
public class ThingEntityExt extends BaseModel<ThingEntityExt> {

    // 部署实体
    @Property(displayName = "部署物实体")
    @OneToMany
    private List<FactoryEntityDeploy> entity_deploys;

    // 父节点（工厂实体）
    @Property(displayName = "父节点（工厂实体）",
              store = false,
              readonly = true,
              computeMethod = "getParentFactoryEntity")
    private String parent_id;

    /**
     * Checks every record before deleting any, so a single deployed entity stops the whole batch
     * and nothing is removed.
     */
    @Override
    public boolean delete(RecordSet rs) {
        // 物实体删除前，检查是否已被工厂实体部署，已部署时报错
        for (RecordSet recordSet : rs) {
            // Only one matching deployment is needed to block deletion, hence the limit of 1.
            RecordSet deployCheck =
                    rs.getMeta().get("iiot_factory_entity_deploy").find(Filter.equal("deploy_entity_id", recordSet.getId()), 1, 0, "");
            if (Objects.nonNull(deployCheck) && deployCheck.any()) {
                // The factory entity is itself a thing entity, so it is browsed on this same model
                // to get its name for the message.
                String factoryEntityName = rs.browse(deployCheck.getStr("factory_entity_id")).getStr("name");
                throw new AppException(String.format("实体【%s】已被工厂实体【%s】部署，请移除后再删除", recordSet.getStr("name"), factoryEntityName));
            }
        }
        // Reached only once no record in the set is deployed, and then hands over to the inherited
        // delete.
        return (Boolean) rs.callSuper(ThingEntityExt.class, "delete");
    }

    /**
     * Computes parent_id as a label/value map from the "parents" value of the entity's thing
     * model. The literal factory_model marks a root and yields label 无 with value factory_model.
     * Otherwise the first entity whose model_id equals that parent model is the parent. Example:
     * entity B uses model m2, whose parents is m1, and entity A uses m1, so B gets A's name as
     * label and A's id as value.
     */
    public Map<String, Object> getParentFactoryEntity(RecordSet rs, String propertyName) {
        Map<String, Object> result = new HashMap<>();
        // 获取当前实体的物模型ID
        String modelId = rs.getStr("model_id");
        // 获取该物模型的父物模型ID
        String parentModelId = rs.getMeta().get("iiot_thing_model").browse(modelId).getStr("parents");
        // 根据父物模型查询该实体
        if ("factory_model".equals(parentModelId)) {
            result.put("label", "无");
            result.put("value", "factory_model");
        } else {
            RecordSet parentEntity = rs.find(Filter.equal("model_id", parentModelId), 1, 0, "");
            result.put("label", parentEntity.getStr("name"));
            result.put("value", parentEntity.getId());
        }
        return result;
    }

    /**
     * Expects exactly one record. Deletion is refused while any thing model names this entity's
     * model as its parent, because that means a child factory entity still hangs below it.
     * Otherwise the entity, its own thing model and every deployment row under it are removed, in
     * that order. The entity delete goes through the delete override above, so it also fails if
     * this entity is itself deployed somewhere.
     */
    @MethodService(description = "删除工厂实体")
    public boolean deleteFactoryEntity(RecordSet rs) {
        // 删除工厂实体，需要删除实体、物模型、部署
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数异常，需传递参数个数为1");
        }
        String factoryEntityId = rs.getId();
        List<Map<String, Object>> entityList = rs.search(Filter.equal("id", factoryEntityId),
                Collections.singletonList("model_id"), 1, 0, "");
        String modelId = (String) entityList.get(0).get("model_id");
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");

        // A single child model is enough to block deletion, hence the limit of 1.
        RecordSet existsChildren = modelRs.find(Filter.equal("parents", modelId), 1, 0, "");
        if (Objects.nonNull(existsChildren) && existsChildren.any()) {
            throw new AppException("当前实体已被继承，无法删除");
        }

        // 1、删除实体
        rs.getMeta().get("iiot_thing_entity").call("delete", rs);
        // 2、删除物模型
        modelRs.call("delete", modelRs.browse(modelId));
        // 3、删除部署
        RecordSet deploys = rs.getMeta().get("iiot_factory_entity_deploy").
                find(Filter.equal("factory_entity_id", factoryEntityId), 1000000, 0, "");
        // Deployments are fetched with a very large limit so that every row under this factory
        // entity goes in one delete call.
        if (Objects.nonNull(deploys) && deploys.any()) {
            deploys.delete();
        }
        return true;
    }

    /**
     * Builds a flat list for a tree view. Factory entities come first, each with parent_id, icon,
     * model_name, model_type, type factoryEntity and is_deploy_entities. They are followed by one
     * node per deployment, with type deployEntity and the owning factory entity as parent_id.
     * Nesting is left to the consumer, which links nodes by parent_id.
     */
    @MethodService(description = "获取工厂实体树")
    public List<Map<String, Object>> getFactoryEntityTree(RecordSet rs) {
        List<Map<String, Object>> resultTree = new ArrayList<>();
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4),
                Arrays.asList("name", "model_id"), 1000000, 0, "");
        // With no factory entities the deployment nodes are skipped as well, since they would have
        // no parent to hang from.
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            return resultTree;
        }

        // 获取所有实体的模型ID
        List<String> modelIds = entityMapList.stream().map(m -> (String) m.get("model_id")).distinct().collect(Collectors.toList());
        // 获取原始模型列表
        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        // Resolves each distinct model once through ModelUtil.getOriginalModelById rather than
        // once per entity.
        for (String modelId : modelIds) {
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
            modelMetaMap.put(modelId, modelMeta);
        }

        // 组装树结构
        for (Map<String, Object> entityMap : entityMapList) {
            // 获取父节点ID
            String modelId = (String) entityMap.get("model_id");
            // 获取该模型的父模型
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            String parentModelId = modelMeta.getAttrAsStr("parents");
            // 获取该父模型ID查询实体列表，筛选符合的实体
            Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
            // The id key is read from each search row alongside the requested name and model_id.
            String parentId = parentOptional.isPresent() ? (String) parentOptional.get().get("id") : null;
            entityMap.put("parent_id", parentId);
            // 设置图标
            if (StringUtils.isBlank(parentId)) {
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
            entityMap.put("model_name", modelMeta.getAttr("name"));
            entityMap.put("model_type", modelMeta.getAttr("model_type"));
            entityMap.put("type", "factoryEntity");
            // is_deploy_entities is true whenever the shared FactoryEntityDeploy.deployMap holds
            // this id as a key, whatever the contents of its set.
            String factoryEntityId = (String) entityMap.get("id");
            entityMap.put("is_deploy_entities",
                    FactoryEntityDeploy.deployMap.containsKey(factoryEntityId));
        }
        resultTree.addAll(entityMapList);

        // 查询部署的实体
        List<Map<String, Object>> deployMapList = rs.getMeta().get("iiot_factory_entity_deploy")
                .search(null, Collections.singletonList("*"), 10000000, 0, "");
        // 组装部署的实体
        if (Objects.isNull(deployMapList) || deployMapList.isEmpty()) {
            return resultTree;
        }

        // Deployment rows come from the table, not from deployMap, and each becomes a leaf node
        // whose id is the deployed entity's id.
        for (Map<String, Object> deployMap : deployMapList) {
            // 跳过缺少部署实体类型的记录
            if (Objects.isNull(deployMap.get("deploy_entity_type"))) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("id", deployMap.get("deploy_entity_id"));
            map.put("name", deployMap.get("deploy_entity_name"));
            map.put("parent_id", deployMap.get("factory_entity_id"));
            map.put("type", "deployEntity");
            Map<String, String> iconMap = new HashMap<>();
            // deploy_entity_type "1" selects one icon, and any other non-null value selects the
            // other.
            if ("1".equals(deployMap.get("deploy_entity_type"))) {
                iconMap.put("font", "iconfont icon-shebei1");
            } else {
                iconMap.put("font", "iconfont icon-wangguan");
            }
            map.put("icon", iconMap);
            resultTree.add(map);
        }
        return resultTree;
    }

    /**
     * Returns every factory entity below the given one, at any depth, followed by every entity
     * deployed directly under it. The deployed entities are reshaped to id, name and model_id so
     * that both parts share one row format. Example: with A→B→C and D deployed under A, a call for
     * A returns B, C and then D.
     */
    @MethodService(description = "获取当前工厂实体可选择透传的节点列表")
    public List<Map<String, Object>> getPassThroughEntities(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数异常，需传递参数个数为1");
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // 获取当前工厂实体ID
        String factoryEntityId = rs.getId();

        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4),
                Arrays.asList("name", "model_id"), 1000000, 0, "");
        // With no factory entities the descendant part stays empty, but deployed entities are
        // still collected below.
        if (!Objects.isNull(entityMapList) && !entityMapList.isEmpty()) {
            // 获取所有实体的模型ID
            List<String> modelIds = entityMapList.stream().map(m -> (String) m.get("model_id")).distinct().collect(Collectors.toList());
            // 获取原始模型列表
            Map<String, ModelMeta> modelMetaMap = new HashMap<>();
            for (String modelId : modelIds) {
                ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
                modelMetaMap.put(modelId, modelMeta);
            }

            // 组装树结构
            for (Map<String, Object> entityMap : entityMapList) {
                // 获取父节点ID
                String modelId = (String) entityMap.get("model_id");
                // 获取该模型的父模型
                ModelMeta modelMeta = modelMetaMap.get(modelId);
                String parentModelId = modelMeta.getAttrAsStr("parents");
                // 获取该父模型ID查询实体列表，筛选符合的实体
                Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
                String parentId = parentOptional.isPresent() ? (String) parentOptional.get().get("id") : null;
                entityMap.put("parent_id", parentId);
            }
            // 查询出当前工厂实体的子实体
            List<Map<String, Object>> childEntities = getChildEntities(entityMapList, factoryEntityId);
            if (!Objects.isNull(childEntities) && !childEntities.isEmpty()) {
                result.addAll(childEntities);
            }
        }

        // 查询该工厂实体部署的实体
        List<Map<String, Object>> deployList = rs.getMeta().get("iiot_factory_entity_deploy")
                .search(Filter.equal("factory_entity_id", factoryEntityId),
                        Arrays.asList("deploy_entity_id", "deploy_entity_name"), 10000, 0, "");
        // 查询实体的model_id
        if (!Objects.isNull(deployList) && !deployList.isEmpty()) {
            // model_id for the deployed entities comes from one batched search over their distinct
            // ids instead of one lookup per deployment.
            List<String> deployEntityIds = deployList.stream().map(u -> (String) u.get("deploy_entity_id")).distinct().collect(Collectors.toList());
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity")
                    .search(Filter.in("id", deployEntityIds), Collections.singletonList("model_id"), 100000, 0, "");
            // 格式对齐
            List<Map<String, Object>> convertedList = new ArrayList<>();
            for (Map<String, Object> deploy : deployList) {
                Map<String, Object> convertedDeploy = new HashMap<>();
                String entityId = (String) deploy.get("deploy_entity_id");
                convertedDeploy.put("id", entityId);
                // name is added only when the row carries that key. model_id is set for every row
                // and is null when the deployed entity was not found.
                if (deploy.containsKey("deploy_entity_name")) {
                    convertedDeploy.put("name", deploy.get("deploy_entity_name"));
                }
                // 查找匹配的实体并获取其 model_id
                Optional<Object> modelOptional = entityList.stream().filter(u -> u.get("id").equals(entityId)).map(u -> u.get("model_id")).findFirst();
                convertedDeploy.put("model_id", modelOptional.isPresent() ? modelOptional.get() : null);
                convertedList.add(convertedDeploy);
            }
            result.addAll(convertedList);
        }
        return result;
    }

    /*遍历实体列表，找到指定父实体的所有子节点*/
    private List<Map<String, Object>> getChildEntities(List<Map<String, Object>> entityMapList, String entityId) {
        List<Map<String, Object>> childEntities = new ArrayList<>();
        for (Map<String, Object> entity : entityMapList) {
            String id = (String) entity.get("id");
            String parentId = (String) entity.get("parent_id");
            // entityId is the receiver, so a null parent_id simply fails the match.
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

    /**
     * Mutates each map in valuesList and then creates all entities in one call, so the caller's
     * maps come back filled with model_id and the other defaults. For each map a new thing model
     * is created first, named with a generated id, with model_type "4" and parents set to the
     * parent entity's model id. This per-entity model is what the hierarchy lookups later walk.
     */
    @MethodService(description = "创建工厂实体")
    public RecordSet createFactoryEntity(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 对valuesList进行遍历，查找出parent_id，获取父节点的model_id，创建物模型，物模型的名称为随机生成的ID
        for (Map<String, Object> entityMap : valuesList) {
            // 获取父节点ID
            String parentId = (String) entityMap.get("parent_id");
            String modelId = null;
            // The literal factory_model as parent_id marks a root and is used directly as the new
            // model's parent, which getParentFactoryEntity later reads back as the root marker.
            if ("factory_model".equals(parentId)) {
                // 根工厂实体
                modelId = parentId;
            } else {
                // For a nested entity the parent must already exist, because its model_id is read
                // by browsing parent_id.
                modelId = rs.browse(parentId).getStr("model_id");
            }
            // 创建物模型，物模型的名称为随机生成的ID
            String finalModelId = modelId;
            Map<String, Object> modelMap = new HashMap<String, Object>() {{
                put("name", IdGenerator.nextId());
                put("model_type", "4");
                put("parents", finalModelId);
                put("category", Collections.singletonList(Collections.singletonList("iiot_category_all")));
                put("is_enable", "1");
                put("offline_monitor", 300);
                put("report_time_unit", "millisecond");
                put("report_time_config", "2");
                put("is_auto_register", false);
            }};
            RecordSet createResult = rs.getMeta().get("iiot_thing_model").create(modelMap);
            // Connection credentials start empty, groups start as an empty list, and message_mark
            // copies the caller's mark value.
            entityMap.put("conn_account", "");
            entityMap.put("conn_password", "");
            entityMap.put("model_id", createResult.getId());
            entityMap.put("group_id", new ArrayList<>());
            entityMap.put("message_mark", entityMap.get("mark"));
        }
        // Creates the whole batch at once, after all models exist.
        RecordSet result = rs.create(valuesList);
        return result;
    }

    /**
     * Returns the union of all ancestors of the given factory entities. It rebuilds parent links
     * the same way as the tree methods and then walks parent_id upwards. The input ids are not
     * included unless one is an ancestor of another. Example: with C→B→A, input [C] gives {B, A};
     * an empty input or no factory entities gives an empty set.
     */
    @MethodService(description = "根据工厂实体ID，获取所有父级工厂实体ID列表")
    public Set<String> getParentFactoryEntityIds(RecordSet rs, List<String> factoryEntityIds) {
        Set<String> result = new HashSet<>();
        // 查询出所有工厂实体
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4),
                Arrays.asList("name", "model_id"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            return result;
        }

        // 获取所有实体的模型ID
        List<String> modelIds = entityMapList.stream().map(m -> (String) m.get("model_id")).distinct().collect(Collectors.toList());
        // 获取原始模型列表
        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        for (String modelId : modelIds) {
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
            modelMetaMap.put(modelId, modelMeta);
        }

        // 组装树结构
        for (Map<String, Object> entityMap : entityMapList) {
            // 获取父节点ID
            String modelId = (String) entityMap.get("model_id");
            // 获取该模型的父模型
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            String parentModelId = modelMeta.getAttrAsStr("parents");
            // 获取该父模型ID查询实体列表，筛选符合的实体
            Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
            String parentId = parentOptional.isPresent() ? (String) parentOptional.get().get("id") : null;
            entityMap.put("parent_id", parentId);
        }
        // 实体不存在父接点情况，parent_id为null
        Set<String> parentEntityIds = getParentEntities(entityMapList, factoryEntityIds);
        return parentEntityIds;
    }

    /**
     * For each id, follows findParentId until it returns blank, and the Set merges ancestors
     * shared by several inputs.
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

    /**
     * Returns the first non-blank parent_id for the entity, or an empty string when the entity is
     * unknown or a root, which ends the upward walk.
     */
    private String findParentId(List<Map<String, Object>> entityMapList, String entityId) {
        return entityMapList.stream()
                .filter(map -> entityId.equals(map.get("id")))
                .map(map -> (String) map.get("parent_id"))
                .filter(parentId -> StringUtils.isNotBlank(parentId))
                .findFirst().orElse("");
    }

    /**
     * Uses the same hierarchy rebuild as getFactoryEntityTree and returns the ids of every
     * descendant of the given factory entity, or an empty set when it has none.
     * updateFactoryEntityOnlineStatus calls it by name through rs.call.
     */
    public Set<String> getChildFactoryEntityIds(RecordSet rs, String factoryEntityId) {
        Set<String> result = new HashSet<>();
        // 查询子实体
        Map<String, Object> arguments = rs.getMeta().getArguments();
        arguments.put("useDisplayForModel", false);
        rs.getMeta().setArguments(arguments);
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4),
                Arrays.asList("name", "model_id"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            return result;
        }

        // 获取所有实体的模型ID
        List<String> modelIds = entityMapList.stream().map(m -> (String) m.get("model_id")).distinct().collect(Collectors.toList());
        // 获取原始模型列表
        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        for (String modelId : modelIds) {
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
            modelMetaMap.put(modelId, modelMeta);
        }

        // 组装树结构
        for (Map<String, Object> entityMap : entityMapList) {
            // 获取父节点ID
            String modelId = (String) entityMap.get("model_id");
            // 获取该模型的父模型
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            String parentModelId = modelMeta.getAttrAsStr("parents");
            // 获取该父模型ID查询实体列表，筛选符合的实体
            Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
            String parentId = parentOptional.isPresent() ? (String) parentOptional.get().get("id") : null;
            entityMap.put("parent_id", parentId);
        }
        // 查询指定实体，是否存在子实体
        List<Map<String, Object>> childEntities = getChildEntities(entityMapList, factoryEntityId);
        if (!Objects.isNull(childEntities) && !childEntities.isEmpty()) {
            List<String> ids = childEntities.stream().map(u -> (String)u.get("id")).collect(Collectors.toList());
            result.addAll(ids);
        }
        return result;
    }

    /**
     * Debounces online-status recalculation. The first call for an id records the time in
     * CacheManager.factoryEntityStatusUpdateQueue and schedules updateFactoryEntityOnlineStatus to
     * run 5000 ms later through iiot_task_scheduler. Further calls return at once while the id
     * sits in the queue. The scheduled run removes the id at its end, so calls in the meantime
     * collapse into one update.
     */
    public void checkFactoryFactoryEntityOnlineStatus(RecordSet rs, String factoryEntityId) {
        if (CacheManager.factoryEntityStatusUpdateQueue.containsKey(factoryEntityId)) {
            return;
        }
        CacheManager.factoryEntityStatusUpdateQueue.put(factoryEntityId, System.currentTimeMillis());
        // 延迟5秒执行该工厂实体的在线状态更新
        String jobName = "thingEntity.checkFactoryFactoryEntityOnlineStatus";
        rs.getMeta().get("iiot_task_scheduler")
                .call("delay_with_args", jobName, "iiot_thing_entity",
                        "updateFactoryEntityOnlineStatus",
                        factoryEntityId, 5000L, null);
    }

    /**
     * A factory entity counts as online when any entity in its deployMap set has sie_online "1",
     * or, failing that, when any descendant factory entity is in
     * FactoryEntityDeploy.onlineFactoryIds. A write happens only when that result differs from the
     * entity's current membership in onlineFactoryIds: "1" when it goes online, "2" when it goes
     * offline.
     */
    public void updateFactoryEntityOnlineStatus(RecordSet rs, String factoryEntityId) {
        // 获取实体对应所部署的实体，是否有存在在线状态
        boolean haveOnline = false;
        // 查询工厂实体所部署实体是否有在线
        Set<String> deploys = FactoryEntityDeploy.deployMap.get(factoryEntityId);
        if (!Objects.isNull(deploys) && !deploys.isEmpty()) {
            // The limit is 1 because only the existence of one online deployed entity matters.
            List<Map<String, Object>> onlineDeployEntityMapList = rs.search(Filter.AND(
                            Filter.in("id", deploys),
                            Filter.equal("sie_online", "1")),
                    Collections.singletonList("id"), 1, 0, "");
            if (!Objects.isNull(onlineDeployEntityMapList) && !onlineDeployEntityMapList.isEmpty()) {
                haveOnline = true;
            }
        }
        // 部署实体均不在线时，查询子工厂实体是否存在在线
        if (!haveOnline) {
            // 查询出子实体是否存在在线
            Set<String> childFactoryEntityIds = (Set<String>)rs.call("getChildFactoryEntityIds", factoryEntityId);
            // For descendants, only their membership in onlineFactoryIds is read; their own
            // deployments are not searched here.
            if (childFactoryEntityIds != null && !childFactoryEntityIds.isEmpty()) {
                for (String childFactoryEntityId : childFactoryEntityIds) {
                    if (FactoryEntityDeploy.onlineFactoryIds.contains(childFactoryEntityId)) {
                        haveOnline = true;
                        break;
                    }
                }
            }
        }
        // 状态变化，更新当前节点的在线状态
        if (haveOnline) {
            if (!FactoryEntityDeploy.onlineFactoryIds.contains(factoryEntityId)) {
                updateEntityOnlineStatus(rs, factoryEntityId, "1");
            }
        } else {
            if (FactoryEntityDeploy.onlineFactoryIds.contains(factoryEntityId)) {
                updateEntityOnlineStatus(rs, factoryEntityId, "2");
            }
        }
        // Cleared last, so that the next check call for this id can schedule a new run.
        CacheManager.factoryEntityStatusUpdateQueue.remove(factoryEntityId);
    }

    /**
     * Writes a new sie_online value to three places with one timestamp: the tag-value store, the
     * Redis hash queue and the time-series store. Nothing is written if the entity has no existing
     * sie_online tag value.
     */
    private void updateEntityOnlineStatus(RecordSet rs, String entityId, String onlineStatus) {
        // 更新当前节点在线状态
        long ts = System.currentTimeMillis();
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        RecordSet sie_online = (RecordSet)rs.getMeta().get("iiot_thing_entity_tagvalue")
                .call("getTagValue", entityId, "sie_online");
        if (sie_online == null || !sie_online.any()) {
            return;
        }
        // writeValue returns a record that carries old_value and value, and these feed the Redis
        // entry built below.
        RecordSet finalSie_online = (RecordSet)rs.getMeta().get("iiot_thing_entity_tagvalue").
                call("writeValue", PropertyUtil.getPropertyById(rs, modelId, "sie_online"),
                        entityId, "sie_online", onlineStatus, ts, ts, "good");
        rs.getMeta().get("redis_utils").call("putToHashQueue", entityId, "sie_online", new HashMap<String, Object>() {{
            put("old_value", finalSie_online.get("old_value"));
            put("value", finalSie_online.get("value"));
            put("ts", ts);
            put("old_basic_ts", "old_basic_ts");
            put("cloud_ts", ts);
            put("qs", "good");
        }});
        // The time-series record uses the same ts for every timestamp argument and quality good,
        // matching the tag-value write above.
        rs.getMeta().get("time_series_store").call("storeTagValue", ts, ts, entityId, "sie_online", ts, "good", onlineStatus);
    }
}
