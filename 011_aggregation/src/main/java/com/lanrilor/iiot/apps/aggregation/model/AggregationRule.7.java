package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.aggregation.common.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.aggregation.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule names allow only CJK ideographs, letters, digits and underscore, up to 128 characters.
 */
@Model(name = "iiot_aggregation_rule", displayName = "聚合规则",
        displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Buss)

public class AggregationRule extends BaseModel<AggregationRule> {

    private static final Logger logger = LoggerFactory.getLogger(AggregationRule.class);

    @Property(displayName = "规则名称", dataType = DataType.STRING, length = 128, toolTips = "请输入规则名称", displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    /**
     * dest_store is not stored on this model (store = false); it is kept in the rule-engine record
     * and passed to the data-model init calls.
     */
    @Property(displayName = "目标存储", dataType = DataType.MAP, store = false)
    private Map dest_store;

    /**
     * 规则引擎: 根据聚合规则, 获得规则引擎数据
     */
    private Map<String, Object> getCreateAggRuleEngineMap(RecordSet rs, Map<String, Object> aggRuleData) {
        String programId = this.getProgramId(aggRuleData);
        // 规则引擎数据
        Map<String, Object> ruleEngineMap = new HashMap<>();
        ruleEngineMap.put("source", "aggregation");
        ruleEngineMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
        ruleEngineMap.put("mode", EnumRuleEngineMode.HIGH_CODE.getCode());
        ruleEngineMap.put("exec_strategy", aggRuleData.get("exec_strategy"));
        ruleEngineMap.put("dest_store", aggRuleData.get("dest_store"));
        ruleEngineMap.put("execution_mode", "3");
        // The engine name is the rule name with a fixed prefix, so a null rule name gives a name
        // ending in "null".
        ruleEngineMap.put("name", "规则引擎" + aggRuleData.get("name"));
        ruleEngineMap.put("execution_end", "1");
        ruleEngineMap.put("trigger_type", "timer");
        ruleEngineMap.put("main_program", "2");
        // The rule-engine record reuses the program id, so later saves find and update the same
        // record instead of adding a new one.
        ruleEngineMap.put("id", programId);

        // cron
        Map execStrategyMap = (Map) aggRuleData.get("exec_strategy");
        // A null exec_strategy, or any exec_time_rule other than "cron", keeps execution_mode "3";
        // a "cron" rule switches it to "4".
        if (!Objects.isNull(execStrategyMap) &&
                "cron".equals(execStrategyMap.get("exec_time_rule"))) {
            String cronStr = (String) execStrategyMap.get("cron");
            // A cron rule with a missing or blank expression aborts the whole create or update
            // with an AppException.
            if (StringUtils.isBlank(cronStr)) {
                throw new AppException("Cron表达式不能为空");
            }
            ruleEngineMap.put("execution_mode", "4");
            ruleEngineMap.put("cron", execStrategyMap.get("cron"));
        }

        // add main_program_script
        List<Map<String, Object>> ruleEngineProgramParams = this.getRuleEngineProgramParams(
                Arrays.asList(programId)
        );
        ruleEngineMap.put("main_program_script", ruleEngineProgramParams);
        // Every create or update re-enables the rule engine, whatever state it had before.
        ruleEngineMap.put("is_enable", true);
        return ruleEngineMap;
    }

    /**
     * 创建聚合规则-规则引擎的高代码脚本
     *
     * @return programId
     */
    private String createAggRuleEngine(RecordSet rs, Map<String, Object> aggRuleData) {
        String programId = this.getProgramId(aggRuleData);
        // 规则引擎数据
        Map<String, Object> ruleEngineMap = this.getCreateAggRuleEngineMap(rs, aggRuleData);
        // 创建/更新规则引擎
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine")
                .search(Filter.equal("id", programId), Arrays.asList("id"), 1, 0, null);
        // When the search finds an existing id the record is updated in place; otherwise a new one
        // is created, so the create-or-update never duplicates a programId.
        if (ruleEngineList != null && ruleEngineList.size() > 0) {
            rs.getMeta().get("iiot_ruleengine").browse(programId).update(ruleEngineMap);
        } else {
            rs.getMeta().get("iiot_ruleengine").create(ruleEngineMap);
        }
        return programId;
    }

    /**
     * 将 entity_id / is_extended_type 的检索条件转换成 "为null | 为空值" 的 | 语句
     */
    private Filter transferFilterEntityId(Filter filter) {
        if (filter == null) {
            return filter;
        }
        // A new Filter is built so the caller's filter is not changed.
        Filter filterCopy = new Filter();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                // 如果不是FilterOp 直接添加
                filterCopy.add(filterOp);
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = (String) child.field;
            // Any entity_id condition, whatever its operator or value, is replaced by "entity_id
            // is null OR entity_id = ''". The original value is dropped.
            if ("entity_id".equals(field)) {
                filterCopy.add("|");
                Filter.FilterOp filterOpNull = new Filter.FilterOp(field, "is", null);
                filterCopy.add(filterOpNull);
                Filter.FilterOp filterOpEmpty = new Filter.FilterOp(field, "=", "");
                filterCopy.add(filterOpEmpty);
            } else if ("is_extended_type".equals(field)) {
                // The prefix "|" joins the two following ops, so is_extended_type matches when it
                // is null or false.
                filterCopy.add("|");
                Filter.FilterOp filterOpNull = new Filter.FilterOp(field, "is", null);
                filterCopy.add(filterOpNull);
                Filter.FilterOp filterOpEmpty = new Filter.FilterOp(field, "=", false);
                filterCopy.add(filterOpEmpty);
            } else {
                filterCopy.add(child);
            }
        }
        return filterCopy;

    }

