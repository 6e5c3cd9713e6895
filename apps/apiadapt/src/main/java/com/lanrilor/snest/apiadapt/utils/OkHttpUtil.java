/*
 * Wraps one shared OkHttp client for synchronous JSON GET and POST calls, multipart file upload,
 * and simple retries. Per-call timeouts come from a client derived from the shared one with
 * newBuilder, so the shared client's own settings stay unchanged. A non-2xx status is logged with
 * the response body and rethrown as a RuntimeException built from the message text alone. The
 * retry variants call the plain get or post up to three times and sleep about 500 ms between
 * attempts through safeSleep. The Consumer variants pass the body string to a callback instead of
 * returning it.
 */
package com.lanrilor.snest.apiadapt.utils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: OkHttp工具类
 */
public abstract class OkHttpUtil {

    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    /**
     * Every request starts from this client, either directly or through newBuilder; OkHttp
     * builders made that way share its connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Sends a GET whose timeout, in milliseconds, applies to both connect and read, and returns
     * the body text of a 2xx response.
     */
    public static String get(String url , int timeout){
        String resultText = null;
        Request.Builder httpRequestBuilder = new Request.Builder().url(url).get();
        httpRequestBuilder.addHeader("Content-Type","application/json");
        Request httpRequest = httpRequestBuilder.build();
        OkHttpClient clientWithTimeout = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        try (Response response = clientWithTimeout.newCall(httpRequest).execute()){
            // The body is read before the status check so the warning log can include the server's
            // error text.
            resultText = response.body().string();
            response.close();
            if(!response.isSuccessful()){
                log.warn("请求服务错误 get: {}, code: {}, body: {}", url, response.code(), resultText);
                throw new Exception(String.format("请求[%s]服务错误！", url), new Throwable(resultText));
            }
        }catch (Exception e){
            log.error("请求服务错误！", e);
            throw new RuntimeException(e.getMessage());
        }
        return resultText;
    }

    /**
     * Uses a default timeout of 3000 ms.
     */
    public static String get(String url){
        return get(url , 3000);
    }

    /**
     * Uses the shared client's own default timeouts, not a per-call value. Any exception thrown by
     * the consumer is also wrapped in a RuntimeException.
     */
    public static void get(String url, Consumer<String> consumer){
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()){
            if(!response.isSuccessful()){
                log.error("请求服务错误！");
                throw new Exception("请求服务错误！", new Throwable(response.body().string()));
            }
            consumer.accept(response.body().string());
        }catch (Exception e){
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String getByRetry(String url){
        return getByRetry(url ,  3000);
    }
    /**
     * Runs at most three attempts. For example, if every attempt fails, attempts 0 and 1 each
     * sleep and continue; at attempt 2 the check 2+1<3 is false, so it throws with the count 3 and
     * the last error message.
     */
    public static String getByRetry(String url , int timeout) {
        for (int retry = 0; retry < 3; retry++) {
            try {
                return get(url , timeout);
            } catch (Exception e) {
                log.error("请求服务错误！", e);
                if (retry + 1 < 3) {
                    safeSleep(500);
                    continue;
                }
                throw new RuntimeException(String.format("重试%s失败, %s", 3, e.getMessage()));
            }
        }
        return "error";
    }

    /**
     * Works like the timed GET but posts the given JSON string with media type application/json;
     * charset=utf-8.
     */
    public static String post(String url, String requestBodyJson , int timeout){
        String resultText = null;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyJson);
        Request.Builder httpRequestBuilder = new Request.Builder().url(url).post(requestBody);
        httpRequestBuilder.addHeader("Content-Type","application/json");
        Request httpRequest = httpRequestBuilder.build();
        OkHttpClient clientWithTimeout = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        try (Response response = clientWithTimeout.newCall(httpRequest).execute()){
            resultText = response.body().string();
            if(!response.isSuccessful()){
                log.warn("请求服务错误 post {},request: {}, code: {}, body: {}", url, requestBody, response.code(), resultText);
                throw new Exception(String.format("请求[%s]服务错误！", url), new Throwable(resultText));
            }
        }catch (Exception e){
            log.error("请求服务错误！", e);
            throw new RuntimeException(e.getMessage());
        }
        return resultText;
    }


    public static String post(String url, String requestBodyJson){
        return post(url,requestBodyJson, 3000);
    }

