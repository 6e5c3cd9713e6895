/*
 * Handles an unsubscribe request. For each model in "entity" mode, it deletes the
 * iiot_thing_subscribe rows of this session and entity whose property id is in the model's unsubps
 * list, then writes a fixed success reply to the session's netty_channel record. An empty request,
 * a message with dataType "Response", or an unsupported mode returns false and no reply is
 * written.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_unsubscribe_processor", displayName = "取消订阅请求处理", type = SDK.Model.ModelType.Data)
public class UnSubscribeProcessor  extends Model {
    private static final Logger logger = LoggerFactory.getLogger(UnSubscribeProcessor.class);

    /**
     * Models are handled in order, so an unsupported mode or an empty unsubps list stops
     * processing after rows for earlier models have already been deleted.
     */
    public Object execute(RecordSet rs, String msg, String sessionId){
        Message message = JSON.parseObject(msg, Message.class);
        if(message.data == null || CollectionUtils.isEmpty(message.data.models)){
            logger.debug("设备服务-->接收到的取消订阅请求数据【{}】为空，处理结束", msg);
            return false;
        }

        if("Response".equals(message.data.dataType)) return false;

        for (Entity model:message.data.models){
            String mode = model.mode;
            if("entity".equals(mode)){
                unSubscribeForEntity(rs, sessionId, model.id,model.unsubps);
            }else{
                logger.error("不支持的模式");
                return false;
            }
        }
        // The reply reports success once every model has been processed, even if no matching rows
        // existed.
        Message result = MessageHelper.getUnSubResponse(true);
        String responseStr = JSONHelper.toJSONString(result,true);
        rs.getMeta().get("netty_channel").browse(sessionId).call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【设备服务-->发送消息】【{}】{}", sessionId, responseStr);
        return true;
    }

    private void unSubscribeForEntity(RecordSet rs, String session_id, String id,ArrayList<String> ps) {
        RecordSet subscribe_model = rs.getMeta().get("iiot_thing_subscribe");
        if(CollectionUtils.isEmpty(ps)) throw new UserException("错误的消息协议格式");
        // A single query covers all listed property ids, and ids with no stored row simply match
        // nothing.
        Filter filter = Filter.equal("session_id", session_id).and(Filter.equal("entity_id", id)).and(Filter.in("property_id", ps));
        RecordSet subRs = subscribe_model.find(filter, null, null, null);
        if(subRs!=null && subRs.any()){
            subRs.delete();
        }
    }
}
