package com.lanrilor.iiot.apps.aggregation.model.ext;

import com.lanrilor.iiot.apps.aggregation.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聚合规则-应用历史库
 * 扩展iiot_aggregation_rule
 *
 */
@Model(name = "iiot_aggregation_rule", parent = "iiot_aggregation_rule", type = Model.ModelType.Buss)
public class AggregationRuleHistoryDatabaseExt  extends BaseModel<AggregationRuleHistoryDatabaseExt> {

    private static final Logger logger = LoggerFactory.getLogger(AggregationRuleHistoryDatabaseExt.class);

    /**
     * Keyed by the aggregation rule record id; a value of false means the user asked to stop. The
     * map is static and shared by every instance and thread in this JVM only.
     */
    public static Map<String, Boolean> historyExecStopMap = new HashMap<>();

    /**
     * Cached after the first lookup and never refreshed, so every later run in this process uses
     * the same lower bound for the backfill loop.
     */
    public static Long firstTimeOfDb = null;

    /**
     * 执行历史库数据
     * @param rs
     * @param modelId 实时表的id
     * @param aggRuleId 聚合规则id
     * @param entityId 实体id
     */
    public void execHistoryData(RecordSet rs, String modelId,
                       String aggRuleId,
                       String entityId) {
        try {
            logger.info("聚合规则，应用历史库开始执行,模型id{}, 聚合规则id:{},实体id:{}", modelId,aggRuleId,entityId);
            Filter filter = Filter.equal("model_id", modelId);
            filter.and(Filter.equal("aggregation_rule_id", aggRuleId));
            if (StringUtils.isBlank(entityId)) {
                filter.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")));
            } else {
                filter.and(Filter.equal("entity_id", entityId));
            }
            List<String> properties = Arrays.asList("program_id", "rule_engine_id", "history_exec_time");
            List<Map<String, Object>> aggRuleList =  (List<Map<String, Object>>) rs.call("searchOrigin", filter, properties, 1, 0, null);
            if (aggRuleList == null || aggRuleList.size() == 0) {
                return;
            }
            Map<String, Object> aggRuleItem = aggRuleList.get(0);
            String id = aggRuleItem.get("id").toString();
            String ruleEngineId = (String)aggRuleItem.get("rule_engine_id");
            String programId = (String)aggRuleItem.get("program_id");
            String historyExecTime = (String)aggRuleItem.get("history_exec_time");

            // 放执行
            historyExecStopMap.remove(id);
            execHistoryByTime(rs, id, ruleEngineId, programId, historyExecTime);
        } catch (Exception e) {
            logger.error("执行应用历史库异常:模型id{}, 聚合规则id:{},实体id:{}", modelId,aggRuleId,entityId, e);
        }
    }

    /**
     * 以参数Map方式调用的应用历史库服务
     * @param rs
     * @param params
     */
    public void execHistoryData1(RecordSet rs,  Map<String, Object> params) {
        if (MapUtils.isEmpty(params)){
            return;
        }
        String modelId = (String)params.get("modelId");
        String aggRuleId = (String)params.get("aggRuleId");
        String entityId = (String)params.get("entityId");

        execHistoryData(rs, modelId, aggRuleId, entityId);
    }

    /**
     * 停止执行
     * @param rs
     * @param id
     */
    public void stopExecHistory(RecordSet rs, String id) {
        historyExecStopMap.put(id, false);
    }

    /**
     * 根据程序执行后，返回的阈值，进行逐步聚合， 直到聚合到运行时间
     * 刷新锁默认是不需要的
     * @param rs,
     * @param id 应用历史表id
     * @param ruleEngineId 规则引擎ID
     * @param programId 程序id
     * @param historyExecTime 最新执行的时间
     */
    private void execHistoryByTime(RecordSet rs, String id, String ruleEngineId, String programId, String historyExecTime) {
        this.execHistoryByTime(rs, id, ruleEngineId, programId, historyExecTime, false);
    }

