/*
 * Wraps create, search, update and delete calls on the archive instance and archive record models,
 * along with a paged sum of record counts and a reset of unfinished archive and restore instances
 * to failed. Each method gets a Meta from CommonUtils, resolves the model's RecordSet from it,
 * works only through that RecordSet and destroys the Meta in a finally block. No Meta outlives a
 * call, and callers need no setup or call order. The stats sum repeats this once per page.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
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

public class AsyncArchiveUtils {

    /** 归档实例 */
    public static void doCreateArchiveInstance(List<Map<String, Object>> valuesList) {
        // Meta starts null so the finally block can still run if createMeta throws, in which case
        // destroyMeta receives null. The whole list is handed to a single create call.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");

            aInstanceRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static List<Map<String, Object>> doSearchArchiveInstance(
            Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The search result is computed before the finally block destroys the Meta, and limit,
        // offset and order are passed through unchanged.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");

            return aInstanceRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateArchiveInstance(String id, Map<String, Object> values) {
        // browse selects the single record with this id, and update applies the given field values
        // to it.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");

            aInstanceRs.browse(id).update(values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doDeleteArchiveInstance(Filter filter, Boolean cascade) {
        // Every instance matching the filter is deleted, and cascade is forwarded to
        // deleteByFilter as given.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");

            aInstanceRs.deleteByFilter(filter, cascade);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /** 归档记录 */
    public static void doCreateArchiveRecord(List<Map<String, Object>> valuesList) {
        // Same pattern as the instance create, but against the archive record model.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");

            aRecordRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static List<Map<String, Object>> doSearchArchiveRecord(
            Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Same pass-through search as for instances, run on the archive record model.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");

            return aRecordRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateArchiveRecord(String id, Map<String, Object> values) {
        // Updates one archive record by id, in the same way as the instance update.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");

            aRecordRs.browse(id).update(values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doDeleteArchiveRecord(Filter filter, Boolean cascade) {
        // Deletes archive records matching the filter, with cascade forwarded unchanged.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");

            rRecordRs.deleteByFilter(filter, cascade);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /** 统计归档记录 */
    public static Tuple<Long, Long> doSumArchiveRecordStats(String aInstanceId) {
        // Adds up data_pre_archive_cnt and data_archive_cnt over all records of one instance. It
        // reads pages of 10000 ordered by create_date and opens a fresh Meta for each page.
        Meta meta = null;
        List<Map<String, Object>> aRecordList;
        long dataPreArchiveCnt = 0L;
        long dataArchiveCnt = 0L;
        int limit = 10000;
        int offset = 0;

        // The loop stops only after a page comes back empty. For 25,000 records it queries offsets
        // 0, 10000, 20000 and 30000, and the last returns nothing.
        do {
            try {
                meta = CommonUtils.createMeta();
                RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");

                aRecordList = aRecordRs.search(
                        Filter.equal("instance_id", aInstanceId),
                        Arrays.asList("data_pre_archive_cnt", "data_archive_cnt"),
                        limit, offset, "create_date");
                if (CollectionUtils.isNotEmpty(aRecordList)) {
                    for (Map<String, Object> aRecordMap : aRecordList) {
                        // getLongValue yields 0 for a missing or non-numeric count, so such a
                        // record adds nothing to either total.
                        dataPreArchiveCnt += MapUtils.getLongValue(aRecordMap, "data_pre_archive_cnt");
                        dataArchiveCnt += MapUtils.getLongValue(aRecordMap, "data_archive_cnt");
                    }
                }
            } finally {
                CommonUtils.destroyMeta(meta);
            }

            offset += limit;
        } while (CollectionUtils.isNotEmpty(aRecordList));

        // The first tuple element is the pre-archive total and the second is the archived total.
        return new Tuple<>(dataPreArchiveCnt, dataArchiveCnt);
    }

    /** 将未完成的归档实例修改为失败 */
    public static void doUpdateArchiveInstanceStatus() {
        // Finds instances whose status is pending, running or retrying, at most 10000 per call,
        // and sets each one to failed through the same Meta used for the search.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");

            List<Map<String, Object>> aInstanceList = aInstanceRs.search(Filter.OR(
                    Filter.equal("status", InstanceStatus.PENDING.getV()),
                    Filter.equal("status", InstanceStatus.RUNNING.getV()),
                    Filter.equal("status", InstanceStatus.RETRYING.getV())), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(aInstanceList)) {
                // Collecting the ids into a set means a repeated id is updated only once.
                Set<String> aInstanceIds = aInstanceList.stream()
                        .map(map -> MapUtils.getString(map, "id"))
                        .collect(Collectors.toSet());

                for (String aInstanceId : aInstanceIds) {
                    // Each instance gets its own update call carrying only the status field.
                    aInstanceRs.browse(aInstanceId).update(new HashMap<String, Object>() {{
                        put("status", InstanceStatus.FAILED.getV());
                    }});
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /** 将未完成的恢复实例修改为失败 */
    public static void doUpdateRestoreInstanceStatus() {
        // Same reset as for archive instances, applied to the restore instance model with the same
        // three unfinished statuses and the same 10000-row cap.
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");

            List<Map<String, Object>> rInstanceList = rInstanceRs.search(Filter.OR(
                    Filter.equal("status", InstanceStatus.PENDING.getV()),
                    Filter.equal("status", InstanceStatus.RUNNING.getV()),
                    Filter.equal("status", InstanceStatus.RETRYING.getV())), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(rInstanceList)) {
                Set<String> rInstanceIds = rInstanceList.stream()
                    .map(map -> MapUtils.getString(map, "id"))
                    .collect(Collectors.toSet());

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
