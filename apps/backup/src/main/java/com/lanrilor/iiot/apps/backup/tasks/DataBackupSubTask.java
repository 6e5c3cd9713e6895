/*
 * Backs up one table of a backup instance by creating a per-table backup record, counting the data
 * to copy and then copying it, writing each stage's result to that record and the running totals
 * to the instance. The constructor fixes the instance map, the database, stable and table, and two
 * AtomicLong counters shared with the caller; run() then creates the record, marks it RUNNING,
 * reads it back, counts and syncs, in that order. Only TDengine sources are handled through
 * TDengineBackupTaskExecutor, and other types throw DataBackupException. The failure statuses
 * written here, COUNT_FAILED and SYNC_FAILED, are ones DataBackupRetrySubTask resumes from.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.SourceType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupUtils;
import com.lanrilor.iiot.apps.backup.utils.SysConfigUtils;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据备份-子任务
 * */
public class DataBackupSubTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupSubTask.class);

    /**
     * run() reads ids, types and configurations from this map and never writes to it.
     */
    private final Map<String, Object> bInstance;
    private final String dsDatabase;
    private final String dsStable;
    private final String dsTable;
    /**
     * Shared with the caller: each table with a nonzero count adds to it, and the instance is
     * given the sum, not this table's count.
     */
    private final AtomicLong atomicDataPreBackupCnt;
    /**
     * Same sharing, fed by synced counts.
     */
    private final AtomicLong atomicDataBackupCnt;


    /**
     * dsDatabase, dsStable and dsTable pick the single table this subtask backs up from the
     * instance's configuration.
     */
    public DataBackupSubTask(Map<String, Object> bInstance,
                             String dsDatabase,
                             String dsStable,
                             String dsTable,
                             AtomicLong atomicDataPreBackupCnt,
                             AtomicLong atomicDataBackupCnt) {
        this.bInstance = bInstance;
        this.dsDatabase = dsDatabase;
        this.dsStable = dsStable;
        this.dsTable = dsTable;
        this.atomicDataPreBackupCnt = atomicDataPreBackupCnt;
        this.atomicDataBackupCnt = atomicDataBackupCnt;
    }

    @Override
    public void run() {
        final String pjTaskId = MapUtils.getString(bInstance, "pj_task_id");
        final String pjInstanceId = MapUtils.getString(bInstance, "pj_instance_id");

        final String taskId = MapUtils.getString(bInstance, "task_id");
        final String bInstanceId = MapUtils.getString(bInstance, "id");

        final SourceType srcType = SourceType.of(MapUtils.getIntValue(bInstance, "source_type"));
        // If source_configuration is absent, getMap gives null and the copy constructor below
        // throws NullPointerException before any record exists.
        final Map<String, Object> srcConfigs = MapUtils.getMap(bInstance, "source_configuration");
        // The copy leaves the instance map untouched, because other subtasks read it; "objects" is
        // dropped so the record only describes its own table.
        final Map<String, Object> srcConfigsCopy = new HashMap<>(srcConfigs);
        srcConfigsCopy.remove("objects");
        srcConfigsCopy.put("database", dsDatabase);
        srcConfigsCopy.put("stable", dsStable);
        srcConfigsCopy.put("table", dsTable);

        /**
         * 创建备份流水线记录
         */
        final String bRecordId = IdGenerator.nextId();
        // The record starts as PENDING with zero counts, and right after it is moved to RUNNING.
        AsyncBackupUtils.doCreateBackupRecord(new ArrayList<Map<String, Object>>() {{add(new HashMap<String, Object>() {{
            put("id", bRecordId);
            put("pj_task_id", pjTaskId);
            put("pj_instance_id", pjInstanceId);
            put("task_id", taskId);
            put("instance_id", bInstanceId);
            put("source_database", dsDatabase);
            put("source_stable", dsStable);
            put("source_table", dsTable);

            // 源端配置信息
            put("source_type", MapUtils.getIntValue(bInstance, "source_type")); // 备份的源端数据源类型
            put("source_configuration", srcConfigsCopy); // 源端配置信息，仅包含当前库表

            // 源端任务断点策略
            put("source_strategy_type", MapUtils.getIntValue(bInstance, "source_strategy_type")); // 源端备份策略类型
            // The strategy and target maps are put by reference from the instance, unlike
            // source_configuration, which is the per-table copy.
            put("source_strategy_configuration", MapUtils.getMap(bInstance, "source_strategy_configuration")); // 源端断点备份策略配置信息

            // 目标端任务断点策略
            put("target_type", MapUtils.getIntValue(bInstance, "target_type")); // 数据备份目标端类型
            put("target_configuration", MapUtils.getMap(bInstance, "target_configuration")); // 目标端配置信息
            put("target_strategy_type", MapUtils.getIntValue(bInstance, "target_strategy_type")); // 目标端备份策略类型
            put("target_strategy_configuration", MapUtils.getMap(bInstance, "target_strategy_configuration")); // 目标端断点备份策略配置信息

            put("start_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF)); // 开始时间

            put("status", RecordStatus.PENDING.getV()); // 待备份
            // Both counts start at 0 and are filled in by the count and sync stages.
            put("data_pre_backup_cnt", 0); // 作业计划同步的数据量
            put("data_backup_cnt", 0); // 实例备份的数据量
        }});}});

        AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
            put("status", RecordStatus.RUNNING.getV());
        }});

        // The record is read back so the executor is built from the stored record, the same kind
        // of map the retry task uses; this expects the create call to have taken effect, else
        // get(0) throws.
        List<Map<String, Object>> bRecordList = AsyncBackupUtils.doSearchBackupRecord(Filter.equal("id", bRecordId),
                Collections.singletonList("*"), 1, 0, "");
        Map<String, Object> bRecord = bRecordList.get(0);

        IBackupTaskExecutor executor = null;
        if(srcType.equals(SourceType.TDENGINE)) {
            // Built from the read-back record, as DataBackupRetrySubTask builds it from its stored
            // record.
            executor = new TDengineBackupTaskExecutor(bRecord);

            // 读取数据备份期间每次阶段查询的批次大小
            int batchFetchSize = Integer.parseInt("100000");
            // Any failure in the lookup or in parsing, such as a non-numeric value, is logged and
            // leaves the batch size at 100000.
            try {
                final String strBatchFetchSize = SysConfigUtils.getByKeyOrDefaultAsync(
                        "data_backup_task.batch_fetch_size", "100000");
                batchFetchSize = Integer.parseInt(strBatchFetchSize);
            } catch (Exception e) {
                LOGGER.error("数据备份系统配置参数【{}】异常，使用默认值【{}】", "data_backup_task.batch_fetch_size", "100000");
                batchFetchSize = Integer.parseInt("100000");
            }

            // Declared outside both try blocks but only written and read in the sync stage.
            long dataBackupCnt = 0;

            /**
             * 数据量统计
             */
            try {
                // 统计计划备份的数据量，失败时最多重试3次
                long dataPreBackupCnt = 0;
                try {
                    // Up to four count attempts; only the last failure is rethrown and becomes
                    // COUNT_FAILED.
                    dataPreBackupCnt = executor.dataCount();
                } catch (Exception e) {
                    // The rethrow depends on i reaching 2, so with RETRY_COUNT of three or more at
                    // most three retries run; with fewer, all retries can fail and the loop ends
                    // with the count still 0, which then closes the record as SUCCEED.
                    for (int i = 0; i < BackupConstants.RETRY_COUNT; i++) {
                        try {
                            dataPreBackupCnt = executor.dataCount();
                            break;
                        } catch (Exception ex) {
                            LOGGER.error("数据备份任务【{}】备份实例【{}】针对表【{}.{}】统数异常，第【{}】次重试", taskId, bInstanceId, dsDatabase, dsTable, i + 1);
                            if (i == 2) throw ex;
                        }
                    }
                }

                // Nothing to back up: the record closes as SUCCEED and the sync stage is skipped.
                if (dataPreBackupCnt <= 0L)  {
                    // 计划备份数量为0，直接结束流程
                    AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.SUCCEED.getV());
                    }});

                    LOGGER.info("数据备份任务【{}】备份实例【{}】针对表【{}.{}】统数数据量:【0】", taskId, bInstanceId, dsDatabase, dsTable);

                    return;
                }

                // 更新备份任务：作业计划备份数量
                final long finalDataPreBackupCnt = dataPreBackupCnt;
                AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                    // SYNC_FAILED is stored before syncing so an interrupted run resumes at the
                    // sync stage on retry.
                    put("status", RecordStatus.SYNC_FAILED.getV());
                    put("data_pre_backup_cnt", finalDataPreBackupCnt);
                }});

                // 更新备份实例：作业计划备份总量
                atomicDataPreBackupCnt.addAndGet(finalDataPreBackupCnt);
                // The instance gets the shared total read back after adding, e.g. two tables
                // counting 300 and 500 on the same counter show 800 once both have added.
                AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                    put("data_pre_backup_cnt", atomicDataPreBackupCnt.get());
                }});
            } catch (Exception e) {
                // This catch also covers a failing record or instance update inside the try, so a
                // count that succeeded but whose write failed is still stored as COUNT_FAILED.
                AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.COUNT_FAILED.getV());
                }});

                final String message = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】统数失败", taskId, bInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }


            /**
             * 数据备份
             */
            try {
                try {
                    // Up to four sync attempts; a retry starts the whole table again at the same
                    // batch size.
                    dataBackupCnt = executor.dataBackup(batchFetchSize);
                } catch (Exception e) {
                    for (int i = 0; i < BackupConstants.RETRY_COUNT; i++) {
                        try {
                            dataBackupCnt = executor.dataBackup(batchFetchSize);
                            break;
                        } catch (Exception ex) {
                            LOGGER.error("数据备份任务【{}】备份实例【{}】针对表【{}.{}】同步异常，第【{}】次重试", taskId, bInstanceId, dsDatabase, dsTable, i + 1);
                            if (i == 2) throw ex;
                        }
                    }
                }

                // 更新备份任务：实例备份量成功
                final long finalDataBackupCnt = dataBackupCnt;
                // The record stores this table's own synced count while the instance gets the
                // shared total, e.g. tables syncing 200 and 700 leave records of 200 and 700 and
                // an instance value of 900 once both have added.
                AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.SUCCEED.getV());
                    put("data_backup_cnt", finalDataBackupCnt);
                }});

                // 更新备份实例：实例备份量
                atomicDataBackupCnt.addAndGet(finalDataBackupCnt);
                AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                    put("data_backup_cnt", atomicDataBackupCnt.get());
                }});
            } catch (Exception e) {
                // 更新备份任务：实例备份量失败
                AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                    // Also reached when either update above throws, so a record already written as
                    // SUCCEED can be rewritten as SYNC_FAILED.
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.SYNC_FAILED.getV());
                }});

                String message = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】同步失败", taskId, bInstanceId, dsDatabase, dsTable);
                // This update only touches end_time and status, so the data_pre_backup_cnt stored
                // after counting stays on the failed record.
                throw new DataBackupException(message, e);
            }
        } else  throw new DataBackupException(String.format("系统暂未支持源端数据源类型:【%s】", srcType.getL1()));
    }

}
