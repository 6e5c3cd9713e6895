/*
 * Runs the rule engine's start sequence when startUp is called with a record set. It looks up
 * shared record sets once, resolves the app, service and replica names, warms the rule cache,
 * reschedules timer rules that were executing, and starts data sync. It then ensures two
 * queue-count config keys exist, records the startup status, and registers after-process hooks for
 * real-time and history data. Any exception in startUp stops the remaining steps and writes a
 * failure status with its message to the monitor. initExcutingRuleEngine depends on the cache
 * being initialised first and swallows its own errors, so a failure there does not mark startup as
 * failed.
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

/**
 * 规则引擎app启动器
 */
@SDK.Model(name = "iiot_ruleengine_startup", type = SDK.Model.ModelType.Data, displayName = "规则引擎app启动器")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Also serves as the first-run flag: once set, later startUp calls skip reloading the shared
     * record sets.
     */
    static RecordSet configRs = null;

    public void startUp(RecordSet rs) {
        try {
            if (configRs == null) {
                configRs = rs.getMeta().get("iiot_system_configuration");
                RuleEngineConstant.Rs.RS_ENTITY_INFO = rs.getMeta().get("iiot_entity_info");
                RuleEngineConstant.Rs.RULE_ENGINE_CACHE_RS = rs.getMeta().get("iiot_ruleengine_cache");
                RuleEngineConstant.Rs.RULE_TIME_WINDOW_PROCESSOR_RS = rs.getMeta().get("iiot_ruleengine_time_window_processor");
                RuleEngineConstant.Rs.RULE_ENGINE_RS = rs.getMeta().get("iiot_ruleengine");
                RuleEngineConstant.Rs.TAG_VALUE_RS = rs.getMeta().get("iiot_thing_entity_tagvalue");
                RuleEngineConstant.Rs.RS_LOG = rs.getMeta().get("iiot_log_loki");
            }

            RecordSet appMonitorRs = rs.getMeta().get("iiot_ruleengine_monitor");
            // Later steps report their outcome through this monitor via updateStartupStatus.
            appMonitorRs.call("init");
            // 当前app名称
            RuleEngineConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // 确定运行模式
            RuleEngineConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // Case-insensitive substring match, so any mode string containing "distributed"
            // selects the ApiProxy service name.
            if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                RuleEngineConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                RuleEngineConstant.CURRENT_SERVICE_NAME = "server";
            }
            // 获取当前服务副本名称
            RuleEngineConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            if (!RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                RuleEngineConstant.CURRENT_REPLICA_NAME = "server";
            }
            logger.info("规则引擎服务-->当前服务副本名称：{}", RuleEngineConstant.CURRENT_REPLICA_NAME);

            //初始化规则引擎缓存信息
            rs.getMeta().get("iiot_ruleengine_cache").call("initAllRuleEngine");
            initExcutingRuleEngine(rs);
            //初始化数据同步
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs",
                    new Object[]{
                            "iiot_ruleengine_datasync",
                            "init",
                            null,
                            Collections.singletonList(RuleEngineConstant.RedisKey.DATA_CHANNEL)
                    });

            logger.info("规则引擎服务-->启动数据同步完成");
            // Uses configRs, which the first-run block above guarantees is set.
            initProcessNumber();
            // Success is recorded before the hooks are registered; if registration throws, the
            // catch overwrites it with a failure status.
            appMonitorRs.call("updateStartupStatus", new Object[]{"执行成功", ""});

            //实时数据(最新值)推送至规则引擎待处理队列
            RecordSet dataProcessRs = rs.getMeta().get("iiot_datareport_processor");
            // Registers a model name and method pair that the processor calls after handling
            // reported data.
            dataProcessRs.call("addAfterProcess",
                    new Object[]{
                            "iiot_ruleengine_real_data_after_processor", "addMessage"
                    });

            //历史数据推送至规则引擎待处理队列
            RecordSet historyDataProcessRs = rs.getMeta().get("iiot_thing_entity_history_tagvalue");
            historyDataProcessRs.call("addAfterProcess",
                    new Object[]{
                            "iiot_ruleengine_history_data_processor", "addMessage"
                    });
        } catch (Exception ex) {
            logger.error("规则引擎服务，启动事件执行失败", ex);
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", new Object[]{"执行失败", ex.getMessage()});
        }
    }

    public void initExcutingRuleEngine(RecordSet rs) {
        try {
            // Built once and reused for every page of the search below.
            Filter filter = Filter.equal("execution_status", "executing")
                    .and(Filter.equal("is_enable", "1"));
            filter.and(Filter.equal("trigger_type", "timer"));
            List<String> properties = new ArrayList<>(Arrays.asList("id", "execution_mode",
                    "execution_times", "execution_duration", "executed_times", "execution_status", "cron"));
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");

            // Reads 1000 rows per page; e.g. 2500 matching rows give pages at offsets 0, 1000 and
            // 2000, and the last returns 500 rows, which ends the loop. With exactly 2000 rows the
            // third page is empty and the break below ends it.
            boolean hasNext = true;
            int limit = 1000;
            int offset = 0;
            while (hasNext) {
                List<Map<String, Object>> ruleEngines = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, limit, offset, null);
                if (ruleEngines == null || ruleEngines.size() == 0) {
                    break;
                }

                List<String> endRuleIds = new ArrayList<>();
                //遍历处理每条规则引擎
                RecordSet ruleRs = rs.getMeta().get("iiot_ruleengine");

                for (Map<String, Object> ruleItem : ruleEngines) {
                    try {
                        // Context from getRuleContext overrides the cached row's fields with the
                        // same names, including executed_times.
                        Map<String, Object> ruleContextByRedis = (Map<String, Object>) ruleRs.call("getRuleContext", new Object[]{ruleItem.get("id")});
                        //TODO 如果redis数据被清除，是否还要继续处理
                        if (ruleContextByRedis != null) {
                            ruleItem.putAll(ruleContextByRedis);
                        }
                        //已执行次数
                        int executedTimes = 0;
                        // A missing or blank executed_times counts as 0; a non-numeric one throws
                        // and is handled by the per-rule catch.
                        if (ruleItem.get("executed_times") != null && StringUtils.isNotBlank(ruleItem.get("executed_times").toString())) {
                            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
                        }

                        Boolean needSubmitFlag = (Boolean) ruleRs.call("needSubmitTaskScheduler", new Object[]{ruleItem, executedTimes});
                        // Rules that still need scheduling are submitted once with a computed
                        // delay; the rest are collected and marked ended after this page.
                        if (needSubmitFlag) {
                            String ruleId = ruleItem.get("id").toString();
                            Long delayTime = 0L;
                            String executionMode = (String) ruleItem.get("execution_mode");
                            // 执行方式4为cron表达式
                            if ("4".equals(executionMode)) {
                                String cron = (String) ruleItem.get("cron");
                                Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", new Object[]{cron, null});
                                // A cron with no next run is skipped without being marked ended,
                                // so its status stays executing.
                                if (Objects.isNull(nextExecutionTime)) {
                                    logger.warn("规则引擎-->initExcutingRuleEngine执行Cron异常，cron：{} 不存在下次执行时间", cron);
                                    continue;
                                }
                                long millis = nextExecutionTime.toMillis();
                                delayTime = DateUtil.getDelayTime(millis);
                            } else {
                                // Every mode other than "4" uses execution_duration, which must be
                                // present and an integer or the per-rule catch handles it.
                                Integer executionDuration = Integer.valueOf(ruleItem.get("execution_duration").toString());
                                delayTime = DateUtil.getDelayTime(executionDuration.longValue());
                            }
                            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", new Object[]{delayTime, ruleId});
                        } else {
                            endRuleIds.add(ruleItem.get("id").toString());
                        }
                    } catch (Exception innerEx) {
                        // Per-rule catch: one failing rule is logged to both the key log and slf4j
                        // while the remaining rules in the page still run.
                        String errorMsg = String.format("规则引擎，id:%s, 名称:%s，无法正常启动，异常:%s", ruleItem.get("id"), ruleItem.get("name"), innerEx.getMessage());
                        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
                        KeyLogUtils.error(logRs, errorMsg);
                        logger.error("规则引擎，启动时初始化规则引擎失败。规则引擎id:{}, 数据:{}", ruleItem.get("id"), ruleItem, innerEx);
                    }
                }
                //执行次数用完的规则引擎，设置执行状态为已结束
                if (endRuleIds.size() > 0) {
                    // All ended rules of this page are updated in one call on iiot_ruleengine.
                    Map valueMap = new HashMap<>();
                    valueMap.put("execution_status", "end");
                    rs.getMeta().get("iiot_ruleengine").browse(endRuleIds).call("update", new Object[]{valueMap});
                }
                //如果已经查询数量小于limit，说明无需再查询
                if (ruleEngines.size() < limit) {
                    hasNext = false;
                } else {
                    offset += limit;
                }
            }
        } catch (Exception ex) {
            // An error outside the per-rule handling, such as a failed search, stops the remaining
            // pages; startUp continues because it is not rethrown.
            logger.error("初始化正在运行的规则引擎异常", ex);
        }
    }

    private void initProcessNumber() {
        final String realProcessKey = "ruleengine.real_process";
        final String historyProcessKey = "ruleengine.history_process";
        // Each key is created with value "2" only when getByKey returns null or blank; an existing
        // value is kept, so repeated startups do not duplicate or overwrite it.
        String realProcessNumber = (String) configRs.call("getByKey", new Object[]{realProcessKey});
        if (StringUtils.isBlank(realProcessNumber)) {
            configRs.create(new HashMap<String, Object>() {
                {
                    put("category", "iiot_ruleengine");
                    put("level", "20");
                    put("key", realProcessKey);
                    put("value", "2");
                    put("description", "规则引擎处理实时工况订阅的队列");
                }
            });
        }
        String historyProcessNumber = (String) configRs.call("getByKey", new Object[]{historyProcessKey});
        if (StringUtils.isBlank(historyProcessNumber)) {
            configRs.create(new HashMap<String, Object>() {
                {
                    put("category", "iiot_ruleengine");
                    put("level", "20");
                    put("key", historyProcessKey);
                    put("value", "2");
                    put("description", "规则引擎处理历史工况订阅的队列");
                }
            });
        }
    }
}
