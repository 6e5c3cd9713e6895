/*
 * Stores data archive tasks as a platform model and keeps each one in step with scheduled jobs on
 * a PowerJob server. create and update validate the request, test the target (an SFTP server or a
 * MinIO bucket), reject business data whose time range overlaps another task's, and store the
 * business data rows in their own model. They then register the archive job remotely, save the
 * task, and flush and commit. start, stop and restore move a task between pending, archiving,
 * restoring and finished, enabling, disabling, deleting or running the matching remote jobs.
 * search puts the separately stored business data back into source_configuration, and
 * searchWithStats adds row counts read from the archive and restore instance models.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ConnectionResponse;
import com.lanrilor.iiot.apps.archive.common.OSSType;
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

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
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
 * Records live under the model name iiot_data_archive_task. Two fields are declared with store =
 * false, and the code uses them only in request and result maps: create reads temp_id as the task
 * id, and searchWithStats fills stats.
 */
@Model(name = "iiot_data_archive_task",
       parent = "iiot_factory_scope",
       type = Model.ModelType.Buss,
       isAutoLog = Bool.True,
       displayName = "数据归档任务模型")
public class DataArchiveTask extends BaseModel<DataArchiveTask> {

    /**
     * Used where a failure is logged but not thrown, such as a failed remote job deletion or a
     * failed connection test. Connection configs are passed through maskSecrets before they are
     * logged.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveTask.class);

    // ------------------------------------------------------------------------------
    // 字段信息
    // ------------------------------------------------------------------------------

    /**
     * 任务名称
     */
    @Property(displayName = "任务名称", length = 128)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    private String name;

    /**
     * 自定义任务ID
     */
    @Property(displayName = "自定义任务ID", length = 128, store = false)
    private String temp_id;

