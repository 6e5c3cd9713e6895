/*
 * Stores aggregation rules that describe how a thing model's readings, or one entity's copy of a
 * rule, are aggregated over time and where the results are written. On create or update, the
 * rule's strategy is turned into script text kept as a user program, plus a timer rule-engine
 * record that runs it; both share the id "aggregation_" plus the aggregation model id. The entity
 * ids held in that engine's context decide which entities a run covers. Model-level rules have no
 * entity_id, while entity copies share model_id and aggregation_rule_id with them, so search,
 * count, update, enable, disable and delete all span both kinds. Changes are published on a Redis
 * channel, and the register methods build in-memory abstract models whose parent is the target
 * store's data model.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.AggDataUtil;
import com.lanrilor.iiot.apps.thing.common.AggModelUtil;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.poland.ConditionCustom;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Buss-type model named iiot_aggregation_rule. Properties marked isStore(False) are not
 * persisted on this record; exec_strategy and dest_store are kept on the rule-engine record and
 * merged back in by search and getDetail.
 */
@SDK.Model(name = "iiot_aggregation_rule", displayName = "聚合规则", displayFormat = "{name}", type = SDK.Model.ModelType.Buss)
public class AggregationRule extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AggregationRule.class);
    /**
     * The pattern accepts only CJK ideographs from the given Unicode range and word characters, so
     * spaces and punctuation are rejected in rule names.
     */
    static Property name = Property.String().displayName("规则名称").length(128)
            .validationType("^[\\u4e00-\\u9fa5\\w]+$").tooltips("请输入规则名称").isRequired().isDisplayForModel();
    /**
     * Filled by create with IdGenerator.nextId() when blank. The program and engine ids are
     * derived from it, and checkNameAndRuleId keeps it unique among model-level rules of one
     * model.
     */
    static Property aggregation_rule_id = Property.String().displayName("规则ID").tooltips("请输入规则ID").length(64).isDbIndex();
    /**
     * Not stored, so it never comes back from a search; only condition_easy feeds the script
     * generators and hasEasyCondition.
     */
    static Property condition_complex_flag = Property.Boolean().displayName("是否复杂表达式").defaultValue(Bool.False).isStore(Bool.False);
    /**
     * A list that is serialised to JSON before it reaches the generators. At run time the
     * generated script reads it again through getEasyConditionByRuleEngineId, so edits take effect
     * without regenerating the script.
     */
    static Property condition_easy = Property.List().displayName("简易条件").length(50000);
    static Property condition_express = Property.Text().displayName("复杂规则").length(50000);
    /**
     * Not stored here. It is copied to the rule-engine record by createAggRuleEngine and update,
     * and its exec_time_rule of "cron" switches the engine to execution_mode "4".
     */
    static Property exec_strategy = Property.Map().displayName("执行策略").length(50000).isStore(Bool.False);
    /**
     * A null value is treated as true by create and addEntityIdToAllAggRule; when it is false,
     * create leaves the engine context without entity ids.
     */
    static Property auto_exec = Property.Boolean().displayName("是否自动执行").defaultValue(Bool.True);
    /**
     * When true on create, or when it flips from false to true on update, execHistoryData is
     * queued asynchronously; flipping it back to false calls stopExecHistory.
     */
    static Property history_database_exec = Property.Boolean().displayName("是否应用历史库").defaultValue(Bool.False);
    static Property history_status = Property.Enum().displayName("历史库执行状态")
            .values(new HashMap<String, String>() {{put("executing", "执行中");put("error", "执行失败");put("success", "执行完成");}})
            .defaultValue("executing");
    static Property history_error_msg = Property.String().length(1000).displayName("历史库执行失败原因");
    static Property history_exec_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("历史库执行进度");
    /**
     * Stored as the strings "1" and "0", not booleans, and compared as strings in execute, update
     * and entity lookups.
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired()
            .values(new HashMap<String, String>(){{
                put("1", "启用");
                put("0", "停用");
            }}).defaultValue("1");
    /**
     * Computed per entity in search from the rule engine's context through getExecuteStatus; it is
     * never persisted.
     */
    static Property execute_status = Property.Enum().displayName("执行状态").values(new HashMap<String, String>(){{
                put("executing", "执行中");
                put("stop", "中止");
            }}).defaultValue("executing").isStore(Bool.False);
    /**
     * Set to getProgramId's result by create, or by update when it has to add a missing program.
     */
    static Property program_id = Property.String().displayName("用户编程id");
    /**
     * Holds the same value as program_id, because createAggRuleEngine reuses the program id as the
     * engine record id.
     */
    static Property rule_engine_id = Property.String().displayName("规则引擎id");
    static Property model_id = Property.String().displayName("物模型id").isDbIndex();
    /**
     * Blank on model-level rules; on an entity copy it names the one entity the copy overrides.
     */
    static Property entity_id = Property.String().displayName("物实体id");
    static Property description = Property.String().displayName("描述").tooltips("请输入描述").length(500);
    /**
     * "sequence" selects getAggProgramSequence and a single value column, while "struct" selects
     * getAggProgramStruct and one column per strategy item.
     */
    static Property agg_mode = Property.Enum().displayName("聚合模式").isRequired().values(
            new LinkedHashMap<String, String>() {{put("sequence", "时序存储");put("struct", "结构化存储");}}).defaultValue("sequence");
    /**
     * When true, getSequenceCreateTable adds an Integer duration column to the sequence table.
     */
    static Property agg_status = Property.Boolean().displayName("状态聚合").isRequired().defaultValue(Bool.False);
    /**
     * Mapped to a storage column type by getStoreTableFieldType, so Integer, Long and Double all
     * become Double.
     */
    static Property agg_data_type = Property.Enum().displayName("数据类型").isRequired().values(new LinkedHashMap<String, String>() {{
                put("String", "String");put("Integer", "Integer");put("Long", "Long");put("Double", "Double");
                put("Boolean", "Boolean");put("DateTime", "DateTime");put("JSON", "JSON");}}).defaultValue("Double");
    /**
     * Prefixed with "iiot_" to form the physical table name. dropDestTable drops that table only
     * when no remaining record still names it.
     */
    static Property agg_dest_table = Property.String().displayName("目标数据表").isRequired();
    /**
     * Each item carries type, property, function and agg_property_name. A type other than
     * "property" means the property has the form referencedRuleId|propertyId.
     */
    static Property agg_strategy_sequence = Property.List().displayName("聚合策略的属性-时序存储").length(50000);
    /**
     * Same item shape as the sequence list, and may also carry struct_data_type and data_type,
     * which set the type of each generated column.
     */
    static Property agg_strategy_struct = Property.List().displayName("聚合策略的属性-结构化存储").length(50000);
    // 执行策略
    static Property exec_time_rule = Property.Enum().displayName("时间规则")
            .values(new LinkedHashMap<String, String>() {{put("frequency", "频次");put("cycle", "周期");put("cron", "自定义Cron表达式");}})
            .defaultValue("frequency").isStore(Bool.False);
    /**
     * Required when exec_time_rule is "cron"; createAggRuleEngine throws a UserException if it is
     * blank.
     */
    static Property cron = Property.String().displayName("Cron表达式").isStore(Bool.False);
    /**
     * These timing options are not persisted on this record and only travel inside exec_strategy
     * to the rule engine.
     */
    static Property exec_time_frequency = Property.Enum().displayName("频次")
            .values(new LinkedHashMap<String, String>() {{
                put("1m", "1分钟/次");put("15m", "15分钟/次");put("30m", "30分钟/次");put("1h", "1小时/次");put("1d", "1天/次");put("custom", "自定义");
            }}).defaultValue("1m").isStore(Bool.False);
    static Property exec_time_count = Property.Integer().displayName("自定义次数").isStore(Bool.False);
    static Property exec_time_unit = Property.Enum().displayName("间隔单位")
            .values(new LinkedHashMap<String, String>() {{put("m", "分/次");put("h", "时/次");}}).defaultValue("m").isStore(Bool.False);
    static Property exec_time_repetition_frequency = Property.Enum().displayName("重复频率")
            .values(new LinkedHashMap<String, String>() {{put("day", "每天");put("week", "每周");put("month", "每月");}})
            .defaultValue("day").isStore(Bool.False);
    static Property exec_time_of_day = Property.String().displayName("每天重复的时间").isStore(Bool.False);
    static Property exec_time_day_of_week = Property.Integer().displayName("周几").isStore(Bool.False);
    static Property exec_time_day_of_month = Property.Integer().displayName("日期号").isStore(Bool.False);
    static Property exec_time_end = Property.DateTime().displayName("结束时间").isStore(Bool.False);

    // 目标存储
    static Property dest_store = Property.Map().displayName("目标存储").isStore(Bool.False);
    /**
     * One of tdengine, influxdb, mysql, oracle or other. getDataModelName and the init dispatch in
     * registerAggModelToEngine branch on it.
     */
    static Property dest_source = Property.String().displayName("目标数据源").isStore(Bool.False);
    /**
     * Consulted only when dest_source is "other", to choose between the MySQL and Oracle
     * connection fields.
     */
    static Property dest_data_type = Property.Enum().displayName("数据类型").values(new LinkedHashMap<String, String>() {{
                put("mysql", "MySQL");put("oracle", "Oracle");}}).defaultValue("mysql").isStore(Bool.False);

    /**
     * "ip" makes getMysqlConnectInfo send ip_port and db_name; any other value sends the JDBC url
     * instead.
     */
    static Property dest_mysql_connect_type = Property.Enum().displayName("连接方式").values(new LinkedHashMap<String, String>() {{
        put("ip", "使用主机地址");put("jdbc", "使用JDBC");
    }}).defaultValue("ip").isStore(Bool.False);
    /**
     * These connection values live inside the dest_store map and are copied into the connectInfo
     * sent to the MySQL data model.
     */
    static Property dest_mysql_ip_port = Property.String().displayName("主机IP:端口").isStore(Bool.False);
    static Property dest_mysql_database = Property.String().displayName("数据库名").isStore(Bool.False);
    static Property dest_mysql_username = Property.String().displayName("用户名").isStore(Bool.False);
    static Property dest_mysql_password = Property.String().displayName("密码").isStore(Bool.False);
    static Property dest_mysql_url = Property.String().displayName("JDBC地址").isStore(Bool.False);

    /**
     * Oracle counterpart of the MySQL connection type, read by getOracleConnectInfo, which uses
     * sid in place of a database name.
     */
    static Property dest_oracle_connect_type = Property.Enum().displayName("连接方式").values(new LinkedHashMap<String, String>() {{
        put("ip", "使用主机地址");put("jdbc", "使用JDBC");
    }}).defaultValue("ip").isStore(Bool.False);
    static Property dest_oracle_ip_port = Property.String().displayName("主机IP:端口").isStore(Bool.False);
    static Property dest_oracle_sid = Property.String().displayName("SID").tooltips("请输入SID").isStore(Bool.False);
    static Property dest_oracle_username = Property.String().displayName("用户名").tooltips("请输入用户名").isStore(Bool.False);
    static Property dest_oracle_password = Property.String().displayName("密码").tooltips("请输入密码").isStore(Bool.False);
    static Property dest_oracle_url = Property.String().displayName("JDBC地址").isStore(Bool.False);

    /**
     * Prepares each value map (rule id, uniqueness check, program, engine id) before inserting,
     * then commits. After the commit it starts history runs, creates rule engines, attaches
     * enabled entities and publishes an "add" message.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for(Map<String, Object> valueItem : valuesList) {
            String entityId = (String)valueItem.get("entity_id");
            // The id must exist before addProgram and getProgramId run, because both program and
            // engine ids are derived from model_id, aggregation_rule_id and entity_id.
            if(valueItem.get("aggregation_rule_id") == null || StringUtils.isBlank(valueItem.get("aggregation_rule_id").toString())){
                valueItem.put("aggregation_rule_id", IdGenerator.nextId());
            }
            // Only model-level rules are checked; entity copies deliberately reuse the name and
            // rule id of their parent.
            if(StringUtils.isBlank(entityId)) {
                // 校验name和 聚合规则id是否已经存在
                checkNameAndRuleId(rs, null, (String)valueItem.get("model_id"), (String)valueItem.get("name"), (String)valueItem.get("aggregation_rule_id"));
            }
            String modelId = (String)valueItem.get("model_id");
            // The program is upserted before the record is inserted, so program_id is already in
            // the values that the inherited create stores.
            String programIdByNew = addProgram(rs, valueItem, modelId, entityId);
            valueItem.put("program_id", programIdByNew);
            // 规则引擎id与脚本id相同
            String ruleEngineIdNew = getProgramId(valueItem);
            valueItem.put("rule_engine_id", ruleEngineIdNew);
        }

        // The inherited create does the insert. Flush and commit follow so the new rows are
        // visible to the asynchronous history job and to the engine calls made below.
        RecordSet rsResult = (RecordSet) rs.callSuper(AggregationRule.class, "create", valuesList);
        rsResult.getMeta().flush();
        rsResult.getMeta().commit();
        for(Map<String, Object> valueItem : valuesList) {
            // The cast requires a Boolean value; history processing is queued only after the
            // commit above.
            if(valueItem.containsKey("history_database_exec") && valueItem.get("history_database_exec") != null
                && (boolean)valueItem.get("history_database_exec")){
                // 异步执行历史库操作
                rs.callAsync("execHistoryData", valueItem.get("model_id"), valueItem.get("aggregation_rule_id"), valueItem.get("entity_id"));
            }

            String entityId = (String)valueItem.get("entity_id");
            String modelId = (String)valueItem.get("model_id");
            // 查询启用的实体id, 加入到规则引用的实体id中
            List<String> entityIds = null;
            // 如果是自动执行的才把实体加入到规则中
            if(valueItem.get("auto_exec") == null || (boolean)valueItem.get("auto_exec")) {
                // Selects enabled entities of the model, narrowed to the copy's own entity when
                // entity_id is set. Up to 1,000,000 ids are fetched in one call.
                Filter filterEntity = Filter.equal("model_id", modelId);
                if (StringUtils.isNotBlank(entityId)) {
                    filterEntity.and(Filter.equal("id", entityId));
                }
                filterEntity.and(Filter.equal("is_enable", "1"));

                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(
                        filterEntity, Arrays.asList("id"), 1000000, 0, null);
                if (entityList != null && entityList.size() > 0) {
                    entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
                }
            }
            // The engine is upserted even when auto_exec is false; in that case it just gets no
            // entity ids, so it has nothing to aggregate until execute adds one.
            String ruleEngineIdNew = createAggRuleEngine(rs, valueItem);
            if(entityIds != null && entityIds.size() > 0){
                // 增加实体
                rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineIdNew, entityIds);
            }
        }
        // Listeners receive "add|" followed by comma-joined record ids, for example "add|11,12"
        // after creating two rules.
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rsResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:agg_rule", message);

        return rsResult;
    }

    /**
     * Calls the inherited search directly, skipping the entity merging and rule-engine enrichment
     * done by the override below.
     */
    public List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        return (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", filter, properties, limit, offset, order);
    }

    /**
     * Without an entity_id parameter this is a plain search. With one, the entity's copies are
     * merged with the model rules they do not override, paged in memory, then enriched with engine
     * fields and per-entity execution status.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Copies properties so the engine-id additions below never touch the caller's list, which
        // may be fixed-size such as one from Arrays.asList.
        List<String> finalProperties = new ArrayList<>();
        finalProperties.addAll(properties);
        // 如果查询dest_store, 就要把规则引擎的id也查出来
        if(finalProperties.contains("dest_store") || finalProperties.contains("exec_strategy")){
            finalProperties.add("rule_engine_id");
        }
        // execute_status is derived from the rule-engine context, so rule_engine_id is needed even
        // when the caller did not ask for it.
        if(finalProperties.contains("execute_status") && !finalProperties.contains("rule_engine_id")){
            finalProperties.add("rule_engine_id");
        }
        // The entity id is read back from the filter's parameters; a filter without an entity_id
        // term takes the plain branch.
        String entityId = (String)filter.getParameter("entity_id");
        List<Map<String, Object>> aggRuleList = null;
        if(StringUtils.isBlank(entityId)) {
            aggRuleList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search",
                    filter, finalProperties, limit, offset, order);
        } else {
            // 实体id不为空, 先根据实体id去查询子实体的聚合规则
            List<Map<String, Object>> aggDataByEntityId = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search",
                    filter, finalProperties, 100000, 0, order);
            // These rule ids are excluded from the model-level query below, so a rule overridden
            // by the entity appears only once, as the entity's copy.
            List<String> aggRuleIdsByEntity = aggDataByEntityId.stream().map(bean -> (String) bean.get("aggregation_rule_id")).collect(Collectors.toList());

            // Rewrites the caller's filter in place so entity_id matches null, which turns the
            // same filter into a query for model-level rules.
            transferFilterEntityId(filter);
            // 如果 属于该实体的规则有, 先把那部分去掉
            if(aggRuleIdsByEntity.size() > 0) {
                filter.and(Filter.notIn("aggregation_rule_id", aggRuleIdsByEntity));
            }
            // Both queries fetch up to 100000 rows and ignore limit and offset, because paging
            // happens after the merge.
            List<Map<String, Object>> aggDataByModel = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search",
                    filter, finalProperties, 100000, 0, order);
            // Model rules come first and entity copies after, and that combined order is what the
            // page is cut from.
            List<Map<String, Object>> allList = new ArrayList<>();
            if(aggDataByModel.size() > 0) {
                allList.addAll(aggDataByModel);
            }
            if(aggDataByEntityId.size() > 0) {
                allList.addAll(aggDataByEntityId);
            }
            // 如果查询起始行超出全部数据, 直接返回空的list
            if(allList.size() < offset) {
                // For example, 5 merged rules with an offset of 10 gives an empty page.
                return new ArrayList<>();
            }
            // For example, offset 20 and limit 10 on 25 merged rows caps toIndex at 25 and returns
            // rows 20 to 24.
            int toIndex = limit + offset;
            if(toIndex > allList.size()){
                toIndex = allList.size();
            }
            // subList is a view of allList, so the items enriched below are the same maps the
            // caller receives.
            aggRuleList = allList.subList(offset, toIndex);
        }

        // An empty or null result skips the rule-engine lookups entirely.
        if (aggRuleList == null || aggRuleList.size() == 0) {
            return aggRuleList;
        }
        if(finalProperties.contains("rule_engine_id")){
            List<String> ruleEngineIds = aggRuleList.stream().filter(bean -> StringUtils.isNotBlank((String)bean.get("rule_engine_id")))
                    .map(bean -> bean.get("rule_engine_id").toString()).collect(Collectors.toList());
            List<String> ruleEngineProperties = new ArrayList<>();
            // Checks the caller's original properties, so rule_engine_id added only for
            // execute_status does not pull engine fields.
            if(properties.contains("dest_store")) {
                ruleEngineProperties.add("dest_store");
            }
            if(properties.contains("exec_strategy")) {
                ruleEngineProperties.add("exec_strategy");
            }
            if(ruleEngineProperties.size() > 0){
                // One in-query fetches all needed engine records, limited to the number of engine
                // ids collected.
                List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine")
                        .search(Filter.in("id", ruleEngineIds), ruleEngineProperties, ruleEngineIds.size(), 0, null);
                if(ruleEngineList.size() > 0) {
                    for(Map<String, Object> aggItem : aggRuleList) {
                        if(aggItem.get("rule_engine_id") == null){
                            continue;
                        }
                        String ruleEngineId = aggItem.get("rule_engine_id").toString();
                        // A linear scan per rule matches the engine record whose id equals this
                        // rule's rule_engine_id; rules with no match keep their own values.
                        Map<String, Object> ruleEngineItem = ruleEngineList.stream()
                                .filter(bean -> ruleEngineId.equals(bean.get("id"))).findFirst().orElse(null);
                        if(ruleEngineItem == null){
                            continue;
                        }
                        ruleEngineProperties.forEach(bean -> {
                            aggItem.put(bean, ruleEngineItem.get(bean));
                        });
                    }
                }
            }
        }
        // Execution status depends on whether this entity is in the engine context, so it is
        // computed only when an entity id was given.
        if (properties.contains("execute_status") && StringUtils.isNotBlank(entityId)) {
            for(Map<String, Object> aggRuleItem : aggRuleList){
                String executeStatus = getExecuteStatus(rs, entityId, aggRuleItem);
                aggRuleItem.put("execute_status", executeStatus);
            }
        }
        return aggRuleList;
    }

    /**
     * Mirrors search's entity branch without paging. For example, 3 entity copies plus 5 model
     * rules, 2 of which are overridden, gives 3 + (5 − 2) = 6.
     */
    public long count(RecordSet rs, Filter filter) {
        String entityId = (String)filter.getParameter("entity_id");
        List<Map<String, Object>> aggRuleList = null;
        if(StringUtils.isBlank(entityId)) {
            return (Long) rs.callSuper(AggregationRule.class, "count", filter);
        }
        // 实体id不为空, 先根据实体id去查询子实体的聚合规则
        List<Map<String, Object>> aggDataByEntityId = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search",
                filter, Arrays.asList("aggregation_rule_id"), 100000, 0, null);
        // Collects the rule ids the entity already overrides, so their model-level rows are left
        // out of the count.
        List<String> aggRuleIdsByEntity = aggDataByEntityId.stream().map(bean -> (String) bean.get("aggregation_rule_id")).collect(Collectors.toList());

        // Mutates the caller's filter, as search does, so entity_id matches null for the
        // model-level count.
        transferFilterEntityId(filter);
        // 如果 属于该实体的规则有, 先把那部分去掉
        if(aggRuleIdsByEntity.size() > 0) {
            filter.and(Filter.notIn("aggregation_rule_id", aggRuleIdsByEntity));
        }
        Long countByModel = (Long) rs.callSuper(AggregationRule.class, "count", filter);
        return countByModel + aggDataByEntityId.size();
    }

    /**
     * Updates one rule in a fixed order: engine entity context, program regeneration, propagation
     * to entity copies or creation of a new copy, history toggling, engine upsert, the inherited
     * update, then an "update" message on Redis.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values){
        // Turns an explicit null into false so updateHistoryDatabaseExec sees a real transition
        // instead of returning early.
        if(values.containsKey("history_database_exec") && values.get("history_database_exec") == null){
            values.put("history_database_exec", false);
        }
        // Loads every stored field of the current record. Later steps merge values into it, and
        // get(0) expects the record to exist.
        List<Map<String, Object>> oldAggList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search",
                                                        Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null);
        Map<String, Object> oldAggRule = oldAggList.get(0);
        String modelId = oldAggRule.get("model_id").toString();
        String entityId = (String)values.get("entity_id");
        // Taken from the stored record, not the incoming values, so entity copies are found by the
        // rule id they were created with.
        String aggregationRuleId = (String)oldAggRule.get("aggregation_rule_id");
        // Uniqueness is checked only for model-level edits that send aggregation_rule_id, and the
        // record itself is excluded by its id.
        if(!values.containsKey("entity_id") && values.containsKey("aggregation_rule_id")){
            // 校验name和 聚合规则id是否已经存在
            checkNameAndRuleId(rs, rs.getId(), modelId, (String)values.get("name"), (String)values.get("aggregation_rule_id"));
        }
        // Reacts only when auto_exec is present and differs from the stored value, and only for
        // records that have a rule id.
        if(values.containsKey("auto_exec") && values.get("auto_exec") != oldAggRule.get("auto_exec")
            && StringUtils.isNotBlank(aggregationRuleId)){
            Boolean autoExec = (Boolean)values.get("auto_exec");
            String ruleEngineId = oldAggRule.get("rule_engine_id").toString();
            // Turning auto_exec on attaches enabled entities, minus those that have their own copy
            // of the rule, as computed by getEnableEntityId.
            if(autoExec){
                // 先要查找是否有实体, 然后再查询实体中是否有重复的聚合规则
                List<String> entityIds = getEnableEntityId(rs, modelId, entityId, aggregationRuleId);
                if(entityIds.size() > 0){
                    // 需要把实体id加到规则中
                    rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, entityIds);
                }
            } else {
                // 从执行的规则中剔除实体id
                Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine")
                        .call("getRuleContext", ruleEngineId);
                if(ruleContext.containsKey("entityIds")) {
                    List<String> entityIds = (List<String>) ruleContext.get("entityIds");
                    if (entityIds != null && entityIds.size() > 0) {
                        rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", ruleEngineId, entityIds);
                    }
                }

            }

        }
        // 同时修改了聚合模式和聚合条件时, 重新生成脚本
        if(values.containsKey("agg_mode") && values.containsKey("condition_easy")){
            // The program is regenerated only when both agg_mode and condition_easy are present.
            // condition_easy is serialised to JSON unless it is already a string.
            String programId = (String)oldAggList.get(0).get("program_id");
            String programContent = null;
            String condition = null;
            if(values.get("condition_easy") != null){
                if(values.get("condition_easy") instanceof String){
                    condition = values.get("condition_easy").toString();
                } else {
                    condition = JSONObject.toJSONString(values.get("condition_easy"));
                }
            }
            // An existing program only gets new content; otherwise addProgram creates one and its
            // id is written back into values so the update stores it.
            if (StringUtils.isNotBlank(programId)) {
                String aggMode = values.get("agg_mode").toString();
                // 更新聚合
                if ("sequence".equals(aggMode)) {
                    List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>) values.get("agg_strategy_sequence");
                    programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, (String) values.get("entity_id"));
                } else {
                    List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>) values.get("agg_strategy_struct");
                    programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, (String) values.get("entity_id"));
                }
                Map<String, Object> programData = new HashMap<>();
                programData.put("content", programContent);
                rs.getMeta().get("iiot_program_user_program").browse(programId).update(programData);
            } else {
                // 增加脚本
                String programIdByNew = addProgram(rs, values, modelId, (String) values.get("entity_id"));
                values.put("program_id", programIdByNew);
            }
        }

        // 更改了聚合策略, 则默认批量修改物实体上的聚合策略
        if(!values.containsKey("entity_id") && !values.containsKey("is_enable")){
            Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
            aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
            // Builds the entity-copy condition on entity_id so model-level rows are left out of
            // the propagation.
            aggEntityIdFilter.and(Filter.notEqualNull("entity_id").or(Filter.equal("entity_id", "")));
            List<Map<String, Object>> aggEntityList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search",
                    aggEntityIdFilter, Arrays.asList("model_id", "program_id", "entity_id"), 100000, 0, null);
            if(aggEntityList != null && aggEntityList.size() > 0){
                for(Map<String, Object> aggEntity : aggEntityList){
                    Map<String, Object> aggUpdateMap = new HashMap<>(values);
                    aggUpdateMap.remove("id");
                    aggUpdateMap.remove("exec_strategy");
                    aggUpdateMap.remove("dest_store");
                    // Setting entity_id makes the nested update take the entity path, so
                    // propagation does not cascade again from the copy.
                    aggUpdateMap.put("entity_id", aggEntity.get("entity_id"));
                    // Goes back through this update method for the copy, which regenerates its
                    // program and updates its engine as needed.
                    rs.browse(aggEntity.get("id").toString()).update(aggUpdateMap);
                }
            }

        }
        // 如果物实体id有值, 看下是否已经存在当前的聚合规则, 如果不存在, 就创建一条规则
        if(values.containsKey("entity_id") && StringUtils.isNotBlank((String) values.get("entity_id"))
                && StringUtils.isBlank((String)oldAggRule.get("entity_id"))) {
            // Runs when an entity-scoped edit targets a model-level rule, and checks whether that
            // entity already has its own copy.
            Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
            aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
            aggEntityIdFilter.and(Filter.equal("entity_id", values.get("entity_id")));
            List<Map<String, Object>> ruleByEntity = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search",
                    aggEntityIdFilter, Arrays.asList("id"), 1, 0, null);

            // When the copy exists, only dest_store and exec_strategy are forwarded. A size above
            // 2 means at least one of them is present besides entity_id and model_id. The model
            // rule itself is left unchanged.
            if (ruleByEntity != null && ruleByEntity.size() != 0) {
                // 规则已经存在, 更新对应的实体规则
                Map<String, Object> updateEntityValue = new HashMap<>();
                if(values.containsKey("dest_store")){
                    updateEntityValue.put("dest_store", values.get("dest_store"));
                }
                if(values.containsKey("exec_strategy")){
                    updateEntityValue.put("exec_strategy", values.get("exec_strategy"));
                }
                updateEntityValue.put("entity_id", values.get("entity_id"));
                updateEntityValue.put("model_id", modelId);
                if(updateEntityValue.size() > 2){
                    rs.browse(ruleByEntity.get(0).get("id").toString()).update(updateEntityValue);
                }
                return rs;
            }
            // 规则不存在,  创建对应的实体规则
            String ruleEngineId = (String)oldAggRule.get("rule_engine_id");

            // 创建规则
            oldAggRule.putAll(values);
            // Removing the id makes create insert a new row. Create then builds a separate program
            // and engine for the entity copy under the same aggregation_rule_id.
            oldAggRule.remove("id");
            rs.create(Arrays.asList(oldAggRule));
            // 要把原规则中的实体id删除
            if(StringUtils.isNotBlank(ruleEngineId)) {
                // Detaches the entity from the model rule's engine so the entity is not aggregated
                // by both engines.
                rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId",
                        ruleEngineId, Arrays.asList(values.get("entity_id").toString()));
            }
            return rs;
        }
        // Must run before the merge on the next line, because it compares the incoming history
        // flag with the stored one.
        updateHistoryDatabaseExec(rs, values, oldAggRule);
        oldAggRule.putAll(values);
        // A record with no engine gets one unless the update disables it. The new id is written to
        // both maps so the inherited update persists it.
        if(StringUtils.isBlank((String)oldAggRule.get("rule_engine_id")) && !"0".equals(values.get("is_enable"))){
            // 创建规则
            String ruleEngineIdNew = createAggRuleEngine(rs, oldAggRule);
            oldAggRule.put("rule_engine_id", ruleEngineIdNew);
            values.put("rule_engine_id", ruleEngineIdNew);
        } else {
            Map<String, Object> ruleEngineValues = new HashMap<>();
            // The merged exec_strategy is sent to the engine, and cron is copied from the incoming
            // map, which may be null.
            if(values.containsKey("exec_strategy")) {
                ruleEngineValues.put("exec_strategy", oldAggRule.get("exec_strategy"));
                Map<String, Object> execStrategyMap = (Map<String, Object>) values.get("exec_strategy");
                ruleEngineValues.put("cron", execStrategyMap.get("cron"));
                String execTimeRule = (String)execStrategyMap.get("exec_time_rule");
                if("cron".equals(execTimeRule)){
                    // Only cron rules change the engine's execution_mode here; other timing rules
                    // leave the engine's current mode as it is.
                    ruleEngineValues.put("execution_mode", "4");
                }
            }
            if(values.containsKey("dest_store")) {
                ruleEngineValues.put("dest_store", oldAggRule.get("dest_store"));
            }
            if(ruleEngineValues.size() > 0 ) {
                rs.getMeta().get("iiot_ruleengine").browse(oldAggRule.get("rule_engine_id").toString()).update(ruleEngineValues);
            }
        }

        // The inherited update writes the merged values, then the change is committed and flushed
        // before the Redis message is sent.
        RecordSet updateResult = (RecordSet) rs.callSuper(AggregationRule.class, "update", values);
        updateResult.getMeta().commit();
        updateResult.getMeta().flush();
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(updateResult.getIds(), ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:agg_rule", message);
        return updateResult;
    }

    /**
     * Deletes the given rules together with their programs and engines, drops destination tables
     * no other rule uses, and publishes the removed aggregation model ids.
     */
    @SDK.MethodService(description = "删除")
    public boolean delete(RecordSet rs){
        // Loads the selected records; an empty result ends in a UserException instead of a silent
        // no-op.
        List<Map<String, Object>> aggRules = rs.search(Filter.in("id", rs.getIds()),
                Arrays.asList("model_id", "entity_id", "rule_engine_id", "program_id", "aggregation_rule_id"), rs.getIds().length, 0, null);
        if(aggRules.size() == 0){
            throw new UserException("该聚合规则不存在，请检查参数");
        }
        // Model and entity are taken from the first record only, so the cascade below is scoped by
        // that record.
        String modelId = aggRules.get(0).get("model_id").toString();
        String entityId = (String)aggRules.get(0).get("entity_id");
        List<String> aggregationRuleIds = aggRules.stream().map(bean -> bean.get("aggregation_rule_id").toString()).collect(Collectors.toList());

        // 如果是实体上的聚合规则, 就不执行联动删除
        Filter filter = Filter.equal("model_id", modelId);
        filter.and(Filter.in("aggregation_rule_id", aggregationRuleIds));
        // If the first record is model-level, every record sharing these rule ids in the model is
        // deleted, including entity copies; otherwise only that entity's records are.
        if(StringUtils.isNotBlank(entityId)){
            filter.and(Filter.equal("entity_id", entityId));
        }
        List<Map<String, Object>> needDeleteRules = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",
                filter, Arrays.asList("model_id", "entity_id", "rule_engine_id", "program_id", "agg_dest_table", "aggregation_rule_id"),
                        1000000, 0, null);
        if(needDeleteRules == null || needDeleteRules.size() == 0){
            return false;
        }
        List<String> deleteIds = needDeleteRules.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        // Uses the inherited delete on the full set, then flushes and commits before the related
        // records are removed.
        rs.browse(deleteIds).callSuper(AggregationRule.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        // 删除对应的规则引擎
        List<String> deleteRuleEngineIds = needDeleteRules.stream().filter(bean -> StringUtils.isNotBlank((String)bean.get("rule_engine_id")))
                .map(bean -> bean.get("rule_engine_id").toString()).collect(Collectors.toList());
        // Engines and programs are deleted by the ids taken from each deleted record; blank ids
        // are filtered out first.
        rs.getMeta().get("iiot_ruleengine").browse(deleteRuleEngineIds).delete();
        // 删除对应的脚本
        List<String> deleteProgramIds = needDeleteRules.stream().filter(bean -> StringUtils.isNotBlank((String)bean.get("program_id")))
                .map(bean -> bean.get("program_id").toString()).collect(Collectors.toList());
        rs.getMeta().get("iiot_program_user_program").browse(deleteProgramIds).delete();
        List<String> ruleEngineIds = new ArrayList<>();
        List<String> programIds = new ArrayList<>();
        List<String> aggModelIdList = new ArrayList<>();
        for(Map<String, Object> aggItem : needDeleteRules){
            if(StringUtils.isNotBlank((String)aggItem.get("rule_engine_id"))) {
                ruleEngineIds.add(aggItem.get("rule_engine_id").toString());
            }
            if(StringUtils.isNotBlank((String)aggItem.get("program_id"))) {
                programIds.add(aggItem.get("program_id").toString());
            }
            String modelIdByItem = (String)aggItem.get("model_id");
            String aggregation_rule_id = (String)aggItem.get("aggregation_rule_id");
            String entity_id = (String)aggItem.get("entity_id");
            // Computes the same aggregation model id that registerAggModelToEngine registered, so
            // the Redis message and the table drop use matching keys.
            String aggModelId = AggModelUtil.getAggModelId(modelIdByItem, aggregation_rule_id, entity_id);
            aggModelIdList.add(aggModelId);
            // 删除数据表
            dropDestTable(rs, aggItem, deleteIds, aggModelId);
        }
        // Unlike create and update, the delete message carries aggregation model ids instead of
        // record ids.
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(aggModelIdList, ",");
        String message = String.format("delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:agg_rule", message);
        return true;
    }

    /**
     * Returns the record with every field, and overlays exec_strategy and dest_store from its
     * rule-engine record when that record is found.
     */
    @SDK.MethodService(description = "查询聚合规则详情")
    public List<Map<String, Object>> getDetail(RecordSet rs){
        List<Map<String, Object>> aggList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null);
        if(aggList == null || aggList.size() == 0){
            throw new UserException("找不到该聚合规则, 请检查参数");
        }
        Map<String, Object> aggItem = aggList.get(0);
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", aggItem.get("rule_engine_id")),
                Arrays.asList("exec_strategy", "dest_store"), 1, 0, null);
        if(ruleEngineList != null && ruleEngineList.size() > 0){
            Map<String, Object> ruleEngine = ruleEngineList.get(0);
            aggItem.put("exec_strategy", ruleEngine.get("exec_strategy"));
            aggItem.put("dest_store", ruleEngine.get("dest_store"));
        }
        return Arrays.asList(aggItem);
    }

    /**
     * Disables the model rule and every entity copy sharing its aggregation_rule_id. Each engine
     * is stopped and its context removed, and each program is stopped.
     */
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs){
        String aggRuleId = rs.getId();
        List<Map<String, Object>> aggRules = rs.search(Filter.equal("id", aggRuleId),
                Arrays.asList("model_id", "aggregation_rule_id"), 1, 0, null);
        if(aggRules.size() == 0){
            throw new UserException("该聚合规则不存在，请检查参数");
        }
        Map<String, Object> aggItem = aggRules.get(0);
        String modelId = (String)aggItem.get("model_id");
        String aggregationRuleId = (String)aggItem.get("aggregation_rule_id");
        Filter filter = Filter.equal("model_id", modelId);
        // 找到对应的聚合规则实体, 设置状态为 停用
        filter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        List<Map<String, Object>> aggRulesAll = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",
                filter, Arrays.asList("rule_engine_id", "program_id", "model_id", "aggregation_rule_id"), 1000000, 0, null);
        for(Map<String, Object> item : aggRulesAll) {
            // Goes through update with only is_enable, so neither propagation nor history handling
            // runs, and no engine is created because the value is "0".
            rs.browse(item.get("id").toString()).update(new HashMap<String, Object>() {{
                put("is_enable", "0");
            }});
            String ruleEngineId = (String) item.get("rule_engine_id");
            String programId = (String) item.get("program_id");
            // 停用规则引擎
            if (StringUtils.isNotBlank(ruleEngineId)) {
                // Stops the engine, then discards its runtime context, which clears the entity ids
                // it held.
                rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).call("stopUsing", false);
                rs.getMeta().get("iiot_ruleengine").call("removeRuleContext", Arrays.asList(ruleEngineId));
            }
            // 停用脚本
            if (StringUtils.isNotBlank(programId)) {
                rs.getMeta().get("iiot_program_user_program").browse(programId).call("stopUsing");
            }
        }
        return true;
    }

    /**
     * Re-enables the model rule and its entity copies. It refills each engine's entity ids with
     * the enabled entities in scope, then starts the engine and initialises its aggregation
     * context.
     */
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs){
        String aggRuleId = rs.getId();
        List<Map<String, Object>> aggRules = rs.search(Filter.equal("id", aggRuleId),
                Arrays.asList("aggregation_rule_id", "model_id"), 1, 0, null);
        if(aggRules.size() == 0){
            throw new UserException("该聚合规则不存在，请检查参数");
        }
        Map<String, Object> currAgg = aggRules.get(0);
        String modelId = (String)currAgg.get("model_id");
        String aggregationRuleId = (String)currAgg.get("aggregation_rule_id");
        Filter filter = Filter.equal("model_id", modelId);
        filter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        List<Map<String, Object>> aggRulesAll = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",
                filter, Arrays.asList("rule_engine_id", "program_id", "model_id", "entity_id", "aggregation_rule_id"), 1000000, 0, null);
        for(Map<String, Object> item : aggRulesAll){
            // Passing is_enable "1" through update also creates an engine for a record that has
            // none, because of update's rule_engine_id check.
            rs.browse(item.get("id").toString()).update(new HashMap<String, Object>(){{
                put("is_enable", "1");
            }});
            String ruleEngineId = (String)item.get("rule_engine_id");
            String programId = (String)item.get("program_id");
            if(StringUtils.isNotBlank(ruleEngineId)){
                // 增加实体ID
                Filter filterEntity = Filter.equal("model_id", item.get("model_id"));
                // For an entity copy only that entity is added; for the model rule all enabled
                // entities of the model are added.
                String entityId = (String)item.get("entity_id");
                if(StringUtils.isNotBlank(entityId)){
                    filterEntity.and(Filter.equal("id", entityId));
                }
                filterEntity.and(Filter.equal("is_enable", "1"));

                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(
                        filterEntity, Arrays.asList("id"), 1000000, 0, null);
                if(entityList.size() > 0) {
                    List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
                    rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, entityIds);
                }
                // 启用规则引擎
                rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).call("startUsing", false);
                // Called after startUsing so the started engine's aggregation context is set up
                // for this rule.
                rs.getMeta().get("iiot_ruleengine").call("initAggContextById", ruleEngineId);
            }
            if(StringUtils.isNotBlank(programId)){
                // 启用脚本
                rs.getMeta().get("iiot_program_user_program").browse(ruleEngineId).call("startUsing");
            }
        }
        return true;
    }

    /**
     * Returns the attributes of a registered model by name. registerAggModelToEngine stores the
     * whole rule map there, so this exposes a registered aggregation model's settings.
     */
    @SDK.MethodService(description = "查询聚合规则模型缓存")
    public Map<String, Object> getModelAttrs(RecordSet rs, String aggName){
        ModelMeta modelMeta = rs.getMeta().get(aggName).getModel();
        if(modelMeta == null){
            throw new UserException("该聚合模型不存在");
        }
        return modelMeta.getAttrs();
    }

    /**
     * Runs a rule for one entity by adding it to the entity copy's engine context, or the model
     * rule's if there is no copy; fails if the model rule is missing or disabled.
     */
    @SDK.MethodService(description = "手动执行聚合规则")
    public Boolean execute(RecordSet rs, String entityId, String aggRuleName){
        if(StringUtils.isBlank(entityId)){
            throw new UserException("物实体id不能为空");
        }
        // The entity's thing model is resolved first, because rules are keyed by model_id and
        // name.
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        // 先找到物模型下面的聚合规则
        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("name", aggRuleName));
        // equalNull limits this search to the model-level rule, whose enable flag gates execution
        // for every entity.
        filterAgg.and(Filter.equalNull("entity_id"));
        List<Map<String, Object>> aggModelList = rs.search(filterAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if(aggModelList.size() == 0){
            throw new UserException("所属物模型找不到该聚合规则：" + aggRuleName);
        }
        String isEnable = (String)aggModelList.get(0).get("is_enable");
        if(!"1".equals(isEnable)){
            throw new UserException("该实体所属模型的聚合规则已被禁用，如需执行请先前往所属物模型启用当前聚合规则");
        }
        // 找到对应的物实体聚合规则
        Filter filterEntityAgg = Filter.equal("model_id", modelId);
        filterEntityAgg.and(Filter.equal("name", aggRuleName));
        filterEntityAgg.and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> aggEntityModelList = rs.search(filterEntityAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        // Uses the entity copy if one exists, otherwise the model rule.
        Map<String, Object> aggRuleByEntity = aggEntityModelList.size() > 0 ? aggEntityModelList.get(0) : aggModelList.get(0);
        String ruleEngineId = aggRuleByEntity.get("rule_engine_id").toString();

        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        // Adding the entity to the engine context is what makes the next timer run aggregate it.
        rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, entityIds);
        return true;
    }
    /**
     * Stops a rule for one entity by removing it from the entity copy's engine context, or the
     * model rule's if there is no copy.
     */
    @SDK.MethodService(description = "中止执行聚合规则")
    public Boolean stopExecute(RecordSet rs, String entityId, String aggRuleName){
        // Unlike execute, there is no enable check here, so an entity can be detached even while
        // the model rule is disabled.
        if(StringUtils.isBlank(entityId)){
            throw new UserException("物实体id不能为空");
        }
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        // 先找到物模型下面的聚合规则
        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("name", aggRuleName));
        filterAgg.and(Filter.equalNull("entity_id"));
        List<Map<String, Object>> aggModelList = rs.search(filterAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if(aggModelList.size() == 0){
            throw new UserException("所属物模型找不到该聚合规则：" + aggRuleName);
        }

        // 找到对应的物实体聚合规则
        Filter filterEntityAgg = Filter.equal("model_id", modelId);
        filterEntityAgg.and(Filter.equal("name", aggRuleName));
        filterEntityAgg.and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> aggEntityModelList = rs.search(filterEntityAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        Map<String, Object> aggRuleByEntity = aggEntityModelList.size() > 0 ? aggEntityModelList.get(0) : aggModelList.get(0);
        String ruleEngineId = aggRuleByEntity.get("rule_engine_id").toString();

        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        // Removing the entity from the context stops future runs for it, while other entities stay
        // attached.
        rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", ruleEngineId, entityIds);
        return true;
    }

    /**
     * Called by generated scripts at run time with their ruleId, so condition edits apply without
     * regenerating the script. Returns null when no record holds that engine id.
     */
    public String getEasyConditionByRuleEngineId(RecordSet rs, String ruleEngineId){
        List<Map<String, Object>> ruleList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class,"search",
                Filter.equal("rule_engine_id", ruleEngineId), Arrays.asList("condition_easy"), 1, 0, null);
        if(ruleList == null || ruleList.size() == 0){
            return null;
        }
        return JSONObject.toJSONString(ruleList.get(0).get("condition_easy"));
    }

    /**
     * Rebuilds the script content of every rule that has a program, from its stored mode,
     * condition and strategy, and leaves the engines as they are.
     */
    @SDK.MethodService(description = "修复数据", name = "fixAggRuleAll", auth = "fixAggRuleAll")
    public String fixAggRuleAll(RecordSet rs){
        Filter filter = Filter.notEqualNull("model_id");
        List<String> properties = Arrays.asList("model_id", "program_id", "agg_mode", "agg_strategy_sequence", "agg_strategy_struct",
                "entity_id", "condition_easy");
        // Fetches up to 10,000,000 rules with a model id in one inherited search.
        List<Map<String, Object>> ruleList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class,"search",
                filter, properties, 10000000, 0, null);
        if(ruleList == null || ruleList.size() == 0){
            return "无聚合规则，修复完成";
        }
        for(Map<String, Object> ruleItem : ruleList) {
            String modelId = ruleItem.get("model_id").toString();
            String programId = (String)ruleItem.get("program_id");
            if(StringUtils.isNotBlank(programId)){
                String programContent = null;
                String aggMode = ruleItem.get("agg_mode").toString();
                String condition = null;
                if(ruleItem.get("condition_easy") != null){
                    if(ruleItem.get("condition_easy") instanceof String){
                        condition = ruleItem.get("condition_easy").toString();
                    } else {
                        condition = JSONObject.toJSONString(ruleItem.get("condition_easy"));
                    }
                }
                if("sequence".equals(aggMode)){
                    List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>)ruleItem.get("agg_strategy_sequence");
                    programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, (String)ruleItem.get("entity_id"));
                } else {
                    List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>)ruleItem.get("agg_strategy_struct");
                    programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, (String)ruleItem.get("entity_id"));
                }
                Map<String, Object> programData = new HashMap<>();
                programData.put("content", programContent);
                rs.getMeta().get("iiot_program_user_program").browse(programId).update(programData);
            }
        }
        return "修复完成";
    }

    /**
     * Evaluates a stored rule's easy condition directly against the iiot_tdengine model's
     * searchTimeList for the given entities and time range.
     */
    @SDK.MethodService(description = "测试条件过滤", name = "testSelectTimeList", auth = "testSelectTimeList")
    public List<Map<String, Object>> testSelectTimeList(RecordSet rs, List<String> entityIds, String aggRuleId,
                                                        Long startTime, Long endTime){
        List<Map<String, Object>> ruleList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class,"search",
                Filter.equal("id", aggRuleId), Arrays.asList("condition_easy"), 1, 0, null);
        String condition = JSONObject.toJSONString(ruleList.get(0).get("condition_easy"));
        return (List<Map<String, Object>>)rs.getMeta().get("iiot_tdengine").call("searchTimeList", entityIds,
                condition, startTime, endTime);
    }

    /**
     * Loads every rule, up to 100,000,000 ordered by id, and registers each one as an in-memory
     * aggregation model. It returns how many were loaded, or 0 after logging any failure to the
     * logger and to the iiot_log_loki model.
     */
    public Integer initAggModels(RecordSet rs){
        try {
            // 查询所有聚合模型
            List<Map<String, Object>> aggModels = rs.search(new Filter(), Arrays.asList("name", "aggregation_rule_id", "condition_complex_flag", "condition_easy", "condition_express", "exec_strategy", "auto_exec", "history_status", "history_database_exec", "is_enable", "program_id", "rule_engine_id", "model_id", "entity_id", "description", "agg_mode", "agg_status", "agg_data_type", "agg_dest_table", "agg_strategy_sequence", "agg_strategy_struct", "dest_store"), 100000000, null, "id");
            if(aggModels == null || aggModels.size() == 0){
                return 0;
            }
            registerAggModelToEngine(rs, aggModels);
            return aggModels.size();
        } catch (Exception e){
            logger.error("初始化注册聚合模型失败", e);
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.info(logRs, "初始化注册聚合模型失败" + e.getMessage());
            return 0;
        }
    }

    /**
     * For each rule, builds an abstract memory ModelMeta whose id is the aggregation model id and
     * whose attrs are the rule's values, registers it, and asks the target store's data model to
     * init the table.
     */
    public void registerAggModelToEngine(RecordSet rs, List<Map<String, Object>> valuesList){
        // 生成聚合模型, 放入到模型引擎中
        for(Map<String,Object> values : valuesList) {
            // Works on a copy so id and name can be replaced without changing the caller's map.
            Map<String, Object> temp = new HashMap<>(values);
            String modelId = (String)temp.get("model_id");
            String parent_name = getDataModelName(rs, values.get("dest_store"));
            // A rule whose thing model cannot be found is skipped, and nothing is registered for
            // it.
            ModelMeta modelMetaByModelId = ModelUtil.getModelById(rs, modelId);
            if(modelMetaByModelId == null){
                continue;
            }
            String modelNameByModelId = modelMetaByModelId.getName();
            String entityId = (String)temp.get("entity_id");
            String aggregationRuleId = (String)temp.get("aggregation_rule_id");
            // 新建一个模型
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
            // origin_id keeps the rule record's id, because id is replaced by the aggregation
            // model id.
            temp.put("origin_id", values.get("id"));
            temp.put("name", AggModelUtil.getAggModelName(modelNameByModelId, (String) temp.get("name"), (String) temp.get("entity_id")));
            temp.put("id", aggModelId);
            ModelMeta modelMeta = AggDataUtil.transMap2ModelMeta(temp);
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);
            modelMeta.setParents(Collections.singletonList(parent_name));
            modelMeta.setAttrs(temp);
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);
            // The App argument is set on the meta before registering the model.
            rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
            rs.getMeta().registerBaseMeta(modelMeta);

            Map destStore = (Map)values.get("dest_store");
            if(destStore != null){
                // tdengine, mysql and oracle use the platform's default connection; "other" uses
                // dest_data_type with the stored connection fields. influxdb and unknown sources
                // register the model but init no table.
                if("tdengine".equals(destStore.get("dest_source"))) { // 默认存储
                    initTdEngineDefault(rs, aggModelId, values);

                } else if("mysql".equals(destStore.get("dest_source"))){// 默认存储
                    initMysqlDefault(rs, true, aggModelId, values);
                } else if("oracle".equals(destStore.get("dest_source"))) {
                    initOracleDefault(rs, true, aggModelId, values);
                } else if("other".equals(destStore.get("dest_source"))){
                    if("mysql".equals(destStore.get("dest_data_type"))){ //  其他 MySQL
                        initMysqlDefault(rs, false, aggModelId, values);
                    } else if("oracle".equals(destStore.get("dest_data_type"))){ //  其他 Oracle
                        initOracleDefault(rs, false, aggModelId, values);
                    }
                }
            }
        }
    }
    /**
     * Single-rule counterpart of registerAggModelToEngine. It builds, registers and inits in the
     * same way but does not skip a rule whose thing model is missing.
     */
    public void updateAggModelToEngine(RecordSet rs, Map<String, Object> values){
        Map<String, Object> temp = new HashMap<>(values);
        String modelId = (String)temp.get("model_id");
        ModelMeta modelMetaByModelId = ModelUtil.getModelById(rs, modelId);
        String modelNameByModelId = modelMetaByModelId.getName();
        temp.put("origin_id", values.get("id"));
        temp.put("name", AggModelUtil.getAggModelName(modelNameByModelId, (String)temp.get("name"), (String)temp.get("entity_id")));
        String aggModelId = AggModelUtil.getAggModelId(modelId, (String)temp.get("aggregation_rule_id"), (String)temp.get("entity_id"));
        temp.put("id", aggModelId);
        ModelMeta modelMeta = AggDataUtil.transMap2ModelMeta(temp);
        String parent_name = getDataModelName(rs, values.get("dest_store"));
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);
        modelMeta.setParents(Collections.singletonList(parent_name));
        modelMeta.setAttrs(temp);
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(modelMeta);

        Map destStore = (Map)values.get("dest_store");
        if(destStore != null){
            if("tdengine".equals(destStore.get("dest_source"))) { // 默认存储
                initTdEngineDefault(rs, aggModelId, values);

            } else if("mysql".equals(destStore.get("dest_source"))){// 默认存储
                initMysqlDefault(rs, true, aggModelId, values);
            } else if("oracle".equals(destStore.get("dest_source"))) {
                initOracleDefault(rs, true, aggModelId, values);
            } else if("other".equals(destStore.get("dest_source"))){
                if("mysql".equals(destStore.get("dest_data_type"))){ //  其他 MySQL
                    initMysqlDefault(rs, false, aggModelId, values);
                } else if("oracle".equals(destStore.get("dest_data_type"))){ //  其他 Oracle
                    initOracleDefault(rs, false, aggModelId, values);
                }
            }
        }
    }

    /**
     * Maps each given id to its final model id through AggDataUtil and removes that model from the
     * meta under the App argument.
     */
    public void removeAggModelFromEngine(RecordSet rs, Set<String> modelIds){
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        for(String modelId : modelIds) {
            rs.getMeta().removeBaseMeta(AggDataUtil.transOriginalId2FinalId(modelId));
        }
    }

    /**
     * Lists the storage options to offer. For example, a MySQL dbcp url with tdengine as the
     * default time-series store gives [mysql, tdengine, other]; "other" is always appended.
     */
    @SDK.MethodService(description = "查询下拉数据源表格")
    public List<String> searchDestDataSource(RecordSet rs){
        List<String> result = new ArrayList<>();
        Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
        String url = dbcpProperty.getProperty("url","");
        if (url.contains("mysql")){
            result.add("mysql");
        } else if (url.contains("oracle")) {
            result.add("oracle");
        }

        // A default store model named time_series_store adds nothing, so only a concrete tdengine
        // or influxdb store is listed.
        String storeModelName = (String)rs.getMeta().get("time_series_store").call("getDefault_store_model");
        if(!"time_series_store".equals(storeModelName)){
            if("iiot_tdengine".equals(storeModelName)){
                result.add("tdengine");
            } else if("iiot_influxdb".equals(storeModelName)) {
                result.add("influxdb");
            }
        }
        result.add("other");
        return result;
    }

    /**
     * For each entity, attaches it to the engines of its own rule copies. When auto_exec is on and
     * the engine holds no entity ids, the engine is started first.
     */
    public void addEntityIdToAllAggRule(RecordSet rs, List<String> entityIds){
        for(String entityId : entityIds) {
            String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            Filter filter = Filter.equal("entity_id", entityId);
            filter.and(Filter.equal("model_id", modelId));
            // Only entity-level copies match, since the filter requires entity_id equal to this
            // entity.
            List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("rule_engine_id", "is_enable", "auto_exec"), 1000000, 0, null);
            if(aggRuleList.size() == 0){
                continue;
            }
            for(Map<String, Object> aggRuleItem : aggRuleList) {
                if(aggRuleItem.get("rule_engine_id") == null){
                    continue;
                }
                String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
                // 如果是自动执行的
                if(aggRuleItem.get("auto_exec") == null || (boolean)aggRuleItem.get("auto_exec")) {
                    Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine")
                            .call("getRuleContext", ruleEngineId);
                    // A missing context or an empty entity list means the engine was idle, so it
                    // is started before the entity is added.
                    if(ruleContext == null || !ruleContext.containsKey("entityIds")) {
                        rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).call("startUsing", false);
                    } else {
                        List<String> entityIdsByRuleEngine = (List<String>)ruleContext.get("entityIds");
                        // 如果此时实体id一个也没有, 就可以启用规则
                        if(entityIdsByRuleEngine == null || entityIdsByRuleEngine.size() == 0) {
                            // 启用规则引擎
                            rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).call("startUsing", false);
                        }
                    }
                }
                // 增加实体ID
                rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, Arrays.asList(entityId));
            }
        }
    }

    /**
     * Detaches each entity from the engines of its own rule copies; copies without an engine id
     * are skipped.
     */
    public void removeEntityIdToAllAggRule(RecordSet rs, List<String> entityIds){
        for(String entityId : entityIds) {
            String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            Filter filter = Filter.equal("entity_id", entityId);
            filter.and(Filter.equal("model_id", modelId));
            List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("rule_engine_id"), 1000000, 0, null);
            if(aggRuleList.size() == 0){
                continue;
            }
            for(Map<String, Object> aggRuleItem : aggRuleList) {
                if(aggRuleItem.get("rule_engine_id") == null){
                    continue;
                }
                String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
                // 移除实体ID
                rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", ruleEngineId, Arrays.asList(entityId));
            }
        }
    }

    /**
     * Groups strategy items by function, then emits script text that aggregates raw properties, or
     * rule-referenced properties, over the run's time window. Results go through
     * aggDataSequenceFunction, are stored through the rule engine, and the list is returned. An
     * empty strategy yields an empty script.
     */
    @SDK.MethodService(description = "时序存储-用户编程脚本")
    public String getAggProgramSequence(RecordSet rs, String condition, List<Map<String, Object>> aggStrategy, String modelId, String entityId){
        if(aggStrategy == null || aggStrategy.size() == 0){
            return "";
        }
        // The generated script filters by condition only when hasEasyCondition accepts it, which
        // requires tdengine as the default store.
        Boolean hasCondition = hasEasyCondition(rs, condition);
        // 按照处理函数找到所有要处理的属性
        Map<String, List<String>> propertyIdsMap = new HashMap<>();
        Map<String, Map<String, List<String>>> aggPropertiesIdsMap = new HashMap<>();

        // For example, items (property, temp, avg), (property, press, avg) and (rule, r1|total,
        // sum) produce {avg:[temp, press]} and {r1:{sum:[total]}}.
        for(Map<String, Object> propertyItem : aggStrategy){
            String type = (String)propertyItem.get("type");
            String propertyId = (String)propertyItem.get("property");
            String function = (String)propertyItem.get("function");
            String agg_property_name = (String)propertyItem.get("agg_property_name");
            List<String> propertyIds = new ArrayList<>();
            // Any type other than "property", including null, is parsed as a
            // referencedRuleId|propertyId pair.
            if("property".equals(type)){
                if(propertyIdsMap.containsKey(function)){
                    propertyIds = propertyIdsMap.get(function);
                }
                propertyIds.add(propertyId);
                propertyIdsMap.put(function, propertyIds);
            } else {
                // 按照|拆分, 然后找到聚合的规则id、聚合规则id对应的属性, 一层层剥离
                String property = propertyItem.get("property").toString();
                int splitChar = property.indexOf("|");
                if(splitChar < 0){
                    throw new UserException(propertyItem.get("property") + "数据不合法");
                }
                // Splits at the first bar, so "r1|a|b" gives rule r1 and property "a|b".
                String aggRuleId = property.substring(0, splitChar);
                String propertyByAggRule = property.substring(splitChar + 1);
                Map<String, List<String>> functionPropertyIdMap = null;
                if(aggPropertiesIdsMap.containsKey(aggRuleId)){
                    functionPropertyIdMap = aggPropertiesIdsMap.get(aggRuleId);
                } else {
                    functionPropertyIdMap = new HashMap<>();
                }
                List<String> propertyList = null;
                if(functionPropertyIdMap.containsKey(function)){
                    propertyList = functionPropertyIdMap.get(function);
                } else {
                    propertyList = new ArrayList<>();
                }
                propertyList.add(propertyByAggRule);
                functionPropertyIdMap.put(function, propertyList);
                aggPropertiesIdsMap.put(aggRuleId, functionPropertyIdMap);
            }
        }
        StringBuilder contentBuilder = new StringBuilder();
        // These variables come from the engine's run context, so every generated script relies on
        // those keys being present.
        contentBuilder.append("def context = iiot.context.getParams();\n");
        contentBuilder.append("def storeModelName = context.get('storeModelName');\n");
        contentBuilder.append("def entityIds = context.get('entityIds');\n");
        contentBuilder.append("def aggStartTime = context.get('aggStartTime');\n");
        contentBuilder.append("def aggEndTime = context.get('aggEndTime');\n");
        contentBuilder.append("def ruleId = context.get('ruleId');\n");
        contentBuilder.append("def aggDataParams = new HashMap(context);\n");
        contentBuilder.append("List<Map> aggDataList = new ArrayList();\n");
        // With a condition, the script reads it again by ruleId at run time and first collects the
        // qualifying timestamps in the window.
        if(hasCondition) {
            contentBuilder.append("def easyCondition = iiot.rs.getMeta().get('iiot_aggregation_rule').call('getEasyConditionByRuleEngineId', ruleId);\n");
            // 达标的时间戳列表
            contentBuilder.append("List<Map> timeList = iiot.rs.getMeta().get(storeModelName).call('searchTimeList', entityIds, easyCondition, aggStartTime, aggEndTime);\n");
        }
        for(Map.Entry<String, List<String>> entry : propertyIdsMap.entrySet()){
            // The function name becomes part of variable and method names, so checkScriptName
            // rejects anything except letters, digits and underscores.
            String function = checkScriptName(entry.getKey());
            List<String> propertyIds = entry.getValue();
            // Property ids are quoted and escaped before being placed in the list literal, for
            // example [ 'temp','press' ].
            String propertyIdsStr = propertyIds.stream().map(bean -> quoteScriptString(bean)).collect(Collectors.joining(","));
            String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
            String funcPropertyIds = function + "PropertyIds";
            String funcAggResult  = function + "AggData";
            contentBuilder.append("def " + funcPropertyIds +" = " + finalPropertyIdsStr + ";\n");
            // 无简易条件表达式时直接聚合, 否则按达标的时间戳列表聚合
            if(!hasCondition) {
                // Calls the store model's method named after the function, or the function name
                // plus ByTimeList with timeList when a condition applies.
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('" + function
                        + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
            } else {
                String functionByTimeList = function + "ByTimeList";
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('" + functionByTimeList
                        + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime, timeList);\n");
            }
            // 处理脚本
            contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
            contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
            contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
            // Post-processes each function's result with the same aggDataParams map, which is
            // overwritten for every block, and the output is appended to aggDataList.
            contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataSequenceFunction', aggDataParams);\n");
            contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
        }
        // 获取依赖的其他聚合规则的数据
        for(Map.Entry<String, Map<String, List<String>>> entry : aggPropertiesIdsMap.entrySet()){
            String aggRuleId = checkScriptName(entry.getKey());
            // Referenced rules are read from their own aggregation model for the same model and
            // entity scope as this rule.
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggRuleId, entityId);
            Map<String, List<String>> functionPropertyMap = entry.getValue();
            for(Map.Entry<String, List<String>> functionEntry : functionPropertyMap.entrySet()){
                String function = checkScriptName(functionEntry.getKey());
                List<String> propertyList = functionEntry.getValue();
                String propertyIdsStr = propertyList.stream().map(bean -> quoteScriptString(bean)).collect(Collectors.joining(","));
                String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
                String funcPropertyIds = aggRuleId + "_" + function + "AggPropertyIds";
                String funcAggResult  = aggRuleId + "_" + function + "AggData";
                contentBuilder.append("def " + funcPropertyIds +" = " + finalPropertyIdsStr + ";\n");
                // Data from a referenced rule comes from iiot.sys.agg_<function> on that rule's
                // aggregation model, not from the raw store.
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.sys.agg_" + function + "(" + quoteScriptString(aggModelId) + ", entityIds, " +
                        funcPropertyIds + ", aggStartTime, aggEndTime);\n");
                // 处理脚本
                contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
                contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
                contentBuilder.append("aggDataParams.put('aggregationRuleId', " + quoteScriptString(aggRuleId) + ");\n");
                contentBuilder.append("aggDataParams.put('aggregationModelId', " + quoteScriptString(aggModelId) + ");\n");
                contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
                contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataSequenceFunction', aggDataParams);\n");
                contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
            }
        }
        // The combined list of every block is stored once through the engine and returned as the
        // script's result.
        contentBuilder.append("iiot.rs.getMeta().get('iiot_ruleengine').call('store', ruleId, aggDataList);\n");
        contentBuilder.append("return aggDataList;\n");
        logger.info("聚合规则生成的脚本为:\n{}", contentBuilder);
        return contentBuilder.toString();
    }

    /**
     * Emits the same script structure as getAggProgramSequence but post-processes with
     * aggDataStructFunction and sets aggModelId for each referenced rule.
     */
    @SDK.MethodService(description = "结构化存储-用户编程脚本")
    public String getAggProgramStruct(RecordSet rs, String condition, List<Map<String, Object>> aggStrategy, String modelId, String entityId){
        if(aggStrategy == null || aggStrategy.size() == 0){
            return "";
        }
        Boolean hasCondition = hasEasyCondition(rs, condition);
        // 按照处理函数找到所有要处理的属性
        Map<String, List<String>> propertyIdsMap = new HashMap<>();
        Map<String, Map<String, List<String>>> aggPropertiesIdsMap = new HashMap<>();

        for(Map<String, Object> propertyItem : aggStrategy){
            String type = (String)propertyItem.get("type");
            String propertyId = (String)propertyItem.get("property");
            String function = (String)propertyItem.get("function");
            String agg_property_name = (String)propertyItem.get("agg_property_name");
            List<String> propertyIds = new ArrayList<>();
            if("property".equals(type)){
                if(propertyIdsMap.containsKey(function)){
                    propertyIds = propertyIdsMap.get(function);
                }
                propertyIds.add(propertyId);
                propertyIdsMap.put(function, propertyIds);
            } else {
                // 按照|拆分, 然后找到聚合的规则id、聚合规则id对应的属性, 一层层剥离
                String property = propertyItem.get("property").toString();
                int splitChar = property.indexOf("|");
                if(splitChar < 0){
                    throw new UserException(propertyItem.get("property") + "数据不合法");
                }
                String aggRuleId = property.substring(0, splitChar);
                String propertyByAggRule = property.substring(splitChar + 1);
                Map<String, List<String>> functionPropertyIdMap = null;
                if(aggPropertiesIdsMap.containsKey(aggRuleId)){
                    functionPropertyIdMap = aggPropertiesIdsMap.get(aggRuleId);
                } else {
                    functionPropertyIdMap = new HashMap<>();
                }
                List<String> propertyList = null;
                if(functionPropertyIdMap.containsKey(function)){
                    propertyList = functionPropertyIdMap.get(function);
                } else {
                    propertyList = new ArrayList<>();
                }
                propertyList.add(propertyByAggRule);
                functionPropertyIdMap.put(function, propertyList);
                aggPropertiesIdsMap.put(aggRuleId, functionPropertyIdMap);
            }
        }
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("def context = iiot.context.getParams();\n");
        contentBuilder.append("def storeModelName = context.get('storeModelName');\n");
        contentBuilder.append("def entityIds = context.get('entityIds');\n");
        contentBuilder.append("def aggStartTime = context.get('aggStartTime');\n");
        contentBuilder.append("def aggEndTime = context.get('aggEndTime');\n");
        contentBuilder.append("def ruleId = context.get('ruleId');\n");
        contentBuilder.append("List<Map> aggDataList = new ArrayList();\n");
        contentBuilder.append("def aggDataParams = new HashMap(context);\n");
        if(hasCondition) {
            contentBuilder.append("def easyCondition = iiot.rs.getMeta().get('iiot_aggregation_rule').call('getEasyConditionByRuleEngineId', ruleId);\n");
            // 达标的时间戳列表
            contentBuilder.append("List<Map> timeList = iiot.rs.getMeta().get(storeModelName).call('searchTimeList', entityIds, easyCondition, aggStartTime, aggEndTime);\n");
        }
        for(Map.Entry<String, List<String>> entry : propertyIdsMap.entrySet()){
            String function = checkScriptName(entry.getKey());
            List<String> propertyIds = entry.getValue();
            String propertyIdsStr = propertyIds.stream().map(bean -> quoteScriptString(bean)).collect(Collectors.joining(","));
            String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
            String funcPropertyIds = function + "PropertyIds";
            String funcAggResult  = function + "AggData";
            contentBuilder.append("def " + funcPropertyIds +" = " + finalPropertyIdsStr + ";\n");
            // 无简易条件表达式时直接聚合, 否则按达标的时间戳列表聚合
            if(!hasCondition) {
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('" + function
                        + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
            } else {
                String functionByTimeList = function + "ByTimeList";
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('" + functionByTimeList
                        + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime, timeList);\n");
            }

            // 处理脚本
            contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
            contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
            contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
            contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataStructFunction', aggDataParams);\n");
            contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
        }
        // 获取依赖的其他聚合规则的数据
        for(Map.Entry<String, Map<String, List<String>>> entry : aggPropertiesIdsMap.entrySet()){
            String aggRuleId = checkScriptName(entry.getKey());
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggRuleId, entityId);
            // Set once per referenced rule before its function blocks, so every block of that rule
            // sees the same aggModelId.
            contentBuilder.append("aggDataParams.put('aggModelId', " + quoteScriptString(aggModelId) + ");\n");
            Map<String, List<String>> functionPropertyMap = entry.getValue();
            for(Map.Entry<String, List<String>> functionEntry : functionPropertyMap.entrySet()){
                String function = checkScriptName(functionEntry.getKey());
                List<String> propertyList = functionEntry.getValue();
                String propertyIdsStr = propertyList.stream().map(bean -> quoteScriptString(bean)).collect(Collectors.joining(","));
                String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
                String funcPropertyIds = aggRuleId + "_" + function + "AggPropertyIds";
                String funcAggResult  = aggRuleId + "_" + function + "AggData";
                contentBuilder.append("def " + funcPropertyIds +" = " + finalPropertyIdsStr + ";\n");
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.sys.agg_" + function + "(" + quoteScriptString(aggModelId) + ", entityIds, " +
                        funcPropertyIds + ", aggStartTime, aggEndTime);\n");
                // 处理脚本
                contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
                contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
                contentBuilder.append("aggDataParams.put('aggregationRuleId', " + quoteScriptString(aggRuleId) + ");\n");
                contentBuilder.append("aggDataParams.put('aggregationModelId', " + quoteScriptString(aggModelId) + ");\n");
                contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
                contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataStructFunction', aggDataParams);\n");
                contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
            }
        }
        contentBuilder.append("iiot.rs.getMeta().get('iiot_ruleengine').call('store', ruleId, aggDataList);\n");
        contentBuilder.append("return aggDataList;\n");
        logger.info("聚合规则生成的脚本为:\n{}", contentBuilder);
        return contentBuilder.toString();
    }

    /**
     * Returns result and msg. tdengine and default mysql report success without connecting,
     * "other" MySQL or Oracle is tested by its data model, and every other source, including
     * default oracle, gets an unsupported message.
     */
    @SDK.MethodService
    public Map<String, Object> testConnection(RecordSet rs, Map<String, Object> destStore){
        Map<String, Object> result = new HashMap<>();
        if(destStore == null || destStore.size() == 0){
            result.put("result", false);
            result.put("msg", null);
            return result;
        }
        if("tdengine".equals(destStore.get("dest_source"))) {
            result.put("result", true);
            result.put("msg", null);
            return result;
        } else if("mysql".equals(destStore.get("dest_source"))){
            result.put("result", true);
            result.put("msg", null);
            return result;
        } else if("other".equals(destStore.get("dest_source"))){
            if("mysql".equals(destStore.get("dest_data_type"))) {
                Map<String, Object> connectInfoByStore = getMysqlConnectInfo(destStore);
                // The data model's Tuple is unpacked as item1 for the result flag and item2 for
                // the message.
                Tuple resultByMysql = (Tuple) rs.getMeta().get("iiot_mysql_data_model").call("testConnection", connectInfoByStore);
                result.put("result", resultByMysql.getItem1());
                result.put("msg", resultByMysql.getItem2());
                return result;
            } else if("oracle".equals(destStore.get("dest_data_type"))) {
                Map<String, Object> connectInfoByStore = getOracleConnectInfo(destStore);
                Tuple resultByOracle = (Tuple) rs.getMeta().get("iiot_oracle_data_model").call("testConnection", connectInfoByStore);
                result.put("result", resultByOracle.getItem1());
                result.put("msg", resultByOracle.getItem2());
                return result;
            }
        }
        result.put("result", false);
        result.put("msg", "暂不支持该数据源类型测试");
        return result;
    }

    /**
     * Reports runtime state for up to 1000 rules of a model, or of one rule id: window times and
     * entity ids from the engine context, the scheduled job detail, and the next_time held in
     * Redis.
     */
    @SDK.MethodService(description = "查询聚合执行状态是否正常")
    public List<Map<String, Object>> getAggExecStatus(RecordSet rs, String aggRuleId, String modelId){
        // 查找该模型下的聚合规则, 查看规则引擎中属于它的实体上下文
        Filter filter = Filter.equal("model_id", modelId);
        if(StringUtils.isNotBlank(aggRuleId)){
            filter.and(Filter.equal("aggregation_rule_id", aggRuleId));
        }
        List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",
                filter, Arrays.asList("name", "aggregation_rule_id", "rule_engine_id"), 1000, 0, null);
        RecordSet redis = rs.getMeta().get("redis_utils");
        for(Map<String, Object> aggRuleItem : aggRuleList){
            // Rules without an engine are returned with only their name and ids.
            if(aggRuleItem.get("rule_engine_id") == null || StringUtils.isBlank(aggRuleItem.get("rule_engine_id").toString())){
                continue;
            }
            String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
            Map<String, Object> ruleContext = (Map<String, Object>)rs.getMeta().get("iiot_ruleengine")
                    .call("getRuleContext", ruleEngineId);
            // Context window times are epoch milliseconds formatted for display; absent keys add
            // no field.
            if(ruleContext.containsKey("aggStartTime")) {
                aggRuleItem.put("start_time", DateUtil.formatDateMilliSecond((Long)ruleContext.get("aggStartTime")));
            }
            if(ruleContext.containsKey("aggEndTime")) {
                aggRuleItem.put("end_time", DateUtil.formatDateMilliSecond((Long)ruleContext.get("aggEndTime")));
            }
            if(ruleContext.containsKey("entityIds")){
                aggRuleItem.put("entity_ids_context", ruleContext.get("entityIds"));
            }
            if(ruleContext.containsKey("aggNextDuration")){
                aggRuleItem.put("next_duration", ruleContext.get("aggNextDuration"));
            }

            // The job is looked up under the rule-engine app name joined to the engine id with a
            // colon.
            String jobName = ThingConstant.RULE_ENGINE_APP_NAME + ":"  + ruleEngineId;
            Map<String, Object> jobDetail = (Map<String, Object>)rs.getMeta().get("iiot_task_info").call("getJobDetail", jobName);
            aggRuleItem.put("job_detail", jobDetail);
            String ruleDataRedisKey = String.format("iiot:ruleEngine:%s", ruleEngineId);
            Map<String, Object> ruleItemByRedis = (Map<String, Object>)redis.call("hgetAll", ruleDataRedisKey);
            aggRuleItem.put("next_time", ruleItemByRedis.get("next_time"));
        }

        return aggRuleList;
    }
    /**
     * Wraps each program id as {value: id}, the shape stored in the engine's main_program_script.
     */
    private List<Map<String, Object>> getRuleEngineProgramParams(List<String> programIds){
        List<Map<String, Object>> result = new ArrayList<>();
        for(String programId : programIds) {
            Map<String, Object> programMap = new HashMap<>();
            programMap.put("value", programId);
            result.add(programMap);
        }
        return result;
    }
    /**
     * Builds the script for the rule's mode and upserts a user program whose id comes from
     * getProgramId, so calling it again for the same rule overwrites instead of duplicating.
     */
    private String addProgram(RecordSet rs, Map<String, Object> valueItem, String modelId, String entityId){
        String aggMode = valueItem.get("agg_mode").toString();
        String programContent = null;
        String condition = null;
        if(valueItem.get("condition_easy") != null){
            if(valueItem.get("condition_easy") instanceof String){
                condition = valueItem.get("condition_easy").toString();
            } else {
                condition = JSONObject.toJSONString(valueItem.get("condition_easy"));
            }
        }
        if ("sequence".equals(aggMode)) {
            List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>) valueItem.get("agg_strategy_sequence");
            programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, entityId);
        } else {
            List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>) valueItem.get("agg_strategy_struct");
            programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, entityId);
        }
        Map<String, Object> programMap = new HashMap<>();
        programMap.put("source", "aggregation");
        programMap.put("content", programContent);
        programMap.put("name", "aggregation_" + valueItem.get("name"));
        String programId = getProgramId(valueItem);
        // hashCode % 9 lies in -8..8, so the queue is 0 to 8; for example, a hash of -20 gives -2
        // and queue 2.
        int queue = Math.abs(programId.hashCode() % 9);
        programMap.put("id", programId);
        programMap.put("queue", queue);
        // An existing program with this id is updated, otherwise a new one is created.
        List<Map<String, Object>> programList = rs.getMeta().get("iiot_program_user_program")
                .search(Filter.equal("id", programId), Arrays.asList("*"), 1, 0, null);
        if (programList != null && programList.size() > 0) {
            rs.getMeta().get("iiot_program_user_program").browse(programId).update(programMap);
        } else {
            rs.getMeta().get("iiot_program_user_program").create(programMap);
        }
        return programId;
    }


    /**
     * Upserts a timer rule engine whose id equals the program id and whose main script is that
     * program. Mode "3" is used unless the strategy asks for cron, which needs a non-blank
     * expression and sets mode "4".
     */
    private String createAggRuleEngine(RecordSet rs, Map<String, Object> valueItem){
        String programId = getProgramId(valueItem);
        Map<String, Object> ruleEngineMap = new HashMap<>();
        ruleEngineMap.put("source", "aggregation");
        ruleEngineMap.put("exec_strategy", valueItem.get("exec_strategy"));
        ruleEngineMap.put("dest_store", valueItem.get("dest_store"));
        ruleEngineMap.put("execution_mode", "3");
        ruleEngineMap.put("name", "规则引擎" + valueItem.get("name"));
        ruleEngineMap.put("execution_end", "1");
        ruleEngineMap.put("trigger_type", "timer");
        ruleEngineMap.put("main_program", "2");
        ruleEngineMap.put("id", programId);
        Map execStrategyMap = (Map)valueItem.get("exec_strategy");
        if(!Objects.isNull(execStrategyMap) && "cron".equals(execStrategyMap.get("exec_time_rule"))){
            String cronStr = (String)execStrategyMap.get("cron");
            if(StringUtils.isBlank(cronStr)){
                throw new UserException("Cron表达式不能为空");
            }
            ruleEngineMap.put("execution_mode", "4");
            ruleEngineMap.put("cron",execStrategyMap.get("cron"));
        }
        // The single entry points the engine at the program created by addProgram under the same
        // id.
        List<Map<String, Object>> ruleEngineProgramParams = getRuleEngineProgramParams(Arrays.asList(programId));
        ruleEngineMap.put("main_program_script", ruleEngineProgramParams);
        ruleEngineMap.put("is_enable", "1");
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine")
                .search(Filter.equal("id", programId), Arrays.asList("id"), 1, 0, null);
        if (ruleEngineList != null && ruleEngineList.size() > 0) {
            rs.getMeta().get("iiot_ruleengine").browse(programId).update(ruleEngineMap);
        } else {
            rs.getMeta().get("iiot_ruleengine").create(ruleEngineMap);
        }
        return programId;
    }

    /**
     * Walks only the filter's top-level operations and turns each entity_id comparison into "is
     * null" in place. Nested operations are not touched.
     */
    private void transferFilterEntityId(Filter filter) {
        if(filter == null){
            return;
        }
        for(Object filterOp : filter){
            if(!(filterOp instanceof Filter.FilterOp)){
                continue;
            }

            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = (String) child.field;
            if("entity_id".equals(field)) {
                child.setValue(null);
                child.setOp("is");
            }
        }
    }

    /**
     * Accepts dest_store as a Map or as a JSON string, and returns the data model name for its
     * source, or null when the source is unknown or missing.
     */
    public String getDataModelName(RecordSet rs, Object destStoreObj) {
        if(destStoreObj == null){
            return null;
        }
        Map<String, Object> destStoreMap = null;
        if(destStoreObj instanceof Map){
            destStoreMap = (Map)destStoreObj;
        } else {
            destStoreMap = JSONObject.parseObject(destStoreObj.toString());
        }
        if("tdengine".equals(destStoreMap.get("dest_source"))) { // 默认存储
            return "iiot_tdengine_data_model";

        } else if("influxdb".equals(destStoreMap.get("dest_source"))) {
            return "iiot_influxdb_data_model";

        } else if("mysql".equals(destStoreMap.get("dest_source"))){// 默认存储
            return "iiot_mysql_data_model";
        } else if("oracle".equals(destStoreMap.get("dest_source"))) {
            return "iiot_oracle_data_model";
        } else if("other".equals(destStoreMap.get("dest_source"))){
            if("mysql".equals(destStoreMap.get("dest_data_type"))){ //  其他 MySQL
                return "iiot_mysql_data_model";
            } else if("oracle".equals(destStoreMap.get("dest_data_type"))){ //  其他 Oracle
                return "iiot_oracle_data_model";
            }
        }
        return null;
    }

    /**
     * Reads the first iiot_tdengine config row and asks the TDengine data model to init the table.
     * The aggRuleId argument receives the aggregation model id from its callers. Without a config
     * row it only logs an error.
     */
    private void initTdEngineDefault(RecordSet rs, String aggRuleId, Map<String, Object> values){
        List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(Filter.equal("type", "iiot_tdengine"),
                Arrays.asList("url", "database", "username", "password"), 1, 0, "");
        if(CollectionUtils.isEmpty(dbValuesList)){
            logger.error("找不到tdengine的配置，无法对聚合的数据模型进行初始化");
            return;
        }
        String url = MapUtils.getString(dbValuesList.get(0), "url");
        String database = MapUtils.getString(dbValuesList.get(0), "database");
        String username = MapUtils.getString(dbValuesList.get(0), "username");
        String password = MapUtils.getString(dbValuesList.get(0), "password");
        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("url", url);
        connectInfo.put("db_name", database);
        connectInfo.put("username", username);
        connectInfo.put("password", password);
        connectInfo.put("id", aggRuleId);
        connectInfo.put("table_name", tableName);
        connectInfo.put("agg_mode", values.get("agg_mode"));
        // Tags are entity_id plus custom_property_id for sequence mode, since sequence rows hold
        // one value per property.
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        if("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);
        // Column types come from the rule's strategy, with exec_time added by getCreateTableData.
        Map<String, Object> tableFields = getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);
        rs.getMeta().get("iiot_tdengine_data_model").call("init", connectInfo);
    }

    /**
     * The default MySQL takes url, username and password from dbcp.properties and refuses to init
     * unless the url contains "mysql"; "other" MySQL takes them from dest_store.
     */
    private void initMysqlDefault(RecordSet rs, Boolean isDefaultMysql, String aggRuleId, Map<String, Object> values){
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);
        if(isDefaultMysql){
            Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
            String url = dbcpProperty.getProperty("url","");
            if(!url.contains("mysql")){
                logger.error("当前数据库不是mysql, 没法做数据的初始化");
                return;
            }
            String username = dbcpProperty.getProperty("username", "");
            String password = dbcpProperty.getProperty("password", "");
            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);
            connectInfo.put("connect_type", "jdbc");
        } else {
            Map<String, Object> dest_store = (Map<String, Object>)values.get("dest_store");
            Map<String, Object> connectInfoByStore = getMysqlConnectInfo(dest_store);
            connectInfo.putAll(connectInfoByStore);
        }

        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        connectInfo.put("table_name", tableName);
        connectInfo.put("agg_mode", values.get("agg_mode"));

        // Unlike TDengine, time is also declared as a DateTime tag column.
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        tagMap.put("time", "DateTime");
        if("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);
        Map<String, Object> tableFields = getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);
        rs.getMeta().get("iiot_mysql_data_model").call("init", connectInfo);
    }

    /**
     * Oracle counterpart of initMysqlDefault, checking for "oracle" in the dbcp url and using
     * getOracleConnectInfo for external stores.
     */
    private void initOracleDefault(RecordSet rs, Boolean isDefaultOracle, String aggRuleId, Map<String, Object> values){
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);
        if(isDefaultOracle){
            Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
            String url = dbcpProperty.getProperty("url","");
            if(!url.contains("oracle")){
                logger.error("当前数据库不是oracle, 没法做数据的初始化");
                return;
            }
            String username = dbcpProperty.getProperty("username", "");
            String password = dbcpProperty.getProperty("password", "");
            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);
            connectInfo.put("connect_type", "jdbc");
        } else {
            Map<String, Object> dest_store = (Map<String, Object>)values.get("dest_store");
            Map<String, Object> connectInfoByStore = getOracleConnectInfo(dest_store);
            connectInfo.putAll(connectInfoByStore);
        }

        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        connectInfo.put("table_name", tableName);
        connectInfo.put("agg_mode", values.get("agg_mode"));

        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        tagMap.put("time", "DateTime");
        if("sequence".equals(values.get("agg_mode"))) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);
        Map<String, Object> tableFields = getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);
        rs.getMeta().get("iiot_oracle_data_model").call("init", connectInfo);
    }

    /**
     * Maps dest_store's MySQL fields to the data model's connection keys. "ip" adds ip_port and
     * db_name, any other type adds url, and username and password are always copied.
     */
    private Map<String, Object> getMysqlConnectInfo(Map<String, Object> destStore){
        Map<String, Object> connectInfo = new HashMap<>();
        String connect_type = (String)destStore.get("dest_mysql_connect_type");
        connectInfo.put("connect_type", connect_type);
        String dest_mysql_username = (String)destStore.get("dest_mysql_username");
        String dest_mysql_password = (String)destStore.get("dest_mysql_password");
        connectInfo.put("username", dest_mysql_username);
        connectInfo.put("password", dest_mysql_password);
        if("ip".equals(destStore.get("dest_mysql_connect_type"))){
            String dest_mysql_ip_port = (String)destStore.get("dest_mysql_ip_port");
            String dest_mysql_database = (String)destStore.get("dest_mysql_database");
            connectInfo.put("ip_port", dest_mysql_ip_port);
            connectInfo.put("db_name", dest_mysql_database);
        } else {
            String dest_mysql_url = (String)destStore.get("dest_mysql_url");
            connectInfo.put("url", dest_mysql_url);
        }
        return connectInfo;
    }

    /**
     * Same mapping for Oracle, with sid in place of db_name.
     */
    private Map<String, Object> getOracleConnectInfo(Map<String, Object> destStore){
        Map<String, Object> connectInfo = new HashMap<>();
        String connect_type = (String)destStore.get("dest_oracle_connect_type");
        connectInfo.put("connect_type", connect_type);
        String dest_mysql_username = (String)destStore.get("dest_oracle_username");
        String dest_mysql_password = (String)destStore.get("dest_oracle_password");
        connectInfo.put("username", dest_mysql_username);
        connectInfo.put("password", dest_mysql_password);
        if("ip".equals(destStore.get("dest_oracle_connect_type"))){
            String dest_oracle_ip_port = (String)destStore.get("dest_oracle_ip_port");
            String dest_oracle_sid = (String)destStore.get("dest_oracle_sid");
            connectInfo.put("ip_port", dest_oracle_ip_port);
            connectInfo.put("sid", dest_oracle_sid);
        } else {
            String dest_oracle_url = (String)destStore.get("dest_oracle_url");
            connectInfo.put("url", dest_oracle_url);
        }
        return connectInfo;
    }

    /**
     * The shared id of a rule's program and engine. Create, update and delete all depend on this
     * one derivation from model_id, aggregation_rule_id and entity_id.
     */
    private String getProgramId(Map<String, Object> aggRuleData){
        String modelId = (String)aggRuleData.get("model_id");
        String aggregationRuleId = (String)aggRuleData.get("aggregation_rule_id");
        String entityId = (String)aggRuleData.get("entity_id");
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
        return "aggregation_" + aggModelId;
    }

    /**
     * Allows only Unicode letters, digits and underscores, so a name can be spliced into generated
     * identifiers. For example, "avg" passes, while "avg-1" or an empty name throws.
     */
    private String checkScriptName(String name){
        if(StringUtils.isEmpty(name) || !name.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_')){
            throw new UserException(name + "数据不合法");
        }
        return name;
    }

    /**
     * Backslashes are escaped first so the ones added for quotes and line breaks are not doubled.
     * For example, it's becomes 'it\'s', and null becomes 'null'.
     */
    private String quoteScriptString(String value){
        String text = String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
        return "'" + text + "'";
    }

    /**
     * Chooses the column map for the rule's mode and adds exec_time to it, so each stored point
     * records which run produced it.
     */
    private Map<String, Object> getCreateTableData(RecordSet rs, Map<String, Object> values){
        String aggMode = (String)values.get("agg_mode");
        Map<String, Object> result = null;
        if("sequence".equals(aggMode)){
            List<Map<String, Object>> aggStrategySequence = (List<Map<String, Object>>)values.get("agg_strategy_sequence");
            String agg_data_type = (String)values.get("agg_data_type");
            Boolean agg_status = (Boolean)values.get("agg_status");
            if(agg_status == null){
                agg_status = false;
            }
            result = getSequenceCreateTable(rs, agg_status, agg_data_type, aggStrategySequence);
        } else {
            List<Map<String, Object>> aggStrategyStruct = (List<Map<String, Object>>)values.get("agg_strategy_struct");
            String agg_data_type = (String)values.get("agg_data_type");
            result = getStructCreateTable(rs, aggStrategyStruct);
        }
        // 增加聚合的执行时间, 这样就可以知道这个点是属于哪次执行的
        result.put("exec_time", "DateTime");
        return result;
    }

    /**
     * Sequence tables hold one value column plus start_time and end_time, and duration when status
     * aggregation is on. An empty strategy yields an empty map.
     */
    private Map<String, Object> getSequenceCreateTable(RecordSet rs, Boolean aggStatus, String aggDataType, List<Map<String, Object>> aggStrategySequence){
        if(aggStrategySequence == null || aggStrategySequence.size() == 0){
            return new HashMap<>();
        }
        // String, Boolean, DateTime and JSON are the non-numeric types; anything else counts as
        // numeric.
        Boolean isNumberType = true;
        List<String> notNumberTypes = Arrays.asList("String", "Boolean", "DateTime", "JSON");
        if(notNumberTypes.indexOf(aggDataType) > -1) {
            isNumberType = false;
        }
        Boolean hasCountFunction = false;
        Boolean hasOtherFunction = false;
        for(Map<String, Object> item : aggStrategySequence) {
            String type = (String) item.get("type");
            String propertyId = (String) item.get("property");
            String function = (String) item.get("function");
            String agg_property_name = (String) item.get("agg_property_name");
            String tableField = null;
            // 区分计数类函数和其他函数
            if (!"count".equals(function) && !"discount".equals(function)) {
                hasOtherFunction = true;
            } else {
                hasCountFunction = true;
            }
        }
        Map<String, Object> result = new HashMap<>();
        String dataType = getStoreTableFieldType(aggDataType);
        // Count-only rules on non-numeric data store counts, so the column becomes Double. For
        // example, String with only count gives Double, while String with count and max stays
        // String.
        if(!isNumberType && hasCountFunction && !hasOtherFunction){
            dataType = "Double";
        }
        result.put("value", dataType);
        result.put("start_time", "DateTime");
        result.put("end_time", "DateTime");
        if(aggStatus){
            result.put("duration", "Integer");
        }
        return result;
    }

    /**
     * Integer, Long and Double become Double; JSON and DateTime become String; String, Boolean and
     * anything else pass through unchanged.
     */
    private String getStoreTableFieldType(String dataType){
        if("Integer".equals(dataType) || "Long".equals(dataType) || "Double".equals(dataType)){
            return "Double";
        } else if("JSON".equals(dataType) || "DateTime".equals(dataType)){
            return "String";
        }
        return dataType;
    }

    /**
     * Struct tables get start_time, end_time and one column per strategy item, named from its
     * property and function.
     */
    private Map<String, Object> getStructCreateTable(RecordSet rs, List<Map<String, Object>> aggStrategySequence){
        if(aggStrategySequence == null || aggStrategySequence.size() == 0){
            return new HashMap<>();
        }
        Map<String, Object> result = new HashMap<>();
        result.put("start_time", "DateTime");
        result.put("end_time", "DateTime");
        for(Map<String, Object> item : aggStrategySequence) {
            String type = (String) item.get("type");
            String propertyId = (String) item.get("property");
            String function = (String) item.get("function");
            String agg_property_name = (String) item.get("agg_property_name");
            String tableField = null;
            if ("property".equals(type)) {
                tableField = propertyId + "_" + function;
            } else {
                // A referenced property such as "r1|total" with sum becomes the column
                // r1_total_sum, since only the first bar is replaced.
                tableField = propertyId.replaceFirst("\\|", "_") + "_" + function;
            }
            // 用自定义的数据类型, 如果自定义没有就用默认的
            String dataTypeByStruct = (String)item.get("struct_data_type");
            // An item's struct_data_type wins; otherwise its data_type is used.
            if(StringUtils.isBlank(dataTypeByStruct)){
                dataTypeByStruct = item.get("data_type").toString();
            }
            String dataType = getStoreTableFieldType(dataTypeByStruct);
            // count and discount always produce Double columns, whatever the property's type.
            if("count".equals(function) || "discount".equals(function)){
                result.put(tableField, "Double");
            } else {
                result.put(tableField, dataType);
            }
        }
        return result;
    }

    /**
     * Returns "executing" only when the rule has an engine whose context lists this entity;
     * otherwise it returns "stop".
     */
    private String getExecuteStatus(RecordSet rs, String currEntityId, Map<String, Object> aggRuleData){
        String ruleEngineId = (String)aggRuleData.get("rule_engine_id");
        if(StringUtils.isBlank(ruleEngineId)){
            return "stop";
        }
        Map<String, Object> ruleContext = (Map<String, Object>)rs.getMeta().get("iiot_ruleengine")
                .call("getRuleContext", ruleEngineId);
        List<String> entityIds = (List<String>)ruleContext.get("entityIds");
        if(entityIds == null || entityIds.size() == 0 || entityIds.indexOf(currEntityId) < 0){
            return "stop";
        }
        return "executing";
    }

    /**
     * Among model-level rules of the same model, excluding record id, looks for one with the same
     * name or the same rule id. It throws for a name clash first, and skips the check when either
     * value is blank.
     */
    private void checkNameAndRuleId(RecordSet rs, String id, String modelId, String name, String aggRuleId){
        if(StringUtils.isBlank(name) || StringUtils.isBlank(aggRuleId)){
            return;
        }
        Filter filter = Filter.equal("model_id", modelId);
        Filter filterName = Filter.equal("name", name);
        // Name and rule id are OR-ed, then AND-ed with the model and null entity, so a match on
        // either one is a conflict.
        filterName.or(Filter.equal("aggregation_rule_id", aggRuleId));
        filter.and(filterName);
        filter.and(Filter.equalNull("entity_id"));
        if(StringUtils.isNotBlank(id)){
            filter.and(Filter.notEqual("id", id));
        }
        // Only the first match is examined, so a name clash is reported even when another record
        // also clashes on the rule id.
        List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("name", "aggregation_rule_id"), 1, 0, null);
        if(aggRuleList == null || aggRuleList.size() == 0){
            return;
        }
        Map<String, Object> aggItem = aggRuleList.get(0);
        if(StringUtils.isNotBlank(id) && id.equals(aggItem.get("id"))){
            return;
        }
        if(name.equals(aggItem.get("name"))){
            throw new UserException("聚合规则名称："+name+"已存在,请修改后重试");
        }
        if(aggRuleId.equals(aggItem.get("aggregation_rule_id"))){
            throw new UserException("聚合规则id："+aggRuleId+"已存在,请修改后重试");
        }
    }

    /**
     * Returns the model's enabled entities, or just the given one. Without a given entity, those
     * that already have their own copy of the rule are dropped; for example, e1, e2 and e3 with a
     * copy on e2 gives [e1, e3].
     */
    public List<String> getEnableEntityId(RecordSet rs, String modelId, String entityId, String aggRuleId){
        Filter filterEntity = Filter.equal("model_id", modelId);
        if(StringUtils.isNotBlank(entityId)){
            filterEntity.and(Filter.equal("id", entityId));
        }
        filterEntity.and(Filter.equal("is_enable", "1"));

        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(
                filterEntity, Arrays.asList("id"), 1000000, 0, null);
        if(entityList == null || entityList.size() == 0){
            return new ArrayList<>();
        }
        List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        // 如果 id不为空, 则无需在实体中再去查询是否有和当前聚合规则命名相同的, 根据聚合规则id已经拿到实体id
        if(StringUtils.isBlank(entityId)) {
            // 先在实体中查询是否有与当前聚合规则相同的
            Filter aggRuleFilter = Filter.equal("model_id", modelId);
            // The inherited search finds copies of this rule among the enabled entities, limited
            // to the number of entity ids.
            aggRuleFilter.and(Filter.equal("aggregation_rule_id", aggRuleId));
            aggRuleFilter.and(Filter.in("entity_id", entityIds));
            List<Map<String, Object>> aggEntityIdList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search",
                    aggRuleFilter, Arrays.asList("entity_id"), entityIds.size(), 0, null);
            // 从实体中把有相同聚合规则的id去掉
            if (aggEntityIdList.size() > 0) {
                List<String> entityIdsByAgg = aggEntityIdList.stream().map(bean -> bean.get("entity_id").toString()).collect(Collectors.toList());
                entityIds = entityIds.stream().filter(bean -> entityIdsByAgg.indexOf(bean) < 0).collect(Collectors.toList());
            }
        }
        return entityIds;
    }

    /**
     * True only for a non-blank condition that parses into a usable filter, with tdengine as the
     * default store. More than one operation counts as usable; a single one needs a property_id
     * and at least one complete symbol-and-value side.
     */
    public Boolean hasEasyCondition(RecordSet rs, Object condition){
        if(condition == null || StringUtils.isBlank(condition.toString())){
            return false;
        }

        String storeModelName = (String)rs.getMeta().get("time_series_store").call("getDefault_store_model");
        if(!"iiot_tdengine".equals(storeModelName)){
            return false;
        }
        String conditionStr = null;
        if(condition instanceof String){
            conditionStr = condition.toString();
        } else {
            conditionStr = JSONObject.toJSONString(condition);
        }
        // The condition is parsed as a Filter, so an object condition is first serialised to JSON.
        Filter filter = Filter.parse(conditionStr);
        if(filter.size() == 0){
            return false;
        }
        if(filter.size() != 1){
            return true;
        }
        // The single operation's value is read as a ConditionCustom. For example, property_id t
        // with left_symbol > and lvalue 10 is usable, while a condition with neither side complete
        // is not.
        for(Object filterOp : filter){
            Filter.FilterOp filterOpTemp = (Filter.FilterOp)filterOp;
            Object value = filterOpTemp.getValue();
            ConditionCustom conditionCustom = JSONObject.parseObject(JSONObject.toJSONString(value), ConditionCustom.class);
            if(StringUtils.isBlank(conditionCustom.property_id)){
                return false;
            }
            if((StringUtils.isBlank(conditionCustom.left_symbol) || StringUtils.isBlank(conditionCustom.lvalue))
                    &&  (StringUtils.isBlank(conditionCustom.right_symbol) || StringUtils.isBlank(conditionCustom.rvalue))){
                return false;
            }
        }
        return true;
    }


    private void checkExistTable(RecordSet rs, Map<String, Object> values, Map<String, Object> oldAggData){

    }

    /**
     * A missing new flag means no change. false to true queues execHistoryData asynchronously, and
     * true to false calls stopExecHistory synchronously; a missing old flag counts as false.
     */
    private void updateHistoryDatabaseExec(RecordSet rs, Map<String, Object> newValues, Map<String, Object> oldAggRule){
        if(newValues.get("history_database_exec") == null){
            return;
        }
        Boolean historyDatabaseExecNew = (Boolean)newValues.get("history_database_exec");
        Boolean historyDatabaseExecOld = (Boolean)oldAggRule.get("history_database_exec");
        if(historyDatabaseExecOld == null){
            historyDatabaseExecOld = false;
        }
        if(historyDatabaseExecNew && !historyDatabaseExecOld){ // 之前不应用 , 现在应用
            rs.callAsync("execHistoryData", newValues.get("model_id"), newValues.get("aggregation_rule_id"), newValues.get("entity_id"));
        } else if(!historyDatabaseExecNew && historyDatabaseExecOld){
            rs.call("stopExecHistory", rs.getId());
        }
    }

    /**
     * Drops the destination table only when no record outside deleteIds still uses the same
     * agg_dest_table. The store is found through the aggregation model registered in memory.
     */
    private void dropDestTable(RecordSet rs, Map<String, Object> aggItem, List<String> deleteIds, String aggModelId){
        String destTable = (String) aggItem.get("agg_dest_table");
        if (StringUtils.isBlank(destTable)) {
            return;
        }
        // 删除之前先判断是否还有其他聚合规则也用了这张表
        Filter filterDestTable = Filter.notIn("id", deleteIds);
        // Records in the delete batch are excluded explicitly, so tables they shared among
        // themselves can still be dropped.
        filterDestTable.and(Filter.equal("agg_dest_table", destTable));
        Long countSize = (Long) rs.callSuper(AggregationRule.class, "count", filterDestTable);
        if (countSize == 0) {
            // If the aggregation model is not registered, or has no dest_store, no store is known
            // and the table is kept.
            ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
            if (modelMeta == null) {
                return;
            }
            Map<String, Object> dest_store = (Map<String, Object>) modelMeta.getAttr("dest_store");
            if (dest_store == null) {
                return;
            }
            // Resolves the data model through getDataModelName called via the meta, then asks that
            // model to drop the table keyed by the aggregation model id.
            String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
            rs.getMeta().get(dataModelName).call("dropTable", aggModelId);
        }
    }
}
