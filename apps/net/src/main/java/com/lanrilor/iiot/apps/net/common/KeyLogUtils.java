/*
 * Static helpers send a message to a RecordSet's labelled logging call at debug, info, warn or
 * error level. Each tags the message with a single "type" label set to "keylog". A null RecordSet
 * turns each call into a no-op.
 */
package com.lanrilor.iiot.apps.net.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    public static void debug(RecordSet logRs, String content) {
        // A missing log set drops the message silently, so callers need not check for null first.
        if (logRs == null) {
            return;
        }

        // Double-brace initialisation builds a fresh anonymous HashMap subclass on each call. The
        // string passed to call names the labelled method to run.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
            put("type", "keylog");
        }});
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }

        logRs.call("infoWithLabels", content, new HashMap<String, String>() {{
            put("type", "keylog");
        }});
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }

        logRs.call("warnWithLabels", content, new HashMap<String, String>() {{
            put("type", "keylog");
        }});
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }

        logRs.call("errorWithLabels", content, new HashMap<String, String>() {{
            put("type", "keylog");
        }});
    }

}
