/*
 * Drives the edge program flows against a simulated gateway from Gateway.online(), closed by
 * try-with-resources. Gateway.rpc calls on the program models should send the gateway an order,
 * read with nextJson. Messages the gateway publishes back should update publish logs, run rows and
 * run logs. Those effects are asynchronous, so they are polled with ThingEngine.await for up to 10
 * s, through status() for the publish log whose id is the order's requestId. The last test needs
 * no gateway: it parses a program tree twice and checks that the group ids stay the same.
 */
package com.lanrilor.iiot.apps.edgeproject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 5: edge programs published to the gateway (now and scheduled through checkPublishLog) and
 * acknowledged, the programs the gateway reports as running, enabled and deleted from there, and the
 * run reports kept in the time-series store.
 */
class ProgramTest {

    @Test
    void aProgramOfAGroupIsPublishedAndAcknowledged() throws Exception {
        try (Gateway gateway = Gateway.online()) {
            // The program's group; its name becomes part of the ParentPath in the order.
            RecordSet group = EdgeEngine.model("iiot_edge_program_group").create(Fixture.map("name", "Line1", "belong_smdc", gateway.id));
            String programId = EdgeEngine.model("iiot_edge_program").create(Fixture.map("Name", "count", "BelongSmdc", gateway.id,
                    "GroupId", group.getId(), "ScriptContent", "return 1")).getId();
            // Type "1" publishes at once; the answer's result must be true.
            JSONObject answer = Gateway.rpc("iiot_edge_program", "publish", Map.of("programId", programId, "gatewayId", gateway.id, "type", "1"));
            assertEquals(true, answer.get("result"), answer.toJSONString());
            JSONObject order = gateway.nextJson();
            assertEquals("ProgramUpdate", order.getJSONObject("data").getString("dataType"));
            JSONObject program = order.getJSONObject("data").getJSONObject("params").getJSONArray("programs").getJSONObject(0);
            assertEquals(programId, program.getString("Id"));
            // ParentPath is the root Program plus the group name: group Line1 gives Program.Line1.
            assertEquals("Program.Line1", program.getString("ParentPath"));

            // The ack carries the order's requestId, which is also the publish log id that
            // status() browses.
            gateway.publish("EdgeProgramUpdateAck", order.getString("requestId"), Map.of("code", "200"));
            // await gives back the first non-null value of the supplier, here "success".
            assertEquals("success", ThingEngine.await(() -> status(order.getString("requestId"), "success"), 10000));

            // a scheduled publish waits in the log until checkPublishLog sends it
            String due = String.valueOf(System.currentTimeMillis() + 1000);
            // Type "2" with publishTime one second ahead and validEndTime ten minutes (600000 ms)
            // ahead.
            answer = Gateway.rpc("iiot_edge_program", "publish", Map.of("programId", programId, "gatewayId", gateway.id, "type", "2",
                    "publishTime", due, "validEndTime", String.valueOf(System.currentTimeMillis() + 600000)));
            assertEquals(true, answer.get("result"), answer.toJSONString());
            JSONObject scheduled = gateway.nextJson();
            assertEquals("ProgramUpdate", scheduled.getJSONObject("data").getString("dataType"));
            // the pass that sends it marks the log publishing after the send
            assertEquals("publishing", ThingEngine.await(() -> status(scheduled.getString("requestId"), "publishing"), 10000));
        }
    }

