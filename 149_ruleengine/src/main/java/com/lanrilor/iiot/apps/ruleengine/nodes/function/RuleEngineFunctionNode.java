/*
 * Runs script text at three points of a node's life: the initialize script when the node starts,
 * the func script for each message, and the finalize script when it stops. Each script is handed
 * to the script processor that the engine Meta returns for iiot_program_script_processor. The func
 * script gets a clone of the message, a runtime context and four helper objects. These helpers
 * read and write shared variables scoped globally, per flow, per tenant and per execution
 * instance. Two static maps shared by all instances record which flow version each flow/node pair
 * last started and which node object serves that version. start must register a node before
 * processMessage or stop can find it there.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dto.FunctionLib;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.exception.AppException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 函数节点，脚本中可使用的变量如下：
 * <pre>{@code
 * msg                          // 当前消息
 * context                      // 运行时上下文
 * flow.set("key", "value");    // 保存到流的共享变量中
 * var value = flow.get("key"); // 从流的共享变量中读取
 * global.set("key", "value");  // 保存到全局共享变量中
 * var value = global.get("key"); // 从全局共享变量中读取
 * env.set / env.get            // 租户级共享变量
 * inst.set / inst.get          // 执行实例级共享变量
 * return msg;                  // 返回处理后的消息
 * }</pre>
 */
public class RuleEngineFunctionNode extends AbsNode {
    /**
     * log日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRangeNode.class);
    /**
     * 节点停止时执行的逻辑
     */
    private String finalize;
    /**
     * 节点处理消息时执行的逻辑
     */
    private String func;
    /**
     * 节点初始化时执行的逻辑
     */
    private String initialize;
    /**
     * 函数中使用的库
     */
    private List<FunctionLib> libs;
    /**
     * Read from the noerr setting; getIntValue yields 0 when the key is missing or its value
     * cannot be read as a number.
     */
    private int noerr;
    /**
     * 输出个数
     */
    private int outputs;
    /**
     * 超时时间
     */
    private int timeout;

    /**
     * Exposed to the func script as global; keys go straight to the context's global store with no
     * flow, tenant or instance scoping.
     */
    static class GlobalSharedVar {
        private final RuntimeContext context;

        public GlobalSharedVar(RuntimeContext context) {
            this.context = context;
        }

        public void set(String key, Object value) {
            this.context.setGlobalSharedVar(key, value);
        }

        /**
         * Tries to read the stored value's toString as a JSON object and returns a Map on success.
         * Any failure returns the raw stored value, for example a stored 42 comes back as 42 while
         * a stored {"a":1} comes back as a Map. A missing key gives null, whose toString throws
         * inside the try, so null is returned.
         */
        public Object get(String key) {
            Object strValue = this.context.getGlobalSharedVar(key);
            try {
                return RuleEngineConstant.OBJECT_MAPPER.readValue(strValue.toString(),
                        new TypeReference<Map<String, Object>>() {
                        });
            } catch (Exception e) {
                return strValue;
            }
        }
    }

    /**
     * Exposed as flow; scopes variables by the id of the flow held in the context, so every node
     * of that flow sees the same keys.
     */
    static class FlowSharedVar {
        private final RuntimeContext context;

        public FlowSharedVar(RuntimeContext context) {
            this.context = context;
        }

