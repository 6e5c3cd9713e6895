/*
 * Sends JSON POST requests with OkHttp and reports the outcome as a map instead of throwing. A
 * call succeeds only when the status is 200, the body is non-blank and the JSON field named by
 * successField equals successCode as a string. post makes one attempt; postByRetry repeats the
 * same request up to retryTimes times, pausing between attempts through safeSleep, which relies on
 * sleep. Each request derives a client from the shared static client with its own connect and read
 * timeouts in milliseconds.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OkHttpUtil {

    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);


    /**
     * Shared base client; newBuilder copies made from it per request share its connection pool and
     * dispatcher while overriding the timeouts.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Makes a single attempt. Failures inside the request block are logged and caught, so the
     * caller gets a map holding either success with the raw body or error with the exception
     * message.
     */
    public static Map<String, String> post(String url, String requestBodyJson, int timeout, String successField, String successCode) {
        log.info("post请求接口参数{},{},{},{},{}",url, requestBodyJson, timeout, successField, successCode);
        Map<String, String> resultMap = new HashMap<>();
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), requestBodyJson);

        Request.Builder httpRequestBuilder = new Request.Builder().url(url).post(requestBody);
        httpRequestBuilder.addHeader("Content-Type", "application/json");
        Request httpRequest = httpRequestBuilder.build();
        // 由于连接超时时间修改，故新建OkHttpClient对象
        OkHttpClient clientWithTimeout = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)// 设置连接超时时间
                .readTimeout(timeout, TimeUnit.MILLISECONDS)// 设置读取超时时间
                .build();
        // Try-with-resources closes the response and releases its connection whether the checks
        // below pass or throw.
        try (Response response = clientWithTimeout.newCall(httpRequest).execute()) {
            String resultText = response.body().string();
            // A non-200 status and a blank body are both turned into an exception, so they end in
            // the same catch as network errors.
            if (StringUtils.isBlank(resultText) || response.code() != 200) {
                throw new Exception(String.format("响应结果为空，请求服务错误！url:【%s】,请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                        url, requestBodyJson, response.code(), resultText), new Throwable(resultText));
            }
            JSONObject respJson = JSONObject.parseObject(resultText);
            // The success flag is compared as text, so a numeric 0 in the JSON matches successCode
            // "0". If successField is absent, get returns null and toString throws
            // NullPointerException, which is caught and reported under error with a message that
            // may be null.
            String respCode = respJson.get(successField).toString();
            if (!successCode.equals(respCode)) {
                throw new Exception(String.format("响应码不匹配，请求服务错误！url:【%s】, 请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                        url, requestBodyJson, response.code(), resultText), new Throwable(resultText));
            }
            resultMap.put("success", resultText);
        } catch (Exception e) {
            log.info("请求服务错误！", e);
            resultMap.put("error", e.getMessage());
        }
        return resultMap;
    }

    /**
     * Uses a 3000 ms connect and read timeout.
     */
    public static Map<String, String> postByRetry(String url, String requestBodyJson, String successField, String successCode,
                                                  Integer retryTimes, Integer delay) {
        return postByRetry(url, requestBodyJson, 3000, successField, successCode, retryTimes,delay);
    }

    /**
     * Attempts the request at most retryTimes times and returns on the first success. With
     * retryTimes of zero or less the loop never runs and an empty map is returned. retryTimes must
     * be non-null, since it is unboxed.
     */
    public static Map<String, String> postByRetry(String url, String requestBodyJson, int timeout,
                                                  String successField, String successCode,
                                                  Integer retryTimes, Integer delay) {
        Map<String, String> resultMap = new HashMap<>();
        // reqCount numbers the attempts for the logs only; retry counts down the attempts left.
        int reqCount = 1;
        int retry = retryTimes;
        while (retry > 0) {
            log.info(String.format("第【%s】次调用接口================>", reqCount));
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), requestBodyJson);

            Request.Builder httpRequestBuilder = new Request.Builder().url(url).post(requestBody);
            httpRequestBuilder.addHeader("Content-Type", "application/json");
            Request httpRequest = httpRequestBuilder.build();
            // 由于连接超时时间修改，故新建OkHttpClient对象
            OkHttpClient clientWithTimeout = client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)// 设置连接超时时间
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)// 设置读取超时时间
                    .build();
            try (Response response = clientWithTimeout.newCall(httpRequest).execute()) {
                String resultText = response.body().string();
                if (StringUtils.isBlank(resultText) || response.code() != 200) {
                    log.info(String.format("响应体为空，请求服务错误！ url:【%s】,请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                            url, requestBodyJson, response.code(), resultText));
                    throw new Exception(String.format("响应结果为空，请求服务错误！url:【%s】,请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                            url, requestBodyJson, response.code(), resultText), new Throwable(resultText));
                }
                JSONObject respJson = JSONObject.parseObject(resultText);
                String respCode = respJson.get(successField).toString();
                if (!successCode.equals(respCode)) {
                    log.info(String.format("响应编码不一致，请求服务错误！url:【%s】,请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                            url, requestBodyJson, response.code(), resultText));
                    throw new Exception(String.format("响应码不匹配，请求服务错误！url:【%s】, 请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                            url, requestBodyJson, response.code(), resultText), new Throwable(resultText));
                }

                resultMap.put("success", resultText);
                log.info(String.format("第【%s】次调用接口成功================>", reqCount));
                // Returning here means no further attempt or delay follows a success.
                return resultMap;
            } catch (Exception e) {
                log.info(String.format("第【%s】次调用接口失败================>", reqCount));
                // Only the final attempt records the error, so the map carries the message of the
                // last failure and stays empty after earlier ones.
                if (retry == 1) {
                    int num = 3;
                    resultMap.put("error", String.format("重试%s失败, %s", num, e.getMessage()));
                    log.info(String.format("重试【%s】次调用接口失败================>", reqCount));
                }
                // 计数器+1
                reqCount++;
                // 根据调用规则，阻塞线程
                long mills = ObjectUtils.isEmpty(delay) ? 500L : Long.valueOf(delay) * 1000;
                // The delay is given in seconds: a delay of 2 gives 2000 ms, and a null delay
                // falls back to 500 ms.
                safeSleep(mills);
                retry--;
            }
        }
        return resultMap;
    }

    /**
     * Sleeps until at least millis ms of wall-clock time have passed, resuming with the remainder
     * when a sleep ends early. Example: for 1000 ms, if the first sleep measures 990 ms, a second
     * sleep of 10 ms follows. Returns false as soon as a sleep is interrupted. If the clock shows
     * no progress after a sleep, the loop stops and reports true, so it cannot spin; the
     * doneMillis >= 0 check also ends the loop should the running total overflow.
     */
    public static boolean safeSleep(long millis) {
        long doneMillis = 0L;
        while (doneMillis >= 0 && doneMillis < millis) {
            long before = System.currentTimeMillis();
            if (!sleep(millis - doneMillis)) {
                return false;
            }
            long spendMillis = System.currentTimeMillis() - before;
            if (spendMillis <= 0) {
                break;
            }
            doneMillis += spendMillis;
        }
        return true;
    }

    /**
     * Returns true without sleeping when millis is zero or negative. On interruption Thread.sleep
     * clears the thread's interrupt status, and this method reports the interruption only by
     * returning false.
     */
    public static boolean sleep(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
