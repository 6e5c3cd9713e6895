/*
 * Stores text files both locally and in object storage, and registers each stored file under a
 * Redis key per service. Reading prefers the local copy and otherwise downloads the file and
 * caches it locally. The key is chosen by file-name prefix: names starting with "error_store" and
 * names starting with "store_" go to separate keys suffixed with the current service name, or with
 * "server" when that name is blank. Other names are rejected.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.engine.utils.Tuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件存储并在redis中登记文件标识
 */
public class FileRedisUtil {
    private static final Logger logger = LoggerFactory.getLogger(FileRedisUtil.class);

    /**
     * 添加文件
     */
    public static Tuple<Boolean, String> save(RecordSet rs, String dirName, String fileName, String content, String tableName) {
        try {
            // 1、将文件写入file
            String dirPath = dirName;
            String filePath = dirPath + File.separator + fileName;
            FileUtils.writeStringToFile(new File(filePath), content, StandardCharsets.UTF_8);

            // 2、将数据发送到文件服务器
            String minioBucketName = ConfigUtils.get("minio.bucketName");
            String flag;
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                // The freshly written local file is uploaded through meta_attachment's putObject
                // into the configured bucket. The returned name and key form the flag "name|key",
                // and the meta is committed before the stream closes.
                Map<String, Object> metaObj = (Map<String, Object>) rs.getMeta().get("meta_attachment").call("putObject", fileInputStream, fileName, minioBucketName);
                flag = metaObj.get("name") + "|" + metaObj.get("key");

                rs.getMeta().commit();
            }

            // A flag of "|" means name and key both came back empty. In that case nothing is
            // registered and (false, null) is returned, although the local file remains.
            if (StringUtils.isBlank(flag) || "|".equals(flag)) {
                return new Tuple<>(false, null);
            }

            // The member becomes "tableName|name|key", and this same string is what save returns
            // on success.
            flag = tableName + "|" + flag;

            // 3、发送到redis
            String key;
            // By this point the file has already been written and uploaded, so an unsupported name
            // returns false with both copies left in place.
            if (fileName.startsWith("error_store")) {
                if (StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME)) {
                    key = String.format("iiot:file:error:store:%s", "server");
                } else {
                    key = String.format("iiot:file:error:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
                }
            } else if (fileName.startsWith("store_")) {
                if (StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME)) {
                    key = String.format("iiot:file:store:%s", "server");
                } else {
                    key = String.format("iiot:file:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
                }
            } else {
                logger.error("接入服务-->不支持的文件：{}", fileName);
                return new Tuple<>(false, null);
            }
            // Registers the member under the chosen key, passing the current time in milliseconds
            // alongside it.
            rs.getMeta().get("redis_utils").call("saddOne", key, System.currentTimeMillis(), flag);

            return new Tuple<>(true, flag);
        } catch (Exception e) {
            // Any failure in the steps above, whether from I/O, a remote call or a cast, ends in
            // (false, null) after the stack trace is printed.
            e.printStackTrace();
            return new Tuple<>(false, null);
        }
    }

    public static String read(RecordSet rs, String dirName, String fileName, String flag) {
        String dirPath = dirName;
        String filePath = dirPath + File.separator + fileName;

        File file = new File(filePath);
        // A local hit is returned directly. On a miss, the parent directory is created so the
        // download below can be stored as a local copy.
        if (file.exists()) {
            // 返回该文件
            return FileUtils.readFileToString(file);
        } else {
            File fileDir = file.getParentFile();
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        }

        // 从minio拿
        try {
            String minioEndpoint = ConfigUtils.get("minio.endpoint");
            String minioAccessKey = ConfigUtils.get("minio.accessKey");
            String minioSecretKey = ConfigUtils.get("minio.secretKey");
            String minioBucketName = ConfigUtils.get("minio.bucketName");

            OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            // flag is used as the object name in the configured bucket. A null stream means there
            // is no such object and yields null.
            InputStream in = minioTemplate.getObject(minioBucketName, flag);

            // 如果不存在，返回null
            if (in == null) {
                return null;
            }

            // The content is written to the local path first and then read back, so the next read
            // of this file is served locally.
            FileUtils.copyInputStreamToFile(in, file);
            // 流已写入本地文件，从文件读取内容
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean remove(RecordSet rs, String dirName, String fileName, String flag, String tableName) {
        // 1、文件删除
        String dirPath = dirName;
        String filePath = dirPath + File.separator + fileName;
        try {
            File file = new File(filePath);
            // A missing local file is not an error. Only a failed delete returns false, and it
            // does so before Redis is touched.
            if (file.exists()) {
                FileUtils.delete(new File(filePath));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 2、redis删除
        flag = tableName + "|" + fileName + "|" + flag;
        String key;
        if (fileName.startsWith("error_store")) {
            if (StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME)) {
                key = String.format("iiot:file:error:store:%s", "server");
            } else {
                key = String.format("iiot:file:error:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
            }
        } else if (fileName.startsWith("store_")) {
            if (StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME)) {
                key = String.format("iiot:file:store:%s", "server");
            } else {
                key = String.format("iiot:file:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
            }
        } else {
            // The local file was already deleted above, so an unsupported name loses its local
            // copy but still returns false.
            logger.error("接入服务-->不支持的文件：{}", fileName);
            return false;
        }
        // zrem receives the member wrapped in a one-element array, and true is returned without
        // looking at its result.
        rs.getMeta().get("redis_utils").call("zrem", key, new String[]{flag});
        return true;
    }
}
