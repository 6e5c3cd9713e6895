/*
 * Runs the base app's start and stop sequence on the engine. startUp records the deployment mode,
 * then sets up Loki logging, the Prometheus query address, and the service name, replica name and
 * endpoint, all as static fields that other code reads later. It then registers a config-update
 * queue subscriber and a three-minute cycle that calls clearLokiMessage with the task scheduler,
 * and starts cluster monitoring only when one of several cluster apps is installed. stop halts the
 * Loki controller, clears the configuration cache and stops cluster notifications.
 */
package com.lanrilor.iiot.apps.base.model;

import com.lanrilor.iiot.apps.base.common.BaseConstants;
import com.lanrilor.iiot.apps.base.common.loki.AppUtil;
import com.lanrilor.iiot.apps.base.common.loki.KeyLogUtils;
import com.lanrilor.iiot.apps.base.common.loki.LokiConstant;
import com.lanrilor.iiot.apps.base.common.loki.TinyLoki;
import com.lanrilor.iiot.apps.base.model.loki.LokiLog;
import com.lanrilor.snest.engine.container.EngineContainer;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.loaders.AppDataInfo;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_base_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "base 基础 app 管理模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * Captured once when the class loads, so this keeps whatever the field held then;
     * initPrometheus later overwrites that same BaseConstants field with the looked-up URL, while
     * lookups here keep using this original key.
     */
    private static final String PROMETHEUS_URL_KEY = BaseConstants.IIOT_PROMETHEUS_URL_QUERY_URL;

    @MethodService(description = "base 基础 app 启动事件")
    public void startUp(RecordSet rs) {

        // DEPLOYMENT has to be set first, because initServiceNameAndEndpoint reads it and calls
        // toLowerCase on it.
        BaseConstants.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        logger.info("base.startUp-->当前部署方式：{}", BaseConstants.DEPLOYMENT);

        // loki
        initLoki(rs);

        // prometheus
        initPrometheus(rs);

        this.initServiceNameAndEndpoint(rs);

        // 消费消息,
        logger.info("接入服务-->开始订阅系统配置更新队列");
        // The config subscriber runs through the scheduler, with the config-update queue name as
        // its single argument.
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        task.call(
                "realTimeTaskWithArgs",
                "iiot_base_config_async",
                "init",
                null,
                Collections.singletonList("iiot:queue:data:config_update")
        );

        logger.info("接入服务-->完成系统配置更新订阅");

        // 定时清理 loki 不活跃消息
        task.call("cycle", "iiot_base_startup.clearLokiMessage", "iiot_base_startup", "clearLokiMessage", 3 * 60 * 1000L, null);

        // Only the "master" entry of iiot_thing is checked.
        BaseConstants.INSTALLED_THING_APP = EngineContainer.getAppDataInfo("iiot_thing", "master") != null;
        logger.info("base.startUp-->是否安装了 thing app：{}", BaseConstants.INSTALLED_THING_APP);

        initClusterMonitor(rs);
    }

    /**
     * Relies on initLoki having set LokiLog.logController, then clears the configuration cache and
     * stops cluster notifications, in that order.
     */
    public void stop(RecordSet rs) {
        LokiLog.logController.softStop().hardStop();

        // 清空系统配置缓存
        RecordSet systemConfig = rs.getMeta().get("iiot_system_configuration");
        systemConfig.call("clearCache");

        // 停止集群节点通知
        RecordSet clusterNotify = rs.getMeta().get("iiot_cluster_notify");
        clusterNotify.call("stop", rs);
    }


    @MethodService(description = "初始化 Loki")
    public void initLoki(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        try {
            LokiLog.logLevels.add("trace");
            LokiLog.logLevels.add("debug");
            LokiLog.logLevels.add("info");
            LokiLog.logLevels.add("warn");
            LokiLog.logLevels.add("error");
            LokiConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            LokiConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // Outside distributed mode both names are fixed to "server"; in distributed mode the
            // replica keeps the host name and the service name comes from ApiProxy.
            if (LokiConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                LokiConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                LokiConstant.CURRENT_SERVICE_NAME = "server";
                LokiConstant.CURRENT_REPLICA_NAME = "server";
            }

            String lokiUrl = (String) configRs.call("getByKey", "iiot_loki_url");
            if (StringUtils.isBlank(lokiUrl)) {
                throw new AppException(String.format("缺少 key 为【%s】的系统配置", "iiot_loki_url"));
            }
            URI uri = new URI(lokiUrl);
            // 上传地址
            URI requestUri = uri.resolve("/loki/api/v1/push");

            // The push client is started before the search URL is stored, so a failure here leaves
            // IIOT_LOKI_SEARCH_URL unchanged.
            LokiLog.logController = TinyLoki.withUrl(requestUri.toString()).start();
            // 查询地址
            URI searchUri = uri.resolve("/loki/api/v1/query_range");
            LokiConstant.IIOT_LOKI_SEARCH_URL = searchUri.toString();

            KeyLogUtils.info(logRs, "base-loki 日志服务-->启动完成");
        } catch (Exception e) {
            logger.error("base-loki 日志服务-->启动事件异常", e);
            KeyLogUtils.error(logRs, "base-loki 日志服务-->启动事件异常：" + e);
        }
    }

    public void initPrometheus(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        try {
            String url = (String) configRs.call("getByKey", PROMETHEUS_URL_KEY);
            // A blank URL is only logged; the blank value is still stored below.
            if (StringUtils.isBlank(url)) {
                logger.error("缺少 key 为【{}】的系统配置", PROMETHEUS_URL_KEY);
            }

            BaseConstants.IIOT_PROMETHEUS_URL_QUERY_URL = url;
        } catch (Exception e) {
            logger.error("base-->initPrometheus 查询地址初始化异常：", e);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "base-->initPrometheus 查询地址初始化异常：" + e);
        }
    }

    /**
     * Fills CURRENT_SERVICE_NAME, CURRENT_REPLICA_NAME and CURRENT_ENDPOINT in that order, because
     * each later step reads an earlier result.
     */
    public void initServiceNameAndEndpoint(RecordSet rs) {

        try {
            BaseConstants.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
        } catch (Exception e) {
            logger.error("base.startup-->当前服务名获取失败", e);
        }
        // When the lookup failed and no earlier value was set, or when it returned empty, "server"
        // is used.
        if (StringUtils.isEmpty(BaseConstants.CURRENT_SERVICE_NAME))
            BaseConstants.CURRENT_SERVICE_NAME = "server";

        if (!BaseConstants.DEPLOYMENT.toLowerCase().contains("distributed")) {
            BaseConstants.CURRENT_REPLICA_NAME = "server";
        } else {
            // In distributed mode the OS hostname is preferred, and the service name is used when
            // the hostname is empty or unavailable.
            // server.replica names this replica where several run on one host
            String hostName = ConfigUtils.getOrDefault("server.replica", getHostName());
            // getHostName is evaluated before getOrDefault is called, so the hostname command runs
            // even when server.replica is set; if the command fails it yields null, and the
            // replica name then falls back to the service name.
            if (StringUtils.isNotEmpty(hostName))
                BaseConstants.CURRENT_REPLICA_NAME = hostName;
            else
                BaseConstants.CURRENT_REPLICA_NAME = BaseConstants.CURRENT_SERVICE_NAME;
        }

        // server.host: the address the other services reach this one at; else the network card's
        BaseConstants.CURRENT_ENDPOINT = ConfigUtils.getOrDefault("server.host", getEndpoint(BaseConstants.CURRENT_REPLICA_NAME));
        logger.info("base.startup-->当前服务名：{}，副本名：{}, endpoint：{}", BaseConstants.CURRENT_SERVICE_NAME, BaseConstants.CURRENT_REPLICA_NAME, BaseConstants.CURRENT_ENDPOINT);

    }

    /**
     * Only the first installed app in this list is used, so having several installed still
     * registers the 20-second (20 * 1000 ms) statistics cycle and the node notifications just
     * once.
     */
    private void initClusterMonitor(RecordSet rs) {

        String[] clusterApps = new String[]{
                "iiot_thing",
                "iiot_dataservice",
                "iiot_dataservice_websocket",
                "iiot_dataservice_opcua",
                "iiot_dataservice_api"};


        AppDataInfo appDataInfo = null;
        for (String app : clusterApps) {
            AppDataInfo curApp = EngineContainer.getAppDataInfo(app, "master");
            if (curApp != null) {
                appDataInfo = curApp;
                break;
            }
        }

        if (appDataInfo != null) {

            logger.info("AppDataInfo: {}", appDataInfo.getName());
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            // 拉取节点状态
            task.call("cycle", "iiot_base_monitor_job.updateStatistics", "iiot_base_monitor_job", "updateStatistics", 20 * 1000L, null);
            // 订阅节点启动消息
            RecordSet clusterNotify = rs.getMeta().get("iiot_cluster_notify");
            clusterNotify.call("init", rs);
        }
    }

    /**
     * Runs the OS hostname command and returns its first output line, trimmed. With no output,
     * readLine returns null and the resulting exception, like any other failure, gives null.
     */
    private String getHostName() {
        try {
            Process process = Runtime.getRuntime().exec("hostname");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String hostname = reader.readLine().trim();
            logger.info("base.startup-->当前主机名：{}", hostname);
            return hostname;
        } catch (Exception e) {
            logger.error("base.startup-->主机名获取失败", e);
            return null;
        }
    }

    /**
     * Returns the address of eth0, then en0, then ens192, whichever is found first in that order,
     * and otherwise the first entry of a HashMap, whose order is unspecified. The argument is used
     * only in the lookup's error log. A null or empty interface map gives null.
     */
    private String getEndpoint(String serviceName) {
        Map<String, String> map = getLocalHostByNetworkInterface(serviceName);

        if (MapUtils.isEmpty(map))
            return null;
        String[] keys = new String[]{"eth0", "en0", "ens192"};
        for (String k : keys) {
            if (map.containsKey(k)) {
                return map.get(k);
            }
        }
        // 如果没有找到，返回第一个网络接口
        if (!map.isEmpty()) {
            Map.Entry<String, String> firstEntry = map.entrySet().iterator().next();
            logger.info("base.Startup-->没有 eth0、en0、ens192 网卡，取第一个[{},{}]", firstEntry.getKey(), firstEntry.getValue());
            return firstEntry.getValue();
        }
        return null;
    }

    /**
     * Maps each interface name to one non-loopback address; an interface with several, such as
     * IPv4 and IPv6, keeps the last one enumerated because put overwrites. Returns null, not an
     * empty map, when enumeration throws.
     */
    private Map<String, String> getLocalHostByNetworkInterface(String serviceName) {

        try {
            Map<String, String> map = new HashMap<>();
            // 获取所有网络接口
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // 获取网络接口名称（例如 enX1, enp0s8, etc.）
                String name = networkInterface.getName();

                // 获取与网卡关联的 IP 地址
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // 跳过回环地址
                    if (!address.isLoopbackAddress()) {
                        String ip = address.getHostAddress();
                        map.put(name, ip);
                    }
                }
            }
            return map;
        } catch (Exception e) {
            logger.error("base.Startup-->本地 NetworkInterface,endpoint 获取失败 {}", serviceName, e);
        }

        return null;
    }

    /**
     * Drops messageMap entries whose stored timestamp is more than 180000 ms (three minutes) old:
     * an entry stamped 200000 ms ago is removed, while one stamped 100000 ms ago stays. It runs on
     * the three-minute cycle registered in startUp, and errors are only logged.
     */
    public void clearLokiMessage(RecordSet rs) {
        try {
            if (MapUtils.isNotEmpty(LokiLog.messageMap)) {
                long ts = System.currentTimeMillis();
                for (Map.Entry<String, Long> entry : LokiLog.messageMap.entrySet()) {
                    Long cts = entry.getValue();
                    if (ts - cts > 3 * 60 * 1000L) {
                        LokiLog.messageMap.remove(entry.getKey());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("LogMessageTask：{}", e);
        }
    }
}
