/*
 * Stores one push-request record per send and turns the matching records into per-channel, per-day
 * delivery statistics. get_statistics reads the lower and upper send_time bounds out of the filter
 * and searches up to 1000000 records. It passes them to getAggregatedList to be summed and given a
 * formatted success rate, then sorts and pages the rows in memory. get_statistics_count runs the
 * same search and grouping and returns the number of channel/day rows, which is the total that
 * get_statistics pages over. bitMap asks get_statistics for one large page and reshapes its rows
 * into legend, x-axis and series data for a chart.
 */
package com.lanrilor.iiot.apps.messagepush.model.record;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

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

/**
 * Request-record model placed under the iiot_factory_scope parent with automatic logging on; the
 * service methods below compute their statistics from these fields.
 */
@SDK.Model(name = "iiot_messagepush_record",
        parent = "iiot_factory_scope",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "请求记录模型")

public class MessageRecord extends Model {
    static Property request_from = Property.String().displayName("请求方");
    /**
     * The builder result is cast through Object to StringProperty so that isDbIndex can be called
     * on it; channel_type is the first grouping key of the statistics.
     */
    static Property channel_type = ((StringProperty) (Object) Property.String().displayName("渠道类型")).isDbIndex();
    static Property channel_id = Property.String().displayName("渠道ID");
    static Property channel_name = Property.String().displayName("渠道名称");
    /**
     * get_statistics and get_statistics_count only search when the filter has both a >= and a <=
     * condition on this field.
     */
    static Property send_time = ((DateTimeProperty) (Object) Property.DateTime().displayName("发送时间")).isDbIndex();
    /**
     * Day string used as the second grouping key, and sorted as plain text in descending order, so
     * only a zero-padded year-month-day form sorts newest first.
     */
    static Property send_time_day = ((StringProperty) (Object) Property.String().displayName("发送时间(精确到日)")).isDbIndex();
    /**
     * Read back with an int cast and summed, so stored values must come back as Integer.
     */
    static Property send_count = Property.Integer().displayName("发送量");
    static Property send_success_count = Property.Integer().displayName("发送成功量");
    /**
     * Held as text with a percent sign, for example "80.00%", which bitMap strips before parsing.
     */
    static Property send_success_rate = Property.String().displayName("发送成功率");
    static Property send_message = Property.Text().displayName("发送内容");
    static Property error_message = Property.Text().displayName("异常信息");

    @SDK.MethodService(name = "bitMap", description = "图表")
    public Map<String, Object> bitMap(RecordSet rs,Filter filter, String type) {


        // Fetches every aggregated row in one page; a filter without both send_time bounds, or
        // with no matching records, makes bitMap return null.
        List<Map<String, Object>> valuesList = this.get_statistics(rs, filter, 1000000, 0);
        if (valuesList == null || valuesList.isEmpty()) {
            return null;
        }

        // legends has no fixed order, while xAxis first collects one day per row and so holds
        // repeats.
        HashSet<String> legends = new HashSet<>();
        List<String> xAxis = new ArrayList<>();

        for (Map<String, Object> values : valuesList) {
            String channelType = (String) values.get("channel_type");
            String dayTime = (String) values.get("send_time_day");
            legends.add(channelType);
            xAxis.add(dayTime);
        }
        // distinct keeps the first-seen order, and the rows come sorted newest day first, so the
        // x-axis runs from newest to oldest.
        xAxis = xAxis.stream().distinct().collect(Collectors.toList());
        Map<String, Integer> xAxisIndexMap = new HashMap<>();
        for (int i = 0; i < xAxis.size(); i++) {
            xAxisIndexMap.put(xAxis.get(i), i);
        }
        Map<String,Object[]> serieMap = new HashMap<>();
        for (String legend : legends) {
            // Each channel gets one Double slot per x-axis day, and a day with no row for that
            // channel keeps null in its slot.
            serieMap.put(legend, new Double[xAxis.size()]);
        }


        for (Map<String, Object> values : valuesList) {
            String channelType = (String) values.get("channel_type");
            String dayTime = (String) values.get("send_time_day");
            Object[] ds = serieMap.get(channelType);
            // The lookup always succeeds, because the index map was built from these same rows.
            int index = xAxisIndexMap.get(dayTime);
            // 发送成功率
            Object rate = values.get("send_success_rate");
            if (rate != null) {
                String valueStr = Objects.toString(rate);
                try {
                    // "80.00%" becomes 80.0; a value that does not parse is skipped and its slot
                    // stays null.
                    valueStr = valueStr.replace("%", "");
                    rate = Double.valueOf(valueStr);
                    ds[index] = rate;
                } catch (Exception e) {
                }
            }
        }


        List<Map<String, Object>> series = new ArrayList<>();
        for (Map.Entry<String, Object[]> serie : serieMap.entrySet()) {
            // Each series is named and stacked by its own channel type, so no two series share a
            // stack; the chart type string is passed through unchanged from the caller.
            series.add(new HashMap<String, Object>() {{
                put("channel_type", serie.getKey());
                put("type", type);
                put("stack", serie.getKey());
                put("name", serie.getKey());
                put("data", serie.getValue());
            }});
        }

        HashMap<String, Object> result = new HashMap<>();
        result.put("legend", legends);
        result.put("xAxis", xAxis);
        result.put("series", series);

        return result;
    }


