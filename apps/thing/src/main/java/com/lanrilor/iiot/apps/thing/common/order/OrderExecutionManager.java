/*
 * Turns a flat list of combination orders into execution plans, where each order names at most one
 * predecessor through pre_order_id. parseAndBuildOrderNodes builds a forward map from predecessor
 * to followers and a reverse map. It rejects cycles through detectCycles and isCyclicUtil, then
 * calls topologicalSort once per root. Each plan is a list of OrderNode levels, one per depth,
 * holding the orders at that depth and the ids of their followers.
 */
package com.lanrilor.iiot.apps.thing.common.order;

import com.lanrilor.iiot.apps.thing.model.order.ThingOrder.combinationOrder;
import com.lanrilor.snest.engine.exception.UserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class OrderExecutionManager {

    /**
     * Static concurrent map keyed by a string, holding plans in the same list-of-levels shape that
     * parseAndBuildOrderNodes returns.
     */
    public static Map<String,List<List<OrderNode>>> orderNodesMap = new ConcurrentHashMap<>();
    // 依赖关系:用于维护前序指令执行状态
    public static Map<String, Set<String>> dependencyOrderMap = new ConcurrentHashMap<>();

    /**
     * 解析组合指令阵构建指令树，解析之前务必保证传入参数符合数据类型（不要空数据）
     * @param json_maps
     * @return
     */
    public static List<List<OrderNode>> parseAndBuildOrderNodes(List<combinationOrder> json_maps) throws Exception {
        // Null or empty input yields null, not an empty list.
        if (Objects.isNull(json_maps) || json_maps.isEmpty()) {
            return null;
        }
        // 构建指令之间的依赖关系图 邻接表   key 为前置，value为下一项
        Map<combinationOrder, Set<combinationOrder>> jsonPropertyMap = new HashMap<>();
        Map<combinationOrder, Set<combinationOrder>> reverseGraph = new HashMap<>();
        for (combinationOrder one : json_maps) {
            String pre_order_id = one.pre_order_id;
            // pre_order_id must be non-null. An empty one marks a root, which gets a forward-map
            // entry so it still becomes an entry point when nothing follows it.
            if (pre_order_id.isEmpty()) {
                jsonPropertyMap.putIfAbsent(one,new HashSet<>());
                continue;
            }
            // 查找前置指令
            Optional<combinationOrder> preOrderOpt = json_maps.stream().filter(u -> {
                return u.order_id.equals(pre_order_id);
            }).findFirst();
            if (!preOrderOpt.isPresent()) {
                throw new UserException(String.format("组合指令列表，未找到前置指令ID为【%s】的指令", one.pre_order_id));
            }
            combinationOrder preOrder = preOrderOpt.get();

            // Leaf orders never become forward-map keys; they appear only as values here and as
            // reverse-map keys.
            jsonPropertyMap.computeIfAbsent(preOrder, k -> new HashSet<>()).add(one);
            reverseGraph.computeIfAbsent(one, k -> new HashSet<>()).add(preOrder);
        }
        // 检测循环依赖
        detectCycles(jsonPropertyMap,reverseGraph);
        // 查找无入度的顶点(入度为0的节点)
        Set<combinationOrder> entryPoints = new HashSet<>(jsonPropertyMap.keySet());
        // Every order with a predecessor is a reverse-map key, so what remains is exactly the
        // orders with an empty pre_order_id.
        entryPoints.removeAll(reverseGraph.keySet());

        List<List<OrderNode>> result = new ArrayList<>();

        // 对每个无入度的顶点进行拓扑排序
        for (combinationOrder entryPoint : entryPoints) {
            // One plan per root, in HashSet iteration order rather than input order.
            List<OrderNode> sortedNodes = topologicalSort(jsonPropertyMap, entryPoint);
            result.add(sortedNodes);
        }
        return result;
    }


    // 拓扑排序
    private static List<OrderNode> topologicalSort(Map<combinationOrder, Set<combinationOrder>> jsonPropertyMap, combinationOrder startOrder) throws Exception {
        // Breadth-first walk from startOrder that emits one OrderNode per depth. With A before B
        // and C, and B before D, starting at A gives [{A; next B,C}, {B,C; next D}, {D}].
        List<OrderNode> sortedNodes = new ArrayList<>();
        Map<combinationOrder, Integer> inDegree = new HashMap<>();
        // 初始化入度

        for (combinationOrder node : jsonPropertyMap.keySet()) {
            // Counts cover the whole graph. Because each order names one predecessor, every
            // non-root gets in-degree 1 and is queued once its predecessor's level is processed.
            inDegree.putIfAbsent(node,0);
            for (combinationOrder child : jsonPropertyMap.get(node)) {

                inDegree.put(child, inDegree.getOrDefault(child, 0) + 1);
            }
        }
        // 拓扑排序算法
        Queue<combinationOrder> queue = new LinkedList<>();
        queue.add(startOrder);
        while (!queue.isEmpty()) {
            // Draining the queue fully groups one depth into one OrderNode; the order within it
            // follows HashSet iteration.
            Set<combinationOrder> currentLevel = new HashSet<>();
            while (!queue.isEmpty()) {
                currentLevel.add(queue.poll());
            }
            OrderNode orderNode = new OrderNode();

            for (combinationOrder node : currentLevel) {
                orderNode.order_maps.add(node);
                Set<combinationOrder> orDefault = jsonPropertyMap.getOrDefault(node,Collections.emptySet());
                List<String> nextOrderIds = orDefault.stream().map( u-> u.order_id).collect(Collectors.toList());
                orderNode.next_order_ids.addAll(nextOrderIds);
                for (combinationOrder child : jsonPropertyMap.getOrDefault(node,Collections.emptySet())) {
                    inDegree.put(child, inDegree.get(child) - 1);
                    if (inDegree.get(child) == 0) {
                        queue.add(child);
                    }
                }
            }
            sortedNodes.add(orderNode);
        }
        return sortedNodes;
    }

    // 检测循环依赖
    private static void detectCycles(Map<combinationOrder, Set<combinationOrder>> jsonPropertyMap, Map<combinationOrder, Set<combinationOrder>> reverseGraph
    ) throws Exception {
        // A cycle raises a plain Exception, unlike the UserException for a missing predecessor.
        // Roots have no incoming edge, so only orders that all name predecessors can form a cycle,
        // such as A after B and B after A.
        Set<combinationOrder> visited = new HashSet<>();
        Set<combinationOrder> recursionStack = new HashSet<>();
        for (combinationOrder node : jsonPropertyMap.keySet()) {
            if (!visited.contains(node)) {
                if (isCyclicUtil(jsonPropertyMap, node, visited, recursionStack)) {
                    throw new Exception("指令执行配置循环依赖，请修改");
                }
            }
        }
    }
    private static boolean isCyclicUtil(Map<combinationOrder, Set<combinationOrder>> jsonPropertyMap,
                                        combinationOrder node, Set<combinationOrder> visited, Set<combinationOrder> recursionStack) {
        // A node still on the current path means a back edge; a fully explored node was already
        // proven cycle-free.
        if (recursionStack.contains(node)) {
            return true;
        }
        if (visited.contains(node)) {
            return false;
        }
        visited.add(node);
        recursionStack.add(node);
        Set<combinationOrder> children = jsonPropertyMap.get(node);
        if (children != null) {
            for (combinationOrder child : children) {
                if (isCyclicUtil(jsonPropertyMap, child, visited, recursionStack)) {
                    return true;
                }
            }
        }
        // Popping on the way out keeps the stack equal to the current path.
        recursionStack.remove(node);
        return false;
    }
}
