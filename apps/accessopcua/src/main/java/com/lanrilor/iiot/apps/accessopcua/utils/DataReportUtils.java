/*
 * Builds a single-value "DataReport" message for entity eId, serializes it to JSON with fastjson,
 * and passes the bytes to the "process" call of the record set that rs's meta holds under
 * "iiot_datareport_processor".
 */
package com.lanrilor.iiot.apps.accessopcua.utils;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.accessopcua.common.message.Data2;
import com.lanrilor.iiot.apps.accessopcua.common.message.Entity2;
import com.lanrilor.iiot.apps.accessopcua.common.message.Message2;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataReportUtils {
    public static void putMessageToQueue(RecordSet rs, String eId, String pCustomId, Object value){
        // One millisecond timestamp serves as the sequence number, the message time and the
        // snapshot key, so all three always match.
        long ts = System.currentTimeMillis();
        Message2 message  = new Message2();
        message.seq = ts;
        message.ts = ts;
        message.reporter = eId;
        message.type = "DataReport";
        message.data = new Data2();
        message.data.dataType = "ReportData";
        Entity2 entity = new Entity2();
        entity.id = eId;
        entity.ps = new HashMap<>();
        //这里每次只放入一个最新值
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(pCustomId, value);
        // "qs" sits beside the value as an empty map.
        map.put("qs", new HashMap<>());
        entity.ps.put(String.valueOf(ts), (LinkedHashMap) map);
        message.data.models = new ArrayList<>();
        message.data.models.add(entity);
        String jsonString = JSON.toJSONString(message);

        RecordSet dataReportProcessorRs = rs.getMeta().get("iiot_datareport_processor");
        // getBytes() encodes with the platform default charset.
        dataReportProcessorRs.call("process", jsonString.getBytes());
    }
}
