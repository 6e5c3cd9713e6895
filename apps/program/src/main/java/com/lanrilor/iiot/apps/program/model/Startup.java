/*
 * Runs the user-programming app's startup sequence, reporting progress to a monitor model and the
 * "iiot_log_loki" key log. It first initialises the monitor, then records the app, deployment,
 * replica and service names in static fields of ProgramConstant. It then initialises the program
 * cache and queue, and registers a real-time data-sync task on the "iiot:queue:data:userprogram"
 * queue. Startup status is reported as success or failure.
 */
package com.lanrilor.iiot.apps.program.model;

import com.lanrilor.iiot.apps.program.common.AppUtil;
import com.lanrilor.iiot.apps.program.common.KeyLogUtils;
import com.lanrilor.iiot.apps.program.common.ProgramConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name="iiot_program_startup", type = SDK.Model.ModelType.Data, displayName = "用户编程app启动器")
public class Startup extends Model {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * Static and set only when still null, so the log model from the first call is kept for all
     * later calls.
     */
    private static RecordSet logRs = null;

    public void startUp(RecordSet rs) {
        if (null == logRs) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }

        // Called before the try, so an exception here escapes uncaught and no startup status is
        // recorded.
        rs.getMeta().get("iiot_program_monitor").call("init");
        try {
            // 当前应用名
            rs = rs.create(new HashMap<String, Object>());
            ProgramConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // 部署方式
            ProgramConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // 当前副本名称
            ProgramConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // 当前服务名称
            if ("distributed".equals(ProgramConstant.DEPLOYMENT)
                    || "docker-distributed".equals(ProgramConstant.DEPLOYMENT)) {
                ProgramConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                ProgramConstant.CURRENT_SERVICE_NAME = "server";
            }

            // 初始化程序缓存
            rs.getMeta().get("iiot_program_user_program_cache").call("initAllProgram");
            rs.getMeta().get("iiot_program_queue").call("initQueue");
            // 初始化实时任务（数据同步程序）
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_userprogram_datasync", "init", null,
                    Collections.singletonList("iiot:queue:data:userprogram"));

            // Reached only if every step above succeeded; the first exception skips all remaining
            // steps.
            KeyLogUtils.info(logRs, "用户编程服务-->启动完成");
            rs.getMeta().get("iiot_program_monitor").call("updateStartupStatus", "执行成功", "");
        } catch (Exception e){
            // The failure goes to both the key log and SLF4J before the monitor is told "执行失败"
            // with the exception message.
            KeyLogUtils.error(logRs, "用户编程服务-->启动事件异常：" + e);
            logger.error("用户编程服务-->启动事件异常", e);
            rs.getMeta().get("iiot_program_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }
}
