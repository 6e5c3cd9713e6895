/*
 * Turns one stored rule-engine node row into a runtime node object. create reads the row's type_id
 * string, converts it to an EnumNodeType, and switches on that constant to construct the matching
 * AbsNode subclass, passing the entire row map to its constructor. Cases are grouped into common,
 * function, network, storage, logic and sequence regions, and any constant without a case ends in
 * a RuleEngineException. The factory keeps no state, so each call builds a new, independent node.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeType;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.common.RuleEngineCatchNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.common.RuleEngineCompleteNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.common.RuleEngineDebugNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.common.RuleEngineInjectNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.common.RuleEngineStatusNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineChangeNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineDelayNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineEntityTagNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineExecNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineFilterNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineForNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineFunctionNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineModelServiceNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineRangeNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineSwitchNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineTemplateNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineTriggerNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineWhileNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.logic.RuleEngineAndNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.logic.RuleEngineOrNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineHttpInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineHttpRequestNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineHttpResponseNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineMqttInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineMqttOutNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineRabbitmqInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineRabbitmqOutNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineStreamInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineWebsocketInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineWebsocketOutNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.sequence.RuleEngineSplitNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.storage.RuleEngineDataFabricModelNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.storage.RuleEngineDataFabricModelOutNode;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 节点工厂
 */
public class NodeFactory implements INodeFactory {

    /**
     * Implements INodeFactory, so code holding that interface gets this type-to-class mapping;
     * callers should expect a RuleEngineException for unsupported types rather than a null return.
     */
    @Override
    public AbsNode create(Map<String, Object> ruleEngineNodeMap) {
        // A missing type_id key gives a null string from MapUtils.getString; how that and unknown
        // codes are converted is up to EnumNodeType.of, and if it returns null the switch below
        // throws NullPointerException instead of reaching default.
        EnumNodeType nodeType = EnumNodeType.of(MapUtils.getString(ruleEngineNodeMap, "type_id"));
        switch (nodeType) {
            // region 公共节点
            case INJECT:
                // Every branch passes the same row map it received, neither modified nor copied by
                // this method, so the factory does no filtering or validation of the row's other
                // keys.
                return new RuleEngineInjectNode(ruleEngineNodeMap);
            case DEBUG:
                return new RuleEngineDebugNode(ruleEngineNodeMap);
            case COMPLETE:
                return new RuleEngineCompleteNode(ruleEngineNodeMap);
            case CATCH:
                return new RuleEngineCatchNode(ruleEngineNodeMap);
            case STATUS:
                return new RuleEngineStatusNode(ruleEngineNodeMap);
            // endregion 公共节点

            // region 功能节点
            case FUNCTION:
                // Adding a node type needs both a new EnumNodeType constant and a case here
                // returning its class; a constant added without a case still compiles but fails at
                // runtime through default.
                return new RuleEngineFunctionNode(ruleEngineNodeMap);
            case SWITCH:
                return new RuleEngineSwitchNode(ruleEngineNodeMap);
            case CHANGE:
                return new RuleEngineChangeNode(ruleEngineNodeMap);
            case RANGE:
                return new RuleEngineRangeNode(ruleEngineNodeMap);
            case TEMPLATE:
                return new RuleEngineTemplateNode(ruleEngineNodeMap);
            case DELAY:
                return new RuleEngineDelayNode(ruleEngineNodeMap);
            case TRIGGER:
                return new RuleEngineTriggerNode(ruleEngineNodeMap);
            case EXEC:
                return new RuleEngineExecNode(ruleEngineNodeMap);
            case FILTER:
                return new RuleEngineFilterNode(ruleEngineNodeMap);
            case FOR_LOOP:
                // FOR_LOOP and WHILE_LOOP map to classes named differently from their constants,
                // so class names cannot be derived from enum names.
                return new RuleEngineForNode(ruleEngineNodeMap);
            case WHILE_LOOP:
                return new RuleEngineWhileNode(ruleEngineNodeMap);
            case ENTITY_TAG:
                return new RuleEngineEntityTagNode(ruleEngineNodeMap);
            case MODEL_SERVICE:
                return new RuleEngineModelServiceNode(ruleEngineNodeMap);
            // endregion 功能节点

            // region 网络节点
            case MQTT_IN:
                // Inbound and outbound variants of each transport are separate constants with
                // separate classes, for example MQTT_IN builds RuleEngineMqttInNode and MQTT_OUT
                // builds RuleEngineMqttOutNode.
                return new RuleEngineMqttInNode(ruleEngineNodeMap);
            case MQTT_OUT:
                return new RuleEngineMqttOutNode(ruleEngineNodeMap);
            case HTTP_IN:
                return new RuleEngineHttpInNode(ruleEngineNodeMap);
            case HTTP_RESPONSE:
                return new RuleEngineHttpResponseNode(ruleEngineNodeMap);
            case HTTP_REQUEST:
                return new RuleEngineHttpRequestNode(ruleEngineNodeMap);
            case WEBSOCKET_IN:
                return new RuleEngineWebsocketInNode(ruleEngineNodeMap);
            case WEBSOCKET_OUT:
                return new RuleEngineWebsocketOutNode(ruleEngineNodeMap);
            case RABBITMQ_IN:
                return new RuleEngineRabbitmqInNode(ruleEngineNodeMap);
            case RABBITMQ_OUT:
                return new RuleEngineRabbitmqOutNode(ruleEngineNodeMap);
            case IIOT_STREAM_IN:
                // IIOT_STREAM_IN likewise drops its prefix in the class name,
                // RuleEngineStreamInNode.
                return new RuleEngineStreamInNode(ruleEngineNodeMap);
            // endregion 网络节点

            // region 存储节点
            case IIOT_DATA_FABRIC_MODEL:
                return new RuleEngineDataFabricModelNode(ruleEngineNodeMap);
            case IIOT_DATA_FABRIC_MODEL_OUT:
                return new RuleEngineDataFabricModelOutNode(ruleEngineNodeMap);
            // endregion 存储节点

            // region 逻辑节点
            case AND_GATE:
                // The gate constants drop their GATE suffix in the class names: AND_GATE builds
                // RuleEngineAndNode and OR_GATE builds RuleEngineOrNode.
                return new RuleEngineAndNode(ruleEngineNodeMap);
            case OR_GATE:
                return new RuleEngineOrNode(ruleEngineNodeMap);
            // endregion 逻辑节点

            // region 序列节点
            case SPLIT:
                return new RuleEngineSplitNode(ruleEngineNodeMap);
            // endregion 序列节点

            default:
                // Reached only by constants with no case above; the message appends the constant's
                // toString, by default its name, so the error shows which type lacks a mapping.
                throw new RuleEngineException("暂未支持的节点类型: " + nodeType);
        }
    }

}
