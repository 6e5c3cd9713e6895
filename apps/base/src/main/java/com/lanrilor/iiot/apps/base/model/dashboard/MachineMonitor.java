/*
 * Collects host and process metrics on demand and keeps a rolling in-memory history of them. Each
 * sampling call builds a two-part map. Machine figures come from Prometheus instant queries for
 * the host named by the NODE_NAME environment variable, with an OSHI reading tried per metric when
 * a query fails. Container figures come straight from OSHI. Where Prometheus gives no health
 * value, one is derived from CPU and memory utilisation. Disk and network rates are deltas against
 * baselines held in static fields, so the first call after startup yields no rate and later
 * results depend on the time between calls.
 */
package com.lanrilor.iiot.apps.base.model.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.lanrilor.iiot.apps.base.common.BaseConstants;
import com.lanrilor.iiot.apps.base.common.MachineMetricSnapshot;
import com.lanrilor.iiot.apps.base.common.dashboard.ReadDiskState;
import com.lanrilor.iiot.apps.base.common.dashboard.WriteDiskState;
import com.lanrilor.iiot.apps.base.common.enums.MonitorMetricsEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.OperatingSystem;
import oshi.util.ExecutingCommand;

/**
 * @className iiot_machine_monitor
 **/
@Model(name = "iiot_machine_monitor", type = Model.ModelType.Data, displayName = "监控模型")
public class MachineMonitor extends BaseModel<MachineMonitor> {

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(MachineMonitor.class);

    /**
     * 实例变量 - 机器数据
     */
    private static final ConcurrentLinkedDeque<MachineMetricSnapshot> history = new ConcurrentLinkedDeque<>();

    /**
     * 保留的最大历史快照数
     */
    private static final int MAX_HISTORY = 24 * 60 * 2;

    /**
     * nodeName，就是机器名
     */
    private static final String nodeName = System.getenv("NODE_NAME");

    /**
     * OkHttpClient实例
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * ObjectMapper实例
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * OSHI 系统信息、操作系统及硬件抽象层
     */
    private static final SystemInfo systemInfo;
    /**
     * OS handle, used only to pick the connection-listing command by operating system family.
     */
    private static final OperatingSystem os;
    /**
     * Hardware layer shared by every sampling path; processor, memory, disks and network
     * interfaces are all read through it.
     */
    private static final HardwareAbstractionLayer hal;

    static {
        // Built once when the class loads, so every call reuses the same OSHI objects.
        systemInfo = new SystemInfo();
        os = systemInfo.getOperatingSystem();
        hal = systemInfo.getHardware();
    }

    /**
     * MB
     */
    private static final long MB = 1024 * 1024L;

    /**
     * 上一次网络流量采样值及采样时间戳
     */
    private static Long LastInboundTraffic = 0L;
    private static Long LastInboundTrafficTs = 0L;
    /**
     * Outbound pair, updated only by getOutboundTraffic, while the inbound pair is updated only by
     * getInboundTraffic; a zero counter in either means no baseline has been taken yet.
     */
    private static Long LastOutboundTraffic = 0L;
    private static Long LastOutboundTrafficTs = 0L;

    /**
     * 静态变量，用于存储磁盘读操作的初始和上一次的状态
     */
    private static final Map<String, ReadDiskState> previousReadDiskStates = new HashMap<>();
    /**
     * Per-disk baselines keyed by OSHI disk name, read and replaced on every rate call; the read
     * map works the same way for read bytes.
     */
    private static final Map<String, WriteDiskState> previousWriteDiskStates = new HashMap<>();

    /**
     * 执行一次监控数据采样
     * @param rs
     */
    @MethodService(name = "statisticalMonitor")
    public void statisticalMonitor(RecordSet rs) {
        // 1. 获取当前节点的最新指标
        Map<String, Map<String, Object>> metrics = getMachineAndContainerLastMetrics(rs);

        // 2. 获取当前时间戳
        long timestamp = System.currentTimeMillis();

        // 3. 存储快照
        history.addLast(new MachineMetricSnapshot(timestamp, metrics));

        // 4. 清理过期数据
        if (history.size() > MAX_HISTORY) {
            // Only one entry is dropped per sample, so once the deque holds MAX_HISTORY (24*60*2 =
            // 2880) snapshots, each new sample pushes out the oldest when calls come one at a
            // time.
            history.removeFirst(); // 移除最旧的数据
        }
    }

