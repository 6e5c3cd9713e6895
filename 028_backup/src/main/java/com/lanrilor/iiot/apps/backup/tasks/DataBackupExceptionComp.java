/*
 * Resubmits backup jobs for single-time tasks that are still marked as backing up when their
 * scheduled execute_time has passed and their newest instance started before that time. run
 * reaches the task model through the instance record set's meta and reads each task's instances
 * with the newest first. When a task qualifies, runBackupTask deletes the job named by
 * backup_job_id, moves execute_time two minutes ahead inside the task map, and builds and submits
 * a new PowerJob request. On success it writes the new job id and the changed schedule back to the
 * task record.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.BackupInstStatus;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.TaskStatus;
import com.lanrilor.iiot.apps.backup.model.DataBackupTask;
import com.lanrilor.iiot.apps.backup.utils.PowerJobUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;

@Model(name = "iiot_data_backup_exception_comp", type = Model.ModelType.Data, displayName = "DataBackupExceptionComp")
public class DataBackupExceptionComp extends BaseModel<DataBackupExceptionComp> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupExceptionComp.class);

    /**
     * Compensation pass over tasks that are still in the backing-up state. For each single-time
     * task that has at least one instance and whose execution time passed with no instance started
     * since, the backup job is submitted again. Any exception stops
     * the whole pass and is only logged.
     */
    public void run() {
        try {
            RecordSet rs = BaseContextHandler.getMeta().get("iiot_data_backup_instance");


            // Reaching the task model through the instance record set's meta keeps both queries on
            // the same metadata context.
            RecordSet taskRecordSet = rs.getMeta().get("iiot_data_backup_task");

            List<Map<String, Object>> taskList = taskRecordSet.search(
                    Filter.AND(
                            Filter.equal("is_delete", "0"),
                            Filter.equal("status", TaskStatus.BACKUPING.getV())
                    ), Collections.singletonList("*"), null, 0, "");

            for (Map<String, Object> task : taskList) {

                if (MapUtils.isEmpty(task)) {
                    continue;
                }

                String taskId = MapUtils.getString(task, "id");

                // Ordered by start_time descending, so index 0 is the newest instance; at most
                // 10000 rows are read per task.
                List<Map<String, Object>> backupInstList = rs.search(
                        Filter.AND(
                                Filter.equal("is_delete", "0"),
                                Filter.equal("task_id", taskId)
                        ),
                        Collections.singletonList("*"),
                        10000, 0,
                        "`start_time` DESC"
                );

                // A task with no instances at all is skipped, so it is never resubmitted by this
                // pass.
                if (backupInstList == null || backupInstList.size() == 0) {
                    continue;
                }

                ScheduleType schedType = ScheduleType.of(MapUtils.getString(task, "schedule_type"));


                if (schedType.equals(ScheduleType.SINGLE_TIME)) {

                    Map<String, Object> schedConfigs = MapUtils.getMap(task, "schedule_configuration");

                    String executeTimeStr = MapUtils.getString(schedConfigs, "execute_time");
                    // execute_time and the instance start_time use different formatters, and a
                    // parse error of either ends the whole pass in the outer catch.
                    LocalDateTime regularExecuteTime = LocalDateTime.parse(executeTimeStr, BackupConstants.DATE_SECOND_DTF);

                    Map<String, Object> lastBackupInst = backupInstList.get(0);
                    String instStartTime = MapUtils.getString(lastBackupInst, "start_time");
                    LocalDateTime lastBackupStartTime = LocalDateTime.parse(instStartTime, BackupConstants.DATE_TIME_DTF);
                    BackupInstStatus lastBackupStatus = BackupInstStatus.of(MapUtils.getIntValue(lastBackupInst, "status"));


                    LocalDateTime now = LocalDateTime.now();


                    // Both comparisons are strict: with execute_time 10:00:00, now 10:05 and the
                    // newest start 09:30, the job is resubmitted; a newest start of 10:00:00 or
                    // 10:01 skips it.
                    if (now.isAfter(regularExecuteTime) && lastBackupStartTime.isBefore(regularExecuteTime)) {
                        runBackupTask(rs, task);
                    }
                }

            }
        } catch (Exception e) {
            LOGGER.error("数据备份任务异常补偿机制发生异常\n", e);
        }
    }

    private void runBackupTask(RecordSet rs, Map<String, Object> task) {

        // The old job is deleted before a new one is saved whenever an id is stored, so the task
        // keeps only the newly created job.
        Long backupJobId = MapUtils.getLong(task, "backup_job_id");
        if (!Objects.isNull(backupJobId)) {
            PowerJobUtils.getClient().deleteJob(backupJobId);
        }

        String taskId = MapUtils.getString(task, "id");

        Map<String, Object> schedConfigs = MapUtils.getMap(task, "schedule_configuration");
        // This edits the schedule_configuration map held inside task, so makeBackupTaskRequest and
        // the later update both see the new time; now 14:30:10 gives 14:32:10.
        schedConfigs.put("execute_time", LocalDateTime.now().plusMinutes(2).format(BackupConstants.DATE_SECOND_DTF));

        SaveJobInfoRequest request = DataBackupTask.makeBackupTaskRequest(rs, task);

        ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);

        // On failure nothing is written back, so the record keeps its earlier backup_job_id and
        // execute_time.
        if (saveRes.isSuccess()) {
            LOGGER.info("【异常补偿机制】提交数据备份任务【{}】到【PowerJobServer】成功, BackupJobID: {}", taskId, saveRes.getData());
            task.put("backup_job_id", saveRes.getData());
            RecordSet taskRecordSet = rs.getMeta().get("iiot_data_backup_task");
            // The whole task map is written, including the changed schedule_configuration and the
            // new backup_job_id.
            taskRecordSet.browse(new String[]{taskId}).update(task);
        } else {
            LOGGER.error("【异常补偿机制】提交数据备份任务【{}】到【PowerJobServer】失败, 详情: {}", taskId, saveRes.getMessage());
        }
    }
}
