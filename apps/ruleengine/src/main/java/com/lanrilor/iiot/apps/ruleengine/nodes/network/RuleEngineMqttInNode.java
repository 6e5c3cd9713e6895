/*
 * Runs an MQTT input node for the rule engine. start() subscribes to a topic through a forward
 * protocol's MQTT client and records the node in a static map keyed by forwardId_topic; stop()
 * takes it out and drops the subscription once no node is left under that key. Incoming messages
 * reach executeMqtt, which only puts them on a static queue. consume() drains the queue forever,
 * and processMqttData hands each message to every registered node. Each node may skip its own
 * client's echoes, applies its retain policy, converts the payload by datatype and passes the
 * result to its wired nodes.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumMqttInRetainType;
import com.lanrilor.iiot.apps.ruleengine.common.node.MqttInMsg;
import com.lanrilor.iiot.apps.ruleengine.common.node.MqttSameClientIdMsg;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mqtt in
 */
public class RuleEngineMqttInNode extends AbsNode {
	private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineMqttInNode.class);

	/**
	 * Id of the forward protocol record; used to look up its client_id and as the first half of
	 * the registry key.
	 */
	private String forwardId;
	/**
	 * Filled in by start() from getFinalClientId and null before that; a blank value turns off the
	 * same-client check.
	 */
	private String clientId;
	/**
	 * Kept as text; a blank value means QoS 0 both when subscribing and in the outgoing qos
	 * property.
	 */
	private String qos;
	private String topic;
	private String topicType;
	private String datatype;
	private Integer inputs;
	/**
	 * When true, a message whose text matches one this node's client published less than 3000 ms
	 * earlier is skipped.
	 */
	private Boolean nl;

	/**
	 * When true, retained messages carry retain=true in the output; in every other case the
	 * property is false.
	 */
	private Boolean rap;

	/**
	 * Retain handling policy; defaults to SEND when the setting is absent.
	 */
	private String rh;
	/**
	 * Taken right after the subscription is registered, and measured against by the SEND_ONLY_ONCE
	 * window.
	 */
	private Long subscribeTime;

	private Boolean retainMsgFlag = false;

	/**
	 * Unbounded queue shared by all instances: executeMqtt fills it and consume() drains it.
	 */
	private static final LinkedBlockingQueue<MqttInMsg> queue = new LinkedBlockingQueue<>();

	/**
	 * Maps forwardId_topic to the nodes subscribed to it; start, stop, processMqttData and
	 * addSameClientIdMsg lock on this map while using it.
	 */
	private static Map<String, List<RuleEngineMqttInNode>> flowIdTopic2NodeList = new HashMap<>();

	/**
	 * Lets only the first active start() set up the consumer through addMqttInConsumer.
	 */
	private static Boolean initConsumeFinished = false;

	/**
	 * Recent messages published per client id, used to recognise echoes; entries older than 3000
	 * ms are pruned.
	 */
	private static Map<String, List<MqttSameClientIdMsg>> clientId2MsgList = new HashMap<>();

	public RuleEngineMqttInNode(Map<String, Object> ruleEngineNodeMap) {
		super(ruleEngineNodeMap);
		// A settings map is required, since the following reads call get on it directly.
		Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
		this.forwardId = (String) settings.get("forwardId");
		this.qos = (String) settings.get("qos");
		this.topic = (String) settings.get("topic");
		this.datatype = (String) settings.get("datatype");
		this.inputs = (Integer) settings.get("inputs");
		this.nl = MapUtils.getBoolean(settings, "nl", false);
		this.rap = MapUtils.getBoolean(settings, "rap", false);
		this.rh = MapUtils.getString(settings, "rh", EnumMqttInRetainType.SEND.getType());
	}

	@Override
	public void init(RuntimeContext context) {
		super.init(context);
	}

	@Override
	public void start() {
		// An inactive node neither subscribes nor registers, so it receives nothing.
		if (!this.getActive()) {
			LOGGER.info("规则引擎【{}】MqttIn节点【{}】未激活", this.getFlowName(), this.getName());
			return;
		}
		super.start();
		sendStatus(this, "yellow", "ring", "MqttIn节点 订阅中:" + topic, "MqttIn");
		this.getFlowId();
		this.getName();
		String nodeId = this.getId();
		Meta meta = BaseContextHandler.getMeta();
		if (!initConsumeFinished) {
			initConsumeFinished = true;
			meta.get("iiot_ruleengine_node").call("addMqttInConsumer", 1);
		}

		// Fetches a single forward record by id, reading only its client_id column.
		List<Map<String, Object>> mqttForwardList = meta.get("iiot_forward_mqtt").search(Filter.
				equal("id", forwardId), Arrays.asList("client_id"), 1, 0, null);
		if (CollectionUtils.isEmpty(mqttForwardList)) {
			sendStatus(this, "red", "ring", "MqttIn节点 找不到转发协议:" + forwardId, "MqttIn");
			LOGGER.error("找不到转发协议:{}，mqttin节点启动失败", forwardId);
			return;
		}
		String originClientId = mqttForwardList.get(0).get("client_id").toString();
		// The stored client id is mapped to the one actually used. Keeping that value lets the
		// echo check and addSameClientIdMsg compare the same ids.
		String clientId = (String) meta.get("iiot_forward_client_mqtt").call("getFinalClientId", originClientId);
		this.clientId = clientId;
		Boolean isRetain = false;
		Integer finalQos = null;

		// A non-numeric qos such as "x" throws NumberFormatException here, before any subscription
		// is made.
		if (StringUtils.isNotBlank(qos)) {
			finalQos = Integer.parseInt(qos);
		} else {
			finalQos = 0;
		}

		LOGGER.info("mqttin节点启动，当前规则引擎:{}, 转发协议id:{}, 客户端id:{}, 订阅topic:{}", this.getFlowId(), forwardId, clientId, topic);
		// Registers the callback by processor name and method; the subscription is always made
		// with retain set to false.
		meta.get("iiot_mqtt_consumer").call("addSubscribeCallbackCache", forwardId,
				clientId, topic, finalQos, isRetain, "iiot_ruleengine_mqtt_consume_processor", "receiveLowCode");
		this.subscribeTime = System.currentTimeMillis();

		meta.get("iiot_forward_client_mqtt").call("startMqttClientIfNotStart", forwardId);
		// The key uses the subscribed topic. processMqttData builds its lookup key from the
		// message's subTopic, so incoming messages must carry the subscription topic there.
		String forwardIdTopic = forwardId + "_" + topic;
		synchronized (flowIdTopic2NodeList) {
		// A node whose id is already listed is not added again, so calling start() a second time
		// does not double delivery.
		if (flowIdTopic2NodeList.containsKey(forwardIdTopic)) {
			Boolean existNode = false;
			List<RuleEngineMqttInNode> nodeList = flowIdTopic2NodeList.get(forwardIdTopic);
			for (RuleEngineMqttInNode node: nodeList) {
				if (node.getId().equals(nodeId)) {
					existNode = true;
					break;
				}
			}
			if (!existNode) {
				nodeList.add(this);
			}
		} else {
			List<RuleEngineMqttInNode> nodeList = new ArrayList<>();
			nodeList.add(this);
			flowIdTopic2NodeList.put(forwardIdTopic, nodeList);
		}
		}
		sendStatus(this, "green", "dot", "MqttIn节点 订阅成功:" + topic, "MqttIn");
	}

	@Override
	public void stop() {
		super.stop();
		Meta meta = BaseContextHandler.getMeta();
		// Scans every key and removes entries with this node's id wherever they appear.
		synchronized (flowIdTopic2NodeList) {
		if (flowIdTopic2NodeList.size() > 0) {
			// Iterates over a copy of the keys because emptied keys are removed from the map
			// inside the loop.
			Set<String> keys = new HashSet<>(flowIdTopic2NodeList.keySet());
			for (String flowIdTopic: keys) {
				List<RuleEngineMqttInNode> nodeList = flowIdTopic2NodeList.get(flowIdTopic);
				if (nodeList == null) {
					continue;
				}
				Iterator<RuleEngineMqttInNode> iterator = nodeList.iterator();
				while (iterator.hasNext()) {
					RuleEngineMqttInNode node = iterator.next();
					if (node.getId().equals(this.getId())) {
						iterator.remove();
					}
				}

				// The subscription is dropped only when the last node under the key is gone;
				// others on the same forwardId and topic keep receiving.
				if (nodeList.isEmpty()) {
					flowIdTopic2NodeList.remove(flowIdTopic);
					List<Map<String, Object>> mqttForwardList = meta.get("iiot_forward_mqtt").search(Filter.
							equal("id", forwardId), Arrays.asList("client_id"), 1, 0, null);
					if (CollectionUtils.isEmpty(mqttForwardList)) {
						sendStatus(this, "red", "ring", "MqttIn节点 停止失败取消订阅:" + topic + "找不到转发协议", "MqttIn");
						LOGGER.error("找不到转发协议:{}，mqttin节点启动失败", forwardId);
						// The key has already been removed at this point, so only the unsubscribe
						// is skipped.
						continue;
					}
					String originClientId = mqttForwardList.get(0).get("client_id").toString();
					String clientId = (String) meta.get("iiot_forward_client_mqtt").call("getFinalClientId", originClientId);

					meta.get("iiot_mqtt_consumer").call("removeSubscribeCache", forwardId,
							clientId, topic, "iiot_ruleengine_mqtt_consume_processor", "receiveLowCode");
					sendStatus(this, "blue", "dot", "MqttIn节点 已停止：取消订阅:" + topic, "MqttIn");
				}
			}
		}
		}
	}

	@Override
	public void complete(Message message) {
		super.complete(message);
		sendStatus(this, "blue", "dot", "MqttIn节点 已完成:" + topic, "MqttIn");
	}

	/**
	 * Never returns. It blocks on the queue and logs any exception so that one bad message does
	 * not end the loop; messages are handled one at a time in arrival order.
	 */
	public static void consume() {
		while (true) {
			try {
				MqttInMsg dataByQueue = queue.take();
				processMqttData(dataByQueue);
			} catch (Exception e) {
				LOGGER.error("mqtt in节点消息处理异常", e);
			}
		}
	}

	private static void processMqttData(MqttInMsg mqttInMsg) {
		String forwardId = mqttInMsg.getForwardId();
		String clientId = mqttInMsg.getClientId();
		String topic = mqttInMsg.getTopic();
		String subTopic = mqttInMsg.getSubTopic();
		String msg = mqttInMsg.getMsg();
		String key = forwardId + "_" + subTopic;
		List<RuleEngineMqttInNode> nodeList;
		// Copies the list under the lock so delivery runs without holding it while start() or
		// stop() change the registry.
		synchronized (flowIdTopic2NodeList) {
			List<RuleEngineMqttInNode> registered = flowIdTopic2NodeList.get(key);
			nodeList = registered == null ? null : new ArrayList<>(registered);
		}
		if (CollectionUtils.isEmpty(nodeList)) {
			LOGGER.warn("找不到对应的mqttin节点:{}, 客户端id：{}, topic:{}, 内容:{}", key, clientId, topic, msg);
			return;
		}

		for (RuleEngineMqttInNode node: nodeList) {
			if (node.getNl() != null && node.getNl()) {
				// A match also removes the cached entry, so one publish suppresses only one echo.
				Boolean isSameClient = node.checkMsgIsSameClientId(mqttInMsg);
				if (isSameClient) {
					LOGGER.debug("消息是当前客户端发送的，Mqttin节点不处理该消息, 规则引擎:{},节点id:{}, 客户端id：{}, topic:{}, 内容:{}",
							node.getFlowId(), node.getId(), clientId, topic, msg);
					continue;
				}
			}
			Map<String, Object> extInfo = mqttInMsg.getExtInfo();
			// The retain marker comes from extInfo; a missing map or key counts as not retained.
			Boolean isRetain = MapUtils.getBoolean(extInfo, "isRetain", false);
			Boolean needToSetRetain = false;
			if (node.getRap() != null && node.getRap() && isRetain) {
				needToSetRetain = true;
			}

			// SEND delivers, NO_SEND drops, and any unknown type delivers. SEND_ONLY_ONCE acts
			// only on the first retained message: it sets the flag and drops the message if more
			// than 3000 ms have passed since subscribing. For example, subscribing at 0 ms and
			// receiving it at 1200 ms delivers it; later retained messages are delivered because
			// the flag is already set.
			if (isRetain) {
				String retainMsgType = node.getRh();
				if (StringUtils.isBlank(retainMsgType)) {
					retainMsgType = EnumMqttInRetainType.SEND.getType();
				}
				if (!EnumMqttInRetainType.SEND.getType().equals(retainMsgType)) {
					if (EnumMqttInRetainType.SEND_ONLY_ONCE.getType().equals(retainMsgType)) {
						if (!node.getRetainMsgFlag()) {
							node.setRetainMsgFlag(true);
							Long nowTime = System.currentTimeMillis();
							if (nowTime - node.getSubscribeTime() > 3000) {
								continue;
							}
						}
					} else if (EnumMqttInRetainType.NO_SEND.getType().equals(retainMsgType)) {
						continue;
					}
				}
			}
			Message message = null;
			if ("buffer".equals(node.datatype)) {
				// The bytes come from the platform default charset.
				byte[] bytes = msg.getBytes();
				message = new Message(node.getFlowId(), Message.EnumDataType.BINARY, bytes, node.getRuntimeContext());
			} else if ("json".equals(node.datatype) || "auto-detect".equals(node.datatype)) {
				try {
					// For example, {"a":1} becomes a map and 42 stays text; any parse failure
					// falls back to text.
					if (msg.startsWith("{") && msg.endsWith("}")) {
						Map<String, Object> jsonMap = JSONObject.parseObject(msg, Map.class);
						message = new Message(node.getFlowId(), Message.EnumDataType.JSON, jsonMap, node.getRuntimeContext());
					} else if (msg.startsWith("[") && msg.endsWith("]")) {
						List<Map> jsonList = JSONObject.parseArray(msg, Map.class);
						message = new Message(node.getFlowId(), Message.EnumDataType.JSON, jsonList, node.getRuntimeContext());
					} else {
						message = new Message(node.getFlowId(), Message.EnumDataType.TEXT, msg, node.getRuntimeContext());
					}
				} catch (Exception e) {
					message = new Message(node.getFlowId(), Message.EnumDataType.TEXT, msg, node.getRuntimeContext());
				}
			} else {
				message = new Message(node.getFlowId(), Message.EnumDataType.TEXT, msg, node.getRuntimeContext());
			}
			message.setProp("topic", Message.EnumDataType.TEXT, topic);
			// 未配置qos时与订阅时一致，按0处理
			message.setProp("qos", Message.EnumDataType.NUMBER,
					StringUtils.isNotBlank(node.qos) ? Integer.parseInt(node.qos) : 0);
			// This is true only when rap is on and the incoming message was retained.
			message.setProp("retain", Message.EnumDataType.BOOLEAN, needToSetRetain);

			// complete() runs even on a null result, but wired nodes receive a message only when
			// one is returned.
			Message newMessage = node.processMessage(message);
			LOGGER.info("mqtt in节点处理完成{}", node.getId());
			node.complete(newMessage);
			if (newMessage != null) {
				// Wires form a list of output ports, each holding target nodes; null targets are
				// skipped.
				for (List<AbsNode> absNodes : node.getWires()) {
					for (AbsNode absNode : absNodes) {
						if (absNode != null) {
							absNode.onMessage(newMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Only enqueues the message; all processing happens on the thread running consume().
	 */
	public static void executeMqtt(String forwardId, String clientId, String topic, String msg, String subTopic,
								   Map<String, Object> extInfo) {
		LOGGER.info("MQTT节点接收到消息，forwardId:{}, clientId:{}, topic:{}, subTopic:{}, msg:{}", forwardId, clientId, topic, subTopic, msg);
		MqttInMsg mqttInMsg = new MqttInMsg();
		mqttInMsg.setForwardId(forwardId);
		mqttInMsg.setClientId(clientId);
		mqttInMsg.setTopic(topic);
		mqttInMsg.setSubTopic(subTopic);
		mqttInMsg.setMsg(msg);
		mqttInMsg.setExtInfo(extInfo);
		queue.add(mqttInMsg);
	}

	/**
	 * A blank flowId returns the whole live registry; otherwise it returns the list under
	 * flowId_topic, or null.
	 */
	public static Object getNodeCache(String flowId, String topic) {
		if (StringUtils.isBlank(flowId)) {
			return flowIdTopic2NodeList;
		}
		String key = flowId + "_" + topic;
		return flowIdTopic2NodeList.get(key);
	}

	/**
	 * Looks for a cached message from this node's client with the same text that is under 3000 ms
	 * old. For example, a publish at 0 ms followed by an echo at 2500 ms matches; an echo at 3100
	 * ms is pruned instead.
	 */
	private Boolean checkMsgIsSameClientId(MqttInMsg mqttInMsg) {
		String clientIdByNode = this.clientId;
		if (StringUtils.isBlank(clientIdByNode)) {
			return false;
		}
		List<MqttSameClientIdMsg> mqttSameClientIdMsgs = clientId2MsgList.get(clientIdByNode);
		if (mqttSameClientIdMsgs == null || mqttSameClientIdMsgs.size() == 0) {
			return false;
		}
		Long ts = System.currentTimeMillis();
		Iterator<MqttSameClientIdMsg> iterator = mqttSameClientIdMsgs.iterator();
		while (iterator.hasNext()) {
			MqttSameClientIdMsg cacheMsgData = iterator.next();
			String msgByCache = cacheMsgData.getMsg();
			if (msgByCache.equals(mqttInMsg.getMsg())) {
				if (ts - cacheMsgData.getTs() < 3000) {
					iterator.remove();
					clearInvalidSameClientIdMsg();
					return true;
				}
			}
		}
		clearInvalidSameClientIdMsg();
		return false;
	}

	public String getClientId() {
		return clientId;
	}

	public Boolean getNl() {
		return nl;
	}

	public String getForwardId() {
		return forwardId;
	}

	public String getQos() {
		return qos;
	}

	public String getTopic() {
		return topic;
	}

	public String getTopicType() {
		return topicType;
	}

	public String getDatatype() {
		return datatype;
	}

	public Integer getInputs() {
		return inputs;
	}

	public Boolean getRap() {
		return rap;
	}

	public String getRh() {
		return rh;
	}

	public Long getSubscribeTime() {
		return subscribeTime;
	}

	public Boolean getRetainMsgFlag() {
		return retainMsgFlag;
	}

	public void setRetainMsgFlag(Boolean retainMsgFlag) {
		this.retainMsgFlag = retainMsgFlag;
	}

	/**
	 * Caches the message only if some registered node uses this client id with nl on, so the cache
	 * does not grow for clients nobody filters on.
	 */
	public static void addSameClientIdMsg(String clientId, String topic, String msg) {
		clearInvalidSameClientIdMsg();
		Long ts = System.currentTimeMillis();
		// 如果不存在有相同客户端的mqttin节点，就不需要缓存该消息
		Boolean existClientId = false;
		synchronized (flowIdTopic2NodeList) {
		for (List<RuleEngineMqttInNode> nodeList: flowIdTopic2NodeList.values()) {
			for (RuleEngineMqttInNode node: nodeList) {
				String clientIdByNode = node.getClientId();
				if (clientId.equals(clientIdByNode) && node.getNl()) {
					existClientId = true;
					break;
				}
			}
			if (existClientId) {
				break;
			}
		}
		}
		if (existClientId) {
			MqttSameClientIdMsg mqttSameClientIdMsg = new MqttSameClientIdMsg(clientId, topic, ts, msg);
			List<MqttSameClientIdMsg> msgList = clientId2MsgList.get(clientId);
			if (msgList == null) {
				msgList = new ArrayList<>();
				clientId2MsgList.put(clientId, msgList);
			}
			msgList.add(mqttSameClientIdMsg);
		}
	}

	/**
	 * Removes entries older than 3000 ms; lists left empty stay in the map under their client id.
	 */
	public static void clearInvalidSameClientIdMsg() {
		Long ts = System.currentTimeMillis();

		for (String clientId: clientId2MsgList.keySet()) {
			List<MqttSameClientIdMsg> msgList = clientId2MsgList.get(clientId);
			Iterator<MqttSameClientIdMsg> iterator = msgList.iterator();
			while (iterator.hasNext()) {
				MqttSameClientIdMsg node = iterator.next();
				if (ts - node.getTs() > 3000) {
					iterator.remove();
				}
			}
		}
	}
}
