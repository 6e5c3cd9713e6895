package com.lanrilor.iiot.apps.factory.model.ext;

import com.lanrilor.iiot.apps.factory.common.CustomSqlUtils;
import com.lanrilor.iiot.apps.factory.common.JSONHelper;
import com.lanrilor.iiot.apps.factory.common.ModelUtil;
import com.lanrilor.iiot.apps.factory.model.FactoryEntityDeploy;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name="redis_utils",parent="redis_utils",  type = Model.ModelType.Data,
        description = "扩展redis，新增写入消费缓冲区")
public class RedisExt extends BaseModel<RedisExt> {
    private static final Logger logger = LoggerFactory.getLogger(RedisExt.class);

    /**
     * Propagates one entity's online change to every factory entity it is deployed under and to
     * their parents, in Redis, the tag value and the database. Errors are logged and swallowed.
     */
    public void dealFactoryEntity(RecordSet rs, String entity_id,String onlineValue) {
        try {
            List<String> factoryEntityIds = FactoryEntityDeploy.deployMap.entrySet().stream()
                    .filter(entry -> entry.getValue().contains(entity_id))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // The entity is not deployed in any factory, so there is nothing to update.
            if(factoryEntityIds.isEmpty()){
                return;
            }
            Map<String, Map<String, String>> hashes = new HashMap<>();
            Map<String, String> entityStatus = new HashMap<>();

            Set<String> onlineEntityIds = new HashSet<>();
            Set<String> offlineEntityIds = new HashSet<>();

            long ts = System.currentTimeMillis();
            Map<String, Object> valueMap = new HashMap<>();
            valueMap.put("qs", "good");
            valueMap.put("cloud_ts", ts);
            valueMap.put("ts", ts);

            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
            Set<String> checkOfflineFactoryIds = new LinkedHashSet<>();
            // The returned set is added to in place when going online.
            Set<String> parentFactoryEntityIds = (Set<String>)entityRs.call("getParentFactoryEntityIds",factoryEntityIds);

            // Any value other than "1" is treated as going offline.
            if ("1".equals(onlineValue)) {
                valueMap.put("value", "1");
                valueMap.put("old_value","2");
                // Going online marks the factories and all their parents online at once, because
                // one online entity is enough.
                parentFactoryEntityIds.addAll(factoryEntityIds);
                for(String factoryEntityId : parentFactoryEntityIds){
                    // Spreads fields over 1000 hash keys by id hash. Math.abs runs after the
                    // modulo, so the bucket stays within 0 to 999.
                    String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(factoryEntityId.hashCode() % 1000));
                    Map<String, String> hash = hashes.computeIfAbsent(key, k -> new HashMap<>());
                    String field = String.format("%s_%s", factoryEntityId, "sie_online");
                    hash.put(field, JSONHelper.toJSONString(valueMap));
                    // Each bucket collects the fields of every factory id that falls into it in
                    // this batch.
                    hashes.put(key, hash);
                    entityStatus.put(factoryEntityId,"1");
                    onlineEntityIds.add(factoryEntityId);
                    FactoryEntityDeploy.onlineFactoryIds.add(factoryEntityId);
                    writeTagValue(rs,factoryEntityId,"1");
                }
            } else {
                valueMap.put("value", "2");
                valueMap.put("old_value","1");

                // LinkedHashSet keeps the direct factories ahead of the parents, so children are
                // checked and cleared first. That lets a parent see an already offline child.
                checkOfflineFactoryIds.addAll(factoryEntityIds);
                checkOfflineFactoryIds.addAll(parentFactoryEntityIds);

                for(String checkOfflineFactoryId : checkOfflineFactoryIds){

                    // A factory that is not online in memory needs no offline write.
                    if(!FactoryEntityDeploy.onlineFactoryIds.contains(checkOfflineFactoryId)){
                        continue;
                    }

                    Set<String> deployEntityIds = FactoryEntityDeploy.deployMap.get(checkOfflineFactoryId);
                    // A parent factory may have no entities of its own deployed.
                    Set<String> checkEntityIds = deployEntityIds == null ? new HashSet<>() : new HashSet<>(deployEntityIds);
                    // The entity going offline is excluded, so the check does not depend on its
                    // database row already showing offline.
                    checkEntityIds.remove(entity_id);

                    boolean haveOnline = false;

                    if(!checkEntityIds.isEmpty()){
                        // Limit 1: we only need to know whether any other deployed entity is
                        // online.
                        List<Map<String, Object>> onlineDeployEntityMapList = entityRs.search(Filter.AND(Filter.in("id",checkEntityIds),Filter.equal("sie_online","1")), Collections.singletonList("id"), 1, 0, "");
                        if(!onlineDeployEntityMapList.isEmpty()){
                            haveOnline = true;
                        }
                    }

                    // A factory also stays online while any child factory is still online in
                    // memory.
                    if(!haveOnline){
                        Set<String> childFactoryEntityIds = (Set<String>)entityRs.call("getChildFactoryEntityIds",checkOfflineFactoryId);
                        if(childFactoryEntityIds!=null && !childFactoryEntityIds.isEmpty()){
                            for(String childFactoryEntityId:childFactoryEntityIds){
                                if(FactoryEntityDeploy.onlineFactoryIds.contains(childFactoryEntityId)){
                                    haveOnline = true;
                                    break;
                                }
                            }
                        }
                    }

                    if(!haveOnline){
                        String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(checkOfflineFactoryId.hashCode() % 1000));
                        Map<String, String> hash = hashes.computeIfAbsent(key, k -> new HashMap<>());
                        String field = String.format("%s_%s", checkOfflineFactoryId, "sie_online");
                        hash.put(field, JSONHelper.toJSONString(valueMap));
                        hashes.put(key, hash);
                        entityStatus.put(checkOfflineFactoryId,"2");
                        offlineEntityIds.add(checkOfflineFactoryId);
                        FactoryEntityDeploy.onlineFactoryIds.remove(checkOfflineFactoryId);
                        writeTagValue(rs,checkOfflineFactoryId,"2");
                    }
                }

            }

