/*
 * Starts and stops low-code rule-engine flows for given version ids, keeping each running flow and
 * its asynchronous task in two concurrent maps keyed by flow id and version id joined with an
 * underscore. start loads enabled low-code versions with their nodes, builds a Flow for each and
 * hands it to the task scheduler along with a new RuntimeContext. Once a future comes back, the
 * engine and version execution statuses are set to executing and committed. stop finds the same
 * key, cancels the future, stops every node and marks the version stopped. Every context wraps the
 * one SharedVarStorageManager, which getStorageManager exposes.
 */
package com.lanrilor.iiot.apps.ruleengine.model.executors;

import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFlowStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.orm.Ignore;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanrilor.snest.engine.rule.Filter.AND;
import static com.lanrilor.snest.engine.rule.Filter.equal;
import static com.lanrilor.snest.engine.rule.Filter.in;

/**
 * 功能描述：规则引擎执行器
 */
@Model(
        name = "iiot_ruleengine_executor", type = Model.ModelType.Data,
        displayName = "规则引擎执行器模型", displayFormat = "{name}"
)
public class RuleEngineExecutor extends BaseModel<RuleEngineExecutor> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineExecutor.class);

    /**
     * 活跃的执行任务映射
     */
    private final Map<String, CompletableFuture<Object>> tasks = new ConcurrentHashMap<>();

    /**
     * 活跃的流程
     */
    private final Map<String, Object> flows = new ConcurrentHashMap<>();

    /**
     * 共享变量存储管理器
     */
    @Ignore
    private final SharedVarStorageManager sharedVarStorageManager = new SharedVarStorageManager();


    /**
     * 启动规则流程
     * <p>
     * funName: start
     * description: 启动规则流程
     * param:  ruleEngineVersionIds-规则引擎版本主键列表
     */
    public void start(RecordSet rs, List<String> ruleEngineVersionIds) {
        // The search returns plain maps in which each version carries its node list under "nodes".
        // The limit is the number of requested ids and the offset is 0, so three ids fetch at most
        // three rows.
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // 1）获取全部规则引擎和关联节点
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>)
                ruleEngineVersionRs.call("searchWithNode",
                        AND(in("id", ruleEngineVersionIds),
                                equal("is_enable", true),
                                equal("mode", EnumRuleEngineMode.LOW_CODE.getCode())),
                        Collections.singletonList("*"), ruleEngineVersionIds.size(), 0, "");

        // This is reached when no requested id is an enabled low-code version, for example when
        // every id is disabled or the id list is empty.
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            LOGGER.info("规则引擎服务-->没有待启用的低码规则引擎，参数：{}", ruleEngineVersionIds);
            return;
        }


        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            // A version with no nodes gets no Flow and no task, and it is skipped without any log
            // entry.
            List<Map<String, Object>> ruleEngineVersionNodeMapList = (List<Map<String, Object>>) MapUtils.getObject(ruleEngineVersionMap, "nodes");
            if (CollectionUtils.isEmpty(ruleEngineVersionNodeMapList)) {
                continue;
            }

            // The Flow is rebuilt from the database map on every call. A duplicate start therefore
            // creates a new object, but the running flow stays the one stored in flows.
            Flow flow = CommonUtils.makeFlow(rs, ruleEngineVersionMap);

            // 2）启动流程
            try {
                // 如果已存在，就不作处理
                startRuleEngineTask(rs, flow);
                LOGGER.info("规则引擎服务-->启动规则引擎【{}】版本【{}】成功", flow.getId(), flow.getCurrentVersionId());
            } catch (Exception e) {
                // Errors are caught per version, so one failing version does not stop the
                // remaining ones from starting.
                LOGGER.error("规则引擎服务-->启用规则引擎【{}】版本【{}】失败", flow.getId(), flow.getCurrentVersionId(), e);
            }
        }
    }


    /**
     * 启动规则引擎任务
     * <p>
     * funName: startRuleEngineTask
     * param: [rs, flow]
     */
    private void startRuleEngineTask(RecordSet rs, Flow flow) {
        // The name is the key for both maps. A flow with id e1 and version v2 gives "e1_v2".
        String taskName = makeTaskName(flow);
        // 3）该流程版本的任务尚未启动时才启动
        if (!tasks.containsKey(taskName)) {
            // 流程级共享变量上下文
            RuntimeContext context = new RuntimeContext(sharedVarStorageManager);

            // 更新流程状态
            flow.setStatus(EnumFlowStatus.FLOW_STARTED);
            // The flow is registered before the scheduler is called. If the scheduler returns
            // null, it stays in flows with FLOW_STARTED but has no entry in tasks, so a later
            // start will try to schedule it again.
            flows.put(taskName, flow);

            // 任务调度:使用异步实时调用
            RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
            // The scheduler runs the "execute" method of the "iiot_ruleengine" model. The first
            // map holds scheduling options and the second holds the arguments that the execution
            // receives.
            CompletableFuture<Object> task = (CompletableFuture<Object>) taskSchedulerRs.call(
                    "realTimeTaskWithArgs",
                    "iiot_ruleengine", "execute",
                    new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }},
                    new HashMap<String, Object>() {{
                        put("flow", flow);
                        // Each flow gets its own context, but all contexts share the executor's
                        // single storage manager.
                        put("context", context);
                    }});

            // Statuses in the database change only when a future was actually obtained.
            if (task != null) {
                tasks.put(taskName, task);
                // 更新引擎状态为执行中
                RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
                // The engine status goes through the model's updateExecutionStatus method, while
                // the version status below is written directly as a field update.
                ruleEngineRs.browse(flow.getId()).call("updateExecutionStatus",
                        EnumRuntimeStatus.EXECUTING.getCode());
                // Flush pushes the pending change and commit then makes it durable, so the status
                // is visible before the task finishes.
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();

                // 更新引擎版本状态为执行中
                RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
                ruleEngineVersionRs.browse(flow.getCurrentVersionId()).update(
                        new HashMap<String, Object>() {{
                            put("execution_status", EnumVersionStatus.EXECUTING.getCode());
                        }}
                );
                ruleEngineVersionRs.getMeta().flush();
                ruleEngineVersionRs.getMeta().commit();
            }
        } else {
            // The key contains the version id, so a different version of the same engine is not
            // blocked by this check.
            LOGGER.info("规则引擎-->规则引擎【{}({})】已启动，请勿重复启动", flow.getName(), taskName);
        }
    }

    /**
     * 关闭规则引擎
     * <p>
     * funName: stop
     * param: [rs, ruleEngineVersionIds]
     */
    public void stop(RecordSet rs, List<String> ruleEngineVersionIds) {
        // Unlike start, this search has no is_enable filter, so a version disabled after it
        // started can still be stopped.
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // 1）获取全部规则引擎和关联节点
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>)
                ruleEngineVersionRs.call("searchWithNode",
                        AND(in("id", ruleEngineVersionIds),
                                equal("mode", EnumRuleEngineMode.LOW_CODE.getCode())),
                        Collections.singletonList("*"), ruleEngineVersionIds.size(), 0, "");

        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            LOGGER.info("规则引擎服务-->没有待停用的低码规则引擎，参数：{}", ruleEngineVersionIds);
            return;
        }

        rs.getMeta().get("redis_utils");

        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            // The version id is read from the database row, not taken from the argument list, so
            // only ids that matched the search are processed.
            String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
            String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
            // flows and tasks are both keyed by engine id plus version id, so stopping looks up
            // the flow of the requested version and rebuilds the task name from that flow.
            String flowKey = String.format("%s_%s", ruleEngineId, ruleEngineVersionId);
            if (flows.containsKey(flowKey)) {
                // The flow is removed before any further work. If a later step throws, the flow is
                // no longer tracked, and a repeated stop for that version does nothing.
                Flow flow = (Flow) flows.remove(flowKey);
                try {
                    String taskName = makeTaskName(flow);
                    // When flows has the key but tasks does not, as after a null scheduler result,
                    // the flow is only dropped and nothing is cancelled or updated.
                    if (tasks.containsKey(taskName)) {
                        CompletableFuture<Object> task = tasks.remove(taskName);
                        if (task != null) {
                            // 取消任务
                            task.cancel(true);
                            flow.setStatus(EnumFlowStatus.FLOW_STOPPED);
                            // 停用每个节点
                            List<AbsNode> nodes = flow.getNodes();
                            for (AbsNode node : nodes) {
                                node.setStatus(EnumNodeStatus.STOPPED);

                                // 节点卸载动作
                                node.stop();
                            }
                            // 更新引擎版本状态为停用
                            ruleEngineVersionRs.browse(ruleEngineVersionId).update(
                                    new HashMap<String, Object>() {{
                                        put("execution_status", EnumVersionStatus.STOPPED.getCode());
                                    }}
                            );
                            // Only the version status is set to stopped here; the engine's own
                            // execution status is not changed by stop.
                            ruleEngineVersionRs.getMeta().flush();
                            ruleEngineVersionRs.getMeta().commit();

                            LOGGER.info("规则引擎服务-->停止规则引擎【{}】版本【{}】成功", flow.getId(), flow.getCurrentVersionId());
                        }
                    }
                } catch (Exception e) {
                    // Stop failures are logged per version, and the loop continues with the next
                    // one.
                    LOGGER.error("规则引擎服务-->停止规则引擎【{}】版本【{}】失败", flow.getId(), flow.getCurrentVersionId(), e);
                }
            }
        }
    }

    /**
     * Both start and stop derive the key through this method, so they agree as long as a Flow's id
     * and current version id match the row values used in stop.
     */
    private String makeTaskName(Flow flow) {
        return String.format("%s_%s", flow.getId(), flow.getCurrentVersionId());
    }

    @MethodService(
            name = "getStorageManager",
            description = "获取共享变量存储管理器"
    )
    public SharedVarStorageManager getStorageManager(RecordSet rs) {
        // The same instance is returned for every call and the RecordSet argument is not used, so
        // callers share whatever variables the running flows have stored.
        return sharedVarStorageManager;
    }

}
