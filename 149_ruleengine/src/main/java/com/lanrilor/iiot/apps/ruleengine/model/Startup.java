/*
 * Runs the rule engine's startup sequence and its stop hook. startUp first stores shared record
 * sets and the service and replica names in static fields of RuleEngineConstant, which the later
 * steps read: initHistoryHighCodeRuleEngineCompatible puts the replica name in its lock value, and
 * initProcessNumber uses RS_CONFIG. It then migrates legacy rule engines into version records,
 * resumes timer-triggered rules, starts data sync, fills in default parallelism settings,
 * registers data and subscription hooks, and starts low-code flows. Single-service flows are
 * claimed through a Redis lock that a one-minute cycle task renews, and stop cancels that task by
 * the same id.
 */
package com.lanrilor.iiot.apps.ruleengine.model;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant.Rs;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.iiot.apps.ruleengine.executors.RuleEngineExecutor;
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

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant.CURRENT_APP_NAME;
import static com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant.CURRENT_REPLICA_NAME;
import static com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant.CURRENT_SERVICE_NAME;
import static com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant.DEPLOYMENT;
import static com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant.TIMESTAMP_DTF;
import static com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant.Rs.RS_CONFIG;

/**
 * 描述：
 * 启用服务，向阻塞队列订阅数据
 */
