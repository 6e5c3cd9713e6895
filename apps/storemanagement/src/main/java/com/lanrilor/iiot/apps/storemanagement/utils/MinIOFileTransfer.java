/*
 * Moves local files into and out of one MinIO bucket, building a fresh client from the stored
 * endpoint and credentials on every call. Both operations first make sure the bucket exists,
 * creating it under a class-wide lock if it is missing. Upload then streams the file under a name
 * from CommonUtils.generateOssFileName and returns that name, and download copies the object with
 * a given key into a local file. Any failure, including the library's own exceptions, is rethrown
 * as StoreManagementException naming the endpoint, bucket and file.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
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
 * MinIO文件传输实现类
 *
 */
public class MinIOFileTransfer implements IFileTransfer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinIOFileTransfer.class);

    /**
     * Connection settings are fixed at construction; the client is rebuilt from them on each call,
     * so no client state is kept between calls.
     */
    private final String endpoint;
    private final String accessKey;
    private final String secretKey;
    private final String bucketName;

    public MinIOFileTransfer(String endpoint, String accessKey, String secretKey, String bucketName) {
        this.endpoint = endpoint;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucketName = bucketName;
    }

    @Override
    public String upload(File inFile) {
        String inFileName = inFile.getName();
        try {
            MinioClient minioClient = MinioClient.builder()
                    .endpoint(endpoint)
                    .credentials(accessKey, secretKey)
                    .build();

            // 确保存储桶存在
            boolean existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            // Double-checked creation: the unsynchronized check skips the lock in the usual case,
            // and the repeat check inside the class lock stops two threads in this JVM from both
            // calling makeBucket.
            if (!existsBucket) {
                synchronized (MinIOFileTransfer.class) {
                    existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
                    if (!existsBucket) {
                        minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
                    }
                }
            }

            String ossFileName = CommonUtils.generateOssFileName(inFile.getName());

            try (FileInputStream fis = new FileInputStream(inFile)) {
                // Passing the file length with part size -1 lets the MinIO library pick the part
                // size from the known object size.
                minioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket(bucketName)
                                .object(ossFileName)
                                .stream(fis, inFile.length(), -1)
                                .build()
                );
                LOGGER.info("上传文件【{}】至MinIO【{}】桶【{}】成功", inFileName, endpoint, bucketName);
                // The returned object key is what download takes as targetArchivePath to fetch
                // this file back from the same bucket.
                return ossFileName;
            }
        } catch (Exception e) {
            String msg = String.format("上传文件【%s】至MinIO【%s】桶【%s】失败", inFileName, endpoint, bucketName);
            throw new StoreManagementException(msg, e);
        }
    }

    @Override
    public void download(String targetArchivePath, File outFile) {
        try {
            MinioClient minioClient = MinioClient.builder()
                    .endpoint(endpoint)
                    .credentials(accessKey, secretKey)
                    .build();

            // 确保存储桶存在
            boolean existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            if (!existsBucket) {
                synchronized (MinIOFileTransfer.class) {
                    existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
                    if (!existsBucket) {
                        minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
                    }
                }
            }

            try (GetObjectResponse object = minioClient.getObject(GetObjectArgs.builder().bucket(bucketName).object(targetArchivePath).build())) {
                // A StoreManagementException raised here is caught by the outer catch and wrapped
                // again, so callers see it as the cause of the general download-failure exception.
                if (Objects.isNull(object)) {
                    String msg = String.format("从MinIO【%s】桶【%s】下载文件【%s】失败, 详情:\n空文件流",
                            endpoint, bucketName, targetArchivePath);
                    throw new StoreManagementException(msg);
                }

                // The response itself is the object's byte stream, and the try-with-resources
                // closes it once the copy returns.
                FileUtils.copyInputStreamToFile((InputStream) object, outFile);
                LOGGER.info("从MinIO【{}】桶【{}】下载文件【{}】成功", endpoint, bucketName, targetArchivePath);
            }
        } catch (Exception e) {
            String msg = String.format("从MinIO【%s】桶【%s】下载文件【%s】失败, 详情:\n", endpoint, bucketName, targetArchivePath);
            throw new StoreManagementException(msg, e);
        }
    }
}
