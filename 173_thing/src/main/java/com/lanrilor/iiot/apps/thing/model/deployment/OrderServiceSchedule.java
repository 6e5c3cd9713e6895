/*
 * Runs IoT orders from pipe-separated messages whose fields are flag, order id, entity id and
 * optional extras. Each handler resolves the client that carries the connection, checks for a live
 * session through net_manager, and then calls an execution service on the iiot_thing_order record
 * chosen by its order_type. When the single-entity handlers find no session, the entity's order
 * configuration decides what happens. The order is either cached for offline dispatch or logged
 * and dropped, and a missing configuration raises an AppException. The batch handler instead
 * groups entities under their clients and passes on only the groups that have a session.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.model.order.ThingOrder;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指令执行调度模型 -- 部署
 */
@SDK.Model(name = "iiot_order_service_schedule",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "指令执行调度模型")
public class OrderServiceSchedule extends Model{
    private static final Logger logger = LoggerFactory.getLogger(OrderServiceSchedule.class);

    /**
     * Returns the leading field only when there are at least three fields: "a|b|c" gives "a",
     * while "a|b" and "a|b|" give null, because split drops trailing empty strings.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if(arrays.length < 3){
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message){
        String entityId;
        String orderId;
        String orderType;
        // There is no length check here, so a message with fewer than three fields throws
        // ArrayIndexOutOfBoundsException at the next lines.
        String[] arrays = message.split("\\|");
        orderId = arrays[1];
        entityId = arrays[2];

        // 获取指令类型，执行对应的进程服务
        RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        RecordSet entity = entityRs.browse(entityId);
        // The session is looked up for the connecting client: the entity itself when its
        // networkmode is directConn, otherwise the record named by its gateway field.
        String clientId = entity.getStr("networkmode").equals("directConn") ?
                entity.getId() : entityRs.browse(entity.getStr("gateway")).getId();
        // A null or empty result counts as no session and goes to the offline branch.
        RecordSet session = (RecordSet)rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", clientId);
        if (!Objects.isNull(session) && session.any()) {
            // A live session alone does not let the order run: when the stored online flag is
            // not "1" a log line is written and the call ends without executing.
            List<Map<String, Object>> clientEntityMapList = (List<Map<String, Object>>) entityRs.call("search_origin", Filter.equal("id", clientId), Collections.singletonList("sie_online"), 1, 0, "");
            // The search asks for at most one row, and get(0) assumes that the client entity
            // record exists.
            Map<String, Object> clientEntityMap = clientEntityMapList.get(0);
            String clientOnLine = (String) clientEntityMap.get("sie_online");
            if (!"1".equals(clientOnLine)) {
                logger.info("建模服务-->指令执行调度:实体已离线，但session会话仍然存在，指令执行结束，实体ID：【{}】，指令ID：【{}】；在线状态：{}", entityId, orderId, clientOnLine);
                return;
            }
        } else {
            // With no session, the order configuration for this order and entity pair decides the
            // outcome; only its first row is read.
            List<Map<String, Object>> entityOrderList = (List<Map<String, Object>>) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", orderId, entityId);
            if (!Objects.isNull(entityOrderList) && !entityOrderList.isEmpty()) {
                Map<String, Object> entityOrderMap = entityOrderList.get(0);
                String extendInfoStr = (String) entityOrderMap.get("extend_info");
                if (StringUtils.isNotBlank(extendInfoStr)) {
                    // extend_info holds the AdvancedSetting JSON; a set is_offline_dispatch flag
                    // stores the order through saveOrderCache instead of running it now.
                    ThingOrder.AdvancedSetting setting = JSON.parseObject(extendInfoStr, ThingOrder.AdvancedSetting.class);
                    // 选中即允许离线调度
                    if (setting.is_offline_dispatch) {
                        thingOrderRs.call("saveOrderCache", orderId, entityId, setting);
                        return;
                    }
                }
                // A configuration without offline dispatch, or with blank extend_info, only logs
                // and returns, whereas a missing configuration throws below.
                logger.info("建模服务-->指令执行调度:未找到实体ID【{}】自身或所属网关的mqtt会话信息，指令执行结束", entityId);
                return;
            } else {
                throw new AppException(String.format("未找到当前实体对应的指令配置信息，实体ID：【%s】，指令ID：【%s】",
                        entityId, orderId));
            }
        }
        RecordSet thingOrder = thingOrderRs.browse(orderId);
        orderType = thingOrder.getStr("order_type");
        // Only types "1", "2", "3" and "5" are executed; any other value, including one from a
        // missing order, throws AppException.
        switch (orderType) {
            case "1":
                String executeServiceName = "executeStandardOrder";
                thingOrder.call(executeServiceName, entityId, null, null);
                break;
            case "2":{
                String executeServiceName1 = "executePropertyUpdateOrder";
                // The trigger policy is used only when the message has exactly four fields:
                // "f|o1|e1|P" passes "P", while three or five fields pass "".
                String triggerPolicy = arrays.length == 4 ? arrays[3] : "";
                thingOrder.call(executeServiceName1, entityId, null, null, triggerPolicy);
                break;
            }
            case "3":{
                String executeServiceName9 = "executeWebapiOrder";
                // Web API orders need at least five fields, with the URL at index 3 and a JSON
                // object at index 4 that becomes the parameter map.
                String url = arrays[3];
                String mapStr = arrays[4];
                thingOrder.call(executeServiceName9, entityId, url, JSON.parseObject(mapStr, Map.class));
                break;
            }
            case "5":{
                String executeServiceName100 = "executeCombinationOrder";
                String triggerPolicy1 = arrays.length == 4 ? arrays[3] : "";
                thingOrder.call(executeServiceName100, entityId, null, null, triggerPolicy1);
                break;
            }
            default:
                throw new AppException("未识别的指令类型：" + orderType);
        }
        return;

    }

    /**
     * Uses the same session gate as add, but the fourth field is a JSON parameter map. That map is
     * parsed before any lookup, so missing or malformed parameters fail before the session check.
     */
    public void executeOrderWithParams(RecordSet rs, String message){
        String orderId;
        String entityId;
        String[] arrays = message.split("\\|");
        orderId = arrays[1];
        entityId = arrays[2];
        String paramMapStr = arrays[3];
        Map paramMap = (Map)JSON.parseObject(paramMapStr, Map.class);

        // 获取指令类型，执行对应的进程服务
        RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        RecordSet entity = entityRs.browse(entityId);

        String clientId = entity.getStr("networkmode").equals("directConn") ?
                entity.getId() : entityRs.browse(entity.getStr("gateway")).getId();
        RecordSet session = (RecordSet)rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", clientId);
        if (!Objects.isNull(session) && session.any()) {
            List<Map<String, Object>> clientEntityMapList = (List<Map<String, Object>>) entityRs.call("search_origin", Filter.equal("id", clientId), Collections.singletonList("sie_online"), 1, 0, "");
            Map<String, Object> clientEntityMap = clientEntityMapList.get(0);
            String clientOnLine = (String) clientEntityMap.get("sie_online");
            if (!"1".equals(clientOnLine)) {
                logger.info("建模服务-->指令执行调度:实体已离线，但session会话仍然存在，指令执行结束，实体ID：【{}】，指令ID：【{}】；在线状态：{}", entityId, orderId, clientOnLine);
                return;
            }
        } else {
            List<Map<String, Object>> entityOrderList = (List<Map<String, Object>>) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", orderId, entityId);
            if (!Objects.isNull(entityOrderList) && !entityOrderList.isEmpty()) {
                Map<String, Object> entityOrderMap = entityOrderList.get(0);
                String extendInfoStr = (String) entityOrderMap.get("extend_info");
                if (StringUtils.isNotBlank(extendInfoStr)) {
                    ThingOrder.AdvancedSetting setting = JSON.parseObject(extendInfoStr, ThingOrder.AdvancedSetting.class);
                    // 选中即允许离线调度
                    if (setting.is_offline_dispatch) {
                        thingOrderRs.call("saveOrderCache", orderId, entityId, setting);
                        return;
                    }
                }
                logger.info("建模服务-->指令执行调度:未找到实体ID【{}】自身或所属网关的mqtt会话信息，指令执行结束", entityId);
                return;
            } else {
                throw new AppException(String.format("未找到当前实体对应的指令配置信息，实体ID：【%s】，指令ID：【%s】",
                        entityId, orderId));
            }
        }

        // Once the client is online, the retry task named from the pair is cancelled before the
        // order runs; order o1 and entity e1 give iiot_thing_order.retryExecuteOrderAction.o1.e1.
        String jobName = String.format("iiot_thing_order.retryExecuteOrderAction.%s.%s", orderId, entityId);
        // 取消重试定时任务
        ThingConstant.Rs.RS_TASK.call("cancelTask", jobName);

        RecordSet thingOrder = thingOrderRs.browse(orderId);
        String orderType = thingOrder.getStr("order_type");
        // Only property-update ("2") and web API ("3") orders accept parameters here; other types
        // throw.
        switch (orderType) {
            case "2":
                String executeServiceName = "executePropertyUpdateOrderWithParams";
                thingOrder.call(executeServiceName, entityId, paramMap);
                break;
            case "3":{
                String executeServiceName9 = "executeWebapiOrder";
                // No URL is carried on this path; the parameters are the map parsed from index 3 above.
                String url = null;
                thingOrder.call(executeServiceName9, entityId, url, paramMap);
                break;
            }
            default:
                throw new AppException("未识别的指令类型：" + orderType);
        }
        return;

    }

