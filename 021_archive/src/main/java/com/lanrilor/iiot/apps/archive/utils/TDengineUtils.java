/*
 * Reads metadata from a TDengine server through its RESTful JDBC driver: the user databases, the
 * super tables of each, the timestamp column of a table and the filtered sub-tables of a super
 * table. Every query method opens its own connection through getConnection and closes it when
 * done. getConnection strips any database path from the URL with toBaseJdbcUrl and selects the
 * database through a connection property instead. Values placed into SQL go through
 * escapeSqlString or quoteIdentifier. Query failures are rethrown as DataArchiveException naming
 * the database or table.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.TDengineDataType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDengineUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineUtils.class);
    /**
     * Accepts names made of one or more letters, digits, underscores or CJK ideographs in
     * U+4E00..U+9FA5; sub-table names with any other character are skipped.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5\\w]+$");
    /**
     * Named groups split a JDBC URL into driver, host, port and database name; the host may follow
     * // or @, and the database name may follow /, ;DatabaseName= or a colon.
     */
    private static final Pattern DB_URL_PATTERN = Pattern.compile("jdbc:(?<db>[\\w-]+):.*((//)|@)(?<host>.+):(?<port>\\d+)(/|(;DatabaseName=)|:)(?<dbName>\\w+)\\??");
    
    public static Connection getConnection(String dsUrl, String dsUser, String dsPassword, String dsDatabase, boolean isUseDb) throws DataArchiveException {

        try {
            Properties properties = new Properties();
            // Properties rejects null values, so a null user or password, or a null database when
            // isUseDb is set, raises a NullPointerException that the catch wraps in
            // DataArchiveException.
            properties.setProperty("enableAutoReconnect", "true");
            properties.setProperty("charset", "UTF-8");
            properties.setProperty("batchfetch", "true");
            properties.setProperty("user", dsUser);
            properties.setProperty("password", dsPassword);
            if (isUseDb) {
                properties.setProperty("dbname", dsDatabase);
            }

            // The database is chosen only through the dbname property, never through the URL path,
            // which toBaseJdbcUrl removes.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            String dsBaseUrl = toBaseJdbcUrl(dsUrl);
            return DriverManager.getConnection(dsBaseUrl, properties);

        } catch (Exception e) {
            throw new DataArchiveException(String.format("获取数据库【%s】连接失败", dsUrl), e);
        }
    }

    /**
     * Opens one connection for the database list and then one per database; every database from
     * getDatabaseList gets a key, with an empty list when it has no super tables.
     */
    public static Map<String, List<String>> getDatabaseStables(Map<String, Object> srcConfigs) {

        Map<String, List<String>> db2StablesMap = new HashMap<>();

        List<String> databases = getDatabaseList(srcConfigs);
        for (String database : databases) {
            List<String> stables = getStableList(srcConfigs, database);
            db2StablesMap.put(database, stables);
        }

        return db2StablesMap;
    }

    public static List<String> getDatabaseList(Map<String, Object> srcConfigs) {

        String srcUrl = MapUtils.getString(srcConfigs, "url");
        String srcUser = MapUtils.getString(srcConfigs, "username");
        String srcPassword = MapUtils.getString(srcConfigs, "password");
        String srcDatabase = MapUtils.getString(srcConfigs, "database");

        List<String> rows = new ArrayList<>();
        // isUseDb is false, so the configured database is not selected and the query covers the
        // whole server.
        try (Connection conn = getConnection(srcUrl, srcUser, srcPassword, srcDatabase, false);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery("SELECT name FROM information_schema.ins_databases")) {

            while (resultSet.next()) {
                String dbName = resultSet.getString("name");
                // Drops the system databases, leaving only user databases.
                if (!dbName.equals("information_schema") && !dbName.equals("performance_schema") && !dbName.equals("log")) {
                    rows.add(dbName);
                }
            }

            return rows;
        } catch (Exception e) {
            throw new DataArchiveException("查询数据库列表失败", e);
        }
    }

    public static List<String> getStableList(Map<String, Object> srcConfigs, String database) {

        final String srcUrl = MapUtils.getString(srcConfigs, "url");
        final String srcUser = MapUtils.getString(srcConfigs, "username");
        final String srcPassword = MapUtils.getString(srcConfigs, "password");

        List<String> rows = new ArrayList<>();
        try (Connection conn = getConnection(srcUrl, srcUser, srcPassword, database, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery("SELECT stable_name FROM information_schema.ins_stables is2  WHERE db_name = '" + escapeSqlString(database) + "'")) {

            while (resultSet.next()) {
                rows.add(resultSet.getString("stable_name"));
            }

            return rows;
        } catch (Exception e) {
            throw new DataArchiveException(String.format("查询数据库【%s】下超级表列表失败", database), e);
        }
    }

    /**
     * Returns the first column in DESCRIBE order whose type equals the TIMESTAMP type name,
     * ignoring case; if no column matches, the default "ts" is returned.
     */
    public static String getPrimaryKeyField(String dsUrl, String dsUser, String dsPassword, String dsDatabase, String dsTable) {

        String pkField = "ts";
        // Example: database power and table meters give DESCRIBE `power`.`meters`.
        final String descSQL = String.format("DESCRIBE %s.%s", quoteIdentifier(dsDatabase), quoteIdentifier(dsTable));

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

            return pkField;
        } catch (Exception e) {
            throw new DataArchiveException(String.format("查询数据库【%s】里超表【%s】的表结构失败", dsDatabase, dsTable), e);
        }
    }

    /**
     * Returns the sub-table names of one super table, optionally narrowed by tabNameLike, dropping
     * any name that ends in a broken character, has a character outside TABLE_NAME_PATTERN, or
     * fails the literal match below.
     */
    public static List<String> getSubTableListInStable(String dsUrl, String dsUser, String dsPassword
            , String dsDatabase, String dsStable, String tabNameLike) {

        List<String> rows = new ArrayList<>();

        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT table_name FROM information_schema.ins_tables ")
                .append("WHERE db_name = '").append(escapeSqlString(dsDatabase)).append("' AND stable_name = '").append(escapeSqlString(dsStable)).append("'");
        // tabNameLike is used as a LIKE pattern, where % is the wildcard meant and _ a separator;
        // LIKE also reads _ as a wildcard, so the names it gives are matched again with _ taken
        // literally (entity 12's pattern must not give entity 123's tables).
        Pattern namePattern = null;
        if (StringUtils.isNotBlank(tabNameLike)) {
            sb.append(" AND table_name LIKE '").append(escapeSqlString(tabNameLike)).append("'");
            // Pattern.quote wraps the text in \Q...\E and each % becomes \E.*\Q, so dev_12_% turns
            // into \Qdev_12_\E.*\Q\E, which matches dev_12_a but not dev_123_a although LIKE
            // returned both.
            namePattern = Pattern.compile(Pattern.quote(tabNameLike).replace("%", "\\E.*\\Q"));
        }

        try (Connection conn = getConnection(dsUrl, dsUser, dsPassword, dsDatabase, true);
             Statement stmt = conn.createStatement();
             ResultSet resultSet = stmt.executeQuery(sb.toString())) {

            while (resultSet.next()) {
                String tableName = resultSet.getString("table_name");
                byte[] bytes = tableName.getBytes(StandardCharsets.UTF_8);
                // A name whose bytes decoded to U+FFFD re-encodes to EF BF BD, so its hex string
                // ends with those six digits.
                String hexString = bytesToHexString(bytes);

                // skip names ending in the UTF-8 replacement character (EF BF BD)
                if (Objects.isNull(hexString) || hexString.endsWith("EFBFBD")) {
                    continue;
                }

                boolean matches = TABLE_NAME_PATTERN.matcher(tableName).matches();
                if (!matches || (namePattern != null && !namePattern.matcher(tableName).matches())) {
                    continue;
                }

                rows.add(tableName);
            }

            return rows;
        } catch (Exception e) {
            throw new DataArchiveException(String.format("查询数据库【%s】里超表【%s】的子表列表失败", dsDatabase, dsStable), e);
        }
    }

    /**
     * Escapes backslashes and single quotes for use inside a single-quoted SQL string literal.
     */
    private static String escapeSqlString(String value) {
        // A null value passes through and becomes the text null when the callers concatenate it.
        // Example: O'B\x becomes O\'B\\x.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Wraps an identifier in backticks, doubling any backtick it contains.
     */
    private static String quoteIdentifier(String identifier) {
        // String.valueOf turns a null identifier into `null`; e.g. a`b becomes `a``b`.
        return "`" + String.valueOf(identifier).replace("`", "``") + "`";
    }

    /**
     * Each byte is masked to 0..255 and written as two hex digits, then the whole string is
     * uppercased; e.g. byte -17 gives 239, hex ef, finally EF, and byte 5 is padded to 05.
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();

        if (CollectionUtils.isEmpty(Collections.singleton(bytes))) {
            return null;
        }

        for (byte b : bytes) {
            int v = b & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * 将带有数据库路径的jdbcUrl转化为基本的jdbcUrl<br/>
     * <p>
     * eg. jdbc:mysql://localhost:3306/db?xxx=xxx  --> jdbc:mysql://localhost:3306/
     *     jdbc:mysql://localhost:3306/db  --> jdbc:mysql://localhost:3306/
     *     jdbc:mysql://localhost:3306   --> jdbc:mysql://localhost:3306
     * </p>
     */
    public static String toBaseJdbcUrl(String url) {
        final Matcher matcher = DB_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            final String dbname = matcher.group("dbName");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(dbname)) {
                return url.substring(0, matcher.start("dbName"));
            }
            return url;
        }
        return url;
    }
}
