/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.script.engine;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import javax.script.ScriptException;
import java.util.Map;

/** Runs Groovy scripts; the variables of the map are bound by name. */
public class ScriptManager {
    private GroovyShell shell;

    public void start() {
        shell = new GroovyShell();
    }

    public Object execute(String script, Map<String, Object> variables) throws ScriptException {
        if (shell == null) {
            start();
        }
        Binding b = new Binding();
        if (variables != null) {
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                b.setVariable(e.getKey(), e.getValue());
            }
        }
        try {
            return new GroovyShell(shell.getClassLoader(), b).evaluate(script);
        } catch (Exception e) {
            ScriptException se = new ScriptException(e.getMessage() == null ? e.toString() : e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    public void stop() {
        shell = null;
    }
}
