/*
 * Runs the startup and shutdown sequence for the thing modelling service on the snest engine.
 * startUp first stores shared record sets in the static ThingConstant.Rs fields and configRs. It
 * then loads or creates the single "thing" record and writes default endpoint settings into the
 * system configuration. After that it registers message processors, loads thing models and tag
 * values, and schedules the queue tasks. initNetService then polls this record's
 * init_memory_data_success and websocket_server_session_id fields before starting the Redis and
 * time-series consumers. stop reverses this: it shuts MQTT and the websocket, pauses, deregisters
 * the same processor keys and cancels each consumer, using the record sets startUp stored.
 */
package com.lanrilor.iiot.apps.thing.model;

import com.lanrilor.iiot.apps.thing.common.AppUtil;
import com.lanrilor.iiot.apps.thing.common.EntityRegisterType;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a Data model under iiot_cache_model; its two properties act as the handshake flags
 * that initNetService polls on the "thing" record.
 */
@SDK.Model(name = "iiot_thing_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "设备服务管理")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Holds the session id of the websocket server started by initWebSocket; initNetService treats
     * a non-blank value as proof the server came up, and stopWebSocket uses it to find the channel
     * to close.
     */
    static Property websocket_server_session_id = Property.String().displayName("websocket服务端会话ID");
    /**
     * Starts false and is set true by initMemoryData only after both model and tag value loading
     * return, so an exception in either leaves it false.
     */
    static Property init_memory_data_success = ((BooleanProperty) (Object) Property.Boolean().displayName("内存数据是否初始化成功")).defaultValue(false);

    /**
     * Static and filled by startUp before anything else, so initWebSocket,
     * initRealtimeDataConsumer and the config reads in the other methods all need startUp to have
     * run in this process.
     */
    private static RecordSet configRs = null;

    public void startUp(RecordSet rs) {

        // Must come first: generateSystemConfiguration and every getByKey / getByKeyOrDefault
        // lookup below read through configRs.
        configRs = rs.getMeta().get("iiot_system_configuration");

        // These static handles are shared with the rest of the application and also used by stop,
        // so stop only works after startUp has filled them.
        ThingConstant.Rs.RS_TASK = rs.getMeta().get("iiot_task_scheduler");
        ThingConstant.Rs.RS_LOG = rs.getMeta().get("iiot_log_loki");
        ThingConstant.Rs.RS_REDIS = rs.getMeta().get("redis_utils");
        ThingConstant.Rs.RS_STORE = rs.getMeta().get("time_series_store");
        ThingConstant.Rs.RS_ENTITY_INFO = rs.getMeta().get("iiot_entity_info");
        ThingConstant.Rs.RS_TAG = rs.getMeta().get("iiot_thing_entity_tagvalue");
        ThingConstant.Rs.RS_PROCESSOR = rs.getMeta().get("iiot_processor");
        ThingConstant.Rs.RS_SUBSCRIBE = rs.getMeta().get("iiot_thing_subscribe");
        ThingConstant.Rs.RS_CHANNEL = rs.getMeta().get("netty_channel");

        RecordSet iiot_thing_monitor = rs.getMeta().get("iiot_thing_monitor");
        // Runs outside the try block, so if the monitor cannot be found or fails here the
        // exception leaves startUp without the "执行失败" status update below.
        iiot_thing_monitor.call("init");

        // Any exception escaping the steps inside this block ends startup and is reported to the
        // monitor as a failure; the nested try blocks below instead log and carry on.
        try {
            // 获取当前应用的名称
            if (rs.count(null) == 0) {
                // On an empty table the single record with id "thing" is created; later starts
                // browse that same id, so the method always continues on one record.
                rs = rs.create(new HashMap<String, Object>() {{
                    put("id", "thing");
                }});
            } else {
                // Assumes that when any row exists, the row with id "thing" is among them.
                rs = rs.browse("thing");
            }
            // The app name is read from the record and then published as the "App" argument on the
            // meta, so it must be resolved before anything that uses that argument.
            ThingConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            logger.info("建模服务-->当前APP名称：{}", ThingConstant.CURRENT_APP_NAME);
            // 设置当前应用的名称
            rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);

            // 获取当前engine的部署模式，SINGLE为单机模式，DISTRIBUTED为分布式模式
            ThingConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            logger.info("建模服务-->当前部署方式：{}", ThingConstant.DEPLOYMENT);

            // 获取当前服务副本名称
            ThingConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            logger.info("建模服务-->当前服务副本名称：{}", ThingConstant.CURRENT_REPLICA_NAME);

            // 生成引擎配置
            generateSystemConfiguration(rs);

            // 是否启用实时消息订阅
            String realDataSubscribeSwitchStr = (String) configRs.call("getByKeyOrDefault", "real_data_subscribe.enable", "true");
            // Only the exact string "true" enables the subscription; "TRUE" or "yes" leave it off,
            // and then no after-report processor or consumer is added.
            ThingConstant.ENABLE_REAL_DATA_SUBSCRIBE = "true".equals(realDataSubscribeSwitchStr);
            if (ThingConstant.ENABLE_REAL_DATA_SUBSCRIBE) {
                initRealtimeDataConsumer(rs);
            }

            // 实体类型总览模型初始化
            RecordSet iiot_thing_overview_model = rs.getMeta().get("iiot_thing_overview_model");
            // Called with an empty map, so the overview record gets whatever defaults its model
            // defines.
            iiot_thing_overview_model.create(new HashMap<String, Object>());

            try {
                // 业务消息处理器获取
                RecordSet iiot_message_processor_cache = rs.getMeta().get("iiot_message_processor_cache");
                // Processors are keyed by format plus message type: Json messages by name, Binary
                // messages by numeric code. Code 1 goes to the data report processor, and codes 18
                // to 28 (even only), 50 and 52 go to the order ack processor. A failure stops the
                // remaining registrations but startup continues, and stop removes exactly these
                // keys.
                iiot_message_processor_cache.call("addProcessor", "Json", "DataReport", "iiot_datareport_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 1, "iiot_datareport_processor");
                iiot_message_processor_cache.call("addProcessor", "Json", "OrderAck", "iiot_orderack_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 18, "iiot_orderack_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 20, "iiot_orderack_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 22, "iiot_orderack_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 24, "iiot_orderack_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 26, "iiot_orderack_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 28, "iiot_orderack_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 50, "iiot_orderack_processor");
                iiot_message_processor_cache.call("addProcessor", "Binary", 52, "iiot_orderack_processor");

            } catch (Exception ex) {
                logger.error("建模服务-->找不到处理器缓存模型，处理器注入失败");
            }


            // 初始化数据
            initMemoryData(rs);

            // 初始化通讯服务
            initNetService(rs);

            //兼容存量注册类型
            initHistoryDataCompatible(rs);

            // 查询字符串类型数据最大长度设置
            try {
                // A null result fails the Integer unboxing and lands in the catch below, the same
                // as a missing iiot_store_config model.
                int db_string_max_length = (Integer) rs.getMeta().get("iiot_store_config").call("getStringMaxLength");
                ThingConstant.DB_STRING_MAX_LENGTH = db_string_max_length;
            } catch (Exception ex) {
                logger.error("建模服务-->获取数据库字符串类型的最大长度值异常，将设置为无限制", ex);
                // Zero is the value the log message treats as "no limit" on string length.
                ThingConstant.DB_STRING_MAX_LENGTH = 0;
            }
            logger.info("建模服务-->时序数据库字符串类型的最大长度值：{}", ThingConstant.DB_STRING_MAX_LENGTH);

            // 调度常量修改
            Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_property_async", "init", null, Collections.singletonList("iiot:queue:data:property_service"));
            logger.info("建模服务-->常量修改调度任务启动完成");

            String originalMessageRetainSwitchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "original_message.enable", "true");
            // Parsed with the same exact "true" rule as the real-time subscription switch.
            ThingConstant.ENABLE_ORIGINAL_MESSAGE = "true".equals(originalMessageRetainSwitchStr);
            // Called with an empty string argument.
            rs.getMeta().get("iiot_thing_entity").call("closeKeepOriginalMessage",  "");

            // 启动完成
            rs.getMeta().get("iiot_thing_monitor").call("updateStartupStatus", "执行成功", null);
            KeyLogUtils.info(Rs.RS_LOG, "建模服务-->启动完成");
        } catch (Exception e) {
            KeyLogUtils.error(Rs.RS_LOG, "建模服务-->启动事件异常：" + e);
            logger.error("建模服务-->启动事件异常", e);
            // Records the failure with the exception message, so a startup that partly ran still
            // shows as failed.
            rs.getMeta().get("iiot_thing_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }

    }

    /**
     * Backfills register_type for entities created before that column was filled, marking them as
     * manually registered. Errors are logged and do not stop startup.
     */
    private void initHistoryDataCompatible(RecordSet rs) {
        try {
            // 获取设备表
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
            //通过查询注册类型为空的设备数据
            List<Map<String, Object>> entityList = entityRs.search(Filter.equalNull("register_type"), Collections.singletonList("id"), 1000000, 0, "");
            if (CollectionUtils.isNotEmpty(entityList)) {
                for (Map<String, Object> entity : entityList) {
                    // The enum value is stored as its string form, so the column receives text
                    // rather than a number.
                    entity.put("register_type", EntityRegisterType.MANU_REGISTER.getV().toString());
                }
                entityRs.batchUpdate(entityList);
            }
        } catch (Exception e) {
            logger.error("注册类型历史数据兼容发生错误", e);
        }
    }


    /**
     * 初始化实时数据消费者
     *
     * @param rs 数据记录
     */
    public void initRealtimeDataConsumer(RecordSet rs) {
        // 添加实时数据处理器
        Rs.RS_PROCESSOR.call("addAfterProcess", "iiot_after_report_processor", "process");

        // 添加消费任务
        String processThreadNumStr = (String) configRs.call("getByKeyOrDefault", "process.thread_num", "1");
        // Defaults to one consumer thread; a setting of "4" yields 4 threads, and a non-numeric
        // value such as "abc" keeps 1.
        int processThreadNum = 1;
        if (NumberUtils.isCreatable(processThreadNumStr)) {
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        Rs.RS_PROCESSOR.call("addConsumer", processThreadNum);
    }

    /**
     * 停止服务
     *
     * @param rs 数据记录
     * @throws InterruptedException 中断异常
     */
    public void stop(RecordSet rs) throws InterruptedException {
        // 停止服务
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->正在执行stop服务");
        logger.info("建模服务-->正在执行stop服务");

        // 停掉mqtt消费
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->正在停止mqtt服务");
        // MQTT is owned by the access startup record with id "access", so it is stopped through
        // that record rather than this one.
        RecordSet access = rs.getMeta().get("iiot_access_startup").browse("access");
        access.call("stopMqtt");
        // Rebinds rs to the "thing" record so stopWebSocket reads the session id saved on it.
        rs = rs.browse("thing");
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->停止mqtt服务完成");

        // 停掉websocket消费
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->正在停止websocket服务");
        stopWebSocket(rs);
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->停止websocket服务完成");

        // 等待5秒
        Thread.sleep(5000);

        // 注销业务消息处理器
        try {
            // 业务消息处理器获取
            RecordSet iiot_message_processor_cache = rs.getMeta().get("iiot_message_processor_cache");
            // Removes the same eleven format and type keys that startUp registered; any key added
            // there must be removed here as well. A failure skips the remaining removals but
            // shutdown continues.
            iiot_message_processor_cache.call("removeProcessor", "Json", "DataReport");
            iiot_message_processor_cache.call("removeProcessor", "Binary", 1);
            iiot_message_processor_cache.call("removeProcessor", "Json", "OrderAck");
            iiot_message_processor_cache.call("removeProcessor", "Binary", 18);
            iiot_message_processor_cache.call("removeProcessor", "Binary", 20);
            iiot_message_processor_cache.call("removeProcessor", "Binary", 22);
            iiot_message_processor_cache.call("removeProcessor", "Binary", 24);
            iiot_message_processor_cache.call("removeProcessor", "Binary", 26);
            iiot_message_processor_cache.call("removeProcessor", "Binary", 28);
            iiot_message_processor_cache.call("removeProcessor", "Binary", 50);
            iiot_message_processor_cache.call("removeProcessor", "Binary", 52);
        } catch (Exception ex) {
            logger.error("建模服务-->找不到处理器缓存模型，处理器注销失败");
        }

        // 停掉缓存队列消费任务
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->正在停止缓存队列消费任务");
        // Inbound MQTT and websocket traffic has already been stopped and the 5 second pause has
        // passed before the queue consumers below are cancelled.
        Rs.RS_REDIS.call("cancelConsume");

        // 停掉存储任务
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->正在停止工况存储队列消费任务");
        Rs.RS_STORE.call("cancelConsume");
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->停止工况存储队列消费任务完成");

        // 停掉测点同步
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->正在停止测点同步任务");
        Rs.RS_TAG.call("cancelAsyncTagValue");
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->停止测点同步任务完成");

        // 停掉报文解析唯一消费
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->正在停止消息处理队列消费任务");
        // The data report processor model is looked up by name here, because no ThingConstant.Rs
        // handle exists for it.
        rs.getMeta().get("iiot_datareport_processor").call("cancelConsume");
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->停止消息处理队列消费任务完成");

        // 后处理的唯一消息
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->正在停止实时工况队列消费任务");
        Rs.RS_PROCESSOR.call("cancelConsume");
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->停止实时工况队列消费任务完成");

        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->执行stop服务完成");
        logger.info("建模服务-->执行stop服务完成");
    }

    /**
     * 生成引擎配置
     */
    private void generateSystemConfiguration(RecordSet rs) {
        // 分布式部署
        if (ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            try {
                // 获取当前服务的服务名称
                ThingConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
                logger.info("当前服务名称：{}", ThingConstant.CURRENT_SERVICE_NAME);
                // 生成该服务的mqtt配置
                String mqttKey = ThingConstant.CURRENT_SERVICE_NAME + ".mqtt";
                // For a service named "svcA", the key is "svcA.mqtt". A default is written only
                // when the stored value is blank, so values an operator has already set are never
                // overwritten; the same rule applies to the mqtts and websocket keys below.
                String mqttUrl = (String) configRs.call("getByKey", mqttKey);
                if (StringUtils.isBlank(mqttUrl)) {
                    configRs.create(new HashMap<String, Object>() {{
                        put("category", "iiot_thing");
                        put("level", "20");
                        put("key", mqttKey);
                        put("value", "127.0.0.1:1883");
                        put("description", "服务" + ThingConstant.CURRENT_SERVICE_NAME + "向外暴露的mqtt地址，请根据实际情况配置");
                    }});
                }

                // 生成该服务的mqtts配置
                String mqttsKey = ThingConstant.CURRENT_SERVICE_NAME + ".mqtts";
                String mqttsUrl = (String) configRs.call("getByKey", mqttsKey);
                if (StringUtils.isBlank(mqttsUrl)) {
                    configRs.create(new HashMap<String, Object>() {{
                        put("category", "iiot_thing");
                        put("level", "20");
                        put("key", mqttsKey);
                        put("value", "127.0.0.1:8883");
                        put("description", "服务" + ThingConstant.CURRENT_SERVICE_NAME + "向外暴露的mqtts地址，请根据实际情况配置");
                    }});
                }

                // 生成该服务的websocket配置
                String websocketKey = ThingConstant.CURRENT_SERVICE_NAME + ".websocket";
                String websocketUrl = (String) configRs.call("getByKey", websocketKey);
                if (StringUtils.isBlank(websocketUrl)) {
                    configRs.create(new HashMap<String, Object>() {{
                        put("category", "iiot_thing");
                        put("level", "20");
                        put("key", websocketKey);
                        put("value", "127.0.0.1:8888");
                        put("description", "服务" + ThingConstant.CURRENT_SERVICE_NAME + "向外暴露的websocket地址，请根据实际情况配置");
                    }});
                }

                // 分布式部署时测点实时值同步间隔，单位：秒
                String tagvalueAsyncIntervalKey = "tagvalue.async.interval";
                String tagvalueAsyncInterval = (String) configRs.call("getByKey", tagvalueAsyncIntervalKey);
                if (StringUtils.isBlank(tagvalueAsyncInterval)) {
                    configRs.create(new HashMap<String, Object>() {{
                        put("category", "iiot_thing");
                        put("level", "20");
                        put("key", tagvalueAsyncIntervalKey);
                        put("value", "30");
                        // The 5 to 300 range in this description is the range initMemoryData
                        // enforces before scheduling the tag value sync.
                        put("description", "分布式部署时，测点实时值同步间隔，单位：秒，默认值为30，范围为5~300");
                    }});
                }

            } catch (Exception e) {
                KeyLogUtils.error(Rs.RS_LOG, "当前配置为分布式部署，请安装分布式适配应用apiadapt");
                throw new AppException("当前配置为分布式部署，请安装分布式适配应用apiadapt");
            }
        } else {
            // 单机部署
            ThingConstant.CURRENT_SERVICE_NAME = "server";

            // 生成本机的mqtt配置
            String mqttKey = "server.mqtt";
            // The single-node branch uses the fixed service name "server" for its keys, and it
            // writes no tagvalue.async.interval default.
            String mqttUrl = (String) configRs.call("getByKey", mqttKey);
            if (StringUtils.isBlank(mqttUrl)) {
                configRs.create(new HashMap<String, Object>() {{
                    put("category", "iiot_thing");
                    put("level", "20");
                    put("key", mqttKey);
                    put("value", "127.0.0.1:1883");
                    put("description", "服务向外暴露的mqtt地址，请根据实际情况配置");
                }});
            }

            // 生成该服务的mqtts配置
            String mqttsKey = "server.mqtts";
            String mqttsUrl = (String) configRs.call("getByKey", mqttsKey);
            if (StringUtils.isBlank(mqttsUrl)) {
                configRs.create(new HashMap<String, Object>() {{
                    put("category", "iiot_thing");
                    put("level", "20");
                    put("key", mqttsKey);
                    put("value", "127.0.0.1:8883");
                    put("description", "服务向外暴露的mqtts地址，请根据实际情况配置");
                }});
            }

            // 生成本机的websocket配置
            String websocketKey = "server.websocket";
            String websocketUrl = (String) configRs.call("getByKey", websocketKey);
            if (StringUtils.isBlank(websocketUrl)) {
                configRs.create(new HashMap<String, Object>() {{
                    put("category", "iiot_thing");
                    put("level", "20");
                    put("key", websocketKey);
                    put("value", "127.0.0.1:8888");
                    put("description", "服务向外暴露的websocket地址，请根据实际情况配置");
                }});
            }
        }
    }

    /**
     * 初始化数据模型以及设备相关的初始化
     *
     * @param rs 记录集
     */
    private void initMemoryData(RecordSet rs) {
        // 物模型-初始化
        logger.info("建模服务-->开始初始化物模型");
        RecordSet iiot_thing_model = rs.getMeta().get("iiot_thing_model");
        // initModels returns the number of models loaded; that count is only logged.
        Integer initModelCount = (Integer) iiot_thing_model.call("initModels");
        logger.info("建模服务-->物模型初始化完成，数量：{}", initModelCount);
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->物模型初始化完成，数量：" + initModelCount);

        // 物实体-测点初始化
        logger.info("建模服务-->物实体的测点初始化开始");
        RecordSet iiot_thing_entity = rs.getMeta().get("iiot_thing_entity");
        // Models are loaded first, since tag values are set up after them.
        iiot_thing_entity.call("initTagValues");
        logger.info("建模服务-->物实体的测点初始化完成");
        // Setting this flag is what lets initNetService go on to start networking; it is written
        // only after both loads above returned.
        rs.set("init_memory_data_success", true);

        // 订阅模型同步
        logger.info("建模服务-->开始订阅模型同步、实体调度队列");
        // realTimeTaskWithArgs takes the target model, its method, a null data map and the
        // argument list; here the argument is the Redis-style queue key this task listens on.
        Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_model_async", "init", null, Collections.singletonList("iiot:queue:data:model"));
        logger.info("建模服务-->启动模型同步完成");

        // 实体队列调度
        String channel = String.format("iiot:queue:data:%s", ThingConstant.CURRENT_SERVICE_NAME);
        // The entity queue is specific to each service: in single-node mode CURRENT_SERVICE_NAME
        // is "server", so the channel becomes "iiot:queue:data:server".
        Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_entity_schedule", "init", null,
                Collections.singletonList(channel));
        logger.info("建模服务-->启动实体调度完成");

        // 指令执行调度
        Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_order_service_schedule", "init", null,
                Collections.singletonList("iiot:queue:data:execute_order"));
        logger.info("建模服务-->启动指令执行调度完成");

        // 属性同步
        Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_property_async", "init", null, Collections.singletonList("iiot:queue:data:property_service"));
        logger.info("建模服务-->属性操作及同步队列调度完成");

        // 指令通用执行调度
        Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_order_common_schedule", "init", null,
                Collections.singletonList("iiot:queue:data:execute_order_common"));
        logger.info("建模服务-->启动指令通用执行调度完成");

        // 配置修改
        logger.info("建模服务-->开始订阅系统配置更新队列");
        Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_thing_config_async", "init", null,
                Collections.singletonList("iiot:queue:data:config_update"));
        logger.info("建模服务-->完成系统配置更新订阅");

        // 设备信息修改
        logger.info("建模服务-->开始订阅设备信息处理队列");
        Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_entity_info_async", "init", null,
                Collections.singletonList("iiot:queue:data:entity_info"));
        logger.info("建模服务-->启动阅设备信息处理队列完成");

        // 测点同步
        if (!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            logger.info("建模服务-->开始启动实体测点实时值同步任务");
            int interval = 30;
            String intervalStr = (String) configRs.call("getByKeyOrDefault", "tagvalue.async.interval", "30");
            // A missing or non-numeric setting keeps 30 seconds.
            if (NumberUtils.isCreatable(intervalStr)) {
                interval = NumberUtils.createInteger(intervalStr);
            }
            // Values outside 5 to 300 fall back to 30; for example, "2" becomes 30 and "60" stays
            // 60.
            if (interval < 5 || interval > 300) {
                interval = 30;
            }
            // The interval is passed in milliseconds, so 60 seconds becomes 60000.
            Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_thing_entity_tagvalue", "asyncTagValue", null, interval * 1000);
            logger.info("建模服务-->启动实体测点实时值同步任务完成");
        }
    }

    /**
     * 初始化通讯服务
     *
     * @param rs 数据记录集
     * @throws InterruptedException 中断异常
     */
    private void initNetService(RecordSet rs) throws InterruptedException {
        logger.info("建模服务-->开始初始化通讯服务");
        // 等待10分钟
        int time = 0;
        // Polls the flag every 5 seconds for at most 600000 ms, which is 120 checks before giving
        // up.
        Boolean init_memory_data_success = false;
        while (time < 600000 && !init_memory_data_success) {
            // Read back from the record, where initMemoryData set it earlier in the same startUp
            // call.
            init_memory_data_success = rs.getBoolean("init_memory_data_success");
            if (!init_memory_data_success) {
                time = time + 5000;
                Thread.sleep(5000);
            }
        }
        //如果超时则不进行
        if (!init_memory_data_success) {
            // Giving up here skips the websocket server and every consumer below, but startUp
            // still continues and reports success.
            logger.error("模型与设备初始化失败，无法接受数据上报");
            KeyLogUtils.error(Rs.RS_LOG, "模型与设备初始化失败，无法接受数据上报");
            return;
        }

        // 初始化websocket通讯服务
        rs.callAsync("initWebSocket");
        // 等待会话启动
        boolean isInitSuccess = false;
        // i advances by 2 and stops before 20, so it polls 10 times at 2-second intervals, waiting
        // about 20 seconds at most for the asynchronously started websocket server to record its
        // session id.
        for (int i = 0; i < 20; i = i + 2) {
            Thread.sleep(2000);
            String websocket_server_session_id = rs.getStr("websocket_server_session_id");
            if (StringUtils.isNotBlank(websocket_server_session_id)) {
                isInitSuccess = true;
                break;
            }
        }
        if (isInitSuccess) {
            logger.info("建模服务-->初始化websocket通讯服务完成");
            KeyLogUtils.info(Rs.RS_LOG, "建模服务-->初始化websocket通讯服务完成");

            // 测点缓存到redis消费
            long redis_interval = 5000;
            // Defaults to batches of 100000 with a 5000 ms interval; either value is replaced only
            // by a numeric config value.
            int redis_maxbatch = 100000;
            String intervalStr = (String) configRs.call("getByKeyOrDefault", "redis.interval", "5000");
            if (NumberUtils.isCreatable(intervalStr)) {
                redis_interval = NumberUtils.createLong(intervalStr);
            }
            String maxbatchStr = (String) configRs.call("getByKeyOrDefault", "redis.maxbatch", "100000");
            if (NumberUtils.isCreatable(maxbatchStr)) {
                redis_maxbatch = NumberUtils.createInteger(maxbatchStr);
            }
            // Arguments are batch size, interval in ms and a consumer count fixed at 1.
            Rs.RS_REDIS.call("addConsumer", redis_maxbatch, redis_interval, 1);
            logger.info("建模服务-->测点redis缓存消费任务启动完成");

            // 启用测点周期保存任务
            RecordSet store = Rs.RS_STORE;
            // Saves tags on a cycle with a 1000 ms period; the jobRank entry travels in the task's
            // data map.
            Rs.RS_TASK.call("realTimeTaskWithArgs", "time_series_store", "storeTagsByCycle", new HashMap<String, Object>() {{
                put("jobRank", 1);
            }}, 1000L);
            logger.info("建模服务-->测点周期保存任务启动完成");

            // 启动测点存储消费任务
            long store_interval = 2000;
            // One store.maxbatch value applies to all four value-type consumers; interval and
            // thread count are read separately for each type.
            int store_maxbatch = 50000;
            int thread_num = 1;
            maxbatchStr = (String) configRs.call("getByKeyOrDefault", "store.maxbatch", "50000");
            if (NumberUtils.isCreatable(maxbatchStr)) {
                store_maxbatch = NumberUtils.createInteger(maxbatchStr);
            }
            // 浮点
            intervalStr = (String) configRs.call("getByKeyOrDefault", "store.double.interval", "2000");
            if (NumberUtils.isCreatable(intervalStr)) {
                store_interval = NumberUtils.createLong(intervalStr);
            }
            String threadNumStr = (String) configRs.call("getByKeyOrDefault", "store.double.thread", "1");
            if (NumberUtils.isCreatable(threadNumStr)) {
                thread_num = NumberUtils.createInteger(threadNumStr);
            }
            // Double values default to a 2000 ms flush interval and 1 thread.
            store.call("addConsumer", "Double", store_maxbatch, store_interval, thread_num);

            // 整型
            store_interval = 5000;
            // store_interval is reset for each type, but thread_num is not, so a missing or
            // non-numeric store.int.thread keeps the thread count read for Double.
            intervalStr = (String) configRs.call("getByKeyOrDefault", "store.int.interval", "5000");
            if (NumberUtils.isCreatable(intervalStr)) {
                store_interval = NumberUtils.createLong(intervalStr);
            }
            threadNumStr = (String) configRs.call("getByKeyOrDefault", "store.int.thread", "1");
            if (NumberUtils.isCreatable(threadNumStr)) {
                thread_num = NumberUtils.createInteger(threadNumStr);
            }
            store.call("addConsumer", "Integer", store_maxbatch, store_interval, thread_num);

            // 字符串
            store_interval = 10000;
            // String values default to a 10000 ms interval; a non-numeric thread setting keeps the
            // count from the previous type.
            intervalStr = (String) configRs.call("getByKeyOrDefault", "store.string.interval", "10000");
            if (NumberUtils.isCreatable(intervalStr)) {
                store_interval = NumberUtils.createLong(intervalStr);
            }
            threadNumStr = (String) configRs.call("getByKeyOrDefault", "store.string.thread", "1");
            if (NumberUtils.isCreatable(threadNumStr)) {
                thread_num = NumberUtils.createInteger(threadNumStr);
            }
            store.call("addConsumer", "String", store_maxbatch, store_interval, thread_num);

            // 布尔
            store_interval = 10000;
            // Boolean values also default to 10000 ms, with the same carry-over of thread_num.
            intervalStr = (String) configRs.call("getByKeyOrDefault", "store.boolean.interval", "10000");
            if (NumberUtils.isCreatable(intervalStr)) {
                store_interval = NumberUtils.createLong(intervalStr);
            }
            threadNumStr = (String) configRs.call("getByKeyOrDefault", "store.boolean.thread", "1");
            if (NumberUtils.isCreatable(threadNumStr)) {
                thread_num = NumberUtils.createInteger(threadNumStr);
            }
            store.call("addConsumer", "Boolean", store_maxbatch, store_interval, thread_num);
            logger.info("建模服务-->测点存储消费任务启动完成");

            // 启用时序数据库消费异常补偿任务
            Rs.RS_TASK.call("realTimeTaskWithArgs", "time_series_store", "makeupData", new HashMap<String, Object>() {{
                // The makeupData compensation task reruns every 60000 ms with the same jobRank
                // data as the cycle store task.
                put("jobRank", 1);
            }}, 60000L);
            logger.info("建模服务-->存储异常自动补偿任务启动完成");
            //设备离线检测任务
            Rs.RS_TASK.call("cycle", "iiot_thing_entity.executeCheckIsOnline", "iiot_thing_entity", "executeCheckIsOnline", 60000L, new HashMap<String, Object>() {{
                // cycle takes a job key, the model, the method, a 60000 ms period and then the
                // data map, an argument order that differs from realTimeTaskWithArgs.
                put("jobRank", 1);
            }});
            logger.info("建模服务-->设备离线检测任务启动完成");

        } else {
            // Reached when no session id appeared within about 20 seconds; no Redis, store,
            // compensation or online-check tasks are started.
            logger.error("建模服务-->初始化通讯服务失败，无法处理上报的数据");
            KeyLogUtils.error(Rs.RS_LOG, "建模服务-->初始化通讯服务失败，无法处理上报的数据");
        }
    }

    /**
     * 初始化websocket服务端
     *
     * @param rs 记录集
     */
    public void initWebSocket(RecordSet rs) {
        String ip = "127.0.0.1";
        // Read with getByKey and no default, so a blank or non-numeric value keeps port 8888.
        String portStr = (String) configRs.call("getByKey", "websocket_server.port");
        int port = 8888;
        if (NumberUtils.isCreatable(portStr)) {
            port = NumberUtils.toInt(portStr);
        }
        String protocol_type = (String) configRs.call("getByKeyOrDefault", "websocket_server.protocol_type", "ws");
        // Any value other than exactly "wss" becomes "ws"; for example, "WSS" yields "ws".
        if (!Objects.equals(protocol_type, "wss")) {
            protocol_type = "ws";
        }
        String route = (String) configRs.call("getByKeyOrDefault", "websocket_server.route", "/ws");
        // A route configured as "ws" becomes "/ws"; a value that already starts with "/" is kept
        // as it is.
        if (!route.startsWith("/")) {
            route = "/" + route;
        }
        String threadNumStr = (String) configRs.call("getByKeyOrDefault", "websocket_server.thread_num", "2");
        // Defaults to 2 threads; a setting of "4" yields 4.
        int threadNum = 2;
        if (NumberUtils.isCreatable(threadNumStr)) {
            threadNum = NumberUtils.toInt(threadNumStr);
        }
        // Passes the app name resolved in startUp, so startUp must have set CURRENT_APP_NAME
        // before this asynchronous call runs.
        rs.getMeta().get("net_manager")
                .call("startWebSocketServer", ThingConstant.CURRENT_APP_NAME, ip, port, protocol_type, route, threadNum);
    }

    /**
     * 停止websocket服务端
     *
     * @param rs 记录集
     */
    public void stopWebSocket(RecordSet rs) {
        // When no session id was ever recorded, nothing is closed and the method returns quietly.
        String websocket_server_session_id = rs.getStr("websocket_server_session_id");
        if (StringUtils.isNotBlank(websocket_server_session_id)) {
            // Closes the server by browsing the netty channel record whose id is the stored
            // session id and calling exit on it.
            RecordSet channel = Rs.RS_CHANNEL.browse(websocket_server_session_id);
            channel.call("exit");
            logger.info("thing startup-->websocket_server会话退出完成");
        }
    }
}
