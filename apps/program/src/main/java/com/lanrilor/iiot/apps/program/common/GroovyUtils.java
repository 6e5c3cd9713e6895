/*
 * Runs Groovy expressions against a variable map, caching each parsed script by its source text.
 * Before each run, parameters fetched once from the iiot_program_iiot_func model are merged into
 * the map, and the map is handed to ProgramContext.
 */
package com.lanrilor.iiot.apps.program.common;

import com.lanrilor.iiot.apps.program.model.sysFunc.ProgramContext;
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
	/**
	 * Keyed by the full expression text; entries are not removed here.
	 */
	public static final Map<String, Script> scripts = new ConcurrentHashMap<>();
	public final static List<String> varKeys = new ArrayList<>(
			Arrays.asList(ProgramConstant.SYS_RECORD_SET, "b", "c", "d", "e", "f"));
	/**
	 * Fetched on the first call and kept for every later call; a null fetch is tried again next
	 * time.
	 */
	private static Map<String, Object> iotParams = null;

	private GroovyUtils() {
	}

	public static void stop() {
	}

	public static Object execute(RecordSet rs, String expression, Map<String, Object> variables)
			throws ScriptException {

		Script script;
		if (scripts.containsKey(expression)) {
			script = scripts.get(expression);
		} else {
			script = shell.parse(expression);
			scripts.put(expression, script);
		}
		if (variables == null) {
			variables = new HashMap<>();
		}
		// The caller's own map receives the merged parameters, so the caller sees those additions
		// after the call.
		ProgramContext.setParams(variables);
		if (iotParams == null) {
			iotParams = (Map<String, Object>) rs.getMeta().get("iiot_program_iiot_func").call("getIiotParams");
		}
		if (iotParams != null) {
			// A caller-supplied "iiot" map is laid over a copy of the fetched one, so its keys win
			// without changing the cached map; fetched {a:1,b:2} with caller {b:5} gives
			// {a:1,b:5}.
			if (variables.containsKey("iiot")) {
				Map<String, Object> newiotParams = new HashMap<>();
				newiotParams.putAll(iotParams);
				Map<String, Object> newIiot = new HashMap<>((Map<String, Object>) newiotParams.get("iiot"));
				newIiot.putAll((Map<String, Object>) variables.get("iiot"));
				newiotParams.put("iiot", newIiot);
				variables.putAll(newiotParams);
			} else {
				variables.putAll(iotParams);
			}
		}
		// Cached scripts are shared between threads, so binding and running happen under the
		// script's lock to keep another call from swapping the binding mid-run.
		synchronized (script) {
			script.setBinding(new Binding(variables));

			return script.run();
		}
	}
}
