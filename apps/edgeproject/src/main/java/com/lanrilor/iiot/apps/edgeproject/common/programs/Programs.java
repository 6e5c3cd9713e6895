/*
 * One program entry, converted between a flat row map and nested objects. of builds the script
 * strategy and retry settings from the same row as the program's own fields. getRowJson flattens
 * them all back into one map, so the program, strategy, rule and retry keys share a single
 * namespace.
 */
package com.lanrilor.iiot.apps.edgeproject.common.programs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class Programs {

    private static final String PROGRAM_CLASS_TYPE = "SIE.SCADA.Program.ProgramItem,SIE.SCADA.Program.dll";

    /**
     * Fixed class-type string. of sets it again, and getRowJson does not write it to the row map.
     */
    public String ClassType = PROGRAM_CLASS_TYPE;
    public String Id;
    public Boolean Enable;
    public String ScriptContent;

    public ProgramScriptStrategy ScriptStrategy;
    public ProgramRetry Retry;
    public String ParaCheckExpress;
    public String AccomplishExpress;

    public String Name;
    public String Description;

    public Map<String, Object> getRowJson() {
        Map<String, Object> jsonData = new HashMap<>();
        // The id key is written only when an Id exists, so the row of a program without an id has
        // no id entry.
        if (Id != null){
            jsonData.put("id", Id);
        }
        jsonData.put("Enable", Enable);
        jsonData.put("ScriptContent", ScriptContent);
        // Strategy and retry keys are merged after Enable and ScriptContent, and a later put wins
        // on any clash.
        if (ScriptStrategy != null) {
            Map<String, Object> scriptStrategyJson = ScriptStrategy.getRowJson();
            if (scriptStrategyJson != null && scriptStrategyJson.size() > 0) {
                jsonData.putAll(scriptStrategyJson);
            }
        }
        if (Retry != null) {
            Map<String, Object> retryJson = Retry.getRowJson();
            if (retryJson != null && retryJson.size() > 0) {
                jsonData.putAll(retryJson);
            }
        }
        jsonData.put("ParaCheckExpress", ParaCheckExpress);
        jsonData.put("AccomplishExpress", AccomplishExpress);
        // Written last, so it replaces the strategy's fixed Name "Strategy" and its empty
        // Description in the merged map.
        jsonData.put("Name", Name);
        jsonData.put("Description", Description);
        return jsonData;
    }

    public static Programs of(Map<String, Object> rowData) {
        Programs program = new Programs();
        program.Id = MapUtils.getString(rowData, "id");
        program.ClassType = PROGRAM_CLASS_TYPE;
        // Enable, Name and Description are plain casts, so their row values must already be a
        // Boolean and Strings. The other fields go through MapUtils conversion.
        program.Enable = (Boolean) rowData.get("Enable");
        program.ScriptContent = MapUtils.getString(rowData, "ScriptContent");
        // of always creates the strategy and retry objects, so the null checks in getRowJson
        // matter only for objects built by hand.
        program.ScriptStrategy = ProgramScriptStrategy.of(rowData);
        program.Retry = ProgramRetry.of(rowData);
        program.ParaCheckExpress = MapUtils.getString(rowData, "ParaCheckExpress");
        program.AccomplishExpress = MapUtils.getString(rowData, "AccomplishExpress");
        program.Name = (String) rowData.get("Name");
        program.Description = (String) rowData.get("Description");
        return program;
    }
}
