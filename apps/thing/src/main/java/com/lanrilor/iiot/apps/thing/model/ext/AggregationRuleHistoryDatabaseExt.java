/*
 * Extends the aggregation rule model with a backfill that replays an aggregation rule's batch
 * program over stored history, walking backwards in time one aggregation window at a time.
 * execHistoryData and execAllHistoryData both feed execHistoryByTime, which uses the rule engine
 * to size each window and writes its progress and status through updateHistory. Both static maps
 * are shared by every instance in the process: historyExecStopMap lets stopExecHistory end a
 * running loop, and firstTimeOfDb caches the earliest stored time. execAllHistoryData also takes a
 * per-engine key in redis_utils, which it releases only after the backfill returns.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_aggregation_rule", parent = "iiot_aggregation_rule", type = SDK.Model.ModelType.Buss)
public class AggregationRuleHistoryDatabaseExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AggregationRuleHistoryDatabaseExt.class);

    /**
     * Keyed by aggregation rule id; a false value asks the backfill loop for that rule to stop
     * after its current window, while a missing key lets it keep going.
     */
    public static Map<String, Boolean> historyExecStopMap = new HashMap<>();
    /**
     * Loaded once, on the first backfill that gets past the entity check, from the default store
     * model's getFirstTime, and reused by every later backfill in this process.
     */
    public static Long firstTimeOfDb = null;




    /**
     * @Description 实例化聚合规则开始执行应用历史库
     *
     *
     * @param rs
     * @param modelId
     * @param aggRuleId
     * @param entityId
     **/
    public void execHistoryData(RecordSet rs, String modelId, String aggRuleId, String entityId) {

        try {
            logger.info("聚合规则，应用历史库开始执行,模型id{}, 聚合规则id:{},实体id:{}", modelId, aggRuleId, entityId);
            // The rule is matched by model id, aggregation rule id and entity id together.
            Filter filter = Filter.equal("model_id", modelId);
            filter.and(Filter.equal("aggregation_rule_id", aggRuleId));
            if (StringUtils.isBlank(entityId)) {
                // A blank entityId matches rows whose entity_id is either null or the empty
                // string.
                filter.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")));
            } else {
                filter.and(Filter.equal("entity_id", entityId));
            }

            // Asks for at most one row at offset 0, so when several rows match, only the first one
            // returned is backfilled.
            List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>) rs.call("searchOrigin", filter, Arrays.asList("program_id", "rule_engine_id", "history_exec_time"), 1, 0, null);
            if (aggRuleList == null || aggRuleList.size() == 0) {
                return;
            }

            Map<String, Object> aggRuleItem = aggRuleList.get(0);
            // The record id comes from the returned row even though it is not in the requested
            // field list; it is the key for the stop flag and for every status update.
            String id = aggRuleItem.get("id").toString();
            String ruleEngineId = (String) aggRuleItem.get("rule_engine_id");
            String programId = (String) aggRuleItem.get("program_id");
            String historyExecTime = (String) aggRuleItem.get("history_exec_time");

            // 删除停止标志位
            historyExecStopMap.remove(id);

            // 引擎id, 批量程序id，开始创建时间
            execHistoryByTime(rs, id, ruleEngineId, programId, historyExecTime);

        } catch (Exception e) {
            logger.error("执行应用历史库异常:模型id{}, 聚合规则id:{},实体id:{}", modelId, aggRuleId, entityId, e);
        }

    }


    /**
    * @Description 停止聚合应用历史库执行标志位
    *
    *
    * @param rs
    * @param id
    **/
    public void stopExecHistory(RecordSet rs, String id) {
        historyExecStopMap.put(id, false);
    }



    /**
     * @Description 应用历史库-->按照时间片，从开始查寻
     *
     *
     * @param rs
     * @param id  历史状态需要修改的聚合规则ID
     * @param ruleEngineId
     * @param programId 需要执行的聚合规则批量操作id
     * @param historyExecTime 历史库执行的地时间
     **/
    private void execHistoryByTime(RecordSet rs, String id, String ruleEngineId, String programId, String historyExecTime) {
        execHistoryByTime(rs, id, ruleEngineId, programId, historyExecTime, false);
    }
    /**
     * @Description 应用历史库-->按照时间片，从开始查寻
     *
     *
     * @param rs
     * @param id  历史状态需要修改的聚合规则ID
     * @param ruleEngineId
     * @param programId 需要执行的聚合规则批量操作id
     * @param historyExecTime 历史库执行的地时间
     * @param needFlushLock  需要刷新锁
     **/
    private void execHistoryByTime(RecordSet rs, String id, String ruleEngineId, String programId, String historyExecTime, Boolean needFlushLock) {
        if (StringUtils.isBlank(programId)) {
            // Without a batch program there is nothing to run, so the rule is marked as "error"
            // and no time is written.
            updateHistory(rs, id, "error", null);
            return;
        }
        try {
            /*
            ruleEngine
             */
            // 获取开始时间
            Long startTime = null;
            // A null history_exec_time means a fresh start from the engine's initial aggregation
            // time; otherwise the run resumes from the stored time, which is the start of the last
            // finished window.
            if (historyExecTime == null) {
                startTime = (Long) rs.getMeta().get("iiot_ruleengine").call("getInitAggStartTime", ruleEngineId);
            } else {
                startTime = DateUtil.objToTimeMillis(historyExecTime);
            }

            Map<String, Object> params = new HashMap<>();

            // 日志库默认名称
            String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            // 实例化的第一个时间
            Long endTime = startTime;
            // 获取最后一个聚合时长
            Long lastDuration = (Long) rs.getMeta().get("iiot_ruleengine").call("getLastAggDurationMs", ruleEngineId, startTime);
            // 第二个时间
            startTime = endTime - lastDuration;
            /*
            获取实体id
             */
            Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine").call("getRuleContext", ruleEngineId);
            List<String> entityIdsContext = (List<String>) ruleContext.get("entityIds");
            // 过滤掉未启用实体id：需要过滤未启用和离线的实体，列表为空时，需要停止历史状态的执行
            List<String> entityIds = filterEnableEntity(rs, entityIdsContext);
            if (entityIds == null || entityIds.size() == 0) {
                // With no enabled and online entities, the rule is marked "success" at the first
                // window's start and the program is never run.
                updateHistory(rs, id, "success", startTime);
                logger.debug("聚合规则，应用历史库不执行，规则引擎id:{}", ruleEngineId);
                return;
            }


            params.put("ruleId", ruleEngineId);
            params.put("storeModelName", storeModelName);
            params.put("entityIds", entityIds);

            if (firstTimeOfDb == null) {
                firstTimeOfDb = (Long) rs.getMeta().get(storeModelName).call("getFirstTime"); // 获取存储的时间
            }

            do {

                // Backfill ends once a window's end reaches the earliest stored time, since there
                // is no older data to aggregate.
                if (endTime <= firstTimeOfDb) {
                    return;
                }
                // Example: with a start of T and a last duration of 3600000, the first window is
                // [T-3600000, T], the next ends at T-3600000, and so on backwards.
                params.put("aggStartTime", startTime);
                params.put("aggEndTime", endTime);
                rs.getMeta().get("iiot_program_user_program").browse(programId)
                        .call("execute", params);
                logger.debug("聚合规则，应用历史库聚合执行{}-{}", DateUtil.formatDateMilliSecond(startTime), DateUtil.formatDateMilliSecond(endTime));

                // Passing a null status leaves history_status as it is and saves only this
                // window's start, so a later run can resume from here.
                updateHistory(rs, id, null, startTime);

                endTime = startTime;
                lastDuration = (Long) rs.getMeta().get("iiot_ruleengine").call("getLastAggDurationMs", ruleEngineId, startTime);
                // A null or zero duration means the engine has no earlier window, so the run
                // finishes as "success".
                if (lastDuration == null || lastDuration == 0) {
                    updateHistory(rs, id, "success", startTime);
                    return;
                }
                startTime = startTime - lastDuration;
                // Rewrites the redis key with a new expiry after each window, so a long backfill
                // started by execAllHistoryData keeps its hold on the engine.
                if (needFlushLock) {
                    setHistoryLock(rs, ruleEngineId);
                }

            } while (!historyExecStopMap.containsKey(id) || historyExecStopMap.get(id));
        } catch (Exception e) {
            logger.error("应用历史库执行异常， id:{}, ruleEngineId:{}, programId:{}, historyExecTime:{}, needFlushLock:{}", id, ruleEngineId, programId, historyExecTime, needFlushLock, e);
            // Any exception in the loop marks the rule as "error" and clears nothing else.
            updateHistory(rs, id, "error", null);
        }

    }


    /**
    * @Description 更新应用历史库结果
    *
    *
    * @param rs
    * @param id 聚合规则id
    * @param history_status 需要更新的状态
    * @param history_exec_time 需要更新的历史执行时间
    **/
    private void updateHistory(RecordSet rs, String id, String history_status, Long history_exec_time) {
        try {
            Map<String, Object> finalMap = new HashMap<>();
            // A blank status or a null time is left out of the update, so a call can change just
            // one of the two fields.
            if (StringUtils.isNotBlank(history_status)) {
                finalMap.put("history_status", history_status);
            }
            if (history_exec_time != null) {
                finalMap.put("history_exec_time", new Date(history_exec_time));
            }
            // Goes through the parent model's update for this single record.
            rs.browse(id).callSuper(AggregationRuleHistoryDatabaseExt.class,"update", finalMap);
        } catch (Exception e) {
            // A failed update is only logged; the backfill goes on as if it had been saved.
            logger.error("更新历史库结果失败");
        }
    }


    /**
    * @Description 应用历史库-->全部执行
    *
    *
    * @param rs
    **/
    public void execAllHistoryData(RecordSet rs) {
        // 先等待10秒

        try {
            // Waits 10000 ms before scanning; an interrupt during the wait becomes a
            // RuntimeException and no rule is processed.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Only enabled rules that have history backfill on and are still "executing" are resumed.
        Filter filter = Filter.equal("history_database_exec", true);

        // 状态没有停止的，执行应用库
        filter.and(Filter.equal("history_status", "executing"));

        filter.and(Filter.equal("is_enable", 1)); // 启用的聚合规则
        // 浏览结构
        List<String> properties = Arrays.asList("program_id", "rule_engine_id", "history_exec_time");
        // 获取需要被执行的聚合规则列表
        List<Map<String, Object>> aggRuleExecList = (List<Map<String, Object>>) rs.call("searchOrigin", filter, properties, 1000000, 0, null);
        if (aggRuleExecList == null || aggRuleExecList.size() == 0) {
            logger.info("应用历史库====>回补结束， 没有需要执行的聚合规则需要进行应用历史库执行");
            return;
        }
        for (Map<String, Object> aggRuleItem : aggRuleExecList) {
            String id = aggRuleItem.get("id").toString();
            String ruleEngineId = (String) aggRuleItem.get("rule_engine_id");
            // Starts as false so the finally block does not delete a key that another host holds.
            Boolean getLockResult = false;

            try {
                // 获取redis锁, 如果没有别的线程在执行，且没有锁就获取锁 {iiot:ruleengine:history:{ruleEngineId}-->主机名}
                getLockResult = tryGetLock(rs, ruleEngineId);
                if (!getLockResult) {
                    logger.warn("应用历史库-->启动时回补 规则引擎{}数据失败：无法获取redis锁", ruleEngineId);
                    continue;
                }

                String programId = (String) aggRuleItem.get("program_id");
                String historyExecTime = (String) aggRuleItem.get("history_exec_time");  // 历史库的执行时间

                Boolean needUpdateLock = true;
                // needFlushLock is true here, so the lock's expiry is refreshed on every window.
                execHistoryByTime(rs, id, ruleEngineId, programId, historyExecTime, needUpdateLock);
            } catch (Exception e) {
                logger.error("应用历史库=》回补失败, 规则引擎id:{}", ruleEngineId, e);
                updateHistory(rs, id, "error", null);
            } finally {
                // The lock is released only when this host acquired it, so a skipped engine
                // keeps the key held by another host.
                if (getLockResult) {
                    releaseLock(rs, ruleEngineId);
                }
            }

        }


        // The count is every rule row found, including those skipped for lack of a lock.
        logger.info("应用历史库====>全部回补结束， 数量:{}个", aggRuleExecList.size());

    }


    /**
     * @Description  获取锁，判断是否有锁
     *
     *
     * @param rs
     * @param ruleEngineId
     **/
    private Boolean tryGetLock(RecordSet rs, String ruleEngineId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // One key per rule engine; its value is the host name written by setHistoryLock.
        String redisKey = String.format("iiot:ruleengine:history:%s", ruleEngineId);
        try {
            Boolean exist = (Boolean) redis.call("exists", redisKey);
            // Exists-then-set: when no key is present, this host writes its name and counts as the
            // owner.
            if (!exist) {
                // 设置锁时间
                setHistoryLock(rs, ruleEngineId);
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error("获取锁异常", e);
            // Any redis error is treated as failing to get the lock.
            return false;
        }



    }



    /**
     * @Description 设置锁时间
     *
     *
     * @param rs
     * @param ruleEngineId
     **/
    private Boolean setHistoryLock(RecordSet rs, String ruleEngineId) {
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            Long expireTime = 60000L;
            RecordSet redis = rs.getMeta().get("redis_utils");
            String redisKey = String.format("iiot:ruleengine:history:%s", ruleEngineId);
            // The key is overwritten with this host's name and an expireTime of 60000 passed to
            // setString.
            redis.call("setString", redisKey, hostName, expireTime);
        } catch (Exception e) {
            logger.error("设置", e);
        }
        // Returns true even when writing the key failed, because the error is only logged.
        return true;
    }




    private void releaseLock(RecordSet rs, String ruleEngineId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisKey = String.format("iiot:ruleengine:history:%s", ruleEngineId);
        // del takes a list of keys; here the list holds only this engine's key.
        redis.call("del", Arrays.asList(redisKey));
    }


    /**
    * @Description 过滤出已启用且在线的实体
    *
    *
    * @param rs
    * @param entityIds
    **/
    private List<String> filterEnableEntity(RecordSet rs, List<String> entityIds) {
        // A null or empty list is returned as it came in, which the caller treats as having no
        // entities.
        if (entityIds == null || entityIds.size() == 0) {
            return entityIds;
        }

        Filter filter = Filter.in("id", entityIds);
        filter.and(Filter.equal("is_enable", "1"));
        // An entity passes only if is_enable is "1" and sie_online is "1" or "2"; the result is
        // limited to the input's size.
        filter.and(Filter.in("sie_online", Arrays.asList("1","2")));

        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", filter, Arrays.asList("id"), entityIds.size(), 0, null);
        if (entityList == null || entityList.size() == 0) {
            return new ArrayList<>();
        }
        // Ids follow the order of the query result, not the order of the input list.
        return entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
    }



}