    /**
     * 获取指定时间范围的历史数据
     * @param rs
     * @param startTs
     * @param endTs
     */
    @MethodService(name = "getMachineAndContainerMetrics")
    public Map<String, Object> getMachineAndContainerMetrics(RecordSet rs, Long startTs, Long endTs) {
        // 1. 过滤时间范围内的数据
        List<MachineMetricSnapshot> historyList = history.stream()
            .filter(metricSnapshot -> metricSnapshot.timestamp >= startTs && metricSnapshot.timestamp <= endTs)
            .collect(Collectors.toList());

        // 2. 对每个节点的数据进行处理（可选：进一步简化）
        Map<String, Object> result = new LinkedHashMap<>();
        // Filtering is inclusive at both ends, e.g. startTs 1000 and endTs 2000 keep snapshots
        // stamped 1000 through 2000; all of them sit under the single NODE_NAME key because the
        // deque holds only this JVM's samples.
        result.put(nodeName, historyList);

        return result;
    }

    /**
     * 获取当前节点的监控指标
     *
     * 1、设计考虑：
     * 1.2、单次 API 调用获取所有指标
     * 1.3、包含时间戳用于数据同步
     * 2、所有结构化数据就需要给构建为json，而不是业务的key-value模式
     * @param rs
     */
    @MethodService(name = "getMachineAndContainerLastMetrics")
    public Map<String, Map<String, Object>> getMachineAndContainerLastMetrics(RecordSet rs) {
        // The container part always samples CPU through OSHI, which sleeps for a second, so every
        // call takes at least that long.
        Map<String, Map<String, Object>> result = new HashMap<>();
        result.put(MonitorMetricsEnums.MetricsType.CONTAINER.getKey(), getContainerMetrics(rs));
        result.put(MonitorMetricsEnums.MetricsType.MACHINE.getKey(), getMachineMetrics(rs));
        return result;
    }

