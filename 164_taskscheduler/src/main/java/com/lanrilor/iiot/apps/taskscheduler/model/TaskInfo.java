/*
 * Defines the stored task record that the scheduler keeps per job name, together with helper
 * services that operate on it. getJob finds a task by name or creates it. startTask and cancelTask
 * move it between statuses, and cancelTask also cancels its pending timer through the shared
 * TaskUtil.taskMap, keyed by record id. getTaskSize and getJobDetail report on that map and on a
 * single record.
 */
package com.lanrilor.iiot.apps.taskscheduler.model;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import io.netty.util.Timeout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * @description 任务详情模型
 */
@SDK.Model(name = "iiot_task_info",
        parent = "iiot_cache_model",
        type = SDK.Model.ModelType.Data,
        displayName = "任务详情")
public class TaskInfo extends Model {


    /**
     * The name is required, unique and indexed, so it identifies one task and getJob can look it
     * up by name alone.
     */
    static Property name = ((StringProperty) (Object) ((StringProperty) (Object) ((StringProperty) (Object) Property.String()
            .displayName("任务名称")).isRequired()).isUnique()).isDbIndex();
    static Property model_name = ((StringProperty) (Object) Property.String().displayName("模型名称")).isRequired();
    static Property service_name = ((StringProperty) (Object) Property.String().displayName("服务名称")).isRequired();
    /**
     * A newly created record takes "ready" as its status, because getJob's create call leaves
     * status unset.
     */
    static Property status = ((EnumProperty) (Object) Property.Enum().displayName("任务状态")).values(new HashMap<String, String>() {
        {
            put("ready", "准备中");//调度已经准备好
            put("executing", "执行中");//调度正在执行过程
            put("canceled", "已取消");  //调度执行过程被手动取消
            put("executed", "已完成"); //调度执行结束
        }
    }).defaultValue("ready");
    static Property last_execution_time = Property.Double().displayName("上次执行消耗时间");




    /**
     * Looks the task up by name with limit 1, offset 0 and no ordering. If none exists, it creates
     * one, so calling it again with the same name returns the same record and id.
     */
    public RecordSet getJob(RecordSet rs, String jobName, String modelName, String serviceName) {
        RecordSet job = rs.find(Filter.equal("name", jobName), 1, 0, "");
        if (!Objects.isNull(job) && job.any()) {
            return job;
        }

        return rs.create(new HashMap<String, Object>() {
            {
                put("name", jobName);
                put("model_name", modelName);
                put("service_name", serviceName);
            }
        });
    }


    public void startTask(RecordSet rs) {
        // Acts only when the set holds exactly one record; an empty or multi-record set is ignored
        // silently.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            rs.set("status", "executing");
        }
    }

    public void cancelTask(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {

            String id = rs.getId();
            // The key is the record id, the same key executeTask stores the Timeout under, so the
            // pending or next cycle firing is cancelled before the status changes.
            Timeout task = TaskUtil.taskMap.get(id);
            if (task != null) {
                task.cancel();
                TaskUtil.taskMap.remove(id );
            }
            rs.set("status", "canceled");
        }
    }

    @SDK.MethodService(name = "getTaskSize",
            description = "获取任务大小" ,
            auth = "getTaskSize" )
    public int getTaskSize(RecordSet rs){
        // Counts entries in the shared map. Entries are removed only by cancelTask.
        return TaskUtil.taskMap.size();
    }

    public Map<String,Object> getJobDetail(RecordSet rs, String jobName){
        List<Map<String, Object>> jobList = rs.search(Filter.equal("name", jobName),
                Arrays.asList("name", "model_name","service_name","status","last_execution_time"), 1, 0, "");
        // An empty or null search result yields an empty map instead of null.
        if (jobList!=null && jobList.size() != 0 ) {
            return jobList.get(0);
        }
        return new HashMap<>();
    }


}
