package com.lanrilor.iiot.apps.dataserviceapi.common;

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

public class GroovyUtils {

    private static final GroovyShell shell = new GroovyShell();

    public static final Map<String, Script> scripts = new ConcurrentHashMap<>();

    public static final List<String> varKeys = new ArrayList<>(Arrays.asList("$iiotRecordSet$", "b", "c", "d", "e", "f"));

    public static void stop() {

    }


    private GroovyUtils() {}


    private static Map<String, Object> iotParams = null;

    /**
     * 执行脚本，已解析的脚本按表达式缓存
     * @param rs       rs
     * @param expression      脚本
     * @param variables 变量
     * @return 结果
     */
    public static Object execute(RecordSet rs, String expression, Map<String, Object> variables) throws ScriptException {

        Script script;
        // Parsing is the costly step, so scripts are cached by their exact source text; the cache
        // is a ConcurrentHashMap and never shrinks.
        if (scripts.containsKey(expression)) {
            script = scripts.get(expression);
        } else {
            script = shell.parse(expression);
            scripts.put(expression, script);
        }

        if (variables == null) {
            variables = new HashMap<>();
        }

        GroovyContext.setParams(variables);

        Map<String, Object> finalVariables = variables;
        // A cached Script is shared, so each run gets its own binding and no variable of an
        // earlier run stays set.
        synchronized (script) {
            script.setBinding(new Binding(finalVariables));

            return script.run();
        }
    }

}
