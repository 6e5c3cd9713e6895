/*
 * Deletes one archived object from a MinIO bucket for a cold-data expiry archive instance. The
 * datasource map supplies the endpoint, keys and bucket name, which build a MinioTemplate on each
 * call. The bucket is created if it is missing, and then the object at the target path is removed.
 * Any failure is rethrown with the instance id and path.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinioExpireArchiveTaskExecutor implements IColdExpireArchiveTaskExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(MinioExpireArchiveTaskExecutor.class);

	/**
	 * Only its "id" entry is read, for log and error messages.
	 */
	private final Map<String, Object> instance;
	private final Map<String, Object> datasource;
	private final String targetArchivePath;

	public MinioExpireArchiveTaskExecutor(Map<String, Object> instance, Map<String, Object> datasource, String targetArchivePath) {
		this.instance = instance;
		this.datasource = datasource;
		this.targetArchivePath = targetArchivePath;
	}

	/**
	 * Synchronized on this executor, so overlapping calls on the same object run one at a time.
	 */
	@Override
	public synchronized void dataDelete() {
		String instanceId = MapUtils.getString(instance, "id");

		try {
			String endpoint = MapUtils.getString(datasource, "endpoint");
			String accessKey = MapUtils.getString(datasource, "access_key");
			String secretKey = MapUtils.getString(datasource, "secret_key");
			String bucketName = MapUtils.getString(datasource, "bucket_name");
			OssProperties ossProperties = new OssProperties(endpoint, accessKey, secretKey, bucketName);
			MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
			// Runs even when the path is blank, so a missing bucket is still created.
			if (!minioTemplate.bucketExists(bucketName)) {
				minioTemplate.makeBucket(bucketName);
			}

			// A null or blank path skips removal and logging, and the method returns normally.
			if (StringUtils.isNotBlank(targetArchivePath)) {
				minioTemplate.removeFile(bucketName, targetArchivePath);
				LOGGER.info("冷数据过期归档实例【{}】针对文件【{}】清理成功", instanceId, targetArchivePath);
			}
		} catch (Exception e) {
			// Bucket checks, bucket creation and removal failures all land here, with the original
			// exception kept as the cause.
			throw new StoreManagementException(String.format("冷数据过期归档实例【%s】针对文件【%s】清理失败", instanceId, targetArchivePath), e);
		}
	}
}
