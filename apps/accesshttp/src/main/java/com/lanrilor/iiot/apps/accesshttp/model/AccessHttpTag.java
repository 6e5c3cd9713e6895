/*
 * Handles an incoming HTTP access message. It reads the token from the iiotAccessToken request
 * header, checks it through the thing entity model, and then passes the payload to the data report
 * processor. The token's parameters choose the route: JSON payloads are passed on as a string, and
 * any other format is treated as a Base64 buffer with a client id.
 */
package com.lanrilor.iiot.apps.accesshttp.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** HTTP服务端处理模型 */
@Model(name = "iiot_access_http_tag", displayName = "HTTP服务端", type = Model.ModelType.Data)
public class AccessHttpTag extends BaseModel<AccessHttpTag> {

    /**
     * 收到HTTP消息
     * @param rs RecordSet
     * @param msg 收到的消息内容
     * @return String
     */
    @MethodService(description = "收到HTTP接入消息")
    public String receive(RecordSet rs, Object msg) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        // When the context holds no request, it returns an error text instead of throwing, unlike
        // a failed token check.
        if (httpServletRequest == null) {
            return "权限校验失败，没找到token";
        }
        String token = httpServletRequest.getHeader("iiotAccessToken");
        // 调用通用检查器校验权限
        boolean checkToken = (Boolean) rs.getMeta().get("iiot_thing_entity").call("checkToken", token);
        if (!checkToken) {
            throw new UserException("权限校验失败,请使用正确的token");
        }

        Map<String, Object> tokenParas = (Map<String, Object>) rs.getMeta().get("iiot_thing_entity").call("getParamsByToken", token);
        String dataFormat = "json";
        // Defaults to json when the token has no data_format entry; the comparison below ignores
        // case.
        if (tokenParas.containsKey("data_format")) { // 当前token支持自定义格式
            dataFormat = tokenParas.get("data_format").toString();
        }
        if (dataFormat.equalsIgnoreCase("json")) {
            String content = JSONObject.toJSONString(msg);
            rs.getMeta().get("iiot_datareport_processor").call("process", content);
        } else {
            // 先编码成JSON格式，再解析出原本的Base64编码内容
            Map<String, Object> msgWithToken = JSONObject.parseObject(JSONObject.toJSONString(msg));
            String clientId = msgWithToken.get("client_id").toString();
            byte[] buffer = Base64.getDecoder().decode(msgWithToken.get("msg").toString());
            rs.getMeta().get("iiot_datareport_processor").call("executeBuffer", "", "", clientId, buffer);
        }
        return "success";
    }

}
