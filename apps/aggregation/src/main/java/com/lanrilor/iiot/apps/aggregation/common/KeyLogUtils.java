/*
 * Forwards key log messages to a logging record set, tagging each message with the labels service,
 * replica and type=keylog. Each method returns at once when the record set is null, so a null
 * record set switches key logging off for that call. The plain methods call the record set's
 * WithLabels method for their level. The Reduction variants call the WithLabelsReduction method
 * instead and pass their extra arguments along.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {
    public static void debug(RecordSet logRs,String content){
        if(logRs==null){
            return;
        }
        // A new label map is built on each call as an anonymous HashMap subclass. The service and
        // replica labels therefore take the static fields' values at call time, and are null until
        // those fields are set.
        logRs.call("debugWithLabels",content,new HashMap<String,String>(){
            {
                put("service",AggregationConstant.CURRENT_SERVICE_NAME);
                put("replica",AggregationConstant.CURRENT_REPLICA_NAME);
                put("type","keylog");
            }
        });
    }
    public static void info(RecordSet logRs,String content){
        if(logRs==null){
            return;
        }
        logRs.call("infoWithLabels",content,new HashMap<String,String>(){
            {
                put("service",AggregationConstant.CURRENT_SERVICE_NAME);
                put("replica",AggregationConstant.CURRENT_REPLICA_NAME);
                put("type","keylog");
            }
        });
    }
    public static void warn(RecordSet logRs,String content){
        if(logRs==null){
            return;
        }
        logRs.call("warnWithLabels",content,new HashMap<String,String>(){
            {
                put("service",AggregationConstant.CURRENT_SERVICE_NAME);
                put("replica",AggregationConstant.CURRENT_REPLICA_NAME);
                put("type","keylog");
            }
        });
    }
    public static void error(RecordSet logRs,String content){
        if(logRs==null){
            return;
        }
        logRs.call("errorWithLabels",content,new HashMap<String,String>(){
            {
                put("service",AggregationConstant.CURRENT_SERVICE_NAME);
                put("replica",AggregationConstant.CURRENT_REPLICA_NAME);
                put("type","keylog");
            }
        });
    }
    public static void debugReduction(RecordSet logRs,String content,Object... args){
        if(logRs==null){
            return;
        }
        // The whole varargs array is passed as one more argument after the label map.
        logRs.call("debugWithLabelsReduction",content,new HashMap<String,String>(){
            {
                put("service",AggregationConstant.CURRENT_SERVICE_NAME);
                put("replica",AggregationConstant.CURRENT_REPLICA_NAME);
                put("type","keylog");
            }
        },args);
    }
    public static void infoReduction(RecordSet logRs,String content,Object... args){
        if(logRs==null){
            return;
        }
        logRs.call("infoWithLabelsReduction",content,new HashMap<String,String>(){
            {
                put("service",AggregationConstant.CURRENT_SERVICE_NAME);
                put("replica",AggregationConstant.CURRENT_REPLICA_NAME);
                put("type","keylog");
            }
        },args);
    }
    public static void warnReduction(RecordSet logRs,String content,Object... args){
        if(logRs==null){
            return;
        }
        logRs.call("warnWithLabelsReduction",content,new HashMap<String,String>(){
            {
                put("service",AggregationConstant.CURRENT_SERVICE_NAME);
                put("replica",AggregationConstant.CURRENT_REPLICA_NAME);
                put("type","keylog");
            }
        },args);
    }
    public static void errorReduction(RecordSet logRs,String content,Object... args){
        if(logRs==null){
            return;
        }
        logRs.call("errorWithLabelsReduction",content,new HashMap<String,String>(){
            {
                put("service",AggregationConstant.CURRENT_SERVICE_NAME);
                put("replica",AggregationConstant.CURRENT_REPLICA_NAME);
                put("type","keylog");
            }
        },args);
    }
}
