/*
 * Forwards key log lines to a logging record set at four levels, each through logRs.call with the
 * level's method name, the content and labels for service, replica and type keylog; the four
 * methods differ only in that name.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    /**
     * A null logRs makes this and the other levels a silent no-op, so callers may pass one that is
     * absent.
     */
    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // Double-brace initialisation builds a new anonymous HashMap subclass on each call; the
        // service and replica labels come from DataServiceConstant.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
            put("service", DataServiceConstant.CURRENT_SERVICE_NAME);
            put("replica", DataServiceConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>(){{
            put("service", DataServiceConstant.CURRENT_SERVICE_NAME);
            put("replica", DataServiceConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>(){{
            put("service", DataServiceConstant.CURRENT_SERVICE_NAME);
            put("replica", DataServiceConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>(){{
            put("service", DataServiceConstant.CURRENT_SERVICE_NAME);
            put("replica", DataServiceConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }
}
