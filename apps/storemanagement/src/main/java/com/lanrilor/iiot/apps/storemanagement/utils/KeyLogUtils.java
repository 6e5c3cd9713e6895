/*
 * Forwards key log messages to a RecordSet-backed logger by invoking a level-specific method by
 * name, and attaches the labels service, replica and type. Each level has a plain form that passes
 * content and labels, and a Reduction form that also passes trailing arguments. A null logRs makes
 * every method a silent no-op, so callers can log without checking whether a logger was supplied.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

/**
 * 关键日志打印工具类
 */
public class KeyLogUtils {
    /**
     * Sends content at debug level; info, warn and error below differ only in the method name they
     * call.
     */
    public static void debug(RecordSet logRs, String content) {
        // Returns before building the label map, so a missing logger skips all work.
        if (logRs == null) {
            return;
        }
        // The target method is chosen by a string, so a misspelt name is not caught at compile
        // time.
        logRs.call("debugWithLabels",
                content,
                new HashMap<String, String>() {
                    {
                        // The anonymous HashMap subclass fills itself in an instance initializer;
                        // a fresh map is built on every call and holds the current service and
                        // replica names from StoreConstant.
                        put("service", StoreConstant.CURRENT_SERVICE_NAME);
                        put("replica", StoreConstant.CURRENT_REPLICA_NAME);
                        // The type label is the same fixed value in all eight methods.
                        put("type", "keylog");
                    }
                });
    }

    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels",
                content,
                new HashMap<String, String>() {
                    {
                        put("service", StoreConstant.CURRENT_SERVICE_NAME);
                        put("replica", StoreConstant.CURRENT_REPLICA_NAME);
                        put("type", "keylog");
                    }
                });
    }

    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels",
                content,
                new HashMap<String, String>() {
                    {
                        put("service", StoreConstant.CURRENT_SERVICE_NAME);
                        put("replica", StoreConstant.CURRENT_REPLICA_NAME);
                        put("type", "keylog");
                    }
                });
    }

    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels",
                content,
                new HashMap<String, String>() {
                    {
                        put("service", StoreConstant.CURRENT_SERVICE_NAME);
                        put("replica", StoreConstant.CURRENT_REPLICA_NAME);
                        put("type", "keylog");
                    }
                });
    }

    /**
     * Reduction variants pass content, labels and args to a WithLabelsReduction method. args is
     * forwarded unchanged, and a call with no trailing arguments supplies a zero-length array.
     */
    public static void debugReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("debugWithLabelsReduction",
                content,
                new HashMap<String, String>() {
                    {
                        put("service", StoreConstant.CURRENT_SERVICE_NAME);
                        put("replica", StoreConstant.CURRENT_REPLICA_NAME);
                        put("type", "keylog");
                    }
                },
                args);
    }

    public static void infoReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabelsReduction",
                content,
                new HashMap<String, String>() {
                    {
                        put("service", StoreConstant.CURRENT_SERVICE_NAME);
                        put("replica", StoreConstant.CURRENT_REPLICA_NAME);
                        put("type", "keylog");
                    }
                },
                args);
    }

    public static void warnReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabelsReduction",
                content,
                new HashMap<String, String>() {
                    {
                        put("service", StoreConstant.CURRENT_SERVICE_NAME);
                        put("replica", StoreConstant.CURRENT_REPLICA_NAME);
                        put("type", "keylog");
                    }
                },
                args);
    }

    /**
     * Last of the Reduction forms; like the others, it returns early on a null logRs without
     * touching args.
     */
    public static void errorReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabelsReduction",
                content,
                new HashMap<String, String>() {
                    {
                        put("service", StoreConstant.CURRENT_SERVICE_NAME);
                        put("replica", StoreConstant.CURRENT_REPLICA_NAME);
                        put("type", "keylog");
                    }
                },
                args);
    }
}
