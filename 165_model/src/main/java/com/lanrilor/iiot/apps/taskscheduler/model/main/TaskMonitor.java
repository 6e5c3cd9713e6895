/*
 * Gathers thread-pool statistics from the iiot_task_scheduler model and exposes them as services.
 * monitorToLoki serializes the same data to JSON, logs it and forwards it to the iiot_log_loki
 * model with app, business and replica labels.
 */
package com.lanrilor.iiot.apps.taskscheduler.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.taskscheduler.common.TaskSchedulerConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_task_monitor", type = Model.ModelType.Data, displayName = "线程池监控模型")
public class TaskMonitor extends BaseModel<TaskMonitor> {

    private static final Logger logger = LoggerFactory.getLogger(TaskMonitor.class);

    @MethodService(description = "获取线程池核心监控项数据")
    public List<Map<String, Object>> monitor(RecordSet recordSet) {

        // The result always holds three maps in this order: core pool, general pool, then this
        // JVM's available processor count.
        List<Map<String, Object>> result = new ArrayList<>();
        RecordSet taskScheduler = recordSet.getMeta().get("iiot_task_scheduler");
        Map<String, Object> coreThreadPoolMonitor = (Map<String, Object>)taskScheduler.call("getCoreThreadPoolMonitor");
        Map<String, Object> generalThreadPoolMonitor = (Map<String, Object>)taskScheduler.call("getGeneralThreadPoolMonitor");
        result.add(coreThreadPoolMonitor);
        result.add(generalThreadPoolMonitor);

        Map<String, Object> map = new HashMap<>();
        map.put("Runtime.getRuntime().availableProcessors()数量", Runtime.getRuntime().availableProcessors());
        result.add(map);

        return result;
    }

    @MethodService(description = "获取线程池中各线程CPU占用率")
    public Map<String, Object> monitorThreads(RecordSet recordSet) {
        RecordSet taskScheduler = recordSet.getMeta().get("iiot_task_scheduler");
        return (Map<String, Object>)taskScheduler.call("monitorThreads", 1000L);
    }

    public void monitorToLoki(RecordSet recordSet){
        List<Map<String, Object>> monitorResult = monitor(recordSet);
        String json = JSON.toJSONString(monitorResult);
        logger.info("任务调度线程统计：" + json);

        Map<String, String> labelMap = new HashMap<>();
        labelMap.put("app", "iiot_task_scheduler");
        labelMap.put("business", "monitor");
        // Startup.startUp sets CURRENT_REPLICA_NAME before it schedules this method, so reports
        // carry the short host name.
        labelMap.put("replica", TaskSchedulerConstant.CURRENT_REPLICA_NAME);

        // The timestamp is taken at send time, after the monitor data has been gathered and
        // logged.
        recordSet.getMeta().get("iiot_log_loki").call("infoWithTimestamp", System.currentTimeMillis(), json, labelMap);
    }
}