    @Test
    void aRunningProgramIsStoppedAndDeletedOnTheGateway() throws Exception {
        try (Gateway gateway = Gateway.online()) {
            // No GroupId this time, so the reported ParentPath is just Program.
            String id = EdgeEngine.model("iiot_edge_program").create(Fixture.map("Name", "count", "BelongSmdc", gateway.id, "ScriptContent", "return 1")).getId();
            // A type "all" report listing the program as enabled yields one run row for the
            // gateway, which the next line awaits.
            gateway.publish("EdgeProgramPublic", "r1", Map.of("type", "all", "programs",
                    List.of(Fixture.map("Id", id, "Name", "count", "ParentPath", "Program", "Enable", true))));
            ThingEngine.await(() -> EdgeEngine.model("iiot_edge_program_run").count(Filter.equal("BelongSmdc", gateway.id)) == 1, 10000);

            // Only the presence of a result is checked, not its value.
            JSONObject answer = Gateway.rpc("iiot_edge_program_run", "stopUsing", Map.of("ids", List.of(id)));
            assertTrue(answer.containsKey("result"), answer.toJSONString());
            JSONObject order = gateway.nextJson();
            JSONObject program = order.getJSONObject("data").getJSONObject("params").getJSONArray("programs").getJSONObject(0);
            assertEquals("ProgramEnable", order.getJSONObject("data").getString("dataType"));
            // The enable order carries Enable false for the stopped program.
            assertEquals(false, program.get("Enable"));
            // the acknowledgement finds the log of the order
            gateway.publish("EdgeProgramEnableAck", order.getString("requestId"), Map.of("code", "500", "msg", "busy"));
            // Code 500 in the ack turns the log's status into "error".
            assertEquals("error", ThingEngine.await(() -> status(order.getString("requestId"), "error"), 10000));

            // The answer is not checked; the test checks the ProgramDelete order and the program
            // name in it.
            Gateway.rpc("iiot_edge_program_run", "delete", Map.of("ids", List.of(id)));
            JSONObject delete = gateway.nextJson();
            assertEquals("ProgramDelete", delete.getJSONObject("data").getString("dataType"));
            assertEquals("count", delete.getJSONObject("data").getJSONObject("params").getJSONArray("programs").getJSONObject(0).getString("Name"));
        }
    }

    @Test
    void runReportsAreKeptInTheTimeSeriesStore() throws Exception {
        // Prepares the time-series store before any run report arrives.
        EdgeEngine.timeSeries();
        try (Gateway gateway = Gateway.online()) {
            String programId = EdgeEngine.model("iiot_edge_program").create(Fixture.map("Name", "runs", "BelongSmdc", gateway.id, "ScriptContent", "return 1")).getId();
            // Start 250 ms in the past and stop 250 ms later, so run_duration must come out as
            // stopTs − startTs = 250.
            long start = System.currentTimeMillis() - 250;
            gateway.publish("ProgramExecuteReport", "x1", Map.of("executeResult", List.of(Fixture.map("ts", start + 250, "programId", programId,
                    "fullPath", "Program.runs", "startTs", start, "stopTs", start + 250, "result", "2", "msg", "divide by zero"))));
            RecordSet runLog = EdgeEngine.model("iiot_edge_program_run_log");
            ThingEngine.await(() -> runLog.count(Filter.equal("program_id", programId)) == 1, 10000);
            // searchWithName adds the program's name to the log rows, here "runs".
            List<Map<String, Object>> rows = runLog.call("searchWithName", Filter.equal("program_id", programId), Fixture.list("*"), 10, 0, null);
            assertEquals("runs", rows.get(0).get("program_name"));
            assertEquals(250L, ((Number) rows.get(0).get("run_duration")).longValue());
            // The report's msg is kept as the row's remark.
            assertEquals("divide by zero", rows.get(0).get("remark"));
        }
    }

    @Test
    void aNestedGroupKeepsItsIdWhenTheProgramsAreReadAgain() {
        String gw = Fixture.gateway("1");
        // A root Program holding Line1, which holds Cell1, two levels of groups.
        String content = JSON.toJSONString(Map.of("Name", "Program", "ProgramGroups",
                List.of(Map.of("Name", "Line1", "ProgramGroups", List.of(Map.of("Name", "Cell1"))))));
        RecordSet groups = EdgeEngine.model("iiot_edge_program_group");
        EdgeEngine.model("iiot_edge_program").call("parseEdgeProgramJson", gw, content);
        String cell = groups.find(Filter.equal("belong_smdc", gw).and(Filter.equal("name", "Cell1")), 1, 0, null).getId();
        // The same content parsed again, as when the gateway's programs are read a second time.
        EdgeEngine.model("iiot_edge_program").call("parseEdgeProgramJson", gw, content);
        // The same id again means the second parse finds the existing Cell1 row, not a new one.
        assertEquals(cell, groups.find(Filter.equal("belong_smdc", gw).and(Filter.equal("name", "Cell1")), 1, 0, null).getId());
    }

    /** The publish log's status, once it is the one awaited (any, when null). */
    private static String status(String logId, String awaited) {
        // Returns the status only when it equals awaited and otherwise null, which keeps await
        // polling; a null awaited returns whatever status the log has.
        Object status = EdgeEngine.model("iiot_edge_program_publish_log").browse(logId).get("status");
        return awaited == null || awaited.equals(status) ? (String) status : null;
    }
}