    /**
     * 根据程序执行后，返回的阈值，进行逐步聚合， 直到聚合到运行时间
     * @param rs,
     * @param id 应用历史表id
     * @param ruleEngineId 规则引擎ID
     * @param programId 程序id
     * @param historyExecTime 最新执行的时间
     */
    private void execHistoryByTime(RecordSet rs, String id, String ruleEngineId, String programId,
                                   String historyExecTime, Boolean needFlushLock) {
        if (StringUtils.isBlank(programId)) {
            updateHistory(rs, id, "error", null, "用户编程id为空");
            return;
        }
        //如果没有最新的执行时间，那么从规则引擎获取初始的聚合起始时间
        try {
            Long startTime = null;
            // With no recorded progress, the starting point comes from the rule engine's initial
            // aggregation start time.
            if (historyExecTime == null) {
                startTime =  (Long)rs.getMeta().get("iiot_ruleengine").call("getInitAggStartTime", ruleEngineId);
            } else {
                //如果有最新的执行时间，那么就用这个时间作为上次的执行时间
                startTime = DateUtil.objToTimeMillis(historyExecTime);
            }

            Map<String, Object>  params = new HashMap<>();
            //获取默认的存储模型名称
            String storeModelName = (String)rs.getMeta().get("time_series_store").call("getDefault_store_model");
            Long endTime = startTime;
            // The first window ends at the last recorded execution time and reaches back by the
            // duration the rule engine reports for that point, e.g. startTime 1,000,000 with a
            // duration of 60,000 gives the window 940,000 to 1,000,000.
            Long lastDuration =  (Long)rs.getMeta().get("iiot_ruleengine").call("getLastAggDurationMs", ruleEngineId, startTime);
            startTime = endTime - lastDuration;
            //获取实体id
            Map<String, Object> ruleContext = (Map<String, Object>)rs.getMeta().get("iiot_ruleengine").call("getRuleContext", ruleEngineId);
            List<String> entityIdsContext = (List<String>)ruleContext.get("entityIds");
            //过滤不可用的实体
            List<String> entityIds = filterEnableEntity(rs, entityIdsContext);
            //当实体为空时，不进行脚本执行
            if (entityIds == null || entityIds.size() == 0) {
                updateHistory(rs, id, "success", startTime);
                logger.debug("聚合规则，应用历史库不执行，规则引擎id:{}", ruleEngineId);
                return;
            }
            params.put("ruleId", ruleEngineId);
            params.put("storeModelName", storeModelName);
            params.put("entityIds", entityIds);

            // Fetched only once per process from the default store model; rules that are run
            // afterwards reuse this value.
            if (firstTimeOfDb == null) {
                 firstTimeOfDb = (Long)rs.getMeta().get(storeModelName).call("getFirstTime");
            }

            //如果最后的endTime 如果小于等于实时表的第一条数据的时间，那么就不执行了，该聚合规则已执行完毕
            while (endTime > firstTimeOfDb) {
                params.put("aggStartTime", startTime);
                params.put("aggEndTime", endTime);
                // 执行聚合
                rs.getMeta().get("iiot_program_user_program").browse(programId).call("execute", params);
                logger.debug("聚合规则，应用历史库聚合执行{}-{}", DateUtil.formatDateMilliSecond(startTime), DateUtil.formatDateMilliSecond(endTime));
                // 本次执行成功，更新历史库、最新的执行时间[startTime作为新的执行时间]
                updateHistory(rs, id, null, startTime);
                endTime = startTime;
                lastDuration = (Long)rs.getMeta().get("iiot_ruleengine").call("getLastAggDurationMs", ruleEngineId, startTime);
                // A null or zero duration ends the run as success; without this check a zero
                // duration would repeat the same empty window forever.
                if (lastDuration == null || lastDuration == 0) {
                    //当计算不到聚合时长时，说明已经没有后续数据可以执行，已经执行完成，更新为执行成功
                    updateHistory(rs, id, "success", startTime);
                    return;
                }
                startTime = startTime - lastDuration;

                if (needFlushLock) {
                    //一次执行要低于60s，多次聚合时，需要更新锁
                    setHistoryLock(rs, ruleEngineId);
                }

                // 用户停止
                if (historyExecStopMap.containsKey(id) && !historyExecStopMap.get(id)) {
                    return;
                }
            }
            // the backfill reached the store's first row: the rule has finished
            updateHistory(rs, id, "success", endTime);
        } catch (Exception e) {
            logger.error("应用历史库执行异常， id:{}, ruleEngineId:{}, programId:{}, historyExecTime:{}" +
                    ", needFlushLock:{}", id, ruleEngineId, programId, historyExecTime, needFlushLock, e);
            updateHistory(rs, id, "error", null, "execHistoryByTime发生异常:" + e.getMessage());
        }
    }

    /**
     * 更新历史库表的数据
     * @param rs
     * @param id 应用历史库id
     * @param history_status 历史库执行状态 success , error
     * @param history_exec_time 最新执行的时间
     */
    private void updateHistory(RecordSet rs, String id, String history_status, Long history_exec_time) {
        updateHistory(rs, id, history_status, history_exec_time, null);
    }

