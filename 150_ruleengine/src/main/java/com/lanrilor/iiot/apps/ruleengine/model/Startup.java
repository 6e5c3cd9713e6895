/*
 * Runs the rule engine app's startup sequence and restores timer rules that were still executing.
 * startUp stores the app name, deployment mode, service name and replica name in
 * RuleEngineConstant. It then syncs rule data through the cache model, calls
 * initExcutingRuleEngine, starts the data sync task, and records the outcome through the monitor
 * model's updateStartupStatus. initExcutingRuleEngine reads cached rules in pages of 1000, merges
 * each with its stored context, and either submits it once to the rule scheduler with a computed
 * delay or marks it ended in bulk.
 */
package com.lanrilor.iiot.apps.ruleengine.model;

import com.lanrilor.iiot.apps.ruleengine.common.AppUtil;
import com.lanrilor.iiot.apps.ruleengine.common.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.common.KeyLogUtils;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_ruleengine_startup",
        type = SDK.Model.ModelType.Data,
        displayName = "规则引擎app启动器"
)
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * Filled from the first call's metadata only; later calls keep the same record set.
     */
    static RecordSet configRs = null;

    public void startUp(RecordSet rs) {
        if (configRs == null) {
            configRs = rs.getMeta().get("iiot_system_configuration");
        }
        try {
            // Sits inside the try, so a failure here is still reported as a failed startup through
            // updateStartupStatus.
            rs.getMeta().get("iiot_ruleengine_monitor").call("init");
            RuleEngineConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // Falls back to "SINGLE" when the setting is absent; only "distributed" and
            // "docker-distributed" ask ApiProxy for the service name, and every other value gets
            // "server".
            RuleEngineConstant.DEPLOYMENT =  ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");

            // 如果是集群模式，则设置当前服务名称
            if("distributed".equals(RuleEngineConstant.DEPLOYMENT) || "docker-distributed".equals(RuleEngineConstant.DEPLOYMENT)){
                RuleEngineConstant.CURRENT_SERVICE_NAME = (String)rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                RuleEngineConstant.CURRENT_SERVICE_NAME = "server";
            }
            // 获取当前容器的主机名，即当前容器的名称
            RuleEngineConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            logger.info("规则引擎服务-->当前服务副本名称：{}", RuleEngineConstant.CURRENT_REPLICA_NAME);

            // 同步所有规则引擎数据到redis中
            rs.getMeta().get("iiot_ruleengine_cache").call("initAllRuleEngine");
            // 初始化redis中的执行中的规则引擎 并提交到任务调度器
            initExcutingRuleEngine(rs);
            // 执行同步工作
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs",
                    "iiot_ruleengine_datasync", "init", null, Collections.singletonList("iiot:queue:data:ruleengine"));
            logger.info("规则引擎服务-->启动数据同步完成");
            // Monitor.getStartupMonitor treats only this exact status text as healthy, so the two
            // strings must stay identical.
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", "执行成功", "");
        } catch (Exception e) {
            logger.error("规则引擎服务，启动事件执行失败", e);
            // Any exception from the steps above lands here and skips the remaining steps; the
            // message may be null.
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    // 初始化正在持续监听执行的规则， 并将其提交到task_scheduler中去
    public void initExcutingRuleEngine(RecordSet rs) {

        Filter filter = Filter.equal("execution_status", "executing")
                .and(Filter.equal("is_enable", "1"));
        filter.and(Filter.equal("trigger_type", "timer"));
        List<String> properties = new ArrayList<>(Arrays.asList("id", "execution_mode",
                "execution_times", "execution_duration", "executed_times", "execution_status", "cron"));
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        boolean hasNext = true;
        int limit = 1000;
        int offset = 0;
        while (hasNext) {
            List<Map<String, Object>> ruleEngines = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, limit, offset, null);
            // An empty page ends the whole method, which also covers a previous page that held
            // exactly limit rows.
            if (ruleEngines == null || ruleEngines.size() == 0) {
                return;
            }
            List<String> endRuleIds = new ArrayList<>();
            RecordSet ruleRs = rs.getMeta().get("iiot_ruleengine");
            for (Map<String, Object> ruleItem : ruleEngines) {
                try {
                    // Context from getRuleContext overrides cached fields with the same key, so
                    // executed_times below may come from it.
                    Map<String, Object> ruleContextByRedis = (Map<String, Object>) ruleRs.call("getRuleContext", ruleItem.get("id"));
                    if (ruleContextByRedis != null) {
                        ruleItem.putAll(ruleContextByRedis);
                    }

                    int executedTimes = 0;
                    // Missing or blank counts as zero; a non-numeric value throws and is handled
                    // by the catch below.
                    if (ruleItem.get("executed_times") != null && StringUtils.isNotBlank(ruleItem.get("executed_times").toString())) {
                        executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
                    }
                    // 判断是否需要加入task_scheduler中 周期去执行
                    Boolean needSubmitFlag = (Boolean) ruleRs.call("needSubmitTaskScheduler", ruleItem, executedTimes);
                    // A null reply would fail on unboxing and be handled like any other per-rule
                    // error.
                    if (needSubmitFlag) {
                        String ruleId = ruleItem.get("id").toString();
                        Long delayTime = (long)0;
                        String executionMode = (String)ruleItem.get("execution_mode");
                        // Mode "4" takes its delay from the rule's cron expression; every other
                        // mode uses execution_duration.
                        if ("4".equals(executionMode)) {

                            String cron = (String) ruleItem.get("cron");
                            // 获取 下次执行时间
                            Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, null);
                            if(Objects.isNull(nextExecutionTime)) {
                                logger.warn("规则引擎-->initExcutingRuleEngine执行Cron异常，cron：{} 不存在下次执行时间", cron);
                                // Such a rule is neither scheduled nor added to endRuleIds, so its
                                // stored status stays as it was.
                                continue;
                            }
                            long millis = nextExecutionTime.toMillis();

                            // The duration's millisecond count, not an absolute time, is passed to
                            // DateUtil.getDelayTime.
                            delayTime = DateUtil.getDelayTime(millis);
                        } else {// 如果不是cron则取间隔时间
                            // A missing execution_duration throws here, and the rule is skipped
                            // through the catch.
                            Integer executionDuration = Integer.valueOf(ruleItem.get("execution_duration").toString());
                             delayTime = DateUtil.getDelayTime(executionDuration.longValue());
                        }
                         // Submits the rule a single time with the computed delay and its id.
                         rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                    } else {
                        // Rules rejected by needSubmitTaskScheduler are collected and closed in
                        // one update after the page.
                        endRuleIds.add(ruleItem.get("id").toString());
                    }
                } catch (Exception e) {
                    // A failing rule is logged to the Loki log model and to slf4j, then the loop
                    // moves on to the next rule.
                    String errorMsg = String.format("规则引擎，id:%s, 名称:%s，无法正常启动，异常:%s", ruleItem.get("id"), ruleItem.get("name"), e.getMessage());
                    RecordSet logRs = rs.getMeta().get("iiot_log_loki");
                    KeyLogUtils.error(logRs, errorMsg);
                    logger.error("规则引擎，启动时初始化规则引擎失败。规则引擎id:{}, 数据:{}", ruleItem.get("id"), ruleItem, e);
                }
            }
            // 将已经结束的规则引擎更新为执行结束状态
            if (endRuleIds.size() > 0) {
                Map valueMap = new HashMap<>();
                valueMap.put("execution_status", "end");
                // Marks every id collected from this page as "end" in a single bulk update.
                rs.getMeta().get("iiot_ruleengine").browse(endRuleIds).call("update", valueMap);
            }
            // Example: with 2500 matching rules, pages are read at offsets 0, 1000 and 2000; the
            // last page has 500 rows, fewer than the limit, so the loop stops.
            if (ruleEngines.size() < limit) {
                hasNext = false;
            } else {
                offset += limit;
            }
        }
    }

}
