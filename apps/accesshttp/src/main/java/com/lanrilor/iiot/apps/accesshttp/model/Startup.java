/*
 * Starts and stops the HTTP access service. startUp caches a log record set and fills the shared
 * constants in a fixed order: app name, deployment mode, replica name, then service name inside
 * generateSystemConfiguration. It then seeds a default HTTP address setting if none exists and
 * registers the HTTP protocol type, which stop removes again. Errors in both methods are logged,
 * not thrown.
 */
package com.lanrilor.iiot.apps.accesshttp.model;

import com.lanrilor.iiot.apps.accesshttp.common.AccessHttpConstant;
import com.lanrilor.iiot.apps.accesshttp.common.AppUtil;
import com.lanrilor.iiot.apps.accesshttp.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** HTTP接入服务启动模型 */
@Model(name = "iiot_access_http_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "HTTP接入服务启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Static, so the log record set fetched by the first startUp is shared by every instance, and
     * later calls reuse it.
     */
    private static RecordSet logRs = null;
    
    public void startUp(RecordSet rs) {
        logger.info("HTTP接入服务启动开始");
        if (logRs == null) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }

        try {
            AccessHttpConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            logger.info("建模服务-->当前APP名称：{}", AccessHttpConstant.CURRENT_APP_NAME);

            rs.getMeta().addArgument("App", AccessHttpConstant.CURRENT_APP_NAME);

            // Falls back to SINGLE when engine.run.mode is unset. Any mode containing
            // "distributed", in any letter case, counts as distributed here and below.
            AccessHttpConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            logger.info("HTTP服务-->当前部署方式：{}", AccessHttpConstant.DEPLOYMENT);
            AccessHttpConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // Outside distributed mode the replica is always named "server", so for SINGLE the
            // host name lookup result is replaced.
            if (!AccessHttpConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                AccessHttpConstant.CURRENT_REPLICA_NAME = "server";
            }
            logger.info("HTTP服务-->当前服务副本名称：{}", AccessHttpConstant.CURRENT_REPLICA_NAME);

            // Must run after the DEPLOYMENT assignment, because it reads that value to choose
            // between distributed and single-server settings.
            generateSystemConfiguration(rs);

            // 注册HTTP接入协议模型
            rs.getMeta().get("iiot_thing_model").call("addProtocolType", "HTTP");

        } catch (Exception e) {
            // Because of this catch, an AppException from the configuration step is only logged,
            // and the HTTP protocol type is then not registered.
            logger.error("HTTP接入服务启动失败：" + e);
        }
    }

    private void generateSystemConfiguration(RecordSet rs) {
        // 加载configuration模型记录集
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        if (AccessHttpConstant.DEPLOYMENT.toLowerCase().contains("distributed")) { // 分布式
            try {
                // 检查分布式必备
                AccessHttpConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
                logger.info("HTTP当前服务名称：{}", AccessHttpConstant.CURRENT_SERVICE_NAME);
                // For a service named "gw" the setting key is "gw.http". StringUtils.isBlank
                // treats null, empty and whitespace values as missing, and only then is a default
                // record created.
                String httpKey = AccessHttpConstant.CURRENT_SERVICE_NAME + ".http";
                String httpUrl = (String) configRs.call("getByKey", httpKey);
                if (StringUtils.isBlank(httpUrl)) {
                    configRs.create(new HashMap<String, Object>() {
                        {
                            put("category", "iiot_access_http");
                            put("level", "20");
                            put("key", httpKey);
                            put("value", "http://127.0.0.1:8060");
                            put("description", "服务" + AccessHttpConstant.CURRENT_SERVICE_NAME + "向外暴露的http地址，请根据实际情况配置");
                        }
                    });
                }
            } catch (Exception e) {
                KeyLogUtils.error(logRs, "当前配置为分布式部署，请安装分布式适配应用apiadapt");
                throw new AppException("当前配置为分布式部署，请安装分布式适配应用apiadapt");
            }
        } else { // 单机
            AccessHttpConstant.CURRENT_SERVICE_NAME = "server";
            String mqttKey = "server.http";
            String mqttUrl = (String) configRs.call("getByKey", mqttKey);
            if (StringUtils.isBlank(mqttUrl)) {
                configRs.create(new HashMap<String, Object>() {
                    {
                        put("category", "iiot_access_http");
                        put("level", "20");
                        put("key", mqttKey);
                        put("value", "http://127.0.0.1:8060");
                        put("description", "服务向外暴露的HTTP地址，请根据实际情况配置");
                    }
                });
            }
        }
    }

    public void stop(RecordSet rs) {
        try {
            // 注销HTTP接入协议模型
            rs.getMeta().get("iiot_thing_model").call("removeProtocolType", "HTTP");
        } catch (Exception e) {
            logger.error("HTTP接入服务停止失败：" + e);
        }
    }

}
