/*
 * Connects to TDengine through its REST JDBC driver and lists the subtables of a supertable.
 * getConnection passes the URL through toBaseJdbcUrl to strip any database name, and supplies the
 * database as a connection property instead. getSubTableListInStable opens its own connection on
 * each call and queries information_schema.ins_tables. It then drops names that look garbled or
 * contain characters outside the allowed set, using bytesToHexString for the garble check.
 * Failures are rethrown as DataArchiveException naming the URL or database.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TDengine数据库工具类
 *
 */
public class TDengineUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineUtils.class);

    // 正则表达式: 仅由中文字、大小写字母、数字或下划线组成
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5\\w]+$");

    private static final Pattern DB_URL_PATTERN = Pattern.compile("jdbc:(?<db>[\\w-]+):.*((//)|@)(?<host>.+):(?<port>\\d+)(/|(;DatabaseName=)|:)(?<dbName>\\w+)\\??");

    /**
     * 获取数据库连接
     *
     * @param dsUrl
     * @param dsUser
     * @param dsPassword
     * @param dsDatabase
     * @param isUseDb    是否连接到某个数据库
     * @return
     */
    public static Connection getConnection(String dsUrl, String dsUser, String dsPassword, String dsDatabase, boolean isUseDb) throws DataArchiveException {
        try {
            // Credentials go in properties rather than the URL; the database is set only when
            // isUseDb is true, because the URL is reduced to its base form below.
            Properties properties = new Properties();
            properties.setProperty("enableAutoReconnect", "true");
            properties.setProperty("charset", "UTF-8");
            properties.setProperty("batchfetch", "true");
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            if (isUseDb) {
                properties.setProperty("dbname", dsDatabase);
            }

            // 注册restful驱动
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");

            // 如果URL含有database，则移除
            String dsBaseUrl = toBaseJdbcUrl(dsUrl);

            return DriverManager.getConnection(dsBaseUrl, properties);
        } catch (Exception e) {
            // Any failure, including a missing driver class, is wrapped with the original URL so
            // the caller sees which source failed.
            throw new DataArchiveException(String.format("获取数据库【%s】连接失败", dsUrl), e);
        }
    }

    /**
     * 获取超级表下的子表列表
     * @param dsUrl
     * @param dsUser
     * @param dsPassword
     * @param dsDatabase
     * @param dsStable 超级表名
     * @param tabNameLike 表名模糊查询（可选条件）
     * @return
     */
    public static List<String> getSubTableListInStable(String dsUrl, String dsUser, String dsPassword, String dsDatabase, String dsStable, String tabNameLike) {
        List<String> rows = new ArrayList<>();
        // 查询子表列表
        StringBuilder sb = new StringBuilder();
        // 注意：返回列名需为table_name
        sb.append("SELECT table_name FROM information_schema.ins_tables ")
        // WHERE条件。可通过stable_name指定查询某个超级表下的所有子表；可通过table_name指定某个子表。
        .append("WHERE db_name = ? AND stable_name = ?");
        // A blank filter means no LIKE clause and only two bound parameters; the value is bound
        // unchanged, so the caller must supply any % wildcards.
        boolean hasTabNameLike = StringUtils.isNotBlank(tabNameLike);
        if(hasTabNameLike) {
            sb.append(" AND table_name LIKE ?");
        }
        // A fresh connection is opened and closed on every call, with the database selected
        // through the dbname property.
        try (Connection conn = getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
             PreparedStatement stmt = conn.prepareStatement(sb.toString())) {
            stmt.setString(1, dsDatabase);
            stmt.setString(2, dsStable);
            if (hasTabNameLike) {
                stmt.setString(3, tabNameLike);
            }
            try (ResultSet resultSet = stmt.executeQuery()) {
                while (resultSet.next()) {
                    String tableName = resultSet.getString("table_name");

                    // 判断是否为乱码
                    byte[] bytes = tableName.getBytes(StandardCharsets.UTF_8);
                    String hexString = bytesToHexString(bytes);
                    // EFBFBD is the UTF-8 encoding of the Unicode replacement character, so a name
                    // whose last character is U+FFFD is treated as garbled; names failing the
                    // pattern (Chinese characters, ASCII letters, digits, underscore) are skipped
                    // too.
                    if(Objects.isNull(hexString) || hexString.endsWith("EFBFBD") || !TABLE_NAME_PATTERN.matcher(tableName).matches()) {
                        continue;
                    }
                    rows.add(tableName);
                }
            }
        } catch (Exception e) {
            // This also catches the DataArchiveException thrown by getConnection, wrapping it
            // again with the database and supertable names.
            throw new DataArchiveException(String.format("查询数据库【%s】里超表【%s】的子表列表失败", dsDatabase, dsStable), e);
        }
        return rows;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        if(CollectionUtils.isEmpty(Collections.singleton(bytes))) {
            return null;
        }
        for (byte b : bytes) {
            // Masking turns a signed byte into 0..255, e.g. -17 becomes 239 and prints as ef;
            // values below 16 such as 5 get a leading zero to give 05.
            int v = b & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        // Uppercase so the result can be compared against uppercase hex such as EFBFBD.
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * 获取基础的url(去掉了dbName参数)
     * @param url
     * @return
     */
    public static String toBaseJdbcUrl(String url) {
        Matcher matcher = DB_URL_PATTERN.matcher(url);
        if (!matcher.find()) {
            return url;
        }
        String dbname = matcher.group("dbName");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(dbname)) {
            return url.substring(0, matcher.start("dbName"));
        }
        return url;
    }

}
