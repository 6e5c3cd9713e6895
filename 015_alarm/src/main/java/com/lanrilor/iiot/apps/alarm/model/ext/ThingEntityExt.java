/*
 * Extends the thing entity model with alarm history links and a per-entity alarm switch.
 * startAlarm and stopAlarm write the switch and its timestamp to the record and keep
 * EntityAlarmCache.entityDisableAlarmMap, which holds disabled entity ids, in step.
 * initDisableAlarmMapCache fills that map from the database, and getDisableAlarmMap exposes it.
 * The map is shared static state, so entities disabled before startup appear in it only after
 * initDisableAlarmMapCache has run.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.model.datacache.EntityAlarmCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity", type = SDK.Model.ModelType.Buss,
    isAutoLog = Bool.True, displayName = "物实体", displayFormat = "{name}")
public class ThingEntityExt extends Model {

  /**
   * Both one-to-many links point at iiot_alarm_history through entity_id with cascade delete, so
   * deleting an entity removes its alarm history rows.
   */
  static Property iiot_alarm_history_ids = Property.OneToMany("iiot_alarm_history", "entity_id")
          .onDelete("cascade").displayName("待处理报警");

  static Property iiot_alarm_history_idss = Property.OneToMany("iiot_alarm_history", "entity_id")
          .onDelete("cascade").displayName("报警历史");

  /**
   * Stored as "1" for enabled or "0" for disabled, with enabled as the default.
   */
  static Property is_alarm_enable = ((EnumProperty) Property.Enum().displayName("报警禁用启用"))
          .values(new HashMap<String, String>() {
            {
              put("1", "启用");
              put("0", "停用");
            }
          }).defaultValue("1");
  static Property alarm_disable_time = ((DateTimeProperty) (Object) Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3))
          .displayName("报警禁用的时间");


  @SDK.MethodService(description = "启用报警")
  public boolean startAlarm(RecordSet rs) {
     rs.update( new HashMap<String, Object>() {{
       put("is_alarm_enable", "1");
       put("alarm_disable_time", null);
    }});
    // The cache is keyed by record id and holds only disabled entities, so enabling removes the
    // id.
    if (EntityAlarmCache.entityDisableAlarmMap.containsKey(rs.getId())){
      EntityAlarmCache.entityDisableAlarmMap.remove(rs.getId());
    }
    return true;
  }

  @SDK.MethodService(description = "禁用报警")
  public boolean stopAlarm(RecordSet rs) {
    rs.update(new HashMap<String, Object>() {{
      put("is_alarm_enable", "0");
      put("alarm_disable_time", new Date());
    }});
    // Disabled entities are cached with the value "0", matching what initDisableAlarmMapCache
    // loads.
    EntityAlarmCache.entityDisableAlarmMap.put(rs.getId(), "0");
    return true;
  }

  @SDK.MethodService(description = "初始化所有的禁用的报警的实体进缓存数据")
  public void initDisableAlarmMapCache(RecordSet rs) {
    Filter filter = Filter.equal("is_alarm_enable", "0");
    List<Map<String, Object>> entityList = rs.search(filter, Arrays.asList("id", "is_alarm_enable"), 0, 0, null);
    if (entityList == null || entityList.size() == 0) {
      return;
    }
    // Adds each entity stored with is_alarm_enable "0"; existing map entries are not removed here.
    entityList.forEach(item -> EntityAlarmCache.entityDisableAlarmMap.put(item.get("id"), item.get("is_alarm_enable")));
    return;
  }

  @SDK.MethodService(description = "获取报警禁用的缓存数据")
  public Map<String, String> getDisableAlarmMap(RecordSet rs){
    // Returns the shared map itself rather than a copy, so a caller's changes reach the cache.
    return  EntityAlarmCache.entityDisableAlarmMap;
  }
}
