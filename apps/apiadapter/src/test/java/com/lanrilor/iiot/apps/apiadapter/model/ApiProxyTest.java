package com.lanrilor.iiot.apps.apiadapter.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.lanrilor.iiot.apihelper.ApiHelper;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * ApiProxy through the engine: service names from the deployment helper (its stand-in), custom
 * data and the resource-to-service registry in Redis.
 */
class ApiProxyTest {

    private static final String STATE_KEY = "sie-snest-statestore||tenantId:customData";

    private static ApiHelper helper;
    private static EngineBoot engine;

    @BeforeAll
    static void boot() throws Exception {
        helper = ApiHelper.start(0, "iiot-svc-a", "iiot-svc-a-7f9c", List.of("iiot-svc-b"));
        System.setProperty("sie.api.adapt.app.requestHost", "http://127.0.0.1:" + helper.port());
        engine = EngineBoot.start();
    }

    @AfterAll
    static void shutdown() {
        engine.stop();
        helper.stop();
    }

    private static RecordSet proxy() {
        return engine.meta().get("ApiProxy");
    }

    @Nested
    class ServiceNames {

        @Test
        void currentServiceAndContainerComeFromTheHelper() {
            assertEquals("iiot-svc-a", proxy().call("getCurServiceName"));
            assertEquals("iiot-svc-a-7f9c", proxy().call("searchCurrentContainerName"));
        }

        @Test
        void allServiceNamesOfAnApp() {
            List<Map> services = proxy().call("searchAllServiceNames", "iiot_thing");
            assertEquals(Arrays.asList("iiot-svc-a", "iiot-svc-b"),
                    services.stream().map(s -> s.get("name")).collect(Collectors.toList()));
            assertEquals(Boolean.TRUE, services.get(0).get("isValid"));
        }
    }

    @Nested
    class CustomData {

        private final String tenant = "t-" + UUID.randomUUID();

        @AfterEach
        void clean() {
            engine.meta().get("redis_utils").call("del", (Object) new String[]{
                    "sie-snest-statestore||" + tenant + ":customData",
                    "sie-snest-statestore||" + tenant + "-b:customData"});
        }

        @Test
        void setGetAndBatchPerTenant() {
            assertEquals(Boolean.TRUE, proxy().call("setCustomData", "color", "red", tenant));
            assertEquals("red", proxy().call("getCustomData", "color", tenant));
            assertNull(proxy().call("getCustomData", "color", "other-" + tenant));

            Map<String, JSONArray> batch = new HashMap<>();
            batch.put("svc-x", new JSONArray(Arrays.asList("r1", "r2")));
            assertEquals(Boolean.TRUE, proxy().call("setCustomDataBatch", batch, tenant + "-b"));
            Map<String, JSONArray> map = proxy().call("getCustomMap", tenant + "-b");
            assertEquals(Arrays.asList("r1", "r2"), map.get("svc-x").toJavaList(String.class));
        }

        @Test
        void aValueThatIsNoJsonArrayFailsTheWholeMap() {
            proxy().call("setCustomData", "color", "red", tenant);
            assertThrows(RuntimeException.class, () -> proxy().call("getCustomMap", tenant));
        }
    }

    /** The registry keeps its lists in the fixed tenant "tenantId"; the field is put back after. */
    @Nested
    class ResourceRegistry {

        private String saved;

        @BeforeEach
        void save() {
            saved = engine.meta().get("redis_utils").call("hget", STATE_KEY, "data");
            engine.meta().get("redis_utils").call("hdel", STATE_KEY, List.of("data"));
        }

        @AfterEach
        void restore() {
            if (saved == null) {
                engine.meta().get("redis_utils").call("hdel", STATE_KEY, List.of("data"));
            } else {
                engine.meta().get("redis_utils").call("hset", STATE_KEY, "data", saved);
            }
        }

        @Test
        void registerSearchMoveAndCancel() {
            assertEquals(Boolean.TRUE, proxy().call("registerOneResourceToService", "dev-1", "svc-a"));
            assertEquals(Boolean.TRUE, proxy().call("registerResourcesToService", List.of("dev-2", "dev-1"), "svc-a"));
            assertEquals(List.of("dev-1", "dev-2"), proxy().call("searchResourceByService", "svc-a"));
            assertEquals("svc-a", proxy().call("searchServiceNameByResource", "dev-2"));

            assertEquals(Boolean.TRUE, proxy().call("registerAndRemoveResourcesToService", List.of("dev-2"), "svc-b"));
            Map<String, List<String>> all = proxy().call("getAllData");
            assertEquals(List.of("dev-1"), all.get("svc-a"));
            assertEquals(List.of("dev-2"), all.get("svc-b"));

            assertEquals(Boolean.TRUE, proxy().call("cancelRegisterResourceToService", "dev-1", "svc-a"));
            assertEquals(Boolean.TRUE, proxy().call("cancelRegisterResourcesToService", List.of("dev-2"), "svc-b"));
            assertTrue(((List<?>) proxy().call("searchResourceByService", "svc-a")).isEmpty());
            assertEquals("", proxy().call("searchServiceNameByResource", "dev-2"));
        }

        @Test
        void concurrentRegistrationsLoseNoChange() throws Exception {
            ExecutorService pool = Executors.newFixedThreadPool(8);
            List<Future<?>> done = new ArrayList<>();
            for (int t = 0; t < 8; t++) {
                String svc = "svc-" + t;
                done.add(pool.submit(() -> {
                    for (int i = 0; i < 10; i++) {
                        proxy().call("registerOneResourceToService", svc + "-dev-" + i, svc);
                        proxy().call("registerOneResourceToService", "shared-" + i + "-" + svc, "svc-shared");
                    }
                }));
            }
            for (Future<?> f : done) {
                f.get();
            }
            pool.shutdown();
            Map<String, List<String>> all = proxy().call("getAllData");
            for (int t = 0; t < 8; t++) {
                assertEquals(10, all.get("svc-" + t).size());
            }
            assertEquals(80, all.get("svc-shared").size());
        }

        @Test
        void noServiceNameIsRefused() {
            assertFalse((Boolean) proxy().call("registerOneResourceToService", "dev-1", ""));
            assertFalse((Boolean) proxy().call("registerResourcesToService", List.of("dev-1"), null));
            assertFalse((Boolean) proxy().call("cancelRegisterResourceToService", "dev-1", ""));
        }
    }
}
