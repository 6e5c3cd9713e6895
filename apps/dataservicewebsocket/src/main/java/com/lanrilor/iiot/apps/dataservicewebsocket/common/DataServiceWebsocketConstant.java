/*
 * Holds shared names for the service: the app name, the deployment, service and replica
 * identifiers, record-set slots, iiot_thing model and field keys, and queue channel keys.
 * DEPLOYMENT, CURRENT_SERVICE_NAME, CURRENT_REPLICA_NAME and the Rs fields are mutable statics
 * that start as null. They must be assigned before code such as AppUtil.getWebsocketGroup reads
 * them.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class DataServiceWebsocketConstant {

	public static String CURRENT_APP_NAME = "iiot_dataservice_websocket";

	public static String DEPLOYMENT;
	public static String CURRENT_SERVICE_NAME;
	public static String CURRENT_REPLICA_NAME;

	/**
	 * Static RecordSet slots, each null until assigned, shared by every class that reads them.
	 */
	public static class Rs {


		public static RecordSet RS_CONFIG;
		public static RecordSet RS_CHANNEL;
		public static RecordSet RS_SUBSCRIBE;
		public static RecordSet RS_TAG;
		public static RecordSet RS_FORWARDCONFIG_CACHE;
		public static RecordSet RS_WEBSOCKET_SERVER_HANDLER;
		public static RecordSet RS_TASK;

	}

	/**
	 * App name that DataUtil2 puts in front of final ids, so id 42 becomes iiot_thing.42. It is
	 * also set as the app name of converted metas and passed by ModelUtil as the App argument.
	 */
	public static String THING_APP_NAME = "iiot_thing";

    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

	public static final String IIOT_THING_PROPERTY = "iiot_thing_property";

	public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";

	public static final String TS = "ts";
	public static final String VALUE = "value";
	public static final String QS = "qs";

	/**
	 * Map keys read from property and tag records: entity and property ids, and the custom
	 * property id that DataUtil2 turns into a property's name.
	 */
	public static final String ENTITY_ID = "entity_id";
	public static final String PROPERTY_ID = "property_id";

	public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

	public static final String CLIENT_ID = "client_id";

	public static final String GROUP = "group";

    public static final String NAME = "name";

	/**
	 * Redis channel names for websocket subscribe data, rule-engine subscribe data and path
	 * callback data. All three share the iiot:queue:data: prefix.
	 */
	public static class RedisKey {

		public static final String WS_SUBSCRIBE_DATA_CHANNEL = "iiot:queue:data:ws_subscribe";

		public static final String WS_SUBSCRIBE_RULE_ENGINE_DATA_CHANNEL = "iiot:queue:data:ws_subscribe_ruleengine";

		public static final String WS_PATH_CALLBACK_DATA_CHANNEL = "iiot:queue:data:ws_path_callback";

	}

}
