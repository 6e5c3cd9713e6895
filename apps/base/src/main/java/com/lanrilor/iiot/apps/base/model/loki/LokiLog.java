/*
 * Loki logging model: the level methods build a label map, and the shared push path drops the
 * entry unless its level string is in the static logLevels set. It then suppresses repeats for 60
 * seconds, adds a level label and writes through an ILogStream. That stream is cached per label
 * set in the static streams map and created by the static logController. LokiLogReal reads the
 * same static set, cache and controller, so updateLogLevels governs both classes. queryRange and
 * queryCount build a LogQL query URL on LokiConstant.IIOT_LOKI_SEARCH_URL and send an HTTP GET,
 * and getLokiUrl reads the endpoint from system configuration.
 */
package com.lanrilor.iiot.apps.base.model.loki;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.base.common.loki.ILogStream;
import com.lanrilor.iiot.apps.base.common.loki.Labels;
import com.lanrilor.iiot.apps.base.common.loki.LogController;
import com.lanrilor.iiot.apps.base.common.loki.LokiConstant;
import com.lanrilor.iiot.apps.base.common.loki.TinyLoki;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_log_loki", displayName = "loki日志操作模型", type = Model.ModelType.Data)
public class LokiLog extends BaseModel<LokiLog> {
    private static final Logger logger = LoggerFactory.getLogger(LokiLog.class);

    /**
     * Label keys given to the query methods must match this label-name form; a failing key such as
     * "device-id" or "1abc" is skipped with no report.
     */
    private static final Pattern LABEL_NAME_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    // loki模型管理类
    public static LogController logController;

    // 记录类型哈希集合
    public static HashSet<String> logLevels = new HashSet<>();

    /**
     * 缓存信息
     */
    public static ConcurrentMap<String, Long> messageMap = new ConcurrentHashMap<>();

    /**
     * 缓存记录类
     */
    public static Map<Labels, ILogStream> streams = new ConcurrentHashMap<>();

    /**
     * Replaces the shared level set in place, and the match is exact, so "INFO" does not enable
     * "info". An empty list turns every level off here and in LokiLogReal. A null list throws only
     * after the set has been cleared.
     */
    @MethodService(description = "更新Loki记录日志的级别列表")
    public Boolean updateLogLevels(RecordSet rs,List<String> levels) {
        logLevels.clear();
        logLevels.addAll(levels);
        return true;
    }

