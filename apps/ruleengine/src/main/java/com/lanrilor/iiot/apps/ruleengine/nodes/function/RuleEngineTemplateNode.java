package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;
import com.lanrilor.snest.engine.exception.AppException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息模板节点：按模板（mustache 语法 {{msg属性}}、{{flow.x}}、{{global.x}}、{{env.x}}）生成内容，写入消息的目标属性
 */
public class RuleEngineTemplateNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineTemplateNode.class);

    /**
     * Matches {{ path }} and {{{ path }}}, with optional spaces inside. The path is a single run
     * of characters with no braces or whitespace; for example, "temp={{payload.t}}" yields
     * "payload.t". Triple braces are rendered exactly like double ones.
     */
    private static final Pattern MUSTACHE = Pattern.compile("\\{\\{\\{?\\s*([^{}\\s]+)\\s*}}}?");

    /**
     * 目标属性
     */
    private String field;
    /**
     * 目标属性类型: msg / flow / global
     */
    private String fieldType;
    /**
     * 模板语法: mustache / plain
     */
    private String syntax;
    /**
     * 模板
     */
    private String template;
    /**
     * 输出: str / json
     */
    private String output;

    public RuleEngineTemplateNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        // If settings is absent, MapUtils returns null for the map and the defaults for every
        // getString, so a node with no settings renders an empty string into msg.payload.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.field = MapUtils.getString(settings, "field", "payload");
        this.fieldType = MapUtils.getString(settings, "fieldType", "msg");
        this.syntax = MapUtils.getString(settings, "syntax", "mustache");
        this.template = MapUtils.getString(settings, "template", "");
        this.output = MapUtils.getString(settings, "output", "str");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node logs and stays unstarted; super.start is skipped.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】消息模板节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // A null or empty message is returned unchanged and nothing is rendered.
        if (ObjectUtil.isEmpty(message)) {
            return message;
        }
        try {
            // All writes go to the clone, never to the incoming message.
            Message newMessage = message.clone();
            // With plain syntax the template is used verbatim, and {{...}} is left as literal
            // text.
            String text = "plain".equals(this.syntax) ? this.template : render(newMessage);
            Object value = text;
            String type = Message.EnumDataType.TEXT.getCode();
            // With json output the rendered text is parsed and the type is taken from the parsed
            // value; otherwise the value stays TEXT. A parse failure ends up in the catch below.
            if ("json".equals(this.output)) {
                value = PropertyUtils.parseJson(text);
                type = PropertyUtils.determineDataType(value);
            }
            PropertyUtils.setToValue(this.fieldType, this.field, value, type, this.getRuntimeContext(), newMessage);
            return newMessage;
        } catch (Exception e) {
            LOGGER.error("template节点:【{}】 处理异常", this.getFlowName() + "_" + this.getName(), e);
            // Every failure, including a bad JSON parse, is rethrown as an AppException tagged
            // with flowName_nodeName.
            throw new AppException("template节点:【%s】 处理message信息异常", this.getFlowName() + "_" + this.getName(), e);
        }
    }

    private String render(Message message) {
        Matcher matcher = MUSTACHE.matcher(this.template);
        // appendReplacement accepts a StringBuffer.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String path = matcher.group(1);
            Object value;
            // The substring lengths 5, 7 and 4 match the prefixes "flow.", "global." and "env.",
            // so only the key after the prefix is looked up.
            if (path.startsWith("flow.")) {
                value = this.getRuntimeContext().getFlowSharedVar(path.substring(5));
            } else if (path.startsWith("global.")) {
                value = this.getRuntimeContext().getGlobalSharedVar(path.substring(7));
            } else if (path.startsWith("env.")) {
                value = this.getRuntimeContext().getEnvSharedVar(path.substring(4));
            } else {
                // An optional "msg." prefix is removed, so {{msg.payload}} and {{payload}} read
                // the same property.
                value = PropertyUtils.getValueByProperty(message, path.startsWith("msg.") ? path.substring(4) : path);
            }
            // A null value renders as an empty string, and a Map or Iterable renders as JSON. With
            // payload {"t":21}, {{payload}} gives {"t":21} and {{payload.t}} gives 21.
            String str = value == null ? "" : (value instanceof Map || value instanceof Iterable) ? JSON.toJSONString(value) : String.valueOf(value);
            // quoteReplacement makes any $ or \ in the value literal, instead of being read as a
            // group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(StringUtils.defaultString(str)));
        }
        // appendTail keeps the text after the last placeholder, so a template with no placeholders
        // comes back whole.
        matcher.appendTail(sb);
        return sb.toString();
    }
}
