/*
 * Two-way lookup between script-mode labels and their string values: None is "0" and
 * ExpressionScript is "1". getValue and getLabel each scan every constant in turn and return null
 * when none matches. The start and stop script rules store that result directly as their
 * ClassType.
 */
package com.lanrilor.iiot.apps.edgeproject.common.enums;

/**
 * Program 脚本模式（label 与取值的对应关系）
 */
public enum ProgramScriptModeEnums {
    SCRIPT_MODE_NONE("None","0"),
    SCRIPT_MODE_EXPRESSION("ExpressionScript","1");
    private String label;
    private String value;
    private ProgramScriptModeEnums(String label,String value) {
        this.label=label;
        this.value=value;
    }

    public static String getValue(String label){
        ProgramScriptModeEnums[] programScriptModeEnums = ProgramScriptModeEnums.values();
        for(ProgramScriptModeEnums programScriptModeEnum:programScriptModeEnums){
            // The match is exact and case-sensitive, and a null label simply matches nothing.
            if(programScriptModeEnum.label.equals(label))
                return programScriptModeEnum.value;
        }

        return null;
    }

    public static String getLabel(String value){
        ProgramScriptModeEnums[] programScriptModeEnums = ProgramScriptModeEnums.values();
        for(ProgramScriptModeEnums programScriptModeEnum:programScriptModeEnums){
            if(programScriptModeEnum.value.equals(value))
                return programScriptModeEnum.label;
        }

        return null;
    }
}
