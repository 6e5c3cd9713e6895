/*
 * Names the states of a rule-engine version. The codes "executing", "stopped" and "end" match
 * EnumRuntimeStatus, but the first state here is "designing" rather than "pending". `of` parses a
 * code with UNKNOWN as the fallback, and `toMap` lists the real states.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 规则引擎版本生效状态
 */
public enum EnumVersionStatus {
	UNKNOWN("UNKNOWN", "未知值"),
	DESIGNING("designing", "配置中"),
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

	EnumVersionStatus(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * "pending" belongs to EnumRuntimeStatus and yields UNKNOWN here, as do null and any other
	 * unmatched code.
	 */
	public static EnumVersionStatus of(String code) {
		if (code != null) {
			for (EnumVersionStatus enumValue : values()) {
				if (enumValue.code.equals(code)) {
					return enumValue;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * 转Map类型，不包含未知类型
	 */
	public static Map<String, String> toMap() {
		// Four entries remain after the removal below, starting with "designing".
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumVersionStatus value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
