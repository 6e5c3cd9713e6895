/*
 * Reads the database type, host, port and database name from a JDBC URL through the named groups
 * of one shared pattern, and opens a JDBC connection to the system data store. The connection
 * settings come from a record set's metadata. Each URL reader builds its own matcher and returns
 * null, or the NULL type, when the pattern finds nothing. getConnection makes up to three attempts
 * and reports a final failure to both the local log and the iiot_log_loki record set before it
 * throws.
 */
package com.lanrilor.iiot.apps.systemstore.utils;

import com.lanrilor.iiot.apps.systemstore.common.EnumSystemStoreType;
import com.lanrilor.iiot.apps.systemstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;
import com.lanrilor.iiot.apps.systemstore.common.exception.SystemStoreException;
import com.lanrilor.snest.engine.data.RecordSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共工具类
 */
public class CommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * find() accepts a match anywhere in the string, so text before or after the URL does not stop
     * a result.
     */
    public static EnumSystemStoreType getSystemStoreType(String jdbcUrl) {
        Matcher matcher = SystemStoreConstant.COMMON_JDBC_URL_PATTERN.matcher(jdbcUrl);
        if (matcher.find()) {
            return EnumSystemStoreType.ofName(matcher.group("dbType"));
        }
        return EnumSystemStoreType.NULL;
    }

    public static String getSystemStoreHost(String jdbcUrl) {
        Matcher matcher = SystemStoreConstant.COMMON_JDBC_URL_PATTERN.matcher(jdbcUrl);
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static Integer getSystemStorePort(String jdbcUrl) {
        Matcher matcher = SystemStoreConstant.COMMON_JDBC_URL_PATTERN.matcher(jdbcUrl);
        if (matcher.find()) {
            // parseInt throws NumberFormatException if the port group is absent or not numeric, so
            // only the no-match case gives null.
            return Integer.parseInt(matcher.group("port"));
        }
        return null;
    }

    public static String getSystemStoreDbName(String jdbcUrl) {
        Matcher matcher = SystemStoreConstant.COMMON_JDBC_URL_PATTERN.matcher(jdbcUrl);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }

    public static Connection getConnection(RecordSet rs) {
        // The settings map comes from calling getIiotDatasource on the iiot_base_db_datasource
        // metadata entry, and it is cast without a check.
        RecordSet baseDbDatasourceRs = rs.getMeta().get("iiot_base_db_datasource");
        Map<String, Object> dbcpProperty = (Map<String, Object>) baseDbDatasourceRs.call("getIiotDatasource");
        //系统数据存储数据库连接信息【特殊处理】
        String dsUrl = MapUtils.getString(dbcpProperty, "url", "");
        String dsUser = MapUtils.getString(dbcpProperty, "username", "");
        String dsPassword = MapUtils.getString(dbcpProperty, "password", "");

        // 添加重试机制
        int maxRetries = 3;
        int retryDelayMs = 1000;
        Exception lastException = null;

        // Attempts run 1, 2, 3 with a 1000 ms sleep after each failure except the last, so a total
        // failure costs about 2 seconds of sleeping before the exception.
        for (int i = 1; i <= maxRetries; i++) {
            try {
                Connection connection = DriverManager.getConnection(dsUrl, dsUser, dsPassword);
                // Success after the first attempt is logged at info so that a recovery is visible.
                if (i > 1) {
                    LOGGER.info("CommonUtils 数据库连接在第 {} 次重试后成功建立 [{},{}]", i, dsUrl, dsUser);
                }
                // The caller owns the returned connection; nothing here closes it.
                return connection;
            } catch (Exception ex) {
                lastException = ex;
                // The last attempt skips the sleep. It logs, sends the message and the exception
                // text to the iiot_log_loki record set, and throws with the cause kept.
                if (i == maxRetries) {
                    LOGGER.error("CommonUtils 获取系统数据存储连接失败(第{}次尝试)", i);
                    String message = String.format("CommonUtils 系统数据存储服务-->连接异常，请检测配置【%s】", dsUrl);
                    LOGGER.error(message, ex);

                    RecordSet logLokiRs = rs.getMeta().get("iiot_log_loki");
                    String finalMessage = String.format("系统数据存储服务-->连接异常(重试%d次后失败)，请检测配置【%s】", maxRetries, dsUrl);
                    KeyLogUtils.error(logLokiRs, finalMessage + "，异常信息: " + ExceptionUtils.getMessage(lastException));
                    throw new SystemStoreException(finalMessage, lastException);
                }

                LOGGER.error("CommonUtils 获取系统数据存储连接失败(第{}次尝试)", i);
                String message = String.format("CommonUtils 系统数据存储服务-->连接异常，请检测配置【%s】", dsUrl);
                LOGGER.error(message, ex);

                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before aborting, so code further up the stack
                    // can still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new SystemStoreException("CommonUtils 连接重试被中断", ie);
                }
            }
        }

        // 这行代码理论上不会执行到，因为上面已经处理了所有情况
        throw new SystemStoreException("CommonUtils 系统数据存储服务连接失败", lastException);
    }
}
