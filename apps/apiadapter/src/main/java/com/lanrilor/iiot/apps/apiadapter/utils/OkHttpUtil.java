package com.lanrilor.iiot.apps.apiadapter.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: OkHttp工具类
 */
public abstract class OkHttpUtil {

    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    /**
     * Each call's builder derives from this one client, so calls share its connection pool and
     * dispatcher while setting their own timeouts.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Returns the body on a successful status. A network error, a timeout or an unsuccessful
     * status all end as a RuntimeException.
     */
    public static String get(String url, int timeout) {
        String resultText = null;
        Request httpRequest = new Request.Builder().url(url).get()
                .addHeader("Content-Type", "application/json")
                .build();
        OkHttpClient clientWithTimeout = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        try (Response response = clientWithTimeout.newCall(httpRequest).execute()) {
            // The body is read before the status check so an error body can be logged;
            // try-with-resources closes the response.
            resultText = response.body().string();
            if (!response.isSuccessful()) {
                log.warn("请求服务错误 get: {}, code: {}, body: {}", url, response.code(), resultText);
                throw new Exception(String.format("请求[%s]服务错误！", url), new Throwable(resultText));
            }
        } catch (Exception e) {
            log.error("请求服务错误！", e);
            // The full exception is logged above, but the one thrown carries only its message.
            throw new RuntimeException(e.getMessage());
        }
        return resultText;
    }
}
