/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.utils;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files by key in buckets: on a MinIO/S3 server when an endpoint is set, otherwise in a local
 * folder (system property or setting {@code snest.file.dir}, default snest-files in java.io.tmpdir).
 */
public class MinioTemplate {
    private static final Map<String, MinioTemplate> INSTANCES = new ConcurrentHashMap<>();
    private final OssProperties props;
    private final MinioClient client;

    private MinioTemplate(OssProperties props) {
        this.props = props;
        String ep = props == null ? null : props.getEndpoint();
        this.client = ep == null || ep.trim().isEmpty() ? null
                : MinioClient.builder().endpoint(ep.trim()).credentials(props.getAccessKey(), props.getSecretKey()).build();
    }

    public static MinioTemplate getInstance(OssProperties props) {
        String key = props == null ? "" : props.getEndpoint() + "|" + props.getAccessKey();
        return INSTANCES.computeIfAbsent(key, k -> new MinioTemplate(props));
    }

    public static File localRoot() {
        return new File(ConfigUtils.getOrDefault("snest.file.dir", new File(System.getProperty("java.io.tmpdir"), "snest-files").getPath()));
    }

    private static File local(String bucket, String key) {
        File f = new File(new File(localRoot(), bucket == null ? "apps" : bucket), key);
        try {
            if (!f.getCanonicalPath().startsWith(localRoot().getCanonicalPath())) {
                throw new IllegalArgumentException("bad file key: " + key);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }

    public boolean bucketExists(String bucket) {
        try {
            return client == null ? new File(localRoot(), bucket).isDirectory()
                    : client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
        } catch (Exception e) {
            throw new IllegalStateException("cannot check bucket " + bucket + ": " + e.getMessage(), e);
        }
    }

    public void makeBucket(String bucket) {
        try {
            if (client == null) {
                new File(localRoot(), bucket).mkdirs();
            } else if (!client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) {
                client.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot make bucket " + bucket + ": " + e.getMessage(), e);
        }
    }

    /** Stores the stream under a new key (a generated id and the file name); returns the key. */
    public String putObject(InputStream in, String contentType, String fileName, String bucket) {
        String key = IdGenerator.nextId() + "/" + (fileName == null ? "file" : new File(fileName).getName());
        try (InputStream i = in) {
            if (client == null) {
                File f = local(bucket, key);
                f.getParentFile().mkdirs();
                Files.copy(i, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                makeBucket(bucket);
                client.putObject(PutObjectArgs.builder().bucket(bucket).object(key).stream(i, -1, 10 * 1024 * 1024)
                        .contentType(contentType == null ? "application/octet-stream" : contentType).build());
            }
            return key;
        } catch (Exception e) {
            throw new IllegalStateException("cannot store " + fileName + ": " + e.getMessage(), e);
        }
    }

    public InputStream getObject(String bucket, String key) {
        try {
            if (client == null) {
                return new FileInputStream(local(bucket, key));
            }
            return client.getObject(GetObjectArgs.builder().bucket(bucket).object(key).build());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + key + ": " + e.getMessage(), e);
        }
    }

    public void removeFile(String bucket, String key) {
        try {
            if (client == null) {
                Files.deleteIfExists(local(bucket, key).toPath());
            } else {
                client.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(key).build());
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot remove " + key + ": " + e.getMessage(), e);
        }
    }
}
