/*
 * Exposes key log entries as model records by turning a filter into a label-and-time-range query
 * on the iiot_log_loki model. It flattens the returned streams into KeyLog objects, sorts them
 * newest first and pages them in memory. search does all the fetching. exportAsExcel reuses it
 * through the record set and hands the rows to iiot_importexportexcel. getServiceNames supplies
 * the options for the service field's selection. Inside search, times are carried as nanoseconds,
 * and they come back as formatted millisecond strings.
 */
package com.lanrilor.iiot.apps.keylog.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.keylog.common.DateUtil;
import com.lanrilor.iiot.apps.keylog.common.FilterUtils;
import com.lanrilor.iiot.apps.keylog.common.KeyLogConstants;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 关键日志模型
 */
@Model(name = "iiot_keylog", isAutoLog = Bool.True, type = Model.ModelType.Data, displayName = "关键日志")
public class KeyLog extends BaseModel<KeyLog> {

    /**
     * Holds the formatted timestamp that search builds from each entry's nanosecond value.
     */
    @Property(displayName = "时间", length = 32)
    private String time;

    /**
     * Multiple selection, so the level filter parameter arrives as a list and goes to the query as
     * a list label; the Fatal option maps to the value critical.
     */
    @Property(displayName = "级别")
    @Selection(values = {
            @Option(label = "Trace", value = "trace"),
            @Option(label = "Debug", value = "debug"),
            @Option(label = "Info", value = "info"),
            @Option(label = "Warn", value = "warn"),
            @Option(label = "Error", value = "error"),
            @Option(label = "Fatal", value = "critical"),
    }, multiple = true)
    private String level;

    /**
     * Options come from getServiceNames below, which lists running services from
     * iiot_thing_entity.
     */
    @Selection(method = "getServiceNames")
    @Property(displayName = "服务")
    private String service;

    @Property(displayName = "服务副本")
    private String replica;

    @Property(displayName = "内容")
    private String content;

    /**
     * Builds one range query, fetches at most MAX_KEY_LOG_QUERY_CNT entries, then sorts and pages
     * them in memory, so offset plus limit beyond what was fetched yields fewer rows.
     */
    public List<KeyLog> search(RecordSet rs,
                               Filter filter ,List<String> properties, Integer limit,
                               Integer offset, String order) {

        // 1.参数处理
        if (Objects.isNull(limit) || limit <= 0 ) {
            limit = KeyLogConstants.DEFAULT_SEARCH_LIMIT;
        } else {
            if (limit > KeyLogConstants.MAX_KEY_LOG_QUERY_CNT) {
                limit = KeyLogConstants.MAX_KEY_LOG_QUERY_CNT;
            }
        }
        // Offset is floored at 0 and capped at 1000; since at most 1000 entries are fetched, a
        // larger offset could only return an empty page.
        if (Objects.isNull(offset) || offset < 0) {
            offset = KeyLogConstants.DEFAULT_SEARCH_OFFSET;
        } else {
            if (offset > KeyLogConstants.MAX_KEY_LOG_QUERY_CNT) {
                offset = KeyLogConstants.MAX_KEY_LOG_QUERY_CNT;
            }
        }
        // Time bounds come from the filter's greater-or-equal and less-or-equal conditions on
        // time; either may be absent.
        Object startTimeStr = FilterUtils.getGreaterOrEqualParameter(filter, "time");
        Object endTimeStr = FilterUtils.getLessOrEqualParameter(filter, "time");
        List<String> levels = (List<String>) filter.getParameter("level");
        String service = (String) filter.getParameter("service");
        String replica = (String) filter.getParameter("replica");
        // Percent signs are stripped before the value is used as a label or content match.
        if (StringUtils.isNotBlank(replica)) {
            replica = replica.replace("%", "");
        }
        String content = (String) filter.getParameter("content");
        if (StringUtils.isNotBlank(content)) {
            content = content.replace("%", "");
        }
        long endTime;
        long startTime;

        // 2. 参数校验
        if (StringUtils.isBlank(Objects.toString(startTimeStr, "")) &&
                StringUtils.isBlank(Objects.toString(endTimeStr, ""))) {
            // With no bounds the window is the last 7 days; milliseconds times 1,000,000 gives
            // nanoseconds, and 7 days is 604,800,000,000,000 ns.
            endTime = new Date().getTime() * 1000L * 1000L;
            startTime = endTime - TimeUnit.DAYS.toNanos(7);
        } else if (StringUtils.isBlank(Objects.toString(endTimeStr, ""))) {
            // Only a start given: the window runs from it to now.
            endTime = new Date().getTime() * 1000L * 1000L;
            startTime = DateUtil.toTimeMillis((String) startTimeStr) * 1000L * 1000L;
        } else if (StringUtils.isBlank(Objects.toString(startTimeStr, ""))) {
            // Only an end given: the window is the 7 days before it.
            endTime = DateUtil.toTimeMillis((String) endTimeStr) * 1000L * 1000L;
            startTime = endTime - TimeUnit.DAYS.toNanos(7);
        } else {
            startTime = DateUtil.toTimeMillis((String) startTimeStr) * 1000L * 1000L;
            endTime = DateUtil.toTimeMillis((String) endTimeStr) * 1000L * 1000L;
        }

        // 3. 参数填入到loki的查询参数中
        Map<String, Object> labels = new HashMap<>();
        // Every query is restricted to streams labelled type keylog; the other labels are added
        // only when set.
        labels.put("type", "keylog");
        if (CollectionUtils.isNotEmpty(levels)) {
            labels.put("level", levels);
        }
        if (StringUtils.isNotBlank(service)) {
            labels.put("service", service);
        }
        if (StringUtils.isNotBlank(replica)) {
            labels.put("replica", replica);
        }
        // Checked after defaults are applied, so an end before the start, or a start in the future
        // with no end, is rejected.
        if (startTime > endTime) {
            throw new AppException("开始时间不能大于结束时间");
        }
        // Nanoseconds divided by 1,000 and then 1,000,000 give seconds; 2,592,000 seconds is 30
        // days, so a 31-day span (2,678,400 s) is rejected while exactly 30 days passes.
        if ((endTime- startTime)/1000L/1000000L > 2592000L) {
            throw new AppException("查询时间跨度不能大于30天");
        }

        // 4. 执行查询动作
        Object dataByLoki = rs.getMeta().get("iiot_log_loki").call("queryRange",
                labels, startTime, endTime,  KeyLogConstants.MAX_KEY_LOG_QUERY_CNT, "backward", content);
        // Content is not a label but the last queryRange argument, with direction backward; the
        // loki model returns a String on failure, which becomes the error message, and otherwise
        // returns a JSON object.
        if (dataByLoki instanceof String) {
            throw new AppException("查询loki异常，"+dataByLoki);
        }


        // 5. 结果格式化
        JSONObject data = (JSONObject) dataByLoki;
        // A missing or empty result array yields an empty list rather than an error.
        if (data.get("result") == null || ((JSONArray) data.get("result")).size() == 0) {
            return new ArrayList<>();
        }
        List<KeyLog> result = new ArrayList<>();
        JSONArray resultByLoki = (JSONArray) data.get("result");
        // Each result entry is one stream: its labels supply level, service and replica, and each
        // of its values becomes one KeyLog.
        for (Object o1 : resultByLoki) {
            //存放此条日志元数据（level、service、replica）
            JSONObject stream = (JSONObject) ((JSONObject) o1).get("stream");
            //存放时间戳和日志内容
            JSONArray values = (JSONArray) ((JSONObject) o1).get("values");
            //解析内容
            for (Object value : values) {
                // Each value is a two-element array: a nanosecond timestamp, divided by 1,000,000
                // to milliseconds before formatting, and the log line.
                JSONArray contentArray = (JSONArray) value;
                KeyLog keyLog = new KeyLog();
                keyLog.set("time", DateUtil.formatDateMilliSecond(contentArray.getLong(0) / 1000000L));
                keyLog.set("level", stream.get("level"));
                keyLog.set("service", stream.get("service"));
                keyLog.set("replica", stream.get("replica"));
                keyLog.set("content", contentArray.get(1));
                result.add(keyLog);
            }
        }

        // 根据时间降序
        result.sort((log1, log2) -> log2.getStr("time").compareTo(log1.getStr("time")));


        // 6. 将结果按照 offset 和 limit 获取
        int finalOffset = offset + limit;
        // Example: offset 20, limit 30 and 35 entries give an end of 50, clamped to 35, so subList
        // returns entries 20 to 34 (15 rows).
        if (finalOffset > result.size()) {
            finalOffset = result.size();
        }
        // An offset equal to the size still passes, and subList then returns an empty list.
        if (offset > result.size()) {
            return new ArrayList<>();
        }
        result = result.subList(offset, finalOffset);
        return result;
    }


