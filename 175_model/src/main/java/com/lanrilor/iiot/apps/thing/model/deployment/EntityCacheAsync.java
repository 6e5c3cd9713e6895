/*
 * Keeps this replica's entity-info cache and tag values in step with the entity table, driven by
 * pipe-delimited broadcast messages whose second segment holds entity ids or one entity id. add
 * and update read rows from iiot_thing_entity under a fresh Meta bound to the thread context, then
 * create, refresh or remove records through the ThingConstant.Rs record sets. update sends
 * disabled entities to deleteEntities and the rest to updateEntity, which patches an existing
 * cache row via updateEntityInfo or, when the gateway is cached here, builds one via
 * createEntityInfo. connect and disconnectWithOutReplica close local sessions of entities assigned
 * to another replica and record the reason in CacheManager.directEntityOffLineReason first.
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
 * Registered as a Data model under iiot_base_deployment; the public handlers share the signature
 * (RecordSet, String message).
 */
@SDK.Model(name = "iiot_entity_cache_update_async",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "实体调度模型")
public class EntityCacheAsync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EntityCacheAsync.class);

    /**
     * Returns the leading segment of the message, e.g. "add|e1,e2" gives "add"; a message with
     * fewer than two segments is logged and yields null.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // The pipe is escaped because split takes a regex; String.split also drops trailing empty
        // segments, so "add|" yields one segment and therefore null.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            logger.error("实体缓存更新-->实体调度消息格式错误：" + message);
            return null;
        }else {
            return arrays[0];
        }
    }

    /**
     * 新增操作
     * @param rs
     * @param message
     */
    public void add(RecordSet rs, String message) {
        // When the load-balance link flag is off, add does nothing at all.
        if (!ThingConstant.ENABLE_LOAD_BALANCE_LINK) {
            return;
        }
        logger.info("接收到实体新增广播信息，message={}",message);
        // Expects at least two segments; arrays[1] is read outside the try block, so a message
        // without a pipe throws to the caller instead of being logged here.
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        // StringUtils.split skips empty tokens, so "e1,,e2" gives [e1, e2], and a blank id segment
        // gives an empty or null array and an early return.
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        List<String> entityIds = Arrays.asList(ids);
        // A new Meta is bound to the thread context for the platform calls below; the finally
        // block closes it and clears the context on every path, early returns included.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            List<String> propertyList = Arrays.asList("name", "model_id", "create_date", "networkmode", "conn_account", "conn_password", "gateway", "entity_type", "keep_original_message", "first_original_message_time", "mark", "online_version", "data_format", "cert_file_key", "old_cert_file_key", "auth_type", "old_cert_file_remain_type", "tenant_id");
            // Only ids named in the message whose entity_type is "1" are loaded; the row limit is
            // the id count and the offset 0.
            Filter filter = Filter.in("id", entityIds);
            filter.and(Filter.equal("entity_type", "1"));
            List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity", new String[0]).call("search_origin", new Object[]{filter, propertyList, entityIds.size(), 0, null});
            if(CollectionUtils.isEmpty(entities)){
                return;
            }

            List<String> loadEntityIds = entities.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());

            // All tag-value hashes of the loaded entities are merged into one map through Redis
            // HGETALL; the set removes duplicate keys, and equal field names from different hashes
            // overwrite each other.
            ConcurrentHashMap<String,String> allValues = new ConcurrentHashMap<>();
            Set<String> keys = new HashSet<>();
            for (String loadEntityId : loadEntityIds) {
                String key = ThingConstant.getTagValueKey(loadEntityId);
                keys.add(key);
            }
            if (keys != null) {
                keys.forEach(p-> {
                    Map<String, String> values = (Map<String, String>) ThingConstant.Rs.RS_REDIS.call("hgetAll", new Object[]{p});
                    allValues.putAll(values);
                });
            }
            // The same two counters go to both init calls for every entity, so they accumulate
            // across the whole batch.
            AtomicInteger tagValueCounter = new AtomicInteger(0);
            AtomicInteger counter = new AtomicInteger(0);

            for (Map<String, Object> entity : entities) {
                String gatewayId = MapUtils.getString(entity,"gateway");
                String entity_id = MapUtils.getString(entity,"id");
                String eName = MapUtils.getString(entity,"name");
                String model_id = MapUtils.getString(entity,"model_id");
                String netWorkMode = MapUtils.getString(entity,"networkmode");
                // Direct-connect entities are skipped here, so add only caches entities that hang
                // under a gateway.
                if("directConn".equals(netWorkMode)){
                    continue;
                }
                // An entity is cached on this replica only if its gateway already has an
                // iiot_entity_info record here; otherwise it is skipped.
                List<Map<String, Object>> gatawayMapList = rs.getMeta().get("iiot_entity_info", new String[0]).search(Filter.equal("id", gatewayId), Collections.singletonList("id"), 1, 0, "");
                if(CollectionUtils.isEmpty(gatawayMapList)){
                    continue;
                }
                // Each entity has its own try, so one failed create or init is logged and the loop
                // continues with the next entity.
                try {
                    // The cache row keeps a subset of the loaded fields; gateway is stored as a
                    // string.
                    Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                        put("id", entity_id);
                        put("model_id", model_id);
                        put("mark", entity.get("mark"));
                        put("keep_original_message", entity.get("keep_original_message"));
                        put("first_original_message_time", entity.get("first_original_message_time"));
                        /*冗余缓存*/
                        put("online_version", entity.get("online_version"));
                        put("data_format", entity.get("data_format"));
                        put("gateway", MapUtils.getString(entity, "gateway"));
                    }};
                    // The cache record is created before the two tag-value init calls, which
                    // receive the merged tag map and the shared counters.
                    ThingConstant.Rs.RS_ENTITY_INFO.create(entityInfoValues);

                    ThingConstant.Rs.RS_THING_ENTITY.call("initModelPropertyTagValue", new Object[]{entity_id, eName, model_id, allValues, tagValueCounter, counter});
                    ThingConstant.Rs.RS_THING_ENTITY.call("initEntityPropertyTagValue", new Object[]{entity_id, eName, model_id, allValues, tagValueCounter, counter});
                }catch (Exception e){
                    logger.error("建模服务，实体新增广播流程初始化iiot_entity_info信息异常, 设备信息:{}", entity_id, e);
                }
            }

            // Pending changes are written only on this path; the early return on an empty result
            // skips flush but still reaches close.
            meta.flush();
        } catch (Exception ex) {
            logger.error("设备缓存数据更新, {},错误信息", entityIds, ex);
        }finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Same message layout and Meta handling as add, but without the load-balance check, so it runs
     * regardless of that flag.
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
            // Only mark and is_enable are needed to route each entity; full fields are loaded
            // later per entity.
            List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity", new String[0]).call("search_origin",
                    new Object[]{Filter.in("id", entityIds), Arrays.asList("mark","is_enable"), entityIds.size(), 0, null});
            if(CollectionUtils.isEmpty(entities)){
                return;
            }
            List<String> deleteEntityIds = new ArrayList<>();
            List<String> updateEntityIds = new ArrayList<>();
            for (Map<String, Object> entity : entities) {
                String isEnable = MapUtils.getString(entity, "is_enable");
                String entityId = MapUtils.getString(entity, "id");
                // is_enable "0" routes to deletion; any other value, null included, routes to
                // update, e.g. "1" or a missing value both go to updateEntity.
                if("0".equals(isEnable)){
                    deleteEntityIds.add(entityId);
                }else{
                    updateEntityIds.add(entityId);
                }
                String mark = MapUtils.getString(entity, "mark");
                // The mark cache is refreshed for every returned entity, enabled or disabled,
                // before any delete or update runs.
                rs.getMeta().get("iiot_thing_entity", new String[0]).call("updateMarkCache", new Object[]{entityId, mark});
            }

            // Disabled entities are handled as one batch, while enabled ones are updated one call
            // at a time.
            if(CollectionUtils.isNotEmpty(deleteEntityIds)){
                deleteEntities(rs,deleteEntityIds);
            }
            if(CollectionUtils.isNotEmpty(updateEntityIds)){
                for (String entityId : updateEntityIds) {
                    updateEntity(rs,entityId);
                }
            }
            meta.flush();
        } catch (Exception ex) {
            logger.error("设备缓存数据更新, {},错误信息", entityIds, ex);
        }finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * 更新单个实体
     * @param rs
     * @param entityId
     */
    private void updateEntity(RecordSet rs, String entityId) {
        // Sets the argument on the caller's Meta before the search, so it also applies to later
        // calls on that Meta.
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity"
                , new String[0]).search(Filter.equal("id",entityId)
                , Arrays.asList("name","mark","model_id","create_date","networkmode","conn_account","conn_password","gateway","keep_original_message","first_original_message_time","is_enable","online_version","data_format","auth_type","cert_file_key","old_cert_file_key")
                , 1, 0, null);
        if(CollectionUtils.isEmpty(entities)){
            logger.error("updateEntity-->找不到实体信息：{}",entityId);
            return;
        }
        Map<String, Object> entity = entities.get(0);
        String netWorkMode = MapUtils.getString(entity, "networkmode");
        // Looks for this entity's cache row on the current replica; its presence decides between
        // patching and creating.
        RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.find(Filter.equal("id", entityId), 1, 0, null);
        // Direct-connect entities are only refreshed when already cached here; this branch never
        // creates a cache row for them.
        if("directConn".equals(netWorkMode)){
            if(entityInfo != null && entityInfo.any()){
                updateEntityInfo(entityInfo,entity);
            }
            return;
        }else {
            // 如果是变更已经启用，那么在当前服务器查询不到缓存，需新增缓存
            if(entityInfo != null && entityInfo.any()){
                updateEntityInfo(entityInfo,entity);
            }else{
                // With no local row, one is created only if the entity's gateway is cached on this
                // replica; otherwise the entity belongs elsewhere and nothing happens.
                String gatewayId = MapUtils.getString(entity, "gateway");
                RecordSet gatewayEntityInfo = ThingConstant.Rs.RS_ENTITY_INFO.find(Filter.equal("id", gatewayId), 1, 0, null);
                if(gatewayEntityInfo != null && gatewayEntityInfo.any()){
                    createEntityInfo(rs,entity);
                }
            }
        }
    }

    /**
     * 创建entityInfo缓存
     * @param rs
     * @param entity
     */
    private void createEntityInfo(RecordSet rs, Map<String, Object> entity){
        // Performs the same per-entity build as add, but for a single entity and with counters
        // that start at zero.
        String entityId = MapUtils.getString(entity,"id");
        String eName = MapUtils.getString(entity,"name");
        String model_id = MapUtils.getString(entity,"model_id");
        ConcurrentHashMap<String,String> allValues = new ConcurrentHashMap<>();
        Set<String> keys = new HashSet<>();
        // Only this entity's tag-value hash is fetched, so the merged map holds just its fields.
        String key = ThingConstant.getTagValueKey(entityId);
        keys.add(key);
        if (keys != null) {
            keys.forEach(p-> {
                Map<String, String> values = (Map<String, String>) ThingConstant.Rs.RS_REDIS.call("hgetAll", new Object[]{p});
                allValues.putAll(values);
            });
        }
        AtomicInteger tagValueCounter = new AtomicInteger(0);
        AtomicInteger counter = new AtomicInteger(0);
        try {
            logger.info("createEntityInfo-->即将执行实体【{}】新增entityInfo缓存信息", entityId);
            Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                put("id", entityId);
                put("model_id", model_id);
                put("mark", entity.get("mark"));
                put("keep_original_message", entity.get("keep_original_message"));
                put("first_original_message_time", entity.get("first_original_message_time"));
                /*冗余缓存*/
                put("online_version", entity.get("online_version"));
                put("data_format", entity.get("data_format"));
                put("gateway", MapUtils.getString(entity, "gateway"));
            }};
            // Creation precedes the init calls; a failure in either is logged and not rethrown, so
            // the caller's flush still runs.
            ThingConstant.Rs.RS_ENTITY_INFO.create(entityInfoValues);

            ThingConstant.Rs.RS_THING_ENTITY.call("initModelPropertyTagValue", new Object[]{entityId, eName, model_id, allValues, tagValueCounter, counter});
            ThingConstant.Rs.RS_THING_ENTITY.call("initEntityPropertyTagValue", new Object[]{entityId, eName, model_id, allValues, tagValueCounter, counter});
        }catch (Exception e){
            logger.error("createEntityInfo初始化iiot_entity_info信息异常, 设备信息:{}", entityId, e);
        }
    }

    /**
     * 更新缓存entityInfo信息
     * @param entityInfo
     * @param entity
     */
    private void updateEntityInfo(RecordSet entityInfo,Map<String, Object> entity ){
        // Builds a partial update for the cached row from the freshly loaded entity and writes it
        // in one update call.
        Map<String, Object> updateValues = new HashMap<>();
        String auth_type = MapUtils.getString(entity, "auth_type");
        String cert_file_key = MapUtils.getString(entity, "cert_file_key");
        String old_cert_file_key = MapUtils.getString(entity, "old_cert_file_key");
        String account = MapUtils.getString(entity, "conn_account");
        String password = MapUtils.getString(entity, "conn_password");
        String newGateway = MapUtils.getString(entity, "gateway");
        String oldGateway = entityInfo.getStr("gateway");
        Object keepOriginalMessage = entity.get("keep_original_message");
        Object firstOriginalMessageTime = entity.get("first_original_message_time");
        String mark = MapUtils.getString(entity, "mark");
        Integer onlineVersion = MapUtils.getInteger(entity, "online_version");//在线版本
        String dataFormat = MapUtils.getString(entity, "data_format");
        // The auth and certificate fields are always put, so a null in the entity clears them in
        // the cache.
        updateValues.put("auth_type", auth_type);
        updateValues.put("cert_file_key", cert_file_key);
        updateValues.put("old_cert_file_key", old_cert_file_key);
        // Credentials are copied only when not blank and are stored under account and password
        // instead of the conn_ names.
        if (StringUtils.isNotBlank(account)) {
            updateValues.put("account", account);
        }
        if (StringUtils.isNotBlank(password)) {
            updateValues.put("password", password);
        }

        // True whenever the gateway key is present, blank or not, or the value is non-blank; e.g.
        // a present key with null stores "", while a missing key leaves the cached gateway
        // untouched.
        if ((entity.containsKey("gateway") && StringUtils.isBlank(newGateway)) || StringUtils.isNotBlank(newGateway)) {
            if (newGateway == null) {
                newGateway = "";
            }
            updateValues.put("gateway", newGateway);
            // A gateway change, e.g. cached "g1" to new "", triggers the gateway-change offline
            // handling with the entity id and both gateways before the new value is written.
            if (!oldGateway.equals(newGateway)) {
                entityInfo.getMeta().get("iiot_thing_entity", new String[0]).call("dealChangeGatewayOffline", new Object[]{entityInfo.getId(), oldGateway, newGateway});
            }
        }

        // Null optional fields are left out, so the cached values for them stay as they were.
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
        if (updateValues.size() > 0) {
            logger.info("updateEntityInfo-->物实体更新:{}", updateValues);
            entityInfo.update(updateValues);
        }
    }

    /**
     * 实体删除广播，当前不做处理
     *
     * @param rs
     * @param message
     */
    public void del(RecordSet rs, String message) {
    }

    /**
     * 删除已停用实体在当前副本的缓存
     * @param rs
     * @param entityIds
     */
    private void deleteEntities(RecordSet rs, List<String> entityIds) {

        rs.getMeta().addArgument("useDisplayForModel", false);

        // Null limits fetch every cached row matching the ids on this replica.
        RecordSet entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.find(Filter.in("id", entityIds), null, null, null);
        // 1.查看当前服务节点是否有当前缓存的设备信息
        if(entityInfos == null || !entityInfos.any()){
            logger.info("deleteEntities-->当前副本不存在实体【{}】缓存数据，删除流程结束",entityIds);
            return;
        }
        // Ids actually cached here; only these get offline processing below.
        List<String> currentServerEntityIds = Arrays.asList(entityInfos.getIds());

        // Sorted by gateway; classification below depends on list order.
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity", new String[0]).search(Filter.in("id", entityIds), Arrays.asList("networkmode","gateway"), 1000000, 0, "gateway");
        if(CollectionUtils.isEmpty(entityMapList)){
            logger.error("deleteEntities-->未查询到实体数据库数据，请检查，实体【{}】",entityIds);
            return;
        }
        List<String> directConnEntityIds = new ArrayList<>();
        List<String> directConnSubEntityIds = new ArrayList<>();
        // A non-direct entity counts as a direct-connect child only if its gateway is in this
        // batch and appeared earlier in entityMapList.
        for (Map<String, Object> entityMap : entityMapList) {
            String netWorkMode = MapUtils.getString(entityMap, "networkmode");
            String id = MapUtils.getString(entityMap, "id");
            if(netWorkMode.equals("directConn")){
                directConnEntityIds.add(id);
            }else {
                String gateway = MapUtils.getString(entityMap, "gateway");
                if(directConnEntityIds.contains(gateway)){
                    directConnSubEntityIds.add(id);
                }
            }
        }


        // 2.删除测点相关信息
        RecordSet netManager = rs.getMeta().get("net_manager", new String[0]);
        // The loop covers all requested ids, not only those cached on this replica.
        for (String entityId : entityIds) {
            try {
                // The continue below still runs the finally block, so the cache row and tags are
                // removed even for ids missing from the database result.
                Optional<Map<String, Object>> entityOptional = entityMapList.stream().filter(u -> entityId.equals(u.get("id"))).findFirst();
                if(!entityOptional.isPresent()){
                    logger.error("deleteEntities-->未找到实体【{}】信息",entityId);
                    continue;
                }
                if(directConnEntityIds.contains(entityId)){// 2.1.直连设备，断开mqtt连接
                    // Every session found for the entity under netty_channel/iiot_access is told
                    // to exit.
                    RecordSet clientSessions = (RecordSet)netManager.call("findSessions", new Object[]{"netty_channel", "iiot_access", "1", entityId});
                    if (clientSessions != null && clientSessions.any()) {
                        logger.info("deleteEntities-->删除设备时，强制断开mqtt连接, 物实体：{}", entityId);
                        for (RecordSet clientSession : clientSessions) {
                            clientSession.call("exit", new Object[0]);
                        }
                    }
                }else if(!directConnSubEntityIds.contains(entityId)){// 2.2.非直连设备，且非直连的子设备，执行离线处理
                    // Offline processing runs only when the entity is cached here, stamping the
                    // current time, enabling disconnect logging and giving a fixed reason.
                    if(currentServerEntityIds.contains(entityId)){// 当前实体在该副本中存在缓存
                        Map<String, Object> args = new HashMap<>();
                        args.put("disconnectTs", System.currentTimeMillis());
                        args.put("isDisconnectLogging", true);
                        args.put("disconnectReason", "entity schedule delete");
                        rs.getMeta()
                                .get("iiot_device_offline_processor", new String[0])
                                .call("execute", new Object[]{entityId, null,false,args});
                    }
                }
            }catch (Exception e){
                // Errors are logged per entity; the finally block still deletes that entity's
                // cache data.
                logger.error("deleteEntities-->删除设备失败,物实体：{}，错误信息：",entityId,e);
            }finally {
                logger.info("deleteEntities-->即将删除实体【{}】entityInfo缓存及测点tagValue信息", entityId);
                // Runs for every id in the loop: the cache row and every tag row with this
                // entity_id are deleted, whichever branch ran above.
                ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entityId}).delete();
                ThingConstant.Rs.RS_TAG.find(Filter.equal("entity_id", entityId), null, null, null).delete();
            }
        }
    }

    /**
     * 连接广播，连接的副本可能与实体缓存所在的副本不是同一个副本
     * @param rs
     * @param message
     */
    public void connect(RecordSet rs, String message) {
        // Expects three segments, flag|entityId|replicaName; arrays[2] throws for shorter
        // messages.
        logger.info("接收到实体连接广播信息，message={}",message);
        String[] arrays = message.split("\\|");
        String entityId = arrays[1];
        String replicaName = arrays[2];
        // When the entity connected to this replica, its local sessions are kept.
        if (ThingConstant.CURRENT_REPLICA_NAME.equals(replicaName)) {
            logger.info("实体{}连接到当前副本，无需处理", entityId);
            return;
        }
        RecordSet clientSessions = (RecordSet) rs.getMeta().get("net_manager", new String[0]).call("findSessions", new Object[]{"netty_channel", "iiot_access", "1", entityId});
        if (clientSessions != null && clientSessions.any()) {
            logger.info("实体【{}】在副本【{}】最后连接，但当前副本存在连接，需要先断开实体连接", entityId, replicaName);
            // The reason is put before the sessions exit, so it is already in the map when they
            // close.
            CacheManager.directEntityOffLineReason.put(entityId, "connected_other_replica");//实体已连接到其他副本
            for (RecordSet clientSession : clientSessions) {
                clientSession.call("exit", new Object[0]);
            }
        }
    }

    /**
     * Message layout is flag|ids|targetReplica; the replica check runs before the ids are split,
     * so the target replica never parses them.
     */
    public void disconnectWithOutReplica(RecordSet rs, String message) {
        logger.info("接收到设备节点调度，需要实体断开的广播信息，message={}",message);
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        String targetReplicaName = arrays[2];
        if (ThingConstant.CURRENT_REPLICA_NAME.equals(targetReplicaName)) {
            logger.info("设备节点调度，当前为目标副本，无需处理实体断开，流程结束");
            return;
        }
        String[] ids = StringUtils.split(entityIdStr, ",");
        if(ArrayUtils.isEmpty(ids)){
            return;
        }
        List<String> entityIds = Arrays.asList(ids);
        RecordSet netManager = rs.getMeta().get("net_manager", new String[0]);
        for (String entityId : entityIds) {
            try {
                // Each entity has its own try, so a failed lookup or exit for one id does not stop
                // the rest.
                RecordSet clientSessions = (RecordSet)netManager.call("findSessions", new Object[]{"netty_channel", "iiot_access", "1", entityId});
                if (clientSessions != null && clientSessions.any()) {
                    logger.info("实体【{}】通过设备节点调度到【{}】，需在当前副本断开连接", entityId,targetReplicaName);
                    // The stored reason text ends with the target replica name.
                    CacheManager.directEntityOffLineReason.put(entityId, "设备节点调度操作，指定到"+targetReplicaName);//设备节点调度掉线，指定到xxx
                    for (RecordSet clientSession : clientSessions) {
                        clientSession.call("exit", new Object[0]);
                    }
                }
            }catch (Exception e){
                logger.error("设备节点调度，实体断开异常，entityId={}",entityId,e);
            }
        }
    }

    /**
     * Accepts a schedule message and currently performs no work.
     */
    public void addEntitySchedule(RecordSet rs, String message) {

    }

}
