/*
 * Records the outcome of a dispatched order on its history row and, for combination orders, moves
 * the shared node graphs in OrderExecutionManager forward. orderAck finds the history row by
 * request id and writes the result. On failure it runs the retry handling, and marks the parent
 * history failed once both retry counts are used up. If the request id starts with "combin", the
 * id is split to find the node graph and the acknowledged node. Nodes that become runnable are
 * dispatched as new tasks with fresh "combin-" ids, whose acks come back through orderAck. When a
 * whole graph succeeds, dependent graphs are advanced recursively and the combination history is
 * marked successful.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.NodeStatusEnums;
import com.lanrilor.iiot.apps.thing.common.order.OrderExecutionManager;
import com.lanrilor.iiot.apps.thing.common.order.OrderNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order"
        , parent = "iiot_thing_order")
public class ThingOrderForAck extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingOrderForAck.class);

    /**
     * Returns false only when no history row has seq equal to requestId; otherwise it returns
     * true, whatever isSuccess is. msg must be non-null, because its toString is stored.
     */
    public Boolean orderAck(RecordSet rs, String requestId, Boolean isSuccess, Object msg) {
        RecordSet orderHistoryRs = rs.getMeta().get("iiot_thing_order_history");
        RecordSet orderHistory = findOrderHistory(orderHistoryRs, requestId);
        if (orderHistory == null) {
            return false;
        }
        updateOrderHistory(orderHistory, isSuccess, msg);

        if (!isSuccess) {
            //处理当前指令的重试次数
            boolean retryonFailure = (boolean) orderHistory.call("dealRetryonFailure");

            //如果当前指令已经重试结束
            if (!retryonFailure) {
                String parentSeq = orderHistory.getStr("parent_seq");
                if (StringUtils.isNotBlank(parentSeq)) {
                    // The parent history row is looked up by its seq, limited to one row, so the
                    // retry handling can run on the parent as well.
                    List<Map<String, Object>> parentOrderHistory = orderHistoryRs.search(Filter.equal("seq", parentSeq)
                            , Collections.singletonList("*")
                            , 1, 0, ""
                    );
                    if (!Objects.isNull(parentOrderHistory) && !parentOrderHistory.isEmpty()) {
                        Map<String, Object> parentOrderHistoryMap = parentOrderHistory.get(0);
                        String parentHistoryId = (String) parentOrderHistoryMap.get("id");
                        RecordSet parentOrderHistoryRs = orderHistoryRs.browse(parentHistoryId);
                        boolean parentRetryonFailure = (boolean) parentOrderHistoryRs.call("dealRetryonFailure");

                        //父指令也已重试结束时，标记为执行失败
                        if (!parentRetryonFailure) {
                            final String executeMessage = String.format("指令【%s】执行超时", rs.getStr("order_name"));
                            parentOrderHistoryRs.update(new HashMap<String, Object>() {{
                                put("execute_result", "执行失败");
                                put("execute_message", executeMessage);
                            }});
                        }
                    }
                }
            }
        }


        // 判断请求是否是组合指令
        boolean combinationOrder = isCombinationOrder(requestId);
        // This check runs after the failure branch, so a failed combination ack still reaches the
        // graph, where its node is set to FAIL.
        if (combinationOrder) {
            String entityId = orderHistory.getStr("entity_id");
            String parentSeq = orderHistory.getStr("parent_seq");
            handleCombinationOrder(rs, requestId, isSuccess, entityId, parentSeq);
        }
        return true;
    }

    private RecordSet findOrderHistory(RecordSet orderHistoryRs, String requestId) {
        // If find returns null or nothing, a second lookup searches only the id column and browses
        // that id; null is returned only when both lookups are empty.
        RecordSet orderHistory = orderHistoryRs.find(Filter.equal("seq", requestId), 1, 0, "");
        if (orderHistory == null || !orderHistory.any()) {
            logger.warn("没有找到requestId为" + requestId + "的指令执行历史1", orderHistory == null ? 0 : orderHistory.size());
            List<Map<String, Object>> search = orderHistoryRs.search(Filter.equal("seq", requestId), Arrays.asList("id"), 1, 0, "");
            if (search.isEmpty()) {
                logger.warn("没有找到requestId为" + requestId + "的指令执行历史2", search.size());
                return null;
            } else {
                orderHistory = orderHistoryRs.browse((String) search.get(0).get("id"));
            }
        }
        return orderHistory;
    }

    private void updateOrderHistory(RecordSet orderHistory, Boolean isSuccess, Object msg) {
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("execute_result", isSuccess ? "执行成功" : "执行失败");
        updateMap.put("execute_message", msg.toString());
        orderHistory.update(updateMap);
    }

    private boolean isCombinationOrder(String requestId) {
        // Request ids made by executeOrderNodes carry this prefix, so their acks take the
        // combination path.
        return requestId.startsWith("combin");
    }

    private void handleCombinationOrder(RecordSet rs, String requestId, Boolean isSuccess, String entityId, String parentSeq) {
        // requestId 格式: combin-<组合指令requestId>-<节点指令requestId>
        String[] s = requestId.split("-");
        String combinationOrderRequestId = s[1];
        String orderRequestId = s[2];
        List<List<OrderNode>> orderNodeLists;

        // A non-blank parent_seq selects the graph registered under that seq; otherwise the graph
        // is looked up by the combination id parsed from requestId.
        if (StringUtils.isNotBlank(parentSeq)) {
            orderNodeLists = OrderExecutionManager.orderNodesMap.get(parentSeq);
        } else {
            orderNodeLists = OrderExecutionManager.orderNodesMap.get(combinationOrderRequestId);
        }

        if (orderNodeLists == null) {
            logger.warn("未找到组合指令Request为 " + combinationOrderRequestId + " 的节点列表");
            return;
        }
        List<OrderNode> needRunningNodes = new LinkedList<>();
        boolean combinExecuteSuccess = updateOrderNodesStatus(orderNodeLists, orderRequestId, isSuccess, needRunningNodes);

        // Starting the next nodes takes priority; success handling runs only when nothing new was
        // queued and the update reported every node SUCCESS.
        if (!needRunningNodes.isEmpty()) {
            executeOrderNodes(rs, needRunningNodes, combinationOrderRequestId, parentSeq, entityId);

        } else if (combinExecuteSuccess) {
            //依赖该组合指令的串并组合任务
            handleDependentCombinationOrders(rs, parentSeq, entityId, isSuccess, requestId);

            //同步串并组合任务执行结果，变更为执行成功
            RecordSet orderHistoryRs = rs.getMeta().get("iiot_thing_order_history");
            // The combination's own history row is found by seq equal to the combination id, and
            // only its execute_result is changed.
            List<Map<String, Object>> combinOrderMapList = orderHistoryRs.search(Filter.equal("seq", combinationOrderRequestId), Collections.singletonList("id"), 1, 0, "");
            if (!Objects.isNull(combinOrderMapList) && !combinOrderMapList.isEmpty()) {
                Map<String, Object> combinOrderMap = combinOrderMapList.get(0);
                String combinOrderHistoryId = (String) combinOrderMap.get("id");

                RecordSet browsePo = orderHistoryRs.browse(combinOrderHistoryId);
                browsePo.update(new HashMap<String, Object>() {{
                    put("execute_result", "执行成功");
                }});
            }
        }
    }

    /**
     * Each inner list is a chain walked in order, and only RUNNING nodes are examined. For
     * example, with lists [[A,B],[C]], A RUNNING with orders o1 and o2: a success ack for o1 adds
     * o1 to A's success set. A second ack for o2 completes A, sets it SUCCESS, queues B and stops
     * that chain. At most one node per chain is queued. The flag is set only when a node with no
     * next_order_ids succeeds, and it is true only if every node in every list is SUCCESS. A later
     * terminal node in the loop overwrites the flag.
     */
    private boolean updateOrderNodesStatus(List<List<OrderNode>> orderNodeLists, String orderRequestId, Boolean isSuccess, List<OrderNode> needRunningNodes) {
        boolean combinExecuteSuccess = false;

        for (List<OrderNode> orderNodeList : orderNodeLists) {
            boolean nextRun = false;
            for (OrderNode orderNode : orderNodeList) {
                if (nextRun) {
                    needRunningNodes.add(orderNode);
                    break;
                }
                if (!orderNode.status.equals(NodeStatusEnums.RUNNING)) {
                    continue;
                }
                List<String> orderIds = orderNode.order_maps.stream().map(u -> u.order_id).collect(Collectors.toList());
                // Only orders that have been dispatched have a requestId, so an ack can only match
                // orders already started.
                List<String> requestIds = orderNode.order_maps.stream().filter(u -> u.requestId != null).map(u -> u.requestId).collect(Collectors.toList());

                if (requestIds.contains(orderRequestId)) {
                    if (isSuccess) {
                        // The contains check above guarantees this filter finds a match.
                        ThingOrder.combinationOrder combinOrder = orderNode.order_maps.stream().filter(u -> orderRequestId.equals(u.requestId)).findFirst().get();
                        orderNode.success_order_ids.add(combinOrder.order_id);
                    } else {
                        orderNode.status = NodeStatusEnums.FAIL;
                    }
                }

                // This check also runs for RUNNING nodes that did not match the ack.
                if (orderNode.success_order_ids.containsAll(orderIds)) {
                    orderNode.status = NodeStatusEnums.SUCCESS;
                    nextRun = true;

                    if (orderNode.next_order_ids.isEmpty()) {
                        boolean allSuccess = orderNodeLists.stream()
                                .flatMap(List::stream)
                                .allMatch(node -> node.status.equals(NodeStatusEnums.SUCCESS));
                        combinExecuteSuccess = allSuccess;
                    }
                }
            }
        }
        return combinExecuteSuccess;
    }

    /**
     * Looks up the combinations that wait on the given one. For each, it applies the completed
     * node's id to that combination's graph as if an ack had arrived. Example: key
     * "combin-123-456" applies "456". Then it either dispatches the newly runnable nodes or, if
     * that graph has fully succeeded, recurses with that combination's id as the new key.
     */
    private void handleDependentCombinationOrders(RecordSet rs, String combinationOrderRequestId, String entityId, Boolean isSuccess, String requestId) {
        Set<String> combinationOrderRequestIds = OrderExecutionManager.dependencyOrderMap.get(combinationOrderRequestId);

        if (combinationOrderRequestIds == null) {
            return;
        }
        for (String orderRequestId : combinationOrderRequestIds) {
            List<List<OrderNode>> dependencyOrderNodeLists = OrderExecutionManager.orderNodesMap.get(orderRequestId);
            if (dependencyOrderNodeLists == null) {
                continue;
            }
            List<OrderNode> needRunningNodes = new LinkedList<>();

            String[] split = combinationOrderRequestId.split("-");
            String successOrderRequestId = split[2];
            boolean combinExecuteSuccess = updateOrderNodesStatus(dependencyOrderNodeLists, successOrderRequestId, isSuccess, needRunningNodes);

            if (!needRunningNodes.isEmpty()) {
                executeOrderNodes(rs, needRunningNodes, orderRequestId, "", entityId);
            } else if (combinExecuteSuccess) {
                handleDependentCombinationOrders(rs, orderRequestId, entityId, isSuccess, requestId);
            }
        }

    }

    /**
     * Each order in a node gets a fresh nanoTime id, stored in its order map so a later ack can
     * match it. The id is wrapped as "combin-<combination>-<nanos>", for example
     * "combin-123-98765". The order is then scheduled as a realtime task running
     * executeOrderAction1 on just that order id.
     */
    private void executeOrderNodes(RecordSet rs, List<OrderNode> needRunningNodes, String combinationOrderRequestId, String parentSeq, String entityId) {
        for (OrderNode needRunningNode : needRunningNodes) {
            for (ThingOrder.combinationOrder node_order_map : needRunningNode.order_maps) {
                String node_order_id = node_order_map.order_id;
                long orderNodeRequestId = System.nanoTime();
                node_order_map.requestId = String.valueOf(orderNodeRequestId);
                String requestId = String.format("combin-%s-%s", combinationOrderRequestId, orderNodeRequestId);

                Map<String, Object> args = new HashMap<>();
                args.put("entityId", entityId);
                args.put("requestId", requestId);
                args.put("parentRequestId", parentSeq);
                args.put("triggerPolicy", "");

                ThingConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_thing_order", "executeOrderAction1", new HashMap<String, Object>() {{
                    put("browseIds", Collections.singletonList(node_order_id));
                }}, args);
            }
            // RUNNING is set after all orders are dispatched; updateOrderNodesStatus ignores nodes
            // in any other state.
            needRunningNode.status = NodeStatusEnums.RUNNING;
        }
    }
}
