/*
 * Declares the fields of the LNB protocol record: device address, string encoding and maximum
 * package length. getJson converts a record by taking the map from the RecordSet's getBaseJson,
 * turning StringFormat from its enum key into an Integer, and adding a fixed ClassType string.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_smt_lnb_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt LNB协议模型")
public class ConfigSmtLnbProtocol extends Model {
	//region 字段属性 Fields
	// DeviceNo
	static Property DeviceNo = Property.Integer().displayName("设备地址").tooltips("请输入设备地址").defaultValue(1).isRequired();
	// StringFormat
	static Property StringFormat = Property.Enum().displayName("字符串编码").values(new LinkedHashMap<String, String>() {{
		// The keys are the stored values and are parsed to integers in getJson. The default "4"
		// becomes 4.
		put("1", "GB2312");
		put("2", "Unicode");
		put("3", "UTF8");
		put("4", "ASCII");
	}}).defaultValue("4");
	// MaxPackageLength
	static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度").defaultValue(40).isRequired().minValue(1).maxValue(60);
	//endregion

	//region 获取Json数据
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		if (protocolData == null) return null;

		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);

		// Using get and then put keeps the same key and swaps the string for its Integer, for
		// example "3" to 3. DeviceNo and MaxPackageLength are left as the base map holds them.
		jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));

		// ClassType
		jsonData.put("ClassType", "SIE.SCADA.IO.NPMLNB.NPMLNBDeviceConfig,SIE.SCADA.IO.NPMLNB.dll");
		return jsonData;
	}
	//endregion
}
