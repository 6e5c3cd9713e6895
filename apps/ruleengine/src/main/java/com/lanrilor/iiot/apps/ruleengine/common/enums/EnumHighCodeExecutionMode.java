/*
 * Holds the high-code execution modes — once, many times, until, and a custom cron expression —
 * coded "1" to "4". `of` parses a stored code with UNKNOWN as the fallback, and `toMap` lists the
 * four real modes for selection.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 高码模式，执行模式
 */
public enum EnumHighCodeExecutionMode {
	UNKNOWN("UNKNOWN", "未知"),
	ONCE("1", "一次"),
	MORE("2", "多次"),
	UNTIL("3", "直到"),
	CRON("4", "自定义Cron表达式");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumHighCodeExecutionMode(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * "4" yields CRON. "5", null or any non-numeric text yields UNKNOWN, so callers must check for
	 * UNKNOWN before acting on the mode.
	 */
	public static EnumHighCodeExecutionMode of(String code) {
		if (code != null) {
			for (EnumHighCodeExecutionMode preCondition : values()) {
				if (preCondition.code.equals(code)) {
					return preCondition;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * 转Map类型，不包含未知类型
	 */
	public static Map<String, String> toMap() {
		// Builds four entries, "1" through "4", once the UNKNOWN key is removed.
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumHighCodeExecutionMode value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
