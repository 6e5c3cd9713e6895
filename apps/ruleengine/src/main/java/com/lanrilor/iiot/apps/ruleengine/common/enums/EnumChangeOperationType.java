/*
 * Names the four operations a change rule can apply, each with a lowercase code and a label.
 * Unlike most enums here, it has no lookup by code and no UNKNOWN fallback.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

/**
 * Changer节点规则中，操作类型枚举
 */
public enum EnumChangeOperationType {
	CHANGE("change", "替换值"),
	DELETE("delete", "删除"),
	SET("set", "设定值"),
	MOVE("move", "转移");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumChangeOperationType(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}
}
