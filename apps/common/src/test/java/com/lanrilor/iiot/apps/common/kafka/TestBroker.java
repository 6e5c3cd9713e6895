package com.lanrilor.iiot.apps.common.kafka;

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * One Kafka broker (KRaft, broker and controller combined) started in this JVM for the tests of the forward bus,
 * from Maven Central's kafka_2.13; shared by all tests of a module.
 */
public final class TestBroker {

    private static KafkaClusterTestKit cluster;

    private TestBroker() {
    }

    /** Starts the broker on first use; its bootstrap address. */
    public static synchronized String bootstrapServers() throws Exception {
        if (cluster == null) {
            KafkaClusterTestKit c = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                    .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                    .setConfigProp("offsets.topic.replication.factor", "1")
                    .setConfigProp("offsets.topic.num.partitions", "1")
                    .setConfigProp("transaction.state.log.replication.factor", "1")
                    .setConfigProp("group.initial.rebalance.delay.ms", "0")
                    .build();
            c.format();
            c.startup();
            c.waitForReadyBrokers();
            cluster = c;
        }
        return cluster.bootstrapServers();
    }

    /**
     * Stops the broker; the tests call it when they end. Left to the JVM's exit, the test kit's own
     * hook may delete the broker's folders while it still runs, and the broker then halts the JVM.
     */
    public static synchronized void close() throws Exception {
        if (cluster != null) {
            cluster.close();
            cluster = null;
        }
    }
}
