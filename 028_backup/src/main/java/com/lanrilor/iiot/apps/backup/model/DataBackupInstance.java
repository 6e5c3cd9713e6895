/*
 * Defines the stored record for one run of a data backup task. It holds the task id, the PowerJob
 * instance id, enable and delete flags, the source and target types with their configuration maps,
 * the strategy type and configuration, the run's start and end times, the backed-up data's time
 * window, a status of 0, 1 or 2, the backed-up row count and an error message. The create, update,
 * delete and search overrides each pass straight to rs.callSuper and return its result, naming
 * DataBackupTask.class as the class. The one exception is update, which first shortens an
 * over-long error_msg.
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

/*
*  数据备份实例模型类
* **/
@Model(name="iiot_data_backup_instance",
         isAutoLog = Bool.True,
         type = Model.ModelType.Buss,
         displayName = "数据备份实例类"
        )
public class DataBackupInstance extends BaseModel {

    /*
    * 任务id
    * */
    @Property(displayName = "任务ID", length = 128)
    @Validate.NotBlank
    private String task_id;

    /*
    * 关联的PowerJob实例ID
    * */
    @Property(displayName = "POWERJOB实例ID")
    private Long powerjob_instance_id;

    /**
     * 任务是否生效标志
     */
    @Property(displayName = "任务是否生效", length = 128, defaultValue = "1")
    @Selection(values = {
            @Option(label = "生效", value = "1"),
            @Option(label = "失效", value = "0")
    })
    private Boolean is_enable;

    /*
    * 删除标记
    * */
    @Property(displayName = "是否删除", length = 128,defaultValue = "0")
    private Boolean is_delete;

    /*
    * 描述
    * */
    @Property(displayName = "描述", length = 500)
    private  String description;

    /*
    * 备份对象类型
    * */
    @Property(displayName = "备份对象类型", length = 128)
    private  String source_type;

    /*
    * 备份对象配置信息
    * */
    @Property(displayName = "备份对象配置信息", length = 100000,dataType = DataType.MAP)
    private Map<String,Object> source_configuration;

    /*
    * 目标存储类型
    * */
    @Property(displayName = "目标存储类型", length = 128)
    private String target_type;

    /*
     * 目标存储配置信息
     * */
    @Property(displayName = "目标存储配置信息", length = 2000)
    private Map<String, Object> target_configuration;

    /*
    * 备份策略类型
    * */
    @Property(displayName = "备份策略类型", length = 128)
    private  Integer strategy_type;

    /*
    *  备份策略配置信息
    * */
    @Property(displayName = "备份策略配置信息", length = 1000)
    private  Map<String,Object> strategy_configuration;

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

    /*
     * 备份数据的开始时间
     * */
    @Property(displayName = "备份数据的开始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS", length = 3)
    private Date backup_start_time;

    /*
     * 备份数据的结束时间
     * */
    @Property(displayName = "备份数据的结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS", length = 3)
    private Date backup_end_time;

    /*
     * 任务状态 0 未执行  1成功 2失败
     * */
    @Property(displayName = "状态", length = 128, defaultValue  = "0")
    @Selection(values = {
            @Option(label = "未执行", value = "0"),
            @Option(label = "成功", value = "1"),
            @Option(label = "失败", value = "2")
    })
    private String  status;

    /*
     * 备份数据量
     * */
    @Property(displayName = "备份数据量")
    private Long backup_count;

    /*
    * 错误信息
    * */
    @Property(displayName = "错误信息", length = 1000)
    private  String error_msg;

    /**
     * Wraps valuesList in a one-element argument array and hands it to callSuper under the method
     * name "create", so whatever the inherited create does for a batch of rows happens here
     * unchanged.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList){
        return (RecordSet) rs.callSuper(DataBackupTask.class, "create", new Object[]{valuesList});
    }

    /**
     * The values map is changed in place before it is passed on, so the caller's own map also
     * holds the shortened message afterwards.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values){
        // 错误信息超过字段长度时截断
        if(values.containsKey("error_msg") && StringUtils.isNotBlank((String) values.get("error_msg")) && values.get("error_msg").toString().length() > 1000){
            // This keeps error_msg within the length of 1000 declared on its field. For example, a
            // 1500-character stack trace keeps only its first 1000 characters, and a message of
            // exactly 1000 characters is left as it is. The cast in the condition means any
            // non-null error_msg value must be a String.
            values.put("error_msg", values.get("error_msg").toString().substring(0, 1000));
        }
        // The possibly truncated values map is the only argument passed to the inherited update.
        return (RecordSet) rs.callSuper(DataBackupTask.class, "update", new Object[]{values});
    }

    /**
     * Passes an empty argument array, so the records to delete are the ones that rs already holds.
     */
    public RecordSet delete(RecordSet rs){
        return (RecordSet) rs.callSuper(DataBackupTask.class, "delete", new Object[0]);
    }

    /**
     * The five search arguments go through in their given order as a single Object array. The
     * untyped result of callSuper is cast to a list of row maps with no check.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order){
        return (List<Map<String, Object>>)rs.callSuper(DataBackupTask.class, "search", new Object[]{filter, properties, limit, offset, order});
    }
}
