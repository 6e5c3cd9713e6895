/*
 * Gives create, search, update and delete access to two stored models for archive restores:
 * restore instances and restore records. Every method follows the same sequence: create a Meta
 * through CommonUtils, resolve the model's RecordSet from it, run one operation, and destroy the
 * Meta in finally so it is released even when the operation throws. Calls share no state and need
 * no set order. doSumArchiveRestoreRecordStats repeats that sequence page by page to add up the
 * restore counters of every record belonging to a single restore instance.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class AsyncArchiveRestoreUtils {

    /**
     * Creates one restore instance row per map in valuesList, all in a single create call.
     */
    public static void doCreateArchiveRestoreInstance(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            rInstanceRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Passes filter, property list, limit, offset and order straight to search and returns its
     * rows; callers needing more rows than one page must page themselves.
     */
    public static List<Map<String, Object>> doSearchArchiveRestoreInstance(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            return rInstanceRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Finds the one restore instance with this id through browse and applies the given field
     * values to it.
     */
    public static void doUpdateArchiveRestoreInstance(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            rInstanceRs.browse(id).update(values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Deletes every restore instance that matches the filter; cascade is forwarded to
     * deleteByFilter untouched.
     */
    public static void doDeleteArchiveRestoreInstance(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            rInstanceRs.deleteByFilter(filter, cascade);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Inserts one restore record row for each map in valuesList.
     */
    public static void doCreateArchiveRestoreRecord(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
            rRecordRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Returns restore record rows chosen by the filter, with limit, offset and order forwarded as
     * given.
     */
    public static List<Map<String, Object>> doSearchArchiveRestoreRecord(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
            return rRecordRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Applies values to the single restore record found by browse with this id.
     */
    public static void doUpdateArchiveRestoreRecord(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
            rRecordRs.browse(id).update(values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Removes all restore records that match the filter, forwarding cascade unchanged.
     */
    public static void doDeleteArchiveRestoreRecord(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
            rRecordRs.deleteByFilter(filter, cascade);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Totals data_pre_restore_cnt and data_restore_cnt over every record whose instance_id is
     * rInstanceId, returned in that order as a pair of longs.
     */
    public static Tuple<Long, Long> doSumArchiveRestoreRecordStats(String rInstanceId) {
        Meta meta = null;
        List<Map<String, Object>> rRecordList = null;
        long dataPreRestoreCnt = 0, dataRestoreCnt = 0;
        // Each search fetches at most 10000 rows, and the same figure is added to the offset after
        // each page.
        final int limit = 10000;
        int offset = 0;
        // Page through the instance's records until an empty page, summing both counters
        do {
            try {
                // Each page opens and closes its own Meta, so none stays open between searches.
                meta = CommonUtils.createMeta();
                final RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
                // Ordering by create_date keeps page boundaries consistent from one offset to the
                // next, and only the two counters are requested to keep the rows small.
                rRecordList = rRecordRs.search(Filter.equal("instance_id", rInstanceId), Arrays.asList("data_pre_restore_cnt", "data_restore_cnt"), limit, offset, "create_date");
                if (CollectionUtils.isNotEmpty(rRecordList)) {
                    for (Map<String, Object> rRecordMap : rRecordList) {
                        // A missing or null counter reads as 0 through getLongValue and leaves the
                        // sum unchanged.
                        dataPreRestoreCnt += MapUtils.getLongValue(rRecordMap, "data_pre_restore_cnt");
                        dataRestoreCnt += MapUtils.getLongValue(rRecordMap, "data_restore_cnt");
                    }
                }
            } finally {
                CommonUtils.destroyMeta(meta);
            }
            // For 12000 matching records the offsets run 0 (10000 rows), 10000 (2000 rows), then
            // 20000, which is empty and stops the loop after three searches.
            offset += limit;
        } while (CollectionUtils.isNotEmpty(rRecordList));

        return new Tuple(dataPreRestoreCnt, dataRestoreCnt);
    }

}
