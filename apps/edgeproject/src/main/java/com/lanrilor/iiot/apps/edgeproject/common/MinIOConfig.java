package com.lanrilor.iiot.apps.edgeproject.common;

/**
 * minio 连接配置
 */
public class MinIOConfig {
    private final String endpoint;
    private final String accessKey;
    private final String secretKey;
    private final String bucket;

    /**
     * Values are kept exactly as passed, with no null or format check. All fields are final, so a
     * changed setting needs a new instance.
     */
    public MinIOConfig(String endpoint, String accessKey, String secretKey, String bucket) {
        this.endpoint = endpoint;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucket = bucket;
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

    public String getBucket() {
        return bucket;
    }
}
