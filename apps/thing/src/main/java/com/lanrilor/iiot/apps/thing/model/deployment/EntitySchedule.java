/*
 * Spreads thing entities over service instances and loads or unloads them on the service that
 * receives them. The scheduling side (addSchedule, deleteSchedule, updateSchedule) picks a target
 * service and publishes an "action|id,id" message on the redis channel
 * "iiot:queue:data:<service>", or on "server" in SINGLE deployment. The receiving side takes that
 * same format: analysisMessageFlag returns the action, and add, delete and update parse the ids.
 * These then create or delete iiot_entity_info rows and tag values, and register or unregister the
 * ids with the ApiProxy sidecar. Entity status is cached in the shared static
 * CacheManager.entityStatusMap, which the delete paths clear.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_entity_schedule", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "实体调度模型")
public class EntitySchedule extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EntitySchedule.class);

    /** The login fields of a directly connected entity that iiot_entity_info keeps. */
    private static final List<String> LOGIN_FIELDS = Arrays.asList("auth_type", "cert_file_key", "old_cert_file_key", "old_cert_file_remain_type");


    /**
     * Splits on "|" (escaped because split takes a regex) and returns the part before the first
     * bar, e.g. "add|e1,e2" gives "add". String.split drops trailing empty parts, so "add|" has
     * length 1 and is reported as malformed, returning null like a message with no bar at all.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "设备服务-->实体调度消息格式错误：" + message);
            return null;
        }
        return arrays[0];
    }

    /**
     * Expects at least one bar, as analysisMessageFlag checks, since arrays[1] is read directly.
     * StringUtils.split drops empty tokens, so "add|,," yields no ids and the method returns
     * without touching any model.
     */
    public void add(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        initTagValue(rs, ids);
    }

    /**
     * Parses the ids the same way as add, and hands the whole id array to delTagValue in one call.
     */
    public void delete(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        delTagValue(rs, ids);
    }

    /**
     * Only the first id is used, so "update|e1,e2" refreshes e1 alone; schedulers send one id per
     * update message.
     */
    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        String id = ids[0];
        updateEntity(rs, id);
    }

    /**
     * For each entity found, creates its info row if this service has none, and creates its tag
     * values if none exist. It then registers the full requested id list with the sidecar, except
     * in SINGLE deployment, and closes the Buss data access on both the normal and the not-found
     * exit.
     */
    private void initTagValue(RecordSet rs, String[] entityIds) {
        // 从设备服务中心找到物实体的基础信息
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(
                Filter.in("id", Arrays.asList(entityIds)),
                ListUtils.union(Arrays.asList("name", "model_id", "mark", "create_date", "networkmode", "conn_account", "conn_password", "gateway", "keep_original_message", "first_original_message_time"),
                        LOGIN_FIELDS),
                100000000, null, null
        );
        // Ids with no matching thing entity are skipped silently; this error is logged only when
        // none of the requested ids is found.
        if (CollectionUtils.isEmpty(entities)) {
            logger.error("设备服务-->设备调度：实体测点初始化失败，找不到实体信息：{}", (Object) entityIds);
            KeyLogUtils.error(logRs, "设备服务-->设备调度：实体测点初始化失败，找不到实体信息：" + Arrays.toString(entityIds));
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            return;
        }
        RecordSet tag_model = rs.getMeta().get("iiot_thing_entity_tagvalue");
        // 根据基础信息去找到设备的模型测点，初始化物实体测点
        RecordSet entityInfo_model = rs.getMeta().get("iiot_entity_info");
        for (Map<String, Object> entity : entities) {
            String entityId = MapUtils.getString(entity, "id");
            String modelId = MapUtils.getString(entity, "model_id");

            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            // An entity whose model is missing gets neither info row nor tags, but its id is still
            // in entityIds and is therefore still registered with the sidecar below.
            if (modelMeta == null) {
                logger.error("设备服务-->设备调度：找不到设备{}的模型：{}", entityId, modelId);
                KeyLogUtils.error(logRs, "设备服务-->设备调度：找不到设备" + entityId + "的模型：" + modelId);
                continue;
            }
            // An existing info row is left as it is, not refreshed; refreshing existing data is
            // the job of updateEntity.
            long count = entityInfo_model.count(Filter.equal("id", entityId));
            boolean isNeedLoadEntityInfo = (count == 0);
            if (!isNeedLoadEntityInfo) {
                logger.info("设备服务-->设备调度：当前服务已加载，不需要再加载：{}", entityId);
                KeyLogUtils.info(logRs, "设备服务-->设备调度：当前服务已加载，不需要再加载：" + entityId);
            } else {
                logger.info("设备服务-->设备调度：准备初始化设备实体信息：{}", entityId);
                // Anonymous HashMap subclass initialised in place; it captures entity, entityId
                // and modelId, which are effectively final loop variables.
                Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                    put("id", entityId);
                    put("mark", entity.get("mark"));
                    put("model_id", modelId);
                    put("keep_original_message", entity.get("keep_original_message"));
                    put("first_original_message_time", entity.get("first_original_message_time"));
                }};
                // Direct-connect entities carry their own credentials and login fields. Every
                // other network mode stores only the gateway id, which updateEntityInfo later
                // compares to detect a gateway change.
                if ("directConn".equals(MapUtils.getString(entity, "networkmode"))){
                    entityInfoValues.put("account", entity.get("conn_account"));
                    entityInfoValues.put("password", entity.get("conn_password"));
                    LOGIN_FIELDS.forEach(key -> entityInfoValues.put(key, entity.get(key)));
                }else {
                    entityInfoValues.put("gateway", entity.get("gateway"));
                }
                entityInfo_model.create(entityInfoValues);
            }
            // Tags are built from the model only when the entity has none at all; an existing
            // partial set is not merged with newer model properties here.
            long tagCount = tag_model.count(Filter.equal("entity_id", entityId));
            if (tagCount <= 0) {
                logger.info("设备服务-->设备调度：准备初始化设备实体的测点：{}", entityId);

                String entityName = MapUtils.getString(entity, "name");
                Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
                // Each property's attribute map is passed to the tag model's initTagValue, which
                // builds the tag rows for this entity.
                List<Map<String, Object>> modelProperties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());

                tag_model.call("initTagValue", entityId, entityName, modelProperties, null);
            }
        }
        if (!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            // 注册设备与服务的关系，并返回是否注册成功
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            // A null reply is not equal to FALSE, so it is logged as success here, skips the retry
            // loop, and is then reported as a failure by the TRUE check below.
            Boolean succeed = (Boolean) sideCar.call("registerResourcesToService", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME);
            logger.info("设备服务-->设备调度：registerResourcesToService({},{})，{}", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME, (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
            // Retry counter: the post-increment lets the loop body run at most 10 times, each
            // after a 200 ms sleep, so a persistently failing call costs about 2 s in addition to
            // the first attempt.
            int i=0;
            try {
                while (i++ < 10 && Boolean.FALSE.equals(succeed)){
                    Thread.sleep(200);
                    succeed = (Boolean) sideCar.call("registerResourcesToService", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME);
                    logger.warn("设备服务-->设备调度：registerResourcesToService重试{}次，{}", i, (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
                    KeyLogUtils.warn(logRs, "设备服务-->设备调度：registerResourcesToService重试{}次,"+i + (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
                }
            }catch (InterruptedException ignored){
            }
            if (Boolean.TRUE.equals(succeed)){
                logger.info("设备服务-->设备调度：设备实体的测点初始化完成：{}", (Object) entityIds);
            }else {
                logger.error("设备服务-->设备调度：边车接口（registerResourcesToService）调用失败，参数：{},{}", entityIds, ThingConstant.CURRENT_SERVICE_NAME);
                KeyLogUtils.error(logRs, "设备服务-->设备调度：边车接口（registerResourcesToService）调用失败，参数："
                        + Arrays.toString(entityIds) + "," + ThingConstant.CURRENT_SERVICE_NAME);
            }
        } else {
            logger.info("设备服务-->设备调度：设备实体的测点初始化完成：{}", (Object) entityIds);
        }
        // 关闭连接池
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

    private void delTagValue(RecordSet rs, String[] entityIds) {
        // Taken once so every entity disconnected in this batch records the same disconnect time.
        final long disconnectTs = System.currentTimeMillis();
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // 删除entity的测点值
        RecordSet tags = rs.getMeta().get("iiot_thing_entity_tagvalue").find(
                Filter.in("entity_id", entityIds), null, null, null
        );
        // A missing tag set is only logged; info rows, sessions and sidecar registration are still
        // processed.
        if (tags != null && tags.any()) {
            tags.delete();
        } else {
            logger.error("设备服务-->设备调度：实体测点删除失败，找不到实体的测点：{}", (Object) entityIds);
            KeyLogUtils.error(logRs, "设备服务-->设备调度：实体测点删除失败，找不到实体的测点：" + Arrays.toString(entityIds));
        }
        // 删除entity的基础信息
        List<String> currentServerEntityIds = Collections.emptyList();
        RecordSet entityInfos = rs.getMeta().get("iiot_entity_info").find(
                Filter.in("id", Arrays.asList(entityIds)), null, null, null
        );
        if (entityInfos != null && entityInfos.any()) {
            // The ids are read before delete() so they stay available after the rows are gone.
            currentServerEntityIds = Arrays.asList(entityInfos.getIds());
            entityInfos.delete();
        } else {
            logger.error("设备服务-->设备调度：找不到实体的内存信息：{}", (Object) entityIds);
            KeyLogUtils.error(logRs, "设备服务-->设备调度：找不到实体的内存信息：" + Arrays.toString(entityIds));
        }
        // 删除mqtt中该entity的会话
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Collections.singletonList("networkmode"), 1000000, 0, null);
        // Returning here also skips the sidecar cancellation, so those ids stay registered to this
        // service.
        if (CollectionUtils.isEmpty(entityMapList)) {
            logger.error("设备服务-->设备调度：实体调度失败，delTagValue找不到实体信息：{}", (Object) entityIds);
            KeyLogUtils.error(logRs, "设备服务-->设备调度：实体调度失败，找不到实体信息：" + Arrays.toString(entityIds));
            return;
        }
        RecordSet netManager = rs.getMeta().get("net_manager");
        // Each entity runs inside its own try block; any exception is swallowed so one failing
        // entity does not stop the rest of the batch or the unregistration.
        for (String entityId : entityIds) {
            try {
                // Matches on equals against the "id" value of each result; an id absent from the
                // search results is logged and skipped.
                Optional<Map<String, Object>> entityOptional = entityMapList.stream().filter(u -> entityId.equals(u.get("id"))).findFirst();
                if (!entityOptional.isPresent()) {
                    logger.error("设备服务-->设备调度：未找到实体【{}】信息", entityId);
                    continue;
                }
                Map<String, Object> entityMap = entityOptional.get();
                String networkMode = MapUtils.getString(entityMap, "networkmode");
                if ("directConn".equals(networkMode)){
                    // Looks up the entity's netty_channel sessions under iiot_access on the
                    // net_manager model; exceptions from these calls land in the catch below.
                    RecordSet clientSessions = (RecordSet) netManager.call(
                            "findSessions", "netty_channel", "iiot_access",
                                    "1", entityId);
                    if (clientSessions != null && clientSessions.any()) {
                        clientSessions.ensureOne();
                        logger.info("设备服务-->设备调度：删除设备时，强制断开mqtt连接, 物实体：{}", entityId);
                        KeyLogUtils.info(logRs, "设备服务-->设备调度：删除设备时，强制断开mqtt连接, 物实体：" + entityId);
                        // The reason and timestamp are written to the session before exit is
                        // called on it.
                        clientSessions.update(new HashMap<String, Object>(){{
                            put("disconnect_reason", "entity_disable");
                            put("disconnect_ts", disconnectTs);
                        }});
                        clientSessions.call("exit");
                    }
                }else if (currentServerEntityIds.contains(entityId)){
                    // Gateway-mode entities have no session of their own, so the offline processor
                    // is run for them, with logging enabled and the shared timestamp.
                    Map<String, Object> args = new HashMap<>();
                    args.put("disconnectTs", disconnectTs);
                    args.put("isDisconnectLogging", true);
                    args.put("disconnectReason", "设备调度delete");
                    rs.getMeta().get("iiot_device_offline_processor").call("execute",
                            entityId, null, false,
                            args);
                }
            } catch (Exception ignored) {
            }
        }
        // Same sidecar retry scheme as in initTagValue, here removing the service-resource
        // mapping.
        if (!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            //删除设备与服务的关系,并返回是否删除成功
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            Boolean succeed = (Boolean) sideCar.call("cancelRegisterResourcesToService", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME);
            logger.info("设备服务-->设备调度：cancelRegisterResourcesToService({},{})，{}", entityIds, ThingConstant.CURRENT_SERVICE_NAME, (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
            int i=0;
            try {
                while (i++<10 && Boolean.FALSE.equals(succeed)){
                    Thread.sleep(200);
                    succeed =  (Boolean) sideCar.call("cancelRegisterResourcesToService", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME);
                    logger.warn("设备服务-->设备调度：cancelRegisterResourcesToService重试{}次，{}", i, (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
                    KeyLogUtils.warn(logRs, "设备服务-->设备调度：cancelRegisterResourcesToService重试{}次,"+i + (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
                }
            }catch (InterruptedException ignored){
            }
            if (Boolean.TRUE.equals(succeed)){
                logger.info("设备服务-->设备调度：实体测点删除已完成：{}", (Object) entityIds);
            }else {
                logger.error("设备服务-->设备调度失败：边车接口（cancelRegisterResourcesToService）调用失败，参数：{},{}", entityIds, ThingConstant.CURRENT_SERVICE_NAME);
                KeyLogUtils.error(logRs, "设备服务-->设备调度：边车接口（cancelRegisterResourcesToService）调用失败，参数："
                        + Arrays.toString(entityIds) + "," + ThingConstant.CURRENT_SERVICE_NAME);
            }
        } else {
            logger.info("设备服务-->设备调度：实体测点删除已完成：{}", (Object) entityIds);
        }
    }

    /**
     * Re-reads one entity including is_enable. A disabled entity loses its info row, its tags and
     * its status cache entry. An enabled one has each of info row and tags updated if present and
     * created if missing, so an update also repairs an entity that was never loaded here.
     */
    private void updateEntity(RecordSet rs, String entityId) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(
                Filter.equal("id", entityId),
                ListUtils.union(Arrays.asList("name", "mark", "model_id", "create_date", "networkmode",
                        "conn_account", "conn_password", "gateway", "keep_original_message",
                        "first_original_message_time", "is_enable"), LOGIN_FIELDS),
                1, 0, null
        );
        if (CollectionUtils.isEmpty(entities)) {
            logger.error("设备服务-->设备调度：实体测点更新失败，找不到实体信息：{}", entityId);
            KeyLogUtils.error(logRs, "设备服务-->设备调度：实体测点更新失败，找不到实体的测点：" + entityId);
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            return;
        }
        Map<String, Object> entity = entities.get(0);
        // Only the String "1" counts as enabled; any other value, including null or a non-String
        // 1, takes the disabled path.
        boolean isEnable = "1".equals(entity.get("is_enable"));

        RecordSet entityInfo = rs.getMeta().get("iiot_entity_info").find(
                Filter.equal("id", entityId), 1, 0, null
        );
        // Fetched before the branch because both paths need it: the disabled path deletes the
        // tags, the enabled path renames or creates them.
        RecordSet tags = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("getTagValuesByEntityId", entityId, null);
        if (!isEnable){
            if (entityInfo != null && entityInfo.any()){
                entityInfo.delete();
            }
            if (tags != null && tags.any()){
                tags.delete();
            }
            // Cleared here, as in deleteSchedule, so stale status is not kept for an entity this
            // service no longer runs.
            if (CacheManager.entityStatusMap.containsKey(entityId)) {
                CacheManager.entityStatusMap.remove(entityId);
            }
        }else {
            if (entityInfo != null && entityInfo.any()){
                updateEntityInfo(entityInfo, entity);
            }else {
                createEntityInfo(rs, entity);
            }
            if (tags != null && tags.any()){
                updateTagValues(tags, entity);
            }else {
                createTagValues(rs, entity);
            }
        }
        // Also reached on the disabled path; the early return above closes it itself.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        logger.info("设备服务-->设备调度：实体测点更新已完成：{}", entityId);
    }

    /**
     * Builds the same row as initTagValue does for a new entity, including the
     * directConn-or-gateway split; updateEntity calls it when the entity has no info row on this
     * service.
     */
    private void createEntityInfo(RecordSet rs, Map<String, Object> entity) {
        Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
            put("id", entity.get("id"));
            put("model_id", entity.get("model_id"));
            put("mark", entity.get("mark"));
            put("keep_original_message", entity.get("keep_original_message"));
            put("first_original_message_time", entity.get("first_original_message_time"));
        }};
        if ("directConn".equals(MapUtils.getString(entity, "networkmode"))){
            entityInfoValues.put("account", entity.get("conn_account"));
            entityInfoValues.put("password", entity.get("conn_password"));
            LOGIN_FIELDS.forEach(key -> entityInfoValues.put(key, entity.get(key)));
        }else {
            entityInfoValues.put("gateway", entity.get("gateway"));
        }
        rs.getMeta().get("iiot_entity_info").create(entityInfoValues);
    }

    /**
     * Writes only values that are present. Blank account, password or gateway leave the stored
     * values untouched, so switching to directConn with an empty gateway keeps the old gateway in
     * the row.
     */
    private void updateEntityInfo(RecordSet entityInfo, Map<String, Object> entity) {
        Map<String, Object> updateValues = new HashMap<>();
        String account = MapUtils.getString(entity, "conn_account");
        String password = MapUtils.getString(entity, "conn_password");
        String newGateway = MapUtils.getString(entity, "gateway");
        // defaultString turns a missing gateway into "", so a first gateway "g2" counts as a
        // change from "" to "g2".
        String oldGateway = StringUtils.defaultString(entityInfo.getStr("gateway"));
        Object keepOriginalMessage = entity.get("keep_original_message");
        Object firstOriginalMessageTime = entity.get("first_original_message_time");
        String mark = MapUtils.getString(entity, "mark");
        if (StringUtils.isNotBlank(account)){
            updateValues.put("account", account);
        }
        if (StringUtils.isNotBlank(password)){
            updateValues.put("password", password);
        }
        if (StringUtils.isNotBlank(newGateway)){
            updateValues.put("gateway", newGateway);
            // oldGateway is read from the info row, "" when the entity had no gateway (direct
            // connect). A change hands off to dealChangeGatewayOffline before the row is updated.
            if (!oldGateway.equals(newGateway)){
                //处理网关变更后的物模型、调度和实体数
                entityInfo.getMeta().get("iiot_thing_entity").call(
                        "dealChangeGatewayOffline", entityInfo.getId(), oldGateway, newGateway
                );
            }
        }
        // first_original_message_time is copied whenever keep_original_message is non-null, even
        // if the time itself is null.
        if (keepOriginalMessage != null){
            updateValues.put("keep_original_message", keepOriginalMessage);
        }
        if (keepOriginalMessage != null){
            updateValues.put("first_original_message_time", firstOriginalMessageTime);
        }
        // A non-null mark is written even when empty, so "" clears it, unlike the blank-skipped
        // fields above.
        if (mark != null){
            updateValues.put("mark", mark);
        }
        // Login fields: null is skipped (the cache keeps no null values), "" clears the cached one.
        for (String key : LOGIN_FIELDS) {
            if (entity.get(key) != null) {
                updateValues.put(key, entity.get(key));
            }
        }
        // Skips the update call entirely when no field qualified.
        if (updateValues.size() > 0){
            logger.info("设备服务-->物实体更新，设备调度:{}", updateValues.keySet());
            entityInfo.update(updateValues);
        }
    }

    /**
     * Same tag initialisation as in initTagValue, for an enabled entity that has no tags yet; a
     * missing model is logged and nothing is created.
     */
    private void createTagValues(RecordSet rs, Map<String, Object> entity) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        String entityId = MapUtils.getString(entity, "id");
        String modelId = MapUtils.getString(entity, "model_id");

        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            logger.error("设备服务-->设备调度：找不到设备{}的模型：{}", entityId, modelId);
            KeyLogUtils.error(logRs, "设备服务-->设备调度：找不到设备" + entityId + "的模型：" + modelId);
            return;
        }
        String entityName = MapUtils.getString(entity, "name");
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        List<Map<String, Object>> modelProperties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        rs.getMeta().get("iiot_thing_entity_tagvalue").call("initTagValue", entityId, entityName, modelProperties, null);
    }

    /**
     * Only entity_name is refreshed on existing tags; one shared value map is applied to each tag
     * record in turn.
     */
    private void updateTagValues(RecordSet tags, Map<String, Object> entity) {
        Map<String, Object> updateValues = new HashMap<String, Object>() {{
            put("entity_name", MapUtils.getString(entity, "name"));
        }};
        for (RecordSet tag : tags){
            tag.update(updateValues);
        }
    }

    /**
     * Groups the requested ids by target service and publishes one "add|..." message per service.
     * In SINGLE deployment all go to "server"; otherwise directConn entities go to the
     * least-loaded service and gateway entities go to their gateway's service.
     */
    public void addSchedule(RecordSet rs, String[] entityIds) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // 1.查询物实体的基础信息
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(
                Filter.in("id", Arrays.asList(entityIds)),
                Arrays.asList("name", "model_id", "gateway", "networkmode", "conn_account", "conn_password", "create_date"),
                100000000, null, null
        );
        // Ids with no thing entity are dropped without a log line; only an empty result stops the
        // whole call.
        if (CollectionUtils.isEmpty(entities)) {
            logger.error("设备服务-->设备调度：实体调度失败，找不到实体信息：{}", String.join(",", entityIds));
            KeyLogUtils.error(logRs, "设备服务-->设备调度：实体调度失败，找不到实体信息：" + String.join(",", entityIds));
            return;
        }
        Map<String, List<String>> serviceEntityIdMap = new HashMap<>();
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            serviceEntityIdMap.put("server", Arrays.asList(entityIds));
        } else {
            // 2.找出集群下的所有服务列表
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            List<Map<String, Object>> servicesMap = (List<Map<String, Object>>) sideCar.call("searchAllServiceNames", ThingConstant.CURRENT_APP_NAME);
            if (CollectionUtils.isEmpty(servicesMap)) {
                logger.error("设备服务-->设备调度：服务列表为空");
                KeyLogUtils.error(logRs, "设备服务-->设备调度：服务列表为空");
                return;
            }
            logger.info("设备服务-->设备调度：所有服务列表状态：{}", servicesMap);
            // Service names come from each entry's "name" field and define the candidates for
            // direct-connect placement.
            List<String> services = servicesMap.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toList());
            // 3.找出每个服务所拥有的实体资源(资源分布)
            Map<String, List<String>> allDataMap = (Map<String, List<String>>) sideCar.call("getAllData");
            logger.info("设备服务-->设备调度：所有服务的实体列表：{}", allDataMap);

            // 4.查询所有服务的实体数
            Map<String, Integer> serviceEntityCountMap = new HashMap<>();
            // Load is the size of each listed service's resource list; a listed service missing
            // from allDataMap counts as 0, and services absent from the list are ignored.
            for (String service : services) {
                int count = allDataMap.getOrDefault(service, Collections.emptyList()).size();
                serviceEntityCountMap.put(service, count);
            }

            // 5.根据networkmode变化对应服务节点
            for (Map<String, Object> entity : entities) {
                String entityId = MapUtils.getString(entity, "id");
                String networkMode = MapUtils.getString(entity, "networkmode");
                String serviceName;
                if ("directConn".equals(networkMode)){
                    // 5.1.直连，根据实体数从服务列表中找到实体数最小的服务
                    Map.Entry<String, Integer> minEntry = Collections.min(serviceEntityCountMap.entrySet(), Map.Entry.comparingByValue());
                    serviceName = minEntry.getKey();
                }else{
                    // 5.2.根据网关查找自己所处服务
                    String gateway = MapUtils.getString(entity, "gateway");
                    // Gateway entities must run on the service that owns their gateway. A blank
                    // result is only logged and the entity is not scheduled.
                    serviceName = (String) sideCar.call("searchServiceNameByResource", gateway);
                    if (StringUtils.isBlank(serviceName)) {
                        logger.error("设备服务-->设备调度：找不到网关{}所在的服务，实体：{}", gateway, entityId);
                        KeyLogUtils.error(logRs, "设备服务-->设备调度：找不到网关" + gateway + "所在的服务，实体：" + entityId);
                        continue;
                    }
                }
                // 4.1.将物实体id和找到的目标服务放入map内
                serviceEntityIdMap.computeIfAbsent(serviceName, key -> new ArrayList<>()).add(entityId);
                // 4.1.修改serviceEntityCountMap内服务的实体数
                serviceEntityCountMap.compute(serviceName, (service, entityCount) -> entityCount == null ? 1 : entityCount + 1);
            }
        }
        // 6.发送实体id到指定的服务资源队列中
        if (!serviceEntityIdMap.isEmpty()) {
            logger.info("设备服务-->设备调度：{}", serviceEntityIdMap);
            for (Map.Entry<String, List<String>> serviceEntityIdKv : serviceEntityIdMap.entrySet()) {
                String serviceName = serviceEntityIdKv.getKey();
                // E.g. service "svc-a" with ids e1 and e2 gives channel "iiot:queue:data:svc-a"
                // and message "add|e1,e2", which add on that service parses.
                String channel = String.format("iiot:queue:data:%s", serviceName);
                List<String> tmpEntityIds = serviceEntityIdKv.getValue();
                String message = String.format("add|%s", String.join(",", tmpEntityIds));
                rs.getMeta().get("redis_utils").call("publish", channel, message);
            }
        }
    }

    /**
     * Finds each id's current service through the sidecar and publishes one "delete|..." message
     * per service. Ids with no service are only logged. The status cache is cleared for every
     * requested id either way.
     */
    public void deleteSchedule(RecordSet rs, String[] entityIds) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        Map<String, List<String>> serviceEntityIdMap = new HashMap<>();
        List<String> otherEntityIds = new ArrayList<>();
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            serviceEntityIdMap.put("server", Arrays.asList(entityIds));
        } else {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            for (String entityId : entityIds) {
                //逐个查询实体所处的服务，不同实体可能在不同服务中
                String serviceName = (String) sideCar.call("searchServiceNameByResource", entityId);
                if (StringUtils.isBlank(serviceName)) {
                    otherEntityIds.add(entityId);
                } else {
                    serviceEntityIdMap.computeIfAbsent(serviceName, key -> new ArrayList<>()).add(entityId);
                }
            }
        }
        if (!serviceEntityIdMap.isEmpty()) {
            logger.warn("设备服务-->设备调度：以下实体需要调度到相应服务中：{}", serviceEntityIdMap);
            for (Map.Entry<String, List<String>> serviceEntityIdKv : serviceEntityIdMap.entrySet()) {
                String serviceName = serviceEntityIdKv.getKey();
                String channel = String.format("iiot:queue:data:%s", serviceName);
                List<String> tmpEntityIds = serviceEntityIdKv.getValue();
                String message = String.format("delete|%s", String.join(",", tmpEntityIds));
                rs.getMeta().get("redis_utils").call("publish", channel, message);
            }
        }
        if (!otherEntityIds.isEmpty()){
            logger.warn("设备服务-->设备调度：以下实体没有调度到服务中运行：{}", otherEntityIds);
            KeyLogUtils.error(logRs, "设备服务-->设备调度：以下实体没有调度到服务中运行：" + otherEntityIds);
        }
        // 4.去除实体在静态资源中的缓存
        for (String entityId : entityIds) {
            if (CacheManager.entityStatusMap.containsKey(entityId)) {
                CacheManager.entityStatusMap.remove(entityId);
            }
        }
    }

    /**
     * In SINGLE deployment it always sends update to "server". Otherwise it compares the entity's
     * current service with its gateway's service. The result is delete if disabled, in-place
     * update for directConn or an unchanged gateway service, a move if the gateway service
     * differs, and a fresh addSchedule for an enabled entity that runs nowhere.
     */
    public void updateSchedule(RecordSet rs, String entityId) throws InterruptedException {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        RecordSet redis = rs.getMeta().get("redis_utils");
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)){
            String channel = String.format("iiot:queue:data:%s", "server");
            String message = String.format("update|%s", entityId);
            redis.call("publish", channel, message);
        }else {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            String serviceName = (String) sideCar.call("searchServiceNameByResource", entityId);
            // 根据entityId查询networkmode
            rs.getMeta().addArgument("useDisplayForModel", false);
            List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(
                    Filter.equal("id", entityId),
                    Arrays.asList("name", "model_id", "gateway", "networkmode", "conn_account", "conn_password", "create_date", "is_enable"),
                    1, 0, null
            );
            if (CollectionUtils.isEmpty(entities)) {
                logger.error("设备服务-->设备调度：实体调度失败，找不到实体信息：{}", entityId);
                KeyLogUtils.error(logRs, "设备服务-->设备调度：实体调度失败，找不到实体信息：" + entityId);
                return;
            }
            Map<String, Object> entity = entities.get(0);
            String networkMode = MapUtils.getString(entity, "networkmode");
            String gateway = MapUtils.getString(entity, "gateway");
            // Looked up for every entity, directConn included, though only the gateway branch
            // below uses it.
            String gateWayServiceName = (String) sideCar.call("searchServiceNameByResource", gateway);

            boolean isEnable = "1".equals(entity.get("is_enable"));
            logger.info("设备服务-->设备调度【{}】：原服务{}；网关服务{}；当前服务{}；网关{}", entityId, serviceName, gateWayServiceName, ThingConstant.CURRENT_SERVICE_NAME, gateway);
            KeyLogUtils.info(logRs, "设备服务-->设备调度【" + entityId + "】：原服务" + serviceName + "；网关服务"+gateWayServiceName + "；当前服务" + ThingConstant.CURRENT_SERVICE_NAME + "；网关" + gateway);
            if (StringUtils.isNotBlank(serviceName)){
                // 1.原来执行的调度体系已经存在了这个设备，若设备已停用，从原服务中删除
                if (!isEnable){
                    String channel = String.format("iiot:queue:data:%s", serviceName);
                    String message = String.format("delete|%s", entityId);
                    redis.call("publish", channel, message);
                }
                // 2.如果调度体系中包含直连设备，修改直连设备点位
                else if ("directConn".equals(networkMode)){
                    String channel = String.format("iiot:queue:data:%s", serviceName);
                    String message = String.format("update|%s", entityId);
                    redis.call("publish", channel, message);
                }else {
                    //3.1原来执行的调度体系已经存在了这个设备,判断当前设备是否在这个服务器上（判断网关服务器上是否有这个设备）
                    if (serviceName.equals(gateWayServiceName)){
                        String channel = String.format("iiot:queue:data:%s", serviceName);
                        String message = String.format("update|%s", entityId);
                        redis.call("publish", channel, message);
                    }
                    //3.2，原来执行的调度体系已经存在了这个设备,网关有变换的，通过redis发布，先从原服务删除设备，再添加到网关所在服务
                    else if (StringUtils.isNotBlank(gateWayServiceName)){
                        String channel = String.format("iiot:queue:data:%s", serviceName);
                        String message = String.format("delete|%s", entityId);
                        redis.call("publish", channel, message);
                        //先停止再运行给时间停用
                        Thread.sleep(1000);
                        channel = String.format("iiot:queue:data:%s", gateWayServiceName);
                        message = String.format("add|%s", entityId);
                        redis.call("publish", channel, message);
                    }
                }
            }else {
                //4.1 停用设备和未调度设备启用时
                if (isEnable){
                    // Goes through the normal placement, which searches the entity again and picks
                    // a service by network mode; a disabled, unscheduled entity gets no message at
                    // all.
                    addSchedule(rs, new String[]{entityId});
                }
            }
        }
    }
}
