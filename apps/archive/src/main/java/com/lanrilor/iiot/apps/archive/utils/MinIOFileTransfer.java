/*
 * Stores archive files as objects in a MinIO bucket and reads them back. Each call builds its own
 * MinioClient from the stored endpoint and credentials, makes sure the bucket exists (creating it
 * under a class-wide lock if not), then puts or gets a single object. Upload returns a generated
 * object name, and download expects that name as targetArchivePath. Failures inside the try blocks
 * are wrapped in DataArchiveException naming the endpoint, bucket and file.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.snest.engine.utils.FileUtils;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传、下载MinIO文件
 *
 */
public class MinIOFileTransfer implements IFileTransfer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinIOFileTransfer.class);

    private final String endpoint;
    private final String accessKey;
    private final String secretKey;
    private final String bucketName;

    public MinIOFileTransfer(String endpoint, String accessKey, String secretKey, String bucketName) {
        this.endpoint = endpoint;         // 如: http://[ip]:[port]
        this.accessKey = accessKey;       // 如: admin
        this.secretKey = secretKey;       // 如: password
        this.bucketName = bucketName;     // 如: bucket
    }

    @Override
    public String upload(File inFile) {
        // Read before the try, so a null inFile raises NullPointerException instead of
        // DataArchiveException.
        final String inFileName = inFile.getName();
        try {
            // A new client per call means calls share nothing except the class lock used for
            // bucket creation.
            MinioClient minioClient =
                    MinioClient.builder()
                            .endpoint(endpoint)
                            .credentials(accessKey, secretKey)
                            .build();

            boolean existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            if (!existsBucket) {
                // Rechecked under the lock because another thread may have made the bucket after
                // the first check; makeBucket on an existing bucket fails, which would end up as
                // an upload failure.
                synchronized (MinIOFileTransfer.class) {
                    existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
                    if (!existsBucket) {
                        // 如果MinIO没有该bucket，则创建bucket
                        minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
                    }
                }
            }

            // The object key is produced by CommonUtils from the file name; it is what this method
            // returns, and callers need it to download the object later.
            final String ossFileName = CommonUtils.generateOssFileName(inFile.getName());
            try (final FileInputStream fis = new FileInputStream(inFile)) {
                // The object size is taken from inFile.length(). A part size of -1 lets the MinIO
                // client choose its own part size.
                minioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket(bucketName)
                                .object(ossFileName)
                                .stream(fis, inFile.length(), -1)
                                .build()
                );
                LOGGER.info("上传文件【{}】至MinIO【{}】桶【{}】成功", inFileName, endpoint, bucketName);
                return ossFileName;
            }
        } catch (Exception e) {
            final String msg = String.format("上传文件【%s】至MinIO【%s】桶【%s】失败", inFileName, endpoint, bucketName);
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public void download(String targetArchivePath, File outFile) {
        try {
            MinioClient minioClient =
                    MinioClient.builder()
                            .endpoint(endpoint)
                            .credentials(accessKey, secretKey)
                            .build();

            // 校验桶是否存在，不存在则创建
            boolean existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            if (!existsBucket) {
                // Download also makes the bucket when missing; getObject on a freshly created
                // empty bucket then fails and is reported as a download failure.
                synchronized (MinIOFileTransfer.class) {
                    existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
                    if (!existsBucket) {
                        // 如果MinIO没有该bucket，则创建bucket
                        minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
                    }
                }
            }

            // 获取目标文件并写入本地文件
            GetObjectResponse response = minioClient.getObject(
                    GetObjectArgs.builder()
                            .bucket(bucketName)
                            .object(targetArchivePath)
                            .build());
            // try-with-resources closes the response whether the copy succeeds or fails.
            try (final InputStream is = response) {
                // This exception is caught by the outer catch and wrapped again, so callers see
                // the generic download message with it as the cause.
                if (Objects.isNull(is)) {
                    final String msg =
                            String.format("从MinIO【%s】桶【%s】下载文件【%s】失败, 详情:\n空文件流", endpoint, bucketName, targetArchivePath);
                    throw new DataArchiveException(msg);
                }
                FileUtils.copyInputStreamToFile(is, outFile);
                LOGGER.info("从MinIO【{}】桶【{}】下载文件【{}】成功", endpoint, bucketName, targetArchivePath);
            }
        } catch (Exception e) {
            final String msg = String.format("从MinIO【%s】桶【%s】下载文件【%s】失败, 详情:\n", endpoint, bucketName, targetArchivePath);
            throw new DataArchiveException(msg, e);
        }
    }
}
