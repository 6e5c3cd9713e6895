package com.lanrilor.iiot.apps.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;

import org.junit.jupiter.api.Test;

/** Job 1 (msg): string values of a report are cleaned; other values and bad JSON are left alone. */
class MessageFilterTest {

    private static RecordSet filter() {
        return EngineBoot.start().meta().get("iiot_message_filter_fp_processor");
    }

    @Test
    void stringValuesAreCleaned() {
        String report = "{\"seq\":7,\"ts\":1,\"reporter\":\"g1\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"e1\",\"ps\":{\"1700000000000\":{\"note\":\"a\\u0000b\\r\\nc&d>e'f\",\"temp\":1.5}}}]}}";
        String result = (String) filter().call("process", report);
        assertTrue(result.startsWith("{\"seq\":7,\"ts\":1,\"reporter\":\"g1\",\"type\":\"data\",\"data\":"), result);
        JSONObject ps = JSON.parseObject(result).getJSONObject("data").getJSONArray("models").getJSONObject(0)
                .getJSONObject("ps").getJSONObject("1700000000000");
        assertEquals("abcde f", ps.getString("note"));
        assertEquals(1.5, ps.getDoubleValue("temp"));
    }

    @Test
    void unparsableReportGivesNull() {
        assertNull(filter().call("process", "{not json"));
    }
}
