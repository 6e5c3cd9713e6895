package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.enums.NodeStatusEnums;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderData;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.iiot.apps.thing.common.order.OrderExecutionManager;
import com.lanrilor.iiot.apps.thing.common.order.OrderNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令模型")
public class ThingOrder extends Model {

    static Property name = Property.String().displayName("指令名称").length(128).validationType("^[\\u4e00-\\u9fa5\\w]+$").isRequired().tooltips("请输入指令名称");
    static Property description = Property.String().length(500).displayName("描述").tooltips("请输入内容");

    public static class combinationOrder {
        public String order_id;
        public String requestId;
        public String pre_order_id;
        public Integer delay_second;
    }

    public static class AdvancedSetting {
        public List<combinationOrder> combination_orders;
        public boolean need_feedback_result;
        public boolean need_retryon_failure;
        public Integer retry_count;
        public Integer retry_interval;
        public boolean is_periodic_dispatch;
        public RepetitionFrequency repetition_frequency;
        public String end_date;
        public Integer dayofweek;
        public String dispatch_time;
        public boolean is_offline_dispatch;
        public Integer command_expiration_time;
        public TimeUnit time_unit;
    }

    private static final Logger logger = LoggerFactory.getLogger(ThingOrder.class);

    public boolean executeCombinationOrder(RecordSet rs, String entityId, String requestId, String parentRequestId, String triggerPolicy) throws Exception {
        if (StringUtils.isBlank(entityId)) {
            throw new UserException("组合指令执行失败：实体ID不能为空");
        }
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("组合指令执行失败：rs期望单一记录");
        }
        logger.info("组合指令开始执行,指令ID：【{}】，实体ID：【{}】，requestId:【{}】", rs.getId(), entityId, requestId);
        String topCombinRequestId;
        if (StringUtils.isBlank(requestId)) {
            // A top-level run gets a millisecond timestamp as its requestId, and that same value
            // is also the top-level combination id.
            requestId = String.valueOf(System.currentTimeMillis());
            topCombinRequestId = requestId;
        } else {
            String[] split = requestId.split("-");
            // A non-blank requestId must contain at least one "-"; the second segment becomes the
            // top-level combination id shared by every node request sent below, e.g.
            // "combin-1700000000000-123456" gives "1700000000000".
            topCombinRequestId = split[1];
        }

        String errorMsg = null;
        try {

            // 获取组合指令定义，构建执行链表
            List<Map<String, Object>> modelOrderMapList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("extend_info"), 1, 0, "");
            Map<String, Object> modelOrderMap = modelOrderMapList.get(0);
            String extendInfo = (String) modelOrderMap.get("extend_info");
            if (StringUtils.isBlank(extendInfo)) {
                throw new UserException("组合指令信息为空，执行结束");
            }
            AdvancedSetting advancedSetting = JSON.parseObject(extendInfo, AdvancedSetting.class);
            List<List<OrderNode>> orderNodes = OrderExecutionManager.parseAndBuildOrderNodes(advancedSetting.combination_orders);
            // The node chains are keyed by this run's requestId so that acknowledgements can find
            // them again through the parent_seq of their history rows.
            OrderExecutionManager.orderNodesMap.put(requestId, orderNodes);
            // Only a nested run, whose requestId has the "combin-<top>-<node>" form, records its
            // top-level combination id as a dependency under its own requestId.
            if (StringUtils.isNotBlank(requestId) && requestId.startsWith("combin")) {
                String[] requestMsg = requestId.split("-");
                String combinOrderId = requestMsg[1];
                Set<String> set = OrderExecutionManager.dependencyOrderMap.get(requestId);
                if (Objects.isNull(set)) {
                    // The set is created on first use so that the add below always has a set to
                    // add to.
                    OrderExecutionManager.dependencyOrderMap.put(requestId, new HashSet<>());
                }
                OrderExecutionManager.dependencyOrderMap.get(requestId).add(combinOrderId);
            }

