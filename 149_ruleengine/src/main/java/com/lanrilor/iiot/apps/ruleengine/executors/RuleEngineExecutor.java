/*
 * Keeps one process-wide executor that launches rule flows as asynchronous scheduler jobs and
 * cancels them later. start derives a task name from the flow, wraps the single shared-variable
 * manager in a new runtime context, and asks the "iiot_task_scheduler" record set to run "execute"
 * on "iiot_ruleengine" with the flow and context. The future it gets back is stored under that
 * task name. stop removes and cancels that future, then marks the flow and each node stopped and
 * calls each node's stop. The tasks map links the two calls, so stop returns true only for a flow
 * that start has registered.
 */
package com.lanrilor.iiot.apps.ruleengine.executors;

import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFlowStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎执行器，封装异步执行机制
 */
public class RuleEngineExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineExecutor.class);

    /**
     * Maps task name to its future; an entry lives from a successful start until stop removes it,
     * which is also what blocks a second start of the same flow version.
     */
    private final Map<String, CompletableFuture<Object>> tasks = new ConcurrentHashMap<>();

    private final SharedVarStorageManager sharedVarStorageManager;

    /**
     * Only the holder class calls this, so every context built by start shares this one storage
     * manager.
     */
    private RuleEngineExecutor() {
        sharedVarStorageManager = new SharedVarStorageManager();
    }

    /**
     * Holder idiom: the nested class is initialised on first access, so the instance is created
     * lazily and only once, guarded by the JVM's class-initialisation lock.
     */
    private static class SingletonRuleEngineExecutorHelper {
        private static final RuleEngineExecutor EXECUTOR_INSTANCE = new RuleEngineExecutor();

        /**
         * 获取规则引擎执行单实例
         * @return 规则引擎，用于执行规则流程
         */
        public static RuleEngineExecutor getInstance() {
            return EXECUTOR_INSTANCE;
        }
    }

    /**
     * 获取规则引擎执行实例，用于操作规则引擎
     * @return 规则引擎执行单实例
     */
    public static RuleEngineExecutor getInstance() {
        // Any exception raised while fetching the instance is logged and rethrown as
        // RuleEngineException.
        try {
            return SingletonRuleEngineExecutorHelper.getInstance();
        } catch (Exception e) {
            LOGGER.error("获取【RuleEngineExecutor】单实例失败", e);
            throw new RuleEngineException("获取【RuleEngineExecutor】单实例失败", e);
        }
    }

    /**
     * 启动规则引擎流程。使用任务模式，交由任务调度器异步执行
     * @param flow 要执行的引擎流程
     * @return 返回流程启动成功标识true是，false否
     */
    public synchronized boolean start(Flow flow) {
        // Because the method is synchronized, concurrent start calls cannot both pass the
        // containsKey check and register the same name.
        String taskName = makeTaskName(flow);
        try {
            if (!tasks.containsKey(taskName)) {
                // 构建运行时上下文对象
                RuntimeContext context = new RuntimeContext(sharedVarStorageManager);
                flow.setStatus(EnumFlowStatus.FLOW_STARTED);
                // 通过任务调度器异步执行任务
                Meta meta = BaseContextHandler.getMeta();
                RecordSet taskSchedulerRs = CommonUtils.getRecordSetByModelName(meta, "iiot_task_scheduler");
                // Passes the target model and method, an options map with jobRank 1, and an
                // argument map carrying flow and context; the result is cast, so the scheduler
                // must return a CompletableFuture.
                CompletableFuture<Object> task = (CompletableFuture<Object>) taskSchedulerRs.call("realTimeTaskWithArgs",
                        "iiot_ruleengine", "execute", new HashMap<String, Object>() {{put("jobRank", 1);}},
                        new HashMap<String, Object>() {{put("flow", flow);put("context", context);}});
                // A null future registers nothing and falls through to the log and false below.
                if (null != task) {
                    tasks.put(taskName, task);
                    LOGGER.info("规则引擎【{}-{}】启动成功", flow.getName(), taskName);
                    return true;
                }
            }
            // Reached both when the name is already registered and when the scheduler returned
            // null.
            LOGGER.info("规则引擎【{}-{}】已启动，请勿重复启动", flow.getName(), taskName);
            return false;
        } catch (Exception e) {
            // Failures in the meta lookup, the scheduler call or the cast yield false instead of
            // propagating.
            LOGGER.error("规则引擎【{}-{}】启动失败", flow.getName(), taskName, e);
            return false;
        }
    }

    /**
     * 停止规则引擎流程
     * @param flow 要停止的引擎流程
     * @return 返回流程停止成功标识true是，false否
     */
    public boolean stop(Flow flow) {
        String taskName = makeTaskName(flow);
        try {
            if (tasks.containsKey(taskName)) {
                // If another caller removed the entry between the check and this call, remove
                // returns null and the method reports false.
                CompletableFuture<Object> task = tasks.remove(taskName);
                if (null != task) {
                    task.cancel(true);
                    flow.setStatus(EnumFlowStatus.FLOW_STOPPED);
                    // 停止流程中的所有节点
                    List<AbsNode> nodes = flow.getNodes();
                    for (AbsNode node : nodes) {
                        // 先设置节点状态，再停止节点
                        node.setStatus(EnumNodeStatus.STOPPED);
                        node.stop();
                    }
                    LOGGER.info("规则引擎【{}-{}】停止成功", flow.getName(), taskName);
                    return true;
                }
            }
            LOGGER.info("规则引擎【{}-{}】不存在，请确认任务是否存在", flow.getName(), taskName);
            return false;
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}-{}】停止失败", flow.getName(), taskName, e);
            return false;
        }
    }

    /**
     * 构建任务名称，并返回，名称规则：流程Id_版本Id_版本号
     * @param flow 流程对象
     * @return 创建的任务名称
     */
    private String makeTaskName(Flow flow) {
       // Example: id "f1", version id "v2", version 3 gives "f1_v2_3"; the same flow at a new
       // version gets a new name, so it can be started alongside the old one.
       return String.format("%s_%s_%d", flow.getId(), flow.getCurrentVersionId(), flow.getVersion());
    }

    /**
     * 获取共享变量管理器
     * @return 共享变量管理器
     */
    public SharedVarStorageManager getSharedVarStorageManager() {
        // Returns the manager that every RuntimeContext created by start wraps.
        return sharedVarStorageManager;
    }
}
