/*
 * Forwards key log messages to a log record set's labelled logging methods, with one static method
 * per level. Each method returns at once when the record set is null. Otherwise it calls the
 * method named after its level, passing the message and a fresh label map of service, replica and
 * type keylog. The Reduction variants also pass their extra arguments as a final parameter and
 * call the matching Reduction method. Label values are read from AccessConstant at call time, so
 * they stay null until Startup sets them.
 */
package com.lanrilor.iiot.apps.access.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

/**
 * 此工具类用于输出一些重要信息，
 * 以便于查询app执行情况
 */
public class KeyLogUtils {

    /**
     * 对引擎的logger.debug做了重写，以便于以子系统的标签输出日志
     */
    public static void debug(RecordSet logRs, String content) {
        // Startup passes its static logRs, which is null until startUp looks it up, so calls made
        // before that are dropped without error.
        if (logRs == null) {
            return;
        }
        // A new anonymous HashMap subclass is built on every call, so the labels reflect the
        // current AccessConstant values rather than values captured once.
        logRs.call("debugWithLabels", content, new HashMap<String, String>() {{
            // 服务名
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            // 服务之下节点的名称
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            // 日志的类型，该日志输出后，将区分标签以便于在loki中搜素到
            put("type", "keylog");
        }});
    }

    /**
     * 对引擎的logger.info做了重写，以便于以子系统的标签输出日志
     */
    public static void info(RecordSet logRs, String content) {
        // Same guard and labels as debug; only the name of the called method differs.
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>() {{
            // 服务名
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            // 服务之下节点的名称
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            // 日志的类型，该日志输出后，将区分标签以便于在loki中搜素到
            put("type", "keylog");
        }});
    }

    /**
     * 对引擎的logger.warn做了重写，以便于以子系统的标签输出日志
     */
    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>() {{
            // 服务名
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            // 服务之下节点的名称
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            // 日志的类型，该日志输出后，将区分标签以便于在loki中搜素到
            put("type", "keylog");
        }});
    }

    /**
     * 对引擎的logger.error做了重写，以便于以子系统的标签输出日志
     */
    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>() {{
            // 服务名
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            // 服务之下节点的名称
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            // 日志的类型，该日志输出后，将区分标签以便于在loki中搜素到
            put("type", "keylog");
        }});
    }

    /**
     * 对引擎的logger.debug做了重写，以便于以子系统的标签输出日志
     */
    public static void debugReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // The varargs array is forwarded whole as the last argument, after the label map.
        logRs.call("debugWithLabelsReduction", content, new HashMap<String, String>() {{
            // 服务名
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            // 服务之下节点的名称
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            // 日志的类型，该日志输出后，将区分标签以便于在loki中搜素到
            put("type", "keylog");
        }}, args);
    }

    /**
     * 对引擎的logger.info做了重写，以便于以子系统的标签输出日志
     */
    public static void infoReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // Same as debugReduction except for the target method; when no extras are given, an empty
        // args array is still passed.
        logRs.call("infoWithLabelsReduction", content, new HashMap<String, String>() {{
            // 服务名
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            // 服务之下节点的名称
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            // 日志的类型，该日志输出后，将区分标签以便于在loki中搜素到
            put("type", "keylog");
        }}, args);
    }

    /**
     * 对引擎的logger.warn做了重写，以便于以子系统的标签输出日志
     */
    public static void warnReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabelsReduction", content, new HashMap<String, String>() {{
            // 服务名
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            // 服务之下节点的名称
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            // 日志的类型，该日志输出后，将区分标签以便于在loki中搜素到
            put("type", "keylog");
        }}, args);
    }

    /**
     * 对引擎的logger.error做了重写，以便于以子系统的标签输出日志
     */
    public static void errorReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // The error variants take no Throwable; callers such as Startup fold the exception into
        // content by string concatenation.
        logRs.call("errorWithLabelsReduction", content, new HashMap<String, String>() {{
            // 服务名
            put("service", AccessConstant.CURRENT_SERVICE_NAME);
            // 服务之下节点的名称
            put("replica", AccessConstant.CURRENT_REPLICA_NAME);
            // 日志的类型，该日志输出后，将区分标签以便于在loki中搜素到
            put("type", "keylog");
        }}, args);
    }
}
