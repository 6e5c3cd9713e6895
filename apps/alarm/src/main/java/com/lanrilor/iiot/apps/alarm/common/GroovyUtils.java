/*
 * Evaluates Groovy expressions for a RecordSet. The first time an expression text is seen, each
 * system function name from iiot_program_base_func's getAllFunc is rewritten, and the text is
 * compiled once and cached under the original text. On each call a fresh Binding is filled with
 * the caller's variables, the record set and the IoT parameters. Those parameters are loaded into
 * a static map on first use. The script then runs while locked on the shared Script instance.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.data.RecordSet;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptException;

/**
 * groovy工具类
 *
 */
public class GroovyUtils {
    /**
     * A single shell compiles every expression.
     */
    private final static GroovyShell shell;

    public final static List<String> varKeys;

    /**
     * Keyed by the expression text before rewriting, so rewriting and compiling happen once per
     * distinct text.
     */
    public final static Map<String, Script> scripts;

    static {
        shell = new GroovyShell();
        scripts = new ConcurrentHashMap<>();
        // 最多支持 26 个变量 key
        varKeys = new ArrayList<>(Arrays.asList("$a$", "$b$", "$c$", "$d$", "$e$",
                "$f$", "$g$", "$h$", "$i$", "$j$", "$k$", "$l$", "$m$", "$n$",
                "$o$", "$p$", "$q$", "$r$", "$s$", "$t$", "$u$", "$v$", "$w$",
                "$x$", "$y$", "$z$"));
    }

    private GroovyUtils() {

    }

    public static void stop() {

    }

    /**
     * Loaded on the first execute call and reused afterwards; if the load returns null, it is
     * tried again on the next call.
     */
    private static Map<String, Object> iotParams = null;

    /**
     * 执行脚本
     *
     * @param rs         -
     * @param expression 表达式
     * @param variables  参数
     * @return 执行结果
     * @throws ScriptException -
     */
    @SuppressWarnings("unchecked")
    public static Object execute(RecordSet rs, String expression, Map<String, Object> variables) throws ScriptException {

        if (variables == null) {
            variables = new HashMap<>();
        }
        // The caller's map is modified, and the record set is bound under the name
        // $iiotRecordSet$.
        variables.put("$iiotRecordSet$", rs);
        Script script;
        if (scripts.containsKey(expression)) {
            script = scripts.get(expression);
        } else {
            // 替换函数
            Map<String, String> sysFunction = (Map<String, String>) rs.getMeta().get("iiot_program_base_func").call("getAllFunc");
            String expressionParse = new String(expression);
            if (sysFunction != null && sysFunction.size() > 0) {
                for (Map.Entry<String, String> entry : sysFunction.entrySet()) {
                    // Each occurrence of a key followed by "(" is replaced by the value text, so
                    // the value must supply any opening parenthesis it needs; for example, key "f"
                    // with value "g(" turns "f(x)" into "g(x)".
                    expressionParse = expressionParse.replace(entry.getKey() + "(", entry.getValue());
                }
            }

            // 编译表达式
            script = shell.parse(expressionParse);
            scripts.put(expression, script);
        }
        // 物联参数
        if (iotParams == null) {
            iotParams = (Map<String, Object>) rs.getMeta().get("iiot_program_iiot_func").call("getIiotParams");
        }
        if (iotParams != null) {
            // These are added after the caller's variables, so an IoT parameter replaces a caller
            // variable that has the same name.
            variables.putAll(iotParams);
        }

        // A fresh binding per call keeps one call's variables out of another call that runs the
        // same cached script.
        Binding threadBinding = new Binding();

        variables.forEach((k, v) -> threadBinding.setProperty(k, v));
        // The cached Script is shared, so the lock keeps another thread from replacing the binding
        // between setBinding and run.
        synchronized (script) {
            script.setBinding(threadBinding);
            return script.run();
        }
    }
}
