/*
 * Names the left or right placement of an icon. `of` parses a code, and `toMap` lists both
 * options.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图标位置
 */
public enum EnumIconPosition {
	LEFT("LEFT", "左侧"),
	RIGHT("RIGHT", "右侧");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumIconPosition(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * There is no UNKNOWN constant, so the fallback is LEFT. Null, lowercase "left" or any
	 * unmatched code therefore places the icon on the left.
	 */
	public static EnumIconPosition of(String code) {
		if (code != null) {
			for (EnumIconPosition iconPosition : values()) {
				if (iconPosition.code.equals(code)) {
					return iconPosition;
				}
			}
		}
		return LEFT;
	}

	/**
	 * 转Map类型
	 */
	public static Map<String, String> toMap() {
		// Nothing is removed, so both entries appear, LEFT then RIGHT.
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumIconPosition value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		return map;
	}
}
