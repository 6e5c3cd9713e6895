package com.lanrilor.iiot.apps.program.common;

import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * HTTP requests for user programs, exposed to scripts as iiot.http: get(url, headerMap, param)
 * and post(url, headerMap, body), as the editor's function list offers them.
 */
public class HttpUtil {

    /**
     * One instance and one HttpClient are shared by every script call.
     */
    private static final HttpUtil INSTANCE = new HttpUtil();

    /**
     * Connecting is limited to 10 seconds; each whole request is limited to 30 seconds in send.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * param is the query text (param1=1&param2=2), appended to the url when given.
     */
    public String get(String url, Map<String, Object> headerMap, String param) throws IOException, InterruptedException {
        String target = StringUtils.isBlank(param) ? url : url + (url.contains("?") ? "&" : "?") + param;
        return send(HttpRequest.newBuilder(URI.create(target)).GET(), headerMap);
    }

    /**
     * A body that is not text is sent as JSON.
     */
    public String post(String url, Map<String, Object> headerMap, Object body) throws IOException, InterruptedException {
        // A null body sends an empty body. No Content-Type is set here, so callers pass it in
        // headerMap.
        String text = body == null ? "" : body instanceof String ? (String) body : JSON.toJSONString(body);
        return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(text)), headerMap);
    }

    private String send(HttpRequest.Builder request, Map<String, Object> headerMap) throws IOException, InterruptedException {
        if (headerMap != null) {
            // Values go through String.valueOf, so a null value is sent as "null".
            headerMap.forEach((k, v) -> request.header(k, String.valueOf(v)));
        }
        // The body is returned whatever the status code; a non-2xx reply does not throw.
        return client.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
