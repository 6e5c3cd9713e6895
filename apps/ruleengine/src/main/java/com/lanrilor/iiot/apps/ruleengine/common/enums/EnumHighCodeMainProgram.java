/*
 * Holds whether high-code mode's main program is an expression ("1") or a script ("2"). `of`
 * parses a code with UNKNOWN as the fallback, and `toMap` lists the two real choices.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 高码模式，执行主程序
 */
public enum EnumHighCodeMainProgram {
	UNKNOWN("UNKNOWN", "未知"),
	EXPRESSION("1", "表达式"),
	SCRIPT("2", "脚本");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumHighCodeMainProgram(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * The same code means different things across these enums: "1" is EXPRESSION here but NONE in
	 * EnumHighCodePreCondition. A stored code must therefore be parsed with the enum it was
	 * written from.
	 */
	public static EnumHighCodeMainProgram of(String code) {
		if (code != null) {
			for (EnumHighCodeMainProgram preCondition : values()) {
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
		// After UNKNOWN is removed, the map holds "1" then "2".
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumHighCodeMainProgram value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
