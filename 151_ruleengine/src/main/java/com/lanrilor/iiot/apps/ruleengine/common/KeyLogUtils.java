/*
 * Sends a message to a log record set's labelled log methods, attaching the labels service,
 * replica and type=keylog, with one method per level. The service and replica labels are read from
 * RuleEngineConstant on each call, so they hold whatever Startup.startUp has set by then. A null
 * record set makes every method return without logging, which lets callers pass
 * RuleEngineConstant.Rs.RS_LOG before it is filled.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {
    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // Each call builds a fresh label map as an anonymous HashMap subclass and passes it with
        // the content as the two call arguments.
        logRs.call("debugWithLabels", new Object[]{content, new HashMap<String, String>() {{
            put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica", RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}});
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", new Object[]{content, new HashMap<String, String>() {{
            put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica", RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", new Object[]{content, new HashMap<String, String>() {{
            put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica", RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", new Object[]{content, new HashMap<String, String>() {{
            put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica", RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}});
    }

    /**
     * Passes four arguments in order: reductionKey, content, the label map, and args as a single
     * array element rather than spread out.
     */
    public static void errorReductionByKey(RecordSet logRs, String reductionKey, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabelsReductionByKey", new Object[]{reductionKey, content, new HashMap<String, String>() {{
            put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica", RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args});
    }
}
