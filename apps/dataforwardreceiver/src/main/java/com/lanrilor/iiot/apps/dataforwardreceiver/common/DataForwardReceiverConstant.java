/*
 * Constants for the receiver app: the consumer message wait in milliseconds, two non-final static
 * strings that start as null, and Redis channel keys.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.common;

public class DataForwardReceiverConstant {

    //consumer 消息等待时长
    public static final long CONSUMER_MESSAGE_PROCESSING_TIMEOUT_MS = 100;

    public static String DEPLOYMENT;
    public static String CURRENT_REPLICA_NAME;

    public static class RedisKey{
        public static final String CONFIG_DATA_UPDATE_CHANNEL = "iiot:queue:data:config_update";
        public static final String REPLICA_START_CHANNEN = "iiot:queue:data:replica_start";

    }
}
