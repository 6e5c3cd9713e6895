/*
 * Connects this application to a PowerJob server in two ways: as a lazily built PowerJobClient and
 * PowerJobWorker, and as plain HTTP calls to the server's app info endpoints for registering,
 * deleting and listing apps. Client and worker live in holder classes whose static initializers
 * run on the first getClient or getWorker call, and the JVM runs each initializer once, so every
 * later call returns the same object, or null if construction failed. The HTTP methods share one
 * OkHttp client and read the server address from system config on each call, falling back to a
 * built-in default.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
     * Shared by every HTTP call here so connections are pooled; connect, read and write may each
     * take up to 120 seconds, so a stalled server can block the calling thread for minutes.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    /**
     * Holder for the client: its static fields are computed only when getInstance is first called,
     * which is what makes the client lazy.
     */
    private static class SingletonClientHelper {

        private static final String SERVER_ADDRESS = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_pj_server_address", "powerjob-server:7700");
        private static final String APP_NAME = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_app_name", "data_backup_app");
        private static final String APP_PASSWORD = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_app_password", "data_backup_app");

        /**
         * Stays null when the constructor throws; the error is logged once and no later call
         * retries, because a class initializer never runs twice.
         */
        private static PowerJobClient INSTANCE = null;

        static {
            try {
                INSTANCE = new PowerJobClient(SERVER_ADDRESS, APP_NAME, APP_PASSWORD);
            } catch (Exception e) {
                LOGGER.error("初始化【PowerJobClient】失败", e);
            }
        }

        public static PowerJobClient getInstance() {
            return INSTANCE;
        }

    }

    /**
     * Returns the shared client, or null when it could not be built, so callers must check for
     * null.
     */
    public static PowerJobClient getClient() {
        try {
            return SingletonClientHelper.getInstance();
        } catch (Exception e) {
            LOGGER.error("初始化【PowerJobClient】失败", e);
            return null;
        }
    }

    /**
     * Holder for the worker, built on the first getWorker call from the same server address and
     * app name keys as the client, plus a worker port key.
     */
    private static class SingletonWorkerHelper {

        private static final String SERVER_ADDRESS = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_pj_server_address", "powerjob-server:7700");
        private static final String APP_NAME = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_app_name", "data_backup_app");
        private static final String WORKER_PORT = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_worker_port", "27777");

        private static PowerJobWorker INSTANCE = null;

        static {
            try {
                INSTANCE = new PowerJobWorker(getWorkerConfig());
            } catch (Exception e) {
                LOGGER.error("初始化【PowerJobWorker】失败", e);
            }
        }

        /**
         * A server address setting of the form x,y is split on commas into two entries. A port
         * value that is not a whole number makes Integer.parseInt throw inside the static block,
         * which leaves the worker null.
         */
        private static PowerJobWorkerConfig getWorkerConfig() {
            PowerJobWorkerConfig config = new PowerJobWorkerConfig();
            config.setServerAddress(Arrays.asList(SERVER_ADDRESS.split(",")));
            config.setAppName(APP_NAME);
            config.setPort(Integer.parseInt(WORKER_PORT));
            config.setProtocol(Protocol.of("http"));
            config.setStoreStrategy(StoreStrategy.valueOf("DISK"));
            // Task results and appended workflow context are limited to a length of 8192, at most
            // 1024 lightweight and 64 heavyweight tasks are allowed, and the health report
            // interval is set to 10.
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
     * Triggers worker construction on its first call and returns null if that construction failed.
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
     * Registers an app on the server by POSTing its name and password as a JSON object to
     * /appInfo/save; it returns normally only on a 2xx reply.
     */
    public static void createApp(String appName, String appPassword) {
        String pjServerAddress = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_pj_server_address", "powerjob-server:7700");

        MediaType contentType = MediaType.get("application/json; charset=utf-8");
        // serialize via JSON so quotes or backslashes in the values are escaped
        JSONObject body = new JSONObject(true);
        body.put("appName", appName);
        body.put("password", appPassword);
        String jsonBody = body.toJSONString();
        RequestBody requestBody = RequestBody.create(jsonBody, contentType);
        Request request = new Request.Builder()
                .url(String.format("http://%s/appInfo/save", pjServerAddress))
                .post(requestBody)
                .build();
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            // A non-2xx reply or a network IOException throws DataBackupException, so callers see
            // both as a failure.
            if (!response.isSuccessful()) {
                throw new DataBackupException("注册PowerJob应用失败，appName: " + appName + ", 详情: " + response.message());
            } else {
                LOGGER.info("注册PowerJob应用成功，appName: {}", appName);
            }
        } catch (IOException e) {
            LOGGER.error("注册PowerJob应用发生异常, appName: {}", appName, e);
            throw new DataBackupException("注册PowerJob应用发生异常，appName: " + appName + ", 详情: " + e.getMessage());
        }
    }

    /**
     * Asks the server to delete the app with this id through a GET on /appInfo/delete. A non-2xx
     * reply throws, but a network IOException is only logged, so the call then returns as if it
     * had succeeded.
     */
    public static void deleteApp(String appId) {
        String pjServerAddress = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_pj_server_address", "powerjob-server:7700");

        Request request = new Request.Builder()
                .url(String.format("http://%s/appInfo/delete?appId=%s", pjServerAddress, appId))
                .get()
                .build();
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new DataBackupException("删除PowerJob应用失败，appId: " + appId + ", 详情: " + response.message());
            } else {
                LOGGER.info("删除PowerJob应用成功，appId: {}", appId);
            }
        } catch (IOException e) {
            LOGGER.error("删除PowerJob应用发生异常, appId: {}", appId, e);
        }
    }

    /**
     * Lists apps whose names match appNameLike via /appInfo/list and returns the data field of the
     * JSON reply. A network IOException or a reply without a body gives an empty list, a reply
     * lacking data gives null, and a non-2xx reply throws.
     */
    public static List<Map<String, Object>> searchApp(String appNameLike) {
        List<Map<String, Object>> appList = new ArrayList<>();

        String pjServerAddress = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_pj_server_address", "powerjob-server:7700");

        Request request = new Request.Builder()
                .url(String.format("http://%s/appInfo/list?condition=%s", pjServerAddress, appNameLike))
                .get()
                .build();
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new DataBackupException("查询PowerJob应用失败，appNameLike: " + appNameLike + ", 详情: " + response.message());
            } else {
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    Map<String, Object> jsonResBody = JSON.parseObject(responseBody, new TypeReference<Map<String, Object>>() {});
                    // The cast is unchecked; fastjson parses a JSON array of objects into a list
                    // whose elements are maps, which matches the declared type.
                    appList = (List<Map<String, Object>>) MapUtils.getObject(jsonResBody, "data");
                }
            }
        } catch (IOException e) {
            LOGGER.error("查询PowerJob应用发生异常, appNameLike: {}", appNameLike, e);
        }

        return appList;
    }

}
