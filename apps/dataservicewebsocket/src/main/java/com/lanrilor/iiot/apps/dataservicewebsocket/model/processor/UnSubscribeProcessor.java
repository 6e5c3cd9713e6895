/*
 * Handles a client's unsubscribe request by deleting matching rows from the subscription record
 * set RS_SUBSCRIBE, then writing an unsubscribe response to the session's channel. execute parses
 * the JSON message and sends each model entry to removal either by business id or by entity and
 * property list. Rows are keyed by session_id, entity_id and property_id. When a property_id of
 * "*" is narrowed, it is expanded into one row per remaining property of the entity's model.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.JSONHelper;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.ModelUtil;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.Entity;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.Message;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataservice_websocket_unsubscribe_processor",
        displayName = "取消订阅请求处理",
        type = Model.ModelType.Data)
public class UnSubscribeProcessor extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(UnSubscribeProcessor.class);

    /**
     * Returns false with no response when the message has no models, is a Response, or holds a
     * model whose mode is not "entity". Returns true after the response is written.
     */
    public Object execute(RecordSet rs, String msg, String sessionId) {
        Message message = JSON.parseObject(msg, Message.class);
        if (message.data == null || CollectionUtils.isEmpty(message.data.models)) {
            logger.debug("Websocket转发服务-->接收到的取消订阅请求数据【{}】为空，处理结束", msg);
            return false;
        }
        // Response-typed messages are dropped before any record is touched.
        if ("Response".equals(message.data.dataType)) {
            return false;
        }
        for (Entity model : message.data.models) {
            String mode = model.mode;
            String businessId = model.business_id;
            // Only entity mode is handled. A non-blank business_id takes precedence over the
            // property list in unsubps.
            if ("entity".equals(mode)) {
                if (StringUtils.isNotBlank(businessId)) {
                    this.unSubscribeForBusinessId(rs, sessionId, model.id, businessId);
                } else {
                    this.unSubscribeForEntity(rs, sessionId, model.id, model.unsubps);
                }
            } else {
                // Models earlier in the list have already been removed when this is hit, and no
                // response is sent.
                logger.error("不支持的模式");
                return false;
            }
        }
        Message result = MessageHelper.getUnSubResponse(true);
        String responseStr = JSONHelper.toJSONString(result, true);
        // 发送取消订阅响应
        DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(sessionId).call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【Websocket转发服务-->发送消息】【{}】{}", sessionId, responseStr);
        return true;
    }

    /**
     * Deletes every row of this session that carries the given business_id, whatever its entity or
     * property.
     */
    private void unSubscribeForBusinessId(RecordSet rs, String session_id, String entity_id, String businessId) {
        // 根据businessId查找到订阅关系，进行关系删除
        RecordSet subBusinessRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(Filter.equal("session_id", session_id).and(Filter.equal("business_id", businessId)), 100000, 0, "");
        if (subBusinessRs != null && subBusinessRs.any()) {
            subBusinessRs.delete();
        }
    }

    /**
     * Throws AppException for a null or empty list. Example: the model has custom property ids a,
     * b and c, the session holds a "*" row, and ps is [b]. All rows for the session and entity are
     * deleted, then rows for a and c are created.
     */
    private void unSubscribeForEntity(RecordSet rs, String session_id, String entity_id, ArrayList<String> ps) {
        if (CollectionUtils.isEmpty(ps)) {
            throw new AppException("错误的消息协议格式");
        } else if (ps.contains("*")) {
            // 如果是删除所有属性进行订阅
            RecordSet subAllRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(Filter.equal("session_id",session_id).and(Filter.equal("entity_id", entity_id)), null, null, null);
            // A "*" in ps removes all of this session's rows for the entity, whether "*" or single
            // properties.
            if (subAllRs != null && subAllRs.any()) {
                subAllRs.delete();
            }
        } else {
            // 如果删除的不是*, 找出来是*的属性
            RecordSet subAllRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(Filter.equal("session_id",session_id).and(Filter.equal("entity_id", entity_id)).and(Filter.equal("property_id", "*")), 1, 0, "");
            // Only whether a "*" row exists matters here.
            if (subAllRs != null && subAllRs.any()) {
                //当前设备在数据库中订阅了*，此时获取设备模型
                String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
                ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
                // Without metadata, the "*" row stays and nothing is removed.
                if(modelMeta==null){
                    return;
                }
                // Ids come from each property's custom_property_id attribute. removeAll drops
                // every occurrence of the ids in ps and ignores ids the model lacks.
                Collection<PropertyMeta> properties = modelMeta.getProperties();
                //所有属性id列表
                List<String> propertyIds = properties.stream().map(p -> p.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
                //除去取消订阅的属性
                propertyIds.removeAll(ps);
                // The "*" row and any single rows are deleted before recreating, so no old row
                // remains beside the new ones.
                RecordSet subRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(Filter.equal("session_id",session_id).and(Filter.equal("entity_id", entity_id)), null, null, null);
                if (subRs != null && subRs.any()) {
                    subRs.delete();
                }
                //之前的*记录都删除掉后新增剩余的属性记录
                for(String propertyId:propertyIds){
                    Map<String,Object> temp = new HashMap<String,Object>(){{
                       put("session_id",session_id);
                       put("entity_id",entity_id);
                       put("property_id",propertyId);
                    }};
                    DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.create(temp);
                }
            } else {
                // 如果是删除的不是*的属性
                RecordSet subRs = DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.find(Filter.equal("session_id",session_id).and(Filter.equal("entity_id", entity_id)).and(Filter.in("property_id", ps)), null, null, null);
                if (subRs != null && subRs.any()) {
                    subRs.delete();
                }
            }
        }
    }
}
