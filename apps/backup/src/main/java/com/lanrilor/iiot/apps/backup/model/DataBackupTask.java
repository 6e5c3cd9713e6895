/*
 * Stores data backup task records and keeps each one paired with jobs on a PowerJob scheduler.
 * create and update validate the input, turn a map-valued source configuration into a JSON string,
 * and save a backup job through PowerJobClient. They store the returned job id on the record
 * before handing the values to the parent model, and search turns that string back into a map.
 * start, stop and restore move a task through the TaskStatus states, enabling, disabling, deleting
 * or creating and running the matching scheduler jobs. searchWithStats adds row counts taken from
 * the backup instance and restore instance models, and getDatabaseTables builds a
 * database/super-table tree for choosing what to back up. Every write flushes and commits through
 * the record set's meta after the parent call.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.SourceStrategyType;
import com.lanrilor.iiot.apps.backup.common.SourceType;
import com.lanrilor.iiot.apps.backup.common.TargetType;
import com.lanrilor.iiot.apps.backup.common.TaskStatus;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.iiot.apps.backup.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.backup.utils.TDengineUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;

/**
 * 数据备份任务类
 */
@Model(name = "iiot_data_backup_task",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据备份任务类")
public class DataBackupTask extends BaseModel<DataBackupTask> {
    /**
     * Records scheduler calls that fail without stopping the operation: job deletions in update,
     * delete, stop and restore, and job disabling in stop.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupTask.class);

    /* 基础信息 */
    @Property(displayName = "任务名称", length = 128)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.NotBlank
    @Validate.Unique
    private String name;

    /**
     * Not stored. create reads it as a caller-chosen record id and uses a generated id when it is
     * blank or absent.
     */
    @Property(displayName = "自定义任务ID", length = 128, store = false)
    private String temp_id;

    /**
     * Written as the strings "1" and "0" and read back through CommonUtils.parseBoolean. create
     * fills in "1" when the key is absent, start and restore set "1", and stop sets "0".
     */
    @Property(displayName = "任务是否生效", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "生效", value = "1"), @Option(label = "失效", value = "0")})
    private Boolean is_enable;

    /**
     * Read everywhere by parsing the value as an int and passing it to TaskStatus.of. start
     * requires PENDING, stop rejects PENDING and FINISHED, and restore and delete reject BACKUPING
     * and RESTORING.
     */
    @Property(displayName = "状态", dataType = DataType.SELECTION, defaultValue = "1", length = 10)
    @Selection(values = {@Option(label = "未执行", value = "1"),
            @Option(label = "备份中", value = "2"),
            @Option(label = "恢复中", value = "3"),
            @Option(label = "已结束", value = "4")})
    private String status;

    @Property(displayName = "描述", length = 500)
    private String description;

    /**
     * Id of the scheduler job returned by saveJob in create and update. start enables it, stop
     * disables it, and update and delete remove it.
     */
    @Property(displayName = "PowerJob备份任务ID")
    private Long pj_backup_task_id;

    /**
     * Set when restore saves its job. stop clears it after deleting the job, and update and
     * restore delete any job it names before saving a new one.
     */
    @Property(displayName = "PowerJob恢复任务ID")
    private Long pj_restore_task_id;

    /* 数据源配置 */
    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000", length = 10)
    @Selection(values = {@Option(label = "TDENGINE", value = "1000")})
    private String source_type;

    /**
     * Kept as a JSON string. Incoming maps are passed through CommonUtils.toObjects and then
     * toJsonStr, and search reverses this with toMap and fromObjects. Validation reads it with
     * MapUtils.getMap, so at that point it must still be a map.
     */
    @Property(displayName = "源端数据源配置", dataType = DataType.TEXT)
    private String source_configuration;

    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1", length = 10)
    @Selection(values = {@Option(label = "存量+增量同步", value = "1"),
            @Option(label = "仅增量同步", value = "2")})
    private String source_strategy_type;

    /**
     * Must be a non-empty map only when the strategy type is INCR_SYNC. The other strategy needs
     * no configuration.
     */
    @Property(displayName = "源端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;

    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000", length = 10)
    @Selection(values = {@Option(label = "TDENGINE", value = "1000")})
    private String target_type;

    /**
     * Validation only requires a non-empty map. It is stored as a map, unlike the source
     * configuration.
     */
    @Property(displayName = "终端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> target_configuration;

    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1", length = 10)
    @Selection(values = {@Option(label = "默认", value = "1")})
    private String target_strategy_type;

    @Property(displayName = "终端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> target_strategy_configuration;

    /**
     * Chooses which keys checkScheduleParameters requires in schedule_configuration. stop also
     * uses it to decide whether the task has run out of schedule.
     */
    @Property(displayName = "任务调度类型", dataType = DataType.SELECTION, defaultValue = "1", length = 10)
    @Selection(values = {@Option(label = "单次", value = "1"),
            @Option(label = "每天", value = "2"),
            @Option(label = "每周", value = "3"),
            @Option(label = "每月", value = "4")})
    private String schedule_type;

    /**
     * Keys read by the validator: execute_time for single runs, start_time for the repeating
     * types, and execute_week_day or execute_month_day for weekly and monthly runs.
     */
    @Property(displayName = "任务调度配置", dataType = DataType.MAP)
    private Map<String, Object> schedule_configuration;

    /**
     * Not stored. searchWithStats fills it with five row counts for each returned task.
     */
    @Property(displayName = "统计信息", dataType = DataType.MAP, store = false)
    private Map<String, Object> stats;

    /**
     * Accepts exactly one values map and changes it in place by adding id, status, is_enable and
     * the job id. The same list is then passed to the parent create, so these additions reach the
     * stored record.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList) || valuesList.size() != 1) {
            throw new AppException(String.format("参数【valuesList】长度限制是: %s", 1));
        }
        Map<String, Object> values = valuesList.get(0);

        // Validation runs before source_configuration is converted to a string, because
        // checkSourceParameters expects it as a map.
        checkParameters(rs, values);

        // 未指定自定义任务ID时自动生成
        String tempId = MapUtils.getString(values, "temp_id");
        // The id is written into values so that both the backup job request and the stored record
        // carry the same task id.
        String id = StringUtils.isBlank(tempId) ? IdGenerator.nextId() : tempId;
        values.put("id", id);

        if (!values.containsKey("is_enable")) {
            values.put("is_enable", "1");
        }

        // An enabled task starts out as BACKUPING and a disabled one as PENDING. For example,
        // is_enable "0" gives PENDING, which start later accepts.
        if (CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable"))) {
            values.put("status", TaskStatus.BACKUPING.getV());
        } else {
            values.put("status", TaskStatus.PENDING.getV());
        }

        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");

            // Only a Map is converted. A value that is already a string is stored as it is.
            if (objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = CommonUtils.toObjects((Map) objSrcConfigs);
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        PowerJobClient client = PowerJobUtils.getClient(rs);

        // Without a client the call fails here, before any job is saved or any record is written.
        if (Objects.isNull(client)) throw new AppException("获取【PowerJobClient】失败");

        ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeBackupTaskRequest(values));

        // A failed save throws before the parent create, so no task record exists without a backup
        // job id.
        if (!saveRes.isSuccess())
            throw new AppException(String.format("提交数据备份任务【%s】失败, 详情: %s", id, saveRes.getMessage()));

        values.put("pj_backup_task_id", saveRes.getData());

        // The parent create receives valuesList, whose single map now holds the id, status and job
        // id added above.
        RecordSet rSet = (RecordSet) rs.callSuper(DataBackupTask.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    /**
     * Wraps the parent search so that a stored JSON source configuration comes back as a map
     * whenever that column is requested.
     */
    public List<Map<String, Object>> search(RecordSet rs,
                                            Filter filter,
                                            List<String> properties,
                                            Integer limit,
                                            Integer offset,
                                            String order) {
        // A null filter is replaced by an empty Filter before the parent search.
        if (Objects.isNull(filter)) filter = new Filter();

        // properties must not be null. "*" counts as asking for every column, source_configuration
        // included.
        boolean isContainSrcConfigs = properties.contains("source_configuration") || properties.contains("*");

        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs
                .callSuper(DataBackupTask.class,
                        "search",
                        filter,
                        properties,
                        limit,
                        offset,
                        order);

        for (Map<String, Object> values : valuesList) {
            if (isContainSrcConfigs) {
                Object objSrcConfigs = values.get("source_configuration");

                // Only string values are decoded. For example, a stored JSON text becomes a map
                // through toMap and is then passed through fromObjects, the reverse of the
                // toObjects step used on writes.
                if (objSrcConfigs instanceof String) {
                    Map<String, Object> srcConfigs = CommonUtils.toMap(String.valueOf(objSrcConfigs));
                    values.put("source_configuration", CommonUtils.fromObjects(srcConfigs));
                }
            }
        }
        return valuesList;
    }

    /**
     * Runs a normal search, then makes three count calls for each row, keyed by the task id, to
     * the backup instance and restore instance models.
     */
    @MethodService(name = "searchWithStats", description = "搜索结果捆绑统计信息")
    public List<Map<String, Object>> searchWithStats(final RecordSet rs,
                                                     Filter filter,
                                                     List<String> properties,
                                                     Integer limit,
                                                     Integer offset,
                                                     String order) {
        List<Map<String, Object>> valuesList = rs.search(filter, properties, limit, offset, order);
        RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_backup_instance");
        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_backup_restore_instance");
        for (Map<String, Object> values : valuesList) {
            String taskId = MapUtils.getString(values, "id");
            Map<String, Long> stats = new HashMap<>();

            // Both pending counts are measured against the pre-backup total. For example, total
            // 1000, backed up 600 and restored 250 give wait_backup_data_rows 400 and
            // wait_restore_data_rows 750.
            Long totDataRows = (Long) bInstanceRs.call("getTotDataPreBackupCntByTaskId", taskId);
            Long backupDataRows = (Long) bInstanceRs.call("getTotDataBackupCntByTaskId", taskId);
            stats.put("tot_data_rows", totDataRows);
            stats.put("backup_data_rows", backupDataRows);
            stats.put("wait_backup_data_rows", totDataRows - backupDataRows);

            Long restoreDataRows = (Long) rInstanceRs.call("getTotDataRestoreCntByTaskId", taskId);
            stats.put("restore_data_rows", restoreDataRows);
            stats.put("wait_restore_data_rows", totDataRows - restoreDataRows);

            values.put("stats", stats);
        }

        return valuesList;
    }

    /**
     * Needs exactly one selected record and a non-empty values map. The stored row is loaded first
     * because its status and job ids decide what happens next.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (MapUtils.isEmpty(values) || rs.size() != 1) throw new AppException("请选择数据备份任务");

        String id = rs.getId();
        List<Map<String, Object>> taskList = rs.search(Filter.equal("id", id),
                Collections.singletonList("*"),
                1,
                0,
                "");

        if (CollectionUtils.isEmpty(taskList)) throw new AppException(String.format("数据备份任务【%s】不存在", id));

        // values must carry every validated field, not only the changed ones, because the name,
        // source, target and schedule checks all read this map. The name check passes when the
        // name belongs to this same record.
        checkParameters(rs, values);

        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");

            if (objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = CommonUtils.toObjects((Map) objSrcConfigs);
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        // Status is reset only for a FINISHED task: it becomes BACKUPING or PENDING depending on
        // the incoming is_enable. In any other state the status is left unchanged.
        Map<String, Object> cValues = taskList.get(0);
        TaskStatus cStatus = TaskStatus.of(MapUtils.getIntValue(cValues, "status"));
        if (cStatus.equals(TaskStatus.FINISHED)) {
            if (CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable"))) {
                values.put("status", TaskStatus.BACKUPING.getV());
            } else {
                values.put("status", TaskStatus.PENDING.getV());
            }
        }

        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) throw new AppException("获取【PowerJobClient】失败");

        // The old backup and restore jobs are deleted before a new job is saved. A failed deletion
        // is only logged, so the update still goes ahead.
        Long backupJobId = MapUtils.getLong(cValues, "pj_backup_task_id");
        if (!Objects.isNull(backupJobId)) {
            ResultDTO<Void> deleteRes = client.deleteJob(backupJobId);

            if (!deleteRes.isSuccess())
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, backupJobId, deleteRes.getMessage());
        }

        Long restoreJobId = MapUtils.getLong(cValues, "pj_restore_task_id");
        if (!Objects.isNull(restoreJobId)) {
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);

            if (!deleteRes.isSuccess())
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, restoreJobId, deleteRes.getMessage());
        }

        // A new job is always saved from the incoming values and the task id, and its id replaces
        // the stored backup job id.
        Map<String, Object> jobValues = new HashMap<>(values);
        // The id is added only to the copy, so the map passed to the parent update carries no id
        // key.
        jobValues.put("id", id);
        ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeBackupTaskRequest(jobValues));

        // A failed save throws before the record is changed, but the old jobs have already been
        // deleted by this point.
        if (!saveRes.isSuccess())
            throw new AppException(String.format("提交数据备份任务【%s】失败, 详情: %s", id, saveRes.getMessage()));

        values.put("pj_backup_task_id", saveRes.getData());

        RecordSet rSet = (RecordSet) rs.callSuper(DataBackupTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    /**
     * Checks every selected task before deleting anything. One task in BACKUPING or RESTORING
     * rejects the whole batch.
     */
    public boolean delete(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any()) throw new AppException("请选择数据备份任务");

        // Reads at most 10000 of the selected tasks, with all columns, to get their statuses and
        // job ids.
        List<Map<String, Object>> valuesList =
                rs.search(Filter.in("id", rs.getIds()), Collections.singletonList("*"), 10000, 0, "");

        for (Map<String, Object> values : valuesList) {
            String id = MapUtils.getString(values, "id");
            TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));

            if (status.equals(TaskStatus.BACKUPING))
                throw new AppException(String.format("数据备份任务【%s】处于【%s】状态，请先中止该任务",
                        id, TaskStatus.BACKUPING.getL()));

            if (status.equals(TaskStatus.RESTORING))
                throw new AppException(String.format("数据备份任务【%s】处于【%s】状态，请先中止该任务",
                        id, TaskStatus.RESTORING.getL()));
        }

        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) throw new AppException("获取【PowerJobClient】失败");

        // Removes each task's backup job. A failed deletion is logged and the loop goes on to the
        // next task.
        for (Map<String, Object> values : valuesList) {
            String id = MapUtils.getString(values, "id");

            Long backupJobId = MapUtils.getLong(values, "pj_backup_task_id");
            if (!Objects.isNull(backupJobId)) {
                ResultDTO<Void> deleteRes = client.deleteJob(backupJobId);

                if (!deleteRes.isSuccess())
                    LOGGER.error("移除数据备份任务【{}-{}】失败, 详情: {}", id, backupJobId, deleteRes.getMessage());
            }
        }

        // Dependent rows in the four instance and record models are deleted by task_id before the
        // task rows themselves.
        RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_backup_instance");
        bInstanceRs.deleteByFilter(Filter.in("task_id", rs.getIds()), true);

        RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_backup_record");
        bRecordRs.deleteByFilter(Filter.in("task_id", rs.getIds()), true);

        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_backup_restore_instance");
        rInstanceRs.deleteByFilter(Filter.in("task_id", rs.getIds()), true);

        RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_backup_restore_record");
        rRecordRs.deleteByFilter(Filter.in("task_id", rs.getIds()), true);

        // The result of the parent delete is returned after the commit.
        boolean rSet = (boolean) rs.callSuper(DataBackupTask.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    /**
     * Writes the given values straight through the parent update. Unlike update, it does no
     * validation, changes no status and makes no scheduler calls; only source_configuration is
     * converted to a string.
     */
    @MethodService(name = "updateTask", description = "更新任务信息")
    public RecordSet updateTask(RecordSet rs, Map<String, Object> values) {
        if (MapUtils.isEmpty(values) || rs.size() != 1) throw new AppException("请选择数据备份任务");

        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");

            if (objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = CommonUtils.toObjects((Map) objSrcConfigs);
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        RecordSet rSet = (RecordSet) rs.callSuper(DataBackupTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    /**
     * Only a PENDING task can be started. Its existing backup job is re-enabled, and if no job id
     * is stored, only the record changes.
     */
    @MethodService(name = "start", description = "数据备份任务【执行】")
    public boolean start(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1)
            throw new AppException("请选择数据备份任务");
        String id = rs.getId();

        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id),
                Collections.singletonList("*"),
                1,
                0,
                "");

        if (CollectionUtils.isEmpty(valuesList))
            throw new AppException(String.format("数据备份任务【%s】不存在", id));

        Map<String, Object> values = valuesList.get(0);

        // The record that was read back may hold source_configuration as a map. It is turned back
        // into a JSON string so the whole row can be written through the parent update in its
        // stored form.
        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");

            if (objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = CommonUtils.toObjects((Map) objSrcConfigs);
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        if (!status.equals(TaskStatus.PENDING))
            throw new AppException(String.format("数据备份任务【%s】处于【%s】状态，不支持当前操作.",
                    id, status.getL()));

        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) throw new AppException("获取【PowerJobClient】失败");

        Long backupJobId = MapUtils.getLong(values, "pj_backup_task_id");
        if (!Objects.isNull(backupJobId)) {
            // A failed enable throws, so the record stays PENDING and the call can be retried.
            ResultDTO<Void> enableRes = client.enableJob(backupJobId);

            if (!enableRes.isSuccess())
                throw new AppException(String.format("启用数据备份任务【%s-%s】失败, 详情: %s",
                        id, backupJobId, enableRes.getMessage()));
        }

        // The whole loaded row is written back with only is_enable and status changed.
        values.put("is_enable", "1");
        values.put("status", TaskStatus.BACKUPING.getV());
        RecordSet result = (RecordSet) rs.callSuper(DataBackupTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        // Returns true when the parent update returns a non-empty record set.
        return result.size() > 0;
    }

    /**
     * Ends an active backup or restore. Tasks that are PENDING or FINISHED, or that are already
     * disabled, are rejected.
     */
    @MethodService(name = "stop", description = "数据备份任务【中止】")
    public boolean stop(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1)
            throw new AppException("请选择数据备份任务");
        String id = rs.getId();

        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id),
                Collections.singletonList("*"),
                1,
                0,
                "");

        if (CollectionUtils.isEmpty(valuesList))
            throw new AppException(String.format("数据备份任务【%s】不存在", id));

        Map<String, Object> values = valuesList.get(0);

        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");

            if (objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = CommonUtils.toObjects((Map) objSrcConfigs);
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(values, "status"));

        if (taskStatus.equals(TaskStatus.PENDING) || taskStatus.equals(TaskStatus.FINISHED))
            throw new AppException(String.format("数据备份任务【%s】处于【%s】状态，不支持当前操作.",
                    id, taskStatus.getL()));

        if (!CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable")))
            throw new AppException(String.format("数据备份任务【%s】已停用", id));

        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) throw new AppException("获取【PowerJobClient】失败");

        // A BACKUPING task's job is only disabled, so start can enable it again later. Any other
        // accepted state has its restore job deleted and the id cleared. getLongValue reads a
        // missing id as 0.
        if (taskStatus.equals(TaskStatus.BACKUPING)) {
            Long backupJobId = MapUtils.getLongValue(values, "pj_backup_task_id");

            ResultDTO<Void> disableRes = client.disableJob(backupJobId);
            if (!disableRes.isSuccess())
                LOGGER.error("禁用数据备份任务【{}-{}】失败，详情: {}", id, backupJobId, disableRes.getMessage());
        } else {
            Long restoreJobId = MapUtils.getLongValue(values, "pj_restore_task_id");

            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if (!deleteRes.isSuccess())
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, restoreJobId, deleteRes.getMessage());

            values.put("pj_restore_task_id", null);
        }

        values.put("is_enable", "0");

        // If CommonUtils.checkTaskOutOfDate finds the schedule out of date at the current time,
        // the task becomes FINISHED, which start refuses and only update resets. Otherwise it
        // becomes PENDING so start can resume it.
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        Map<String, Object> scheduleConfigs = MapUtils.getMap(values, "schedule_configuration");
        if (CommonUtils.checkTaskOutOfDate(LocalDateTime.now(), scheduleType, scheduleConfigs)) {
            values.put("status", TaskStatus.FINISHED.getV());
        } else {
            values.put("status", TaskStatus.PENDING.getV());
        }

        RecordSet result = (RecordSet) rs.callSuper(DataBackupTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return result.size() > 0;
    }

    /**
     * Rejected while the task is BACKUPING or RESTORING. Any earlier restore job is replaced by a
     * new one, which is then triggered at once.
     */
    @MethodService(name = "restore", description = "数据备份任务【恢复】")
    public boolean restore(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1)
            throw new AppException("请选择数据备份任务");
        String id = rs.getId();

        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id),
                Collections.singletonList("*"),
                1,
                0,
                "");

        if (CollectionUtils.isEmpty(valuesList))
            throw new AppException(String.format("数据备份任务【%s】不存在", id));

        Map<String, Object> values = valuesList.get(0);

        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");

            if (objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = CommonUtils.toObjects((Map) objSrcConfigs);
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        if (status.equals(TaskStatus.BACKUPING) || status.equals(TaskStatus.RESTORING))
            throw new AppException(String.format("数据备份任务处于【%s】状态，不支持当前操作", status.getL()));

        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) throw new AppException("获取【PowerJobClient】失败");

        Long restoreJobId = MapUtils.getLong(values, "pj_restore_task_id");
        if (!Objects.isNull(restoreJobId)) {
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);

            if (!deleteRes.isSuccess())
                LOGGER.error("移除数据备份任务【{}-{}】失败, 详情: {}", id, restoreJobId, deleteRes.getMessage());
        }

        // The restore job request is built from the full stored row, including the source
        // configuration as a string.
        SaveJobInfoRequest request = CommonUtils.makeRestoreTaskRequest(values);
        ResultDTO<Long> saveRes = client.saveJob(request);

        if (!saveRes.isSuccess())
            throw new AppException(String.format("提交数据备份任务【%s】失败, 详情: %s", id, saveRes.getMessage()));

        values.put("pj_restore_task_id", saveRes.getData());

        // If triggering fails, the call throws after the job has been saved, and the record keeps
        // its earlier restore job id and status.
        ResultDTO<Long> runRes = client.runJob(saveRes.getData());

        if (!runRes.isSuccess())
            throw new AppException(String.format("触发数据备份任务【%s-%s】失败, 详情: %s",
                    id, saveRes.getData(), runRes.getMessage()));

        values.put("is_enable", "1");
        // RESTORING blocks start, restore and delete until stop, which deletes the restore job and
        // moves the task to PENDING or FINISHED.
        values.put("status", TaskStatus.RESTORING.getV());
        RecordSet result = (RecordSet) rs.callSuper(DataBackupTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return result.size() > 0;
    }

    /**
     * Builds the tree from TDengineUtils.getDatabaseStables for the given source configuration.
     * The record set is not used.
     */
    @MethodService(description = "查询备份对象")
    public List<Map<String, Object>> getDatabaseTables(RecordSet rs, Map<String, Object> srcConfigs) {
        List<Map<String, Object>> rows = new ArrayList<>();

        Map<String, List<String>> db2StablesMap = TDengineUtils.getDatabaseStables(srcConfigs);
        for (Map.Entry<String, List<String>> entry : db2StablesMap.entrySet()) {
            List<Map<String, Object>> children = new ArrayList<>();

            String database = entry.getKey();
            for (String stable : entry.getValue()) {
                children.add(new HashMap<String, Object>() {{
                    // A child id joins the database and the super table with "|". For example,
                    // database "plant" and super table "meters" give id "plant|meters" with level
                    // 2.
                    put("id", database + "|" + stable);
                    put("label", stable);
                    put("level", 2);
                }});
            }

            // A database with no super tables is left out of the tree.
            if (CollectionUtils.isNotEmpty(children))
                rows.add(new HashMap<String, Object>() {{
                    put("id", database);
                    put("label", database);
                    put("level", 1);
                    put("children", children);
                }});
        }

        return rows;
    }

    /**
     * Runs the four groups in order, and the first failing check throws.
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values) {
        // 基本信息
        checkBaseParameters(rs, values);

        // 源端数据源
        checkSourceParameters(rs, values);

        // 终端数据源
        checkTargetParameters(rs, values);

        // 调度信息
        checkScheduleParameters(rs, values);
    }

    private void checkBaseParameters(RecordSet rs, Map<String, Object> values) {
        String name = MapUtils.getString(values, "name");

        if (StringUtils.isBlank(name)) throw new AppException("参数【任务名称】缺失或者是空值");

        if (name.length() > 128) throw new AppException("参数【任务名称】最大长度限制是: 128");

        // The name lookup returns at most one id. A match counts as a duplicate only when its id
        // differs from rs.getId().
        List<Map<String, Object>> taskList = rs.search(Filter.equal("name", name),
                Collections.singletonList("id"),
                1,
                0,
                "");

        if (CollectionUtils.isNotEmpty(taskList)
                && !MapUtils.getString(taskList.get(0), "id").equals(rs.getId()))
            throw new AppException("参数【任务名称】重复");

        // A missing description reads as empty and passes. The 500-character limit matches the
        // column length.
        String description = MapUtils.getString(values, "description", "");
        if (StringUtils.isNotBlank(description) && description.length() > 500)
            throw new AppException("参数【任务描述】最大长度限制是: 500");
    }

    private void checkSourceParameters(RecordSet rs, Map<String, Object> values) {
        // A missing or non-numeric type is read as 0 by getIntValue and has to map to something
        // other than SourceType.NULL to pass.
        SourceType srcType = SourceType.of(MapUtils.getIntValue(values, "source_type"));

        if (srcType.equals(SourceType.NULL)) throw new AppException("参数【源端数据源类型】缺失或者暂未支持");

        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");

        if (MapUtils.isEmpty(srcConfigs)) throw new AppException("参数【源端数据源配置】缺失");

        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils
                .getIntValue(values, "source_strategy_type"));

        if (srcStrategyType.equals(SourceStrategyType.NULL)) throw new AppException("参数【源端数据源策略类型】缺失或者暂不支持");

        if (srcStrategyType.equals(SourceStrategyType.INCR_SYNC)) {
            Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");

            if (MapUtils.isEmpty(srcStrategyConfigs))
                throw new AppException("参数【源端数据源策略配置】缺失");
        }
    }

    private void checkTargetParameters(RecordSet rs, Map<String, Object> values) {
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(values, "target_type"));

        if (tgtType.equals(TargetType.NULL)) throw new AppException("参数【终端数据源类型】缺失或者暂不支持");

        Map<String, Object> tgtConfigs = MapUtils.getMap(values, "target_configuration");

        if (MapUtils.isEmpty(tgtConfigs)) throw new AppException("参数【终端数据源配置】缺失");
    }

    // 调度配置
    private void checkScheduleParameters(RecordSet rs, Map<String, Object> values) {
        // Unlike the source and target checks, an unsupported schedule type is detected by a null
        // result.
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        if (Objects.isNull(scheduleType)) throw new AppException("参数【重复频率】缺失或者暂不支持");

        Map<String, Object> scheduleConfigs = MapUtils.getMap(values, "schedule_configuration");
        if (MapUtils.isEmpty(scheduleConfigs)) throw new AppException("参数【备份时间】缺失");
        if (scheduleType.equals(ScheduleType.SINGLE_TIME)) {
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "execute_time")))
                throw new AppException("参数【备份时间】-【执行时间】缺失");

        } else if (scheduleType.equals(ScheduleType.EVERY_DAY)) {
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
                throw new AppException("参数【备份时间】-【开始日期】缺失");

        } else if (scheduleType.equals(ScheduleType.EVERY_WEEK)) {
            // The week day and month day are checked only for null, so a blank string passes,
            // while start_time must not be blank.
            if (Objects.isNull(MapUtils.getString(scheduleConfigs, "execute_week_day")))
                throw new AppException("参数【备份时间】-【重复时间】缺失");

            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
                throw new AppException("参数【备份时间】-【开始日期】缺失");

        } else if (scheduleType.equals(ScheduleType.EVERY_MONTH)) {
            if (Objects.isNull(MapUtils.getString(scheduleConfigs, "execute_month_day")))
                throw new AppException("参数【备份时间】-【重复时间】缺失");

            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
                throw new AppException("参数【备份时间】-【开始时间】缺失");

        } else {
            // Any other schedule type is rejected, naming the type in the message.
            throw new AppException(String.format("暂不支持调度类型【%s】", scheduleType));
        }

        // Last, the schedule is passed to CommonUtils.checkTaskExeTimeValidation, and if that
        // check fails, the configured time is rejected.
        if (!CommonUtils.checkTaskExeTimeValidation(scheduleType, scheduleConfigs))
            throw new AppException("参数【备份时间】已过期，请重新配置保证至少执行一次");
    }
}
