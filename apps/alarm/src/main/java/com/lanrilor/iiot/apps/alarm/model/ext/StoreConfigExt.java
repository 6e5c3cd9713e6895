/*
 * Adds an alarm-history retention setting, in days, to the store-configuration model. The setting
 * is kept in the `iiot_system_configuration` model under one key. `init` reads the model's stored
 * retention value. It then makes sure the alarm database and history table exist in the default
 * time-series store, and applies the retention there. `getCreateData`, `getSearchResultItem`,
 * `updateConfig` and `reset` seed, read, save and restore the configuration entry. Most of these
 * methods first delegate to the parent through `callSuper`, and only `init` writes the shared
 * static cache of the retention value.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_store_config",
        parent = "iiot_store_config",
        type = SDK.Model.ModelType.Data,
        displayName = "归档存储配置"
)
public class StoreConfigExt extends Model {

    //归档存储字段
    static Property alarm_retention_policy = Property.Integer().displayName("存储（天）").description("报警历史数据过期策略")
            .defaultValue(180).minValue(30).maxValue(2000).isRequired();
    /**
     * Key of the system configuration entry that holds the retention days; every method below
     * except `init` locates the entry through it.
     */
    static final String alarm_retention_policy_key = "store.alarm_retention_policy";

    private static final Logger logger = LoggerFactory.getLogger(StoreConfigExt.class);

    /**
     * Static cache of the retention days, written only by `init`; it keeps 180 when `init` returns
     * early or fails before the cache is assigned.
     */
    public static Integer alarm_retention_policy_time = 180;

    public void init(RecordSet rs) {
        rs.callSuper(StoreConfigExt.class, "init");
        try {
            // Only the first record's retention value is used; with no records nothing is created
            // in the store and the cache is left as it was.
            List<Map<String, Object>> valuesList = rs.search(null, Arrays.asList("alarm_retention_policy"), 1, 0, "");
            if (CollectionUtils.isEmpty(valuesList)) {
                return;
            }

            // 创建数据库以及表
            String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");

            // Checking before creating lets `init` run repeatedly without trying to recreate the
            // database.
            if (!(Boolean) rs.getMeta().get(storeModelName).call("existsDB", AlarmConstant.DATABASE_ALARM)) {
                rs.getMeta().get(storeModelName).call("createDB", AlarmConstant.DATABASE_ALARM);
            }

            // The schema string defines the data columns and the per-series tags `entity_id`,
            // `alarm_id`, `alarm_type` and `is_not`.
            if (!(Boolean) rs.getMeta().get(storeModelName).call("existsTable", AlarmConstant.DATABASE_ALARM, AlarmConstant.MEASUREMENT_ALARM_HISTORY)) {
                rs.getMeta().get(storeModelName).call("createTable", AlarmConstant.DATABASE_ALARM, AlarmConstant.MEASUREMENT_ALARM_HISTORY, " (time TIMESTAMP,id BINARY(64),trigger_time BIGINT,relieve_time BIGINT,alarm_name BINARY(64),attribute_value BINARY(1000),initial_attribute_value BINARY(1000), alarm_reason BINARY(500), solution BINARY(500), label BINARY(64), initial_trigger_time BIGINT, confirmation_time BIGINT, `state` BINARY(64), alarm_state BINARY(64), link_custom_property_ids BINARY(1000), attribute_value_define BINARY(640)) TAGS ( entity_id BINARY(64),alarm_id BINARY(64),alarm_type BINARY(64), is_not BINARY(64) )");
            }

            // For this store model only, tables created before the `initial_attribute_value`
            // column was part of the schema have the column added.
            if ("iiot_tdengine".equals(storeModelName)) {
                Boolean existInitialAttributeValue = (Boolean) rs.getMeta().get(storeModelName).call("existsColumn", AlarmConstant.DATABASE_ALARM, AlarmConstant.MEASUREMENT_ALARM_HISTORY, "initial_attribute_value");
                // 已有的表中缺少原始属性值列时，在表中添加该列
                if (!existInitialAttributeValue) {
                   rs.getMeta().get(storeModelName).call("alterTable", AlarmConstant.DATABASE_ALARM, AlarmConstant.MEASUREMENT_ALARM_HISTORY, "ADD COLUMN initial_attribute_value BINARY(1000)");
                }
            }
            // The retention is sent as a day string, so a stored 180 becomes "180d".
            rs.getMeta().get(storeModelName).call("updateRetentionPolicyForDatabase", AlarmConstant.DATABASE_ALARM, "", valuesList.get(0).get("alarm_retention_policy") + "d");
            // Falls back to 180 when the value is absent or cannot be read as an integer.
            alarm_retention_policy_time = MapUtils.getInteger(valuesList.get(0), "alarm_retention_policy", 180);
        } catch (Exception e) {
            logger.error("存储管理，报警拓展init异常", e);
        }
    }

    //获取系统配置存储字段默认值
    public List<Map<String, Object>> getCreateData(RecordSet rs, String key, Object value) {
        // Only this key is seeded here; any other key is passed to the parent.
        if ("alarm_retention_policy".equals(key)) {
            return new ArrayList<Map<String, Object>>() {
                {
                    add(new HashMap<String, Object>() {
                        {
                            put("category", "iiot_alarm");
                            put("level", "20");
                            put("key", alarm_retention_policy_key);
                            put("value", value);
                            put("description", "时序数据存储的报警历史保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
                            // The entry is flagged unmodifiable, and its description points users
                            // to the storage management page for changes.
                            put("unmodifiable", true);
                        }
                    });
                }
            };
        }
        return (List<Map<String, Object>>) rs.callSuper(StoreConfigExt.class, "getCreateData", key, value);
    }

    //返回存储字段
    public Map<String, Object> getSearchResultItem(RecordSet rs, String storeModelType) {
        //调用父类的getSearchResultItem方法执行归档存储配置向上递归
        Map<String, Object> result = (Map<String, Object>) rs.callSuper(StoreConfigExt.class, "getSearchResultItem", storeModelType);
        // The parent may return null, so a fresh map is used to carry the alarm field.
        if (result == null) {
            result = new HashMap<>();
        }

        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        List<String> properties = Arrays.asList(
                alarm_retention_policy_key
        );
        List<Map<String, Object>> configs = configRs.search(
                Filter.in("key", properties),
                Arrays.asList("key", "value"),
                10, 0, ""
        );
        for (Map<String, Object> config : configs) {
            String key = MapUtils.getString(config, "key");
            // The configuration key is mapped back to the model field name
            // `alarm_retention_policy`, so the caller sees it like the other store fields.
            if (alarm_retention_policy_key.equals(key)) {
                result.put("alarm_retention_policy", config.get("value"));
            }
        }
        return result;
    }


    // 保存配置
    public void updateConfig(RecordSet rs, Map<String, Object> values) {
        // The parent saves its own fields before the null check; a null map therefore reaches the
        // parent but changes nothing here.
        rs.callSuper(StoreConfigExt.class, "updateConfig", values);
        if (values == null) {
            return;
        }
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // Retention is written only when present, so a save that leaves the field out keeps the
        // current value.
        if (values.containsKey("alarm_retention_policy")) {
            String configKey = alarm_retention_policy_key;
            configRs.call("setByKey", configKey, values.get("alarm_retention_policy"));
        }
    }

    // 恢复默认配置
    public void reset(RecordSet rs) {
        rs.callSuper(StoreConfigExt.class, "reset");
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");

        // Only the configuration entry is reset; the store's retention policy and the static cache
        // are not touched here.
        RecordSet alarm = configRs.find(Filter.equal("key", alarm_retention_policy_key), 1, 0, "");
        alarm.update(new HashMap<String, Object>() {{
            // 180 matches the property's default value and the fallback used in `init`.
            put("value", 180);
        }});
    }


}
