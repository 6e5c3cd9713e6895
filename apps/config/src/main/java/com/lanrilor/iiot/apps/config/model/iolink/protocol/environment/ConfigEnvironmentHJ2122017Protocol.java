/*
 * Declares a data model under iiot_config_base_protocol holding an IP address and a port, and
 * turns a protocol record into driver JSON. getJson takes the base JSON built from protocolData by
 * getBaseJson. It then adds a fixed device number and a type-name,assembly ClassType string.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.environment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_environment_hj212_2017_protocol", parent = "iiot_config_base_protocol",
		type = SDK.Model.ModelType.Data, displayName = "环保 hj212_2017协议模型")
public class ConfigEnvironmentHJ2122017Protocol extends Model {

	static Property IP = Property.String().displayName("IP地址").tooltips("请输入IP地址");

	/**
	 * The port defaults to 1883 and, unlike the car models, has no range limit or required flag.
	 */
	static Property Port = Property.Integer().displayName("端口").defaultValue(1883);

	@SuppressWarnings("unchecked")
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		if (protocolData == null) {
			return null;
		}

		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
		// DeviceNo is always written as 1, whatever the record holds.
		jsonData.put("DeviceNo", 1);
		jsonData.put("ClassType", "SIE.SCADA.IO.HJ212_2017.HJ212_2017Config,SIE.SCADA.IO.HJ212_2017.dll");
		return jsonData;
	}

}
