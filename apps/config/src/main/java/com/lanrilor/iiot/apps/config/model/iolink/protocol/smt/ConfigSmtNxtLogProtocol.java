/*
 * Declares a data model, a child of the base protocol model, whose properties hold data and
 * history file locations, share credentials, content format, timing and remote IO settings, and
 * turns a saved record into a nested map. getJson takes the flat map returned by the record set's
 * getBaseJson call and moves the prefixed keys into RemoteIOConfig, DataFileConfig,
 * StateFileConfig and HistoryFileConfig sub-maps. It then adds a fixed ClassType string.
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

@SDK.Model(
        name = "iiot_config_smt_nxt_log_protocol",
        displayName = "smt nxt log协议模型",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data
)
public class ConfigSmtNxtLogProtocol extends Model {

    /**
     * getJson parses the chosen value to an integer and treats 1 (Share) as needing UserName and
     * Password, and anything else as local.
     */
    static Property DataFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型").values(new LinkedHashMap<String, String>() {{
        put("0", "Local"); put("1", "Share");
    }}).defaultValue("0");


    static Property DataFileLogLocation = Property.String().displayName("位置").tooltips("请输入位置");

    static Property DataFileUserName = Property.String().displayName("用户名").tooltips("请输入用户名");

    static Property DataFilePassword = Property.String().displayName("密码").tooltips("请输入密码");


    static Property HistoryFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型").values(new LinkedHashMap<String, String>() {{
        put("0", "Local"); put("1", "Share");
    }}).defaultValue("0");


    static Property HistoryFileLogLocation = Property.String().displayName("位置").tooltips("请输入位置");


    static Property HistoryFileUserName = Property.String().displayName("用户名").tooltips("请输入用户名");


    static Property HistoryFilePassword = Property.String().displayName("密码").tooltips("请输入密码");


    static Property ContentType = Property.Enum().displayName("内容格式").tooltips("请输入内容格式").values(new LinkedHashMap<String, String>() {{
        put("Json", "Json");
        put("Xml", "Xml");
        put("Csv", "Csv");
        put("Ini", "Ini");
    }}).defaultValue("Json");

    /**
     * Required read period in milliseconds, default 2000; getJson leaves this key, ContentType and
     * LogExpireDay as getBaseJson returned them.
     */
    static Property ReadCycle = Property.Integer().displayName("读取周期(ms)").tooltips("请输入读取周期").defaultValue(2000).isRequired();


    static Property LogExpireDay = Property.Integer().displayName("旧日志过期天数").tooltips("请输入旧日志过期天数").defaultValue(30).isRequired();


    static Property RemoteIOConfigIsEnable = Property.Boolean().displayName("启用停机控制").tooltips("请输入启用停机控制").defaultValue(Boolean.FALSE);

    static Property RemoteIOConfigIpAddress = Property.String().displayName("远程IO地址").tooltips("请输入远程IO地址").defaultValue("192.168.1.5");


    /**
     * Channel index is limited to 0..7 here; getJson passes it on as IOChannel without checking
     * the range again.
     */
    static Property RemoteIOConfigIOChannel = Property.Integer().displayName("IO通道").tooltips("请输入IO通道").defaultValue(0).minValue(0).maxValue(7);


    static Property RemoteIOConfigIsReverse = Property.Boolean().displayName("控制模式").tooltips("请输入控制模式").defaultValue(false);


    /**
     * Returns null for null protocolData; otherwise it edits the getBaseJson map in place and
     * returns it, so that map must be non-null and mutable. Each remove both reads a value and
     * drops its flat key, so a key missing from the input becomes a null entry in the nested map.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        Map<String, Object> remoteIOConfig = new HashMap<>();
        remoteIOConfig.put("IpAddress", jsonData.remove("RemoteIOConfigIpAddress"));
        remoteIOConfig.put("IsReverse", jsonData.remove("RemoteIOConfigIsReverse"));
        remoteIOConfig.put("IsEnable", jsonData.remove("RemoteIOConfigIsEnable"));
        remoteIOConfig.put("IOChannel", jsonData.remove("RemoteIOConfigIOChannel"));
        jsonData.put("RemoteIOConfig", remoteIOConfig);

        Map<String, Object> dataFileConfig = new HashMap<>();
        // parseInteger may give null, so the check below tests for null before unboxing to compare
        // with 1. Example: a stored "1" becomes 1 and the credentials are copied; "0" becomes 0
        // and they are dropped.
        Integer dataFilePathType = NumberUtils.parseInteger(jsonData.remove("DataFilePathType"));
        dataFileConfig.put("PathType", dataFilePathType);
        dataFileConfig.put("LogLocation", jsonData.remove("DataFileLogLocation"));
        if (dataFilePathType != null && dataFilePathType == 1) {//1共享路径需要用户名和密码
            dataFileConfig.put("UserName", jsonData.remove("DataFileUserName"));
            dataFileConfig.put("Password", jsonData.remove("DataFilePassword"));
        } else {
            // Local-path credentials are removed too, so they appear neither nested nor at the top
            // level.
            jsonData.remove("DataFileUserName");
            jsonData.remove("DataFilePassword");
        }
        jsonData.put("DataFileConfig", dataFileConfig);

        // Always sent as an empty map; no property feeds it.
        Map<String, String> stateFileConfig = new HashMap<>();
        jsonData.put("StateFileConfig", stateFileConfig);

        Map<String, Object> historyFileConfig = new HashMap<>();
        Integer historyFilePathType = NumberUtils.parseInteger(jsonData.remove("HistoryFilePathType"));
        historyFileConfig.put("PathType", historyFilePathType);
        historyFileConfig.put("LogLocation", jsonData.remove("HistoryFileLogLocation"));
        if (historyFilePathType != null && historyFilePathType == 1) {//1共享路径需要用户名和密码
            historyFileConfig.put("UserName", jsonData.remove("HistoryFileUserName"));
            historyFileConfig.put("Password", jsonData.remove("HistoryFilePassword"));
        } else {
            jsonData.remove("HistoryFileUserName");
            jsonData.remove("HistoryFilePassword");
        }
        jsonData.put("HistoryFileConfig", historyFileConfig);
        // Set last, so it overwrites any ClassType key that getBaseJson produced.
        jsonData.put("ClassType", "SIE.SCADA.IO.FuJiNXT.FuJiNXTConfig,SIE.SCADA.IO.FuJiNXT.dll");

        return jsonData;
    }
}
