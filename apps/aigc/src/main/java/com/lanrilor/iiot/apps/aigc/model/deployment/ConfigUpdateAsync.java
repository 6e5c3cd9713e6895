/*
 * Listens on a Redis-backed subscription for configuration changes and applies AIGC server IP or
 * port changes to shared static settings. messageCallBack asks analysisMessageFlag for a handler
 * method name and invokes it by name through rs.call. The handlers overwrite
 * Constant.AIGC_SERVER_IP or AIGC_SERVER_PORT and rebuild both Chart service URLs from those two
 * statics.
 */
package com.lanrilor.iiot.apps.aigc.model.deployment;

import com.lanrilor.iiot.apps.aigc.common.Constant;
import com.lanrilor.iiot.apps.aigc.model.Chart;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc: 服务器IP、端口等配置修改同步到aigc模块中
 */
@Model(name = "iiot_aigc_config_async", type = Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends BaseModel<ConfigUpdateAsync> {
    private final static Logger logger = LoggerFactory.getLogger(ConfigUpdateAsync.class);

    /**
     * Subscription is by name: redis_utils gets this model's name and the method name
     * messageCallBack, so renaming that method stops message delivery.
     */
    public void init(RecordSet rs, List<String> channel) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String modelName = rs.getModel().getName();
        redis.call("subscribe", channel, modelName, "messageCallBack");
    }

    public void messageCallBack(RecordSet rs, String channel, String message) {
        logger.info("状态调度-->接收到状态调度消息：频道-{}，消息-{},回调模型-{}", channel, message, rs.getMeta().getModelName());
        if (StringUtils.isBlank(message)) {
            return;
        }
        // The flag is a method name on this model; an empty flag, returned for any unknown key,
        // means the message is ignored.
        String flag = (String) rs.call("analysisMessageFlag", message);
        if (StringUtils.isNotBlank(flag)) {
            rs.call(flag, message);
        }
    }

    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // Messages are pipe-separated as key|old|new and only the key picks the handler, e.g.
        // aigc_server_port|8000|8001 yields updateAigcServerPort.
        switch (arrays[0]) {
            case "aigc_server_ip":
                return "updateAigcServerIp";
            case "aigc_server_port":
                return "updateAigcServerPort";
            default:
                return "";
        }
    }

    public void updateAigcServerIp(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        // Nothing changes when old and new values match; a message with fewer than three fields
        // fails at index 2.
        if (!arrays[1].equals(newValue)) {
            Constant.AIGC_SERVER_IP = newValue;
            logger.info("aigc_server_ip更新完成，最新值为：" + newValue);

            //外部服务地址
            Chart.EXTERNAL_SERVICE_URL = "http://" + Constant.AIGC_SERVER_IP + ":" + Constant.AIGC_SERVER_PORT + "/api/chat/stream";
            logger.info("updateAigcServerIp--Chart.EXTERNAL_SERVICE_URL: " + Chart.EXTERNAL_SERVICE_URL);
            //外部服务地址-取消请求
            Chart.CANCEL_SERVICE_URL = "http://" + Constant.AIGC_SERVER_IP + ":" + Constant.AIGC_SERVER_PORT + "/api/cancel_request";
            logger.info("updateAigcServerIp--Chart.CANCEL_SERVICE_URL: " + Chart.CANCEL_SERVICE_URL);
        }
    }

    public void updateAigcServerPort(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (!arrays[1].equals(newValue)) {
            // Mirrors updateAigcServerIp but replaces the port, keeping the current IP in both
            // rebuilt URLs.
            Constant.AIGC_SERVER_PORT = newValue;
            logger.info("aigc_server_port更新完成，最新值为：" + newValue);
            //外部服务地址
            Chart.EXTERNAL_SERVICE_URL = "http://" + Constant.AIGC_SERVER_IP + ":" + Constant.AIGC_SERVER_PORT + "/api/chat/stream";
            logger.info("updateAigcServerPort--Chart.EXTERNAL_SERVICE_URL: " + Chart.EXTERNAL_SERVICE_URL);
            //外部服务地址-取消请求
            Chart.CANCEL_SERVICE_URL = "http://" + Constant.AIGC_SERVER_IP + ":" + Constant.AIGC_SERVER_PORT + "/api/cancel_request";
            logger.info("updateAigcServerPort--Chart.CANCEL_SERVICE_URL: " + Chart.CANCEL_SERVICE_URL);
        }
    }
}
