/*
 * Declares a data model under iiot_config_base_protocol with an IP address and a port. getJson
 * returns the map that getBaseJson builds from protocolData, with a ClassType string added that
 * names the driver type and its assembly.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.instrument;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_instrument_iec102_protocol", parent = "iiot_config_base_protocol",
		type = SDK.Model.ModelType.Data, displayName = "仪器 IEC102 协议模型")
public class ConfigInstrumentIec102Protocol extends Model {

	static Property IpAddress = Property.String().displayName("IP地址").tooltips("请输入IP地址");

	/**
	 * Defaults to port 2404 and sets no bounds, so any integer can be stored.
	 */
	static Property Port = Property.Integer().displayName("端口").defaultValue(2404);

	@SuppressWarnings("unchecked")
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		// Returns null for null input instead of building a base map.
		if (protocolData == null) {
			return null;
		}

		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
		jsonData.put("ClassType", "SIE.SCADA.IO.IEC102.IEC102Config,SIE.SCADA.IO.IEC102.dll");
		return jsonData;
	}

}