    /**
     * trace追踪级别日志模型
     * @param rs
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void trace(RecordSet rs,String logMessage,String labelName,String labelValue){
        // This early check avoids building a label map for a disabled level; pushLoki checks again
        // because the WithLabels methods can be called directly.
        if(Objects.isNull(logLevels) || !logLevels.contains("trace")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        // The extra label is added only when both name and value are non-blank; otherwise the
        // entry carries just the level label.
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        traceWithLabels(rs,logMessage,labels);
    }

    /**
     * debug调试级别日志模型
     * @param rs
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void debug(RecordSet rs,String logMessage,String labelName,String labelValue){
        if(Objects.isNull(logLevels) || !logLevels.contains("debug")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        debugWithLabels(rs,logMessage,labels);

    }

    /**
     * info信息级别日志记录
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void info(RecordSet rs,String logMessage,String labelName,String labelValue){
        if(Objects.isNull(logLevels) || !logLevels.contains("info")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        infoWithLabels(rs,logMessage,labels);

    }

    /**
     * warn警告级别日志记录
     * @param rs
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void warn(RecordSet rs,String logMessage,String labelName,String labelValue){
        if(Objects.isNull(logLevels) || !logLevels.contains("warn")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        warnWithLabels(rs,logMessage,labels);

    }

    /**
     * error错误级别日志记录
     * @param rs
     * @param logMessage
     * @param labelName
     * @param labelValue
     */
    public void error(RecordSet rs,String logMessage,String labelName,String labelValue){
        if(Objects.isNull(logLevels) || !logLevels.contains("error")){
            return;
        }
        Map<String,String> labels = new HashMap<>();
        if(StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)){
            labels.put(labelName,labelValue);
        }
        errorWithLabels(rs,logMessage,labels);

    }

    /**
     * 日志记录各个级别的方法，可在日志消息模板中直接调用
     * @param logMessage 日志信息
     * @param labels 附加标签信息
     */
    public void traceWithLabels(RecordSet rs,String logMessage,Map<String,String> labels){
        // These variants pass a null timestamp, so their entries go through the 60-second repeat
        // throttle and the no-timestamp stream.log call.
        pushLoki("trace",logMessage,labels,null);
    }
    public void debugWithLabels(RecordSet rs,String logMessage,Map<String,String> labels){
        pushLoki("debug",logMessage,labels,null);
    }
    public void infoWithLabels(RecordSet rs,String logMessage,Map<String,String> labels){
        pushLoki("info",logMessage,labels,null);
    }
    public void warnWithLabels(RecordSet rs,String logMessage,Map<String,String> labels){
        pushLoki("warn",logMessage,labels,null);
    }
    public void errorWithLabels(RecordSet rs,String logMessage,Map<String,String> labels){
        pushLoki("error",logMessage,labels,null);
    }

    /**
     * info级别日志记录方法，可在日志消息模板中直接调用(带时间戳)
     * @param logMessage 日志信息
     * @param labels 附加标签信息
     */
    @MethodService(description = "infoWithTimestamp")
    public void infoWithTimestamp(RecordSet rs,Long timestamp,String logMessage, Map<String,String> labels){
        // A non-null timestamp skips the repeat throttle and leaves messageMap untouched; a
        // timestamp of 0 also skips the throttle but is then written without a timestamp, like a
        // null one.
        pushLoki("info",logMessage,labels,timestamp);
    }

    /**
     * 批量记录info级别日志
     * @param messages 日志信息列表，案例：[{"time":165393837884,"message":"aaa"}]
     * @param labels 附加标签信息
     */
    public void infoBatch(RecordSet rs,List<Map<String,Object>> messages, Map<String,String> labels){
        pushLokiBatch("info",messages,labels);
    }

    /**
     * 推送Loki日志
     * @param level 日志级别
     * @param logMessage 日志主体信息
     * @param labels 附加标签信息
     * @param timestamp 日志记录时间戳
     */
    private void pushLoki(String level,String logMessage,Map<String,String> labels,Long timestamp){
        // A disabled level returns here, before any throttle state is read or written.
        if(Objects.isNull(logLevels) || !logLevels.contains(level)){
            return;
        }
        long currentTs = System.currentTimeMillis();

        // 降频处理
        String throttleKey = level + "|" + labels + "|" + logMessage;
        // The key uses the labels before the level entry is added, e.g. info, {device=a}, "x"
        // gives "info|{device=a}|x". A repeat is dropped while last send + 60,000 ms is later than
        // now: sent at 1,000,000, a repeat at 1,030,000 is dropped (1,060,000 > 1,030,000), and
        // one at 1,060,000 goes out.
        if(Objects.isNull(timestamp) && messageMap.containsKey(throttleKey)){
            Long lastSendTs = messageMap.get(throttleKey);
            if(!Objects.isNull(lastSendTs) && (lastSendTs + 1000 * 60) > currentTs){
                logger.info("Loki日志记录降频：【" + logMessage + "】在60s内已发送过，不再发送");
                return ;
            }
        }
        // 更新记录时间
        if(Objects.isNull(timestamp)){
            // The send time is stored before the write is tried, so a write that fails still
            // suppresses the same message for the next 60 seconds.
            messageMap.put(throttleKey,currentTs);
        }

        try{
            // 调用Loki日志记录方法
            if(StringUtils.isNotBlank(level)){
                // This writes into the caller's map, so the map must be mutable; an immutable map
                // throws here and the entry ends as a logged failure. The level label also makes
                // each level its own stream.
                labels.put("level",level);
            }
            Labels label = TinyLoki.verbose().l(labels);
            // On a cache miss a stream is created and stored, so later entries with equal labels,
            // from this class or LokiLogReal, reuse it.
            ILogStream stream = streams.get(label);
            if(stream == null){
                stream = logController.createStream(label);
                streams.put(label,stream);
            }
            if(timestamp == null || timestamp == 0){
                stream.log(logMessage);
            }else{
                stream.log(timestamp,logMessage);
            }
        }catch (Exception e){
            logger.error("Loki日志记录失败：" + e.getMessage());
        }
    }

    /**
     * 批量数据推送loki方法
     * @param level
     * @param messages
     * @param labels
     */
    private void pushLokiBatch(String level,List<Map<String,Object>> messages, Map<String,String> labels){
        // Batch pushes skip the throttle and the stream cache, creating a fresh stream on every
        // call.
        if(Objects.isNull(logLevels) || !logLevels.contains(level)){
            return;
        }

        try {
            // 调用Loki日志记录方法
            if(StringUtils.isNotBlank(level)){
                labels.put("level",level);
            }
            ILogStream stream = logController.createStream(TinyLoki.verbose().l(labels));
            for(Map<String,Object> messageItem : messages){
                // Each item needs a "time" whose text parses as a long and a non-null "message". A
                // bad item throws, the catch logs it, items after it are not sent, and earlier
                // ones stay sent.
                stream.log(Long.parseLong(messageItem.get("time").toString()),messageItem.get("message").toString());
            }
        }catch (Exception e){
            logger.error("Loki日志记录失败：" + e.getMessage());
        }
    }

    /**
     * 通过loki的search查询日志
     * @param labels loki标签
     * @param start 开始时间时间戳
     * @param end 结束时间时间戳
     * @param limit 最大查询记录条数
     * @param direction 方向，forward或者backward
     * @param line 过滤内容
     */
    @MethodService(description = "loki日志查询")
    public Object queryRange(RecordSet rs,Map<String,Object> labels, Long start,Long end,Long limit,String direction, String line) {
        // Builds
        // base?query={k=%22v%22,k2=~%22a|b%22}|=%22x%22&limit=..&start=..&end=..&direction=..,
        // with values escaped by encodeLogQLString. A 200 reply returns the parsed top-level data
        // object, another status returns the raw body text, and any exception returns an empty
        // string.
        try {
            // 拼接查询地址
            StringBuilder urlBuilder = new StringBuilder(LokiConstant.IIOT_LOKI_SEARCH_URL + "?");
            // 解析label参数
            urlBuilder.append("query={");
            for (Map.Entry<String, Object> entry : labels.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if(key == null || !LABEL_NAME_PATTERN.matcher(key).matches()){
                    continue;
                }
                // String values give an exact match and List values a regex alternation: ["a","b"]
                // becomes key=~"a|b". Values of any other type are skipped.
                if(value instanceof String){
                    urlBuilder.append(key)
                            .append("=%22")
                            .append(encodeLogQLString((String) value))
                            .append("%22,");
                }else if(value instanceof List){
                    // The list elements must be strings; another element type fails during the
                    // join and the method returns an empty string.
                    List<String> values = (List<String>) value;
                    String joinStr = String.join("|", values);
                    urlBuilder.append(key)
                            .append("=~%22")
                            .append(encodeLogQLString(joinStr))
                            .append("%22,");
                }
            }
            // 移除最后一个逗号
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
            urlBuilder.append("}");
            // 解析line筛选参数
            if(StringUtils.isNotBlank(line)){
                // Each comma-separated piece becomes its own |= filter, so a line must contain
                // every piece: "err,timeout" yields |="err"|="timeout".
                String[] lines = line.split(",");
                for(String lineItem : lines){
                    urlBuilder.append("|=").append("%22").append(encodeLogQLString(lineItem)).append("%22");
                }
            }
            // 限制条数
            if(limit == null || limit == 0 || limit > 5000){
                // Null, 0 or anything above 5000 becomes 5000, e.g. 8000 gives 5000; values from 1
                // to 5000 pass through unchanged.
                limit = 5000L;
            }
            urlBuilder.append("&limit=").append(limit);
            // 解析时间范围及方向参数
            if(start != null){
                urlBuilder.append("&start=").append(start);
            }
            if(end != null){
                urlBuilder.append("&end=").append(end);
            }
            if(direction != null && (!direction.equals(""))){
                urlBuilder.append("&direction=").append(urlEncode(direction));
            }

            // 创建HttpGet请求
            HttpRequest request = HttpRequest.get(urlBuilder.toString());
            // 执行请求
            HttpResponse response = request.execute();
            // 解析响应报文
            int responseCode = response.getStatus();
            if(responseCode == 200){
                String responseBody = response.body();
                // 将JSON字符串中第一级的"data"字段解析为JSONObject
                JSONObject responseJson = JSONObject.parseObject(responseBody);
                return responseJson.getJSONObject("data");
            }else {
                System.out.println("HTTP GET request failed with response code: " + responseCode);
            }
            return response.body();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds the same query as queryRange, except that empty lists are skipped and the line filter
     * is used whole. It then sums the sizes of every result stream's values array. A non-200
     * status throws AppException inside the try, so it, like any other failure, ends as a printed
     * stack trace and a count of 0.
     */
    @MethodService(description = "loki日志条数")
    public long queryCount(RecordSet rs,Map<String,String> labels, Long start,Long end,Long limit,String direction, String line) {
        try {
            // 拼接查询地址
            StringBuilder urlBuilder = new StringBuilder(LokiConstant.IIOT_LOKI_SEARCH_URL + "?");
            // 解析label参数
            urlBuilder.append("query={");
            for (Map.Entry<String, String> entry : labels.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if(key == null || !LABEL_NAME_PATTERN.matcher(key).matches()){
                    continue;
                }
                if(value instanceof String){
                    urlBuilder.append(key)
                            .append("=%22")
                            .append(encodeLogQLString((String) value))
                            .append("%22,");
                }else if(value instanceof List){
                    List<String> values = (List<String>) value;
                    if(Objects.isNull(values) || values.size() == 0){
                        continue;
                    }
                    String joinStr = String.join("|", values);
                    urlBuilder.append(key)
                            .append("=~%22")
                            .append(encodeLogQLString(joinStr))
                            .append("%22,");
                }
            }
            // 移除最后一个逗号
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
            urlBuilder.append("}");
            // 解析line筛选参数
            if(StringUtils.isNotBlank(line)){
                // Commas are not split here, so "err,timeout" matches that literal text.
                urlBuilder.append("|=").append("%22").append(encodeLogQLString(line)).append("%22");
            }
            // 限制条数
            if(limit == null || limit == 0 || limit > 5000){
                limit = 5000L;
            }
            urlBuilder.append("&limit=").append(limit);
            // 解析时间范围及方向参数
            if(start != null){
                urlBuilder.append("&start=").append(start);
            }
            if(end != null){
                urlBuilder.append("&end=").append(end);
            }
            if(direction != null && (!direction.equals(""))){
                urlBuilder.append("&direction=").append(urlEncode(direction));
            }

            // 创建HttpGet请求
            HttpRequest request = HttpRequest.get(urlBuilder.toString());
            // 执行请求
            HttpResponse response = request.execute();
            // 解析响应报文
            long count = 0;
            int responseCode = response.getStatus();
            if(responseCode == 200){
                String responseBody = response.body();
                // 将JSON字符串中第一级的"data"字段解析为JSONObject
                JSONObject responseJson = JSONObject.parseObject(responseBody);
                JSONObject dataJson = responseJson.getJSONObject("data");
                // 获取"result"数组
                JSONArray jsonArray = dataJson.getJSONArray("result");
                // 遍历数组做累计
                for(Object jsonObj : jsonArray){
                    JSONObject jsonObject = (JSONObject) jsonObj;
                    JSONArray logArray = jsonObject.getJSONArray("values");
                    // Each result entry is one stream with one values item per returned log line,
                    // e.g. two streams holding 3 and 4 values give a count of 7.
                    count += logArray.size();
                }
            }else {
                throw new AppException("获取日志条数异常：" + response.body());
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    @MethodService(description = "获取loki配置地址")
    public String getLokiUrl(RecordSet rs){
        // Looks up key iiot_loki_url through the iiot_system_configuration model; a blank or null
        // value throws AppException, so callers only ever receive a non-blank string.
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        String lokiUrl = (String) configRs.call("getByKey", "iiot_loki_url");
        if(StringUtils.isBlank(lokiUrl)){
            throw new AppException("缺少loki配置信息，请联系IOT平台进行处理");
        }
        return lokiUrl;
    }

    private static String encodeLogQLString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a "b\ becomes a \"b\\, which urlEncode turns into a%20%5C%22b%5C%5C.
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        return urlEncode(escaped);
    }

    private static String urlEncode(String value) {
        try {
            // URLEncoder writes a space as +, which is swapped for %20; a literal + was already
            // encoded as %2B and is not touched. Every Java platform must support UTF-8, so the
            // catch is not expected to run.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
