package com.lanrilor.iiot.apps.common.kafka;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide registry of Kafka producers and consumers, each under an id. Creating an id that exists throws
 * IllegalStateException (the callers then reuse the existing client).
 */
public final class KafkaClientManager {

    private static final Logger logger = LoggerFactory.getLogger(KafkaClientManager.class);

    private static final KafkaClientManager INSTANCE = new KafkaClientManager();

    private final Map<String, KafkaProducerWrapper> producers = new ConcurrentHashMap<>();

    private final Map<String, KafkaConsumerWrapper> consumers = new ConcurrentHashMap<>();

    private KafkaClientManager() {
    }

    public static KafkaClientManager getInstance() {
        return INSTANCE;
    }

    public synchronized KafkaProducerWrapper createProducer(String id, KafkaConfig config) {
        if (producers.containsKey(id)) {
            throw new IllegalStateException("Kafka producer exists: " + id);
        }
        KafkaProducerWrapper producer = new KafkaProducerWrapper(id, config);
        producers.put(id, producer);
        logger.info("Kafka producer {} created for {}", id, config.getBootstrapServers());
        return producer;
    }

    public KafkaProducerWrapper getProducer(String id) {
        return producers.get(id);
    }

    public synchronized void closeProducer(String id) {
        KafkaProducerWrapper producer = producers.remove(id);
        if (producer != null) {
            producer.close();
        }
    }

    public synchronized void reconfigureProducer(String id, KafkaConfig config) {
        KafkaProducerWrapper producer = producers.get(id);
        if (producer == null) {
            throw new IllegalStateException("Kafka producer not found: " + id);
        }
        producer.reconfigure(config);
    }

    public synchronized KafkaConsumerWrapper createConsumer(String id, KafkaConfig config) {
        if (consumers.containsKey(id)) {
            throw new IllegalStateException("Kafka consumer exists: " + id);
        }
        KafkaConsumerWrapper consumer = new KafkaConsumerWrapper(id, config, this);
        consumers.put(id, consumer);
        logger.info("Kafka consumer {} created for {}", id, config.getBootstrapServers());
        return consumer;
    }

    public KafkaConsumerWrapper getConsumer(String id) {
        return consumers.get(id);
    }

    public synchronized void reconfigureConsumer(String id, KafkaConfig config) {
        KafkaConsumerWrapper consumer = consumers.get(id);
        if (consumer == null) {
            throw new IllegalStateException("Kafka consumer not found: " + id);
        }
        consumer.reconfigure(config);
    }

    void removeConsumer(String id, KafkaConsumerWrapper consumer) {
        consumers.remove(id, consumer);
    }
}