    /**
     * 任务是否生效
     */
    @Property(displayName = "任务是否生效", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "生效", value = "1"), @Option(label = "失效", value = "0")})
    private Boolean is_enable;

    /**
     * 任务执行状态
     */
    @Property(dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "未执行", value = "1"),
                         @Option(label = "归档中", value = "2"),
                         @Option(label = "恢复中", value = "3"),
                         @Option(label = "已结束", value = "4")})
    private Integer status;

    /**
     * 任务描述
     */
    @Property(displayName = "任务描述", length = 500)
    private String description;

    /**
     * PowerJob归档任务ID
     */
    @Property(displayName = "PowerJob归档任务ID")
    private Long pj_archive_task_id;

    /**
     * PowerJob恢复任务ID
     */
    @Property(displayName = "PowerJob恢复任务ID")
    private Long pj_restore_task_id;

    /**
     * 源端数据源类型
     */
    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    @Selection(values = {@Option(label = "TDENGINE", value = "1000")})
    private Integer source_type;

    /**
     * 源端数据源配置
     */
    @Property(displayName = "源端数据源配置", dataType = DataType.MAP, length = 10240)
    private Map<String, Object> source_configuration;

    /**
     * 源端数据源策略类型
     */
    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "全时间范围", value = "1"), @Option(label = "指定时间范围", value = "2")})
    private Integer source_strategy_type;

    /**
     * 归档维度
     */
    @Property(displayName = "归档维度", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "按业务维度归档", value = "1"), @Option(label = "按库表维度归档", value = "2")})
    private Integer archive_dimension;

    /**
     * 源端数据源策略配置
     */
    @Property(displayName = "源端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;

    /**
     * 终端数据源类型
     */
    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1100")
    @Selection(values = {@Option(label = "服务器存储", value = "1100"), @Option(label = "对象存储", value = "1200")})
    private Integer target_type;

    /**
     * 终端数据源配置
     */
    @Property(displayName = "终端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> target_configuration;

    /**
     * 终端数据源策略类型
     */
    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "多文件存储", value = "1"), @Option(label = "单文件存储", value = "2")})
    private Integer target_strategy_type;

    /**
     * 终端数据源策略配置
     */
    @Property(displayName = "终端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> target_strategy_configuration;

    /**
     * 任务调度类型
     */
    @Property(displayName = "任务调度类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {@Option(label = "单次", value = "1"),
                         @Option(label = "每天", value = "2"),
                         @Option(label = "每周", value = "3"),
                         @Option(label = "每月", value = "4")})
    private Integer schedule_type;

    /**
     * 任务调度配置
     */
    @Property(displayName = "任务调度配置", dataType = DataType.MAP)
    private Map<String, Object> schedule_configuration;

    /**
     * 统计信息
     */
    @Property(displayName = "统计信息", dataType = DataType.MAP, store = false)
    private Map<String, Object> stats;

    // ------------------------------------------------------------------------------
    // 数据归档任务 CRUD
    // ------------------------------------------------------------------------------

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Exactly one values map is accepted, because the id, the business data rows and the
        // remote job are all derived from that single map. An empty list, or a list of two maps,
        // throws before anything is written.
        if (CollectionUtils.isEmpty(valuesList) || valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }

        // The map is changed in place from here on (id, status, pj_archive_task_id, business_data
        // removed). Because it is the same object held in valuesList, the super create at the end
        // writes those changes.
        Map<String, Object> values = valuesList.get(0);

        // 校验请求参数
        checkParameters(rs, values);

        // 检测 目标源 连通性是否正常
        Integer tgtType = MapUtils.getInteger(values, "target_type");
        Map<String, Object> tgtConfigs = MapUtils.getMap(values, "target_configuration");
        // Connectivity is tested before any record or remote job is created, so a bad target stops
        // the create with nothing written. testConnection validates the target config again and
        // wraps any exception from the probe in an AppException.
        ConnectionResponse connResp = this.testConnection(rs, tgtType, tgtConfigs);
        if (!connResp.isSuccess()) {
            throw new AppException("连通性测试失败, 详情: ", connResp.getMessage());
        }

        // 生成分布式ID，如果自定义了任务ID，则以此ID为准
        String tempId = MapUtils.getString(values, "temp_id");
        // A blank temp_id means a generated id is used. Writing the id into values lets the task
        // record, each business data row's task_id and the PowerJob request share one id.
        String id = StringUtils.isBlank(tempId) ? IdGenerator.nextId() : tempId;
        values.put("id", id);

        // 设置任务启用标识和初始状态
        if (!values.containsKey("is_enable")) {
            // Only a missing key gets the default "1", matching the field default. A key that is
            // present, even with a blank value, is left for parseBoolean to judge.
            values.put("is_enable", "1");
        }
        String isEnable = MapUtils.getString(values, "is_enable");
        // An enabled task starts out ARCHIVING straight away, and a disabled one starts PENDING.
        // start later moves a PENDING task to ARCHIVING.
        if (CommonUtils.parseBoolean(isEnable)) {
            values.put("status", TaskStatus.ARCHIVING.getV());
        } else {
            values.put("status", TaskStatus.PENDING.getV());
        }

        // 判断 业务数据 之间时间范围是否重叠
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        // The list is read before it is removed from source_configuration below. checkParameters
        // has already made sure it holds at least one item.
        List<Map<String, Object>> bdList = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");
        // The new id is passed so that any stored business data rows carrying this same id are
        // skipped, not reported as conflicts.
        checkBusinessDataValidation(rs, id, bdList, srcStrategyType, srcStrategyConfigs);

        // 保存数据归档任务的业务数据
        if (!Objects.isNull(srcConfigs)) {
            // business_data is kept in its own model, so it is removed from the
            // source_configuration that gets stored with the task. search attaches it again when
            // it reads the task.
            srcConfigs.remove("business_data");
        }
        // The LinkedList copies the list but not its maps, so task_id is also written into the
        // maps the caller passed in.
        List<Map<String, Object>> bdListCopy = new LinkedList<>(bdList);
        for (Map<String, Object> bd : bdListCopy) {
            bd.put("task_id", id);
        }
        RecordSet bdRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // Here the business data rows are created through callAsync. update, by contrast, creates
        // them with a direct call.
        bdRs.callAsync("create", bdListCopy);

        // 远程提交 PowerJob 数据归档任务
        PowerJobClient client = PowerJobUtils.getClient();
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        // The job request is built from values, which by now carries the id, the status and the
        // source config without business_data.
        ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRequest(values));
        if (!saveRes.isSuccess()) {
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s", id, saveRes.getMessage()));
        }
        // The remote job id is saved with the task so that update, delete, start and stop can
        // reach the same PowerJob job later.
        values.put("pj_archive_task_id", saveRes.getData());

        // 保存数据归档任务到关系型数据库
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "create", valuesList);

        // 立即刷新并提交数据库操作
        rs.getMeta().flush();
        // Flushing and then committing makes the task row durable before the record set is
        // returned.
        rs.getMeta().commit();

        return rSet;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A null filter is replaced with a new empty Filter, so the super search always receives
        // an object.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }

        // 查询数据归档任务
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(DataArchiveTask.class, "search", filter, properties, limit, offset, order);

        // 查询每个数据归档任务的业务数据Reference字段
        RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // Each returned task gets its own query for its business data, limited to 10000 rows and
        // to the three reference fields. A page of N tasks therefore costs N extra searches.
        for (Map<String, Object> values : valuesList) {
            List<Map<String, Object>> bdList = bdRecordSet.search(
                    Filter.equal("task_id", MapUtils.getString(values, "id")),
                    Arrays.asList("thing_model_id", "thing_entity_id", "business_data_type"),
                    10000,
                    0,
                    ""
            );
            // An empty result becomes an empty list, so a task that has a source_configuration
            // always shows a business_data list.
            if (CollectionUtils.isEmpty(bdList)) {
                bdList = new ArrayList<>();
            }
            Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
            // A task whose source_configuration is null, for example because it was not among the
            // requested properties, gets no business_data key.
            if (!Objects.isNull(srcConfigs)) {
                srcConfigs.put("business_data", bdList);
            }
        }

        return valuesList;
    }

    /**
     * rs.search is used here, not callSuper, and each task row is then given a stats map.
     */
    @MethodService(name = "searchWithStats", description = "搜索结果捆绑统计信息")
    public List<Map<String, Object>> searchWithStats(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // 查询数据归档任务
        List<Map<String, Object>> valuesList = rs.search(filter, properties, limit, offset, order);

        // 查询每个任务的数据归档数据量和恢复数据量统计信息
        RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_instance");
        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_restore_instance");
        for (Map<String, Object> values : valuesList) {
            String taskId = MapUtils.getString(values, "id");
            Map<String, Long> stats = new HashMap<>();

            // 数据归档数据量统计信息
            Long totDataRows = (Long) aInstanceRs.call("getTotDataPreArchiveCntByTaskId", taskId);
            // Both archive counts come from methods on the archive instance model, called by name
            // with the task id.
            Long archiveDataRows = (Long) aInstanceRs.call("getTotDataArchiveCntByTaskId", taskId);
            stats.put("tot_data_rows", totDataRows);
            stats.put("archive_data_rows", archiveDataRows);
            // Pending archive rows are the pre-archive total minus the archived rows. For example,
            // 1000 total and 600 archived gives 400.
            stats.put("wait_archive_data_rows", totDataRows - archiveDataRows);

            // 数据恢复数据量统计信息
            Long restoreDataRows = (Long) rInstanceRs.call("getTotDataRestoreCntByTaskId", taskId);
            stats.put("restore_data_rows", restoreDataRows);
            // Pending restore rows are taken against the same pre-archive total, not against the
            // archived count. For example, 1000 total and 250 restored gives 750.
            stats.put("wait_restore_data_rows", totDataRows - restoreDataRows);

            // The stats map is placed on the result row only; it is not written to the database.
            values.put("stats", stats);
        }
        return valuesList;
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // update works on exactly one selected record, and it needs a non-empty values map.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }

        // 判断是否存在 数据归档任务
        String id = rs.getId();
        // The stored row is read with all fields, because later steps need its current status, its
        // is_enable flag and both remote job ids.
        List<Map<String, Object>> taskList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(taskList)) {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }

        // 校验请求参数
        checkParameters(rs, values);

        // 检测 终端目标源 连通性是否正常
        Integer tgtType = MapUtils.getInteger(values, "target_type");
        Map<String, Object> tgtConfigs = MapUtils.getMap(values, "target_configuration");
        // As in create, the target is tested before the business data or remote jobs are touched.
        ConnectionResponse connResp = this.testConnection(rs, tgtType, tgtConfigs);
        if (!connResp.isSuccess()) {
            throw new AppException("连通性测试失败, 详情: ", connResp.getMessage());
        }

        // 更新数据归档任务时，若当前数据归档任务为已结束状态，按更新后的启用标识重新设置任务状态
        Map<String, Object> cValues = taskList.get(0);
        // An update without is_enable keeps the stored one, for the status and the new job alike.
        if (StringUtils.isBlank(MapUtils.getString(values, "is_enable"))) {
            values.put("is_enable", cValues.get("is_enable"));
        }
        // Status is only recomputed for a FINISHED task, from the resulting is_enable. For
        // example, a finished task updated with is_enable "1" becomes ARCHIVING. In every other
        // status the stored value stays unless the caller sends a status.
        TaskStatus cStatus = TaskStatus.of(MapUtils.getIntValue(cValues, "status"));
        if (cStatus.equals(TaskStatus.FINISHED)) {
            String isEnable = MapUtils.getString(values, "is_enable");
            if (CommonUtils.parseBoolean(isEnable)) {
                values.put("status", TaskStatus.ARCHIVING.getV());
            } else {
                values.put("status", TaskStatus.PENDING.getV());
            }
        }

        // 判断 业务数据 之间时间范围是否重叠
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        List<Map<String, Object>> bdList = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");
        // The task's own id is passed, so its existing business data rows do not count as
        // overlapping with the new ones.
        checkBusinessDataValidation(rs, id, bdList, srcStrategyType, srcStrategyConfigs);

        // 保存数据归档任务的业务数据
        if (!Objects.isNull(srcConfigs)) {
            srcConfigs.remove("business_data");
        }
        List<Map<String, Object>> bdListCopy = new LinkedList<>(bdList);
        for (Map<String, Object> bd : bdListCopy) {
            bd.put("task_id", id);
        }
        RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // All business data rows of this task are deleted and then recreated from the request, so
        // the request list fully replaces the stored set.
        bdRecordSet.deleteByFilter(Filter.equal("task_id", id));
        bdRecordSet.create(bdListCopy);

        // 远程移除旧【数据备份】和【数据恢复】任务，并提交新【数据备份】任务
        PowerJobClient client = PowerJobUtils.getClient();
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        // The old archive job is deleted before a new one is saved. A failed delete is only
        // logged, so the update goes on.
        Long archiveJobId = MapUtils.getLong(cValues, "pj_archive_task_id");
        if (!Objects.isNull(archiveJobId)) {
            ResultDTO<Void> deleteRes = client.deleteJob(archiveJobId);
            if (!deleteRes.isSuccess()) {
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, archiveJobId, deleteRes.getMessage());
            }
        }
        // 【数据恢复】任务可能为空
        Long restoreJobId = MapUtils.getLong(cValues, "pj_restore_task_id");
        // The restore job id is null if the task was never restored, or if stop cleared it. In
        // that case nothing is deleted.
        if (!Objects.isNull(restoreJobId)) {
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if (!deleteRes.isSuccess()) {
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, restoreJobId, deleteRes.getMessage());
            }
        }
        // 远程提交 PowerJob 数据归档任务
        ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRequest(values));
        if (!saveRes.isSuccess()) {
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s", id, saveRes.getMessage()));
        }
        values.put("pj_archive_task_id", saveRes.getData());

        // 更新数据归档任务到关系型数据库
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);

        // 立即刷新并提交数据库操作
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    public boolean delete(RecordSet rs) {
        // delete needs at least one selected record. Unlike the single-task actions, it works on
        // many records.
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择数据归档任务");
        }

        // 判断 数据归档任务 是否能否删除
        List<Map<String, Object>> valuesList = rs.search(Filter.in("id", rs.getIds()), Collections.singletonList("*"), 10000, 0, "");
        for (Map<String, Object> values : valuesList) {
            String id = MapUtils.getString(values, "id");
            TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));
            // A single task that is archiving or restoring aborts the whole delete, before any
            // remote or local change. stop has to be called on it first.
            if (status.equals(TaskStatus.ARCHIVING)) {
                throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，请先中止该任务", id, TaskStatus.ARCHIVING.getL()));
            }
            if (status.equals(TaskStatus.RESTORING)) {
                throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，请先中止该任务", id, TaskStatus.RESTORING.getL()));
            }
        }

        // 远程移除【数据备份】任务
        PowerJobClient client = PowerJobUtils.getClient();
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        // Only the archive jobs are deleted remotely. Failures are logged and do not stop the
        // delete.
        for (Map<String, Object> values : valuesList) {
            String id = MapUtils.getString(values, "id");
            Long archiveJobId = MapUtils.getLong(values, "pj_archive_task_id");
            if (!Objects.isNull(archiveJobId)) {
                ResultDTO<Void> deleteRes = client.deleteJob(archiveJobId);
                if (!deleteRes.isSuccess()) {
                    LOGGER.error("移除数据备份任务【{}-{}】失败, 详情: {}", id, archiveJobId, deleteRes.getMessage());
                }
            }
        }

        // 删除关联【数据归档业务数据】、【数据归档执行实例】、【数据归档执行记录】、【数据归档恢复实例】和【数据归档恢复记录】
        RecordSet bdRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // Rows in five related models are deleted by task_id through callAsync, using the same id
        // list for each model.
        bdRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);
        RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_instance");
        aInstanceRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);
        RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_record");
        aRecordRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);
        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_restore_instance");
        rInstanceRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);
        RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_restore_record");
        rRecordRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);

        // 删除数据归档任务
        boolean rSet = (boolean) rs.callSuper(DataArchiveTask.class, "delete");

        // 立即刷新并提交数据库操作
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    @MethodService(name = "updateTask", description = "更新任务信息")
    public RecordSet updateTask(RecordSet rs, Map<String, Object> values) {
        // Unlike update, this writes values straight through the super update. It runs no
        // parameter checks, no connectivity test and no PowerJob calls.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }

        // 更新数据归档任务
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);

        // 立即刷新并提交数据库操作
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    @MethodService(name = "start", description = "数据归档任务【执行】")
    public boolean start(RecordSet rs) {
        // start, stop and restore each act on exactly one task.
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }

        // 判断 数据归档任务 是否存在
        String id = rs.getId();
        // The task is read in full so that its status and remote job id can be checked and so the
        // whole row can be written back.
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }

        Map<String, Object> values = valuesList.get(0);

        // 移除源端数据源配置中的业务数据
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        if (!Objects.isNull(srcConfigs)) {
            // business_data is removed from the row in case the search put it there, so it is not
            // written back into the stored source_configuration.
            srcConfigs.remove("business_data");
        }

        // 判断 数据归档任务 是否能否启动
        TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // Only a PENDING task can start. A FINISHED task first has to be updated, which resets it
        // to ARCHIVING or PENDING.
        if (!status.equals(TaskStatus.PENDING)) {
            throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，不支持当前操作.", id, status.getL()));
        }

        // 远程启用【数据备份】任务
        PowerJobClient client = PowerJobUtils.getClient();
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        Long archiveJobId = MapUtils.getLong(values, "pj_archive_task_id");
        // A missing archive job id skips the remote step. A failed enable throws before the task
        // is changed locally.
        if (!Objects.isNull(archiveJobId)) {
            ResultDTO<Void> enableRes = client.enableJob(archiveJobId);
            if (!enableRes.isSuccess()) {
                throw new AppException(String.format("启用数据备份任务【%s-%s】失败, 详情: %s", id, archiveJobId, enableRes.getMessage()));
            }
        }

        // 更新任务状态信息并启用数据归档任务
        values.put("is_enable", "1");
        // The task is marked enabled and ARCHIVING. This is the state that stop later reverses.
        values.put("status", TaskStatus.ARCHIVING.getV());

        // 更新数据归档任务
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);

        // 立即刷新并提交数据库操作
        rs.getMeta().flush();
        rs.getMeta().commit();

        // Returns true when the super update returned at least one record.
        return result.size() > 0;
    }

    @MethodService(name = "stop", description = "数据归档任务【中止】")
    public boolean stop(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }

        // 判断 数据归档任务 是否存在
        String id = rs.getId();
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }

        Map<String, Object> values = valuesList.get(0);

        // 移除源端数据源配置中的业务数据
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        if (!Objects.isNull(srcConfigs)) {
            srcConfigs.remove("business_data");
        }

        // 判断 数据归档任务 是否能否中止
        TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // Of the four status values in the field's selection, only ARCHIVING and RESTORING get
        // past this check.
        if (taskStatus.equals(TaskStatus.PENDING) || taskStatus.equals(TaskStatus.FINISHED)) {
            throw new AppException(String.format("数据归档任务任务【%s】处于【%s】状态，不支持当前操作.", id, taskStatus.getL()));
        }
        // A task that is already disabled is rejected, whatever its status says.
        if (!CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable"))) {
            throw new AppException(String.format("数据归档任务任务【%s】已停用", id));
        }

        // 远程禁用 PowerJob 数据归档任务 或 移除数据恢复任务
        PowerJobClient client = PowerJobUtils.getClient();
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        // An archiving task has its archive job disabled rather than deleted, so start can enable
        // the same job again. A restoring task has its restore job deleted instead.
        if (taskStatus.equals(TaskStatus.ARCHIVING)) {
            // getLongValue returns 0 when the key is missing, so disableJob always receives a
            // number.
            Long archiveJobId = MapUtils.getLongValue(values, "pj_archive_task_id");
            ResultDTO<Void> disableRes = client.disableJob(archiveJobId);
            if (!disableRes.isSuccess()) {
                LOGGER.error("禁用数据备份任务【{}-{}】失败，详情: {}", id, archiveJobId, disableRes.getMessage());
            }
        } else {
            Long restoreJobId = MapUtils.getLongValue(values, "pj_restore_task_id");
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if (!deleteRes.isSuccess()) {
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, restoreJobId, deleteRes.getMessage());
            }
            // The restore job id is cleared, so update and restore do not try to delete that job
            // again.
            values.put("pj_restore_task_id", null);
        }

        // 设置任务停用标识
        values.put("is_enable", "0");

        // 设置任务状态为未执行或已结束
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        Map<String, Object> scheduleConfigs = MapUtils.getMap(values, "schedule_configuration");
        // Whether the schedule has any run left after now decides the new status. For example, a
        // single-run task whose execute_time has passed becomes FINISHED, and otherwise the task
        // goes back to PENDING.
        if (CommonUtils.checkTaskOutOfDate(LocalDateTime.now(), scheduleType, scheduleConfigs)) {
            values.put("status", TaskStatus.FINISHED.getV());
        } else {
            values.put("status", TaskStatus.PENDING.getV());
        }

        // 更新数据归档任务
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);

        // 立即刷新并提交数据库操作
        rs.getMeta().flush();
        rs.getMeta().commit();

        return result.size() > 0;
    }

    @MethodService(name = "restore", description = "数据归档任务【恢复】")
    public boolean restore(RecordSet rs) {
        // The record set must hold exactly one task.
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }

        // 判断 数据归档任务 是否存在
        String id = rs.getId();
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }

        // 移除源端数据源配置中的业务数据
        Map<String, Object> values = valuesList.get(0);
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        // Any attached business_data is removed before the row is written back, as in start and
        // stop.
        if (MapUtils.isNotEmpty(srcConfigs)) {
            srcConfigs.remove("business_data");
        }

        // 判断 数据归档任务 是否能否恢复
        TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // Restore is allowed only from PENDING or FINISHED, so it never runs while the task is
        // archiving or restoring.
        if (taskStatus.equals(TaskStatus.ARCHIVING) || taskStatus.equals(TaskStatus.RESTORING)) {
            throw new AppException(String.format("数据归档任务处于【%s】状态，不支持当前操作", taskStatus.getL()));
        }

        // 获取 PowerJob 客户端
        PowerJobClient client = PowerJobUtils.getClient();
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }

        // 移除PowerJob侧原【数据恢复】任务
        Long restoreJobId = MapUtils.getLong(values, "pj_restore_task_id");
        // Any earlier restore job is deleted first, so only the newest restore job stays linked to
        // the task. A failed delete is only logged.
        if (!Objects.isNull(restoreJobId)) {
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if (!deleteRes.isSuccess()) {
                LOGGER.error("移除数据备份任务【{}-{}】失败, 详情: {}", id, restoreJobId, deleteRes.getMessage());
            }
        }

        // 提交数据恢复任务
        SaveJobInfoRequest request = CommonUtils.makeRestoreTaskRequest(values);
        // A new restore job is built from the task row and saved. Its id is then used right away
        // to trigger a run.
        ResultDTO<Long> saveRes = client.saveJob(request);
        if (!saveRes.isSuccess()) {
            throw new AppException(String.format("提交数据备份任务【%s】失败, 详情: %s", id, saveRes.getMessage()));
        }
        values.put("pj_restore_task_id", saveRes.getData());

        // 立即触发数据恢复任务
        ResultDTO<Long> runRes = client.runJob(saveRes.getData());
        if (!runRes.isSuccess()) {
            throw new AppException(String.format("触发数据备份任务【%s-%s】失败, 详情: %s", id, saveRes.getData(), runRes.getMessage()));
        }

        // 更新任务状态信息并启用数据归档任务
        values.put("is_enable", "1");
        // The task is marked enabled and RESTORING. stop later deletes the restore job and sets
        // the task back to PENDING or FINISHED.
        values.put("status", TaskStatus.RESTORING.getV());

        // 更新数据归档任务
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);

        // 立即刷新并提交数据库操作
        rs.getMeta().flush();
        rs.getMeta().commit();

        return result.size() > 0;
    }


    @MethodService(name = "testConnection", description = "测试连通性")
    public ConnectionResponse testConnection(RecordSet rs, Integer target_type, Map<String, Object> target_configuration) {
        // 校验请求参数
        Map<String, Object> values = new HashMap<>();
        // A small map is built so this method runs the same target config validation that create
        // and update use. That validation runs outside the try, so its AppException is thrown as
        // it is.
        values.put("target_type", target_type);
        values.put("target_configuration", target_configuration);
        checkTargetConfigurationParameters(rs, values);

        try {
            // SERVER goes to the SFTP probe. Validation only lets SERVER or OSS through, so the
            // else branch handles OSS with the MinIO probe.
            TargetType tgtType = TargetType.of(target_type);
            if (tgtType.equals(TargetType.SERVER)) {
                return testServerConnection(target_configuration);
            } else {
                return testMinioConnection(target_configuration);
            }
        } catch (Exception e) {
            // Any exception from the probes that they do not turn into a failure response is
            // wrapped in an AppException.
            throw new AppException("测试连通性发生异常", e);
        }
    }

    // ------------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------------

    /**
     * 校验请求参数
     *
     * @param rs     RecordSet
     * @param values Map<String, Object>
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values) {
        // 校验任务名称和归档描述
        checkBaseParameters(rs, values);

        // 校验源端数据源参数
        checkSourceParameters(rs, values);

        // 校验目标源数据源参数
        checkTargetParameters(rs, values);

        // 校验数据归档任务调度参数
        checkScheduleParameters(rs, values);
    }

    /**
     * The name is required, may be at most 128 characters, and must be unique among tasks.
     */
    private void checkBaseParameters(RecordSet rs, Map<String, Object> values) {
        // 检测【任务名称】参数：非空，最大长度 128，重名检测
        String name = MapUtils.getString(values, "name");
        if (StringUtils.isBlank(name)) {
            throw new AppException("参数【任务名称】缺失或者是空值");
        }
        if (name.length() > 128) {
            throw new AppException("参数【任务名称】最大长度限制是: 128");
        }
        List<Map<String, Object>> taskList = rs.search(Filter.equal("name", name), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(taskList)) {
            // A task found with the same name passes only if it is the record being changed. This
            // lets update keep its own name.
            if (!MapUtils.getString(taskList.get(0), "id").equals(rs.getId())) {
                throw new AppException("参数【任务名称】重复");
            }
        }

        // 检测【任务描述】参数：参数存在时最大长度 <= 500
        String description = MapUtils.getString(values, "description", "");
        // The description is optional and defaults to "", so a missing description passes. A given
        // one must be at most 500 characters.
        if (StringUtils.isNotBlank(description) && description.length() > 500) {
            throw new AppException("参数【任务描述】最大长度限制是: 500");
        }
    }

    private void checkSourceParameters(RecordSet rs, Map<String, Object> values) {
        // 检测【源端数据源类型】：参数存在时类型非空且合法
        SourceType srcType = SourceType.of(MapUtils.getIntValue(values, "source_type"));
        // A missing source_type reads as 0 through getIntValue. Only a NULL result from
        // SourceType.of is rejected.
        if (srcType.equals(SourceType.NULL)) {
            throw new AppException("参数【源端数据源类型】缺失或者暂未支持");
        }

        // 检测【源端数据源配置】参数：配置信息中包含【业务数据】，至少一个业务数据，源端数据源配置
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        if (MapUtils.isEmpty(srcConfigs)) {
            throw new AppException("参数【源端数据源配置】缺失");
        }
        List<Map<String, Object>> bdList = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
        if (CollectionUtils.isEmpty(bdList)) {
            throw new AppException("参数【源端数据源配置】-【业务数据】缺失");
        }
        if (bdList.size() == 0) {
            throw new AppException("参数【源端数据源配置】-【业务数据】需至少包含一个业务数据项");
        }
        // Each item needs a model id, an entity id and a business data type. These three values
        // form the key that the overlap check compares.
        for (Map<String, Object> bd : bdList) {
            if (StringUtils.isBlank(MapUtils.getString(bd, "thing_model_id"))) {
                throw new AppException("参数【源端数据源配置】-【业务数据】-【物模型ID】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(bd, "thing_entity_id"))) {
                throw new AppException("参数【源端数据源配置】-【业务数据】-【物实体ID】缺失");
            }
            if (Objects.isNull(MapUtils.getInteger(bd, "business_data_type"))) {
                throw new AppException("参数【源端数据源配置】-【业务数据】-【业务数据类型】缺失");
            }
        }

        // 检测【源端数据源策略类型】参数
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        if (srcStrategyType.equals(SourceStrategyType.NULL)) {
            throw new AppException("参数【源端数据源策略类型】缺失或者暂未支持");
        }
        // A custom range needs both times. A value that does not match DATE_MINUTE_DTF makes
        // LocalDateTime.parse throw a DateTimeParseException, not an AppException.
        if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
            Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");
            if (MapUtils.isEmpty(srcStrategyConfigs)) {
                throw new AppException("参数【源端数据源策略配置】缺失");
            }
            String strStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
            if (StringUtils.isBlank(strStartTime)) {
                throw new AppException("参数【源端数据源策略配置】-【查询开始时间】缺失");
            }
            String strEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");
            if (StringUtils.isBlank(strEndTime)) {
                throw new AppException("参数【源端数据源策略配置】-【查询结束时间】缺失");
            }
            LocalDateTime startTime = LocalDateTime.parse(strStartTime, ArchiveConstants.DATE_MINUTE_DTF);
            LocalDateTime endTime = LocalDateTime.parse(strEndTime, ArchiveConstants.DATE_MINUTE_DTF);
            // Equal start and end times pass; only a start later than the end is rejected.
            if (startTime.isAfter(endTime)) {
                throw new AppException("参数【源端数据源策略配置】-【查询开始时间】需小于【查询结束时间】");
            }
        }
    }

    private void checkTargetParameters(RecordSet rs, Map<String, Object> values) {
        // 检测【终端数据源类型】参数
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(values, "target_type"));
        if (tgtType.equals(TargetType.NULL)) {
            throw new AppException("参数【终端数据源类型】缺失或者暂未支持");
        }

        // 检测【终端数据源配置】参数
        checkTargetConfigurationParameters(rs, values);

        // 检测【终端目标源策略类型】参数
        if (Objects.isNull(MapUtils.getInteger(values, "target_strategy_type"))) {
            throw new AppException("参数【终端数据源策略类型】缺失");
        }
    }

    private void checkTargetConfigurationParameters(RecordSet rs, Map<String, Object> values) {
        // Shared by checkTargetParameters and testConnection. The SERVER and OSS branches each
        // require their own keys, and any other type throws.
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(values, "target_type"));
        Map<String, Object> tgtConfigs = MapUtils.getMap(values, "target_configuration");
        if (MapUtils.isEmpty(tgtConfigs)) {
            throw new AppException("参数【终端数据源配置】缺失");
        }
        if (tgtType.equals(TargetType.SERVER)) {
            // The server target needs an IP, a port, a user, a password and a directory, each
            // non-blank.
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_ip"))) {
                throw new AppException("参数【终端数据源配置】-【服务器IP】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_port"))) {
                throw new AppException("参数【终端数据源配置】-【服务器端口】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_user"))) {
                throw new AppException("参数【终端数据源配置】-【服务器用户】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_password"))) {
                throw new AppException("参数【终端数据源配置】-【服务器密码】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_directory"))) {
                throw new AppException("参数【终端数据源配置】-【服务器目标目录】缺失");
            }
        } else if (tgtType.equals(TargetType.OSS)) {
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_type"))) {
                throw new AppException("参数【终端数据源配置】-【对象存储类型】缺失");
            }
            // oss_type is first checked as non-blank text, then read as an integer code. Only
            // MinIO is accepted.
            OSSType ossType = OSSType.of(MapUtils.getIntValue(tgtConfigs, "oss_type"));
            if (!ossType.equals(OSSType.MinIO)) {
                throw new AppException(String.format("暂不支持对象存储类型【%s】", ossType.getL()));
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_endpoint"))) {
                throw new AppException("参数【终端数据源配置】-【对象存储Endpoint】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_access_key"))) {
                throw new AppException("参数【终端数据源配置】-【对象存储AccessKey】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_secret_key"))) {
                throw new AppException("参数【终端数据源配置】-【对象存储SecretKey】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_bucket"))) {
                throw new AppException("参数【终端数据源配置】-【对象存储Bucket】缺失");
            }
            String bucketName = MapUtils.getString(tgtConfigs, "oss_bucket");
            // The bucket name has to fully match PATTERN_BUCKET_NAME, not just contain a match.
            Matcher matcher = ArchiveConstants.PATTERN_BUCKET_NAME.matcher(bucketName);
            if (!matcher.matches()) {
                throw new AppException("参数【终端数据源配置】-【对象存储Bucket】格式错误，请遵循Amazon S3桶命名规范");
            }
        } else {
            throw new AppException(String.format("暂不支持数据源类型【%s】", tgtType.getL2()));
        }
    }

    private void checkScheduleParameters(RecordSet rs, Map<String, Object> values) {
        // 检测【重复频率】参数
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        // A null ScheduleType is treated as missing or unsupported.
        if (Objects.isNull(scheduleType)) {
            throw new AppException("参数【重复频率】缺失或者暂不支持");
        }

        // 检测调度配置参数
        Map<String, Object> scheduleConfigs = MapUtils.getMap(values, "schedule_configuration");
        if (MapUtils.isEmpty(scheduleConfigs)) {
            throw new AppException("参数【归档时间】缺失");
        }

        // 检测是否配置了执行时间，校验各配置时间的有效性
        if (scheduleType.equals(ScheduleType.SINGLE_TIME)) {
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "execute_time"))) {
                throw new AppException("参数【归档时间】-【执行时间】缺失");
            }
        } else if (scheduleType.equals(ScheduleType.EVERY_DAY)) {
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time"))) {
                throw new AppException("参数【归档时间】-【开始日期】缺失");
            }
        } else if (scheduleType.equals(ScheduleType.EVERY_WEEK)) {
            if (Objects.isNull(MapUtils.getString(scheduleConfigs, "execute_week_day"))) {
                throw new AppException("参数【归档时间】-【重复时间】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time"))) {
                throw new AppException("参数【归档时间】-【开始日期】缺失");
            }
        } else if (scheduleType.equals(ScheduleType.EVERY_MONTH)) {
            if (Objects.isNull(MapUtils.getString(scheduleConfigs, "execute_month_day"))) {
                throw new AppException("参数【归档时间】-【重复时间】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time"))) {
                throw new AppException("参数【归档时间】-【开始时间】缺失");
            }
        } else {
            throw new AppException(String.format("暂不支持调度类型【%s】", scheduleType));
        }

        // The schedule has to allow at least one future run, or it is rejected as expired.
        if (!CommonUtils.checkTaskExeTimeValidation(scheduleType, scheduleConfigs)) {
            throw new AppException("参数【归档时间】已过期，请重新配置保证至少执行一次");
        }
    }

    /**
     * 判断 业务数据 之间时间范围是否重叠
     *
     * @param rs                   RecordSet
     * @param id                   当前数据归档任务ID
     * @param bdList               待校验业务数据列表
     * @param srcStrategyType      待校验归档策略类型
     * @param srcStrategyConfigs   待校验归档策略配置
     */
    private void checkBusinessDataValidation(RecordSet rs, String id, List<Map<String, Object>> bdList,
                                             SourceStrategyType srcStrategyType, Map<String, Object> srcStrategyConfigs) {
        // Stored business data rows are compared with the request items that share the same model
        // id, entity id and type.
        RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");

        // 解析指定日期范围
        LocalDateTime startTime = null, endTime = null;
        // A custom range is widened to whole minutes. For example, "…10:00" to "…11:30" becomes
        // 10:00:00.000 to 11:30:59.999. A full-time range leaves both bounds null.
        if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
            String strStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time") + ":00.000";
            startTime = LocalDateTime.parse(strStartTime, ArchiveConstants.DATE_TIME_DTF);
            String strEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time") + ":59.999";
            endTime = LocalDateTime.parse(strEndTime, ArchiveConstants.DATE_TIME_DTF);
        }

        // 校验业务数据之间时间范围是否重叠

        // 1. 查询相同物模型和物实体的已有业务数据，并按 物模型ID.物实体ID.业务数据类型 分组
        Set<String> mIds = bdList.stream().map(bd -> MapUtils.getString(bd, "thing_model_id")).collect(Collectors.toSet());
        Set<String> eIds = bdList.stream().map(bd -> MapUtils.getString(bd, "thing_entity_id")).collect(Collectors.toSet());
        // The query matches any of the model ids with any of the entity ids, so it can return
        // pairs that are not in the request. Grouping by the full key below drops those pairs. Up
        // to 1,000,000 rows are read, ordered by create_date.
        List<Map<String, Object>> cBdList = bdRecordSet.search(Filter.AND(Filter.in("thing_model_id", mIds), Filter.in("thing_entity_id", eIds)),
                                                               Arrays.asList("task_id", "thing_model_id", "thing_entity_id", "business_data_type"),
                                                               1000000, 0, "create_date");
        Map<String, List<Map<String, Object>>> cBdMapMap = new HashMap<>();
        for (Map<String, Object> cBd : cBdList) {
            String thingModelId = MapUtils.getString(cBd, "thing_model_id");
            String thingEntityId = MapUtils.getString(cBd, "thing_entity_id");
            String strBdType = MapUtils.getString(cBd, "business_data_type");
            // The group key joins model id, entity id and type with dots, and the request items
            // use the same format below.
            String key = String.join(".", thingModelId, thingEntityId, strBdType);
            if (!cBdMapMap.containsKey(key)) {
                cBdMapMap.put(key, new ArrayList<>());
            }
            cBdMapMap.get(key).add(cBd);
        }

        // 2. 查询所有数据归档任务，按任务ID索引
        Map<String, Map<String, Object>> taskMap = new HashMap<>();
        // Every task is loaded, up to 100000, with only the fields needed to read its name and
        // time range.
        List<Map<String, Object>> tasks = rs.search(new Filter(), Arrays.asList("id", "name", "source_strategy_type", "source_strategy_configuration"), 100000, 0, "");
        for (Map<String, Object> task : tasks) {
            taskMap.put(MapUtils.getString(task, "id"), task);
        }

        // 3. 逐条比对
        for (Map<String, Object> bd : bdList) {
            String thingModelId = MapUtils.getString(bd, "thing_model_id");
            String thingEntityId = MapUtils.getString(bd, "thing_entity_id");
            String strBdType = MapUtils.getString(bd, "business_data_type");
            // An item with no stored row under the same key cannot conflict, so it is skipped.
            List<Map<String, Object>> cBdMapList = cBdMapMap.get(String.join(".", thingModelId, thingEntityId, strBdType));
            if (CollectionUtils.isEmpty(cBdMapList)) {
                continue;
            }
            // 待校验业务数据出现在几个关联任务中
            for (Map<String, Object> cBdMap : cBdMapList) {
                String taskId = MapUtils.getString(cBdMap, "task_id");
                // Rows belonging to the task being saved are skipped, so an update never conflicts
                // with itself.
                if (taskId.equals(id)) {
                    continue;
                }
                Map<String, Object> task = taskMap.get(taskId);
                // A business data row whose task is not in taskMap is ignored.
                if (MapUtils.isEmpty(task)) {
                    continue;
                }

                // 解析关联任务的指定日期范围
                LocalDateTime cStartTime = null, cEndTime = null;
                SourceStrategyType cSrcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
                Map<String, Object> cSrcStrategyConfigs = MapUtils.getMap(task, "source_strategy_configuration");
                if (cSrcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
                    String cStrStartTime = MapUtils.getString(cSrcStrategyConfigs, "query_start_time") + ":00.000";
                    cStartTime = LocalDateTime.parse(cStrStartTime, ArchiveConstants.DATE_TIME_DTF);
                    String cStrEndTime = MapUtils.getString(cSrcStrategyConfigs, "query_end_time") + ":59.999";
                    cEndTime = LocalDateTime.parse(cStrEndTime, ArchiveConstants.DATE_TIME_DTF);
                }

                String taskName = MapUtils.getString(task, "name");
                String bdName = MapUtils.getString(cBdMap, "business_data_name");

                // 任一任务为全时间范围时，归档时间必然重叠
                if (Objects.isNull(cStartTime)) {
                    throw new AppException(String.format("当前数据归档任务与【%s】数据归档任务的业务数据【%s】存在重复时间段归档配置，请检查配置后提交", taskName, bdName));
                }
                if (Objects.isNull(startTime)) {
                    throw new AppException(String.format("当前数据归档任务与【%s】数据归档任务的业务数据【%s】存在重复时间段归档配置，请检查配置后提交", taskName, bdName));
                }

                // 检查归档时间是否重叠
                if (cStartTime.isBefore(endTime) && (startTime.isBefore(cEndTime) || startTime.isEqual(cEndTime))
                        || startTime.isBefore(cEndTime) && (cStartTime.isBefore(endTime) || cStartTime.isEqual(endTime))
                        || cStartTime.isEqual(startTime) && cEndTime.isEqual(endTime)) {
                    // Thrown when the two closed ranges share any instant. For example,
                    // 10:00:00.000–11:30:59.999 and 11:30:00.000–12:00:59.999 overlap, but a range
                    // ending at 11:29:59.999 and one starting at 11:30:00.000 do not.
                    throw new AppException(String.format("当前数据归档任务与【%s】数据归档任务的业务数据【%s】存在重复时间段归档配置，请检查配置后提交", taskName, bdName));
                }
            }
        }
    }

    /**
     * 用于测试连接远程服务器的SSH服务的连通性
     *
     * @param configuration 配置信息
     * @return ConnectionResponse
     */
    private ConnectionResponse testServerConnection(Map<String, Object> configuration) {
        String serverIp = MapUtils.getString(configuration, "server_ip");
        // The port is read as an Integer, so a numeric string in the config is accepted.
        Integer serverPort = MapUtils.getInteger(configuration, "server_port");
        String serverUser = MapUtils.getString(configuration, "server_user");
        String serverPassword = MapUtils.getString(configuration, "server_password");
        String serverDirectory = MapUtils.getString(configuration, "server_directory");

        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channelSftp = null;

        try {
            // The session authenticates with the user and password from the config.
            session = jsch.getSession(serverUser, serverIp, serverPort);
            session.setPassword(serverPassword);
            session.setConfig("StrictHostKeyChecking", "no"); // 不校验主机公钥

            // The session has to be connected before the SFTP channel can be opened and connected
            // on it.
            session.connect();
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();

            // 判断目录是否存在，不存在则创建目录
            if (!existsDirectory(channelSftp, serverDirectory)) {
                channelSftp.mkdir(serverDirectory);
            }

            return ConnectionResponse.success();
        } catch (JSchException e) {
            LOGGER.error("测试服务器连通性失败, 配置信息: {}", maskSecrets(configuration), e);
            if (e.getMessage().contains("No route to host")) {
                return ConnectionResponse.failure("服务器主机IP配置错误");
            }
            if (e.getMessage().contains("Connection refused")) {
                return ConnectionResponse.failure("服务器主机端口配置错误");
            }
            if (e.getMessage().contains("Auth fail")) {
                return ConnectionResponse.failure("服务器主机用户名或密码配置错误");
            }
            return ConnectionResponse.failure("服务器配置发生未知错误，请联系管理员");
        } catch (SftpException e) {
            LOGGER.error("测试服务器连通性失败, 配置信息: {}", maskSecrets(configuration), e);
            // Status 3 is the SFTP permission-denied code, reported here as missing read/write
            // rights on the directory or its parent.
            if (e.id == 3) {
                return ConnectionResponse.failure(String.format("服务器主机用户【%s】没有目录【%s】或其父目录的读写权限", serverUser, serverDirectory));
            }
            return ConnectionResponse.failure("服务器配置发生未知错误，请联系管理员");
        } finally {
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * 测试MinIO连通性
     *
     * @param configuration Map<String, Object>
     * @return ConnectionResponse
     */
    private ConnectionResponse testMinioConnection(Map<String, Object> configuration) {
        String ossEndpoint = MapUtils.getString(configuration, "oss_endpoint");
        String ossAccessKey = MapUtils.getString(configuration, "oss_access_key");
        String ossSecretKey = MapUtils.getString(configuration, "oss_secret_key");
        String ossBucketName = MapUtils.getString(configuration, "oss_bucket");

        try {
            // A new client is built for each test from the endpoint and key pair.
            MinioClient minioClient = MinioClient.builder()
                    .endpoint(ossEndpoint)
                    .credentials(ossAccessKey, ossSecretKey)
                    .build();

            // 存储桶不存在时创建
            boolean existsBucket = minioClient.bucketExists(
                    BucketExistsArgs.builder().bucket(ossBucketName).build());
            // A missing bucket is created, so a passing test also leaves the bucket in place.
            if (!existsBucket) {
                minioClient.makeBucket(MakeBucketArgs.builder().bucket(ossBucketName).build());
            }

            // A small test object is written and then removed, which checks write and delete
            // rights on the bucket.
            String testFileName = "test.txt";
            String content = "test";

            minioClient.putObject(
                    PutObjectArgs.builder()
                        .bucket(ossBucketName)
                        .object(testFileName)
                        .stream(new ByteArrayInputStream(content.getBytes()), content.getBytes().length - 1, -1)
                        .build()
            );

            minioClient.removeObject(
                    RemoveObjectArgs.builder().bucket(ossBucketName).object(testFileName).build()
            );

            return ConnectionResponse.success();
        } catch (Exception e) {
            // MinIO failures are also sorted by message substrings, in order. The first match
            // decides the response text.
            LOGGER.error("测试MinIO连通性失败, 配置信息: {}", maskSecrets(configuration), e);
            if (e.getMessage().contains("No route to host")) {
                return ConnectionResponse.failure("MinIO服务URL中主机IP配置错误");
            }
            if (e.getMessage().contains("Failed to connect to")) {
                return ConnectionResponse.failure("MinIO服务URL中端口配置错误");
            }
            if (e.getMessage().contains("The Access Key Id you provided does not exist")) {
                return ConnectionResponse.failure("MinIO服务AccessKey配置错误");
            }
            if (e.getMessage().contains("The request signature we calculated does not match the signature you provided.")) {
                return ConnectionResponse.failure("MinIO服务SecretKey配置错误");
            }
            if (e.getMessage().contains("Access Denied")) {
                return ConnectionResponse.failure(String.format("MinIO服务AccessKey【%s】没有桶【%s】的读写权限", ossAccessKey, ossBucketName));
            }
            return ConnectionResponse.failure("MinIO服务配置发生未知错误，请联系管理员");
        }
    }

    /**
     * 复制配置信息并隐藏其中的密码和密钥，用于日志输出
     *
     * @param configuration 配置信息
     * @return 隐藏密码和密钥后的配置信息
     */
    private static Map<String, Object> maskSecrets(Map<String, Object> configuration) {
        // The input is copied, so the caller's config keeps its real values.
        if (configuration == null) {
            return null;
        }
        Map<String, Object> masked = new HashMap<>(configuration);
        // replace only changes keys that are present, so no masked key is added to a config that
        // lacked it.
        masked.replace("server_password", "******");
        masked.replace("oss_secret_key", "******");
        return masked;
    }

    /**
     * 判断服务器中目录是否存在
     *
     * @param channelSftp ChannelSftp
     * @param directory 远程服务器中目录路径
     * @return true  目录存在
     *         false 目录不存在
     * @throws SftpException SftpException
     */
    private boolean existsDirectory(ChannelSftp channelSftp, String directory) throws SftpException {
        File file = new File(directory);
        // The parent directory is listed and searched for the last path segment. For example,
        // "/data/archive" lists "/data" and looks for "archive".
        Vector<?> fileList = channelSftp.ls(file.getParent());

        boolean directoryExists = false;
        for (Object item : fileList) {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
            // An entry counts only if it is a directory, so a plain file with the same name
            // returns false.
            if (entry.getFilename().equals(file.getName()) && entry.getAttrs().isDir()) {
                directoryExists = true;
                break;
            }
        }

        return directoryExists;
    }
}
