/*
 * Runs a script string once on a fresh ScriptManager and returns its value, or null when execution
 * raises ScriptException, which is logged together with the script text.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.snest.script.engine.ScriptManager;

import java.util.HashMap;

import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyUtils {

    private static final Logger logger = LoggerFactory.getLogger(GroovyUtils.class);

    private GroovyUtils() {

    }

    /**
     * 执行一段 groovy 脚本的计算逻辑
     *
     * @param script 传入的 groovy 脚本语句
     * @return 传出 脚本计算结果
     */
    public static Object doExecScript(final String script) {
        Object result = null;
        // A new manager is started for every call and stopped in finally, so nothing carries over
        // between calls; the script gets an empty bindings map.
        final ScriptManager scriptManager = new ScriptManager();
        scriptManager.start();
        try {
            result = scriptManager.execute(script, new HashMap<String, Object>());
        } catch (final ScriptException e) {
            logger.error("脚本计算引擎报错,运行的脚本为【" + script + "】", e);
        } finally {
            scriptManager.stop();
        }
        return result;
    }
}
