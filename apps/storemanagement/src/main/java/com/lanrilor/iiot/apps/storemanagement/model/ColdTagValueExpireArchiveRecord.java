/*
 * Declares the business model that records each run of the cold-data expire archive. Its static
 * Property fields describe the record: the PowerJob job and instance IDs, the linked warm-archive
 * record ID, start and end times held as text, and a status enum. The @SDK.Model annotation names
 * the model with a StoreConstant value and turns automatic logging on.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = StoreConstant.MODEL_IIOT_COLD_EXPIRE_DATA_ARCHIVE_RECORD,
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "历史工况冷数据过期归档记录"
)
public class ColdTagValueExpireArchiveRecord extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(ColdTagValueExpireArchiveRecord.class);

    static Property pj_job_id = Property.Long().displayName("PowerJob任务ID").isRequired();
    static Property pj_instance_id = Property.Long().displayName("PowerJob实例ID").isRequired();
    static Property warm_record_id = Property.String().displayName("温数据过期归档记录ID").isRequired();
    /**
     * Start and end times are text of up to 32 characters; a yyyy-MM-dd HH:mm:ss.SSS value takes
     * 23.
     */
    static Property execute_start_time = Property.String().length(32).displayName("执行开始时间").isRequired();
    /**
     * Only the end time is optional, so a record can be saved before its run finishes.
     */
    static Property execute_end_time = Property.String().length(32).displayName("执行结束时间").isRequired(Bool.False);

    /**
     * 0 待处理
     * 1 失败
     * 2 成功
     */
    static Property status = Property.Enum().displayName("状态").isRequired().values(new HashMap<String, String>() {{
        // Status codes are strings, and new records default to "0", meaning pending.
        put("0", "待处理");
        put("1", "失败");
        put("2", "成功");
    }}).defaultValue("0");

}
