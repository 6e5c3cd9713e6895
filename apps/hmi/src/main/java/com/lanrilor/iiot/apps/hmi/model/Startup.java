package com.lanrilor.iiot.apps.hmi.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动和停止
 *
 */
@Model(name = "iiot_hmi_startup", parent = "iiot_cache_model",type = Model.ModelType.Data, displayName = "hmi启动模型")
public class Startup extends BaseModel<Startup> {

	/**
	 * Shared by all instances of this model.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Startup.class);

	/**
	 * Starts as null and nothing in this class assigns it.
	 */
	private static RecordSet logRs = null;

	/**
	 * 启动 定时任务 启动操作文件释放定时任务
	 */
	public void startUp(RecordSet rs) {
		logger.info("hmi服务启动开始");
		// Registers a recurring task that calls checkStatus on iiot_hmi_file_free. The period is 5
		// * 60 * 1000 = 300000 ms, which is five minutes.
		rs.getMeta().get("iiot_task_scheduler", new String[0]).call("cycle", new Object[]{
				"iiot_hmi_file_free.checkStatus", "iiot_hmi_file_free", "checkStatus", 5 * 60 * 1000, null
		});
	}

	/**
	 * 停止 仅记录日志
	 */
	public void stop(RecordSet rs) {
		// logger.info is the only call in this block, so the catch only handles a failure in
		// logging.
		try {
			logger.info("hmi服务停止");
		} catch (Exception e) {
			logger.error("hmi服务停止失败：", e);
		}
	}

}
