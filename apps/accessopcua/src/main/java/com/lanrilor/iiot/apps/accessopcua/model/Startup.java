/*
 * Starts, stops and keeps alive an OPC UA acquisition service through RecordSet calls on other
 * models. startUp fills the shared AccessOpcuaConstant fields. In non-SINGLE mode it also claims a
 * per-service Redis record so that one replica runs collection. It then schedules
 * initAccessOpcua1, which unwraps its arguments for initAccessOpcua; that method connects push
 * clients with subscriptions and poll clients with timed jobs. samplingOpcuaMessage feeds due poll
 * jobs to a queue, checkHealth renews the Redis record or takes it over when it is stale, and stop
 * releases the record and disconnects connected clients.
 */
package com.lanrilor.iiot.apps.accessopcua.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.accessopcua.common.AccessOpcuaConstant;
import com.lanrilor.iiot.apps.accessopcua.common.AppUtil;
import com.lanrilor.iiot.apps.accessopcua.common.HaStatus;
import com.lanrilor.iiot.apps.accessopcua.common.KeyLogUtils;
import com.lanrilor.iiot.apps.accessopcua.common.samplingOpcuaJob;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data model whose public methods are called by name through the task scheduler on
 * "iiot_access_opcua_startup" (checkHealth, samplingOpcuaMessage, initAccessOpcua1), so renaming
 * them breaks those scheduled calls.
 */
