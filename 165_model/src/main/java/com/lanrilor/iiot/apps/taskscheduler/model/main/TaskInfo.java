/*
 * Stores one record per scheduled task under a unique name, with its status (ready, executing,
 * canceled, executed), timing, arguments and error. getJob finds or creates the record, and
 * startTask and cancelTask change its status. cancelTask also stops the in-memory timeout that
 * TaskUtil.taskMap holds under the record id. getTaskSize reads that in-memory map, while
 * getJobDetail reads the stored record.
 */
package com.lanrilor.iiot.apps.taskscheduler.model.main;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import io.netty.util.Timeout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Model(name = "iiot_task_info", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "任务详情")
public class TaskInfo  extends BaseModel<TaskInfo> {

    @Property(displayName = "任务名称", dataType = DataType.STRING, dbIndex = true, unique = true)
    @Validate.NotBlank
    private String name;

    @Property(displayName = "模型名称", dataType = DataType.STRING)
    @Validate.NotBlank
    private String model_name;

    @Property(displayName = "服务名称", dataType = DataType.STRING)
    @Validate.NotBlank
    private String service_name;

    @Property(displayName = "任务状态", dataType = DataType.SELECTION, defaultValue = "ready")
    @Selection(values = {
            @Option(label = "准备中", value = "ready"),
            @Option(label = "执行中", value = "executing"),
            @Option(label = "已取消", value = "canceled"),
            @Option(label = "已完成", value = "executed")
    })
    private String status;

    @Property(displayName = "任务开始时间", dataType = DataType.LONG)
    private Long start_time;

    @Property(displayName = "任务结束时间", dataType = DataType.LONG)
    private Long end_time;

    @Property(displayName = "任务执行入参", dataType = DataType.OBJECT)
    private Object input_args;

    @Property(displayName = "任务执行入参", dataType = DataType.OBJECT)
    private Object return_value;

    @Property(displayName = "异常信息", dataType = DataType.STRING)
    private String error_msg;

    @Property(displayName = "上次执行消耗时间", dataType = DataType.DOUBLE)
    private Double last_execution_time;

    /**
     * Looks up at most one record by name and creates one only when none exists. model_name and
     * service_name are used only on creation, so an existing record keeps its stored values even
     * if the arguments differ.
     */
    public RecordSet getJob(RecordSet recordSet, String name, String model_name, String service_name) {
        RecordSet jobInfo = recordSet.find(Filter.equal("name", name), 1, 0, "");
        if (Objects.isNull(jobInfo) || !jobInfo.any()) {
            jobInfo = recordSet.create(new HashMap<String, Object>() {{
                put("name", name);
                put("model_name", model_name);
                put("service_name", service_name);
            }});
        }
        return jobInfo;
    }

    public void startTask(RecordSet jobInfo){
        // Acts only on a set holding exactly one record; a null, empty or multi-record set is
        // ignored without error.
        if(Objects.isNull(jobInfo) || jobInfo.size() != 1) return;
        jobInfo.set("status", "executing");
    }

    public void cancelTask(RecordSet jobInfo){
        if(Objects.isNull(jobInfo) || jobInfo.size() != 1) return;
        String id = jobInfo.getId();
        // Timeouts are keyed by record id, and removing the entry after cancelling keeps
        // getTaskSize from counting it.
        Timeout timeout = TaskUtil.taskMap.get(id);
        if(timeout != null){
            timeout.cancel();
            TaskUtil.taskMap.remove(id);
        }
        // The status becomes canceled even when no timeout was registered for this id.
        jobInfo.set("status", "canceled");
    }

    @MethodService(name = "getTaskSize", description = "获取任务大小", auth = "getTaskSize")
    public int getTaskSize(RecordSet recordSet) {
        // Counts entries in the in-memory timeout map, not stored task records.
        return TaskUtil.taskMap.size();
    }

    public Map<String, Object> getJobDetail(RecordSet recordSet, String taskName) {
        List<Map<String, Object>> jobList = recordSet.search(Filter.equal("name", taskName), Arrays.asList("name", "model_name", "service_name", "status", "last_execution_time"), 1, 0, "");
        // An unknown task name gives an empty map rather than null, so callers need no null check
        // on the result.
        if (jobList == null || jobList.size() == 0) {
            return new HashMap<>();
        }
        return jobList.get(0);
    }

}
