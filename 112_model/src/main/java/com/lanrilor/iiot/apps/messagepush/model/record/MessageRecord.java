/*
 * Stores one row per message send request and turns those rows into daily success statistics per
 * channel type. get_statistics reads the send_time bounds from the caller's filter and fetches the
 * matching rows. It then merges them with getAggregatedList into one row per (channel_type,
 * send_time_day) pair, sorts them and pages through them. get_statistics_count counts the same
 * pairs so a pager can match the list. bitMap reshapes the full unpaged statistics into legend,
 * x-axis and per-channel series arrays for a chart.
 */
package com.lanrilor.iiot.apps.messagepush.model.record;

import com.lanrilor.iiot.apps.messagepush.common.utils.CustomSqlUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/*
 * 发送请求记录
 * */
@SDK.Model(name = "iiot_messagepush_record", type = SDK.Model.ModelType.Buss, displayName = "请求记录模型")
public class MessageRecord extends Model {
    static Property request_from = Property.String().displayName("请求方");
    static Property channel_type = Property.String().displayName("渠道类型").isDbIndex();
    static Property channel_id = Property.String().displayName("渠道ID");
    static Property channel_name = Property.String().displayName("渠道名称");
    static Property send_time = Property.DateTime().displayName("发送时间").isDbIndex();
    /**
     * Day-level string that all grouping, sorting and chart x-axis values use, so rows in one
     * group must share exactly the same text here.
     */
    static Property send_time_day = Property.String().displayName("发送时间(精确到日)").isDbIndex();
    static Property send_count = Property.Integer().displayName("发送量");
    static Property send_success_count = Property.Integer().displayName("发送成功量");
    /**
     * Kept as text such as "80.00%", the same shape getAggregatedList produces and bitMap parses
     * back.
     */
    static Property send_success_rate = Property.String().displayName("发送成功率");
    static Property send_message = Property.Text().displayName("发送内容");
    static Property error_message = Property.Text().displayName("异常信息");

    @SDK.MethodService(name = "bitMap", description = "图表")
    public Map<String, Object> bitMap(RecordSet rs, Filter filter, String type) {
        // Pulls every statistic row at offset 0 with a limit of 1000000, so the chart covers the
        // whole filtered range rather than one page; with no send_time bounds this is an empty
        // list and the method returns null.
        List<Map<String, Object>> valuesList = get_statistics(rs, filter, 1000000, 0);
        if (valuesList == null || valuesList.isEmpty()) {
            return null;
        }

        //读数据
        HashSet<String> legends = new HashSet<String>();
        List<String> xAxis = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            String channelType = (String) values.get("channel_type");
            String dayTime = (String) values.get("send_time_day");
            legends.add(channelType);
            xAxis.add(dayTime);
        }

        //去掉重复的日期
        xAxis = xAxis.stream().distinct().collect(Collectors.toList());
        //归类索引
        Map<String, Integer> xAxisIndexMap = new HashMap<>();
        for (int i = 0; i < xAxis.size(); i++) {
            xAxisIndexMap.put(xAxis.get(i), i);
        }

        Map<String, Object[]> serieMap = new HashMap<>();
        //初始数据
        for (String legend : legends) {
            // Each channel gets one slot per x-axis day; a day with no row for that channel stays
            // null rather than 0.
            serieMap.put(legend, new Double[xAxis.size()]);
        }

        for (Map<String, Object> values : valuesList) {
            String channelType = (String) values.get("channel_type");
            String dayTime = (String) values.get("send_time_day");
            Object[] ds = serieMap.get(channelType);
            int index = xAxisIndexMap.get(dayTime);
            Object rate = values.get("send_success_rate");
            if (rate != null) {
                String valueStr = Objects.toString(rate);
                try {
                    // Rates are strings like "76.67%"; stripping the percent sign gives 76.67 for
                    // the chart. A value that still fails to parse leaves its slot null.
                    valueStr = valueStr.replace("%", "");
                    rate = Double.valueOf(valueStr);
                    ds[index] = rate;
                } catch (Exception ignored) {
                }
            }
        }

