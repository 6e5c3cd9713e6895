package com.lanrilor.iiot.apps.thing.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lanrilor.iiot.apps.thing.common.AppUtil;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.SamplingTagValue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务启动事件
 **/
@SDK.Model(name = "iiot_thing_startup",
        parent = "iiot_cache_model",
        type = SDK.Model.ModelType.Data,
        displayName = "设备服务管理")
public class Startup extends Model {

    /**
     * 日志工具类
     */
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    //region 输入\输出
    /**
     * websocket服务端的全局会话id
     */
    static Property websocket_server_session_id = Property.String().displayName("websocket服务端会话ID");
    /**
     * 内存数据是否初始化成功
     */
    static Property init_memory_data_success = Property.Boolean().displayName("内存数据是否初始化成功")
            .defaultValue(false);
    //endregion 输入\输出

    /**
     * 系统配置数据表
     */
    private static RecordSet configRs = null;
    /**
     * 日志数据
     */
    private static RecordSet logRs = null;

    /**
     * 建模启动事件
     */
    @SDK.MethodService(name = "startUp", description = "建模启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        // The configuration and log record sets are cached in static fields on the first start and
        // reused by every later method, including initWebSocket and the polling in initNetService.
        if (configRs == null) {
            configRs = rs.getMeta().get("iiot_system_configuration");
        }
        if (logRs == null) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }
        ThingConstant.Rs.RS_TASK = rs.getMeta().get("iiot_task_scheduler");
        ThingConstant.Rs.RS_LOG = logRs;
        ThingConstant.Rs.RS_REDIS = rs.getMeta().get("redis_utils");
        ThingConstant.Rs.RS_STORE = rs.getMeta().get("time_series_store");
        ThingConstant.Rs.RS_ENTITY_INFO = rs.getMeta().get("iiot_entity_info");
        ThingConstant.Rs.RS_TAG = rs.getMeta().get("iiot_thing_entity_tagvalue");
        ThingConstant.Rs.RS_PROCESSOR = rs.getMeta().get("iiot_processor");
        ThingConstant.Rs.RS_SUBSCRIBE = rs.getMeta().get("iiot_thing_subscribe");
        ThingConstant.Rs.RS_CHANNEL = rs.getMeta().get("netty_channel");
        ThingConstant.Rs.RS_THING_ENTITY = rs.getMeta().get("iiot_thing_entity");

        RecordSet monitorRs = rs.getMeta().get("iiot_thing_monitor");
        // The monitor is initialised before the try block. An exception here is not caught and
        // leaves no failure status behind.
        monitorRs.call("init");

        try {
            // 不存在时创建默认记录
            if (rs.count(null) == 0) {
                // Exactly one record with id "thing" holds this model's state. On the first start
                // it is created, and on later starts it is reloaded by that id.
                rs = rs.create(new HashMap<>() {{
                    put("id", "thing");
                }});
            } else {
                rs = rs.browse("thing");
            }

            // 获取当前app的名称
            ThingConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            logger.info("设备服务-->当前APP名称：{}", ThingConstant.CURRENT_APP_NAME);
            // Must run before generateSystemConfiguration and initWebSocket, which read the values
            // stored in ThingConstant.
            rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);

            // 获取当前部署方式
            ThingConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            logger.info("设备服务-->当前部署方式：{}", ThingConstant.DEPLOYMENT);

            // 获取当前服务副本名称
            ThingConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            logger.info("设备服务-->当前服务副本名称：{}", ThingConstant.CURRENT_REPLICA_NAME);

            // 根据部署方式生成mqtt和websocket地址等系统配置
            generateSystemConfiguration(rs);

            // 添加消息上报后的统一处理逻辑
            rs.getMeta().get("iiot_datareport_processor").call("addAfterProcess",
                    "iiot_after_report_processor", "process");
            // 注入二进制数据上报(类型0x01)处理器，未安装接入app时跳过
            try {
                rs.getMeta().get("iiot_message_processor_cache").call("addProcessor", "Binary", 0x01, "iiot_datareport_processor");
            } catch (Exception ex) {
                logger.warn("注入二进制数据上报处理器失败，可能是未安装接入app：{}", ex.toString());
            }

