/*
 * Keeps the rule cache model and the runtime triggers of rules in step with the rule records,
 * driven by text messages of the form flag|id1,id2. Each public handler parses the id list and
 * opens a fresh Meta, which it binds to BaseContextHandler for the thread. It then runs one worker
 * and flushes, and in finally it closes the Meta and clears the context. initRule copies uncached
 * rules into iiot_ruleengine_cache, updateRule and startRule upsert a cached row and register
 * triggers, stopRule and delRule tear triggers down, and checkTimerTask decides whether a timer
 * rule's scheduler job must be replaced. Only rules whose mode maps to HIGH_CODE get timer,
 * subscription or forward-config registrations; the low-code handlers pass ids to
 * iiot_ruleengine_executor instead.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
 * 规则引擎数据同步
 */
@SDK.Model(name = "iiot_ruleengine_datasync", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "规则引擎数据同步模型")
public class RuleEngineDataSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineDataSync.class);

    /**
     * Returns the flag before the first '|': "add|r1,r2" gives "add". A message with no '|', or
     * with nothing after it such as "add|", yields null because String.split drops trailing empty
     * parts. message must be non-null.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }

    /**
     * Handles a message such as "add|r1,r2": ids not yet in the cache are loaded into it by
     * initRule, and ids already cached are left as they are.
     */
    public void add(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        // Exactly two parts are required, so "add|r1|r2" is ignored, and so is a message with no
        // id list.
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        // StringUtils.split drops empty tokens, so "r1,,r2" gives [r1, r2] and "," gives an empty
        // array, which the next check rejects.
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // A new Meta is created from the caller's so that this handler's writes are flushed and
        // closed on their own. It is bound to BaseContextHandler for the duration of the work and
        // removed in finally.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            initRule(meta, Arrays.asList(ids));
            // flush is reached only if the worker returns without throwing; on an exception the
            // error is logged with the ids and the handler returns normally.
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            // Removing the context after close keeps the thread from carrying this Meta into later
            // work.
            BaseContextHandler.remove();
        }

    }

    /**
     * Handles "delete|ids" through delRule: triggers of the cached rules are torn down, their
     * cache rows are deleted, and a scheduler task cancellation is issued for each listed id.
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
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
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
     * Handles "update|ids": cached rules are reloaded from iiot_ruleengine and their triggers
     * re-armed, while new ids get a cache row and a subscription.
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
            // The cache lookup uses the caller's Meta, while the writes below go through the new
            // meta.
            RecordSet ruleCacheRs = rs.getMeta().get("iiot_ruleengine_cache");
            // The cache is looked up before initRule: ids not cached yet are created through
            // initRule; each id that was already cached is refreshed through updateRule.
            List<Map<String, Object>> listByIds = ruleCacheRs.search(Filter.in("id", Arrays.asList(ids)), Arrays.asList("id", "name"), ids.length, null, "id desc");
            // For "update|r1,r2" where only r1 is cached, initRule creates r2's cache row and
            // subscription, then the loop runs updateRule for r1 alone, so no id is handled by
            // both paths.
            initRule(meta, Arrays.asList(ids));
            if (CollectionUtils.isNotEmpty(listByIds)) {
                for (Map<String, Object> cached : listByIds) {
                    updateRule(meta, MapUtils.getString(cached, "id"));
                }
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
     * Handles "start|ids": each id is upserted into the cache and its high-code trigger is armed
     * by startRule, in message order.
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
            // startRule has no per-id catch, so an exception for one id skips the rest of the list
            // and the flush.
            for (String id : ids) {
                startRule(meta, id);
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
     * Handles "stop|ids": stopRule refreshes existing cache rows and cancels timers or removes
     * forward-config subscriptions; no cache row is created here.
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
        rs.getMeta().get("iiot_ruleengine_cache");
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            // As in start, an exception for one id skips the remaining ids and the flush.
            for (String id : ids) {
                stopRule(meta, id);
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
     * Loads rules that are not yet cached into iiot_ruleengine_cache in one batch, then registers
     * subscriptions for the enabled high-code ones.
     */
    private void initRule(Meta meta, List<String> ruleIds) {
        Set<String> notExistRuleIds = new HashSet<>();
        RecordSet ruleCacheRs = meta.get("iiot_ruleengine_cache");
        for (String ruleId : ruleIds) {
            // Each id is probed separately with a one-row find. A null or empty result marks it
            // for loading, so cached ids are skipped and repeated ids collapse in the set.
            RecordSet recordSet = ruleCacheRs.find(Filter.equal("id", ruleId), 1, 0, null);
            if (recordSet == null || !recordSet.any()) {
                notExistRuleIds.add(ruleId);
            }
        }
        logger.info("规则引擎服务-->规则引擎数据同步：准备注入的规则id：{}", notExistRuleIds);
        if (CollectionUtils.isEmpty(notExistRuleIds)) {
            return;
        }

        // All missing rules are fetched in one search; the very large row limit leaves the id
        // filter as the only bound on the result.
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.in("id", notExistRuleIds),
                Arrays.asList("id",
                        "name",
                        "condition",
                        "condition_expression",
                        "condition_script",
                        "condition_judge",
                        "condition_pre_result",
                        "main_program",
                        "main_program_expression",
                        "main_program_script",
                        "execution_mode",
                        "execution_times",
                        "execution_duration",
                        "execution_end",
                        "execution_end_judge",
                        "execution_end_expression",
                        "execution_end_pre_result",
                        "labels",
                        "description",
                        "executed_times",
                        "is_enable",
                        "execution_status",
                        "next_time",
                        "trigger_type",
                        "mqtt_forward_config_id",
                        "rabbitmq_forward_config_id",
                        "source",
                        "start_execute_time",
                        "end_execute_time",
                        "exec_strategy",
                        "dest_store",
                        "cron",
                        "subscribe_property",
                        "subscribe_trigger_type",
                        "store_delay",
                        "store_delay_duration",
                        "mode"), 100000_000, null, "id desc");
        // Only an entirely empty result is logged; ids missing from iiot_ruleengine among others
        // that were found are dropped without a log entry.
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("规则引擎服务-->规则引擎数据同步：规则引擎注入失败，找不到规则信息，规则id:{}", notExistRuleIds);
            return;
        }
        //联合查询不方便填入date为空时，会丢失该key，这里为了避免丢失此处注入
        for (Map<String, Object> ruleEngineData : valuesList) {
            if (ruleEngineData.get("end_execute_time") == null) ruleEngineData.put("end_execute_time", "");
            if (ruleEngineData.get("start_execute_time") == null) ruleEngineData.put("start_execute_time", "");
        }
        // Rows are created in one batch call before any subscription is registered, so a
        // registration failure below leaves the cache rows in place.
        meta.get("iiot_ruleengine_cache").call("create", valuesList);

        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎注入已完成");
        //判断是否需要订阅实时数据
        for (Map<String, Object> valueMap : valuesList) {
            String triggerType = MapUtils.getString(valueMap, "trigger_type", "");
            String isEnable = MapUtils.getString(valueMap, "is_enable", "");

            String strMode = MapUtils.getString(valueMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            // Only enabled ("1") high-code rules are wired up here; timer rules get no scheduler
            // task from this path, unlike in updateRule and startRule.
            if ("1".equals(isEnable) && EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                // Each rule is wrapped separately, so a failed registration is logged and the next
                // rule is still processed.
                try {
                    if ("subscribe".equals(triggerType)) {
                        // Subscribe rules are handed to RuleEngineSubscribeQueue with the whole
                        // row map.
                        RuleEngineSubscribeQueue.addRuleModelPropertyMap(valueMap);
                    } else if ("mqtt".equals(triggerType)) {
                        // The MQTT subscription is keyed by forward config, processor and method
                        // only, while the RabbitMQ call below also passes the rule id.
                        String forwardConfigId = MapUtils.getString(valueMap, "mqtt_forward_config_id", "");
                        if (StringUtils.isNotBlank(forwardConfigId)) {
                            meta.get("iiot_forwardconfig_mqtt")
                                    .call("addSubscribeByForwardConfigId", forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode");
                        }
                    } else if ("rabbitmq".equals(triggerType)) {
                        String forwardConfigId = MapUtils.getString(valueMap, "rabbitmq_forward_config_id", "");
                        if (StringUtils.isNotBlank(forwardConfigId)) {
                            String ruleId = MapUtils.getString(valueMap, "id");
                            meta.get("iiot_forwardconfig_rabbitmq")
                                    .call("addSubscribeByForwardConfigId", forwardConfigId, ruleId, "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode");
                        }
                    }
                } catch (Exception e) {
                    logger.error("规则引擎:{}，处理订阅初始化异常", valueMap, e);
                }
            }
        }
    }

    /**
     * Reloads one rule from iiot_ruleengine, upserts its cache row and re-arms its trigger; update
     * calls it only for ids that were cached before initRule ran.
     */
    private void updateRule(Meta meta, String ruleId) {

        //查询指定的规则模型
        List<String> propertyList = Arrays.asList(
                "id",
                "name",
                "condition",
                "condition_expression",
                "condition_script",
                "condition_judge",
                "condition_pre_result",
                "main_program",
                "main_program_expression",
                "main_program_script",
                "execution_mode",
                "execution_times",
                "execution_duration",
                "execution_end",
                "execution_end_judge",
                "execution_end_expression",
                "execution_end_pre_result",
                "labels",
                "description",
                "executed_times",
                "is_enable",
                "execution_status",
                "next_time",
                "trigger_type",
                "mqtt_forward_config_id",
                "rabbitmq_forward_config_id",
                "source",
                "start_execute_time",
                "end_execute_time",
                "exec_strategy",
                "dest_store",
                "cron",
                "subscribe_property",
                "subscribe_trigger_type",
                "store_delay",
                "store_delay_duration",
                "mode");
        // At most one row is read; for a missing rule the error is logged and the cache is not
        // touched.
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId),
                propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据同步：找不到规则引擎数据 {}", ruleId);
            return;
        }

        //联合查询不方便填入date为空时，会丢失该key，这里为了避免丢失此处注入
        Map<String, Object> ruleEngineData = valuesList.get(0);
        if (ruleEngineData.get("end_execute_time") == null) ruleEngineData.put("end_execute_time", "");
        if (ruleEngineData.get("start_execute_time") == null) ruleEngineData.put("start_execute_time", "");

        // The old cached values are read before the overwrite below so that checkTimerTask can
        // compare the next execution time they give with the new one.
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId),
                propertyList, 1, null, "id desc");

        //更新缓存库的参数
        Map<String, Object> oldRuleEngineValue = CollectionUtils.isEmpty(oldList) ? null : oldList.get(0);
        // The cache row is created when absent, or overwritten with the fresh rule row after the
        // old values have been captured.
        if (oldRuleEngineValue == null) {
            meta.get("iiot_ruleengine_cache").call("create", valuesList);
        } else {
            // browse(ruleId).update writes the fresh map over the existing row, while the create
            // branch passes the whole one-element list.
            meta.get("iiot_ruleengine_cache").browse(ruleId).update(ruleEngineData);
        }
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        // A rule whose is_enable is not "1" still gets its cache row refreshed but no trigger
        // work.
        if ("1".equals(ruleEngineData.get("is_enable"))) {
            //检查定时器状态
            String strMode = MapUtils.getString(ruleEngineData, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            Boolean isEnable = false;
            String isEnableStr = MapUtils.getString(ruleEngineData, "is_enable", "");
            if ("1".equals(isEnableStr) || "true".equals(isEnableStr)) {
                isEnable = true;
            }
            String triggerType = MapUtils.getString(ruleEngineData, "trigger_type", "");
            if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode) && isEnable) {
                // Timer handling is a separate if, so a timer rule goes through checkTimerTask and
                // matches none of the branches below.
                if ("timer".equals(ruleEngineData.get("trigger_type"))) {
                    checkTimerTask(meta, ruleId, ruleEngineData, oldRuleEngineValue);
                }

                if ("subscribe".equals(triggerType)) {
                    // Subscribe rules replace their entry through updateRuleModelPropertyMap,
                    // where initRule uses addRuleModelPropertyMap.
                    RuleEngineSubscribeQueue.updateRuleModelPropertyMap(ruleEngineData);
                } else if ("mqtt".equals(triggerType)) {
                    String forwardConfigId = MapUtils.getString(ruleEngineData, "mqtt_forward_config_id", "");
                    if (StringUtils.isNotBlank(forwardConfigId) && isEnable) {
                        meta.get("iiot_forwardconfig_mqtt")
                                .call("addSubscribeByForwardConfigId", forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode");
                    }
                } else if ("rabbitmq".equals(triggerType)) {
                    String forwardConfigId = MapUtils.getString(ruleEngineData, "rabbitmq_forward_config_id", "");
                    if (StringUtils.isNotBlank(forwardConfigId) && isEnable) {
                        meta.get("iiot_forwardconfig_rabbitmq")
                                .call("addSubscribeByForwardConfigId", forwardConfigId, ruleId, "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode");
                    }
                }
            }
        }
    }

    /**
     * Upserts the rule's cache row from iiot_ruleengine and arms its high-code trigger; unlike
     * updateRule it does not read is_enable and has no subscribe branch.
     */
    @SuppressWarnings("unchecked")
    private void startRule(Meta meta, String ruleId) {

        //查询指定的规则模型
        List<String> propertyList = Arrays.asList(
                "id",
                "name",
                "condition",
                "condition_expression",
                "condition_script",
                "condition_judge",
                "condition_pre_result",
                "main_program",
                "main_program_expression",
                "main_program_script",
                "execution_mode",
                "execution_times",
                "execution_duration",
                "execution_end",
                "execution_end_judge",
                "execution_end_expression",
                "execution_end_pre_result",
                "labels",
                "description",
                "executed_times",
                "is_enable",
                "execution_status",
                "next_time",
                "trigger_type",
                "mqtt_forward_config_id",
                "rabbitmq_forward_config_id",
                "source",
                "start_execute_time",
                "end_execute_time",
                "exec_strategy",
                "dest_store",
                "cron",
                "subscribe_property",
                "subscribe_trigger_type",
                "store_delay",
                "store_delay_duration",
                "trigger_type",
                "mode");
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId),
                propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据启用同步：找不到规则引擎数据 {}", ruleId);
            return;
        }

        Map<String, Object> ruleEngineValue = valuesList.get(0);

        //更新缓存库的参数
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId),
                propertyList, 1, null, "id desc");
        // A missing cache row is created from the fresh list, and an existing one is overwritten
        // with the fresh map.
        if (CollectionUtils.isEmpty(oldList)) {
            meta.get("iiot_ruleengine_cache").call("create", valuesList);
        } else {
            meta.get("iiot_ruleengine_cache").browse(ruleId).update(ruleEngineValue);
        }
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        String strMode = MapUtils.getString(ruleEngineValue, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            String triggerType = MapUtils.getString(ruleEngineValue, "trigger_type");
            // Passing null as the old data gives checkTimerTask a blank previous time. Unless the
            // rule has ended or needs no scheduling, its job is therefore cancelled and
            // resubmitted even when one already exists.
            if ("timer".equals(triggerType)) {
                // 检查定时器状态
                checkTimerTask(meta, ruleId, ruleEngineValue, null);
            } else if ("mqtt".equals(triggerType)) {
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "mqtt_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    meta.get("iiot_forwardconfig_mqtt")
                            .call("addSubscribeByForwardConfigId", forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode");
                }
            } else if ("rabbitmq".equals(triggerType)) {
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "rabbitmq_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    meta.get("iiot_forwardconfig_rabbitmq")
                            .call("addSubscribeByForwardConfigId", forwardConfigId, ruleId, "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode");
                }
            }
        }
    }

    /**
     * Refreshes an existing cache row from iiot_ruleengine and removes the rule's high-code
     * trigger, whose type is taken from the fresh row.
     */
    @SuppressWarnings("unchecked")
    private void stopRule(Meta meta, String ruleId) {

        //查询指定的规则模型
        List<String> propertyList = Arrays.asList(
                "id",
                "name",
                "condition",
                "condition_expression",
                "condition_script",
                "condition_judge",
                "condition_pre_result",
                "main_program",
                "main_program_expression",
                "main_program_script",
                "execution_mode",
                "execution_times",
                "execution_duration",
                "execution_end",
                "execution_end_judge",
                "execution_end_expression",
                "execution_end_pre_result",
                "labels",
                "description",
                "executed_times",
                "is_enable",
                "execution_status",
                "next_time",
                "trigger_type",
                "mqtt_forward_config_id",
                "rabbitmq_forward_config_id",
                "source",
                "start_execute_time",
                "end_execute_time",
                "exec_strategy",
                "dest_store",
                "cron",
                "subscribe_property",
                "subscribe_trigger_type",
                "store_delay",
                "store_delay_duration",
                "trigger_type",
                "mode");
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId),
                propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据停用同步：找不到规则引擎数据 {}", ruleId);
            return;
        }

        Map<String, Object> ruleEngineValue = valuesList.get(0);

        //更新缓存库的参数
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId),
                propertyList, 1, null, "id desc");
        // Unlike startRule, no cache row is created when none exists; the trigger teardown below
        // runs either way.
        if (CollectionUtils.isNotEmpty(oldList)) {
            meta.get("iiot_ruleengine_cache").browse(ruleId).update(ruleEngineValue);
        }
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        String strMode = MapUtils.getString(ruleEngineValue, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            String triggerType = MapUtils.getString(ruleEngineValue, "trigger_type");
            // 如果原来是定时器，则需要注销规则定时器
            if ("timer".equals(triggerType)) {
                // Timers are cancelled by rule id through the scheduler model.
                meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleId);
            } else if ("mqtt".equals(triggerType)) {
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "mqtt_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    // The remove calls pass the same arguments as the matching add calls in
                    // startRule, so they address the same subscription.
                    meta.get("iiot_forwardconfig_mqtt")
                            .call("removeSubscribeByForwardConfigId", forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode");
                }
            } else if ("rabbitmq".equals(triggerType)) {
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "rabbitmq_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    meta.get("iiot_forwardconfig_rabbitmq")
                            .call("removeSubscribeByForwardConfigId", forwardConfigId, ruleId, "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode");
                }
            }
        }
    }

    /**
     * Reads the cached rows rather than iiot_ruleengine, so teardown uses the trigger settings
     * last cached; then it deletes those cache rows and cancels scheduler tasks.
     */
    private void delRule(Meta meta, List<String> ruleIds) {
        //查询指定的规则模型
        List<String> propertyList = Arrays.asList(
                "id",
                "name",
                "condition",
                "condition_expression",
                "condition_script",
                "condition_judge",
                "condition_pre_result",
                "main_program",
                "main_program_expression",
                "main_program_script",
                "execution_mode",
                "execution_times",
                "execution_duration",
                "execution_end",
                "execution_end_judge",
                "execution_end_expression",
                "execution_end_pre_result",
                "labels",
                "description",
                "executed_times",
                "is_enable",
                "execution_status",
                "next_time",
                "trigger_type",
                "mqtt_forward_config_id",
                "rabbitmq_forward_config_id",
                "source",
                "start_execute_time",
                "end_execute_time",
                "exec_strategy",
                "dest_store",
                "cron",
                "subscribe_property",
                "subscribe_trigger_type",
                "store_delay",
                "store_delay_duration",
                "trigger_type",
                "mode"
        );
        // The search limit equals the number of ids requested; ids with no cache row are simply
        // absent from oldList and get no trigger teardown.
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.in("id", ruleIds),
                propertyList, ruleIds.size(), null, "id desc");
        for (Map<String, Object> ruleEngineValue : oldList) {
            // A failed teardown of one row is logged, and the remaining rows, the cache delete and
            // the cancellations still proceed.
            try {
                String strMode = MapUtils.getString(ruleEngineValue, "mode");
                String ruleId = MapUtils.getString(ruleEngineValue, "id");
                EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
                if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                    String triggerType = MapUtils.getString(ruleEngineValue, "trigger_type");
                    // 如果原来是定时器，则需要注销规则定时器
                    if ("timer".equals(triggerType)) {
                        meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleId);
                    } else if ("mqtt".equals(triggerType)) {
                        String forwardConfigId = MapUtils.getString(ruleEngineValue, "mqtt_forward_config_id", "");
                        if (StringUtils.isNotBlank(forwardConfigId)) {
                            meta.get("iiot_forwardconfig_mqtt")
                                    .call("removeSubscribeByForwardConfigId", forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode");
                        }
                    } else if ("rabbitmq".equals(triggerType)) {
                        String forwardConfigId = MapUtils.getString(ruleEngineValue, "rabbitmq_forward_config_id", "");
                        if (StringUtils.isNotBlank(forwardConfigId)) {
                            meta.get("iiot_forwardconfig_rabbitmq")
                                    .call("removeSubscribeByForwardConfigId", forwardConfigId, ruleId, "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode");
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("删除规则引擎缓存异常, 参数:{}", ruleEngineValue, e);
            }
        }


        // The delete runs after the teardown loop, so trigger settings are read before the rows
        // disappear.
        meta.get("iiot_ruleengine_cache").browse(ruleIds).call("delete");
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎删除已完成：{}", ruleIds);
        // A cancelRuleTask call is issued for every requested id, whatever its mode or trigger
        // type and whether or not it was cached.
        for (String ruleId : ruleIds) {
            meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleId);
        }
    }

    /**
     * 检查并更新规则定时器任务
     *
     * @param meta              : 环境变量
     * @param ruleId            : 规则id
     * @param ruleEngineData    ： 需要更新的规则数据
     * @param oldRuleEngineData : 原有的规则数据
     */
    private void checkTimerTask(Meta meta, String ruleId, Map<String, Object> ruleEngineData, Map<String, Object> oldRuleEngineData) {
        //合并实时的环境变量
        Map<String, Object> newRuleItem = new HashMap(ruleEngineData);
        // Runtime context from getRuleContext is laid over a copy of the rule data. Its
        // execution_status is removed first so the value from the rule row wins, and the copy
        // leaves ruleEngineData itself unchanged.
        Map<String, Object> ruleContext = (Map<String, Object>) meta.get("iiot_ruleengine").call("getRuleContext", ruleId);
        if (ruleContext != null) {
            //执行状态以最新的规则为准
            ruleContext.remove("execution_status");
            newRuleItem.putAll(ruleContext);
        }

        // A rule whose merged execution_status equals the END code gets no scheduler change, not
        // even cancellation of an existing job.
        if (EnumRuntimeStatus.END.getCode().equals(newRuleItem.get("execution_status"))) {
            //已结束的规则，无需再进行定时器检查
            return;
        }

        // needSubmitTaskScheduler decides from the merged item and its executed_times whether the
        // rule should be scheduled at all; when it returns false nothing is cancelled or
        // submitted.
        Boolean submitFlag = (Boolean) meta.get("iiot_ruleengine").call("needSubmitTaskScheduler", newRuleItem, newRuleItem.get("executed_times"));
        if (submitFlag) {
            //检查下次执行时间是否和定时器提交任务的执行时间一致
            //1. 如果一致，则不用再提交新任务，以免产生多个定时任务
            //2. 如果不一致，则需要删除旧任务，增加提交新任务
            String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;
            // The existing job is looked up in iiot_task_info under the name
            // CURRENT_APP_NAME:ruleId.
            Map<String, Object> jobDetail = (Map<String, Object>) meta.get("iiot_task_info").call("getJobDetail", jobName);
            Boolean needSubmit = false;
            // A missing, canceled or executed job always leads to a new submission; only a job in
            // any other status goes on to the time comparison.
            if (jobDetail == null || "canceled".equals(jobDetail.get("status")) || "executed".equals(jobDetail.get("status"))) {
                needSubmit = true;
            } else {
                //根据最新的环境变量，计算下次执行时间
                String nextExecTime = (String) meta.get("iiot_ruleengine").call("getRuleNextExecTime", newRuleItem);
                String lastNextExecTime = null;
                if (oldRuleEngineData != null) {
                    lastNextExecTime = (String) meta.get("iiot_ruleengine").call("getRuleNextExecTime", oldRuleEngineData);
                }

                // Example: if the old data gives a next time T1 and the merged item T2, the job is
                // resubmitted unless T1 equals T2 and neither is blank. With null old data, as
                // from startRule, lastNextExecTime stays null and the job is replaced.
                if (StringUtils.isBlank(nextExecTime) || StringUtils.isBlank(lastNextExecTime) || !nextExecTime.equals(lastNextExecTime)) {
                    needSubmit = true;
                }

            }

            // The delay is computed from ruleEngineData without the merged runtime context; the
            // old task is cancelled before the one-shot task is submitted with that delay.
            if (needSubmit) {
                //如果需要提交任务才执行操作
                Long delayTime = (Long) meta.get("iiot_ruleengine").call("getRuleDelayTime", ruleEngineData);
                //删除旧的
                meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleId);
                //提交新的
                meta.get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
            }
        }


    }

    /**
     * Passes the parsed ids as a list to the start method of iiot_ruleengine_executor; no cache
     * row or trigger is touched here.
     */
    public void startLowCode(RecordSet rs, String message) {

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
            // The executor model is fetched from the caller's Meta while the new meta is bound to
            // the context.
            RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor");
            executorRs.call("start", Arrays.asList(ids));
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎服务-->启动规则引擎版本【{}】异常", ids, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }

    }


    /**
     * Calls the executor's stop method with the parsed id list and applies the same message checks
     * as startLowCode; errors are logged with the ids and not rethrown.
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
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor");
            executorRs.call("stop", Arrays.asList(ids));
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎服务-->停止规则引擎版本【{}】异常", ids, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }


}
