/*
 * Keeps startup-status records for models and apps, and gathers health and queue-backlog reports
 * from every model registered through init. It also samples monitoring metrics into an in-memory
 * history with a size cap. statisticalMonitor is the sampler: it gathers queue sizes through
 * getAllQueueSize, merges every queue whose name contains iiot_program_queue into one rule-engine
 * entry, turns two counters it reads and resets into per-second rates, and counts device
 * connections held by this replica through Redis hashes. The history deque, lastTimestamp and
 * monitor_model are static, so every instance in the JVM shares them. The query methods read the
 * deque by timestamp range or take its newest entry, so the traffic values in getLastMetrics stay
 * zero until statisticalMonitor has run at least once.
 */
package com.lanrilor.iiot.apps.base.model.dashboard;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.base.common.BaseConstants;
import com.lanrilor.iiot.apps.base.common.MetricSnapshot;
import com.lanrilor.iiot.apps.base.common.dashboard.AllMonitorResult;
import com.lanrilor.iiot.apps.base.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.base.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.base.common.dashboard.MonitorResult;
import com.lanrilor.iiot.apps.base.common.enums.MonitorMetricsEnums;
import com.lanrilor.iiot.apps.base.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records are keyed by id: init uses a model name and initApp an app name, so both kinds of record
 * live in this one table.
 */
