/*
 * Builds the list of source descriptions for one archive task, one per business-data row
 * configured for it. getDatasourceList reads the task row and its business-data rows through the
 * shared meta, then parseDatasource turns each row into a map holding connection credentials, a
 * database name and (super table, child table) pairs. Credentials come from the default system
 * database of the task's source type. The three table lookups run SHOW TABLES through the record
 * set named by that type's L2 value and wrap any failure in DataArchiveException. Only the
 * TDENGINE source type is handled; any other type throws.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.archive.common.BusinessDataType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.common.exception.PowerJobException;

/**
 * 业务数据数据源工具类，根据数据归档任务创建数据源
 */
public class BusinessDataDatasourceUtils implements IDatasourceUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(BusinessDataDatasourceUtils.class);

    /**
     * Every record set lookup goes through this meta, and taskId selects both the task row and its
     * business-data rows.
     */
    private Meta meta;
    private String taskId;

    public BusinessDataDatasourceUtils(Meta meta, String taskId) {
        this.meta = meta;
        this.taskId = taskId;
    }

    /**
     * 根据数据归档任务及其业务数据配置获取数据源列表，每条业务数据对应一个数据源
     */
    @Override
    public List<Map<String, Object>> getDatasourceList() throws RuntimeException {
        // Gets one entry per business-data row, in the order the search returns them.
        List<Map<String, Object>> datasourceList = new ArrayList<>();

        // 任务配置信息
        RecordSet taskRs = CommonUtils.getRecordSetByModelName(this.meta, "iiot_data_archive_task");
        // Fetches up to 1000 rows with this id, but only the first is used below.
        List<Map<String,Object>> taskList = taskRs.search(Filter.equal("id", this.taskId), Collections.singletonList("*"), 1000, 0, "");
        if(CollectionUtils.isEmpty(taskList)){
            throw new DataArchiveException(String.format("数据归档任务【%s】不存在", this.taskId));
        }
        Map<String,Object> task = taskList.get(0);

        // 业务数据配置
        RecordSet bdRs = CommonUtils.getRecordSetByModelName(this.meta, "iiot_data_archive_business_data");
        // Business-data rows are read in one page of at most 100000, from offset 0.
        List<Map<String,Object>> bdList = bdRs.search(Filter.equal("task_id", this.taskId), Collections.singletonList("*"), 100000, 0, "");
        if(CollectionUtils.isEmpty(bdList)){
            throw new DataArchiveException(String.format("数据归档任务【%s】没有配置业务数据", this.taskId));
        }

        // An exception from any row aborts the whole call, so no partial list is returned.
        for (Map<String,Object> bd : bdList) {
            datasourceList.add(parseDatasource(this.meta, task, bd));
        }

        return datasourceList;
    }

    /**
     * Resolves one business-data row into a map with url, user, password, database and tables. The
     * source type comes from the task, so every entry for a task shares the same credentials. The
     * business-data type decides the database and how tables are found.
     */
    private Map<String, Object> parseDatasource(Meta meta, Map<String,Object> task, Map<String,Object> bd) throws PowerJobException {
        Map<String,Object> datasource = new HashMap<>();

        // 模型id
        String thingModelId = MapUtils.getString(bd,"thing_model_id");
        // 实体id
        String thingEntityId = MapUtils.getString(bd,"thing_entity_id");
        // 业务数据类型
        BusinessDataType bdType = BusinessDataType.of(MapUtils.getIntValue(bd,"business_data_type"));
        // 数据源类型
        SourceType srcType = SourceType.of(MapUtils.getIntValue(task,"source_type"));

        if(srcType.equals(SourceType.TDENGINE)) {
            // Takes the first system, non-deleted database config whose type equals the L2 value;
            // limit 1 makes later matches irrelevant.
            List<Map<String,Object>> dbList = CommonUtils.getRecordSetByModelName(meta, "iiot_db_config").search(
                    Filter.AND(new Filter[]{
                            Filter.equal("is_sys_db", "1"),
                            Filter.equal("is_delete", "0"),
                            Filter.equal("type", srcType.getL2())
                    }), Collections.singletonList("*"), 1, 0, "");
            if(CollectionUtils.isEmpty(dbList)){
                throw new DataArchiveException(String.format("系统【数据库管理】模块没有配置【%s】类型默认数据库", srcType.getL2()));
            }
            Map<String,Object> db = dbList.get(0);

            // 数据库的url、用户、密码
            datasource.put("url", MapUtils.getString(db,"url"));
            // The config column username is stored under the key user.
            datasource.put("user", MapUtils.getString(db,"username"));
            datasource.put("password", MapUtils.getString(db,"password"));

            /*****************************
             * 查找 T-S 数据库(TDengine) 中的数据表名，包括历史数据表、聚合数据表、告警数据表
             ****************************/
            switch (bdType){
                // Tag-value tables come from database sie_iiot and are found by entity id alone.
                case HISTORY_TAG_VALUE:
                    List<Tuple<String,String>> tagValueTableList = getTagValueTableListByEntityId(meta, srcType.getL2(), thingEntityId);
                    datasource.put("database", "sie_iiot");
                    datasource.put("tables", tagValueTableList);
                    break;

                // Aggregation tables need both model and entity id because the rules are keyed on
                // both.
                case HISTORY_AGG_VALUE:
                    List<Tuple<String,String>> aggValueTableList = getAggregationTableListByEntityId(meta, srcType.getL2(), thingModelId, thingEntityId);
                    datasource.put("database", "sie_iiot");
                    datasource.put("tables", aggValueTableList);
                    break;

                // Alarm tables live in database sie_alarm.
                case HISTORY_ALM_VALUE:
                    List<Tuple<String,String>> almValueTableList = getAlmTableListByEntityId(meta, srcType.getL2(), thingEntityId);
                    datasource.put("database", "sie_alarm");
                    datasource.put("tables", almValueTableList);
                    break;
                    
                // Other business-data types put neither database nor tables into the map.
                default:
                    break;
            }

            // 数据表
            StringBuilder sb = new StringBuilder();
            // Formats the pairs for the log only, e.g. (device_tag_value_int, int_7_a) and
            // (device_tag_value_int, int_7_b) give "[(device_tag_value_int, int_7_a),
            // (device_tag_value_int, int_7_b)]".
            sb.append("[");
            List<Tuple<String, String>> tuples = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");
            for(Tuple<String,String> tuple : tuples){
                sb.append("(").append(tuple.getItem1()).append(", ").append(tuple.getItem2()).append("), ");
            }
            if(CollectionUtils.isNotEmpty(tuples)){
                // Drops the trailing ", " after the last pair; an empty list skips this and logs
                // "[]".
                sb.setLength(sb.length()-2);
            }
            sb.append("]");
            LOGGER.info("模型【{}】实体【{}】业务数据【{}】相应的数据表：【{}】", thingModelId, thingEntityId, bdType.getV(), sb);

        } else {
            // The error message uses the L1 value of the type, while lookups use L2.
            throw new DataArchiveException(String.format("系统暂不支持源端数据源类型:【%s】", srcType.getL1()));
        }

        return datasource;
    }

    /**
     * Runs four SHOW TABLES queries, for boolean, double, int and string values, in that order.
     * Each match is paired with the super table name for its value kind.
     */
    private List<Tuple<String,String>> getTagValueTableListByEntityId(Meta meta, String storeModelType, String thingEntityId){
        List<Tuple<String,String>> tableList = new ArrayList<>();
        try {
            RecordSet storeModelRs = CommonUtils.getRecordSetByModelName(meta, storeModelType);
            // 布尔类型数据表
            String bTableSql = "SHOW TABLES LIKE 'boolean_" + thingEntityId + "\\_%'";
            // call("query", ...) runs the raw SQL on the store record set; each result row gives
            // the table name under table_name.
            List<Map<String, Object>> bTables = (List) storeModelRs.call("query", new Object[]{bTableSql});
            if (CollectionUtils.isNotEmpty(bTables)) {
                for (Map<String, Object> row : bTables) {
                    tableList.add(new Tuple<>("device_tag_value_boolean", MapUtils.getString(row, "table_name")));
                }
            }
            // 浮点类型数据表
            String dTableSql = "SHOW TABLES LIKE 'double_" + thingEntityId + "\\_%'";
            List<Map<String, Object>> dTables = (List) storeModelRs.call("query", new Object[]{dTableSql});
            if (CollectionUtils.isNotEmpty(dTables)) {
                for (Map<String, Object> row : dTables) {
                    tableList.add(new Tuple<>("device_tag_value_double", MapUtils.getString(row, "table_name")));
                }
            }
            // 整数类型数据表
            String iTableSql = "SHOW TABLES LIKE 'int_" + thingEntityId + "\\_%'";
            List<Map<String, Object>> iTables = (List) storeModelRs.call("query", new Object[]{iTableSql});
            if (CollectionUtils.isNotEmpty(iTables)) {
                for (Map<String, Object> row : iTables) {
                    tableList.add(new Tuple<>("device_tag_value_int", MapUtils.getString(row, "table_name")));
                }
            }
            // 字符串类型数据表
            String sTableSql = "SHOW TABLES LIKE 'string_" + thingEntityId + "\\_%'";
            List<Map<String, Object>> sTables = (List) storeModelRs.call("query", new Object[]{sTableSql});
            if (CollectionUtils.isNotEmpty(sTables)) {
                for (Map<String, Object> row : sTables) {
                    tableList.add(new Tuple<>("device_tag_value_string", MapUtils.getString(row, "table_name")));
                }
            }
            return tableList;

        } catch (Exception e){
            // A failure in any of the four queries discards the tables already collected.
            LOGGER.error("获取数据库里【TagValue】表列表失败，详情:\n", e);
            throw new DataArchiveException("获取数据库里【TagValue】表列表失败", e);
        }
    }

    /**
     * Finds the aggregation rules for the model and entity and looks up each rule's rule engine.
     * Only rules whose engine's dest_store JSON has dest_source "tdengine" add tables, those
     * matching iiot_<agg_dest_table>_%.
     */
    private List<Tuple<String,String>> getAggregationTableListByEntityId(Meta meta, String storeModelType, String thingModelId, String thingEntityId){
        List<Tuple<String,String>> tableList = new ArrayList<>();
        try {
            RecordSet storeModelRs = CommonUtils.getRecordSetByModelName(meta, storeModelType);

            // 聚合规则表 - 根据模型id和实体id，获取聚合数据表名，添加到列表中
            RecordSet aggRuleRs = CommonUtils.getRecordSetByModelName(meta, "iiot_aggregation_rule");
            List<Map<String,Object>> aggRuleList = aggRuleRs.search(
                    Filter.AND(new Filter[]{
                            Filter.equal("model_id", thingModelId),
                            Filter.equal("entity_id", thingEntityId)
                    }), Arrays.asList("model_id", "entity_id", "rule_engine_id", "agg_dest_table"), 10000, 0, "");
            if(CollectionUtils.isNotEmpty(aggRuleList)){

                // 规则引擎表 - 根据规则引擎id获取规则引擎对象
                RecordSet ruleEngineRs = CommonUtils.getRecordSetByModelName(meta, "iiot_ruleengine");
                for(Map<String,Object> aggRule : aggRuleList){
                    // Looks up the rule engine by the rule's rule_engine_id; only the first match
                    // is read, and a rule with no engine is skipped.
                    List<Map<String,Object>> ruleEngineList = ruleEngineRs.search(Filter.equal("id", MapUtils.getString(aggRule, "rule_engine_id")), Arrays.asList("id", "name", "dest_store"), 10000, 0, "");
                    if(CollectionUtils.isNotEmpty(ruleEngineList)){

                        // 解析规则引擎对象字段 dest_store (JSON格式)
                        Map<String,Object> ruleEngine = ruleEngineList.get(0);
                        // This inner catch confines a bad dest_store to one rule, so the remaining
                        // rules are still processed.
                        try {
                            // A missing or non-object dest_store makes this line throw, landing in
                            // the catch below.
                            String destSource = JSON.parseObject(MapUtils.getString(ruleEngine, "dest_store")).getString("dest_source");
                            if(StringUtils.isNotBlank(destSource) && destSource.equals("tdengine")){
                                // 查找 TDengine 数据库中的数据表名
                                String stable = "iiot_" + MapUtils.getString(aggRule, "agg_dest_table");
                                String aTablesSql = "SHOW TABLES LIKE '" + stable + "_%'";
                                List<Map<String, Object>> aTables = (List<Map<String, Object>>) storeModelRs.call("query", new Object[]{aTablesSql});
                                if (CollectionUtils.isNotEmpty(aTables)) {
                                    for (Map<String, Object> row : aTables) {
                                        tableList.add(new Tuple<>(stable, MapUtils.getString(row, "table_name")));
                                    }
                                }
                            }
                        } catch (Exception e){
                            LOGGER.error("从表【iiot_ruleengine】解析字段【dest_store.dest_source】失败，详情:\n", e);
                        }
                    }
                }
            }

            return tableList;

        } catch (Exception e){
            LOGGER.error("获取数据库里【AggValue】表列表失败，详情:\n", e);
            throw new DataArchiveException("获取数据库里【AggValue】表列表失败", e);
        }
    }

    /**
     * Lists every sub_ table in one query and keeps those whose name holds the entity id as its
     * own segment. Each kept table is paired with the target table iiot_alarm_history.
     */
    private List<Tuple<String,String>> getAlmTableListByEntityId(Meta meta, String storeModelType, String thingEntityId){
        List<Tuple<String,String>> tableList = new ArrayList<>();
        try {
            RecordSet storeModelRs = CommonUtils.getRecordSetByModelName(meta, storeModelType);

            // 源端历史告警数据表以 sub_ 开头且表名包含实体id，目标表为 iiot_alarm_history
            // Names follow "sub_<x>_<entityId>_<suffix>", so the id is matched between underscores
            // (entity 42 must not take entity 142's tables).
            String aTableSql = "SHOW TABLES LIKE 'sub_%'";
            // In LIKE the underscore in 'sub_%' matches any character, so this can return names
            // like subx_..., which the startsWith check removes.
            List<Map<String, Object>> aTables = (List<Map<String, Object>>) storeModelRs.call("query", new Object[]{aTableSql});
            if (CollectionUtils.isNotEmpty(aTables)) {
                for (Map<String, Object> row : aTables) {
                    String table = MapUtils.getString(row, "table_name");
                    // The search starts at index 4, past "sub_", so the id must follow another
                    // segment: for entity 42, sub_a_42_x matches at index 5 while sub_42_x does
                    // not.
                    if (table.startsWith("sub_") && table.indexOf("_" + thingEntityId + "_", 4) >= 0) {
                        tableList.add(new Tuple<>("iiot_alarm_history", table));
                    }
                }
            }

            return tableList;

        } catch (Exception e){
            LOGGER.error("获取数据库里【AlmValue】表列表失败，详情:\n", e);
            // Any failure here is logged with its stack trace and rethrown wrapped, so the
            // caller's datasource list is abandoned.
            throw new DataArchiveException("获取数据库里【AlmValue】表列表失败", e);
        }
    }

}