    @SDK.MethodService(name = "get_statistics", description = "获取统计信息列表")
    public List<Map<String, Object>> get_statistics(RecordSet rs, Filter filter, Integer limit, Integer offset) {
        // A null filter is rejected outright, unlike a filter without time bounds, which yields an
        // empty list.
        if (Objects.isNull(filter)) {
            throw new AppException("filter不能为空");
        }
        String start_time = null; //开始时间
        String end_time = null; //结束时间

        // Only top-level FilterOp entries are scanned; when the same bound appears twice the later
        // value wins, and each bound value is cast to String.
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
        // Without both bounds no search runs at all.
        if (StringUtils.isBlank(start_time) || StringUtils.isBlank(end_time)) {
            return new ArrayList<>();
        }
        // 1、查询所有的发送记录
        List<Map<String, Object>> searchMapList = rs.search(filter, Arrays.asList("channel_type", "send_count", "send_success_count", "send_time_day"), 1000000, 0, "send_time_day DESC");

        // 2、根据渠道聚合统计
        List<Map<String, Object>> aggregatedResult = getAggregatedList(searchMapList);
        // 3、按发送日期倒序排序，日期相同则根据渠道类型排序

        if(offset > aggregatedResult.size()) {
            return new ArrayList<>();
        }
        // offset and limit are unboxed and must be non-null; an offset equal to the row count
        // yields an empty page. Example: with 25 rows, offset 20 and limit 10 give endIndex 25,
        // which returns rows 20 to 24.
        int endIndex = Math.min(offset + limit, aggregatedResult.size());
        // Sorting after endIndex is computed is harmless because sorting does not change the size;
        // rows are ordered by day descending, and ties by channel type ascending.
        aggregatedResult.sort(Comparator.comparing((Map<String, Object> map) -> (String) map.get("send_time_day")).reversed()
                .thenComparing(map -> (String) map.get("channel_type")));

        // 4、手动分页返回
        List<Map<String, Object>> paginatedResult = aggregatedResult.subList(offset, endIndex);

        //5、返回结果
        return paginatedResult;

    }

    /**
     * Sums send and success counts per channel type and day, with one output row per pair; the
     * output order follows HashMap iteration, so callers sort it themselves.
     */
    public List<Map<String, Object>> getAggregatedList(List<Map<String, Object>> searchMapList) {
        List<Map<String, Object>> aggregatedResult = new ArrayList<>();
        // 遍历发送列表，对每个元素进行聚合处理
        Map<String, Map<String, List<Map<String, Object>>>> groupedResult = new HashMap<>();
        for (Map<String, Object> map : searchMapList) {
            String channelType = (String) map.get("channel_type");
            String sendTimeDay = (String) map.get("send_time_day");

            // Two-level grouping, first by channel type and then by day; records that repeat a
            // pair land in the same list and are added together.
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


        // 计算计数、发送量、发送成功量和发送成功率的聚合结果，并添加到结果列表中
        for (Map.Entry<String, Map<String, List<Map<String, Object>>>> entry : groupedResult.entrySet()) {
            String channelType = entry.getKey();
            Map<String, List<Map<String, Object>>> channelTypeMap = entry.getValue();

            for (Map.Entry<String, List<Map<String, Object>>> subEntry : channelTypeMap.entrySet()) {
                String sendTimeDay = subEntry.getKey();
                List<Map<String, Object>> sendTimeDayList = subEntry.getValue();
                int totalSendCount = 0;
                int totalSendSuccessCount = 0;

                for (Map<String, Object> subMap : sendTimeDayList) {
                    // Both values must be present as Integer; the casts unbox them.
                    int sendCount = (int) subMap.get("send_count");
                    int sendSuccessCount = (int) subMap.get("send_success_count");

                    totalSendCount += sendCount;
                    totalSendSuccessCount += sendSuccessCount;
                }
                // 防止除数为0的异常情况
                double sendSuccessRate = 0;
                // A group with zero total sends reports "0.00%" instead of dividing by zero.
                if (totalSendCount > 0) {
                    // Example: 2 successes out of 3 sends gives 66.666…, which is formatted below
                    // as "66.67%".
                    sendSuccessRate = (double) totalSendSuccessCount / totalSendCount * 100;
                }
                // DecimalFormat rounds half-even by default and always shows two decimals, so 80
                // out of 100 becomes "80.00%".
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

    /**
     * Sample input of two Type A records on two days; getAggregatedList turns them into two rows
     * with rates of "80.00%" and "75.00%".
     */
    private static List<Map<String, Object>> getSearchMapList() {
        List<Map<String, Object>> searchMapList = new ArrayList<>();

        // 创建 Map 对象来存储每个发送记录的数据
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

    @SDK.MethodService(name = "get_statistics_count", description = "获取统计信息总数")
    public Long get_statistics_count(RecordSet rs,  Filter filter) {
        // Same precondition and bound extraction as get_statistics, so the count always describes
        // the same rows that method pages.
        if (Objects.isNull(filter)) {
            throw new AppException("filter不能为空");
        }
        String start_time = null; //开始时间
        String end_time = null; //结束时间

        // Only top-level FilterOp entries on send_time with >= or <= set the bounds.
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
        // Returns 0 exactly where get_statistics returns an empty list.
        if (StringUtils.isBlank(start_time) || StringUtils.isBlank(end_time)) {
            return 0L;
        }

        // The whole filter, not just the send_time bounds, decides which records are counted, the
        // same way get_statistics searches and groups them.
        List<Map<String, Object>> valuesList = getAggregatedList(rs.search(filter, Arrays.asList("channel_type", "send_count", "send_success_count", "send_time_day"), 1000000, 0, "send_time_day DESC"));
        // Counts channel/day groups, not raw records; for example, three records from one channel
        // on one day count as 1.
        return (long) valuesList.size();

    }
}
