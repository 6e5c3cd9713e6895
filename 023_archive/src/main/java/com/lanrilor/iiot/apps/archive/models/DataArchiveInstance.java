/*
 * Holds one run of a data archive task: its source, target, strategy settings, execution times and
 * status. create takes exactly one values map and validates it in the order base, source, target.
 * It then fills a generated id if the id is blank, forces the status to pending, and hands the
 * list to the parent create through callSuper before flushing and committing. update accepts a
 * non-empty values map for exactly one selected record and delegates to the parent update, then
 * flushes and commits. Each check throws AppException at the first missing or unsupported field,
 * so later checks do not run.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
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
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>描述：</b>数据归档任务实例模型<br>
 *
 */
@Model(name = "iiot_data_archive_instance", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True,
        displayName = "数据归档任务实例模型")
public class DataArchiveInstance extends BaseModel<DataArchiveInstance> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveInstance.class);

    /**
     * Required on create: checkBaseParameters rejects a missing or blank value.
     */
    @Property(displayName = "任务ID", length = 64)
    private String task_id;

    @Property(displayName = "PowerJob任务ID")
    private Long pj_task_id;

    @Property(displayName = "PowerJob实例ID")
    private Long pj_instance_id;

    /**
     * Only one option is offered, and create does not validate this field.
     */
    @Property(displayName = "源端数据源类型", dataType = DataType.SELECTION, defaultValue = "1000")
    @Selection(values = {
            @Option(label = "TDENGINE", value = "1000")
    })
    private Integer source_type;

    @Property(displayName = "源端数据源配置", dataType = DataType.MAP)
    private Map<String, Object> source_configuration;

    /**
     * When this resolves to SourceStrategyType.CUSTOM_TIME_RANGE, create requires query_start_time
     * and query_end_time inside source_strategy_configuration; the other type needs no
     * configuration.
     */
    @Property(displayName = "源端数据源策略类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "全时间范围", value = "1"),
            @Option(label = "指定时间范围", value = "2")
    })
    private Integer source_strategy_type;

    @Property(displayName = "源端数据源策略配置", dataType = DataType.MAP)
    private Map<String, Object> source_strategy_configuration;

    /**
     * create accepts this only when it resolves to SERVER or OSS. Each kind requires its own set
     * of keys in target_configuration.
     */
    @Property(displayName = "终端数据源类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "服务器存储", value = "1"),
            @Option(label = "对象存储", value = "2")
    })
    private Integer target_type;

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
     * Any value supplied to create is overwritten with InstanceStatus.PENDING, so callers cannot
     * start an instance in another state.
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
     * When the key is present, create rejects text longer than 500 characters, which matches the
     * declared column length.
     */
    @Property(displayName = "实例描述", length = 500)
    private String description;

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Only a single record can be created per call; a list of two maps is rejected even when
        // both are valid, since validation and id filling look only at index 0.
        if (valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }

        final Map<String, Object> values = valuesList.get(0);
        // Validation runs before the map is mutated, so a rejected map leaves the caller's values
        // without an id or status.
        checkParameters(rs, values);

        // A present but whitespace-only id such as "  " is also replaced with a generated one.
        if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id"))) {
            values.put("id", IdGenerator.nextId());
        }

        // 保存归档任务实例时设置执行状态为待执行
        values.put("status", InstanceStatus.PENDING.getV());

        // The original valuesList is passed on, and it holds the same map mutated above, so the
        // generated id and the pending status reach the parent create.
        RecordSet result = (RecordSet) rs.callSuper(DataArchiveInstance.class, "create", new Object[]{valuesList});
        // The created record is flushed and committed inside create itself rather than left for
        // the caller.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Rejects an empty change map and any selection other than exactly one record, so bulk
        // updates fail. No parameter validation runs here, unlike create.
        if (MapUtils.isEmpty(values) || rs.size() != 1) {
            throw new AppException("请选择数据归档任务实例");
        }

        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveInstance.class, "update", new Object[]{values});
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    /**
     * Called only from create. The order matters because the first failing group decides which
     * error message the caller sees.
     */
    private void checkParameters(RecordSet rs, final Map<String, Object> values) {
        checkBaseParameters(rs, values);
        checkSourceParameters(rs, values);
        checkTargetParameters(rs, values);
    }

    /**
     * Covers the fields that do not depend on the source or target kind.
     */
    private void checkBaseParameters(RecordSet rs, final Map<String, Object> values) {
        // 数据归档任务id不能为空
        if (StringUtils.isBlank(MapUtils.getString(values, "task_id"))) {
            throw new AppException("参数【数据归档任务ID】缺失");
        }

        // 任务描述限制长度 500
        if (values.containsKey("description")) {
            // A null description is treated as an empty string, so it passes the length check.
            String description = MapUtils.getString(values, "description", "");
            if (description.length() > 500) {
                throw new AppException("参数【任务描述】最大长度限制是: 500");
            }
        }
    }

    /**
     * Validates the source strategy; source_type and source_configuration are not checked.
     */
    private void checkSourceParameters(RecordSet rs, final Map<String, Object> values) {
        // 源端数据源策略不能为空
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(values, "source_strategy_type"));
        if (srcStrategyType.equals(SourceStrategyType.NULL)) {
            throw new AppException("参数【源端数据源策略类型】缺失或暂不支持");
        }

        // 源端策略配置
        if (srcStrategyType.equals(SourceStrategyType.CUSTOM_TIME_RANGE)) {
            // Emptiness is checked before any key is read, so a missing or empty configuration
            // fails with the general message rather than the query-time one.
            if (MapUtils.isEmpty(MapUtils.getMap(values, "source_strategy_configuration"))) {
                throw new AppException("参数【源端数据源策略配置】缺失");
            }
            final Map<String, Object> srcStrategyConfiguration = MapUtils.getMap(values, "source_strategy_configuration");
            if (StringUtils.isBlank(MapUtils.getString(srcStrategyConfiguration, "query_start_time"))) {
                throw new AppException("参数【源端数据源策略配置】中【查询开始时间】缺失");
            }
            if (StringUtils.isBlank(MapUtils.getString(srcStrategyConfiguration, "query_end_time"))) {
                throw new AppException("参数【源端数据源策略配置】中【查询结束时间】缺失");
            }
        }
    }

    /**
     * Validates the target kind and the connection settings that kind needs, then the target
     * strategy type.
     */
    private void checkTargetParameters(RecordSet rs, final Map<String, Object> values) {
        // 目标端数据源类型
        TargetType tgtDatasourceType = TargetType.of(MapUtils.getIntValue(values, "target_type"));
        if (tgtDatasourceType.equals(TargetType.NULL)) {
            throw new AppException("参数【终端数据源类型】缺失或暂不支持");
        }

        // 目标端数据源配置参数
        final Map<String, Object> tgtConfiguration = MapUtils.getMap(values, "target_configuration");
        // A configuration map is required for every target kind, before the kind-specific keys are
        // examined.
        if (MapUtils.isEmpty(tgtConfiguration)) {
            throw new AppException("参数【终端数据源配置】缺失");
        }

        if (tgtDatasourceType.equals(TargetType.SERVER)) {
            // Values are read as strings, so a numeric port such as 22 passes as "22"; only
            // absence or blankness fails.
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
        } else if (tgtDatasourceType.equals(TargetType.OSS)) {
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
            // Any other resolved target kind is rejected, with its name in the message.
            throw new AppException(String.format("暂不支持数据源类型【%s】", tgtDatasourceType));
        }

        // 目标端数据源策略
        if (Objects.isNull(MapUtils.getIntValue(values, "target_strategy_type"))) {
            throw new AppException("参数【终端数据源策略类型】缺失");
        }
    }

}
