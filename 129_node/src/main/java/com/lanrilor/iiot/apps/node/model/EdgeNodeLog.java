/*
 * Declares the edge node log data model through SDK annotations and exposes services around it.
 * setLogStatus stores a log switch and level list on an entity record. sendEdgeNodeLogOrder builds
 * an OrderIssued message, caches its JSON in a Redis hash under the entity id, and then passes it
 * to the iiot_thing_order model for delivery. The query and count services forward to the
 * iiot_log_loki model. excelExport turns Loki results into rows, sorts them newest first and hands
 * them to the iiot_importexportexcel model.
 */
package com.lanrilor.iiot.apps.node.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.node.common.EdgeNodeConstant;
import com.lanrilor.iiot.apps.node.common.message.OrderData;
import com.lanrilor.iiot.apps.node.common.message.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_edge_node_log", displayName = "边缘节点日志", type = SDK.Model.ModelType.Data)
public class EdgeNodeLog extends Model {

    static Property time = Property.String().displayName("时间");

    static Property level = Property.Enum().values(new LinkedHashMap<String, String>() {{
        put("Trace", "Trace");
        put("Debug", "Debug");
        put("Info", "Info");
        put("Warn", "Warn");
        put("Error", "Error");
        put("Fatal", "Fatal");
    }}).displayName("日志级别");

    static Property machineName = Property.String().displayName("主机");

    static Property system = Property.String().displayName("系统");

    static Property content = Property.String().displayName("内容");

    static Property label = Property.String().displayName("标签");

    /**
     * isStore(Bool.False) keeps this property out of storage. It offers the same six levels as
     * level and serves only for highlighting.
     */
    static Property high_light_level = Property.Enum().values(new LinkedHashMap<String, String>() {{
        put("Trace", "Trace");
        put("Debug", "Debug");
        put("Info", "Info");
        put("Warn", "Warn");
        put("Error", "Error");
        put("Fatal", "Fatal");
    }}).isStore(Bool.False).displayName("高亮日志级别");

    @SDK.MethodService(description = "设置边缘日志状态")
    public boolean setLogStatus(RecordSet rs, String smdcId, boolean status, String[] level) {
        // A blank id is rejected before any lookup, so find never runs with an empty id.
        if (StringUtils.isBlank(smdcId)) {
            throw new AppException("实体ID不能为空");
        }
        RecordSet entityRs = rs.getMeta().get(EdgeNodeConstant.IIOT_THING_ENTITY);
        // Looks up the entity whose id equals smdcId. The result is checked for both null and
        // emptiness before it is used.
        RecordSet entityInfo = entityRs.find(Filter.equal("id", smdcId), 1,
                0, "");
        if (Objects.isNull(entityInfo) || !entityInfo.any()) {
            throw new AppException("未找到相关实体信息：实体ID：".concat(smdcId));
        } else {
            // Writes log_status and the level array, as given, onto the found record. The method
            // returns true only here; every failure throws AppException instead of returning
            // false.
            entityInfo.update(new HashMap<String, Object>() {{
                put("log_status", status);
                put("log_level", level);
            }});
            return true;
        }
    }

    /**
     * The requestId and ts come from the same millisecond reading, so requestId is ts written as a
     * string.
     */
    public void sendEdgeNodeLogOrder(RecordSet rs, String smdcId, boolean status, String[] level, String sn) {
        long currentTimeMillis = System.currentTimeMillis();
        OrderMessage msg = new OrderMessage();
        msg.requestId = String.valueOf(currentTimeMillis);
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot";
        msg.type = "OrderIssued";
        // Uses an anonymous OrderData subclass with an instance initializer, so params starts as
        // an empty HashMap before the puts below.
        msg.data = new OrderData(){{
            dataType = "Request";
            params = new HashMap<>();
        }};
        // The entity id fills both client_id and id. The order value is "open" when status is true
        // and "close" otherwise.
        msg.data.params.put("client_id", smdcId);
        msg.data.params.put("id", smdcId);
        msg.data.params.put("ordertype", "edgeLog");
        msg.data.params.put("order", status ? "open" : "close");
        msg.data.params.put("sn", sn);
        msg.data.params.put("parameter", level);

        // The Redis write comes before the device send, so the cached message stays in Redis even
        // if sendOrderToDevice throws.
        this.saveStatusToRedis(rs, smdcId, JSON.toJSONString(msg));
        RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
        orderRs.call("sendOrderToDevice", smdcId, sn, msg);

    }

