/*
 * Adds the number of days alarm history is kept to the storage configuration model. That value
 * lives in two places: the config record's alarm_retention_policy and the
 * iiot_system_configuration entry under store.alarm_retention_policy. init prepares the alarm
 * database and table in the default time-series store and applies the stored retention.
 * getCreateData, getSearchResultItem, updateConfig and reset route the setting to and from the
 * system configuration entry, calling the parent's version first or, for other keys, falling back
 * to it.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.IntegerProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_store_config", parent = "iiot_store_config", type = SDK.Model.ModelType.Data, displayName = "归档存储配置")
public class StoreConfigExt {

  //配置
  static Property alarm_retention_policy = ((IntegerProperty)
      ((IntegerProperty) ((IntegerProperty) Property.Integer().displayName("存储（天）"))
          .description("报警历史数据过期策略")).defaultValue(180)).minValue(30).maxValue(2000).isRequired();

  // iiot_system_configuration 中报警的保留天数配置的键
  static final String alarm_retention_policy_key = "store.alarm_retention_policy";

  private static final Logger logger = LoggerFactory.getLogger(StoreConfigExt.class);

  public void init(RecordSet rs) {
    rs.callSuper(StoreConfigExt.class, "init");
    try {
      // With no config row, init stops before touching the store. Otherwise the first row's value
      // later gets a d suffix for the store, so 180 becomes 180d.
      List<Map<String, Object>> valuesList = rs.search(null, Arrays.asList("alarm_retention_policy"), 1, 0, "");
      if (CollectionUtils.isEmpty(valuesList)) {
        return;
      }

      String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
      //检查数据库
      boolean isDBExist = (Boolean) rs.getMeta().get(storeModelName).call("existsDB", AlarmConstant.DATABASE_ALARM);
      // The database and table are created only when missing, so repeated init calls leave
      // existing data alone.
      if (!isDBExist) {
        rs.getMeta().get(storeModelName).call("createDB", AlarmConstant.DATABASE_ALARM);
      }
      // 如果表不存在，则创建对应的表
      boolean isTableExist = (Boolean) rs.getMeta().get(storeModelName).call("existsTable", AlarmConstant.DATABASE_ALARM, AlarmConstant.MEASUREMENT_ALARM_HISTORY);
      if (!isTableExist) {
        // Row columns hold the alarm record fields. entity_id, alarm_id, alarm_type and is_not are
        // tags, which AlarmOverview's count queries group and filter on.
        String tableStruct = " (time TIMESTAMP," +
            "id BINARY(64),trigger_time BIGINT,relieve_time BIGINT,alarm_name BINARY(64)," +
            "attribute_value BINARY(1000),alarm_trigger_value BINARY(1000), alarm_reason BINARY(500), " +
            "solution BINARY(500), label BINARY(64), initial_trigger_time BIGINT, confirmation_time BIGINT, `state` BINARY(64), " +
            "alarm_state BINARY(64), link_custom_property_ids BINARY(1000), attribute_value_define BINARY(640))" +
            " TAGS ( entity_id BINARY(64),alarm_id BINARY(64),alarm_type BINARY(64), is_not BINARY(64) )";
        rs.getMeta().get(storeModelName).call("createTable", AlarmConstant.DATABASE_ALARM, AlarmConstant.MEASUREMENT_ALARM_HISTORY, tableStruct);
      }

      //更新库的保留策略
      rs.getMeta().get(storeModelName).call("updateRetentionPolicyForDatabase", AlarmConstant.DATABASE_ALARM, "",
          valuesList.get(0).get("alarm_retention_policy") + "d");

    } catch (Exception e) {
      // A failure in the alarm setup is logged and does not abort init.
      logger.error("存储管理，报警拓展init异常", e);
    }
  }

  /**
   * For alarm_retention_policy, builds a system configuration record keyed
   * store.alarm_retention_policy with the given value instead of the parent's data; every other
   * key goes to the parent.
   */
  public Map<String, Object> getCreateData(RecordSet rs, String key, Object value) {
    if ("alarm_retention_policy".equals(key)) {
      return new HashMap<String, Object>() {
        {
          put("key", alarm_retention_policy_key);
          put("value", value);
          put("description", "时序数据存储的报警历史保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
        }
      };
    }
    return (Map<String, Object>) rs.callSuper(StoreConfigExt.class, "getCreateData", key, value);
  }

  public Map<String, Object> getSearchResultItem(RecordSet rs) {

    // A null parent result is replaced by an empty map so the retention value can still be added.
    Map<String, Object> result = (Map<String, Object>) rs.callSuper(StoreConfigExt.class, "getSearchResultItem");
    if (result == null) {
      result = new HashMap<>();
    }
    //获取报警配置
    RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
    //查询报警配置
    List<String> properties = Arrays.asList(alarm_retention_policy_key);
    // The value shown comes from iiot_system_configuration and overrides what the parent put under
    // alarm_retention_policy. With no matching entry, that key is left as the parent set it.
    List<Map<String, Object>> configs = configRs.search(Filter.in("key", properties),
        Arrays.asList("key", "value"), 10, 0, "");

    Map<String, Object> alarmStoreConfig = new HashMap<>();
    for (Map<String, Object> config : configs) {
      String key = MapUtils.getString(config, "key");
      if (alarm_retention_policy_key.equals(key)) {
        result.put("alarm_retention_policy", config.get("value"));
      }
    }
    return result;
  }

  public void updateConfig(RecordSet rs, Map<String, Object> values) {
    // The parent update runs first. Only when alarm_retention_policy is among the values is it
    // written to the system configuration through setValue.
    rs.callSuper(StoreConfigExt.class, "updateConfig", values);
    if (values == null) {
      return;
    }
    // 保存系统配置
    RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
    if (values.containsKey("alarm_retention_policy")) {
      String configKey = alarm_retention_policy_key;
      configRs.call("setValue", new Object[]{configKey, values.get("alarm_retention_policy")});
    }
  }

  public void reset(RecordSet rs) {
    rs.callSuper(StoreConfigExt.class, "reset");
    //重置报警保留天数配置
    RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
    // Resets to 180 days, the same as the property's default value.
    RecordSet alarm = configRs.find(Filter.equal("key", alarm_retention_policy_key), 1, 0, "");
    alarm.update(new HashMap<String, Object>() {{
      put("value", 180);
    }});
  }
}
