/*
 * Wraps create, search, update and delete on two stored models, archive instances and archive
 * records. Each call gets its own Meta from CommonUtils, looks up the model's RecordSet through
 * it, and destroys the Meta in a finally block, so the Meta is released whether the operation
 * returns or throws. No Meta or other state is kept between calls, so each method works alone and
 * they can be called in any order. doSumArchiveRecordStats uses the same pattern to total two
 * count fields over every record of one instance.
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

public class AsyncArchiveUtils {

    /**
     * Inserts each map in valuesList as a new instance row through a single create call on the
     * RecordSet.
     */
    public static void doCreateArchiveInstance(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            aInstanceRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Returns the rows exactly as search produced them; limit, offset and order pass through
     * unchanged, so any paging is left to the caller.
     */
    public static List<Map<String, Object>> doSearchArchiveInstance(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            return aInstanceRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Uses browse to address the single row with this id, then writes the given values onto it.
     */
    public static void doUpdateArchiveInstance(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            aInstanceRs.browse(id).update(values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Removes the instance rows that match the filter, passing the cascade flag straight to
     * deleteByFilter.
     */
    public static void doDeleteArchiveInstance(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            aInstanceRs.deleteByFilter(filter, cascade);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Inserts each map in valuesList as a new archive record row in one create call.
     */
    public static void doCreateArchiveRecord(List<Map<String, Object>> valuesList) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            aRecordRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static List<Map<String, Object>> doSearchArchiveRecord(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            return aRecordRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateArchiveRecord(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            aRecordRs.browse(id).update(values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Deletes the record rows matched by the filter, with cascade passed through unchanged.
     */
    public static void doDeleteArchiveRecord(Filter filter, Boolean cascade) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            rRecordRs.deleteByFilter(filter, cascade);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Returns a pair of long sums over all records whose instance_id equals aInstanceId: the
     * pre-archive count first, then the archive count.
     */
    public static Tuple<Long, Long> doSumArchiveRecordStats(String aInstanceId) {
        Meta meta = null;
        List<Map<String, Object>> aRecordList = null;
        long dataPreArchiveCnt = 0, dataArchiveCnt = 0;
        // Each page holds up to 10000 rows, and the offset advances by this amount after every
        // search.
        final int limit = 10000;
        int offset = 0;
        // Page through the instance's records until an empty page, summing both counters
        do {
            try {
                // A fresh Meta is created and destroyed for each page rather than held for the
                // whole scan.
                meta = CommonUtils.createMeta();
                final RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
                // Sorting by create_date gives the pages a fixed order, so successive offsets step
                // through one sequence; only the two count columns are fetched.
                aRecordList = aRecordRs.search(Filter.equal("instance_id", aInstanceId), Arrays.asList("data_pre_archive_cnt", "data_archive_cnt"), limit, offset, "create_date");
                if (CollectionUtils.isNotEmpty(aRecordList)) {
                    for (Map<String, Object> aRecordMap : aRecordList) {
                        // getLongValue yields 0 when a count is absent or null, so such rows add
                        // nothing to the totals.
                        dataPreArchiveCnt += MapUtils.getLongValue(aRecordMap, "data_pre_archive_cnt");
                        dataArchiveCnt += MapUtils.getLongValue(aRecordMap, "data_archive_cnt");
                    }
                }
            } finally {
                CommonUtils.destroyMeta(meta);
            }
            // With 25000 matching records, searches run at offsets 0, 10000 and 20000, returning
            // 10000, 10000 and 5000 rows. A fourth search at 30000 comes back empty and ends the
            // loop, so finishing the scan costs one extra empty query.
            offset += limit;
        } while (CollectionUtils.isNotEmpty(aRecordList));

        return new Tuple(dataPreArchiveCnt, dataArchiveCnt);
    }

}
