/*
 * Exercises the rabbitmq_utils model end to end against a live broker. A record holding connection
 * settings is created through the engine's metadata, and its init opens a connection. Publishing
 * calls are then checked by reading the queue back with a separate plain client. The engine is
 * booted once for the class and shared by every test, and each test uses a random channel id and
 * queue name so runs do not collide. Init must come before any publish, and close or delete must
 * leave the connection unusable.
 */
package com.lanrilor.iiot.apps.rabbitmq;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** rabbitmq_utils through the engine against the RabbitMQ broker on 127.0.0.1:5672 (guest / guest). */
class RabbitMQUtilsTest {
    /**
     * Set once by boot before any test runs; utils() and every helper depend on that order.
     */
    private static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
    }

    /**
     * Looked up again on each call from the engine's metadata, so every helper and test reads the
     * same model.
     */
    private static RecordSet utils() {
        return engine.meta().get("rabbitmq_utils");
    }

    /**
     * Only creates the record. No connection exists until the caller invokes init, and the channel
     * id given here is what getRecordSetByChannelId later finds the record by.
     */
    private static RecordSet connection(String channelId) {
        Map<String, Object> values = new HashMap<>();
        values.put("host", "127.0.0.1");
        values.put("port", 5672);
        values.put("username", "guest");
        values.put("password", "guest");
        values.put("virtual_host", "/");
        values.put("channel_id", channelId);
        values.put("net_recoverytime", 1000);
        values.put("heartbeat", 30);
        values.put("request_overtime", 3000);
        values.put("is_topology_recovery", true);
        values.put("is_automatic_recovery", true);
        values.put("max_request_passageway", 0);
        values.put("max_request_frame", 0);
        return utils().create(values);
    }

    /** Takes one message from the queue with a plain client of the test. */
    private static String take(String queue) throws Exception {
        // Uses the client library's default port and credentials and bypasses the engine entirely,
        // so a message read here proves it reached the broker.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection c = factory.newConnection(); Channel ch = c.createChannel()) {
            // With autoAck true the message is removed as it is read, so each call consumes
            // exactly one; a null response means the queue was empty and yields null.
            GetResponse r = ch.basicGet(queue, true);
            return r == null ? null : new String(r.getBody(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void initPublishFindAndClose() throws Exception {
        String channelId = "t_" + UUID.randomUUID();
        RecordSet rs = connection(channelId);
        assertTrue((Boolean) rs.call("init"));
        assertTrue((Boolean) rs.call("isConnected"));
        // The registry lookup by channel id must return the record this test created, compared by
        // id.
        assertEquals(rs.getId(), ((RecordSet) utils().call("getRecordSetByChannelId", channelId)).getId());

        String queue = "iiot_test_" + UUID.randomUUID();
        // The queue name is new, so take can only find these messages if publishing declared the
        // queue; reading is in publish order, so hello comes before bytes.
        assertTrue((Boolean) rs.call("publishMessage", queue, "hello"));
        assertTrue((Boolean) rs.call("publish", queue, "bytes".getBytes(StandardCharsets.UTF_8)));
        assertEquals("hello", take(queue));
        assertEquals("bytes", take(queue));

        // The single body goes out through a fanout exchange, so it only reaches queue if the call
        // binds the queue to that exchange.
        assertTrue((Boolean) rs.call("publishFanoutModel", true, true, "iiot_test_fanout", queue, false,
                Arrays.asList("fan".getBytes(StandardCharsets.UTF_8)), true, false, false, null));
        assertEquals("fan", take(queue));

        // After close, isConnected must report false and publishing must return false instead of
        // throwing.
        rs.call("close");
        assertFalse((Boolean) rs.call("isConnected"));
        assertFalse((Boolean) rs.call("publishMessage", queue, "after close"));
    }

    @Test
    void deletingARecordClosesItsConnection() {
        RecordSet rs = connection("t_" + UUID.randomUUID());
        assertTrue((Boolean) rs.call("init"));
        // The live client connection the record owns, kept here to check its state after the
        // record is gone.
        Connection conn = (Connection) rs.call("getConnectionById");
        assertNotNull(conn);
        // Deleting the record must close the connection it owns.
        rs.call("delete");
        assertFalse(conn.isOpen());
    }

    @Test
    void aQueueThatCannotBeDeclaredFailsThePublish() {
        RecordSet rs = connection("t_" + UUID.randomUUID());
        assertTrue((Boolean) rs.call("init"));
        try {
            Map<String, Object> arguments = new HashMap<>();
            // The broker expects a number for x-message-ttl, so text here makes the queue
            // declaration fail, and that failure must surface as an exception from
            // publishWorkModel.
            arguments.put("x-message-ttl", "ten seconds");
            assertThrows(Exception.class, () -> rs.call("publishWorkModel", true, "iiot_test_" + UUID.randomUUID(), false,
                    Arrays.asList("lost".getBytes(StandardCharsets.UTF_8)), true, false, false, arguments));
        } finally {
            // Runs in finally so the connection is released even when the assertion fails.
            rs.call("close");
        }
    }

    @Test
    void testConnectTellsGoodFromBadAccounts() {
        // testConnect is called on the model itself, without a record; a wrong password must
        // answer false rather than throw.
        assertTrue((Boolean) utils().call("testConnect", "127.0.0.1", 5672, "guest", "guest", 3000));
        assertFalse((Boolean) utils().call("testConnect", "127.0.0.1", 5672, "guest", "wrong", 3000));
    }
}
