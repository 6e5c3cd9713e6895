/*
 * Wraps one Kafka consumer of string keys and values together with public atomic counters,
 * building its properties from a KafkaConfig with auto-commit off and offset reset at earliest.
 * Every call that touches the consumer is synchronized on the wrapper, so subscribe, poll,
 * commitSync, reconfigure and close never overlap. reconfigure swaps in a new consumer and
 * subscribes it to the remembered topics. close always unregisters the wrapper from its manager.
 */
package com.lanrilor.iiot.apps.common.kafka;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Kafka consumer of string keys and values under an id, with its counters. Several worker threads share one
 * wrapper, so the calls on the consumer are serialized here.
 */
public class KafkaConsumerWrapper {

    private final String id;

    private final KafkaClientManager manager;

    private KafkaConsumer<String, String> consumer;

    private KafkaConfig config;

    private List<String> topics = new ArrayList<>();

    public final AtomicLong messagesReceived = new AtomicLong();

    public final AtomicLong messagesProcessed = new AtomicLong();

    public final AtomicLong processingErrors = new AtomicLong();

    public final AtomicLong lastMessageTime = new AtomicLong();

    KafkaConsumerWrapper(String id, KafkaConfig config, KafkaClientManager manager) {
        this.id = id;
        this.manager = manager;
        this.config = config;
        this.consumer = new KafkaConsumer<>(properties(config));
    }

    /**
     * Fixed deserializers and commit and reset settings come first, and the config's own consumer
     * props may override any of them. The group id falls back to the client id, or to "iiot" when
     * neither is given; for example, a null clientId and no props give group "iiot".
     */
    static Properties properties(KafkaConfig config) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, config.getBootstrapServers());
        if (config.getClientId() != null) {
            props.put(ConsumerConfig.CLIENT_ID_CONFIG, config.getClientId());
        }
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        // With auto-commit off, offsets advance only when commitSync is called.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        if (config.getConsumerProps() != null) {
            props.putAll(config.getConsumerProps());
        }
        if (!props.containsKey(ConsumerConfig.GROUP_ID_CONFIG)) {
            props.put(ConsumerConfig.GROUP_ID_CONFIG, config.getClientId() == null ? "iiot" : config.getClientId());
        }
        return props;
    }

    public String getId() {
        return id;
    }

    public synchronized void subscribe(Collection<String> topics) {
        // A copy is kept so that reconfigure can subscribe again, and later changes to the
        // caller's collection have no effect on it.
        this.topics = new ArrayList<>(topics);
        consumer.subscribe(topics);
    }

    public synchronized ConsumerRecords<String, String> poll(Duration timeout) {
        return consumer.poll(timeout);
    }

    public synchronized void commitSync() {
        consumer.commitSync();
    }

    /**
     * A new connection with the new addresses; the properties of the former one (group) are kept where the new
     * configuration names none, and the topics are subscribed again.
     */
    synchronized void reconfigure(KafkaConfig newConfig) {
        // The old props go in first and the new ones second, so a key present in both takes the
        // new value.
        Properties props = new Properties();
        if (config.getConsumerProps() != null) {
            props.putAll(config.getConsumerProps());
        }
        if (newConfig.getConsumerProps() != null) {
            props.putAll(newConfig.getConsumerProps());
        }
        if (!props.containsKey(ConsumerConfig.GROUP_ID_CONFIG)) {
            // Asking properties(config) for the old config yields its effective group id. Example:
            // an old clientId "a" with no group keeps group "a", even when the new clientId is
            // "b".
            props.put(ConsumerConfig.GROUP_ID_CONFIG, properties(config).getProperty(ConsumerConfig.GROUP_ID_CONFIG));
        }
        KafkaConfig merged = KafkaConfig.builder().bootstrapServers(newConfig.getBootstrapServers())
                .clientId(newConfig.getClientId() != null ? newConfig.getClientId() : config.getClientId())
                .consumerProps(props).build();
        // The replacement is built before the old consumer is closed, so if construction throws,
        // the old consumer and config stay in place.
        KafkaConsumer<String, String> next = new KafkaConsumer<>(properties(merged));
        consumer.close();
        consumer = next;
        config = merged;
        // The replacement is subscribed only if subscribe was called before with a non-empty
        // collection.
        if (!topics.isEmpty()) {
            consumer.subscribe(topics);
        }
    }

    /**
     * Closes the consumer and takes it out of the manager, so that the id can be created again.
     */
    public synchronized void close() {
        try {
            consumer.close();
        } finally {
            // The wrapper is unregistered in finally, so the manager drops it even when closing
            // the consumer throws.
            manager.removeConsumer(id, this);
        }
    }
}
