/*
 * Defines the protocol settings for this Delta PLC model and converts a saved protocol record into
 * its JSON configuration map. getJson rewrites the map from the record set's "getBaseJson" call.
 * Both enum keys go through NumberUtils.parseInteger, and a fixed PLC type and driver class are
 * set.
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
		name = "iiot_config_plc_ah500_protocol",
		parent = "iiot_config_base_protocol",
		type = SDK.Model.ModelType.Data,
		displayName = "Plc Delta AH500 协议模型")
public class ConfigPlcAh500Protocol extends Model {

	static Property DeviceNo = Property.Integer()
			.displayName("设备地址")
			.tooltips("请输入设备地址")
			.defaultValue(1)
			.isRequired();
	/**
	 * The LinkedHashMap keeps keys "1" to "3" in the written order; the default "1" is ASCII.
	 */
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
	 * Null protocolData returns null before rs is used; later puts replace any same-named base
	 * keys.
	 */
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		if (protocolData == null) {
			return null;
		}
		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
		jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
		jsonData.put("CommunicationModel", NumberUtils.parseInteger(jsonData.get("CommunicationModel")));
		// Fixed at 1 here, while the other models in this package write 2.
		jsonData.put("PLCType", 1);
		jsonData.put("ClassType", "SIE.SCADA.IO.DVP.DVPConfig,SIE.SCADA.IO.DVP.dll");
		return jsonData;
	}

}
