/*
 * Starts and stops the access service. startUp caches the configuration and log record sets and
 * writes the app, deployment, service and replica names into AccessConstant. It then creates or
 * browses the record with id access and runs initNetService on it. initNetService waits for the
 * iiot_thing_startup flag, schedules initMqtt through the task scheduler, polls the record's
 * mqtt_server_session_id, and on success adds queue consumers through initAccessProcessor. startUp
 * then subscribes to config updates, schedules makeupMessage and reports the outcome to
 * iiot_access_monitor; stop closes the MQTT channel, pauses, then cancels three consumers.
 */
package com.lanrilor.iiot.apps.access.model;

import com.lanrilor.iiot.apps.access.common.AccessConstant;
import com.lanrilor.iiot.apps.access.common.AppUtil;
import com.lanrilor.iiot.apps.access.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the name iiot_access_startup, which initNetService hands to the task scheduler
 * so that initMqtt runs as a scheduled task on this model.
 */
@SDK.Model(name = "iiot_access_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data,
        displayName = "接入服务管理")
public class Startup extends Model {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * mqttConn 连接ID
     */
    static Property mqtt_server_session_id = Property.String().
            displayName("mqtt服务端会话ID");

    /**
     * Cached on the first startUp call and shared by all instances; initMqtt reads it directly, so
     * startUp must have run in this process first.
     */
    private static RecordSet configRs = null;

    /**
     * Null until startUp assigns it, so KeyLogUtils calls made earlier, such as from stop before
     * any start, log nothing.
     */
    private static RecordSet logRs = null;

    public void startUp(RecordSet rs) {

        if (configRs == null) {
            configRs = rs.getMeta().get("iiot_system_configuration");
        }

        if (logRs == null) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }

        // Runs outside the try block, so a failure here propagates to the caller and is not
        // reported through updateStartupStatus.
        rs.getMeta().get("iiot_access_monitor").call("init");

        try {
            // 获取当前APP的名称
            AccessConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);

            // Falls back to SINGLE when engine.run.mode is not configured, which selects the fixed
            // service name below.
            AccessConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            AccessConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            if (!"SINGLE".equals(AccessConstant.DEPLOYMENT)) {
                // 获取当前的服务名字
                AccessConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").
                        call("getCurServiceName");
            } else {
                AccessConstant.CURRENT_SERVICE_NAME = AccessConstant.SINGLE_SERVICE_NAME;
            }

            // With a null filter the count covers the whole table; when it is empty the access
            // record is created, otherwise it is browsed by that id, the same id stop uses.
            if (rs.count(null) == 0) {
                // 创建一条数据
                rs = rs.create(new HashMap<String, Object>() {{
                    put("id", "access");
                }});
            } else {
                // 找到已有的那条数据
                rs = rs.browse("access");
            }

            // 初始化mqtt通讯服务
            initNetService(rs);

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            logger.info("接入服务-->开始订阅系统配置更新队列");
            // Subscribes the init method of iiot_access_config_async to the config-update queue
            // key, passed as a one-element list.
            task.call("realTimeTaskWithArgs", "iiot_access_config_async", "init", null,
                    Collections.singletonList("iiot:queue:data:config_update"));
            logger.info("接入服务-->完成系统配置更新订阅");
            // 数据回填
            task.call("realTimeTask", "iiot_access_message_queue", "makeupMessage", new HashMap<String, Object>() {{
                // 设置优先级为1
                put("jobRank", 1);
            }});

            // initNetService logs and returns rather than throwing when it stops waiting, so this
            // status is written in those cases too.
            rs.getMeta().get("iiot_access_monitor").
                    call("updateStartupStatus", "执行成功", "");