    /**
     * All entities share one hash, ORDER_EDGE_LOG, with the entity id as the field. A later call
     * for the same id replaces the earlier message.
     */
    public void saveStatusToRedis(RecordSet rs, String smdcId, String msg) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", EdgeNodeConstant.RedisKey.ORDER_EDGE_LOG, smdcId, msg);
    }

    @SDK.MethodService(name = "queryRange",description = "loki日志查询")
    public Map<String,Object> queryRange(RecordSet rs, Map<String, String> labels, Long start, Long end, Long limit, String direction, List<String> highLightLevels) {
        Map<String,Object> result = new HashMap<String,Object>();
        // The Loki result is returned untouched under "logs". highLightLevels is echoed back
        // unchanged so the caller can apply highlighting.
        Object logResult = rs.getMeta().get("iiot_log_loki").call("queryRange", labels, start, end, limit, direction, "");
        result.put("logs",logResult);
        result.put("highLightLevels",highLightLevels);
        return result;
    }

    @SDK.MethodService(name = "queryCount",description = "loki日志总数")
    public long queryCount(RecordSet rs, Map<String, String> labels, Long start, Long end,String direction) {
        // Passes 0 in the position that queryRange uses for limit. The returned Object must be a
        // non-null Long, because it is cast and unboxed.
        long count = (long)rs.getMeta().get("iiot_log_loki").call("queryCount", labels, start, end,0,direction,"");
        return count;
    }

    @SDK.MethodService(description = "边缘日志Excel导出")
    public void excelExport(RecordSet rs, Map<String, String> labels, Long start, Long end, Long limit, String direction) {
        // The Loki result must be a JSONObject. A null result turns into the AppException below,
        // not a NullPointerException.
        JSONObject logResult = (JSONObject) rs.getMeta().get("iiot_log_loki").call("queryRange", labels, start, end, limit, direction, "");
        if (Objects.isNull(logResult)) {
            throw new AppException("Loki查询异常，请检查Loki的状态是否正常");
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();

        List<Map<String, Object>> result = new ArrayList<>();
        // Expects a "result" array whose elements each carry a "values" array of pairs. The second
        // item of each pair is the raw log line.
        JSONArray jsonArray = logResult.getJSONArray("result");
        for (Object jsonObj : jsonArray) {
            JSONObject jsonObject = (JSONObject)jsonObj;
            JSONArray logArray = jsonObject.getJSONArray("values");
            for (Object logObj : logArray) {
                JSONArray logs = (JSONArray) logObj;
                // Entries that are not exactly two items long are skipped without error.
                if (logs.size() == 2) {
                    String log = (String)logs.get(1);
                    // Splits on a literal pipe and keeps only lines with exactly five fields. For
                    // example, "t|Info|host|sys|msg" becomes the time, level, host, system and
                    // content columns. Content that itself holds a pipe gives more than five
                    // parts, so that line is dropped.
                    String[] splitLogs = log.split("\\|");
                    if (splitLogs.length == 5) {
                        Map<String, Object> map = new LinkedHashMap<>();
                        map.put("时间", splitLogs[0]);
                        map.put("日志级别", splitLogs[1]);
                        map.put("主机", splitLogs[2]);
                        map.put("系统", splitLogs[3]);
                        map.put("内容", splitLogs[4]);
                        result.add(map);
                    }
                }
            }
        }
        // Sorts in descending time order because date2 is compared to date1. If either time fails
        // to parse, the stack trace is printed and 0 is returned, so that pair counts as equal.
        Collections.sort(result, new Comparator<Map<String, Object>>() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                try {
                    Date date1 = sdf.parse((String) o1.get("时间"));
                    Date date2 = sdf.parse((String) o2.get("时间"));
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        // The single map entry's key is the label passed to fileExport with the rows. The file
        // name is the current milliseconds plus ".xlsx".
        exportDatas.put("日志",result);
        rs.getMeta().get("iiot_importexportexcel").call("fileExport", exportDatas, System.currentTimeMillis()+".xlsx");
    }
}
