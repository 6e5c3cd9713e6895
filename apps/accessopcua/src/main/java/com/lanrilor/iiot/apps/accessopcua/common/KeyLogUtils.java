/*
 * Writes key execution log lines through a log record set, tagging each with service, replica and
 * type=keylog labels. Each method returns without logging when the record set is null; otherwise
 * it invokes a level-specific method on it with the content and a fresh label map. The Reduction
 * variants call the matching WithLabelsReduction method and pass their extra args after the map.
 * Labels are read from AccessOpcuaConstant at call time, so they are null until
 * CURRENT_SERVICE_NAME and CURRENT_REPLICA_NAME are set.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

/**
 * 记录关键执行日志
 */
public class KeyLogUtils {

    public static void debug(RecordSet logRs, String content) {
        // A null log record set turns the call into a no-op, so callers can pass null to skip key
        // logging.
        if(logRs == null){
            return;
        }
        // The method name passed to call selects the level; the double-brace map is a new
        // anonymous HashMap per call, so labels are never shared between calls.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }
    public static void info(RecordSet logRs, String content) {
        if(logRs == null){
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }
    public static void warn(RecordSet logRs, String content) {
        if(logRs == null){
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }
    public static void error(RecordSet logRs, String content) {
        if(logRs == null){
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }


    public static void debugReduction(RecordSet logRs, String content, Object... args ) {
        if(logRs == null){
            return;
        }
        // Same labels as debug, with args forwarded as a further argument after the map; how they
        // combine with content is up to the called method.
        logRs.call("debugWithLabelsReduction", content, new HashMap<String, String>() {{
            put("service", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }},args);
    }
    public static void infoReduction(RecordSet logRs, String content, Object... args ) {
        if(logRs == null){
            return;
        }
        logRs.call("infoWithLabelsReduction", content, new HashMap<String, String>() {{
            put("service", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }},args);
    }
    public static void warnReduction(RecordSet logRs, String content, Object... args ) {
        if(logRs == null){
            return;
        }
        logRs.call("warnWithLabelsReduction", content, new HashMap<String, String>() {{
            put("service", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }},args);
    }
    public static void errorReduction(RecordSet logRs, String content, Object... args ) {
        if(logRs == null){
            return;
        }
        logRs.call("errorWithLabelsReduction", content, new HashMap<String, String>() {{
            put("service", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }},args);
    }

}