    public String getDataModelName(RecordSet rs, Object destStoreObj) {
        if (destStoreObj == null) {
            return null;
        }

        Map<String, Object> destStoreMap = null;
        Object o;
        // dest_store may arrive as a Map or as a JSON string; the string form is parsed with
        // fastjson before lookup.
        if (destStoreObj instanceof Map) {
            o = (Map) destStoreObj;
        } else {
            o = JSONObject.parseObject(destStoreObj.toString());
        }
        // An unknown or missing dest_source returns null, as does a null dest_store.
        if ("tdengine".equals(((Map) o).get("dest_source"))) {
            return "iiot_tdengine_data_model";
        }
        if ("influxdb".equals(((Map) o).get("dest_source"))) {
            return "iiot_influxdb_data_model";
        }
        if ("mysql".equals(((Map) o).get("dest_source"))) {
            return "iiot_mysql_data_model";
        }
        if ("oracle".equals(((Map) o).get("dest_source"))) {
            return "iiot_oracle_data_model";
        }
        if ("gaussdb".equals(((Map) o).get("dest_source"))) {
            return "iiot_gaussdb_data_model";
        }
        if ("postgresql".equals(((Map) o).get("dest_source"))) {
            return "iiot_postgresql_data_model";
        }
        if ("oceanbase".equals(((Map) o).get("dest_source"))) {
            return "iiot_oceanbase_data_model";
        }

        // For "other" the model is chosen by dest_data_type. Tdengine and influxdb have no "other"
        // mapping and give null.
        if ("other".equals(((Map) o).get("dest_source"))) {
            if ("mysql".equals(((Map) o).get("dest_data_type"))) {
                return "iiot_mysql_data_model";
            }
            if ("oracle".equals(((Map) o).get("dest_data_type"))) {
                return "iiot_oracle_data_model";
            }
            if ("gaussdb".equals(((Map) o).get("dest_data_type"))) {
                return "iiot_gaussdb_data_model";
            }
            if ("postgresql".equals(((Map) o).get("dest_data_type"))) {
                return "iiot_postgresql_data_model";
            }
            if ("oceanbase".equals(((Map) o).get("dest_data_type"))) {
                return "iiot_oceanbase_data_model";
            }
        }
        return null;
    }


