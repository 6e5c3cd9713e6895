/*
 * Registers the business model iiot_ruleengine_node, whose properties store one rule-engine flow
 * node: its flow and version ids, name, type, settings, extensions and output wires. Its service
 * methods do three things. The add*Consumer methods submit a number of realTimeTask jobs to the
 * iiot_task_scheduler model, each naming a consume method on this same model. Those consume
 * methods (httpInConsume, streamInConsume and the rest) delegate to the static consume() of the
 * matching node class. The remaining methods pass incoming HTTP, websocket and inject data to
 * those node classes, or return their lookup caches.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.nodes.common.RuleEngineInjectNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineHttpInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineMqttInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineRabbitmqInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineStreamInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineWebsocketInNode;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iiot_ruleengine_node
 *
 */
@SDK.Model(name = "iiot_ruleengine_node", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "规则引擎流程节点", displayFormat = "{name}")
public class RuleEngineNode extends Model {



    /**
     * Single class-wide logger, shared by every service method and used only by executeHttp and
     * the two consumer methods that log failures.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNode.class);
    //维护字段
    //规则引擎ID
    static Property rule_engine_id = Property.String().length(64).isRequired().displayName("规则引擎ID").isDbIndex();
    //节点当前版本ID
    static Property current_version_id = Property.String().length(64).isRequired().displayName("节点当前版本ID").isDbIndex();
    //节点名称
    static Property name = Property.String().length(128).isRequired().displayName("节点名称");
    //组ID
    static Property group_id = Property.String().length(128).displayName("组id");
    //节点类型
    static Property type_id = Property.String().length(64).isRequired().displayName("节点类型");
    //节点描述
    static Property description = Property.String().length(500).displayName("节点描述");
    //节点是否启用
    static Property is_active = Property.Boolean().isRequired().displayName("节点是否启用").defaultValue(true);
    //节点扩展信息
    static Property extensions = Property.Text().displayName("节点扩展信息");
    //节点配置项
    static Property settings = Property.Text().isRequired().displayName("节点配置项");
    //节点输出连线
    static Property wires = Property.List(List.class).length(4096).displayName("节点输出连线");

    /**
     * 添加消费者
     * @param num 消费数量
     */
    @SDK.MethodService(description = "添加消费者")
    public int addHttpInConsumer(RecordSet rs, int num) {
        // A negative num is rejected with -1 and nothing is submitted; num of 0 skips the loop and
        // returns 0.
        if (num < 0) {
            return -1;
        }
        // The scheduler model is reached through the record set's metadata and reused for every
        // submission in the loop.
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        // One scheduler task is submitted per iteration, so num of 3 requests three separate
        // httpInConsume jobs.
        for (int i = 0; i < num; i++) {
            try {
                // realTimeTask receives the target model name, the method name on that model and
                // an option map; since the model named is this one, the scheduled job runs
                // httpInConsume below.
                CompletableFuture future =
                        (CompletableFuture) task.call(
                                "realTimeTask",
                                new Object[]{
                                        "iiot_ruleengine_node",
                                        "httpInConsume",
                                        new HashMap<String, Object>() {
                                            {
                                                // The option map passed to the scheduler, the same
                                                // jobRank entry every add*Consumer method in this
                                                // model sends.
                                                put("jobRank", 1);
                                            }
                                        }
                                });
            } catch (Exception e) {
            }
        }
        // The return value is the requested count num, not a count taken from the scheduler's
        // responses.
        return num;
    }

    @SDK.MethodService(description = "执行http节点任务")
    public Object executeHttp(RecordSet rs, String ruleEngineId, String nodeName, Object payload) {
        // Logs the flow id, node name and payload before any processing, so each call leaves a
        // trace even if delegation fails.
        LOGGER.info("规则引擎，httpin节点接收到消息，规则引擎id:{}, 节点名称:{}, payload:{}", ruleEngineId, nodeName,payload);
        Map<String,Object> resultByHttpIn = null;
        // Request and response are read from BaseContextHandler under the keys "request" and
        // "response"; if no response is stored there, the setStatus call below throws a
        // NullPointerException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        HttpServletResponse response = (HttpServletResponse) BaseContextHandler.get("response");
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        Cookie cookie = new Cookie("cookieName", "cookieValue");
        response.addCookie(cookie);
        // The HTTP-in node class does the work with the servlet request and the two ids; its map
        // is returned unchanged as this service's result.
        resultByHttpIn = RuleEngineHttpInNode.executeHttp(httpServletRequest,ruleEngineId,nodeName,payload);
        return resultByHttpIn;
    }

