/*
 * Holds the high-code precondition choices: none ("1"), an expression ("2") or a script ("3").
 * `of` parses a code with UNKNOWN as the fallback, and `toMap` lists the three real choices.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 高码模式，前置条件
 */
public enum EnumHighCodePreCondition {
	UNKNOWN("UNKNOWN", "未知"),
	NONE("1", "无条件"),
	EXPRESSION("2", "表达式"),
	SCRIPT("3", "脚本");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumHighCodePreCondition(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * "3" yields SCRIPT here. EnumHighCodeExecutionEnd shares the codes "1" and "2" with the same
	 * meanings, but it has no "3".
	 */
	public static EnumHighCodePreCondition of(String code) {
		if (code != null) {
			for (EnumHighCodePreCondition preCondition : values()) {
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
		// Three entries remain after the removal below, in declaration order.
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumHighCodePreCondition value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
