/*
 * Turns a stored SPI protocol record into the nested map its consumer reads. The static Property
 * fields declare the flat record fields, and getJson reshapes them. getJson first gets a flat map
 * from the RecordSet's getBaseJson. It then moves the prefixed flat keys into groups:
 * RemoteIOConfig, DataFileConfig, HistoryFileConfig, OKImagePath and NGImagePath. It adds an empty
 * StateFileConfig and a fixed ClassType string. Credentials are kept for the data and history
 * groups only when their path type is Share. The two image groups always keep theirs.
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

/**
 * The annotation names this model and sets iiot_config_base_protocol as its parent. getJson relies
 * on the base conversion from that side before it regroups anything.
 */
@SDK.Model(name = "iiot_config_smt_koh_young_spi_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt KohYoungSpi协议模型")
public class ConfigSmtKohYoungSpiProtocol extends Model {
	//region 字段属性 Fields
	// DataFileConfig/PathType
	static Property DataFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型")
			.values(new LinkedHashMap<String, String>() {{
				// The key is the stored value and the label is the display text. getJson parses
				// the key and treats only 1 as Share. Any other key takes the non-Share path.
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
				// Keys equal their labels here. getJson never reads ContentType, ReadCycle,
				// LogExpireDay or IsEnableRevise, so whatever the base map holds for them stays at
				// the top level under the same key.
				put("Json", "Json");
				put("Xml", "Xml");
				put("Csv", "Csv");
				put("Ini", "Ini");
			}}).defaultValue("Json");
	// OKImagePath/PathType
	static Property OKImagePathPathType = Property.Enum().displayName("类型").tooltips("请输入类型")
			.values(new LinkedHashMap<String, String>() {{
				put("0", "Local");
				put("1", "Share");
			}}).defaultValue("0");
	// OKImagePath/LogLocation
	static Property OKImagePathLogLocation = Property.String().displayName("位置").tooltips("请输入位置");
	// OKImagePath/UserName
	static Property OKImagePathUserName = Property.String().displayName("用户名").tooltips("请输入用户名");
	// OKImagePath/Password
	static Property OKImagePathPassword = Property.String().displayName("密码").tooltips("请输入密码");
	// NGImagePath/PathType
	static Property NGImagePathPathType = Property.Enum().displayName("类型").tooltips("请输入类型")
			.values(new LinkedHashMap<String, String>() {{
				put("0", "Local");
				put("1", "Share");
			}}).defaultValue("0");
	// NGImagePath/LogLocation
	static Property NGImagePathLogLocation = Property.String().displayName("位置").tooltips("请输入位置");
	// NGImagePath/UserName
	static Property NGImagePathUserName = Property.String().displayName("用户名").tooltips("请输入用户名");
	// NGImagePath/Password
	static Property NGImagePathPassword = Property.String().displayName("密码").tooltips("请输入密码");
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
	// IsEnableRevise
	static Property IsEnableRevise = Property.Boolean().displayName("启用人工复判").tooltips("请输入启用人工复判").defaultValue(true).isRequired();
	//endregion

