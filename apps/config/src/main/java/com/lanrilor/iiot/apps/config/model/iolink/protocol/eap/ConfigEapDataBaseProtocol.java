/*
 * EAP database protocol model that stores connection fields for several database types and exports
 * them as a nested config. getJson first runs the base cleanup. getJsonData then keeps only the
 * fields relevant to the chosen DbType. The result is wrapped in a ConnectionStrResource with
 * fixed provider strings, and DbType and ClassType are moved out of the inner connection config.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.eap;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_eap_database_protocol",
        parent ="iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "EAP DataBase 协议模型"
)
public class ConfigEapDataBaseProtocol extends Model {

    /**
     * These enum keys are the exact strings getJsonData compares against. Sqlite, SqlServer and
     * Oracle select special branches, while Influxdb and MySql get only the common fields.
     */
    static Property DbType = Property.Enum()
            .values(new LinkedHashMap<String, String>(){{
                put("Influxdb", "Influxdb");
                put("SqlServer", "SqlServer");
                put("Oracle", "Oracle");
                put("MySql", "MySql");
                put("Sqlite", "Sqlite");
            }})
            .displayName("数据库类型")
            .defaultValue("Influxdb")
            .isRequired();

    static Property ServerName = Property.String()
            .displayName("服务器名")
            .tooltips("请输入服务器名");

    static Property UserName = Property.String()
            .displayName("用户名")
            .tooltips("请输入用户名");

    static Property Password = Property.String()
            .displayName("密码")
            .tooltips("请输入服务器名");

    static Property Timeout = Property.Integer()
            .displayName("连接超时")
            .tooltips("请输入服务器名")
            .defaultValue(15);

    static Property DatabaseName = Property.String()
            .displayName("数据库名")
            .tooltips("请输入数据库名");

    /**
     * The values are stored as the strings "true" and "false", not as booleans, and are exported
     * only when DbType is SqlServer.
     */
    static Property IsAdmin = Property.Enum()
            .tooltips("true：Windows身份验证，false: SQL身份验证")
            .values(new LinkedHashMap<String, String>(){{
                put("true", "Windows身份验证");
                put("false", "SQL身份验证");
            }})
            .displayName("登录方式")
            .defaultValue("true");

    static Property PortNo = Property.Integer()
            .displayName("端口")
            .tooltips("请输入服务端口");

    static Property TableSpace = Property.String()
            .displayName("表空间")
            .tooltips("请输入表空间");


    /**
     * A null input yields null.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData){
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);

        /**
         * {
         * 	"ConnectionStrResource": {
         * 		"ClientProviderString": "SIE.SCADA.SqlSugar.SmdcOrmClient,SIE.SCADA.SqlSugar.dll",
         * 		"ConfigProviderString": "SIE.SCADA.SqlSugar.ConnectionConfig,SIE.SCADA.SqlSugar.dll",
         * 		"DbType": "Influxdb",
         * 		"Description": "",
         * 		"ConnectionConfig": {
         * 			"ServerName": "http://203.0.113.10:8086",
         * 			"Timeout": "10",
         * 			"UserName": "",
         * 			"Password": "",
         * 			"DatabaseName": "smdc_tree_v2"
         *                },
         *   },
         *        "ClassType": ""
         * }
         *
         * 不同的数据库需要不同的配置
         */
        jsonData = getJsonData(jsonData);


        Map<String, Object> result = new HashMap<>();
        Map<String, Object> connectionStrResource = new HashMap<>();
        connectionStrResource.put("ClientProviderString", "SIE.SCADA.SqlSugar.SmdcOrmClient,SIE.SCADA.SqlSugar.dll");
        connectionStrResource.put("ConfigProviderString", "SIE.SCADA.SqlSugar.ConnectionConfig,SIE.SCADA.SqlSugar.dll");
        // DbType is removed from jsonData before that same map object becomes ConnectionConfig, so
        // DbType appears only at the resource level.
        connectionStrResource.put("DbType", jsonData.remove("DbType"));
        connectionStrResource.put("Description", "");
        connectionStrResource.put("ConnectionConfig", jsonData);

        result.put("ConnectionStrResource", connectionStrResource);


        // jsonData is already referenced as ConnectionConfig, so removing ClassType here also
        // drops it from the inner config. When DbType was blank, every other stored field stays in
        // ConnectionConfig unfiltered.
        result.put("ClassType", jsonData.remove("ClassType"));

        return result;


    }

    /**
     * 根据dbType不同数据库配置不同的json数据，dbType为空时原样返回
     */
    private Map<String, Object> getJsonData(Map<String, Object> jsonData) {
        // This builds a fresh map copying only selected keys. A selected key missing from the
        // input is still put, with a null value.
        Map<String, Object> result = new HashMap<>();

        String dbType = (String) jsonData.get("DbType");
        // A blank or missing DbType returns the input map itself, unfiltered. A DbType value that
        // is not a String would fail the cast above.
        if (StringUtils.isBlank(dbType)) {
            return jsonData;
        }

        result.put("DbType", jsonData.get("DbType"));
        result.put("ClassType", jsonData.get("ClassType"));

        result.put("ServerName", jsonData.get("ServerName"));
        result.put("Timeout", jsonData.get("Timeout"));
        // Traced by type: Sqlite keeps DbType, ClassType, ServerName and Timeout. Influxdb and
        // MySql add UserName, Password and DatabaseName. SqlServer adds IsAdmin on top of those,
        // and Oracle adds PortNo and TableSpace.
        if (!"Sqlite".equals(dbType)) {
            result.put("UserName", jsonData.get("UserName"));
            result.put("Password", jsonData.get("Password"));
            result.put("DatabaseName", jsonData.get("DatabaseName"));
        }

        if ("SqlServer".equals(dbType)) {
            result.put("IsAdmin", jsonData.get("IsAdmin"));
        } else if ("Oracle".equals(dbType)) {
            result.put("PortNo", jsonData.get("PortNo"));
            result.put("TableSpace", jsonData.get("TableSpace"));
        }
        return result;
    }



}
