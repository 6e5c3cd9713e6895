/*
 * Defines the business model for cold-data expire-archive records. Each record links many-to-one
 * to an iiot_cold_expire_archive_instance and stores the warm record it came from, an optional
 * execution window as strings, a status and an archived row count. The create and update overrides
 * accept only one record at a time. They flush and commit straight after the base call, so the
 * change is written before the method returns.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.ColdExpireArchiveRecordStatus;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.LongProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_cold_expire_archive_record", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "冷数据过期归档记录")
public class ColdExpireArchiveRecord extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(ColdExpireArchiveRecord.class);

    /**
     * Required link to the owning cold instance; length(64) limits the stored instance id.
     */
    static Property instance_id = Property.ManyToOne("iiot_cold_expire_archive_instance").length(64).displayName("实例ID").isRequired();

    static Property warm_record_id = Property.String().displayName("温数据过期归档记录ID").isRequired();

    /**
     * Start and end times are plain strings of up to 32 characters, not date-time properties, and
     * may be left empty.
     */
    static Property execute_start_time = Property.String().length(32).displayName("执行起始时间").isRequired(Bool.False);

    static Property execute_end_time = Property.String().length(32).displayName("执行结束时间").isRequired(Bool.False);

    /**
     * Allowed values come from ColdExpireArchiveRecordStatus; an unset status defaults to "0".
     */
    static Property status = Property.Enum().displayName("状态").isRequired().values(ColdExpireArchiveRecordStatus.toMap()).defaultValue("0");

    static Property data_archive_cnt = Property.Long().displayName("归档数据量").isRequired().defaultValue(Integer.valueOf(0));

    /**
     * Takes exactly one value map. Any caller-supplied status is overwritten with the pending
     * value before the base create runs.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // An empty list fails here as well as a batch of two or more.
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        Map<String, Object> values = valuesList.get(0);
        values.put("status", ExpireArchiveInstanceStatus.PENDING.getV());
        RecordSet result = (RecordSet) rs.callSuper(ColdExpireArchiveRecord.class, "create", valuesList);
        // Flush then commit, so the new row is persisted as soon as create returns.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    /**
     * Needs a non-empty value map and exactly one selected record. An empty map or a multi-record
     * selection falls through to the exception.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (!MapUtils.isEmpty(values) && rs.size() == 1) {
            RecordSet result = (RecordSet) rs.callSuper(ColdExpireArchiveRecord.class, "update", values);
            rs.getMeta().flush();
            rs.getMeta().commit();
            return result;
        }
        throw new AppException("请选择冷数据过期归档实例");
    }
}
