/*
 * Holds a persisted rule-engine flow node record, and its service methods run the node types that
 * take input from outside a flow. The addXxxConsumer methods ask the task scheduler model to run
 * real-time jobs by method name on this same model, and those jobs land in the matching xxxConsume
 * methods, which hand off to static consume loops on the node classes. Inject nodes get their
 * messages from executeInject or executeInjectWithRedisLock, which queue a message that
 * injectConsume later drains. The remaining methods serve editor and debug screens: they read
 * model and service metadata, build parameter descriptors, run a model service through a generated
 * script, and expose in-memory node caches and while-loop counters.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.VarEnums;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.nodes.common.RuleEngineInjectNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineModelServiceNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.function.RuleEngineWhileNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineHttpInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineMqttInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineRabbitmqInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineStreamInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineWebsocketInNode;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.model.ServiceMeta;
import com.lanrilor.snest.engine.model.service.node.InParameterMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The model name here is the same string the addXxxConsumer methods pass to the task scheduler, so
 * scheduled jobs call back into this class's consume methods.
 */
@Model(name = "iiot_ruleengine_node", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "规则引擎流程节点", displayFormat = "{name}")
public class RuleEngineNode extends BaseModel<RuleEngineNode> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineNode.class);

    /**
     * Indexed so getWebSocketInPathList can select nodes by a list of enabled flow ids.
     */
    @Property(displayName = "节点所属规则引擎ID", dataType = DataType.STRING, length = 64, dbIndex = true)
    private String rule_engine_id;

    @Property(displayName = "节点当前版本ID", dataType = DataType.STRING, length = 64, dbIndex = true)
    @Validate.NotBlank
    private String current_version_id;

    @Property(displayName = "节点名称", dataType = DataType.STRING, length = 128)
    @Validate.NotBlank
    private String name;

    @Property(displayName = "节点组别", dataType = DataType.STRING, length = 128)
    private String group_id;

    /**
     * getWebSocketInPathList matches this against "node_type_websocket_in" to find websocket input
     * nodes.
     */
    @Property(displayName = "节点类型", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String type_id;

    @Property(displayName = "节点描述", dataType = DataType.STRING, length = 500)
    private String description;

    @Property(displayName = "节点是否启用", defaultValue = "1")
    private boolean is_active;

    @Property(displayName = "节点扩展信息", dataType = DataType.OBJECT)
    private Map<String, Object> extensions;

    /**
     * For websocket input nodes, getWebSocketInPathList reads the "path" key of this map.
     */
    @Property(displayName = "节点配置项", dataType = DataType.OBJECT, length = 20480)
    @Validate.NotBlank
    private Map<String, Object> settings;

    @Property(displayName = "节点输出连线", dataType = DataType.LIST, length = 4096)
    private List<List<String>> wires;

    /**
     * Asks the task scheduler for num real-time jobs, each calling httpInConsume with jobRank 1. A
     * negative num returns -1 and schedules nothing, zero schedules nothing and returns 0, and a
     * positive num is returned as given whatever the scheduler does with each call.
     */
    @MethodService(description = "添加消费者")
    public int addHttpInConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        } else {
            // The scheduler is looked up by model name through the meta registry of the calling
            // record set.
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (int i = 0; i < num; i++) {
                try {
                    // The third argument is a method name looked up on this model, so renaming
                    // httpInConsume would leave these jobs without a target.
                    CompletableFuture cb = task.call("realTimeTask", "iiot_ruleengine_node", "httpInConsume", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }});
                } catch (Exception e) {
                }
            }
            return num;
        }
    }

    /**
     * Must run inside an HTTP request: the servlet request and response come from the thread
     * context under the keys "request" and "response". The status is set to 200 before the node
     * runs, and the result is whatever RuleEngineHttpInNode.executeHttp returns for this flow id
     * and node name.
     */
    @MethodService(description = "执行http节点任务")
    public Object executeHttp(RecordSet rs, String ruleEngineId, String nodeName, Object payload) {
        LOGGER.info("规则引擎，httpin节点接收到消息，规则引擎id:{}, 节点名称:{}, payload:{}", ruleEngineId, nodeName, payload);

        HttpServletRequest httpServletRequest = BaseContextHandler.get("request");
        HttpServletResponse response = BaseContextHandler.get("response");
        response.setStatus(HttpServletResponse.SC_OK);
        Cookie cookie = new Cookie("cookieName", "cookieValue");
        response.addCookie(cookie);
        return RuleEngineHttpInNode.executeHttp(httpServletRequest, ruleEngineId, nodeName, payload);
    }

    /**
     * A blank ruleEngineId returns the whole name-to-node cache and ignores nodeName. Otherwise
     * only the entry for that flow and node name is returned.
     */
    @MethodService(description = "获取httpin节点名称缓存")
    public Object getHttpFlowIdNodeName2NodeCache(RecordSet rs, String ruleEngineId, String nodeName) {
        if (StringUtils.isBlank(ruleEngineId)) {
            return RuleEngineHttpInNode.getFlowIdNodeName2Node();
        }
        return RuleEngineHttpInNode.getFlowIdNodeName2Node(ruleEngineId, nodeName);
    }

    /**
     * Same lookup rule as the name cache: a blank ruleEngineId returns every flow's id-to-name
     * map, and nodeId is ignored in that case.
     */
    @MethodService(description = "获取httpin节点id转名称缓存")
    public Object getHttpFlowIdNodeId2NameCache(RecordSet rs, String ruleEngineId, String nodeId) {
        if (StringUtils.isBlank(ruleEngineId)) {
            return RuleEngineHttpInNode.getFlowIdNodeId2Name();
        }
        return RuleEngineHttpInNode.getFlowIdNodeId2Name(ruleEngineId, nodeId);
    }

    /**
     * Passes both values straight to the MQTT input node cache, with no blank check, unlike the
     * HTTP cache lookups above.
     */
    @MethodService(description = "获取httpin节点名称缓存")
    public Object getMqttInFlowIdTopicCache(RecordSet rs, String ruleEngineId, String topic) {
        return RuleEngineMqttInNode.getNodeCache(ruleEngineId, topic);
    }

    /**
     * Same scheduling contract as addHttpInConsumer, but the jobs target streamInConsume. A failed
     * scheduler call is logged and the loop goes on, so later jobs are still requested.
     */
    @MethodService(description = "添加StreamInNode消费者")
    public int addStreamInConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        } else {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (int i = 0; i < num; i++) {
                try {
                    CompletableFuture cb = task.call("realTimeTask", "iiot_ruleengine_node", "streamInConsume", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }});
                } catch (Exception e) {
                    LOGGER.error("addStreamInConsumer执行异常:", e);
                }
            }
            return num;
        }
    }

    /**
     * Same scheduling contract as addHttpInConsumer, with the jobs targeting mqttInConsume.
     */
    @MethodService(description = "添加消费者")
    public int addMqttInConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        } else {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (int i = 0; i < num; i++) {
                try {
                    CompletableFuture cb = task.call("realTimeTask", "iiot_ruleengine_node", "mqttInConsume", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }});
                } catch (Exception e) {
                }
            }
            return num;
        }
    }

    /**
     * Same scheduling contract as addStreamInConsumer, including logging each failed call, with
     * the jobs targeting rabbitInConsume.
     */
    @MethodService(description = "添加消费者")
    public int addRabbitInConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        } else {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (int i = 0; i < num; i++) {
                try {
                    CompletableFuture cb = task.call("realTimeTask", "iiot_ruleengine_node", "rabbitInConsume", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }});
                } catch (Exception e) {
                    LOGGER.error("addRabbitInConsumer执行异常:", e);
                }
            }
            return num;
        }
    }

    /**
     * Same scheduling contract as addHttpInConsumer, with the jobs targeting websocketInConsume.
     */
    @MethodService(description = "添加websocket消费者")
    public int addWebsocketInConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        } else {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (int i = 0; i < num; i++) {
                try {
                    CompletableFuture cb = task.call("realTimeTask", "iiot_ruleengine_node", "websocketInConsume", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }});
                } catch (Exception e) {
                }
            }
            return num;
        }
    }

    @MethodService(description = "执行mqtt节点任务")
    public void executeMqtt(RecordSet rs, String forwardId, String clientId, String topic, String msg, String subTopic) {
    }

    /**
     * Hands the channel id, request path and raw content to the websocket input node, which
     * matches the path against its own registrations.
     */
    @MethodService(description = "ws节点数据接收处理")
    public void wsReceive(RecordSet rs, String channelId, String path, String content) {
        RuleEngineWebsocketInNode.receive(channelId, path, content);
    }

    /**
     * Target of the jobs from addHttpInConsumer. Each job runs the static HTTP input consume
     * routine once, and any looping or blocking happens inside that routine.
     */
    public void httpInConsume(RecordSet rs) {
        RuleEngineHttpInNode.consume();
    }

    /**
     * Target of the jobs scheduled by addMqttInConsumer.
     */
    public void mqttInConsume(RecordSet rs) {
        RuleEngineMqttInNode.consume();
    }

    /**
     * Target of the jobs scheduled by addRabbitInConsumer.
     */
    public void rabbitInConsume(RecordSet rs) {
        RuleEngineRabbitmqInNode.consume();
    }

    /**
     * Target of the jobs scheduled by addWebsocketInConsumer.
     */
    public void websocketInConsume(RecordSet rs) {
        RuleEngineWebsocketInNode.consume();
    }

    /**
     * Target of the jobs scheduled by addStreamInConsumer.
     */
    public void streamInConsume(RecordSet rs) {
        RuleEngineStreamInNode.consume();
    }

    /**
     * Makes one inject message per time window across all replicas. Each replica computes the same
     * window start from the Redis server clock, so they all build the same lock key and only the
     * winner of tryGetLockV2 queues a message.
     */
    @MethodService(name = "executeInjectWithRedisLock", description = "抢锁执行inject节点任务")
    public void executeInjectWithRedisLock(RecordSet rs, Map<String, Object> args) {
        RecordSet redisRs = rs.getMeta().get("redis_utils");

        String ruleEngineId = MapUtils.getString(args, "rule_engine_id");
        String ruleEngineCurrentVersionId = MapUtils.getString(args, "rule_engine_current_version_id");
        String ruleEngineNodeId = MapUtils.getString(args, "rule_engine_node_id");

        // The args map must contain windowSeconds: getLong returns a Long, and unboxing a missing
        // value throws a NullPointerException.
        long windowSeconds = MapUtils.getLong(args, "windowSeconds");
        long redisTimeSeconds = (long) redisRs.call("getRedisTimeSeconds");
        // Integer division rounds down to the window boundary. For example, windowSeconds 10 and a
        // Redis time of 1234567 give 1234560, so every call within that ten-second span shares the
        // key suffix ":window:1234560". A window of zero or less uses the exact second instead.
        long windowStart = windowSeconds > 0 ? redisTimeSeconds / windowSeconds * windowSeconds : redisTimeSeconds;
        String taskLockKey = String.format("iiot:ruleengine:msg_inject_lock:%s:%s", ruleEngineId, ruleEngineNodeId) + ":window:" + windowStart;

        // The TTL is in milliseconds and outlasts the window by 500 ms, so a 10-second window
        // holds the lock for 10500 ms and a late replica in the same window still finds it taken.
        // A zero window gives a 500 ms lock.
        long taskLockTtl = windowSeconds * 1000 + 500;

        //分布式抢锁
        boolean isLock = (boolean) redisRs.call("tryGetLockV2", taskLockKey, taskLockTtl);
        // Losing replicas return quietly, because another replica already produced the message for
        // this window.
        if (!isLock) {
            return;
        }

        // The lookup runs only after the lock is won. A null instance means this flow version is
        // not published on this replica, and the call fails with RuleEngineException while still
        // holding the lock for the window.
        RuleEngineInjectNode injectNode = RuleEngineInjectNode.getInstanceByFlowAndNode(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
        if (injectNode == null) {
            throw new RuleEngineException(String.format("规则引擎【%s】版本【%s】未发布", ruleEngineId, ruleEngineCurrentVersionId));
        }

        Message message = injectNode.makeMessage();
        // The message is only queued here. The flow continues when injectConsume drains the queue
        // for this flow, version and node.
        RuleEngineInjectNode.addMessage(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId, message);
        LOGGER.info("规则引擎-->规则引擎【{}】版本【{}】由副本【{}】获得锁【{}】生成消息: {}", ruleEngineId, ruleEngineCurrentVersionId, RuleEngineConstant.CURRENT_REPLICA_NAME, taskLockKey, message.format());
    }

    /**
     * Same message creation as executeInjectWithRedisLock but with no lock or window, so every
     * call queues a message on the replica that receives it.
     */
    @MethodService(name = "executeInject", description = "执行inject节点任务")
    public void executeInject(RecordSet rs, Map<String, Object> args) {
        String ruleEngineId = MapUtils.getString(args, "rule_engine_id");
        String ruleEngineCurrentVersionId = MapUtils.getString(args, "rule_engine_current_version_id");
        String ruleEngineNodeId = MapUtils.getString(args, "rule_engine_node_id");

        RuleEngineInjectNode injectNode = RuleEngineInjectNode.getInstanceByFlowAndNode(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
        if (injectNode == null) {
            throw new RuleEngineException(String.format("规则引擎【%s】版本【%s】未发布", ruleEngineId, ruleEngineCurrentVersionId));
        }

        Message message = injectNode.makeMessage();
        RuleEngineInjectNode.addMessage(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId, message);
        LOGGER.info("规则引擎-->规则引擎【{}】版本【{}】由副本【{}】触发生成消息: {}", ruleEngineId, ruleEngineCurrentVersionId, RuleEngineConstant.CURRENT_REPLICA_NAME, message.format());
    }

    /**
     * Same scheduling contract as addHttpInConsumer, with the jobs targeting injectConsume, which
     * drains the queue filled by executeInject and executeInjectWithRedisLock.
     */
    @MethodService(description = "添加InjectNode消费者")
    public int addInjectConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        } else {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (int i = 0; i < num; i++) {
                try {
                    CompletableFuture cb = task.call("realTimeTask", "iiot_ruleengine_node", "injectConsume", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }});
                } catch (Exception e) {
                }
            }
            return num;
        }
    }

    @MethodService(name = "injectConsume", description = "注入节点队列消费")
    public void injectConsume(RecordSet rs) {
        RuleEngineInjectNode.consume();
    }


    /**
     * Straight pass-through of the filter, paging and ordering arguments to the meta_model search.
     */
    @MethodService(description = "获取模型列表")
    public List<Map<String, Object>> getModelList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        return rs.getMeta().get("meta_model").search(filter, properties, limit, offset, order);
    }

    /**
     * Counts with the same filter semantics as getModelList, so the two can back one paged list.
     */
    @MethodService(description = "获取模型数量")
    public Long getModelCount(RecordSet rs, Filter filter) {
        return rs.getMeta().get("meta_model").count(filter);
    }

    /**
     * Same pass-through pattern as getModelList, against the model-service metadata.
     */
    @MethodService(description = "获取模型服务列表")
    public List<Map<String, Object>> getModelServiceList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        return rs.getMeta().get("meta_model_service").search(filter, properties, limit, offset, order);
    }

    /**
     * Gathers the websocket paths declared by nodes of enabled low-code flows in two queries:
     * first the flow ids, then the websocket input nodes of those flows. Each query is capped at
     * 100000 rows, and an empty result at either stage returns an empty list.
     */
    @MethodService(description = "获取websocketin节点的全部路径")
    public List<String> getWebSocketInPathList(RecordSet rs) {
        Filter filterRule = Filter.equal("is_enable", true);
        filterRule.and(Filter.equal("mode", EnumRuleEngineMode.LOW_CODE.getCode()));
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(filterRule, Arrays.asList("*"), 100000, 0, null);
        if (CollectionUtils.isEmpty(ruleEngineList)) {
            return new ArrayList<>();
        }

        List<String> ruleEngineIds = ruleEngineList.stream().map(ruleEngine -> MapUtils.getString(ruleEngine, "id")).collect(Collectors.toList());

        Filter filterWebsocketIn = Filter.in("rule_engine_id", ruleEngineIds);
        filterWebsocketIn.and(Filter.equal("type_id", "node_type_websocket_in"));
        // This search runs on the node model itself, the record set passed in.
        List<Map<String, Object>> websocketInList = rs.search(filterWebsocketIn, Arrays.asList("*"), 100000, 0, null);
        if (CollectionUtils.isEmpty(websocketInList)) {
            return new ArrayList<>();
        }

        // The set drops duplicates when several nodes share a path, so the returned list has no
        // fixed order.
        Set<String> pathList = new HashSet<>();
        for (Map<String, Object> websocketIn : websocketInList) {
            Map<String, Object> settings = MapUtils.getMap(websocketIn, "settings");
            if (settings != null) {
                pathList.add(MapUtils.getString(settings, "path"));
            }
        }
        return new ArrayList<>(pathList);
    }

    /**
     * Builds one descriptor map per service parameter (name, type, dataType, defaultValue,
     * javaType, description and, for declared parameters, isRequired) and prepends a synthetic
     * "_ids_" entry. An unknown model or service raises AppException.
     */
    @MethodService(description = "获取模型服务")
    public List<Map<String, Object>> getModeServiceInParamList(RecordSet rs, String model, String service) {
        ModelMeta modelMeta = rs.getMeta().get(model).getModel();
        if (modelMeta == null) {
            throw new AppException("模型【" + model + "】不存在");
        }
        ServiceMeta serviceByModel = modelMeta.getService(service);
        if (serviceByModel == null) {
            throw new AppException("模型【" + model + "】不存在服务【" + service + "】");
        }
        serviceByModel.getHttpParameterNames();

        InParameterMeta metaInParam = serviceByModel.getInParamMeta();
        Collection<BaseMeta> baseMetas = metaInParam.listCompositions();

        // Declared input-parameter metadata keyed by column name. Parameters missing here are
        // filled in below from the Java method signature.
        Map<String, Map<String, Object>> name2Map = new HashMap<>();

        for (BaseMeta baseMeta : baseMetas) {
            // The cast assumes every composition of the input-parameter meta is a PropertyMeta.
            PropertyMeta propertyMeta = (PropertyMeta) baseMeta;

            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("name", propertyMeta.getColumnName());

            String type = getColumnType(propertyMeta.getDataType());
            resultItem.put("type", type);
            resultItem.put("dataType", propertyMeta.getDataType());
            resultItem.put("defaultValue", propertyMeta.getDefaultValue());
            resultItem.put("javaType", propertyMeta.getJavaType());
            resultItem.put("description", propertyMeta.getDescription());

            Boolean isRequired = propertyMeta.isRequired();
            // A null required flag is reported as false, so callers always see a Boolean.
            if (isRequired == null) {
                isRequired = false;
            }
            resultItem.put("isRequired", isRequired);

            name2Map.put(propertyMeta.getColumnName(), resultItem);
        }

        List<Map<String, Object>> result = new ArrayList<>();
        // Names come in method-parameter order, so index i pairs a name with the i-th Java
        // parameter type. Names past the end of the signature are marked "unknown".
        List<String> nameList = RuleEngineModelServiceNode.getModelServiceParams(serviceByModel);
        Class<?>[] parameterTypes = serviceByModel.getMethodMeta().getMethod().getParameterTypes();
        for (int i = 0; i < nameList.size(); i++) {
            String name = nameList.get(i);
            Map<String, Object> map = name2Map.get(name);

            if (map == null) {
                map = new HashMap<>();
                map.put("name", name);

                if (parameterTypes.length > i) {
                    Class<?> parameterType = parameterTypes[i];
                    String type = getColumnType(parameterType.getSimpleName());
                    map.put("type", type);
                    map.put("dataType", parameterType.getSimpleName());
                    map.put("defaultValue", "");
                    map.put("javaType", parameterType.getName());
                    map.put("description", "");
                } else {
                    map.put("type", "unknown");
                    map.put("dataType", "unknown");
                    map.put("defaultValue", "");
                    map.put("javaType", "unknown");
                    map.put("description", "未知，该模型服务的SDK版本过低，没法自动获取参数类型");
                }
            }

            // A first parameter whose type is RecordSet is the record-set context argument, like
            // the rs parameter on this class's methods, so it is left out of the list. At any
            // other position a RecordSet parameter is kept.
            if (i != 0 || !"com.lanrilor.snest.engine.data.RecordSet".equals(map.get("javaType"))) {
                result.add(map);
            }
        }
        Map<String, Object> idsMap = new HashMap<>();
        idsMap.put("name", "_ids_");
        idsMap.put("type", "String");
        idsMap.put("dataType", "List");
        idsMap.put("defaultValue", "[]");
        idsMap.put("javaType", "List");
        idsMap.put("description", "模型服务调用时browse的参数,数组，非必填，但是update和delete方法时必填");

        // "_ids_" always comes first. It is not a real method parameter: modelServiceDebug uses it
        // to decide whether to browse records before the call.
        result.add(0, idsMap);
        return result;
    }

    /**
     * Runs a model service for debugging. It builds parameter descriptors the same way
     * getModeServiceInParamList does, then writes a script whose arguments are placeholders and
     * passes it, with a placeholder-to-value map, to the script processor's execScript. The result
     * is whatever the script returns.
     */
    @MethodService(description = "获取模型服务")
    public Object modelServiceDebug(RecordSet rs, String model, String service, Map<String, Object> params) {
        ModelMeta modelMeta = rs.getMeta().get(model).getModel();
        if (modelMeta == null) {
            throw new AppException("模型【" + model + "】不存在");
        }
        ServiceMeta serviceByModel = modelMeta.getService(service);
        if (serviceByModel == null) {
            throw new AppException("模型【" + model + "】不存在服务【" + service + "】");
        }
        serviceByModel.getHttpParameterNames();

        InParameterMeta metaInParam = serviceByModel.getInParamMeta();
        Collection<BaseMeta> baseMetas = metaInParam.listCompositions();
        List<String> nameList = RuleEngineModelServiceNode.getModelServiceParams(serviceByModel);


        Map<String, Map<String, Object>> name2Map = new HashMap<>();

        for (BaseMeta baseMeta : baseMetas) {
            PropertyMeta propertyMeta = (PropertyMeta) baseMeta;

            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("name", propertyMeta.getColumnName());

            String type = getColumnType(propertyMeta.getDataType());
            resultItem.put("type", type);
            resultItem.put("dataType", propertyMeta.getDataType());
            resultItem.put("defaultValue", propertyMeta.getDefaultValue());
            resultItem.put("javaType", propertyMeta.getJavaType());
            resultItem.put("description", propertyMeta.getDescription());

            Boolean isRequired = propertyMeta.isRequired();
            if (isRequired == null) {
                isRequired = false;
            }
            resultItem.put("isRequired", isRequired);

            name2Map.put(propertyMeta.getColumnName(), resultItem);
        }

        StringBuilder groovyStr = new StringBuilder();
        groovyStr.append("iiot.rs.getMeta().get($model$)");

        // The browse step is added only when params contains "_ids_". For a service with
        // parameters a and b this gives
        // iiot.rs.getMeta().get($model$).browse($ids$).call($service$,$params_a$,$params_b$); and
        // without ids the browse part is left out.
        Object _ids_ = params.get("_ids_");
        if (_ids_ != null) {
            groovyStr.append(".browse($ids$)");
        }

        groovyStr.append(".call($service$");
        Map<String, Object> groovyParams = new HashMap<>();

        Class<?>[] parameterTypes = serviceByModel.getMethodMeta().getMethod().getParameterTypes();
        for (int i = 0; i < nameList.size(); i++) {
            String name = nameList.get(i);
            Map<String, Object> map = name2Map.get(name);

            if (map == null) {
                map = new HashMap<>();
                map.put("name", name);

                if (parameterTypes.length > i) {
                    Class<?> parameterType = parameterTypes[i];
                    String type = getColumnType(parameterType.getSimpleName());
                    map.put("type", type);
                    map.put("dataType", parameterType.getSimpleName());
                    map.put("defaultValue", "");
                    map.put("javaType", parameterType.getName());
                    map.put("description", "");
                } else {
                    map.put("type", "unknown");
                    map.put("dataType", "unknown");
                    map.put("defaultValue", "");
                    map.put("javaType", "unknown");
                    map.put("description", "未知，该模型服务的SDK版本过低，没法自动获取参数类型");
                }
            }

            // Uses the same skip rule as the descriptor list, so the placeholders line up with the
            // parameters the editor showed. A skipped RecordSet first argument gets no
            // placeholder.
            if (i != 0 || !"com.lanrilor.snest.engine.data.RecordSet".equals(map.get("javaType"))) {
                groovyStr.append(",$params_" + name + "$");
                Object valueByParams = params.get(name);
                // Raw values from params are converted to the parameter's Java type before
                // binding. A name that params lacks passes null into transformType.
                Object valueWithType = RuleEngineModelServiceNode.transformType(valueByParams, map.get("javaType").toString());
                groovyParams.put("$params_" + name + "$", valueWithType);
            }
        }

        groovyStr.append(");");
        groovyParams.put("$model$", model);
        groovyParams.put("$service$", service);
        // $ids$ is bound even when null, which has no effect when no browse step was added.
        groovyParams.put("$ids$", _ids_);

        return rs.getMeta().get("iiot_program_script_processor").call("execScript", groovyStr.toString(), groovyParams);
    }

    /**
     * Turns a type name into the editor's input kind: the exact strings "Map" and "List" become
     * "Json" and anything else becomes "String". It gets both property data types and simple class
     * names, so a name such as "HashMap" maps to "String".
     */
    private String getColumnType(String javaType) {
        if ("Map".equals(javaType) || "List".equals(javaType)) {
            return "Json";
        } else {
            return "String";
        }
    }

    /**
     * Adds one "variable operations" group, built from VarEnums, to the end of the program
     * quick-add list. Its index is the list size plus one, so after three entries it gets index 4.
     * The list returned by searchEasyList must be mutable for the add to work.
     */
    @MethodService(description = "函数节点快速添加列表")
    public List<Map<String, Object>> searchEasyList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        RecordSet programRs = rs.getMeta().get("iiot_program_user_program");
        List<Map<String, Object>> easyMapList = programRs.call("searchEasyList", filter, properties, limit, offset, order);

        List<Map<String, Object>> controllerList = VarEnums.getVarList();
        Map<String, Object> varController = new HashMap<>();
        varController.put("id", "var_operator");
        varController.put("label", "变量操作");
        varController.put("path", "iiot");
        varController.put("children", controllerList);
        varController.put("index", easyMapList.size() + 1);
        easyMapList.add(varController);

        return easyMapList;
    }

    /**
     * A blank id returns the shared static counter map itself, not a copy, so callers see live
     * values. Otherwise a new single-entry map is returned, whose value is null when that flow has
     * no while-loop counters.
     */
    @MethodService(description = "获取While循环节点实例的执行次数")
    public Map<String, Map<String, Map<String, Long>>> searchWhileExecuteTimes(RecordSet rs, String ruleEngineId) {
        if (StringUtils.isBlank(ruleEngineId)) {
            return RuleEngineWhileNode.FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP;
        }

        Map<String, Map<String, Map<String, Long>>> flowId2NodeId2InstId2TimesMap = new HashMap<>();
        Map<String, Map<String, Long>> nodeId2InstId2TimesMap = RuleEngineWhileNode.FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP.get(ruleEngineId);
        flowId2NodeId2InstId2TimesMap.put(ruleEngineId, nodeId2InstId2TimesMap);
        return flowId2NodeId2InstId2TimesMap;
    }
}
