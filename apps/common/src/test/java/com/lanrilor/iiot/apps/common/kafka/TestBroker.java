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
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    c.close();
                } catch (Exception ignored) {
                    // the JVM ends anyway
                }
            }));
        }
        return cluster.bootstrapServers();
    }
}
