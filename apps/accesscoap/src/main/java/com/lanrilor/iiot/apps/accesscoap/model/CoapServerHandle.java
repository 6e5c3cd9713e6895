/*
 * Receives CoAP payloads and forwards them to the data report processor model. When a JSON message
 * names its reporter, it first asks the thing entity model to initialise by that gateway id.
 */
package com.lanrilor.iiot.apps.accesscoap.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "access_coap_server_handler", displayName = "COAP服务端", type = Model.ModelType.Data)
public class CoapServerHandle extends BaseModel<CoapServerHandle> {

    private static final Logger logger = LoggerFactory.getLogger(CoapServerHandle.class);
    private static RecordSet logRs = null;

    @MethodService(description = "收到COAP JSON")
    public void onReceive(RecordSet rs, String msg) {
        logger.info("coap服务，json消息处理: msg:{}", msg);
        // A parse or lookup failure is only logged and does not stop the message from reaching the
        // processor below.
        try {
            Map<String, Object> msgMap = JSONObject.parseObject(msg);
            String clientId = MapUtils.getString(msgMap, "reporter");
            //reporter不为空时，按网关id初始化
            if (StringUtils.isNotBlank(clientId)) {
                rs.getMeta().get("iiot_thing_entity").call("lazyInitByGatewayId", clientId);
            }
        } catch (Exception e) {
            logger.error("coap服务，json消息处理异常:", e);
        }
        // Runs for every message, valid JSON or not, after any gateway initialisation has been
        // attempted.
        rs.getMeta().get("iiot_datareport_processor").call("process", msg);
    }

    @MethodService(description = "收到coap二进制流")
    public void onReceiveBuffer(RecordSet rs, String client_id, byte[] buffer) {
        // The two empty strings fill the processor's first two parameters; only the client id and
        // the raw bytes come from the caller.
        rs.getMeta().get("iiot_datareport_processor").call("executeBuffer", "", "", client_id, buffer);
    }
}