	//region 获取Json数据
	public Map<String,Object> getJson(RecordSet rs, Map<String,Object> protocolData){
        // A null record gives null rather than an empty map, so callers must check the result.
        if(protocolData == null) return null;

        // getBaseJson is called by name through the RecordSet. Its map is edited in place and
        // returned. Any flat key missing from it makes Map.remove return null, so the nested entry
        // holds null.
        Map<String,Object> jsonData = (Map<String,Object>)rs.call("getBaseJson", protocolData);

        // RemoteIOConfig
        Map<String,Object> remoteIOConfig = new HashMap<String,Object>();
        // Each remove both reads the flat value and drops it from the top level. The output then
        // never holds a flat and a grouped copy of the same setting.
        remoteIOConfig.put("IpAddress", jsonData.remove("RemoteIOConfigIpAddress"));
        remoteIOConfig.put("IsReverse", jsonData.remove("RemoteIOConfigIsReverse"));
        remoteIOConfig.put("IsEnable", jsonData.remove("RemoteIOConfigIsEnable"));
        remoteIOConfig.put("IOChannel", jsonData.remove("RemoteIOConfigIOChannel"));
        jsonData.put("RemoteIOConfig", remoteIOConfig);

        // DataFileConfig
        Map<String,Object> dataFileConfig = new HashMap<String,Object>();
        // PathType is stored as an enum string ("0" or "1") and is emitted as an Integer. A
        // missing value is treated as not Share below.
        Integer dataFilePathType = NumberUtils.parseInteger(jsonData.remove("DataFilePathType"));
        // PathType is written before the branch, so the key is present even when its value is
        // null.
        dataFileConfig.put("PathType", dataFilePathType);
        dataFileConfig.put("LogLocation", jsonData.remove("DataFileLogLocation"));
        // Stored "1" parses to 1, and UserName and Password move into DataFileConfig. Stored "0"
        // parses to 0, and the group keeps only PathType and LogLocation. The null check stops
        // unboxing from throwing.
        if(dataFilePathType != null && dataFilePathType == 1){
            dataFileConfig.put("UserName", jsonData.remove("DataFileUserName"));
            dataFileConfig.put("Password", jsonData.remove("DataFilePassword"));
        }else {
            // These removes are still needed on the non-Share path; without them the unused
            // credentials would stay as flat top-level keys.
            jsonData.remove("DataFileUserName");
            jsonData.remove("DataFilePassword");
        }
        jsonData.put("DataFileConfig", dataFileConfig);

        // StateFileConfig
        jsonData.put("StateFileConfig", new HashMap<String,Object>());

        // HistoryFileConfig
        Map<String,Object> historyFileConfig = new HashMap<String,Object>();
        // Same rule as DataFileConfig.
        Integer historyFilePathType = NumberUtils.parseInteger(jsonData.remove("HistoryFilePathType"));
        historyFileConfig.put("PathType", historyFilePathType);
        historyFileConfig.put("LogLocation", jsonData.remove("HistoryFileLogLocation"));
        if(historyFilePathType != null && historyFilePathType == 1){
            historyFileConfig.put("UserName", jsonData.remove("HistoryFileUserName"));
            historyFileConfig.put("Password", jsonData.remove("HistoryFilePassword"));
        }else {
            jsonData.remove("HistoryFileUserName");
            jsonData.remove("HistoryFilePassword");
        }
        jsonData.put("HistoryFileConfig", historyFileConfig);

        // OKImagePath
        Map<String,Object> okImagePathConfig = new HashMap<String,Object>();
        // Unlike the data and history groups, there is no PathType branch here. UserName and
        // Password are copied for Local too, possibly as nulls.
        okImagePathConfig.put("PathType", NumberUtils.parseInteger(jsonData.remove("OKImagePathPathType")));
        okImagePathConfig.put("UserName", jsonData.remove("OKImagePathUserName"));
        okImagePathConfig.put("Password", jsonData.remove("OKImagePathPassword"));
        okImagePathConfig.put("LogLocation", jsonData.remove("OKImagePathLogLocation"));
        jsonData.put("OKImagePath", okImagePathConfig);

        // NGImagePath
        Map<String,Object> ngImagePathConfig = new HashMap<String,Object>();
        // Built the same way as OKImagePath, from the NGImagePath-prefixed keys.
        ngImagePathConfig.put("PathType", NumberUtils.parseInteger(jsonData.remove("NGImagePathPathType")));
        ngImagePathConfig.put("UserName", jsonData.remove("NGImagePathUserName"));
        ngImagePathConfig.put("Password", jsonData.remove("NGImagePathPassword"));
        ngImagePathConfig.put("LogLocation", jsonData.remove("NGImagePathLogLocation"));
        jsonData.put("NGImagePath", ngImagePathConfig);

        // ClassType
        jsonData.put("ClassType", "SIE.SCADA.IO.AOI.AOIConfig,SIE.SCADA.IO.AOI.dll");

        // This is the same map object getBaseJson returned, now holding the grouped entries, the
        // empty StateFileConfig and ClassType in place of the prefixed flat keys.
        return jsonData;
    }
	//endregion
}
