/*
 * Stores one restore run for a single archived table, tied to its task, instance and an archive
 * record id. Each row holds the stage status, row counts and the download and unpack paths used.
 * Create and update follow the same one-row-and-commit pattern, with create generating a missing
 * id and resetting status to pending. Two service methods sum the restore count columns over all
 * rows of a task, giving task-wide pre-restore and restored totals.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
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

@Model(name = "iiot_data_archive_restore_record",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据归档恢复记录模型")
public class DataArchiveRestoreRecord extends BaseModel<DataArchiveRestoreRecord> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreRecord.class);

    @Property(displayName = "PowerJob任务ID", length = 64)
    private Long pj_task_id;
    @Property(displayName = "PowerJob实例ID", length = 64)
    private Long pj_instance_id;
    @Property(displayName = "任务ID", length = 64)
    private String task_id;
    @Property(displayName = "实例ID", length = 64)
    private String instance_id;
    @Property(displayName = "数据归档记录ID", length = 64)
    private String archive_record_id;
    @Property(displayName = "执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;
    @Property(displayName = "执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;
    /**
     * Status 0 is pending, 1 to 4 mark a failure in downloading, unpacking, counting or importing,
     * and 5 marks success.
     */
    @Property(displayName = "状态", dataType = DataType.SELECTION, defaultValue = "0")
    @Selection(values = {
            @Option(label = "待执行", value = "0"),
            @Option(label = "下载失败", value = "1"),
            @Option(label = "解压失败", value = "2"),
            @Option(label = "统数失败", value = "3"),
            @Option(label = "导数失败", value = "4"),
            @Option(label = "成功", value = "5")
    })
    private Integer status;
    @Property(displayName = "预恢复数据量", defaultValue = "0")
    private Long data_pre_restore_cnt;
    @Property(displayName = "恢复数据量", defaultValue = "0")
    private Long data_restore_cnt;
    @Property(displayName = "数据恢复下文文件存储路径", length = 256)
    private String download_archive_path;
    @Property(displayName = "数据恢复解压文件存储路径", length = 256)
    private String decompress_archive_path;


    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Exactly one values map per call; an empty or longer list is rejected before any write.
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        // The map is modified in place, so the generated id and forced status reach the parent
        // create through valuesList.
        Map<String, Object> values = valuesList.get(0);
        // An id is generated only when the key is absent or its value is null, empty or
        // whitespace.
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }
        // The pending value comes from InstanceStatus, the same enum the restore instance model
        // uses, and any caller-supplied status is discarded.
        values.put("status", InstanceStatus.PENDING.getV());
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveRestoreRecord.class, "create", valuesList);
        // Flushing and committing here stores the row before create returns.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Rejects empty changes and any record set that does not hold exactly one record.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务实例");
        }
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveRestoreRecord.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Sums data_pre_restore_cnt over every row of the task; rows with 40 and 60 give 100, and no
     * matching rows gives 0.
     */
    @MethodService(name = "getTotDataPreRestoreCntByTaskId", description = "获取总预恢复数据量")
    public Long getTotDataPreRestoreCntByTaskId(RecordSet rs, String taskId) {
        // A null, empty or whitespace task id is rejected before any search runs.
        if (StringUtils.isBlank(taskId)) {
            throw new DataArchiveException("参数【taskId】需非空");
        }
        List<Map<String, Object>> recordList = rs.search(
                Filter.equal("task_id", taskId),
                Collections.singletonList("data_pre_restore_cnt"),
                1000000, 0, "");
        if (CollectionUtils.isEmpty(recordList)) {
            return 0L;
        }
        // Each row's value is cast to Long and unboxed before summing.
        return recordList.stream().mapToLong(record -> (Long) record.get("data_pre_restore_cnt")).sum();
    }

    /**
     * Same pattern for data_restore_cnt; it yields the task's total restored rows, or 0 when
     * nothing matches.
     */
    @MethodService(name = "getTotDataRestoreCntByTaskId", description = "获取总恢复数据量")
    public Long getTotDataRestoreCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataArchiveException("参数【taskId】需非空");
        }
        List<Map<String, Object>> recordList = rs.search(
                Filter.equal("task_id", taskId),
                Collections.singletonList("data_restore_cnt"),
                1000000, 0, "");
        if (CollectionUtils.isEmpty(recordList)) {
            return 0L;
        }
        return recordList.stream().mapToLong(record -> (Long) record.get("data_restore_cnt")).sum();
    }

}
