/*
 * Sends throttled log lines to Loki. A line is dropped if its reduction key was already pushed
 * within the last 60 seconds. The single-label methods check the level gate and build a one-entry
 * label map, then call the map-taking methods. All paths end in pushLokiReductionByKey. That
 * method uses three static structures on LokiLog: the set of enabled levels, the
 * key-to-last-push-time map and the label-to-stream cache. Methods without a reduction key use the
 * unformatted message template as the key.
 */
package com.lanrilor.iiot.apps.base.model.loki;

import com.lanrilor.iiot.apps.base.common.loki.ILogStream;
import com.lanrilor.iiot.apps.base.common.loki.Labels;
import com.lanrilor.iiot.apps.base.common.loki.TinyLoki;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_log_loki", parent = "iiot_log_loki",
        displayName = "loki降频日志操作模型",
        type = Model.ModelType.Data)
public class LokiLogReduction extends BaseModel<LokiLogReduction> {
    /**
     * Only used to report push failures. A failed Loki push never reaches the caller as an
     * exception.
     */
    private static final Logger logger = LoggerFactory.getLogger(LokiLogReduction.class);

    /**
     * 日志降频，相同的日志内容 一分钟内只发送一次
     * @param rs
     * @param logMessage
     * @param args
     */
    public void traceReductionByKey(RecordSet rs, String reductionKey, String logMessage, String labelName, String labelValue, Object... args) {
        // A null level set disables all logging. The level is checked again in
        // pushLokiReductionByKey, so this early return only saves building the label map.
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("trace")) return; //跳过记录
        // A fresh map per call, because the push step adds a "level" entry to whatever map it
        // receives.
        Map<String, String> labels = new HashMap<>();
        // A label is added only when both name and value are non-blank, so a half-given label is
        // ignored rather than sent with an empty side.
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        traceWithLabelsReductionByKey(rs, reductionKey, logMessage, labels, args);
    }

    public void debugReductionByKey(RecordSet rs, String reductionKey, String logMessage, String labelName, String labelValue, Object... args) {
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("debug")) return; //跳过记录
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        debugWithLabelsReductionByKey(rs, reductionKey, logMessage, labels, args);
    }

    public void infoReductionByKey(RecordSet rs, String reductionKey, String logMessage, String labelName, String labelValue, Object... args) {
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("info")) return; //跳过记录
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        infoWithLabelsReductionByKey(rs, reductionKey, logMessage, labels, args);
    }

    public void warnReductionByKey(RecordSet rs, String reductionKey, String logMessage, String labelName, String labelValue, Object... args) {
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("warn")) return; //跳过记录
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        warnWithLabelsReductionByKey(rs, reductionKey, logMessage, labels, args);
    }

    public void errorReductionByKey(RecordSet rs, String reductionKey, String logMessage, String labelName, String labelValue, Object... args) {
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("error")) return; //跳过记录
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        errorWithLabelsReductionByKey(rs, reductionKey, logMessage, labels, args);
    }



    /**
     * 日志降频，相同的日志内容 一分钟内只发送一次
     * @param rs
     * @param logMessage
     * @param args
     */

    public void traceReduction(RecordSet rs, String logMessage, String labelName, String labelValue, Object... args) {
        // The message is passed as both key and text. For example, "temp %s" logged with args 20
        // and then 21 counts as one key, and the second call within a minute is dropped.
        traceReductionByKey(rs, logMessage, logMessage, labelName, labelValue, args);
    }
    public void debugReduction(RecordSet rs, String logMessage,  String labelName, String labelValue, Object... args) {
        debugReductionByKey(rs, logMessage, logMessage, labelName, labelValue, args);
    }
    public void infoReduction(RecordSet rs, String logMessage, String labelName, String labelValue, Object... args) {
        infoReductionByKey(rs, logMessage, logMessage, labelName, labelValue, args);
    }
    public void warnReduction(RecordSet rs, String logMessage, String labelName, String labelValue, Object... args) {
        warnReductionByKey(rs, logMessage, logMessage, labelName, labelValue, args);
    }
    public void errorReduction(RecordSet rs, String logMessage, String labelName, String labelValue, Object... args) {
        errorReductionByKey(rs, logMessage, logMessage, labelName, labelValue, args);
    }

    /**
     * 日志降频：一分钟内相同的日志不发送第二遍，按照reductionKey是否相同判断，reductionKey为空时按日志内容判断
     * @param rs
     * @param logMessage
     * @param labels
     * @param args
     */
    public void traceWithLabelsReductionByKey(RecordSet rs, String reductionKey, String logMessage, Map<String, String> labels, Object... args) {
        // The caller's map is passed on unchanged, so after this call it holds a "level" entry. A
        // null map makes the later label put throw; that exception is caught and logged, and
        // nothing is sent.
        pushLokiReductionByKey("trace",reductionKey, logMessage, labels, null, args);
    }
    public void debugWithLabelsReductionByKey(RecordSet rs, String reductionKey, String logMessage, Map<String, String> labels, Object... args) {
        pushLokiReductionByKey("debug", reductionKey, logMessage, labels, null, args);
    }
    public void infoWithLabelsReductionByKey(RecordSet rs, String reductionKey,  String logMessage, Map<String, String> labels, Object... args) {
        pushLokiReductionByKey("info", reductionKey, logMessage, labels, null, args);
    }
    public void warnWithLabelsReductionByKey(RecordSet rs, String reductionKey, String logMessage, Map<String, String> labels, Object... args) {
        pushLokiReductionByKey("warn", reductionKey,  logMessage, labels, null, args);
    }
    public void errorWithLabelsReductionByKey(RecordSet rs, String reductionKey, String logMessage, Map<String, String> labels, Object... args) {
        pushLokiReductionByKey("error", reductionKey, logMessage, labels, null, args);
    }



    /**
     * 日志降频：一分钟内相同的日志不发送第二遍，按照日志内容是否相同判断
     * @param rs
     * @param logMessage
     * @param labels
     * @param args
     */

    public void traceWithLabelsReduction(RecordSet rs, String logMessage, Map<String, String> labels, Object... args) {
        // Reduction by content only. The template, not the formatted text, decides whether two
        // calls count as the same.
        pushLokiReduction("trace", logMessage, labels, null, args);
    }
    public void debugWithLabelsReduction(RecordSet rs, String logMessage, Map<String, String> labels, Object... args) {
        pushLokiReduction("debug", logMessage, labels, null, args);
    }
    public void infoWithLabelsReduction(RecordSet rs, String logMessage, Map<String, String> labels, Object... args) {
        pushLokiReduction("info", logMessage, labels, null, args);
    }
    public void warnWithLabelsReduction(RecordSet rs, String logMessage, Map<String, String> labels, Object... args) {
        pushLokiReduction("warn", logMessage, labels, null, args);
    }
    public void errorWithLabelsReduction(RecordSet rs, String logMessage, Map<String, String> labels, Object... args) {
        pushLokiReduction("error", logMessage, labels, null, args);
    }



    /**
     * 推送信息到Loki
     *
     * @param level
     * @param logMessage
     * @param labels
     * @param timestamp
     * @param args
     */
    private void pushLokiReduction(String level, String logMessage, Map<String, String> labels, Long timestamp,Object... args) {
        // An explicit timestamp would skip throttling, but every public caller passes null.
        pushLokiReductionByKey(level, logMessage, logMessage, labels, timestamp, args);
    }


    /**
     * 推送信息到Loki
     *
     * @param level
     * @param reductionKey
     * @param logMessage
     * @param labels
     * @param timestamp
     * @param args
     */
    private void pushLokiReductionByKey(String level,String reductionKey, String logMessage, Map<String, String> labels, Long timestamp,Object... args) {
        // Repeats the level gate so that the map-taking methods, which skip the per-level check,
        // still respect the enabled levels.
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains(level)) return; //跳过记录
        long currentTs = System.currentTimeMillis(),lastPushTs = 0;
        // A blank key falls back to the message template, so a null or whitespace key still
        // throttles by content.
        if(StringUtils.isBlank(reductionKey)){
            reductionKey = logMessage;
        }
        // Only untimestamped pushes are throttled. A push with an explicit time neither reads nor
        // updates the last-push map.
        if(Objects.isNull(timestamp) && LokiLog.messageMap.containsKey(reductionKey)){
            lastPushTs = LokiLog.messageMap.get(reductionKey);
            // Uses strict greater-than. If the last push was at 1,000,000 ms, a call at 1,030,000
            // is dropped because 1,060,000 is greater. A call at exactly 1,060,000 passes and
            // becomes the new last-push time.
            if((lastPushTs + 60 * 1000L) > currentTs) return; //通过内容降频，相同的内容发送间隔需要超过60s
        }

        // The time is recorded before sending. If the send below fails, the key still counts as
        // pushed, and repeats within the next minute are dropped.
        if(Objects.isNull(timestamp)){
            LokiLog.messageMap.put(reductionKey, currentTs);
        }

        try {
            // The level becomes a label, so each level of the same label set gets its own stream
            // in the cache.
            if (StringUtils.isNotBlank(level))
                labels.put("level", level);
            // The built Labels value is the cache key. Identical label maps must give equal Labels
            // for an existing stream to be reused.
            Labels label = TinyLoki.verbose().l(labels);
            ILogStream stream = LokiLog.streams.get(label);
            // On a cache miss the stream is created through the controller and kept for later
            // calls with the same labels.
            if (stream == null) {
                stream = LokiLog.logController.createStream(label);
                LokiLog.streams.put(label, stream);
            }
            // Formatting happens only when arguments are given. A template containing "%" with no
            // args is sent verbatim instead of going through String.format.
            String message = (args == null || args.length == 0) ? logMessage : String.format(logMessage, args);
            // A zero timestamp is treated like none and logs without an explicit time.
            if(Objects.isNull(timestamp) || timestamp == 0L){
                stream.log(message);
            } else {
                stream.log(timestamp, message);
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace. The call returns
            // normally even when sending fails.
            logger.error("Loki日志记录失败：" + e.getMessage());
        }
    }
}
