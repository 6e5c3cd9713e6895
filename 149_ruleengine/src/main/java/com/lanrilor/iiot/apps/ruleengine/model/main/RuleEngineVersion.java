/*
 * Persists rule-engine versions, one record per saved or released configuration of a rule engine,
 * and adds query, save and release services on top of the base model. The static Property
 * declarations define the stored fields: trigger, pre-condition, main program, execution loop and
 * retry settings, and for low-code versions the list of canvas node ids. search and searchWithNode
 * call the base search and then parse the JSON text in group_id; searchWithNode also attaches
 * node-version rows from iiot_ruleengine_node_version. save branches on mode: high-code saves
 * become executing at once and older versions are stopped, while low-code saves replace the
 * engine's draft versions and their node versions. release publishes a stop notice for executing
 * versions, marks the chosen one executing and stops older ones, and both save's high-code branch
 * and release end by calling applyVersion on the iiot_ruleengine record.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFinalFailExecuteStrategy;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeExecutionEnd;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeExecutionMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeMainProgram;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodePreCondition;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Model名称 规则引擎历史版本
 * @Model编码 iiot_ruleengine_version
 * @Model类型 Model.Buss
 */
@SDK.Model(
    name = "iiot_ruleengine_version",
    type = SDK.Model.ModelType.Buss,
    isAutoLog = Bool.True,
    displayName = "规则引擎历史版本",
    displayFormat = "{name}"
)
public class RuleEngineVersion extends Model {

    /**
     * Used by release to log which version was released and which executing versions were told to
     * stop.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineVersion.class);

    /**
     * Copied from the request into each low-code version; high-code saves store whatever the
     * request holds.
     */
    static Property name = Property.String()
        .displayName("规则名称")
        .length(128)
        .isDisplayForModel()
        .tooltips("请输入名称");

    /**
     * Kept as a list of strings; the search services parse its JSON text form back into a list of
     * lists of strings.
     */
    static Property group_id = Property.List(String.class).length(1024)
        .displayName("分组");

    /** 规则启用状态 1-启用；0-停用 */
    static Property is_enable = Property.Enum().length(16)
        .displayName("启用状态")
        .isRequired()
        .values(new HashMap<String, String>() {{
            // Codes are strings, so save copies is_enable with getString; "1" is the default.
            put("1", "启用");
            put("0", "停用");
        }})
        .defaultValue("1");

    /**
     * Free text up to 2048 characters, copied as a string by the low-code branch of save.
     */
    static Property labels = Property.Text().displayName("标签").length(2048);

    static Property description = Property.String().displayName("描述").length(500);

    /**
     * 前置条件，为空表示不启用；{@link com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodePreCondition}
     */
    static Property condition = Property.Enum().length(16)
        .displayName("前置条件")
        .values(EnumHighCodePreCondition.toMap())
        .defaultValue(EnumHighCodePreCondition.NONE.getCode());

    /** 前置条件-表达式 */
    static Property condition_expression = Property.Text().displayName("前置条件的表达式");

    /**
     * List-valued script for the pre-condition, limited to 5000 characters in its stored form.
     */
    static Property condition_script = Property.List()
        .displayName("前置条件的脚本")
        .length(5000);

    /** 前置条件-判断依据 */
    static Property condition_judge = Property.Enum().length(16)
        .displayName("前置条件判断依据")
        .values(new LinkedHashMap<String, String>() {{
            // Codes "1", "2" and "3" select true, false or value change as the judging basis;
            // condition_judge defaults to "1".
            put("1", "真");
            put("2", "假");
            put("3", "值变化");
        }})
        .defaultValue("1");

    /**
     * Text of at most 1000 characters holding the pre-condition's previous result; no method here
     * writes it.
     */
    static Property condition_pre_result = Property.Text()
        .displayName("前置条件上次执行的结果")
        .length(1000);
    /**
     * Object shape stored in main_program_script; main_program_script holds a single value string.
     */
    public static class MainProgramDefine {

        /**
         * Holds the script content; it is read and written as a public field.
         */
        public String value;
    }

    /**
     * 主程序；{@link com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeMainProgram}
     */
    static Property main_program = Property.Enum().length(16)
        .displayName("主程序")
        .values(EnumHighCodeMainProgram.toMap())
        .defaultValue(EnumHighCodeMainProgram.EXPRESSION.getCode());

