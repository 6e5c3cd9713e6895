/*
 * Turns one stored node definition into its concrete AbsNode subclass, chosen by the EnumNodeType
 * resolved from the map's "type_id", and passes the whole map to that class's constructor.
 * CommonUtils.makeFlow calls create once per node after attaching "type" and replacing "wires", so
 * constructors receive the enriched map. Enum values without a case fail with RuleEngineException.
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
import com.lanrilor.iiot.apps.ruleengine.nodes.storage.RuleEngineDataFabricModelNode;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * Holds no state, so a single instance can build any number of nodes; makeFlow creates a new one
 * for each flow it builds.
 */
public class NodeFactory implements INodeFactory {
    @Override
    public AbsNode create(Map<String, Object> ruleEngineNodeMap) {
        // The choice rests on "type_id" alone, not on the "type" map that makeFlow attaches; if
        // EnumNodeType.of returns null, the switch throws NullPointerException before default is
        // reached.
        EnumNodeType nodeType = EnumNodeType.of(MapUtils.getString(ruleEngineNodeMap, "type_id"));
        switch (nodeType) {
            // 通用节点
            case INJECT:
                // Each case builds a new node on every call; no instance is cached or shared
                // between nodes or flows.
                return new RuleEngineInjectNode(ruleEngineNodeMap);
            case DEBUG:
                return new RuleEngineDebugNode(ruleEngineNodeMap);
            case COMPLETE:
                return new RuleEngineCompleteNode(ruleEngineNodeMap);
            case CATCH:
                return new RuleEngineCatchNode(ruleEngineNodeMap);
            case STATUS:
                return new RuleEngineStatusNode(ruleEngineNodeMap);

            // 功能节点
            case FUNCTION:
                // Each of the 31 cases maps one enum constant to its own class; no two constants
                // share a node class.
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
                return new RuleEngineForNode(ruleEngineNodeMap);
            case WHILE_LOOP:
                return new RuleEngineWhileNode(ruleEngineNodeMap);
            case ENTITY_TAG:
                return new RuleEngineEntityTagNode(ruleEngineNodeMap);
            case MODEL_SERVICE:
                return new RuleEngineModelServiceNode(ruleEngineNodeMap);

            // 网络节点
            case MQTT_IN:
                // Inbound and outbound variants of the same protocol, such as MQTT_IN and
                // MQTT_OUT, are separate constants and separate classes.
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
                return new RuleEngineStreamInNode(ruleEngineNodeMap);

            // 数据源节点
            case IIOT_DATA_FABRIC_MODEL:
                // This is the only case for data source nodes.
                return new RuleEngineDataFabricModelNode(ruleEngineNodeMap);

            // 逻辑控制节点
            case AND_GATE:
                return new RuleEngineAndNode(ruleEngineNodeMap);
            case OR_GATE:
                return new RuleEngineOrNode(ruleEngineNodeMap);

            // Supporting a new node type needs both an EnumNodeType constant and a case here;
            // without the case, creation ends at this default.
            default:
                // The enum value is put in the message so the unsupported type shows in the error.
                // Nothing in makeFlow catches it, so one unsupported node stops the whole flow
                // from being built.
                throw new RuleEngineException("暂未支持的节点类型: " + nodeType);
        }
    }
}
