/*
 * Offers the same set of helpers for the backup side: create, search, update and delete on backup
 * instances and backup records, and a paged total of one backup's record counts. Every helper is
 * self-contained: it creates a Meta through CommonUtils, looks up the model's RecordSet by name,
 * does one operation and destroys the Meta in finally, whether or not the operation threw. Writes
 * end with flush followed by commit, and searches return the RecordSet result without committing
 * anything. Nothing is cached between calls, so the helpers can be called in any order.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class AsyncBackupUtils {
    /**
     * Creates one backup instance row per map in valuesList, then flushes and commits once for the
     * whole batch.
     */
    public static void doCreateBackupInstance(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            bInstanceRs.create(valuesList);
            bInstanceRs.getMeta().flush();
            bInstanceRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Returns whatever RecordSet.search yields for the given filter, columns, limit, offset and
     * order; nothing is written, so there is no flush or commit.
     */
    public static List<Map<String, Object>> doSearchBackupInstance(Filter filter,
                                                                   List<String> properties,
                                                                   Integer limit,
                                                                   Integer offset,
                                                                   String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            return bInstanceRs.search(filter, properties, limit, offset, order);
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateBackupInstance(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            // Finds the instance by id and applies values; if this throws, the flush and commit
            // below are skipped and only the Meta cleanup runs.
            bInstanceRs.browse(id).update(values);
            bInstanceRs.getMeta().flush();
            bInstanceRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doDeleteBackupInstance(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            // Removes all instances matching the filter, with cascade handed to deleteByFilter
            // unchanged, then flushes and commits.
            bInstanceRs.deleteByFilter(filter, cascade);
            bInstanceRs.getMeta().flush();
            bInstanceRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doCreateBackupRecord(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            // Record helpers mirror the instance ones exactly, differing only in the model name
            // iiot_data_backup_record.
            bRecordRs.create(valuesList);
            bRecordRs.getMeta().flush();
            bRecordRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static List<Map<String, Object>> doSearchBackupRecord(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            return bRecordRs.search(filter, properties, limit, offset, order);
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateBackupRecord(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            bRecordRs.browse(id).update(values);
            bRecordRs.getMeta().flush();
            bRecordRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doDeleteBackupRecord(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            bRecordRs.deleteByFilter(filter, cascade);
            bRecordRs.getMeta().flush();
            bRecordRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Adds up data_pre_backup_cnt and data_backup_cnt across every backup record whose instance_id
     * equals bInstanceId and returns them as a pair in that order; both start at 0 and stay 0 if
     * nothing matches.
     */
    public static Tuple<Long, Long> doSumBackupRecordStats(String bInstanceId) {
        Meta meta = null;
        List<Map<String, Object>> bRecordList = null;

        long dataPreBackupCnt = 0;
        long dataBackupCnt = 0;
        // Page size for the scan; a new Meta is created and destroyed for every page rather than
        // once for the whole loop.
        int limit = 10000;
        int offset = 0;
        do {
            try {
                meta = CommonUtils.createMeta();
                RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
                // Only the two counters are requested, sorted by id so each offset continues the
                // same ordering as the previous page.
                bRecordList = bRecordRs.search(Filter.equal("instance_id", bInstanceId),
                                               Arrays.asList("data_pre_backup_cnt", "data_backup_cnt"),
                                               limit, offset, "id");

                if (CollectionUtils.isNotEmpty(bRecordList)) {
                    for (Map<String, Object> bRecordMap : bRecordList) {
                        // A record whose count is absent or null contributes 0 here, because
                        // getLongValue falls back to 0.
                        dataPreBackupCnt += MapUtils.getLongValue(bRecordMap, "data_pre_backup_cnt");
                        dataBackupCnt += MapUtils.getLongValue(bRecordMap, "data_backup_cnt");
                    }
                }
            }
            finally {
                CommonUtils.destroyMeta(meta);
            }
            // Termination needs one empty page: with 10,000 records exactly, offset 0 returns a
            // full page, offset 10000 returns none, and the loop stops after two queries.
            offset += limit;
        } while (CollectionUtils.isNotEmpty(bRecordList));
        return new Tuple<>(dataPreBackupCnt, dataBackupCnt);
    }
}
