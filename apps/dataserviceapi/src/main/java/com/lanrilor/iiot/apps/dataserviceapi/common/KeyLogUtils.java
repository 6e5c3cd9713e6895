/*
 * Sends key log lines through a logging RecordSet, tagging each with service, replica and
 * type=keylog labels. Every method returns at once when the RecordSet is null. Otherwise it calls
 * the RecordSet method named for its level, in either the plain or the Reduction form, and the
 * Reduction forms also pass their extra arguments on. The service and replica labels are read from
 * DataServiceAPIConstant on each call, so they are null until set there.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

/**
 * 文件说明: 日志工具类
 */
public class KeyLogUtils {

    /**
     * 关键日志debug输出
     */
    public static void debug(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // A fresh label map is built on every call as an anonymous HashMap subclass; the method
        // name passed to call picks the log level.
        logRs.call("debugWithLabels",
            content,
            new HashMap<String, String>() {
                {
                    // Read at call time, so a later assignment to CURRENT_SERVICE_NAME or
                    // CURRENT_REPLICA_NAME shows up in later log lines.
                    put("service", DataServiceAPIConstant.CURRENT_SERVICE_NAME);
                    put("replica", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }
            });
    }

    /**
     * 关键日志info输出
     */
    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // Same labels as debug; only the method name differs, selecting info level.
        logRs.call("infoWithLabels",
            content,
            new HashMap<String, String>() {
                {
                    put("service", DataServiceAPIConstant.CURRENT_SERVICE_NAME);
                    put("replica", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }
            });
    }

    /**
     * 关键日志warn输出
     */
    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // Same labels; the method name selects warn level.
        logRs.call("warnWithLabels",
            content,
            new HashMap<String, String>() {
                {
                    put("service", DataServiceAPIConstant.CURRENT_SERVICE_NAME);
                    put("replica", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }
            });
    }

    /**
     * 关键日志error输出
     */
    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        // Same labels; the method name selects error level.
        logRs.call("errorWithLabels",
            content,
            new HashMap<String, String>() {
                {
                    put("service", DataServiceAPIConstant.CURRENT_SERVICE_NAME);
                    put("replica", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }
            });
    }

    /**
     * 关键日志debug输出 只专用于日志缩减
     */
    public static void debugReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // The Reduction forms call the method name with the Reduction suffix and hand the args
        // array on after the label map.
        logRs.call("debugWithLabelsReduction",
            content,
            new HashMap<String, String>() {
                {
                    put("service", DataServiceAPIConstant.CURRENT_SERVICE_NAME);
                    put("replica", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }
            },
            args);
    }

    /**
     * 关键日志info输出 只专用于日志缩减
     */
    public static void infoReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // Same as debugReduction, but the method name selects info level.
        logRs.call("infoWithLabelsReduction",
            content,
            new HashMap<String, String>() {
                {
                    put("service", DataServiceAPIConstant.CURRENT_SERVICE_NAME);
                    put("replica", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }
            },
            args);
    }

    /**
     * 关键日志warn输出 只专用于日志缩减
     */
    public static void warnReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // Same as debugReduction, but the method name selects warn level.
        logRs.call("warnWithLabelsReduction",
            content,
            new HashMap<String, String>() {
                {
                    put("service", DataServiceAPIConstant.CURRENT_SERVICE_NAME);
                    put("replica", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }
            },
            args);
    }

    /**
     * 关键日志error输出 只专用于日志缩减
     */
    public static void errorReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // Same as debugReduction, but the method name selects error level.
        logRs.call("errorWithLabelsReduction",
            content,
            new HashMap<String, String>() {
                {
                    put("service", DataServiceAPIConstant.CURRENT_SERVICE_NAME);
                    put("replica", DataServiceAPIConstant.CURRENT_REPLICA_NAME);
                    put("type", "keylog");
                }
            },
            args);
    }

}
