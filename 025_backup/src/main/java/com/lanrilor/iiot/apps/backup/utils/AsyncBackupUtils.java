/*
 * Thin data-access helpers for the backup instance, backup record and restore instance models.
 * Each operation opens a Meta, resolves a RecordSet by model name, runs one create, search, update
 * or delete, and releases the Meta in a finally block, so no Meta outlives the call and a failing
 * operation still frees it. Callers pass filters, property lists and paging straight through to
 * the RecordSet. Beyond plain CRUD, one method totals record counters page by page and two others
 * mark unfinished instances as FAILED.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.iiot.apps.backup.common.InstanceStatus;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class AsyncBackupUtils {

    /* ******************************************************** backup_instance ******************************************************** */

    public static void doCreateBackupInstance(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            // Inserts every map in valuesList through a single create call; each map holds the
            // field values of one new instance row.
            bInstanceRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Returns matching instance rows as maps holding the requested properties; limit, offset and
     * order reach search unchanged, and because the return sits inside try, the Meta is released
     * only after search has finished.
     */
    public static List<Map<String, Object>> doSearchBackupInstance(Filter filter, List<String> properties,
                                                                   Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            return bInstanceRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateBackupInstance(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            // browse(id) selects the row with that id and update applies the given field values to
            // it.
            bInstanceRs.browse(id).update(values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doDeleteBackupInstance(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            // Deletes every instance row matching filter; cascade is handed to deleteByFilter as
            // given.
            bInstanceRs.deleteByFilter(filter, cascade);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /* ******************************************************** backup_record ******************************************************** */

    public static void doCreateBackupRecord(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            // Inserts one backup record row per map in valuesList through a single create call.
            bRecordRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static List<Map<String, Object>> doSearchBackupRecord(Filter filter, List<String> properties,
                                                                 Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            // Returns matching record rows; the Meta is released after search completes, as the
            // return is inside try.
            return bRecordRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateBackupRecord(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            // Selects the record row by id and applies the given field values to it.
            bRecordRs.browse(id).update(values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doDeleteBackupRecord(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            // Deletes every record row matching filter, passing cascade through unchanged.
            bRecordRs.deleteByFilter(filter, cascade);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Totals data_pre_backup_cnt and data_backup_cnt over all backup records of one instance and
     * returns them as a (pre-backup, backed-up) tuple; an instance with no records yields (0, 0).
     */
    public static Tuple<Long, Long> doSumBackupRecordStats(String bInstanceId) {
        Meta meta = null;
        List<Map<String, Object>> bRecordList = null;
        long dataPreBackupCnt = 0l;
        long dataBackupCnt = 0l;
        // Records are read in pages of 10000 ordered by create_date, with a fresh Meta per page,
        // so no single query or Meta holds the whole set.
        int limit = 10000;
        int offset = 0;
        do {
            try {
                meta = CommonUtils.createMeta();
                RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
                bRecordList = bRecordRs.search(Filter.equal("instance_id", bInstanceId), Arrays.asList("data_pre_backup_cnt", "data_backup_cnt"), limit, offset, "create_date");
                if (CollectionUtils.isNotEmpty(bRecordList)) {
                    for (Map<String, Object> bRecordMap : bRecordList) {
                        // MapUtils.getLongValue yields 0 for a missing or null value, so such a
                        // record adds nothing to the totals instead of throwing.
                        dataPreBackupCnt += MapUtils.getLongValue(bRecordMap, "data_pre_backup_cnt");
                        dataBackupCnt += MapUtils.getLongValue(bRecordMap, "data_backup_cnt");
                    }
                }
            } finally {
                CommonUtils.destroyMeta(meta);
            }
            // The loop stops only on an empty page, so a final partial page still costs one more
            // query: for 25000 records the offsets 0, 10000 and 20000 return 10000, 10000 and 5000
            // rows, and offset 30000 returns none and ends the loop.
            offset += limit;
        } while (CollectionUtils.isNotEmpty(bRecordList));

        return new Tuple<>(dataPreBackupCnt, dataBackupCnt);
    }

    /**
     * Marks every backup instance whose status is PENDING, RUNNING or RETRYING as FAILED, using
     * one Meta for the search and all updates. At most 10000 matching instances are handled per
     * call, since the search uses limit 10000 and offset 0.
     */
    public static void doUpdateBackupInstanceStatus() {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            List<Map<String, Object>> bInstanceList = bInstanceRs.search(Filter.OR(Filter.equal("status", InstanceStatus.PENDING.getV()),
                    Filter.equal("status", InstanceStatus.RUNNING.getV()), Filter.equal("status", InstanceStatus.RETRYING.getV())), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(bInstanceList)) {
                // Collecting ids into a Set drops duplicates, so each instance is updated once;
                // every update is a separate call on its own row.
                Set<String> bInstanceIds = bInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());
                for (String bInstanceId : bInstanceIds) {
                    bInstanceRs.browse(bInstanceId).update(new HashMap<String, Object>() {{
                        put("status", InstanceStatus.FAILED.getV());
                    }});
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Runs the same status sweep on the restore instance model, with the same cap of 10000 rows
     * per call.
     */
    public static void doUpdateRestoreInstanceStatus() {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_instance");
            List<Map<String, Object>> rInstanceList = rInstanceRs.search(Filter.OR(Filter.equal("status", InstanceStatus.PENDING.getV()),
                    Filter.equal("status", InstanceStatus.RUNNING.getV()), Filter.equal("status", InstanceStatus.RETRYING.getV())), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(rInstanceList)) {
                Set<String> rInstanceIds = rInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());
                for (String rInstanceId : rInstanceIds) {
                    rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {{
                        put("status", InstanceStatus.FAILED.getV());
                    }});
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

}