            KeyLogUtils.info(logRs, "接入服务-->启动完成");
        } catch (Exception e) {
            // Any exception from the steps above lands here; the monitor receives the exception
            // message, which is null for exceptions created without one.
            logger.error("接入服务-->启动事件异常", e);
            KeyLogUtils.error(logRs, "接入服务-->启动事件异常：" + e);
            rs.getMeta().get("iiot_access_monitor").
                    call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    /**
     * If the 5-second pause is interrupted, InterruptedException escapes before any cancelConsume
     * call, so those consumers keep running.
     */
    public void stop(RecordSet rs) throws InterruptedException {
        KeyLogUtils.info(logRs, "执行stop服务");
        logger.info("接入服务-->正在执行stop服务");
        logger.info("接入服务-->正在停止mqtt服务");
        // Rebinds rs to the access record so that stopMqtt can read its mqtt_server_session_id.
        rs = rs.browse("access");
        // 停止mqtt服务
        stopMqtt(rs);
        // 阻塞5s，等待队列数据消费完成
        Thread.sleep(5000);
        rs.getMeta().get("iiot_task_scheduler");
        // 停止接入消息队列的消费
        rs.getMeta().get("iiot_access_message_queue").call("cancelConsume");
        // 停止规则触发消息队列的消费
        rs.getMeta().get("iiot_datareport_processor").call("cancelConsume");
        // 停止时序存储的消费
        rs.getMeta().get("time_series_store").call("cancelConsume");
    }

    /**
     * 初始化mqtt通讯服务
     */
    public void initNetService(RecordSet rs) throws InterruptedException {
        logger.info("接入服务-->开始初始化mqtt通讯服务");
        // 1、查询建模app的启动服务
        int time = 0;
        // Starts false so the loop below always performs at least one check.
        Boolean init_memory_data_success = false;
        // Takes at most one record (limit 1, offset 0) from iiot_thing_startup; its
        // init_memory_data_success flag decides when MQTT may start.
        RecordSet iiot_thing_startup = rs.getMeta().get("iiot_thing_startup").
                find(null, 1, 0, null);

        // Without that record the method returns quietly, so initMqtt is never scheduled while
        // startUp carries on with its remaining steps.
        if ((iiot_thing_startup == null) || (!iiot_thing_startup.any())) {
            logger.error("接入服务-->找不到建模APP的启动服务，mqtt通讯服务初始化失败");
            KeyLogUtils.error(logRs, "接入服务-->找不到建模APP的启动服务，mqtt通讯服务初始化失败");
            return;
        }
        // 2、如果init_memory_data_success查询到的字段值为0 则等待5s继续查询，
        // 如果查询到1，则继续执行下一步
        while (time < 600000 && !init_memory_data_success) {
            // Checked every 5 seconds; time counts slept milliseconds, so at most 120 checks run
            // before the 600000 ms (10 minute) cap ends the loop.
            init_memory_data_success = iiot_thing_startup.getBoolean("init_memory_data_success");
            if (!init_memory_data_success) {
                logger.info("接入服务-->正在等待建模APP的内存数据初始化");
                time = time + 5000;
                Thread.sleep(5000);
            }
        }

        // 等待10分钟后还未初始化成功，则输出错误日志并且初始化失败
        if (!init_memory_data_success) {
            logger.error("接入服务-->建模APP的内存数据在10分钟内未初始化完成，mqtt通讯服务初始化失败");
            KeyLogUtils.error(logRs, "接入服务-->建模APP的内存数据在10分钟内未初始化完成，mqtt通讯服务初始化失败");
            return;
        }

        // initMqtt is handed to the scheduler with jobRank 1 rather than called here, so this
        // method learns of success only by polling below.
        rs.getMeta().get("iiot_task_scheduler").
                call("realTimeTask", "iiot_access_startup", "initMqtt", new HashMap<String, Object>() {{
                    // 设置优先级为1
                    put("jobRank", 1);
                }});

        boolean isInitSuccess = false;
        // i goes 0, 2, 4, 6, 8, giving five 2-second waits, so a session id has about 10 seconds
        // to appear.
        for (int i = 0; i < 10; i += 2) {
            Thread.sleep(2000);
            // 检查mqtt是否初始化完成
            String mqtt_server_session_id = rs.getStr("mqtt_server_session_id");
            if (StringUtils.isNotBlank(mqtt_server_session_id)) {
                isInitSuccess = true;
                break;
            }
        }
        // addConsumer is reached only through initAccessProcessor on this branch, so when MQTT is
        // not confirmed no access-queue consumers are added.
        if (isInitSuccess) {
            logger.info("接入服务-->初始化mqtt通讯服务完成");
            KeyLogUtils.info(logRs, "接入服务-->初始化mqtt通讯服务完成");
            // 初始化消息队列
            initAccessProcessor(rs);
        } else {
            logger.error("接入服务-->初始化mqtt通讯服务失败，无法接收数据上报");
            KeyLogUtils.error(logRs, "接入服务-->初始化mqtt通讯服务失败，无法接收数据上报");
        }
    }

    /**
     * 初始化接入服务的消息队列（设备数据上报的内容）
     */
    public void initAccessProcessor(RecordSet rs) {
        // This local lookup shadows the static configRs and does not depend on startUp having
        // cached it.
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        String processThreadNumStr = (String) configRs.call("getByKeyOrDefault",
                "access_processor.thread_num", "1");

        int processThreadNum = 1;
        // Non-numeric values keep the default of 1; for example "abc" gives 1 and "8" gives 8.
        if (NumberUtils.isCreatable(processThreadNumStr)) {
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        RecordSet processor = rs.getMeta().get("iiot_access_message_queue");
        processor.call("addConsumer", processThreadNum);
    }

    public void initMqtt(RecordSet rs) {
        // Both start calls below receive this fixed loopback address.
        String ip = "127.0.0.1";

        String portStr = (String) configRs.call("getByKeyOrDefault",
                "mqtt_server.port", "1883");

        int port = 1883;
        // Non-numeric strings keep 1883; isCreatable also accepts forms such as "1.5", for which
        // toInt returns its default of 0.
        if (NumberUtils.isCreatable(portStr)) {
            port = NumberUtils.toInt(portStr);
        }

        String protocol_type = (String) configRs.call("getByKeyOrDefault",
                "mqtt_server.protocol_type", "mqtt");
        // Any value other than mqtts, including null, is normalised to mqtt; for example "tcp"
        // becomes "mqtt".
        if (!Objects.equals(protocol_type, "mqtts")) {
            protocol_type = "mqtt";
        }

        String threadNumStr = (String) configRs.call("getByKeyOrDefault",
                "mqtt_server.thread_num", "4");

        int threadNum = 4;
        // Same parsing as the port: a non-numeric value keeps 4 threads.
        if (NumberUtils.isCreatable(threadNumStr)) {
            threadNum = NumberUtils.toInt(threadNumStr);
        }

        // 启动mqtt服务
        if ("mqtts".equals(protocol_type)) {
            // mqtts: TLS with client certificates, server.crt/server.key as thing issues them
            Map<String, String> certParams = rs.getMeta().get("iiot_thing_entity").call("generateServerCertificate");
            // The certificate map from iiot_thing_entity is passed along with the same arguments
            // as the plain start; returning here keeps the plain start below from also running.
            rs.getMeta().get("net_manager").call("startMqttServerWithCert", AccessConstant.CURRENT_APP_NAME, ip, port, protocol_type, threadNum, certParams);
            return;
        }
        rs.getMeta().get("net_manager").
                call("startMqttServer", AccessConstant.CURRENT_APP_NAME, ip, port, protocol_type, threadNum);
    }

    public void stopMqtt(RecordSet rs) {
        // A blank session id means no server channel is recorded, and nothing is closed.
        String mqtt_server_session_id = rs.getStr("mqtt_server_session_id");
        RecordSet net_model = rs.getMeta().get("netty_channel");
        if (StringUtils.isNotBlank(mqtt_server_session_id)) {
            // The session id is used as the netty_channel record id whose exit method is called.
            net_model.browse(mqtt_server_session_id).call("exit");
        }
    }

}
