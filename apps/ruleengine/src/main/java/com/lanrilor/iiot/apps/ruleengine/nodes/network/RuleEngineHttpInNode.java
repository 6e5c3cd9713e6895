/*
 * Feeds HTTP requests into rule flows. executeHttp finds a started node by "flowId:nodeName" in a
 * static registry and builds a Message carrying the payload and a "req" map. It puts the message
 * on a static queue shared by all HttpIn nodes, then derives the status code and headers from a
 * wired HttpResponse node right away. The endless consume loop takes queued messages, runs them
 * through the target node and forwards results along its wires. start must run first: it registers
 * the node, and the first start triggers the consumer setup.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.Message.EnumDataType;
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

/**
 * Description: http in节点
 * 可以开启线程对接收数据做消息处理
 */
public class RuleEngineHttpInNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineHttpInNode.class);

    /**
     * Read from settings, defaulting to "post".
     */
    private String method;

    // http通知阻塞队列
    private static final LinkedBlockingQueue<Tuple<String,Message>> queue = new LinkedBlockingQueue<>();
    // 全局缓存的http in 节点对象
    private static Map<String, RuleEngineHttpInNode> flowIdNodeName2Node = new HashMap<>();
    // 全局缓存的http in 节点名称
    private static Map<String, String> flowIdNodeId2Name = new HashMap<>();
    /**
     * Static flag shared by every HttpIn node, so the consumer setup in start happens once per
     * loaded class, not once per node.
     */
    private static Boolean initConsumeFinished = false;

    @SuppressWarnings("unchecked")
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
        // Inactive nodes are never registered, so executeHttp finds no node for them and returns
        // null.
        if(!getActive()){
            LOGGER.info("规则引擎【{}】HttpIn节点【{}】未激活", this.getFlowName(), this.getName());
            return ;
        }
       super.start();
       String flowId = this.getFlowId();
       String nodeName = this.getName();
       String nodeId = this.getId();

       // 更新节点名称映射，移除旧名称的缓存
        String oldName = flowIdNodeId2Name.get(flowId + ":" + nodeId);
        // Registers this node under its current name, replacing any earlier node with the same
        // flow and name. When the id-to-name map records a different earlier name for this node
        // id, that old key is removed so requests using the old name no longer reach this node.
        flowIdNodeName2Node.put(flowId + ":" + nodeName, this);
        if (oldName != null && !oldName.equals(nodeName)) {
            flowIdNodeName2Node.remove(flowId + ":" + oldName);
        }

       // 确保只初始化一次
       if (!initConsumeFinished) {
           // The flag is set before the call, so only the first HttpIn node started, in any flow,
           // makes the addHttpInConsumer call; later starts skip it.
           initConsumeFinished = true;
           Meta meta = BaseContextHandler.getMeta();
           meta.get("iiot_ruleengine_node").call("addHttpInConsumer",1);
       }
    }
    @Override
    public void stop() {
        super.stop();
        // Unregisters by the current name, so queued messages for this node are later dropped by
        // consume.
        if (flowIdNodeName2Node.size() > 0) {
            String flowId = this.getFlowId();
            String nodeName = this.getName();
            flowIdNodeName2Node.remove(flowId + ":" + nodeName);
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

     /**
      * Runs forever on the calling thread, handling one queued message at a time in queue order.
      */
     public static void consume() {
            while (true) {
                try {
                    // Blocks until executeHttp adds a message.
                    Tuple<String,Message> dataByQueue = queue.take();
                    String flowIdName = dataByQueue.getItem1();

                    Message message = dataByQueue.getItem2();
                    RuleEngineHttpInNode node = flowIdNodeName2Node.get(flowIdName);
                    // A message whose node was stopped or renamed after it was queued is
                    // discarded.
                    if (node == null) {
                        continue;
                    }

                    Message newMessage = node.processMessage(message);

                    // 消费通知
                    node.complete(newMessage);

                    // complete runs even when processing returned null. Forwarding happens only
                    // for a non-null result, which goes to every non-null node on every output
                    // wire.
                    if (newMessage != null) {
                        for(List<AbsNode> absNodes : node.getWires()){
                            for (AbsNode absNode :absNodes){
                                // 发送消息到节点
                                if(absNode!=null){
                                    absNode.onMessage(newMessage);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception, including one thrown while waiting in take, is logged and the
                    // loop keeps running.
                    LOGGER.error("http in节点消息处理异常", e);
                }
            }
     }

	/**
	 * Returns null when no started node matches flowId and nodeName. Otherwise it returns a map
	 * holding at most "statusCode", and sets response headers directly on the servlet response
	 * found in the context.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> executeHttp(HttpServletRequest httpServletRequest, String flowId, String nodeName, Object payload) {
        RuleEngineHttpInNode node = flowIdNodeName2Node.get(flowId + ":" + nodeName);
        if (node == null) {
            LOGGER.error("规则引擎没找到对应的节点，规则引擎id:{}, httpin节点名称:{}, payload:{}", flowId, nodeName, payload);
            return null;
        }

        // 初始化response结构数据
        Map<String, Object> result = new HashMap<>();

        // 1.初始化消息
        Message newMessage = null;
        // Map or List payloads are built as JSON; anything else, including null, is built as TEXT.
        if (payload instanceof Map || payload instanceof List) {
            newMessage = new Message(flowId, EnumDataType.JSON, payload, node.getRuntimeContext());
        } else{
            newMessage = new Message(flowId, EnumDataType.TEXT, payload, node.getRuntimeContext());
        }

        // 2.获取请求对象req
        Map<String, Object> req = getRequest(httpServletRequest,payload);
        // The payload type is set again here. An Integer payload is built as TEXT above and
        // becomes JSON here. A Boolean goes from TEXT to BOOLEAN. A String stays TEXT, and a Map
        // or List stays JSON.
        if(payload instanceof String){
            newMessage.setPayload(EnumDataType.TEXT,payload);
        } else if(payload instanceof Boolean){
            newMessage.setPayload(EnumDataType.BOOLEAN,payload);
        }
        else{
            newMessage.setPayload(EnumDataType.JSON,payload);
        }
        newMessage.setPropWithType("req", EnumDataType.JSON, req);

        // 3.发送消息到队列
        Tuple<String,Message> tuple = new Tuple<>(flowId+":"+nodeName, newMessage);
        // add returns at once on this unbounded queue. The flow runs later on the consumer thread,
        // so its downstream results are not awaited here.
        queue.add(tuple);

        // 4.获取响应消息
        Message responseNodeData = node.getResponseNodeData(newMessage);
        // The response is taken from the HttpResponse node applied directly to the incoming
        // message, not from the message after the flow has processed it.
        if(responseNodeData!=null){
            // Without a response object in the context, no headers are set and the result map
            // stays empty.
            HttpServletResponse response = (HttpServletResponse) BaseContextHandler.get("response");
            if(response!=null){
                Integer statusCode = (Integer)responseNodeData.getProp("statusCode");
                if(statusCode!=null){
                    result.put("statusCode",statusCode);
                }
                // 设置响应头
                Map<String, Object> headers = (Map<String, Object>) responseNodeData.getProp("headers");
                if (headers != null) {
                    for (Map.Entry<String, Object> entry : headers.entrySet()) {
                        // Each header value is written with toString, so a null value in the map
                        // throws here.
                        response.setHeader(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }

       // The response body is not part of this map.
       return result;
     }

    /**
     * Builds the "req" map with keys body, headers, query, params, cookies and files.
     */
    private static Map<String, Object> getRequest(HttpServletRequest httpServletRequest, Object payload) {
        Map<String, Object> req = new HashMap<>();

        // body
        req.put("body", payload);

        // headers
        Map<String,String> headers = new HashMap<>();
        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                // getHeader returns only the first value of a header that was sent more than once.
                headers.put(headerName, httpServletRequest.getHeader(headerName));
            }
        }
        req.put("headers", headers);

        // query
        Map<String, String[]> queryParams = httpServletRequest.getParameterMap();
        // The servlet parameter map holds String[] values and can include form fields as well as
        // query-string parameters.
        req.put("query", queryParams);

        // params
        Map<String,String> pathParams = new HashMap<>();
        // Always empty; path parameters are not extracted here.
        req.put("params", pathParams);

        // cookies
        Map<String,String> cookies = new HashMap<>();
        Cookie[] cookieArray = httpServletRequest.getCookies();
        if(cookieArray!=null){
            for(Cookie cookie : cookieArray){
                // When two cookies share a name, the later one in the array overwrites the
                // earlier.
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        req.put("cookies", cookies);

        // files
        req.put("files", new HashMap<>());
        return req;
    }

    /**
     * Returns null when the node has no wires or no HttpResponse node among them.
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
                    // If several HttpResponse nodes are wired, the last one found is used.
                    httpResponseNode = (RuleEngineHttpResponseNode) wireNode;
                }
            }
        }

        if (httpResponseNode == null) {
            return null;
        }

        // The response node processes the same message object that was queued for the consumer.
        return httpResponseNode.processMessage(message);
    }

    public static Map<String, RuleEngineHttpInNode> getFlowIdNodeName2Node() {
        // Returns the live static registry rather than a copy, so changes made by callers affect
        // request routing.
        return flowIdNodeName2Node;
    }

    public static RuleEngineHttpInNode getFlowIdNodeName2Node(String flowId,String nodeName) {
        String flowIdNodeName = flowId + ":" + nodeName;
        return flowIdNodeName2Node.get(flowIdNodeName);
    }

    public static Map<String, String> getFlowIdNodeId2Name() {
        return flowIdNodeId2Name;
    }

    public static String getFlowIdNodeId2Name(String flowId,String nodeId) {
        return flowIdNodeId2Name.get(flowId + ":" + nodeId);
    }

}
