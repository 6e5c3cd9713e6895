/*
 * One level of a combination-order plan: the orders run together, the ids of the orders that
 * follow them, the ids that succeeded, and a status.
 */
package com.lanrilor.iiot.apps.thing.common.order;

import com.lanrilor.iiot.apps.thing.common.enums.NodeStatusEnums;
import com.lanrilor.iiot.apps.thing.model.order.ThingOrder.combinationOrder;

import java.util.LinkedList;
import java.util.List;

/**
 * @ClassName OrderNode
 * @Description 组合指令运行树
 */
public class OrderNode {
        /*
        指令信息
         */
        public List<combinationOrder> order_maps = new LinkedList<>();
        /*
        执行成功的指令ID
         */
        public List<String> success_order_ids;
        /*
        下一步指令ID
         */
        public List<String> next_order_ids = new LinkedList<>();
        /*
        当前节点状态
         */
        public NodeStatusEnums status;
        /**
         * A new level starts with no successes and status DEFAULT.
         */
        public OrderNode(){
                success_order_ids = new LinkedList<>();
                status = NodeStatusEnums.DEFAULT;
        }
}
