/*
 * Carries data and metric maps, string tags, a source node and a trace id as public mutable
 * fields. A payload comes either from the public no-argument constructor, which leaves every field
 * null until it is set directly, or from the nested builder. Each builder setter stores its
 * argument and returns the same builder for chaining, and build() copies the five stored
 * references into a new payload. Maps are assigned by reference, so later changes to a passed map
 * show in the payload.
 */
package com.lanrilor.iiot.apps.common.forward.bo;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardPayload {

    private static final Logger logger = LoggerFactory.getLogger(ForwardPayload.class);

    public Map<String, Object> data;

    public Map<String, Object> metrics;

    public Map<String, String> tags;

    public String sourceNode;

    public String traceId;

    private ForwardPayload(Builder builder) {
        this.data = builder.data;
        this.metrics = builder.metrics;
        this.tags = builder.tags;
        this.sourceNode = builder.sourceNode;
        this.traceId = builder.traceId;
    }

    public ForwardPayload() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Map<String, Object> data;
        private Map<String, Object> metrics;
        private Map<String, String> tags;
        private String sourceNode;
        private String traceId;

        public Builder data(Map<String, Object> data) {
            this.data = data;
            return this;
        }

        public Builder metrics(Map<String, Object> metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder tags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder sourceNode(String sourceNode) {
            this.sourceNode = sourceNode;
            return this;
        }

        public Builder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public ForwardPayload build() {
            return new ForwardPayload(this);
        }
    }
}
