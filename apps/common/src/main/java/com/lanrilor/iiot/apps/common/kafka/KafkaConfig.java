package com.lanrilor.iiot.apps.common.kafka;

import java.util.Properties;

/**
 * Settings of one Kafka client: the broker addresses, the client id and extra consumer / producer properties.
 */
public class KafkaConfig {

    private final String bootstrapServers;

    private final String clientId;

    private final Properties consumerProps;

    private final Properties producerProps;

    private KafkaConfig(Builder builder) {
        this.bootstrapServers = builder.bootstrapServers;
        this.clientId = builder.clientId;
        this.consumerProps = builder.consumerProps;
        this.producerProps = builder.producerProps;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public String getClientId() {
        return clientId;
    }

    public Properties getConsumerProps() {
        return consumerProps;
    }

    public Properties getProducerProps() {
        return producerProps;
    }

    public static class Builder {
        private String bootstrapServers;
        private String clientId;
        private Properties consumerProps;
        private Properties producerProps;

        public Builder bootstrapServers(String bootstrapServers) {
            this.bootstrapServers = bootstrapServers;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder consumerProps(Properties consumerProps) {
            this.consumerProps = consumerProps;
            return this;
        }

        public Builder producerProps(Properties producerProps) {
            this.producerProps = producerProps;
            return this;
        }

        public KafkaConfig build() {
            return new KafkaConfig(this);
        }
    }
}
