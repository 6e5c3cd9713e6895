/*
 * Declares a data model under iiot_config_base_protocol that holds only a listening port. getJson
 * copies nothing itself: it takes the base JSON for protocolData and adds a ClassType string.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.instrument;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_instrument_situoli_gps_protocol", parent = "iiot_config_base_protocol",
		type = SDK.Model.ModelType.Data, displayName = "仪器 思拓力gps  协议模型")
public class ConfigInstrumentSituoliGpsProtocol extends Model {

	/**
	 * Required and bounded to 0–65535. The default 0 is a valid value under these limits.
	 */
	static Property Port = Property.Integer().displayName("端口").tooltips("请输入端口").defaultValue(0).minValue(0)
			.maxValue(65535).isRequired();

	@SuppressWarnings("unchecked")
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		// Null protocolData yields null, and no base JSON is built.
		if (protocolData == null) {
			return null;
		}

		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
		jsonData.put("ClassType", "SIE.SCADA.IO.SiTuoLi.SiTuoLiConfig,SIE.SCADA.IO.SiTuoLi.dll");
		return jsonData;
	}

}
