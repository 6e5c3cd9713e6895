/*
 * Defines the warm-data expiry archive record model, one row per database and table within a warm
 * archive instance. Each row holds execution times, a status, counts of pre-archived, archived and
 * removed rows, and the export, compress and target archive paths. create accepts exactly one
 * values map, forces its status to the pending value, delegates to the superclass create through
 * callSuper, then flushes and commits the meta. update requires a non-empty values map and exactly
 * one selected record, delegates the same way, and likewise flushes and commits before returning.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.WarmExpireArchiveRecordStatus;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 温数据过期归档记录
 */
@SDK.Model(name = "iiot_warm_expire_archive_record", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "温数据过期归档记录")
public class WarmExpireArchiveRecord extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(WarmExpireArchiveRecord.class);

    /**
     * Many-to-one link to the owning warm archive instance; the cold retry task finds a warm
     * instance's records by filtering on this field.
     */
    static Property instance_id = Property.ManyToOne("iiot_warm_expire_archive_instance").length(64).displayName("实例ID").isRequired();
    static Property database = Property.String().length(64).displayName("数据库名称").isRequired();
    static Property table = Property.String().length(64).displayName("表/子表名称").isRequired();
    static Property execute_start_time = Property.DateTime().format("yyyy-MM-dd HH:mm:ss").displayName("执行起始时间").isRequired(Bool.False);
    static Property execute_end_time = Property.DateTime().format("yyyy-MM-dd HH:mm:ss").displayName("执行结束时间").isRequired(Bool.False);
    /**
     * The declared default "0" is overwritten by create, which always puts the pending value into
     * the status entry.
     */
    static Property status = Property.Enum().displayName("状态").isRequired().values(WarmExpireArchiveRecordStatus.toMap()).defaultValue("0");
    /**
     * The three counters are required but default to 0, so a record created without them starts
     * with zero counts.
     */
    static Property data_pre_archive_cnt = Property.Long().displayName("预归档数据量").isRequired().defaultValue(0);
    static Property data_archive_cnt = Property.Long().displayName("归档数据量").isRequired().defaultValue(0);
    static Property data_delete_cnt = Property.Long().displayName("移除数据量").isRequired().defaultValue(0);
    static Property export_archive_path = Property.String().length(256).displayName("归档导数文件存储路径").isRequired(Bool.False);
    static Property compress_archive_path = Property.String().length(256).displayName("归档压缩文件存储路径").isRequired(Bool.False);
    static Property target_archive_date = Property.Date().format("yyyy-MM-dd").displayName("目标归档存储路径");
    static Property target_archive_path = Property.String().length(128).displayName("目标归档存储路径").isRequired(Bool.False);
    static Property is_expire_archive = Property.Boolean().displayName("是否已过期归档").isRequired().defaultValue(false);

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Only valuesList.get(0) receives the forced status, so an empty list or a list of two
        // maps is rejected instead of creating rows with unset status.
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }

        Map<String, Object> values = valuesList.get(0);
        values.put("status", ExpireArchiveInstanceStatus.PENDING.getV());

        RecordSet result = (RecordSet) rs.callSuper(WarmExpireArchiveRecord.class, "create", valuesList);
        // Flush sends the pending writes of this meta before commit ends the transaction, so the
        // record is stored by the time create returns.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // A call with a null or empty map, or with zero or several selected records, throws before
        // anything is written.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择温数据过期归档实例");
        }

        RecordSet result = (RecordSet) rs.callSuper(WarmExpireArchiveRecord.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }
}
