package com.lanrilor.iiot.apps.dataserviceapi.model.third;

import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集成平台的第三方接口：按服务编码（apiCode）把请求以 JSON POST 到接口地址。
 * 同步接口返回 {code: HTTP 状态码, thirdSuccess: Y/N, data: 响应体}；异步接口放入发送队列，返回"异步调用中"。
 */
@Model(name = "api_info_third", type = Model.ModelType.Buss, displayName = "集成平台第三方接口")
public class ApiInfoThird extends BaseModel<ApiInfoThird> {

    private static final Logger logger = LoggerFactory.getLogger(ApiInfoThird.class);

    /**
     * Shared by all calls. A connect fails after 10 s and a read after 60 s without data, so a
     * synchronous call can hold its caller that long.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    /**
     * One daemon thread sends async calls one at a time, in submission order. Being a daemon, it
     * does not keep the JVM alive, so calls still queued at shutdown are not sent.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "api_info_third-queue");
        t.setDaemon(true);
        return t;
    });

    @Property(displayName = "服务编码", dataType = DataType.STRING, length = 64)
    private String apiCode;

    @Property(displayName = "接口名称", dataType = DataType.STRING, length = 128)
    private String apiName;

    @Property(displayName = "请求类型", dataType = DataType.STRING, length = 20, defaultValue = "HTTP")
    private String requestType;

    @Property(displayName = "接口地址", dataType = DataType.STRING, length = 500)
    private String url;

    @Property(displayName = "异步调用", defaultValue = "false")
    private Boolean isAsync;

    @MethodService(description = "调用第三方接口")
    public Object callThird(RecordSet rs, String apiCode, Object reqObj) {
        RecordSet api = rs.find(Filter.equal("apiCode", apiCode), 1, 0, null);
        if (api == null || !api.any()) {
            throw new AppException("接口平台未找到服务编码：" + apiCode);
        }
        String url = api.getStr("url");
        String body = reqObj instanceof String ? (String) reqObj : JSON.toJSONString(reqObj);
        // Only an explicit true makes the call async; null or false sends synchronously.
        if (Boolean.TRUE.equals(api.getBoolean("isAsync"))) {
            // The queued call's result is discarded, so its failures show only in the log.
            QUEUE.submit(() -> post(url, body));
            return "异步调用中";
        }
        return post(url, body);
    }

    /**
     * A non-2xx reply is not an exception: it gives thirdSuccess "N" with the real status.
     * Failures inside the try become code "500", thirdSuccess "N" and the exception message as
     * data. code is always a String, for example "200".
     */
    private static Map<String, Object> post(String url, String body) {
        Map<String, Object> result = new HashMap<>();
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse(DataServiceAPIConstant.JSON_MEDIA_TYPE), body)).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            result.put("code", String.valueOf(response.code()));
            result.put("thirdSuccess", response.isSuccessful() ? "Y" : "N");
            // The body is read here, before try-with-resources closes the response.
            result.put("data", response.body() == null ? null : response.body().string());
        } catch (Exception e) {
            logger.error("调用第三方接口失败, url:{}", url, e);
            result.put("code", "500");
            result.put("thirdSuccess", "N");
            result.put("data", e.getMessage());
        }
        return result;
    }
}