    /**
     * 更新历史库表的数据
     * @param rs
     * @param id
     * @param history_status
     * @param history_exec_time
     * @param historyErrorMsg
     */
    private void updateHistory(RecordSet rs, String id, String history_status, Long history_exec_time, String historyErrorMsg) {
        try {
            Map<String, Object> finalMap = new HashMap<>();
            // Messages are cut to 999 characters when they are longer than 1000.
            if (historyErrorMsg != null) {
                if (historyErrorMsg.length() > 1000) {
                    historyErrorMsg = historyErrorMsg.substring(0, 999);
                }
                finalMap.put("history_error_msg", historyErrorMsg);
            }

            // Only fields that are given are written, so passing a null status or time leaves the
            // stored value as it is.
            if (StringUtils.isNotBlank(history_status)) {
                finalMap.put("history_status", history_status);
            }
            if (history_exec_time != null) {
                finalMap.put("history_exec_time", new Date(history_exec_time));
            }

            // callSuper runs the parent model's update, not any update override defined on this
            // extension.
            rs.browse(id).callSuper(AggregationRuleHistoryDatabaseExt.class, "update", finalMap);
        } catch (Exception e) {
           logger.error("更新历史库结果失败");
        }
    }


    /**
     * 执行iiot_aggregation_rule 配置了应用历史库，并且历史执行状态为执行中的数据
     * 项目启动时，自动回补数据
     * @param rs
     */
    public void execAllHistoryData(RecordSet rs) {
        try {
            // 等待10s执行
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        //取出iiot_aggregation_rule的表中，数据使用应用历史库且执行中的数据
        Filter filter = Filter.equal("history_database_exec", true);
        filter.and(Filter.equal("history_status", "executing"));
        // 必须是有效的才执行
        filter.and(Filter.equal("is_enable", 1));

        List<String> properties = Arrays.asList("program_id", "rule_engine_id", "history_exec_time");
        List<Map<String, Object>> aggRuleExecList =  (List<Map<String, Object>>) rs.call("searchOrigin", filter, properties, 1000000, 0, null);
        if (aggRuleExecList == null || aggRuleExecList.size() == 0) {
            logger.info("应用历史库====>回补结束，没有需要执行的聚合规则需要进行应用历史库执行");
            return;
        }

        for (Map<String, Object> aggRuleItem : aggRuleExecList ) {
            String id = aggRuleItem.get("id").toString();
            String ruleEngineId = (String)aggRuleItem.get("rule_engine_id");
            //锁住规则引擎
            Boolean getLockResult = tryGetLock(rs, ruleEngineId);
            // If another host already holds the Redis lock for this rule engine, the rule is
            // skipped (and its lock left to that host), so each rule engine is backfilled by one host at a time.
            if (!getLockResult) {
                logger.warn("应用历史库-->启动时回补 规则引擎{}数据失败：无法获取redis锁", ruleEngineId);
                continue;
            }
            try {
                String programId = (String)aggRuleItem.get("program_id");
                String historyExecTime = (String)aggRuleItem.get("history_exec_time");

                Boolean needUpdateLock = true;
                execHistoryByTime(rs, id, ruleEngineId, programId, historyExecTime, needUpdateLock);
            } catch (Exception e) {
                logger.error("应用历史库=》回补失败, 规则引擎id:{}",  ruleEngineId, e);
                updateHistory(rs, id, "error", null, "启动时回补异常"+e.getMessage());
                continue;
            } finally {
                releaseLock(rs,ruleEngineId );
            }
        }
        logger.info("应用历史库====>全部回补结束， 数量:{}个",  aggRuleExecList.size());
    }

    /**
     * 执行补数, 范围是某段时间内
     * @param rs
     * @param entityIds 实体id
     * @param modelId 模型id
     * @return
     */
    @MethodService()
    public Object recoupData(RecordSet rs, long startTime, long endTime, List<String> entityIds, String modelId,  String aggregationRuleId) {

        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        filterAgg.and(Filter.equal("is_enable", "1"));

        List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>) rs.call("searchOrigin", filterAgg, Arrays.asList("program_id", "entity_id"), 100000, 0, null);
        if (aggRuleList == null || aggRuleList.size() == 0) {
            return "该模型下没有该聚合规则";
        }

        //先获取每个用户编程对应的实体
        Map<String, List<String>> programIdEntityIds = new HashMap<>();
        if (aggRuleList.size() == 0) {
            Map<String, Object> aggRuleItem = aggRuleList.get(0);
            if (StringUtils.isBlank((String)aggRuleItem.get("program_id"))) {
                return "该聚合规则用户编程不存在";
            }
            programIdEntityIds.put(aggRuleItem.get("program_id").toString(), entityIds);
        } else {
            //既存在模型级别，也存在实体级别的聚合规则
            //先找到模型级别的
            String modelProgramId = (String) aggRuleList.stream().filter(bean->StringUtils.isBlank((String)bean.get("entity_id")))
                    .map(bean->bean.get("program_id")).findFirst().orElse(null);

            // Each entity uses the program of its own entity-level rule if there is one, otherwise
            // the model-level program. Entities that share a program are grouped together so the
            // program runs once for the whole group.
            for (String entityId: entityIds) {
                String entityProgramId = null;
                for (Map<String, Object> aggRuleItem : aggRuleList) {
                    String programId = (String)aggRuleItem.get("program_id");
                    if (StringUtils.isBlank(programId)) {
                        continue;
                    }
                    if (StringUtils.isBlank((String)aggRuleItem.get("entity_id"))) {
                        continue;
                    }
                    // When several entity-level rules match, the last matching one in the list
                    // wins.
                    if (entityId.equals(aggRuleItem.get("entity_id"))) {
                        entityProgramId = aggRuleItem.get("program_id").toString();
                    }
                }
                entityProgramId = entityProgramId == null? modelProgramId: entityProgramId;
                List<String> entityIdPart = new ArrayList<>();
                if (programIdEntityIds.containsKey(entityProgramId)) {
                    entityIdPart = programIdEntityIds.get(entityProgramId);
                }
                entityIdPart.add(entityId);
                programIdEntityIds.put(entityProgramId, entityIdPart);
            }
        }
        List<String>  resultMsg = new ArrayList<>();

        for (String programId : programIdEntityIds.keySet()) {
            Map<String, Object> params = new HashMap<>();
            //获取默认的存储模型名称
            String storeModelName = (String)rs.getMeta().get("time_series_store").call("getDefault_store_model");
            Long lastDuration =  (Long)rs.getMeta().get("iiot_ruleengine").call("getLastAggDurationMs", programId, startTime);
            // startTime is overwritten here, so the window always ends at endTime and reaches back
            // by the duration returned for that program. Because the variable is reused, later
            // programs in the loop get their duration looked up with the already changed
            // startTime.
            startTime = endTime - lastDuration;
            //找出这个用户编程涉及到实体id
            List<String> entityIdsPart = programIdEntityIds.get(programId);

            params.put("ruleId", programId);
            params.put("storeModelName", storeModelName);
            params.put("entityIds", entityIdsPart);
            params.put("aggStartTime", startTime);
            params.put("aggEndTime", endTime);
            // 执行聚合
            rs.getMeta().get("iiot_program_user_program").browse(programId).call("execute", params);
            resultMsg.add("用户编程" + programId+"补数完成， 实体id列表:" + entityIdsPart);
        }
        return "补数成功";
    }



