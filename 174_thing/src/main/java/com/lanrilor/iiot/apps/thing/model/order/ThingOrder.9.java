package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderData;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令模型")
public class ThingOrder extends Model {
    /**
     * The name is required, at most 128 characters, and limited to Chinese characters and word
     * characters (letters, digits, underscore), so spaces and punctuation fail validation.
     */
    static Property name = ((StringProperty) ((StringProperty) ((StringProperty) Property.String()
            .displayName("指令名称")).length(128)).validationType("^[\\u4e00-\\u9fa5\\w]+$")
            .isRequired()).tooltips("请输入指令名称");
    static Property description = ((StringProperty) ((StringProperty) Property.String().length(500))
            .displayName("描述")).tooltips("请输入内容");

    public static class OrderDefine {
        public String property_id;
        public String value;
        public String data_type;
    }

    private static final Logger logger = LoggerFactory.getLogger(ThingOrder.class);
    /**
     * 按指令类型（标准指令、属性指令、cmd指令）组装下发报文并发送到设备，
     * 记录指令下发历史后调用延迟方法检查执行结果是否超时
     *
     * @param rs       指令
     * @param entityId 设备实例id
     * @return 是否已下发
     */
    public Boolean executeOrderHandler(RecordSet rs, String entityId) {

        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
        long currentTimeMillis = System.currentTimeMillis();
        OrderMessage msg = new OrderMessage();
        // The request id is the send time in milliseconds, and it is stored as "seq" on the
        // history row, so two sends in the same millisecond get the same seq.
        msg.requestId = String.valueOf(currentTimeMillis);
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot_thing";
        msg.type = "OrderIssued";
        msg.data = new OrderData() {{
            dataType = "Request";
            params = new HashMap<>();
        }};
        msg.data.params.put("id", entityId);
        // A direct-connected entity is addressed by its own id and mark; any other network mode is
        // addressed through the gateway entity that its "gateway" field refers to.
        String clientId = entity.getStr("networkmode").equals("directConn") ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
        // This must use the same branch as clientId so that the client id and sn always belong to
        // the same record.
        String sn = entity.getStr("networkmode").equals("directConn") ? entity.getStr("mark") : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
        msg.data.params.put("client_id", clientId);
        msg.data.params.put("sn", sn);
        switch (rs.getStr("order_type")) {
            case "1":
                msg.data.params.put("ordertype", "standard");
                msg.data.params.put("order", rs.getStr("order_id"));
                break;
            case "2":
                msg.data.params.put("ordertype", "propertyupdate");
                Map<String, Object> map_temp = new LinkedHashMap<>();
                Object propertyMap = rs.getObject("property_map");
                String propertyMapStr = null;
                // property_map can arrive as a JSON string or as a structured object, so it is
                // turned into one JSON string before parsing it as a list.
                if (propertyMap instanceof String) {
                    propertyMapStr = (String) propertyMap;
                } else {
                    propertyMapStr = JSONObject.toJSONString(propertyMap);
                }
                List<OrderDefine> property_map = JSON.parseArray(propertyMapStr, OrderDefine.class);
                // The map is a LinkedHashMap, so property ids go out in list order; if a property
                // id appears twice, the later value wins.
                for (OrderDefine orderDefine : property_map) {
                    map_temp.put(orderDefine.property_id, orderDefine.value);
                }
                msg.data.params.put("ps", map_temp);
                break;
            case "3":
                msg.data.params.put("ordertype", "cmd");
                Map<String, Object> orderMap = null;
                try {
                    // Any parse failure of order_text is reported as a MetaException telling the
                    // user to fix the command syntax.
                    orderMap = JSON.parseObject(rs.getStr("order_text"), Map.class);
                } catch (Exception e) {
                    throw new MetaException("该指令内容不合法，请按标准语法配置指令");
                }
                // "action" is sent as apipath and removed before the copy loop, so it is not sent
                // twice. Every other key in order_text is copied into params and can overwrite id,
                // client_id, sn or ordertype.
                msg.data.params.put("apipath", orderMap.get("action"));
                orderMap.remove("action");
                for (String key : orderMap.keySet()) {
                    msg.data.params.put(key, orderMap.get(key));
                }
                break;
            default:
                break;
        }
        // The order is read again to get its timeout, name and type. If it is not found, the
        // method returns false before anything is sent or recorded.
        List<Map<String, Object>> orderMapList = rs.getMeta().get("iiot_thing_order").search(Filter.equal("id", rs.getId()), Arrays.asList("order_timeout", "name", "order_type"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            logger.warn("指令调度-->未找到相关指令信息，ID：" + rs.getId());
            return false;
        }
        Map<String, Object> orderMap = orderMapList.get(0);
        //通过指令过期时间去求得过期时间
        Integer timeout = (Integer) orderMap.get("order_timeout");
        // order_timeout is in seconds. For example, 30 sets the history timeout to now + 30 s and
        // delays the check by 30 * 1000 = 30000 ms.
        LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
        //发送指令到设备
        rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", clientId, sn, msg);
        RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {{
            put("seq", msg.requestId);
            put("order_id", rs.getId());
            put("entity_id", entityId);
            put("trigger_time", new Date());
            put("order_name", orderMap.get("name"));
            put("trigger_mode", "console");
            put("order_type", orderMap.get("order_type"));
            put("operation", "指令下发");
            put("execute_result", "执行中");
            put("timeout", plusTime.format(formatter));
            put("send_message", JSON.toJSONString(msg));
        }});
        // The commit comes before scheduling, so the delayed updateResultTimeout task can find the
        // new history row.
        rs.getMeta().commit();
        // The delay is given in milliseconds, so the timeout in seconds is multiplied by 1000.
        rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", "thing_order.updateResultTimeout", "iiot_thing_order_history", "updateResultTimeout", rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId()), timeout * 1000, null);
        return true;
    }

