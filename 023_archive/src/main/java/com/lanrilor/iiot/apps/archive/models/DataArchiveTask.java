/*
 * Manages data archive task records. It validates task definitions, registers each task's archive
 * schedule as a PowerJob job, and keeps the task's business-data items in a separate
 * iiot_data_archive_business_data model keyed by task_id. create and update run the check*
 * validators, detach the business_data list from source_configuration, save a job through
 * PowerJobClient, persist the task through the base model and commit, then write the child rows;
 * search reattaches those rows. start, stop and restore move a task between TaskStatus states
 * while enabling, disabling, deleting or running the matching PowerJob jobs, and
 * pj_archive_task_id and pj_restore_task_id hold the job IDs that link a stored task to its jobs.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.BusinessDataType;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;

/**
 * Overrides create, search, update and delete of BaseModel and adds the services searchWithStats,
 * updateTask, start, stop and restore; every method receives the RecordSet it acts on as its first
 * argument.
 */
@Model(name = "iiot_data_archive_task", parent = "iiot_factory_scope",
        type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "数据归档任务模型")
public class DataArchiveTask extends BaseModel<DataArchiveTask>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveTask.class);
    /**
     * The pattern allows CJK ideographs, ASCII letters, digits and underscores;
     * checkBaseParameters separately enforces non-blank, at most 128 characters and uniqueness
     * across tasks.
     */
    @Property(displayName = "任务名称", length = 128)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    private String name;
    /**
     * Not stored (store = false); create uses a non-blank temp_id as the new task's id instead of
     * a generated one.
     */
    @Property(displayName = "自定义任务ID", length = 128, store = false)
    private String temp_id;
    /**
     * Selection value 1 means enabled and 0 disabled; create defaults it to 1 when absent, start,
     * stop and restore write it as the strings 1 or 0, and it is read back through
     * CommonUtils.parseBoolean.
     */
    @Selection(values = {
            @Option(label = "生效", value = "1"),
            @Option(label = "失效", value = "0")
    })
    @Property(displayName = "任务是否生效", dataType = DataType.SELECTION, defaultValue = "1")
    private Boolean is_enable;
    /**
     * The options are labelled not run, archiving, restoring and ended; the methods here set it
     * only through TaskStatus constants: create and update derive it from is_enable, start sets
     * ARCHIVING, stop sets PENDING or FINISHED, restore sets RESTORING.
     */
    @Property(dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "未执行", value = "1"),
            @Option(label = "归档中", value = "2"),
            @Option(label = "恢复中", value = "3"),
            @Option(label = "已结束", value = "4")
    })
    private Integer status;
    /**
     * checkBaseParameters applies the same 500-character limit, and only when the description is
     * not blank.
     */
    @Property(displayName = "任务描述", length = 500)
    private String description;
    // 归档调度信息
    // 创建归档任务时返回的Job ID
    @Property(displayName = "PowerJob归档任务ID")
    private Long pj_archive_task_id;
    // 恢复任务ID
    @Property(displayName = "PowerJob恢复任务ID")
    private Long pj_restore_task_id;
    /**
     * Only one option is offered; checkSourceParameters rejects any value that SourceType.of maps
     * to SourceType.NULL, and a missing value is read as 0 by getIntValue before that mapping.
     */
    @Selection(values = {
            @Option(label = "TDENGINE", value = "1000")
    })
    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    private Integer source_type;
    // 源端连接信息
    @Property(displayName = "源端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> source_configuration;
    // 源端归档策略
    @Selection(values = {
            @Option(label = "全时间范围", value = "1"),
            @Option(label = "指定时间范围", value = "2")
    })
    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    private Integer source_strategy_type;
    /**
     * For the custom time range strategy this map must hold query_start_time and query_end_time,
     * parsed with ArchiveConstants.DATE_MINUTE_DTF and extended with seconds and milliseconds for
     * overlap checks; for the full range it is not read.
     */
    @Property(displayName = "源端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;
    // 终端连接信息
    @Selection(values = {
            @Option(label = "服务器存储", value = "1100"),
            @Option(label = "对象存储", value = "1200")
    })
    @Property(displayName = "终端数据源类型",
            dataType = DataType.SELECTION, defaultValue = "1100")
    private Integer target_type;
    /**
     * For TargetType.SERVER it needs non-blank server_ip, server_port, server_user,
     * server_password and server_directory; for TargetType.OSS non-blank oss_type, oss_endpoint,
     * oss_access_key, oss_secret_key and oss_bucket.
     */
    @Property(displayName = "终端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> target_configuration;
    /**
     * Options are multi-file and single-file storage; validation only requires that some integer
     * is present, not that it is one of these.
     */
    @Selection(values = {
            @Option(label = "多文件存储", value = "1"),
            @Option(label = "单文件存储", value = "2")
    })
    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    private Integer target_strategy_type;
    @Property(displayName = "终端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> target_strategy_configuration;
    // 任务调度信息
    @Property(displayName = "任务调度类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "单次", value = "1"),
            @Option(label = "每天", value = "2"),
            @Option(label = "每周", value = "3"),
            @Option(label = "每月", value = "4")
    })
    private Integer schedule_type;
    /**
     * Required keys depend on schedule_type: execute_time for a single run, start_time for daily,
     * execute_week_day plus start_time for weekly, execute_month_day plus start_time for monthly;
     * CommonUtils.checkTaskExeTimeValidation must also accept the combination.
     */
    @Property(displayName = "任务调度配置", dataType = DataType.MAP)
    private Map<String, Object> schedule_configuration;
    // 统计信息
    @Property(displayName = "统计信息", dataType = DataType.MAP, store = false)
    private Map<String, Object> stats;
    /**
     * Accepts exactly one task map. Validation and the business-data conflict check run before any
     * side effect, then the PowerJob archive job is saved so its ID can be stored with the task,
     * then the task row is created and committed, and only then are business-data child rows
     * created with task_id set to the new id. The map inside valuesList is mutated throughout, so
     * the super create sees the id, status and pj_archive_task_id added here.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList)
    {
        // Batch creation is rejected: a null list, an empty list or more than one map all throw.
        if(CollectionUtils.isEmpty(valuesList) || valuesList.size() != 1)
            throw new AppException("参数【valuesList】长度限制是: 1");

        Map<String, Object> values = valuesList.get(0);
        // Runs before id and status are filled in, so any status the caller supplied is
        // overwritten a few steps later.
        checkParameters(rs, values);

        String tempId = MapUtils.getString(values, "temp_id");
        // A blank or absent temp_id gives a fresh IdGenerator id; a given temp_id is used as is,
        // and the same id is later written as task_id on every business-data row.
        String id = StringUtils.isBlank(tempId) ? IdGenerator.nextId(): tempId;
        values.put("id", id);

        // A missing is_enable defaults to enabled; an explicit value, even 0, is kept.
        if(!values.containsKey("is_enable"))
            values.put("is_enable", "1");
        String isEnable = MapUtils.getString(values, "is_enable");
        // An enabled task starts in ARCHIVING, a disabled one in PENDING, which is the only status
        // start accepts.
        if(CommonUtils.parseBoolean(isEnable))
            values.put("status", TaskStatus.ARCHIVING.getV());
        else values.put("status", TaskStatus.PENDING.getV());

        // checkSourceParameters has already required a non-empty source_configuration with a
        // non-empty business_data list, so bdList is not null here.
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        List<Map<String, Object>> bdList =
                (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        SourceStrategyType srcStrategyType =
                SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs =
                MapUtils.getMap(values, "source_strategy_configuration");
        // Passing the new id excludes rows that already carry that id, so only other tasks'
        // business data can conflict.
        checkBusinessDataValidation(rs, id, bdList, srcStrategyType, srcStrategyConfigs);
        // 移除子表数据
        if(!Objects.isNull(srcConfigs)) srcConfigs.remove("business_data");

        // Fetched after validation, so a failed check never reaches PowerJob; a null client aborts
        // before any write.
        PowerJobClient client = PowerJobUtils.getClient();
        if(Objects.isNull(client))
            throw new AppException("获取【PowerJobClient】失败");

        // The job request is built from the mutated values map, which by now has id and status set
        // and no business_data in source_configuration.
        ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRequest(values));
        if(!saveRes.isSuccess())
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s",
                    id, saveRes.getMessage()));

        // The returned job ID is stored with the task so later update, start, stop and delete can
        // address the job.
        values.put("pj_archive_task_id", saveRes.getData());
        // 继续创建任务
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "create", new Object[]{valuesList});
        // Flush and commit make the task row durable before the child rows are created in the
        // other model.
        rs.getMeta().flush();
        rs.getMeta().commit();

        // 创建业务数据
        List<Map<String, Object>> bdListCopy = new LinkedList<>(bdList);
        // The LinkedList copies only the list; the maps inside are the caller's, so they also gain
        // task_id.
        for(Map<String, Object> bd : bdListCopy)
            bd.put("task_id", id);
        // Child rows go to iiot_data_archive_business_data, where search reads them back by
        // task_id and checkBusinessDataValidation looks them up for conflicts.
        RecordSet bdRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        bdRs.create(bdListCopy);
        return rSet;
    }

    /**
     * Wraps the base search: each returned task gets its business-data items, read from the child
     * model, reattached as the business_data list inside source_configuration, the same shape
     * create and update accept.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
                                            Integer limit, Integer offset, String order)
    {
        // A null filter is replaced by an empty Filter, so the base search always receives one.
        if(Objects.isNull(filter)) filter = new Filter();
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(DataArchiveTask.class,
                "search", new Object[]{filter, properties, limit, offset, order});
        RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        for(Map<String, Object> values : valuesList)
        {
            // One child query per task, capped at 10000 rows and limited to the three fields the
            // validators require of each item.
            List<Map<String, Object>> bdList = bdRecordSet.search(
                    Filter.equal("task_id", MapUtils.getString(values, "id")),
                    Arrays.asList(
                            "thing_model_id",
                            "thing_entity_id",
                            "business_data_type"
                    ),
                    10000, 0, "");
            // An empty result becomes an empty list, so a task with no rows still shows
            // business_data as an empty list.
            if(CollectionUtils.isEmpty(bdList)) bdList = new ArrayList<>();
            Map<String, Object> srcConfigs =
                    MapUtils.getMap(values, "source_configuration");
            // Tasks returned without source_configuration, for example when properties excluded
            // it, get no business_data key.
            if(!Objects.isNull(srcConfigs))
                srcConfigs.put("business_data", bdList);
        }
        return valuesList;
    }

    /**
     * Runs the regular search and adds a stats map to each task, built from three counting
     * services on the archive record and restore record models.
     */
    @MethodService(name = "searchWithStats", description = "搜索结果捆绑统计信息")
    public List<Map<String, Object>> searchWithStats(RecordSet rs, Filter filter, List<String> properties,
                                                     Integer limit, Integer offset, String order)
    {
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.search(filter, properties,
                limit, offset, order);
        // The pre-archive total and archived count come from iiot_data_archive_record and the
        // restored count from iiot_data_archive_restore_record, each as a separate call per task.
        RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_record");
        RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(rs,
                "iiot_data_archive_restore_record");
        for(Map<String, Object> values : valuesList)
        {
            String taskId = MapUtils.getString(values, "id");
            Map<String, Long> stats = new HashMap<>();
            // 归档统计信息
            Long totDataRows = (Long) aRecordRs.call("getTotDataPreArchiveCntByTaskId", new Object[]{taskId});
            Long archiveDataRows = (Long) aRecordRs.call("getTotDataArchiveCntByTaskId", new Object[]{taskId});
            stats.put("tot_data_rows", totDataRows);
            stats.put("archive_data_rows", archiveDataRows);
            // Example: tot_data_rows 1000 and archive_data_rows 600 give wait_archive_data_rows
            // 400.
            stats.put("wait_archive_data_rows", totDataRows - archiveDataRows);
            // 恢复统计信息
            Long restoreDataRows = (Long) rRecordRs.call("getTotDataRestoreCntByTaskId", new Object[]{taskId});
            stats.put("restore_data_rows", restoreDataRows);
            // The pending restore count is measured against the total, not the archived count:
            // with 1000 total and 250 restored it is 750.
            stats.put("wait_restore_data_rows", totDataRows - restoreDataRows);
            // stats is declared with store = false, so it exists only in these returned maps.
            values.put("stats", stats);
        }
        return valuesList;
    }

    /**
     * Updates one task. The PowerJob side is rebuilt rather than edited: existing archive and
     * restore jobs are deleted, a new archive job is saved from the new values and its ID written
     * with the task, then every business-data row of the task is deleted and recreated from the
     * submitted list. Values must form a full task definition, since checkParameters validates the
     * same fields as create.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values)
    {
        // Requires a non-empty map and exactly one selected record.
        if(MapUtils.isEmpty(values) || rs.size() != 1)
            throw new AppException("请选择数据归档任务");

        // The stored row is read first; it supplies the current status, the is_enable fallback and
        // the job IDs to delete.
        String id = rs.getId();
        List<Map<String, Object>> taskList =  rs.search(Filter.equal("id", id),
                Collections.singletonList("*"), 1, 0, "");
        if(CollectionUtils.isEmpty(taskList))
            throw new AppException(String.format("数据归档任务【%s】不存在", id));

        // The name check accepts a match whose id equals this record's id, so keeping the same
        // name passes.
        checkParameters(rs, values);
        Map<String, Object> cValues = taskList.get(0);
        // An update without is_enable keeps the stored one, for the status and the new job alike.
        if(StringUtils.isBlank(MapUtils.getString(values, "is_enable")))
            values.put("is_enable", cValues.get("is_enable"));
        // Status is recomputed only for a FINISHED task: an enabled update reopens it as
        // ARCHIVING, a disabled one as PENDING. For other statuses this method does not set status
        // itself.
        TaskStatus cStatus =
                TaskStatus.of(MapUtils.getIntValue(cValues, "status"));
        if(cStatus.equals(TaskStatus.FINISHED))
        {
            String isEnable = MapUtils.getString(values, "is_enable");
            if(CommonUtils.parseBoolean(isEnable))
                values.put("status", TaskStatus.ARCHIVING.getV());
            else values.put("status", TaskStatus.PENDING.getV());
        }

        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        List<Map<String, Object>> bdList =
                (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        SourceStrategyType srcStrategyType =
                SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs =
                MapUtils.getMap(values, "source_strategy_configuration");
        // Passing the task's own id skips its existing child rows, so resubmitting the same items
        // with the same range does not conflict with itself.
        checkBusinessDataValidation(rs, id, bdList, srcStrategyType, srcStrategyConfigs);
        // 移除子表数据
        if(!Objects.isNull(srcConfigs)) srcConfigs.remove("business_data");

        PowerJobClient client = PowerJobUtils.getClient();
        if(Objects.isNull(client))
            throw new AppException("获取【PowerJobClient】失败");

        // A null pj_archive_task_id skips the delete rather than failing.
        Long archiveJobId = MapUtils.getLong(cValues, "pj_archive_task_id");
        if(!Objects.isNull(archiveJobId))
        {
            // Old jobs are deleted before the new one is saved. If saveJob fails afterwards, the
            // stored job IDs are cleared before the error is raised.
            ResultDTO<Void> deleteRes = client.deleteJob(archiveJobId);
            if(!deleteRes.isSuccess())
                throw new AppException(String.format("移除数据备份任务【%s-%s】失败，详情: %s",
                        id, archiveJobId, deleteRes.getMessage()));
        }

        // The restore job is deleted as well and its ID set to null in values, so the super update
        // below clears the stored link.
        Long restoreJobId = MapUtils.getLong(cValues, "pj_restore_task_id");
        if(!Objects.isNull(restoreJobId))
        {
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if(!deleteRes.isSuccess())
                throw new AppException(String.format("移除数据备份任务【%s-%s】失败，详情: %s",
                        id, restoreJobId, deleteRes.getMessage()));
            values.put("pj_restore_task_id", null);
        }

        ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRequest(values));
        if(!saveRes.isSuccess())
        {
            // Both job IDs are nulled through a separate super update and committed before
            // throwing, because the old jobs are already gone; the rest of the submitted values
            // are not saved.
            Map<String, Object> clearedJobIds = new HashMap<>();
            clearedJobIds.put("pj_archive_task_id", null);
            clearedJobIds.put("pj_restore_task_id", null);
            rs.callSuper(DataArchiveTask.class, "update", new Object[]{clearedJobIds});
            rs.getMeta().flush();
            rs.getMeta().commit();
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s",
                    id, saveRes.getMessage()));
        }

        // Only the archive job is recreated. pj_restore_task_id is cleared because its job has
        // been deleted.
        values.put("pj_archive_task_id", saveRes.getData());

        // 继续更新任务
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", new Object[]{values});
        // Committed before the child rows are replaced, in the same order as create.
        rs.getMeta().flush();
        rs.getMeta().commit();

        // 先复制, 再更新业务数据列表
        List<Map<String, Object>> bdListCopy = new LinkedList<>(bdList);
        for(Map<String, Object> bd : bdListCopy)
            bd.put("task_id", id);
        RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // Existing child ids are collected, up to 10000, and those rows deleted before the
        // submitted list is created, so the stored set ends up equal to the submitted one.
        List<Map<String, Object>> oBdList =
                bdRecordSet.search(Filter.equal("task_id", id),
                        Collections.singletonList("id"), 10000, 0, "");
        List<String> oBdIdList = oBdList.stream()
                .map(bd -> MapUtils.getString(bd, "id"))
                .collect(Collectors.toList());
        bdRecordSet.browse(oBdIdList).delete();
        bdRecordSet.create(bdListCopy);

        return rSet;
    }

    /**
     * Deletes the selected tasks only after every one of them passes the status check, so a single
     * archiving or restoring task blocks the whole batch before any PowerJob job is touched. Then
     * each task's archive job is deleted, followed by the base delete and a commit.
     */
    @Override
    public boolean delete(RecordSet rs)
    {
        // A null or empty selection is rejected.
        if(Objects.isNull(rs) || !rs.any())
            throw new AppException("请选择数据归档任务");
        // Rows are re-read to get status and job IDs; at most 10000 tasks are loaded.
        List<Map<String, Object>> valuesList = rs.search(
                Filter.in("id", rs.getIds()),
                Collections.singletonList("*"), 10000, 0, "");


        // Example: deleting A (PENDING) and B (RESTORING) throws on B, and A's job is kept because
        // job removal starts only in the second loop.
        for(Map<String, Object> values : valuesList)
        {
            String id = MapUtils.getString(values, "id");
            TaskStatus status =
                    TaskStatus.of(MapUtils.getIntValue(values, "status"));
            if(status.equals(TaskStatus.ARCHIVING))
                throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，请先中止该任务",
                        id, TaskStatus.ARCHIVING.getL()));
            if(status.equals(TaskStatus.RESTORING))
                throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，请先中止该任务",
                        id, TaskStatus.RESTORING.getL()));
        }

        PowerJobClient client = PowerJobUtils.getClient();
        if(Objects.isNull(client))
            throw new AppException("获取【PowerJobClient】失败");

        // Only pj_archive_task_id is deleted here, and a task without one is skipped. A failed
        // delete throws mid-loop, after jobs of earlier tasks are removed and before any task row
        // is deleted.
        for(Map<String, Object> values : valuesList)
        {
            String id = MapUtils.getString(values, "id");
            // 删除数据备份任务
            Long archiveJobId = MapUtils.getLong(values, "pj_archive_task_id");
            if(!Objects.isNull(archiveJobId))
            {
                ResultDTO<Void> deleteRes = client.deleteJob(archiveJobId);
                if(!deleteRes.isSuccess())
                {
                    throw new AppException(String.format("移除数据备份任务【%s-%s】失败, 详情: %s",
                            id, archiveJobId, deleteRes.getMessage()));
                }
            }
        }

        boolean rSet = (Boolean) rs.callSuper(DataArchiveTask.class, "delete", new Object[0]);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Writes the given fields directly through the base update and commits, with no validation,
     * status logic, PowerJob call or business-data handling; it still requires exactly one
     * selected record and a non-empty map.
     */
    @MethodService(name = "updateTask", description = "更新任务信息")
    public RecordSet updateTask(RecordSet rs, Map<String, Object> values)
    {
        if(MapUtils.isEmpty(values) || rs.size() != 1)
            throw new AppException("请选择数据归档任务");
        // 直接调用父类更新, 不做参数校验
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", new Object[]{values});
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Moves a PENDING task to ARCHIVING: it re-enables the archive job if the task has one and
     * stores is_enable 1. Any other status is rejected with its label in the message.
     */
    @MethodService(name = "start", description = "数据归档任务【执行】")
    public boolean start(RecordSet rs)
    {
        // Exactly one task must be selected.
        if(Objects.isNull(rs) || !rs.any() || rs.size() != 1)
            throw new AppException("请选择数据归档任务");
        String id = rs.getId();
        List<Map<String, Object>> valuesList =
                rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if(CollectionUtils.isEmpty(valuesList))
            throw new AppException(String.format("数据归档任务【%s】不存在", id));

        Map<String, Object> values = valuesList.get(0);
        // The row from search carries business_data inside source_configuration, so it is removed
        // before the full row is written back.
        Map<String, Object> srcConfigs =
                MapUtils.getMap(values, "source_configuration");
        if(!Objects.isNull(srcConfigs))
            srcConfigs.remove("business_data");

        TaskStatus status =
                TaskStatus.of(MapUtils.getIntValue(values, "status"));
        if(!status.equals(TaskStatus.PENDING))
            throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，不支持当前操作.",
                    id, status.getL()));

        PowerJobClient client = PowerJobUtils.getClient();
        if(Objects.isNull(client))
            throw new AppException("获取【PowerJobClient】失败");

        // A task with no archive job ID is still switched to ARCHIVING; only the enableJob call is
        // skipped.
        Long archiveJobId = MapUtils.getLong(values, "pj_archive_task_id");
        if(!Objects.isNull(archiveJobId))
        {
            ResultDTO<Void> enableRes = client.enableJob(archiveJobId);
            if(!enableRes.isSuccess())
                throw new AppException(String.format("启用数据备份任务【%s-%s】失败, 详情: %s",
                        id, archiveJobId, enableRes.getMessage()));
        }
        values.put("is_enable", "1");
        values.put("status", TaskStatus.ARCHIVING.getV());

        // The whole re-read row is passed to the base update, not just the changed fields.
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", new Object[]{values});
        rs.getMeta().flush();
        rs.getMeta().commit();

        // Returns true when the update reports at least one record.
        return result.size() > 0;
    }

    /**
     * Halts an enabled task that is ARCHIVING or RESTORING. Archiving is stopped by disabling the
     * archive job, which is kept so start can enable it again; restoring is stopped by deleting
     * the restore job and clearing its ID. Afterwards is_enable is 0 and status is FINISHED if the
     * schedule is out of date, otherwise PENDING.
     */
    @MethodService(name = "stop", description = "数据归档任务【中止】")
    public boolean stop(RecordSet rs)
    {
        if(Objects.isNull(rs) || !rs.any() || rs.size() != 1)
            throw new AppException("请选择数据归档任务");
        String id = rs.getId();
        List<Map<String, Object>> valuesList =
                rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if(CollectionUtils.isEmpty(valuesList))
            throw new AppException(String.format("数据归档任务【%s】不存在", id));

        Map<String, Object> values = valuesList.get(0);
        Map<String, Object> srcConfigs =
                MapUtils.getMap(values, "source_configuration");
        if(!Objects.isNull(srcConfigs))
            srcConfigs.remove("business_data");

        TaskStatus taskStatus =
                TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // With the four status options, this leaves ARCHIVING and RESTORING, and the branch below
        // treats everything but ARCHIVING as a restore.
        if(taskStatus.equals(TaskStatus.PENDING) ||
                taskStatus.equals(TaskStatus.FINISHED))
            throw new AppException(String.format("数据归档任务任务【%s】处于【%s】状态，不支持当前操作.",
                    id, taskStatus.getL()));

        // A disabled task is rejected even when its status is active.
        if(!CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable")))
            throw new AppException(String.format("数据归档任务任务【%s】已停用", id));

        PowerJobClient client = PowerJobUtils.getClient();
        if(Objects.isNull(client))
            throw new AppException("获取【PowerJobClient】失败");

        // 备份操作
        if(taskStatus.equals(TaskStatus.ARCHIVING))
        {
            // 停止归档任务调度
            Long archiveJobId = MapUtils.getLongValue(values, "pj_archive_task_id");
            ResultDTO<Void> disableRes = client.disableJob(archiveJobId);
            if(!disableRes.isSuccess())
                throw new AppException(String.format("禁用数据备份任务【%s-%s】失败，详情: %s",
                        id, archiveJobId, disableRes.getMessage()));
        }
        // 恢复操作
        else
        {
            // 停止还原任务调度
            Long restoreJobId = MapUtils.getLongValue(values, "pj_restore_task_id");
            // restore always deletes and recreates this job, so it is deleted here rather than
            // disabled.
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if(!deleteRes.isSuccess())
                throw new AppException(String.format("移除数据备份任务【%s-%s】失败，详情: %s",
                        id, restoreJobId, deleteRes.getMessage()));
            values.put("pj_restore_task_id", null);
        }

        values.put("is_enable", "0");
        ScheduleType scheduleType =
                ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        Map<String, Object> scheduleConfigs =
                MapUtils.getMap(values, "schedule_configuration");
        // CommonUtils.checkTaskOutOfDate decides from schedule_type and schedule_configuration; a
        // FINISHED task is accepted by restore and reset by update, while start accepts only
        // PENDING.
        if(CommonUtils.checkTaskOutOfDate(scheduleType, scheduleConfigs))
            values.put("status", TaskStatus.FINISHED.getV());
        else values.put("status", TaskStatus.PENDING.getV());
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", new Object[]{values});
        rs.getMeta().flush();
        rs.getMeta().commit();

        return result.size() > 0;
    }

    /**
     * Starts a restore for a task that is PENDING or FINISHED: any previous restore job is
     * deleted, a new one is built by CommonUtils.makeRestoreTaskRequest from the task row, saved
     * and triggered at once with runJob, and the task is stored as enabled and RESTORING with the
     * new job ID.
     */
    @MethodService(name = "restore", description = "数据归档任务【恢复】")
    public boolean restore(RecordSet rs)
    {
        if(Objects.isNull(rs) || !rs.any() || rs.size() != 1)
            throw new AppException("请选择数据归档任务");
        String id = rs.getId();
        List<Map<String, Object>> valuesList =
                rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if(CollectionUtils.isEmpty(valuesList))
            throw new AppException(String.format("数据归档任务【%s】不存在", id));

        Map<String, Object> values = valuesList.get(0);
        Map<String, Object> srcConfigs =
                MapUtils.getMap(values, "source_configuration");
        // business_data is dropped before the row is written back, as in start.
        if(MapUtils.isNotEmpty(srcConfigs))
            srcConfigs.remove("business_data");

        TaskStatus taskStatus =
                TaskStatus.of(MapUtils.getIntValue(values, "status"));
        if(taskStatus.equals(TaskStatus.ARCHIVING) ||
                taskStatus.equals(TaskStatus.RESTORING))
            throw new AppException(String.format("数据归档任务处于【%s】状态，不支持当前操作",
                    taskStatus.getL()));

        PowerJobClient client = PowerJobUtils.getClient();
        if(Objects.isNull(client))
            throw new AppException("获取【PowerJobClient】失败");

        // 移除任务
        Long restoreJobId = MapUtils.getLong(values, "pj_restore_task_id");
        // A restore job ID left by an earlier restore is deleted first; a null ID skips this.
        if(!Objects.isNull(restoreJobId))
        {
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if(!deleteRes.isSuccess())
                throw new AppException(String.format("移除数据备份任务【%s-%s】失败, 详情: %s",
                        id, restoreJobId, deleteRes.getMessage()));
        }
        // 创建任务并触发
        SaveJobInfoRequest request = CommonUtils.makeRestoreTaskRequest(values);
        ResultDTO<Long> saveRes = client.saveJob(request);
        if(!saveRes.isSuccess())
            throw new AppException(String.format("提交数据备份任务【%s】失败, 详情: %s",
                    id, saveRes.getMessage()));
        // The new ID is put into values before runJob, but values are persisted only after runJob
        // succeeds, so a failed trigger throws without storing it.
        values.put("pj_restore_task_id", saveRes.getData());
        // 触发恢复任务
        ResultDTO<Long> runRes = client.runJob(saveRes.getData());
        if(!runRes.isSuccess())
            throw new AppException(String.format("触发数据备份任务【%s-%s】失败, 详情: %s",
                    id, saveRes.getData(),
                    runRes.getMessage()));

        // 更新任务状态
        values.put("is_enable", "1");
        values.put("status", TaskStatus.RESTORING.getV());
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", new Object[]{values});
        rs.getMeta().flush();
        rs.getMeta().commit();

        return result.size() > 0;
    }

    /**
     * Runs the four validators in a fixed order and stops at the first AppException, so a request
     * with several problems reports only the earliest: base fields, then source, target and
     * schedule.
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values)
    {
        // 检查基础参数合法性
        checkBaseParameters(rs, values);
        // 检查源端数据源合法性
        checkSourceParameters(rs, values);
        // 检查终端数据源合法性
        checkTargetParameters(rs, values);
        // 调度参数合法性检测
        checkScheduleParameters(rs, values);
    }

    private void checkBaseParameters(RecordSet rs, Map<String, Object> values)
    {
        // 检查名称判空
        String name = MapUtils.getString(values, "name");
        if(StringUtils.isBlank(name))
            throw new AppException("参数【任务名称】缺失或者是空值");
        if(name.length() > 128)
            throw new AppException("参数【任务名称】最大长度限制是: 128");
        // 名称唯一性检测
        List<Map<String, Object>> taskList =
                rs.search(Filter.equal("name", name),
                        Collections.singletonList("id"), 1, 0, "");
        // The search returns at most one row; it counts as a duplicate only when its id differs
        // from rs.getId(), which lets update keep the task's own name.
        if(CollectionUtils.isNotEmpty(taskList) &&
                !MapUtils.getString(taskList.get(0), "id").equals(rs.getId()))
            throw new AppException("参数【任务名称】重复");
        // description defaults to an empty string, so an absent one passes.
        String description = MapUtils.getString(values, "description", "");
        if(StringUtils.isNotBlank(description) && description.length() > 500)
            throw new AppException("参数【任务描述】最大长度限制是: 500");
    }

    /**
     * Validates the source type, its configuration with the business_data list, and the time-range
     * strategy.
     */
    private void checkSourceParameters(RecordSet rs, Map<String, Object> values)
    {
        SourceType srcType =
                SourceType.of(MapUtils.getIntValue(values, "source_type"));
        if(srcType.equals(SourceType.NULL))
            throw new AppException("参数【源端数据源类型】缺失或者暂未支持");

        Map<String, Object> srcConfigs =
                MapUtils.getMap(values, "source_configuration");
        if(MapUtils.isEmpty(srcConfigs))
                throw new AppException("参数【源端数据源配置】缺失");
        // business_data must be a list of maps; each item needs non-blank thing_model_id and
        // thing_entity_id and a business_data_type readable as a number.
        List<Map<String, Object>> bdList =
                (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        if(CollectionUtils.isEmpty(bdList))
            throw new AppException("参数【源端数据源配置】-【业务数据】缺失");
        if(CollectionUtils.isEmpty(bdList))
            throw new AppException("参数【源端数据源配置】-【业务数据】需至少包含一个业务数据项");
        for(Map<String, Object> bd : bdList)
        {
            if(StringUtils.isBlank(MapUtils.getString(bd, "thing_model_id")))
                throw new AppException("参数【源端数据源配置】-【业务数据】-【物模型ID】缺失");
            if(StringUtils.isBlank(MapUtils.getString(bd, "thing_entity_id")))
                throw new AppException("参数【源端数据源配置】-【业务数据】-【物实体ID】缺失");
            if(Objects.isNull(MapUtils.getInteger(bd, "business_data_type")))
                throw new AppException("参数【源端数据源配置】-【业务数据】-【业务数据类型】缺失");
        }

        // Only the custom time range needs extra configuration; the full-range strategy passes
        // with no strategy map.
        SourceStrategyType srcStrategyType =
                SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        if(srcStrategyType.equals(SourceStrategyType.NULL))
            throw new AppException("参数【源端数据源策略类型】缺失或者暂未支持");
        if(srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE))
        {
            Map<String, Object> srcStrategyConfigs =
                    MapUtils.getMap(values, "source_strategy_configuration");
            if(MapUtils.isEmpty(srcStrategyConfigs))
                throw new AppException("参数【源端数据源策略配置】缺失");

            String strStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
            if(StringUtils.isBlank(strStartTime))
                throw new AppException("参数【源端数据源策略配置】-【查询开始时间】缺失");

            String strEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");
            if(StringUtils.isBlank(strEndTime))
                throw new AppException("参数【源端数据源策略配置】-【查询结束时间】缺失");

            // Both times use DATE_MINUTE_DTF; a string in another format raises the parser's
            // DateTimeParseException rather than an AppException.
            LocalDateTime startTime = LocalDateTime.parse(strStartTime, ArchiveConstants.DATE_MINUTE_DTF);
            LocalDateTime endTime = LocalDateTime.parse(strEndTime, ArchiveConstants.DATE_MINUTE_DTF);
            // Equal start and end pass, giving a one-minute range once checkBusinessDataValidation
            // widens it.
            if(startTime.isAfter(endTime))
                throw new AppException("参数【源端数据源策略配置】-【查询开始时间】需小于【查询结束时间】");
        }
    }

    /**
     * Validates the target type, the keys its configuration needs, and that a target strategy type
     * is present.
     */
    private void checkTargetParameters(RecordSet rs, Map<String, Object> values)
    {
        TargetType tgtType =
                TargetType.of(MapUtils.getIntValue(values, "target_type"));
        if(tgtType.equals(TargetType.NULL))
            throw new AppException("参数【终端数据源类型】缺失或者暂未支持");

        Map<String, Object> tgtConfigs =
                MapUtils.getMap(values, "target_configuration");
        if(MapUtils.isEmpty(tgtConfigs))
            throw new AppException("参数【终端数据源配置】缺失");

        // Any non-NULL type other than SERVER and OSS is rejected in the final else, naming its
        // label.
        if(tgtType.equals(TargetType.SERVER))
        {
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_ip")))
                throw new AppException("参数【终端数据源配置】-【服务器IP】缺失");
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_port")))
                throw new AppException("参数【终端数据源配置】-【服务器端口】缺失");
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_user")))
                throw new AppException("参数【终端数据源配置】-【服务器用户】缺失");
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_password")))
                throw new AppException("参数【终端数据源配置】-【服务器密码】缺失");
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_directory")))
                throw new AppException("参数【终端数据源配置】-【服务器目标目录】缺失");
        }
        else if(tgtType.equals(TargetType.OSS))
        {
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_type")))
                throw new AppException("参数【终端数据源配置】-【对象存储类型】缺失");
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_endpoint")))
                throw new AppException("参数【终端数据源配置】-【对象存储Endpoint】缺失");
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_access_key")))
                throw new AppException("参数【终端数据源配置】-【对象存储AccessKey】缺失");
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_secret_key")))
                throw new AppException("参数【终端数据源配置】-【对象存储SecretKey】缺失");
            if(StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_bucket")))
                throw new AppException("参数【终端数据源配置】-【对象存储Bucket】缺失");
        }
        else throw new AppException(String.format("暂不支持数据源类型【%s】", tgtType.getL2()));

        if(Objects.isNull(MapUtils.getInteger(values, "target_strategy_type")))
            throw new AppException("参数【终端数据源策略类型】缺失");
    }

    /**
     * Validates schedule_type, the keys schedule_configuration needs for it, and finally that
     * CommonUtils.checkTaskExeTimeValidation accepts them.
     */
    private void checkScheduleParameters(RecordSet rs, Map<String, Object> values)
    {
        // 检测任务的调度类型配置是否合法
        ScheduleType scheduleType =
                ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        if(Objects.isNull(scheduleType))
            throw new AppException("参数【调度类型】缺失或者暂不支持");
        // 检测任务调度配置是否合法
        Map<String, Object> scheduleConfigs =
                MapUtils.getMap(values, "schedule_configuration");
        // The map must be non-empty for every type, before the per-type keys are checked.
        if(MapUtils.isEmpty(scheduleConfigs))
            throw new AppException("参数【调度配置】缺失");
        if(scheduleType.equals(ScheduleType.SINGLE_TIME))
        {
            if(StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "execute_time")))
                throw new AppException("参数【调度配置】-【执行时间】缺失");
        }
        else if(scheduleType.equals(ScheduleType.EVERY_DAY))
        {
            if(StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
                throw new AppException("参数【调度配置】-【执行周期起始时间】缺失");
        }
        else if(scheduleType.equals(ScheduleType.EVERY_WEEK))
        {
            // The repeat day is checked with isNull rather than isBlank, so any present value,
            // even an empty string, passes; start_time must be non-blank.
            if(Objects.isNull(MapUtils.getString(scheduleConfigs, "execute_week_day")))
                throw new AppException("参数【调度配置】-【重复时间】缺失");
            if(StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
                throw new AppException("参数【调度配置】-【执行周期起始时间】缺失");
        }
        else if(scheduleType.equals(ScheduleType.EVERY_MONTH))
        {
            if(Objects.isNull(
                    MapUtils.getString(scheduleConfigs, "execute_month_day")))
                throw new AppException("参数【调度配置】-【重复时间】缺失");
            if(StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
                throw new AppException("参数【调度配置】-【执行周期起始时间】缺失");
        }
        else throw new AppException(String.format("暂不支持调度类型【%s】", scheduleType));
        // 检测任务执行时间是否满足执行一次归档操作
        if(!CommonUtils.checkTaskExeTimeValidation(scheduleType, scheduleConfigs))
            throw new AppException("参数【调度配置】需至少保证执行一次");
    }

    /**
     * Rejects business data that another task already archives over an overlapping time range. For
     * each submitted item it finds every stored child row with the same thing_model_id,
     * thing_entity_id and business_data_type, loads the owning task, and throws if either side is
     * full-range or the two ranges overlap.
     */
    private void checkBusinessDataValidation(
            RecordSet rs, String id, List<Map<String, Object>> bdList,
            SourceStrategyType srcStrategyType, Map<String, Object> srcStrategyConfigs
    ){
        // 检查业务数据是否已被其他任务在重叠时间范围内归档
        RecordSet bdRecordSet =
                CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // startTime and endTime stay null for the full-range strategy, and a null startTime later
        // means this request covers all time.
        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        if(srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE))
        {
            // Minute strings are widened to millisecond bounds: a start minute of 10:00 becomes
            // 10:00:00.000 and an end minute of 10:30 becomes 10:30:59.999, so the end minute is
            // included in full.
            startTime = LocalDateTime.parse(
                    MapUtils.getString(srcStrategyConfigs, "query_start_time") +
                            ":00.000",
                    ArchiveConstants.DATE_TIME_DTF);
            endTime = LocalDateTime.parse(
                    MapUtils.getString(srcStrategyConfigs, "query_end_time") +
                            ":59.999", ArchiveConstants.DATE_TIME_DTF);
        }
        for(Map<String, Object> bd : bdList)
        {
            String thingModelId = MapUtils.getString(bd, "thing_model_id");
            String thingEntityId = MapUtils.getString(bd, "thing_entity_id");
            BusinessDataType bdType =
                    BusinessDataType.of(MapUtils.getIntValue(bd, "business_data_type"));
            // Up to 10000 matching rows per item; business_data_type is matched on the value of
            // the BusinessDataType mapped from the submitted integer.
            List<Map<String, Object>> cBdList = bdRecordSet.search(
                    Filter.AND(
                            Filter.equal("thing_model_id", thingModelId),
                            Filter.equal("thing_entity_id", thingEntityId),
                            Filter.equal("business_data_type", bdType.getV())
                    ),
                    Arrays.asList("task_id", "thing_model_id",
                            "thing_entity_id", "business_data_type"),
                    10000, 0, "");
            // Every matching row is inspected. If several tasks already hold this business data,
            // each of them is checked for a conflict.
            for(Map<String, Object> cBd : cBdList)
            {

                String taskId = MapUtils.getString(cBd, "task_id");
                // Rows owned by the task being checked are skipped, so only other tasks can
                // conflict.
                if(!taskId.equals(id))
                {
                    List<Map<String, Object>> tasks = rs.search(
                            Filter.equal("id", taskId), Arrays.asList(
                                    "id", "source_strategy_type",
                                    "source_strategy_configuration"
                            ), 10000, 0, "");
                    // A row whose owning task is not found is ignored.
                    if(CollectionUtils.isNotEmpty(tasks))
                    {
                        Map<String, Object> task = tasks.get(0);
                        LocalDateTime cStartTime = null;
                        LocalDateTime cEndTime = null;
                        SourceStrategyType cSrcStrategyType =
                                SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
                        Map<String, Object> cSrcStrategyConfigs =
                                MapUtils.getMap(task, "source_strategy_configuration");
                        // The other task's range is widened the same way; for its full-range
                        // strategy cStartTime stays null.
                        if(cSrcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE))
                        {
                            String cStrStartTime = MapUtils.getString(cSrcStrategyConfigs, "query_start_time") +
                                    ":00.000";
                            cStartTime = LocalDateTime.parse(cStrStartTime, ArchiveConstants.DATE_TIME_DTF);
                            String cStrEndTime = MapUtils.getString(cSrcStrategyConfigs, "query_end_time") +
                                    ":59.999";
                            cEndTime = LocalDateTime.parse(cStrEndTime, ArchiveConstants.DATE_TIME_DTF);
                        }
                        String thingModeName = MapUtils.getString(cBd, "thing_model_name");
                        String thingEntityName = MapUtils.getString(cBd, "thing_entity_name");
                        String bdName = MapUtils.getString(cBd, "business_data_name");
                        // If the other task covers all time, any range in this request conflicts.
                        if(Objects.isNull(cStartTime))
                            throw new AppException(
                                    String.format("数据归档任务【%s】已将业务数据【%s-%s-%s】配置【全时间范围】数据归档",
                                            taskId, thingModeName, thingEntityName, bdName));
                        // Otherwise a full-range request conflicts with any ranged task, and for
                        // two ranges the test amounts to closed-interval overlap. Example: an
                        // existing 08:00 to 09:00 ends at 09:00:59.999; a new 09:00 to 10:00
                        // starts at 09:00:00.000, before that end, so it conflicts; a new 09:01 to
                        // 10:00 starts at 09:01:00.000, after it, so it passes.
                        if(Objects.isNull(startTime))
                            throw new AppException(
                                    String.format("数据归档任务【%s】已将业务数据【%s-%s-%s】配置【%s】-【%s】数据归档",
                                            taskId, thingModeName, thingEntityName, bdName,
                                            cStartTime.format(ArchiveConstants.DATE_MINUTE_DTF),
                                            cEndTime.format(ArchiveConstants.DATE_MINUTE_DTF))
                            );
                        else if(
                                (cStartTime.isBefore(endTime) &&
                                        (startTime.isBefore(cEndTime) || startTime.isEqual(cEndTime))) ||
                                        (startTime.isBefore(cEndTime) &&
                                                (cStartTime.isBefore(endTime) || cStartTime.isEqual(endTime))) ||
                                                cStartTime.isEqual(startTime) && cEndTime.isEqual(endTime)
                        ) throw new AppException(
                                    String.format("数据归档任务【%s】已将业务数据【%s-%s-%s】配置【%s】-【%s】数据归档",
                                            taskId, thingModeName, thingEntityName, bdName,
                                            cStartTime.format(ArchiveConstants.DATE_MINUTE_DTF),
                                            cEndTime.format(ArchiveConstants.DATE_MINUTE_DTF)));
                    }
                }
            }
        }
    }
}
