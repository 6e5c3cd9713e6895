/*
 * Stores data files in three places and removes them again: save writes content to a local file
 * under dirPath, uploads it to a minio bucket chosen from the file name prefix and configuration,
 * then records a measurement|fileName|fileKey entry under a per-service Redis key. read returns
 * the local copy or, when that is absent, downloads the object by its key into the local path and
 * returns it. The remove variants delete the Redis entry, the local file and the minio object in
 * that order. They differ in whether the Redis result gates the other two steps and in how they
 * retry. Every method rebuilds the bucket name, Redis key and minio client from configuration on
 * each call, so the class keeps no state of its own.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import com.lanrilor.iiot.apps.datafabric.utils.CommonUtils;
import com.lanrilor.iiot.apps.datafabric.utils.SysConfigUtils;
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
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only. Every RecordSet method other than save hands rs.getMeta() on to a Meta
 * overload, while save reads its configuration from rs directly.
 */
public class FileRedisUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileRedisUtil.class);

    /**
     * 保存数据文件:
     * 将内容写入本地文件，再把文件存放到minio指定的桶中，
     * 并将minio返回的路径记录到Redis中
     *
     * @param rs          数据集合
     * @param dirPath     本地路径
     * @param fileName    文件名
     * @param content     文件内容
     * @param measurement 表名
     * @return 是否成功及fileFlag
     */
    public static Tuple<Boolean, String> save(RecordSet rs, String dirPath, String fileName, String content, String measurement) {
        // Any exception escaping the steps below, including one from the local write or the Redis
        // call, is logged by the outer catch and turned into (false, null).
        try {
            CommonUtils.setMetaIfNull();

            // 1. 保存文件到本地及minio
            String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");
            // Bucket choice by name prefix: error_store, then store, otherwise the general
            // minio.bucketName, each setting with its own default when unset.
            if (fileName.startsWith("error_store")) {
                minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.error-store.bucketName", "fabric-error-store");
            } else if (fileName.startsWith("store")) {
                minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.store.bucketName", "fabric-store");
            }
            // Forces a fabric- prefix on any name lacking the word: an unset minio.bucketName
            // gives apps, which becomes fabric-apps, while the defaults fabric-store and
            // fabric-error-store pass unchanged. read and the remove methods repeat this exact
            // derivation, so a file is found in the bucket it was saved to only while the
            // configuration stays the same.
            if (!minioBucketName.contains("fabric")) {
                minioBucketName = "fabric-" + minioBucketName;
            }
            // The local path is dirPath joined to fileName by the platform separator; read and the
            // remove methods rebuild the same path from the same arguments.
            String filePath = dirPath + File.separator + fileName;
            File file = new File(filePath);
            // The local copy is written before any upload is tried, and it stays on disk even when
            // every upload attempt fails.
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
            logger.info("FileRedisUtil 保存数据文件【{}】到【本地】成功", filePath);

            // Endpoint and credentials are read once here and reused by every retry below.
            String minioEndpoint =SysConfigUtils.getByKey(rs,"minio.endpoint");
            String accessKey = SysConfigUtils.getByKey(rs,"minio.accessKey");
            String secretKey = SysConfigUtils.getByKey(rs,"minio.secretKey");
            // fileKey stays null and flag stays false unless some putObject call returns without
            // throwing.
            String fileKey = null;
            boolean flag = false;
            // The upload consumes this stream, and try-with-resources closes it after the attempt,
            // which is why each retry below opens a new stream instead of reusing a partly read
            // one.
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                OssProperties ossProperties = new OssProperties(minioEndpoint,accessKey,secretKey,minioBucketName);
                // A client is obtained for this bucket on each attempt, and the bucket is created
                // when missing, so the first save into a new bucket does not fail on its absence.
                MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

                // 检查存储bucket是否存在
                if (!minioTemplate.bucketExists(minioBucketName)) {
                    // 不存在就创建存储bucket
                    minioTemplate.makeBucket(minioBucketName);
                }

                // 保存文件到minio
                fileKey = minioTemplate.putObject(fileInputStream, "application/json", fileName, minioBucketName);
                // Set only after putObject returns, so an exception from the existence check, the
                // bucket creation or the upload all lead into the retry loop.
                flag = true;
            } catch (Exception e) {
                // After the failed first attempt up to three more run, four in total, each
                // repeating the full open, check and upload sequence with no pause between them.
                logger.error("FileRedisUtil 传输数据文件【{}】至【minio】失败", fileName, e);
                // 重试3次
                for (int i = 0; i < 3; i++) {
                    // A fresh stream per retry, starting again from the first byte of the local
                    // file.
                    try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                        OssProperties ossProperties = new OssProperties(minioEndpoint,accessKey,secretKey,minioBucketName);
                        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

                        // 检查存储bucket是否存在
                        if (!minioTemplate.bucketExists(minioBucketName)) {
                            // 不存在就创建存储bucket
                            minioTemplate.makeBucket(minioBucketName);
                        }

                        // 保存文件到minio
                        fileKey = minioTemplate.putObject(fileInputStream, "application/json", fileName, minioBucketName);
                        flag = true;
                        // Leaves the loop at the first success, keeping the fileKey it returned.
                        break;
                    } catch (Exception e2) {
                        // Reset on every failed retry, so after the third failure flag is false
                        // and fileKey is not trusted.
                        flag = false;
                        logger.error("FileRedisUtil 第【{}】次重试传输数据文件【{}】至【minio】失败", i + 1, fileName, e2);
                    }
                }
            }
            // All four attempts failed: the local file remains, but nothing is written to Redis
            // and the caller gets (false, null).
            if (!flag) {
                return new Tuple<>(false, null);
            }
            logger.info("FileRedisUtil 保存数据文件【{}】到【minio】的桶【{}】成功", fileKey, minioBucketName);


            // 2. 缓存minio返回的路径到Redis
            String fileFlag = measurement + "|" + fileName + "|" + fileKey;
            // The fileFlag built just above is the member stored in Redis, and the remove methods
            // rebuild it from the same three values; for example measurement m1, file store_1.json
            // and key k give m1|store_1.json|k on both sides. The key depends on the prefix and
            // ends with the current service name, or with server when that name is blank, e.g.
            // iiot:datafabric:file:store:server.
            String key;
            if (fileName.startsWith("error_store")) {
                key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:error:store:%s", "server") : String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
            } else if (fileName.startsWith("store_")) {
                key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:store:%s", "server") : String.format("iiot:datafabric:file:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
            } else {
                // Only names starting with error_store or store_ get a Redis key; any other name
                // returns (false, null) here, after the local write and the upload above have
                // already happened.
                logger.error("FileRedisUtil 不支持的文件:【{}】", fileName);
                return new Tuple<>(false, null);
            }
            // Adds fileFlag under the key together with the current time in milliseconds; the
            // remove methods later take it out with zrem on the same key.
            FabricConstant.Rs.RS_REDIS.call("saddOne",key, System.currentTimeMillis(), fileFlag);
            logger.info("FileRedisUtil 保存数据文件【{}】到【redis】成功", fileFlag);
            // Callers receive fileFlag, which carries the measurement, name and key that remove
            // needs to find the entry again.
            return new Tuple<>(true, fileFlag);

        } catch (Exception e) {
            logger.error("FileRedisUtil 传输文件【{}】至【minio】异常", fileName, e);
        }
        // Reached only through the outer catch.
        return new Tuple<>(false, null);
    }

    /**
     * 读取数据文件
     *
     * @param fileName 文件名
     * @param fileKey  文件key
     * @return 从本地读取文件内容，本地文件不存在则去minio读取
     */
    public static String read(RecordSet rs, String dirPath, String fileName, String fileKey) {
        // Forwards to the Meta overload with the record set's meta.
        return read(rs.getMeta(), dirPath, fileName, fileKey);
    }
    /**
     * The local copy wins: if dirPath/fileName exists, its content is returned and minio is not
     * contacted. Otherwise the object fileKey is fetched from the bucket derived from fileName
     * exactly as in save, written to that local path and read back, so the next call for the same
     * file is served from disk.
     */
    public static String read(Meta meta, String dirPath, String fileName, String fileKey) {

        String minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.bucketName", "apps");
        if (fileName.startsWith("error_store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.error-store.bucketName", "fabric-error-store");
        } else if (fileName.startsWith("store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.store.bucketName", "fabric-store");
        }
        if (!minioBucketName.contains("fabric")) {
            minioBucketName = "fabric-" + minioBucketName;
        }
        String filePath = dirPath + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            return FileUtils.readFileToString(file);
        } else {
            // The parent directory is created up front so the downloaded object can be written to
            // the local path.
            File dirFile = file.getParentFile();
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        }

        String minioEndpoint =SysConfigUtils.getByKey(meta,"minio.endpoint");
        String accessKey = SysConfigUtils.getByKey(meta,"minio.accessKey");
        String secretKey = SysConfigUtils.getByKey(meta,"minio.secretKey");
        try {
            OssProperties ossProperties = new OssProperties(minioEndpoint,accessKey,secretKey,minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

            // 检查存储bucket是否存在
            if (!minioTemplate.bucketExists(minioBucketName)) {
                // 不存在就创建存储bucket
                minioTemplate.makeBucket(minioBucketName);
            }

            // A null stream is taken to mean the object is absent; null is returned and no local
            // file is written.
            InputStream is = minioTemplate.getObject(minioBucketName, fileKey);
            if (Objects.isNull(is)) {
                logger.error("FileRedisUtil从【minio】读数数据文件【{}】失败，文件不存在", fileKey);
                return null;
            }
            // The download is stored at the local path before its content is returned, and it then
            // becomes the local copy that later reads use and the remove methods delete.
            FileUtils.copyInputStreamToFile(is, file);
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            logger.error("FileRedisUtil 从【minio】读取数据文件发生异常", e);
            throw new AppException("从【minio】读取数据文件发生异常");
        }
    }

    /**
     * 可重试删除
     */
    public static boolean removeRetry(RecordSet rs, String dirPath, String measurement, String fileName, String fileKey) {
        // Retries remove once, immediately, when it returns false. remove returns false only for
        // an unsupported name prefix or when zrem removed nothing, and an exception thrown by
        // remove propagates without any retry.
        boolean flag = remove(rs.getMeta(), dirPath, measurement, fileName, fileKey);
        if (flag) {
            return flag;
        } else {
            logger.info("FileRedisUtil removeRetry 删除数据文件【{},{}】失败重试一次", fileKey, fileName);
            return remove(rs.getMeta(), dirPath, measurement, fileName, fileKey);
        }
    }

    /**
     * 删除数据文件，成功时返回true，失败时返回false
     *
     * @param measurement measurement
     * @param fileName    文件名
     * @param fileKey     文件key
     * @return boolean
     */
    public static boolean remove(RecordSet rs, String dirPath, String measurement, String fileName, String fileKey) {
        return remove(rs.getMeta(), dirPath, measurement, fileName, fileKey);
    }

    /**
     * removeNonResult deletes all three copies without reporting success; removeFile touches only
     * the local file and minio and leaves Redis alone.
     */
    public static void removeNonResult(RecordSet rs, String dirPath, String measurement, String fileName, String fileKey) {
        removeNonResult(rs.getMeta(), dirPath, measurement, fileName, fileKey);
    }

    public static void removeFile(RecordSet rs, String dirPath, String measurement, String fileName, String fileKey) {
        removeFile(rs.getMeta(), dirPath, measurement, fileName, fileKey);
    }

    /**
     * Redis acts as the gate: the local file and the minio object are deleted only when zrem
     * actually removed the fileFlag member, so a second call for a file already removed returns
     * false and deletes nothing. Returns true once the minio delete returns; a failure deleting
     * the local file is logged and does not change the result.
     */
    public static boolean remove(Meta meta, String dirPath, String measurement, String fileName, String fileKey) {
        // 1. 从redis中删除
        String fileFlag = measurement + "|" + fileName + "|" + fileKey;
        String key;
        if (fileName.startsWith("error_store")) {
            key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:error:store:%s", "server") : String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        } else if (fileName.startsWith("store_")) {
            key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:store:%s", "server") : String.format("iiot:datafabric:file:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        } else {
            logger.error("FileRedisUtil remove 不支持的文件:【{}】", fileName);
            return false;
        }
        // The member is passed inside a String array and must equal the fileFlag built by save,
        // with the same measurement, file name and key in the same order.
        Object object = FabricConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
        // zrem's reply is read as the count of removed members: 1 when the entry existed and 0
        // when it did not.
        Long flag = (Long) object;
        if (flag > 0) {
            logger.info("FileRedisUtil remove 从【redis】删除数据文件【{}】成功", fileFlag);

            // 2. 删除本地文件
            String minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.bucketName", "apps");
            if (fileName.startsWith("error_store")) {
                minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.error-store.bucketName", "fabric-error-store");
            } else if (fileName.startsWith("store")) {
                minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.store.bucketName", "fabric-store");
            }
            if (!minioBucketName.contains("fabric")) {
                minioBucketName = "fabric-" + minioBucketName;
            }
            // A missing local file is skipped without error, so deletion still goes on when no
            // local copy exists.
            String filePath = dirPath + File.separator + fileName;
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    FileUtils.delete(new File(filePath));
                }
                logger.info("FileRedisUtil remove 从【本地】删除数据文件【{}】成功", filePath);
            } catch (IOException e) {
                logger.error("FileRedisUtil remove 删除本地文件【{}】失败", filePath, e);
            }

            // 3. 删除minio中的文件
            String minioEndpoint =SysConfigUtils.getByKey(meta,"minio.endpoint");
            String accessKey = SysConfigUtils.getByKey(meta,"minio.accessKey");
            String secretKey = SysConfigUtils.getByKey(meta,"minio.secretKey");
            // The bucket is created here when absent, even though the call only deletes from it.
            OssProperties ossProperties = new OssProperties(minioEndpoint,accessKey,secretKey,minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            // 检查存储bucket是否存在
            if (!minioTemplate.bucketExists(minioBucketName)) {
                // 不存在就创建存储bucket
                minioTemplate.makeBucket(minioBucketName);
            }
            // Runs after the Redis entry has been removed; an exception here leaves that removal
            // in place and propagates to the caller.
            minioTemplate.removeFile(minioBucketName, fileKey);
            logger.info("FileRedisUtil remove 从【minio】的桶【{}】删除数据文件【{}】成功", minioBucketName, fileKey);
            return true;
        } else {
            logger.info("FileRedisUtil remove 从【redis】删除数据文件【{}】失败", fileFlag);
            return false;
        }
    }

    /**
     * Performs the same three deletions as remove, but the zrem result is only logged: the local
     * file and the minio object are deleted whether or not a Redis entry existed. An unsupported
     * name prefix still returns before anything is deleted.
     */
    public static void removeNonResult(Meta meta, String dirPath, String measurement, String fileName, String fileKey) {
        // 1. 从redis中删除
        String fileFlag = measurement + "|" + fileName + "|" + fileKey;
        String key;
        if (fileName.startsWith("error_store")) {
            key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:error:store:%s", "server") : String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        } else if (fileName.startsWith("store_")) {
            key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:store:%s", "server") : String.format("iiot:datafabric:file:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        } else {
            logger.error("FileRedisUtil removeNonResult 不支持的文件:【{}】", fileName);
            return;
        }
        Object object = FabricConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
        Long flag = (Long) object;
        // Either outcome falls through to the file deletions below.
        if (flag > 0) {
            logger.info("FileRedisUtil removeNonResult 从【redis】删除数据文件【{}】成功", fileFlag);
        } else {
            logger.info("FileRedisUtil removeNonResult 从【redis】删除数据文件【{}】失败", fileFlag);
        }

        // 2. 删除本地文件
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.bucketName", "apps");
        if (fileName.startsWith("error_store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.error-store.bucketName", "fabric-error-store");
        } else if (fileName.startsWith("store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.store.bucketName", "fabric-store");
        }
        if (!minioBucketName.contains("fabric")) {
            minioBucketName = "fabric-" + minioBucketName;
        }
        String filePath = dirPath + File.separator + fileName;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                FileUtils.delete(new File(filePath));
            }
            logger.info("FileRedisUtil removeNonResult 从【本地】删除数据文件【{}】成功", filePath);
        } catch (IOException e) {
            logger.error("FileRedisUtil removeNonResult 删除本地文件【{}】失败", filePath, e);
        }

        // 3. 删除minio中的文件
        String minioEndpoint =SysConfigUtils.getByKey(meta,"minio.endpoint");
        String accessKey = SysConfigUtils.getByKey(meta,"minio.accessKey");
        String secretKey = SysConfigUtils.getByKey(meta,"minio.secretKey");
        OssProperties ossProperties = new OssProperties(minioEndpoint,accessKey,secretKey,minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        // 检查存储bucket是否存在
        if (!minioTemplate.bucketExists(minioBucketName)) {
            // 不存在就创建存储bucket
            minioTemplate.makeBucket(minioBucketName);
        }
        minioTemplate.removeFile(minioBucketName, fileKey);
        logger.info("FileRedisUtil removeNonResult 从【minio】的桶【{}】删除数据文件【{}】成功", minioBucketName, fileKey);
    }

    /**
     * Deletes only the local file and the minio object; Redis is not touched, so any entry for the
     * file stays in place.
     */
    public static void removeFile(Meta meta, String dirPath, String measurement, String fileName, String fileKey) {
        // 1. 删除本地文件
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.bucketName", "apps");
        // With no prefix check in this method, a name outside error_store and store still gets the
        // general bucket, e.g. fabric-apps by default.
        if (fileName.startsWith("error_store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.error-store.bucketName", "fabric-error-store");
        } else if (fileName.startsWith("store")) {
            minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.store.bucketName", "fabric-store");
        }
        if (!minioBucketName.contains("fabric")) {
            minioBucketName = "fabric-" + minioBucketName;
        }
        String filePath = dirPath + File.separator + fileName;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                FileUtils.delete(new File(filePath));
            }
            logger.info("FileRedisUtil removeFile 从【本地】删除数据文件【{}】成功", filePath);
        } catch (IOException e) {
            logger.error("FileRedisUtil removeFile 删除本地文件【{}】失败", filePath, e);
        }

        // 2. 删除minio中的文件
        String minioEndpoint =SysConfigUtils.getByKey(meta,"minio.endpoint");
        String accessKey = SysConfigUtils.getByKey(meta,"minio.accessKey");
        String secretKey = SysConfigUtils.getByKey(meta,"minio.secretKey");
        OssProperties ossProperties = new OssProperties(minioEndpoint,accessKey,secretKey,minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        // 检查存储bucket是否存在
        if (!minioTemplate.bucketExists(minioBucketName)) {
            // 不存在就创建存储bucket
            minioTemplate.makeBucket(minioBucketName);
        }
        minioTemplate.removeFile(minioBucketName, fileKey);
        logger.info("FileRedisUtil removeFile 从【minio】的桶【{}】删除数据文件【{}】成功", minioBucketName, fileKey);
    }

    /**
     * 可重试删除
     */
    public static boolean removeByManualRetry(RecordSet rs, String dirPath, String measurement, String fileName, String fileKey) {
        // Like removeRetry, but it waits five seconds before its single retry.
        boolean flag = removeByManual(rs.getMeta(), dirPath, measurement, fileName, fileKey);
        if (flag) {
            return flag;
        } else {
            try {
                logger.info("FileRedisUtil removeByManualRetry 删除数据文件【{},{}】失败，5s后重试一次", fileKey, fileName);
                // Blocks the calling thread for 5000 ms.
                Thread.sleep(5000);
                return removeByManual(rs.getMeta(), dirPath, measurement, fileName, fileKey);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * 删除数据文件，成功时返回true，失败时返回false
     *
     * @param measurement measurement
     * @param fileName    文件名
     * @param fileKey     文件key
     * @return boolean
     */
    public static boolean removeByManual(RecordSet rs, String dirPath, String measurement, String fileName, String fileKey) {
        return removeByManual(rs.getMeta(), dirPath, measurement, fileName, fileKey);
    }

    /**
     * Follows the same steps and gating as remove; only the log messages differ.
     */
    public static boolean removeByManual(Meta meta, String dirPath, String measurement, String fileName, String fileKey) {
        // 1. 从redis中删除
        String fileFlag = measurement + "|" + fileName + "|" + fileKey;
        String key;
        if (fileName.startsWith("error_store")) {
            key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:error:store:%s", "server") : String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        } else if (fileName.startsWith("store_")) {
            key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:store:%s", "server") : String.format("iiot:datafabric:file:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        } else {
            logger.error("FileRedisUtil removeByManual 不支持的文件:【{}】", fileName);
            return false;
        }
        // Same fileFlag member and key scheme as save; a missing member yields 0 and the false
        // branch below.
        Object object = FabricConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
        Long flag = (Long) object;
        if (flag > 0) {
            logger.info("FileRedisUtil removeByManual 从【redis】删除数据文件【{}】成功", fileFlag);

            // 2. 删除本地文件
            String minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.bucketName", "apps");
            if (fileName.startsWith("error_store")) {
                minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.error-store.bucketName", "fabric-error-store");
            } else if (fileName.startsWith("store")) {
                minioBucketName = SysConfigUtils.getByKeyOrDefault(meta, "minio.store.bucketName", "fabric-store");
            }
            if (!minioBucketName.contains("fabric")) {
                minioBucketName = "fabric-" + minioBucketName;
            }
            String filePath = dirPath + File.separator + fileName;
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    FileUtils.delete(new File(filePath));
                }
                logger.info("FileRedisUtil removeByManual 从【本地】删除数据文件【{}】成功", filePath);
            } catch (IOException e) {
                logger.error("FileRedisUtil removeByManual 删除本地文件【{}】失败", filePath, e);
            }

            // 3. 删除minio中的文件
            String minioEndpoint =SysConfigUtils.getByKey(meta,"minio.endpoint");
            String accessKey = SysConfigUtils.getByKey(meta,"minio.accessKey");
            String secretKey = SysConfigUtils.getByKey(meta,"minio.secretKey");
            OssProperties ossProperties = new OssProperties(minioEndpoint,accessKey,secretKey,minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            // 检查存储bucket是否存在
            if (!minioTemplate.bucketExists(minioBucketName)) {
                // 不存在就创建存储bucket
                minioTemplate.makeBucket(minioBucketName);
            }
            // Returns true only after this delete completes.
            minioTemplate.removeFile(minioBucketName, fileKey);
            logger.info("FileRedisUtil removeByManual 从【minio】的桶【{}】删除数据文件【{}】成功", minioBucketName, fileKey);
            return true;
        } else {
            logger.info("FileRedisUtil removeByManual 从【redis】删除数据文件【{}】失败", fileFlag);
            return false;
        }
    }

}
