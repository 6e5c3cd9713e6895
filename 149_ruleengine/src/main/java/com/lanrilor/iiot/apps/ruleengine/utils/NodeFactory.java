/*
 * Turns one node's configuration map into a concrete AbsNode: the value under "type_id" is mapped
 * to an EnumNodeType, and a switch picks the node class whose constructor gets the whole map. The
 * same map instance is passed through unchanged, so any keys the chosen node needs must already be
 * in it. The cases fall into common, function, network and storage node kinds, following the
 * packages of the imported classes.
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
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineExecNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineFilterNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineFunctionNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineRangeNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineSwitchNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineTemplateNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineTriggerNode;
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
import com.lanrilor.iiot.apps.ruleengine.nodes.storage.RuleEngineDataFabricModelOutNode;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * Implementation of INodeFactory with no fields, so one instance can be shared by every caller
 * that builds nodes.
 */
public class NodeFactory implements INodeFactory {

    @Override
    public AbsNode create(Map<String, Object> ruleEngineNodeMap) {
        // MapUtils.getString yields null when the map is null, the key is absent or the value is
        // null, and it converts a non-string value with toString. What EnumNodeType.of does with
        // null or an unknown string decides what the switch below sees; if it returns null,
        // switching on it throws NullPointerException before default is reached.
        EnumNodeType nodeType = EnumNodeType.of(MapUtils.getString(ruleEngineNodeMap, "type_id"));
        // Each case returns at once, so there is no fall-through. A new node kind needs both an
        // EnumNodeType constant and a case here, or the default branch rejects it.
        switch (nodeType) {
            case INJECT:return new RuleEngineInjectNode(ruleEngineNodeMap);
            case DEBUG: return new RuleEngineDebugNode(ruleEngineNodeMap);
            case COMPLETE: return new RuleEngineCompleteNode(ruleEngineNodeMap);
            case CATCH: return new RuleEngineCatchNode(ruleEngineNodeMap);
            case STATUS: return new RuleEngineStatusNode(ruleEngineNodeMap);

            case FUNCTION: return new RuleEngineFunctionNode(ruleEngineNodeMap);
            case SWITCH: return new RuleEngineSwitchNode(ruleEngineNodeMap);
            case CHANGE: return new RuleEngineChangeNode(ruleEngineNodeMap);
            case RANGE: return new RuleEngineRangeNode(ruleEngineNodeMap);
            case TEMPLATE: return new RuleEngineTemplateNode(ruleEngineNodeMap);
            case DELAY: return new RuleEngineDelayNode(ruleEngineNodeMap);
            case TRIGGER:return new RuleEngineTriggerNode(ruleEngineNodeMap);
            case EXEC: return new RuleEngineExecNode(ruleEngineNodeMap);
            case FILTER: return new RuleEngineFilterNode(ruleEngineNodeMap);

            case MQTT_IN:return new RuleEngineMqttInNode(ruleEngineNodeMap);
            case MQTT_OUT:return new RuleEngineMqttOutNode(ruleEngineNodeMap);

            case HTTP_IN: return new RuleEngineHttpInNode(ruleEngineNodeMap);
            case HTTP_RESPONSE:return new RuleEngineHttpResponseNode(ruleEngineNodeMap);
            case HTTP_REQUEST:return new RuleEngineHttpRequestNode(ruleEngineNodeMap);

            case WEBSOCKET_IN: return new RuleEngineWebsocketInNode(ruleEngineNodeMap);
            case WEBSOCKET_OUT: return new RuleEngineWebsocketOutNode(ruleEngineNodeMap);

            case RABBITMQ_IN: return new RuleEngineRabbitmqInNode(ruleEngineNodeMap);
            case RABBITMQ_OUT: return new RuleEngineRabbitmqOutNode(ruleEngineNodeMap);

            case IIOT_STREAM_IN: return new RuleEngineStreamInNode(ruleEngineNodeMap);

            case IIOT_DATA_FABRIC_MODEL_OUT:return new RuleEngineDataFabricModelOutNode(ruleEngineNodeMap);

            // Reached for any enum constant without a case above, such as a type that exists in
            // EnumNodeType but has no node class here; the exception message carries that
            // constant's name.
            default: throw new RuleEngineException("暂未支持的节点类型: " + nodeType);
        }
    }
}
