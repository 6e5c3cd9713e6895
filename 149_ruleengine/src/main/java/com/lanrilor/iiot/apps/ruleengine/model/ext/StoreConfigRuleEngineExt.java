/*
 * Extends the iiot_store_config model with a rule-engine retention setting in days. On init it
 * makes sure the iiot_ruleengine time-series database and its execution-instance and execution-log
 * tables exist in the default store model, then applies the stored retention to that database. The
 * setting itself lives in iiot_system_configuration: getCreateData supplies its seed row,
 * getSearchResultItem overlays its current value, updateConfig writes changes and reset sets it
 * back to 30. Every override calls the parent implementation through callSuper, so the other store
 * settings keep their handling.
 */
package com.lanrilor.iiot.apps.ruleengine.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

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

@SDK.Model(name = "iiot_store_config",parent = "iiot_store_config" ,type = SDK.Model.ModelType.Data, displayName = "存储配置")
public class StoreConfigRuleEngineExt extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoreConfigRuleEngineExt.class);
    /**
     * Bounded to 30 through 365 days with default 30; the same 30 is the fallback in init and the
     * value reset writes.
     */
    static Property rule_engine_retention_policy = Property.Integer().displayName("存储（天）").description("规则引擎历史数据过期策略").isRequired()
            .minValue(30).maxValue(365).defaultValue(30);

    /**
     * Used as the field read in init, as the system configuration key, and as the map key in
     * update values and search results.
     */
    private static final String RULE_ENGINE_RETENTION_POLICY_KEY = "store.rule_engine_retention_policy";

    public void init(RecordSet rs) {
        // The parent init runs first and outside the try, so its failures propagate while
        // everything below only logs.
        rs.callSuper(StoreConfigRuleEngineExt.class, "init");

        try {
            int ruleEngineRetentionPolicy = 30;
            // An empty filter with limit 1 reads the first record; if no record exists or the
            // value is missing, 30 stays.
            List<Map<String, Object>> valuesList = rs.search(new Filter(), Collections.singletonList(RULE_ENGINE_RETENTION_POLICY_KEY), 1, 0, "");
            if (CollectionUtils.isNotEmpty(valuesList)) {
                ruleEngineRetentionPolicy = MapUtils.getIntValue(valuesList.get(0), RULE_ENGINE_RETENTION_POLICY_KEY, 30);
            }

            // The store model is resolved by name at runtime, so every database call below goes to
            // whichever model is the configured default.
            String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            // Creation is guarded by existence checks, so repeated init calls leave an existing
            // database and tables untouched.
            if (!(boolean) rs.getMeta().get(storeModelName).call("existsDB", "iiot_ruleengine")) {
                rs.getMeta().get(storeModelName).call("createDB", "iiot_ruleengine");
                LOGGER.info("存储管理-->规则引擎数据库【{}】创建成功", "iiot_ruleengine");
            }
            if (!(boolean) rs.getMeta().get(storeModelName).call("existsTable", "iiot_ruleengine", "iiot_ruleengine_execute_instance")) {
                // Each row describes one execution instance; rule_engine_id is a tag, so rows are
                // grouped per rule engine.
                rs.getMeta().get(storeModelName).call("createTable", "iiot_ruleengine",
                        "iiot_ruleengine_execute_instance",
                        " (time TIMESTAMP, id BINARY(64), rule_engine_current_version_id BINARY(64)," +
                                " rule_engine_name BINARY(128), execute_status BINARY(16), execute_input BINARY(20480)," +
                                " execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT," +
                                " execute_output BINARY(20480)) TAGS (rule_engine_id BINARY(64))");
                LOGGER.info("存储管理-->规则引擎执行实例表【{}】创建成功", "iiot_ruleengine_execute_instance");
            }
            if (!(boolean) rs.getMeta().get(storeModelName).call("existsTable", "iiot_ruleengine", "iiot_ruleengine_execute_log")) {
                // Log rows link to an execution instance through execute_instance_id and are
                // tagged by both rule engine and node.
                rs.getMeta().get(storeModelName).call("createTable", "iiot_ruleengine",
                        "iiot_ruleengine_execute_log",
                        " (time TIMESTAMP, execute_instance_id BINARY(64), rule_engine_current_version_id BINARY(64)," +
                                " rule_engine_name BINARY(128), rule_engine_node_name BINARY(128), execute_status BINARY(16)," +
                                " execute_start_time TIMESTAMP, execute_end_time TIMESTAMP, execute_spend_millis BIGINT," +
                                " content BINARY(10240), error_message BINARY(10240), message_in BINARY(10240)," +
                                " message_out BINARY(10240))TAGS (rule_engine_id BINARY(64), rule_engine_node_id BINARY(64))");
                LOGGER.info("存储管理-->规则引擎执行日志表【{}】创建成功", "iiot_ruleengine_execute_log");
            }
            // Runs on every init, not only after creation, so a changed retention is applied on
            // the next init; 90 days is sent as "90d".
            rs.getMeta().get(storeModelName).call("updateRetentionPolicyForDatabase", "iiot_ruleengine", "", ruleEngineRetentionPolicy + "d");
        } catch (Exception e) {
            // Any store failure is logged and swallowed, so init of the model still completes.
            LOGGER.error("存储管理-->规则引擎拓展init异常", e);
        }
    }

    public List<Map<String, Object>> getCreateData(RecordSet rs, String key, Object value) {
        // For the retention key, a single row is produced, marked unmodifiable and telling users
        // to change it on the storage management page; every other key goes to the parent.
        if (RULE_ENGINE_RETENTION_POLICY_KEY.equals(key)) {
            return new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("category", "iiot_ruleengine");
                    put("level", "20");
                    put("key", RULE_ENGINE_RETENTION_POLICY_KEY);
                    put("value", value);
                    put("description", "时序数据存储的执行历史保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
                    put("unmodifiable", true);
                }});
            }};
        }
        return (List<Map<String, Object>>) rs.callSuper(StoreConfigRuleEngineExt.class, "getCreateData", key, value);
    }

    public Map<String, Object> getSearchResultItem(RecordSet rs, String storeModelType) {
        Map<String, Object> result = (Map<String, Object>) rs.callSuper(StoreConfigRuleEngineExt.class, "getSearchResultItem", storeModelType);
        // A null parent result is replaced with an empty map so the retention value can still be
        // added.
        if (result == null) {
            result = new HashMap<>();
        }
        RecordSet systemConfigRs = rs.getMeta().get("iiot_system_configuration");
        List<String> properties = Collections.singletonList(RULE_ENGINE_RETENTION_POLICY_KEY);
        // Limit 10 is ample because the filter matches only the retention key; if no row exists,
        // the result simply lacks that key.
        List<Map<String, Object>> systemConfigMapList = systemConfigRs.search(Filter.in("key", properties),
                Arrays.asList("key", "value"), 10, 0, "");
        for (Map<String, Object> systemConfigMap : systemConfigMapList) {
            String key = MapUtils.getString(systemConfigMap, "key");
            if (RULE_ENGINE_RETENTION_POLICY_KEY.equals(key)) {
                result.put(RULE_ENGINE_RETENTION_POLICY_KEY, systemConfigMap.get("value"));
            }
        }
        return result;
    }

    public void updateConfig(RecordSet rs, Map<String, Object> values) {
        rs.callSuper(StoreConfigRuleEngineExt.class, "updateConfig", values);
        // The parent is called even with null values; the null check only guards the containsKey
        // below.
        if (values == null) {
            return;
        }
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        if (values.containsKey(RULE_ENGINE_RETENTION_POLICY_KEY)) {
            // Only the retention key is written here; other keys are left to the parent update.
            configRs.call("setValue", RULE_ENGINE_RETENTION_POLICY_KEY, values.get(RULE_ENGINE_RETENTION_POLICY_KEY));
        }
    }

    public void reset(RecordSet rs) {
        rs.callSuper(StoreConfigRuleEngineExt.class, "reset");
        RecordSet systemConfigRs = rs.getMeta().get("iiot_system_configuration");
        // find with limit 1 takes the first matching configuration row, and its value is set back
        // to 30 days, the field's default.
        RecordSet systemConfigResult = systemConfigRs.find(Filter.equal("key", RULE_ENGINE_RETENTION_POLICY_KEY), 1, 0, "");
        systemConfigResult.update(new HashMap<String, Object>() {{
            put("value", 30);
        }});
    }

}
