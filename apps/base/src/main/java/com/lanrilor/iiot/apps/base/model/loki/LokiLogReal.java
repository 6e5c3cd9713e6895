/*
 * Real-time counterpart of LokiLog's push path, sharing that class's static logLevels set, streams
 * cache and logController, so LokiLog.updateLogLevels governs these methods too. Unlike LokiLog it
 * has no repeat throttle, and it always hands the stream an explicit timestamp through logReal. It
 * tries a single entry up to five times, while a batch gets one attempt on a fresh stream.
 */
package com.lanrilor.iiot.apps.base.model.loki;

import com.lanrilor.iiot.apps.base.common.loki.ILogStream;
import com.lanrilor.iiot.apps.base.common.loki.Labels;
import com.lanrilor.iiot.apps.base.common.loki.TinyLoki;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_log_loki",parent = "iiot_log_loki", displayName = "loki实时日志操作模型", type = Model.ModelType.Data)
public class LokiLogReal extends BaseModel<LokiLogReal> {
    private static final Logger logger = LoggerFactory.getLogger(LokiLogReal.class);

    /**
     * trace追踪级别日志模型
     * @param rs
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void traceReal(RecordSet rs,String logMessage,String labelName,String labelValue){
        // Every single-label entry point in this class except errorReal is gated on "debug" being
        // enabled, whatever its own level. pushLokiReal then also checks the actual level.
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("debug")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        traceWithLabelsReal(rs,logMessage,labels);
    }

    /**
     * debug调试级别日志模型
     * @param rs
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void debugReal(RecordSet rs,String logMessage,String labelName,String labelValue){
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("debug")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        debugWithLabelsReal(rs,logMessage,labels);

    }

    /**
     * info信息级别日志记录
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void infoReal(RecordSet rs,String logMessage,String labelName,String labelValue){
        // With only "info" enabled this returns, so infoReal logs nothing; with {"debug","info"}
        // the entry reaches pushLokiReal and passes its info check there.
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("debug")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        infoWithLabelsReal(rs,logMessage,labels);

    }

    /**
     * warn警告级别日志记录
     * @param rs
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void warnReal(RecordSet rs,String logMessage,String labelName,String labelValue){
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("debug")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        warnWithLabelsReal(rs,logMessage,labels);

    }

    /**
     * error错误级别日志记录
     * @param rs
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void errorReal(RecordSet rs,String logMessage,String labelName,String labelValue){
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains("error")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        errorWithLabelsReal(rs,logMessage,labels);

    }

    /**
     * 日志记录各个级别的方法，可在日志消息模板中直接调用
     * @param logMessage 日志信息
     * @param labels 附加标签信息
     */
    public void traceWithLabelsReal(RecordSet rs,String logMessage,Map<String,String> labels){
        // Called directly, these skip the debug gate of the single-label methods and are filtered
        // only by their own level in pushLokiReal.
        pushLokiReal("trace",logMessage,labels,null);
    }
    public void debugWithLabelsReal(RecordSet rs,String logMessage,Map<String,String> labels){
        pushLokiReal("debug",logMessage,labels,null);
    }
    public void infoWithLabelsReal(RecordSet rs,String logMessage,Map<String,String> labels){
        pushLokiReal("info",logMessage,labels,null);
    }
    public void warnWithLabelsReal(RecordSet rs,String logMessage,Map<String,String> labels){
        pushLokiReal("warn",logMessage,labels,null);
    }
    public void errorWithLabelsReal(RecordSet rs,String logMessage,Map<String,String> labels){
        pushLokiReal("error",logMessage,labels,null);
    }

    /**
     * info级别日志记录方法，可在日志消息模板中直接调用(带时间戳)
     * @param logMessage 日志信息
     * @param labels 附加标签信息
     */
    public void infoWithTimestampReal(RecordSet rs,Long timestamp,String logMessage, Map<String,String> labels){
        // A null or 0 timestamp is replaced by the current time inside pushLokiReal.
        pushLokiReal("info",logMessage,labels,timestamp);
    }

    /**
     * 批量记录info级别日志
     * @param messages 日志信息列表，案例：[{"time":165393837884,"message":"aaa"}]
     * @param labels 附加标签信息
     */
    public void infoBatchReal(RecordSet rs,List<Map<String,Object>> messages, Map<String,String> labels){
        pushLokiBatchReal("info",messages,labels);
    }

    /**
     * 推送Loki日志
     * @param level 日志级别
     * @param logMessage 日志主体信息
     * @param labels 附加标签信息
     * @param timestamp 日志记录时间戳
     */
    private void pushLokiReal(String level,String logMessage,Map<String,String> labels,Long timestamp){
        // Same exact-string level gate as LokiLog.pushLoki, but no throttle follows, so identical
        // messages are all sent.
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains(level)){
            return;
        }

        // The worst case is five attempts with four 200 ms pauses, about 800 ms of sleeping on the
        // calling thread before the entry is given up.
        int maxAttempts = 5;  // 最大重试次数
        int attempt = 0;
        while (attempt < maxAttempts) {
            try {
                attempt++;

                // 组装标签
                if(StringUtils.isNotBlank(level)){
                    // Writing the level again on a retry is harmless since key and value are
                    // unchanged; the caller's map is modified and must be mutable.
                    labels.put("level",level);
                }
                Labels label = TinyLoki.verbose().l(labels);
                // The cache is LokiLog's, so a stream created there for equal labels is reused
                // here, and the reverse.
                ILogStream stream = LokiLog.streams.get(label);
                if(stream == null){
                    stream = LokiLog.logController.createStream(label);
                    LokiLog.streams.put(label,stream);
                }

                // The time is taken inside the loop, so without a caller timestamp a retried entry
                // carries the time of the attempt that succeeds, not of the first try.
                long ts = (timestamp == null || timestamp == 0) ? System.currentTimeMillis() : timestamp;
                stream.logReal(ts, logMessage);

                if (attempt > 1) {
                    logger.info("Loki日志记录成功，第{}次重试", attempt);
                }
                return;  // 成功退出循环
            } catch (Exception e) {
                logger.warn("Loki日志记录失败，第{}次失败: ", attempt, e);
                // After the fifth failure the loop ends because attempt equals maxAttempts, and no
                // exception reaches the caller.
                if (attempt >= maxAttempts) {
                    logger.error("Loki日志记录失败5次：", e);
                } else {
                    try {
                        Thread.sleep(200);  // 等待一段时间后重试
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored for the caller and retrying stops, so
                        // this entry is dropped.
                        Thread.currentThread().interrupt();
                        logger.error("重试等待被中断", ie);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 批量数据推送loki方法
     * @param level
     * @param messages
     * @param labels
     */
    private void pushLokiBatchReal(String level,List<Map<String,Object>> messages, Map<String,String> labels){
        // No retries here: any failure, including an item without "time" or "message", is logged
        // once, and items already written stay sent.
        if(Objects.isNull(LokiLog.logLevels) || !LokiLog.logLevels.contains(level)){
            return;
        }

        try {
            // 调用Loki日志记录方法
            if(StringUtils.isNotBlank(level)){
                labels.put("level",level);
            }
            // A new stream is created on each call and is not put into the shared cache.
            ILogStream stream = LokiLog.logController.createStream(TinyLoki.verbose().l(labels));
            for(Map<String,Object> messageItem : messages){
                stream.logReal(Long.parseLong(messageItem.get("time").toString()),messageItem.get("message").toString());
            }
        }catch (Exception e){
            logger.error("Loki日志记录失败：" + e.getMessage());
        }
    }
}
