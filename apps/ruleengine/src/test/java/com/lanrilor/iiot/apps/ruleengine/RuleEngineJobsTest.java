package com.lanrilor.iiot.apps.ruleengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Jobs of the ruleengine app, run through the engine booted the way the start boots it.
 */
class RuleEngineJobsTest {

    static RecordSet model(String name) {
        Meta meta = EngineBoot.start().meta();
        BaseContextHandler.setMeta(meta);
        return meta.get(name);
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    static <T> T await(Supplier<T> probe, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        T v = null;
        while (System.currentTimeMillis() < end) {
            try {
                v = probe.get();
            } catch (RuntimeException e) {
                v = null;
            }
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        }
        return v;
    }

    static Map<String, Object> timerRule(String name, String expression) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("trigger_type", "timer");
        values.put("mode", "HIGH_CODE");
        values.put("condition", "0");
        values.put("main_program", "1");
        values.put("main_program_expression", expression);
        values.put("execution_mode", "2");
        values.put("execution_times", 1000);
        values.put("execution_duration", 3600000);
        values.put("execution_end", "1");
        return values;
    }

    static String create(Map<String, Object> values) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(values);
        return ((RecordSet) model("iiot_ruleengine").call("create", list)).getId();
    }

    @Test
    void aHighCodeRuleIsCreatedStoppedStartedCopiedAndDeleted() throws Exception {
        String id = create(timerRule(unique("r"), "1 + 1"));
        RecordSet rule = model("iiot_ruleengine").browse(id);
        assertEquals("1", rule.getStr("is_enable"));
        assertNotNull(await(() -> model("iiot_ruleengine_cache").count(Filter.equal("id", id)) == 1 ? true : null, 5000));

        Map<String, Object> status = model("iiot_ruleengine").call("getRuleStatus", id);
        assertNotNull(status.get("job_detail"));

        assertTrue((Boolean) model("iiot_ruleengine").browse(id).call("stopUsing"));
        assertEquals("0", model("iiot_ruleengine").browse(id).getStr("is_enable"));
        assertTrue((Boolean) model("iiot_ruleengine").browse(id).call("startUsing"));
        assertEquals("1", model("iiot_ruleengine").browse(id).getStr("is_enable"));

        Map<String, Object> change = new HashMap<>();
        change.put("id", id);
        change.put("main_program_expression", "2 + 2");
        model("iiot_ruleengine").browse(id).call("update", change);
        assertEquals("2 + 2", model("iiot_ruleengine").browse(id).getStr("main_program_expression"));

        String copyName = unique("c");
        model("iiot_ruleengine").browse(id).call("copy", copyName);
        assertEquals(1, model("iiot_ruleengine").count(Filter.equal("name", copyName)));

        assertTrue((Boolean) model("iiot_ruleengine").browse(id).call("delete"));
        assertFalse(model("iiot_ruleengine").browse(id).exists());
        // an update of a rule that is gone fails instead of answering as done
        org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class, () -> model("iiot_ruleengine").browse(id).call("update", change));
    }

    static Object jobStatus(String ruleId) {
        Map<String, Object> status = model("iiot_ruleengine").call("getRuleStatus", ruleId);
        return ((Map<?, ?>) status.get("job_detail")).get("status");
    }

    @Test
    void stopUsingAndStartUsingActOnEveryRuleGiven() throws Exception {
        String a = create(timerRule(unique("a"), "1"));
        String b = create(timerRule(unique("b"), "1"));
        await(() -> model("iiot_ruleengine_cache").count(Filter.in("id", List.of(a, b))) == 2 ? true : null, 5000);
        assertTrue((Boolean) model("iiot_ruleengine").browse(a, b).call("stopUsing"));
        assertNotNull(await(() -> "canceled".equals(jobStatus(a)) && "canceled".equals(jobStatus(b)) ? true : null, 5000), "both timers stopped");
        assertTrue((Boolean) model("iiot_ruleengine").browse(a, b).call("startUsing"));
        assertNotNull(await(() -> !"canceled".equals(jobStatus(a)) && !"canceled".equals(jobStatus(b)) ? true : null, 5000), "both timers run again");
        model("iiot_ruleengine").browse(a, b).call("delete");
    }

    @Test
    void aTimerRuleCreatedEnabledIsResumedAtStart() throws Exception {
        String id = create(timerRule(unique("r"), "1"));
        await(() -> model("iiot_ruleengine_cache").count(Filter.equal("id", id)) == 1 ? true : null, 5000);
        // after a restart no timer is left; the start resumes the rules it finds executing
        model("iiot_ruleengine_scheduler").call("cancelRuleTask", id);
        model("iiot_ruleengine_startup").call("initExecutingRuleEngine");
        assertEquals("executing", model("iiot_ruleengine").browse(id).getStr("execution_status"));
        assertTrue(!"canceled".equals(jobStatus(id)), String.valueOf(jobStatus(id)));
        model("iiot_ruleengine").browse(id).call("delete");
    }

    static String program(String content, int queue) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", unique("p"));
        values.put("is_enable", "1");
        values.put("content", content);
        values.put("source", "user_program");
        values.put("queue", queue);
        return model("iiot_program_user_program").create(values).getId();
    }

    static Map<String, Object> context(String ruleId) {
        return model("iiot_ruleengine").call("getRuleContext", ruleId);
    }

    @Test
    void aDueTimerRuleRunsWhenItsConditionHoldsAndQueuesItsUserProgram() throws Exception {
        String programId = program("1 + 1", 3);
        Map<String, Object> values = timerRule(unique("t"), null);
        values.put("main_program", "2");
        values.put("main_program_script", "[{\"value\":\"" + programId + "\"}]");
        values.put("condition", "2");
        values.put("condition_judge", "1");
        values.put("condition_expression", "3 > 2");
        values.put("next_time", "2020-01-01 00:00:00.000");
        String id = create(values);
        await(() -> model("iiot_ruleengine_cache").count(Filter.equal("id", id)) == 1 ? true : null, 5000);

        model("iiot_ruleengine").call("execRuleByTimer", new HashMap<>(Map.of("ruleId", id)));
        assertEquals(1, ((Number) context(id).get("executed_times")).intValue());
        assertTrue(String.valueOf(context(id).get("next_time")).compareTo("2020-01-01 01:00") > 0, "advanced to the next hour slot");
        Object running = await(() -> {
            Map<String, Object> data = model("iiot_program_queue").call("getExecutingData", 3);
            return data != null && programId.equals(data.get("id")) ? true : null;
        }, 5000);
        assertNotNull(running, "the user program ran on its queue");

        // a false condition does not count as a run
        Map<String, Object> notMet = timerRule(unique("f"), "1");
        notMet.put("condition", "2");
        notMet.put("condition_judge", "1");
        notMet.put("condition_expression", "1 > 2");
        notMet.put("next_time", "2020-01-01 00:00:00.000");
        String other = create(notMet);
        await(() -> model("iiot_ruleengine_cache").count(Filter.equal("id", other)) == 1 ? true : null, 5000);
        model("iiot_ruleengine").call("execRuleByTimer", new HashMap<>(Map.of("ruleId", other)));
        assertEquals(null, context(other).get("executed_times"));
        model("iiot_ruleengine").browse(id, other).call("delete");
    }

    @Test
    void aCronRuleIsScheduledAtItsNextFireTimeAndABadCronIsRefused() {
        Map<String, Object> values = timerRule(unique("cron"), "1");
        values.put("execution_mode", "4");
        values.put("cron", "0 0 0 1 1 ? 2099");
        String id = create(values);
        assertTrue(model("iiot_ruleengine").browse(id).getStr("next_time").startsWith("2099-01-01 00:00:00"));
        Map<String, Object> status = model("iiot_ruleengine").call("getRuleStatus", id);
        assertNotNull(status.get("job_detail"));

        Map<String, Object> bad = timerRule(unique("bad"), "1");
        bad.put("execution_mode", "4");
        bad.put("cron", "not a cron");
        RuntimeException e = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class, () -> create(bad));
        assertTrue(e.getMessage().contains("cron表达式【not a cron】不正确"), e.getMessage());
        model("iiot_ruleengine").browse(id).call("delete");
    }

    @Test
    void aPeriodicOrderOfThingGetsARuleThatQueuesItsProgram() throws Exception {
        String modelId = com.lanrilor.iiot.apps.thing.ThingEngine.deviceModelWithTag(unique("re_m_"));
        Map<String, Object> order = new HashMap<>();
        order.put("model_id", modelId);
        order.put("order_id", unique("o"));
        order.put("name", unique("order"));
        order.put("order_type", "3");
        order.put("order_text", "$orderId$");
        order.put("extend_info", "{\"is_periodic_dispatch\":true,\"repetition_frequency\":\"EVERY_DAY\",\"dispatch_time\":\"00:00:00\"}");
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(order);
        model("iiot_thing_order").call("create", list);
        RecordSet created = model("iiot_thing_order").find(Filter.equal("model_id", modelId), 1, 0, "");
        String programId = created.getStr("program_id");
        String ruleId = String.valueOf(((List<?>) com.alibaba.fastjson.JSON.parse(String.valueOf(created.get("ruleengine_ids")))).get(0));
        assertEquals("timer", model("iiot_ruleengine").browse(ruleId).getStr("trigger_type"));
        assertEquals(created.getId(), context(ruleId).get("$orderId$"));

        await(() -> model("iiot_ruleengine_cache").count(Filter.equal("id", ruleId)) == 1 ? true : null, 5000);
        // first dispatch is tomorrow at 00:00; the run is called as if that time had come
        assertTrue(String.valueOf(model("iiot_ruleengine").browse(ruleId).get("next_time")).endsWith("00:00:00.000"));
        model("iiot_ruleengine").call("addRuleContextField", ruleId, "next_time", "2020-01-01 00:00:00.000");
        model("iiot_ruleengine").call("execRuleByTimer", new HashMap<>(Map.of("ruleId", ruleId)));
        assertEquals(1, ((Number) context(ruleId).get("executed_times")).intValue());
        Object running = await(() -> {
            Map<String, Object> data = model("iiot_program_queue").call("getExecutingData", 10);
            return data != null && programId.equals(data.get("id")) ? true : null;
        }, 5000);
        assertNotNull(running, "the order's program ran on queue 10");
    }

    static Map<String, Map<String, Map<String, Object>>> report(String entityId, String tag, Object value) {
        Map<String, Object> v = new HashMap<>();
        v.put("value", value);
        v.put("ts", System.currentTimeMillis());
        v.put("qs", 0);
        Map<String, Map<String, Object>> tags = new HashMap<>();
        tags.put(tag, v);
        Map<String, Map<String, Map<String, Object>>> entityMap = new HashMap<>();
        entityMap.put(entityId, tags);
        return entityMap;
    }

    @Test
    void aSubscribedRuleRunsOnTheTagDataOfItsModelsEntities() throws Exception {
        String modelId = com.lanrilor.iiot.apps.thing.ThingEngine.deviceModelWithTag(unique("re_s_"));
        String entityId = com.lanrilor.iiot.apps.thing.ThingEngine.entityInPlace(modelId, unique("dev"), null);
        String key = unique("re_hit_");
        model("iiot_system_configuration").create(new HashMap<>(Map.of("category", "test", "key", key, "value", "none")));
        Map<String, Object> values = timerRule(unique("s"), "iiot.rs.getMeta().get('iiot_system_configuration').call('setByKey', '" + key + "', 'hit')");
        values.put("trigger_type", "subscribe");
        values.put("subscribe_trigger_type", "2");
        values.put("condition", "1");
        values.put("subscribe_property", new ArrayList<>(List.of(Map.of("thing_model_id", modelId, "thing_entity_id", "*", "property_id", "*"))));
        String id = create(values);
        await(() -> model("iiot_ruleengine_cache").count(Filter.equal("id", id)) == 1 ? true : null, 5000);

        // thing's data intake hands each batch to the after-process registered at start
        model("iiot_ruleengine_real_data_after_processor").call("addMessage", report(entityId, "temp", 21.5));
        assertNotNull(await(() -> "hit".equals(model("iiot_system_configuration").call("getByKey", key)) ? true : null, 8000));

        // with a time window the run waits for the window of the entity to close
        String windowKey = unique("re_win_");
        model("iiot_system_configuration").create(new HashMap<>(Map.of("category", "test", "key", windowKey, "value", "none")));
        Map<String, Object> windowed = timerRule(unique("w"), "iiot.rs.getMeta().get('iiot_system_configuration').call('setByKey', '" + windowKey + "', 'hit')");
        windowed.put("trigger_type", "subscribe");
        windowed.put("subscribe_trigger_type", "2");
        windowed.put("condition", "1");
        windowed.put("store_delay", true);
        windowed.put("store_delay_duration", 1);
        windowed.put("subscribe_property", new ArrayList<>(List.of(Map.of("thing_model_id", modelId, "thing_entity_id", "*", "property_id", "*"))));
        String windowedId = create(windowed);
        await(() -> model("iiot_ruleengine_cache").count(Filter.equal("id", windowedId)) == 1 ? true : null, 5000);
        model("iiot_ruleengine_real_data_after_processor").call("addMessage", report(entityId, "temp", 22.5));
        assertNotNull(await(() -> "hit".equals(model("iiot_system_configuration").call("getByKey", windowKey)) ? true : null, 10000));

        // an entity of another model does not trigger it
        String otherModel = com.lanrilor.iiot.apps.thing.ThingEngine.deviceModelWithTag(unique("re_o_"));
        String otherEntity = com.lanrilor.iiot.apps.thing.ThingEngine.entityInPlace(otherModel, unique("dev"), null);
        model("iiot_system_configuration").call("setByKey", key, "reset");
        model("iiot_ruleengine_real_data_after_processor").call("addMessage", report(otherEntity, "temp", 1));
        Thread.sleep(1500);
        assertEquals("reset", model("iiot_system_configuration").call("getByKey", key));
    }

    @Test
    void reportedHistoryReachesASubscribedRuleThroughThingsHistoryHook() throws Exception {
        String modelId = com.lanrilor.iiot.apps.thing.ThingEngine.deviceModelWithTag(unique("re_h_"));
        String entityId = com.lanrilor.iiot.apps.thing.ThingEngine.entityInPlace(modelId, unique("dev"), null);
        String key = unique("re_hist_");
        model("iiot_system_configuration").create(new HashMap<>(Map.of("category", "test", "key", key, "value", "none")));
        Map<String, Object> values = timerRule(unique("h"), "iiot.rs.getMeta().get('iiot_system_configuration').call('setByKey', '" + key + "', 'hit')");
        values.put("trigger_type", "subscribe");
        values.put("subscribe_trigger_type", "2");
        values.put("condition", "1");
        values.put("subscribe_property", new ArrayList<>(List.of(Map.of("thing_model_id", modelId, "thing_entity_id", "*", "property_id", "*"))));
        String id = create(values);
        await(() -> model("iiot_ruleengine_cache").count(Filter.equal("id", id)) == 1 ? true : null, 5000);

        // a gateway's history back-fill, as thing's reportZipHistory receives it
        String batch = com.alibaba.fastjson.JSON.toJSONString(List.of(Map.of("e", entityId, "p", "temp", "t", System.currentTimeMillis(), "q", "0", "v", 20.5)));
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(zipped)) {
            gz.write(batch.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        assertTrue((Boolean) model("iiot_thing_entity_history_tagvalue").call("reportZipHistory", (Object) zipped.toByteArray()));
        assertNotNull(await(() -> "hit".equals(model("iiot_system_configuration").call("getByKey", key)) ? true : null, 8000));
    }

    static Map<String, Object> node(String id, String type, Map<String, Object> settings, String... next) {
        Map<String, Object> node = new HashMap<>();
        node.put("id", id);
        node.put("name", id);
        node.put("type_id", type);
        node.put("is_active", true);
        node.put("settings", settings);
        List<List<String>> wires = new ArrayList<>();
        wires.add(new ArrayList<>(List.of(next)));
        node.put("wires", wires);
        return node;
    }

    @Test
    void aLowCodeFlowIsVersionedReleasedAndRunsItsNodes() throws Exception {
        Map<String, Object> base = new HashMap<>();
        base.put("name", unique("flow"));
        base.put("group_id", new ArrayList<>(List.of("g1")));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(base);
        String id = ((RecordSet) model("iiot_ruleengine").call("createV2", list)).getId();
        assertEquals("PENDING", model("iiot_ruleengine").browse(id).getStr("mode"));

        String key = unique("g_");
        String inject = unique("n"), function = unique("n"), template = unique("n");
        Map<String, Object> version = new HashMap<>();
        version.put("rule_engine_id", id);
        version.put("name", base.get("name"));
        version.put("group_id", base.get("group_id"));
        version.put("mode", "LOW_CODE");
        version.put("is_enable", true);
        version.put("nodes", new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "{\"t\":21}", "payloadType", "json", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), template),
                node(template, "node_type_template", new HashMap<>(Map.of("field", "payload", "template", "temp={{payload.t}}")), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getPayload()); return msg", "outputs", 1))))));
        String versionId = ((RecordSet) model("iiot_ruleengine_version").call("save", version)).getId();
        assertEquals("designing", model("iiot_ruleengine_version").browse(versionId).getStr("version_status"));

        model("iiot_ruleengine_version").browse(versionId).call("release");
        assertEquals("LOW_CODE", model("iiot_ruleengine").browse(id).getStr("mode"));
        assertEquals(versionId, model("iiot_ruleengine").browse(id).getStr("current_version_id"));
        List<Map<String, Object>> withNodes = model("iiot_ruleengine").call("searchWithNode", Filter.equal("id", id), List.of("*"), 1, 0, "");
        assertEquals(3, ((List<?>) withNodes.get(0).get("nodes")).size());

        // the executor started the flow (Redis message startLowCode); the inject node is fired by hand
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", id, "rule_engine_current_version_id", versionId, "rule_engine_node_id", inject));
        Object stored = await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager vars = model("iiot_ruleengine_executor").call("getSharedVarStorageManager");
            return vars.getGlobalSharedVarStorage().get(key);
        }, 10000);
        assertEquals("temp=21", String.valueOf(stored));

        assertTrue((Boolean) model("iiot_ruleengine").browse(id).call("stopUsing"));
        model("iiot_ruleengine").browse(id).call("deleteV2");
        assertFalse(model("iiot_ruleengine").browse(id).exists());
    }

    @Test
    void theSingleNodeClaimRefreshRenewsOnlyTheClaimsOfThisReplica() {
        RecordSet redis = model("redis_utils");
        String own = "iiot:ruleengine:single_node_service:" + unique("r") + ":" + unique("v");
        String other = "iiot:ruleengine:single_node_service:" + unique("r") + ":" + unique("v");
        // claims as the executor takes them: "<replica>-<timestamp>", here with a short lease
        redis.call("tryGetLock", own, com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant.CURRENT_REPLICA_NAME + "-20240101000000000", 10000);
        redis.call("tryGetLock", other, "gone-replica-20240101000000000", 10000);
        model("iiot_ruleengine_single_service_ttl").call("refresh");
        assertTrue((Long) redis.call("pttl", own) > 10000, "this replica's claim is renewed");
        long otherTtl = redis.call("pttl", other);
        assertTrue(otherTtl <= 10000, "a dead replica's claim is left to expire: " + otherTtl);
        redis.call("del", List.of(own, other));
    }

    /** A low-code rule with these nodes, saved as a version and released; returns {ruleId, versionId}. */
    static String[] releasedFlow(List<Map<String, Object>> nodes) {
        Map<String, Object> base = new HashMap<>();
        base.put("name", unique("flow"));
        base.put("group_id", new ArrayList<>(List.of("g1")));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(base);
        String id = ((RecordSet) model("iiot_ruleengine").call("createV2", list)).getId();
        Map<String, Object> version = new HashMap<>(base);
        version.put("rule_engine_id", id);
        version.put("mode", "LOW_CODE");
        version.put("is_enable", true);
        version.put("nodes", nodes);
        String versionId = ((RecordSet) model("iiot_ruleengine_version").call("save", version)).getId();
        model("iiot_ruleengine_version").browse(versionId).call("release");
        return new String[]{id, versionId};
    }

    static Object globalVar(String key) {
        com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager vars = model("iiot_ruleengine_executor").call("getSharedVarStorageManager");
        return vars.getGlobalSharedVarStorage().get(key);
    }

    static com.alibaba.fastjson.JSONObject rpc(String modelName, String service, Map<String, Object> args) throws Exception {
        com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
        params.put("app", "iiot_ruleengine");
        params.put("model", modelName);
        params.put("service", service);
        params.put("args", args);
        params.put("context", new com.alibaba.fastjson.JSONObject());
        params.put("tag", "master");
        com.alibaba.fastjson.JSONObject body = new com.alibaba.fastjson.JSONObject();
        body.put("id", 1);
        body.put("jsonrpc", "2.0");
        body.put("method", "service");
        body.put("params", params);
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + EngineBoot.start().startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toJSONString())).build();
        String answer = java.net.http.HttpClient.newHttpClient().send(request, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        return com.alibaba.fastjson.JSON.parseObject(answer);
    }

    /** Without a queue number the programs running on every queue are answered as valid JSON, keyed by queue number. */
    @Test
    void theProgramsRunningOnAllQueuesAnswerAsJson() throws Exception {
        String programId = program("1 + 1", 5);
        await(() -> model("iiot_program_user_program_cache").count(Filter.equal("id", programId)) == 1 ? true : null, 5000);
        model("iiot_program_queue").call("pushMessage", 5, new HashMap<>(Map.of("program_id", programId)));
        await(() -> model("iiot_program_queue").call("getExecutingData", 5), 5000);
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_program\",\"model\":\"iiot_program_queue\","
                + "\"service\":\"getExecutingData\",\"args\":{},\"context\":{},\"tag\":\"master\"}}";
        String answer = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:"
                + EngineBoot.start().startHttp() + "/root/rpc/service")).header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        assertEquals(programId, new com.fasterxml.jackson.databind.ObjectMapper().readTree(answer).get("result").get("5").get("id").asText(), answer);
    }

    @Test
    void anHttpInNodeAnswersThroughTheJsonRpcEndpointAndFeedsItsFlow() throws Exception {
        String key = unique("h_");
        String in = unique("n"), out = unique("n"), function = unique("n");
        Map<String, Object> httpIn = node(in, "node_type_http_in", new HashMap<>(Map.of("url", "/t", "method", "post")), out, function);
        httpIn.put("wires", new ArrayList<>(List.of(new ArrayList<>(List.of(out, function)))));
        String[] flow = releasedFlow(new ArrayList<>(List.of(httpIn,
                node(out, "node_type_http_response", new HashMap<>(Map.of("statusCode", "201"))),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getPayload().get('v')); return msg", "outputs", 1))))));

        Object answer = await(() -> {
            try {
                return rpc("iiot_ruleengine_node", "executeHttp", Map.of("ruleEngineId", flow[0], "nodeName", in, "payload", Map.of("v", 7))).getJSONObject("result");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10000);
        assertEquals(201, ((com.alibaba.fastjson.JSONObject) answer).getIntValue("statusCode"));
        assertEquals("7", String.valueOf(await(() -> globalVar(key), 10000)));
        assertTrue((Boolean) model("iiot_ruleengine").browse(flow[0]).call("stopUsing"));
    }

    @Test
    void environmentVariablesReachTheFlowsAndLeaveWithTheirRows() throws Exception {
        String envKey = unique("E_"), key = unique("ev_");
        String varId = model("iiot_ruleengine_environment_var").create(new HashMap<>(Map.of("key", envKey, "value", "one"))).getId();
        String inject = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', env.get('" + envKey + "')); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("one", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));

        model("iiot_ruleengine_environment_var").browse(varId).call("update", new HashMap<>(Map.of("key", envKey, "value", "two")));
        assertEquals("two", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return "two".equals(globalVar(key)) ? "two" : null;
        }, 10000)));

        assertTrue((Boolean) model("iiot_ruleengine_environment_var").browse(varId).call("delete"));
        assertFalse(model("iiot_ruleengine_environment_var").browse(varId).exists());
        com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager vars = model("iiot_ruleengine_executor").call("getSharedVarStorageManager");
        assertEquals(null, vars.getEnvSharedVarStorage().get("null:" + envKey));
        RuntimeException blank = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
                () -> model("iiot_ruleengine_environment_var").create(new HashMap<>(Map.of("key", envKey, "value", " "))));
        assertTrue(blank.getMessage().contains("变量值不能为空"), blank.getMessage());
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aRenamedEnvironmentVariableIsGoneUnderItsOldName() throws Exception {
        String oldKey = unique("E_"), newKey = unique("E_");
        String varId = model("iiot_ruleengine_environment_var").create(new HashMap<>(Map.of("key", oldKey, "value", "one"))).getId();
        model("iiot_ruleengine_environment_var").browse(varId).call("update", new HashMap<>(Map.of("key", newKey, "value", "one")));
        com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager vars = model("iiot_ruleengine_executor").call("getSharedVarStorageManager");
        String tenant = model("iiot_ruleengine_environment_var").getMeta().getTenantId();
        assertEquals("one", String.valueOf(vars.getEnvSharedVarStorage().get(tenant + ":" + newKey)));
        assertEquals(null, vars.getEnvSharedVarStorage().get(tenant + ":" + oldKey));
        model("iiot_ruleengine_environment_var").browse(varId).call("delete");
    }

    @Test
    void theNodesRunsAreLoggedToTheTimeSeriesStoreAndSearchedBack() throws Exception {
        Map<String, Object> connect = new HashMap<>(Map.of("connect_type", "http", "url", "http://127.0.0.1:8086/iiot_ruleengine", "username", "", "password", ""));
        model("iiot_influxdb").call("init", connect);
        model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
        if (!Boolean.TRUE.equals(model("iiot_influxdb").call("existsDB", "iiot_ruleengine"))) {
            model("iiot_influxdb").call("createDB", "iiot_ruleengine");
        }
        // the batch writers that the start sets up from ruleengine.execute_log.* / execute_instance.*
        model("iiot_ruleengine_execute_log").call("addConsumer", 100, 200L, 1);
        model("iiot_ruleengine_execute_instance").call("addConsumer", 100, 200L, 1);

        String inject = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "5", "payloadType", "num", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        Object logs = await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            List<Map<String, Object>> found = model("iiot_ruleengine_execute_log").call("search", Filter.equal("rule_engine_id", flow[0]), List.of("*"), 10, 0, null);
            return found != null && found.stream().anyMatch(r -> function.equals(r.get("rule_engine_node_id"))) ? true : null;
        }, 15000);
        assertNotNull(logs, "execute log rows of the function node");
        for (String table : List.of("iiot_ruleengine_execute_log", "iiot_ruleengine_execute_instance")) {
            Object counted = await(() -> {
                List<Map<String, Object>> found = model(table).call("search", Filter.equal("rule_engine_id", flow[0]), List.of("*"), 100, 0, null);
                long count = model(table).call("count", Filter.equal("rule_engine_id", flow[0]));
                return !found.isEmpty() && count == found.size() ? true : null;
            }, 15000);
            assertNotNull(counted, table + " counts the rows its search finds");
        }
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aConsumerSettingChangeResizesTheSubscribeConsumersAndTheMonitorListsTheQueues() throws Exception {
        RecordSet queue = model("iiot_ruleengine_subscribe_queue");
        // the first message starts the consumers (and the setting's subscription), as a first report does
        Map<String, Object> empty = new HashMap<>(Map.of("data", new HashMap<>()));
        queue.call("addMessage", empty);
        int before = queue.call("getConsumerCount");
        RecordSet configAsync = model("iiot_ruleengine_config_async");
        String message = "ruleengine.real_process|" + before + "|" + (before + 2);
        assertEquals("updateReadConsumer", configAsync.call("analysisMessageFlag", message));
        configAsync.call("updateReadConsumer", message);
        assertEquals(before + 2, (int) queue.call("getConsumerCount"));
        configAsync.call("updateReadConsumer", "ruleengine.real_process|" + (before + 2) + "|" + before);
        assertEquals(before, (int) queue.call("getConsumerCount"));
        // once the removed consumers have stopped, each queue left has its consumer: a message is still consumed
        com.lanrilor.iiot.apps.thing.ThingEngine.resizedTo(() -> com.lanrilor.iiot.apps.thing.ThingEngine.consuming(RuleEngineSubscribeQueue.class), before);
        assertEquals(before, queue.<Map<Integer, Integer>>call("getAllQueueSizes").size());
        queue.call("addMessage", empty);
        assertNotNull(await(() -> (int) queue.call("getQueueSize") == 0 ? true : null, 5000), "a message is left in a queue no consumer takes");

        // a queue is made on its first message (earlier tests' messages may still come), so the
        // monitor's list is compared with the queues read just before it until the two agree
        assertNotNull(await(() -> {
            Map<Integer, Integer> sizes = queue.call("getAllQueueSizes");
            Map<Integer, Integer> historySizes = queue.call("getHistoryAllQueueSizes");
            List<?> queues = model("iiot_ruleengine_monitor").call("getQueueSize");
            return queues.size() == sizes.size() + historySizes.size() ? queues : null;
        }, 5000));
    }

    @Test
    void aFlowScalesAValueAndRoutesItByItsSwitchRules() throws Exception {
        String high = unique("hi_"), low = unique("lo_");
        String in5 = unique("n"), in2 = unique("n"), range = unique("n"), route = unique("n"), fa = unique("n"), fb = unique("n");
        Map<String, Object> switchNode = node(route, "node_type_switch", new HashMap<>(Map.of("property", "payload.v", "propertyType", "msg", "outputs", 2,
                "rules", List.of(Map.of("t", "gte", "v", "50", "vt", "num"), Map.of("t", "else")))));
        switchNode.put("wires", new ArrayList<>(List.of(new ArrayList<>(List.of(fa)), new ArrayList<>(List.of(fb)))));
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(in5, "node_type_inject", new HashMap<>(Map.of("payload", "{\"v\":5}", "payloadType", "json", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), range),
                node(in2, "node_type_inject", new HashMap<>(Map.of("payload", "{\"v\":2}", "payloadType", "json", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), range),
                node(range, "node_type_range", new HashMap<>(Map.of("property", "payload.v", "minin", 0, "maxin", 10, "minout", 0, "maxout", 100, "action", "scale")), route),
                switchNode,
                node(fa, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + high + "', msg.get('payload.v')); return msg", "outputs", 1))),
                node(fb, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + low + "', msg.get('payload.v')); return msg", "outputs", 1))))));
        Map<String, Object> five = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", in5));
        assertEquals(50.0, Double.parseDouble(String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", five);
            return globalVar(high);
        }, 10000))));
        Map<String, Object> two = new HashMap<>(five);
        two.put("rule_engine_node_id", in2);
        assertEquals(20.0, Double.parseDouble(String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", two);
            return globalVar(low);
        }, 10000))));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aSwitchEqRuleMatchesTheSameNumberWrittenWithADecimalPoint() throws Exception {
        String key = unique("eq_"), inject = unique("n"), route = unique("n"), fa = unique("n"), fb = unique("n");
        Map<String, Object> switchNode = node(route, "node_type_switch", new HashMap<>(Map.of("property", "payload.v", "propertyType", "msg", "outputs", 2,
                "rules", List.of(Map.of("t", "eq", "v", "2", "vt", "num"), Map.of("t", "else")))));
        switchNode.put("wires", new ArrayList<>(List.of(new ArrayList<>(List.of(fa)), new ArrayList<>(List.of(fb)))));
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "{\"v\":2.0}", "payloadType", "json", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), route),
                switchNode,
                node(fa, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', 'eq'); return msg", "outputs", 1))),
                node(fb, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', 'else'); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("eq", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aSwitchNemptyRuleDoesNotMatchAMissingProperty() throws Exception {
        String key = unique("ne_"), inject = unique("n"), route = unique("n"), fa = unique("n"), fb = unique("n");
        Map<String, Object> switchNode = node(route, "node_type_switch", new HashMap<>(Map.of("property", "payload.missing", "propertyType", "msg", "outputs", 2,
                "rules", List.of(Map.of("t", "nempty"), Map.of("t", "else")))));
        switchNode.put("wires", new ArrayList<>(List.of(new ArrayList<>(List.of(fa)), new ArrayList<>(List.of(fb)))));
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "{\"v\":1}", "payloadType", "json", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), route),
                switchNode,
                node(fa, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', 'nempty'); return msg", "outputs", 1))),
                node(fb, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', 'else'); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("else", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aChangeNodeSetsASubfieldOfAJsonPayloadItSetFromText() throws Exception {
        String key = unique("ch_"), inject = unique("n"), change = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), change),
                node(change, "node_type_change", new HashMap<>(Map.of("rules", List.of(
                        Map.of("t", "set", "p", "payload", "pt", "msg", "to", "{\"a\":1}", "tot", "str"),
                        Map.of("t", "set", "p", "payload.b", "pt", "msg", "to", "2", "tot", "num")))), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', com.alibaba.fastjson.JSONObject.toJSONString(msg.getPayload())); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        Object payload = await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000);
        assertEquals(2, com.alibaba.fastjson.JSON.parseObject(String.valueOf(payload)).getIntValue("b"), String.valueOf(payload));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aWordSetByAChangeNodeIsTypedAsAString() throws Exception {
        String key = unique("ty_"), inject = unique("n"), change = unique("n"), route = unique("n"), fa = unique("n"), fb = unique("n");
        Map<String, Object> switchNode = node(route, "node_type_switch", new HashMap<>(Map.of("property", "payload", "propertyType", "msg", "outputs", 2,
                "rules", List.of(Map.of("t", "istype", "v", "string", "vt", "str"), Map.of("t", "else")))));
        switchNode.put("wires", new ArrayList<>(List.of(new ArrayList<>(List.of(fa)), new ArrayList<>(List.of(fb)))));
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), change),
                // a plain word of four letters, as long as a Base64 group
                node(change, "node_type_change", new HashMap<>(Map.of("rules", List.of(Map.of("t", "set", "p", "payload", "pt", "msg", "to", "test", "tot", "str")))), route),
                switchNode,
                node(fa, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', 'string'); return msg", "outputs", 1))),
                node(fb, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', 'else'); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("string", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aValueSetByARangeNodeGoesOnAsAPlainValue() throws Exception {
        String key = unique("pl_"), inject = unique("n"), range = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "{\"v\":5}", "payloadType", "json", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), range),
                node(range, "node_type_range", new HashMap<>(Map.of("property", "payload.v", "minin", 0, "maxin", 10, "minout", 0, "maxout", 100, "action", "scale")), function),
                // the payload as mqtt-out sends it
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', com.alibaba.fastjson.JSONObject.toJSONString(msg.getPayload())); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("{\"v\":50.0}", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aTriggerNodeSendsItsDelayedSecondMessageOn() throws Exception {
        String key = unique("tr_"), inject = unique("n"), trigger = unique("n"), debug = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), trigger),
                node(trigger, "node_type_trigger", new HashMap<>(Map.of("op1type", "str", "op1", "first", "op2type", "str", "op2", "second", "duration", 200, "units", "ms")), debug),
                node(debug, "node_type_debug", new HashMap<>(Map.of("targetType", "msg", "complete", "payload", "tosidebar", true)), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "if (String.valueOf(msg.getPayload()).contains('second')) global.set('" + key + "', 'second'); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        // the debug node passes on what it showed: the second message, sent from the trigger's timer (only it
        // is kept, as a "first" of a later inject may reach the function after it)
        assertNotNull(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 15000));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aWhileNodeWithoutALimitLoopsWhileItsConditionHolds() throws Exception {
        String key = unique("wh_"), inject = unique("n"), loop = unique("n"), exit = unique("n"), body = unique("n");
        Map<String, Object> whileNode = node(loop, "node_type_while", new HashMap<>(Map.of("condi", "msg.getValue('i') < 3", "timeType", "msg", "time", "i", "limit", false)));
        whileNode.put("wires", new ArrayList<>(List.of(new ArrayList<>(List.of(exit)), new ArrayList<>(List.of(body)))));
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), loop),
                whileNode,
                node(exit, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getValue('i')); return msg", "outputs", 1))),
                node(body, "node_type_function", new HashMap<>(Map.of("func", "return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("3", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void anInjectNodeWithoutTheOnceSettingStillRuns() throws Exception {
        String key = unique("on_"), inject = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getPayload()); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("x", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aDelayNodeOfPauseTypeRateForwardsItsMessage() throws Exception {
        String key = unique("dl_"), inject = unique("n"), delay = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), delay),
                node(delay, "node_type_delay", new HashMap<>(Map.of("pauseType", "rate", "rate", 1, "rateUnits", "second", "nbRateUnits", 1)), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getPayload()); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("x", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aCronRuleStartingLaterIsNotDueBeforeItsStartTime() {
        long start = System.currentTimeMillis() + 2L * 24 * 3600 * 1000;
        Map<String, Object> rule = new HashMap<>(Map.of("execution_mode", "4", "cron", "0 0/5 * * * ?",
                "start_execute_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(start))));
        String next = model("iiot_ruleengine").call("getRuleNextExecTime", rule);
        assertTrue(com.lanrilor.iiot.apps.ruleengine.utils.DateUtil.getTime(next) >= start - 1000, next);
    }

    @Test
    void aConsoleSubscribedOverTheWebsocketServiceGetsTheDebugNodesOutput() throws Exception {
        RecordSet server = null;
        for (RecordSet c : model("netty_channel").find(Filter.equal("type", "websocket"), null, null, null)) {
            server = Boolean.TRUE.equals(c.getBoolean("is_listener")) ? c : server;
        }
        assertNotNull(server, "no websocket server");
        java.util.concurrent.BlockingQueue<String> received = new java.util.concurrent.LinkedBlockingQueue<>();
        java.net.http.WebSocket ws = java.net.http.HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(java.net.URI.create("ws://127.0.0.1:" + server.get("local_port") + "/ws"), new java.net.http.WebSocket.Listener() {
                    @Override
                    public java.util.concurrent.CompletionStage<?> onText(java.net.http.WebSocket w, CharSequence data, boolean last) {
                        received.add(data.toString());
                        w.request(1);
                        return null;
                    }
                }).join();
        String port = String.valueOf(server.get("local_port"));
        String session = await(() -> {
            for (RecordSet c : model("netty_channel").find(Filter.equal("type", "websocket"), null, null, null)) {
                if (port.equals(String.valueOf(c.get("local_port"))) && !Boolean.TRUE.equals(c.getBoolean("is_listener"))) {
                    return c.getId();
                }
            }
            return null;
        }, 10000);
        String inject = unique("n"), debug = unique("n"), mark = unique("dbg_");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", mark, "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), debug),
                node(debug, "node_type_debug", new HashMap<>(Map.of("targetType", "msg", "complete", "payload", "tosidebar", true))))));

        // the websocket service hands a console's RuleEngineNodeSubscribe on to the rule engines over Redis
        String request = "{\"type\":\"RuleEngineNodeSubscribe\",\"data\":{\"subscribe\":\"debug\",\"ruleEngineId\":\"" + flow[0] + "\"}}";
        model("redis_utils").call("publish", "iiot:queue:data:ws_subscribe_ruleengine", "wsRuleEngineSubscribe|server|" + session + "|" + request);
        assertNotNull(await(() -> model("iiot_ruleengine_node_subscribe").count(Filter.equal("session_id", session)) == 1 ? true : null, 10000));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        model("iiot_ruleengine_node").call("executeInject", args);
        assertNotNull(await(() -> received.stream().anyMatch(m -> m.contains(mark)) ? true : null, 10000), "the debug output reached the console");

        model("redis_utils").call("publish", "iiot:queue:data:ws_subscribe_ruleengine", "wsRuleEngineUnsubscribe|server|" + session + "|{}");
        assertNotNull(await(() -> model("iiot_ruleengine_node_subscribe").count(Filter.equal("session_id", session)) == 0 ? true : null, 10000));
        ws.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "").join();
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aSplitNodeSendsEachPartOnAsThePayload() throws Exception {
        String key = unique("sp_"), inject = unique("n"), split = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "a,b,c", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), split),
                node(split, "node_type_split", new HashMap<>(Map.of("property", "payload", "splitType", "str", "split", ",")), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', String.valueOf(global.get('" + key + "') ?: '') + msg.getPayload()); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertNotNull(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000));
        Thread.sleep(500);
        assertTrue(String.valueOf(globalVar(key)).startsWith("abc"), String.valueOf(globalVar(key)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aSplitNodeSplitsTextAtItsDefaultNewline() throws Exception {
        String key = unique("nl_"), inject = unique("n"), split = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "a\nb\nc", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), split),
                node(split, "node_type_split", new HashMap<>(Map.of("property", "payload", "splitType", "str")), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', String.valueOf(global.get('" + key + "') ?: '') + msg.getPayload() + '|'); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertNotNull(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000));
        Thread.sleep(500);
        assertTrue(String.valueOf(globalVar(key)).startsWith("a|b|c|"), String.valueOf(globalVar(key)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aTriggerNodeWithAPayloadFirstMessageSendsTheIncomingPayload() throws Exception {
        String key = unique("tp_"), mark = unique("m"), inject = unique("n"), trigger = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", mark, "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), trigger),
                node(trigger, "node_type_trigger", new HashMap<>(Map.of("op1type", "pay", "op2type", "nul", "duration", 200, "units", "ms")), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getPayload()); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals(mark, String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aFlowWithTwoWhileNodesRunsBothLoops() throws Exception {
        String key = unique("w2_"), inject = unique("n"), first = unique("n"), second = unique("n"), exit = unique("n"), body = unique("n");
        Map<String, Object> firstWhile = node(first, "node_type_while", new HashMap<>(Map.of("condi", "msg.getValue('i') < 2", "timeType", "msg", "time", "i", "limit", false)));
        firstWhile.put("wires", new ArrayList<>(List.of(new ArrayList<>(List.of(second)), new ArrayList<>(List.of(body)))));
        Map<String, Object> secondWhile = node(second, "node_type_while", new HashMap<>(Map.of("condi", "msg.getValue('j') < 2", "timeType", "msg", "time", "j", "limit", false)));
        secondWhile.put("wires", new ArrayList<>(List.of(new ArrayList<>(List.of(exit)), new ArrayList<>(List.of(body)))));
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), first),
                firstWhile, secondWhile,
                node(exit, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getValue('j')); return msg", "outputs", 1))),
                node(body, "node_type_function", new HashMap<>(Map.of("func", "return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("2", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void anHttpRequestNodeSendsAPutRequest() throws Exception {
        String key = unique("put_"), inject = unique("n"), request = unique("n"), function = unique("n");
        String url = "http://127.0.0.1:" + EngineBoot.start().startHttp() + "/root/rpc/service";
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "{\"a\":1}", "payloadType", "json", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), request),
                node(request, "node_type_http_request", new HashMap<>(Map.of("method", "PUT", "url", url, "ret", "txt")), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getProp('statusCode')); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertNotNull(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000), "the PUT request got an answer");
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aStatusNodeWithAScopeListHearsTheStatusOfItsNodes() throws Exception {
        String key = unique("st_"), inject = unique("n"), request = unique("n"), status = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), request),
                node(request, "node_type_http_request", new HashMap<>(Map.of("method", "GET", "url", "http://127.0.0.1:1/", "ret", "txt"))),
                node(status, "node_type_status", new HashMap<>(Map.of("scope", List.of(request))), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getPayload()); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertNotNull(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void theNodePaletteListsTheShippedNodeTypesUnderTheirCategories() {
        List<Map<String, Object>> palette = model("iiot_ruleengine_node_category").call("searchWithType", Filter.equal("id", "common"), List.of("*"), 10, 0, "");
        assertEquals(1, palette.size());
        assertEquals("node_type_inject", ((List<Map<String, Object>>) palette.get(0).get("types")).get(0).get("id"));
    }

    @Test
    void anEntityTagNodeReadsTheReportedValueUnderItsOutName() throws Exception {
        String modelId = com.lanrilor.iiot.apps.thing.ThingEngine.deviceModelWithTag(unique("re_t_"));
        String entityId = com.lanrilor.iiot.apps.thing.ThingEngine.entityInPlace(modelId, unique("dev"), null);
        long ts = System.currentTimeMillis();
        model("iiot_datareport_processor").call("execute", "{\"seq\":1,\"ts\":" + ts + ",\"reporter\":\"" + entityId + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"" + entityId + "\",\"ps\":{\"" + ts + "\":{\"temp\":23.4,\"qs\":{}}}}]}}");
        String key = unique("et_"), inject = unique("n"), tag = unique("n"), function = unique("n");
        Map<String, Object> item = new HashMap<>(Map.of("id", entityId + "-temp", "custom_property_id", "temp", "model", "M(" + modelId + ")", "in_name", "value", "out_name", "t"));
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), tag),
                node(tag, "node_type_entity_tag", new HashMap<>(Map.of("is_query_enable", true, "map", List.of(item))), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getPayload()); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        Object t = await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            Object payload = globalVar(key);
            return payload == null ? null : com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(payload)).getJSONObject(entityId).getJSONObject("temp").get("t");
        }, 20000);
        assertEquals("23.4", String.valueOf(t));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aTimerRuleUpdatedWithoutItsEndSettingIsSaved() {
        String id = create(timerRule(unique("r"), "1"));
        Map<String, Object> change = new HashMap<>(Map.of("id", id, "trigger_type", "timer", "execution_mode", "2", "execution_times", 5));
        model("iiot_ruleengine").browse(id).call("update", change);
        assertEquals(5, ((Number) model("iiot_ruleengine").browse(id).get("execution_times")).intValue());
        model("iiot_ruleengine").browse(id).call("delete");
    }

    @Test
    void twoInjectNodesOfAFlowFiringInTheSameWindowBothRun() throws Exception {
        String key = unique("in2_"), a = unique("n"), b = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(a, "node_type_inject", new HashMap<>(Map.of("payload", "a", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), function),
                node(b, "node_type_inject", new HashMap<>(Map.of("payload", "b", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "' + msg.getPayload(), 'hit'); return msg", "outputs", 1))))));
        // the flow is started by the executor (Redis message); until then the node is not found
        await(() -> {
            model("iiot_ruleengine_node").call("executeInject", new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", a)));
            return globalVar(key + "a");
        }, 10000);
        // each inject node's timer claims the node's window before it fires, on its own scheduler thread
        for (String inject : List.of(a, b)) {
            Thread timer = new Thread(() -> model("iiot_ruleengine_node").call("executeInjectWithRedisLock", new HashMap<>(Map.of(
                    "rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject, "windowSeconds", 3600L))));
            timer.start();
            timer.join();
        }
        assertNotNull(await(() -> globalVar(key + "b"), 10000), "the second inject node fired too");
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }

    @Test
    void aPropWhoseNameContainsPayloadIsKeptAsAProp() throws Exception {
        String key = unique("pp_"), inject = unique("n"), function = unique("n");
        String[] flow = releasedFlow(new ArrayList<>(List.of(
                node(inject, "node_type_inject", new HashMap<>(Map.of("payload", "x", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload")))), function),
                node(function, "node_type_function", new HashMap<>(Map.of("func", "msg.set('raw_payload', 'kept'); global.set('" + key + "', String.valueOf(msg.get('raw_payload'))); return msg", "outputs", 1))))));
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", flow[0], "rule_engine_current_version_id", flow[1], "rule_engine_node_id", inject));
        assertEquals("kept", String.valueOf(await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 10000)));
        model("iiot_ruleengine").browse(flow[0]).call("stopUsing");
    }
}
