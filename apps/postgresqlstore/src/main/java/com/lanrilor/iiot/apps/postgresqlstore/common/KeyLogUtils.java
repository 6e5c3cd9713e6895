/*
 * Sends key-log messages through the given log RecordSet at debug, info, warn or error level, each
 * tagged with service, replica and a fixed keylog type label. Every method does nothing when the
 * log RecordSet is null. Otherwise it calls the WithLabels method for its level, passing the
 * content and a new label map.
 */
package com.lanrilor.iiot.apps.postgresqlstore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // The service and replica labels read the static constants at each call, so they carry the
        // values Startup.startUp assigned only after it has run; earlier calls get whatever those
        // fields held before.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {
            {
                put("service", PostgresqlStoreConstant.CURRENT_SERVICE_NAME);
                put("replica", PostgresqlStoreConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        });
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {
            {
                put("service", PostgresqlStoreConstant.CURRENT_SERVICE_NAME);
                put("replica", PostgresqlStoreConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        });
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {
            {
                put("service", PostgresqlStoreConstant.CURRENT_SERVICE_NAME);
                put("replica", PostgresqlStoreConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        });
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {
            {
                put("service", PostgresqlStoreConstant.CURRENT_SERVICE_NAME);
                put("replica", PostgresqlStoreConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        });
    }
}
