/*
 * Names a flow's states using codes equal to the constant names. `of` maps a code back to its
 * constant and returns UNKNOWN for null or any unmatched code, including lowercase "flow_started".
 * This enum defines no `toMap`.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

public enum EnumFlowStatus {
	UNKNOWN("UNKNOWN", "未知"),
	FLOW_PENDING("FLOW_PENDING", "流程待启动"),
	FLOW_STARTED("FLOW_STARTED", "流程已启动"),
	FLOW_STOPPED("FLOW_STOPPED", "流程已停止"),
	FLOW_ERRORED("FLOW_ERRORED", "流程已错误");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumFlowStatus(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public static EnumFlowStatus of(String code) {
		if (code != null) {
			for (EnumFlowStatus flowStatus : values()) {
				if (flowStatus.code.equals(code)) {
					return flowStatus;
				}
			}
		}
		return UNKNOWN;
	}
}
