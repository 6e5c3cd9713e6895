/*
 * Selects whether a rule engine is still unconfigured, built on the canvas (LOW_CODE) or run in
 * high-code mode. `of` parses a code, and `toMap` lists all three modes.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 规则引擎运行模式
 */
public enum EnumRuleEngineMode {
	PENDING("PENDING", "待配置"),
	LOW_CODE("LOW_CODE", "画布"),
	HIGH_CODE("HIGH_CODE", "高码");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumRuleEngineMode(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * Falls back to PENDING rather than to an unknown constant, so a null or unrecognised code is
	 * read as not yet configured instead of selecting either runtime mode.
	 */
	public static EnumRuleEngineMode of(String code) {
		if (code != null) {
			for (EnumRuleEngineMode value : values()) {
				if (value.code.equals(code)) {
					return value;
				}
			}
		}
		return PENDING;
	}

	/**
	 * 转Map类型
	 */
	public static Map<String, String> toMap() {
		// Nothing is removed, so PENDING is listed alongside the two real modes.
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumRuleEngineMode value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		return map;
	}
}
