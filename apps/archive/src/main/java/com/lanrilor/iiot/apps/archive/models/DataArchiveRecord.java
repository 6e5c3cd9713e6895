/*
 * Defines the stored record for one archive task instance. It holds PowerJob ids, the TDengine
 * source (database, super table, table), the source and target strategies and their configuration
 * maps, an execution window, a step status, data counts and file paths. The create and update
 * overrides allow one record per call, delegate to the base model, then flush and commit at once.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.ArchiveRecordStatus;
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

@Model(name = "iiot_data_archive_record",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据归档记录模型")
public class DataArchiveRecord extends BaseModel<DataArchiveRecord> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRecord.class);

    /**
     * The PowerJob job and instance ids are kept as numbers beside the string task_id and
     * instance_id fields.
     */
    @Property(displayName = "PowerJob任务ID")
    private Long pj_task_id;

    @Property(displayName = "PowerJob实例ID")
    private Long pj_instance_id;

    @Property(displayName = "任务ID", length = 64)
    private String task_id;

    @Property(displayName = "实例ID", length = 64)
    private String instance_id;

    @Property(displayName = "数据库名称", length = 64)
    private String source_database;

    @Property(displayName = "超表名称", length = 256)
    private String source_stable;

    @Property(displayName = "表名称", length = 256)
    private String source_table;

    /**
     * TDENGINE, stored as 1000, is the only option and the default.
     */
    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    @Selection(values = {
            @Option(label = "TDENGINE", value = "1000")
    })
    private Integer source_type;

    @Property(displayName = "源端数据源配置", length = 1280)
    private Map<String, Object> source_configuration;

    @Property(displayName = "归档维度", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "按业务维度归档", value = "1"),
            @Option(label = "按库表维度归档", value = "2")
    })
    private Integer archive_dimension;

    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "全时间范围", value = "1"),
            @Option(label = "指定时间范围", value = "2")
    })
    private Integer source_strategy_type;

    @Property(displayName = "源端数据源策略配置")
    private Map<String, Object> source_strategy_configuration;

    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "服务器存储", value = "1"),
            @Option(label = "对象存储", value = "2")
    })
    private Integer target_type;

    @Property(displayName = "终端数据源配置")
    private Map<String, Object> target_configuration;

    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "多文件存储", value = "1"),
            @Option(label = "单文件存储", value = "2")
    })
    private Integer target_strategy_type;

    @Property(displayName = "终端数据源策略配置")
    private Map<String, Object> target_strategy_configuration;

    /**
     * Start and end times are stored as Strings in the yyyy-MM-dd HH:mm:ss pattern.
     */
    @Property(displayName = "执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;

    @Property(displayName = "执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;

    /**
     * 0 means pending, and 6 means success. Each of 1 to 5 names the step that failed: counting,
     * export, compression, upload or data removal. The field is indexed for lookups by status.
     */
    @Property(displayName = "状态", dataType = DataType.SELECTION, dbIndex = true, defaultValue = "0")
    @Selection(values = {
            @Option(label = "待执行", value = "0"),
            @Option(label = "统数失败", value = "1"),
            @Option(label = "导数失败", value = "2"),
            @Option(label = "压缩失败", value = "3"),
            @Option(label = "上传失败", value = "4"),
            @Option(label = "清数失败", value = "5"),
            @Option(label = "成功", value = "6")
    })
    private Integer status;

    /**
     * The pre-archive, archived and removed counts each default to 0.
     */
    @Property(displayName = "预归档数据量", defaultValue = "0")
    private Long data_pre_archive_cnt;

    @Property(displayName = "归档数据量", defaultValue = "0")
    private Long data_archive_cnt;

    @Property(displayName = "移除数据量", defaultValue = "0")
    private Long data_delete_cnt;

    /**
     * Paths to the exported file, the compressed file and the final location in target storage.
     */
    @Property(displayName = "数据归档导数文件存储路径", length = 256)
    private String export_archive_path;

    @Property(displayName = "数据归档压缩文件存储路径", length = 256)
    private String compress_archive_path;

    @Property(displayName = "终端数据归档存储路径", length = 256)
    private String target_archive_path;

    /**
     * The base create runs through callSuper, and then the metadata is flushed and committed
     * before the result returns.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        // Both an empty list and a list of two maps throw AppException before anything is written.
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }

        Map<String, Object> values = valuesList.get(0);

        // A missing key or a blank string id gets a new IdGenerator id; the caller's map is
        // modified in place.
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }

        // Any status the caller supplied is replaced, so every new record starts as PENDING.
        values.put("status", ArchiveRecordStatus.PENDING.getV());
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveRecord.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();


        return result;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // A record set with 0 or 3 records, or a null or empty values map, is rejected; exactly
        // one record must be selected.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务实例");
        }

        // As in create, the base update is followed at once by flush and commit.
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveRecord.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();


        return result;
    }
}
