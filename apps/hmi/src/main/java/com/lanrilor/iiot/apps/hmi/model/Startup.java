/*
 * Prepares the HMI service at startup and logs at shutdown. Startup loads seed rows from a JSON
 * resource, creates each row whose id is not yet present in its target model, and then registers a
 * recurring checkStatus task. The seeding step runs first, so a failure there stops the task from
 * being registered.
 */
package com.lanrilor.iiot.apps.hmi.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动和停止
 *
 */
@Model(name = "iiot_hmi_startup", parent = "iiot_cache_model",type = Model.ModelType.Data, displayName = "hmi启动模型")
public class Startup extends BaseModel<Startup> {

	private static final Logger logger = LoggerFactory.getLogger(Startup.class);

	private static RecordSet logRs = null;

	/**
	 * 启动 定时任务 启动操作文件释放定时任务
	 */
	public void startUp(RecordSet rs) {
		logger.info("hmi服务启动开始");
		// 种子数据（hmi_config 配置行、种子图库组）：缺失时按随应用发布的数据补上
		initSeedData(rs);
		// The interval is 5 * 60 * 1000 = 300000 milliseconds, or five minutes.
		rs.getMeta().get("iiot_task_scheduler").call("cycle",
				"iiot_hmi_file_free.checkStatus", "iiot_hmi_file_free", "checkStatus", 5 * 60 * 1000, null);
	}

	private void initSeedData(RecordSet rs) {
		// The relative resource name resolves against Startup's package, so the JSON file must sit
		// beside this class on the classpath.
		try (InputStream in = Startup.class.getResourceAsStream("seed_data.json")) {
			Map<String, List<Map<String, Object>>> data = new ObjectMapper().readValue(in,
					new TypeReference<LinkedHashMap<String, List<Map<String, Object>>>>() {});
			for (Map.Entry<String, List<Map<String, Object>>> rows : data.entrySet()) {
				RecordSet target = rs.getMeta().get(rows.getKey());
				for (Map<String, Object> row : rows.getValue()) {
					// The id check lets restarts leave already-seeded rows untouched instead of
					// inserting duplicates.
					if (target.count(Filter.equal("id", row.get("id"))) == 0) {
						target.callSuper(null, "create", Collections.singletonList(row));
					}
				}
			}
		} catch (IOException e) {
			// Wrapped as unchecked so the read failure propagates out of startUp.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 停止 仅记录日志
	 */
	public void stop(RecordSet rs) {
		try {
			logger.info("hmi服务停止");
		} catch (Exception e) {
			logger.error("hmi服务停止失败：", e);
		}
	}

}