@Model(name = "iiot_base_monitor", type = Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends BaseModel<Monitor> {
    // 创建 Logger 实例
    private final static Logger logger = LoggerFactory.getLogger(Monitor.class);

    /**
     * getAllSystemHealthy treats only the exact value 执行失败 as unhealthy, so the default value and
     * 执行中 both count as healthy.
     */
    @Property(displayName = "启动事件状态", dataType = DataType.STRING, defaultValue = "未执行", toolTips = "启动事件状态")
    private String startup_status;

    @Property(displayName = "启动事件错误日志", dataType = DataType.STRING, toolTips = "启动事件错误日志")
    private String startup_error;

    @Property(displayName = "启动的 app", dataType = DataType.STRING, toolTips = "启动的 app")
    private String app;

    // 使用静态集合存储实现了自定义健康监控的模型
    static List<String> monitor_model = new ArrayList<>();

    // 基于时间戳索引的线程安全存储
    private final static ConcurrentLinkedDeque<MetricSnapshot> history = new ConcurrentLinkedDeque<>();

    // 最大保存容量
    private static final int MAX_HISTORY = 60 * 48;

    /**
     * Zero means no sample has been taken yet, which makes the first traffic interval zero.
     */
    private static long lastTimestamp = 0;


    /**
     * Registers the calling model for health and queue polling and creates its status record with
     * id set to the model name, which is the id updateStartupStatus later browses.
     */
    public void init(RecordSet rs) {
        Map<String, Object> valueItem = new LinkedHashMap<>();
        valueItem.put("startup_status", "执行中");
        String modelName = rs.getModel().getName();
        valueItem.put("id", modelName);
        if (!monitor_model.contains(modelName)) {
            monitor_model.add(modelName);
        }
        // The registry check above does not guard this create, so a repeated init still issues a
        // create for the same id.
        rs.create(valueItem);
    }

    /**
     * Stores the app name both as id and in the app field; getAllSystemHealthy prefers the app
     * field when it labels a result.
     */
    public void initApp(RecordSet rs, String app) {
        Map<String, Object> valueItem = new LinkedHashMap<>();
        valueItem.put("id", app);
        valueItem.put("startup_status", "执行中");
        valueItem.put("app", app);
        rs.create(valueItem);
    }


    /**
     * A blank error becomes 无, so a stored error is never empty after an update.
     */
    public void updateStartupStatus(RecordSet rs, String startupStatus, String startupError) {
        if (StringUtils.isBlank(startupError)) {
            startupError = "无";
        }
        Map<String, Object> valueItem = new LinkedHashMap<>();
        valueItem.put("startup_status", startupStatus);
        valueItem.put("startup_error", startupError);
        String modelName = rs.getModel().getName();
        // Finds the record by the current model name, which matches the id written by init for the
        // same model.
        rs.browse(modelName).update(valueItem);
    }

    public void updateAppStartupStatus(RecordSet rs, String app, String startupStatus, String startupError) {
        if (StringUtils.isBlank(startupError)) {
            startupError = "无";
        }
        Map<String, Object> valueItem = new LinkedHashMap<>();
        valueItem.put("startup_status", startupStatus);
        valueItem.put("startup_error", startupError);
        // Browses by the app name, which matches the id written by initApp.
        rs.browse(app).update(valueItem);
    }

    /**
     * The base model's own answer is a fixed healthy result named iiot_base; getAllSystemHealthy
     * calls getSystemHealthy by name on every registered model.
     */
    @MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public MonitorResult getSystemHealthy(RecordSet rs) {
        MonitorResult result = new MonitorResult();
        result.health = true;
        result.app = "iiot_base";
        return result;
    }

    /**
     * Makes two passes: first it asks each registered model for its health, then it turns every
     * stored startup record into one more result. The overall flag is false if any entry from
     * either pass is unhealthy.
     */
    @MethodService(name = "getAllSystemHealthy", description = "全部系统健康程度", auth = "allAppHealthy")
    public AllMonitorResult getAllSystemHealthy(RecordSet rs) {
        List<MonitorResult> appResults = new ArrayList<>();
        List<String> unhealthyApp = new ArrayList<>();
        Boolean health = true;
        for (String monitorModelName : monitor_model) {
            RecordSet monitorRs = rs.getMeta().get(monitorModelName);
            // Names the metadata cannot resolve to a model are skipped silently and affect neither
            // the flag nor the lists.
            if (monitorRs != null && monitorRs.getModel() != null) {
                try {
                    // Round-tripping through fastjson JSON turns whatever the call returns into a
                    // MonitorResult, whatever its concrete class.
                    String monitorResultStr = JSONObject.toJSONString(monitorRs.call("getSystemHealthy"));
                    MonitorResult monitorResult = JSONObject.parseObject(monitorResultStr, MonitorResult.class);
                    // If the call returns null the parsed result is null and this dereference
                    // throws, which the catch below records as an unhealthy entry.
                    if (!monitorResult.health) {
                        health = false;
                        if (StringUtils.isNotBlank(monitorResult.app)) {
                            unhealthyApp.add(monitorResult.app);
                        } else {
                            // Fills in a missing app name with the model name, so the detail entry
                            // and unhealthyApp name the model the same way.
                            monitorResult.app = monitorModelName;
                            unhealthyApp.add(monitorModelName);
                        }

                    }
                    appResults.add(monitorResult);
                } catch (Exception e) {
                    logger.error("模型监控异常, 模型：{}", monitorModelName, e);
                    MonitorResult monitorResult = new MonitorResult();
                    monitorResult.health = false;
                    health = false;
                    unhealthyApp.add(monitorModelName);
                    MonitorData monitorData = new MonitorData();
                    monitorData.reason = e.getMessage();
                    List<MonitorData> monitorDataList = new ArrayList<>();
                    monitorDataList.add(monitorData);
                    monitorResult.detail = monitorDataList;
                    appResults.add(monitorResult);
                }
            }
        }

        // An empty Filter reads all status records, up to 100000 rows, so a model registered by
        // init shows up again here as a separate startup-event result.
        List<Map<String, Object>> monitorApp = rs.search(new Filter(), Arrays.asList("id", "app", "startup_status", "startup_error"), 100000, 0, null);
        if (monitorApp != null && monitorApp.size() > 0) {
            for (Map<String, Object> monitorAppItem : monitorApp) {
                MonitorResult monitorResult = new MonitorResult();
                monitorResult.app = (String) monitorAppItem.get("app");
                // Records made by init have no app field, so the id (the model name) is used
                // instead.
                if (StringUtils.isBlank(monitorResult.app)) {
                    monitorResult.app = (String) monitorAppItem.get("id");
                }
                List<MonitorData> detail = new ArrayList<>();
                MonitorData monitorData = new MonitorData();
                monitorData.name = "startup事件";
                // Only an exact match of 执行失败 fails; for example 执行中 or the default 未执行 yields a
                // healthy entry whose reason quotes that status.
                if ("执行失败".equals(monitorAppItem.get("startup_status"))) {
                    monitorResult.health = false;
                    monitorData.health = false;
                    health = false;
                    monitorData.reason = "启动事件异常，状态：" + monitorAppItem.get("startup_status");
                    monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
                    unhealthyApp.add(monitorResult.app);
                } else {
                    monitorResult.health = true;
                    monitorData.health = true;
                    monitorData.reason = "启动事件正常，状态：" + monitorAppItem.get("startup_status");
                }
                detail.add(monitorData);
                monitorResult.detail = detail;
                appResults.add(monitorResult);
            }

        }
        AllMonitorResult result = new AllMonitorResult();
        result.health = health;
        result.app = "iiot_base";
        result.unhealthyApp = unhealthyApp;
        result.detail = appResults;
        return result;
    }

    /**
     * Concatenates the queue lists of all registered models; a failing model is logged and
     * skipped, so it does not drop the other models' queues. Elements stay untyped, as each model
     * returned them.
     */
    @MethodService(name = "getAllQueueSize", description = "队列积压", auth = "getAllQueueSize")
    public List<Object> getAllQueueSize(RecordSet rs) {
        List<Object> result = new ArrayList<>();
        for (String monitorModelName : monitor_model) {
            try {
                RecordSet monitorRs = rs.getMeta().get(monitorModelName);
                if (monitorRs != null && monitorRs.getModel() != null) {
                    // A result that is not a List throws ClassCastException here, which the catch
                    // handles like any other failure.
                    List<Object> queueMonitor = (List<Object>) monitorRs.call("getQueueSize");
                    if (queueMonitor != null && queueMonitor.size() > 0) {
                        result.addAll(queueMonitor);
                    }
                }
            } catch (Exception e) {
                logger.error("队列积压监控异常,模型名称:{}", monitorModelName, e);
            }
        }
        return result;
    }

    /**
     * The base model contributes no queues of its own.
     */
    @MethodService(name = "getQueueSize", description = "队列积压数据", auth = "getQueueSize")
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        return new ArrayList<>();
    }

    /**
     * Each call appends one snapshot and resets both traffic counters, so the time between calls
     * sets the window the rates are averaged over.
     */
    @MethodService(name = "statisticalMonitor")
    public void statisticalMonitor(RecordSet rs) {
        // 收集当前指标
        Map<String, Object> metrics = new LinkedHashMap<>();
        List<Object> allQueueSize = getAllQueueSize(rs);
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson maps each untyped element, such as a map from another model, onto a
        // MonitorQueue.
        List<MonitorQueue> convertedList = objectMapper.convertValue(allQueueSize,
                objectMapper.getTypeFactory().constructCollectionType(List.class, MonitorQueue.class));
        List<MonitorQueue> monitorQueues = new ArrayList<>();
        // 规则引擎队列
        MonitorQueue programQueue = new MonitorQueue();
        programQueue.desc = "规则引擎队列";
        programQueue.name = "iiot_ruleengine_queue";
        programQueue.size = 0;

        // Example: iiot_program_queue_1 with size 5 and iiot_program_queue_2 with size 7 become
        // one rule-engine entry of size 12, and neither is kept separately.
        for (MonitorQueue monitorQueue : convertedList) {
            if (monitorQueue.name.contains("iiot_program_queue")) {
                programQueue.size += monitorQueue.size;
            } else {
                monitorQueues.add(monitorQueue);
            }
        }
        // The merged entry is always added, even with size 0, so its metric is present whenever
        // its desc maps to a metric.
        monitorQueues.add(programQueue);


        // 所有队列消息总和
        Long totalQueueSize = 0L;
        for (MonitorQueue queue : monitorQueues) {
            // Only queues whose desc matches a ServiceMetrics entry get a metric key and count
            // toward the total; for example, a queue of size 9 with an unknown desc is left out of
            // both.
            MonitorMetricsEnums.ServiceMetrics serviceMetrics = MonitorMetricsEnums.ServiceMetrics.getByDesc(queue.desc);
            if (serviceMetrics != null) {
                metrics.put(serviceMetrics.getKey(), queue.size);
                totalQueueSize += queue.size;
            }
        }


        // 当前时间戳
        long timestamp = System.currentTimeMillis();
        
        // 计算时间间隔（单位：秒）
        long interval = 0;
        // Whole seconds, truncated: a gap of 61500 ms gives 61. On the first call, or after a gap
        // of at most 1000 ms, the interval stays 0 and both traffic rates come out 0.
        if (lastTimestamp > 0 && timestamp - lastTimestamp > 1000) {
            interval = (timestamp - lastTimestamp) / 1000;
        }
        
        // 计算点位流量（每秒点位消息数）
        Long lastDataTraffic = getDataTrafficMetrics(rs, interval);
        Long lastInfoDataTraffic = getDataTrafficMetricsFromInfo(rs, interval);
        metrics.put(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT.getKey(), lastDataTraffic);
        metrics.put(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT_INFO.getKey(), lastInfoDataTraffic);
        
        metrics.put(MonitorMetricsEnums.ServiceMetrics.TOTAL_QUEUE_MESSAGES.getKey(), totalQueueSize);
        // Device counts query the database and Redis, so they run after the timestamp is taken;
        // the snapshot is stamped with the start of the sample.
        Long onlineDevicesCount = getOnlineDevicesCount(rs);
        metrics.put(MonitorMetricsEnums.ServiceMetrics.ONLINE_DEVICE_CONNECTIONS.getKey(), onlineDevicesCount);
        Long activeDevicesCount = getActivateDevicesCount(rs);
        metrics.put(MonitorMetricsEnums.ServiceMetrics.ACTIVATED_DEVICE_CONNECTIONS.getKey(), activeDevicesCount);

        //添加到队列
        history.addLast(new MetricSnapshot(timestamp, metrics));

        // 容量控制，队列满时移除最旧的记录
        if (history.size() > MAX_HISTORY) {
            history.removeFirst();
        }

        // 更新上一次时间戳
        lastTimestamp = timestamp;
    }


    /**
     * 返回当前队列堆积数，只用于实时监控展示
     *
     * @param rs
     * @return
     */
    @MethodService(name = "getSubQueuesMsgLastCount")
    public Object getSubQueuesMsgLastCount(RecordSet rs) {
        // Keys the live queue list by this replica's name; nothing is stored in history.
        Map<String, Object> result = new LinkedHashMap<>();
        List<Object> allQueueSize = getAllQueueSize(rs);
        result.put(BaseConstants.CURRENT_REPLICA_NAME, allQueueSize);
        return result;
    }


    /**
     * 返回监控的历史堆积数，只用于实时监控展示
     * @param rs
     * @param startTs
     * @param endTs
     * @return
     */
    @MethodService(name = "getSubQueuesMsgCount")
    public Object getSubQueuesMsgCount(RecordSet rs, Long startTs, Long endTs) {
        // Both bounds are inclusive; a null bound fails when it is unboxed in these comparisons.
        if (startTs > endTs) {
            throw new AppException("开始时间戳不能大于结束时间戳");
        }
        if (startTs < 0 || endTs < 0) {
            throw new AppException("时间戳不能小于0");
        }
        // Matching snapshots come back whole and oldest first, the deque's insertion order.
        List<MetricSnapshot> historyList = history.stream()
                .filter(metricSnapshot -> metricSnapshot.timestamp >= startTs && metricSnapshot.timestamp <= endTs)
                .collect(Collectors.toList());
        return historyList;
    }


    /**
     * 获取全部队列积压的总和
     *
     * @param rs
     * @return
     */
    @MethodService(name = "getAllQueuesMsgSum")
    public Integer getAllQueuesMsgSum(RecordSet rs) {
        List<Object> allQueueSize = getAllQueueSize(rs);
        // Sums the size of every element that is a Map with a numeric size entry; other elements
        // are ignored. Unlike statisticalMonitor, there is no desc filter and rule-engine queues
        // are counted one by one. Example: sizes 3, 4 and a missing size give 7.
        return allQueueSize.stream()
                .filter(item -> item instanceof Map)
                .map(item -> (Map<?, ?>) item)
                .map(map -> map.get("size"))
                .filter(size -> size instanceof Number)
                .mapToInt(size -> ((Number) size).intValue())
                .sum();
    }


    /**
     * 统计在线的连接数
     *
     * @param rs
     * @return
     */
    @MethodService(name = "getOnlineDevicesCount")
    public Long getOnlineDevicesCount(RecordSet rs) {
        // Counts enabled, online devices (sie_online 1, entity_type not 4) whose connection
        // belongs to this replica. A device with a gateway is judged by the gateway's connection,
        // and once a gateway is confirmed here its other devices are counted without another Redis
        // lookup.
        long onlineEntityCount = 0L;
        try {
            RecordSet iiotThingEntity = rs.getMeta().get("iiot_thing_entity");
            CommonUtils.setToken(iiotThingEntity);
            iiotThingEntity.getMeta().addArgument("useDisplayForModel", false);
            List<String> properties = Arrays.asList("id", "gateway");
            List<Map<String, Object>> valuesList = (List<Map<String, Object>>) iiotThingEntity.call("search_origin", Filter.equal("sie_online", "1").and(Filter.equal("is_enable", "1")).and(Filter.notEqual("entity_type", "4")), properties, 100000, 0, "");
            if (CollectionUtils.isEmpty(valuesList)) {
                logger.info("getOnlineDevicesCount -->数据库在线设备为空");
                return onlineEntityCount;
            }

            //判断，如果设备有网关，过滤同一网关下的设备
            Set<String> exitGatewayId = new HashSet<>();

            RecordSet redisRs = rs.getMeta().get("redis_utils");

            for (Map<String, Object> entityMap : valuesList) {
                String entityId = (String) entityMap.get("id");
                String gateway = (String) entityMap.get("gateway");
                String gatewayId;
                // A non-empty gateway means the connection is held by the gateway, so that id
                // picks the Redis key; otherwise the device's own id does.
                if (StringUtils.isNotEmpty(gateway)) {
                    //连接的是网关设备，判断当前集合里面是否已经包含
                    gatewayId = gateway;
                } else {
                    gatewayId = entityId;
                }
                // Only confirmed gateways are remembered here; a gateway found on another replica
                // is looked up again for each of its devices.
                if (exitGatewayId.contains(gatewayId)) {
                    onlineEntityCount++;
                    continue;
                }
                // The connection hash for a gateway or device records in its replicaName field
                // which replica holds the connection.
                String redisKey = String.format("iiot:entity_connect:%s", gatewayId);
                Map<String, String> connectMap = (Map<String, String>) redisRs.call("hgetAll", redisKey);
                if (MapUtils.isNotEmpty(connectMap)) {
                    String replicaName = connectMap.get("replicaName");
                    // Example: three devices behind gateway G whose hash names this replica count
                    // 3, using one Redis lookup; if the hash names another replica they count 0.
                    if (StringUtils.isNotEmpty(replicaName) && Objects.equals(replicaName, BaseConstants.CURRENT_REPLICA_NAME)) {
                        //当前服务上连接的设备
                        exitGatewayId.add(gatewayId);
                        onlineEntityCount++;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getOnlineDevicesCount -->获取当前服务[{}]在线设备数异常", BaseConstants.CURRENT_REPLICA_NAME, e);
        }
        return onlineEntityCount;
    }


    /**
     * 统计激活的连接数
     *
     * @param rs
     * @return
     */
    @MethodService(name = "getActivateDevicesCount")
    public Long getActivateDevicesCount(RecordSet rs) {
        // Same as getOnlineDevicesCount, but selects every enabled device whose sie_online is not
        // 3. Gateways that are absent or on another replica are also remembered, so each gateway
        // id is looked up in Redis at most once per call.
        long activateEntityCount = 0L;
        try {
            RecordSet iiotThingEntity = rs.getMeta().get("iiot_thing_entity");
            CommonUtils.setToken(iiotThingEntity);
            iiotThingEntity.getMeta().addArgument("useDisplayForModel", false);
            List<String> properties = Arrays.asList("id", "gateway");
            List<Map<String, Object>> valuesList = (List<Map<String, Object>>) iiotThingEntity.call("search_origin", Filter.AND(Filter.notEqual("sie_online", "3"), Filter.equal("is_enable", "1"),  Filter.notEqual("entity_type", "4")), properties, 100000, 0, "");
            if (CollectionUtils.isEmpty(valuesList)) {
                logger.info("getOnlineDevicesCount -->数据库激活设备为空");
                return activateEntityCount;
            }

            //判断，如果设备有网关，过滤同一网关下的设备
            Set<String> exitGatewayId = new HashSet<>();

            Set<String> notExitGatewayId = new HashSet<>();

            RecordSet redisRs = rs.getMeta().get("redis_utils");

            for (Map<String, Object> entityMap : valuesList) {

                String entityId = (String) entityMap.get("id");

                String gateway = (String) entityMap.get("gateway");
                String gatewayId;
                if (StringUtils.isNotEmpty(gateway)) {
                    //连接的是网关设备，判断当前集合里面是否已经包含
                    gatewayId = gateway;
                } else {
                    gatewayId = entityId;
                }

                // Checked before the positive set, so a gateway already known to be elsewhere
                // skips Redis for all its remaining devices.
                if (notExitGatewayId.contains(gatewayId)) {
                    continue;
                }
                if (exitGatewayId.contains(gatewayId)) {
                    activateEntityCount++;
                    continue;
                }
                String redisKey = String.format("iiot:entity_connect:%s", gatewayId);
                Map<String, String> connectMap = (Map<String, String>) redisRs.call("hgetAll", redisKey);
                if (MapUtils.isNotEmpty(connectMap)) {
                    String replicaName = connectMap.get("replicaName");
                    if (StringUtils.isNotEmpty(replicaName) && Objects.equals(replicaName, BaseConstants.CURRENT_REPLICA_NAME)) {
                        //当前服务上连接的设备
                        exitGatewayId.add(gatewayId);
                        activateEntityCount++;
                    } else {
                        // A hash naming another replica, or an empty replica name, is cached as
                        // not here.
                        notExitGatewayId.add(gatewayId);
                    }
                } else {
                    // An empty or missing hash also counts as not connected here.
                    notExitGatewayId.add(gatewayId);
                }
            }
        } catch (Exception e) {
            logger.error("getOnlineDevicesCount -->获取当前服务[{}]激活设备数异常", BaseConstants.CURRENT_REPLICA_NAME, e);
        }
        return activateEntityCount;
    }

    /**
     * 获取历史数据吞吐
     *
     * @param rs
     * @param startTs
     * @param endTs
     * @return
     */
    @MethodService(name = "getDataTraffic")
    public List<Object> getDataTraffic(RecordSet rs, Long startTs, Long endTs) {
        // Returns only the throughput values of matching snapshots, oldest first, with no
        // timestamps; snapshots without that key are skipped.
        if (startTs > endTs) {
            throw new AppException("开始时间戳不能大于结束时间戳");
        }
        if (startTs < 0 || endTs < 0) {
            throw new AppException("时间戳不能小于0");
        }
        List<MetricSnapshot> historyList = history.stream()
                .filter(metricSnapshot -> metricSnapshot.timestamp >= startTs && metricSnapshot.timestamp <= endTs)
                .collect(Collectors.toList());
        return historyList.stream()
                .filter(metricSnapshot -> metricSnapshot.metrics.containsKey(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT.getKey()))
                .map(metricSnapshot -> metricSnapshot.metrics.get(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT.getKey()))
                .collect(Collectors.toList());
    }

    /**
     * 获取点位流量统计指标，返回统计的平均值，然后清空数量
     * @param rs 记录集
     * @param interval 时间间隔（秒）
     * @return 点位流量值
     */
    private Long getDataTrafficMetrics(RecordSet rs, long interval) {
        // The counter is read and reset before the interval check, so on the first sample its
        // count is dropped, not carried over. Example: 1200 messages over 60 s gives 20; 100 over
        // 61 s truncates to 1.
        try {
            // 获取并重置上次统计以来的消息总数
            Long reportCount = (Long)rs.getMeta().get("iiot_datareport_processor").call("speedMonitorGetAndSetZero");
            
            // 如果间隔时间为0，返回0
            if (interval <= 0) {
                // Avoids dividing by zero on the first sample or a sub-second gap.
                return 0L;
            }
            
            // 计算点位流量（每秒点位消息数）
            return reportCount / interval;
        } catch (Exception ex) {
            // Any failure, including a null count or a missing model, yields 0 for this sample.
            logger.error("getDataTrafficMetrics-> 获取点位流量统计指标", ex.getMessage());
            return 0L;
        }
    }

    /**
     * 获取最近的点位流量
     *
     * @param rs
     * @return
     */
    @MethodService(name = "getLastDataTraffic")
    public Long getLastDataTraffic(RecordSet rs) {
        try {
            // An empty history makes getLast throw, so the caller gets 0 until the first sample
            // exists.
            MetricSnapshot last = history.getLast();
            return (Long) last.metrics.get(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT.getKey());
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * 获取消息流量统计指标，返回统计的平均值，然后清空数量
     * @param rs 记录集
     * @param interval 时间间隔（秒）
     * @return 消息流量值
     */
    private Long getDataTrafficMetricsFromInfo(RecordSet rs, long interval) {
        // Same read-reset-divide steps as getDataTrafficMetrics, applied to the counter of
        // mqtt_server_handler.
        try {
            // 获取并重置上次统计以来的消息总数
            Long reportCount = (Long)rs.getMeta().get("mqtt_server_handler").call("speedMonitorGetAndSetZero");
            
            // 如果间隔时间为0，返回0
            if (interval <= 0) {
                return 0L;
            }
            
            // 计算消息流量（每秒消息数）
            return reportCount / interval;
        } catch (Exception ex) {
            // Any failure yields 0 for this sample.
            logger.error("getDataTrafficMetricsForInfo-> 获取消息流量统计指标", ex.getMessage());
            return 0L;
        }
    }

    /**
     * 获取最近的消息流量
     *
     * @param rs
     * @return
     */
    @MethodService(name = "getLastDataTrafficFromInfo")
    public Long getLastDataTrafficFromInfo(RecordSet rs) {
        try {
            // Empty history falls to the catch and returns 0.
            MetricSnapshot last = history.getLast();
            return (Long) last.metrics.get(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT_INFO.getKey());
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * 获取最后一次的监控指标
     *
     * @return
     */
    @MethodService(name = "getLastMetrics")
    public Map<String, Object> getLastMetrics(RecordSet rs) {
        // Builds a live metrics map like statisticalMonitor but takes traffic from the newest
        // snapshot instead of resetting the counters, so it does not disturb the sampler's rates;
        // the map is not stored. It returns an empty map when INSTALLED_THING_APP is false.
        Map<String, Object> metrics = new LinkedHashMap<>();

        if (!BaseConstants.INSTALLED_THING_APP) {
            return metrics;
        }


        // Same queue merge and desc filter as statisticalMonitor, so live and stored maps use the
        // same keys.
        List<Object> allQueueSize = getAllQueueSize(rs);
        ObjectMapper objectMapper = new ObjectMapper();
        List<MonitorQueue> convertedList = objectMapper.convertValue(allQueueSize,
                objectMapper.getTypeFactory().constructCollectionType(List.class, MonitorQueue.class));
        List<MonitorQueue> monitorQueues = new ArrayList<>();
        // 规则引擎队列
        MonitorQueue programQueue = new MonitorQueue();
        programQueue.desc = "规则引擎队列";
        programQueue.name = "iiot_ruleengine_queue";
        programQueue.size = 0;

        for (MonitorQueue monitorQueue : convertedList) {
            if (monitorQueue.name.contains("iiot_program_queue")) {
                programQueue.size += monitorQueue.size;
            } else {
                monitorQueues.add(monitorQueue);
            }
        }
        monitorQueues.add(programQueue);
        // 所有队列消息总和
        Long totalQueueSize = 0L;
        for (MonitorQueue queue : monitorQueues) {
            MonitorMetricsEnums.ServiceMetrics serviceMetrics = MonitorMetricsEnums.ServiceMetrics.getByDesc(queue.desc);
            if (serviceMetrics != null) {
                metrics.put(serviceMetrics.getKey(), queue.size);
                totalQueueSize += queue.size;
            }
        }
        metrics.put(MonitorMetricsEnums.ServiceMetrics.TOTAL_QUEUE_MESSAGES.getKey(), totalQueueSize);
        // Traffic comes from the last stored snapshot, so it can be up to one sampling interval
        // old.
        Long dataTraffic = getLastDataTraffic(rs);
        // 最近的点位流量
        metrics.put(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT.getKey(), dataTraffic);
        Long dataTrafficInfo = getLastDataTrafficFromInfo(rs);
        // 最近的消息流量
        metrics.put(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT_INFO.getKey(), dataTrafficInfo);
        Long onlineDevicesCount = getOnlineDevicesCount(rs);
        metrics.put(MonitorMetricsEnums.ServiceMetrics.ONLINE_DEVICE_CONNECTIONS.getKey(), onlineDevicesCount);
        Long activateDevicesCount = getActivateDevicesCount(rs);
        // Unlike stored snapshots, the live map carries its own timestamp entry, taken after all
        // other values have been gathered.
        metrics.put(MonitorMetricsEnums.ServiceMetrics.ACTIVATED_DEVICE_CONNECTIONS.getKey(), activateDevicesCount);
        // 时间
        metrics.put(MonitorMetricsEnums.ContainerMetrics.TIMESTAMP.getKey(), System.currentTimeMillis());
        return metrics;
    }
}
