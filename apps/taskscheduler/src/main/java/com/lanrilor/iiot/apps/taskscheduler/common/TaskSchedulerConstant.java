/*
 * Holds thread-pool naming and keep-alive constants, a message key name, and three mutable static
 * strings set at runtime, such as the replica name written during startup.
 */
package com.lanrilor.iiot.apps.taskscheduler.common;

public class TaskSchedulerConstant {

    public static final String GLOBAL_POOL_NAME = "iiot_thread";

    public static final String THREAD_NUMBER_PATTERN = "-%d";

    public static final long THREAD_ALIVE_SECOND = 101;

    public static final String BROWSE_IDS = "browseIds";

    public static String DEPLOYMENT;

    public static String CURRENT_SERVICE_NAME;

    public static String CURRENT_REPLICA_NAME;
}
