/*
 * Sends key-log entries through a RecordSet by naming a logging method in call, and tags each
 * entry with service, replica and type labels. All methods share one pattern: a null RecordSet
 * makes them return without doing anything, so callers without a log target need no check of their
 * own.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {
    public static void debug(RecordSet logRs,String content) {
        if(logRs==null) {
            return ;
        }
        // The labels are read from RuleEngineConstant on each call and put into a new anonymous
        // HashMap subclass, so every entry gets the current service and replica names and the type
        // keylog.
        logRs.call("debugWithLabels",content,new HashMap<String, String>(){{
            put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type","keylog");
        }});
    }

    public static void info(RecordSet logRs,String content) {
        if(logRs==null) {
            return ;
        }
        logRs.call("infoWithLabels",content,new HashMap<String, String>(){{
            put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type","keylog");
        }});
    }

    public static void warn(RecordSet logRs,String content) {
        if(logRs==null) {
            return ;
        }
        logRs.call("warnWithLabels",content,new HashMap<String, String>(){{
            put("service",RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type","keylog");
        }});
    }

    public static void error(RecordSet logRs,String content) {
        if(logRs==null) {
            return ;
        }
        logRs.call("errorWithLabels",content,new HashMap<String, String>(){{
            put("service",RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type","keylog");
        }});
    }

    /**
     * Like error, but passes reductionKey ahead of the content and forwards args after the labels;
     * how entries that share a key are reduced is up to the called method.
     */
    public static void errorReductionByKey(RecordSet logRs,String reductionKey,String content,Object... args) {
        if(logRs==null) {
            return ;
        }
        logRs.call("errorWithLabelsReductionByKey",reductionKey,content,new HashMap<String, String>(){{
            put("service",RuleEngineConstant.CURRENT_SERVICE_NAME);
            put("replica",RuleEngineConstant.CURRENT_REPLICA_NAME);
            put("type","keylog");
        }},args);
    }
}
