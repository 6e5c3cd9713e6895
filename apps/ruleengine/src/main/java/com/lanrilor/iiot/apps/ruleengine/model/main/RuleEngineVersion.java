/*
 * Stores and manages versioned snapshots of rule engine configurations. Each row carries a
 * rule_engine_id, a millisecond version stamp and a version_status that moves between designing,
 * executing and stopped. The search methods call the base search and turn JSON text columns back
 * into lists and maps, while create does the reverse before handing rows to the base create. save
 * branches on mode: high-code input becomes a new row that stops every older non-stopped version
 * of the same rule engine, and low-code input replaces any designing draft along with its node
 * version rows. release promotes one version and stops older ones, and batchRelease copies
 * executing versions and their nodes onto the iiot_ruleengine and iiot_ruleengine_node models
 * before publishing a start message.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
 * Each record is one saved configuration of a rule engine. Rows with the same rule_engine_id form
 * its history, ordered by the version field, and the methods below rely on that pairing to find
 * older or draft rows.
 */
@Model(name = "iiot_ruleengine_version", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "规则引擎历史版本", displayFormat = "{name}")
public class RuleEngineVersion extends BaseModel<RuleEngineVersion> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineVersion.class);

    @Property(displayName = "名称", dataType = DataType.STRING, length = 128, toolTips = "请输入名称")
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.NotBlank
    private String name;
    /**
     * Held as a list in the model. search and searchWithNode parse its stored string form back
     * into a list and fall back to an empty list when parsing fails.
     */
    @Property(displayName = "分组", dataType = DataType.LIST, length = 1024)
    @Validate.NotBlank
    private List<String> group_id;
    @Property(displayName = "启用状态", defaultValue = "1")
    private Boolean is_enable;
    @Property(displayName = "标签", dataType = DataType.TEXT)
    private String labels;
    @Property(displayName = "描述", dataType = DataType.STRING, length = 500)
    private String description;

    // 前置条件
    @Property(displayName = "前置条件", dataType = DataType.SELECTION, length = 16)
    @Selection(values = {
            @Option(label = "无条件", value = "1"),
            @Option(label = "表达式", value = "2"),
            @Option(label = "脚本", value = "3")
    })
    private String condition;
    @Property(displayName = "前置条件表达式", dataType = DataType.TEXT)
    private String condition_expression;
    @Property(displayName = "前置条件脚本", dataType = DataType.LIST, length = 1024)
    private String condition_script;
    /**
     * Uses the same three options as execution_end_judge: true, false and value change.
     */
    @Property(displayName = "前置条件判断依据", dataType = DataType.SELECTION, length = 16)
    @Selection(values = {
            @Option(label = "真", value = "1"),
            @Option(label = "假", value = "2"),
            @Option(label = "值变化", value = "3")
    })
    private String condition_judge;
    @Property(displayName = "前置条件上次执行的结果", dataType = DataType.TEXT)
    private String condition_pre_result;

    // 主程序
    @Property(displayName = "前置条件判断依据", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {
            @Option(label = "表达式", value = "1"),
            @Option(label = "脚本", value = "2")
    })
    private String main_program;
    @Property(displayName = "主程序表达式", dataType = DataType.TEXT)
    private String main_program_expression;
    /**
     * The element type is the nested MainProgramDefine of RuleEngine, so changes to that type
     * alter what a version can store here.
     */
    @Property(displayName = "主程序脚本", dataType = DataType.LIST, length = 2048)
    private List<RuleEngine.MainProgramDefine> main_program_script;

    // 执行策略
    @Property(displayName = "执行模式", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {
            @Option(label = "一次", value = "1"),
            @Option(label = "多次", value = "2"),
            @Option(label = "直到", value = "3"),
            @Option(label = "自定义Cron表达式", value = "4")
    })
    private String execution_mode;
    /**
     * Validation bounds this to 1..999999999, with a default of 1.
     */
    @Property(displayName = "执行次数", dataType = DataType.INTEGER, defaultValue = "1")
    @Validate.Min(1)
    @Validate.Max(999999999)
    private Integer execution_times;
    /**
     * Validation keeps the interval between 500 ms and Integer.MAX_VALUE - 647, which evaluates to
     * 2147483000 ms; the default is 1000 ms.
     */
    @Property(displayName = "执行间隔(ms)", dataType = DataType.INTEGER, defaultValue = "1000")
    @Validate.Min(500)
    @Validate.Max(Integer.MAX_VALUE - 647)
    private Integer execution_duration;
    /**
     * High-code saves replace a blank value with EnumHighCodeExecutionEnd's EXPRESSION code and
     * reject codes the enum does not know.
     */
    @Property(displayName = "结束执行", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {
            @Option(label = "无条件", value = "1"),
            @Option(label = "表达式", value = "2")
    })
    private String execution_end;
    @Property(displayName = "结束执行判断依据", dataType = DataType.SELECTION, length = 16)
    @Selection(values = {
            @Option(label = "真", value = "1"),
            @Option(label = "假", value = "2"),
            @Option(label = "值变化", value = "3")
    })
    private String execution_end_judge;
    @Property(displayName = "结束执行的表达式", dataType = DataType.TEXT)
    private String execution_end_expression;
    @Property(displayName = "结束执行表达式上次执行的结果", dataType = DataType.TEXT)
    private String execution_end_pre_result;
    @Property(displayName = "已执行的次数", dataType = DataType.INTEGER, defaultValue = "0")
    private Integer executed_times;
    /**
     * For every older version it stops, release writes EnumRuntimeStatus.STOPPED's code here as
     * well as changing version_status.
     */
    @Property(displayName = "执行状态", dataType = DataType.SELECTION, length = 16)
    @Selection(values = {
            @Option(label = "未运行", value = "pending"),
            @Option(label = "运行中", value = "executing"),
            @Option(label = "已停用", value = "stopped"),
            @Option(label = "已结束", value = "end")
    })
    private String execution_status;
    @Property(displayName = "Cron表达式", dataType = DataType.STRING, length = 240)
    private String cron;
    @Property(displayName = "下次执行的时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date next_time;

    /**
     * Indexed for lookups by trigger kind. The four options are timer, data subscription, MQTT
     * consumer and RabbitMQ consumer.
     */
    @Property(displayName = "类型", dataType = DataType.SELECTION, length = 16, dbIndex = true)
    @Selection(values = {
            @Option(label = "定时器", value = "timer"),
            @Option(label = "数据订阅", value = "subscribe"),
            @Option(label = "MQTT消费者", value = "mqtt"),
            @Option(label = "RabbitMq消费者", value = "rabbitmq")
    })
    private String trigger_type;
    @Property(displayName = "MQTT同步配置", dataType = DataType.STRING, length = 240)
    private String mqtt_forward_config_id;
    @Property(displayName = "RabbitMQ同步配置", dataType = DataType.STRING, length = 240)
    private String rabbitmq_forward_config_id;
    @Property(displayName = "来源", dataType = DataType.SELECTION, length = 16, defaultValue = "ruleengine")
    @Selection(values = {
            @Option(label = "ruleengine", value = "ruleengine"),
            @Option(label = "order", value = "order"),
            @Option(label = "aggregation", value = "aggregation"),
            @Option(label = "dataservice", value = "dataservice")
    })
    private String source;
    @Property(displayName = "执行开始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_execute_time;
    @Property(displayName = "执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_execute_time;

    @Property(displayName = "是否种子任务", defaultValue = "0")
    private Boolean is_seed;

    /**
     * Declared as text but exchanged with callers as a list. create serializes an incoming List to
     * a JSON string, and both search methods parse a string back into a list, using an empty list
     * if parsing fails.
     */
    @Property(displayName = "工况订阅范围", dataType = DataType.TEXT)
    private String subscribe_property;
    /**
     * Makes the same round trip as subscribe_property, but for a map. create serializes a Map to
     * JSON, and the search methods parse it back, yielding an empty map on failure.
     */
    @Property(displayName = "工况订阅范围", dataType = DataType.TEXT)
    private String subscribe_property_ext;

    /**
     * Defaults to "2", the option that fires when any subscribed property reports a value.
     */
    @Property(displayName = "触发方式", dataType = DataType.SELECTION, length = 16, defaultValue = "2")
    @Selection(values = {
            @Option(label = "模型任一属性有工况值上报即触发", value = "1"),
            @Option(label = "订阅的任一属性有工况上报即触发", value = "2"),
            @Option(label = "订阅的所有属性同时有工况上报即触发", value = "3")
    })
    private String subscribe_trigger_type;
    @Property(displayName = "时间窗口", defaultValue = "0")
    private Boolean store_delay;
    /**
     * A delay in seconds, paired with the store_delay flag. Validation bounds it to 1..600, with a
     * default of 2.
     */
    @Property(displayName = "触发时延(s)", dataType = DataType.INTEGER, defaultValue = "2")
    @Validate.Min(1)
    @Validate.Max(600)
    private Integer store_delay_duration;

    @Property(displayName = "执行策略", dataType = DataType.OBJECT)
    private Map<String, Object> exec_strategy;
    @Property(displayName = "目标存储", dataType = DataType.OBJECT)
    private Map<String, Object> dest_store;

    /**
     * Indexed link to the owning rule engine. save, release and batchRelease all group versions by
     * this value.
     */
    @Property(displayName = "规则引擎ID", dataType = DataType.STRING, length = 64, dbIndex = true)
    private String rule_engine_id;
    /**
     * save fills this with System.currentTimeMillis(), so a larger value means a later save. save
     * and release pick the history to stop with a strict less-than comparison on it.
     */
    @Property(displayName = "版本号", dataType = DataType.LONG)
    private Long version;
    /**
     * save writes designing for low-code drafts and executing for enabled high-code rows. release
     * and save move older rows to stopped, and batchRelease only reads rows that are executing.
     */
    @Property(displayName = "版本状态", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {
            @Option(label = "配置中", value = "designing"),
            @Option(label = "运行中", value = "executing"),
            @Option(label = "已停用", value = "stopped"),
            @Option(label = "已结束", value = "end")
    })
    private String version_status;
    /**
     * save dispatches on this value through EnumRuleEngineMode, with HIGH_CODE and LOW_CODE each
     * taking their own branch. batchRelease handles the two modes in separate passes.
     */
    @Property(displayName = "配置类型", dataType = DataType.SELECTION, length = 16, defaultValue = "PENDING")
    @Selection(values = {
            @Option(label = "待配置", value = "PENDING"),
            @Option(label = "画布", value = "LOW_CODE"),
            @Option(label = "高码", value = "HIGH_CODE")
    })
    private String mode;
    @Property(displayName = "失败重试次数", dataType = DataType.INTEGER, defaultValue = "0")
    private Integer fail_attempt_cnt;
    @Property(displayName = "失败重试间隔", dataType = DataType.INTEGER, defaultValue = "0")
    private Integer fail_attempt_interval;
    /**
     * The options are stop and skip, with a default of "1".
     */
    @Property(displayName = "最终失败执行策略", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {
            @Option(label = "停止", value = "1"),
            @Option(label = "跳过", value = "2")
    })
    private String final_fail_execute_strategy;
    /**
     * In low-code mode save stores only the node ids here. searchWithNode replaces this column
     * with full node version maps whenever the column is among the returned properties.
     */
    @Property(displayName = "节点列表", dataType = DataType.LIST, length = 4096)
    private List<String> nodes;

    /**
     * Delegates the query to the base model's search, then decodes group_id, subscribe_property
     * and subscribe_property_ext from stored text in each returned map, in place. Returns a new
     * empty list when the base search yields null or nothing, so callers never receive null from
     * this method.
     */
    @MethodService(name = "search", description = "查询版本列表/详情")
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit,
                                            Integer offset, String order) {
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>) rs.callSuper(RuleEngineVersion.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            return new ArrayList<Map<String, Object>>();
        }
        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            // MapUtils.getString returns null for a missing key, and isNotBlank skips null, empty
            // and whitespace-only strings, so such rows keep their group_id unchanged.
            String ruleEngineVersionGroupIdStr = MapUtils.getString(ruleEngineVersionMap, "group_id");
            if (StringUtils.isNotBlank(ruleEngineVersionGroupIdStr)) {
                try {
                    ruleEngineVersionMap.put("group_id", JSON.parseArray(ruleEngineVersionGroupIdStr, List.class));
                } catch (Exception e) {
                    ruleEngineVersionMap.put("group_id", new ArrayList<Object>());
                }
            }

            // Only a String value is parsed. A value that is already a list, or null, is left as
            // is, so a map that has already been decoded passes through unchanged.
            Object subscribeProperty = ruleEngineVersionMap.get("subscribe_property");
            if (subscribeProperty instanceof String) {
                try {
                    ruleEngineVersionMap.put("subscribe_property", JSONObject.parseObject(subscribeProperty.toString(), List.class));
                } catch (Exception e) {
                    ruleEngineVersionMap.put("subscribe_property", new ArrayList<String>());
                }
            }

            // A String value is parsed into a map. Malformed JSON is swallowed and replaced with
            // an empty map, so callers never see the raw string.
            Object subscribePropertyExt = ruleEngineVersionMap.get("subscribe_property_ext");
            if (subscribePropertyExt instanceof String) {
                try {
                    ruleEngineVersionMap.put("subscribe_property_ext", JSONObject.parseObject(subscribePropertyExt.toString(), Map.class));
                } catch (Exception e) {
                    ruleEngineVersionMap.put("subscribe_property_ext", new HashMap<String, List<String>>());
                }
            }
        }
        return ruleEngineVersionMapList;
    }

    /**
     * Copies each input map, turns list- or map-valued subscribe_property, subscribe_property_ext,
     * nodes and condition_script entries into JSON strings, and passes the converted list to the
     * base create. Entries of other types pass through untouched, so a caller that already sends
     * strings has them stored exactly as sent.
     */
    @MethodService(description = "创建")
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        List<Map<String, Object>> finalList = new ArrayList<>();
        for (Map<String, Object> valueItem : valuesList) {
            // A shallow copy: nested lists and maps are shared with the caller, but here they are
            // only replaced in the copy, never altered, so the caller's maps keep their original
            // values.
            Map<String, Object> finalItem = new HashMap<>(valueItem);

            if (finalItem.containsKey("subscribe_property") && finalItem.get("subscribe_property") instanceof List) {
                finalItem.put("subscribe_property", JSONObject.toJSONString(finalItem.get("subscribe_property")));
            }

            if (finalItem.containsKey("subscribe_property_ext") && finalItem.get("subscribe_property_ext") instanceof Map) {
                finalItem.put("subscribe_property_ext", JSONObject.toJSONString(finalItem.get("subscribe_property_ext")));
            }

            if (finalItem.containsKey("nodes") && finalItem.get("nodes") instanceof List) {
                finalItem.put("nodes", JSONObject.toJSONString(finalItem.get("nodes")));
            }

            if (finalItem.containsKey("condition_script") && finalItem.get("condition_script") instanceof List) {
                finalItem.put("condition_script", JSONObject.toJSONString(finalItem.get("condition_script")));
            }
            finalList.add(finalItem);
        }
        return (RecordSet) rs.callSuper(RuleEngineVersion.class, "create", finalList);
    }

    /**
     * Runs the base search and decodes the subscription fields and group_id as search does. It
     * then loads node version rows for all returned version ids in one query and swaps each row's
     * nodes column for the list belonging to that version. Unlike search, an empty or null base
     * result is returned as is.
     */
    @MethodService(name = "searchWithNode", description = "查询版本列表/详情（带节点信息）")
    public List<Map<String, Object>> searchWithNode(RecordSet rs, Filter filter, List<String> properties, Integer limit,
                                                    Integer offset, String order) {
        List<Map<String, Object>> ruleEngineVersionMapList = (List<Map<String, Object>>) rs.callSuper(RuleEngineVersion.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            return ruleEngineVersionMapList;
        }

        // Version ids are collected into a set so the node version query names each id once.
        Set<String> ruleEngineVersionIds = new HashSet<>();
        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            ruleEngineVersionIds.add(MapUtils.getString(ruleEngineVersionMap, "id"));
            Object subscribeProperty = ruleEngineVersionMap.get("subscribe_property");
            if (subscribeProperty != null && subscribeProperty instanceof String) {
                try {
                    ruleEngineVersionMap.put("subscribe_property", JSONObject.parseObject(subscribeProperty.toString(), List.class));
                } catch (Exception e) {
                    ruleEngineVersionMap.put("subscribe_property", new ArrayList<String>());
                }
            }
            Object subscribePropertyExt = ruleEngineVersionMap.get("subscribe_property_ext");
            if (subscribePropertyExt != null && subscribePropertyExt instanceof String) {
                try {
                    ruleEngineVersionMap.put("subscribe_property_ext", JSONObject.parseObject(subscribePropertyExt.toString(), Map.class));
                } catch (Exception e) {
                    ruleEngineVersionMap.put("subscribe_property_ext", new HashMap<String, List<String>>());
                }
            }
        }


        // One query fetches node versions for every version found, ordered by
        // rule_engine_version_id and then create_date, so each per-version list built below keeps
        // creation order.
        RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
        List<Map<String, Object>> ruleEngineNodeVersionMapList = ruleEngineNodeVersionRs.search(Filter.in("rule_engine_version_id", ruleEngineVersionIds), Arrays.asList("id", "rule_engine_version_id", "node_id", "name",
                "type_id", "description", "is_active", "extensions", "settings", "wires"), 0, 0, "rule_engine_version_id, create_date");

        Map<String, List<Map<String, Object>>> versionId2nodeVersionMapListMap = new HashMap<>();
        for (Map<String, Object> ruleEngineNodeVersionMap : ruleEngineNodeVersionMapList) {
            String ruleEngineNodeVersionNodeId = MapUtils.getString(ruleEngineNodeVersionMap, "node_id");
            // The node version row's own id is overwritten with node_id, so returned nodes carry
            // the canvas node ids that save stored in the version's nodes list.
            ruleEngineNodeVersionMap.put("id", ruleEngineNodeVersionNodeId);

            String ruleEngineVersionId = MapUtils.getString(ruleEngineNodeVersionMap, "rule_engine_version_id");
            // getOrDefault plus put builds each per-version list lazily. For rows (v1,n1),
            // (v1,n2), (v2,n3) the map ends as v1→[n1,n2] and v2→[n3].
            List<Map<String, Object>> nodeVersionMapList = versionId2nodeVersionMapListMap.getOrDefault(ruleEngineVersionId, new ArrayList<>());
            nodeVersionMapList.add(ruleEngineNodeVersionMap);

            versionId2nodeVersionMapListMap.put(ruleEngineVersionId, nodeVersionMapList);
        }

        for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
            String ruleEngineVersionGroupIdStr = MapUtils.getString(ruleEngineVersionMap, "group_id");
            if (StringUtils.isNotBlank(ruleEngineVersionGroupIdStr)) {
                try {
                    ruleEngineVersionMap.put("group_id", JSON.parseArray(ruleEngineVersionGroupIdStr, List.class));
                } catch (Exception e) {
                    ruleEngineVersionMap.put("group_id", new ArrayList<Object>());
                }
            }

            // nodes is replaced only when the caller requested that column. A version with no node
            // rows gets an empty list rather than its stored id list.
            if (ruleEngineVersionMap.containsKey("nodes")) {
                String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMap, "id");
                if (versionId2nodeVersionMapListMap.containsKey(ruleEngineVersionId)) {
                    ruleEngineVersionMap.put("nodes", versionId2nodeVersionMapListMap.get(ruleEngineVersionId));
                } else {
                    ruleEngineVersionMap.put("nodes", new ArrayList<Map<String, Object>>());
                }
            }
        }
        return ruleEngineVersionMapList;
    }

    /**
     * Saves a rule engine configuration as a new version, choosing a branch by mode. Any mode
     * other than HIGH_CODE or LOW_CODE skips both branches and returns null. values is changed in
     * place: is_enable is always normalized, and the high-code branch also sets version,
     * rule_engine_id and status and removes id.
     */
    @MethodService(name = "save", description = "版本保存")
    public RecordSet save(RecordSet rs, Map<String, Object> values) {
        // Empty or null values fail fast with an AppException before anything is written.
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数【values】属于必填项");
        }

        // String flags are normalized to Boolean, and only "1" becomes true, so "0", "true" and
        // "yes" all become false.
        if (values.get("is_enable") != null && values.get("is_enable") instanceof String) {
            if ("1".equals(values.get("is_enable"))) {
                values.put("is_enable", true);
            } else {
                values.put("is_enable", false);
            }
        }

        RecordSet ruleEngineVersionCreateResult = null;
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        String strMode = MapUtils.getString(values, "mode");
        // The branches compare against the enum constants with equals, so a result that is neither
        // constant matches no branch.
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            // 校验高码配置中多个参数
            this.checkHighCodeModeParameters(values);
            // The current time in milliseconds becomes the version stamp. It is set before the
            // create so the history query below can use a strict less-than against it. For
            // example, saving at stamp T stops rows with version T-1 or lower but leaves any other
            // row stamped T.
            Long version = System.currentTimeMillis();
            values.put("version", version);

            // A caller may send the rule engine id as either rule_engine_id or id. The fallback
            // reads id before it is removed below.
            String ruleEngineId = MapUtils.getString(values, "rule_engine_id");
            if (StringUtils.isBlank(ruleEngineId)) {
                ruleEngineId = MapUtils.getString(values, "id");
            }
            // id is removed so the new version row does not take the rule engine's id as its own.
            values.remove("id");

            values.put("rule_engine_id", ruleEngineId);

            // A missing is_enable counts as enabled. Only an explicit false leaves version_status
            // at the caller's value or the field default.
            Boolean isEnable = MapUtils.getBoolean(values, "is_enable", true);
            if (isEnable) {
                values.put("version_status", EnumVersionStatus.EXECUTING.getCode());
            }

            // Flush and commit persist the new row before the history query and the applyVersion
            // call run.
            ruleEngineVersionCreateResult = ruleEngineVersionRs.create(values);
            ruleEngineVersionCreateResult.getMeta().flush();
            ruleEngineVersionCreateResult.getMeta().commit();
            ruleEngineVersionCreateResult.getId();

            // Selects older rows of the same rule engine that are not already stopped. Rows with a
            // newer or equal version are never touched.
            List<Map<String, Object>> historyVersionMapList = ruleEngineVersionRs.search(Filter.AND(Filter.equal("rule_engine_id", ruleEngineId), Filter.less("version", version),
                    Filter.notEqual("version_status", EnumVersionStatus.STOPPED.getCode())), Collections.singletonList("id"), 0, 0, "");
            Set<String> historyVersionIds = new HashSet<>();
            for (Map<String, Object> historyVersionMap : historyVersionMapList) {
                historyVersionIds.add(MapUtils.getString(historyVersionMap, "id"));
            }

            if (CollectionUtils.isNotEmpty(historyVersionIds)) {
                // 所有历史版本全部停用，仅保留最新版本
                RecordSet historyVersionUpdateResult = (RecordSet) ruleEngineVersionRs.browse(historyVersionIds).callSuper(RuleEngineVersion.class, "update", new HashMap<String, Object>() {{
                    put("version_status", EnumVersionStatus.STOPPED.getCode());
                }});
                historyVersionUpdateResult.getMeta().flush();
                historyVersionUpdateResult.getMeta().commit();
            }

            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            // Hands the new version id to applyVersion on the owning iiot_ruleengine record, once
            // the history has been stopped and committed.
            ruleEngineRs.browse(ruleEngineId).call("applyVersion", ruleEngineVersionCreateResult.getId());
        } else if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {
            // 校验低码配置中多个参数
            this.checkLowCodeModeParameters(values);
            RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
            String ruleEngineId = MapUtils.getString(values, "rule_engine_id");
            if (StringUtils.isBlank(ruleEngineId)) {
                ruleEngineId = MapUtils.getString(values, "id");
            }
            // Finds the existing designing drafts of this rule engine. They are deleted together
            // with their node version rows, so the save leaves one fresh draft in their place.
            List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(Filter.AND(Filter.equal("rule_engine_id", ruleEngineId),
                    Filter.equal("version_status", EnumVersionStatus.DESIGNING.getCode())), Collections.singletonList("id"), 1000000, 0, "");
            if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
                Set<String> ruleEngineVersionIds = ruleEngineVersionMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());
                ruleEngineVersionRs.browse(ruleEngineVersionIds).delete();

                // Node version rows are removed by the same id set, so no node row outlives its
                // deleted draft.
                ruleEngineNodeVersionRs.deleteByFilter(Filter.in("rule_engine_version_id", ruleEngineVersionIds));
            }

            Long version = System.currentTimeMillis();
            // nodes is non-empty here because checkLowCodeModeParameters has already thrown on a
            // null or empty list.
            List<Map<String, Object>> nodes = (List<Map<String, Object>>) MapUtils.getObject(values, "nodes");

            // The version row keeps only node ids; the full node maps go into node version rows
            // below.
            List<String> nodeIds = nodes.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());

            // An effectively final copy that the anonymous map initializer can capture, since
            // ruleEngineId itself is reassigned above.
            String finalRuleEngineId = ruleEngineId;
            // The low-code draft stores only the fields listed here. Execution, trigger and
            // subscription settings in values are not copied onto the version row.
            ruleEngineVersionCreateResult = ruleEngineVersionRs.create(new HashMap<String, Object>() {{
                put("name", MapUtils.getString(values, "name"));
                put("group_id", MapUtils.getObject(values, "group_id"));
                put("is_enable", MapUtils.getBoolean(values, "is_enable"));
                put("labels", MapUtils.getString(values, "labels"));
                put("description", MapUtils.getString(values, "description"));

                put("rule_engine_id", finalRuleEngineId);
                put("mode", strMode);

                put("version", version);
                put("version_status", EnumVersionStatus.DESIGNING.getCode());

                put("fail_attempt_cnt", MapUtils.getInteger(values, "fail_attempt_cnt"));
                put("fail_attempt_interval", MapUtils.getInteger(values, "fail_attempt_interval"));
                put("final_fail_execute_strategy", MapUtils.getString(values, "final_fail_execute_strategy"));
                put("nodes", nodeIds);
            }});
            ruleEngineVersionCreateResult.getMeta().flush();
            ruleEngineVersionCreateResult.getMeta().commit();

            // getId after the commit gives the draft id, which links each node version row back to
            // this version.
            String ruleEngineVersionId = ruleEngineVersionCreateResult.getId();

            List<Map<String, Object>> batchNodeVersionCreateList = new ArrayList<>();
            for (Map<String, Object> node : nodes) {
                // Each node version row copies the draft's version stamp and designing status, and
                // records which node it came from through node_id.
                batchNodeVersionCreateList.add(new HashMap<String, Object>() {{
                    put("rule_engine_version_id", ruleEngineVersionId);
                    put("node_id", MapUtils.getString(node, "id"));
                    put("version", version);
                    put("version_status", EnumVersionStatus.DESIGNING.getCode());

                    put("name", MapUtils.getString(node, "name"));

                    // The group comes from key g inside settings and is skipped when settings is
                    // missing or empty. settings is still stored whole below.
                    Map<String, Object> settings = MapUtils.getMap(node, "settings");
                    if (MapUtils.isNotEmpty(settings)) {
                        // 所属组
                        put("group_id", MapUtils.getString(settings, "g"));
                    }
                    put("type_id", MapUtils.getString(node, "type_id"));
                    put("description", MapUtils.getString(node, "description"));
                    // is_active defaults to true when the key is absent or its value is null.
                    put("is_active", MapUtils.getBooleanValue(node, "is_active", true));
                    put("extensions", MapUtils.getObject(node, "extensions"));
                    put("settings", MapUtils.getObject(node, "settings"));
                    put("wires", MapUtils.getObject(node, "wires"));
                }});
            }

            // All node rows are created in one batch and committed after the version row.
            RecordSet nodeVersionResult = ruleEngineNodeVersionRs.create(batchNodeVersionCreateList);
            nodeVersionResult.getMeta().flush();
            nodeVersionResult.getMeta().commit();
        }
        // Holds the created version from either branch, or null when mode matched neither.
        return ruleEngineVersionCreateResult;
    }

    /**
     * Fills blank high-code settings with defaults and throws AppException for a code the matching
     * enum map does not contain, updating values in place. The fields are checked in the order
     * condition, main_program, execution_mode, execution_end, so the first bad one is the one
     * reported.
     */
    private void checkHighCodeModeParameters(Map<String, Object> values) {
        String condition = MapUtils.getString(values, "condition");
        if (StringUtils.isBlank(condition)) {
            values.put("condition", EnumHighCodePreCondition.NONE.getCode());
        } else if (!EnumHighCodePreCondition.toMap().containsKey(condition)) {
            throw new AppException(String.format("参数【values】字段【condition】类型【%s】暂未支持", condition));
        }

        String mainProgram = MapUtils.getString(values, "main_program");
        if (StringUtils.isBlank(mainProgram)) {
            values.put("main_program", EnumHighCodeMainProgram.EXPRESSION.getCode());
        } else if (!EnumHighCodePreCondition.toMap().containsKey(mainProgram)) {
            throw new AppException(String.format("参数【values】字段【main_program】类型【%s】暂未支持", mainProgram));
        }

        String executionMode = MapUtils.getString(values, "execution_mode");
        if (StringUtils.isBlank(executionMode)) {
            values.put("execution_mode", EnumHighCodeExecutionMode.ONCE.getCode());
        } else if (!EnumHighCodeExecutionMode.toMap().containsKey(executionMode)) {
            throw new AppException(String.format("参数【values】字段【execution_mode】类型【%s】暂未支持", executionMode));
        }

        String executionEnd = MapUtils.getString(values, "execution_end");
        if (StringUtils.isBlank(executionEnd)) {
            values.put("execution_end", EnumHighCodeExecutionEnd.EXPRESSION.getCode());
        } else if (!EnumHighCodeExecutionEnd.toMap().containsKey(executionEnd)) {
            throw new AppException(String.format("参数【values】字段【execution_end】类型【%s】暂未支持", executionEnd));
        }
    }

    /**
     * Requires a non-empty node list and a known type for every node. The first node whose type
     * EnumNodeType.of maps to UNKNOWN stops the save, and its name, id and type appear in the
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
                throw new AppException(String.format("节点【%s(%s)】配置的类型【%s】暂未支持", nodeName, nodeId, strNodeType));
            }
        }
    }

    /**
     * Promotes one version to executing for its rule engine. It publishes a stop message for the
     * versions executing now, marks the chosen one executing, stops every older non-stopped
     * version in both status fields, and finally passes the id to applyVersion. Example: with v1
     * (version 100, executing) and v2 (version 200, designing), releasing v2 publishes
     * "stopLowCode|v1", sets v2 to executing and sets v1 to stopped.
     */
    @MethodService(name = "release", description = "版本发布")
    public void release(RecordSet rs) {
        // A null or empty record set is rejected with an AppException.
        if (rs == null || !rs.any()) {
            throw new AppException("请选择待【发布】的规则引擎版本");
        }

        String ruleEngineVersionId = rs.getId();

        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // The version is re-read by id to obtain the rule_engine_id and version stamp that the
        // later filters need.
        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(Filter.equal("id", ruleEngineVersionId),
                Arrays.asList("rule_engine_id", "version"), 1, 0, "");
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            throw new AppException(String.format("没有查询到规则引擎版本【%s】信息", ruleEngineVersionId));
        }

        Map<String, Object> ruleEngineVersionMap = ruleEngineVersionMapList.get(0);
        String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
        Long ruleEngineVersion = MapUtils.getLong(ruleEngineVersionMap, "version");
        // This list includes the version being released if it is already executing, and in that
        // case its id goes into the stop message too.
        List<Map<String, Object>> ruleEngineCurrentVersionMapList = ruleEngineVersionRs.search(Filter.AND(Filter.equal("rule_engine_id", ruleEngineId), Filter.equal("version_status", EnumVersionStatus.EXECUTING.getCode())),
                Arrays.asList("id", "rule_engine_id"), 1000000, 0, "");
        if (CollectionUtils.isNotEmpty(ruleEngineCurrentVersionMapList)) {
            Set<String> ruleEngineVersionIdSet = ruleEngineCurrentVersionMapList.stream().map(ruleEngineCurrentVersionMap -> MapUtils.getString(ruleEngineCurrentVersionMap, "id")).collect(Collectors.toSet());

            // The message is "stopLowCode|" followed by the comma-joined ids, for example
            // "stopLowCode|a,b". The id order follows the HashSet and is not fixed.
            RecordSet redis = rs.getMeta().get("redis_utils");
            String ruleEngineVersionIdStr = String.join(",", ruleEngineVersionIdSet);
            String message = String.format("stopLowCode|%s", ruleEngineVersionIdStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
            LOGGER.info("规则引擎-->发布规则引擎版本【{}】，停用规则引擎版本【{}】", ruleEngineVersionId, ruleEngineVersionIdStr);
        }

        // The new status is flushed and committed before the history query, so the released row is
        // persisted first.
        ruleEngineVersionRs.browse(ruleEngineVersionId).update(new HashMap<String, Object>() {{
            put("version_status", EnumVersionStatus.EXECUTING.getCode());
        }});
        ruleEngineVersionRs.getMeta().flush();
        ruleEngineVersionRs.getMeta().commit();

        // History is chosen by a strict less-than on the version stamp, so newer versions of the
        // same rule engine keep their status.
        List<Map<String, Object>> historyVersionMapList = ruleEngineVersionRs.search(Filter.AND(Filter.equal("rule_engine_id", ruleEngineId), Filter.less("version", ruleEngineVersion),
                Filter.notEqual("version_status", EnumVersionStatus.STOPPED.getCode())), Collections.singletonList("id"), 0, 0, "");
        Set<String> historyVersionIds = new HashSet<>();
        for (Map<String, Object> historyVersionMap : historyVersionMapList) {
            historyVersionIds.add(MapUtils.getString(historyVersionMap, "id"));
        }

        if (CollectionUtils.isNotEmpty(historyVersionIds)) {
            List<Map<String, Object>> historyVersionList = new ArrayList<>();
            for (String historyVersionId : historyVersionIds) {
                Map<String, Object> historyVersionMap = new HashMap<>();
                historyVersionMap.put("id", historyVersionId);
                historyVersionMap.put("version_status", EnumVersionStatus.STOPPED.getCode());
                // Each history row gets both version_status and execution_status set to stopped in
                // one batchUpdate, whereas save's high-code branch sets only version_status.
                historyVersionMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());

                historyVersionList.add(historyVersionMap);
            }

            // 所有历史版本全部停用，仅保留最新版本
            ruleEngineVersionRs.batchUpdate(historyVersionList);
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();
        }


        // applyVersion receives the released id after the history update has been committed.
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        ruleEngineRs.browse(ruleEngineId).call("applyVersion", ruleEngineVersionId);
    }

    /**
     * For the given rule engine ids, copies the executing HIGH_CODE versions onto iiot_ruleengine,
     * then the executing LOW_CODE versions and their nodes onto iiot_ruleengine and
     * iiot_ruleengine_node. Rows that do not exist yet are created and the rest are batch-updated.
     * It ends by publishing a startLowCode message with the enabled low-code version ids. Any
     * exception is logged and rethrown wrapped in an AppException, but batches already committed
     * stay committed.
     */
    @MethodService(name = "batchRelease", description = "批量规则引擎版本发布")
    public void batchRelease(RecordSet rs, List<String> ruleEngineIds) {
        try {
            LOGGER.info("批量发布规则引擎：{}", ruleEngineIds);
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            // Existing rule engine ids are read once here, and both the high-code and low-code
            // passes classify create versus update against this same snapshot.
            List<Map<String, Object>> hCRuleEngineMapList = ruleEngineRs.search(Filter.in("id", ruleEngineIds), Collections.singletonList("id"), 0, 0, "");
            List<String> existRuleEngineIds = new ArrayList<>();
            for (Map<String, Object> hCRuleEngineMap : hCRuleEngineMapList) {
                existRuleEngineIds.add(MapUtils.getString(hCRuleEngineMap, "id"));
            }

            // rs is this version model itself. "*" requests every column so the whole version row
            // can be copied onto the rule engine row.
            List<Map<String, Object>> hCRuleEngineVersionMapList = rs.search(Filter.AND(Filter.in("rule_engine_id", ruleEngineIds),
                    Filter.equal("mode", EnumRuleEngineMode.HIGH_CODE.getCode()),
                    Filter.equal("version_status", EnumVersionStatus.EXECUTING.getCode())),
                    Collections.singletonList("*"), 0, 0, "");

            List<Map<String, Object>> batchCreateHCRuleEngineMapList = new ArrayList<>();
            List<Map<String, Object>> batchUpdateHCRuleEngineMapList = new ArrayList<>();
            for (Map<String, Object> hCRuleEngineVersionMap : hCRuleEngineVersionMapList) {
                String ruleEngineVersionId = MapUtils.getString(hCRuleEngineVersionMap, "id");
                String ruleEngineId = MapUtils.getString(hCRuleEngineVersionMap, "rule_engine_id");

                String description = MapUtils.getString(hCRuleEngineVersionMap, "description");

                // A blank next_time is dropped so the blank is not written onto the rule engine
                // row.
                if (StringUtils.isBlank(MapUtils.getString(hCRuleEngineVersionMap, "next_time"))) {
                    hCRuleEngineVersionMap.remove("next_time");
                }
                // Tenant and audit columns are removed so they are not copied from the version row
                // onto the target row.
                hCRuleEngineVersionMap.remove("tenant_id");
                hCRuleEngineVersionMap.remove("create_user");
                hCRuleEngineVersionMap.remove("create_date");
                hCRuleEngineVersionMap.remove("update_user");
                hCRuleEngineVersionMap.remove("update_date");

                // The version row is reshaped into a rule engine row. id becomes the rule engine
                // id, the version id moves to current_version_id, and description is renamed to
                // describe. Version-only columns are removed next.
                hCRuleEngineVersionMap.put("id", ruleEngineId);
                hCRuleEngineVersionMap.put("current_version_id", ruleEngineVersionId);
                hCRuleEngineVersionMap.put("describe", description);

                hCRuleEngineVersionMap.remove("description");
                hCRuleEngineVersionMap.remove("rule_engine_id");
                hCRuleEngineVersionMap.remove("version");
                hCRuleEngineVersionMap.remove("version_status");

                // Example: for ids [A, B] where only A exists in iiot_ruleengine, A's version goes
                // to the update batch and B's goes to the create batch.
                if (!existRuleEngineIds.contains(ruleEngineId)) {
                    batchCreateHCRuleEngineMapList.add(hCRuleEngineVersionMap);
                } else {
                    batchUpdateHCRuleEngineMapList.add(hCRuleEngineVersionMap);
                }
            }

            if (CollectionUtils.isNotEmpty(batchCreateHCRuleEngineMapList)) {
                LOGGER.info("批量创建高码规则引擎：{}", JSON.toJSONString(batchCreateHCRuleEngineMapList));
                ruleEngineRs.create(batchCreateHCRuleEngineMapList);
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();
            }

            if (CollectionUtils.isNotEmpty(batchUpdateHCRuleEngineMapList)) {
                LOGGER.info("批量更新高码规则引擎：{}", JSON.toJSONString(batchUpdateHCRuleEngineMapList));
                ruleEngineRs.batchUpdate(batchUpdateHCRuleEngineMapList);
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();
            }

            // The second pass uses the same filter with mode LOW_CODE.
            List<Map<String, Object>> lCRuleEngineVersionMapList = rs.search(Filter.AND(Filter.in("rule_engine_id", ruleEngineIds),
                    Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode()),
                    Filter.equal("version_status", EnumVersionStatus.EXECUTING.getCode())),
                    Collections.singletonList("*"), 0, 0, "");
            // This version-id-to-rule-engine-id map drives the node version query and supplies
            // rule_engine_id for each copied node.
            Map<String, String> ruleEngineVersionId2RuleEngineId = new HashMap<>();
            Set<String> enabledRuleEngineVersionIds = new HashSet<>();
            for (Map<String, Object> lCRuleEngineVersionMap : lCRuleEngineVersionMapList) {
                String ruleEngineId = MapUtils.getString(lCRuleEngineVersionMap, "rule_engine_id");
                String ruleEngineVersionId = MapUtils.getString(lCRuleEngineVersionMap, "id");
                ruleEngineVersionId2RuleEngineId.put(ruleEngineVersionId, ruleEngineId);

                // A missing is_enable counts as disabled here, the opposite of save's high-code
                // default. Only enabled versions go into the start message.
                boolean isEnable = MapUtils.getBoolean(lCRuleEngineVersionMap, "is_enable", false);
                if (isEnable) {
                    // 已启用，需要同步规则引擎到Redis中，开始工作
                    enabledRuleEngineVersionIds.add(ruleEngineVersionId);
                }
            }

            Set<String> existRuleEngineNodeIds = new HashSet<>();
            RecordSet ruleEngineNodeRs = rs.getMeta().get("iiot_ruleengine_node");
            // The existing node ids of the given rule engines decide create versus update for the
            // copied nodes, which are keyed by their canvas node_id.
            List<Map<String, Object>> ruleEngineNodeMapList = ruleEngineNodeRs.search(Filter.in("rule_engine_id", ruleEngineIds), Collections.singletonList("*"), 1000000, 0, "rule_engine_id");
            for (Map<String, Object> ruleEngineNodeMap : ruleEngineNodeMapList) {
                existRuleEngineNodeIds.add(MapUtils.getString(ruleEngineNodeMap, "id"));
            }

            List<Map<String, Object>> batchCreateLCRuleEngineNodeMapList = new ArrayList<>();
            List<Map<String, Object>> batchUpdateLCRuleEngineNodeMapList = new ArrayList<>();
            RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
            // Only node versions whose own version_status is executing are copied. Node rows of
            // the chosen versions with any other status are skipped.
            List<Map<String, Object>> ruleEngineNodeVersionMapList = ruleEngineNodeVersionRs.search(Filter.AND(Filter.in("rule_engine_version_id", ruleEngineVersionId2RuleEngineId.keySet()),
                    Filter.equal("version_status", EnumVersionStatus.EXECUTING.getCode())),
                    Collections.singletonList("*"), 1000000, 0, "rule_engine_version_id");
            for (Map<String, Object> ruleEngineNodeVersionMap : ruleEngineNodeVersionMapList) {
                String ruleEngineNodeId = MapUtils.getString(ruleEngineNodeVersionMap, "node_id");
                String ruleEngineVersionId = MapUtils.getString(ruleEngineNodeVersionMap, "rule_engine_version_id");

                ruleEngineNodeVersionMap.remove("tenant_id");
                ruleEngineNodeVersionMap.remove("create_user");
                ruleEngineNodeVersionMap.remove("create_date");
                ruleEngineNodeVersionMap.remove("update_user");
                ruleEngineNodeVersionMap.remove("update_date");

                // The node version becomes a node row keyed by node_id, with current_version_id
                // and rule_engine_id set from the lookup map. Version-only keys are removed below.
                ruleEngineNodeVersionMap.put("id", ruleEngineNodeId);
                ruleEngineNodeVersionMap.put("current_version_id", ruleEngineVersionId);
                ruleEngineNodeVersionMap.put("rule_engine_id", ruleEngineVersionId2RuleEngineId.get(ruleEngineVersionId));

                ruleEngineNodeVersionMap.remove("rule_engine_version_id");
                ruleEngineNodeVersionMap.remove("node_id");
                ruleEngineNodeVersionMap.remove("version");
                ruleEngineNodeVersionMap.remove("version_status");

                if (!existRuleEngineNodeIds.contains(ruleEngineNodeId)) {
                    batchCreateLCRuleEngineNodeMapList.add(ruleEngineNodeVersionMap);
                } else {
                    batchUpdateLCRuleEngineNodeMapList.add(ruleEngineNodeVersionMap);
                }
            }

            if (CollectionUtils.isNotEmpty(batchCreateLCRuleEngineNodeMapList)) {
                LOGGER.info("批量创建低码规则引擎节点：{}", JSON.toJSONString(batchCreateLCRuleEngineNodeMapList));
                ruleEngineNodeRs.create(batchCreateLCRuleEngineNodeMapList);
                ruleEngineNodeRs.getMeta().flush();
                ruleEngineNodeRs.getMeta().commit();
            }

            if (CollectionUtils.isNotEmpty(batchUpdateLCRuleEngineNodeMapList)) {
                LOGGER.info("批量更新低码规则引擎节点：{}", JSON.toJSONString(batchUpdateLCRuleEngineNodeMapList));
                ruleEngineNodeRs.batchUpdate(batchUpdateLCRuleEngineNodeMapList);
                ruleEngineNodeRs.getMeta().flush();
                ruleEngineNodeRs.getMeta().commit();
            }

            // Low-code versions are reshaped the same way as high-code ones, but only after their
            // nodes have been written and committed.
            List<Map<String, Object>> batchCreateLCRuleEngineMapList = new ArrayList<>();
            List<Map<String, Object>> batchUpdateLCRuleEngineMapList = new ArrayList<>();
            for (Map<String, Object> lCRuleEngineVersionMap : lCRuleEngineVersionMapList) {
                String ruleEngineVersionId = MapUtils.getString(lCRuleEngineVersionMap, "id");
                String ruleEngineId = MapUtils.getString(lCRuleEngineVersionMap, "rule_engine_id");

                String description = MapUtils.getString(lCRuleEngineVersionMap, "description");

                if (StringUtils.isBlank(MapUtils.getString(lCRuleEngineVersionMap, "next_time"))) {
                    lCRuleEngineVersionMap.remove("next_time");
                }
                lCRuleEngineVersionMap.remove("tenant_id");
                lCRuleEngineVersionMap.remove("create_user");
                lCRuleEngineVersionMap.remove("create_date");
                lCRuleEngineVersionMap.remove("update_user");
                lCRuleEngineVersionMap.remove("update_date");

                lCRuleEngineVersionMap.put("id", ruleEngineId);
                lCRuleEngineVersionMap.put("current_version_id", ruleEngineVersionId);
                lCRuleEngineVersionMap.put("describe", description);

                lCRuleEngineVersionMap.remove("description");
                lCRuleEngineVersionMap.remove("rule_engine_id");
                lCRuleEngineVersionMap.remove("version");
                lCRuleEngineVersionMap.remove("version_status");

                if (StringUtils.isBlank(MapUtils.getString(lCRuleEngineVersionMap, "next_time"))) {
                    lCRuleEngineVersionMap.remove("next_time");
                }

                if (!existRuleEngineIds.contains(ruleEngineId)) {
                    batchCreateLCRuleEngineMapList.add(lCRuleEngineVersionMap);
                } else {
                    batchUpdateLCRuleEngineMapList.add(lCRuleEngineVersionMap);
                }
            }

            if (CollectionUtils.isNotEmpty(batchCreateLCRuleEngineMapList)) {
                LOGGER.info("批量创建低码规则引擎：{}", JSON.toJSONString(batchCreateLCRuleEngineMapList));
                ruleEngineRs.create(batchCreateLCRuleEngineMapList);
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();
            }

            if (CollectionUtils.isNotEmpty(batchUpdateLCRuleEngineMapList)) {
                LOGGER.info("批量更新低码规则引擎：{}", JSON.toJSONString(batchUpdateLCRuleEngineMapList));
                ruleEngineRs.batchUpdate(batchUpdateLCRuleEngineMapList);
                ruleEngineRs.getMeta().flush();
                ruleEngineRs.getMeta().commit();
            }

            // With no enabled low-code versions the message is "startLowCode|" with nothing after
            // the bar. It is published on the same channel that release uses for stop messages.
            RecordSet redis = rs.getMeta().get("redis_utils");
            String strEnabledRuleEngineVersionIds = String.join(",", enabledRuleEngineVersionIds);
            String message = String.format("startLowCode|%s", strEnabledRuleEngineVersionIds);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        } catch (Exception e) {
            LOGGER.error("批量发布规则引擎【{}】失败", ruleEngineIds, e);
            throw new AppException(String.format("批量发布规则引擎【%s】失败", ruleEngineIds), e);
        }
    }
}
