/*
 * Sends JSON POST requests through one shared OkHttp client and reports the outcome as a map that
 * holds either a "success" entry with the raw response body or an "error" entry with a message. A
 * call succeeds only when the HTTP status is 200, the body is not blank, and the JSON field named
 * by the caller has the expected value as a string. post makes one attempt. postByRetry repeats
 * the same request, pausing through safeSleep between failures, and safeSleep uses sleep so that
 * it can stop early when the thread is interrupted.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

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

/**
 * okhttp工具
 **/
public abstract class OkHttpUtil {

    private final static Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    /**
     * Base client for every call; each request derives a per-timeout copy with newBuilder, which
     * in OkHttp shares this client's connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Errors never propagate to the caller. Network failures, a body that is not a JSON object,
     * and a missing successField (its toString throws) are all caught and logged, and the returned
     * map then holds only an "error" key.
     */
    public static Map<String, String> post(String url, String requestBodyJson, int timeout, String successField, String successCode) {
        log.info("post请求接口参数{},{},{},{},{}", url, requestBodyJson, timeout, successField, successCode);
        Map<String, String> resultMap = new HashMap<>();
        RequestBody requestBody = RequestBody.create(MediaType.parse(DataServiceAPIConstant.JSON_MEDIA_TYPE), requestBodyJson);
        Request.Builder httpRequestBuilder = new Request.Builder()
                .url(url)
                .post(requestBody);

        httpRequestBuilder.addHeader("Content-Type", "application/json");

        Request httpRequest = httpRequestBuilder.build();

        // 根据请求超时构建新的客户端
        OkHttpClient clientWithTimeout = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        // The timeout is in milliseconds and applies separately to connecting and to reading;
        // try-with-resources closes the response once the body has been read.
        try (Response response = clientWithTimeout.newCall(httpRequest).execute()) {
            // The body is read before the status is checked, so the text of a non-200 reply is put
            // into the error message.
            String resultText = response.body().string();
            if (StringUtils.isBlank(resultText) || response.code() != 200) {
                throw new Exception(String.format("响应结果为空，请求服务错误！url:【%s】,请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                        url, requestBodyJson, response.code(), resultText), new Throwable(resultText));
            }

            // 判断业务响应异常
            JSONObject respJson = JSONObject.parseObject(resultText);
            // Both sides are compared as strings, so a numeric field value 0 matches a successCode
            // of "0".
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

    public static Map<String, String> postByRetry(String url, String requestBodyJson, String successField, String successCode, Integer retryTimes, Integer delay) {
        return postByRetry(url, requestBodyJson, DataServiceAPIConstant.TIMEOUT_MiLLISECOND, successField, successCode, retryTimes, delay);
    }

    /**
     * Makes up to retryTimes attempts and returns on the first success. With retryTimes 3 and
     * delay 2, three failed tries mean three requests and three 2-second pauses, one of them after
     * the last try, before the map with "error" is returned. A retryTimes of zero or less returns
     * an empty map without sending a request.
     */
    public static Map<String, String> postByRetry(String url, String requestBodyJson, int timeout, String successField, String successCode, Integer retryTimes, Integer delay) {
        Map<String, String> resultMap = new HashMap<>();
        int reqCount = 1;
        while (retryTimes > 0) {
            log.debug(String.format("第【%s】次调用接口================>", reqCount));

            RequestBody requestBody = RequestBody.create(MediaType.parse(DataServiceAPIConstant.JSON_MEDIA_TYPE), requestBodyJson);
            Request.Builder httpRequestBuilder = new Request.Builder()
                    .url(url)
                    .post(requestBody);

            httpRequestBuilder.addHeader("Content-Type", "application/json");

            Request httpRequest = httpRequestBuilder.build();

            // 根据请求超时构建新的客户端
            OkHttpClient clientWithTimeout = client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();

            try (Response response = clientWithTimeout.newCall(httpRequest).execute()) {
                String resultText = response.body().string();
                if (StringUtils.isBlank(resultText) || response.code() != 200) {
                    log.error(String.format("响应体为空，请求服务错误！ url:【%s】,请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                            url, requestBodyJson, response.code(), resultText));
                    throw new Exception(String.format("响应结果为空，请求服务错误！url:【%s】,请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                            url, requestBodyJson, response.code(), resultText), new Throwable(resultText));
                }

                // 判断业务响应异常
                JSONObject respJson = JSONObject.parseObject(resultText);
                String respCode = respJson.get(successField).toString();
                if (!successCode.equals(respCode)) {
                    log.error(String.format("响应编码不一致，请求服务错误！url:【%s】,请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                            url, requestBodyJson, response.code(), resultText));
                    throw new Exception(String.format("响应码不匹配，请求服务错误！url:【%s】, 请求参数:【%s】, 响应编码:【%s】, 响应结果:【%s】",
                            url, requestBodyJson, response.code(), resultText), new Throwable(resultText));
                }

                resultMap.put("success", resultText);

                log.debug(String.format("第【%s】次调用接口成功================>", reqCount));

                // 能执行到这里表示成功，直接返回
                return resultMap;

            } catch (Exception e) {
                log.warn(String.format("第【%s】次调用接口失败================>", reqCount));

                // Only the last attempt records an error, so messages from earlier failures are
                // logged but not returned.
                if (retryTimes == 1) {
                    resultMap.put("error", String.format("重试%s失败, %s", DataServiceAPIConstant.MAX_RETRIES, e.getMessage()));

                    log.warn(String.format("重试【%s】次调用接口失败================>", reqCount));
                }

                reqCount++;
                // 延迟时间从秒转换为毫秒,
                // 如果delay为空，则采用默认延迟后再重试
                long mills = ObjectUtils.isEmpty(delay) ? DataServiceAPIConstant.DEFAULT_DELAY : Long.valueOf(delay) * 1000;
                // The result of the sleep is ignored, so an interrupt shortens the pause but does
                // not stop the retries.
                safeSleep(mills);
                retryTimes--;
            }
        }
        return resultMap;
    }

    /**
     * Sleeps until at least millis have passed by the wall clock, sleeping again for the remainder
     * if Thread.sleep returns early. Returns false as soon as one sleep is interrupted. If a sleep
     * measures zero or negative elapsed time, for example after the clock moves back, it stops and
     * returns true instead of looping.
     */
    public static boolean safeSleep(long millis) {
        long sleepTime = 0;//已经休眠的时间
        //已经休眠的时间小于需要休眠的时间
        while (sleepTime >= 0 && sleepTime < millis) {
            long oldTime = System.currentTimeMillis();//休眠之前的时间
            if (!sleep(millis - sleepTime)) {//休眠剩余的时间
                return false;
            }
            //本次休眠的时间
            long newTime = System.currentTimeMillis() - oldTime;
            if (newTime <= 0) {
                break;
            }
            sleepTime += newTime;
        }
        return true;
    }

    /**
     * Returns true at once for millis of zero or less. false means the sleep was interrupted, and
     * catching InterruptedException leaves the thread's interrupt status cleared.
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
