/*
 * Defines the alarm send policy business model, with unstored properties for the type key, the
 * type name and a computed trigger condition. Search fills in a missing alarm class with "3" when
 * that column is requested. Create, update and delete each run the parent operation, then flush
 * and commit the transaction, then publish a "verb|ids" message on the channel that the startup
 * model hands to the data sync job. A failed publish is only logged, and the committed database
 * change stays in place.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model;

import com.lanrilor.iiot.apps.messagepolicyalarm.common.MessagePolicyAlarmConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_message_sendpolicy_alarm",
       parent = {"iiot_message_sendpolicy", "iiot_factory_scope"}, type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, isAbstract = Bool.False, displayName = "报警发送策略模型")
public class AlarmSendPolicy extends Model {
  private static final Logger logger = LoggerFactory.getLogger(AlarmSendPolicy.class);

  /** 策略类型key */
  static Property type_key =
      Property.String().isStore(Bool.False).displayName("策略类型key").defaultValue("alarm");
  /** 名称 */
  static Property type_value =
      Property.String().isStore(Bool.False).displayName("策略类型名称").defaultValue("报警");
  /** 触发条件描述 */
  static Property trigger_condition =
      Property.String().isStore(Bool.False).displayName("触发条件").computeMethod("get_trigger_condition");
  /** 报警级别 */
  static Property alarm_type = Property.List(String.class).displayName("报警级别").isRequired();
  /** 报警类型 */
  static Property alarm_class = Property.Enum().displayName("报警类型").values(new HashMap<String,String>(){{put("1","物实体触发报警");put("2","物实体解除报警");put("3","物实体触发报警+解除报警");}}).defaultValue("3");
  /** 应用全实体 */
  static Property use_all_entity = Property.Boolean().displayName("应用全实体").defaultValue(false);
  /** 需要监听的设备实体ID集合 */
  static Property thing_entity_ids = Property.List(String.class).length(1000000                                                                                                                                                                  ).displayName("需要监听的设备实体ID集合");


  // Compute method named by trigger_condition. It returns an empty string unless exactly one
  // record is given; otherwise it picks the all-entity or partial-entity label from
  // use_all_entity.
  public Object get_trigger_condition(RecordSet rs, String propertyName) {
    String triggerCondition = "";
    if (Objects.isNull(rs) || rs.size() != 1) {
      return triggerCondition;
    }
    Boolean useAllEntity = rs.getBoolean("use_all_entity");
    if (useAllEntity) {
      triggerCondition = "报警（全部实体）";
    } else {
      triggerCondition = "报警（部分实体）";
    }
    return triggerCondition;
  }

  public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
      Integer limit, Integer offset, String order) {
    // A null filter becomes an empty Filter before the parent search runs.
    if (Objects.isNull(filter)) {
      filter = new Filter();
    }
    List<Map<String, Object>> rowList =
        (List<Map<String, Object>>) rs.callSuper(AlarmSendPolicy.class, "search",
            filter, properties, limit, offset, order);
    // The backfill runs only when alarm_class or "*" is among the requested properties. For
    // example, with properties ["*"], a row {id:5} with no alarm_class becomes {id:5,
    // alarm_class:"3"}, which matches the property default.
    if (CollectionUtils.isNotEmpty(rowList)
        && (properties.contains("alarm_class") || properties.contains("*"))) {
      for (Map<String, Object> row : rowList) {
        if (MapUtils.isNotEmpty(row) && Objects.isNull(MapUtils.getString(row, "alarm_class"))) {
          row.put("alarm_class", "3");
        }
      }
    }
    return rowList;
  };

  /**
   * 增加，修改，删除方法增加刷新redis
   */
  public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
    RecordSet result = (RecordSet) rs.callSuper(AlarmSendPolicy.class, "create", valuesList);
    // 提交事务
    rs.getMeta().flush();
    rs.getMeta().commit();
    //修改策略，更新缓存。
    try {
      RecordSet redis = rs.getMeta().get("redis_utils");
      // Ids come from the created records, not from rs. For example, new ids 7 and 8 give
      // "addPolicy|7,8".
      String idStr = StringUtils.join(result.getIds(), ",");
      String message = String.format("addPolicy|%s", idStr);
      redis.call("publish", MessagePolicyAlarmConstant.RedisKey.DATA_CHANNEL, message);
    } catch (Exception e) {
      logger.error("修改报警发送策略时异常，id:{}", rs.getId(),e);
    }
    return result;
  }

  public Boolean update(RecordSet rs, Map<String, Object> values) {
    Boolean result = (Boolean) rs.callSuper(AlarmSendPolicy.class, "update", values);
    // 提交事务
    rs.getMeta().flush();
    rs.getMeta().commit();
    //修改策略，更新缓存。
    try {
      RecordSet redis = rs.getMeta().get("redis_utils");
      // Ids are those of the records being updated, joined as in create, e.g. "updatePolicy|3".
      String idStr = StringUtils.join(rs.getIds(), ",");
      String message = String.format("updatePolicy|%s", idStr);
      redis.call("publish", MessagePolicyAlarmConstant.RedisKey.DATA_CHANNEL, message);
      // Only the string "0" matches here. The stop message is published after the update message,
      // on the same channel.
      if (values.containsKey("is_enable") && "0".equals(values.get("is_enable"))){
        String stopMessage = String.format("stopPolicy|%s", idStr);
        redis.call("publish", MessagePolicyAlarmConstant.RedisKey.DATA_CHANNEL, stopMessage);
      }
    } catch (Exception e) {
      logger.error("修改报警发送策略时异常，id:{}", rs.getId(),e);
    }
    return result;
  }

  public boolean delete(RecordSet rs) {
    boolean result = (boolean) rs.callSuper(AlarmSendPolicy.class, "delete");
    // 提交事务
    rs.getMeta().flush();
    rs.getMeta().commit();
    //修改策略，更新缓存。
    try {
      RecordSet redis = rs.getMeta().get("redis_utils");
      // The ids of the deleted records are read from rs after the parent delete and commit.
      String idStr = StringUtils.join(rs.getIds(), ",");
      String message = String.format("delPolicy|%s", idStr);
      redis.call("publish", MessagePolicyAlarmConstant.RedisKey.DATA_CHANNEL, message);
    } catch (Exception e) {
      logger.error("修改报警发送策略时异常，id:{}", rs.getId(),e);
    }
    return true;
  }
}
