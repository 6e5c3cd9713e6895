/*
 * Assigns thing entities to services and loads or unloads their per-service runtime records.
 * addSchedule, deleteSchedule and updateSchedule pick a target service and publish "verb|id1,id2"
 * messages on Redis channels named iiot:queue:data:<service>, plus a broadcast on
 * iiot:queue:data:entity:all. In SINGLE deployment the target is the fixed name "server";
 * otherwise the ApiProxy sidecar resolves it. add, delete and update parse the same "verb|ids"
 * format and create, refresh or remove the RS_ENTITY_INFO record and RS_TAG tag values for each
 * id, built from iiot_thing_entity rows. Outside SINGLE mode they also register or unregister the
 * ids with the sidecar. Shared state lives in the ThingConstant.Rs record sets and
 * CacheManager.entityStatusMap.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.cert.CertFileUtils;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.model.main.HistoryTagValue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.File;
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
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a Data model named iiot_entity_schedule with parent iiot_base_deployment. Every
 * public method takes the caller's RecordSet first and uses its meta to reach the other models.
 */
@SDK.Model(name = "iiot_entity_schedule", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "实体调度模型")
public class EntitySchedule extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EntitySchedule.class);

    /**
     * Returns the verb before the first "|" and evicts the id/name cache entry keyed by the text
     * after it. It returns null when the message has no second part.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // Trailing empty parts are dropped by split. For example, "add|a,b" gives ["add", "a,b"]
        // and the method returns "add", while "add|" gives ["add"] and the method returns null.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->实体调度消息格式错误：" + message);
            return null;
        }
        // The whole second part is passed as one key. For "add|a,b" the key is the string "a,b",
        // not each id.
        HistoryTagValue.removeEntityIdNameCache(arrays[1]);
        return arrays[0];
    }

    /**
     * Handles an "add|ids" message by loading entity info and tags for every listed id in this
     * service.
     */
    public void add(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        // Commons-lang split drops empty tokens, so "a,,b" yields [a, b]. A blank list yields an
        // empty or null array and the method does nothing.
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        initTagValue(rs, ids);
    }

    /**
     * Handles a "delete|ids" message by unloading every listed id from this service.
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
     * Handles an "update|ids" message. Only the first id is processed, which matches
     * updateSchedule publishing a single id per update.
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
     * 初始化测点
     *
     * @param rs        record
     * @param entityIds 实体Id
     */
    private void initTagValue(RecordSet rs, String[] entityIds) {
        // The argument is set on the shared meta before the entity search, and each handler here
        // repeats this before querying iiot_thing_entity.
        rs.getMeta().addArgument("useDisplayForModel", false);
        // The limit of 100000000 lets one search return all requested entities, together with
        // every field needed to build both the entity info record and the credential or gateway
        // fields.
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity", new String[]{})
                .search(Filter.in("id", Arrays.asList(entityIds)),
                        Arrays.asList("name",
                                "model_id",
                                "mark",
                                "create_date",
                                "networkmode",
                                "conn_account",
                                "conn_password",
                                "gateway",
                                "keep_original_message",
                                "first_original_message_time",
                                "online_version",
                                "data_format",
                                "cert_file_key",
                                "auth_type",
                                "old_cert_file_key",
                                "old_cert_file_remain_type"),
                        100000000, null, null);
        // An empty result returns before the final data-access close and before any sidecar
        // registration.
        if (CollectionUtils.isEmpty(entities)) {
            logger.error("建模服务-->设备调度：实体测点初始化失败，找不到实体信息：{}", (Object) entityIds);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：实体测点初始化失败，找不到实体信息：" + Arrays.toString(entityIds));
            return;
        }
        for (Map<String, Object> entity : entities) {
            String entityId = MapUtils.getString(entity, "id");
            String modelId = MapUtils.getString(entity, "model_id");
            // Without the model metadata the entity is skipped entirely, so neither entity info
            // nor tags are created for it.
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                logger.error("建模服务-->设备调度：找不到设备{}的模型：{}", entityId, modelId);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：找不到设备" + entityId + "的模型：" + modelId);
                continue;
            }
            // Entity info is created at most once per service. An existing RS_ENTITY_INFO row with
            // this id is left untouched, including its credentials and cert fields.
            long count = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.equal("id", entityId));
            boolean isNeedLoadEntityInfo = count == 0;
            if (!isNeedLoadEntityInfo) {
                logger.info("建模服务-->设备调度：当前服务已加载，不需要再加载：{}", entityId);
                KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：当前服务已加载，不需要再加载：" + entityId);
            } else {
                logger.info("建模服务-->设备调度：准备初始化设备实体信息：{}", entityId);
                Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                    put("id", entityId);
                    put("mark", entity.get("mark"));
                    put("model_id", modelId);
                    put("keep_original_message", entity.get("keep_original_message"));
                    put("first_original_message_time", entity.get("first_original_message_time"));
                    put("online_version", entity.get("online_version"));
                    put("data_format", entity.get("data_format"));
                    put("cert_file_key", entity.get("cert_file_key"));
                    put("old_cert_file_key", entity.get("old_cert_file_key"));
                    put("old_cert_file_remain_type", entity.get("old_cert_file_remain_type"));
                    put("auth_type", entity.get("auth_type"));
                }};
                // Certificate handling runs only when a new info record is being created. Deleting
                // the local file first forces downloadCertFileIfNotExist to fetch the current file
                // for cert_file_key.
                if ("cert".equals(entity.get("auth_type"))) {
                    //先删除存在的证书文件，再重新下载生成最新的证书文件
                    String certFilePath = CertFileUtils.getCertFilePath(entityId);
                    File certFile = new File(certFilePath);
                    if (certFile.exists()) {
                        certFile.delete();
                    }
                    CertFileUtils.downloadCertFileIfNotExist(rs, entityId, (String) entity.get("cert_file_key"));
                }
                // Direct-connection entities carry their own login account and password. Every
                // other network mode stores only the gateway id they hang under.
                if ("directConn".equals(MapUtils.getString(entity, "networkmode"))) {
                    entityInfoValues.put("account", entity.get("conn_account"));
                    entityInfoValues.put("password", entity.get("conn_password"));
                } else {
                    entityInfoValues.put("gateway", entity.get("gateway"));
                }
                ThingConstant.Rs.RS_ENTITY_INFO.create(entityInfoValues);
            }
            // Tags are seeded only when the entity has no tag rows at all. An entity that already
            // has some tags is not topped up with newly added model properties.
            long tagCount = ThingConstant.Rs.RS_TAG.count(Filter.equal("entity_id", entityId));
            if (tagCount <= 0) {
                logger.info("建模服务-->设备调度：准备初始化设备实体的测点：{}", entityId);
                String entityName = MapUtils.getString(entity, "name");
                Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
                // Each property's attribute map is handed to the tag model's initTagValue, which
                // builds the tag rows from these attributes and the entity name.
                List<Map<String, Object>> modelProperties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
                ThingConstant.Rs.RS_TAG.call("initTagValue", entityId, entityName, modelProperties, null);
            }
        }
        // Outside SINGLE deployment the sidecar must be told that this service now owns the ids.
        // The full requested list is registered, including ids skipped above for a missing model.
        if (!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            Boolean succeed = (Boolean) sideCar.call("registerResourcesToService", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME);
            logger.info("建模服务-->设备调度：registerResourcesToService({},{})，{}", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME, Boolean.FALSE.equals(succeed) ? "失败" : "成功");
            int i = 0;
            try {
                // A retry happens only while the last answer is exactly FALSE, at most 10 times
                // with 200 ms between calls. This gives up to 11 calls and about 2 s of sleeping.
                // A null answer ends the loop at once.
                while (i++ < 10 && Boolean.FALSE.equals(succeed)) {
                    Thread.sleep(200);
                    succeed = (Boolean) sideCar.call("registerResourcesToService", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME);
                    logger.warn("建模服务-->设备调度：registerResourcesToService重试{}次，{}", i, Boolean.FALSE.equals(succeed) ? "失败" : "成功");
                    KeyLogUtils.warn(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：registerResourcesToService重试{}次,"
                            + i + (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
                }
            } catch (InterruptedException e) {
                // 无需处理
            }
            // Anything other than TRUE, including null or an interrupted retry loop, is logged as
            // a failed registration. The loaded records are kept either way.
            if (Boolean.TRUE.equals(succeed)) {
                logger.info("建模服务-->设备调度：设备实体的测点初始化完成：{}", (Object) entityIds);
            } else {
                logger.error("建模服务-->设备调度：边车接口（registerResourcesToService）调用失败，参数：{},{}", entityIds, ThingConstant.CURRENT_SERVICE_NAME);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：边车接口（registerResourcesToService）调用失败，参数："
                        + Arrays.toString(entityIds) + "," + ThingConstant.CURRENT_SERVICE_NAME);
            }
        } else {
            logger.info("建模服务-->设备调度：设备实体的测点初始化完成：{}", (Object) entityIds);
        }
        // Closes the business data access bound to this meta once all records have been written.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

    /**
     * 删除时调用 删除动作
     * 删除测点
     *
     * @param rs        record
     * @param entityIds 实体Id
     */
    private void delTagValue(RecordSet rs, String[] entityIds) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        // A missing tag set is only logged. The method still unregisters the ids, handles sessions
        // and deletes entity info below.
        RecordSet tags = ThingConstant.Rs.RS_TAG.find(Filter.in("entity_id", entityIds), null, null, null);
        if (tags == null || !tags.any()) {
            logger.error("建模服务-->设备调度：实体测点删除失败，找不到实体的测点：{}", (Object) entityIds);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：实体测点删除失败，找不到实体的测点：" + Arrays.toString(entityIds));
        }
        //获取当前服务的实体id
        List<String> currentServerEntityIds = Collections.emptyList();
        RecordSet entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.find(Filter.in("id", Arrays.asList(entityIds)), null, null,
                null);
        if (entityInfos == null || !entityInfos.any()) {
            logger.error("建模服务-->设备调度：找不到实体的内存信息：{}", (Object) entityIds);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：找不到实体的内存信息：" + Arrays.toString(entityIds));
        } else {
            // The ids that have an RS_ENTITY_INFO row are the ones loaded in this service, and
            // only they get offline handling further down.
            currentServerEntityIds = Arrays.asList(entityInfos.getIds());
        }
        // Rows come back ordered by gateway, with at most 1000000 rows from offset 0. Only
        // networkmode and gateway are needed to classify each id.
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity", new String[]{})
                .search(Filter.in("id", entityIds), Arrays.asList("networkmode",
                        "gateway"), 1000000, 0, "gateway");
        // With no entity rows the method returns before unregistering or deleting anything, so
        // local info and tags remain.
        if (CollectionUtils.isEmpty(entityMapList)) {
            logger.error("建模服务-->设备调度：实体调度失败，delTagValue找不到实体信息：{}", (Object) entityIds);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：实体调度失败，找不到实体信息：" + Arrays.toString(entityIds));
            return;
        }

        // This mirrors the registration in initTagValue, using the same retry rule of up to 10
        // retries 200 ms apart while the answer is FALSE.
        if (!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            Boolean succeed = (Boolean) sideCar.call("cancelRegisterResourcesToService", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME);
            logger.info("建模服务-->设备调度：cancelRegisterResourcesToService({},{})，{}", entityIds, ThingConstant.CURRENT_SERVICE_NAME, Boolean.FALSE.equals(succeed) ? "失败" : "成功");
            int i = 0;
            try {
                while (i++ < 10 && Boolean.FALSE.equals(succeed)) {
                    Thread.sleep(200);
                    succeed = (Boolean) sideCar.call("cancelRegisterResourcesToService", Arrays.asList(entityIds), ThingConstant.CURRENT_SERVICE_NAME);
                    logger.warn("建模服务-->设备调度：cancelRegisterResourcesToService重试{}次，{}", i, Boolean.FALSE.equals(succeed) ? "失败" : "成功");
                    KeyLogUtils.warn(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：cancelRegisterResourcesToService重试{}次,"
                            + i + (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
                }
            } catch (InterruptedException e) {
                // 无需处理
            }
            if (Boolean.TRUE.equals(succeed)) {
                logger.info("建模服务-->设备调度：实体测点删除已完成：{}", (Object) entityIds);
            } else {
                logger.error("建模服务-->设备调度失败：边车接口（cancelRegisterResourcesToService）调用失败，参数：{},{}", entityIds, ThingConstant.CURRENT_SERVICE_NAME);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：边车接口（cancelRegisterResourcesToService）调用失败，参数："
                        + Arrays.toString(entityIds) + "," + ThingConstant.CURRENT_SERVICE_NAME);
            }
        } else {
            logger.info("建模服务-->设备调度：实体测点删除已完成：{}", (Object) entityIds);
        }

        // directConnEntityIds collects directly connected devices. directConnSubEntityIds collects
        // devices whose gateway is one of those, and neither list gets offline processing.
        List<String> directConnEntityIds = new ArrayList<>();
        List<String> directConnSubEntityIds = new ArrayList<>();
        for (Map<String, Object> entityMap : entityMapList) {
            String netWorkMode = MapUtils.getString(entityMap, "networkmode");
            String id = MapUtils.getString(entityMap, "id");
            if (netWorkMode.equals("directConn")) {
                directConnEntityIds.add(id);
            } else {
                String gateway = MapUtils.getString(entityMap, "gateway");
                // Membership is checked against the direct ids collected so far, so a child counts
                // only if its gateway row was seen earlier in entityMapList.
                if (directConnEntityIds.contains(gateway)) {
                    directConnSubEntityIds.add(id);
                }
            }
        }

        // The net_manager model is used to find open client sessions for direct devices.
        RecordSet netManager = rs.getMeta().get("net_manager");
        for (String entityId : entityIds) {
            try {
                // Each requested id is matched to its searched row. Ids without a row are only
                // logged, but the finally block below still deletes their local records.
                Optional<Map<String, Object>> entityOptional = entityMapList.stream()
                        .filter(u -> entityId.equals(u.get("id"))).findFirst();
                if (!entityOptional.isPresent()) {
                    logger.error("建模服务-->设备调度：未找到实体【{}】信息", entityId);
                    KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：未找到实体【" + entityId + "】");
                } else {
                    // Direct devices hold their own connection, so each open session found for the
                    // id is closed with exit instead of running the offline processor.
                    if (directConnEntityIds.contains(entityId)) {
                        RecordSet clientSessions = (RecordSet) netManager.call("findSessions", "netty_channel", "iiot_access", "1", entityId);
                        if (clientSessions != null && clientSessions.any()) {
                            logger.info("建模服务-->设备调度：删除设备时，强制断开mqtt连接, 物实体：{}", entityId);
                            KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：删除设备时，强制断开mqtt连接, 物实体：" + entityId);
                            for (RecordSet clientSession : clientSessions) {
                                clientSession.call("exit");
                            }
                        } else {
                            KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->找不到设备【{" + entityId + "}】的会话");
                        }
                    } else {
                        // Gateway-attached devices under a direct device in the same batch are
                        // skipped. The others are taken offline only if they were loaded in this
                        // service.
                        if (!directConnSubEntityIds.contains(entityId)) {
                            if (currentServerEntityIds.contains(entityId)) {
                                //设备下线
                                Map<String, Object> args = new HashMap<>();
                                // 设置断开时间
                                args.put("disconnectTs", System.currentTimeMillis());
                                // 打印日志设置，用户判断是否打印断开日志
                                args.put("isDisconnectLogging", true);
                                // 设置断开原因
                                args.put("disconnectReason", "entity schedule delete");
                                // The offline processor receives the current time, logging enabled
                                // and a fixed reason string. The null and false arguments are
                                // passed unchanged.
                                rs.getMeta().get("iiot_device_offline_processor", new String[]{}).call("execute",
                                        entityId, null, false, args);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // 异常时仍删除实体信息和测点
            } finally {
                // Entity info and tags are removed for every id even when session handling or
                // offline processing throws, because the catch above swallows the exception.
                ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId).delete();
                ThingConstant.Rs.RS_TAG.find(Filter.equal("entity_id", entityId), null, null, null).delete();
            }
        }
    }

    /**
     * 更新时调用 更新动作
     * 1.确认实体是否存在
     * 2.不存在：创建实体(创建可测点，创建entity info)
     * 3.存在：更新实体(更新entity info)
     */
    private void updateEntity(RecordSet rs, String entityId) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        // At most one row is read, with is_enable added to the fields that initTagValue reads.
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity", new String[]{})
                .search(Filter.equal("id", entityId),
                        Arrays.asList("name",
                                "mark",
                                "model_id",
                                "create_date",
                                "networkmode",
                                "conn_account",
                                "conn_password",
                                "gateway",
                                "keep_original_message",
                                "first_original_message_time",
                                "is_enable",
                                "online_version",
                                "data_format",
                                "auth_type",
                                "cert_file_key",
                                "old_cert_file_key"),
                        1, 0, null);
        if (CollectionUtils.isEmpty(entities)) {
            logger.error("建模服务-->设备调度：实体测点更新失败，找不到实体信息：{}", entityId);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：实体测点更新失败，找不到实体的测点：" + entityId);
            return;
        }
        // is_enable is compared as the string "1", so any other value, including null, counts as
        // disabled.
        Map<String, Object> entity = entities.get(0);
        //实体是否启用（1启用，0未启用）
        boolean isEnable = "1".equals(entity.get("is_enable"));
        // The existing info record and tags are both fetched up front. Their presence decides
        // between the update path and the create path.
        RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.find(Filter.equal("id", entityId), 1, 0, null);
        RecordSet tags = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValuesByEntityId", entityId, null);
        // A disabled entity is fully unloaded from this service. Its info, tags and cached status
        // are all removed.
        if (!isEnable) {
            //未启用
            if (entityInfo != null && entityInfo.any()) {
                entityInfo.delete();
            }
            if (tags != null && tags.any()) {
                tags.delete();
            }
            if (CacheManager.entityStatusMap.containsKey(entityId)) {
                CacheManager.entityStatusMap.remove(entityId);
            }
        } else {
            // An enabled entity is refreshed if it is already loaded and created otherwise,
            // separately for info and for tags.
            if (entityInfo != null && entityInfo.any()) {
                updateEntityInfo(entityInfo, entity);
            } else {
                createEntityInfo(rs, entity);
            }
            if (tags != null && tags.any()) {
                updateTagValues(tags, entity);
            } else {
                createTagValues(rs, entity);
            }
        }

        // The cert refresh runs on both the enabled and disabled paths, but only when a non-blank
        // cert_file_key is present.
        if ("cert".equals(MapUtils.getString(entity, "auth_type"))) {
            String certFileKey = MapUtils.getString(entity, "cert_file_key");
            if (StringUtils.isNotBlank(certFileKey)) {
                //先删除存在的证书文件，再重新下载生成最新的证书文件
                String certFilePath = CertFileUtils.getCertFilePath(entityId);
                File certFile = new File(certFilePath);
                if (certFile.exists()) {
                    certFile.delete();
                }
                CertFileUtils.downloadCertFileIfNotExist(rs, entityId, certFileKey);
            }
        }

        // The data-access close is reached only when the entity row was found.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        logger.info("建模服务-->设备调度：实体测点更新已完成：{}", entityId);
    }

    /**
     * Builds the same RS_ENTITY_INFO record as initTagValue, except that the auth and cert keys
     * are stored only for direct-connection entities.
     */
    private void createEntityInfo(RecordSet rs, Map<String, Object> entity) {
        Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
            put("id", entity.get("id"));
            put("model_id", entity.get("model_id"));
            put("mark", entity.get("mark"));
            put("keep_original_message", entity.get("keep_original_message"));
            put("first_original_message_time", entity.get("first_original_message_time"));
            put("online_version", entity.get("online_version"));
            put("data_format", entity.get("data_format"));
        }};
        if ("directConn".equals(MapUtils.getString(entity, "networkmode"))) {
            entityInfoValues.put("account", entity.get("conn_account"));
            entityInfoValues.put("password", entity.get("conn_password"));
            entityInfoValues.put("auth_type", entity.get("auth_type"));
            entityInfoValues.put("cert_file_key", entity.get("cert_file_key"));
            entityInfoValues.put("old_cert_file_key", entity.get("old_cert_file_key"));
        } else {
            entityInfoValues.put("gateway", entity.get("gateway"));
        }
        ThingConstant.Rs.RS_ENTITY_INFO.create(entityInfoValues);
    }

    /**
     * Builds a partial update for an existing info record and fires gateway-change offline
     * handling when the gateway really moves.
     */
    private void updateEntityInfo(RecordSet entityInfo, Map<String, Object> entity) {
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
        Integer onlineVersion = MapUtils.getInteger(entity, "online_version");
        String dataFormat = MapUtils.getString(entity, "data_format");
        // The auth and cert keys are always written, even when null. Because of this, updateValues
        // is never empty and the size check below always passes.
        updateValues.put("auth_type", auth_type);
        updateValues.put("cert_file_key", cert_file_key);
        updateValues.put("old_cert_file_key", old_cert_file_key);
        // A blank account or password is not written, so an empty value in the entity row never
        // clears stored credentials.
        if (StringUtils.isNotBlank(account)) {
            updateValues.put("account", account);
        }
        if (StringUtils.isNotBlank(password)) {
            updateValues.put("password", password);
        }
        // This parses as (key present and blank) or (non-blank). A present-but-blank gateway
        // clears the value to "", while an absent key leaves the stored gateway alone. For
        // example, with the old gateway g1 and an entity gateway of null, g1 is cleared to "" and
        // dealChangeGatewayOffline(id, g1, "") runs.
        if (entity.containsKey("gateway") && StringUtils.isBlank(newGateway) || StringUtils.isNotBlank(newGateway)) {
            newGateway = newGateway == null ? "" : newGateway;
            updateValues.put("gateway", newGateway);
            // A missing oldGateway counts as "". A real change triggers offline handling for the
            // moved device.
            if (!StringUtils.defaultString(oldGateway).equals(newGateway)) {
                entityInfo.getMeta().get("iiot_thing_entity", new String[]{})
                        .call("dealChangeGatewayOffline", entityInfo.getId(), oldGateway, newGateway);
            }
        }
        // The remaining fields are written only when present, so null values never overwrite
        // stored ones.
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
            // 日志中不输出密码
            Map<String, Object> logValues = new HashMap<>(updateValues);
            logValues.remove("password");
            logger.info("建模服务-->物实体更新，设备调度:{}", logValues);
            entityInfo.update(updateValues);
        }
    }

    /**
     * Seeds tag values from the model properties like initTagValue, but without checking for
     * existing tags. updateEntity calls it only when none were found.
     */
    private void createTagValues(RecordSet rs, Map<String, Object> entity) {
        String entityId = MapUtils.getString(entity, "id");
        String modelId = MapUtils.getString(entity, "model_id");
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            logger.error("建模服务-->设备调度：找不到设备{}的模型：{}", entityId, modelId);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：找不到设备" + entityId + "的模型：" + modelId);
            return;
        }
        String entityName = MapUtils.getString(entity, "name");
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        List<Map<String, Object>> modelProperties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        ThingConstant.Rs.RS_TAG.call("initTagValue", entityId, entityName, modelProperties, null);
    }

    /**
     * Refreshing existing tags only propagates the entity name. Other tag attributes and newly
     * added model properties are left as they are.
     */
    private void updateTagValues(RecordSet tags, Map<String, Object> entity) {
        Map<String, Object> updateValues = new HashMap<String, Object>() {{
            put("entity_name", MapUtils.getString(entity, "name"));
        }};
        for (RecordSet tag : tags) {
            tag.update(updateValues);
        }
    }

    /**
     * 添加实体调度
     *
     * @param rs        record
     * @param entityIds 实体Id
     */
    public void addSchedule(RecordSet rs, String[] entityIds) {
        // Decides which service should run each entity, publishes per-service add messages, then
        // broadcasts the whole request to all services.
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity", new String[]{})
                .search(Filter.in("id", Arrays.asList(entityIds)),
                        Arrays.asList("name",
                                "model_id",
                                "gateway",
                                "networkmode",
                                "conn_account",
                                "conn_password",
                                "create_date"),
                        100000000, null, null);
        // If no entity is found, nothing is published, including the broadcast at the end.
        if (CollectionUtils.isEmpty(entities)) {
            logger.error("建模服务-->设备调度：实体调度失败，找不到实体信息：{}", String.join(",", entityIds));
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：实体调度失败，找不到实体信息：" + String.join(",", entityIds));
            return;
        }

        Map<String, List<String>> serviceEntityIdMap = new HashMap<>();
        // In SINGLE mode every requested id goes to "server" without looking at network mode or
        // gateway.
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)) { // 单机部署，全部推送给server
            serviceEntityIdMap.put("server", Arrays.asList(entityIds));
        } else {
            // 分布式部署，批量获取服务列表
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            List<Map<String, Object>> servicesMap = (List<Map<String, Object>>) sideCar.call("searchAllServiceNames",
                    ThingConstant.CURRENT_APP_NAME);
            if (CollectionUtils.isEmpty(servicesMap)) {
                logger.error("建模服务-->设备调度：服务列表为空");
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：服务列表为空");
                return;
            }
            logger.info("建模服务-->设备调度：所有服务列表状态：{}", servicesMap);

            // Service names come from the sidecar's list for this app, and each starts with the
            // number of entities it already holds according to getAllData.
            List<String> services = servicesMap.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toList());

            Map<String, List<String>> allDataMap = (Map<String, List<String>>) sideCar.call("getAllData");
            logger.info("建模服务-->设备调度：所有服务的实体列表：{}", allDataMap);
            Map<String, Integer> serviceEntityCountMap = new HashMap<>();
            for (String service : services) {
                // A service that is missing from allDataMap starts at 0.
                int count = allDataMap.getOrDefault(service, Collections.emptyList()).size();
                serviceEntityCountMap.put(service, count);
            }
            for (Map<String, Object> entity : entities) {
                String entityId = MapUtils.getString(entity, "id");
                String serviceName;
                String networkMode = MapUtils.getString(entity, "networkmode");
                if ("directConn".equals(networkMode)) {
                    // 直连设备分配到实体数最少的服务
                    Map.Entry<String, Integer> minEntry = Collections.min(serviceEntityCountMap.entrySet(),
                            Map.Entry.comparingByValue());
                    // With counts A=3 and B=1, two direct devices in one call both go to B,
                    // because the count is bumped after each assignment and leaves B at 3.
                    serviceName = minEntry.getKey();
                } else {
                    String gateway = MapUtils.getString(entity, "gateway");
                    // Gateway-attached entities follow their gateway's service. A blank result is
                    // only logged and the entity is not scheduled.
                    serviceName = (String) sideCar.call("searchServiceNameByResource", gateway);
                    if (StringUtils.isBlank(serviceName)) {
                        logger.error("建模服务-->设备调度：找不到网关{}所在的服务，实体：{}", gateway, entityId);
                        KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：找不到网关" + gateway + "所在的服务，实体：" + entityId);
                        continue;
                    }
                }
                // The id is added to its service's batch and that service's load count grows by
                // one. A gateway service outside the listed services enters the count map with 1
                // and can then be chosen for later direct devices.
                serviceEntityIdMap.computeIfAbsent(serviceName, key -> new ArrayList<>()).add(entityId);
                serviceEntityCountMap.compute(serviceName, (service, entityCount)
                        -> entityCount == null ? 1 : entityCount + 1);
            }
        }
        if (!serviceEntityIdMap.isEmpty()) {
            logger.info("建模服务-->设备调度：{}", serviceEntityIdMap);
            for (Map.Entry<String, List<String>> serviceEntityIdKv : serviceEntityIdMap.entrySet()) {
                String serviceName = serviceEntityIdKv.getKey();
                // One message is sent per target service, carrying all ids for that service as
                // "add|id1,id2", which is the format add parses.
                String channel = String.format("iiot:queue:data:%s", serviceName);
                List<String> tmpEntityIds = serviceEntityIdKv.getValue();
                String message = String.format("add|%s", String.join(",", tmpEntityIds));
                ThingConstant.Rs.RS_REDIS.call("publish", channel, message);
            }
        }
        // 通知所有的服务进行设备缓存
        String entityUpdateChannel = "iiot:queue:data:entity:all";
        // The broadcast carries every requested id, including gateway-attached ids skipped for
        // lacking a service.
        String entityIdStr = String.join(",", entityIds);
        String entityUpdateMessage = String.format("add|%s", entityIdStr);
        ThingConstant.Rs.RS_REDIS.call("publish", entityUpdateChannel, entityUpdateMessage);
    }

    /**
     * Sends delete messages to the service running each entity, clears cached statuses and
     * broadcasts a "del" message to all services.
     */
    public void deleteSchedule(RecordSet rs, String[] entityIds) {
        Map<String, List<String>> serviceEntityIdMap = new HashMap<>();
        List<String> otherEntityIds = new ArrayList<>();
        // In SINGLE mode every id is sent to "server" without a sidecar lookup.
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            serviceEntityIdMap.put("server", Arrays.asList(entityIds));
        } else {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            for (String entityId : entityIds) { // 找到实体所在的服务
                // The sidecar maps each entity id to the service it is registered with. A blank
                // answer means the entity is collected as not running anywhere.
                String serviceName = (String) sideCar.call("searchServiceNameByResource", entityId);
                if (StringUtils.isBlank(serviceName)) { // 没有找到，就说明实体没有在任何服务中运行
                    otherEntityIds.add(entityId);
                } else {
                    serviceEntityIdMap.computeIfAbsent(serviceName, key -> new ArrayList<>()).add(entityId);
                }
            }
        }

        if (!serviceEntityIdMap.isEmpty()) {
            logger.warn("建模服务-->设备调度：以下实体需要调度到相应服务中：{}", serviceEntityIdMap);

            for (Map.Entry<String, List<String>> serviceEntityIdKv : serviceEntityIdMap.entrySet()) {
                String serviceName = serviceEntityIdKv.getKey();
                String channel = String.format("iiot:queue:data:%s", serviceName);
                List<String> tmpEntityIds = serviceEntityIdKv.getValue();
                // Per-service messages use the verb "delete", which delete parses, while the
                // broadcast below uses "del".
                String message = String.format("delete|%s", String.join(",", tmpEntityIds));
                ThingConstant.Rs.RS_REDIS.call("publish", channel, message);
            }

        }
        // Unscheduled ids are only reported. They are still removed from the status cache and
        // included in the broadcast.
        if (!otherEntityIds.isEmpty()) {
            logger.warn("建模服务-->设备调度：以下实体没有调度到服务中运行：{}", otherEntityIds);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：以下实体没有调度到服务中运行：" + otherEntityIds);
        }

        // Status entries are dropped here for every requested id, whether or not a service was
        // found.
        for (String entityId : entityIds) { // 删除实体的状态数据
            if (CacheManager.entityStatusMap.containsKey(entityId)) {
                CacheManager.entityStatusMap.remove(entityId);
            }
        }

        // 通知所有的服务更新设备缓存
        String entityUpdateChannel = "iiot:queue:data:entity:all";
        String entityIdStr = String.join(",", entityIds);
        String entityUpdateMessage = String.format("del|%s", entityIdStr);
        ThingConstant.Rs.RS_REDIS.call("publish", entityUpdateChannel, entityUpdateMessage);
    }

    /**
     * Re-evaluates one entity's placement after a change. The InterruptedException comes from the
     * pause between a delete and an add when the entity moves services.
     */
    public void updateSchedule(RecordSet rs, String entityId) throws InterruptedException {

        RecordSet redis = ThingConstant.Rs.RS_REDIS;
        // 通知所有服务进行设备缓存
        String entityUpdateChannel = "iiot:queue:data:entity:all";
        // The broadcast is sent first and unconditionally, even if the entity row turns out to be
        // missing.
        String entityUpdateMessage = String.format("update|%s", entityId);
        redis.call("publish", entityUpdateChannel, entityUpdateMessage);

        // In SINGLE mode only an update to "server" is sent. The enable flag and gateway are not
        // consulted.
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            String channel = String.format("iiot:queue:data:%s", "server");
            String message = String.format("update|%s", entityId);
            redis.call("publish", channel, message);
        } else {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");

            // serviceName is where the entity currently runs, or blank if it is not scheduled
            // anywhere.
            String serviceName = (String) sideCar.call("searchServiceNameByResource", entityId);

            rs.getMeta().addArgument("useDisplayForModel", false);
            List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity", new String[]{})
                    .search(Filter.equal("id", entityId),
                            Arrays.asList("gateway", "networkmode",
                                    "is_enable"), 1, 0, null);
            if (CollectionUtils.isEmpty(entities)) {
                logger.error("建模服务-->设备调度：实体调度失败，找不到实体信息：{}", entityId);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度：实体调度失败，找不到实体信息：" + entityId);
                return;
            }
            Map<String, Object> entity = entities.get(0);
            String networkMode = MapUtils.getString(entity, "networkmode");
            String gateway = MapUtils.getString(entity, "gateway");
            // The gateway's service is looked up for every entity but only used for
            // gateway-attached ones.
            String gateWayServiceName = (String) sideCar.call("searchServiceNameByResource", gateway);
            boolean isEnable = "1".equals(entity.get("is_enable"));
            logger.info("建模服务-->设备调度【{}】：原服务{}；网关服务{}；当前服务{}；网关{}", entityId, serviceName, gateWayServiceName,
                    ThingConstant.CURRENT_SERVICE_NAME, gateway);
            KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->设备调度【" + entityId + "】：原服务" + serviceName + "；网关服务"
                    + gateWayServiceName + "；当前服务" + ThingConstant.CURRENT_SERVICE_NAME + "；网关" + gateway);
            //serviceName不为空，说明已经调度到相应的服务中了
            if (StringUtils.isNotBlank(serviceName)) {
                // 表示现在没有启用
                if (!isEnable) {
                    //取消所有的调用
                    String channel = String.format("iiot:queue:data:%s", serviceName);
                    // A disabled entity that is still scheduled is removed from its service. A
                    // disabled, unscheduled entity gets no message.
                    String message = String.format("delete|%s", entityId);
                    redis.call("publish", channel, message);
                } else {
                    // mqtt直连设备
                    if ("directConn".equals(networkMode)) {
                        String channel = String.format("iiot:queue:data:%s", serviceName);
                        // Direct devices have no gateway to follow, so they stay on their current
                        // service and just reload.
                        String message = String.format("update|%s", entityId);
                        redis.call("publish", channel, message);
                    } else {
                        //如果之后的网关没有变化，可以进行更新
                        if (serviceName.equals(gateWayServiceName)) {
                            String channel = String.format("iiot:queue:data:%s", serviceName);
                            String message = String.format("update|%s", entityId);
                            redis.call("publish", channel, message);
                        } else if (StringUtils.isNotBlank(gateWayServiceName)) {
                            //否则就需要把之前的删除，在增加到现在正在的网关上去
                            String channel = String.format("iiot:queue:data:%s", serviceName);
                            // When the gateway now runs on another service, the entity moves
                            // there. For example, it is currently on A with its gateway on B, so
                            // "delete|id" goes to A and, 1 s later, "add|id" goes to B. If the
                            // gateway's service is blank, nothing is sent.
                            String message = String.format("delete|%s", entityId);
                            redis.call("publish", channel, message);
                            // 等待删除处理后再添加
                            Thread.sleep(1000);
                            channel = String.format("iiot:queue:data:%s", gateWayServiceName);
                            message = String.format("add|%s", entityId);
                            redis.call("publish", channel, message);
                        }
                    }
                }
            } else { //未调度到任何服务，但已启用，需要重新加入调度
                if (isEnable) {
                    // An enabled entity that is not scheduled anywhere goes through the normal
                    // placement in addSchedule, which also repeats the add broadcast.
                    addSchedule(rs, new String[]{entityId});
                }
            }
        }
    }
}
