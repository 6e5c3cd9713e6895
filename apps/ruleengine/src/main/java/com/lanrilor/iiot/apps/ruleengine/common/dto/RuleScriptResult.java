/*
 * Carries a rule script's boolean outcome together with its expression result text.
 */
package com.lanrilor.iiot.apps.ruleengine.common.dto;

public class RuleScriptResult {

    // 返回布尔结果
    public Boolean result;

    // 返回表达式结果
    public String expressionResult;
}
