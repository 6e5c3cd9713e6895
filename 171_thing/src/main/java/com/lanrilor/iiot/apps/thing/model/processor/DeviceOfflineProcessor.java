/*
 * Takes a device offline and spreads the offline state to its child devices, the caches, the
 * stores, the logs and the subscribers. execute checks that the device has an online-status tag
 * point, then runs offlineDeviceHandler first for the device and then for each child that names it
 * as gateway and still reads online; every call shares one disconnect timestamp.
 * offlineDeviceHandler writes status "2" to the tag point under a lock on that record set, mirrors
 * the new status to Redis and the relational entity row, appends a time-series record, and may
 * write an offline log through offlineDeviceLog. It then pushes the change to sessions subscribed
 * to that property or to all properties. Gateway offline reasons are shared through
 * CacheManager.directEntityOffLineReason, and offlineDeviceLog removes an entry once it reads it.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.common.enums.DeviceStatusEnums;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.iiot.apps.thing.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_device_offline_processor", displayName = "离线处理", description = "所有设备都有可能需要发出离线请求",
        type = SDK.Model.ModelType.Data)
public class DeviceOfflineProcessor extends Model {

    private static final Logger logger= LoggerFactory.getLogger(DeviceOfflineProcessor.class);

    /**
     * Returns false when the device has no sie_online tag point or when any step throws, and true
     * otherwise. Child failures inside offlineDeviceHandler are caught there, so they do not
     * change this result. The finally block closes the business data access bound to rs's meta on
     * every exit path, including the early return.
     */
    public Object execute(RecordSet rs, String clientId, String sessionId, boolean isDirectConn, Map<String,Object> extendArgs) {
        try {
            // Taken once, so the gateway and all of its children record the same disconnect time.
            Long disconnectTs = System.currentTimeMillis();
            RecordSet clientTag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue",
                    new Object[]{clientId,"sie_online"});
            if(clientTag==null||!clientTag.any()){
                logger.error("设备离线处理-->找不到设备{}的在线状态测点",clientId);
                return false;
            }
            offlineDeviceHandler(clientTag,clientId,isDirectConn,extendArgs,disconnectTs);
            // 如果该设备是网关设备，需要将下属的设备也下线
            List<Map<String,Object>> childDeviceList = ThingConstant.Rs.RS_ENTITY_INFO
                    .search(Filter.equal("gateway",clientId), Collections.singletonList("id"), null, null, null);
            // Children are taken offline only after the gateway itself has been handled. A child
            // is skipped unless its current sie_online value is exactly "1", so children already
            // offline or not active are left as they are.
            if(childDeviceList != null && childDeviceList.size() > 0){
                for(Map<String,Object> childDevice:childDeviceList){
                    String deviceId = childDevice.get("id").toString();
                    RecordSet tag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue",
                            new Object[]{deviceId,"sie_online"});
                    if(tag!=null&&tag.any() && "1".equals(tag.get("value" ))){

                        // Each child gets its own fresh argument map, so it never sees the
                        // gateway's disconnectReason or isReconnectOnline. Because the map holds
                        // reasonCode, offlineDeviceLog (called with isDirectConn false) records
                        // the gateway-derived reason and not its "offline" default.
                        Map<String, Object> childMapArgs = new HashMap<>();
                        childMapArgs.put("disconnectTs", disconnectTs);
                        // 默认当前对象是关联网关下线
                        String reasonCode = "associated_gateway_offline";
                        // The cached gateway reason is only read here and never removed. Removal
                        // happens in offlineDeviceLog for the gateway's own direct-connection log.
                        if(CacheManager.directEntityOffLineReason.containsKey(clientId)){
                            // 网关因对象禁用而下线时，下线原因为关联网关禁用
                            // 如果是其他原因，则为关联网关下线
                            String gatewayReasonCode = CacheManager.directEntityOffLineReason.get(clientId);
                            if("entity_disable".equals(gatewayReasonCode)){
                                reasonCode = "associated_gateway_entity_disable";
                            }
                        }
                        childMapArgs.put("reasonCode", reasonCode);
                        offlineDeviceHandler(tag,deviceId,false,childMapArgs,disconnectTs);
                    }

                }
            }
        }catch (Exception ex) {
            logger.error("设备离线处理-->设备离线处理异常，clientId:{}, sessionId:{}, isDirectConn:{}, extendArgs:{}",
                    clientId, sessionId, isDirectConn,extendArgs, ex);
            return false;
        }
        finally {
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }

        return true;
    }

    /**
     * Each missing piece (model id, model meta, sie_online property, or an empty writeValue
     * result) ends the method quietly after a log entry, before anything is written. Everything
     * else runs inside one try block, so a failure at any later stage is logged and stops the
     * stages after it.
     */
    public void offlineDeviceHandler(RecordSet tag,String clientId, boolean isDirectConn, Map<String, Object> extendArgs,Long disconnectTs){
        BaseContextHandler.setMeta(tag.getMeta());
        // A null or empty map is replaced, so the put below always has a target. A non-empty map
        // from the caller is changed in place.
        if(MapUtils.isEmpty(extendArgs)){
            extendArgs = new HashMap<>();
        }
        extendArgs.put("disconnectTs", disconnectTs);

        try {
            // 1. 获取物实体的模型ID
            String model_id = (String) tag.getMeta().get("iiot_thing_entity").call("getModelId", clientId);

            if (StringUtils.isBlank(model_id)) {
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("设备离线处理-->找不到物实体【%s】的模型，请检查服务是否启动失败", clientId));
                return;
            }
            // 2. 根据模型ID，获取模型Meta
            ModelMeta modelMeta = ModelUtil.getModelById(tag,model_id);
            if(modelMeta==null){
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("设备离线处理-->找不到物实体【%s】的模型【%s】，请检查服务是否启动失败", clientId,model_id));
                return;
            }
            PropertyMeta propertyMeta = modelMeta.getProperty("sie_online");

            if(propertyMeta==null){
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG,
                        String.format("设备离线处理-->找不到物实体【%s】的模型【%s】的属性【在线状态】，请检查服务是否启动失败，种子数据初始化是否成功", clientId,model_id));
                return;
            }
            boolean isSuccess = true;
            boolean needOfflineLog = true;
            logger.info("设备{}离线处理needOfflineLog初始值:{}",clientId, needOfflineLog);
            HashMap<String, Object> redisMap = null;

            RecordSet sie_online;
            // 对测点加锁，串行处理离线写入
            synchronized (tag){
                // 写入离线状态
                sie_online = (RecordSet) tag.call("writeValue",
                        new Object[]{propertyMeta, clientId,
                                "sie_online", "2", disconnectTs, disconnectTs, "good"});
                // An empty writeValue result leaves the method at the else branch. This also means
                // redisMap is never null once execution reaches the time-series step after the
                // lock.
                if(sie_online!=null&&sie_online.any()){
                    logger.info("设备离线处理-->物实体{}离线写入内存成功, ts：{}",clientId,disconnectTs);
                    Map<String, String> entityStatus = new HashMap<>();
                    entityStatus.put(clientId, "2");

                    String key = ThingConstant.getTagValueKey(clientId);
                    String field = ThingConstant.getTagValueField(clientId, "sie_online");

                    // redis中原状态不是在线，或比离线时间新时，不需要写入离线日志
                    Map<String,Object> onlineRedisValue = null;
                    String onlineOldValue = "";
                    String onlineRedisValueStr = (String) ThingConstant.Rs.RS_REDIS.call("hget", new Object[]{key, field});
                    if(StringUtils.isNotBlank(onlineRedisValueStr)){
                        onlineRedisValue = JSON.parseObject(onlineRedisValueStr, HashMap.class);
                        onlineOldValue = MapUtils.getString(onlineRedisValue, "value");

                        if(!onlineOldValue.equals(DeviceStatusEnums.ONLINE.getV().toString())){
                            logger.info("设备离线处理，{}离线状态没反转，离线时间：{}:value{}, redisStr:{}",
                                    new Object[]{clientId, disconnectTs,  onlineRedisValue.get("value"), onlineRedisValueStr});
                            needOfflineLog = false;
                        }
                        if(disconnectTs<MapUtils.getLong(onlineRedisValue,"ts")){
                            needOfflineLog = false;
                        }
                    }else{
                        needOfflineLog = false;
                    }
                    Map<String,String> hash = new HashMap<>();
                    String finalOnlineOldValue = onlineOldValue;
                    // 获取实体最后上报时间，判断是未激活还是离线
                    RecordSet time = (RecordSet) tag.call("getTagValue", new Object[]{clientId, "sie_last_report_time"});
                    String old_value = time.getStr("value","");
                    // A blank last-report time means the device never reported, so the cached
                    // status becomes NOT_ACTIVE and no offline log is written. Otherwise it
                    // becomes OFFLINE. In both cases old_basic_ts is copied from the writeValue
                    // result.
                    if(StringUtils.isBlank(old_value)){
                        redisMap = new HashMap<String, Object>(){{put("old_value", finalOnlineOldValue);put("value", DeviceStatusEnums.NOT_ACTIVE.getV().toString());put("ts", disconnectTs);put("old_basic_ts", sie_online.get("old_basic_ts"));put("cloud_ts", disconnectTs);put("qs", "good");}};
                        needOfflineLog = false;
                    }else{
                        redisMap = new HashMap<String, Object>(){{put("old_value", finalOnlineOldValue);put("value", DeviceStatusEnums.OFFLINE.getV().toString());put("ts", disconnectTs);put("old_basic_ts", sie_online.get("old_basic_ts"));put("cloud_ts", disconnectTs);put("qs", "good");}};
                    }
                    hash.put(field, JSONHelper.toJSONString(redisMap));
                    ThingConstant.Rs.RS_REDIS.call("hmset", new Object[]{key,hash});
                    // The shared iiot:data:entity_status hash gets "2" for this device whether the
                    // per-device field was set to NOT_ACTIVE or to OFFLINE.
                    ThingConstant.Rs.RS_REDIS.call("hmset", new Object[]{"iiot:data:entity_status",
                            entityStatus});
                    logger.info("设备离线处理-->物实体{}离线写入redis成功, ts：{}",clientId,disconnectTs);

                    // The relational update runs in a separate meta that is bound to the thread
                    // context. It is tried twice with the same payload. Only a second failure
                    // clears isSuccess, and that flag only controls the success log below. The
                    // finally block closes the meta and clears the thread context in every case.
                    Meta meta = tag.getMeta().createNewMeta();
                    try{
                        BaseContextHandler.setMeta(meta);
                        if(StringUtils.isBlank(old_value)){
                            meta.get("iiot_thing_entity").browse(new String[]{clientId}).call("updateOrigin", new HashMap<String, Object>(){{put("sie_online",DeviceStatusEnums.NOT_ACTIVE.getV().toString());}});
                        }else {
                            meta.get("iiot_thing_entity").browse(new String[]{clientId}).call("updateOrigin", new HashMap<String, Object>(){{put("sie_online",DeviceStatusEnums.OFFLINE.getV().toString());}});
                        }
                        meta.flush();
                    }catch (Exception ex){
                        logger.error("设备连接处理-->物实体{}离线写入关系数据库第一次失败, ts：{},错误信息",clientId, disconnectTs, ex);
                        try {
                            if(StringUtils.isBlank(old_value)){
                                meta.get("iiot_thing_entity").browse(new String[]{clientId}).call("updateOrigin", new HashMap<String, Object>(){{put("sie_online",DeviceStatusEnums.NOT_ACTIVE.getV().toString());}});
                            }else {
                                meta.get("iiot_thing_entity").browse(new String[]{clientId}).call("updateOrigin", new HashMap<String, Object>(){{put("sie_online",DeviceStatusEnums.OFFLINE.getV().toString());}});
                            }
                            meta.flush();
                        }catch (Exception e2){
                            isSuccess = false;
                            KeyLogUtils.error(ThingConstant.Rs.RS_LOG,String.format("设备连接处理-->物实体%s离线写入关系数据库第二次失败:%s",clientId, e2));
                            logger.error("设备连接处理-->物实体{}离线写入关系数据库第二次失败, ts：{},错误信息",clientId, disconnectTs, e2);
                        }
                    }finally {
                        if(meta!=null){
                            meta.close();
                        }
                        BaseContextHandler.remove();
                    }
                }else {
                    return;
                }
            }
            if(isSuccess){
                logger.info("设备离线处理-->物实体{}离线写入关系数据库成功, ts：{}",clientId,disconnectTs);
            }
            // The time-series row uses the default store model and the "device_tag_value_string"
            // table, with value "2" and the cloud timestamp taken from redisMap. The row is
            // inserted even if the relational update failed.
            String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
            RecordSet storeRs = tag.getMeta().get(storeModel);
            Map<String, Object> dataMap = (Map<String, Object>) ThingConstant.Rs.RS_STORE.call("changeToStoreMap",
                    new Object[]{disconnectTs,redisMap.get("cloud_ts"), clientId, "sie_online",
                            disconnectTs, "good", "2"});

            storeRs.call("batchInsertData", new Object[]{
                    "device_tag_value_string", Collections.singleton(dataMap)});
            logger.info("设备离线处理-->物实体{}离线写入时序数据库成功, ts：{}",clientId,disconnectTs);

            // Logging has its own try block, so a logging failure does not stop the subscriber
            // notification that follows. A true isReconnectOnline argument skips the offline log
            // even when needOfflineLog is set.
            try {
                Boolean isReconnectOnline = (Boolean) extendArgs.get("isReconnectOnline");
                if(!Objects.isNull(isReconnectOnline) && isReconnectOnline ){
                    logger.info("设备离线处理-->设备离线，但isReconnectOnline为true，不写上下线日志:"+"实体ID："+"{},disconnectTs:{}", clientId,disconnectTs);
                }else {
                    if(needOfflineLog){
                        offlineDeviceLog(sie_online,clientId,isDirectConn,extendArgs);
                    }else {
                        logger.info("设备离线处理-->设备离线，但在线状态没有反转，不写上下线日志:"+"实体ID："+"{},disconnectTs:{}", clientId,disconnectTs);
                        KeyLogUtils.info(ThingConstant.Rs.RS_LOG, String.format("设备离线处理-->设备离线，但在线状态没有反转，不写上下线日志:实体ID：%s,disconnectTs:%s", clientId,disconnectTs));
                    }
                }
            }catch (Exception e){
                String msg = "设备离线处理-->设备下线Loki日志记录失败";
                logger.error(msg,e);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, msg);
            }
            // 通知订阅者
            String property_id = sie_online.getStr("custom_property_id");
            // The data-point map is keyed by the current time in milliseconds as a string, not by
            // disconnectTs, and holds a null quality plus the property value "2".
            Entity entity = new Entity(){{
                id = clientId;
                ps = new HashMap<String, Map<String, Object>>(){{
                    put(String.valueOf(System.currentTimeMillis()), new HashMap<String, Object>(){{
                        put("qs", null);
                        put(property_id, "2");
                    }});
                }};
            }};


            // Sessions subscribed to this exact property and sessions subscribed to every property
            // ("*") are merged into one set. A session that matches both is written to only once.
            Filter filter = Filter.equal("entity_id", clientId)
                    .and(Filter.equal("property_id", property_id));
            Filter filterAll = Filter.equal("entity_id", clientId)
                    .and(Filter.equal("property_id", "*"));
            List<Map<String, Object>> subValuesList = ThingConstant.Rs.RS_SUBSCRIBE
                    .search(filter, Collections.singletonList("session_id"), null, null, null);
            List<Map<String, Object>> subAllValuesList = ThingConstant.Rs.RS_SUBSCRIBE
                    .search(filterAll, Collections.singletonList("session_id"), null, null, null);
            Set<String> sessionIds = new HashSet<>();
            if(CollectionUtils.isNotEmpty(subValuesList)){
                sessionIds.addAll(subValuesList.stream().map(p -> MapUtils.getString(p,"session_id")).collect(Collectors.toList()));
            }
            if(CollectionUtils.isNotEmpty(subAllValuesList)) {
                sessionIds.addAll(subAllValuesList.stream().map(p -> MapUtils.getString(p, "session_id")).collect(Collectors.toList()));
            }
            if (!sessionIds.isEmpty()) {
                // The message is serialised and encoded once as UTF-8, and the same bytes are
                // written to each session's channel.
                Message result = MessageHelper.getReportDataMessage(new ArrayList<Entity>(Collections.singletonList(entity)));
                String responseStr = JSONHelper.toJSONString(result, true);
                byte[] responseBytes = responseStr.getBytes(StandardCharsets.UTF_8);
                for (String sessionId : sessionIds) {
                    ThingConstant.Rs.RS_CHANNEL.browse(sessionId).call("write", new Object[]{responseBytes});
                    logger.debug("【建模服务-->发送消息】【{}】{}", sessionId, responseStr);
                }
            }

        } catch (Exception e) {
            logger.error("设备离线处理-->设备离线时，给订阅者发送消息异常, clientId:{}, isDirectConn:{}, extendArgs:{}", clientId,isDirectConn,extendArgs, e);
        }
    }


    /**
     * Builds an "onoffline" log entry for one entity and writes it with the disconnect timestamp
     * from extendArgs, or the current time when none is given. If gathering the reason, duration,
     * last-report time or gateway mark throws, the error is logged and whatever values were
     * already set are used; the rest keep their defaults ("" or 0).
     */
    public void offlineDeviceLog(RecordSet rs,String entityId,boolean isDirectConn, Map<String, Object> extendArgs){
        CommonUtils.setMetaIfNull();

        long seconds = 0;
        String mark = "";
        String lastTimeStr = "";
        String reasonCode = "";
        Long ts;
        if(!Objects.isNull(extendArgs) && extendArgs.containsKey("disconnectTs")){
            ts = (Long) extendArgs.get("disconnectTs");
        }else {
            ts = System.currentTimeMillis();
        }
        try {
            // For a direct connection, an explicit disconnectReason wins. Failing that, the cached
            // reason is used and then removed so it cannot apply to a later disconnect. With
            // neither, the reason becomes "tcp_close". For a device behind a gateway, the
            // reasonCode argument is used, with "offline" as the default.
            if(isDirectConn){
                reasonCode = (String) extendArgs.get("disconnectReason");
                if(StringUtils.isBlank(reasonCode)){
                    if(CacheManager.directEntityOffLineReason.containsKey(entityId)){
                        reasonCode = CacheManager.directEntityOffLineReason.get(entityId);
                        // 使用过就清除废值
                        CacheManager.directEntityOffLineReason.remove(entityId);
                    }else {
                        // 没有记录的下线原因时，视为TCP连接断开
                        reasonCode = "tcp_close";
                    }
                }
            }else {
                if(extendArgs.containsKey("reasonCode")){
                    reasonCode = (String) extendArgs.get("reasonCode");
                }else {
                    reasonCode = "offline";
                }
            }

            // The duration is the gap between basic_ts and old_basic_ts in the write result,
            // truncated to whole seconds. For example, a gap of 125,900 ms gives 125. It stays 0
            // when old_basic_ts is absent.
            Long oldBasicTs = rs.getLong("old_basic_ts");
            if (oldBasicTs != null) {
                Long basicTs = rs.getLong("basic_ts");
                seconds = TimeUnit.MILLISECONDS.toSeconds(basicTs - oldBasicTs);
            }
            RecordSet lastTimeRs = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", new Object[]{entityId, "sie_last_report_time"});
            if (!Objects.isNull(lastTimeRs) && lastTimeRs.any()) {
                lastTimeStr = lastTimeRs.getStr("value");
            }

            // Only devices behind a gateway log the gateway's mark field. It is found by reading
            // the entity's gateway id and then searching for that entity with a limit of one row.
            if(!isDirectConn){
                // 根据网关获取mark
                String gatewayId = rs.getMeta().get("iiot_thing_entity").browse(new String[]{entityId}).getStr("gateway");
                List<Map<String,Object>> gatewayMapList = rs.getMeta().get("iiot_thing_entity").search(
                        Filter.equal("id",gatewayId),Collections.singletonList("mark"),1,0,"");

                Map<String, Object> gatewayMap = gatewayMapList.get(0);
                mark = (String)gatewayMap.get("mark");
            }
        }catch (Exception e){
            String msg = String.format("设备离线处理-->设备%s离线，获取统计信息失败：%s", entityId,e);
            logger.error(msg);
        }

        String logInfo;
        // The JSON is built by plain string concatenation, so reason, mark and lastTimeStr are
        // inserted without escaping. Both shapes log sie_online as 0, while the stored status
        // value is "2".
        if(isDirectConn){
            logInfo = "{\n"
                    + "  \"sie_online\":0,\n"
                    + "  \"duration\":" + seconds + ",\n"
                    + "  \"service\":\"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n"
                    + "  \"reason\":\"" + reasonCode + "\",\n"
                    + "  \"sie_last_report_time\":\"" + lastTimeStr + "\",\n"
                    + "  \"operation\":\"下线\"\n"
                    + "}";
        }else {
            logInfo = "{\n"
                    + "  \"sie_online\":0,\n"
                    + "  \"duration\":" + seconds + ",\n"
                    + "  \"gateway_id\":\"" + mark + "\",\n"
                    + "  \"service\":\"" + ThingConstant.CURRENT_REPLICA_NAME + "\",\n"
                    + "  \"reason\":\"" + reasonCode + "\",\n"
                    + "  \"sie_last_report_time\":\"" + lastTimeStr + "\",\n"
                    + "  \"operation\":\"下线\"\n"
                    + "}";
        }


        // These labels (entity_id, plus iiot_thing_entity set to "onoffline") are what lets these
        // entries be selected as online/offline records.
        Map<String, String> labelMap = new HashMap<>();
        labelMap.put("entity_id", entityId);
        labelMap.put("iiot_thing_entity", "onoffline");
        logger.info("设备离线处理-->onoffline离线日志开始:实体ID：{},ts:{},logInfo:{},labelMap:{}", entityId, ts, logInfo, JSON.toJSONString(labelMap));
        KeyLogUtils.info(ThingConstant.Rs.RS_LOG,
                String.format("设备离线处理-->在线状态改为2， 设备离线：entity_id：%s", entityId));
        ThingConstant.Rs.RS_LOG.call("infoWithTimestamp", new Object[]{ts, logInfo, labelMap});
    }



}
