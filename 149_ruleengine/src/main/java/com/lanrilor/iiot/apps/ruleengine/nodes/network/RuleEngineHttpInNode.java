/*
 * Bridges incoming HTTP calls into rule-engine flows. Each active node registers itself on start
 * in a static map keyed "flowId:nodeName" and is removed on stop, and the first start in the class
 * calls "addHttpInConsumer" on the "iiot_ruleengine_node" service obtained through Meta.
 * executeHttp finds the node, wraps the payload and request details into a Message and puts it on
 * a static queue, then builds the reply's status and headers by running a wired response node
 * synchronously. consume blocks forever, taking queued messages, running the node's processMessage
 * and passing the result to every non-null wired node.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineHttpInNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineHttpInNode.class);
    private String method;
    /**
     * Shared by all instances and unbounded, so add in executeHttp never blocks; consume is the
     * only reader in this class.
     */
    private static final LinkedBlockingQueue<Tuple<String, Message>> queue = new LinkedBlockingQueue<>();
    /**
     * Keys are "flowId:nodeName", e.g. flow "f1" and node "in" give "f1:in", so two active nodes
     * with the same name in one flow overwrite each other and only the last started receives
     * requests.
     */
    private static Map<String, RuleEngineHttpInNode> flowIdNodeName2Node = new HashMap<>();
    /**
     * Keys are "flowId:nodeId" and values are node names; this class only reads it, in start, to
     * find a node's previous name, and exposes it through the getters below.
     */
    private static Map<String, String> flowIdNodeId2Name = new HashMap<>();
    /**
     * Static rather than per node, so the consumer registration below happens at most once per
     * class load, whichever node starts first.
     */
    private static Boolean initConsumeFinished = false;

    public RuleEngineHttpInNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.method = MapUtils.getString(settings, "method", "post");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // Inactive nodes return before registering, so executeHttp for them logs an error and
        // returns null.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】HttpIn节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
        String flowId = getFlowId();
        String nodeName = getName();
        String nodeId = getId();
        // The old name must be read before the put; for node id "n7" renamed from "a" to "b",
        // "f1:b" is added and stale "f1:a" removed, and the equals check stops removal of the
        // entry just added when the name is unchanged.
        String oldName = flowIdNodeId2Name.get(flowId + ":" + nodeId);
        flowIdNodeName2Node.put(flowId + ":" + nodeName, this);
        if (oldName != null && !oldName.equals(nodeName)) {
            flowIdNodeName2Node.remove(flowId + ":" + oldName);
        }
        if (!initConsumeFinished) {
            //只执行一次
            initConsumeFinished = true;
            Meta meta = BaseContextHandler.getMeta();
            meta.get("iiot_ruleengine_node").call("addHttpInConsumer", 1);
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Removes only the key for the current name, so if the name changed after start the old
        // key stays in the map.
        if (flowIdNodeName2Node.size() > 0) {
            String flowId = getFlowId();
            String nodeName = getName();
            flowIdNodeName2Node.remove(flowId + ":" + nodeName);
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * Runs on the calling thread and never returns; take blocks while the queue is empty, and any
     * exception is logged per message so the loop keeps going.
     */
    public static void consume() {
        while (true) {
            try {
                Tuple<String, Message> dataByQueue = queue.take();
                String flowIdName = dataByQueue.getItem1();
                Message message = dataByQueue.getItem2();
                RuleEngineHttpInNode node = flowIdNodeName2Node.get(flowIdName);
                // A node stopped after its message was queued has no entry any more, so that
                // message is dropped without a log.
                if (node == null) {
                    continue;
                }
                Message newMessage = node.processMessage(message);
                // complete runs even when processMessage returned null; only forwarding is skipped
                // in that case.
                node.complete(newMessage);
                if (newMessage != null) {
                    List<List<AbsNode>> wires = node.getWires();
                    // Wires are a list of outputs, each a list of targets, and every target
                    // receives the same Message instance.
                    for (List<AbsNode> absNodes : wires) {
                        for (AbsNode absNode : absNodes) {
                            if (absNode != null) {
                                absNode.onMessage(newMessage);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("http in节点消息处理异常", e);
            }
        }
    }

    /**
     * Returns null when no node is registered under "flowId:nodeName"; otherwise a map that holds
     * "statusCode" only if a response node supplied one, while reply headers go straight onto the
     * servlet response.
     */
    public static Map<String, Object> executeHttp(HttpServletRequest httpServletRequest, String flowId, String nodeName, Object payload) {
        RuleEngineHttpInNode node = flowIdNodeName2Node.get(flowId + ":" + nodeName);
        if (node == null) {
            LOGGER.error("规则引擎没找到对应的节点，规则引擎id:{}, httpin节点名称:{}, payload:{}", flowId, nodeName, payload);
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        Message newMessage = null;
        // The constructor type is replaced just below: String becomes TEXT, Boolean becomes
        // BOOLEAN, and anything else, e.g. Integer 5 first built as TEXT, ends as JSON.
        if (payload instanceof Map || payload instanceof List) {
            newMessage = new Message(flowId, Message.EnumDataType.JSON, payload, node.getRuntimeContext());
        } else {
            newMessage = new Message(flowId, Message.EnumDataType.TEXT, payload, node.getRuntimeContext());
        }
        Map<String, Object> req = getRequest(httpServletRequest, payload);
        if (payload instanceof String) {
            newMessage.setPayload(Message.EnumDataType.TEXT, payload);
        } else if (payload instanceof Boolean) {
            newMessage.setPayload(Message.EnumDataType.BOOLEAN, payload);
        } else {
            newMessage.setPayload(Message.EnumDataType.JSON, payload);
        }
        newMessage.setProp("req", Message.EnumDataType.JSON, req);
        Tuple<String, Message> tuple = new Tuple<>(flowId + ":" + nodeName, newMessage);
        // Queued before the reply is computed, so the reply comes from the response node's
        // settings and this incoming message's props, not from anything the queued flow produces.
        queue.add(tuple);
        Message responseNodeData = node.getResponseNodeData(newMessage);
        if (responseNodeData != null) {
            HttpServletResponse response = (HttpServletResponse) (BaseContextHandler.get("response"));
            if (response != null) {
                // The response node stores an Integer here, which this cast relies on.
                Integer statusCode = (Integer) responseNodeData.getProp("statusCode");
                if (statusCode != null) {
                    result.put("statusCode", statusCode);
                }
                Map<String, Object> headers = (Map<String, Object>) responseNodeData.getProp("headers");
                if (headers != null) {
                    for (Map.Entry<String, Object> entry : headers.entrySet()) {
                        response.setHeader(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shapes the request like {body, headers, query, params, cookies, files}; params and files are
     * always empty, and a repeated cookie name keeps its last value.
     */
    private static Map<String, Object> getRequest(HttpServletRequest httpServletRequest, Object payload) {
        Map<String, Object> req = new HashMap<>();
        req.put("body", payload);
        Map<String, String> headers = new HashMap<>();
        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                // getHeader gives only the first value of a multi-valued header.
                headers.put(headerName, httpServletRequest.getHeader(headerName));
            }
        }
        req.put("headers", headers);
        Map<String, String[]> queryParams = httpServletRequest.getParameterMap();
        req.put("query", queryParams);
        Map<String, String> pathParams = new HashMap<>();
        req.put("params", pathParams);
        Map<String, String> cookies = new HashMap<>();
        Cookie[] cookieArray = httpServletRequest.getCookies();
        if (cookieArray != null) {
            for (Cookie cookie : cookieArray) {
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        req.put("cookies", cookies);
        Map<String, Object> files = new HashMap<>();
        req.put("files", files);
        return req;
    }

    /**
     * Returns null when there are no wires or no response node among them; with several response
     * nodes the last one found wins, and its processMessage also calls its complete.
     */
    private Message getResponseNodeData(Message message) {
        List<List<AbsNode>> wireNodesList = this.getWires();
        if (CollectionUtils.isEmpty(wireNodesList)) {
            return null;
        }
        RuleEngineHttpResponseNode httpResponseNode = null;
        for (List<AbsNode> wireNodes : wireNodesList) {
            for (AbsNode wireNode : wireNodes) {
                if (wireNode instanceof RuleEngineHttpResponseNode) {
                    httpResponseNode = (RuleEngineHttpResponseNode) wireNode;
                }
            }
        }
        if (httpResponseNode == null) {
            return null;
        }
        Message processMessage = httpResponseNode.processMessage(message);
        return processMessage;
    }

    /**
     * Returns the live static map, so changes made by callers change routing.
     */
    public static Map<String, RuleEngineHttpInNode> getFlowIdNodeName2Node() {
        return flowIdNodeName2Node;
    }

    public static RuleEngineHttpInNode getFlowIdNodeName2Node(String flowId, String nodeName) {
        String flowIdNodeName = flowId + ":" + nodeName;
        return flowIdNodeName2Node.get(flowIdNodeName);
    }

    public static Map<String, String> getFlowIdNodeId2Name() {
        return flowIdNodeId2Name;
    }

    public static String getFlowIdNodeId2Name(String flowId, String nodeId) {
        return flowIdNodeId2Name.get(flowId + ":" + nodeId);
    }
}
