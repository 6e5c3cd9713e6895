/*
 * Converts a stored NPM log protocol record into the nested map its consumer reads. getJson takes
 * the flat map from the RecordSet's getBaseJson and moves the prefixed keys into RemoteIOConfig,
 * DataFileConfig and HistoryFileConfig. It adds an empty StateFileConfig and a fixed ClassType
 * string. Data and history credentials are kept only when that group's path type is Share. Unlike
 * the SPI model, there are no image path groups.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_smt_npm_log_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt NPM LOG协议模型")
public class ConfigSmtNpmLogProtocol extends Model {
	//region 字段属性 Fields
	// DataFileConfig/PathType
	static Property DataFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型")
			.values(new LinkedHashMap<String, String>() {{
				// The stored key is what getJson parses. Only "1" counts as Share, so any other
				// key drops the credentials.
				put("0", "Local");
				put("1", "Share");
			}}).defaultValue("0");
	// DataFileConfig/LogLocation
	static Property DataFileLogLocation = Property.String().displayName("位置").tooltips("请输入位置");
	// DataFileConfig/UserName
	static Property DataFileUserName = Property.String().displayName("用户名").tooltips("请输入用户名");
	// DataFileConfig/Password
	static Property DataFilePassword = Property.String().displayName("密码").tooltips("请输入密码");
	// HistoryFileConfig/PathType
	static Property HistoryFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型")
			.values(new LinkedHashMap<String, String>() {{
				put("0", "Local");
				put("1", "Share");
			}}).defaultValue("0");
	// HistoryFileConfig/LogLocation
	static Property HistoryFileLogLocation = Property.String().displayName("位置").tooltips("请输入位置");
	// HistoryFileConfig/UserName
	static Property HistoryFileUserName = Property.String().displayName("用户名").tooltips("请输入用户名");
	// HistoryFileConfig/Password
	static Property HistoryFilePassword = Property.String().displayName("密码").tooltips("请输入密码");
	// ContentType
	static Property ContentType = Property.Enum().displayName("内容格式").tooltips("请输入内容格式")
			.values(new LinkedHashMap<String, String>() {{
				// getJson never reads ContentType, ReadCycle or LogExpireDay, so they stay as
				// top-level keys as the base map gives them.
				put("Json", "Json");
				put("Xml", "Xml");
				put("Csv", "Csv");
				put("Ini", "Ini");
			}}).defaultValue("Json");
	// RemoteIOConfig/IsEnable
	static Property RemoteIOConfigIsEnable = Property.Boolean().displayName("启用停机控制").tooltips("请输入启用停机控制").defaultValue(false);
	// RemoteIOConfig/IpAddress
	static Property RemoteIOConfigIpAddress = Property.String().displayName("远程IO地址").tooltips("请输入远程IO地址").defaultValue("192.168.1.5");
	// RemoteIOConfig/IOChannel
	static Property RemoteIOConfigIOChannel = Property.Integer().displayName("IO通道").tooltips("请输入IO通道").defaultValue(0).minValue(0).maxValue(7);
	// RemoteIOConfig/IsReverse
	static Property RemoteIOConfigIsReverse = Property.Boolean().displayName("控制模式").tooltips("请输入控制模式").defaultValue(false);
	// ReadCycle
	static Property ReadCycle = Property.Integer().displayName("读取周期(ms)").tooltips("请输入读取周期").defaultValue(2000).isRequired();
	// LogExpireDay
	static Property LogExpireDay = Property.Integer().displayName("旧日志过期天数").tooltips("请输入旧日志过期天数").defaultValue(30).isRequired();
	//endregion

	//region 获取Json数据
	public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
		// A null record gives null, not an empty map.
		if (protocolData == null) return null;

		// The base map is edited in place and returned. Any flat key absent from it turns into a
		// null value inside its group, because Map.remove returns null.
		Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);

		// RemoteIOConfig
		Map<String, Object> remoteIOConfig = new HashMap<String, Object>();
		// Removing while copying takes the flat key out of the top level, so only the grouped copy
		// is emitted.
		remoteIOConfig.put("IpAddress", jsonData.remove("RemoteIOConfigIpAddress"));
		remoteIOConfig.put("IsReverse", jsonData.remove("RemoteIOConfigIsReverse"));
		remoteIOConfig.put("IsEnable", jsonData.remove("RemoteIOConfigIsEnable"));
		remoteIOConfig.put("IOChannel", jsonData.remove("RemoteIOConfigIOChannel"));
		jsonData.put("RemoteIOConfig", remoteIOConfig);

		// DataFileConfig
		Map<String, Object> dataFileConfig = new HashMap<String, Object>();
		// The enum string becomes an Integer. If the value is missing, the comparison below
		// treats it as not Share.
		Integer dataFilePathType = NumberUtils.parseInteger(jsonData.remove("DataFilePathType"));
		dataFileConfig.put("PathType", dataFilePathType);
		dataFileConfig.put("LogLocation", jsonData.remove("DataFileLogLocation"));
		// For "1", parsed to 1, the credentials move into the group. For "0" or null, the else
		// branch runs. Checking null first avoids an unboxing exception.
		if (dataFilePathType != null && dataFilePathType == 1) {
			dataFileConfig.put("UserName", jsonData.remove("DataFileUserName"));
			dataFileConfig.put("Password", jsonData.remove("DataFilePassword"));
		} else {
			// Dropping the unused credentials here keeps them from lingering as flat top-level
			// keys.
			jsonData.remove("DataFileUserName");
			jsonData.remove("DataFilePassword");
		}
		jsonData.put("DataFileConfig", dataFileConfig);

		// StateFileConfig
		jsonData.put("StateFileConfig", new HashMap<String, Object>());

		// HistoryFileConfig
		Map<String, Object> historyFileConfig = new HashMap<String, Object>();
		// The history group follows the same rule as the data group, with the same handling if the
		// type is missing.
		Integer historyFilePathType = NumberUtils.parseInteger(jsonData.remove("HistoryFilePathType"));
		historyFileConfig.put("PathType", historyFilePathType);
		historyFileConfig.put("LogLocation", jsonData.remove("HistoryFileLogLocation"));
		// Stored "1" here keeps HistoryFileUserName and HistoryFilePassword. Anything else
		// discards them, just as in the data group.
		if (historyFilePathType != null && historyFilePathType == 1) {
			historyFileConfig.put("UserName", jsonData.remove("HistoryFileUserName"));
			historyFileConfig.put("Password", jsonData.remove("HistoryFilePassword"));
		} else {
			jsonData.remove("HistoryFileUserName");
			jsonData.remove("HistoryFilePassword");
		}
		jsonData.put("HistoryFileConfig", historyFileConfig);

		// ClassType
		jsonData.put("ClassType", "SIE.SCADA.IO.NPM.NPMConfig,SIE.SCADA.IO.NPM.dll");
		// The caller gets back the base map itself, now holding the grouped entries, the empty
		// StateFileConfig and ClassType.
		return jsonData;
	}
	//endregion
}
