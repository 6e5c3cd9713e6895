/*
 * Runs the config app's startup. It initializes the monitor model, creates a record and stores the
 * app name in the shared constant that Monitor reports. It then starts the order schedule
 * asynchronously on the project-config queue and registers the config ack processor. The outcome
 * is written as a status string through the monitor model, where getSystemHealthy reads it.
 */
package com.lanrilor.iiot.apps.config.model;

import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.model.utils.AppUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_startup", type = SDK.Model.ModelType.Data, displayName = "集中式配置app启动器")
public class Startup extends Model {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        // Called before the try block, so a failure here is never recorded as a startup status.
        rs.getMeta().get("iiot_config_monitor").call("init");
        try {
            rs = rs.create(new HashMap());

            EdgeConfigConstants.CURRENT_APP_NAME = AppUtil.getAppName(rs);

            rs.getMeta().get("iiot_edgeconfig_order_schedule").callAsync("init", Collections.singletonList("iiot:queue:data:order:project_config"));
            //注入工程配置消息处理器：网关的二进制配置应答(0x3a)
            try {
                // A failed registration is only logged; startup still reports success afterwards.
                rs.getMeta().get("iiot_message_processor_cache").call("addProcessor", "Binary", 0x3a, "iiot_config_ack_processor");
            } catch (Exception e) {
                logger.error("工程配置-->找不到处理器缓存模型，处理器注入失败");
            }
            rs.getMeta().get("iiot_config_monitor").call("updateStartupStatus", "执行成功", null);
        } catch (Exception e) {
            logger.error("集中式配置服务，启动事件异常", e);
            // Any other step failing marks startup as failed and keeps the exception message as
            // the reason.
            rs.getMeta().get("iiot_config_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    public void stop(RecordSet rs) {
    }
}
