/*
 * Gives the archive app access to a PowerJob server in two ways. It holds process-wide
 * PowerJobClient and PowerJobWorker instances that are built lazily, and it makes plain HTTP calls
 * to the server's appInfo endpoints to create, delete and list apps. Each instance sits in its own
 * holder class, so its config keys are read and its constructor runs only on the first getClient
 * or getWorker call. A failed construction is logged and leaves null for every later call. The
 * three HTTP methods read the server address on each call and share one OkHttpClient.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.enums.Protocol;
import tech.powerjob.worker.PowerJobWorker;
import tech.powerjob.worker.common.PowerJobWorkerConfig;
import tech.powerjob.worker.common.constants.StoreStrategy;

public class PowerJobUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PowerJobUtils.class);
    /**
     * Shared by createApp, deleteApp and searchApp so they reuse one connection pool; the
     * 120-second limits apply separately to connecting, reading and writing, not to a call as a
     * whole.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(120L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .writeTimeout(120L, TimeUnit.SECONDS)
            .build();

    /**
     * Holder idiom: the JVM initializes this class, and so reads the three config keys and builds
     * the client, only when getInstance is first called, and does it once even if first calls come
     * concurrently.
     */
    private static class SingletonClientHelper {
        private static final String SERVER_ADDRESS = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_pj_server_address", "powerjob-server:7700");
        private static final String APP_NAME = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_app_name", "data_archive_app");
        private static final String APP_PASSWORD = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_app_password", "data_archive_app");

        private static PowerJobClient INSTANCE = null;

        static {
            try {
                // The address is passed whole as one list entry, whereas the worker holder splits
                // it on commas.
                INSTANCE = new PowerJobClient(Collections.singletonList(SERVER_ADDRESS), APP_NAME, APP_PASSWORD);
            } catch (Exception e) {
                // On failure INSTANCE stays null and is never retried, so getClient returns null
                // for the life of the class.
                LOGGER.error("初始化【PowerJobClient】失败", e);
            }
        }

        public static PowerJobClient getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Callers must check for null, which comes back when the client could not be constructed.
     */
    public static PowerJobClient getClient() {
        try {
            return SingletonClientHelper.getInstance();
        } catch (Exception e) {
            LOGGER.error("初始化【PowerJobClient】失败", e);
            return null;
        }
    }

    private static class SingletonWorkerHelper {
        private static final String SERVER_ADDRESS = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_pj_server_address", "powerjob-server:7700");
        private static final String APP_NAME = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_app_name", "data_archive_app");
        private static final String WORKER_PORT = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_worker_port", "27777");

        private static PowerJobWorker INSTANCE = null;

        static {
            try {
                // getWorkerConfig runs inside the try, so a non-numeric port
                // (NumberFormatException from parseInt) also lands in the catch and leaves
                // INSTANCE null.
                INSTANCE = new PowerJobWorker(getWorkerConfig());
            } catch (Exception e) {
                LOGGER.error("初始化【PowerJobWorker】失败", e);
            }
        }

        private static PowerJobWorkerConfig getWorkerConfig() {
            PowerJobWorkerConfig config = new PowerJobWorkerConfig();

            // Comma-separated, e.g. "a:7700,b:7700" gives two server addresses.
            config.setServerAddress(Arrays.asList(SERVER_ADDRESS.split(",")));
            config.setAppName(APP_NAME);
            config.setPort(Integer.parseInt(WORKER_PORT));

            // Worker talks to the server over HTTP and keeps task data on disk; the limits below
            // cap result and appended workflow context length at 8192, lightweight and heavyweight
            // task counts at 1024 and 64, and set the health report interval to 10.
            config.setProtocol(Protocol.of("http"));
            config.setStoreStrategy(StoreStrategy.valueOf("DISK"));
            config.setMaxResultLength(8192);
            config.setMaxAppendedWfContextLength(8192);
            config.setMaxLightweightTaskNum(1024);
            config.setMaxHeavyweightTaskNum(64);
            config.setHealthReportInterval(10);

            return config;
        }

        public static PowerJobWorker getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Same contract as getClient: null means the worker could not be constructed.
     */
    public static PowerJobWorker getWorker() {
        try {
            return SingletonWorkerHelper.getInstance();
        } catch (Exception e) {
            LOGGER.error("初始化【PowerJobWorker】失败", e);
            return null;
        }
    }

    /**
     * Posts a JSON body with appName and password to the server's appInfo/save endpoint. A non-2xx
     * reply or an IOException throws DataArchiveException to the caller.
     */
    public static void createApp(String appName, String appPassword) {

        final String pjServerAddress = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_pj_server_address", "powerjob-server:7700");

        final MediaType contentType = MediaType.get("application/json; charset=utf-8");
        // values are serialized as JSON strings so quotes in them stay escaped
        final String jsonBody = "{\"appName\":" + JSON.toJSONString(appName) + ",\"password\":" + JSON.toJSONString(appPassword) + "}";
        final RequestBody requestBody = RequestBody.create(jsonBody, contentType);

        final Request request = new Request.Builder()
                .url(String.format("http://%s/appInfo/save", pjServerAddress))
                .post(requestBody)
                .build();

        // try-with-resources closes the response and frees its connection. The
        // DataArchiveException for a non-2xx reply is unchecked, not an IOException, so it skips
        // the catch and reaches the caller.
        try (Response response = HTTP_CLIENT.newCall(request).execute();) {
            if (!response.isSuccessful()) {
                throw new DataArchiveException("注册PowerJob应用失败，appName: " + appName + ", 详情: " + response.message());
            }
            LOGGER.info("注册PowerJob应用成功，appName: {}", appName);
        } catch (IOException e) {
            LOGGER.error("注册PowerJob应用发生异常, appName: {}", appName, e);
            throw new DataArchiveException("注册PowerJob应用发生异常，appName: " + appName + ", 详情: " + e.getMessage());
        }
    }

    /**
     * Unlike createApp, an IOException here is only logged, not rethrown, while a non-2xx reply
     * still throws; appId is put into the query string as given.
     */
    public static void deleteApp(String appId) {

        final String pjServerAddress = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_pj_server_address", "powerjob-server:7700");

        final Request request = new Request.Builder()
                .url(String.format("http://%s/appInfo/delete?appId=%s", pjServerAddress, appId))
                .get()
                .build();

        try (Response response = HTTP_CLIENT.newCall(request).execute();) {
            if (!response.isSuccessful()) {
                throw new DataArchiveException("删除PowerJob应用失败，appId: " + appId + ", 详情: " + response.message());
            }
            LOGGER.info("删除PowerJob应用成功，appId: {}", appId);
        } catch (IOException e) {
            LOGGER.error("删除PowerJob应用发生异常, appId: {}", appId, e);
        }
    }

    /**
     * Returns the reply's "data" member. An empty list comes back when the body is null or an
     * IOException occurs, null when the reply has no "data" member, and a non-2xx reply throws.
     */
    public static List<Map<String, Object>> searchApp(String appNameLike) {

        List<Map<String, Object>> appList = new ArrayList<>();
        final String pjServerAddress = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_pj_server_address", "powerjob-server:7700");

        final Request request = new Request.Builder()
                .url(String.format("http://%s/appInfo/list?condition=%s", pjServerAddress, appNameLike))
                .get()
                .build();

        try (Response response = HTTP_CLIENT.newCall(request).execute();) {
            if (!response.isSuccessful()) {
                throw new DataArchiveException("查询PowerJob应用失败，appNameLike: " + appNameLike + ", 详情: " + response.message());
            }

            if (response.body() != null) {
                String responseBody = response.body().string();

                Map<String, Object> jsonResBody = JSON.parseObject(responseBody, new TypeReference<Map<String, Object>>() {
                }, new Feature[0]);
                // A "data" value that is not a List fails here with an uncaught
                // ClassCastException; a list whose items are not maps passes and fails only where
                // callers read the items.
                appList = (List<Map<String, Object>>) MapUtils.getObject(jsonResBody, "data");
            }

        } catch (IOException e) {
            LOGGER.error("查询PowerJob应用发生异常, appNameLike: {}", appNameLike, e);
        }

        return appList;
    }


}
