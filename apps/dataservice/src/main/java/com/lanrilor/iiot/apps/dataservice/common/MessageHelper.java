/*
 * Flattens a Message into one row per entity, timestamp and property, each row a map with
 * entity_id, property_id, value, ts and qs. Each timestamp's property map may carry a qs entry
 * that is not a property but a JSON object mapping a quality code to the list of property ids with
 * that quality; properties not listed get the quality good.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.message.Entity;
import com.lanrilor.iiot.apps.dataservice.common.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MessageHelper {

    /**
     * Example: a model p with ps {t1: {a: 5, b: 6, qs: {bad: [a]}}} yields two rows, (p, a, 5, t1,
     * bad) and (p, b, 6, t1, good). Returns an empty list when the message carries no models.
     */
    public static List<Map<String, Object>> getMapListByMessage(Message msg) {
        List<Map<String, Object>> tagValues = new ArrayList<>();
        if (msg.data.models == null) {
            return tagValues;
        }
        for (Entity model : msg.data.models) {
            for (Map.Entry<String, Map<String, Object>> tss : model.ps.entrySet()) {
                String ts = tss.getKey();
                // A missing qs entry becomes the text {}, which parses to an empty map.
                HashMap<String, List<String>> qsMap = JSON.parseObject(Objects.toString(tss.getValue().get("qs"), "{}"), HashMap.class);
                for (Map.Entry<String, Object> property : tss.getValue().entrySet()) {
                    if (property.getKey().equals("qs")) {
                        continue;
                    }
                    String pid = property.getKey();
                    Object value = property.getValue();
                    String qs = "good";
                    if (null != qsMap) {
                        // The first code whose list contains the property wins; HashMap iteration
                        // order decides when a property is listed under several codes.
                        for (Map.Entry<String, List<String>> qsEntry : qsMap.entrySet()) {
                            List<String> pids = qsEntry.getValue();
                            if (null != pids && pids.contains(pid)) {
                               qs = qsEntry.getKey();
                               break;
                            }
                        }
                    }
                    Map<String, Object> tagValue = new HashMap<>();
                    tagValue.put("entity_id", model.id);
                    tagValue.put("property_id", pid);
                    tagValue.put("value", value);
                    tagValue.put("ts", ts);
                    tagValue.put("qs", qs);
                    tagValues.add(tagValue);
                }
            }
        }
        return tagValues;
    }
}
