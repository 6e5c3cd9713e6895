/*
 * Runs one script string through a new ScriptManager that is started before the call and stopped
 * after it. It returns the script's result, or null once a ScriptException has been logged.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.snest.script.engine.ScriptManager;

import java.util.HashMap;

import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 脚本相关工具类
 */
public class GroovyUtils {
    private static final Logger logger = LoggerFactory.getLogger(GroovyUtils.class);
    private GroovyUtils(){

    }
    public static Object doExecScript(String script){

        ScriptManager scriptManager = new ScriptManager();
        scriptManager.start();
        try {
            return scriptManager.execute(script, new HashMap<>());
        } catch (ScriptException e) {
            logger.error("脚本计算引擎报错,运行的脚本为【"+script+"】",e);
        } finally {
            // Runs on success and on failure, so the manager created for this call is always
            // stopped.
            scriptManager.stop();
        }
        return null;
    }
}
