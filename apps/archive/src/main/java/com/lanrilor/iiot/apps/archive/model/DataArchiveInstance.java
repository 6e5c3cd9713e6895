/*
 * Stores one execution instance of a data-archive task per row, linked to its task by task_id,
 * with source and target settings held as maps. Creation accepts exactly one values map and
 * validates base, source and target parameters in that order. It then fills a missing id, forces
 * the pending status, delegates to the framework create and commits. Updates go through only for a
 * single selected record with non-empty values, and they skip validation. Two service methods sum
 * the pre-archive and archived counts over every instance of a task.
 */
package com.lanrilor.iiot.apps.archive.model;

import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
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

@Model(
        name = "iiot_data_archive_instance",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据归档任务实例模型"
)
public class DataArchiveInstance extends BaseModel<DataArchiveInstance> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveInstance.class);

    /**
     * Must be non-blank on create; both count-summing methods filter instances by this column.
     */
    @Property(displayName = "任务ID", length = 64)
    private String task_id;

    @Property(displayName = "PowerJob任务ID")
    private Long pj_task_id;

    @Property(displayName = "PowerJob实例ID")
    private Long pj_instance_id;

    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    @Selection(values = {
            @Option(label = "TDENGINE", value = "1000")
    })
    private Integer source_type;

    /**
     * The create checks never inspect this map.
     */
    @Property(displayName = "源端数据源配置", dataType = DataType.MAP, length = 30 * 1024)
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

    /**
     * For the custom time range strategy it must hold query_start_time and query_end_time; for the
     * retention strategy it may hold retention_policy.
     */
    @Property(displayName = "源端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;

    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "服务器存储", value = "1"),
            @Option(label = "对象存储", value = "2")
    })
    private Integer target_type;

    /**
     * Required on create for every target type; the keys it must contain depend on target_type
     * (server_* or oss_*).
     */
    @Property(displayName = "终端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> target_configuration;

    @Property(displayName = "终端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "多文件存储", value = "1"),
            @Option(label = "单文件存储", value = "2")
    })
    private Integer target_strategy_type;

    @Property(displayName = "终端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> target_strategy_configuration;

    @Property(displayName = "实例执行起始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;

    @Property(displayName = "实例执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;

    /**
     * Any value the caller passes to create is overwritten with InstanceStatus.PENDING.
     */
    @Property(displayName = "实例状态", dataType = DataType.SELECTION, defaultValue = "0")
    @Selection(values = {
            @Option(label = "待执行", value = "0"),
            @Option(label = "失败", value = "1"),
            @Option(label = "成功", value = "2"),
            @Option(label = "重试执行中", value = "3")
    })
    private Integer status;

    /**
     * Summed per task by getTotDataPreArchiveCntByTaskId; a row with no value counts as 0.
     */
    @Property(displayName = "预归档数据量", defaultValue = "0")
    private Long data_pre_archive_cnt;

    @Property(displayName = "归档数据量", defaultValue = "0")
    private Long data_archive_cnt;

    /**
     * The 500 limit here is checked again in checkBaseParameters, so an over-long description
     * fails with a specific message.
     */
    @Property(displayName = "实例描述", length = 500)
    private String description;

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Only single-row creation is allowed, because validation, id generation and status
        // forcing act on valuesList.get(0) alone.
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }
        // This map is changed in place, so the id and status written below reach the super create
        // through the same valuesList.
        Map<String, Object> values = valuesList.get(0);
        // 1.参数校验
        checkParameters(rs, values);
        // 2.数据灌库
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }
        // Set after validation, so the checks never see status.
        values.put("status", InstanceStatus.PENDING.getV());
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveInstance.class, "create", valuesList);
        // Flushes and commits through the record set's meta before returning, so the insert is
        // committed within this call rather than left to the caller.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Requires non-empty values and exactly one record in rs; an empty record set or a
        // multi-record selection both fall through to the exception below.
        if (!MapUtils.isEmpty(values) && rs.size() == 1) {
            RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveInstance.class, "update", values);
            rs.getMeta().flush();
            rs.getMeta().commit();
            return rSet;
        }
        throw new AppException("请选择数据归档任务实例");
    }

    @MethodService(
            name = "getTotDataPreArchiveCntByTaskId",
            description = "获取总预归档数据量"
    )
    public Long getTotDataPreArchiveCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataArchiveException("参数【taskId】需非空");
        }
        // Fetches only the count column for the task's rows, with a limit of 100000 and offset 0,
        // so at most that many instances are summed.
        List<Map<String, Object>> rowList = rs.search(Filter.equal("task_id", taskId), Collections.singletonList("data_pre_archive_cnt"), 100000, 0, "");
        // 非空校验
        if (CollectionUtils.isEmpty(rowList)) {
            return 0L;
        }
        // A row whose count is null or missing contributes 0; for example, rows holding 10, null
        // and 25 sum to 35.
        return rowList.stream().mapToLong(row -> MapUtils.getLongValue(row, "data_pre_archive_cnt", 0L)).sum();
    }

    @MethodService(
            name = "getTotDataArchiveCntByTaskId",
            description = "获取总归档数据量"
    )
    public Long getTotDataArchiveCntByTaskId(RecordSet rs, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new DataArchiveException("参数【taskId】需非空");
        }
        // Same query as the pre-archive total but on data_archive_cnt, with the same 100000-row
        // limit.
        List<Map<String, Object>> rowList = rs.search(Filter.equal("task_id", taskId), Collections.singletonList("data_archive_cnt"), 100000, 0, "");
        // 非空校验
        if (CollectionUtils.isEmpty(rowList)) {
            return 0L;
        }
        return rowList.stream().mapToLong(row -> MapUtils.getLongValue(row, "data_archive_cnt", 0L)).sum();
    }

    /**
     * Runs the checks in sequence and stops at the first failure with an AppException, so later
     * checks assume earlier ones passed.
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values) {
        checkBaseParameters(rs, values);
        checkSourceParameters(rs, values);
        checkTargetParameters(rs, values);
    }

    private void checkBaseParameters(RecordSet rs, Map<String, Object> values) {
        // 1.参数校验
        if (StringUtils.isBlank(MapUtils.getString(values, "task_id"))) {
            throw new AppException("参数【数据归档任务ID】缺失");
        }
        // 描述
        if (values.containsKey("description")) {
            // A present but null description is treated as "" and passes; the limit counts Java
            // chars, so 500 Chinese characters are allowed.
            String description = MapUtils.getString(values, "description", "");
            if (description.length() > 500) {
                throw new AppException("参数【任务描述】最大长度限制是: 500");
            }
        }
    }

    private void checkSourceParameters(RecordSet rs, Map<String, Object> values) {
        // A missing or non-numeric source_strategy_type yields 0 from getIntValue before the enum
        // lookup.
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        if (srcStrategyType.equals(SourceStrategyType.NULL)) {
            throw new AppException("参数【源端策略类型】缺失或暂不支持");
        } else if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
            // The configuration map is required only for the custom time range; strategy types
            // other than the three checked here pass with no config checks.
            if (MapUtils.isEmpty(MapUtils.getMap(values, "source_strategy_configuration"))) {
                throw new AppException("参数【源端策略配置】缺失");
            }
            Map<String, Object> srcStrategyConfiguration = MapUtils.getMap(values, "source_strategy_configuration");
            // Only presence is checked: the start and end times are not parsed, and their order is
            // not compared.
            if (StringUtils.isBlank(MapUtils.getString(srcStrategyConfiguration, "query_start_time"))) {
                throw new AppException("参数【源端策略配置】中【查询开始时间】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(srcStrategyConfiguration, "query_end_time"))) {
                throw new AppException("参数【源端策略配置】中【查询结束时间】缺失");
            }
        } else if (srcStrategyType.equals(SourceStrategyType.RETENTION_POLICY)) {
            Map<String, Object> srcStrategyConfigs = MapUtils.getMap(values, "source_strategy_configuration");
            if (MapUtils.isEmpty(srcStrategyConfigs)) {
                throw new AppException("参数【源端策略配置】缺失");
            }
            // A missing retention_policy falls back to the default, so an otherwise non-empty
            // config passes; the bounds are inclusive at both ends.
            int retentionPolicy = MapUtils.getIntValue(srcStrategyConfigs, "retention_policy", ArchiveConstants.DEFAULT_RETENTION_POLICY);
            if (retentionPolicy < ArchiveConstants.MIN_RETENTION_POLICY || retentionPolicy > ArchiveConstants.MAX_RETENTION_POLICY) {
                throw new AppException(String.format("参数【源端策略配置】-【保留策略】取值范围是[%d, %d]", ArchiveConstants.MIN_RETENTION_POLICY, ArchiveConstants.MAX_RETENTION_POLICY));
            }
        }
    }

    private void checkTargetParameters(RecordSet rs, Map<String, Object> values) {
        // 终端参数校验
        TargetType tgtDatasourceType = TargetType.of(MapUtils.getIntValue(values, "target_type"));
        if (tgtDatasourceType.equals(TargetType.NULL)) {
            throw new AppException("参数【终端数据源类型】缺失或暂不支持");
        }
        // Checked before the type-specific branches, so any accepted type needs a non-empty
        // configuration.
        Map<String, Object> tgtConfiguration = MapUtils.getMap(values, "target_configuration");
        if (MapUtils.isEmpty(tgtConfiguration)) {
            throw new AppException("参数【终端数据源配置】缺失");
        }
        // 服务器存储
        if (tgtDatasourceType.equals(TargetType.SERVER)) {
            // Values are read as strings, so a numeric server_port such as 22 passes the blank
            // check after conversion.
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "server_ip"))) {
                throw new AppException("参数【终端数据源配置】中【服务器IP】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "server_port"))) {
                throw new AppException("参数【终端数据源配置】中【服务器端口】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "server_user"))) {
                throw new AppException("参数【终端数据源配置】中【服务器用户】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "server_password"))) {
                throw new AppException("参数【终端数据源配置】中【服务器密码】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "server_directory"))) {
                throw new AppException("参数【终端数据源配置】中【服务器目标目录】缺失");
            }
            // 对象存储
        } else if (tgtDatasourceType.equals(TargetType.OSS)) {
            // The object-storage branch requires all five oss_* keys, each non-blank, but checks
            // none of their formats.
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "oss_type"))) {
                throw new AppException("参数【终端数据源配置】中【对象存储类型】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "oss_endpoint"))) {
                throw new AppException("参数【终端数据源配置】中【对象存储Endpoint】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "oss_access_key"))) {
                throw new AppException("参数【终端数据源配置】中【对象存储AccessKey】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "oss_secret_key"))) {
                throw new AppException("参数【终端数据源配置】中【对象存储SecretKey】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(tgtConfiguration, "oss_bucket"))) {
                throw new AppException("参数【终端数据源配置】中【对象存储Bucket】缺失");
            }
        } else {
            // Reached for any TargetType other than NULL, SERVER and OSS, using the enum's string
            // form in the message.
            throw new AppException(String.format("暂不支持数据源类型【%s】", tgtDatasourceType));
        }
        // 终端数据源策略类型
        if (Objects.isNull(MapUtils.getIntValue(values, "target_strategy_type"))) {
            throw new AppException("参数【终端数据源策略类型】缺失");
        }
    }
}