    /**
     * 一旦修改物品模型的自定义属性，则其相关联的回控属性指令需要修改对应的属性id
     *
     * @param rs                     回控属性id对应的模型
     * @param oldCustomPropertyId    原自定义属性id
     * @param newCustomPropertyId    修改后的自定义属性id
     */
    public void updateOrderProperty(RecordSet rs, String modelId, String oldCustomPropertyId, String newCustomPropertyId) {
        // When the id is unchanged there is nothing to rewrite.
        if (newCustomPropertyId.equals(oldCustomPropertyId)) {
            return;
        }
        // 查询回控类型的模型指令
        Filter orderFilter = Filter.equal("model_id", modelId).and(Filter.equal("order_type", "2"));
        // Only property-update orders (order_type "2") of this model carry property_map entries
        // that reference custom property ids.
        List<Map<String, Object>> orderList = rs.getMeta().get("iiot_thing_order").search(orderFilter, Arrays.asList("property_map"), 100000, 0, null);
        if (orderList == null || orderList.size() == 0) {
            return;
        }
        // 逐个指令处理，将旧自定义属性id转换为新属性id
        for (Map<String, Object> orderItem : orderList) {
            if (!orderItem.containsKey("property_map") || orderItem.get("property_map") == null) {
                continue;
            }
            String propertyMap = orderItem.get("property_map").toString();
            List<Map> propertyMapList = JSONObject.parseArray(propertyMap, Map.class);
            boolean needUpdate = false;
            // Every entry whose property_id matches the old id is changed, and an order is saved
            // only when at least one entry matched.
            for (Map propertyItem : propertyMapList) {
                String currPropertyId = propertyItem.get("property_id").toString();
                if (oldCustomPropertyId.equals(currPropertyId)) {
                    propertyItem.put("property_id", newCustomPropertyId);
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                orderItem.put("property_map", JSONObject.toJSONString(propertyMapList));
                // The row map from the search is written back with the re-serialized property_map.
                rs.browse(orderItem.get("id").toString()).update(orderItem);
            }
        }
    }

    /**
     * 存储指令原始报文
     */
    private void saveOriginalMessage(RecordSet rs, Object msg) {
        try {
            // Serializing and parsing again turns whatever object was passed into an OrderMessage.
            OrderMessage orderMessage = JSONObject.parseObject(JSONObject.toJSONString(msg), OrderMessage.class);
            String entityId = orderMessage.data.params.get("id").toString();
            String gatewayId = orderMessage.data.params.get("client_id").toString();
            List<Map<String, Object>> entityInfos = rs.getMeta().get("iiot_entity_info").search(Filter.equal("id", entityId), Arrays.asList("keep_original_message", "first_original_message_time"), 10000000, 0, null);
            if (entityInfos == null || entityInfos.size() == 0) {
                return;
            }
            Map<String, Object> entityInfo = entityInfos.get(0);
            // The first message time is written only while it is null or empty, so later messages
            // never move it.
            if (entityInfo.get("first_original_message_time") == null || "".equals(entityInfo.get("first_original_message_time"))) {
                rs.getMeta().get("iiot_thing_entity").browse(entityId).update(new HashMap<String, Object>() {{
                    put("first_original_message_time", new Date(orderMessage.ts));
                }});
            }
            boolean keepOriginalMessage = false;
            // A null keep_original_message counts as false, and then nothing is stored.
            if (entityInfo.get("keep_original_message") != null && (Boolean) entityInfo.get("keep_original_message")) {
                keepOriginalMessage = true;
            }
            if (!keepOriginalMessage) {
                return;
            }
            String messageStr = JSONObject.toJSONString(orderMessage);
            Map<String, Object> messageData = new HashMap<>();
            messageData.put("cloud_ts", orderMessage.ts);
            messageData.put("gateway_id", gatewayId);
            messageData.put("message_type", "order_message");
            messageData.put("message", messageStr);
            // The size is taken from the byte length of the serialized message.
            messageData.put("size", DataSizeUtil.getSizeStr(messageStr.getBytes().length));
            List<Map<String, Object>> valuesList = new ArrayList<>();
            valuesList.add(messageData);
            rs.getMeta().get("iiot_original_message").create(valuesList);
        } catch (Exception ex) {
            logger.error("存储原始报文失败：" + ex.getMessage());
        }
    }

    @SDK.MethodService(description = "禁用指令")
    public boolean stopOrder(RecordSet rs) throws ParseException {
        String[] orderIds = rs.getIds();
        if (!Objects.isNull(orderIds) && orderIds.length != 0) {
            // 禁用相关指令
            for (String orderId : orderIds) {
                // The update goes through the parent class, not through any update defined on this
                // model, and it sets only is_enable.
                rs.browse(orderId).callSuper(ThingOrder.class, "update", new HashMap<String, Object>(){{
                    put("is_enable", "0");
                }});
            }
            // 禁用相关规则引擎
            RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
            // The linked rule engines are looked up after all selected orders are disabled, and
            // each one is stopped individually.
            List<Map<String, Object>> orderMapList = rs.search(Filter.in("id", orderIds), Arrays.asList("ruleengine_ids"), 100000, 0, "");
            for (Map<String, Object> orderMap : orderMapList) {
                List<String> ruleEngineIds = (List<String>)orderMap.get("ruleengine_ids");
                if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) continue;
                for (String ruleEngineId : ruleEngineIds) {
                    ruleengine_rs.browse(ruleEngineId).call("stopUsing", false);
                }
            }

        } else {
            // Calling this with no selected orders is rejected with a user-facing message.
            throw new UserException("请选择要禁用的指令");
        }
        return true;
    }

    @SDK.MethodService(description = "启用指令")
    public boolean startOrder(RecordSet rs) {
        String[] orderIds = rs.getIds();
        if (!Objects.isNull(orderIds) && orderIds.length != 0) {
            // 启用相关指令
            for (String orderId : orderIds) {
                // This mirrors stopOrder: is_enable is set to "1" through the parent update, then
                // each linked rule engine is started.
                rs.browse(orderId).callSuper(ThingOrder.class, "update", new HashMap<String, Object>(){{
                    put("is_enable", "1");
                }});
            }
            // 启用相关规则引擎
            RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
            List<Map<String, Object>> orderMapList = rs.search(Filter.in("id", orderIds), Arrays.asList("ruleengine_ids"), 100000, 0, "");
            for (Map<String, Object> orderMap : orderMapList) {
                List<String> ruleEngineIds = (List<String>)orderMap.get("ruleengine_ids");
                if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) continue;
                for (String ruleEngineId : ruleEngineIds) {
                    ruleengine_rs.browse(ruleEngineId).call("startUsing", false);
                }
            }
        } else {
            // An empty selection is rejected in the same way as in stopOrder.
            throw new UserException("请选择要启用的指令");
        }
        return true;
    }
}
