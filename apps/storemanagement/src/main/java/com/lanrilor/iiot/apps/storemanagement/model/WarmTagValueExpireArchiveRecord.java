/*
 * Declares the persisted business model for one warm-data archive run on a single table: which
 * scheduled job and instance produced it, the database, super table and table, the optional query
 * window, execution times, a staged status, row counts and where the archive file was stored. The
 * model annotation switches on automatic logging. The cold-expiry processor reads rows of this
 * model by its registered name, selects those whose archive date has passed and whose expiry flag
 * is false, deletes the stored file and then sets the flag.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.DateProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.LongProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 温数据过期归档记录
 *
 */
@SDK.Model(
        name = "iiot_warm_tag_value_expire_archive_record",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "历史工况温数据过期归档记录"
)
public class WarmTagValueExpireArchiveRecord extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(WarmTagValueExpireArchiveRecord.class);

    static Property pj_job_id = Property.Long().displayName("PowerJob任务ID").isRequired();
    static Property pj_instance_id = Property.Long().displayName("PowerJob实例ID").isRequired();
    static Property database = Property.String().length(64).displayName("数据库名称").isRequired();
    static Property stable = Property.String().length(64).displayName("超表名称").isRequired();
    static Property table = Property.String().length(64).displayName("表/子表名称").isRequired();
    static Property query_start_time = Property.String().length(32).displayName("查询起始时间").isRequired(Bool.False);
    static Property query_end_time = Property.String().length(32).displayName("查询结束时间").isRequired(Bool.False);
    static Property execute_start_time = Property.String().length(32).displayName("执行结束时间").isRequired();
    static Property execute_end_time = Property.String().length(32).displayName("执行结束时间").isRequired(Bool.False);
    /**
     * Status codes 0 to 6 follow the pipeline stages, each failure code naming the stage that
     * stopped. A new record starts at 0, and 6 is the only success value.
     */
    static Property status = Property.Enum().displayName("状态").isRequired().values(new HashMap<String, String>(){{
        put("0", "待处理");
        put("1", "统数失败");
        put("2", "导数失败");
        put("3", "压缩失败");
        put("4", "上传失败");
        put("5", "清数失败");
        put("6", "成功");
    }}).defaultValue("0");
    /**
     * The three counters are required but default to 0, so a record can be created before any rows
     * are read, archived or deleted.
     */
    static Property target_read_cnt = Property.Long().displayName("读取数据量").isRequired().defaultValue(0);
    static Property target_archive_cnt = Property.Long().displayName("归档数据量").isRequired().defaultValue(0);
    static Property target_delete_cnt = Property.Long().displayName("移除数据量").isRequired().defaultValue(0);
    static Property target_archive_date = Property.Date().displayName("目标归档存储日期").isRequired(Bool.False);
    /**
     * The cold-expiry processor passes this path unchanged as the object name when it deletes the
     * file from the archive bucket.
     */
    static Property target_archive_path = Property.String().length(128).displayName("目标归档存储路径").isRequired(Bool.False);
    /**
     * Starts false. The cold-expiry processor selects only rows where it is false and sets it to
     * true before deleting the file, so a record whose flag was committed is not selected again.
     */
    static Property is_expire_archive = Property.Boolean().displayName("是否已过期归档").isRequired().defaultValue(false);
}
