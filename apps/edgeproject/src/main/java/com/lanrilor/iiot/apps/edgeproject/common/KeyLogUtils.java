/*
 * Static helpers that forward a message to a RecordSet log target through its name-based call
 * method, attaching service, replica and type labels. Each method returns at once when the
 * RecordSet is null, so logging is skipped without error. The Reduction variants call a method
 * whose name ends in Reduction and pass their extra args after the labels. Label values are read
 * from EdgeProjectConstant on each call, so they stay null until those fields are set.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // Double-brace initialisation builds a new anonymous HashMap on each call. The "type"
        // label is always "keylog", which sets these entries apart from other logs on the same
        // target.
        logRs.call("debugWithLabels", content, new HashMap<String, String>(){{
            put("service", EdgeProjectConstant.CURRENT_SERVICE_NAME);
            put("replica", EdgeProjectConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>(){{
            put("service", EdgeProjectConstant.CURRENT_SERVICE_NAME);
            put("replica", EdgeProjectConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>(){{
            put("service", EdgeProjectConstant.CURRENT_SERVICE_NAME);
            put("replica", EdgeProjectConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>(){{
            put("service", EdgeProjectConstant.CURRENT_SERVICE_NAME);
            put("replica", EdgeProjectConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void debugReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // args is passed on unchanged after the label map, and how it is used depends on the
        // receiving method.
        logRs.call("debugWithLabelsReduction", content, new HashMap<String, String>(){{
            put("service", EdgeProjectConstant.CURRENT_SERVICE_NAME);
            put("replica", EdgeProjectConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    public static void infoReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabelsReduction", content, new HashMap<String, String>(){{
            put("service", EdgeProjectConstant.CURRENT_SERVICE_NAME);
            put("replica", EdgeProjectConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    public static void warnReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabelsReduction", content, new HashMap<String, String>(){{
            put("service", EdgeProjectConstant.CURRENT_SERVICE_NAME);
            put("replica", EdgeProjectConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    /**
     * Same pattern as the other Reduction methods, but sent at error level.
     */
    public static void errorReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabelsReduction", content, new HashMap<String, String>(){{
            put("service", EdgeProjectConstant.CURRENT_SERVICE_NAME);
            put("replica", EdgeProjectConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }
}