@SDK.Model(name = "iiot_ruleengine_startup", type = SDK.Model.ModelType.Data, displayName = "规则引擎启用模型")
public class Startup extends com.lanrilor.snest.sdk.Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    /**
     * One executor instance, shared by every Startup, starts both the single-service and the
     * multi-service low-code flows.
     */
    private static final RuleEngineExecutor executor = RuleEngineExecutor.getInstance();

    public void startUp(RecordSet rs) {
        try {
            // These statics must be set before the helper methods run, because initProcessNumber
            // reads RS_CONFIG directly and does not take rs.
            Rs.RS_CONFIG = rs.getMeta().get("iiot_system_configuration");
            Rs.RS_ENTITY_INFO = rs.getMeta().get("iiot_entity_info");
            Rs.RULE_ENGINE_CACHE_RS = rs.getMeta().get("iiot_ruleengine_cache");
            Rs.RULE_TIME_WINDOW_PROCESSOR_RS = rs.getMeta().get("iiot_ruleengine_time_window_processor");
            Rs.RULE_ENGINE_RS = rs.getMeta().get("iiot_ruleengine");
            Rs.TAG_VALUE_RS = rs.getMeta().get("iiot_thing_entity_tagvalue");
            Rs.RS_LOG = rs.getMeta().get("iiot_log_loki");
            Rs.SCRIPT_PROCESSOR_RS = rs.getMeta().get("iiot_program_script_processor");
            Rs.RS_CHANNEL = rs.getMeta().get("netty_channel");
            Rs.REDIS_RS = rs.getMeta().get("redis_utils");

            //初始化运行状态监控数据
            rs.getMeta().get("iiot_ruleengine_monitor").call("init");

            // 获取当前应用名称
            CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // If the setting is missing, the default "SINGLE" selects the single-node branch.
            DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // The match ignores case and looks for a substring, so values such as "Distributed" or
            // "DISTRIBUTED_X" all take the distributed branch.
            if (DEPLOYMENT.toLowerCase().contains("distributed")) {
                CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
                CURRENT_REPLICA_NAME = AppUtil.getHostName();
                //启动定时任务，检查规则引擎redis锁
                rs.getMeta().get("iiot_task_scheduler").call("realTimeTask", "iiot_ruleengine", "checkRuleEngineRedisLock", null);
            } else {
                // In single mode both names are the fixed string "server", so every lock value
                // built from CURRENT_REPLICA_NAME starts with "server-".
                CURRENT_SERVICE_NAME = "server";
                CURRENT_REPLICA_NAME = "server";
            }
            LOGGER.info("规则引擎服务-->当前服务名称：{}，副本名称：{}", CURRENT_SERVICE_NAME, CURRENT_REPLICA_NAME);

            //初始化历史高码引擎兼容
            initHistoryHighCodeRuleEngineCompatible(rs);

            //获取所有规则引擎进行缓存
            rs.getMeta().get("iiot_ruleengine_cache").call("initAllRuleEngine");
            //初始化正在运行的规则引擎
            initExecutingRuleEngine(rs);
            //启用数据同步
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_ruleengine_datasync", "init", null, Collections.singletonList("iiot:queue:data:ruleengine"));
            // Logging happens once the sync task has been handed to the scheduler, not when
            // syncing finishes.
            LOGGER.info("规则引擎服务-->启用数据同步任务完成");
            // 读取配置的并行度
            initProcessNumber();
            //执行成功，更新状态
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", "执行成功", "");
            //加入到实时工况监听集合中
            RecordSet dataProcessRs = rs.getMeta().get("iiot_datareport_processor");
            // The hook registrations come after the rules, data sync and parallelism defaults are
            // in place; a failure in any earlier step skips them.
            dataProcessRs.call("addAfterProcess", "iiot_ruleengine_real_data_after_processor", "addMessage");

            //加入到历史工况监听集合中
            RecordSet historyDataProcessRs = rs.getMeta().get("iiot_thing_entity_history_tagvalue");
            historyDataProcessRs.call("addAfterProcess", "iiot_ruleengine_history_data_processor", "addMessage");
            // 加入到实时订阅处理模型中
            rs.getMeta().get("websocket_server_handler").call("addTypeProcessor", "RuleEngineNodeSubscribe", "iiot_ruleengine_node_subscribe_processor");
            // 初始化复杂型规则引擎
            initExecutingLowCodeRuleEngine(rs);

        } catch (Exception e) {
            // Statics assigned before the failing step keep their values, and no later step runs.
            // The monitor records the failure together with the exception message.
            LOGGER.error("规则引擎服务，启动事件执行失败", e);
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    /**
     * 初始化正在运行的规则引擎
     */
    public void initExecutingRuleEngine(RecordSet rs) {
        try {
            // Only rules that are enabled and still marked as executing are loaded.
            Filter filter = Filter.equal("execution_status", "executing").and(Filter.equal("is_enable", "1"));
            //只允许定时触发类型的规则
            filter.and(Filter.equal("trigger_type", "timer"));
            // Only these columns are fetched from the cache. Fields merged in later from the rule
            // context can add more keys to each row.
            List<String> properties = new ArrayList<>(Arrays.asList("id", "execution_mode", "execution_times", "execution_duration", "executed_times", "execution_status", "cron"));
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            boolean hasNext = true;
            // The cache is paged 1000 rows at a time. With 2500 matching rows the pages hold 1000,
            // 1000 and 500, and the short last page ends the loop. With exactly 2000 rows, a third
            // search returns an empty page and the method returns at the check below.
            int limit = 1000;
            int offset = 0;
            while (hasNext) {
                List<Map<String, Object>> ruleEngines = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, limit, offset, null);
                if (ruleEngines == null || ruleEngines.size() == 0) {
                    return;
                }
                List<String> endRuleIds = new ArrayList<>();
                RecordSet ruleRs = rs.getMeta().get("iiot_ruleengine");
                for (Map<String, Object> ruleItem : ruleEngines) {
                    try {
                        //从redis中读取执行次数
                        Map<String, Object> ruleContextByRedis = (Map<String, Object>) ruleRs.call("getRuleContext", ruleItem.get("id"));
                        if (ruleContextByRedis != null) {
                            ruleItem.putAll(ruleContextByRedis);
                        }
                        int executedTimes = 0;
                        // A missing or blank count becomes 0. A non-numeric value throws, and the
                        // per-rule catch below logs it and skips the rule.
                        if (ruleItem.get("executed_times") != null && StringUtils.isNotBlank(ruleItem.get("executed_times").toString())) {
                            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
                        }
                        // 判断是否需要提交任务
                        Boolean needSubmitFlag = (Boolean) ruleRs.call("needSubmitTaskScheduler", ruleItem, executedTimes);
                        // 根据执行需要，提交任务
                        if (needSubmitFlag) {
                            // 规则引擎id
                            String ruleId = ruleItem.get("id").toString();
                            // 延迟时间
                            Long delayTime = 0L;
                            String executionMode = (String) ruleItem.get("execution_mode");
                            // As the existing comment states, mode "4" is cron. Every other mode
                            // uses execution_duration as its interval.
                            if ("4".equals(executionMode)) {
                                //cron模式
                                String cron = (String) ruleItem.get("cron");
                                Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, null);
                                if (Objects.isNull(nextExecutionTime)) {
                                    LOGGER.warn("规则引擎-->initExcutingRuleEngine执行Cron异常，cron：{} 不存在下次执行时间", cron);
                                    // A cron with no next run time is neither scheduled nor marked
                                    // end, so the rule keeps its executing status.
                                    continue;
                                }
                                long millis = nextExecutionTime.toMillis();
                                delayTime = DateUtil.getDelayTime(millis);
                            } else {
                                // If execution_duration is missing, toString throws a
                                // NullPointerException. The per-rule catch logs it, and the
                                // remaining rules still run.
                                Integer executionDuration = Integer.valueOf(ruleItem.get("execution_duration").toString());
                                delayTime = DateUtil.getDelayTime(executionDuration.longValue());
                            }

                            // The task is submitted once with the computed delay, so each rule
                            // gets at most one pending run from startup.
                            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                        } else {
                            //如果不需要提交任务了，则说明已经结束了，设置状态为end
                            endRuleIds.add(ruleItem.get("id").toString());
                        }
                    } catch (Exception e) {
                        // The message goes both to the key log store and to the local error log,
                        // with the stack trace kept only locally.
                        String errorMsg = String.format("规则引擎，id:%s, 名称:%s，无法正常启动，异常:%s", ruleItem.get("id"), ruleItem.get("name"), e.getMessage());
                        //记录日志
                        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
                        KeyLogUtils.error(logRs, errorMsg);
                        LOGGER.error("规则引擎，启动时初始化规则引擎失败。规则引擎id:{}, 数据:{}", ruleItem.get("id"), ruleItem, e);
                    }
                }
                // Finished rules are collected per page and set to "end" in one update call on the
                // rule model, not row by row.
                if (endRuleIds.size() > 0) {
                    Map valueMap = new HashMap();
                    valueMap.put("execution_status", "end");
                    rs.getMeta().get("iiot_ruleengine").browse(endRuleIds).call("update", valueMap);
                }

                if (ruleEngines.size() < limit) {
                    hasNext = false;
                } else {
                    offset += limit;
                }
            }
        } catch (Exception e) {
            // Errors outside the per-rule handling are logged and swallowed, so startUp goes on to
            // data sync even if resuming rules fails.
            LOGGER.error("初始化正在运行的规则引擎异常", e);
        }
    }

    /***
      * 描述：设置实时和历史数据的并行度
      */
    private void initProcessNumber () {
        // 获取实时并行度设置值
        String realProcessKey = "ruleengine.real_process";
        // A blank or missing value counts as unset. An existing value, whatever it is, is left
        // alone.
        String realProcessNumber = (String)RS_CONFIG.call("getByKey", realProcessKey);
        if (StringUtils.isBlank(realProcessNumber)) {
            // 没有配置，则设置，默认为2
            RS_CONFIG.create(new HashMap<String, Object>() {
                {
                    put("category", "iiot_ruleengine");
                    put("level", "20");
                    put("key", realProcessKey);
                    put("value", "2");
                    put("description", "规则引擎处理实时工况订阅的队列");
                }
            });
        }
        // 获取历史并行度设置值
        String historyProcessKey = "ruleengine.history_process";
        // The history setting follows the same rule as the realtime one: a row holding "2" is
        // created only when the key is blank.
        String historyProcessNumber = (String)RS_CONFIG.call("getByKey", historyProcessKey);
        if (StringUtils.isBlank(historyProcessNumber)) {
            // 没有配置，则设置，默认为2
            RS_CONFIG.create(new HashMap<String, Object>() {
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
     * 描述：启动正在启用的低码规则引擎，区分单服务与多服务启用
     */
    @SuppressWarnings("unchecked")
    private void initExecutingLowCodeRuleEngine(RecordSet rs) {
        // The cycle task id passed here is the one stop cancels, so the two must stay identical.
        RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
        // 1分钟续约一次
        taskSchedulerRs.call("cycle", "iiot_ruleengine_single_service_ttl:refresh", "iiot_ruleengine_single_service_ttl", "refresh", 60 * 1000, null);
        LOGGER.info("规则引擎服务-->启动单服务启用规则引擎锁续期任务");
        //获取单服务启用，多服务启用的复杂型引擎数据
        List<Map<String, Object>> singleServiceRuleEngineMapList = new ArrayList<>();
        List<Map<String, Object>> multiServiceRuleEngineMapList = new ArrayList<>();
        //获取启用的低码版本的规则引擎
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // The limit of 1000000 with offset 0 reads every enabled, executing low-code version in
        // one call, with its nodes attached.
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>) ruleEngineVersionRs.call("searchWithNode", Filter.AND(
                Filter.equal("is_enable", "1"),
                Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode()),
                Filter.equal("version_status", EnumVersionStatus.EXECUTING.getCode())
        ), Collections.singletonList("*"), 1000000, 0, "");
        if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
            for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
                List<Map<String, Object>> ruleEngineVersionNodeMapList = (List<Map<String, Object>>) MapUtils.getObject(ruleEngineVersionMap, "nodes");
                // A version with a null or empty node list lands in neither list and is not
                // started.
                if (CollectionUtils.isNotEmpty(ruleEngineVersionNodeMapList)) {
                    boolean isSingleService = false;
                    for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
                        String typeId = MapUtils.getString(ruleEngineVersionNodeMap, "type_id");
                        // One INJECT node is enough to make the whole version single-service. An
                        // unknown type id cannot match, because INJECT is compared against
                        // whatever of returns.
                        if (EnumNodeType.INJECT.equals(EnumNodeType.of(typeId))) {
                            isSingleService = true;
                            break;
                        }
                    }
                    if (isSingleService) {
                        singleServiceRuleEngineMapList.add(ruleEngineVersionMap);
                    } else {
                        multiServiceRuleEngineMapList.add(ruleEngineVersionMap);
                    }
                }
            }
        }

        //启动单服务版本的复杂型规则引擎
        for (Map<String, Object> singleServiceRuleEngineMap : singleServiceRuleEngineMapList) {
            String ruleEngineVersionId = MapUtils.getString(singleServiceRuleEngineMap, "id");
            String ruleEngineId = MapUtils.getString(singleServiceRuleEngineMap, "rule_engine_id");
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            // The key is per engine and per version, so engine "r1" version "v7" uses
            // "iiot:ruleengine:single_node_service:r1:v7", and two versions of one engine are
            // locked separately.
            String kRuleEngineKey = String.format("iiot:ruleengine:single_node_service:%s:%s", ruleEngineId, ruleEngineVersionId);
            String kRuleEngineValue = String.format("%s-%s", CURRENT_REPLICA_NAME, TIMESTAMP_DTF.format(LocalDateTime.now()));
            // Boolean.TRUE.equals treats a null or false reply the same way: the version is
            // skipped on this replica.
            boolean isClaimed = Boolean.TRUE.equals(redisRs.call("tryGetLock", kRuleEngineKey, kRuleEngineValue, 120 * 1000));
            if (isClaimed) {
                // The key was empty, so this replica claimed it with a 120 second expiry. The
                // one-minute "refresh" cycle started above is what keeps the claim from lapsing
                // while the flow runs. Replicas that find the value set skip this version, so only
                // one replica starts it. The check and the write are one atomic step.
                try {
                    executor.start(CommonUtils.makeFlow(rs, singleServiceRuleEngineMap));
                    LOGGER.info("规则引擎服务-->启用规则引擎【{}】版本【{}】成功，副本【{}】", ruleEngineId, ruleEngineVersionId, CURRENT_REPLICA_NAME);
                } catch (Exception e) {
                    LOGGER.error("规则引擎服务-->启用规则引擎【{}】版本【{}】失败，副本【{}】", ruleEngineId, ruleEngineVersionId, CURRENT_REPLICA_NAME, e);
                    // Deleting the key after a failed start means the version is not left held by
                    // a replica that is not running it.
                    redisRs.call("del", Collections.singletonList(kRuleEngineKey));
                }
            }
        }

        //启动多服务版本的复杂型规则引擎
        for (Map<String, Object> multiServiceRuleEngineMap : multiServiceRuleEngineMapList) {
            String ruleEngineVersionId = MapUtils.getString(multiServiceRuleEngineMap, "id");
            String ruleEngineId = MapUtils.getString(multiServiceRuleEngineMap, "rule_engine_id");
            try {
                // Multi-service versions take no lock, so each replica starts its own copy, and
                // one failure does not stop the rest.
                executor.start(CommonUtils.makeFlow(rs, multiServiceRuleEngineMap));
                LOGGER.info("规则引擎服务-->启用规则引擎【{}】版本【{}】成功", ruleEngineId, ruleEngineVersionId);
            } catch (Exception e) {
                LOGGER.error("规则引擎服务-->启用规则引擎【{}】版本【{}】失败", ruleEngineId, ruleEngineVersionId, e);
            }
        }
    }

    /**
     * 描述：对历史高码规则引擎数据进行兼容，分布式部署只能1个副本做
     */
    private void initHistoryHighCodeRuleEngineCompatible(RecordSet rs) {
        //加分布式锁，主服务或者副本1做就行了
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");

        // All replicas share one fixed key, so only the replica that gets the lock runs the
        // migration.
        String kLockKey = "iiot:ruleengine:history_data_compatible";
        String kLockValue = String.format("%s-%s", RuleEngineConstant.CURRENT_REPLICA_NAME, RuleEngineConstant.TIMESTAMP_DTF.format(LocalDateTime.now()));
        //分布式锁
        try {
            //获取分布式锁
            boolean isLock = (Boolean) redisRs.call("tryGetLock", kLockKey, kLockValue, 300);
            // Replicas that do not get the lock return at once and do no migration. The finally
            // block still runs on this path.
            if (!isLock) {
                return;
            }

            //把历史数据进行兼容
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            // Only engines with neither a current version nor a group are selected, oldest first.
            // The update below sets both fields, so a later startup finds nothing to migrate.
            List<Map<String, Object>> ruleEngineMapList = ruleEngineRs.search(Filter.AND(
                    Filter.equalNull("current_version_id"),
                    Filter.equalNull("group_id")
            ), Collections.singletonList("*"), 1000000, 0, "create_date");
            Map<String, String> ruleEngineId2VersionIdMap = new HashMap<>();
            List<Map<String, Object>> batchCreateRuleEngineVersionMapList = new ArrayList<>();
            for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
                String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
                // Each engine gets a fresh version id. The map records the pairing so that the
                // second pass can point the engine at its new version.
                String ruleEngineVersionId = IdGenerator.nextId();
                ruleEngineId2VersionIdMap.put(ruleEngineId, ruleEngineVersionId);
                // The version row copies the legacy fields. The engine's "describe" becomes
                // "description", missing numbers become 0 through getIntValue, and missing
                // booleans become false.
                batchCreateRuleEngineVersionMapList.add(new HashMap<String, Object>() {{
                    put("id", ruleEngineVersionId);
                    put("name", MapUtils.getString(ruleEngineMap, "name"));
                    // The group is stored as a list holding a one-item list, and the engine's
                    // update below uses the same shape.
                    put("group_id", Collections.singletonList(Collections.singletonList("ruleengine_group_all")));
                    put("is_enable", MapUtils.getString(ruleEngineMap, "is_enable"));
                    put("labels", MapUtils.getString(ruleEngineMap, "labels"));
                    put("description", MapUtils.getString(ruleEngineMap, "describe"));
                    put("condition", MapUtils.getString(ruleEngineMap, "condition"));
                    put("condition_expression", MapUtils.getString(ruleEngineMap, "condition_expression"));
                    put("condition_script", MapUtils.getObject(ruleEngineMap, "condition_script"));
                    put("condition_judge", MapUtils.getString(ruleEngineMap, "condition_judge"));
                    put("condition_pre_result", MapUtils.getString(ruleEngineMap, "condition_pre_result"));
                    put("main_program", MapUtils.getString(ruleEngineMap, "main_program"));
                    put("main_program_expression", MapUtils.getString(ruleEngineMap, "main_program_expression"));
                    put("main_program_script", MapUtils.getObject(ruleEngineMap, "main_program_script"));
                    put("execution_mode", MapUtils.getString(ruleEngineMap, "execution_mode"));
                    put("execution_times", MapUtils.getIntValue(ruleEngineMap, "execution_times"));
                    put("execution_duration", MapUtils.getIntValue(ruleEngineMap, "execution_duration"));
                    put("execution_end", MapUtils.getString(ruleEngineMap, "execution_end"));
                    put("execution_end_judge", MapUtils.getString(ruleEngineMap, "execution_end_judge"));
                    put("execution_end_expression", MapUtils.getString(ruleEngineMap, "execution_end_expression"));
                    put("execution_end_pre_result", MapUtils.getString(ruleEngineMap, "execution_end_pre_result"));
                    put("executed_times", MapUtils.getIntValue(ruleEngineMap, "executed_times"));
                    put("execution_status", MapUtils.getString(ruleEngineMap, "execution_status"));
                    put("cron", MapUtils.getString(ruleEngineMap, "cron"));
                    put("next_time", MapUtils.getString(ruleEngineMap, "next_time"));
                    put("trigger_type", MapUtils.getString(ruleEngineMap, "trigger_type"));
                    put("mqtt_forward_config_id", MapUtils.getString(ruleEngineMap, "mqtt_forward_config_id"));
                    put("rabbitmq_forward_config_id", MapUtils.getString(ruleEngineMap, "rabbitmq_forward_config_id"));
                    put("source", MapUtils.getString(ruleEngineMap, "source"));
                    put("start_execute_time", MapUtils.getString(ruleEngineMap, "start_execute_time"));
                    put("end_execute_time", MapUtils.getString(ruleEngineMap, "end_execute_time"));
                    put("is_seed", MapUtils.getBooleanValue(ruleEngineMap, "is_seed"));
                    put("subscribe_property", MapUtils.getObject(ruleEngineMap, "subscribe_property"));
                    put("subscribe_property_ext", MapUtils.getObject(ruleEngineMap, "subscribe_property_ext"));
                    put("store_delay", MapUtils.getBooleanValue(ruleEngineMap, "store_delay"));
                    // A positive delay is kept and anything else becomes 2: a stored 5 stays 5,
                    // while 0 or a missing value gives 2.
                    put("store_delay_duration", (MapUtils.getIntValue(ruleEngineMap, "store_delay_duration") > 0) ? MapUtils.getIntValue(ruleEngineMap, "store_delay_duration") : 2);
                    put("exec_strategy", MapUtils.getObject(ruleEngineMap, "exec_strategy"));
                    put("dest_store", MapUtils.getObject(ruleEngineMap, "dest_store"));

                    put("rule_engine_id", ruleEngineId);
                    // Each row's version is the current time in milliseconds when that row is
                    // built.
                    put("version", System.currentTimeMillis());
                    put("version_status", EnumVersionStatus.EXECUTING.getCode());

                    // Migrated versions are high-code and executing, so the low-code startup query
                    // never selects them.
                    put("mode", EnumRuleEngineMode.HIGH_CODE.getCode());
                }});
            }
            // The versions are flushed and committed before any engine is changed, so
            // current_version_id never names an uncommitted version.
            if (CollectionUtils.isNotEmpty(batchCreateRuleEngineVersionMapList)) {
                RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
                ruleEngineVersionRs.create(batchCreateRuleEngineVersionMapList);
                ruleEngineVersionRs.getMeta().flush();
                ruleEngineVersionRs.getMeta().commit();
            }
            List<Map<String, Object>> batchUpdateRuleEngineMapList = new ArrayList<>();
            // The map has one entry per engine found above, so the update list matches the created
            // versions one to one.
            for (Map.Entry<String, String> entry : ruleEngineId2VersionIdMap.entrySet()) {
                String ruleEngineId = entry.getKey();
                String ruleEngineVersionId = entry.getValue();
                batchUpdateRuleEngineMapList.add(new HashMap<String, Object>() {{
                    put("id", ruleEngineId);
                    put("group_id", Collections.singletonList(Collections.singletonList("ruleengine_group_all")));
                    put("current_version_id", ruleEngineVersionId);
                    put("mode", EnumRuleEngineMode.HIGH_CODE.getCode());
                }});
            }
            if (CollectionUtils.isNotEmpty(batchUpdateRuleEngineMapList)) {
                // The batch update sets only id, group, current version and mode. The other engine
                // fields stay unchanged.
                ruleEngineRs.batchUpdate(batchUpdateRuleEngineMapList);
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();
            }
            // The count is the number of engines migrated in this run, and it is 0 when none
            // matched.
            LOGGER.info("规则引擎服务-->修复历史高码规则引擎数据兼容: {}条", batchUpdateRuleEngineMapList.size());
        } finally {
            //释放分布式锁
            redisRs.call("releaseLock", kLockKey, kLockValue);
        }
    }

    /**
     * 描述：服务停止
     */
    public void stop(RecordSet rs) {
        RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
        // Only the lock-renewal cycle is cancelled here. Running flows and the other scheduled
        // tasks are not touched.
        taskSchedulerRs.call("cancelTask", "iiot_ruleengine_single_service_ttl:refresh");
        LOGGER.info("规则引擎服务-->取消单服务启用规则引擎锁续期任务");
    }
}
