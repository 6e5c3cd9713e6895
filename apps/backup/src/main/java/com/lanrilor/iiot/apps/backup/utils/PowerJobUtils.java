/*
 * Keeps one shared PowerJob client and one shared PowerJob worker for the whole process, and calls
 * the PowerJob server's app endpoints over plain HTTP. Every method reads its settings from system
 * configuration through SysConfigUtils: the server address, plus the app name, password or worker
 * port as needed, with built-in defaults when a key is unset. getClient and getClientAsync fill
 * the same static field under the class lock. Whichever of them runs first fixes the settings for
 * every later caller. getWorker does the same for the worker. createApp, deleteApp and searchApp
 * share one OkHttpClient, and a non-2xx reply makes each of them throw DataBackupException.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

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
     * One client serves all three app calls, so the connect, read and write timeouts from
     * BackupConstants apply to every request.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(BackupConstants.HTTP_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(BackupConstants.HTTP_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(BackupConstants.HTTP_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();


    /**
     * Only getClient and getClientAsync assign this field, and nothing resets it. Configuration
     * changes made after the first successful build therefore never reach the client. Both methods
     * are synchronized on the class, so the null check and the assignment cannot interleave
     * between threads.
     */
    private static PowerJobClient POWER_JOB_CLIENT_INSTANCE = null;

    /**
     * Reads its configuration through the caller's RecordSet. If building the client throws, the
     * error is logged and null is returned. The field then stays null, so the next call tries
     * again.
     */
    public synchronized static PowerJobClient getClient(RecordSet rs) {

        try {
            if (null == POWER_JOB_CLIENT_INSTANCE) {
                String serverAddress = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_server_address", "powerjob-server:7700");
                String appName = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_name", "data_backup_app");
                String appPassword = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_password", "data_backup_app");
                POWER_JOB_CLIENT_INSTANCE = new PowerJobClient(serverAddress, appName, appPassword);
            }

            return POWER_JOB_CLIENT_INSTANCE;
        } catch (Exception ex) {
            LOGGER.error("初始化【PowerJobClient】失败", ex);
            return null;
        }
    }

    /**
     * Does the same as getClient for callers that have no RecordSet. It creates its own Meta to
     * read configuration and destroys it in finally. When the client already exists no Meta is
     * created, and destroyMeta is still called with null.
     */
    public synchronized static PowerJobClient getClientAsync() {

        Meta meta = null;
        try {
            if (null == POWER_JOB_CLIENT_INSTANCE) {
                meta = CommonUtils.createMeta();
                String serverAddress = SysConfigUtils.getByKeyOrDefault(meta, "data_backup_task.pj_server_address", "powerjob-server:7700");
                String appName = SysConfigUtils.getByKeyOrDefault(meta, "data_backup_task.pj_app_name", "data_backup_app");
                String appPassword = SysConfigUtils.getByKeyOrDefault(meta, "data_backup_task.pj_app_password", "data_backup_app");

                POWER_JOB_CLIENT_INSTANCE = new PowerJobClient(serverAddress, appName, appPassword);
            }

            return POWER_JOB_CLIENT_INSTANCE;
        } catch (Exception ex) {
            LOGGER.error("初始化【PowerJobClient】失败", ex);
            return null;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Builds the worker settings from configuration. The server address may hold several servers
     * separated by commas, so "host1:7700,host2:7700" becomes a two-element list. The port must
     * parse as an int; otherwise NumberFormatException reaches getWorker, which logs it and
     * returns null. The worker talks HTTP, stores on disk, and takes its result, context,
     * task-count and health-report limits from BackupConstants.
     */
    private static PowerJobWorkerConfig getWorkerConfig(RecordSet rs) {

        String serverAddress = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_server_address", "powerjob-server:7700");
        String appName = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_name", "data_backup_app");
        String workerPort = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_worker_port", "27777");

        PowerJobWorkerConfig config = new PowerJobWorkerConfig();
        config.setServerAddress(Arrays.asList(serverAddress.split(",")));
        config.setAppName(appName);
        config.setPort(Integer.parseInt(workerPort));
        config.setProtocol(Protocol.of("http"));
        config.setStoreStrategy(StoreStrategy.valueOf("DISK"));
        config.setMaxResultLength(BackupConstants.PJWorkerConfig.MAX_RESULT_LENGTH);
        config.setMaxAppendedWfContextLength(BackupConstants.PJWorkerConfig.MAX_APPENDED_WF_CONTEXT_LENGTH);
        config.setMaxLightweightTaskNum(BackupConstants.PJWorkerConfig.MAX_LIGHTWEIGHT_TASK_NUM);
        config.setMaxHeavyweightTaskNum(BackupConstants.PJWorkerConfig.MAX_HEAVYWEIGHT_TASK_NUM);
        config.setHealthReportInterval(BackupConstants.PJWorkerConfig.HEALTH_REPORT_INTERVAL);

        return config;
    }

    private static PowerJobWorker POWER_JOB_WORK_INSTANCE = null;

    /**
     * Builds the worker once from getWorkerConfig. Any failure, including a port that is not a
     * number, is logged and gives null, and the field stays null so a later call retries.
     */
    public synchronized static PowerJobWorker getWorker(RecordSet rs) {

        try {
            if (null == POWER_JOB_WORK_INSTANCE) {
                POWER_JOB_WORK_INSTANCE = new PowerJobWorker(getWorkerConfig(rs));
            }

            return POWER_JOB_WORK_INSTANCE;
        } catch (Exception ex) {
            LOGGER.error("初始化【PowerJobWorker】失败", ex);
            return null;
        }
    }


    /**
     * Registers an app by POSTing JSON to /appInfo/save. The JSONObject is built ordered, so
     * appName is written before password. A non-2xx status and an I/O error both end in
     * DataBackupException, and the I/O error is also logged with its stack trace.
     */
    public static void createApp(RecordSet rs, String appName, String appPassword) {

        String pjServerAddress = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_server_address", "powerjob-server:7700");

        MediaType contentType = MediaType.get("application/json; charset=utf-8");
        // 使用JSON序列化以正确转义应用名和密码中的特殊字符
        JSONObject body = new JSONObject(true);
        body.put("appName", appName);
        body.put("password", appPassword);
        String jsonBody = body.toJSONString();
        RequestBody requestBody = RequestBody.create(jsonBody, contentType);
        Request req = new Request.Builder()
                .url(String.format("http://%s/appInfo/save", pjServerAddress))
                .post(requestBody)
                .build();
        // try-with-resources closes the response on every path. The method declares no checked
        // exceptions, so DataBackupException is unchecked and passes through the IOException catch
        // untouched.
        try (Response res = HTTP_CLIENT.newCall(req).execute()) {
            if (!res.isSuccessful()) {
                throw new DataBackupException("注册PowerJob应用失败，appName: " + appName + ", 详情: " + res.message());
            } else {
                LOGGER.info("注册PowerJob应用成功，appName: {}", appName);
            }
        } catch (IOException ioe) {
            LOGGER.error("注册PowerJob应用发生异常, appName: {}", appName, ioe);
            throw new DataBackupException("注册PowerJob应用发生异常，appName: " + appName + ", 详情: " + ioe.getMessage());
        }
    }


    /**
     * Deletes an app by id with a GET to /appInfo/delete. A non-2xx status throws
     * DataBackupException. An I/O error is only logged, and the method then returns normally.
     */
    public static void deleteApp(RecordSet rs, String appId) {

        String pjServerAddress = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_server_address", "powerjob-server:7700");

        Request req = new Request.Builder()
                .url(String.format("http://%s/appInfo/delete?appId=%s", pjServerAddress, appId))
                .get()
                .build();
        try (Response res = HTTP_CLIENT.newCall(req).execute()) {
            if (!res.isSuccessful()) {
                throw new DataBackupException("删除PowerJob应用失败，appId: " + appId + ", 详情: " + res.message());
            } else {
                LOGGER.info("删除PowerJob应用成功，appId: {}", appId);
            }
        } catch (IOException ioe) {
            LOGGER.error("删除PowerJob应用发生异常, appId: {}", appId, ioe);
        }
    }


    /**
     * Lists the apps matching appNameLike through /appInfo/list and returns the "data" field of
     * the JSON reply. The list starts empty and is returned empty when the reply has no body or an
     * I/O error occurs; the I/O error is also logged. A non-2xx status throws.
     */
    public static List<Map<String, Object>> searchApp(RecordSet rs, String appNameLike) {

        List<Map<String, Object>> appList = new ArrayList<>();

        String pjServerAddress = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_server_address", "powerjob-server:7700");

        Request req = new Request.Builder()
                .url(String.format("http://%s/appInfo/list?condition=%s", pjServerAddress, appNameLike))
                .get()
                .build();
        try (Response res = HTTP_CLIENT.newCall(req).execute()) {
            if (!res.isSuccessful()) {
                throw new DataBackupException("查询PowerJob应用失败，appNameLike: " + appNameLike + ", 详情: " + res.message());
            } else {
                if (null != res.body()) {
                    // string() reads the whole body into memory before it is parsed into a generic
                    // map.
                    String responseBody = res.body().string();
                    Map<String, Object> jsonResBody = JSON.parseObject(responseBody, new TypeReference<Map<String, Object>>() {
                    });

                    // The cast only checks for a List at run time. A "data" array of objects
                    // parses to a list of maps. Any other non-null shape throws ClassCastException
                    // here, and a missing key returns null instead of the empty list.
                    appList = (List<Map<String, Object>>) MapUtils.getObject(jsonResBody, "data");
                }
            }
        } catch (IOException ioe) {
            LOGGER.error("查询PowerJob应用发生异常, appNameLike: {}", appNameLike, ioe);
        }

        return appList;
    }

}
