/*
 * Opens a JDBC connection for a backup data source. Only the TDengine type is handled, through its
 * REST driver loaded by class name; every other type is refused with a DataBackupException naming
 * the type's getL1() label.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.iiot.apps.backup.common.DatasourceType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源相关工具
 */
public class DatasourceUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceUtils.class);

    /**
     * 获取数据库连接
     *
     * @param dsType 数据源类型
     * @param dsUrl 数据库连接地址
     * @param dsDatabase 数据库名
     * @param dsUser 用户名
     * @param dsPassword 密码
     * @return 数据库连接
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public static Connection getConnection(DatasourceType dsType, String dsUrl, String dsDatabase, String dsUser, String dsPassword) throws SQLException, ClassNotFoundException {
        if (dsType == DatasourceType.TDENGINE) {
            Properties properties = new Properties();
            // 开启自动重连
            properties.setProperty("enableAutoReconnect", "true");
            // Properties rejects null values, so dsDatabase, dsUser and dsPassword must all be
            // non-null here.
            properties.setProperty("charset", "UTF-8");
            properties.setProperty("dbname", dsDatabase);
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            // Throws ClassNotFoundException when the driver is not on the classpath; dsUrl then
            // goes to DriverManager unchanged, together with the properties above.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            return DriverManager.getConnection(dsUrl, properties);
        } else {
            throw new DataBackupException(String.format("数据源类型【%s】暂不支持", dsType.getL1()));
        }
    }
}
