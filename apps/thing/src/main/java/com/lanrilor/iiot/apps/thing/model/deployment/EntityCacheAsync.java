/*
 * Keeps this replica's entity cache and device connections in step with broadcast entity messages
 * of the form flag|ids[|replica]. The add, update and del handlers split the message, reload the
 * entities from iiot_thing_entity, and then create, refresh or remove iiot_entity_info records and
 * their tag values. The connect and disconnectWithOutReplica handlers instead drop local sessions
 * when another replica is named. add and update run their work under a fresh Meta bound to the
 * thread context, and both close and unbind it in finally. update and del share deleteEntities,
 * and update also uses updateEntity, createEntityInfo and updateEntityInfo.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the handlers as a data model under iiot_base_deployment, so they are reached through
 * the model's name rather than being constructed directly.
 */
@SDK.Model(
        name = "iiot_entity_cache_update_async",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "实体调度模型"
)
public class EntityCacheAsync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EntityCacheAsync.class);

    /**
     * 解析消息的指令类型，add|entityId1,entityId2,......
     *
     * @param message 待解析的消息
     * @return 指令类型，格式错误时为null
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        // String.split drops trailing empty segments, so "add|" yields one element and is
        // rejected. "add|e1,e2" yields {"add","e1,e2"} and returns "add". The RecordSet argument
        // is not used here.
        String[] arrays = message.split("\\|");
        if(arrays.length < 2){
            logger.error("实体缓存同步-->实体调度消息格式错误："+message);
            return null;
        }
        return arrays[0];
    }

    /**
     * 物实体新增
     * @param rs
     * @param message
     */
    public void add(RecordSet rs, String message) {
        // When load-balance linking is switched off, the message is ignored entirely and no cache
        // is touched.
        if (!ThingConstant.ENABLE_LOAD_BALANCE_LINK) {
            return;
        }
        logger.info("实体缓存同步-->新增物实体调度信息: {}", message);
        // The code assumes the message has at least two segments; with fewer, arrays[1] throws
        // ArrayIndexOutOfBoundsException before any cache work starts.
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        // StringUtils.split drops empty tokens, so "e1,,e2" becomes [e1, e2], and an id part of
        // only commas gives an empty array and an early return.
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        List<String> entityIds = Arrays.asList(ids);
        // The new Meta is bound to the thread context for the search and cache writes below.
        // finally closes it and removes the binding even after an early return.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            List<String> propertyList = Arrays.asList("name", "model_id", "networkmode", "conn_account", "mark", "conn_password", "protocol_type", "gateway", "entity_type", "data_format", "online_version", "keep_original_message", "first_original_message_time", "cert_file_key", "old_cert_file_key", "auth_type", "old_cert_file_remain_type", "tenant_id", "create_date");
            Filter filter = Filter.in("id", entityIds);
            // Only entity_type 1 or 4 rows are loaded. Ids that match no such row are silently
            // skipped, and the row limit equals the number of requested ids.
            filter.and(Filter.in("entity_type", Arrays.asList("1", "4")));
            List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", filter, propertyList, entityIds.size(), 0, null);
            if(CollectionUtils.isEmpty(entities)){
                return;
            }
            List<String> loadEntityIds = entities.stream().map(u->(String) u.get("id")).collect(Collectors.toList());
            // Every hash read from Redis is merged into one map shared by all entities. A field
            // name present under two keys keeps whichever value was put last.
            ConcurrentHashMap<String, String> allValues = new ConcurrentHashMap<>();
            Set<String> keys = new HashSet<>();
            for (String loadEntityId : loadEntityIds) {
                String key = ThingConstant.getTagValueKey(loadEntityId);
                keys.add(key);
            }
            if (CollectionUtils.isNotEmpty(keys)) {
                // The key set is never empty when reached, because entities is non-empty. Each key
                // costs one hgetAll round trip.
                keys.forEach(p -> {
                    Map<String, String> values = (Map) ThingConstant.Rs.RS_REDIS.call("hgetAll", p);
                    allValues.putAll(values);
                });
            }
            // The two counters are shared across the whole batch and are passed by reference to
            // both init calls, so they accumulate over every entity handled.
            AtomicInteger tagValueCounter = new AtomicInteger(0);
            AtomicInteger counter = new AtomicInteger(0);
            for (Map<String, Object> entity : entities) {
                String gatewayId = MapUtils.getString(entity, "gateway");
                String entityId = MapUtils.getString(entity, "id");
                String eName = MapUtils.getString(entity, "name");
                String modelId = MapUtils.getString(entity, "model_id");
                String netWorkMode = MapUtils.getString(entity, "networkmode");
                String entityType = MapUtils.getString(entity, "entity_type");
                String protocolType = MapUtils.getString(entity, "protocol_type");
                // Directly connected MQTT devices of type 1 get no cache record from this message.
                if("directConn".equals(netWorkMode) && "1".equals(entityType) && "MQTT".equals(protocolType)){
                    continue;
                }
                // A sub-device is cached only when its gateway already has an iiot_entity_info
                // record on this replica; otherwise it is skipped.
                if (StringUtils.isNotBlank(gatewayId)) {
                    List<Map<String, Object>> gatawayMapList = rs.getMeta().get("iiot_entity_info").search(Filter.equal("id", gatewayId), Collections.singletonList("id"), 1, 0, "");
                    if (CollectionUtils.isEmpty(gatawayMapList)) {
                        continue;
                    }
                }
                // Failures are caught per entity, so one bad entity is logged and the loop
                // continues with the rest.
                try {
                    Map<String, Object> entityInfoValues = new HashMap<String, Object>() {
                        {
                            put("id", entityId);
                            put("model_id", modelId);
                            put("mark", entity.get("mark"));
                            put("keep_original_message", entity.get("keep_original_message"));
                            put("first_original_message_time", entity.get("first_original_message_time"));
                            put("online_version", entity.get("online_version"));
                            put("data_format", entity.get("data_format"));
                            put("gateway", MapUtils.getString(entity, "gateway"));
                        }
                    };
                    // The info record is created before the tag-value init calls, which receive
                    // the merged Redis values, entity id, name and model id.
                    ThingConstant.Rs.RS_ENTITY_INFO.create(entityInfoValues);
                    ThingConstant.Rs.RS_THING_ENTITY.call("initModelPropertyTagValue", entityId,eName,modelId,allValues,tagValueCounter,counter);
                    ThingConstant.Rs.RS_THING_ENTITY.call("initEntityPropertyTagValue", entityId,eName,modelId,allValues,tagValueCounter,counter);
                } catch (Exception e) {
                    logger.error("实体缓存同步-->新增实体调度信息，初始化iiot_entity_info信息异常, 物实体: {}", entityId, e);
                }
            }
            // Flushing happens once after the whole loop. An exception outside the per-entity try
            // jumps to the catch below and skips the flush.
            meta.flush();
        } catch (Exception ex) {
            logger.error("实体缓存同步-->设备缓存数据更新失败, 物实体: {}", entityIds, ex);
            return;
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * 设备节点调度时，非目标副本断开实体在当前副本的连接
     * @param rs
     * @param message
     */
    public void disconnectWithOutReplica(RecordSet rs, String message) {
        // The expected message is flag|ids|targetReplica. A missing third segment throws before
        // the replica check.
        logger.info("实体缓存同步-->接收到设备节点调度，断开的广播信息: {}", message);
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        String targetReplicaName = arrays[2];
        // Only non-target replicas act. The target replica keeps its sessions, and all others drop
        // theirs.
        if(ThingConstant.CURRENT_REPLICA_NAME.equals(targetReplicaName)){
            logger.info("实体缓存同步-->设备节点调度，当前为目标副本，无需处理实体断开，流程结束");
            return;
        }
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        List<String> entityIds = Arrays.asList(ids);
        RecordSet netManager = rs.getMeta().get("net_manager");
        for (String entityId : entityIds) {
            try {
                // Looks up this replica's live netty_channel sessions for the entity under
                // iiot_access. A null or empty result means there is nothing to disconnect.
                RecordSet clientSessions = (RecordSet) netManager.call("findSessions", "netty_channel", "iiot_access", "1", entityId);
                if (clientSessions != null && clientSessions.any()) {
                    logger.info("实体缓存同步-->实体【{}】通过设备节点调度到【{}】，需在当前副本断开连接", entityId, targetReplicaName);
                    // The offline reason is stored in CacheManager before the sessions exit, keyed
                    // by entity id and naming the target replica.
                    CacheManager.directEntityOffLineReason.put(entityId, "设备节点调度操作，指定到" + targetReplicaName);
                    for (RecordSet clientSession : clientSessions) {
                        //强制断开mqtt连接
                        clientSession.call("exit");
                    }
                }
            } catch (Exception e) {
                // Errors are caught per entity, so a failing disconnect does not stop the
                // remaining ids.
                logger.error("实体缓存同步-->设备节点调度，实体断开异常，物实体: {}", entityId, e);
            }
        }
    }

    /**
     * 物实体数据删除消息
     * @param rs
     * @param message
     */
    public void del(RecordSet rs, String message) {
        // The delete message carries the ids in its second segment, split the same way as in add.
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        List<String> entityIds = Arrays.asList(ids);
        deleteEntities(rs, entityIds);
    }

    /**
     * 物实体连接消息
     * @param rs
     * @param message
     */
    public void connect(RecordSet rs, String message) {
        logger.info("实体缓存同步-->接收到实体连接广播信息: {}", message);
        // Here the second segment is a single entity id, not a list, and the third names the
        // replica it last connected to.
        String[] arrays = message.split("\\|");
        String entityId = arrays[1];
        String replicaName = arrays[2];
        if(ThingConstant.CURRENT_REPLICA_NAME.equals(replicaName)){
            logger.info("实体缓存同步-->实体{}连接到当前副本，无需处理", entityId);
            return;
        }
        RecordSet netManager = rs.getMeta().get("net_manager");
        // If this replica still holds sessions for an entity that has connected elsewhere, they
        // are closed so that only one replica keeps the connection.
        RecordSet clientSessions = (RecordSet)netManager.call("findSessions", "netty_channel", "iiot_access", "1", entityId);
        if (clientSessions != null && clientSessions.any()) {
            logger.info("实体缓存同步-->实体【{}】在副本【{}】最后连接，但当前副本存在连接，需要先断开实体连接", entityId, replicaName);
            //设置原因
            CacheManager.directEntityOffLineReason.put(entityId, "connected_other_replica");
            for (RecordSet clientSession : clientSessions) {
                //强制断开mqtt连接
                clientSession.call("exit");
            }
        }
    }

    /**
     * 新增实体调度数据消息
     * @param message
     */
    public void addEntitySchedule(RecordSet rs, String message){
        // 暂无业务处理
    }

    /**
     * 更新实体信息
     * @param rs
     * @param message
     */
    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        List<String> entityIds = Arrays.asList(ids);
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            // Only mark and is_enable are fetched to choose the path. Full fields are loaded later
            // per entity by updateEntity.
            List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", entityIds), Arrays.asList("mark", "is_enable"), entityIds.size(), 0, null);
            if(CollectionUtils.isEmpty(entities)){
                return;
            }
            List<String> deleteEntityIds = new ArrayList<>();
            List<String> updateEntityIds = new ArrayList<>();
            for (Map<String, Object> entity : entities) {
                String isEnable = MapUtils.getString(entity, "is_enable");
                String entityId = MapUtils.getString(entity, "id");
                // An is_enable of "0" means the entity was disabled, so it is removed from the
                // cache. Any other value, including null, takes the update path.
                if("0".equals(isEnable)){
                    deleteEntityIds.add(entityId);
                } else {
                    updateEntityIds.add(entityId);
                }

                String mark = MapUtils.getString(entity, "mark");
                // The mark cache is refreshed for every returned entity, including ones about to
                // be deleted.
                rs.getMeta().get("iiot_thing_entity").call("updateMarkCache", entityId, mark);
            }
            // All deletions run before any updates, and both paths use rs.getMeta() rather than
            // the new Meta.
            if(CollectionUtils.isNotEmpty(deleteEntityIds)){
                deleteEntities(rs, deleteEntityIds);
            }
            if(CollectionUtils.isNotEmpty(updateEntityIds)){
                for (String entityId : updateEntityIds) {
                    updateEntity(rs, entityId);
                }
            }
            // Flushing the new Meta is skipped when an exception reaches the catch. finally still
            // closes it.
            meta.flush();
        } catch (Exception ex) {
            logger.error("实体缓存同步-->设备缓存数据更新失败, 物实体: {}", entityIds, ex);
            return;
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * 更新entity信息
     * @param rs 实体记录集
     * @param entityId 实体id
     */
    private void updateEntity(RecordSet rs, String entityId) {
        //不需要显示模型全路径
        rs.getMeta().addArgument("useDisplayForModel", false);

        // A one-row search by id. An entity removed between the two queries is only logged.
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId), Arrays.asList("name", "mark", "model_id", "create_date", "networkmode", "conn_account", "conn_password", "gateway", "keep_original_message", "first_original_message_time", "is_enable", "online_version", "data_format", "auth_type", "cert_file_key", "old_cert_file_key"), 1, 0, null);
        if (CollectionUtils.isEmpty(entities)) {
            logger.error("实体缓存同步-->找不到物实体：{}", entityId);
            return;
        }

        Map<String, Object> entity = entities.get(0);
        String netWorkMode = MapUtils.getString(entity, "networkmode");
        RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.find(Filter.equal("id", entityId),1,0,null);
        // A directly connected entity is only refreshed when it is already cached, and it is never
        // created here.
        if ("directConn".equals(netWorkMode)) {
            if(entityInfo != null && entityInfo.any()){
                updateEntityInfo(entityInfo, entity);
            }
        } else {
            if(entityInfo != null && entityInfo.any()){
                updateEntityInfo(entityInfo, entity);
            }else{
                String gatewayId = MapUtils.getString(entity, "gateway");
                // If the gateway is null, the equality filter is expected to match nothing, and no
                // record is created.
                RecordSet gatewayEntityInfo = ThingConstant.Rs.RS_ENTITY_INFO.find(Filter.equal("id", gatewayId),1,0,null);
                if(gatewayEntityInfo != null && gatewayEntityInfo .any()){
                    //当网关已在缓存中，才进行设备的缓存
                    createEntityInfo(rs, entity);
                }
            }
        }
    }



    /**
     *
     * 初始化实体的缓存信息
     *
     * @param rs
     * @param entity
     */
    private void createEntityInfo(RecordSet rs, Map<String, Object> entity) {
        String entityId = MapUtils.getString(entity, "id");
        String eName = MapUtils.getString(entity, "name");
        String model_id = MapUtils.getString(entity, "model_id");
        // The work matches one iteration of add, but for a single entity: one Redis key, fresh
        // counters, then create the info and init the model and entity tag values.
        ConcurrentHashMap<String, String> allValues = new ConcurrentHashMap<>();
        Set<String> keys = new HashSet<>();
        String key = ThingConstant.getTagValueKey(entityId);
        keys.add(key);
        if (keys != null) {
            keys.forEach(p -> {
                Map<String, String> values = (Map) ThingConstant.Rs.RS_REDIS.call("hgetAll", p);
                allValues.putAll(values);
            });
        }
        AtomicInteger tagValueCounter = new AtomicInteger(0);
        AtomicInteger counter = new AtomicInteger(0);
        // Exceptions are logged and swallowed, so updateEntity and update carry on as though
        // creation succeeded.
        try {
            logger.info("实体缓存同步-->即将执行物实体【{}】新增entityInfo缓存信息", entityId);
            Map<String, Object> entityInfoValues = new HashMap<String, Object>() {
                {
                    put("id", entityId);
                    put("model_id", model_id);
                    put("mark", entity.get("mark"));
                    put("keep_original_message", entity.get("keep_original_message"));
                    put("first_original_message_time", entity.get("first_original_message_time"));
                    put("online_version", entity.get("online_version"));
                    put("data_format", entity.get("data_format"));
                    put("gateway", MapUtils.getString(entity, "gateway"));
                }
            };
            ThingConstant.Rs.RS_ENTITY_INFO.create(entityInfoValues);
            ThingConstant.Rs.RS_THING_ENTITY.call("initModelPropertyTagValue", entityId,eName,model_id,allValues,tagValueCounter,counter);
            ThingConstant.Rs.RS_THING_ENTITY.call("initEntityPropertyTagValue", entityId,eName,model_id,allValues,tagValueCounter,counter);
        } catch (Exception e) {
            logger.error("实体缓存同步-->初始化iiot_entity_info信息异常, 物实体: {}", entityId, e);
        }
    }


    /**
     * 删除实体数据
     * @param rs 实体记录集
     * @param entityIds 实体id集合
     */
    private void deleteEntities(RecordSet rs, List<String> entityIds){
        //不需要显示模型全路径
        rs.getMeta().addArgument("useDisplayForModel", false);

        // Finds which of the ids are cached on this replica. When none are, the method returns
        // before any disconnect or cache deletion, so tags of uncached ids are left alone.
        RecordSet entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.find(Filter.in("id", entityIds),null, null, null);
        if(entityInfos == null || !entityInfos.any()){
            logger.info("实体缓存同步-->当前副本不存在物实体【{}】缓存数据，删除流程结束", entityIds);
            return;
        }
        //当前副本所处理的实体数据
        List<String> currentServerEntityIds = Arrays.asList(entityInfos.getIds());
        // Loads networkmode and gateway for all ids, ordered by gateway, with a row limit large
        // enough to cover any realistic batch.
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Arrays.asList("networkmode", "gateway"), 1000000, 0, "gateway");
        if(CollectionUtils.isEmpty(entityMapList)){
            logger.error("实体缓存同步-->未查询到实体数据库数据，请检查，物实体: {}", entityIds);
            return;
        }
        List<String> directConnEntityIds = new ArrayList<>();
        List<String> directConnSubEntityIds = new ArrayList<>();
        // Direct-connect entities are collected first. A non-direct entity counts as a sub-device
        // of a direct gateway only if that gateway was already met earlier in this loop, so the
        // outcome depends on the result order.
        for (Map<String, Object> entityMap : entityMapList) {
            String netWorkMode = MapUtils.getString(entityMap, "networkmode");
            String id = MapUtils.getString(entityMap, "id");
            if(netWorkMode.equals("directConn")){
                directConnEntityIds.add(id);
            }else{
                String gateway = MapUtils.getString(entityMap, "gateway");
                if(directConnEntityIds.contains(gateway)){
                    //网关为直连实体集合
                    directConnSubEntityIds.add(id);
                }
            }
        }
        RecordSet netManager = rs.getMeta().get("net_manager");
        // Iterates over every requested id, not only the cached ones. Each id takes exactly one of
        // four branches.
        for (String entityId : entityIds) {
            try {
                // An id missing from the database rows is logged and skipped, but the finally
                // block still deletes its cache record and tags.
                Optional<Map<String, Object>> entityOptional = entityMapList.stream().filter(u -> entityId.equals(u.get("id"))).findFirst();
                if(!entityOptional.isPresent()){
                    logger.error("实体缓存同步-->未找到实体【{}】信息", entityId);
                    continue;
                }
                // Direct-connect devices are disconnected by ending their sessions. Sub-devices
                // under a direct gateway and entities not cached here get no offline processing.
                if(directConnEntityIds.contains(entityId)){
                    RecordSet clientSessions = (RecordSet) netManager.call("findSessions", "netty_channel", "iiot_access", "1", entityId);
                    if (clientSessions != null && clientSessions.any()) {
                        logger.info("实体缓存同步-->删除设备时，强制断开mqtt连接, 物实体：{}", entityId);
                        for (RecordSet clientSession : clientSessions) {
                            //强制断开mqtt连接
                            clientSession.call("exit");
                        }
                    }

                }else if(directConnSubEntityIds.contains(entityId)){
                    //直连网关下的子设备不单独处理离线
                }else if(!currentServerEntityIds.contains(entityId)){
                    //不在当前副本缓存中的实体不处理离线
                }else{
                    // The cached, non-direct case is handed to the offline processor with the
                    // current timestamp, logging enabled and a fixed reason string.
                    Map<String, Object> args = new HashMap<>();
                    args.put("disconnectTs", System.currentTimeMillis());
                    args.put("isDisconnectLogging", true);
                    args.put("disconnectReason", "entity schedule delete");
                    rs.getMeta().get("iiot_device_offline_processor").call("execute", entityId,null,false, args);
                }
            } catch (Exception e) {
                // Errors are logged per entity, so the remaining ids still run.
                logger.error("实体缓存同步-->删除设备失败, 物实体：{}", entityId, e);
            } finally {
                // This finally block runs for every id whatever happened above. It removes the
                // iiot_entity_info record by id and every RS_TAG row whose entity_id matches.
                logger.info("实体缓存同步-->即将删除实体【{}】entityInfo缓存及测点tagValue信息", entityId);
                //即使上面的操作有异常，也需要向下执行
                ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId).delete();
                //测点也清掉
                ThingConstant.Rs.RS_TAG.find(Filter.equal("entity_id", entityId),null, null, null).delete();
            }
        }
    }


    /**
     * 对缓存中entityInfo进行更新
     * @param entityInfo 实体Info相关
     * @param entity 实体相关
     */
    private void updateEntityInfo(RecordSet entityInfo, Map<String, Object> entity) {
        // Builds a partial update from the freshly loaded entity and writes it in one update call
        // at the end.
        Map<String, Object> updateValues = new HashMap<>();
        // auth_type and both cert keys are always written, even when null, so a cleared value in
        // the database clears the cache too.
        String auth_type = MapUtils.getString(entity, "auth_type");
        String cert_file_key = MapUtils.getString(entity, "cert_file_key");
        String old_cert_file_key = MapUtils.getString(entity, "old_cert_file_key");
        // The database fields conn_account and conn_password map to cache fields account and
        // password. Blank values keep the cached credentials.
        String account = MapUtils.getString(entity, "conn_account");
        String password = MapUtils.getString(entity, "conn_password");
        String newGateway = MapUtils.getString(entity, "gateway");
        // A record cached without a gateway (direct connect) counts as "", as updates store it.
        String oldGateway = StringUtils.defaultString(entityInfo.getStr("gateway"));
        Object keepOriginalMessage = entity.get("keep_original_message");
        Object firstOriginalMessageTime = entity.get("first_original_message_time");
        String mark = MapUtils.getString(entity, "mark");
        Integer onlineVersion = MapUtils.getInteger(entity, "online_version");
        String dataFormat = MapUtils.getString(entity, "data_format");

        updateValues.put("auth_type", auth_type);
        updateValues.put("cert_file_key", cert_file_key);
        updateValues.put("old_cert_file_key", old_cert_file_key);
        if (StringUtils.isNotBlank(account)) {
            updateValues.put("account", account);
        }
        if (StringUtils.isNotBlank(password)) {
            updateValues.put("password", password);
        }
        // The condition reduces to entity.containsKey("gateway"). A present key with value "gw1"
        // or null passes, while an absent key skips gateway handling.
        if ((entity.containsKey("gateway") && StringUtils.isBlank(newGateway)) || StringUtils.isNotBlank(newGateway)) {
            //网关为空时以空字符串保存
            if(newGateway == null){
                newGateway = "";
            }
            updateValues.put("gateway", newGateway);
            // With oldGateway "gw1" and newGateway "", dealChangeGatewayOffline runs on the cached
            // id before the new value is written.
            if(!oldGateway.equals(newGateway)) {
                entityInfo.getMeta().get("iiot_thing_entity").call("dealChangeGatewayOffline", entityInfo.getId(), oldGateway, newGateway);
            }
        }
        // The remaining fields are written only when non-null, so a null in the database leaves
        // the cached value in place.
        if (keepOriginalMessage != null) {
            updateValues.put("keep_original_message", keepOriginalMessage);
        }
        if (firstOriginalMessageTime != null) {
            updateValues.put("first_original_message_time", firstOriginalMessageTime);
        }
        if (mark != null) {
            updateValues.put("mark", mark);
        }
        if (onlineVersion != null) {
            updateValues.put("online_version", onlineVersion);
        }
        if (dataFormat != null) {
            updateValues.put("data_format", dataFormat);
        }

        // The map always holds at least the three auth and cert entries, so this branch runs on
        // every call.
        if (updateValues.size() > 0) {
            logger.info("实体缓存同步-->物实体更新, 更新信息: {}", updateValues);
            entityInfo.update(updateValues);
        }
    }



}
