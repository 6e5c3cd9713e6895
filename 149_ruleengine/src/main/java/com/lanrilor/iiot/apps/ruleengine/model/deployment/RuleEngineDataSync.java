/*
 * Keeps the iiot_ruleengine_cache model in step with iiot_ruleengine, and starts or stops rule
 * execution, in response to sync messages shaped like "flag|id1,id2". Each public handler parses
 * the message and opens a Meta for the call. It routes the ids to a private helper, then flushes,
 * and always closes the Meta and clears the thread context. High-code rules are copied into the
 * cache and get timer tasks or MQTT subscriptions through checkTimerTask and the scheduler and
 * forward-config models. Low-code versions are built into flows and run or stopped through the
 * shared RuleEngineExecutor, with a redis key gating inject-node flows to the replica that claims
 * it.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.iiot.apps.ruleengine.executors.RuleEngineExecutor;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model under iiot_base_deployment. Its public methods take the RecordSet
 * they are invoked on plus the raw message text and return nothing, so every failure inside them
 * ends as a log entry.
 */
@SDK.Model(
        name = "iiot_ruleengine_datasync",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "规则引擎数据同步模型"
)
public class RuleEngineDataSync extends Model {

    /**
     * Shared by all handlers, and by the startLowCode and stopLowCode loops, to report each rule
     * or version id they act on.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineDataSync.class);

    /**
     * Process-wide executor singleton; the low-code handlers hand it the flows they build, so
     * flows started here are stopped through the same instance.
     */
    private static final RuleEngineExecutor executor = RuleEngineExecutor.getInstance();

