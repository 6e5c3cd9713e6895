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
    static Property agg_data_type;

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
        return (List<Map<String, Object>>) rs.callSuper(null, "search", new Object[]{filter, properties, limit, offset, order});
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
        RecordSet rsResult = (RecordSet) rs.callSuper(AggregationRule.class, "create", new Object[]{valuesList});
        rsResult.getMeta().flush();
        rsResult.getMeta().commit();
        // The second loop runs only after the rows are committed, so the history task and the
        // rule-engine setup can look the rule up by aggregation_rule_id.
        RecordSet task= rs.getMeta().get("iiot_task_scheduler");
        for (Map<String, Object> valueItem : valuesList) {
            // The history backfill is queued only when history_database_exec is explicitly true.
            // An absent or null value skips it.
            if(valueItem.containsKey("history_database_exec") && valueItem.get("history_database_exec") != null
                    && (Boolean) valueItem.get("history_database_exec")){
                Map<String,Object> args = new HashMap<>();
                args.put("modelId",valueItem.get("model_id"));
                args.put("aggRuleId",valueItem.get("aggregation_rule_id"));
                args.put("entityId",valueItem.get("entity_id"));
                task.call("realTimeTaskWithArgs",new Object[]{"iiot_aggregation_rule","execHistoryData1",null,args});
            }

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
                rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds",new Object[]{ruleEngineIdNew,entityIds});
            }
        }

        RecordSet redis = rs.getMeta().get("redis_utils");
        // One message announces all created ids, comma-joined, for example "add|11,12". It is
        // published after everything above succeeds.
        String idStr = StringUtils.join(rsResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", new Object[]{"iiot:queue:data:agg_rule", message});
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
            List<Map<String, Object>> aggDataByEntityId = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", new Object[]{filter, finalProperties, 100000, 0, order});
            List<String> aggRuleIdsByEntity = aggDataByEntityId.stream().map(bean -> (String) bean.get("aggregation_rule_id")).collect(Collectors.toList());
            // The second pass drops the entity condition, so it returns the model-level rules.
            // Rules already found for the entity are then excluded by aggregation_rule_id, so a
            // rule overridden per entity appears once, in its entity-specific form.
            Filter filterModel = transferFilterEntityId(filter);
            if(aggRuleIdsByEntity.size() > 0){
                filterModel.and(Filter.notIn("aggregation_rule_id",aggRuleIdsByEntity));
            }

            //集合两方数据
            List<Map<String, Object>> aggDataByModel = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", new Object[]{filterModel, finalProperties, 100000, 0, order});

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
            // Without an entity condition, the caller's limit and offset are not passed on. The
            // fetch uses a fixed 100000 and 0.
            aggRuleList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", new Object[]{filter, finalProperties, 100000, 0, order});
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



}