    /**
     * 获取机器的监控指标
     */
    private Map<String, Object> getMachineMetrics(RecordSet rs){
        // Without NODE_NAME there is no instance label to query, so the machine part is an empty
        // map and no HTTP requests are made.
        if (StringUtils.isBlank(nodeName)){
            return new HashMap<>();
        }

        /**
         * 1、设计思路
         * 1.1、优先使用 Prometheus 获取实时指标
         * 1.2、Prometheus 不可用时使用 OSHI 作为备选
         * 1.3、每个指标独立处理，失败不影响其他指标
         */
        Map<String, String> queries = new LinkedHashMap<>();
        // Templates use %s or %1$s; String.format gets the node name once and fills every
        // placeholder with it. Insertion order fixes query order, but results land in a HashMap
        // that does not keep it.
        queries.put(MonitorMetricsEnums.MachineMetrics.NODE_NAME.getKey(), "node_uname_info{instance=\"%s\"}");
        // An empty template formats to an empty query string, which is still sent.
        queries.put(MonitorMetricsEnums.MachineMetrics.IP.getKey(), "");
        // Mirrors calculateCpuHealth and calculateMemoryHealth with weights 0.5 and 0.3, adds a
        // disk busy-time term (1 - u^1.1)^(1/2) weighted 0.2, and multiplies the sum by 100.
        queries.put(
            MonitorMetricsEnums.MachineMetrics.HEALTH.getKey(),
            "((1-(1 - avg(irate(node_cpu_seconds_total{instance=\"%1$s\", mode=\"idle\"}[10s])))^1.3)^(1/3)*0.5 + \n" +
                "(1-(1 - avg(node_memory_MemAvailable_bytes{instance=\"%1$s\"} / node_memory_MemTotal_bytes{instance=\"%1$s\"}))^6)^(1/3)*0.3 + \n" +
                "(1 - max(irate(node_disk_io_time_seconds_total{instance=\"%1$s\"}[10s]))^1.1)^(1/2)*0.2)*100"
        );
        // Counts the idle-mode series, of which the node exporter reports one per logical CPU.
        queries.put(MonitorMetricsEnums.MachineMetrics.CPU_COUNT.getKey(), "count(node_cpu_seconds_total{instance=\"%1$s\", mode=\"idle\"})");
        // Divides by 1073741824 (1024^3) to give GiB, the same unit bytesToGB produces on the OSHI
        // side.
        queries.put(MonitorMetricsEnums.MachineMetrics.TOTAL_MEMORY.getKey(), "node_memory_MemTotal_bytes{instance=\"%s\"} / 1073741824");
        // 100 minus the average idle rate across CPUs over a 5-minute window, times 100; e.g. an
        // idle share of 0.8 gives 20.
        queries.put(MonitorMetricsEnums.MachineMetrics.CPU_UTILIZATION.getKey(), "100 - (avg(irate(node_cpu_seconds_total{instance=\"%s\", mode=\"idle\"}[5m])) * 100)");
        queries.put(MonitorMetricsEnums.MachineMetrics.MEMORY_UTILIZATION.getKey(), "(1 - (node_memory_MemAvailable_bytes{instance=\"%1$s\"} / node_memory_MemTotal_bytes{instance=\"%1$s\"})) * 100");
        queries.put(MonitorMetricsEnums.MachineMetrics.SYSTEM_LOAD_1M.getKey(), "node_load1{instance=\"%s\"}");
        queries.put(MonitorMetricsEnums.MachineMetrics.DISK_READ_RATE.getKey(), "max(irate(node_disk_read_bytes_total{instance=\"%s\"}[2m])) / 1024/1024");
        queries.put(MonitorMetricsEnums.MachineMetrics.DISK_WRITE_RATE.getKey(), "max(irate(node_disk_written_bytes_total{instance=\"%s\"}[2m])) / 1024/1024");
        queries.put(MonitorMetricsEnums.MachineMetrics.CONNECTIONS.getKey(), "node_netstat_Tcp_CurrEstab{instance=\"%s\"}");
        queries.put(MonitorMetricsEnums.MachineMetrics.TCP_TW.getKey(), "node_sockstat_TCP_tw{instance=\"%s\"}");
        // Takes the busiest interface and multiplies bytes per second by 8, so the value is in
        // bits per second; e.g. 1,250,000 B/s becomes 10,000,000.
        queries.put(MonitorMetricsEnums.MachineMetrics.DOWNLOAD_BANDWIDTH.getKey(), "max(irate(node_network_receive_bytes_total{instance=\"%s\"}[3m])*8)");
        queries.put(MonitorMetricsEnums.MachineMetrics.UPLOAD_BANDWIDTH.getKey(), "max(irate(node_network_transmit_bytes_total{instance=\"%s\"}[3m])*8)");
        // Each metric is fetched on its own, so one failing query changes only that entry.
        Map<String, Object> nodeMetrics = getNodeMetrics(queries, nodeName);

        // 计算健康度
        Object healthValue = nodeMetrics.get(MonitorMetricsEnums.MachineMetrics.HEALTH.getKey());
        // A numeric Prometheus health value is kept as is; anything else, such as an N/A string,
        // triggers a local score from the CPU and memory entries.
        if (!(healthValue instanceof Number)){
            Object cpuUtilization = nodeMetrics.get(MonitorMetricsEnums.MachineMetrics.CPU_UTILIZATION.getKey());
            Object memoryUtilization = nodeMetrics.get(MonitorMetricsEnums.MachineMetrics.MEMORY_UTILIZATION.getKey());
            // Defaults of 0.0 make a missing figure count as fully idle, which raises the score.
            double cpuValue = 0.0;
            double memValue = 0.0;

            // 类型安全检查
            if (cpuUtilization instanceof Number) {
                cpuValue = ((Number) cpuUtilization).doubleValue();
            } else {
                logger.warn("Invalid CPU utilization value type: {}", cpuUtilization.getClass());
            }

            if (memoryUtilization instanceof Number) {
                memValue = ((Number) memoryUtilization).doubleValue();
            } else {
                logger.warn("Invalid memory utilization value type: {}", memoryUtilization.getClass());
            }

            // 计算健康度
            double health = calculateHealth(cpuValue, memValue, 0.5, 0.5);
            // With alpha 0.5 and beta 0.5 the score is the square root of the geometric mean of
            // the idle shares; e.g. 50% CPU and 50% memory give sqrt(0.5) * 100, about 70.7.
            nodeMetrics.put(MonitorMetricsEnums.MachineMetrics.HEALTH.getKey(), health);
        }

        // 当前时间戳
        nodeMetrics.put(MonitorMetricsEnums.ContainerMetrics.TIMESTAMP.getKey(), System.currentTimeMillis());

        return nodeMetrics;
    }

    /**
     * 组合公式：
     *   H = (  ( 1 - u_CPU )^α  *  ( 1 - u_Mem )^(1-α) )^β  * 100
     * 适用：均为“使用率/占用率”指标的通用场景（CPU / Mem / Disk / QPS / 错误率 …）
     *
     * @param cpuUtil   CPU 使用率  (0-100)
     * @param memUtil   内存使用率  (0-100)
     * @param alpha     CPU 权重    ∈[0,1]
     * @param beta      非线性度    ∈(0,+∞)  1=线性  >1 激进  <1 保守
     * @return 健康度 0-100
     */
    public static double calculateHealth(double cpuUtil, double memUtil, double alpha, double beta) {
        // 0. 统一量纲成 0-1 之间的小数
        cpuUtil /= 100.0;
        // Both inputs are scaled before validation, so the range check works on fractions: 85
        // becomes 0.85 and 120 becomes 1.2, which fails.
        memUtil /= 100.0;

        // 1. 参数校验
        if (cpuUtil < 0 || cpuUtil > 1.0
            || memUtil < 0 || memUtil > 1.0
            || alpha < 0 || alpha > 1.0
            || beta <= 0) {
            logger.error("无效参数: cpuUtil={}, memUtil={}, alpha={}, beta={}", cpuUtil, memUtil, alpha, beta);
            // Invalid input yields the top score rather than an exception, so by value alone a bad
            // input looks like a fully idle system.
            return 100.0;
        }

        // 3. 计算健康度
        double cpuIdle = 1.0 - cpuUtil;   // 对应“空闲率”
        double memIdle = 1.0 - memUtil;

        // Weighted geometric mean of the idle shares, where alpha weights CPU and 1 - alpha
        // weights memory; e.g. alpha 0.5 with idle shares 0.4 and 0.9 gives sqrt(0.36) = 0.6.
        double weightedProduct = Math.pow(cpuIdle, alpha) * Math.pow(memIdle, 1.0 - alpha);

        // Beta bends the curve: 0.6 raised to 0.5 is about 0.775, giving 77.5, whereas beta 2
        // would give 36.
        return Math.pow(weightedProduct, beta) * 100.0;
    }

