/*
 * Registers the net_manager data model, which creates, looks up and stops records of the
 * netty_channel model that carry MQTT and WebSocket connections. Each start method checks the
 * address, the port and, for clients, the client id, then builds a map of channel fields. It
 * creates a netty_channel record from that map, calls init and then an open method on it, and
 * returns the record. The map-based variants unpack an argument map with casts and delegate to the
 * typed starters. The lookups filter on the fields the starters write, and stopMqttClient finds a
 * client channel through findClientChannel before exiting and deleting it.
 */
package com.lanrilor.iiot.apps.net.model;

import com.lanrilor.iiot.apps.net.common.enums.MqttVersionEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.RegexUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(
		name = "net_manager",
		type = SDK.Model.ModelType.Data,
		displayName = "网络通讯管理器"
)
public class NetManager extends Model {


	/**
	 * Starts a listening MQTT channel. The address must match either the ipv4 pattern from
	 * RegexUtils or the inline host-name pattern. The inline pattern needs at least one dot, so a
	 * dotless name such as localhost fails it. The port is only checked for null.
	 */
	public RecordSet startMqttServer(RecordSet rs, String flag, String ip, Integer port, String protocol_type, int thread_num) {
		// 判断ip地址的格式是否正确
		if (!(RegexUtils.match(RegexUtils.getRegex("ipv4"), ip) ||
				RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip))) {
			throw new AppException(String.format("地址格式错误【%s】", ip));
		}
		// 判断端口是否正确
		if (port == null) {
			throw new AppException("port不能为空");
		}
		// Both server starters write local_ip and local_port with is_listener true and role "1".
		// The client starters write remote_ip and remote_port with is_listener false and role "2",
		// which is the role findClientSession and findClientChannel match on.
		String session_model_name = "netty_channel";
		Map<String, Object> channel_map = new HashMap<String, Object>() {{
			put("type", "mqtt");
			put("protocol_type", protocol_type);
			put("role", "1");
			put("flag", flag);
			put("local_ip", ip);
			put("local_port", port);
			put("is_listener", true);
			put("thread_num", thread_num);
		}};
		// The model is looked up by name in the record set's metadata and a new record is created
		// from the map. init runs before open, and an exception from either propagates to the
		// caller with the record already created.
		RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
		channel.call("init");
		channel.call("open");
		return channel;
	}

	/**
	 * Same steps as startMqttServer, but with type websocket and an extra route key, which is
	 * stored as given, including null.
	 */
	public RecordSet startWebSocketServer(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String route, int thread_num) {
		// 判断ip地址的格式是否正确
		if (!(RegexUtils.match(RegexUtils.getRegex("ipv4"), ip) ||
				RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip))) {
			throw new AppException(String.format("地址格式错误【%s】", ip));
		}
		// 判断端口是否正确
		if (port == null) {
			throw new AppException("port不能为空");
		}
		String session_model_name = "netty_channel";
		Map<String, Object> channel_map = new HashMap<String, Object>() {{
			put("type", "websocket");
			put("protocol_type", protocol_type);
			put("role", "1");
			put("route", route);
			put("flag", flag);
			put("local_ip", ip);
			put("local_port", port);
			put("is_listener", true);
			put("thread_num", thread_num);
		}};
		RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
		channel.call("init");
		channel.call("open");
		return channel;
	}

	/**
	 * Starts an outbound MQTT 3.1.1 client channel. Besides the address and port checks, it
	 * rejects a null, empty or whitespace-only clientId, which the lookup methods below also
	 * require.
	 */
	public RecordSet startMqttClient(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String clientId, String userName, String password, Long cacheTime, Long reconnectTime) {
		if (!(RegexUtils.match(RegexUtils.getRegex("ipv4"), ip) ||
				RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip))) {
			throw new AppException(String.format("地址格式错误【%s】", ip));
		}
		// 判断端口是否正确
		if (port == null) {
			throw new AppException("port不能为空");
		}
		if (StringUtils.isBlank(clientId)) {
			throw new AppException("clientId不能为空");
		}
		// Reconnect intervals below 5000 are raised to that floor: 3000 becomes 5000, 8000 stays
		// 8000, and null is left null and stored as null.
		if (null != reconnectTime && reconnectTime < 5000) {
			reconnectTime = 5000L;
		}

		String session_model_name = "netty_channel";
		// The reassigned parameter is copied to a new local because the anonymous map initializer
		// can only capture effectively final variables.
		Long finalReconnectTime = reconnectTime;
		Map<String, Object> channel_map = new HashMap<String, Object>() {{
			put("type", "mqtt");
			put("protocol_type", protocol_type);
			put("role", "2");
			put("flag", flag);
			put("remote_ip", ip);
			put("remote_port", port);
			put("is_listener", false);
			put("client_id", clientId);
			put("user_name", userName);
			put("password", password);
			put("cacheTime", cacheTime);
			put("reconnectTime", finalReconnectTime);
			// This starter and startMqtt5Client differ only in this version value and in which
			// open method they call.
			put("mqtt_version", MqttVersionEnums.MQTT3_1_1.getVersion());
		}};
		RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
		channel.call("init");
		channel.call("open");
		return channel;
	}

	/**
	 * Unpacks flag, ip, port, protocol_type, clientId, userName, password, cacheTime and
	 * reconnectTime, then delegates. A cast throws ClassCastException if, for example, port holds
	 * a Long or cacheTime holds an Integer. A missing port or clientId becomes null and is
	 * rejected by startMqttClient.
	 */
	public RecordSet startMqttClient1(RecordSet rs, Map<String, Object> args) {
		String flag = (String) args.get("flag");
		String ip = (String) args.get("ip");
		Integer port = (Integer) args.get("port");
		String protocol_type = (String) args.get("protocol_type");
		String clientId = (String) args.get("clientId");
		String userName = (String) args.get("userName");
		String password = (String) args.get("password");
		Long cacheTime = (Long) args.get("cacheTime");
		Long reconnectTime = (Long) args.get("reconnectTime");
		return this.startMqttClient(rs, flag, ip, port, protocol_type, clientId, userName, password, cacheTime, reconnectTime);
	}

	/**
	 * Same checks and reconnect floor as startMqttClient, but it stores the MQTT 5.0 version and
	 * calls openMqtt5Client instead of open after init.
	 */
	public RecordSet startMqtt5Client(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String clientId, String userName, String password, Long cacheTime, Long reconnectTime) {
		if (!(RegexUtils.match(RegexUtils.getRegex("ipv4"), ip) ||
				RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip))) {
			throw new AppException(String.format("地址格式错误【%s】", ip));
		}
		// 判断端口是否正确
		if (port == null) {
			throw new AppException("port不能为空");
		}
		if (StringUtils.isBlank(clientId)) {
			throw new AppException("clientId不能为空");
		}
		if (null != reconnectTime && reconnectTime < 5000) {
			reconnectTime = 5000L;
		}

		String session_model_name = "netty_channel";
		Long finalReconnectTime = reconnectTime;
		Map<String, Object> channel_map = new HashMap<String, Object>() {{
			put("type", "mqtt");
			put("protocol_type", protocol_type);
			put("role", "2");
			put("flag", flag);
			put("remote_ip", ip);
			put("remote_port", port);
			put("is_listener", false);
			put("client_id", clientId);
			put("user_name", userName);
			put("password", password);
			put("cacheTime", cacheTime);
			put("reconnectTime", finalReconnectTime);
			put("mqtt_version", MqttVersionEnums.MQTT5_0.getVersion());
		}};
		RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
		channel.call("init");
		channel.call("openMqtt5Client");
		return channel;
	}

	/**
	 * Starts an outbound WebSocket client channel. Unlike the MQTT clients it adds route and
	 * stores no user name, password, cacheTime or mqtt_version.
	 */
	public RecordSet startWebSocketClient(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String route, String clientId, Long reconnectTime) {
		// 判断ip地址的格式是否正确
		if (!(RegexUtils.match(RegexUtils.getRegex("ipv4"), ip) ||
				RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip))) {
			throw new AppException(String.format("地址格式错误【%s】", ip));
		}
		// 判断端口是否正确
		if (port == null) {
			throw new AppException("port不能为空");
		}
		if (StringUtils.isBlank(clientId)) {
			throw new AppException("clientId不能为空");
		}
		if (null != reconnectTime && reconnectTime < 5000) {
			reconnectTime = 5000L;
		}
		String session_model_name = "netty_channel";
		Long finalReconnectTime = reconnectTime;
		Map<String, Object> channel_map = new HashMap<String, Object>() {{
			put("type", "websocket");
			put("protocol_type", protocol_type);
			put("route", route);
			put("role", "2");
			put("flag", flag);
			put("remote_ip", ip);
			put("remote_port", port);
			put("is_listener", false);
			put("client_id", clientId);
			put("reconnectTime", finalReconnectTime);
		}};
		RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
		channel.call("init");
		channel.call("open");
		return channel;
	}

	/**
	 * Variant of startWebSocketClient that also stores thread_num, which may be null because it is
	 * an Integer, and merges in callback entries.
	 */
	public RecordSet startWebSocketClient2(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String route, String clientId, Long reconnectTime, Integer thread_num, Map<String, String> callBackMap) {
		// 判断ip地址的格式是否正确
		if (!(RegexUtils.match(RegexUtils.getRegex("ipv4"), ip) ||
				RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip))) {
			throw new AppException(String.format("地址格式错误【%s】", ip));
		}
		// 判断端口是否正确
		if (port == null) {
			throw new AppException("port不能为空");
		}
		if (StringUtils.isBlank(clientId)) {
			throw new AppException("clientId不能为空");
		}
		if (null != reconnectTime && reconnectTime < 5000) {
			reconnectTime = 5000L;
		}
		String session_model_name = "netty_channel";
		Long finalReconnectTime = reconnectTime;
		Map<String, Object> channel_map = new HashMap<String, Object>() {{
			put("type", "websocket");
			put("protocol_type", protocol_type);
			put("route", route);
			put("role", "2");
			put("flag", flag);
			put("remote_ip", ip);
			put("remote_port", port);
			put("is_listener", false);
			put("client_id", clientId);
			put("reconnectTime", finalReconnectTime);
			put("thread_num", thread_num);
		}};
		// putAll runs after the fixed keys, so a callBackMap entry with the same key overrides
		// them: a "route" entry of "/b" replaces a route argument of "/a". A null or empty map is
		// skipped.
		if (MapUtils.isNotEmpty(callBackMap)) {
			channel_map.putAll(callBackMap);
		}
		RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
		channel.call("init");
		channel.call("open");
		return channel;
	}

	/**
	 * Returns null without creating anything when args is null or empty. Otherwise it unpacks
	 * seven keys and delegates to startWebSocketClient.
	 */
	public RecordSet startWebSocketClient1(RecordSet rs, Map<String, Object> args) {
		if (MapUtils.isEmpty(args)) {
			return null;
		}
		String flag = (String) args.get("flag");
		String ip = (String) args.get("ip");
		Integer port = (Integer) args.get("port");
		String protocol_type = (String) args.get("protocol_type");
		String route = (String) args.get("route");
		String clientId = (String) args.get("clientId");
		Long reconnectTime = (Long) args.get("reconnectTime");
		return this.startWebSocketClient(rs, flag, ip, port, protocol_type, route, clientId, reconnectTime);
	}

	/**
	 * Like startWebSocketClient1, but it also reads thread_num and callBackMap. A callBackMap
	 * value that is not a Map fails the cast at once. Because of erasure, the entries inside the
	 * map are not checked against String here.
	 */
	public RecordSet startWebSocketClient2Agg(RecordSet rs, Map<String, Object> args) {
		if (MapUtils.isEmpty(args)) {
			return null;
		}
		String flag = (String) args.get("flag");
		String ip = (String) args.get("ip");
		Integer port = (Integer) args.get("port");
		String protocol_type = (String) args.get("protocol_type");
		String route = (String) args.get("route");
		String clientId = (String) args.get("clientId");
		Long reconnectTime = (Long) args.get("reconnectTime");
		Integer threadNum = (Integer) args.get("thread_num");
		Map<String, String> callBackMap = (Map<String, String>) args.get("callBackMap");
		return this.startWebSocketClient2(rs, flag, ip, port, protocol_type, route, clientId, reconnectTime, threadNum, callBackMap);
	}

	/**
	 * MQTT 5 counterpart of startMqttClient1: it reads the same nine keys and delegates to
	 * startMqtt5Client.
	 */
	public RecordSet startMqtt5Client1(RecordSet rs, Map<String, Object> args) {
		String flag = (String) args.get("flag");
		String ip = (String) args.get("ip");
		Integer port = (Integer) args.get("port");
		String protocol_type = (String) args.get("protocol_type");
		String clientId = (String) args.get("clientId");
		String userName = (String) args.get("userName");
		String password = (String) args.get("password");
		Long cacheTime = (Long) args.get("cacheTime");
		Long reconnectTime = (Long) args.get("reconnectTime");
		return this.startMqtt5Client(rs, flag, ip, port, protocol_type, clientId, userName, password, cacheTime, reconnectTime);
	}

	/**
	 * Finds the channel through findClientChannel, which lacks the connected and running
	 * conditions of findClientSession, so a disconnected channel is still found. A blank clientId
	 * throws, and no match does nothing.
	 */
	public void stopMqttClient(RecordSet rs, String flag,
							   String clientId) {
		RecordSet session = this.findClientChannel(rs, flag, clientId);
		if (session != null && session.any()) {
			// exit runs first. The handler is fetched before the session record is deleted, so
			// both calls run while the record still exists. The handler is deleted only when a
			// non-empty one is returned.
			session.call("exit");
			RecordSet handler = (RecordSet) session.call("getHandler");
			if (handler != null && handler.any()) {
				handler.delete();
			}
			session.delete();
		}
	}


	/**
	 * Always requires is_connected true and adds an equality condition for each of flag, role and
	 * clientId that is not blank. With all three blank, it returns every connected record of the
	 * named model.
	 */
	public RecordSet findSessions(RecordSet rs, String session_model_name, String flag, String role, String clientId) {
		Filter filter = Filter.equal("is_connected", true);
		if (StringUtils.isNotBlank(flag)) {
			filter = filter.and(Filter.equal("flag", flag));
		}

		if (StringUtils.isNotBlank(role)) {
			filter = filter.and(Filter.equal("role", role));
		}
		if (StringUtils.isNotBlank(clientId)) {
			filter = filter.and(Filter.equal("client_id", clientId));
		}

		return rs.getMeta().get(session_model_name).find(filter, null, null, null);
	}

	@SDK.MethodService(description = "查找客户端会话")
	public RecordSet findClientSession(RecordSet rs, String session_model_name, String flag, String clientId) {
		if (StringUtils.isBlank(clientId)) {
			throw new AppException("clientId不能为空");
		}

		// Matches connected, running client-role records with the given client_id, narrowed by
		// flag only when flag is not blank.
		Filter filter = Filter.equal("is_connected", true)
				.and(Filter.equal("client_id", clientId))
				.and(Filter.equal("role", "2"))
				.and(Filter.equal("is_running", true))
				;
		if (!StringUtils.isBlank(flag)) {
			filter = filter.and(Filter.equal("flag", flag));
		}

		return rs.getMeta().get(session_model_name).find(filter, 1,0,"");
	}

	@SDK.MethodService(description = "查找客户端通道")
	public RecordSet findClientChannel(RecordSet rs, String flag, String clientId) {
		if (StringUtils.isBlank(clientId)) {
			throw new AppException("clientId不能为空");
		}

		// Searches netty_channel directly instead of taking a model name, and matches only
		// client_id and role "2", plus flag when it is given.
		Filter filter = Filter.equal("client_id", clientId)
                .and(Filter.equal("role", "2"))
                ;
		if (!StringUtils.isBlank(flag)) {
			filter = filter.and(Filter.equal("flag", flag));
		}

		return rs.getMeta().get("netty_channel").find(filter, 1,0,"");
	}
}
