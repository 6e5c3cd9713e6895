/*
 * Reads and updates backup tasks on the iiot_data_backup_task model, each call on its own Meta
 * that CommonUtils creates and the finally block destroys.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

public class AsyncTaskUtils {
    public static List<Map<String, Object>> doSearchBackupTask(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bTaskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_task");
            return bTaskRs.search(filter, properties, limit, offset, order);
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateBackupTask(String id, Map<String, Object> values) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bTaskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_task");
            // Unlike the instance and record helpers, the change goes through the model's
            // updateTask call with values instead of a plain update, and is then flushed and
            // committed.
            bTaskRs.browse(id).call("updateTask", values);
            bTaskRs.getMeta().flush();
            bTaskRs.getMeta().commit();
        }
        finally {
            CommonUtils.destroyMeta(meta);
        }
    }
}
