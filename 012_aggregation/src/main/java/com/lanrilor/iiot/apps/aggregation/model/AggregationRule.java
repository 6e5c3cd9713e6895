/*
 * Defines the aggregation rule business model and keeps three linked records in step with each
 * rule row: a generated Groovy user program, a timer-driven rule engine that runs that program,
 * and an in-memory aggregation model registered with the meta framework whose destination table is
 * initialised in the chosen store. A row with a blank entity_id applies to a whole thing model,
 * and rows with an entity_id are per-entity copies that share its model_id and
 * aggregation_rule_id. Create, update, delete, start and stop fan out across those copies. The
 * program id and the rule engine id are both built from the model, rule and entity ids, so each
 * row maps to one of each. exec_strategy and dest_store are not stored on the row: search and
 * getDetail read them back from the rule engine, and writes end by publishing add, update or
 * delete messages through redis_utils.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.AggDataUtil;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.AggregationConstant;
import com.lanrilor.iiot.apps.aggregation.common.DateUtil;
import com.lanrilor.iiot.apps.aggregation.common.GroovyUtils;
import com.lanrilor.iiot.apps.aggregation.common.KeyLogUtils;
import com.lanrilor.iiot.apps.aggregation.common.ModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.enums.AdjacentType;
import com.lanrilor.iiot.apps.aggregation.common.poland.ConditionCustom;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
 * 聚合规则
 *
 */
@Model(name = "iiot_aggregation_rule", displayName = "聚合规则", displayFormat = "{name}", type = Model.ModelType.Buss)
public class AggregationRule extends BaseModel<AggregationRule> {

    private static final Logger logger = LoggerFactory.getLogger(AggregationRule.class);

