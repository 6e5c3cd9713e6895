/*
 * Gathers thread-pool metrics from the iiot_task_scheduler model and publishes them. monitor
 * returns a three-element list: the core pool's map, the general pool's map, and a map with the
 * JVM's available processor count. monitorThreads delegates per-thread CPU figures to the
 * scheduler, passing 1000L. monitorToLoki, which Startup schedules as a cycle job, serialises
 * monitor's list to JSON, logs it, and sends it to iiot_log_loki with app, business and replica
 * labels.
 */
package com.lanrilor.iiot.apps.taskscheduler.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.taskscheduler.common.TaskSchedulerConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_task_monitor", type = SDK.Model.ModelType.Data, displayName = "线程池监控模型")
public class TaskMonitor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(TaskMonitor.class);

    @SDK.MethodService(description = "获取线程池核心监控项数据")
    public List<Map<String, Object>> monitor(RecordSet rs) {
        List<Map<String, Object>> result = new ArrayList<>();

        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        // These are raw casts of the scheduler's results, so a non-Map return fails here with
        // ClassCastException.
        Map<String, Object> coreThreadPoolMonitor = (Map) task.call("getCoreThreadPoolMonitor");
        Map<String, Object> generalThreadPoolMonitor = (Map) task.call("getGeneralThreadPoolMonitor");

        result.add(coreThreadPoolMonitor);
        result.add(generalThreadPoolMonitor);

        Map<String, Object> map = new HashMap<>();
        map.put("Runtime.getRuntime().availableProcessors()数量",Runtime.getRuntime().availableProcessors());
        result.add(map);
        return result;
    }

    @SDK.MethodService(description = "获取线程池中各线程CPU占用率")
    public Map<String, Object> monitorThreads(RecordSet rs) {
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        return (Map) task.call("monitorThreads",1000L);
    }

    public void monitorToLoki(RecordSet rs) {
        List<Map<String, Object>> monitorResult = monitor(rs);
        String json = JSON.toJSONString(monitorResult);
        logger.info("任务调度线程统计："+json);
        Map<String,String> labelMap = new HashMap<>();
        // The replica label comes from CURRENT_REPLICA_NAME, which stays null until
        // Startup.startUp has run.
        labelMap.put("app","iiot_task_scheduler");labelMap.put("business","monitor");labelMap.put("replica",TaskSchedulerConstant.CURRENT_REPLICA_NAME);
        // The timestamp is taken at send time, after the metrics were gathered and logged.
        rs.getMeta().get("iiot_log_loki").call("infoWithTimestamp",System.currentTimeMillis(),json, labelMap);
    }
}
