/*
 * Schedules rule runs through the iiot_task_scheduler model: one-shot and repeating submissions
 * register a task named from the app name and ruleId, with the ruleId in its arguments, and
 * cancellation finds the task by that same name.
 */
package com.lanrilor.iiot.apps.ruleengine.model.scheduler;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎的调度相关处理器
 * */
@SDK.Model(name = "iiot_ruleengine_scheduler", displayName = "规则引擎的调度相关处理器", type = SDK.Model.ModelType.Data)
public class RuleScheduler {

    private static final Logger logger = LoggerFactory.getLogger(RuleScheduler.class);

    /***
     * 提交单次执行的规则任务
     */
    public void submitRuleTaskOnce(RecordSet rs, Long delayTime, String ruleId) {
        // The scheduler hands this map back to execRuleByTimer, so the ruleId key identifies the
        // rule when the timer fires.
        Map param = new HashMap();
        param.put("ruleId",ruleId);
        Long startTime = System.currentTimeMillis();
        // Built the same way as in cancelRuleTask, so a later cancel for this ruleId finds the
        // task; ruleId r1 gives CURRENT_APP_NAME:r1.
        String task_name = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;

        rs.getMeta().get("iiot_task_scheduler").call("delay_with_args",
                new Object[]{task_name, "iiot_ruleengine", "execRuleByTimer", param, delayTime, null}
        );
    }

    /***
     * 提交循环执行的规则任务
     */
    public void submitRuleTaskCycle(RecordSet rs, Long delayTime, String ruleId) {
        Map param = new HashMap();
        param.put("ruleId",ruleId);
        String task_name = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;
        // Unlike the one-shot path, the target model here is iiot_program_rule_engine.
        rs.getMeta().get("iiot_task_scheduler").call("cycle_with_args",
                new Object[]{task_name, "iiot_program_rule_engine", "execRuleByTimer", param, delayTime, null}
        );
    }

    /***
     * 执行规则任务
     */
    public void execRuleTask(RecordSet rs, Map param) {
        logger.info("规则引擎的调度执行");
        // Forwards the map unchanged to the rule engine model's execRuleByTimer.
        rs.getMeta().get("iiot_ruleengine").call("execRuleByTimer",
                new Object[]{param});
    }

    public void cancelRuleTask(RecordSet rs, String ruleId) {
        String task_name = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;
        try {
            rs.getMeta().get("iiot_task_scheduler").call("cancelTask", new Object[]{task_name});
        } catch (Exception e) {
            // The error is only logged, so callers get no exception.
            logger.error("取消定时任务失败:",e);
        }
    }
}
