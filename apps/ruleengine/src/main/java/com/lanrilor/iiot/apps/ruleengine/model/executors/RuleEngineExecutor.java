/*
 * Starts and stops low-code rule engine versions on this replica and keeps the running ones in
 * memory. start() loads the enabled versions with their nodes and builds a Flow for each. A
 * version with an inject node is started only by the replica that wins a Redis claim; any other
 * version is started on every replica that receives the call. startRuleEngineTask() hands the flow
 * to the task scheduler and marks the engine and version as executing. stop() cancels the local
 * task, stops every node, marks the version stopped and releases the claim.
 */
package com.lanrilor.iiot.apps.ruleengine.model.executors;

import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFlowStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_executor", type = SDK.Model.ModelType.Data, displayName = "规则引擎执行器模型", displayFormat = "{name}")
public class RuleEngineExecutor extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineExecutor.class);

    /**
     * Scheduler futures keyed by makeTaskName(); an entry here is what makes a later start of the
     * same flow and version a no-op.
     */
    private final Map<String, CompletableFuture<Object>> tasks = new ConcurrentHashMap<>();
    /**
     * Running Flow objects under the same "id_versionId" key as tasks; stop() needs the Flow to
     * reach its nodes.
     */
    private final Map<String, Object> flows = new ConcurrentHashMap<>();
    /**
     * One manager for the whole executor; each started flow gets its own RuntimeContext, but every
     * context wraps this same instance.
     */
    private final SharedVarStorageManager sharedVarStorageManager = new SharedVarStorageManager();

    /**
     * Each version is handled on its own, and a failing version is logged without stopping the
     * loop. Replicas that lose the claim skip the version silently.
     */
    public void start(RecordSet rs, List<String> ruleEngineVersionIds) {
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // The page size is the number of requested ids at offset 0, so at most one row per id
        // comes back; only enabled low-code versions match.
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>) ruleEngineVersionRs.call("searchWithNode", Filter.AND(
                Filter.in("id", ruleEngineVersionIds),
                Filter.equal("is_enable", "1"),
                Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode())
        ), Collections.singletonList("*"), ruleEngineVersionIds.size(), 0, "");
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            LOGGER.info("规则引擎服务-->没有待启用的低码规则引擎，参数：{}", ruleEngineVersionIds);
            return;
        }

        RecordSet redisRs = rs.getMeta().get("redis_utils");
        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
            String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");

            // The node list is read from the "nodes" entry of each searched row; a version with no
            // nodes is skipped without a log line.
            List<Map<String, Object>> ruleEngineVersionNodeMapList = (List<Map<String, Object>>) MapUtils.getObject(ruleEngineVersionMap, "nodes");
            if (CollectionUtils.isEmpty(ruleEngineVersionNodeMapList)) {
                continue;
            }

            // The flow is built before the claim check, so it is built even when this replica
            // later loses the claim.
            Flow flow = CommonUtils.makeFlow(rs, ruleEngineVersionMap);

            /**
             * 判断规则引擎中是否有“消息注入节点”，如果有，表示是单点服务，即只能在一个节点上启用
             */
            boolean isSingleService = false;
            for (Map<String, Object> ruleEngineVersionNodeMap : ruleEngineVersionNodeMapList) {
                String typeId = MapUtils.getString(ruleEngineVersionNodeMap, "type_id");
                if (EnumNodeType.INJECT.equals(EnumNodeType.of(typeId))) {
                    isSingleService = true;
                    break;
                }
            }

            if (isSingleService) {
                // The key scopes the claim to one engine and one version, e.g. engine a, version
                // v1 gives "iiot:ruleengine:single_node_service:a:v1".
                String kRuleEngineKey = String.format("iiot:ruleengine:single_node_service:%s:%s", ruleEngineId, ruleEngineVersionId);
                // The value records which replica took the claim and when.
                String kRuleEngineValue = String.format("%s-%s", RuleEngineConstant.CURRENT_REPLICA_NAME, RuleEngineConstant.TIMESTAMP_DTF.format(LocalDateTime.now()));
                // The claim is set only if the key is absent, in one atomic step, with a 120 second
                // expiry, so a replica that dies without calling stop() does not hold the slot
                // forever.
                if (Boolean.TRUE.equals(redisRs.call("tryGetLock", kRuleEngineKey, kRuleEngineValue, RuleEngineConstant.TTL_KEY_SINGLE_NODE_SERVICE * 1000))) {
                    // 只在竞争到了当前节点，才启动服务
                    try {
                        startRuleEngineTask(rs, flow);
                        LOGGER.info("规则引擎服务-->启动规则引擎【{}】版本【{}】成功", flow.getId(), flow.getCurrentVersionId());
                    } catch (Exception e) {
                        // A failed start releases the claim right away, so another replica's later
                        // start call can take it instead of waiting for it to lapse.
                        redisRs.call("del", Collections.singletonList(kRuleEngineKey));
                        LOGGER.error("规则引擎服务-->启用规则引擎【{}】版本【{}】失败", flow.getId(), flow.getCurrentVersionId(), e);
                    }
                }
            } else {
                // With no inject node there is no claim, so this path runs on each replica that
                // receives the call.
                try {
                    startRuleEngineTask(rs, flow);
                    LOGGER.info("规则引擎服务-->启动规则引擎【{}】版本【{}】成功", flow.getId(), flow.getCurrentVersionId());
                } catch (Exception e) {
                    LOGGER.error("规则引擎服务-->启用规则引擎【{}】版本【{}】失败", flow.getId(), flow.getCurrentVersionId(), e);
                }
            }
        }
    }

    /**
     * Synchronized so two calls for the same flow cannot both pass the containsKey check and
     * schedule two tasks.
     */
    private synchronized void startRuleEngineTask(RecordSet rs, Flow flow) {
        String taskName = makeTaskName(flow);
        // For flow id a and version v1 the task name is "a_v1"; an existing entry means this
        // replica already runs that version.
        if (!tasks.containsKey(taskName)) {
            // The flow is marked started and stored in flows before the scheduler call, so it
            // stays in flows even if the call returns null.
            RuntimeContext context = new RuntimeContext(sharedVarStorageManager);
            flow.setStatus(EnumFlowStatus.FLOW_STARTED);
            // flows is keyed like tasks, by flow id plus version id, so each running version keeps
            // its own entry; stop() looks flows up by this key.
            flows.put(taskName, flow);
            RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
            // Schedules "execute" on the "iiot_ruleengine" model with a jobRank of 1, passing the
            // flow and its context as the task arguments.
            CompletableFuture<Object> task = (CompletableFuture<Object>) taskSchedulerRs.call("realTimeTaskWithArgs",
                    "iiot_ruleengine", "execute",
                    new HashMap<String, Object>() {
                        {
                            this.put("jobRank", 1);
                        }
                    },
                    new HashMap<String, Object>() {
                        {
                            put("flow", flow);
                            put("context", context);
                        }
                    }
            );

            // Statuses are written only when the scheduler returned a future. The engine and
            // version records are each flushed and then committed on their own meta.
            if (task != null) {
                this.tasks.put(taskName, task);
                RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
                // The engine record goes through its updateExecutionStatus method, while the
                // version record below gets a direct field update.
                ruleEngineRs.browse(flow.getId()).call("updateExecutionStatus", EnumRuntimeStatus.EXECUTING.getCode());
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();

                RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
                ruleEngineVersionRs.browse(flow.getCurrentVersionId()).update(new HashMap<String, Object>() {
                    {
                        put("execution_status", EnumVersionStatus.EXECUTING.getCode());
                    }
                });
                ruleEngineVersionRs.getMeta().flush();
                ruleEngineVersionRs.getMeta().commit();
            }
        } else {
            LOGGER.info("规则引擎-->规则引擎【{}({})】已启动，请勿重复启动", flow.getName(), taskName);
        }
    }

    /**
     * Unlike start(), the search has no is_enable filter, so versions that are already disabled
     * can still be stopped.
     */
    public void stop(RecordSet rs, List<String> ruleEngineVersionIds) {
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>) ruleEngineVersionRs.call("searchWithNode", Filter.AND(
                Filter.in("id", ruleEngineVersionIds),
                Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode())
        ), Collections.singletonList("*"), ruleEngineVersionIds.size(), 0, "");
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            LOGGER.info("规则引擎服务-->没有待停用的低码规则引擎，参数：{}", ruleEngineVersionIds);
            return;
        }

        RecordSet redisRs = rs.getMeta().get("redis_utils");
        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
            String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");

            String kRuleEngineKey = String.format("iiot:ruleengine:single_node_service:%s:%s", ruleEngineId, ruleEngineVersionId);

            // Built in the same "%s_%s" form as makeTaskName(), but from the version row's
            // rule_engine_id and id rather than from a Flow.
            String flowKey = String.format("%s_%s", ruleEngineId, ruleEngineVersionId);
            if (flows.containsKey(flowKey)) {
                // The flow leaves the map before the try block, so it is gone even if a later step
                // throws.
                Flow flow = (Flow) flows.remove(flowKey);
                try {
                    String taskName = makeTaskName(flow);
                    if (tasks.containsKey(taskName)) {
                        CompletableFuture<Object> task = tasks.remove(taskName);
                        if (task != null) {
                            // Cancelling with true asks for the running task to be interrupted.
                            task.cancel(true);

                            flow.setStatus(EnumFlowStatus.FLOW_STOPPED);

                            List<AbsNode> nodes = flow.getNodes();
                            // Each node is marked stopped before its stop() call, so code that
                            // checks node status sees it stopped while it shuts down.
                            for (AbsNode node : nodes) {
                                node.setStatus(EnumNodeStatus.STOPPED);
                                node.stop();
                            }

                            ruleEngineVersionRs.browse(ruleEngineVersionId).update(new HashMap<String, Object>() {
                                {
                                    put("execution_status", EnumVersionStatus.STOPPED.getCode());
                                }
                            });
                            ruleEngineVersionRs.getMeta().flush();
                            ruleEngineVersionRs.getMeta().commit();

                            // The claim is deleted only on the replica that held the running task;
                            // replicas without the flow in flows never reach this line.
                            redisRs.call("del", Collections.singletonList(kRuleEngineKey));

                            LOGGER.info("规则引擎服务-->停止规则引擎【{}】版本【{}】成功", flow.getId(), flow.getCurrentVersionId());
                        }
                    }
                } catch (Exception e) {
                    // The error is caught per version, so the loop goes on with the remaining
                    // versions.
                    LOGGER.error("规则引擎服务-->停止规则引擎【{}】版本【{}】失败", flow.getId(), flow.getCurrentVersionId(), e);
                }
            }
        }
    }

    /**
     * Gives the "flowId_versionId" key used for both tasks and flows.
     */
    private String makeTaskName(Flow flow) {
        return String.format("%s_%s", flow.getId(), flow.getCurrentVersionId());
    }

    /**
     * The RecordSet argument is not used; every caller gets the instance's single manager.
     */
    public SharedVarStorageManager getSharedVarStorageManager(RecordSet rs) {
        return sharedVarStorageManager;
    }
}
