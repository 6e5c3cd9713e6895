/*
 * Submits, runs and cancels timed rule jobs through the iiot_task_scheduler model. Every job is
 * named by the app name and the rule id, so the job submitted for a rule can later be cancelled by
 * that rule id alone. Both submit methods schedule iiot_ruleengine.execRuleByTimer with a map
 * holding only ruleId: once after delayTime, or repeatedly. execRuleTask calls the same service
 * directly with parameters supplied by the caller.
 */
package com.lanrilor.iiot.apps.ruleengine.model.scheduler;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_scheduler", displayName = "规则引擎的调度相关处理器", type = SDK.Model.ModelType.Data)
public class RuleScheduler {

    private static final Logger logger = LoggerFactory.getLogger(RuleScheduler.class);


    /**
     * 一次性定时任务
     *
     * @param delayTime 延迟时间
     */
    public void submitRuleTaskOnce(RecordSet ruleEngineRs, final Long delayTime, final String ruleId) {

        final Map params = new HashMap<>();
        params.put("ruleId", ruleId);

        final Long startTime = System.currentTimeMillis();
        // Uses the same name format as the cycle and cancel methods, so submitting twice for one
        // rule id gives both jobs the same name.
        final String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;
        ruleEngineRs.getMeta().get("iiot_task_scheduler").call("delay_with_args",

                jobName,
                "iiot_ruleengine",
                "execRuleByTimer",
                params,
                delayTime,
                null);
    }


    /**
     * 周期性定时任务
     *
     * @param delayTime 延迟时间
     */
    public void submitRuleTaskCycle(RecordSet ruleEngineRs, final Long delayTime, final String ruleId) {
        final Map params = new HashMap<>();
        params.put("ruleId", ruleId);

        final String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;
        // Runs execRuleByTimer repeatedly every delayTime. This targets iiot_ruleengine,
        // like the one-off task.
        ruleEngineRs.getMeta().get("iiot_task_scheduler")
                .call("cycle_with_args",
                        jobName,
                        "iiot_ruleengine",
                        "execRuleByTimer",
                        params,
                        delayTime,
                        null);
    }

    /**
     * 执行规则引擎
     */
    public void execRuleTask(RecordSet rs, Map ruleParams) {
        logger.info("规则引擎的调度执行");
        // ruleParams is forwarded unchanged, without the ruleId map that the submit methods build.
        rs.getMeta().get("iiot_ruleengine").call("execRuleByTimer",
                ruleParams);
    }


    /**
     * 取消定时任务
     */
    public void cancelRuleTask(RecordSet ruleEngineRs, final String ruleId) {

        final String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleId;
        // A failed cancellation is logged with the rule id and swallowed, so the caller gets no
        // exception.
        try {
            ruleEngineRs.getMeta().get("iiot_task_scheduler").call("cancelTask",
                    jobName);
        } catch (Exception e) {
            logger.error("取消定时任务【{}】失败:", ruleId, e);
        }
    }


}