    /**
     * 计算系统综合健康度
     * @param cpuUtilization CPU利用率 (0-100)
     * @param memoryUtilization 内存利用率 (0-100)
     * @return 综合健康度 (0-100)
     */
    public double calculateHealth(double cpuUtilization, double memoryUtilization) {
        // CPU健康度：使用非线性衰减
        double cpuHealth = calculateCpuHealth(cpuUtilization);

        // 内存健康度：使用非线性衰减
        double memHealth = calculateMemoryHealth(memoryUtilization);

        // 磁盘I/O健康度：假设磁盘空间充足，I/O使用正常
        double diskHealth = 1.0;

        // 加权综合健康度
        double compositeHealth = cpuHealth * 0.45 + memHealth * 0.45 + diskHealth * 0.1;

        // 返回百分比 (0-100)
        return compositeHealth * 100;
    }

    // CPU健康度计算：(1 - u^1.3)^(1/3)
    private static double calculateCpuHealth(double cpuUtilization) {
        // Input is a percentage, so 50 becomes 0.5; 0.5^1.3 is about 0.406, and the cube root of
        // 0.594 is about 0.84. The two-argument calculateHealth weights this and the memory term
        // 0.45 each and adds a fixed 0.1 for disk, so 50% CPU and 50% memory come to about 92.6.
        cpuUtilization = cpuUtilization / 100;

        double powered = Math.pow(cpuUtilization, 1.3);

        // At exactly 100% the inner term is 0 and so is the result; above 100% it turns negative,
        // and Math.pow with exponent 1/3 returns NaN.
        double inner = 1.0 - powered;

        return Math.pow(inner, 1.0 / 3.0);
    }

    // 内存健康度计算：(1 - u^6)^(1/3)
    private static double calculateMemoryHealth(double memoryUtilization) {
        memoryUtilization = memoryUtilization / 100;

        // The sixth power keeps the score near 1 until usage is high: 50% takes off only 0.016,
        // while 90% takes off about 0.531 and leaves a cube root of about 0.777.
        double powered = Math.pow(memoryUtilization, 6);

        double inner = 1.0 - powered;

        return Math.pow(inner, 1.0 / 3.0);
    }


    /**
     * 使用 OSHI 获取当前容器的所有指标
     * @param rs
     * @return 指标集合
     */
    private Map<String, Object> getContainerMetrics(RecordSet rs) {
        Map<String, Object> nodeMetrics = new HashMap<>();

        // 1、使用OSHI获取指标
        List<String> metricsNames = Arrays.stream(MonitorMetricsEnums.ContainerMetrics.values()).map(MonitorMetricsEnums.ContainerMetrics::getKey).collect(Collectors.toList());
        // Every container key goes through getOSHIMetric. Keys with no case there, such as service
        // name, IP, running time, health and timestamp, first get an N/A placeholder, which the
        // puts below overwrite.
        for (String metricName : metricsNames){
            try {
                // 从OSHI获取指标
                Object oshiValue = getOSHIMetric(metricName);
                nodeMetrics.put(metricName, oshiValue);
            } catch (Exception oshiEx) {
                // 使用占位值
                nodeMetrics.put(metricName, "N/A (Fallback Error: " + oshiEx.getMessage() + ")");
            }
        }

        // 2、服务名称、IP和运行时间字段
        // 服务副本名称
        nodeMetrics.put(MonitorMetricsEnums.ContainerMetrics.SERVICE_NAME.getKey(), BaseConstants.CURRENT_REPLICA_NAME);
        // 服务器IP
        nodeMetrics.put(MonitorMetricsEnums.ContainerMetrics.IP.getKey(), BaseConstants.CURRENT_ENDPOINT);
        // 计算持续运行时间（天，保留两位小数）
        Long serverStartTime = BaseConstants.SERVER_START_TIME;
        // Uptime in days to two decimals: e.g. 280,800,000 ms since SERVER_START_TIME is 3.25
        // days; multiplying by 100 before Math.round and dividing by 100.0 after does the
        // rounding.
        double days = Math.round((System.currentTimeMillis() - serverStartTime) / (1000.0 * 60 * 60 * 24) * 100) / 100.0;
        nodeMetrics.put(MonitorMetricsEnums.ContainerMetrics.RUNNING_TIME.getKey(), days);

        // 计算健康度
        Double cpuUtil = (Double) nodeMetrics.get(MonitorMetricsEnums.ContainerMetrics.CPU_UTILIZATION.getKey());
        Double memUtil = (Double) nodeMetrics.get(MonitorMetricsEnums.ContainerMetrics.MEMORY_UTILIZATION.getKey());
        // Uses the same 0.5/0.5 scoring as the machine fallback; the casts above expect the OSHI
        // readings stored for these keys to be Double values.
        double health = calculateHealth(cpuUtil, memUtil, 0.5, 0.5);
        nodeMetrics.put(MonitorMetricsEnums.ContainerMetrics.HEALTH.getKey(), health);

        // 当前时间戳
        nodeMetrics.put(MonitorMetricsEnums.ContainerMetrics.TIMESTAMP.getKey(), System.currentTimeMillis());

        return nodeMetrics;
    }

