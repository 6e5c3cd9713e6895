/*
 * Splits one incoming rule-engine message into several messages, taken from a configured property,
 * and forwards every part to every downstream node. Strings and byte streams (BinaryStream) are
 * cut by a text separator, a byte-sequence separator or a fixed length. Lists are cut into
 * fixed-size chunks, and maps into one message per entry; each part carries metadata under parts
 * (id, type, index, count, len, ch, key). In stream mode the unfinished tail is cached through the
 * redis_utils record set under a per-flow, per-node remainder key and prepended to the next
 * message, while part indexes come from a per-node counter that persists between messages; stop()
 * deletes both keys. onMessage writes one execution log record per call, plus an instance record
 * when the flow ends at this node or fails.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.sequence;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.ruleengine.common.BinaryStream;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.common.exception.MessageProcessException;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sequence 序列-拆分节点
 */
public class RuleEngineSplitNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineSplitNode.class);

    /**
     * 节点参数-拆分变量
     */
    private final String property;
    /**
     * 节点参数-类型
     */
    private final EnumSplitType splitType;
    /**
     * 节点参数-拆分表达式
     */
    private final String split;
    /**
     * 节点参数-流模式
     */
    private final boolean stream;
    /**
     * 节点参数-数组拆分类型
     */
    private final EnumArraySplitType arraySplitType;
    /**
     * 节点参数-数组拆分长度
     */
    private final int arraySplit;
    /**
     * 节点参数-对象拆分自定义属性
     */
    private final EnumMapSplitType mapSplitOutVarType;
    /**
     * 节点参数-对象拆分自定义属性值
     */
    private final String mapSplitOutVar;

    /**
     * Maps the splitType setting to how strings and byte streams are cut; UNKNOWN leaves the
     * separator untouched and makes both of those paths return an empty part list.
     */
    enum EnumSplitType {
        UNKNOWN("unknown", "未知"),
        TEXT("str", "文本"),
        BINARY("bin", "二进制流"),
        FIXED_LENGTH("len", "固定长度");

        private final String code;

        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumSplitType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Linear scan over the codes; a null or unmatched code gives UNKNOWN instead of an
         * exception, so a misspelled setting is not rejected at construction.
         */
        public static EnumSplitType of(String code) {
            if (code != null) {
                for (EnumSplitType value : EnumSplitType.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return EnumSplitType.UNKNOWN;
        }
    }

    /**
     * Parsed from arraySplitType; in this class its desc only labels the arraySplit validation
     * error, and list chunking always treats arraySplit as a chunk length.
     */
    enum EnumArraySplitType {
        UNKNOWN("unknown", "未知"),
        LEN("len", "固定长度");

        private final String code;

        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumArraySplitType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Same lookup rule as the other enums: null or an unknown code maps to UNKNOWN.
         */
        public static EnumArraySplitType of(String code) {
            if (code != null) {
                for (EnumArraySplitType value : EnumArraySplitType.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return EnumArraySplitType.UNKNOWN;
        }
    }

    /**
     * Parsed from mapSplitOutVarType; like the other enums it falls back to UNKNOWN for null or
     * unmatched codes.
     */
    enum EnumMapSplitType {
        UNKNOWN("unknown", "未知"),
        MSG("msg",  "msg.");

        private final String code;

        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumMapSplitType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public static EnumMapSplitType of(String code) {
            if (code != null) {
                for (EnumMapSplitType value : EnumMapSplitType.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return EnumMapSplitType.UNKNOWN;
        }
    }

    /**
     * 构造函数
     *
     * @param ruleEngineNodeMap 规则引擎节点数据
     */
    public RuleEngineSplitNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        // settings may be absent; the commons MapUtils getters then return the defaults given
        // here, so a bare node splits msg.payload as text on a newline, non-stream, with list
        // chunks of 1 and map keys written to payload.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        property = MapUtils.getString(settings, "property", "payload");
        // An unrecognized splitType code is stored as UNKNOWN, not rejected; the effect only shows
        // when messages arrive.
        splitType = EnumSplitType.of(MapUtils.getString(settings, "splitType", EnumSplitType.TEXT.getCode()));
        //默认使用换行符
        split = MapUtils.getString(settings, "split", "\n");
        stream = MapUtils.getBooleanValue(settings, "stream", false);
        arraySplitType = EnumArraySplitType.of(MapUtils.getString(settings, "arraySplitType", EnumArraySplitType.LEN.getCode()));
        // Not validated here; a value below 1 makes every later call to splitMessage fail
        // validation and produce no parts, whatever the property type.
        arraySplit = MapUtils.getIntValue(settings, "arraySplit", 1);
        mapSplitOutVarType = EnumMapSplitType.of(MapUtils.getString(settings, "mapSplitOutVarType", EnumMapSplitType.MSG.getCode()));
        mapSplitOutVar = MapUtils.getString(settings, "mapSplitOutVar", "payload");
    }

    /**
     * 节点初始化
     *
     * @param context 上下文数据
     */
    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    /**
     * 节点启动
     *
     */
    @Override
    public void start() {
        // An inactive node skips super.start(); onMessage also returns at once for inactive nodes,
        // so such a node never emits anything.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】消息拆分节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }
        super.start();
    }

    /**
     * 节点停止
     *
     */
    @Override
    public void stop() {
        // super.stop() runs first, and cleanup failures are only logged, so a broken cache
        // connection cannot keep the node from stopping.
        super.stop();
        try {
            Meta meta = getRuntimeContext().getMeta();
            // Deleting both keys drops any cached stream tail and the index counter, so a
            // restarted stream starts with no remainder and a fresh count.
            RecordSet redisRs = meta.get("redis_utils");
            // String remainderKey = iiot:ruleengine:<ruleEngineId>:node:<nodeId>:remainder
            String remainderKey = this.makeRemainderKey(this.getFlowId(), this.getId());
            redisRs.call("del", Collections.singletonList(remainderKey));
            //  String counterKey = iiot:ruleengine:<ruleEngineId>:node:<nodeId>:counter
            String counterKey = this.makeCounterKey(this.getFlowId(), this.getId());
            redisRs.call("del", Collections.singletonList(counterKey));
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】消息拆分节点【{}】停止失败", this.getFlowName(), this.getName(), e);
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * 消息处理
     *
     * @param message 消息数据
     */
    @Override
    public void onMessage(Message message) {
        // Inactive nodes drop the message without writing any log or instance record.
        if (!this.getActive()) {
            return;
        }
        RuntimeContext context = this.getRuntimeContext();
        Meta meta = context.getMeta();
        Map<String, Object> exeInstanceMap = context.getExeInstanceMap();
        // Marks this node as current in the shared runtime context before any work, so code
        // reached from here sees it as the executing node.
        context.setCurrentNode(this);
        RecordSet exeLogRs = null;
        RecordSet exeInstanceRs = null;
        try {
            // Both record sets are fetched inside the outer try; if either lookup throws,
            // exeInstanceRs may still be null and the outer catch then skips the instance record.
            exeLogRs = meta.get("iiot_ruleengine_execute_log");
            exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");
            Map<String, Object> exeLogMap = new HashMap<>();
            exeLogMap.put("rule_engine_current_version_id", MapUtils.getString(exeInstanceMap, "rule_engine_current_version_id"));
            exeLogMap.put("rule_engine_id", MapUtils.getString(exeInstanceMap, "rule_engine_id"));
            exeLogMap.put("rule_engine_name", MapUtils.getString(exeInstanceMap, "rule_engine_name"));
            exeLogMap.put("rule_engine_node_id", this.getId());
            exeLogMap.put("rule_engine_node_name", this.getName());
            exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());
            // The start time is captured before splitting so execute_spend_millis covers only
            // splitMessage plus building the log entry.
            Date dateNodeExeStartTime = new Date();
            exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
            List<Message> newMessageList = new ArrayList<>();
            try {
                // splitMessage returns null for invalid settings, a null property value, a missing
                // meta or an unsupported value type; all of these are logged here as success with
                // "[]" as output.
                newMessageList = this.splitMessage(message);
                //节点成功
                exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                exeLogMap.put("execute_spend_millis", duration.toMillis());
                exeLogMap.put("content", String.format("节点【%s】执行【成功】", this.getName()));
                exeLogMap.put("error_message", "success");
                // Message text is shortened by CommonUtils.substr before storage, so long payloads
                // are stored in cut-down form.
                exeLogMap.put("message_in", message != null ? CommonUtils.substr(message.format()) : "[]");
                exeLogMap.put("message_out", newMessageList != null ? CommonUtils.substr(this.format(newMessageList)) : "[]");
                exeLogRs.create(exeLogMap);
            } catch (Exception e) {
                //节点失败
                exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                exeLogMap.put("execute_spend_millis", duration.toMillis());
                exeLogMap.put("content", String.format("节点【%s】执行【失败】", this.getName()));
                exeLogMap.put("error_message", CommonUtils.substr(e.getMessage()));
                exeLogMap.put("message_in", message != null ? CommonUtils.substr(message.format()) : "{}");
                exeLogMap.put("message_out", newMessageList != null ? CommonUtils.substr(this.format(newMessageList)) : "[]");
                exeLogRs.create(exeLogMap);
                LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息【{}】发生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), message.format(), e);
                String errName = "MessageProcessError";
                String errMessage = String.format("处理消息【%s】发生异常", message.format());
                String errStack = ExceptionUtils.getStackTrace(e);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
                // The error goes out to the printer channel in addition to the execution log
                // record written just above.
                PrinterUtils.sendErrorMessage(this.getFlowId(), this.getId(), this.getName(), this.getType().getName(), msgMap);
                // After the node-level handler runs, the wrapped MessageProcessException is caught
                // by the outer catch of this method, which records the whole execution instance as
                // failed.
                handleNodeException(this, e, message);
                throw new MessageProcessException(String.format("规则引擎【%s(%s)】节点【%s(%s)】处理消息【%s】发生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), message.format()), e);
            }
            // complete() runs only after a successful split, and before any downstream node sees
            // the parts.
            this.complete(message);
            // A null or empty result stops here: nothing is forwarded and no instance record is
            // written.
            if (CollectionUtils.isEmpty(newMessageList)) {
                return;
            }
            // Delivery order is wire list, then node, then part: each node receives all parts
            // before the next node gets any. With two nodes and three parts there are six
            // onMessage calls.
            List<List<AbsNode>> wireNodesList = this.getWires();
            if (CollectionUtils.isNotEmpty(wireNodesList)) {
                for (List<AbsNode> wireNodes : wireNodesList) {
                    for (AbsNode wireNode : wireNodes) {
                        for (Message newMessage : newMessageList) {
                            try {
                                wireNode.onMessage(newMessage);
                            } catch (Exception e) {
                                LOGGER.error("规则引擎【{}({})】节点【{}({})】给下游节点【{}({})】发送消息【{}】产生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), wireNode.getName(), wireNode.getId(), newMessage.format(), e);
                                handleNodeException(wireNode, e, newMessage);
                            }
                        }
                    }
                }
            } else { //无下游节点,执行流程结束
                // With no wires this node ends the flow, so the instance record is finished here;
                // its duration runs from the instance's own execute_start_time, not from this
                // node's start.
                exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                Date dateInstanceExeEndTime = new Date();
                exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                exeInstanceMap.put("execute_output", newMessageList != null ? CommonUtils.substr(this.format(newMessageList)) : "[]");
                exeInstanceRs.create(exeInstanceMap);
            }
        } catch (Exception e) {
            // Reached through the rethrown MessageProcessException or through any other failure,
            // such as writing a log record; the instance is then stored as failed with empty
            // output.
            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息【{}】异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), message.format(), e);
            if (exeInstanceRs != null) {
                exeInstanceMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                Date dateInstanceExeEndTime = new Date();
                exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                exeInstanceMap.put("execute_output", "[]");
                exeInstanceRs.create(exeInstanceMap);
            }
        }
    }

    /**
     * Validates and normalizes the settings, then picks a strategy from the runtime type of the
     * property value. The stream cache and counter apply only to string and byte-stream values;
     * lists and maps are split in full on every call.
     */
    private List<Message> splitMessage(Message message) {
        // 根据不同的拆分类型-对拆分表达式先进行预处理
        String tSplit = split;
        try {
            switch (splitType) {
                case TEXT:
                    // Turns the literal tokens /\n/g, /\r/g, /\t/g, /\f/g and /\0/g into the
                    // control characters they name; any other text is used as is, so a setting of
                    // "," stays a comma.
                    tSplit = split
                            .replace("/\\n/g", "\n")
                            .replace("/\\r/g", "\r")
                            .replace("/\\t/g", "\t")
                            .replace("/\\f/g", "\f")
                            .replace("/\\0/g", "\0");
                    break;
                case BINARY:
                    try {
                        // The setting must be a JSON array of byte values, e.g. "[1,2]"; those
                        // bytes are decoded as UTF-8 and the resulting text becomes the separator
                        // used by the string split.
                        List<Integer> intList = JSON.parseArray(split, Integer.class);
                        BinaryStream binaryValue = new BinaryStream(intList);
                        tSplit = binaryValue.decodeAsUTF8();
                    } catch (Exception e) {
                        // Any parse or decode failure is turned into a RuleEngineException, which
                        // the catch below reports as a settings error.
                        throw new RuleEngineException(String.format("字符串/二进制流拆分部分参数值【%s %s】非二进制流", splitType.getDesc(), split));
                    }
                    break;
                case FIXED_LENGTH:
                    int fixedLenSplit = 0;
                    try {
                        // Only a plain integer string is accepted; "4" gives 4, while "4.0" or "
                        // 4" throw and are reported as non-integer.
                        fixedLenSplit = Integer.parseInt(split);
                    } catch (Exception e) {
                        throw new RuleEngineException(String.format("字符串/二进制流拆分部分参数值【%s %s】非整数", splitType.getDesc(), split));
                    }
                    // Zero and negative lengths are rejected, so later count arithmetic never
                    // divides by zero.
                    if (fixedLenSplit < 1) {
                        throw new RuleEngineException(String.format("字符串/二进制流拆分部分参数值【%s %s】需大于1", splitType.getDesc(), split));
                    }
                    // Normalized form of the length, e.g. "007" becomes "7"; later parseInt calls
                    // on tSplit therefore cannot fail.
                    tSplit = String.valueOf(fixedLenSplit);
                    break;
                // UNKNOWN keeps the raw setting; neither the string nor the byte-stream branches
                // act on it, so the result is an empty list.
                default:
                    break;
            }
            // arraySplit is checked for every message, even when the value to split is a string or
            // a map.
            if (arraySplit < 1) {
                throw new RuleEngineException(String.format("数组拆分部分参数值【%s %s】需大于0", arraySplitType.getDesc(), arraySplit));
            }
        } catch (Exception e) {
            // Settings errors are reported as VariableCheckError and swallowed; returning null
            // makes onMessage log success and forward nothing.
            LOGGER.error("规则引擎【{}】节点【{}】参数校验失败", this.getFlowName(), this.getName(), e);
            String errName = "VariableCheckError";
            String errInfo = e.getMessage();
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(this.getFlowId(), this.getId(), this.getName(), this.getType().getName(), msgMap);
            return null;
        }
        Object objPropertyValue = message.getValue(property);
        if (objPropertyValue == null) {
            LOGGER.debug("规则引擎【{}({})】节点【{}({})】被分割变量【msg.{}】值为空", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), property);
            return null;
        }
        // Parts metadata is built on a clone, and every emitted part is a further clone of it, so
        // fields set before the loops below are common to all parts.
        Message newMessage = message.clone();
        // parts
        if (newMessage.isContainsKey("parts")) {
            //为避免消息消息处理多个分割节点之间的部分属性互相覆盖,挂靠到parts.parts中
            newMessage.setProp("parts.parts", newMessage.getProp("parts"));
        } else {
            newMessage.setProp("parts", new HashMap<>());
        }
        // parts.id
        newMessage.setProp("parts.id", IdGenerator.nextId());
        if (!"payload".equals(property)) {
            //以payload为变量名则不记录
            newMessage.setProp("parts.property", property);
        }
        // 状态量/对应map索引
        Meta meta = this.getRuntimeContext().getMeta();
        // Checked before any cache access because every remainder and counter call below goes
        // through meta.
        if (meta == null) {
            LOGGER.error("规则引擎【{}】节点【{}】获取到的【meta】是空指针", this.getFlowName(), this.getName());
            String errName = "NullPointerException";
            String errInfo = "变量【meta】是空指针";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(this.getFlowId(), this.getId(), this.getName(), this.getType().getName(), msgMap);
            return null;
        }
        // String remainderKey = iiot:ruleengine:<ruleEngineId>:node:<nodeId>:remainder
        String remainderKey = this.makeRemainderKey(this.getFlowId(), this.getId());
        // The read also deletes the cached remainder. It is consumed for every value type,
        // including lists and maps, which never write a new one.
        Object objRemainderValue = this.getRemainderValue(meta, remainderKey);
        //  String counterKey = iiot:ruleengine:<ruleEngineId>:node:<nodeId>:counter
        String counterKey = this.makeCounterKey(this.getFlowId(), this.getId());
        if (objPropertyValue instanceof String) {
            //---------------- 字符串类型拆分
            List<Message> splitMessageList = new ArrayList<>();
            String value = String.valueOf(objPropertyValue);
            // The cached tail is glued in front of the new text: a cached "ab" followed by
            // "cd\nef" becomes "abcd\nef" before splitting.
            String propertyValue = objRemainderValue != null ? objRemainderValue + value : value;
            newMessage.setProp("parts.type", "string");
            if (EnumSplitType.FIXED_LENGTH.equals(splitType)) { //固定长度字节数拆分
                // parts.ch 防空
                newMessage.setProp("parts.ch", "");
                // Cannot fail: the FIXED_LENGTH branch of the switch above already wrote a
                // validated positive integer into tSplit.
                int intSplit = Integer.parseInt(tSplit);
                // parts.len 字节长度
                newMessage.setProp("parts.len", intSplit);
                // 总数/索引/剩余字节缓存
                double doubleCount = 1.0 * propertyValue.length() / intSplit;
                int intCount = (int) doubleCount;
                if (propertyValue.length() % intSplit != 0) {
                    intCount = (int) Math.ceil(doubleCount);
                }
                // 流模式-不设置 parts.count / 重设count计数器 -1
                if (!stream) {
                    newMessage.setProp("parts.count", intCount);
                    initCounterValue(meta, counterKey);
                }
                int beginIndex = 0;
                int endIndex;
                // 遍历
                for (int i = 0; i < intCount - 1; i++) {
                    Message splitMessage = newMessage.clone();
                    endIndex = beginIndex + intSplit;
                    String substr = propertyValue.substring(beginIndex, endIndex);
                    splitMessage.set(property, substr);
                    // 每次拆分1后incr计算器,改变 parts.index
                    splitMessage.setProp("parts.index", incrCounterValue(meta, counterKey));
                    splitMessageList.add(splitMessage);
                    beginIndex += intSplit;
                }
                // 最后一条消息
                String strRemainderValue = propertyValue.substring(beginIndex);
                // In stream mode a short tail ([8,10) in the example) is cached for the next
                // message, while a tail of exactly len is emitted. Outside stream mode the tail is
                // always emitted; for an empty input that means one empty part although
                // parts.count is 0.
                if (stream && strRemainderValue.length() != intSplit) {
                    setRemainderValue(meta, remainderKey, strRemainderValue);
                } else {
                    Message splitMessage = newMessage.clone();
                    splitMessage.set(property, strRemainderValue);
                    // 每次拆分1后incr计算器,改变 parts.index
                    splitMessage.setProp("parts.index", incrCounterValue(meta, counterKey));
                    splitMessageList.add(splitMessage);
                }
            } else {
                String[] strArray = new String[]{};
                if (EnumSplitType.BINARY.equals(splitType)) {
                    // tSplit 已由二进制参数解码为字符串
                    strArray = propertyValue.split(Pattern.quote(tSplit), stream ? -1 : 0);
                    // false keeps every part as a String.
                    splitMessageList = fromStrArray(meta, remainderKey, counterKey, newMessage, strArray, false);
                } else if (EnumSplitType.TEXT.equals(splitType)) {
                    // An empty text separator does not split; the whole value goes out as a single
                    // part with index 0 and count 1, without using the counter.
                    if (StringUtils.isNotEmpty(tSplit)) {
                        strArray = propertyValue.split(Pattern.quote(tSplit), stream ? -1 : 0);
                        splitMessageList = fromStrArray(meta, remainderKey, counterKey, newMessage, strArray, false);
                    } else {
                        Message splitMessage = newMessage.clone();
                        splitMessage.set(property, propertyValue);
                        splitMessage.setProp("parts.index", 0);
                        splitMessage.setProp("parts.count", 1);
                        splitMessageList.add(splitMessage);
                    }
                }
            }
            return splitMessageList;
            //---------------- END 字符串类型拆分
        } else if (objPropertyValue instanceof BinaryStream) {
            //---------------- binary流类型拆分
            List<Message> splitMessageList = new ArrayList<>();
            // A byte-stream remainder is expected to come back from the cache as a list of byte
            // values.
            List<Integer> arrRemainderValue = objRemainderValue != null ? (List<Integer>) objRemainderValue : new ArrayList<>();
            newMessage.setProp("parts.type", "buffer");
            if (EnumSplitType.FIXED_LENGTH.equals(splitType)) { //固定长度字节数拆分
                BinaryStream bsPropertyValue = (BinaryStream) objPropertyValue;
                // Copied into a new list so the cached bytes can be inserted in front without
                // touching the incoming stream.
                List<Integer> propertyValue = new ArrayList<>((bsPropertyValue));
                if (CollectionUtils.isNotEmpty(arrRemainderValue)) {
                    propertyValue.addAll(0, arrRemainderValue);
                }
                int intSplit = Integer.parseInt(tSplit);
                // parts.len 字节长度
                newMessage.setProp("parts.len", intSplit);
                // 总数/索引/剩余字节缓存
                double doubleCount = 1.0 * propertyValue.size() / intSplit;
                int intCount = (int) doubleCount;
                if (propertyValue.size() % intSplit != 0) {
                    intCount = (int) Math.ceil(doubleCount);
                }
                // 流模式-不设置 parts.count / 重设count计数器 -1
                if (!stream) {
                    newMessage.setProp("parts.count", intCount);
                    initCounterValue(meta, counterKey);
                }
                int beginIndex = 0;
                int endIndex;
                // 遍历
                for (int i = 0; i < intCount - 1; i++) {
                    Message splitMessage = newMessage.clone();
                    endIndex = beginIndex + intSplit;
                    // Parts are subList views of the combined list, not separate copies.
                    List<Integer> subList = propertyValue.subList(beginIndex, endIndex);
                    splitMessage.set(property, subList);
                    // 每次拆分1后incr计算器,改变 parts.index
                    splitMessage.setProp("parts.index", incrCounterValue(meta, counterKey));
                    splitMessageList.add(splitMessage);
                    beginIndex += intSplit;
                }
                // 最后一条消息
                List<Integer> arrRemainderList = propertyValue.subList(beginIndex, propertyValue.size());
                if (stream && arrRemainderList.size() != intSplit) {
                    // Stored as JSON array text, which getRemainderValue parses back into a list
                    // of integers on the next message.
                    setRemainderValue(meta, remainderKey, JSON.toJSONString(arrRemainderList));
                } else {
                    Message splitMessage = newMessage.clone();
                    splitMessage.set(property, arrRemainderList);
                    // 每次拆分1后incr计算器,改变 parts.index
                    splitMessage.setProp("parts.index", incrCounterValue(meta, counterKey));
                    splitMessageList.add(splitMessage);
                }
            } else if (EnumSplitType.BINARY.equals(splitType)) {
                // The whole stream is decoded as UTF-8 text, with any cached bytes decoded and
                // placed in front, then split on the decoded separator; fromStrArray encodes each
                // piece back into bytes.
                String propertyValue = ((BinaryStream) objPropertyValue).decodeAsUTF8();
                if (CollectionUtils.isNotEmpty(arrRemainderValue)) {
                    BinaryStream bsRemainder = new BinaryStream(arrRemainderValue);
                    propertyValue = bsRemainder.decodeAsUTF8() + propertyValue;
                }
                List<Integer> intList = JSON.parseArray(split, Integer.class);
                // parts.ch records the separator as its configured byte values, not as decoded
                // text.
                newMessage.setBinaryProp("parts.ch", intList);
                String[] strArray = propertyValue.split(Pattern.quote(tSplit), stream ? -1 : 0);
                splitMessageList = fromStrArray(meta, remainderKey, counterKey, newMessage, strArray, true);
            } else if (EnumSplitType.TEXT.equals(splitType)) {
                String propertyValue = ((BinaryStream) objPropertyValue).decodeAsUTF8();
                if (CollectionUtils.isNotEmpty(arrRemainderValue)) {
                    BinaryStream bsRemainder = new BinaryStream(arrRemainderValue);
                    propertyValue = bsRemainder.decodeAsUTF8() + propertyValue;
                }
                // parts.ch records the text separator; unlike the string branch there is no
                // empty-separator case, so tSplit goes straight into split.
                newMessage.setTextProp("parts.ch", tSplit);
                String[] strArray = propertyValue.split(Pattern.quote(tSplit), stream ? -1 : 0);
                splitMessageList = fromStrArray(meta, remainderKey, counterKey, newMessage, strArray, true);
            }
            return splitMessageList;
            //---------------- END binary流类型拆分
        } else if (objPropertyValue instanceof List) {
            //---------------- 数组类型拆分
            List<Message> splitMessageList = new ArrayList<>();
            // Lists ignore stream mode and the counter: indexes come from the loop, and every call
            // emits all chunks of the list.
            List<Object> propertyValue = (List<Object>) objPropertyValue;
            newMessage.setProp("parts.type", "array");
            // 总数/索引
            double doubleCount = 1.0 * propertyValue.size() / arraySplit;
            int intCount = (int) doubleCount;
            if (propertyValue.size() % arraySplit != 0) {
                intCount = (int) Math.ceil(doubleCount);
            }
            newMessage.setProp("parts.count", intCount);
            // parts.len
            newMessage.setProp("parts.len", arraySplit);
            int fromIndex = 0;
            int toIndex;
            // 遍历
            for (int i = 0; i < intCount; i++) {
                Message splitMessage = newMessage.clone();
                toIndex = fromIndex + arraySplit;
                // Clamps the last chunk: with 5 elements the third chunk is [4,5) instead of
                // [4,6).
                if (toIndex > propertyValue.size()) {
                    toIndex = propertyValue.size();
                }
                // Each chunk is a subList view of the incoming list.
                List<Object> subList = propertyValue.subList(fromIndex, toIndex);
                splitMessage.set(property, subList);
                splitMessage.setProp("parts.index", i);
                fromIndex += arraySplit;
                splitMessageList.add(splitMessage);
            }
            return splitMessageList;
            //---------------- END 数组类型拆分
        } else if (objPropertyValue instanceof Map) {
            //---------------- 对象类型拆分
            List<Message> splitMessageList = new ArrayList<>();
            // 索引
            int tCounter = 0;
            // parts.type
            newMessage.setProp("parts.type", "object");
            Map<String, Object> propertyValue = (Map<String, Object>) objPropertyValue;

            // One part per entry, in the map's own iteration order; parts.index counts from 0 and
            // parts.count is the map size.
            for (Map.Entry<String, Object> entry : propertyValue.entrySet()) {
                Message splitMessage = newMessage.clone();
                // 自定义属性
                if (StringUtils.isNotBlank(mapSplitOutVar)) {
                    // When mapSplitOutVar names the same property as property (both default to
                    // payload), the value written on the next line replaces the key, so the key
                    // then survives only in parts.key.
                    splitMessage.set(mapSplitOutVar, entry.getKey());
                }
                splitMessage.set(property, entry.getValue());
                splitMessage.setProp("parts.key", entry.getKey());
                splitMessage.setProp("parts.index", tCounter);
                splitMessage.setProp("parts.count", propertyValue.size());
                splitMessageList.add(splitMessage);
                tCounter++;
            }
            return splitMessageList;
            //---------------- END 对象类型拆分
        } else {
            // Any other value type, such as a number or boolean, is logged at debug level and
            // yields null.
            LOGGER.debug("规则引擎【{}({})】节点【{}({})】暂不支持变量【msg.{}】的数据类型拆分", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), property);
        }
        return null;
    }

    /**
     * Builds one message per element except the last. Outside stream mode the last element is
     * emitted too and the counter is reset. In stream mode the last element becomes the cached
     * remainder. An empty array yields no messages.
     */
    private List<Message> fromStrArray(Meta meta, String remainderKey, String counterKey, Message newMessage, String[] strArray, boolean isBinaryStream) {
        // Each part takes parts.index from the shared counter, and outside stream mode parts.count
        // is the element count, e.g. "a,b,c" on "," gives three parts with count 3.
        List<Message> splitMessageList = new ArrayList<>();
        if (strArray.length == 0) {
            return splitMessageList;
        }
        int i = 0;
        // Builds every element except the last; with ["a","b","c"] this loop handles "a" and "b"
        // and leaves i at 2 for the final step.
        for (; i < strArray.length - 1; i++) {
            Message splitMessage = newMessage.clone();
            // For byte-stream input each piece is encoded back into UTF-8 bytes; otherwise the
            // piece is kept as a String.
            if (!isBinaryStream) {
                splitMessage.set(property, strArray[i]);
            } else {
                // 按UTF-8编码为字节流
                byte[] bytes = strArray[i].getBytes(StandardCharsets.UTF_8);
                splitMessage.set(property, new BinaryStream(bytes));
            }
            splitMessage.setProp("parts.index", incrCounterValue(meta, counterKey));
            // 流模式不设置 parts.count
            if (!stream) {
                splitMessage.setProp("parts.count", strArray.length);
            }
            splitMessageList.add(splitMessage);
        }
        if (!stream) { //非持续模式直接生成最后一条消息
            Message splitMessage = newMessage.clone();
            if (!isBinaryStream) {
                splitMessage.set(property, strArray[i]);
            } else {
                // 按UTF-8编码为字节流
                byte[] bytes = strArray[i].getBytes(StandardCharsets.UTF_8);
                splitMessage.set(property, new BinaryStream(bytes));
            }
            splitMessage.setProp("parts.index", incrCounterValue(meta, counterKey));
            splitMessage.setProp("parts.count", strArray.length);
            splitMessageList.add(splitMessage);
            // reset count计数器 -1
            initCounterValue(meta, counterKey);
        } else { //持续模式将最后一条-剩余消息写入缓存
            if (!isBinaryStream) {
                // Text tails are stored even when empty, so an input ending in the separator
                // caches "".
                setRemainderValue(meta, remainderKey, strArray[i]);
            } else {
                // Any value cached at this point is read and cleared, then the bytes of the last
                // element are appended; the result is stored only if non-empty, so an empty tail
                // leaves no key behind.
                List<Integer> arrRemainderValue = new ArrayList<>();
                Object objRemainderValue = getRemainderValue(meta, remainderKey);
                if (objRemainderValue != null) {
                    arrRemainderValue.addAll((List<Integer>) objRemainderValue);
                }
                // 按UTF-8编码为字节流
                byte[] bytes = strArray[i].getBytes(StandardCharsets.UTF_8);
                List<Integer> arrRemainderList = new ArrayList<>(new BinaryStream(bytes));
                if (CollectionUtils.isNotEmpty(arrRemainderList)) {
                    arrRemainderValue.addAll(arrRemainderList);
                }
                if (CollectionUtils.isNotEmpty(arrRemainderValue)) {
                    setRemainderValue(meta, remainderKey, arrRemainderValue);
                }
            }
        }
        return splitMessageList;
    }

    private String format(List<Message> newMessageList) {
        // Serializes the parts with fastjson for the log and instance records, writing enums
        // through toString.
        return JSON.toJSONString(newMessageList, SerializerFeature.WriteEnumUsingToString);
    }

    private String makeRemainderKey(String ruleEngineId, String ruleEngineNodeId) {
        // The remainder and counter keys combine flow id and node id, so two split nodes, or the
        // same node in two flows, never share cached state.
        return String.format("iiot:ruleengine:%s:node:%s:remainder", ruleEngineId, ruleEngineNodeId);
    }

    /**
     * Lists are stored as JSON array text and anything else through String.valueOf; each call
     * replaces the stored value, since readers remove the old one as they read it.
     */
    private void setRemainderValue(Meta meta, String key, Object value) {
        RecordSet redisRs = meta.get("redis_utils");
        String jsonStrValue = String.valueOf(value);
        if (value instanceof List) {
            jsonStrValue = JSON.toJSONString(value);
        }
        // 旧值在读取时已通过getStringAndDelete删除
        redisRs.call("setString", key, jsonStrValue, -1L);
    }

    /**
     * Returns null or a blank string when nothing useful is cached, a List<Integer> when the text
     * parses as a JSON integer array, and otherwise the raw text via the JSONException branch. A
     * text tail that happens to look like "[1,2]" therefore comes back as a list.
     */
    private Object getRemainderValue(Meta meta, String key) {
        String jsonStrValue = null;
        try {
            RecordSet redisRs = meta.get("redis_utils");
            jsonStrValue = (String) redisRs.call("getStringAndDelete", key);
            // 防空
            if (StringUtils.isBlank(jsonStrValue)) {
                return jsonStrValue;
            }
            return JSON.parseArray(jsonStrValue, Integer.class);
        } catch (JSONException e) { //字符串则转换失败
            return jsonStrValue;
        }
    }

    private String makeCounterKey(String ruleEngineId, String ruleEngineNodeId) {
        return String.format("iiot:ruleengine:%s:node:%s:counter", ruleEngineId, ruleEngineNodeId);
    }

    /**
     * Sets the counter to -1 so that the next increment yields index 0.
     */
    private void initCounterValue(Meta meta, String key) {
        RecordSet redisRs = meta.get("redis_utils");
        redisRs.call("setString", key, "-1", -1L);
    }

    /**
     * Returns the counter value after the increment; that value becomes the part's parts.index.
     */
    private Long incrCounterValue(Meta meta, String key) {
        RecordSet redisRs = meta.get("redis_utils");
        return (Long) redisRs.call("incr", key);
    }
}
