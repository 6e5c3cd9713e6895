/*
 * Stores one record per data backup run, tied to a task, an instance and PowerJob ids, with source
 * and target settings, a status and row counts. The create and update overrides each take a single
 * record and fill in defaults. They turn a Map-valued source_configuration into a JSON string,
 * delegate to the base model through callSuper, then call flush and commit on the record set's
 * meta. The search override delegates first and then parses that string back into a Map, so
 * callers write and read source_configuration as a Map while the column holds text.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
    name = "iiot_data_backup_record",
    parent = "iiot_factory_scope",
    type = Model.ModelType.Buss,
    displayName = "数据备份记录模型",
    isAutoLog = Bool.True
)
    public class DataBackupRecord extends BaseModel<DataBackupRecord> {

    private final static Logger LOGGER = LoggerFactory.getLogger(DataBackupRecord.class);

    public DataBackupRecord() {
        super();
    }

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

    @Property(displayName = "超级表名称", length = 256)
    private String source_stable;

    @Property(displayName = "表名称", length = 256)
    private String source_table;

    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, length = 10, defaultValue = "1000")
    @Selection(values = {
        @Option(label = "TDENGINE", value = "1000"),
    })
    private String source_type;

    /**
     * Declared as TEXT although callers may pass a Map. Create and update turn a Map into JSON and
     * store a String as given. Search converts any String value it reads back into a Map.
     */
    @Property(displayName = "源端数据源配置", dataType = DataType.TEXT)
    private String source_configuration;

    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, length = 10, defaultValue = "1")
    @Selection(values = {
        @Option(label = "存量+增量同步", value = "1"),
        @Option(label = "仅增量同步", value = "2"),
    })
    private String source_strategy_type;

    @Property(displayName = "源端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;

    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    @Selection(values = {
        @Option(label = "TDENGINE", value = "1000"),
    })
    private String target_type;

    @Property(displayName = "终端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> target_configuration;

    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, length = 10, defaultValue = "1")
    @Selection(values = {
        @Option(label = "默认", value = "1"),
    })
    private String target_strategy_type;

    @Property(displayName = "终端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> target_strategy_configuration;

    @Property(displayName = "执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;

    @Property(displayName = "执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;

    /**
     * Options 0 to 2 stand for pending, failed and succeeded, and the column is indexed. Create
     * always overwrites the status in the input with RecordStatus.PENDING, while update writes
     * status as supplied.
     */
    @Property(displayName = "状态", dataType = DataType.SELECTION, length = 10, dbIndex = true, defaultValue = "0")
    @Selection(values = {
        @Option(label = "待执行", value = "0"),
        @Option(label = "失败", value = "1"),
        @Option(label = "成功", value = "2"),
    })
    private String status;

    @Property(displayName = "预备份数据量", defaultValue = "0")
    private Long data_pre_backup_cnt;

    @Property(displayName = "备份数据量", defaultValue = "0")
    private Long data_backup_cnt;

    /**
     * Accepts exactly one values map, so an empty list or two maps throws AppException before
     * anything is written. The map is edited in place, and it is the same object valuesList hands
     * to the base create, so the id, status and JSON conversion reach the stored row.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 1. 参数校验
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        final Map<String, Object> values = valuesList.get(0);
        // A missing, null, empty or whitespace-only id is replaced by IdGenerator.nextId(), and
        // any other id is kept as given.
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }
        // Set after the id step and unconditionally, so a status in the input has no effect on
        // create.
        values.put("status", RecordStatus.PENDING.getV());

        if(values.containsKey("source_configuration")) {
            // 如果 source_configuration 是Map类型，就转为Json字符串
            final Object objSrcConfigs = values.get("source_configuration");
            // Only a Map is converted. A String is stored as given, and a null value fails the
            // instanceof test and is passed on unchanged.
            if(objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = (Map) objSrcConfigs;
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }
        RecordSet result = rs.callSuper(DataBackupRecord.class, "create", valuesList);
        // Flush and commit run only after the base create returns, so a failure inside it throws
        // before either is called.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return (result);
    }

    /**
     * Returns the base search rows with source_configuration turned back into a Map. The rows are
     * edited in place in the list the base search returned.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
        Integer limit, Integer offset, String order) {
        // A null filter is replaced by an empty Filter before delegating, so the base search never
        // receives null from here.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        // Decided once for all rows. Properties ["id", "status"] give false and no row is touched,
        // while ["*"] or any list naming source_configuration gives true.
        boolean isContainSrcConfigs = properties.contains("source_configuration") || properties.contains("*");
        // 1. 数据搜索
        List<Map<String, Object>> valuesList = rs.callSuper(DataBackupRecord.class, "search", filter, properties, limit, offset, order);

        for(Map<String, Object> values : valuesList) {

            // 将 source_configuration Json字符串格式数据转换为 Map 类型
            if(isContainSrcConfigs) {
                final Object objSrcConfigs = values.get("source_configuration");
                // A value that is already a Map, or is null, is left as it is, and only String
                // values are parsed.
                if (objSrcConfigs instanceof String) {
                    Map<String, Object> srcConfigs = CommonUtils.toMap(String.valueOf(objSrcConfigs));
                    values.put("source_configuration", srcConfigs);
                }
            }

        }
        return valuesList;
    }

    /**
     * Requires rs to hold exactly one record and values to be non-empty. A null or empty map, or a
     * set of zero or two records, throws AppException.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // 1. 参数校验
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据备份任务实例");
        }

        if(values.containsKey("source_configuration")) {
            // 如果 source_configuration 是Map类型，就转为Json字符串
            final Object objSrcConfigs = values.get("source_configuration");
            // Same conversion as in create, so an update may pass source_configuration either as a
            // Map or as a ready JSON string.
            if(objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = (Map) objSrcConfigs;
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        // 2. 数据更新
        RecordSet result = rs.callSuper(DataBackupRecord.class, "update", values);

        // As in create, flush and commit run only after the base update returns without throwing.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return (result);
    }

}
