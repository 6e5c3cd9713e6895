/*
 * Stores data files in MinIO, tracks them in Redis and keeps a copy on local disk. save writes the
 * bytes under dirPath, uploads them, and records an entry configId|fileName|fileKey under a
 * per-replica key and a per-config key; read serves the local copy or downloads it into dirPath;
 * remove deletes the local file, both Redis entries and the MinIO object. Bucket name, endpoint
 * and credentials are read from system config on every call, and each method creates the bucket if
 * it is absent. The flag string must be built the same way in save and remove for the Redis
 * entries to match.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.engine.utils.Tuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant.*;

public class FileRedisUtil {
    private static final Logger logger = LoggerFactory.getLogger(FileRedisUtil.class);

    /**
     * Returns (true, flag) on success and (false, null) on any failure; exceptions are caught and
     * logged instead of thrown.
     */
    public static Tuple<Boolean, String> save(RecordSet rs, String dirPath, String configId, String fileName, byte[] content) {

        try {
            String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, KEY_MINIO_BUCKET_NAME, DEFAULT_MINIO_BUCKET_NAME);
            // 写临时文件
            String filePath = dirPath + File.separator + fileName;
            // The local file is written first and read back for the upload; it is left in place
            // afterwards, so read can later serve it without going to MinIO.
            FileUtils.writeByteArrayToFile(new File(filePath), content);
            // 上传本地文件到minio
            boolean isSuccess = false;
            String fileKey = null;
            String minioEndpoint = SysConfigUtils.getByKey(rs, KEY_MINIO_ENDPOINT);
            String minioAccessKey = SysConfigUtils.getByKey(rs, KEY_MINIO_ACCESS_KEY);
            String minioSecretKey = SysConfigUtils.getByKey(rs, KEY_MINIO_SECRET_KEY);
            // First attempt; the input stream is reopened from the file on every attempt so each
            // one starts from the first byte.
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                OssProperties ossProperties = new OssProperties(
                        minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
                MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
                if (!minioTemplate.bucketExists(minioBucketName)) {
                    minioTemplate.makeBucket(minioBucketName);
                }
                fileKey = minioTemplate.putObject(fileInputStream, MINIO_FILE_TYPE, fileName, minioBucketName);
                isSuccess = true;
            } catch (Exception e) {
                logger.error("传输数据文件【{}】至【minio】失败", fileName, e);
                // 重试3次
                for (int i = 0; i < 3; i++) {
                    // Up to three retries after the first failure, four attempts in all; the loop
                    // stops at the first success, and isSuccess stays false only if every attempt
                    // failed.
                    try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                        OssProperties ossProperties = new OssProperties(
                                minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
                        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
                        if (!minioTemplate.bucketExists(minioBucketName)) {
                            minioTemplate.makeBucket(minioBucketName);
                        }
                        fileKey = minioTemplate.putObject(fileInputStream, MINIO_FILE_TYPE, fileName, minioBucketName);
                        isSuccess = true;
                        break;
                    } catch (Exception ex) {
                        isSuccess = false;
                        logger.error("第【{}】次重试传输数据文件【{}】至【minio】失败", i + 1, fileName, ex);
                    }
                }
            }
            // Nothing is written to Redis when no upload attempt succeeded.
            if (!isSuccess) {
                return new Tuple<>(false, null);
            }
            // 上传记录保存至redis
            String fileFlag = configId + "|" + fileName + "|" + fileKey;
            // For example configId c1, fileName a.bin and fileKey k give c1|a.bin|k; remove
            // rebuilds this same string to delete the entries.
            String key = String.format(RedisKey.FORWARD_FILE_KEY, CURRENT_REPLICA_NAME);
            // Both entries get the same score, the current time in milliseconds.
            long score = System.currentTimeMillis();
            DataServiceConstant.Rs.RS_REDIS.call("saddOne", key, score, fileFlag);
            String key2 = String.format(RedisKey.FORWARD_FILE_KEY2, configId);
            DataServiceConstant.Rs.RS_REDIS.call("saddOne", key2, score, fileFlag);
            return new Tuple<>(true, fileFlag);
        } catch (Exception e) {
            logger.error("传输文件【{}】至【minio】异常", fileName, e);
            return new Tuple<>(false, null);
        }

    }

    /**
     * Returns the local copy's bytes when present; otherwise downloads the object fileKey into
     * dirPath/fileName and reads that, so later calls hit the local copy. Returns null when MinIO
     * gives no stream.
     */
    public static byte[] read(Meta meta, String dirPath, String fileName, String fileKey) throws IOException {

        String minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, KEY_MINIO_BUCKET_NAME, DEFAULT_MINIO_BUCKET_NAME);
        // 判断本地是否有对应的文件
        String filePath = dirPath + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            return FileUtils.readFileToByteArray(file);
        } else {
            // 文件夹不存在，则创建文件夹
            File parentDirectory = file.getParentFile();
            if (!parentDirectory.exists()) {
                // Created ahead of the download so the target path can be written.
                parentDirectory.mkdirs();
            }
        }

        // 从minio中获取对应的文件
        String minioEndpoint = SysConfigUtils.getByKey(meta, KEY_MINIO_ENDPOINT);
        String minioAccessKey = SysConfigUtils.getByKey(meta, KEY_MINIO_ACCESS_KEY);
        String minioSecretKey = SysConfigUtils.getByKey(meta, KEY_MINIO_SECRET_KEY);

        try {
            OssProperties ossProperties = new OssProperties(
                    minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            if (!minioTemplate.bucketExists(minioBucketName)) {
                minioTemplate.makeBucket(minioBucketName);
            }
            InputStream inputStream = minioTemplate.getObject(minioBucketName, fileKey);
            if (Objects.isNull(inputStream)) {
                logger.error("从【minio】读数数据文件【{}】失败，文件不存在", fileKey);
                return null;
            }
            FileUtils.copyInputStreamToFile(inputStream, file);
            return FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            logger.error("从【minio】读取数据文件发生异常", e);
            throw new AppException("从【minio】读取数据文件发生异常");
        }

    }

    public static boolean remove(RecordSet rs, String dirPath, String forwardId, String fileName, String fileKey) {
        return remove(rs.getMeta(), dirPath, forwardId, fileName, fileKey);
    }

    /**
     * Returns false only when deleting the local file throws, and stops there; errors in the Redis
     * or MinIO steps are not caught, so they reach the caller as exceptions.
     */
    public static boolean remove(Meta meta, String dirPath, String forwardId, String fileName, String fileKey) {
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, KEY_MINIO_BUCKET_NAME, DEFAULT_MINIO_BUCKET_NAME);

        String filePath = dirPath + File.separator + fileName;

        // 删除本地文件
        try {
            File file = new File(filePath);
            // A missing local file is skipped, and the Redis and MinIO cleanup still runs.
            if (file.exists()) {
                FileUtils.delete(new File(filePath));
            }
        } catch (IOException e) {
            logger.error("删除本地文件【{}】失败", filePath, e);
            return false;
        }
        logger.info("从【本地】删除数据文件【{}】成功", filePath);

        // 删除redis中的记录（一份保存到当前副本中，另一份保存到外发配置中）
        String fileFlag = forwardId + "|" + fileName + "|" + fileKey;
        String key = String.format(RedisKey.FORWARD_FILE_KEY, CURRENT_REPLICA_NAME);
        // Clears both keys that save wrote, the per-replica one and the per-config one, with
        // forwardId in the place of configId.
        DataServiceConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
        String key2 = String.format(RedisKey.FORWARD_FILE_KEY2, forwardId);
        DataServiceConstant.Rs.RS_REDIS.call("zrem", key2, new String[]{fileFlag});
        logger.info("从【redis】删除数据文件【{}】成功", fileFlag);

        // 删除minio中的文件
        String minioEndpoint = SysConfigUtils.getByKey(meta, KEY_MINIO_ENDPOINT);
        String minioAccessKey = SysConfigUtils.getByKey(meta, KEY_MINIO_ACCESS_KEY);
        String minioSecretKey = SysConfigUtils.getByKey(meta, KEY_MINIO_SECRET_KEY);

        OssProperties ossProperties = new OssProperties(
                minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        // As in the other methods, the bucket is created if absent before the object is removed.
        if (!minioTemplate.bucketExists(minioBucketName)) {
            minioTemplate.makeBucket(minioBucketName);
        }
        minioTemplate.removeFile(minioBucketName, fileKey);
        logger.info("从【minio】的桶【{}】删除数据文件【{}】成功", minioBucketName, fileKey);

        return true;
    }
}
