/*
 * Stop condition of a program's script, mapped to and from the Stop-prefixed keys of the program's
 * flat row map.
 */
package com.lanrilor.iiot.apps.edgeproject.common.programs;

import com.lanrilor.iiot.apps.edgeproject.common.enums.ProgramScriptModeEnums;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ProgramStopScriptRule {
    public String ClassType;
    public String Expression;
    public Integer ConditionType;
    public Integer ScriptMode;

    public String Name;
    public String Description;

    public Map<String, Object> getRowJson() {
        Map<String, Object> rowJson = new HashMap<>();
        // A null mode is written as 0, matching the default that of applies.
        if (ScriptMode == null) {
            rowJson.put("StopScriptMode", 0);
        }else{
            rowJson.put("StopScriptMode", ScriptMode);
        }
        rowJson.put("StopExpression", Expression);
        rowJson.put("StopConditionType", ConditionType);
        return rowJson;
    }

    public static ProgramStopScriptRule of(Map<String, Object> rowData) {
        ProgramStopScriptRule programStopScriptRule = new ProgramStopScriptRule();

        // A missing StopScriptMode defaults to 0. The number is turned into text and looked up as
        // a value, so 0 gives ClassType None, 1 gives ExpressionScript, and any other number gives
        // null.
        programStopScriptRule.ScriptMode = MapUtils.getInteger(rowData, "StopScriptMode", 0);
        String classType = ProgramScriptModeEnums.getLabel(programStopScriptRule.ScriptMode + "");
        programStopScriptRule.ClassType = classType;
        programStopScriptRule.Expression = MapUtils.getString(rowData, "StopExpression");
        programStopScriptRule.ConditionType = MapUtils.getInteger(rowData, "StopConditionType");
        // Name and Description are fixed, and getRowJson never writes ClassType back.
        programStopScriptRule.Name = "StopRule";
        programStopScriptRule.Description = "";
        return programStopScriptRule;
    }
}
