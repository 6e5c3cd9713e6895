/*
 * Declares a data model under iiot_config_base_protocol for a host and port device and turns a
 * protocol record into driver JSON. getJson starts from the map that getBaseJson returns for
 * protocolData. It adds a ClassType string and the fixed values DeviceNo 1, StringFormat 4 and
 * MaxPackageLength 40.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.car;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_car_weiss_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "汽车研究眼 weiss  协议模型")
public class ConfigCarWeissProtocol extends Model {

	static Property HostIp = Property.String().displayName("设备地址").tooltips("请输入设备地址");

	/**
	 * Port must be given and stay within 0–65535. It defaults to 0.
	 */
	static Property Port = Property.Integer().displayName("端口").tooltips("请输入端口").defaultValue(0).minValue(0)
			.maxValue(65535).isRequired();

	static Property DeviceNo = Property.Integer().defaultValue(1);

	static Property StringFormat = Property.Integer().defaultValue(4);

	static Property MaxPackageLength = Property.Integer().defaultValue(40);

	@SuppressWarnings("unchecked")
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		// Null input short-circuits to null, so callers must handle a null map.
		if (protocolData == null) {
			return null;
		}

		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
		// This ClassType differs from the sibling new-protocol model only in its type path. It is
		// the one field that tells the two outputs apart.
		jsonData.put("ClassType", "SIE.SCADA.IO.GACDrv.Weiss.WeissConfig,SIE.SCADA.IO.GACDrv.dll");
		// These puts overwrite any keys of the same name that getBaseJson may have produced.
		jsonData.put("DeviceNo", 1);
		jsonData.put("StringFormat", 4);
		jsonData.put("MaxPackageLength", 40);
		return jsonData;
	}

}
