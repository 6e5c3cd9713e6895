/*
 * Forwards a message at one of four levels to the matching *WithLabels method of the given log
 * RecordSet, attaching service, replica and type=keylog labels.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

/**
 * 拆分日志级别，与其他，包括框架日志区分开
 *
 */
public class KeyLogUtils {

    /**
     * A null logRs makes the call a no-op. Labels are read from AlarmConstant on every call, so
     * they carry null until those fields are assigned.
     */
    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) return;
        // The double-brace map is an anonymous HashMap subclass created anew on each call.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
            put("service", AlarmConstant.CURRENT_SERVICE_NAME);
            put("replica", AlarmConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {{
            put("service", AlarmConstant.CURRENT_SERVICE_NAME);
            put("replica", AlarmConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {{
            put("service", AlarmConstant.CURRENT_SERVICE_NAME);
            put("replica", AlarmConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {{
            put("service", AlarmConstant.CURRENT_SERVICE_NAME);
            put("replica", AlarmConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }
}
