package com.lanrilor.iiot.apps.dataserviceapi;

import com.lanrilor.iiot.apps.dataserviceapi.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceapi.common.ForwardCache;
import com.lanrilor.iiot.apps.dataserviceapi.common.program.ProgramConfig;
import com.lanrilor.iiot.apps.dataserviceapi.model.main.WebSocketSubscribe;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * API forwarding: configs, debug, data received over the node websocket queued and sent through
 * api_info_third to a local HTTP endpoint.
 */
class ApiForwardJobsTest {

    static HttpServer http;
    static final List<String> received = new CopyOnWriteArrayList<>();
    static String modelId;
    static String entityId;
    static String apiId;
    static String apiCode;

    @BeforeAll
    static void setUp() throws Exception {
        ThingEngine.engine();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/third", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "{\"code\":\"200\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
        modelId = ThingEngine.deviceModelWithTag(unique("api_"));
        entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        apiCode = unique("code_");
        Map<String, Object> api = new HashMap<>();
        api.put("apiCode", apiCode);
        api.put("apiName", "demo");
        api.put("requestType", "HTTP");
        api.put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/third");
        apiId = model("api_info_third").create(api).getId();
    }

    @AfterAll
    static void tearDown() {
        http.stop(0);
    }

    static String createConfig(String name) throws InterruptedException {
        return createConfig(name, "direct", null);
    }

    static String createConfig(String name, String dispatcher, List<Map<String, Object>> requestFields) throws InterruptedException {
        Map<String, Object> values = new HashMap<>();
        if (requestFields != null) {
            values.put("request_fields", requestFields);
        }
        values.put("time_period", 1000);
        values.put("name", name);
        values.put("api_id", apiId);
        values.put("api_code", apiCode);
        values.put("thing_model_id", modelId);
        values.put("use_all_entity", true);
        values.put("event_mode", requestFields != null && requestFields.stream().anyMatch(f -> String.valueOf(f.get("variable")).contains("alarm_name"))
                ? "alarm" : "working_data");
        values.put("dispatcher_config", dispatcher);
        values.put("is_enable", "1");
        RecordSet created = model("iiot_dataservice_forwardconfig_api").call("create", new ArrayList<>(Arrays.asList(values)));
        String id = created.getId();
        assertNotNull(await(() -> model("iiot_forwardconfig_api_cache").count(Filter.equal("forward_config_id", id)) > 0, 5000));
        return id;
    }

    static Map<String, Object> field(String name, String type, String parent) {
        Map<String, Object> f = new HashMap<>();
        f.put("thirdModel", apiId);
        f.put("fieldName", name);
        f.put("fieldType", type);
        f.put("parentFieldName", parent);
        return f;
    }

    static String sentContaining(String text) throws InterruptedException {
        return await(() -> received.stream().filter(b -> b.contains(text)).findFirst().orElse(null), 10000);
    }

    static String report(double temp) {
        return "{\"seq\":1,\"ts\":" + System.currentTimeMillis() + ",\"reporter\":\"iiot\",\"type\":\"DataReport\",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"" + entityId + "\",\"ps\":{\"" + System.currentTimeMillis() + "\":{\"temp\":" + temp + "}}}]}}";
    }

    @Test
    void dataReceivedOverWebsocketIsQueuedAndSentToTheThirdPartyApi() throws Exception {
        String configId = createConfig(unique("cfg_"));
        model("iiot_api_dataservice_websocket_processor").call("onReceive", "client-1", "/ws", report(21.5).getBytes(StandardCharsets.UTF_8));
        assertNotNull(await(() -> received.stream().anyMatch(b -> b.contains(entityId) && b.contains("21.5")), 10000), "sent: " + received);

        // stopped: no longer forwarded
        model("iiot_dataservice_forwardconfig_api").browse(configId).call("stopUsing");
        int before = received.size();
        model("iiot_api_dataservice_websocket_processor").call("onReceive", "client-1", "/ws", report(33.25).getBytes(StandardCharsets.UTF_8));
        Thread.sleep(1500);
        assertFalse(received.subList(before, received.size()).stream().anyMatch(b -> b.contains("33.25")));
    }

    @Test
    void aConfigSubscribesItsEntitiesAtTheirNodeWebsocketServerAndForwardsTheirLiveData() throws Exception {
        // the entity's node: thing's websocket server, whose address server.websocket holds as ws://host:port
        String address = "ws://127.0.0.1:" + model("iiot_system_configuration").call("getByKeyOrDefault", "websocket_server.port", "8888");
        assertEquals(Boolean.TRUE, model("iiot_system_configuration").call("setByKey", "server.websocket", address));
        String configId = createConfig(unique("ws_"));
        assertNotNull(await(() -> {
            RecordSet c = model("net_manager").call("findClientSession", "netty_channel", "iiot_dataservice_api", address);
            return c != null && c.any() ? c : null;
        }, 15000));
        Thread.sleep(1500);
        long ts = System.currentTimeMillis();
        model("iiot_datareport_processor").call("execute", "{\"seq\":3,\"ts\":" + ts + ",\"reporter\":\"" + entityId
                + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + entityId
                + "\",\"ps\":{\"" + ts + "\":{\"temp\":61.75,\"qs\":{}}}}]}}");
        assertNotNull(sentContaining("61.75"), "sent: " + received);
        model("iiot_dataservice_forwardconfig_api").browse(configId).call("stopUsing");
    }

    @Test
    void anEntityAddedLaterIsSubscribedAtItsNodeAndItsLiveDataForwarded() throws Exception {
        String address = "ws://127.0.0.1:" + model("iiot_system_configuration").call("getByKeyOrDefault", "websocket_server.port", "8888");
        model("iiot_system_configuration").call("setByKey", "server.websocket", address);
        String configId = createConfig(unique("sch_"));
        assertNotNull(await(() -> {
            RecordSet c = model("net_manager").call("findClientSession", "netty_channel", "iiot_dataservice_api", address);
            return c != null && c.any() ? c : null;
        }, 15000));
        String added = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        // thing's broadcast on iiot:queue:data:entity:all, "flag|entityIds"
        model("iiot_api_entity_update_async").call("addEntitySchedule", "addEntitySchedule|" + added);
        // kept under the node address, the client id its reconnect replays
        assertNotNull(WebSocketSubscribe.clientId2EntityIds.get(address).get(added));
        Thread.sleep(1500);
        long ts = System.currentTimeMillis();
        model("iiot_datareport_processor").call("execute", "{\"seq\":4,\"ts\":" + ts + ",\"reporter\":\"" + added
                + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + added
                + "\",\"ps\":{\"" + ts + "\":{\"temp\":42.125,\"qs\":{}}}}]}}");
        assertNotNull(sentContaining("42.125"), "sent: " + received);
        model("iiot_dataservice_forwardconfig_api").browse(configId).call("stopUsing");
    }

    @Test
    void requestFieldsOfTheApiMakeTheTemplateForwardedDataIsRenderedWith() throws Exception {
        RecordSet fields = model("api_info_third_in_field");
        fields.create(field("data", "object", null));
        fields.create(field("t", "attribute", "data"));
        List<Map<String, Object>> requestFields = model("iiot_dataservice_forwardconfig_api").call("searchRequestFields", apiId, null);
        assertEquals(2, requestFields.size());
        for (Map<String, Object> f : requestFields) {
            if ("t".equals(f.get("fieldName"))) {
                f.put("variable", "$e.x.temp.value$");
            }
        }
        // the form sends its edited fields back to be merged with the API's: ids and parents come from the API
        requestFields = model("iiot_dataservice_forwardconfig_api").call("mergeRequestFieldsByApi", apiId, requestFields);
        String configId = createConfig(unique("tpl_"), "direct", requestFields);
        String format = model("iiot_dataservice_forwardconfig_api").browse(configId).getStr("message_format");
        assertTrue(format.contains("\"data\":{") && format.contains("\"t\":\"$e.x.temp.value$\""), format);

        model("iiot_api_dataservice_websocket_processor").call("onReceive", "client-1", "/ws", report(55.5).getBytes(StandardCharsets.UTF_8));
        String body = sentContaining("55.5");
        assertNotNull(body, "sent: " + received);
        assertEquals("55.5", JSON.parseObject(body).getJSONObject("data").getString("t"));
        model("iiot_dataservice_forwardconfig_api").browse(configId).call("stopUsing");
    }

    @Test
    void programConfigsOfferTheModelsTagsAndTheEntitysOwn() throws Exception {
        String entity = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        // the entity's own tag: a tag row of the entity, as its edge config brings it
        ThingEngine.sql("INSERT INTO iiot_thing_property (id, model_id, entity_id, custom_property_id, name, data_type, status, property_type) "
                + "VALUES (?, ?, ?, 'speed', '转速', 'Double', '1', '2')", unique("p"), modelId, entity);
        RecordSet configs = model("iiot_dataservice_forwardconfig_api");
        ProgramConfig forAdd = configs.call("getProgramConfigForAdd", modelId, null, new ArrayList<>(Arrays.asList(entity)));
        ProgramConfig saved = configs.browse(createConfig(unique("prg_"))).call("getProgramConfig", modelId, null);
        for (ProgramConfig config : Arrays.asList(forAdd, saved)) {
            List<String> tags = config.models.get(0).properties.stream().map(p -> p.id).collect(Collectors.toList());
            assertTrue(tags.containsAll(Arrays.asList("temp", "note", "entityId$")), tags.toString());
            List<String> entityTags = config.entities.stream().flatMap(e -> e.properties.stream()).map(p -> p.id).collect(Collectors.toList());
            assertEquals(Arrays.asList("speed"), entityTags);
        }
    }

    @Test
    void debugConfigRefusesAlarmsAndAConfigWithoutModel() {
        Map<String, Object> values = new HashMap<>();
        values.put("debug", true);
        values.put("use_all_entity", true);
        values.put("event_mode", "working_data");
        values.put("api_code", apiCode);
        RecordSet configs = model("iiot_dataservice_forwardconfig_api");
        assertThrows(RuntimeException.class, () -> configs.call("debugConfig", values));
        values.put("thing_model_id", modelId);
        values.put("event_mode", "alarm");
        RuntimeException refused = assertThrows(RuntimeException.class, () -> configs.call("debugConfig", values));
        assertTrue(String.valueOf(refused.getMessage()).contains("报警事件暂不支持调试"), refused.getMessage());
    }

    @Test
    void cycleForwardingSendsTheCurrentValues() throws Exception {
        long ts = System.currentTimeMillis();
        model("iiot_datareport_processor").call("execute", "{\"seq\":2,\"ts\":" + ts + ",\"reporter\":\"" + entityId
                + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + entityId
                + "\",\"ps\":{\"" + ts + "\":{\"temp\":77.25,\"qs\":{}}}}]}}");
        assertNotNull(await(() -> {
            List<?> real = model("iiot_thing_property").call("searchRealData", Arrays.asList(entityId), Arrays.asList("temp"));
            return real.isEmpty() ? null : real;
        }, 20000));
        String configId = createConfig(unique("cyc_"), "time", null);
        model("iiot_api_dataservice_scheduler").call("forwardByCycle");
        assertNotNull(sentContaining("77.25"), "sent: " + received);
        model("iiot_dataservice_forwardconfig_api").browse(configId).call("stopUsing");
    }

    @Test
    void startModeCyclesSkipAnOnlineEntityWithoutFirstReportAndFinishTheirRun() throws Exception {
        // the only entity of its model, online but never reported: no sie_first_report_time row in its real data
        String ownModel = ThingEngine.deviceModelWithTag(unique("stm_"));
        String online = ThingEngine.entityInPlace(ownModel, unique("dev_"), null);
        model("redis_utils").call("putToHashQueue", online, "sie_online", new HashMap<>(Map.of("value", "1", "ts", System.currentTimeMillis())));
        List<Map<String, Object>> real = await(() -> {
            List<Map<String, Object>> rows = model("iiot_thing_property").call("searchRealData", Arrays.asList(online), Arrays.asList("sie_online", "sie_first_report_time"));
            return rows.stream().anyMatch(r -> "1".equals(r.get("value"))) ? rows : null;
        }, 10000);
        assertNotNull(real);
        assertFalse(real.stream().anyMatch(r -> "sie_first_report_time".equals(r.get("custom_property_id"))), real.toString());

        Map<String, Object> f = new HashMap<>();
        f.put("id", "row_1");
        f.put("fieldName", "alarm");
        f.put("fieldType", "attribute");
        f.put("variable", "$alarm_name$");
        List<String> configIds = Arrays.asList(createConfig(unique("sta_"), "time", new ArrayList<>(Arrays.asList(f))),
                createConfig(unique("stw_"), "time", null));
        // on that model in start mode, due now (the scheduled run may have timed them already)
        for (String configId : configIds) {
            model("iiot_forwardconfig_api_cache").find(Filter.equal("forward_config_id", configId), 1, 0, null)
                    .update(new HashMap<>(Map.of("model_id", ownModel, "time_mode", "start", "next_execute_ts", 0L)));
        }
        model("iiot_api_dataservice_scheduler").call("forwardByCycle");
        // each run went through its entities and set its next execution time
        for (String configId : configIds) {
            RecordSet cache = model("iiot_forwardconfig_api_cache").find(Filter.equal("forward_config_id", configId), 1, 0, null);
            assertTrue(cache.getLong("next_execute_ts") > 0, configId);
            model("iiot_dataservice_forwardconfig_api").browse(configId).call("stopUsing");
        }
    }

    @Test
    void aRecordSetWithoutTokenGetsTheSuperuserTokenOnAThreadWithoutMeta() {
        // as the queue consumers' record sets: made once, used on a thread that has no meta
        RecordSet processor = ThingEngine.engine().meta().get("iiot_api_datareport_processor");
        BaseContextHandler.remove();
        CommonUtils.setToken(processor);
        assertNotNull(processor.getMeta().getContext().get("token"));
    }

    @Test
    void aCallToAnUnknownServiceCodeCountsAsFailed() {
        Boolean ok = model("iiot_forward_api_third_client").call("callThirdApi", "no-such-code", new HashMap<>(Map.of("a", 1)));
        assertFalse(ok);
    }

    @Test
    void alarmsReceivedOverWebsocketAreRenderedAndSent() throws Exception {
        Map<String, Object> f = new HashMap<>();
        f.put("id", "row_1");
        f.put("fieldName", "alarm");
        f.put("fieldType", "attribute");
        f.put("variable", "$alarm_name$");
        String configId = createConfig(unique("alm_"), "direct", new ArrayList<>(Arrays.asList(f)));
        String name = unique("overheat_");
        String alarm = JSON.toJSONString(Map.of("entity_id", entityId, "alarm_name", name));
        String message = JSON.toJSONString(Map.of("seq", 1, "ts", 1, "reporter", "iiot", "type", "DataReport",
                "data", Map.of("dataType", "ReportAlarm", "value", alarm)));
        model("iiot_api_dataservice_websocket_processor").call("onReceive", "client-1", "/ws", message.getBytes(StandardCharsets.UTF_8));
        String body = sentContaining(name);
        assertNotNull(body, "sent: " + received);
        assertEquals(name, JSON.parseObject(body).getString("alarm"));
        model("iiot_dataservice_forwardconfig_api").browse(configId).call("stopUsing");
    }

    @Test
    void aCopyKeepsTheTimingPeriod() throws Exception {
        RecordSet configs = model("iiot_dataservice_forwardconfig_api");
        String configId = createConfig(unique("per"), "time", null);
        configs.browse(configId).update(new HashMap<>(Map.of("time_period", 5000)));
        RecordSet copy = configs.browse(configId).call("forwardConfigCopy");
        assertEquals(5000, configs.browse(copy.getId()).getInt("time_period"));
        configs.browse(configId, copy.getId()).delete();
    }

    @Test
    void anExpressionTakesATextValueAsAValue() {
        Map<String, Object> values = new HashMap<>();
        values.put("message_format", "{\"s\":\"$e.x.state.value$\"}");
        values.put("expression", "$e.x.state.value$.toUpperCase()");
        Map<String, Map<String, Map<String, Object>>> datas = new HashMap<>();
        datas.put(entityId, new HashMap<>(Map.of("state", new HashMap<>(Map.of("value", "run")))));
        List<String> messages = model("iiot_messagetransfer_api").create(values).call("transfer", datas);
        assertEquals(Arrays.asList("{\"s\":\"RUN\"}"), messages);
    }

    @Test
    void entityInfoIsCachedForAnEntityWithoutGroup() {
        String ungrouped = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        ForwardCache.entityInfoCache.remove(ungrouped);
        model("iiot_messagetransfer_api").call("addEntityInfoCache", ungrouped);
        assertNotNull(ForwardCache.entityInfoCache.get(ungrouped));
    }

    @Test
    void configLifecycleKeepsTheForwardCacheInStep() throws Exception {
        RecordSet configs = model("iiot_dataservice_forwardconfig_api");
        String name = unique("life");
        String configId = createConfig(name);
        Filter cacheOf = Filter.equal("forward_config_id", configId);

        Map<String, Object> f = new HashMap<>();
        f.put("id", "row_1");
        f.put("fieldName", "v");
        f.put("fieldType", "attribute");
        f.put("variable", "$e.x.temp.value$");
        configs.browse(configId).update(new HashMap<>(Map.of("request_fields", new ArrayList<>(Arrays.asList(f)))));
        RecordSet cache = model("iiot_forwardconfig_api_cache").find(cacheOf, 1, 0, null);
        assertTrue(cache.getStr("message_format").contains("\"v\":\"$e.x.temp.value$\""), cache.getStr("message_format"));

        configs.browse(configId).call("stopUsing");
        assertEquals(0, model("iiot_forwardconfig_api_cache").count(cacheOf));
        configs.browse(configId).call("startUsing");
        assertEquals(1, model("iiot_forwardconfig_api_cache").count(cacheOf));

        RecordSet copy = configs.browse(configId).call("forwardConfigCopy");
        assertEquals(name + "_1", copy.getStr("name"));
        assertEquals(configs.browse(configId).getStr("message_format"), copy.getStr("message_format"));

        configs.browse(configId, copy.getId()).delete();
        assertEquals(0, configs.count(Filter.in("id", Arrays.asList(configId, copy.getId()))));
        assertEquals(0, model("iiot_forwardconfig_api_cache").count(Filter.in("forward_config_id", Arrays.asList(configId, copy.getId()))));
    }
}
