/*
 * Maps short string keys to enum constants for forwarding settings: forward mode, communication
 * protocol, message receiver status and payload data type. Each enum keeps its key in a final
 * field set by its constructor. Each enum also has a static fromKey that scans values() in
 * declaration order and returns the first constant whose key equals the argument. An unmatched key
 * makes fromKey throw IllegalArgumentException naming the enum and the key, so callers must check
 * or catch before relying on the result. The enums share no state.
 */
package com.lanrilor.iiot.apps.common.forward.enums;

public class ForwardEnums {

    /**
     * 转发模式
     */
    public enum ForwardMode {

        EMBEDDED("嵌入式", "embedded"),
        KAFKA("kafka", "kafka");

        private final String description;
        private final String key;

        ForwardMode(String description, String key) {
            this.description = description;
            this.key = key;
        }

        public String getDescription() {
            return description;
        }

        public String getKey() {
            return key;
        }

        /**
         * Matching uses String.equals, so it is case-sensitive: "kafka" returns KAFKA, but "Kafka"
         * throws.
         */
        public static ForwardEnums.ForwardMode fromKey(String type) {
            for (ForwardEnums.ForwardMode dataFieldType : ForwardEnums.ForwardMode.values()) {
                if (dataFieldType.getKey().equals(type)) {
                    return dataFieldType;
                }
            }
            // A null argument also ends up here, because getKey().equals(null) is false for every
            // constant.
            throw new IllegalArgumentException("ForwardMode Invalid type: " + type);
        }
    }

    /**
     * 通信协议
     */
    public enum ProtocolType {

        MQTT("mqtt"),
        RABBITMQ("rabbitmq"),
        WEBSOCKET("websocket"),
        HTTP("http"),
        /**
         * The key drops the underscore and is lower case, so fromKey("opcua") finds this constant
         * but fromKey("OPC_UA") throws.
         */
        OPC_UA("opcua");

        private final String key;

        ProtocolType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public static ForwardEnums.ProtocolType fromKey(String key) {
            for (ForwardEnums.ProtocolType dataFieldType : ForwardEnums.ProtocolType.values()) {
                if (dataFieldType.getKey().equals(key)) {
                    return dataFieldType;
                }
            }
            throw new IllegalArgumentException("ProtocolType Invalid key: " + key);
        }
    }

    /**
     * 消息接收器状态
     */
    public enum ReceiverStatus {
        INITIALIZING("initializing"),
        RUNNING("running"),
        STOPPED("stopped"),
        ERROR("error");

        private final String key;

        ReceiverStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public static ForwardEnums.ReceiverStatus fromKey(String key) {
            for (ForwardEnums.ReceiverStatus dataFieldType : ForwardEnums.ReceiverStatus.values()) {
                if (dataFieldType.getKey().equals(key)) {
                    return dataFieldType;
                }
            }
            throw new IllegalArgumentException("ReceiverStatus Invalid key: " + key);
        }
    }


    /**
     * 负载数据类型
     */
    public enum PayloadDataType {

        /**
         * Keys in this enum are mixed case, unlike the other enums, and must be passed exactly as
         * written, such as "DataReport".
         */
        DATAREPORT("DataReport","实时流数据"),
        REPORTALARM("ReportAlarm","报警数据"),
        /**
         * The key "write" does not follow the constant name, so fromKey("write") returns
         * WEBSOCKET_WRITE.
         */
        WEBSOCKET_WRITE("write","websocket写入");

        private final String key;
        private final String desc;

        PayloadDataType(String key,String desc) {
            this.key = key;
            this.desc = desc;
        }

        public String getKey() {
            return key;
        }
        public String getDesc() {
            return desc;
        }

        public static ForwardEnums.PayloadDataType fromKey(String key) {
            for (ForwardEnums.PayloadDataType dataFieldType : ForwardEnums.PayloadDataType.values()) {
                if (dataFieldType.getKey().equals(key)) {
                    return dataFieldType;
                }
            }
            throw new IllegalArgumentException("PayloadDataType Invalid key: " + key);
        }
    }

}
