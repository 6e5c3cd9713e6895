/*
 * Stores one record per named task, holding its model, service, status, timings, arguments, result
 * and error text. getJob finds a record by name or creates it with the default status "ready".
 * startTask and cancelTask change the status of a single record. cancelTask also cancels and
 * removes the Netty Timeout held in the shared static TaskUtil.taskMap under the record id.
 * getTaskSize reports that map's size, and getJobDetail returns selected fields of a named record.
 */
package com.lanrilor.iiot.apps.taskscheduler.model.main;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import io.netty.util.Timeout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SDK.Model(name = "iiot_task_info", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "任务详情")
public class TaskInfo extends Model {

    /**
     * The name is unique and indexed, which is what getJob relies on when it looks up a single
     * record by name.
     */
    static Property name = Property.String().displayName("任务名称").isRequired().isUnique().isDbIndex();
    static Property model_name = Property.String().displayName("模型名称").isRequired();
    static Property service_name = Property.String().displayName("服务名称").isRequired();

    static Property status = Property.Enum().displayName("任务状态")
            .values(new HashMap<String, String>() {{
                put("ready", "准备中");
                put("executing", "执行中");
                put("canceled", "已取消");
                put("executed", "已完成");
            }}).defaultValue("ready");
    static Property start_time = Property.Long().displayName("任务开始时间");
    static Property end_time = Property.Long().displayName("任务结束时间");
    static Property input_args = Property.Object(Objects.class).displayName("任务执行入参");
    static Property return_value = Property.Object(Objects.class).displayName("任务执行返回值");
    static Property error_msg = Property.String().displayName("异常信息");
    static Property last_execution_time = Property.Double().displayName("上次执行消耗时间");

    //根据任务名称预查询，若没有则创建一条数据
    public RecordSet getJob(RecordSet rs, String jobName, String modelName, String serviceName) {
        // A limit of 1 and offset 0 fetch only the first match. A null result and an empty result
        // are both treated as "not found" and lead to creation.
        RecordSet job = rs.find(Filter.equal("name", jobName), 1, 0, "");
        if (Objects.isNull(job) || !job.any())
            return rs.create(new HashMap<String, Object>() {{
                put("name", jobName);
                put("model_name", modelName);
                put("service_name", serviceName);
            }});

        return job;
    }

    //将任务状态标记为执行中
    public void startTask(RecordSet rs) {
        // Null or multi-record sets are silently ignored, so callers must pass exactly one record.
        // The status is overwritten without checking its current value.
        if (Objects.isNull(rs) || rs.size() != 1)
            return;

        rs.set("status", "executing");
    }

    //主动中断任务执行
    public void cancelTask(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1)
            return;

        // When taskMap has no entry for this id, the cancel is skipped, yet the status still
        // becomes "canceled".
        String id = rs.getId();
        Timeout timeout = TaskUtil.taskMap.get(id);
        if (timeout != null) {
            timeout.cancel();
            // Removing the entry keeps getTaskSize from counting the cancelled timeout.
            TaskUtil.taskMap.remove(id);
        }
        rs.set("status", "canceled");
    }

    /**
     * 获取任务大小
     * @param rs
     * @return
     */
    @SDK.MethodService(name = "getTaskSize",description = "获取任务大小", auth = "getTaskSize")
    public int getTaskSize(RecordSet rs) {
        // Counts entries in the in-memory static map rather than stored records, so the figure
        // reflects only this process.
        return TaskUtil.taskMap.size();
    }

    /**
     * 获取任务详情
     * @param rs
     * @param jobName
     * @return
     */
    public Map<String, Object> getJobDetail(RecordSet rs,String jobName) {
        // Reads only five fields of the first match. An unknown name yields an empty map rather
        // than null.
        List<Map<String, Object>> jobList = rs.search(Filter.equal("name",jobName),
                Arrays.asList("name","model_name","service_name","status","last_execution_time"), 1, 0, "");
        if (jobList == null || jobList.size() == 0)
            return new HashMap<>();
        return jobList.get(0);
    }

}
