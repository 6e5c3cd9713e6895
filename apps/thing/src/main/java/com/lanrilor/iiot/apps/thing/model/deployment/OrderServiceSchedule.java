/*
 * Runs device orders that arrive as pipe-separated messages of the form flag, order ID, entity ID.
 * Both add and executeOrderWithParams first find the client that holds the connection: the entity
 * itself when its network mode is directConn, otherwise its gateway. They then look for that
 * client's netty_channel session through net_manager and require its sie_online value to be "1"
 * before calling the matching execute service on the iiot_thing_order record. When there is no
 * session, the entity's iiot_entity_order configuration decides whether the order is cached
 * through saveOrderCache or only logged, and a missing configuration raises a UserException.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.model.order.ThingOrder;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_order_service_schedule",
           parent = "iiot_base_deployment",
           type = SDK.Model.ModelType.Data,
           displayName = "指令执行调度模型")
public class OrderServiceSchedule extends Model {

  private static final Logger logger = LoggerFactory.getLogger(OrderServiceSchedule.class);

  /**
   * Returns the leading flag field, or null when the message has fewer than three fields; for
   * example "f|o1|e1" gives "f" while "f|o1" gives null.
   */
  public String analysisMessageFlag(RecordSet rs, String message) {
    String[] arrays = message.split("\\|");
    if (arrays.length < 3) {
      return null;
    }
    return arrays[0];
  }

  /**
   * Callers must pass at least three fields. Trailing fields depend on the order type: index 3
   * holds a trigger policy for types 2 and 5, and for type 3 index 3 holds a URL and index 4 a
   * JSON map.
   */
  public void add(RecordSet rs, String message) {
    String[] arrays = message.split("\\|");
    String orderId = arrays[1];
    String entityId = arrays[2];
    RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
    RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
    RecordSet entity = entityRs.browse(entityId);
    // A gateway-connected entity's session belongs to its gateway, so the gateway ID is the key
    // for both the session lookup and the online check.
    String clientId = entity.getStr("networkmode").equals("directConn") ? entity.getId() :
        entityRs.browse(entity.getStr("gateway")).getId();
    RecordSet session = (RecordSet) rs.getMeta().get("net_manager")
        .call("findSessions", "netty_channel", "iiot_access", "1", clientId);
    if (!Objects.isNull(session) && session.any()) {
      // Reads only sie_online for the client, with limit 1 and offset 0; get(0) relies on the
      // client record existing.
      List<Map<String, Object>> clientEntityMapList = (List)entityRs.call("search_origin",Filter.equal("id", clientId), Collections.singletonList("sie_online"), 1, 0, "");
      Map<String, Object> clientEntityMap = clientEntityMapList.get(0);
      String clientOnLine = (String) clientEntityMap.get("sie_online");
      // A non-online status is logged here and the call ends without running the order.
      if (!"1".equals(clientOnLine)) {
        logger.info("设备服务-->指令执行调度:实体已离线，但session会话仍然存在，指令执行结束，实体ID：【{}】，指令ID：【{}】；在线状态：{}", entityId, orderId, clientOnLine);
        return;
      }
      //会话存在，立即执行
      RecordSet thingOrder = thingOrderRs.browse(orderId);
      String orderType = thingOrder.getStr("order_type");
      switch (orderType) {
        case "1": { //标准指令
          String executeServiceName = "executeStandardOrder";
          thingOrder.call(executeServiceName, entityId, null, null);
          break;
        }
        case "2": { //属性修改指令
          String executeServiceName = "executePropertyUpdateOrder";
          // String.split drops trailing empty fields, so "f|o1|e1|" yields three fields and an
          // empty policy. A message with five fields also leaves the policy empty, because only a
          // length of exactly 4 picks up index 3.
          String triggerPolicy = arrays.length == 4 ? arrays[3] : "";
          thingOrder.call(executeServiceName, entityId, null, null, triggerPolicy);
          break;
        }
        case "3": { //API接口指令
          String executeServiceName = "executeWebapiOrder";
          String url = arrays[3];
          String mapStr = arrays[4];
          // Field 4 is parsed as a JSON object into the parameter map, so type 3 messages need
          // both fields 3 and 4.
          thingOrder.call(executeServiceName, entityId, url, JSON.parseObject(mapStr, Map.class));
          break;
        }
        case "5": { //组合指令
          String executeServiceName = "executeCombinationOrder";
          String triggerPolicy = arrays.length == 4 ? arrays[3] : "";
          thingOrder.call(executeServiceName, entityId, null, null, triggerPolicy);
          break;
        }
        default:
          throw new UserException("未识别的指令类型：" + orderType);
      }
    } else {
      //会话不存在：开启离线下发时缓存指令，未找到指令配置时抛错
      List<Map<String, Object>> entityOrderList = (List) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", orderId, entityId);
      if (!Objects.isNull(entityOrderList) && !entityOrderList.isEmpty()) {
        Map<String, Object> entityOrderMap = entityOrderList.get(0);
        String extendInfoStr = (String) entityOrderMap.get("extend_info");
        if (StringUtils.isNotBlank(extendInfoStr)) {
          ThingOrder.AdvancedSetting setting = JSON.parseObject(extendInfoStr, ThingOrder.AdvancedSetting.class);
          if (setting.is_offline_dispatch) {
            thingOrderRs.call("saveOrderCache", orderId, entityId, setting);
            return;
          }
        }
        logger.info("设备服务-->指令执行调度:未找到实体ID【{}】自身或所属网关的mqtt会话信息，指令执行结束", entityId);
      } else {
        throw new UserException(String.format("未找到当前实体对应的指令配置信息，实体ID：【%s】，指令ID：【%s】", entityId, orderId));
      }
    }
  }

  /**
   * Follows the same flow as add, with three differences: field 3 must be a JSON parameter map,
   * only order types 2 and 3 are accepted, and a pending retry job is cancelled before the order
   * runs.
   */
  public void executeOrderWithParams(RecordSet rs,String message){
    String[] arrays = message.split("\\|");
    String orderId = arrays[1];
    String entityId = arrays[2];
    String paramMapStr = arrays[3];
    Map paramMap = JSON.parseObject(paramMapStr, Map.class);
    RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
    RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
    RecordSet entity = entityRs.browse(entityId);
    String clientId = entity.getStr("networkmode").equals("directConn") ? entity.getId() :
            entityRs.browse(entity.getStr("gateway")).getId();
    RecordSet session = (RecordSet) rs.getMeta().get("net_manager")
            .call("findSessions", "netty_channel", "iiot_access", "1", clientId);
    if (!Objects.isNull(session) && session.any()) {
      List<Map<String, Object>> clientEntityMapList = (List)entityRs.call("search_origin",Filter.equal("id", clientId), Collections.singletonList("sie_online"), 1, 0, "");
      Map<String, Object> clientEntityMap = clientEntityMapList.get(0);
      String clientOnLine = (String) clientEntityMap.get("sie_online");
      if (!"1".equals(clientOnLine)) {
        logger.info("设备服务-->指令执行调度:实体已离线，但session会话仍然存在，指令执行结束，实体ID：【{}】，指令ID：【{}】；在线状态：{}", entityId, orderId, clientOnLine);
        return;
      }
      //删除定时重试任务
      String jobName = String.format("iiot_thing_order.retryExecuteOrderAction.%s.%s", orderId, entityId);
      RecordSet task_rs = rs.getMeta().get("iiot_task_scheduler");
      task_rs.call("cancelTask", jobName);
      //会话存在，立即执行
      RecordSet thingOrder = thingOrderRs.browse(orderId);
      String orderType = thingOrder.getStr("order_type");
      switch (orderType) {
        case "2": { //属性修改指令
          String executeServiceName = "executePropertyUpdateOrderWithParams";
          thingOrder.call(executeServiceName, entityId, paramMap);
          break;
        }
        case "3": { //API接口指令
          String executeServiceName = "executeWebapiOrder";
          // No URL is carried on this path; the parameters are the map parsed from field 3 above.
          String url = null;
          thingOrder.call(executeServiceName, entityId, url, paramMap);
          break;
        }
        default:
          throw new UserException("未识别的指令类型：" + orderType);
      }
    } else {
      //会话不存在：开启离线下发时缓存指令，未找到指令配置时抛错
      List<Map<String, Object>> entityOrderList = (List) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", orderId, entityId);
      if (!Objects.isNull(entityOrderList) && !entityOrderList.isEmpty()) {
        Map<String, Object> entityOrderMap = entityOrderList.get(0);
        String extendInfoStr = (String) entityOrderMap.get("extend_info");
        if (StringUtils.isNotBlank(extendInfoStr)) {
          ThingOrder.AdvancedSetting setting = JSON.parseObject(extendInfoStr, ThingOrder.AdvancedSetting.class);
          if (setting.is_offline_dispatch) {
            thingOrderRs.call("saveOrderCache", orderId, entityId, setting);
            return;
          }
        }
        logger.info("设备服务-->指令执行调度:未找到实体ID【{}】自身或所属网关的mqtt会话信息，指令执行结束", entityId);
      } else {
        throw new UserException(String.format("未找到当前实体对应的指令配置信息，实体ID：【%s】，指令ID：【%s】", entityId, orderId));
      }
    }
  }
}
