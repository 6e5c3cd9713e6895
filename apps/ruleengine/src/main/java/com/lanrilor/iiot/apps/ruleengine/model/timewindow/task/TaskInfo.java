/*
 * Defines the stored record for a scheduled job: a unique name, the target model and service, a
 * lifecycle status, timing fields, the arguments and the last error. The scheduler calls its
 * methods on this model's records. getJob finds or creates the record by name. startTask and
 * cancelTask change the status, and cancelTask also cancels and removes the job's pending timer
 * handle in TaskUtil.taskMap, which is keyed by record id.
 */
package com.lanrilor.iiot.apps.ruleengine.model.timewindow.task;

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
 * 数据编织任务调度-调度任务信息
 */
@SDK.Model(name = "iiot_time_window_task_info", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName =
        "任务详情")
public class TaskInfo extends Model {
	// 任务名称ID
	static Property name = Property.String().displayName("任务名称").isRequired().isUnique().isDbIndex();
	static Property model_name = Property.String().displayName("模型名称").isRequired();
	static Property service_name = Property.String().displayName("服务名称").isRequired();
	/**
	 * Status starts as ready, the default on creation. It becomes executing when the job is
	 * scheduled, executed after a successful run, or canceled through cancelTask.
	 */
	static Property status = Property.Enum().displayName("任务状态").values(new HashMap<String, String>() {{
		put("ready", "准备中");
		put("executing", "执行中");
		put("canceled", "已取消");
		put("executed", "已完成");
	}}).defaultValue("ready");
	// 任务开始时间
	static Property start_time = Property.Long().displayName("任务开始时间");
	// 任务结束时间
	static Property end_time = Property.Long().displayName("任务结束时间");
	// 任务执行的入参
	static Property input_args = Property.Object(Objects.class).displayName("任务执行入参");
	// 任务执行的返回值
	static Property return_value = Property.Object(Objects.class).displayName("任务执行返回值");
	// 异常信息
	static Property error_msg = Property.String().displayName("异常信息");
	// 上次执行的消耗时间
	static Property last_execution_time = Property.Double().displayName("上次执行消耗时间");
	
	
	public RecordSet getJob(RecordSet rs, String jobName, String modelName, String serviceName) {
		// name is unique, so at most one record can match. A record created from only name, model
		// and service keeps status at its ready default.
		RecordSet job = rs.find(Filter.equal("name", jobName), 1, 0, "");
		if (!Objects.isNull(job) && job.any()) {
			return job;
		} else {
			return rs.create(new HashMap<String, Object>() {{
				put("name", jobName);
				put("model_name", modelName);
				put("service_name", serviceName);
			}});
		}
	}
	
	public void startTask(RecordSet rs){
		// Acts only on a set holding exactly one record; a null, empty or multi-record set is
		// ignored without error.
		if (Objects.isNull(rs) || rs.size() != 1){
			return;
		}
		rs.set("status", "executing");
	}
	
	public void cancelTask(RecordSet rs){
		if (Objects.isNull(rs) || rs.size() != 1){
			return;
		}
		String id = rs.getId();
		// The pending timeout is cancelled before the status is written, so a waiting run no
		// longer fires. A run already handed to the pool still checks the status and stops on
		// canceled.
		Timeout task = TaskUtil.taskMap.get(id);
		if (task != null) {
			task.cancel();
			TaskUtil.taskMap.remove(id);
		}
		rs.set("status", "canceled");
	}
	
	@SDK.MethodService(name = "getTaskSize",description = "获取任务大小", auth = "getTaskSize")
	public int getTaskSize(RecordSet rs) {
		// Counts pending timer entries across all jobs, not only the records in rs.
		return TaskUtil.taskMap.size();
	}
	
	public Map<String, Object> getJobDetail(RecordSet rs, String jobName){
		// Returns only the five listed fields of the first match, or an empty map when no job has
		// that name.
		List<Map<String, Object>> jobList = rs.search(Filter.equal("name", jobName), Arrays.asList("name", "model_name", "service_name", "status", "last_execution_time"), 1, 0, "");
		if (jobList == null || jobList.size() == 0){
			return new HashMap<>();
		} else {
			return jobList.get(0);
		}
	}
	
}
