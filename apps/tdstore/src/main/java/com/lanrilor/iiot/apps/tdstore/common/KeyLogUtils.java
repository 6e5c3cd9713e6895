package com.lanrilor.iiot.apps.tdstore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

/**
 * 监控日志
 */
public class KeyLogUtils {

    public static void info(RecordSet logRs, String content) {

        if (logRs == null) {
            return;
        }

        logRs.call("infoWithLabels", content, new HashMap<String, String>() {
            {
                this.put("service", TDStoreConstant.CURRENT_SERVICE_NAME);
                this.put("replica", TDStoreConstant.CURRENT_REPLICA_NAME);
                this.put("type", "keylog");
            }
        });

    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {
            {
                this.put("service", TDStoreConstant.CURRENT_SERVICE_NAME);
                this.put("replica", TDStoreConstant.CURRENT_REPLICA_NAME);
                this.put("type", "keylog");
            }
        });
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {
            {
                this.put("service", TDStoreConstant.CURRENT_SERVICE_NAME);
                this.put("replica", TDStoreConstant.CURRENT_REPLICA_NAME);
                this.put("type", "keylog");
            }
        });
    }

}
