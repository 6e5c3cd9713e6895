package com.lanrilor.iiot.apps.ruleengine;

import static com.lanrilor.iiot.apps.ruleengine.RuleEngineJobsTest.model;
import static com.lanrilor.iiot.apps.ruleengine.RuleEngineJobsTest.node;
import static com.lanrilor.iiot.apps.ruleengine.RuleEngineJobsTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Job 11: rules exported as JSON through the JSON-RPC endpoint and imported from the file store
 * (MinIO client against S3Proxy in process).
 */
class RuleEngineJsonTest {

    /**
     * The same four keys are removed from the configuration hash and cleared as system properties
     * after each test, so no test leaves this run's S3 endpoint behind.
     */
    private static final List<String> KEYS = Arrays.asList("minio.endpoint", "minio.accessKey", "minio.secretKey", "minio.bucketName");

    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    @BeforeEach
    void pointFileStoreAtS3() {
        // Entries in the configuration hash are removed before the properties are set, so values
        // left there by an earlier run do not mix with the ones below.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", KEYS);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // The bucket name must match the bucket passed to putObject in the test.
        System.setProperty("minio.bucketName", "apps");
    }

    @AfterEach
    void forgetFileStore() {
        model("redis_utils").call("hdel", "iiot:system_configuration:map", KEYS);
        KEYS.forEach(System::clearProperty);
    }

    @Test
    void aFlowIsExportedAsJsonAndImportedAsANewRule() throws Exception {
        String name = unique("exp");
        Map<String, Object> base = new HashMap<>();
        base.put("name", name);
        // group_id is a list holding one list, which holds the single group id.
        base.put("group_id", new ArrayList<>(List.of(new ArrayList<>(List.of("ruleengine_group_all")))));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(base);
        String id = ((RecordSet) model("iiot_ruleengine").call("createV2", list)).getId();
        // The version starts as a copy of base, so name and group_id carry over to it.
        Map<String, Object> version = new HashMap<>(base);
        version.put("rule_engine_id", id);
        version.put("mode", "LOW_CODE");
        version.put("is_enable", true);
        String a = unique("n"), b = unique("n");
        List<Map<String, Object>> nodes = new ArrayList<>(List.of(
                node(a, "node_type_inject", new HashMap<>(Map.of("payload", "1", "payloadType", "num", "props", List.of(Map.of("p", "payload")))), b),
                node(b, "node_type_debug", new HashMap<>())));
        // the designer's canvas position of each node
        nodes.forEach(n -> n.put("extensions", new HashMap<>(Map.of("x", 10, "y", 20))));
        version.put("nodes", nodes);
        String versionId = ((RecordSet) model("iiot_ruleengine_version").call("save", version)).getId();
        // The version is released before the rule is stopped, so the exported rule has a released
        // low-code flow.
        model("iiot_ruleengine_version").browse(versionId).call("release");
        model("iiot_ruleengine").browse(id).call("stopUsing");

        // The export goes through the HTTP endpoint because it answers with the file's bytes. The
        // id filter limits the export to exactly one rule.
        byte[] exported = rpcRaw("iiot_ruleengine", "jsonExport", Map.of("filter", List.of(List.of("id", "=", id))));
        JSONArray rules = JSON.parseArray(new String(exported, StandardCharsets.UTF_8));
        assertEquals(1, rules.size());
        assertEquals(name, rules.getJSONObject(0).getString("name"));

        // The exported bytes are stored as name.json in bucket apps, and the import reads them
        // back by the key it is given.
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(exported), name + ".json", "apps");
        String answer = model("iiot_ruleengine").call("jsonImport", (String) stored.get("key"));
        // The like filter matches both the original rule and the imported one, so there are at
        // least 2. The import's answer is shown on failure.
        assertTrue(model("iiot_ruleengine").count(Filter.like("name", name)) >= 2, answer);
    }

    /**
     * Posts a JSON-RPC 2.0 "service" call and returns the body unparsed. app is always
     * iiot_ruleengine whatever the model, and the port comes from the engine's HTTP server.
     */
    static byte[] rpcRaw(String modelName, String service, Map<String, Object> args) throws Exception {
        com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
        params.put("app", "iiot_ruleengine");
        params.put("model", modelName);
        params.put("service", service);
        params.put("args", args);
        params.put("context", new com.alibaba.fastjson.JSONObject());
        params.put("tag", "master");
        com.alibaba.fastjson.JSONObject body = new com.alibaba.fastjson.JSONObject();
        body.put("id", 1);
        body.put("jsonrpc", "2.0");
        body.put("method", "service");
        body.put("params", params);
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + EngineBoot.start().startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
    }
}
