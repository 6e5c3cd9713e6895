/*
 * Gives rule-engine node code access to shared variables and a logger, all bound to a
 * RuntimeContext. Each of the four variable wrappers passes set and get on to one of the context's
 * stores: global, flow, env or instance. Its get tries to read the stored value as a JSON object
 * and falls back to the raw value. FunctionNodeLogger passes every call to an SLF4J logger. When
 * the context has a Meta, it also stores the call as a record in the
 * iiot_ruleengine_function_node_log record set, built from the context's flow, current node and
 * execution instance. The wrappers keep no values of their own, so every wrapper built on one
 * context sees the same data.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgramUtils {

    public static class GlobalSharedVar {

        private final RuntimeContext context;

        public GlobalSharedVar(RuntimeContext context) {
            this.context = context;
        }

        public void set(String key, Object value) {
            context.setGlobalSharedVar(key, value);
        }

        /**
         * Parses the stored value's string form as a JSON object, so stored text such as {"a":1}
         * comes back as a Map. A value whose string form fails to parse is returned unchanged, as
         * stored.
         */
        public Object get(String key) {
            Object strValue = context.getGlobalSharedVar(key);
            try {
                return JSON.parseObject(String.valueOf(strValue), Map.class);
            } catch (Exception e) {
                return strValue;
            }
        }

    }

    public static class FlowSharedVar {

        private final RuntimeContext context;

        public FlowSharedVar(RuntimeContext context) {
            this.context = context;
        }

        public void set(String key, Object value) {
            // A missing context fails with RuleEngineException rather than a NullPointerException;
            // get checks the same way.
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            context.setFlowSharedVar(key, value);
        }

        public Object get(String key) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            // Same parse-or-fallback read as GlobalSharedVar.get.
            Object strValue = context.getFlowSharedVar(key);
            try {
                return JSON.parseObject(String.valueOf(strValue), Map.class);
            } catch (Exception e) {
                return strValue;
            }
        }

    }

    /**
     * Reads and writes the context's env store, with the same null check and parse-or-fallback
     * read as FlowSharedVar.
     */
    public static class EnvSharedVar {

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

        public Object get(String key) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Object strValue = context.getEnvSharedVar(key);
            try {
                return JSON.parseObject(String.valueOf(strValue), Map.class);
            } catch (Exception e) {
                return strValue;
            }
        }

    }

    /**
     * Reads and writes the context's instance store, with the same null check and
     * parse-or-fallback read as FlowSharedVar.
     */
    public static class InstSharedVar {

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

        public Object get(String key) {
            if (context == null) {
                throw new RuleEngineException("RuntimeContext实例为空");
            }
            Object strValue = context.getInstSharedVar(key);
            try {
                return JSON.parseObject(String.valueOf(strValue), Map.class);
            } catch (Exception e) {
                return strValue;
            }
        }

    }

    /**
     * Logger for function nodes. Each of the four levels has five overloads that mirror SLF4J's.
     * Each overload passes its arguments to SLF4J unchanged, then builds a record with the
     * placeholders already filled in and stores it through the context's Meta.
     */
    public static class FunctionNodeLogger {

        /**
         * Shared by every instance. SLF4J filters by level only its own output; the stored record
         * is built on every call, whatever the level.
         */
        private static final Logger LOGGER = LoggerFactory.getLogger(FunctionNodeLogger.class);

        private final RuntimeContext context;

        public FunctionNodeLogger(RuntimeContext context) {
            this.context = context;
        }

        /**
         * Builds one record from the flow's current version id, id and name, the current node's id
         * and name, and the id in the execution instance map. The context's flow and current node
         * must be set before any logging method runs.
         */
        private Map<String, Object> makeFuncNodeLog(String message, Throwable throwable, String level) {
            Map<String, Object> funcNodeLog = new HashMap<>();
            funcNodeLog.put("rule_engine_current_version_id", context.getFlow().getCurrentVersionId());
            funcNodeLog.put("rule_engine_id", context.getFlow().getId());
            funcNodeLog.put("rule_engine_name", context.getFlow().getName());
            AbsNode node = context.getCurrentNode();
            funcNodeLog.put("rule_engine_node_id", node.getId());
            funcNodeLog.put("rule_engine_node_name", node.getName());
            Map<String, Object> exeInstanceMap = context.getExeInstanceMap();
            // MapUtils.getString yields null when the map is null or has no id, so the record then
            // carries a null execution_instance_id.
            funcNodeLog.put("execute_instance_id", MapUtils.getString(exeInstanceMap, "id"));
            funcNodeLog.put("level", level);
            // Keeps at most the first 10240 characters; a 15000-character message keeps characters
            // 0 to 10239.
            funcNodeLog.put("content", message.substring(0, Math.min(message.length(), 10240)));
            if (throwable != null) {
                String exceptionStackTrace = ExceptionUtils.getStackTrace(throwable);
                // The stack trace text is cut to its first 20480 characters, which keeps the
                // exception line and the top frames.
                funcNodeLog.put("exception_stack_trace", exceptionStackTrace.substring(0, Math.min(exceptionStackTrace.length(), 20480)));
            } else {
                // An empty string, not null, marks a record that has no exception.
                funcNodeLog.put("exception_stack_trace", "");
            }
            funcNodeLog.put("time", System.currentTimeMillis());
            return funcNodeLog;
        }

        /**
         * Fills each {} from left to right with the next argument. Leftover placeholders stay as
         * literal {} and extra arguments are dropped. For example, ("a={} b={}", 1) gives "a=1
         * b={}" and ("x={}", 1, 2) gives "x=1". With null or no arguments the message comes back
         * as is.
         */
        private String format(String message, Object... args) {
            if (args == null || args.length == 0) {
                return message;
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int lastIdx = 0;
            int idx;
            // lastIdx marks where copying resumes after the last placeholder. For "id={}!" with
            // argument 7, idx is 3, so "id=" and "7" are appended and lastIdx becomes 5. After the
            // loop the tail "!" is appended.
            while ((idx = message.indexOf("{}", lastIdx)) != -1) {
                sb.append(message, lastIdx, idx);
                if (argIndex < args.length) {
                    // String.valueOf writes a null argument as "null".
                    sb.append(String.valueOf(args[argIndex++]));
                } else {
                    sb.append("{}");
                }
                lastIdx = idx + 2;
            }
            sb.append(message.substring(lastIdx));
            return sb.toString();
        }

        /**
         * The single-string form does no formatting, so any {} in the message is stored literally.
         */
        public void debug(String message) {
            LOGGER.debug(message);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(message, null, "DEBUG");
            Meta meta = context.getMeta();
            // Here and in every other level method, a context without a Meta means the call only
            // reaches SLF4J. The record map is still built first, so the flow and node must be set
            // even then.
            if (meta != null) {
                // The record set is looked up by name on each call.
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * Java picks this overload for one argument whose static type is not Throwable. A
         * Throwable-typed argument goes to the (String, Throwable) overload instead, so this one
         * never stores a stack trace.
         */
        public void debug(String message, Object arg) {
            LOGGER.debug(message, arg);
            String formattedMessage = format(message, arg);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, null, "DEBUG");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * Two arguments land here rather than in the varargs form. A trailing Throwable is
         * formatted into the text only if a {} is left for it, and it is never stored as the stack
         * trace.
         */
        public void debug(String message, Object arg1, Object arg2) {
            LOGGER.debug(message, arg1, arg2);
            String formattedMessage = format(message, arg1, arg2);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, null, "DEBUG");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * Reached with three or more arguments or with an explicit array. A Throwable in the last
         * position is stored as the record's stack trace. It is still offered to format, so it
         * shows in the text only when a {} is left for it. For example, ("a={} b={}", 1, 2, e)
         * stores "a=1 b=2" with e's stack trace.
         */
        public void debug(String message, Object... args) {
            LOGGER.debug(message, args);
            Throwable throwable = null;
            if (args.length > 0 && (args[args.length - 1] instanceof Throwable)) {
                throwable = (Throwable) args[args.length - 1];
            }
            String formattedMessage = format(message, args);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, throwable, "DEBUG");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * The message is stored without formatting, and the throwable's stack trace, cut to length
         * by makeFuncNodeLog, goes into the record.
         */
        public void debug(String message, Throwable throwable) {
            LOGGER.debug(message, throwable);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(message, throwable, "DEBUG");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * The WARN overloads repeat the DEBUG ones and differ only in the SLF4J method called and
         * the level string stored.
         */
        public void warn(String message) {
            LOGGER.warn(message);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(message, null, "WARN");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        public void warn(String message, Object arg) {
            LOGGER.warn(message, arg);
            String formattedMessage = format(message, arg);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, null, "WARN");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        public void warn(String message, Object arg1, Object arg2) {
            LOGGER.warn(message, arg1, arg2);
            String formattedMessage = format(message, arg1, arg2);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, null, "WARN");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * As with debug, a trailing Throwable among three or more arguments becomes the stored
         * stack trace.
         */
        public void warn(String message, Object... args) {
            LOGGER.warn(message, args);
            Throwable throwable = null;
            if (args.length > 0 && (args[args.length - 1] instanceof Throwable)) {
                throwable = (Throwable) args[args.length - 1];
            }
            String formattedMessage = format(message, args);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, throwable, "WARN");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        public void warn(String message, Throwable throwable) {
            LOGGER.warn(message, throwable);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(message, throwable, "WARN");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * The INFO overloads follow the same pattern, storing "INFO" as the level.
         */
        public void info(String message) {
            LOGGER.info(message);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(message, null, "INFO");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        public void info(String message, Object arg) {
            LOGGER.info(message, arg);
            String formattedMessage = format(message, arg);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, null, "INFO");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        public void info(String message, Object arg1, Object arg2) {
            LOGGER.info(message, arg1, arg2);
            String formattedMessage = format(message, arg1, arg2);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, null, "INFO");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * Same trailing-Throwable rule as the other varargs overloads.
         */
        public void info(String message, Object... args) {
            LOGGER.info(message, args);
            Throwable throwable = null;
            if (args.length > 0 && (args[args.length - 1] instanceof Throwable)) {
                throwable = (Throwable) args[args.length - 1];
            }
            String formattedMessage = format(message, args);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, throwable, "INFO");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        public void info(String message, Throwable throwable) {
            LOGGER.info(message, throwable);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(message, throwable, "INFO");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * The ERROR overloads follow the same pattern, storing "ERROR" as the level.
         */
        public void error(String message) {
            LOGGER.error(message);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(message, null, "ERROR");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        public void error(String message, Object arg) {
            LOGGER.error(message, arg);
            String formattedMessage = format(message, arg);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, null, "ERROR");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        public void error(String message, Object arg1, Object arg2) {
            LOGGER.error(message, arg1, arg2);
            String formattedMessage = format(message, arg1, arg2);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, null, "ERROR");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * Same trailing-Throwable rule. With only one or two arguments, a Throwable reaches the
         * record only through the (String, Throwable) overload.
         */
        public void error(String message, Object... args) {
            LOGGER.error(message, args);
            Throwable throwable = null;
            if (args.length > 0 && (args[args.length - 1] instanceof Throwable)) {
                throwable = (Throwable) args[args.length - 1];
            }
            String formattedMessage = format(message, args);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(formattedMessage, throwable, "ERROR");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

        /**
         * Stores the message unformatted, with the throwable's cut stack trace, under level ERROR.
         */
        public void error(String message, Throwable throwable) {
            LOGGER.error(message, throwable);
            Map<String, Object> funcNodeLog = makeFuncNodeLog(message, throwable, "ERROR");
            Meta meta = context.getMeta();
            if (meta != null) {
                RecordSet funcNodeLogRs = meta.get("iiot_ruleengine_function_node_log");
                funcNodeLogRs.create(funcNodeLog);
            }
        }

    }

}
