package com.lanrilor.iiot.apps.base.common.loki;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.Map;

/**
 * 重要日志录入类: entries go to iiot_log_loki with labels service, replica and type "keylog".
 */
public class KeyLogUtils {

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, keyLogLabels());
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, keyLogLabels());
    }

    private static Map<String, String> keyLogLabels() {
        Map<String, String> labels = new HashMap<>();
        labels.put("service", LokiConstant.CURRENT_SERVICE_NAME);
        labels.put("replica", LokiConstant.CURRENT_REPLICA_NAME);
        labels.put("type", "keylog");
        return labels;
    }
}
