package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * iiot_task_scheduler (taskscheduler app): real-time tasks on the two pools, cycle and delay
 * tasks on the wheel timer, cancel, failure callback and retry, and live pool resizing through a
 * system configuration change.
 */
class TaskSchedulerTest {

    @Test
    void realTimeTasksOnBothPools() throws Exception {
        RecordSet task = TestEngine.meta().get("iiot_task_scheduler");
        RecordSet monitor = TestEngine.meta().get("iiot_base_monitor");
        String app = "iiot_rt_" + TestEngine.RUN;
        try {
            CompletableFuture<Object> done = task.call("realTimeTaskWithArgs", "iiot_base_monitor", "initApp", null, app);
            done.get(10, TimeUnit.SECONDS);
            assertEquals(1, monitor.count(Filter.equal("id", app)));

            // jobRank 1 runs on the core pool
            long coreDone = completed(task, "getCoreThreadPoolMonitor");
            Map<String, Object> params = new HashMap<>();
            params.put("jobRank", 1);
            CompletableFuture<Object> pools = task.call("realTimeTask", "iiot_task_monitor", "monitor", params);
            List<?> result = (List<?>) pools.get(10, TimeUnit.SECONDS);
            assertEquals("核心线程池", ((Map<?, ?>) result.get(0)).get("name"));
            assertTrue(TestEngine.waitFor(2000, () -> completed(task, "getCoreThreadPoolMonitor") == coreDone + 1));

            // the job record keeps status and return value
            Map<String, Object> detail = TestEngine.meta().get("iiot_task_info").call("getJobDetail", "iiot_task_monitor.monitor");
            assertEquals("executed", detail.get("status"));
        } finally {
            monitor.browse(app).delete();
        }
    }

    @Test
    void cycleRunsUntilCancelled() throws Exception {
        RecordSet task = TestEngine.meta().get("iiot_task_scheduler");
        RecordSet jobs = TestEngine.meta().get("iiot_task_info");
        String job = "cycle." + TestEngine.RUN;
        task.call("cycle", job, "iiot_base_startup", "clearLokiMessage", 300L, null);
        assertTrue(TestEngine.waitFor(3000, () -> startTime(jobs, job) != null));
        Long first = startTime(jobs, job);
        assertTrue(TestEngine.waitFor(3000, () -> !first.equals(startTime(jobs, job))), "the task ran only once");

        task.call("cancelTask", job);
        assertEquals("canceled", status(jobs, job));
        Thread.sleep(500);
        Long last = startTime(jobs, job);
        Thread.sleep(1000);
        assertEquals(last, startTime(jobs, job));
        assertEquals("canceled", status(jobs, job));
    }

    @Test
    void aCancelDuringARunEndsTheCycle() throws Exception {
        RecordSet task = TestEngine.meta().get("iiot_task_scheduler");
        RecordSet jobs = TestEngine.meta().get("iiot_task_info");
        // the job's run cancels the job itself, so the cancel always comes while a run is under way
        String job = "self." + TestEngine.RUN;
        task.call("cycle_with_args", job, "iiot_task_scheduler", "cancelTask", job, 200L, null);
        assertTrue(TestEngine.waitFor(3000, () -> startTime(jobs, job) != null));
        Thread.sleep(500);
        Long last = startTime(jobs, job);
        Thread.sleep(1000);
        assertEquals(last, startTime(jobs, job));
        assertEquals("canceled", status(jobs, job));
    }

