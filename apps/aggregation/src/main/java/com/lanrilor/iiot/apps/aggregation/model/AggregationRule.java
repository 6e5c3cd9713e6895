package com.lanrilor.iiot.apps.aggregation.model;
import com.lanrilor.snest.engine.data.RecordSet;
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
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.exception.AppException;
import org.apache.commons.collections.CollectionUtils;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import org.apache.commons.collections.MapUtils;
import com.lanrilor.iiot.apps.aggregation.common.AggDataUtil;
import com.lanrilor.iiot.apps.aggregation.common.AggregationConstant;
import com.lanrilor.iiot.apps.aggregation.common.KeyLogUtils;
import com.lanrilor.iiot.apps.aggregation.common.ModelUtil;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import java.util.Collections;
import com.lanrilor.iiot.apps.aggregation.common.GroovyUtils;
import com.lanrilor.iiot.apps.aggregation.common.enums.AdjacentType;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import com.lanrilor.iiot.apps.aggregation.common.DateUtil;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.iiot.apps.aggregation.common.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.aggregation.common.EnumRuntimeStatus;
import java.util.Objects;
import com.lanrilor.iiot.apps.aggregation.common.poland.ConditionCustom;

@Model(name = "iiot_aggregation_rule", displayName = "聚合规则",
        displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Buss)
public class AggregationRule extends BaseModel<AggregationRule> {

    private static final Logger logger = LoggerFactory.getLogger(AggregationRule.class);

    //region 规则基础信息
    @Property(displayName = "规则名称", dataType = DataType.STRING, length = 128, toolTips = "请输入规则名称", displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    @Property(displayName = "规则ID", dataType = DataType.STRING, length = 64, toolTips = "请输入规则ID", dbIndex = true)
    @Validate.Pattern(regexp = "^[a-zA-Z0-9_]+$")
    private String aggregation_rule_id;

    @Property(displayName = "是否复杂表达式",defaultValue = "false",store = false)
    private Boolean condition_complex_flag;

    @Property(displayName = "简易条件", dataType = DataType.LIST, length = 50000)
    private List condition_easy;

    @Property(displayName = "复杂规则", dataType = DataType.TEXT, length = 50000)
    private String condition_express;

    @Property(displayName = "执行策略", dataType = DataType.MAP,length = 50000,store = false)
    private Map exec_strategy;

    @Property(displayName = "是否自动执行",defaultValue = "true")
    private Boolean auto_exec;

    @Property(displayName = "是否应用历史库",defaultValue = "false")
    private Boolean history_database_exec;

    @Property(displayName = "历史库执行状态",defaultValue = "executing")
    @Selection(values ={
            @Option(label = "执行中", value = "executing"),
            @Option(label = "停止", value = "stop"),
            @Option(label = "执行失败", value = "error"),
            @Option(label = "执行完成", value = "success")
    })
    private String history_status;

    @Property(displayName = "历史库执行失败原因",length = 1000)
    private String history_error_msg;

    @Property(displayName = "历史库执行进度",length = 3,dataType = DataType.DATE_TIME,dateFormat = "yyyy-MM-dd HH:mm:ss.SSS")
    private String history_exec_time;

    @Property(displayName = "启用状态",defaultValue = "1")
    @Selection(values ={
            @Option(label = "启用", value = "1"),
            @Option(label = "停用", value = "0")
    })
    @Validate.NotBlank
    private String is_enable;


    @Property(displayName = "执行状态",defaultValue = "executing",store = false)
    @Selection(values ={
            @Option(label = "执行中", value = "executing"),
            @Option(label = "中止", value = "stop")
    })
    private String execute_status;

    @Property(displayName = "用户编程id")
    private String program_id;

    @Property(displayName = "规则引擎id")
    private String rule_engine_id;

    @Property(displayName = "物模型id",dbIndex = true)
    private String model_id;

    @Property(displayName = "物实体id")
    private String entity_id;

    @Property(displayName = "描述", toolTips = "请输入描述", length = 500)
    private String description;

    //聚合目标相关
    @Property(displayName = "聚合模式",defaultValue = "sequence")
    @Selection(values ={
            @Option(label = "时序存储",value = "sequence"),
            @Option(label = "结构化存储",value = "struct"),
    })
    @Validate.NotBlank
    private String agg_mode;

    @Property(displayName = "状态聚合",defaultValue = "false")
    @Validate.NotBlank
    private Boolean agg_status;

    //支持哪些数据格式
    @Property(displayName = "数据类型",defaultValue = "Double")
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

    @Property(displayName = "目标数据表")
    @Validate.Pattern(regexp = "^[a-zA-Z0-9_]+$")
    @Validate.NotBlank
    private String agg_dest_table;

    @Property(displayName = "聚合策略的属性-时序存储",dataType = DataType.LIST,length = 50000)
    private List agg_strategy_sequence;

    @Property(displayName = "聚合策略的属性-结构化存储",dataType = DataType.LIST,length = 50000)
    private List agg_strategy_struct;

    @Property(displayName = "实体拓展",defaultValue = "0")
    private Boolean is_extended_type;
    //endregion

    //region 存储区域
    //计算频率相关

    @Property(displayName = "时间规则",defaultValue = "frequency",store = false)
    @Selection(values ={
            @Option(label = "频次",value = "frequency"),
            @Option(label = "周期",value = "cycle"),
            @Option(label = "自定义Cron表达式",value = "cron")
    })
    private String exec_time_rule;

    @Property(displayName = "Cron表达式",store = false)
    private String cron;

    @Property(displayName = "频次",defaultValue = "1m",store = false)
    @Selection(values ={
            @Option(label = "1分钟/次",value = "1m"),
            @Option(label = "15分钟/次",value = "15m"),
            @Option(label = "30分钟/次",value = "30m"),
            @Option(label = "1小时/次",value = "1h"),
            @Option(label = "1天/次",value = "1d"),
            @Option(label = "自定义",value = "custom")
    })
    private String exec_time_frequency;

    @Property(displayName = "自定义次数",store = false)
    private Integer exec_time_count;

    @Property(displayName = "自定义单位",defaultValue = "m" ,store = false)
    @Selection(values = {
            @Option(label = "分/次",value = "m"),
            @Option(label = "时/次",value = "h")
    })
    private String exec_time_unit;

    @Property(displayName = "重复频率",defaultValue = "day",store = false)
    @Selection(values = {
            @Option(label = "每天",value = "day"),
            @Option(label = "每周",value = "week"),
            @Option(label = "每月",value = "month")
    })
    private String exec_time_repetition_frequency;

    @Property(displayName = "聚合时间",store = false)
    private String exec_time_of_day;

    @Property(displayName = "周几",store = false)
    private Integer exec_time_day_of_week;

    @Property(displayName = "日期号",store = false)
    private Integer exec_time_day_of_month;

    @Property(displayName = "结束日期",dataType = DataType.DATE_TIME, store = false)
    private String exec_time_end;

    @Property(displayName = "是否继承自父节点",store = false)
    private Boolean from_parent;


    @Property(displayName = "目标存储",dataType = DataType.MAP,store = false)
    private Map dest_store;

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

    @Property(displayName = "主机IP:端口" , store = false)
    private String dest_mysql_ip_port;

    @Property(displayName = "数据库名" , store = false)
    private String dest_mysql_database;

    @Property(displayName = "用户名" , store = false)
    private String dest_mysql_username;

    @Property(displayName = "密码" , store = false)
    private String dest_mysql_password;

    @Property(displayName = "JDBC地址" , store = false)
    private String dest_mysjdbcql_url;


    @Property(displayName = "连接方式", defaultValue = "ip", store = false)
    @Selection(values = {
            @Option(label = "使用主机地址", value = "ip"),
            @Option(label = "使用JDBC", value = "jdbc")
    })
    private String dest_oracle_connect_type;

    @Property(displayName = "主机IP:端口", store = false)
    private String dest_oracle_ip_port;

    @Property(displayName = "SID" , toolTips = "请输入SID", store = false)
    private String dest_oracle_sid;

    @Property(displayName = "用户名" ,toolTips = "请输入用户名", store = false)
    private String dest_oracle_username;

    @Property(displayName = "密码" ,toolTips = "请输入密码", store = false)
    private String dest_oracle_password;

    @Property(displayName = "JDBC地址", store = false)
    private String dest_oracle_url;

    @Property(displayName = "用户名", store = false)
    private String dest_gaussdb_username;

    @Property(displayName = "密码", store = false)
    private String dest_gaussdb_password;

    @Property(displayName = "url", store = false)
    private String dest_gaussdb_url;

    // pgsql单独
    @Property(displayName = "连接方式", defaultValue = "ip", store = false)
    @Selection(values = {
            @Option(label = "使用主机地址", value = "ip"),
            @Option(label = "使用JDBC", value = "jdbc")
    })
    private String dest_postgresql_connect_type;

    @Property(displayName = "主机IP:端口" , store = false)
    private String dest_postgresql_ip_port;

    @Property(displayName = "数据库名" , store = false)
    private String dest_postgresql_database;

    @Property(displayName = "schema" , store = false)
    private String dest_postgresql_schema;

    @Property(displayName = "用户名" , store = false)
    private String dest_postgresql_username;

    @Property(displayName = "密码" , store = false)
    private String dest_postgresql_password;

    @Property(displayName = "JDBC地址" , store = false)
    private String dest_postgresql_url;

    //oceanbase单独
    @Property(displayName = "连接方式", defaultValue = "ip", store = false)
    @Selection(values = {
            @Option(label = "使用主机地址", value = "ip"),
            @Option(label = "使用JDBC", value = "jdbc")
    })
    private String dest_oceanbase_connect_type;

    @Property(displayName = "主机IP:端口" , store = false)
    private String dest_oceanbase_ip_port;

    @Property(displayName = "数据库名" , store = false)
    private String dest_oceanbase_database;

    @Property(displayName = "用户名" , store = false)
    private String dest_oceanbase_username;

    @Property(displayName = "密码" , store = false)
    private String dest_oceanbase_password;

    @Property(displayName = "JDBC地址" , store = false)
    private String dest_oceanbase_url;

    //endregion

    //region Method
    @MethodService
    public List<Map<String, Object>> searchOrigin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Delegates to the superclass search, bypassing the override below with its merging and
        // extra fields.
        return (List<Map<String, Object>>) rs.callSuper(null, "search", filter, properties, limit, offset, order);
    }

