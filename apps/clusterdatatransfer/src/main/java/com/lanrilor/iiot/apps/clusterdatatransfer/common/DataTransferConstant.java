/*
 * Process-wide mutable settings: two RecordSet handles and two int limits, all public static and
 * non-final, so any code can change them at runtime.
 */
package com.lanrilor.iiot.apps.clusterdatatransfer.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class DataTransferConstant {

    /**
     * Both handles stay null until Startup.startUp assigns them from its RecordSet metadata.
     */
    public static class Rs{
        /**
         * 集群通知RecordSet
         */
        public static RecordSet RS_CLUSTER_NOTIFY;

        /**
         * 任务
         */
        public static RecordSet RS_TASK;
    }


    //要传输的节点等待超时时间
    public static int TRANSFER_TIMEOUT = 600;

    //每次传输数据最大行数,默认1000行
    public static int TRANSFER_DATA_MAX_COUNT_PRE = 1000;

}
