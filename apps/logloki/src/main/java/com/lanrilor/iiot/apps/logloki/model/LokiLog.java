/*
 * Sends log lines to a Loki server and reads them back. The five level methods build a label map
 * of at most one entry and pass it through the matching *WithLabels method into pushLoki. pushLoki
 * drops the call unless its level is in the shared static logLevels set, adds a "level" label, and
 * writes through a stream obtained from the static logController; if that controller is still
 * unset when a push runs, the exception is caught and only logged. queryRange and queryCount turn
 * a label map into a LogQL selector, URL-encode it into a GET against
 * LokiConstant.IIOT_LOKI_SEARCH_URL, and return the response's data object or the number of
 * returned entries.
 */
package com.lanrilor.iiot.apps.logloki.model;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.logloki.common.ILogStream;
import com.lanrilor.iiot.apps.logloki.common.LogController;
import com.lanrilor.iiot.apps.logloki.common.LokiConstant;
import com.lanrilor.iiot.apps.logloki.common.TinyLoki;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_log_loki", parent = "iiot_log_loki", displayName = "loki日志操作模型", type = SDK.Model.ModelType.Data)
public class LokiLog extends Model {

    private static final Logger logger = LoggerFactory.getLogger(LokiLog.class);

    /**
     * The whole key must match, because checkLabelName uses matches(): "app_id" and "_x1" pass,
     * while "app-id" or "1app" are rejected.
     */
    private static final Pattern LABEL_NAME_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    /**
     * Shared by every instance and by every push; it is assigned outside this class and stays null
     * until then.
     */
    public static LogController logController;
    // 日志级别
    public static HashSet<String> logLevels = new HashSet<>();

    /**
     * Fills the shared level set with the five default levels; because it is a set, building more
     * instances adds no duplicates.
     */
    public LokiLog() {
        logLevels.add("trace");
        logLevels.add("debug");
        logLevels.add("info");
        logLevels.add("warn");
        logLevels.add("error");
    }

    /**
     * Replaces the whole enabled-level set. Matching is case-sensitive, so "INFO" does not enable
     * info. A null list makes addAll throw after clear has already emptied the set, so every later
     * push is skipped.
     */
    @SDK.MethodService(description = "更新Loki记录日志的级别列表")
    public Boolean updateLogLevels(RecordSet rs, List<String> levels) {
        logLevels.clear();
        logLevels.addAll(levels);
        return true;
    }

    /**
     * A label is added only when both name and value are non-blank, so ("device", "") sends only
     * the level label.
     */
    public void trace(RecordSet rs, String logMessage, String labelName, String labelValue) {
        if (Objects.isNull(logLevels) || !logLevels.contains("trace")) {
            return;
        }
        Map<String, String> labels = new HashMap<>();
        // Same single-label rule as trace; a blank name or value leaves the map empty.
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        traceWithLabels(rs, logMessage, labels);
    }

    public void debug(RecordSet rs, String logMessage, String labelName, String labelValue) {
        if (Objects.isNull(logLevels) || !logLevels.contains("debug")) {
            return;
        }
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        debugWithLabels(rs, logMessage, labels);
    }

    public void info(RecordSet rs, String logMessage, String labelName, String labelValue) {
        if (Objects.isNull(logLevels) || !logLevels.contains("info")) {
            return;
        }
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        infoWithLabels(rs, logMessage, labels);
    }

    public void warn(RecordSet rs, String logMessage, String labelName, String labelValue) {
        if (Objects.isNull(logLevels) || !logLevels.contains("warn")) {
            return;
        }
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        warnWithLabels(rs, logMessage, labels);
    }