    /**
     * Expression text of the main program; main_program defaults to the expression form.
     */
    static Property main_program_expression = Property.Text().displayName("主程序表达式");

    /**
     * Stored as a MainProgramDefine object, so the saved value is shaped like {"value": "..."}.
     */
    static Property main_program_script = Property.Object(MainProgramDefine.class)
        .displayName("主程序脚本")
        .length(5000);

    /**
     * 执行模式；{@link com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeExecutionMode}
     */
    static Property execution_mode = Property.Enum().length(16)
        .displayName("执行模式")
        .values(EnumHighCodeExecutionMode.toMap())
        .defaultValue(EnumHighCodeExecutionMode.ONCE.getCode());

    /**
     * Accepts 1 to 999999999 runs and defaults to a single run.
     */
    static Property execution_times = Property.Integer().displayName("执行次数")
        .minValue(1).maxValue(999999999).defaultValue(1);

    /** 执行间隔，单位ms */
    static Property execution_duration = Property.Integer().displayName("执行间隔(ms)")
        .minValue(500).maxValue(2147483000).defaultValue(1000);

    /**
     * 结束执行；{@link com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeExecutionEnd}
     */
    static Property execution_end = Property.Enum().length(16)
        .displayName("结束执行")
        .values(EnumHighCodeExecutionEnd.toMap())
        .defaultValue(EnumHighCodeExecutionEnd.NONE.getCode());

    /**
     * 结束执行-判断依据
     */
    static Property execution_end_judge = Property.Enum().length(16)
        .displayName("结束执行判断依据")
        .values(new LinkedHashMap<String, String>() {{
            // Uses the same three codes as condition_judge, with "1" (true) as the default.
            put("1", "真");
            put("2", "假");
            put("3", "值变化");
        }})
        .defaultValue("1");

    /**
     * Expression checked against execution_end_judge to decide when repeated execution stops.
     */
    static Property execution_end_expression = Property.Text().displayName("结束执行的表达式");

    /**
     * Up to 1000 characters of the end expression's previous result; not written by this class.
     */
    static Property execution_end_pre_result = Property.Text()
        .displayName("结束执行表达式上次执行的结果")
        .length(1000);

    /**
     * Run counter with no default; none of the methods shown update it.
     */
    static Property executed_times = Property.Integer().displayName("已执行的次数");

    /**
     * 版本状态；{@link com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus}
     */
    static Property execution_status = Property.Enum().length(16)
        .displayName("状态")
        .values(EnumVersionStatus.toMap())
        .defaultValue(EnumVersionStatus.DESIGNING.getCode());

    /** 定时器触发类型：Cron表达式 */
    static Property cron = Property.String().displayName("Cron表达式");

