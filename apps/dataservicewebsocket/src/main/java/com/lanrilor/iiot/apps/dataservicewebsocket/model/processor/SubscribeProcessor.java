/*
 * Handles a subscription request from a websocket session. The JSON text is parsed into a Message,
 * and subscription rows are stored for that session for each entity-mode entry. The latest known
 * property values of those entities are then written back on the same channel as one subscribe
 * response. Entries carrying a business id go through a variant that matches existing rows by
 * business id instead of group. Both variants expand a wildcard subscription into every property
 * of the entity's thing model before reading real-time data, and GetCurrentValues regroups those
 * readings by timestamp.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.CommonUtils;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.JSONHelper;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.ModelUtil;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.Entity;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.Message;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.MessageHelper;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 订阅请求处理
 */
@Model(name = "iiot_dataservice_websocket_subscribe_processor", displayName = "订阅请求处理", type = Model.ModelType.Data)
public class SubscribeProcessor extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeProcessor.class);

    /**
     * Returns false without replying when the request has no models, is itself a response, or
     * contains a malformed or non-entity entry; only a fully processed request produces a written
     * reply and true.
     */
    public Object execute(RecordSet rs, String msg, String sessionId) {

        Message message = JSON.parseObject(msg, Message.class);
        if (message.data == null || CollectionUtils.isEmpty(message.data.models)) {
            logger.debug("Websocket转发服务-->接收到的订阅请求数据【{}】为空，处理结束", msg);
            return false;
        }

        // A payload marked as Response is not a request and is dropped without reply.
        if ("Response".equals(message.data.dataType)) { // 服务端请忽略
            return false;
        }
        ArrayList<Entity> entities = new ArrayList<>();
        for (Entity model : message.data.models) {
            String id = model.id;
            String mode = model.mode;

            // An empty subps map rejects the whole request, but rows already created for earlier
            // entries in this loop are kept and no reply is sent.
            if (MapUtils.isEmpty(model.subps)) {
                logger.error("错误的消息协议格式");
                return false;
            }
            String group = model.group;
            String businessId = model.business_id;
            Entity entity;
            // A non-blank business id selects the variant that matches rows by business id;
            // otherwise duplicates are matched by group, and the business id passed on is blank.
            if ("entity".equals(mode)) {
                if (StringUtils.isNotBlank(businessId)) {
                    entity = AddSubscribeWithBusinessId(rs, sessionId, id, model.subps, group, businessId);
                } else {
                    entity = AddSubscribeForEntity(rs, sessionId, id, model.subps, group, businessId);
                }
                // A null entity means no readings came back, the query failed, or the model could
                // not be resolved; its subscription rows may still exist, but it is left out of
                // the response.
                if (entity != null) { // 添加了订阅
                    entities.add(entity);
                }
            } else {
                logger.error("Websocket转发服务-->不支持的模式");
                return false;
            }
        }
        // The response is built and sent even if no entity produced readings.
        Message result = MessageHelper.getSubscribeResponse(entities);
        String responseStr = JSONHelper.toJSONString(result, true);
        // The reply goes through the same channel record that DataReportProcessor writes to,
        // looked up by session id.
        DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(sessionId).call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【Websocket转发服务-->发送消息】【{}】{}", sessionId, responseStr);

        return true;
    }

    /**
     * Creates subscription rows for one entity and returns its latest values. Only the first
     * property group that yields data is reported, although rows for every group are created.
     */
    private Entity AddSubscribeForEntity(RecordSet rs, String session_id, String entity_id, Map<String, Map<String, ArrayList<String>>> ps, String group, String businessId) {
        // The channel's client_id is copied into every row this call creates, with a blank or null
        // value stored as an empty string.
        RecordSet channel = DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(session_id);
        String clientId = channel.getStr("client_id");
        Entity result = null;

        // Each value in ps must be a map holding exactly one entry, whose value is the list of
        // property ids. For example, {k: {g: [temp, speed]}} passes, while an inner map with zero
        // or two entries throws AppException and aborts the whole request.
        for (Map.Entry<String, Map<String, ArrayList<String>>> dataProperty : ps.entrySet()) {
            if (dataProperty.getValue() == null || dataProperty.getValue().size() != 1) {
                throw new AppException("错误的消息协议格式");
            }

            for (Map.Entry<String, ArrayList<String>> property_ids_Map : dataProperty.getValue().entrySet()) {
                ArrayList<String> property_ids = property_ids_Map.getValue();
                if (CollectionUtils.isEmpty(property_ids)) {
                    throw new AppException("错误的消息协议格式");
                }
                // Looks for an existing wildcard row for this session and entity regardless of
                // group, so an earlier '*' subscription suppresses every per-property row below.
                RecordSet currentSubAllRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(
                        Filter.equal("session_id", session_id).and(
                                Filter.equal("entity_id", entity_id)).and(
                                Filter.equal("property_id", "*"))
                        , 1, 0, "");
                boolean isSubAll = null != currentSubAllRs && currentSubAllRs.any();

                if (!isSubAll) {
                    // When '*' appears in the list, a single wildcard row is stored, and any other
                    // ids in the same list get no rows of their own.
                    if (property_ids.contains("*")) {
                        Map<String, Object> temp = new HashMap<String, Object>() {
                            {
                                put("session_id", session_id);
                                put("entity_id", entity_id);
                                put("property_id", "*");
                                put("client_id", StringUtils.isNotBlank(clientId) ? clientId : "");
                                put("group", StringUtils.isNotBlank(group) ? group : "");
                                put("business_id", StringUtils.isNotBlank(businessId) ? businessId : "");
                            }
                        };
                        DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.create(temp);

                        // Setting this makes the value lookup below read every property of the
                        // entity instead of only the listed ids.
                        isSubAll = true;
                    } else {
                        for (String pid : property_ids) {

                            Filter filter = Filter.equal("session_id", session_id)
                                    .and(Filter.equal("entity_id", entity_id))
                                    .and(Filter.equal("property_id", pid));
                            // With a blank group, group is not matched, so any existing row for
                            // this property counts as a duplicate. With a group set, a row in a
                            // different group does not count, and a second row is added for the
                            // new group.
                            if (StringUtils.isNotBlank(group)) {
                                filter = filter.and(Filter.equal("group", group));
                            }
                            RecordSet subRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(filter, null, null, "");
                            if (null != subRs && subRs.any()) {
                                continue;
                            }

                            // 未订阅 或 分组不一致
                            Map<String, Object> temp = new HashMap<String, Object>() {
                                {
                                    put("session_id", session_id);
                                    put("entity_id", entity_id);
                                    put("property_id", pid);
                                    put("client_id", StringUtils.isNotBlank(clientId) ? clientId : "");
                                    put("group", StringUtils.isNotBlank(group) ? group : "");
                                    put("business_id", StringUtils.isNotBlank(businessId) ? businessId : "");
                                }
                            };
                            DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.create(temp);
                        }
                    }
                }

                List<String> propertyIds = property_ids;
                if (isSubAll) {
                    // For a wildcard, the entity's model id resolves to a ModelMeta, and each of
                    // its properties supplies its custom_property_id; a model with properties temp
                    // and speed yields [temp, speed].
                    String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
                    ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
                    // A model that cannot be resolved ends the method with null, discarding any
                    // entity already built from an earlier group, though rows created so far
                    // remain.
                    if (modelMeta == null) {
                        return null;
                    }
                    Collection<PropertyMeta> properties = modelMeta.getProperties();
                    propertyIds = properties.stream().map(p -> {
                        return p.getAttrAsStr("custom_property_id");
                    }).collect(Collectors.toList());
                }
                // A separate Meta serves the real-data query and is released in finally even when
                // the query fails.
                Meta meta = CommonUtils.createMeta();
                try {
                    List<Map<String, Object>> tagsMapList = (List<Map<String, Object>>) meta.get("iiot_thing_property").call("searchRealData",

                                    Arrays.asList(entity_id),
                                    propertyIds);
                    if (result == null && CollectionUtils.isNotEmpty(tagsMapList)) {  // 获取最新数据
                        Entity entity = new Entity();
                        entity.id = entity_id;
                        entity.ps = GetCurrentValues(tagsMapList);
                        result = entity;
                    }
                } catch (Exception e) {
                    // A failed query is only logged, so the loop continues with the next group and
                    // may still return an entity built from another group.
                    logger.error("Websocket转发服务-->获取属性当前值失败", e);
                } finally {
                    CommonUtils.destroyMeta(meta);
                }
            }
        }

        return result;
    }

    /**
     * Follows the same flow as AddSubscribeForEntity, with three differences. Duplicate detection
     * keys on business_id instead of group, and the business id is stored as given. The real-data
     * query runs on rs's own meta without a try block, so a failure there propagates out of
     * execute.
     */
    private Entity AddSubscribeWithBusinessId(RecordSet rs, String session_id, String entity_id, Map<String, Map<String, ArrayList<String>>> ps, String group, String businessId) {
        RecordSet channel = DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(session_id);
        String clientId = channel.getStr("client_id");
        Entity result = null;

        for (Map.Entry<String, Map<String, ArrayList<String>>> dataProperty : ps.entrySet()) {
            if (dataProperty.getValue() == null || dataProperty.getValue().size() != 1) {
                throw new AppException("错误的消息协议格式");
            }

            for (Map.Entry<String, ArrayList<String>> property_ids_Map : dataProperty.getValue().entrySet()) {
                ArrayList<String> property_ids = property_ids_Map.getValue();
                if (CollectionUtils.isEmpty(property_ids)) {
                    throw new AppException("错误的消息协议格式");
                }

                // The wildcard check also requires the same business id, so a '*' row under
                // another business id does not stop new rows for this one.
                RecordSet currentSubAllRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(
                        Filter.equal("session_id", session_id).and(
                                Filter.equal("entity_id", entity_id)).and(
                                Filter.equal("property_id", "*").and(
                                        Filter.equal("business_id", businessId)))
                        , 1, 0, "");
                boolean isSubAll = null != currentSubAllRs && currentSubAllRs.any();

                if (!isSubAll) {
                    if (property_ids.contains("*")) {
                        Map<String, Object> temp = new HashMap<String, Object>() {
                            {
                                put("session_id", session_id);
                                put("entity_id", entity_id);
                                put("property_id", "*");
                                put("client_id", StringUtils.isNotBlank(clientId) ? clientId : "");
                                put("group", StringUtils.isNotBlank(group) ? group : "");
                                // Stored without blank normalisation because this variant is only
                                // reached with a non-blank business id.
                                put("business_id", businessId);
                            }
                        };
                        DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.create(temp);

                        isSubAll = true;
                    } else {
                        // Group is not part of the match, so a row for the same property and
                        // business id in another group counts as existing, and no row is added for
                        // the new group.
                        for (String pid : property_ids) {
                            Filter filter = Filter.equal("session_id", session_id)
                                    .and(Filter.equal("entity_id", entity_id))
                                    .and(Filter.equal("property_id", pid)
                                            .and(Filter.equal("business_id", businessId)));

                            RecordSet subRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(filter, null, null, "");
                            if (null != subRs && subRs.any()) {
                                continue;
                            }

                            // 未订阅 或 业务id不一致
                            Map<String, Object> temp = new HashMap<String, Object>() {
                                {
                                    put("session_id", session_id);
                                    put("entity_id", entity_id);
                                    put("property_id", pid);
                                    put("client_id", StringUtils.isNotBlank(clientId) ? clientId : "");
                                    put("group", StringUtils.isNotBlank(group) ? group : "");
                                    put("business_id", businessId);
                                }
                            };
                            DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.create(temp);
                        }
                    }
                }
                List<String> propertyIds = property_ids;
                if (isSubAll) {
                    String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
                    ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
                    // As in the entity variant, an unresolved model returns null even if an
                    // earlier group already produced readings.
                    if (modelMeta == null) {
                        return null;
                    }
                    Collection<PropertyMeta> properties = modelMeta.getProperties();
                    propertyIds = properties.stream().map(p -> {
                        return p.getAttrAsStr("custom_property_id");
                    }).collect(Collectors.toList());
                }
                List<Map<String, Object>> tagsMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData",

                                Arrays.asList(entity_id),
                                propertyIds);
                // The first group that returns readings fixes the result; later groups are still
                // queried, but their readings are dropped.
                if (result == null && CollectionUtils.isNotEmpty(tagsMapList)) {  // 获取最新数据
                    Entity entity = new Entity();
                    entity.id = entity_id;
                    entity.ps = GetCurrentValues(tagsMapList);
                    result = entity;
                }
            }
        }
        return result;
    }

    /**
     * 获取当前属性值
     */
    private Map<String, Map<String, Object>> GetCurrentValues(List<Map<String, Object>> tagValues) {
        // Builds a map from timestamp to a map of property id to value, so readings taken at the
        // same instant share one entry.
        Map<String, Map<String, Object>> ps = new HashMap<>();

        for (Map<String, Object> valueMap : tagValues) {
            String tsStr = (String) valueMap.get("time");
            // Readings with a blank or missing time all share the key "0".
            String ts = "0";
            if (StringUtils.isNotBlank(tsStr)) {
                // Times must match yyyy-MM-dd HH:mm:ss.SSS exactly, or DateTimeParseException ends
                // the whole response. The text is read in the JVM's default zone, so the same
                // string yields different epoch milliseconds on servers set to different zones.
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                LocalDateTime ldt = LocalDateTime.parse(tsStr, fmt);
                long millis = ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); // 毫秒数
                ts = String.valueOf(millis);
            }
            if (!ps.containsKey(ts)) {
                ps.put(ts, new HashMap<>());
            }

            String property_id = (String) valueMap.get("custom_property_id");
            Object value = valueMap.get("value");
            // A second reading of the same property at the same time overwrites the first.
            ps.get(ts).put(property_id, value);
            // Each timestamp entry gets one empty qs map; for example, two readings at one time t
            // give {t: {temp: 1, speed: 2, qs: {}}}.
            if (!ps.get(ts).containsKey("qs")) {
                ps.get(ts).put("qs", new HashMap<>());
            }
        }

        return ps;
    }
}
