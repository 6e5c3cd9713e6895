/*
 * Evaluates Groovy expressions against a RecordSet, caching each compiled script by its original
 * expression text. On first use, function names from the record set's metadata are rewritten
 * before parsing. Each run binds the caller's variables, the record set and lazily loaded shared
 * parameters.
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

public class GroovyUtils {
	private final static GroovyShell shell;
	public static final List<String> varKeys;
	/**
	 * Keyed by the unrewritten expression, so the rewrite and parse happen only once per distinct
	 * text.
	 */
	public final static Map<String, Script> scripts;

	private GroovyUtils() {
	}

	public static void stop() {
	}

	/**
	 * Fetched on the first execute call and reused by every later call.
	 */
	private static Map<String, Object> iotParams = null;

	static {
		shell = new GroovyShell();
		scripts = new ConcurrentHashMap<>();
		varKeys = new ArrayList<>(Arrays.asList("$a$", "$b$", "$c$", "$d$", "$e$", "$f$", "$g$", "$h$", "$i$", "$j$",
				"$k$", "$l$", "$m$", "$n$", "$o$", "$p$", "$q$", "$r$", "$s$", "$t$", "$u$", "$v$", "$w$", "$x$",
				"$y$", "$z$"));
	}

	public static Object execute(RecordSet rs, String expression, Map<String, Object> variables)
			throws ScriptException {
		if (variables == null) {
			variables = new HashMap<>();
		}
		variables.put("$iiotRecordSet$", rs);
		Script script;
		if (scripts.containsKey(expression)) {
			script = scripts.get(expression);
		} else {
			Map<String, String> sysFunction = (Map) rs.getMeta().get("iiot_program_base_func").call("getAllFunc");
			String expressionParse = new String(expression);
			if (null != sysFunction && sysFunction.size() > 0) {
				for (Map.Entry<String, String> entry : sysFunction.entrySet()) {
					// Replaces the whole "name(" token, so for key "f" with value "g(", "f(1)"
					// becomes "g(1)".
					expressionParse = expressionParse.replace(entry.getKey() + "(", entry.getValue());
				}
			}

			script = shell.parse(expressionParse);

			scripts.put(expression, script);
		}
		if (null == iotParams) {
			iotParams = (Map) rs.getMeta().get("iiot_program_iiot_func").call("getIiotParams");
		}
		if (null != iotParams) {
			// Added last, so these entries override caller variables with the same name.
			variables.putAll(iotParams);
		}
		// A Script holds one binding, so locking keeps another thread from swapping it between
		// setBinding and run.
		synchronized (script) {
			script.setBinding(new Binding(variables));
			return script.run();
		}
	}
}
