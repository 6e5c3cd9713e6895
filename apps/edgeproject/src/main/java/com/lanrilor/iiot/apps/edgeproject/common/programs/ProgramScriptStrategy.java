/*
 * Execution strategy of a program, built from and flattened back into the same flat row map the
 * program uses. of reads the execution settings and passes the same row to
 * ProgramStartScriptRule.of and ProgramStopScriptRule.of. getRowJson merges their Start- and
 * Stop-prefixed keys back in beside its own, so all three share one key space.
 */
package com.lanrilor.iiot.apps.edgeproject.common.programs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ProgramScriptStrategy {
    private static final String SCRIPT_STRATEGY_CLASS_TYPE = "SIE.SCADA.Program.ScriptStrategy,SIE.SCADA.Program.dll";
    /**
     * Every instance carries this fixed class-type string, whether it is built by the constructor
     * or by of.
     */
    public String ClassType = SCRIPT_STRATEGY_CLASS_TYPE;

    public Integer ExecuteType;
    public Integer ThreadNum;
    public Integer ExecuteCount;
    public Integer ExecuteInterval;
    public ProgramStartScriptRule StartScriptRule;
    public ProgramStopScriptRule StopScriptRule;

    public String Name;
    public String Description;

    public Map<String, Object> getRowJson() {
        Map<String, Object> rowJson = new HashMap<>();

        rowJson.put("ExecuteType", ExecuteType);
        rowJson.put("ThreadNum", ThreadNum);
        rowJson.put("ExecuteCount", ExecuteCount);
        rowJson.put("ExecuteInterval", ExecuteInterval);
        // Both rule fields must be set before this call, because they are dereferenced without a
        // null check. of sets both of them.
        Map<String, Object> startScriptRuleJson = StartScriptRule.getRowJson();
        if (startScriptRuleJson != null && startScriptRuleJson.size() > 0) {
            rowJson.putAll(startScriptRuleJson);
        }
        Map<String, Object> stopScriptRuleJson = StopScriptRule.getRowJson();
        if (stopScriptRuleJson != null && stopScriptRuleJson.size() > 0) {
            rowJson.putAll(stopScriptRuleJson);
        }

        // Name and Description are written after the rule keys. The rule maps use only Start- or
        // Stop-prefixed keys, so nothing here overwrites them.
        rowJson.put("Name", Name);
        rowJson.put("Description", Description);
        return rowJson;
    }

    public static ProgramScriptStrategy of(Map<String, Object> rowData) {
        ProgramScriptStrategy programScriptStrategy = new ProgramScriptStrategy();
        programScriptStrategy.ClassType = SCRIPT_STRATEGY_CLASS_TYPE;

        programScriptStrategy.ExecuteType = MapUtils.getInteger(rowData, "ExecuteType");
        // Only ThreadNum defaults, to 0. A missing ExecuteType, ExecuteCount or ExecuteInterval
        // stays null and is written back as null.
        programScriptStrategy.ThreadNum = MapUtils.getInteger(rowData, "ThreadNum", 0);
        programScriptStrategy.ExecuteCount = MapUtils.getInteger(rowData, "ExecuteCount");
        programScriptStrategy.ExecuteInterval = MapUtils.getInteger(rowData, "ExecuteInterval");
        programScriptStrategy.StartScriptRule = ProgramStartScriptRule.of(rowData);
        programScriptStrategy.StopScriptRule = ProgramStopScriptRule.of(rowData);
        programScriptStrategy.Name = "Strategy";
        programScriptStrategy.Description = "";
        return programScriptStrategy;
    }
}
