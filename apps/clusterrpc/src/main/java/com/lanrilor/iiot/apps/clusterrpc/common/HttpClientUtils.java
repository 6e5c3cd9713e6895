/*
 * Builds JSON-RPC 2.0 request bodies by string formatting and posts them over HTTP to a fixed
 * service path. A caller builds a body with one of the two builders, then passes it with a
 * host:port and a bearer token to sendJsonPostRequest, which returns the raw response text. All
 * calls share one OkHttpClient.
 */
package com.lanrilor.iiot.apps.clusterrpc.common;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static String buildJsonRpcRequestBodyWithArgs(String appName, String args, String modelName,
            String serviceName) {
        String uuid = UUID.randomUUID().toString();
        // Args goes in unquoted, so it must already be valid JSON, such as an object or array; the
        // other values are inserted without escaping, so they must not contain quotes or
        // backslashes.
        return String
                .format("{\"id\": \"%s\",\"jsonrpc\": \"2.0\",\"params\": {\"args\": %s,\"app\": \"%s\",\"service\": \"%s\",\"context\": {\"uid\": \"\",\"lang\": \"zh-CN\"},\"model\": \"%s\",\"tag\": \"master\"},\"method\": \"service\"}",
                        uuid, args, appName, serviceName, modelName);
    }

    /**
     * Produces the same body as the builder above, with an empty args object.
     */
    public static String buildJsonRpcRequestBody(String appName, String modelName, String serviceName) {
        String uuid = UUID.randomUUID().toString();
        return String
                .format("{\"id\": \"%s\",\"jsonrpc\": \"2.0\",\"params\": {\"args\": {},\"app\": \"%s\",\"service\": \"%s\",\"context\": {\"uid\": \"\",\"lang\": \"zh-CN\"},\"model\": \"%s\",\"tag\": \"master\"},\"method\": \"service\"}",
                        uuid, appName, serviceName, modelName);
    }

    public static String sendJsonPostRequest(String ipPort, String token, String jsonBody) throws IOException {
        // 创建请求体
        RequestBody body = RequestBody.create(jsonBody, JSON_MEDIA_TYPE);

        // 构建请求
        String url = "http://" + ipPort + "/root/rpc/service";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // 发送请求并获取响应
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status or a missing body throws IOException with the status code and
            // message, and try-with-resources closes the response on both paths.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP请求失败: " + response.code() + " - " + response.message());
            }
            return response.body().string();
        }
    }

}
