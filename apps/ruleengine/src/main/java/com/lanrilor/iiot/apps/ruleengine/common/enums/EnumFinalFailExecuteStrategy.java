/*
 * Holds the choices for what high-code mode does after a final failure, coded as numeric strings.
 * `of` parses a stored code with UNKNOWN as the fallback, and `toMap` lists the choices without
 * UNKNOWN.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 高码模式，最终失败执行策略
 */
public enum EnumFinalFailExecuteStrategy {
	UNKNOWN("UNKNOWN", "未知"),
	STOP("1", "停止"),
	SKIP("2", "跳过");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumFinalFailExecuteStrategy(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * Codes are compared as strings, so "1" yields STOP but "01" or " 1" yields UNKNOWN.
	 */
	public static EnumFinalFailExecuteStrategy of(String code) {
		if (code != null) {
			for (EnumFinalFailExecuteStrategy preCondition : values()) {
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
		// Once the UNKNOWN key is dropped after the loop, the result holds only "1" (STOP) and "2"
		// (SKIP).
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumFinalFailExecuteStrategy value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
