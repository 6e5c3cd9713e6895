/*
 * Sends key log messages to a log record set by calling a named method on it, with one static
 * helper per level. Each helper tags the message with the same three labels: the service name, the
 * replica name and type "keylog". The plain helpers pass finished text. The Reduction helpers pass
 * text containing {} placeholders together with the arguments, and the called method does the
 * formatting. Every helper returns at once when the record set is null, so callers can log without
 * checking whether a log stream exists.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    /**
     * 记录debug级别日志
     *
     * @param logRs DataStream-log
     * @param content 日志内容
     */
    public static void debug(RecordSet logRs, String content) {
        // A null record set means no log stream is attached, so the message is dropped silently
        // instead of raising an error.
        if (logRs == null) {
            return;
        }
        // The method name passed to call picks the level on the receiving side. The label map is
        // built anew on each call, so the service and replica names are read from ThingConstant at
        // logging time.
        logRs.call("debugWithLabels", content, new HashMap<String, String>(){{
            put("service", ThingConstant.CURRENT_SERVICE_NAME);
            put("replica", ThingConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    /**
     * 记录info级别日志
     *
     * @param logRs DataStream-log
     * @param content 日志内容
     */
    public static void info(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", content, new HashMap<String, String>(){{
            put("service", ThingConstant.CURRENT_SERVICE_NAME);
            put("replica", ThingConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    /**
     * 记录warn级别日志
     *
     * @param logRs DataStream-log
     * @param content 日志内容
     */
    public static void warn(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", content, new HashMap<String, String>(){{
            put("service", ThingConstant.CURRENT_SERVICE_NAME);
            put("replica", ThingConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    /**
     * 记录error级别日志
     *
     * @param logRs DataStream-log
     * @param content 日志内容
     */
    public static void error(RecordSet logRs, String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", content, new HashMap<String, String>(){{
            put("service", ThingConstant.CURRENT_SERVICE_NAME);
            put("replica", ThingConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }});
    }

    /**
     * 记录debug级别日志，支持{}占位符
     *
     * @param logRs DataStream-log
     * @param content 日志内容
     * @param args 日志占位符内容
     */
    public static void debugReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        // Unlike the plain helpers, this call passes a third argument: the whole args array after
        // the label map. The receiver therefore gets content, labels and arguments in that order,
        // and {} placeholders are filled on its side. For example, content "load {} of {}" with
        // args (3, 5) reaches the receiver unformatted.
        logRs.call("debugWithLabelsReduction", content, new HashMap<String, String>(){{
            put("service", ThingConstant.CURRENT_SERVICE_NAME);
            put("replica", ThingConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    /**
     * 记录info级别日志，支持{}占位符
     *
     * @param logRs DataStream-log
     * @param content 日志内容
     * @param args 日志占位符内容
     */
    public static void infoReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabelsReduction", content, new HashMap<String, String>(){{
            put("service", ThingConstant.CURRENT_SERVICE_NAME);
            put("replica", ThingConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    /**
     * 记录warn级别日志，支持{}占位符
     *
     * @param logRs DataStream-log
     * @param content 日志内容
     * @param args 日志占位符内容
     */
    public static void warnReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabelsReduction", content, new HashMap<String, String>(){{
            put("service", ThingConstant.CURRENT_SERVICE_NAME);
            put("replica", ThingConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }

    /**
     * 记录error级别日志，支持{}占位符
     *
     * @param logRs DataStream-log
     * @param content 日志内容
     * @param args 日志占位符内容
     */
    public static void errorReduction(RecordSet logRs, String content, Object... args) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabelsReduction", content, new HashMap<String, String>(){{
            put("service", ThingConstant.CURRENT_SERVICE_NAME);
            put("replica", ThingConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}, args);
    }
}
