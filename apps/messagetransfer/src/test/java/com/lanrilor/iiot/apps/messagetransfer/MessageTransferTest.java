package com.lanrilor.iiot.apps.messagetransfer;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** iiot_messagetransfer_model through the engine: a forward config's template rendered per entity. */
class MessageTransferTest {
    private static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
    }

    private static RecordSet template(String format, String expression, Map<String, Object> binding) {
        Map<String, Object> values = new HashMap<>();
        values.put("bus_id", "cfg1");
        values.put("message_format", format);
        values.put("expression", expression);
        if (binding != null) {
            values.put("data_binding", binding);
        }
        return engine.meta().get("iiot_messagetransfer_model").create(values);
    }

    private static Map<String, Map<String, Map<String, Object>>> datas() {
        Map<String, Object> temp = new HashMap<>();
        temp.put("value", 21.5);
        Map<String, Object> state = new HashMap<>();
        state.put("value", "run");
        Map<String, Map<String, Object>> entity = new LinkedHashMap<>();
        entity.put("temp", temp);
        entity.put("state", state);
        Map<String, Map<String, Map<String, Object>>> datas = new LinkedHashMap<>();
        datas.put("e1", entity);
        return datas;
    }

    @Test
    void transferFillsVariablesExpressionsAndBindings() {
        Map<String, Object> binding = new HashMap<>();
        Map<String, String> code = new LinkedHashMap<>();
        code.put("local", "run");
        code.put("three_part", "R1");
        binding.put("codes", Arrays.asList(code));
        RecordSet rs = template("{\"id\":\"$e.x.temp._entityId$\",\"t\":$e.x.temp.value$,\"s\":\"$e.x.state.codes.value$\"}",
                "$e.x.temp.value$ * 2", binding);

        assertEquals(new HashSet<>(Arrays.asList("$e.x.temp._entityId$", "$e.x.temp.value$", "$e.x.state.codes.value$")),
                rs.call("getVariables"));
        @SuppressWarnings("unchecked")
        List<String> messages = (List<String>) rs.call("transfer", datas());
        assertEquals(Arrays.asList("{\"id\":\"e1\",\"t\":43.0,\"s\":\"R1\"}"), messages);
    }

    @Test
    void anExpressionTakesATextValueAsAValue() {
        RecordSet rs = template("{\"s\":\"$e.x.state.value$\"}", "$e.x.state.value$.toUpperCase()", null);
        @SuppressWarnings("unchecked")
        List<String> messages = (List<String>) rs.call("transfer", datas());
        assertEquals(Arrays.asList("{\"s\":\"RUN\"}"), messages);
    }

    @Test
    void wildcardGivesOneMessagePerPropertyAndQuotesText() {
        RecordSet rs = template("{\"v\":$e.x.#value$}", null, null);
        @SuppressWarnings("unchecked")
        List<String> messages = (List<String>) rs.call("transfer", datas());
        assertEquals(Arrays.asList("{\"v\":21.5}", "{\"v\":\"run\"}"), messages);
    }

    @Test
    void anotherVariableFlagIsStrippedFromTheKey() {
        RecordSet rs = template("{\"t\":@e.x.temp.value@}", null, null);
        rs.update(new HashMap<>(Map.of("variable_flag", "@")));
        @SuppressWarnings("unchecked")
        List<String> messages = (List<String>) rs.call("transfer", datas());
        assertEquals(Arrays.asList("{\"t\":21.5}"), messages);
    }

    @Test
    void unbalancedVariableFlagsAreRefused() {
        RecordSet rs = template("{\"t\":$e.x.temp.value}", null, null);
        assertThrows(IllegalArgumentException.class, () -> rs.call("transfer", datas()));
    }
}
