package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 数据源相关工具
 */
public class DatasourceUtils {

    /**
     * 获取数据库连接
     */
    public static Connection getConnection(DataSourceType dsType, String dsUrl, String dsDatabase, String dsUser, String dsPassword) throws SQLException, ClassNotFoundException {
        // Only TDengine, over its REST driver, is handled; every other type ends in
        // StoreManagementException.
        if (dsType == DataSourceType.TDENGINE) {
            Properties properties = new Properties();
            properties.setProperty("enableAutoReconnect", "true");
            properties.setProperty("charset", "UTF-8");
            // Properties rejects null values, so a null database, user or password throws
            // NullPointerException here.
            properties.setProperty("dbname", dsDatabase);
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            // Loading the class lets DriverManager find the driver; it throws
            // ClassNotFoundException when the class is absent.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            return DriverManager.getConnection(dsUrl, properties);
        }
        throw new StoreManagementException(String.format("数据源类型【%s】暂不支持", dsType.getL1()));
    }
}
