/*
 * Handles a device's reply to a command: it parses the reply JSON, decides whether the command
 * succeeded, and reports the outcome to the orderAck service of iiot_thing_order before closing
 * the data session. Success first needs a code of "201". When the reply also carries a response
 * map, the sent command is looked up in iiot_thing_order_history by the reply's requestId. Each
 * parameter under the sent "ps" map that also appears in the response must then be equal, or the
 * result is downgraded to failure.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_orderack_processor", displayName = "指令应答处理", type = SDK.Model.ModelType.Data)
public class OrderAckProcessor extends Model {
    private final static Logger logger = LoggerFactory.getLogger(OrderAckProcessor.class);

    /**
     * Returns true once orderAck has been called. A reply without data or data.params raises a
     * UserException instead, so no outcome is recorded for it.
     */
    public Object execute(RecordSet rs, String msg) {
        logger.info("接收到指令应答信息：" + msg);
        OrderMessage message = JSON.parseObject(msg, OrderMessage.class);
        if(Objects.isNull(message) || Objects.isNull(message.data) || Objects.isNull(message.data.params)) {
            throw new UserException("指令应答消息格式不正确，请检查");
        }
        // The code is compared with the string "201" through equals, so a numeric 201 does not
        // count. A missing code means failure.
        Boolean isSuccess = message.data.params.containsKey("code") && message.data.params.get("code").equals("201");
        if (isSuccess && message.data.params.get("response") instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> receiveMap = (Map<String, Object>) message.data.params.get("response");
            // Reads at most one history row, and only its send_message column, for the command
            // whose seq equals the reply's requestId.
            List<Map<String, Object>> historyMapList = rs.getMeta().get("iiot_thing_order_history").search(Filter.equal("seq", message.requestId), Collections.singletonList("send_message"), 1, 0, "");
            // With no history row or an empty response map, the code check alone decides the
            // result.
            if(CollectionUtils.isNotEmpty(historyMapList) && MapUtils.isNotEmpty(receiveMap)) {
                Map<String, Object> map = historyMapList.get(0);
                String sendMessage = (String) map.get("send_message");
                OrderMessage orderMessage = JSON.parseObject(sendMessage, OrderMessage.class);
                Map<String, Object> params = orderMessage.data.params;
                @SuppressWarnings("unchecked")
                Map<String, Object> psMap = (Map<String, Object>) params.get("ps");
                // Only keys present in both maps are compared, and sent keys missing from the
                // response are skipped. Example: sent ps {a:1, b:2} with response {a:1} stays a
                // success, while response {a:1, b:3} fails at b.
                for(Map.Entry<String, Object> psEntry : psMap.entrySet()) {
                    String sendKey = psEntry.getKey();
                    if(!receiveMap.containsKey(sendKey)) continue;
                    Object sendValue = psEntry.getValue();
                    Object receiveValue = receiveMap.get(sendKey);
                    if(!(sendValue.equals(receiveValue))) {
                        isSuccess = false;
                        break;
                    }
                }
            }
        }
        rs.getMeta().get("iiot_thing_order").call("orderAck", message.requestId, isSuccess, msg);
        // 关闭当前会话
        ModelDataAccessFactory
                .getDataAccess(ModelTypeEnum.Buss)
                .close(rs.getMeta());
        return true;
    }
}
