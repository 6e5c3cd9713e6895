/*
 * Issues device orders for thing entities and records each one in the order history model.
 * executeOrderAction picks a path from order_type. Standard and property-write orders build an
 * OrderMessage and resolve the target client and sn: the entity itself when directly connected,
 * otherwise its gateway. They then send through sendOrderToDeviceWithTimeout, write an 执行中 history
 * row, commit, and schedule updateResultTimeout after the order's timeout. Combination orders fan
 * out the first node of each group as delayed tasks that return through executeDelayOrderAction1
 * and executeOrderAction1, and retries are rescheduled in slices of at most 180 seconds. On a
 * client connect, sendOrderWhenSMDCConnected runs a clock-sync order and replays the offline order
 * and edge-config caches, the last tracked in a static per-key counter.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.ByteArrayToString;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.common.enums.NodeStatusEnums;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderData;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.iiot.apps.thing.common.order.OrderExecutionManager;
import com.lanrilor.iiot.apps.thing.common.order.OrderNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task calls in this class name model iiot_thing_order together with methods defined here,
 * such as executeOrderAction1, executeDelayOrderAction1 and retryExecuteOrderAction; each of these
 * methods receives the order RecordSet as rs.
 */
@SDK.Model(name = "iiot_thing_order", parent = "iiot_thing_order")
public class ThingOrderForStatefulExecute extends Model {

    /**
     * Counts edge-config compensation sends per value stored in the iiot:data:edgeConfig:offline
     * hash. The map is static, so it is shared by every instance in the process, and it is cleared
     * entirely once it holds more than 10000 keys.
     */
    private static final Map<String, Integer> offlineConfigRetryCount = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(ThingOrderForStatefulExecute.class);

