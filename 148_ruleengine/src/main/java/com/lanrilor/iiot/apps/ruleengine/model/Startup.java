/*
 * Boots the rule engine service when startUp is called with a RecordSet whose meta gives access to
 * the other models. It first stores model handles and the service and replica names in static
 * RuleEngineConstant fields, which the helper methods and other code read afterwards. It then runs
 * a fixed sequence: start the websocket sync task, turn legacy rules into version records, load
 * the rule cache, reschedule executing rules, start the data sync task, seed the queue-count
 * settings, and record success. After that it registers the after-processors, three batch
 * consumers whose sizes come from configuration, and the executing low-code versions. Any
 * exception stops the sequence and records the failure through the monitor model.
 */
package com.lanrilor.iiot.apps.ruleengine.model;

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
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
 * 规则引擎-启用模型
 */
@Model(
        name = "iiot_ruleengine_startup",
        type = Model.ModelType.Data,
        displayName = "规则引擎启用模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    /**
     * Steps run in order and share one try block, so an exception in any step skips every later
     * one, and the catch overwrites the earlier success status with a failure and the exception
     * message.
     */
    public void startUp(RecordSet rs) {
        try {
            // These static handles must be set first, because later steps, such as
            // initProcessNumber and the consumer configuration reads, call RS_CONFIG directly.
            RuleEngineConstant.Rs.RS_CONFIG = rs.getMeta().get("iiot_system_configuration");
            RuleEngineConstant.Rs.RS_ENTITY_INFO = rs.getMeta().get("iiot_entity_info");
            RuleEngineConstant.Rs.RULE_ENGINE_CACHE_RS = rs.getMeta().get("iiot_ruleengine_cache");
            RuleEngineConstant.Rs.RULE_TIME_WINDOW_PROCESSOR_RS = rs.getMeta().get("iiot_ruleengine_time_window_processor");
            //规则引擎模型
            RuleEngineConstant.Rs.RULE_ENGINE_RS = rs.getMeta().get("iiot_ruleengine");
            RuleEngineConstant.Rs.TAG_VALUE_RS = rs.getMeta().get("iiot_thing_entity_tagvalue");
            RuleEngineConstant.Rs.RS_LOG = rs.getMeta().get("iiot_log_loki");
            //规则引擎-节点计算-复杂实现类
            RuleEngineConstant.Rs.SCRIPT_PROCESSOR_RS  = rs.getMeta().get("iiot_program_script_processor");
            //数据存储的通道
            RuleEngineConstant.Rs.RS_CHANNEL = rs.getMeta().get("netty_channel");

            RuleEngineConstant.Rs.REDIS_RS = rs.getMeta().get("redis_utils");
            RuleEngineConstant.Rs.RS_TASK = rs.getMeta().get("iiot_task_scheduler");
            rs.getMeta().get("iiot_ruleengine_monitor").call("init");

            RuleEngineConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // The run mode defaults to SINGLE, so without an engine.run.mode setting the else
            // branch below is taken.
            RuleEngineConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode","SINGLE");

            // The match is case-insensitive and by substring, so a mode such as "DISTRIBUTED" or
            // "k8s-distributed" counts as distributed.
            if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                // In distributed mode each replica is named by its host name, and a real-time task
                // is submitted to check the rule engine Redis lock; single mode uses "server" for
                // both names.
                RuleEngineConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
                RuleEngineConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
                //提交实时任务，检查规则引擎的Redis锁
                rs.getMeta().get("iiot_task_scheduler").call("realTimeTask", "iiot_ruleengine", "checkRuleEngineRedisLock", null);
            }else {
                RuleEngineConstant.CURRENT_SERVICE_NAME = "server";
                RuleEngineConstant.CURRENT_REPLICA_NAME = "server";
            }
            LOGGER.info("规则引擎服务-->当前服务名称：{}，副本名称：{}",RuleEngineConstant.CURRENT_SERVICE_NAME ,RuleEngineConstant.CURRENT_REPLICA_NAME);

            //规则引擎，订阅websocket数据同步队列
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_ruleengine_ws_datasync", "init",null, Collections.singletonList("iiot:queue:data:ws_subscribe_ruleengine"));
            LOGGER.info("规则引擎服务-->启用Websocket数据同步任务完成");
            // 初始化历史高码兼容
            initHistoryHighCodeRuleEngineCompatible(rs);

            //初始化规则引擎缓存
            rs.getMeta().get("iiot_ruleengine_cache").call("initAllRuleEngine");

            //初始化正在执行的规则引擎
            initExecutingRuleEngine(rs);

            //规则引擎，订阅数据同步队列
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_ruleengine_datasync", "init" ,null, Collections.singletonList("iiot:queue:data:ruleengine") );
            LOGGER.info("规则引擎服务-->启用数据同步任务完成");
            //初始化实时与历史订阅的队列数配置，不存在时创建默认值
            initProcessNumber();

            //更新启动状态
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", "执行成功", "");

            //注册实时与历史数据的后置处理
            RecordSet dataProcessRs = rs.getMeta().get("iiot_datareport_processor");
            // Real-time and historical reports each get a named after-processor that calls
            // addMessage on the rule engine processors.
            dataProcessRs.call("addAfterProcess","iiot_ruleengine_real_data_after_processor", "addMessage");
            RecordSet historyDataProcessRs = rs.getMeta().get("iiot_thing_entity_history_tagvalue");
            historyDataProcessRs.call("addAfterProcess","iiot_ruleengine_history_data_processor", "addMessage");

            //初始化规则引擎执行实例消费者
            int exeInstMaxBatchSize = 0;
            // Each consumer setting is read as a string with a default (batch 10000, interval
            // 2000, threads 1). If the stored text is not a number, such as "abc", the variable
            // keeps its initial 0. Text such as "1.5" passes isCreatable, but createInteger then
            // throws, which ends startUp in the catch block.
            String exeInstMaxBatchSizeStr = RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(exeInstMaxBatchSizeStr)) {
                exeInstMaxBatchSize = NumberUtils.createInteger(exeInstMaxBatchSizeStr);
            }
            long exeInstInterval = 0L;
            String exeInstIntervalStr = RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(exeInstIntervalStr)) {
                exeInstInterval = NumberUtils.createLong(exeInstIntervalStr);
            }
            int exeInstThreadNum = 0;
            String exeInstThreadNumStr =  RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.thread_num", String.valueOf(1));
            if (NumberUtils.isCreatable(exeInstThreadNumStr)) {
                exeInstThreadNum = NumberUtils.createInteger(exeInstThreadNumStr);
            }
            //注册规则引擎实例处理 iiot_ruleengine_execute_instance
            RecordSet exeInstanceRs = rs.getMeta().get("iiot_ruleengine_execute_instance");
            // Arguments are passed positionally as batch size, interval and thread count, matching
            // the order the three values were read.
            exeInstanceRs.call("addConsumer", exeInstMaxBatchSize, exeInstInterval, exeInstThreadNum);

            //初始化规则引擎执行日志消费者
            int exeLogMaxBatchSize = 0;
            String exeLogMaxBatchSizeStr = RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(exeLogMaxBatchSizeStr)) {
                exeLogMaxBatchSize = NumberUtils.createInteger(exeLogMaxBatchSizeStr);
            }
            long exeLogInterval = 0L;
            String exeLogIntervalStr = RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(exeLogIntervalStr)) {
                exeLogInterval = NumberUtils.createLong(exeLogIntervalStr);
            }
            int exeLogThreadNum = 0;
            String exeLogThreadNumStr=  RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.thread_num", String.valueOf(1));
            if (NumberUtils.isCreatable(exeLogThreadNumStr)) {
                exeLogThreadNum = NumberUtils.createInteger(exeLogThreadNumStr);
            }
            //注册iiot_ruleengine_execute_log
            RecordSet exeLogRs = rs.getMeta().get("iiot_ruleengine_execute_log");
            // Same three-value pattern as the execute-instance consumer, using the execute_log
            // keys.
            exeLogRs.call("addConsumer", exeLogMaxBatchSize, exeLogInterval, exeLogThreadNum);

            //初始化规则引擎节点运行日志消费者
            int functionLogMaxBatchSize = 0;
            String functionLogMaxBatchSizeStr = RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.function_log.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(functionLogMaxBatchSizeStr)) {
                functionLogMaxBatchSize = NumberUtils.createInteger(functionLogMaxBatchSizeStr);
            }
            long functionLogInterval = 0L;
            String functionLogIntervalStr = RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.function_log.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(functionLogIntervalStr)) {
                functionLogInterval = NumberUtils.createLong(functionLogIntervalStr);
            }
            int functionLogThreadNum = 0;
            String functionLogThreadNumStr = RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.function_log.thread_num", String.valueOf(1));
            if (NumberUtils.isCreatable(functionLogThreadNumStr)) {
                functionLogThreadNum = NumberUtils.createInteger(functionLogThreadNumStr);
            }
            //注册iiot_ruleengine_function_node_log
            RecordSet functionLogRs = rs.getMeta().get("iiot_ruleengine_function_node_log");
            // Same pattern again for the function node log, using the function_log keys.
            functionLogRs.call("addConsumer", functionLogMaxBatchSize, functionLogInterval, functionLogThreadNum);

            // 启动正在执行的低码规则引擎
            initExecutingLowCodeRuleEngine(rs);
        } catch (Exception e) {
            // Logs the full stack trace, while only e.getMessage() is passed to the monitor
            // status.
            LOGGER.error("规则引擎服务，启动事件执行失败", e);
            rs.getMeta().get("iiot_ruleengine_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    /**
     * No shutdown work is done here; nothing registered in startUp is removed by this method.
     */
    public void stop(RecordSet rs) {
    }

    /**
     * Resumes rules that were executing when the service went down. It pages through matching
     * rules in the cache and asks the rule model whether each one still needs scheduling. A rule
     * that does gets a one-off scheduler task after a computed delay; a rule that doesn't is
     * marked "end". Errors are caught here, so a failure never reaches startUp's failure status.
     */
    public void initExecutingRuleEngine(RecordSet rs){
        try {
            Filter filter = Filter.equal("execution_status", "executing");
            filter = filter.and(Filter.equal("is_enable", true));
            filter.and(Filter.equal("trigger_type", "timer"));
            // Only these columns are fetched; the Redis context merged in below can add more
            // fields to each row.
            List<String> properties = new ArrayList<>(Arrays.asList("id", "execution_mode", "execution_times", "execution_duration", "executed_times", "execution_status", "cron"));
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");

            boolean hasNext = true;
            // Pages hold 1000 rows. With 2500 matches, the loop searches at offsets 0, 1000 and
            // 2000, and stops after the third page returns 500 rows, which is fewer than the
            // limit.
            int limit = 1000;
            int offset = 0;
            while (hasNext) {
                List<Map<String, Object>> ruleEngines = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, limit, offset, null);
                // An empty or null page also ends the loop, for example when the match count is an
                // exact multiple of 1000.
                if (ruleEngines == null || ruleEngines.size() == 0) {
                    break;
                }
                List<String> endRuleIds = new ArrayList<>();
                RecordSet ruleRs = rs.getMeta().get("iiot_ruleengine");
                for (Map<String, Object> ruleItem : ruleEngines) {
                    try{
                        // Values from the stored rule context overwrite the cached ones. If the
                        // cache says executed_times 3 and the context says 5, the count used below
                        // is 5.
                        Map<String, Object> ruleContextByRedis = (Map<String, Object>) ruleRs.call("getRuleContext", ruleItem.get("id"));
                        if(ruleContextByRedis!=null){
                            ruleItem.putAll(ruleContextByRedis);
                        }
                        //已执行次数
                        int executedTimes = 0;
                        // A missing or blank count stays 0. Non-numeric text makes parseInt throw,
                        // and the catch below logs the rule, which is then neither scheduled nor
                        // ended.
                        if (ruleItem.get("executed_times") != null && StringUtils.isNotBlank(ruleItem.get("executed_times").toString())) {
                            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
                        }
                        //是否需要投递schedule异步回调任务
                        Boolean needSubmitFlag = (Boolean) ruleRs.call("needSubmitTaskScheduler", ruleItem, executedTimes);
                        // The flag is unboxed here, so a null result throws and is handled by the
                        // per-rule catch.
                        if(needSubmitFlag){
                            String ruleId = ruleItem.get("id").toString();
                            // 下次执行时间
                            Long delayTime = 0L;
                            String executionMode = (String) ruleItem.get("execution_mode");
                            // Mode "4" derives the delay from the cron expression's next run.
                            // Every other mode uses execution_duration as the interval.
                            if ("4".equals(executionMode)) {
                                // 使用cron表达式计算下次执行时间
                                String cron = (String) ruleItem.get("cron");
                                Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, null);
                                // With no next cron run the rule is skipped: it is neither
                                // scheduled nor added to endRuleIds, so its status stays
                                // unchanged.
                                if (Objects.isNull(nextExecutionTime)) {
                                    LOGGER.warn("规则引擎-->initExcutingRuleEngine执行Cron异常，cron：{} 不存在下次执行时间", cron);
                                    continue;
                                }
                                long millis = nextExecutionTime.toMillis();
                                delayTime = DateUtil.getDelayTime(millis);
                            } else {
                                // 周期执行
                                //获取下次执行时间
                                Integer executionDuration = Integer.valueOf(ruleItem.get("execution_duration").toString());
                                delayTime = DateUtil.getDelayTime(executionDuration.longValue());
                            }
                            //注册调度任务，异步执行
                            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                            // A scheduled rule skips the end list, so only rules that no longer
                            // need scheduling reach endRuleIds.
                            continue;
                        }

                        endRuleIds.add(ruleItem.get("id").toString());
                    }catch (Exception e){
                        // Failures go both to the Loki log model and to the local logger, and the
                        // loop continues with the next rule.
                        String errorMsg = String.format("规则引擎，id:%s, 名称:%s，无法正常启动，异常:%s", ruleItem.get("id"), ruleItem.get("name"), e.getMessage());
                        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
                        KeyLogUtils.error(logRs, errorMsg);
                        LOGGER.error("规则引擎，启动时初始化规则引擎失败。规则引擎id:{}, 数据:{}",ruleItem.get("id"),ruleItem,e);
                    }
                }
                //状态修改为结束
                if(endRuleIds.size()>0){
                    // All rules collected from this page are set to "end" with one update call,
                    // not one call per rule.
                    Map<String,Object> valueMap = new HashMap<>();
                    valueMap.put("execution_status", "end");
                    rs.getMeta().get("iiot_ruleengine").browse(endRuleIds).call("update", valueMap);
                }

                if (ruleEngines.size() < limit) {
                    hasNext = false;
                    continue;
                }
                offset += limit;
            }
        } catch (Exception e) {
            LOGGER.error("初始化正在运行的规则引擎异常", e);
        }
    }

    /**
     * Makes sure the real-time and history queue-count settings exist. Each is created with value
     * "2" only when its lookup returns null, empty or whitespace, so an existing value is never
     * overwritten.
     */
    private void initProcessNumber() {
        String realProcessKey = "ruleengine.real_process";
        String realProcessNumber = RuleEngineConstant.Rs.RS_CONFIG.call("getByKey", realProcessKey);
        if (StringUtils.isBlank(realProcessNumber)) {
            // Both rows use category iiot_ruleengine and level "20", and differ only in key and
            // description.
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
        String historyProcessNumber = RuleEngineConstant.Rs.RS_CONFIG.call("getByKey", historyProcessKey);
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
     * Starts every enabled low-code version whose status is executing by passing their ids to the
     * executor model in one call. It has no try block of its own, so a failure here goes to
     * startUp's catch.
     */
    private void initExecutingLowCodeRuleEngine(RecordSet rs) {
        // 查询所有的低码-启用-执行中版本
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // Only the id column is requested, with a limit of 1,000,000 rows from offset 0.
        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.call("searchWithNode", Filter.AND(

                Filter.equal("is_enable", true),
                Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode()),
                Filter.equal("version_status", EnumVersionStatus.EXECUTING.getCode())
        ), Collections.singletonList("id"), 1000000, 0, "");
        // When no such version exists, the executor is not called at all.
        if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
            List<String> ruleEngineVersionIds = ruleEngineVersionMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
            // 低码规则引擎执行者
            RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor");
            executorRs.call("start", ruleEngineVersionIds);
        }
    }


    /**
     * Gives each legacy rule with neither current_version_id nor group_id a new high-code version
     * record, then links the rule to it. A Redis lock keeps replicas from migrating the same rules
     * twice. Versions are created and committed first, then the rules are updated and committed.
     */
    private void initHistoryHighCodeRuleEngineCompatible(RecordSet rs) {

        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
        String kLockKey = "iiot:ruleengine:history_data_compatible";
        try {
            // The lock timeout is 1000 * 60 * 3 = 180000 ms, so three minutes. If the lock is not
            // obtained this call returns, and the finally block still runs on that early return.
            boolean isLock = (boolean) redisRs.call("tryGetLockV2", kLockKey, 1000 * 60 * 3);
            if (!isLock) {
                return;
            }
            // 获得所有未设置版本与分组的历史规则引擎
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            // All columns are loaded, ordered by create_date, up to 1,000,000 rows. Each rule
            // found gets exactly one new version id below.
            List<Map<String, Object>> ruleEngineMapList = ruleEngineRs.search(Filter.AND(Filter.equalNull("current_version_id"),
                    Filter.equalNull("group_id")),
                    Collections.singletonList("*"),
                    1000000, 0, "create_date");
            Map<String, String> ruleEngineId2VersionIdMap = new HashMap<>();

            // 遍历历史高码算法，进行版本的兼容性设置
            List<Map<String, Object>> batchCreateRuleEngineVersionMapList = new ArrayList<>();
            for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
                String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
                String ruleEngineVersionId = IdGenerator.nextId();
                // The id map is filled in the same loop as the version rows, so each rule's update
                // below uses the id of the version created for it.
                ruleEngineId2VersionIdMap.put(ruleEngineId, ruleEngineVersionId);

                batchCreateRuleEngineVersionMapList.add(new HashMap<String, Object>() {
                    {
                        put("id", ruleEngineVersionId);
                        put("name", MapUtils.getString(ruleEngineMap, "name"));
                        // 历史高码算法，给予全部分组的权限
                        put("group_id", Collections.singletonList(Collections.singletonList("ruleengine_group_all")));
                        put("is_enable", MapUtils.getBoolean(ruleEngineMap, "is_enable"));
                        put("labels", MapUtils.getString(ruleEngineMap, "labels"));
                        // The version's description comes from the rule's "describe" field.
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
                        // getIntValue turns a missing or non-numeric field into 0, so such counts
                        // are stored as 0, not null.
                        put("execution_times", MapUtils.getIntValue(ruleEngineMap, "execution_times"));
                        put("execution_duration", MapUtils.getIntValue(ruleEngineMap, "execution_duration"));
                        put("execution_end", MapUtils.getString(ruleEngineMap, "execution_end"));
                        put("execution_end_judge", MapUtils.getString(ruleEngineMap, "execution_end_judge"));
                        put("execution_end_expression", MapUtils.getString(ruleEngineMap, "execution_end_expression"));
                        put("execution_end_pre_result", MapUtils.getString(ruleEngineMap, "execution_end_pre_result"));
                        put("executed_times", MapUtils.getIntValue(ruleEngineMap,"executed_times"));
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
                        // A missing, zero or negative store delay becomes 2, so a missing value
                        // gives 2 and 5 stays 5.
                        put("store_delay_duration", MapUtils.getIntValue(ruleEngineMap, "store_delay_duration") > 0 ? MapUtils.getIntValue(ruleEngineMap, "store_delay_duration") : 2);
                        put("exec_strategy", MapUtils.getObject(ruleEngineMap, "exec_strategy"));
                        put("dest_store", MapUtils.getObject(ruleEngineMap, "dest_store"));

                        put("rule_engine_id", ruleEngineId);
                        // The version number is the current epoch milliseconds, read separately
                        // for each record.
                        put("version", System.currentTimeMillis());
                        put("version_status", EnumVersionStatus.EXECUTING.getCode());
                        put("mode", EnumRuleEngineMode.HIGH_CODE.getCode());
                    }
                });
            }
            if (CollectionUtils.isNotEmpty(batchCreateRuleEngineVersionMapList)) {
                RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
                // Versions are created, flushed and committed before the rules are updated, so the
                // new version ids exist before any rule points to them.
                ruleEngineVersionRs.create(batchCreateRuleEngineVersionMapList);
                ruleEngineVersionRs.getMeta().flush();
                ruleEngineVersionRs.getMeta().commit();
            }

            // 因为版本是新建的，需要回写规则引擎
            List<Map<String, Object>> batchUpdateRuleEngineMapList = new ArrayList<>();
            // The update rows carry only id, group, version id and mode, so batchUpdate leaves the
            // rule's other columns untouched.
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
                ruleEngineRs.batchUpdate(batchUpdateRuleEngineMapList);
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();
            }
            // The count logged equals the number of legacy rules found, since each one gets
            // exactly one update row.
            LOGGER.info("规则引擎服务-->修复历史高码规则引擎数据兼容: {}条", batchUpdateRuleEngineMapList.size());
        } finally {
            // Runs on every exit from the try block, including exceptions, so a failed migration
            // is not left holding the lock until its timeout.
            redisRs.call("releaseLock", kLockKey);
        }
    }
}
