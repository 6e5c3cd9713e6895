/*
 * Startup drives the access service's lifecycle. startUp fills the shared AccessConstant statics
 * and caches the configuration and log record sets in static fields. It makes sure the single
 * "access" record exists, runs initNetService synchronously, then queues makeupMessage.
 * initNetService waits for the modeling app's memory data, starts MQTT through initMqtt in the
 * background, polls for a session id, and only then adds consumers to the message and data-report
 * queues. stop, also run by beforeUpdate, exits the MQTT channel and cancels those consumers.
 * initMqtt reads the cached configRs, so it depends on startUp having run first.
 */
package com.lanrilor.iiot.apps.access.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.access.common.AccessConstant;
import com.lanrilor.iiot.apps.access.common.AppUtil;
import com.lanrilor.iiot.apps.access.common.FileRedisUtil;
import com.lanrilor.iiot.apps.access.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_access_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "接入服务管理")
public class Startup extends Model {
    private final static Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * initNetService treats a non-blank value as proof that the MQTT server started, and stop uses
     * it to find the netty_channel record to exit.
     */
    static Property mqtt_server_session_id = Property.String().displayName("mqtt服务端会话ID");

    /**
     * Cached on the first startUp and shared by every instance; initMqtt reads it instead of
     * looking it up again.
     */
    private static RecordSet configRs = null;
    /**
     * Log target for every KeyLogUtils call here; it stays null until startUp has run.
     */
    private static RecordSet logRs = null;

    @SDK.MethodService(name = "startUp", description = "接入启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        // The null checks make the caching happen once per class load, so later startUp calls
        // reuse the first record sets.
        if (configRs == null) {
            configRs = rs.getMeta().get("iiot_system_configuration");
        }
        if (logRs == null) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }
        //重置接入服务监控状态
        rs.getMeta().get("iiot_access_monitor").call("init");

