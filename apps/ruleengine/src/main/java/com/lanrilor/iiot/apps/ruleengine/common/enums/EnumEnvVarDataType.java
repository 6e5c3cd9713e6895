/*
 * Lists the data types a variable may carry, each as a short code and a label. `of` parses a code,
 * and `toMap` lists every type in declaration order.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 变量类型
 */
public enum EnumEnvVarDataType {
	TEXT("str", "文本"),
	NUMBER("num", "数字"),
	BOOLEAN("bool", "布尔值"),
	JSON("json", "JSON"),
	BINARY("bin", "二进制"),
	ENV("env", "环境变量"),
	CERT("cert", "证书");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumEnvVarDataType(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * Falls back to TEXT rather than to an unknown constant, so a null, misspelled or differently
	 * cased code such as "STR" is read as text.
	 */
	public static EnumEnvVarDataType of(String code) {
		if (code != null) {
			for (EnumEnvVarDataType dataType : values()) {
				if (dataType.code.equals(code)) {
					return dataType;
				}
			}
		}
		return TEXT;
	}

	/**
	 * 转Map类型
	 */
	public static Map<String, String> toMap() {
		// No entry is removed here, so all seven codes appear, starting with "str" and ending with
		// "cert".
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumEnvVarDataType value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		return map;
	}
}