            // 遍历每条链的首个节点并下发其指令
            for (List<OrderNode> orderNode : orderNodes) {
                // Only the head node of each chain is dispatched here; later nodes start from
                // orderAck once their predecessors report back.
                OrderNode orderNode1 = orderNode.get(0);
                for (combinationOrder combinationOrder : orderNode1.order_maps) {
                    // 延迟指令执行
                    long orderNodeRequestId = System.nanoTime();
                    combinationOrder.requestId = String.valueOf(orderNodeRequestId);
                    // The format "combin-<top>-<node>" is what isCombinationOrder and
                    // handleCombinationOrder split on, so the segment order must stay as it is.
                    String sendRequestId = String.format("combin-%s-%s", topCombinRequestId, orderNodeRequestId);
                    rs.browse(combinationOrder.order_id).callAsync("executeDelayOrderAction", new Object[]{
                            entityId, sendRequestId, requestId, combinationOrder.delay_second});
                }
                // 更新节点执行状态为正在执行中
                orderNode1.status = NodeStatusEnums.RUNNING;
            }
        } catch (Exception e) {
            // A failure does not propagate; it is written to the history row as a failed result,
            // and the method still returns true.
            errorMsg = e.getMessage();
        }
        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
        String finalRequestId = requestId;
        String executeResult = StringUtils.isBlank(errorMsg) ? "执行中" : "执行失败";
        String finalErrorMsg = errorMsg;
        // A history row is written whether or not dispatch succeeded, and its seq is the requestId
        // that child acknowledgements carry as parent_seq.
        order_history_rs.create(new HashMap<String, Object>(){{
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
            put("execute_result",  executeResult);
            put("timeout", null);
            put("execute_message", finalErrorMsg);
        }});
        rs.getMeta().commit();
        return true;
    }

    @SDK.MethodService(description = "webapi指令下发服务")
    public boolean webapiOrder(RecordSet rs, String entityId, String url, Map<String, Object> args) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The message is a "|" separated string, so a "|" inside the id, entity id or url would
        // shift the fields for the consumer.
        String message = String.format("add|%s|%s|%s|%s", rs.getId(), entityId,url, JSON.toJSONString(args));
        redis.call("publish", "iiot:queue:data:execute_order",message);
        return true;
    }

    public boolean executeWebapiOrder(RecordSet rs, String entityId, String url, Map<String, Object> args){
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
        long currentTimeMillis = System.currentTimeMillis();

        OrderMessage msg = new OrderMessage();
        msg.requestId = String.valueOf(currentTimeMillis);
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot_thing";
        msg.type = "OrderIssued";
        msg.data = new OrderData(){{
            dataType = "Request";
            params = new HashMap<>();
        }};
        msg.data.params.put("id", entityId);
        // A direct-connected entity is addressed by itself; any other entity is addressed through
        // its gateway's id and mark.
        String clientId =  entity.getStr("networkmode").equals("directConn") ? entity.getId()
                :rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
        String sn = entity.getStr("networkmode").equals("directConn") ? entity.getStr("mark")
                : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
        msg.data.params.put("client_id", clientId);
        msg.data.params.put("sn", sn);
        msg.data.params.put("ordertype", "cmd");
        msg.data.params.put("request_method", "POST");
        msg.data.params.put("apipath", url);
        // Caller arguments are copied last, so a key such as "id" or "apipath" overwrites the
        // fixed parameter with the same name.
        for (String key : args.keySet()) {
            msg.data.params.put(key,args.get(key));
        }

        List<Map<String, Object>> orderMapList = rs.getMeta().get("iiot_thing_order").search(Filter.equal("id", rs.getId()), Arrays.asList("order_timeout", "name", "order_type"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            logger.warn("webapi指令-->未找到相关指令信息，ID："+rs.getId());
            return false;
        }
        Map<String, Object> order = orderMapList.get(0);
        // order_timeout is unboxed by plusSeconds; a null timeout throws here before anything is
        // sent.
        Integer timeout = (Integer) order.get("order_timeout");
        LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
        // 调用发送指令的函数将指令数据下发到设备
        rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", clientId, sn, msg);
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
            put("timeout", plusTime.format(formatter));
        }});
        rs.getMeta().commit();

        // The timeout check fires after timeout seconds, e.g. 30 gives a 30000 ms delay, and uses
        // the id of the history row just created.
        rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", "thing_order.updateResultTimeout", "iiot_thing_order_history", "updateResultTimeout", rs.getMeta().get("iiot_thing_order_history")
                .browse(create_result.getId()), 1000*timeout, null);
        return true;
    }

    /**
     * Runs asynchronously, so the sleep blocks only that worker thread; a null delaySecond throws
     * on unboxing.
     */
    public void executeDelayOrderAction(RecordSet rs, String entityId, String requestId, String parentRequestId, Integer delaySecond) {
        if (delaySecond > 0) {
            try {
                // The multiplication is an int, so very large delays overflow before they are
                // widened.
                Thread.sleep(delaySecond * 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        rs.browse(rs.getId()).callAsync("executeOrderAction", new Object[]{entityId, requestId, parentRequestId, ""});
    }

    /**
     * Returns false only when no history row matches requestId; every other path returns true.
     */
    public Boolean orderAck(RecordSet rs, String requestId, Boolean isSuccess, Object msg) {
        RecordSet orderHistoryRs = rs.getMeta().get("iiot_thing_order_history");
        RecordSet orderHistory = findOrderHistory(orderHistoryRs, requestId);

        if (orderHistory == null){
            return false;
        }

        updateOrderHistory(orderHistory, isSuccess, msg);

        // 指令失败则先判断指令重试必要性
        if (!isSuccess){
            // dealRetryonFailure returning true means a retry was arranged, so the failure is not
            // passed on to the parent.
            boolean retryonFailure = (Boolean) orderHistory.call("dealRetryonFailure");
            if (!retryonFailure){
                String parentSeq = orderHistory.getStr("parent_seq");
                if (StringUtils.isNotBlank(parentSeq)){
                    List<Map<String, Object>> parentOrderHistory = orderHistoryRs.search(Filter.equal("seq", parentSeq),
                            Collections.singletonList("*"), 1, 0, "");
                    if (!Objects.isNull(parentOrderHistory) && !parentOrderHistory.isEmpty()) {
                        Map<String, Object> parentOrderHistoryMap = parentOrderHistory.get(0);
                        String parentHistoryId = (String) parentOrderHistoryMap.get("id");
                        // The parent history row is browsed through rs, the order model, not
                        // through the history model.
                        RecordSet parentOrderHistoryRs = rs.browse(parentHistoryId);
                        boolean parentRetryonFailure = (Boolean)parentOrderHistoryRs.call("dealRetryonFailure");
                        if (!parentRetryonFailure){
                            // order_name is read from rs, the order record, for the parent's
                            // failure message.
                            String executeMessage = String.format("指令【%s】执行超时", rs.getStr("order_name"));
                            parentOrderHistoryRs.update(new HashMap<String, Object>(){{
                                put("execute_result", "执行失败");
                                put("execute_message", executeMessage);
                            }});
                        }
                    }
                }
            }
        }

        if (isCombinationOrder(requestId)) {
            String entityId = orderHistory.getStr("entity_id");
            String parentSeq = orderHistory.getStr("parent_seq");
            handleCombinationOrder(rs, requestId, isSuccess, entityId, parentSeq);
        }
        return true;
    }

    private RecordSet findOrderHistory(RecordSet orderHistoryRs, String requestId) {
        // The first lookup uses find; when that yields nothing, a plain search by seq is tried
        // before giving up and returning null.
        RecordSet orderHistory = orderHistoryRs.find(Filter.equal("seq", requestId), 1, 0, "");
        if (orderHistory == null || !orderHistory.any()) {
            logger.warn("没有找到requestId为" + requestId + "的指令执行历史1", orderHistory.size());
            List<Map<String, Object>> search = orderHistoryRs.search(Filter.equal("seq", requestId), Arrays.asList("id"), 1, 0, "");
            // 仍未找到执行历史则返回 null
            if (search.isEmpty()){
                logger.warn("没有找到requestId为" + requestId + "的指令执行历史2", search.size());
                return null;
            }
            orderHistory = orderHistoryRs.browse((String) search.get(0).get("id"));
        }
        return orderHistory;
    }

    private void updateOrderHistory(RecordSet orderHistory, Boolean isSuccess, Object msg) {
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("execute_result", isSuccess ? "执行成功" : "执行失败");
        // msg must not be null, because toString is called on it.
        updateMap.put("execute_message", msg.toString());
        orderHistory.update(updateMap);
    }

    private boolean isCombinationOrder(String requestId) {
        return requestId.startsWith("combin");
    }

    private void handleCombinationOrder(RecordSet rs, String requestId, Boolean isSuccess, String entityId, String parentSeq) {
        String[] split = requestId.split("-");
        String combinationOrderRequestId = split[1];
        String orderRequestId = split[2];
        List<List<OrderNode>> orderNodeLists;
        if (StringUtils.isNotBlank(parentSeq)){
            // A nested node's chains are stored under the parent run's requestId (its parent_seq);
            // without a parent the top-level combination id from the request is used.
            orderNodeLists = OrderExecutionManager.orderNodesMap.get(parentSeq);
        }else {
            orderNodeLists = OrderExecutionManager.orderNodesMap.get(combinationOrderRequestId);
        }
        if (orderNodeLists == null) {
            logger.warn("未找到组合指令Request为 " + combinationOrderRequestId + " 的节点列表");
            return;
        }
        List<OrderNode> needRunningNodes = new LinkedList<>();
        boolean combinExecuteSuccess    = updateOrderNodesStatus(orderNodeLists, orderRequestId, isSuccess, needRunningNodes);
        // Nodes that became ready are dispatched first; the combination is only marked successful
        // when nothing is left to run and every node succeeded.
        if (!needRunningNodes.isEmpty()) {
            executeOrderNodes(rs, needRunningNodes, combinationOrderRequestId, parentSeq, entityId);
        }else if(combinExecuteSuccess){
            handleDependentCombinationOrders(rs, parentSeq, entityId, isSuccess, requestId);
            RecordSet orderHistoryRs = rs.getMeta().get("iiot_thing_order_history");
            // The top-level combination history row is found by its seq, which is the timestamp
            // requestId created in executeCombinationOrder.
            List<Map<String, Object>> combinOrderMapList = orderHistoryRs.search(Filter.equal("seq", combinationOrderRequestId),
                    Collections.singletonList("id"), 1, 0, "");
            if (!Objects.isNull(combinOrderMapList) && !combinOrderMapList.isEmpty()) {
                Map<String, Object> combinOrderMap = combinOrderMapList.get(0);
                String combinOrderHistoryId = (String) combinOrderMap.get("id");
                orderHistoryRs.browse(combinOrderHistoryId).update(new HashMap<String, Object>(){{
                    put("execute_result", "执行成功");
                }});
            }
        }
    }
}
