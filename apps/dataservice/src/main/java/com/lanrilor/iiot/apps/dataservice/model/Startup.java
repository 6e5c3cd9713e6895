package com.lanrilor.iiot.apps.dataservice.model;

import com.lanrilor.iiot.apps.dataservice.common.AppUtil;
import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.common.KeyLogUtils;
import com.lanrilor.iiot.apps.dataservice.model.forward.ApiForward;
import com.lanrilor.iiot.apps.dataservice.model.forward.MqttForward;
import com.lanrilor.iiot.apps.dataservice.model.forward.RabbitMQForward;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_dataservice_startup",
        type = SDK.Model.ModelType.Data,
        displayName = "数据处理服务管理"
)
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * Static handles are shared across instances and set only on first startUp, then reused.
     */
    private static RecordSet configRs = null;
    private static RecordSet logRs = null;
    private static Boolean cycleIsStop = false;
    /**
     * Generated once per class load, so each running process gets its own pod id.
     */
    public static String dataServicePodId = IdGenerator.nextId();

    @SDK.MethodService(name = "startUp", description = "转发服务启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        if (configRs == null) {
            configRs = rs.getMeta().get("iiot_system_configuration");
        }


        if (logRs == null) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }

        // Monitor is initialised before the try block, so a failure here propagates instead of
        // being recorded as a startup failure.
        rs.getMeta().get("iiot_dataservice_monitor").call("init");
        try {

            logger.info("转发服务-->startUp开始");
            // These globals must be set before config loading, since later steps may read the app,
            // deployment and service names.
            initData(rs);

            //初始化转发配置从数据库读取，加入缓存queue
            initConfigData(rs);
            // Loads every MQTT, RabbitMQ and API forward into name-keyed maps after the
            // configuration step.
            initForwardCache(rs);

            //添加过程拦截器，用于对已成功转发数据执行后置处理
            rs.getMeta().get("iiot_datareport_processor").call("addAfterProcess", "iiot_dataservice_datareport_processor", "process");

            //服务启动后增加定时任务，一分钟执行一次，检测客户端链接过期的客户端连接，断开连接暂停转发数据
            RecordSet task_rs = rs.getMeta().get("iiot_task_scheduler");
            // Both scheduled jobs run every 60,000 ms, that is once a minute.
            task_rs.call("cycle", "iiot_dataservice_scheduler.exit_client_when_no_data_reported", "iiot_dataservice_scheduler", "exit_client_when_no_data_reported", 60 * 1000, null);
            task_rs.call("cycle", "iiot_dataservice_scheduler.dealApiCache", "iiot_dataservice_scheduler", "dealApiCache", 60 * 1000, null);
            //定时转发（按配置的定时周期），每秒检查一次
            task_rs.call("cycle", "iiot_dataservice_scheduler.forwardByCycle", "iiot_dataservice_scheduler", "forwardByCycle", 1000, null);


            //订阅实时转发队列
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");

            // Starts the three long-running consumers for data reports and alarms.
            rs.getMeta().get("iiot_dataservice_datareport_processor").call("addConsumer", 1);
            task.call("realTimeTask", "iiot_dataservice_datareport_processor", "consumeDataReportCycle", null);
            task.call("realTimeTask", "iiot_dataservice_datareport_processor", "consumeAlarmCycle", null);
            //初始化转发数据订阅
            task.call("realTimeTaskWithArgs", "iiot_forward_datasync", "init", null, Collections.singletonList("iiot:queue:data:forward"));
            task.call("realTimeTaskWithArgs", "iiot_forwardconfig_datasync", "init", null, Collections.singletonList("iiot:queue:data:forward_config"));
            logger.info("转发服务-->启动转发配置调度完成");

            logger.info("转发服务-->开始订阅系统配置更新队列");
            task.call("realTimeTaskWithArgs", "iiot_dataservice_config_async", "init", null, Collections.singletonList("iiot:queue:data:config_update"));
            logger.info("转发服务-->完成系统配置更新订阅");
            logger.info("转发服务-->启动完成");
            KeyLogUtils.info(logRs, "转发服务-->启动完成");

            // Success is reported only when every step above completed without an exception.
            rs.getMeta().get("iiot_dataservice_monitor").call("updateStartupStatus", "执行成功", null);

            //检查发布订阅的关闭状态
            rs.getMeta().get("iiot_forwardconfig_cache").callAsync("checkSubscribe");
        } catch (Exception e) {
            logger.error("转发服务-->启动事件异常", e);
            KeyLogUtils.error(logRs, "转发服务-->启动事件异常：" + e);
            rs.getMeta().get("iiot_dataservice_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }

    }


    /**
     * 初始化应用、部署模式、副本与服务名称以及常用模型句柄
     */
    public void initData(RecordSet rs) {
        DataServiceConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
        DataServiceConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        DataServiceConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();

        logger.info("转发服务-->转发服务当前副本名称：{}", DataServiceConstant.CURRENT_REPLICA_NAME);
        // Only distributed modes ask the proxy for the service name; otherwise the fixed name
        // "server" is used.
        if ("distributed".equals(DataServiceConstant.DEPLOYMENT) || "docker-distributed".equals(DataServiceConstant.DEPLOYMENT)) {
            DataServiceConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
        } else {
            DataServiceConstant.CURRENT_SERVICE_NAME = "server";
        }
        DataServiceConstant.Rs.RS_REDIS = rs.getMeta().get("redis_utils");
        DataServiceConstant.Rs.RS_TASK = rs.getMeta().get("iiot_task_scheduler");
    }

    private void initForwardCache(RecordSet rs) {
        // Reads at most 100,000 rows per forward type; more rows are not loaded.
        List<Map<String, Object>> mqttSearchResult = rs.getMeta().get("iiot_forward_mqtt")
                .search(null, Arrays.asList("*"), 100000, 0, "");
        if (Objects.isNull(mqttSearchResult) || mqttSearchResult.isEmpty()) {
            // 为空不处理
        } else {
            for (Map<String, Object> map : mqttSearchResult) {
                // Keyed by name, so rows with duplicate names keep only the last one read.
                MqttForward.nameToForwardData.put((String) map.get("name"), map);
            }
        }
        List<Map<String, Object>> rabbitmqSearchResult = rs.getMeta().get("iiot_forward_rabbitmq")
                .search(null, Arrays.asList("*"), 100000, 0, "");
        if (Objects.isNull(rabbitmqSearchResult) || rabbitmqSearchResult.isEmpty()) {
            // 为空不处理
        } else {
            for (Map<String, Object> map : rabbitmqSearchResult) {
                RabbitMQForward.nameToForwardData.put((String) map.get("name"), map);
            }
        }

        List<Map<String, Object>> apiSearchResult = rs.getMeta().get("iiot_forward_api")
                .search(null, Arrays.asList("*"), 100000, 0, "");
        if (Objects.isNull(apiSearchResult) || apiSearchResult.isEmpty()) {
            // 为空不处理
        } else {
            for (Map<String, Object> map : apiSearchResult) {
                ApiForward.nameToForwardData.put((String) map.get("name"), map);
            }
        }
    }


    /**
     * Cancels only the no-data client check, the timed forwarding job and the consumers; the API
     * cache job keeps its schedule here.
     */
    public void stop(RecordSet rs) {
        RecordSet task_rs = rs.getMeta().get("iiot_task_scheduler");
        task_rs.call("cancelTask", "iiot_dataservice_scheduler.exit_client_when_no_data_reported");
        task_rs.call("cancelTask", "iiot_dataservice_scheduler.forwardByCycle");
        rs.getMeta().get("iiot_dataservice_datareport_processor").call("cancelConsume");
        cycleIsStop = true;
    }

    /**
     * 初始化转发配置，初始化为了加入缓存queue
     *
     * @param rs
     */
    private void initConfigData(RecordSet rs) {

        //查询系统维护的转发配置类型与配置模型对应关系
        Map<String, String> configTypeMap = ForwardCache.getForwardConfigType2Model(rs);
        // Each config type is initialised on its own, so one failing model is logged and the rest
        // still load.
        for (Map.Entry<String, String> typeMapEntry : configTypeMap.entrySet()) {
            String type = typeMapEntry.getKey();
            String typeModel = typeMapEntry.getValue();
            try {
                // Only enabled configurations, those with is_enable "1", are loaded.
                rs.getMeta().get(typeModel).call("initForwardConfig", Filter.equal("is_enable", "1"));
            } catch (Exception ex) {
                KeyLogUtils.warn(logRs, "转发服务-->转发配置初始化失败，配置类型【" + type + "】，配置模型【" + typeModel + "】,异常信息：" + ex);
                logger.warn("转发服务-->转发配置初始化失败，配置类型【{}】，配置模型【{}】,异常信息：{}", type, typeModel, ex.toString());
            }

        }


    }
}
