/*
 * Keeps restore records that carry a backup record id, along with task, instance and PowerJob ids,
 * times, status and row counts. Create accepts a single values map, fills a missing id, forces
 * RecordStatus.PENDING and delegates to the base model. Update requires exactly one selected
 * record and non-empty values. Both call flush and commit on the record set's meta after the base
 * call.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.common.RecordStatus;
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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
    name = "iiot_data_backup_restore_record",
    parent = "iiot_factory_scope",
    type = Model.ModelType.Buss,
    displayName = "数据备份恢复记录模型",
    isAutoLog = Bool.True)
public class DataBackupRestoreRecord extends BaseModel<DataBackupRestoreRecord> {

    private final static Logger LOGGER = LoggerFactory.getLogger(DataBackupRestoreRecord.class);

    public DataBackupRestoreRecord() {
        super();
    }

    @Property(displayName = "PowerJob任务ID", length = 64)
    private Long pj_task_id;

    @Property(displayName = "PowerJob实例ID", length = 64)
    private Long pj_instance_id;

    @Property(displayName = "任务ID", length = 64)
    private String task_id;

    @Property(displayName = "实例ID", length = 64)
    private String instance_id;

    /**
     * Holds a backup record id as a plain string, and nothing in this model checks that the
     * referenced record exists.
     */
    @Property(displayName = "数据备份记录ID", length = 64)
    private String backup_record_id;

    @Property(displayName = "执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;

    @Property(displayName = "执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;

    /**
     * Options 0 to 2 stand for pending, failed and succeeded. Create always starts a record at
     * RecordStatus.PENDING, and later values come only through update.
     */
    @Property(displayName = "状态", dataType = DataType.SELECTION, length = 10, defaultValue = "0")
    @Selection(values = {
        @Option(label = "待执行", value = "0"),
        @Option(label = "失败", value = "1"),
        @Option(label = "成功", value = "2"),
    })
    private String status;

    @Property(displayName = "预恢复数据量",defaultValue = "0")
    private Long data_pre_restore_cnt;

    @Property(displayName = "恢复数据量", defaultValue = "0")
    private Long data_restore_cnt;

    /**
     * Takes exactly one map and changes it in place, the same object valuesList passes to the base
     * create. A blank or absent id becomes IdGenerator.nextId(), and status is always replaced
     * with RecordStatus.PENDING whatever the caller sent.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 1. 参数校验
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        final Map<String, Object> values = valuesList.get(0);
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }
        values.put("status", RecordStatus.PENDING.getV());

        // 2. 保存
        RecordSet rSet = rs.callSuper(DataBackupRestoreRecord.class, "create", valuesList);
        // Flush and commit run only after the base create returns, so a failure there throws
        // before either is called.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * A null or empty map, or an rs holding zero or several records, throws AppException. Status
     * and all other fields are written as supplied, with no defaults applied on update.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // 1. 参数校验
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据备份任务实例");
        }

        // 2. 修改
        RecordSet rSet = rs.callSuper(DataBackupRestoreRecord.class, "update", values);
        // Flush and commit run only after the base update returns without throwing.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }
}