        try {
            // These statics are read elsewhere: initMqtt passes the app name, and makeupMessage
            // builds its redis key from the service name.
            AccessConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            AccessConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            AccessConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();

            // Any run mode other than "SINGLE" asks ApiProxy for the service name; SINGLE uses
            // "server", the same value makeupMessage falls back to.
            if (!"SINGLE".equals(AccessConstant.DEPLOYMENT)) {
                AccessConstant.CURRENT_SERVICE_NAME = rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                AccessConstant.CURRENT_SERVICE_NAME = "server";
            }
            // With no records, the singleton with id "access" is created; otherwise that id is
            // browsed, so the later calls act on the record that holds mqtt_server_session_id.
            if (rs.count(null) == 0) {
                rs = rs.create(new HashMap() {{
                    put("id", "access");
                }});
            } else {
                rs = rs.browse("access");
            }
            // This runs synchronously, so it can block for about ten minutes plus ten seconds
            // before makeupMessage is queued. initNetService logs its failures without throwing,
            // so the status below is still set to success in those cases.
            rs.call("initNetService");
            rs.callAsync("makeupMessage");
            // 更新网关启动状态成功
            rs.getMeta().get("iiot_access_monitor").call("updateStartupStatus", "执行成功", "");

            KeyLogUtils.info(logRs, "接入服务-->启动完成");
        } catch (Exception e) {
            logger.error("接入服务-->启动事件异常", e);
            KeyLogUtils.error(logRs, "接入服务-->启动事件异常：" + e);
            // 更新网关启动状态失败
            rs.getMeta().get("iiot_access_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    public void stop(RecordSet rs) throws InterruptedException {
        logger.info("接入服务-->正在停止mqtt服务");

        // Rebinds to the "access" record so its stored session id can be read.
        rs = rs.browse("access");
        String mqtt_server_session_id = rs.getStr("mqtt_server_session_id");
        RecordSet net_model = rs.getMeta().get("netty_channel");
        // A blank session id means no MQTT server is recorded, so the channel exit is skipped.
        if (StringUtils.isNotBlank(mqtt_server_session_id)) {
            net_model.browse(mqtt_server_session_id).call("exit");
        }
        //等待mqtt服务关闭后再停止报文队列消费
        Thread.sleep(2000);
        rs.getMeta().get("iiot_access_message_queue").call("cancelConsume");
        // This cancel is asynchronous, so stop does not wait for the data-report consumers to
        // finish.
        rs.getMeta().get("iiot_datareport_processor").callAsync("cancelConsume");

        // time_series_store may be absent; a failure here is only logged as a warning, so stop
        // still returns normally.
        try {
            rs.getMeta().get("time_series_store").call("cancelConsume");
        } catch (Exception ex) {
            logger.warn("停止存储任务失败，可能是未安装建模app：{}", ex.toString());
        }
    }

    public void beforeUpdate(RecordSet rs) throws InterruptedException {
        // Shuts down MQTT and the consumers before the record is updated.
        stop(rs);
    }

    public void initNetService(RecordSet rs) throws InterruptedException {
        logger.info("接入服务-->开始初始化mqtt通讯服务");
        // time counts waited milliseconds in 5000 steps, so the loop gives up after 120 failed
        // checks (600000 / 5000).
        int time = 0;
        Boolean init_memory_data_success = false;
        RecordSet iiot_thing_startup = rs.getMeta().get("iiot_thing_startup").find(null, 1, 0, null);
        // A null or empty result means the modeling app is not installed, and MQTT is never
        // started.
        if (iiot_thing_startup == null || !iiot_thing_startup.any()) {
            logger.error("接入服务-->找不到建模APP的启动服务，mqtt通讯服务初始化失败");
            KeyLogUtils.error(logRs, "接入服务-->找不到建模APP的启动服务，mqtt通讯服务初始化失败");
        } else {
            // 存在建模服务时，则在10分钟内内存数据初始化完成后，再初始化MQTT服务
            while (time < 600000 && !init_memory_data_success) {
                init_memory_data_success = iiot_thing_startup.getBoolean("init_memory_data_success");
                if (!init_memory_data_success) {
                    logger.info("接入服务-->正在等待建模APP的内存数据初始化");
                    time = time + 5000;
                    Thread.sleep(5000);
                }
            }
            if (!init_memory_data_success) {
                logger.error("接入服务-->建模APP的内存数据在10分钟内未初始化完成，mqtt通讯服务初始化失败");
                KeyLogUtils.error(logRs, "接入服务-->建模APP的内存数据在10分钟内未初始化完成，mqtt通讯服务初始化失败");
            } else {
                // 初始化MQTT服务
                rs.callAsync("initMqtt");
                boolean isInitSuccess = false;
                // i goes 0, 2, 4, 6, 8: five rounds of 2 seconds each, about 10 seconds in total
                // before giving up.
                for (int i = 0; i < 10; i += 2) {
                    Thread.sleep(2000);
                    String mqtt_server_session_id = rs.getStr("mqtt_server_session_id");
                    if (StringUtils.isNotBlank(mqtt_server_session_id)) {
                        isInitSuccess = true;
                        break;
                    }
                }
                if (isInitSuccess) {
                    logger.info("接入服务-->初始化mqtt通讯服务完成");
                    KeyLogUtils.info(logRs, "接入服务-->初始化mqtt通讯服务完成");
                    //初始化报文处理队列
                    initAccessProcessor(rs);
                    //初始化报文存储队列
                    initDataReportProcessor(rs);
                } else {
                    logger.error("接入服务-->初始化mqtt通讯服务失败，无法接收数据上报");
                    KeyLogUtils.error(logRs, "接入服务-->初始化mqtt通讯服务失败，无法接收数据上报");
                }
            }
        }
    }

    public void initAccessProcessor(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // The default "1" is used when the key is missing. Non-numeric text keeps 1, "8" gives 8,
        // and "2.5" passes isCreatable but toInt returns its default of 0.
        String processThreadNumStr = configRs.call("getByKeyOrDefault", "access_processor.thread_num", "1");
        int processThreadNum = 1;
        if (NumberUtils.isCreatable(processThreadNumStr)) {
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        RecordSet processor = rs.getMeta().get("iiot_access_message_queue");
        processor.call("addConsumer", processThreadNum);
    }

    public void initDataReportProcessor(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // Same parsing rules as initAccessProcessor, but applied to the data-report queue's thread
        // count.
        String processThreadNumStr = configRs.call("getByKeyOrDefault", "datareport_processor.thread_num", "1");
        int processThreadNum = 1;
        if (NumberUtils.isCreatable(processThreadNumStr)) {
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        RecordSet processor = rs.getMeta().get("iiot_datareport_processor");
        processor.call("addConsumer", processThreadNum);
    }

    public void initMqtt(RecordSet rs) {
        //监听地址使用127.0.0.1，端口等参数取自系统配置
        String ip = "127.0.0.1";

        // The port defaults to 1883, and a non-numeric configured value also keeps 1883.
        String portStr = configRs.call("getByKeyOrDefault", "mqtt_server.port", "1883");
        int port = 1883;
        if (NumberUtils.isCreatable(portStr)) {
            port = NumberUtils.toInt(portStr);
        }

        String protocol_type = configRs.call("getByKeyOrDefault", "mqtt_server.protocol_type", "mqtt");
        // The comparison is case-sensitive, so "MQTTS" or any value other than "mqtts" becomes
        // "mqtt".
        if (!Objects.equals(protocol_type, "mqtts")) {
            protocol_type = "mqtt";
        }

        // The worker thread count defaults to 4 and is parsed the same way as the port.
        String threadNumStr = configRs.call("getByKeyOrDefault", "mqtt_server.thread_num", "4");
        int threadNum = 4;
        if (NumberUtils.isCreatable(threadNumStr)) {
            threadNum = NumberUtils.toInt(threadNumStr);
        }

        // CURRENT_APP_NAME comes from startUp, so an earlier startUp call is needed for a
        // meaningful value.
        rs.getMeta().get("net_manager").call("startMqttServer", AccessConstant.CURRENT_APP_NAME, ip, port, protocol_type, threadNum);
    }

    /*
     * 原始消息回补：从redis中逐个取出当前服务的回补文件标识（measurement|fileName|fileKey），
     * 读取文件内容后交由存储服务回补，成功或内容为空时删除文件及标识，
     * 直到取不到标识或回补失败为止。
     */
    public void makeupMessage(RecordSet rs) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // A blank service name falls back to "server", giving the key "iiot:file:message:server".
        String key = StringUtils.isBlank(AccessConstant.CURRENT_SERVICE_NAME)
                ? String.format("iiot:file:message:%s", "server")
                : String.format("iiot:file:message:%s", AccessConstant.CURRENT_SERVICE_NAME);
        String fileFlag = null;
        try {
            boolean isSuccess = false;
            // The loop continues only while isSuccess is true. A blank flag, a malformed flag or a
            // failed store call stops it.
            do {
                fileFlag = redis.call("zfirst", key);
                if (StringUtils.isBlank(fileFlag)) {
                    isSuccess = false;
                } else {
                    // StringUtils.split drops empty tokens, so "m||k" yields two parts and is
                    // rejected, while "m|a.txt|k" yields three.
                    String[] fileFlagArray = StringUtils.split(fileFlag, "|");
                    if (fileFlagArray.length != 3) {
                        isSuccess = false;
                        logger.error("接入服务-->原始消息回补文件标识长度异常：{}", fileFlag);
                    } else {
                        String measurement = fileFlagArray[0];
                        String fileName = fileFlagArray[1];
                        String fileKey = fileFlagArray[2];
                        String messagesStr = FileRedisUtil.read(rs, AccessConstant.TEMP_DIR, fileName, fileKey);
                        // Empty content has nothing to replay, so its file and flag are removed
                        // and the loop moves on.
                        if (StringUtils.isBlank(messagesStr)) {
                            logger.warn("接入服务-->原始消息回补内容【{}】为空，删除标识缓存", fileFlag);
                            FileRedisUtil.remove(rs, AccessConstant.TEMP_DIR, fileName, fileKey, measurement);
                            isSuccess = true;
                        } else {
                            // The file content is parsed as a JSON array of message strings.
                            List<String> messages = JSON.parseObject(messagesStr, List.class);
                            isSuccess = (boolean) rs.getMeta().get("time_series_store").call("makeupMessage", messages);
                            // On false, the file and flag are kept and the loop ends.
                            if (isSuccess) {
                                FileRedisUtil.remove(rs, AccessConstant.TEMP_DIR, fileName, fileKey, measurement);
                                logger.info("接入服务-->原始消息回补文件【{}】转工况回补文件成功", fileFlag);
                            } else {
                                logger.error("接入服务-->原始消息回补文件【{}】转工况回补文件失败", fileFlag);
                            }
                        }
                    }
                }
            } while (isSuccess);
        } catch (Exception ex) {
            // Any exception ends the replay and logs the flag that was being handled at the time.
            logger.error("接入服务-->原始消息自动补偿发生异常：【{}】{}", fileFlag, ex.toString());
            KeyLogUtils.error(logRs, "接入服务-->原始消息自动补偿发生异常：【" + fileFlag + "】" + ex);
        }
    }
}
