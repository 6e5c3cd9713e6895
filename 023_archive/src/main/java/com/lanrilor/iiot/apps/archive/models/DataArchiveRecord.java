/*
 * Stores one row per archive run of a time-series source table. Each row holds the source and
 * target settings, the run's stage status, its row counts and the file paths the run produced.
 * Create and update each accept exactly one row and commit before returning. Create also assigns
 * an id when none is given and resets the status to its pending value. Three service methods sum
 * one count column over every row sharing a task_id, so per-table counts roll up into a task
 * total.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.ArchiveRecordStatus;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_data_archive_record",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据归档记录模型")
public class DataArchiveRecord extends BaseModel<DataArchiveRecord> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRecord.class);

    @Property(displayName = "PowerJob任务ID")
    private Long pj_task_id;
    @Property(displayName = "PowerJob实例ID")
    private Long pj_instance_id;
    @Property(displayName = "任务ID", length = 64)
    private String task_id;
    @Property(displayName = "实例ID", length = 64)
    private String instance_id;
    @Property(displayName = "数据库名称", length = 64)
    private String source_database;
    @Property(displayName = "超表名称", length = 256)
    private String source_stable;
    @Property(displayName = "表名称", length = 256)
    private String source_table;
    /**
     * Only one source type option is declared, so the default is also the only selectable value.
     */
    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    @Selection(values = {
            @Option(label = "TDENGINE", value = "1000")
    })
    private Integer source_type;
    @Property(displayName = "源端数据源配置", length = 1280)
    private Map<String, Object> source_configuration;
    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "全时间范围", value = "1"),
            @Option(label = "指定时间范围", value = "2")
    })
    private Integer source_strategy_type;
    @Property(displayName = "源端数据源策略配置")
    private Map<String, Object> source_strategy_configuration;
    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "服务器存储", value = "1"),
            @Option(label = "对象存储", value = "2")
    })
    private Integer target_type;
    @Property(displayName = "终端数据源配置")
    private Map<String, Object> target_configuration;
    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "多文件存储", value = "1"),
            @Option(label = "单文件存储", value = "2")
    })
    private Integer target_strategy_type;
    @Property(displayName = "终端数据源策略配置")
    private Map<String, Object> target_strategy_configuration;
    @Property(displayName = "执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;
    @Property(displayName = "执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;
    /**
     * Status shows where a run stopped: 0 while pending, 1 to 5 for a failure in the counting,
     * export, compression, upload or purge stage, and 6 once the run succeeded; the column is
     * indexed.
     */
    @Property(displayName = "状态", dataType = DataType.SELECTION, dbIndex = true, defaultValue = "0")
    @Selection(values = {
            @Option(label = "待执行", value = "0"),
            @Option(label = "统数失败", value = "1"),
            @Option(label = "导数失败", value = "2"),
            @Option(label = "压缩失败", value = "3"),
            @Option(label = "上传失败", value = "4"),
            @Option(label = "清数失败", value = "5"),
            @Option(label = "成功", value = "6")
    })
    private Integer status;
    /**
     * These three counts default to 0 and are the columns the service methods below sum per task.
     */
    @Property(displayName = "预归档数据量", defaultValue = "0")
    private Long data_pre_archive_cnt;
    @Property(displayName = "归档数据量", defaultValue = "0")
    private Long data_archive_cnt;
    @Property(displayName = "移除数据量", defaultValue = "0")
    private Long data_delete_cnt;
    @Property(displayName = "数据归档导数文件存储路径", length = 256)
    private String export_archive_path;
    @Property(displayName = "数据归档压缩文件存储路径", length = 256)
    private String compress_archive_path;
    @Property(displayName = "终端数据归档存储路径", length = 256)
    private String target_archive_path;


    /**
     * Accepts a batch of exactly one values map; an empty list or a list of two maps is rejected
     * before anything is written.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        // The map is changed in place, and since it is the same object held by valuesList, the id
        // and status set below reach the parent create.
        Map<String, Object> values = valuesList.get(0);
        // An id is generated when the key is absent or its value is null, empty or whitespace; any
        // other caller-supplied id is kept.
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }
        // Any status passed by the caller is overwritten, so a new record always starts from the
        // pending value.
        values.put("status", ArchiveRecordStatus.PENDING.getV());
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveRecord.class, "create", new Object[]{valuesList});
        // The write is flushed and committed inside create, so the new row is stored before the
        // caller gets the result.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Refuses an empty change map and any record set that does not hold exactly one record, so
        // an update spanning several rows fails as a whole.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务实例");
        }
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveRecord.class, "update", new Object[]{values});
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    /**
     * Sums data_pre_archive_cnt over all rows with the given task_id; for rows holding 100, 250
     * and 0 the result is 350, and a task with no rows gives 0.
     */
    @MethodService(name = "getTotDataPreArchiveCntByTaskId", description = "获取总预归档数据量")
    public Long getTotDataPreArchiveCntByTaskId(RecordSet rs, String taskId) {
        // A null, empty or whitespace task id is rejected with the module's own exception type
        // rather than the framework's.
        if (StringUtils.isBlank(taskId)) {
            throw new DataArchiveException("参数【taskId】需非空");
        }
        // Only the count column is requested, since nothing else is needed for the sum.
        List<Map<String, Object>> recordList = rs.search(
                Filter.equal("task_id", taskId),
                Collections.singletonList("data_pre_archive_cnt"),
                1000000, 0, "");
        if (CollectionUtils.isEmpty(recordList)) {
            return 0L;
        }
        // Each row's value is cast to Long and unboxed before summing.
        return recordList.stream().mapToLong(record -> (Long) record.get("data_pre_archive_cnt")).sum();
    }

    /**
     * Same pattern for data_archive_cnt; it yields the task's total archived rows, or 0 when no
     * row matches.
     */
    @MethodService(name = "getTotDataArchiveCntByTaskId", description = "获取总归档数据量")
    public Long getTotDataArchiveCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataArchiveException("参数【taskId】需非空");
        }
        List<Map<String, Object>> recordList = rs.search(
                Filter.equal("task_id", taskId),
                Collections.singletonList("data_archive_cnt"),
                1000000, 0, "");
        if (CollectionUtils.isEmpty(recordList)) {
            return 0L;
        }
        return recordList.stream().mapToLong(record -> (Long) record.get("data_archive_cnt")).sum();
    }

    /**
     * Same pattern for data_delete_cnt; it yields the task's total removed rows, or 0 when no row
     * matches.
     */
    @MethodService(name = "getTotDataDeleteCntByTaskId", description = "获取总删除数据量")
    public Long getTotDataDeleteCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataArchiveException("参数【taskId】需非空");
        }
        List<Map<String, Object>> recordList = rs.search(
                Filter.equal("task_id", taskId),
                Collections.singletonList("data_delete_cnt"),
                1000000, 0, "");
        if (CollectionUtils.isEmpty(recordList)) {
            return 0L;
        }
        return recordList.stream().mapToLong(record -> (Long) record.get("data_delete_cnt")).sum();
    }

}
