/*
 * Manages data backup tasks as platform records and keeps each one paired with jobs on a PowerJob
 * server and with a Redis hash of row counters. create, update, stop, execute, restore and delete
 * read the stored status and schedule. They then save, enable, disable, run or delete the PowerJob
 * backup and restore jobs and write the new status back through the superclass.
 * makeBackupTaskRequest, makeTimeExpression and makeLifeCycle turn the schedule fields into a cron
 * job with a validity window, while makeRestoreTaskRequest builds a job that only runs when
 * triggered. Counters live under the key iiot:data_backup:<task id>: create seeds them,
 * addBackupStat increments them and statBackupTask clamps them into consistent totals. The
 * overridden search and count only return rows whose is_delete equals "0".
 */
package com.lanrilor.iiot.apps.backup.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.TaskStatus;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.processors.DataBackupTaskProcessor;
import com.lanrilor.iiot.apps.backup.processors.DataRestoreTaskProcessor;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.iiot.apps.backup.utils.PowerJobClientUtils;
import com.lanrilor.iiot.apps.backup.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.backup.utils.TdBackupBuilder;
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
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.common.enums.DispatchStrategy;
import tech.powerjob.common.enums.ExecuteType;
import tech.powerjob.common.enums.LogLevel;
import tech.powerjob.common.enums.LogType;
import tech.powerjob.common.enums.ProcessorType;
import tech.powerjob.common.enums.TaskTrackerBehavior;
import tech.powerjob.common.enums.TimeExpressionType;
import tech.powerjob.common.model.JobAdvancedRuntimeConfig;
import tech.powerjob.common.model.LifeCycle;
import tech.powerjob.common.model.LogConfig;
import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;

/**
 * Persisted as the business model iiot_data_backup_task. Every public method that takes a
 * RecordSet acts on the records selected in rs.
 */