    /**
     * newBuilder().build() changes nothing, so this call runs with the shared client's default
     * timeouts.
     */
    public static void post(String url, String requestBodyJson, Consumer<String> consumer){
        String resultText = null;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyJson);
        Request.Builder httpRequestBuilder = new Request.Builder().url(url).post(requestBody);
        httpRequestBuilder.addHeader("Content-Type","application/json");
        Request httpRequest = httpRequestBuilder.build();
        OkHttpClient clientWithTimeout = client.newBuilder().build();
        try (Response response = clientWithTimeout.newCall(httpRequest).execute()){
            resultText = response.body().string();
            if(!response.isSuccessful()){
                log.warn("请求服务错误 post {},request: {}, code: {}, body: {}", url, requestBody, response.code(), resultText);
                throw new Exception(String.format("请求[%s]服务错误！", url), new Throwable(resultText));
            }
            // The consumer runs only after a 2xx status. Exceptions it throws are logged and
            // wrapped like request errors.
            consumer.accept(resultText);
        }catch (Exception e){
            log.error("请求服务错误！", e);
            throw new RuntimeException(e.getMessage());
        }

    }

    public static String postByRetry(String url, String requestBodyJson){
        return postByRetry(url,requestBodyJson, 3000);
    }
    /**
     * Uses the same three-attempt scheme and 500 ms pause as getByRetry, calling the timed post on
     * each attempt.
     */
    public static String postByRetry(String url, String requestBodyJson , int timeout) {
        for (int retry = 0; retry < 3; retry++) {
            try {
                return post(url, requestBodyJson, timeout);
            } catch (Exception e) {
                log.error("请求服务错误！", e);
                if (retry + 1 < 3) {
                    safeSleep(500);
                    continue;
                }
                throw new RuntimeException(String.format("重试%s失败, %s", 3, e.getMessage()));
            }
        }
        return "error";
    }

    /**
     * 上传文件
     */
    public static  String uploadFile(String url, List<File> fileList, String modelId, String uid, String description) {
        // Builds a multipart form with one "file" part per list entry, sent as octet-stream under
        // the file's own name, followed by the text parts model_id, uid and description.
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (File file : fileList) {
            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        RequestBody requestBody = builder.addFormDataPart("model_id", modelId)
                .addFormDataPart("uid", uid)
                .addFormDataPart("description", description)
                .build();


        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        try (Response response = client.newCall(request).execute() ){
            // Only status exactly 200 returns the body. Any other status is logged with its reason
            // phrase and the method returns "{}". An IOException is rethrown with its cause
            // attached.
            if (response.code() == 200) {
                log.info("文件上传成功！");
                return response.body().string();
            } else {
                log.error("文件上传失败！原因：{}", response.message());
            }
        } catch (IOException e) {
            throw new RuntimeException("文件上传错误！", e);
        }
        return "{}";
    }

    /**
     * 安全的睡眠
     *
     * @param millis 毫秒
     * @return 正常结束返回(true), 否则返回(false)
     */
    public static boolean safeSleep(long millis) {
        // Sleeps in steps and adds up the measured wall-clock time until millis is reached. For
        // example, with millis 500 and a first sleep measured at 480, it sleeps another 20 ms. It
        // returns false if interrupted. A measured span of zero or less ends the loop early and
        // returns true.
        long totalTime = 0L;
        while (totalTime >= 0L && totalTime < millis) {
            long beginTime = System.currentTimeMillis();
            if (!sleep(millis - totalTime)) {
                return false;
            }
            long endTime = System.currentTimeMillis();
            long spendTime = endTime - beginTime;
            if (spendTime <= 0L) {
                break;
            }
            totalTime += spendTime;
        }
        return true;
    }

    /**
     * 睡眠
     *
     * @param millis 毫秒
     * @return 正常结束返回(true), 否则返回(false)
     */
    public static boolean sleep(long millis) {
        try {
            // With a zero or negative duration it skips sleeping and returns true at once.
            if (millis > 0L) {
                Thread.sleep(millis);
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * 文件名编码
     */
    public static String encodedName(String fileName) {
        String encodedFileName = null;
        try {
            // URLEncoder uses form encoding, so a space becomes '+'. If encoding fails, the error
            // is logged and null is returned.
            encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            log.error("文件名编码失败！", e);
        }
        return encodedFileName;
    }

}
