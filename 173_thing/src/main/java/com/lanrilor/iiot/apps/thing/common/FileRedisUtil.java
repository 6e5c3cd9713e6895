/*
 * Keeps each data file in three places that stay in step: a local file under a directory the
 * caller gives, an object in a MinIO bucket chosen by the file-name prefix, and an entry in a
 * Redis key for the current service. The entry is the string measurement|fileName|fileKey, where
 * fileKey is the value the upload returns. read and remove must therefore get the same
 * measurement, name and key that save used. save writes the file locally, uploads it, then
 * registers it in Redis. read prefers the local copy and downloads only when it is missing, while
 * remove undoes the local file, then the Redis entry, then the MinIO object.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.iiot.apps.thing.utils.CommonUtils;
import com.lanrilor.iiot.apps.thing.utils.SysConfigUtils;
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
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRedisUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileRedisUtil.class);

    /**
     * Returns (true, fileFlag) only when the upload succeeds and the name is a supported kind.
     * Every failure, including any exception, is logged and returned as (false, null) instead of
     * being thrown.
     */
    public static Tuple<Boolean, String> save(RecordSet rs, String dirPath, String fileName, String content, String measurement) {
        boolean isSaveFileSuccess;
        try {
            // minio信息
            CommonUtils.setMetaIfNull();
            // The bucket follows the prefix: error_store uses the error-store bucket, any other
            // name starting with store uses the store bucket, and all other names use apps. Each
            // bucket has its own config key and default; for example, store_1.json reads
            // minio.store.bucketName and falls back to store.
            String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");
            if (fileName.startsWith("error_store")) {
                minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.error-store.bucketName", "error-store");
            } else if (fileName.startsWith("store")) {
                minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.store.bucketName", "store");
            }

            String filePath = dirPath + File.separator + fileName;
            // The content goes to disk first and the upload streams from that file, so the local
            // copy exists even when every upload attempt fails.
            FileUtils.writeStringToFile(new File(filePath), content, StandardCharsets.UTF_8);

            // 传输服务
            String fileKey = null;
            String minioEndpoint = SysConfigUtils.getByKey(rs, "minio.endpoint");
            String minioAccessKey = SysConfigUtils.getByKey(rs, "minio.accessKey");
            String minioSecretKey = SysConfigUtils.getByKey(rs, "minio.secretKey");
            // Client setup and the bucket check sit inside the try, so a connection or bucket
            // error counts as a failed attempt and leads to the retries.
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
                MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

                // 不存在就创建bucket
                if (!minioTemplate.bucketExists(minioBucketName)) {
                    minioTemplate.makeBucket(minioBucketName);
                }

                String filename = fileName;
                fileKey = minioTemplate.putObject(fileInputStream, "application/json", filename, minioBucketName);
                isSaveFileSuccess = true;
            } catch (Exception e) {
                logger.error("传输数据文件【{}】至【minio】失败", fileName, e);
                isSaveFileSuccess = false;

                // 重试
                for (int i = 0; i < 3; i++) {
                    try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                        OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
                        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

                        // 不存在就创建bucket
                        if (!minioTemplate.bucketExists(minioBucketName)) {
                            minioTemplate.makeBucket(minioBucketName);
                        }

                        String filename = fileName;
                        fileKey = minioTemplate.putObject(fileInputStream, "application/json", filename, minioBucketName);
                        isSaveFileSuccess = true;
                        break;
                    } catch (Exception ex) {
                        isSaveFileSuccess = false;
                        logger.error("第【{}】次重试传输数据文件【{}】至【minio】失败", i + 1, fileName, ex);
                    }
                }
            }

            if (!isSaveFileSuccess) {
                // 存放到minio失败，直接返回
                return new Tuple<>(false, null);
            }

            // Example: measurement temp, file store_1.json and returned key k1 give
            // temp|store_1.json|k1.
            String fileFlag = measurement + "|" + fileName + "|" + fileKey;

            // 文件加入到redis
            String key;
            // This test needs store_ where the bucket choice needed only store, and any other name
            // returns (false, null) after the file was already written and uploaded. A blank
            // CURRENT_SERVICE_NAME becomes server, giving for example iiot:file:store:server.
            if (fileName.startsWith("error_store")) {
                key = StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:file:error:store:%s", "server") : String.format("iiot:file:error:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
            } else if (fileName.startsWith("store_")) {
                key = StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:file:store:%s", "server") : String.format("iiot:file:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
            } else {
                logger.error("不支持的文件:【{}】", fileName);
                return new Tuple<>(false, null);
            }
            // The current time in milliseconds is passed along with the flag, and remove later
            // deletes that same flag from the same key with zrem.
            ThingConstant.Rs.RS_REDIS.call("saddOne", key, System.currentTimeMillis(), fileFlag);
            return new Tuple<>(true, fileFlag);
        } catch (Exception e) {
            logger.error("传输文件【{}】至【minio】异常", fileName, e);
            return new Tuple<>(false, null);
        }
    }

    /**
     * Returns the text of the local copy under dirPath if it exists. Otherwise it fetches the
     * object by fileKey, writes it to that path and reads it back, so later reads stay local.
     * Returns null when MinIO gives no stream; an IOException becomes an AppException, and other
     * runtime errors propagate.
     */
    public static String read(RecordSet rs, String dirPath, String fileName, String fileKey) {
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");
        if (fileName.startsWith("error_store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.error-store.bucketName", "error-store");
        } else if (fileName.startsWith("store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.store.bucketName", "store");
        }

        String filePath = dirPath + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            return FileUtils.readFileToString(file);
        } else {
            // The parent directory must exist before the downloaded stream can be copied into the
            // file.
            File parentDirectory = file.getParentFile();
            if (!parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
            String minioEndpoint = SysConfigUtils.getByKey(rs, "minio.endpoint");
            String minioAccessKey = SysConfigUtils.getByKey(rs, "minio.accessKey");
            String minioSecretKey = SysConfigUtils.getByKey(rs, "minio.secretKey");
            try {
                OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
                MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

                // 不存在就创建bucket
                if (!minioTemplate.bucketExists(minioBucketName)) {
                    minioTemplate.makeBucket(minioBucketName);
                }

                InputStream inputStream = minioTemplate.getObject(minioBucketName, fileKey);
                if (Objects.isNull(inputStream)) {
                    logger.error("从【minio】读数数据文件【{}】失败，文件不存在", fileKey);
                    return null;
                }
                FileUtils.copyInputStreamToFile(inputStream, file);
                return FileUtils.readFileToString(file);
            } catch (IOException e) {
                logger.error("从【minio】读取数据文件发生异常", e);
                throw new AppException("从【minio】读取数据文件发生异常");
            }
        }
    }

    /**
     * Runs in the order local file, Redis entry, MinIO object. A failed local delete returns false
     * before Redis or MinIO is touched, and an unsupported name returns false after the local file
     * is already deleted. Errors from the Redis and MinIO calls are not caught here.
     */
    public static boolean remove(RecordSet rs, String dirPath, String measurement, String fileName, String fileKey) {
        // minio信息
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");
        if (fileName.startsWith("error_store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.error-store.bucketName", "error-store");
        } else if (fileName.startsWith("store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.store.bucketName", "store");
        }

        // 从本地移除
        String filePath = dirPath + File.separator + fileName;
        try {
            File file = new File(filePath);
            // A missing local file is not treated as an error, so a file held only in MinIO can
            // still be removed.
            if (file.exists()) {
                FileUtils.delete(new File(filePath));
            }
        } catch (IOException e) {
            logger.error("删除本地文件【{}】失败", filePath, e);
            return false;
        }
        logger.info("从【本地】删除数据文件【{}】成功", filePath);

        // 从redis移除
        String fileFlag = measurement + "|" + fileName + "|" + fileKey;
        String key;
        if (fileName.startsWith("error_store")) {
            key = StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:file:error:store:%s", "server") : String.format("iiot:file:error:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
        } else if (fileName.startsWith("store_")) {
            key = StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:file:store:%s", "server") : String.format("iiot:file:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
        } else {
            logger.error("不支持的文件:【{}】", fileName);
            return false;
        }
        ThingConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
        logger.info("从【redis】删除数据文件【{}】成功", fileFlag);

        // 从minio移除
        String minioEndpoint = SysConfigUtils.getByKey(rs, "minio.endpoint");
        String minioAccessKey = SysConfigUtils.getByKey(rs, "minio.accessKey");
        String minioSecretKey = SysConfigUtils.getByKey(rs, "minio.secretKey");
        OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

        // 不存在就创建bucket
        if (!minioTemplate.bucketExists(minioBucketName)) {
            minioTemplate.makeBucket(minioBucketName);
        }

        // true follows as soon as removeFile returns, and its outcome is not checked.
        minioTemplate.removeFile(minioBucketName, fileKey);
        logger.info("从【minio】的桶【{}】删除数据文件【{}】成功", minioBucketName, fileKey);
        return true;
    }

}
