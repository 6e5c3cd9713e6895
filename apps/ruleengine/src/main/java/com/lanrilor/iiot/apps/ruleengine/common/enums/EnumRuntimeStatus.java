/*
 * Names the runtime states with lowercase codes, plus UNKNOWN with an uppercase code. `of` parses
 * a code with UNKNOWN as the fallback, and `toMap` lists the four real states.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 生效状态中文释义
 */
public enum EnumRuntimeStatus {
	UNKNOWN("UNKNOWN", "未知"),
	PENDING("pending", "未运行"),
	EXECUTING("executing", "运行中"),
	STOPPED("stopped", "已停用"),
	END("end", "已结束");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumRuntimeStatus(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * Matching is case-sensitive, so "EXECUTING" in uppercase yields UNKNOWN. Only the lowercase
	 * code "executing" yields EXECUTING.
	 */
	public static EnumRuntimeStatus of(String code) {
		if (code != null) {
			for (EnumRuntimeStatus value : values()) {
				if (value.code.equals(code)) {
					return value;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * 转Map类型，不包含未知类型
	 */
	public static Map<String, String> toMap() {
		// After UNKNOWN is removed, the map holds "pending", "executing", "stopped" and "end", in
		// that order.
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumRuntimeStatus value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
