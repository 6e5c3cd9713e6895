package com.lanrilor.iiot.apps.devicescheduler;

import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.RUN;
import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.meta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.clustermanager.ClusterHosts;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

/**
 * Job 6 with two hosts (services iiot-svc-a here and iiot-svc-b in a child process): devices listed
 * with the service that runs them, moved between services (each host's thing app takes its
 * devices from its Redis queue and registers them with the deployment helper), the limits, and the
 * Excel export and import ({@link DeviceScheduleExcelTest}).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceScheduleTest {
    /**
     * Set once by boot() and shared with the module's other test classes. A null dev1 means the
     * rows are not made yet.
     */
    static String dev1;
    static String dev2;
    static String gw;
    static String sub1;
    static String sub2;

    /** The test devices, made once for the module's test classes. */
    static synchronized void boot() {
        // The engine is started before the check, so every caller gets a booted engine even when
        // the rows already exist.
        ClusterHosts.engine();
        // dev1 stands for all five, which are set together under the class lock. gw is inserted
        // before sub1 and sub2 because they name it as their gateway.
        if (dev1 == null) {
            dev1 = entity("d1", "1", "directConn", null);
            dev2 = entity("d2", "1", "directConn", null);
            gw = entity("gw", "2", "directConn", null);
            sub1 = entity("s1", "1", "gatewayConn", gw);
            sub2 = entity("s2", "1", "gatewayConn", gw);
        }
    }

    @BeforeAll
    static void devices() {
        boot();
    }

    /** An enabled entity row (creation through thing's job needs its licence value). */
    static String entity(String name, String type, String networkmode, String gateway) {
        String id = ThingEngine.unique("ds");
        // The RUN suffix on the name lets mine() tell this run's rows from older ones. The mark is
        // the id itself.
        ThingEngine.sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, entity_type, gateway, is_enable, sie_online, create_date) "
                + "VALUES (?, ?, ?, 'device_model', ?, ?, ?, '1', '3', NOW(3))", id, name + "_" + RUN, id, networkmode, type, gateway);
        return id;
    }

    static RecordSet schedule() {
        return meta().get("iiot_device_schedule");
    }

    private static Filter mine() {
        // This needs both the run suffix and the five ids, so devices from other runs or other
        // tests are not counted.
        return Filter.like("name", "%_" + RUN).and(Filter.in("id", List.of(dev1, dev2, gw, sub1, sub2)));
    }

    static Map<String, Object> row(String id) {
        List<Map<String, Object>> rows = schedule().search(Filter.in("id", List.of(id)), Arrays.asList("name", "serviceName"), 10, 0, "");
        // An unknown id gives an empty map, so runsOn reads nulls and returns false instead of
        // throwing.
        return rows.isEmpty() ? Map.of() : rows.get(0);
    }

    static boolean runsOn(String id, String service) {
        Map<String, Object> r = row(id);
        // All three must hold: the service name, status "normal", and isSchedule true. A row that
        // names the service but isn't scheduled yet doesn't count.
        return service.equals(r.get("serviceName")) && "normal".equals(r.get("serviceStatus")) && Boolean.TRUE.equals(r.get("isSchedule"));
    }

    private static void setting(String key, String value) {
        RecordSet config = meta().get("iiot_system_configuration");
        RecordSet row = config.find(Filter.equal("key", key), 1, 0, "");
        // A newly created key is also removed from the Redis map iiot:system_configuration:map, so
        // the next read doesn't come from that map.
        if (!row.any()) {
            config.create(Map.of("key", key, "value", value, "name", key));
            meta().get("redis_utils").call("hdel", "iiot:system_configuration:map", List.of(key));
        } else {
            row.update(Map.of("value", value));
        }
    }

    @Test
    @Order(1)
    void devicesAreListedWithTheirServiceAndMovedBetweenServices() {
        // This runs first (Order 1) and expects all five devices to be unscheduled, with an empty
        // service name.
        assertEquals(5L, schedule().count(mine()));
        List<Map<String, Object>> rows = schedule().search(mine(), Arrays.asList("name", "serviceName"), 10, 0, "");
        assertEquals(5, rows.size());
        assertTrue(rows.stream().allMatch(r -> Boolean.FALSE.equals(r.get("isSchedule")) && "".equals(r.get("serviceName"))), rows.toString());
        // The listing with true must give exactly both hosts' services, in this order.
        assertEquals(List.of("iiot-svc-a", "iiot-svc-b"), schedule().call("getServiceNames", true));

        // to service a: host a's thing takes it and registers it
        assertTrue((Boolean) schedule().call("schedule", List.of(dev1), "iiot-svc-a"));
        // Scheduling is asynchronous: the host's thing app picks the device up from its queue, so
        // this polls for up to 20 s.
        assertTrue(ClusterHosts.waitFor(20000, () -> runsOn(dev1, "iiot-svc-a")), row(dev1).toString());
        // on to service b: a lets it go, the child host's thing takes it
        assertTrue((Boolean) schedule().call("schedule", List.of(dev1), "iiot-svc-b"));
        assertTrue(ClusterHosts.waitFor(20000, () -> runsOn(dev1, "iiot-svc-b")), row(dev1).toString());
        List<Map<String, Object>> onB = schedule().search(mine().and(Filter.equal("serviceName", "iiot-svc-b")), Arrays.asList("name"), 10, 0, "");
        // Only dev1 may be on b, so the move from a must have removed it there.
        assertEquals(List.of(dev1), onB.stream().map(r -> r.get("id")).toList());

        // a gateway goes with all its devices: with them it is taken as a whole
        assertTrue((Boolean) schedule().call("schedule", List.of(sub1, sub2), "iiot-svc-a"));
        assertTrue(ClusterHosts.waitFor(20000, () -> runsOn(gw, "iiot-svc-a") && runsOn(sub1, "iiot-svc-a") && runsOn(sub2, "iiot-svc-a")),
                row(gw) + " " + row(sub1));
    }

    @Test
    @Order(2)
    void schedulingFollowsItsRules() {
        // This depends on Order 1 having put gw, sub1 and sub2 on service a. An empty device list
        // and a blank service name are both rejected.
        AppException empty = assertThrows(AppException.class, () -> schedule().call("schedule", List.of(), "iiot-svc-a"));
        assertTrue(empty.getMessage().contains("设备不能为空"), empty.getMessage());
        assertThrows(AppException.class, () -> schedule().call("schedule", List.of(dev2), " "));
        // Moving only sub1 is refused because its gateway still has sub2, and the message must
        // name the gateway.
        AppException partial = assertThrows(AppException.class, () -> schedule().call("schedule", List.of(sub1), "iiot-svc-b"));
        assertTrue(partial.getMessage().contains("网关"), partial.getMessage());

        // server.maxdevicenum: a service that runs that many devices takes no more
        List<String> onA = meta().get("ApiProxy").call("searchResourceByService", "iiot-svc-a");
        // The limit is set to the number a already runs, so one more device is over it. The
        // finally block puts back 10000 so that later tests can still schedule.
        setting("server.maxdevicenum", String.valueOf(onA.size()));
        try {
            AppException full = assertThrows(AppException.class, () -> schedule().call("schedule", List.of(dev2), "iiot-svc-a"));
            assertTrue(full.getMessage().contains("最大值"), full.getMessage());
        } finally {
            setting("server.maxdevicenum", "10000");
        }
    }

}