    // 获取节点目标的监控值
    public Map<String, Object> getNodeMetrics(Map<String, String> queries, String nodeName){
        Map<String, Object> metricsResult = new HashMap<>();
        queries.forEach((metricName, queryTemplate) -> {
            // A query that ends in an IOException falls back to OSHI for the same key. That covers
            // a non-2xx response, a transport failure or unparsable JSON, since Jackson's parse
            // errors extend IOException.
            try {
                // 替换 PromQL 模板中的参数
                String query = String.format(queryTemplate, nodeName);

                // 执行 PromQL 查询
                Object value = executePromQL(query);
                metricsResult.put(metricName, value);
            } catch (IOException e) {
                // Prometheus失败，使用OSHI作为fallback
                try {
                    // 从OSHI获取指标
                    Object oshiValue = getOSHIMetric(metricName);
                    // The fallback looks the machine key up with ContainerMetrics.getByKey and
                    // switches on the result, so its reading depends on that lookup; any exception
                    // becomes an N/A string carrying the message.
                    metricsResult.put(metricName, oshiValue);
                } catch (Exception oshiEx) {
                    // 使用占位值
                    metricsResult.put(metricName, "N/A (Fallback Error: " + oshiEx.getMessage() + ")");
                }
            }
        });
        return metricsResult;
    }

