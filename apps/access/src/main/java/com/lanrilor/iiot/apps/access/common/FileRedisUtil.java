/*
 * Keeps message files in three places: a local directory, object storage and a per-service Redis
 * index. save writes the content locally, uploads it through the meta_attachment putObject call,
 * then indexes measurement|name|key; read returns the local copy or downloads it from object
 * storage by key and caches it on disk; remove deletes the local copy and drops the index entry.
 * Only file names starting with "message" are indexed, and any other name makes save and remove
 * return false.
 */
package com.lanrilor.iiot.apps.access.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRedisUtil {
	private static final Logger logger = LoggerFactory.getLogger(FileRedisUtil.class);

	/**
	 * 往文件缓存存入数据
	 */
	public static boolean
	save(RecordSet rs, String dirPath, String fileName, String content, String measurement) {
		try {
			String filePath = dirPath + File.separator + fileName;
			FileUtils.writeStringToFile(new File(filePath), content, StandardCharsets.UTF_8);
			String minioBucketName = ConfigUtils.get("minio.bucketName");
			String key = "";
			try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
				Map<String, Object> upload = (Map<String, Object>) rs.getMeta()
					.get("meta_attachment")
					.call("putObject", fileInputStream, fileName, minioBucketName);
				// The key is the upload's name and storage key joined by |, e.g.
				// message_1.json|abc.
				key = upload.get("name") + "|" + upload.get("key");
				rs.getMeta().commit();
			}
			if(StringUtils.isBlank(key)||"|".equals(key)){
				return false;
			}
			// E.g. measurement temp gives temp|message_1.json|abc, the entry remove later deletes.
			String fileFlag = measurement + "|" + key;
			// 消息是否存入redis
			if (fileName.startsWith("message")){
				// The index key falls back to "server" when no service name is set, so save and
				// remove build the same key.
				String redisKey = StringUtils.isBlank(AccessConstant.CURRENT_SERVICE_NAME) ? String.format(AccessConstant.RedisKey.MESSAGE_FILE_KEY, "server"): String.format(AccessConstant.RedisKey.MESSAGE_FILE_KEY, AccessConstant.CURRENT_SERVICE_NAME);
				// saddOne
				rs.getMeta().get("redis_utils").call("saddOne", redisKey, System.currentTimeMillis(), fileFlag);
			} else{
				// 是否可以配置，不处理
				logger.error("接入服务-->不支持的文件：{}",fileName);
				return false;
			}
		} catch (Exception e) {
			// Any failure in writing, uploading or indexing returns false.
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * 从id文件缓存获取数据
	 */
	public static String read(RecordSet rs, String dirPath, String fileName,String fileKey) {
		String key=null;
		String filePath = dirPath + File.separator + fileName;
		File file = new File(filePath);
		// A local copy acts as a cache and skips the download.
		if(file.exists()){
			return FileUtils.readFileToString(file);
		}
		File parentDirectory = file.getParentFile();
		// Creates the directory so the downloaded object can be written there.
		if (!parentDirectory.exists()) {
			parentDirectory.mkdirs();
		}
		String minioEndpoint = ConfigUtils.get("minio.endpoint");
		String minioAccessKey = ConfigUtils.get("minio.accessKey");
		String minioSecretKey = ConfigUtils.get("minio.secretKey");
		String minioBucketName = ConfigUtils.get("minio.bucketName");
		OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);

		MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
		InputStream object = minioTemplate.getObject(minioBucketName, fileKey);
		// No object under fileKey: return null without creating the file.
		if(object == null){
			return null;
		}
		try {
			// Stores the object locally, so later reads are served from the file.
			FileUtils.copyInputStreamToFile(object, file);
			// 流已写入本地文件，从文件读取内容
			key = FileUtils.readFileToString(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return  key;
	}
	/**
	 * 从文件缓存删除数据
	 */
	public static boolean remove(RecordSet rs, String dirPath, String fileName, String fileKey, String measurement) {
		String filePath =dirPath + File.separator + fileName;
		try {
			File file = new File(filePath);
			// A missing local file is not an error; removal continues to the index.
			if (file.exists()) {
				FileUtils.delete(new File(filePath));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// This matches the entry save indexed only when fileName and fileKey equal the upload's
		// name and key.
		String fileFlag = measurement + "|" + fileName + "|" + fileKey;
		// 消息是否在redis
		if (fileName.startsWith("message")){
			String redisKey = StringUtils.isBlank(AccessConstant.CURRENT_SERVICE_NAME) ?  String.format(AccessConstant.RedisKey.MESSAGE_FILE_KEY, "server") : String.format(AccessConstant.RedisKey.MESSAGE_FILE_KEY, AccessConstant.CURRENT_SERVICE_NAME);
			// zrem
			rs.getMeta().get("redis_utils").call("zrem", redisKey, new String[]{fileFlag});
		} else {
			logger.error("接入服务-->不支持的文件：{}",fileName);
			return false;
		}
		return true;
	}

}
