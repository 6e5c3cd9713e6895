package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.StandardOrderUtil;
import com.lanrilor.iiot.apps.thing.common.enums.NodeStatusEnums;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.iiot.apps.thing.common.order.OrderExecutionManager;
import com.lanrilor.iiot.apps.thing.common.order.OrderNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令模型")
public class ThingOrder extends Model {

    static Property name = Property.String().displayName("指令名称").length(128).validationType("^[\\u4e00-\\u9fa5\\w]+$").isRequired().tooltips("请输入指令名称");
    static Property description = Property.String().length(500).displayName("描述").tooltips("请输入内容");
    public static class OrderDefine{
        public String property_id;
        public String value;
        public String data_type;
    }

    public static class combinationOrder{
        public String order_id;
        public String requestId;
        public String pre_order_id;
        public Integer delay_second;
    }

    public static class AdvancedSetting{
        public  List<combinationOrder> combination_orders;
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

    /**
     * Walks each chain of nodes in order and advances at most one step per chain: once a node
     * turns SUCCESS, only the node right after it is added to needRunningNodes, then the chain is
     * left. Returns true only when a node with no next_order_ids succeeds and every node in every
     * chain is SUCCESS at that moment.
     */
    private boolean updateOrderNodesStatus(List<List<OrderNode>> orderNodeLists, String orderRequestId,
                                                  Boolean isSuccess, List<OrderNode> needRunningNodes) {

        boolean combinExecuteSuccess = false;
        // 标记nodes的状态，并收集需要运行的下一组节点
        for (List<OrderNode> orderNodeList : orderNodeLists) {
            boolean nextRun = false;
            for (OrderNode orderNode : orderNodeList) {
                // Set by the previous node turning SUCCESS; this node is the next one to start, so
                // the rest of this chain is not looked at.
                if (nextRun) {
                    needRunningNodes.add(orderNode);
                    break;
                }
                // Only RUNNING nodes can react to a finished request; PENDING, FAIL and SUCCESS
                // nodes are skipped.
                if (!orderNode.status.equals(NodeStatusEnums.RUNNING)) {
                    continue;
                }
                List<String> orderIds = orderNode.order_maps.stream().map(u -> u.order_id).collect(Collectors.toList());
                List<String> requestIds = orderNode.order_maps.stream()
                        .filter(u -> u.requestId != null)
                        .map(u -> u.requestId)
                        .collect(Collectors.toList());
                if (requestIds.contains(orderRequestId)) {
                    if (isSuccess) {
                        // Cannot be empty: requestIds already contained orderRequestId, so a
                        // matching entry exists.
                        combinationOrder combinOrder = orderNode.order_maps.stream()
                                .filter(u -> orderRequestId.equals(u.requestId)).findFirst().get();
                        orderNode.success_order_ids.add(combinOrder.order_id);
                    } else {
                        // A failure marks the whole node FAIL; it is not retried here, and later
                        // nodes in the chain are never added.
                        orderNode.status = NodeStatusEnums.FAIL;
                    }
                }
                // Also runs for a RUNNING node that did not receive this request, so a node whose
                // orders are already all recorded is advanced as well. A node whose order_maps is
                // empty counts as done at once.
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
     * Starts every order of every given node asynchronously and marks the node RUNNING. Each order
     * gets a fresh nanoTime id stored back into its map, so the result that comes back under
     * "combin-<dependentRequestId>-<id>" can be matched to it later.
     */
    private void executeOrderNodes(RecordSet rs, List<OrderNode> needRunningNodes, String dependentRequestId, String parentOrderId, String entityId) {

        for (OrderNode needRunningNode : needRunningNodes) {
            // 运行下一组order
            for (combinationOrder node_order_map : needRunningNode.order_maps) {
                String node_order_id = node_order_map.order_id;
                // nanoTime is used as a unique id; two calls in the same nanosecond would share
                // one and make the request match ambiguous.
                long orderNodeRequestId = System.nanoTime();
                node_order_map.requestId = String.valueOf(orderNodeRequestId);
                String sendRequestId = String.format("combin-%s-%s", dependentRequestId, orderNodeRequestId);
                rs.browse(node_order_id).callAsync("executeOrderAction",
                        entityId,
                        sendRequestId,
                        parentOrderId,
                        ""
                );
            }
            // Set after all calls are queued; the results are handled asynchronously.
            needRunningNode.status = NodeStatusEnums.RUNNING;
        }
    }

    /**
     * Called when a combination order finishes: updates every combination order that waits on it
     * and starts their next nodes. When a dependent combination order becomes fully successful
     * with nothing left to start, the same handling is repeated for the combinations that depend
     * on it.
     */
    private void handleDependentCombinationOrders(RecordSet rs, String combinationOrderRequestId, String entityId, Boolean isSuccess, String requestId) {
        Set<String> combinationOrderRequestIds = OrderExecutionManager.dependencyOrderMap.get(combinationOrderRequestId);

        if (combinationOrderRequestIds == null) return;

        for (String orderRequestId : combinationOrderRequestIds) {
            List<List<OrderNode>> dependencyOrderNodeLists = OrderExecutionManager.orderNodesMap.get(orderRequestId);

            if (dependencyOrderNodeLists == null) continue;
            List<OrderNode> needRunningNodes = new LinkedList<>();
            String[] split = combinationOrderRequestId.split("-");
            // The dependency key has the form "combin-<dependentRequestId>-<nanoTime>" as built in
            // executeOrderNodes, so index 2 is the per-order request id that was stored in
            // combinationOrder.requestId. A key with fewer than three dash-separated parts throws
            // here.
            String successOrderRequestId = split[2];
            boolean combinExecuteSuccess = updateOrderNodesStatus(dependencyOrderNodeLists, successOrderRequestId, isSuccess, needRunningNodes);
            if (!needRunningNodes.isEmpty()) {
                // 运行下一组order
                executeOrderNodes(rs, needRunningNodes, orderRequestId, "", entityId);
            } else {
                // Recursion only on full success; a failure stops the chain here without notifying
                // further dependents.
                if (combinExecuteSuccess) {
                    // 递归 查询是否有依赖该组合指令的组合指令
                    handleDependentCombinationOrders(rs, orderRequestId, entityId, isSuccess, requestId);
                }
            }
        }
    }




    /**
     * 获取标准指令表
     */
    @SDK.MethodService(name = "getStandardOrder", description = "获取标准指令列表")
    public List<StandardOrderUtil.StandardOrder> getStandardOrder(RecordSet rs, String model_id) {
        List<StandardOrderUtil.StandardOrder> standardOrders = StandardOrderUtil.getStandardOrders();
        // 获取所有parent id,获取model 对应的所有的标准指令
        List<String> modelIds = new ArrayList<>();
        // Climbs the parent chain from the given model up to the system root model, which is not
        // included. A blank or missing parent also stops the climb.
        while (StringUtils.isNotBlank(model_id) && !SysModelEnums.SYS_THING_MODEL.getId().equals(model_id)) {
            modelIds.add(model_id);
            RecordSet modelInfo = rs.getMeta().get("iiot_thing_model").browse(model_id);
            model_id = modelInfo.getStr("parents");
        }

        // order_type 1 marks standard orders already defined on this model or its ancestors;
        // matching entries of the standard list are flagged forbidden so they are not added twice.
        RecordSet exists_standard_orders = rs.find(Filter.AND(
                Filter.in("model_id", modelIds),
                Filter.equal("order_type", 1)
        ), 0, 0, "");
        if (exists_standard_orders == null || !exists_standard_orders.any()) {
            return standardOrders;
        }
        for (RecordSet exists_standard_order : exists_standard_orders) {
            for (StandardOrderUtil.StandardOrder standardOrder : standardOrders) {
                if (standardOrder.getOrder_id().equals(exists_standard_order.getStr("order_id"))) {
                    standardOrder.setForbid(true);
                }
            }
        }
        return standardOrders;
    }

    @SDK.MethodService(name = "getOrderList", description = "根据实体获取指令列表")
    public List<Map<String, Object>> getOrderList(RecordSet rs, Filter filter, String entity_id, Integer limit, Integer offset, String order) {
        if (StringUtils.isBlank(entity_id)) throw new MetaException("实体ID不能为空");
        // 1.通过entity_id 找所有的model_id
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entity_id);
        if (entity == null || !entity.any()) throw new MetaException("没有相关实体信息" + entity_id);
        List<String> model_ids = new ArrayList<>();
        String modelId = entity.getStr("model_id");

        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        // Same parent climb as getStandardOrder, collecting the entity's model and all ancestors
        // below the system root.
        while (StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
            model_ids.add(modelId);
            RecordSet modelInfo = model_rs.browse(modelId);
            modelId = modelInfo.getStr("parents");
        }
        // An entity whose model is the system root, or blank, has no orders of its own.
        if (model_ids.size() == 0) return new ArrayList<>();
        List<Map<String, Object>> modelOrderMapList =
                rs.search(Filter.AND(Filter.in("model_id", model_ids), filter),
                        Arrays.asList("model_id", "name", "order_id", "order_timeout", "order_type", "property_map",
                                "order_text", "order_display", "is_security_setting", "description", "extend_info", "ruleengine_ids", "is_enable", "is_dynamic_parameter"),
                        limit, offset, "order_type");

        //找到所有规则引擎
        Set<String> ruleEngineIds = modelOrderMapList.stream()
                .map(map -> (List<String>) map.get("ruleengine_ids"))
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .collect(Collectors.toSet());

        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        List<Map<String, Object>> ruleEngineMapList = null;
        if (!Objects.isNull(ruleEngineIds) && !ruleEngineIds.isEmpty()) {
            ruleEngineMapList = ruleEngineRs.search(Filter.in("id", ruleEngineIds), Arrays.asList("is_enable", "execution_status"), 1000000, 0, "");
        }

        List<Map<String, Object>> entityOrderMapList = rs.getMeta().get("iiot_entity_order").search(Filter.equal("entity_id", entity_id), Arrays
                .asList("order_id", "running_status", "extend_info"), 100000, 0, "");


        // 处理周期指令
        for (Map<String, Object> modelOrderMap : modelOrderMapList) {
            // Matches entity order rows to model orders by the model order's id; a row found means
            // the order was run on this entity before.
            Optional<Map<String, Object>> entityOrderOptional = entityOrderMapList.stream().filter(u -> u.get("order_id").equals(modelOrderMap.get("id"))).findFirst();
            if (entityOrderOptional.isPresent()) {
                // 已执行过的指令
                Map<String, Object> entityOrder = entityOrderOptional.get();
                String extendInfo = (String) entityOrder.get("extend_info");
                String status = (String) entityOrder.get("running_status");
                modelOrderMap.put("running_status", status);
                // Falls back to the model order's settings when the entity row has no own
                // extend_info.
                if (StringUtils.isBlank(extendInfo)) {
                    extendInfo = (String) modelOrderMap.get("extend_info");
                }
                boolean isPeriodicDispatch = extendInfo != null &&
                        JSON.parseObject(extendInfo, AdvancedSetting.class).is_periodic_dispatch;
                modelOrderMap.put("is_periodic_dispatch", isPeriodicDispatch);
            } else {
                // 未执行过的指令
                String runningStatus = "0";
                boolean isPeriodicDispatch = false;
                List<String> orderRuleEngineIds = (List<String>) modelOrderMap.get("ruleengine_ids");
                String extendInfo = (String) modelOrderMap.get("extend_info");
                if (StringUtils.isNotBlank(extendInfo)){
                    AdvancedSetting  setting= JSON.parseObject(extendInfo, AdvancedSetting.class);
                     isPeriodicDispatch = setting.is_periodic_dispatch;
                }
                if (!Objects.isNull(orderRuleEngineIds) && !orderRuleEngineIds.isEmpty()) {
                    //  找到指令关联的规则引擎
                    String ruleEngineId = orderRuleEngineIds.get(0);
                    if (!Objects.isNull(ruleEngineMapList) && !ruleEngineMapList.isEmpty()) {
                        Optional<Map<String, Object>> ruleEngineOptional = ruleEngineMapList.stream().filter(u -> u.get("id").equals(ruleEngineId)).findFirst();
                        if (ruleEngineOptional.isPresent()) {
                            Map<String, Object> ruleEngineMap = ruleEngineOptional.get();
                            String isEnable = (String) ruleEngineMap.getOrDefault("is_enable", "0"); // 是否启用 默认未启用
                            String executionStatus = (String) ruleEngineMap.getOrDefault("execution_status", "end"); // 执行状态 默认已结束
                            //规则引擎是否有该设备池
                            boolean inRuleContext = false;
                            Map ruleContextMap = (Map<Object, Object>) ruleEngineRs.call("getRuleContext", ruleEngineId);
                            if (!Objects.isNull(ruleContextMap) && ruleContextMap.containsKey("$entityIds$")) {
                                List<String> entityIds = (List<String>) ruleContextMap.get("$entityIds$");
                                if (!Objects.isNull(entityIds) && entityIds.contains(entity_id)) {
                                    inRuleContext = true;
                                }
                            }
                            // An order never run on the entity still counts as running ("1") when
                            // its rule engine is enabled, currently executing and has this entity
                            // in its context.
                            if ("1".equals(isEnable) && "executing".equals(executionStatus) && inRuleContext) {
                                // 持续执行中 启用&执行中
                                runningStatus = "1";
                            }
                        }
                    }
                }
                modelOrderMap.put("running_status", runningStatus);
                modelOrderMap.put("is_periodic_dispatch", isPeriodicDispatch);
            }

        }


        return modelOrderMapList;
    }

    @SDK.MethodService(name = "getOrderCount", description = "根据实体ID获取指令总条数")
    public long getOrderCount(RecordSet rs, Filter filter, String entity_id) {
        if (StringUtils.isBlank(entity_id)) throw new MetaException("实体ID不能为空");
        // 1.通过entity_id 找所有的model_id
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entity_id);
        if (entity == null || !entity.any()) throw new MetaException("没有相关实体信息" + entity_id);
        List<String> model_ids = new ArrayList<>();
        String modelId = entity.getStr("model_id");

        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        // Stops at the literal id "thing_model" rather than the enum used by getOrderList, so both
        // counts agree only if the enum's id equals that string.
        while (StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)) {
            model_ids.add(modelId);
            RecordSet modelInfo = model_rs.browse(modelId);
            modelId = modelInfo.getStr("parents");
        }


        // Returns 0 with no query when no model lies below the root, like getOrderList returning
        // an empty list.
        if (model_ids.size() == 0) return 0;
        long result = rs.count(Filter.AND(Filter.in("model_id", model_ids), filter));

        return result;
    }


