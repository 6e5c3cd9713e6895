/*
 * Implements a trigger node that, for each incoming message, sends a first value (op1) on the
 * first output right away. After a delay it then sends a second value (op2) on the first or second
 * output, or, when the configured duration is negative, it repeats op1 at a fixed interval. The
 * constructor turns the settings into fields. start and stop register and unregister the instance
 * in static maps keyed by flow and node id, and makeMessageByOp1 and makeMessageByOp2 throw unless
 * that registration exists. onMessage picks a per-topic TopicState from a static map, runs the
 * state machine, schedules callbacks on a shared scheduler and writes execution log rows.
 * clearState resets one topic; a reset message or stop triggers it.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.Message.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.common.exception.MessageProcessException;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 触发节点
 *
 */
public class RuleEngineTriggerNode extends AbsNode {

	private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineTriggerNode.class);

	/**
	 * Chooses how messages are grouped into timer states: "all" puts every message under the
	 * single key "_none", while "topic" keys them by a message property. of() returns UNKNOWN for
	 * null or unmatched codes, and onMessage treats UNKNOWN like "all".
	 */
	enum EnumByTopic {
		UNKNOWN("unknown", "未知"),
		ALL("all", "所有消息"),
		TOPIC("topic", "每个msg.topic");
		private final String code;
		private final String desc;

		public String getCode() {
			return code;
		}

		public String getDesc() {
			return desc;
		}

		EnumByTopic(String code, String desc) {
			this.code = code;
			this.desc = desc;
		}

		public static EnumByTopic of(String code) {
			if (code != null) {
				for (EnumByTopic value : EnumByTopic.values()) {
					if (value.code.equals(code)) {
						return value;
					}
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Unit of the configured duration. The constructor converts it to milliseconds, and MS or
	 * UNKNOWN leave the number unchanged.
	 */
	enum EnumUnits {
		UNKNOWN("unknown", "未知"),
		MS("ms", "毫秒"),
		S("s", "秒"),
		MIN("min", "分钟"),
		HR("hr", "小时");
		private final String code;
		private final String desc;

		public String getCode() {
			return code;
		}

		public String getDesc() {
			return desc;
		}

		EnumUnits(String code, String desc) {
			this.code = code;
			this.desc = desc;
		}

		public static EnumUnits of(String code) {
			if (code != null) {
				for (EnumUnits value : EnumUnits.values()) {
					if (value.code.equals(code)) {
						return value;
					}
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Selects how makeMessageByOp1 builds the first output. In onMessage, NULL and UNKNOWN
	 * suppress both the immediate send and the repeating timer.
	 */
	enum EnumOp1Type {
		UNKNOWN("unknown", "未知"),
		GLOBAL_SHARED_VAR("global", "全局共享变量引用"),
		FLOW_SHARED_VAR("flow", "流程共享变量引用"),
		INST_SHARED_VAR("inst", "实例共享变量引用"),
		TEXT("str", "文本"),
		NUMBER("num", "数字"),
		BOOLEAN("bool", "布尔值"),
		JSON("json", "JSON"),
		BINARY("bin", "二进制流"),
		DATE("date", "时间戳"),
		ENV_SHARED_VAR("env", "环境变量引用"),
		PAYLOAD("pay", "现有信息对象"),
		NULL("nul", "无");

		private final String code;
		private final String desc;

		public String getCode() {
			return code;
		}

		public String getDesc() {
			return desc;
		}

		EnumOp1Type(String code, String desc) {
			this.code = code;
			this.desc = desc;
		}

		public static EnumOp1Type of(String code) {
			if (code != null) {
				for (EnumOp1Type value : EnumOp1Type.values()) {
					if (value.code.equals(code)) {
						return value;
					}
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Selects how makeMessageByOp2 builds the delayed output. Unlike op1 it adds LATEST_PAYLOAD,
	 * which uses the last message cached for the topic rather than the one that started the timer.
	 */
	enum EnumOp2Type {
		UNKNOWN("unknown", "未知"),
		GLOBAL_SHARED_VAR("global", "全局共享变量引用"),
		FLOW_SHARED_VAR("flow", "流程共享变量引用"),
		INST_SHARED_VAR("inst", "实例共享变量引用"),
		TEXT("str", "文本"),
		NUMBER("num", "数字"),
		BOOLEAN("bool", "布尔值"),
		JSON("json", "JSON"),
		BINARY("bin", "二进制流"),
		DATE("date", "时间戳"),
		ENV_SHARED_VAR("env", "环境变量引用"),
		PAYLOAD("pay", "原始信息对象"),
		LATEST_PAYLOAD("payl", "最新信息对象"),
		NULL("nul", "无");

		private final String code;
		private final String desc;

		public String getCode() {
			return code;
		}

		public String getDesc() {
			return desc;
		}

		EnumOp2Type(String code, String desc) {
			this.code = code;
			this.desc = desc;
		}

		public static EnumOp2Type of(String code) {
			if (code != null) {
				for (EnumOp2Type value : EnumOp2Type.values()) {
					if (value.code.equals(code)) {
						return value;
					}
				}
			}
			return UNKNOWN;
		}
	}

	private final String op1type;
	private final String op1;
	/**
	 * Always in milliseconds once the constructor has run; it is never negative because a negative
	 * setting is folded into isLoop.
	 */
	private long duration;
	private final String units;
	private boolean extend;
	private final boolean overrideDelay;
	private final String op2type;
	private final String op2;
	private final int outputs;
	private final String reset;
	private final String bytopic;
	private final String topic;
	/**
	 * True when the configured duration was negative. A timer then repeats op1 instead of sending
	 * op2 once.
	 */
	private boolean isLoop = false;
	/**
	 * Shared by every trigger instance in the process, so all one-shot and repeating timers
	 * compete for the same 60 threads.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(60);
	/**
	 * Maps flowId:nodeId to a map of topicKey to that topic's state. It is static, so it outlives
	 * any single instance and is looked up again on every call.
	 */
	private static final Map<String, Map<String, TopicState>> flowIdNodeId2Topics = new ConcurrentHashMap<>();
	/**
	 * Latest message per topic, keyed like flowIdNodeId2Topics. Entries are written only when
	 * op2type is "payl".
	 */
	private static final Map<String, Map<String, Message>> flowIdNodeId2CachedPayload = new ConcurrentHashMap<>();

	/**
	 * Instance registered by start under flowId:version:nodeId. The message builders resolve this
	 * entry and throw when it is absent.
	 */
	private static final Map<String, RuleEngineTriggerNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();
	/**
	 * Version id last started for each flowId:nodeId.
	 */
	private static final Map<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();

	/**
	 * Example: duration -5 with units "s" gives isLoop true, extend forced to false, and duration
	 * 5 * 1000 = 5000 ms.
	 */
	public RuleEngineTriggerNode(Map<String, Object> ruleEngineNodeMap) {
		super(ruleEngineNodeMap);
		Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
		this.op1type = MapUtils.getString(settings, "op1type", EnumDataType.TEXT.getCode());
		this.op1 = MapUtils.getString(settings, "op1");
		this.extend = MapUtils.getBoolean(settings, "extend", false);
		long oriDuration = MapUtils.getLongValue(settings, "duration");
		// A negative duration switches to repeating mode. extend is turned off there, which keeps
		// every later message out of the extend branch in onMessage.
		if (oriDuration < 0) {
			this.isLoop = true;
			this.duration = Math.abs(oriDuration);
			this.extend = false;
		} else {
			this.duration = oriDuration;
		}
		this.units = MapUtils.getString(settings, "units", EnumUnits.MS.getCode());
		EnumUnits enumUnits = EnumUnits.of(this.units);
		// The conversion is applied after abs. For example, 2 "min" becomes 2 * 60 * 1000 = 120000
		// ms.
		if (EnumUnits.S.equals(enumUnits)) {
			this.duration *= 1000;
		} else if (EnumUnits.MIN.equals(enumUnits)) {
			this.duration = this.duration * 60 * 1000;
		} else if (EnumUnits.HR.equals(enumUnits)) {
			this.duration = this.duration * 60 * 60 * 1000;
		}
		this.overrideDelay = MapUtils.getBooleanValue(settings, "overrideDelay", false);
		this.op2type = MapUtils.getString(settings, "op2type", EnumOp2Type.TEXT.getCode());
		this.op2 = MapUtils.getString(settings, "op2");
		this.outputs = MapUtils.getIntValue(settings, "outputs", 1);
		this.reset = MapUtils.getString(settings, "reset", "");
		this.bytopic = MapUtils.getString(settings, "bytopic", EnumByTopic.ALL.getCode());
		this.topic = MapUtils.getString(settings, "topic", "topic");
	}

	@Override
	public void init(RuntimeContext context) {
		super.init(context);
	}

	@Override
	public void start() {
		// An inactive node returns before super.start and registers nothing, so any message
		// builder call for it would throw.
		if (!this.getActive()) {
			LOGGER.info("规则引擎【{}】触发节点【{}】未激活", this.getFlowName(), this.getName());
			return;
		}
		super.start();
		try {
			String shortKey = makeShortKey(this.getFlowId(), this.getId());
			String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
			String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
			if (currenVersionId != null && !currenVersionId.equals(this.getFlowCurrentVersionId())) {
				flowIdNodeId2NodeMap.remove(fullKey);
			}
			// Registration must follow the version check. Afterwards, makeMessageByOp1 and
			// makeMessageByOp2 find this instance under the current full key until stop removes
			// it.
			flowIdNodeId2CurrentVersionIdMap.put(shortKey, this.getFlowCurrentVersionId());
			flowIdNodeId2NodeMap.put(fullKey, this);
			LOGGER.info("规则引擎【{}】触发节点【{}】启动成功", this.getFlowName(), this.getName());
		} catch (Exception e) {
			LOGGER.error("规则引擎【{}】触发节点【{}】启动失败", this.getFlowName(), this.getName(), e);
		}
	}

	@Override
	public void stop() {
		super.stop();
		try {
			String shortKey = makeShortKey(this.getFlowId(), this.getId());
			Map<String, TopicState> topicName2TopicStateMap = flowIdNodeId2Topics.get(shortKey);
			if (MapUtils.isNotEmpty(topicName2TopicStateMap)) {
				// clearState removes entries from this map during the loop. That is allowed
				// because onMessage creates it as a ConcurrentHashMap, whose iterators do not fail
				// on concurrent change.
				for (String topicName : topicName2TopicStateMap.keySet()) {
					clearState(topicName);
					Map<String, Message> cachedPayload = flowIdNodeId2CachedPayload.get(shortKey);
					if (MapUtils.isNotEmpty(cachedPayload)) {
						cachedPayload.remove(topicName);
					}
				}
			}
			String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
			flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
			flowIdNodeId2NodeMap.remove(fullKey);
			LOGGER.info("规则引擎【{}】触发节点【{}】停止成功", this.getFlowName(), this.getName());
		} catch (Exception e) {
			LOGGER.error("规则引擎【{}】触发节点【{}】停止失败", this.getFlowName(), this.getName(), e);
		}
	}

	@Override
	public void complete(Message message) {
		super.complete(message);
	}

	/**
	 * Returns a clone of the input; onMessage does its own work and does not call this.
	 */
	@Override
	public Message processMessage(Message message) {
		return message.clone();
	}

	/**
	 * Timer state for one flow, node and topic. Its fields are volatile because the message thread
	 * and scheduler threads both read and write them.
	 */
	static class TopicState {
		volatile ScheduledFuture<?> future;
		volatile Message m2;
		volatile int tout = 0; //0：等待 msg.topic 新输入或 reset，1：发送第一输入，2：等待第二输入或 reset，3：固定间隔输出
	}

	@Override
	public void onMessage(Message message) {
		if (!this.getActive()) {
			return;
		}
		try {
			RuntimeContext context = this.getRuntimeContext();
			Meta meta = context.getMeta();
			// Each call writes one row to the execution log. It also writes one execution instance
			// row when op1 is sent and the first output has no downstream nodes.
			RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
			RecordSet exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");
			Map<String, Object> exeLogMap = new HashMap<>();
			exeLogMap.put("rule_engine_current_version_id", this.getFlowCurrentVersionId());
			exeLogMap.put("rule_engine_id", this.getFlowId());
			exeLogMap.put("rule_engine_name", this.getFlowName());
			exeLogMap.put("rule_engine_node_id", this.getId());
			exeLogMap.put("rule_engine_node_name", this.getName());
			exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());
			java.util.Date dateNodeExeStartTime = new java.util.Date();
			exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
			Message message1 = null;
			try {
				// ************* 节点具体业务逻辑 开始 ****************
				String topicKey;
				// Example: with bytopic "topic" and topic "topic", a message whose topic value is
				// "a" uses key "a". A message without that value, or any message in "all" mode,
				// uses "_none".
				EnumByTopic enumByTopic = EnumByTopic.of(this.bytopic);
				if (EnumByTopic.TOPIC.equals(enumByTopic)) {
					Object topicValueObj = message.getValue(this.topic);
					if (topicValueObj != null) {
						topicKey = String.valueOf(topicValueObj);
					} else {
						topicKey = "_none";
					}
				} else {
					topicKey = "_none";
				}
				// msg.delay is taken as milliseconds with no unit conversion, and its sign is
				// dropped. For example, "-1500" gives 1500. A value that cannot be parsed is
				// logged, and the configured duration is kept.
				long delayDuration = this.duration;
				Object delayValueObj = message.getValue("delay");
				if (this.overrideDelay && delayValueObj != null) {
					try {
						if (delayValueObj instanceof Number) {
							delayDuration = Math.abs(((Number) delayValueObj).longValue());
						} else {
							delayDuration = Math.abs(Long.parseLong(delayValueObj.toString()));
						}
					} catch (Exception e) {
						LOGGER.error("规则引擎【{}】触发节点【{}】解析 msg.delay 失败，使用旧值", this.getFlowName(), this.getName(), e);
					}
				}
				String shortKey = makeShortKey(this.getFlowId(), this.getId());
				// Adds a TopicState for a missing topic, keeping the other topics' states under the
				// same flow and node key.
				TopicState topicState = flowIdNodeId2Topics.computeIfAbsent(shortKey, k -> new ConcurrentHashMap<String, TopicState>())
						.computeIfAbsent(topicKey, k -> new TopicState());
				Object msgResetValueObj = message.getValue("reset");
				Object msgPayloadValueObj = message.getValue("payload");
				// Because && binds tighter than ||, a reset happens when the message has any
				// non-null reset property, or when a non-blank reset setting equals the payload.
				// In either case nothing is sent.
				if ( msgResetValueObj != null || StringUtils.isNotBlank(this.reset) && this.reset.equals(msgPayloadValueObj) ) {
					clearState(topicKey);
				} else {
					EnumOp2Type enumOp2Type = EnumOp2Type.of(this.op2type);
					if (EnumOp2Type.LATEST_PAYLOAD.equals(enumOp2Type)) {
						// Caches the latest message per topic. The timer reads it back by topicKey
						// when it fires.
						flowIdNodeId2CachedPayload.computeIfAbsent(shortKey, k -> new ConcurrentHashMap<String, Message>())
								.put(topicKey, message.clone());
					}
					// State 1 means the first output has been sent with a zero delay; with extend
					// on, state 2 (a pending delay) also lands here. A new message in that state
					// only restarts a timer when extend is on and the delay is positive. Otherwise
					// it is dropped without output.
					if ((topicState.tout == 1 || (topicState.tout == 2 && this.extend)) && !this.isLoop) {
						if (this.extend && delayDuration > 0) {
							if (EnumOp2Type.LATEST_PAYLOAD.equals(enumOp2Type)) {
								topicState.m2 = message.clone();
							}
							// 在延时期间，重置计时器。但是 Futrue 可能已经被取消了
							if (topicState.future != null) {
								// cancel(false) does not interrupt a callback that is already
								// running; it only stops a pending one from starting.
								topicState.future.cancel(false);
							}
							topicState.tout = 2;
							// Each restart waits the full delayDuration again, so a steady stream
							// of messages keeps postponing op2.
							topicState.future = scheduler.schedule(() -> {
								Message message2 = null;
								if (EnumOp2Type.NULL.equals(enumOp2Type) || EnumOp2Type.UNKNOWN.equals(enumOp2Type)) {
									;
								} else {
									message2 = makeMessageByOp2(message, topicKey);
									topicState.m2 = message2;
								}
								// Nulling future first keeps clearState from cancelling the very
								// task that is running this code.
								topicState.future = null;
								clearState(topicKey);
								List<AbsNode> wireNodes1 = null;
								List<List<AbsNode>> wireNodesList1 = this.getWires();
								// With outputs set to 2, the delayed message goes to the second
								// wire list. Otherwise it goes to the first. A missing list yields
								// an empty list, so nothing is sent.
								if (this.outputs == 2) {
									wireNodes1  = wireNodesList1.size() >= 2 ? wireNodesList1.get(1) : new ArrayList<>();
								} else {
									wireNodes1 = wireNodesList1.size() >= 1 ? wireNodesList1.get(0) : new ArrayList<>();
								}
								for (AbsNode wireNode1 : wireNodes1) {
									try {
										if (message2 != null) { // 下一节点不能传播 null 消息
											message2.setProp("__instance", EnumDataType.JSON, message.getProp("__instance")); // 透传实例Id
											wireNode1.onMessage(message2);
										}
									} catch (Exception e) {
										LOGGER.info("节点消息处理异常", e);
										handleNodeException(wireNode1, e, message2);
									}
								}
							}, delayDuration, TimeUnit.MILLISECONDS);
						}
					} else {
						// m2 is built here from the triggering message. The delayed callbacks
						// below rebuild it when they fire.
						if (EnumOp2Type.PAYLOAD.equals(enumOp2Type)) {
							topicState.m2 = message.clone();
						} else if (EnumOp2Type.NULL.equals(enumOp2Type) || EnumOp2Type.UNKNOWN.equals(enumOp2Type)) {
							;
						} else {
							topicState.m2 = makeMessageByOp2(message, topicKey);
						}
						EnumOp1Type enumOp1Type = EnumOp1Type.of(this.op1type);
						if (EnumOp1Type.NULL.equals(enumOp1Type)) {
							;
						} else {
							message1 = makeMessageByOp1(message);
						}

						// With zero delay no timer is armed. The state stays 1, so later messages
						// take the first branch (and are dropped unless extend and a positive
						// delay apply) until a reset arrives.
						if (delayDuration == 0) {
							topicState.tout = 1;
						} else if (this.isLoop) {
							if (topicState.future != null) {
								// Any earlier repeating timer is cancelled with interrupt, so each
								// new message restarts the loop from now.
								topicState.future.cancel(true);
							}
							if (EnumOp1Type.NULL.equals(enumOp1Type) || EnumOp1Type.UNKNOWN.equals(enumOp1Type)) {
								;
							} else {
								topicState.tout = 3;
								// The first repeat runs after one delay, then every delay.
								// Example: a delay of 1000 sends op1 now (below), then at about 1
								// s, 2 s and so on.
								topicState.future = scheduler.scheduleAtFixedRate(() -> {
									// cancel(true) from clearState or a restart interrupts a run
									// in progress, and this check makes that run exit before
									// sending.
									if (Thread.currentThread().isInterrupted()) {
										return;
									}
									// If this throws (for example when the node is no longer
									// registered), the exception leaves the task, and a
									// ScheduledExecutorService suppresses all later runs.
									Message message2 = makeMessageByOp1(message);
									List<AbsNode> wireNodes1 = null;
									List<List<AbsNode>> wireNodesList1 = this.getWires();
									if (this.outputs == 2) {
										wireNodes1  = wireNodesList1.size() >= 2 ? wireNodesList1.get(1) : new ArrayList<>();
									} else {
										wireNodes1 = wireNodesList1.size() >= 1 ? wireNodesList1.get(0) : new ArrayList<>();
									}
									for (AbsNode wireNode1 : wireNodes1) {
										try {
											message2.setProp("__instance", EnumDataType.JSON, message.getProp("__instance")); // 透传实例Id
											wireNode1.onMessage(message2);
										} catch (Exception e) {
											LOGGER.info("节点消息处理异常", e);
											handleNodeException(wireNode1, e, message2);
										}
									}
								}, delayDuration, delayDuration, TimeUnit.MILLISECONDS);
							}
						} else {
							// Only the first message in state 0 arms the one-shot timer. Later
							// messages while tout is 2 (extend off) only refresh m2 (and the cached payload)
							// and re-send op1 immediately, without extending the delay.
							if (topicState.tout == 0) {
								topicState.tout = 2;
								topicState.future = scheduler.schedule(() -> {
									Message message2 = null;
									if (EnumOp2Type.NULL.equals(enumOp2Type) || EnumOp2Type.UNKNOWN.equals(enumOp2Type)) {
										// An op2 of NULL or UNKNOWN sends nothing on expiry and
										// only returns the topic to state 0.
										clearState(topicKey);
										return;
									} else {
										message2 = makeMessageByOp2(message, topicKey);
										topicState.m2 = message2;
									}

									RuleEngineTriggerNode node1 = this;
									List<List<AbsNode>> wireNodesList1 = node1.getWires();

									if (EnumOp2Type.LATEST_PAYLOAD.equals(enumOp2Type)) {
										// What is sent is the cached message itself, not the
										// message2 built just above. It can therefore differ from
										// the message that armed the timer.
										message2 = flowIdNodeId2CachedPayload.get(shortKey).get(topicKey);
										List<AbsNode> wireNodes1 = null;
										if (node1.outputs == 2) {
											wireNodes1  = wireNodesList1.size() >= 2 ? wireNodesList1.get(1) : new ArrayList<>();
										} else {
											wireNodes1 = wireNodesList1.size() >= 1 ? wireNodesList1.get(0) : new ArrayList<>();
										}

										for (AbsNode wireNode1 : wireNodes1) {
											try {
												if (message2 != null) { // 下一节点不能传播 null 消息
													message2.setProp("__instance", EnumDataType.JSON, message.getProp("__instance")); // 透传实例Id
													wireNode1.onMessage(message2);
												}
											} catch (Exception e) {
												LOGGER.info("节点消息处理异常", e);
												handleNodeException(wireNode1, e, message2);
											}
										}

										// The cache entry is dropped after sending, so the next
										// delay cycle caches afresh.
										Map<String, Message> cachedPayload = flowIdNodeId2CachedPayload.get(shortKey);
										if (MapUtils.isNotEmpty(cachedPayload)) {
											cachedPayload.remove(topicKey);
										}
									} else {
										// m2 was just set to the freshly built op2 message, so
										// this reads that value unless another thread replaced it
										// in between.
										message2 = topicState.m2;

										List<AbsNode> wireNodes1 = null;
										if (node1.outputs == 2) {
											wireNodes1  = wireNodesList1.size() >= 2 ? wireNodesList1.get(1) : new ArrayList<>();
										} else {
											wireNodes1 = wireNodesList1.size() >= 1 ? wireNodesList1.get(0) : new ArrayList<>();
										}
										for (AbsNode wireNode1 : wireNodes1) {
											try {
												if (message2 != null) { // 下一节点不能传播 null 消息
													message2.setProp("__instance", EnumDataType.JSON, message.getProp("__instance")); // 透传实例Id
													wireNode1.onMessage(message2);
												}
											} catch (Exception e) {
												LOGGER.info("节点消息处理异常", e);
												handleNodeException(wireNode1, e, message2);
											}
										}
									}

									// Removes this TopicState from the map, so the next message
									// for the topic starts from a new state 0.
									clearState(topicKey);
								}, delayDuration, TimeUnit.MILLISECONDS);
							}
						}
						// The immediate op1 always goes to the first wire list, whatever outputs
						// says.
						if (EnumOp1Type.NULL.equals(enumOp1Type) || EnumOp1Type.UNKNOWN.equals(enumOp1Type)) {
							;
						} else {
							List<List<AbsNode>> wireNodesList = this.getWires();
							List<AbsNode> wireNodes = CollectionUtils.isNotEmpty(wireNodesList) ? wireNodesList.get(0) : new ArrayList<>();
							for (AbsNode wireNode : wireNodes) {
								try {
									if (message1 != null) { // 下一节点不能传播 null 消息
										message1.setProp("__instance", EnumDataType.JSON, message.getProp("__instance")); // 透传实例Id
										wireNode.onMessage(message1);
									}
								} catch (Exception e) {
									LOGGER.info("节点消息处理异常", e);
									handleNodeException(wireNode, e, message1);
								}
							}

							// When the first output has no downstream nodes, the execution
							// instance ends here and is recorded as succeeded.
							if (CollectionUtils.isEmpty(wireNodes)) {
								Map<String, Object> exeInstanceMap = this.getRuntimeContext().getExeInstanceMap();
								exeInstanceMap.put("execute_id", message.getProp("__instance"));
								exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
								String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
								Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
								java.util.Date dateInstanceExeEndTime = new java.util.Date();
								exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
								// Expects execute_start_time in the instance map to parse to a
								// date; a null date would throw and turn the call into a failure.
								Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
								exeInstanceMap.put("execute_spend_millis", duration.toMillis());
								exeInstanceMap.put("execute_output", message1 != null ? message1.toString() : "{}");
								exeInstanceRs.create(exeInstanceMap);
							}
						}
					}
				}
				// ************* 节点具体业务逻辑 结束 ****************
				this.complete(message);
				exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
				java.util.Date dateNodeExeEndTime = new java.util.Date();
				exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
				Duration exeLogDuration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
				exeLogMap.put("execute_spend_millis", exeLogDuration.toMillis());
				exeLogMap.put("content", String.format("节点【%s】执行【成功】", this.getName()));
				exeLogMap.put("error_message", "success");
				// Input and output are serialised with fastjson and shortened by
				// CommonUtils.substr before storage.
				exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
				exeLogMap.put("message_out", message1 != null ? CommonUtils.substr(JSON.toJSONString(message1)) : "{}");
				exeLogRs.create(exeLogMap);
			} catch (Exception e) {
				exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
				java.util.Date dateNodeExeEndTime = new java.util.Date();
				exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
				Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
				exeLogMap.put("execute_spend_millis", duration.toMillis());
				exeLogMap.put("content", String.format("节点【%s】执行【失败】", this.getName()));
				exeLogMap.put("error_message", CommonUtils.substr(ExceptionUtils.getStackTrace(e)));
				exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
				exeLogMap.put("message_out", message1 != null ? CommonUtils.substr(JSON.toJSONString(message1)) : "{}");
				exeLogRs.create(exeLogMap);
				this.handleNodeException(this, e, message);
				throw new MessageProcessException(String.format("规则引擎【%s】节点【%s】处理消息【%s】发生异常", this.getFlowName(), this.getName(), message), e);
			}
		} catch (Exception e) {
			LOGGER.error("节点处理执行实例、执行日志失败", e);
		}
	}

	/**
	 * Removes the topic's state from the map and cancels its timer with interrupt. Setting tout to
	 * 0 also updates the detached object still held by pending callbacks. The per-node map must
	 * already exist; onMessage creates it before any call, and stop calls this only when the map
	 * is non-empty.
	 */
	private void clearState(String topicKey) {
		String shortKey = makeShortKey(this.getFlowId(), this.getId());
		TopicState topicState = flowIdNodeId2Topics.get(shortKey).remove(topicKey);
		if (topicState != null) {
			if (topicState.future != null && !topicState.future.isCancelled()) {
				topicState.future.cancel(true);
				topicState.future = null;
			}
			topicState.tout = 0;
		}
	}

	/**
	 * Builds the first output as a new Message whose flow id and runtime context come from the
	 * instance registered under the current full key. It throws a RuleEngineException when no such
	 * instance is registered.
	 */
	private Message makeMessageByOp1(Message message) {
		String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
		RuleEngineTriggerNode triggerNode = flowIdNodeId2NodeMap.get(fullKey);
		if (triggerNode == null) {
			throw new RuleEngineException(String.format("规则引擎【%s】版本【%s】未发布", this.getFlowId(), this.getFlowCurrentVersionId()));
		}
		Message newMessage = new Message();
		newMessage.setRuleEngineId(triggerNode.getFlowId());
		newMessage.setRuntimeContext(triggerNode.getRuntimeContext());
		EnumOp1Type enumOp1Type = EnumOp1Type.of(this.op1type);
		// Shared-variable types look up op1 as a variable name and mark the result as TEXT.
		// Literal types pass the op1 string unchanged with the matching data type.
		switch (enumOp1Type) {
			case GLOBAL_SHARED_VAR: {
				Object value1 = triggerNode.getRuntimeContext().getGlobalSharedVar(this.op1);
				newMessage.setPayload(EnumDataType.TEXT, value1);
				break;
			}
			case FLOW_SHARED_VAR: {
				Object value2 = triggerNode.getRuntimeContext().getFlowSharedVar(this.op1);
				newMessage.setPayload(EnumDataType.TEXT, value2);
				break;
			}
			case ENV_SHARED_VAR: {
				Object value3 = triggerNode.getRuntimeContext().getEnvSharedVar(this.op1);
				newMessage.setPayload(EnumDataType.TEXT, value3);
				break;
			}
			case INST_SHARED_VAR: {
				Object value4 = triggerNode.getRuntimeContext().getInstSharedVar(this.op1);
				newMessage.setPayload(EnumDataType.TEXT, value4);
				break;
			}
			case JSON:
				newMessage.setPayload(EnumDataType.JSON, this.op1);
				break;
			case TEXT:
				newMessage.setPayload(EnumDataType.TEXT, this.op1);
				break;
			case NUMBER:
				newMessage.setPayload(EnumDataType.NUMBER, this.op1);
				break;
			case BOOLEAN:
				newMessage.setPayload(EnumDataType.BOOLEAN, this.op1);
				break;
			case BINARY:
				newMessage.setPayload(EnumDataType.BINARY, this.op1);
				break;
			// op1 blank gives the current epoch millis; "iso" gives the current time as formatted
			// text. Any other value, including a null op1 (which String.valueOf turns into
			// "null"), leaves the payload unset.
			case DATE: {
				String strValue = String.valueOf(this.op1);
				if (StringUtils.isBlank(strValue)) {
					newMessage.setPayload(EnumDataType.NUMBER, System.currentTimeMillis());
				} else if ("iso".equals(strValue)) {
					// 暂时不支持格式掩码
					newMessage.setPayload(EnumDataType.TEXT, DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")); // 暂时仅支持这种格式
				}
				break;
			}
			case PAYLOAD:
				newMessage.setPayload(message.getPayloadDataType(), message.getPayload());
				break;
			// NULL and UNKNOWN fall through to the literal text "undefined".
			default:
				newMessage.setPayload(EnumDataType.TEXT, "undefined");
				break;
		}
		return newMessage;
	}

	/**
	 * Same construction as makeMessageByOp1, but it reads op2 and also handles LATEST_PAYLOAD by
	 * topic key.
	 */
	private Message makeMessageByOp2(Message message, String topic) {
		String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
		RuleEngineTriggerNode triggerNode = flowIdNodeId2NodeMap.get(fullKey);
		if (triggerNode == null) {
			throw new RuleEngineException(String.format("规则引擎【%s】版本【%s】未发布", this.getFlowId(), this.getFlowCurrentVersionId()));
		}
		Message newMessage = new Message();
		newMessage.setRuleEngineId(triggerNode.getFlowId());
		newMessage.setRuntimeContext(triggerNode.getRuntimeContext());
		EnumOp2Type enumOp2Type = EnumOp2Type.of(this.op2type);
		switch (enumOp2Type) {
			case GLOBAL_SHARED_VAR: {
				Object value1 = triggerNode.getRuntimeContext().getGlobalSharedVar(this.op2);
				newMessage.setPayload(EnumDataType.TEXT, value1);
				break;
			}
			case FLOW_SHARED_VAR: {
				Object value2 = triggerNode.getRuntimeContext().getFlowSharedVar(this.op2);
				newMessage.setPayload(EnumDataType.TEXT, value2);
				break;
			}
			case ENV_SHARED_VAR: {
				Object value3 = triggerNode.getRuntimeContext().getEnvSharedVar(this.op2);
				newMessage.setPayload(EnumDataType.TEXT, value3);
				break;
			}
			case INST_SHARED_VAR: {
				Object value4 = triggerNode.getRuntimeContext().getInstSharedVar(this.op2);
				newMessage.setPayload(EnumDataType.TEXT, value4);
				break;
			}
			case JSON:
				newMessage.setPayload(EnumDataType.JSON, this.op2);
				break;
			case TEXT:
				newMessage.setPayload(EnumDataType.TEXT, this.op2);
				break;
			case NUMBER:
				newMessage.setPayload(EnumDataType.NUMBER, this.op2);
				break;
			case BOOLEAN:
				newMessage.setPayload(EnumDataType.BOOLEAN, this.op2);
				break;
			case BINARY:
				newMessage.setPayload(EnumDataType.BINARY, this.op2);
				break;
			case DATE: {
				String strValue = String.valueOf(this.op2);
				if (StringUtils.isBlank(strValue)) {
					newMessage.setPayload(EnumDataType.NUMBER, System.currentTimeMillis());
				} else if ("iso".equals(strValue)) {
					// 暂时不支持格式掩码
					newMessage.setPayload(EnumDataType.TEXT, DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")); // 暂时仅支持这种格式
				}
				break;
			}
			case PAYLOAD:
				newMessage.setPayload(message.getPayloadDataType(), message.getPayload());
				break;
			case LATEST_PAYLOAD:
				String shortKey = makeShortKey(triggerNode.getFlowId(), triggerNode.getId());
				// The outer map exists here because onMessage fills it for "payl" before any timer
				// fires. A topic with no cached message yields "undefined".
				Message cachedMessage = flowIdNodeId2CachedPayload.get(shortKey).get(topic);
				if (cachedMessage != null) {
					newMessage.setPayload(cachedMessage.getPayloadDataType(), cachedMessage.getPayload());
				} else {
					newMessage.setPayload(EnumDataType.TEXT, "undefined");
				}
				break;
			default:
				newMessage.setPayload(EnumDataType.TEXT, "undefined");
				break;
		}
		return newMessage;
	}

	/**
	 * For example, flow "f1", version "v2" and node "n3" give "f1:v2:n3". This key separates
	 * versions of the same node.
	 */
	public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
		return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
	}

	/**
	 * For example, "f1:n3". Timer state, cached payloads and the version map share this key across
	 * versions.
	 */
	public static String makeShortKey(String flowId, String nodeId) {
		return flowId + ":" + nodeId;
	}

}