    public void error(RecordSet rs, String logMessage, String labelName, String labelValue) {
        if (Objects.isNull(logLevels) || !logLevels.contains("error")) {
            return;
        }
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotBlank(labelName) && StringUtils.isNotBlank(labelValue)) {
            labels.put(labelName, labelValue);
        }
        errorWithLabels(rs, logMessage, labels);
    }

    /**
     * labels must be non-null and mutable, because pushLoki puts "level" into it; an immutable map
     * makes that put throw, and the catch in pushLoki then drops the line.
     */
    public void traceWithLabels(RecordSet rs, String logMessage, Map<String, String> labels) {
        pushLoki("trace", logMessage, labels, null);
    }

    public void debugWithLabels(RecordSet rs, String logMessage, Map<String, String> labels) {
        pushLoki("debug", logMessage, labels, null);
    }

    public void infoWithLabels(RecordSet rs, String logMessage, Map<String, String> labels) {
        pushLoki("info", logMessage, labels, null);
    }

    /**
     * A null or zero timestamp falls back to the stream's no-timestamp log call.
     */
    public void infoWithTimestamp(RecordSet rs, Long timestamp, String logMessage, Map<String, String> labels) {
        pushLoki("info", logMessage, labels, timestamp);
    }

    /**
     * Every map in messages needs a "time" value that parses as a long and a non-null "message";
     * all entries go through one stream.
     */
    public void infoBatch(RecordSet rs, List<Map<String, Object>> messages, Map<String, String> labels) {
        pushLokiBatch("info", messages, labels);
    }

    /**
     * Level check, label tagging and the write all happen here, so the public level methods check
     * the level set before building labels and again here.
     */
    private void pushLoki(String level, String logMessage, Map<String, String> labels, Long timestamp) {
        if (Objects.isNull(logLevels) || !logLevels.contains(level)) {
            return;
        }
        try {
            if (StringUtils.isNotBlank(level)) {
                // Writes into the caller's map, so any "level" entry the caller supplied is
                // overwritten, and the map keeps the key after the call.
                labels.put("level", level);
            }
            // A new stream is requested from the shared controller on each call, built from the
            // full label map including "level".
            ILogStream stream = logController.createStream(TinyLoki.verbose().l(labels));
            // Zero is treated like null, so the stream's no-timestamp log call is used.
            if (timestamp != null && timestamp != 0) {
                stream.log(timestamp, logMessage);
            } else {
                stream.log(logMessage);
            }
        } catch (Exception e) {
            // Only the message is logged, without a stack trace, and nothing is rethrown, so
            // callers cannot tell that a write failed.
            logger.error("Loki日志记录失败：" + e.getMessage());
        }
    }

    private void pushLokiBatch(String level, List<Map<String, Object>> messages, Map<String, String> labels) {
        if (Objects.isNull(logLevels) || !logLevels.contains(level)) {
            return;
        }
        try {
            if (StringUtils.isNotBlank(level)) {
                labels.put("level", level);
            }
            ILogStream stream = logController.createStream(TinyLoki.verbose().l(labels));
            for (Map<String, Object> messageItem : messages) {
                // A missing key or an unparsable time throws and ends the loop: if the third of
                // five entries is bad, the first two are already written and the last two are
                // skipped.
                stream.log(Long.parseLong(messageItem.get("time").toString()), messageItem.get("message").toString());
            }
        } catch (Exception e) {
            logger.error("Loki日志记录失败：" + e.getMessage());
        }
    }

    public void warnWithLabels(RecordSet rs, String logMessage, Map<String, String> labels) {
        pushLoki("warn", logMessage, labels, null);
    }

    public void errorWithLabels(RecordSet rs, String logMessage, Map<String, String> labels) {
        pushLoki("error", logMessage, labels, null);
    }

    /**
     * Example: labels {app:"mes", level:["error","warn"]} with line "timeout" gives
     * {app="mes",level=~"error|warn"}|="timeout". Values that are neither String nor List are
     * skipped. The result is the JSON "data" object on status 200, the raw body text on any other
     * status, or "" after an exception.
     */
    @SDK.MethodService(description = "loki日志查询")
    public Object queryRange(RecordSet rs, Map<String, Object> labels, Long start, Long end, Long limit, String direction, String line) {
        try {
            StringBuilder urlBuilder = new StringBuilder(LokiConstant.IIOT_LOKI_SEARCH_URL + "?");
            StringBuilder queryBuilder = new StringBuilder("{");
            // 设置 LogQL 查询语句
            for (Map.Entry<String, Object> entry : labels.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    // An exact-match label; the value is quoted and escaped so a quote inside it
                    // cannot end the string early.
                    queryBuilder.append(checkLabelName(key)).append("=").append(quoteLogQL((String) value)).append(",");
                } else if (value instanceof List) {
                    List<String> values = (List<String>) value;
                    String joinStr = String.join("|", values);
                    // List values are joined with "|" into one regex alternation and matched with
                    // =~.
                    queryBuilder.append(checkLabelName(key)).append("=~").append(quoteLogQL(joinStr)).append(",");
                }
            }
            // Removes the trailing comma left by the last label appended.
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            queryBuilder.append("}");
            if (StringUtils.isNotBlank(line)) {
                // Adds a line filter that keeps only entries containing this text.
                queryBuilder.append("|=").append(quoteLogQL(line));
            }
            // The selector holds braces, quotes and spaces, so it is percent-encoded before it
            // goes into the URL.
            urlBuilder.append("query=").append(encodeQueryParam(queryBuilder.toString()));

            // Null, 0 or anything above 5000 becomes 5000: a request for 8000 is sent as 5000,
            // while 200 stays 200.
            if (limit == null || limit == 0 || limit > 5000L) {
                limit = 5000L;
            }
            urlBuilder.append("&limit=").append(limit);
            if (start != null) {
                // start and end are appended unchanged, in whatever units the caller passes.
                urlBuilder.append("&start=").append(start);
            }
            if (end != null) {
                urlBuilder.append("&end=").append(end);
            }
            if (direction != null && !direction.equals("")) {
                urlBuilder.append("&direction=").append(encodeQueryParam(direction));
            }

            HttpRequest request = HttpRequest.get(urlBuilder.toString());
            HttpResponse response = request.execute();
            // 检查是否获取到了响应数据
            int responseCode = response.getStatus();
            // Only 200 is parsed; any other status returns the body as a plain string, so callers
            // get different result types.
            if (responseCode == 200) {
                String responseBody = response.body();
                JSONObject responseJson = JSONObject.parseObject(responseBody);
                return responseJson.getJSONObject("data");
            } else {
                System.out.println("HTTP GET request failed with response code: " + responseCode);
                return response.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SDK.MethodService(description = "loki日志条数")
    public long queryCount(RecordSet rs, Map<String, String> labels, Long start, Long end, Long limit, String direction, String line) {
        try {
            StringBuilder urlBuilder = new StringBuilder(LokiConstant.IIOT_LOKI_SEARCH_URL + "?");
            StringBuilder queryBuilder = new StringBuilder("{");
            // 设置 LogQL 查询语句
            for (Map.Entry<String, String> entry : labels.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    queryBuilder.append(checkLabelName(key)).append("=").append(quoteLogQL((String) value)).append(",");
                } else if (value instanceof List) {
                    List<String> values = (List<String>) value;
                    // Empty or null lists are skipped so that they add no label to the selector.
                    if (Objects.isNull(values) || values.size() == 0) {
                        continue;
                    }
                    String joinStr = String.join("|", values);
                    queryBuilder.append(checkLabelName(key)).append("=~").append(quoteLogQL(joinStr)).append(",");
                }
            }
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            queryBuilder.append("}");
            if (StringUtils.isNotBlank(line)) {
                queryBuilder.append("|=").append(quoteLogQL(line));
            }
            urlBuilder.append("query=").append(encodeQueryParam(queryBuilder.toString()));

            if (limit == null || limit == 0 || limit > 5000L) {
                limit = 5000L;
            }
            urlBuilder.append("&limit=").append(limit);
            if (start != null) {
                urlBuilder.append("&start=").append(start);
            }
            if (end != null) {
                urlBuilder.append("&end=").append(end);
            }
            if (direction != null && !direction.equals("")) {
                urlBuilder.append("&direction=").append(encodeQueryParam(direction));
            }
            HttpRequest request = HttpRequest.get(urlBuilder.toString());
            HttpResponse response = request.execute();
            // 检查是否获取到了响应数据
            long count = 0;
            int responseCode = response.getStatus();
            if (responseCode == 200) {
                String responseBody = response.body();
                JSONObject responseJson = JSONObject.parseObject(responseBody);
                JSONObject dataJson = responseJson.getJSONObject("data");
                JSONArray jsonArray = dataJson.getJSONArray("result");
                for (Object jsonObj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) jsonObj;
                    JSONArray logArray = jsonObject.getJSONArray("values");
                    count += logArray.size();
                }
                return count;
            } else {
                // Thrown inside the try, so the catch below swallows it and the caller receives 0,
                // which looks the same as no matching logs.
                throw new UserException("获取日志条数异常：" + response.body());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @SDK.MethodService(description = "获取loki配置地址")
    public String getLokiUrl(RecordSet rs) {
        RecordSet configRs = (RecordSet) rs.getMeta().get("iiot_system_configuration");
        String lokiUrl = (String) configRs.call("getByKey", "iiot_loki_url");
        if (StringUtils.isBlank(lokiUrl)) {
            throw new UserException("缺少loki配置信息，请联系IOT平台进行处理");
        }
        return lokiUrl;
    }

    /**
     * Throws IllegalArgumentException. Inside the query methods this is caught, so an invalid key
     * makes queryRange return "" and queryCount return 0.
     */
    private static String checkLabelName(String key) {
        if (key == null || !LABEL_NAME_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid label name: " + key);
        }
        return key;
    }

    private static String quoteLogQL(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\c becomes "a\"b\\c".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String encodeQueryParam(String value) throws UnsupportedEncodingException {
        // URLEncoder encodes spaces as "+", which is rewritten to %20; a literal plus is already
        // encoded as %2B, so it is not affected.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

}
