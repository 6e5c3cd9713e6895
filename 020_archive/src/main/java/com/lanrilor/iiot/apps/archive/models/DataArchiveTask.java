/*
 * Manages data archive tasks as a stored model whose lifecycle is mirrored by jobs on a PowerJob
 * scheduler. create and update first validate the submitted form and reject business-data items
 * whose time range overlaps another task's range. They then submit the archive job and write the
 * task row. Each business_data item is stored as its own row in iiot_data_archive_business_data,
 * keyed by task_id. search puts those rows back under source_configuration and adds row counts
 * from the archive and restore record models. start, stop and restore move the status between
 * pending, archiving, restoring and finished, enabling, disabling, deleting or running the
 * matching PowerJob jobs. delete refuses tasks that are archiving or restoring.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.BusinessDataType;
import com.lanrilor.iiot.apps.archive.common.DataArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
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

import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;

/**
 * Registers the class as model iiot_data_archive_task; the related models it reads and writes are
 * reached by name through CommonUtils.getRecordSetByModelName.
 */
@Model(name = "iiot_data_archive_task", type = Model.ModelType.Buss, isAutoLog = Bool.True,
        displayName = "数据归档任务模型")
public class DataArchiveTask extends BaseModel<DataArchiveTask>
{
    /**
     * Used where failing to delete a PowerJob job should not abort the operation, so those
     * failures are logged instead of thrown.
     */
    private static final Logger LOGGER
            = LoggerFactory.getLogger(DataArchiveTask.class);

    /**
     * The pattern admits only CJK characters, ASCII letters, digits and underscore;
     * checkBaseParameters separately enforces the 128 limit and uniqueness of the name.
     */
    @Property(displayName = "任务名称", length = 128)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    private String name;