    /**
     * 尝试获取锁
     * @param rs
     * @param ruleEngineId
     * @return
     */
    private Boolean tryGetLock(RecordSet rs, String ruleEngineId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // One lock key per rule engine. Its value is the host name, and the key expires after 60 s
        // unless it is renewed.
        String redisKey = String.format("iiot:ruleengine:history:%s", ruleEngineId);
        try {
            //当查redis锁存在时，不执行如何操作
            Boolean exist = (Boolean)redis.call("exists", redisKey);
            if (!exist) {
                // The return value is not checked; setHistoryLock always returns true, even when
                // writing to Redis fails.
                setHistoryLock(rs, ruleEngineId);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("获取锁异常", e);
            return false;
        }
    }


    /**
     * 设置应用历史库正在执行的锁，并且更新锁
     * @param rs
     * @param ruleEngineId
     * @return
     */
    private Boolean setHistoryLock(RecordSet rs, String ruleEngineId) {
        try {
            //以主机名写入redis锁，并刷新过期时间
            String hostName = InetAddress.getLocalHost().getHostName();
            Long expireTime = 60000L;
            RecordSet redis = rs.getMeta().get("redis_utils");
            String redisKey = String.format("iiot:ruleengine:history:%s", ruleEngineId);
            redis.call("setString", redisKey, hostName, expireTime);
        } catch (Exception e) {
            logger.error("设置", e);
        }

        return true;
    }

    /**
     * 释放锁
     * @param rs
     * @param ruleEngineId
     */
    private void releaseLock(RecordSet rs, String ruleEngineId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisKey = String.format("iiot:ruleengine:history:%s", ruleEngineId);
        redis.call("del", Arrays.asList(redisKey));
    }


    /**
     * 过滤掉不可用的实体
     * @param entityIds
     * @return
     */
    private List<String> filterEnableEntity(RecordSet rs, List<String> entityIds) {
        // A null or empty input is returned as is, so callers must handle null.
        if (entityIds == null || entityIds.size() == 0) {
            return entityIds;
        }
        Filter filter = Filter.in("id", entityIds);
        filter.and(Filter.equal("is_enable", "1"));
        // 只筛选在线的
        filter.and(Filter.in("sie_online", Arrays.asList("1", "2")));
        List<Map<String, Object>> entityList =  (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin",
                filter, Arrays.asList("id"), entityIds.size(), 0, null);

        if (entityList == null || entityList.size() == 0) {
            return new ArrayList<>();
        }
        return entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
    }
}
