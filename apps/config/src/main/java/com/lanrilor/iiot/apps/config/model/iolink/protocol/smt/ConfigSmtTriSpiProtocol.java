/*
 * Declares the TRI SPI data model's settings as static Property definitions, and getJson turns a
 * saved record into the nested form. getJson fetches a flat map through rs.call("getBaseJson",
 * protocolData), then moves each prefixed group (RemoteIOConfig, DataFile, HistoryFile,
 * OKImagePath, NGImagePath) into its own sub-map and deletes the flat keys. Credentials are kept
 * for data and history files only when the path type parses to 1, and a fixed ClassType is written
 * last. The string keys that getJson removes match the property field names, so renaming a
 * property also means changing the matching key in getJson.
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
 * Data model for TRI SPI. It matches the 5DX model except that IsEnableRevise defaults to false
 * here and the ClassType string differs.
 */
@SDK.Model(name = "iiot_config_smt_tri_spi_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt TRISPI协议模型")
public class ConfigSmtTriSpiProtocol extends Model {
    /**
     * The path type is stored as the string "0" or "1". getJson parses it with
     * NumberUtils.parseInteger and compares the result with 1. With the default "0", the data file
     * block leaves out UserName and Password.
     */
    static Property DataFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>() {{
                put("0", "Local");
                put("1", "Share");
            }})
            .defaultValue("0");
    static Property DataFileLogLocation = Property.String().displayName("位置").tooltips("请输入位置");
    static Property DataFileUserName = Property.String().displayName("用户名").tooltips("请输入用户名");
    static Property DataFilePassword = Property.String().displayName("密码").tooltips("请输入密码");
    static Property HistoryFilePathType = Property.Enum().displayName("类型").tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>() {{
                put("0", "Local");
                put("1", "Share");
            }})
            .defaultValue("0");
    static Property HistoryFileLogLocation = Property.String().displayName("位置").tooltips("请输入位置");
    static Property HistoryFileUserName = Property.String().displayName("用户名").tooltips("请输入用户名");
    static Property HistoryFilePassword = Property.String().displayName("密码").tooltips("请输入密码");
    /**
     * getJson has no step for ContentType, so whatever the base JSON holds for it stays at the top
     * level unchanged.
     */
    static Property ContentType = Property.Enum().displayName("内容格式").tooltips("请输入内容格式")
            .values(new LinkedHashMap<String, String>() {{
                put("Json", "Json");
                put("Xml", "Xml");
                put("Csv", "Csv");
                put("Ini", "Ini");
            }}).defaultValue("Json");
    static Property OKImagePathPathType = Property.Enum().displayName("类型").tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>() {{
                put("0", "Local");
                put("1", "Share");
            }})
            .defaultValue("0");
    static Property OKImagePathLogLocation = Property.String().displayName("位置").tooltips("请输入位置");
    static Property OKImagePathUserName = Property.String().displayName("用户名").tooltips("请输入用户名");
    static Property OKImagePathPassword = Property.String().displayName("密码").tooltips("请输入密码");
    static Property NGImagePathPathType = Property.Enum().displayName("类型").tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>() {{
                put("0", "Local");
                put("1", "Share");
            }})
            .defaultValue("0");
    static Property NGImagePathLogLocation = Property.String().displayName("位置").tooltips("请输入位置");
    static Property NGImagePathUserName = Property.String().displayName("用户名").tooltips("请输入用户名");
    static Property NGImagePathPassword = Property.String().displayName("密码").tooltips("请输入密码");
    /**
     * ReadCycle, LogExpireDay and IsEnableRevise are also never touched by getJson and pass
     * through at the top level as the base JSON gives them.
     */
    static Property ReadCycle = Property.Integer().displayName("读取周期(ms)").tooltips("请输入读取周期")
            .defaultValue(2000)
            .isRequired();
    static Property LogExpireDay = Property.Integer().displayName("旧日志过期天数").tooltips("请输入旧日志过期天数")
            .defaultValue(30)
            .isRequired();
    static Property IsEnableRevise = Property.Boolean().displayName("启用人工复判").tooltips("请输入启用人工复判")
            .defaultValue(Boolean.FALSE)
            .isRequired();

    static Property RemoteIOConfigIsEnable = Property.Boolean().displayName("启用停机控制").tooltips("请输入启用停机控制")
            .defaultValue(Boolean.FALSE);
    /**
     * When nothing else is set, this default address is the value that ends up in
     * RemoteIOConfig.IpAddress.
     */
    static Property RemoteIOConfigIpAddress = Property.String().displayName("远程IO地址").tooltips("请输入远程IO地址")
            .defaultValue("192.168.1.5");
    /**
     * The IO channel must be between 0 and 7 inclusive.
     */
    static Property RemoteIOConfigIOChannel = Property.Integer().displayName("IO通道").tooltips("请输入IO通道").defaultValue(0)
            .minValue(0).maxValue(7);
    static Property RemoteIOConfigIsReverse = Property.Boolean().displayName("控制模式").tooltips("请输入控制模式")
            .defaultValue(false);

    /**
     * Returns null for null input. Otherwise it nests the prefixed flat fields of the base JSON,
     * removing each consumed key from the map it got back.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) return null;
        // getJson edits the returned map in place, so getBaseJson must return a non-null, mutable
        // map. A null result makes the first remove throw NullPointerException, and an immutable
        // map makes it throw UnsupportedOperationException.
        Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);

        // Map.remove returns null for a key that is absent, so a missing flat field still appears
        // in the block with a null value. HashMap accepts null values, so this does not fail.
        Map<String, Object> remoteIOConfig = new HashMap<>();
        remoteIOConfig.put("IpAddress", jsonData.remove("RemoteIOConfigIpAddress"));
        remoteIOConfig.put("IsReverse", jsonData.remove("RemoteIOConfigIsReverse"));
        remoteIOConfig.put("IsEnable", jsonData.remove("RemoteIOConfigIsEnable"));
        remoteIOConfig.put("IOChannel", jsonData.remove("RemoteIOConfigIOChannel"));
        jsonData.put("RemoteIOConfig", remoteIOConfig);

        Map<String, Object> dataFileConfig = new HashMap<>();
        // The parsed value decides which branch runs. For example, "1" parses to 1 and the
        // credentials are kept, while "0" parses to 0 and they are dropped.
        Integer dataFilePathType = NumberUtils.parseInteger(jsonData.remove("DataFilePathType"));
        dataFileConfig.put("PathType", dataFilePathType);
        dataFileConfig.put("LogLocation", jsonData.remove("DataFileLogLocation"));
        // A path type that is missing or does not parse is treated as not Share. Only "1" ("Share")
        // copies the credentials into the block.
        if (dataFilePathType != null && dataFilePathType == 1) {
            dataFileConfig.put("UserName", jsonData.remove("DataFileUserName"));
            dataFileConfig.put("Password", jsonData.remove("DataFilePassword"));
        } else {
            // These keys are removed even when they are not copied into the block. Otherwise
            // UserName and Password would stay behind as flat top-level fields of a Local path.
            jsonData.remove("DataFileUserName");
            jsonData.remove("DataFilePassword");
        }
        jsonData.put("DataFileConfig", dataFileConfig);
        // An empty StateFileConfig is always present in the output.
        jsonData.put("StateFileConfig", new HashMap<>());

        Map<String, Object> historyFileConfig = new HashMap<>();
        // The history file follows the same Share-only credential rule as the data file, and it is
        // judged by its own path type.
        Integer historyFilePathType = NumberUtils.parseInteger(jsonData.remove("HistoryFilePathType"));
        historyFileConfig.put("PathType", historyFilePathType);
        historyFileConfig.put("LogLocation", jsonData.remove("HistoryFileLogLocation"));
        if (historyFilePathType != null && historyFilePathType == 1) {
            historyFileConfig.put("UserName", jsonData.remove("HistoryFileUserName"));
            historyFileConfig.put("Password", jsonData.remove("HistoryFilePassword"));
        } else {
            jsonData.remove("HistoryFileUserName");
            jsonData.remove("HistoryFilePassword");
        }
        jsonData.put("HistoryFileConfig", historyFileConfig);

        Map<String, Object> okImagePathConfig = new HashMap<>();
        // The OK and NG image blocks always carry their credentials, regardless of PathType.
        okImagePathConfig.put("PathType", NumberUtils.parseInteger(jsonData.remove("OKImagePathPathType")));
        okImagePathConfig.put("UserName", jsonData.remove("OKImagePathUserName"));
        okImagePathConfig.put("Password", jsonData.remove("OKImagePathPassword"));
        okImagePathConfig.put("LogLocation", jsonData.remove("OKImagePathLogLocation"));
        jsonData.put("OKImagePath", okImagePathConfig);

        Map<String, Object> ngImagePathConfig = new HashMap<>();
        // The NG block reads its own NGImagePath-prefixed keys but has the same shape as the OK
        // block.
        ngImagePathConfig.put("PathType", NumberUtils.parseInteger(jsonData.remove("NGImagePathPathType")));
        ngImagePathConfig.put("UserName", jsonData.remove("NGImagePathUserName"));
        ngImagePathConfig.put("Password", jsonData.remove("NGImagePathPassword"));
        ngImagePathConfig.put("LogLocation", jsonData.remove("NGImagePathLogLocation"));
        jsonData.put("NGImagePath", ngImagePathConfig);

        // Set after all the regrouping, so it replaces any ClassType that came from the base JSON.
        jsonData.put("ClassType", "SIE.SCADA.IO.TRISPI.TRISPIConfig,SIE.SCADA.IO.TRISPI.dll");
        // The result is the same map instance that getBaseJson returned, now changed, and not a
        // copy.
        return jsonData;
    }
}