@Model(name = "iiot_access_opcua_startup", parent = "iiot_cache_model", type = Model.ModelType.Data,
        displayName = "opcua接入服务启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * Log sink for KeyLogUtils, shared statically; stop, checkHealth and initAccessOpcua use
     * whatever the first startUp stored here.
     */
    private static RecordSet logRs = null;


    public void startUp(RecordSet rs) {
        logger.info("opcua接入服务启动开始");
        // The null guard keeps the RecordSet from the first startUp when startUp runs again.
        if (logRs == null) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }
        try {
            AccessOpcuaConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            logger.info("opcua接入服务-->当前APP名称：{}", AccessOpcuaConstant.CURRENT_APP_NAME);
            rs.getMeta().addArgument("App", AccessOpcuaConstant.CURRENT_APP_NAME);
            AccessOpcuaConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            logger.info("opcua接入服务-->当前部署方式：{}", AccessOpcuaConstant.DEPLOYMENT);
            AccessOpcuaConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // The replica test is a case-insensitive "distributed" substring match. A mode such as
            // "Distributed" keeps the host name, while "SINGLE" or any other value becomes
            // "server".
            if (!AccessOpcuaConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                // 单机模式，设置副本名为 server
                AccessOpcuaConstant.CURRENT_REPLICA_NAME = "server";
            }
            logger.info("opcua接入服务-->当前服务副本名称：{}", AccessOpcuaConstant.CURRENT_REPLICA_NAME);

            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            // The service test is an exact match on "SINGLE", unlike the replica test above. A
            // mode such as "single" in lower case takes the ApiProxy branch even though its
            // replica name was set to "server".
            if ("SINGLE".equals(AccessOpcuaConstant.DEPLOYMENT)) {
                // 单机模式，设置 serviceName 与副本名一致
                AccessOpcuaConstant.CURRENT_SERVICE_NAME = "server";
            } else {
                // 分布式模式 获取apiadapt
                try {
                    // If this call throws, the error is key-logged, CURRENT_SERVICE_NAME keeps
                    // whatever value it had before, and startup goes on.
                    AccessOpcuaConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
                    logger.info("当前服务名称：{}", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
                } catch (Exception e) {
                    KeyLogUtils.error(logRs, "opcua接入服务启动异常，当前配置为分布式部署，请检查apiadapt是否正确安装");
                }
                // Scheduled before the HA check below, so a replica that returns early as standby
                // still runs checkHealth each cycle and can take over later.
                task.call("cycle", "iiot_access_opcua_startup.checkHealth",
                        "iiot_access_opcua_startup", "checkHealth", 60 * 1000, null);
            }

            // Starts the async model's init with the same queue name that stop publishes
            // "status|stop" to.
            task.call("realTimeTaskWithArgs", "iiot_access_opcua_async",
                    "init", null, Collections.singletonList("iiot:queue:data:access_opcua"));

            RecordSet iiotThingModel = rs.getMeta().get("iiot_thing_model");
            iiotThingModel.call("addProtocolType", "OPCUA");

            // HA claim: one Redis key per service holds HaStatus JSON. A record naming another
            // replica ends startUp here regardless of its ts or status, leaving takeover to
            // checkHealth. With no record, or one naming this replica, the record is written as
            // running with the current time.
            if (!"SINGLE".equals(AccessOpcuaConstant.DEPLOYMENT)) {
                RecordSet redis = rs.getMeta().get("redis_utils");
                String key = String.format("iiot:ha:access_opcua:%s", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
                String haStatusString = (String) redis.call("getString", key);
                if (StringUtils.isNotBlank(haStatusString)) {
                    HaStatus haStatus = JSON.parseObject(haStatusString, HaStatus.class);
                    if (!haStatus.replica_name.equals(AccessOpcuaConstant.CURRENT_REPLICA_NAME)) {
                        String msg = String.format(
                                "OPCUA接入服务->当前执行采集任务节点为【%s】,初始化流程结束", haStatus.replica_name);
                        logger.info(msg);
                        KeyLogUtils.info(logRs, msg);
                        return;
                    }
                }

                HaStatus haStatus = new HaStatus();
                haStatus.serviceName = AccessOpcuaConstant.CURRENT_SERVICE_NAME;
                haStatus.replica_name = AccessOpcuaConstant.CURRENT_REPLICA_NAME;
                haStatus.status = "running";
                haStatus.ts = System.currentTimeMillis();
                redis.call("setString", key, JSON.toJSONString(haStatus), 0L);
            }

            // Base filter of enabled OPCUA entities; in distributed mode it is narrowed to the ids
            // ApiProxy assigns to this service.
            Filter entityFilter = Filter.equal("protocol_type", "OPCUA");
            entityFilter.and(Filter.equal("is_enable", "1"));
            if (!"SINGLE".equals(AccessOpcuaConstant.DEPLOYMENT)) {
                RecordSet sideCar = rs.getMeta().get("ApiProxy");
                List<String> distributedEntityIds = (List<String>) sideCar.call("searchResourceByService",
                        AccessOpcuaConstant.CURRENT_SERVICE_NAME);
                // With no assigned entities startUp returns before startSampling, so neither the
                // queue consumer nor the sampling and connection ticks are scheduled on this path.
                if (CollectionUtils.isEmpty(distributedEntityIds)) {
                    logger.info("OPCUA接入服务->当前服务未加载任何实体，启动流程结束");
                    return;
                }
                entityFilter.and(Filter.in("id", distributedEntityIds));
            }
            // Sampling starts before any poll job exists; samplingOpcuaMessage returns early until
            // initAccessOpcua has registered jobs.
            startSampling(rs);

            Map<String, Object> args = new HashMap<>();
            args.put("entityFilter", entityFilter);
            args.put("onOffLineLog", true);
            // Entity init runs as a scheduled real-time task, not inline; the two map keys must
            // match what initAccessOpcua1 reads.
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs",
                    "iiot_access_opcua_startup", "initAccessOpcua1", null, args);
        } catch (Exception e) {
            logger.error("opcua接入服务启动异常：", e);
        }
    }

    /**
     * The sampling consumer, the connection check and the sampling tick, as startUp and a takeover
     * start them. The tick runs every 30 in the scheduler's unit; due jobs are picked by
     * System.nanoTime in samplingOpcuaMessage, not by this period.
     */
    private void startSampling(RecordSet rs) {
        // One consumer is added for the queue that samplingOpcuaMessage fills with due job ids.
        rs.getMeta().get("iiot_sampling_opcua_queue").call("addConsumer", 1);
        rs.getMeta().get("iiot_task_scheduler").call("cycle", "iiot_access_opcua_client.checkConnection",
                "iiot_access_opcua_client", "checkConnection", 10 * 1000, null);
        rs.getMeta().get("iiot_task_scheduler").call("cycle", "iiot_access_opcua_startup.samplingOpcuaMessage",
                "iiot_access_opcua_startup", "samplingOpcuaMessage", 30, null);
    }

    /**
     * Scheduler entry point for the task startUp schedules; null or empty args do nothing.
     * onOffLineLog is cast to boolean, so the map must carry both keys.
     */
    public void initAccessOpcua1(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        Filter filter = (Filter) args.get("entityFilter");
        boolean onOffLineLog = (boolean) args.get("onOffLineLog");
        initAccessOpcua(rs, filter, onOffLineLog);
    }

    public void initAccessOpcua(RecordSet rs, Filter entityFilter, boolean onOffLineLog) {
        // Loads the connection fields for every matching entity in one page: limit 10000000,
        // offset 0, empty order string. The id is read below though not listed, so each row is
        // expected to carry it.
        List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin",
                entityFilter, Arrays.asList("opcua_ip",
                        "opcua_port",
                        "opcua_host_name",
                        "opcua_request_type",
                        "opcua_security_policy",
                        "opcua_message_security_mode",
                        "opcua_authentication_mode",
                        "opcua_username",
                        "opcua_password",
                        "opcua_certificate",
                        "opcua_private_key",
                        "opcua_connect_timeout",
                        "opcua_session_timeout",
                        "opcua_reconnect_interval",
                        "protocol_type"),
                10000000,
                0, ""
        );
        if (CollectionUtils.isEmpty(entities)) {
            KeyLogUtils.info(logRs, "opcua接入服务-->初始化结束，entities为空");
            logger.info("opcua接入服务初始化结束，entities为空");
            return;
        }
        // This id list only feeds the log line below. Entities are split next by
        // opcua_request_type, and those that are neither "push" nor "poll" get no client.
        List<String> entityIds = entities.stream().filter(u -> "OPCUA".equals(u.get("protocol_type")))
                .map(u -> (String)u.get("id")).collect(Collectors.toList());
        KeyLogUtils.info(logRs, "opcua接入服务-->当前服务加载OPCUA直连设备实体ID列表：" + String.join(",", entityIds));


        List<Map<String, Object>> pushEntityMapList = entities.stream().filter(u -> "push".equals(u.get("opcua_request_type")))
                .collect(Collectors.toList());

        List<Map<String, Object>> pollEntityMapList = entities.stream().filter(u->"poll".equals(u.get("opcua_request_type")))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(pushEntityMapList)) {
            RecordSet clientRs = rs.getMeta().get("iiot_access_opcua_client");
            // Each entity has its own try/catch, so a failure is logged and the loop goes on with
            // the next entity.
            for (Map<String, Object> entityMap : pushEntityMapList) {
                try {
                    String entityId = (String)entityMap.get("id");
                    // At most one existing client row per entity is fetched (limit 1), and only
                    // that one is disconnected below.
                    List<Map<String, Object>> existsMapList = clientRs.search(Filter.equal("entity_id", entityId),
                            Collections.singletonList("id"), 1, 0, "");

                    List<Map<String, Object>> addressMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_access_opcua_iotags")
                            .call("searchTagsOrigin", Filter.AND(Filter.equal("EntityId", entityId)),
                                    Collections.singletonList("id"),
                                    10000000,
                                    0, ""
                            );
                    // An entity with no tag rows is skipped before the disconnect step, so any old
                    // client for it is left as it is.
                    if (CollectionUtils.isEmpty(addressMapList)) {
                        logger.info("opcua接入服务初始化结束，addressMapList为空");
                        continue;
                    }
                    // 根据点位信息构建订阅节点列表
                    List<Map<String, Object>> nodeMapList = new ArrayList<>();
                    // Each tag with a non-blank register becomes a node whose id is the register
                    // and whose interval is AddressCycle. For example, three tags with one blank
                    // register give two nodes.
                    for (Map<String, Object> addressMap : addressMapList) {
                        String addressRegister = (String) addressMap.get("AddressRegister");
                        if (StringUtils.isBlank(addressRegister)) {
                            continue;
                        }
                        Integer addressCycle = (Integer) addressMap.get("AddressCycle");
                        String customPropertyId = (String) addressMap.get("CustomPropertyId");
                        Map<String, Object> node = new LinkedHashMap<>();
                        node.put("entity_id", entityId);
                        node.put("property_id", customPropertyId);
                        node.put("id", addressRegister);
                        node.put("interval", addressCycle);
                        nodeMapList.add(node);
                    }
                    if (CollectionUtils.isEmpty(nodeMapList)) {
                        logger.info("opcua接入服务-->实体对应的opcua节点信息nodeMapList为空，实体ID：{}", entityId);
                        continue;
                    }
                    // The old client is disconnected only once a non-empty node list exists; a new
                    // client row is then created from the entity map.
                    if (CollectionUtils.isNotEmpty(existsMapList)) {
                        // 原本存在客户端，则断开连接后重连
                        Map<String, Object> clientExists = existsMapList.get(0);
                        String clientId = (String) clientExists.get("id");
                        logger.info("opcua接入服务-->即将断开实体【{}】客户端", clientId);
                        clientRs.browse(clientId).call("disconnect", onOffLineLog, "push类型初始化断开原有连接");
                    }
                    // entity_id is copied from id so the new client is found by the entity_id
                    // lookups above and by stop.
                    entityMap.put("entity_id", entityId);
                    RecordSet opcuaClientRs = clientRs.create(entityMap);
                    logger.info("opcua接入服务-->即将建立客户端连接，实体ID：{}", entityId);
                    // connect is called before subscription on the same new client record, with
                    // the node list built above.
                    opcuaClientRs.call("connect", onOffLineLog);
                    opcuaClientRs.call("subscription", nodeMapList);
                } catch (Exception e) {
                    logger.error("opcua初始化失败：", e);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(pollEntityMapList)) {
            RecordSet clientRs = rs.getMeta().get("iiot_access_opcua_client");
            // Poll entities get a connected client but no subscription; their reads are driven by
            // jobs that samplingOpcuaMessage enqueues.
            for (Map<String, Object> entityMap : pollEntityMapList) {
                try {
                    String entityId = (String)entityMap.get("id");
                    List<Map<String, Object>> existsMapList = clientRs.search(Filter.equal("entity_id", entityId),
                            Collections.singletonList("id"), 1, 0, "");
                    List<Map<String, Object>> addressMapList = (List<Map<String, Object>>)rs
                            .getMeta().get("iiot_access_opcua_iotags")
                            .call("searchTagsOrigin", Filter.AND(Filter.equal("EntityId", entityId)),
                            Collections.singletonList("id"),
                            10000000,
                            0, "");
                    if (CollectionUtils.isEmpty(addressMapList)) {
                        logger.info("opcua接入服务-->实体【{}】点位信息addressMapList为空", entityId);
                        continue;
                    }
                    if (CollectionUtils.isNotEmpty(existsMapList)) {
                        // 原本存在客户端，则断开连接后重连
                        Map<String, Object> clientExists = existsMapList.get(0);
                        String clientId = (String) clientExists.get("id");
                        logger.info("opcua接入服务-->即将断开实体【{}】客户端", entityId);
                        clientRs.browse(clientId).call("disconnect", onOffLineLog, "pull类型初始化断开原有连接");
                    }
                    entityMap.put("entity_id", entityId);
                    RecordSet opcuaClientRs = clientRs.create(entityMap);
                    // The client is connected even if every tag below has a blank register, in
                    // which case no job is created.
                    opcuaClientRs.call("connect", onOffLineLog);

                    for (Map<String, Object> addressMap : addressMapList) {
                        String addressRegister = (String) addressMap.get("AddressRegister");
                        if (StringUtils.isBlank(addressRegister)) {
                            continue;
                        }
                        Integer addressCycle = (Integer) addressMap.get("AddressCycle");
                        String customPropertyId = (String) addressMap.get("CustomPropertyId");
                        // Each tag gets a fresh job id that starts at the current
                        // System.nanoTime() with AddressCycle as its cycle, and the id is linked
                        // to the entity in samplingOpcuaJob.
                        String jobId = IdGenerator.nextId();
                        samplingOpcuaJob.initializeData(jobId, addressRegister, entityId, customPropertyId,
                                System.nanoTime(), addressCycle);
                        samplingOpcuaJob.addEntity2JobMap(entityId, jobId);
                    }
                } catch (Exception e) {
                    logger.error("opcua接入服务-->opcua初始化失败：", e);
                }
            }
        }
    }

    public void stop(RecordSet rs) {
        KeyLogUtils.info(logRs, "opcua接入服务-->正在执行stop服务");
        logger.info("opcua接入服务-->正在执行stop服务");
        // In distributed mode the owner marks the record "stop" with a fresh ts while keeping its
        // replica name. checkHealth on another replica looks only at ts, so takeover follows once
        // that ts is more than 180,000 ms old. The stop message is published whether or not this
        // replica owns the record.
        if (!"SINGLE".equals(AccessOpcuaConstant.DEPLOYMENT)) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:ha:access_opcua:%s", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            String haStatusString = (String) redis.call("getString", key);
            if (StringUtils.isNotBlank(haStatusString)) {
                HaStatus haStatus = JSON.parseObject(haStatusString, HaStatus.class);
                if (haStatus.replica_name.equals(AccessOpcuaConstant.CURRENT_REPLICA_NAME)) {
                    haStatus.status = "stop";
                    haStatus.ts = System.currentTimeMillis();
                    redis.call("setString", key, JSON.toJSONString(haStatus), 0L);
                }
            }
            String message = String.format("status|stop");
            redis.call("publish", "iiot:queue:data:access_opcua", message);
        }
        RecordSet opcuaClientRs = rs.getMeta().get("iiot_access_opcua_client");
        // Only clients with status "connected" are read, at most 10000 rows. Rows with a blank
        // entity_id are skipped, and each disconnect passes true for onOffLineLog.
        List<Map<String, Object>> opcuaClientMapList = opcuaClientRs.search(Filter.equal("opcua_client_status", "connected"),
                Collections.singletonList("entity_id"), 10000, 0, "");
        if (CollectionUtils.isEmpty(opcuaClientMapList)) {
            return;
        }
        for (Map<String, Object> clientMap : opcuaClientMapList) {
            String entityId = (String) clientMap.get("entity_id");
            String clientId = (String) clientMap.get("id");
            if (StringUtils.isNotBlank(entityId)) {
                opcuaClientRs.browse(clientId).call("disconnect", true, "服务stop事件");
            }
        }
    }

    /**
     * Queue RecordSet cached statically on the first tick that has due jobs, then shared by all
     * instances.
     */
    private static RecordSet opcuaMessageQueueRs;

    public void samplingOpcuaMessage(RecordSet rs) {
        // Uses nanoTime, the same clock the job start times were set from in initAccessOpcua.
        long currentTs = System.nanoTime();
        String[] executionTimeReachedIds = samplingOpcuaJob.getExecutionTimeReachedIds(currentTs);
        // Idle ticks return before touching the queue or the cache.
        if (executionTimeReachedIds.length == 0) {
            return;
        }
        if (opcuaMessageQueueRs == null) {
            opcuaMessageQueueRs = rs.getMeta().get("iiot_sampling_opcua_queue");
        }

        // Each due job is enqueued first and then its next execution time is advanced through
        // samplingOpcuaJob.
        for (String jobId : executionTimeReachedIds) {
            opcuaMessageQueueRs.call("addSamplingJob", jobId);
            samplingOpcuaJob.updateNextExecutionTime(jobId);
        }
    }

    /**
     * Scheduled only in non-SINGLE mode, once per cycle of 60 * 1000 in the scheduler's unit.
     */
    public void checkHealth(RecordSet rs) {
        logger.info("opcua接入服务-->正在执行checkHealth服务");
        RecordSet redis = rs.getMeta().get("redis_utils");
        String key = String.format("iiot:ha:access_opcua:%s", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
        String haStatusString = (String) redis.call("getString", key);
        // With no record, nothing is renewed or taken over until some startUp writes the key
        // again.
        if (StringUtils.isBlank(haStatusString)) {
            // 健康检查数据都清空了
            return;
        }
        HaStatus haStatus = JSON.parseObject(haStatusString, HaStatus.class);
        // The owner only renews ts as a heartbeat. Another replica takes over when the gap exceeds
        // 180 * 1000 ms: for ts 1,000,000 and now 1,180,001 the gap is 180,001, so it takes over;
        // a gap of exactly 180,000 does not.
        if (haStatus.replica_name.equals(AccessOpcuaConstant.CURRENT_REPLICA_NAME)) {
            haStatus.ts = System.currentTimeMillis();
            redis.call("setString", key, JSON.toJSONString(haStatus), 0L);
        } else {
            if (System.currentTimeMillis() - haStatus.ts > 180 * 1000) {
                KeyLogUtils.info(logRs, "opcua接入服务-->当前服务未运行，正在执行服务启动接管");
                // The record is claimed before the entity lookup, so this replica owns the key
                // even when no entities are assigned and it returns below.
                haStatus.serviceName = AccessOpcuaConstant.CURRENT_SERVICE_NAME;
                haStatus.replica_name = AccessOpcuaConstant.CURRENT_REPLICA_NAME;
                haStatus.status = "running";
                haStatus.ts = System.currentTimeMillis();
                redis.call("setString", key, JSON.toJSONString(haStatus), 0L);

                Filter entityFilter = Filter.equal("protocol_type", "OPCUA");
                entityFilter.and(Filter.equal("is_enable", "1"));

                RecordSet sideCar = rs.getMeta().get("ApiProxy");
                List<String> distributedEntityIds = (List<String>) sideCar.call("searchResourceByService",
                        AccessOpcuaConstant.CURRENT_SERVICE_NAME);
                if (CollectionUtils.isEmpty(distributedEntityIds)) {
                    logger.info("OPCUA接入服务->当前服务未加载任何实体，启动流程结束");
                    return;
                }
                entityFilter.and(Filter.in("id", distributedEntityIds));
                logger.info("opcua服务-->即将初始化的实体列表：{}", JSON.toJSONString(distributedEntityIds));
                // Takeover starts sampling and runs init inline with onOffLineLog true, unlike
                // startUp, which schedules init as a task.
                startSampling(rs);
                initAccessOpcua(rs, entityFilter, true);
            }
        }

    }

}
