/*
 * Builds, for one archive task, the list of source databases and TDengine tables to archive.
 * getDatasourceList reads the task row and its business-data rows through a Meta. It turns each
 * row into a connection map with parseDatasource, then merges maps that share a connection and
 * database. parseDatasource fills url, user and password from the system database config, then
 * picks the database by business-data type and calls one of three table-list methods. Each of
 * those reads database from the map and returns (supertable, subtable) tuples. Every method that
 * creates a Meta destroys it in finally.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.BusinessDataType;
import com.lanrilor.iiot.apps.archive.common.Datasource;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.snest.engine.utils.Tuple;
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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.common.exception.PowerJobException;

public class BusinessDataDatasourceUtils implements IDatasourceUtils{

    private static final Logger LOGGER = LoggerFactory.getLogger(BusinessDataDatasourceUtils.class);

    /**
     * The task whose rows are read; it is fixed per instance, so one instance serves one task.
     */
    private final String taskId;

    public BusinessDataDatasourceUtils(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<Map<String, Object>> getDatasourceList() throws RuntimeException {
        List<Map<String, Object>> datasourceList = new ArrayList<>();
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();

            // The task row is needed only for its source_type, which parseDatasource reads; an
            // unknown id stops the run before any business data is read.
            RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            List<Map<String, Object>> taskMapList = taskRs.search(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(taskMapList)) {
                throw new DataArchiveException(String.format("数据归档任务【%s】不存在", taskId));
            }
            Map<String, Object> taskMap = taskMapList.get(0);

            RecordSet bdRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_business_data");
            // A task with no business-data rows is rejected rather than archiving nothing.
            List<Map<String, Object>> bdList = bdRs.search(Filter.equal("task_id", taskId), Collections.singletonList("*"), 1000000, 0, "");
            if (CollectionUtils.isEmpty(bdList)) {
                throw new DataArchiveException(String.format("数据归档任务【%s】没有配置业务数据", taskId));
            }
            // Each row becomes its own map, so two rows on the same database give duplicate
            // connections until the merge below.
            for (Map<String, Object> bd : bdList) {
                datasourceList.add(parseDatasource(taskMap, bd));
            }

            // 对datasourceList去重
            datasourceList = removeDuplicateDatasource(datasourceList);

        } finally {
            // Runs even when a lookup throws, so the Meta is released on every path.
            CommonUtils.destroyMeta(meta);
        }
        return datasourceList;
    }

    /**
     * Groups entries by a Datasource key built from the four connection fields, so equality is
     * whatever Datasource's equals and hashCode define. Table tuples of entries with the same key
     * are unioned through a HashSet, which drops duplicates and any order. For example, two rows
     * on database db1 with tables [(s,t1)] and [(s,t1),(s,t2)] yield one map holding t1 and t2.
     */
    private List<Map<String, Object>> removeDuplicateDatasource(List<Map<String, Object>> datasourceList) {
        List<Map<String, Object>> rows = new ArrayList<>();

        // 去重
        Map<Datasource, Object> dSource = new HashMap<>();
        for (Map<String, Object> datasource : datasourceList) {
            String dsUrl = MapUtils.getString(datasource, "url");
            String dsUser = MapUtils.getString(datasource, "user");
            String dsPassword = MapUtils.getString(datasource, "password");
            String dsDatabase = MapUtils.getString(datasource, "database");
            List<Tuple<String, String>> dsTableList = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");

            Datasource key = new Datasource(dsUrl, dsUser, dsPassword, dsDatabase);
            if (dSource.containsKey(key)) {
                // Reads back the list stored earlier for this key; the union is rebuilt as a fresh
                // list each time.
                List<Tuple<String, String>> tables = (List<Tuple<String, String>>) MapUtils.getObject(dSource, key);
                Set<Tuple<String, String>> tableSet = new HashSet<>(tables);
                tableSet.addAll(dsTableList); // 去重
                dSource.put(key, new ArrayList<>(tableSet));
            } else {
                Set<Tuple<String, String>> tableSet = new HashSet<>(dsTableList);
                dSource.put(key, new ArrayList<>(tableSet));
            }
        }

        // 组装
        for (Map.Entry<Datasource, Object> entry : dSource.entrySet()) {
            Datasource key = entry.getKey();
            // Output maps use the same five keys parseDatasource writes, so readers treat merged
            // and unmerged entries alike; HashMap iteration order decides the row order.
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
     * Opens its own Meta, separate from the caller's, and releases it before returning.
     */
    private Map<String, Object> parseDatasource(Map<String, Object> task, Map<String, Object> bd) throws PowerJobException {
        Map<String, Object> datasource = new HashMap<>();
        Meta meta = null;

        try {
            meta = CommonUtils.createMeta();
            String thingModelId = MapUtils.getString(bd, "thing_model_id"); // 物模型ID
            String thingEntityId = MapUtils.getString(bd, "thing_entity_id"); // 实体ID
            BusinessDataType bdType = BusinessDataType.of(MapUtils.getIntValue(bd, "business_data_type")); // 业务数据类型
            SourceType srcType = SourceType.of(MapUtils.getIntValue(task, "source_type")); // 数据源类型
            // Only TDengine sources are handled; any other source type ends the whole run with an
            // exception.
            if(!srcType.equals(SourceType.TDENGINE)) {
                // TODO: 适配其他数据源类型, 并且如果数据源不同还需要根据点位ID获取到所属的数据库！
                throw new DataArchiveException(String.format("系统暂不支持源端数据源类型:【%s】", srcType.getL1()));
            }

            // ---------- 根据数据源类型获取默认的'是否系统数据库'的数据库连接信息 ----------
            RecordSet dsRs = CommonUtils.getRecordSetByModelName(meta, "iiot_db_config");
            // Takes the first non-deleted system database whose type equals the source type's L2
            // value; its connection serves every business-data type below.
            List<Map<String, Object>> dbList = dsRs.search(Filter.AND(Filter.equal("is_sys_db", "1"), Filter.equal("is_delete", "0"), Filter.equal("type", srcType.getL2())), Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(dbList)) {
                throw new DataArchiveException(String.format("系统【数据库管理】模块没有配置【%s】类型默认数据库", srcType.getL2()));
            }
            Map<String, Object> db = dbList.get(0);
            datasource.put("url", MapUtils.getString(db, "url"));
            // The config column is username, but the map key is user, the key the table-list
            // methods and the merge read.
            datasource.put("user", MapUtils.getString(db, "username"));
            datasource.put("password", MapUtils.getString(db, "password"));

            // ---------- 前置依赖: 根据数据源类型获取'是否系统数据库'的数据库信息 == 才能 ==> 选择不同的Tag/Agg/Alm类型配置信息 ----------
            switch (bdType) {
                case HISTORY_TAG_VALUE:
                    // database must be in the map before the table-list call, because those
                    // methods read it from the map rather than taking it as an argument.
                    datasource.put("database", MapUtils.getString(db, "database"));
                    List<Tuple<String, String>> tagValueTableList = getTagValueTableListByEntityId(datasource, thingEntityId);
                    datasource.put("tables", tagValueTableList);
                    break;
                case HISTORY_AGG_VALUE:
                    datasource.put("database", MapUtils.getString(db, "database"));
                    // 注: 获取【聚合数据】表列表: 需要查询【聚合策略iiot_aggregation_rule表】根据实体ID输出到哪个【聚合超级表】中，需要继续遍历该表下的子表
                    List<Tuple<String, String>> aggValueTableList = getAggregationTableListByEntityId(datasource, thingModelId, thingEntityId);
                    datasource.put("tables", aggValueTableList);
                    break;
                case HISTORY_ALM_VALUE:
                    // Alarm history ignores the configured database name and always reads
                    // sie_alarm, but over the system database's connection.
                    datasource.put("database", "sie_alarm"); // 【历史报警值】类型所属库是【sie_alarm】库
                    List<Tuple<String, String>> almValueTableList = getAlmTableListByEntityId(datasource, thingEntityId);
                    datasource.put("tables", almValueTableList);
                    break;
                // Other types leave database and tables unset.
                default:
                    break;
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
        return datasource;
    }

    /**
     * 获取数据库【TagValue】表列表 - 主要用于【历史点位】的主要使用场景
     *
     * @param datasource Map对象
     */
    public List<Tuple<String, String>> getTagValueTableListByEntityId(Map<String, Object> datasource, String thingEntityId) {
        // Searches four supertables, one per value type, for subtables named by the type prefix,
        // the entity id and a trailing wildcard; with entity e7 the boolean pattern is
        // boolean_e7_%. Results stay in the order boolean, double, int, string. Any failure is
        // logged and rethrown as DataArchiveException naming the database.
        List<Tuple<String, String>> tableList = new ArrayList<>();
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");

        try {
            // 布尔值
            String bTabNameLike = "boolean_" + thingEntityId + "_%";
            List<String> bTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_boolean", bTabNameLike);
            if (CollectionUtils.isNotEmpty(bTables)) {
                for (String bTable : bTables) {
                    // Each tuple holds the supertable first and the subtable second; the other
                    // table-list methods use the same shape.
                    tableList.add(new Tuple<>("device_tag_value_boolean", bTable));
                }
            }
            // 双精度浮点数
            String dTabNameLike = "double_" + thingEntityId + "_%";
            List<String> dTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_double", dTabNameLike);
            if (CollectionUtils.isNotEmpty(dTables)) {
                for (String dTable : dTables) {
                    tableList.add(new Tuple<>("device_tag_value_double", dTable));
                }
            }
            // 整数
            String iTabNameLike = "int_" + thingEntityId + "_%";
            List<String> iTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_int", iTabNameLike);
            if (CollectionUtils.isNotEmpty(iTables)) {
                for (String iTable : iTables) {
                    tableList.add(new Tuple<>("device_tag_value_int", iTable));
                }
            }
            // 字符串
            String sTabNameLike = "string_" + thingEntityId + "_%";
            List<String> sTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "device_tag_value_string", sTabNameLike);
            if (CollectionUtils.isNotEmpty(sTables)) {
                for (String sTable : sTables) {
                    tableList.add(new Tuple<>("device_tag_value_string", sTable));
                }
            }

            return tableList;
        } catch (Exception e) {
            LOGGER.error("获取数据库【{}】里【TagValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【TagValue】表列表失败", dsDatabase), e);
        }
    }

    /**
     * 获取数据库【AggValue】表列表 - 主要用于【历史聚合】的主要使用场景
     *
     * @param datasource Map对象
     */
    public List<Tuple<String, String>> getAggregationTableListByEntityId(Map<String, Object> datasource, String thingModelId, String thingEntityId) {
        // Follows aggregation rules that match both model and entity to their rule engines.
        // Subtables are listed only for rules whose engine has dest_source tdengine; rules with no
        // engine row add nothing.
        List<Tuple<String, String>> tableList = new ArrayList<>();
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");

        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            // 1. 获取数据库【聚合超级表】的列表:主要是【iiot_aggregation_rule】表，根据【model_id】和【entity_id】
            RecordSet aggRuleRs = CommonUtils.getRecordSetByModelName(meta, "iiot_aggregation_rule");
            List<Map<String, Object>> aggRuleList = aggRuleRs.search(Filter.AND(Filter.equal("model_id", thingModelId),
                            Filter.equal("entity_id", thingEntityId)),
                    Arrays.asList("model_id", "entity_id", "rule_engine_id", "agg_dest_table"),
                    1000000, 0, "");

            if (CollectionUtils.isNotEmpty(aggRuleList)) {
                // 2. 获取【规则引擎】的列表:主要获取【dest_source】字段
                RecordSet ruleEngineRs = CommonUtils.getRecordSetByModelName(meta, "iiot_ruleengine");
                for (Map<String, Object> aggRule : aggRuleList) {
                    List<Map<String, Object>> ruleEngineList = ruleEngineRs.search(Filter.equal("id", MapUtils.getString(aggRule, "rule_engine_id")),
                            Arrays.asList("id", "name", "dest_store"), 10000, 0, "");
                    if (CollectionUtils.isNotEmpty(ruleEngineList)) {
                        Map<String, Object> ruleEngine = ruleEngineList.get(0);
                        // 只获取到目的库类型是tdengine的【聚合策略】, 然后获取到聚合超级表列表
                        try {
                            // MapUtils yields null when dest_store is absent or not a map, and
                            // then destSource is null too, so such a rule is skipped instead of
                            // failing.
                            String destSource = MapUtils.getString(MapUtils.getMap(ruleEngine, "dest_store"), "dest_source");
                            if (StringUtils.isNotBlank(destSource) && destSource.equals("tdengine")) {
                                // The supertable is the rule's agg_dest_table with iiot_ in front;
                                // for example, hourly gives iiot_hourly and the pattern
                                // iiot_hourly_%.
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
                            // The outer catch below also catches this exception, so it reaches the
                            // caller wrapped a second time with the same message.
                            throw new DataArchiveException(String.format("获取数据库【%s】里【AggValue】表列表失败", dsDatabase), e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("获取数据库【{}】里【AggValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【AggValue】表列表失败", dsDatabase), e);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
        // An empty rule list, or rules with no tdengine target, give an empty list.
        return tableList;
    }

    /**
     * 获取数据库【AlmValue】表列表 - 主要用于【历史报警】的主要使用场景
     */
    public List<Tuple<String, String>> getAlmTableListByEntityId(Map<String, Object> datasource,  String thingEntityId) {
        List<Tuple<String, String>> tableList = new ArrayList<>();
        String dsUrl = MapUtils.getString(datasource, "url");
        String dsUser = MapUtils.getString(datasource, "user");
        String dsPassword = MapUtils.getString(datasource, "password");
        String dsDatabase = MapUtils.getString(datasource, "database");

        try {
            // 只有一个【报警值】超级表 - > 获取这个超级表下的子表列表
            String aTabNameLike = "sub_%_" + thingEntityId + "_%";
            // All alarm subtables sit under the one supertable iiot_alarm_history; the pattern
            // puts the entity id between underscores after a sub_ prefix, so entity e7 gives
            // sub_%_e7_%.
            List<String> aTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, "iiot_alarm_history", aTabNameLike);
            if (CollectionUtils.isNotEmpty(aTables)) {
                for (String sTable : aTables) {
                    tableList.add(new Tuple<>("iiot_alarm_history", sTable));
                }
            }
        } catch (Exception e) {
            // As in the other list methods, failures are logged and rethrown with the database
            // name.
            LOGGER.error("获取数据库【{}】里【AlmValue】表列表失败", dsDatabase, e);
            throw new DataArchiveException(String.format("获取数据库【%s】里【AlmValue】表列表失败", dsDatabase), e);
        }

        return tableList;
    }

}
