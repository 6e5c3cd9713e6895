/*
 * Sends key log entries at four levels through a logging record set, tagging each one with the
 * current service name, the replica name and the label type=keylog. Each method does nothing when
 * no record set is given. Otherwise it calls the record-set method named after its level with
 * WithLabels appended.
 */
package com.lanrilor.iiot.apps.systemstore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {
    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // The labels are read from SystemStoreConstant on each call, so they show whatever
        // Startup.startUp has assigned by then, and a new map is built every time.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
                put("service", SystemStoreConstant.CURRENT_SERVICE_NAME);
                put("replica", SystemStoreConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }});
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {{
                put("service", SystemStoreConstant.CURRENT_SERVICE_NAME);
                put("replica", SystemStoreConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {{
                put("service", SystemStoreConstant.CURRENT_SERVICE_NAME);
                put("replica", SystemStoreConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {{
                put("service", SystemStoreConstant.CURRENT_SERVICE_NAME);
                put("replica", SystemStoreConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }});
    }
}
