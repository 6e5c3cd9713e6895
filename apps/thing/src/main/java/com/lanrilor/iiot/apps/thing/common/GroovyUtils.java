/*
 * Evaluates Groovy expressions with one shared shell, compiling each distinct expression text once
 * and caching the script. Function names in the text are rewritten from a lookup table before
 * parsing. Before each run, the record set and the cached iiot parameters are added to the
 * variables, and the shared script is bound and run under its own lock.
 */
package com.lanrilor.iiot.apps.thing.common;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyUtils {
    private static final Logger logger = LoggerFactory.getLogger(GroovyUtils.class);

    private static final GroovyShell shell;
    /**
     * Keyed by the expression exactly as given, before function-name rewriting, so later changes
     * to the function table do not reach scripts already cached.
     */
    public static final Map<String, Script> scripts;
    public static final List<String> varKeys;

    private GroovyUtils(){}

    static {
        shell = new GroovyShell();

        scripts = new ConcurrentHashMap<>();
        //预定义的groovy脚本变量名列表
        varKeys = new ArrayList<>(Arrays.asList("$a$", "$b$", "$c$", "$d$", "$e$", "$f$", "$g$",
                "$h$", "$i$", "$j$", "$k$", "$l$", "$m$", "$n$", "$o$",
                "$p$", "$q$", "$r$", "$s$", "$t$", "$u$", "$v$", "$w$",
                "$x$", "$y$", "$z$"));
    }

    public static void stop(){
    }

    /**
     * 执行脚本
     */
    public static Object execute(RecordSet rs, String expression, Map<String, Object> variables) {
        try {
            if (variables == null) {
                variables = new HashMap<>();
            }

            // When the caller passes a map, it is changed in place: it gains the record set and
            // any iiot parameters.
            variables.put("$iiotRecordSet$", rs);

            //获取已经编译，缓存的groovy脚本
            Script script;
            if (scripts.containsKey(expression)) {
                script = scripts.get(expression);
            } else {
                Map<String, String> sysFunction = (Map<String, String>) rs.getMeta().get("iiot_program_base_func").call("getAllFunc");
                String expressionParse = new String(expression);
                if (sysFunction != null && sysFunction.size() > 0) {
                    for (Map.Entry<String, String> entry: sysFunction.entrySet()) {
                        // Each occurrence of a function name directly followed by "(" is replaced
                        // by that name's mapped text.
                        expressionParse = expressionParse.replace(entry.getKey()+"(", entry.getValue());
                    }
                }
                script = shell.parse(expressionParse);
                scripts.put(expression, script);
            }

            // 首次执行时加载iiot参数并缓存，之后每次合并到变量中
            if (iotParams == null) {
                iotParams = (Map<String, Object>) rs.getMeta().get("iiot_program_iiot_func").call("getIiotParams");
            }
            if (iotParams != null) {
                variables.putAll(iotParams);
            }

            // A cached Script holds a single binding, so binding and running happen under the
            // script's lock. Without it, concurrent runs of the same expression could swap each
            // other's variables.
            synchronized (script) {
                //为运行前的表达式中的变量绑定值，每次执行使用自己的绑定
                script.setBinding(new Binding(variables));
                return script.run();
            }
        } catch (Exception e) {
            // Errors are logged and turned into null, which looks the same as a script that
            // returns null.
            logger.error("表达式执行异常，表达式内容：{}, 参数：{}", expression, variables, e);
            return null;
        }
    }

    private static Map<String, Object> iotParams = null;
}