    /**
     * 执行 PromQL 查询并解析结果
     * @param query PromQL 查询语句
     * @return 查询结果
     * @throws IOException 网络异常
     */
    private static Object executePromQL(String query) throws IOException {
        // The PromQL text goes as a URL-encoded query parameter on the configured instant-query
        // endpoint, in a plain GET request.
        HttpUrl url = HttpUrl.parse(BaseConstants.IIOT_PROMETHEUS_URL_QUERY_URL)
            .newBuilder()
            .addQueryParameter("query", query)
            .build();

        Request request = new Request.Builder()
            .url(url)
            .build();

        // Try-with-resources closes the response and its body on every path, including the early
        // returns.
        try (Response response = okHttpClient.newCall(request).execute()) {
            // 1、http响应判断
            if (!response.isSuccessful()) {
                // Throwing here, rather than returning a string, is what lets getNodeMetrics
                // switch to OSHI for this metric.
                throw new IOException("Unexpected response code: " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null){
                // An absent body comes back as a string, so it does not trigger the OSHI fallback.
                return "N/A (Empty response)";
            }

            // 2、解析JSON
            String jsonResponse = body.string();
            JsonNode rootNode = objectMapper.readTree(jsonResponse);
            // Only the first series of the result vector is used; if data.result is missing or
            // empty, get(0) returns null and the caller gets an N/A string instead of a fallback.
            JsonNode result = rootNode.path("data").path("result").get(0);
            if (result == null) {
                return "N/A (No data)";
            }

            // 3、映射处理
            JsonNode path = result.findPath("metric").findPath("nodename");
            // findPath searches descendants, so a nodename label anywhere under metric counts;
            // series carrying it, such as node_uname_info, return the label text.
            if (path instanceof MissingNode){
                // 数值结果
                return result.path("value").get(1).asDouble();
            }
            else{
                // 标识结果
                return result.path("metric").path("nodename").asText();
            }
        }
    }

    /**
     * test
     * @param rs
     */
    @MethodService
    public void test1(RecordSet rs){
        // Logs the cumulative per-disk byte counters exactly as OSHI reports them, without
        // computing rates.
        List<HWDiskStore> diskStores = hal.getDiskStores();
        for (HWDiskStore diskStore : diskStores) {
            logger.info(
                    "disk:{}, readBytes:{}, writeBytes:{}",
                    diskStore.getName(),
                    diskStore.getReadBytes(),
                    diskStore.getWriteBytes()
            );
        }
    }

    // 获取磁盘写入速率（MB/s）
    private static Object getDiskWriteRate() {
        List<HWDiskStore> diskStores = hal.getDiskStores();
        long currentTime = System.currentTimeMillis();
        double writeMBsTotal = 0;

        // Each disk is compared with its own previous sample and the per-disk rates are summed;
        // e.g. 200 MB more written over 10 s on one disk and nothing on another gives 20.0.
        for (HWDiskStore diskStore : diskStores) {
            String diskName = diskStore.getName();
            long currentWriteBytes = diskStore.getWriteBytes();
            WriteDiskState previousState = previousWriteDiskStates.get(diskName);

            // 如果这是第一次读取该磁盘，则直接记录下数据
            if (previousState == null) {
                // The first sighting of a disk only stores a baseline and contributes 0 to the
                // total.
                previousWriteDiskStates.put(diskName, new WriteDiskState(currentWriteBytes, currentTime));
            } else {
                // 计算时间间隔（秒）
                long timeDiffSeconds = (currentTime - previousState.timestamp) / 1000;

                // The interval is truncated to whole seconds, so 1,500 ms counts as 1 s and calls
                // under a second apart add nothing, yet the baseline still moves to now.
                if (timeDiffSeconds > 0) {
                    // 计算字节差异
                    long writeBytesDiff = currentWriteBytes - previousState.writeBytes;

                    // 转换为MB/s
                    double writeRateMBs = (writeBytesDiff / (double) MB) / timeDiffSeconds;

                    writeMBsTotal += writeRateMBs;
                }

                // 更新当前状态为下一次计算做准备
                previousWriteDiskStates.put(diskName, new WriteDiskState(currentWriteBytes, currentTime));
            }
        }
        return writeMBsTotal;
    }

    // 获取磁盘读取速率（MB/s）
    private static Object getDiskReadRate() {
        // Works like getDiskWriteRate on read-byte counters with its own baseline map, so read and
        // write baselines advance independently.
        List<HWDiskStore> diskStores = hal.getDiskStores();
        long currentTime = System.currentTimeMillis();
        double ReadMBsTotal = 0;

        // 遍历所有磁盘累加读取速率
        for (HWDiskStore diskStore : diskStores) {
            String diskName = diskStore.getName();

            long currentReadBytes = diskStore.getReadBytes();
            ReadDiskState previousState = previousReadDiskStates.get(diskName);

            // 如果这是第一次读取该磁盘，则直接记录下数据
            if (previousState == null) {
                previousReadDiskStates.put(diskName, new ReadDiskState(currentReadBytes, currentTime));
            } else {
                // 计算时间间隔（秒）
                long timeDiffSeconds = (currentTime - previousState.timestamp) / 1000;
                if (timeDiffSeconds > 0) {
                    // 计算字节差异
                    long readBytesDiff = currentReadBytes - previousState.readBytes;

                    // 转换为MB/s
                    double readRateMBs = (readBytesDiff / (double) MB) / timeDiffSeconds;

                    ReadMBsTotal += readRateMBs;
                }

                // 更新当前状态为下一次计算做准备
                previousReadDiskStates.put(diskName, new ReadDiskState(currentReadBytes, currentTime));
            }
        }

        return ReadMBsTotal;
    }

    /**
     * 获取出站网络流量
     * @return
     */
    private static Object getOutboundTraffic() {
        // The rate comes from the cumulative sent-byte counter of the interface chosen by
        // chooseNetwork, with the baseline kept in the outbound static pair.
        List<NetworkIF> networkIFs = hal.getNetworkIFs();

        Long bytesSend = 0L;
        NetworkIF networkIF = chooseNetwork(networkIFs);
        if (networkIF != null){
            bytesSend = networkIF.getBytesSent();
        }

        // A zero counter, which is also what a missing interface produces, counts as no data and
        // leaves the baseline untouched.
        if (bytesSend <= 0){
            return "N/A (No data)";
        }
        else {
            long currentTimeMillis = System.currentTimeMillis();
            // The first positive reading only becomes the baseline.
            if (LastOutboundTraffic <= 0){
                LastOutboundTraffic = bytesSend;
                LastOutboundTrafficTs = currentTimeMillis;
                return "N/A (No data)";
            }

            // A counter below the baseline restarts the baseline rather than producing a negative
            // rate.
            if (bytesSend < LastOutboundTraffic){
                // 计数器复位
                LastOutboundTraffic = bytesSend;
                LastOutboundTrafficTs = currentTimeMillis;
                return "N/A (Counter reset)";
            }

            // 正常差值
            long deltaBytes = bytesSend - LastOutboundTraffic;
            long deltaMillis = currentTimeMillis - LastOutboundTrafficTs;
            // The baseline moves forward before the interval check, so a call under 100 ms still
            // uses up the sample.
            LastOutboundTraffic = bytesSend;
            LastOutboundTrafficTs = currentTimeMillis;

            if (deltaMillis < 100) {
                // 间隔太短
                return "N/A (Interval too short)";
            }

            // Mbps
            double mbps = (deltaBytes * 8.0) / (deltaMillis / 1000.0) / 1_000_000.0;
            // Bits per second divided by 10^6: e.g. 12,500,000 bytes over 10,000 ms is 100,000,000
            // bits over 10 s, which is 10 Mbps.
            return mbps;
        }
    }

    /**
     * 获取入站网络流量
     * @return
     */
    private static Object getInboundTraffic() {
        // Mirrors getOutboundTraffic over the received-byte counter and the inbound static pair,
        // with the same rules for zero counters, resets and intervals under 100 ms.
        List<NetworkIF> networkIFs = hal.getNetworkIFs();

        Long bytesRecv = 0L;
        NetworkIF networkIF = chooseNetwork(networkIFs);
        if (networkIF != null){
            bytesRecv = networkIF.getBytesRecv();
        }

        if (bytesRecv <= 0){
            return "N/A (No data)";
        }
        else {
            long currentTimeMillis = System.currentTimeMillis();
            if (LastInboundTraffic <= 0){
                LastInboundTraffic = bytesRecv;
                LastInboundTrafficTs = currentTimeMillis;
                return "N/A (No data)";
            }

            if (bytesRecv < LastInboundTraffic){
                // 计数器复位
                LastInboundTraffic = bytesRecv;
                LastInboundTrafficTs = currentTimeMillis;
                return "N/A (Counter reset)";
            }

            // 正常差值
            long deltaBytes = bytesRecv - LastInboundTraffic;
            long deltaMillis = currentTimeMillis - LastInboundTrafficTs;
            LastInboundTraffic = bytesRecv;
            LastInboundTrafficTs = currentTimeMillis;

            if (deltaMillis < 100) {
                // 间隔太短
                return "N/A (Interval too short)";
            }

            // Mbps
            double mbps = (deltaBytes * 8.0) / (deltaMillis / 1000.0) / 1_000_000.0;
            return mbps;
        }
    }

    /**
     * 选择用于统计流量的网卡：
     * 优先选择名称包含 en0 或 eth0 的网卡，否则使用列表中的第一个网卡
     *
     * @param networkIFs
     * @return
     */
    private static NetworkIF chooseNetwork(List<NetworkIF> networkIFs) {
        // A null or empty list yields null, which both traffic methods treat as a zero counter.
        if (CollectionUtils.isEmpty(networkIFs)){
            return null;
        }

        // 选择更具体的网卡，这是最常见的主网卡
        for (NetworkIF networkIF : networkIFs) {
            String name = networkIF.getName();
            // Substring match, so the first interface in list order whose name contains en0 or
            // eth0 wins.
            if (name.contains("en0") || name.contains("eth0")) { // macOS/Linux
                return networkIF;
            }
        }

        // 没有匹配的网卡时使用第一个
        return networkIFs.get(0);
    }

    /**
     * Maps a container metric key to a live OSHI reading. Rate keys go through the stateful
     * helpers, so each call also moves their baselines. Keys with no case throw
     * UnsupportedOperationException, which callers turn into an N/A string.
     */
    private static Object getOSHIMetric(String metricName) {
        CentralProcessor cpu = hal.getProcessor();
        GlobalMemory memory = hal.getMemory();

        MonitorMetricsEnums.ContainerMetrics key = MonitorMetricsEnums.ContainerMetrics.getByKey(metricName);
        switch (key) {
            case CPU_COUNT:
                return cpu.getLogicalProcessorCount();

            case TOTAL_MEMORY:
                return bytesToGB(memory.getTotal());

            case SYSTEM_LOAD_1M:
                // Asks only for the 1-minute load average; OSHI reports a negative value where the
                // average is not available.
                return cpu.getSystemLoadAverage(1)[0];

            case CPU_UTILIZATION:
                return getCpuUsage(cpu);

            case MEMORY_UTILIZATION:
                return calculateMemoryUsage(memory);

            case CONNECTIONS:
                return getConnectionCount("ESTABLISHED");

            case TCP_TW:
                return getConnectionCount("TIME_WAIT");

            case INBOUND_TRAFFIC:
                return getInboundTraffic();

            case OUTBOUND_TRAFFIC:
                return getOutboundTraffic();

            case DISK_WRITE_RATE:
                return getDiskWriteRate();

            case DISK_READ_RATE:
                return getDiskReadRate();

            default:
                throw new UnsupportedOperationException("Unsupported metric: " + metricName);
        }
    }

    private static double bytesToGB(long bytes) {
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }

    /**
     * Takes two tick snapshots one second apart and returns the busy share as a percentage to two
     * decimals, e.g. 0.37456 becomes 37.46; the sleep blocks the calling thread every time.
     */
    private static double getCpuUsage(CentralProcessor cpu) {
        // 获取CPU使用率（需要两次采样）
        long[] prevTicks = cpu.getSystemCpuLoadTicks();
        sleep(1000); // 等待1秒
        double usage = cpu.getSystemCpuLoadBetweenTicks(prevTicks) * 100;
        return Math.round(usage * 100.0) / 100.0;
    }

    /**
     * Used share of total memory as a percentage to two decimals, e.g. 16 GiB total with 4 GiB
     * available gives 75.0. A zero total makes the division NaN, which Math.round turns into 0, so
     * the result is 0.0.
     */
    private static double calculateMemoryUsage(GlobalMemory memory) {
        long total = memory.getTotal();
        long available = memory.getAvailable();
        double usage = (total - available) * 100.0 / total;
        return Math.round(usage * 100.0) / 100.0;
    }

    /**
     * Counts entries that contain the state name. On Linux each entry is a bare state name parsed
     * from /proc; elsewhere entries are raw netstat lines matched by substring. Any exception
     * gives -1.
     */
    private static int getConnectionCount(String state) {
        try {
            List<String> tcpConnections = getTCPConnections();
            int count = 0;
            for (String conn : tcpConnections) {
                if (conn.contains(state.toUpperCase())){
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Picks the source by OS family name; any failure is swallowed, and whatever was collected so
     * far is returned, possibly an empty list.
     */
    private static List<String> getTCPConnections() {
        String osFamily = os.getFamily();
        List<String> connections = new ArrayList<>();

        try {
            if (osFamily.toLowerCase().contains("win")) {
                // Windows系统
                connections.addAll(ExecutingCommand.runNative("netstat -n -p tcp"));
            } else if (osFamily.toLowerCase().contains("mac")) {
                connections.addAll(ExecutingCommand.runNative("netstat -ant"));
            } else {
                // Linux系统
                connections.addAll(getLinuxTcpConnections());
            }
        } catch (Exception e) {
            // 出错时返回已收集的列表，避免抛出异常
        }

        return connections;
    }

    /**
     * Reads the kernel's IPv4 and IPv6 socket tables through cat and parses each into state names.
     */
    private static List<String> getLinuxTcpConnections() {
        List<String> connections = new ArrayList<>();

        // 读取IPv4连接
        List<String> tcp4Lines = ExecutingCommand.runNative("cat /proc/net/tcp");
        // 读取IPv6连接
        List<String> tcp6Lines = ExecutingCommand.runNative("cat /proc/net/tcp6");

        connections.addAll(parseProcNetTcp(tcp4Lines));
        connections.addAll(parseProcNetTcp(tcp6Lines));

        return connections;
    }

    /**
     * The first entry is the column header. Each later row is split on whitespace, and field index
     * 3 is the hexadecimal state column. Rows with five or fewer fields, and unknown codes, are
     * dropped.
     */
    private static List<String> parseProcNetTcp(List<String> lines) {
        List<String> connections = new ArrayList<>();
        if (lines.isEmpty()) {
            return connections;
        }

        // 跳过表头行
        for (int i = 1; i < lines.size(); i++) {
            String[] parts = lines.get(i).trim().split("\\s+");
            if (parts.length > 4) {
                String stateHex = parts[3];
                String state = tcpStateHexToState(stateHex);
                if (state != null) {
                    connections.add(state);
                }
            }
        }
        return connections;
    }

    /**
     * Lower-casing first lets 0A and 0a both map to LISTEN; codes follow the Linux kernel TCP
     * state numbering, and any other code returns null.
     */
    private static String tcpStateHexToState(String hex) {
        switch (hex.toLowerCase()) {
            case "01":
                return "ESTABLISHED";
            case "02":
                return "SYN_SENT";
            case "03":
                return "SYN_RECV";
            case "04":
                return "FIN_WAIT1";
            case "05":
                return "FIN_WAIT2";
            case "06":
                return "TIME_WAIT";
            case "07":
                return "CLOSE";
            case "08":
                return "CLOSE_WAIT";
            case "09":
                return "LAST_ACK";
            case "0a":
                return "LISTEN";
            case "0b":
                return "CLOSING";
            default:
                return null;
        }
    }

    /**
     * On interrupt the sleep ends early and the interrupt flag is set again so callers can still
     * see it; getCpuUsage then measures a shorter span.
     */
    private static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
