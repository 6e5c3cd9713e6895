package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.TDengineDataType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> TDengine 数据库工具类 </p>
 */
public class TDengineUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineUtils.class);

    /**
     * Matches a whole name made of CJK characters in the range given, word characters and hyphens.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5\\w-]+$");

    private static final Pattern DB_URL_PATTERN = Pattern.compile("jdbc:(?<db>[\\w-]+):.*((//)|@)(?<host>.+):(?<port>\\d+)(/|(;DatabaseName=)|:)(?<dbName>\\w+)\\??");

    /**
     * 获取 TDengine 数据源连接
     *
     * @param dsUrl        数据源 URL
     * @param dsUser       数据源用户名
     * @param dsPassword   数据源密码
     * @param dsDatabase   数据源数据库
     * @param isUseDb      是否使用指定库
     * @return 返回 Connection 连接
     */
    public static Connection getConnection(String dsUrl, String dsUser, String dsPassword, String dsDatabase, boolean isUseDb) throws DataArchiveException {
        try {
            Properties properties = new Properties();
            properties.setProperty("enableAutoReconnect", "true");
            properties.setProperty("charset", "UTF-8");
            properties.setProperty("batchfetch", "true");
            // 填写用户名密码
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            // 设置 httpConnectTimeout 为 5000ms
            properties.setProperty("httpConnectTimeout", String.valueOf(ArchiveConstants.CONNECT_TIMEOUT_MS));
            // Without dbname the connection has no default database. Queries then have to name the
            // database or use information_schema.
            if (isUseDb) {
                // 有特定库才填写
                properties.setProperty("dbname", dsDatabase);
            }

            // The URL passed in must be one the REST driver accepts.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            // 去掉 jdbcUrl 末尾数据库
            String dsBaseUrl = toBaseJdbcUrl(dsUrl);
            return DriverManager.getConnection(dsBaseUrl, properties);
        } catch (Exception e) {
            // Any failure, including a bad driver or URL, is wrapped. The message holds the URL
            // but not the credentials.
            throw new DataArchiveException(String.format("获取数据库【%s】连接失败", dsUrl), e);
        }
    }

    /**
     * <p> 查询到所有数据库以及其下所有超级表 </p>
     *
     * @param srcConfigs 数据源配置
     * @return 存放的数据库中的所有超级表信息的 Map
     */
    public static Map<String, List<String>> getDatabaseStables(Map<String, Object> srcConfigs) {
        // Opens one connection for the database list, then one more for each database.
        Map<String, List<String>> db2StablesMap = new HashMap<>();
        List<String> databases = getDatabaseList(srcConfigs);
        for (String database : databases) {
            List<String> stables = getStableList(srcConfigs, database);
            db2StablesMap.put(database, stables);
        }
        return db2StablesMap;
    }

    /**
     * <p> 查询所有数据库（排除 information_schema、performance_schema、log 系统库） </p>
     *
     * @param srcConfigs   数据源配置
     * @return 数据库名称列表
     */
    public static List<String> getDatabaseList(Map<String, Object> srcConfigs) {
        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");
        String srcDatabase = MapUtils.getString(srcConfigs, "database");

        List<String> rows = new ArrayList<>();
        try (Connection conn = getConnection(srcUrl, srcUser, srcPassword, srcDatabase, false);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery("SELECT name FROM information_schema.ins_databases")) {
            while (resultSet.next()) {
                String dbName = resultSet.getString("name");
                // System databases are skipped, so they never appear in the result or in
                // getDatabaseStables.
                if (dbName.equals("information_schema") || dbName.equals("performance_schema") || dbName.equals("log")) {
                    continue;
                }
                rows.add(dbName);
            }
        } catch (Exception e) {
            throw new DataArchiveException("查询数据库列表失败", e);
        }
        return rows;
    }

    /**
     * <p> 查询指定数据库下的所有超级表 </p>
     *
     * @param srcConfigs   数据源配置
     * @param database     指定数据库
     * @return 超级表名称列表
     */
    public static List<String> getStableList(Map<String, Object> srcConfigs, String database) {
        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");

        List<String> rows = new ArrayList<>();
        try (Connection conn = getConnection(srcUrl, srcUser, srcPassword, database, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery("SELECT stable_name FROM information_schema.ins_stables WHERE db_name = '" + escapeSqlString(database) + "'")) {
            while (resultSet.next()) {
                rows.add(resultSet.getString("stable_name"));
            }
        } catch (Exception e) {
            throw new DataArchiveException(String.format("查询数据库【%s】下超级表列表失败", database), e);
        }
        return rows;
    }

    /**
     * <p> 查询时序数据库表的主键字段，默认是 ts：时间戳字段 </p>
     *
     * @return 返回主键字段
     */
    public static String getPrimaryKeyField(String dsUrl, String dsUser, String dsPassword, String dsDatabase, String dsTable) {
        // "ts" is returned when no column has the TIMESTAMP type. Otherwise the first TIMESTAMP
        // column in DESCRIBE order wins.
        String pkField = "ts";
        // Backticks quote both names, so names with hyphens or CJK characters can be used.
        String descSQL = String.format("DESCRIBE `%s`.`%s`", dsDatabase, dsTable);
        // 自动释放资源
        try (Connection conn = getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(descSQL)) {
            while (resultSet.next()) {
                String field = resultSet.getString("field");
                String type = resultSet.getString("type");
                if (type.equalsIgnoreCase(TDengineDataType.TIMESTAMP.getTaosTypeName())) {
                    pkField = field;
                    break;
                }
            }
        } catch (Exception e) {
            throw new DataArchiveException(String.format("查询数据库【%s】里超表【%s】的表结构失败", dsDatabase, dsTable), e);
        }
        return pkField;
    }

    /**
     * <p> 获取超级表下的所有子表列表（包含子表名称：table_name） </p>
     *
     * @param dsUrl        数据源 URL
     * @param dsUser       数据源用户名
     * @param dsPassword   数据源密码
     * @param dsDatabase   数据源数据库
     * @param dsStable     超级表名
     * @param tabNameLike  给定子表模糊查询字段，匹配后查询相关数据
     * @return 包含子表名称的 List
     */
    public static List<String> getSubTableListInStable(String dsUrl, String dsUser, String dsPassword, String dsDatabase, String dsStable, String tabNameLike) {
        List<String> rows = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT table_name FROM information_schema.ins_tables ")
                .append("WHERE db_name = '").append(escapeSqlString(dsDatabase)).append("' AND stable_name = '").append(escapeSqlString(dsStable)).append("'");
        // tabNameLike is used as a LIKE pattern, where % is the wildcard meant and _ a separator;
        // LIKE also reads _ as a wildcard, so the names it gives are matched again with _ taken
        // literally (entity 12's pattern must not give entity 123's tables).
        Pattern namePattern = null;
        if (StringUtils.isNotBlank(tabNameLike)) {
            sb.append(" AND table_name LIKE '").append(escapeSqlString(tabNameLike)).append("'");
            namePattern = Pattern.compile(Pattern.quote(tabNameLike).replace("%", "\\E.*\\Q"));
        }

        try (Connection conn = getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(sb.toString())) {
            while (resultSet.next()) {
                // 子表名称字段为 table_name
                String tableName = resultSet.getString("table_name");
                if (namePattern == null || namePattern.matcher(tableName).matches()) {
                    rows.add(tableName);
                }
            }
        } catch (Exception e) {
            throw new DataArchiveException(String.format("查询数据库【%s】里超表【%s】的子表列表失败", dsDatabase, dsStable), e);
        }
        return rows;
    }

    /**
     * 转义 SQL 字符串字面量中的反斜杠和单引号
     */
    private static String escapeSqlString(String value) {
        // Null goes straight back, so the caller appends the text "null".
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes are not doubled
        // again. Example: a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 字节数组转16进制字符串
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        if (CollectionUtils.isEmpty(Collections.singleton(bytes))) {
            return null;
        }
        for (byte b : bytes) {
            // The mask maps negative bytes to the range 0 to 255. For example, -1 becomes 255,
            // which is "ff".
            int v = b & 0xFF;
            String hv = Integer.toHexString(v);
            // Single digits are padded so each byte takes two characters. For example, 10 becomes
            // "0A".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * 获取基础的 jdbcURL，去除掉 jdbcUrl 末尾数据库
     *
     * @param url jdbcUrl
     * @return 返回新的 jdbcUrl
     */
    public static String toBaseJdbcUrl(String url) {
        Matcher matcher = DB_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            String dbname = matcher.group("dbName");
            if (StringUtils.isNotBlank(dbname)) {
                return url.substring(0, matcher.start("dbName")) + url.substring(matcher.end("dbName"));
            }
            return url;
        }
        // A URL that does not match the pattern is returned unchanged.
        return url;
    }
}
