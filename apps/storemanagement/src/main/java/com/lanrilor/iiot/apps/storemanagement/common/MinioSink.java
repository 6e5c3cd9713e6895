package com.lanrilor.iiot.apps.storemanagement.common;

/**
 * MinIO 归档目标存储
 */
public class MinioSink implements DataSink {

    private final String endpoint;
    private final String accessKey;
    private final String secretKey;
    private final String bucketName;

    /**
     * The settings are stored as given, with no checks, and are only read back through the
     * getters.
     */
    public MinioSink(String endpoint, String accessKey, String secretKey, String bucketName) {
        this.endpoint = endpoint;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucketName = bucketName;
    }

    @Override
    public DataSinkType getType() {
        // The type is fixed, so callers can switch on it to know these MinIO settings are present.
        return DataSinkType.MINIO;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getBucketName() {
        return bucketName;
    }
}