        List<Map<String, Object>> series = new ArrayList<>();
        for (Map.Entry<String, Object[]> serie : serieMap.entrySet()) {
            series.add(new HashMap<String, Object>() {
                {
                    put("channel_type", serie.getKey());
                    put("type", type);
                    // Stack, name and channel_type all use the channel type, so each series stacks
                    // only with itself.
                    put("stack", serie.getKey());
                    put("name", serie.getKey());
                    put("data", serie.getValue());
                }
            });
        }

        HashMap<String, Object> result = new HashMap<>();
        result.put("legend", legends);
        result.put("xAxis", xAxis);
        result.put("series", series);
        return result;
    }


    @SDK.MethodService(name = "get_statistics", description = "获取统计信息列表")
    public List<Map<String, Object>> get_statistics(RecordSet rs, Filter filter, Integer limit, Integer offset) {

        if (Objects.isNull(filter)) {
            throw new AppException("filter不能为空");
        }

        String start_time = null;
        String end_time = null;
        // Only top-level FilterOp entries are scanned, and the bound values are cast to String, so
        // the send_time bounds must be plain string conditions.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            String op = child.getOp();

            if (field.equals("send_time") && ">=".equals(op)) {
                start_time = (String) value;
            } else if (field.equals("send_time") && "<=".equals(op)) {
                end_time = (String) value;
            }
        }

        // Both a ">=" and a "<=" bound on send_time are required; without either one, no search
        // runs and the list is empty.
        if (StringUtils.isBlank(start_time) || StringUtils.isBlank(end_time)) return new ArrayList<>();

        // Fetches raw rows up to 1000000, and paging is done in memory after aggregation, so limit
        // and offset count aggregated rows, not stored records.
        List<Map<String, Object>> searchMapList = rs.search(filter, Arrays.asList("channel_type", "send_count", "send_success_count", "send_time_day"), 1000000, 0, "send_time_day DESC");

        // 归类并计算发送成功率，并生成发送成功率字符串
        List<Map<String, Object>> aggregatedResult = getAggregatedList(searchMapList);

        //分页处理
        if (offset > aggregatedResult.size()) {
            return new ArrayList<>();
        }
        int endIndex = Math.min(offset + limit, aggregatedResult.size());

        // 根据 send_time_day 字段递减将结果降序排列
        aggregatedResult.sort(Comparator.comparing((Map<String, Object> map) -> (String) map.get("send_time_day")).reversed()
                .thenComparing(map -> (String) map.get("channel_type")));

        // The returned page is a view over the sorted list, not a separate copy.
        List<Map<String, Object>> paginatedResult = aggregatedResult.subList(offset, endIndex);
        return paginatedResult;
    }

    /**
     * Groups rows first by channel_type and then by send_time_day, and sums send_count and
     * send_success_count inside each group. The counts must be Integer values, since they are cast
     * to int. For example, rows (A, day1, 100 sent, 80 ok) and (A, day1, 200, 150) merge into 300
     * and 230, giving a rate of 76.666… which is formatted as "76.67%". The output order follows
     * HashMap iteration, so callers sort it themselves.
     */
    public List<Map<String,Object>> getAggregatedList(List<Map<String, Object>> searchMapList) {
        List<Map<String, Object>> aggregatedResult = new ArrayList<>();
        Map<String, Map<String, List<Map<String, Object>>>> groupedResult = new HashMap<>();

        for (Map<String, Object> map : searchMapList) {
            String channelType = (String) map.get("channel_type");
            String sendTimeDay = (String) map.get("send_time_day");

            if (!groupedResult.containsKey(channelType)) {
                groupedResult.put(channelType, new HashMap<>());
            }

            Map<String, List<Map<String, Object>>> channelTypeMap = groupedResult.get(channelType);

            if (!channelTypeMap.containsKey(sendTimeDay)) {
                channelTypeMap.put(sendTimeDay, new ArrayList<>());
            }

            List<Map<String, Object>> sendTimeDayList = channelTypeMap.get(sendTimeDay);
            sendTimeDayList.add(map);
        }

        for (Map.Entry<String, Map<String, List<Map<String, Object>>>> entry : groupedResult.entrySet()) {
            String channelType = entry.getKey();
            Map<String, List<Map<String, Object>>> channelTypeMap = entry.getValue();

            for (Map.Entry<String, List<Map<String, Object>>> subEntry : channelTypeMap.entrySet()) {
                String sendTimeDay = subEntry.getKey();
                List<Map<String, Object>> sendTimeDayList = subEntry.getValue();

                int totalSendCount = 0;
                int totalSendSuccessCount = 0;

                for (Map<String, Object> subMap : sendTimeDayList) {
                    int sendCount = (int) subMap.get("send_count");
                    int sendSuccessCount = (int) subMap.get("send_success_count");
                    totalSendCount += sendCount;
                    totalSendSuccessCount += sendSuccessCount;
                }

                // The cast to double before dividing keeps the fraction; integer division would
                // turn 230/300 into 0.
                double sendSuccessRate = (double) totalSendSuccessCount / totalSendCount * 100;
                // Two fixed decimals plus a percent sign; bitMap strips this sign again before
                // plotting.
                String formattedSendSuccessRate = new DecimalFormat("0.00").format(sendSuccessRate) + "%";

                Map<String, Object> aggregatedMap = new HashMap<>();
                aggregatedMap.put("channel_type", channelType);
                aggregatedMap.put("send_time_day", sendTimeDay);
                aggregatedMap.put("send_count", totalSendCount);
                aggregatedMap.put("send_success_count", totalSendSuccessCount);
                aggregatedMap.put("send_success_rate", formattedSendSuccessRate);

                aggregatedResult.add(aggregatedMap);
            }
        }

        return aggregatedResult;
    }

    private static List<Map<String, Object>> getSearchMapList() {
        List<Map<String, Object>> searchMapList = new ArrayList<>();

        Map<String, Object> map1 = new HashMap<>();
        map1.put("channel_type", "Type A");
        map1.put("send_count", 100);
        map1.put("send_success_count", 80);
        map1.put("send_time_day", "2022-01-01");
        searchMapList.add(map1);

        Map<String, Object> map2 = new HashMap<>();
        map2.put("channel_type", "Type A");
        map2.put("send_count", 200);
        map2.put("send_success_count", 150);
        map2.put("send_time_day", "2022-01-02");
        searchMapList.add(map2);

        return searchMapList;
    }


    /**
     * Returns how many rows get_statistics would produce before paging, using the same send_time
     * bound rules.
     */
    @SDK.MethodService(name = "get_statistics_count", description = "获取统计信息总数")
    public Long get_statistics_count(RecordSet rs, Filter filter) {

        if (Objects.isNull(filter)) {
            throw new AppException("filter不能为空");
        }

        String start_time = null;
        String end_time = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            String op = child.getOp();

            if (field.equals("send_time") && ">=".equals(op)) {
                start_time = (String) value;
            } else if (field.equals("send_time") && "<=".equals(op)) {
                end_time = (String) value;
            }
        }

        // Matches get_statistics, which returns an empty list when a bound is missing.
        if (StringUtils.isBlank(start_time) || StringUtils.isBlank(end_time)) return 0l;

        // 按渠道类型和发送日期分组后统计组数
        List<Map<String, Object>> searchMapList = rs.search(filter, Arrays.asList("channel_type", "send_time_day"), 1000000, 0, "send_time_day DESC");

        // Each distinct (channel_type, send_time_day) pair equals one aggregated row. The pairs
        // are wrapped in lists so that distinct() compares the pairs by value.
        long count = searchMapList.stream()
                .map(map -> Arrays.asList(map.get("channel_type"), map.get("send_time_day")))
                .distinct()
                .count();

        return count;
    }
}