    /**
     * Returns the part before the first pipe, e.g. "add|r1,r2" gives "add". Without any pipe, or
     * when String.split drops an empty trailing part as in "add|", it returns null, so callers
     * must treat null as "not a sync message".
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }

    /**
     * Injects rules that are missing from the cache; the ids after the pipe are passed to initRule
     * in one batch.
     */
    public void add(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        // Exactly two parts are required: "add|r1|x" (three parts) and "add|" (one part after
        // split drops the empty tail) are both ignored silently.
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        // StringUtils.split skips empty tokens, so "r1,,r2" yields [r1, r2] and ",," yields an
        // empty array, which the next check rejects.
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // A fresh Meta isolates this message's work from the caller's; it is bound to the thread
        // context before any model call so that code resolving the current Meta finds this one.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            // 新增
            initRule(meta, Arrays.asList(ids));
            // Changes are written only by this flush; if initRule throws, the catch skips it and
            // the Meta is closed without flushing.
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Removes the listed rules from the cache and cancels their scheduler tasks, all ids in one
     * call to delRule.
     */
    public void delete(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Same Meta lifecycle as add: bind, run, flush on success, then close and unbind in
        // finally even on failure.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            // 删除
            delRule(meta, Arrays.asList(ids));
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Chooses between inject and refresh by looking up the ids in the cache on the caller's Meta.
     * If none of the ids are cached, every id goes to initRule; if any is cached, only the first
     * id is refreshed through updateRule.
     */
    public void update(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            RecordSet ruleCacheRs = rs.getMeta().get("iiot_ruleengine_cache");
            // Only existence matters here; the name column and a limit of ids.length are enough to
            // learn whether any cached row matches.
            List<Map<String, Object>> listByIds = ruleCacheRs.search(Filter.in("id", Arrays.asList(ids)), Arrays.asList("name"), ids.length, null, "id desc");
            if (CollectionUtils.isEmpty(listByIds)) {
                initRule(meta, Arrays.asList(ids));
            } else {
                // 更新
                updateRule(meta, ids[0]);
            }
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Enables one rule: only ids[0] is used, so "start|r1,r2" starts r1 and ignores r2.
     */
    public void start(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            // 启用
            startRule(meta, ids[0]);
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Disables one rule; as with start, only the first id after the pipe is acted on.
     */
    public void stop(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        RecordSet ruleCacheRs = rs.getMeta().get("iiot_ruleengine_cache");
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            // 停用
            stopRule(meta, ids[0]);

            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Copies into the cache every listed rule that the cache lacks, reading each row's fields from
     * iiot_ruleengine. Rules already cached are left untouched, so repeating an add message does
     * not create duplicates.
     */
    private void initRule(Meta meta, List<String> ruleIds) {
        // 查询缓存是否存在该数据, 若不存在，则需要注入
        Set<String> notExistRuleIds = new HashSet<>();
        RecordSet ruleCacheRs = meta.get("iiot_ruleengine_cache");
        for (String ruleId : ruleIds) {
            // One lookup per id, limited to a single row; a null result or an empty set both count
            // as missing.
            RecordSet recordSet = ruleCacheRs.find(Filter.equal("id", ruleId), 1, 0, null);
            if (recordSet != null && recordSet.any()) {
                continue;
            }
            notExistRuleIds.add(ruleId);
        }

        logger.info("规则引擎服务-->规则引擎数据同步：准备注入的规则id：{}", notExistRuleIds);

        // When every id is already cached there is nothing to read or create.
        if (CollectionUtils.isEmpty(notExistRuleIds)) {
            return;
        }

        // Reads all missing rules in one query; the very large limit lets the whole id set come
        // back in a single page.
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.in("id", notExistRuleIds), Arrays.asList("id", "name", "condition", "condition_expression", "condition_script", "condition_judge", "condition_pre_result", "main_program", "main_program_expression", "main_program_script", "execution_mode", "execution_times", "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression", "execution_end_pre_result", "labels", "description", "executed_times", "is_enable", "execution_status", "next_time", "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time", "end_execute_time", "exec_strategy", "dest_store", "cron", "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "mode"), 100000000, null, "id desc");

        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("规则引擎服务-->规则引擎数据同步：规则引擎注入失败，找不到规则信息，规则id:{}", notExistRuleIds);
            // 若该数据在iiot_ruleengine不存在，则什么也不执行
            return;
        }
        for (Map<String, Object> ruleEngineData : valuesList) {
            // Null start and end times are replaced by empty strings before the rows are handed to
            // the cache's create call.
            if (ruleEngineData.get("end_execute_time") == null) {
                ruleEngineData.put("end_execute_time", "");
            }
            if (ruleEngineData.get("start_execute_time") == null) {
                ruleEngineData.put("start_execute_time", "");
            }
        }
        // All missing rows are created through a single create call on the cache model.
        meta.get("iiot_ruleengine_cache").call("create", new Object[]{valuesList});
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎注入已完成");
    }

    /**
     * Overwrites the cached copy of one rule with its current iiot_ruleengine row, then
     * re-evaluates its timer task if it is an enabled high-code timer rule.
     */
    private void updateRule(Meta meta, String ruleId) {
        List<String> propertyList = Arrays.asList("id", "name", "condition", "condition_expression", "condition_script", "condition_judge", "condition_pre_result", "main_program", "main_program_expression", "main_program_script", "execution_mode", "execution_times", "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression", "execution_end_pre_result", "labels", "description", "executed_times", "is_enable", "execution_status", "next_time", "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time", "end_execute_time", "exec_strategy", "dest_store", "cron", "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "mode");

        // A missing source row is logged and ends the update, leaving the cache and any scheduled
        // task unchanged.
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据同步：找不到规则引擎数据 {}", ruleId);
            return;
        }

        Map<String, Object> ruleEngineData = valuesList.get(0);
        // Same null-to-empty normalisation as initRule, so a cache row updated here has the same
        // time-field shape as one created there.
        if (ruleEngineData.get("end_execute_time") == null) {
            ruleEngineData.put("end_execute_time", "");
        }
        if (ruleEngineData.get("start_execute_time") == null) {
            ruleEngineData.put("start_execute_time", "");
        }

        // The old cached row is read before the overwrite below; checkTimerTask compares its next
        // execution time with the new one to decide whether to resubmit.
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        // 原来的旧数据
        Map<String, Object> oldRuleEngineValue = oldList.get(0);

        // 更新状态
        meta.get("iiot_ruleengine_cache").browse(ruleId).update(ruleEngineData);
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        // Timer checks run only when is_enable is the string "1", the mode is HIGH_CODE and the
        // trigger type is "timer"; other triggers are not touched by an update.
        if ("1".equals(ruleEngineData.get("is_enable"))) {

            String strMode = MapUtils.getString(ruleEngineData, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                // 当是启用状态时，需要判断该规则是否需要重新执行
                if ("timer".equals(ruleEngineData.get("trigger_type"))) {
                    checkTimerTask(meta, ruleId, ruleEngineData, oldRuleEngineValue);
                }
            }
        }
    }

    /**
     * Enables one rule: upserts its cache row, then, for high-code rules, registers the trigger.
     * Timer rules go through checkTimerTask with no old data, while MQTT rules subscribe their
     * forward config to the mqtt consume processor.
     */
    private void startRule(Meta meta, String ruleId) {
        List<String> propertyList = Arrays.asList("id", "name", "condition", "condition_expression", "condition_script", "condition_judge", "condition_pre_result", "main_program", "main_program_expression", "main_program_script", "execution_mode", "execution_times", "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression", "execution_end_pre_result", "labels", "description", "executed_times", "is_enable", "execution_status", "next_time", "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time", "end_execute_time", "exec_strategy", "dest_store", "cron", "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "trigger_type", "mode");

        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据启用同步：找不到规则引擎数据 {}", ruleId);
            return;
        }

        Map<String, Object> ruleEngineValue = valuesList.get(0);
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");

        // An absent cache row is created from the whole result list; a present one is updated in
        // place, so start works whether or not add ran first.
        if (CollectionUtils.isEmpty(oldList)) {
            meta.get("iiot_ruleengine_cache").call("create", new Object[]{valuesList});
        } else {
            // 更新状态
            meta.get("iiot_ruleengine_cache").browse(ruleId).update(ruleEngineValue);
        }

        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        String strMode = MapUtils.getString(ruleEngineValue, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            // 当是启用状态时，需要判断该规则是否需要执行：第一次启用时，判断当前时间在启用开始时间与执行时间内则马上执行；非第一次启用时，判断当前时间在下次执行时间内则马上执行
            String triggerType = MapUtils.getString(ruleEngineValue, "trigger_type");
            if ("timer".equals(triggerType)) {
                // Passing null as the old data leaves lastNextExecTime blank in checkTimerTask, so
                // an existing live job is still resubmitted whenever the submit check passes.
                checkTimerTask(meta, ruleId, ruleEngineValue, null);
            } else if ("mqtt".equals(triggerType)) {
                // A blank or absent forward config id means there is nothing to subscribe, so no
                // registration is made.
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "mqtt_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    // 注册MQTT消费
                    meta.get("iiot_forwardconfig_mqtt").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                }
            }
        }
    }

    /**
     * Disables one rule: refreshes its cache row if one exists, then, for high-code rules, cancels
     * its timer task or removes its MQTT subscription. Rules in other modes only get the cache
     * refresh.
     */
    private void stopRule(Meta meta, String ruleId) {
        List<String> propertyList = Arrays.asList("id", "name", "condition", "condition_expression", "condition_script",
                "condition_judge", "condition_pre_result", "main_program", "main_program_expression", "main_program_script",
                "execution_mode", "execution_times", "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression",
                "execution_end_pre_result", "labels", "description", "executed_times", "is_enable", "execution_status",
                "next_time", "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source",
                "start_execute_time", "end_execute_time", "exec_strategy", "dest_store", "cron", "subscribe_property", "subscribe_trigger_type",
                "store_delay", "store_delay_duration", "trigger_type", "mode");

        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据停用同步：找不到规则引擎数据 {}", ruleId);
            return;
        }
        Map<String, Object> ruleEngineValue = valuesList.get(0);
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        // Unlike startRule, a rule that is not cached is not created here; stopping only updates
        // existing rows.
        if (CollectionUtils.isNotEmpty(oldList)) {
            // 更新状态
            meta.get("iiot_ruleengine_cache").browse(ruleId).update(ruleEngineValue);
        }
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        String strMode = MapUtils.getString(ruleEngineValue, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            String triggerType = MapUtils.getString(ruleEngineValue, "trigger_type");
            if ("timer".equals(triggerType)) {
                // 取消定时任务
                meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", new Object[]{ruleId});
            } else if ("mqtt".equals(triggerType)) {
                // The unsubscribe uses the same processor name and method as the subscribe in
                // startRule, pairing the two calls.
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "mqtt_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    // 取消mqtt消费注册
                    meta.get("iiot_forwardconfig_mqtt").call("removeSubscribeByForwardConfigId", new Object[]{forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                }
            }
        }

    }

    /**
     * Deletes all listed cache rows in one call, then cancels the scheduler task of each id. The
     * cancel runs for every id, whatever the rule's mode or trigger type.
     */
    private void delRule(Meta meta, List<String> ruleIds) {
        // 清除缓存数据
        meta.get("iiot_ruleengine_cache").browse(ruleIds).call("delete");
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎删除已完成：{}", ruleIds);
        for (String ruleId : ruleIds) {
            meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", new Object[]{ruleId});
        }
    }

    /**
     * Decides whether a timer rule needs a fresh one-shot scheduler task. The rule data is merged
     * with its runtime context, and the submit check runs on the merge. Rules already ended are
     * skipped, and the task is resubmitted when no live job exists or the next execution time
     * changed.
     */
    private void checkTimerTask(Meta meta, String ruleId, Map<String, Object> ruleEngineData, Map<String, Object> oldRuleEngineData) {

        // Works on a copy so that the context overlay does not change the map the caller passed
        // in.
        Map<String, Object> newRuleItem = new HashMap<>(ruleEngineData);
        Map<String, Object> ruleContext = (Map) meta.get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleId});
        if (ruleContext != null) {
            // execution_status is taken out of the context, so the merged item keeps the status
            // from the rule row while the other context values win.
            ruleContext.remove("execution_status");
            newRuleItem.putAll(ruleContext);
        }

        // 当执行状态为“执行完毕”时，不需要重新提交调度任务
        if (EnumRuntimeStatus.END.getCode().equals(newRuleItem.get("execution_status"))) {
            return;
        }

        // The model decides, from the merged item and its executed_times, whether the rule should
        // be scheduled at all; only a true result leads on to the job checks.
        Boolean submitFlag = (Boolean) meta.get("iiot_ruleengine").call("needSubmitTaskScheduler", new Object[]{newRuleItem, newRuleItem.get("executed_times")});

        if (submitFlag) {

            // Job names are the app name and the rule id joined by a colon, e.g. rule r1 gives
            // "<app>:r1", which is the key looked up in iiot_task_info.
            String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;
            Map<String, Object> jobDetail = (Map) meta.get("iiot_task_info").call("getJobDetail", new Object[]{jobName});
            Boolean needSubmit = false;
            // 任务不存在、已取消或已执行时需要重新提交
            if (jobDetail == null || "canceled".equals(jobDetail.get("status")) || "executed".equals(jobDetail.get("status"))) {
                needSubmit = true;
            } else {
                // For a job still pending, resubmission happens only if the next execution time is
                // unknown on either side or differs between the new and old data. For example, a
                // cron change that moves the next run from 10:00 to 11:00 triggers it.
                String nextExecTime = (String) meta.get("iiot_ruleengine").call("getRuleNextExecTime", new Object[]{newRuleItem});
                String lastNextExecTime = null;
                if (oldRuleEngineData != null) {
                    lastNextExecTime = (String) meta.get("iiot_ruleengine").call("getRuleNextExecTime", new Object[]{oldRuleEngineData});
                }
                if (StringUtils.isBlank(nextExecTime) || StringUtils.isBlank(lastNextExecTime) || !nextExecTime.equals(lastNextExecTime)) {
                    needSubmit = true;
                    // 说明定时任务的执行时间有变化 cron 表达式
                }
            }

            if (needSubmit) {
                // The delay is computed from the plain rule data, not from the merged item that
                // includes the runtime context.
                Long delayTime = (Long) meta.get("iiot_ruleengine").call("getRuleDelayTime", new Object[]{ruleEngineData});
                // Cancelling before submitting keeps one scheduled task per rule instead of
                // stacking a new one-shot task on the old one.
                meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", new Object[]{ruleId});
                meta.get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", new Object[]{delayTime, ruleId});
            }
        }

    }

    /**
     * 启用低代码规则引擎版本；含有注入节点的规则通过 redis 键抢占执行权，只有抢占成功的副本执行
     */
    public void startLowCode(RecordSet rs, String message) {
        // Each listed version id is expected to be a low-code version; ids that are disabled or in
        // another mode are filtered out by the query below.
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        Meta meta = null;
        try {
            // A standalone Meta from CommonUtils is used here instead of one derived from the
            // caller, and it is released by destroyMeta in finally.
            meta = CommonUtils.createMeta();
            // The LinkedHashSet drops repeated ids while keeping message order, and its size is
            // the query's row limit.
            Set<String> ruleEngineVersionIdSet = new LinkedHashSet<>(Arrays.asList(ids));
            RecordSet redisRs = meta.get("redis_utils");
            RecordSet ruleEngineRs = meta.get("iiot_ruleengine");
            RecordSet ruleEngineVersionRs = meta.get("iiot_ruleengine_version");
            List<Map<String, Object>> ruleEngineVersionMapList = (List) ruleEngineVersionRs.call("searchWithNode"
                    , new Object[]{
                            Filter.AND(
                                    Filter.in("id", ruleEngineVersionIdSet),
                                    Filter.equal("is_enable", "1"),
                                    Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode())
                            ), Collections.singletonList("*"), ruleEngineVersionIdSet.size(), 0, ""
                    });
            if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
                return;
            }
            for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
                String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
                String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
                List<Map<String, Object>> ruleEngineVersionNodeMapList = (List) MapUtils.getObject(ruleEngineVersionMap, "nodes");
                // Versions without nodes have nothing to build into a flow and are skipped.
                if (CollectionUtils.isEmpty(ruleEngineVersionNodeMapList)) {
                    continue;
                }
                // 判断该规则引擎是否含有输入节点，若含有，则需要进行redis缓存
                boolean isSingleService = false;
                // One inject node is enough to treat the whole flow as needing a single running
                // replica.
                for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
                    String typeId = MapUtils.getString(ruleEngineVersionNodeMap, "type_id");
                    if (EnumNodeType.INJECT.equals(EnumNodeType.of(typeId))) {
                        isSingleService = true;
                        break;
                    }
                }
                if (isSingleService) {
                    // Only the replica that sets this key while it is absent, in one atomic step,
                    // claims it and runs the flow, so an inject-node flow starts on one replica.
                    // The claim expires after 120 seconds unless renewed elsewhere.
                    String kRuleEngineKey = String.format("iiot:ruleengine:single_node_service:%s:%s", ruleEngineId, ruleEngineVersionId);
                    // The stored value is the replica name plus a timestamp, recording which
                    // replica holds the key and when it took it.
                    String kRuleEngineValue = String.format("%s-%s", RuleEngineConstant.CURRENT_REPLICA_NAME, RuleEngineConstant.TIMESTAMP_DTF.format(LocalDateTime.now()));
                    // 120 * 1000 is 120000 ms, matching the 120 seconds above. When the claim
                    // fails, this replica does nothing for the version, and no status is written.
                    if (Boolean.TRUE.equals(redisRs.call("tryGetLock", new Object[]{kRuleEngineKey, kRuleEngineValue, 120 * 1000}))) {
                        try {
                            // 执行规则
                            executor.start(CommonUtils.makeFlow(meta.get("iiot_ruleengine"), ruleEngineVersionMap));
                            // Status writes follow a successful start. The rule's status goes
                            // first with its own flush and commit, then the version's, so the
                            // first can persist even if the second write fails.
                            ruleEngineRs.browse(ruleEngineId).call("updateExecutionStatus", new Object[]{EnumRuntimeStatus.EXECUTING.getCode()});
                            ruleEngineRs.getMeta().flush();
                            ruleEngineRs.getMeta().commit();
                            ruleEngineVersionRs.browse(ruleEngineVersionId).update(new HashMap<String, Object>() {
                                {
                                    put("execution_status", EnumVersionStatus.EXECUTING.getCode());
                                }
                            });
                            ruleEngineVersionRs.getMeta().flush();
                            ruleEngineVersionRs.getMeta().commit();
                            logger.info("规则引擎服务-->启用规则引擎【{}】版本【{}】成功，副本【{}】", ruleEngineId, ruleEngineVersionId, RuleEngineConstant.CURRENT_REPLICA_NAME);
                        } catch (Exception e) {
                            logger.error("规则引擎服务-->启用规则引擎【{}】版本【{}】失败，副本【{}】", ruleEngineId, ruleEngineVersionId, RuleEngineConstant.CURRENT_REPLICA_NAME);
                            // On any failure after the claim, the key is deleted so that a later
                            // start attempt, on this or another replica, can claim it again.
                            redisRs.call("del", new Object[]{Collections.singletonList(kRuleEngineKey)});
                        }
                    }
                }
                // 不含有输入节点
                else {
                    // Flows without inject nodes start on every replica that handles the message,
                    // and no execution status is written for them.
                    try {
                        // 执行规则
                        executor.start(CommonUtils.makeFlow(meta.get("iiot_ruleengine"), ruleEngineVersionMap));
                        logger.info("规则引擎服务-->启用规则引擎【{}】版本【{}】成功", ruleEngineId, ruleEngineVersionId);
                    } catch (Exception e) {
                        logger.error("规则引擎服务-->启用规则引擎【{}】版本【{}】失败", ruleEngineId, ruleEngineVersionId);
                    }
                }


            }
        } catch (Exception e) {
            // Errors raised outside the per-version try blocks, such as in the version query, end
            // the whole message and are logged with all ids.
            logger.error("规则引擎服务-->启用规则引擎版本【{}】处理异常", ids, e);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Stops each listed low-code version. The query has no is_enable filter, so enabled and
     * disabled versions alike are stopped, and each one's redis claim is removed and its status
     * set to STOPPED.
     */
    public void stopLowCode(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            Set<String> ruleEngineVersionIdSet = new LinkedHashSet<>(Arrays.asList(ids));
            RecordSet redisRs = meta.get("redis_utils");
            RecordSet ruleEngineRs = meta.get("iiot_ruleengine");
            RecordSet ruleEngineVersionRs = meta.get("iiot_ruleengine_version");
            List<Map<String, Object>> ruleEngineVersionMapList = (List) ruleEngineVersionRs.call("searchWithNode"
                    , new Object[]{
                            Filter.AND(
                                    Filter.in("id", ruleEngineVersionIdSet),
                                    Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode())
                            ), Collections.singletonList("*"), ruleEngineVersionIdSet.size(), 0, ""
                    });
            if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
                return;
            }
            for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
                String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
                String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
                // Built the same way as in startLowCode, so the key of any replica's claim for
                // this version is matched.
                String kRuleEngineKey = String.format("iiot:ruleengine:single_node_service:%s:%s", ruleEngineId, ruleEngineVersionId);
                // 停用执行规则
                executor.stop(CommonUtils.makeFlow(meta.get("iiot_ruleengine"), ruleEngineVersionMap));
                // 直接删除
                redisRs.call("del", new Object[]{Collections.singletonList(kRuleEngineKey)});
                // 更新执行状态
                ruleEngineVersionRs.browse(ruleEngineVersionId).update(new HashMap<String, Object>() {
                    {
                        put("execution_status", EnumVersionStatus.STOPPED.getCode());
                    }
                });
                // Each version is flushed and committed on its own. An exception in any step exits
                // the loop to the outer catch, so later versions in the message are not stopped
                // and earlier ones stay committed.
                ruleEngineVersionRs.getMeta().flush();
                ruleEngineVersionRs.getMeta().commit();
                logger.info("规则引擎服务-->停用规则引擎【{}】版本【{}】成功", ruleEngineId, ruleEngineVersionId);
            }
        } catch (Exception e) {
            logger.error("规则引擎服务-->停用规则引擎版本【{}】处理异常", ids, e);
        } finally {
            // destroyMeta runs even when meta is still null because createMeta threw.
            CommonUtils.destroyMeta(meta);
        }
    }

}
