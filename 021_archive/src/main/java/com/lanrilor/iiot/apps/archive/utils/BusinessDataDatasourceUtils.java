/*
 * Works out, for one archive task, the source connections and TDengine tables to archive, one
 * business-data row at a time. getDatasourceList loads the task and its business-data rows.
 * parseDatasource turns each row into a map holding url, user, password, database and a list of
 * (super table, sub table) pairs. removeDuplicateDatasource then merges rows that share the same
 * connection and database. The table list comes from one of three lookups chosen by business data
 * type: tag values, aggregation results found through aggregation rules and their rule engines,
 * and alarm history. Each method that opens a Meta destroys it in its own finally block.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.BusinessDataType;
import com.lanrilor.iiot.apps.archive.common.Datasource;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.Tuple;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.common.exception.PowerJobException;

/**
 * description: 基于业务数据维度解析数据源
 */
public class BusinessDataDatasourceUtils implements IDatasourceUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(BusinessDataDatasourceUtils.class);

    /**
     * Task id, used both to find the task row by id and to select its business-data rows by
     * task_id.
     */
    private final String taskId;

    public BusinessDataDatasourceUtils(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Returns one map per distinct connection and database, each with its merged table pairs.
     * Throws DataArchiveException when the task row is absent or the task has no business-data
     * rows. Exceptions from parsing any row propagate unchanged after the Meta is destroyed.
     */
    @Override
    public List<Map<String, Object>> getDatasourceList() throws RuntimeException {
        List<Map<String, Object>> datasourceList = new ArrayList<>();
        // 获取数据归档任务
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            List<Map<String, Object>> taskMapList = taskRs.search(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(taskMapList)) {
                throw new DataArchiveException(String.format("数据归档任务【%s】不存在", taskId));
            }
            // Only the first matching task row is used; it supplies source_type to every
            // parseDatasource call.
            Map<String, Object> taskMap = taskMapList.get(0);

            // 统计任务关联的数据源
            RecordSet bdRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_business_data");
            List<Map<String, Object>> bdList = bdRs.search(Filter.equal("task_id", taskId), Collections.singletonList("*"), 1000000, 0, "");
            if (CollectionUtils.isEmpty(bdList)) {
                throw new DataArchiveException(String.format("数据归档任务【%s】没有配置业务数据", taskId));
            }
            // This yields one map per business-data row, so several rows on the same default
            // database produce duplicates, which are merged next.
            for (Map<String, Object> bd : bdList) {
                datasourceList.add(parseDatasource(taskMap, bd));
            }
            // 移除重复的数据源，合并重复数据源下的多个数据表
            datasourceList = removeDuplicateDatasource(datasourceList);

            return datasourceList;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 移除重复的数据源，合并重复数据源下的多个数据表
     *
     * @param datasourceList 数据源列表
     * @return 不包含重复数据源的数据源列表
     */
    private List<Map<String, Object>> removeDuplicateDatasource(List<Map<String, Object>> datasourceList) {
        // Rows are merged on a Datasource key built from url, user, password and database. For
        // example, two rows for the same database with tables {A,B} and {B,C} end as one row
        // holding A, B and C. Output order follows HashMap iteration, not input order, and table
        // order inside a row is lost because the tables pass through a HashSet.
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<Datasource, Object> dSource = new HashMap<>();
        for (Map<String, Object> datasource : datasourceList) {
            String dsUrl = MapUtils.getString(datasource, "url");
            String dsUser = MapUtils.getString(datasource, "user");
            String dsPassword = MapUtils.getString(datasource, "password");
            String dsDatabase = MapUtils.getString(datasource, "database");
            List<Tuple<String, String>> dsTableList = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");

            Datasource key = new Datasource(dsUrl, dsUser, dsPassword, dsDatabase);
            // On a repeated key the stored list and the new list are unioned into a fresh list
            // rather than appended, so a table pair present in both is kept once.
            if (dSource.containsKey(key)) {
                List<Tuple<String, String>> tables = (List<Tuple<String, String>>) MapUtils.getObject(dSource, key);
                Set<Tuple<String, String>> tableSet = new HashSet<>(tables);
                tableSet.addAll(dsTableList);
                dSource.put(key, new ArrayList<>(tableSet));
            } else {
                Set<Tuple<String, String>> tableSet = new HashSet<>(dsTableList);
                dSource.put(key, new ArrayList<>(tableSet));
            }
        }

        for (Map.Entry<Datasource, Object> entry : dSource.entrySet()) {
            Datasource key = entry.getKey();
            // Each output row is an anonymous HashMap subclass filled in an instance initializer,
            // with the same five keys that parseDatasource writes.
            rows.add(new HashMap<String, Object>() {
                {
                    put("url", key.getUrl());
                    put("user", key.getUser());
                    put("password", key.getPassword());
                    put("database", key.getDatabase());
                    put("tables", entry.getValue());
                }
            });
        }
        return rows;
    }

    /**
     * 解析数据源
     *
     * @param task 归档任务
     * @param bd   归档业务数据
     * @return 数据源
     */
    private Map<String, Object> parseDatasource(Map<String, Object> task, Map<String, Object> bd) throws PowerJobException {
        // Builds one datasource map from a business-data row. Connection settings come from the
        // system default database of the task's source type; the database name and the tables
        // depend on business_data_type.
        Map<String, Object> datasource = new HashMap<>();
        // 解析数据源链接信息
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            String thingModelId = MapUtils.getString(bd, "thing_model_id");
            String thingEntityId = MapUtils.getString(bd, "thing_entity_id");
            // business_data_type and source_type are read with getIntValue, so a missing value
            // becomes 0 before the enum lookup.
            BusinessDataType bdType = BusinessDataType.of(MapUtils.getIntValue(bd, "business_data_type"));
            // 源端数据源配置
            SourceType srcType = SourceType.of(MapUtils.getIntValue(task, "source_type"));
            // Only TDengine sources are accepted; any other source type stops the whole task with
            // DataArchiveException.
            if (!srcType.equals(SourceType.TDENGINE)) {
                throw new DataArchiveException(String.format("系统暂不支持源端数据源类型:【%s】", srcType.getL1()));
            }
            // Looks up the default database config: a system database, not deleted, whose type
            // equals srcType.getL2(). Only the first match is used.
            List<Map<String, Object>> dbList = CommonUtils.getRecordSetByModelName(meta, "iiot_db_config")
                    .search(Filter.AND(Filter.equal("is_sys_db", "1"), Filter.equal("is_delete", "0"), Filter.equal("type", srcType.getL2())),
                            Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(dbList)) {
                throw new DataArchiveException(String.format("系统【数据库管理】模块没有配置【%s】类型默认数据库", srcType.getL2()));
            }
            Map<String, Object> db = dbList.get(0);
            datasource.put("url", MapUtils.getString(db, "url"));
            // The config column is username but the map key is user, which is the key
            // removeDuplicateDatasource and the table lookups read.
            datasource.put("user", MapUtils.getString(db, "username"));
            datasource.put("password", MapUtils.getString(db, "password"));
            switch (bdType) {
                case HISTORY_TAG_VALUE:
                    // database must be set before the lookup, because the lookup reads it back
                    // from this same map.
                    datasource.put("database", MapUtils.getString(db, "database"));
                    List<Tuple<String, String>> tagValueTableList = getTagValueTableListByEntityId(datasource, thingEntityId);
                    datasource.put("tables", tagValueTableList);
                    break;
                case HISTORY_AGG_VALUE:
                    datasource.put("database", MapUtils.getString(db, "database"));
                    List<Tuple<String, String>> aggValueTableList = getAggregationTableListByEntityId(datasource, thingModelId, thingEntityId);
                    datasource.put("tables", aggValueTableList);
                    break;
                case HISTORY_ALM_VALUE:
                    // Alarm history always uses the fixed database sie_alarm instead of the
                    // configured one, so alarm rows form their own merge key.
                    datasource.put("database", "sie_alarm");
                    List<Tuple<String, String>> almValueTableList = getAlmTableListByEntityId(datasource, thingEntityId);
                    datasource.put("tables", almValueTableList);
                    break;
                // Other business data types leave database and tables unset.
                default:
                    break;
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }

        return datasource;
    }

    /**
     * 获取归档的TagValue表名
     *
     * @param datasource    数据源
     * @param thingEntityId 实体ID
     * @return 归档TagValue表名
     */
    public List<Tuple<String, String>> getTagValueTableListByEntityId(Map<String, Object> datasource, String thingEntityId) {
        // Collects the sub-tables of the four tag-value super tables, in the order boolean,
        // double, int, string, whose names match <type>_<entityId>_%. For example, entity 42 gives
        // boolean_42_%, double_42_% and so on. Each hit is stored as (super table, sub table). Any
        // failure discards the partial list and is rethrown as DataArchiveException naming the
        // database.
        List<Tuple<String, String>> tableList = new ArrayList<>();
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");
        try {
            // 获取boolean类型的数据表
            String bTabNameLike = "boolean_" + thingEntityId + "_%";
            List<String> bTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_boolean", bTabNameLike);
            if (CollectionUtils.isNotEmpty(bTables)) {
                for (String bTable : bTables) {
                    tableList.add(new Tuple<>("device_tag_value_boolean", bTable));
                }
            }
            // 获取double类型的数据表
            String dTabNameLike = "double_" + thingEntityId + "_%";
            List<String> dTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_double", dTabNameLike);
            if (CollectionUtils.isNotEmpty(dTables)) {
                for (String dTable : dTables) {
                    tableList.add(new Tuple<>("device_tag_value_double", dTable));
                }
            }
            // 获取int类型的数据表
            String iTabNameLike = "int_" + thingEntityId + "_%";
            List<String> iTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_int", iTabNameLike);
            if (CollectionUtils.isNotEmpty(iTables)) {
                for (String iTable : iTables) {
                    tableList.add(new Tuple<>("device_tag_value_int", iTable));
                }
            }
            // 获取string类型的数据表
            String sTabNameLike = "string_" + thingEntityId + "_%";
            List<String> sTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_string", sTabNameLike);
            if (CollectionUtils.isNotEmpty(sTables)) {
                for (String sTable : sTables) {
                    tableList.add(new Tuple<>("device_tag_value_string", sTable));
                }
            }
        } catch (Exception e) {
            LOGGER.error("获取数据库【{}】里【TagValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【TagValue】表列表失败", dsDatabase), e);
        }
        return tableList;
    }

    /**
     * 获取归档的AggValue表名
     *
     * @param datasource    数据源
     * @param thingModelId  模型ID
     * @param thingEntityId 实体ID
     * @return 归档AggValue表名
     */
    public List<Tuple<String, String>> getAggregationTableListByEntityId(Map<String, Object> datasource, String thingModelId, String thingEntityId) {
        // Finds the aggregation rules for the model and entity pair, then reads each rule's rule
        // engine. Only rules whose engine has dest_store.dest_source equal to tdengine contribute
        // tables. Returns an empty list when no rule matches.
        List<Tuple<String, String>> tableList = new ArrayList<>();
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet aggRuleRs = CommonUtils.getRecordSetByModelName(meta, "iiot_aggregation_rule");
            List<Map<String, Object>> aggRuleList = aggRuleRs.search(Filter.AND(Filter.equal("model_id", thingModelId), Filter.equal("entity_id", thingEntityId)),
                    Arrays.asList("model_id", "entity_id", "rule_engine_id", "agg_dest_table"), 1000000, 0, "");
            if (CollectionUtils.isNotEmpty(aggRuleList)) {
                RecordSet ruleEngineRs = CommonUtils.getRecordSetByModelName(meta, "iiot_ruleengine");
                for (Map<String, Object> aggRule : aggRuleList) {
                    List<Map<String, Object>> ruleEngineList = ruleEngineRs.search(
                            Filter.equal("id", MapUtils.getString(aggRule, "rule_engine_id")),
                            Arrays.asList("id", "name", "dest_store"),
                            10000,
                            0,
                            "");
                    if (CollectionUtils.isNotEmpty(ruleEngineList)) {
                        // Only the first rule engine row with the rule's id is read.
                        Map<String, Object> ruleEngine = ruleEngineList.get(0);
                        // This inner catch covers both the dest_store read and the sub-table
                        // lookup, so a failure on one rule is logged and the loop moves on to the
                        // next rule instead of failing the task.
                        try {
                            String destSource = MapUtils.getString(MapUtils.getMap(ruleEngine, "dest_store"), "dest_source");
                            if (StringUtils.isNotBlank(destSource) && destSource.equals("tdengine")) {
                                // The super table name is iiot_ plus agg_dest_table. For example,
                                // agg_dest_table hour_avg gives super table iiot_hour_avg and name
                                // pattern iiot_hour_avg_%.
                                String stable = "iiot_" + MapUtils.getString(aggRule, "agg_dest_table");
                                String aTabNameLike = stable + "_%";
                                List<String> aTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, stable, aTabNameLike);
                                if (CollectionUtils.isNotEmpty(aTables)) {
                                    for (String aTable : aTables) {
                                        tableList.add(new Tuple<>(stable, aTable));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.error("从表【iiot_ruleengine】解析字段【dest_store.dest_source】失败，详情:\n", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the per-rule block, such as the rule or rule engine queries, are
            // logged and rethrown as DataArchiveException; the Meta is destroyed either way.
            LOGGER.error("获取数据库【{}】里【AggValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【AggValue】表列表失败", dsDatabase), e);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
        return tableList;
    }

    /**
     * 获取归档的AlmValue表名
     *
     * @param datasource    数据源
     * @param thingEntityId 实体ID
     * @return 归档AlmValue表名
     */
    public List<Tuple<String, String>> getAlmTableListByEntityId(Map<String, Object> datasource, String thingEntityId) {
        // Collects the sub-tables of super table iiot_alarm_history whose names match
        // sub_%_<entityId>_%; for example, entity 42 gives sub_%_42_%. The database comes from the
        // map, which parseDatasource sets to sie_alarm for this case.
        List<Tuple<String, String>> tableList = new ArrayList<>();
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");
        try {
            // 获取alarm_history类型的数据表
            String aTabNameLike = "sub_%_" + thingEntityId + "_%";
            List<String> aTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "iiot_alarm_history", aTabNameLike);
            if (CollectionUtils.isNotEmpty(aTables)) {
                for (String sTable : aTables) {
                    tableList.add(new Tuple<>("iiot_alarm_history", sTable));
                }
            }
        } catch (Exception e) {
            LOGGER.error("获取数据库【{}】里【AlmValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【AlmValue】表列表失败", dsDatabase), e);
        }
        return tableList;
    }
}
