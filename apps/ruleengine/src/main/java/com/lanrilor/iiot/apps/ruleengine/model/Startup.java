package com.lanrilor.iiot.apps.ruleengine.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.iiot.apps.ruleengine.utils.AppUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎，启动事件
 *
 */
@SDK.Model(name = "iiot_ruleengine_startup", type = SDK.Model.ModelType.Data, displayName = "规则引擎启用模型")
public class Startup extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            RuleEngineConstant.Rs.RS_CONFIG = rs.getMeta().get("iiot_system_configuration");
            RuleEngineConstant.Rs.RS_ENTITY_INFO = rs.getMeta().get("iiot_entity_info");
            RuleEngineConstant.Rs.RULE_ENGINE_CACHE_RS = rs.getMeta().get("iiot_ruleengine_cache");
            RuleEngineConstant.Rs.RULE_TIME_WINDOW_PROCESSOR_RS = rs.getMeta().get("iiot_ruleengine_time_window_processor");
            RuleEngineConstant.Rs.RULE_ENGINE_RS = rs.getMeta().get("iiot_ruleengine");
            RuleEngineConstant.Rs.TAG_VALUE_RS = rs.getMeta().get("iiot_thing_entity_tagvalue");
            RuleEngineConstant.Rs.RS_LOG = rs.getMeta().get("iiot_log_loki");
            RuleEngineConstant.Rs.SCRIPT_PROCESSOR_RS = rs.getMeta().get("iiot_program_script_processor");
            RuleEngineConstant.Rs.RS_CHANNEL = rs.getMeta().get("netty_channel");
            RuleEngineConstant.Rs.REDIS_RS = rs.getMeta().get("redis_utils");
            RuleEngineConstant.Rs.RS_TASK = rs.getMeta().get("iiot_task_scheduler");
            rs.getMeta().get("iiot_ruleengine_monitor").call("init");

            RuleEngineConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            RuleEngineConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // Any mode name containing "distributed" (case-insensitive) takes the distributed
            // path; every other value, including the default SINGLE, uses fixed "server" names.
            if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                RuleEngineConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
                RuleEngineConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
                // Only distributed deployments schedule the Redis-lock check task.
                rs.getMeta().get("iiot_task_scheduler").call("realTimeTask", "iiot_ruleengine", "checkRuleEngineRedisLock", null);
            } else {
                RuleEngineConstant.CURRENT_SERVICE_NAME = "server";
                RuleEngineConstant.CURRENT_REPLICA_NAME = "server";
            }
            LOGGER.info("规则引擎服务-->当前服务名称：{}，副本名称：{}", RuleEngineConstant.CURRENT_SERVICE_NAME, RuleEngineConstant.CURRENT_REPLICA_NAME);

            // 种子数据（节点类别、节点类型）：缺失时按随应用发布的数据补上
            initSeedData(rs);
            // 初始化兼容旧版高码规则引擎数据
            initHistoryHighCodeRuleEngineCompatible(rs);
            // 初始化所有规则引擎
            rs.getMeta().get("iiot_ruleengine_cache").call("initAllRuleEngine");
            // 初始化历史规则而且目前这个服务还在运行
            initExecutingRuleEngine(rs);
            // 启动数据同步任务
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_ruleengine_datasync", "init", null, Collections.singletonList("iiot:queue:data:ruleengine"));
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_ruleengine_ws_datasync", "init", null, Collections.singletonList("iiot:queue:data:ws_subscribe_ruleengine"));
            LOGGER.info("规则引擎服务-->启用数据同步任务完成");
            // 初始化实时和历史的并发处理数
            initProcessNumber();
            // 更新启动状态
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", "执行成功", "");
            // 配置需要处理的数据
            RecordSet dataProcessRs = rs.getMeta().get("iiot_datareport_processor");
            dataProcessRs.call("addAfterProcess", "iiot_ruleengine_real_data_after_processor", "addMessage");

            RecordSet historyDataProcessRs = rs.getMeta().get("iiot_thing_entity_history_tagvalue");
            historyDataProcessRs.call("addAfterProcess", "iiot_ruleengine_history_data_processor", "addMessage");

            rs.getMeta().get("websocket_server_handler").call("addTypeProcessor", "RuleEngineNodeSubscribe", "iiot_ruleengine_node_subscribe_processor");

            // Each consumer setting falls back to 0 when the configured text is not a number (e.g.
            // "abc" -> 0), not to the listed default, which applies only when the key is absent.
            int exeInstMaxBatchSize = 0;
            String exeInstMaxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.max_batch_size", "50000");
            if (NumberUtils.isCreatable(exeInstMaxBatchSizeStr)) {
                exeInstMaxBatchSize = NumberUtils.createInteger(exeInstMaxBatchSizeStr);
            }
            long exeInstInterval = 0L;
            String exeInstIntervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.interval", "2000");
            if (NumberUtils.isCreatable(exeInstIntervalStr)) {
                exeInstInterval = NumberUtils.createLong(exeInstIntervalStr);
            }
            int exeInstThreadNum = 0;
            String exeInstThreadNumStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.thread_num", "1");
            if (NumberUtils.isCreatable(exeInstThreadNumStr)) {
                exeInstThreadNum = NumberUtils.createInteger(exeInstThreadNumStr);
            }
            RecordSet exeInstanceRs = rs.getMeta().get("iiot_ruleengine_execute_instance");
            // Arguments are batch size, interval and thread count in that order; defaults are
            // 50000, 2000 and 1.
            exeInstanceRs.call("addConsumer", exeInstMaxBatchSize, exeInstInterval, exeInstThreadNum);

            int exeLogMaxBatchSize = 0;
            String exeLogMaxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.max_batch_size", "50000");
            if (NumberUtils.isCreatable(exeLogMaxBatchSizeStr)) {
                exeLogMaxBatchSize = NumberUtils.createInteger(exeLogMaxBatchSizeStr);
            }
            long exeLogInterval = 0L;
            String exeLogIntervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.interval", "2000");
            if (NumberUtils.isCreatable(exeLogIntervalStr)) {
                exeLogInterval = NumberUtils.createLong(exeLogIntervalStr);
            }
            int exeLogThreadNum = 0;
            String exeLogThreadNumStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.thread_num", "1");
            if (NumberUtils.isCreatable(exeLogThreadNumStr)) {
                exeLogThreadNum = NumberUtils.createInteger(exeLogThreadNumStr);
            }
            RecordSet exeLogRs = rs.getMeta().get("iiot_ruleengine_execute_log");
            exeLogRs.call("addConsumer", exeLogMaxBatchSize, exeLogInterval, exeLogThreadNum);

            // 初始化正在执行的低码规则引擎
            initExecutingLowCodeRuleEngine(rs);
        } catch (Exception e) {
            LOGGER.error("规则引擎服务，启动事件执行失败", e);
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    private void initSeedData(RecordSet rs) {
        try (InputStream in = Startup.class.getResourceAsStream("seed_data.json")) {
            Map<String, List<Map<String, Object>>> data = new ObjectMapper().readValue(in,
                    new TypeReference<LinkedHashMap<String, List<Map<String, Object>>>>() {});
            for (Map.Entry<String, List<Map<String, Object>>> rows : data.entrySet()) {
                RecordSet target = rs.getMeta().get(rows.getKey());
                for (Map<String, Object> row : rows.getValue()) {
                    if (target.count(Filter.equal("id", row.get("id"))) == 0) {
                        target.callSuper(null, "create", Collections.singletonList(row));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Resumes timer-triggered, enabled rules left in executing status: each is either resubmitted
     * as a one-shot scheduled task or marked end. Any failure outside a single rule is logged and
     * swallowed so startup carries on.
     */
    public void initExecutingRuleEngine(RecordSet rs) {
        try {
            Filter filter = Filter.equal("execution_status", "executing").and(Filter.equal("is_enable", "1"));

            // 取出定时触发的规则
            filter.and(Filter.equal("trigger_type", "timer"));
            List<String> properties = new ArrayList(Arrays.asList("id", "execution_mode", "execution_times", "execution_duration", "executed_times", "execution_status", "cron"));

            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            boolean hasNext = true;
            int limit = 1000;
            int offset = 0;
            // Pages of 1000 by offset; a page shorter than the limit ends the loop, and an empty
            // or null page returns at once.
            while (hasNext) {
                List<Map<String, Object>> ruleEngines = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, limit, offset, null);
                if (ruleEngines == null || ruleEngines.size() == 0) {
                    return;
                }

                List<String> endRuleIds = new ArrayList<>();
                RecordSet ruleRs = rs.getMeta().get("iiot_ruleengine");
                // 提交到任务开始执行
                for (Map<String, Object> ruleItem : ruleEngines) {
                    try {
                        // 从缓存中取得最新的执行上下文
                        Map<String, Object> ruleContextByRedis = (Map<String, Object>) ruleRs.call("getRuleContext", ruleItem.get("id"));
                        if (ruleContextByRedis != null) {
                            ruleItem.putAll(ruleContextByRedis);
                        }

                        int executedTimes = 0;
                        // Missing or blank executed_times counts as 0; a non-numeric value throws
                        // and is handled by the per-rule catch.
                        if (ruleItem.get("executed_times") != null && StringUtils.isNotBlank(ruleItem.get("executed_times").toString())) {
                            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
                        }

                        Boolean needSubmitFlag = (Boolean) ruleRs.call("needSubmitTaskScheduler", ruleItem, executedTimes);
                        if (needSubmitFlag) {
                            String ruleId = ruleItem.get("id").toString();
                            Long delayTime = 0L;
                            // 计算延时毫秒数
                            String executionMode = (String) ruleItem.get("execution_mode");
                            // Mode "4" is cron: the delay is derived from the time until the next
                            // cron fire. Any other mode uses the fixed execution_duration as the
                            // delay basis.
                            if (("4").equals(executionMode)) {
                                String cron = (String) ruleItem.get("cron");
                                Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, null);
                                if (Objects.isNull(nextExecutionTime)) {
                                    LOGGER.warn("规则引擎-->initExcutingRuleEngine执行Cron异常，cron：{} 不存在下次执行时间",cron);
                                    // A cron with no next fire time is skipped without being
                                    // marked end, so it stays executing and is retried on the next
                                    // startup.
                                    continue;
                                }

                                long millis = nextExecutionTime.toMillis();
                                delayTime = DateUtil.getDelayTime(millis);
                            } else {
                                // 定时模式，获取执行间隔
                                Integer executionDuration = Integer.valueOf(ruleItem.get("execution_duration").toString());
                                delayTime = DateUtil.getDelayTime(executionDuration.longValue());
                            }

                            // 提交一次性任务
                            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                        } else {
                            endRuleIds.add(ruleItem.get("id").toString());
                        }
                    } catch (Exception e) {
                        String errorMsg = String.format("规则引擎，id:%s, 名称:%s，无法正常启动，异常:%s", ruleItem.get("id"), ruleItem.get("name"), e.getMessage());
                        final RecordSet logRs = rs.getMeta().get("iiot_log_loki");
                        KeyLogUtils.error(logRs, errorMsg);
                        LOGGER.error("规则引擎，启动时初始化规则引擎失败。规则引擎id:{}, 数据:{}", ruleItem.get("id"), ruleItem, e);
                    }
                }

                // 更新为结束状态
                if (endRuleIds.size() > 0) {
                    Map valueMap = new HashMap();
                    valueMap.put("execution_status", "end");
                    // Only rules that needSubmitTaskScheduler rejected are set to end; skipped or
                    // failed rules keep their status.
                    rs.getMeta().get("iiot_ruleengine").browse(endRuleIds).call("update", valueMap);
                }
                if (ruleEngines.size() < limit) {
                    hasNext = false;
                } else {
                    // Rows switched to end drop out of the executing filter, so later offsets may
                    // pass over rows that moved up; a rule missed this way is not resubmitted
                    // until the next startup.
                    offset += limit;
                }
            }
        } catch (Exception e) {
            LOGGER.error("初始化正在运行的规则引擎异常", e);
        }
    }

    /**
     * 初始化最大处理数量
     */
    private void initProcessNumber() {
        String realProcessKey = "ruleengine.real_process";
        String realProcessNumber = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKey", realProcessKey);
        if (StringUtils.isBlank(realProcessNumber)) {
            RuleEngineConstant.Rs.RS_CONFIG.create(new HashMap<String, Object>() {
                {
                    put("category", "iiot_ruleengine");
                    put("level", "20");
                    put("key", realProcessKey);
                    put("value", "2");
                    put("description", "规则引擎处理实时工况订阅的队列");
                }
            });
        }

        String historyProcessKey = "ruleengine.history_process";
        String historyProcessNumber = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKey", historyProcessKey);
        if (StringUtils.isBlank(historyProcessNumber)) {
            RuleEngineConstant.Rs.RS_CONFIG.create(new HashMap<String, Object>() {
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

    /**
     * 初始化正在执行的低码规则引擎
     * @param rs 当前RecordSet
     */
    private void initExecutingLowCodeRuleEngine(RecordSet rs) {
        RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
        // Renews the single-service status every 60000 ms under a fixed task name; stop cancels
        // the task by that same name.
        taskSchedulerRs.call("cycle", "iiot_ruleengine_single_service_ttl:refresh", "iiot_ruleengine_single_service_ttl", "refresh", 60000, null);
        LOGGER.info("规则引擎服务-->启动单服务启动规则引擎服务状态续期任务");

        // 初始化正在执行的低码规则引擎
        final RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>) ruleEngineVersionRs.call(
                "searchWithNode",
                Filter.AND(
                        Filter.equal("is_enable", "1"),
                        Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode()),
                        Filter.equal("version_status", EnumVersionStatus.EXECUTING.getCode())
                ),
                Collections.singletonList("id"),
                1000000,
                0,
                ""
        );
        // Nothing is started when no version matches.
        if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
            List<String> ruleEngineVersionIds = ruleEngineVersionMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());

            // 调用执行器启动规则引擎
            final RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor");
            executorRs.call("start", ruleEngineVersionIds);
        }
    }

    /**
     * 初始化兼容旧版高码规则引擎数据
     * @param rs 当前RecordSet
     */
    private void initHistoryHighCodeRuleEngineCompatible(RecordSet rs) {
        // Cross-replica guard: only the replica that wins this Redis lock (held up to 5 * 60 = 300
        // seconds) migrates old high-code rules; others return at once and skip the migration.
        final RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");

        // 分布式锁
        final String kLockKey = "iiot:ruleengine:history_data_compatible";
        final String kLockValue = String.format("%s-%s", RuleEngineConstant.CURRENT_REPLICA_NAME, RuleEngineConstant.TIMESTAMP_DTF.format(LocalDateTime.now()));
        boolean isLock = false;
        try {
            isLock = (boolean) redisRs.call("tryGetLockV2", kLockKey, 5 * 60 * 1000);
            if (!isLock) {
                return;
            }

            // 查询旧版高码规则引擎数据
            final RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            // Old high-code rules are those with neither current_version_id nor group_id; once
            // migrated both are set, so a second startup finds none and creates no duplicate
            // versions. At most 1,000,000 rows are read in one page.
            List<Map<String, Object>> ruleEngineMapList = ruleEngineRs.search(
                    Filter.AND(Filter.equalNull("current_version_id"), Filter.equalNull("group_id")),
                    Collections.singletonList("*"),
                    1000000,
                    0,
                    "create_date"
            );

            // 构建规则引擎版本数据，根据规则引擎获取版本ID，用于更新规则引擎数据
            final Map<String, String> ruleEngineId2VersionIdMap = new HashMap<>();
            final List<Map<String, Object>> batchCreateRuleEngineVersionMapList = new ArrayList<>();
            for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
                // 规则引擎ID
                String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
                // 规则引擎版本ID
                String ruleEngineVersionId = IdGenerator.nextId();
                ruleEngineId2VersionIdMap.put(ruleEngineId, ruleEngineVersionId);

                // 构建规则引擎版本数据
                batchCreateRuleEngineVersionMapList.add(new HashMap<String, Object>(){{
                    put("id", ruleEngineVersionId); // 规则引擎版本ID
                    put("name", MapUtils.getString(ruleEngineMap, "name")); // 规则引擎名称
                    put("group_id", Collections.singletonList(Collections.singletonList("ruleengine_group_all"))); // 规则引擎分组ID
                    put("is_enable", MapUtils.getString(ruleEngineMap, "is_enable")); // 是否启用，1启用
                    put("labels", MapUtils.getString(ruleEngineMap, "labels")); // 关联方标识
                    put("description", MapUtils.getString(ruleEngineMap, "describe")); // 规则引擎描述

                    // 前置触发条件配置
                    put("condition", MapUtils.getString(ruleEngineMap, "condition")); // 是否设置条件
                    put("condition_expression", MapUtils.getString(ruleEngineMap, "condition_expression")); // 条件的表达式
                    put("condition_script", MapUtils.getObject(ruleEngineMap, "condition_script")); // 条件的脚本
                    put("condition_judge", MapUtils.getString(ruleEngineMap, "condition_judge")); // 条件判断模型ID
                    put("condition_pre_result", MapUtils.getString(ruleEngineMap, "condition_pre_result")); // 条件预处理器，预处理结果

                    // 规则引擎内置逻辑
                    put("main_program", MapUtils.getString(ruleEngineMap, "main_program")); // 执行主程序
                    put("main_program_expression", MapUtils.getString(ruleEngineMap, "main_program_expression")); // 主程序表达式
                    put("main_program_script", MapUtils.getObject(ruleEngineMap, "main_program_script")); // 主程序的脚本

                    // 规则引擎周期配置
                    put("execution_mode", MapUtils.getString(ruleEngineMap, "execution_mode")); // 执行模式，4为cron执行
                    put("execution_times", MapUtils.getIntValue(ruleEngineMap, "execution_times")); // 执行次数
                    put("execution_duration", MapUtils.getIntValue(ruleEngineMap, "execution_duration")); // 执行间隔
                    put("execution_end", MapUtils.getString(ruleEngineMap, "execution_end")); // 对应的结束执行条件
                    put("execution_end_judge", MapUtils.getString(ruleEngineMap, "execution_end_judge")); // 结束执行条件判断模型ID
                    put("execution_end_expression", MapUtils.getString(ruleEngineMap, "execution_end_expression")); // 结束执行条件表达式
                    put("execution_end_pre_result", MapUtils.getString(ruleEngineMap, "execution_end_pre_result")); // 结束执行条件的预处理器，预处理结果

                    // 规则引擎执行状态
                    put("executed_times", MapUtils.getIntValue(ruleEngineMap, "executed_times")); // 已执行次数
                    put("execution_status", MapUtils.getString(ruleEngineMap, "execution_status")); // 执行状态：executing执行中，end执行结束
                    put("cron", MapUtils.getString(ruleEngineMap, "cron")); // cron表达式
                    put("next_time", MapUtils.getString(ruleEngineMap, "next_time")); // 下次执行时间

                    // 规则引擎执行配置
                    put("trigger_type", MapUtils.getString(ruleEngineMap, "trigger_type")); // 触发类型，timer是定时执行
                    put("mqtt_forward_config_id", MapUtils.getString(ruleEngineMap, "mqtt_forward_config_id")); // mqtt转发配置id
                    put("rabbitmq_forward_config_id", MapUtils.getString(ruleEngineMap, "rabbitmq_forward_config_id")); // rabbitmq转发配置id
                    put("source", MapUtils.getString(ruleEngineMap, "source")); // 来源
                    put("start_execute_time", MapUtils.getString(ruleEngineMap, "start_execute_time")); // 开始执行时间
                    put("end_execute_time", MapUtils.getString(ruleEngineMap, "end_execute_time")); // 结束执行时间
                    put("is_seed", MapUtils.getBooleanValue(ruleEngineMap, "is_seed")); // 是否是种子

                    // 规则引擎执行配置扩展
                    put("subscribe_property", MapUtils.getObject(ruleEngineMap, "subscribe_property")); // 订阅属性
                    put("subscribe_property_ext", MapUtils.getObject(ruleEngineMap, "subscribe_property_ext")); // 订阅属性扩展
                    put("store_delay", MapUtils.getBooleanValue(ruleEngineMap, "store_delay")); // 是否延迟结果入库
                    // Zero or negative store_delay_duration (including a missing value, which
                    // MapUtils reads as 0) becomes 2; e.g. 0 -> 2, 5 -> 5.
                    put("store_delay_duration", MapUtils.getIntValue(ruleEngineMap, "store_delay_duration")>0?MapUtils.getIntValue(ruleEngineMap, "store_delay_duration"):2); // 历史数据延迟等待时间，默认2
                    put("exec_strategy", MapUtils.getObject(ruleEngineMap, "exec_strategy")); // 历史数据执行策略
                    put("dest_store", MapUtils.getObject(ruleEngineMap, "dest_store")); // 目标入库

                    put("rule_engine_id", ruleEngineId); // 关联规则引擎ID
                    // Version number is the wall-clock millisecond at migration, so rules migrated
                    // in the same loop may get equal or close values.
                    put("version", System.currentTimeMillis()); // 版本号

                    // Migrated versions are marked executing and high-code directly, so they are
                    // not picked up by the low-code start at the end of startUp, which filters on
                    // low-code mode.
                    put("version_status", EnumVersionStatus.EXECUTING.getCode()); // 版本状态
                    put("mode", EnumRuleEngineMode.HIGH_CODE.getCode()); // 模式：高码
                }});
            }
            // Versions are created, flushed and committed before the rule rows are updated, so
            // every current_version_id written below already refers to a stored version.
            if (CollectionUtils.isNotEmpty(batchCreateRuleEngineVersionMapList)) {
                final RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
                ruleEngineVersionRs.create(batchCreateRuleEngineVersionMapList);
                ruleEngineVersionRs.getMeta().flush();
                ruleEngineVersionRs.getMeta().commit();
            }

            // 构建规则引擎数据，用于更新规则引擎数据
            final List<Map<String, Object>> batchUpdateRuleEngineMapList = new ArrayList<>();
            for (Map.Entry<String, String> entry : ruleEngineId2VersionIdMap.entrySet()) {
                // 规则引擎ID
                String ruleEngineId = entry.getKey();
                // 规则引擎版本ID
                String ruleEngineVersionId = entry.getValue();

                // 构建规则引擎更新数据
                batchUpdateRuleEngineMapList.add(new HashMap<String, Object>(){{
                    put("id", ruleEngineId); // 规则引擎ID
                    put("group_id", Collections.singletonList(Collections.singletonList("ruleengine_group_all"))); // 规则引擎分组ID
                    put("current_version_id", ruleEngineVersionId); // 当前版本ID
                    put("mode", EnumRuleEngineMode.HIGH_CODE.getCode()); // 模式：高码
                }});
            }
            // Empty when there was nothing to migrate; the log line below then reports 0.
            if (CollectionUtils.isNotEmpty(batchUpdateRuleEngineMapList)) {
                ruleEngineRs.batchUpdate(batchUpdateRuleEngineMapList);
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();
            }

            LOGGER.info("规则引擎服务-->修复历史高码规则引擎数据兼容: {}条", batchUpdateRuleEngineMapList.size());
        } finally {
            // Releases the lock only when this replica acquired it.
            if (isLock) {
                redisRs.call("releaseLock", kLockKey);
            }
        }
    }

    /**
     * Cancels only the TTL refresh task; other scheduled tasks and consumers are not touched here.
     */
    public void stop(RecordSet rs) {
        RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
        taskSchedulerRs.call("cancelTask", "iiot_ruleengine_single_service_ttl:refresh");
        LOGGER.info("规则引擎服务-->取消单服务启用规则引擎服务状态续期任务");
    }
}
