/*
 * Handles a directly connected device coming online by setting its online-status point to "1" in
 * the in-memory tag store, Redis, the relational entity record and the time-series store, then
 * pushing a report-data message to every subscribed session. execute first resolves the device's
 * tag holder, its model id, the model and the model's online property, and returns false as soon
 * as any of them is missing. The in-memory write, Redis updates, online log and relational update
 * run while holding the lock of the tag record set returned for this device. Any exception is
 * logged and turned into false, and the business data access for the request's meta is closed on
 * every exit path.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.DeviceStatusEnums;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备连接处理
 */
@SDK.Model(name = "iiot_device_ping_processor", displayName = "连接事件", description = "只有直连设备会有连接事件", type = SDK.Model.ModelType.Data)
public class DevicePingProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(DevicePingProcessor.class);

    /**
     * Returns Boolean true once every store write and subscriber notification has been attempted,
     * and false on a missing lookup, an empty tag write or any exception.
     */
    @Override
    public Object execute(RecordSet rs, String _identity, String _sessionId, Map<String, Object> extendArgs) {
        // extendArgs must be non-null because connectTs is stored in it and it is later handed to
        // onLineLog.
        if (Objects.isNull(extendArgs)) {
            throw new AppException("extendArgs不能为空");
        }

        try {
            // One timestamp serves as value time, basic time and cloud time, and as the
            // time-series row time, so all stores record the same instant.
            Long ts = System.currentTimeMillis();
            extendArgs.put("connectTs", ts);
            RecordSet tag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", _identity, "sie_online");
            if (tag == null) {
                logger.error("设备连接处理-->找不到设备{}的在线状态测点", _identity);
                return false;
            }
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
            String modelId = (String) entityRs.call("getModelId", _identity);
            if (StringUtils.isBlank(modelId)) {
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("设备连接处理-->找不到物实体【%s】的模型，请检查服务是否启动失败", _identity));
                return false;
            }

            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("设备连接处理-->找不到物实体【%s】的模型【%s】，请检查服务是否启动失败", _identity, modelId));
                return false;
            }
            PropertyMeta propertyMeta = modelMeta.getProperty("sie_online");
            if (propertyMeta == null) {
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("设备连接处理-->找不到物实体【%s】的模型【%s】的属性【在线状态】，请检查服务是否启动失败，种子数据初始化是否成功", _identity, modelId));
                return false;
            }
            RecordSet onlineWriteRs;
            HashMap<String, Object> redisMap = null;
            synchronized (tag) {
                // A null or empty write result returns false before Redis or the database is
                // touched; the result also supplies old_basic_ts and custom_property_id used
                // further down.
                onlineWriteRs = (RecordSet) tag.call("writeValue", propertyMeta, _identity, "sie_online", "1", ts, ts, "good");
                if (onlineWriteRs == null || !onlineWriteRs.any()) {
                    return false;
                }
                logger.info("设备连接处理-->物实体{}在线写入内存成功, ts：{}", _identity, ts);
                String key = ThingConstant.getTagValueKey(_identity);
                String field = ThingConstant.getTagValueField(_identity, "sie_online");
                // Falls back to NOT_ACTIVE when Redis has no entry for the field, or when its
                // entry has no "value" key.
                String onlineOldValue = DeviceStatusEnums.NOT_ACTIVE.getV().toString();
                String onlineRedisValueStr = (String) ThingConstant.Rs.RS_REDIS.call("hget", key, field);
                if (StringUtils.isNotBlank(onlineRedisValueStr)) {
                    Map<String, Object> onlineRedisValue = (Map<String, Object>) JSON.parseObject(onlineRedisValueStr, HashMap.class);
                    onlineOldValue = MapUtils.getString(onlineRedisValue, "value", DeviceStatusEnums.NOT_ACTIVE.getV().toString());
                }
                Map<String, String> entityStatus = new HashMap<>();
                entityStatus.put(_identity, "1");
                Map<String, String> hash = new HashMap<>();
                String finalOnlineOldValue = onlineOldValue;
                // redisMap is built inside the lock but read after it for cloud_ts; reaching that
                // read means this block ran to its end.
                redisMap = new HashMap<String, Object>() {{
                    put("old_value", finalOnlineOldValue);
                    put("value", DeviceStatusEnums.ONLINE.getV().toString());
                    put("ts", ts);
                    put("old_basic_ts", onlineWriteRs.get("old_basic_ts"));
                    put("cloud_ts", ts);
                    put("qs", "good");
                }};
                hash.put(field, JSONHelper.toJSONString(redisMap));
                // The whole JSON record for the online field is replaced, keeping the previous
                // value under old_value.
                ThingConstant.Rs.RS_REDIS.call("hmset", key, hash);
                //修改物实体在线状态
                ThingConstant.Rs.RS_REDIS.call("hmset", "iiot:data:entity_status", entityStatus);
                logger.info("设备连接处理-->物实体{}在线写入redis成功, ts：{}", _identity, ts);

                logger.info("设备连接处理-->开始调用onLineLog,clientId:{},value:{}", _identity, finalOnlineOldValue);
                // Devices whose previous value was NOT_ACTIVE get no online log; for example, a
                // first connection with no Redis entry keeps the default and skips onLineLog.
                if (!finalOnlineOldValue.equals(DeviceStatusEnums.NOT_ACTIVE.getV().toString())) {
                    entityRs.call("onLineLog", _identity, finalOnlineOldValue, extendArgs);
                }

                // A fresh meta is bound to the thread context so updateOrigin and flush run in
                // their own unit of work, apart from the caller's rs.
                Meta meta = rs.getMeta().createNewMeta();
                boolean isSuccess = true;
                try {
                    BaseContextHandler.setMeta(meta);
                    meta.get("iiot_thing_entity")
                            .browse(_identity)
                            .call("updateOrigin", new HashMap<String, Object>() {{
                                put("sie_online", "1");
                            }});
                    meta.flush();
                } catch (Exception ex) {
                    logger.error("设备连接处理-->物实体{}在线写入关系数据库第一次失败, ts：{},错误信息", _identity, ts, ex);
                    // The same update is tried once more on the same meta; if it fails again the
                    // error is only logged, isSuccess just suppresses the success log, and the
                    // method goes on.
                    try {
                        HashMap<String, Object> entityUpdateMap = new HashMap<>(1);
                        entityUpdateMap.put("sie_online", "1");
                        meta.get("iiot_thing_entity")
                                .browse(_identity)
                                .call("updateOrigin", entityUpdateMap);
                        meta.flush();
                    } catch (Exception e) {
                        isSuccess = false;
                        KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("设备连接处理-->物实体%s在线写入关系数据库第二次失败:%s", _identity, e));
                        logger.error("设备连接处理-->物实体{}在线写入关系数据库第二次失败, ts：{},错误信息", _identity, ts, e);
                    }
                } finally {
                    // Closing the meta and clearing the thread context here keeps this thread from
                    // carrying the temporary meta into later work.
                    if (meta != null) {
                        meta.close();
                    }
                    BaseContextHandler.remove();
                }
                if (isSuccess) {
                    logger.info("设备连接处理-->物实体{}在线写入关系数据库成功, ts：{}", _identity, ts);
                }
            }


            // The time-series model name is looked up at call time, so the target store depends on
            // the store service's default setting.
            String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
            RecordSet storeRs = rs.getMeta().get(storeModel);
            // Converts the arguments into one row for the string-valued tag table, with value "1"
            // and quality "good".
            Map<String, Object> dataMap = (Map<String, Object>) ThingConstant.Rs.RS_STORE.call("changeToStoreMap",
                    ts,
                    redisMap.get("cloud_ts"),
                    _identity,
                    "sie_online",
                    ts,
                    "good",
                    "1"
            );
            storeRs.call("batchInsertData", "device_tag_value_string", Collections.singleton(dataMap));
            logger.info("设备连接处理-->物实体{}在线写入时序数据库成功, ts：{}", _identity, ts);


            // The property id from the in-memory write serves both as the key of the reported
            // value and as the subscription filter below.
            String propertyId = onlineWriteRs.getStr("custom_property_id");
            //2.查询订阅，通知订阅方
            Entity entity = new Entity() {{
                id = _identity;
                ps = new HashMap<String, Map<String, Object>>() {{
                    put(String.valueOf(System.currentTimeMillis()), new HashMap<String, Object>() {{
                        put("qs", null);
                        put(propertyId, "1");
                    }});
                }};
            }};
            // Subscriptions match either this exact property or the wildcard "*" covering every
            // property of the entity.
            Filter filter = Filter.equal("entity_id", _identity).and(Filter.equal("property_id", propertyId));
            Filter filterAll = Filter.equal("entity_id", _identity).and(Filter.equal("property_id", "*"));
            List<Map<String, Object>> subValuesList = ThingConstant.Rs.RS_SUBSCRIBE.search(filter, Collections.singletonList("session_id"), null, null, null);
            List<Map<String, Object>> subAllValuesList = ThingConstant.Rs.RS_SUBSCRIBE.search(filterAll, Collections.singletonList("session_id"), null, null, null);
            // A set removes duplicates, so a session subscribed both to the property and to "*"
            // gets one message.
            Set<String> sessionIds = new HashSet<>();
            if (CollectionUtils.isNotEmpty(subValuesList)) {
                sessionIds.addAll(subValuesList.stream().map(p -> MapUtils.getString(p, "session_id")).collect(Collectors.toList()));
            }
            if (CollectionUtils.isNotEmpty(subAllValuesList)) {
                sessionIds.addAll(subAllValuesList.stream().map(p -> MapUtils.getString(p, "session_id")).collect(Collectors.toList()));
            }
            if (!sessionIds.isEmpty()) {
                // The message is serialized and encoded once, and the same bytes go to every
                // session.
                Message result = MessageHelper.getReportDataMessage(new ArrayList<>(Collections.singletonList(entity)));
                String responseStr = JSONHelper.toJSONString(result, true);
                byte[] responseBytes = responseStr.getBytes(StandardCharsets.UTF_8);
                for (String subSessionId : sessionIds) {
                    // Each session is looked up as a channel record by its id and receives the
                    // UTF-8 bytes through write.
                    ThingConstant.Rs.RS_CHANNEL.browse(subSessionId).call("write", responseBytes);
                    logger.debug("【建模服务-->发送消息】【{}】{}", subSessionId, responseStr);
                }
            }
            return true;
        } catch (Exception ex) {
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("设备连接处理-->设备连接处理发送异常：%s", ex));
            return false;
        } finally {
            // Runs on every exit path, including the early false returns, so the business data
            // access opened for rs's meta is always released.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }
}
