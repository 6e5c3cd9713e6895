/*
 * Keeps raw gateway messages in Loki through the iiot_log_loki model and reads them back for
 * display. create sends each record to Loki, labelled by gateway_id and message_type. search and
 * count resolve the entity's gateway through iiot_thing_entity.getGatewayId, then query Loki over
 * a cloud_ts range converted to nanoseconds. search merges the returned streams, sorts them and
 * pages them in memory, with getResultByStream turning each Loki line back into a display row.
 * checkKeepOriginMessage refreshes the shared static flag ThingConstant.ENABLE_ORIGINAL_MESSAGE.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.FilterUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_original_message", type = SDK.Model.ModelType.Data, isAutoLog = Bool.True
, displayName = "原始报文"
)
public class OriginalMessage extends Model {

    private static final Logger logger = LoggerFactory.getLogger(OriginalMessage.class);

    /**
     * Formatted down to milliseconds, which matches the text getResultByStream produces with
     * formatDateMilliSecond when reading records back.
     */
    static Property cloud_ts = ((DateTimeProperty) (Object) Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3)).displayName("入云时间戳");

    static Property entity_id = Property.String().displayName("物实体id");

    static Property entity_name = Property.String().displayName("物实体名称");

    static Property gateway_name = Property.String().displayName("关联网关名称");

    static Property gateway_id = Property.String().displayName("关联网关");

    /**
     * count sums these two keys separately when no type filter is given, so a new key here would
     * be left out of that total.
     */
    static Property message_type = Property.Enum()
            .displayName("报文类型")
            .values(new HashMap<String, String>() {{
                put("original_message", "原始报文");
                put("order_message", "指令报文");
            }})
            .defaultValue("1");

    static Property message = Property.String().displayName("内容");

    static Property size = Property.String().displayName("大小");

    /**
     * Writes each record to Loki, labelled with its gateway_id and message_type.
     * Records without gateway_id or message_type are logged and skipped.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList)
    {
        // Each map is one record; rs itself is never changed and is returned as it came in.
        for (Map<String, Object> valueItem : valuesList) {
            // A bad record is logged and skipped rather than thrown, so the remaining records in
            // the batch are still written.
            if (valueItem.get("gateway_id") == null) {
                logger.error("接入建模服务，原始报文存储失败，网关id不能为空，消息：{}", valueItem);
                continue;
            }
            if (valueItem.get("message_type") == null) {
                logger.error("接入建模服务，原始报文存储失败，报文类型不能为空，消息：{}", valueItem);
                continue;
            }
            Map<String, String> labels = new HashMap<>();
            labels.put("gateway_id", valueItem.get("gateway_id").toString());
            labels.put("message_type", valueItem.get("message_type").toString());
            // The whole value map becomes the log line as JSON; getResultByStream later parses it
            // back and reads cloud_ts, message_type, message and size from it.
            rs.getMeta().get("iiot_log_loki").call("infoWithTimestamp", valueItem.get("cloud_ts"), JSONObject.toJSONString(valueItem), labels );
        }
        return rs;
    }

    /**
     * Reads the messages of the entity's gateway from Loki within the cloud_ts range
     * (entity_id, cloud_ts__ge and cloud_ts__le are required; the range may span at most 30 days).
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        String entityId = (String) filter.getParameter("entity_id");
        String messageType = (String) filter.getParameter("message_type");
        Object startCloudTsStr = FilterUtils.getGreaterOrEqualParameter(filter, "cloud_ts");
        Object endCloudTsStr = FilterUtils.getLessOrEqualParameter(filter, "cloud_ts");
        // A missing entity yields an empty page instead of an error, and count answers 0 in the
        // same case.
        if (entityId == null || StringUtils.isBlank(entityId)) {
            return new ArrayList<Map<String, Object>>();
        }

        if (startCloudTsStr == null || StringUtils.isBlank(startCloudTsStr.toString()) || endCloudTsStr == null || StringUtils.isBlank(endCloudTsStr.toString())) {
            return new ArrayList<Map<String, Object>>();
        }


        // Messages are labelled by gateway, not by entity, so an entity's messages are found
        // through its gateway id; entityId only goes to Loki as the last argument.
        String gatewayId = (String) rs.getMeta().get("iiot_thing_entity").call("getGatewayId", entityId);

        Map<String, String> labels = new HashMap<>();
        labels.put("gateway_id", gatewayId);
        if (StringUtils.isNotBlank(messageType)) {
            labels.put("message_type", messageType);
        }
        // milliseconds to nanoseconds
        Long startCloudTs = DateUtil.toTimeMillis((String)startCloudTsStr) * 1000000;
        // Example: 1,700 ms becomes 1,700,000,000 ns.
        Long endCloudTs = DateUtil.toTimeMillis((String)endCloudTsStr) * 1000000;
        if (startCloudTs > endCloudTs) {
            throw new UserException("入云时间的开始时间不能大于结束时间");
        }

        // Nanoseconds divided by 1,000,000 give ms, and by 1000 again give seconds; 30 days is
        // 2,592,000 s, and a longer range silently returns an empty list.
        final long diffSeconds = (endCloudTs - startCloudTs) / 1000 / 1000000;
        if (diffSeconds > 30 * 24 * 60 * 60) {
            return new ArrayList<>();
        }

        // A limit of 0 means a default page of 5000.
        if (limit == 0) {
            limit = 5000;
        }
        // Loki is asked for offset+limit entries because paging is done here; e.g. offset 20 and
        // limit 10 fetch 30 entries and keep indices 20 to 29.
        Integer finalOffset = offset + limit;


        Object dataByLoki = rs.getMeta().get("iiot_log_loki").call("queryRange", labels, startCloudTs, endCloudTs, finalOffset, null, entityId);

        // A String reply carries a Loki error; the "too many outstanding requests" case is turned
        // into a request to wait instead of clicking again.
        if (dataByLoki instanceof String) {
            if (((String) dataByLoki).contains("too many outstanding requests")) {
                throw new UserException("请勿重复点击，数据加载中，请耐心等待");
            } else {
                throw new UserException("查询loki异常，" + (String) dataByLoki);
            }

        }

        JSONObject data = (JSONObject)dataByLoki;



        if (data.get("result") == null || ((JSONArray)data.get("result")).size() == 0) {
            return new ArrayList<>();
        }

        List<Map<String, Object>> result = new ArrayList<>();

        JSONArray resultByLoki = (JSONArray)data.get("result");

        for (int i = 0; i < resultByLoki.size(); i++) {
            // Each stream holds a values array of [timestamp, line] pairs.
            JSONArray values = (JSONArray) ((JSONObject) resultByLoki.get(i)).get("values");

            List<Map<String, Object>> resultPartList = this.getResultByStream(rs, values, entityId, gatewayId);

            result.addAll(resultPartList);

        }

        // Streams arrive one after another, so the merged entries are put back in time order
        // (newest first) before the page is cut out.
        result.sort((a, b) -> String.valueOf(b.get("cloud_ts")).compareTo(String.valueOf(a.get("cloud_ts"))));



        // An offset past the merged total gives an empty page.
        if (offset > result.size()) {
            return new ArrayList<Map<String, Object>>();
        }

        // The end is clamped, so offset 20 with limit 10 over 25 entries returns indices 20 to 24.
        if (finalOffset > result.size()) {
            finalOffset = result.size();
        }

        // subList returns a view backed by the merged list, not a copy.
        result = result.subList(offset, finalOffset);


        return result;
    }

    /**
     * Called once per stream, so the name lookup below runs again for every stream.
     */
    private List<Map<String, Object>> getResultByStream(RecordSet rs, JSONArray values, String entityId, String gatewayId) {
        List<Map<String, Object>> result = new ArrayList<>();

        // A single search fetches the names of both the entity and its gateway, hence the limit of
        // 2.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", Arrays.asList(entityId, gatewayId)), Arrays.asList("name"), 2, 0, null);

        // Stays null when no entity row matches.
        final String entityName = (String)entityList.stream().filter(bean -> entityId.equals(bean.get("id"))).map(bean -> bean.get("name")).findFirst().orElse(null);

        String gatewayName = "";

        // When the entity is its own gateway, gatewayName stays an empty string.
        if (!entityId.equals(gatewayId)) {
            gatewayName =  (String)entityList.stream().filter(bean -> gatewayId.equals(bean.get("id"))).map(bean -> bean.get("name")).findFirst().orElse(null);
        }

        for (int i = 0; i < values.size(); i++) {
            // Index 1 of each pair is the JSON line that create wrote.
            String message = (String)((JSONArray) values.get(i)).get(1);
            JSONObject messageObj = JSONObject.parseObject(message);
            Map<String, Object> resultItem = new HashMap<>();
            // cloud_ts in the logged JSON is read as a Long and formatted as text with
            // milliseconds.
            resultItem.put("cloud_ts", DateUtil.formatDateMilliSecond((Long)messageObj.get("cloud_ts")));
            resultItem.put("entity_name", entityName);
            resultItem.put("gateway_name", gatewayName);
            resultItem.put("message_type", messageObj.get("message_type"));
            String messageStr = messageObj.get("message").toString();
            // message must be JSON object text; it is parsed and written back out indented for
            // display.
            String messagePretty = JSONObject.toJSONString(JSONObject.parseObject(messageStr), true);
            resultItem.put("message", messagePretty);
            resultItem.put("size", messageObj.get("size"));
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Applies the same checks as search but has no 30-day limit and no paging; 5000 is passed to
     * queryCount as a fixed limit.
     */
    public long count(RecordSet rs, Filter filter) {
        String entityId = (String) filter.getParameter("entity_id");
        String messageType = (String) filter.getParameter("message_type");
        Object startCloudTsStr = FilterUtils.getGreaterOrEqualParameter(filter, "cloud_ts");
        Object endCloudTsStr = FilterUtils.getLessOrEqualParameter(filter, "cloud_ts");
        if (entityId == null || StringUtils.isBlank(entityId)) {
            return 0;
        }

        if (startCloudTsStr == null || StringUtils.isBlank(startCloudTsStr.toString()) || endCloudTsStr == null || StringUtils.isBlank(endCloudTsStr.toString())) {
            return 0;
        }


        String gatewayId = (String) rs.getMeta().get("iiot_thing_entity").call("getGatewayId", entityId);

        Map<String, String> labels = new HashMap<>();
        labels.put("gateway_id", gatewayId);
        // milliseconds to nanoseconds
        Long startCloudTs = DateUtil.toTimeMillis((String)startCloudTsStr) * 1000000;
        Long endCloudTs = DateUtil.toTimeMillis((String)endCloudTsStr) * 1000000;
        if (startCloudTs > endCloudTs) {
            throw new UserException("入云时间的开始时间不能大于结束时间");
        }

        if (StringUtils.isNotBlank(messageType)) {
            labels.put("message_type", messageType);
            return (long)rs.getMeta().get("iiot_log_loki").call("queryCount", labels, startCloudTs, endCloudTs, 5000, null, entityId);
        } else {
            // no type given: sum the counts of both message types
            labels.put("message_type", "original_message");
            // The labels map is reused, and each put replaces message_type, so the two calls must
            // run in this order with the put before each call.
            long originalCount = (long)rs.getMeta().get("iiot_log_loki").call("queryCount", labels, startCloudTs, endCloudTs, 5000, null, entityId);
            labels.put("message_type", "order_message");
            long orderCount = (long)rs.getMeta().get("iiot_log_loki").call("queryCount", labels, startCloudTs, endCloudTs, 5000, null, entityId);

            return originalCount + orderCount;
        }
    }

    /**
     * 离线检测每轮调用：检查是否有物实体开启了报文保留，没有时上报处理跳过原始报文的查询与存储
     */
    public boolean checkKeepOriginMessage(RecordSet rs) {
        // The flag is true when at least one entity has keep_original_message set, and each call
        // overwrites the shared static value that other code reads.
        ThingConstant.ENABLE_ORIGINAL_MESSAGE = rs.getMeta().get("iiot_thing_entity").count(Filter.equal("keep_original_message", true)) > 0;
        return ThingConstant.ENABLE_ORIGINAL_MESSAGE;
    }
}