    @SDK.MethodService(description = "获取httpin节点名称缓存")
    public Object getHttpFlowIdNodeName2NodeCache(RecordSet rs, String ruleEngineId, String nodeName) {
        // StringUtils.isBlank treats null, empty and whitespace-only ids alike, and each such call
        // returns the whole name-to-node cache instead of one entry.
        if(StringUtils.isBlank(ruleEngineId)){
            return RuleEngineHttpInNode.getFlowIdNodeName2Node();
        }
        // With a flow id present, the lookup is keyed by that flow id plus nodeName, and nodeName
        // itself is not checked for blankness.
        return RuleEngineHttpInNode.getFlowIdNodeName2Node(ruleEngineId,nodeName);
    }

    @SDK.MethodService(description = "获取httpin节点id转名称缓存")
    public Object getHttpFlowIdNodeId2NameCache(RecordSet rs, String ruleEngineId, String nodeId) {
        // Same rule as the name cache: a blank flow id returns the full id-to-name cache,
        // otherwise a single lookup by flow id and nodeId.
        if(StringUtils.isBlank(ruleEngineId)){
            return RuleEngineHttpInNode.getFlowIdNodeId2Name();
        }
        return RuleEngineHttpInNode.getFlowIdNodeId2Name(ruleEngineId,nodeId);
    }

    @SDK.MethodService(description = "获取httpin节点名称缓存")
    public Object getMqttInFlowIdTopicCache(RecordSet rs, String ruleEngineId, String topic) {

        // Both arguments go straight to the MQTT-in node cache, with no blank check, so a null
        // ruleEngineId reaches the lookup as is.
        return RuleEngineMqttInNode.getNodeCache(ruleEngineId,topic);
    }

