package com.lanrilor.iiot.apps.node.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.node.common.EdgeNodeConstant;
import com.lanrilor.iiot.apps.node.common.message.OrderMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "mqtt_server_handler",parent = "mqtt_server_handler",displayName = "mqtt服务端处理器",type = SDK.Model.ModelType.Data)
public class MqttServerHandlerExt extends Model {

	private final static Logger logger = LoggerFactory.getLogger(MqttServerHandlerExt.class);

	/**
	 * Client ids already seen since connecting, so the pending order check runs once per
	 * connection. This is a concurrent set, and a single add both checks and records the id.
	 */
	private final Set<String> connectClientIds = ConcurrentHashMap.newKeySet();

	/**
	 * On a client's first ping after connecting, sends any log order stored in Redis while it was
	 * offline, then removes that entry. Later pings only call the parent handler.
	 */
	public void onPing(RecordSet rs,String clientId){
		rs.callSuper(MqttServerHandlerExt.class,"onPing",clientId);
		// The id is added before the Redis lookup and released again if the send fails, so a
		// failed send is retried on the next ping.
		if(!connectClientIds.add(clientId)){
			return;
		}
		try{
			RecordSet redis = rs.getMeta().get("redis_utils");
			String orderString = (String)redis.call("hget",EdgeNodeConstant.RedisKey.ORDER_EDGE_LOG,clientId);
			if(StringUtils.isNotBlank(orderString)){
				// The client id is used as the entity id; mark holds the serial number sent with
				// the order.
				RecordSet entityInfo = rs.getMeta().get(EdgeNodeConstant.IIOT_THING_ENTITY).find(Filter.equal("id",clientId),1,0,"");
				String sn = entityInfo.getStr("mark");
				OrderMessage orderMessage = JSON.parseObject(orderString,OrderMessage.class);
				rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice",clientId,sn,orderMessage);
				// The stored order is deleted only after it has been sent, so if sending throws,
				// it stays in Redis.
				redis.call("hdel",EdgeNodeConstant.RedisKey.ORDER_EDGE_LOG, Arrays.asList(clientId));
			}
		}catch (Exception ex){
			connectClientIds.remove(clientId);
			logger.error("边缘管理-->mqtt连接扩展:onPing失败："+ex.getMessage());
		}
		// Closes the business data access for this meta after each first ping, whether or not the
		// lookup succeeded.
		ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
	}

	public void onClientDisconnected(RecordSet rs, String sessionId, Map<String, Object> extendArgs){
		RecordSet nettyChannelRs = rs.getMeta().get("netty_channel");
		// Looks up the client id before the parent handler runs, while the channel record can
		// still be read.
		String clientId = nettyChannelRs.browse(sessionId).getStr("client_id");
		if(StringUtils.isNotBlank(clientId)){
			connectClientIds.remove(clientId);
		}
		rs.callSuper(MqttServerHandlerExt.class,"onClientDisconnected",sessionId,extendArgs);
	}
}
