/*
 * Describes eight script accessors, a get and a set for each of the msg, global, flow and inst
 * scopes, each holding an id, a label, a call template and a description. getVarList turns them
 * into generic maps so callers can list them without depending on this enum.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Describes the script variable accessors offered to users; path is the call template shown for
 * each entry.
 */
public enum VarEnums {
    /**
     * For every constant the label and describe texts are identical, and id is the path template
     * minus its argument list.
     */
    MSG_VAR_GET("msg.get", "获取msg变量", "msg.get(\"var_name\")", "获取msg变量"),
    MSG_VAR_SET("msg.set", "设置msg变量","msg.set(\"var_name\", var_value)", "设置msg变量"),
    GLOBAL_VAR_GET("global.get", "获取global变量","global.get(\"var_name\")", "获取global变量"),
    GLOBAL_VAR_SET("global.set", "设置global变量","global.set(\"var_name\", var_value)", "设置global变量"),
    FLOW_VAR_GET("flow.get", "获取flow变量","flow.get(\"var_name\")", "获取flow变量"),
    FLOW_VAR_SET("flow.set", "设置flow变量","flow.set(\"var_name\", var_value)", "设置flow变量"),
    INST_VAR_GET("inst.get", "获取inst变量","inst.get(\"var_name\")", "获取inst变量"),
    INST_VAR_SET("inst.set", "设置inst变量","inst.set(\"var_name\", var_value)", "设置inst变量");
    private final String id;
    private final String label;
    private final String path;
    private final String describe;

    VarEnums(String id, String label, String path, String describe) {
        this.id = id;
        this.label = label;
        this.path = path;
        this.describe = describe;
    }

    /**
     * Returns one fresh map per constant, keyed "id", "label", "path" and "describe", in
     * declaration order, so callers may modify the result freely.
     */
    public static List<Map<String, Object>> getVarList() {
        // values() yields constants in declaration order, which the returned list keeps.
        return Arrays.stream(VarEnums.values()).map(bean -> {
            // HashMap does not keep key insertion order, so serialized field order may vary.
            Map<String, Object> programSysFunc = new HashMap<>();
            programSysFunc.put("id", bean.getId());
            programSysFunc.put("label", bean.getLabel());
            programSysFunc.put("path", bean.getPath());
            programSysFunc.put("describe", bean.getDescribe());
            return programSysFunc;
        }).collect(Collectors.toList());
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public String getDescribe() {
        return describe;
    }
}
