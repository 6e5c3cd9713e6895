/*
 * Keeps a process-wide, in-memory registry of rule-engine flow nodes and of the catch, status and
 * complete listeners attached to them, reached through one shared instance. Nodes are indexed by a
 * key built from flow id and current version id, with a second index by group. Listeners are
 * registered against a flow and spread to target node ids by scope: all nodes, the listener node's
 * group, or an explicit id list. When a node fails, changes status or completes, the matching
 * notify method rebuilds the flow key from the source node, copies that node's listener list and
 * calls the listeners in order until the context is marked handled. Nodes must be registered
 * before listeners, because scope expansion only sees the nodes present at registration time.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.dto.CatchErrorContext;
import com.lanrilor.iiot.apps.ruleengine.common.dto.CompleteContext;
import com.lanrilor.iiot.apps.ruleengine.common.dto.StatusChangeContext;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流程节点注册表（单例模式） 存储所有流程的节点实例，支持按流程ID和节点ID查询 同时支持Catch节点错误监听，进行错误流处理
 */
public class FlowNodeRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(FlowNodeRegistry.class);

  /**
   * Created eagerly when the class loads, so getInstance never returns null and needs no locking.
   */
  private static final FlowNodeRegistry INSTANCE = new FlowNodeRegistry();

  /**
   * 流程ID -> 节点ID-> 节点实例
   */
  private final Map<String, Map<String, AbsNode>> nodesByFlow = new ConcurrentHashMap<>();

  /**
   * Secondary index of flow key to group id to the ids of nodes in that group. It holds ids only;
   * getNodesByGroup resolves them against nodesByFlow and drops ids whose node is gone.
   */
  private final Map<String, Map<String, Set<String>>> groupsByFlow = new ConcurrentHashMap<>();

  // Catch监听器管理
  private final Map<String, Map<String, List<ICatchListener>>> catchListenersByFlow = new ConcurrentHashMap<>();
  /**
   * Maps the composite id (listener flow id, underscore, listener id) to the listener, and is used
   * to reject a second registration with the same id. The by-flow map above maps listener flow id
   * to target node id to the listeners attached there.
   */
  private final Map<String, ICatchListener> allCatchListeners = new ConcurrentHashMap<>();

  //complete 监听器管理
  private final Map<String, Map<String, List<ICompleteListener>>> completeListenersByFlow = new ConcurrentHashMap<>();
  /**
   * Same role as allCatchListeners, for complete listeners, in its own id space.
   */
  private final Map<String, ICompleteListener> allCompleteListeners = new ConcurrentHashMap<>();

  // Status监听器管理
  private final Map<String, Map<String, List<IStatusListener>>> statusListenersByFlow = new ConcurrentHashMap<>();
  /**
   * Same role as allCatchListeners, for status listeners. A status listener and a catch listener
   * with equal composite ids do not block each other.
   */
  private final Map<String, IStatusListener> allStatusListeners = new ConcurrentHashMap<>();

  /**
   * Private, so the eager INSTANCE is the only registry and every caller shares its maps.
   */
  private FlowNodeRegistry() {
  }

  /**
   * All registration and notification go through this instance, so nodes and listeners of every
   * flow and version live in the same maps.
   */
  public static FlowNodeRegistry getInstance() {
    return INSTANCE;
  }

  /*********************** 节点管理 *********************************/

  /**
   * 注册流程节点
   *
   * @param node 节点实例
   */
  public void registerNode(AbsNode node) {
    // Nodes without an id or a flow id are ignored without a log line. The version id is not
    // checked, and string concatenation puts whatever it is into the key.
    if (node == null || node.getId() == null || node.getFlowId() == null) {
      return;
    }
    String nodeId = node.getId();
    String flowId = node.getFlowId();
    String flowCurrentVersionId = node.getFlowCurrentVersionId();
    // Example: flow id f1 with version v2 gives key f1_v2, so two versions of one flow keep
    // separate node sets. The notify methods and unregisterNode build the key the same way to find
    // these entries.
    String flowKey = flowId + "_" + flowCurrentVersionId; // 使用流程ID和版本ID作为flowKey

    // computeIfAbsent creates the per-flow map atomically, so concurrent registrations for a new
    // key share one map. put replaces any earlier node that has the same id.
    Map<String, AbsNode> flowNodes = nodesByFlow.computeIfAbsent(flowKey, k -> new ConcurrentHashMap<>());
    flowNodes.put(nodeId, node);
    String group = node.getGroupId();
    // Only nodes with a non-blank group id enter the group index. Because the index is a set,
    // registering the same node twice leaves one entry.
    if (StringUtils.isNotBlank(group)) {
      Map<String, Set<String>> groupMap = groupsByFlow.computeIfAbsent(
              flowKey, k -> new ConcurrentHashMap<>());
      Set<String> nodeIds = groupMap.computeIfAbsent(group, k -> ConcurrentHashMap.newKeySet());
      nodeIds.add(nodeId);
      LOGGER.info("节点注册到组: flow={}, group={}, node={}", flowId, group, nodeId);
    }
    LOGGER.info("节点注册成功: flow={}, node={}", flowId, nodeId);
  }

  /**
   * 注销流程节点
   *
   * @param node 节点实例
   */
  public void unregisterNode(AbsNode node) {
    if (node == null || node.getId() == null || node.getFlowId() == null) {
      return;
    }
    String nodeId = node.getId();
    // This variable holds the flow+version key, as built in registerNode, not the bare flow id. A
    // node whose version id changed since registration would not be found under it.
    String flowId = node.getFlowId() + "_" + node.getFlowCurrentVersionId();

    Map<String, AbsNode> flowNodes = nodesByFlow.get(flowId);
    if (flowNodes != null) {
      flowNodes.remove(nodeId);
      // 如果流程下无节点，可以清理流程Map
      if (flowNodes.isEmpty()) {
        // Dropping the emptied per-flow map keeps nodesByFlow from keeping keys of flow versions
        // that have no nodes left.
        nodesByFlow.remove(flowId);
      }
    }
    String group = node.getGroupId();
    if (StringUtils.isNotBlank(group)) {
      Map<String, Set<String>> groupMap = groupsByFlow.get(flowId);
      if (groupMap != null) {
        Set<String> nodeIds = groupMap.get(group);
        if (nodeIds != null) {
          nodeIds.remove(nodeId);
          if (nodeIds.isEmpty()) {
            // The group set is pruned first and the group map after it, so the outer emptiness
            // check sees the inner removal.
            groupMap.remove(group);
          }
        }
        if (groupMap.isEmpty()) {
          groupsByFlow.remove(flowId);
        }
      }
    }
    // Listener lists keyed by this node id stay in place. Only the unregister*Listener methods or
    // clear remove them.
    LOGGER.info("节点注销: flow={}, node={}", flowId, nodeId);
  }

  /*********************** Catch监听器管理 *********************************/

  /**
   * 注册Catch监听器
   *
   * @param listener Catch监听器实例
   */
  public void registerCatchListener(ICatchListener listener) {
    if (listener == null) {
      LOGGER.warn("尝试注册空的Catch监听器");
      return;
    }

    // Example: listener flow id f1_v2 and listener id c9 give f1_v2_c9. This id is the
    // duplicate-detection key here and the match key in unregisterCatchListener.
    String listenerId = listener.getListenerFlowId() + "_" + listener.getListenerId();
    if (StringUtils.isBlank(listenerId)) {
      LOGGER.warn("Catch监听器ID为空，无法注册");
      return;
    }

    // 避免重复注册
    if (allCatchListeners.containsKey(listenerId)) {
      // A repeat registration with the same composite id does not expand its scope again. A
      // changed scope therefore takes effect only after unregistering first.
      LOGGER.warn("Catch监听器已注册，跳过: {}", listenerId);
      return;
    }

    // The listener is recorded before its flow id and scope are checked, so it stays in
    // allCatchListeners even if a later step returns early or the scope is unknown.
    allCatchListeners.put(listenerId, listener);

    // 解析错误作用域并注册
    Object scope = listener.getErrorScope();
    // This value is used unchanged as the key into catchListenersByFlow and nodesByFlow.
    // notifyCatchError looks listeners up with the failing node's flowId_versionId, so the
    // listener flow id must use that same combined form to be found.
    String flowId = listener.getListenerFlowId();
    if (StringUtils.isBlank(flowId)) {
      LOGGER.warn("Catch监听器流程ID为空，无法注册: {}", listenerId);
      return;
    }

    // 为每个流程创建监听器映射
    Map<String, List<ICatchListener>> targetMap = catchListenersByFlow.computeIfAbsent(
            flowId,
            k -> new ConcurrentHashMap<>()
    );

    // A null scope or an empty list means every node of the flow. The exact string group means the
    // listener node's own group, and a non-empty list means those node ids. Any other object,
    // including other strings, adds no targets.
    if (scope == null || (scope instanceof List && ((List<?>) scope).isEmpty())) {
      // 全局作用域：注册到所有节点
      registerGlobalCatchListener(listener, flowId, targetMap);
    } else if (scope instanceof String && "group".equals(scope)) {
      registerGroupCatchListener(listener, flowId, targetMap);
    } else if (scope instanceof List) {
      // 特定节点作用域：只注册到指定节点
      registerSpecificCatchListener(listener, flowId, (List<String>) scope, targetMap);
    } else {
      // The unknown-scope case returns normally, so the success line below is still logged and the
      // per-flow map created above stays in place.
      LOGGER.warn("未知的Catch作用域类型: {}, listener={}", scope, listenerId);
    }

    LOGGER.info("Catch监听器注册成功: flow={}, listener={}, scope={}", flowId, listenerId, scope);
  }

  /**
   * 注销Catch监听器
   *
   * @param listener Catch监听器实例
   */
  public void unregisterCatchListener(ICatchListener listener) {
    if (listener == null) {
      return;
    }

    // Must be built exactly as in registerCatchListener, because list entries are matched by this
    // recomputed id rather than by object identity.
    String listenerId = listener.getListenerFlowId() + "_" + listener.getListenerId();
    if (StringUtils.isBlank(listenerId)) {
      return;
    }

    // 移除监听器
    allCatchListeners.remove(listenerId);

    // Only the map of the listener's own flow is walked, which is where every catch registration
    // helper attached it.
    String flowId = listener.getListenerFlowId();
    if (StringUtils.isBlank(flowId)) {
      return;
    }

    Map<String, List<ICatchListener>> targetMap = catchListenersByFlow.get(flowId);
    if (targetMap != null) {
      // 从所有目标节点的监听列表中移除此监听器
      for (Map.Entry<String, List<ICatchListener>> entry : targetMap.entrySet()) {
        List<ICatchListener> listeners = entry.getValue();
        if (listeners != null) {
          // 根据监听器ID移除
          Iterator<ICatchListener> iterator = listeners.iterator();
          // Removing through the iterator avoids ConcurrentModificationException on the ArrayList.
          // Every entry whose id matches is removed.
          while (iterator.hasNext()) {
            ICatchListener l = iterator.next();
            String id = l.getListenerFlowId() + "_" + l.getListenerId();
            if (listenerId.equals(id)) {
              iterator.remove();
              LOGGER.debug("从节点{}的监听列表中移除监听器: {}", entry.getKey(), listenerId);
            }
          }
        }
      }

      // 清理空的监听列表
      Iterator<Map.Entry<String, List<ICatchListener>>> mapIterator =
              targetMap.entrySet().iterator();
      // A second pass drops node entries whose list is now empty, then the flow entry itself if
      // nothing remains. ConcurrentHashMap iterators allow removal during the walk.
      while (mapIterator.hasNext()) {
        Map.Entry<String, List<ICatchListener>> entry = mapIterator.next();
        if (entry.getValue() == null || entry.getValue().isEmpty()) {
          mapIterator.remove();
        }
      }

      if (targetMap.isEmpty()) {
        catchListenersByFlow.remove(flowId);
      }
    }

    LOGGER.info("Catch监听器注销: listener={}", listenerId);
  }

  /**
   * 注册全局Catch监听器（默认，监听该流程下所有节点）
   */
  private void registerGlobalCatchListener(ICatchListener listener, String flowId,
                                           Map<String, List<ICatchListener>> targetMap) {
    // Targets are the nodes registered under this key right now. Nodes registered later get no
    // entry for this listener.
    List<AbsNode> allNodes = getNodesByFlow(flowId);
    if (CollUtil.isEmpty(allNodes)) {
      LOGGER.warn("流程 {} 中没有节点可以注册监听器", flowId);
      return;
    }

    // 如果监听器本身是AbsNode，需要排除自身
    AbsNode listenerNode = listener instanceof AbsNode ? (AbsNode) listener : null;
    // Counts only new attachments, for the log line below.
    int count = 0;

    for (AbsNode node : allNodes) {
      // 跳过自身
      if (listenerNode != null && node.getId().equals(listenerNode.getId())) {
        continue;
      }

      // 跳过直接连接的节点（避免循环）
      if (listenerNode != null && isDirectlyConnected(listenerNode, node)) {
        // Only the listener's outgoing wires are checked, so a node that wires into the listener
        // is still a target.
        LOGGER.info("Catch节点过滤掉直接连接的节点以避免循环: listener={}, target={}",
                listenerNode.getId(), node.getId());
        continue;
      }

      // Lists are created per target node on demand. contains relies on the listener's equals, so
      // an equal listener is not added twice to one node.
      List<ICatchListener> listeners = targetMap.computeIfAbsent(
              node.getId(),
              k -> new ArrayList<>()
      );

      if (!listeners.contains(listener)) {
        listeners.add(listener);
        count++;
      }
    }

    // Example: a flow of five nodes that includes the listener node, which wires to one of the
    // others, logs a count of 3.
    LOGGER.info("catch节点注册为全局监听器: flow={}, listener={}, 监听{}个节点",
            flowId, listener.getListenerName(), count);
  }

  /**
   * 注册组范围Catch监听器（监听指定组内的所有节点）
   */
  private void registerGroupCatchListener(ICatchListener listener, String flowId,
                                          Map<String, List<ICatchListener>> targetMap) {
    // Group scope reads the group id from the listener as a node, so listeners of any other type
    // register nothing.
    if (!(listener instanceof AbsNode)) {
      LOGGER.warn("Catch监听器不是AbsNode类型，无法获取组信息: {}", listener.getListenerName());
      return;
    }

    AbsNode listenerNode = (AbsNode) listener;
    String groupId = listenerNode.getGroupId();
    if (StringUtils.isBlank(groupId)) {
      LOGGER.warn("Catch监听器组ID为空，无法注册组监听器: {}", listener.getListenerName());
      return;
    }

    // Members are looked up in groupsByFlow under the listener's flow id, so the same key-form
    // rule applies as for global scope.
    List<AbsNode> groupNodes = getNodesByGroup(flowId, groupId);
    if (CollUtil.isEmpty(groupNodes)) {
      LOGGER.warn("组 {} 中没有节点可以注册监听器", groupId);
      return;
    }

    int count = 0;
    for (AbsNode node : groupNodes) {
      // 跳过自身
      if (node.getId().equals(listenerNode.getId())) {
        continue;
      }

      // 跳过直接连接的节点（避免循环）
      if (isDirectlyConnected(listenerNode, node)) {
        LOGGER.info("Catch节点过滤掉直接连接的节点以避免循环: listener={}, target={}",
                listenerNode.getId(), node.getId());
        continue;
      }

      List<ICatchListener> listeners = targetMap.computeIfAbsent(
              node.getId(),
              k -> new ArrayList<>()
      );

      // The self, direct-wire and duplicate rules are the same as for global scope, applied only
      // to the group's members.
      if (!listeners.contains(listener)) {
        listeners.add(listener);
        count++;
      }
    }

    LOGGER.info("Catch节点注册为组监听器: flow={}, group={}, listener={}, 监听{}个节点",
            flowId, groupId, listener.getListenerName(), count);
  }

  /**
   * 注册特定节点Catch监听器（只监听指定的节点列表）
   */
  private void registerSpecificCatchListener(ICatchListener listener, String flowId,
                                             List<String> targetNodeIds,
                                             Map<String, List<ICatchListener>> targetMap) {
    if (CollUtil.isEmpty(targetNodeIds)) {
      LOGGER.warn("目标节点ID列表为空，无法注册监听器: {}", listener.getListenerName());
      return;
    }

    // 如果监听器本身是AbsNode，需要检测避免循环
    AbsNode listenerNode = listener instanceof AbsNode ? (AbsNode) listener : null;
    int count = 0;

    // Ids are taken in list order. The self and direct-wire checks run on the raw id before
    // lookup, and ids with no registered node are skipped with a warning instead of failing the
    // whole registration.
    for (String targetNodeId : targetNodeIds) {
      // 跳过自身
      if (listenerNode != null && targetNodeId.equals(listenerNode.getId())) {
        continue;
      }

      // 跳过直接连接的节点（避免循环）
      if (listenerNode != null && isDirectlyConnected(listenerNode, targetNodeId)) {
        LOGGER.info("Catch节点过滤掉直接连接的节点以避免循环: listener={}, target={}",
                listenerNode.getId(), targetNodeId);
        continue;
      }

      // 验证节点是否存在
      AbsNode targetNode = getNode(flowId, targetNodeId);
      if (targetNode == null) {
        LOGGER.warn("目标节点不存在，跳过注册: flow={}, node={}", flowId, targetNodeId);
        continue;
      }

      List<ICatchListener> listeners = targetMap.computeIfAbsent(
              targetNodeId,
              k -> new ArrayList<>()
      );

      // A repeated id in the scope list finds the listener already present on its second pass and
      // is not counted again. Example: [n1, n1] gives a count of 1.
      if (!listeners.contains(listener)) {
        listeners.add(listener);
        count++;
      }
    }

    LOGGER.info("Catch节点注册为特定节点监听器: flow={}, listener={}, 监听{}个节点",
            flowId, listener.getListenerName(), count);
  }

  /**
   * 通知Catch监听器节点错误
   *
   * @param catchErrorContext 错误上下文信息
   */
  public void notifyCatchError(CatchErrorContext catchErrorContext) {
    // A context without a source node is dropped, and no record is written.
    if (catchErrorContext == null || catchErrorContext.getSourceNode() == null) {
      return;
    }

    AbsNode sourceNode = catchErrorContext.getSourceNode();
    // Rebuilds the flow+version key that registerNode used, so listener lookup matches the node's
    // own flow version.
    String flowId = sourceNode.getFlowId() + "_" + sourceNode.getFlowCurrentVersionId();
    String nodeId = sourceNode.getId();

    List<ICatchListener> listeners = getCatchListenersForNode(flowId, nodeId);
    // With no catch listener for this node, the error is not routed anywhere. If the context
    // carries the original message, the execution instance stored on it is closed and written out
    // here instead.
    if (CollUtil.isEmpty(listeners)) {
      Message message = catchErrorContext.getOriginalMessage();
      if (message != null) {
        Meta meta = BaseContextHandler.getMeta();
        // The execution-instance record set is fetched by name from the current meta and receives
        // the finished instance map.
        RecordSet exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");
        // The instance map is taken from the message's __instance property and changed in place,
        // so the message itself also carries the final status and timing.
        Map<String, Object> exeInstanceMap = (Map<String, Object>) message.getProp(
                "__" + "instance");
        // On this path the instance is closed with the SUCCEED code and an empty JSON object as
        // its output.
        exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
        String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap,
                "execute_start_time");
        Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
        Date dateInstanceExeEndTime = new Date();
        exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
        // Spend time is the span from the stored start time to now. Example: start 10:00:00.000
        // and end 10:00:01.250 give 1250 ms.
        Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(),
                dateInstanceExeEndTime.toInstant());
        exeInstanceMap.put("execute_spend_millis", duration.toMillis());
        exeInstanceMap.put("execute_output", "{}");
        exeInstanceRs.create(exeInstanceMap);
      }
      return;
    }
    // 通知所有匹配的监听器
    for (ICatchListener listener : listeners) {
      try {
        // Each listener filters the context first. Listeners are called in the order they were
        // attached to this node.
        if (listener.shouldHandleError(catchErrorContext)) {
          boolean handled = listener.onNodeError(catchErrorContext);
          if (handled) {
            // 如果监听器表示已处理，标记上下文为已处理，并停止通知其他监听器
            catchErrorContext.markAsHandled();
            // The break depends on isHandled right after markAsHandled. Once it is true, the
            // listeners later in the list are not notified.
            if (catchErrorContext.isHandled()) {
              break;
            }
          }
        }
      } catch (Exception e) {
        // A failing listener is logged and the loop moves on, so one handler's exception does not
        // stop delivery to the rest.
        LOGGER.error("Catch监听器处理异常: listener={}", listener.getListenerName(), e);
      }
    }
  }

  /**
   * 获取节点的Catch监听器列表
   */
  public List<ICatchListener> getCatchListenersForNode(String flowId, String nodeId) {
    // Null ids return an empty list instead of reaching ConcurrentHashMap, which rejects null
    // keys.
    if (flowId == null || nodeId == null) {
      return Collections.emptyList();
    }

    Map<String, List<ICatchListener>> targetMap = catchListenersByFlow.get(flowId);
    if (targetMap == null) {
      return Collections.emptyList();
    }

    List<ICatchListener> listeners = targetMap.get(nodeId);
    if (listeners == null) {
      return Collections.emptyList();
    }

    // Returns a copy, so notify iterates a snapshot while other threads change the underlying
    // ArrayList. Later registrations do not appear in the returned list.
    return new ArrayList<>(listeners);
  }

  /*********************** Status监听器管理 *********************************/

  /**
   * 注册Status监听器
   *
   * @param listener Status监听器实例
   */
  public void registerStatusListener(IStatusListener listener) {
    if (listener == null) {
      LOGGER.warn("尝试注册空的Status监听器");
      return;
    }

    // Same composite-id rule as catch listeners, checked against the status listeners only.
    String listenerId = listener.getListenerFlowId() + "_" + listener.getListenerId();
    if (StringUtils.isBlank(listenerId)) {
      LOGGER.warn("status监听器ID为空，无法注册");
      return;
    }

    // 避免重复注册
    if (allStatusListeners.containsKey(listenerId)) {
      LOGGER.warn("status监听器已注册，跳过: {}", listenerId);
      return;
    }

    // Recorded before the flow id check, so an entry remains here even when registration stops
    // below.
    allStatusListeners.put(listenerId, listener);

    // 解析Status作用域并注册
    Object scope = listener.getStatusScope();
    // Must use the flowId_versionId form, because notifyStatusChange looks listeners up with that
    // key.
    String flowId = listener.getListenerFlowId();
    if (StringUtils.isBlank(flowId)) {
      LOGGER.warn("status监听器流程ID为空，无法注册: {}", listenerId);
      return;
    }

    // 为每个流程创建监听器映射
    Map<String, List<IStatusListener>> targetMap = statusListenersByFlow.computeIfAbsent(
            flowId,
            k -> new ConcurrentHashMap<>()
    );

    // Scope rules match registerCatchListener: null or an empty list, the string group, or a list
    // of node ids.
    if (scope == null || (scope instanceof List && ((List<?>) scope).isEmpty())) {
      // 全局作用域：注册到该流程下所有节点
      registerGlobalStatusListener(listener, flowId, targetMap);
    } else if (scope instanceof String && "group".equals(scope)) {
      registerGroupStatusListener(listener, flowId, targetMap);
    } else if (scope instanceof List) {
      // 特定节点作用域：只注册到指定节点
      registerSpecificStatusListener(listener, flowId, (List<String>) scope, targetMap);
    } else {
      LOGGER.warn("未知的Status作用域类型: {}, listener={}", scope, listenerId);
    }

    LOGGER.info("status监听器注册成功: flow={}, listener={}, scope={}", flowId, listenerId, scope);
  }

  /**
   * 注销Status监听器
   *
   * @param listener Status监听器实例
   */
  public void unregisterStatusListener(IStatusListener listener) {
    if (listener == null) {
      return;
    }

    // Recomputed exactly as at registration and compared by value against each attached listener.
    String listenerId = listener.getListenerFlowId() + "_" + listener.getListenerId();
    if (StringUtils.isBlank(listenerId)) {
      return;
    }

    // 移除监听器
    allStatusListeners.remove(listenerId);

    String flowId = listener.getListenerFlowId();
    if (StringUtils.isBlank(flowId)) {
      return;
    }

    Map<String, List<IStatusListener>> targetMap = statusListenersByFlow.get(flowId);
    if (targetMap != null) {
      // 从所有目标节点的监听列表中移除此监听器
      for (Map.Entry<String, List<IStatusListener>> entry : targetMap.entrySet()) {
        List<IStatusListener> listeners = entry.getValue();
        if (listeners != null) {
          // 根据监听器ID移除
          Iterator<IStatusListener> iterator = listeners.iterator();
          while (iterator.hasNext()) {
            IStatusListener l = iterator.next();
            String id = l.getListenerFlowId() + "_" + l.getListenerId();
            if (listenerId.equals(id)) {
              iterator.remove();
              LOGGER.debug("从节点{}的监听列表中移除监听器: {}", entry.getKey(), listenerId);
            }
          }
        }
      }

      // 清理空的监听列表
      Iterator<Map.Entry<String, List<IStatusListener>>> mapIterator =
              targetMap.entrySet().iterator();
      // Empty node lists are pruned first, then the flow entry if nothing is left.
      while (mapIterator.hasNext()) {
        Map.Entry<String, List<IStatusListener>> entry = mapIterator.next();
        if (entry.getValue() == null || entry.getValue().isEmpty()) {
          mapIterator.remove();
        }
      }

      if (targetMap.isEmpty()) {
        statusListenersByFlow.remove(flowId);
      }
    }

    LOGGER.info("Status监听器注销: listener={}", listenerId);
  }

  /**
   * 获取节点的Status监听器列表
   */
  public List<IStatusListener> getStatusListenersForNode(String flowId, String nodeId) {
    if (flowId == null || nodeId == null) {
      return Collections.emptyList();
    }

    Map<String, List<IStatusListener>> targetMap = statusListenersByFlow.get(flowId);
    if (targetMap == null) {
      return Collections.emptyList();
    }

    List<IStatusListener> listeners = targetMap.get(nodeId);
    if (listeners == null) {
      return Collections.emptyList();
    }

    // A copy, for the same snapshot reason as getCatchListenersForNode.
    return new ArrayList<>(listeners);
  }

  /**
   * 检查节点是否有Status监听器
   */
  public boolean hasStatusListeners(String flowId, String nodeId) {
    // Callers must pass the flow+version key, not the bare flow id, or this always reports false.
    return !getStatusListenersForNode(flowId, nodeId).isEmpty();
  }

  /**
   * 通知Status监听器节点状态变化事件
   *
   * @param statusChangeContext 状态变化上下文信息
   */
  public void notifyStatusChange(StatusChangeContext statusChangeContext) {
    if (statusChangeContext == null || statusChangeContext.getSourceNode() == null) {
      return;
    }

    AbsNode sourceNode = statusChangeContext.getSourceNode();
    // Same key construction as notifyCatchError and registerNode.
    String flowId = sourceNode.getFlowId() + "_" + sourceNode.getFlowCurrentVersionId();
    String nodeId = sourceNode.getId();

    // These progress logs use flow and node names rather than ids.
    LOGGER.info("触发状态变化事件1: flow={}, node={}", sourceNode.getFlowName(), sourceNode.getName());

    List<IStatusListener> listeners = getStatusListenersForNode(flowId, nodeId);
    if (CollUtil.isEmpty(listeners)) {
      LOGGER.info("触发状态变化事件1.1未找到对应的Status监听器: flow={}, node={}", sourceNode.getFlowName(), sourceNode.getName());
      return;
    }

    LOGGER.info("触发状态变化事件2: flow={}, node={}, listeners={}",
            sourceNode.getFlowName(), sourceNode.getName(), listeners.size());

    // 通知所有匹配的监听器
    for (IStatusListener listener : listeners) {
      try {
        // The listener decides from the context whether it applies before being invoked.
        if (listener.shouldHandleStatusChange(statusChangeContext)) {
          boolean handled = listener.onNodeStatusChange(statusChangeContext);
          if (handled) {
            // 标记上下文为已处理
            statusChangeContext.markAsHandled();
            // Stops at the first listener that returns true, as long as the context then reports
            // itself handled.
            if (statusChangeContext.isHandled()) {
              break;
            }
          }
        }
      } catch (Exception e) {
        LOGGER.error("status监听器处理异常: listener={}", listener.getListenerName(), e);
        // Unlike catch and complete notification, a status listener failure is rethrown as
        // AppException. That ends the loop, skips the remaining listeners and passes the failure
        // to the caller.
        throw new AppException("status监听器处理异常:%s", e);
      }
    }
  }

  /**
   * 注册全局Status监听器
   */
  private void registerGlobalStatusListener(IStatusListener listener, String flowId,
                                            Map<String, List<IStatusListener>> targetMap) {
    // Snapshot of the nodes present now, as for global catch scope.
    List<AbsNode> allNodes = getNodesByFlow(flowId);
    if (CollUtil.isEmpty(allNodes)) {
      LOGGER.warn("流程 {} 中没有节点可以注册监听器", flowId);
      return;
    }

    // 如果监听器本身是AbsNode，需要排除自身
    AbsNode listenerNode = listener instanceof AbsNode ? (AbsNode) listener : null;
    int count = 0;

    for (AbsNode node : allNodes) {
      // 跳过自身
      if (listenerNode != null && node.getId().equals(listenerNode.getId())) {
        continue;
      }

      // 跳过直接连接的节点（避免循环）
      if (listenerNode != null && isDirectlyConnected(listenerNode, node)) {
        // Logs names rather than ids, with the target labelled by flow name and node name.
        LOGGER.info("Status节点过滤掉直接连接的节点以避免循环: listener={}, target={}",
                listenerNode.getName(), node.getFlowName() + "_" + node.getName());
        continue;
      }

      List<IStatusListener> listeners = targetMap.computeIfAbsent(
              node.getId(),
              k -> new ArrayList<>()
      );

      if (!listeners.contains(listener)) {
        listeners.add(listener);
        count++;
      }
    }

    // Shows the listener node's flow name when the listener is a node, otherwise the raw flow key.
    LOGGER.info("Status节点注册为全局监听器: flow={}, listener={}, 监听{}个节点",
            listenerNode != null ? listenerNode.getFlowName() : flowId, listener.getListenerName(), count);
  }

  /**
   * 注册组范围Status监听器
   */
  private void registerGroupStatusListener(IStatusListener listener, String flowId,
                                           Map<String, List<IStatusListener>> targetMap) {
    // As with catch listeners, group scope reads the group from the listener node itself.
    if (!(listener instanceof AbsNode)) {
      LOGGER.warn("status节点 监听器不是AbsNode类型，无法获取组信息: {}", listener.getListenerName());
      return;
    }

    AbsNode listenerNode = (AbsNode) listener;
    String groupId = listenerNode.getGroupId();
    if (StringUtils.isBlank(groupId)) {
      LOGGER.warn("status节点 监听器组ID为空，无法注册组监听器: {}", listener.getListenerName());
      return;
    }

    // Resolves the group's node ids through groupsByFlow under the listener flow id.
    List<AbsNode> groupNodes = getNodesByGroup(flowId, groupId);
    if (CollUtil.isEmpty(groupNodes)) {
      LOGGER.warn("组 {} 中没有节点可以注册监听器", groupId);
      return;
    }

    int count = 0;
    for (AbsNode node : groupNodes) {
      // 跳过自身
      if (node.getId().equals(listenerNode.getId())) {
        continue;
      }

      // 跳过直接连接的节点（避免循环）
      if (isDirectlyConnected(listenerNode, node)) {
        LOGGER.info("status节点过滤掉直接连接的节点以避免循环: listener={}, target={}",
                listenerNode.getName(), node.getFlowName() + "_" + node.getName());
        continue;
      }

      List<IStatusListener> listeners = targetMap.computeIfAbsent(
              node.getId(),
              k -> new ArrayList<>()
      );

      if (!listeners.contains(listener)) {
        listeners.add(listener);
        count++;
      }
    }

    LOGGER.info("status节点注册为组监听器: flow={}, group={}, listener={}, 监听{}个节点",
            listenerNode.getFlowName(), groupId, listener.getListenerName(), count);
  }

  /**
   * 注册特定节点Status监听器
   */
  private void registerSpecificStatusListener(IStatusListener listener, String flowId,
                                              List<String> targetNodeIds,
                                              Map<String, List<IStatusListener>> targetMap) {
    if (CollUtil.isEmpty(targetNodeIds)) {
      LOGGER.warn("目标节点ID列表为空，无法注册监听器: {}", listener.getListenerName());
      return;
    }

    // 如果监听器本身是AbsNode，需要检测避免循环
    AbsNode listenerNode = listener instanceof AbsNode ? (AbsNode) listener : null;
    int count = 0;

    // Same per-id filtering as registerSpecificCatchListener: self, direct wire, then existence.
    for (String targetNodeId : targetNodeIds) {
      // 跳过自身
      if (listenerNode != null && targetNodeId.equals(listenerNode.getId())) {
        continue;
      }

      // 跳过直接连接的节点（避免循环）
      if (listenerNode != null && isDirectlyConnected(listenerNode, targetNodeId)) {
        LOGGER.info("status节点过滤掉直接连接的节点以避免循环: listener={}, target={}",
                listenerNode.getId(), targetNodeId);
        continue;
      }

      // 验证节点是否存在
      AbsNode targetNode = getNode(flowId, targetNodeId);
      if (targetNode == null) {
        LOGGER.warn("目标节点不存在，跳过注册: flow={}, node={}", flowId, targetNodeId);
        continue;
      }

      List<IStatusListener> listeners = targetMap.computeIfAbsent(
              targetNodeId,
              k -> new ArrayList<>()
      );

      // Duplicate ids in the scope list are attached once.
      if (!listeners.contains(listener)) {
        listeners.add(listener);
        count++;
      }
    }

    LOGGER.info("status节点注册为特定节点监听器: flow={}, listener={}, 监听{}个节点",
            flowId, listener.getListenerName(), count);
  }

  /**
   * 注册complete 监听器
   */
  public void registerCompleteListener(ICompleteListener listener) {
    if (listener == null) {
      LOGGER.warn("尝试注册空的Complete监听器");
      return;
    }

    String listenerId = listener.getListenerFlowId() + "_" + listener.getListenerId();
    if (StringUtils.isBlank(listenerId)) {
      LOGGER.warn("complete节点监听器ID为空，无法注册");
      return;
    }

    // 避免重复注册
    if (allCompleteListeners.containsKey(listenerId)) {
      LOGGER.warn("complete节点监听器已注册，跳过: {}", listenerId);
      return;
    }

    allCompleteListeners.put(listenerId, listener);
    // Complete listeners only accept an explicit list of node ids; there is no global or group
    // form.
    List<String> scopes = listener.getCompleteScope();
    String flowId = listener.getListenerFlowId();
    if (StringUtils.isBlank(flowId)) {
      LOGGER.warn("complete节点监听器流程ID为空，无法注册: {}", listenerId);
      return;
    }
    // 为每个流程创建监听器映射
    Map<String, List<ICompleteListener>> targetMap = completeListenersByFlow.computeIfAbsent(
            flowId,
            k -> new ConcurrentHashMap<>()
    );
    // With a null or empty scope nothing is attached. The listener still stays in
    // allCompleteListeners, an empty per-flow map stays, and no success line is logged.
    if (CollUtil.isNotEmpty(scopes)) {
      // 特定节点作用域：只注册到指定节点
      registerToSpecificNodes(listener, flowId, scopes, targetMap);
    }
  }

  /**
   * 注册complete 注册到特定节点监听器（只监听指定的节点列表）
   */
  private void registerToSpecificNodes(ICompleteListener listener, String flowId,
                                       List<String> targetNodeIds,
                                       Map<String, List<ICompleteListener>> targetMap) {
    if (CollUtil.isEmpty(targetNodeIds)) {
      LOGGER.warn("目标节点ID列表为空，无法注册监听器: {}", listener.getListenerName());
      return;
    }
    // 如果监听器本身是AbsNode，需要检测避免循环
    AbsNode listenerNode = listener instanceof AbsNode ? (AbsNode) listener : null;
    int count = 0;

    for (String targetNodeId : targetNodeIds) {
      // Logs every candidate id before filtering, naming a node listener as
      // flowId_versionId_nodeId.
      LOGGER.info("complete节点 监听器{},监听节点{}",
              listenerNode != null
                      ? listenerNode.getFlowId() + "_" + listenerNode.getFlowCurrentVersionId() + "_" + listenerNode.getId()
                      : listener.getListenerName(),
              targetNodeId);
      // 跳过自身
      if (listenerNode != null && targetNodeId.equals(listenerNode.getId())) {
        continue;
      }
      // 跳过直接连接的节点（避免循环）
      if (listenerNode != null && isDirectlyConnected(listenerNode, targetNodeId)) {
        LOGGER.info("complete节点过滤掉直接连接的节点以避免循环: listener={}, target={}",
                listenerNode.getId(), targetNodeId);
        continue;
      }
      // 验证节点是否存在
      AbsNode targetNode = getNode(flowId, targetNodeId);
      // Unknown ids are skipped, so only nodes registered before this call can be targets.
      if (targetNode == null) {
        LOGGER.warn("目标节点不存在，跳过注册: flow={}, node={}", flowId, targetNodeId);
        continue;
      }
      // Created on demand per target; an equal listener already in the list is not added again.
      List<ICompleteListener> listeners = targetMap.computeIfAbsent(targetNodeId, k -> new ArrayList<>());
      if (!listeners.contains(listener)) {
        listeners.add(listener);
        count++;
      }
    }
    LOGGER.info("complete节点注册为特定节点监听器: flow={}, listener={}, 监听{}个节点",
            flowId, listener.getListenerName(), count);
  }

  /**
   * 触发complete 节点事件
   */
  public void notifyCompleteEvent(CompleteContext completeContext) {
    if (completeContext == null || completeContext.getSourceNode() == null) {
      return;
    }
    AbsNode sourceNode = completeContext.getSourceNode();
    LOGGER.info("complete节点 监听器处理消息: sourceNode={}", sourceNode.getFlowName() + "_" + sourceNode.getName());
    // Same flow+version key as the other notify methods.
    String flowId = sourceNode.getFlowId() + "_" + sourceNode.getFlowCurrentVersionId();
    String nodeId = sourceNode.getId();
    List<ICompleteListener> listeners = getCompleteListenersForNode(flowId, nodeId);
    if (CollUtil.isEmpty(listeners)) {
      // The same miss is logged twice, once with ids and once with names.
      LOGGER.info("complete节点 监听器处理消息: sourceNode={},未找到监听节点",
              sourceNode.getFlowId() + "_" + sourceNode.getFlowCurrentVersionId() + "_" + sourceNode.getId());
      LOGGER.info("complete节点 监听器处理消息: sourceNode={},未找到监听节点",
              sourceNode.getFlowName() + "_" + sourceNode.getName());
      return;
    }
    // 通知所有匹配的监听器
    for (ICompleteListener listener : listeners) {
      try {
        if (listener.shouldHandleComplete(completeContext)) {
          boolean handled = listener.onNodeComplete(completeContext);
          // Unlike the catch and status paths, this loop never marks the context itself. It stops
          // only if a listener that returned true also set the handled flag; otherwise every
          // matching listener is called.
          if (handled) {
            // 如果上下文已被标记为已处理，停止通知其他监听器
            if (completeContext.isHandled()) {
              break;
            }
          }
        }
      } catch (Exception e) {
        // Failures are logged and delivery continues with the next listener.
        LOGGER.error("complete节点监听器处理异常: listener={}", listener.getListenerName(), e);
      }
    }
  }

  /**
   * 获取节点的complete监听器列表
   */
  private List<ICompleteListener> getCompleteListenersForNode(String flowId, String nodeId) {
    if (flowId == null || nodeId == null) {
      return Collections.emptyList();
    }

    Map<String, List<ICompleteListener>> targetMap = completeListenersByFlow.get(flowId);
    if (targetMap == null) {
      return Collections.emptyList();
    }
    List<ICompleteListener> listeners = targetMap.get(nodeId);
    if (listeners == null) {
      return Collections.emptyList();
    }
    // A copy, so notifyCompleteEvent iterates a stable snapshot.
    return new ArrayList<>(listeners);
  }

  /**
   * 取消注册complete 节点监听器
   */
  public void unregisterCompleteListener(ICompleteListener listener) {
    if (listener == null) {
      return;
    }

    // Recomputed and matched by value, as in the other unregister methods.
    String listenerId = listener.getListenerFlowId() + "_" + listener.getListenerId();
    if (StringUtils.isBlank(listenerId)) {
      return;
    }

    // 移除监听器
    allCompleteListeners.remove(listenerId);

    String flowId = listener.getListenerFlowId();
    if (StringUtils.isBlank(flowId)) {
      return;
    }
    // Only the listener's own flow map is searched and pruned.
    Map<String, List<ICompleteListener>> targetMap = completeListenersByFlow.get(flowId);
    if (targetMap != null) {
      // 从所有目标节点的监听列表中移除此监听器
      for (Map.Entry<String, List<ICompleteListener>> entry : targetMap.entrySet()) {
        List<ICompleteListener> listeners = entry.getValue();
        if (listeners != null) {
          // 根据监听器ID移除
          Iterator<ICompleteListener> iterator = listeners.iterator();
          while (iterator.hasNext()) {
            ICompleteListener l = iterator.next();
            String id = l.getListenerFlowId() + "_" + l.getListenerId();
            if (listenerId.equals(id)) {
              iterator.remove();
              LOGGER.debug("从节点{}的监听列表中移除监听器: {}", entry.getKey(), listenerId);
            }
          }
        }
      }

      // 清理空的监听列表
      Iterator<Map.Entry<String, List<ICompleteListener>>> mapIterator = targetMap.entrySet().iterator();
      // Drops emptied node lists, then the flow entry once it is empty.
      while (mapIterator.hasNext()) {
        Map.Entry<String, List<ICompleteListener>> entry = mapIterator.next();
        if (entry.getValue() == null || entry.getValue().isEmpty()) {
          mapIterator.remove();
        }
      }

      if (targetMap.isEmpty()) {
        completeListenersByFlow.remove(flowId);
      }
    }

    LOGGER.info("Complete监听器注销: listener={}", listenerId);
  }

  /**
   * 判断两个节点之间是否有直接连接关系 检查源节点的后续节点中是否包含目标节点
   *
   * @param sourceNode  源节点
   * @param targetNode  目标节点
   * @return true-有直接连接关系，false-无直接连接关系
   */
  public boolean isDirectlyConnected(AbsNode sourceNode, AbsNode targetNode) {
    // Returns false for either node being null.
    if (sourceNode == null || targetNode == null) {
      return false;
    }

    // 检查源节点的后续节点中是否包含目标节点
    for (List<AbsNode> wire : sourceNode.getWires()) {
      // Each wire is one output port holding the nodes it connects to. Only the source's outgoing
      // wires are compared by id. Example: source wires [[B, C], [D]] with target D gives true,
      // while D wired into the source gives false.
      for (AbsNode connectedNode : wire) {
        if (connectedNode.getId().equals(targetNode.getId())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * 判断监听器节点与目标节点之间是否有直接连接关系
   *
   * @param sourceNode      源节点（通常是监听器节点）
   * @param targetNodeId    目标节点ID
   * @return true-有直接连接关系，false-无直接连接关系
   */
  public boolean isDirectlyConnected(AbsNode sourceNode, String targetNodeId) {
    // Same check as the node overload, taking the target id directly, for scope lists that hold
    // ids.
    if (sourceNode == null || targetNodeId == null) {
      return false;
    }

    // 检查源节点的后续节点中是否包含目标节点
    for (List<AbsNode> wire : sourceNode.getWires()) {
      for (AbsNode connectedNode : wire) {
        if (connectedNode.getId().equals(targetNodeId)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * 获取节点实例
   *
   * @param flowId 流程ID
   * @param nodeId 节点ID
   * @return 节点实例，如果不存在则返回null
   */
  public AbsNode getNode(String flowId, String nodeId) {
    // flowId must not be null, because ConcurrentHashMap.get throws NullPointerException on a null
    // key; nodeId must not be null either when the flow exists.
    Map<String, AbsNode> flowNodes = nodesByFlow.get(flowId);
    // Returns null both for an unknown flow key and for an unknown node id.
    return flowNodes != null ? flowNodes.get(nodeId) : null;
  }

  /**
   * 获取流程下的所有节点
   *
   * @param flowId 流程ID
   * @return 节点列表，如果流程不存在则返回空列表
   */
  public List<AbsNode> getNodesByFlow(String flowId) {
    Map<String, AbsNode> flowNodes = nodesByFlow.get(flowId);
    // Null and empty per-flow maps both give an empty list.
    if (ObjectUtil.isEmpty(flowNodes)) {
      return Collections.emptyList();
    }
    // A copy of the current nodes in ConcurrentHashMap iteration order, which is not registration
    // order.
    return new ArrayList<>(flowNodes.values());
  }

  /**
   * 获取流程组下的所有节点
   *
   * @param flowId 流程ID
   * @param group  组ID
   * @return 节点列表，如果流程不存在则返回空列表
   */
  public List<AbsNode> getNodesByGroup(String flowId, String group) {
    // Checks for an empty group, not a blank one. A blank group passes this check but finds no
    // entry, because registerNode never indexes blank groups.
    if (StringUtils.isEmpty(group)) {
      return Collections.emptyList();
    }
    Map<String, Set<String>> groupMap = groupsByFlow.get(flowId);
    if (ObjectUtil.isEmpty(groupMap)) {
      return Collections.emptyList();
    }
    Set<String> nodeIds = groupMap.get(group);
    if (CollUtil.isEmpty(nodeIds)) {
      return Collections.emptyList();
    }
    List<AbsNode> result = new ArrayList<>();
    // The group index holds ids only, so each one is resolved against the flow's node map and
    // missing nodes are left out.
    Map<String, AbsNode> flowNodes = nodesByFlow.get(flowId);
    if (ObjectUtil.isNotEmpty(flowNodes)) {
      for (String nodeId : nodeIds) {
        AbsNode node = flowNodes.get(nodeId);
        if (ObjectUtil.isNotEmpty(node)) {
          result.add(node);
        }
      }
    }
    // Order follows the concurrent set's iteration, not registration order.
    return result;
  }

  /**
   * 根据ID列表，从流程节点中获取对应的节点
   */
  public List<AbsNode> getNodesByIds(String flowId, List<String> nodeIds) {
    if (CollUtil.isEmpty(nodeIds)) {
      return Collections.emptyList();
    }

    List<AbsNode> result = new ArrayList<>();
    Map<String, AbsNode> flowNodes = nodesByFlow.get(flowId);
    if (ObjectUtil.isNotEmpty(flowNodes)) {
      // The result keeps the order of nodeIds and skips missing ids, while a repeated id yields
      // its node twice. Example: [a, x, a] with only a registered gives [a, a].
      for (String nodeId : nodeIds) {
        AbsNode node = flowNodes.get(nodeId);
        if (node != null) {
          result.add(node);
        }
      }
    }
    return result;
  }

  /**
   * 清空所有注册
   */
  public void clear() {
    // Empties both node indexes and all three listener families at once, so no listener list is
    // left pointing at removed nodes. Afterwards nodes must be registered again before their
    // listeners.
    nodesByFlow.clear();
    groupsByFlow.clear();
    allStatusListeners.clear();
    allCatchListeners.clear();
    allCompleteListeners.clear();
    catchListenersByFlow.clear();
    statusListenersByFlow.clear();
    completeListenersByFlow.clear();
    LOGGER.info("节点注册表已清空");
  }

}
