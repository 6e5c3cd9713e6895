/*
 * Builds the connection settings (type, url, username, password) for the data source bound to
 * iiot. The settings come from dbcp.properties. getMultiDatasourcePrefix decides whether they are
 * read under a per-data-source key prefix or under the plain keys. A type tag is added when the
 * URL names a known database.
 */
package com.lanrilor.iiot.apps.base.model.store;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * @filename: DbDatasource.java
 * @description: 数据源模型
 */
@Model(name = "iiot_base_db_datasource", displayName = "数据源模型", displayFormat = "{name}",
        type = Model.ModelType.Data)
public class DbDatasource extends BaseModel<DbDatasource> {

    @MethodService(description = "获取数据源的配置")
    public Map<String, Object> getIiotDatasource(RecordSet rs) {
        Map<String, Object> result = new HashMap<>();
        Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
        // A null or blank prefix means the plain url, username and password keys are used.
        String prefix = getMultiDatasourcePrefix();
        String url = "";
        String username = "";
        String password = "";
        if (StringUtils.isNotBlank(prefix)) {
            url = dbcpProperty.getProperty(prefix + ".url", "");
            username = dbcpProperty.getProperty(prefix + ".username", "");
            password = dbcpProperty.getProperty(prefix + ".password", "");
            // A blank prefixed url switches all three values to the plain keys together, even if a
            // prefixed username or password was found.
            if (StringUtils.isBlank(url)) {
                url = dbcpProperty.getProperty("url", "");
                username = dbcpProperty.getProperty("username", "");
                password = dbcpProperty.getProperty("password", "");
            }
        } else {
            url = dbcpProperty.getProperty("url", "");
            username = dbcpProperty.getProperty("username", "");
            password = dbcpProperty.getProperty("password", "");
        }
        // This check is case-sensitive, unlike the one in BaseDataModel. When no name matches, the
        // map has no "type" entry at all.
        if (url.contains("mysql")) {
            result.put("type", "iiot_mysql");
        } else if (url.contains("oceanbase")) {
            result.put("type", "iiot_oceanbase");
        } else if (url.contains("gaussdb")) {
            result.put("type", "iiot_gaussdb");
        } else if (url.contains("postgresql")) {
            result.put("type", "iiot_postgresql");
        } else if (url.contains("oracle")) {
            result.put("type", "iiot_oracle");
        }
        result.put("url", url);
        result.put("username", username);
        result.put("password", password);
        return result;
    }


    private String getMultiDatasourcePrefix() {
        Properties devProperties = ConfigUtils.load("application-dev.properties");
        Properties properties = ConfigUtils.load("application.properties");
        // putAll lets application.properties overwrite any key it shares with
        // application-dev.properties.
        devProperties.putAll(properties);
        if (!devProperties.containsKey("multi.datasource.enable")) return null;
        // Only the exact string "true" enables the lookup; "TRUE" or "yes" return null.
        if (!"true".equals(devProperties.getProperty("multi.datasource.enable"))) return null;
        String iiotBindDatasourceKey = String.format("iidp.bind.%s.datasource", "iiot");
        String iiotBindDatasourceValue = devProperties.getProperty(iiotBindDatasourceKey, "");
        if (StringUtils.isBlank(iiotBindDatasourceValue)) return null;
        // If iidp.bind.iiot.datasource is ds1, the prefix is iidp.datasource.ds1, and the url is
        // read from iidp.datasource.ds1.url.
        return String.format("iidp.datasource.%s", iiotBindDatasourceValue);
    }

}
