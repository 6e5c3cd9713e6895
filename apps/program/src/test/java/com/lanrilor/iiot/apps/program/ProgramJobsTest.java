/*
 * End-to-end tests of the program app on a booted engine. User programs are created, changed and
 * deleted, and they must be run from the cache that their changes refresh. Scripts run through the
 * script processor's system functions and through iiot.http against a local echo server.
 * debugScript reports either the result or the failure. Because the cache refresh takes a while to
 * arrive, awaitResult keeps polling execute until the expected answer appears, instead of checking
 * once.
 */
package com.lanrilor.iiot.apps.program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1, 2, 4 and 7 (program): user programs kept, run from the in-memory cache that the Redis
 * broadcast refreshes, scripts with system functions and iiot.http, online debugging.
 */
class ProgramJobsTest {

    private static RecordSet model(String name) {
        // Gets the engine each time, and sets its meta as the current context before looking the
        // model up.
        Meta meta = EngineBoot.start().meta();
        BaseContextHandler.setMeta(meta);
        return meta.get(name);
    }

    private static Object execute(String programId, Object x) {
        Map<String, Object> params = new HashMap<>();
        // Scripts read the argument as $x$, so "$x$ * 2" run with 21 gives 42.
        params.put("$x$", x);
        return model("iiot_program_user_program").browse(programId).call("execute", params);
    }

