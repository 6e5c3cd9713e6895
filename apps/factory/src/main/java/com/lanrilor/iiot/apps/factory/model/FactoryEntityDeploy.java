package com.lanrilor.iiot.apps.factory.model;

import com.lanrilor.iiot.apps.factory.common.FactoryConstant;
import com.lanrilor.iiot.apps.factory.common.ModelUtil;
import com.lanrilor.iiot.apps.factory.model.ext.ThingEntityExt;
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工厂实体与部署物实体.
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

    @Property(displayName = "部署实体名称", store = false)
    private String deploy_entity_name;

    @Property(displayName = "部署实体类型", store = false)
    private String deploy_entity_type;

    /**
     * Map<工厂实体ID，Set<部署实体ID>>
     */
    public static final Map<String, Set<String>> deployMap = new ConcurrentHashMap<>();

    /**
     * 在线的工厂id
     */
    public static final Set<String> onlineFactoryIds = new HashSet<>();

    /**
     * 创建新的工厂实体部署信息，返回成功创建的记录集.
     *
     * @param rs         记录集.
     * @param valuesList 包含工厂实体部署信息的列表.
     * @return 成功创建的工厂实体部署信息的记录集.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 循环给每条数据添加ID
        for (Map<String, Object> map : valuesList) {
            // Ids are set before the super create so the same maps can seed the cache and the
            // status check below with final data.
            map.put("id", IdGenerator.nextId());
        }

        RecordSet result = (RecordSet) rs.callSuper(FactoryEntityDeploy.class, "create", valuesList);
        // Flush and commit run before the cache and status updates, so the online check and the
        // peers reading the published message see the new rows.
        rs.getMeta().flush();
        rs.getMeta().commit();

        // 初始化缓存
        initDeployMap(rs, valuesList);

        // 重新初始化工厂的在线状态
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        for (Map<String, Object> valueMap : valuesList) {
            String factoryEntityId = (String) valueMap.get("factory_entity_id");
            // The status is rechecked once per inserted row, so a factory that appears in several
            // rows is checked several times.
            entityRs.call("checkFactoryFactoryEntityOnlineStatus", factoryEntityId);
        }

        // 集群环境发布订阅消息队列
        if (!"SINGLE".equals(FactoryConstant.DEPLOYMENT)) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            // Example message for two new records: "add|11,12".
            String idStr = StringUtils.join(result.getIds(), ",");
            String message = String.format("add|%s", idStr);
            redis.call("publish", "iiot:queue:data:factory", message);
        }

        return result;
    }


    /**
     * 查询工厂实体部署信息
     *
     * @param rs 记录集.
     * @return 包含工厂实体部署信息的映射列表.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(FactoryEntityDeploy.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(result)) {
            return result;
        }

        // 如果查询字段包含deploy_entity_name或deploy_entity_type，则需要获取部署实体名称和类型
        if (properties != null && (properties.contains("*") || properties.contains("deploy_entity_name") || properties.contains("deploy_entity_type"))) {
            result = transformEntityName(rs, result, properties);
        }
        return result;
    }

    /**
     * 删除工厂实体部署信息.
     *
     * @param rs 记录集.
     * @return 如果工厂实体部署信息成功删除，则返回true，否则返回false.
     */
    public boolean delete(RecordSet rs) {
        List<String> joinIds = new ArrayList<>();
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        for (RecordSet r : rs) {
            // 这里关闭显示处理
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", false);
            rs.getMeta().setArguments(arguments);

            // Each record is read again by id so both foreign keys come back as plain id strings,
            // which the casts below depend on.
            List<Map<String, Object>> list = rs.search(Filter.equal("id", r.getId()), Arrays.asList("factory_entity_id", "deploy_entity_id"), 1, 0, "");
            if (Objects.isNull(list) || list.isEmpty()) {
                logger.warn("设备服务-->工厂实体移除部署物实体异常，未找到部署物实体ID为【{}】的信息", r.getId());
                continue;
            }
            Map<String, Object> map = list.get(0);
            String factoryEntityId = (String) map.get("factory_entity_id");
            String deployEntityId = (String) map.get("deploy_entity_id");

            // Records whose factory is missing from the cache are skipped, so they are neither
            // checked nor removed from the cache or published, but the super delete below still
            // removes them.
            if (!deployMap.containsKey(factoryEntityId)) {
                logger.warn("设备服务-->工厂实体移除部署物实体异常，未找到工厂实体ID为【{}】的deployMap缓存信息", factoryEntityId);
                continue;
            }

            // 如果deploy_entity_id在当前factoryEntityId的物模型关联的属性中存在，则提示有引用，不能立即删除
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
            for (PropertyMeta property : properties) {
                String passthrough_entity_id = property.getAttrAsStr("passthrough_entity_id");
                // Equality is tested on deployEntityId, so a null deploy_entity_id in the stored
                // row throws a NullPointerException here.
                if (deployEntityId.equals(passthrough_entity_id)) {
                    // The whole delete is aborted, including the records already checked, because
                    // no cache entry has been touched yet; the cache is only changed in the second
                    // loop.
                    throw new AppException("该物实体属性已被关联透传属性，请先移除透传属性，属性名称：" + property.getName());
                }
            }

            joinIds.add(String.format("%s-%s", factoryEntityId, deployEntityId));
        }

        for (String joinId : joinIds) {
            // Each join id is "factoryId-deployId" split on '-', so only the first two parts are
            // used; the ids must contain no '-' or the split picks the wrong parts.
            String[] split = joinId.split("-");
            String factoryEntityId = split[0];
            String deployEntityId = split[1];
            // deployMap is read again without a null check; this works only because the first loop
            // skipped every factory id missing from the cache.
            deployMap.get(factoryEntityId).remove(deployEntityId);
            if (deployMap.get(factoryEntityId).isEmpty()) {
                deployMap.remove(factoryEntityId);
            }

            entityRs.call("checkFactoryFactoryEntityOnlineStatus", factoryEntityId);
        }

        // The rows are removed only after the cache has been updated and online status rechecked,
        // so a failing super delete leaves the cache ahead of the database.
        boolean result = (Boolean) rs.callSuper(FactoryEntityDeploy.class, "delete");
        // 集群环境发布订阅消息队列
        if (!"SINGLE".equals(FactoryConstant.DEPLOYMENT)) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            // Cluster peers receive "del|factoryId-deployId,..." pairs rather than record ids,
            // unlike the "add" message, which carries record ids.
            String idStr = StringUtils.join(joinIds, ",");
            String message = String.format("del|%s", idStr);
            // 工厂数据消息队列
            redis.call("publish", "iiot:queue:data:factory", message);
        }

        return result;
    }

    /**
     * 初始化map缓存
     *
     * @param rs 记录集.
     */
    public void initMapCache(RecordSet rs) {
        // The limit of 100000000 is used in place of "no limit" to load every link into the cache.
        List<Map<String, Object>> mapList = rs.search(null, Arrays.asList("factory_entity_id", "deploy_entity_id"), 100000000, 0, "");
        // 初始化缓存
        initDeployMap(rs, mapList);
        // thing's copy of this model stays below this one (thing reads its cache); create and delete
        // reach it through callSuper, so does the load at start.
        rs.callSuper(FactoryEntityDeploy.class, "initMapCache");
    }

    /**
     * 初始化map缓存，对factoryEntityId和设备实体ID进行分组存储它们之间的管理关系
     *
     * @param rs 记录集.
     */
    public void initDeployMap(RecordSet rs, List<Map<String, Object>> valuesList) {
        // A null or empty list leaves the cache as it is; entries are only ever added here.
        if (Objects.isNull(valuesList) || valuesList.isEmpty()) {
            return;
        }
        for (Map<String, Object> valueMap : valuesList) {
            String factoryEntityId = (String) valueMap.get("factory_entity_id");
            String deployEntityId = (String) valueMap.get("deploy_entity_id");

            // The check and the put are separate steps, so two threads adding the first link for
            // the same factory can each create a set and one set can be lost; the inner HashSet is
            // also not thread safe.
            if (!deployMap.containsKey(factoryEntityId)) {
                deployMap.put(factoryEntityId, new HashSet<>());
            }
            deployMap.get(factoryEntityId).add(deployEntityId);
        }
    }

    /**
     * 获取工厂实体关联的实体ID集合.
     *
     * @param rs 记录集.
     * @param id 工厂实体ID.
     * @return 包含与给定工厂实体ID关联的实体ID集合.
     */
    public Set<String> getEntityIds(RecordSet rs, String id) {
        if (StringUtils.isBlank(id)) {
            return new HashSet<>();
        }
        // Returns the live cached set, or null for an id that has no links, while a blank id gets
        // a new empty set.
        return deployMap.get(id);
    }

    /**
     * 获取部署实体名称
     *
     * @param rs           记录集
     * @param propertyName 属性名称
     * @return 部署实体名称
     */
    public String get_deploy_entity_name(RecordSet rs, String propertyName) {
        String deployEntityId = rs.getStr("deploy_entity_id");
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", deployEntityId), 1, 0, "");
        // Returns "" when no entity matches the deploy id.
        return Objects.isNull(entityRs) ? "" : entityRs.getStr("name");
    }

    /**
     * 获取部署实体类型
     *
     * @param rs           记录集
     * @param propertyName 属性名称
     * @return 部署实体类型
     */
    public String get_deploy_entity_type(RecordSet rs, String propertyName) {
        String deployEntityId = rs.getStr("deploy_entity_id");
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity").find(Filter.equal("id", deployEntityId), 1, 0, "");
        return Objects.isNull(entityRs) ? "" : entityRs.getStr("entity_type");
    }

    /**
     * 将结果集中的部署实体ID转换为名称和类型
     *
     * @param rs         记录集
     * @param result     结果集
     * @param properties 属性列表
     * @return 转换后的结果集
     */
    private List<Map<String, Object>> transformEntityName(RecordSet rs, List<Map<String, Object>> result, List<String> properties) {
        List<String> entityIds = result.stream().map(map -> (String) map.get("deploy_entity_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entityIds)) {
            return result;
        }

        // The limit equals the number of ids; duplicate ids in the result therefore only lower the
        // number that can come back.
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", entityIds), Arrays.asList("id", "name", "entity_type"), entityIds.size(), 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            return result;
        }
        // toMap throws IllegalStateException on a duplicate id, and it also throws when a name or
        // entity_type is null.
        Map<String, String> id2NameMap = entityList.stream().collect(Collectors.toMap(map -> (String) map.get("id"), map -> (String) map.get("name")));
        Map<String, String> id2TypeMap = entityList.stream().collect(Collectors.toMap(map -> (String) map.get("id"), map -> (String) map.get("entity_type")));

        for (Map<String, Object> resultItem : result) {
            String deployEntityId = (String) resultItem.get("deploy_entity_id");
            // Ids with no matching entity get a null name and type, not an empty string.
            if (StringUtils.isNotBlank(deployEntityId) && (properties.contains("*") || properties.contains("deploy_entity_name"))) {
                resultItem.put("deploy_entity_name", id2NameMap.get(deployEntityId));
            }
            if (StringUtils.isNotBlank(deployEntityId) && (properties.contains("*") || properties.contains("deploy_entity_type"))) {
                resultItem.put("deploy_entity_type", id2TypeMap.get(deployEntityId));
            }
        }

        return result;
    }

}
