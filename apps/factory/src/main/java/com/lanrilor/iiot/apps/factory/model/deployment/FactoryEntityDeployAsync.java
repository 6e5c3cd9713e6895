package com.lanrilor.iiot.apps.factory.model.deployment;

import com.lanrilor.iiot.apps.factory.model.FactoryEntityDeploy;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 工厂实体部署物实体的集群同步：订阅 iiot:queue:data:factory，
 * 按 FactoryEntityDeploy 发布的 "add|记录ID,..." / "del|工厂实体ID-部署实体ID,..." 更新本节点的 deployMap 缓存.
 */
@Model(name = "iiot_factory_entity_deploy_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "工厂实体部署同步模型")
public class FactoryEntityDeployAsync extends BaseModel<FactoryEntityDeployAsync> {

    /**
     * "add|11,12" -> "add"; a message without "|" is dropped.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // The pipe is escaped because split takes a regex. "add|" gives one part because trailing
        // empty strings are dropped, so it is discarded too.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message) {
        // StringUtils.split drops empty tokens: "11,,12" gives 11 and 12.
        String[] ids = StringUtils.split(message.split("\\|")[1], ",");
        if (ids == null || ids.length == 0) {
            return;
        }
        RecordSet deployRs = rs.getMeta().get("iiot_factory_entity_deploy");
        // The ids are record ids, so at most ids.length rows come back.
        List<Map<String, Object>> mapList = deployRs.search(Filter.in("id", Arrays.asList(ids)), Arrays.asList("factory_entity_id", "deploy_entity_id"), ids.length, 0, "");
        // The cache is filled before the online checks that read it.
        deployRs.call("initDeployMap", mapList);
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        for (Map<String, Object> map : mapList) {
            // A factory entity named by several rows is checked once per row.
            entityRs.call("checkFactoryFactoryEntityOnlineStatus", map.get("factory_entity_id"));
        }
    }

    public void del(RecordSet rs, String message) {
        // Empty text gives an empty array, so the loop does nothing.
        String[] joinIds = StringUtils.split(message.split("\\|")[1], ",");
        if (joinIds == null) {
            return;
        }
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        for (String joinId : joinIds) {
            // "F1-D1" gives factory F1 and deploy entity D1. Only the first two parts are read.
            String[] split = joinId.split("-");
            String factoryEntityId = split[0];
            Set<String> deployEntityIds = FactoryEntityDeploy.deployMap.get(factoryEntityId);
            // Not cached on this node: nothing to remove and no status check.
            if (deployEntityIds == null) {
                continue;
            }
            deployEntityIds.remove(split[1]);
            // Drops the emptied set so no factory entity stays cached without deployments.
            if (deployEntityIds.isEmpty()) {
                FactoryEntityDeploy.deployMap.remove(factoryEntityId);
            }
            entityRs.call("checkFactoryFactoryEntityOnlineStatus", factoryEntityId);
        }
    }
}
