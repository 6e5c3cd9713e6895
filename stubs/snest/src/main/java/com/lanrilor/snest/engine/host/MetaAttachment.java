/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.host;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Host model meta_attachment: a stored file (MinIO when minio.endpoint is set, else a local folder) and its record. */
@SDK.Model(name = "meta_attachment", displayName = "附件", type = SDK.Model.ModelType.Buss)
public class MetaAttachment extends Model {
    static Property name = Property.String().displayName("文件名");
    static Property key = Property.String().displayName("存储键").isDbIndex();
    static Property bucket = Property.String().displayName("桶");
    static Property mime_type = Property.String().displayName("类型");

    static MinioTemplate template() {
        return MinioTemplate.getInstance(new OssProperties(ConfigUtils.get("minio.endpoint"),
                ConfigUtils.get("minio.accessKey"), ConfigUtils.get("minio.secretKey"),
                ConfigUtils.getOrDefault("minio.bucketName", "apps")));
    }

    /** Stores the stream as a file and returns {id, key, name}. */
    public Map<String, Object> putObject(RecordSet rs, InputStream in, String fileName, String bucketName) {
        String b = bucketName == null || bucketName.isEmpty() ? ConfigUtils.getOrDefault("minio.bucketName", "apps") : bucketName;
        MinioTemplate t = template();
        t.makeBucket(b);
        String k = t.putObject(in, "application/octet-stream", fileName, b);
        Map<String, Object> v = new HashMap<>();
        v.put("name", fileName);
        v.put("key", k);
        v.put("bucket", b);
        v.put("mime_type", "application/octet-stream");
        RecordSet r = rs.create(v);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", r.getId());
        out.put("key", k);
        out.put("name", fileName);
        return out;
    }

    /** The stored file of a key. */
    public InputStream getObject(RecordSet rs, String fileKey) {
        Object b = rs.search(com.lanrilor.snest.engine.rule.Filter.equal("key", fileKey), java.util.Arrays.asList("bucket"), 1, 0, null)
                .stream().findFirst().map(m -> m.get("bucket")).orElse(null);
        return template().getObject(b == null ? ConfigUtils.getOrDefault("minio.bucketName", "apps") : b.toString(), fileKey);
    }
}