    /**
     * Creates the rules, registers each with programming and the rule engine, binds enabled
     * entities when auto-executing, queues history backfill when requested, and publishes an "add"
     * notice on redis.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valueItem : valuesList) {
            String entityId = (String) valueItem.get("entity_id");
            //未指定规则ID时自动生成
            if(valueItem.get("aggregation_rule_id") == null || StringUtils.isBlank(valueItem.get("aggregation_rule_id").toString())){
                valueItem.put("aggregation_rule_id",IdGenerator.nextId());
            }
            //判断规则名称，规则id是否重复
            Boolean isExtendedType = (Boolean) valueItem.get("is_extended_type");
            // A null is_extended_type is treated as false for the duplicate check.
            if(isExtendedType == null){
                isExtendedType = false;
            }
            // This runs per row before anything is stored. A failure here aborts the whole batch
            // before any program or rule-engine entry is created for later rows.
            checkNameAndRuleId(rs,null,(String)valueItem.get("model_id"),(String)valueItem.get("name"),(String)valueItem.get("aggregation_rule_id"),entityId,isExtendedType);
            //添加到用户编程
            String modelId = (String) valueItem.get("model_id");
            // The program entry is created before the rule row is inserted, so its id can be
            // stored on the row.
            String programIdByNew = addProgram(rs,valueItem,modelId,entityId);
            valueItem.put("program_id",programIdByNew);

            //添加到规则引擎
            String ruleEngineIdNew = getProgramId(valueItem);
            valueItem.put("rule_engine_id",ruleEngineIdNew);
        }

        // Every row already carries program_id and rule_engine_id here, so they are stored in the
        // same insert. The following flush and commit make the new rows visible before the
        // scheduler task and the rule engine are invoked.
        RecordSet rsResult = (RecordSet) rs.callSuper(AggregationRule.class, "create", valuesList);
        rsResult.getMeta().flush();
        rsResult.getMeta().commit();
        // The second loop runs only after the rows are committed, so the history task and the
        // rule-engine setup can look the rule up by aggregation_rule_id.
        RecordSet task= rs.getMeta().get("iiot_task_scheduler");
        for (Map<String, Object> valueItem : valuesList) {
            //判断是否自动执行
            String entityId = (String) valueItem.get("entity_id");
            String modelId = (String) valueItem.get("model_id");
            List<String> entityIds = null;
            // An absent auto_exec counts as true, matching the field default. When auto_exec is
            // false, entityIds stays null and the rule engine is created without bound entities.
            if(valueItem.get("auto_exec") == null ||(Boolean) valueItem.get("auto_exec")){
                //获取entity_id
                Filter filterEntity = Filter.equal("model_id",modelId);
                // Without an entity id the rule binds to every enabled entity of the model, with a
                // fetch capped at 1000000.
                if(StringUtils.isNotBlank(entityId)){
                    filterEntity.and(Filter.equal("id",entityId));
                }
                filterEntity.and(Filter.equal("is_enable","1"));
                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filterEntity, Arrays.asList("id"), 1000000, 0, null);
                if(entityList != null && entityList.size() > 0){
                    entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
                }
            }
            // This is called for every rule, whether or not any entity matched.
            String ruleEngineIdNew = createAggRuleEngine(rs,valueItem);
            //关联规则引擎和实体
            if( entityIds != null && entityIds.size() > 0 ){
                rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds",ruleEngineIdNew,entityIds);
            }
            // The history backfill is queued only when history_database_exec is explicitly true, once the
            // rule engine and its entities are in place.
            // An absent or null value skips it.
            if(valueItem.containsKey("history_database_exec") && valueItem.get("history_database_exec") != null
                    && (Boolean) valueItem.get("history_database_exec")){
                Map<String,Object> args = new HashMap<>();
                args.put("modelId",valueItem.get("model_id"));
                args.put("aggRuleId",valueItem.get("aggregation_rule_id"));
                args.put("entityId",valueItem.get("entity_id"));
                task.call("realTimeTaskWithArgs","iiot_aggregation_rule","execHistoryData1",null,args);
            }

        }

        RecordSet redis = rs.getMeta().get("redis_utils");
        // One message announces all created ids, comma-joined, for example "add|11,12". It is
        // published after everything above succeeds.
        String idStr = StringUtils.join(rsResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:agg_rule", message);
        return rsResult;
    }


    /**
     * 1.增加是否继承自父节点字段from_parent
     * 2.增加规则的执行状态execute_status
     * 3.增加entityId字段，查询实体关联的规则
     * */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset,String order) {
        // Null paging falls back to 100000 rows from the start.
        if(limit == null){
            limit = 100000;
        }

        if(offset == null){
            offset = 0;
        }

        // This is a copy, so the additions below do not change the caller's list. The later checks
        // against properties still see only what the caller asked for.
        List<String> finalProperties = new ArrayList<>();
        finalProperties.addAll(properties);
        //存储引擎id需要单独查询
        if(finalProperties.contains("dest_store") ||
                finalProperties.contains("exec_strategy")){
            finalProperties.add("rule_engine_id");
        }

        if(finalProperties.contains("execute_status") && !finalProperties.contains("rule_engine_id")){
            finalProperties.add("rule_engine_id");
        }

        // The entity pass leaves out the model rules the entity has by aggregation_rule_id. An empty
        // list still reads every field.
        if(!finalProperties.isEmpty() && !finalProperties.contains("aggregation_rule_id")){
            finalProperties.add("aggregation_rule_id");
        }

        //获取entity_id
        String entityId = (String) filter.getParameter("entity_id");
        //获取modelId
        Object modelId = filter.getParameter("model_id");
        //转换filter中的modelId条件
        if(modelId!=null){
            // This rewrites the model_id condition in the filter before querying. modelId itself
            // is kept for the from_parent comparison below.
            transferFilterModelId(rs, filter);
        }
        List<Map<String, Object>> aggRuleList = null;
        // The argument is set on the shared meta and stays in effect for the super searches below.
        rs.getMeta().addArgument("useDisplayForModel", false);
        Boolean isExtendedType = (Boolean) filter.getParameter("is_extended_type");

        //查询子实体从自己id查询，不需要实体id,但是要保留实体id条件去查找归属于自己的聚合规则
        if(!StringUtils.isBlank(entityId) &&
                (isExtendedType == null || !isExtendedType)){
            // When an entity id is given without the extended flag, this first pass keeps the
            // entity_id condition, so it returns only the rules bound to that entity. The fetch is
            // capped at 100000 rows, because paging is applied in memory afterwards.
            List<Map<String, Object>> aggDataByEntityId = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", filter, finalProperties, 100000, 0, order);
            List<String> aggRuleIdsByEntity = aggDataByEntityId.stream().map(bean -> (String) bean.get("aggregation_rule_id")).collect(Collectors.toList());
            // The second pass drops the entity condition, so it returns the model-level rules.
            // Rules already found for the entity are then excluded by aggregation_rule_id, so a
            // rule overridden per entity appears once, in its entity-specific form.
            Filter filterModel = transferFilterEntityId(filter);
            // As count does: with entity_id alone, the model rows are those of the entity's model.
            if (modelId == null) {
                String modelIdByEntity = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
                if (StringUtils.isNotBlank(modelIdByEntity)) {
                    filterModel.and(Filter.equal("model_id", modelIdByEntity));
                }
            }
            if(aggRuleIdsByEntity.size() > 0){
                filterModel.and(Filter.notIn("aggregation_rule_id",aggRuleIdsByEntity));
            }

            //集合两方数据
            List<Map<String, Object>> aggDataByModel = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", filterModel, finalProperties, 100000, 0, order);

            // Model rows come first and entity rows last, and offset and limit index into this
            // combined order. For example, with 3 model rows, 2 entity rows, offset 2 and limit
            // 10, toIndex is clamped from 12 to 5, giving rows 2 to 4.
            List<Map<String, Object>> allList = new ArrayList<>();
            if(aggDataByModel.size()> 0){
                allList.addAll(aggDataByModel);
            }

            if(aggDataByEntityId.size()> 0){
                allList.addAll(aggDataByEntityId);
            }

            // An offset past the end returns an empty list rather than letting subList throw. An
            // offset equal to the size falls through and yields an empty sublist.
            if(allList.size() < offset){
                return new ArrayList<>();
            }else{
                int toIndex = limit + offset;
                if(toIndex > allList.size()){
                    toIndex= allList.size();
                }
                // subList is a view backed by allList, so rows mutated below are the same maps.
                aggRuleList = allList.subList(offset,toIndex);
            }
        }else{
            // Without an entity condition, the caller's limit and offset are passed on directly.
            aggRuleList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", filter, finalProperties, limit, offset, order);
        }

        // A null or empty result is returned as-is, skipping the rule-engine lookup.
        if (aggRuleList == null || aggRuleList.size() == 0) {
            return aggRuleList;
        }

        //查询过rule_engine_id
        if(finalProperties.contains("rule_engine_id") || finalProperties.contains("*")){
            List<String> ruleEngineIds = aggRuleList.stream().filter(bean ->
                    StringUtils.isNotBlank((String)bean.get("rule_engine_id"))
            ).map(bean -> bean.get("rule_engine_id").toString()).collect(Collectors.toList());
            List<String> ruleEngineProperties = new ArrayList<>();
            if(properties.contains("dest_store") || properties.contains("*")){
                ruleEngineProperties.add("dest_store");
            }
            if(properties.contains("exec_strategy") || properties.contains("*") ){
                ruleEngineProperties.add("exec_strategy");
            }

            if( ruleEngineProperties.size() > 0){
                //查询规则引擎的信息
                List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.in("id", ruleEngineIds),
                        ruleEngineProperties, ruleEngineIds.size(), 0, null);
                if(ruleEngineList.size() > 0){
                    for(Map<String, Object> aggItem : aggRuleList){
                        if(aggItem.get("rule_engine_id") == null){
                            continue;
                        }
                        String ruleEngineId = aggItem.get("rule_engine_id").toString();
                        // A rule whose engine record is absent keeps the requested keys unset.
                        Map<String, Object>  ruleEngineItem = ruleEngineList.stream().filter(bean -> ruleEngineId.equals(bean.get("id"))).findFirst().orElse(null);
                        if( ruleEngineItem == null ){
                            continue;
                        }
                        ruleEngineProperties.forEach(bean -> aggItem.put(bean,ruleEngineItem.get(bean)));
                    }
                }
            }
        }

        String modelIdStr = "";
        if(modelId!=null){
            modelIdStr = modelId.toString();
        }

        //只有在查询实例和物模型的情况下,才进行继承规则的判断
        if(StringUtils.isNotBlank(modelIdStr)){
            for (Map<String, Object> aggRuleItem : aggRuleList) {
                //查询实体的规则状态
                if(properties.contains("execute_status") && StringUtils.isNotBlank(entityId)){
                    String executeStatus = getExecuteStatus(rs, entityId, aggRuleItem);
                    aggRuleItem.put("execute_status",executeStatus);
                }

                //处理是否继承自父节点，比对规则的model_id
                if(properties.contains("from_parent") && StringUtils.isNotBlank(modelIdStr)){
                    // from_parent is false only when the rule's own model_id equals the queried
                    // one. A rule returned for any other model is marked as inherited.
                    if(modelIdStr.equals(aggRuleItem.get("model_id"))){
                        aggRuleItem.put("from_parent",false);
                    }else{
                        aggRuleItem.put("from_parent",true);
                    }
                }
            }
        }

        return aggRuleList;
    }



    /**
     * Counts rules as seen from one entity: its own rows, plus model-level rules it has not
     * overridden.
     */
    public long count(RecordSet rs, Filter filter) {
        String entityId = (String) filter.getParameter("entity_id");
        String modelId = (String) filter.getParameter("model_id");
        Boolean isExtendedType = (Boolean) filter.getParameter("is_extended_type");

        if(StringUtils.isNotBlank(modelId)){
            transferFilterModelId(rs, filter);
        }

        List<Map<String, Object>> aggRuleList = null;
        //因为聚合-设备-是否扩展存在冗余字段。当查询为设备级的拓展时，选择只列出模板下所有设备拓展的记录；其他时候，选择全部
        if (StringUtils.isBlank(entityId) || (isExtendedType != null && isExtendedType)) {
            return (Long) rs.callSuper(AggregationRule.class, "count", filter);
        }

        //获取设备下的aggRuleIds
        List<Map<String, Object>> aggDataByEntityId = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", filter, Arrays.asList("aggregation_rule_id"), 100000, 0, null);
        List<String> aggRuleIdsByEntity = aggDataByEntityId.stream().map(bean -> (String) bean.get("aggregation_rule_id")).collect(Collectors.toList());
        Filter filterModel = Filter.copyTo(filter);
        // The copy drops the entity condition so the same filter can count the model-level rows.
        filterModel = transferFilterEntityId(filterModel);
        //这里modelId和entityId可能只会带一个,所以这边做个替换。
        if (StringUtils.isBlank(modelId)) {
            //通过设备查询模板
            RecordSet entityModels = rs.getMeta().get("iiot_thing_entity");
            // When only entity_id was given, the model is looked up from the entity. If it has no
            // model, the count is not narrowed by model.
            String modelIdByEntity = (String) entityModels.call("getModelId", entityId);
            if (StringUtils.isNotBlank(modelIdByEntity)) {
                filterModel.and(Filter.equal("model_id", modelIdByEntity));
            }
        }
        // Filter.notIn runs only with a non-empty id list, since an empty list is skipped.
        if(aggRuleIdsByEntity.size() >0 ){
            filterModel.and(Filter.notIn("aggregation_rule_id", aggRuleIdsByEntity));
        }
        Long countByModel = (Long) rs.callSuper(AggregationRule.class, "count", filterModel);
        // Total is the entity's own rows plus the model-level rows not overridden by them.
        // Example: 3 entity rows, and 10 model rows of which 2 share those rule ids, gives 8 + 3 =
        // 11.
        return countByModel + aggDataByEntityId.size();
    }



    /**
     * Updates a rule and carries the change to its entity copies, program expression and rule
     * engine, then commits and publishes an update message. The order matters: the
     * copy-on-customize branch returns early, before the rule engine sync, the super update and
     * the publish.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // An explicit null for history_database_exec is stored as false, so later comparisons see
        // a boolean.
        if (values.containsKey("history_database_exec") && values.get("history_database_exec") == null) {
            values.put("history_database_exec", false);
        }
        List<Map<String, Object>> oldAggList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, null);

        // Assumes the record exists. An empty result throws here, before any change is made.
        Map<String, Object> oldAggRule = oldAggList.get(0);
        String modelId = oldAggRule.get("model_id").toString();
        String oldEntityId = (String) oldAggRule.get("entity_id");
        String entityId = (String) values.get("entity_id");

        String aggregationRuleId = (String) oldAggRule.get("aggregation_rule_id");
        //校验规则名称是否存在
        if (values.containsKey("aggregation_rule_id")) {
            Boolean isExtendedType = (Boolean) oldAggRule.get("is_extended_type");
            isExtendedType = isExtendedType == null ? false : isExtendedType;
            checkNameAndRuleId(rs, rs.getId(), modelId, (String) values.get("name"), (String) values.get("aggregation_rule_id"), oldEntityId, isExtendedType);
        }

        //更新时校验目标数据源表名是否已存在. 模式切换需要校验
        if (values.containsKey("agg_mode") && !values.get("agg_mode").equals(oldAggRule.get("agg_mode")) && values.get("agg_dest_table").equals(oldAggRule.get("agg_dest_table"))) {
            throw new AppException("\u5207\u6362\u805a\u5408\u6a21\u5f0f\uff0c\u5f53\u524d\u76ee\u6807\u6570\u636e\u6e90\u5df2\u5b58\u5728\u76f8\u540c\u7684\u8868\u540d\uff0c\u8bf7\u4fee\u6539\u8868\u540d\u540e\u91cd\u8bd5");
        }

        // This compares references, not values, so two equal Boolean objects that are different
        // instances still enter the branch. A null auto_exec would fail when it is unboxed below.
        if (values.containsKey("auto_exec") && values.get("auto_exec") != oldAggRule.get("auto_exec") && StringUtils.isNotBlank(aggregationRuleId)) {
            Boolean autoExec = (Boolean) values.get("auto_exec");
            String ruleEngineId = oldAggRule.get("rule_engine_id").toString();

            // Enabling adds the enabled entities to the rule engine context. Disabling removes
            // every entity currently in that context.
            if (autoExec) {
                List<String> entityIds = getEnableEntityId(rs, modelId, entityId, aggregationRuleId);
                if (entityIds.size() > 0) {
                    rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, entityIds);
                }
            } else {
                //查询规则引擎上下文中是否有设备
                Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine").call("getRuleContext", ruleEngineId);
                if (ruleContext.containsKey("entityIds")) {
                    List<String> entityIds = (List<String>) ruleContext.get("entityIds");
                    if (entityIds != null && entityIds.size() > 0) {
                        rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", ruleEngineId, entityIds);
                    }
                }
            }

        }
        //修改聚合模式和过滤条件，对应的表达式也必须更新 update program
        if (values.containsKey("agg_mode") && values.containsKey("condition_easy")) {
            String programId = (String) oldAggList.get(0).get("program_id");
                String programContent = null;
                //这里只兼容表单模式。已处理过的condition_easy直接用
                String condition = null;
                if (values.get("condition_easy") != null) {
                    if (values.get("condition_easy") instanceof String) {
                        condition = values.get("condition_easy").toString();
                    } else {
                        condition = JSONObject.toJSONString(values.get("condition_easy"));
                    }
                }
                //已配置表达式时更新表达式内容，否则新建表达式
                if (StringUtils.isNotBlank(programId)) {
                    String aggMode = values.get("agg_mode").toString();
                    if ("sequence".equals(aggMode)) {
                        List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>) values.get("agg_strategy_sequence");
                        programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, (String) values.get("entity_id"));
                    } else {
                        List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>) values.get("agg_strategy_struct");
                        programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, (String) values.get("entity_id"));
                    }
                    Map<String, Object> programData = new HashMap<>();
                    // An empty generated expression is stored as "1".
                    if (StringUtils.isBlank(programContent)) {
                        programContent = "1";
                    }
                    programData.put("content", programContent);
                    List<Map<String, Object>> programList = rs.getMeta().get("iiot_program_user_program").search(Filter.equal("id", programId), Arrays.asList("*"), 1, 0, null);
                    // If program_id points to a program that no longer exists, a new program is
                    // built and its id is written back into values.
                    if (programList != null && programList.size() > 0) {
                        rs.getMeta().get("iiot_program_user_program").browse(programId).update(programData);
                    } else {
                        Map<String, Object> programMap = getAddProgram(rs, values, modelId, entityId);
                        values.put("program_id", programMap.get("id"));
                        rs.getMeta().get("iiot_program_user_program").create(programMap);
                    }

                } else {
                    String programIdByNew = addProgram(rs, values, modelId, (String) values.get("entity_id"));
                    values.put("program_id", programIdByNew);
                }
        }

        //当维度值传空或者没有当前维度时，表示需要更新该聚合规则的所有相同aggre_rule_id
        if (!values.containsKey("entity_id") && !values.containsKey("is_enable")) {
            Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
            aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
            // The filter keeps rows whose entity_id is non-null or empty. An empty-string
            // entity_id still matches.
            aggEntityIdFilter.and(Filter.notEqualNull("entity_id").or(Filter.equal("entity_id", "")));

            List<Map<String, Object>> aggEntityList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", aggEntityIdFilter, Arrays.asList("model_id", "program_id", "entity_id"), 100000, 0, null);
            if (aggEntityList != null && aggEntityList.size() > 0) {
                for (Map<String, Object> aggEntity : aggEntityList) {
                    Map<String, Object> aggUpdateMap = new HashMap<>(values);
                    aggUpdateMap.remove("id");
                    aggUpdateMap.remove("exec_strategy");
                    aggUpdateMap.remove("dest_store");
                    aggUpdateMap.put("entity_id", aggEntity.get("entity_id"));
                    rs.browse(aggEntity.get("id").toString()).update(aggUpdateMap);
                }
            }
        }

        //判断当前entity_id是否已有自定义值，防止重复自定义
        if (values.containsKey("entity_id") && StringUtils.isNotBlank((String)values.get("entity_id"))
                && StringUtils.isBlank((String)oldAggRule.get("entity_id"))) {
            Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
            aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
            aggEntityIdFilter.and(Filter.equal("entity_id", values.get("entity_id")));

            List<Map<String, Object>> ruleByEntity = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", aggEntityIdFilter, Arrays.asList("id"), 1, 0, null);
            //不存在时，需要进行数据拷贝
            if (ruleByEntity == null || ruleByEntity.size() == 0) {
                String ruleEngineId = (String)oldAggRule.get("rule_engine_id");
                // The copy takes the old fields overlaid with the new ones, and drops id so create
                // assigns a fresh one.
                oldAggRule.putAll(values);
                oldAggRule.remove("id");
                rs.create(Arrays.asList(oldAggRule));
                //此时复制出新的聚合规则，需要删除原有的规则引擎上下文
                if (StringUtils.isNotBlank(ruleEngineId)) {
                    // The new per-entity copy takes over, so that entity is removed from the
                    // original rule engine's context.
                    rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId",
                            ruleEngineId, Arrays.asList(values.get("entity_id").toString()));
                }
                return rs;
            } else {
                Map<String, Object> updateEntityValue = new HashMap<>();
                if (values.containsKey("dest_store")) {
                    updateEntityValue.put("dest_store", values.get("dest_store"));
                }
                if (values.containsKey("exec_strategy")) {
                    updateEntityValue.put("exec_strategy", values.get("exec_strategy"));
                }
                updateEntityValue.put("entity_id", values.get("entity_id"));
                updateEntityValue.put("model_id", modelId);
                // The map always holds entity_id and model_id, so a size over 2 means dest_store
                // or exec_strategy changed. Anything else in values is ignored for an existing
                // entity copy.
                if (updateEntityValue.size() > 2) {
                    rs.browse(ruleByEntity.get(0).get("id").toString()).update(updateEntityValue);
                }
                return rs;
            }
        }

        //判断历史库执行设置是否变化
        updateHistoryDatabaseExec(rs, values, oldAggRule);
        // Merged values are used below to read the effective rule_engine_id, exec_strategy and
        // dest_store.
        oldAggRule.putAll(values);
        // A rule engine is created only when none is linked and the update does not set is_enable
        // to "0".
        if (StringUtils.isBlank((String) oldAggRule.get("rule_engine_id")) && !"0".equals(values.get("is_enable"))) {
            String ruleEngineIdNew = createAggRuleEngine(rs, oldAggRule);
            oldAggRule.put("rule_engine_id", ruleEngineIdNew);
            values.put("rule_engine_id", ruleEngineIdNew);
        } else {
            //修改规则引擎的调度配置或存储
            Map<String, Object> ruleEngineValues = new HashMap<>();
            if (values.containsKey("exec_strategy")) {
                // The merged exec_strategy is taken from oldAggRule. Its cron and exec_time_rule
                // are read from values, which must then be a map. A cron rule sets execution_mode
                // "4".
                ruleEngineValues.put("exec_strategy", oldAggRule.get("exec_strategy"));
                Map<String, Object> execStrategyMap = (Map<String, Object>) values.get("exec_strategy");
                ruleEngineValues.put("cron", execStrategyMap.get("cron"));
                String execTimeRule = (String)execStrategyMap.get("exec_time_rule");
                if ("cron".equals(execTimeRule)) {
                    ruleEngineValues.put("execution_mode", "4");
                }
            }
            if (values.containsKey("dest_store")) {
                ruleEngineValues.put("dest_store", oldAggRule.get("dest_store"));
            }
            if (ruleEngineValues.size() > 0) {
                String ruleEngineId = oldAggRule.get("rule_engine_id").toString();
                List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", ruleEngineId), Arrays.asList("id"), 1, 0, null);
                // A linked engine id with no engine record behind it is recreated rather than
                // updated.
                if (CollectionUtils.isNotEmpty(ruleEngineList)){
                    rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).update(ruleEngineValues);
                } else {
                    Map<String, Object> ruleEngineMap = getCreateAggRuleEngineMap(rs, oldAggRule);
                    rs.getMeta().get("iiot_ruleengine").create(ruleEngineMap);
                }
            }
        }

        RecordSet updateResult = (RecordSet) rs.callSuper(AggregationRule.class, "update", values);

        // The commit and flush come before publishing, so subscribers reading the rule after the
        // message see the new data.
        updateResult.getMeta().commit();
        updateResult.getMeta().flush();

        // 发布Redis消息
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(updateResult.getIds(), ",");
        // The message format is "update|" followed by comma-joined ids, for example
        // "update|a1,b2".
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:agg_rule", message);

        return updateResult;
    }

    /**
     * Applies a batch of rule edits. Each entry in valueList must carry a non-null "id", otherwise
     * AppException is thrown before anything is read. Rule rows are written with batchUpdate,
     * flushed and committed before the program and rule-engine records are created or updated, so
     * a failure in those later calls leaves the rule rows already committed.
     */
    public RecordSet batchUpdateAgg(RecordSet rs, List<Map<String, Object>> valueList) {
        // 规则
        List<Map<String, Object>> updateAggList = new ArrayList<>();

        // 新增的数据
        List<Map<String, Object>> addProgramList = new ArrayList<>();
        List<Map<String, Object>> updateProgramList = new ArrayList<>();
        List<Map<String, Object>> addOrUpdateProgramList = new ArrayList<>();
        List<Map<String, Object>> addOrUpdateRuleEngineList = new ArrayList<>();
        List<Map<String, Object>> addRuleEngineList = new ArrayList<>();
        List<Map<String, Object>> updateRuleEngineList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> valueItem : valueList) {
            if (!valueItem.containsKey("id") || valueItem.get("id") == null) {
                throw new AppException("批量更新方法batchUpdate必须携带id");
            }
            ids.add(valueItem.get("id").toString());
        }
        // Loads the current rows with the parent search so this model's own search override is
        // bypassed. The limit equals the number of ids, so each listed id can return at most one
        // row.
        List<Map<String, Object>> oldAggList = (List<Map<String, Object>>) rs.callSuper(
                AggregationRule.class,
                "search",
                Filter.in("id", ids), Arrays.asList("*"), ids.size(), 0, null
        );
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.containsKey("history_database_exec") && valueItem.get("history_database_exec") == null) {
                valueItem.put("history_database_exec", false);
            }
            // Every entry in the loop is compared against the loaded row whose id matches the
            // entry.
            String entryId = valueItem.get("id").toString();
            Map<String, Object> oldAggRule = oldAggList.stream().filter(bean -> entryId.equals(String.valueOf(bean.get("id")))).findFirst().orElseThrow(() -> new AppException("该聚合规则不存在，请检查参数"));

            // 操作修改规则ID name
            String modelId = oldAggRule.get("model_id").toString();
            // The old entity id is read from the stored row, while the entity id used below comes
            // from the incoming values and may be null when the caller leaves it out.
            String oldEntityId = (String) oldAggRule.get("entity_id");
            String entityId = (String) valueItem.get("entity_id");
            String aggregationRuleId = (String) oldAggRule.get("aggregation_rule_id");
            // The name and rule id are checked only when the caller sends aggregation_rule_id. The
            // id passed to the check is the stored one, and a missing is_extended_type counts as
            // false.
            if (valueItem.containsKey("aggregation_rule_id")) {
                Boolean isExtendedType = (Boolean) oldAggRule.get("is_extended_type");
                if (isExtendedType == null) {
                    isExtendedType = false;
                }
                checkNameAndRuleId(
                        rs,
                        valueItem.get("id").toString(),
                        modelId,
                        (String) valueItem.get("name"),
                        aggregationRuleId,
                        oldEntityId,
                        isExtendedType
                );
            }
            // 切换聚合模式 判断目标源 源数据类型
            if (valueItem.containsKey("agg_mode") && !valueItem.get("agg_mode").equals(oldAggRule.get("agg_mode"))) {
                // When agg_mode changes, agg_dest_table is compared with the stored table name,
                // and an equal name is rejected. This assumes the caller sends agg_dest_table
                // together with agg_mode; if it is missing, the equals call throws a
                // NullPointerException.
                if (valueItem.get("agg_dest_table").equals(oldAggRule.get("agg_dest_table"))) {
                    throw new AppException("切换聚合模式，当前目标数据源已存在相同的表名，请修改表名后重试");
                }
            }

            // 更新规则引擎的实物id
            if (valueItem.containsKey("auto_exec")
                    && valueItem.get("auto_exec") != oldAggRule.get("auto_exec")
                    && StringUtils.isNotBlank(aggregationRuleId)) {
                // auto_exec is compared with != on boxed values, which checks object identity
                // rather than value. The rule engine is touched only when the rule has a rule id,
                // and rule_engine_id must be non-null here or toString throws.
                Boolean autoExec = (Boolean) valueItem.get("auto_exec");
                String ruleEngineId = oldAggRule.get("rule_engine_id").toString();
                if (autoExec) {
                    // Turning auto execution on adds the enabled entity ids to the rule-engine
                    // context. Turning it off removes every entity id currently held in that
                    // context, not only this rule's.
                    List<String> entityIds = getEnableEntityId(rs, modelId, entityId, aggregationRuleId);
                    if (entityIds.size() > 0) {
                        rs.getMeta().get("iiot_ruleengine").call(
                                "addRuleContextEntityIds",
                                ruleEngineId, entityIds
                        );
                    }
                } else {
                    Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine")
                            .call("getRuleContext", ruleEngineId);
                    if (ruleContext.containsKey("entityIds")) {
                        List<String> entityIds = (List<String>) ruleContext.get("entityIds");
                        if (entityIds != null && entityIds.size() > 0) {
                            rs.getMeta().get("iiot_ruleengine").call(
                                    "removeAggRuleContextEntityId",
                                    ruleEngineId, entityIds
                            );
                        }
                    }
                }
            }

            // 修改聚合规则需要更改ruleengine聚合程序
            if (valueItem.containsKey("agg_mode") && valueItem.containsKey("condition_easy")) {
                // The program id comes from the entry's loaded row. condition_easy is passed
                // through when it is a String and serialized to JSON otherwise, so null stays
                // null.
                String programId = (String) oldAggRule.get("program_id");
                String programContent = null;
                String condition = null;
                if (valueItem.get("condition_easy") != null) {
                    if (valueItem.get("condition_easy") instanceof String) {
                        condition = valueItem.get("condition_easy").toString();
                    } else {
                        condition = JSONObject.toJSONString(valueItem.get("condition_easy"));
                    }
                }
                if (StringUtils.isNotBlank(programId)) {
                    String aggMode = valueItem.get("agg_mode").toString();
                    if ("sequence".equals(aggMode)) {
                        List<Map<String, Object>> agg_strategy_sequence = (List<Map<String, Object>>) valueItem.get(
                                "agg_strategy_sequence"
                        );
                        programContent = getAggProgramSequence(
                                rs,
                                condition,
                                agg_strategy_sequence,
                                modelId,
                                (String) valueItem.get("entity_id")
                        );
                    } else {
                        List<Map<String, Object>> agg_strategy_struct = (List<Map<String, Object>>) valueItem.get(
                                "agg_strategy_struct"
                        );
                        programContent = getAggProgramStruct(
                                rs,
                                condition,
                                agg_strategy_struct,
                                modelId,
                                (String) valueItem.get("entity_id")
                        );
                    }
                    Map<String, Object> programData = new HashMap<>();
                    // A blank generated program is stored as "1" so the program update always
                    // receives non-empty content.
                    if (StringUtils.isBlank(programContent)) {
                        programContent = "1";
                    }
                    programData.put("content", programContent);
                    programData.put("id", programId);
                    updateProgramList.add(programData);
                } else {
                    // 如果programId不存在 需要创建程序
                    Map<String, Object> programMap = getAddProgram(rs, valueItem, modelId, (String) valueItem.get("entity_id"));
                    valueItem.put("program_id", programMap.get("id"));
                    addOrUpdateProgramList.add(programMap);
                }
            }

            // 批量操作 entity_id为空 一对多
            if (!valueItem.containsKey("entity_id") && !valueItem.containsKey("is_enable")) {
                Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
                aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
                // The filter is built as entity_id not null OR entity_id = "". Each row is updated
                // one by one through browse, not through the batch at the end.
                aggEntityIdFilter.and(Filter.notEqualNull("entity_id").or(Filter.equal("entity_id", "")));
                List<Map<String, Object>> aggEntityList = (List<Map<String, Object>>) rs.callSuper(
                        AggregationRule.class,
                        "search",
                        aggEntityIdFilter, Arrays.asList("model_id", "program_id", "entity_id"), 100000, 0, null
                );
                if (aggEntityList != null && aggEntityList.size() > 0) {
                    for (Map<String, Object> aggEntity : aggEntityList) {
                        Map<String, Object> aggUpdateMap = new HashMap(valueItem);
                        aggUpdateMap.remove("id");
                        aggUpdateMap.remove("exec_strategy");
                        aggUpdateMap.remove("dest_store");
                        aggUpdateMap.put("entity_id", aggEntity.get("entity_id"));
                        rs.browse(aggEntity.get("id").toString()).update(aggUpdateMap);
                    }
                }
            }
            // 处理history_database_exec的变化
            updateHistoryDatabaseExec(rs, valueItem, oldAggRule);
            // entity_id存在
            if (valueItem.containsKey("entity_id")
                    && StringUtils.isNotBlank((String) valueItem.get("entity_id"))
                    && StringUtils.isBlank((String) oldAggRule.get("entity_id"))
            ) {
                Filter aggEntityIdFilter = Filter.equal("model_id", modelId);
                aggEntityIdFilter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
                aggEntityIdFilter.and(Filter.equal("entity_id", valueItem.get("entity_id")));
                List<Map<String, Object>> ruleByEntity = (List<Map<String, Object>>) rs.callSuper(
                        AggregationRule.class,
                        "search",
                        aggEntityIdFilter, Arrays.asList("id"), 1, 0, null
                );
                // A row for that entity already exists. It is updated only if dest_store or
                // exec_strategy was sent, because entity_id and model_id are always present, so a
                // size of 2 means nothing changed.
                if (ruleByEntity != null && ruleByEntity.size() != 0) {
                    // 历史数据源存在 更新
                    Map<String, Object> updateEntityValue = new HashMap<>();
                    if (valueItem.containsKey("dest_store")) {
                        updateEntityValue.put("dest_store", valueItem.get("dest_store"));
                    }
                    if (valueItem.containsKey("exec_strategy")) {
                        updateEntityValue.put("exec_strategy", valueItem.get("exec_strategy"));
                    }
                    updateEntityValue.put("entity_id", valueItem.get("entity_id"));
                    updateEntityValue.put("model_id", modelId);
                    // 如果value增加了新的属性，则说明有变化，否则没有任何属性发生了变化不需要更新
                    if (updateEntityValue.size() > 2) {
                        rs.browse(ruleByEntity.get(0).get("id").toString()).update(updateEntityValue);
                    }
                    continue;
                }
                // 传入新的数据源创建 删除当前数据源
                String ruleEngineId = (String) oldAggRule.get("rule_engine_id");
                oldAggRule.putAll(valueItem);
                oldAggRule.remove("id");
                rs.create(Arrays.asList(oldAggRule));
                if (StringUtils.isNotBlank(ruleEngineId)) {
                    rs.getMeta().get("iiot_ruleengine").call(
                            "removeAggRuleContextEntityId",
                            ruleEngineId, Arrays.asList(valueItem.get("entity_id").toString())
                    );
                }
                continue;
            }
            // 操作原有聚合规则 ruleengine中增加数据源EntityIds
            oldAggRule.putAll(valueItem);
            // A rule engine is built only when none is linked and is_enable is not the string "0".
            // Its id is known before saving, so it can go into the merged row and later be sorted
            // into create or update.
            if (StringUtils.isBlank((String) oldAggRule.get("rule_engine_id")) && !"0".equals(valueItem.get("is_enable"))) {
                // 不存在则增加ruleEngine
                Map<String, Object> ruleEngineMap = getCreateAggRuleEngineMap(rs, valueItem);
                addOrUpdateRuleEngineList.add(ruleEngineMap);
                String ruleEngineIdNew = ruleEngineMap.get("id").toString();
                oldAggRule.put("rule_engine_id", ruleEngineIdNew);
            } else {
                // 存在更新rule_engine
                Map<String, Object> ruleEngineValues = new HashMap<>();
                if (valueItem.containsKey("exec_strategy")) {
                    // 设置更新参数 执行策略
                    ruleEngineValues.put("exec_strategy", oldAggRule.get("exec_strategy"));
                    // exec_strategy must be a Map when it is sent. Only the exec_time_rule value
                    // "cron" sets execution_mode to "4"; any other rule leaves the mode unchanged.
                    Map<String, Object> execStrategyMap = (Map<String, Object>) valueItem.get("exec_strategy");
                    ruleEngineValues.put("cron", execStrategyMap.get("cron"));
                    String execTimeRule = (String) execStrategyMap.get("exec_time_rule");
                    if ("cron".equals(execTimeRule)) {
                        ruleEngineValues.put("execution_mode", "4");
                    }
                }
                if (valueItem.containsKey("dest_store")) {
                    // 设置更新参数 执存储目标
                    ruleEngineValues.put("dest_store", oldAggRule.get("dest_store"));
                }
                // The rule engine is updated only when at least one engine field was sent.
                // rule_engine_id must be non-null at this point.
                if (ruleEngineValues.size() > 0) {
                    ruleEngineValues.put("id", oldAggRule.get("rule_engine_id").toString());
                    updateRuleEngineList.add(ruleEngineValues);
                }
            }
            // The original value map is queued, not the merged one, so only the fields the caller
            // sent are written, plus program_id when one was added above.
            updateAggList.add(valueItem);
        }
        // Generated program ids are checked against existing iiot_program rows. Ids that already
        // exist are updated and the others are created.
        if (addOrUpdateProgramList.size() > 0) {
            List<String> programIds = addOrUpdateProgramList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            List<Map<String, Object>> existProgramList = rs.getMeta().get("iiot_program_user_program").search(
                    Filter.in("id", programIds),
                    Arrays.asList("id"),
                    programIds.size(),
                    0,
                    null
            );
            List<String> existProgramIds = new ArrayList<>();
            if (existProgramList.size() > 0) {
                existProgramIds = existProgramList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            }
            for (Map<String, Object> programItem : addOrUpdateProgramList) {
                String programId = programItem.get("id").toString();
                if (existProgramIds.contains(programId)) {
                    updateProgramList.add(programItem);
                } else {
                    addProgramList.add(programItem);
                }
            }
        }
        // New rule-engine maps are sorted the same way against existing iiot_ruleengine ids.
        if (addOrUpdateRuleEngineList.size() > 0) {
            List<String> ruleEngineIds = addOrUpdateRuleEngineList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            List<Map<String, Object>> existRuleEngineList = rs.getMeta().get("iiot_ruleengine").search(
                    Filter.in("id", ruleEngineIds),
                    Arrays.asList("id"),
                    ruleEngineIds.size(),
                    0,
                    null
            );
            List<String> existRuleEngineIds = new ArrayList<>();
            if (existRuleEngineList.size() > 0) {
                existRuleEngineIds = existRuleEngineList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            }
            for (Map<String, Object> ruleEngineItem : addOrUpdateRuleEngineList) {
                String ruleEngineId = ruleEngineItem.get("id").toString();
                if (existRuleEngineIds.contains(ruleEngineId)) {
                    updateRuleEngineList.add(ruleEngineItem);
                } else {
                    addRuleEngineList.add(ruleEngineItem);
                }
            }
        }
        if (updateAggList.size() > 0) {
            // Rule rows are committed before the publish so that a consumer of the
            // "update|id1,id2" message reads the new values.
            rs.batchUpdate(updateAggList);

            rs.getMeta().flush();
            rs.getMeta().commit();

            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(ids, ",");
            String message = String.format("update|%s", idStr);
            redis.call("publish", "iiot:queue:data:agg_rule", message);
        }

        if (addProgramList.size() > 0) {
            rs.getMeta().get("iiot_program_user_program").create(addProgramList);
        }
        if (updateProgramList.size() > 0) {
            rs.getMeta().get("iiot_program_user_program").call("batchUpdateProgram", updateProgramList);
        }
        if (addRuleEngineList.size() > 0) {
            rs.getMeta().get("iiot_ruleengine").create(addRuleEngineList);
        }
        if (updateRuleEngineList.size() > 0) {
            rs.getMeta().get("iiot_ruleengine").call("batchUpdateRuleEngine", updateRuleEngineList);
        }
        return rs;
    }
    /**
     * Deletes the selected rules together with every sibling row that shares the first rule's
     * model id and the rule ids of the selection. When the first rule has an entity id, the
     * deletion is narrowed to that entity. Returns false when nothing matches and throws when none
     * of the given ids exist.
     */
    @MethodService(description = "删除")
    public boolean delete(RecordSet rs) {
        List<Map<String, Object>> aggRules = rs.search(
                Filter.in("id", rs.getIds()),
                Arrays.asList("model_id", "entity_id", "rule_engine_id", "program_id", "aggregation_rule_id"),
                rs.getIds().length,
                0,
                null
        );
        if (aggRules.size() == 0) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }
        String modelId = aggRules.get(0).get("model_id").toString();
        String entityId = (String) aggRules.get(0).get("entity_id");
        // Blank rule ids are dropped. If all are blank, the in-filter is empty, so no row should
        // match and the method returns false.
        List<String> aggregationRuleIds = aggRules.stream().map(bean -> MapUtils.getString(bean, "aggregation_rule_id")).filter(StringUtils::isNotBlank).collect(Collectors.toList());

        Filter filter = Filter.equal("model_id", modelId);
        filter.and(Filter.in("aggregation_rule_id", aggregationRuleIds));
        if (StringUtils.isNotBlank(entityId)) {
            filter.and(Filter.equal("entity_id", entityId));
        }
        List<Map<String, Object>> needDeleteRules = (List<Map<String, Object>>) rs.callSuper(
                AggregationRule.class,
                "search",
                filter, Arrays.asList("model_id", "entity_id", "rule_engine_id", "program_id", "agg_dest_table", "aggregation_rule_id"), 1000000, 0, null
        );

        if (needDeleteRules == null || needDeleteRules.size() == 0) {
            return false;
        } else {
            // 删除数据
            List<String> deleteIds = needDeleteRules.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            ((Boolean) rs.browse(deleteIds).callSuper(AggregationRule.class, "delete")).booleanValue();

            rs.getMeta().flush();
            rs.getMeta().commit();

            // 删除ruleengine 程序
            List<String> deleteRuleEngineIds = needDeleteRules.stream().map(bean -> MapUtils.getString(bean, "rule_engine_id")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            rs.getMeta().get("iiot_ruleengine").browse(deleteRuleEngineIds).delete();
            List<String> deleteProgramIds = needDeleteRules.stream().map(bean -> MapUtils.getString(bean, "program_id")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            rs.getMeta().get("iiot_program_user_program").browse(deleteProgramIds).delete();
            // These id lists are filled but not read afterwards.
            List<String> ruleEngineIds = new ArrayList<>();
            List<String> programIds = new ArrayList<>();
            List<String> aggModelIdList = new ArrayList<>();
            for (Map<String, Object> aggItem : needDeleteRules) {
                if (StringUtils.isNotBlank((String) aggItem.get("rule_engine_id"))) {
                    ruleEngineIds.add(aggItem.get("rule_engine_id").toString());
                }
                if (StringUtils.isNotBlank((String) aggItem.get("program_id"))) {
                    programIds.add(aggItem.get("program_id").toString());
                }
                String modelIdByItem = (String) aggItem.get("model_id");
                String aggregation_rule_id = (String) aggItem.get("aggregation_rule_id");
                String entity_id = (String) aggItem.get("entity_id");
                // The aggregate model id is derived from model id, rule id and entity id. The ids
                // are published as "delete|a,b" so consumers drop their cached models.
                String aggModelId = AggModelUtil.getAggModelId(modelIdByItem, aggregation_rule_id, entity_id);
                aggModelIdList.add(aggModelId);
                dropDestTable(rs, aggItem, deleteIds, aggModelId);
            }
            // 发布删除的聚合模型id
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(aggModelIdList, ",");
            String message = String.format("delete|%s", idStr);
            redis.call("publish", "iiot:queue:data:agg_rule", message);
            return true;
        }
    }

    /**
     * Returns the single rule with exec_strategy and dest_store taken from its linked rule engine.
     * When no engine is found, the stored values are kept. A missing rule throws AppException.
     */
    @MethodService(description = "查询聚合规则详情")
    public List<Map<String, Object>> getDetail(RecordSet rs) {
        List<Map<String, Object>> aggList = rs.search(
                Filter.equal("id", rs.getId()),
                Arrays.asList("*"),
                1,
                0,
                null
        );
        if (aggList == null || aggList.size() == 0) {
            throw new AppException("找不到该聚合规则, 请检查参数");
        }
        Map<String, Object> aggItem = aggList.get(0);
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(
                Filter.equal("id", aggItem.get("rule_engine_id")),
                Arrays.asList("exec_strategy", "dest_store"),
                1,
                0,
                null
        );
        if (ruleEngineList != null && ruleEngineList.size() > 0) {
            Map<String, Object> ruleEngine = ruleEngineList.get(0);
            aggItem.put("exec_strategy", ruleEngine.get("exec_strategy"));
            aggItem.put("dest_store", ruleEngine.get("dest_store"));
        }
        return Arrays.asList(aggItem);
    }

    /**
     * Disables the rule in its own record set, then stops its rule engine and its user program. An
     * extended-type rule only affects itself. Otherwise every rule sharing its model_id and
     * aggregation_rule_id is disabled together, including the model-level rule and its per-entity
     * copies.
     */
    @MethodService(description="停用")
    public boolean stopUsing(RecordSet rs) {
        String aggRuleId = rs.getId();

        List<Map<String, Object>> aggRules = rs.search(Filter.equal("id", aggRuleId),
            Arrays.asList("model_id", "aggregation_rule_id", "is_extended_type", "rule_engine_id", "program_id", "model_id"), 1,
            0, null);

        if(aggRules.size() == 0) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }

        Map<String, Object> aggItem = aggRules.get(0);
        // A missing is_extended_type is treated as false, so the rule is handled as part of a
        // model-level group.
        Boolean isExtendedType = (Boolean)aggItem.get("is_extended_type");
        if (isExtendedType == null) {
            isExtendedType = false;
        }

        List<Map<String, Object>> aggRulesAll = null;
        if (isExtendedType) {
            aggRulesAll = aggRules;
        } else {
            String modelId = (String)aggItem.get("model_id");
            String aggregationRuleId = (String)aggItem.get("aggregation_rule_id");

            Filter filter = Filter.equal("model_id", modelId);
            filter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));

            //下发数的需要全部停用，是否需要批量更新？
            aggRulesAll = rs.callSuper(AggregationRule.class, "search", filter, Arrays.asList("rule_engine_id", "program_id", "model_id",
                "aggregation_rule_id"), 1000000, 0, null);
        }

        for (Map<String, Object> item: aggRulesAll) {
            rs.browse(item.get("id").toString()).update(new HashMap<String, Object>() {{
                this.put("is_enable", "0");
            }});

            String ruleEngineId = (String)item.get("rule_engine_id");
            String programId = (String)item.get("program_id");
            if (StringUtils.isNotBlank(ruleEngineId)) {
                // The engine is stopped first and its rule context is removed afterwards.
                rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).call("stopUsing", false);

                rs.getMeta().get("iiot_ruleengine").call("removeRuleContext", Arrays.asList(ruleEngineId));
            }

            if (StringUtils.isNotBlank(programId)) {
                rs.getMeta().get("iiot_program_user_program").browse(programId).call("stopUsing");
            }

        }
        return true;
    }

    /**
     * Enables the rule or its group, using the same grouping as stopUsing. For each rule that has
     * an engine, the entity context is loaded before the engine is started.
     */
    @MethodService(description="启用")
    public boolean startUsing(RecordSet rs) {
        String aggRuleId = rs.getId();

        List<Map<String, Object>> aggRules = rs.search(Filter.equal("id", aggRuleId),
            Arrays.asList("rule_engine_id", "program_id", "model_id", "entity_id", "aggregation_rule_id", "is_extended_type"), 1,
            0, null);

        if(aggRules.size() == 0) {
            throw new AppException("该聚合规则不存在，请检查参数");
        }

        Map<String, Object> currAgg = aggRules.get(0);
        Boolean isExtendedType = (Boolean)currAgg.get("is_extended_type");
        if (isExtendedType == null) {
            isExtendedType = false;
        }

        List<Map<String, Object>> aggRulesAll = null;
        if (isExtendedType) {
            aggRulesAll = aggRules;
        } else {
            String modelId = (String)currAgg.get("model_id");
            String aggregationRuleId = (String)currAgg.get("aggregation_rule_id");

            Filter filter = Filter.equal("model_id", modelId);
            filter.and(Filter.equal("aggregation_rule_id", aggregationRuleId));

            aggRulesAll = rs.callSuper(AggregationRule.class, "search", filter, Arrays.asList("rule_engine_id", "program_id", "model_id",
                "entity_id", "aggregation_rule_id"), 1000000, 0, null);
        }

        for (Map<String, Object> item: aggRulesAll) {
            rs.browse(item.get("id").toString()).update(new HashMap<String, Object>() {{
                this.put("is_enable", "1");
            }});

            String ruleEngineId = (String)item.get("rule_engine_id");
            String programId = (String)item.get("program_id");
            if (StringUtils.isNotBlank(ruleEngineId)) {

                // Only enabled entities of the rule's model are added. A rule bound to one
                // entity_id narrows the list to that single entity. If nothing matches, no context
                // is added, but the engine is still started.
                Filter filterEntity = Filter.equal("model_id", item.get("model_id"));
                String entityId = (String)item.get("entity_id");
                if (StringUtils.isNotBlank(entityId)) {
                    filterEntity.and(Filter.equal("id", entityId));
                }
                filterEntity.and(Filter.equal("is_enable","1"));
                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filterEntity, Arrays.asList("id"), 1000000, 0, null);

                if (entityList.size() > 0) {
                    List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());

                    rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, entityIds);
                }

                rs.getMeta().get("iiot_ruleengine").browse(ruleEngineId).call("startUsing");

                // The aggregation context is initialised only after the engine has been started.
                rs.getMeta().get("iiot_ruleengine")
                    .call("initAggContextById", ruleEngineId);
            }

            if (StringUtils.isNotBlank(programId)) {

                rs.getMeta().get("iiot_program_user_program").browse(programId).call("startUsing");
            }

        }

        return true;
    }

    /**
     * Returns the attributes of a registered aggregation model by name. It throws if the meta has
     * no model for that name.
     */
    @MethodService(description="查询聚合规则模型缓存")
    public Map<String, Object> getModelAttrs(RecordSet rs, String aggName) {
        ModelMeta modelMeta = rs.getMeta().get(aggName).getModel();
        if (modelMeta == null) {
            throw new AppException("该聚合模型不存在");
        }
        return modelMeta.getAttrs();
    }

    /**
     * Manually runs a rule for one entity by adding that entity to the rule engine's context. The
     * rule is looked up on the entity's thing model, not on the entity itself.
     */
    @MethodService(description="手动执行聚合规则")
    public Boolean execute(RecordSet rs, String entityId, String aggRuleName) {
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("物实体id不能为空");
        }

        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("name", aggRuleName));
        // Matches either the model-level rule (entity_id null or empty) or an extended-type rule.
        // Entity-specific copies of a model-level rule are excluded here, so the enable check
        // below is made against the model-level rule.
        filterAgg.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")).or(Filter.equal("is_extended_type", true)));

        List<Map<String, Object>> aggModelList = rs.search(filterAgg, Arrays.asList("is_enable", "rule_engine_id", "is_extended_type"), 1, 0, null);
        if(aggModelList.size() == 0) {
            throw new AppException("所属物模型或实体找不到该聚合规则：" + aggRuleName);
        }

        String isEnable = (String)aggModelList.get(0).get("is_enable");
        Boolean isExtendedType = (Boolean)aggModelList.get(0).get("is_extended_type");
        if (isExtendedType == null) {
            isExtendedType = false;
        }

        // is_enable is stored as the string "1" or "0", so a null or any other value counts as
        // disabled. The message differs because a model-level rule has to be enabled on the thing
        // model, while an extended rule is enabled on itself.
        if(!"1".equals(isEnable)) {
            if (!isExtendedType) {
                throw new AppException("该实体所属模型的聚合规则已被禁用，如需执行请先前往所属物模型启用当前聚合规则");
            } else {
                throw new AppException("该实体的聚合规则已被禁用，如需执行请启用当前聚合规则");
            }
        }


        // If an entity-specific rule with the same name exists, its rule engine is used. Otherwise
        // the rule found above is used, so the result list is never empty at this point.
        Filter filterEntityAgg = Filter.equal("model_id", modelId);
        filterEntityAgg.and(Filter.equal("name", aggRuleName));
        filterEntityAgg.and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> aggEntityModelList = rs.search(filterEntityAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if(aggEntityModelList.size() == 0) {
            aggEntityModelList = aggModelList;
        }

        String ruleEngineId = aggEntityModelList.get(0).get("rule_engine_id").toString();
        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, entityIds);

        return true;
    }

    /**
     * Reverses execute for one entity. It resolves the rule engine the same way but does not check
     * is_enable, so a disabled rule can still be stopped.
     */
    @MethodService(description="中止执行聚合规则")
    public Boolean stopExecute(RecordSet rs, String entityId, String aggRuleName) {
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("物实体id不能为空");
        }

        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        Filter filterAgg = Filter.equal("model_id", modelId);
        filterAgg.and(Filter.equal("name", aggRuleName));
        filterAgg.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")).or(Filter.equal("is_extended_type", true)));

        List<Map<String, Object>> aggModelList = rs.search(filterAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if(aggModelList.size() == 0) {
            throw new AppException("所属物模型或实体找不到该聚合规则：" + aggRuleName);
        }

        Filter filterEntityAgg = Filter.equal("model_id", modelId);
        filterEntityAgg.and(Filter.equal("name", aggRuleName));
        filterEntityAgg.and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> aggEntityModelList = rs.search(filterEntityAgg, Arrays.asList("is_enable", "rule_engine_id"), 1, 0, null);
        if(aggEntityModelList.size() == 0) {
            aggEntityModelList = aggModelList;
        }

        String ruleEngineId = aggEntityModelList.get(0).get("rule_engine_id").toString();
        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", ruleEngineId, entityIds);

        return true;
    }

    /**
     * Returns the rule's easy condition as a JSON string. It returns null when no rule references
     * the given engine id.
     */
    public String getEasyConditionByRuleEngineId(RecordSet rs, String ruleEngineId) {
        List<Map<String, Object>> ruleList = rs.callSuper(AggregationRule.class, "search", Filter.equal("rule_engine_id", ruleEngineId),
            Arrays.asList("condition_easy"), 1, 0, null);

        if (ruleList == null || ruleList.size() == 0) {
            return null;
        }

        return JSONObject.toJSONString(ruleList.get(0).get("condition_easy"));
    }

    /**
     * Regenerates the content of each rule's user program from its stored strategy and condition.
     * Blank arguments are not added to the filter, so with both blank every rule is processed.
     * Rules without a program_id are skipped.
     */
    @MethodService(description="修复数据", name = "fixAggRuleAll", auth = "fixAggRuleAll")
    public String fixAggRuleAll(RecordSet rs, String model_id, String aggregation_rule_id) {
        Filter filter = new Filter();
        if (StringUtils.isNotBlank(model_id)) {
            filter.and(Filter.equal("model_id", model_id));
        }

        if (StringUtils.isNotBlank(aggregation_rule_id)) {
            filter.and(Filter.equal("aggregation_rule_id", aggregation_rule_id));
        }

        List<String> properties = Arrays.asList("model_id", "program_id", "agg_mode", "agg_strategy_sequence", "agg_strategy_struct", "entity_id", "condition_easy");

        List<Map<String, Object>> ruleList = this.searchOrigin(rs, filter, properties, 10000000, 0, null);

        if (ruleList == null || ruleList.size() == 0) {
            return "无聚合规则，修复完成";
        }

        for (Map<String, Object> ruleItem : ruleList) {
            String modelId = ruleItem.get("model_id").toString();
            String programId = (String)ruleItem.get("program_id");
            if (StringUtils.isNotBlank(programId)) {
                String programContent = null;

                String aggMode = ruleItem.get("agg_mode").toString();
                String condition = null;
                // The condition may come back either as a raw string or as a parsed structure. A
                // string is passed through as it is, and a structure is serialised to JSON, so the
                // generators always receive JSON text or null.
                if (ruleItem.get("condition_easy") != null) {
                    if( ruleItem.get("condition_easy") instanceof String) {
                        condition = ruleItem.get("condition_easy").toString();
                    } else {
                        condition = JSONObject.toJSONString(ruleItem.get("condition_easy"));
                    }
                }

                // Any agg_mode other than "sequence" is treated as structured storage.
                if ("sequence".equals(aggMode) ) {
                    List<Map<String, Object>> agg_strategy_sequence = (List)ruleItem.get("agg_strategy_sequence");
                    programContent = this.getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, (String)ruleItem.get("entity_id"));
                } else {
                    List<Map<String, Object>> agg_strategy_struct = (List)ruleItem.get("agg_strategy_struct");
                    programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, (String)ruleItem.get("entity_id"));
                }

                Map<String, Object> programData = new HashMap<>();
                programData.put("content", programContent);

                rs.getMeta().get("iiot_program_user_program").browse(programId).update(programData);
            }
        }

        return "修复完成";
    }

    @MethodService(description="测试条件过滤", name = "testSelectTimeList", auth = "testSelectTimeList")
    public List<Map<String, Object>> testSelectTimeList(RecordSet rs, List<String> entityIds, String aggRuleId, Long startTime, Long endTime) {
        List<Map<String, Object>> ruleList = rs.callSuper(AggregationRule.class, "search", Filter.equal("id", aggRuleId),
            Arrays.asList("condition_easy"), 1, 0, null);

        String condition = JSONObject.toJSONString(ruleList.get(0).get("condition_easy"));
        return (List<Map<String, Object>>)rs.getMeta().get("iiot_tdengine").call("searchTimeList", entityIds, condition, startTime, endTime);
    }

    /**
     * Registers every enabled rule as an in-memory model and returns how many rules were read. Any
     * failure is logged locally and to the key log, and 0 is returned. A failure partway through
     * still returns 0, even if some models were already registered.
     */
    public Integer initAggModels(RecordSet rs) {
        try {
            final List<Map<String, Object>> aggModels = rs.search(Filter.equal("is_enable", "1"),
                Arrays.asList("name","aggregation_rule_id", "condition_complex_flag", "condition_easy", "condition_express", "exec_strategy",
                    "auto_exec", "history_status", "history_database_exec", "is_enable", "program_id", "rule_engine_id", "model_id", "entity_id",
                    "description", "agg_mode", "agg_status", "agg_data_type", "agg_dest_table", "agg_strategy_sequence", "agg_strategy_struct",
                    "dest_store", "is_extended_type"), 100000000, null, "id");

            if (aggModels == null || aggModels.size() == 0) {
                return 0;
            }
            registerAggModelToEngine(rs, aggModels);

            return aggModels.size();
        } catch (Exception e) {
            logger.error("初始化注册聚合模型失败", e);
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.info(logRs, "初始化注册聚合模型失败" + e.getMessage());
        }
        return 0;
    }

    // 注册聚合模型到引擎
    public void registerAggModelToEngine(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values: valuesList) {
            Map<String, Object> temp = new HashMap<>(values);

            String modelId = (String) temp.get("model_id");

            // The parent model is derived from dest_store, so the registered model inherits from
            // the chosen storage model.
            String parent_name = this.getDataModelName(rs, values.get("dest_store"));

            ModelMeta modelMetaByModelId = ModelUtil.getModelById(rs, modelId);
            if (modelMetaByModelId == null) {
                continue;
            }
            String modelNameByModelId = modelMetaByModelId.getName();

            String entityId = (String) temp.get("entity_id");

            String aggregationRuleId = (String) temp.get("aggregation_rule_id");
            String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);

            // The record id is kept in origin_id, because id is replaced with the aggregation
            // model id built from the model, the aggregation_rule_id and the entity. The name is
            // likewise rebuilt from the thing model name and the entity.
            temp.put("origin_id", values.get("id"));
            temp.put("name", AggModelUtil.getAggModelName(modelNameByModelId, (String) temp.get("name"), (String) temp.get("entity_id")));
            temp.put("id", aggModelId);

            ModelMeta modelMeta = AggDataUtil.transMap2ModelMeta(temp);

            // The model is registered as abstract and memory-only, so it has no table of its own.
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);
            modelMeta.setParents(Collections.singletonList(parent_name));
            modelMeta.setAttrs(temp);
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);

            rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);

            rs.getMeta().registerBaseMeta(modelMeta);

            // The destination store is initialised only when dest_store is a non-empty map. The id
            // passed is the aggregation model id, not the rule record id.
            Map<String, Object> destStore = MapUtils.getMap(values, "dest_store");
            if(MapUtils.isNotEmpty(destStore)){
                this.initDestStore(rs,values,destStore,aggModelId);
            }
        }
    }

    public void updateAggModelToEngine(RecordSet rs, Map<String, Object> values) {

        // temp is a copy, so the renaming of id and name below does not change the caller's
        // values.
        Map<String, Object> temp = new HashMap<>(values);
        String modelId = (String) temp.get("model_id");
        // 获取物模型
        ModelMeta modelMetaByModelId = ModelUtil.getModelById(rs, modelId);
        String modelNameByModelId = modelMetaByModelId.getName();
        // The rule's own id is kept as origin_id before id is replaced with the generated
        // aggregate model id.
        temp.put("origin_id", values.get("id"));
        // 给聚合规则生成聚合模型名字
        temp.put("name", AggModelUtil.getAggModelName(modelNameByModelId, (String) temp.get("name"), (String) temp.get("entity_id")));
        // 生成模型id
        String aggModelId = AggModelUtil.getAggModelId(modelId, (String) temp.get("aggregation_rule_id"), (String) temp.get("entity_id"));
        temp.put("id", aggModelId);
        ModelMeta modelMeta = AggDataUtil.transMap2ModelMeta(temp);
        // dest_store is passed as it is. The registered model gets this name as its only parent.
        String parent_name = getDataModelName(rs, values.get("dest_store"));
        // The type and abstract flags are set both before and after setAttrs. The second pair runs
        // last, so it decides the final values if setAttrs changes them.
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);
        modelMeta.setParents(Collections.singletonList(parent_name));
        modelMeta.setAttrs(temp);
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);
        // The App argument is set before registering, and before removing in
        // removeAggModelFromEngine.
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(modelMeta);
        Map<String, Object> destStore = MapUtils.getMap(values, "dest_store");
        // With no dest_store map, the model is registered but no destination store is initialised.
        if (MapUtils.isNotEmpty(destStore)) {
            initDestStore(rs, values, destStore, aggModelId);
        }
    }

    private void initDestStore(RecordSet rs, Map<String, Object> values, Map destStore, String aggModelId) {
        // A built-in source passes true to the init method. For "other", the dialect comes from
        // dest_data_type and false is passed. Unmatched values do nothing.
        if ("tdengine".equals(destStore.get("dest_source"))) {
            initTdEngineDefault(rs, aggModelId, values);
        } else if ("influxdb".equals(destStore.get("dest_source"))) {
            initInfluxDBDefault(rs, aggModelId, values);
        } else if ("mysql".equals(destStore.get("dest_source"))) {
            initMysqlDefault(rs, true, aggModelId, values);
        } else if ("oracle".equals(destStore.get("dest_source"))) {
            initOracleDefault(rs, true, aggModelId, values);
        } else if ("gaussdb".equals(destStore.get("dest_source"))) {
            initGaussdbDefault(rs, true, aggModelId, values);
        }  else if ("postgresql".equals(destStore.get("dest_source"))) {
            initPostgresqlDefault(rs, true, aggModelId, values);
        }  else if ("oceanbase".equals(destStore.get("dest_source"))) {
            initOceanBaseDefault(rs, true, aggModelId, values);
        } else if ("other".equals(destStore.get("dest_source"))) {
            if ("mysql".equals(destStore.get("dest_data_type"))) {
                initMysqlDefault(rs, false, aggModelId, values);
            } else if ("oracle".equals(destStore.get("dest_data_type"))) {
                initOracleDefault(rs, false, aggModelId, values);
            } else if ("gaussdb".equals(destStore.get("dest_data_type"))) {
                initGaussdbDefault(rs, false, aggModelId, values);
            } else if ("postgresql".equals(destStore.get("dest_data_type"))) {
                initPostgresqlDefault(rs, false, aggModelId, values);
            } else if ("oceanbase".equals(destStore.get("dest_data_type"))) {
                initOceanBaseDefault(rs, false, aggModelId, values);
            }
        }
    }

    public void removeAggModelFromEngine(RecordSet rs, Set<String> modelIds) {
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        for (String modelId : modelIds) {
            // Incoming ids are converted to their final ids before removal.
            rs.getMeta().removeBaseMeta(AggDataUtil.transOriginalId2FinalId(modelId));
        }
    }

    /**
     * 查询下拉-本地数据源表格
     */
    @MethodService(description = "查询下拉数据源表格")
    public List<String> searchDestDataSource(RecordSet rs) {
        List<String> result = new ArrayList<>();
        Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
        String url = dbcpProperty.getProperty("url", "");
        // Only the first matching dialect found in the dbcp url is offered. An empty or missing
        // url adds none of them. The time-series option depends on the default store model, and
        // "other" is always last.
        if (url.contains("mysql")) {
            result.add("mysql");
        } else if (url.contains("oracle")) {
            result.add("oracle");
        } else if (url.contains("gaussdb")) {
            result.add("gaussdb");
        } else if (url.contains("oceanBase")) {
            result.add("oceanBase");
        } else if (url.contains("postgresql")) {
            result.add("postgresql");
        }

        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        if (!"time_series_store".equals(storeModelName)) {
            if ("iiot_tdengine".equals(storeModelName)) {
                result.add("tdengine");
            } else if ("iiot_influxdb".equals(storeModelName)) {
                result.add("influxdb");
            }
        }
        result.add("other");

        return result;
    }

    /**
     * 查询其他下拉-第三方数据源表格
     */
    @MethodService(description = "查询其他下拉数据源")
    public List<Map<String, String>> searchOtherDataSource(RecordSet rs) {
        List<Map<String, String>> result = new ArrayList<>();
        // 首先查询当前数据源都支持哪些方言
        Filter filter = Filter.equal("is_delete", false);
        filter.and(Filter.equal("is_delete", false));
        filter.and(Filter.equal("is_time_series_db", false));
        List<Map<String, Object>> dbList = rs.getMeta().get("iiot_db_config").search(filter, Arrays.asList("type"), 1000, 0, "");

        if (CollectionUtils.isNotEmpty(dbList)) {
            List<String> typeList = dbList.stream().map(map -> map.get("type").toString()).collect(Collectors.toList());
            List<Map<String, Object>> dbTypeList = rs.getMeta().get("iiot_db_config_type").search(Filter.in("db_type_value", typeList), Arrays.asList("db_type_key"), 1000, 0, "");

            if (CollectionUtils.isNotEmpty(dbTypeList)) {
                Set<String> typeKeyList = new HashSet<>();
                for (Map<String, Object> map : dbTypeList) {
                    // Duplicate db_type_key values are skipped. The label keeps the key's original
                    // case and the value is lower-cased.
                    if (typeKeyList.contains(map.get("db_type_key").toString())) {
                        continue;
                    }
                    result.add(new HashMap<String, String>() {{
                        put("label", map.get("db_type_key").toString());
                        put("value", map.get("db_type_key").toString().toLowerCase());
                    }});
                    typeKeyList.add(map.get("db_type_key").toString());
                }
            }
        }
        return result;
    }

    /**
     * 添加设备实体ID到该物模型下所有的聚合规则
     */
    public void addEntityIdToAllAggRule(RecordSet rs, List<String> entityIds) {
        for (String entityId : entityIds) {
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            Filter filter = Filter.equal("entity_id", entityId);
            filter.and(Filter.equal("model_id", modelId));
            // This finds the rules for this entity and its model.
            List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("rule_engine_id", "is_enable", "auto_exec"), 1000000, 0, null);
            if (aggRuleList.size() == 0) {
                continue;
            }
            for (Map<String, Object> aggRuleItem : aggRuleList) {
                // Rules that have no rule engine are skipped.
                if (aggRuleItem.get("rule_engine_id") == null) {
                    continue;
                }
                String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();

                // 启动规则引擎
                if (aggRuleItem.get("auto_exec") == null || ((Boolean) aggRuleItem.get("auto_exec"))) {
                    // 规则引擎上下文中没有设备时，则启动规则引擎
                    Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine").call("getRuleContext", ruleEngineId);
                    // The engine is started only when its context lists no entities yet. Either
                    // way, the entity is added to the context afterwards.
                    if (ruleContext != null && ruleContext.containsKey("entityIds")) {
                        List<String> entityIdsByRuleEngine = (List<String>) ruleContext.get("entityIds");
                        if (entityIdsByRuleEngine == null || entityIdsByRuleEngine.size() == 0) {
                            rs.getMeta().get("iiot_ruleengine")
                                    .browse(ruleEngineId)
                                    .call("startUsing", false);
                        }
                    } else {
                        rs.getMeta().get("iiot_ruleengine")
                                .browse(ruleEngineId)
                                .call("startUsing", false);
                    }
                }
                // 将设备添加到规则引擎的entityIds中
                rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, Arrays.asList(entityId));
            }
        }
    }

    /**
     * 从该物模型下所有的聚合规则中移除设备实体ID
     */
    public void removeEntityIdToAllAggRule(RecordSet rs, List<String> entityIds) {
        for (String entityId : entityIds) {
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            Filter filter = Filter.equal("entity_id", entityId);
            filter.and(Filter.equal("model_id", modelId));
            List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("rule_engine_id"), 1000000, 0, null);
            if (aggRuleList.size() == 0) {
                continue;
            }
            for (Map<String, Object> aggRuleItem : aggRuleList) {
                if (aggRuleItem.get("rule_engine_id") == null) {
                    continue;
                }
                String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
                // 将设备从规则引擎的entityIds中删除
                rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", ruleEngineId, Arrays.asList(entityId));
            }
        }
    }

    /**
     * 根据聚合策略生成用户编程脚本
     */
    @MethodService(description = "时序存储-用户编程脚本")
    public String getAggProgramSequence(RecordSet rs, String condition, List<Map<String, Object>> aggStrategy, String modelId, String entityId) {
        // A null or empty strategy list yields an empty script, not a script that stores nothing.
        if (aggStrategy == null || aggStrategy.size() == 0) {
            return "";
        }
        // 获取是否有过滤条件
        Boolean hasCondition = hasEasyCondition(rs, condition);
        // 遍历聚合策略列表，将相同function的放在同个列表
        Map<String, List<String>> propertyIdsMap = new HashMap();
        // Strategies that reference another rule use "ruleId|property". Non-adjacent ones are
        // grouped as ruleId, then function, then properties. Adjacent ones are grouped in
        // adjacentAggPropertiesIdsMap as ruleId, then property, then functions.
        Map<String, Map<String, List<String>>> aggPropertiesIdsMap = new HashMap();

        Map<String, Map<String, List<String>>> adjacentAggPropertiesIdsMap = new HashMap();
        // 存储自定义的function集合
        Map<String, List<String>> customPropertyIdFunction = new HashMap<>();
        for (Map<String, Object> propertyItem : aggStrategy) {
            String type = (String) propertyItem.get("type");
            String propertyId = (String) propertyItem.get("property");
            // 函数
            String function = (String) propertyItem.get("function");
            // 聚合属性名称
            String agg_property_name = (String) propertyItem.get("agg_property_name");
            List<String> propertyIds = new ArrayList<>();
            if ("property".equals(type)) {
                if (AdjacentType.isAdjacentFunction(function)) {
                    //需要考虑相同属性存在不同function
                    List<String> functionList = new ArrayList<>();
                    if (customPropertyIdFunction.containsKey(propertyId)) {
                        functionList = customPropertyIdFunction.get(propertyId);
                    }
                    functionList.add(function);
                    customPropertyIdFunction.put(propertyId, functionList);
                    continue;
                }

                if (propertyIdsMap.containsKey(function)) {
                    propertyIds = propertyIdsMap.get(function);
                }
                propertyIds.add(propertyId);
                propertyIdsMap.put(function, propertyIds);
            } else {
                if (AdjacentType.isAdjacentFunction(function)) {
                    String property = propertyItem.get("property").toString();
                    // Only the first "|" splits the value, so "r1|a|b" gives rule r1 and property
                    // "a|b". A value with no "|" throws AppException.
                    int splitChar = property.indexOf("|");
                    if (splitChar < 0) {
                        throw new AppException(propertyItem.get("property") + "数据不合法");
                    }
                    String aggRuleId = property.substring(0, splitChar);
                    String propertyByAggRule = property.substring(splitChar + 1);
                    Map<String, List<String>> propertyIdFuntionMap = null;
                    if (adjacentAggPropertiesIdsMap.containsKey(aggRuleId)) {
                        propertyIdFuntionMap = adjacentAggPropertiesIdsMap.get(aggRuleId);
                    } else {
                        propertyIdFuntionMap = new HashMap<String, List<String>>();
                    }
                    List<String> functionList = null;
                    if (propertyIdFuntionMap.containsKey(propertyByAggRule)) {
                        functionList = propertyIdFuntionMap.get(propertyByAggRule);
                    } else {
                        functionList = new ArrayList<>();
                    }
                    functionList.add(function);
                    propertyIdFuntionMap.put(propertyByAggRule, functionList);
                    adjacentAggPropertiesIdsMap.put(aggRuleId, propertyIdFuntionMap);
                    continue;
                }
                String property = propertyItem.get("property").toString();
                int splitChar = property.indexOf("|");
                if (splitChar < 0) {
                    throw new AppException(propertyItem.get("property") + "数据不合法");
                }
                String aggRuleId = property.substring(0, splitChar);
                String propertyByAggRule = property.substring(splitChar + 1);
                Map<String, List<String>> functionPropertyIdMap = null;
                if (aggPropertiesIdsMap.containsKey(aggRuleId)) {
                    functionPropertyIdMap = aggPropertiesIdsMap.get(aggRuleId);
                } else {
                    functionPropertyIdMap = new HashMap<String, List<String>>();
                }
                List<String> propertyList = null;
                if (functionPropertyIdMap.containsKey(function)) {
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
        contentBuilder.append("def storeModelName = iiot.rs.getMeta().get(\"time_series_store\").call(\"getDefault_store_model\");\n");
        contentBuilder.append("def entityIds = context.get('entityIds');\n");
        contentBuilder.append("def aggStartTime = context.get('aggStartTime');\n");
        contentBuilder.append("def aggEndTime = context.get('aggEndTime');\n");
        contentBuilder.append("def ruleId = context.get('ruleId');\n");
        contentBuilder.append("def aggDataParams = new HashMap(context);\n");
        contentBuilder.append("List<Map> aggDataList = new ArrayList();\n");
        // 有过滤条件时，获取timeList
        if (hasCondition) {
            contentBuilder.append("def easyCondition = iiot.rs.getMeta().get('iiot_aggregation_rule').call('getEasyConditionByRuleEngineId', ruleId);\n");
            contentBuilder.append("List<Map> timeList = iiot.rs.getMeta().get(storeModelName).call('searchTimeList', entityIds, easyCondition, aggStartTime, aggEndTime);\n");
        }
        if (!customPropertyIdFunction.isEmpty()) {
            contentBuilder.append("def customPropertyIdFunction = " + GroovyUtils.mapToStr(customPropertyIdFunction) + ";\n");
            if (!hasCondition) {
                contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacent\",ruleId,entityIds, customPropertyIdFunction, aggStartTime, aggEndTime);\n");
            } else {
                contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacentTimeList\",ruleId, entityIds, customPropertyIdFunction, aggStartTime, aggEndTime, timeList);\n");
            }
        }

        for (Map.Entry<String, List<String>> entry : propertyIdsMap.entrySet()) {
            // The function name becomes a variable prefix and a store-model method name, for
            // example "avg" gives avgPropertyIds, avgAggData and the call 'avg'. With a condition
            // it calls 'avgByTimeList' instead.
            String function = scriptIdentifier(entry.getKey());
            List<String> propertyIds = entry.getValue();
            String propertyIdsStr = propertyIds.stream().map(bean -> "'" + scriptString(bean) + "'").collect(Collectors.joining(","));
            String finalPropertyIdsStr = "[" + propertyIdsStr + "]";

            String funcPropertyIds = function + "PropertyIds";
            String funcAggResult = function + "AggData";
            contentBuilder.append("def " + funcPropertyIds + " = " + finalPropertyIdsStr + ";\n");
            if (!hasCondition) {
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('" + function + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
            } else {
                String functionByTimeList = function + "ByTimeList";
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('" + functionByTimeList + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime, timeList);\n");
            }


            // aggDataParams is one map shared by every block, so each block overwrites these keys
            // before its own aggDataSequenceFunction call. Keys written by an earlier block stay
            // in the map unless a later block overwrites them.
            contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
            contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
            contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
            contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataSequenceFunction', aggDataParams);\n");
            contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
        }
        // 获取所有聚合规则id的属性function数组
        for (Map.Entry<String, Map<String, List<String>>> entry : aggPropertiesIdsMap.entrySet()) {
            // The rule id goes into generated variable names (agg_<ruleId>_<function>AggData), so
            // it must pass scriptIdentifier. The same checked value is also the one used to build
            // the aggregate model id.
            String aggRuleId = scriptIdentifier(entry.getKey());
            String aggModelId = scriptString(AggModelUtil.getAggModelId(modelId, aggRuleId, entityId));
            Map<String, List<String>> functionPropertyMap = entry.getValue();
            for (Map.Entry<String, List<String>> functionEntry : functionPropertyMap.entrySet()) {
                String function = scriptIdentifier(functionEntry.getKey());
                List<String> propertyList = functionEntry.getValue();
                String propertyIdsStr = propertyList.stream().map(bean -> "'" + scriptString(bean) + "'").collect(Collectors.joining(","));
                String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
                String funcPropertyIds = "agg_" + aggRuleId + "_" + function + "AggPropertyIds";
                String funcAggResult = "agg_" + aggRuleId + "_" + function + "AggData";
                contentBuilder.append("def " + funcPropertyIds + " = " + finalPropertyIdsStr + ";\n");
                // 相邻类函数调用相邻聚合存储
                if (AdjacentType.isAdjacentFunction(function)) {
                    contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", '" + aggModelId + "',ruleId, entityIds, " + finalPropertyIdsStr + ",aggStartTime, aggEndTime);\n");
                } else {
                    // Non-adjacent functions on another rule's aggregate model are called as
                    // iiot.sys.agg_<function>. Their result goes through aggDataSequenceFunction
                    // before it is collected.
                    contentBuilder.append("List<Map> " + funcAggResult + " = iiot.sys.agg_" + function + "('" + aggModelId + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
                    contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
                    contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
                    contentBuilder.append("aggDataParams.put('aggregationRuleId', '" + aggRuleId + "');\n");
                    contentBuilder.append("aggDataParams.put('aggregationModelId', '" + aggModelId + "');\n");
                    contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
                    contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataSequenceFunction', aggDataParams);\n");
                    contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
                }
            }
        }
        // Cross-rule adjacent functions are sent to aggStoreAdjacent in one call that carries the
        // whole nested map.
        if (adjacentAggPropertiesIdsMap.size() > 0) {
            contentBuilder.append("def adjacentAggPropertiesIdsMap = " + GroovyUtils.mapToStr2(adjacentAggPropertiesIdsMap) + ";\n");
            contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", ruleId, entityIds, adjacentAggPropertiesIdsMap, aggStartTime, aggEndTime);\n");
        }
        // Everything collected is stored and returned once, after all function blocks have run.
        contentBuilder.append("iiot.rs.getMeta().get('iiot_ruleengine').call('store', ruleId, aggDataList);\n");
        contentBuilder.append("return aggDataList;\n");
        logger.debug("聚合规则生成的脚本为:\n{}", contentBuilder);
        return contentBuilder.toString();
    }

    /**
     * Checks that a value can be pasted into the generated Groovy as part of a variable or method
     * name. Every character must be a Java identifier part and must not be identifier-ignorable;
     * anything else throws AppException. A null passes through unchanged and would print as "null"
     * wherever it is concatenated.
     */
    private static String scriptIdentifier(String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                throw new AppException(value + "数据不合法");
            }
        }
        return value;
    }

    /**
     * Escapes a value for use inside a single-quoted Groovy string literal. Backslashes are
     * doubled first, so the backslashes added for quotes and newlines are not escaped a second
     * time. A null becomes the bare word null, not a quoted string.
     */
    private static String scriptString(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

	/**
	 * Builds a Groovy script from the strategy entries. Entries are first grouped by source (own
	 * property or another rule's result) and by whether the function is an adjacent-value
	 * function; each group then emits one block of script. Results are collected in aggDataList,
	 * stored through the rule engine and returned.
	 */
	@MethodService(description = "结构化存储-用户编程脚本")
	public String getAggProgramStruct(RecordSet rs, String condition, List<Map<String, Object>> aggStrategy,
			String modelId, String entityId) {
		if (aggStrategy == null || aggStrategy.size() == 0) {
			return "";
		}
		// When a simple condition exists, the script computes timeList before anything uses it,
		// and every later call switches to its time-list variant.
		Boolean hasCondition = hasEasyCondition(rs, condition);
		Map<String, List<String>> propertyIdsMap = new HashMap<>(); // 相邻值之外的属性
		Map<String, List<String>> customPropertyIdFunction = new HashMap<>(); // 相邻值的属性
		Map<String, Map<String, List<String>>> aggPropertiesIdsMap = new HashMap<>(); // 引用其他聚合规则的属性 {aggRuleId:{function:[property]}}
		Map<String, Map<String, List<String>>> adjacentAggPropertiesIdsMap = new HashMap<>(); // 引用其他聚合规则的相邻值属性 {aggRuleId:{property:[function]}}

		for (Map<String, Object> propertyItem : aggStrategy) {
			String type = (String) propertyItem.get("type");
			String propertyId = (String) propertyItem.get("property");
			String function = (String) propertyItem.get("function");
			String agg_property_name = (String) propertyItem.get("agg_property_name");
			// A fresh list is made for every entry but only used when its function has no list
			// yet; otherwise the existing list for that function is extended.
			List<String> propertyIds = new ArrayList<>();
			// 直接引用模型属性
			if ("property".equals(type)) {
				// Adjacent-value functions are grouped by property (property -> functions); all
				// other functions are grouped by function (function -> properties), because each
				// function becomes one store call.
				if (AdjacentType.isAdjacentFunction(function)) {
					List<String> functionList = new ArrayList<>();
					if (customPropertyIdFunction.containsKey(propertyId)) {
						functionList = customPropertyIdFunction.get(propertyId);
					}
					functionList.add(function);
					customPropertyIdFunction.put(propertyId, functionList);
				} else {
					if (propertyIdsMap.containsKey(function)) {
						propertyIds = propertyIdsMap.get(function);
					}
					propertyIds.add(propertyId);
					propertyIdsMap.put(function, propertyIds);
				}
			} else { // 引用其他聚合规则的属性，格式为 aggRuleId|property
				String property = propertyItem.get("property").toString();
				// Only the first "|" separates the rule id from the property. Example: "r1|a|b"
				// gives rule id r1 and property "a|b". Input with no "|" is rejected.
				int splitChar = property.indexOf("|");
				if (splitChar < 0) {
					throw new AppException(propertyItem.get("property") + "数据不合法");
				}
				String aggRuleId = property.substring(0, splitChar);
				String propertyByAggRule = property.substring(splitChar + 1);
				if (AdjacentType.isAdjacentFunction(function)) {
					Map<String, List<String>> propertyIdFunctionMap = null;
					if (adjacentAggPropertiesIdsMap.containsKey(aggRuleId)) {
						propertyIdFunctionMap = adjacentAggPropertiesIdsMap.get(aggRuleId);
					} else {
						propertyIdFunctionMap = new HashMap<>();
					}
					List<String> functionList = null;
					if (propertyIdFunctionMap.containsKey(propertyByAggRule)) {
						functionList = propertyIdFunctionMap.get(propertyByAggRule);
					} else {
						functionList = new ArrayList<>();
					}
					functionList.add(function);
					propertyIdFunctionMap.put(propertyByAggRule, functionList);
					adjacentAggPropertiesIdsMap.put(aggRuleId, propertyIdFunctionMap);
				} else {
					Map<String, List<String>> functionPropertyIdMap = null;
					if (aggPropertiesIdsMap.containsKey(aggRuleId)) {
						functionPropertyIdMap = aggPropertiesIdsMap.get(aggRuleId);
					} else {
						functionPropertyIdMap = new HashMap<>();
					}
					List<String> propertyList = null;
					if (functionPropertyIdMap.containsKey(function)) {
						propertyList = functionPropertyIdMap.get(function);
					} else {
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
		contentBuilder.append("def storeModelName = iiot.rs.getMeta().get(\"time_series_store\").call(\"getDefault_store_model\");\n");
		contentBuilder.append("def entityIds = context.get('entityIds');\n");
		contentBuilder.append("def aggStartTime = context.get('aggStartTime');\n");
		contentBuilder.append("def aggEndTime = context.get('aggEndTime');\n");
		contentBuilder.append("def ruleId = context.get('ruleId');\n");
		contentBuilder.append("List<Map> aggDataList = new ArrayList();\n");
		contentBuilder.append("def aggDataParams = new HashMap(context);\n");
		if (hasCondition) {
			contentBuilder.append("def easyCondition = iiot.rs.getMeta().get('iiot_aggregation_rule').call('getEasyConditionByRuleEngineId', ruleId);\n");
			contentBuilder.append("List<Map> timeList = iiot.rs.getMeta().get(storeModelName).call('searchTimeList', entityIds, easyCondition, aggStartTime, aggEndTime);\n");
		}
		// All adjacent-value properties go in a single call, placed after timeList is defined when
		// a condition exists.
		if (!customPropertyIdFunction.isEmpty()) {
			contentBuilder.append("def customPropertyIdFunction = " + GroovyUtils.mapToStr(customPropertyIdFunction) + ";\n");
			if(!hasCondition) {
				contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacent\",ruleId,entityIds, customPropertyIdFunction, aggStartTime, aggEndTime);\n");
			}else {
				contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacentTimeList\",ruleId, entityIds, customPropertyIdFunction, aggStartTime, aggEndTime, timeList);\n");
			}
		}
		for (Map.Entry<String, List<String>> entry : propertyIdsMap.entrySet()) {
			String function = entry.getKey();
			checkScriptIdentifier(function);
			List<String> propertyIds = entry.getValue();
			String propertyIdsStr = propertyIds.stream().map(bean -> "'" + escapeScriptString(bean) + "'")
					.collect(Collectors.joining(","));
			String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
			// Variable names are built from the function name, so each function gets its own
			// variables; duplicate properties under one function stay in the list.
			String funcPropertyIds = function + "PropertyIds";
			String funcAggResult = function + "AggData";
			contentBuilder.append("def " + funcPropertyIds + " = " + finalPropertyIdsStr + ";\n");
			if(!hasCondition) {
				contentBuilder.append("List<Map> " + funcAggResult
					+ " = iiot.rs.getMeta().get(storeModelName).call('" + function + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
			}else {
				String functionByTimeList = function + "ByTimeList";
				contentBuilder.append("List<Map> " + funcAggResult
				+ " = iiot.rs.getMeta().get(storeModelName).call('"+functionByTimeList+"', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime, timeList);\n");
			}
			// aggDataParams is one shared map. Each block overwrites customPropertyIds, function
			// and aggDataList right before its own call, so these puts must stay ahead of the call
			// they feed.
			contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
			contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
			contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
			contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataStructFunction', aggDataParams);\n");
			contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
		}

		for (Map.Entry<String, Map<String, List<String>>> entry : aggPropertiesIdsMap.entrySet()) {
			String aggRuleId = entry.getKey();
			checkScriptIdentifier(aggRuleId);
			// The model id is escaped because it is placed inside a quoted string literal, while
			// the rule id is checked because it also forms part of variable names.
			String aggModelId = escapeScriptString(AggModelUtil.getAggModelId(modelId, aggRuleId, entityId));
			contentBuilder.append("aggDataParams.put('aggModelId', '" + aggModelId + "');\n");
			Map<String, List<String>> functionPropertyMap = entry.getValue();
			for (Map.Entry<String, List<String>> functionEntry : functionPropertyMap.entrySet()) {
				String function = functionEntry.getKey();
				checkScriptIdentifier(function);
				List<String> propertyList = functionEntry.getValue();
				String propertyIdsStr = propertyList.stream().map(bean -> "'" + escapeScriptString(bean) + "'")
						.collect(Collectors.joining(","));
				String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
				// Names carry both the rule id and the function, so the same function used against
				// two rules does not collide.
				String funcPropertyIds = "agg_" + aggRuleId + "_" + function + "AggPropertyIds";
				String funcAggResult = "agg_" + aggRuleId + "_" + function + "AggData";
				contentBuilder.append("def " + funcPropertyIds + " = " + finalPropertyIdsStr + ";\n");
				contentBuilder.append("List<Map> " + funcAggResult + " = iiot.sys.agg_" + function + "('" + aggModelId
						+ "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
				contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
				contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
				contentBuilder.append("aggDataParams.put('aggregationRuleId', '" + aggRuleId + "');\n");
				contentBuilder.append("aggDataParams.put('aggregationModelId', '" + aggModelId + "');\n");
				contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
				contentBuilder.append(funcAggResult
						+ " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataStructFunction', aggDataParams);\n");
				contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
			}
		}
		// Adjacent values from other rules are handled in one call after all other blocks. This
		// path does not use timeList.
		if (adjacentAggPropertiesIdsMap.size() > 0) {
			contentBuilder.append(
					"def adjacentAggPropertiesIdsMap = " + GroovyUtils.mapToStr2(adjacentAggPropertiesIdsMap) + ";\n");
			contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", ruleId, entityIds, adjacentAggPropertiesIdsMap, aggStartTime, aggEndTime);\n");
		}
		// Storing happens once, after every block has added its results.
		contentBuilder.append("iiot.rs.getMeta().get('iiot_ruleengine').call('store', ruleId, aggDataList);\n");
		contentBuilder.append("return aggDataList;\n");
		logger.debug("聚合规则生成的脚本为:\n{}",contentBuilder);
		return contentBuilder.toString();
	}

	/**
	 * An empty or null store config reports false with no message. tdengine and mysql sources
	 * report success without connecting. For "other", the check is delegated to the model for the
	 * given database type, and its result pair is copied into result and msg. Any other
	 * combination reports unsupported.
	 */
	@MethodService
	public Map<String, Object> testConnection(RecordSet rs, Map<String, Object> destStore) {
		Map<String,Object> result = new HashMap();
		if(destStore==null||destStore.size()==0) {
			result.put("result", Boolean.valueOf(false));
			result.put("msg", null);
			return result;
		}
		if("tdengine".equals(destStore.get("dest_source"))) {
			//连接时序存储引擎
			result.put("result", Boolean.valueOf(true));
			result.put("msg", null);
			return result;
		}
		if("mysql".equals(destStore.get("dest_source"))) {
			result.put("result", Boolean.valueOf(true));
			result.put("msg", null);
			return result;
		}
		if("other".equals(destStore.get("dest_source"))) {
			if("mysql".equals(destStore.get("dest_data_type"))) {
				//连接mysql
				Map<String, Object> connectInfoByStore = this.getMysqlConnectInfo(destStore);
				Tuple resultByMysql = (Tuple)rs.getMeta().get("iiot_mysql_data_model")
				.call("testConnection", connectInfoByStore);
				result.put("result", resultByMysql.getItem1());
				result.put("msg", resultByMysql.getItem2());
				return result;
			}
			
			if("oracle".equals(destStore.get("dest_data_type"))) {
				Map<String, Object> connectInfoByStore = this.getOracleConnectInfo(destStore);
				Tuple resultByOracle = (Tuple)rs.getMeta().get("iiot_oracle_data_model")
				.call("testConnection", connectInfoByStore);
				result.put("result", resultByOracle.getItem1());
				result.put("msg", resultByOracle.getItem2());
				return result;
			}
			if("gaussdb".equals(destStore.get("dest_data_type"))) {
				Map<String, Object> connectInfoByStore = this.getGaussdbConnectInfo(destStore);
				Tuple resultByGaussdb = (Tuple)rs.getMeta().get("iiot_gaussdb_data_model")
				.call("testConnection", connectInfoByStore);
				result.put("result", resultByGaussdb.getItem1());
				result.put("msg", resultByGaussdb.getItem2());
				return result;
			}
			if("postgresql".equals(destStore.get("dest_data_type"))) {
				Map<String, Object> connectInfoByStore = this.getPostgresqlConnectInfo(destStore);
				Tuple resultByGaussdb = (Tuple)rs.getMeta().get("iiot_postgresql_data_model")
				.call("testConnection", connectInfoByStore);
				result.put("result", resultByGaussdb.getItem1());
				result.put("msg", resultByGaussdb.getItem2());
				return result;
			}
			if("oceanbase".equals(destStore.get("dest_data_type"))) {
				Map<String, Object> connectInfoByStore = this.getOceanBaseConnectInfo(destStore);
				Tuple resultByOceanBase = (Tuple)rs.getMeta().get("iiot_oceanbase_data_model")
				.call("testConnection", connectInfoByStore);
				result.put("result", resultByOceanBase.getItem1());
				result.put("msg", resultByOceanBase.getItem2());
				return result;
			}
		}
		result.put("result", Boolean.valueOf(false));
		result.put("msg", "暂不支持该数据源类型测试");
		return result;
	}

	/**
	 * At most 1000 rules matching the model, and optionally the rule and entity, are returned.
	 * Each rule is enriched with its rule engine context and job details.
	 */
	@MethodService(description = "查询聚合执行状态是否正常")
	public List<Map<String, Object>> getAggExecStatus(RecordSet rs, String aggRuleId, String modelId, String entityId) {
		Filter filter = Filter.equal("model_id", modelId);
		if (StringUtils.isNotBlank(aggRuleId)) {
			filter.and(Filter.equal("aggregation_rule_id", aggRuleId));
		}
		if (StringUtils.isNotBlank(entityId)) {
			filter.and(Filter.equal("entity_id", entityId));
		}
		List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", filter, Arrays.asList("name","aggregation_rule_id","rule_engine_id"), 1000, 0, null);
		rs.getMeta().get("redis_utils");
		// 获取每个规则对应规则引擎的上下文，如开始时间、结束时间、执行的业务实体，以及任务详情
		for (Map<String, Object> aggRuleItem : aggRuleList) {
			// Rules without a rule engine id have no context or job to look up, so they are
			// returned as searched.
			if(aggRuleItem.get("rule_engine_id")==null||StringUtils.isBlank(aggRuleItem.get("rule_engine_id").toString())) {
				continue;
			}
			String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
			//查询该rule_engine_id的上下文参数
			Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine" )
					.call("getRuleContext", ruleEngineId);
			// Context keys are copied as they are, which can replace same-named fields. The
			// millisecond times are then also added in readable form.
			aggRuleItem.putAll(ruleContext);
			if (ruleContext.containsKey("aggStartTime")) {
				aggRuleItem.put("start_time", DateUtil.formatDateMilliSecond((Long) ruleContext.get("aggStartTime")));
			}
			if (ruleContext.containsKey("aggEndTime")) {
				aggRuleItem.put("end_time", DateUtil.formatDateMilliSecond((Long) ruleContext.get("aggEndTime")));
			}
			if (ruleContext.containsKey("entityIds")) {
				aggRuleItem.put("entity_ids_context", ruleContext.get("entityIds"));
			}
			String jobName = AggregationConstant.RULE_ENGINE_APP_NAME + ":" + ruleEngineId;
			Map<String,Object> jobDetail = (Map<String,Object>)rs.getMeta().get("iiot_task_info" )
					.call("getJobDetail", jobName);
			aggRuleItem.put("job_detail", jobDetail);
		}
		return aggRuleList;
	}

	// 脚本中作为标识符使用的名称
	private static void checkScriptIdentifier(String value) {
		if (value == null || value.isEmpty() || !value.chars()
				.allMatch(c -> Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c))) {
			throw new AppException(value + "数据不合法");
		}
	}

	// 脚本中单引号字符串的内容
	private static String escapeScriptString(String value) {
		// Backslashes are doubled first; if quotes were escaped first, the backslash added before
		// each quote would itself be doubled. Example: a'b becomes a\'b, and a\b becomes a\\b. A
		// null value turns into the text null instead of throwing.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	// 规则引擎程序参数
	private List<Map<String, Object>> getRuleEngineProgramParams(List<String> programIds) {
		List<Map<String, Object>> result = new ArrayList();
		for (String programId : programIds) {
			Map<String, Object> programMap = new HashMap();
			programMap.put("value", programId);
			result.add(programMap);
		}
		return result;
	}

	// 组装生成新的聚合规则中的program
	private Map<String, Object> getAddProgram(RecordSet rs, Map<String, Object> valueItem, String modelId, String entityId) {
		String aggMode = valueItem.get("agg_mode").toString();
		String programContent = null;
		String condition = null;
		// A condition that is not already a string is serialized to JSON text before use.
		if(valueItem.get("condition_easy")!=null){
			if(valueItem.get("condition_easy") instanceof String){
				condition = valueItem.get("condition_easy").toString();
			}else{
				condition = JSONObject.toJSONString(valueItem.get("condition_easy"));
			}
		}

		if ("sequence".equals(aggMode)) {
			List<Map<String, Object>> agg_strategy_sequence = (List) valueItem.get("agg_strategy_sequence");
			programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, entityId);
		} else {
			List<Map<String, Object>> agg_strategy_struct = (List) valueItem.get("agg_strategy_struct");
			programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, entityId);
		}
		// An empty strategy list makes the script builders return an empty string, so a minimal
		// script is stored instead so the program still has content.
		if (StringUtils.isBlank(programContent)) {
			programContent = "1";
		}
		Map<String, Object> programMap = new HashMap();
		programMap.put("source", "aggregation");
		programMap.put("content", programContent);
		programMap.put("name", "aggregation_" + valueItem.get("name"));
		String programId = getProgramId(valueItem);
		// The remainder of hashCode by 9 lies in -8..8, so the absolute value is a queue number
		// 0..8. Example: a hash of -20 gives -2, so the queue is 2. The same program id always
		// maps to the same queue.
		int queue = Math.abs(programId.hashCode() % 9);
		programMap.put("id", programId);
		programMap.put("queue", Integer.valueOf(queue));
		return programMap;
	}

	/**
	 * Updates the program if its id already exists, otherwise creates it, so repeated saves do not
	 * duplicate it.
	 */
	private String addProgram(RecordSet rs, Map<String, Object> valueItem, String modelId, String entityId) {
		Map<String, Object> programMap = getAddProgram(rs, valueItem, modelId, entityId);
		String programId = programMap.get("id").toString();

		List<Map<String, Object>> programList = rs
				.getMeta().get("iiot_program_user_program")
				.search(Filter.equal("id", programId),
						Arrays.asList("*"), 1, 0, null);

		// 修改规则引擎program
		if (programList != null && programList.size() > 0) {
			rs.getMeta().get("iiot_program_user_program")
					.browse(programId).update(programMap);
		} else {
			rs.getMeta().get("iiot_program_user_program").create(programMap);
		}
		return programId;
	}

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
        ruleEngineMap.put("is_enable", "1");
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
        connectInfo.put("db_name", database);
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
        connectInfo.put("url", url.replace("/" + database, ""));
        connectInfo.put("db_name", database);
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

    /**
     * Builds the MySQL connection map from the dest_mysql_* fields. In "ip" mode it returns
     * username, password, ip, port and database; in any other mode, including a missing connect
     * type, it returns only url and the credentials.
     */
    private Map<String, Object> getMysqlConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_mysql_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_mysql_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_mysql_password"));
        if ("ip".equals(connectType)) {
            String destMysqlIpPort = MapUtils.getString(destStore, "dest_mysql_ip_port");
            if (StringUtils.isBlank(destMysqlIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            // split(":") drops trailing empty tokens, so "host:" yields one token and is rejected
            // here, while "host:1:2" yields three and is also rejected; only exactly one colon
            // passes.
            String[] tokenArray = destMysqlIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                // Any non-numeric port, including an empty string, ends up in the catch below. The
                // parsed value is not range-checked here, so a negative or very large number is
                // accepted.
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            // The raw "IP:PORT" text is kept next to its parsed parts, so callers can use either
            // form.
            connectInfo.put("ip_port", destMysqlIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_mysql_database"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_mysql_url"));
        }
        return connectInfo;
    }

    /**
     * Same shape as the MySQL variant, except that in "ip" mode the database entry is taken from
     * the Oracle SID field.
     */
    private Map<String, Object> getOracleConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_oracle_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_oracle_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_oracle_password"));
        if ("ip".equals(connectType)) {
            String destOracleIpPort = MapUtils.getString(destStore, "dest_oracle_ip_port");
            if (StringUtils.isBlank(destOracleIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            String[] tokenArray = destOracleIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            connectInfo.put("ip_port", destOracleIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_oracle_sid"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_oracle_url"));
        }
        return connectInfo;
    }

    /**
     * In "ip" mode this also returns schema_name. The ip_port value is read with a direct String
     * cast, so a non-string value there throws ClassCastException instead of being converted.
     */
    private Map<String, Object> getGaussdbConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_gaussdb_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_gaussdb_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_gaussdb_password"));
        if ("ip".equals(connectType)) {
            String destGaussDbIpPort = (String)destStore.get("dest_gaussdb_ip_port");
            if (StringUtils.isBlank(destGaussDbIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            String[] tokenArray = destGaussDbIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            connectInfo.put("ip_port", destGaussDbIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_gaussdb_database"));
            connectInfo.put("schema_name", MapUtils.getString(destStore, "dest_gaussdb_schema"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_gaussdb_url"));
        }
        return connectInfo;
    }

    /**
     * Same as the GaussDB variant, with schema_name read from the PostgreSQL schema field.
     */
    private Map<String, Object> getPostgresqlConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_postgresql_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_postgresql_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_postgresql_password"));
        if ("ip".equals(connectType)) {
            String destPostgresqlIpPort = MapUtils.getString(destStore, "dest_postgresql_ip_port");
            if (StringUtils.isBlank(destPostgresqlIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            String[] tokenArray = destPostgresqlIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            connectInfo.put("ip_port", destPostgresqlIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_postgresql_database"));
            connectInfo.put("schema_name", MapUtils.getString(destStore, "dest_postgresql_schema"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_postgresql_url"));
        }
        return connectInfo;
    }

    /**
     * Same shape as the MySQL variant, built from the dest_oceanbase_* fields.
     */
    private Map<String, Object> getOceanBaseConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_oceanbase_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_oceanbase_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_oceanbase_password"));
        if ("ip".equals(connectType)) {
            String destOceanBaseIpPort = MapUtils.getString(destStore, "dest_oceanbase_ip_port");
            if (StringUtils.isBlank(destOceanBaseIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            String[] tokenArray = destOceanBaseIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            connectInfo.put("ip_port", destOceanBaseIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_oceanbase_database"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_oceanbase_url"));
        }
        return connectInfo;
    }

    /**
     * The program id is "aggregation_" followed by whatever AggModelUtil derives from the model
     * id, the rule id and the entity id, so all three should be set before this is called.
     */
    private String getProgramId(Map<String, Object> aggRuleData) {
        String modelId = (String)aggRuleData.get("model_id");
        String aggregationRuleId = (String)aggRuleData.get("aggregation_rule_id");
        String entityId = (String)aggRuleData.get("entity_id");
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
        return "aggregation_" + aggModelId;
    }

    /**
     * Returns a map from column name to storage type. Every table gets an exec_time DateTime
     * column, added after the mode-specific columns. Any agg_mode other than "sequence" is treated
     * as struct.
     */
    private Map<String, Object> getCreateTableData(RecordSet rs, Map<String, Object> values) {
        String aggMode = (String)values.get("agg_mode");
        Map<String, Object> result = null;
        if ("sequence".equals(aggMode)) {
            List<Map<String, Object>> aggStrategySequence = (List<Map<String, Object>>)values.get("agg_strategy_sequence");
            String agg_data_type = (String)values.get("agg_data_type");
            Boolean agg_status = (Boolean)values.get("agg_status");
            // A rule saved without agg_status is treated as not aggregating status, so no duration
            // column is added.
            if (agg_status == null) {
                agg_status = false;
            }
            result = getSequenceCreateTable(rs, agg_status, agg_data_type, aggStrategySequence);
        }else {
            List<Map<String, Object>> aggStrategyStruct = (List<Map<String, Object>>)values.get("agg_strategy_struct");
            String agg_data_type = (String)values.get("agg_data_type");
            result = getStructCreateTable(rs, aggStrategyStruct);
        }

        // This is added even when the strategy list is empty, so the smallest possible table still
        // has exec_time.
        result.put("exec_time", "DateTime");
        return result;
    }

    /**
     * With no strategies it returns an empty map, which leaves only the exec_time column.
     * Otherwise it adds one value column plus start_time and end_time, and duration when aggStatus
     * is true.
     */
    private Map<String, Object> getSequenceCreateTable(RecordSet rs, Boolean aggStatus, String aggDataType, List<Map<String, Object>> aggStrategySequence) {
        if (aggStrategySequence == null || aggStrategySequence.size() == 0) {
            return new HashMap<>();
        }
        // A null or unrecognised aggDataType counts as numeric here.
        Boolean isNumberType = true;
        List<String> notNumberTypes = Arrays.asList("String", "Boolean", "DateTime", "JSON");
        if (notNumberTypes.indexOf(aggDataType) > -1) {
            isNumberType = false;
        }

        Boolean hasCountFunction = false;
        Boolean hasOtherFunction = false;
        // This only records whether count/discount and other functions appear; no per-item column
        // is produced in sequence mode.
        for (Map<String, Object> item : aggStrategySequence) {
            String type = (String)item.get("type");
            String propertyId = (String)item.get("property");//属性ID
            String function = (String)item.get("function");
            String agg_property_name = (String)item.get("agg_property_name");
            String tableField = null;
            if ("count".equals(function) || "discount".equals(function)) {
                hasCountFunction = true; 
            } else {
                hasOtherFunction = true;
            }
        }

        Map<String, Object> result = new HashMap<>();
        String dataType = getStoreTableFieldType(aggDataType);
        // For example, a String source whose only functions are count or discount stores its value
        // as Double. Once any other function appears, the mapped source type is kept.
        if (!isNumberType && hasCountFunction && !hasOtherFunction) {
            dataType = "Double";//只有次数或离散度时，存储统一使用Double
        }
        result.put("value", dataType);
        result.put("start_time", "DateTime");
        result.put("end_time", "DateTime");
        if (aggStatus) {
            result.put("duration", "Integer");
        }
        return result;
    }

    /**
     * Maps a source data type to the column type. Integer, Long and Double become Double; JSON and
     * DateTime become String; any other value, null included, is returned unchanged.
     */
    private String getStoreTableFieldType(String dataType) {
        if ("Integer".equals(dataType) || "Long".equals(dataType) || "Double".equals(dataType)) {
            return "Double";
        }
        if ("JSON".equals(dataType) || "DateTime".equals(dataType)) {
            return "String";
        }
        return dataType;
    }

    /**
     * Each strategy becomes its own column, named after the property and the function.
     */
    private Map<String, Object> getStructCreateTable(RecordSet rs, List<Map<String, Object>> aggStrategySequence) {
        if (aggStrategySequence == null || aggStrategySequence.size() == 0) {
            return new HashMap<>();
        }

        Map<String, Object> result = new HashMap<>();
        result.put("start_time", "DateTime");
        result.put("end_time", "DateTime");
        for (Map<String, Object> item : aggStrategySequence) {
            String type = (String)item.get("type");
            String propertyId = (String)item.get("property");//属性ID
            String function = (String)item.get("function");
            String agg_property_name = (String)item.get("agg_property_name");
            String tableField = null;
            if ("property".equals(type)) {
                // For example, property "temp" with function "avg" gives the column "temp_avg".
                tableField = propertyId + "_" + function;
            } else {
                // Only the first "|" is replaced, so "a|b|c" with "max" gives "a_b|c_max". A null
                // property id throws NullPointerException here.
                tableField = propertyId.replaceFirst("\\|", "_")+ "_" + function;
            }

            String dataTypeByStruct = (String)item.get("struct_data_type");
            // The struct data type takes precedence over data_type. If both are missing,
            // toString() throws NullPointerException.
            if (StringUtils.isBlank(dataTypeByStruct)) {
                dataTypeByStruct = item.get("data_type").toString();
            }
            String dataType = getStoreTableFieldType(dataTypeByStruct);
            // These functions always produce Double columns, whatever the source type is.
            if ("count".equals(function) || "discount".equals(function) || "adjacentDiffRate".equals(function)) {
                result.put(tableField, "Double");//统一转为 Double 存储
            } else {
                result.put(tableField, dataType);
            }
        }

        return result;
    }

    /**
     * The result is "executing" only when the rule engine id is set and its context lists the
     * current entity; in every other case it is "stop".
     */
    private String getExecuteStatus(RecordSet rs, String currEntityId, Map<String, Object> aggRuleData) {
        //规则引擎上下文中包含当前物实体时返回执行中
        String ruleEngineId = (String)aggRuleData.get("rule_engine_id");
        if (StringUtils.isBlank(ruleEngineId)) {
            return "stop";
        }
        // This asks the iiot_ruleengine model for the context through a meta call. A null context
        // would throw on the next line.
        Map<String, Object> ruleContext = (Map<String, Object>)rs.getMeta().get("iiot_ruleengine").call("getRuleContext", ruleEngineId);
        List<String> entityIds = (List<String>)ruleContext.get("entityIds");
        if (entityIds == null || entityIds.size() == 0) {
            return "stop";
        } 
        if (entityIds.indexOf(currEntityId) < 0) {
            return "stop";
        }
        return "executing";
    }

    /**
     * 检查是否存在相同名称/相同规则ID的规则
     * 1、扩展类型聚合，同时检查物模型和物实体下的相同名称/相同规则ID
     * 2、非扩展类型 相同名称/相同规则ID 不能出现在同一个物模型中
     * @param rs
     * @param id
     * @param modelId
     * @param name
     * @param aggRuleId
     * @param entityId
     * @param isExtendedType 是否在物实体扩展项中使用
     */
    private void checkNameAndRuleId(RecordSet rs, String id, String modelId, String name, String aggRuleId, String entityId, Boolean isExtendedType) {
        if (StringUtils.isBlank(name)) {
            return;
        }
        if (StringUtils.isBlank(aggRuleId)) {
            return;
        }
        // When the rule is not extended and has an entity id, no check is run at all.
        if (!isExtendedType) {
            if (StringUtils.isBlank(entityId)) {//物实体中创建的不检查
                checkModelNameAndRuleId(rs, id, modelId, name, aggRuleId);
            }
            return;
        }
        //校验是否存在相同物模型实体下相同名称/相同规则ID的规则
        checkModelNameAndRuleId(rs, id, modelId, name, aggRuleId);
        //校验是否存在相同物实体下相同名称/相同规则ID的规则
        checkEntityNameAndRuleId(rs, id, modelId, name, aggRuleId, entityId);
    }

    /**
     * 检查是否存在相同物模型实体下相同名称/相同规则ID的规则
     * @param rs
     * @param id
     * @param modelId
     * @param name
     * @param aggRuleId
     */
    private void checkModelNameAndRuleId(RecordSet rs, String id, String modelId, String name, String aggRuleId) {
        if (StringUtils.isBlank(name)) {
            return;
        }
        if (StringUtils.isBlank(aggRuleId)) {
            return;
        }

        // This matches rules in the same model whose name or rule id equals the given one.
        Filter filter = Filter.equal("model_id", modelId);
        Filter filterName = Filter.equal("name", name);
        filterName.or(Filter.equal("aggregation_rule_id", aggRuleId));
        filter.and(filterName);
        // Only the first 1000 matches are examined, so any duplicate beyond that limit is not
        // reported.
        List<Map<String, Object>> aggRuleList = this.searchOrigin(rs, filter, Arrays.asList("name", "aggregation_rule_id", "is_extended_type", "entity_id"), 1000, 0, null);
        if (aggRuleList == null || aggRuleList.size() == 0) {
            return;
        }

        for (Map<String, Object> aggItem : aggRuleList) {
            // The record with the same id is skipped so that updating a rule does not clash with
            // itself. With a blank id, as on create, every match counts.
            if (StringUtils.isBlank(id) || !id.equals(aggItem.get("id"))) {
                Boolean isExtendedType = (Boolean)aggItem.get("is_extended_type");
                String entityId = (String)aggItem.get("entity_id");
                // Rules created from an entity's extension items report the entity id in the
                // error, so the user can find the clashing rule. The name is checked before the
                // rule id.
                if (isExtendedType != null && isExtendedType && !StringUtils.isBlank(entityId)) {//扩展项创建的
                    if (name.equals(aggItem.get("name"))) {
                        throw new AppException("聚合规则名称："+ name + "在物实体【"+ entityId +"】的聚合规则中已存在,请修改后重试");
                    }
                    if (aggRuleId.equals(aggItem.get("aggregation_rule_id"))) {
                        throw new AppException("聚合规则id："+ aggRuleId + "在物实体【"+ entityId +"】的聚合规则中已存在,请修改后重试");
                    }
                } else {
                    if (name.equals(aggItem.get("name"))) {
                        throw new AppException("聚合规则名称：【"+ name + "】在当前所属物模型已存在,请修改后重试");
                    }
                    if (aggRuleId.equals(aggItem.get("aggregation_rule_id"))) {
                        throw new AppException("聚合规则id：【"+ aggRuleId + "】在当前所属物模型已存在,请修改后重试");
                    }
                }
            }
        }
    }

    /**
     * 同一个物实体，规则名称和规则id不能重复
     * @param rs
     * @param id
     * @param modelId
     * @param name
     * @param aggRuleId
     * @param entityId
     */
    private void checkEntityNameAndRuleId(RecordSet rs, String id, String modelId, String name, String aggRuleId, String entityId) {
        // A blank name or rule id skips the whole check, so such records are never tested for
        // duplicates.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(aggRuleId)) return;

        Filter filter = Filter.equal("model_id", modelId);
        filter.and(Filter.equal("entity_id", entityId));
        //只查询扩展类型的规则
        filter.and(Filter.equal("is_extended_type", true));
        Filter filterName = Filter.equal("name", name);
        // This matches rows where the name or the rule id collides, so one query finds both kinds
        // of duplicate.
        filterName.or(Filter.equal("aggregation_rule_id", aggRuleId));
        filter.and(filterName);
        // Only the first 1000 matching rows are examined.
        List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("name", "aggregation_rule_id", "is_extended_type", "entity_id"), 1000, 0, null);
        if (aggRuleList == null || aggRuleList.size() == 0) return;
        for (Map<String, Object> aggItem:aggRuleList){
            //自己
            if (StringUtils.isBlank(id)==false&&id.equals(aggItem.get("id"))) continue;

            Boolean isExtendedType = (Boolean)aggItem.get("is_extended_type");
            String entityIdByAgg = (String)aggItem.get("entity_id");
            //如果是扩展类型,不可创建同名或规则id的聚合规则
            if (isExtendedType!=null&&isExtendedType&&StringUtils.isBlank(entityId)==false){
                if (name.equals(aggItem.get("name"))){
                    throw new AppException("聚合规则名称："+name+"在物实体【"+entityIdByAgg+"】的聚合规则中已存在,请修改后重试");
                }
                if (aggRuleId.equals(aggItem.get("aggregation_rule_id"))){
                    throw new AppException("聚合规则id："+aggRuleId+"在物实体【"+entityIdByAgg+"】的聚合规则中已存在,请修改后重试");
                }
                continue;
            }

            //如果当前实体规则不是 扩展规则 只需验证当前物实体下,包括创建同名或规则id的规则
            if (name.equals(aggItem.get("name"))){
                throw new AppException("聚合规则名称：【"+name+"】在当前设备所属物模型已存在,请修改后重试");
            }
            if (aggRuleId.equals(aggItem.get("aggregation_rule_id"))){
                throw new AppException("聚合规则id：【"+aggRuleId+"】在当前设备所属物模型已存在,请修改后重试");
            }
        }
    }


    /**
     * 获取当前模型下所有可用的实体id
     * @param rs
     * @param modelId
     * @param entityId
     * @param aggRuleId
     * @return
     */
    public List<String> getEnableEntityId(RecordSet rs, String modelId, String entityId, String aggRuleId){
        Filter filterEntity = Filter.equal("model_id",modelId);
        if (StringUtils.isNotBlank(entityId))
            filterEntity.and(Filter.equal("id", entityId));

        filterEntity.and(Filter.equal("is_enable", "1"));
        List<Map<String, Object>> entityList =  rs.getMeta().get("iiot_thing_entity").search(filterEntity, Arrays.asList("id"), 1000000, 0, null);
        if (entityList==null||entityList.size()==0) return new ArrayList<>();

        List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString())
                .collect(Collectors.toList());

        if (StringUtils.isBlank(entityId)){
            // This runs only when entityId is blank; a given entityId is returned when it is
            // enabled, even if it already has this rule.
            Filter aggRuleFilter = Filter.equal("model_id",modelId);
            aggRuleFilter.and(Filter.equal("aggregation_rule_id",aggRuleId));
            aggRuleFilter.and(Filter.in("entity_id",entityIds));
            // With a blank entityId, this drops enabled entities of the model that already carry
            // this aggregation_rule_id, so the result holds only entities still free for it. The
            // search limit is the entity count, so at most one row per entity is expected.
            List<Map<String, Object>> aggEntityIdList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", aggRuleFilter, Arrays.asList("entity_id"), entityIds.size(), 0, null);
            if (aggEntityIdList.size()>0){
                List<String> entityIdsByAgg = aggEntityIdList.stream().map(bean -> bean.get("entity_id").toString())
                        .collect(Collectors.toList());
                // indexOf is linear per element, so this step grows with entities times existing
                // rules.
                entityIds = entityIds.stream().filter(bean -> entityIdsByAgg.indexOf(bean) < 0).collect(Collectors.toList());
            }
        }
        return entityIds;
    }

    /**
     * 判断condition是不是一个简易规则
     * @param rs
     * @param condition
     * @return
     */
    public Boolean hasEasyCondition(RecordSet rs, Object condition){
        if (condition==null || StringUtils.isBlank(condition.toString())) return false;
        String conditionStr = null;
        if (condition instanceof String){
            conditionStr = condition.toString();
        }else {
            // Non-string conditions are serialized to JSON so Filter.parse can read them.
            conditionStr = JSONObject.toJSONString(condition);
        }

        Filter filter = Filter.parse(conditionStr);
        // An empty filter is not easy. Any filter with more than one top-level item counts as
        // easy, and its items are not inspected.
        if (filter.size() == 0) return false;
        if (filter.size() != 1) {
            return true;
        }
        for (Object filterOp : filter) {
            Filter.FilterOp filterOpTemp = (Filter.FilterOp)filterOp;
            Object value = filterOpTemp.getValue();
            // The op value is round-tripped through JSON so that any value shape maps onto
            // ConditionCustom.
            ConditionCustom conditionCustom = JSONObject.parseObject(JSONObject.toJSONString(value), ConditionCustom.class);
            //有一个不是简易规则
            if (StringUtils.isBlank(conditionCustom.property_id)) return false;
            // At least one side needs both a symbol and a value; for example, only left_symbol
            // with lvalue is enough.
            if ((StringUtils.isBlank(conditionCustom.left_symbol) || StringUtils.isBlank(conditionCustom.lvalue)) && (StringUtils.isBlank(conditionCustom.right_symbol) || StringUtils.isBlank(conditionCustom.rvalue))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 修改时更新历史数据执行状态
     * @param rs
     * @param newValues
     * @param oldAggRule
     */
    private void updateHistoryDatabaseExec(RecordSet rs, Map<String, Object> newValues, Map<String, Object> oldAggRule){
        // Updates without history_database_exec leave the history state alone.
        if (newValues.get("history_database_exec")==null) return;
        Boolean historyDatabaseExecNew = (Boolean) newValues.get("history_database_exec");
        // A missing old value counts as not executing, so the first true value starts execution.
        Boolean historyDatabaseExecOld =  (Boolean) oldAggRule.get("history_database_exec");
        if (historyDatabaseExecOld == null){
            historyDatabaseExecOld = false;
        }
        //更新时规则变为执行状态
        if (historyDatabaseExecNew && !historyDatabaseExecOld) {
            newValues.put("history_status", "executing");
            Map<String, Object> args = new HashMap<>();
            // The task arguments come from newValues only, so they are null for fields the update
            // does not carry.
            args.put("modelId", newValues.get("model_id"));
            args.put("aggRuleId", newValues.get("aggregation_rule_id"));
            args.put("entityId", newValues.get("entity_id"));
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_aggregation_rule", "execHistoryData1", null, args);
        } else if (!historyDatabaseExecNew && historyDatabaseExecOld) {
            //更新前是执行状态变为停止状态
            rs.call("stopExecHistory",rs.getId());
            newValues.put("history_status", "stop");
        }
    }


    /**
     * 当前规则被删除，如果没有其他规则是写这张表则删除目标表
     * @param rs
     * @param aggItem
     * @param deleteIds
     * @param aggModelId
     */
    private void dropDestTable(RecordSet rs, Map<String, Object> aggItem, List<String> deleteIds, String aggModelId){
        try {
            String destTable = (String)aggItem.get("agg_dest_table");
            if (StringUtils.isBlank(destTable)) return;
            // The deleted ids are excluded so that rules removed in the same batch do not keep the
            // table alive.
            Filter filterDestTable = Filter.notIn("id", deleteIds);
            filterDestTable.and(Filter.equal("agg_dest_table", destTable));
            Long countSize = (Long) rs.callSuper(AggregationRule.class, "count", filterDestTable);
            // The table is dropped only when no remaining rule writes to it.
            if (countSize!=0) return;
            ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
            if (modelMeta == null) return;
            Map<String, Object> dest_store = (Map<String, Object>)modelMeta.getAttr("dest_store");
            if (MapUtils.isEmpty(dest_store)) return;
            // The data model that owns the table is resolved from the model's dest_store map.
            String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
            rs.getMeta().get(dataModelName).call("dropTable", aggModelId);
        }catch (Exception e){
            logger.error("聚合规则删除， 删除目标表时发生异常，aggModelId:{}, deleteIds:{}", aggModelId, deleteIds, e);
        }
    }

    /**
     * 聚合计算规则 触发依赖关系处理，获取父级模型，并加入当前模型
     * @param rs
     * @param filter
     */
    private void transferFilterModelId(RecordSet rs, Filter filter) {
        if (filter == null) {
            return;
        }
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp)filterOp;
            String field = (String) child.field;
            // Each model_id term is widened to the model plus its parent models and turned into an
            // in filter, so rules defined on ancestors also match.
            if ("model_id".equals(field)) {
                Object modelIdValue = child.value;
                List<String> parentModelIds = new ArrayList<>();
                if (modelIdValue instanceof String) {
                    //获取当前模型的上级模型id
                    parentModelIds = ModelUtil.getParentIds(rs, child.getValue().toString());
                    // The list returned by getParentIds is modified in place here.
                    parentModelIds.add(child.getValue().toString());
                }else {
                    List<String> modelIds = (List<String>)modelIdValue;
                    for (String modelId : modelIds) {
                        List<String> parentIds = ModelUtil.getParentIds(rs, modelId);
                        if (CollectionUtils.isNotEmpty(parentIds)) {
                            parentModelIds.addAll(parentIds);
                        }
                        parentModelIds.add(modelId);
                    }
                    // Duplicates from shared ancestors are removed. The single-string branch does
                    // not deduplicate.
                    parentModelIds = parentModelIds.stream().distinct().collect(Collectors.toList());
                }
                child.setValue(parentModelIds);
                child.setOp("in");
            }
        }
    }



}
