/*
 * Defines the backup instance record model and wraps the framework's create, search and update
 * with checks and conversions. create accepts exactly one value map, validates its base, source
 * and target parameters, fills in a missing id, forces status to pending and turns a map-valued
 * source_configuration into JSON before delegating to the superclass. update applies the same JSON
 * conversion and search turns the stored string back into a map, so source_configuration is a map
 * for callers and a string in storage. Both create and update flush and commit the meta after the
 * superclass call, and two service methods sum the per-instance counts of a task.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.InstanceStatus;
import com.lanrilor.iiot.apps.backup.common.SourceStrategyType;
import com.lanrilor.iiot.apps.backup.common.SourceType;
import com.lanrilor.iiot.apps.backup.common.TargetType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据备份任务实例模型定义
 */
@Model(
        name = BackupConstants.IIOT_DATA_BACKUP_INSTANCE,
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据备份任务实例模型"
)
public class DataBackupInstance extends BaseModel<DataBackupInstance> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupInstance.class);

    // 任务ID
    @Property(displayName = "任务ID", length = 64)
    private String task_id;

    // PowerJob任务ID
    @Property(displayName = "PowerJob任务ID")
    private Long pj_task_id;

    // PowerJob实例ID
    @Property(displayName = "PowerJob实例ID")
    private Long pj_instance_id;

    // 源端数据源类型
    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000", length = 10)
    @Selection(values = {@Option(label = "TDENGINE", value = "1000")})
    private String source_type;

    // 源端数据源配置
    @Property(displayName = "源端数据源配置", dataType = DataType.TEXT)
    private String source_configuration;

    // 源端数据源策略类型
    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1", length = 10)
    @Selection(values = {@Option(label = "存量+增量同步", value = "1"), @Option(label = "仅增量同步", value = "2")})
    private String source_strategy_type;

    // 源端数据源策略配置
    @Property(displayName = "源端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;

    // 终端数据源类型
    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000", length = 10)
    @Selection(values = {@Option(label = "TDENGINE", value = "1000")})
    private String target_type;

    // 终端数据源配置
    @Property(displayName = "终端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> target_configuration;

    // 终端数据源策略类型
    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1", length = 10)
    @Selection(values = {@Option(label = "默认", value = "1")})
    private String target_strategy_type;

    // 终端数据源策略配置
    @Property(displayName = "终端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> target_strategy_configuration;

    // 实例执行起始时间
    @Property(displayName = "实例执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;

    // 实例执行结束时间
    @Property(displayName = "实例执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;

    // 实例状态
    @Property(displayName = "实例状态", dataType = DataType.SELECTION, defaultValue = "0", length = 10)
    @Selection(values = {
            @Option(label = "待执行", value = "0"),
            @Option(label = "失败", value = "1"),
            @Option(label = "成功", value = "2"),
            @Option(label = "重试执行中", value = "3")})
    private String status;

    // 预备份数据量
    @Property(displayName = "预备份数据量", defaultValue = "0")
    private Long data_pre_backup_cnt;

    // 备份数据量
    @Property(displayName = "备份数据量", defaultValue = "0")
    private Long data_backup_cnt;

    // 实例描述
    @Property(displayName = "实例描述", length = 500)
    private String description;


    /**
     * Any list size other than one is rejected because the id, status and configuration changes
     * below are made to that single map in place; since it is the same object inside valuesList,
     * the superclass call sees every change without the list being rebuilt.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        Map<String, Object> values = valuesList.get(0);
        // 参数校验
        checkParameters(rs, values);

        // An id key whose value is blank, such as an empty string or only spaces, counts as
        // missing and is replaced by a generated id.
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }
        // 创建时，状态不可更改（此处不再进行校验）
        values.put("status", InstanceStatus.PENDING.getV());

        // checkSourceParameters has already required a non-empty map here, because getMap yields
        // null for a non-map value, so on create this branch always converts. Converting before
        // validation would leave a string that the map check then rejects.
        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");
            if (objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = (Map<String, Object>) objSrcConfigs;
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }

        RecordSet rSet = (RecordSet) rs.callSuper(DataBackupInstance.class, "create", valuesList);
        // Flush comes before commit so that the record written by the superclass call is included
        // in what gets committed.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }

        // Decoding is needed only when the caller asked for source_configuration by name or for
        // all properties via *; otherwise the rows pass through unchanged.
        boolean isContainSrcConfigs = properties.contains("source_configuration") || properties.contains("*");
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(DataBackupInstance.class, "search", filter, properties, limit, offset, order);
        for (Map<String, Object> values : valuesList) {
            if (isContainSrcConfigs) {
                Object objSrcConfigs = values.get("source_configuration");
                // Only string values are decoded, so a row whose source_configuration is null
                // keeps null and a value that is already a map is left alone.
                if (objSrcConfigs instanceof String) {
                    Map<String, Object> srcConfigs = CommonUtils.toMap(String.valueOf(objSrcConfigs));
                    values.put("source_configuration", srcConfigs);
                }
            }
        }
        return valuesList;
    }

    /**
     * Requires a non-empty change map and exactly one selected record. Unlike create, it runs no
     * parameter checks and does not reset status.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据备份任务实例");
        }

        // Converted the same way as in create so that the stored value is the string form that
        // search decodes; a value already given as a string passes through unchanged.
        if (values.containsKey("source_configuration")) {
            Object objSrcConfigs = values.get("source_configuration");
            if (objSrcConfigs instanceof Map) {
                Map<String, Object> srcConfigs = (Map<String, Object>) objSrcConfigs;
                values.put("source_configuration", CommonUtils.toJsonStr(srcConfigs));
            }
        }
        RecordSet rSet = (RecordSet) rs.callSuper(DataBackupInstance.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * 获取预备份总数据量
     *
     * @param rs     {@link RecordSet}
     * @param taskId 数据备份任务ID
     * @return 总数量
     */
    @MethodService(name = "getTotDataPreBackupCntByTaskId", description = "获取总预备份数据量")
    public Long getTotDataPreBackupCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataBackupException("参数【taskId】需非空");
        }
        // Reads at most 100000 instances from offset 0 with no order, so only that many rows of
        // one task contribute to the sum.
        List<Map<String, Object>> rowList = rs.search(
                Filter.equal("task_id", taskId),
                Collections.singletonList("data_pre_backup_cnt"),
                100000, 0, "");
        // isEmpty also covers a null result, which the stream call below could not handle.
        if (CollectionUtils.isEmpty(rowList)) {
            return 0L;
        }
        // Rows whose count is missing or not a number add 0 through the getLongValue default, so
        // counts of 5, null and 7 sum to 12.
        return rowList.stream().mapToLong(row -> MapUtils.getLongValue(row, "data_pre_backup_cnt", 0L)).sum();
    }

    /**
     * 获取备份总数据量
     *
     * @param rs     {@link RecordSet}
     * @param taskId 数据备份任务ID
     * @return 总数量
     */
    @MethodService(name = "getTotDataBackupCntByTaskId", description = "获取总备份数据量")
    public Long getTotDataBackupCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataBackupException("参数【taskId】需非空");
        }
        // Same query and 100000-row cap as the pre-backup sum, but over data_backup_cnt.
        List<Map<String, Object>> rowList = rs.search(
                Filter.equal("task_id", taskId),
                Collections.singletonList("data_backup_cnt"),
                100000, 0, "");
        if (CollectionUtils.isEmpty(rowList)) {
            return 0L;
        }
        return rowList.stream().mapToLong(row -> MapUtils.getLongValue(row, "data_backup_cnt", 0L)).sum();
    }

    /**
     * 参数校验
     *
     * @param rs     {@link RecordSet}
     * @param values 参数键值对 {@link Map}
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values) {
        // 基础参数
        checkBaseParameters(rs, values);
        // 源端数据源参数
        checkSourceParameters(rs, values);
        // 终端数据源参数
        checkTargetParameters(rs, values);
    }

    /**
     * 校验基础参数
     *
     * @param rs     {@link RecordSet}
     * @param values 参数键值对 {@link Map}
     */
    private void checkBaseParameters(RecordSet rs, Map<String, Object> values) {
        // 任务描述
        String description = MapUtils.getString(values, "description", "");
        // A blank description skips the length check; 500 matches the length declared on the
        // description property, so a 501-character value is refused here before it reaches
        // storage.
        if (StringUtils.isNotBlank(description) && description.length() > 500) {
            throw new AppException("参数【任务描述】最大长度限制是: 500");
        }
    }

    /**
     * 校验源端数据源参数
     *
     * @param rs     {@link RecordSet}
     * @param values 参数键值对 {@link Map}
     */
    private void checkSourceParameters(RecordSet rs, Map<String, Object> values) {
        // 源端数据源类型
        SourceType srcType = SourceType.of(MapUtils.getIntValue(values, "source_type"));
        // The type is read with getIntValue, so the selection value such as "1000" must be numeric
        // text; a missing or non-numeric value becomes 0 and is passed to SourceType.of like any
        // other.
        if (srcType.equals(SourceType.NULL)) {
            throw new AppException("参数【源端数据源类型】缺失或者暂未支持");
        }
        // 源端数据源配置
        Map<String, Object> srcConfigs = MapUtils.getMap(values, "source_configuration");
        // The configuration must be a non-empty map at this point, so a source_configuration
        // already sent as a JSON string fails here.
        if (MapUtils.isEmpty(srcConfigs)) {
            throw new AppException("参数【源端数据源配置】缺失");
        }
        // 源端数据策略类型
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        if (srcStrategyType.equals(SourceStrategyType.NULL)) {
            throw new AppException("参数【源端数据源策略类型】缺失或者暂不支持");
        }
        // 源端数据策略配置（增量同步时校验）
        if (srcStrategyType.equals(SourceStrategyType.INCR_SYNC)) {
            // Strategy configuration is demanded only for INCR_SYNC; under any other accepted
            // strategy type it may be absent or empty.
            Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");
            if (MapUtils.isEmpty(srcStrategyConfigs)) {
                throw new AppException("参数【源端数据源策略配置】缺失");
            }
        }
    }

    /**
     * 校验终端数据源参数
     *
     * @param rs     {@link RecordSet}
     * @param values 参数键值对 {@link Map}
     */
    private void checkTargetParameters(RecordSet rs, Map<String, Object> values) {
        // 终端数据源类型
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(values, "target_type"));
        if (tgtType.equals(TargetType.NULL)) {
            throw new AppException("参数【终端数据源类型】缺失或者暂不支持");
        }
        // 终端数据源配置
        Map<String, Object> tgtConfigs = MapUtils.getMap(values, "target_configuration");
        // The target configuration must likewise be a non-empty map, but unlike
        // source_configuration it is never converted to or from JSON by create, update or search.
        if (MapUtils.isEmpty(tgtConfigs)) {
            throw new AppException("参数【终端数据源配置】缺失");
        }
    }
}