    private static void awaitResult(String programId, Object expected) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, which gives the cache about ten seconds to catch
        // up.
        for (int i = 0; i < 100; i++) {
            try {
                if (Objects.equals(expected, execute(programId, 21))) {
                    return;
                }
            } catch (RuntimeException e) {
                // not in the cache yet
            }
            Thread.sleep(100);
        }
        // One last call, made outside the try, so that a wrong value or an exception shows up as
        // the test failure.
        assertEquals(expected, execute(programId, 21));
    }

    @Test
    void aProgramIsRunFromTheCacheThatItsChangesRefresh() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("name", "double");
        values.put("is_enable", "1");
        values.put("content", "$x$ * 2");
        values.put("source", "user_program");
        values.put("queue", 1);
        String id = model("iiot_program_user_program").create(values).getId();
        // 21 * 2 = 42 once the new program is in the cache.
        awaitResult(id, 42);

        model("iiot_program_user_program").browse(id).update(new HashMap<>(Map.of("content", "$x$ + 1")));
        // After the update the same id must give 21 + 1 = 22, which proves the cache was refreshed
        // and not left with the old content.
        awaitResult(id, 22);
        // Parameter names are taken from between # marks, in the order they appear.
        assertEquals(Arrays.asList("a", "b"), model("iiot_program_user_program").call("getParamsByScript", "#a# + #b#"));

        assertTrue((Boolean) model("iiot_program_user_program").browse(id).call("delete"));
        assertFalse(model("iiot_program_user_program").browse(id).exists());
    }

    /** The engine fills the queue's default into the given values, where the program's create reads it. */
    @Test
    void aProgramWithoutAQueueRunsOnTheDefaultOne() throws Exception {
        // No queue is given, so the engine fills in the default.
        String id = model("iiot_program_user_program").create(new HashMap<>(Map.of("name", "triple", "is_enable", "1",
                "content", "$x$ * 3", "source", "user_program"))).getId();
        assertEquals(0, model("iiot_program_user_program").browse(id).getInt("queue"));
        // 21 * 3 = 63.
        awaitResult(id, 63);
    }

    /** A create through the endpoint of several programs, one refused by its queue's maximum, stores none of them. */
    @Test
    void aCreateWithARefusedProgramStoresNone() throws Exception {
        // This program text is left open after "queue": so that each copy in the body can end with
        // its own queue value.
        String program = "{\"name\":\"half\",\"is_enable\":\"1\",\"content\":\"$x$\",\"source\":\"user_program\",\"queue\":";
        // A JSON-RPC create with two programs: one with queue 1 and one with queue 11, which is
        // over the limit.
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_program\",\"model\":\"iiot_program_user_program\","
                + "\"service\":\"create\",\"args\":{\"valuesList\":[" + program + "1}," + program + "11}]},\"context\":{},\"tag\":\"master\"}}";
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + EngineBoot.start().startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
        // The answer must carry the queue-limit message, and because the whole call is refused,
        // the valid program is not stored either.
        assertTrue(answer.contains("队列不能大于10"), answer);
        assertEquals(0, model("iiot_program_user_program").count(Filter.equal("name", "half")));
    }

    @Test
    void systemFunctionsOfAScriptRunThroughTheirModels() {
        long ts = 1700000000000L;
        Object hour = model("iiot_program_script_processor").call("testScript", "iiot.date.hourFromTs(" + ts + "L)", new HashMap<>());
        // The expected hour is worked out in the system's default zone, the same zone the function
        // is expected to use.
        assertEquals(java.time.Instant.ofEpochMilli(ts).atZone(java.time.ZoneId.systemDefault()).getHour(), hour);
        // compareTo is used so that the BigDecimal's scale has no effect on the comparison.
        assertEquals(0, new java.math.BigDecimal("5").compareTo((java.math.BigDecimal) model("iiot_program_script_processor")
                .call("testScript", "iiot.math.max([1, 5, 3])", new HashMap<>())));
        RuntimeException unknown = assertThrows(RuntimeException.class,
                () -> model("iiot_program_script_processor").call("testScript", "iiot.nothing.here(1)", new HashMap<>()));
        // The message comes from ScriptProcessor's check for unknown function types.
        assertTrue(unknown.getMessage().contains("暂不支持函数iiot.nothing.here"), unknown.getMessage());
    }

    /** An iiot map given to one script is merged for that run only, not into the iiot of later scripts. */
    @Test
    void aScriptsOwnIiotValuesDoNotReachLaterScripts() {
        Map<String, Object> params = new HashMap<>();
        params.put("iiot", new HashMap<>(Map.of("marker", 7)));
        // The marker is visible inside the run that was given it.
        assertEquals(7, (Object) model("iiot_program_script_processor").call("testScript", "iiot.marker", params));
        // A later run without the map must not see marker.
        assertNull(model("iiot_program_script_processor").call("testScript", "iiot.marker", new HashMap<>()));
    }

    /** avg leaves null values out of the count as it does out of the sum. */
    @Test
    void avgLeavesOutNullValues() {
        // (1 + 3) / 2 = 2. Dividing by all three entries would give 4/3 instead.
        assertEquals(0, new java.math.BigDecimal("2").compareTo((java.math.BigDecimal) model("iiot_program_script_processor")
                .call("testScript", "iiot.math.avg([1, null, 3])", new HashMap<>())));
        // The same rule applies when the values are passed as separate arguments.
        assertEquals(0, new java.math.BigDecimal("2").compareTo((java.math.BigDecimal) model("iiot_program_script_processor")
                .call("testScript", "iiot.math.avg(1.0, null, 3.0)", new HashMap<>())));
    }

    @Test
    void aScriptSendsHttpRequestsThroughIiotHttp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // Echoes the method, the query, the X-Test header and the body, separated by spaces.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            Map<String, Object> params = new HashMap<>();
            params.put("$url$", url);
            // A GET with a header and the query a=1 sends no body, which is why the expected text
            // ends in a space.
            assertEquals("GET a=1 t ", model("iiot_program_script_processor").call("testScript", "iiot.http.get($url$, ['X-Test': 't'], 'a=1')", params));
            // With null headers and no query, both of those fields echo as null, and the map body
            // arrives as JSON.
            assertEquals("POST null null {\"v\":2}", model("iiot_program_script_processor").call("testScript", "iiot.http.post($url$, null, ['v': 2])", params));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void debuggingAScriptReportsItsResultOrItsError() {
        List<Object> noMocks = new ArrayList<>();
        // Debugs with an empty mock list. The result is a map with success and msg entries.
        Map<String, Object> ok = model("iiot_program_user_program").call("debugScript", "1 + 2", noMocks);
        assertEquals(true, ok.get("success"));
        // For a successful run, msg ends with the script's result, here 1 + 2 = 3.
        assertTrue(ok.get("msg").toString().endsWith("执行成功，返回内容:3"), ok.get("msg").toString());
        // A script that does not compile reports success false; debugScript does not throw.
        Map<String, Object> bad = model("iiot_program_user_program").call("debugScript", "1 +", noMocks);
        assertFalse((Boolean) bad.get("success"));
    }
}
