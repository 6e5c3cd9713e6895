/*
 * Offers a search and an update on the stored archive tasks. Each call opens its own Meta through
 * CommonUtils, fetches the task RecordSet, and destroys the Meta in a finally block whatever the
 * outcome.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

public class AsyncTaskUtils {

    /**
     * Returns the task rows chosen by the filter, forwarding properties, limit, offset and order
     * unchanged.
     */
    public static List<Map<String, Object>> doSearchArchiveTask(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aTaskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            return aTaskRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateArchiveTask(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            final RecordSet aTaskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            // Unlike the instance and record updaters, this passes the values to the model method
            // updateTask through call instead of writing fields with update, so the behaviour of
            // that method applies here.
            aTaskRs.browse(id).call("updateTask", values);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

}
