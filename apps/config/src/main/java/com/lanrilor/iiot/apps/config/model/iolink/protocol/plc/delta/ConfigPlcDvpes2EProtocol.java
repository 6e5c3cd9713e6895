/*
 * Defines the protocol settings for this Delta PLC model and converts a saved protocol record into
 * its JSON configuration map. getJson reads the map from the record set's "getBaseJson" call and
 * passes the encoding and communication keys through NumberUtils.parseInteger. It then adds a
 * fixed PLC type and driver class name.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.delta;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(
		name = "iiot_config_plc_dvpes2e_protocol",
		parent = "iiot_config_base_protocol",
		type = SDK.Model.ModelType.Data,
		displayName = "Plc Delta DVPES2E 协议模型")
public class ConfigPlcDvpes2EProtocol extends Model {

	static Property DeviceNo = Property.Integer()
			.displayName("设备地址")
			.tooltips("请输入设备地址")
			.defaultValue(1)
			.isRequired();
	static Property CommunicationModel = Property.Enum()
			.displayName("通信模块")
			.tooltips("请选择通信模块")
			.values(new LinkedHashMap<String, String>() {
				{
					put("1", "ASCII");
					put("2", "RTU");
					put("3", "TCP");
				}
			})
			.defaultValue("1")
			.isRequired();
	/**
	 * Not marked required, unlike the other three properties; its default key "4" is ASCII.
	 */
	static Property StringFormat = Property.Enum()
			.displayName("字符串编码")
			.values(new LinkedHashMap<String, String>() {
				{
					put("1", "GB2312");
					put("2", "Unicode");
					put("3", "UTF8");
					put("4", "ASCII");
				}
			})
			.defaultValue("4");
	static Property MaxPackageLength = Property.Integer()
			.displayName("数据包最大长度")
			.defaultValue(40)
			.minValue(1)
			.maxValue(60)
			.isRequired();

	/**
	 * Null protocolData returns null before rs is used; the puts below replace any same-named base
	 * keys.
	 */
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		if (protocolData == null) {
			return null;
		}
		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
		jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
		jsonData.put("CommunicationModel", NumberUtils.parseInteger(jsonData.get("CommunicationModel")));
		// Fixed at 2, as in every other model in this package except AH500, which writes 1.
		jsonData.put("PLCType", 2);
		jsonData.put("ClassType", "SIE.SCADA.IO.DVP.DVPConfig,SIE.SCADA.IO.DVP.dll");
		return jsonData;
	}

}
