package com.lanrilor.iiot.apps.storemanagement;

import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.map;
import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.base.common.loki.LokiConstant;
import com.lanrilor.iiot.loki.LokiStub;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The store model kept in step across replicas over the Redis channel iiot:queue:data:store_model
 * (iiot_store_async), and the app's key logs sent to Loki (the Loki stand-in) with the labels
 * service, replica and type keylog.
 */
class StoreSyncAndKeyLogTest {
    private static final String CHANNEL = "iiot:queue:data:store_model";

    @Test
    void aStoreModelChangePublishedByAnotherReplicaIsTakenOver() {
        StoreEngine.engine();
        model("iiot_store_config").call("update", map("default_db", "iiot_influxdb"));
        // what the start does in a distributed deployment
        model("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_store_async", "init", null, Collections.singletonList(CHANNEL));
        model("time_series_store").call("setDefault_store_model", "time_series_store");
        assertTrue(StoreEngine.waitFor(10000, () -> {
            model("redis_utils").call("publish", CHANNEL, "update|iiot_influxdb");
            return "iiot_influxdb".equals(model("time_series_store").call("getDefault_store_model"));
        }));
        // a store model without a system database config leaves the default store as it is
        model("iiot_store_async").call("messageCallBack", CHANNEL, "update|iiot_tdengine_none");
        assertEquals("iiot_influxdb", model("time_series_store").call("getDefault_store_model"));
    }

    @Test
    void aDisabledArchiveIsReportedAsAKeyLogToLoki() throws Exception {
        LokiStub loki = LokiStub.start(0);
        String url = "http://127.0.0.1:" + loki.port();
        try {
            // a changed setting starts base's Loki client again
            StoreEngine.setConfig("iiot_loki_url", "http://127.0.0.1:1");
            StoreEngine.setConfig("iiot_loki_url", url);
            assertTrue(StoreEngine.waitFor(10000, () -> (url + "/loki/api/v1/query_range").equals(LokiConstant.IIOT_LOKI_SEARCH_URL)));
            long start = System.currentTimeMillis() * 1_000_000L;
            long instances = model("iiot_warm_expire_archive_instance").count(new Filter());
            StoreEngine.setConfig("expire_archive.enable", "false");
            model("iiot_store_config").call("checkWarmExpireArchive");

            Map<String, Object> labels = map("type", "keylog", "service", "server", "level", "error");
            String line = "温数据过期归档任务已禁用";
            RecordSet log = model("iiot_log_loki");
            assertTrue(StoreEngine.waitFor(5000, () -> lines(log.call("queryRange", labels, start, null, 100L, "backward", line))
                    .equals(Collections.singletonList(line))));
            assertEquals(instances, model("iiot_warm_expire_archive_instance").count(new Filter()));
        } finally {
            StoreEngine.setConfig("expire_archive.enable", "true");
            RecordSet conf = model("iiot_system_configuration");
            conf.find(Filter.equal("key", "iiot_loki_url"), 1, 0, "").call("delete");
            loki.stop();
        }
    }

    private static List<String> lines(Object data) {
        List<String> lines = new java.util.ArrayList<>();
        JSONArray result = ((JSONObject) data).getJSONArray("result");
        for (int i = 0; i < result.size(); i++) {
            JSONArray values = result.getJSONObject(i).getJSONArray("values");
            for (int j = 0; j < values.size(); j++) {
                lines.add(values.getJSONArray(j).getString(1));
            }
        }
        return lines;
    }
}