    @Test
    void delayRunsOnceAfterItsTime() throws Exception {
        RecordSet task = TestEngine.meta().get("iiot_task_scheduler");
        RecordSet monitor = TestEngine.meta().get("iiot_base_monitor");
        String app = "iiot_delay_" + TestEngine.RUN;
        try {
            long start = System.currentTimeMillis();
            JSONObject answer = TestEngine.rpc("iiot_task_scheduler", "delay_with_args", Map.of(
                    "job_name", "delay." + TestEngine.RUN, "model_name", "iiot_base_monitor", "service_name", "initApp",
                    "argument", app, "delay_time", 800));
            assertFalse(answer.containsKey("error"), answer.toJSONString());
            assertEquals(0, monitor.count(Filter.equal("id", app)));
            assertTrue(TestEngine.waitFor(5000, () -> monitor.count(Filter.equal("id", app)) == 1));
            assertTrue(System.currentTimeMillis() - start >= 800);
        } finally {
            monitor.browse(app).delete();
        }
    }

    @Test
    void failedTaskCallsBackAndRetries() throws Exception {
        RecordSet task = TestEngine.meta().get("iiot_task_scheduler");
        RecordSet redis = TestEngine.meta().get("redis_utils");
        RecordSet jobs = TestEngine.meta().get("iiot_task_info");
        // the failure callback: iiot_system_configuration.clearCache drops the cache hash
        redis.call("hset", "iiot:system_configuration:map", "test.marker." + TestEngine.RUN, "x");
        Map<String, Object> params = new HashMap<>();
        params.put("failedRetry", true);
        params.put("failedRetryCount", 1);
        // a number as a JSON call gives it
        params.put("retryIntervalMillis", 100);
        params.put("failedModelName", "iiot_system_configuration");
        params.put("failedServiceName", "clearCache");
        // iiot_base_deployment.send always fails: a child model must provide it
        CompletableFuture<Object> done = task.call("realTimeTaskWithArgs", "iiot_base_deployment", "send", params, "a message");
        assertNull(done.get(10, TimeUnit.SECONDS));
        assertNull(redis.call("hget", "iiot:system_configuration:map", "test.marker." + TestEngine.RUN));
        assertEquals(1, params.get("alreadyRetryCount"));
        // the retry is a delay task of its own
        assertTrue(TestEngine.waitFor(3000, () -> jobs.count(Filter.equal("name", "retry_iiot_base_deployment_send")) == 1));
    }

    @Test
    void poolsGrowWhenTheirSettingsChange() {
        RecordSet task = TestEngine.meta().get("iiot_task_scheduler");
        RecordSet conf = TestEngine.meta().get("iiot_system_configuration");
        String key = "server.general.maxPoolSize";
        RecordSet row = conf.find(Filter.equal("key", key), 1, 0, null);
        String old = row.getStr("value");
        int max = ((Number) ((Map<?, ?>) task.call("getGeneralThreadPoolMonitor")).get("当前最大线程数")).intValue();
        try {
            row.call("update", new HashMap<String, Object>() {{
                put("value", String.valueOf(max + 1));
            }});
            assertTrue(TestEngine.waitFor(5000, () -> ((Number) ((Map<?, ?>) task.call("getGeneralThreadPoolMonitor"))
                    .get("当前最大线程数")).intValue() == max + 1));
        } finally {
            conf.browse(row.getId()).call("update", new HashMap<String, Object>() {{
                put("value", old);
            }});
        }
        // a smaller value is not applied to the running pool
        assertEquals(max + 1, ((Number) ((Map<?, ?>) task.call("getGeneralThreadPoolMonitor")).get("当前最大线程数")).intValue());
    }

    private static long completed(RecordSet task, String monitor) {
        return ((Number) ((Map<?, ?>) task.call(monitor)).get("已完成任务数")).longValue();
    }

    private static Long startTime(RecordSet jobs, String job) {
        List<Map<String, Object>> rows = jobs.search(Filter.equal("name", job), Arrays.asList("start_time"), 1, 0, null);
        return rows == null || rows.isEmpty() || rows.get(0).get("start_time") == null ? null : ((Number) rows.get(0).get("start_time")).longValue();
    }

    private static String status(RecordSet jobs, String job) {
        return (String) jobs.search(Filter.equal("name", job), Arrays.asList("status"), 1, 0, null).get(0).get("status");
    }
}
