/*
 * Logging model that turns per-level calls with an optional single label into calls on label-map
 * variants, one per level. It also exposes a log range query, a log count and a configuration
 * address lookup as method services. Each level method builds a fresh label map and fills it only
 * when both key and value are non-blank. It then passes the same record set, message and map to
 * its WithLabels counterpart.
 */
package com.lanrilor.iiot.apps.base.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志基础功能模型
 */
@SDK.Model(name = "iiot_log_loki", displayName = "loki日志操作基础模型", type = SDK.Model.ModelType.Data)
public class BaseLog extends Model {

    /**
     * 支持按级别写入日志
     */
    public void trace(RecordSet rs, String message, String labelKey, String labelValue) {
        // A new map is made on each call, so no labels carry over between calls, and the delegate
        // gets an empty map rather than null.
        Map<String, String> labels = new HashMap<>();
        // Both parts must be non-blank: key "device" with value " " adds nothing, so the message
        // goes on with no labels.
        if (StringUtils.isNotBlank(labelKey) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelKey, labelValue);
        }
        // Calls through dynamic dispatch, so a subclass that overrides traceWithLabels also
        // changes what trace does.
        traceWithLabels(rs, message, labels);
    }

    /**
     * Same guard and delegation as trace, ending in debugWithLabels.
     */
    public void debug(RecordSet rs, String message, String labelKey, String labelValue) {
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelKey) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelKey, labelValue);
        }
        debugWithLabels(rs, message, labels);
    }

    public void info(RecordSet rs, String message, String labelKey, String labelValue) {
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelKey) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelKey, labelValue);
        }
        infoWithLabels(rs, message, labels);
    }

    public void warn(RecordSet rs, String message, String labelKey, String labelValue) {
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelKey) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelKey, labelValue);
        }
        warnWithLabels(rs, message, labels);
    }

    public void error(RecordSet rs, String message, String labelKey, String labelValue) {
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelKey) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelKey, labelValue);
        }
        errorWithLabels(rs, message, labels);
    }

    /**
     * Every level method funnels into one of these, so when reached that way the map holds at most
     * one entry.
     */
    public void traceWithLabels(RecordSet rs, String message, Map<String, String> labels) {
    }

    public void debugWithLabels(RecordSet rs, String message, Map<String, String> labels) {
    }

    public void infoWithLabels(RecordSet rs, String message, Map<String, String> labels) {
    }

    public void infoWithTimestamp(RecordSet rs, Long timestamp, String message, Map<String, String> labels) {
    }

    /**
     * Messages arrive as maps of field names to values, and one label map covers the whole batch.
     */
    public void infoBatch(RecordSet rs, List<Map<String, Object>> messages, Map<String, String> labels) {
    }

    public void warnWithLabels(RecordSet rs, String message, Map<String, String> labels) {
    }

    public void errorWithLabels(RecordSet rs, String message, Map<String, String> labels) {
    }


    /**
     * Label filter values are typed Object here but String in queryCount, so a filter map cannot
     * be passed between the two unchanged.
     */
    @SDK.MethodService(description = "日志查询")
    public Object queryRange(RecordSet rs, Map<String, Object> labels, Long start, Long end, Long limit, String direction, String line) {
        return "";
    }

    @SDK.MethodService(description = "日志条数")
    public long queryCount(RecordSet rs, Map<String, String> labels, Long start, Long end, Long limit, String direction, String line) {
        return 0L;
    }

    @SDK.MethodService(description = "获取loki配置地址")
    public String getLokiUrl(RecordSet rs) {
        return "";
    }
}
