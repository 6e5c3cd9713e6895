/*
 * Builds the list of source connections and tables that one data-archive task must archive.
 * getDatasourceList loads the task and its business-data rows and passes each row to
 * parseDatasource. That method handles only a TDengine source type: it reads the default system
 * database config and, by business data type, collects (super table, sub-table) tuples through the
 * three table-lookup helpers. The per-row maps are then merged by removeDuplicateDatasource, so
 * each connection appears once with the union of its tables. Every method that creates a Meta
 * destroys it in a finally block, even when a lookup throws.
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
 * @description: 业务数据数据源工具
 */
public class BusinessDataDatasourceUtils implements IDatasourceUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(BusinessDataDatasourceUtils.class);

    /*
     * 数据归档任务ID
     */
    private final String taskId;

    /**
     * The task id is the only state, and both searches in getDatasourceList filter on it.
     */
    public BusinessDataDatasourceUtils(String taskId) {
        this.taskId = taskId;
    }


    /**
     * Returns one map per distinct connection, with keys url, user, password, database and tables,
     * where tables is a list of (super table, sub-table) tuples. Throws DataArchiveException when
     * the task is missing or has no business data, and any exception from parseDatasource aborts
     * the whole list.
     */
    @Override
    public List<Map<String, Object>> getDatasourceList() throws RuntimeException {
        List<Map<String, Object>> datasourceList = new ArrayList<>();

        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();

            // 获取数据归档任务
            RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            // Only the first matching task row is used; its source_type picks the database kind
            // for every business-data row.
            List<Map<String, Object>> taskList = taskRs.search(Filter.equal("id", taskId), Collections.singletonList("*"), 1000, 0, "");
            if (CollectionUtils.isEmpty(taskList)) {
                throw new DataArchiveException(String.format("数据归档任务【%s】不存在", taskId));
            }
            Map<String, Object> task = taskList.get(0);

            // 获取业务数据
            RecordSet bdRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_business_data");
            // Up to 1,000,000 configured rows are read, and each may trigger several TDengine
            // queries and its own Meta in parseDatasource.
            List<Map<String, Object>> bdList = bdRs.search(Filter.equal("task_id", taskId), Collections.singletonList("*"), 1000000, 0, "");
            if (CollectionUtils.isEmpty(bdList)) {
                throw new DataArchiveException(String.format("数据归档任务【%s】没有配置业务数据", taskId));
            }
            for (Map<String, Object> bd : bdList) {
                datasourceList.add(parseDatasource(task, bd));
            }

            // 去重
            datasourceList = removeDuplicateDatasource(datasourceList);

            return datasourceList;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 去重
     *
     * @param datasourceList List<datasource>
     * @return List<datasource>
     */
    private List<Map<String, Object>> removeDuplicateDatasource(List<Map<String, Object>> datasourceList) {
        // Rows are grouped by a Datasource key built from url, user, password and database, so
        // equality of that key decides which rows merge. Table lists are joined through a HashSet.
        // For example, rows with tables [(A,a1)] and [(A,a1),(A,a2)] on the same connection give
        // one row with a1 and a2 once each. Neither table order nor row order is kept.
        List<Map<String, Object>> rows = new ArrayList<>();

        Map<Datasource, Object> dSource = new HashMap<>();
        for (Map<String, Object> datasource : datasourceList) {
            String dsUrl = MapUtils.getString(datasource, "url");
            String dsUser = MapUtils.getString(datasource, "user");
            String dsPassword = MapUtils.getString(datasource, "password");
            String dsDatabase = MapUtils.getString(datasource, "database");
            List<Tuple<String, String>> dsTableList = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");

            Datasource key = new Datasource(dsUrl, dsUser, dsPassword, dsDatabase);
            if (dSource.containsKey(key)) {
                // Reads back the list stored for this key by an earlier row, so the union grows as
                // rows arrive.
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
            // Rebuilds the same key set that getDatasourceList callers read, with the merged table
            // list as the tables value.
            rows.add(new HashMap<String, Object>() {{
                put("url", key.getUrl());
                put("user", key.getUser());
                put("password", key.getPassword());
                put("database", key.getDatabase());
                put("tables", entry.getValue());
            }});
        }

        return rows;
    }

    /**
     * 解析归档数据源参数
     *
     * @param task 归档任务
     * @param bd   归档数据
     * @return 数据源参数
     */
    private Map<String, Object> parseDatasource(Map<String, Object> task, Map<String, Object> bd) throws PowerJobException {
        // Builds the connection map for one business-data row. The Meta opened here is separate
        // from the caller's and is destroyed before returning.
        Map<String, Object> datasource = new HashMap<>();

        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();

            // model id
            String thingModelId = MapUtils.getString(bd, "thing_model_id");
            // entity id
            String thingEntityId = MapUtils.getString(bd, "thing_entity_id");
            // 业务数据类型
            BusinessDataType bdType = BusinessDataType.of(MapUtils.getIntValue(bd, "business_data_type"));
            // 源端数据源类型
            SourceType srcType = SourceType.of(MapUtils.getIntValue(task, "source_type"));

            // Any source type other than TDENGINE reaches the default branch and throws, so only
            // TDengine sources produce a datasource.
            switch (srcType) {
                case TDENGINE:
                    // Takes the first system database config that is not deleted and whose type
                    // equals the source type's L2 value, with the search capped at one row.
                    List<Map<String, Object>> dbList = CommonUtils.getRecordSetByModelName(meta, "iiot_db_config").search(
                            Filter.AND(Filter.equal("is_sys_db", "1"), Filter.equal("is_delete", "0"), Filter.equal("type", srcType.getL2())),
                            Collections.singletonList("*"), 1, 0, ""
                    );
                    if (CollectionUtils.isEmpty(dbList)) {
                        throw new DataArchiveException(String.format("系统【数据库管理】模块没有配置【%s】类型默认数据库", srcType.getL2()));
                    }
                    Map<String, Object> db = dbList.get(0);
                    datasource.put("url", MapUtils.getString(db, "url"));
                    datasource.put("user", MapUtils.getString(db, "username"));
                    datasource.put("password", MapUtils.getString(db, "password"));

                    // The url, user and password are already in the map at this point; each case
                    // must also put database before its helper runs, because the helpers read all
                    // four connection values from this map.
                    switch (bdType) {
                        case HISTORY_TAG_VALUE:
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
                            // Alarm history is always read from the fixed database sie_alarm on
                            // the same connection, not from the database in the config row.
                            datasource.put("database", "sie_alarm");
                            List<Tuple<String, String>> almValueTableList = getAlmTableListByEntityId(datasource, thingEntityId);
                            datasource.put("tables", almValueTableList);
                            break;
                    }

                    // Builds a readable table list for the log. For tables (s1,t1) and (s2,t2) the
                    // text is "[(s1, t1), (s2, t2), " before trimming and "[(s1, t1), (s2, t2)]"
                    // after. An empty list skips the trim and logs "[]".
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    List<Tuple<String, String>> tuples = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");
                    for (Tuple<String, String> tuple : tuples) {
                        sb.append("(").append(tuple.getItem1()).append(", ").append(tuple.getItem2()).append(")").append(", ");
                    }
                    if (CollectionUtils.isNotEmpty(tuples)) {
                        sb.setLength(sb.length() - 2);
                    }
                    sb.append("]");
                    LOGGER.info("模型【{}】实体【{}】业务数据【{}】相应的数据表：【{}】", thingModelId, thingEntityId, bdType.getV(), sb);

                    break;
                default:
                    throw new DataArchiveException(String.format("系统暂不支持源端数据源类型:【%s】", srcType.getL1()));
            }

        } finally {
            CommonUtils.destroyMeta(meta);
        }

        return datasource;
    }

    /**
     * 根据实体ID获取TagValue表列表
     */
    private List<Tuple<String, String>> getTagValueTableListByEntityId(Map<String, Object> datasource, String thingEntityId) {
        // Searches four tag-value super tables in a fixed order (boolean, double, int, string) and
        // returns their sub-tables for the entity, all in one list tagged with their super table
        // name.
        List<Tuple<String, String>> tableList = new ArrayList<>();

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");

        try {
            // The sub-table name pattern is the type prefix, the entity id and an underscore,
            // followed by a wildcard.
            String bTabNameLike = "boolean_" + thingEntityId + "_%";
            List<String> bTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_boolean", bTabNameLike);
            if (CollectionUtils.isNotEmpty(bTables)) {
                for (String bTable : bTables) {
                    // Only names that literally begin with the prefix plus the entity id and an
                    // underscore are kept. If the pattern is applied with SQL LIKE rules, where _
                    // matches any one character, then for entity E1 the name boolean_E10x matches
                    // boolean_E1_% but is dropped here.
                    if (bTable.startsWith("boolean_" + thingEntityId + "_"))
                    tableList.add(new Tuple<>("device_tag_value_boolean", bTable));
                }
            }
            String dTabNameLike = "double_" + thingEntityId + "_%";
            List<String> dTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_double", dTabNameLike);
            if (CollectionUtils.isNotEmpty(dTables)) {
                for (String dTable : dTables) {
                    if (dTable.startsWith("double_" + thingEntityId + "_"))
                    tableList.add(new Tuple<>("device_tag_value_double", dTable));
                }
            }
            String iTabNameLike = "int_" + thingEntityId + "_%";
            List<String> iTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_int", iTabNameLike);
            if (CollectionUtils.isNotEmpty(iTables)) {
                for (String iTable : iTables) {
                    if (iTable.startsWith("int_" + thingEntityId + "_"))
                    tableList.add(new Tuple<>("device_tag_value_int", iTable));
                }
            }
            String sTabNameLike = "string_" + thingEntityId + "_%";
            List<String> sTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_string", sTabNameLike);
            if (CollectionUtils.isNotEmpty(sTables)) {
                for (String sTable : sTables) {
                    if (sTable.startsWith("string_" + thingEntityId + "_"))
                    tableList.add(new Tuple<>("device_tag_value_string", sTable));
                }
            }
        } catch (Exception e) {
            // A failure in any of the four lookups discards the tables already found and is
            // rethrown as DataArchiveException naming the database.
            LOGGER.error("获取数据库【{}】里【TagValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【TagValue】表列表失败", dsDatabase), e);
        }

        return tableList;
    }

    /**
     * 根据实体ID获取AggValue表列表
     */
    private List<Tuple<String, String>> getAggregationTableListByEntityId(Map<String, Object> datasource, String thingModelId, String thingEntityId) {
        // Resolves aggregation output tables from the aggregation rules that match both the model
        // id and the entity id. Each rule's rule engine is looked up by rule_engine_id, and only
        // engines whose dest_store.dest_source equals "tdengine" contribute sub-tables.
        List<Tuple<String, String>> tableList = new ArrayList<>();

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            // Opens a Meta of its own for the rule and rule-engine searches, destroyed in the
            // finally block below.
            RecordSet aggRuleRs = CommonUtils.getRecordSetByModelName(meta, "iiot_aggregation_rule");
            List<Map<String, Object>> aggRuleList = aggRuleRs.search(Filter.AND(
                            Filter.equal("model_id", thingModelId),
                            Filter.equal("entity_id", thingEntityId)
                    ),
                    Arrays.asList("model_id", "entity_id", "rule_engine_id", "agg_dest_table"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(aggRuleList)) {
                RecordSet ruleEngineRs = CommonUtils.getRecordSetByModelName(meta, "iiot_ruleengine");
                for (Map<String, Object> aggRule : aggRuleList) {
                    // Up to 10,000 engines may match the id, but only the first is used.
                    List<Map<String, Object>> ruleEngineList = ruleEngineRs.search(Filter.equal("id", MapUtils.getString(aggRule, "rule_engine_id")), Arrays.asList("id", "name", "dest_store"), 10000, 0, "");
                    if (CollectionUtils.isNotEmpty(ruleEngineList)) {
                        Map<String, Object> ruleEngine = ruleEngineList.get(0);
                        // This inner catch covers the dest_store parsing and the TDengine query
                        // for one rule, so a failure there is only logged and the loop goes on to
                        // the next rule.
                        try {
                            // MapUtils returns null when dest_store is absent or not a map, and
                            // the isNotBlank check then skips the rule.
                            String destSource = MapUtils.getString(MapUtils.getMap(ruleEngine, "dest_store"), "dest_source");
                            if (StringUtils.isNotBlank(destSource) && destSource.equals("tdengine")) {
                                // The super table name is iiot_ plus the rule's agg_dest_table, so
                                // agg_dest_table hourly gives super table iiot_hourly and pattern
                                // iiot_hourly_%. Every name returned is kept, with no prefix
                                // re-check.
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
            // Reached by failures outside the per-rule block, such as creating the Meta or running
            // the rule search; these abort the lookup.
            LOGGER.error("获取数据库【{}】里【AggValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【AggValue】表列表失败", dsDatabase), e);
        } finally {
            CommonUtils.destroyMeta(meta);
        }


        return tableList;
    }

    /**
     * 根据实体ID获取AlmValue表列表
     */
    private List<Tuple<String, String>> getAlmTableListByEntityId(Map<String, Object> datasource, String thingEntityId) {
        // Finds alarm-history sub-tables for the entity in the iiot_alarm_history super table, in
        // the database the caller set in the map.
        List<Tuple<String, String>> tableList = new ArrayList<>();

        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");

        try {
            String aTabNameLike = "sub_%_" + thingEntityId + "_%";
            List<String> aTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "iiot_alarm_history", aTabNameLike);
            if (CollectionUtils.isNotEmpty(aTables)) {
                for (String sTable : aTables) {
                    // A name is kept only when it begins with sub_ and contains the entity id
                    // wrapped in underscores, searched from index 4, just past "sub_". For entity
                    // 42, sub_7_42_a is kept; sub_42_a is dropped because its "_42_" starts at
                    // index 3; sub_7_420_a is dropped because it has no "_42_".
                    if (sTable.startsWith("sub_") && sTable.indexOf("_" + thingEntityId + "_", 4) >= 0)
                    tableList.add(new Tuple<>("iiot_alarm_history", sTable));
                }
            }
        } catch (Exception e) {
            // Any failure in the alarm lookup is rethrown as DataArchiveException naming the
            // database, and no partial list is returned.
            LOGGER.error("获取数据库【{}】里【AlmValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【AlmValue】表列表失败", dsDatabase), e);
        }

        return tableList;
    }

}