    /**
     * 添加StreamInNode消费者
     * @param num 消费数量
     */
    @SDK.MethodService(description = "添加StreamInNode消费者")
    public int addStreamInConsumer(RecordSet rs, int num) {
        // Same negative-count rule as addHttpInConsumer: -1 for negative num, 0 submissions for
        // zero.
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // Each job names streamInConsume on this model as the method the scheduler should
                // run.
                CompletableFuture future =
                        (CompletableFuture) task.call(
                                "realTimeTask",
                                new Object[]{
                                        "iiot_ruleengine_node",
                                        "streamInConsume",
                                        new HashMap<String, Object>() {
                                            {
                                                put("jobRank", 1);
                                            }
                                        }
                                });
            } catch (Exception e) {
                // A failed submission is logged with its stack trace and the loop moves on to the
                // next iteration.
                LOGGER.error("addStreamInConsumer执行异常:",e);
            }
        }
        return num;
    }

    /**
     * 添加消费者
     * @param num 消费数量
     */
    @SDK.MethodService(description = "添加消费者")
    public int addMqttInConsumer(RecordSet rs, int num) {
        // Negative num returns -1 before the scheduler is looked up.
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // Each job targets mqttInConsume on this model.
                CompletableFuture future =
                        (CompletableFuture) task.call(
                                "realTimeTask",
                                new Object[]{
                                        "iiot_ruleengine_node",
                                        "mqttInConsume",
                                        new HashMap<String, Object>() {
                                            {
                                                put("jobRank", 1);
                                            }
                                        }
                                });
            } catch (Exception e) {
            }
        }
        return num;
    }

    /**
     * 添加消费者
     * @param num 消费数量
     */
    @SDK.MethodService(description = "添加消费者")
    public int addRabbitInConsumer(RecordSet rs, int num) {
        // Negative num returns -1; otherwise num jobs are requested.
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // Each job targets rabbitInConsume on this model.
                CompletableFuture future =
                        (CompletableFuture) task.call(
                                "realTimeTask",
                                new Object[]{
                                        "iiot_ruleengine_node",
                                        "rabbitInConsume",
                                        new HashMap<String, Object>() {
                                            {
                                                put("jobRank", 1);
                                            }
                                        }
                                });
            } catch (Exception e) {
                // Each failed submission is logged separately with its exception and the loop
                // continues.
                LOGGER.error("addRabbitInConsumer执行异常:",e);
            }
        }
        return num;
    }

    /**
     * 添加websocket消费者
     * @param num 消费数量
     */
    @SDK.MethodService(description = "添加websocket消费者")
    public int addWebsocketInConsumer(RecordSet rs, int num) {
        // Negative num returns -1; otherwise num jobs are requested.
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // Each job targets websocketInConsume on this model.
                CompletableFuture future =
                        (CompletableFuture) task.call(
                                "realTimeTask",
                                new Object[]{
                                        "iiot_ruleengine_node",
                                        "websocketInConsume",
                                        new HashMap<String, Object>() {
                                            {
                                                put("jobRank", 1);
                                            }
                                        }
                                });
            } catch (Exception e) {
            }
        }
        return num;
    }


    @SDK.MethodService(description = "执行mqtt节点任务")
    public void executeMqtt(RecordSet rs, String forwardId, String clientId, String topic,String msg, String subTopic) {
    }


    @SDK.MethodService(description = "ws节点数据接收处理")
    public void wsReceive(RecordSet rs, String channelId, String path, String content) {
        // Channel id, path and content are handed to the websocket-in node class; the record set
        // is not used.
        RuleEngineWebsocketInNode.receive(channelId, path, content);
    }

    /**
     * Job body for tasks from addHttpInConsumer, reached through the method name string those
     * tasks carry rather than through a service annotation.
     */
    public void httpInConsume(RecordSet rs) {
        RuleEngineHttpInNode.consume();
    }

    /**
     * Job body for tasks from addMqttInConsumer.
     */
    public void mqttInConsume(RecordSet rs) {
        RuleEngineMqttInNode.consume();
    }

    /**
     * Job body for tasks from addRabbitInConsumer.
     */
    public void rabbitInConsume(RecordSet rs) {
        RuleEngineRabbitmqInNode.consume();
    }
    /**
     * Job body for tasks from addWebsocketInConsumer.
     */
    public void websocketInConsume(RecordSet rs) {
        RuleEngineWebsocketInNode.consume();
    }

    /**
     * Job body for tasks from addStreamInConsumer.
     */
    public void streamInConsume(RecordSet rs) {
        RuleEngineStreamInNode.consume();
    }

    @SDK.MethodService(name = "executeInject",description = "执行inject节点任务")
    public void executeInject(RecordSet rs, Map<String, Object> args){
        // MapUtils.getString yields null for a missing key or a null args map, so absent ids reach
        // the instance lookup as null.
        String ruleEngineId = MapUtils.getString(args, "rule_engine_id");
        String ruleEngineCurrentVersionId = MapUtils.getString(args, "rule_engine_current_version_id");
        String ruleEngineNodeId = MapUtils.getString(args, "rule_engine_node_id");
        // The inject node instance is found by the flow id, version id and node id together, so
        // all three must match a registered instance.
        RuleEngineInjectNode injectNode = RuleEngineInjectNode.getInstanceByFlowAndNode(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
        // A null instance means no inject node is registered for that flow and version, and the
        // call fails with a RuleEngineException that reports the version as unpublished.
        if(injectNode == null){
            throw new RuleEngineException(String.format(
                    "规则引擎【%s】版本【%s】未发布", ruleEngineId, ruleEngineCurrentVersionId
            ));
        }
        // The node builds the message itself, and it is queued under the same three ids used for
        // the lookup so it stays tied to that flow version and node.
        Message message = injectNode.makeMessage();
        RuleEngineInjectNode.addMessage(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId, message);

    }

    /**
     * 添加InjectNode消费者
     * @param num 消费数量
     */
    @SDK.MethodService(description = "添加InjectNode消费者")
    public int addInjectConsumer(RecordSet rs, int num) {
        // Negative num returns -1; otherwise num jobs naming injectConsume are requested.
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // Each job targets injectConsume, the consumer paired with the messages that
                // executeInject adds.
                CompletableFuture future =
                        (CompletableFuture) task.call(
                                "realTimeTask",
                                new Object[]{
                                        "iiot_ruleengine_node",
                                        "injectConsume",
                                        new HashMap<String, Object>() {
                                            {
                                                put("jobRank", 1);
                                            }
                                        }
                                });
            } catch (Exception e) {
            }
        }
        return num;
    }
    /**
     * Job body for tasks from addInjectConsumer; unlike the other consume methods it is also
     * exposed as a named service.
     */
    @SDK.MethodService(name = "injectConsume",description = "注入节点队列消费")
    public void injectConsume(RecordSet rs){
        RuleEngineInjectNode.consume();
    }

}
