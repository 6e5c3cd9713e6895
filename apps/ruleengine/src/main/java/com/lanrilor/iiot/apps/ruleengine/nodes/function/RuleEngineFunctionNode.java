/*
 * Runs user-supplied script text through the script processor named iiot_program_script_processor,
 * looked up in a Meta. start runs the initialize script, processMessage runs func on a clone of
 * each message, and stop runs finalize. Two static maps, shared by all instances, record each flow
 * node's current version and its registered instance, so stop can find the instance registered by
 * start. Scripts get the runtime context, the message and four wrappers, global, flow, env and
 * inst, for reading and writing shared variables stored in the RuntimeContext.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 函数功能节点
 */
public class RuleEngineFunctionNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineFunctionNode.class);
    /**
     * 当节点停止时运行的代码。
     */
    private String finalize;
    /**
     * 对到达此节点的每条消息运行的代码，返回处理后的消息。
     */
    private String func;
    /**
     * 节点启动时运行的代码。
     */
    private String initialize;
    /**
     * 使用的外部库列表
     */
    private List<FunctionLib> libs;
    private int noerr;
    /**
     * outputs -> 0: 无输出端 1: 一个输出端 2: 两个输出端... N:N个输出端
     */
    private int outputs;
    /**
     * 代码运行的超时时间
     */
    private int timeout;

    /**
     * 全局范围内的共享变量
     */
    static class GlobalSharedVar {
        /**
         * Wrapper passed to func scripts as global; every read and write goes straight to the
         * RuntimeContext.
         */
        private final RuntimeContext context;

        public GlobalSharedVar(RuntimeContext context) {
            this.context = context;
        }

        public void set(String key, Object value) {
            context.setGlobalSharedVar(key, value);
        }

        /**
         * Parses the stored value's string form as a JSON object and returns it as a Map. If
         * parsing fails, the raw value is returned. For example, "{\"a\":1}" becomes a Map with
         * a=1, while 5 is returned as 5. A missing key makes toString throw inside the try, so
         * null is returned.
         */
        public Object get(String key) {
            Object strValue = context.getGlobalSharedVar(key);
            try {
                return RuleEngineConstant.OBJECT_MAPPER.readValue(strValue.toString(), new TypeReference<Map<String, Object>>() {});
            } catch (Exception e) {
                return strValue;
            }
        }
    }

    /**
     * 当前流范围内的共享变量
     */
    static class FlowSharedVar {
        private final RuntimeContext context;

        public FlowSharedVar(RuntimeContext context) {
            this.context = context;
        }

        /**
         * Writes to the flow scope of the RuntimeContext; a null context fails with
         * RuleEngineException instead of a NullPointerException.
         */
        public void set(String key, Object value) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            context.setFlowSharedVar(key, value);
        }

        /**
         * Same JSON-or-raw decoding as the global get, read from the flow scope.
         */
        public Object get(String key) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Object strValue = context.getFlowSharedVar(key);
            try {
                return RuleEngineConstant.OBJECT_MAPPER.readValue(strValue.toString(), new TypeReference<Map<String, Object>>() {});
            } catch (Exception e) {
                return strValue;
            }
        }
    }

    /**
     * 环境范围内的共享变量
     */
    static class EnvSharedVar {
        private final RuntimeContext context;

        public EnvSharedVar(RuntimeContext context) {
            this.context = context;
        }

        public void set(String key, Object value) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            context.setEnvSharedVar(key, value);
        }

        /**
         * Same JSON-or-raw decoding as the global get, read from the env scope.
         */
        public Object get(String key) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Object strValue = context.getEnvSharedVar(key);
            try {
                return RuleEngineConstant.OBJECT_MAPPER.readValue(strValue.toString(), new TypeReference<Map<String, Object>>() {});
            } catch (Exception e) {
                return strValue;
            }
        }
    }

    /**
     * 实例范围内的共享变量
     */
    static class InstSharedVar {
        private final RuntimeContext context;
        private final Message message;

        public InstSharedVar(RuntimeContext context, Message message) {
            this.context = context;
            this.message = message;
        }

        public void set(String key, Object value) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            context.setInstSharedVar(key, value);
        }

        /**
         * Same JSON-or-raw decoding as the global get, read from the inst scope.
         */
        public Object get(String key) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Object strValue = context.getInstSharedVar(key);
            try {
                return RuleEngineConstant.OBJECT_MAPPER.readValue(strValue.toString(), new TypeReference<Map<String, Object>>() {});
            } catch (Exception e) {
                return strValue;
            }
        }
    }

    /**
     * Maps flowId:nodeId to the flow version last started for that node.
     */
    private static final ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    /** key:flowId:currentVersionId:nodeId **/
    private static final ConcurrentHashMap<String, RuleEngineFunctionNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    /**
     * Reads the three script texts and numeric settings; missing numbers become 0 and missing
     * scripts become null.
     */
    public RuleEngineFunctionNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.func = MapUtils.getString(settings, "func");
        this.initialize = MapUtils.getString(settings, "initialize");
        this.finalize = MapUtils.getString(settings, "finalize");
        // Round-trips the libs setting through JSON text so that maps or lists from the settings
        // become FunctionLib objects.
        this.libs = JSON.parseArray(JSON.toJSONString(MapUtils.getObject(settings, "libs")), FunctionLib.class);
        this.noerr = MapUtils.getIntValue(settings, "noerr");
        this.outputs = MapUtils.getIntValue(settings, "outputs");
        this.timeout = MapUtils.getIntValue(settings, "timeout");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node runs no initialize script and is not registered, so stop later finds no
        // instance and skips finalize.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】函数节点【{}】未激活", getFlowName(), getName());
            return;
        }

        // For flow f1, version v2 and node n3, the keys are f1:n3 and f1:v2:n3.
        String shortKey = makeShortKey(getFlowId(), getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        // When the node was last started under a different flow version, the entry under this
        // version's full key is dropped before the node registers again.
        if (currenVersionId != null && !currenVersionId.equals(getFlowCurrentVersionId())) {
            // TODO 执行finalize
            flowIdNodeId2NodeMap.remove(fullKey);
        }
        // Records this version as current and registers this instance, so stop can look it up
        // under the same full key.
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);

        Map<String,Object> params = new HashMap<>();
        params.put("context", getRuntimeContext());
        Meta meta = BaseContextHandler.getMeta();

        // Runs the initialize script with only the runtime context, using the Meta bound to the
        // calling thread through BaseContextHandler. It runs before super.start.
        meta.get("iiot_program_script_processor").call("execScript", this.initialize, params);

        super.start();
    }

    @Override
    public void stop() {
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        // The instance is looked up from the static map. If start() never registered it, for
        // example because the node was inactive, this is null and finalize is skipped.
        RuleEngineFunctionNode functionNode = flowIdNodeId2NodeMap.get(fullKey);

        if (functionNode != null) {
            Map<String,Object> params = new HashMap<>();
            params.put("context", functionNode.getRuntimeContext());
            Meta meta = BaseContextHandler.getMeta();

            // Runs this node's finalize text with the registered instance's context, using the
            // calling thread's Meta.
            meta.get("iiot_program_script_processor").call("execScript", this.finalize, params);
        }

        // Both registrations are removed even when finalize was skipped, so a later start
        // registers afresh.
        String shortKey = makeShortKey(getFlowId(), getId());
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
        // A message that ObjectUtil reports as empty, such as null, is returned unchanged without
        // running the script.
        if(ObjectUtil.isEmpty(message)) {
            return message;
        }
        // The script works on a clone, so edits made by func do not touch the incoming message.
        Message newMessage = message.clone();

        try {
            LOGGER.info("function节点:【{}】, 初始message信息: {}", getFlowName() + "_" + getName(), JSON.toJSONString(newMessage));

            // 获取运行时上下文
            RuntimeContext context = getRuntimeContext();
            Meta meta = context.getMeta();
            if(meta == null) {
                LOGGER.error("function节点:【{}】, Meta NULL", getFlowName() + "_" + getName());
            }
            
            // These keys are the names the func script sees; inst gets the cloned message together
            // with the context.
            Map<String,Object> params = new HashMap<>();
            params.put("context", context);
            params.put("msg", newMessage);
            params.put("global",new GlobalSharedVar(context));
            params.put("flow",new FlowSharedVar(context));
            params.put("env",new EnvSharedVar(context));
            params.put("inst",new InstSharedVar(context, newMessage));
            // The node's output is whatever func returns, cast to Message; returning a different
            // object or null replaces the clone.
            Message result = (Message)meta.get("iiot_program_script_processor").call("execScript", this.func, params);

            LOGGER.info("function节点:【{}】, 处理完成, message信息: {}", getFlowName() + "_" + getName(), JSON.toJSONString(newMessage));
            return result;
        } catch (Exception e) {
            LOGGER.error("function节点:【{}】, 处理message信息异常: {}", getFlowName() + "_" + getName(), JSON.toJSONString(newMessage), e);
            // Any failure, including a non-Message script result that fails the cast, is logged
            // with the cloned message and rethrown as AppException.
            throw new AppException("function节点:【%s】, 处理message信息异常: %s", getFlowName() + "_" + getName(), e);
        }

    }

    /**
     * Key format flowId:nodeId, used for the version map.
     */
    public static String makeShortKey(String flowId, String nodeId) {
        return flowId + ":" + nodeId;
    }

    /**
     * Key format flowId:versionId:nodeId, used for the instance map.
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

    /**
     * func is read on every processMessage call, so a new script takes effect from the next
     * message.
     */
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
