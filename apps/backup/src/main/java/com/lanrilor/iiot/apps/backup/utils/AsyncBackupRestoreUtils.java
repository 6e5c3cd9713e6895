/*
 * Provides create, search, update and delete helpers for two models, restore instances and restore
 * records, plus a paged sum of one restore's record counts. Each method gets its own Meta from
 * CommonUtils, resolves the model's RecordSet through it, and destroys the Meta in a finally
 * block, so calls share no state and an exception still releases the Meta. Write helpers flush and
 * then commit before returning, while searches do neither. Filters, property lists, limits,
 * offsets and order strings are passed straight to RecordSet, so their meaning is the engine's.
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

public class AsyncBackupRestoreUtils {
    /**
     * Inserts every map in valuesList as a new instance row, with one flush and one commit
     * covering the whole list.
     */
    public static void doCreateBackupRestoreInstance(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_instance");
            rInstanceRs.create(valuesList);
            // Flush comes before commit so pending changes are written first; if either call
            // throws, the finally still destroys the Meta and no commit happens.
            rInstanceRs.getMeta().flush();
            rInstanceRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Read-only, with no flush or commit; the list is returned from inside try, so the finally
     * that destroys the Meta runs only after search has produced it.
     */
    public static List<Map<String, Object>> doSearchBackupRestoreInstance(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_instance");
            return rInstanceRs.search(filter, properties, limit, offset, order);
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateBackupRestoreInstance(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_instance");
            // Looks up the instance by id and applies values to it; flush and commit run only if
            // this call returns normally.
            rInstanceRs.browse(id).update(values);
            rInstanceRs.getMeta().flush();
            rInstanceRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doDeleteBackupRestoreInstance(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_instance");
            // Deletes every instance the filter matches, passing cascade through unchanged.
            rInstanceRs.deleteByFilter(filter, cascade);
            rInstanceRs.getMeta().flush();
            rInstanceRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doCreateBackupRestoreRecord(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            // Same create, flush, commit sequence as the instance helper above, but against the
            // restore record model.
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_record");
            rRecordRs.create(valuesList);
            rRecordRs.getMeta().flush();
            rRecordRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static List<Map<String, Object>> doSearchBackupRestoreRecord(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_record");
            return rRecordRs.search(filter, properties, limit, offset, order);
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateBackupRestoreRecord(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_record");
            rRecordRs.browse(id).update(values);
            rRecordRs.getMeta().flush();
            rRecordRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doDeleteBackupRestoreRecord(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_record");
            rRecordRs.deleteByFilter(filter, cascade);
            rRecordRs.getMeta().flush();
            rRecordRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Totals data_pre_restore_cnt and data_restore_cnt over all records whose instance_id equals
     * rInstanceId, returned in that order; with no matching records both totals are 0.
     */
    public static Tuple<Long, Long> doSumBackupRestoreRecordStats(String rInstanceId) {
        Meta meta = null;
        List<Map<String, Object>> rRecordList = null;

        long dataPreRestoreCnt = 0;
        long dataRestoreCnt = 0;
        // Reads in pages of 10000, and each page opens and destroys its own Meta, so no single
        // Meta is held for the whole scan.
        int limit = 10000;
        int offset = 0;
        do {
            try {
                meta = CommonUtils.createMeta();
                RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_record");
                // Fetches only the two count columns, ordered by id so that successive offsets
                // step through one fixed sequence of rows.
                rRecordList = rRecordRs.search(Filter.equal("instance_id", rInstanceId),
                                               Arrays.asList("data_pre_restore_cnt", "data_restore_cnt"),
                                               limit, offset, "id");

                if (CollectionUtils.isNotEmpty(rRecordList)) {
                    for (Map<String, Object> rRecordMap : rRecordList) {
                        // getLongValue yields 0 for a missing or null count, so such a row adds
                        // nothing to either total.
                        dataPreRestoreCnt += MapUtils.getLongValue(rRecordMap, "data_pre_restore_cnt");
                        dataRestoreCnt += MapUtils.getLongValue(rRecordMap, "data_restore_cnt");
                    }
                }
            }
            finally {
                CommonUtils.destroyMeta(meta);
            }
            // The loop ends only after a page comes back empty: for 25,000 records, offsets 0,
            // 10000 and 20000 return 10000, 10000 and 5000 rows, offset 30000 returns none, so
            // four queries run.
            offset += limit;
        } while (CollectionUtils.isNotEmpty(rRecordList));
        return new Tuple<>(dataPreRestoreCnt, dataRestoreCnt);
    }
}