    @MethodService(description = "查询关键日志总条数")
    public long countWithConstant(RecordSet rs){
        // Returns the fixed query cap, not a count of matching entries, so callers see 1000
        // whatever the filter.
        return KeyLogConstants.MAX_KEY_LOG_QUERY_CNT;
    }


    @MethodService(description = "根据搜索条件导出关键日志到Excel文件")
    public void exportAsExcel(RecordSet rs, Filter filter , List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> valuesList = new ArrayList<>();
        // Goes through the record set rather than calling search directly, so the same defaults,
        // caps and time rules apply to the export.
        List<KeyLog> keyLogList = (List<KeyLog>) rs.call("search", filter, properties, limit, offset, order);

        for (KeyLog keyLog : keyLogList) {
            Map<String, Object> map = new HashMap<>();

            // Column headers are the Chinese display names; the replica column uses a shorter
            // label than the field's display name.
            map.put("时间", keyLog.getStr("time"));
            map.put("级别", keyLog.getStr("level"));
            map.put("服务", keyLog.getStr("service"));
            map.put("副本", keyLog.getStr("replica"));
            map.put("内容", keyLog.getStr("content"));

            valuesList.add(map);
        }
        Map<String, List<Map<String, Object>>> datas = new HashMap<>();
        // The single sheet is keyed by its name.
        datas.put("日志", valuesList);

        RecordSet exportRs = rs.getMeta().get("iiot_importexportexcel");
        // The file name is the current epoch milliseconds plus .xlsx.
        exportRs.call("fileExport", datas, System.currentTimeMillis() +".xlsx");
    }

    @MethodService(description = "获取正在运行的服务列表")
    public List<Map<String, String>> getServiceNames(RecordSet rs) {
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        List<String> services = (List<String>) entityRs.call("getAllServices");
        // No services gives null, not an empty list.
        if (CollectionUtils.isEmpty(services)) {
            return null;
        }
        // Each service name serves as both the label and the value of one selection option.
        return services.stream().map(p -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("label", p);
                    map.put("value", p);
                    return map;
                }
        ).collect(Collectors.toList());
    }

}
