/*
 * Returns a file's text, trying a local copy first and falling back to MinIO object storage. read
 * returns the contents of dirPath/fileName when that file exists. Otherwise it makes sure the
 * parent directory exists and builds a MinIO client from the endpoint, keys and bucket stored in
 * system configuration. It then creates the bucket if it is absent and reads the object named
 * fileKey. The local file name and the object key are separate arguments and need not match.
 */
package com.lanrilor.iiot.apps.edgedrive.common;

import com.lanrilor.iiot.apps.edgedrive.utils.SysConfigUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRedisUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileRedisUtil.class);

    public static String read(RecordSet rs, String dirPath, String fileName, String fileKey) {
        String filePath = dirPath + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            return FileUtils.readFileToString(file);
        }
        File parentDirectory = file.getParentFile();
        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }

        String minioEndpoint = SysConfigUtils.getByKey(rs, DriveConstant.KEY_MINIO_ENDPOINT);
        String minioAccessKey = SysConfigUtils.getByKey(rs, DriveConstant.KEY_MINIO_ACCESS_KEY);
        String minioSecretKey = SysConfigUtils.getByKey(rs, DriveConstant.KEY_MINIO_SECRET_KEY);
        // Only the bucket name has a fallback, "apps", used when its key is unset.
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, DriveConstant.KEY_MINIO_BUCKET_NAME, DriveConstant.DEFAULT_MINIO_BUCKET_NAME);
        OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);

        if (!minioTemplate.bucketExists(minioBucketName)) {
            minioTemplate.makeBucket(minioBucketName);
        }

        InputStream inputStream = minioTemplate.getObject(minioBucketName, fileKey);
        // A null stream makes read return null instead of text.
        if (inputStream == null) {
            return null;
        }
        return FileUtils.readFileToString(inputStream);
    }
}
