/*
 * Stores data-archive tasks and runs their life cycle: it validates each task's source, target and
 * schedule settings, rejects business data or tables whose time ranges clash with another
 * unfinished task, tests the SFTP or object-storage target, and keeps a PowerJob job in step with
 * each stored row. create and update check everything, rewrite the child business-data rows and
 * submit a new archive job before the row itself is written. start, stop and restore move the
 * status between pending, archiving, restoring and finished, and enable, disable, delete or run
 * the matching jobs. Every write ends with a flush and commit on the record set's meta, and search
 * puts the child business-data rows back into source_configuration.
 */
package com.lanrilor.iiot.apps.archive.model;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ArchiveDimension;
import com.lanrilor.iiot.apps.archive.common.ConnectionResponse;
import com.lanrilor.iiot.apps.archive.common.OSSType;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.archive.utils.TDengineUtils;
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
import java.util.HashSet;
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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;

/**
 * Each field maps to a stored column unless it is marked store = false. source_configuration is
 * stored as JSON text, while the other configuration fields are stored as maps.
 */
@Model(name = "iiot_data_archive_task", parent = "iiot_factory_scope", displayName = "数据归档任务模型", type = Model.ModelType.Buss, isAutoLog = Bool.True)
public class DataArchiveTask extends BaseModel<DataArchiveTask> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveTask.class);

    /**
     * The pattern allows only Chinese characters, ASCII letters, digits and underscore.
     * checkBaseParameters also enforces the 128-character limit and uniqueness.
     */
    @Property(displayName = "任务名称", length = 128)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    private String name;

    /**
     * Not stored. When create gets a non-blank value, it is used as the new row's id instead of a
     * generated one.
     */
    @Property(displayName = "自定义任务ID", length = 128, store = false)
    private String temp_id;

    /**
     * Read through CommonUtils.parseBoolean from the string form "1" or "0". start and restore set
     * it to "1", stop sets it to "0".
     */
    @Property(displayName = "任务是否生效", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(
            values = {
                    @Option(label = "生效", value = "1"),
                    @Option(label = "失效", value = "0")
            })
    private Boolean is_enable;

    /**
     * Holds a TaskStatus value. create, update, start, stop and restore write it, and delete
     * refuses rows in the archiving or restoring states.
     */
    @Property(dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(
            values = {
                    @Option(label = "未执行", value = "1"),
                    @Option(label = "归档中", value = "2"),
                    @Option(label = "恢复中", value = "3"),
                    @Option(label = "已结束", value = "4"),
            })
    private Integer status;

    @Property(displayName = "任务描述", length = 500)
    private String description;

    /**
     * Id of the recurring archive job. create and update replace it with the id returned by
     * saveJob, start enables it and stop disables it.
     */
    @Property(displayName = "PowerJob归档任务ID")
    private Long pj_archive_task_id;

    /**
     * Id of the restore job. restore replaces it on every call, and stop clears it to null after
     * deleting the job.
     */
    @Property(displayName = "PowerJob恢复任务ID")
    private Long pj_restore_task_id;

    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    @Selection(
            values = @Option(label = "TDENGINE", value = "1000")
    )
    private Integer source_type;

    /**
     * Callers pass this as a map. create, update, start, stop and restore turn it into a JSON
     * string before writing, and search parses it back. Its business_data list is never stored
     * here; it goes to the child model.
     */
    @Property(displayName = "源端数据源配置", dataType = DataType.TEXT)
    private String source_configuration;

    @Property(displayName = "归档维度", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(
            values = {
                    @Option(label = "按业务维度归档", value = "1"),
                    @Option(label = "按库表维度归档", value = "2")
            }
    )
    private Integer archive_dimension;

    @Property(displayName = "源端策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(
            values = {
                    @Option(label = "全时间范围", value = "1"),
                    @Option(label = "指定时间范围", value = "2"),
                    @Option(label = "保留策略", value = "3")
            }
    )
    private Integer source_strategy_type;

    /**
     * For a custom time range it holds query_start_time and query_end_time at minute precision.
     * For a retention policy it holds retention_policy. The whole-range strategy needs neither.
     */
    @Property(displayName = "源端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;

    @Property(displayName = "目标端数据源类型", dataType = DataType.SELECTION, defaultValue = "1100")
    @Selection(
            values = {
                    @Option(label = "服务器存储", value = "1100"),
                    @Option(label = "对象存储", value = "1200"),
            }
    )
    private Integer target_type;

    /**
     * Either the server_* SFTP keys or the oss_* object-storage keys, chosen by target_type and
     * checked in checkTargetConfigurationParameters.
     */
    @Property(displayName = "目标端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> target_configuration;

    @Property(displayName = "目标端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(
            values = {
                    @Option(label = "多文件存储", value = "1"),
                    @Option(label = "单文件存储", value = "2")
            }
    )
    private Integer target_strategy_type;

    @Property(displayName = "目标端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> target_strategy_configuration;

    @Property(displayName = "任务调度类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(
            values = {
                    @Option(label = "单次", value = "1"),
                    @Option(label = "每天", value = "2"),
                    @Option(label = "每周", value = "3"),
                    @Option(label = "每月", value = "4")
            }
    )
    private Integer schedule_type;

    /**
     * Keys depend on schedule_type: execute_time for a single run, start_time for daily, plus
     * execute_week_day or execute_month_day for weekly or monthly runs.
     */
    @Property(displayName = "任务调度配置", dataType = DataType.MAP)
    private Map<String, Object> schedule_configuration;

    /**
     * Not stored. searchWithStats fills it with row counts for each task.
     */
    @Property(displayName = "统计信息", dataType = DataType.MAP, store = false)
    private Map<String, Object> stats;

    /**
     * Creates exactly one task in a fixed order: validate, test the target, pick the id and
     * status, handle the business data or tables for the chosen dimension, serialise
     * source_configuration, submit the archive job, then write the row. Any failure before the
     * final super create throws, so the task row is never written without a PowerJob job id.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // A null, empty or multi-entry list is rejected. The single map is then changed in place,
        // and super create receives those changes through the same list.
        if (CollectionUtils.isEmpty(valuesList) || valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        // 参数校验
        Map<String, Object> values = valuesList.get(0);
        // Runs the checks in order (base, source, target, schedule) and throws on the first
        // failure.
        checkParameters(rs, values);

        // 首先测试连通性
        Integer tgtType = MapUtils.getInteger(values, "target_type");
        Map<String, Object> tgtConfigs = MapUtils.getMap(values, "target_configuration");
        // Tested at save time, so a task cannot be stored with a target that the SFTP or
        // object-storage test fails to reach or write.
        ConnectionResponse connResp = testConnection(rs, tgtType, tgtConfigs);
        if (!connResp.isSuccess()) {
            throw new AppException("连通性测试失败, 详情: %s", connResp.getMessage());
        }

        // 优先使用自定义任务ID，否则生成新ID
        String tempId = MapUtils.getString(values, "temp_id");
        // A blank or missing temp_id falls back to IdGenerator.nextId(). The chosen value becomes
        // both the stored id and the task_id of each child business-data row.
        String id = StringUtils.isBlank(tempId) ? IdGenerator.nextId() : tempId;
        values.put("id", id);
        // A request without is_enable is treated as enabled ("1"), which matches the field's
        // default.
        if (!values.containsKey("is_enable")) {
            values.put("is_enable", "1");
        }
        String isEnable = MapUtils.getString(values, "is_enable");
        // An enabled task starts in the archiving state, and a disabled one waits in pending until
        // start is called.
        if (CommonUtils.parseBoolean(isEnable)) {
            values.put("status", TaskStatus.ARCHIVING.getV());
        } else {
            values.put("status", TaskStatus.PENDING.getV());
        }
        // 处理子表数据
        String taskId = MapUtils.getString(values, "id");
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        // Read before any branch, because both overlap checks need the strategy and its time
        // range.
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");

        ArchiveDimension archiveDim = ArchiveDimension.of(MapUtils.getIntValue(values, "archive_dimension"));
        if (archiveDim.equals(ArchiveDimension.DIM_BUSINESS_DATA)) {
            // checkSourceParameters has already ensured this list is non-empty when the dimension
            // is business data.
            List<Map<String, Object>> bdList = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
            // Compares each item against the stored items of other unfinished tasks. It must run
            // before business_data is removed from srcConfigs below.
            checkBusinessDataValidation(rs, taskId, bdList, srcStrategyType, srcStrategyConfigs);

            // 业务数据单独存入子表，不保存在源端配置中
            if (!Objects.isNull(srcConfigs)) {
                // Removing the list here keeps it out of the JSON written to source_configuration.
                // search puts it back from the child model.
                srcConfigs.remove("business_data");
            }

            // This copies the list but not its maps, so setting task_id below also changes the
            // maps inside srcConfigs' original list.
            List<Map<String, Object>> bdListCopy = new LinkedList<>(bdList);
            for (Map<String, Object> bd : bdListCopy) {
                // 归档维度为业务数据归档
                bd.put("task_id", id);
            }
            RecordSet bdRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
            // The child rows are handed to callAsync rather than created in this call.
            bdRs.callAsync("create", bdListCopy);
        } else if (archiveDim.equals(ArchiveDimension.DIM_DATABASE_TABLE)) {
            // 归档维度为库表维度归档
            List<String> tables = (List<String>) MapUtils.getObject(srcConfigs, "tables");
            // Table entries use the "database|stable" form built by getDatabaseTables.
            checkDatabaseTableValidation(rs, taskId, tables, srcStrategyType, srcStrategyConfigs);
        }
        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");
            // Only a map is converted. A value that is already a string is stored as it is.
            if (objSrcConfigs instanceof Map) {
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        // 提交PowerJob
        PowerJobClient client = PowerJobUtils.getClient(rs);
        // Without a client no job can be submitted, so the create stops here before the row is
        // written.
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        // The job request is built from the already-changed values, including the chosen id,
        // status and JSON source_configuration.
        ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRequest(values));
        if (!saveRes.isSuccess()) {
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s", id, saveRes.getMessage()));
        }
        // Keeps the job id on the row so that update, delete, start and stop can find the job
        // later.
        values.put("pj_archive_task_id", saveRes.getData());

        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "create", valuesList);
        // The flush and commit follow the super call so the new row is persisted within this call.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Runs the normal search, then attaches to each task its business-data rows from the child
     * model as source_configuration.business_data, as a list of maps with task_id, thing_model_id,
     * thing_entity_id and business_data_type. A task with no child rows gets an empty list.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A null filter is replaced by an empty Filter, which passes every row to the super
        // search.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        // "*" counts as asking for every property, so source_configuration is then parsed from
        // JSON as well.
        boolean isContainSrcConfigs = properties.contains("source_configuration") || properties.contains("*");
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(DataArchiveTask.class, "search",
                filter, properties, limit, offset, order);
        Map<String, List<Map<String, Object>>> taskId2bdList = new HashMap<>();
        // One child query covers all found tasks instead of one query per task.
        List<String> taskIds = valuesList.stream().map(e -> MapUtils.getString(e, "id")).collect(Collectors.toList());
        RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // The child query has an upper bound of 6,000,000 rows and no ordering.
        List<Map<String, Object>> bdList = bdRecordSet.search(Filter.in("task_id", taskIds), Arrays.asList("task_id", "thing_model_id", "thing_entity_id", "business_data_type"),
                6000000, 0, "");
        if (CollectionUtils.isNotEmpty(bdList)) {
            for (Map<String, Object> bd : bdList) {
                String taskId = MapUtils.getString(bd, "task_id");
                // Groups child rows by task_id. For example, rows for tasks A, A, B give A → two
                // rows and B → one row.
                List<Map<String, Object>> bdMapList = taskId2bdList.computeIfAbsent(taskId, k -> new ArrayList<>());
                bdMapList.add(bd);
                taskId2bdList.put(taskId, bdMapList);
            }
        }
        for (Map<String, Object> values : valuesList) {
            List<Map<String, Object>> bdMapList = taskId2bdList.get(MapUtils.getString(values, "id"));
            if (CollectionUtils.isEmpty(bdMapList)) {
                bdMapList = new ArrayList<>();
            }
            // A stored JSON string is turned into a map only when that column was asked for.
            // Otherwise the string, or its absence, is left alone.
            if (isContainSrcConfigs) {
                Object objSrcConfigs = values.get("source_configuration");
                if (objSrcConfigs instanceof String) {
                    values.put("source_configuration", CommonUtils.toMap(String.valueOf(objSrcConfigs)));
                }
            }
            // getMap returns null for anything that is not a map, so a task whose
            // source_configuration stays a string, or was not fetched, gets no business_data
            // entry.
            Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
            if (!Objects.isNull(srcConfigs)) {
                srcConfigs.put("business_data", bdMapList);
            }
        }
        return valuesList;
    }

    /**
     * Runs the normal search and adds to each result a stats map with counts from the
     * archive-instance and restore-record models.
     */
    @MethodService(name = "searchWithStats", description = "搜索结果捆绑统计信息")
    public List<Map<String, Object>> searchWithStats(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Goes through rs.search with the caller's filter, properties, paging and order unchanged.
        List<Map<String, Object>> valuesList = rs.search(filter, properties, limit, offset, order);
        RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_instance");
        RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_restore_record");
        for (Map<String, Object> values : valuesList) {
            String taskId = MapUtils.getString(values, "id");
            Map<String, Long> stats = new HashMap<>();

            // 总待归档数据行数
            Long totDataRows = (Long) aInstanceRs.call("getTotDataPreArchiveCntByTaskId", taskId);
            // 总归档数据行数
            Long archiveDataRows = (Long) aInstanceRs.call("getTotDataArchiveCntByTaskId", taskId);
            stats.put("tot_data_rows", totDataRows);
            stats.put("archive_data_rows", archiveDataRows);
            // The waiting count is the total minus the archived count. For example, 1,000 total
            // rows with 600 archived leave 400 waiting.
            stats.put("wait_archive_data_rows", totDataRows - archiveDataRows);
            // 总恢复数据行数
            Long restoreDataRows = (Long) rRecordRs.call("getTotDataRestoreCntByTaskId", taskId);
            stats.put("restore_data_rows", restoreDataRows);
            // The restore backlog is also measured against the total to archive. With 1,000 total
            // and 200 restored, this gives 800.
            stats.put("wait_restore_data_rows", totDataRows - restoreDataRows);

            // Stored under the non-stored stats field. Nothing here writes it back.
            values.put("stats", stats);
        }
        return valuesList;
    }

    /**
     * Updates exactly one task in the same order as create: the same checks and target test, a
     * status reset for finished tasks, business-data rows rebuilt or tables checked, the old
     * PowerJob jobs deleted and a new archive job saved, then the row updated. Status is reset
     * only when the stored status is finished.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // An empty values map, or a record set of any size other than one, is rejected before any
        // lookup.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }
        // 查询任务是否存在
        String id = rs.getId();
        // The stored row supplies the old is_enable, status and job ids that the update compares
        // against or replaces.
        List<Map<String, Object>> taskList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(taskList)) {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }
        // 参数校验
        checkParameters(rs, values);

        // 首先测试连通性
        Integer tgtType = MapUtils.getInteger(values, "target_type");
        // The target must pass the connection test on every update, even when the target settings
        // are unchanged.
        Map<String, Object> tgtConfigs = MapUtils.getMap(values, "target_configuration");
        ConnectionResponse connResp = testConnection(rs, tgtType, tgtConfigs);
        if (!connResp.isSuccess()) {
            throw new AppException("连通性测试失败, 详情: %s", connResp.getMessage());
        }

        // 已结束的任务修改后，按是否生效重置状态
        Map<String, Object> cValues = taskList.get(0);
        // An update without is_enable keeps the stored one, for the status and the new job alike.
        if (StringUtils.isBlank(MapUtils.getString(values, "is_enable"))) {
            // An empty string counts as absent here, because the check uses isBlank.
            values.put("is_enable", cValues.get("is_enable"));
        }
        TaskStatus cStatus = TaskStatus.of(MapUtils.getIntValue(cValues, "status"));
        // A finished task that is edited becomes archiving or pending again, depending on
        // is_enable. Tasks in other states keep their status unless the caller sends one.
        if (cStatus.equals(TaskStatus.FINISHED)) {
            String isEnable = MapUtils.getString(values, "is_enable");
            if (CommonUtils.parseBoolean(isEnable)) {
                values.put("status", TaskStatus.ARCHIVING.getV());
            } else {
                values.put("status", TaskStatus.PENDING.getV());
            }
        }

        // 处理子表数据
        String taskId = id;
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");

        ArchiveDimension archiveDim = ArchiveDimension.of(MapUtils.getIntValue(values, "archive_dimension"));
        if (archiveDim.equals(ArchiveDimension.DIM_BUSINESS_DATA)) {
            List<Map<String, Object>> bdList = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
            // Passing this task's own id makes the overlap check skip its current child rows, so a
            // task does not clash with its own old business data.
            checkBusinessDataValidation(rs, taskId, bdList, srcStrategyType, srcStrategyConfigs);

            // 业务数据单独存入子表，不保存在源端配置中
            if (!Objects.isNull(srcConfigs)) {
                srcConfigs.remove("business_data");
            }

            List<Map<String, Object>> bdListCopy = new LinkedList<>(bdList);
            for (Map<String, Object> bd : bdListCopy) {
                // 归档维度为业务数据归档
                bd.put("task_id", id);
            }

            RecordSet bdRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
            // The old child rows are deleted before the new ones are created, so the task ends up
            // with exactly the submitted items.
            bdRs.deleteByFilter(Filter.equal("task_id", id));
            // As in create, these rows carry task_id set on the shared maps through the copied
            // list.
            bdRs.callAsync("create", bdListCopy);

        } else if (archiveDim.equals(ArchiveDimension.DIM_DATABASE_TABLE)) {
            // 归档维度为库表维度归档
            List<String> tables = (List<String>) MapUtils.getObject(srcConfigs, "tables");
            // The check skips this task's own id, so the tables it already holds do not count as a
            // clash.
            checkDatabaseTableValidation(rs, taskId, tables, srcStrategyType, srcStrategyConfigs);
        }

        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");
            if (objSrcConfigs instanceof Map) {
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        // 提交PowerJob
        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        // The old jobs are looked up from the stored row, not from the request, because the
        // request normally carries no job ids.
        Long archiveJobId = MapUtils.getLong(cValues, "pj_archive_task_id");
        if (!Objects.isNull(archiveJobId)) {
            // A failed delete is only logged, so the update still goes ahead and a new archive job
            // is still saved.
            ResultDTO<Void> deleteRes = client.deleteJob(archiveJobId);
            if (!deleteRes.isSuccess()) {
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, archiveJobId, deleteRes.getMessage());
            }
        }
        Long restoreJobId = MapUtils.getLong(cValues, "pj_restore_task_id");
        if (!Objects.isNull(restoreJobId)) {
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if (!deleteRes.isSuccess()) {
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, restoreJobId, deleteRes.getMessage());
            }
        }

        // A copy is used so the request builder gets the task id. The caller's values, which go to
        // super update, do not get an id key added.
        Map<String, Object> jobValues = new HashMap<>(values);
        jobValues.put("id", id);
        ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRequest(jobValues));
        if (!saveRes.isSuccess()) {
            throw new AppException(String.format("数据归档任务【%s】提交【PowerJob】失败, 详情: %s", id, saveRes.getMessage()));
        }
        // The new job id is written into values so the row points at the replacement job.
        values.put("pj_archive_task_id", saveRes.getData());

        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Deletes the selected tasks, their PowerJob archive jobs and their rows in five child models.
     * If any selected task is archiving or restoring, the whole call is refused before anything is
     * removed.
     */
    @Override
    public boolean delete(RecordSet rs) {
        // A null or empty record set is rejected.
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("请选择数据归档任务");
        }
        // Loads at most 10,000 of the selected rows for the status check and job cleanup.
        List<Map<String, Object>> valuesList = rs.search(Filter.in("id", rs.getIds()),
                Collections.singletonList("*"), 10000, 0, "");
        // 判断归档中任务
        for (Map<String, Object> values : valuesList) {
            String id = MapUtils.getString(values, "id");
            TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));
            // Any single busy task stops the whole batch, because the exception is thrown before
            // the first deletion.
            if (status.equals(TaskStatus.ARCHIVING)) {
                throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，请先中止该任务", id, TaskStatus.ARCHIVING.getL()));
            }
            if (status.equals(TaskStatus.RESTORING)) {
                throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，请先中止该任务", id, TaskStatus.RESTORING.getL()));
            }
        }
        // 关闭PowerJob
        PowerJobClient client = PowerJobUtils.getClient(rs);
        // The client is fetched only after every status check has passed.
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        for (Map<String, Object> values : valuesList) {
            String id = MapUtils.getString(values, "id");
            // 清理PowerJob任务
            Long archiveJobId = MapUtils.getLong(values, "pj_archive_task_id");
            if (!Objects.isNull(archiveJobId)) {
                // A failed job delete is only logged, so the rows are still deleted.
                ResultDTO<Void> deleteRes = client.deleteJob(archiveJobId);
                if (!deleteRes.isSuccess()) {
                    LOGGER.error("移除数据备份任务【{}-{}】失败, 详情: {}", id, archiveJobId, deleteRes.getMessage());
                }
            }
        }
        // 删除业务数据
        RecordSet bdRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // Each child cleanup filters on every selected id and goes through callAsync, with the
        // extra true argument passed to deleteByFilter.
        bdRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);

        // 删除任务归档实例数据
        RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_instance");
        aInstanceRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);

        // 删除任务归档流水实例数据
        RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_record");
        aRecordRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);

        // 删除任务恢复实例数据
        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_restore_instance");
        rInstanceRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);

        // 删除任务恢复流水实例数据
        RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_restore_record");
        rRecordRs.callAsync("deleteByFilter", Filter.in("task_id", rs.getIds()), true);

        // The task rows themselves are deleted only after all child cleanups have been issued.
        boolean rSet = (boolean) rs.callSuper(DataArchiveTask.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Writes the given values to the single selected task with no checks, no connection test and
     * no PowerJob calls, then flushes and commits.
     */
    @MethodService(name = "updateTask", description = "更新任务信息")
    public RecordSet updateTask(RecordSet rs, Map<String, Object> values) {
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }
        // Only the empty-values and size checks above run before the write.
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Moves one pending task to archiving. It enables the stored archive job first, and a failed
     * enable throws before the row changes. Returns whether the update touched a row.
     */
    @MethodService(name = "start", description = "数据归档任务【执行】")
    public boolean start(RecordSet rs) {
        // Exactly one selected record is required.
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }
        // 查询任务是否存在
        String id = rs.getId();
        // Loads every stored property so the whole row can be written back after the changes.
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }
        Map<String, Object> values = valuesList.get(0);
        // 如果存在业务数据，直接删除
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        if (!Objects.isNull(srcConfigs)) {
            // A business_data list on the loaded configuration is removed so it is not written
            // into the stored JSON. Those items belong to the child model.
            srcConfigs.remove("business_data");
        }
        TaskStatus status = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // Only a pending task can be started. Archiving, restoring and finished tasks are refused.
        if (!status.equals(TaskStatus.PENDING)) {
            throw new AppException(String.format("数据归档任务【%s】处于【%s】状态，不支持当前操作.", id, status.getL()));
        }
        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        Long archiveJobId = MapUtils.getLong(values, "pj_archive_task_id");
        // A task without a stored archive job id skips the enable step and is still marked
        // archiving.
        if (!Objects.isNull(archiveJobId)) {
            ResultDTO<Void> enableRes = client.enableJob(archiveJobId);
            if (!enableRes.isSuccess()) {
                throw new AppException(String.format("启用数据备份任务【%s-%s】失败, 详情: %s", id, archiveJobId, enableRes.getMessage()));
            }
        }
        // Start always enables the task, whatever is_enable was before.
        values.put("is_enable", "1");
        values.put("status", TaskStatus.ARCHIVING.getV());
        // Puts the configuration back as JSON, because the whole loaded row is passed to super
        // update.
        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");
            if (objSrcConfigs instanceof Map) {
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        // Returns true when super update reports at least one record.
        return result.size() > 0;
    }

    /**
     * Halts one archiving or restoring task and disables it. An archiving task has its archive job
     * disabled, a restoring task has its restore job deleted, and the task then becomes finished
     * or pending depending on whether its schedule has run out.
     */
    @MethodService(name = "stop", description = "数据归档任务【中止】")
    public boolean stop(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }
        // 查询任务是否存在
        String id = rs.getId();
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }
        Map<String, Object> values = valuesList.get(0);

        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        if (!Objects.isNull(srcConfigs)) {
            // Removed for the same reason as in start: the whole row, with this map turned back
            // into JSON, is written back below.
            srcConfigs.remove("business_data");
        }
        // 待执行、已结束的任务不支持中止
        TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // Pending and finished tasks have nothing running, so they are refused.
        if (taskStatus.equals(TaskStatus.PENDING) || taskStatus.equals(TaskStatus.FINISHED)) {
            throw new AppException(String.format("数据归档任务任务【%s】处于【%s】状态，不支持当前操作.", id, taskStatus.getL()));
        }
        // 如果当前任务处于已停用状态,无法执行中止动作
        if (!CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable"))) {
            // A task whose is_enable parses to false is refused, even when its status is archiving
            // or restoring.
            throw new AppException(String.format("数据归档任务任务【%s】已停用", id));
        }

        // 禁用PowerJob
        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        // Any status that gets past the checks above other than archiving is handled below as
        // restoring.
        if (taskStatus.equals(TaskStatus.ARCHIVING)) {
            // getLongValue gives 0 when the id is missing, so a 0 is passed to disableJob in that
            // case.
            Long archiveJobId = MapUtils.getLongValue(values, "pj_archive_task_id");
            // The archive job is disabled rather than deleted, so start can enable it again later.
            ResultDTO<Void> disableRes = client.disableJob(archiveJobId);
            if (!disableRes.isSuccess()) {
                LOGGER.error("禁用数据备份任务【{}-{}】失败，详情: {}", id, archiveJobId, disableRes.getMessage());
            }
        } else {
            Long restoreJobId = MapUtils.getLongValue(values, "pj_restore_task_id");
            // The restore job is deleted rather than disabled, because restore creates a new one
            // on each call.
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if (!deleteRes.isSuccess()) {
                LOGGER.error("移除数据备份任务【{}-{}】失败，详情: {}", id, restoreJobId, deleteRes.getMessage());
            }
            // The cleared id is stored with the update below, so a later restore finds no old job
            // to delete.
            values.put("pj_restore_task_id", null);
        }

        // 停用任务，调度已过期则结束，否则回到未执行
        values.put("is_enable", "0");
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        Map<String, Object> scheduleConfigs = MapUtils.getMap(values, "schedule_configuration");
        // Uses the current time. A schedule with no run left makes the task finished; otherwise it
        // goes back to pending and can be started again.
        if (CommonUtils.checkTaskOutOfDate(LocalDateTime.now(), scheduleType, scheduleConfigs)) {
            values.put("status", TaskStatus.FINISHED.getV());
        } else {
            values.put("status", TaskStatus.PENDING.getV());
        }
        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");
            if (objSrcConfigs instanceof Map) {
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }
        // The whole loaded row, changed above, is written back.
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result.size() > 0;
    }

    /**
     * Starts a restore on one task that is neither archiving nor restoring. It replaces any old
     * restore job with a new one, runs it at once, and marks the task as enabled and restoring. A
     * failure to save or run the job throws before the row is updated.
     */
    @MethodService(name = "restore", description = "数据归档任务【恢复】")
    public boolean restore(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any() || rs.size() != 1) {
            throw new AppException("请选择数据归档任务");
        }
        // 查询任务是否存在
        String id = rs.getId();
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException(String.format("数据归档任务【%s】不存在", id));
        }
        Map<String, Object> values = valuesList.get(0);
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        // Uses isNotEmpty where start and stop use a null check. For an empty map the result is
        // the same, since there is nothing to remove.
        if (MapUtils.isNotEmpty(srcConfigs)) {
            srcConfigs.remove("business_data");
        }

        TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(values, "status"));
        // Pending and finished tasks can be restored. Archiving or restoring tasks cannot.
        if (taskStatus.equals(TaskStatus.ARCHIVING) || taskStatus.equals(TaskStatus.RESTORING)) {
            throw new AppException(String.format("数据归档任务处于【%s】状态，不支持当前操作", taskStatus.getL()));
        }

        // 移除旧的恢复任务，重新创建并触发恢复任务
        PowerJobClient client = PowerJobUtils.getClient(rs);
        if (Objects.isNull(client)) {
            throw new AppException("获取【PowerJobClient】失败");
        }
        Long restoreJobId = MapUtils.getLong(values, "pj_restore_task_id");
        // Only a stored restore job id is deleted. A failure is logged, and a new job is created
        // anyway.
        if (!Objects.isNull(restoreJobId)) {
            ResultDTO<Void> deleteRes = client.deleteJob(restoreJobId);
            if (!deleteRes.isSuccess()) {
                LOGGER.error("移除数据备份任务【{}-{}】失败, 详情: {}", id, restoreJobId, deleteRes.getMessage());
            }
        }
        // The request is built from the full loaded row, so it includes the task's source, target
        // and strategy settings.
        SaveJobInfoRequest request = CommonUtils.makeRestoreTaskRequest(values);
        ResultDTO<Long> saveRes = client.saveJob(request);
        if (!saveRes.isSuccess()) {
            throw new AppException(String.format("提交数据备份任务【%s】失败, 详情: %s", id, saveRes.getMessage()));
        }
        // The new job id goes into values before the job is run, so the update below stores it.
        values.put("pj_restore_task_id", saveRes.getData());

        // The job saved just above is triggered at once instead of waiting for a schedule.
        ResultDTO<Long> runRes = client.runJob(saveRes.getData());
        if (!runRes.isSuccess()) {
            throw new AppException(String.format("触发数据备份任务【%s-%s】失败, 详情: %s", id, saveRes.getData(), runRes.getMessage()));
        }
        // Restore also sets is_enable to "1", so stop's enabled check will pass for the restoring
        // task.
        values.put("is_enable", "1");
        values.put("status", TaskStatus.RESTORING.getV());
        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");
            if (objSrcConfigs instanceof Map) {
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveTask.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result.size() > 0;
    }

    /**
     * Checks the target settings and then tries a real SFTP or object-storage round trip. Known
     * failures come back as a failure response with a message; anything else thrown during the
     * test is wrapped in an AppException. create and update call this and throw when the response
     * is not a success.
     */
    @MethodService(name = "testConnection", description = "测试连通性")
    public ConnectionResponse testConnection(RecordSet rs, Integer target_type, Map<String, Object> target_configuration) {
        // The two arguments are placed in a values map because checkTargetConfigurationParameters
        // reads them by key.
        Map<String, Object> values = new HashMap<>();
        values.put("target_type", target_type);
        values.put("target_configuration", target_configuration);
        // A missing or unknown target_type reads as 0 through getIntValue and is rejected by the
        // final else branch there. Invalid settings therefore throw before any connection is
        // tried.
        checkTargetConfigurationParameters(rs, values);

        try {
            TargetType tgtType = TargetType.of(target_type);
            // Any type other than SERVER reaching this point has passed validation as OSS, and
            // both supported storage kinds are tested through the MinIO client.
            if (tgtType.equals(TargetType.SERVER)) {
                return testServerConnection(target_configuration);
            } else {
                return testMinioConnection(target_configuration);
            }
        } catch (Exception e) {
            // The test methods already turn known JSch, SFTP and storage errors into failure
            // responses, so this only covers exceptions they do not catch.
            throw new AppException("测试连通性发生异常", e);
        }
    }

    // ===================================按库表归档形式=====================================
    @MethodService(description = "按库表维度归档-查询库表归档对象")
    public List<Map<String, Object>> getDatabaseTables(RecordSet rs, Map<String, Object> srcConfigs) {
        // Builds a two-level tree for choosing tables: level-1 nodes are databases and level-2
        // nodes are their stables, with ids in the "database|stable" form that
        // checkDatabaseTableValidation splits.
        List<Map<String, Object>> rows = new ArrayList<>();
        Set<String> aggStables = new HashSet<>();
        RecordSet aggRuleRs = CommonUtils.getRecordSetByModelName(rs, "iiot_aggregation_rule");
        // Collects every configured aggregation destination table, with an upper bound of
        // 1,000,000 rules, so their stables can be left out of the tree.
        List<Map<String, Object>> aggRuleList = aggRuleRs.search(new Filter(), Collections.singletonList("agg_dest_table"), 1000000, 0, "");
        if (CollectionUtils.isNotEmpty(aggRuleList)) {
            for (Map<String, Object> aggRule : aggRuleList) {
                String aggDestTable = MapUtils.getString(aggRule, "agg_dest_table");
                if (StringUtils.isBlank(aggDestTable)) {
                    continue;
                }
                // The stable name is the destination table with "iiot_" in front. For example, an
                // agg_dest_table of "x" becomes "iiot_x".
                String aggStable = "iiot_" + aggDestTable;
                aggStables.add(aggStable);
            }
        }
        // The configured database is the only one from which measurement and aggregation stables
        // are removed.
        String dsDatabase = MapUtils.getString(srcConfigs, "database");
        // Returns each database reachable through srcConfigs mapped to its stable names.
        Map<String, List<String>> db2StablesMap = TDengineUtils.getDatabaseStables(srcConfigs);
        for (Map.Entry<String, List<String>> entry : db2StablesMap.entrySet()) {
            List<Map<String, Object>> children = new ArrayList<>();
            String database = entry.getKey();
            for (String stable : entry.getValue()) {
                // 排除 `1) measurement表`, `2) 聚合表(业务配置)`, `3) 告警历史表`
                if ((database.equals(dsDatabase) && ArchiveConstants.MEASUREMENT_STABLES.contains(stable)) ||
                        (database.equals(dsDatabase) && !CollectionUtils.isEmpty(aggStables) && aggStables.contains(stable)) ||
                        (database.equals("sie_alarm") && stable.equalsIgnoreCase("iiot_alarm_history"))
                ) {
                    // Left out: measurement stables and aggregation stables in the configured
                    // database, and the alarm-history stable in sie_alarm (matched without regard
                    // to case). The same stable names in other databases are kept.
                    continue;
                }
                // The id joins database and stable with "|". For example, database "db1" and
                // stable "s1" give "db1|s1".
                children.add(new HashMap<String, Object>() {{
                    put("id", database + "|" + stable);
                    put("label", stable);
                    put("level", 2);
                }});
            }
            // A database whose stables were all left out gets no node at all.
            if (CollectionUtils.isNotEmpty(children)) {
                rows.add(new HashMap<String, Object>() {{
                    put("id", database);
                    put("label", database);
                    put("level", 1);
                    put("children", children);
                }});
            }
        }
        return rows;
    }

    /**
     * The first failing group throws, so later groups are not checked. create and update call this
     * before any connection test or write.
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values) {
        checkBaseParameters(rs, values);
        checkSourceParameters(rs, values);
        checkTargetParameters(rs, values);
        checkScheduleParameters(rs, values);
    }

    /**
     * Checks the name (required, at most 128 characters, not already used by another task) and the
     * description (at most 500 characters when not blank).
     */
    private void checkBaseParameters(RecordSet rs, Map<String, Object> values) {
        String name = MapUtils.getString(values, "name");
        if (StringUtils.isBlank(name)) {
            throw new AppException("参数【任务名称】缺失或者是空值");
        }
        if (name.length() > 128) {
            throw new AppException("参数【任务名称】最大长度限制是: 128");
        }
        // Fetches at most one task with this name. A match is allowed only when its id equals
        // rs.getId(), which lets an update keep the task's current name.
        List<Map<String, Object>> taskList = rs.search(Filter.equal("name", name), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(taskList) && !MapUtils.getString(taskList.get(0), "id").equals(rs.getId())) {
            throw new AppException("参数【任务名称】重复");
        }
        // A missing description defaults to "", and a blank one skips the length check.
        String description = MapUtils.getString(values, "description", "");
        if (StringUtils.isNotBlank(description)) {
            if (description.length() > 500) {
                throw new AppException("参数【任务描述】最大长度限制是: 500");
            }
        }
    }

    /**
     * Checks the source type, the source configuration for the chosen archive dimension, the
     * source strategy type, and the strategy configuration needed by a custom time range or a
     * retention policy.
     */
    private void checkSourceParameters(RecordSet rs, Map<String, Object> values) {
        // ---------------------------源端数据源类型校验---------------------------
        SourceType srcType = SourceType.of(MapUtils.getIntValue(values, "source_type"));
        if (srcType.equals(SourceType.NULL)) {
            throw new AppException("参数【源端数据源类型】缺失或者暂未支持");
        }

        // ---------------------------源端数据源配置校验---------------------------
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        // getMap returns null for a value that is not a map, so a source_configuration sent as a
        // JSON string fails here as missing.
        if (MapUtils.isEmpty(srcConfigs)) {
            throw new AppException("参数【源端数据源配置】缺失");
        }

        // A missing dimension reads as 0 and must map to ArchiveDimension.NULL to be rejected with
        // this message.
        ArchiveDimension archiveDim = ArchiveDimension.of(MapUtils.getIntValue(values, "archive_dimension"));
        if (archiveDim.equals(ArchiveDimension.NULL)) {
            throw new AppException("参数【归档维度】缺失或者暂未支持");
        }

        if (archiveDim.equals(ArchiveDimension.DIM_BUSINESS_DATA)) {
            List<Map<String, Object>> bdList = (List<Map<String, Object>>) MapUtils.getObject(srcConfigs, "business_data");
            if (CollectionUtils.isEmpty(bdList)) {
                throw new AppException("参数【源端数据源配置】-【业务数据】缺失");
            }
            if (CollectionUtils.isEmpty(bdList)) {
                throw new AppException("参数【源端数据源配置】-【业务数据】需至少包含一个业务数据项");
            }
            // Each item needs a thing_model_id, a thing_entity_id and an integer
            // business_data_type. The first item missing one of these stops validation.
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

        } else if (archiveDim.equals(ArchiveDimension.DIM_DATABASE_TABLE)) {
            // The table list only has to be non-empty here. Entries that are not in
            // "database|stable" form are skipped later by the overlap check, not rejected.
            List<String> dbTableList = (List<String>) MapUtils.getObject(srcConfigs, "tables");
            if (CollectionUtils.isEmpty(dbTableList)) {
                throw new AppException("参数【源端数据源配置】-【表列表】缺失");
            }
        } else {
            throw new AppException("参数【归档维度】暂未支持");
        }

        // ---------------------------源端数据源策略类型校验---------------------------
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        // A whole-range strategy passes with no strategy configuration, because only the two
        // branches below read one.
        if (srcStrategyType.equals(SourceStrategyType.NULL)) {
            throw new AppException("参数【源端策略类型】缺失或者暂未支持");
        }

        if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
            Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");
            if (MapUtils.isEmpty(srcStrategyConfigs)) {
                throw new AppException("参数【源端策略配置】缺失");
            }
            String strStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
            if (StringUtils.isBlank(strStartTime)) {
                throw new AppException("参数【源端策略配置】-【查询开始时间】缺失");
            }

            String strEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");
            if (StringUtils.isBlank(strEndTime)) {
                throw new AppException("参数【源端策略配置】-【查询结束时间】缺失");
            }

            // Both times are parsed at minute precision. A string that does not match
            // DATE_MINUTE_DTF throws a parse exception, not an AppException.
            LocalDateTime startTime = LocalDateTime.parse(strStartTime, ArchiveConstants.DATE_MINUTE_DTF);
            LocalDateTime endTime = LocalDateTime.parse(strEndTime, ArchiveConstants.DATE_MINUTE_DTF);
            // Only a start after the end is rejected, so equal minutes give a one-minute range.
            if (startTime.isAfter(endTime)) {
                throw new AppException("参数【源端策略配置】-【查询开始时间】需小于【查询结束时间】");
            }
        } else if (srcStrategyType.equals(SourceStrategyType.RETENTION_POLICY)) {
            Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");
            if (MapUtils.isEmpty(srcStrategyConfigs)) {
                throw new AppException("参数【源端策略配置】缺失");
            }

            // A missing retention_policy falls back to DEFAULT_RETENTION_POLICY, and the range
            // check includes both limits.
            int retentionPolicy = MapUtils.getIntValue(srcStrategyConfigs, "retention_policy", ArchiveConstants.DEFAULT_RETENTION_POLICY);
            if (retentionPolicy < ArchiveConstants.MIN_RETENTION_POLICY || retentionPolicy > ArchiveConstants.MAX_RETENTION_POLICY) {
                throw new AppException(String.format("参数【源端策略配置】-【保留策略】取值范围是[%d, %d]", ArchiveConstants.MIN_RETENTION_POLICY, ArchiveConstants.MAX_RETENTION_POLICY));
            }
        }
    }

    /**
     * Checks the target type, then its configuration, then that a target strategy type is present.
     * The strategy value itself is not compared against the options.
     */
    private void checkTargetParameters(RecordSet rs, Map<String, Object> values) {
        // ---------------------------目标端数据源类型校验---------------------------
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(values, "target_type"));
        if (tgtType.equals(TargetType.NULL)) {
            throw new AppException("参数【目标端数据源类型】缺失或者暂未支持");
        }

        // ---------------------------目标端数据源配置校验---------------------------
        checkTargetConfigurationParameters(rs, values);

        // ---------------------------目标端数据源策略类型校验---------------------------
        Integer target_strategy_type = MapUtils.getInteger(values, "target_strategy_type");
        // Only presence is checked, so any integer is accepted.
        if (Objects.isNull(target_strategy_type)) {
            throw new AppException("参数【目标端数据源策略类型】缺失");
        }
    }

    /**
     * Checks the keys that the connection test needs. SERVER needs ip, port, user, password and
     * directory. OSS needs a supported storage type, endpoint, access key, secret key and a bucket
     * name that matches PATTERN_BUCKET_NAME. Any other type throws.
     */
    private void checkTargetConfigurationParameters(RecordSet rs, Map<String, Object> values) {
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(values, "target_type"));
        Map<String, Object> tgtConfigs = MapUtils.getMap(values, "target_configuration");
        // An empty or non-map configuration is rejected before the type is examined.
        if (MapUtils.isEmpty(tgtConfigs)) {
            throw new AppException("参数【目标端数据源配置】缺失");
        }

        if (tgtType.equals(TargetType.SERVER)) {
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_ip"))) {
                throw new AppException("参数【目标端数据源配置】-【服务器IP】缺失");
            }

            // The port is read as a string here, while testServerConnection reads it as an
            // Integer.
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_port"))) {
                throw new AppException("参数【目标端数据源配置】-【服务器端口】缺失");
            }

            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_user"))) {
                throw new AppException("参数【目标端数据源配置】-【服务器用户】缺失");
            }

            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_password"))) {
                throw new AppException("参数【目标端数据源配置】-【服务器密码】缺失");
            }

            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "server_directory"))) {
                throw new AppException("参数【目标端数据源配置】-【服务器目标目录】缺失");
            }

        } else if (tgtType.equals(TargetType.OSS)) {
            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_type"))) {
                throw new AppException("参数【目标端数据源配置】-【对象存储类型】缺失");
            }
            // Read again as an int after the presence check above. Only the MinIO and AwsS3 kinds
            // continue.
            OSSType ossType = OSSType.of(MapUtils.getIntValue(tgtConfigs, "oss_type"));
            if (!ossType.equals(OSSType.MinIO) && !ossType.equals(OSSType.AwsS3)) {
                throw new AppException(String.format("暂不支持对象存储类型【%s】", ossType.getL()));
            }

            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_endpoint"))) {
                throw new AppException("参数【目标端数据源配置】-【对象存储Endpoint】缺失");
            }

            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_access_key"))) {
                throw new AppException("参数【目标端数据源配置】-【对象存储AccessKey】缺失");
            }

            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_secret_key"))) {
                throw new AppException("参数【目标端数据源配置】-【对象存储SecretKey】缺失");
            }

            if (StringUtils.isBlank(MapUtils.getString(tgtConfigs, "oss_bucket"))) {
                throw new AppException("参数【目标端数据源配置】-【对象存储Bucket】缺失");
            }

            String bucketName = MapUtils.getString(tgtConfigs, "oss_bucket");
            // The whole name must match the pattern, because matches() is used rather than find().
            final Matcher matcher = ArchiveConstants.PATTERN_BUCKET_NAME.matcher(bucketName);
            if (!matcher.matches()) {
                throw new AppException("参数【目标端数据源配置】-【对象存储Bucket】格式错误，请遵循Amazon S3桶命名规范");
            }
        } else {
            throw new AppException(String.format("暂不支持数据源类型【%s】", tgtType.getL2()));
        }
    }

    /**
     * Checks that the schedule configuration is present, that it has the keys its schedule type
     * needs, and that at least one run is still ahead according to
     * CommonUtils.checkTaskExeTimeValidation.
     */
    private void checkScheduleParameters(RecordSet rs, Map<String, Object> values) {
        // ---------------------------重复频率校验---------------------------
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        if (Objects.isNull(scheduleType)) {
            throw new AppException("参数【重复频率】缺失或者暂不支持");
        }

        // ---------------------------归档时间校验---------------------------
        Map<String, Object> scheduleConfigs = MapUtils.getMap(values, "schedule_configuration");
        if (MapUtils.isEmpty(scheduleConfigs)) {
            throw new AppException("参数【归档时间】缺失");
        }
        // The single-run type needs only execute_time. The repeating types need start_time, and
        // weekly and monthly also need their day key.
        if (scheduleType.equals(ScheduleType.SINGLE_TIME)) {
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "execute_time"))) {
                throw new AppException("参数【归档时间】-【执行时间】缺失");
            }
        } else if (scheduleType.equals(ScheduleType.EVERY_DAY)) {
            if (StringUtils.isBlank(MapUtils.getString(scheduleConfigs, "start_time"))) {
                throw new AppException("参数【归档时间】-【开始日期】缺失");
            }
        } else if (scheduleType.equals(ScheduleType.EVERY_WEEK)) {
            // Uses a null check, not a blank check, so an empty-string week day passes here while
            // an empty start_time does not.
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

        // Runs last, after the keys are known to exist. A schedule with no run left is rejected.
        if (!CommonUtils.checkTaskExeTimeValidation(scheduleType, scheduleConfigs)) {
            throw new AppException("参数【归档时间】已过期，请重新配置保证至少执行一次");
        }
    }

    /**
     * Throws if any submitted business-data item, matched on thing model, thing entity and type,
     * already belongs to another unfinished business-dimension task whose time range overlaps.
     * Ranges overlap when they share or touch a moment, and a task without a custom range overlaps
     * everything. id is the task being saved, and its own child rows are ignored.
     */
    private void checkBusinessDataValidation(RecordSet rs, String id, List<Map<String, Object>> bdList,
                                             SourceStrategyType srcStrategyType, Map<String, Object> srcStrategyConfigs) {
        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
            // Minute strings are widened to whole minutes: the start gets ":00.000" and the end
            // ":59.999". A range of 10:00 to 10:30 therefore runs from 10:00:00.000 to
            // 10:30:59.999.
            startTime = LocalDateTime.parse(MapUtils.getString(srcStrategyConfigs, "query_start_time") + ":00.000", ArchiveConstants.DATE_TIME_DTF);
            endTime = LocalDateTime.parse(MapUtils.getString(srcStrategyConfigs, "query_end_time") + ":59.999", ArchiveConstants.DATE_TIME_DTF);
        }

        // Duplicate ids collapse in the sets. The query below can return pairs that were never
        // submitted together, and the exact key lookup later removes them.
        Set<String> mIds = bdList.stream()
                .map(bd -> MapUtils.getString(bd, "thing_model_id")).collect(Collectors.toSet());
        Set<String> eIds = bdList.stream()
                .map(bd -> MapUtils.getString(bd, "thing_entity_id")).collect(Collectors.toSet());
        RecordSet bdRecordSet = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_business_data");
        // Loads existing child rows whose model is in mIds and whose entity is in eIds, with an
        // upper bound of 1,000,000, ordered by create_date.
        List<Map<String, Object>> cBdList = bdRecordSet.search(
                Filter.AND(Filter.in("thing_model_id", mIds), Filter.in("thing_entity_id", eIds)),
                Arrays.asList("task_id", "thing_model_id", "thing_entity_id", "business_data_type"), 1000000,
                0, "create_date");
        Map<String, List<Map<String, Object>>> cBdMapMap = new HashMap<>();
        for (Map<String, Object> cBd : cBdList) {
            String thingModelId = MapUtils.getString(cBd, "thing_model_id");
            String thingEntityId = MapUtils.getString(cBd, "thing_entity_id");
            String strBdType = MapUtils.getString(cBd, "business_data_type");
            // The key joins model, entity and type with dots. For example, "m1", "e1" and "2" give
            // "m1.e1.2", and the same key is built for the submitted items below.
            String key = String.join(".", thingModelId, thingEntityId, strBdType);
            if (!cBdMapMap.containsKey(key)) {
                cBdMapMap.put(key, new ArrayList<>());
            }
            cBdMapMap.get(key).add(cBd);
        }

        Map<String, Map<String, Object>> taskMap = new HashMap<>();
        // Tasks with an unset dimension are treated as business-dimension tasks. Finished tasks
        // are left out, so their rows never clash.
        List<Map<String, Object>> tasks = rs.search(Filter.AND(
                        Filter.OR(Filter.equal("archive_dimension", ArchiveDimension.DIM_BUSINESS_DATA.getV()), Filter.equalNull("archive_dimension")),
                        Filter.notEqual("status", TaskStatus.FINISHED.getV())),
                Arrays.asList("id", "name", "source_strategy_type", "source_strategy_configuration"), 1000000, 0, "");
        for (Map<String, Object> task : tasks) {
            taskMap.put(MapUtils.getString(task, "id"), task);
        }

        for (Map<String, Object> bd : bdList) {
            String thingModelId = MapUtils.getString(bd, "thing_model_id");
            String thingEntityId = MapUtils.getString(bd, "thing_entity_id");
            String strBdType = MapUtils.getString(bd, "business_data_type");
            List<Map<String, Object>> cBdMapList = cBdMapMap.get(String.join(".", thingModelId, thingEntityId, strBdType));
            // An item with no stored match under its exact key cannot clash.
            if (CollectionUtils.isEmpty(cBdMapList)) {
                continue;
            }
            for (Map<String, Object> cBdMap : cBdMapList) {
                String taskId = MapUtils.getString(cBdMap, "task_id");
                // Skipping rows of the task being saved keeps update from clashing with the rows
                // it is about to replace.
                if (taskId.equals(id)) {
                    continue;
                }
                Map<String, Object> task = taskMap.get(taskId);
                // A row whose task is finished, or of another dimension, is missing from taskMap
                // and is ignored.
                if (MapUtils.isEmpty(task)) {
                    continue;
                }

                LocalDateTime cStartTime = null;
                LocalDateTime cEndTime = null;
                SourceStrategyType cSrcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
                Map<String, Object> cSrcStrategyConfigs = MapUtils.getMap(task, "source_strategy_configuration");
                // The other task's range is widened in the same way as the submitted one.
                if (cSrcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
                    String cStrStartTime = MapUtils.getString(cSrcStrategyConfigs, "query_start_time") + ":00.000";
                    cStartTime = LocalDateTime.parse(cStrStartTime, ArchiveConstants.DATE_TIME_DTF);

                    String cStrEndTime = MapUtils.getString(cSrcStrategyConfigs, "query_end_time") + ":59.999";
                    cEndTime = LocalDateTime.parse(cStrEndTime, ArchiveConstants.DATE_TIME_DTF);
                }
                String taskName = MapUtils.getString(task, "name");
                String bdName = MapUtils.getString(cBdMap, "business_data_name");
                // 任一任务未指定时间范围时，视为时间段重复
                if (Objects.isNull(cStartTime) || Objects.isNull(startTime)) {
                    // A whole-range or retention strategy on either side has no end, so any shared
                    // item counts as a clash.
                    throw new AppException(String.format("当前数据归档任务与【%s】数据归档任务的业务数据【%s】存在重复时间段归档配置，请检查配置后提交", taskName, bdName));
                } else {
                    // Touching ends count as a clash. With an existing range of 10:00–10:30, a new
                    // range starting 10:30 clashes (10:30:00.000 is not after 10:30:59.999), while
                    // a new range starting 10:31 does not.
                    if ((cStartTime.isBefore(endTime) && (startTime.isBefore(cEndTime) || startTime.isEqual(cEndTime))) ||
                            (startTime.isBefore(cEndTime) && (cStartTime.isBefore(endTime) || cStartTime.isEqual(endTime))) ||
                            (cStartTime.isEqual(startTime) && cEndTime.isEqual(endTime))) {
                        throw new AppException(String.format("当前数据归档任务与【%s】数据归档任务的业务数据【%s】存在重复时间段归档配置，请检查配置后提交", taskName, bdName));
                    }
                }
            }
        }
    }

    /**
     * Throws if any submitted "database|stable" entry is also in the table list of another
     * unfinished table-dimension task and their time ranges overlap. It uses the same widening and
     * overlap rules as the business-data check, and the task being saved is skipped by its id.
     */
    private void checkDatabaseTableValidation(RecordSet rs, String id, List<String> tables, SourceStrategyType srcStrategyType,
                                              Map<String, Object> srcStrategyConfigs) {
        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
            startTime = LocalDateTime.parse(MapUtils.getString(srcStrategyConfigs, "query_start_time") + ":00.000", ArchiveConstants.DATE_TIME_DTF);
            endTime = LocalDateTime.parse(MapUtils.getString(srcStrategyConfigs, "query_end_time") + ":59.999", ArchiveConstants.DATE_TIME_DTF);
        }
        // Unlike the business-data check, this query matches only the table dimension exactly, so
        // tasks with an unset dimension are not included.
        List<Map<String, Object>> tasks = rs.search(
                Filter.AND(
                        Filter.equal("archive_dimension", ArchiveDimension.DIM_DATABASE_TABLE.getV()),
                        Filter.notEqual("status", TaskStatus.FINISHED.getV())),
                Arrays.asList("id", "name", "source_type", "source_configuration", "source_strategy_type", "source_strategy_configuration"),
                1000000, 0, "");
        for (String table : tables) {
            // Entries without "|" are skipped silently instead of being rejected.
            if (!table.contains("|")) {
                continue;
            }
            // The pipe is escaped because split takes a regex. "db1|s1" gives two parts;
            // "db1|s1|x" gives three and is skipped below.
            String[] tableArr = table.split("\\|");
            if (tableArr.length != 2) {
                continue;
            }
            String dsDatabase = tableArr[0];
            String dsStable = tableArr[1];
            for (Map<String, Object> task : tasks) {
                String taskId = MapUtils.getString(task, "id");
                // The task's own stored tables are not compared against its new list.
                if (taskId.equals(id)) {
                    continue;
                }
                SourceStrategyType cSrcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
                Map<String, Object> cSrcStrategyConfigs = MapUtils.getMap(task, "source_strategy_configuration");
                LocalDateTime cStartTime = null;
                LocalDateTime cEndTime = null;
                if (cSrcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
                    String cStrStartTime = MapUtils.getString(cSrcStrategyConfigs, "query_start_time") + ":00.000";
                    cStartTime = LocalDateTime.parse(cStrStartTime, ArchiveConstants.DATE_TIME_DTF);

                    String cStrEndTime = MapUtils.getString(cSrcStrategyConfigs, "query_end_time") + ":59.999";
                    cEndTime = LocalDateTime.parse(cStrEndTime, ArchiveConstants.DATE_TIME_DTF);
                }
                // The other task's table list is read from its source_configuration map.
                Map<String, Object> cSrcConfigs = MapUtils.getMap(task, "source_configuration");
                List<String> cTables = (List<String>) MapUtils.getObject(cSrcConfigs, "tables");
                for (String cTable : cTables) {
                    if (!cTable.contains("|")) {
                        continue;
                    }
                    String[] cTableArr = cTable.split("\\|");
                    if (cTableArr.length != 2) {
                        continue;
                    }
                    String cDsDatabase = cTableArr[0];
                    String cDsStable = cTableArr[1];
                    // Database and stable must both match exactly, with case counted.
                    if (dsDatabase.equals(cDsDatabase) && dsStable.equals(cDsStable)) {
                        String taskName = MapUtils.getString(task, "name");
                        // 任一任务未指定时间范围时，视为时间段重复
                        if (Objects.isNull(startTime) || Objects.isNull(cStartTime)) {
                            throw new AppException(String.format("当前数据归档任务与【%s】数据归档任务的库表【%s.%s】存在重复时间段归档配置，请检查配置后提交",
                                    taskName, dsDatabase, dsStable));
                        } else {
                            // Uses the same overlap test as the business-data check, so ranges
                            // whose minutes meet at an end also clash.
                            if ((cStartTime.isBefore(endTime) && (startTime.isBefore(cEndTime) || startTime.isEqual(cEndTime))) ||
                                    (startTime.isBefore(cEndTime) && (cStartTime.isBefore(endTime) || cStartTime.isEqual(endTime))) ||
                                    (cStartTime.isEqual(startTime) && cEndTime.isEqual(endTime))) {
                                throw new AppException(String.format("当前数据归档任务与【%s】数据归档任务的库表【%s.%s】存在重复时间段归档配置，请检查配置后提交",
                                        taskName, dsDatabase, dsStable));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens an SFTP session with the given password, makes sure the target directory exists
     * (creating it if needed), and returns success. Known JSch and SFTP errors become failure
     * responses with a message, and the channel and session are closed in every case.
     */
    private ConnectionResponse testServerConnection(Map<String, Object> configuration) {
        String serverIp = MapUtils.getString(configuration, "server_ip");
        Integer serverPort = MapUtils.getInteger(configuration, "server_port");
        String serverUser = MapUtils.getString(configuration, "server_user");
        String serverPassword = MapUtils.getString(configuration, "server_password");
        String serverDirectory = MapUtils.getString(configuration, "server_directory");
        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channelSftp = null;
        try {
            // The port is read as an Integer and passed to getSession's int port.
            session = jsch.getSession(serverUser, serverIp, serverPort);
            session.setPassword(serverPassword);
            // With this setting the session connects without checking the host key against a
            // known-hosts list.
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();
            // Only the last path segment is created, so the parent directory must already exist
            // and be listable.
            if (!existsDirectory(channelSftp, serverDirectory)) {
                // Writing a directory here also shows that the user has write access to the
                // parent.
                channelSftp.mkdir(serverDirectory);
            }
            return ConnectionResponse.success();
        } catch (JSchException e) {
            // The configuration is logged through maskSecrets so the password is not written to
            // the log.
            LOGGER.error("测试服务器连通性失败, 配置信息: {}", maskSecrets(configuration), e);
            // The failure kind is chosen by matching substrings of the JSch message. Messages that
            // match none of them fall through to the generic failure.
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
            // Covers errors from listing the parent or creating the directory.
            LOGGER.error("测试服务器连通性失败, 配置信息: {}", maskSecrets(configuration), e);
            // Only a permission error gets its own message. Other SFTP codes, such as a missing
            // parent, get the generic failure.
            if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
                return ConnectionResponse.failure(String.format("服务器主机用户【%s】没有目录【%s】或其父目录的读写权限", serverUser, serverDirectory));
            }
            return ConnectionResponse.failure("服务器配置发生未知错误，请联系管理员");
        } finally {
            // The channel is closed before the session that carries it.
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * Checks an object-storage target with the MinIO client: the bucket must exist or be
     * creatable, and a small test object must be writable and then removable. Known errors become
     * failure responses chosen by matching substrings of the exception message.
     */
    private ConnectionResponse testMinioConnection(Map<String, Object> configuration) {
        String ossEndpoint = MapUtils.getString(configuration, "oss_endpoint");
        String ossAccessKey = MapUtils.getString(configuration, "oss_access_key");
        String ossSecretKey = MapUtils.getString(configuration, "oss_secret_key");
        String ossBucketName = MapUtils.getString(configuration, "oss_bucket");
        // A missing oss_type defaults to MinIO. It only affects the labels in log lines and
        // failure messages.
        OSSType ossType = OSSType.of(MapUtils.getIntValue(configuration, "oss_type", OSSType.MinIO.getV()));
        try {
            MinioClient minioClient = MinioClient.builder().endpoint(ossEndpoint).credentials(ossAccessKey, ossSecretKey).build();
            // A missing bucket is created, which also checks the permission to create buckets.
            boolean existsBucket = minioClient.bucketExists(BucketExistsArgs.builder().bucket(ossBucketName).build());
            if (!existsBucket) {
                minioClient.makeBucket(MakeBucketArgs.builder().bucket(ossBucketName).build());
            }
            // 测试对象存储的读写功能
            String testFileName = "test.txt";
            // 先上传一个测试文件
            String content = "test";
            // The object is uploaded and then removed, so both write and delete permission on the
            // bucket are tested.
            minioClient.putObject(PutObjectArgs.builder().bucket(ossBucketName)
                    .object(testFileName)
                    .stream(new ByteArrayInputStream(content.getBytes()), content.getBytes().length - 1, -1)
                    .build());
            // 删除这个测试文件
            minioClient.removeObject(RemoveObjectArgs.builder().bucket(ossBucketName)
                    .object(testFileName)
                    .build());
            // Success here means the bucket exists and the object could be put and removed.
            return ConnectionResponse.success();
        } catch (Exception e) {
            // The configuration is logged through maskSecrets so the secret key is not written to
            // the log.
            LOGGER.error("测试{}连通性失败, 配置信息: {}", ossType.getL(), maskSecrets(configuration), e);
            // Each check looks for a fixed substring in the exception message, and the first match
            // decides the reason.
            if (e.getMessage().contains("No route to host")) {
                return ConnectionResponse.failure(String.format("%s服务URL中主机IP配置错误", ossType.getL()));
            }
            if (e.getMessage().contains("Failed to connect to")) {
                return ConnectionResponse.failure(String.format("%s服务URL中端口配置错误", ossType.getL()));
            }
            if (e.getMessage().contains("The Access Key Id you provided does not exist")) {
                return ConnectionResponse.failure(String.format("%s服务AccessKey配置错误", ossType.getL()));
            }
            if (e.getMessage().contains("The request signature we calculated does not match the signature you provided.")) {
                return ConnectionResponse.failure(String.format("%s服务SecretKey配置错误", ossType.getL()));
            }
            if (e.getMessage().contains("Access Denied")) {
                return ConnectionResponse.failure(String.format("%s服务AccessKey【%s】没有桶【%s】的读写权限", ossType.getL(), ossAccessKey, ossBucketName));
            }
            return ConnectionResponse.failure(String.format("%s服务配置发生未知错误，请联系管理员", ossType.getL()));
        }
    }

    // 日志输出前隐藏配置中的密码与密钥
    private Map<String, Object> maskSecrets(Map<String, Object> configuration) {
        // A null configuration is returned as null.
        if (configuration == null) {
            return null;
        }
        // Works on a copy, so the caller's map, which is still used to connect, keeps the real
        // values.
        Map<String, Object> masked = new HashMap<>(configuration);
        if (masked.containsKey("server_password")) {
            masked.put("server_password", "******");
        }
        if (masked.containsKey("oss_secret_key")) {
            masked.put("oss_secret_key", "******");
        }
        return masked;
    }

    /**
     * Returns true only when the directory's parent contains an entry with the same name that is a
     * directory. A plain file with that name gives false.
     */
    private boolean existsDirectory(ChannelSftp channelSftp, String directory) throws SftpException {
        // File is used only to split the path. For example, "/data/archive" gives the parent
        // "/data" and the name "archive".
        File file = new File(directory);
        // Lists the parent over SFTP. A parent that is missing or unreadable throws SftpException,
        // which testServerConnection turns into a failure response.
        Vector<?> fileList = channelSftp.ls(file.getParent());
        boolean directoryExists = false;

        for (Object item : fileList) {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
            // Both the name and the directory attribute must match before the search stops.
            if (entry.getFilename().equals(file.getName()) && entry.getAttrs().isDir()) {
                directoryExists = true;
                break;
            }
        }

        return directoryExists;
    }
}
