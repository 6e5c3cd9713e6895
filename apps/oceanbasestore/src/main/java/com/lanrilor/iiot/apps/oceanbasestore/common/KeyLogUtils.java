/*
 * Sends key log entries through a logging RecordSet, tagging each one with the service and replica
 * names held in OceanBaseStoreConstant and a fixed keylog type label. Each level method does
 * nothing when the RecordSet is null, and otherwise calls the matching WithLabels method with the
 * content and a new label map. The labels read the constants at call time, so entries logged
 * before Startup.startUp sets them carry null service and replica values.
 */
package com.lanrilor.iiot.apps.oceanbasestore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {
    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // The double-brace map is an anonymous HashMap subclass built fresh on each call.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
            put("service", OceanBaseStoreConstant.CURRENT_SERVICE_NAME);
            put("replica", OceanBaseStoreConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {{
            put("service", OceanBaseStoreConstant.CURRENT_SERVICE_NAME);
            put("replica", OceanBaseStoreConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {{
            put("service", OceanBaseStoreConstant.CURRENT_SERVICE_NAME);
            put("replica", OceanBaseStoreConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {{
            put("service", OceanBaseStoreConstant.CURRENT_SERVICE_NAME);
            put("replica", OceanBaseStoreConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }
}
