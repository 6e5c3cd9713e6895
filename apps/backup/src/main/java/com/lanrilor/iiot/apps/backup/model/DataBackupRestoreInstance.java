/*
 * Keeps restore instances of a data backup task, each with its PowerJob ids, times, status, row
 * counts and a description. Create takes one values map and runs checkParameters before assigning
 * an id and forcing the pending status. It then delegates to the base model and calls flush and
 * commit. Update only checks that one record and some values are given. The two total methods,
 * exposed through @MethodService, search instances by task_id and add up one count column, giving
 * 0 when nothing matches.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.common.InstanceStatus;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据备份任务恢复实例 数据模型
 */
@Model(name = "iiot_data_backup_restore_instance", parent = "iiot_factory_scope", type = Model.ModelType.Buss, displayName = "数据备份任务恢复实例模型", isAutoLog = Bool.True)
public class DataBackupRestoreInstance extends BaseModel<DataBackupRestoreInstance> {

    private final static Logger LOGGER = LoggerFactory.getLogger(DataBackupRestoreInstance.class);

    public DataBackupRestoreInstance() {
        super();
    }

    @Property(displayName = "任务ID", length = 64)
    private String task_id;

    @Property(displayName = "PowerJob任务ID")
    private Long pj_task_id;

    @Property(displayName = "PowerJob实例ID")
    private Long pj_instance_id;

    @Property(displayName = "实例执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;

    @Property(displayName = "实例执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;

    /**
     * Adds a fourth option, 3 for retry in progress, beyond the three statuses of the record
     * models. Create sets InstanceStatus.PENDING, and update writes status as supplied.
     */
    @Property(displayName = "实例执行状态", dataType = DataType.SELECTION, length = 10, defaultValue = "0")
    @Selection(values = {
        @Option(label = "待执行", value = "0"),
        @Option(label = "失败", value = "1"),
        @Option(label = "成功", value = "2"),
        @Option(label = "重试执行中", value = "3"),
    })
    private String status;

    @Property(displayName = "预恢复数据量", defaultValue = "0")
    private Long data_pre_restore_cnt;

    @Property(displayName = "恢复数据量", defaultValue = "0")
    private Long data_restore_cnt;

    @Property(displayName = "任务实例描述", length = 500)
    private String description;

    /**
     * Exactly one values map is allowed. Validation runs before the id step, so input without
     * task_id throws before any id is generated.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 1. 参数校验
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度数量限制是：1");
        }
        final Map<String, Object> values = valuesList.get(0);
        checkParameters(rs, values);
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }
        // Overwrites any status the caller sent, after validation and id assignment.
        values.put("status", InstanceStatus.PENDING.getV());

        // 2. 保存
        RecordSet rSet = rs.callSuper(DataBackupRestoreInstance.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * checkParameters is not called here, so the task_id and 500-character description checks
     * apply only on create. A null or empty map, or a set of zero or several records, throws
     * AppException.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // 1. 参数校验
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据备份恢复任务实例");
        }

        // 2. 修改
        RecordSet rSet = rs.callSuper(DataBackupRestoreInstance.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Sums data_pre_restore_cnt over instances whose task_id equals taskId, and a blank taskId
     * throws DataBackupException. A row with no count adds 0, so counts 10, null and 5 give 15.
     */
    @MethodService(name = "getTotDataPreRestoreCntByTaskId", description = "获取总预恢复数据量")
    public Long getTotDataPreRestoreCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataBackupException("参数【taskId】需非空");
        }

        // Reads only the count column, at most 100000 rows from offset 0 with an empty order
        // string, so the total covers no more than that many instances.
        List<Map<String, Object>> rowList = rs.search(Filter.equal("task_id", taskId),
            Collections.singletonList("data_pre_restore_cnt"), 100000, 0, "");
        if (CollectionUtils.isEmpty(rowList)) {
            return 0L;
        }
        return rowList.stream().mapToLong(row -> MapUtils.getLongValue(row, "data_pre_restore_cnt", 0)).sum();
    }

    /**
     * Same as the pre-restore total but over data_restore_cnt, with the same blank-taskId check,
     * row cap and 0 for missing values.
     */
    @MethodService(name = "getTotDataRestoreCntByTaskId", description = "获取总恢复数据量")
    public Long getTotDataRestoreCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataBackupException("参数【taskId】需非空");
        }

        List<Map<String, Object>> rowList = rs.search(Filter.equal("task_id", taskId),
            Collections.singletonList("data_restore_cnt"), 100000, 0, "");
        if (CollectionUtils.isEmpty(rowList)) {
            return 0L;
        }
        return rowList.stream().mapToLong(row -> MapUtils.getLongValue(row, "data_restore_cnt", 0)).sum();
    }

    private void checkParameters(RecordSet rs, Map<String, Object> values) {
        // 1. 基础校验
        this.checkBaseParameters(rs, values);
    }

    /**
     * Rules enforced on create: task_id must be non-blank, and description, when its key is
     * present, may be at most 500 characters.
     */
    private void checkBaseParameters(RecordSet rs, Map<String, Object> values) {
        if (StringUtils.isBlank(MapUtils.getString(values, "task_id"))) {
            throw new AppException("参数【数据备份任务ID】缺失");
        }

        if (values.containsKey("description")) {
            // A present key with a null value reads as the empty default and passes. A description
            // of 500 characters passes, and one of 501 throws.
            String description = MapUtils.getString(values, "description", "");
            if (description.length() > 500) {
                throw new AppException("参数【任务描述】最大长度限制是：500");
            }
        }
    }

}
