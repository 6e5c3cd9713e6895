/*
 * Start condition of a program's script, mapped to and from the Start-prefixed keys of the
 * program's flat row map.
 */
package com.lanrilor.iiot.apps.edgeproject.common.programs;

import com.lanrilor.iiot.apps.edgeproject.common.enums.ProgramScriptModeEnums;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ProgramStartScriptRule {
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
            rowJson.put("StartScriptMode", 0);
        }else{
            rowJson.put("StartScriptMode", ScriptMode);
        }
        rowJson.put("StartExpression", Expression);
        rowJson.put("StartConditionType", ConditionType);
        return rowJson;
    }

    public static ProgramStartScriptRule of(Map<String, Object> rowData) {
        ProgramStartScriptRule programStartScriptRule = new ProgramStartScriptRule();

        // A missing StartScriptMode defaults to 0. The number is turned into text and looked up as
        // a value, so 0 gives ClassType None, 1 gives ExpressionScript, and any other number gives
        // null.
        programStartScriptRule.ScriptMode = MapUtils.getInteger(rowData, "StartScriptMode", 0);
        String classType = ProgramScriptModeEnums.getLabel(programStartScriptRule.ScriptMode + "");
        programStartScriptRule.ClassType = classType;
        programStartScriptRule.Expression = MapUtils.getString(rowData, "StartExpression");
        programStartScriptRule.ConditionType = MapUtils.getInteger(rowData, "StartConditionType");
        // Name and Description are fixed, and getRowJson never writes ClassType back.
        programStartScriptRule.Name = "StartRule";
        programStartScriptRule.Description = "";
        return programStartScriptRule;
    }
}
