/*
 * Moves archive files to and from an S3-compatible object store through the MinIO client, using
 * the endpoint, credentials and bucket given at construction. Each upload or download builds a new
 * client and makes sure the bucket exists before transferring. Upload streams a local file under a
 * key from CommonUtils.generateOssFileName and returns that key. Download writes the named object
 * to a local file. Any exception along the way is wrapped in a DataArchiveException that names the
 * file, endpoint and bucket.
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
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsS3FileTransfer implements IFileTransfer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsS3FileTransfer.class);

    private final String endpoint;
    private final String accessKey;
    private final String secretKey;
    private final String bucketName;

    public AwsS3FileTransfer(String endpoint, String accessKey, String secretKey, String bucketName) {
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

            // The bucket check is repeated inside a lock on the class, so two threads in this JVM
            // that both see it missing create it only once. The lock does not reach other
            // processes.
            boolean existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            if (!existsBucket) {
                synchronized (AwsS3FileTransfer.class) {
                    existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
                    if (!existsBucket) {
                        minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
                    }
                }
            }

            // The stored object's key comes from this generated name rather than the local file
            // name, and it is the value upload returns.
            String ossFileName = CommonUtils.generateOssFileName(inFile.getName());
            // try-with-resources closes the file stream whether putObject succeeds or throws.
            try (FileInputStream fis = new FileInputStream(inFile)) {
                // The object size is taken from inFile.length(). Passing -1 as the part size
                // leaves part sizing to the client.
                minioClient.putObject(PutObjectArgs.builder()
                    .bucket(bucketName)
                    .object(ossFileName)
                    .stream(fis, inFile.length(), -1)
                    .build());

                LOGGER.info("上传文件【{}】至AwsS3【{}】桶【{}】成功", inFileName, endpoint, bucketName);
                return ossFileName;
            }
        } catch (Exception e) {
            String msg = String.format("上传文件【%s】至AwsS3【%s】桶【%s】失败", inFileName, endpoint, bucketName);
            throw new DataArchiveException(msg, e);
        }
    }

    @Override
    public void download(String targetArchivePath, File outFile) {
        try {
            MinioClient minioClient = MinioClient.builder()
                .endpoint(endpoint)
                .credentials(accessKey, secretKey)
                .build();

            // A missing bucket is created here too, using the same double-checked lock as upload.
            boolean existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            if (!existsBucket) {
                synchronized (AwsS3FileTransfer.class) {
                    existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
                    if (!existsBucket) {
                        minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
                    }
                }
            }

            try (GetObjectResponse object = minioClient.getObject(GetObjectArgs.builder().bucket(bucketName).object(targetArchivePath).build())) {
                // This exception is caught by the outer catch below and wrapped again in a
                // DataArchiveException.
                if (Objects.isNull(object)) {
                    String msg = String.format("从AwsS3【%s】桶【%s】下载文件【%s】失败, 详情:\n%s", endpoint, bucketName, targetArchivePath, "空文件流");
                    throw new DataArchiveException(msg);
                }

                // The response stream is closed by try-with-resources once the copy finishes or
                // fails.
                FileUtils.copyInputStreamToFile(object, outFile);
                LOGGER.info("从AwsS3【{}】桶【{}】下载文件【{}】成功", endpoint, bucketName, targetArchivePath);
            }
        } catch (Exception e) {
            // The caught exception is kept as the cause, so the original client or IO error stays
            // visible to callers.
            String msg = String.format("从AwsS3【%s】桶【%s】下载文件【%s】失败, 详情:\n", endpoint, bucketName, targetArchivePath);
            throw new DataArchiveException(msg, e);
        }
    }

}
