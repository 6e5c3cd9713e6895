/*
 * Acts as a Californium CoAP resource that takes device reports as a JSON payload carrying a
 * token. It checks the token and the device's protocol through the iiot_thing_entity meta of a
 * shared record set. It then forwards the report to the access_coap_server_handler meta, either as
 * JSON text or as base64-decoded bytes. Every outcome is answered with a response whose payload is
 * success or an error message.
 */
package com.lanrilor.iiot.apps.accesscoap.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.Exchange;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoapResourceTag extends CoapResource {

    /**
     * Static, so each constructor call replaces the record set that every existing instance uses
     * for both meta lookups.
     */
    private static RecordSet logRs = null;
    private static final Logger logger = LoggerFactory.getLogger(CoapResourceTag.class);

    public CoapResourceTag(String name, RecordSet rs) {
        super(name);
        logRs = rs;
    }

    /**
     * Prints the request text to standard output and always answers CONTENT with success, with no
     * token check.
     */
    @Override
    public void handleGET(CoapExchange exchange) {
        String response = "success";
        //获取请求的文本数据
        String requestText = exchange.getRequestText();
        System.out.println("请求参数:" + requestText);
        //返回成功的响应
        exchange.respond(CoAP.ResponseCode.CONTENT, response);
    }

    @Override
    public void handlePOST(CoapExchange exchange) {
        String response = "success";
        //获取请求的文本数据
        String requestText = exchange.getRequestText();
        System.out.println("请求参数:" + requestText);
        //返回成功的响应
        exchange.respond(CoAP.ResponseCode.CONTENT, response);
    }

    /**
     * Works on the raw Exchange and answers by sending Response objects on it directly.
     */
    @Override
    public void handleRequest(Exchange exchange) {
        String msg = "success";
        // 获取请求的文本数据
        String requestText = exchange.getCurrentRequest().getPayloadString();
        logger.info("coap服务，接收到消息：{}", requestText);
        // 解析
        Map<String, Object> msgWithToken = JSONObject.parseObject(requestText);
        String token = msgWithToken.get("token").toString();
        try {
            //token校验
            boolean checkToken = (boolean) logRs.getMeta().get("iiot_thing_entity").call("checkToken", token);
            if (!checkToken) {
                msg = "操作异常：权限校验失败";
                Response response = new Response(CoAP.ResponseCode.BAD_REQUEST, true);
                response.setPayload(msg);
                exchange.sendResponse(response);
                logger.error("coap服务，操作异常：权限校验失败");
                return;
            }
            Map<String, Object> tokenParams = (Map<String, Object>) logRs.getMeta().get("iiot_thing_entity").call("getParamsByToken", token);
            //协议校验
            if (!"COAP".equals(tokenParams.get("protocol_type"))) {
                msg = "设备协议异常，该设备不是COAP协议的设备";
                Response response = new Response(CoAP.ResponseCode.BAD_REQUEST, true);
                response.setPayload(msg);
                exchange.sendResponse(response);
                logger.error("coap服务，设备协议异常，该设备不是COAP协议的设备: protocol_type:{}", tokenParams.get("protocol_type"));
                return;
            }
            // 校验通过，发送数据
            String dataFormat = "json";
            //上报数据类型转换
            if (tokenParams.containsKey("data_format")) {
                dataFormat = tokenParams.get("data_format").toString();
                if (StringUtils.isBlank(dataFormat)) {
                    msg = "操作异常：未找到上报数据类型";
                    Response response = new Response(CoAP.ResponseCode.BAD_REQUEST, true);
                    response.setPayload(msg);
                    exchange.sendResponse(response);
                    return;
                }
            }
            //数据format
            if (dataFormat.equalsIgnoreCase("json")) {
                String content = JSONObject.toJSONString(msgWithToken.get("msg"));
                logRs.getMeta().get("access_coap_server_handler").call("onReceive", content);
            } else {
                //base64转byte
                byte[] buffer = Base64.getDecoder().decode(msgWithToken.get("msg").toString());
                String clientId = msgWithToken.get("client_id").toString();
                logRs.getMeta().get("access_coap_server_handler").call("onReceiveBuffer", clientId, buffer);
            }
            //校验通过，返回成功
            Response response = new Response(CoAP.ResponseCode.CONTENT, true);
            response.setPayload(msg);
            exchange.sendResponse(response);

        } catch (Exception ex) {
            msg = "操作异常";
            logger.error("coap handleRequest异常：", ex);
            Response response = new Response(CoAP.ResponseCode.BAD_REQUEST, true);
            response.setPayload(msg);
            exchange.sendResponse(response);
        }
    }
}
