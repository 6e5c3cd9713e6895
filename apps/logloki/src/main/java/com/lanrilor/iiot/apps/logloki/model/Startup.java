/*
 * Startup hook that prepares logging to Loki. It records the run mode and host name, then takes
 * the service name from ApiProxy when the mode is distributed or docker-distributed, and uses
 * "server" otherwise. It then reads the Loki base URL from system configuration, starts the push
 * controller on the imported LokiLog and stores the query URL in LokiConstant. Failures are logged
 * and reported through KeyLogUtils but not rethrown; stop shuts the controller down.
 */
package com.lanrilor.iiot.apps.logloki.model;

import com.lanrilor.iiot.apps.base.common.loki.AppUtil;
import com.lanrilor.iiot.apps.base.common.loki.KeyLogUtils;
import com.lanrilor.iiot.apps.base.common.loki.LokiConstant;
import com.lanrilor.iiot.apps.base.common.loki.TinyLoki;
import com.lanrilor.iiot.apps.base.model.loki.LokiLog;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动事件
 */
@SDK.Model(name = "iiot_log_loki_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "loki日志管理模型")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @SDK.MethodService(name = "startUp", description = "loki日志启动事件")
    public void startUp(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        try {
            // Falls back to "SINGLE" when the engine setting is absent, which leads to the fixed
            // "server" service name.
            LokiConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            LokiConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            //获取服务名
            if (!"distributed".equals(LokiConstant.DEPLOYMENT) && !"docker-distributed".equals(LokiConstant.DEPLOYMENT)) {
                LokiConstant.CURRENT_SERVICE_NAME = "server";
            } else {
                RecordSet apiProxy = rs.getMeta().get("ApiProxy");
                LokiConstant.CURRENT_SERVICE_NAME = (String) apiProxy.call("getCurServiceName");
            }
            String lokiUrl = (String) configRs.call("getByKey", "iiot_loki_url");
            if (StringUtils.isBlank(lokiUrl)) {
                throw new UserException(String.format("缺少key为【%s】的系统配置", "iiot_loki_url"));
            }
            URI uri = new URI(lokiUrl);
            URI requestUri = uri.resolve("/loki/api/v1/push");
            LokiLog.logController = TinyLoki.withUrl(requestUri.toString())
                    .start();
            URI searchUri = uri.resolve("/loki/api/v1/query_range");
            LokiConstant.IIOT_LOKI_SEARCH_URL = searchUri.toString();
            KeyLogUtils.info(logRs, "loki日志服务-->启动完成");
        } catch (Exception e) {
            // A failure before the controller is assigned leaves LokiLog.logController unset, and
            // startup continues regardless.
            logger.error("loki日志服务-->启动事件异常", e);
            KeyLogUtils.error(logRs, "loki日志服务-->启动事件异常：" + e);
        }
    }

    public void stop(RecordSet rs) {
        // Uses the controller assigned in startUp; the soft stop runs first and the hard stop
        // follows on its result.
        LokiLog.logController.softStop().hardStop();
    }
}
