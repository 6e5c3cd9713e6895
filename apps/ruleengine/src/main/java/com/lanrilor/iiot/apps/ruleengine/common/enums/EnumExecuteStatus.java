/*
 * Names the states of a rule execution, using codes identical to the constant names. `of` parses a
 * code and `toMap` lists codes with their labels.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 规则执行状态枚举
 */
public enum EnumExecuteStatus {
	UNKNOWN("UNKNOWN", "未知"),

	RUNNING("RUNNING", "运行中"),
	SUCCEED("SUCCEED", "已成功"),
	FAILED("FAILED", "已失败");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumExecuteStatus(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * Uses an exact, case-sensitive match, so "running" in lowercase, an empty string or null all
	 * give UNKNOWN.
	 */
	public static EnumExecuteStatus of(String code) {
		if (code != null) {
			for (EnumExecuteStatus value : values()) {
				if (value.code.equals(code)) {
					return value;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * 转Map类型
	 */
	public static Map<String, String> toMap() {
		// Unlike most `toMap` methods in this package, UNKNOWN is kept here, so the map has four
		// entries starting with "UNKNOWN".
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumExecuteStatus value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		return map;
	}
}
