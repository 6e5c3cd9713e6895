/*
 * Two enums each pair a Chinese display description with a string key, and each offers a linear
 * lookup from a stored key back to its constant.
 */
package com.lanrilor.iiot.apps.clusterdatatransfer.common;

public class DataTransferEnums {

    /**
     * 队列类型：历史工况存储队列、实时订阅处理队列
     */
    public enum QueueType{

        HISTORICAL_CONDITION_QUEUE("历史工况存储队列","historicalConditionQueue"),

        REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE("实时订阅处理队列","realTimeSubscriptionProcessingQueue"),
        ;

        /**
         * Only key takes part in getByKey matching; description plays no part in lookup.
         */
        private final String description;
        private final String key;

        QueueType(String description, String key) {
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
         * Scans values() in declaration order; an unknown or null key returns null instead of
         * throwing, so callers must null-check. E.g.
         * getByKey("realTimeSubscriptionProcessingQueue") returns
         * REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.
         */
        public static QueueType getByKey(String key) {
            for (QueueType queueType : QueueType.values()) {
                // The match is exact and case-sensitive, so "HistoricalConditionQueue" would not
                // match.
                if (queueType.getKey().equals(key)) {
                    return queueType;
                }
            }
            return null;
        }

    }

    /**
     * 状态：start:开始; doing:传输中; completed:完成; abnormal:异常; timeout:超时
     */
    public enum Status{

        STATUS_START("开始","start"),

        STATUS_DOING("传输中","doing"),

        STATUS_COMPLETED("完成","completed"),

        STATUS_ABNORMAL("异常","abnormal"),

        STATUS_TIMEOUT("超时","timeout"),
        ;

        private final String description;
        private final String key;

        Status(String description, String key) {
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
         * Same lookup as QueueType.getByKey: "doing" gives STATUS_DOING, while an unmatched key
         * such as "done" gives null.
         */
        public static Status getByKey(String key) {
            for (Status status : Status.values()) {
                if (status.getKey().equals(key)) {
                    return status;
                }
            }
            return null;
        }
    }

}