    /**
     * 当属性被删除的时候，模型指令中，需要删除属性相关的选项
     */
    public boolean deleteOrderPropertyByPropertyId(RecordSet rs, String property_id) {
        if (StringUtils.isBlank(property_id)) throw new MetaException("属性ID不能为空");
        // The like filter is a coarse text match on the serialized map, so each hit is parsed and
        // filtered by exact property_id below.
        Filter filter = Filter.like("property_map", property_id).and(Filter.equal("order_type", "2"));
        List<Map<String, Object>> orderList = rs.search(filter, Arrays.asList("property_map"), 1000000, 0, null);
        if (orderList == null || orderList.size() == 0) return true;
        try {
            for (Map<String, Object> order : orderList) {
                Object propertyMap = order.get("property_map");
                String map_str = null;
                if (propertyMap instanceof String) {
                    map_str = (String) propertyMap;
                } else {
                    map_str = JSONObject.toJSONString(propertyMap);
                }
                List<OrderDefine> orderDefines = JSON.parseArray(map_str, OrderDefine.class);
                List<OrderDefine> result = new ArrayList<>();
                for (OrderDefine orderDefine : orderDefines) {
                    if (!property_id.equals(orderDefine.property_id)) result.add(orderDefine);
                }
                // Orders that still reference other properties are rewritten only when something
                // was removed; an order left with no properties is deleted.
                if (result.size() > 0) {
                    if (result.size() != orderDefines.size()) {
                        rs.browse(order.get("id").toString()).update(new HashMap<String, Object>() {{
                            put("property_map", JSONObject.toJSONString(result));
                        }});
                    }
                    continue;
                }
                rs.browse(order.get("id").toString()).delete();
            }

        } catch (Exception e) {
            logger.error("删除属性关联的指令写值失败，属性id:{}", property_id, e);
        }


        return true;
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }



}
