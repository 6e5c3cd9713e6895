/*
 * Defines the protocol settings for this PLC model and converts a saved protocol record into its
 * JSON configuration map. getJson starts from the map returned by the record set's "getBaseJson"
 * call, then overwrites the encoding, device number and driver class entries.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.allenBradley;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(
		name = "iiot_config_plc_micro500_protocol",
		parent = "iiot_config_base_protocol",
		type = SDK.Model.ModelType.Data,
		displayName = "Plc Allen Bradley Micro500 协议模型")
public class ConfigPlcMicro500Protocol extends Model {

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
		// This model has no DeviceNo property, so the number is fixed at 1.
		jsonData.put("DeviceNo", 1);
		jsonData.put("ClassType", "SIE.SCADA.IO.Micro500.Micro500Config,SIE.SCADA.IO.Micro500.dll");
		return jsonData;
	}

}
