/*
 * Supplies fixed naming values for the websocket data service: a constant application name, the
 * short local host name, and a group name derived from the replica name.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {


	public static String getAppName(RecordSet rs) {
		return "iiot_dataservice_websocket";
	}

	/**
	 * Keeps the host name up to its first dot, so "abc.def" gives "abc". A name that starts with a
	 * dot is kept whole because only an index above 0 is cut. A lookup failure returns
	 * "UnknownHost".
	 */
	public static String getHostName() {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			String hostName = localHost.getHostName();
			int endIndex = hostName.indexOf('.');
			if (endIndex > 0) {
				hostName = hostName.substring(0, endIndex);
			}
			return hostName;
		} catch (UnknownHostException e) {
			return "UnknownHost";
		}
	}

	/**
	 * A replica name containing "websocket" loses its last hyphen-delimited segment, so
	 * "x-websocket-7" becomes "x-websocket". Any other name is returned unchanged.
	 * CURRENT_REPLICA_NAME must be assigned before this is called.
	 */
	public static String getWebsocketGroup() {

		String websocketGroup = DataServiceWebsocketConstant.CURRENT_REPLICA_NAME;

		if(websocketGroup.contains("websocket")){
			String serviceName = websocketGroup.substring(0, websocketGroup.lastIndexOf("-"));
			websocketGroup = serviceName;
		}
		return websocketGroup;
	}

}
