/*
 * Wraps a user-supplied script as a rule-engine node. The constructor copies the node's settings,
 * and start and stop register and unregister the node in two static maps shared by every instance.
 * processMessage clones each message and bundles it with the runtime context and shared-variable
 * helpers into a parameter map. It hands that map to the execScript call of the
 * "iiot_program_script_processor" record set, and the call's return value becomes the node's
 * output. Any failure, including a missing meta, is logged, reported through PrinterUtils and
 * turns into a null result.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.FunctionLib;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.ProgramUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineFunctionNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineFunctionNode.class);

    private String finalize;

    private String func;

    private String initialize;

    private List<FunctionLib> libs;

    private int noerr;

    private int outputs;

    private int timeout;

    /**
     * Maps flowId:nodeId (see makeShortKey) to the flow version id last started for that node.
     */
    private final static ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    /**
     * Maps flowId:versionId:nodeId (see makeFullKey) to the started node instance; being static,
     * the entries are shared by every instance in the process.
     */
    private final static ConcurrentHashMap<String, RuleEngineFunctionNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    public RuleEngineFunctionNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");

        this.func = MapUtils.getString(settings, "func");
        this.initialize = MapUtils.getString(settings, "initialize");
        this.finalize = MapUtils.getString(settings, "finalize");
        // Round-trips the raw "libs" setting through JSON text so that whatever map or list shape
        // it has is turned into FunctionLib objects.
        this.libs = JSON.parseArray(JSON.toJSONString(MapUtils.getObject(settings, "libs")), FunctionLib.class);
        // getIntValue yields 0 when the key is missing or not numeric, so absent noerr, outputs
        // and timeout settings read as 0.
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

        // An inactive node returns before super.start, so it is never put into the static maps.
        if(!getActive()){
            LOGGER.info("规则引擎【{}】函数节点【{}】未激活", getFlowName(), getName());
            return;
        }

        super.start();

        String shortKey = makeShortKey(getFlowId(), getId());
        String currentVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());

        if( currentVersionId != null && !currentVersionId.equals(getFlowCurrentVersionId())){
            flowIdNodeId2NodeMap.remove(fullKey);
        }

        // Records this start's version and registers the node under its versioned key, replacing
        // any instance stored earlier under the same flow, version and node id.
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);
    }

    @Override
    public void stop() {
        super.stop();

        // Keys are rebuilt from the same getters start used, so stop removes the entries only if
        // flow id, version id and node id are unchanged since start.
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        String shortKey = makeShortKey(getFlowId(), getId());

        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        flowIdNodeId2NodeMap.remove(fullKey);
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // An empty message is passed through unchanged rather than dropped.
        if(ObjectUtil.isEmpty(message)){
            return message;
        }

        Message newMessage = message.clone();

        try {
            RuntimeContext context = getRuntimeContext();
            Meta meta = context.getMeta();
            if (meta == null) {
                LOGGER.error("规则引擎【{}】节点【{}】获取到的【meta】是空指针", getFlowName(), getName());

                String errName = "NullPointerException";
                String errInfo = "变量【meta】是空指针";
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                PrinterUtils.sendErrorMessage(getFlowId() , getId(), getName(), getType().getName(), msgMap);
                // Returning null produces no output message for this input.
                return null;
            }

            // These keys are the variable names the script sees, so renaming one changes what
            // scripts can reference.
            Map<String, Object> params = new HashMap<>();

            params.put("context", context);
            params.put("msg", newMessage);
            params.put("global", new ProgramUtils.GlobalSharedVar(context));
            params.put("flow", new ProgramUtils.FlowSharedVar(context));
            params.put("env", new ProgramUtils.EnvSharedVar(context));
            params.put("inst", new ProgramUtils.InstSharedVar(context, newMessage));
            params.put("logger", new ProgramUtils.FunctionNodeLogger(context));

            RecordSet programScriptRs = meta.get("iiot_program_script_processor", new String[0]);
            // Only func is passed to the script; the result must be a Message, or the cast throws
            // ClassCastException, which the catch below reports like any other failure.
            return (Message) programScriptRs.call("execScript", new Object[]{this.func, params});
        } catch (Exception e) {

            // The log and error report format the original input message, not the clone handed to
            // the script.
            LOGGER.error("规则引擎【{}】节点【{}】处理消息【{}】发生异常", getFlowName(), getName(), message.format(), e);

            String errName = "MessageProcessError";
            String errMessage = String.format("处理消息【%s】发生异常", message.format());
            String errStack = ExceptionUtils.getStackTrace(e);
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
            PrinterUtils.sendErrorMessage(getFlowId() , getId(), getName(), getType().getName(), msgMap);

            return null;
        }

    }

    /**
     * For flow "f1" and node "n1" this gives "f1:n1".
     */
    public static String makeShortKey(String flowId, String nodeId){
        return flowId + ":" + nodeId;
    }

    /**
     * For flow "f1", version "v2" and node "n1" this gives "f1:v2:n1".
     */
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId){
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