    private void initTdEngineDefault(RecordSet rs, String aggRuleId, Map<String, Object> values) {
        // Only rows that are both of type iiot_tdengine and marked is_sys_db "1" are used, and the
        // search stops at the first match.
        List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("type", "iiot_tdengine")
                        .and(Filter.equal("is_sys_db", "1")),
                Arrays.asList("*"),
                1,
                0,
                ""
        );
        // With no system tdengine config the rule is left without a destination table; only an
        // error is logged and nothing is thrown.
        if (CollectionUtils.isEmpty(dbValuesList)) {
            logger.error("找不到tdengine的配置，无法对聚合的数据模型进行初始化");
            return;
        }
        Map<String, Object> dbValues = dbValuesList.get(0);
        // The first config row is read repeatedly; it is the same map as dbValues.
        String url = MapUtils.getString(dbValuesList.get(0), "url");
        String database = MapUtils.getString(dbValuesList.get(0), "database");
        String username = MapUtils.getString(dbValuesList.get(0), "username");
        String password = MapUtils.getString(dbValuesList.get(0), "password");

        // The physical table is always prefixed with "iiot_", so agg_dest_table "line1" becomes
        // "iiot_line1".
        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");

        // 初始化数据模型参数
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("url", url);
        connectInfo.put("database", database);
        connectInfo.put("username", username);
        connectInfo.put("password", password);
        connectInfo.put("connect_type", dbValues.get("connect_type"));
        connectInfo.put("ip", dbValues.get("ip"));
        connectInfo.put("port", dbValues.get("port"));
        connectInfo.put("id", aggRuleId);
        connectInfo.put("table_name", tableName);
        connectInfo.put("agg_mode", values.get("agg_mode"));

        // tag字段
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        if ("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);

        // Field definitions come from getCreateTableData for every backend, so only the tags and
        // connection differ between initialisers.
        Map<String, Object> tableFields = this.getCreateTableData(rs, values);

        connectInfo.put("table_fields", tableFields);

        // 初始化汇聚点表
        rs.getMeta().get("iiot_tdengine_data_model").call("init", connectInfo);
    }


