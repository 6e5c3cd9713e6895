/*
 * Builds JSON-RPC 2.0 request bodies and POSTs them to a service's /root/rpc/service path over one
 * shared OkHttp client. A caller first builds a body with either builder, each of which embeds a
 * fresh random UUID as the request id. It then passes that body, with an ip:port and a bearer
 * token, to sendJsonPostRequest. That call returns the response text or throws IOException.
 */
package com.lanrilor.iiot.apps.clustermanager.common;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {
    /**
     * A single static client is reused for every request, so OkHttp can pool connections; connect,
     * read and write timeouts are each 30 seconds.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .build();


    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);

    /**
     * args is inserted raw, without quotes or escaping, so it must already be valid JSON such as
     * {"k":1}. The other values go inside quotes unescaped, so a double quote or backslash in them
     * yields invalid JSON. The format arguments are ordered id, args, app, service, model to match
     * the placeholders, not the parameter order.
     */
    public static String buildJsonRpcRequestBodyWithArgs (
            String appName,
            String args,
            String modelName,
            String serviceName
    ) {
        String requestId = UUID.randomUUID().toString();

        return String.format(
                "{" +
                        "\"id\": \"%s\"," +
                        "\"jsonrpc\": \"2.0\"," +
                        "\"params\": {" +
                        "\"args\": %s," +
                        "\"app\": \"%s\"," +
                        "\"service\": \"%s\"," +
                        "\"context\": {\"uid\": \"\",\"lang\": \"zh-CN\"}," +
                        "\"model\": \"%s\"," +
                        "\"tag\": \"master\"" +
                        "},\"method\": \"service\"" +
                        "}",
                requestId,
                args,
                appName,
                serviceName,
                modelName
        );
    }

    /**
     * Produces the same body as buildJsonRpcRequestBodyWithArgs, except that args is fixed to an
     * empty object {}. Both builders send an empty uid, lang zh-CN, tag master and method service.
     */
    public static String buildJsonRpcRequestBody(
            String appName,
            String modelName,
            String serviceName
    ) {
        String requestId = UUID.randomUUID().toString();
        return String.format(
                "{" +
                        "\"id\": \"%s\"," +
                        "\"jsonrpc\": \"2.0\"," +
                        "\"params\": {" +
                        "\"args\": {}," +
                        "\"app\": \"%s\"," +
                        "\"service\": \"%s\"," +
                        "\"context\": {\"uid\": \"\",\"lang\": \"zh-CN\"}," +
                        "\"model\": \"%s\"," +
                        "\"tag\": \"master\"" +
                        "},\"method\": \"service\"" +
                        "}",
                requestId,
                appName,
                serviceName,
                modelName
        );
    }

    /**
     * 发送 JSON 内容的 POST 请求
     *
     * @param ipPort   目标服务的 ip:port
     * @param token    Bearer 认证令牌
     * @param jsonBody 要发送的 JSON 字符串
     * @return 响应的字符串内容
     * @throws IOException 如果请求失败
     */
    public static String sendJsonPostRequest(String ipPort, String token, String jsonBody) throws IOException {
        RequestBody body = RequestBody.create(jsonBody, JSON_MEDIA_TYPE);

        String url = "http://" + ipPort + "/root/rpc/service";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // try-with-resources closes the response on both the success and the error path, returning
        // the connection to the client.
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status or a missing body becomes an IOException carrying the code and
            // message, so callers see HTTP errors and network failures as the same exception type.
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            } else {
                throw new IOException("HTTP请求失败: " + response.code() + " - " + response.message());
            }
        }
    }
}
