/*
 * Runs the first backup of one source table within a backup instance. It inserts a new PENDING
 * record for that table, then with a TDengine executor counts rows, creates the target database,
 * creates the target table and syncs data in that fixed order. Before each step the record's
 * status is set to that step's failure value, so a run that stops or fails leaves a status from
 * which DataBackupRetrySubTask can resume. Totals go into two counters shared across the
 * instance's sub-tasks and are written to the instance row. One Meta per run backs both record
 * sets and is closed in finally.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.SourceType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataBackupSubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupSubTask.class);

    /**
     * The instance row; it supplies the ids and the source and target settings that are copied
     * into the new record.
     */
    private final Map<String, Object> bInstance;
    /**
     * The database, super table and table this sub-task backs up; they replace the matching
     * entries of the instance's source_configuration in the record.
     */
    private final String dsDatabase;
    private final String dsStable;
    private final String dsTable;
    /**
     * Shared with other sub-tasks of the same instance; each holds a running total that is written
     * back to the instance row after every add.
     */
    private final AtomicLong atomicDataPreBackupCnt;
    private final AtomicLong atomicDataBackupCnt;

    public DataBackupSubTask(Map<String, Object> bInstance,
                             String dsDatabase, String dsStable, String dsTable,
                             AtomicLong atomicDataPreBackupCnt, AtomicLong atomicDataBackupCnt) {
        this.bInstance = bInstance;
        this.dsDatabase = dsDatabase;
        this.dsStable = dsStable;
        this.dsTable = dsTable;
        this.atomicDataPreBackupCnt = atomicDataPreBackupCnt;
        this.atomicDataBackupCnt = atomicDataBackupCnt;
    }

    @Override
    public void run() {
        // #1. 初始化环境
        final String pjTaskId = MapUtils.getString(bInstance, "pj_task_id");
        final String pjInstanceId = MapUtils.getString(bInstance, "pj_instance_id");
        final String taskId = MapUtils.getString(bInstance, "task_id");
        final String bInstanceId = MapUtils.getString(bInstance, "id");
        // getIntValue yields 0 when source_type is absent, so SourceType.of then receives 0.
        final SourceType srcType = SourceType.of(MapUtils.getIntValue(bInstance, "source_type"));
        final Map<String, Object> srcConfigs = MapUtils.getMap(bInstance, "source_configuration");

        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            // #1. 备份记录初始化
            final Map<String, Object> srcConfigsCopy = new HashMap<>(srcConfigs);
            srcConfigsCopy.remove("objects");
            srcConfigsCopy.put("database", dsDatabase);
            srcConfigsCopy.put("stable", dsStable);
            srcConfigsCopy.put("table", dsTable);
            // Creates exactly one row. start_time and both counts are set here, so later status
            // updates only set end_time.
            RecordSet bRecordRecordSet = bRecordRs.create(new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("pj_task_id", pjTaskId);
                    put("pj_instance_id", pjInstanceId);
                    put("task_id", taskId);
                    put("instance_id", bInstanceId);
                    put("source_database", dsDatabase);
                    put("source_table", dsTable);
                    // 源端数据信息映射
                    put("source_type", MapUtils.getIntValue(bInstance, "source_type"));
                    put("source_configuration", srcConfigsCopy);
                    put("source_strategy_type", MapUtils.getIntValue(bInstance, "source_strategy_type"));
                    put("source_strategy_configuration", MapUtils.getMap(bInstance, "source_strategy_configuration"));
                    // 目标端数据信息映射
                    put("target_type", MapUtils.getIntValue(bInstance, "target_type"));
                    put("target_configuration", MapUtils.getMap(bInstance, "target_configuration"));
                    put("target_strategy_type", MapUtils.getIntValue(bInstance, "target_strategy_type"));
                    put("target_strategy_configuration", MapUtils.getMap(bInstance, "target_strategy_configuration"));
                    // 常规信息
                    put("start_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.PENDING.getV());
                    put("data_pre_backup_cnt", 0);
                    put("data_backup_cnt", 0);
                }});
            }});
            String bRecordId = bRecordRecordSet.getId();
            // Reads the new row back by its id with all fields, and the executor is built from
            // this stored row. get(0) relies on the search finding the row just created.
            List<Map<String, Object>> rRecordList = bRecordRs.search(Filter.equal("id", bRecordId), Collections.singletonList("*"), 1, 0, "");
            Map<String, Object> bRecord = rRecordList.get(0);

            // #2. 按源端数据源类型创建执行器
            IBackupTaskExecutor executor = null;
            // Here the type check is inside the try. An unsupported type therefore leaves the new
            // record in PENDING, flags meta as errored and still runs cleanup.
            if (srcType.equals(SourceType.TDENGINE)) {
                executor = new TDengineBackupTaskExecutor(bRecord);
            } else {
                throw new DataBackupException(String.format("\u7cfb\u7edf\u6682\u672a\u652f\u6301\u6e90\u7aef\u6570\u636e\u6e90\u7c7b\u578b:\u3010%s\u3011", srcType.getL1()));
            }

            // #3. 前置统计数据量
            long dataPreBackupCnt;
            try {
                dataPreBackupCnt = executor.dataCount();
                // 根据前置统计结果评估:是否需要备份
                if (dataPreBackupCnt <= 0) {
                    bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.SUCCEED.getV());
                    }});
                    LOGGER.info("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010{}\u3011\u5907\u4efd\u5b9e\u4f8b\u3010{}\u3011\u9488\u5bf9\u8868\u3010{}.{}\u3011\u7edf\u6570\u6570\u636e\u91cf:\u30100\u3011", taskId, bInstanceId, dsDatabase, dsTable);
                    return;
                }
                long finalDataPreBackupCnt = dataPreBackupCnt;
                // Marking CREATE_DB_FAILED before dbCreate means a run that stops here can be
                // resumed at database creation without recounting.
                bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                    put("status", RecordStatus.CREATE_DB_FAILED.getV());
                    put("data_pre_backup_cnt", finalDataPreBackupCnt);
                }});
                // The instance row gets the running sum read right after the add. For example, 100
                // from this table and 50 from another sub-task give 150.
                atomicDataPreBackupCnt.addAndGet(finalDataPreBackupCnt);
                bInstanceRs.browse(bInstanceId).update(new HashMap<String, Object>() {{
                    put("data_pre_backup_cnt", atomicDataPreBackupCnt.get());
                }});

            } catch (Exception e) {
                // The status records the step that failed, and the cause is wrapped in
                // DataBackupException; start_time keeps the value set at creation.
                bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.COUNT_FAILED.getV());
                }});
                String message = String.format("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010%s\u3011\u5907\u4efd\u5b9e\u4f8b\u3010%s\u3011\u9488\u5bf9\u8868\u3010%s.%s\u3011\u7edf\u6570\u5931\u8d25", taskId, bInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }

            // #4. 建库
            try {
                executor.dbCreate();
                bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                    put("status", RecordStatus.CREATE_TAB_FAILED.getV());
                }});
            } catch (Exception e) {
                bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.CREATE_DB_FAILED.getV());
                }});
                String message = String.format("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010%s\u3011\u5907\u4efd\u5b9e\u4f8b\u3010%s\u3011\u9488\u5bf9\u8868\u3010%s.%s\u3011\u5efa\u5e93\u5931\u8d25", taskId, bInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }

            // #5. 建表
            long dataBackupCnt;
            try {
                executor.tabCreate();
                bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                    put("status", RecordStatus.SYNC_FAILED.getV());
                }});
                // This assignment, together with the one in the sync step, makes dataBackupCnt not
                // effectively final, which is why finalDataBackupCnt copies it for the anonymous
                // map.
                dataBackupCnt = 0L;
            } catch (Exception e) {
                bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.CREATE_TAB_FAILED.getV());
                }});
                String message = String.format("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010%s\u3011\u5907\u4efd\u5b9e\u4f8b\u3010%s\u3011\u9488\u5bf9\u8868\u3010%s.%s\u3011\u5efa\u8868\u5931\u8d25", taskId, bInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }

            // #6. 实际备份
            try {
                // The value dataBackup returns becomes data_backup_cnt on the record and is then
                // added to the shared backup total.
                dataBackupCnt = executor.dataBackup();
                long finalDataBackupCnt = dataBackupCnt;
                bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.SUCCEED.getV());
                    put("data_backup_cnt", finalDataBackupCnt);
                }});
            } catch (Exception e) {
                bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.SYNC_FAILED.getV());
                }});
                String message = String.format("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010%s\u3011\u5907\u4efd\u5b9e\u4f8b\u3010%s\u3011\u9488\u5bf9\u8868\u3010%s.%s\u3011\u540c\u6b65\u5931\u8d25", taskId, bInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }
            // Only reached after a successful sync; every failure path above throws first.
            atomicDataBackupCnt.addAndGet(dataBackupCnt);
            bInstanceRs.browse(bInstanceId).update(new HashMap<String, Object>() {{
                put("data_backup_cnt", atomicDataBackupCnt.get());
            }});
        } catch (Exception e) {
            // meta is null only if createMeta threw; otherwise it is flagged as errored before the
            // exception is rethrown to the caller.
            if (!Objects.isNull(meta)) {
                meta.setError(true);
            }
            throw e;
        } finally {
            // Runs on success, early return and failure alike once meta exists; the order is
            // flush, close, then BaseContextHandler.remove.
            if (!Objects.isNull(meta)) {
                LOGGER.info("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010{}\u3011\u5907\u4efd\u5b9e\u4f8b\u3010{}\u3011\u9488\u5bf9\u8868\u3010{}.{}\u3011\u91ca\u653e\u6570\u636e\u5e93\u8d44\u6e90", taskId, bInstanceId, dsDatabase, dsTable);
                meta.flush();
                meta.close();
                BaseContextHandler.remove();
            }
        }
    }
}