    /**
     * Requires exactly one order record. A null order_type throws from the string switch, and an
     * unknown one raises AppException. Type 3 delegates to the model's customOrder method and
     * returns its boolean as is. Types 1, 2 and 5 return true unless an exception escapes their
     * executor.
     */
    public boolean executeOrderAction(RecordSet rs, String entityId, String requestId, String parentRequestId, String triggerPolicy) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("rs期望单一记录");
        }
        boolean result;
        String orderType = rs.getStr("order_type");
        switch (orderType) {
            case "1":
                result = executeStandardOrder(rs, entityId, requestId, parentRequestId);
                break;
            case "2":
                //属性写值
                result = executePropertyUpdateOrder(rs, entityId, requestId, parentRequestId, triggerPolicy);
                break;
            case "3":
                //自定义指令
                result = (boolean) rs.call("customOrder", entityId);
                break;
            case "5":
                //组合指令
                result = executeCombinationOrder(rs, entityId, requestId, parentRequestId, triggerPolicy);
                break;
            default:
                throw new AppException("未支持的指令格式:" + orderType);
        }

        return result;
    }

    /**
     * Map-argument entry point used when this method is queued as a task by
     * executeDelayOrderAction. A null or empty args map returns false without touching the order.
     * Missing keys arrive as null and then follow the null handling of executeOrderAction's
     * branches.
     */
    public boolean executeOrderAction1(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return false;
        }
        String entityId = (String) args.get("entityId");
        String requestId = (String) args.get("requestId");
        String parentRequestId = (String) args.get("parentRequestId");
        String triggerPolicy = (String) args.get("triggerPolicy");

        return this.executeOrderAction(rs, entityId, requestId, parentRequestId, triggerPolicy);
    }


    /**
     * @Description: 普通指令处理方式
     * @param rs:
     * @param entityId:
     * @return: java.lang.Boolean
     **/
    public Boolean executeOrderHandler(RecordSet rs, String entityId, String requestId, String parentRequestId) {
        // Builds and sends one order message for the record in rs, then records it. The request id
        // is the caller's when given, otherwise the current epoch millis, and ts uses that same
        // instant. Returns false before anything is sent if the order record can no longer be
        // found by id. Returns true after the history row is committed and the timeout task is
        // scheduled.
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
        String clientId;
        String sn;

        long currentTimeMillis = System.currentTimeMillis();
        OrderMessage msg = new OrderMessage();
        if (StringUtils.isNotBlank(requestId)) {
            msg.requestId = requestId;
        } else {
            msg.requestId = String.valueOf(currentTimeMillis);
        }
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot_thing";
        msg.type = "OrderIssued";
        // The anonymous subclass's instance initializer sets dataType and an empty params map
        // before the entries below are added.
        msg.data = new OrderData() {
            {
                this.dataType = "Request";
                this.params = new HashMap<>();
            }
        };

        ///指令下发
        {
            msg.data.params.put("id", entityId);
        }

        // Directly connected entities receive the order on their own id and mark. Any other
        // network mode routes through the entity named in the gateway field, so that gateway's id
        // becomes client_id and its mark becomes sn; these later select the session and the
        // SIIOT/ORDER/<sn> topic. networkmode must be non-null, because equals is called on it.
        if(entity.getStr("networkmode").equals("directConn")){
            clientId = entity.getId();
        }else {
            clientId = rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
        }


        if(entity.getStr("networkmode").equals("directConn")){
            sn = entity.getStr("mark");
        }else {
            sn = rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
        }
        msg.data.params.put("client_id", clientId);
        msg.data.params.put("sn", sn);

        // Only types 1, 2 and 3 add payload fields. Type 1 sends the referenced order_id, type 2 a
        // typed property map under ps, and type 3 the JSON order_text with its action moved to
        // apipath.
        switch (rs.getStr("order_type")) {
            case "1":
                msg.data.params.put("ordertype", "standard");
                msg.data.params.put("order", rs.getStr("order_id"));
                break;
            case "2":
                msg.data.params.put("ordertype", "propertyupdate");
                // A LinkedHashMap keeps the entries of ps in the same order as property_map when
                // serialized.
                Map<String, Object> map_temp = new LinkedHashMap<>();
                Object propertyMap = rs.getObject("property_map");
                String propertyMapStr;
                // property_map may arrive as raw JSON text or as an already parsed structure. The
                // latter is re-serialized, so both forms parse the same way into OrderDefine
                // entries.
                if (propertyMap instanceof String) {
                    propertyMapStr = (String) propertyMap;
                } else {
                    propertyMapStr = JSONObject.toJSONString(propertyMap);
                }
                List<ThingOrder.OrderDefine> property_map1 = JSON.parseArray(propertyMapStr, ThingOrder.OrderDefine.class);
                String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                assert modelMeta != null;
                // Each value is converted using the target property's data_type from the entity's
                // model. For example, Integer with "12" becomes 12 and Double with "1.5" becomes
                // 1.5. A value that fails to parse, such as "abc" for Long, is logged and sent as
                // the original string. Boolean.parseBoolean never throws, so anything other than
                // "true" in any letter case becomes false.
                for (ThingOrder.OrderDefine orderDefine : property_map1) {
                    PropertyMeta currentPropertyMeta = PropertyUtil.getPropertyById(modelMeta, orderDefine.property_id);
                    String dataType = (String) currentPropertyMeta.getAttr("data_type");
                    if (StringUtils.isNotBlank(dataType)) {
                        try {
                            switch (dataType) {
                                case "Boolean":
                                    map_temp.put(orderDefine.property_id, Boolean.parseBoolean(orderDefine.value));
                                    break;
                                case "Long":
                                    map_temp.put(orderDefine.property_id, Long.parseLong(orderDefine.value));
                                    break;
                                case "Integer":
                                    map_temp.put(orderDefine.property_id, Integer.parseInt(orderDefine.value));
                                    break;
                                case "Double":
                                    map_temp.put(orderDefine.property_id, Double.parseDouble(orderDefine.value));
                                    break;
                                default:
                                    map_temp.put(orderDefine.property_id, orderDefine.value);
                            }
                        } catch (Exception e) {
                            logger.error("属性点写值数据转换异常：" + e);
                            map_temp.put(orderDefine.property_id, orderDefine.value);
                        }
                    } else {
                        map_temp.put(orderDefine.property_id, orderDefine.value);
                    }
                }
                msg.data.params.put("ps", map_temp);

                break;
            case "3":
                msg.data.params.put("ordertype", "cmd");
                Map<String, Object> orderMap = null;
                try {
                    // order_text must be a JSON object; a parse failure becomes an AppException
                    // asking for standard syntax. Its action entry becomes apipath, and every
                    // remaining key is copied into params, where it can overwrite id, client_id,
                    // sn or ordertype.
                    orderMap = JSON.parseObject(rs.getStr("order_text"), Map.class);
                } catch (Exception e) {
                    throw new AppException("该指令内容不合法，请按标准语法配置指令");
                }

                msg.data.params.put("apipath", orderMap.get("action"));
                orderMap.remove("action");
                for (String key : orderMap.keySet()) {
                    msg.data.params.put(key, orderMap.get(key));

                }
            default:
                break;
        }
        // The timeout, name and type are re-read by id through search rather than taken from rs
        // itself. An empty result ends the call with false, and no message is sent or history
        // written.
        List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()),
                Arrays.asList("order_timeout", "name", "order_type"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            logger.warn("指令调度-->未找到相关指令信息，ID：" + rs.getId());
            return false;
        }
        final Map<String, Object> orderMap = orderMapList.get(0);
        // order_timeout is in seconds and must be non-null, because it is unboxed for the deadline
        // and for the delayed task. For example, 30 gives a stored timeout of now plus 30 s and a
        // 30000 ms delay.
        Integer timeout = (Integer) orderMap.get("order_timeout");

        LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
        // The send happens before the history row exists. Because the send returns nothing, a row
        // marked 执行中 is written even when no device session was found.
        rs.call("sendOrderToDeviceWithTimeout", clientId, sn, msg, timeout);
        RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {{
            put("seq", msg.requestId);
            put("parent_seq", parentRequestId);
            put("order_id", rs.getId());
            put("entity_id", entityId);
            put("trigger_time", new Date());
            put("order_name", orderMap.get("name"));
            put("trigger_mode", "console");
            put("order_type", orderMap.get("order_type"));
            put("operation", "指令下发");
            put("execute_result", "执行中");
            put("timeout", plusTime.format(formatter).toString());
            put("send_message", JSON.toJSONString(msg));
        }});
        // The history row is committed before the timeout task is queued, so the record passed to
        // updateResultTimeout has already been persisted.
        rs.getMeta().commit();

        // After 1000 × timeout milliseconds the task service runs updateResultTimeout on the
        // iiot_thing_order_history record just created.
        ThingConstant.Rs.RS_TASK.call("delay_with_args"
                , "thing_order.updateResultTimeout"
                , "iiot_thing_order_history"
                , "updateResultTimeout"
                , rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId())
                , 1000 * timeout
                , null);

        return true;
    }


    /**
     * @Description: 延时执行指令动作
     * @param rs: RecordSet
     * @param entityId: 实体ID
     * @param requestId: 请求ID
     * @param delaySecond: 延时秒数
     * @return: void
     **/
    public void executeDelayOrderAction(RecordSet rs, String entityId, String requestId, String parentRequestId, Integer delaySecond) {
        // Blocks the calling thread for the whole delay before queuing the order; for example, 5
        // sleeps 5000 ms. delaySecond must be non-null, and zero or a negative value skips the
        // wait. An interrupt aborts with a RuntimeException, and the order is then never queued.
        if (delaySecond > 0) {
            try {
                Thread.sleep(delaySecond * 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // triggerPolicy is set to an empty string. requestId and parentRequestId pass through
        // unchanged, so combination children keep their combin- ids in history.
        Map<String, Object> args = new HashMap<>();
        args.put("entityId", entityId);
        args.put("requestId", requestId);
        args.put("parentRequestId", parentRequestId);
        args.put("triggerPolicy", "");

        // The order is not executed here: a real-time task calls executeOrderAction1 on
        // iiot_thing_order with the same record ids and passes args as its map.
        ThingConstant.Rs.RS_TASK.call("realTimeTaskWithArgs",
                "iiot_thing_order",
                "executeOrderAction1",
                new HashMap<String, Object>() {{
                    put("browseIds", rs.getIds());
                }},
                args);
    }

    /**
     * Map-argument form queued by executeCombinationOrder; a null or empty args map does nothing.
     * delaySecond must be an Integer in the map, because a missing value reaches the unboxing in
     * executeDelayOrderAction.
     */
    public void executeDelayOrderAction1(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        String entityId = (String) args.get("entityId");
        String requestId = (String) args.get("requestId");
        String parentRequestId = (String) args.get("parentRequestId");
        Integer delaySecond = (Integer) args.get("delaySecond");

        executeDelayOrderAction(rs, entityId, requestId, parentRequestId, delaySecond);
    }

    /**
     * 重试执行指令动作
     *
     * @return
     */
    public boolean retryExecuteOrderAction(RecordSet rs, Map<String, Object> args) {
        // args must carry id (the order record id) and entityId. The same map is changed and
        // reused as the payload of the rescheduled task.
        String id = (String) args.get("id");
        String entityId = (String) args.get("entityId");
        Integer delaySecond = (Integer) args.get("delaySecond");
        // Delays are consumed in slices of at most 180 s, and each slice re-queues this same
        // method. For delaySecond 400: wait 180 s with 220 left, wait 180 s with 40 left, then the
        // key is removed and the last wait is 40 s. The run without delaySecond finally executes.
        // Each scheduling call returns true at once.
        if (!Objects.isNull(delaySecond) && delaySecond > 0) {
            if (delaySecond > 180) {
                args.put("delaySecond", delaySecond - 180);
                ThingConstant.Rs.RS_TASK.call("delay_with_args"
                        , "iiot_thing_order.retryExecuteOrderAction"
                        , "iiot_thing_order"
                        , "retryExecuteOrderAction"
                        , args
                        , 180 * 1000
                        , null);
            } else {
                args.remove("delaySecond");
                ThingConstant.Rs.RS_TASK.call("delay_with_args"
                        , "iiot_thing_order.retryExecuteOrderAction"
                        , "iiot_thing_order"
                        , "retryExecuteOrderAction"
                        , args
                        , 1000 * delaySecond
                        , null);
            }
            return true;
        }

        boolean result = false;

        try {
            // Dynamic-parameter orders resend the values cached in Redis under
            // iiot:data:order:parameter:<entityId>:<orderId>, and a blank cache leaves the result
            // false. Other orders rerun through executeOrderAction with no request ids and the
            // retry-policy name as trigger. Any exception yields false, including a null
            // is_dynamic_parameter being unboxed.
            RecordSet orderRs = rs.browse(id);

            Boolean isDynamicParameter = orderRs.getBoolean("is_dynamic_parameter");

            if (isDynamicParameter) {
                String parameterCacheKey = String.format("iiot:data:order:parameter:%s:%s", entityId, id);
                String parameterStr = (String) ThingConstant.Rs.RS_REDIS.call("getString", parameterCacheKey);
                if (StringUtils.isNotBlank(parameterStr)) {
                    Map map = JSON.parseObject(parameterStr, Map.class);
                    result = (boolean) orderRs.call("executePropertyUpdateOrderWithParams", entityId, map);
                }
            } else {
                result = (boolean) orderRs.call("executeOrderAction", entityId, null, null, "触发失败重试策略");
            }
        } catch (Exception e) {
            logger.error("建模服务-->指令重试失败,指令ID：【{}】，实体ID：【{}】：，异常信息：{}", id, entityId, e);
            result = false;
        }

        // The retry counter advances whether or not the attempt succeeded. A missing entity-order
        // link throws AppException after the attempt has already run. current_retry_count must be
        // non-null for the increment.
        RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
        List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) entityOrderRs.call("getOrderByEntity", id, entityId);

        if (Objects.isNull(entityOrderMapList) || entityOrderMapList.isEmpty()) {
            throw new AppException("建模服务-->指令重试，获取实体指令失败，数据为空");
        }

        Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
        String entityOrderId = (String) entityOrderMap.get("entity_order_id");
        Integer currentRetryCount = (Integer) entityOrderMap.get("current_retry_count");
        currentRetryCount += 1;

        Integer finalCurrentRetryCount = currentRetryCount;
        // The update writes the new count (for example, 2 becomes 3) together with the entity and
        // order ids of the link.
        entityOrderRs.browse(entityOrderId).update(new HashMap<String, Object>() {{
            put("current_retry_count", finalCurrentRetryCount);
            put("entity_id", entityId);
            put("order_id", id);
        }});

        return result;
    }

    /**
     * 普通指令执行
     *
     * @param rs
     * @return
     */
    public boolean executeStandardOrder(RecordSet rs, String entityId, String requestId, String parentRequestId) {
        // Only AppException is rewrapped with the 执行失败 prefix; other exceptions propagate
        // unchanged. The handler's boolean is not checked, so a missing order record still yields
        // true.
        try {
            executeOrderHandler(rs, entityId, requestId, parentRequestId);
        } catch (AppException e) {
            throw new AppException(String.format("执行失败:%s", e.getMessage()));
        }

        return true;
    }

    /**
     * 属性写值
     *
     * @param rs
     * @return
     */
    public boolean executePropertyUpdateOrder(RecordSet rs, String entityId, String requestId, String parentRequestId, String triggerPolicy) {
        try {
            // property_map is taken from the search result, unlike in the type 2 branch of
            // executeOrderHandler. A missing order record raises AppException instead of returning
            // false. The rest mirrors that handler: client and sn resolution, typed conversion,
            // send, a history row that also carries triggerPolicy, commit, and the timeout task.
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);

            List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()),
                    Arrays.asList("property_map", "order_timeout", "name", "order_type"), 1, 0, "");
            if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
                throw new AppException(String.format("建模服务-->未找到ID为【%s】的指令信息", rs.getId()));
            }

            final Map<String, Object> orderMap = orderMapList.get(0);

            long currentTimeMillis = System.currentTimeMillis();
            OrderMessage msg = new OrderMessage();

            if (StringUtils.isNotBlank(requestId)) {
                msg.requestId = requestId;
            } else {
                msg.requestId = String.valueOf(currentTimeMillis);
            }
            msg.ts = currentTimeMillis;
            msg.reporter = "iiot_thing";
            msg.type = "OrderIssued";
            msg.data = new OrderData() {
                {
                    this.dataType = "Request";
                    this.params = new HashMap<>();
                }
            };

            String clientId;
            String sn;

            //指令下发
            msg.data.params.put("id", entityId);

            if (entity.getStr("networkmode").equals("directConn")) {
                clientId = entity.getId();
            } else {
                clientId = rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
            }


            if (entity.getStr("networkmode").equals("directConn")) {
                sn = entity.getStr("mark");
            } else {
                sn = rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
            }
            msg.data.params.put("client_id", clientId);
            msg.data.params.put("sn", sn);
            msg.data.params.put("ordertype", "propertyupdate");

            Map<String, Object> map_temp = new LinkedHashMap<>();

            Object propertyMap = orderMap.get("property_map");
            String propertyMapStr;
            if (propertyMap instanceof String) {
                propertyMapStr = (String) propertyMap;
            } else {
                propertyMapStr = JSONObject.toJSONString(propertyMap);
            }
            List<ThingOrder.OrderDefine> property_map1 = JSON.parseArray(propertyMapStr, ThingOrder.OrderDefine.class);
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            ModelMeta modelMeta = com.lanrilor.iiot.apps.thing.common.ModelUtil.getModelById(rs, modelId);
            assert modelMeta != null;
            // Same conversion as in the handler: data_type drives parsing (for example, Long with
            // "100" becomes 100L), and a failed parse falls back to the raw string.
            for (ThingOrder.OrderDefine orderDefine : property_map1) {
                PropertyMeta currentPropertyMeta = PropertyUtil.getPropertyById(modelMeta, orderDefine.property_id);
                String dataType = (String) currentPropertyMeta.getAttr("data_type");
                if (StringUtils.isNotBlank(dataType)) {
                    try {
                        switch (dataType) {
                            case "Boolean":
                                map_temp.put(orderDefine.property_id, Boolean.parseBoolean(orderDefine.value));
                                break;
                            case "Long":
                                map_temp.put(orderDefine.property_id, Long.parseLong(orderDefine.value));
                                break;
                            case "Integer":
                                map_temp.put(orderDefine.property_id, Integer.parseInt(orderDefine.value));
                                break;
                            case "Double":
                                map_temp.put(orderDefine.property_id, Double.parseDouble(orderDefine.value));
                                break;
                            default:
                                map_temp.put(orderDefine.property_id, orderDefine.value);
                        }
                    } catch (Exception e) {
                        logger.error("属性点写值数据转换异常：" + e);
                        map_temp.put(orderDefine.property_id, orderDefine.value);
                    }
                } else {
                    map_temp.put(orderDefine.property_id, orderDefine.value);
                }
            }

            msg.data.params.put("ps", map_temp);

            Integer timeout = (Integer) orderMap.get("order_timeout");

            LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
            rs.call("sendOrderToDeviceWithTimeout", clientId, sn, msg, timeout);
            RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {{
                put("seq", msg.requestId);
                put("parent_seq", parentRequestId);
                put("order_id", rs.getId());
                put("trigger_policy", triggerPolicy);
                put("entity_id", entityId);
                put("trigger_time", new Date());
                put("order_name", orderMap.get("name"));
                put("trigger_mode", "console");
                put("order_type", orderMap.get("order_type"));
                put("operation", "指令下发");
                put("execute_result", "执行中");
                put("timeout", plusTime.format(formatter).toString());
                put("send_message", JSON.toJSONString(msg));
            }});
            rs.getMeta().commit();

            ThingConstant.Rs.RS_TASK.call("delay_with_args"
                    , "thing_order.updateResultTimeout"
                    , "iiot_thing_order_history"
                    , "updateResultTimeout"
                    , rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId())
                    , 1000 * timeout
                    , null);

        } catch (AppException e) {
            throw new AppException(String.format("执行失败:%s", e.getMessage()));
        }
        return true;
    }

    /**
     * 属性写值时的动态写值
     *
     * @param rs           指令记录RecordSet
     * @param entityId     实体ID
     * @param parameterMap 参数Map
     * @return
     */
    public boolean executePropertyUpdateOrderWithParams(RecordSet rs, String entityId, Map parameterMap) {
        try {
            // Sends a caller-supplied property map verbatim under ps, without any type conversion;
            // retryExecuteOrderAction calls it for dynamic-parameter orders. The request id is
            // always fresh epoch millis, no parent_seq is recorded, and the trigger policy is
            // fixed to 动态写值.
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);

            List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()),
                    Arrays.asList("property_map", "order_timeout", "name", "order_type"), 1, 0, "");
            if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
                throw new AppException(String.format("建模服务-->未找到ID为【%s】的指令信息", rs.getId()));
            }

            final Map<String, Object> orderMap = orderMapList.get(0);

            long currentTimeMillis = System.currentTimeMillis();
            OrderMessage msg = new OrderMessage();
            msg.requestId = String.valueOf(currentTimeMillis);
            msg.ts = currentTimeMillis;
            msg.reporter = "iiot_thing";
            msg.type = "OrderIssued";
            msg.data = new OrderData() {
                {
                    this.dataType = "Request";
                    this.params = new HashMap<>();
                }
            };
            String clientId;
            String sn;

            //指令下发

            msg.data.params.put("id", entityId);

            if (entity.getStr("networkmode").equals("directConn")) {
                clientId = entity.getId();
            } else {
                clientId = rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
            }


            if (entity.getStr("networkmode").equals("directConn")) {
                sn = entity.getStr("mark");
            } else {
                sn = rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
            }
            msg.data.params.put("client_id", clientId);
            msg.data.params.put("sn", sn);
            msg.data.params.put("ordertype", "propertyupdate");

            // parameterMap is placed as it is; a null map puts null under ps.
            msg.data.params.put("ps", parameterMap);

            Integer timeout = (Integer) orderMap.get("order_timeout");

            LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
            rs.call("sendOrderToDeviceWithTimeout", clientId, sn, msg, timeout);
            RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {{
                put("seq", msg.requestId);
                put("order_id", rs.getId());
                put("trigger_policy", "动态写值");
                put("entity_id", entityId);
                put("trigger_time", new Date());
                put("order_name", orderMap.get("name"));
                put("trigger_mode", "console");
                put("order_type", orderMap.get("order_type"));
                put("operation", "指令下发");
                put("execute_result", "执行中");
                put("timeout", plusTime.format(formatter).toString());
                put("send_message", JSON.toJSONString(msg));
            }});
            rs.getMeta().commit();
            ThingConstant.Rs.RS_TASK.call("delay_with_args"
                    , "thing_order.updateResultTimeout"
                    , "iiot_thing_order_history"
                    , "updateResultTimeout"
                    , rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId())
                    , 1000 * timeout
                    , null);

        } catch (AppException e) {
            throw new AppException(String.format("执行失败:%s", e.getMessage()));
        }
        return true;
    }

    /**
     * Webapi指令执行
     *
     * @param rs       指令记录
     * @param entityId 实体ID
     * @param url      URL
     * @param args     拆分后的参数字段
     * @return 是否执行成功
     */
    public boolean executeWebapiOrder(RecordSet rs, String entityId, String url, Map<String, Object> args) {
        // Issues a cmd order to url for the entity. params get request_method POST and apipath
        // url, and then every args entry is copied in, which can overwrite any earlier key. A
        // missing order record returns false without sending. Otherwise the history row omits
        // send_message and parent_seq, and the same timeout task is scheduled.
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);

        long currentTimeMillis = System.currentTimeMillis();
        OrderMessage msg = new OrderMessage();
        msg.requestId = String.valueOf(currentTimeMillis);
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot_thing";
        msg.type = "OrderIssued";
        msg.data = new OrderData() {
            {
                this.dataType = "Request";
                this.params = new HashMap<>();
            }
        };

        ///指令下发
        {
            msg.data.params.put("id", entityId);
        }
        String clientId;
        String sn;
        if (entity.getStr("networkmode").equals("directConn")) {
            clientId = entity.getId();
        } else {
            clientId = rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
        }


        if (entity.getStr("networkmode").equals("directConn")) {
            sn = entity.getStr("mark");
        } else {
            sn = rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
        }
        msg.data.params.put("client_id", clientId);
        msg.data.params.put("sn", sn);
        msg.data.params.put("ordertype", "cmd");
        msg.data.params.put("request_method", "POST");
        msg.data.params.put("apipath", url);
        for (String key : args.keySet()) {
            msg.data.params.put(key, args.get(key));
        }

        List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()),
                Arrays.asList("order_timeout", "name", "order_type"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            logger.warn("webapi指令-->未找到相关指令信息，ID：" + rs.getId());
            return false;
        }
        final Map<String, Object> order = orderMapList.get(0);
        Integer timeout = (Integer) order.get("order_timeout");

        LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
        rs.call("sendOrderToDeviceWithTimeout", clientId, sn, msg, timeout);
        RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {{
            put("seq", msg.requestId);
            put("order_id", rs.getId());
            put("entity_id", entityId);
            put("trigger_time", new Date());
            put("order_name", order.get("name"));
            put("trigger_mode", "console");
            put("order_type", order.get("order_type"));
            put("operation", "指令下发");
            put("execute_result", "执行中");
            put("timeout", plusTime.format(formatter).toString());
        }});
        rs.getMeta().commit();
        ThingConstant.Rs.RS_TASK.call("delay_with_args"
                , "thing_order.updateResultTimeout"
                , "iiot_thing_order_history"
                , "updateResultTimeout"
                , rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId())
                , 1000 * timeout
                , null);
        return true;
    }

    /**
     * 组合指令执行
     *
     * @param rs
     * @return
     */
    public boolean executeCombinationOrder(RecordSet rs, String entityId, String requestId, String parentRequestId, String triggerPolicy) {

        // Fails fast on a blank entity id or on anything other than one record. These failures,
        // and a malformed requestId, throw before the try, so no history row is written for them.
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("组合指令执行失败：实体ID不能为空");
        }

        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("组合指令执行失败：rs期望单一记录");
        }

        logger.info("组合指令开始执行,指令ID：【{}】，实体ID：【{}】，requestId:【{}】", rs.getId(), entityId, requestId);

        String topCombinRequestId;

        // A top-level call has no requestId, so it starts one from epoch millis, which is also the
        // top id. A nested call gets a combin-<top>-<nanos> id, and split("-")[1] recovers the top
        // id; for example, "combin-1700000000000-845" gives "1700000000000". A non-blank id needs
        // at least one '-' or the index throws.
        if (StringUtils.isBlank(requestId)) {
            requestId = String.valueOf(System.currentTimeMillis());
            topCombinRequestId = requestId;
        } else {
            String[] split = requestId.split("-");
            topCombinRequestId = split[1];
        }

        String errorMsg = null;
        try {
            // extend_info holds the AdvancedSetting JSON. A blank value throws inside the try and
            // is recorded as a failed history row, and an empty search result also fails inside
            // the try through get(0).
            List<Map<String, Object>> modelOrderMapList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("extend_info"), 1, 0, "");
            Map<String, Object> modelOrderMap = modelOrderMapList.get(0);
            String extendInfo = (String) modelOrderMap.get("extend_info");

            if (StringUtils.isBlank(extendInfo)) {
                throw new AppException("组合指令信息为空，执行结束");
            }

            ThingOrder.AdvancedSetting advancedSetting = JSON.parseObject(extendInfo, ThingOrder.AdvancedSetting.class);
            // The parsed groups are registered in OrderExecutionManager.orderNodesMap under this
            // call's request id, which every child also receives as parentRequestId.
            List<List<OrderNode>> orderNodes = OrderExecutionManager.parseAndBuildOrderNodes(advancedSetting.combination_orders);
            OrderExecutionManager.orderNodesMap.put(requestId, orderNodes);

            /*存储依赖指令map*/
            if (StringUtils.isNotBlank(requestId) && requestId.startsWith("combin")) {
                String[] requestMsg = requestId.split("-");
                String combinOrderId = requestMsg[1];
                Set<String> set = OrderExecutionManager.dependencyOrderMap.get(requestId);
                if (Objects.isNull(set)) {
                    OrderExecutionManager.dependencyOrderMap.put(requestId, new HashSet<>());
                }
                OrderExecutionManager.dependencyOrderMap.get(requestId).add(combinOrderId);
            }

            for (List<OrderNode> orderNode : orderNodes) {
                // 只下发每组的首个节点
                OrderNode orderNode1 = orderNode.get(0);
                for (ThingOrder.combinationOrder combinationOrder : orderNode1.order_maps) {

                    // Each dispatched order gets a nanoTime request id, stored on the
                    // combinationOrder and embedded in the child id combin-<top>-<nanos>, so the
                    // child's history seq carries both the top id and its own. Its delay_second
                    // travels as delaySecond to executeDelayOrderAction1, which runs on the order
                    // record named by order_id.
                    long orderNodeRequestId = System.nanoTime();
                    combinationOrder.requestId = String.valueOf(orderNodeRequestId);
                    String sendRequestId = String.format("combin-%s-%s", topCombinRequestId, orderNodeRequestId);

                    //执行指令
                    Map<String, Object> args = new HashMap<>();
                    args.put("entityId", entityId);
                    args.put("requestId", sendRequestId);
                    args.put("parentRequestId", requestId);
                    args.put("delaySecond", combinationOrder.delay_second);

                    ThingConstant.Rs.RS_TASK.call("realTimeTaskWithArgs",
                            "iiot_thing_order",
                            "executeDelayOrderAction1",
                            new HashMap<String, Object>() {{
                                put("browseIds", Collections.singletonList(combinationOrder.order_id));
                            }}, args);
                }

                // The group's first node is marked RUNNING only after all its orders were queued.
                // An exception in the middle of the loop leaves it unmarked.
                orderNode1.status = NodeStatusEnums.RUNNING;
            }

        } catch (Exception e) {
            errorMsg = e.getMessage();
        }

        // A history row for the combination itself is always written after the try, with order
        // type 5 and no timeout. It reads 执行中 when errorMsg is blank and 执行失败 with the message
        // otherwise, so an exception with a blank message is also recorded as 执行中. The method
        // returns true in both cases.
        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");

        String finalRequestId = requestId;
        String executeResult = StringUtils.isBlank(errorMsg) ? "执行中" : "执行失败";
        String finalErrorMsg = errorMsg;
        order_history_rs.create(new HashMap<String, Object>() {{
            put("seq", finalRequestId);
            put("parent_seq", parentRequestId);
            put("order_id", rs.getId());
            put("trigger_policy", triggerPolicy);
            put("entity_id", entityId);
            put("trigger_time", new Date());
            put("order_name", rs.get("name"));
            put("trigger_mode", "console");
            put("order_type", "5");
            put("operation", "指令下发");
            put("execute_result", executeResult);
            put("timeout", null);
            put("execute_message", finalErrorMsg);
        }});
        rs.getMeta().commit();

        return true;
    }


    /**
     * 向设备发送指令下发消息
     *
     * @param rs       rs
     * @param msg      msg
     * @param clientId
     */

    public void sendOrderToDevice(RecordSet rs, String clientId, String sn, Object msg) {
        // Looks up the client's sessions in the net_manager netty_channel registry for
        // iiot_access. With none, it logs and returns without publishing or saving. It differs
        // from sendOrderToDeviceWithTimeout only in passing 0 as the timeout to the binary order
        // cache.
        RecordSet netManager = rs.getMeta().get("net_manager");

        String app_name = "iiot_access";

        RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", clientId);
        if (sessions == null || !sessions.any()) {
            logger.error("设备未连接，执行结束");
            return;
        }

        OrderMessage orderMessage;
        // Accepts either an OrderMessage or any object whose JSON maps onto one; the latter is
        // converted by a JSON round trip.
        if (msg instanceof OrderMessage) {
            orderMessage = (OrderMessage) msg;
        } else {
            orderMessage = JSONObject.parseObject(JSONObject.toJSONString(msg), OrderMessage.class);
        }

        // data_format is read from the client's entity info. Binary sends the encoded bytes, keeps
        // their hex text for logging and storage, and caches the message seq with its request id,
        // entity id and ps map. Any other format sends the UTF-8 bytes of the JSON text.
        String dataFormat = ThingConstant.Rs.RS_ENTITY_INFO.browse(clientId).getStr("data_format");

        byte[] buffer;
        String message;
        if ("Binary".equals(dataFormat)) {
            buffer = orderMessage.toBytes();
            message = ByteArrayToString.bytesToHex(buffer);

            CacheManager.OrderCache.putSeq(orderMessage.seq, orderMessage.requestId, 0, (String) orderMessage.data.params.get("id"), (Map) orderMessage.data.params.get("ps"));
        } else {
            message = JSONHelper.toJSONString(orderMessage, true);

            buffer = message.getBytes(StandardCharsets.UTF_8);
        }

        // The topic is built from sn (for example, SIIOT/ORDER/A01 for sn A01), and the same
        // buffer is published to every matching session.
        String topic = String.format("SIIOT/ORDER/%s", sn);

        for (RecordSet session : sessions) {
            session.call("publish", buffer, topic, 1, false);
            logger.info("【实体服务发送指令下发消息】【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
        }

        //保存原始报文
        saveOriginalMessage(rs, orderMessage, message, buffer.length);
    }

    /**
     * Same flow as sendOrderToDevice, except that the binary order cache entry receives the
     * caller's timeout instead of 0.
     */
    public void sendOrderToDeviceWithTimeout(RecordSet rs, String clientId, String sn, Object msg, Integer timeout) {
        RecordSet netManager = rs.getMeta().get("net_manager");

        String app_name = "iiot_access";

        RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", clientId);
        if (sessions == null || !sessions.any()) {
            logger.error("设备未连接，执行结束");
            return;
        }

        OrderMessage orderMessage;
        if (msg instanceof OrderMessage) {
            orderMessage = (OrderMessage) msg;
        } else {
            orderMessage = JSONObject.parseObject(JSONObject.toJSONString(msg), OrderMessage.class);
        }

        String dataFormat = ThingConstant.Rs.RS_ENTITY_INFO.browse(clientId).getStr("data_format");

        byte[] buffer;
        String message;
        if ("Binary".equals(dataFormat)) {
            buffer = orderMessage.toBytes();
            message = ByteArrayToString.bytesToHex(buffer);

            CacheManager.OrderCache.putSeq(orderMessage.seq, orderMessage.requestId, timeout, (String) orderMessage.data.params.get("id"), (Map) orderMessage.data.params.get("ps"));
        } else {
            message = JSONHelper.toJSONString(orderMessage, true);

            buffer = message.getBytes(StandardCharsets.UTF_8);
        }


        String topic = String.format("SIIOT/ORDER/%s", sn);

        for (RecordSet session : sessions) {
            session.call("publish", buffer, topic, 1, false);
            logger.info("【实体服务发送指令下发消息】【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
        }

        //保存原始报文
        saveOriginalMessage(rs, orderMessage, message, buffer.length);
    }


    //smdc连接时下发指令
    public void sendOrderWhenSMDCConnected(RecordSet rs, String clientId) {
        // Only clients whose entity has entity_type 3 continue. Any other client returns here,
        // which also skips both offline compensations and the final close. For the remaining
        // clients, the seeded sie_NTP order is executed against the client and committed, and
        // failures are only logged.
        try {
            RecordSet mdc_entity = rs.getMeta().get("iiot_thing_entity").find(
                    Filter.AND(Filter.equal("id", clientId),
                            Filter.equal("entity_type", "3")), 1, 0, "");

            if (Objects.isNull(mdc_entity) || !mdc_entity.any()) {
                return;
            }

            RecordSet standard_order = rs.find(Filter.equal("id", "sie_NTP"), 1, 0, "");

            if (Objects.isNull(standard_order) || !standard_order.any()) {
                logger.error("校时指令的种子sie_NTP数据不存在，请联系管理员重置种子数据");
            } else {
                standard_order.call("execute_order", clientId);
                rs.getMeta().commit();
            }
        } catch (Exception e) {
            logger.error("thing服务，时钟同步指令异常，客户端id:{}", clientId, e);
        }

        //smdc连接 离线下发缓存补偿
        try {
            // The offline order cache is a hash field per client holding entity_id, order_id and
            // an overtime in epoch millis. The order is re-executed only while the current time
            // has not passed overtime. The field is read but not removed here, and any parse or
            // execution error is logged.
            String orderCache = (String) ThingConstant.Rs.RS_REDIS.call("hget", "iiot:data:order:offline", clientId);
            if (StringUtils.isNotBlank(orderCache)) {
                Map map = JSON.parseObject(orderCache, Map.class);

                String entityId = (String) map.get("entity_id");
                String orderId = (String) map.get("order_id");

                long overtime = (long) map.get("overtime");

                long currentTs = System.currentTimeMillis();

                if (currentTs > overtime) {
                    logger.info("建模服务-->mqtt客户端上线检测，已超过指令过期时间：" + overtime);
                } else {
                    rs.browse(orderId).call("execute_order", entityId);
                }

            }
        } catch (Exception e) {
            logger.error("建模服务-->mqtt客户端上线，获取指令缓存转化Map异常，客户端id:{},异常信息：{}", clientId, e.toString());
        }

        //smdc连接 工程配置离线下发补偿
        String optEntityIdRequestId = (String) ThingConstant.Rs.RS_REDIS.call("hget", "iiot:data:edgeConfig:offline", clientId);
        try {
            if (StringUtils.isNotBlank(optEntityIdRequestId)) {
                RecordSet edgeConfigRs = rs.getMeta().get("iiot_config_file_processor");
                // Sending needs the iiot_config_file_processor model. The retry count below
                // advances even when that model is missing.
                if (edgeConfigRs != null && edgeConfigRs.getModel() != null) {
                    logger.info("开始发送工程配置离线补偿。smdc：{}, 操作实体:{}", clientId, optEntityIdRequestId);
                    edgeConfigRs.call("executeConfigSendSmdc", new Object[]{clientId, clientId, optEntityIdRequestId, ""});
                }

                // Counts connects per stored value: the first connect stores 1, and later ones add
                // 1 up to 5. The connect that finds 5 sends once more, deletes the client's hash
                // field and drops the counter, which gives six sends in all when the processor is
                // present. Clearing the whole map past 10000 keys restarts every count.
                if (offlineConfigRetryCount.containsKey(optEntityIdRequestId)) {
                    int count = offlineConfigRetryCount.get(optEntityIdRequestId);
                    if (count >= 5) {
                        ThingConstant.Rs.RS_REDIS.call("hdel", "iiot:data:edgeConfig:offline", Collections.singletonList(clientId));

                        offlineConfigRetryCount.remove(optEntityIdRequestId);
                    } else {
                        count++;
                        offlineConfigRetryCount.put(optEntityIdRequestId, count);
                    }
                } else {
                    offlineConfigRetryCount.put(optEntityIdRequestId, 1);
                }
                if (offlineConfigRetryCount.size() > 10000) {
                    offlineConfigRetryCount.clear();
                }
            } else {
                logger.info("工程配置， 上线补偿下发，该smdc：{}没有需要补偿下发的工程配置", clientId);
            }
        } catch (Exception e) {
            logger.error("建模服务-->mqtt客户端上线，离线下发工程配置异常，客户端id:{},操作:{}, 异常信息：{}", clientId, optEntityIdRequestId, e.toString());
        }
        // Closes the business data access for this call's meta. This is reached unless the entity
        // check returned early or the Redis read above threw.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }


    /**
     * Stores the sent text (JSON, or hex for binary) in iiot_original_message when the target
     * entity's info has keep_original_message set to true. Entity and gateway ids come from the
     * message's id and client_id params, and size is the byte length formatted by DataSizeUtil.
     * Every failure, including missing params, is logged and swallowed, so the already published
     * order is unaffected.
     */
    private void saveOriginalMessage(RecordSet rs, OrderMessage orderMessage, String originalMessage, int size) {
        try {
            String entityId = orderMessage.data.params.get("id").toString();
            String gatewayId = orderMessage.data.params.get("client_id").toString();

            //是否保存原始消息
            List<Map<String, Object>> entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.search(
                    Filter.equal("id", entityId),
                    Arrays.asList("keep_original_message"), 10000000, 0, null);

            if (entityInfos == null || entityInfos.size() == 0) {
                return;
            }

            Map<String, Object> entityInfo = entityInfos.get(0);
            // A missing flag counts as false, so nothing is stored.
            boolean keepOriginalMessage = entityInfo.get("keep_original_message") != null && (boolean) entityInfo.get("keep_original_message");

            if (!keepOriginalMessage) {
                return;
            }

            //保存原始报文
            Map<String, Object> messageData = new HashMap<>();
            messageData.put("cloud_ts", orderMessage.ts);
            messageData.put("gateway_id", gatewayId);
            messageData.put("message_type", "order_message");
            messageData.put("message", originalMessage);
            messageData.put("size", DataSizeUtil.getSizeStr(size));

            List<Map<String, Object>> valuesList = new ArrayList<>();
            valuesList.add(messageData);

            rs.getMeta().get("iiot_original_message").create(valuesList);

        } catch (Exception ex) {
            logger.error("存储原始报文失败：" + ex.getMessage());
        }
    }

}
