/*
 * Holds the end-of-execution choices for high-code mode: no condition ("1") or an expression
 * ("2"). `of` parses a code with UNKNOWN as the fallback, and `toMap` lists only the two real
 * choices.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 高码模式，执行结束
 */
public enum EnumHighCodeExecutionEnd {
	UNKNOWN("UNKNOWN", "未知"),
	NONE("1", "无条件"),
	EXPRESSION("2", "表达式");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumHighCodeExecutionEnd(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * Uses a linear, exact match. "2" gives EXPRESSION, while "3" belongs to no constant here and
	 * yields UNKNOWN.
	 */
	public static EnumHighCodeExecutionEnd of(String code) {
		if (code != null) {
			for (EnumHighCodeExecutionEnd preCondition : values()) {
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
		// After UNKNOWN is removed below, the map has exactly the keys "1" and "2", in that order.
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumHighCodeExecutionEnd value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
