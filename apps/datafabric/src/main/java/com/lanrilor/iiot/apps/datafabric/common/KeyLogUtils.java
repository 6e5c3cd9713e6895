/*
 * Forwards log text to a record set by calling a named method on it, at four levels, each with a
 * plain form and a "Reduction" form that also passes extra arguments. Every call attaches the same
 * three labels: the service and replica names from FabricConstant and a fixed type of "keylog". A
 * null record set makes each method return without doing anything, so callers can pass an absent
 * one.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    public static void debug(RecordSet logRs, String content) {
        // Checking here spares every call site its own null check.
        if (logRs == null) return;
        // A new label map is built on each call through an anonymous HashMap with an initializer
        // block, so the labels take the constant values current at call time.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {
            {
                put("service", FabricConstant.CURRENT_SERVICE_NAME);
                put("replica", FabricConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        });
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {
            {
                put("service", FabricConstant.CURRENT_SERVICE_NAME);
                put("replica", FabricConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        });
    }
    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {
            {
                put("service", FabricConstant.CURRENT_SERVICE_NAME);
                put("replica", FabricConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        });
    }
    /**
     * The four plain methods differ only in the method name called; the labels are identical.
     */
    public static void error(RecordSet logRs, String content) {
        if (logRs == null) return;
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {
            {
                put("service", FabricConstant.CURRENT_SERVICE_NAME);
                put("replica", FabricConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        });
    }
    /**
     * The args array is passed after the label map as the last argument; when none are given it is
     * an empty array.
     */
    public static void debugReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) return;
        logRs.call("debugWithLabelsReduction", content, new HashMap<String, String>() {
            {
                put("service", FabricConstant.CURRENT_SERVICE_NAME);
                put("replica", FabricConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        }, args);
    }

    public static void infoReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) return;
        logRs.call("infoWithLabelsReduction", content, new HashMap<String, String>() {
            {
                put("service", FabricConstant.CURRENT_SERVICE_NAME);
                put("replica", FabricConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        }, args);
    }
    public static void warnReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) return;
        logRs.call("warnWithLabelsReduction", content, new HashMap<String, String>() {
            {
                put("service", FabricConstant.CURRENT_SERVICE_NAME);
                put("replica", FabricConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        }, args);
    }
    /**
     * Same shape as error but calling the reduction method with args appended.
     */
    public static void errorReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) return;
        logRs.call("errorWithLabelsReduction", content, new HashMap<String, String>() {
            {
                put("service", FabricConstant.CURRENT_SERVICE_NAME);
                put("replica", FabricConstant.CURRENT_REPLICA_NAME);
                put("type", "keylog");
            }
        }, args);
    }

}
