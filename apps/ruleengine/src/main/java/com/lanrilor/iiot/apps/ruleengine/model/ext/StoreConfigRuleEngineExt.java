/*
 * Adds a rule-engine retention setting to the iiot_store_config model and keeps it in
 * iiot_system_configuration under one key. init reads that setting, falling back to 30 days. It
 * then makes sure the iiot_ruleengine database and its three tables exist on the default store
 * model, and applies the setting as that database's retention policy. The other four methods add
 * handling of that one key to the parent behaviour they reach through callSuper. Store operations
 * are called by string method name on a model looked up at runtime, so the names must match what
 * that model exposes.
 */
package com.lanrilor.iiot.apps.ruleengine.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_store_config", parent = "iiot_store_config", type = Model.ModelType.Data, displayName = "存储配置")
public class StoreConfigRuleEngineExt extends BaseModel<StoreConfigRuleEngineExt> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StoreConfigRuleEngineExt.class);

    /**
     * Range 30 to 365 days, default 30; the same 30 is the fallback in init and the value written
     * by reset.
     */
    @Property(displayName = "规则引擎历史数据过期策略（天）", dataType = DataType.INTEGER, defaultValue = "30")
    @Validate.NotBlank
    @Validate.Min(30)
    @Validate.Max(365)
    private Integer rule_engine_retention_policy;
    /**
     * Row key in iiot_system_configuration, and also the map key used in search results and in
     * updateConfig input.
     */
    private static final String RULE_ENGINE_RETENTION_POLICY_KEY = "store.rule_engine_retention_policy";

    /**
     * The parent init runs first. Every later step is inside one try, so any failure is logged and
     * not rethrown, and the remaining steps are skipped.
     */
    public void init(RecordSet rs) {
        rs.callSuper(StoreConfigRuleEngineExt.class, "init");
        try {
            // 规则引擎历史数据过期策略（天）
            int ruleEngineRetentionPolicy = 30;
            // Fetches at most one row at offset 0, with only the key and value fields.
            List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_system_configuration").search(
                    Filter.equal("key", RULE_ENGINE_RETENTION_POLICY_KEY),
                    Arrays.asList("key", "value"),
                    1, 0, "");
            if (CollectionUtils.isNotEmpty(valuesList)) {
                // A row whose value is missing or not convertible still yields 30; a stored "90"
                // yields 90.
                ruleEngineRetentionPolicy = MapUtils.getIntValue(valuesList.get(0), "value", 30);
            }
            // All later storage calls go to the store model whose name this returns.
            String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            // The result is unboxed to boolean, so a null reply throws a NullPointerException,
            // which the catch below logs.
            if (!(Boolean) rs.getMeta().get(storeModelName).call("existsDB", "iiot_ruleengine")) {
                // 数据库不存在，创建数据库
                rs.getMeta().get(storeModelName).call("createDB", "iiot_ruleengine");
                LOGGER.info("存储管理-->规则引擎数据库【{}】创建成功", "iiot_ruleengine");
            }
            // Each table is checked and created on its own, so a database that is already partly
            // set up gets only its missing tables.
            if (!(Boolean) rs.getMeta().get(storeModelName).call("existsTable", "iiot_ruleengine", "iiot_ruleengine_execute_instance")) {
                rs.getMeta().get(storeModelName).call("createTable", "iiot_ruleengine",
                        "iiot_ruleengine_execute_instance",
                        " (time TIMESTAMP, id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128)," +
                                "rule_engine_node_id BINARY(128), rule_engine_node_name BINARY(500), execute_status BINARY(16), " +
                                "execute_input BINARY(20480), execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT, " +
                                "execute_output BINARY(20480)) TAGS (rule_engine_id BINARY(64))");
                LOGGER.info("存储管理-->规则引擎执行实例表【{}】创建成功", "iiot_ruleengine_execute_instance");
            }
            if (!(Boolean) rs.getMeta().get(storeModelName).call("existsTable", "iiot_ruleengine", "iiot_ruleengine_execute_log")) {
                rs.getMeta().get(storeModelName).call("createTable", "iiot_ruleengine",
                        "iiot_ruleengine_execute_log",
                        " (time TIMESTAMP, execute_instance_id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), " +
                                "rule_engine_node_name BINARY(128), execute_status BINARY(16), execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, " +
                                "execute_spend_millis BIGINT, content BINARY(10240), error_message BINARY(10240), message_in BINARY(10240), " +
                                "message_out BINARY(10240)) TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64), sequence_number INT)");
                LOGGER.info("存储管理-->规则引擎执行日志表【{}】创建成功", "iiot_ruleengine_execute_log");
            }
            if (!(Boolean) rs.getMeta().get(storeModelName).call("existsTable", "iiot_ruleengine", "iiot_ruleengine_function_node_log")) {
                rs.getMeta().get(storeModelName).call("createTable", "iiot_ruleengine",
                        "iiot_ruleengine_function_node_log",
                        " (time TIMESTAMP, execute_instance_id BINARY(64), rule_engine_current_version_id BINARY(64), rule_engine_name BINARY(128), " +
                                "rule_engine_node_name BINARY(128), level BINARY(16), content BINARY(10240), exception_stack_trace BINARY(20480)) " +
                                "TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64), sequence_number INT)");
                LOGGER.info("存储管理-->规则引擎函数节点日志表【{}】创建成功", "iiot_ruleengine_function_node_log");
            }

            // 更新数据库保留策略
            rs.getMeta().get(storeModelName).call("updateRetentionPolicyForDatabase", "iiot_ruleengine", "",
                    ruleEngineRetentionPolicy + "d");
        } catch (Exception e) {
            LOGGER.error("存储管理-->规则引擎拓展init异常", e);
        }
    }

    /**
     * For the retention key, this returns one row built here instead of the parent's rows; every
     * other key is handled by the parent.
     */
    public List<Map<String, Object>> getCreateData(RecordSet rs, String key, Object value) {
        if (RULE_ENGINE_RETENTION_POLICY_KEY.equals(key)) {
            return new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("category", "iiot_ruleengine");
                    // The level is a String while unmodifiable is a Boolean, and both are stored
                    // as given.
                    put("level", "20");
                    put("key", RULE_ENGINE_RETENTION_POLICY_KEY);
                    // The caller's value is stored unchanged, with no range check here.
                    put("value", value);
                    put("description", "时序数据存储的执行历史保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
                    put("unmodifiable", true);
                }});
            }};
        }
        return (List<Map<String, Object>>) rs.callSuper(StoreConfigRuleEngineExt.class, "getCreateData", key, value);
    }

    /**
     * Adds the stored retention value to the parent's result map, using a new map when the parent
     * returns null.
     */
    public Map<String, Object> getSearchResultItem(RecordSet rs, String storeModelType) {
        Map<String, Object> result = (Map<String, Object>) rs.callSuper(StoreConfigRuleEngineExt.class, "getSearchResultItem", storeModelType);
        if (result == null) {
            result = new HashMap<>();
        }
        RecordSet systemConfigRs = rs.getMeta().get("iiot_system_configuration");
        List<String> properties = Collections.singletonList(RULE_ENGINE_RETENTION_POLICY_KEY);
        // With a single key the in-filter matches at most that key's rows. If no row exists, the
        // key is left out of the result, not set to null.
        List<Map<String, Object>> systemConfigMapList = systemConfigRs.search(Filter.in("key", properties),
                Arrays.asList("key", "value"), 10, 0, "");
        for (Map<String, Object> systemConfigMap : systemConfigMapList) {
            String key = MapUtils.getString(systemConfigMap, "key");
            if (RULE_ENGINE_RETENTION_POLICY_KEY.equals(key)) {
                // When several rows share the key, the last one in search order wins.
                result.put(RULE_ENGINE_RETENTION_POLICY_KEY, systemConfigMap.get("value"));
            }
        }
        return result;
    }

    /**
     * The parent update runs even when values is null.
     */
    public void updateConfig(RecordSet rs, Map<String, Object> values) {
        rs.callSuper(StoreConfigRuleEngineExt.class, "updateConfig", values);
        if (values == null) {
            return;
        }
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // The stored value changes only when the key is present. A present key mapped to null
        // still passes null to setByKey.
        if (values.containsKey(RULE_ENGINE_RETENTION_POLICY_KEY)) {
            configRs.call("setByKey", RULE_ENGINE_RETENTION_POLICY_KEY, values.get(RULE_ENGINE_RETENTION_POLICY_KEY));
        }
    }

    public void reset(RecordSet rs){
        rs.callSuper(StoreConfigRuleEngineExt.class, "reset");
        RecordSet systemConfigRs = rs.getMeta().get("iiot_system_configuration");
        // Finds at most one matching row and overwrites its value with the Integer 30.
        RecordSet systemConfigResult = systemConfigRs.find(Filter.equal("key", RULE_ENGINE_RETENTION_POLICY_KEY),1,0,"");
        systemConfigResult.update(new HashMap<String, Object>() {{
            put("value", 30);
        }});
    }
}
