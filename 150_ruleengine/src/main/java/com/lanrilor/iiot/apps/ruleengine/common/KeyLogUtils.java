/*
 * Sends key log messages through a RecordSet by calling its level-specific *WithLabels operation
 * by name. Each entry carries labels for the running service, the replica and a fixed type of
 * keylog. The four methods differ only in the operation name they call. Each does nothing when no
 * log RecordSet is given.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

/**
 * 重要日志录入类
 */
public class KeyLogUtils {

    public static void debug(RecordSet logRs,String content){
        // With a null RecordSet the message is dropped without error.
        if(logRs==null){
            return;
        }
        // The arguments are an Object array holding the message and a label map. The double-brace
        // map is an anonymous HashMap subclass, built fresh on every call.
        logRs.call("debugWithLabels", new Object[]{
                content, new HashMap<String, String>() {{
                    // Service and replica are read from RuleEngineConstant at call time, so these
                    // labels are null until those static fields are assigned.
                    put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
                    put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }}
        });
    }

    public static void info(RecordSet logRs,String content){
        if(logRs==null){
            return;
        }
        logRs.call("infoWithLabels", new Object[]{
                content, new HashMap<String, String>() {{
                    put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
                    put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }}
        });
    }

    public static void warn(RecordSet logRs,String content){
        if(logRs==null){
            return;
        }
        logRs.call("warnWithLabels", new Object[]{
                content, new HashMap<String, String>() {{
                    put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
                    put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }}
        });
    }

    public static void error(RecordSet logRs,String content){
        if(logRs==null){
            return;
        }
        logRs.call("errorWithLabels", new Object[]{
                content, new HashMap<String, String>() {{
                    put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
                    put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }}
        });
    }
}