            // Redis is written before the SQL updates, so a failed SQL still leaves the cache
            // changed.
            rs.call("hmsetAll", hashes);
            if(!entityStatus.isEmpty()){
                rs.call("hmset", "iiot:data:entity_status",entityStatus);
            }
            if(!onlineEntityIds.isEmpty()){
                String onlineSql = getUpdateSieOnlineSql(rs,"1",onlineEntityIds);
                CustomSqlUtils.execute(rs,onlineSql);
            }
            if(!offlineEntityIds.isEmpty()){
                String offlineSql = getUpdateSieOnlineSql(rs,"2",offlineEntityIds);
                CustomSqlUtils.execute(rs,offlineSql);
            }

        }catch (Exception e){
            logger.error("工厂实体-->工厂实体在线状态更新失败："+e);
        }
    }

    /**
     * Writes the sie_online tag value for a factory entity. Missing model, model meta or tag only
     * logs and returns.
     */
    private void writeTagValue(RecordSet rs,String factoryEntityId,String online_status){
        try{
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId",factoryEntityId);
            if (StringUtils.isBlank(modelId)) {
                logger.error("工厂实体-->找不到实体{}的模型ID",factoryEntityId);
                return;
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                logger.error("工厂实体-->找不到模型信息：{}, 当前entityId: {}", modelId,factoryEntityId);
                return;
            }
            RecordSet tag = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("getTagValue", factoryEntityId, "sie_online");
            if (tag==null||!tag.any()) {
                logger.error("工厂实体-->找不到设备{}的在线状态测点",factoryEntityId);
                return;
            }
            long ts = System.currentTimeMillis();
            tag.call("writeValue", modelMeta.getProperty("sie_online"),factoryEntityId,"sie_online", online_status,ts, ts, "good");
        }catch (Exception e){
            logger.error("工厂实体-->工厂实体更新在线状态失败：factoryEntityId:{},online_status:{}",factoryEntityId,online_status);
        }
    }

    /**
     * Builds the update that sets sie_online for the given ids. The "!=" condition skips rows that
     * already hold the status.
     */
    public String getUpdateSieOnlineSql(RecordSet rs,String onlineStatus,Set<String> entityIds) {
        // escape single quotes so ids cannot break out of the SQL literal
        List<String> entityIdsStr = entityIds.stream()
                .map(entityId -> "'" + entityId.replace("'", "''") + "'").collect(Collectors.toList());
        logger.info("工厂实体-->在线状态修改为"+onlineStatus+"实体id:"+entityIds);
        return String.format("update iiot_thing_entity set sie_online = '%s' where id in (%s) and sie_online != '%s'", onlineStatus, String.join(",", entityIdsStr), onlineStatus);
    }
}