@Model(name = "iiot_data_backup_task", isAutoLog = Bool.True, type = Model.ModelType.Buss, displayName = "数据备份任务类")
public class DataBackupTask extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(DataBackupTask.class);

    /**
     * Only CJK ideographs and word characters are accepted, so a name such as "备份_01" passes but
     * "a-b" fails. create also rejects a name already used by a row that is not deleted.
     */
    @Property(displayName = "任务名称", length = 128)
    @Validate.Pattern(regexp="^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.NotBlank
    @Validate.Unique
    private String name;

    /**
     * Not stored. When create receives a non-blank value, that value becomes the record id,
     * provided no row, including deleted ones, already has that id.
     */
    @Property(displayName = "任务id", length = 128, store = false)
    private String temp_id;

    /**
     * Passed to PowerJob as the job's enable flag. In create, an explicit false starts the task as
     * pending instead of backing up.
     */
    @Property(displayName = "自动执行", length = 128, defaultValue = "1")
    private Boolean is_enable;

    /**
     * The four states are not executed, backing up, restoring and finished. The code reads and
     * writes them only through TaskStatus values, never as literals.
     */
    @Property(displayName = "状态", length = 128, defaultValue = "1")
    @Selection(values = {
            @Option(label = "未执行", value = "1"),
            @Option(label = "备份中", value = "2"),
            @Option(label = "恢复中", value = "3"),
            @Option(label = "已结束", value = "4")
    })
    private String status;

    /**
     * The search and count overrides add the condition is_delete = "0", so rows with any other
     * value are hidden from normal queries.
     */
    @Property(displayName = "是否删除", length = 128, defaultValue = "0")
    private Boolean is_delete;

    @Property(displayName = "描述", length = 500)
    private String description;

    @Property(displayName = "备份对象类型", length = 128)
    @Selection(values = {
            @Option(label = "iiot_tdengine", value = "TDengine"),
    })
    private String source_type;

    @Property(displayName = "源数据库配置", length = 2000)
    private Map<String, Object> source_configuration;

    /**
     * restore reads the "tables" list from this map. Its entries are compared as "db|table"
     * strings to detect overlapping restores.
     */
    @Property(displayName = "数据源备份对象", length = 100000, dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;

    @Property(displayName = "目标存储类型", length = 128)
    private String target_type;

    @Property(displayName = "目标数据源", length = 128)
    @Validate.NotBlank
    private String target_db;

    @Property(displayName = "目标存储配置信息", length = 2000)
    private Map<String, Object> target_configuration;

    @Property(displayName = "备份策略类型", length = 128)
    @Selection(values = {
            @Option(label = "存量+增量同步", value = "1"),
            @Option(label = "仅增量同步", value = "2")
    })
    private String strategy_type;

    @Property(displayName = "备份策略配置信息", length = 1000)
    private Map<String, Object> strategy_configuration;

    /**
     * ScheduleType.of parses this value. The result selects the cron pattern in makeTimeExpression
     * and the validity window in makeLifeCycle.
     */
    @Property(displayName = "调度类型", length = 128, dataType = DataType.STRING)
    @Selection(values = {
            @Option(label = "单次", value = "1"),
            @Option(label = "每天", value = "2"),
            @Option(label = "每周", value = "3"),
            @Option(label = "每月", value = "4")
    })
    private String schedule_type;

    /**
     * The keys read are execute_time for single runs, execute_week_day, execute_month_day,
     * start_time and end_time. All times are parsed with BackupConstants.DATE_SECOND_DTF.
     */
    @Property(displayName = "调度配置信息", length = 2000)
    private Map<String,Object> schedule_configuration;

    /**
     * This field and the next four counters are not stored. searchWithStat fills them from the
     * Redis hash via statBackupTask.
     */
    @Property(displayName = "读取数据总量", store = false)
    private Long tot_data_rows;

    @Property(displayName = "待备份数据总量", store = false)
    private Long wait_backup_data_rows;

    @Property(displayName = "已备份总量", store = false)
    private Long backup_data_rows;

    @Property(displayName = "待恢复数据总量", store = false)
    private Long wait_restore_data_rows;

    @Property(displayName = "已恢复数据总量", store = false)
    private Long restore_data_rows;

    /**
     * The id of the recurring PowerJob backup job. update replaces it each time the schedule is
     * rebuilt.
     */
    @Property(displayName = "POWERJOB的BACKUP_JOB_ID")
    private Long backup_job_id;

    /**
     * The id of the PowerJob restore job. restore creates a new one on each call, and stop or
     * delete removes it.
     */
    @Property(displayName = "POWERJOB的RESTORE_JOB_ID")
    private Long restore_job_id;


    /**
     * Each row is validated and given an id and an initial status. Only the first row is turned
     * into a PowerJob job, and its job id is stored on it before the superclass insert. Any
     * failure while talking to PowerJob, including a refused save, ends in the same AppException,
     * so no record is written.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> values) {
        // 同名检查
        for (Map<String, Object> valueItem : values) {
            // The overridden count ignores deleted rows, so a name held only by a deleted task can
            // be reused.
            String name = valueItem.get("name").toString();
            Filter filter = Filter.equal("name", name);
            Long countName = this.count(rs, filter);
            if (countName > 0) {
                throw new AppException("任务名称:[" + name + "]已存在");
            }
            // 检查任务id唯一性(ID对应表ID)
            if (StringUtils.isNotBlank((String) valueItem.get("temp_id"))) {
                String id = valueItem.get("temp_id").toString();
                // countOrigin includes deleted rows, so an explicit id can never collide with a
                // soft-deleted record.
                Long count = this.countOrigin(rs, Filter.equal("id", id));
                if (count > 0L) {
                    throw new AppException("任务id: [" + id + "]已存在，请修改后重试");
                }
                // The temp_id key is moved to id, so the non-stored field is not passed on to the
                // superclass create.
                valueItem.put("id", valueItem.remove("temp_id"));
            } else {
                valueItem.put("id", IdGenerator.nextId());
            }

            // 初始化状态
            if (valueItem.get("is_enable") != null && !(boolean) valueItem.get("is_enable")) {
                valueItem.put("status", TaskStatus.PENDING.getV());
            } else {
                valueItem.put("status", TaskStatus.BACKUPING.getV());
            }
        }
        // 发送备份请求
        // 定义备份任务
        try {
            // Only values.get(0) is submitted. In a multi-row create, the other rows get no
            // backup_job_id.
            SaveJobInfoRequest request = makeBackupTaskRequest(rs, values.get(0));
            ResultDTO<Long> result = PowerJobClientUtils.getPowerJobClient().saveJob(request);
            // When the server refuses the job, or an exception is raised, creation is aborted.
            if (result.isSuccess()) {
                logger.info("提交数据备份任务到【PowerJobServer】成功, PowerJobID: {}", result.getData());
                // 记录备份任务id
                values.get(0).put("backup_job_id", result.getData());
            } else {
                logger.info("提交数据备份任务到【PowerJobServer】失败, 详情: {}", result.getMessage());
                throw new AppException("创建数据备份任务失败，请联系平台运维检查【PowerJobServer】.");
            }
        } catch (Exception e) {
            logger.error("创建数据备份任务失败，请联系平台运维检查【PowerJobServer】.", e);
            throw new AppException("创建数据备份任务失败，请联系平台运维检查【PowerJobServer】.");
        }

        // 初始化存储信息
        RecordSet redis = (RecordSet) rs.getMeta().get("redis_utils");
        String key = String.format("iiot:data_backup:%s", rs.getId());
        Map<String, String> hash = new HashMap<>();
        hash.put("tot_data_rows", "0");
        hash.put("wait_backup_data_rows", "0");
        hash.put("backup_data_rows", "0");
        hash.put("wait_restore_data_rows", "0");
        hash.put("restore_data_rows", "0");
        // All five counters start at "0", so statBackupTask reports zeros rather than missing keys
        // for a new task.
        redis.call("hmset", key, hash);

        return (RecordSet) rs.callSuper(DataBackupTask.class, "create", values);
    }

    /**
     * The PowerJob jobs are resynchronised only when values contains schedule_type. Otherwise this
     * is a plain update that also flushes and commits.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // This loads the current row, ignoring deleted ones, so later status decisions compare the
        // new values against what is stored.
        List<Map<String, Object>> taskList = rs.search(Filter.AND(
                Filter.equal("is_delete", "0"),
                Filter.equal("id", rs.getId())
        ), Collections.singletonList("*"), 1, 0, "");

        if (taskList.size() == 0) {
            throw new AppException(String.format("任务【%s】不存在，请检查参数是否正确.", rs.getId()));
        }

        Map<String, Object> cValues = taskList.get(0);

        // 更新POWERJOB任务
        if (values.containsKey("schedule_type")) {
            ScheduleType schedType = ScheduleType.of(values.get("schedule_type").toString());
            Map<String, Object> schedConfigs = (Map<String, Object>) values.get("schedule_configuration");
            TaskStatus cStatus = TaskStatus.of(MapUtils.getInteger(cValues, "status"));

            // For an expired schedule, the task is only marked finished when it was pending or
            // backing up. The backup job is not recreated in that case.
            if (CommonUtils.checkTaskOutOfDate(schedType, schedConfigs)) {
                // 已过期（单一次）直接终止任务
                if (cStatus.equals(TaskStatus.PENDING) || cStatus.equals(TaskStatus.BACKUPING)) {
                    values.put("status", TaskStatus.FINISHED.getV());
                }
            } else {
                // A finished task that becomes valid again takes its state from is_enable. The
                // incoming value wins, and the stored value is used when the incoming one is
                // blank. For example, a stored "1" with no is_enable in values moves it to backing
                // up.
                if (cStatus.equals(TaskStatus.FINISHED)) {
                    String isEnable = MapUtils.getString(values, "is_enable");
                    String cIsEnable = MapUtils.getString(cValues, "is_enable");
                    if ((StringUtils.isNotBlank(isEnable) && CommonUtils.parseBoolean(isEnable))
                            || (StringUtils.isBlank(isEnable) && CommonUtils.parseBoolean(cIsEnable)) ) {
                        values.put("status", TaskStatus.BACKUPING.getV());
                    } else if((StringUtils.isNotBlank(isEnable) && !CommonUtils.parseBoolean(isEnable))
                            || (StringUtils.isBlank(isEnable) && !CommonUtils.parseBoolean(cIsEnable))) {
                        values.put("status", TaskStatus.PENDING.getV());
                    }
                } else if (TaskStatus.PENDING.equals(cStatus)) {
                    // This cast assumes is_enable arrives as a Boolean when present. Without the
                    // key, a pending task stays pending.
                    if (values.containsKey("is_enable") && (boolean) values.get("is_enable")) {
                        values.put("status", TaskStatus.BACKUPING.getV());
                    }
                } else if (TaskStatus.BACKUPING.equals(cStatus)) {
                    if (values.containsKey("is_enable") && !(boolean) values.get("is_enable")) {
                        values.put("status", TaskStatus.PENDING.getV());
                    }
                }

                // 删除旧任务
                Long backupJobId = MapUtils.getLong(cValues, "backup_job_id");
                if (backupJobId != null) {
                    PowerJobUtils.getClient().deleteJob(backupJobId);
                }

                // 修改调度
                Map<String, Object> jobValues = new HashMap<>(values);
                jobValues.putIfAbsent("id", cValues.get("id"));
                jobValues.putIfAbsent("name", cValues.get("name"));
                jobValues.putIfAbsent("description", cValues.get("description"));
                SaveJobInfoRequest request = makeBackupTaskRequest(rs, jobValues);
                ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
                if (!saveRes.isSuccess()) {
                    logger.info("数据备份任务提交到【PowerJobServer】失败, 详情: {}", saveRes.getMessage());
                    throw new AppException("数据备份任务提交到【PowerJobServer】失败, 请联系平台运维检查系统状态");
                }
                logger.info("数据备份任务提交到【PowerJobServer】成功, ArchiveJobID: {}", saveRes.getData());

                // The new job id replaces the stored one so later stop, execute and delete calls
                // address the new job.
                values.put("backup_job_id",saveRes.getData());
            }

            // 修改时重置恢复任务
            Long restoreJobId = MapUtils.getLong(cValues, "restore_job_id");
            if (!Objects.isNull(restoreJobId) && restoreJobId != 0L) {
                ResultDTO<Void> deleteRes = PowerJobUtils.getClient().deleteJob(restoreJobId);
                if (!deleteRes.isSuccess()) {
                    logger.error("数据备份任务【{}】删除【PowerJob数据恢复任务】-【{}】失败，详情: {}", id, restoreJobId, deleteRes.getData());
                }
                values.put("restore_job_id", restoreJobId);
            }
        }

        // The superclass update is called through callSuper, so this override is not re-entered.
        // flush and commit make the change visible immediately.
        RecordSet updateRs = (RecordSet) rs.callSuper(DataBackupTask.class, "update", values);
        updateRs.getMeta().flush();
        updateRs.getMeta().commit();
        return updateRs;
    }

    /**
     * All selected tasks are checked first and the whole batch is refused if any is backing up or
     * restoring. So no PowerJob job is removed unless every row can be deleted.
     */
    public Boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();
        List<String> idList = Arrays.asList(ids);
        // The limit equals the number of ids, so exactly the selected rows can be returned.
        List<Map<String, Object>> taskList = rs.search(Filter.in("id", idList), Arrays.asList("*"), ids.length, 0, null);
        if (CollectionUtils.isEmpty(taskList)) {
            throw new AppException("该备份任务不存在，请刷新重试");
        }

        // 条件判断
        for (Map<String, Object> taskItem : taskList) {
            TaskStatus status = TaskStatus.of(MapUtils.getIntValue(taskItem, "status"));

            if (TaskStatus.BACKUPING == status) {
                throw new AppException(String.format("任务【%s】处于【%s】状态，请先中止该任务.", taskItem.get("name"), TaskStatus.BACKUPING.getL()));
            }

            if (TaskStatus.RESTORING == status) {
                throw new AppException(String.format("任务【%s】处于【%s】状态，请先中止该任务.", taskItem.get("name"), TaskStatus.RESTORING.getL()));
            }
        }

        // 删除任务
        for (Map<String, Object> task : taskList) {
            // 删除备份恢复任务
            PowerJobClientUtils.getPowerJobClient().deleteJob(MapUtils.getLongValue(task, "backup_job_id"));
            PowerJobClientUtils.getPowerJobClient().deleteJob(MapUtils.getLongValue(task, "restore_job_id"));
        }

        rs.callSuper(DataBackupTask.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        return true;
    }

    // 重写Search方法，过滤掉已删除的
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Filter isDeleteFilter = Filter.equal("is_delete", "0");
        filter = filter.isEmpty() ? isDeleteFilter : Filter.AND(filter, isDeleteFilter);
        return (List<Map<String, Object>>) rs.callSuper(DataBackupTask.class, "search", filter, properties, limit, offset, order);
    }

    // 重写count方法，过滤掉已删除的
    public long count(RecordSet rs, Filter filter) {
        // A null filter is turned into an empty one so the isEmpty check below cannot fail.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        Filter isDeleteFilter = Filter.equal("is_delete", "0");
        filter = filter.isEmpty() ? isDeleteFilter : Filter.AND(filter, isDeleteFilter);
        return (Long) rs.callSuper(DataBackupTask.class, "count", filter);
    }

    // 不过滤isDelete的count方法
    public long countOrigin(RecordSet rs, Filter filter) {
        return (Long) rs.callSuper(DataBackupTask.class, "count", filter);
    }

    @MethodService(description = "停止")
    public boolean stop(RecordSet rs) {
        List<Map<String, Object>> taskList = rs.search(Filter.AND(
                Filter.equal("is_delete", "0"),
                Filter.equal("id", rs.getId())
        ), Collections.singletonList("*"), 1, 0, "");

        if (taskList.size() == 0) {
            throw new AppException(String.format("任务【%s】不存在", id));
        }

        Map<String, Object> task = taskList.get(0);
        TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(task, "status"));

        if (taskStatus.equals(TaskStatus.FINISHED)) {
            throw new AppException(String.format("任务【%s】处于【%s】状态，不支持当前操作.", task.get("name"), taskStatus.getL()));
        }

        if (taskStatus.equals(TaskStatus.BACKUPING)) {
            PowerJobClientUtils.getPowerJobClient().disableJob(MapUtils.getLongValue(task, "backup_job_id"));
        } else {
            PowerJobClientUtils.getPowerJobClient().deleteJob(MapUtils.getLongValue(task, "restore_job_id"));
        }

        Map<String, Object> updateValues = new HashMap<>();
        ScheduleType schedType = ScheduleType.of(task.get("schedule_type").toString());
        Map<String, Object> schedConfigs = (Map<String, Object>) task.get("schedule_configuration");
        // Afterwards the task becomes finished if its schedule has expired, otherwise pending.
        // That allows a later execute to restart it.
        if (CommonUtils.checkTaskOutOfDate(schedType, schedConfigs)) {
            updateValues.put("status", TaskStatus.FINISHED.getV());
        } else {
            updateValues.put("status", TaskStatus.PENDING.getV());
        }
        rs.callSuper(DataBackupTask.class, "update", updateValues);
        return true;
    }

    @MethodService(name = "updateTask", description = "更新备份任务信息")
    public RecordSet updateTask(RecordSet rs, Map<String, Object> values) {
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择一个数据备份任务");
        }

        RecordSet result = (RecordSet) rs.callSuper(DataBackupTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    @MethodService(description = "执行")
    public boolean execute(RecordSet rs) {
        Map<String, Object> updateValues = new HashMap<>();
        updateValues.put("is_enable", "1");
        updateValues.put("status", TaskStatus.BACKUPING.getV());
        // The status is written before the validity check below, through callSuper, so the update
        // override and its PowerJob sync are not triggered.
        rs.callSuper(DataBackupTask.class, "update", updateValues);

        List<Map<String, Object>> taskList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList(
                "source_configuration", "target_configuration", "strategy_type",
                "source_strategy_configuration", "backup_job_id", "name",
                "schedule_type", "schedule_configuration"
        ), 1, 0, null);

        Map<String, Object> taskItem = taskList.get(0);
        Long backupJobId = MapUtils.getLongValue(taskItem, "backup_job_id");

        ScheduleType schedType = ScheduleType.of(taskItem.get("schedule_type").toString());
        Map<String, Object> schedConfigs = (Map<String, Object>) taskItem.get("schedule_configuration");
        // checkTaskOutOfDate decides from the schedule type and its configuration whether the task
        // can still run. If not, the call fails with the task name.
        if (CommonUtils.checkTaskOutOfDate(schedType, schedConfigs)) {
            throw new AppException(String.format("数据归档任务【%s】不在有效期内", taskItem.get("name")));
        }

        if (!Objects.isNull(backupJobId)) {
            ResultDTO<Void> enableRes = PowerJobUtils.getClient().enableJob(backupJobId);
            if (!enableRes.isSuccess()) {
                logger.error("数据归档任务【{}】执行【执行】操作期间启用PowerJob任务【{}】失败", taskItem.get("name"), backupJobId);
                throw new AppException(String.format("数据归档任务【%s】执行【执行】操作失败", taskItem.get("name")));
            }
        }

        PowerJobClientUtils.getPowerJobClient().enableJob(MapUtils.getLongValue(taskItem, "backup_job_id"));
        return true;
    }

    @MethodService(description = "恢复")
    public boolean restore(RecordSet rs) {
        String[] ids = rs.getIds();
        List<String> idList = Arrays.asList(ids);
        List<Map<String, Object>> taskList = rs.search(Filter.in("id", idList), Collections.singletonList("*"), ids.length, 0, null);
        if (CollectionUtils.isEmpty(taskList)) {
            throw new AppException("该备份任务不存在，请刷新重试");
        }
        // 进行中的任务不再进行恢复操作
        for (Map<String, Object> taskItem : taskList) {
            // The stored status is compared to TaskStatus.getV() with equals, so both must hold
            // the same Java type for the check to match.
            if (TaskStatus.BACKUPING.getV().equals(taskItem.get("status")) || TaskStatus.RESTORING.getV().equals(taskItem.get("status"))) {
                throw new AppException("备份中和恢复中的人任务不允许再进行恢复，任务：" + taskItem.get("name"));
            }
        }

        // Only the first selected task's tables and job settings are used for the restore.
        Map<String, Object> taskItem = taskList.get(0);
        Map<String, Object> sourceStrategyConfiguration = (Map<String, Object>) taskItem.get("source_strategy_configuration");

        // 条件判断
        Filter filterRestore = Filter.notEqual("id", rs.getId());
        filterRestore.and(Filter.equal("status", TaskStatus.RESTORING.getV()));
        // Other tasks currently restoring are loaded, up to 100000 rows, to compare their table
        // lists with this task's.
        List<Map<String, Object>> otherRestoreList = rs.search(filterRestore, Arrays.asList("source_strategy_configuration", "name"), 100000, 0, null);
        if (otherRestoreList != null && otherRestoreList.size() > 0) {
            List<String> dbTables = (List<String>) sourceStrategyConfiguration.get("tables");
            for (Map<String, Object> otherTask : otherRestoreList) {
                Map<String, Object> otherSource = (Map<String, Object>) otherTask.get("source_strategy_configuration");
                // A task without a source strategy has no tables to clash with and is skipped.
                if (otherSource == null) {
                    continue;
                }
                List<String> otherTables = (List<String>) otherSource.get("tables");
                String sameTable = this.getRestoreSameTable(dbTables, otherTables);
                if (StringUtils.isNotBlank(sameTable)) {
                    throw new AppException("数据表[" + sameTable + "]已在任务[" + otherTask.get("name") + "]恢复中，不允许同时恢复");
                }
            }
        }

        // 任务开始
        Long restoreJobID = MapUtils.getLong(taskItem, "restore_job_id");
        // Each restore call creates a fresh job, so any earlier restore job is deleted first.
        if (!Objects.isNull(restoreJobID)) {
            PowerJobUtils.getClient().deleteJob(restoreJobID);
        }
        SaveJobInfoRequest request = makeRestoreTaskRequest(rs, taskItem);
        ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
        if (saveRes.isSuccess()) {
            logger.info("数据备份恢复任务提交到【PowerJobServer】成功, RestoreJobID: {}", saveRes.getData());

            restoreJobID = saveRes.getData();
            // The job is API-triggered, so runJob is what actually starts it. runRes carries the
            // instance id.
            ResultDTO<Long> runRes = PowerJobUtils.getClient().runJob(restoreJobID);
            if (runRes.isSuccess()) {
                logger.info("数据备份恢复任务触发执行成功, RestoreInstanceID: {}", runRes.getData());
                Map<String, Object> updateValues = new HashMap<>();
                updateValues.put("status", TaskStatus.RESTORING.getV());
                updateValues.put("restore_job_id", restoreJobID);
                // The status and the new job id are saved only after the run was accepted. A
                // failed save or run leaves the record unchanged and throws.
                rs.callSuper(DataBackupTask.class, "update", updateValues);
                rs.getMeta().flush();
                rs.getMeta().commit();

                // 记录恢复前总量
                String redisKey = String.format("iiot:data_backup:%s", ids[0]);
                RecordSet redis = (RecordSet) rs.getMeta().get("redis_utils");
                String backupRows = (String) redis.call("hget", redisKey, "backup_data_rows");
                if (StringUtils.isNotBlank(backupRows)) {
                    redis.call("hset", redisKey, "wait_restore_data_rows", backupRows);
                }

                return true;
            } else {
                logger.error("数据备份恢复任务触发执行失败, 详情: {}", runRes.getMessage());
                throw new AppException("数据备份恢复任务触发执行失败, 请联系平台运维检查系统状态");
            }
        } else {
            logger.error("数据备份恢复任务提交提交到【PowerJobServer】失败, 详情: {}", saveRes.getMessage());
            throw new AppException("数据备份恢复任务提交到【PowerJobServer】失败, 请联系平台运维检查系统状态");
        }

    }

    /**
     * Delegates to TdBackupBuilder with the given connection settings. The record set is not used.
     */
    @MethodService(description = "查询备份对象")
    public List<Map<String,Object>> getDatabaseTables(RecordSet rs, Map<String, Object> dbConfig) {
        TdBackupBuilder backupTdUtils = new TdBackupBuilder();
        return backupTdUtils.getDatabaseTableList(dbConfig);
    }

    @MethodService(description = "查询带统计信息")
    public List<Map<String,Object>> searchWithStat(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String,Object>> taskList = this.search(rs, filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(taskList)) {
            return taskList;
        }
        for (Map<String, Object> taskItem : taskList) {
            Map<String, Long> statInfo = this.statBackupTask(rs, taskItem.get("id").toString());
            taskItem.putAll(statInfo);
        }
        return taskList;
    }
    @MethodService(description = "备份统计信息")
    public Map<String, Long> statBackupTask(RecordSet rs, String taskId) {
        Map<String, Long> result = new HashMap<>();
        String redisKey = String.format("iiot:data_backup:%s", taskId);
        RecordSet redis = (RecordSet) rs.getMeta().get("redis_utils");
        Map<String, Object> valuesByRedis = (Map<String, Object>) redis.call("hgetAll", redisKey);
        if (valuesByRedis == null) {
            valuesByRedis = new HashMap<>();
        }
        for (String key : valuesByRedis.keySet()) {
            // A non-numeric hash value makes Long.valueOf throw NumberFormatException.
            Long value = Long.valueOf(valuesByRedis.get(key).toString());
            if (value < 0) {
                value = 0L;
            }
            result.put(key, value);
        }
        if (null == result.get("tot_data_rows")) {
            result.put("tot_data_rows",0L);
        }
        if (null == result.get("backup_data_rows")) {
            result.put("backup_data_rows",0L);
        }
        if (null == result.get("restore_data_rows")) {
            result.put("restore_data_rows", 0L);
        }
        if (result.get("tot_data_rows") < result.get("backup_data_rows")) {
            result.put("backup_data_rows", result.get("tot_data_rows"));
        }
        if (result.get("backup_data_rows") < result.get("restore_data_rows")) {
            result.put("restore_data_rows", result.get("backup_data_rows"));
        }
        // 待备份
        Long waitBackup = result.get("tot_data_rows") - result.get("backup_data_rows");
        if (waitBackup < 0) {
            waitBackup = 0L;
        }
        result.put("wait_backup_data_rows", waitBackup);
        // 待恢复
        Long waitRestore = result.get("backup_data_rows") - result.get("restore_data_rows");
        if (waitRestore < 0) {
            waitRestore = 0L;
        }
        result.put("wait_restore_data_rows", waitRestore);
        return result;
    }

    @MethodService(description = "测试备份表")
    public String testBackup(RecordSet rs, Map<String, Object> taskInfo, Map<String, Object> sourceDbConfig,
            Map<String, Object> targetDbConfig, Map<String, Object> tableConfig) throws Exception{
        DataBackupTaskProcessor backupTaskProcessor = new DataBackupTaskProcessor();
        backupTaskProcessor.process(null);
        return "1";
    }

    @MethodService(description = "删除redis统计信息")
    public String delStat(RecordSet rs, String taskId) throws Exception{
        String redisKey = String.format("iiot:data_backup:%s", taskId);
        RecordSet redis = (RecordSet) rs.getMeta().get("redis_utils");
        redis.call("del", Arrays.asList(redisKey));
        return "success";
    }

    @MethodService(description = "测试恢复")
    public String testRestore(RecordSet rs) throws Exception{
        DataRestoreTaskProcessor dataRestoreTaskProcessor = new DataRestoreTaskProcessor();
        dataRestoreTaskProcessor.process(null);
        return "1";
    }


    /**
     * Builds a cron job that runs DataBackupTaskProcessor on one worker. The task id is the only
     * job parameter, as JSON {"task_id": id}. The schedule fields set both the cron expression and
     * the life cycle, so the job only fires inside that window.
     */
    public static SaveJobInfoRequest makeBackupTaskRequest(RecordSet rs, Map<String, Object> values) {
        SaveJobInfoRequest request = new SaveJobInfoRequest();
        request.setJobName(String.valueOf(values.get("name")));
        request.setJobDescription(String.valueOf(values.get("description")));

        Map<String, Object> params = new HashMap<>();
        params.put("task_id", MapUtils.getString(values,"id"));
        request.setJobParams(JSONObject.toJSONString(params));
        request.setTimeExpressionType(TimeExpressionType.CRON);

        ScheduleType scheduleType = ScheduleType.of(String.valueOf(values.get("schedule_type")));
        Map<String,Object> scheduleConfiguration = (Map<String, Object>) values.get("schedule_configuration");

        String timeExpression = makeTimeExpression(scheduleType, scheduleConfiguration);
        request.setTimeExpression(timeExpression);

        LifeCycle lifeCycle = makeLifeCycle(scheduleType, scheduleConfiguration);
        request.setLifeCycle(lifeCycle);

        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);

        request.setProcessorInfo("com.lanrilor.iiot.apps.backup.processors.DataBackupTaskProcessor");
        request.setDispatchStrategy(DispatchStrategy.HEALTH_FIRST);
        request.setMaxInstanceNum(3); // 最多运行3个
        request.setConcurrency(3); // 单个任务并发线程3个
        request.setInstanceTimeLimit(24 * 3600 * 1000L); // 单次任务超时时长 24小时
        request.setInstanceRetryNum(3); // 实例重试次数 3次
        request.setTaskRetryNum(1); // 任务重试次数
        // When is_enable is absent, the request keeps whatever enable default SaveJobInfoRequest
        // has. When present, it must be a Boolean for this cast.
        if (values.get("is_enable") != null) {
            request.setEnable((boolean) values.get("is_enable")); // 是否已允许
        }
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig().setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));

        return request;
    }

    /**
     * Uses the Quartz-style six or seven field cron syntax with a leading seconds field. A daily
     * schedule runs at 01:00, a weekly one at 02:00 and a monthly one at 03:00.
     */
    public static String makeTimeExpression(ScheduleType scheduleType, Map<String, Object> scheduleConfiguration) {
        String timeExpression = "0 0 1 * * ?";
        switch (scheduleType) {
            case EVERY_DAY:
                timeExpression = "0 0 1 * * ?";
                break;
            case EVERY_WEEK:
                int executeWeekDay = MapUtils.getIntValue(scheduleConfiguration,"execute_week_day");
                // Maps a 1-to-7 week day with 7 last onto cron's 1 = Sunday numbering. For
                // example, 1 becomes 2 (Monday) and 7 becomes 1 (Sunday).
                if (executeWeekDay == 7) {
                    executeWeekDay = 1;
                } else {
                    executeWeekDay++;
                }

                timeExpression = String.format("0 0 2 ? * %d", executeWeekDay);
                break;
            case EVERY_MONTH:
                // A missing execute_month_day gives 0 from getIntValue, which is formatted into
                // the day-of-month field as is.
                int executeMonthDay = MapUtils.getIntValue(scheduleConfiguration,"execute_month_day");
                timeExpression = String.format("0 0 3 %d * ?", executeMonthDay);
                break;
            case SINGLE_TIME:
            default:
                // A single run becomes a one-shot expression with the year field set. For example,
                // 08:30:15 on day 5 of month 6 gives "15 30 8 5 6 ? " followed by the year.
                LocalDateTime executeTime = LocalDateTime.parse(MapUtils.getString(scheduleConfiguration,"execute_time"), BackupConstants.DATE_SECOND_DTF);
                timeExpression = String.format(
                        "%d %d %d %d %d ? %d",
                        executeTime.getSecond(),
                        executeTime.getMinute(),
                        executeTime.getHour(),
                        executeTime.getDayOfMonth(),
                        executeTime.getMonthValue(),
                        executeTime.getYear());
                break;
        }
        return timeExpression;
    }

    /**
     * Computes the window in which PowerJob may fire the job, as epoch milliseconds. Recurring
     * schedules run from start_time to end_time, or 100 years after start_time when end_time is
     * blank. A single run gets a window one hour either side of execute_time. Any other type
     * throws DataBackupException.
     */
    public static LifeCycle makeLifeCycle(ScheduleType scheduleType, Map<String, Object> scheduleConfiguration) {
        LifeCycle lifeCycle = new LifeCycle();
        LocalDateTime startTime;
        LocalDateTime endTime;
        switch (scheduleType) {
            case EVERY_DAY:
            case EVERY_WEEK:
            case EVERY_MONTH:
                startTime = LocalDateTime.parse(MapUtils.getString(scheduleConfiguration,"start_time"), BackupConstants.DATE_SECOND_DTF);
                String strEndTime = MapUtils.getString(scheduleConfiguration,"end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, BackupConstants.DATE_SECOND_DTF);
                } else {
                    // 当结束时间为空时， 时间设置为开始时间往后100年
                    endTime = startTime.plusYears(100);
                }
                break;
            case SINGLE_TIME:
                LocalDateTime executeTime = LocalDateTime.parse(MapUtils.getString(scheduleConfiguration,"execute_time"), BackupConstants.DATE_SECOND_DTF);
                // 开始时间 = 执行时间 - 1小时
                startTime = executeTime.minusHours(1);
                // 结束时间 = 执行时间 + 1小时
                endTime = executeTime.plusHours(1);
                break;
            default:
                throw new DataBackupException("不支持的调度类型");
        }
        // The local times are read as UTC+8. For example, 09:00 local becomes the instant for
        // 01:00 UTC.
        lifeCycle.setStart(startTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        lifeCycle.setEnd(endTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        return lifeCycle;
    }

    /**
     * The hincrBy command adds count to the field and creates the field when it is missing. A
     * negative count lowers it, which statBackupTask later clamps at 0.
     */
    public void addBackupStat(RecordSet rs, String taskId, String field, Long count) {
        String redisKey = String.format("iiot:data_backup:%s", taskId);
        RecordSet redis = (RecordSet) rs.getMeta().get("redis_utils");
        redis.call("hincrBy", redisKey,field, count);
    }

    /**
     * Builds a job that runs DataRestoreTaskProcessor only when triggered through the API, passing
     * {"task_id": id}. The life cycle is now plus or minus one hour, so restore must run it right
     * after saving.
     */
    public static SaveJobInfoRequest makeRestoreTaskRequest(RecordSet rs, Map<String, Object> values) {
        SaveJobInfoRequest request = new SaveJobInfoRequest();
        request.setJobName(MapUtils.getString(values, "name") + "(恢复)");
        request.setJobDescription(MapUtils.getString(values, "description"));

        Map<String, Object> params = new HashMap<>();
        params.put("task_id", MapUtils.getString(values,"id"));
        request.setJobParams(JSONObject.toJSONString(params));
        request.setTimeExpressionType(TimeExpressionType.API);

        LifeCycle lifeCycle = new LifeCycle();
        LocalDateTime executeTime = LocalDateTime.now();
        // 开始时间 = 执行时间 - 1小时
        LocalDateTime startTime = executeTime.minusHours(1);
        // 结束时间 = 执行时间 + 1小时
        LocalDateTime endTime = executeTime.plusHours(1);
        lifeCycle.setStart(startTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        lifeCycle.setEnd(endTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        request.setLifeCycle(lifeCycle);

        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);

        request.setProcessorInfo("com.lanrilor.iiot.apps.backup.processors.DataRestoreTaskProcessor");
        // Restore jobs are dispatched randomly, while backup jobs use health-first dispatch.
        request.setDispatchStrategy(DispatchStrategy.RANDOM);
        request.setMaxInstanceNum(3); // 最多运行3个
        request.setConcurrency(3); // 单个任务并发线程3个
        request.setInstanceTimeLimit(24 * 3600 * 1000L); // 单次任务超时时长 24小时
        request.setInstanceRetryNum(3); // 实例重试次数 3次
        request.setTaskRetryNum(1); // 任务重试次数
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig().setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));

        return request;
    }

    // 对比出相同的数据库表名
    private String getRestoreSameTable(List<String> tables, List<String> otherTables) {
        // An entry is only checked if it contains a "|". The first exact match in otherTables is
        // reported by its table part. For example, "db1|t1" in both lists returns "t1", and null
        // means the lists do not overlap.
        for (String table : tables) {
            String[] dbTableList = table.split("\\|");
            if (dbTableList.length < 2) {
                continue;
            }
            if (otherTables.contains(table)) {
                return dbTableList[1];
            }
        }
        return null;
    }
}
