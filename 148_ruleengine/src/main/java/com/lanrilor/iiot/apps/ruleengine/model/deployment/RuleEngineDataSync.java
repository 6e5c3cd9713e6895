/*
 * Keeps the iiot_ruleengine_cache model in step with iiot_ruleengine records, driven by text
 * messages of the form flag|id1,id2, and adds or removes the timer jobs and message subscriptions
 * those rules use. Each public handler splits the message on the pipe and takes the
 * comma-separated ids from the second part. It then creates its own Meta, passes it to a private
 * helper, flushes it, and destroys it in a finally block, logging failures instead of rethrowing
 * them. initRule inserts rules that are not cached, updateRule and startRule rewrite cached rows,
 * and stopRule and delRule tear down triggers. checkTimerTask decides whether a timer rule's job
 * must be submitted again, and trigger work is done only for rules whose mode maps to HIGH_CODE.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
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
 * Registered as a data model whose public methods take a RecordSet and the raw message; the
 * RecordSet is used only to reach its Meta in update, stop and the low-code handlers, while all
 * writes by the private helpers go through a fresh Meta from CommonUtils.
 */
@Model(name = "iiot_ruleengine_datasync", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "规则引擎数据同步模型")
public class RuleEngineDataSync extends BaseModel<RuleEngineDataSync> {
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineDataSync.class);

    /**
     * Returns the text before the first pipe, or null when there is no second part; "add|5,7"
     * gives "add", while "add|" gives null because String.split drops the trailing empty part. The
     * RecordSet is not used.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }

    /**
     * Caches each rule id in the message that is not yet in iiot_ruleengine_cache, through
     * initRule; ids that are already cached are left as they are.
     */
    public void add(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        // Exactly two parts are required, so "add|5|x" with three parts is ignored, and so is
        // "add|" after split drops its empty tail.
        if (arrays.length != 2) {
            return;
        }
        String params = arrays[1];
        // 发过来的可能是多个ID
        String[] ids = StringUtils.split(params, ",");
        // StringUtils.split skips empty tokens, so "add|,5,," yields just [5]; a second part made
        // only of commas yields an empty array and the handler returns.
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Each call gets its own Meta so the helper's writes are flushed together at the end; the
        // finally block destroys it even when the helper throws.
        Meta meta = CommonUtils.createMeta();
        try {
            initRule(meta, Arrays.asList(ids));
            meta.flush();
        } catch (Exception ex) {
            // The exception is logged with the ids and swallowed, so the caller sees no error and
            // the flush above is skipped.
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Removes cached rules through delRule, which also detaches their triggers and, for low-code
     * rules, deletes their version and node rows.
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
        // 发过来的可能是多个ID
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        Meta meta = CommonUtils.createMeta();
        try {
            // delRule works from the cached rows, so ids that were never cached only reach its
            // final cache delete and task cancel.
            delRule(meta, Arrays.asList(ids));
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Ids that are not cached yet are inserted, and ids that are already cached are refreshed.
     * For example, ids [5, 7] with only 5 cached refreshes 5 and inserts 7.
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
        // 发过来的可能是多个ID
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        //注入规则引擎缓存
        Meta meta = CommonUtils.createMeta();
        try {
            // Unlike the other handlers, update also sets the new Meta on BaseContextHandler
            // before doing any work.
            BaseContextHandler.setMeta(meta);
            // The cache lookup goes through the incoming RecordSet's Meta, while initRule and
            // updateRule read and write through the new Meta.
            RecordSet ruleCacheRs = rs.getMeta().get("iiot_ruleengine_cache");
            // This finds which ids are cached. The limit of ids.length is enough because each id
            // matches at most one row.
            List<Map<String, Object>> listByIds = ruleCacheRs.search(Filter.in("id", Arrays.asList(ids)), Arrays.asList("id", "name"), ids.length, null, "id desc");
            //判断，之前没有同步到，先进行同步
            if (CollectionUtils.isEmpty(listByIds)) {
                // None of the ids is cached yet, so this inserts every one whose rule exists in
                // iiot_ruleengine.
                initRule(meta, Arrays.asList(ids));
            } else {
                // initRule skips ids it finds in the cache, so this call inserts only the missing
                // ones, and the loop below refreshes just the rows the search returned.
                initRule(meta, Arrays.asList(ids));
                for (Map<String, Object> cached : listByIds) {
                    // updateRule reads the old cached row before overwriting it, which lets
                    // checkTimerTask compare the old and new next execution times.
                    updateRule(meta, MapUtils.getString(cached, "id"));
                }
            }
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Starts every id in the message.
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
        // 发过来的可能是多个ID
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        //注入规则引擎缓存
        Meta meta = CommonUtils.createMeta();
        try {
            for (String id : ids) {
                // Each id is created in or refreshed in the cache and its trigger attached; an
                // exception on one id ends the loop, so the later ids are skipped and nothing is
                // flushed.
                startRule(meta, id);
            }
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Stops every id in the message.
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
        // 发过来的可能是多个ID
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        rs.getMeta().get("iiot_ruleengine_cache");
        //注入规则引擎缓存
        Meta meta = CommonUtils.createMeta();
        try {
            for (String id : ids) {
                // stopRule refreshes only rows that are already cached and detaches triggers; as
                // in start, an exception ends the loop for all remaining ids.
                stopRule(meta, id);
            }
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎停用处理异常, ruleId: {}", ids, ex);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Checks each id against the cache one by one, loads the missing rules from iiot_ruleengine
     * with one search, creates them in the cache as one batch, and then sets up triggers for the
     * new rows only. Ids with no source row are just not created.
     */
    private void initRule(Meta meta, List<String> ruleIds) {
        // A set, so an id repeated in the message, as in "5,5", is searched for and inserted once.
        Set<String> notExistRuleIds = new HashSet<>();
        RecordSet ruleCacheRs = meta.get("iiot_ruleengine_cache");
        for (String ruleId : ruleIds) {
            // A limit of 1 is enough to test presence; a null or empty result marks the id for
            // insertion.
            RecordSet recordSet = ruleCacheRs.find(Filter.equal("id", ruleId), 1, 0, null);
            if (recordSet == null || !recordSet.any()) {
                notExistRuleIds.add(ruleId);
            }
        }
        logger.info("规则引擎服务-->规则引擎数据同步：准备注入的规则id：{}", notExistRuleIds);
        // 如果没有需要同步规则 则直接返回
        if (CollectionUtils.isEmpty(notExistRuleIds)) {
            return;
        }
        // The large limit keeps the search from truncating the id set; the field list is the same
        // as updateRule's propertyList.
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.in("id", notExistRuleIds), Arrays.asList(
                "id", "name", "condition", "condition_expression", "condition_script",
                "condition_judge", "condition_pre_result", "main_program",
                "main_program_expression", "main_program_script", "execution_mode", "execution_times",
                "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression",
                "execution_end_pre_result", "labels", "description", "executed_times",
                "is_enable", "execution_status", "next_time",
                "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time",
                "end_execute_time", "exec_strategy", "dest_store", "cron"
                , "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "mode"), 100000000, null, "id desc");

        if (CollectionUtils.isEmpty(valuesList)) {
            // Nothing was found for any missing id, so no cache row is created and no trigger is
            // set up.
            logger.error("规则引擎服务-->规则引擎数据同步：规则引擎注入失败，找不到规则信息，规则id:{}", notExistRuleIds);
            return;
        }
        for (Map<String, Object> ruleEngineData : valuesList) {
            // Map.putIfAbsent also replaces a null value, so a rule whose start or end execution
            // time is null, or absent, is cached with an empty string.
            ruleEngineData.putIfAbsent("end_execute_time", "");
            ruleEngineData.putIfAbsent("start_execute_time", "");
        }
        // All new rows go to the cache model's create method in one call, with the list passed as
        // its single argument.
        meta.get("iiot_ruleengine_cache").call("create", new Object[]{valuesList});
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎注入已完成");

        //启用的高码规则按触发类型注册调度或订阅
        for (Map<String, Object> valueMap : valuesList) {
            String ruleEngineId = MapUtils.getString(valueMap, "id");
            // trigger_type defaults to an empty string, so a rule without one matches none of the
            // branches below.
            String triggerType = MapUtils.getString(valueMap, "trigger_type", "");
            boolean isEnable = MapUtils.getBooleanValue(valueMap, "is_enable", false);
            String strMode = MapUtils.getString(valueMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            // Disabled rules and rules whose mode does not map to HIGH_CODE stay cached but get no
            // job or subscription.
            if (!isEnable || !EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                continue;
            }
            // Each rule's trigger setup is caught on its own, so one failing registration neither
            // stops the others nor undoes the cache create.
            try {
                if ("timer".equals(triggerType)) {
                    // With null old data the previous next execution time counts as blank, so
                    // checkTimerTask resubmits the job whenever needSubmitTaskScheduler says it
                    // should run.
                    checkTimerTask(meta, ruleEngineId, valueMap, null);
                } else if ("subscribe".equals(triggerType)) {
                    //订阅型，注册到订阅的队列中
                    RuleEngineSubscribeQueue.addRuleModelPropertyMap(valueMap);
                } else if ("mqtt".equals(triggerType)) {
                    String forwardConfigId = MapUtils.getString(valueMap, "mqtt_forward_config_id", "");
                    if (StringUtils.isNotBlank(forwardConfigId)) {
                        // The MQTT subscription is keyed by forward config id plus the processor
                        // model and method to call; no rule id is passed.
                        meta.get("iiot_forwardconfig_mqtt").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId,
                                "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                    }
                } else if ("rabbitmq".equals(triggerType)) {
                    String forwardConfigId = MapUtils.getString(valueMap, "rabbitmq_forward_config_id", "");
                    if (StringUtils.isNotBlank(forwardConfigId)) {
                        String ruleId = MapUtils.getString(valueMap, "id");
                        // The RabbitMQ registration carries the rule id as well as the forward
                        // config id, processor model and method.
                        meta.get("iiot_forwardconfig_rabbitmq").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId, ruleId,
                                "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode"});
                    }
                }
            } catch (Exception e) {
                logger.error("规则引擎:{}，处理订阅初始化异常", valueMap, e);
            }
        }

    }

    /**
     * Reloads one rule from iiot_ruleengine, overwrites its cached row and, when it is enabled and
     * high-code, sets up its trigger again.
     */
    private void updateRule(Meta meta, String ruleId) {
        List<String> propertyList = Arrays.asList(
                "id", "name", "condition", "condition_expression", "condition_script",
                "condition_judge", "condition_pre_result", "main_program",
                "main_program_expression", "main_program_script", "execution_mode", "execution_times",
                "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression",
                "execution_end_pre_result", "labels", "description", "executed_times",
                "is_enable", "execution_status", "next_time",
                "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time",
                "end_execute_time", "exec_strategy", "dest_store", "cron",
                "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "mode");
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("规则引擎服务-->规则引擎数据同步：找不到规则引擎数据 {}", ruleId);
            return;
        }
        Map<String, Object> ruleEngineData = valuesList.get(0);
        // Same empty-string defaults as initRule, so the update writes both execution time keys
        // even when the source has no value.
        ruleEngineData.putIfAbsent("end_execute_time", "");
        ruleEngineData.putIfAbsent("start_execute_time", "");

        //找到原来的数据行数据
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        // Expects a cached row; update passes only ids that its own cache search returned.
        Map<String, Object> oldRuleEngineValue = oldList.get(0);

        // The old row was captured above, so this overwrite does not lose the values
        // checkTimerTask compares against.
        meta.get("iiot_ruleengine_cache").browse(new String[]{ruleId}).update(ruleEngineData);
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        //判断，如果是定时任务，判断是否需要注册到调度中
        boolean isEnable = MapUtils.getBooleanValue(ruleEngineData, "is_enable", false);
        // The cached row is updated whatever is_enable holds, but a disabled rule gets no
        // registration here.
        if (isEnable) {
            //判断是不是高码模式，如果是高码模式，进行后续操作
            String strMode = MapUtils.getString(ruleEngineData, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            String triggerType = MapUtils.getString(ruleEngineData, "trigger_type", "");
            if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                if ("timer".equals(ruleEngineData.get("trigger_type"))) {
                    // The old cached data is passed so a pending job is kept when the next
                    // execution time has not changed.
                    checkTimerTask(meta, ruleId, ruleEngineData, oldRuleEngineValue);
                }
                if ("subscribe".equals(triggerType)) {
                    //触发类型为订阅，维护规则模型属性列表缓存
                    RuleEngineSubscribeQueue.updateRuleModelPropertyMap(ruleEngineData);
                } else if ("mqtt".equals(triggerType)) {
                    //触发类型为外部MQTT
                    String forwardConfigId = MapUtils.getString(ruleEngineData, "mqtt_forward_config_id", "");
                    if (StringUtils.isNotBlank(forwardConfigId)) {
                        meta.get("iiot_forwardconfig_mqtt").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId,
                                "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                    }
                } else if ("rabbitmq".equals(triggerType)) {
                    //触发类型为外部RABBITMQ
                    String forwardConfigId = MapUtils.getString(ruleEngineData, "rabbitmq_forward_config_id", "");
                    if (StringUtils.isNotBlank(forwardConfigId)) {
                        meta.get("iiot_forwardconfig_rabbitmq").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId, ruleId,
                                "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode"});
                    }
                }
            }
        }
    }


    /**
     * Loads the rule from iiot_ruleengine, creates its cached row if absent or overwrites it
     * otherwise, then, for high-code rules, sets up the timer, MQTT or RabbitMQ trigger; is_enable
     * is not checked here.
     */
    private void startRule(Meta meta, String ruleId) {
        List<String> propertyList = Arrays.asList(
                "id", "name", "condition", "condition_expression", "condition_script",
                "condition_judge", "condition_pre_result", "main_program",
                "main_program_expression", "main_program_script", "execution_mode", "execution_times",
                "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression",
                "execution_end_pre_result", "labels", "description", "executed_times",
                "is_enable", "execution_status", "next_time",
                "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time",
                "end_execute_time", "exec_strategy", "dest_store", "cron",
                "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "trigger_type", "mode");
        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据启用同步：找不到规则引擎数据 {}", ruleId);
            return;
        }
        Map<String, Object> ruleEngineValue = valuesList.get(0);
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        if (CollectionUtils.isEmpty(oldList)) {
            // The whole search result is created, which holds only this rule because the search
            // limit is 1.
            meta.get("iiot_ruleengine_cache").call("create", new Object[]{valuesList});
        } else {
            meta.get("iiot_ruleengine_cache").browse(new String[]{ruleId}).update(ruleEngineValue);
        }
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        //判断是不是定时任务，判断是否要注册到调度中
        String strMode = MapUtils.getString(ruleEngineValue, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            //只有高码规则才处理
            String triggerType = MapUtils.getString(ruleEngineValue, "trigger_type");
            // Null old data makes checkTimerTask resubmit the job whenever the rule needs
            // scheduling.
            if ("timer".equals(triggerType)) {
                //如果是定时任务，判断是否需要注册到调度中
                checkTimerTask(meta, ruleId, ruleEngineValue, null);
            } else if ("mqtt".equals(triggerType)) {
                //触发类型为外部MQTT
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "mqtt_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    meta.get("iiot_forwardconfig_mqtt").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId,
                            "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                }
            } else if ("rabbitmq".equals(triggerType)) {
                //触发类型为外部RABBITMQ
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "rabbitmq_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    meta.get("iiot_forwardconfig_rabbitmq").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId, ruleId,
                            "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode"});
                }
            }
        }
    }

    /**
     * Refreshes the cached row only when one exists, so stopping an uncached rule writes nothing
     * to the cache; for high-code rules it then cancels the timer task or removes the MQTT or
     * RabbitMQ subscription.
     */
    private void stopRule(Meta meta, String ruleId) {
        List<String> propertyList = Arrays.asList(
                "id", "name", "condition", "condition_expression", "condition_script",
                "condition_judge", "condition_pre_result", "main_program",
                "main_program_expression", "main_program_script", "execution_mode", "execution_times",
                "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression",
                "execution_end_pre_result", "labels", "description", "executed_times",
                "is_enable", "execution_status", "next_time",
                "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time",
                "end_execute_time", "exec_strategy", "dest_store", "cron",
                "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "trigger_type", "mode");

        List<Map<String, Object>> valuesList = meta.get("iiot_ruleengine").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        if (valuesList == null || valuesList.size() == 0) {
            logger.error("规则引擎服务-->规则引擎数据停用同步：找不到规则引擎数据 {}", ruleId);
            return;
        }
        Map<String, Object> ruleEngineValue = valuesList.get(0);
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId), propertyList, 1, null, "id desc");
        // The row is overwritten with the source values, so the cache takes on whatever is_enable
        // and execution_status the source now holds.
        if (CollectionUtils.isNotEmpty(oldList)) {
            meta.get("iiot_ruleengine_cache").browse(new String[]{ruleId}).update(ruleEngineValue);
        }
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎数据更新已完成：{}", ruleId);

        //判断是不是定时任务，取消调度或订阅
        String strMode = MapUtils.getString(ruleEngineValue, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            //只有高码规则才处理
            String triggerType = MapUtils.getString(ruleEngineValue, "trigger_type");
            if ("timer".equals(triggerType)) {
                //如果是定时任务，取消调度任务
                meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", new Object[]{ruleId});
            } else if ("mqtt".equals(triggerType)) {
                //触发类型为外部MQTT
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "mqtt_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    // The removal calls use the same argument order as the matching add calls, so
                    // MQTT removal again passes no rule id.
                    meta.get("iiot_forwardconfig_mqtt").call("removeSubscribeByForwardConfigId", new Object[]{forwardConfigId,
                            "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                }
            } else if ("rabbitmq".equals(triggerType)) {
                //触发类型为外部RABBITMQ
                String forwardConfigId = MapUtils.getString(ruleEngineValue, "rabbitmq_forward_config_id", "");
                if (StringUtils.isNotBlank(forwardConfigId)) {
                    meta.get("iiot_forwardconfig_rabbitmq").call("removeSubscribeByForwardConfigId", new Object[]{forwardConfigId, ruleId,
                            "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode"});
                }
            }
        }
    }

    /**
     * Detaches triggers and deletes low-code version and node rows for each cached rule, then
     * deletes the cache rows and cancels scheduled tasks for every id in the list.
     */
    private void delRule(Meta meta, List<String> ruleIds) {
        List<String> propertyList = Arrays.asList(
                "id", "name", "condition", "condition_expression", "condition_script",
                "condition_judge", "condition_pre_result", "main_program",
                "main_program_expression", "main_program_script", "execution_mode", "execution_times",
                "execution_duration", "execution_end", "execution_end_judge", "execution_end_expression",
                "execution_end_pre_result", "labels", "description", "executed_times",
                "is_enable", "execution_status", "next_time",
                "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time",
                "end_execute_time", "exec_strategy", "dest_store", "cron",
                "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "trigger_type", "mode"
        );
        // The limit equals the id count because each id matches at most one cached row; when none
        // are cached the method returns before deleting anything.
        List<Map<String, Object>> oldList = meta.get("iiot_ruleengine_cache").search(Filter.in("id", ruleIds), propertyList, ruleIds.size(), null, "id desc");
        if (CollectionUtils.isEmpty(oldList)) {
            return;
        }

        //删除新规则引擎相关的数据
        RecordSet ruleEngineVersionRs = meta.get("iiot_ruleengine_version");
        RecordSet ruleEngineNodeVersionRs = meta.get("iiot_ruleengine_node_version");
        RecordSet ruleEngineNodeRs = meta.get("iiot_ruleengine_node");
        for (Map<String, Object> ruleEngineValue : oldList) {
            // Each rule's cleanup is caught on its own, so a failure for one rule still lets the
            // others, and the cache delete below, go ahead.
            try {
                //判断是不是定时任务，取消调度或订阅
                String strMode = MapUtils.getString(ruleEngineValue, "mode");
                String ruleEngineId = MapUtils.getString(ruleEngineValue, "id");
                EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
                if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                    String triggerType = MapUtils.getString(ruleEngineValue, "trigger_type");
                    if ("timer".equals(triggerType)) {
                        //如果是定时任务，取消调度任务
                        meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", new Object[]{ruleEngineId});
                    } else if ("mqtt".equals(triggerType)) {
                        String forwardConfigId = MapUtils.getString(ruleEngineValue, "mqtt_forward_config_id", "");
                        if (StringUtils.isNotBlank(forwardConfigId)) {
                            meta.get("iiot_forwardconfig_mqtt").call("removeSubscribeByForwardConfigId", new Object[]{forwardConfigId,
                                    "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                        }
                    } else if ("rabbitmq".equals(triggerType)) {
                        //触发类型为外部RABBITMQ
                        String forwardConfigId = MapUtils.getString(ruleEngineValue, "rabbitmq_forward_config_id", "");
                        if (StringUtils.isNotBlank(forwardConfigId)) {
                            meta.get("iiot_forwardconfig_rabbitmq").call("removeSubscribeByForwardConfigId", new Object[]{forwardConfigId, ruleEngineId,
                                    "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode"});
                        }
                    }
                } else if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {
                    //删除版本
                    List<String> ruleEngineVersionIds = new ArrayList<>();
                    if (StringUtils.isNotBlank(ruleEngineId)) {
                        // Version ids are gathered first because the node versions are found
                        // through them; blank ids are skipped.
                        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(Filter.equal("rule_engine_id", ruleEngineId), Arrays.asList("id", "rule_engine_id", "nodes"), 1000000, 0, "");
                        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
                            String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
                            if (StringUtils.isNotBlank(ruleEngineVersionId)) {
                                ruleEngineVersionIds.add(ruleEngineVersionId);
                            }
                        }
                        // Each delete is flushed and committed at once, so a later failure for the
                        // same rule, which is caught below, leaves it in place.
                        ruleEngineVersionRs.deleteByFilter(Filter.in("id", ruleEngineVersionIds));
                        ruleEngineVersionRs.getMeta().flush();
                        ruleEngineVersionRs.getMeta().commit();
                    }

                    //删除节点版本
                    if (CollectionUtils.isNotEmpty(ruleEngineVersionIds)) {
                        //判断版本id不为空
                        List<String> ruleEngineNodeVersionIds = new ArrayList<>();
                        // Runs only when the rule had versions, so Filter.in always gets a
                        // non-empty list here.
                        List<Map<String, Object>> ruleEngineNodeVersionMapList = ruleEngineNodeVersionRs.search(Filter.in("rule_engine_version_id", ruleEngineVersionIds), Arrays.asList("id", "node_id"), 1000000, 0, "");
                        for (Map<String, Object> ruleEngineNodeVersionMap : ruleEngineNodeVersionMapList) {
                            String ruleEngineNodeVersionId = MapUtils.getString(ruleEngineNodeVersionMap, "id");
                            if (StringUtils.isNotBlank(ruleEngineNodeVersionId)) {
                                ruleEngineNodeVersionIds.add(ruleEngineNodeVersionId);
                            }
                        }

                        ruleEngineNodeVersionRs.deleteByFilter(Filter.in("id", ruleEngineNodeVersionIds));
                        ruleEngineNodeVersionRs.getMeta().flush();
                        ruleEngineNodeVersionRs.getMeta().commit();
                    }

                    //删除节点
                    if (StringUtils.isNotBlank(ruleEngineId)) {
                        // Nodes are deleted by rule id directly and do not depend on the version
                        // ids.
                        ruleEngineNodeRs.deleteByFilter(Filter.equal("rule_engine_id", ruleEngineId));
                        ruleEngineNodeRs.getMeta().flush();
                        ruleEngineNodeRs.getMeta().commit();
                    }
                }
            } catch (Exception e) {
                logger.error("删除规则引擎缓存异常, 参数:{}", ruleEngineValue, e);
            }
        }

        // The cache delete uses the full id list, including ids that had no cached row.
        meta.get("iiot_ruleengine_cache").browse(ruleIds).call("delete");
        logger.info("规则引擎服务-->规则引擎数据同步：规则引擎删除已完成：{}", ruleIds);

        for (String ruleId : ruleIds) {
            // cancelRuleTask is called for every id whatever its mode or trigger type, so
            // high-code timer rules are cancelled a second time here.
            meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", new Object[]{ruleId});
        }

    }

    /**
     * Decides whether a timer rule's one-shot task must be submitted again. It merges the rule's
     * runtime context into a copy of the rule data, stops for END status, asks
     * needSubmitTaskScheduler, and resubmits when no live job exists or the next execution time
     * changed.
     */
    private void checkTimerTask(Meta meta, String ruleId, Map<String, Object> ruleEngineData, Map<String, Object> oldRuleEngineData) {
        //先组装下最新的规则数据
        Map<String, Object> newRuleItem = new HashMap<String, Object>(ruleEngineData);
        Map<String, Object> ruleContext = (Map<String, Object>) meta.get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleId});
        if (ruleContext != null) {
            // execution_status is dropped from the context so that the rule record's own value
            // decides the END check below.
            ruleContext.remove("execution_status");
            newRuleItem.putAll(ruleContext);
        }

        //终态的不参与调度处理
        if (EnumRuntimeStatus.END.getCode().equals(newRuleItem.get("execution_status"))) {
            return;
        }

        // The merged data and its executed_times decide whether scheduling is wanted at all; when
        // this returns false nothing is cancelled or submitted.
        Boolean submitFlag = (Boolean) meta.get("iiot_ruleengine").call("needSubmitTaskScheduler", new Object[]{newRuleItem, newRuleItem.get("executed_times")});
        //需要调度才进入后续判断
        if (submitFlag) {
            //判断是否有调度
            String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;
            // The job name is the app name, a colon and the rule id, so rule 5 gives the app name
            // followed by ":5".
            Map<String, Object> jobDetail = (Map<String, Object>) meta.get("iiot_task_info").call("getJobDetail", new Object[]{jobName});
            // No job, or a job whose status is canceled or executed, means nothing is pending, so
            // a new task is needed.
            Boolean needSubmit = false;
            //如果已经跑完或者已经取消，则需要
            if (jobDetail == null || "canceled".equals(jobDetail.get("status")) || "executed".equals(jobDetail.get("status"))) {
                needSubmit = true;
            } else {
                //判断下下次执行时间是有有变化
                String nextExecTime = (String) meta.get("iiot_ruleengine").call("getRuleNextExecTime", new Object[]{newRuleItem});
                //获取更新之前的时间
                String lastNextExecTime = null;
                if (oldRuleEngineData != null) {
                    lastNextExecTime = (String) meta.get("iiot_ruleengine").call("getRuleNextExecTime", new Object[]{oldRuleEngineData});
                }
                // Resubmits when either time is blank or the two differ; null old data gives a
                // blank old time and so always resubmits, while equal non-blank times keep the
                // pending job.
                if (StringUtils.isBlank(nextExecTime) || StringUtils.isBlank(lastNextExecTime) || (!nextExecTime.equals(lastNextExecTime))) {
                    needSubmit = true;
                }
            }
            if (needSubmit) {
                // The delay is computed from the data passed in rather than the merged copy; the
                // old task is cancelled first and then one task is submitted with that delay.
                Long delayTime = (Long) meta.get("iiot_ruleengine").call("getRuleDelayTime", new Object[]{ruleEngineData});
                meta.get("iiot_ruleengine_scheduler").call("cancelRuleTask", new Object[]{ruleId});
                meta.get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", new Object[]{delayTime, ruleId});
            }
        }
    }


    /**
     * Passes all ids as one list to the executor model's start, reached through the incoming
     * RecordSet's Meta; the created Meta is only flushed and destroyed.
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
        // 发过来的可能是多个ID
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        Meta meta = CommonUtils.createMeta();
        try {
            RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor");
            executorRs.call("start", new Object[]{Arrays.asList(ids)});
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎服务-->启动规则引擎版本【{}】异常", ids, ex);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Hands the ids to the executor's stop. It passes every id in the message.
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
        // 发过来的可能是多个ID
        String[] ids = StringUtils.split(params, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        Meta meta = CommonUtils.createMeta();
        try {
            // As in startLowCode, the executor is reached through the incoming RecordSet's Meta
            // rather than the new one, which is only flushed.
            RecordSet executorRs = rs.getMeta().get("iiot_ruleengine_executor");
            executorRs.call("stop", new Object[]{Arrays.asList(ids)});
            meta.flush();
        } catch (Exception ex) {
            logger.error("规则引擎服务-->停止规则引擎版本【{}】异常", ids, ex);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
}
