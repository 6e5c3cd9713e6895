/*
 * Declares a data model, a child of the base protocol model, with data, history, OK-image and
 * NG-image file locations, remote IO settings, timing and an IsEnableRevise flag, and turns a
 * saved record into a nested map. getJson edits the flat map from getBaseJson in place, moving
 * prefixed keys into RemoteIOConfig, DataFileConfig, StateFileConfig, HistoryFileConfig,
 * OKImagePath and NGImagePath sub-maps, and then sets a fixed ClassType string. Data and history
 * credentials depend on their path type, while image path credentials do not.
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
        name = "iiot_config_smt_omron_aoi_protocol",
        displayName = "smt omron aoi协议模型",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data
)
public class ConfigSmtOmronAoiProtocol extends Model {

    /**
     * getJson parses this value and copies the data file credentials only when it equals 1
     * (Share).
     */
    static Property DataFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型").values(new LinkedHashMap<String, String>() {{
        put("0", "Local");
        put("1", "Share");
    }}).defaultValue("0");

    static Property DataFileLogLocation = Property.String().displayName("位置").tooltips("请输入位置");

    static Property DataFileUserName = Property.String().displayName("用户名").tooltips("请输入用户名");

    static Property DataFilePassword = Property.String().displayName("密码").tooltips("请输入密码");


    static Property HistoryFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型").values(new LinkedHashMap<String, String>() {{
        put("0", "Local");
        put("1", "Share");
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
     * Offers the same Local/Share choice as the data file, but getJson copies the OK-image
     * credentials whatever is chosen.
     */
    static Property OKImagePathPathType = Property.Enum().displayName("类型").tooltips("请输入类型").values(new LinkedHashMap<String, String>() {{
        put("0", "Local");
        put("1", "Share");
    }}).defaultValue("0");

    static Property OKImagePathLogLocation = Property.String().displayName("位置").tooltips("请输入位置");

    static Property OKImagePathUserName = Property.String().displayName("用户名").tooltips("请输入用户名");

    static Property OKImagePathPassword = Property.String().displayName("密码").tooltips("请输入密码");


    static Property NGImagePathPathType = Property.Enum().displayName("类型").tooltips("请输入类型").values(new LinkedHashMap<String, String>() {{
        put("0", "Local");
        put("1", "Share");
    }}).defaultValue("0");

    static Property NGImagePathLogLocation = Property.String().displayName("位置").tooltips("请输入位置");

    static Property NGImagePathUserName = Property.String().displayName("用户名").tooltips("请输入用户名");

    static Property NGImagePathPassword = Property.String().displayName("密码").tooltips("请输入密码");


    static Property RemoteIOConfigIsEnable = Property.Boolean().displayName("启用停机控制").tooltips("请输入启用停机控制").defaultValue(Boolean.FALSE);

    static Property RemoteIOConfigIpAddress = Property.String().displayName("远程IO地址").tooltips("请输入远程IO地址").defaultValue("192.168.1.5");


    static Property RemoteIOConfigIOChannel = Property.Integer().displayName("IO通道").tooltips("请输入IO通道").defaultValue(0).minValue(0).maxValue(7);


    static Property RemoteIOConfigIsReverse = Property.Boolean().displayName("控制模式").tooltips("请输入控制模式").defaultValue(false);


    static Property ReadCycle = Property.Integer().displayName("读取周期(ms)").tooltips("请输入读取周期").defaultValue(2000).isRequired();


    static Property LogExpireDay = Property.Integer().displayName("旧日志过期天数").tooltips("请输入旧日志过期天数").defaultValue(30).isRequired();


    /**
     * Required, default true; getJson leaves this key, ContentType, ReadCycle and LogExpireDay as
     * getBaseJson returned them.
     */
    static Property IsEnableRevise = Property.Boolean().displayName("启用人工复判").tooltips("请输入启用人工复判").defaultValue(true).isRequired();



    /**
     * Returns null for null protocolData; otherwise the getBaseJson map must be non-null and
     * mutable, since every later step removes or adds keys on it. Because remove both reads a
     * value and drops its flat key, a key that is absent from the input becomes a null nested
     * entry.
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
        // with 1. Example: a stored "1" becomes 1 and the credentials are moved; "0" becomes 0 and
        // they are dropped.
        Integer dataFilePathType = NumberUtils.parseInteger(jsonData.remove("DataFilePathType"));
        dataFileConfig.put("PathType", dataFilePathType);
        dataFileConfig.put("LogLocation", jsonData.remove("DataFileLogLocation"));
        if (dataFilePathType != null && dataFilePathType == 1) {//1共享路径需要用户名和密码
            dataFileConfig.put("UserName", jsonData.remove("DataFileUserName"));
            dataFileConfig.put("Password", jsonData.remove("DataFilePassword"));
        } else {
            // Local-path credentials are still removed so they do not stay at the top level.
            jsonData.remove("DataFileUserName");
            jsonData.remove("DataFilePassword");
        }
        jsonData.put("DataFileConfig", dataFileConfig);

        // Always sent as an empty map; no property feeds it.
        Map<String, String> stateFileConfig = new HashMap<>();
        jsonData.put("StateFileConfig", stateFileConfig);

        Map<String, Object> historyFileConfig = new HashMap<>();
        // Follows the data file rule: credentials are kept only for a parsed path type of 1.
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


        Map<String, Object> okImagePathConfig = new HashMap<>();
        // PathType is parsed, but nothing branches on it. UserName and Password always move into
        // the nested map, as null if the record lacks them. Example: PathType "0" with a user name
        // set still sends that user name.
        okImagePathConfig.put("PathType", NumberUtils.parseInteger(jsonData.remove("OKImagePathPathType")));
        okImagePathConfig.put("UserName", jsonData.remove("OKImagePathUserName"));
        okImagePathConfig.put("Password", jsonData.remove("OKImagePathPassword"));
        okImagePathConfig.put("LogLocation", jsonData.remove("OKImagePathLogLocation"));
        jsonData.put("OKImagePath", okImagePathConfig);

        // Mirrors the OK-image block key for key, using the NGImagePath prefix.
        Map<String, Object> ngImagePathConfig = new HashMap<>();
        ngImagePathConfig.put("PathType", NumberUtils.parseInteger(jsonData.remove("NGImagePathPathType")));
        ngImagePathConfig.put("UserName", jsonData.remove("NGImagePathUserName"));
        ngImagePathConfig.put("Password", jsonData.remove("NGImagePathPassword"));
        ngImagePathConfig.put("LogLocation", jsonData.remove("NGImagePathLogLocation"));
        jsonData.put("NGImagePath", ngImagePathConfig);

        // Set last, so it overwrites any ClassType key that getBaseJson produced.
        jsonData.put("ClassType", "SIE.SCADA.IO.OmronAOI.OmronAOIConfig,SIE.SCADA.IO.OmronAOI.dll");


        return jsonData;
    }
}
