/*
 * Models named receive groups whose detail rows link users to a group, and resolves group names to
 * user logins. total_count is computed on read by counting a group's detail rows.
 * get_logins_by_group_names walks names to group ids, then to user ids through the detail model,
 * then to logins in rbac_user. delete calls check_dependency with the set's ids before delegating
 * to the parent delete.
 */
package com.lanrilor.iiot.apps.messagepush.model.receive;

import com.lanrilor.iiot.apps.messagepush.model.channel.EmailChannel;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.LongProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_messagepush_receive_group", parent = "iiot_factory_scope", type = SDK.Model.ModelType.Buss,
  displayName = "消息接收组模型")
public class ReceiveGroup extends Model {
  /**
   * Names are at most 60 characters, unique, and limited to CJK ideographs, ASCII letters, digits
   * and underscore.
   */
  static Property name = Property.String().displayName("分组名称").length(60).validationType("^[\u4e00-\u9fa5a-zA-Z0-9_]+$").isRequired().isUnique();
  static Property detail_ids = Property.OneToMany("iiot_messagepush_receive_group_detail", "group_id").displayName("详情");
  /**
   * Not stored; its value comes from get_total_count each time it is read.
   */
  static Property total_count = Property.Long().isStore(Bool.False).displayName("总数").computeMethod("get_total_count");

  private static Logger logger = LoggerFactory.getLogger(EmailChannel.class);

  /**
   * Counts detail rows whose group_id equals this record's id.
   */
  public Object get_total_count(RecordSet rs, String propertyName) {
    return rs.getMeta().get("iiot_messagepush_receive_group_detail").count(Filter.equal("group_id", rs.getId()));

  }

  /**
   * Returns an empty list, never null, when the input or any lookup step finds nothing. Each
   * search is capped at 10000 rows. Example: ["A","B"] → their two ids → detail user_ids → the
   * logins of those users.
   */
  public List<String> get_logins_by_group_names(RecordSet rs, List<String> receive_group_names) {
    List<String> logins = new ArrayList<>();
    if (Objects.isNull(receive_group_names) || receive_group_names.isEmpty()) {
    } else {
      //根据组名查询组的ID
      List<Map<String, Object>> group_map_list = rs.search(Filter.in("name", receive_group_names), Arrays.asList("id"), 10000, 0, "");
      if (Objects.isNull(group_map_list) || group_map_list.isEmpty()) {
      } else {
        List<String> group_ids = group_map_list.stream().map(map -> (String) map.get("id")).collect(Collectors.toList());
        //根据组查询所有user_ids
        List<Map<String, Object>> user_maps = rs.getMeta().get("iiot_messagepush_receive_group_detail").search(Filter.in("group_id", group_ids), Arrays.asList("user_id"), 10000, 0, "");
        if (Objects.isNull(user_maps) || user_maps.isEmpty()) {
        } else {
          // User ids are not de-duplicated here, so a user in two matched groups appears twice in
          // the filter list.
          List<String> user_ids = user_maps.stream().map(map -> (String) map.get("user_id")).collect(Collectors.toList());
          //根据user_ids查询user_login
          if (Objects.isNull(user_ids) || user_ids.isEmpty()) {
          } else {
            List<Map<String, Object>> user_login_maps = rs.getMeta().get("rbac_user").search(Filter.in("id", user_ids), Arrays.asList("login"), 10000, 0, "");
            if (Objects.isNull(user_login_maps) || user_login_maps.isEmpty()) {
            } else {
              // The list is replaced only when users were found; otherwise the initial empty list
              // is returned.
              logins = user_login_maps.stream().map(map -> (String) map.get("login")).collect(Collectors.toList());
            }
          }
        }
      }
    }
    return logins;
  }

  /**
   * A failure in check_dependency (a group still in use) is logged and refuses the delete.
   */
  public boolean delete(RecordSet rs) {
    try {
      // Runs for all ids at once, before the parent delete. callSuper is reached only when this
      // call completes without a RuntimeException.
      rs.call("check_dependency", Arrays.asList(rs.getIds()));
    } catch (RuntimeException e) {
      logger.error("接收组检查失败：", e);
      throw e;
    }
    // The parent delete's result is cast and returned as this method's boolean result.
    return (boolean) rs.callSuper(ReceiveGroup.class, "delete");
  }

  /**
   * Hook that delete calls with the record set's ids; a RuntimeException thrown here stops the
   * deletion.
   */
  public void check_dependency(RecordSet rs, List<String> group_ids) {
  }


}