    /**
     * Millisecond format with length 3, so the next run time keeps fractions of a second.
     */
    static Property next_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3)
        .displayName("下次执行的时间");

    /**
     * 触发器触发类型，默认定时器（timer）
     */
    static Property trigger_type = Property.Enum().length(16)
        .displayName("类型")
        .values(new LinkedHashMap<String, String>() {{
            // Timer is the default; the mqtt and rabbitmq types are paired with
            // mqtt_forward_config_id and rabbitmq_forward_config_id. The field is indexed for
            // lookups by type.
            put("timer", "定时器");
            put("subscribe", "数据订阅");
            put("mqtt", "MQTT消费者");
            put("rabbitmq", "RabbitMq消费者");
        }})
        .defaultValue("timer")
        .isDbIndex();

    /** 触发器触发类型：MQTT消费者（MQTT） */
    static Property mqtt_forward_config_id = Property.String().displayName("同步配置");

    /** 触发器触发类型：RabbitMq消费者（RABBITMQ） */
    static Property rabbitmq_forward_config_id = Property.String().displayName("同步配置");

    /**
     * 来源
     */
    static Property source = Property.Enum().length(16)
        .displayName("来源")
        .values(new LinkedHashMap<String, String>() {{
            // Code and label are the same string for each source; new versions default to
            // "ruleengine".
            put("ruleengine", "ruleengine");
            put("flow", "flow");
            put("order", "order");
            put("aggregation", "aggregation");
            put("dataservice", "dataservice");
        }})
        .defaultValue("ruleengine");

    /**
     * Second-precision timestamp; unlike next_time it keeps no milliseconds.
     */
    static Property start_execute_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss")
        .displayName("开始执行时间");

    static Property end_execute_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss")
        .displayName("结束时间");

    /** 是否是种子任务 */
    static Property is_seed = Property.Boolean().displayName("是否种子任务").defaultValue(false);

    /** 订阅属性 */
    static Property subscribe_property = Property.List()
        .displayName("工况订阅范围")
        .length(100000);

    /** 订阅属性拓展信息 */
    static Property subscribe_property_ext = Property.List()
        .displayName("工况订阅范围拓展信息")
        .length(100000);

    /** 触发方式 */
    static Property subscribe_trigger_type = Property.Enum().length(16)
        .displayName("触发方式")
        .values(new LinkedHashMap<String, String>() {{
            // Code "1" fires on any property of the model, "2" (default) on any subscribed
            // property, "3" only when all subscribed properties report together.
            put("1", "模型任一属性有工况值上报即触发");
            put("2", "订阅的任一属性有工况上报即触发");
            put("3", "订阅的所有属性同时有工况上报即触发");
        }})
        .defaultValue("2");

    /**
     * When true, the delay in store_delay_duration applies as a time window.
     */
    static Property store_delay = Property.Boolean()
        .displayName("时间窗口")
        .defaultValue(false);

    /**
     * Delay in seconds, limited to 1–600 and 2 by default.
     */
    static Property store_delay_duration = Property.Integer().displayName("触发时延(s)")
        .minValue(1).maxValue(600).defaultValue(2);

    /**
     * 执行策略，JSON结构
     */
    static Property exec_strategy = Property.Map().displayName("执行策略");

    /**
     * 目标存储，JSON结构
     */
    static Property dest_store = Property.Map().displayName("目标存储");

    /**
     * 规则引擎ID
     */
    static Property rule_engine_id = Property.String().length(64).displayName("规则引擎ID").isDbIndex();

    /** 版本号 */
    static Property version = Property.Long().displayName("版本号");

    /**
     * 版本状态；{@link com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus}
     */
    static Property version_status = Property.Enum().length(16)
        .isRequired()
        .displayName("版本状态")
        .values(EnumVersionStatus.toMap())
        .defaultValue(EnumVersionStatus.DESIGNING.getCode());

    /**
     * 规则引擎模式 {@link com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode}
     */
    static Property mode = Property.Enum().length(16)
        .displayName("配置类型")
        .values(EnumRuleEngineMode.toMap())
        .defaultValue(EnumRuleEngineMode.PENDING.getCode());

    /** 失败重试次数 */
    static Property fail_attempt_cnt = Property.Integer().displayName("失败重试次数").defaultValue(0);

    /** 失败重试间隔 */
    static Property fail_attempt_interval = Property.Integer().displayName("失败重试间隔").defaultValue(0);

    /**
     * Strategy after the last retry fails; it defaults to the STOP code.
     */
    static Property final_fail_execute_strategy = Property.Enum().length(16)
        .displayName("最终失败执行策略")
        .values(EnumFinalFailExecuteStrategy.toMap())
        .defaultValue(EnumFinalFailExecuteStrategy.STOP.getCode());

    /** 节点列表 */
    static Property nodes = Property.List(String.class).length(1024).displayName("节点列表");

    /**
     * 版本-查询
     */
    @SDK.MethodService(name = "search", description = "查询版本列表/详情")
    public List<Map<String, Object>> search(
        RecordSet rs,
        Filter filter,
        List<String> properties,
        Integer limit,
        Integer offset,
        String order) {
        // callSuper runs the base model's search, so this override adds post-processing without
        // calling itself again.
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>)
            rs.callSuper(RuleEngineVersion.class, "search", new Object[]{filter, properties, limit, offset, order});

        // An empty or null result becomes a new empty list, so callers can iterate without a null
        // check.
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            return new ArrayList<>();
        }
        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            // 处理分组信息数据
            String ruleEngineVersionGroupIdStr = MapUtils.getString(ruleEngineVersionMap, "group_id");
            // Blank group_id values are left as they came from the base search.
            if (StringUtils.isNotBlank(ruleEngineVersionGroupIdStr)) {
                try {
                    // Turns JSON text such as [["a","b"],["c"]] into a List of two Lists of
                    // Strings.
                    ruleEngineVersionMap.put("group_id",
                        RuleEngineConstant.OBJECT_MAPPER.readValue(ruleEngineVersionGroupIdStr,
                        new TypeReference<List<List<String>>>() {
                        }));
                } catch (Exception e) {
                    // Text that cannot be parsed becomes an empty list instead of failing the
                    // whole query.
                    ruleEngineVersionMap.put("group_id", new ArrayList<>());
                }
            }
        }

        return ruleEngineVersionMapList;
    }

    /**
     * 版本-查询（带节点信息）
     */
    @SDK.MethodService(name = "searchWithNode", description = "查询版本列表/详情（带节点信息）")
    public List<Map<String, Object>> searchWithNode(
        RecordSet rs,
        Filter filter,
        List<String> properties,
        Integer limit,
        Integer offset,
        String order) {
        // 组装出规则引擎版本下节点信息
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>)
            rs.callSuper(RuleEngineVersion.class, "search", new Object[]{filter, properties, limit, offset, order});
        // The base result is returned unchanged when empty, so no node query is made.
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            return ruleEngineVersionMapList;
        }
        // A set collects each version id once for the IN filter below.
        Set<String> ruleEngineVersionIds = new HashSet<>();
        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            ruleEngineVersionIds.add(MapUtils.getString(ruleEngineVersionMap, "id"));
        }
        RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
        // Limit and offset are passed as 0. Rows are ordered by version id and then create_date,
        // so each version's nodes are appended below in creation order.
        List<Map<String, Object>> ruleEngineNodeVersionMapList =
            ruleEngineNodeVersionRs.search(
                Filter.in("rule_engine_version_id", ruleEngineVersionIds),
                Arrays.asList("id", "rule_engine_version_id", "node_id", "name", "type_id", "description", "is_active", "extensions", "settings", "wires"),
                0,
                0,
                "rule_engine_version_id, create_date");
        // Groups node-version rows by their rule_engine_version_id.
        Map<String, List<Map<String, Object>>> versionId2nodeVersionMapListMap = new HashMap<>();
        for (Map<String, Object> ruleEngineNodeVersionMap : ruleEngineNodeVersionMapList) {
            // nodeId作为节点id
            String ruleEngineNodeVersionNodeId = MapUtils.getString(ruleEngineNodeVersionMap, "node_id");
            // The row id is replaced by node_id, so callers see canvas node ids rather than
            // node-version record ids.
            ruleEngineNodeVersionMap.put("id", ruleEngineNodeVersionNodeId);
            String nodeVersionExtensionsStr = MapUtils.getString(ruleEngineNodeVersionMap, "extensions");
            // extensions is stored as JSON text by save; here it is parsed back into a map, and a
            // parse failure yields an empty map.
            if (StringUtils.isNotBlank(nodeVersionExtensionsStr)) {
                try {
                    ruleEngineNodeVersionMap.put("extensions", RuleEngineConstant.OBJECT_MAPPER.readValue(nodeVersionExtensionsStr,
                        new TypeReference<Map<String, Object>>() {
                        }));
                } catch (Exception e) {
                    ruleEngineNodeVersionMap.put("extensions", new HashMap<>());
                }
            }
            String nodeVersionSettingsStr = MapUtils.getString(ruleEngineNodeVersionMap, "settings");
            // settings is handled the same way as extensions: parsed when not blank, empty map on
            // a bad value.
            if (StringUtils.isNotBlank(nodeVersionSettingsStr)) {
                try {
                    ruleEngineNodeVersionMap.put("settings", RuleEngineConstant.OBJECT_MAPPER.readValue(nodeVersionSettingsStr,
                        new TypeReference<Map<String, Object>>() {
                        }));
                } catch (Exception e) {
                    ruleEngineNodeVersionMap.put("settings", new HashMap<>());
                }
            }

            String ruleEngineVersionId = MapUtils.getString(ruleEngineNodeVersionMap, "rule_engine_version_id");
            // getOrDefault followed by put creates the list on the first row for a version and
            // reuses it after that.
            List<Map<String, Object>> nodeVersionMapList = versionId2nodeVersionMapListMap.getOrDefault(ruleEngineVersionId, new ArrayList<>());
            nodeVersionMapList.add(ruleEngineNodeVersionMap);
            versionId2nodeVersionMapListMap.put(ruleEngineVersionId, nodeVersionMapList);
        }

        // Second pass over the versions, run after every node row has been grouped.
        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            // 处理分组信息数据
            String ruleEngineVersionGroupIdStr = MapUtils.getString(ruleEngineVersionMap, "group_id");
            // Same group_id parsing and fallback as in search.
            if (StringUtils.isNotBlank(ruleEngineVersionGroupIdStr)) {
                try {
                    ruleEngineVersionMap.put("group_id",
                        RuleEngineConstant.OBJECT_MAPPER.readValue(ruleEngineVersionGroupIdStr,
                            new TypeReference<List<List<String>>>() {
                            }));
                } catch (Exception e) {
                    ruleEngineVersionMap.put("group_id", new ArrayList<>());
                }
            }
            // Node maps replace the stored id list only when the row has a nodes key, that is when
            // nodes was among the requested properties. A version with no node-version rows gets
            // null.
            if (ruleEngineVersionMap.containsKey("nodes")) {
                String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
                ruleEngineVersionMap.put("nodes", versionId2nodeVersionMapListMap.get(ruleEngineVersionId));
            }
        }

        return ruleEngineVersionMapList;
    }

    /**
     * 版本-保存
     */
    @SDK.MethodService(name = "save", description = "版本保存")
    public RecordSet save(RecordSet rs, Map<String, Object> values) {
        // A null or empty map is rejected before any lookup.
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数【values】属于必填项");
        }
        // Stays null when mode is neither HIGH_CODE nor LOW_CODE, so save then creates nothing and
        // returns null.
        RecordSet ruleEngineVersionCreateResult = null;
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // 只处理high_code和low_code两种模式
        String strMode = MapUtils.getString(values, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            // Validates the enum fields and writes defaults into values, so the record created
            // below already holds them.
            checkHighCodeModeParameters(values);
            // Current epoch milliseconds act as the version number. A later save gets a larger
            // value, which the Filter.less query below uses to find older versions.
            Long version = System.currentTimeMillis();
            values.put("version", version);
            String ruleEngineId = MapUtils.getString(values, "rule_engine_id");
            // If rule_engine_id is absent, the request's id is taken as the rule engine id.
            if (StringUtils.isBlank(ruleEngineId)) {
                ruleEngineId = MapUtils.getString(values, "id");
            }
            // id is removed so create makes a new version record and does not reuse the engine's
            // id.
            values.remove("id");
            values.put("rule_engine_id", ruleEngineId);
            // High-code versions skip the draft state and are stored as executing at once.
            values.put("version_status", EnumVersionStatus.EXECUTING.getCode());
            ruleEngineVersionCreateResult = ruleEngineVersionRs.create(values);
            // Flush and commit before the history query and applyVersion, so they see the new
            // record.
            ruleEngineVersionCreateResult.getMeta().flush();
            ruleEngineVersionCreateResult.getMeta().commit();
            ruleEngineVersionCreateResult.getId();
            // 将同一个规则引擎下较早的版本状态设置为停用
            List<Map<String, Object>> historyVersionMapList =
                ruleEngineVersionRs.search(
                    Filter.AND(
                        Filter.equal("rule_engine_id", ruleEngineId),
                        Filter.less("version", version),
                        Filter.notEqual("version_status", EnumVersionStatus.STOPPED.getCode())
                    ),
                        Collections.singletonList("id"), 0, 0, "");
            // Ids of older versions for the same engine that are not yet stopped.
            Set<String> historyVersionIds = new HashSet<>();
            for (Map<String, Object> historyVersionMap : historyVersionMapList) {
                historyVersionIds.add(MapUtils.getString(historyVersionMap, "id"));
            }
            if (CollectionUtils.isNotEmpty(historyVersionIds)) {
                // The update goes through the base model via callSuper, setting version_status to
                // STOPPED on every older version in one call.
                RecordSet historyVersionUpdateResult = (RecordSet) ruleEngineVersionRs.browse(historyVersionIds)
                    .callSuper(RuleEngineVersion.class, "update", new Object[]{
                            new HashMap<String, Object>() {
                                {
                                    put("version_status", EnumVersionStatus.STOPPED.getCode());
                                }
                            }
                    });
                historyVersionUpdateResult.getMeta().flush();
                historyVersionUpdateResult.getMeta().commit();
            }

            // The rule engine record is then told to apply the new version by its id.
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            ruleEngineRs.browse(ruleEngineId).call("applyVersion", ruleEngineVersionCreateResult.getId());
        } else if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {
            // Rejects an empty node list or any node with an unknown type before anything is
            // deleted.
            checkLowCodeModeParameters(values);
            // 规则引擎版本对应的节点版本
            RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
            // Same fallback from rule_engine_id to id as in the high-code branch.
            String ruleEngineId = MapUtils.getString(values, "rule_engine_id");
            if (StringUtils.isBlank(ruleEngineId)) {
                ruleEngineId = MapUtils.getString(values, "id");
            }
            // 先删除该规则引擎下已有的草稿版本及其节点版本
            List<Map<String, Object>> ruleEngineVersionMapList =
                ruleEngineVersionRs.search(Filter.AND(Filter.equal("rule_engine_id", ruleEngineId),
                        Filter.equal("version_status", EnumVersionStatus.DESIGNING.getCode())),
                    Collections.singletonList("id"), 1000000, 0, "");
            // Draft versions of this engine and their node versions are deleted first, so each
            // engine keeps at most one draft after the save. Up to 1000000 drafts are fetched.
            if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
                Set<String> ruleEngineVersionIds = ruleEngineVersionMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());
                ruleEngineVersionRs.browse(ruleEngineVersionIds).delete();
                ruleEngineNodeVersionRs.deleteByFilter(Filter.in("rule_engine_version_id", ruleEngineVersionIds));
            }
            // 创建规则引擎版本
            Long version = System.currentTimeMillis();
            // Non-empty here, because checkLowCodeModeParameters has already rejected an empty
            // list.
            List<Map<String, Object>> nodes = (List<Map<String, Object>>) MapUtils.getObject(values, "nodes");
            // Only node ids go into the version's nodes list; full node data goes into
            // node-version records.
            List<String> nodeIds = nodes.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
            // The anonymous HashMap initializer can only capture an effectively final local, so
            // the id is copied.
            String finalRuleEngineId = ruleEngineId;
            // Only the listed fields are copied from values; high-code fields such as condition or
            // main_program are not stored for low-code versions.
            ruleEngineVersionCreateResult = ruleEngineVersionRs.create(
                new HashMap<String, Object>() {{
                        put("name", MapUtils.getString(values, "name"));
                        put("group_id", MapUtils.getObject(values, "group_id"));
                        put("is_enable", MapUtils.getString(values, "is_enable"));
                        put("labels", MapUtils.getString(values, "labels"));
                        put("description", MapUtils.getString(values, "description"));
                        put("rule_engine_id", finalRuleEngineId);
                        put("mode", strMode);
                        put("version", version);
                        // Saved as a designing draft; release is what marks a version executing.
                        put("version_status", EnumVersionStatus.DESIGNING.getCode());
                        put("fail_attempt_cnt", MapUtils.getInteger(values, "fail_attempt_cnt"));
                        put("fail_attempt_interval", MapUtils.getInteger(values, "fail_attempt_interval"));
                        put("final_fail_execute_strategy", MapUtils.getString(values, "final_fail_execute_strategy"));
                        put("nodes", nodeIds);
            }});
            // The version is committed first, so its id exists before node versions refer to it.
            ruleEngineVersionCreateResult.getMeta().flush();
            ruleEngineVersionCreateResult.getMeta().commit();
            // Every node-version row below is linked to this id.
            String ruleEngineVersionId = ruleEngineVersionCreateResult.getId();
            // 批量创建规则引擎版本节点
            List<Map<String, Object>> batchNodeVersionCreateList = new ArrayList<>();
            // One node-version row per canvas node, each carrying the same version number as its
            // parent.
            for (Map<String, Object> node : nodes) {
                batchNodeVersionCreateList.add(new HashMap<String, Object>() {{
                    put("rule_engine_version_id", ruleEngineVersionId);
                    put("node_id", MapUtils.getString(node, "id"));
                    put("version", version);
                    put("version_status", EnumVersionStatus.DESIGNING.getCode());
                    put("name", MapUtils.getString(node, "name"));
                    // When settings is present and non-empty, its "g" entry is stored as the
                    // node's group_id.
                    Map<String, Object> settings = MapUtils.getMap(node, "settings");
                    if (MapUtils.isNotEmpty(settings)) {
                        put("group_id", MapUtils.getString(settings, "g"));
                    }
                    put("type_id", MapUtils.getString(node, "type_id"));
                    put("description", MapUtils.getString(node, "description"));
                    // A node without is_active is stored as active.
                    put("is_active", MapUtils.getBooleanValue(node, "is_active", true));
                    // extensions and settings are stored as JSON text. For example, settings
                    // {"g":"g1"} is stored as the string {"g":"g1"}, which searchWithNode parses
                    // back into a map.
                    put("extensions", JSON.toJSONString(MapUtils.getMap(node, "extensions")));
                    put("settings",  JSON.toJSONString(settings));
                    put("wires", (List) MapUtils.getObject(node, "wires"));
                }});
            }
            // All node versions are created in a single batch call and then flushed and committed.
            RecordSet nodeVersionResult = ruleEngineNodeVersionRs.create(batchNodeVersionCreateList);
            nodeVersionResult.getMeta().flush();
            nodeVersionResult.getMeta().commit();
        }

        // Holds the created version record, or null when no branch ran.
        return ruleEngineVersionCreateResult;
    }

    /**
     * Checks four enum codes in values in the same way: a blank code is replaced by a default, an
     * unknown code throws AppException, and a known code is left unchanged. Defaults are NONE for
     * condition, EXPRESSION for main_program, ONCE for execution_mode and EXPRESSION for
     * execution_end.
     */
    private void checkHighCodeModeParameters(Map<String, Object> values) {
        String condition = MapUtils.getString(values, "condition");
        String mainProgram;
        String executionMode;
        String executionEnd;
        if (StringUtils.isBlank(condition)) {
            values.put("condition", EnumHighCodePreCondition.NONE.getCode());
        } else if (!EnumHighCodePreCondition.toMap().containsKey(condition)) {
            throw new AppException(String.format("参数【values】字段【condition】类型【%s】暂未支持", condition));
        }

        mainProgram = MapUtils.getString(values, "main_program");
        if (StringUtils.isBlank(mainProgram)) {
            values.put("main_program", EnumHighCodeMainProgram.EXPRESSION.getCode());
        } else if (!EnumHighCodeMainProgram.toMap().containsKey(mainProgram)) {
            throw new AppException(String.format("参数【values】字段【main_program】类型【%s】暂未支持", mainProgram));
        }

        executionMode = MapUtils.getString(values, "execution_mode");
        if (StringUtils.isBlank(executionMode)) {
            values.put("execution_mode", EnumHighCodeExecutionMode.ONCE.getCode());
        } else if (!EnumHighCodeExecutionMode.toMap().containsKey(executionMode)) {
            throw new AppException(String.format("参数【values】字段【execution_mode】类型【%s】暂未支持", executionMode));
        }

        executionEnd = MapUtils.getString(values, "execution_end");
        if (StringUtils.isBlank(executionEnd)) {
            // A blank execution_end gets the EXPRESSION code here.
            values.put("execution_end", EnumHighCodeExecutionEnd.EXPRESSION.getCode());
        } else if (!EnumHighCodeExecutionEnd.toMap().containsKey(executionEnd)) {
            throw new AppException(String.format("参数【values】字段【execution_end】类型【%s】暂未支持", executionEnd));
        }
    }

    /**
     * Requires a non-empty nodes list and checks each node's type_id against EnumNodeType. The
     * first node whose type maps to UNKNOWN stops the save with its name, id and type in the
     * message.
     */
    private void checkLowCodeModeParameters(Map<String, Object> values) {
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) MapUtils.getObject(values, "nodes");
        if (CollectionUtils.isEmpty(nodes)) {
            throw new AppException("当前画布内容是空，请先配置流程");
        }
        for (Map<String, Object> node : nodes) {
            String strNodeType = MapUtils.getString(node, "type_id");
            EnumNodeType enumNodeType = EnumNodeType.of(strNodeType);
            if (EnumNodeType.UNKNOWN.equals(enumNodeType)) {
                String nodeName = MapUtils.getString(node, "name");
                String nodeId = MapUtils.getString(node, "id");
                throw new AppException(
                    String.format("节点【%s(%s)】配置的类型【%s】暂未支持", nodeName, nodeId, strNodeType));
            }
        }
    }

    /**
     * 版本-发布：将规则引擎指定版本设置为执行中，较早的版本置为停用
     */
    @SDK.MethodService(name = "release", description = "版本发布")
    public void release(RecordSet rs) {
        // A null or empty record set is rejected before any query.
        if (rs == null || !rs.any()) {
            throw new AppException("请选择待【发布】的规则引擎版本");
        }
        String ruleEngineVersionId = rs.getId();
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // Reads the released version's engine id and version number again from storage.
        List<Map<String, Object>> ruleEngineVersionMapList =
            ruleEngineVersionRs.search(Filter.equal("id", ruleEngineVersionId),
                Arrays.asList("rule_engine_id", "version"), 1, 0, "");
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            throw new AppException(String.format("没有查询到规则引擎版本【%s】信息", ruleEngineVersionId));
        }
        Map<String, Object> ruleEngineVersionMap = ruleEngineVersionMapList.get(0);
        String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
        // This version number is the upper bound when older versions are stopped below.
        Long ruleEngineVersion = MapUtils.getLong(ruleEngineVersionMap, "version");
        // 通知停用同一个规则引擎下当前执行中的版本
        List<Map<String, Object>> ruleEngineCurrentVersionMapList =
            ruleEngineVersionRs.search(
                Filter.AND(
                    Filter.equal("rule_engine_id", ruleEngineId),
                    Filter.equal("version_status", EnumVersionStatus.EXECUTING.getCode())
                ),
                    Arrays.asList("id", "rule_engine_id"), 1000000, 0, "");
        if (CollectionUtils.isNotEmpty(ruleEngineCurrentVersionMapList)) {
            Set<String> ruleEngineVersionIdSet = ruleEngineCurrentVersionMapList.stream()
                .map(ruleEngineCurrentVersionMap -> MapUtils.getString(ruleEngineCurrentVersionMap, "id"))
                .collect(Collectors.toSet());
            // Stop requests go out through the redis_utils model instead of changing those records
            // here.
            RecordSet redis = rs.getMeta().get("redis_utils");
            // 停用当前正在执行的引擎版本
            String ruleEngineVersionIdStr = String.join(",", ruleEngineVersionIdSet);
            // The message is "stopLowCode|" followed by comma-joined ids, for example
            // "stopLowCode|v1,v2"; the id order follows the set and is not fixed.
            String message = String.format("stopLowCode|%s", ruleEngineVersionIdStr);
            // Published on the iiot:queue:data:ruleengine channel.
            redis.call("publish", "iiot:queue:data:ruleengine", message);
            LOGGER.info("规则引擎-->发布规则引擎版本【{}】，停用规则引擎版本【{}】", ruleEngineVersionId, ruleEngineVersionIdStr);

        }
        // 将新的版本置为执行中
        ruleEngineVersionRs.browse(ruleEngineVersionId).update(new HashMap<String, Object>() {
            {
                put("version_status", EnumVersionStatus.EXECUTING.getCode());
            }
        });
        // Committed before the history query, so that query sees the new status.
        ruleEngineVersionRs.getMeta().flush();
        ruleEngineVersionRs.getMeta().commit();

        // 将同一个规则引擎下较早的版本状态设置为停用
        List<Map<String, Object>> historyVersionMapList =
            ruleEngineVersionRs.search(
                    Filter.AND(
                            Filter.equal("rule_engine_id", ruleEngineId),
                            Filter.less("version", ruleEngineVersion),
                            Filter.notEqual("version_status", EnumVersionStatus.STOPPED.getCode())
                    ),
                Collections.singletonList("id"), 0, 0, "");
        Set<String> historyVersionIds = new HashSet<>();
        for (Map<String, Object> historyVersionMap : historyVersionMapList) {
            historyVersionIds.add(MapUtils.getString(historyVersionMap, "id"));
        }
        if (CollectionUtils.isNotEmpty(historyVersionIds)) {
            // Each older version gets both version_status and execution_status set to their
            // STOPPED codes in one batchUpdate.
            List<Map<String, Object>> historyVersionList = new ArrayList<>();
            for (String historyVersionId : historyVersionIds) {
                Map<String, Object> historyVersionMap = new HashMap<>();
                historyVersionMap.put("id", historyVersionId);
                historyVersionMap.put("version_status", EnumVersionStatus.STOPPED.getCode());
                historyVersionMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
                historyVersionList.add(historyVersionMap);
            }
            ruleEngineVersionRs.batchUpdate(historyVersionList);
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();
        }
        // As in save, the rule engine record applies the released version by its id.
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        ruleEngineRs.browse(ruleEngineId).call("applyVersion", ruleEngineVersionId);
    }

}
