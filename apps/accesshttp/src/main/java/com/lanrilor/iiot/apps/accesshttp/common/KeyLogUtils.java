/*
 * Forwards key log messages to a logging record set and tags each one with the service and replica
 * labels from AccessHttpConstant plus the type "keylog". Each level has a plain method and a
 * Reduction variant that also forwards extra arguments. All eight methods do nothing when the
 * record set is null. The labels are read on every call, so messages sent before Startup fills the
 * constants carry null label values.
 */
package com.lanrilor.iiot.apps.accesshttp.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    /**
     * Returns silently when no record set is given, so callers need no null check of their own.
     */
    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) return;
        // A new anonymous HashMap subclass is built on each call through double-brace
        // initialisation, so no map is shared between calls.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessHttpConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessHttpConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    /**
     * Same pattern as debug but calls infoWithLabels; warn and error below differ only in the
     * method they call.
     */
    public static void info(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessHttpConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessHttpConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessHttpConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessHttpConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessHttpConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessHttpConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    /**
     * Same as debug but calls the Reduction method and passes args as a trailing argument after
     * the label map.
     */
    public static void debugReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) return;
        logRs.call("debugWithLabelsReduction", content, new HashMap<String, String>() {{
            put("service", AccessHttpConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessHttpConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    public static void infoReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) return;
        logRs.call("infoWithLabelsReduction", content, new HashMap<String, String>() {{
            put("service", AccessHttpConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessHttpConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    public static void warnReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) return;
        logRs.call("warnWithLabelsReduction", content, new HashMap<String, String>() {{
            put("service", AccessHttpConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessHttpConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    public static void errorReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) return;
        logRs.call("errorWithLabelsReduction", content, new HashMap<String, String>() {{
            put("service", AccessHttpConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessHttpConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

}