    /**
     * Written as the strings "1" or "0" by this class and read back through
     * CommonUtils.parseBoolean; start and restore set it to "1", stop sets it to "0".
     */
    @Property(displayName = "任务是否生效", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "生效", value = "1"), @Option(label = "失效", value = "0")})
    private Boolean is_enable;

    /**
     * One of four options (pending, archiving, restoring, finished); create, update, start, stop
     * and restore set it themselves, and delete, start, stop and restore use it to decide which
     * operation is allowed.
     */
    @Property(dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "未执行", value = "1"),
            @Option(label = "归档中", value = "2"), @Option(label = "恢复中", value = "3"),
            @Option(label = "已结束", value = "4")})
    private Integer status;

    @Property(displayName = "任务描述", length = 500)
    private String description;

    /**
     * Set only from the id PowerJob returns on saveJob; update removes any client-supplied value
     * before writing.
     */
    @Property(displayName = "PowerJob归档任务ID")
    private Long pj_archive_task_id;

    /**
     * Set by restore after saving the restore job and cleared by stop when a restoring task is
     * stopped.
     */
    @Property(displayName = "PowerJob恢复任务ID")
    private Long pj_restore_task_id;

    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    @Selection(values = {@Option(label = "TDENGINE", value = "1000")})
    private Integer source_type;

    /**
     * On input and in search results this map carries a business_data list, but that list is
     * removed before the row is written and kept in the business-data model instead.
     */
    @Property(displayName = "源端数据源配置", length = 1280)
    private Map<String, Object> source_configuration;

    /**
     * Value 1 is the full time range, value 2 a specified range; only the specified range requires
     * source_strategy_configuration.
     */
    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "全时间范围", value = "1"),
            @Option(label = "指定时间范围", value = "2")})
    private Integer source_strategy_type;

    /**
     * For a specified range it holds query_start_time and query_end_time at minute precision,
     * parsed with DataArchiveConstants.DATE_MINUTE_DTF.
     */
    @Property(displayName = "源端数据源策略配置")
    private Map<String, Object> source_strategy_configuration;

    /**
     * 1100 is server storage and 1200 object storage; checkTargetParameters requires a different
     * set of keys in target_configuration for each.
     */
    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1100")
    @Selection(values = {@Option(label = "服务器存储", value = "1100"),
            @Option(label = "对象存储", value = "1200")})
    private Integer target_type;

    /**
     * For server storage it must hold server_ip, server_port, server_user, server_password and
     * server_directory; for object storage oss_type, oss_endpoint, oss_access_key, oss_secret_key
     * and oss_bucket.
     */
    @Property(displayName = "终端数据源配置")
    private Map<String, Object> target_configuration;

    /**
     * checkTargetParameters only checks that a value is present; it does not compare it against
     * the two options.
     */
    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "多文件存储", value = "1"),
            @Option(label = "单文件存储", value = "2")})
    private Integer target_strategy_type;

    @Property(displayName = "终端数据源策略配置")
    private Map<String, Object> target_strategy_configuration;

    /**
     * Single run, daily, weekly or monthly; schedule_configuration must then hold the keys checked
     * in checkScheduleParameters.
     */
    @Property(displayName = "任务调度类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "单次", value = "1"), @Option(label = "每天", value = "2"),
            @Option(label = "每周", value = "3"), @Option(label = "每月", value = "4")})
    private Integer schedule_type;

    /**
     * Read both when the job request is built and by stop, which uses it to decide between
     * finished and pending.
     */
    @Property(displayName = "任务调度配置")
    private Map<String, Object> schedule_configuration;

    /**
     * Creates one task. In order it validates the form, assigns the id and status, checks for
     * overlapping business data, submits the PowerJob job, writes the task row and commits. Only
     * after the commit does it write the business-data rows. Each step mutates the single values
     * map, which is also the map handed to the super create.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList)
    {
        // Exactly one form is accepted because the id, status and job id are written into that one
        // map before it is passed on to the super create.
        if (CollectionUtils.isEmpty(valuesList) || valuesList.size() != 1)
        {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }

        // 【参数校验】
        final Map<String, Object> values = valuesList.get(0);
        // Besides rejecting bad input, this guarantees a non-empty business_data list and a known
        // source strategy type, which the unguarded uses of bdList and srcStrategyType below
        // depend on.
        checkParameters(rs, values);
        // 获取主键ID
        final String tempId = MapUtils.getString(values, "temp_id");
        // A client-supplied temp_id becomes the task id; otherwise a fresh id is generated, and
        // the same id is later written into every business-data row.
        String id = StringUtils.isBlank(tempId)
                ? IdGenerator.nextId() : tempId;
        // 修改表单中id属性值
        values.put("id", id);
        // 默认生效
        if (!values.containsKey("is_enable"))
        {
            // Only a missing key defaults to enabled; an explicit blank value is kept and counts
            // as disabled both here and in the disable check below, e.g. is_enable "" gives status
            // PENDING and a disabled job.
            values.put("is_enable", "1");
        }
        final String isEnable = MapUtils.getString(values, "is_enable");
        // 如果是生效创建任务，需要立即执行 归档中
        if (StringUtils.isNotBlank(isEnable)
                && CommonUtils.parseBoolean(isEnable))
        {
            // An enabled task starts in ARCHIVING straight away; a disabled one waits in PENDING
            // until start is called.
            values.put("status", TaskStatus.ARCHIVING.getV());
        } else {
            // 否则任务未执行
            values.put("status", TaskStatus.PENDING.getV());
        }

        // 【参数校验 2】 检查业务数据是否与其他的任务存在归档数据范围的交集
        final Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        // The list is still inside source_configuration here and stays there until after the job
        // request is built.
        List<Map<String, Object>> bdList
                = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        final SourceStrategyType srcStrategyType
                = SourceStrategyType.of(MapUtils.getInteger(values, "source_strategy_type"));
        final Map<String, Object> srcStrategyConfigs
                = MapUtils.getMap(values, "source_strategy_configuration");
        // Passing this task's id lets the overlap check skip business-data rows that already
        // belong to it.
        checkBusinessDataValidation(rs, id, bdList, srcStrategyType, srcStrategyConfigs);

        // 【功能逻辑】 -> PowerJob Worker提交数据归档任务
        final SaveJobInfoRequest request = CommonUtils.makeArchiveTaskRequest(values);
        // 提交数据归档任务
        final ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
        // A failed submission throws before any row is written, so no task is stored without a
        // job.
        if (!saveRes.isSuccess())
        {
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s",
                    id, saveRes.getMessage()));
        }
        // 将任务ID记录到任务表单
        values.put("pj_archive_task_id", saveRes.getData());
        // 如果任务的状态为非生效,需要将任务进行禁用
        if (StringUtils.isBlank(isEnable)
                || !CommonUtils.parseBoolean(isEnable))
        {
            final ResultDTO<Void> disableRes = PowerJobUtils.getClient()
                    .disableJob(saveRes.getData());
            if (!disableRes.isSuccess())
            {
                throw new AppException(String.format("数据归档任务【%s】禁用【PowerJob】-【%s】失败, 详情: %s",
                        id, saveRes.getData(), disableRes.getMessage()));
            }
        }

        // 【功能逻辑】 -> 创建任务
        // 业务数据单独存储，先拷贝后从源端配置中移除
        List<Map<String, Object>> bdListCopy = new LinkedList<>(bdList);
        // srcConfigs is the same map instance held in values, so removing the key here keeps
        // business_data out of the stored source_configuration column.
        srcConfigs.remove("business_data");
        // valuesList still wraps the mutated values map, so the row gets the generated id, status
        // and pj_archive_task_id.
        final RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "create", valuesList);

        // 先提交任务，再创建业务数据
        rs.getMeta().flush();
        // 提交事务
        rs.getMeta().commit();

        // 【功能逻辑】 -> 创建业务数据索引
        for (Map<String, Object> bd : bdListCopy)
        {
            // search and checkBusinessDataValidation find these rows by task_id, so each item must
            // carry the task id.
            bd.put("task_id", id);
        }
        RecordSet bdRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // These rows are written after the commit above, so a failure here leaves the task row and
        // its PowerJob job in place.
        bdRs.create(bdListCopy);

        return result;
    }

    /**
     * Runs the normal search, then for each returned task re-attaches its business-data rows and
     * adds a stats map of archive and restore row counts taken from the record models.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
                                            Integer limit, Integer offset, String order)
    {
        // A null filter is replaced so that the super search always receives a Filter object.
        if (Objects.isNull(filter))
        {
            filter = new Filter();
        }

        // 【功能逻辑 1】 父类模型搜索
        final List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(DataArchiveTask.class, "search",
                filter, properties, limit, offset, order);

        // 【功能逻辑 2】 补充任务业务数据列表
        RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        for (Map<String, Object> values : valuesList)
        {
            // One query per task, capped at 10000 rows, returning only the three fields needed to
            // rebuild the form.
            List<Map<String, Object>> bdList = bdRecordSet.search(
                    Filter.equal("task_id", MapUtils.getString(values, "id")),
                    Arrays.asList("thing_model_id",
                            "thing_entity_id",
                            "business_data_type"),
                    10000, 0, "");
            if (CollectionUtils.isEmpty(bdList))
            {
                // An empty list is put in place of a null result, so a task with no stored items
                // still shows business_data as a list.
                bdList = new ArrayList<>();
            }
            Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
            // Tasks fetched without source_configuration, for example when properties excludes it,
            // are returned without business_data.
            if (!Objects.isNull(srcConfigs))
            {
                srcConfigs.put("business_data", bdList);
            }
        }

        // 【功能逻辑 3】 统计归档记录、恢复记录
        final RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_record");
        final RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_restore_record");
        // Derived counts come from three record-model calls per task, e.g. tot 1000, archived 600,
        // restored 200 gives wait_archive_data_rows 400 and wait_restore_data_rows 800.
        for (Map<String, Object> values : valuesList)
        {
            final String taskId = MapUtils.getString(values, "id");
            Map<String, Long> stats = new HashMap<>();
            final Long totDataRows
                    = (Long) aRecordRs.call("getTotDataPreArchiveCntByTaskId", taskId);
            final Long archiveDataRows
                    = (Long) aRecordRs.call("getTotDataArchiveCntByTaskId", taskId);
            stats.put("tot_data_rows", totDataRows);
            stats.put("archive_data_rows", archiveDataRows);
            stats.put("wait_archive_data_rows", totDataRows - archiveDataRows);
            final Long restoreDataRows
                    = (Long) rRecordRs.call("getTotDataRestoreCntByTaskId", taskId);
            stats.put("restore_data_rows", restoreDataRows);
            stats.put("wait_restore_data_rows", totDataRows - restoreDataRows);
            values.put("stats", stats);
        }

        return valuesList;
    }

    /**
     * Replaces one task in full. It loads the stored row, validates the new form and may recompute
     * the status. It then swaps the old PowerJob jobs for a new archive job, writes and commits
     * the row, and finally rebuilds the task's business-data rows from the submitted list.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values)
    {
        // 【数据校验 1】 检查参数-中归档任务是否存在
        if (MapUtils.isEmpty(values) || rs.size() != 1)
        {
            throw new AppException("请选择数据归档任务");
        }

        // 【数据校验 2】检查数据归档任务是否存在
        final String id = rs.getId();
        // The stored row supplies the old job ids, status and is_enable that the rest of the
        // method compares against or deletes.
        List<Map<String, Object>> taskList = rs.search(
                Filter.equal("id", id),
                Collections.singletonList("*"),
                1, 0, "");
        if (CollectionUtils.isEmpty(taskList))
        {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }

        // 【数据校验 3】检查入参的参数
        checkParameters(rs, values);

        // 注意： 更新的时候，id不允许手动设置
        values.remove("id");
        // PowerJob任务不允许手动设置
        values.remove("pj_archive_task_id");
        values.remove("pj_restore_task_id");

        final Map<String, Object> cValues = taskList.get(0);
        // An update without is_enable keeps the stored one, for the status and the new job alike.
        if (StringUtils.isBlank(MapUtils.getString(values, "is_enable")))
        {
            values.put("is_enable", cValues.get("is_enable"));
        }
        // 【数据校验 4】 完成状态的，变更是否生效
        TaskStatus cStatus = TaskStatus.of(MapUtils.getInteger(cValues, "status"));
        // Only a finished task has its status recomputed from is_enable: "1" gives ARCHIVING and
        // "0" gives PENDING. For other statuses this method does not set status.
        if (cStatus.equals(TaskStatus.FINISHED))
        {
            String isEnable = MapUtils.getString(values, "is_enable");
            String cIsEnable = MapUtils.getString(cValues, "is_enable");
            // 更新
            if ((StringUtils.isNotBlank(isEnable) && CommonUtils.parseBoolean(isEnable))
                    || (StringUtils.isBlank(isEnable) && CommonUtils.parseBoolean(cIsEnable)))
            {
                values.put("status", TaskStatus.ARCHIVING.getV());
            } else if ((StringUtils.isNotBlank(isEnable) && !CommonUtils.parseBoolean(isEnable))
                    || (StringUtils.isBlank(isEnable) && !CommonUtils.parseBoolean(cIsEnable))) {
                values.put("status", TaskStatus.PENDING.getV());
            }
        }

        // 【参数校验 2】 检查业务数据是否与其他的任务存在归档数据范围的交集
        final Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        List<Map<String, Object>> bdList
                = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        final SourceStrategyType srcStrategyType
                = SourceStrategyType.of(MapUtils.getInteger(values, "source_strategy_type"));
        final Map<String, Object> srcStrategyConfigs
                = MapUtils.getMap(values, "source_strategy_configuration");
        checkBusinessDataValidation(rs, id, bdList, srcStrategyType, srcStrategyConfigs);

        // 【功能逻辑】 -> PowerJob 删除原任务
        // 先删除之前的归档任务
        final Long archiveJobId = MapUtils.getLong(cValues, "pj_archive_task_id");
        if (!Objects.isNull(archiveJobId))
        {
            final ResultDTO<Void> deleteRes = PowerJobUtils.getClient().deleteJob(archiveJobId);
            if (!deleteRes.isSuccess())
            {
                LOGGER.error("数据归档任务【{}】删除【PowerJob】-【{}】失败，详情: {}",
                        id, archiveJobId, deleteRes.getMessage());
            }
        }
        // 再删除之前的恢复任务
        final Long restoreJobId = MapUtils.getLong(cValues, "pj_restore_task_id");
        // The old restore job is deleted as well, but no new restore job is created here; restore
        // creates one when it is next called.
        if (!Objects.isNull(restoreJobId))
        {
            final ResultDTO<Void> deleteRes = PowerJobUtils.getClient().deleteJob(restoreJobId);
            if (!deleteRes.isSuccess())
            {
                LOGGER.error("数据归档任务【{}】删除【PowerJob】-【{}】失败，详情: {}",
                        id, restoreJobId, deleteRes.getMessage());
            }
        }

        // 【功能逻辑】 -> PowerJob 重新创建任务
        final SaveJobInfoRequest request = CommonUtils.makeArchiveTaskRequest(values);
        final ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
        if (!saveRes.isSuccess())
        {
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s",
                    id, saveRes.getMessage()));
        }
        values.put("pj_archive_task_id", saveRes.getData());
        // 如果任务的状态为非生效,需要将任务进行禁用
        String isEnable = MapUtils.getString(values, "is_enable");
        // Unlike create, a blank is_enable (none sent and none stored) leaves the new job enabled.
        if (StringUtils.isNotBlank(isEnable) && !CommonUtils.parseBoolean(isEnable))
        {
            final ResultDTO<Void> disableRes = PowerJobUtils.getClient().disableJob(saveRes.getData());
            if (!disableRes.isSuccess())
            {
                throw new AppException(String.format("数据归档任务【%s】禁用【PowerJob】-【%s】失败, 详情: %s",
                        id, saveRes.getData(), disableRes.getMessage()));
            }
        }

        // 【功能逻辑】 -> 修改任务
        // 业务数据单独存储，先拷贝后从源端配置中移除
        List<Map<String, Object>> bdListCopy = new LinkedList<>(bdList);
        srcConfigs.remove("business_data");
        final RecordSet recordSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);

        // 【功能逻辑】 -> 更新业务数据索引
        // 先提交任务，再重建业务数据
        rs.getMeta().flush();
        // 提交事务
        rs.getMeta().commit();

        for (Map<String, Object> bd : bdListCopy)
        {
            bd.put("task_id", id);
        }
        final RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // The task's existing business-data rows (up to 10000) are fetched by id, deleted, and
        // replaced by the submitted list, so the stored items always match the last update.
        final List<Map<String, Object>> oBdList = bdRecordSet.search(
                Filter.equal("task_id", id),
                Collections.singletonList("id"),
                10000, 0, "");
        final List<String> oBdIdList = oBdList.stream()
                .map(bd -> MapUtils.getString(bd, "id"))
                .collect(Collectors.toList());
        bdRecordSet.browse(oBdIdList).delete();
        bdRecordSet.create(bdListCopy);

        return recordSet;
    }

    /**
     * Deletes the selected tasks. Every task is checked first, and a single archiving or restoring
     * task aborts the whole batch before any job or row is touched.
     */
    @Override
    public boolean delete(RecordSet rs)
    {
        // 【数据校验 1】检查参数
        if (Objects.isNull(rs) || !rs.any())
        {
            throw new AppException("请选择数据归档任务");
        }

        // 【数据校验 2】 检查是否存在归档中/恢复中的任务
        final List<Map<String, Object>> valuesList = rs.search(
                Filter.in("id", rs.getIds()),
                Collections.singletonList("*"),
                10000, 0, "");
        // The check loop finishes before the deletion loop starts, so a rejected batch leaves
        // every job and row unchanged.
        for (Map<String, Object> values : valuesList)
        {
            String id = MapUtils.getString(values, "id");
            final TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));
            if (status.equals(TaskStatus.ARCHIVING))
            {
                throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，请先中止该任务",
                        id, TaskStatus.ARCHIVING.getL()));
            } else if (status.equals(TaskStatus.RESTORING)) {
                throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，请先中止该任务",
                        id, TaskStatus.RESTORING.getL()));
            }
        }

        // 【功能逻辑 1】 PowerJob -> 清除已创建的归档任务
        for (Map<String, Object> values : valuesList)
        {
            String id = MapUtils.getString(values, "id");
            final Long archiveJobId = MapUtils.getLong(values, "pj_archive_task_id");
            if (!Objects.isNull(archiveJobId))
            {
                final ResultDTO<Void> deleteRes = PowerJobUtils.getClient().deleteJob(archiveJobId);
                if (!deleteRes.isSuccess())
                {
                    LOGGER.error("数据归档任务【{}】删除【PowerJob】-【{}】失败, 详情: {}",
                            id, archiveJobId, deleteRes.getMessage());
                }
            }
        }

        // 【功能逻辑 2】 数据库 -> 删除归档任务
        boolean result = (Boolean) rs.callSuper(DataArchiveTask.class, "delete");

        rs.getMeta().flush();
        rs.getMeta().commit();

        return result;
    }

    /**
     * Writes the given values through the super update and commits. It runs no parameter checks,
     * no business-data split and no PowerJob sync, so callers must pass only fields safe to store
     * as they are.
     */
    @MethodService(name = "updateTask", description = "更新任务信息")
    public RecordSet updateTask(RecordSet rs, Map<String, Object> values) {
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }
        final RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    /**
     * Moves a single pending task to archiving: it enables the archive job if one is recorded,
     * then stores is_enable "1" and status ARCHIVING.
     */
    @MethodService(name = "start", description = "数据归档任务【执行】")
    public boolean start(RecordSet rs)
    {
        // 【数据校验 1】检查参数
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1)
        {
            throw new AppException("请选择数据归档任务");
        }
        // 【数据校验 2】 检查数据归档任务是否存在
        final String id = rs.getId();
        List<Map<String, Object>> valuesList = rs.search(
                Filter.equal("id", id),
                Collections.singletonList("*"),
                1, 0, "");
        if (CollectionUtils.isEmpty(valuesList))
        {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }
        final Map<String, Object> values = valuesList.get(0);

        // 【数据校验 2】 只有 未执行 的任务可以执行
        final TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // Only PENDING is accepted, so a FINISHED task must first go through update, which
        // recomputes its status.
        if (!status.equals(TaskStatus.PENDING))
        {
            throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，不支持当前操作.", id, status.getL()));
        }

        // 【功能逻辑 1】 PowerJob 任务 -> 执行
        final Long archiveJobId = MapUtils.getLong(values, "pj_archive_task_id");
        // A task without a recorded archive job skips the enable call but is still marked
        // ARCHIVING.
        if (!Objects.isNull(archiveJobId))
        {
            final ResultDTO<Void> enableRes = PowerJobUtils.getClient().enableJob(archiveJobId);
            if (!enableRes.isSuccess())
            {
                throw new AppException(String.format("数据归档任务【%s】启用【PowerJob】-【%s】失败, 详情: %s",
                        id, archiveJobId, enableRes.getMessage()));
            }
        }

        // 【功能逻辑 2】 修改任务状态
        values.put("is_enable", "1");
        values.put("status", TaskStatus.ARCHIVING.getV());
        // 业务数据单独存储，更新前从源端配置中移除
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        if (!Objects.isNull(srcConfigs))
        {
            srcConfigs.remove("business_data");
        }

        final RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        // Success is reported as the super update returning at least one record.
        return result.size() > 0;
    }

    /**
     * Stops a running task. For ARCHIVING the archive job is disabled and kept; for RESTORING the
     * restore job is deleted. The task is then marked disabled and either FINISHED or PENDING,
     * depending on whether its schedule still has a run ahead.
     */
    @MethodService(name = "stop", description = "数据归档任务【中止】")
    public boolean stop(RecordSet rs)
    {
        // 【数据校验 1】检查参数
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1)
        {
            throw new AppException("请选择数据归档任务");
        }
        // 【数据校验 2】 检查数据归档任务是否存在
        final String id = rs.getId();
        List<Map<String, Object>> valuesList = rs.search(
                Filter.equal("id", id),
                Collections.singletonList("*"),
                1, 0, "");
        if (CollectionUtils.isEmpty(valuesList))
        {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }
        final Map<String, Object> values = valuesList.get(0);

        // 【数据校验 2】 未执行/已结束 的任务不能中止
        final TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // Only ARCHIVING and RESTORING get past this check, which is why the branch below only
        // tells those two apart.
        if (taskStatus.equals(TaskStatus.PENDING)
                || taskStatus.equals(TaskStatus.FINISHED))
        {
            throw new AppException(String.format("数据归档任务任务【%s】处于【%s】状态，不支持当前操作.", id, taskStatus.getL()));
        }
        // A running task that is already disabled is rejected rather than stopped twice.
        boolean isEnable = CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable"));
        if (!isEnable)
        {
            throw new AppException(String.format("数据归档任务任务【%s】已停用", id));
        }

        // 【功能逻辑 1】 在归档中的任务禁用，在恢复中的任务清除恢复任务
        if (taskStatus.equals(TaskStatus.ARCHIVING))
        {
            // The archive job is disabled, not deleted, so start can enable the same job again.
            final Long archiveJobId = MapUtils.getLongValue(values, "pj_archive_task_id");
            final ResultDTO<Void> disableRes = PowerJobUtils.getClient().disableJob(archiveJobId);
            if (!disableRes.isSuccess())
            {
                throw new AppException(String.format("数据归档任务【%s】禁用【PowerJob】-【%s】失败，详情: %s",
                        id, archiveJobId, disableRes.getMessage()));
            }
        } else {
            // The restore job is deleted outright, because restore saves a fresh one each time it
            // runs.
            final Long restoreJobId = MapUtils.getLongValue(values, "pj_restore_task_id");
            final ResultDTO<Void> deleteRes = PowerJobUtils.getClient().deleteJob(restoreJobId);
            if (!deleteRes.isSuccess())
            {
                throw new AppException(String.format("数据归档任务【%s】禁用【PowerJob】-【%s】失败，详情: %s",
                        id, restoreJobId, deleteRes.getMessage()));
            }

            // 清除已删除的恢复任务ID
            values.put("pj_restore_task_id", null);
        }

        // 【功能逻辑 2】 修改任务状态
        values.put("is_enable", "0");
        final ScheduleType scheduleType
                = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        Map<String, Object> scheduleConfigs
                = MapUtils.getMap(values, "schedule_configuration");
        // When CommonUtils reports the schedule out of date the task becomes FINISHED, which start
        // rejects; otherwise it returns to PENDING and can be started again.
        if (CommonUtils.checkTaskOutOfDate(scheduleType, scheduleConfigs))
        {
            values.put("status", TaskStatus.FINISHED.getV());
        } else {
            values.put("status", TaskStatus.PENDING.getV());
        }

        // 业务数据单独存储，更新前从源端配置中移除
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        if (!Objects.isNull(srcConfigs))
        {
            srcConfigs.remove("business_data");
        }

        final RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return result.size() > 0;
    }

    /**
     * Runs a restore for a pending or finished task. It replaces any earlier restore job, saves a
     * new one and triggers it at once, then stores the job id with is_enable "1" and status
     * RESTORING.
     */
    @MethodService(name = "restore", description = "数据归档任务【恢复】")
    public boolean restore(RecordSet rs)
    {
        // 【数据校验 1】检查参数
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1)
        {
            throw new AppException("请选择数据归档任务");
        }
        // 【数据校验 2】 检查数据归档任务是否存在
        final String id = rs.getId();
        List<Map<String, Object>> valuesList = rs.search(
                Filter.equal("id", id), Collections.singletonList("*"),
                1, 0, "");
        if (CollectionUtils.isEmpty(valuesList))
        {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }
        final Map<String, Object> values = valuesList.get(0);

        // 【数据校验 2】 归档中/恢复中数据不能被恢复
        final TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // A task that is archiving or restoring must be stopped first; PENDING and FINISHED pass.
        if (taskStatus.equals(TaskStatus.ARCHIVING)
                || taskStatus.equals(TaskStatus.RESTORING))
        {
            throw new AppException(String.format("数据归档任务处于【%s】状态，不支持当前操作", taskStatus.getL()));
        }

        // 【功能逻辑 1】 归档 -> 恢复
        // 先删除之前的恢复任务
        final Long restoreJobId = MapUtils.getLong(values, "pj_restore_task_id");
        // The previous restore job is deleted first; a failed delete is only logged, so a new job
        // is saved either way.
        if (!Objects.isNull(restoreJobId))
        {
            final ResultDTO<Void> deleteRes = PowerJobUtils.getClient().deleteJob(restoreJobId);
            if (!deleteRes.isSuccess())
            {
                LOGGER.error("数据归档任务【{}】删除【PowerJob】-【{}】失败, 详情: {}",
                        id, restoreJobId, deleteRes.getMessage());
            }
        }
        // The request is built from the stored row as loaded, not from any client input.
        final SaveJobInfoRequest request = CommonUtils.makeRestoreTaskRequest(values);
        // 提交数据恢复任务
        final ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
        // A failed save or run fails the call, so no null job id is stored and the status is not
        // changed to RESTORING.
        if (!saveRes.isSuccess())
        {
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s",
                    id, saveRes.getMessage()));
        }
        // 将恢复任务ID记录到任务表单
        values.put("pj_restore_task_id", saveRes.getData());
        // 立即执行一次恢复
        final ResultDTO<Long> runRes = PowerJobUtils.getClient().runJob(saveRes.getData());
        if (!runRes.isSuccess())
        {
            throw new AppException(String.format("数据归档任务【%s】触发【PowerJob】-【%s】失败, 详情: %s",
                    id, saveRes.getData(), runRes.getMessage()));
        }

        // 【功能逻辑 2】 修改任务状态
        values.put("is_enable", "1");
        // RESTORING together with is_enable "1" lets stop later delete this restore job.
        values.put("status", TaskStatus.RESTORING.getV());
        // 业务数据单独存储，更新前从源端配置中移除
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        // Unlike start and stop, this checks for an empty map, but the effect on the stored
        // configuration is the same.
        if (MapUtils.isNotEmpty(srcConfigs))
        {
            srcConfigs.remove("business_data");
        }
        final RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return result.size() > 0;
    }

    /**
     * 参数校验
     * @param values 表单值
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values)
    {
        // 【基础参数校验】
        checkBaseParameters(rs, values);

        // 【源端参数校验】
        checkSourceParameters(rs, values);

        // 【终端参数校验】
        checkTargetParameters(rs, values);

        // 【调度参数校验】
        checkScheduleParameters(rs, values);
    }

    /**
     * 【基础参数校验】
     * @param values 表单值
     */
    private void checkBaseParameters(RecordSet rs, Map<String, Object> values)
    {
        // Missing, blank or over-long names are rejected before the database lookup.
        final String name = MapUtils.getString(values, "name");
        if (StringUtils.isBlank(name))
        {
            throw new AppException("参数【任务名称】缺失或者是空值");
        }
        if (name.length() > 128)
        {
            throw new AppException("参数【任务名称】最大长度限制是: 128");
        }
        // At most one row with this name is fetched; it is allowed only when its id equals the
        // record's own id, which happens when an update keeps its name.
        List<Map<String, Object>> taskList
                = rs.search(Filter.equal("name", name),
                Collections.singletonList("id"),
                1, 0, "");
        if (CollectionUtils.isNotEmpty(taskList)
                && !MapUtils.getString(taskList.get(0), "id").equals(rs.getId()))
        {
            throw new AppException("参数【任务名称】重复");
        }
        // A missing description defaults to "", which passes; only a non-blank text over 500
        // characters is rejected.
        final String description
                = MapUtils.getString(values, "description", "");
        if (StringUtils.isNotBlank(description)
                && description.length() > 500)
        {
            throw new AppException("参数【任务描述】最大长度限制是: 500");
        }
    }

    /**
     * 【源端参数校验】
     * @param values 表单值
     */
    private void checkSourceParameters(RecordSet rs, Map<String, Object> values)
    {
        // Both a missing and an empty configuration map are rejected, as is an empty business_data
        // list.
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        if (MapUtils.isEmpty(srcConfigs))
        {
            throw new AppException("参数【源端数据源配置】缺失");
        }

        List<Map<String, Object>> bdList
                = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        if (CollectionUtils.isEmpty(bdList))
        {
            throw new AppException("参数【源端数据源配置】-【业务数据】缺失");
        }
        if (CollectionUtils.isEmpty(bdList))
        {
            throw new AppException("参数【源端数据源配置】-【业务数据】需至少包含一个业务数据项");
        }
        // Each item needs a model id, an entity id and an integer type, because
        // checkBusinessDataValidation uses all three as its lookup key.
        for (Map<String, Object> bd : bdList)
        {
            if (StringUtils.isBlank(MapUtils.getString(bd, "thing_model_id")))
            {
                throw new AppException("参数【源端数据源配置】-【业务数据】-【物模型ID】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(bd, "thing_entity_id")))
            {
                throw new AppException("参数【源端数据源配置】-【业务数据】-【物实体ID】缺失");
            }
            if (Objects.isNull(MapUtils.getInteger(bd, "business_data_type")))
            {
                throw new AppException("参数【源端数据源配置】-【业务数据】-【业务数据类型】缺失");
            }
        }

        // An unknown or missing strategy type makes SourceStrategyType.of return null here, which
        // is rejected; the callers rely on this before calling equals on the type.
        SourceStrategyType srcStrategyType
                = SourceStrategyType.of(MapUtils.getInteger(values, "source_strategy_type"));
        if (Objects.isNull(srcStrategyType))
        {
            throw new AppException("参数【源端数据源策略类型】缺失或者暂不支持");
        }
        // Only a specified time range needs the strategy configuration; for the full range it is
        // not read.
        if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE))
        {
            Map<String, Object> srcStrategyConfigs
                    = MapUtils.getMap(values, "source_strategy_configuration");
            if (MapUtils.isEmpty(srcStrategyConfigs))
            {
                throw new AppException("参数【源端数据源策略配置】缺失");
            }
            String strStartTime
                    = MapUtils.getString(srcStrategyConfigs, "query_start_time");
            if (StringUtils.isBlank(strStartTime))
            {
                throw new AppException("参数【源端数据源策略配置】-【查询开始时间】缺失");
            }
            String strEndTime
                    = MapUtils.getString(srcStrategyConfigs, "query_end_time");
            if (StringUtils.isBlank(strEndTime))
            {
                throw new AppException("参数【源端数据源策略配置】-【查询结束时间】缺失");
            }

            // Both times use the minute format; a string that does not match makes
            // LocalDateTime.parse throw DateTimeParseException rather than AppException.
            LocalDateTime startTime
                    = LocalDateTime.parse(strStartTime, DataArchiveConstants.DATE_MINUTE_DTF);
            LocalDateTime endTime
                    = LocalDateTime.parse(strEndTime, DataArchiveConstants.DATE_MINUTE_DTF);
            // Equal start and end pass because isAfter is false, e.g. 10:00 to 10:00 is later
            // widened to cover that whole minute.
            if (startTime.isAfter(endTime))
            {
                throw new AppException("参数【源端数据源策略配置】-【查询开始时间】需小于【查询结束时间】");
            }
        }
    }

    /**
     * 【终端参数校验】
     * @param values 表单值
     */
    private void checkTargetParameters(RecordSet rs, Map<String, Object> values)
    {
        // A missing or unknown type is rejected, and so is an empty configuration map.
        TargetType tgtType = TargetType.of(MapUtils.getInteger(values, "target_type"));
        if (Objects.isNull(tgtType))
        {
            throw new AppException("参数【终端数据源类型】缺失或者暂不支持");
        }

        Map<String, Object> tgtConfigs
                = MapUtils.getMap(values, "target_configuration");
        if (MapUtils.isEmpty(tgtConfigs))
        {
            throw new AppException("参数【终端数据源配置】缺失");
        }
        // 确定数据源的类型，按照配置类型初步解析信息
        if (tgtType.equals(TargetType.SERVER))
        {
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_ip")))
            {
                throw new AppException("参数【终端数据源配置】-【服务器IP】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_port")))
            {
                throw new AppException("参数【终端数据源配置】-【服务器端口】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_user")))
            {
                throw new AppException("参数【终端数据源配置】-【服务器用户】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_password")))
            {
                throw new AppException("参数【终端数据源配置】-【服务器密码】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_directory")))
            {
                throw new AppException("参数【终端数据源配置】-【服务器目标目录】缺失");
            }
        } else if (tgtType.equals(TargetType.OSS)) {
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_type")))
            {
                throw new AppException("参数【终端数据源配置】-【对象存储类型】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_endpoint")))
            {
                throw new AppException("参数【终端数据源配置】-【对象存储Endpoint】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_access_key")))
            {
                throw new AppException("参数【终端数据源配置】-【对象存储AccessKey】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_secret_key")))
            {
                throw new AppException("参数【终端数据源配置】-【对象存储SecretKey】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_bucket")))
            {
                throw new AppException("参数【终端数据源配置】-【对象存储Bucket】缺失");
            }
        } else {
            // Reached for any TargetType constant other than the two handled above.
            throw new AppException(String.format("暂不支持数据源类型【%s】", tgtType.getL2()));
        }

        // Only presence is checked here; the value is not compared against the two options.
        Integer tgtStrategyType = MapUtils.getInteger(values, "target_strategy_type");
        if (Objects.isNull(tgtStrategyType))
        {
            throw new AppException("参数【终端数据源策略类型】缺失");
        }
    }

    /**
     * 【调度参数校验】
     * @param values 表单值
     */
    private void checkScheduleParameters(RecordSet rs, Map<String, Object> values)
    {
        // The type picks which keys of schedule_configuration are required; all four types need a
        // non-empty map.
        ScheduleType scheduleType
                = ScheduleType.of(MapUtils.getInteger(values, "schedule_type"));
        if (Objects.isNull(scheduleType))
        {
            throw new AppException("参数【调度类型】缺失或者暂不支持");
        }
        Map<String, Object> scheduleConfigs
                = MapUtils.getMap(values, "schedule_configuration");
        if (MapUtils.isEmpty(scheduleConfigs))
        {
            throw new AppException("参数【调度配置】缺失");
        }
        if (scheduleType.equals(ScheduleType.SINGLE_TIME))
        {
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "execute_time")))
            {
                throw new AppException("参数【调度配置】-【执行时间】缺失");
            }
        } else if (scheduleType.equals(ScheduleType.EVERY_DAY)) {
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
            {
                throw new AppException("参数【调度配置】-【执行周期起始时间】缺失");
            }
        } else if (scheduleType.equals(ScheduleType.EVERY_WEEK)) {
            // This checks only for null, so an empty weekday string passes, while start_time must
            // be non-blank.
            if (Objects.isNull(MapUtils.getString(scheduleConfigs, "execute_week_day")))
            {
                throw new AppException("参数【调度配置】-【重复时间】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
            {
                throw new AppException("参数【调度配置】-【执行周期起始时间】缺失");
            }
        } else if (scheduleType.equals(ScheduleType.EVERY_MONTH)) {
            if (Objects.isNull(MapUtils.getString(scheduleConfigs, "execute_month_day")))
            {
                throw new AppException("参数【调度配置】-【重复时间】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time")))
            {
                throw new AppException("参数【调度配置】-【执行周期起始时间】缺失");
            }
        } else {
            throw new AppException(String.format("暂不支持调度类型【%s】", scheduleType));
        }

        // After the key checks, CommonUtils must confirm the schedule yields at least one run;
        // otherwise the form is rejected.
        if (!CommonUtils.checkTaskExeTimeValidation(scheduleType, scheduleConfigs))
        {
            throw new AppException("参数【调度配置】需至少保证执行一次");
        }
    }

    /**
     * For each submitted item, finds the rows of any task holding the same model, entity and type
     * and compares time ranges. A full range on either side conflicts with any range, and two
     * specified ranges conflict when they overlap. Rows whose task_id equals id, or whose task no
     * longer exists, are skipped.
     */
    private void checkBusinessDataValidation(RecordSet rs, String id,
                                             List<Map<String, Object>> bdList,
                                             SourceStrategyType srcStrategyType,
                                             Map<String, Object> srcStrategyConfigs)
    {
        RecordSet bdRecordSet
                = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // Null start and end stand for the full time range; they are set only for a specified
        // range.
        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE))
        {
            // The minute strings are widened to whole minutes, e.g. start 10:00 becomes
            // 10:00:00.000 and end 10:05 becomes 10:05:59.999.
            startTime = LocalDateTime.parse(
                    MapUtils.getString(srcStrategyConfigs, "query_start_time") + ":00.000",
                    DataArchiveConstants.DATE_TIME_DTF);
            endTime = LocalDateTime.parse(
                    MapUtils.getString(srcStrategyConfigs, "query_end_time") + ":59.999",
                    DataArchiveConstants.DATE_TIME_DTF);
        }
        for (Map<String, Object> bd : bdList)
        {
            String thingModelId = MapUtils.getString(bd, "thing_model_id");
            String thingEntityId = MapUtils.getString(bd, "thing_entity_id");
            // The three fields were checked non-missing in checkSourceParameters, so the type
            // lookup here receives a real value.
            BusinessDataType bdType = BusinessDataType.of(MapUtils.getIntValue(bd, "business_data_type"));
            List<Map<String, Object>> cBdList = bdRecordSet.search(Filter.AND(
                            Filter.equal("thing_model_id", thingModelId),
                            Filter.equal("thing_entity_id", thingEntityId),
                            Filter.equal("business_data_type", bdType.getV())),
                    Arrays.asList("task_id",
                            "thing_model_id",
                            "thing_entity_id",
                            "business_data_type"),
                    10000, 0, "");

            // Every matching row is compared, so each task already holding the same
            // business-data item is checked against this range.
            for (final Map<String, Object> cBd : cBdList)
            {
                final String taskId = MapUtils.getString(cBd, "task_id");
                // Rows of the task being saved are skipped, so an update that keeps its own items
                // does not conflict with itself.
                if (!taskId.equals(id))
                {
                    // 查询已配置的归档任务
                    List<Map<String, Object>> tasks = rs.search(
                            Filter.equal("id", taskId),
                            Arrays.asList("id",
                                    "source_strategy_type",
                                    "source_strategy_configuration"),
                            10000, 0, "");
                    // A business-data row whose task no longer exists is ignored.
                    if (CollectionUtils.isNotEmpty(tasks))
                    {
                        final Map<String, Object> task = tasks.get(0);
                        LocalDateTime cStartTime = null, cEndTime = null;
                        final SourceStrategyType cSrcStrategyType
                                = SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
                        Map<String, Object> cSrcStrategyConfigs = MapUtils.getMap(task, "source_strategy_configuration");
                        // The other task's range is widened the same way as the new one, so both
                        // sides are compared at millisecond precision.
                        if (cSrcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE))
                        {
                            String cStrStartTime = MapUtils.getString(cSrcStrategyConfigs, "query_start_time") + ":00.000";
                            cStartTime = LocalDateTime.parse(cStrStartTime, DataArchiveConstants.DATE_TIME_DTF);
                            String cStrEndTime = MapUtils.getString(cSrcStrategyConfigs, "query_end_time") + ":59.999";
                            cEndTime = LocalDateTime.parse(cStrEndTime, DataArchiveConstants.DATE_TIME_DTF);
                        }
                        String thingModeName = MapUtils.getString(cBd, "thing_model_name");
                        String thingEntityName = MapUtils.getString(cBd, "thing_entity_name");
                        String bdName = MapUtils.getString(cBd, "business_data_name");
                        // An existing full-range task blocks the item whatever range the new task
                        // uses.
                        if (Objects.isNull(cStartTime))
                        {
                            throw new AppException(String.format("数据归档任务【%s】已将业务数据【%s-%s-%s】配置【全时间范围】数据归档",
                                    taskId, thingModeName, thingEntityName, bdName));
                        } else {
                            // A new full range conflicts with any specified range already
                            // configured for the same item.
                            if (Objects.isNull(startTime))
                            {
                                throw new AppException(String.format("数据归档任务【%s】已将业务数据【%s-%s-%s】配置【%s】-【%s】数据归档",
                                        taskId, thingModeName, thingEntityName, bdName,
                                        cStartTime.format(DataArchiveConstants.DATE_MINUTE_DTF),
                                        cEndTime.format(DataArchiveConstants.DATE_MINUTE_DTF)));
                            }
                            // 时间范围存在交集则不允许重复归档
                            if ((cStartTime.isBefore(endTime) && (startTime.isBefore(cEndTime) || startTime.isEqual(cEndTime)))
                                    || (startTime.isBefore(cEndTime) && (cStartTime.isBefore(endTime) || cStartTime.isEqual(endTime)))
                                    || (cStartTime.isEqual(startTime) && cEndTime.isEqual(endTime)))
                            {
                                // Thrown when the widened ranges share an instant, e.g. existing
                                // 10:00–10:30 against new 10:30–11:00 overlap within minute 10:30,
                                // while a new range starting 10:31 passes because 10:31:00.000 is
                                // after 10:30:59.999.
                                throw new AppException(String.format("数据归档任务【%s】已将业务数据【%s-%s-%s】配置【%s】-【%s】数据归档",
                                        taskId, thingModeName, thingEntityName, bdName,
                                        cStartTime.format(DataArchiveConstants.DATE_MINUTE_DTF),
                                        cEndTime.format(DataArchiveConstants.DATE_MINUTE_DTF)));
                            }
                        }
                    }
               }
            }
        }
    }
}
