/*
 * Declares a data model under iiot_config_base_protocol for file-based collection from two folder
 * paths on a scan period. getJson builds the base JSON for protocolData through the record set and
 * adds a ClassType string naming the device-setting type and its assembly.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.pv;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_pv_zhengbeijian_protocol", parent = "iiot_config_base_protocol",
		type = SDK.Model.ModelType.Data, displayName = "pv 正背膜协议模型")
public class ConfigZhengbeijianProtocol {

	static Property ZhengFloderPath = Property.String().displayName("正检文件目录").tooltips("请输入正检文件目录");

	static Property BeiFloderPath = Property.String().displayName("背检文件目录").tooltips("请输入背检文件目录");

	/**
	 * The collection period is in seconds, is required, and defaults to 5. No minimum is set, so 0
	 * or a negative value is not rejected here.
	 */
	static Property ScanRate = Property.Integer().displayName("采集周期(s)").tooltips("请输入采集周期").defaultValue(5)
			.isRequired();

	@SuppressWarnings("unchecked")
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		// Null input returns null before the record set is used.
		if (protocolData == null) {
			return null;
		}

		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
		jsonData.put("ClassType", "SIE.SCADA.IO.ZHENGBEI.ZHENGBEIDeviceSetting,SIE.SCADA.IO.ZHENGBEI.dll");
		return jsonData;
	}

}