    /**
     * Field 2 holds comma-separated entity ids. Only ids found in iiot_entity_info are kept, up to
     * 100000 rows, and when none are found the method logs and returns.
     */
    public void executeOrderWithParamsBatch(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        String orderId = arrays[1];
        String entityIdString = arrays[2];
        String paramMapStr = arrays[3];
        Map paramMap = JSON.parseObject(paramMapStr, Map.class);
        List<String> entityIdList = Arrays.asList(entityIdString.split(","));
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_entity_info")
                .search(Filter.in("id", entityIdList), Collections.singletonList("gateway"), 100000, 0, null);
        if (CollectionUtils.isEmpty(entityMapList)) {
            logger.info("建模服务-->指令执行调度:实体ID【{}】不在当前服务运行，指令执行结束", entityIdString);
            return;
        }
        // 获取所属网关ID,以及对应的实体ID列表
        Map<String, Set<String>> clientId2EntityId = new HashMap<>();
        // An entity with a blank gateway is keyed by its own id, and a sub-device is keyed by its
        // gateway. For e1 under g1 plus g1 itself, the result is {g1=[e1, g1]}, and the set
        // removes duplicates.
        for (Map<String, Object> entityInfoMap : entityMapList) {
            String entityId = (String) entityInfoMap.get("id");
            String gatewayId = (String) entityInfoMap.get("gateway");
            if (StringUtils.isBlank(gatewayId)) {
                // A gateway may come before or after its own sub-devices, so its set is shared
                // and mutable.
                clientId2EntityId.computeIfAbsent(entityId, k -> new HashSet<>()).add(entityId);
            } else {
                if (!clientId2EntityId.containsKey(gatewayId)) {
                    clientId2EntityId.put(gatewayId, new HashSet<>());
                }
                clientId2EntityId.get(gatewayId).add(entityId);
            }
        }
        // 过滤离线的客户端
        RecordSet netManager = rs.getMeta().get("net_manager");
        Map<String, Set<String>> onLineClientId2EntityId = new HashMap<>();
        Set<Map.Entry<String, Set<String>>> entries = clientId2EntityId.entrySet();
        // Only clients with a session are kept; unlike the single-entity handlers, the sie_online
        // flag is not read here.
        for (Map.Entry<String, Set<String>> clientIdEntry : entries) {
            String clientId = clientIdEntry.getKey();
            RecordSet session = (RecordSet)netManager.call("findSessions", "netty_channel", "iiot_access", "1", clientId);
            if (session != null && session.any()) {
                onLineClientId2EntityId.put(clientId, clientIdEntry.getValue());
            }
        }
        if (MapUtils.isEmpty(onLineClientId2EntityId)) {
            logger.info("建模服务-->指令执行调度:当前服务无在线设备，指令执行结束");
        }
        RecordSet thingOrderRs = rs.getMeta().get("iiot_thing_order");
        RecordSet thingOrder = thingOrderRs.browse(orderId);
        String orderType = thingOrder.getStr("order_type");
        // Only property-update orders are run, and the whole client-to-entities map goes to the
        // batch service in one call.
        switch (orderType) {
            case "2":
                String executeServiceName = "executePropertyUpdateOrderWithParamsBatch";
                thingOrder.call(executeServiceName, onLineClientId2EntityId, paramMap);
                break;
            default:
                throw new AppException("未识别的指令类型：" + orderType);
        }
    }

}
