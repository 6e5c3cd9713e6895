package com.lanrilor.iiot.apps.flow;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 13: connection flows (iiot_dataflow) with their drafts, bound to rule engines of the ruleengine
 * app, run through the engine booted the way the start boots it.
 */
class DataflowTest {

    @BeforeAll
    static void boot() {
        ThingEngine.engine();
    }

    /**
     * Arguments alternate key and value. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String flow() {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(values("name", ThingEngine.unique("fl_"), "is_enable", "1", "group_id", new ArrayList<>(Collections.singletonList("g1"))));
        return ((RecordSet) model("iiot_dataflow").call("create", list)).getId();
    }

    private static String ruleEngine(String name) {
        Map<String, Object> v = values("name", name, "trigger_type", "mqtt", "mode", "HIGH_CODE", "condition", "0",
                "main_program", "1", "main_program_expression", "1");
        return ((RecordSet) model("iiot_ruleengine").call("create", new ArrayList<>(Collections.singletonList(v)))).getId();
    }

    @Test
    void aFlowIsCreatedWithItsDraftAndDeletedWithIt() {
        String id = flow();
        // The draft shares the flow's id.
        assertTrue(model("iiot_dataflow_draft").browse(id).exists(), "no draft with the flow's id");
        assertTrue((Boolean) model("iiot_dataflow").browse(id).call("stopUsing", true));
        RecordSet stopped = model("iiot_dataflow").browse(id);
        assertEquals("0", stopped.getStr("is_enable"));
        assertEquals("not_running", stopped.getStr("run_status"));
        assertTrue((Boolean) model("iiot_dataflow").browse(id).call("startUsing", true));
        assertEquals("1", model("iiot_dataflow").browse(id).getStr("is_enable"));
        model("iiot_dataflow").browse(id).call("delete");
        assertFalse(model("iiot_dataflow").browse(id).exists());
        assertFalse(model("iiot_dataflow_draft").browse(id).exists());
    }

    @Test
    void releaseUpdatesTheBoundRuleEngineAndARuleEngineIsBoundToOneFlowOnly() {
        String engineName = ThingEngine.unique("fre_");
        String engine = ruleEngine(engineName);
        String id = flow();
        Map<String, Object> draft = values("rule_engine_id", engine, "rule_engine_name", engineName, "rule_engine_type", "mqtt",
                "main_program", "1", "main_program_expression", "2 + 3");
        // Saving writes only the draft; the published flow is unchanged until release.
        assertTrue((Boolean) model("iiot_dataflow").browse(id).call("saveDraftFlow", draft));
        List<Map<String, Object>> asDraft = model("iiot_dataflow").browse(id).call("getFlow", "draft");
        assertEquals("2 + 3", asDraft.get(0).get("main_program_expression"));
        assertEquals(engineName, ((Map<?, ?>) asDraft.get(0).get("rule_engine_id")).get("label"));
        // the published flow still shows the rule engine's program until release
        List<Map<String, Object>> shown = model("iiot_dataflow").browse(id).call("getFlow", "published");
        // The published flow has no rule engine bound yet, so no program shows.
        assertEquals(null, shown.get(0).get("main_program_expression"));

        // Release copies the draft's program into the rule engine, binds it to the flow and sets
        // run_status to "running".
        assertTrue((Boolean) model("iiot_dataflow").browse(id).call("release", draft));
        assertEquals("2 + 3", model("iiot_ruleengine").browse(engine).getStr("main_program_expression"));
        RecordSet released = model("iiot_dataflow").browse(id);
        assertEquals(engine, released.getStr("rule_engine_id"));
        assertEquals("running", released.getStr("run_status"));
        shown = model("iiot_dataflow").browse(id).call("getFlow", "published");
        Map<?, ?> label = (Map<?, ?>) shown.get(0).get("rule_engine_id");
        assertEquals(engine, label.get("value"));
        assertEquals(engineName, label.get("label"));
        assertEquals("2 + 3", shown.get(0).get("main_program_expression"));

        // from the front end the flow stops and starts its rule engine with it; a bound rule engine stays
        assertTrue((Boolean) model("iiot_dataflow").browse(id).call("stopUsing", false));
        // is_enable may come back as "0" or "false", so both are accepted.
        assertTrue(Arrays.asList("0", "false").contains(model("iiot_ruleengine").browse(engine).getStr("is_enable")));
        assertTrue((Boolean) model("iiot_dataflow").browse(id).call("startUsing", false));
        assertTrue(Arrays.asList("1", "true").contains(model("iiot_ruleengine").browse(engine).getStr("is_enable")));
        RuntimeException bound = assertThrows(RuntimeException.class, () -> model("iiot_ruleengine").browse(engine).call("delete"));
        assertTrue(String.valueOf(bound.getMessage()).contains("绑定"), bound.getMessage());

        // another flow may not take the same rule engine, and does not see it among the free ones
        String other = flow();
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> model("iiot_dataflow").browse(other).call("saveDraftFlow", values("rule_engine_id", engine, "rule_engine_name", engineName)));
        assertTrue(String.valueOf(refused.getMessage()).contains("已被连接流"), refused.getMessage());
        String unbound = ruleEngine(ThingEngine.unique("fre_"));
        // The free list leaves out engines bound to other flows but keeps the flow's own. Of
        // {engine, unbound}, the other flow sees only unbound.
        List<String> free = ((List<Map<String, Object>>) model("iiot_dataflow").browse(other).call("searchRuleEngine",
                Filter.in("id", Arrays.asList(engine, unbound)), Arrays.asList("id"), 100, 0, null))
                .stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
        assertEquals(1, free.size());
        assertFalse(free.contains(engine));
        List<String> own = ((List<Map<String, Object>>) model("iiot_dataflow").browse(id).call("searchRuleEngine",
                Filter.equal("id", engine), Arrays.asList("id"), 100, 0, null)).stream().map(m -> (String) m.get("id")).collect(Collectors.toList());
        assertEquals(Collections.singletonList(engine), own);
        // Flows are deleted before their engines, because a bound rule engine cannot be deleted.
        model("iiot_dataflow").browse(id, other).call("delete");
        model("iiot_ruleengine").browse(engine, unbound).call("delete");
    }

    @Test
    void releaseWithoutAnExistingRuleEngineCreatesOne() {
        String id = flow();
        String wanted = ThingEngine.unique("new_");
        // An id that names no rule engine becomes the name of a new one, which gets a fresh id.
        assertTrue((Boolean) model("iiot_dataflow").browse(id).call("release", values("rule_engine_id", wanted, "rule_engine_type", "mqtt",
                "main_program", "1", "main_program_expression", "7")));
        String engine = model("iiot_dataflow").browse(id).getStr("rule_engine_id");
        assertNotEquals(wanted, engine);
        RecordSet created = model("iiot_ruleengine").browse(engine);
        assertEquals(wanted, created.getStr("name"));
        assertEquals("mqtt", created.getStr("trigger_type"));
        // The draft now holds the new id, so a later release reuses that engine.
        assertEquals(engine, model("iiot_dataflow_draft").browse(id).getStr("rule_engine_id"));

        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> model("iiot_dataflow").browse(id).call("release", values("rule_engine_name", "x")));
        assertTrue(String.valueOf(refused.getMessage()).contains("请先进行流程配置和保存"), refused.getMessage());
        model("iiot_dataflow").browse(id).call("delete");
        model("iiot_ruleengine").browse(engine).call("delete");
    }

    /** Job 5: the forward's MQTT client hands a message on a subscribed topic back to the rule engine's mqtt-in node. */
    @Test
    void aMessageOnAnMqttForwardRunsTheFlowOfItsMqttInNode() throws Exception {
        String forward = ((RecordSet) model("iiot_forward_mqtt").call("create", new ArrayList<>(Collections.singletonList(values("name", ThingEngine.unique("fm_"),
                "ip", "127.0.0.1", "port", 1884, "client_id", ThingEngine.unique("c"), "request_agreement", "tcp", "mqtt_version", "3.1.1",
                "reconnect_interval", 5000, "is_enable", "1"))))).getId();
        String engine = ((RecordSet) model("iiot_ruleengine").call("createV2", new ArrayList<>(Collections.singletonList(
                values("name", ThingEngine.unique("fmq_"), "group_id", new ArrayList<>(Collections.singletonList("g1"))))))).getId();
        String in = ThingEngine.unique("n"), function = ThingEngine.unique("n"), key = ThingEngine.unique("mq_");
        List<Map<String, Object>> nodes = new ArrayList<>();
        // wires holds one list of target node ids per output, so the mqtt-in node feeds the
        // function node.
        nodes.add(values("id", in, "name", in, "type_id", "node_type_mqtt_in", "is_active", true, "settings", values("forwardId", forward, "topic", "t/+", "qos", "0"),
                "wires", Collections.singletonList(Collections.singletonList(function))));
        // The function stores the payload under a unique key in the global shared variables; its
        // single output has no wires.
        nodes.add(values("id", function, "name", function, "type_id", "node_type_function", "is_active", true,
                "settings", values("func", "global.set('" + key + "', msg.getPayload()); return msg", "outputs", 1), "wires", Collections.singletonList(new ArrayList<>())));
        String version = ((RecordSet) model("iiot_ruleengine_version").call("save", values("rule_engine_id", engine, "name", "v", "group_id",
                new ArrayList<>(Collections.singletonList("g1")), "mode", "LOW_CODE", "is_enable", true, "nodes", nodes))).getId();
        // The mqtt-in node takes messages only once the version is released.
        model("iiot_ruleengine_version").browse(version).call("release");

        com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager vars = model("iiot_ruleengine_executor").call("getSharedVarStorageManager");
        Object got = ThingEngine.await(() -> {
            // The message is re-sent on each try, because the release may not yet have registered
            // the node. "t/1" matches the subscription "t/+".
            model("iiot_ruleengine_mqtt_consume_processor").call("receiveLowCode", forward, "c", "t/1", "{\"v\":7}", "t/+", new HashMap<>());
            return vars.getGlobalSharedVarStorage().get(key);
        }, 10000);
        // The stored payload may be a parsed map or JSON text; both are accepted.
        Object v = got instanceof Map ? ((Map<?, ?>) got).get("v") : com.alibaba.fastjson.JSON.parseObject(String.valueOf(got)).get("v");
        assertEquals("7", String.valueOf(v));
        model("iiot_ruleengine").browse(engine).call("stopUsing");
    }
}