            // 初始化物模型概览数据
            RecordSet thing_overview_model_rs = rs.getMeta().get("iiot_thing_overview_model");
            thing_overview_model_rs.create(new HashMap());

            // 初始内存数据
            rs.call("initMemoryData");

            // 初始化通讯服务
            rs.call("initNetService");

            // 启动时关闭实体保存原始报文
            rs.getMeta().get("iiot_thing_entity").call("closeKeepOriginalMessage", "");

            // Success is recorded before the history backfill starts. A failure in the
            // asynchronous backfill therefore does not change the startup status.
            monitorRs.call("updateStartupStatus", "执行成功", null);
            KeyLogUtils.info(logRs, "设备服务-->启动完成");

            // 启动应用级历史入库回补任务
            rs.getMeta().get("iiot_aggregation_rule").callAsync("execAllHistoryData");
            KeyLogUtils.info(logRs, "应用历史库回补-->启动完成");
        } catch (Exception e) {
            // Any failure in the steps above is only logged and recorded as the startup status. It
            // is not rethrown to the caller.
            KeyLogUtils.error(logRs, "设备服务-->启动事件异常：" + e);
            logger.error("设备服务-->启动事件异常", e);
            monitorRs.call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    /**
     * 停止服务
     */
    public void stop(RecordSet rs) throws InterruptedException {
        logger.info("thing startup-->stop开始执行");
        RecordSet access_startup_rs = rs.getMeta().get("iiot_access_startup").browse("access");
        String mqtt_server_session_id = access_startup_rs.getStr("mqtt_server_session_id");
        RecordSet net_model = rs.getMeta().get("netty_channel");
        if (StringUtils.isNotBlank(mqtt_server_session_id)) {
            // Sessions are closed before the 5 second wait, so no new data arrives while the
            // consumers drain, and the consumers are cancelled afterwards.
            net_model.browse(mqtt_server_session_id).call("exit");
            logger.info("thing startup-->mqtt_server会话退出完成");
        }

        rs = rs.browse("thing");
        String websocket_server_session_id = rs.getStr("websocket_server_session_id");
        if (StringUtils.isNotBlank(websocket_server_session_id)) {
            net_model.browse(websocket_server_session_id).call("exit");
            logger.info("thing startup-->websocket_server会话退出完成");
        }

        // 等待一段时间后停止各消费任务
        Thread.sleep(5000);
        rs.getMeta().get("iiot_thing_message_queue").call("cancelConsume");
        rs.getMeta().get("redis_utils").call("cancelConsume");
        rs.getMeta().get("time_series_store").call("cancelConsume");
        rs.getMeta().get("iiot_task_scheduler").call("cancelTask", "iiot_thing_entity.executeCheckIsOnline");
        rs.getMeta().get("iiot_thing_entity_tagvalue").call("cancelAsyncTagValue");
        try {
            // Kept in its own try because this model may be absent. Its failure is only logged and
            // does not abort the stop.
            rs.getMeta().get("iiot_access_message_queue").call("cancelConsume");
        } catch (Exception ex) {
            logger.warn("停止接入消费任务失败，可能是未安装接入app：{}", ex.toString());
        }
    }

    /**
     * 应用更新事件，重新加载物模型
     */
    public void appUpdate(RecordSet rs) {
        logger.info("设备服务-->开始初始化物模型");
        Integer initModelCount = (Integer) rs.getMeta().get("iiot_thing_model").call("initModels");
        logger.info("设备服务-->物模型初始化完成，数量：{}", initModelCount);
    }

    /**
     * 升级前，先停止服务
     */
    public void beforeUpdate(RecordSet rs) throws InterruptedException {
        stop(rs);
    }

    /**
     * 升级后事件
     */
    public void afterUpdate(RecordSet rs) {
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)) {
        }
    }

    //region 生成系统配置

    /**
     * 生成系统配置
     */
    private void generateSystemConfiguration(RecordSet rs) {
        // Only "distributed" and "docker-distributed" take this branch. Any other mode, including
        // an unrecognised one, is treated as single deployment with the service name "server".
        if ("distributed".equals(ThingConstant.DEPLOYMENT) ||
                "docker-distributed".equals(ThingConstant.DEPLOYMENT)) {
            // 分布式部署，保存微服务名称，根据服务名称从配置中获取mqtt和websocket地址，配置中如果没有，进行初始化
            try {
                RecordSet ApiProxyRs = rs.getMeta().get("ApiProxy");
                ThingConstant.CURRENT_SERVICE_NAME = (String) ApiProxyRs.call("getCurServiceName");
                logger.info("当前服务名称：{}", ThingConstant.CURRENT_SERVICE_NAME);
                String mqttKey = ThingConstant.CURRENT_SERVICE_NAME + ".mqtt";
                // Each default key is created only when its value is blank, so values already
                // configured are never overwritten on restart.
                String mqttUrl = (String) configRs.call("getByKey", mqttKey);
                if (StringUtils.isBlank(mqttUrl)) {
                    configRs.create(new HashMap<>() {
                        {
                            put("key", mqttKey);
                            put("value", "127.0.0.1:1883");
                            put("description", "服务" + ThingConstant.CURRENT_SERVICE_NAME + "向外暴露的mqtt地址，请根据实际情况配置");
                        }
                    });
                }

                String websocketKey = ThingConstant.CURRENT_SERVICE_NAME + ".websocket";
                String websocketUrl = (String) configRs.call("getByKey", websocketKey);
                if (StringUtils.isBlank(websocketUrl)) {
                    configRs.create(new HashMap<>() {
                        {
                            put("key", websocketKey);
                            put("value", "127.0.0.1:8888");
                            put("description", "服务" + ThingConstant.CURRENT_SERVICE_NAME + "向外暴露的websocket地址，请根据实际情况配置");
                        }
                    });
                }

                // 分布式部署时测点实时值同步间隔，单位：秒，默认30，范围5~300
                String tagvalueAsyncIntervalKey = "tagvalue.async.interval";
                String tagvalueAsyncInterval = (String) configRs.call("getByKey", tagvalueAsyncIntervalKey);
                if (StringUtils.isBlank(tagvalueAsyncInterval)) {
                    configRs.create(new HashMap<>() {
                        {
                            put("key", tagvalueAsyncIntervalKey);
                            put("value", "30");
                            put("description", "分布式部署时，测点实时值同步间隔，单位：秒，默认值为30，范围为5~300");
                        }
                    });
                }
            } catch (Exception e) {
                KeyLogUtils.error(logRs, "当前配置为分布式部署，请安装分布式适配应用apiadapt");
                // Any exception in this block, not only a missing ApiProxy, is reported as the
                // adapter app being missing. It then reaches the catch in startUp.
                throw new UserException("当前配置为分布式部署，请安装分布式适配应用apiadapt");
            }
        } else {
            // 单机部署，使用默认的server
            ThingConstant.CURRENT_SERVICE_NAME = "server";

            // 保存服务本身的mqtt服务地址
            String mqttKey = "server.mqtt";
            String mqttUrl = (String) configRs.call("getByKey", mqttKey);
            if (StringUtils.isBlank(mqttUrl)) {
                configRs.create(new HashMap<>() {
                    {
                        put("key", mqttKey);
                        put("value", "127.0.0.1:1883");
                        put("description", "服务向外暴露的mqtt地址，请根据实际情况配置");
                    }
                });
            }
            // 保存服务本身的websocket服务地址
            String websocketKey = "server.websocket";
            String websocketUrl = (String) configRs.call("getByKey", websocketKey);
            if (StringUtils.isBlank(websocketUrl)) {
                configRs.create(new HashMap<>() {
                    {
                        put("key", websocketKey);
                        put("value", "127.0.0.1:8888");
                        put("description", "服务向外暴露的websocket地址，请根据实际情况配置");
                    }
                });
            }
        }
    }

    //endregion 生成系统配置

    //region 初始化内存数据

    /**
     * system_models.json 中每个模型的记录，按id不存在时创建（引擎自身的create，不经模型的校验）
     */
    private void initSystemModels(RecordSet rs) {
        try (InputStream in = Startup.class.getResourceAsStream("system_models.json")) {
            Map<String, List<Map<String, Object>>> data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeReference<LinkedHashMap<String, List<Map<String, Object>>>>() {});
            for (Map.Entry<String, List<Map<String, Object>>> rows : data.entrySet()) {
                RecordSet target = rs.getMeta().get(rows.getKey());
                for (Map<String, Object> row : rows.getValue()) {
                    if (target.count(Filter.equal("id", row.get("id"))) == 0) {
                        target.callSuper(null, "create", Collections.singletonList(row));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 初始内存数据
     */
    public void initMemoryData(RecordSet rs) {
        // 内置模型（thing_model、smdc_model、device_model、factory_model）及设备状态测点：缺失时按随应用发布的数据补上
        initSystemModels(rs);

        // 初始化物模型
        logger.info("设备服务-->开始初始化物模型");
        Integer initModelCount = (Integer) rs.getMeta().get("iiot_thing_model").call("initModels");
        logger.info("设备服务-->物模型初始化完成，数量：{}", initModelCount);
        KeyLogUtils.info(logRs, "设备服务-->物模型初始化完成，数量：" + initModelCount);

        // 初始化物实体的测点
        logger.info("设备服务-->物实体的测点初始化开始");
        rs.getMeta().get("iiot_thing_entity").call("initTagValues");
        logger.info("设备服务-->物实体的测点初始化完成");

        // 初始化网关与子设备、子设备与网关关系的对象级缓存
        rs.getMeta().get("iiot_factory_entity_deploy").call("initMapCache");

        // 标记内存数据初始化成功，通讯服务初始化会等待此标记
        rs.set("init_memory_data_success", true);

        // 初始化服务实体
        logger.info("设备服务-->开始初始化物模型服务");
        Integer initServiceCount = (Integer) rs.getMeta().get("iiot_thing_model").call("initServices");
        logger.info("设备服务-->物模型服务初始化完成，数量：{}", initServiceCount);

        // 服务消息队列的订阅
        logger.info("设备服务-->开始订阅模型同步、实体调度队列");
        rs.getMeta().get("iiot_model_async").callAsync("init",
                Collections.singletonList("iiot:queue:data:model"));
        logger.info("设备服务-->启动模型同步完成");
        // The entity schedule channel is specific to each service, for example
        // "iiot:queue:data:server" in single deployment. CURRENT_SERVICE_NAME must therefore
        // already be set by generateSystemConfiguration.
        String channel = String.format("iiot:queue:data:%s", ThingConstant.CURRENT_SERVICE_NAME);
        rs.getMeta().get("iiot_entity_schedule").callAsync("init",
                Collections.singletonList(channel));
        logger.info("设备服务-->启动实体调度完成");
        rs.getMeta().get("iiot_modelservice_async").callAsync("init",
                Collections.singletonList("iiot:queue:data:model_service"));
        logger.info("设备服务-->启动服务调度完成");
        rs.getMeta().get("iiot_order_service_schedule").callAsync("init",
                Collections.singletonList("iiot:queue:data:execute_order"));
        logger.info("设备服务-->启动指令执行调度完成");
        rs.getMeta().get("iiot_property_async").callAsync("init",
                Collections.singletonList("iiot:queue:data:property_service"));
        logger.info("设备服务-->属性操作及同步队列调度完成");
        rs.getMeta().get("iiot_order_common_schedule").callAsync("init",
                Collections.singletonList("iiot:queue:data:execute_order_common"));
        logger.info("设备服务-->启动指令通用执行调度完成");
        rs.getMeta().get("iiot_thing_config_async").callAsync("init",
                Collections.singletonList("iiot:queue:data:config_update"));
        logger.info("设备服务-->完成系统配置更新订阅");

        // 聚合规则队列订阅
        logger.info("设备服务-->开始订阅聚合规则队列");
        rs.getMeta().get("iiot_agg_rule_async").callAsync("init",
                Collections.singletonList("iiot:queue:data:agg_rule"));
        logger.info("设备服务-->启动聚合规则同步完成");

        // 聚合模型的初始化
        logger.info("设备服务-->开始初始化聚合模型");
        Integer initAggModelCount = (Integer) rs.getMeta().get("iiot_aggregation_rule").call("initAggModels");
        logger.info("设备服务-->聚合模型初始化完成，数量：{}", initAggModelCount);
        KeyLogUtils.info(logRs, "设备服务-->聚合模型初始化完成，数量：" + initAggModelCount);

        // 非单机部署时，启动测点实时值同步任务
        if (!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            int interval = 30;
            String intervalStr = (String) configRs.call("getByKeyOrDefault", "tagvalue.async.interval", "30");
            // A value such as "12.5" passes isCreatable but then fails createInteger with an
            // exception, which aborts the rest of memory initialisation.
            if (NumberUtils.isCreatable(intervalStr)) {
                interval = NumberUtils.createInteger(intervalStr);
            }
            // Values outside 5 to 300 seconds fall back to 30, and so does a non-numeric value.
            // The result is passed on in milliseconds, for example 30 becomes 30000.
            if (interval < 5 || interval > 300) {
                interval = 30;
            }
            rs.getMeta().get("iiot_thing_entity_tagvalue")
                    .callAsync("asyncTagValue", interval * 1000);
            logger.info("设备服务-->启动实体测点实时值同步任务完成");
        }
    }

    //endregion 初始化内存数据

    //region 初始化通讯服务

    /**
     * 初始化通讯服务
     */
    public void initNetService(RecordSet rs) throws InterruptedException {
        logger.info("设备服务-->开始初始化通讯服务");

        // 等待内存数据初始化完成后，启动websocket、queue、缓存、测点数据存储、设备状态检测任务
        int time = 0;
        Boolean init_memory_data_success = false;
        // Polls the stored flag every 5000 ms until it is set or 600000 ms of waiting have
        // accumulated, so this call blocks for at most about 10 minutes. Only the sleep time is
        // counted, not the time spent reading the flag.
        while (time < 600000 &&
                !init_memory_data_success) {
            init_memory_data_success = rs.getBoolean("init_memory_data_success");
            if (!init_memory_data_success) {
                time += 5000;
                Thread.sleep(5000);
            }
        }

        // After the wait runs out without the flag, nothing that consumes reported data is
        // started, including the websocket server, the queue consumers and the storage tasks.
        if (!init_memory_data_success) {
            logger.error("模型与设备初始化失败，无法接受数据上报");
            KeyLogUtils.error(logRs, "模型与设备初始化失败，无法接受数据上报");
            return;
        }

        // Runs asynchronously because the server start may not return. Success is detected only
        // through websocket_server_session_id becoming non-blank.
        rs.callAsync("initWebSocket");

        // 等待websocket服务启动成功，最多等待20秒，如果未启动成功，不再启动下面任务
        boolean isInitSuccess = false;
        // The loop steps i by 2 while sleeping 2000 ms, so the session id is checked up to 10
        // times over roughly 20 seconds. The first check comes only after the first sleep.
        for (int i = 0; i < 20; i += 2) {
            Thread.sleep(2000);
            String websocket_server_session_id = rs.getStr("websocket_server_session_id");
            if (StringUtils.isNotBlank(websocket_server_session_id)) {
                isInitSuccess = true;
                break;
            }
        }

        if (isInitSuccess) {
            logger.info("设备服务-->初始化websocket通讯服务完成");
            KeyLogUtils.info(logRs, "设备服务-->初始化websocket通讯服务完成");

            // 启动消息队列的消费
            rs.getMeta().get("iiot_thing_message_queue").callAsync("consume");

            // 初始化数据上报队列的消费
            rs.getMeta().get("iiot_thing_data_report_queue").call("initAllConsume");

            // 处理结果（后置处理）的消费
            String processThreadNumStr = (String) configRs.call("getByKeyOrDefault", "process.thread_num", "1");
            rs.getMeta().get("iiot_processor").call("addConsumer", NumberUtils.isCreatable(processThreadNumStr) ? NumberUtils.toInt(processThreadNumStr) : 1);

            // 测点redis缓存的消费
            long redis_interval = 5000L;
            int redis_maxbatch = 100000;
            String intervalStr = (String) configRs.call("getByKeyOrDefault", "redis.interval", "5000");
            if (NumberUtils.isCreatable(intervalStr)) {
                redis_interval = NumberUtils.createLong(intervalStr);
            }
            String maxbatchStr = (String) configRs.call("getByKeyOrDefault", "redis.maxbatch", "100000");
            if (NumberUtils.isCreatable(maxbatchStr)) {
                redis_maxbatch = NumberUtils.createInteger(maxbatchStr);
            }
            rs.getMeta().get("redis_utils").callAsync("consume", redis_maxbatch, redis_interval);
            logger.info("设备服务-->测点redis缓存消费任务启动完成");

            RecordSet store = rs.getMeta().get("time_series_store");
            store.callAsync("storeTagsByCycle", 1000);
            logger.info("设备服务-->测点周期保存任务启动完成");

            // 测点数据存储的消费
            long store_interval = 2000L;
            int store_maxbatch = 50000;
            int thread_num = 1;
            maxbatchStr = (String) configRs.call("getByKeyOrDefault", "store.maxbatch", "50000");
            if (NumberUtils.isCreatable(maxbatchStr)) {
                store_maxbatch = NumberUtils.createInteger(maxbatchStr);
            }
            intervalStr = (String) configRs.call("getByKeyOrDefault", "store.double.interval", "2000");
            if (NumberUtils.isCreatable(intervalStr)) {
                store_interval = NumberUtils.createLong(intervalStr);
            }
            String threadNumStr = (String) configRs.call("getByKeyOrDefault", "store.double.thread", "1");
            if (NumberUtils.isCreatable(threadNumStr)) {
                thread_num = NumberUtils.createInteger(threadNumStr);
            }
            // Starts thread_num parallel consumers per value type. A value of 0 or less starts
            // none for that type.
            store.call("addConsumer", "Double", store_maxbatch, store_interval, thread_num);

            store_interval = 5000L;
            intervalStr = (String) configRs.call("getByKeyOrDefault", "store.int.interval", "5000");
            if (NumberUtils.isCreatable(intervalStr)) {
                store_interval = NumberUtils.createLong(intervalStr);
            }
            // If the key is not numeric, thread_num keeps the count from the previous type, not 1.
            // The same carry-over applies to store_maxbatch, which all four types share.
            threadNumStr = (String) configRs.call("getByKeyOrDefault", "store.int.thread", "1");
            if (NumberUtils.isCreatable(threadNumStr)) {
                thread_num = NumberUtils.createInteger(threadNumStr);
            }
            store.call("addConsumer", "Integer", store_maxbatch, store_interval, thread_num);

            store_interval = 10000L;
            intervalStr = (String) configRs.call("getByKeyOrDefault", "store.string.interval", "10000");
            if (NumberUtils.isCreatable(intervalStr)) {
                store_interval = NumberUtils.createLong(intervalStr);
            }
            threadNumStr = (String) configRs.call("getByKeyOrDefault", "store.string.thread", "1");
            if (NumberUtils.isCreatable(threadNumStr)) {
                thread_num = NumberUtils.createInteger(threadNumStr);
            }
            store.call("addConsumer", "String", store_maxbatch, store_interval, thread_num);

            store_interval = 10000L;
            intervalStr = (String) configRs.call("getByKeyOrDefault", "store.boolean.interval", "10000");
            if (NumberUtils.isCreatable(intervalStr)) {
                store_interval = NumberUtils.createLong(intervalStr);
            }
            threadNumStr = (String) configRs.call("getByKeyOrDefault", "store.boolean.thread", "1");
            if (NumberUtils.isCreatable(threadNumStr)) {
                thread_num = NumberUtils.createInteger(threadNumStr);
            }
            store.call("addConsumer", "Boolean", store_maxbatch, store_interval, thread_num);

            logger.info("设备服务-->测点存储消费任务启动完成");

            // 存储异常自动补偿任务
            store.callAsync("makeupData", 60000);
            logger.info("设备服务-->存储异常自动补偿任务启动完成");

            // 采样队列的消费解析任务
            RecordSet sampling_message_queue = rs.getMeta().get("iiot_sampling_message_queue");
            sampling_message_queue.callAsync("consume");

            // 定时检测是否需要给设备发送采集指令的任务
            rs.getMeta().get("iiot_task_scheduler")
                    .call("cycle", "iiot_thing_startup.samplingFactoryEntityMessage", "iiot_thing_startup",
                            "samplingFactoryEntityMessage", 2000, null);

            // 启动设备离线检测任务
            rs.getMeta().get("iiot_task_scheduler")
                    .call("cycle", "iiot_thing_entity.executeCheckIsOnline", "iiot_thing_entity",
                            "executeCheckIsOnline", 60000, new HashMap<String, Object>() {{ put("jobRank", 1); }});
            logger.info("设备服务-->设备离线检测任务启动完成");
        } else {
            logger.error("设备服务-->初始化通讯服务失败，无法处理上报的数据");
            KeyLogUtils.error(logRs, "设备服务-->初始化通讯服务失败，无法处理上报的数据");
        }
    }

    /**
     * 初始化web_socket服务
     */
    public void initWebSocket(RecordSet rs) {
        String ip = "127.0.0.1";
        String portStr = (String) configRs.call("getByKey", "websocket_server.port");
        int port = 8888;
        if (NumberUtils.isCreatable(portStr)) {
            // toInt returns 0 for values such as "8888.5" that pass isCreatable. A blank or
            // missing value keeps 8888.
            port = NumberUtils.toInt(portStr);
        }
        String protocol_type = (String) configRs.call("getByKeyOrDefault", "websocket_server.protocol_type", "ws");
        // Any value other than exactly "wss", including a differently cased one, falls back to
        // "ws".
        if (!Objects.equals(protocol_type, "wss")) {
            protocol_type = "ws";
        }
        String route = (String) configRs.call("getByKeyOrDefault", "websocket_server.route", "/ws");
        // Guarantees that the route begins with "/", for example "ws" becomes "/ws".
        if (!route.startsWith("/")) {
            route = "/" + route;
        }

        String threadNumStr = (String) configRs.call("getByKeyOrDefault", "websocket_server.thread_num", "2");
        int threadNum = 2;
        if (NumberUtils.isCreatable(threadNumStr)) {
            threadNum = NumberUtils.toInt(threadNumStr);
        }

        rs.getMeta().get("net_manager").call("startWebSocketServer", ThingConstant.CURRENT_APP_NAME,
                ip, port, protocol_type, route, threadNum);
    }

    //endregion 初始化通讯服务

    //region 定时任务

    /**
     * 采样消息队列模型
     */
    private static RecordSet factoryEntityMessageQueueRs;

    /**
     * 将已到执行时间的采样任务加入采样队列，并更新下次执行时间
     */
    public void samplingFactoryEntityMessage(RecordSet rs) {
        // System.nanoTime is a monotonic clock with an arbitrary origin, not wall-clock time, so
        // the stored execution times compared against it must come from the same clock.
        long currentTs = System.nanoTime();
        // 获取已到执行时间的所有ID
        String[] executionTimeReachedIds = SamplingTagValue.getExecutionTimeReachedIds(currentTs);
        // Returns early when nothing is due, so the queue record set is looked up only when there
        // is at least one job.
        if (executionTimeReachedIds.length == 0) {
            return;
        }

        if (factoryEntityMessageQueueRs == null) {
            factoryEntityMessageQueueRs = rs.getMeta().get("iiot_sampling_message_queue");
        }

        // 把ID放入队列中
        for (String executionTimeReachedId : executionTimeReachedIds) {
            // Each due id is queued first and only then has its next execution time moved forward.
            // If queuing throws, the remaining ids in this batch are skipped.
            factoryEntityMessageQueueRs.call("addSamplingJob", executionTimeReachedId);
            // 下次执行时间更新
            SamplingTagValue.updateNextExecutionTime(executionTimeReachedId);
        }
    }

    //endregion 定时任务
}
