/*
 * Stores one restore run of an archive task, with its PowerJob ids, start and end times, a status
 * and a description. Create validates the single incoming row, fills in a missing id, forces the
 * pending status and commits. Update accepts changes to exactly one instance and commits them
 * without running the validation.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_data_archive_restore_instance",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据归档任务恢复实例模型")
public class DataArchiveRestoreInstance extends BaseModel<DataArchiveRestoreInstance> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreInstance.class);

    @Property(displayName = "数据归档任务ID", length = 64)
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
     * Status 0 is pending, 1 failed, 2 succeeded and 3 marks a retry in progress.
     */
    @Property(displayName = "实例执行状态", dataType = DataType.SELECTION, defaultValue = "0")
    @Selection(values = {
            @Option(label = "待执行", value = "0"),
            @Option(label = "失败", value = "1"),
            @Option(label = "成功", value = "2"),
            @Option(label = "重试执行中", value = "3")
    })
    private Integer status;
    @Property(displayName = "任务实例描述", length = 500)
    private String description;


    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Exactly one values map is accepted per call.
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度数量限制是：1");
        }
        Map<String, Object> values = valuesList.get(0);
        // Validation runs before the id and status are filled in, so a row missing task_id is
        // rejected without generating an id.
        checkParameters(rs, values);
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }
        // The caller's status is overwritten with the pending value from InstanceStatus.
        values.put("status", InstanceStatus.PENDING.getV());
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveRestoreInstance.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Changes must be non-empty and target exactly one instance; the fields are not
        // revalidated here.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档恢复任务实例");
        }
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveRestoreInstance.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Delegates wholly to the base checks.
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values) {
        checkBaseParameters(rs, values);
    }

    /**
     * task_id must be non-blank; description is checked only when its key is present, and a null
     * value falls back to an empty string and passes. A 500-character description is accepted and
     * a 501-character one is rejected, matching the column length.
     */
    private void checkBaseParameters(RecordSet rs, Map<String, Object> values) {
        if (StringUtils.isBlank(MapUtils.getString(values, "task_id"))) {
            throw new AppException("参数【数据归档任务ID】缺失");
        }
        if (values.containsKey("description")) {
            String description = MapUtils.getString(values, "description", "");
            if (description.length() > 500) {
                throw new AppException("参数【任务描述】最大长度限制是：500");
            }
        }
    }

}
