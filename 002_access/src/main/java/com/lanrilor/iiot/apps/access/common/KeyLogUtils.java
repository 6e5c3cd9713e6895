/*
 * Sends key log lines through a RecordSet's labelled log calls, one method per level, each naming
 * the call "<level>WithLabels" and tagging it with the current service and replica names plus type
 * keylog. A null RecordSet makes any call a silent no-op.
 */
package com.lanrilor.iiot.apps.access.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    public static void debug(RecordSet logRs, String content) {
        // No log sink given: drop the message without error.
        if (logRs == null) {
            return;
        }
        // Labels are read from AccessConstant at each call, so values assigned later show up in
        // later logs; an unset name goes in as null.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {{
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }
}
