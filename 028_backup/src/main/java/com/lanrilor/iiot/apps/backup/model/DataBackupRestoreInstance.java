/*
 * Defines the stored record for one restore run, tying a task id and the id of the backup instance
 * being restored to a PowerJob instance id. It also carries enable and delete flags, start and end
 * times, a status of 0, 1 or 2 and an error message. Its create, update, delete and search
 * overrides hand off to rs.callSuper with DataBackupTask.class, the same way the backup-instance
 * model does. Before that, update cuts error_msg down to 1000 characters.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Unlike the backup-instance model, is_delete and status here declare no defaultValue. task_id and
 * backup_instance_id are both marked NotBlank.
 */
@Model(name="iiot_data_backup_restore_instance",
        isAutoLog = Bool.True,
        type = Model.ModelType.Buss,
        displayName = "数据备份恢复实例类"
)
public class DataBackupRestoreInstance extends BaseModel {

    /*
     * 任务id
     * */
    @Property(displayName = "任务ID", length = 128)
    @Validate.NotBlank
    private String task_id;

    /*
    * 备份的实例ID
    * */
    @Property(displayName = "任务实例ID", length = 128)
    @Validate.NotBlank
    private String backup_instance_id;

    /*
    * 恢复执行的实例ID
    * */
    @Property(displayName = "数据备份恢复实例ID（POWERJOB）")
    private String powerjob_instance_id;

    /**
     * 任务是否生效标志
     */
    @Property(displayName = "是否启用", length = 128, defaultValue = "1")
    private Boolean is_enable;

    /**
     * 删除标志
     */
    @Property(displayName = "是否删除", length = 128)
    private Boolean is_delete;

    /*
     * 开始时间
     * */
    @Property(displayName = "实例执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS", length = 3)
    private Date start_time;

    /*
     * 结束时间
     * */
    @Property(displayName = "实例执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS", length = 3)
    private Date end_time;

    /**
     * 状态 0 未执行  1成功 2失败
     */
    @Property(displayName = "状态", length = 128)
    @Selection(values = {
            @Option(label = "未执行", value = "0"),
            @Option(label = "成功", value = "1"),
            @Option(label = "失败", value = "2")
    })
    private String status;

    /*
     * 错误信息
     * */
    @Property(displayName = "错误信息", length = 1000)
    private  String error_msg;

    /**
     * Sends the batch of rows to the inherited create as one argument, named by the string
     * "create".
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList){
        return (RecordSet) rs.callSuper(DataBackupTask.class, "create", new Object[]{valuesList});
    }

    /**
     * Mutates the caller's map. Any non-null error_msg must be a String, or the cast in the check
     * fails.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values){
        // 错误信息超过字段长度时截断
        if(values.containsKey("error_msg") && StringUtils.isNotBlank((String) values.get("error_msg")) && values.get("error_msg").toString().length() > 1000){
            // A 1200-character message is cut to its first 1000 characters, which fits the field
            // length of 1000. Blank, short or absent messages pass through untouched.
            values.put("error_msg", values.get("error_msg").toString().substring(0, 1000));
        }
        return (RecordSet) rs.callSuper(DataBackupTask.class, "update", new Object[]{values});
    }

    /**
     * Needs no arguments. The record set itself decides which rows the inherited delete removes.
     */
    public RecordSet delete(RecordSet rs){
        return (RecordSet) rs.callSuper(DataBackupTask.class, "delete", new Object[0]);
    }

    /**
     * Forwards filter, properties, limit, offset and order unchanged, and casts the result to a
     * list of maps.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order){
        return (List<Map<String, Object>>)rs.callSuper(DataBackupTask.class, "search", new Object[]{filter, properties, limit, offset, order});
    }
}
