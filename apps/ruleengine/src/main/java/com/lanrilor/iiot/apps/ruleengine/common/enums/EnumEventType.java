/*
 * Names system, flow and node lifecycle events by a dashed code. `of` resolves a code to its
 * constant and returns UNKNOWN ("00-0000") for null or unmatched input.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

public enum EnumEventType {
	/**
	 * The prefix before the dash groups the constants: "10" for system events, "11" for flow
	 * events and "12" for node events. The part after the dash numbers each event within its
	 * group.
	 */
	UNKNOWN("00-0000", "未知"),
	SYS_STARTED("10-1001", "系统已启动"),
	SYS_STOPPING("10-1002", "系统停止中"),
	FLOW_STARTED("11-1001", "流程已启动"),
	FLOW_STOPPED("11-1002", "流程已停止"),
	FLOW_ERRORED("11-1003", "流程已异常"),
	NODE_STARTED("12-1001", "节点已启动"),
	NODE_COMPLETED("12-1002", "节点已完成"),
	NODE_STOPPED("12-1003", "节点已停止"),
	NODE_ERRORED("12-1004", "节点已异常"),
	NODE_CONNECTED("12-1005", "节点已连接"),
	NODE_DISCONNECTED("12-1006", "节点已断连"),
	;
	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumEventType(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public static EnumEventType of(String code) {
		if (code != null) {
			for (EnumEventType eventType : values()) {
				if (eventType.code.equals(code)) {
					return eventType;
				}
			}
		}
		return UNKNOWN;
	}
}