    @Property(displayName = "规则名称", dataType = DataType.STRING, length = 128, toolTips = "请输入规则名称", displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    /**
     * Only letters, digits and underscore are allowed; create fills a blank value from
     * IdGenerator. Together with model_id and entity_id it forms the aggregation model id, and
     * from that the program and rule engine ids. A model-level rule and all its entity copies
     * therefore share this value, and stopUsing, startUsing and delete select them by it.
     */
    @Property(displayName = "规则ID", dataType = DataType.STRING, length = 64, toolTips = "请输入规则ID", dbIndex = true)
    @Validate.Pattern(regexp = "^[a-zA-Z0-9_]+$")
    private String aggregation_rule_id;

    /**
     * Declared with store = false, so it is accepted in forms but never written to the rule table.
     */
    @Property(displayName = "是否复杂表达式", defaultValue = "false", store = false)
    private Boolean condition_complex_flag;

    /**
     * Simple filter stored as a list. Before a script is generated it is turned into a JSON string
     * (kept as is when already a string), and hasEasyCondition decides from it whether the script
     * limits aggregation to the time list returned by searchTimeList.
     */
    @Property(displayName = "简易条件", dataType = DataType.LIST, length = 50000)
    private List condition_easy;

    @Property(displayName = "复杂规则", dataType = DataType.TEXT, length = 50000)
    private String condition_express;

    /**
     * Not persisted on this row (store = false). create and update hand it to the rule engine
     * record, and search and getDetail copy it back from there. An exec_time_rule of "cron" inside
     * it moves the rule engine to the cron execution mode and requires a non-blank cron.
     */
    @Property(displayName = "执行策略", dataType = DataType.MAP, length = 50000, store = false)
    private Map exec_strategy;

    /**
     * A null value counts as true in create and addEntityIdToAllAggRule, which then put the
     * model's enabled entities into the rule engine context. update adds or removes those entities
     * when the flag changes.
     */
    @Property(displayName = "是否自动执行", defaultValue = "true")
    private Boolean auto_exec;

    /**
     * update treats an explicit null as false. A change from false to true schedules
     * execHistoryData1 through the task scheduler, and a change from true to false calls
     * stopExecHistory; see updateHistoryDatabaseExec.
     */
    @Property(displayName = "是否应用历史库", defaultValue = "false")
    private Boolean history_database_exec;

    /**
     * Written by updateHistoryDatabaseExec: "executing" when history execution is switched on and
     * "stop" when it is switched off.
     */
    @Property(displayName = "历史库执行状态", defaultValue = "executing")
    @Selection(values = {
            @Option(label = "执行中", value = "executing"),
            @Option(label = "停止", value = "stop"),
            @Option(label = "执行失败", value = "error"),
            @Option(label = "执行完成", value = "success")
    })
    private String history_status;

    @Property(displayName = "历史库执行失败原因", length = 1000)
    private String history_error_msg;

    @Property(displayName = "历史库执行进度", length = 3, dataType = DataType.DATE_TIME,dateFormat = "yyyy-MM-dd HH:mm:ss.SSS")
    private String history_exec_time;

    /**
     * stopUsing and startUsing write "0" or "1" to every row that shares the rule's model_id and
     * aggregation_rule_id. Entity lookups in this class only take entities whose own is_enable is
     * "1".
     */
    @Property(displayName = "启用状态", defaultValue = "1")
    @Selection(values = {
            @Option(label = "启用", value = "1"),
            @Option(label = "停用", value = "0"),
    })
    @Validate.NotBlank
    private String is_enable;


    /**
     * Computed, not stored: search fills it from the rule engine context through getExecuteStatus,
     * giving "executing" only when the requested entity id is in that context's entityIds.
     */
    @Property(displayName = "执行状态", defaultValue = "executing", store = false)
    @Selection(values = {
            @Option(label = "执行中", value = "executing"),
            @Option(label = "中止", value = "stop")
    })
    private String execute_status;

    /**
     * Set on create to getProgramId, which is "aggregation_" followed by the aggregation model id;
     * the user program record is created or updated under this id.
     */
    @Property(displayName = "用户编程id")
    private String program_id;

    /**
     * Holds the same value as program_id, because createAggRuleEngine creates the rule engine
     * under the program id and returns it.
     */
    @Property(displayName = "规则引擎id")
    private String rule_engine_id;

    /**
     * search and count turn an equality filter on this field into an "in" over the model and its
     * parent models (see transferFilterModelId), so rules defined on a parent model are also
     * listed.
     */
    @Property(displayName = "物模型id", dbIndex = true)
    private String model_id;

    /**
     * A blank value marks a rule that applies to the whole thing model; a value marks that
     * entity's own copy of the rule.
     */
    @Property(displayName = "物实体id")
    private String entity_id;

    @Property(displayName = "描述", toolTips = "请输入描述", length = 500)
    private String description;

    /**
     * "sequence" selects getAggProgramSequence and the value/start/end column layout, and any
     * other value selects getAggProgramStruct with one column per strategy item. update rejects a
     * mode change that keeps the same destination table.
     */
    @Property(displayName = "聚合模式", defaultValue = "sequence")
    @Selection(values = {
            @Option(label = "时序存储", value = "sequence"),
            @Option(label = "结构化存储", value = "struct")
    })
    @Validate.NotBlank
    private String agg_mode;

    /**
     * In sequence mode a true value adds an Integer duration column to the destination table; null
     * is treated as false.
     */
    @Property(displayName = "状态聚合", defaultValue = "false")
    @Validate.NotBlank
    private Boolean agg_status;

    /**
     * getStoreTableFieldType maps it to a column type: Integer, Long and Double become Double,
     * JSON and DateTime become String, and String and Boolean stay as they are.
     */
    @Property(displayName = "数据类型", defaultValue = "Double")
    @Selection(values = {
            @Option(label = "String", value = "String"),
            @Option(label = "Integer", value = "Integer"),
            @Option(label = "Long", value = "Long"),
            @Option(label = "Double", value = "Double"),
            @Option(label = "Boolean", value = "Boolean"),
            @Option(label = "DateTime", value = "DateTime"),
            @Option(label = "JSON", value = "JSON")
    })
    @Validate.NotBlank
    private String agg_data_type;

    /**
     * The physical table name is "iiot_" plus this value, e.g. "line_avg" becomes "iiot_line_avg".
     * On delete the table is dropped only when no remaining rule row names the same table.
     */
    @Property(displayName = "目标数据表")
    @Validate.Pattern(regexp = "^[a-zA-Z0-9_]+$")
    @Validate.NotBlank
    private String agg_dest_table;

    /**
     * Each item holds type, property and function. Type "property" means an attribute of the thing
     * model; any other type means an output of another aggregation rule, written
     * "aggRuleId|propertyId".
     */
    @Property(displayName = "聚合策略的属性-时序存储", dataType = DataType.LIST, length = 50000)
    private List agg_strategy_sequence;

    /**
     * Same item format as the sequence list, plus struct_data_type or data_type, since each item
     * becomes its own column in the destination table.
     */
    @Property(displayName = "聚合策略的属性-结构化存储", dataType = DataType.LIST, length = 50000)
    private List agg_strategy_struct;

    /** 执行策略 **/
    @Property(displayName = "时间规则", defaultValue = "frequency", store = false)
    @Selection(values = {
            @Option(label = "频次", value = "frequency"),
            @Option(label = "周期", value = "cycle"),
            @Option(label = "自定义Cron表达式", value = "cron")
    })
    private String exec_time_rule;

    @Property(displayName = "Cron表达式", store = false)
    private String cron;

    @Property(displayName = "频次", defaultValue = "1m", store = false)
    @Selection(values = {
            @Option(label = "1分钟/次", value = "1m"),
            @Option(label = "15分钟/次", value = "15m"),
            @Option(label = "30分钟/次", value = "30m"),
            @Option(label = "1小时/次", value = "1h"),
            @Option(label = "1天/次", value = "1d"),
            @Option(label = "自定义", value = "custom")
    })
    private String exec_time_frequency;

    @Property(displayName = "自定义次数", store = false)
    private Integer exec_time_count;

    @Property(displayName = "间隔单位", defaultValue = "m", store = false)
    @Selection(values = {
            @Option(label = "分/次", value = "m"),
            @Option(label = "时/次", value = "h")
    })
    private String exec_time_unit;

    @Property(displayName = "重复频率", defaultValue = "day", store = false)
    @Selection(values = {
            @Option(label = "每天", value = "day"),
            @Option(label = "每周", value = "week"),
            @Option(label = "每月", value = "month")
    })
    private String exec_time_repetition_frequency;

    @Property(displayName = "每天重复的时间", store = false)
    private String exec_time_of_day;

    @Property(displayName = "周几", store = false)
    private Integer exec_time_day_of_week;

    @Property(displayName = "日期号", store = false)
    private Integer exec_time_day_of_month;

    @Property(displayName = "周几", dataType = DataType.DATE_TIME, store = false)
    private String exec_time_end;

    @Property(displayName = "是否继承自父节点", store = false)
    private Boolean from_parent;

    /**
     * A map that holds dest_source and dest_data_type plus the dest_mysql_* or dest_oracle_* keys
     * declared below; getDataModelName, testConnection and the init methods read it by those key
     * names.
     */
    @Property(displayName = "目标存储", dataType = DataType.MAP, store = false)
    private Map dest_store;

    /**
     * The dest_* fields from here on are form fields only (store = false); their names match the
     * keys getMysqlConnectInfo and getOracleConnectInfo read from the dest_store map.
     */
    @Property(displayName = "目标数据源", store = false)
    private String dest_source;

    @Property(displayName = "数据类型", defaultValue = "mysql", store = false)
    @Selection(values = {
            @Option(label = "MySQL", value = "mysql"),
            @Option(label = "Oracle", value = "oracle")
    })
    private String dest_data_type;

    @Property(displayName = "连接方式", defaultValue = "ip", store = false)
    @Selection(values = {
            @Option(label = "使用主机地址", value = "ip"),
            @Option(label = "使用JDBC", value = "jdbc")
    })
    private String dest_mysql_connect_type;

    @Property(displayName = "主机IP:端口", store = false)
    private String dest_mysql_ip_port;

    @Property(displayName = "数据库名", store = false)
    private String dest_mysql_database;

    @Property(displayName = "用户名", store = false)
    private String dest_mysql_username;

    @Property(displayName = "密码", store = false)
    private String dest_mysql_password;

    @Property(displayName = "JDBC地址", store = false)
    private String dest_mysql_url;

    @Property(displayName = "连接方式", defaultValue = "ip", store = false)
    @Selection(values = {
            @Option(label = "使用主机地址", value = "ip"),
            @Option(label = "使用JDBC", value = "jdbc")
    })
    private String dest_oracle_connect_type;

    @Property(displayName = "主机IP:端口", store = false)
    private String dest_oracle_ip_port;

    @Property(displayName = "SID", toolTips = "请输入SID", store = false)
    private String dest_oracle_sid;

    @Property(displayName = "用户名", toolTips = "请输入用户名", store = false)
    private String dest_oracle_username;

    @Property(displayName = "密码", toolTips = "请输入密码", store = false)
    private String dest_oracle_password;

    @Property(displayName = "JDBC地址", store = false)
    private String dest_oracle_url;



    /**
     * Creation runs in three phases: it prepares each row (rule id, uniqueness, user program,
     * derived ids), inserts all rows through the base create and commits, and then schedules
     * history runs and creates or updates a rule engine per row. The base insert has to come first
     * because the rule engine script and scheduler work on committed rule rows. A final message
     * lists the new ids.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Each values map is modified in place, so the program_id and rule_engine_id written here
        // go into the base create below.
        for (Map<String,Object> valueItem : valuesList) {
            String entityId = (String)valueItem.get("entity_id");
            // A missing or blank rule id is generated, so getProgramId below never works on a null
            // aggregation_rule_id.
            if( valueItem.get("aggregation_rule_id") == null || StringUtils.isBlank(valueItem.get("aggregation_rule_id").toString()) ){
                valueItem.put("aggregation_rule_id", IdGenerator.nextId());
            }
            if( StringUtils.isBlank(entityId) ){
                // 新增聚合模型时才检查名称和ID
                checkNameAndRuleId(rs, null, (String)valueItem.get("model_id"), (String)valueItem.get("name"), (String)valueItem.get("aggregation_rule_id"));
            }
            String modelId = (String) valueItem.get("model_id");
            // addProgram generates the script from agg_mode, condition_easy and the strategy list,
            // then creates or overwrites the user program whose id is returned.
            String programIdByNew = addProgram(rs, valueItem, modelId, entityId);
            valueItem.put("program_id", programIdByNew);
            // The rule engine id is derived from the same model, rule and entity ids as the
            // program id, so it can be stored before the rule engine record exists;
            // createAggRuleEngine later creates it under this id.
            String ruleEngineIdNew = getProgramId(valueItem);
            valueItem.put("rule_engine_id", ruleEngineIdNew);
        }
        // All rows are inserted in one call, then flushed and committed, before any rule engine or
        // scheduler work begins.
        RecordSet rsResult = (RecordSet)rs.callSuper(AggregationRule.class, "create", new Object[]{valuesList});
        rsResult.getMeta().flush();
        rsResult.getMeta().commit();
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (Map<String,Object> valueItem : valuesList) {
            // History execution is requested only for an explicit true; absent or null skips it.
            // The task runs execHistoryData1 on this model with modelId, aggRuleId and entityId as
            // arguments.
            if( valueItem.containsKey("history_database_exec") && valueItem.get("history_database_exec") != null && (Boolean) valueItem.get("history_database_exec") ){
                Map<String, Object> args = new HashMap<>();
                args.put("modelId", valueItem.get("model_id"));
                args.put("aggRuleId",valueItem.get("aggregation_rule_id"));
                args.put("entityId",valueItem.get("entity_id"));
                task.call("realTimeTaskWithArgs", new Object[]{
                        "iiot_aggregation_rule", "execHistoryData1", null, args
                });
            }
            String entityId = (String)valueItem.get("entity_id");
            String modelId = (String) valueItem.get("model_id");
            List<String> entityIds = null;
            // With auto_exec absent or true, the target entities are the enabled entities of the
            // model, or just the given entity when the row is an entity copy. With auto_exec
            // false, entityIds stays null and the rule engine is created with no entities in its
            // context.
            if( valueItem.get("auto_exec") == null || (Boolean)valueItem.get("auto_exec") ){
                Filter filterEntity = Filter.equal("model_id", modelId);
                if( StringUtils.isNotBlank(entityId) ) filterEntity.and(Filter.equal("id", entityId));
                filterEntity.and(Filter.equal("is_enable", "1"));
                // The limit of 1000000 acts as "all entities"; only the id column is read.
                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filterEntity, Arrays.asList("id"), 1000000, 0, null);
                if( entityList != null && entityList.size() > 0 ){
                    entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
                }
            }

            // The rule engine is created or updated even when auto_exec is false; only the entity
            // registration below depends on it.
            String ruleEngineIdNew = createAggRuleEngine(rs, valueItem);
            // Entity ids are added only after the rule engine exists, because
            // addRuleContextEntityIds is keyed by the rule engine id.
            if( entityIds != null && entityIds.size() > 0 ){
                // 添加聚合规则运行实体id
                rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", new Object[]{ruleEngineIdNew, entityIds});
            }
        }
        // The message format is "add|" followed by the comma-joined new row ids, e.g. "add|11,12"
        // for two rows.
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rsResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", new Object[]{"iiot:queue:data:agg_rule", message});
        return rsResult;
    }

    /**
     * Plain search that skips the model and entity merging of search below; fixAggRuleAll uses it
     * to read raw rows.
     */
    public List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties,  Integer limit, Integer offset, String order) {
        return (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search", new Object[]{filter, properties, limit, offset, order});
    }

    /**
     * Adds what the stored rows lack. With an entity_id filter it returns the entity's own copies
     * merged with the model-level rules that have no copy for that entity, paged by hand. It then
     * overlays dest_store and exec_strategy from the rule engine and, when a model_id is given,
     * computes execute_status and from_parent. Any model_id or entity_id condition in the caller's
     * filter is changed in place.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,  Integer limit, Integer offset, String order) {
        // The caller's property list is copied so that rule_engine_id can be added for the overlay
        // steps without appearing to the caller as requested.
        List<String> finalProperties = new ArrayList<>();
        finalProperties.addAll(properties);
        // dest_store and exec_strategy are not stored on this model, so rule_engine_id is needed
        // to look them up on the rule engine records.
        if( finalProperties.contains("dest_store")
                || finalProperties.contains("exec_strategy") ){
            // 如果查询的属性中包含dest_store,则从规则引擎中获取真正的值
            finalProperties.add("rule_engine_id");
        }
        // execute_status is derived from the rule engine context, so it also needs rule_engine_id.
        if( finalProperties.contains("execute_status") && !finalProperties.contains("rule_engine_id") ){
            finalProperties.add("rule_engine_id");
        }

        // The parameters are read before transferFilterModelId and transferFilterEntityId rewrite
        // those conditions, so the original ids stay available for the execute_status and
        // from_parent steps below.
        String entityId = (String) filter.getParameter("entity_id");
        String modelId = (String) filter.getParameter("model_id");
        // Turns model_id = X into model_id in (parents of X, X), so rules inherited from parent
        // models are included.
        if( StringUtils.isNotBlank(modelId) ){
            transferFilterModelId(rs, filter);
        }
        List<Map<String, Object>> aggRuleList = null;

        rs.getMeta().addArgument("useDisplayForModel", false);
        if( StringUtils.isBlank(entityId) ){
            // Without an entity id the database does the paging directly.
            aggRuleList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search", new Object[]{filter, finalProperties, limit, offset, order});
        }else{
            // First pass: rows matching the filter as given, i.e. the entity's own copies, read
            // with a fixed limit of 100000 so that paging can be done afterwards.
            List<Map<String, Object>> aggDataByEntityId = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search", new Object[]{filter, finalProperties, 100000, 0, order});
            List<String> aggRuleIdsByEntity = aggDataByEntityId.stream().map(bean -> (String) bean.get("aggregation_rule_id")).collect(Collectors.toList());
            // Second pass: the entity_id condition becomes "is null", so the same filter now finds
            // model-level rules, and rules the entity already has a copy of are excluded by
            // aggregation_rule_id.
            transferFilterEntityId(filter);
            if( aggRuleIdsByEntity.size() > 0 ) filter.and(Filter.notIn("aggregation_rule_id", aggRuleIdsByEntity));
            List<Map<String, Object>> aggDataByModel = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search", new Object[]{filter, finalProperties, 100000, 0, order});
            List<Map<String, Object>> allList = new ArrayList<>();
            // Model-level rules come first, then the entity copies; offset and limit apply to this
            // combined list.
            if( aggDataByModel.size() > 0 ) allList.addAll(aggDataByModel);
            if( aggDataByEntityId.size() > 0 ) allList.addAll(aggDataByEntityId);
            // Worked example: 3 model rows plus 2 entity rows gives 5. Offset 4 with limit 10
            // gives toIndex 14, capped to 5, so subList(4, 5) returns one row; offset 6 returns an
            // empty list here.
            if( allList.size() < offset ) return new ArrayList<>();
            int toIndex = limit + offset;
            if( toIndex > allList.size() ) toIndex = allList.size();
            aggRuleList = allList.subList(offset, toIndex);
        }
        if( aggRuleList == null || aggRuleList.size() == 0 ){
            return aggRuleList;
        }
        // Only reached when the result is non-empty. Rows with a blank rule_engine_id are left out
        // of the id list and keep their own values.
        if( finalProperties.contains("rule_engine_id") ){
            List<String> ruleEngineIds = aggRuleList.stream().filter(bean ->
                    StringUtils.isNotBlank((String) bean.get("rule_engine_id"))
            ).map(bean -> bean.get("rule_engine_id").toString()).collect(Collectors.toList());
            List<String> ruleEngineProperties = new ArrayList<>();
            // The overlay is driven by the caller's original properties, so adding rule_engine_id
            // for execute_status alone does not trigger a rule engine query.
            if( properties.contains("dest_store") ) ruleEngineProperties.add("dest_store");
            if( properties.contains("exec_strategy") ) ruleEngineProperties.add("exec_strategy");
            if( ruleEngineProperties.size() > 0 ){
                // One batch query over all rule engine ids; each row is then matched to its engine
                // by comparing the rule_engine_id string with the engine's id.
                List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.in("id", ruleEngineIds), ruleEngineProperties, ruleEngineIds.size(), 0, null);
                if( ruleEngineList.size() > 0 ){
                    for (Map<String, Object> aggItem : aggRuleList) {
                        if( aggItem.get("rule_engine_id") == null ) continue;
                        String ruleEngineId = aggItem.get("rule_engine_id").toString();
                        Map<String, Object> ruleEngineItem = ruleEngineList.stream().filter(bean -> ruleEngineId.equals(bean.get("id"))).findFirst().orElse(null);
                        if( ruleEngineItem == null ) continue;
                        ruleEngineProperties.forEach(bean -> {
                            aggItem.put(bean, ruleEngineItem.get(bean));
                        });
                    }
                }
            }
        }
        // modelIdStr stays empty when no model_id parameter was given, and then neither
        // execute_status nor from_parent is filled.
        String modelIdStr = "";
        if( modelId instanceof String ) modelIdStr = modelId.toString();
        if( StringUtils.isNotBlank(modelIdStr) ){
            for (Map<String, Object> aggRuleItem : aggRuleList) {
                // execute_status needs an entity id, because it reports whether that entity is in
                // the rule engine's running context.
                if( properties.contains("execute_status") && StringUtils.isNotBlank(entityId) ){
                    String executeStatus = getExecuteStatus(rs, entityId, aggRuleItem);
                    aggRuleItem.put("execute_status", executeStatus);
                }
                // from_parent is false when the row belongs to the requested model and true when
                // it came from a parent model through the widened model_id filter.
                if( properties.contains("from_parent") && StringUtils.isNotBlank(modelIdStr) ){
                    if( modelIdStr.equals(aggRuleItem.get("model_id")) ){
                        aggRuleItem.put("from_parent", false);
                    }else{
                        aggRuleItem.put("from_parent", true);
                    }
                }
            }
        }
        return aggRuleList;
    }

    /**
     * Returns the same total that search pages over: without an entity id a plain count; with one,
     * the entity's own copies plus the model-level rules that have no copy for that entity. The
     * filter is rewritten in place, as in search.
     */
    @Override
    public Long count(RecordSet rs, Filter filter) {
        String entityId = (String) filter.getParameter("entity_id");
        String modelId = (String) filter.getParameter("model_id");
        if( StringUtils.isNotBlank(modelId) ){
            transferFilterModelId(rs, filter);
        }
        List<Map<String, Object>> aggRuleList = null;
        if( StringUtils.isBlank(entityId) ){
            return (Long)rs.callSuper(AggregationRule.class, "count", new Object[]{filter});
        }else{
            // The entity copies are read, not just counted, because their aggregation_rule_ids are
            // needed to exclude the matching model-level rules.
            List<Map<String, Object>> aggDataByEntityId = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search", new Object[]{filter, Arrays.asList("aggregation_rule_id"), 100000, 0, null});
            List<String> aggRuleIdsByEntity = aggDataByEntityId.stream().map(bean -> (String) bean.get("aggregation_rule_id")).collect(Collectors.toList());
            transferFilterEntityId(filter);
            if( aggRuleIdsByEntity.size() > 0 ) filter.and(Filter.notIn("aggregation_rule_id", aggRuleIdsByEntity));
            Long countByModel =  (Long)rs.callSuper(AggregationRule.class, "count", new Object[]{filter});
            // Example: 2 entity copies plus 3 remaining model-level rules gives 5.
            return countByModel + aggDataByEntityId.size();
        }
    }

    /**
     * Updates one rule row (rs.getId()) and keeps its dependants consistent. The order is:
     * uniqueness and mode checks, entity context changes when auto_exec flips, script
     * regeneration, propagation to entity copies, an early-return branch for turning a model-level
     * rule into an entity copy, history execution, rule engine create or update, and finally the
     * base update with commit and a publish. values is modified along the way.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // An explicit null is turned into false so that updateHistoryDatabaseExec sees a real
        // value and can detect a true-to-false change.
        if( values.containsKey("history_database_exec") && values.get("history_database_exec") == null ){
            values.put("history_database_exec", false);
        }
        // The stored row is loaded with all columns first; its model_id, aggregation_rule_id,
        // rule_engine_id and program_id drive every later step, and it must exist.
        List<Map<String, Object>> oldAggList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search", new Object[]{Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null});
        Map<String, Object> oldAggRule = oldAggList.get(0);
        String modelId = oldAggRule.get("model_id").toString();
        String entityId = (String)values.get("entity_id");
        String aggregationRuleId = (String) oldAggRule.get("aggregation_rule_id");
        // Uniqueness is checked only for edits of a model-level rule that send
        // aggregation_rule_id; entity-copy writes carry entity_id and skip this.
        if( !values.containsKey("entity_id") && values.containsKey("aggregation_rule_id") ){
            // 检验名称和规则id唯一性
            checkNameAndRuleId(rs, rs.getId(), modelId, (String) values.get("name"), (String) values.get("aggregation_rule_id"));
        }
        // A mode switch that keeps the same agg_dest_table is refused, because the init methods
        // lay out different columns and tags for sequence and struct tables.
        if( values.containsKey("agg_mode") && !values.get("agg_mode").equals(oldAggRule.get("agg_mode"))
                && values.get("agg_dest_table").equals(oldAggRule.get("agg_dest_table")) ){
            // 切换聚合模式，已经冲突的目标表就要报错
            throw new AppException("切换聚合模式，当前目标数据源已存在相同的表名，请修改表名后重试");
        }
        // Runs only when auto_exec is sent, differs from the stored value and the rule has an
        // aggregation_rule_id.
        if( values.containsKey("auto_exec") && values.get("auto_exec") != oldAggRule.get("auto_exec") && StringUtils.isNotBlank(aggregationRuleId) ){
            // 自动执行规则发生变化
            Boolean autoExec = (Boolean) values.get("auto_exec");
            String ruleEngineId = oldAggRule.get("rule_engine_id").toString();
            // Switching on adds the enabled entities that have no entity copy of this rule (see
            // getEnableEntityId); switching off removes every entity currently in the rule engine
            // context.
            if( autoExec ){
                List<String> entityIds = getEnableEntityId(rs, modelId, entityId, aggregationRuleId);
                if( entityIds.size() > 0 ){
                    rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", new Object[]{ruleEngineId, entityIds});
                }
            }else{
                Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleEngineId});
                if( ruleContext.containsKey("entityIds") ){
                    List<String> entityIds = (List<String>) ruleContext.get("entityIds");
                    if( entityIds != null && entityIds.size() > 0  ){
                        rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", new Object[]{ruleEngineId, entityIds});
                    }
                }
            }
        }
        // The script is regenerated only when agg_mode and condition_easy are both in the values;
        // other edits leave the stored program content unchanged.
        if( values.containsKey("agg_mode") && values.containsKey("condition_easy") ){
            // 聚合模式或者是过滤条件发生变化
            String programId = (String)oldAggList.get(0).get("program_id");
            String programContent = null;
            String condition = null;
            if( values.get("condition_easy") != null ){
                if( values.get("condition_easy") instanceof String ){
                    condition = values.get("condition_easy").toString();
                }else{
                    condition = JSONObject.toJSONString(values.get("condition_easy"));
                }
            }

            // With an existing program only its content is rewritten; otherwise addProgram creates
            // one and its id is stored on the row.
            if( StringUtils.isNotBlank(programId) ){
                // 编程id已经存在
                String aggMode = values.get("agg_mode").toString();
                if( "sequence".equals(aggMode) ){
                    List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>)values.get("agg_strategy_sequence");
                    programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, (String)values.get("entity_id"));
                }else{
                    List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>)values.get("agg_strategy_struct");
                    programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, (String)values.get("entity_id"));
                }
                Map<String, Object> programData = new HashMap<>();
                programData.put("content", programContent);
                rs.getMeta().get("iiot_program_user_program").browse(new String[]{programId}).update(programData);
            }else{
                String programIdByNew = addProgram(rs, values, modelId, (String)values.get("entity_id"));
                values.put("program_id", programIdByNew);
            }
        }

        // A plain edit of a model-level rule, with neither entity_id nor is_enable in the values,
        // is copied to that rule's entity copies.
        if( !values.containsKey("entity_id") && !values.containsKey("is_enable") ){
            // 不是实体复制，查看当前规则下是否存在其它实体id，如果存在同步更新
            Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
            aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
            aggEntityIdFilter.and(Filter.notEqualNull("entity_id").or(Filter.equal("entity_id", "")));
            List<Map<String, Object>> aggEntityList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search", new Object[]{aggEntityIdFilter, Arrays.asList("model_id", "program_id", "entity_id"), 100000, 0, null});
            if( aggEntityList != null && aggEntityList.size() > 0 ){
                for (Map<String, Object> aggEntity : aggEntityList) {
                    // Each copy receives the same values except id, exec_strategy and dest_store,
                    // so every copy's own rule engine keeps its execution and storage settings.
                    // The map carries entity_id, so when it comes back into this method the
                    // propagation branch is skipped and the copying does not repeat.
                    Map<String, Object> aggUpdateMap = new HashMap<>(values);
                    aggUpdateMap.remove("id");
                    aggUpdateMap.remove("exec_strategy");
                    aggUpdateMap.remove("dest_store");
                    aggUpdateMap.put("entity_id", aggEntity.get("entity_id"));
                    rs.browse(new String[]{aggEntity.get("id").toString()}).update(aggUpdateMap);
                }
            }
        }
        // Runs when entity_id is sent for a row that is currently model-level: the edit is saved
        // as that entity's copy and the model-level row itself is not changed.
        if( values.containsKey("entity_id") && StringUtils.isNotBlank((String)values.get("entity_id"))
            && StringUtils.isBlank((String)oldAggRule.get("entity_id")) ){
            // 从模型实例转成实体实例
            // 先检查实体聚合规则是否已经存在
            Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
            aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
            aggEntityIdFilter.and(Filter.equal("entity_id", values.get("entity_id")));
            List<Map<String, Object>> ruleByEntity = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search", new Object[]{aggEntityIdFilter, Arrays.asList("id"), 1, 0, null});
            if( ruleByEntity == null || ruleByEntity.size() == 0 ){
                String ruleEngineId = (String)oldAggRule.get("rule_engine_id");
                // The new copy starts from all stored columns overlaid with the edits; id is
                // removed so create inserts a new row, and create gives it its own program and
                // rule engine.
                oldAggRule.putAll(values);
                oldAggRule.remove("id");
                rs.create(Arrays.asList(oldAggRule));

                // The entity is removed from the model-level rule engine, since its copy now has
                // its own engine; otherwise it would be aggregated twice.
                if( StringUtils.isNotBlank(ruleEngineId) ){
                    // 如果规则引擎id不为空
                    rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", new Object[]{ruleEngineId, Arrays.asList(new String[]{values.get("entity_id").toString()})});
                }
            }else{
                // An existing copy only receives dest_store and exec_strategy changes.
                Map<String, Object> updateEntityValue = new HashMap<>();
                if( values.containsKey("dest_store") ) updateEntityValue.put("dest_store", values.get("dest_store"));
                if( values.containsKey("exec_strategy") ) updateEntityValue.put("exec_strategy", values.get("exec_strategy"));
                updateEntityValue.put("entity_id", values.get("entity_id"));
                updateEntityValue.put("model_id", modelId);
                // The map always holds model_id and entity_id, so a size above 2 means dest_store
                // or exec_strategy was sent.
                if( updateEntityValue.size() > 2 ){  // model_id, entity_id
                    rs.browse(new String[]{ruleByEntity.get(0).get("id").toString()}).update(updateEntityValue);
                }
            }
            // Returning here skips history handling, the rule engine update, the base update of
            // this row and the publish.
            return rs;
        }
        // 控制是否走历史库
        updateHistoryDatabaseExec(rs, values, oldAggRule);
        // 修改当前值
        oldAggRule.putAll(values);
        // 如果是启用状态，则修改规则引擎
        if( StringUtils.isBlank((String)oldAggRule.get("rule_engine_id")) && !"0".equals(values.get("is_enable")) ){
            // 新建规则引擎
            String ruleEngineIdNew = createAggRuleEngine(rs, oldAggRule);
            // The new id is also put into values so the base update below stores it on the row.
            oldAggRule.put("rule_engine_id", ruleEngineIdNew);
            values.put("rule_engine_id", ruleEngineIdNew);
        }else{
            // 修改规则引擎部分属性：执行时间
            Map<String, Object> ruleEngineValues = new HashMap<>();
            // The merged oldAggRule value is what the rule engine receives, while cron and
            // exec_time_rule are read from the values sent. execution_mode is only changed to "4"
            // for cron; other rules leave it as it is.
            if( values.containsKey("exec_strategy") ){
                ruleEngineValues.put("exec_strategy", oldAggRule.get("exec_strategy"));
                Map<String, Object> execStrategyMap = (Map)values.get("exec_strategy");
                ruleEngineValues.put("cron", execStrategyMap.get("cron"));
                String execTimeRule = (String) execStrategyMap.get("exec_time_rule");
                if( "cron".equals(execTimeRule)){
                    ruleEngineValues.put("execution_mode", "4");
                }
            }
            if( values.containsKey("dest_store") ){
                ruleEngineValues.put("dest_store", oldAggRule.get("dest_store"));
            }
            // The rule engine is updated only when exec_strategy or dest_store changed, so an edit
            // of other fields does not touch it.
            if( ruleEngineValues.size() > 0 ){
                // 编辑状态，修改规则引擎
                rs.getMeta().get("iiot_ruleengine").browse(new String[]{oldAggRule.get("rule_engine_id").toString()}).update(ruleEngineValues);
            }
        }
        // The base update writes values (not the merged map) to the row, then commits and flushes.
        RecordSet updateResult = (RecordSet) rs.callSuper(AggregationRule.class, "update", new Object[]{values});
        updateResult.getMeta().commit();
        updateResult.getMeta().flush();
        // Publishes "update|" followed by the updated row ids on the same channel as create.
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(updateResult.getIds(), ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", new Object[]{"iiot:queue:data:agg_rule", message});
        return updateResult;
    }

    /**
     * Deletes rule rows together with their rule engines, programs and, where no other rule uses
     * it, the destination table. The model_id and entity_id of the first selected row apply to the
     * whole batch. Throws when none of the ids exists and returns false when the widened search
     * finds nothing.
     */
    @MethodService(description = "删除")
    public boolean delete(RecordSet rs) {
        List<Map<String, Object>> aggRules = rs.search(Filter.in("id", rs.getIds()), Arrays.asList(
                "model_id", "entity_id", "rule_engine_id", "program_id", "aggregation_rule_id"
        ), rs.getIds().length, 0, null);
        if( aggRules.size() == 0 ) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }
        // Every selected row is treated as belonging to the first row's model and entity.
        String modelId = aggRules.get(0).get("model_id").toString();
        String entityId = (String)aggRules.get(0).get("entity_id");
        List<String> aggregationRuleIds = aggRules.stream().map(bean -> bean.get("aggregation_rule_id").toString()).collect(Collectors.toList());
        Filter filter = Filter.equal("model_id",modelId);
        filter.and(Filter.in("aggregation_rule_id", aggregationRuleIds));
        // Deleting a model-level rule adds no entity filter, so all entity copies with the same
        // aggregation_rule_id in that model are deleted as well; deleting a copy only removes that
        // entity's row.
        if( StringUtils.isNotBlank(entityId) ){
            filter.and(Filter.equal("entity_id", entityId));
        }
        List<Map<String, Object>> needDeleteRules = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",new Object[] { filter,
                Arrays.asList("model_id", "entity_id", "rule_engine_id", "program_id", "agg_dest_table", "aggregation_rule_id"), 1000000, 0, null });
        if( needDeleteRules == null || needDeleteRules.size() == 0 ) return false;
        List<String> deleteIds = needDeleteRules.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        // Rows are removed through the base delete and committed before the dependants, so
        // dropDestTable's count below no longer sees them.
        boolean result = (boolean)rs.browse(deleteIds).callSuper(AggregationRule.class, "delete", new Object[]{});
        rs.getMeta().flush();
        rs.getMeta().commit();
        // Rule engine and program ids are taken one per deleted row; both are derived per row, so
        // copies and model-level rows each have their own.
        List<String> deleteRuleEngineIds = needDeleteRules.stream().map(bean -> bean.get("rule_engine_id").toString()).collect(Collectors.toList());
        rs.getMeta().get("iiot_ruleengine").browse(deleteRuleEngineIds).delete();
        List<String> deleteProgramIds = needDeleteRules.stream().map(bean -> bean.get("program_id").toString()).collect(Collectors.toList());
        rs.getMeta().get("iiot_program_user_program").browse(deleteProgramIds).delete();
        List<String> ruleEngineIds = new ArrayList<>();
        List<String> programIds = new ArrayList<>();
        List<String> aggModelIdList = new ArrayList<>();
        for (Map<String, Object> aggItem : needDeleteRules) {
            if( StringUtils.isNotBlank((String)aggItem.get("rule_engine_id")) ) {
                ruleEngineIds.add(aggItem.get("rule_engine_id").toString());
            }
            if( StringUtils.isNotBlank((String)aggItem.get("program_id")) ){
                programIds.add(aggItem.get("program_id").toString());
            }
            String modelIdByItem = (String)aggItem.get("model_id");
            String aggregation_rule_id = (String)aggItem.get("aggregation_rule_id");
            String entity_id = (String)aggItem.get("entity_id");
            // The aggregation model id is rebuilt from the row's ids; it names both the
            // destination table handed to dropTable and the entries in the published message.
            String aggModelId = AggModelUtil.getAggModelId(modelIdByItem, aggregation_rule_id, entity_id);
            aggModelIdList.add(aggModelId);
            dropDestTable(rs, aggItem, deleteIds, aggModelId);
        }
        // The message lists aggregation model ids rather than row ids, e.g. "delete|" followed by
        // those ids joined by commas.
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(aggModelIdList, ",");
        String message = String.format("delete|%s", idStr);
        redis.call("publish", new Object[]{"iiot:queue:data:agg_rule", message});
        return true;
    }

    /**
     * Returns the single row for rs.getId() with all columns, overlaid with exec_strategy and
     * dest_store from its rule engine; the row is returned unchanged when the engine is not found.
     */
    @MethodService(description = "查询聚合规则详情")
    public List<Map<String, Object>> getDetail(RecordSet rs) {
        List<Map<String, Object>> aggList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null);
        if( aggList == null || aggList.size() == 0 ) throw new AppException("找不到该聚合规则, 请检查参数");
        Map<String, Object> aggItem = aggList.get(0);
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", aggItem.get("rule_engine_id")), Arrays.asList("exec_strategy", "dest_store"), 1, 0, null);
        if( ruleEngineList != null && ruleEngineList.size() > 0 ){
            Map<String, Object> ruleEngine = ruleEngineList.get(0);
            aggItem.put("exec_strategy", ruleEngine.get("exec_strategy"));
            aggItem.put("dest_store", ruleEngine.get("dest_store"));
        }
        return Arrays.asList(aggItem);
    }

    /**
     * Disables the rule for the whole model: every row with the same model_id and
     * aggregation_rule_id, the model-level row and all entity copies, gets is_enable "0", its rule
     * engine is stopped and its context removed, and its program is stopped.
     */
    @MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        String aggRuleId = rs.getId();
        List<Map<String, Object>> aggRules = rs.search(Filter.equal("id", aggRuleId), Arrays.asList(
                "model_id", "aggregation_rule_id"
        ), 1, 0, null);
        if( aggRules.size() == 0 ) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }
        Map<String, Object> aggItem = aggRules.get(0);
        String modelId = (String)aggItem.get("model_id");
        String aggregationRuleId = (String)aggItem.get("aggregation_rule_id");
        Filter filter = Filter.equal("model_id",modelId);
        filter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        List<Map<String, Object>> aggRulesAll = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",new Object[] { filter,
                Arrays.asList("rule_engine_id", "program_id", "model_id", "aggregation_rule_id"), 1000000, 0, null });
        for (Map<String, Object> item : aggRulesAll) {
            // Each row is updated through rs.update, so it passes through update above with
            // is_enable in the values and the propagation branch is skipped.
            rs.browse(new String[]{item.get("id").toString()}).update(new HashMap<String, Object>() {{
                put("is_enable", "0");
            }});
            String ruleEngineId = (String)item.get("rule_engine_id");
            String programId = (String)item.get("program_id");
            if( StringUtils.isNotBlank(ruleEngineId) ){
                rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).call("stopUsing", new Object[]{false});
                rs.getMeta().get("iiot_ruleengine").call("removeRuleContext", new Object[]{Arrays.asList(ruleEngineId)});
            }
            if( StringUtils.isNotBlank(programId) ){
                rs.getMeta().get("iiot_program_user_program").browse(programId).call("stopUsing", new Object[]{});
            }
        }
        return true;
    }

    /**
     * Counterpart of stopUsing. Every row sharing the model_id and aggregation_rule_id is enabled,
     * its engine's context is loaded with the target entities, the engine is started and its
     * aggregation context initialised, and its program started.
     */
    @MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        String aggRuleId = rs.getId();
        List<Map<String, Object>> aggRules = rs.search(Filter.equal("id", aggRuleId), Arrays.asList(
                "aggregation_rule_id", "model_id"
        ), 1, 0, null);
        if( aggRules.size() == 0 ) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }
        Map<String, Object> currAgg = aggRules.get(0);
        String modelId = (String)currAgg.get("model_id");
        String aggregationRuleId = (String)currAgg.get("aggregation_rule_id");
        Filter filter = Filter.equal("model_id",modelId);
        filter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        List<Map<String, Object>> aggRulesAll = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",new Object[] { filter,
                Arrays.asList("rule_engine_id", "program_id", "model_id", "entity_id", "aggregation_rule_id"), 1000000, 0, null });
        for (Map<String, Object> item : aggRulesAll) {
            rs.browse(new String[]{item.get("id").toString()}).update(new HashMap<String, Object>() {{
                put("is_enable", "1");
            }});
            String ruleEngineId = (String)item.get("rule_engine_id");
            String programId = (String)item.get("program_id");
            if( StringUtils.isNotBlank(ruleEngineId) ){
                // A model-level row gets all enabled entities of the model, while an entity copy
                // gets only its own entity, and only if that entity is enabled.
                Filter filterEntity = Filter.equal("model_id", item.get("model_id"));
                String entityId = (String) item.get("entity_id");
                if( StringUtils.isNotBlank(entityId) ) filterEntity.and(Filter.equal("id", entityId));
                filterEntity.and(Filter.equal("is_enable", "1"));
                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filterEntity, Arrays.asList("id"), 1000000, 0, null);
                if( entityList.size() > 0 ){
                    List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
                    rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", new Object[]{ruleEngineId, entityIds});
                }
                // Entities are added before startUsing and initAggContextById, so the engine
                // starts with its entity list in place.
                rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).call("startUsing", new Object[]{false});
                rs.getMeta().get("iiot_ruleengine").call("initAggContextById", new Object[]{ruleEngineId});
            }
            if( StringUtils.isNotBlank(programId) ){
                rs.getMeta().get("iiot_program_user_program").browse(programId).call("startUsing", new Object[]{});
            }
        }
        return true;
    }

    // 查询聚合规则模型缓存
    @MethodService(description = "查询聚合规则模型缓存")
    public Map<String, Object> getModelAttrs(RecordSet rs, String aggName) {
        // Reads the attributes registered by registerAggModelToEngine for the named aggregation
        // model; throws when the meta lookup has no model.
        ModelMeta modelMeta = rs.getMeta().get(aggName).getModel();
        if( modelMeta == null ){
            throw new AppException("该聚合模型不存在");
        }
        return modelMeta.getAttrs();
    }

    @MethodService(description = "手动执行聚合规则")
    public Boolean execute(RecordSet rs, String entityId, String aggRuleName) {
        if( StringUtils.isBlank(entityId) ) throw new AppException("物实体id不能为空");
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("name", aggRuleName));
        filterAgg.and(Filter.equalNull("entity_id"));
        // The model-level rule is looked up by name with an empty entity_id only to check
        // is_enable; the engine that is changed is the entity copy's.
        List<Map<String, Object>> aggModelList = rs.search(filterAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if( aggModelList.size() == 0  ) throw new AppException("所属物模型找不到该聚合规则："+aggRuleName);
        String isEnable = (String)aggModelList.get(0).get("is_enable");
        if( !"1".equals(isEnable) ) throw new AppException("该实体所属模型的聚合规则已被禁用，如需执行请先前往所属物模型启用当前聚合规则");
        Filter filterEntityAgg = Filter.equal("model_id", modelId);
        filterEntityAgg.and(Filter.equal("name", aggRuleName));
        filterEntityAgg.and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> aggEntityModelList = rs.search(filterEntityAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        String ruleEngineId = aggEntityModelList.get(0).get("rule_engine_id").toString();
        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", new Object[]{ruleEngineId, entityIds});
        return true;
    }

    @MethodService(description = "中止执行聚合规则")
    public Boolean stopExecute(RecordSet rs, String entityId, String aggRuleName) {
        if( StringUtils.isBlank(entityId) ) throw new AppException("物实体id不能为空");
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("name", aggRuleName));
        filterAgg.and(Filter.equalNull("entity_id"));
        List<Map<String, Object>> aggModelList = rs.search(filterAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if( aggModelList.size() == 0  ) throw new AppException("所属物模型找不到该聚合规则："+aggRuleName);
        Filter filterEntityAgg = Filter.equal("model_id", modelId);
        filterEntityAgg.and(Filter.equal("name", aggRuleName));
        filterEntityAgg.and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> aggEntityModelList = rs.search(filterEntityAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        String ruleEngineId = aggEntityModelList.get(0).get("rule_engine_id").toString();
        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", new Object[]{ruleEngineId, entityIds});
        return true;
    }

    /**
     * Called from the generated scripts with the running rule id, which equals the rule engine id,
     * to get the condition as JSON. Returns null when no row has that rule engine id.
     */
    public String getEasyConditionByRuleEngineId(RecordSet rs, String ruleEngineId){
        List<Map<String, Object>> ruleList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",new Object[]{Filter.equal("rule_engine_id", ruleEngineId), Arrays.asList("condition_easy"), 1, 0, null});
        if( ruleList == null || ruleList.size() == 0 ) return null;
        return JSONObject.toJSONString(ruleList.get(0).get("condition_easy"));
    }


    /**
     * Regenerates and rewrites the stored program content for all rules matching the optional
     * model and rule id filters; with both blank every rule is processed. Rows without a
     * program_id are skipped, and no program is created here.
     */
    @MethodService(description = "修复数据", name = "fixAggRuleAll", auth = "fixAggRuleAll")
    public String fixAggRuleAll(RecordSet rs, String model_id, String aggregation_rule_id) {
        Filter filter = new Filter();
        if( StringUtils.isNotBlank(model_id) ) filter.and(Filter.equal("model_id", model_id));
        if( StringUtils.isNotBlank(aggregation_rule_id) ) filter.and(Filter.equal("aggregation_rule_id", aggregation_rule_id));
        List<String> properties = Arrays.asList(
                "model_id","program_id", "agg_mode", "agg_strategy_sequence", "agg_strategy_struct", "entity_id","condition_easy"
        );
        // searchOrigin is used so that raw rows come back without the entity merging and rule
        // engine overlay of search.
        List<Map<String, Object>> ruleList = searchOrigin(rs, filter, properties, 10000000, 0, null);
        if( ruleList == null || ruleList.size() == 0 ) return "无聚合规则，修复完成";
        for (Map<String, Object> ruleItem : ruleList) {
            String modelId = ruleItem.get("model_id").toString();
            String programId = (String)ruleItem.get("program_id");
            if(StringUtils.isNotBlank(programId) ){
                String programContent = null;
                String aggMode = ruleItem.get("agg_mode").toString();
                String condition = null;
                if( ruleItem.get("condition_easy") != null ){
                    if( ruleItem.get("condition_easy") instanceof String ){
                        condition = ruleItem.get("condition_easy").toString();
                    }else{
                        condition = JSONObject.toJSONString(ruleItem.get("condition_easy"));
                    }
                }
                if( "sequence".equals(aggMode) ){
                    List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>)ruleItem.get("agg_strategy_sequence");
                    programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, (String)ruleItem.get("entity_id"));
                }else{
                    List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>)ruleItem.get("agg_strategy_struct");
                    programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, (String)ruleItem.get("entity_id"));
                }
                Map<String, Object> programData = new HashMap<>();
                programData.put("content", programContent);
                rs.getMeta().get("iiot_program_user_program").browse(new String[]{programId}).update(programData);
            }
        }
        return "修复完成";
    }

    /**
     * Runs the stored condition of one rule row through the iiot_tdengine store's searchTimeList
     * for the given entities and time range, so the condition's time list can be checked directly.
     */
    @MethodService(description = "测试条件过滤", name = "testSelectTimeList", auth = "testSelectTimeList")
    public List<Map<String, Object>> testSelectTimeList(RecordSet rs, List<String> entityIds, String aggRuleId, Long startTime, Long endTime){
        List<Map<String, Object>> ruleList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",new Object[]{Filter.equal("id", aggRuleId), Arrays.asList("condition_easy"), 1, 0, null});
        String condition = JSONObject.toJSONString(ruleList.get(0).get("condition_easy"));
        return (List<Map<String, Object>>)rs.getMeta().get("iiot_tdengine")
                .call("searchTimeList", new Object[]{entityIds, condition,startTime,endTime});
    }

    /**
     * 初始化所有启用的聚合模型到引擎
     * @param rs
     */
    public Integer initAggModels(RecordSet rs) {
        try {
            List<Map<String, Object>> aggModels = rs.search(
                    Filter.equal("is_enable", "1"),
                    Arrays.asList("name", "aggregation_rule_id", "condition_complex_flag",
                            "condition_easy", "condition_express", "exec_strategy", "auto_exec",
                            "history_status", "history_database_exec",
                            "is_enable", "program_id", "rule_engine_id", "model_id", "entity_id",
                            "description", "agg_mode", "agg_status", "agg_data_type", "agg_dest_table",
                            "agg_strategy_sequence", "agg_strategy_struct", "dest_store"),
                    100000000, null, "id");
            if (aggModels == null || aggModels.size() == 0) {
                return 0;
            }
            registerAggModelToEngine(rs, aggModels);
            return aggModels.size();
        } catch (Exception e) {
            logger.error("初始化注册聚合模型失败",e);
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.info(logRs, "初始化注册聚合模型失败"+e.getMessage());
            return 0;
        }
    }

    /**
     * 注册模型到元模型框架中
     * @param rs
     * @param valuesList
     */
    public void registerAggModelToEngine(RecordSet rs, List<Map<String, Object>> valuesList) {
        // For each rule an abstract in-memory model is registered under the aggregation model id,
        // with the storage data model as its parent and the rule's values as its attributes; rules
        // whose thing model cannot be found are skipped.
        for (Map<String,Object> values : valuesList) {
            // A copy is edited, so the caller's map keeps its own id, name and values.
            Map<String,Object> temp = new HashMap<>(values);
            String modelId = (String) temp.get("model_id");
            String parent_name = getDataModelName(rs, values.get("dest_store"));
            ModelMeta modelMetaByModelId = ModelUtil.getModelById(rs, modelId);
            if( modelMetaByModelId == null  ) {
                continue;
            }
            String modelNameByModelId = modelMetaByModelId.getName();
            String entityId = (String) temp.get("entity_id");
            String aggregationRuleId = (String)temp.get("aggregation_rule_id");
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
            // The rule row id is kept as origin_id because id is replaced by the aggregation model
            // id just below.
            temp.put("origin_id", values.get("id"));
            temp.put("name", AggModelUtil.getAggModelName(modelNameByModelId, (String)temp.get("name"), (String)temp.get("entity_id")));
            temp.put("id", aggModelId);
            ModelMeta modelMeta = AggDataUtil.transMap2ModelMeta(temp);
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);
            modelMeta.setParents(Collections.singletonList(parent_name));
            modelMeta.setAttrs(temp);
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);
            // The App argument is set before each registration, so the model is registered under
            // this application.
            rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
            rs.getMeta().registerBaseMeta(modelMeta);
            Map destStore = (Map)values.get("dest_store");
            // After registration the destination table is initialised according to dest_source:
            // "mysql" and "oracle" use the platform database from dbcp.properties, and "other"
            // uses the connection in dest_store chosen by dest_data_type. Rules without dest_store
            // are registered without any table init.
            if( destStore != null ){
                if( "tdengine".equals(destStore.get("dest_source")) ) {
                    initTdEngineDefault(rs, aggModelId, values);
                } else if( "influxdb".equals(destStore.get("dest_source")) ) {
                    initInfluxDBDefault(rs, aggModelId, values);
                } else if( "mysql".equals(destStore.get("dest_source")) ) {
                    initMysqlDefault(rs, true, aggModelId, values);
                } else if( "oracle".equals(destStore.get("dest_source")) ) {
                    initOracleDefault(rs, true, aggModelId, values);
                } else if( "other".equals(destStore.get("dest_source")) ) {
                    if( "mysql".equals(destStore.get("dest_data_type")) ) {
                        initMysqlDefault(rs, false, aggModelId, values);
                    }else if( "oracle".equals(destStore.get("dest_data_type")) ) {
                        initOracleDefault(rs, false, aggModelId, values);
                    }
                }
            }
        }
    }


    /**
     * 更新模型到元模型框架中
     * @param rs
     * @param values
     */
    public void updateAggModelToEngine(RecordSet rs, Map<String, Object> values) {
        Map<String,Object> temp = new HashMap<>(values);
        String modelId = (String) temp.get("model_id");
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
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(modelMeta);
        Map destStore = (Map)values.get("dest_store");
        if( destStore != null ){
            if( "tdengine".equals(destStore.get("dest_source")) ) {
                initTdEngineDefault(rs, aggModelId, values);
            } else if( "influxdb".equals(destStore.get("dest_source")) ) {
                initInfluxDBDefault(rs, aggModelId, values);
            } else if( "mysql".equals(destStore.get("dest_source")) ) {
                initMysqlDefault(rs, true, aggModelId, values);
            } else if( "oracle".equals(destStore.get("dest_source")) ) {
                initOracleDefault(rs, true, aggModelId, values);
            } else if( "other".equals(destStore.get("dest_source")) ) {
                if( "mysql".equals(destStore.get("dest_data_type")) ) {
                    initMysqlDefault(rs, false, aggModelId, values);
                }else if( "oracle".equals(destStore.get("dest_data_type")) ) {
                    initOracleDefault(rs, false, aggModelId, values);
                }
            }
        }
    }

    /**
     * 移除元模型框架中聚合模型
     * @param rs
     * @param modelIds
     */
    public void removeAggModelFromEngine(RecordSet rs, Set<String> modelIds) {
        // The ids passed in are turned into registered ids with transOriginalId2FinalId before
        // removal, under this application's App argument.
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        for (String modelId : modelIds) {
            rs.getMeta().removeBaseMeta(AggDataUtil.transOriginalId2FinalId(modelId));
        }
    }

    /**
     * 获取数据源聚合规则可选,数据源类型：
     * tdengine、influxDB、mysql、oracle、others
     * @param rs
     * @return
     */
    @MethodService(description = "查询下拉数据源表格")
    public List<String> searchDestDataSource(RecordSet rs) {
        // The choices are built from the platform database URL in dbcp.properties ("mysql" or
        // "oracle"), then the default time-series store ("tdengine" or "influxdb" unless it is the
        // generic time_series_store), and always "other". Example: a MySQL URL with iiot_tdengine
        // as store gives [mysql, tdengine, other].
        List<String> result = new ArrayList<>();
        Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
        String url = dbcpProperty.getProperty("url", "");
        if( url.contains("mysql") ){
            result.add("mysql");
        }else if( url.contains("oracle") ){
            result.add("oracle");
        }
        String storeModelName = (String)rs.getMeta().get("time_series_store").call("getDefault_store_model");
        if( ! "time_series_store".equals(storeModelName) ){
            if( "iiot_tdengine".equals(storeModelName)){
                result.add("tdengine");
            }else if( "iiot_influxdb".equals(storeModelName)){
                result.add("influxdb");
            }
        }

        result.add("other");
        return result;
    }


    /**
     * 物实体启用/创建时，将实体插入到所有聚合规则中，如果当前规则没有运行则启动。
     * @param rs
     * @param entityIds
     */
    public void addEntityIdToAllAggRule(RecordSet rs, List<String> entityIds){
        // Only rules with entity_id equal to the entity, i.e. that entity's copies, are affected;
        // model-level rules are not changed here.
        for (String entityId : entityIds) {
            String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
            Filter filter = Filter.equal("entity_id", entityId);
            filter.and(Filter.equal("model_id", modelId));
            List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("rule_engine_id", "is_enable", "auto_exec"), 1000000, 0, null);
            // An entity with no rules is skipped, and later entities in the list are still
            // processed.
            if( aggRuleList.size() == 0 ) continue ;
            for (Map<String, Object> aggRuleItem : aggRuleList) {
                if( aggRuleItem.get("rule_engine_id") == null ) continue;
                String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
                // When auto_exec is on and the engine has no context, or an empty entity list, the
                // engine is started before the entity is added.
                if( aggRuleItem.get("auto_exec") == null || (Boolean)aggRuleItem.get("auto_exec")  ){
                    Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleEngineId});
                    if( ruleContext != null && ruleContext.containsKey("entityIds") ){
                        List<String> entityIdsByRuleEngine = (List<String>) ruleContext.get("entityIds");
                        if( entityIdsByRuleEngine == null || entityIdsByRuleEngine.size() == 0  ){
                            // 没有运行,则启动规则
                            rs.getMeta().get("iiot_ruleengine").browse(new String[]{ruleEngineId}).call("startUsing", new Object[]{false});
                        }
                    }else{
                        rs.getMeta().get("iiot_ruleengine").browse(new String[]{ruleEngineId}).call("startUsing", new Object[]{false});
                    }
                }
                // The entity is added to the context whether or not auto_exec is on; auto_exec
                // only decides whether a stopped engine gets started.
                rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", new Object[]{ruleEngineId, Arrays.asList(entityId)});
            }
        }
    }

    /**
     * Removes each entity from the rule engines of its entity-level rules. As above, an entity
     * with no rules is skipped.
     */
    public void removeEntityIdToAllAggRule(RecordSet rs, List<String> entityIds){
        // Looks up each entity's model so that only that entity's copies in its own model are
        // matched; model-level rules are not changed.
        for (String entityId : entityIds) {
            String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
            Filter filter = Filter.equal("entity_id", entityId);
            filter.and(Filter.equal("model_id", modelId));
            List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("rule_engine_id"), 1000000, 0, null);
            if( aggRuleList.size() == 0 ) continue ;
            for (Map<String, Object> aggRuleItem : aggRuleList) {
                if( aggRuleItem.get("rule_engine_id") == null ) continue;
                String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
                rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", new Object[]{ruleEngineId, Arrays.asList(entityId)});
            }
        }
    }

    /**
     * 根据聚合规则生成 【时序存储】用户编程的脚本内容
     * @param rs
     * @param aggStrategy
     * @return
     */
    @MethodService(description = "时序存储-用户编程脚本")
    public String getAggProgramSequence(RecordSet rs, String condition, List<Map<String, Object>> aggStrategy, String modelId, String entityId){
        if( aggStrategy == null || aggStrategy.size() == 0 ) return "";
        // 是否包含自定义条件过滤
        Boolean hasCondition = hasEasyCondition(rs, condition);
        Map<String, List<String>> propertyIdsMap = new HashMap<>();
        Map<String, Map<String, List<String>>> aggPropertiesIdsMap = new HashMap<>();
        // 相邻聚合存在另一种情况，聚合函数的属性是来自于另一条聚合规则，{aggId:{property_id:[adjacentDiffRate]} }
        Map<String, Map<String, List<String>>> adjacentAggPropertiesIdsMap = new HashMap<>();
        Map<String, List<String>> customPropertyIdFunction = new HashMap<>();
        // Example: items (property temp, avg) and (property pressure, avg) give propertyIdsMap
        // {avg: [temp, pressure]}, while (property temp, an adjacent function) goes into
        // customPropertyIdFunction under temp.
        for (Map<String, Object> propertyItem : aggStrategy) {
            String type = (String)propertyItem.get("type");
            String propertyId = (String)propertyItem.get("property");
            String function = (String)propertyItem.get("function");
            String agg_property_name = (String)propertyItem.get("agg_property_name");
            List<String> propertyIds = new ArrayList<>();
            if( "property".equals(type) ){
                if( AdjacentType.isAdjacentFunction(function) ){
                    // 相邻函数只需要加入自定义列表，引擎会自动计算存储。
                    List<String> functionList = new ArrayList<>();
                    if( customPropertyIdFunction.containsKey(propertyId) ) functionList = customPropertyIdFunction.get(propertyId);
                    functionList.add(function);
                    customPropertyIdFunction.put(propertyId, functionList);
                }else{
                    if( propertyIdsMap.containsKey(function) ) propertyIds = propertyIdsMap.get(function);
                    propertyIds.add(propertyId);
                    propertyIdsMap.put(function, propertyIds);
                }
            }else{
                // 相邻聚合存在另一种情况，聚合函数的属性是来自于另一条聚合规则，{aggId:{property_id:[adjacentDiffRate]} }
                if( AdjacentType.isAdjacentFunction(function) ){
                    String property = propertyItem.get("property").toString();
                    int splitChar = property.indexOf("|");
                    if( splitChar < 0 ) throw new AppException(propertyItem.get("property") + "数据不合法");
                    String aggRuleId = property.substring(0, splitChar);
                    String propertyByAggRule = property.substring(splitChar + 1);
                    Map<String, List<String>> propertyIdFuntionMap = null;
                    if( adjacentAggPropertiesIdsMap.containsKey(aggRuleId) ){
                        propertyIdFuntionMap = adjacentAggPropertiesIdsMap.get(aggRuleId);
                    }else{
                        propertyIdFuntionMap = new HashMap<>();
                    }
                    List<String> functionList = null;
                    if( propertyIdFuntionMap.containsKey(propertyByAggRule) ){
                        functionList = propertyIdFuntionMap.get(propertyByAggRule);
                    }else{
                        functionList = new ArrayList<>();
                    }
                    functionList.add(function);
                    propertyIdFuntionMap.put(propertyByAggRule, functionList);
                    adjacentAggPropertiesIdsMap.put(aggRuleId, propertyIdFuntionMap);
                }else{
                    String property = propertyItem.get("property").toString();
                    int splitChar = property.indexOf("|");
                    if( splitChar < 0 ) throw new AppException(propertyItem.get("property") + "数据不合法");
                    String aggRuleId = property.substring(0, splitChar);
                    String propertyByAggRule = property.substring(splitChar + 1);
                    Map<String, List<String>> functionPropertyIdMap = null;
                    if( aggPropertiesIdsMap.containsKey(aggRuleId) ){
                        functionPropertyIdMap = aggPropertiesIdsMap.get(aggRuleId);
                    }else{
                        functionPropertyIdMap = new HashMap<>();
                    }
                    List<String> propertyList = null;
                    if( functionPropertyIdMap.containsKey(function) ){
                        propertyList = functionPropertyIdMap.get(function);
                    }else{
                        propertyList = new ArrayList<>();
                    }
                    propertyList.add(propertyByAggRule);
                    functionPropertyIdMap.put(function, propertyList);
                    aggPropertiesIdsMap.put(aggRuleId, functionPropertyIdMap);
                }
            }
        }
        // The script reads storeModelName, entityIds, aggStartTime, aggEndTime and ruleId from the
        // engine context; aggDataParams starts as a copy of that context and is reused for each
        // block.
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("def context = iiot.context.getParams();\n");
        contentBuilder.append("def storeModelName = context.get('storeModelName');\n");
        contentBuilder.append("def entityIds = context.get('entityIds');\n");
        contentBuilder.append("def aggStartTime = context.get('aggStartTime');\n");
        contentBuilder.append("def aggEndTime = context.get('aggEndTime');\n");
        contentBuilder.append("def ruleId = context.get('ruleId');\n");
        contentBuilder.append("def aggDataParams = new HashMap(context);\n");
        contentBuilder.append("List<Map> aggDataList = new ArrayList();\n");
        if( hasCondition ){
            contentBuilder.append("def easyCondition = iiot.rs.getMeta().get('iiot_aggregation_rule').call('getEasyConditionByRuleEngineId', ruleId);\n");
            contentBuilder.append("List<Map> timeList = iiot.rs.getMeta().get(storeModelName).call('searchTimeList', entityIds, easyCondition, aggStartTime, aggEndTime);\n");
        }

        // Adjacent functions on own properties are handed over in one call to
        // iiot_ruleengine_adjacent, which stores their results itself; they are not added to
        // aggDataList.
        if( !customPropertyIdFunction.isEmpty() ){
            contentBuilder.append("def customPropertyIdFunction = " + GroovyUtils.mapToStr(customPropertyIdFunction) + ";\n");
            if( !hasCondition ) {
                contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacent\",ruleId,entityIds, customPropertyIdFunction, aggStartTime, aggEndTime);\n");
            } else {
                contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacentTimeList\",ruleId, entityIds, customPropertyIdFunction, aggStartTime, aggEndTime, timeList);\n");
            }
        }

        // Blocks follow HashMap order, not strategy order. Example for avg: "def avgPropertyIds =
        // ['temp','pressure'];" then a store call to 'avg', or 'avgByTimeList' with a condition,
        // then post-processing by aggDataSequenceFunction.
        for (Map.Entry<String, List<String>> entry : propertyIdsMap.entrySet()){
            // The function name is spliced into script variable names and a method name, so it
            // must contain only Java identifier characters; checkScriptName throws otherwise.
            String function = checkScriptName(entry.getKey());
            List<String> propertyIds = entry.getValue();
            // Property ids go in as quoted literals through toScriptString, since they are data
            // rather than names.
            String propertyIdsStr = propertyIds.stream().map(bean -> toScriptString(bean)).collect(Collectors.joining(","));
            String finalPropertyIdsStr = "["+propertyIdsStr+"]";
            String funcPropertyIds = function + "PropertyIds";
            String funcAggResult = function + "AggData";
            contentBuilder.append("def "+funcPropertyIds+" = "+finalPropertyIdsStr+";\n");
            if( !hasCondition ) {
                contentBuilder.append("List<Map> "+ funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('"+function+"', entityIds, "+funcPropertyIds+", aggStartTime, aggEndTime);\n");
            } else {
                String functionByTimeList = function + "ByTimeList";
                contentBuilder.append("List<Map> "+ funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('"+functionByTimeList+"', entityIds, "+funcPropertyIds+", aggStartTime, aggEndTime, timeList);\n");
            }
            contentBuilder.append("aggDataParams.put('customPropertyIds', "+funcPropertyIds+");\n");
            contentBuilder.append("aggDataParams.put('function', '"+function+"');\n");
            contentBuilder.append("aggDataParams.put('aggDataList', "+funcAggResult+");\n");
            contentBuilder.append(funcAggResult+" = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataSequenceFunction', aggDataParams);\n");
            contentBuilder.append("aggDataList.addAll("+funcAggResult+");\n");
        }
        // Other-rule aggregates read from that rule's aggregation model for the same thing model
        // and entity, through iiot.sys.agg_ followed by the function, and pass aggregationRuleId
        // and aggregationModelId on to the post-processing.
        for (Map.Entry<String, Map<String, List<String>>> entry : aggPropertiesIdsMap.entrySet()){
            String aggRuleId = checkScriptName(entry.getKey());
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggRuleId, entityId);
            Map<String, List<String>> functionPropertyMap = entry.getValue();
            for (Map.Entry<String, List<String>> functionEntry : functionPropertyMap.entrySet()){
                String function = checkScriptName(functionEntry.getKey());
                List<String> propertyList = functionEntry.getValue();
                String propertyIdsStr = propertyList.stream().map(bean -> toScriptString(bean)).collect(Collectors.joining(","));
                String finalPropertyIdsStr = "["+propertyIdsStr+"]";
                // Variable names combine rule id and function, e.g. rule r1 with max gives
                // agg_r1_maxAggPropertyIds and agg_r1_maxAggData, so two rules using the same
                // function do not clash.
                String funcPropertyIds =  "agg_" + aggRuleId + "_" + function + "AggPropertyIds";
                String funcAggResult = "agg_" + aggRuleId + "_" + function +"AggData";
                contentBuilder.append("def "+funcPropertyIds+" = "+finalPropertyIdsStr+";\n");
                if(AdjacentType.isAdjacentFunction(function)){
                    // 相邻聚合
                    contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", "+toScriptString(aggModelId)+"," +
                            "ruleId, entityIds, "+finalPropertyIdsStr+",aggStartTime, aggEndTime);\n");
                } else {
                    contentBuilder.append("List<Map> "+ funcAggResult + " = iiot.sys." + "agg_"+function + "("+toScriptString(aggModelId)+", entityIds, "+funcPropertyIds+", aggStartTime, aggEndTime);\n");
                    contentBuilder.append("aggDataParams.put('customPropertyIds', "+funcPropertyIds+");\n");
                    contentBuilder.append("aggDataParams.put('function', '"+function+"');\n");
                    contentBuilder.append("aggDataParams.put('aggregationRuleId', '"+aggRuleId+"');\n");
                    contentBuilder.append("aggDataParams.put('aggregationModelId', "+toScriptString(aggModelId)+");\n");
                    contentBuilder.append("aggDataParams.put('aggDataList', "+funcAggResult+");\n");
                    contentBuilder.append(funcAggResult+" = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataSequenceFunction', aggDataParams);\n");
                    contentBuilder.append("aggDataList.addAll("+funcAggResult+");\n");
                }
            }
        }
        // Adjacent functions on other rules' properties are emitted as one map literal in rule id,
        // then property, then function list form, and a single aggStoreAdjacent call.
        if( adjacentAggPropertiesIdsMap.size() > 0 ){
            contentBuilder.append("def adjacentAggPropertiesIdsMap = " + GroovyUtils.mapToStr2(adjacentAggPropertiesIdsMap) + ";\n");
            contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", ruleId, entityIds, adjacentAggPropertiesIdsMap, aggStartTime, aggEndTime);\n");
        }
        // Everything collected in aggDataList is stored through the rule engine's store call under
        // ruleId and also returned.
        contentBuilder.append("iiot.rs.getMeta().get('iiot_ruleengine').call('store', ruleId, aggDataList);\n");
        contentBuilder.append("return aggDataList;\n");
        logger.debug("聚合规则生成的脚本为:\n{}", contentBuilder);
        return contentBuilder.toString();
    }

    /**
     * 根据聚合规则生成 【结构化存储】用户编程的脚本内容
     * @param rs
     * @param aggStrategy
     * @return
     */
    @MethodService(description = "结构化存储-用户编程脚本")
    public String getAggProgramStruct(RecordSet rs, String condition, List<Map<String, Object>> aggStrategy, String modelId, String entityId) {
        if( aggStrategy == null || aggStrategy.size() == 0 ) return "";

        // 是否包含自定义条件过滤
        Boolean hasCondition = hasEasyCondition(rs, condition);
        Map<String, List<String>> propertyIdsMap = new HashMap<>();
        Map<String, List<String>> customPropertyIdFunction = new HashMap<>();
        Map<String, Map<String, List<String>>> aggPropertiesIdsMap = new HashMap<>();
        // 相邻聚合存在另一种情况，聚合函数的属性是来自于另一条聚合规则，{aggId:{property_id:[adjacentDiffRate]} }
        Map<String, Map<String, List<String>>> adjacentAggPropertiesIdsMap = new HashMap<>();
        for (Map<String, Object> propertyItem : aggStrategy) {
            String type = (String)propertyItem.get("type");
            String propertyId = (String)propertyItem.get("property");
            String function = (String)propertyItem.get("function");
            String agg_property_name = (String)propertyItem.get("agg_property_name");
            List<String> propertyIds = new ArrayList<>();
            if( "property".equals(type) ){
                if( AdjacentType.isAdjacentFunction(function) ){
                    // 状态相邻函数只需要加入自定义列表，引擎会自动计算存储。
                    List<String> functionList = new ArrayList<>();
                    if( customPropertyIdFunction.containsKey(propertyId) ) functionList = customPropertyIdFunction.get(propertyId);
                    functionList.add(function);
                    customPropertyIdFunction.put(propertyId, functionList);
                }else{
                    if( propertyIdsMap.containsKey(function) ) propertyIds = propertyIdsMap.get(function);
                    propertyIds.add(propertyId);
                    propertyIdsMap.put(function, propertyIds);
                }
            }else{
                // Unlike the sequence version, the "aggRuleId|propertyId" split is done before
                // checking for an adjacent function, so both branches share it and a value without
                // "|" throws in either.
                String property = propertyItem.get("property").toString();
                int splitChar = property.indexOf("|");
                if( splitChar < 0 ) throw new AppException(propertyItem.get("property") + "数据不合法");
                String aggRuleId = property.substring(0, splitChar);
                String propertyByAggRule = property.substring(splitChar + 1);
                if(AdjacentType.isAdjacentFunction(function)){
                    Map<String, List<String>> propertyIdFunctionMap = null;
                    if( adjacentAggPropertiesIdsMap.containsKey(aggRuleId) ){
                        propertyIdFunctionMap = adjacentAggPropertiesIdsMap.get(aggRuleId);
                    }else{
                        propertyIdFunctionMap = new HashMap<>();
                    }
                    List<String> functionList = null;
                    if(propertyIdFunctionMap.containsKey(propertyByAggRule)){
                        functionList = propertyIdFunctionMap.get(propertyByAggRule);
                    }else{
                        functionList = new ArrayList<>();
                    }
                    functionList.add(function);
                    propertyIdFunctionMap.put(propertyByAggRule, functionList);
                    adjacentAggPropertiesIdsMap.put(aggRuleId, propertyIdFunctionMap);
                }else{
                    Map<String, List<String>> functionPropertyIdMap = null;
                    if( aggPropertiesIdsMap.containsKey(aggRuleId) ){
                        functionPropertyIdMap = aggPropertiesIdsMap.get(aggRuleId);
                    }else{
                        functionPropertyIdMap = new HashMap<>();
                    }
                    List<String> propertyList = null;
                    if( functionPropertyIdMap.containsKey(function) ){
                        propertyList = functionPropertyIdMap.get(function);
                    }else{
                        propertyList = new ArrayList<>();
                    }
                    propertyList.add(propertyByAggRule);
                    functionPropertyIdMap.put(function, propertyList);
                    aggPropertiesIdsMap.put(aggRuleId, functionPropertyIdMap);
                }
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
        if( hasCondition ){
            contentBuilder.append("def easyCondition = iiot.rs.getMeta().get('iiot_aggregation_rule').call('getEasyConditionByRuleEngineId', ruleId);\n");
            contentBuilder.append("List<Map> timeList = iiot.rs.getMeta().get(storeModelName).call('searchTimeList', entityIds, easyCondition, aggStartTime, aggEndTime);\n");
        }
        if( !customPropertyIdFunction.isEmpty() ){
            contentBuilder.append("def customPropertyIdFunction = " + GroovyUtils.mapToStr(customPropertyIdFunction) + ";\n");
            if( !hasCondition ) {
                contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacent\",ruleId,entityIds, customPropertyIdFunction, aggStartTime, aggEndTime);\n");
            } else {
                contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacentTimeList\",ruleId, entityIds, customPropertyIdFunction, aggStartTime, aggEndTime, timeList);\n");
            }
        }

        for (Map.Entry<String, List<String>> entry : propertyIdsMap.entrySet()){
            String function = checkScriptName(entry.getKey());
            List<String> propertyIds = entry.getValue();
            String propertyIdsStr = propertyIds.stream().map(bean -> toScriptString(bean)).collect(Collectors.joining(","));
            String finalPropertyIdsStr = "["+propertyIdsStr+"]";
            String funcPropertyIds = function + "PropertyIds";
            String funcAggResult = function + "AggData";
            contentBuilder.append("def "+funcPropertyIds+" = "+finalPropertyIdsStr+";\n");
            if( !hasCondition ) {
                contentBuilder.append("List<Map> "+ funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('"+function+"', entityIds, "+funcPropertyIds+", aggStartTime, aggEndTime);\n");
            } else {
                String functionByTimeList = function + "ByTimeList";
                contentBuilder.append("List<Map> "+ funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('"+functionByTimeList+"', entityIds, "+funcPropertyIds+", aggStartTime, aggEndTime, timeList);\n");
            }
            contentBuilder.append("aggDataParams.put('customPropertyIds', "+funcPropertyIds+");\n");
            contentBuilder.append("aggDataParams.put('function', '"+function+"');\n");
            contentBuilder.append("aggDataParams.put('aggDataList', "+funcAggResult+");\n");
            contentBuilder.append(funcAggResult+" = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataStructFunction', aggDataParams);\n");
            contentBuilder.append("aggDataList.addAll("+funcAggResult+");\n");
        }
        for (Map.Entry<String, Map<String, List<String>>> entry : aggPropertiesIdsMap.entrySet()){
            String aggRuleId = checkScriptName(entry.getKey());
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggRuleId, entityId);
            // aggModelId is set per source rule so that aggDataStructFunction can tell which
            // aggregation model the following blocks read from.
            contentBuilder.append("aggDataParams.put('aggModelId', "+ toScriptString(aggModelId) + ");\n");
            Map<String, List<String>> functionPropertyMap = entry.getValue();
            for (Map.Entry<String, List<String>> functionEntry : functionPropertyMap.entrySet()){
                String function = checkScriptName(functionEntry.getKey());
                List<String> propertyList = functionEntry.getValue();
                String propertyIdsStr = propertyList.stream().map(bean -> toScriptString(bean)).collect(Collectors.joining(","));
                String finalPropertyIdsStr = "["+propertyIdsStr+"]";
                String funcPropertyIds =  "agg_" + aggRuleId + "_" + function + "AggPropertyIds";
                String funcAggResult = "agg_" + aggRuleId + "_" + function +"AggData";
                contentBuilder.append("def "+funcPropertyIds+" = "+finalPropertyIdsStr+";\n");
                contentBuilder.append("List<Map> "+ funcAggResult + " = iiot.sys." + "agg_" + function + "("+toScriptString(aggModelId)+", entityIds, "+funcPropertyIds+", aggStartTime, aggEndTime);\n");
                contentBuilder.append("aggDataParams.put('customPropertyIds', "+funcPropertyIds+");\n");
                contentBuilder.append("aggDataParams.put('function', '"+function+"');\n");
                contentBuilder.append("aggDataParams.put('aggregationRuleId', '"+aggRuleId+"');\n");
                contentBuilder.append("aggDataParams.put('aggregationModelId', "+toScriptString(aggModelId)+");\n");
                contentBuilder.append("aggDataParams.put('aggDataList', "+funcAggResult+");\n");
                contentBuilder.append(funcAggResult+" = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataStructFunction', aggDataParams);\n");
                contentBuilder.append("aggDataList.addAll("+funcAggResult+");\n");
            }
        }
        if( adjacentAggPropertiesIdsMap.size() > 0 ){
            contentBuilder.append("def adjacentAggPropertiesIdsMap = " + GroovyUtils.mapToStr2(adjacentAggPropertiesIdsMap) + ";\n");
            contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", ruleId, entityIds, adjacentAggPropertiesIdsMap, aggStartTime, aggEndTime);\n");
        }
        contentBuilder.append("iiot.rs.getMeta().get('iiot_ruleengine').call('store', ruleId, aggDataList);\n");
        contentBuilder.append("return aggDataList;\n");
        logger.debug("聚合规则生成的脚本为:\n{}", contentBuilder);
        return contentBuilder.toString();
    }

    @MethodService
    public Map<String, Object> testConnection(RecordSet rs, Map<String, Object> destStore){
        Map<String, Object> result = new HashMap<>();
        if( destStore == null || destStore.size() == 0 ) {
            result.put("result", false);
            result.put("msg", null);
            return result;
        }
        if( "tdengine".equals(destStore.get("dest_source")) ) {
            result.put("result", true);
            result.put("msg", null);
            return result;
        }
        else if( "mysql".equals(destStore.get("dest_source")) ) {
            result.put("result", true);
            result.put("msg", null);
            return result;
        }else if("other".equals(destStore.get("dest_source"))){
            if( "mysql".equals(destStore.get("dest_data_type")) ) {
                Map<String, Object> connectInfoByStore = getMysqlConnectInfo(destStore);
                Tuple resultByMysql = (Tuple) rs.getMeta().get("iiot_mysql_data_model").call("testConnection", new Object[]{connectInfoByStore});
                result.put("result", resultByMysql.getItem1());
                result.put("msg", resultByMysql.getItem2());
                return result;
            }else if( "oracle".equals(destStore.get("dest_data_type")) ) {
                Map<String, Object> connectInfoByStore = getOracleConnectInfo(destStore);
                Tuple resultByOracle = (Tuple) rs.getMeta().get("iiot_oracle_data_model").call("testConnection", new Object[]{connectInfoByStore});
                result.put("result", resultByOracle.getItem1());
                result.put("msg", resultByOracle.getItem2());
                return result;
            }
        }
        result.put("result", false);
        result.put("msg", "暂不支持该数据源类型测试");
        return result;
    }

    @MethodService(description = "查询聚合执行状态是否正常")
    public List<Map<String, Object>> getAggExecStatus(RecordSet rs, String aggRuleId, String modelId){
        Filter filter = Filter.equal("model_id", modelId);
        if( StringUtils.isNotBlank(aggRuleId) ) filter.and(Filter.equal("aggregation_rule_id",aggRuleId));
        List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",
                new Object[]{filter, Arrays.asList("name", "aggregation_rule_id", "rule_engine_id"), 1000, 0, null});
        rs.getMeta().get("redis_utils");
        for (Map<String, Object> aggRuleItem : aggRuleList) {
            if( aggRuleItem.get("rule_engine_id") == null || StringUtils.isBlank(aggRuleItem.get("rule_engine_id").toString()) ) continue;
            String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
            Map<String, Object> ruleContext = (Map<String, Object>)rs.getMeta().get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleEngineId});
            // All context keys are copied onto the row first; start_time and end_time are then
            // added from the millisecond aggStartTime and aggEndTime.
            aggRuleItem.putAll(ruleContext);
            if( ruleContext.containsKey("aggStartTime") ) aggRuleItem.put("start_time", DateUtil.formatDateMilliSecond((Long)ruleContext.get("aggStartTime")));
            if( ruleContext.containsKey("aggEndTime") ) aggRuleItem.put("end_time", DateUtil.formatDateMilliSecond((Long)ruleContext.get("aggEndTime")));
            if( ruleContext.containsKey("entityIds") ) aggRuleItem.put("entity_ids_context", ruleContext.get("entityIds"));
            // The job name is RULE_ENGINE_APP_NAME, a colon and the rule engine id, which is the
            // key getJobDetail is called with.
            String jobName = AggregationConstant.RULE_ENGINE_APP_NAME + ":" + ruleEngineId;
            Map<String, Object> jobDetail = (Map<String, Object>)rs.getMeta().get("iiot_task_info").call("getJobDetail", new Object[]{jobName});
            aggRuleItem.put("job_detail", jobDetail);
        }
        return aggRuleList;
    }

    /**
     * Wraps each program id as {value: id}, the form createAggRuleEngine stores in
     * main_program_script.
     */
    private List<Map<String, Object>> getRuleEngineProgramParams(List<String> programIds){
        List<Map<String, Object>> result = new ArrayList<>();
        for (String programId : programIds) {
            Map<String, Object> programMap = new HashMap<>();
            programMap.put("value", programId);
            result.add(programMap);
        }
        return result;
    }

    /**
     * Makes a single-quoted Groovy string literal, escaping backslash, single quote, newline and
     * carriage return. Example: it's becomes 'it\'s'; a null value becomes 'null' through
     * String.valueOf.
     */
    private static String toScriptString(String value) {
        StringBuilder builder = new StringBuilder("'");
        for (char c : String.valueOf(value).toCharArray()) {
            switch (c) {
                case '\\': builder.append("\\\\"); break;
                case '\'': builder.append("\\'"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                default: builder.append(c);
            }
        }
        return builder.append('\'').toString();
    }

    /**
     * Checks values that go into generated scripts as names rather than literals. null is returned
     * as is; any character outside Java identifier characters, or an ignorable one, throws.
     * Example: "avg" passes, "a-b" and "a b" throw.
     */
    private static String checkScriptName(String name) {
        if( name == null ) return null;
        for (char c : name.toCharArray()) {
            if( !Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c) ) {
                throw new AppException(name + "数据不合法");
            }
        }
        return name;
    }

    /**
     * Generates the script for the row's agg_mode and creates or overwrites the user program under
     * getProgramId, so calling it again for the same ids updates the same program.
     */
    private String addProgram(RecordSet rs, Map<String, Object> valueItem, String modelId, String entityId) {
        String aggMode = valueItem.get("agg_mode").toString();
        String programContent = null;
        String condition = null;
        if( valueItem.get("condition_easy") != null ){
            if( valueItem.get("condition_easy") instanceof String ){
                condition = valueItem.get("condition_easy").toString();
            }else{
                condition = JSONObject.toJSONString(valueItem.get("condition_easy"));
            }
        }
        if( "sequence".equals(aggMode) ){
            List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>)valueItem.get("agg_strategy_sequence");
            programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, entityId);
        }else{
            List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>)valueItem.get("agg_strategy_struct");
            programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, entityId);
        }
        Map<String, Object> programMap = new HashMap<>();
        programMap.put("source", "aggregation");
        programMap.put("content", programContent);
        programMap.put("name", "aggregation_"+valueItem.get("name"));
        String programId = getProgramId(valueItem);
        // The queue is the program id hash modulo 9, made positive, so it is always 0 to 8.
        // Example: a hash of -20 gives -20 % 9 = -2 and queue 2.
        int queue = Math.abs(programId.hashCode()%9);
        programMap.put("id", programId);
        programMap.put("queue", queue);
        List<Map<String, Object>> programList = rs.getMeta().get("iiot_program_user_program").search(Filter.equal("id", programId), Arrays.asList("*"), 1, 0, null);
        if( programList != null && programList.size() > 0  ){
            rs.getMeta().get("iiot_program_user_program").browse(new String[]{programId}).update(programMap);
        }else{
            rs.getMeta().get("iiot_program_user_program").create(programMap);
        }
        return programId;
    }

    /**
     * Creates or updates the timer rule engine under the program id, with the rule's exec_strategy
     * and dest_store and the program as its main script. A cron exec_time_rule needs a non-blank
     * cron and switches execution_mode from "3" to "4". Returns the id, which the row stores as
     * rule_engine_id.
     */
    private String createAggRuleEngine(RecordSet rs, Map<String, Object> valueItem) {
        String programId = getProgramId(valueItem);
        Map<String, Object> ruleEngineMap = new HashMap<>();
        ruleEngineMap.put("source", "aggregation");
        ruleEngineMap.put("exec_strategy", valueItem.get("exec_strategy"));
        ruleEngineMap.put("dest_store", valueItem.get("dest_store"));
        ruleEngineMap.put("execution_mode", "3");
        ruleEngineMap.put("name", "规则引擎"+ valueItem.get("name"));
        ruleEngineMap.put("execution_end", "1");
        ruleEngineMap.put("trigger_type", "timer");
        ruleEngineMap.put("main_program", "2");
        ruleEngineMap.put("id", programId);
        Map execStrategyMap = (Map)valueItem.get("exec_strategy");
        if( !Objects.isNull(execStrategyMap) && "cron".equals(execStrategyMap.get("exec_time_rule")) ){
            String cronStr = (String)execStrategyMap.get("cron");
            if( StringUtils.isBlank(cronStr) ) throw new AppException("Cron表达式不能为空");
            ruleEngineMap.put("execution_mode", "4");
            ruleEngineMap.put("cron", execStrategyMap.get("cron"));
        }
        List<Map<String, Object>> ruleEngineProgramParams = getRuleEngineProgramParams(Arrays.asList(programId));
        ruleEngineMap.put("main_program_script", ruleEngineProgramParams);
        ruleEngineMap.put("is_enable", "1");
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", programId), Arrays.asList("id"), 1, 0, null);
        if( ruleEngineList != null && ruleEngineList.size() > 0  ){
            // 如果规则引擎已存在,则修改规则引擎
            rs.getMeta().get("iiot_ruleengine").browse(new String[]{programId}).update(ruleEngineMap);
        }else{
            // 否则新建规则引擎
            rs.getMeta().get("iiot_ruleengine").create(ruleEngineMap);
        }
        return programId;
    }

    /**
     * Turns every top-level entity_id condition into "entity_id is null", in place, so the same
     * filter then matches model-level rules; search and count call it after their entity-copy
     * pass.
     */
    private void transferFilterEntityId(Filter filter){
        if( filter == null ) return ;
        for (Object filterOp : filter) {
            if(filterOp instanceof Filter.FilterOp){
                Filter.FilterOp child = (Filter.FilterOp)filterOp;
                String field = (String) child.field;
                if( "entity_id".equals(field) ){
                    child.setValue(null);
                    child.setOp("is");
                }
            }
        }
    }

    /**
     * Maps dest_store, given as a Map or a JSON string, to the storage data model name used as
     * parent model and for dropTable. Returns null for a null input, an unknown dest_source, or
     * "other" with a type other than mysql or oracle.
     */
    public String getDataModelName(RecordSet rs, Object destStoreObj){
        if( destStoreObj == null ) return null;
        Map<String, Object> destStoreMap = null;
        if( destStoreObj instanceof Map ){
            destStoreMap = (Map<String, Object>)destStoreObj;
        }else{
            destStoreMap = JSONObject.parseObject(destStoreObj.toString());
        }
        if( "tdengine".equals(destStoreMap.get("dest_source")) ) {
            return "iiot_tdengine_data_model";
        } else if( "influxdb".equals(destStoreMap.get("dest_source")) ) {
            return "iiot_influxdb_data_model";
        } else if( "mysql".equals(destStoreMap.get("dest_source")) ) {
            return "iiot_mysql_data_model";
        } else if( "oracle".equals(destStoreMap.get("dest_source")) ) {
            return "iiot_oracle_data_model";
        } else if( "other".equals(destStoreMap.get("dest_source")) ) {
            if( "mysql".equals(destStoreMap.get("dest_data_type")) ) {
                return "iiot_mysql_data_model";
            }else if( "oracle".equals(destStoreMap.get("dest_data_type")) ) {
                return "iiot_oracle_data_model";
            }
        }
        return null;
    }

    /**
     * The aggRuleId argument receives the aggregation model id from the callers, so the table is
     * initialised under the same id the model is registered with. Connection data comes from the
     * first iiot_db_config row of type iiot_tdengine; without one it logs and returns.
     */
    private void initTdEngineDefault(RecordSet rs, String aggRuleId, Map<String, Object> values) {
        List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("type", "iiot_tdengine"), Arrays.asList("url", "database", "username", "password"), 1, 0, "");
        if( CollectionUtils.isEmpty(dbValuesList) ){
            logger.error("找不到tdengine的配置，无法对聚合的数据模型进行初始化");
            return ;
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
        // entity_id is always a tag; sequence mode adds custom_property_id because several
        // properties share the single value column.
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        if( "sequence".equals( values.get("agg_mode")) ) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);
        Map<String, Object> tableFields = getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);
        rs.getMeta().get("iiot_tdengine_data_model").call("init", new Object[]{connectInfo});
    }

    /**
     * Same as initTdEngineDefault but with the iiot_influxdb config and data model; a missing
     * config is also sent to iiot_log_loki.
     */
    private void initInfluxDBDefault(RecordSet rs, String aggRuleId, Map<String, Object> values) {
        List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("type", "iiot_influxdb"), Arrays.asList("url", "database", "username", "password"), 1, 0, "");
        if( CollectionUtils.isEmpty(dbValuesList) ){
            logger.error("找不到influxdb的配置，无法对聚合的数据模型进行初始化");
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.error(logRs, "设备服务-->聚合规则 初始化异常，找不到influxdb的配置， 规则id"+aggRuleId);
            return ;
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
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        if( "sequence".equals( values.get("agg_mode")) ) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);
        Map<String, Object> tableFields = getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);
        rs.getMeta().get("iiot_influxdb_data_model").call("init", new Object[]{connectInfo});
    }

    /**
     * isDefaultMysql true uses the platform database from dbcp.properties over JDBC and does
     * nothing when that URL is not MySQL; false uses the connection from dest_store. Unlike the
     * time-series stores, a time DateTime tag is added.
     */
    private void initMysqlDefault(RecordSet rs, Boolean isDefaultMysql, String aggRuleId, Map<String, Object> values) {
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);
        if( isDefaultMysql ){
            // 默认mysql
            Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
            String url = dbcpProperty.getProperty("url", "");
            if( !url.contains("mysql") ){
                logger.error("当前数据库不是mysql, 没法做数据的初始化");
                return ;
            }
            String username = dbcpProperty.getProperty("username", "");
            String password = dbcpProperty.getProperty("password", "");
            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);
            connectInfo.put("connect_type", "jdbc");
        }else{
            Map<String, Object> dest_store = (Map<String, Object>)values.get("dest_store");
            Map<String, Object> connectInfoByStore = getMysqlConnectInfo(dest_store);
            connectInfo.putAll(connectInfoByStore);
        }
        String tableName = "iiot_" + MapUtils.getString(values, "agg_dest_table");
        connectInfo.put("table_name", tableName);
        connectInfo.put("agg_mode", values.get("agg_mode"));
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("entity_id", "String");
        tagMap.put("time", "DateTime");
        if( "sequence".equals( values.get("agg_mode")) ) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);
        Map<String, Object> tableFields = getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);
        rs.getMeta().get("iiot_mysql_data_model").call("init", new Object[]{connectInfo});
    }

    /**
     * Oracle counterpart of initMysqlDefault, using dbcp.properties when it points at Oracle or
     * the dest_oracle_* keys of dest_store.
     */
    private void initOracleDefault(RecordSet rs, Boolean isDefaultOracle, String aggRuleId, Map<String, Object> values) {
        Map<String, Object> connectInfo = new HashMap<>();
        connectInfo.put("id", aggRuleId);
        if( isDefaultOracle ){
            // 默认oracle
            Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
            String url = dbcpProperty.getProperty("url", "");
            if( !url.contains("oracle") ){
                logger.error("当前数据库不是oracle, 没法做数据的初始化");
                return ;
            }
            String username = dbcpProperty.getProperty("username", "");
            String password = dbcpProperty.getProperty("password", "");
            connectInfo.put("url", url);
            connectInfo.put("username", username);
            connectInfo.put("password", password);
            connectInfo.put("connect_type", "jdbc");
        }else{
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
        if( "sequence".equals( values.get("agg_mode")) ) {
            tagMap.put("custom_property_id", "String");
        }
        connectInfo.put("table_tags", tagMap);
        Map<String, Object> tableFields = getCreateTableData(rs, values);
        connectInfo.put("table_fields", tableFields);
        rs.getMeta().get("iiot_oracle_data_model").call("init", new Object[]{connectInfo});
    }

    /**
     * Reads the dest_mysql_* keys of dest_store. "ip" gives ip_port and db_name; any other connect
     * type, including none, gives the JDBC url.
     */
    private Map<String, Object> getMysqlConnectInfo(Map<String, Object> destStore){
        Map<String, Object> connectInfo = new HashMap<>();
        String connect_type = (String)destStore.get("dest_mysql_connect_type");
        connectInfo.put("connect_type", connect_type);
        String dest_mysql_username = (String)destStore.get("dest_mysql_username");
        String dest_mysql_password = (String)destStore.get("dest_mysql_password");
        connectInfo.put("username", dest_mysql_username);
        connectInfo.put("password", dest_mysql_password);
        if( "ip".equals(destStore.get("dest_mysql_connect_type")) ){
            String dest_mysql_ip_port = (String)destStore.get("dest_mysql_ip_port");
            String dest_mysql_database = (String)destStore.get("dest_mysql_database");
            connectInfo.put("ip_port", dest_mysql_ip_port);
            connectInfo.put("db_name", dest_mysql_database);
        }else{
            String dest_mysql_url =  (String)destStore.get("dest_mysql_url");
            connectInfo.put("url", dest_mysql_url);
        }
        return connectInfo;
    }


    /**
     * Reads the dest_oracle_* keys of dest_store. "ip" gives ip_port and sid; any other connect
     * type gives the JDBC url.
     */
    private Map<String, Object> getOracleConnectInfo(Map<String, Object> destStore){
        Map<String, Object> connectInfo = new HashMap<>();
        String connect_type = (String)destStore.get("dest_oracle_connect_type");
        connectInfo.put("connect_type", connect_type);
        String dest_mysql_username = (String)destStore.get("dest_oracle_username");
        String dest_mysql_password = (String)destStore.get("dest_oracle_password");
        connectInfo.put("username", dest_mysql_username);
        connectInfo.put("password", dest_mysql_password);
        if( "ip".equals(destStore.get("dest_oracle_connect_type")) ){
            String dest_oracle_ip_port = (String)destStore.get("dest_oracle_ip_port");
            String dest_oracle_sid = (String)destStore.get("dest_oracle_sid");
            connectInfo.put("ip_port", dest_oracle_ip_port);
            connectInfo.put("sid", dest_oracle_sid);
        }else{
            String dest_oracle_url =  (String)destStore.get("dest_oracle_url");
            connectInfo.put("url", dest_oracle_url);
        }
        return connectInfo;
    }

    /**
     * The single id shared by the user program and the rule engine of a row: "aggregation_" plus
     * the aggregation model id built from model_id, aggregation_rule_id and entity_id, so a
     * model-level rule and each entity copy get different ids.
     */
    private String getProgramId(Map<String,Object> aggRuleData){
        String modelId = (String)aggRuleData.get("model_id");
        String aggregationRuleId = (String)aggRuleData.get("aggregation_rule_id");
        String entityId = (String)aggRuleData.get("entity_id");
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
        return "aggregation_" + aggModelId;
    }

    /**
     * Column map for the destination table by agg_mode, always with an exec_time DateTime column
     * added last; with an empty strategy only exec_time remains.
     */
    private Map<String, Object> getCreateTableData(RecordSet rs, Map<String,Object> values){
        String aggMode = (String)values.get("agg_mode");
        Map<String, Object> result = null;
        if( "sequence".equals(aggMode) ){
            List<Map<String, Object>> aggStrategySequence = (List<Map<String, Object>>)values.get("agg_strategy_sequence");
            String agg_data_type = (String)values.get("agg_data_type");
            Boolean agg_status = (Boolean)values.get("agg_status");
            if( agg_status == null ) agg_status = false;
            result = getSequenceCreateTable(rs, agg_status, agg_data_type, aggStrategySequence);
        }else{
            List<Map<String, Object>> aggStrategyStruct = (List<Map<String, Object>>)values.get("agg_strategy_struct");
            String agg_data_type = (String)values.get("agg_data_type");
            result = getStructCreateTable(rs, aggStrategyStruct);
        }
        result.put("exec_time", "DateTime");
        return result;
    }

    /**
     * 时序存储，聚合策略选择创建几个属性
     * @param rs 当前env
     * @param aggStatus 是否聚合状态
     * @param aggDataType 聚合数据类型
     * @param aggStrategySequence 聚合策略
     * @return
     */
    private Map<String, Object> getSequenceCreateTable(RecordSet rs, Boolean aggStatus, String aggDataType, List<Map<String, Object>> aggStrategySequence){
        // Sequence tables have one value column for every function, so its type is chosen once for
        // the whole rule.
        if( aggStrategySequence == null || aggStrategySequence.size() == 0 ) return new HashMap<>();
        Boolean isNumberType = true;
        List<String> notNumberTypes = Arrays.asList("String", "Boolean", "DateTime", "JSON");
        if( notNumberTypes.indexOf(aggDataType) > -1 ) isNumberType = false;
        Boolean hasCountFunction = false;
        Boolean hasOtherFunction = false;
        for (Map<String, Object> item : aggStrategySequence) {
            String type = (String) item.get("type");
            String propertyId = (String) item.get("property");
            String function = (String) item.get("function");
            String agg_property_name = (String) item.get("agg_property_name");
            String tableField = null;
            if( "count".equals(function) || "discount".equals(function) ){
                hasCountFunction = true;
            }else{
                hasOtherFunction = true;
            }
        }
        Map<String, Object> result = new HashMap<>();
        String dataType = getStoreTableFieldType(aggDataType);
        // Example: agg_data_type String with only count or discount items gives a Double value
        // column; adding one max item keeps it String; Integer, Long or Double always give Double.
        if( !isNumberType && hasCountFunction && !hasOtherFunction ){
            // 如果都是count、discount函数，则覆盖数据类型为数字类型
            dataType = "Double";
        }
        result.put("value", dataType);
        result.put("start_time", "DateTime");
        result.put("end_time", "DateTime");
        // duration is added only when agg_status is true.
        if( aggStatus ) result.put("duration", "Integer");
        return result;
    }

    /**
     * 根据数据类型，确认存储表字段的数据类型
     * @param dataType  String、Integer、Long、Double、JSON、Boolean、DateTime
     * @return
     */
    private String getStoreTableFieldType(String dataType){
        // Example: Long gives Double, JSON gives String, Boolean stays Boolean, and null stays
        // null.
        if( "Integer".equals(dataType) || "Long".equals(dataType) || "Double".equals(dataType) ) return "Double";
        if( "JSON".equals(dataType) || "DateTime".equals(dataType) ) return "String";
        return dataType;
    }

    /**
     * Struct tables get start_time, end_time and one column per strategy item, named after
     * property and function.
     */
    private Map<String, Object> getStructCreateTable(RecordSet rs, List<Map<String, Object>> aggStrategySequence){
        if( aggStrategySequence == null || aggStrategySequence.size() == 0 ) return new HashMap<>();
        Map<String, Object> result = new HashMap<>();
        result.put("start_time", "DateTime");
        result.put("end_time", "DateTime");
        for (Map<String, Object> item : aggStrategySequence) {
            String type = (String) item.get("type");
            String propertyId = (String) item.get("property");
            String function = (String) item.get("function");
            String agg_property_name = (String) item.get("agg_property_name");
            String tableField = null;
            // Example: property temp with avg gives column temp_avg; another rule's "r1|temp" with
            // max gives r1_temp_max, as only the first "|" is replaced.
            if( "property".equals(type) ){
                tableField = propertyId + "_" + function;
            }else{
                tableField = propertyId.replaceFirst("\\|", "_") + "_" + function;
            }
            // The column type comes from struct_data_type, falling back to data_type when that is
            // blank; count, discount and adjacentDiffRate always get Double.
            String dataTypeByStruct = (String) item.get("struct_data_type");
            if( StringUtils.isBlank(dataTypeByStruct) ){
                dataTypeByStruct = item.get("data_type").toString();
            }
            String dataType = getStoreTableFieldType(dataTypeByStruct);
            if( "count".equals(function)
                    || "discount".equals(function)
                    || "adjacentDiffRate".equals(function) ){
                result.put(tableField, "Double");
            }else{
                result.put(tableField, dataType);
            }
        }
        return result;
    }

    /**
     * "executing" only when the row has a rule engine whose context entityIds contains the entity;
     * a blank engine id, an empty list or a missing entity gives "stop".
     */
    private String getExecuteStatus(RecordSet rs, String currEntityId, Map<String, Object> aggRuleData){
        String ruleEngineId = (String)aggRuleData.get("rule_engine_id");
        if( StringUtils.isBlank(ruleEngineId) ) return "stop";
        Map<String, Object> ruleContext = (Map<String, Object>)rs.getMeta().get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleEngineId});
        List<String> entityIds = (List)ruleContext.get("entityIds");
        if( entityIds == null || entityIds.size()== 0 || entityIds.indexOf(currEntityId) < 0 ) return "stop";
        return "executing";
    }

    /**
     * 检查名称和规则id是否重复
     * @param rs
     * @param name
     * @param aggRuleId
     */
    private void checkNameAndRuleId(RecordSet rs, String id, String modelId, String name, String aggRuleId){
        // Compares only with model-level rules of the same model that share the name or the rule
        // id, leaving out the row being edited. Only the first match is checked, and a name clash
        // is reported before an id clash; nothing is checked when name or rule id is blank.
        if( StringUtils.isBlank(name) || StringUtils.isBlank(aggRuleId) ) return ;
        Filter filter = Filter.equal("model_id", modelId);
        Filter filterName = Filter.equal("name", name);
        filterName.or(Filter.equal("aggregation_rule_id", aggRuleId));
        filter.and(filterName);
        filter.and(Filter.equalNull("entity_id"));
        if( StringUtils.isNotBlank(id) ) filter.and(Filter.notIn("id", Arrays.asList(id)));
        List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("name", "aggregation_rule_id"), 1, 0, null);
        if( aggRuleList == null || aggRuleList.size() == 0 ) return ;
        Map<String,Object> aggItem = aggRuleList.get(0);
        if( !StringUtils.isBlank(id) && id.equals(aggItem.get("id")) ){
            // 查到的是当前修改的聚合规则本身
            return ;
        }
        if( name.equals(aggItem.get("name")) ){
            throw new AppException("聚合规则名称："+name+"已存在,请修改后重试");
        }
        if( aggRuleId.equals(aggItem.get("aggregation_rule_id")) ){
           throw new AppException("聚合规则id："+aggRuleId+"已存在,请修改后重试");
        }
        return ;
    }

    /**
     * Enabled entities of the model, or just the given entity. For a model-level rule the entities
     * that already have their own copy of this rule are dropped. Example: enabled e1, e2, e3 where
     * e2 has a copy gives [e1, e3].
     */
    public List<String> getEnableEntityId(RecordSet rs, String modelId, String entityId, String aggRuleId){
        Filter filterEntity = Filter.equal("model_id", modelId);
        if( StringUtils.isNotBlank(entityId) ) filterEntity.and(Filter.equal("id", entityId));
        filterEntity.and(Filter.equal("is_enable", "1"));
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filterEntity, Arrays.asList("id"), 1000000, 0, null);
        if( entityList == null || entityList.size() == 0 ){
            return new ArrayList<>();
        }
        List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        if( StringUtils.isBlank(entityId) ){
            // 修改的是模型下的规则,不是实体规则
            Filter aggRuleFilter = Filter.equal("model_id", modelId);
            aggRuleFilter.and(Filter.equal("aggregation_rule_id", aggRuleId));
            aggRuleFilter.and(Filter.in("entity_id", entityIds));
            List<Map<String, Object>> aggEntityIdList = (List<Map<String, Object>>)rs.callSuper(AggregationRule.class, "search",
                    new Object[]{aggRuleFilter, Arrays.asList("entity_id"), entityIds.size(), 0, null});
            if( aggEntityIdList.size() > 0 ){
                List<String> entityIdsByAgg = aggEntityIdList.stream().map(bean -> bean.get("entity_id").toString()).collect(Collectors.toList());
                entityIds = entityIds.stream().filter(bean -> entityIdsByAgg.indexOf(bean) < 0).collect(Collectors.toList());
            }
        }
        return entityIds;
    }

    /**
     * Accepts a string or an object turned into JSON. A parsed filter with no entries means no
     * condition and more than one means a condition. A single entry only counts when it names
     * property_id and fills at least one side with both symbol and value.
     */
    public Boolean hasEasyCondition(RecordSet rs, Object condition){
        // 是否包含自定义条件过滤
        if( condition == null || StringUtils.isBlank(condition.toString()) ) return false;
        String conditionStr = null;
        if( condition instanceof String ){
            conditionStr = condition.toString();
        }else{
            conditionStr = JSONObject.toJSONString(condition);
        }
        Filter filter = Filter.parse(conditionStr);
        if( filter.size() == 0 ) {
            return false;
        }else if(filter.size() != 1){
            return true;
        }else{
            for (Object filterOp : filter) {
                Filter.FilterOp filterOpTemp = (Filter.FilterOp)filterOp;
                Object value = filterOpTemp.getValue();
                // The single entry's value is converted to ConditionCustom through a JSON round
                // trip so its fields can be read by name.
                ConditionCustom conditionCustom = JSONObject.parseObject(JSONObject.toJSONString(value), ConditionCustom.class);
                if( StringUtils.isBlank(conditionCustom.property_id) ) {
                    return false;
                }
                // 左右两侧至少有一侧同时填写了符号和值
                if( !( (!StringUtils.isBlank(conditionCustom.left_symbol) && !StringUtils.isBlank(conditionCustom.lvalue) )
                    || (!StringUtils.isBlank(conditionCustom.right_symbol) && !StringUtils.isBlank(conditionCustom.rvalue) ) ) ){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Acts only when history_database_exec is sent; a stored null counts as false, so only real
     * changes between false and true trigger anything.
     */
    private void updateHistoryDatabaseExec(RecordSet rs, Map<String, Object> newValues, Map<String, Object> oldAggRule) {
        if (newValues.get("history_database_exec") == null) {
            return;
        }
        Boolean historyDatabaseExecNew = (Boolean) newValues.get("history_database_exec");
        Boolean historyDatabaseExecOld = (Boolean) oldAggRule.get("history_database_exec");
        if (historyDatabaseExecOld == null) {
            historyDatabaseExecOld = false;
        }
        if (historyDatabaseExecNew && !historyDatabaseExecOld) {
            // 从false变成true，执行历史库
            newValues.put("history_status","executing");
            Map<String, Object> args = new HashMap<>();
            args.put("modelId", newValues.get("model_id"));
            args.put("aggRuleId", newValues.get("aggregation_rule_id"));
            args.put("entityId", newValues.get("entity_id"));
            // The same execHistoryData1 task as in create is scheduled, with model, rule and
            // entity ids taken from the new values.
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", new Object[]{
                    "iiot_aggregation_rule", "execHistoryData1", null, args
            });
        } else if (!historyDatabaseExecNew && historyDatabaseExecOld) {
            // 从true变成false，停止执行历史库
            rs.call("stopExecHistory", new Object[]{rs.getId()});
            newValues.put("history_status", "stop");
        }
    }

    /**
     * Drops the destination table only when no rule row outside deleteIds still names it, looking
     * up the storage through the registered aggregation model's dest_store. Any exception is
     * logged and swallowed, so delete still returns true.
     */
    private void dropDestTable(RecordSet rs, Map<String, Object> aggItem, List<String> deleteIds, String aggModelId) {
        try {
            String destTable = (String)aggItem.get("agg_dest_table");
            if( StringUtils.isBlank(destTable) ) return ;
            Filter filterDestTable = Filter.notIn("id", deleteIds);
            filterDestTable.and(Filter.equal("agg_dest_table", destTable));
            Long countSize = (Long)rs.callSuper(AggregationRule.class, "count", new Object[]{filterDestTable});
            if( countSize != 0 ) return ;
            ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
            if( modelMeta == null ) return ;
            Map<String,Object> dest_store = (Map<String,Object>)modelMeta.getAttr("dest_store");
            if( dest_store != null ){
                String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", new Object[]{dest_store});
                rs.getMeta().get(dataModelName).call("dropTable", new Object[]{aggModelId});
            }
        } catch (Exception e) {
            logger.error("聚合规则删除， 删除目标表时发生异常，aggModelId:{}, deleteIds:{}", aggModelId, deleteIds, e);
        }
    }

    /**
     * Rewrites every top-level model_id condition, in place, into an "in" over the parent model
     * ids plus the model itself; e.g. model M with parent P becomes model_id in (P, M).
     */
    private void transferFilterModelId(RecordSet rs, Filter filter) {
        if( filter == null ) return ;
        for (Object filterOp : filter) {
            if(filterOp instanceof Filter.FilterOp){
                Filter.FilterOp child = (Filter.FilterOp)filterOp;
                String field = (String) child.field;
                if( "model_id".equals(field) ){
                    List<String> parentModelIds = ModelUtil.getParentIds(rs, child.getValue().toString());
                    parentModelIds.add(child.getValue().toString());
                    child.setValue(parentModelIds);
                    child.setOp("in");
                }
            }
        }
    }
}
