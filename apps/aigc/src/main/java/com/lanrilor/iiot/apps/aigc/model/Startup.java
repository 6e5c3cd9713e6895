/*
 * Startup hook that reads the AIGC server IP and port from the system configuration model into
 * shared static fields, builds Chart's chat-stream and cancel URLs from them, then calls init on
 * the config-sync model with a queue name. The config load runs before that call, and each step
 * logs and swallows its own exceptions, so startUp never throws.
 */
package com.lanrilor.iiot.apps.aigc.model;

import com.lanrilor.iiot.apps.aigc.common.Constant;
import com.lanrilor.iiot.apps.aigc.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_aigc_startup",
        type = Model.ModelType.Data,
        displayName = "aigc启动事件模型"
)
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * aigc系统启动
     *
     * @param rs RecordSet
     */
    @MethodService(name = "startUp", description = "aigc启动")
    public void startUp(RecordSet rs) {
        // Runs first, so Constant and Chart hold the server address before the sync call is made.
        initConfig(rs);
        try {
            logger.info("aigc启动-->系统配置同步开始");
            // init receives a one-element list holding the queue name.
            rs.getMeta().get("iiot_aigc_config_async").callAsync("init", Collections.singletonList("iiot:queue:data:config_update"));
            logger.info("aigc启动-->系统配置同步完成");
        } catch (Exception e) {
            logger.error("aigc启动-->启动事件异常", e);
        }
    }

    private void initConfig(RecordSet rs) {
        RecordSet recordSet = rs.getMeta().get("iiot_system_configuration");
        CommonUtils.setToken(recordSet);
        try {
            // If any lookup or cast fails, control jumps to the catch, and every later field keeps
            // its previous value.
            Constant.AIGC_SERVER_IP = (String) recordSet.call("getByKey", "aigc_server_ip");
            Constant.AIGC_SERVER_PORT = (String) recordSet.call("getByKey", "aigc_server_port");
            logger.info("iiot_aigc_startup-->initConfig配置初始化完成");
            logger.info("aigc_server_ip: " + Constant.AIGC_SERVER_IP);
            logger.info("aigc_server_port: " + Constant.AIGC_SERVER_PORT);
            Chart.EXTERNAL_SERVICE_URL = "http://" + Constant.AIGC_SERVER_IP + ":" + Constant.AIGC_SERVER_PORT + "/api/chat/stream";
            logger.info("Chart.EXTERNAL_SERVICE_URL: " + Chart.EXTERNAL_SERVICE_URL);
            Chart.CANCEL_SERVICE_URL = "http://" + Constant.AIGC_SERVER_IP + ":" + Constant.AIGC_SERVER_PORT + "/api/cancel_request";
            logger.info("Chart.CANCEL_SERVICE_URL: " + Chart.CANCEL_SERVICE_URL);
        } catch (Exception e) {
            // The error is only logged, so startUp still goes on to the sync step.
            logger.error("iiot_aigc_startup-->initConfig配置初始化异常：", e);
        }
    }
}