        /**
         * The context and its flow are checked before use, and either being absent raises
         * RuleEngineException instead of a bare NullPointerException.
         */
        public void set(String key, Object value) {
            if (this.context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Flow flow = context.getFlow();
            if (flow == null) {
                throw new RuleEngineException("RuntimeContext.Flow实例为空");
            }
            String flowId = flow.getId();
            this.context.setFlowSharedVar(flowId, key, value);
        }

        /**
         * Resolves the flow id the same way set does, then decodes the value like
         * GlobalSharedVar.get: a JSON-object string becomes a Map, anything else or a missing key
         * comes back as stored.
         */
        public Object get(String key) {
            if (this.context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Flow flow = this.context.getFlow();
            if (flow == null) {
                throw new RuleEngineException("RuntimeContext.Flow实例为空");
            }
            String flowId = flow.getId();
            Object strValue = this.context.getFlowSharedVar(flowId, key);
            try {
                return RuleEngineConstant.OBJECT_MAPPER.readValue(strValue.toString(),
                        new TypeReference<Map<String, Object>>() {
                        });
            } catch (Exception e) {
                return strValue;
            }
        }
    }

    /**
     * Exposed as env; scopes variables by the flow's tenant id, so flows of the same tenant share
     * them.
     */
    static class EnvSharedVar {
        private final RuntimeContext context;

        public EnvSharedVar(RuntimeContext context) {
            this.context = context;
        }

        public void set(String key, Object value) {
            if (this.context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Flow flow = context.getFlow();
            if (flow == null) {
                throw new RuleEngineException("RuntimeContext.Flow实例为空");
            }
            // A blank tenant id is rejected before writing, so no value is ever stored under an
            // empty tenant scope; get applies the same check.
            String tenantId = flow.getTenantId();
            if (StringUtils.isBlank(tenantId)) {
                throw new RuleEngineException("租户ID为空");
            }
            this.context.setEnvSharedVar(tenantId, key, value);
        }

        public Object get(String key) {
            if (this.context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Flow flow = this.context.getFlow();
            if (flow == null) {
                throw new RuleEngineException("RuntimeContext.Flow实例为空");
            }
            String tenantId = flow.getTenantId();
            if (StringUtils.isBlank(tenantId)) {
                throw new RuleEngineException("租户ID为空");
            }
            Object strValue = this.context.getEnvSharedVar(tenantId, key);
            try {
                return RuleEngineConstant.OBJECT_MAPPER.readValue(strValue.toString(),
                        new TypeReference<Map<String, Object>>() {
                        });
            } catch (Exception e) {
                return strValue;
            }
        }
    }

    /**
     * Exposed as inst; scopes variables by flow id plus the id of the execution instance carried
     * in the message's __instance property. It keeps the same message clone that the script
     * receives, so ids are read from that clone.
     */
    static class InstSharedVar {
        private final RuntimeContext context;
        private final Message message;

        public InstSharedVar(RuntimeContext context, Message message) {
            this.context = context;
            this.message = message;
        }

        public void set(String key, Object value) {
            if (this.context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Flow flow = context.getFlow();
            if (flow == null) {
                throw new RuleEngineException("RuntimeContext.Flow实例为空");
            }
            String flowId = flow.getId();
            Map<String, Object> exeInstanceMap = (Map<String, Object>) this.message.getProp("__instance");
            // MapUtils returns the default "" when __instance is absent or has no id, which the
            // blank check below turns into RuleEngineException.
            String instId = MapUtils.getString(exeInstanceMap, "id", "");
            if (StringUtils.isBlank(instId)) {
                throw new RuleEngineException("执行实例ID为空");
            }
            this.context.setInstSharedVar(flowId, instId, key, value);
        }

        public Object get(String key) {
            if (this.context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Flow flow = context.getFlow();
            if (flow == null) {
                throw new RuleEngineException("RuntimeContext.Flow实例为空");
            }
            String flowId = flow.getId();
            Map<String, Object> exeInstanceMap = (Map<String, Object>) this.message.getProp("__instance");
            String instId = MapUtils.getString(exeInstanceMap, "id", "");
            if (StringUtils.isBlank(instId)) {
                throw new RuleEngineException("执行实例ID为空");
            }
            Object strValue = this.context.getInstSharedVar(flowId, instId, key);
            try {
                return RuleEngineConstant.OBJECT_MAPPER.readValue(strValue.toString(),
                        new TypeReference<Map<String, Object>>() {
                        });
            } catch (Exception e) {
                return strValue;
            }
        }
    }

    /**
     * 存储每个流节点最近运行的版本
     * key: flow_id:node_id
     * value: flow_current_version_id
     */
    private final static ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    /**
     * 存储的是当前版本流的最新节点实例
     * key: flow_id:flow_current_version_id:node_id
     * value: RuleEngineFunctionNode
     */
    private final static ConcurrentHashMap<String, RuleEngineFunctionNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    /**
     * Copies settings into fields. libs goes through a fastjson serialize-then-parse round trip to
     * turn the stored list of maps into FunctionLib objects. Missing numeric settings become 0.
     */
    public RuleEngineFunctionNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.func = MapUtils.getString(settings, "func");
        this.initialize = MapUtils.getString(settings, "initialize");
        this.finalize = MapUtils.getString(settings, "finalize");
        this.libs = JSON.parseArray(JSON.toJSONString(MapUtils.getObject(settings, "libs")), FunctionLib.class);
        this.noerr = MapUtils.getIntValue(settings, "noerr");
        this.outputs = MapUtils.getIntValue(settings, "outputs");
        this.timeout = MapUtils.getIntValue(settings, "timeout");
    }

    /**
     * Only delegates to the base class; registration and the initialize script happen in start.
     */
    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node returns before registering, so its initialize script does not run and
        // its versioned key is not put into the node map.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】函数节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }
        String shortKey = makeShortKey(this.getFlowId(), this.getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        if (currenVersionId != null && !currenVersionId.equals(this.getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(fullKey);
        }
        // 替换为最新的版本(为空则初始化)
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, this.getFlowCurrentVersionId());
        // Registering this instance under the versioned key lets processMessage and stop find it
        // for the current flow version; a later start of the same version replaces the entry.
        flowIdNodeId2NodeMap.put(fullKey, this);

        // The initialize script receives only the runtime context, without a message or
        // shared-variable helpers.
        Map<String, Object> params = new HashMap<>();
        params.put("context", this.getRuntimeContext());

        // The script processor is looked up through Meta at the time of the call, and initialize
        // runs before super.start().
        BaseContextHandler.getMeta().get("iiot_program_script_processor").call("execScript", initialize, params);
        super.start();
    }

    @Override
    public void stop() {
        String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        // The finalize script runs only while a node is registered under this versioned key, and
        // it uses the registered node's context.
        RuleEngineFunctionNode functionNode = flowIdNodeId2NodeMap.get(fullKey);
        if (functionNode != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("context", functionNode.getRuntimeContext());
            BaseContextHandler.getMeta().get("iiot_program_script_processor").call("execScript", finalize, params);
        }
        String shortKey = makeShortKey(this.getFlowId(), this.getId());
        // Both map entries for this flow/node are removed whether or not finalize ran.
        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        flowIdNodeId2NodeMap.remove(fullKey);
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // A null or empty message is returned as is, and the func script is not run.
        if (ObjectUtil.isEmpty(message)) {
            return message;
        }
        // The script receives this clone, and InstSharedVar reads the instance id from the same
        // clone.
        Message clone = message.clone();
        try {
            LOGGER.info("function节点:【{}】, 初始message信息:{}", this.getFlowName() + "_" + this.getName(), clone);
            Meta meta = BaseContextHandler.getMeta();
            Map<String, Object> params = new HashMap<>();

            // The context passed to the script comes from the node registered by start for this
            // flow version. The shared-variable helpers use this instance's own context.
            RuleEngineFunctionNode functionNode = flowIdNodeId2NodeMap.get(makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId()));

            params.put("context", functionNode.getRuntimeContext());
            params.put("msg", clone);
            params.put("global", new GlobalSharedVar(this.getRuntimeContext()));
            params.put("flow", new FlowSharedVar(this.getRuntimeContext()));
            params.put("env", new EnvSharedVar(this.getRuntimeContext()));
            params.put("inst", new InstSharedVar(this.getRuntimeContext(), clone));
            // Whatever the func script returns is cast to Message; a null return passes through as
            // null, and any other type fails the cast.
            Message result = (Message) meta.get("iiot_program_script_processor").call("execScript", func, params);
            LOGGER.info("function节点:【{}】, 处理完成,message信息:{}", this.getFlowName() + "_" + this.getName(), clone);
            return result;
        } catch (Exception e) {
            LOGGER.error("function节点:【{}】, 处理message信息异常: {}", this.getFlowName() + "_" + this.getName(), message, e);
            // Any failure from lookup, script or cast is logged with the incoming message and
            // rethrown as AppException carrying the node name and the cause's text.
            throw new AppException("function节点:【%s】, 处理message信息异常: %s", this.getFlowName() + "_" + this.getName(), e.getMessage());
        }
    }

    /**
     * Key for the version map, for example flow f1 and node n2 give f1:n2.
     */
    public static String makeShortKey(String flowId, String nodeId) {
        return flowId + ":" + nodeId;
    }

    /**
     * Key for the node map, for example f1, v3, n2 give f1:v3:n2, so each flow version has its own
     * entry.
     */
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }


    public String getFinalize() {
        return finalize;
    }

    public void setFinalize(String finalize) {
        this.finalize = finalize;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public String getInitialize() {
        return initialize;
    }

    public void setInitialize(String initialize) {
        this.initialize = initialize;
    }

    public List<FunctionLib> getLibs() {
        return libs;
    }

    public void setLibs(List<FunctionLib> libs) {
        this.libs = libs;
    }

    public int getNoerr() {
        return noerr;
    }

    public void setNoerr(int noerr) {
        this.noerr = noerr;
    }

    public int getOutputs() {
        return outputs;
    }

    public void setOutputs(int outputs) {
        this.outputs = outputs;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
