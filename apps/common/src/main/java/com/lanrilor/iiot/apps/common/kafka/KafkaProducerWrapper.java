package com.lanrilor.iiot.apps.common.kafka;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Kafka producer of string keys and values under an id, whose connection can be replaced by a new configuration.
 */
public class KafkaProducerWrapper {

    private static final Logger logger = LoggerFactory.getLogger(KafkaProducerWrapper.class);

    private final String id;

    private volatile KafkaProducer<String, String> producer;

    public final AtomicLong messagesSent = new AtomicLong();

    public final AtomicLong sendErrors = new AtomicLong();

    public KafkaProducerWrapper(String id, KafkaConfig config) {
        this.id = id;
        this.producer = new KafkaProducer<>(properties(config));
    }

    static Properties properties(KafkaConfig config) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, config.getBootstrapServers());
        if (config.getClientId() != null) {
            props.put(ProducerConfig.CLIENT_ID_CONFIG, config.getClientId());
        }
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.ACKS_CONFIG, "1");
        if (config.getProducerProps() != null) {
            props.putAll(config.getProducerProps());
        }
        return props;
    }

    public String getId() {
        return id;
    }

    /**
     * Sends one record; failures the broker reports later are counted and logged.
     */
    public void send(String topic, String key, String value, Headers headers) {
        producer.send(new ProducerRecord<>(topic, null, key, value, headers), (metadata, e) -> {
            if (e == null) {
                messagesSent.incrementAndGet();
            } else {
                sendErrors.incrementAndGet();
                logger.error("Kafka producer {} send to {} failed", id, topic, e);
            }
        });
    }

    public void flush() {
        producer.flush();
    }

    synchronized void reconfigure(KafkaConfig config) {
        KafkaProducer<String, String> old = producer;
        producer = new KafkaProducer<>(properties(config));
        old.close();
    }

    public void close() {
        producer.close();
    }
}
