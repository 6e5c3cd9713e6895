/*
 * Names the states of a node, using codes equal to the constant names. `of` parses a code with
 * UNKNOWN as the fallback, and `toMap` lists the eight real states. These codes differ from the
 * dashed codes of EnumEventType's node events, so the two enums are not interchangeable.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

public enum EnumNodeStatus {
	UNKNOWN("UNKNOWN", "未知"),
	PENDING("PENDING", "节点未执行"),
	STARTED("STARTED", "节点已启动"),
	CONNECTED("CONNECTED", "节点已连接"),
	RUNNING("RUNNING", "节点执行中"),
	COMPLETED("COMPLETED", "节点已完成"),
	DISCONNECTED("DISCONNECTED", "节点已断连"),
	STOPPED("STOPPED", "节点已停止"),
	ERRORED("ERRORED", "节点已异常");

	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumNodeStatus(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * Uses an exact, case-sensitive match, so "running" or null gives UNKNOWN rather than RUNNING.
	 */
	public static EnumNodeStatus of(String code) {
		if (code != null) {
			for (EnumNodeStatus nStatus : values()) {
				if (nStatus.code.equals(code)) {
					return nStatus;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * 转Map类型，不包含未知类型
	 */
	public static Map<String, String> toMap() {
		// After UNKNOWN is removed below, the eight entries run from PENDING to ERRORED in
		// declaration order.
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumNodeStatus value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