    private void initInfluxDBDefault(RecordSet rs, String aggRuleId, Map<String, Object> values) {
        // Influxdb picks the first iiot_influxdb config with no system-db filter and reads only
        // url, database, username and password, so connect_type, ip and port are never sent.
        List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("type", "iiot_influxdb"),
                Arrays.asList("url", "database", "username", "password"),
                1,
                0,
                ""
        );
        // Unlike the tdengine path, this failure is also written to the key log with the rule id.
        if (CollectionUtils.isEmpty(dbValuesList)) {
            logger.error("找不到influxdb的配置，无法对聚合的数据模型进行初始化");
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "设备服务-->聚合规则 初始化异常，找不到influxdb的配置， 规则id" + aggRuleId);
            return;
        }
        String url = MapUtils.getString(dbValuesList.get(0), "url");
        String database = MapUtils.getString(dbValuesList.get(0), "database");
        String username = MapUtils.getString(dbValuesList.get(0), "username");
        String password = MapUtils.getString(dbValuesList.get(0), "password");

        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");

        // 初始化数据模型参数
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("url", url);
        connectInfo.put("database", database);
        connectInfo.put("username", username);
        connectInfo.put("password", password);
        connectInfo.put("id", aggRuleId);
        connectInfo.put("table_name", tableName);
        connectInfo.put("agg_mode", values.get("agg_mode"));

        // tag字段
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        if ("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);

        Map<String, Object> tableFields = this.getCreateTableData(rs, values);

        connectInfo.put("table_fields", tableFields);

        // 初始化汇聚点表
        rs.getMeta().get("iiot_influxdb_data_model").call("init", connectInfo);
    }


    private void initMysqlDefault(RecordSet rs, Boolean isDefaultMysql, String aggRuleId, Map<String, Object> values) {
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);

        // Unboxing isDefaultMysql throws NullPointerException when it is null; callers must pass
        // true or false.
        if (isDefaultMysql) {
            // 选择默认数据库时，用默认数据库的数据源
            Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");

            // A missing dbcp map or url yields "", so the contains check below rejects it and the
            // method returns before any table is initialised.
            String url = MapUtils.getString(dbcpProperty, "url", "");
            // dbcpProperty为空时, 忽略,不做处理
            if (!url.contains("mysql")) {
                logger.error("当前数据库不是mysql, 没法做数据的初始化");
                return;
            }

            String username = MapUtils.getString(dbcpProperty, "username", "");
            String password = MapUtils.getString(dbcpProperty, "password", "");

            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);
            connectInfo.put("connect_type", "jdbc");

        } else {
            // 选择自定义数据库时,使用填写的数据源
            Map<String, Object> dest_store = (Map<String, Object>) values.get("dest_store");

            // With a custom store the connection fields, including any connect_type, come only
            // from dest_store; nothing here sets "jdbc" for this path.
            Map<String, Object> connectInfoByStore = this.getMysqlConnectInfo(dest_store);
            connectInfo.putAll(connectInfoByStore);

        }

        // A missing agg_dest_table is concatenated as text, giving the table name "iiotnull"; for
        // example "temp_avg" becomes "iiot_temp_avg".
        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        connectInfo.put("table_name", tableName);

        connectInfo.put("agg_mode", values.get("agg_mode"));

        // tag字段
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        // Relational targets add "time" as a DateTime tag, while the tdengine and influxdb
        // initialisers leave it out.
        tagMap.put("time", "DateTime");
        // Only the "sequence" aggregation mode adds custom_property_id as a tag; every other mode,
        // including null, tags by entity_id alone.
        if ("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);

        Map<String, Object> tableFields = this.getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);

        // 初始化汇聚点表
        rs.getMeta().get("iiot_mysql_data_model").call("init", connectInfo);

    }


    private void initOceanBaseDefault(RecordSet rs, Boolean isDefaultOceanBase, String aggRuleId, Map<String, Object> values) {
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);

        if (isDefaultOceanBase) {
            // 选择默认数据库时，用默认数据库的数据源
            Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");

            String url = MapUtils.getString(dbcpProperty, "url", "");
            // dbcpProperty为空时, 忽略,不做处理
            if (!url.contains("oceanbase")) {
                logger.error("当前数据库不是oceanbase, 没法做数据的初始化");
                return;
            }

            String username = MapUtils.getString(dbcpProperty, "username", "");
            String password = MapUtils.getString(dbcpProperty, "password", "");

            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);
            connectInfo.put("connect_type", "jdbc");

        } else {
            // 选择自定义数据库时,使用填写的数据源
            Map<String, Object> dest_store = (Map<String, Object>) values.get("dest_store");

            Map<String, Object> connectInfoByStore = this.getOceanBaseConnectInfo(dest_store);
            connectInfo.putAll(connectInfoByStore);

        }

        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        connectInfo.put("table_name", tableName);

        connectInfo.put("agg_mode", values.get("agg_mode"));

        // tag字段
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        tagMap.put("time", "DateTime");
        if ("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);

        Map<String, Object> tableFields = this.getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);

        // 初始化汇聚点表
        rs.getMeta().get("iiot_oceanbase_data_model").call("init", connectInfo);
    }


    private void initOracleDefault(RecordSet rs, Boolean isDefaultOracle, String aggRuleId, Map<String, Object> values) {
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);

        if (isDefaultOracle) {
            // 选择默认数据库时，用默认数据库的数据源
            Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");

            String url = MapUtils.getString(dbcpProperty, "url", "");
            // dbcpProperty为空时, 忽略,不做处理
            if (!url.contains("oracle")) {
                logger.error("当前数据库不是oracle, 没法做数据的初始化");
                return;
            }

            String username = MapUtils.getString(dbcpProperty, "username", "");
            String password = MapUtils.getString(dbcpProperty, "password", "");

            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);
            connectInfo.put("connect_type", "jdbc");

        } else {
            // 选择自定义数据库时,使用填写的数据源
            Map<String, Object> dest_store = (Map<String, Object>) values.get("dest_store");

            Map<String, Object> connectInfoByStore = this.getOracleConnectInfo(dest_store);
            connectInfo.putAll(connectInfoByStore);

        }

        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        connectInfo.put("table_name", tableName);

        connectInfo.put("agg_mode", values.get("agg_mode"));

        // tag字段
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        tagMap.put("time", "DateTime");
        if ("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);

        Map<String, Object> tableFields = this.getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);

        // 初始化汇聚点表
        rs.getMeta().get("iiot_oracle_data_model").call("init", connectInfo);
    }


    private void initGaussdbDefault(RecordSet rs, Boolean isDefaultGaussdb, String aggRuleId, Map<String, Object> values) {
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);

        if (isDefaultGaussdb) {
            // 选择默认数据库时，用默认数据库的数据源
            Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");

            String url = MapUtils.getString(dbcpProperty, "url", "");
            // dbcpProperty为空时, 忽略,不做处理
            if (!url.contains("gaussdb")) {
                logger.error("当前数据库不是gaussdb, 没法做数据的初始化");
                return;
            }

            String username = MapUtils.getString(dbcpProperty, "username", "");
            String password = MapUtils.getString(dbcpProperty, "password", "");

            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);

        } else {
            // 选择自定义数据库时,使用填写的数据源
            Map<String, Object> dest_store = (Map<String, Object>) values.get("dest_store");

            Map<String, Object> connectInfoByStore = this.getGaussdbConnectInfo(dest_store);
            connectInfo.putAll(connectInfoByStore);

        }

        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        connectInfo.put("table_name", tableName);

        connectInfo.put("agg_mode", values.get("agg_mode"));

        // tag字段
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        tagMap.put("time", "DateTime");
        if ("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);

        Map<String, Object> tableFields = this.getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);

        // 初始化汇聚点表
        rs.getMeta().get("iiot_gaussdb_data_model").call("init", connectInfo);
    }


    private void initPostgresqlDefault(RecordSet rs, Boolean isDefaultPostgresql, String aggRuleId, Map<String, Object> values) {
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);

        if (isDefaultPostgresql) {
            // 选择默认数据库时，用默认数据库的数据源
            Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");

            String url = MapUtils.getString(dbcpProperty, "url", "");
            // dbcpProperty为空时, 忽略,不做处理
            if (!url.contains("postgresql")) {
                logger.error("当前数据库不是postgresql, 没法做数据的初始化");
                return;
            }

            String username = MapUtils.getString(dbcpProperty, "username", "");
            String password = MapUtils.getString(dbcpProperty, "password", "");

            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);
            connectInfo.put("connect_type", "jdbc");

        } else {
            // 选择自定义数据库时,使用填写的数据源
            Map<String, Object> dest_store = (Map<String, Object>) values.get("dest_store");

            Map<String, Object> connectInfoByStore = this.getPostgresqlConnectInfo(dest_store);
            connectInfo.putAll(connectInfoByStore);

        }

        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        connectInfo.put("table_name", tableName);

        connectInfo.put("agg_mode", values.get("agg_mode"));

        // tag字段
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        tagMap.put("time", "DateTime");
        if ("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);

        Map<String, Object> tableFields = this.getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);

        // 初始化汇聚点表数据
        rs.getMeta().get("iiot_postgresql_data_model").call("init", connectInfo);
    }

}
